import java.util.Vector;

/**
 * Bitmap font: glyph i of chars sits in image `image` at the sum of the widths before it, `height`
 * rows tall from the top. Characters not in chars are skipped. Drawing leaves the clip at the full
 * 176x208 screen.
 */
public final class Font {
    private short image;
    private String chars;
    private byte height;
    private byte[] widths;
    private int[] offsets;
    private int spacing;

    public Font(short image, String chars, byte height, byte[] widths) {
        this.image = image;
        this.chars = chars;
        this.height = height;
        this.widths = widths;
        offsets = new int[widths.length];
        for (int i = 1; i < widths.length; i++) {
            offsets[i] = offsets[i - 1] + widths[i - 1];
        }
    }

    public final void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public final int getHeight() {
        return height;
    }

    public final int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int glyph = chars.indexOf(text.charAt(i));
            if (glyph >= 0) {
                width += widths[glyph] + spacing;
            }
        }
        return width;
    }

    public final void drawString(ImageRenderer g, int x, int y, String text) {
        for (int i = 0; i < text.length(); i++) {
            int glyph = chars.indexOf(text.charAt(i));
            if (glyph >= 0) {
                g.setClipRect(x, y, widths[glyph], height);
                g.drawImage(image, x - offsets[glyph], y);
                x += widths[glyph] + spacing;
            }
        }
        g.setClipRect(0, 0, 176, 208);
    }

    /**
     * Anchor 1 centres the text on x, 2 ends it at x; any other value draws from x.
     */
    public final void drawStringAnchored(ImageRenderer g, int x, int y, String text, byte anchor) {
        if (anchor == 1) {
            x -= stringWidth(text) / 2;
        } else if (anchor == 2) {
            x -= stringWidth(text);
        }
        drawString(g, x, y, text);
    }

    /**
     * Word-wraps to maxWidth pixels; '\n' ends a line and "\n\n" keeps an empty one.
     */
    public final String[] wrapText(char[] text, int maxWidth) {
        Vector lines = new Vector();
        String line = "";
        String word = "";
        for (int i = 0; i <= text.length; i++) {
            char c = i < text.length ? text[i] : '\n';
            if (c != ' ' && c != '\n') {
                word += c;
                continue;
            }
            if (word.length() > 0) {
                if (line.length() == 0) {
                    line = word;
                } else if (stringWidth(line + " " + word) <= maxWidth) {
                    line += " " + word;
                } else {
                    lines.addElement(line);
                    line = word;
                }
                word = "";
            }
            if (c == '\n' && (i < text.length || line.length() > 0)) {
                lines.addElement(line);
                line = "";
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
