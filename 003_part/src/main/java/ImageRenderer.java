/*
 * Draws indexed images and simple shapes through a stored MIDP Graphics and its DirectGraphics,
 * loading each image lazily into a fixed-size cache. An image index is first loaded as a resource
 * named after the index and, failing that, cut out of the packed /image.dat file. setGraphics must
 * be called before any draw call, because every draw goes through the Graphics it stores.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageRenderer
{

    /**
     * count fixes the number of image slots, and any index outside 0..count-1 throws.
     */
    protected ImageRenderer(short count)
    {
        images = new Image[count];
    }

    /**
     * Index 5, for example, tries "/5.png" first and then entry 5 of the pack. All failures are
     * swallowed, so the slot stays null and the next getImage call tries to load it again.
     */
    public final void loadImage(int index)
    {
        try
        {
            images[index] = Image.createImage("/" + index + ".png");
        }
        catch (Exception e)
        {
            try
            {
                byte[] data;
                if ((data = readImageData(index)) != null)
                {
                    images[index] = Image.createImage(data, 0, data.length);
                }
            }
            catch (Exception e2)
            {
            }
        }
    }

    private Image getImage(int index)
    {
        if (images[index] == null)
        {
            loadImage(index);
        }
        return images[index];
    }

    public final int getImageWidth(int index)
    {
        return getImage(index).getWidth();
    }

    public final int getImageHeight(int index)
    {
        return getImage(index).getHeight();
    }

    /**
     * Also fetches the DirectGraphics view that mirrored drawing needs.
     */
    protected final void setGraphics(Graphics graphics)
    {
        this.graphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
    }

    public final void drawImage(int index, int x, int y)
    {
        graphics.drawImage(getImage(index), x, y, 0);
    }

    public final void drawRect(int x, int y, int w, int h)
    {
        graphics.drawRect(x, y, w, h);
    }

    public final void fillRect(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    public final void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle)
    {
        graphics.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    public final void setClipRect(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
        graphics.clipRect(x, y, w, h);
    }

    public final void setRgbColor(int r, int g, int b)
    {
        graphics.setColor(r, g, b);
    }

    public final void setColor(int color)
    {
        graphics.setColor(color);
    }

    public final void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void translate(int x, int y)
    {
        graphics.translate(x, y);
    }

    /**
     * Clips to the w×h box at (x, y) and draws the image offset by (dx, dy) inside it, so only the
     * part of the image that falls in the box shows.
     */
    public final void drawImageAligned(int index, int x, int y, int w, int h, int dx, int dy, int flip)
    {
        setClipRect(x, y, w, h);

        // 0 draws normally, 1 mirrors horizontally, 2 mirrors vertically
        switch (flip)
        {
            case 0:
                drawImage(index, x + dx, y + dy);
                break;
            case 1:
                // Mirrors the horizontal offset. With w 20, image width 60 and dx -20, the normal
                // draw starts at x-20 and shows columns 20–39; the mirrored draw also starts at
                // x-20, so the box shows those same columns reversed.
                directGraphics.drawImage(getImage(index), x - dx - getImage(index).getWidth() + w, y + dy, 0, DirectGraphics.FLIP_HORIZONTAL);
                break;
            case 2:
                directGraphics.drawImage(getImage(index), x + dx, y - dy - getImage(index).getHeight() + h, 0, DirectGraphics.FLIP_VERTICAL);

        }

    }

    public final void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight)
    {
        graphics.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
    }

    public final void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight)
    {
        graphics.drawRoundRect(x, y, w, h, arcWidth, arcHeight);
    }

    /**
     * Reads the count, then count+1 offsets, so entry n spans offsets[n] to offsets[n+1]. skip
     * counts from the stream's current position, so offsets are measured from the end of the
     * table; with count 3 that table ends after 20 bytes. An index of count or more, or any read
     * error, yields null.
     */
    protected final byte[] readImageData(int index)
    {
        byte[] data = null;
        try
        {
            // image.dat starts with an entry count followed by the byte offsets of each image
            DataInputStream stream = DeviceInfo.openStream("/image.dat");
            int[] offsets = new int[stream.readInt() + 1];
            if (index < offsets.length - 1)
            {
                for (int i = 0; i < offsets.length; i++)
                {
                    offsets[i] = stream.readInt();
                }
                data = new byte[offsets[index + 1] - offsets[index]];
                stream.skip(offsets[index]);
                stream.read(data);
                return data;
            }
        }
        catch (Exception e)
        {
        }
        return data;
    }
    /**
     * One lazily filled slot per image index.
     */
    protected Image[] images;
    private Graphics graphics;
    private DirectGraphics directGraphics;
}
