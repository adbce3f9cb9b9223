/*
 * Drives the Estates board game in an emulator through the Phone helper, reading and setting
 * fields of the canvas, its menu, the game, the board and the players by reflection, and counting
 * glyph-ink pixels in screenshots. The helpers chain the app states, 0 the sound prompt, 1 the
 * splash, 2 the press-any-key screen and 3 the main menu, into a new game in app state 11, whose
 * own state runs story 4, map 1, character 0 and play 2. Tests then stage a situation directly,
 * setting tokens, owners, cards, rolls and phases, and check how the game resolves it. Each helper
 * looks its object up again on every call, so a restarted MIDlet or a reloaded game is picked up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;

/** 003_part, the board game (MIDlet Estates): one test per job of issue 6, then the mended slips. */
public class BoardGameTest {

    // ---- helpers ----

    private static Object canvas() {
        return Phone.current();
    }

    private static int app() {
        return Phone.getInt(canvas(), "currentState");
    }

    private static Object menu() {
        return Phone.get(canvas(), "menu");
    }

    private static String[] items() {
        return (String[]) Phone.get(menu(), "menuItems");
    }

    private static Object game() {
        return Phone.get(canvas(), "game");
    }

    private static int g(String field) {
        return Phone.getInt(game(), field);
    }

    private static Object board() {
        return Phone.get(game(), "board");
    }

    private static Object player(int seat) {
        return ((Object[]) Phone.get(game(), "players"))[seat];
    }

    private static int p(int seat, String field) {
        return Phone.getInt(player(seat), field);
    }

    // Fields, not getters: after about 15 reflective calls of one method the JVM generates an
    // accessor class that the MIDlet class loader cannot link.
    private static int pState(int seat) {
        return p(seat, "state");
    }

    private static int badge(int seat) {
        return p(seat, "badge");
    }

    private static Vector<?> cards(int seat) {
        return (Vector<?>) Phone.get(player(seat), "cards");
    }

    private static int[] cells() {
        // cells maps each path position to a board cell numbered row by row, 16 to a row; place
        // and objectAt decode it as column cell % 16 and row cell / 16.
        return (int[]) Phone.get(board(), "cells");
    }

    private static byte[] owners() {
        return (byte[]) Phone.get(board(), "owners");
    }

    private static void until(String what, Phone.Condition c) {
        // The staged waits share this 8-second ceiling; the longer AI, victory and jail waits call
        // Phone.waitFor directly.
        Phone.waitFor(what, c, 8000);
    }

    private static void waitApp(int state) {
        until("app state " + state, () -> app() == state);
    }

    private static void waitPhase(int phase) {
        until("phase " + phase, () -> g("phase") == phase);
    }

    /** Starts the game and passes the sound prompt and splash to the main menu. */
    private static void toTitle() {
        Phone.start("Estates");
        pastSplash(Phone.SOFT1);
    }

    /** Answers the sound prompt with the soft key (SOFT1 yes, SOFT2 no) and passes the splash. */
    private static void pastSplash(int answer) {
        waitApp(0);
        Phone.key(answer);
        waitApp(1);
        // Without this the helper would sit through the whole splash, as
        // soundPromptSplashAndPressAnyKey does on purpose.
        Phone.set(menu(), "counter", 20); // the splash's last tick
        waitApp(2);
        Phone.key(Phone.FIRE);
        waitApp(3);
    }

    /** Moves through a menu list to the item and fires it. */
    private static void choose(String item) {
        // A missing item gives -1 and fails with the whole list in the message; the loops below
        // then step the selection one key at a time toward the target.
        int target = Arrays.asList(items()).indexOf(item);
        assertTrue(item + " in " + Arrays.toString(items()), target >= 0);
        while (Phone.getInt(menu(), "selected") > target) Phone.key(Phone.LEFT);
        while (Phone.getInt(menu(), "selected") < target) Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
    }

    /** New game on map 0 with the first character, waiting for the human's first turn. */
    private static void toPlay() {
        toTitle();
        newGame();
    }

    private static void newGame() {
        choose("New game");
        waitApp(11);
        // The story screen, state 4, does not come up every time, so either state is accepted and
        // SOFT1 skips the story when it is there.
        until("story or map select", () -> g("state") == 4 || g("state") == 1);
        if (g("state") == 4) Phone.key(Phone.SOFT1);
        until("map select", () -> g("state") == 1);
        // FIRE takes the map and then the character under the cursor, which start at map 0 and the
        // first character.
        Phone.key(Phone.FIRE);
        until("character select", () -> g("state") == 0);
        Phone.key(Phone.FIRE);
        // Phase 0 of play state 2 is the start of the human's turn.
        until("play", () -> g("state") == 2 && g("phase") == 0);
    }

    /** Puts a token on a cell, as if it had walked there. */
    private static void place(int seat, int tile) {
        // For example cell 37 is column 5, row 2, so the token goes to x 110 and y 44 on the
        // 22-pixel grid.
        int cell = cells()[tile];
        Phone.set(player(seat), "tile", tile);
        Phone.set(player(seat), "x", cell % 16 * 22);
        Phone.set(player(seat), "y", cell / 16 * 22);
    }

    /** The human walks from tile to target as after a roll. */
    private static void walk(int from, int target) {
        place(0, from);
        // Phase 7 walks the token from tile to targetTile; the wait ends when the landing phase
        // takes over, which the caller then asserts.
        Phone.set(player(0), "targetTile", target);
        Phone.set(game(), "phase", (byte) 7);
        until("walk", () -> g("phase") != 7);
    }

    /** The object type on a path position, 0 for none. */
    private static int objectAt(int tile) {
        int cell = cells()[tile];
        // Each entry holds the type at 0 and a position at 1 and 2 in a unit that × 22 / 16 turns
        // into pixels: o[1] = 80 gives 110, column 5.
        for (int[] o : (int[][]) Phone.get(board(), "objects"))
            if (o[1] * 22 / 16 == cell % 16 * 22 && o[2] * 22 / 16 == cell / 16 * 22) return o[0];
        return 0;
    }

    /** First path position after the start holding: -1 an unowned property, 0 nothing, else that object. */
    private static int find(int what) {
        // solid marks property positions, owned or not; owners holds -1 where there is no owner.
        boolean[] solid = (boolean[]) Phone.get(board(), "solid");
        int[] l = (int[]) Phone.get(board(), "yellowStar"), r = (int[]) Phone.get(board(), "redStar");
        for (int i = 1; i < cells().length; i++) {
            // The search starts at 1, past the start point, and object searches also pass over the
            // cells at index 0 of yellowStar and redStar.
            if (what == -1 ? solid[i] && owners()[i] == -1
                    : !solid[i] && objectAt(i) == what && cells()[i] != l[0] && cells()[i] != r[0]) return i;
        }
        throw new AssertionError("no cell " + what);
    }

    private static void openMenu() {
        Phone.key(Phone.FIRE);
        // The action menu is subPhase 6 of phase 1.
        until("action menu", () -> g("phase") == 1 && g("subPhase") == 6);
    }

    /** Pixels of glyph ink (the font sheets' colour) in a screen box. */
    private static int ink(int x0, int y0, int x1, int y1) {
        BufferedImage shot = Phone.screenshot();
        int n = 0;
        // Counts over [x0, x1) × [y0, y1) of a screenshot taken at the call, so each check sees
        // the screen as it is then.
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                if ((shot.getRGB(x, y) & 0xFFFFFF) == 0x141428) n++;
        return n;
    }

    private static void forget(String store) {
        try {
            // deleteRecordStore is static, so it is called on the RecordStore class; the exception
            // for a store that is not there is ignored.
            Phone.call(Phone.type("javax.microedition.rms.RecordStore"), "deleteRecordStore", store);
        } catch (RuntimeException e) {
            // not there
        }
    }

    // ---- jobs ----

    @Test
    public void soundPromptSplashAndPressAnyKey() {
        Phone.start("Estates");
        waitApp(0);
        // Some glyph ink below y 80 counts as the prompt being drawn.
        assertTrue("prompt text", ink(0, 80, 176, 208) > 0);
        Phone.key(Phone.SOFT2); // NO
        waitApp(1);
        // SOFT2 answers no, so sound stays off.
        assertEquals(false, Phone.call(Phone.type("SoundManager"), "isSoundEnabled"));
        until("splash ends by itself", () -> app() == 2);
        until("Press Any Key blinks on", () -> ink(0, 150, 176, 170) > 0);
        Phone.save("board-title");
        Phone.key('7');
        waitApp(3);
    }

    @Test
    public void soundOnMakesTheTitleAndMapTonesFromSoundDatSoundOffNone() throws Exception {
        toTitle();
        assertTone(0);
        newGame();
        assertTone(2); // map 0: level + 2
        // Starting again and answering no must leave all six sound slots null after a new game.
        Phone.start("Estates");
        pastSplash(Phone.SOFT2);
        newGame();
        assertEquals(Arrays.asList(new Object[6]), Arrays.asList(sounds()));
    }

    private static Object[] sounds() {
        return (Object[]) Phone.get(Phone.type("SoundManager"), "sounds");
    }

    /** Sound i is made from entry i of sound.dat (an entry count, count + 1 offsets, then the data) and plays. */
    private static void assertTone(int i) throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream("003_part/src/main/resources/sound.dat"));
        // The entry count comes first and count + 1 offsets follow, so entry i spans offsets[i] to
        // offsets[i + 1].
        int[] offsets = new int[in.readInt() + 1];
        for (int k = 0; k < offsets.length; k++) offsets[k] = in.readInt();
        byte[] entry = new byte[offsets[i + 1] - offsets[i]];
        // skip counts from where the stream stands, the end of the offset table; with 6 entries
        // that table ends at byte 4 + 7 × 4 = 32, so entry i is read from byte 32 + offsets[i].
        in.skip(offsets[i]);
        in.readFully(entry);
        in.close();
        Object sound = sounds()[i];
        assertArrayEquals(entry, (byte[]) Phone.get(sound, "data"));
        assertEquals(true, Phone.get(sound, "playing"));
    }

    @Test
    public void mainMenuListsItsItemsAndExitEnds() {
        Phone.start("Estates");
        // The Characters store is deleted before the main menu is built, and the list checked
        // below has no Continue entry.
        forget("Characters");
        pastSplash(Phone.SOFT1);
        assertArrayEquals(new String[]{"New game", "High scores", "Setting", "Instructions", "About"}, items());
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals(2, Phone.getInt(menu(), "selected"));
        Phone.save("board-menu");
        Object c = canvas();
        // SOFT2 on the main menu ends the MIDlet, which shows as the current displayable changing.
        Phone.key(Phone.SOFT2);
        until("the MIDlet ends", () -> canvas() != c);
    }

    @Test
    public void settingsFromTheTitleSwitchSound() {
        toTitle();
        boolean before = (Boolean) Phone.call(Phone.type("SoundManager"), "isSoundEnabled");
        choose("Setting");
        waitApp(4);
        Phone.key(Phone.FIRE);
        // FIRE flips the setting at once and the item's text follows it; leaving with SOFT2 keeps
        // the flipped value.
        assertEquals(before ? "Sound OFF" : "Sound ON", items()[0]);
        Phone.key(Phone.SOFT2);
        waitApp(3);
        assertEquals(!before, Phone.call(Phone.type("SoundManager"), "isSoundEnabled"));
    }

    @Test
    public void pauseMenuSettingsBackToTitleAndResume() {
        toPlay();
        Object game = game();
        Phone.key(Phone.SOFT2);
        // SOFT2 during play opens the pause menu, app state 6; its Setting screen is app state 5,
        // not the title's 4.
        waitApp(6);
        assertArrayEquals(new String[]{"Resume game", "Setting", "Back to title"}, items());
        Phone.save("board-pause");
        choose("Setting");
        waitApp(5);
        Phone.key(Phone.SOFT2);
        waitApp(6);
        choose("Back to title");
        // Once a game has been left for the title, the main menu starts with Resume game.
        waitApp(3);
        assertEquals("Resume game", items()[0]);
        choose("Resume game");
        waitApp(11);
        // Resuming hands back the very game object that was paused, still in play state 2.
        assertSame(game, game());
        assertEquals(2, g("state"));
    }

    @Test
    public void highScoresShowTheTable() {
        toTitle();
        choose("High scores");
        waitApp(7);
        // One list row per high-score entry.
        assertEquals(((short[]) Phone.call(Phone.get(canvas(), "assets"), "getHighScores")).length, items().length);
        assertTrue(ink(0, 100, 176, 160) > 0);
        Phone.save("board-scores");
        Phone.key(Phone.SOFT2);
        waitApp(3);
    }

    @Test
    public void instructionsScrollAndAboutShows() {
        toTitle();
        choose("Instructions");
        waitApp(8);
        assertTrue(items().length > 20);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.sleep(700); // a released key does not repeat
        assertEquals(2, Phone.getInt(menu(), "selected"));
        Phone.key(Phone.UP);
        assertEquals(1, Phone.getInt(menu(), "selected"));
        Phone.save("board-instructions");
        Phone.key(Phone.SOFT2);
        waitApp(3);
        choose("About");
        waitApp(9);
        assertTrue(items().length > 3);
        assertTrue(ink(0, 20, 176, 195) > 0);
        Phone.key(Phone.SOFT2);
        waitApp(3);
    }

    @Test
    public void storyScrollsAndSkips() {
        toTitle();
        Phone.set(Phone.get(canvas(), "assets"), "unlockedLevels", 1);
        choose("New game");
        waitApp(11);
        // messageLines being set means the story text has been laid out, so the scroll below has
        // lines to move over.
        until("story", () -> g("state") == 4 && Phone.get(game(), "messageLines") != null);
        Phone.key(Phone.DOWN);
        // One DOWN moves the story by one line.
        assertEquals(1, g("scrollOffset"));
        Phone.save("board-story");
        Phone.key(Phone.SOFT1);
        until("map select", () -> g("state") == 1);
    }

    @Test
    public void mapSelectWrapsOverUnlockedMapsAndBack() {
        toTitle();
        Object assets = Phone.get(canvas(), "assets");
        Phone.set(assets, "unlockedLevels", 1);
        choose("New game");
        waitApp(11);
        Phone.key(Phone.SOFT1);
        until("map select", () -> g("state") == 1);
        Phone.key(Phone.LEFT);
        // Only map 0 is open, so LEFT from map 0 has no other map to move to.
        assertEquals(0, g("mapIndex")); // maps 1 and 2 locked
        // The count is read on each key press, so raising it to 3 takes effect on the next RIGHT.
        Phone.set(assets, "unlockedLevels", 3);
        Phone.key(Phone.RIGHT);
        assertEquals(2, g("mapIndex"));
        Phone.save("board-maps");
        Phone.key(Phone.FIRE);
        until("character select", () -> g("state") == 0);
        // The board loaded for the chosen map has that map's index as its level.
        assertEquals(2, Phone.getInt(board(), "level"));
        Phone.key(Phone.SOFT2);
        until("map select", () -> g("state") == 1);
        // SOFT2 backs out one step at a time: characters to maps, then maps to the main menu.
        Phone.key(Phone.SOFT2);
        waitApp(3);
    }

    @Test
    public void characterSelectGivesEachSeatItsOwnToken() {
        toTitle();
        choose("New game");
        waitApp(11);
        if (g("state") == 4) Phone.key(Phone.SOFT1);
        until("map select", () -> g("state") == 1);
        Phone.key(Phone.FIRE);
        until("character select", () -> g("state") == 0);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.DOWN);
        // RIGHT and DOWN from the first character land on index 4.
        assertEquals(4, g("charIndex"));
        Phone.save("board-characters");
        Phone.key(Phone.FIRE);
        until("play", () -> g("state") == 2);
        // The human's token takes the chosen character's colour id, and the three AI seats get
        // three other, distinct ones.
        assertEquals(4, p(0, "colorId"));
        int a = p(1, "colorId"), b = p(2, "colorId"), c = p(3, "colorId");
        assertTrue(a != 4 && b != 4 && c != 4 && a != b && b != c && a != c);
    }

    @Test
    public void cursorMovesAndTheInfoBarDescribesItsCell() {
        toPlay();
        assertTrue("START POINT in the info bar", ink(0, 186, 176, 208) > 0);
        // The absolute cursor x is cursorX plus 22 pixels per scrolled view column; the wait also
        // needs cursorX on the 22-pixel grid, so a cursor still sliding does not pass.
        int x = g("cursorX") + 22 * g("viewCol");
        Phone.key(Phone.RIGHT);
        until("cursor a tile right", () -> g("cursorX") + 22 * g("viewCol") == x + 22 && g("cursorX") % 22 == 0);
        Phone.save("board-play");
    }

    @Test
    public void diceDoublesWalkPastStartAndBuy() {
        toPlay();
        int last = cells().length - 1;
        // Standing on last - 1 and rolling 2 + 2 moves to (last - 1 + 4) mod (last + 1) = 2, over
        // the start point.
        place(0, last - 1);
        openMenu();
        Phone.key(Phone.FIRE); // DICE
        // Both dice are set to 2 right after DICE, and the walk then uses these values.
        Phone.set(game(), "rollA", 2);
        Phone.set(game(), "rollB", 2);
        until("walk over START to tile 2", () -> p(0, "tile") == 2 && g("phase") != 7 && g("phase") != 1);
        // 5200 is the 5000 a seat starts with plus 200 for passing START.
        assertEquals(5200, p(0, "cash"));
        assertEquals(true, Phone.get(game(), "extraRoll"));
        assertEquals(2, g("phase")); // the buy prompt
        // The price is read from the board before buying, as baseScore of tile 2.
        int price = ((Number) Phone.call(board(), "baseScore", 2)).intValue();
        Phone.save("board-buy");
        Phone.key(Phone.FIRE); // YES
        // owners records the buyer's colorId, not the seat number.
        until("bought", () -> owners()[2] == p(0, "colorId"));
        assertEquals(5200 - price, p(0, "cash"));
        // Doubles set extraRoll, so after the purchase the turn returns to phase 0 for seat 0.
        until("doubles roll again", () -> g("phase") == 0);
        assertEquals(0, g("currentPlayer"));
    }

    @Test
    public void levellingUpAndRent() {
        toPlay();
        // rival is simply the next position; its owner is set by hand below.
        int own = find(-1), rival = own + 1;
        owners()[own] = (byte) p(0, "colorId");
        walk(own - 1, own);
        // Landing on one's own property opens phase 11, the level-up prompt.
        assertEquals(11, g("phase"));
        int cost = ((Number) Phone.call(board(), "scoreAt", own)).intValue();
        Phone.key(Phone.FIRE);
        // sizes[own] rising to 2 marks one level gained, paid for with the scoreAt value read
        // before.
        until("levelled", () -> ((byte[]) Phone.get(board(), "sizes"))[own] == 2);
        assertEquals(5000 - cost, p(0, "cash"));
        until("turn passes", () -> g("currentPlayer") != 0);
        // The turn is handed back to the human by hand, so the rent walk starts from phase 0.
        Phone.set(game(), "currentPlayer", 0);
        Phone.set(game(), "phase", (byte) 0);
        owners()[rival] = (byte) p(1, "colorId");
        int rent = ((Number) Phone.call(board(), "groupScore", rival)).intValue();
        int cash = p(0, "cash"), theirs = p(1, "cash");
        walk(own, rival);
        // Rent is groupScore of the rival's cell, moved from seat 0's cash to seat 1's.
        until("rent paid", () -> p(0, "cash") == cash - rent);
        assertEquals(theirs + rent, p(1, "cash"));
    }

    @Test
    public void magicCardsAreListedAndPlayed() {
        toPlay();
        // Card types are strings in the player's cards vector; two cards make a list of two rows.
        cardsAdd(0, "6", "1");
        openMenu();
        Phone.key(Phone.RIGHT);
        // RIGHT from DICE gives menu entry 1, MAGIC CARD, which is offered only while cards are
        // held.
        assertEquals(1, g("menuEntry")); // MAGIC CARD
        Phone.key(Phone.FIRE);
        until("card list", () -> g("subPhase") == 1);
        assertEquals(2, g("listSize"));
        Phone.save("board-cards");
        Phone.key(Phone.FIRE); // the first row: Luck (type 1)
        until("card shown", () -> g("phase") == 3);
        // Playing Luck gives seat 0 badge 2 and uses up that card, leaving one.
        assertEquals(2, badge(0));
        assertEquals(1, cards(0).size());
        Phone.key(Phone.FIRE);
        waitPhase(0);
        openMenu();
        Phone.key(Phone.RIGHT);
        // With a card already played this turn, RIGHT skips MAGIC CARD and lands on entry 2.
        assertEquals("one card a turn", 2, g("menuEntry"));
    }

    @SuppressWarnings("unchecked")
    private static void cardsAdd(int seat, String... types) {
        // The unchecked cast lets strings be added to the player's Vector.
        for (String t : types) ((Vector<Object>) cards(seat)).addElement(t);
    }

    @Test
    public void mapViewAndSellingProperty() {
        toPlay();
        int own = find(-1);
        place(0, own);
        owners()[own] = (byte) p(0, "colorId");
        // landCount is set alongside the owner, so the seat's property count agrees with the
        // board.
        Phone.set(player(0), "landCount", 1);
        openMenu();
        Phone.key(Phone.RIGHT); // MAGIC CARD is skipped without cards
        assertEquals(2, g("menuEntry"));
        Phone.key(Phone.FIRE);
        until("map", () -> g("subPhase") == 3);
        Phone.save("board-map");
        Phone.key(Phone.SOFT2);
        until("menu", () -> g("subPhase") == 6);
        // The sale pays 180% of the cell's groupScore, rounded down by integer division: 100 gives
        // 180, 55 gives 99.
        int value = 180 * ((Number) Phone.call(board(), "groupScore", own)).intValue() / 100;
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals(3, g("menuEntry"));
        Phone.key(Phone.FIRE);
        until("sell list", () -> g("subPhase") == 4);
        // SOFT1 sells the property the sell list shows.
        Phone.key(Phone.SOFT1);
        until("sold", () -> owners()[own] == -1);
        assertEquals(5000 + value, p(0, "cash"));
    }

    @Test
    public void chestJailStarsAndBadges() {
        toPlay();
        int chest = find(1);
        walk(chest - 1, chest);
        // A chest cell opens phase 4; chestTicks above 10 means the card face is up before FIRE.
        assertEquals(4, g("phase"));
        Phone.save("board-chest");
        until("card face", () -> g("chestTicks") > 10);
        Phone.key(Phone.FIRE);
        until("turn passes", () -> g("currentPlayer") != 0 || g("phase") == 0);
        Phone.call(player(0), "setState", (byte) 0); // whatever the card did
        Phone.call(player(0), "setBadge", (byte) 0); // a badge from the card (the Devil refuses the star)
        cards(0).clear();
        // The turn is reset as well, with no extra roll, so the star walk below starts from phase
        // 0 of seat 0.
        Phone.set(game(), "currentPlayer", 0);
        Phone.set(game(), "extraRoll", false);
        Phone.set(game(), "phase", (byte) 0);
        // the yellow star gives the Lady of Luck (badge 3, four turns)
        int[] star = (int[]) Phone.get(board(), "yellowStar");
        int free = find(0);
        // The yellow star is moved onto a free cell so that walking there lands on it.
        star[0] = cells()[free];
        walk(free - 1, free);
        assertEquals(12, g("phase"));
        assertEquals(3, badge(0));
        assertEquals(4, p(0, "timer"));
        // The star's second value reads 1 after the landing.
        assertEquals(1, star[1]);
        Phone.key(Phone.FIRE);
        until("turn passes", () -> g("currentPlayer") != 0);
        // the Lady keeps the human out of jail; without her, jail
        Phone.set(game(), "currentPlayer", 0);
        Phone.set(game(), "phase", (byte) 0);
        int jail = find(3);
        walk(jail - 1, jail);
        assertEquals(15, g("phase"));
        // Clearing the badge and resetting the phase repeats the same landing without her; player
        // state 2 is jail.
        Phone.call(player(0), "setBadge", (byte) 0);
        Phone.set(game(), "phase", (byte) 0);
        walk(jail - 1, jail);
        assertEquals(10, g("phase"));
        assertEquals(2, pState(0));
        Phone.save("board-jail");
        for (int seat = 1; seat < 4; seat++) Phone.call(player(seat), "setState", (byte) 1); // only the human's turns
        Phone.waitFor("released after three turns", () -> pState(0) == 0, 20000);
        // On release the token stands on the board's releaseTile.
        assertEquals(Phone.getInt(board(), "releaseTile"), p(0, "tile"));
    }

    @Test
    public void aiSeatsPlayTheirTurns() {
        toPlay();
        Phone.set(game(), "phase", (byte) 14); // the human's turn ends
        until("AI turn", () -> g("currentPlayer") == 1);
        // The three AI seats play whole turns on their own; 60 seconds covers all three, and at
        // least one of their tokens must have left tile 0.
        Phone.waitFor("back to the human", () -> g("currentPlayer") == 0 && g("phase") == 0, 60000);
        assertTrue(p(1, "tile") + p(2, "tile") + p(3, "tile") > 0);
    }

    @Test
    public void bankruptcyVictoryNameEntryAndUnlock() {
        toPlay();
        Object assets = Phone.get(canvas(), "assets");
        Phone.set(assets, "unlockedLevels", 1);
        // Seats 2 and 3 are taken out and the static playerCount lowered to 2, leaving the human
        // and seat 1.
        Phone.call(player(2), "setState", (byte) 1);
        Phone.call(player(3), "setState", (byte) 1);
        Phone.set(game().getClass(), "playerCount", 2);
        // Seat 1's negative cash makes it bankrupt at its turn.
        Phone.set(player(1), "cash", -5000);
        int lot = find(-1);
        owners()[lot] = (byte) p(1, "colorId");
        Phone.set(game(), "phase", (byte) 14); // the human's turn ends
        Phone.waitFor("victory", () -> g("phase") == 5, 30000);
        assertEquals(1, pState(1));
        // Bankruptcy returns seat 1's property to no owner.
        assertEquals(-1, owners()[lot]);
        Phone.save("board-victory");
        Phone.key(Phone.FIRE);
        until("name entry", () -> g("state") == 3);
        // DOWN turns the first letter from A to B, RIGHT moves to the next letter and UP there
        // wraps A to Z; the third letter stays A, giving BZA.
        Phone.key(Phone.DOWN); // B
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.UP); // Z
        Phone.save("board-name");
        Phone.key(Phone.SOFT1);
        // Winning moves on to map 1 and raises unlockedLevels from 1 to 2.
        until("next map", () -> g("state") == 2 && Phone.getInt(board(), "level") == 1);
        assertEquals(2, Phone.getInt(assets, "unlockedLevels"));
        // The entered name goes to the top row of the high-score names.
        assertEquals("BZA", ((String[]) Phone.call(assets, "getHighScoreNames"))[0]);
    }

    @Test
    public void saveAndContinue() {
        toPlay();
        int lot = find(-1);
        owners()[lot] = (byte) p(2, "colorId");
        Phone.set(player(1), "cash", 1234);
        cardsAdd(0, "5");
        openMenu();
        // LEFT from DICE wraps round to the last entry.
        Phone.key(Phone.LEFT);
        assertEquals(4, g("menuEntry")); // SAVE
        Phone.key(Phone.FIRE);
        // subPhase 5 shows the save is done; the turn then returns to phase 0.
        until("saved", () -> g("subPhase") == 5);
        waitPhase(0);
        Phone.key(Phone.SOFT1); // to the title
        waitApp(3);
        Object before = game();
        // Continue builds a new game object and loads the saved owner, cash and cards into it.
        choose("Continue");
        waitApp(11);
        assertNotSame(before, game());
        until("loaded", () -> g("state") == 2);
        assertEquals(p(2, "colorId"), owners()[lot]);
        assertEquals(1234, p(1, "cash"));
        assertEquals(1, cards(0).size());
    }

    // ---- slips ----

    @Test
    public void nightmarePickerCountsOnlySeatsInPlay() {
        toPlay();
        Phone.call(player(1), "setState", (byte) 1);
        // Seat 1 is out and playerCount is 3, so the picker lists only seats 2 and 3, and its
        // second box is seat 3.
        Phone.set(game().getClass(), "playerCount", 3);
        cardsAdd(0, "2");
        openMenu();
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        until("card list", () -> g("subPhase") == 1);
        // The only card row is the card added above, which opens the rival picker.
        Phone.key(Phone.FIRE);
        until("rival picker", () -> g("subPhase") == 2);
        Phone.key(Phone.RIGHT); // the second box: COM3
        Phone.key(Phone.FIRE);
        assertEquals(1, badge(3));
        // Seat 2 keeps badge 0, so the badge went to the seat in the second box and not to the
        // second seat overall.
        assertEquals(0, badge(2));
    }

    @Test
    public void aiDiceRollUpToSixAsTheHumans() {
        toPlay();
        // RandomUtil's shared generator is replaced by one whose nextInt(n) always returns n - 1,
        // the top of every range.
        Phone.set(Phone.type("RandomUtil"), "random", new java.util.Random() {
            public int nextInt(int n) {
                return n - 1; // the highest face
            }
        });
        Phone.set(game(), "phase", (byte) 14); // the human's turn ends
        until("AI roll", () -> g("currentPlayer") == 1 && g("phase") == 1 && g("subPhase") == 0);
        assertEquals(6, g("rollA"));
        // Each AI die must then show 6, the same top face as a human die.
        assertEquals(6, g("rollB"));
    }

    @Test
    public void oneSlideCardForOneJailEscape() {
        toPlay();
        // Landing on jail with a slide card spends the first "7" and shows it in phase 3; player
        // state stays 0 and the cards left are "1" then "7".
        cardsAdd(0, "7", "1", "7");
        int jail = find(3);
        walk(jail - 1, jail);
        assertEquals(3, g("phase"));
        assertEquals(0, pState(0));
        assertEquals(Arrays.asList("1", "7"), cards(0));
    }

    @Test
    public void edgeClipsOfObjectsAndTheRedStar() throws Exception {
        toPlay();
        Object c = canvas();
        // Stopping the loop and waiting lets the test draw into the renderer without a frame
        // overwriting the buffer.
        Phone.set(c, "running", false);
        Phone.sleep(300);
        Object g = Phone.get(c, "renderer");
        Object buffer = Phone.get(c, "buffer");
        int[] rgb = new int[176 * 208];
        int sheet7 = ImageIO.read(new File("003_part/src/main/resources/7.png")).getRGB(0, 0) & 0xFFFFFF;
        int sheet15 = ImageIO.read(new File("003_part/src/main/resources/15.png")).getRGB(0, 0) & 0xFFFFFF;
        // the start point, cells[0], half off the top: its lower half stays
        int start = cells()[0];
        Phone.call(board(), "draw", g, start % 16 * 22 - 40, start / 16 * 22 + 11);
        Phone.call(buffer, "getRGB", rgb, 0, 176, 0, 0, 176, 208);
        // rgb is row-major with a stride of 176, so rgb[5 × 176 + 45] is x 45, y 5, and must carry
        // sheet 7's corner colour.
        assertEquals(sheet7, rgb[5 * 176 + 45] & 0xFFFFFF);
        // the red star at the bottom edge keeps its 13 px width
        int[] red = (int[]) Phone.get(board(), "redStar");
        // 3 + 9 × 16 = 147 puts the red star in column 3, row 9, whose tile top is at y 198, ten
        // pixels above the 208-pixel bottom.
        red[0] = 3 + 9 * 16;
        red[1] = 0;
        ((int[]) Phone.get(board(), "yellowStar"))[1] = 1;
        Phone.call(board(), "draw", g, 0, 0);
        Phone.call(buffer, "getRGB", rgb, 0, 176, 0, 0, 176, 208);
        // rgb[200 × 176 + 81] is x 81, y 200, inside that clipped tile, and must carry sheet 15's
        // corner colour.
        assertEquals(sheet15, rgb[200 * 176 + 81] & 0xFFFFFF);
    }
}
