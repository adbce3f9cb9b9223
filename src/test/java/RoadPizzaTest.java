/*
 * Launches RoadPizza from the suite launcher and checks its title, instructions, speed form, game
 * and game-over screens, reading and writing the MIDlet class's fields by name through Phone. The
 * game is steered by keys and commands, and by helpers that re-place the player, Gerty or Bob on
 * each check of a wait until a delivery or a death happens. The later tests set the countdown
 * against quitting, a collision in its last second and a level completion, timing each step with
 * sleeps, and run setupLevel on the display's serial thread while the game loop runs. start() sets
 * midlet and game, and every helper shares them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** RoadPizza (006_part), started from the suite's launcher: one test per job, then the mended faults. */
public class RoadPizzaTest {

    /**
     * After a traffic death, any of these messages is accepted.
     */
    private static final List<String> DEATHS = Arrays.asList("SPLATO!", "SQUISHED!", "SQUASHED!", "CHUTNEYED!",
            "AAAAAARGH!", "ROAD PIZZA!", "OOPS!", "EATIN' ASPHALT!");

    private MIDlet midlet;
    /**
     * The MIDlet's own class, which the helpers pass to Phone for every field read and write.
     */
    private Class<?> game;

    // ---- the jobs

    @Test
    public void loadingBarThenTitleWithTrafficAndPlayExit() {
        start();
        // every image loaded: four sheet regions and 25 files, 3 px of bar each
        assertEquals(29 * 3, integer("loadProgress"));
        assertEquals(Arrays.asList("Play", "Exit"), Phone.commands());
        Object title = Phone.current();
        // The positions are copied, so the wait compares the live array against a snapshot rather
        // than against itself.
        int[] x = ((int[]) Phone.get(title, "spriteX")).clone();
        Phone.waitFor("the vehicles to drive", () -> !Arrays.equals(x, (int[]) Phone.get(title, "spriteX")), 2000);
        Phone.save("roadpizza-title");
        BufferedImage shot = Phone.screenshot();
        assertTrue("title background", has(shot, 0x286EBE));
        // Any one of six vehicle colours is enough, since the vehicles on screen vary.
        assertTrue("a vehicle", has(shot, 0xDC1414) || has(shot, 0x960028) || has(shot, 0xF0DC00)
                || has(shot, 0xAAA000) || has(shot, 0x00DCDC) || has(shot, 0x00828C));
    }

    @Test
    public void fireShowsInstructionsUpDownScroll() {
        start();
        Object title = Phone.current();
        Phone.key(Phone.FIRE);
        // FIRE on the title turns the instructions on, and the FIRE below turns them off again.
        assertTrue((Boolean) Phone.get(title, "showInstructions"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.UP);
        // Three DOWN presses and one UP from the top leave the scroll at 2.
        assertEquals(2, Phone.getInt(title, "instructionScroll"));
        Phone.save("roadpizza-instructions");
        assertTrue("the instructions' yellow text", has(Phone.screenshot(), 0xFFFF00));
        Phone.key(Phone.FIRE);
        assertFalse(has(Phone.screenshot(), 0xFFFF00));
    }

    @Test
    public void keyOneOpensSpeedGaugeThatSetsFrameDelayBackReturns() {
        start();
        Displayable title = Phone.current();
        Phone.key('1');
        Phone.waitFor("the speed form", () -> Phone.current() instanceof Form, 3000);
        Gauge gauge = (Gauge) ((Form) Phone.current()).get(0);
        assertEquals("Speed Adjustment", gauge.getLabel());
        assertEquals(10, gauge.getMaxValue());
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        // Two RIGHT presses and FIRE leave the gauge at 8, which the test expects to give a
        // frameDelay of 20.
        assertEquals(8, gauge.getValue());
        assertEquals(20, integer("frameDelay"));
        Phone.save("roadpizza-speed");
        Phone.command("Back");
        // Back returns to the very same title object.
        Phone.waitFor("the title", () -> Phone.current() == title, 3000);
    }

    @Test
    public void playMoveDeliverCollectDoorTrafficGertyBobCountdownHud() {
        play();
        assertEquals(Arrays.asList("Pause", "Quit"), Phone.commands());
        // The door's lane is kept so the last wait can see it change.
        int door = integer("homeLane");
        Phone.press(Phone.UP);
        Phone.waitFor("the player to walk up", () -> integer("playerY") < 90, 2000);
        Phone.release(Phone.UP);
        int time = integer("timeLeft");
        deliver();
        // Each second left is expected to be worth 10 points, with room for the countdown to drop
        // one second between the read and the delivery. With 25 read, any score from 240 to 250
        // passes.
        assertTrue(integer("score") >= (time - 1) * 10 && integer("score") <= time * 10);
        assertEquals(2, integer("pizzasLeft"));
        assertEquals("PIZZA DELIVERED!", Phone.get(game, "messageText"));
        assertFalse(flag("hasPizza"));
        // 0xFF9600 is looked for as the HUD's pizza; right after a delivery it must be absent.
        assertFalse("no pizza in the HUD", has(Phone.screenshot(), 0xFF9600));
        set("playerY", 99);
        // Starting from row 99, walking down picks up a new pizza, which also puts the countdown
        // back at 29 or more.
        Phone.press(Phone.DOWN);
        Phone.waitFor("a new pizza", () -> flag("hasPizza"), 2000);
        Phone.release(Phone.DOWN);
        assertEquals("GOT NEW PIZZA!", Phone.get(game, "messageText"));
        assertTrue(integer("timeLeft") >= 29);
        assertTrue("the HUD's pizza", has(Phone.screenshot(), 0xFF9600));
        Phone.save("roadpizza-play");

        // Lives go from 3 to 2 after traffic, to 1 after Gerty, back to 3 by hand, to 2 after Bob
        // and to 1 when time runs out. respawned waits for each death to end before the next
        // begins.
        hit("traffic");
        assertTrue(DEATHS.contains(Phone.get(game, "messageText")));
        assertEquals(2, integer("lives"));
        respawned();
        hit("gerty");
        assertEquals("BUSTED!", Phone.get(game, "messageText"));
        respawned();
        set("lives", 3);
        hit("bob");
        assertEquals("EATEN ALIVE!", Phone.get(game, "messageText"));
        respawned();
        set("timeLeft", 2);
        Phone.waitFor("the countdown", () -> flag("playerDead"), 3000);
        assertEquals("OUT OF TIME!", Phone.get(game, "messageText"));
        assertEquals(1, integer("lives"));
        // The door changes lane on its own; the wait allows up to 20000.
        Phone.waitFor("the door to move", () -> integer("homeLane") != door, 20000);
    }

    @Test
    public void levelCompleteBonusNextLevelFasterMoreTraffic() {
        play();
        set("pizzasLeft", 1);
        // With one pizza left, this delivery completes level 1: level rises to 2 at once, and the
        // bonus takes the score past 1000.
        deliver();
        assertEquals("LEVEL 1 COMPLETE", Phone.get(game, "messageText"));
        assertEquals(2, integer("level"));
        assertTrue(integer("score") > 1000);
        Phone.save("roadpizza-level-complete");
        Phone.waitFor("level 2", () -> !flag("levelComplete"), 5000);
        assertEquals(2, integer("laneCount"));
        // Read after the complete message, level 2's countdown stands at 24 or 25.
        assertTrue(integer("timeLeft") > 23 && integer("timeLeft") <= 25);
        assertEquals(5, integer("pizzasLeft"));
        set("level", 4);
        set("pizzasLeft", 1);
        // Jumping to level 4 and completing it opens level 5, with three lanes at speed 3.
        deliver();
        Phone.waitFor("level 5", () -> !flag("levelComplete"), 5000);
        assertEquals(3, integer("laneCount"));
        assertEquals(3, integer("laneSpeed"));
    }

    @Test
    public void pauseStopsTheGameResumeGoesOnQuitReturnsToTitle() {
        play();
        Displayable canvas = Phone.current();
        Phone.command("Pause");
        // Each sleep is longer than one countdown second, so a running timer would have moved.
        Phone.sleep(1100);
        int time = integer("timeLeft"), x = ((int[][]) Phone.get(game, "trafficX"))[0][0];
        // While paused, UP must leave the player on its starting row 97.
        Phone.key(Phone.UP);
        Phone.sleep(1100);
        assertEquals(time, integer("timeLeft"));
        assertEquals(x, ((int[][]) Phone.get(game, "trafficX"))[0][0]);
        assertEquals(97, integer("playerY"));
        // Pause is a toggle: the second command starts the countdown and the traffic again.
        Phone.command("Pause");
        Phone.waitFor("the countdown", () -> integer("timeLeft") < time, 2000);
        assertNotEquals(x, ((int[][]) Phone.get(game, "trafficX"))[0][0]);
        Phone.command("Quit");
        Phone.waitFor("the title", () -> Phone.current() != canvas, 3000);
        assertEquals(Arrays.asList("Play", "Exit"), Phone.commands());
    }

    @Test
    public void gameOverShowsHighScoresStoredAgainQuitExit() {
        play();
        set("lives", 1);
        set("score", 7777);
        // With one life and a score of 7777, the Gerty hit ends the game with a new top entry.
        hit("gerty");
        Phone.waitFor("the high scores", () -> flag("showHighScores"), 8000);
        assertEquals(7777, ((int[]) Phone.get(game, "highScores"))[0]);
        assertEquals(0, integer("highScoreRank"));
        // loadHighScores reads the stored table back, so the score was written out as well as kept
        // in the field.
        assertEquals(7777, ((int[]) Phone.call(midlet, "loadHighScores"))[0]);
        Phone.save("roadpizza-game-over");
        assertTrue(Phone.commands().containsAll(Arrays.asList("Again", "Quit")));
        Phone.command("Again");
        // Again restarts at once with 3 lives and a score of 0.
        assertEquals(3, integer("lives"));
        assertEquals(0, integer("score"));
        assertFalse(flag("gameOver"));
        Phone.command("Quit");
        Phone.waitFor("the title", () -> Phone.commands().equals(Arrays.asList("Play", "Exit")), 3000);
        Phone.command("Exit");
        // Exit returns to the launcher's list.
        Phone.waitFor("the launcher", () -> Phone.current() instanceof javax.microedition.lcdui.List, 3000);
    }

    // ---- the mended faults

    @Test
    public void resumeAfterPauseAppKeepsTheGameGoing() throws Exception {
        play();
        Displayable canvas = Phone.current();
        // pauseApp and startApp are called through the emulator's MIDletAccess, the same path the
        // platform uses, not through reflection.
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        access.startApp();
        // The same canvas stays current, and its countdown keeps falling.
        assertSame(canvas, Phone.current());
        int time = integer("timeLeft");
        Phone.waitFor("the countdown", () -> integer("timeLeft") < time, 2000);
    }

    @Test
    public void quitStopsTheCountdown() {
        play();
        set("lives", 1);
        set("score", 8888);
        // tick() lines up the next second; with timeLeft then at 1, that second would end the game
        // on the last life, but Quit comes first.
        tick();
        set("timeLeft", 1);
        Phone.command("Quit");
        Phone.sleep(1500);
        // 1500 later, the last life and the 8888 score are untouched: there is no game over, and
        // nothing has reached the high scores.
        assertEquals(1, integer("lives"));
        assertFalse(flag("gameOver"));
        assertNotEquals(8888, ((int[]) Phone.get(game, "highScores"))[0]);
        Phone.command("Play");
        // Play starts a new game whose countdown is running again.
        Phone.waitFor("a new countdown", () -> integer("timeLeft") < 30, 2000);
    }

    @Test
    public void dyingInTheLastSecondCostsOneLife() {
        play();
        // With one second left, the Gerty hit and then the end of the countdown must cost one life
        // only, so lives end at 2 and the message stays BUSTED!.
        tick();
        set("timeLeft", 1);
        hit("gerty");
        Phone.sleep(1500);
        assertEquals(2, integer("lives"));
        assertEquals("BUSTED!", Phone.get(game, "messageText"));
    }

    @Test
    public void countdownWaitsForACollisionInItsLastSecond() {
        play();
        tick();
        set("timeLeft", 1);
        // a collision costs its life with the MIDlet's lock held, as updateWorld holds it; the second ends meanwhile
        synchronized (midlet) {
            // The 1300 sleep is longer than the second left, so the countdown's second ends while
            // the lock is held. The assertions after show that this expiry took no second life and
            // did not replace the message.
            Phone.sleep(1300);
            Phone.call(midlet, "killPlayer", "BUSTED!", 50, 0);
        }
        Phone.sleep(500);
        assertEquals(2, integer("lives"));
        assertEquals("BUSTED!", Phone.get(game, "messageText"));
    }

    @Test
    public void countdownRestsThroughLevelComplete() {
        play();
        set("pizzasLeft", 1);
        // Completing the level with one second left must not let the countdown kill: 1500 later
        // lives stay at 3 and playerDead is false.
        tick();
        set("timeLeft", 1);
        deliver();
        Phone.sleep(1500);
        assertEquals(3, integer("lives"));
        assertFalse(flag("playerDead"));
    }

    @Test
    public void levelUpNeverLeavesTheGameLoopMoreLanesThanTraffic() {
        play();
        set("frameDelay", 0);
        // With frameDelay at 0 the loop runs without pause, so the setupLevel calls meet its
        // frames as often as possible.
        Thread loop = (Thread) Phone.get(midlet, "gameThread");
        Runnable setupLevel = () -> Phone.call(midlet, "setupLevel");
        // Runs up to 300 rounds and stops early once the game thread has died, in which case the
        // final assertion fails.
        for (int n = 0; n < 300 && loop.isAlive(); n++) {
            // back to one lane while the loop idles (setupLevel ends the pause), then up to two while it runs
            set("paused", true);
            Phone.sleep(3);
            set("level", 1);
            // onPaintThread blocks until each setupLevel has finished, so the two calls never
            // overlap each other, only the game loop.
            onPaintThread(setupLevel);
            set("level", 2);
            onPaintThread(setupLevel);
        }
        assertTrue("the game loop died", loop.isAlive());
    }

    // ---- helpers

    /** Starts RoadPizza from the launcher and waits for its title (returnToTitle sets the command listener last). */
    private void start() {
        midlet = Phone.start("RoadPizza");
        assertEquals("RoadPizza", midlet.getClass().getName());
        game = midlet.getClass();
        // Two things must both hold: the images are loaded (sceneryLoader cleared), and the
        // title's listener is the MIDlet, so Play and Exit are handled.
        Phone.waitFor("the title", () -> Phone.get(game, "sceneryLoader") == null
                && Phone.call(Phone.current(), "getCommandListener") == midlet, 10000);
    }

    private void play() {
        start();
        Phone.command("Play");
        // The game screen is recognised by its class name, RoadPizza$GameCanvas.
        Phone.waitFor("the game", () -> Phone.current().getClass().getName().equals("RoadPizza$GameCanvas"), 3000);
    }

    /** Waits for the countdown's next second, so that the next one is about a second away. */
    private void tick() {
        int time = integer("timeLeft");
        // Gives up after 2000 if the countdown is not running.
        Phone.waitFor("a second", () -> integer("timeLeft") != time, 2000);
    }

    /** Walks up through the open door, Gerty kept clear of it. */
    private void deliver() {
        // The count read before the walk is the target, and the wait ends once pizzasLeft falls
        // below it.
        int pizzas = integer("pizzasLeft");
        Phone.press(Phone.UP);
        Phone.waitFor("the delivery", () -> {
            if (integer("pizzasLeft") < pizzas) {
                return true;
            }
            // On every check, the player is put back at row 30, 3 to the right of the door's drop
            // x, and Gerty is moved to the side away from it: 80 when the door is left of 48, else
            // 0. For example, a door at 20 puts the player at x 23 and Gerty at 80.
            int door = ((int[]) Phone.get(game, "pizzaDropXs"))[integer("homeLane")];
            set("gertyX", door < 48 ? 80 : 0);
            set("playerX", door + 3);
            set("playerY", 30);
            return false;
        }, 3000);
        Phone.release(Phone.UP);
    }

    /** Puts the player in the way of the first vehicle of lane 0, Gerty or Bob until it costs a life. */
    private void hit(String what) {
        Phone.waitFor(what, () -> {
            if (flag("playerDead")) {
                return true;
            }
            // The player is placed one to the right of lane 0's first vehicle. Gerty and Bob are
            // set at x 40 with the player at 38, on rows 32 and 62. Each check repeats this until
            // the game marks the player dead.
            if (what.equals("traffic")) {
                set("playerY", ((int[][]) Phone.get(game, "trafficY"))[0][0]);
                set("playerX", ((int[][]) Phone.get(game, "trafficX"))[0][0] + 1);
            } else if (what.equals("gerty")) {
                set("gertyX", 40);
                set("playerY", 32);
                set("playerX", 38);
            } else {
                set("bobX", 40);
                set("playerY", 62);
                set("playerX", 38);
            }
            return false;
        }, 10000);
    }

    private void respawned() {
        Phone.waitFor("the respawn", () -> !flag("playerDead"), 5000);
    }

    private void onPaintThread(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs r on the display's event thread, taking turns with painting and key
        // handling; the latch lets the test wait until it has run.
        Display.getDisplay(midlet).callSerially(() -> {
            r.run();
            done.countDown();
        });
        try {
            // Fails if r has not run within 2 seconds; an interrupt is rethrown unchecked.
            assertTrue(done.await(2, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean has(BufferedImage shot, int rgb) {
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                // The mask drops alpha, so only an exact RGB match counts.
                if ((shot.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    private int integer(String field) {
        return Phone.getInt(game, field);
    }

    private boolean flag(String field) {
        return (Boolean) Phone.get(game, field);
    }

    private void set(String field, Object value) {
        Phone.set(game, field, value);
    }
}
