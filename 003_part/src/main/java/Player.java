/*
 * Models one board token: its cash, magic cards, board cell, pixel position, animation state and
 * badge overlay. The constructor's colour id sets its name and colour, and ownership checks
 * compare that id with level.owners. Cards are stored as objects whose text is a type from 0 to 7.
 * findOwnedType, countOwnedTypes and removeOwnedAt share a numbering that lists each held type
 * once in ascending order, and chooseAction picks a card to use based on the board around the
 * current tile. Each animate call advances the frame and bob offset that draw reads, while
 * setState and setBadge set the starting frame and timer these rely on.
 */
import java.util.Vector;

public final class Player {
    /**
     * Starts at 5000, and chooseAction treats anything below 600 as low.
     */
    public int cash;
    public String name;
    /**
     * An overlay code from 0 to 4 that draw reads. A value of 0 draws no overlay and stops the
     * bob.
     */
    private byte badge;
    /**
     * The drawing state. State 1 draws nothing, 0 and 2 draw a still frame, and 3 to 6 draw a
     * frame that animate advances.
     */
    private byte state;
    public int timer;
    public int jailTurns;
    public byte colorId;
    /**
     * Each element is parsed with Integer.parseInt on its toString, so it must print as a whole
     * number.
     */
    public Vector cards;
    /**
     * The cell index used to look up level.owners, labels and sizes.
     */
    public int tile;
    public int targetTile;
    public int x;
    public int y;
    /**
     * A vertical offset of 0 or 2 applied to the second badge piece.
     */
    public int bob;
    public int bobTimer;
    /**
     * The colour value picked by colorId.
     */
    public int color;
    public int landCount;
    private int frame;
    private int frameTimer;
    private Level board;

    public Player(byte colorId, Level board) {
        this.colorId = colorId;
        // Ids outside 0 to 5 leave name as null and color as 0.
        switch (this.colorId) {
            case 0:
                this.name = "LILY";
                this.color = 16711680;
                break;
            case 1:
                this.name = "KIT";
                this.color = 16776960;
                break;
            case 2:
                this.name = "DIANE";
                this.color = 6684927;
                break;
            case 3:
                this.name = "KOO";
                this.color = 65280;
                break;
            case 4:
                this.name = "RERI";
                this.color = 10607322;
                break;
            case 5:
                this.name = "SHO";
                this.color = 6645093;
                break;
        }

        this.cards = new Vector<>();
        this.board = board;
        this.cash = 5000;
        this.badge = 0;
        this.state = 0;
        this.jailTurns = 0;
        this.timer = 0;
        this.tile = 0;
        this.landCount = 0;
        // The starting pixel position is taken from the first entry of board.cells on a 22-pixel
        // grid.
        this.x = board.cells[0] % board.width * 22;
        this.y = board.cells[0] / board.height * 22;
    }

    public final void animate() {
        switch (this.state) {
            case 3:
            case 4:
            case 5:
            case 6:
                ++this.frameTimer;
                // frameTimer runs 1, 2, 3. At 1 the frame steps to base + 1, and at 3 it returns
                // to the base frame (3, 1 or 5) and restarts. So the base frame shows for one tick
                // and base + 1 for two.
                if (this.frameTimer > 2) {
                    switch (this.state) {
                        case 3:
                            this.frame = 3;
                            break;
                        case 4:
                            this.frame = 1;
                            break;
                        case 5:
                        case 6:
                            this.frame = 5;
                            break;
                    }

                    this.frameTimer = 0;
                    break;
                } else if (this.frameTimer == 1) {
                    ++this.frame;
                }
        }

        if (this.badge != 0) {
            ++this.bobTimer;
            // While any badge is set, bob toggles between 0 and 2 every third tick.
            if (this.bobTimer > 2) {
                if (this.bob == 0) {
                    this.bob = 2;
                } else {
                    this.bob = 0;
                }

                this.bobTimer = 0;
            }
        }

    }

    /**
     * cards holds card types 0 to 7, and each type is counted once however many copies are
     * held. For example, {5, 2, 2} lists types 2 then 5, so position 1 returns 5. Returns -1 past
     * the end.
     */
    public final int findOwnedType(int position) {
        int found = 0;

        for (int type = 0; type < 8; ++type) {
            int index = 0;

            while (true) {
                if (index < this.cards.size()) {
                    // Each element's text is parsed, so a card that is not a number throws
                    // NumberFormatException.
                    if (Integer.parseInt(this.cards.elementAt(index).toString()) != type) {
                        ++index;
                        continue;
                    }

                    if (found == position) {
                        return type;
                    }

                    ++found;
                }

                // This point is reached after the first copy of the type is counted, or after the
                // whole list is scanned, so duplicates never advance found twice.
                break;
            }
        }

        return -1;
    }

    /**
     * Counts the distinct held types from 0 to 7, which is the number of valid positions for
     * findOwnedType. For example, {5, 2, 2} gives 2, and types outside that range are not counted.
     */
    public final int countOwnedTypes() {
        int total = 0;

        for (int type = 0; type < 8; ++type) {
            int index = 0;

            while (true) {
                if (index < this.cards.size()) {
                    if (Integer.parseInt(this.cards.elementAt(index).toString()) != type) {
                        ++index;
                        continue;
                    }

                    ++total;
                }

                break;
            }
        }

        return total;
    }

    /**
     * Scans owners in order and returns the index of the position-th cell owned by this colorId,
     * or -1 if fewer such cells exist. For example, with owners {1, 0, 0} and colorId 0, position
     * 1 gives 2.
     */
    public final int findColorIndex(int position, Level level) {
        int found = 0;

        for (int cellIndex = 0; cellIndex < level.owners.length; ++cellIndex) {
            if (level.owners[cellIndex] == this.colorId) {
                if (found == position) {
                    return cellIndex;
                }

                ++found;
            }
        }

        return -1;
    }

    /**
     * Uses the same distinct-type numbering as findOwnedType, and removes only the first copy of
     * that type.
     */
    public final void removeOwnedAt(int position) {
        int found = 0;

        for (int type = 0; type < 8; ++type) {
            int index = 0;

            while (true) {
                if (index < this.cards.size()) {
                    if (Integer.parseInt(this.cards.elementAt(index).toString()) != type) {
                        ++index;
                        continue;
                    }

                    if (found == position) {
                        // A position past the last held type removes nothing.
                        this.cards.removeElementAt(index);
                        return;
                    }

                    ++found;
                }

                break;
            }
        }

    }

    /**
     * Only when standing on its own cell, returns the owned cell with the smallest groupScore,
     * keeping the earliest cell on ties. Otherwise it returns -1, and scores of 9999 or more are
     * never picked.
     */
    public final int findBestProperty(Level level) {
        int best = -1;
        int lowest = 9999;
        if (level.owners[this.tile] == this.colorId) {
            for (int cellIndex = 0; cellIndex < level.owners.length; ++cellIndex) {
                if (level.owners[cellIndex] == this.colorId && level.groupScore(cellIndex) < lowest) {
                    lowest = level.groupScore(cellIndex);
                    best = cellIndex;
                }
            }
        }

        return best;
    }

    /**
     * Each held card may propose the action equal to its type, with a priority where a smaller
     * number wins. A card replaces the current choice only if its priority is strictly smaller, so
     * the first card of a given rank keeps the choice. Type 7 never proposes anything, and -1
     * means no card applies. For example, with cards {2, 4} on an own cell that has a same-label
     * partner, 2 may set priority 4, then 4 lowers it to 2, so 4 is returned.
     */
    public final int chooseAction(Level level) {
        int action = -1;
        int priority = 9;
        if (this.cards.size() == 0) {
            return -1;
        } else {
            for (int i = 0; i < this.cards.size(); ++i) {
                int cellIndex;
                switch (Integer.parseInt(this.cards.elementAt(i).toString())) {
                    case 0:
                        // Type 0 takes priority 1 whenever cash is below 600, which no other card
                        // can beat.
                        if (this.cash < 600) {
                            action = 0;
                            priority = 1;
                        }
                        break;
                    case 1:
                        // Type 1 is skipped while the badge is 2 or 3. Both types 1 and 2 also
                        // depend on RandomUtil.nextInt(10), each time a card is checked.
                        if (this.badge != 2 && this.badge != 3 && RandomUtil.nextInt(10) < 6 && priority > 4) {
                            action = 1;
                            priority = 4;
                        }
                        break;
                    case 2:
                        if (RandomUtil.nextInt(10) < 4 && priority > 4) {
                            action = 2;
                            priority = 4;
                        }
                        break;
                    case 3:
                        // Types 3, 4 and 6 need another cell with the same label that this player
                        // owns. Type 3 applies on a cell whose owner is neither this colorId nor
                        // -1, while types 4 and 6 apply on an own cell, with 4 outranking 6.
                        if (level.owners[this.tile] != this.colorId && level.owners[this.tile] != -1) {
                            for (cellIndex = 0; cellIndex < level.labels.length; ++cellIndex) {
                                if (level.labels[this.tile] == level.labels[cellIndex] && this.tile != cellIndex && level.owners[cellIndex] == this.colorId && priority > 2) {
                                    action = 3;
                                    priority = 2;
                                }
                            }
                        }
                        break;
                    case 4:
                        if (level.owners[this.tile] == this.colorId) {
                            for (cellIndex = 0; cellIndex < level.labels.length; ++cellIndex) {
                                if (level.labels[this.tile] == level.labels[cellIndex] && this.tile != cellIndex && level.owners[cellIndex] == this.colorId && priority > 2) {
                                    action = 4;
                                    priority = 2;
                                }
                            }
                        }
                        break;
                    case 5:
                        // Type 5 applies on a cell whose owner is neither this player nor -1 and
                        // whose size is above 2.
                        if (level.owners[this.tile] != this.colorId && level.owners[this.tile] != -1 && level.sizes[this.tile] > 2 && priority > 3) {
                            action = 5;
                            priority = 3;
                        }
                        break;
                    case 6:
                        if (level.owners[this.tile] == this.colorId) {
                            for (cellIndex = 0; cellIndex < level.labels.length; ++cellIndex) {
                                if (level.labels[this.tile] == level.labels[cellIndex] && this.tile != cellIndex && level.owners[cellIndex] == this.colorId && priority > 3) {
                                    action = 6;
                                    priority = 3;
                                }
                            }
                        }
                        break;
                }
            }

            return action;
        }
    }

    /**
     * Draws the badge overlay, then the body cut from sheet image 12, with colorId picking the
     * column and frame picking the row in 22-pixel cells. The clip selects the cell and the
     * negative offset moves it to (x, y - 3). The clip is reset to the full screen at the end so
     * later drawing is not cut off.
     */
    public final void draw(ImageRenderer renderer, int x, int y) {
        if (this.state != 1 && this.state != 2) {
            switch (this.badge) {
                case 1:
                case 4:
                    // Badges 1 and 4 draw a 15 by 7 piece above the token, and badge 4 adds a
                    // bobbing piece to the right.
                    renderer.setClipRect(x + 3, y - 11, 15, 7);
                    renderer.drawImage(15, x + 3 - 20, y - 11 - 14);
                    if (this.badge == 4) {
                        renderer.setClipRect(x + 20, y + 2 + this.bob, 13, 16);
                        renderer.drawImage(15, x + 20 - 50, y + 2 - 14 + this.bob);
                    }
                    break;
                case 2:
                case 3:
                    // Badges 2 and 3 draw a taller 15 by 14 piece above the token, and badge 3
                    // adds a bobbing piece beside it.
                    renderer.setClipRect(x + 3, y - 18, 15, 14);
                    renderer.drawImage(15, x - 35 + 3, y - 18 - 14);
                    if (this.badge == 3) {
                        renderer.setClipRect(x + 3 + 15, y + this.bob, 14, 17);
                        renderer.drawImage(15, x + 3 + 15 - 63, y - 13 + this.bob);
                    }
            }
        }

        switch (this.state) {
            case 0:
            case 2:
                renderer.setClipRect(x, y - 3, 22, 22);
                renderer.drawImage(12, x - this.colorId * 22, y - 3);
                break;
            case 3:
            case 4:
            case 6:
                renderer.setClipRect(x, y - 3, 22, 22);
                renderer.drawImage(12, x - this.colorId * 22, y - 3 - this.frame * 22);
                break;
            case 5:
                renderer.drawImageAligned(12, x, y - 3, 22, 22, -this.colorId * 22, -this.frame * 22, 1);
        }

        renderer.setClipRect(0, 0, 176, 208);
    }

    public final byte getState() {
        return this.state;
    }

    /**
     * The frame is reset only when the state changes, so setting the same state again keeps the
     * animation running.
     */
    public final void setState(byte newState) {
        if (this.state != newState) {
            this.state = newState;
            switch (this.state) {
                case 3:
                    this.frame = 3;
                    return;
                case 4:
                    this.frame = 1;
                    return;
                case 5:
                case 6:
                    this.frame = 5;
            }
        }

    }

    public final byte getBadge() {
        return this.badge;
    }

    /**
     * When the old badge is 3 this calls board.rerollYellow, and when it is 4 it calls
     * board.rerollRed, even if the new badge is the same. New badges 3 and 4 set timer to 4, other
     * non-zero badges set it to 3, and 0 leaves it unchanged.
     */
    public final void setBadge(byte newBadge) {
        if (this.badge == 3) {
            this.board.rerollYellow();
        } else if (this.badge == 4) {
            this.board.rerollRed();
        }

        if (newBadge != 4 && newBadge != 3) {
            if (newBadge != 0) {
                this.timer = 3;
            }
        } else {
            this.timer = 4;
        }

        this.badge = newBadge;
    }
}
