/**
 * Runs a four-seat property board game as one scene: the story screen, map and character
 * selection, the turn loop on the board, and high-score name entry. The state field picks the
 * screen (4 story, 1 map, 0 character, 2 play, 3 name entry), and during play phase and subPhase
 * pick the step of a turn. tick advances timers and plays the computer seats 1 to 3, onKeyPressed
 * and onKeyReleased drive the human at seat 0, and render draws whatever state and phase say, so
 * all three share the same counters and cursors. A turn is handed on by nextTurn, either directly
 * or through phase 14, which first drops a player left in debt. Board drawing offsets come from
 * viewCol/viewRow in 22-pixel tiles, plus dragX/dragY while a token walks.
 */
public final class BoardGame implements Scene {
    private RandomUtil device;

    private Assets storage;

    /**
     * The four seats, index 0 for the human and 1 to 3 for computer players; built when a
     * character is chosen and replaced by loadGame and startNewGame.
     */
    public Player[] players;

    /**
     * Seat whose turn it is, 0 to 3; nextTurn skips seats in state 1, so a dropped seat never
     * becomes current.
     */
    public int currentPlayer;

    /**
     * Highlighted entry of the turn menu drawn in phase 1/subPhase 6 (DICE, MAGIC CARD, MAP, SELL
     * PROPERTY, SAVE); reset to 0 after each choice.
     */
    private int menuEntry = 0;

    /**
     * Board cursor in screen pixels; key handling keeps it within 0 to 154 across and 0 to 176
     * down, in steps of 22 per press and 4 per held tick.
     */
    private int cursorX = 0;

    private int cursorY = 0;

    /**
     * Scroll position of the board in whole tiles; the pixel origin is viewCol * 22 and viewRow *
     * 22, with viewCol held to 0..8 and viewRow to 0..7 by the walk code and clampView.
     */
    private int viewCol = 0;

    private int viewRow = 0;

    /**
     * Tick counters for the dice roll animation in phase 1/subPhase 0; both are reset when the
     * roll resolves.
     */
    private int animTicks;

    private int faceTicks;

    /**
     * Dice results, each 1 to 6 from RandomUtil.nextInt(6) + 1; their sum is the number of path
     * cells walked.
     */
    private int rollA;

    private int rollB;

    /**
     * Faces currently drawn on the two dice; they cycle during the roll and start as 2 and 4
     * before the first roll.
     */
    private int faceA = 2;

    private int faceB = 4;

    private ChanceCard cardDeck;

    public Level board;

    /**
     * Sub-tile scroll in pixels while a token walks in phase 7; it moves in steps of 11 against
     * the token, and reaching 22 or -22 is folded into viewCol/viewRow before being cleared.
     */
    private int dragX = 0;

    private int dragY = 0;

    /**
     * Character highlighted on the selection screen, 0 to 5, laid out as two rows of three (0 to 2
     * on top, 3 to 5 below); it becomes the human's colorId.
     */
    private int charIndex = 0;

    /**
     * Added to currentPlayer to pick the seat whose name, portrait and cash the status bar shows;
     * cycled by one key on the human's turn and reset to 0 by the others.
     */
    private int targetOffset;

    /**
     * Choice in the buy and upgrade dialogs, 0 for YES and 1 for NO; forced to 1 whenever cash
     * would go below zero.
     */
    private int payOption = 0;

    /**
     * Index of the first story line shown in state 4.
     */
    private int scrollOffset = 0;

    /**
     * Pixels the rent figure has risen above the token in phase 8; it grows during the first five
     * ticks and is cleared when rent is paid.
     */
    private int feeAnimTicks = 0;

    /**
     * Set once the character is confirmed; tick then waits 20 frames with the rivals' markers on
     * screen before play starts.
     */
    private boolean charChosen = false;

    /**
     * Set once a card has been played or the computer gave up on one this turn; it greys out MAGIC
     * CARD, makes the menu skip it and keeps the computer from choosing another card. nextTurn
     * clears it when play moves to another seat.
     */
    private boolean turnLocked = false;

    /**
     * Set when a Slide card freed the player on the jail cell; phase 3 then ends the turn through
     * nextTurn instead of going back to the menu or decision step.
     */
    private boolean slideFlag;

    /**
     * Lets drawBackdrop tile the backdrop only while false; dialogs clear it when they close.
     */
    private boolean backgroundDrawn = false;

    /**
     * Set by a doubles roll or by a chest effect with effectId 7; while set, nextTurn keeps the
     * same seat.
     */
    private boolean extraRoll = false;

    /**
     * Set in phase 6 when the game should end; phase 14 clears it, switches music and enters phase
     * 5.
     */
    private boolean gameOver = false;

    /**
     * Set by nextTurn when the current player's cash is negative; phase 14 then drops that player
     * and clears it.
     */
    private boolean inDebt = false;

    /**
     * False while a direction key is held in phase 0, so tick keeps moving the cursor;
     * onKeyReleased snaps the cursor to the grid and sets it back to true.
     */
    private boolean noMove = true;

    /**
     * Shows the +200 label over the walking token after it passes the end of the path; cleared on
     * arrival.
     */
    private boolean bonusShown = false;

    /**
     * Last key pressed in phase 0; tick repeats its cursor movement while noMove is false.
     */
    private int lastKey;

    /**
     * List index of the card the human chose, kept across the target screen so the Nightmare card
     * can be removed after a rival is picked.
     */
    private int selectedSlot;

    /**
     * Frame counters for timed waits: startTicks for the start of play, decideTicks for phases 9
     * and 14, buyTicks for the computer's buy and upgrade, chestTicks for the chest card,
     * rentTicks for rent.
     */
    private int startTicks;

    private int decideTicks;

    private int buyTicks;

    private int chestTicks;

    private int rentTicks;

    /**
     * Shared frame counter used by several phases (key repeat, notices, computer card and target
     * choices); each user resets it to 0 when it moves on.
     */
    private int waitCounter;

    /**
     * Highlighted row within the visible part of a list; the item selected is cursor + listScroll.
     * On the target screen it is the rival box index.
     */
    private int cursor = 0;

    /**
     * Index of the first list item shown; it grows only while items remain beyond the visible
     * rows.
     */
    private int listScroll = 0;

    /**
     * Number of items in the current list: card types held for the card list, properties owned for
     * the computer's sell list.
     */
    private int listSize = 0;

    /**
     * What the computer player decided: a card type from chooseAction, or a property colour index
     * from findBestProperty while selling; -1 means chooseAction offered no card.
     */
    private int aiChoice = -1;

    /**
     * Seats still in play, shared as a static; reset to 4 at each start and lowered by one for
     * each player dropped in phase 14. It sizes the rival boxes on the Nightmare target screen.
     */
    public static int playerCount = 4;

    /**
     * Random 0 to 2 picked for the computer's Nightmare card, then turned into a box index in
     * subPhase 2.
     */
    private int rivalPick;

    /**
     * Letter position 0 to 2 being edited on the name entry screen; each initial runs from 'A' to
     * 'Z' and wraps both ways.
     */
    private int nameCursor = 0;

    private int initialA = 'A';

    private int initialB = 'A';

    private int initialC = 'A';

    private Font titleFont;

    private Font menuFont;

    private Font smallFont;

    private Font extraFont;

    private Font promptFont;

    /**
     * Wrapped text lines reused by several screens; phase 15 draws the lines stored by tick when
     * the notice was chosen.
     */
    private String[] messageLines;

    /**
     * Screen in use, starting on the story (4); phase and subPhase only matter in state 2.
     */
    public byte state = 4;

    public byte phase = 0;

    public byte subPhase = 0;

    /**
     * Map highlighted on the map screen, 0 to unlockedLevels - 1.
     */
    private byte mapIndex = 0;

    /**
     * Builds the five bitmap fonts with their per-font character tables and widths, and three of
     * them get a custom spacing.
     */
    public BoardGame(RandomUtil device, Assets storage) {
        this.device = device;
        this.storage = storage;
        titleFont = new Font((short) 21, Assets.titleFontChars, (byte) 5,
                Assets.titleFontWidths);
        menuFont = new Font((short) 20, Assets.menuFontChars, (byte) 11,
                Assets.menuFontWidths);
        menuFont.setSpacing(1);
        smallFont = new Font((short) 24, Assets.smallFontChars, (byte) 9,
                Assets.smallFontWidths);
        extraFont = new Font((short) 25, Assets.extraFontChars, (byte) 7,
                Assets.extraFontWidths);
        extraFont.setSpacing(1);
        promptFont = new Font((short) 26, Assets.promptFontChars, (byte) 8,
                Assets.promptFontWidths);
        promptFont.setSpacing(-1);
        // With all three levels unlocked the story is skipped and play opens on map selection.
        if (storage.unlockedLevels == 3) {
            state = 1;
        }
    }

    /**
     * Reacts to the play state of device: 2 returns to play with the level's music, 3 loads
     * the saved game.
     */
    public final void update() {
        // Case 0 leaves the scene untouched; values other than 0, 2 and 3 also change nothing.
        switch (device.getPlayState()) {
            case 0:
                return;

            case 2:
                device.setStartMode((byte) 0);
                SoundManager.playSound(board.level + 2, true);
                return;

            case 3:
                // loadGame rebuilds board, deck and players from storage and puts the scene into
                // state 2, phase 0.
                loadGame();
                break;

            default:
                break;
        }
    }

    /**
     * Stops all sound and hands back to the device with start mode 1 and state 6, the same calls
     * the -7 key makes in play.
     */
    public final void quit() {
        SoundManager.stopAll();
        device.setStartMode((byte) 1);
        device.setState((byte) 6);
    }

    public final void onPause() {
    }

    /**
     * Advances game logic by one frame: the start delay in state 0 and the turn phases in state 2.
     * Computer seats are played only from here, with counters so each step stays on screen for a
     * few frames.
     */
    public final void tick() {
        int i;
        switch (state) {
            // Character screen: after confirmation the 20-frame wait lets render show which
            // characters the rivals drew before seat 0 takes the first turn.
            case 0:
                if (charChosen) {
                    startTicks++;
                    if (startTicks > 20) {
                        startTicks = 0;
                        charChosen = false;
                        currentPlayer = 0;
                        // clampView runs before centerOn because centerOn reads the
                        // viewCol/viewRow it sets.
                        clampView(currentPlayer);
                        centerOn(currentPlayer);
                        SoundManager.releaseAll();
                        SoundManager.playSound(board.level + 2, true);
                        state = 2;
                        phase = 0;
                        return;
                    }

                }
                break;

            case 2:
                // All four tokens animate every frame of play, whatever the phase.
                for (i = 0; i < 4; i++) {
                    players[i].animate();
                }
                switch (phase) {
                    case 0:
                        // A jailed human cannot act: after three frames phase 16 shows the jail
                        // notice, and that phase calls nextTurn 16 frames later.
                        if (players[currentPlayer].getState() == 2) {
                            waitCounter++;
                            if (waitCounter > 2) {
                                phase = 16;
                                waitCounter = 0;
                                return;
                            }

                            break;
                        }
                        // Held direction key: after the first press moved the cursor 22 pixels,
                        // the fourth frame and each after move it 4 more; near an edge the view
                        // scrolls a tile instead, using the same bounds as onKeyPressed.
                        if (!noMove) {
                            waitCounter++;
                            if (waitCounter > 3) {
                                switch (lastKey) {
                                    case -1:
                                    case 50:
                                        if (viewRow > 0 && cursorY <= 44) {
                                            viewRow--;
                                            break;
                                        }
                                        if (cursorY > 0) cursorY -= 4;
                                        break;


                                    case -4:
                                    case 54:
                                        if (cursorX >= 110 && viewCol < 8) {
                                            viewCol++;
                                            break;
                                        }
                                        if (cursorX < 154) cursorX += 4;
                                        break;


                                    case -3:
                                    case 52:
                                        if (cursorX <= 44 && viewCol > 0) {
                                            viewCol--;
                                            break;
                                        }
                                        if (cursorX > 0) cursorX -= 4;
                                        break;


                                    case -2:
                                    case 56:
                                        if (viewRow < 7 && cursorY >= 164) {
                                            viewRow++;
                                            break;
                                        }
                                        if (cursorY < 176) cursorY += 4;
                                        break;
                                }
                                return;
                            }

                            break;
                        }
                        break;


                    case 1:
                        switch (subPhase) {
                            case 0:

                                // Dice animation: for five frames both faces step through 1 to 6,
                                // from the sixth to the tenth they show rollA and rollB, and the
                                // eleventh resolves the roll.
                                animTicks++;
                                faceTicks++;
                                if (animTicks > 10) {
                                    animTicks = 0;
                                    faceTicks = 0;
                                    // doubles grant another roll, but not twice in a row
                                    if (!extraRoll && rollA == rollB) {
                                        extraRoll = true;
                                    } else if (extraRoll) {
                                        extraRoll = false;
                                    }
                                    // The walk target wraps around the path. Example: tile 38,
                                    // rolls 3 and 2, a path of 40 cells gives (38 + 5) % 40 = 3;
                                    // phase 7 then walks one cell at a time.
                                    if (players[currentPlayer].tile + rollA + rollB >= board.cells.length) {
                                        players[currentPlayer].targetTile = (players[currentPlayer].tile + rollA + rollB) % board.cells.length;
                                    } else {
                                        players[currentPlayer].targetTile = players[currentPlayer].tile + rollA + rollB;
                                    }
                                    phase = 7;
                                    slideFlag = false;

                                    break;
                                }
                                if (animTicks > 5 && animTicks <= 10) {
                                    faceA = rollA;
                                    faceB = rollB;
                                    break;
                                }
                                if (faceTicks > 0) {
                                    faceA++;
                                    faceB++;
                                    if (faceA > 6) faceA = 1;
                                    if (faceB > 6) faceB = 1;
                                    faceTicks = 0;
                                }

                                break;
                            // AI card pick: the cursor moves down one row per tick until its row
                            // holds the chosen type (aiChoice). It then waits four ticks so the
                            // choice is visible before the card is played and removed.
                            case 1:
                                if (currentPlayer != 0)
                                    if (aiChoice == players[currentPlayer].findOwnedType(cursor + listScroll)) {
                                        waitCounter++;
                                        if (waitCounter > 3) {
                                            int j;
                                            turnLocked = true;
                                            // Type 2 is the card the list names NIGHTMARE; it
                                            // needs a rival, so it goes through the target screen
                                            // in subPhase 2 instead of being applied here.
                                            if (players[currentPlayer].findOwnedType(cursor + listScroll) == 2) {
                                                // pick a random rival that can still be targeted
                                                do {
                                                    // rivalPick 0 to 2 is mapped to a seat that skips
                                                    // the current one. Example: current seat 1, pick 0
                                                    // gives seat 0, picks 1 and 2 give seats 2 and 3.
                                                    // The loop retries while that seat has badge 1 or 4
                                                    // or is in state 1 or 2, so it relies on phase 9
                                                    // having seen at least one eligible rival.
                                                    rivalPick = RandomUtil.nextInt(3);
                                                    if (rivalPick >= currentPlayer) {
                                                        j = rivalPick + 1;
                                                    } else {
                                                        j = rivalPick;
                                                    }
                                                } while (players[j].getBadge() == 1 || players[j].getBadge() == 4
                                                        || players[j].getState() == 2 || players[j].getState() == 1);
                                                subPhase = 2;
                                            } else {
                                                // Other card types act at once; a phase of 7 left by
                                                // applyToGame is kept, otherwise phase 3 shows the
                                                // effect.
                                                cardDeck.applyToGame((byte) players[currentPlayer].findOwnedType(cursor + listScroll), this);
                                                if (phase != 7) phase = 3;
                                            }
                                            // The card leaves the hand by the same list index it
                                            // was found at, after the effect is applied.
                                            players[currentPlayer].removeOwnedAt(cursor + listScroll);
                                            waitCounter = 0;
                                            cursor = 0;
                                            listScroll = 0;
                                            slideFlag = false;
                                        }
                                        break;
                                    } else {
                                        // The computer's cursor works in a five-row window (rows 0
                                        // to 4); past the last row the list scrolls while items
                                        // remain, and the cursor is held below listSize -
                                        // listScroll.
                                        cursor++;
                                        if (cursor > 4) {
                                            cursor = 4;
                                            if (listScroll + 5 < listSize) listScroll++;
                                        }
                                        if (cursor > listSize - listScroll - 1) cursor--;
                                    }
                                break;
                            case 2:
                                if (currentPlayer != 0) {
                                    waitCounter++;
                                    if (waitCounter > 3) {
                                        // Brings rivalPick into the range of boxes shown, one per
                                        // rival still in play (playerCount - 1). Example: with
                                        // playerCount 3, rivalPick 2 becomes 1.
                                        if (rivalPick > playerCount - 2) {
                                            rivalPick -= playerCount - 2;
                                        }
                                        // move the cursor step by step until it reaches the chosen rival
                                        if (cursor == rivalPick) {
                                            int slot = 0;
                                            // Counts seats other than the current one that are not
                                            // in state 1, in seat order, and applies the card to
                                            // the slot-th one. Example: current seat 2 with seat 1
                                            // dropped leaves seats 0 and 3, so rivalPick 1 targets
                                            // seat 3.
                                            for (int target = 0; target < 4; target++) {
                                                if (target != currentPlayer && players[target].getState() != 1) {
                                                    if (slot == rivalPick) {
                                                        cardDeck.applyToGame((byte) 2, this, target);
                                                        break;
                                                    }
                                                    slot++;
                                                }
                                            }
                                            // After the card resolves, phase 3 shows its effect
                                            // and then lets the computer decide again.
                                            cursor = 0;
                                            phase = 3;
                                        } else {
                                            cursor++;
                                        }
                                        waitCounter = 0;
                                    }
                                }
                                break;
                            case 4:
                                // Computer sale: the cursor steps down a nine-row window until its
                                // row's colour index matches aiChoice, waits four frames, then
                                // sells that property; takeTile's return is added to cash and
                                // phase 9 decides again with the new cash.
                                if (currentPlayer != 0)
                                    if (aiChoice == players[currentPlayer].findColorIndex(cursor + listScroll, board)) {
                                        waitCounter++;
                                        if (waitCounter > 3) {
                                            players[currentPlayer].cash += board.takeTile(players[currentPlayer], listScroll + cursor);
                                            phase = 9;
                                            waitCounter = 0;
                                            cursor = 0;
                                            listScroll = 0;
                                            slideFlag = false;
                                        }
                                        break;
                                    } else {
                                        cursor++;
                                        if (cursor > 8) {
                                            cursor = 8;
                                            if (listScroll + 9 < listSize) listScroll++;
                                        }
                                        if (cursor > listSize - listScroll - 1) cursor--;
                                    }
                                break;
                            // The SAVED notice lasts 11 frames, then returns to the board; any key
                            // ends it sooner.
                            case 5:
                                waitCounter++;
                                if (waitCounter > 10) {
                                    phase = 0;
                                    waitCounter = 0;
                                }
                                break;
                        }
                        break;


                    // The computer answers the buy dialog after four frames using the payOption
                    // preset on arrival: it buys whenever cash covers baseScore, otherwise it
                    // declines.
                    case 2:
                        if (currentPlayer != 0) {
                            buyTicks++;
                            if (buyTicks > 3) {
                                if (payOption == 0) {
                                    board.owners[players[currentPlayer].tile] = players[currentPlayer].colorId;
                                    players[currentPlayer].landCount++;
                                    players[currentPlayer].cash -= board.baseScore(players[currentPlayer].tile);
                                }
                                phase = 14;
                                buyTicks = 0;
                                slideFlag = false;
                                return;
                            }
                        }

                        break;


                    // Card effect screen for a computer player: after six frames it either ends
                    // the turn (after a Slide card) or locks further cards and returns to phase 9,
                    // where the computer decides its next action.
                    case 3:
                        if (currentPlayer != 0) {
                            waitCounter++;
                            if (waitCounter > 5) {
                                waitCounter = 0;
                                if (currentPlayer == 0) {
                                    phase = 0;
                                } else {
                                    phase = 9;
                                }
                                if (slideFlag) {
                                    slideFlag = false;
                                    nextTurn();
                                } else if (!turnLocked) {
                                    turnLocked = true;
                                }
                                return;
                            }
                        }

                        break;


                    // Community chest: the AI moves on after 51 ticks. The human may dismiss once
                    // chestTicks passes 10, when the card face has replaced the back.
                    case 4:
                        chestTicks++;
                        if (currentPlayer != 0 && chestTicks > 50) {
                            phase = 14;
                            clampView(currentPlayer);
                            slideFlag = false;
                            chestTicks = 0;
                            return;
                        }
                        break;


                    // Game over waits for a key in onKeyPressed.
                    case 5:
                        return;

                    // This runs only when an AI seat was dropped, after 11 ticks; a drop of the
                    // human waits for a key. The game ends when one seat is left or only the human
                    // remains, and phase 14 then turns gameOver into phase 5.
                    case 6:
                        if (currentPlayer != 0) {
                            waitCounter++;
                            if (waitCounter > 10) {
                                if (playerCount == 1 || players[0].getState() != 1 && players[1].getState() == 1
                                        && players[2].getState() == 1 && players[3].getState() == 1) {
                                    gameOver = true;
                                }
                                if (gameOver) {
                                    currentPlayer = 0;
                                    clampView(currentPlayer);
                                    centerOn(currentPlayer);
                                    phase = 14;
                                } else {
                                    nextTurn();
                                }

                                waitCounter = 0;
                                slideFlag = false;
                                return;
                            }
                        }

                        break;
                    case 7:
                        // Walks one path cell at a time toward targetTile, checking the next cell
                        // so the path wraps from the last cell to cell 0.
                        if (players[currentPlayer].tile != players[currentPlayer].targetTile) {
                            int j = players[currentPlayer].tile + 1;
                            if (j >= board.cells.length) j = 0;
                            // A cell number's column is cell % board.width and its row is cell /
                            // board.height, each times 22 pixels. The token closes the horizontal
                            // gap first, then the vertical one, 11 pixels per frame.
                            if (players[currentPlayer].x != board.cells[j] % board.width * 22) {
                                // While the view can still scroll that way, dragX moves against
                                // the token and the method returns, so the token keeps its screen
                                // spot and the board slides under it; at the view's limit the
                                // token moves on screen instead. Each direction sets its own token
                                // state.
                                if (players[currentPlayer].x > board.cells[j] % board.width * 22) {
                                    players[currentPlayer].setState((byte) 6);
                                    players[currentPlayer].x -= 11;
                                    if (viewCol > 0) {
                                        dragX += 11;
                                        return;
                                    }
                                    break;
                                }
                                players[currentPlayer].setState((byte) 5);
                                players[currentPlayer].x += 11;
                                if (viewCol < 8) {
                                    dragX -= 11;
                                    return;
                                }
                                break;
                            }
                            if (players[currentPlayer].y != board.cells[j] / board.height * 22) {
                                if (players[currentPlayer].y > board.cells[j] / board.height * 22) {
                                    players[currentPlayer].setState((byte) 3);
                                    players[currentPlayer].y -= 11;
                                    if (viewRow > 0) {
                                        dragY += 11;
                                        return;
                                    }
                                    break;
                                }
                                players[currentPlayer].setState((byte) 4);
                                players[currentPlayer].y += 11;
                                if (viewRow < 7) {
                                    dragY -= 11;
                                    return;
                                }
                                break;
                            }
                            // The token now sits on the next cell. Stepping past the last cell
                            // wraps to 0, adds 200 cash and shows the +200 label.
                            players[currentPlayer].tile++;
                            if (players[currentPlayer].tile >= board.cells.length) {
                                players[currentPlayer].tile = 0;
                                players[currentPlayer].cash += 200;
                                bonusShown = true;
                            }
                            // Two 11-pixel steps in one direction make a full tile of drag, which
                            // becomes a change of viewCol or viewRow; the view is then clamped and
                            // the drag cleared for the next cell.
                            if (dragX == 22) {
                                viewCol--;
                            } else if (dragX == -22) {
                                viewCol++;
                            }
                            if (dragY == 22) {
                                viewRow--;
                            } else if (dragY == -22) {
                                viewRow++;
                            }
                            if (viewCol < 0) {
                                viewCol = 0;
                            } else if (viewCol > 8) {
                                viewCol = 8;
                            }
                            if (viewRow < 0) {
                                viewRow = 0;
                            } else if (viewRow > 7) {
                                viewRow = 7;
                            }
                            dragX = 0;
                            dragY = 0;

                            return;
                        }
                        // Arrival: the view is recentred and the token stands still, then
                        // cellState decides what the landing cell does for this player.
                        clampView(currentPlayer);
                        centerOn(currentPlayer);
                        if (bonusShown) bonusShown = false;
                        players[currentPlayer].setState((byte) 0);
                        switch (board.cellState(players[currentPlayer].colorId, players[currentPlayer].tile)) {
                            case 2:
                                // Buy cell: badges 1 and 4 forbid buying, 2 and 3 give the cell
                                // for free, badge 0 opens the buy dialog.
                                switch (players[currentPlayer].getBadge()) {
                                    case 1:
                                    case 4:
                                        if (currentPlayer == 0) {
                                            messageLines = promptFont.wrapText("BLACK DEVIL:\nForbidden to purchase on property.".toCharArray(), 90);
                                            phase = 15;
                                        }
                                        break;


                                    case 2:
                                    case 3:
                                        // Free purchase: ownership and landCount change without
                                        // touching cash.
                                        board.owners[players[currentPlayer].tile] = players[currentPlayer].colorId;
                                        players[currentPlayer].landCount++;
                                        if (currentPlayer == 0) {
                                            messageLines = promptFont.wrapText("LADY OF LUCKY:\nEntitled to buy property at no cost.".toCharArray(), 90);
                                            phase = 15;
                                        } else {

                                            phase = 14;
                                        }
                                        break;


                                    // The dialog's preset answer depends on cash. Example: cash
                                    // 150 and baseScore 200 give 150 - 200 < 0, so NO is preset
                                    // and the key handler cannot switch it to YES.
                                    case 0:
                                        phase = 2;
                                        if (players[currentPlayer].cash - board.baseScore(players[currentPlayer].tile) < 0) {
                                            payOption = 1;
                                            break;
                                        }
                                        payOption = 0;
                                        break;
                                }

                                break;


                            case 4:
                                // Chest cell: the effect is rolled with the player's badge and
                                // applied at once; effect 7 also grants another roll. phase 4
                                // shows the card.
                                cardDeck.applyEffect(cardDeck.rollEffect(players[currentPlayer].getBadge()), players[currentPlayer], currentPlayer, board);
                                if (cardDeck.effectId == 7)
                                    extraRoll = true;
                                phase = 4;
                                break;


                            case 8:
                                // Rent cell: players without badge 2 or 3 go to phase 8 to pay;
                                // badge 2 or 3 skips rent, with a notice only for the human.
                                if (players[currentPlayer].getBadge() != 2 && players[currentPlayer].getBadge() != 3) {
                                    phase = 8;
                                    break;
                                }
                                if (currentPlayer == 0) {
                                    messageLines = promptFont.wrapText("LADY OF LUCKY:\nSlide from rents.".toCharArray(), 90);
                                    phase = 15;
                                }
                                break;


                            case 10:
                                if (players[currentPlayer].getBadge() == 2 || players[currentPlayer].getBadge() == 3) {
                                    if (currentPlayer == 0) {
                                        messageLines = promptFont.wrapText("LADY OF LUCKY:\nSlide from and jails.".toCharArray(), 90);
                                        phase = 15;
                                    }
                                    break;
                                }
                                slideFlag = false;
                                // Cards are held as objects whose string form is the card type;
                                // the first Slide card (type 7) is spent automatically to avoid
                                // jail.
                                for (i = 0; i < players[currentPlayer].cards.size(); i++) {
                                    if (Integer.parseInt(players[currentPlayer].cards.
                                            elementAt(i).toString()) == 7) {
                                        slideFlag = true;
                                        cardDeck.applyToGame((byte) 7, this);
                                        players[currentPlayer].cards.removeElementAt(i);
                                        break;
                                    }
                                }
                                if (slideFlag) {
                                    phase = 3;
                                    break;
                                }
                                // Jail: state 2 and three turns to sit out. The token moves to a
                                // fixed spot inside the 44x44 jail at board.jailX/jailY, a
                                // different spot per seat so the tokens do not cover each other.
                                players[currentPlayer].setState((byte) 2);
                                players[currentPlayer].jailTurns = 3;
                                switch (currentPlayer) {
                                    case 0:
                                        players[currentPlayer].x = board.jailX + 12;
                                        players[currentPlayer].y = board.jailY + 22;
                                        break;


                                    case 1:
                                        players[currentPlayer].x = board.jailX + 6;
                                        players[currentPlayer].y = board.jailY + 15;
                                        break;


                                    case 2:
                                        players[currentPlayer].x = board.jailX + 14;
                                        players[currentPlayer].y = board.jailY + 14;
                                        break;


                                    case 3:
                                        players[currentPlayer].x = board.jailX + 18;
                                        players[currentPlayer].y = board.jailY + 16;
                                        break;
                                }

                                phase = 10;
                                clampView(currentPlayer);
                                break;


                            case 11:
                                // Upgrade cell: badges 1 and 4 forbid it, 2 and 3 upgrade for free
                                // up to level 4, badge 0 opens the upgrade dialog unless the
                                // property is already at level 4.
                                switch (players[currentPlayer].getBadge()) {
                                    case 1:
                                    case 4:
                                        // At level 4 nothing could be upgraded anyway, so no
                                        // notice is shown and the turn ends through phase 14.
                                        if (board.sizes[players[currentPlayer].tile] == 4)
                                            break;
                                        if (currentPlayer == 0) {
                                            messageLines = promptFont.wrapText("BLACK DEVIL:\nForbidden to make improvements on property.".toCharArray(), 90);
                                            phase = 15;
                                        }
                                        break;


                                    case 2:
                                    case 3:
                                        if (board.sizes[players[currentPlayer].tile] != 4)
                                            board.sizes[players[currentPlayer].tile]++;
                                        if (currentPlayer == 0) {
                                            messageLines = promptFont.wrapText("LADY OF LUCKY:\nEntitled to improve property at no cost.".toCharArray(), 90);
                                            phase = 15;
                                        } else {
                                            phase = 14;
                                        }
                                        break;


                                    case 0:
                                        phase = 11;
                                        if (board.sizes[players[currentPlayer].tile] == 4) {
                                            phase = 14;
                                            break;
                                        }
                                        // The upgrade cost is scoreAt for the tile; as with
                                        // buying, NO is preset when cash cannot cover it.
                                        if (players[currentPlayer].cash - board.scoreAt(players[currentPlayer].tile) < 0) {
                                            payOption = 1;
                                            break;
                                        }
                                        payOption = 0;
                                        break;
                                }

                                break;


                            case 12:
                                // Yellow star cell: a player with badge 1 or 4 is unaffected;
                                // otherwise the badge becomes 3, and when yellowStar[0] holds this
                                // cell's number yellowStar[1] is set to 1.
                                if (players[currentPlayer].getBadge() == 1 || players[currentPlayer].getBadge() == 4)
                                    break;
                                players[currentPlayer].setBadge((byte) 3);
                                if (board.yellowStar[0] == board.cells[players[currentPlayer].tile])
                                    board.yellowStar[1] = 1;
                                phase = 12;
                                break;


                            case 13:
                                // Red star cell, the mirror case: badge 2 or 3 protects, otherwise
                                // the badge becomes 4 and redStar[1] is set when redStar[0] is
                                // this cell.
                                if (players[currentPlayer].getBadge() == 2 || players[currentPlayer].getBadge() == 3)
                                    break;
                                players[currentPlayer].setBadge((byte) 4);
                                if (board.redStar[0] == board.cells[players[currentPlayer].tile])
                                    board.redStar[1] = 1;
                                phase = 13;
                                break;


                        }

                        // Any landing that chose no dialog or notice left phase at 7; moving it to
                        // 14 ends the turn.
                        if (phase == 7) phase = 14;
                        break;


                    // Rent is charged on the eleventh frame. Badges 1 and 4 pay double (groupScore
                    // 120 becomes 240), and nothing is paid while the owner is in jail.
                    case 8:
                        rentTicks++;
                        if (rentTicks < 6) feeAnimTicks++;
                        if (rentTicks > 10) {
                            rentTicks = 0;
                            int rent;
                            if (players[currentPlayer].getBadge() == 1 || players[currentPlayer].getBadge() == 4) {
                                rent = board.groupScore(players[currentPlayer].tile) * 2;
                            } else {

                                rent = board.groupScore(players[currentPlayer].tile);
                            }
                            for (i = 0; i < 4; i++) {
                                if (players[i].colorId == board.owners[players[currentPlayer].tile] && players[i].getState() == 2) {
                                    rent = 0;
                                    break;
                                }
                            }
                            // Cash may go negative here; nextTurn then sends the player to phase
                            // 14 to be dropped before the seat moves on.
                            players[currentPlayer].cash -= rent;
                            // The rent goes to the first other seat whose colour owns the tile.
                            for (i = 0; i < 4; i++) {
                                if (i != currentPlayer && board.owners[players[currentPlayer].tile] == players[i].colorId) {
                                    players[i].cash += rent;
                                    break;
                                }
                            }
                            slideFlag = false;
                            feeAnimTicks = 0;

                            nextTurn();
                            return;
                        }
                        break;


                    // Computer decision on the third frame: a jailed player goes to phase 16.
                    // Otherwise chooseAction may offer a card type; failing that, with cash under
                    // 300 and something to sell it sells; otherwise it rolls the dice.
                    case 9:
                        clampView(currentPlayer);

                        centerOn(currentPlayer);
                        decideTicks++;
                        if (decideTicks > 2) {
                            if (players[currentPlayer].getState() != 2) {
                                cursor = 0;
                                listScroll = 0;
                                aiChoice = players[currentPlayer].chooseAction(board);
                                if (aiChoice != -1 && !turnLocked) {
                                    boolean hasTarget = false;
                                    // A Nightmare card needs a rival in state 0 without badge 1 or
                                    // 4; with none, turnLocked is set so the next pass through
                                    // this phase skips cards.
                                    if (aiChoice == 2)
                                        for (i = 0; i < 4; i++) {
                                            if (currentPlayer != i && players[i].getBadge() != 1 && players[i].getBadge() != 4 && players[i].getState() == 0)
                                                hasTarget = true;
                                        }
                                    if (!hasTarget && aiChoice == 2) {
                                        turnLocked = true;
                                    } else {
                                        // The card list has one row per card type held, so
                                        // countOwnedTypes sizes it.
                                        listSize = players[currentPlayer].countOwnedTypes();

                                        phase = 1;
                                        subPhase = 1;
                                    }
                                } else if (players[currentPlayer].cash < 300 && players[currentPlayer].findBestProperty(board) != -1) {
                                    aiChoice = players[currentPlayer].findBestProperty(board);
                                    // landCount counts the tiles owned (raised on every buy, cleared on
                                    // a drop), so it sizes the sell list.
                                    listSize = players[currentPlayer].landCount;
                                    phase = 1;
                                    subPhase = 4;
                                } else {
                                    rollA = RandomUtil.nextInt(6) + 1;
                                    rollB = RandomUtil.nextInt(6) + 1;
                                    phase = 1;
                                    subPhase = 0;
                                }
                            } else {
                                phase = 16;
                            }
                            decideTicks = 0;
                            return;
                        }
                        break;
                    // Jail, notice and imprisoned screens stay 16 frames, then the turn passes on.
                    case 10:
                    case 15:
                    case 16:
                        waitCounter++;
                        if (waitCounter > 15) {
                            waitCounter = 0;
                            nextTurn();
                            return;
                        }
                        break;


                    // The computer answers the upgrade dialog after 11 frames with the preset
                    // payOption, paying scoreAt and raising the level by one.
                    case 11:
                        if (currentPlayer != 0) {
                            buyTicks++;
                            if (buyTicks > 10) {
                                if (payOption == 0) {
                                    players[currentPlayer].cash -= board.scoreAt(players[currentPlayer].tile);
                                    board.sizes[players[currentPlayer].tile]++;
                                }
                                phase = 14;
                                buyTicks = 0;
                                slideFlag = false;
                                return;
                            }
                        }
                        break;


                    // Star notices wait 51 frames for a computer player; the human dismisses them
                    // with a key.
                    case 12:
                    case 13:
                        if (currentPlayer != 0) {
                            waitCounter++;
                            if (waitCounter > 50) {
                                waitCounter = 0;
                                nextTurn();
                                return;
                            }
                        }
                        break;


                    // Every turn settles here on the third tick: the end-of-game flag first, then
                    // dropping a player in debt, otherwise the next seat. nextTurn sends a player
                    // with negative cash back here with inDebt, so the drop happens before the
                    // seat moves on.
                    case 14:
                        decideTicks++;
                        if (decideTicks > 2) {

                            if (gameOver) {

                                gameOver = false;
                                SoundManager.releaseAll();
                                SoundManager.playSound(4, true);
                                phase = 5;
                            } else if (inDebt) {
                                // Before a badge-4 player is dropped the board's rerollRed is
                                // called.
                                if (players[currentPlayer].getBadge() == 4) board.rerollRed();
                                players[currentPlayer].setState((byte) 1);
                                players[currentPlayer].landCount = 0;
                                playerCount--;
                                // All of the dropped player's properties go back to no owner (-1)
                                // at level 1.
                                for (i = 0; i < board.owners.length; i++) {
                                    if (board.owners[i] == players[currentPlayer].colorId) {
                                        board.owners[i] = -1;
                                        board.sizes[i] = 1;
                                    }
                                }
                                inDebt = false;
                                // Dropping the human switches the music; phase 6 then shows the
                                // bankrupt screen.
                                if (currentPlayer == 0) {
                                    SoundManager.releaseAll();
                                    SoundManager.playSound(5, true);
                                }
                                phase = 6;
                            } else {


                                nextTurn();
                            }
                            decideTicks = 0;
                            return;
                        }
                        break;
                }

                break;
        }
    }

    /**
     * Ends the current turn. A player left with negative cash goes back through phase 14 to be
     * dropped before the seat moves. After doubles (extraRoll) the same player rolls again.
     * Otherwise play passes to the next seat not in state 1, wrapping from 3 to 0.
     */
    public final void nextTurn() {
        // A jailed or dropped player loses a pending extra roll, so the seat moves on.
        if ((players[currentPlayer].getState() == 2 || players[currentPlayer].getState() == 1) && extraRoll)
            extraRoll = false;
        if (players[currentPlayer].cash < 0 && players[currentPlayer].getState() != 1) {
            inDebt = true;
            phase = 14;
            return;
        }
        // With extraRoll set the seat is kept and none of the per-seat countdowns below run for
        // this turn.
        if (!extraRoll) {
            do {
                currentPlayer++;
                // currentPlayer only grows here, so the wrap from 3 to 0 is the case that matters.
                if (currentPlayer < 0) {
                    currentPlayer = 3;
                } else if (currentPlayer > 3) {
                    currentPlayer = 0;
                }
            } while (players[currentPlayer].getState() == 1);

            // Jail countdown: a player jailed with jailTurns 3 sits out three turns (3 to 2, 2 to 1, 1
            // to 0) and is released on the fourth, back on board.releaseTile.
            if (players[currentPlayer].jailTurns != 0 && players[currentPlayer].getState() == 2) {
                players[currentPlayer].jailTurns--;
            } else if (players[currentPlayer].jailTurns == 0 && players[currentPlayer].getState() == 2) {
                // A released player is placed on the board's release cell, with both pixel
                // position and tile set so the next walk starts from there.
                players[currentPlayer].setState((byte) 0);
                players[currentPlayer].x = board.releaseX;
                players[currentPlayer].y = board.releaseY;
                players[currentPlayer].tile = board.releaseTile;
            }

            // A badge counts down by one per turn of its holder and is cleared on the turn that
            // finds its timer at 0. Example: timer 2 gives two turns of countdown and removes the
            // badge on the third.
            if (players[currentPlayer].getBadge() != 0 && players[currentPlayer].timer != 0) {
                players[currentPlayer].timer--;
            } else if (players[currentPlayer].timer == 0 &&

                    players[currentPlayer].getBadge() != 0) {
                players[currentPlayer].setBadge((byte) 0);
            }

            if (turnLocked) turnLocked = false;
        }
        // The human gets the board cursor on the token; a computer seat goes to phase 9 to decide.
        if (currentPlayer == 0) {
            phase = 0;
            clampView(currentPlayer);
            centerOn(currentPlayer);
        } else {
            phase = 9;
        }
    }

    /**
     * Puts the cursor on player p's token, in screen pixels. It needs viewCol/viewRow already set,
     * so callers run clampView first. For a dropped player the cursor stays where it is. Example:
     * x 220 with viewCol 6 gives cursorX 88.
     */
    public final void centerOn(int p) {
        if (players[p].getState() != 1) {
            cursorX = players[p].x - viewCol * 22;
            cursorY = players[p].y - viewRow * 22;
        }
    }

    /**
     * Picks the view so that the seat's token sits near the centre of the 176x208 screen, half of
     * that being 88 and 104. Example: x 220 gives (220 - 88) / 22 = 6; y 300 gives (300 - 104) /
     * 22 = 8, clamped to 7; x at or below 88 gives viewCol 0.
     */
    public final void clampView(int p) {
        if (players[p].x - 88 > 0) {

            viewCol = (players[p].x - 88) / 22;
            if (viewCol > 8)
                viewCol = 8;
        } else {
            viewCol = 0;
        }
        if (players[p].y - 104 > 0) {
            viewRow = (players[p].y - 104) / 22;
            if (viewRow > 7) {
                viewRow = 7;
                return;
            }
        } else {
            viewRow = 0;
        }
    }

    /**
     * Writes the level index and commits, then owners, levels, players and stars; loadGame reads
     * the same pieces back.
     */
    public final void saveGame() {
        storage.saveLevel((byte) board.level);
        storage.commit();
        storage.saveOwners(board.owners);
        storage.saveSizes(board.sizes);
        storage.savePlayers(players);
        storage.saveStars(board.yellowStar, board.redStar);
    }

    public final void loadGame() {
        // The board is rebuilt from the saved level index first, because loadPlayers takes the
        // board.
        board = new Level(storage.loadLevelIndex());
        storage.beginLoad();
        storage.endLoad();
        // The board's level and owner arrays are replaced by the arrays storage loaded.
        board.sizes = storage.savedSizes;
        board.owners = storage.savedOwners;
        storage.loadStars(board.yellowStar, board.redStar);
        cardDeck = new ChanceCard();
        players = storage.loadPlayers(board);
        currentPlayer = 0;
        clampView(currentPlayer);
        centerOn(currentPlayer);
        SoundManager.releaseAll();
        SoundManager.playSound(board.level + 2, true);
        state = 2;
        phase = 0;
    }

    /**
     * Starts the next map with the same colours: board.level is passed in, so Level(levelIndex +
     * 1) is the following level. Each new Player reads sourcePlayers[i].colorId before that slot
     * is stored, so passing this.players itself keeps every colour.
     */
    public final void startNewGame(int levelIndex, Player[] sourcePlayers) {
        board = new Level(levelIndex + 1);
        for (int i = 0; i < 4; i++)
            players[i] = new Player(sourcePlayers[i].colorId, board);
        // All four seats start in play again, whatever was dropped in the last game.
        playerCount = 4;
        currentPlayer = 0;
        clampView(currentPlayer);
        centerOn(currentPlayer);
        SoundManager.releaseAll();
        SoundManager.playSound(board.level + 2, true);
        state = 2;
        phase = 0;
    }

    private void showTitle() {
        SoundManager.playSound(0, true);
        device.setState((byte) 3);
    }

    /**
     * Draws the current screen from state, phase and subPhase only; no game state is changed here
     * apart from messageLines and the backdrop flag.
     */
    public final void render(ImageRenderer g) {
        int i;
        switch (state) {
            // Character screen: six portraits in two rows of three, each with a colour bar under
            // it, and the highlighted name in the box below.
            case 0:
                drawSky(g);
                g.setClipRect(0, 0, 176, 19);
                g.drawImage(16, 0, -35);
                g.setClipRect(0, 197, 45, 11);
                g.drawImage(18, 0, 197);
                g.drawImageAligned(18, 131, 197, 45, 11, 0, 0, 1);
                menuFont.drawString(g, 88 - menuFont.stringWidth("SELECT CHARACTER") / 2, 4, "SELECT CHARACTER");
                titleFont.drawString(g, 22 - titleFont.stringWidth("SELECT") / 2, 208 - titleFont.getHeight() - 2, "SELECT");
                titleFont.drawString(g, 154 - titleFont.stringWidth("BACK") / 2, 208 - titleFont.getHeight() - 2, "BACK");
                g.setClipRect(25, 49, 22, 22);
                g.drawImage(12, 25, 49);
                g.setClipRect(76, 49, 22, 22);
                g.drawImage(12, 54, 49);
                g.setClipRect(125, 49, 22, 22);
                g.drawImage(12, 81, 49);
                g.setClipRect(25, 108, 22, 22);
                g.drawImage(12, -41, 108);
                g.setClipRect(76, 108, 22, 22);
                g.drawImage(12, -12, 108);
                g.setClipRect(125, 108, 22, 22);
                g.drawImage(12, 15, 108);
                g.setClipRect(0, 0, 176, 208);
                g.setRgbColor(255, 0, 0);
                g.fillRect(16, 72, 41, 14);
                g.setRgbColor(255, 255, 0);
                g.fillRect(66, 72, 41, 14);
                g.setRgbColor(102, 0, 255);
                g.fillRect(116, 72, 41, 14);
                g.setRgbColor(0, 255, 0);
                g.fillRect(16, 130, 41, 14);
                g.setRgbColor(161, 218, 218);
                g.fillRect(66, 130, 41, 14);
                g.setRgbColor(101, 101, 101);
                g.fillRect(116, 130, 41, 14);
                g.setRgbColor(55, 82, 127);
                g.fillRoundRect(18, 149, 139, 34, 2, 2);
                g.setRgbColor(255, 255, 199);
                g.fillRoundRect(19, 150, 137, 32, 2, 2);
                g.setRgbColor(126, 241, 200);
                g.fillRoundRect(20, 151, 135, 30, 2, 2);
                g.setRgbColor(77, 182, 168);
                g.drawRect(21, 152, 132, 27);
                g.setRgbColor(255, 255, 255);
                switch (charIndex) {
                    case 0:
                        menuFont.drawStringAnchored(g, 88, 162, "LILY", (byte) 1);
                        break;

                    case 1:
                        menuFont.drawStringAnchored(g, 88, 162, "KIT", (byte) 1);
                        break;

                    case 2:
                        menuFont.drawStringAnchored(g, 88, 162, "DIANE", (byte) 1);
                        break;

                    case 3:
                        menuFont.drawStringAnchored(g, 88, 162, "KOO", (byte) 1);
                        break;

                    case 4:
                        menuFont.drawStringAnchored(g, 88, 162, "RERI", (byte) 1);
                        break;

                    case 5:
                        menuFont.drawStringAnchored(g, 88, 162, "SHO", (byte) 1);
                        break;
                }

                if (charIndex < 3) {
                    // The factor 176 / 176 leaves the position unchanged, so the box left edge is
                    // 15 + 50 * column. Example: charIndex 4 is column 1 of the lower row, x 65
                    // and y 102.
                    g.drawRect(176 * (15 + charIndex * 50) / 176, 44, 42, 42);
                    g.setClipRect(176 * (15 + charIndex * 50) / 176 + 11, 32, 24, 11);
                    g.drawImage(13, 176 * (15 + charIndex * 50) / 176 + 11, 32);
                } else {
                    g.drawRect(176 * (15 + (charIndex - 3) * 50) / 176, 102, 42, 42);
                    g.setClipRect(176 * (15 + (charIndex - 3) * 50) / 176 + 11, 90, 24, 11);
                    g.drawImage(13, 176 * (15 + (charIndex - 3) * 50) / 176 + 11, 90);
                }

                // After confirmation each rival's character box is framed too, with a marker
                // stacked 8 pixels higher for each later seat.
                if (charChosen) {
                    g.setClipRect(0, 0, 176, 208);
                    for (int j = 1; j < 4; j++) {
                        g.setRgbColor(255, 255, 255);
                        g.setClipRect(0, 0, 176, 208);
                        switch (players[j].colorId) {
                            case 0:
                            case 1:
                            case 2:
                                g.drawRect(176 * (15 + players[j].colorId * 50) / 176, 44, 42, 42);
                                g.setClipRect(176 * (15 + players[j].colorId * 50) / 176 + 2, 34, 37, 8);
                                g.drawImage(13, 176 * (15 + players[j].colorId * 50) / 176 + 2, 23 - (j - 1) * 8);
                                break;

                            case 3:
                            case 4:
                            case 5:
                                g.drawRect(176 * (15 + (players[j].colorId - 3) * 50) / 176, 102, 42, 42);
                                g.setClipRect(176 * (15 + (players[j].colorId - 3) * 50) / 176 + 2, 92, 37, 8);
                                g.drawImage(13, 176 * (15 + (players[j].colorId - 3) * 50) / 176 + 2, 81 - (j - 1) * 8);
                                break;
                        }

                        g.setClipRect(0, 0, 176, 208);
                    }
                }
                break;


            case 1:
                drawSky(g);
                g.setClipRect(0, 0, 176, 19);
                g.drawImage(16, 0, -35);
                g.setClipRect(0, 197, 45, 11);
                g.drawImage(18, 0, 197);
                g.drawImageAligned(18, 131, 197, 45, 11, 0, 0, 1);
                g.setClipRect(0, 0, 176, 208);
                menuFont.drawString(g, 88 - menuFont.stringWidth("SELECT MAP") / 2, 4, "SELECT MAP");
                g.drawImage(2, 0, 35);
                g.setRgbColor(55, 82, 127);
                g.fillRoundRect(18, 159, 139, 34, 2, 2);
                g.setRgbColor(255, 255, 199);
                g.fillRoundRect(19, 160, 137, 32, 2, 2);
                g.setRgbColor(126, 241, 200);
                g.fillRoundRect(20, 161, 135, 30, 2, 2);
                g.setRgbColor(77, 182, 168);
                g.drawRect(21, 162, 132, 27);

                switch (mapIndex) {
                    case 0:
                        menuFont.drawStringAnchored(g, 88, 171, "Envy Woodland", (byte) 1);
                        g.setClipRect(82, 100, 14, 18);
                        g.drawImage(13, 45, 83);
                        break;

                    case 1:
                        menuFont.drawStringAnchored(g, 88, 171, "Fire Desert", (byte) 1);
                        g.setClipRect(28, 34, 14, 18);
                        g.drawImage(13, -9, 17);
                        break;

                    case 2:
                        menuFont.drawStringAnchored(g, 88, 171, "Arctic Ground", (byte) 1);
                        g.setClipRect(120, 60, 14, 18);
                        g.drawImage(13, 83, 43);
                        break;
                }

                g.setClipRect(0, 0, 176, 208);
                // Maps not yet unlocked carry a LOCK label: two with one level unlocked, one with
                // two.
                if (storage.unlockedLevels == 1) {
                    extraFont.drawString(g, 7, 51, "L   O   C   K");
                    extraFont.drawString(g, 115, 75, "L   O   C   K");
                } else if (storage.unlockedLevels == 2) {
                    extraFont.drawString(g, 115, 75, "L   O   C   K");
                }
                titleFont.drawString(g, 22 - titleFont.stringWidth("SELECT") / 2, 208 - titleFont.getHeight() - 2, "SELECT");
                titleFont.drawString(g, 154 - titleFont.stringWidth("BACK") / 2, 208 - titleFont.getHeight() - 2, "BACK");
                break;


            case 2:
                switch (phase) {
                    case 0:
                    case 9:
                    case 14:
                        drawBoard(g);
                        g.drawImage(28, cursorX, cursorY);
                        // Other visible tokens are drawn first and the current token last so it
                        // stays on top; jailed tokens are left to drawBoard.
                        for (i = 0; i < 4; i++) {
                            if (Level.overlaps(players[i].x, players[i].y, 22, 22, viewCol * 22, viewRow * 22, 176, 208) &&

                                    i != currentPlayer && players[i].getState() != 2)
                                players[i].draw(g, players[i].x - viewCol * 22, players[i].y - viewRow * 22);
                        }
                        if (players[currentPlayer].getState() != 2 && Level.overlaps(players[currentPlayer].x, players[currentPlayer].y, 22, 22, viewCol * 22, viewRow * 22, 176, 208))
                            players[currentPlayer].draw(g, players[currentPlayer].x - viewCol * 22, players[currentPlayer].y - viewRow * 22);
                        drawLandInfo(g);
                        break;


                    case 1:
                        switch (subPhase) {
                            case 0:
                                i = 0;
                                drawBackdrop(g);
                                drawPanel(g, 38, 72);
                                g.setRgbColor(255, 255, 255);
                                g.fillRoundRect(60, 95, 20, 20, 8, 8);
                                g.fillRoundRect(96, 95, 20, 20, 8, 8);
                                g.setRgbColor(0, 0, 0);
                                g.drawRoundRect(60, 95, 20, 20, 8, 8);
                                g.drawRoundRect(96, 95, 20, 20, 8, 8);
                                // Die j == 1 is drawn on the left at x 60 with faceA, j == 0 on
                                // the right at x 96 with faceB.
                                for (int j = 0; j < 2; j++) {
                                    int face, dieX;
                                    if (j == 1) {
                                        face = faceA;
                                        dieX = 60;
                                    } else {
                                        face = faceB;
                                        dieX = 96;
                                    }
                                    g.setRgbColor(0, 0, 0);
                                    // Pip layouts per face; faces 1 and 4 switch to red before
                                    // drawing.
                                    switch (face) {
                                        case 1:
                                            g.setRgbColor(255, 0, 0);
                                            g.fillArc(dieX + 7, 102, 6, 6, 0, 360);
                                            break;

                                        case 6:
                                            g.fillArc(dieX + 3, 97, 5, 5, 0, 360);
                                            g.fillArc(dieX + 3, 109, 5, 5, 0, 360);
                                            g.fillArc(dieX + 3, 103, 5, 5, 0, 360);
                                            g.fillArc(dieX + 13, 109, 5, 5, 0, 360);
                                            g.fillArc(dieX + 13, 103, 5, 5, 0, 360);
                                            g.fillArc(dieX + 13, 97, 5, 5, 0, 360);
                                            break;

                                        case 5:
                                            g.fillArc(dieX + 3, 98, 5, 5, 0, 360);
                                            g.fillArc(dieX + 13, 98, 5, 5, 0, 360);
                                            g.fillArc(dieX + 8, 103, 5, 5, 0, 360);
                                            g.fillArc(dieX + 13, 108, 5, 5, 0, 360);
                                            g.fillArc(dieX + 3, 108, 5, 5, 0, 360);
                                            break;

                                        case 4:
                                            g.setRgbColor(255, 0, 0);
                                            g.fillArc(dieX + 3, 98, 5, 5, 0, 360);
                                            g.fillArc(dieX + 13, 98, 5, 5, 0, 360);
                                            g.fillArc(dieX + 3, 107, 5, 5, 0, 360);
                                            g.fillArc(dieX + 13, 107, 5, 5, 0, 360);
                                            break;

                                        case 3:
                                            g.fillArc(dieX + 3, 98, 5, 5, 0, 360);
                                            g.fillArc(dieX + 8, 103, 5, 5, 0, 360);
                                            g.fillArc(dieX + 13, 107, 5, 5, 0, 360);
                                            break;

                                        case 2:
                                            g.fillArc(dieX + 3, 98, 5, 5, 0, 360);
                                            g.fillArc(dieX + 13, 108, 5, 5, 0, 360);
                                            break;
                                    }

                                }
                                break;


                            case 1: {
                                drawFrame(g);
                                smallFont.drawString(g, 38, 41, "CARD NAME");
                                smallFont.drawString(g, 119, 41, "NO.");
                                g.setClipRect(0, 0, 176, 19);
                                g.drawImage(16, 0, -35);
                                menuFont.drawStringAnchored(g, 88, 2, "MAGIC CARD", (byte) 1);
                                g.setClipRect(0, 197, 45, 11);
                                g.drawImage(18, 0, 197);
                                g.drawImageAligned(18, 131, 197, 45, 11, 0, 0, 1);
                                titleFont.drawString(g, 22 - titleFont.stringWidth("SELECT") / 2, 208 - titleFont.getHeight() - 2, "SELECT");
                                titleFont.drawString(g, 154 - titleFont.stringWidth("BACK") / 2, 208 - titleFont.getHeight() - 2, "BACK");
                                g.setRgbColor(55, 153, 153);
                                g.fillRect(34, 53 + 8 * cursor, 72, 10);
                                i = 0;
                                int count = 0;
                                int listed = 0;
                                // one row per card type held, with the number of copies
                                for (int type = 0; type < 8; type++) {
                                    for (int j = 0; j < players[currentPlayer].cards.size(); j++) {
                                        if (type == Integer.parseInt(players[currentPlayer].cards.elementAt(j).toString())) {
                                            count++;
                                        }
                                    }
                                    if (count != 0) {
                                        if (i < 8 && listed >= listScroll) {
                                            switch (type) {
                                                case 0:
                                                    promptFont.drawString(g, 38, 55 + 8 * i, "AFFLUENCE");
                                                    break;

                                                case 1:
                                                    promptFont.drawString(g, 38, 55 + 8 * i, "LUCK");
                                                    break;

                                                case 2:
                                                    promptFont.drawString(g, 38, 55 + 8 * i, "NIGHTMARE");
                                                    break;

                                                case 3:
                                                    promptFont.drawString(g, 38, 55 + 8 * i, "SEIZE");
                                                    break;

                                                case 4:
                                                    promptFont.drawString(g, 38, 55 + 8 * i, "ELEVATION");
                                                    break;

                                                case 5:
                                                    promptFont.drawString(g, 38, 55 + 8 * i, "DEPRECIATION");
                                                    break;

                                                case 6:
                                                    promptFont.drawString(g, 38, 55 + 8 * i, "HALT");
                                                    break;

                                                case 7:
                                                    promptFont.drawString(g, 38, 55 + 8 * i, "SLIDE");
                                                    break;
                                            }
                                            promptFont.drawString(g, 123, 55 + 8 * i, "" + count);
                                            i++;
                                        }
                                        listed++;
                                    }
                                    count = 0;
                                }
                                // Arrows show that the list scrolls down (more types below) or up
                                // (listScroll past 0).
                                if (listSize > 8 && listScroll + 8 < listSize)
                                    g.drawImageAligned(15, 136, 113, 5, 3, 0, -30, 2);
                                if (listScroll != 0) {
                                    g.setClipRect(136, 55, 5, 3);
                                    g.drawImage(15, 136, 25);
                                }
                                g.setClipRect(0, 0, 176, 208);
                                g.setRgbColor(55, 82, 127);
                                g.fillRoundRect(33, 120, 109, 47, 6, 6);
                                g.setRgbColor(255, 199, 255);
                                g.fillRoundRect(34, 121, 107, 45, 4, 4);
                                g.setRgbColor(127, 242, 199);
                                g.fillRoundRect(35, 122, 105, 43, 2, 2);
                                g.setRgbColor(77, 182, 168);
                                g.fillRect(36, 123, 103, 41);
                                // The box below describes the card type under the cursor, found by
                                // list index cursor + listScroll.
                                switch (players[currentPlayer].findOwnedType(cursor + listScroll)) {
                                    case 0:
                                        messageLines = promptFont.wrapText("Sum up the wealth of all rivals and take the even share.".toCharArray(), 102);
                                        break;

                                    case 1:
                                        messageLines = promptFont.wrapText("Lady of Luck brings you luck for three rounds.".toCharArray(), 102);
                                        break;

                                    case 2:
                                        messageLines = promptFont.wrapText("Black Devil brings you bad luck for three rounds. ".toCharArray(), 102);
                                        break;

                                    case 3:
                                        messageLines = promptFont.wrapText("Seize the property where you are currently landed on.(Rival\u2019s properties only)".toCharArray(), 102);
                                        break;

                                    case 4:
                                        messageLines = promptFont.wrapText("The current premise is elevated by one level. ".toCharArray(), 102);
                                        break;

                                    case 5:
                                        messageLines = promptFont.wrapText("The current premise is depreciated by one level. ".toCharArray(), 102);
                                        break;

                                    case 6:
                                        messageLines = promptFont.wrapText("Stay at the current space for one round.".toCharArray(), 102);
                                        break;

                                    case 7:
                                        messageLines = promptFont.wrapText("Slide from the jail. (Automatic)".toCharArray(), 102);
                                        break;
                                }
                                for (int j = 0; j < messageLines.length; j++) {
                                    promptFont.drawString(g, 37, 124 + j * 8, messageLines[j]);
                                }
                                break;
                            }


                            case 2:
                                drawPanel(g, 38, 72);
                                g.setRgbColor(0, 0, 255);
                                g.fillRoundRect(47 + cursor * 27, 86, 26, 26, 4, 4);
                                g.setRgbColor(0, 203, 255);
                                g.fillRoundRect(48 + cursor * 27, 87, 24, 24, 4, 4);
                                i = 0;
                                // One box per rival still in play, in seat order and 27 pixels
                                // apart, labelled 1P for the human and COM1 to COM3 for the
                                // others; the cursor box is highlighted.
                                for (int j = 0; j < 4; j++) {
                                    if (j != currentPlayer && players[j].getState() != 1) {
                                        g.setClipRect(49 + i * 27, 91, 22, 16);
                                        g.drawImage(12, 49 + i * 27 - players[j].colorId * 22, -63);
                                        String label = "";
                                        switch (j) {
                                            case 0:
                                                label = " 1P";
                                                break;

                                            case 1:
                                                label = "COM1";
                                                break;

                                            case 2:
                                                label = "COM2";
                                                break;

                                            case 3:
                                                label = "COM3";
                                                break;
                                        }
                                        menuFont.drawStringAnchored(g, 176 * (58 + 28 * i) / 176, 114, label, (byte) 1);
                                        i++;
                                    }
                                }
                                break;


                            case 3:
                                drawSky(g);
                                board.drawMinimap(g, players);
                                titleFont.drawString(g, 154 - titleFont.stringWidth("BACK") / 2, 201, "BACK");
                                smallFont.drawString(g, 10, 52, "LAND NO :");
                                smallFont.drawString(g, 10, 104, "JAIL :");
                                menuFont.drawString(g, 88 - menuFont.stringWidth("MAP") / 2, 4, "MAP");
                                // Land counts are listed per seat on rows 10 pixels apart,
                                // skipping dropped seats.
                                for (int j = 0; j < 4; j++) {
                                    if (players[j].getState() != 1)
                                        switch (j) {
                                            case 0:
                                                promptFont.drawString(g, 23, 63, "" + players[j].landCount);
                                                break;

                                            case 1:
                                                promptFont.drawString(g, 23, 73, "" + players[j].landCount);
                                                break;

                                            case 2:
                                                promptFont.drawString(g, 23, 83, "" + players[j].landCount);
                                                break;

                                            case 3:
                                                promptFont.drawString(g, 23, 93, "" + players[j].landCount);
                                                break;
                                        }
                                }
                                break;


                            case 4: {
                                drawFrame(g);
                                g.setClipRect(0, 0, 176, 19);
                                g.drawImage(16, 0, -35);
                                menuFont.drawStringAnchored(g, 88, 2, "SELL PROPERTY", (byte) 1);
                                g.setClipRect(0, 197, 45, 11);
                                g.drawImage(18, 0, 197);
                                g.drawImageAligned(18, 131, 197, 45, 11, 0, 0, 1);
                                titleFont.drawString(g, 22 - titleFont.stringWidth("SELECT") / 2, 208 - titleFont.getHeight() - 2, "SELECT");
                                titleFont.drawString(g, 154 - titleFont.stringWidth("BACK") / 2, 208 - titleFont.getHeight() - 2, "BACK");
                                smallFont.drawString(g, 38, 42, "LAND");
                                smallFont.drawString(g, 85, 42, "LV");
                                g.setClipRect(116, 43, 8, 6);
                                g.drawImage(15, 111, 14);
                                g.setClipRect(0, 0, 176, 208);
                                g.setRgbColor(55, 153, 153);
                                g.fillRect(34, 53 + cursor * 8, 72, 10);
                                i = 0;
                                int j = 0;
                                // Shows up to 13 of the player's properties from listScroll on:
                                // label, level and a figure of groupScore * 180 / 100 (groupScore
                                // 100 shows 180).
                                for (int k = 0; k < board.owners.length; k++) {
                                    if (board.owners[k] == players[currentPlayer].colorId) {
                                        if (i < 13 && j >= listScroll) {
                                            promptFont.drawString(g, 38, 55 + 8 * i, (char) board.labels[k] + " " + board.orders[k]);
                                            promptFont.drawString(g, 90, 55 + 8 * i, "" + board.sizes[k]);
                                            promptFont.drawString(g, 110, 55 + 8 * i, "" + board.groupScore(k) * 180 / 100);
                                            i++;
                                        }
                                        j++;
                                    }
                                }
                                if (players[currentPlayer].landCount > 13 && listScroll + 13 < players[currentPlayer].landCount)
                                    g.drawImageAligned(15, 136, 164, 5, 3, 0, -30, 2);
                                if (listScroll != 0) {
                                    g.setClipRect(136, 55, 5, 3);
                                    g.drawImage(15, 136, 25);
                                }
                                break;
                            }


                            case 5:
                                drawBackdrop(g);
                                drawPanel(g, 38, 72);
                                menuFont.drawString(g, (176 - menuFont.stringWidth("SAVED")) / 2, 104 - menuFont.getHeight() / 2, "SAVED");
                                break;


                            case 6: {
                                drawBoard(g);
                                drawLandInfo(g);
                                players[currentPlayer].draw(g, players[currentPlayer].x - viewCol * 22, players[currentPlayer].y - viewRow * 22);
                                // The menu bubble sits 17 pixels left of and 32 above the token.
                                // Off the left edge it moves to x 3; past the right edge to x 91
                                // (token x 160 gives 143, and 143 + 82 > 176). If it would cover
                                // the status bar it goes below the token.
                                i = players[currentPlayer].x - (viewCol * 22 - dragX) - 17;
                                int j = players[currentPlayer].y - (viewRow * 22 - dragY) - 32;
                                if (j < 0) j = 0;
                                if (i < 0) {
                                    i = 3;
                                } else if (i + 82 > 176) {
                                    i = 91;
                                }
                                if (Level.overlaps(i, j, 82, 30, 0, 0, 88, 19))
                                    j = players[currentPlayer].y - (viewRow * 22 - dragY) + 22 + 2;
                                g.setRgbColor(255, 255, 255);
                                g.fillRoundRect(i, j, 82, 30, 8, 8);
                                g.setRgbColor(0, 0, 0);
                                g.drawRoundRect(i, j, 82, 30, 8, 8);
                                g.setRgbColor(153, 234, 255);
                                int k;
                                // Five icon slots 15 pixels apart; the highlight follows menuEntry
                                // and the caption names the entry.
                                for (k = 0; k < 5; k++)
                                    g.fillRoundRect(i + 4 + 15 * k, j + 13, 14, 14, 2, 2);
                                g.setRgbColor(0, 203, 255);
                                g.fillRoundRect(i + 3 + menuEntry * 15, j + 12, 15, 15, 2, 2);
                                g.setRgbColor(0, 0, 255);
                                g.drawRoundRect(i + 3 + menuEntry * 15, j + 12, 15, 15, 2, 2);
                                g.setClipRect(i + 5, j + 13, 58, 14);
                                g.drawImage(15, i + 5, j + 13);
                                g.setClipRect(i + 5 + 61, j + 14, 11, 12);
                                g.drawImage(15, i + 5 + 61 - 22, j + 14 - 22);
                                g.setClipRect(0, 0, 176, 208);
                                switch (menuEntry) {
                                    case 0:
                                        extraFont.drawString(g, i + 4, j + 3, "DICE");
                                        break;

                                    case 1:
                                        extraFont.drawString(g, i + 4, j + 3, "MAGIC CARD");
                                        break;

                                    case 2:
                                        extraFont.drawString(g, i + 4, j + 3, "MAP");
                                        break;

                                    case 3:
                                        extraFont.drawString(g, i + 4, j + 3, "SELL PROPERTY");
                                        break;

                                    case 4:
                                        extraFont.drawString(g, i + 4, j + 3, "SAVE");
                                        break;
                                }

                                g.setRgbColor(255, 255, 255);
                                // Hatching over slot 1 when the player has no cards or turnLocked
                                // is set, and over slot 3 when the current tile is not the
                                // player's; the menu keys skip those same entries.
                                if (players[currentPlayer].cards.size() == 0 || turnLocked)
                                    for (k = 1; k < 7; k++)
                                        g.drawLine(i + 5 + 14, j + 13 + k * 2, i + 5 + 14 + 12, j + 13 + k * 2);
                                if (board.owners[players[currentPlayer].tile] !=

                                        players[currentPlayer].colorId)
                                    for (k = 1; k < 7; k++)
                                        g.drawLine(i + 5 + 44, j + 13 + k * 2, i + 5 + 12 + 44, j + 13 + k * 2);
                                break;
                            }
                        }

                        break;


                    // Buy dialog: tile picture, name and baseScore price, with the YES/NO
                    // highlight at payOption.
                    case 2:
                        drawBackdrop(g);
                        drawPanel(g, 38, 72);
                        drawLandInfo(g);
                        g.setRgbColor(255, 255, 199);
                        g.drawRect(50, 84, 26, 26);
                        promptFont.drawString(g, 82, 84, "BUY ?");
                        g.setClipRect(91, 96, 8, 6);
                        g.drawImage(15, 86, 67);
                        promptFont.drawString(g, 100, 94, "" + board.baseScore(players[currentPlayer].tile));
                        g.setClipRect(52, 86, 22, 22);
                        g.drawImage(board.tileSprite, 52, 86);
                        menuFont.drawString(g, 52, 113, (char) board.labels[players[currentPlayer].tile] + " " + board.orders[players[currentPlayer].tile]);
                        g.setRgbColor(0, 0, 255);
                        g.fillRoundRect(80 + 25 * payOption, 105, 25, 13, 4, 4);
                        g.setRgbColor(0, 203, 255);
                        g.fillRoundRect(81 + 25 * payOption, 106, 23, 11, 4, 4);
                        extraFont.drawString(g, 82, 108, "YES");
                        extraFont.drawString(g, 111, 108, "NO");
                        break;


                    case 3:
                        drawBoard(g);
                        drawPanel(g, 38, 72);
                        cardDeck.drawEffectText(g, promptFont);
                        if (currentPlayer == 0) {
                            g.setRgbColor(0, 0, 255);
                            g.fillRoundRect(120, 164, 25, 13, 4, 4);
                            g.setRgbColor(0, 203, 255);
                            g.fillRoundRect(121, 165, 23, 11, 4, 4);
                            extraFont.drawString(g, 125, 167, "OK");
                        }
                        break;


                    case 4:
                        drawBackdrop(g);
                        g.setRgbColor(55, 82, 127);
                        g.fillRoundRect(49, 54, 77, 100, 2, 2);
                        g.setRgbColor(255, 255, 199);
                        g.fillRoundRect(50, 55, 76, 98, 2, 2);
                        g.setRgbColor(127, 242, 199);
                        g.fillRoundRect(51, 56, 74, 96, 2, 2);
                        g.setRgbColor(77, 182, 168);
                        g.drawRect(52, 57, 71, 93);
                        // The first 10 ticks show the card back; the human's key has no effect
                        // until chestTicks passes 10.
                        if (chestTicks < 10) {
                            for (i = 54; i < 122; i += 8) {
                                for (int j = 59; j < 149; j += 8) {
                                    int w = 8, h = 8;
                                    if (j + 8 > 149) h = 4;
                                    if (i + 8 > 122) w = 4;
                                    g.setClipRect(i, j, w, h);
                                    g.drawImage(15, i - 58, j);
                                }
                            }
                            g.setClipRect(62, 72, 12, 15);
                            g.drawImage(15, 62, 58);
                            g.setClipRect(102, 72, 12, 15);
                            g.drawImage(15, 102, 58);
                            g.setClipRect(62, 120, 12, 15);
                            g.drawImage(15, 62, 106);
                            g.setClipRect(102, 120, 12, 15);
                            g.drawImage(15, 102, 106);
                            g.setClipRect(84, 72, 8, 15);
                            g.drawImage(15, 72, 58);
                            messageLines = menuFont.wrapText("COMMUNITY CHEST".toCharArray(), 70);
                            for (i = 0; i < messageLines.length; i++)
                                menuFont.drawStringAnchored(g, 88, 93 + 12 * i, messageLines[i], (byte) 1);
                            g.setClipRect(84, 120, 8, 15);
                            g.drawImage(15, 72, 106);
                            break;
                        }
                        cardDeck.drawChanceText(g, promptFont);
                        if (currentPlayer == 0) {
                            g.setRgbColor(0, 0, 255);
                            g.fillRoundRect(120, 164, 25, 13, 4, 4);
                            g.setRgbColor(0, 203, 255);
                            g.fillRoundRect(121, 165, 23, 11, 4, 4);
                            extraFont.drawString(g, 126, 167, "OK");
                        }
                        break;


                    // Game-over screen.
                    case 5:
                        drawBackdrop(g);
                        g.drawImage(4, 53, 74);
                        break;


                    // Bankrupt screen: an image for the human, a text panel for a computer player.
                    case 6:
                        drawBackdrop(g);
                        if (currentPlayer == 0) {
                            g.drawImage(3, 45, 74);

                        } else {
                            drawPanel(g, 38, 72);
                            promptFont.drawString(g, (176 - promptFont.stringWidth("BANKRUPT")) / 2, (208 - promptFont.getHeight()) / 2, "BANKRUPT");
                        }
                        break;


                    // During the walk the token is drawn with the drag offset so it keeps pace
                    // with the sliding board.
                    case 7:
                        drawBoard(g);
                        if (players[currentPlayer].getState() != 2 && Level.overlaps(players[currentPlayer].x, players[currentPlayer].y, 22, 22, viewCol * 22, viewRow * 22, 176, 208))
                            players[currentPlayer].draw(g, players[currentPlayer].x - viewCol * 22 + dragX, players[currentPlayer].y - viewRow * 22 + dragY);
                        if (bonusShown)
                            extraFont.drawString(g, players[currentPlayer].x - viewCol * 22 + dragX, players[currentPlayer].y - viewRow * 22 + dragY - extraFont.getHeight(), "+200");

                        break;
                    case 8:
                        drawBoard(g);
                        if (players[currentPlayer].getState() != 2 && Level.overlaps(players[currentPlayer].x, players[currentPlayer].y, 22, 22, viewCol * 22, viewRow * 22, 176, 208))
                            players[currentPlayer].draw(g, players[currentPlayer].x - viewCol * 22 + dragX, players[currentPlayer].y - viewRow * 22 + dragY);
                        g.setClipRect(0, 0, 176, 208);
                        // The rent figure rises above the token as feeAnimTicks grows; it shows
                        // double groupScore for badges 1 and 4, and 0 when the owner is in jail,
                        // matching what phase 8 charges.
                        for (i = 0; i < 4; i++) {
                            if (currentPlayer != i) {
                                if (players[i].colorId == board.owners[players[currentPlayer].tile] &&
                                        players[i].getState() != 2) {
                                    if (players[currentPlayer].getBadge() == 4 || players[currentPlayer].getBadge() == 1) {
                                        extraFont.drawString(g, players[currentPlayer].x - viewCol * 22, players[currentPlayer].y - viewRow * 22 + 3 - feeAnimTicks, "- " + board.groupScore(players[currentPlayer].tile) * 2);
                                        continue;
                                    }
                                    extraFont.drawString(g, players[currentPlayer].x - viewCol * 22, players[currentPlayer].y - viewRow * 22 + 3 - feeAnimTicks, "- " + board.groupScore(players[currentPlayer].tile));
                                    continue;
                                }
                                if (players[i].colorId == board.owners[players[currentPlayer].tile] &&
                                        players[i].getState() == 2)
                                    extraFont.drawString(g, players[currentPlayer].x - viewCol * 22, players[currentPlayer].y - viewRow * 22 + 3 - feeAnimTicks, "- 0");
                            }
                        }
                        break;


                    case 10:
                        drawPanel(g, 38, 72);
                        promptFont.drawStringAnchored(g, 88, 104 - promptFont.getHeight() / 2, "Go to the Jail.", (byte) 1);
                        break;


                    // Upgrade dialog: price from scoreAt, and the building for the current level
                    // drawn over the tile.
                    case 11:
                        drawBackdrop(g);
                        drawPanel(g, 38, 72);
                        drawLandInfo(g);
                        g.setRgbColor(255, 255, 199);
                        g.drawRect(50, 84, 26, 26);
                        promptFont.drawString(g, 82, 84, "UP LEVEL ?");
                        g.setClipRect(91, 96, 8, 6);
                        g.drawImage(15, 86, 67);
                        promptFont.drawString(g, 100, 94, "" + board.scoreAt(players[currentPlayer].tile));
                        g.setClipRect(52, 86, 22, 22);
                        g.drawImage(board.tileSprite, 52, 86);
                        if (board.sizes[players[currentPlayer].tile] == 1) {
                            g.drawImage(7, 52 - 22 * board.owners[players[currentPlayer].tile], 42);
                        } else {
                            g.drawImage(board.tileSprite, 30, 86);
                            g.drawImage(14, 52 - board.owners[players[currentPlayer].tile] * 22, 42 + 22 * (board.sizes[players[currentPlayer].tile] - 2));
                        }
                        g.setClipRect(0, 0, 176, 208);
                        menuFont.drawString(g, 52, 113, (char) board.labels[players[currentPlayer].tile] + " " + board.orders[players[currentPlayer].tile]);
                        g.setRgbColor(0, 0, 255);
                        g.fillRoundRect(80 + 25 * payOption, 105, 25, 13, 4, 4);
                        g.setRgbColor(0, 203, 255);
                        g.fillRoundRect(81 + 25 * payOption, 106, 23, 11, 4, 4);
                        extraFont.drawString(g, 82, 108, "YES");
                        extraFont.drawString(g, 111, 108, "NO");
                        break;


                    // Star notices; the human also gets an OK button.
                    case 12:
                    case 13:
                        drawPanel(g, 38, 72);
                        if (phase == 12) {
                            messageLines = promptFont.wrapText("Party with Lady of Luck! Enjoy lucky events for 5 rounds!\n".toCharArray(), 90);
                        } else {
                            messageLines = promptFont.wrapText("Oops! Here comes the Black Devil! Your nightmare will last for 5 rounds!".toCharArray(), 90);
                        }
                        for (i = 0; i < messageLines.length; i++) {
                            promptFont.drawString(g, 43, 77 + i * 9, messageLines[i]);
                        }

                        if (currentPlayer == 0) {
                            g.setRgbColor(0, 0, 255);
                            g.fillRoundRect(120, 164, 25, 13, 4, 4);
                            g.setRgbColor(0, 203, 255);
                            g.fillRoundRect(121, 165, 23, 11, 4, 4);
                            extraFont.drawString(g, 126, 167, "OK");
                        }
                        break;


                    case 15:
                        drawPanel(g, 38, 72);
                        for (i = 0; i < messageLines.length; i++) {
                            promptFont.drawString(g, 45, 78 + i * promptFont.getHeight(), messageLines[i]);
                        }
                        break;


                    case 16:
                        drawPanel(g, 38, 72);
                        promptFont.drawStringAnchored(g, 88, 104 - promptFont.getHeight() / 2, "IMPRISONED", (byte) 1);
                        // jailTurns has already been lowered for this turn, hence the + 1. Example: on
                        // the first turn after jailing, jailTurns is 2 and "Remain: 3" is shown.
                        promptFont.drawStringAnchored(g, 88, 109, "Remain: " + (players[currentPlayer].jailTurns + 1), (byte) 1);
                        break;
                }

                break;
            // Name entry: three initials with an arrow above and below the letter being edited.
            case 3:
                drawSky(g);
                drawPanel(g, 38, 72);
                g.setClipRect(0, 0, 176, 19);
                g.drawImage(16, 0, -35);
                g.setClipRect(0, 197, 45, 11);
                g.drawImage(18, 0, 197);
                menuFont.drawString(g, 88 - menuFont.stringWidth("NEW RECORD") / 2, 4, "NEW RECORD");
                menuFont.drawString(g, 67, 102, "" + (char) initialA);
                menuFont.drawString(g, 82, 102, "" + (char) initialB);
                menuFont.drawString(g, 97, 102, "" + (char) initialC);
                g.setClipRect(68 + 15 * nameCursor, 96, 5, 3);
                g.drawImage(15, 68 + 15 * nameCursor, 66);
                g.drawImageAligned(15, 68 + 15 * nameCursor, 114, 5, 3, 0, -30, 2);
                titleFont.drawString(g, 22 - titleFont.stringWidth("CONFIRM") / 2, 208 - titleFont.getHeight() - 2, "CONFIRM");
                break;


            // Story screen: the text is wrapped to 152 pixels every frame, and as many lines as
            // fit in 170 pixels are shown from scrollOffset.
            case 4:
                drawSky(g);
                g.setClipRect(0, 0, 176, 19);
                g.drawImage(16, 0, -35);
                g.setClipRect(0, 197, 45, 11);
                g.drawImage(18, 0, 197);
                titleFont.drawString(g, 22 - titleFont.stringWidth("SKIP") / 2, 208 - titleFont.getHeight() - 2, "SKIP");
                menuFont.drawString(g, (176 - menuFont.stringWidth("STORY")) / 2, 1, "STORY");
                g.setRgbColor(127, 242, 199);
                g.fillRect(2, 20, 172, 175);
                g.setRgbColor(0, 0, 0);
                g.drawRect(2, 20, 172, 175);

                messageLines = smallFont.wrapText("Get on the Road to Riches, an amusing board game on the enchanted Brilliant Island for the quest of diamonds. With Community Chest, everyone could become the monopoly with the twists and turns of your fate! Remember, there are countless chances for you to become the tycoon of the Island!\n\nAs a treasure hunter, you need luck and strategies. On Brilliant Island, the most important strategy to earn diamond is to show your faith in The Goblins; therefore you need to construct temples and other infrastructures to pray for The Goblins. Goblins only perform fortune on people who have faith in them. When somebody stops on your land, rent needs to be paid according to the level of the premise. Start your quest on Brilliant Island now!".toCharArray(), 152);
                // The down arrow is hidden only when the last visible line is the last line of
                // text; the up arrow shows once scrolled.
                if (scrollOffset + 170 / smallFont.getHeight() != messageLines.length)
                    g.drawImageAligned(15, 160, 180, 5, 3, 0, -30, 2);
                if (scrollOffset > 0) {
                    g.setClipRect(160, 29, 5, 3);
                    g.drawImage(15, 160, -1);
                }
                for (i = 0; i < 170 / smallFont.getHeight(); i++) {
                    smallFont.drawString(g, 5, 22 + (i * smallFont.getHeight() + 2), messageLines[scrollOffset + i]);
                }
                break;
        }
    }

    /**
     * Tiles a 32-pixel image over the 176x208 screen only while backgroundDrawn is false; the flag
     * is set inside the loop and cleared by key handlers as dialogs close, so later calls draw
     * nothing until then.
     */
    public final void drawBackdrop(ImageRenderer g) {
        if (!backgroundDrawn) {
            for (int i = 0; i < 176; i += 32) {
                for (int j = 0; j < 208; j += 32) {
                    g.drawImage(19, i, j);
                    backgroundDrawn = true;
                }
            }
        }
    }

    /**
     * Draws a 99x64 panel as five filled rectangles, each inset by one pixel and changing colour;
     * the 176 / 176 and 208 / 208 factors leave x and y unchanged.
     */
    public final void drawPanel(ImageRenderer g, int x, int y) {
        g.setRgbColor(55, 82, 127);
        g.fillRect(176 * x / 176, 208 * y / 208, 99, 64);
        g.setRgbColor(255, 255, 199);
        g.fillRect(176 * (x + 1) / 176, 208 * (y + 1) / 208, 97, 62);
        g.setRgbColor(126, 241, 200);
        g.fillRect(176 * (x + 2) / 176, 208 * (y + 2) / 208, 95, 60);
        g.setRgbColor(77, 182, 168);
        g.fillRect(176 * (x + 3) / 176, 208 * (y + 3) / 208, 93, 58);
        g.setRgbColor(126, 241, 200);
        g.fillRect(176 * (x + 4) / 176, 208 * (y + 4) / 208, 91, 56);
    }

    /**
     * List frame used by the card and sell screens: backdrop, a rounded panel and a header strip
     * from two slices of image 18.
     */
    public final void drawFrame(ImageRenderer g) {
        drawBackdrop(g);
        g.setRgbColor(0, 0, 0);
        g.fillRoundRect(29, 48, 117, 122, 6, 6);
        g.setRgbColor(127, 242, 199);
        g.fillRoundRect(30, 49, 115, 120, 6, 6);
        g.setClipRect(29, 38, 87, 14);
        g.drawImage(18, -16, 38);
        g.setClipRect(91, 38, 55, 14);
        g.drawImage(18, 14, 38);
    }

    /**
     * Sky gradient as horizontal bands of blue, from lighter at the top to darker at the bottom;
     * it leaves the colour set to black.
     */
    public final void drawSky(ImageRenderer g) {
        g.setRgbColor(54, 207, 255);
        g.fillRect(0, 0, 176, 52);
        g.setRgbColor(50, 193, 255);
        g.fillRect(0, 52, 176, 11);
        g.setRgbColor(46, 176, 255);
        g.fillRect(0, 63, 176, 19);
        g.setRgbColor(43, 163, 255);
        g.fillRect(0, 82, 176, 13);
        g.fillRect(0, 100, 176, 13);
        g.setRgbColor(40, 151, 255);
        g.fillRect(0, 95, 176, 6);
        g.fillRect(0, 113, 176, 26);
        g.setRgbColor(29, 134, 250);
        g.fillRect(0, 138, 176, 53);
        g.fillRect(0, 195, 176, 3);
        g.setRgbColor(26, 121, 255);
        g.fillRect(0, 191, 176, 5);
        g.fillRect(0, 198, 176, 10);
        g.setRgbColor(0, 0, 0);
    }

    /**
     * The board is drawn from the view origin minus the walk drag. The jail, a 44x44 area at
     * board.jailX/jailY, is drawn from two regions of image 7, one under and one over the
     * jailed tokens.
     */
    public final void drawBoard(ImageRenderer g) {
        board.draw(g, viewCol * 22 - dragX, viewRow * 22 - dragY);
        if (Level.overlaps(board.jailX, board.jailY, 44, 44, viewCol * 22 - dragX, viewRow * 22 - dragY, 176, 208)) {
            // When the jail hangs off the left or top edge the clip starts at 0 and is shortened
            // by the hidden part, so only the visible piece is drawn.
            if (board.jailX - (viewCol * 22 - dragX) < 0 && board.jailY - (viewRow * 22 - dragY) > 0) {
                g.setClipRect(0, board.jailY - (viewRow * 22 - dragY), board.jailX - (viewCol * 22 - dragX) + 44, 44);
            } else if (board.jailX - (viewCol * 22 - dragX) > 0 &&

                    board.jailY - (viewRow * 22 - dragY) < 0) {
                g.setClipRect(board.jailX - (viewCol * 22 - dragX), 0, 44, board.jailY - (viewRow * 22 - dragY) + 44);
            } else {
                g.setClipRect(board.jailX - (viewCol * 22 - dragX), board.jailY - (viewRow * 22 - dragY), 44, 44);
            }
            // Lower layer of the jail, then tokens, then the upper layer of image 7 with the same
            // clip.
            g.drawImage(7, board.jailX - (viewCol * 22 - dragX) - 44, board.jailY - (viewRow * 22 - dragY));
            // Jailed tokens of other seats are drawn between the layers; the current token is
            // drawn there whenever it is on screen.
            for (int i = 0; i < 4; i++) {
                if (players[i].getState() == 2 && i != currentPlayer &&

                        Level.overlaps(players[i].x, players[i].y, 22, 22, viewCol * 22, viewRow * 22, 176, 208))
                    players[i].draw(g, players[i].x - (viewCol * 22 - dragX), players[i].y - (viewRow * 22 - dragY));
            }
            if (Level.overlaps(players[currentPlayer].x, players[currentPlayer].y, 22, 22, viewCol * 22, viewRow * 22, 176, 208))

                players[currentPlayer].draw(g, players[currentPlayer].x - (viewCol * 22 - dragX), players[currentPlayer].y - (viewRow * 22 - dragY));
            if (board.jailX - (viewCol * 22 - dragX) < 0 && board.jailY - (viewRow * 22 - dragY) > 0) {
                g.setClipRect(0, board.jailY - (viewRow * 22 - dragY), board.jailX - (viewCol * 22 - dragX) + 44, 44);
            } else if (board.jailX - (viewCol * 22 - dragX) > 0 &&

                    board.jailY - (viewRow * 22 - dragY) < 0) {
                g.setClipRect(board.jailX - (viewCol * 22 - dragX), 0, 44, board.jailY - (viewRow * 22 - dragY) + 44);
            } else {
                g.setClipRect(board.jailX - (viewCol * 22 - dragX), board.jailY - (viewRow * 22 - dragY), 44, 44);
            }
            g.drawImage(7, board.jailX - (viewCol * 22 - dragX), board.jailY - (viewRow * 22 - dragY));
        }
        g.setClipRect(0, 0, 176, 208);
    }

    /**
     * Draws the status bar and the cell information for the cursor. The bar belongs to seat
     * targetOffset + currentPlayer and is built from five 22-pixel slices of image 17 at that
     * seat's colour row.
     */
    public final void drawLandInfo(ImageRenderer g) {
        // status bar is hidden while the cursor covers it
        if (!Level.overlaps(0, 0, 88, 19, cursorX, cursorY, 22, 22)) {
            g.drawImageAligned(17, 0, 0, 22, 19, 0, -(players[targetOffset + currentPlayer].colorId * 19), 1);
            g.setClipRect(22, 0, 22, 19);
            g.drawImage(17, 22, 0 - players[targetOffset + currentPlayer].colorId * 19);
            g.setClipRect(40, 0, 22, 19);
            g.drawImage(17, 40, 0 - players[targetOffset + currentPlayer].colorId * 19);
            g.setClipRect(58, 0, 22, 19);
            g.drawImage(17, 58, 0 - players[targetOffset + currentPlayer].colorId * 19);
            g.setClipRect(66, 0, 22, 19);
            g.drawImage(17, 66, 0 - players[targetOffset + currentPlayer].colorId * 19);
            g.setClipRect(0, 0, 176, 208);
            g.setRgbColor(255, 255, 255);
            g.fillArc(2, 1, 24, 16, 0, 360);
            g.setClipRect(4, 1, 22, 16);
            g.drawImage(12, 4 - players[targetOffset + currentPlayer].colorId * 22, -153);
            smallFont.drawString(g, 30, 1, players[targetOffset + currentPlayer].name);
            g.setClipRect(48, 10, 8, 6);
            g.drawImage(15, 43, -19);
            smallFont.drawString(g, 57, 9, "" + players[targetOffset + currentPlayer].cash);
        }
        for (int i = 0; i < board.cells.length; i++) {
            // Cursor cell number: the column cursorX / 22 + viewCol plus the row cursorY / 22 +
            // viewRow times board.height. Example: cursorX 44, viewCol 2, cursorY 66, viewRow 1
            // and height 16 give 4 + 4 * 16 = 68. Only the first matching path cell is handled.
            if (cursorX / 22 + viewCol + (cursorY / 22 + viewRow) * board.height == board.cells[i]) {
                // Path cells that can be owned show their name, picture and action: BUY with
                // baseScore, FEE with one mark per groupSize and groupScore, or LV-UP with
                // scoreAt, plus the current building.
                if (board.solid[i]) {
                    g.setClipRect(51, 187, 118, 18);
                    g.drawImage(16, 51, 187);
                    menuFont.drawString(g, 55, 194, (char) board.labels[i] + " " + board.orders[i]);
                    g.setClipRect(115, 197, 8, 6);
                    g.drawImage(15, 110, 168);
                    g.setClipRect(0, 0, 176, 208);
                    g.setRgbColor(100, 100, 255);
                    g.fillRect(148, 180, 26, 26);
                    g.setClipRect(150, 182, 22, 22);
                    g.drawImage(board.tileSprite, 150, 182);
                    switch (board.cellState(players[currentPlayer].colorId, i)) {
                        case 2:
                            smallFont.drawStringAnchored(g, 92, 196, "BUY", (byte) 1);
                            smallFont.drawString(g, 133, 196, "" + board.baseScore(i));
                            break;

                        case 8:
                            smallFont.drawStringAnchored(g, 92, 196, "FEE", (byte) 1);
                            for (int j = 0; j < board.groupSize(i); j++) {
                                g.setClipRect(141 - j * 6, 191, 7, 6);
                                g.drawImage(15, 128 - j * 6, 162);
                            }
                            smallFont.drawString(g, 133, 196, "" + board.groupScore(i));
                            g.setClipRect(150, 182, 22, 22);
                            if (board.sizes[i] == 1) {
                                g.drawImage(7, 150 - 22 * board.owners[i], 138);
                                break;
                            }
                            g.drawImage(board.tileSprite, 128, 182);
                            g.drawImage(14, 150 - board.owners[i] * 22, 138 + 22 * (board.sizes[i] - 2));
                            if (board.level != 0)
                                g.drawImage(14, 18 - (board.level - 1) * 22, 138 + 22 * (board.sizes[i] - 2));
                            break;

                        case 11:
                            smallFont.drawStringAnchored(g, 92, 196, "LV-UP", (byte) 1);
                            smallFont.drawString(g, 133, 196, "" + board.scoreAt(i));
                            g.setClipRect(150, 182, 22, 22);
                            if (board.sizes[i] == 1) {
                                g.drawImage(7, 150 - 22 * board.owners[i], 138);
                                break;
                            }
                            g.drawImage(board.tileSprite, 128, 182);
                            g.drawImage(14, 150 - board.owners[i] * 22, 138 + 22 * (board.sizes[i] - 2));
                            if (board.level != 0)
                                g.drawImage(14, 18 - (board.level - 1) * 22, 138 + 22 * (board.sizes[i] - 2));
                            break;
                    }
                } else {
                    // Other cells are matched against board.objects rows of type, x and y, with x
                    // and y in 16-pixel units scaled to 22-pixel tiles (32 becomes 44); types 1 to
                    // 3 are labelled COMMUNITY CHEST, START POINT and JAIL.
                    for (int j = 0; j < board.objects.length; j++) {
                        if (board.objects[j][1] * 22 / 16 - viewCol * 22 == cursorX &&

                                board.objects[j][2] * 22 / 16 - viewRow * 22 == cursorY) {
                            g.setClipRect(51, 187, 118, 18);
                            g.drawImage(16, 51, 187);
                            g.setClipRect(0, 0, 176, 208);
                            g.setRgbColor(100, 100, 255);
                            g.fillRect(148, 180, 26, 26);
                            g.setRgbColor(126, 241, 200);
                            g.fillRect(150, 182, 22, 22);
                            switch (board.objects[j][0]) {
                                case 1:
                                    menuFont.drawString(g, 56, 193, "COMMUNITY CHEST");
                                    g.setClipRect(150, 182, 22, 22);
                                    g.drawImage(7, 39, 182);
                                    break;

                                case 2:
                                    menuFont.drawStringAnchored(g, 106, 193, "START POINT", (byte) 1);
                                    g.setClipRect(150, 182, 22, 22);
                                    g.drawImage(7, 62, 182);
                                    break;

                                case 3:
                                    menuFont.drawStringAnchored(g, 106, 193, "JAIL", (byte) 1);
                                    g.setClipRect(150, 182, 22, 22);
                                    g.drawImage(7, 62, 160);
                                    break;
                            }

                        }
                    }
                }
                g.setClipRect(0, 0, 176, 208);
                return;
            }
        }
    }

    /**
     * Handles one key press for the current screen; most play phases act only for the human and
     * ignore keys while a computer seat is playing.
     */
    public final void onKeyPressed(int keycode) {
        int i;
        switch (state) {
            case 0:
                if (!charChosen) {

                    switch (keycode) {
                        // -7 returns to map selection; the chosen board stays in place.
                        case -7:
                            state = 1;
                            break;


                        case -6:
                        case -5:
                        case 53:
                            // The human takes the highlighted character and each rival draws a
                            // random character 0 to 5, retrying until it differs from every
                            // earlier seat, so all four colours differ.
                            charChosen = true;
                            players = new Player[4];
                            players[0] = new Player((byte) charIndex, board);
                            do {
                                i = RandomUtil.nextInt(6);
                            } while (i == charIndex);

                            players[1] = new Player((byte) i, board);
                            do {
                                i = RandomUtil.nextInt(6);
                            } while (i == charIndex || i == players[1].colorId);

                            players[2] = new Player((byte) i, board);
                            do {
                                i = RandomUtil.nextInt(6);
                            } while (i == charIndex || i == players[1].colorId || i == players[2].colorId);

                            players[3] = new Player((byte) i, board);
                            playerCount = 4;
                            break;


                        case -4:
                        case 54:
                            if (charChosen)

                                break;
                            // Right moves within the row and wraps at its end: 2 goes to 0 and 5
                            // goes to 3.
                            if (charIndex == 2) {
                                charIndex = 0;

                                break;
                            }
                            if (charIndex == 5) {
                                charIndex = 3;

                                break;
                            }
                            charIndex++;

                            break;


                        case -3:
                        case 52:
                            if (charChosen)

                                break;
                            // Left wraps the other way: 0 goes to 2 and 3 goes to 5.
                            if (charIndex == 0) {
                                charIndex = 2;

                                break;
                            }
                            if (charIndex == 3) {
                                charIndex = 5;

                                break;
                            }
                            charIndex--;

                            break;


                        case -2:
                        case -1:
                        case 50:
                        case 56:
                            if (charChosen) {

                                break;
                            }
                            // Up and down both swap rows, 0..2 and 3..5, by adding or removing 3.
                            if (charIndex < 3) {
                                charIndex += 3;

                                break;
                            }
                            charIndex -= 3;
                            break;
                    }

                }

                break;
            case 1:
                switch (keycode) {
                    case -7:
                        device.setState((byte) 3);
                        break;


                    // Cycles over unlocked maps only, wrapping at both ends.
                    case -3:
                    case 52:
                        mapIndex++;
                        if (mapIndex > storage.unlockedLevels - 1) mapIndex = 0;
                        break;


                    case -4:
                    case 54:
                        mapIndex--;
                        if (mapIndex < 0) mapIndex = (byte) (storage.unlockedLevels - 1);
                        break;


                    case -6:
                    case -5:
                    case 53:
                        // The deck and board are built here, before the character screen creates
                        // players on this board.
                        board = new Level(mapIndex);
                        cardDeck = new ChanceCard();
                        state = 0;
                        break;
                }

                break;

            case 2:
                switch (phase) {
                    case 0:
                        // Keys that move the cursor or open the menu work only while the human is
                        // not jailed; the two soft keys below work either way.
                        if (players[0].getState() != 2) {
                            lastKey = keycode;
                            switch (keycode) {
                                // Opens the turn menu with the view on the human's token.
                                case -5:
                                case 53:
                                    targetOffset = 0;
                                    clampView(currentPlayer);
                                    centerOn(currentPlayer);
                                    phase = 1;
                                    subPhase = 6;
                                    break;


                                case -1:
                                case 50:
                                    if (viewRow > 0 && cursorY <= 44) {
                                        viewRow--;
                                    } else if (cursorY > 0) {

                                        cursorY -= 22;
                                    }
                                    targetOffset = 0;
                                    noMove = false;
                                    break;


                                case -4:
                                case 54:
                                    if (cursorX >= 110 && viewCol < 8) {
                                        viewCol++;
                                    } else if (cursorX < 154) {

                                        cursorX += 22;
                                    }
                                    targetOffset = 0;
                                    noMove = false;
                                    break;


                                case -3:
                                case 52:
                                    if (cursorX <= 44 && viewCol > 0) {
                                        viewCol--;
                                    } else if (cursorX > 0) {

                                        cursorX -= 22;
                                    }
                                    targetOffset = 0;
                                    noMove = false;
                                    break;


                                case -2:
                                case 56:
                                    if (viewRow < 7 && cursorY >= 154) {
                                        viewRow++;
                                    } else if (cursorY < 176) {

                                        cursorY += 22;
                                    }
                                    targetOffset = 0;
                                    noMove = false;
                                    break;


                                // Cycles the status bar over seats not in state 1 and moves the
                                // view onto that seat.
                                case 49:
                                    do {
                                        targetOffset++;
                                        if (targetOffset > 3) targetOffset = 0;
                                    } while (players[targetOffset].getState() == 1);

                                    clampView(targetOffset);
                                    centerOn(targetOffset);
                                    break;

                            }
                        }

                        switch (keycode) {
                            case -7:
                                SoundManager.stopAll();
                                device.setStartMode((byte) 1);
                                device.setState((byte) 6);
                                break;


                            case -6:
                                SoundManager.stopAll();
                                device.setStartMode((byte) 1);
                                showTitle();
                                break;
                        }
                        break;
                    case 1:
                        switch (subPhase) {
                            // Card list for the human, with an eight-row window (rows 0 to 7) that
                            // scrolls while more types remain.
                            case 1:
                                if (currentPlayer != 0)
                                    break;
                                switch (keycode) {
                                    case -7:
                                        subPhase = 6;
                                        cursor = 0;
                                        listScroll = 0;
                                        backgroundDrawn = false;
                                        break;


                                    case -1:
                                    case 50:
                                        cursor--;
                                        if (cursor < 0) {
                                            cursor = 0;
                                            if (listScroll > 0) listScroll--;
                                        }
                                        break;


                                    case -2:
                                    case 56:
                                        cursor++;
                                        if (cursor > 7) {
                                            cursor = 7;
                                            if (listScroll + 8 < listSize) listScroll++;
                                        }
                                        if (cursor > listSize - listScroll - 1) cursor--;
                                        break;


                                    case -5:
                                    case -6:
                                    case 53:
                                        // The chosen card type decides what happens. A type with
                                        // no case here, or a card whose tile rule fails, stays in
                                        // hand and the list resets to its first row.
                                        selectedSlot = cursor + listScroll;
                                        switch (players[currentPlayer].findOwnedType(selectedSlot)) {
                                            case 0:
                                                cardDeck.applyToGame((byte) 0, this);
                                                phase = 3;
                                                players[currentPlayer].removeOwnedAt(selectedSlot);
                                                break;


                                            case 1:
                                                cardDeck.applyToGame((byte) 1, this);
                                                phase = 3;
                                                players[currentPlayer].removeOwnedAt(selectedSlot);
                                                break;


                                            case 2:
                                                subPhase = 2;
                                                break;


                                            case 3:
                                                // Seize needs the current tile to be owned by
                                                // someone else.
                                                if (board.owners[players[currentPlayer].tile] == -1 ||
                                                        board.owners[players[currentPlayer].tile] == players[currentPlayer].colorId)

                                                    break;
                                                cardDeck.applyToGame((byte) 3, this);
                                                players[currentPlayer].removeOwnedAt(selectedSlot);
                                                phase = 3;
                                                break;


                                            case 4:
                                                // Elevation needs the current tile to be the
                                                // player's own.
                                                if (board.owners[players[currentPlayer].tile] == -1 || board.owners[players[currentPlayer].tile] !=
                                                        players[currentPlayer].colorId)
                                                    break;
                                                cardDeck.applyToGame((byte) 4, this);
                                                phase = 3;
                                                players[currentPlayer].removeOwnedAt(selectedSlot);
                                                break;


                                            case 5:
                                                // Depreciation needs the current tile to have any
                                                // owner.
                                                if (board.owners[players[currentPlayer].tile] == -1)
                                                    break;
                                                cardDeck.applyToGame((byte) 5, this);
                                                players[currentPlayer].removeOwnedAt(selectedSlot);
                                                phase = 3;
                                                break;


                                            // Halt locks the card menu for this turn and cancels a
                                            // pending extra roll.
                                            case 6:
                                                cardDeck.applyToGame((byte) 6, this);
                                                turnLocked = true;
                                                extraRoll = false;
                                                players[currentPlayer].removeOwnedAt(selectedSlot);
                                                break;
                                        }
                                        cursor = 0;
                                        listScroll = 0;
                                        backgroundDrawn = false;
                                        break;
                                }

                                break;
                            // Sell list for the human, with a 13-row window; the confirm key sells
                            // the row under the cursor and returns to the turn menu.
                            case 4:
                                if (currentPlayer != 0)
                                    break;
                                switch (keycode) {
                                    case -7:
                                        cursor = 0;
                                        listScroll = 0;
                                        subPhase = 6;
                                        backgroundDrawn = false;
                                        break;


                                    case -1:
                                    case 50:
                                        cursor--;
                                        if (cursor < 0) {
                                            cursor = 0;
                                            if (listScroll != 0) listScroll--;
                                        }
                                        break;


                                    case -2:
                                    case 56:
                                        cursor++;
                                        if (cursor > 12) {
                                            cursor = 12;
                                            if (listScroll + 13 < players[currentPlayer].landCount)
                                                listScroll++;
                                        }
                                        if (cursor > players[currentPlayer].landCount - listScroll - 1) cursor--;
                                        break;


                                    case -6:
                                        players[currentPlayer].cash += board.takeTile(players[currentPlayer], listScroll + cursor);
                                        subPhase = 6;
                                        backgroundDrawn = false;
                                        cursor = 0;
                                        listScroll = 0;
                                        break;
                                }

                                break;
                            // Rival boxes for the Nightmare card: the cursor wraps over 0 to
                            // playerCount - 2, one box per rival still in play.
                            case 2:
                                if (currentPlayer != 0)
                                    break;
                                switch (keycode) {
                                    case -7:
                                        cursor = 0;
                                        subPhase = 1;
                                        break;


                                    case -3:
                                    case 52:
                                        cursor--;
                                        if (cursor < 0) cursor = playerCount - 2;
                                        break;


                                    case -4:
                                    case 54:
                                        cursor++;
                                        if (cursor > playerCount - 2) cursor = 0;
                                        break;


                                    case -5:
                                    case -6:
                                    case 53:
                                        // Turns the box index into a seat index, counting boxes
                                        // over the rivals still in play as they are drawn. The
                                        // human is seat 0.
                                        for (int target = 1, slot = 0; target < 4; target++) {
                                            if (players[target].getState() != 1 && slot++ == cursor) {
                                                cursor = target;
                                                break;
                                            }
                                        }

                                        cardDeck.applyToGame((byte) 2, this, cursor);
                                        players[currentPlayer].removeOwnedAt(selectedSlot);
                                        cursor = 0;
                                        turnLocked = true;
                                        backgroundDrawn = false;
                                        phase = 3;

                                        break;
                                }

                                break;
                            case 3:
                                switch (keycode) {
                                    case -7:
                                        subPhase = 6;
                                        break;
                                }

                                break;
                            case 5:
                                waitCounter = 0;
                                phase = 0;

                                break;
                            // Turn menu for the human.
                            case 6:
                                switch (keycode) {
                                    case -7:
                                        SoundManager.stopAll();
                                        device.setStartMode((byte) 1);
                                        device.setState((byte) 6);
                                        break;


                                    case -6:
                                        SoundManager.stopAll();
                                        device.setStartMode((byte) 1);
                                        showTitle();
                                        break;


                                    case -3:
                                    case 52:
                                        // Moving left or right skips MAGIC CARD (1) while no card
                                        // can be played and SELL PROPERTY (3) while the tile is
                                        // not the player's. They are never next to each other, so
                                        // one skip is enough. Example: from 0 with no cards, right
                                        // gives 1 and then 2.
                                        menuEntry--;
                                        if (menuEntry < 0) menuEntry = 4;
                                        if (menuEntry == 1 && (players[currentPlayer]
                                                .cards.size() == 0 || turnLocked))
                                            menuEntry--;

                                        if (menuEntry == 3 &&

                                                board.owners[players[currentPlayer].tile] != players[currentPlayer]

                                                        .colorId)
                                            menuEntry--;


                                        break;

                                    case -4:
                                    case 54:
                                        menuEntry++;
                                        if (menuEntry > 4) menuEntry = 0;
                                        if (menuEntry == 1 && (players[currentPlayer]
                                                .cards.size() == 0 || turnLocked))
                                            menuEntry++;

                                        if (menuEntry == 3 &&

                                                board.owners[players[currentPlayer].tile] != players[currentPlayer]

                                                        .colorId)
                                            menuEntry++;


                                        break;

                                    // Closes the menu and returns to the board cursor.
                                    case 48:
                                        phase = 0;
                                        break;


                                    case -5:
                                    case 53:
                                        switch (menuEntry) {
                                            // Dice are rolled here; tick's subPhase 0 animates
                                            // them and sets the walk target.
                                            case 0:
                                                rollA = RandomUtil.nextInt(6) + 1;
                                                rollB = RandomUtil.nextInt(6) + 1;

                                                subPhase = 0;
                                                break;


                                            case 1:
                                                subPhase = 1;
                                                // The list size is counted when the list opens; it
                                                // is only recounted the next time the menu opens it.
                                                listSize = players[currentPlayer].countOwnedTypes();

                                                break;


                                            case 2:
                                                subPhase = 3;
                                                break;


                                            case 3:
                                                subPhase = 4;
                                                break;


                                            case 4:
                                                // The game is saved on the spot and the SAVED notice
                                                // follows.
                                                saveGame();
                                                subPhase = 5;
                                                break;
                                        }

                                        menuEntry = 0;
                                        break;
                                }

                                break;
                        }
                        break;
                    // Dismissing the effect screen works like the computer's timeout: after a
                    // Slide card the turn ends, otherwise card play is locked for the rest of the
                    // turn.
                    case 3:
                        switch (keycode) {
                            case -5:
                            case 53:
                                waitCounter = 0;
                                if (currentPlayer == 0) {
                                    phase = 0;
                                } else {
                                    phase = 9;
                                }
                                if (slideFlag) {
                                    slideFlag = false;
                                    nextTurn();
                                    break;
                                }
                                if (!turnLocked)
                                    turnLocked = true;

                                break;
                        }

                        break;
                    // Upgrade dialog for the human: either arrow toggles YES and NO, but NO is
                    // forced when cash cannot cover scoreAt. Example: cash 100 and price 150 keep
                    // payOption 1.
                    case 11:
                        if (currentPlayer == 0) {
                            switch (keycode) {
                                case -3:
                                case -4:
                                case 52:
                                case 54:
                                    if (payOption == 0) {
                                        payOption = 1;
                                    } else {
                                        payOption = 0;
                                    }
                                    if (players[currentPlayer].cash - board.scoreAt(players[currentPlayer].tile) < 0) {
                                        payOption = 1;
                                    }
                                    break;

                                case -5:
                                case 53:
                                    if (payOption == 0) {
                                        players[currentPlayer].cash -= board.scoreAt(players[currentPlayer].tile);
                                        board.sizes[players[currentPlayer].tile]++;
                                    }
                                    phase = 14;
                                    payOption = 0;
                                    backgroundDrawn = false;
                                    break;
                            }

                        }


                        break;
                    // Buy dialog for the human, with the same toggle and the same forced NO
                    // against baseScore.
                    case 2:
                        if (currentPlayer == 0) {
                            switch (keycode) {
                                case -3:
                                case -4:
                                case 52:
                                case 54:
                                    if (payOption == 0) {
                                        payOption = 1;
                                    } else {
                                        payOption = 0;
                                    }
                                    if (players[currentPlayer].cash - board.baseScore(players[currentPlayer].tile) < 0) {
                                        payOption = 1;
                                    }
                                    break;

                                case -5:
                                case 53:
                                    if (payOption == 0) {
                                        board.owners[players[currentPlayer].tile] = players[currentPlayer].colorId;

                                        players[currentPlayer].landCount++;
                                        players[currentPlayer].cash -= board.baseScore(players[currentPlayer].tile);
                                    }
                                    phase = 14;
                                    payOption = 0;
                                    backgroundDrawn = false;
                                    break;
                            }

                        }


                        break;
                    // The chest card can be dismissed only once its face is showing, after
                    // chestTicks passes 10.
                    case 4:
                        if (chestTicks > 10) {
                            phase = 14;
                            clampView(currentPlayer);
                            waitCounter = 0;
                            chestTicks = 0;
                            backgroundDrawn = false;
                        }
                        break;
                    // Game over: the human's cash is recorded as the score and a high score goes
                    // to name entry. Otherwise the next level is unlocked when the current one is
                    // the newest (level 0 with one unlocked gives 2 > 1) and play continues on it;
                    // with all three unlocked the title screen opens.
                    case 5:
                        storage.recordScore(players[0].cash);
                        if (storage.isHighScore()) {
                            state = 3;
                            break;
                        }
                        if (storage.unlockedLevels != 3) {
                            if (board.level + 2 > storage.unlockedLevels) {
                                storage.unlockedLevels++;
                                storage.unlockNext();
                            }
                            startNewGame(board.level, players);
                        } else {
                            showTitle();
                        }


                        break;
                    // On the human's bankrupt screen any key hands back to the device with state
                    // 3.
                    case 6:
                        if (currentPlayer == 0)
                            device.setState((byte) 3);
                        break;


                    case 7:
                        switch (keycode) {
                            case -7:
                                SoundManager.stopAll();
                                device.setStartMode((byte) 1);
                                device.setState((byte) 6);
                                break;


                            case -6:
                                SoundManager.stopAll();
                                device.setStartMode((byte) 1);
                                showTitle();
                                break;
                        }
                        break;
                    case 9:
                        switch (keycode) {
                            case -7:
                                SoundManager.stopAll();
                                device.setStartMode((byte) 1);
                                device.setState((byte) 6);
                                break;


                            case -6:
                                SoundManager.stopAll();
                                device.setStartMode((byte) 1);
                                showTitle();
                                break;
                        }

                        break;
                    case 12:
                    case 13:
                        switch (keycode) {
                            case -5:
                            case 53:
                                waitCounter = 0;
                                nextTurn();
                                return;
                        }
                        break;
                }

                break;

            // Name entry: up and down change the letter under the cursor, wrapping between 'A'
            // (65) and 'Z' (90); left and right move the cursor with wrap.
            case 3:
                switch (keycode) {
                    case -2:
                    case 56:
                        switch (nameCursor) {
                            case 0:
                                initialA++;
                                if (initialA > 90) initialA = 65;
                                break;


                            case 1:
                                initialB++;
                                if (initialB > 90) initialB = 65;
                                break;


                            case 2:
                                initialC++;
                                if (initialC > 90) initialC = 65;
                                break;
                        }
                        break;

                    case -1:
                    case 50:
                        switch (nameCursor) {
                            case 0:
                                initialA--;
                                if (initialA < 65) initialA = 90;
                                break;


                            case 1:
                                initialB--;
                                if (initialB < 65) initialB = 90;
                                break;


                            case 2:
                                initialC--;
                                if (initialC < 65) initialC = 90;
                                break;
                        }
                        break;
                    case -3:
                    case 52:
                        nameCursor--;
                        if (nameCursor < 0) nameCursor = 2;
                        break;
                    case -4:
                    case 54:
                        nameCursor++;
                        if (nameCursor > 2) nameCursor = 0;
                        break;
                    case -6:
                        // Confirming saves the three initials and continues as game over does
                        // without a high score.
                        storage.saveName("" + (char) initialA + (char) initialB + (char) initialC);
                        if (storage.unlockedLevels != 3) {
                            if (board.level + 2 > storage.unlockedLevels) {
                                storage.unlockedLevels++;
                                storage.unlockNext();
                            }
                            startNewGame(board.level, players);
                        } else {
                            showTitle();
                        }
                        return;
                }
                return;
            // Story scroll, held between 0 and the line count minus the lines that fit; -6 goes on
            // to map selection.
            case 4:
                switch (keycode) {
                    case -1:
                    case 50:
                        scrollOffset--;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                            return;
                        }
                        return;
                    case -2:
                    case 56:
                        scrollOffset++;
                        if (scrollOffset + 170 / smallFont.getHeight() > messageLines.length) {
                            scrollOffset--;
                            return;
                        }
                        return;
                    case -6:
                        state = 1;
                        return;
                }
                return;
        }
    }

    /**
     * Ends a held direction key. The cursor snaps to the 22-px grid in the direction of travel,
     * then is pulled back inside the screen, and the view scrolls one tile when the cursor had
     * been pushed out. Example: moving up from cursorY 50 snaps to 44; moving down snaps to 66.
     */
    public final void onKeyReleased(int keycode) {
        if (!noMove) {


            noMove = true;
            switch (keycode) {
                case -1:
                case 50:
                    // Snapping rounds toward the direction of travel. Example: moving right from
                    // cursorX 100 adds 22 - 12 and lands on 110.
                    if (cursorY % 22 != 0) cursorY -= cursorY % 22;
                    break;
                case -2:
                case 56:
                    if (cursorY % 22 != 0) cursorY += 22 - cursorY % 22;
                    break;
                case -4:
                case 54:
                    if (cursorX % 22 != 0) cursorX += 22 - cursorX % 22;
                    break;
                case -3:
                case 52:
                    if (cursorX % 22 != 0) cursorX -= cursorX % 22;
                    break;
            }


            // A cursor pushed past the last row or column is pulled back to 176 or 154, and the
            // view scrolls one tile when it can.
            if (cursorY > 176) {
                cursorY = 176;
                if (viewRow < 6) {
                    viewRow++;
                }
            }
            if (cursorX > 154) {
                cursorX = 154;
                if (viewCol < 8) {
                    viewCol++;
                }
            }

            waitCounter = 0;
        }
    }
}
