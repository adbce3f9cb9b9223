/*
 * Drives the Repton MIDlet through the Phone helper, reading and writing fields of its GameState,
 * LevelLoader and other classes by name to steer the game and check it. Most steps pair a key with
 * waitScreen, which blocks until screenState reaches a given number and the fade-in has finished,
 * so each assertion runs on a settled screen. The level helper skips the menus by writing a next
 * level and next state and then clearing fadingIn. The play helper turns a string of directions
 * into held keys and waits on playerDirection, so each move starts, and usually ends, before the
 * next. Screenshots are saved and also scanned for light or coloured pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReptonTest {

    /** Starts Repton from the launcher and waits for its splash. */
    private static Object start() {
        Object midlet = Phone.start("Repton");
        // Every test starts here, so each can rely on the splash (state 8) being fully faded in;
        // the wait is bounded at 8000.
        waitScreen(8);
        return midlet;
    }

    private static Class<?> gs() {
        return Phone.type("GameState");
    }

    /**
     * Every game check in this class reads a GameState int through this helper.
     */
    private static int gi(String field) {
        return Phone.getInt(gs(), field);
    }

    /** Waits until the screen has faded in. */
    private static void waitScreen(int state) {
        // All three conditions must hold at once. Checking the state alone could return while the
        // new screen is still fading in, so a key sent next could be lost or a screenshot caught
        // half drawn.
        Phone.waitFor("screen " + state, () -> (Boolean) Phone.get(gs(), "fadingIn") && gi("screenState") == state
                && gi("fadeLevel") >= 256, 8000);
    }

    private static void fire(int next) {
        // FIRE is one key event, and waitScreen then blocks until screen next is fully shown, so
        // the caller can send its next key at once.
        Phone.key(Phone.FIRE);
        waitScreen(next);
    }

    /** Skips the splash and opens the main menu item (0 Select level, 1 Practice, 2 Credits, 3 Quit). */
    private static void menu(int item, int next) {
        // FIRE on the splash leads to state 0, the main menu, with the cursor on item 0.
        fire(0);
        // Each DOWN moves one item from item 0. For example, menu(2, 13) presses DOWN twice to
        // reach Credits and then expects screen 13.
        for (int i = 0; i < item; i++) {
            Phone.key(Phone.DOWN);
        }
        fire(next);
    }

    /** Jumps to a level, as the select screen and practice menu do through state 65. */
    private static void level(int level) {
        // Four lives are set first, so a test that loses one still has some left.
        Phone.set(gs(), "livesLeft", 4);
        Phone.set(gs(), "nextLevel", (byte) level);
        Phone.set(gs(), "nextState", (byte) 65);
        // nextLevel and nextState are written before fadingIn is cleared, so the transition that
        // clearing it starts already finds both in place.
        Phone.set(gs(), "fadingIn", false);
        // Negative levels are the practice levels, which show their help screen (12) first and
        // enter the game (4) only on FIRE; levels 0 and up go straight to 4.
        waitScreen(level < 0 ? 12 : 4);
        if (level < 0) {
            fire(4);
        }
    }

    /** Plays moves U D L R; "+" holds the next key during the move, as the shuffle needs. */
    private static void play(String moves) {
        for (int i = 0; i < moves.length(); i++) {
            char c = moves.charAt(i);
            // A '+' only marks that the previous move is not waited out, so it is skipped here.
            if (c == '+') {
                continue;
            }
            // U, D, L and R give 1 to 4, matching playerDirection, which is 0 between moves. Any
            // other letter gives index -1, and the array lookup throws
            // ArrayIndexOutOfBoundsException.
            int dir = "UDLR".indexOf(c) + 1;
            int key = new int[] {Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT}[dir - 1];
            Phone.press(key);
            // The key is held until the game reports that the move has started, so a short tap
            // cannot be missed. The message counts i over '+' characters too.
            Phone.waitFor("move " + i + " of " + moves, () -> gi("playerDirection") == dir, 2000);
            Phone.release(key);
            // Unless a '+' follows, the next press waits until playerDirection is back at 0. In
            // "R+L", R is released once the right move starts and L is pressed at once, so L is
            // held while Repton is still moving.
            if (i + 1 == moves.length() || moves.charAt(i + 1) != '+') {
                Phone.waitFor("end of move", () -> gi("playerDirection") == 0, 2000);
            }
        }
    }

    private static int tile(int x, int y) {
        Class<?> loader = Phone.type("LevelLoader");
        // tiles is stored row by row, so (x, y) sits at y * width + x. The & 63 keeps the low six
        // bits, which also drops the sign extension of the byte.
        return ((byte[]) Phone.get(loader, "tiles"))[y * Phone.getInt(loader, "width") + x] & 63;
    }

    /** Whether the screen shows anything light inside the box. */
    private static boolean lightIn(int x0, int y0, int x1, int y1) {
        java.awt.image.BufferedImage shot = Phone.screenshot();
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int rgb = shot.getRGB(x, y);
                // A pixel counts as light when its three channels sum to more than 500: white
                // gives 765 and passes, while mid grey at 128 each gives 384 and does not. The box
                // is half-open, from x0 to x1 - 1 and from y0 to y1 - 1.
                if ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255) > 500) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void splashLeadsToTheMainMenuWithTheHiScore() {
        start();
        Phone.save("repton-splash");
        assertEquals(8, gi("screenState"));
        fire(0);
        Phone.save("repton-menu");
        assertNotNull(Phone.get(Phone.type("Sprites"), "image"));
        // "Hi-score: 0" at the top right; the first strip (Select level) highlighted green.
        assertTrue(lightIn(100, 1, 176, 16));
        // The sample point works out to x = 37 + 6 + 2 = 45 and y = 59 + 2 = 61, using the integer
        // halves of 75 and 118. That pixel must be strongly green with little red.
        int strip = Phone.screenshot().getRGB((176 - 101) / 2 + 6 + 2, (220 - 102) / 2 + 2);
        assertTrue((strip >> 8 & 255) > 200 && (strip >> 16 & 255) < 100);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        // Four DOWN presses from the first item still give 3, so the main menu's cursor stops at
        // the last item instead of wrapping.
        assertEquals(3, gi("menuSelection"));
        Phone.key(Phone.FIRE);
        // Choosing Quit ends with Game.app cleared to null.
        Phone.waitFor("quit", () -> Phone.get(Phone.type("Game"), "app") == null, 5000);
    }

    @Test
    public void selectLevelOffersOnlyTheLevelsReached() {
        start();
        // maxProgress is written before the menu opens, so the select list offers levels 0 to 2.
        Phone.set(gs(), "maxProgress", (byte) 2);
        menu(0, 6);
        Phone.save("repton-select");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals(2, gi("menuSelection"));
        // Unlike the main menu, this list wraps: DOWN past 2 returns to 0, and UP from 0 goes to
        // 2.
        Phone.key(Phone.DOWN);
        assertEquals(0, gi("menuSelection"));
        Phone.key(Phone.UP);
        assertEquals(2, gi("menuSelection"));
        fire(4);
        assertEquals("Terrapin", Phone.get(Phone.type("LevelLoader"), "levelName"));
    }

    @Test
    public void selectCursorStopsAtTheLastLevelAfterTheGameIsWon() {
        start();
        // With maxProgress at 16 the list still ends at 15, so UP from 0 wraps to 15 and DOWN from
        // there wraps back to 0.
        Phone.set(gs(), "maxProgress", (byte) 16);
        menu(0, 6);
        Phone.key(Phone.UP);
        assertEquals(15, gi("menuSelection"));
        Phone.key(Phone.DOWN);
        assertEquals(0, gi("menuSelection"));
    }

    @Test
    public void practiceMenuStartsEachLevelAfterItsHelp() {
        start();
        menu(1, 7);
        Phone.save("repton-practice");
        String[] names = {"Diamonds", "Rocks", "Monsters", "Shuffle"};
        for (int i = 0; i < 4; i++) {
            // The cursor is expected back on the first entry whenever the practice menu reopens,
            // so i DOWN presses pick level i - 4: Diamonds is -4 and Shuffle is -1.
            for (int k = 0; k < i; k++) {
                Phone.key(Phone.DOWN);
            }
            fire(12);
            assertEquals(i - 4, gi("level"));
            assertEquals(names[i], Phone.get(Phone.type("LevelLoader"), "levelName"));
            Phone.save("repton-help" + i);
            fire(4);
            // Instead of playing the level through, the test sends the game back to the practice
            // menu (7) the same way level() jumps, by setting nextState and clearing fadingIn.
            Phone.set(gs(), "nextState", (byte) 7);
            Phone.set(gs(), "fadingIn", false);
            waitScreen(7);
        }
        // The fifth entry, four presses down, leads back to the main menu.
        for (int k = 0; k < 4; k++) {
            Phone.key(Phone.DOWN);
        }
        fire(0);
    }

    @Test
    public void diamondsPracticeDigsCollectsAndOpensTheSafesWithTheKey() {
        start();
        level(-4);
        assertEquals(6, gi("diamondCount"));
        assertEquals(0x16, tile(2, 3));
        play("URRRRRDD");
        assertEquals(4, gi("diamondCount"));
        assertEquals(6, tile(1, 0));
        assertEquals(1, tile(2, 3));
        assertEquals(20, gi("score"));
        play("DDLLLULDLLUU");
        // A practice level leads straight into the next one.
        waitScreen(12);
        assertEquals(-3, gi("level"));
    }

    @Test
    public void rocksRollOffCurvesAndArePushedSideways() {
        start();
        level(-3);
        play("UUURD");
        assertEquals(4, tile(2, 0));
        play("L");
        // The roll takes some frames, so the test waits for the rock to reach (1, 1) instead of
        // reading the tile at once.
        Phone.waitFor("roll", () -> tile(1, 1) == 4, 2000);
        assertEquals(6, tile(2, 0));
        play("DRRDRRU");
        // Up into a rock is refused; sideways it goes into space, but not into a diamond or brick.
        assertEquals(4, tile(5, 2));
        play("R");
        assertEquals(4, tile(6, 2));
        play("RDULLUURRRRDDD");
        waitScreen(12);
    }

    @Test
    public void aRestingRockIsSafeButOneFallingOnReptonKillsHim() {
        start();
        level(-1);
        // A rock that is only resting must leave deathTimer at 0 after half a second. Holding DOWN
        // then lets the following rock kill Repton.
        Phone.sleep(500);
        assertEquals(0, gi("deathTimer"));
        Phone.press(Phone.DOWN);
        Phone.waitFor("killed by the rock that followed", () -> gi("deathTimer") > 0, 3000);
        Phone.release(Phone.DOWN);
        // A death with lives left shows screen 9. level() set four lives, so one death leaves 3,
        // and FIRE restarts Repton at tile (1, 1).
        waitScreen(9);
        Phone.save("repton-lifelost");
        assertEquals(3, gi("livesLeft"));
        fire(4);
        assertEquals(1, gi("playerTileX"));
        assertEquals(1, gi("playerTileY"));
    }

    @Test
    public void theShuffleMovesARockOffReptonsHead() {
        start();
        level(-1);
        play("R+L");
        assertEquals(4, tile(0, 1));
        assertEquals(6, tile(1, 2));
        play("DDDUUURRRRRRR+LDDD");
        // The last practice level leads into level 0.
        waitScreen(4);
        assertEquals(0, gi("level"));
    }

    @Test
    public void eggsHatchIntoMonstersThatChaseAndAreFlattenedByRocks() {
        start();
        level(-2);
        assertEquals(1, gi("monsterCount"));
        play("R");
        // actors is read once. The later waits read fields of its first element, which the test
        // expects to stay the same object through hatching and flattening.
        Object[] actors = (Object[]) Phone.get(gs(), "actors");
        // A state of 32 or more marks the egg as hatched. Once the rock lands, the state is below
        // 32 again and monsterCount drops to 0.
        Phone.waitFor("hatch", () -> Phone.getInt(actors[0], "state") >= 32, 2000);
        assertEquals(3, Phone.getInt(actors[0], "x"));
        Phone.waitFor("climb", () -> Phone.getInt(actors[0], "y") < 6, 3000);
        play("LR");
        Phone.waitFor("flattened", () -> gi("monsterCount") == 0, 2000);
        assertTrue(Phone.getInt(actors[0], "state") < 32);
        assertEquals(50, gi("score"));
    }

    @Test
    public void aMonsterCatchingReptonKillsHim() {
        start();
        level(-2);
        // With one life, the catch leads to the game-over screen 10 instead of the lost-life
        // screen 9.
        Phone.set(gs(), "livesLeft", 1);
        play("R");
        Phone.save("repton-monster");
        Phone.waitFor("caught", () -> gi("deathTimer") > 0, 8000);
        waitScreen(10);
        Phone.save("repton-gameover");
    }

    @Test
    public void levelCompleteShowsTheTimeAndLeadsToTheNextLevel() {
        start();
        Phone.set(gs(), "maxProgress", (byte) 0);
        level(0);
        // frameTicks is read twice: above 60 once the banner has opened, and above 300 on the
        // complete screen.
        Phone.waitFor("banner open", () -> gi("frameTicks") > 60, 3000);
        Phone.save("repton-banner");
        assertTrue(lightIn(50, 18, 126, 34));
        play("RRRRRRRDDLLLLLLLDDRRRRR");
        waitScreen(2);
        Phone.save("repton-complete");
        assertTrue(gi("frameTicks") > 300);
        // Completing level 0 raises maxProgress from 0 to 1.
        assertEquals(1, gi("maxProgress"));
        Phone.sleep(600);
        fire(4);
        assertEquals("Chameleon", Phone.get(Phone.type("LevelLoader"), "levelName"));
    }

    @Test
    public void theLastLevelLeadsToTheEndingAndANewHiScoreIsSaved() {
        start();
        level(15);
        play("LRLRRLRURRRLLLLLLLL");
        waitScreen(2);
        Phone.sleep(600);
        // After the last level's complete screen (2), FIRE leads to the ending (14) and, once that
        // has run, to screen 11, where the score has become the high score.
        fire(14);
        Phone.save("repton-ending");
        Phone.sleep(2100);
        fire(11);
        int score = gi("score");
        assertEquals(score, gi("highScore"));
        // A second launch reads back both highScore and maxProgress (16, one past the last level),
        // so both were kept across launches.
        start();
        assertEquals(score, gi("highScore"));
        assertEquals(16, gi("maxProgress"));
    }

    @Test
    public void statusScreenLeadsToTheMapTheGameALostLifeAndTheMenu() {
        start();
        level(1);
        // In the game the FIRE action is ignored; a key without a game action opens the status screen.
        Phone.key(Phone.FIRE);
        Phone.sleep(300);
        // The state is still 4 after 300, so FIRE changed nothing.
        assertEquals(4, gi("screenState"));
        Phone.key(Phone.SOFT1);
        waitScreen(1);
        // The status screen is expected to open on item 2 each time. From there, DOWN then FIRE
        // gives the map (5), FIRE alone the game (4), UP then FIRE a lost life (9, lives 4 to 3),
        // and UP twice then FIRE the main menu (0).
        assertEquals(2, gi("menuSelection"));
        Phone.save("repton-status");
        Phone.key(Phone.DOWN);
        fire(5);
        Phone.save("repton-map");
        fire(4);
        Phone.key(Phone.SOFT1);
        waitScreen(1);
        fire(4);
        Phone.key(Phone.SOFT1);
        waitScreen(1);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        waitScreen(9);
        assertEquals(3, gi("livesLeft"));
        fire(4);
        Phone.key(Phone.SOFT1);
        waitScreen(1);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        fire(0);
    }

    @Test
    public void creditsScrollAndFireReturnsToTheMenu() {
        start();
        menu(2, 13);
        Phone.press(Phone.DOWN);
        // DOWN is held rather than tapped, so the text keeps scrolling until screenOffsetY passes
        // 20.
        Phone.waitFor("scroll", () -> gi("screenOffsetY") > 20, 3000);
        Phone.release(Phone.DOWN);
        Phone.save("repton-credits");
        fire(0);
    }

    @Test
    public void aResumeRereadsTheArchiveAndKeepsOneGameLoop() {
        Object midlet = start();
        level(3);
        // The loops found under ByteCodec are counted before the resume so the count can be
        // compared after it.
        int loops = Phone.loops("ByteCodec").size();
        // Calling startApp again on the running MIDlet acts as a resume: the archive is read again
        // (lastLevel back at 15), and the game returns to the splash (8).
        Phone.call(midlet, "startApp");
        assertEquals(15, gi("lastLevel"));
        waitScreen(8);
        menu(0, 6);
        Phone.screenshot();
        Phone.sleep(300);
        // A screenshot and a short sleep let the menu run before the loops are counted again. The
        // count must match, so the resume started no second loop.
        assertEquals(loops, Phone.loops("ByteCodec").size());
    }
}
