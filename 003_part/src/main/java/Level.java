/*
 * Loads a 16x16 tile board from a data file, groups runs of consecutive solid cells under letters
 * with per-run score tables, places two collectible stars on free cells, and draws the board, its
 * owned cells and a minimap. The constructor must run first: it calls loadLevel, then builds
 * labels, orders, owners and sizes parallel to cells, the four score tiers, and the free-cell list
 * that the star rerolls draw from. The scoring methods read owners, sizes and labels, which
 * takeTile changes, and draw and drawMinimap read the same arrays through a 176x208 viewport. A
 * cell number splits into column (number % 16) and row (number / 16), and on screen each tile is
 * 22 pixels.
 */
import java.io.DataInputStream;

public final class Level
{

	
    /**
     * Levels 0, 1 and 2 select tile sheets 5, 10 and 8, and any other level leaves tileSprite at
     * 0. The steps must stay in this order: loadLevel fills cells, solid and objects, which the
     * array sizing, grouping and free-cell search below all read.
     */
    public Level(int selectedLevel)
    {
        width = 16;
        height = 16;
        level = selectedLevel;
        switch(level)
        {
        case 0:
            tileSprite = 5;
            break;

        case 1:
            tileSprite = 10;
            break;

        case 2:
            tileSprite = 8;
            break;
        }
        loadLevel(level);
        // These four arrays share cells' indexing, but the grouping loop walks solid by the same
        // index, so the file must give solid and cells equal lengths.
        labels = new byte[cells.length];
        orders = new byte[cells.length];
        owners = new byte[cells.length];
        sizes = new byte[cells.length];
        // cellCount is static, so each new Level overwrites it for every instance.
        cellCount = cells.length;
        int label = 0;
        int order = 1;
        // consecutive solid cells form a group labelled 'A', 'B', ...
        for(int i = 0; i < solid.length; i++)
        {
            // Trace for solid = T,T,F,F,T,T: index 0 gets 'A' order 1, index 1 gets 'A' order 2,
            // indices 2 and 3 get -1, index 3 advances the label, and indices 4 and 5 get 'B'
            // orders 1 and 2.
            if(i == solid.length - 1 || solid[i] == solid[i + 1])
            {
                if(solid[i])
                {
                    labels[i] = (byte)(65 + label);
                    orders[i] = (byte)order;
                    order++;
                } else
                {
                    labels[i] = -1;
                    orders[i] = -1;
                    order = 1;
                }
            } else
            if(!solid[i])
            {
                labels[i] = -1;
                orders[i] = -1;
                order = 1;
                if(i > 0)
                    label++;
            } else
            {
                labels[i] = (byte)(65 + label);
                orders[i] = (byte)order;
                order++;
            }
            // Every cell starts unowned (-1) at size 1, solid or not.
            owners[i] = -1;
            sizes[i] = 1;
        }

        // The tables have one slot per label index, 0 up to the last one used. The base grows by
        // 10 per label, and each higher tier is 1.5 times the tier below, truncated. Label 0 gives
        // 80, 120, 180, 270, and label 1 gives 90, 135, 202, 303.
        baseScores = new int[label + 1];
        scores2 = new int[label + 1];
        scores3 = new int[label + 1];
        scores4 = new int[label + 1];
        baseScores[0] = 80;
        scores2[0] = baseScores[0] * 150 / 100;
        scores3[0] = scores2[0] * 150 / 100;
        scores4[0] = scores3[0] * 150 / 100;
        for(int i = 1; i < baseScores.length; i++)
        {
            baseScores[i] = baseScores[i - 1] + 10;
            scores2[i] = baseScores[i] * 150 / 100;
            scores3[i] = scores2[i] * 150 / 100;
            scores4[i] = scores3[i] * 150 / 100;
        }

        int count = 0;
        // A candidate is a non-solid cell with no object on it that is also not the release tile.
        // The stars are placed only on these cells.
        int candidates[] = new int[solid.length];
        for(int i = 0; i < solid.length; i++)
            if(!solid[i])
            {
                boolean blocked = false;
                for(int o = 0; o < objects.length; o++)
                {
                    // Objects store positions at 16 units per tile, and multiplying by 352/256
                    // (that is, 22/16) turns them into pixels. The cell's pixel corner is
                    // column*22 and row*22, so a match means the object sits on this cell.
                    if(objects[o][1] * 352 / 256 != cells[i] % width * 22 || objects[o][2] * 352 / 256 != cells[i] / height * 22)
                        continue;
                    blocked = true;
                    break;
                }

                if(cells[i] % width * 22 == releaseX && cells[i] / height * 22 == releaseY)
                    blocked = true;
                if(!blocked)
                {
                    candidates[count] = cells[i];
                    count++;
                }
            }

        // The candidates are copied into an array of exact size, so emptyCell.length counts only
        // usable cells.
        emptyCell = new int[count];
        for(int i = 0; i < count; i++)
            emptyCell[i] = candidates[i];

        yellowStar = new int[2];
        redStar = new int[2];
        // Red is redrawn until it differs from yellow, so the loop can only end when emptyCell
        // holds at least two cells.
        yellowStar[0] = emptyCell[RandomUtil.nextInt(emptyCell.length)];

        do
            redStar[0] = emptyCell[RandomUtil.nextInt(emptyCell.length)];
        while(redStar[0] == yellowStar[0]);
        // A flag of 0 marks a star as not yet collected. Both draw and cellState show a star only
        // while its flag is 0.
        redStar[1] = 0;
        yellowStar[1] = 0;
    }

    /**
     * Does nothing until the yellow star is flagged as collected. It then moves yellow to a random
     * free cell other than red's current cell and clears the flag. Red's flag is left untouched.
     */
    public final void rerollYellow()
    {
        if(yellowStar[1] == 1)
        {
            do
                yellowStar[0] = emptyCell[RandomUtil.nextInt(emptyCell.length)];
            while(yellowStar[0] == redStar[0]);
            yellowStar[1] = 0;
        }
    }

    /**
     * Same as rerollYellow, for the red star.
     */
    public final void rerollRed()
    {
        // The new red cell avoids yellow's cell even when yellow has been collected and is hidden.
        if(redStar[1] == 1)
        {
            do
                redStar[0] = emptyCell[RandomUtil.nextInt(emptyCell.length)];
            while(redStar[0] == yellowStar[0]);
            redStar[1] = 0;
        }
    }

    /**
     * Reads "/<levelId>.dat" through DeviceInfo.openStream. The file starts with seven shorts
     * (terrain outer and inner size, object count and row length, then the goalArea, cells and
     * solid lengths), followed by the bodies in that same order. Any exception is caught and
     * ignored, so a failed read leaves whatever was filled before it.
     */
    public final void loadLevel(int levelId)
    {
        try
        {
            DataInputStream dis = DeviceInfo.openStream("/" + levelId + ".dat");
            // Java evaluates array dimensions left to right, so the first short is the outer size
            // (columns, since draw indexes terrain[x][y]) and the second is the inner size (rows).
            terrain = new byte[dis.readShort()][dis.readShort()];
            objects = new int[dis.readShort()][dis.readShort()];
            goalArea = new int[dis.readShort()];
            cells = new int[dis.readShort()];
            solid = new boolean[dis.readShort()];
            // Terrain bytes are stored column by column: every row of column 0, then column 1, and
            // so on.
            for(int i = 0; i < terrain.length; i++)
            {
                for(int t = 0; t < terrain[i].length; t++)
                    terrain[i][t] = dis.readByte();

            }

            for(int i = 0; i < objects.length; i++)
            {
                for(int t = 0; t < objects[i].length; t++)
                    objects[i][t] = dis.readInt();

                // Only type-5 objects set the start. Stored coordinates are scaled by 22/16, the
                // same ratio as the 352/256 used elsewhere. releaseY lies two tiles lower. Example:
                // stored (32,48) gives jailX 44, jailY 66 and releaseY 110.
                if(objects[i][0] != 5)
                    continue;
                jailX = objects[i][1];
                jailY = objects[i][2];
                jailX = jailX * 22 / 16;
                jailY = jailY * 22 / 16;
                releaseX = jailX;
                releaseY = jailY + 44;
            }

            // draw uses goalArea entries 1 and 2 as x and y, in the same 16-per-tile units as
            // objects.
            for(int i = 0; i < goalArea.length; i++)
                goalArea[i] = dis.readInt();

            for(int i = 0; i < cells.length; i++)
            {
                cells[i] = dis.readInt();
                // Objects precede cells in the file, so releaseX and releaseY are already set here.
                // releaseTile is a position in cells, not a cell number. Example: a start at
                // (44,110) matches cell number 2 + 5*16 = 82.
                if(cells[i] == releaseX / 22 + releaseY / 22 * width)
                    releaseTile = i;
            }

            for(int i = 0; i < solid.length; i++)
                solid[i] = dis.readBoolean();

        }
        catch(Exception exception) { }
    }

    /**
     * Returns a code for one position in cells. A non-solid cell gives 0 when plain, 4 with a
     * type-1 object and 10 with a type-3 object, but an uncollected yellow star gives 12 and an
     * uncollected red star gives 13, with yellow checked first. A solid cell gives 2 when unowned,
     * 11 when owned by viewerOwner and 8 when owned by anyone else.
     */
    public final byte cellState(byte viewerOwner, int index)
    {
        int result = 0;
        if(!solid[index])
        {
            for(int j = 0; j < objects.length; j++)
            {
                if(objects[j][1] * 352 / 256 != cells[index] % width * 22 || objects[j][2] * 352 / 256 != cells[index] / height * 22)
                    continue;
                if(objects[j][0] == 1)
                    result = 4;
                else
                if(objects[j][0] == 3)
                    result = 10;
                // The search stops at the first object on this cell, even one whose type is
                // neither 1 nor 3, so any later object on the same cell is never checked.
                break;
            }

            if(cells[index] == yellowStar[0] && yellowStar[1] == 0)
                return 12;
            if(cells[index] == redStar[0] && redStar[1] == 0)
                return 13;
            return (byte)result;
        }
        if(owners[index] == -1)
            result = 2;
        else
        if(owners[index] == viewerOwner)
            result = 11;
        else
            result = 8;
        return (byte)result;
    }

    /**
     * Adds up the tier scores of every cell that shares the seed's label and owner, then keeps 40
     * percent. Example: two label-'B' cells of one owner at sizes 1 and 2 give 90 + 135 = 225, and
     * 225*40/100 = 90.
     */
    public final int groupScore(int seed)
    {
        int total = 0;
        for(int i = 0; i < cells.length; i++)
        {
            if(labels[i] != labels[seed] || owners[i] != owners[seed])
                continue;
            // Sizes outside 1 to 4 add nothing to the total.
            switch(sizes[i])
            {
            default:
                break;

            case 1:
                total += baseScores[labels[i] - 65];
                break;

            case 2:
                total += scores2[labels[i] - 65];
                break;

            case 3:
                total += scores3[labels[i] - 65];
                break;

            case 4:
                total += scores4[labels[i] - 65];
                break;
            }
        }

        return total * 40 / 100;
    }

    /**
     * Counts the cells sharing the seed's label and owner. Every non-solid cell has label -1 and
     * owner -1, so a non-solid seed counts all of them.
     */
    public final int groupSize(int seed)
    {
        int count = 0;
        for(int i = 0; i < cells.length; i++)
        {
            if(labels[i] != labels[seed] || owners[i] != owners[seed])
                continue;
            count++;
        }

        return count;
    }

    /**
     * Meaningful only for solid cells, because non-solid labels are -1 and would index below the
     * start of the table.
     */
    public final int baseScore(int index)
    {
        return baseScores[labels[index] - 65];
    }

    /**
     * Returns the score of the tier one above the cell's current size: size 1 reads scores2, size
     * 2 reads scores3 and size 3 reads scores4. Size 4 and any other value return 0. Example: a
     * label-'A' cell at size 1 gives 180.
     */
    public final int scoreAt(int index)
    {
        int result = 0;
        switch(sizes[index])
        {
        default:
            break;

        case 1:
            result = scores2[labels[index] - 65];
            break;

        case 2:
            result = scores3[labels[index] - 65];
            break;

        case 3:
            result = scores4[labels[index] - 65];
            break;
        }
        return result;
    }

    /**
     * Walks the cells owned by owner.colorId in index order and releases the one at zero-based
     * position requestedSlot. If the owner has fewer cells than that, nothing changes and 0 is
     * returned.
     */
    public final int takeTile(Player owner, int requestedSlot)
    {
        int current = 0;
        int result = 0;
        for(int i = 0; i < owners.length; i++)
        {
            if(owners[i] != owner.colorId)
                continue;
            if(current == requestedSlot)
            {
                // groupScore runs before the cell is cleared, so the released cell still counts. A
                // group score of 90 returns 180*90/100 = 162.
                result = 180 * groupScore(i) / 100;
                owners[i] = -1;
                sizes[i] = 1;
                // landCount drops only when a matching slot was found and released.
                owner.landCount--;
                break;
            }
            current++;
        }

        return result;
    }

    /**
     * Draws in this order: visible terrain columns, then objects, the goal image, uncollected
     * stars, and finally owned cells drawn onto a neighbouring tile. The view is 176x208 pixels
     * starting at cameraX and cameraY, and it ends with the clip reset to the full screen.
     */
    public final void draw(ImageRenderer g, int cameraX, int cameraY)
    {
        int drawX = 0;
        int clipRight = 0;
        int clipLeft = 0;
        // terrain.length is the number of columns. drawX counts the columns already drawn, and
        // clipRight is how many pixels of the first column fall off the left edge.
        for(int x = 0; x < terrain.length; x++)
            if(overlaps(x * 22, 0, 22, height * 22, cameraX, cameraY, 176, 208))
            {
                // With a partly hidden first column, later clips shift left by clipRight, and the
                // ninth column (drawX 8) is clipped to clipRight pixels. Example with cameraX 10:
                // column 0 shows 12 pixels at 0, and the ninth clip starts at 12 + 7*22 = 166 and
                // is 10 pixels wide, ending at 176.
                if(clipRight != 0)
                    if(drawX != 8)
                        g.setClipRect((22 - clipRight) + (drawX - 1) * 22, 0, 22, 208);
                    else
                        g.setClipRect((22 - clipRight) + (drawX - 1) * 22, 0, clipRight, 208);
                else
                    g.setClipRect(drawX * 22, 0, 22, 208);
                if(x * 22 - cameraX < 0)
                {
                    clipRight = cameraX - x * 22;
                    g.setClipRect(0, 0, 22 - clipRight, 208);
                }
                for(int y = 0; y < terrain[x].length; y++)
                {
                    if(!overlaps(x * 22, y * 22, 22, 22, cameraX, cameraY, 176, 208))
                        continue;
                    // The sheet is shifted left so that the 22-pixel clip shows frame t-1, where t
                    // is the tile value, after first subtracting 10 from values above 12. Tile 3
                    // shifts by 44 (frame 2), and tile 14 also shows frame 3 by shifting 66.
                    if(terrain[x][y] > 12)
                        g.drawImage(tileSprite, (x * 22 - cameraX) - 22 * ((terrain[x][y] - 10) - 1), y * 22 - cameraY);
                    else
                        g.drawImage(tileSprite, (x * 22 - cameraX) - 22 * (terrain[x][y] - 1), y * 22 - cameraY);
                }

                drawX++;
                // When the view reaches below the map's 352 pixels, frame 1 of the sheet fills the
                // leftover strip under this column. With cameraY 160 the strip is 16 pixels high,
                // starting at screen y 192.
                if(cameraY + 208 > height * 22)
                {
                    g.setClipRect(x * 22 - cameraX, 208 - (cameraY + 208 - height * 22), 22, (cameraY + 208) - height * 22);
                    g.drawImage(tileSprite, (x * 22 - cameraX) - 22, 208 - (cameraY + 208 - height * 22));
                }
            }

        for(int i = 0; i < objects.length; i++)
        {
            if(!overlaps(objects[i][1] * 352 / 256, objects[i][2] * 352 / 256, 22, 22, cameraX, cameraY, 176, 208))
                continue;
            if(objects[i][1] * 352 / 256 - cameraX < 0)
                g.setClipRect(0, objects[i][2] * 352 / 256 - cameraY, 22 + (objects[i][1] - cameraX), 22);
            else
                g.setClipRect(objects[i][1] * 352 / 256 - cameraX, objects[i][2] * 352 / 256 - cameraY, 22, 22);
            if(objects[i][2] * 352 / 256 - cameraY < 0)
                g.setClipRect(objects[i][1] * 352 / 256 - cameraX, 0, 22, 22 + (objects[i][2] * 352 / 256 - cameraY));
            else
                g.setClipRect(objects[i][1] * 352 / 256 - cameraX, objects[i][2] * 352 / 256 - cameraY, 22, 22);
            // Types 1, 2 and 3 show different parts of sheet 7 by shifting it left 111, 88 and 88
            // pixels, and type 3 is also shifted up 22. Any other type draws nothing.
            switch(objects[i][0])
            {
            default:
                break;

            case 3:
                g.drawImage(7, objects[i][1] * 352 / 256 - cameraX - 88, (objects[i][2] * 352 / 256 - cameraY) - 22);
                break;

            case 1:
                g.drawImage(7, objects[i][1] * 352 / 256 - cameraX - 111, objects[i][2] * 352 / 256 - cameraY);
                break;

            case 2:
                g.drawImage(7, objects[i][1] * 352 / 256 - cameraX - 88, objects[i][2] * 352 / 256 - cameraY);
                break;
            }
            // The full-screen clip is restored after each object so that the next visibility test
            // and draw start from a clean clip.
            g.setClipRect(0, 0, 176, 208);
        }

        g.setClipRect(0, 0, 176, 208);
        // The goal uses the image just after tileSprite, and its visibility test uses that image's
        // own width and height.
        if(overlaps(goalArea[1] * 352 / 256, goalArea[2] * 352 / 256, g.getImageWidth(tileSprite + 1), g.getImageHeight(tileSprite + 1), cameraX, cameraY, 176, 208))
            g.drawImage(tileSprite + 1, goalArea[1] * 352 / 256 - cameraX, goalArea[2] * 352 / 256 - cameraY);
        // The yellow star is a 14x17 box set 3 pixels right and 2 down inside its cell. Its clip
        // is trimmed at the right or left screen edge, and sheet 15 is shifted by (63, 13) to show
        // its frame.
        if(overlaps((yellowStar[0] % width) * 22 + 3, (yellowStar[0] / width) * 22 + 2, 14, 17, cameraX, cameraY, 176, 208) && yellowStar[1] != 1)
        {
            if((yellowStar[0] % width) * 22 + 3 + 14 - cameraX > 176)
                g.setClipRect(((yellowStar[0] % width) * 22 + 3) - cameraX, ((yellowStar[0] / height) * 22 + 2) - cameraY, 176 - ((yellowStar[0] % width) * 22 + 3 - cameraX), 17);
            else
            if((yellowStar[0] % width) * 22 + 3 - cameraX < 0)
                g.setClipRect(0, ((yellowStar[0] / height) * 22 + 2) - cameraY, 14 + (yellowStar[0] % width) * 22 + 3 - cameraX, 17);
            else
                g.setClipRect(((yellowStar[0] % width) * 22 + 3) - cameraX, ((yellowStar[0] / height) * 22 + 2) - cameraY, 14, 17);
            g.drawImage(15, ((yellowStar[0] % width) * 22 - cameraX + 3) - 63, ((yellowStar[0] / height) * 22 - cameraY + 2) - 13);
        }
        // The red star is a 13x16 box set 4 pixels right. Its clip is trimmed at the bottom or top
        // screen edge, and sheet 15 is shifted by (50, 14).
        if(overlaps((redStar[0] % width) * 22 + 4, (redStar[0] / height) * 22, 13, 16, cameraX, cameraY, 176, 208) && redStar[1] != 1)
        {
            if((redStar[0] / height) * 22 - cameraY + 16 > 208)
                g.setClipRect(((redStar[0] % width) * 22 - cameraX) + 4, (redStar[0] / height) * 22 - cameraY, 13, 208 - ((redStar[0] / height) * 22 - cameraY));
            else
            if((redStar[0] / height) * 22 - cameraY < 0)
                g.setClipRect(((redStar[0] % width) * 22 - cameraX) + 4, 0, 13, 16 + (redStar[0] / height) * 22 - cameraY);
            else
                g.setClipRect(((redStar[0] % width) * 22 - cameraX) + 4, (redStar[0] / height) * 22 - cameraY, 13, 16);
            g.drawImage(15, ((redStar[0] % width) * 22 - cameraX) + 4 - 50, ((redStar[0] / height) * 22 - cameraY) - 14);
        }
        // owned cells are drawn on the first neighbouring terrain tile of type 1 (left, right, above, below)
        for(int i = 0; i < owners.length; i++)
        {
            if(owners[i] == -1)
                continue;
            // Since width is 16, cells[i] ± 1 is the column left or right, and ± width is the row
            // above or below.
            if(terrain[(cells[i] - 1) % width][(cells[i] - 1) / height] == 1)
            {
                // If the left neighbour is type 1 but off screen, nothing is drawn for this cell
                // and the other three neighbours are not tried.
                if(overlaps((cells[i] - 1) % width * 22, (cells[i] - 1) / height * 22, 22, 22, cameraX, cameraY, 176, 208))
                {
                    g.setClipRect((cells[i] - 1) % width * 22 - cameraX, (cells[i] - 1) / height * 22 - cameraY, 22, 22);
                    // Size 1 shows sheet 7 at column owners[i], third row. Sizes 2 to 4 draw
                    // tileSprite frame 1 as a backdrop, then sheet 14 at column owners[i], in rows
                    // 0, 1 and 2 for sizes 4, 3 and 2 (y shifts 0, -22, -44). On levels other than
                    // 0, a second sheet-14 frame from column 6 + level - 1 is added. Example for
                    // level 2 at size 3: x shift -154, y shift -22.
                    switch(sizes[i])
                    {
                    default:
                        break;

                    case 1:
                        g.drawImage(7, ((cells[i] - 1) % width * 22 - cameraX) - 22 * owners[i], ((cells[i] - 1) / height * 22 - cameraY) - 44);
                        break;

                    case 2:
                    case 3:
                    case 4:
                        g.drawImage(tileSprite, ((cells[i] - 1) % width * 22 - cameraX) - 22, (cells[i] - 1) / height * 22 - cameraY);
                        g.drawImage(14, ((cells[i] - 1) % width * 22 - cameraX) - 22 * owners[i], ((cells[i] - 1) / height * 22 - cameraY) - 44 + 22 * (sizes[i] - 2));
                        if(level != 0)
                            g.drawImage(14, ((cells[i] - 1) % width * 22 - cameraX) - 132 - 22 * (level - 1), ((cells[i] - 1) / height * 22 - cameraY) - 44 + 22 * (sizes[i] - 2));
                        break;
                    }
                }
                continue;
            }
            // Tried only when the left neighbour is not type 1, and drawn exactly as the left
            // case.
            if(terrain[(cells[i] + 1) % width][(cells[i] + 1) / height] == 1)
            {
                if(overlaps((cells[i] + 1) % width * 22, (cells[i] + 1) / height * 22, 22, 22, cameraX, cameraY, 176, 208))
                {
                    g.setClipRect((cells[i] + 1) % width * 22 - cameraX, (cells[i] + 1) / height * 22 - cameraY, 22, 22);
                    switch(sizes[i])
                    {
                    default:
                        break;

                    case 1:
                        g.drawImage(7, ((cells[i] + 1) % width * 22 - cameraX) - 22 * owners[i], ((cells[i] + 1) / height * 22 - cameraY) - 44);
                        break;

                    case 2:
                    case 3:
                    case 4:
                        g.drawImage(tileSprite, ((cells[i] + 1) % width * 22 - cameraX) - 22, (cells[i] + 1) / height * 22 - cameraY);
                        g.drawImage(14, ((cells[i] + 1) % width * 22 - cameraX) - 22 * owners[i], ((cells[i] + 1) / height * 22 - cameraY) - 44 + 22 * (sizes[i] - 2));
                        if(level != 0)
                            g.drawImage(14, ((cells[i] + 1) % width * 22 - cameraX) - 132 - 22 * (level - 1), ((cells[i] + 1) / height * 22 - cameraY) - 44 + 22 * (sizes[i] - 2));
                        break;
                    }
                }
                continue;
            }
            if(terrain[(cells[i] - width) % width][(cells[i] - width) / height] == 1)
            {
                if(overlaps((cells[i] - width) % width * 22, (cells[i] - width) / height * 22, 22, 22, cameraX, cameraY, 176, 208))
                {
                    g.setClipRect((cells[i] - width) % width * 22 - cameraX, (cells[i] - width) / height * 22 - cameraY, 22, 22);
                    switch(sizes[i])
                    {
                    default:
                        break;

                    case 1:
                        g.drawImage(7, ((cells[i] - width) % width * 22 - cameraX) - 22 * owners[i], ((cells[i] - width) / height * 22 - cameraY) - 44);
                        break;

                    case 2:
                    case 3:
                    case 4:
                        g.drawImage(tileSprite, ((cells[i] - width) % width * 22 - cameraX) - 22, (cells[i] - width) / height * 22 - cameraY);
                        g.drawImage(14, ((cells[i] - width) % width * 22 - cameraX) - 22 * owners[i], ((cells[i] - width) / height * 22 - cameraY) - 44 + 22 * (sizes[i] - 2));
                        if(level != 0)
                            g.drawImage(14, ((cells[i] - width) % width * 22 - cameraX) - 132 - 22 * (level - 1), ((cells[i] - width) / height * 22 - cameraY) - 44 + 22 * (sizes[i] - 2));
                        break;
                    }
                }
                continue;
            }
            // The visibility test sits in this condition, which gives the same result as the three
            // branches above: a type-1 neighbour that is off screen draws nothing.
            if(terrain[(cells[i] + width) % width][(cells[i] + width) / height] == 1 && overlaps((cells[i] + width) % width * 22, (cells[i] + width) / height * 22, 22, 22, cameraX, cameraY, 176, 208))
            {
                g.setClipRect((cells[i] + width) % width * 22 - cameraX, (cells[i] + width) / height * 22 - cameraY, 22, 22);
                switch(sizes[i])
                {
                default:
                    break;

                case 1:
                    g.drawImage(7, ((cells[i] + width) % width * 22 - 22 * owners[i]) - cameraX, ((cells[i] + width) / height * 22 - cameraY) - 44);
                    break;

                case 2:
                case 3:
                case 4:
                    g.drawImage(tileSprite, ((cells[i] + width) % width * 22 - cameraX) - 22, (cells[i] + width) / height * 22 - cameraY);
                    g.drawImage(14, ((cells[i] + width) % width * 22 - 22 * owners[i]) - cameraX, ((cells[i] + width) / height * 22 - cameraY) - 44 + 22 * (sizes[i] - 2));
                    if(level != 0)
                        g.drawImage(14, ((cells[i] + width) % width * 22 - cameraX) - 132 - (level - 1) * 22, ((cells[i] + width) / height * 22 - cameraY) - 44 + 22 * (sizes[i] - 2));
                    break;
                }
            }
        }

        g.setClipRect(0, 0, 176, 208);
    }

    /**
     * Strict rectangle overlap, so touching edges don't count. An object at x 176 with camera 0
     * and view width 176 fails 176 < 176 and is treated as not visible.
     */
    public static final boolean overlaps(int objectX, int objectY, int objectW, int objectH, int cameraX, int cameraY, int viewW, int viewH)
    {
        if(objectX + objectW > cameraX && objectX < cameraX + viewW && objectY + objectH > cameraY && objectY < cameraY + viewH)
            return true;
        else
            return false;
    }

    /**
     * Draws the minimap screen: a 19-pixel header strip, one square per terrain tile, owner
     * markers, then player dots plus a legend dot for each player.
     */
    public final void drawMinimap(ImageRenderer g, Player players[])
    {
        int vis = 0;
        // Only the top 19 pixels are drawn. Image 16 is raised 35 pixels so that part of it
        // appears in the strip.
        g.setClipRect(0, 0, 176, 19);
        g.drawImage(16, 0, -35);
        g.drawImageAligned(18, 131, 197, 45, 11, 0, 0, 1);
        g.setClipRect(0, 0, 176, 208);
        // Tiles are laid out on a 6-pixel pitch from (57, 53), so tile (2, 3) sits at (69, 71).
        // Filled white means terrain 3 to 8 or 13 and up, except on level 2, where 8 counts as
        // outline. Every other tile gets a light-blue outline.
        for(int x = 0; x < terrain.length; x++)
            for(int y = 0; y < terrain[0].length; y++)
                if(level != 2)
                {
                    if(terrain[x][y] >= 3 && terrain[x][y] <= 8 || terrain[x][y] >= 13)
                    {
                        g.setRgbColor(250, 250, 250);
                        g.fillRect(57 + x * 6, 53 + y * 6, 7, 7);
                    } else
                    {
                        g.setRgbColor(149, 209, 255);
                        g.drawRect(57 + x * 6, 53 + y * 6, 6, 6);
                    }
                } else
                if(terrain[x][y] >= 3 && terrain[x][y] <= 7 || terrain[x][y] >= 13)
                {
                    g.setRgbColor(250, 250, 250);
                    g.fillRect(57 + x * 6, 53 + y * 6, 7, 7);
                } else
                {
                    g.setRgbColor(149, 209, 255);
                    g.drawRect(57 + x * 6, 53 + y * 6, 6, 6);
                }

        for(int i = 0; i < owners.length; i++)
            if(owners[i] != -1)
            {
                // The colour comes from whichever of the four players has a matching colorId, with
                // the last match winning. If none match, the previous colour stays.
                for(int p = 0; p < 4; p++)
                    if(players[p].colorId == owners[i])
                        g.setColor(players[p].color);

                // Uses the same neighbour order as draw (left, right, above, below) but has no
                // visibility test. The marker is inset 1 pixel and outlined in black.
                if(terrain[(cells[i] - 1) % width][(cells[i] - 1) / height] == 1)
                {
                    g.fillRect((cells[i] - 1) % width * 6 + 57 + 1, (cells[i] - 1) / height * 6 + 53 + 1, 7, 7);
                    g.setRgbColor(0, 0, 0);
                    g.drawRect((cells[i] - 1) % width * 6 + 57 + 1, (cells[i] - 1) / height * 6 + 53 + 1, 6, 6);
                } else
                if(terrain[(cells[i] + 1) % width][(cells[i] + 1) / height] == 1)
                {
                    g.fillRect((cells[i] + 1) % width * 6 + 57 + 1, (cells[i] + 1) / height * 6 + 53 + 1, 7, 7);
                    g.setRgbColor(0, 0, 0);
                    g.drawRect((cells[i] + 1) % width * 6 + 57 + 1, (cells[i] + 1) / height * 6 + 53 + 1, 6, 6);
                } else
                if(terrain[(cells[i] - width) % width][(cells[i] - width) / height] == 1)
                {
                    g.fillRect((cells[i] - width) % width * 6 + 57 + 1, (cells[i] - width) / height * 6 + 53 + 1, 7, 7);
                    g.setRgbColor(0, 0, 0);
                    g.drawRect((cells[i] - width) % width * 6 + 57 + 1, (cells[i] - width) / height * 6 + 53 + 1, 6, 6);
                } else
                if(terrain[(cells[i] + width) % width][(cells[i] + width) / height] == 1)
                {
                    g.fillRect((cells[i] + width) % width * 6 + 57 + 1, (cells[i] + width) / height * 6 + 53 + 1, 7, 7);
                    g.setRgbColor(0, 0, 0);
                    g.drawRect((cells[i] + width) % width * 6 + 57 + 1, (cells[i] + width) / height * 6 + 53 + 1, 6, 6);
                }
            }

        // Players in state 1 are skipped. Players in state 2 are drawn in a row at y 117, with vis
        // stepping x by 8. All others appear at map position times 97/352, so x 176 maps to 48 and
        // lands at 105.
        for(int i = 0; i < 4; i++)
            if(players[i].getState() != 1)
            {
                g.setRgbColor(0, 0, 0);
                if(players[i].getState() != 2)
                    g.fillArc(57 + players[i].x * 97 / 352, 53 + players[i].y * 97 / 352, 7, 7, 0, 360);
                else
                    g.fillArc(16 + vis * 8, 117, 7, 7, 0, 360);
                // The legend dot for player i sits at x 13, y 63 + 10*i, since (i*10)*208/208 is
                // just i*10. Like the map dot, it is a black 7-pixel disc with a 5-pixel
                // player-coloured disc inside.
                g.fillArc(13, 63 + (i * 10) * 208 / 208, 7, 7, 0, 360);
                g.setColor(players[i].color);
                g.fillArc(14, 64 + (i * 10) * 208 / 208, 5, 5, 0, 360);
                if(players[i].getState() != 2)
                    g.fillArc(57 + players[i].x * 97 / 352 + 1, 53 + players[i].y * 97 / 352 + 1, 5, 5, 0, 360);
                else
                {
                    g.fillArc(16 + vis * 8 + 1, 118, 5, 5, 0, 360);
                    vis++;
                }
            }

    }

    /**
     * A position in cells, not a cell number, set only when some cell matches the start position.
     */
    public int releaseTile;
    public static int cellCount;
    /**
     * Holds 'A' plus the group index for solid cells, and -1 for non-solid cells.
     */
    public byte labels[];
    /**
     * The 1-based place of a solid cell within its run, or -1 for non-solid cells.
     */
    public byte orders[];
    /**
     * The owning player's colorId, or -1 when unowned.
     */
    public byte owners[];
    /**
     * A tier from 1 to 4 that selects the score table used by groupScore and scoreAt.
     */
    public byte sizes[];
    /**
     * Indexed by label minus 'A', and sized to the number of labels from the constructor.
     */
    private int baseScores[];
    private int scores2[];
    private int scores3[];
    private int scores4[];
    public byte width;
    public byte height;
    /**
     * Cell numbers (column + row*16), read from the file in its own order.
     */
    public int cells[];
    /**
     * Parallel to cells: true marks a cell that can be grouped, owned and scored.
     */
    public boolean solid[];
    /**
     * Indexed [column][row] and holding tile type values. Type 1 marks where owned cells are
     * drawn.
     */
    private byte terrain[][];
    /**
     * Each row starts with a type and an x and y at 16 units per tile. Type 5 sets the jail and
     * release positions.
     */
    public int objects[][];
    private int goalArea[];
    /**
     * Pixel position of the last type-5 object read, and release lies 44 pixels (two tiles) below
     * it.
     */
    public int jailX;
    public int jailY;
    public int releaseX;
    public int releaseY;
    /**
     * Image id of the level's tile sheet. The image after it is the goal.
     */
    public short tileSprite;
    // [0] = cell, [1] = 1 once collected
    public int redStar[];
    /**
     * Same layout as redStar: index 0 holds the cell number and index 1 holds the collected flag.
     */
    public int yellowStar[];
    /**
     * Cell numbers free of solids, objects and the release tile, used only to place the stars.
     */
    private int emptyCell[];
    public int level;
}
