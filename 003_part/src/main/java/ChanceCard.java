/**
 * Applies chance-square effects and magic-card effects, then draws the message for the effect just
 * applied. applyToGame applies a card type (0–7) to a whole BoardGame, and applyEffect applies an
 * effect id (0–29) to one Player and Level. Each stores its code in cardType or effectId, and each
 * can leave a result in share or detail. drawEffectText and drawChanceText read these fields, so
 * each must follow its matching apply call to show the right text and amounts. rollEffect is
 * separate: it draws a random number whose parity depends on a badge.
 */
public final class ChanceCard
{

    /**
     * detail keeps whatever applyEffect last wrote; until a tile is first picked, effects 9, 12
     * and 14 show "NO PROPERTY".
     */
    public ChanceCard()
    {
        share = 0;
        detail = "NO PROPERTY";
    }

    /**
     * Stores the card type for drawEffectText. playerIndex is read only by type 2, and any other
     * target is taken from game.currentPlayer.
     */
    public final void applyToGame(byte cardType, BoardGame game, int playerIndex)
    {
        this.cardType = cardType;
        switch (cardType)
        {
            // Worked case with playerCount 4 and rivals holding 300, 200 and 100: share is 600,
            // the current player gains 150 and each rival is set to 150. Integer division drops
            // any remainder, so 601 also gives 150.
            case 0:
                share = 0;
                // Both loops walk four seats. Players in state 1 neither add to share nor receive
                // a part of it.
                for (int i = 0; i < 4; i++)
                {
                    if (game.currentPlayer != i && game.players[i].getState() != 1)
                    {
                        share += game.players[i].cash;
                    }
                }
                for (int i = 0; i < 4; i++)
                {
                    if (i == game.currentPlayer)
                    {
                        // The current player's part is added to their cash, while each counted
                        // rival's cash is replaced outright on the next branch.
                        game.players[i].cash += share / BoardGame.playerCount;
                    }
                    else if (game.players[i].getState() != 1)
                    {
                        game.players[i].cash = share / BoardGame.playerCount;
                    }
                }
                break;
            case 1:
                game.players[game.currentPlayer].setBadge((byte) 2);
                break;
            case 2:
                // -1 comes from the two-argument overload and means there is no target, so type 2
                // then does nothing.
                if (playerIndex != -1)
                {
                    game.players[playerIndex].setBadge((byte) 1);
                }
                break;
            case 3:
                // Type 3 moves ownership of the current tile. The first player whose colorId
                // matches the tile's owner loses one land, and the break stops at that match. If
                // the current player already owns the tile, the +1 and -1 cancel. If no player
                // matches, only the increase happens.
                game.players[game.currentPlayer].landCount++;
                for (int i = 0; i < 4; i++)
                {
                    if (game.players[i].colorId == game.board.owners[game.players[game.currentPlayer].tile])
                    {
                        game.players[i].landCount--;
                        break;
                    }
                }
                game.board.owners[game.players[game.currentPlayer].tile] = game.players[game.currentPlayer].colorId;
                break;
            case 4:
                // Types 4 and 5 keep a tile's size between 1 and 4: raising stops at 4 and
                // lowering stops at 1.
                if (game.board.sizes[game.players[game.currentPlayer].tile] < 4)
                {
                    game.board.sizes[game.players[game.currentPlayer].tile]++;
                }
                break;
            case 5:
                if (game.board.sizes[game.players[game.currentPlayer].tile] > 1)
                {
                    game.board.sizes[game.players[game.currentPlayer].tile]--;
                }
                break;
            case 6:
                // Type 6 only switches game.phase. Type 7 changes nothing here and exists for its
                // text.
                game.phase = 7;
                break;
            case 7:
                break;
        }
    }

    /**
     * Convenience form for card types that need no target player.
     */
    public final void applyToGame(byte cardType, BoardGame game)
    {
        applyToGame(cardType, game, -1);
    }

    /**
     * Records the effect id for drawChanceText, then changes the player or level. Ids that share a
     * case (2 and 20, 4 and 22, 6 and 28, 8 and 10) have the same effect but keep distinct ids so
     * each gets its own message. Ids 0 and 7 change nothing here.
     */
    public final void applyEffect(int id, Player player, int seat, Level level)
    {
        effectId = (byte) id;
        switch (id)
        {
            case 0:
                break;
            case 1:
                player.cash += 100;
                break;
            case 2:
            case 20:
                player.cash -= 100;
                break;
            case 3:
                player.cash += 200;
                break;
            case 4:
            case 22:
                player.cash -= 200;
                break;
            case 5:
                player.cash += 300;
                break;
            case 6:
            case 28:
                player.cash -= 300;
                break;
            case 7:
                break;
            case 8:
            case 10:
                // Jail ids set state 2 and three jail turns, then place the token at a per-seat
                // offset from the jail corner so that seats 0–3 do not overlap. A seat outside 0–3
                // leaves x and y unchanged.
                player.setState((byte) 2);
                player.jailTurns = 3;
                switch (seat)
                {
                    case 0:
                        player.x = level.jailX + 12;
                        player.y = level.jailY + 22;
                        break;
                    case 1:
                        player.x = level.jailX + 6;
                        player.y = level.jailY + 15;
                        break;
                    case 2:
                        player.x = level.jailX + 14;
                        player.y = level.jailY + 14;
                        break;
                    case 3:
                        player.x = level.jailX + 18;
                        player.y = level.jailY + 16;
                        break;
                }
                break;
            case 9:
            case 12:
            case 14:
                // Ids 9, 12 and 14 act on one random tile the player owns. The loop below ends
                // only when some entry of level.owners equals the player's colorId, and landCount
                // > 0 is the guard used for that.
                if (player.landCount > 0)
                {
                    int i;
                    // pick a random tile owned by this player
                    do
                    {
                        i = RandomUtil.nextInt(level.owners.length);
                    }
                    while (level.owners[i] != player.colorId);
                    // Builds a tile name from the label character and the order number, for
                    // example label 'B' with order 3 gives "B3".
                    detail = "" + (char) level.labels[i] + level.orders[i];
                    // Id 12 lowers the size unless it is already 1, id 14 resets it to 1, and id 9
                    // raises it up to 4. The early returns and the breaks both just end the
                    // method.
                    if (id == 12)
                    {
                        if (level.sizes[i] != 1)
                        {
                            level.sizes[i]--;
                            return;
                        }

                    }
                    else if (id == 14)
                    {
                        level.sizes[i] = 1;
                    }
                    else
                    {
                        if (level.sizes[i] < 4)
                        {
                            level.sizes[i]++;
                            return;
                        }

                    }
                    break;
                }
                break;
            case 11:
                // Cards are kept as string codes "0" to "7" in player.cards. Each of ids 11, 13,
                // 15, 17, 19, 21, 23 and 29 adds one fixed code.
                player.cards.addElement("0");
                break;
            case 13:
                player.cards.addElement("1");
                break;
            case 15:
                player.cards.addElement("2");
                break;
            case 16:
                player.setBadge((byte) 1);
                break;
            case 17:
                player.cards.addElement("3");
                break;
            case 18:
                // Takes a 5% tax with integer math: 1000 becomes 950, and 333 becomes 31635 / 100
                // = 316.
                player.cash = (player.cash * 95) / 100;
                break;
            case 19:
                player.cards.addElement("5");
                break;
            case 21:
                player.cards.addElement("6");
                break;
            case 23:
                player.cards.addElement("7");
                break;
            case 24:
                player.cash -= 400;
                break;
            case 25:
                player.setBadge((byte) 2);
                break;
            case 26:
                // Removes one random card only when the player holds at least one.
                if (player.cards.size() > 0)
                {
                    player.cards.removeElementAt(RandomUtil.nextInt(player.cards.size()));
                    break;
                }
                break;
            case 27:
                // Sends the player to tile 0 with a 200 bonus. The pixel position comes from
                // cells[0], split by % width and / height and scaled by 22; for example, 13 with
                // width and height 10 gives x 66 and y 22.
                player.tile = 0;
                player.cash += 200;
                player.x = level.cells[0] % level.width * 22;
                player.y = level.cells[0] / level.height * 22;
                break;
            case 29:
                player.cards.addElement("4");
                break;
        }
    }

    // badges 1 and 4 give an even roll, badges 2 and 3 an odd one
    public final int rollEffect(byte badge)
    {
        int value = 0;
        switch (badge)
        {
            case 1:
            case 4:
                for (value = RandomUtil.nextInt(29) + 1; value % 2 == 1; value = RandomUtil.nextInt(29) + 1);
                break;
            case 2:
            case 3:
                for (value = RandomUtil.nextInt(29) + 1; value % 2 == 0; value = RandomUtil.nextInt(29) + 1);
                break;
            default:
                value = RandomUtil.nextInt(29) + 1;
                break;
        }
        return value;
    }

    /**
     * Wraps the message for effectId to width 65 and draws it from (55, 60) in 9-pixel rows. Id 0
     * has no case here, so it reuses textLines from the previous wrap.
     */
    public final void drawChanceText(ImageRenderer renderer, Font font)
    {
        switch (effectId)
        {
            case 1:
                textLines = font.wrapText("The Bank pays you dividend of 100 diamonds!".toCharArray(), 65);
                break;
            case 2:
                textLines = font.wrapText("You are accused of spitting. Pay a fine of 100 diamonds.".toCharArray(), 65);
                break;
            case 3:
                textLines = font.wrapText("Win the Beauty Contest! You got 200 diamonds!".toCharArray(), 65);
                break;
            case 4:
                textLines = font.wrapText("Pay 200 diamonds to repair statues.".toCharArray(), 65);
                break;
            case 5:
                textLines = font.wrapText("Win the Lottery! You got 300 diamonds!".toCharArray(), 65);
                break;
            case 6:
                textLines = font.wrapText("You meet the bandit. You lost 300 diamonds. ".toCharArray(), 65);
                break;
            case 7:
                textLines = font.wrapText("You planted trees. The Goblin of Nature lets you throw the dice again.".toCharArray(), 65);
                break;
            case 8:
                textLines = font.wrapText("You offended the goblins. Go directly to the Jail for three rounds. ".toCharArray(), 65);
                break;
            case 9:
                // detail holds the tile name chosen in applyEffect for this effect.
                textLines = font.wrapText(("The Goblin of Earth casts faith on you.\nYour property elevates:" + detail).toCharArray(), 65);
                break;
            case 10:
                textLines = font.wrapText("You are accused of murdering. Go directly to the Jail for three rounds. ".toCharArray(), 65);
                break;
            case 11:
                textLines = font.wrapText("You found a paradoxical box. There's a Card of Affluence".toCharArray(), 65);
                break;
            case 12:
                textLines = font.wrapText(("The Goblin of Earth is discontent with you.\nYour property is demolished.:" + detail).toCharArray(), 65);
                break;
            case 13:
                textLines = font.wrapText("You found a paradoxical box. There's a Card of Luck".toCharArray(), 65);
                break;
            case 14:
                textLines = font.wrapText(("The Goblin of Earth is discontent with you.\nYour infrastructure is erased:" + detail).toCharArray(), 65);
                break;
            case 15:
                textLines = font.wrapText("You found a paradoxical box. There's a Card of Nightmare".toCharArray(), 65);
                break;
            case 16:
                textLines = font.wrapText("The villagers feel annoyed and you have fallen under their spells. Your bad luck endures for three rounds.".toCharArray(), 65);
                break;
            case 17:
                textLines = font.wrapText("You found a paradoxical box. There's a Card of Seize".toCharArray(), 65);
                break;
            case 18:
                textLines = font.wrapText("Your government suffers a deficit. Pay 5% property tax.".toCharArray(), 65);
                break;
            case 19:
                textLines = font.wrapText("You found a paradoxical box. There's a Card of Depreciation".toCharArray(), 65);
                break;
            case 20:
                textLines = font.wrapText("Offend the nature. The Goblin of Nature takes 100 diamonds away. ".toCharArray(), 65);
                break;
            case 21:
                textLines = font.wrapText("You found a paradoxical box. There's a Card of Halt".toCharArray(), 65);
                break;
            case 22:
                textLines = font.wrapText("Offend the nature. The Goblin of Nature takes 200 diamonds away. ".toCharArray(), 65);
                break;
            case 23:
                textLines = font.wrapText("You found a paradoxical box. There's a Card of Slide".toCharArray(), 65);
                break;
            case 24:
                textLines = font.wrapText("Offend the nature. The Goblin of Nature takes 400 diamonds away. ".toCharArray(), 65);
                break;
            case 25:
                textLines = font.wrapText("The villagers pray for you. Your good luck endures for three rounds.".toCharArray(), 65);
                break;
            case 26:
                textLines = font.wrapText("Oops! The wind blows one of your magic cards afar! ".toCharArray(), 65);
                break;
            case 27:
                textLines = font.wrapText("Back to the starting point via a secret alley".toCharArray(), 65);
                break;
            case 28:
                textLines = font.wrapText("Offend the nature. The Goblin of Nature takes 300 diamonds away.".toCharArray(), 65);
                break;
            case 29:
                textLines = font.wrapText("You found a paradoxical box. There's a Card of Elevation".toCharArray(), 65);
        }

        for (int i = 0; i < textLines.length; i++)
        {
            font.drawString(renderer, 55, 60 + i * 9, textLines[i]);
        }
    }

    /**
     * Wraps the text for cardType to width 90 and centres it vertically in a 60-pixel band
     * starting at y 74. Three lines give (60 - 27) / 2 = 16, so they are drawn at 90, 99 and 108.
     */
    public final void drawEffectText(ImageRenderer renderer, Font font)
    {
        switch (cardType)
        {
            case 0:
                // Recomputes the same share / playerCount that applyToGame added to the current
                // player.
                textLines = font.wrapText(("Sum up the wealth of all rivals and take the even share.You get " + share / BoardGame.playerCount).toCharArray(), 90);
                break;
            case 1:
                textLines = font.wrapText("Lady of Luck brings you luck for three rounds.".toCharArray(), 90);
                break;
            case 2:
                textLines = font.wrapText("Black Devil brings you bad luck for three rounds. ".toCharArray(), 90);
                break;
            case 3:
                textLines = font.wrapText("Seize the property where you are currently landed on.(Rival\u2019s properties only)".toCharArray(), 90);
                break;
            case 4:
                textLines = font.wrapText("The current premise is elevated by one level. ".toCharArray(), 90);
                break;
            case 5:
                textLines = font.wrapText("The current premise is depreciated by one level. ".toCharArray(), 90);
                break;
            case 6:
                textLines = font.wrapText("Stay at the current space for one round.".toCharArray(), 90);
                break;
            case 7:
                textLines = font.wrapText("Slide from the jail. (Automatic)".toCharArray(), 90);
        }
        for (int i = 0; i < textLines.length; i++)
        {
            font.drawString(renderer, 43, 74 + ((60 - textLines.length * 9) / 2) + i * 9, textLines[i]);
        }
    }

    /**
     * Last card type and effect id applied. Each draw method switches on one of them.
     */
    public byte cardType;
    public byte effectId;
    /**
     * Total rival cash summed by card type 0, kept for its message.
     */
    int share;
    String detail;
    /**
     * Wrapped lines shared by both draw methods and overwritten by each call that matches a case.
     */
    String[] textLines;
}
