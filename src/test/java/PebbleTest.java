/*
 * Drives the Pebble MIDlet end to end in a headless MicroEmulator through Phone. Each test starts
 * the game from the launcher, steps it by keys and soft-key commands, and polls PbCore's nState
 * and nMode by reflection, because the game moves on its own thread. Rule tests call the game's
 * Ball and Maths classes directly, or set fields such as nAim, nPower and nMode to stage a shot.
 * Paper is a Graphics that only records each drawn string with its x and font, so paint output can
 * be checked as text. title() must run first in each test, since it sets pb, which every game
 * helper reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 002_part, the MIDlet Pebble: its jobs through the suite as the emulator starts it, then its rules. */
public class PebbleTest {

    // PbCore's states and game modes
    private static final int TITLE = 2, MENU = 3, SUBMENU = 4, GAME = 5, PAUSE = 6, SCORE = 7, HELP = 8, EXIT = 9,
            TITLE_Q = 11;
    /**
     * These are compared with nMode, while the states above are compared with nState; the numbers
     * overlap (POWER and TITLE are both 2), so a check must read the right field.
     */
    private static final int SELECT = 0, DIRECT = 1, POWER = 2, SHOT = 3, BONUS = 4, AI = 5, WIN = 6, LOSE = 7,
            TIE = 8, ALLWIN = 9;

    /**
     * title() replaces this on each start, because Phone.start loads the suite afresh; until then
     * any helper would read a PbCore that is no longer shown.
     */
    private Object pb;

    // ---- the jobs ----

    @Test
    public void loadingScreenThenTitle() {
        title();
        // A positive nProgress shows the loading screen ran before the title appeared.
        assertTrue("the loading screen was drawn", Phone.getInt(pb, "nProgress") > 0);
        assertTrue(paintUntil("PRESS ANY KEY").has("PRESS ANY KEY"));
        assertEquals(Arrays.asList("Menu", "Exit"), Phone.commands());
        // '#' is not a game key here, so this checks that any key leaves the title.
        Phone.key('#');
        waitState(MENU);
        Phone.command("Start");
        waitState(SUBMENU);
        Phone.command("Title");
        waitState(TITLE);
        Phone.command("Menu");
        waitState(MENU);
        Phone.command("Start");
        Phone.command("Title");
        Phone.command("Exit");
        // Exit on the title ends Pebble, so the current MIDlet stops being Pebble.
        waitFor("Exit on the title quitting at once", () -> !isPebble());
    }

    @Test
    public void mainMenuPlayHelpScoreExit() {
        title();
        Phone.key(Phone.FIRE);
        waitState(MENU);
        Paper p = paint();
        assertTrue(p.has("PLAY") && p.has("HELP") && p.has("SCORE") && p.has("EXIT"));
        // Four DOWN presses from PLAY with four entries: the wait passes only if the cursor stops
        // on EXIT, index 3, rather than wrapping back to PLAY.
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.DOWN);
        }
        waitFor("EXIT chosen", () -> Phone.getInt(pb, "nMenuIndex") == 3);
        Phone.key(Phone.FIRE);
        waitState(EXIT);
        Phone.command("NO");
        waitState(MENU);
        // From EXIT, one UP reaches SCORE; the next UP below reaches HELP, and two more from HELP
        // must rest on PLAY.
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        waitState(SCORE);
        Phone.key(Phone.FIRE);
        waitState(MENU);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        waitState(HELP);
        Phone.key(Phone.FIRE);
        waitState(MENU);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        waitState(SUBMENU);
    }

    @Test
    public void modeSelectStartsStageOne() {
        title();
        game(0);
        assertEquals(0, Phone.getInt(pb, "nType"));
        assertEquals(1, Phone.getInt(pb, "nStage"));
        assertEquals(SELECT, mode());
        // Each side starts with eight pebbles.
        assertEquals(8, Phone.getInt(pb, "nWhiteCnt"));
        assertEquals(8, Phone.getInt(pb, "nRedCnt"));
        Phone.save("pebble-stage1");
        // Title asks first; YES confirms the return.
        Phone.command("Title");
        Phone.command("YES");
        waitState(TITLE);
        game(1);
        assertEquals(1, Phone.getInt(pb, "nType"));
        assertEquals(1, Phone.getInt(pb, "nStage"));
    }

    @Test
    public void playATurnByKeys() {
        play(0);
        // A weight of 0 takes a pebble off the board, so pebble 1 (index 0) cannot be picked.
        weight(0, 0);
        weight(13, 0); // the red between pebble 2 and red 9 is gone
        // '1' names the dead pebble at index 0 and '9' is past the eight whites, so neither key
        // may leave SELECT.
        Phone.key('1');
        Phone.key('9');
        assertEquals("only a live pebble 1-8 is picked", SELECT, mode());
        Phone.key('2');
        waitFor("pebble 2 picked", () -> mode() == DIRECT);
        // Key '2' maps to index 1, and a fresh pick aims at 270, straight up.
        assertEquals(1, Phone.getInt(pb, "nSelectIndex"));
        assertEquals(270, Phone.getInt(pb, "nAim"));
        Phone.press(Phone.LEFT);
        waitFor("aim to the left", () -> aim() < 270);
        Phone.release(Phone.LEFT);
        int left = aim();
        Phone.press(Phone.RIGHT);
        waitFor("aim to the right", () -> aim() > left);
        Phone.release(Phone.RIGHT);
        // Lets the released key settle before the aim is overwritten.
        Phone.sleep(200);
        Phone.set(pb, "nAim", 270); // straight up at red 9
        int[][] reds = reds();
        Phone.press(Phone.FIRE);
        waitFor("the gauge charging", () -> mode() == POWER && Phone.getInt(pb, "nPower") >= 50);
        Phone.release(Phone.FIRE);
        // Eight reds, less red 13 zeroed above and red 9 knocked out, leaves 6.
        waitFor("red 9 knocked out", () -> Phone.getInt(pb, "nRedCnt") == 6);
        assertEquals(0, weight(9));
        waitFor("the computer's reply", () -> {
            int[][] now = reds();
            // Rows 1 and 5 are balls 9 and 13; copying their old rows makes only a move by a
            // remaining red count as the computer's reply.
            now[1] = reds[1]; // reds 9 and 13, out now
            now[5] = reds[5];
            return mode() == SELECT && !Arrays.deepEquals(reds, now);
        });
        Phone.save("pebble-after-turn");
        int[][] before = reds();
        // Setting the timer directly makes the wait expect the computer to move without a shot
        // from this side, and the clock to restart below 20.
        Phone.set(pb, "nTimer", 183);
        waitFor("the timer handing the turn to the computer",
                () -> mode() == SELECT && !Arrays.deepEquals(before, reds()));
        assertTrue(Phone.getInt(pb, "nTimer") < 20);
    }

    @Test
    public void bonusBallsAddAPebbleAndAWeight() {
        play(0);
        weight(0, 0);
        // Index 16 is a bonus ball; knocking it off brings back the pebble emptied just above.
        headOn(3, 16);
        waitFor("the bonus shown", () -> mode() == BONUS);
        assertEquals("the extra pebble fills the empty slot", 1, weight(0));
        assertEquals(8, Phone.getInt(pb, "nWhiteCnt"));
        assertEquals(0, weight(16));
        // A fresh game, so the first bonus does not carry into the second check.
        play(0);
        headOn(3, 17);
        waitFor("the bonus shown", () -> mode() == BONUS);
        assertEquals("extra weight", 2, weight(3));
        // Slot 1 of nBonusIndex records which pebble, here 3, got the weight bonus.
        assertEquals(3, ((int[]) Phone.get(pb, "nBonusIndex"))[1]);
        Phone.save("pebble-bonus");
    }

    @Test
    public void resultsWinDrawGameOver() {
        play(0);
        // One white against one red, so a single knock-out decides the stage.
        only(0, 8);
        headOn(0, 8);
        waitFor("YOU WIN", () -> mode() == WIN);
        assertTrue(paint().has("YOU WIN"));
        Phone.save("pebble-win");
        Phone.key(Phone.FIRE);
        waitFor("stage 2", () -> mode() == SELECT && Phone.getInt(pb, "nStage") == 2);
        assertEquals(8, Phone.getInt(pb, "nRedCnt"));
        // Stage 2 reds start at weight 2.
        assertEquals(2, weight(13));

        // With both last pebbles gone, NORMAL counts a draw and replays the stage with eight
        // whites again.
        graze();
        waitFor("DRAW", () -> mode() == TIE);
        assertTrue(paint().has("DRAW"));
        Phone.key(Phone.FIRE);
        waitFor("stage 2 again", () -> mode() == SELECT && Phone.getInt(pb, "nStage") == 2);
        assertEquals(8, Phone.getInt(pb, "nWhiteCnt"));

        only(0, 8);
        // Angle 90 points down the screen, since y grows downward and 270 is up.
        shoot(0, 90, 89); // the last pebble down off the board
        waitFor("GAME OVER", () -> mode() == LOSE);
        Paper p = paint();
        // WIN 1 counts the one stage won before the loss.
        assertTrue(p.has("GAME OVER") && p.has("WIN 1"));
        Phone.save("pebble-game-over");
        Phone.key(Phone.FIRE);
        waitState(TITLE);

        // The same graze in HARDCORE ends as a loss, not a draw.
        game(1); // HARDCORE has no draw
        graze();
        waitFor("GAME OVER", () -> mode() == LOSE);
    }

    @Test
    public void recordKeepsTheHighestStageWon() {
        play(0);
        Phone.set(pb, "nHighStage", 0);
        Phone.set(pb, "nStage", 5);
        only(0, 8);
        headOn(0, 8);
        waitFor("YOU WIN", () -> mode() == WIN);
        // The emulator runs with in-memory RMS, so the record survives a MIDlet restart within the
        // same JVM.
        title(); // the record store outlives the MIDlet
        assertEquals(5, Phone.getInt(pb, "nHighStage"));
        // FIRE opens the menu on PLAY; two DOWN presses reach SCORE.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        waitState(SCORE);
        Paper p = paint();
        assertTrue(p.has("5") && p.has("WIN"));
        Phone.save("pebble-score");
        // Back on the menu with the cursor still on SCORE, two UP presses reach PLAY.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        waitState(SUBMENU);
        game(0);
        Phone.set(pb, "nStage", 3);
        only(0, 8);
        headOn(0, 8);
        waitFor("YOU WIN", () -> mode() == WIN);
        assertEquals("a lower stage keeps the record", 5, Phone.getInt(pb, "nHighStage"));
    }

    @Test
    public void helpHasThreePages() {
        title();
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        waitState(HELP);
        // The text each page is expected to show, indexed by page.
        String[] first = {"A one on one", "from the screen", "Press on"};
        // UP on the first page must leave the index at 0.
        Phone.key(Phone.UP);
        for (int page = 0; page < 3; page++) {
            int n = page;
            waitFor("help page " + page, () -> Phone.getInt(pb, "nHelpIndex") == n);
            assertTrue(paint().has(first[page]));
            Phone.save("pebble-help" + page);
            Phone.key(Phone.DOWN);
        }
        // The last DOWN pressed on page 2 must not move past it.
        Phone.sleep(100);
        assertEquals(2, Phone.getInt(pb, "nHelpIndex"));
        Phone.key(Phone.UP);
        waitFor("page 2", () -> Phone.getInt(pb, "nHelpIndex") == 1);
        Phone.key(Phone.FIRE);
        waitState(MENU);
    }

    @Test
    public void pauseResumeAndConfirms() {
        play(0);
        Phone.command("Pause");
        waitState(PAUSE);
        assertTrue(paint().has("PAUSE"));
        // A tick already under way when the pause came may still change the timer, so the reading
        // is taken after it ends.
        Phone.sleep(400); // a tick begun before the pause
        int timer = Phone.getInt(pb, "nTimer");
        Phone.sleep(600);
        assertEquals("the clock stands while paused", timer, Phone.getInt(pb, "nTimer"));
        Phone.command("Exit");
        waitState(EXIT);
        Paper p = paint();
        assertTrue(p.has("Would you") && p.has("like to quit?"));
        Phone.command("NO");
        waitState(PAUSE);
        Phone.command("Resume");
        waitState(GAME);

        // The emulator's own pause moves the game to PAUSE, as a call interrupting the phone
        // would.
        MIDletBridge.getMIDletAccess().pauseApp();
        waitState(PAUSE);
        try {
            MIDletBridge.getMIDletAccess().startApp();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        assertSame("startApp after a pause keeps the game", pb, Phone.current());
        Phone.command("Resume");
        waitState(GAME);

        Phone.command("Title");
        waitState(TITLE_Q);
        // Two spaces follow "to" in the drawn string, and has() needs the exact string.
        assertTrue(paint().has("Return to  "));
        Phone.save("pebble-title-q");
        Phone.command("NO");
        waitState(GAME);
        Phone.command("Title");
        Phone.command("YES");
        waitState(TITLE);
        Phone.key(Phone.FIRE);
        waitState(MENU);
        Phone.command("Exit");
        waitState(EXIT);
        Phone.command("YES");
        waitFor("quit", () -> !isPebble());
    }

    // ---- the rules ----

    /** A head-on hit sends the struck pebble straight on, in each of the 16 sectors. */
    @Test
    public void collisionSectorsAllRoundTheCircle() throws Throwable {
        title();
        Constructor<?> made = Phone.type("Ball").getDeclaredConstructor();
        made.setAccessible(true);
                for (int k = 0; k < 16; k++) {
            // Aims at the middle of sector k: k=0 gives round(11.25)=11, and k=1 gives
            // round(33.75)=34.
            int heading = (int) Math.round(22.5 * k + 11.25);
            double r = Math.toRadians(heading);
            Object a = made.newInstance();
            Object b = made.newInstance();
            Phone.call(a, "set", 50, 50, 1);
            // b sits 10 units from a along the heading, so a meets it dead centre.
            Phone.call(b, "set", 50 + (int) Math.round(10 * Math.cos(r)), 50 + (int) Math.round(10 * Math.sin(r)), 1);
            Phone.call(a, "setMove", 40, heading);
            assertEquals(Boolean.TRUE, Phone.call(a, "collide", b));
            assertEquals("sector " + k, heading, Phone.getInt(b, "nAngle"));
        }
    }

    /** root rounds to the nearest whole root; getAngle holds for a long vertical drop. */
    @Test
    public void mathsRootRoundsToNearestAndLongDropsAreVertical() {
        title();
        Class<?> maths = Phone.type("Maths");
        // Pairs of input and expected root: 6 gives 2 (about 2.45), 7 gives 3 (about 2.65), and
        // 110 gives 10 while 111 gives 11.
        int[][] roots = {{5, 2}, {6, 2}, {7, 3}, {12, 3}, {13, 4}, {16, 4}, {110, 10}, {111, 11}};
        for (int[] r : roots) {
            assertEquals("root " + r[0], r[1], Phone.call(maths, "root", r[0]));
        }
        // A drop of 500 straight down is 90 and straight up is 270, the same convention that
        // shoot() uses.
        assertEquals(90, Phone.call(maths, "getAngle", 0, 0, 0, 500));
        assertEquals(270, Phone.call(maths, "getAngle", 0, 500, 0, 0));
        assertEquals(45, Phone.call(maths, "getAngle", 0, 0, 500, 500));
    }

    @Test
    public void bonusOfTheDecidingShotIsClearedForTheNextStage() {
        play(0);
        only(0, 8);
        Phone.set(ball(0), "nExp", 1); // this knock-out raises its weight
        headOn(0, 8);
        waitFor("YOU WIN", () -> mode() == WIN);
        // The deciding knock-out set bBonus on the winning shot.
        assertTrue((Boolean) Phone.get(pb, "bBonus"));
        Phone.key(Phone.FIRE);
        waitFor("stage 2", () -> Phone.getInt(pb, "nStage") == 2);
        assertFalse((Boolean) Phone.get(pb, "bBonus"));
        // Moving to the next stage resets every bonus slot to -1.
        assertEquals("[-1, -1, -1]", Arrays.toString((int[]) Phone.get(pb, "nBonusIndex")));
    }

    @Test
    public void allClearCountsThirteenStagesWon() {
        play(0);
        // Stage 13 is the last; winning it shows ALL CLEAR instead of YOU WIN.
        Phone.set(pb, "nStage", 13);
        only(0, 8);
        headOn(0, 8);
        waitFor("ALL CLEAR", () -> mode() == ALLWIN);
        Paper p = paint();
        assertTrue(p.has("ALL CLEAR"));
        // On failure, the message lists every string drawn.
        assertTrue(p.texts.toString(), p.has("WIN 13"));
        assertEquals(13, Phone.getInt(pb, "nHighStage"));
        Phone.save("pebble-all-clear");
        Phone.key(Phone.FIRE);
        waitState(TITLE);
    }

    /** drawText centres each text on its x in the font it draws it in, the result texts and the WH/RED strip. */
    @Test
    public void textsAreCentredInTheFontTheyAreDrawnIn() {
        play(0);
        // Forcing LOSE makes paint draw the game-over texts without playing a game out.
        Phone.set(pb, "nMode", LOSE);
        Paper p = paint();
        p.centred("GAME OVER", 56);
        p.centred("WIN 0", 56);
        p.centred("WH: 8", 27);
        p.centred("RED: 8", 85);
    }

    // ---- helpers ----

    /** Starts Pebble from the launcher and waits for its title. */
    private void title() {
        Phone.start("Pebble");
        // PbCore lives in the emulator's MIDlet class loader, so it is matched by class name
        // rather than as a type.
        waitFor("the title", () -> Phone.current() != null && Phone.current().getClass().getName().equals("PbCore")
                && Phone.getInt(Phone.current(), "nState") == TITLE);
        pb = Phone.current();
    }

    /** From the title or the mode select into a game: 0 NORMAL, 1 HARDCORE. */
    private void game(int type) {
        // From the title, game() walks through the menu; otherwise it expects to be on the mode
        // select already.
        if (state() == TITLE) {
            Phone.key(Phone.FIRE);
            waitState(MENU);
            Phone.key(Phone.FIRE);
            waitState(SUBMENU);
        }
        // UP lands on NORMAL and DOWN on HARDCORE.
        Phone.key(type == 1 ? Phone.DOWN : Phone.UP);
        Phone.key(Phone.FIRE);
        waitState(GAME);
    }

    private void play(int type) {
        title();
        game(type);
    }

    private static boolean isPebble() {
        return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Pebble");
    }

    private int state() {
        return Phone.getInt(pb, "nState");
    }

    private int mode() {
        return Phone.getInt(pb, "nMode");
    }

    private int aim() {
        return Phone.getInt(pb, "nAim");
    }

    private void waitState(int s) {
        waitFor("state " + s, () -> state() == s);
    }

    private static void waitFor(String what, Phone.Condition c) {
        // Every wait in these tests allows eight seconds.
        Phone.waitFor(what, c, 8000);
    }

    private Object ball(int i) {
        // The tests treat indices 0-7 as whites, 8-15 as reds and 16 onward as bonus balls.
        return ((Object[]) Phone.get(pb, "ball"))[i];
    }

    private int weight(int i) {
        return Phone.getInt(ball(i), "nWeight");
    }

    private void weight(int i, int w) {
        Phone.set(ball(i), "nWeight", w);
    }

    /** Positions and weights of the red pebbles. */
    private int[][] reds() {
        // Row i is ball 8+i, so rows line up between snapshots for Arrays.deepEquals.
        int[][] r = new int[8][];
        for (int i = 0; i < 8; i++) {
            Object b = ball(8 + i);
            r[i] = new int[] {Phone.getInt(b, "nX"), Phone.getInt(b, "nY"), weight(8 + i)};
        }
        return r;
    }

    /** Leaves only these pebbles of the 16 on the board. */
    private void only(int... live) {
        for (int i = 0; i < 16; i++) {
            final int n = i;
            if (Arrays.stream(live).noneMatch(l -> l == n)) {
                // Weight 0 is what takes a pebble off the board.
                weight(i, 0);
            }
        }
    }

    /** Puts the shooter 12 under the target at the right edge and fires it straight up at full power. */
    private void headOn(int shooter, int target) {
        // Math.max brings a target back with weight 1 if it was zeroed; otherwise its weight is
        // kept.
        Phone.call(ball(target), "set", 100, 20, Math.max(1, weight(target)));
        Phone.call(ball(shooter), "set", 100, 32, weight(shooter));
        shoot(shooter, 270, 89);
    }

    /** The last pebble grazes the last red: both leave the board. */
    private void graze() {
        only(0, 8);
        // The shooter sits 11 right of and 5 below the red, so the hit glances and both pebbles
        // leave the board.
        Phone.call(ball(8), "set", 45, 25, 1);
        Phone.call(ball(0), "set", 56, 30, 1);
        shoot(0, 270, 89);
    }

    /** Fires a pebble as the release of OK does, with the aim and power given. */
    private void shoot(int i, int angle, int power) {
        Phone.set(pb, "nSelectIndex", i);
        Phone.set(pb, "nAim", angle);
        Phone.set(pb, "nPower", power);
        // nMode is set last, so the selection, aim and power are already in place when the game
        // loop sees SHOT.
        Phone.set(pb, "nMode", SHOT);
        waitFor("the shot", () -> mode() != SHOT);
    }

    private Paper paint() {
        Paper p = new Paper();
        // paint runs on the test thread, with Paper, outside the emulator's repaint cycle.
        Phone.call(pb, "paint", p);
        return p;
    }

    /** The title's text blinks: paints until it shows. */
    private Paper paintUntil(String s) {
        Paper p = paint();
        // At most four paints, enough to catch the blink's visible phase.
        for (int i = 0; i < 3 && !p.has(s); i++) {
            p = paint();
        }
        return p;
    }

    /** A Graphics that draws nothing and keeps each string written on it, with its x and font. */
    private static class Paper extends Graphics {
        /**
         * texts, xs and fonts are parallel lists: entry i of each belongs to the same drawString
         * call.
         */
        final List<String> texts = new ArrayList<String>();
        final List<Integer> xs = new ArrayList<Integer>();
        final List<Font> fonts = new ArrayList<Font>();
        private Font font = Font.getDefaultFont();
        private int color;

        boolean has(String s) {
            return texts.contains(s);
        }

        /** The last copy of s (drawText draws the coloured one last) is centred on x in its own font. */
        void centred(String s, int x) {
            int i = texts.lastIndexOf(s);
            assertTrue(s + " in " + texts, i >= 0);
            // Left x plus half the width is the centre: a string 32 wide drawn at 40 is centred on
            // 56.
            assertEquals(s + " centred", x, xs.get(i) + fonts.get(i).stringWidth(s) / 2);
        }

        /**
         * y and the anchor are dropped; the checks use only the text, x and font.
         */
        public void drawString(String s, int x, int y, int anchor) {
            texts.add(s);
            xs.add(x);
            fonts.add(font);
        }

        public void setFont(Font f) {
            font = f;
        }

        public Font getFont() {
            return font;
        }

        public void setColor(int rgb) {
            color = rgb;
        }

        public int getColor() {
            return color;
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            // A null image here means a picture failed to load.
            assertNotNull("an image to draw", img);
        }
    }
}
