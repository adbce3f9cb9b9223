/*
 * Drives the Application MIDlet in an emulator through the Phone helper, pressing keys and
 * soft-key commands and reading the canvas's current screen and Screen's statics by reflection.
 * Screenshots are checked by counting pixels of one colour. Exit, hide and pause are judged by
 * whether Screen.frameCounter stops rising and, for exit, whether the loop thread ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Set;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** 004_part, the MIDlet Application: title menu, gameplay screen, soft keys, exit and pause. */
public class ApplicationTest {

    /**
     * Filled by start, so state and stopped only work once start has run in the test.
     */
    private static Class<?> screen;

    private static MIDlet start() {
        MIDlet midlet = Phone.start("Application");
        screen = Phone.type("Screen");
        // A frameCounter above 2 shows the update loop has run a few frames, so the title is live
        // before any key is sent.
        Phone.waitFor("the title running", () -> Phone.getInt(screen, "frameCounter") > 2, 5000);
        return midlet;
    }

    private static String showing() {
        return Phone.get(Phone.type("GameCanvas"), "screen").getClass().getName();
    }

    private static int state(String field) {
        return Phone.getInt(screen, field);
    }

    private static boolean flag(String field) {
        return (Boolean) Phone.get(Phone.type("GameLayout"), field);
    }

    private static void waitForScreen(String name) {
        // The name alone is not enough: while transitionStep is 0 or more the canvas still holds
        // the old screen, so the wait also needs the transition over.
        Phone.waitFor(name, () -> showing().equals(name) && state("transitionStep") < 0, 3000);
    }

    /** From the title: moves the cursor down to item i and presses FIRE. */
    private static void choose(int item) {
        // Moves are relative, so choose reaches the item only when the cursor starts at 0, as it
        // does right after start; from item 1, choose(1) reaches item 2.
        for (int i = 0; i < item; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
    }

    private static int count(BufferedImage image, int rgb) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void titleShowsTheMenuAndTheArrowsMoveIt() {
        start();
        assertEquals("TitleScreen", showing());
        BufferedImage shot = Phone.screenshot();
        Phone.save("application-title");
        // The background must cover more pixels than a hundred rows 176 wide.
        assertTrue("title background", count(shot, 0x000040) > 176 * 100);
        assertTrue("soft-key bar", count(shot, 0x5E0000) > 176 * 5);
        assertTrue("cursor and chosen item", count(shot, 0xFFFF00) > 10);
        Object title = Phone.get(Phone.type("GameCanvas"), "screen");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        // Two DOWN presses from 0 give (0 + 1) % 4 = 1, then 2.
        assertEquals(2, Phone.getInt(title, "selected"));
        // UP moves the cursor up, and does not select Sound.
        Phone.key(Phone.UP);
        assertEquals(1, Phone.getInt(title, "selected"));
        assertFalse(flag("sfxOn"));
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        // From 1, UP gives (1 + 3) % 4 = 0, then (0 + 3) % 4 = 3, so the menu wraps.
        assertEquals("wraps to Exit", 3, Phone.getInt(title, "selected"));
    }

    @Test
    public void musicAndSoundToggle() {
        start();
        choose(1);
        assertTrue(flag("musicOn"));
        Phone.waitFor("the loop playing", () -> state("soundState") == 0, 2000);
        Phone.sleep(600);
        // After 600 ms the clip is still 0 because the title's update keeps refreshing
        // soundTimestamp while musicOn is set.
        assertEquals("the loop is kept going", 0, state("soundState"));
        Phone.key(Phone.FIRE);
        assertFalse(flag("musicOn"));
        Phone.waitFor("the loop stopped", () -> state("soundState") == -1, 2000);
        choose(1);
        assertTrue(flag("sfxOn"));
        Phone.key(Phone.FIRE);
        assertFalse(flag("sfxOn"));
    }

    @Test
    public void playOpensGameplayAfterTheTransitionAndTheCursorMoves() {
        start();
        // choose(2) turns sfxOn on, and the two UP presses return the cursor to Play, so FIRE on
        // the gameplay screen can queue clip 1 later.
        choose(2);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the transition", () -> state("transitionStep") > 0, 2000);
        assertEquals("TitleScreen", showing());
        waitForScreen("GameplayScreen");
        assertEquals(20, state("state"));
        Object play = Phone.get(Phone.type("GameCanvas"), "screen");
        Phone.save("application-gameplay");
        // RIGHT moves the cursor, and does not leave for the title.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.DOWN);
        assertEquals("GameplayScreen", showing());
        // RIGHT then DOWN from (0, 0) give (1, 1), within the grid enter computed.
        assertEquals(1, Phone.getInt(play, "cursorX"));
        assertEquals(1, Phone.getInt(play, "cursorY"));
        Phone.key(Phone.FIRE);
        // Either the queued or the playing clip 1 passes, since the sound thread may not have
        // started it yet.
        Phone.waitFor("the effect", () -> state("soundState") == 1 || state("pendingSound") == 1, 1000);
    }

    @Test
    public void theLeftSoftKeyGoesBackToTheTitle() {
        start();
        Phone.key(Phone.FIRE);
        waitForScreen("GameplayScreen");
        // In full screen MicroEmulator sends the soft keys raw, as -6 and -7.
        Phone.key(Phone.SOFT1);
        waitForScreen("TitleScreen");
        assertEquals(0, state("state"));
    }

    @Test
    public void softKeyCommandsReachTheScreenAsKeys() {
        start();
        Phone.key(Phone.DOWN);
        // The Select command reaches pressKey as FIRE; with the cursor on item 1 it turns the
        // music on.
        Phone.command("Select");
        assertTrue(flag("musicOn"));
        Phone.key(Phone.UP);
        Phone.command("Select");
        waitForScreen("GameplayScreen");
        Phone.command("Back");
        waitForScreen("TitleScreen");
    }

    @Test
    public void exitEndsTheMidletAndItsLoop() {
        // Threads already running are taken away, so only the new MIDlet's loop is counted.
        Set<Thread> before = Phone.loops("Application");
        MIDlet midlet = start();
        Set<Thread> loop = Phone.loops("Application");
        loop.removeAll(before);
        assertEquals("one loop thread", 1, loop.size());
        // choose(3) lands on Exit; FIRE sets nextState 10, and the title's dispose then sets
        // exiting.
        choose(3);
        Phone.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 3000);
        assertTrue("the update loop told to end", (Boolean) Phone.get(midlet.getClass(), "exiting"));
        stopped("after the exit");
        Phone.waitFor("the loop thread ended", () -> !loop.iterator().next().isAlive(), 3000);
    }

    /** Checks that the update loop has stopped; returns its frame count. */
    private static int stopped(String when) {
        // The first wait lets a frame in progress finish; frameCounter must then stay the same
        // across the next 400 ms.
        Phone.sleep(300);
        int frames = state("frameCounter");
        Phone.sleep(400);
        assertEquals("no updates " + when, frames, state("frameCounter"));
        return frames;
    }

    @Test
    public void hideOrPauseStopsTheLoopAndShowOrStartAppResumesIt() throws Exception {
        MIDlet midlet = start();
        choose(1);
        Phone.waitFor("the loop playing", () -> state("soundState") == 0, 2000);
        Object canvas = Phone.current();
        Phone.call(canvas, "hideNotify");
        // soundState must already be -1 when hideNotify returns, with no wait.
        assertEquals(-1, state("soundState"));
        int hidden = stopped("while hidden");
        assertEquals(-1, state("soundState"));
        Phone.call(canvas, "showNotify");
        // More than two new frames are required, so one late frame cannot pass as resumed updates.
        Phone.waitFor("updates again", () -> state("frameCounter") > hidden + 2, 2000);
        Phone.waitFor("the loop again", () -> state("soundState") == 0, 2000);
        // the phone's path on minimise and restore: pauseApp, then startApp, through the MIDlet's MIDletAccess
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        int paused = stopped("while paused");
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Phone.waitFor("updates after startApp", () -> state("frameCounter") > paused + 2, 2000);
    }
}
