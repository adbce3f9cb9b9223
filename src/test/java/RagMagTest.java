/*
 * Drives the RagMag MIDlet end to end in the emulator: it presses keys, reads and writes the
 * static MageGame fields by name, and checks the menus, town shops, field combat, quests, saving,
 * pacing, music and drawing. The helpers build each test's starting point in layers. toMenu starts
 * the MIDlet and keys through to the main menu, newGame goes on into the town (scene 2), field
 * walks out to the field (scene 3) and empties the three monster slots, and monster fills one
 * slot. Writes that must not race the game go through onGame, which queues them on the display's
 * event thread and blocks until they have run. rolls pins the game's Random, and most checks poll
 * with Phone.waitFor, so a state that a key reaches some frames later still passes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RagMagTest {

    /**
     * The MIDlet from the latest Phone.start; onGame finds the Display through it and destroyed
     * reads its field, so every test must start one first.
     */
    private static MIDlet midlet;

    /**
     * The class whose static fields hold the game state that the helpers below read and write.
     */
    private static Class<?> mg() {
        return Phone.type("MageGame");
    }

    /**
     * The canvas stored in RagMag's static gameCanvas; game methods such as maxWeight or
     * startEnding are invoked on it, and Phone.current() is compared with it to know the game is
     * shown.
     */
    private static Object game() {
        return Phone.get(Phone.type("RagMag"), "gameCanvas");
    }

    /**
     * Also used for fields the tests write as short or byte, such as level and hp.
     */
    private static int num(String field) {
        return Phone.getInt(mg(), field);
    }

    private static int at(String field, int i) {
        // Array.getInt widens byte, short and char elements, so one helper reads itemCounts,
        // monsterHp and the other arrays whatever their element type.
        return java.lang.reflect.Array.getInt(Phone.get(mg(), field), i);
    }

    private static void put(String field, int i, int value) {
        Object a = Phone.get(mg(), field);
        // Any array that is not byte[] is cast to int[], so the boolean arrays in monster are
        // written directly instead; for a byte[] the value is cut to its low 8 bits.
        if (a instanceof byte[]) {
            ((byte[]) a)[i] = (byte) value;
        } else {
            ((int[]) a)[i] = value;
        }
    }

    /** Runs a step on the event thread, between two frames, and waits for it. */
    private static void onGame(Runnable step) {
        // Counted down in finally, so a step that throws still releases the waiting test, which
        // then goes on without the step's effect.
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the Runnable on the event thread after pending repaints, which keeps
        // the step clear of the frame being painted.
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                step.run();
            } finally {
                done.countDown();
            }
        });
        try {
            // A step that does not finish within 5 s fails the test instead of hanging it.
            assertTrue("event thread stuck", done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object call(String method, Object... args) {
        // A one-element array carries the result out of the lambda, which can only capture
        // effectively final locals; the latch await in onGame makes the write visible before it is
        // read back.
        Object[] result = new Object[1];
        onGame(() -> result[0] = Phone.call(game(), method, args));
        return result[0];
    }

    private static void is(String field, int value) {
        // Polls for up to 4 s, and the failure message names the field and the awaited value.
        Phone.waitFor(field + " == " + value, () -> num(field) == value, 4000);
    }

    private static boolean destroyed() {
        // Reads the Boolean field destroyed on the MIDlet instance; the exit and ending checks
        // wait on it.
        return (Boolean) Phone.get(midlet, "destroyed");
    }

    /** Starts RagMag and keys past the two logos and the title to the main menu. */
    private static void toMenu() {
        midlet = Phone.start("RagMag");
        Phone.waitFor("the game on screen", () -> Phone.current() == game(), 4000);
        // The first FIRE moves the logos to subState 1, and the second reaches the title, scene 1.
        Phone.key(Phone.FIRE);
        is("subState", 1);
        Phone.key(Phone.FIRE);
        is("scene", 1);
        // the title's first sound makes the music player, which opens its seven tracks
        Phone.waitFor("the music player", () -> Phone.get(Phone.type("MusicPlayer"), "instance") != null, 20000);
        // Only after the music player exists does this FIRE open the main menu, subState 1 of
        // scene 1.
        Phone.key(Phone.FIRE);
        is("subState", 1);
    }

    /** A new game, in the town. */
    private static void newGame() {
        toMenu();
        // Menu key 1 opens menu mode 1, and a second 1 from there starts the game in the town.
        Phone.key('1');
        Phone.key('1');
        is("scene", 2);
    }

    /** Presses a key once the text box has opened. */
    private static void keyText(int code) {
        // A key is sent only once textDelay has run down to 0.
        Phone.waitFor("the text box", () -> num("textDelay") == 0, 3000);
        Phone.key(code);
    }

    /** A new game, on the field's first screen, with the slots emptied. */
    private static void field() {
        newGame();
        // Writing subState 1 skips the opening story and puts the town map up, where the next FIRE
        // leads out to the field.
        onGame(() -> Phone.set(mg(), "subState", 1));
        Phone.key(Phone.FIRE);
        is("scene", 3);
        onGame(() -> {
            for (int i = 0; i < 3; i++) {
                // -1 marks a slot as empty, so the field starts with none of its three monsters
                // live.
                put("monsterStates", i, -1);
            }
        });
    }

    /** Puts a monster of this id in a slot, at (x, y) on the screen. */
    private static void monster(int slot, int id, int x, int y, int state) {
        // Every write happens in one event-thread step, so no frame sees a slot that is half set
        // up.
        onGame(() -> {
            put("monsterIds", slot, id);
            Phone.call(game(), "loadMonsterImage", id);
            // loadMonsterImage fills images at index 31 plus the id; that image is copied into the
            // slot's own image entry.
            Object image = java.lang.reflect.Array.get(Phone.get(mg(), "images"), 31 + id);
            java.lang.reflect.Array.set(Phone.get(mg(), "monsterImages"), slot, image);
            // monsterTable holds 9 shorts per monster id, and column 1 is the starting HP; for id
            // 2 that is element 19.
            put("monsterHp", slot, ((short[]) Phone.get(mg(), "monsterTable"))[id * 9 + 1]);
            put("monsterX", slot, x);
            put("monsterY", slot, y);
            for (String f : new String[] {"monsterFrame", "monsterTimer", "monsterCooldown", "monsterFacing", "monsterSpriteFacing"}) {
                put(f, slot, 0);
            }
            ((boolean[]) Phone.get(mg(), "monsterCursed"))[slot] = false;
            ((boolean[]) Phone.get(mg(), "monsterSlowed"))[slot] = false;
            ((boolean[]) Phone.get(mg(), "monsterHostile"))[slot] = true;
            // The state is written last, after every other field of the slot.
            put("monsterStates", slot, state);
        });
    }

    /** Makes the game's rolls take these numbers in turn, so that randomInt(b) gives n % b. */
    private static void rolls(int... n) {
        // Only nextInt() is overridden, so other Random methods stay random. The numbers repeat
        // cyclically: rolls(5, 60) gives 5, 60, 5, 60, …, and for randomInt(100) that is 5 then
        // 60.
        Phone.set(mg(), "random", new Random() {
            int next;

            @Override
            public int nextInt() {
                return n[next++ % n.length];
            }
        });
    }

    /**
     * Counts increments of the static tick over a wall-clock sleep, which gives frames per time
     * span.
     */
    private static int ticksIn(long millis) {
        int t0 = num("tick");
        Phone.sleep(millis);
        return num("tick") - t0;
    }

    private static boolean flag(String field) {
        return (Boolean) Phone.get(mg(), field);
    }

    /** Pages through the open field message and closes it, each key once it is taken. */
    private static void closeMessage() {
        // subState 2 is the open field message; each page is keyed after a 600 ms pause and only
        // once its text box is ready, up to 5 pages.
        Phone.waitFor("the message", () -> num("subState") == 2, 4000);
        for (int k = 0; k < 5 && num("subState") == 2; k++) {
            Phone.sleep(600);
            keyText(Phone.FIRE);
        }
        // Fails if the message is still open after 5 pages.
        assertNotEquals(2, num("subState"));
    }

    /** A pixel of the canvas, which sits 22 px down the screen, under the status bar. */
    private static int pixel(int x, int y) {
        // The mask drops the alpha byte, so comparisons use plain 0xRRGGBB; y is given in canvas
        // coordinates.
        return Phone.screenshot().getRGB(x, y + 22) & 0xffffff;
    }

    /** Paints of the scrolling ending per tick of the frame loop, over a second. */
    private static double paintsPerTick() {
        int s0 = num("slideOffset");
        int t0 = num("tick");
        Phone.sleep(1000);
        // Each paint of the ending lowers slideOffset by 2, so the drop halved counts paints. For
        // example, a drop of 40 over 20 ticks gives 20 paints, which is 1.0 per tick.
        return (s0 - num("slideOffset")) / 2.0 / (num("tick") - t0);
    }

    // ---- jobs ----

    @Test
    public void logosTitleMainMenuHelpOptionsAboutAndExit() {
        midlet = Phone.start("RagMag");
        Phone.waitFor("the game on screen", () -> Phone.current() == game(), 4000);
        // The pause lets the logo be painted before the screenshot.
        Phone.sleep(600);
        Phone.save("ragmag-logo");
        Phone.key(Phone.FIRE);
        is("subState", 1);
        Phone.key(Phone.FIRE);
        is("scene", 1);
        Phone.waitFor("the music player", () -> Phone.get(Phone.type("MusicPlayer"), "instance") != null, 20000);
        Phone.sleep(600);
        Phone.save("ragmag-title");
        Phone.key(Phone.FIRE);
        is("subState", 1);
        Phone.save("ragmag-menu");
        // Key 3 opens the help, mode 3; # pages forward twice to index 2 and * pages back to 1.
        Phone.key('3');
        is("menuMode", 3);
        Phone.key('#');
        Phone.key('#');
        is("menuIndex", 2);
        Phone.key('*');
        is("menuIndex", 1);
        Phone.save("ragmag-help");
        Phone.key('0');
        is("menuMode", 0);
        // Mode 5 is closed by FIRE, and mode 4, the options, by key 3 after 1 and 2 have flipped
        // sound and speed.
        Phone.key('5');
        is("menuMode", 5);
        Phone.key(Phone.FIRE);
        is("menuMode", 0);
        Phone.key('4');
        is("menuMode", 4);
        Phone.key('1');
        Phone.key('2');
        Phone.key('3');
        is("menuMode", 0);
        // Key 2 leaves mode 1 without starting a game, so the scene stays the title.
        Phone.key('1');
        is("menuMode", 1);
        Phone.key('2');
        is("menuMode", 0);
        assertEquals(1, num("scene"));
        // the options were saved in RagMagOption: a fresh start reads them back; set them back
        toMenu();
        assertTrue(!flag("soundOn") && !flag("fastSpeed"));
        Phone.key('4');
        Phone.key('1');
        Phone.key('2');
        assertTrue(flag("soundOn") && flag("fastSpeed"));
        // Key 3 closes the options, and key 6 on the main menu exits the MIDlet.
        Phone.key('3');
        Phone.key('6');
        Phone.waitFor("the exit", RagMagTest::destroyed, 3000);
    }

    @Test
    public void musicPlayerFindsTheMidiFilesThroughTheMidletClassLoader() {
        toMenu();
        Object player = Phone.get(Phone.type("MusicPlayer"), "instance");
        byte[][] data = (byte[][]) Phone.get(player, "midData");
        Object[] players = (Object[]) Phone.get(player, "players");
        for (int i = 0; i < 7; i++) {
            // Every MIDI file begins with the 4-byte chunk id MThd, so the check shows each of the
            // seven tracks holds real file data and got a player.
            assertEquals("track " + i, "MThd", new String(data[i], 0, 4));
            assertTrue(players[i] != null);
        }
    }

    @Test
    public void townStoryMapTradeShopStoreAndKafra() {
        newGame();
        java.util.Set<Integer> portraits = new java.util.HashSet<>();
        // Pages the opening story, at most 60 keys, recording which portraits the text box showed.
        for (int k = 0; k < 60 && num("subState") == 0; k++) {
            portraits.add(num("textPortrait"));
            keyText(Phone.FIRE);
        }
        is("subState", 1);
        assertTrue(portraits.contains(0) && portraits.contains(4));
        assertEquals(1, num("questStep"));
        Phone.save("ragmag-town-map");
        // LEFT moves the map cursor to 1, and FIRE opens shop 1, where FIRE buys item 0.
        Phone.key(Phone.LEFT);
        is("cursorIndex", 1);
        Phone.key(Phone.FIRE);
        is("shopIndex", 1);
        Phone.key(Phone.FIRE);
        assertEquals(2, at("itemCounts", 0));
        assertEquals(520, num("zeny"));
        Phone.save("ragmag-trade-shop");
        Phone.key('0');
        is("shopIndex", 0);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        is("shopIndex", 2);
        // In shop 2 item 0 costs 40: the zeny falls from 520 to 480 as the count rises to 3.
        Phone.key(Phone.FIRE);
        assertEquals(3, at("itemCounts", 0));
        assertEquals(480, num("zeny"));
        Phone.set(mg(), "zeny", 10);
        // With 10 zeny the same buy is refused and the count stays 3.
        Phone.key(Phone.FIRE);
        assertEquals(3, at("itemCounts", 0));
        Phone.set(mg(), "zeny", 100000);
        // The load is set to 5 under the limit, and the buy is refused with no zeny taken.
        Phone.set(mg(), "totalWeight", (short) ((Integer) call("maxWeight") - 5));
        Phone.key(Phone.FIRE);
        assertEquals(3, at("itemCounts", 0));
        assertEquals(100000, num("zeny"));
        Phone.key('0');
        for (int k = 0; k < 3; k++) {
            // Three LEFTs from here land on the Kafra, shopIndex 3.
            Phone.key(Phone.LEFT);
        }
        Phone.key(Phone.FIRE);
        is("shopIndex", 3);
        Phone.save("ragmag-kafra");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        // In the Kafra menu each FIRE flips the setting under the cursor: sound goes off, then
        // back on, then DOWN and FIRE turn fast speed off and FIRE turns it on again.
        Phone.key(Phone.FIRE);
        assertTrue(!flag("soundOn"));
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue(flag("soundOn") && !flag("fastSpeed"));
        Phone.key(Phone.FIRE);
        assertTrue(flag("fastSpeed"));
        // One more DOWN reaches GAME EXIT, which destroys the MIDlet.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("GAME EXIT", RagMagTest::destroyed, 3000);
    }

    @Test
    public void fieldWalkScreensTownEdgeWallsMeleeSpellsRestRewardsDeathAndHud() {
        field();
        Phone.set(mg(), "questStep", 3);
        assertEquals(16, num("playerX"));
        // RIGHT moves to map column 1, and LEFT from there leads back into the town.
        Phone.key(Phone.RIGHT);
        is("mapCellX", 1);
        Phone.key(Phone.LEFT);
        Phone.waitFor("the town", () -> num("scene") == 2, 6000);
        keyText(Phone.FIRE);
        is("subState", 1);
        Phone.key(Phone.FIRE);
        is("scene", 3);
        // the top wall of map row 0 stops a walk up
        onGame(() -> {
            // Map row 0 with the player at y 8 sets up the top wall.
            Phone.set(mg(), "mapCellY", 0);
            Phone.set(mg(), "playerX", 40);
            Phone.set(mg(), "playerY", 8);
            for (int i = 0; i < 3; i++) {
                put("monsterStates", i, -1);
            }
        });
        Phone.key(Phone.UP);
        Phone.sleep(500);
        assertEquals(8, num("playerY"));
        assertEquals(0, num("mapCellY"));
        Phone.key(Phone.UP);
        // After the second UP the player is back to state 0 with no move made.
        is("playerState", 0);
        // melee: a hit with its number, a critical, a miss
        monster(0, 0, 50, 8, 0);
        // A roll of 50 hits. Rolls of 5 then 60 give a critical, which takes the HP from 19 to 10,
        // and a lone 5 misses and does no damage.
        rolls(50);
        Phone.key(Phone.FIRE);
        Phone.waitFor("a hit", () -> at("monsterHp", 0) == 19, 2000);
        rolls(5, 60);
        Phone.key(Phone.FIRE);
        Phone.waitFor("a critical", () -> at("monsterHp", 0) == 10, 2000);
        rolls(5);
        Phone.key(Phone.FIRE);
        // effectTypes is a ring of 20 and the newest entry sits at effectCount minus one, wrapped.
        // For effectCount 0 that is index 19, and for 3 it is index 2; type 4 marks the miss.
        Phone.waitFor("a miss", () -> at("effectTypes", (num("effectCount") + 19) % 20) == 4, 2000);
        assertEquals(10, at("monsterHp", 0));
        // the HUD's HP bar
        Phone.save("ragmag-field");
        // 0xc80000 is the red of the HP bar at that point of the HUD.
        assertEquals(0xc80000, pixel(45, 158));
        // Napalm Beat for 9 SP, then resting brings SP back
        rolls(50);
        onGame(() -> {
            put("skillLevels", 0, 1);
            // selectedSkill holds skill index plus one, with 0 meaning empty, so 1 puts skill 0 in
            // slot 0.
            put("selectedSkill", 0, 1);
        });
        Phone.key('*');
        // The cast takes 9 of the 10 SP at once, before the spell lands.
        assertEquals(1, num("sp"));
        Phone.waitFor("the spell", () -> at("monsterHp", 0) < 10, 3000);
        Phone.waitFor("rest", () -> num("playerState") == 9, 4000);
        Phone.waitFor("SP back", () -> num("sp") > 1, 3000);
        Phone.key('*');
        // A cast without enough SP opens a message instead, subState 2.
        Phone.waitFor("NOT ENOUGH SP", () -> num("subState") == 2, 2000);
        closeMessage();
        // a kill pays zeny and exp (a level up here) and drops an item
        monster(0, 2, 50, 8, 0);
        onGame(() -> {
            put("monsterHp", 0, 0);
            // HP 0 makes the next blow a kill, and exp 9 makes its exp reach level 2.
            Phone.set(mg(), "exp", 9);
        });
        Phone.key(Phone.FIRE);
        is("level", 2);
        assertEquals(509, num("zeny"));
        assertEquals(4, at("itemCounts", 0));
        closeMessage();
        // a monster chases and strikes; dying revives in town with half HP
        monster(0, 2, 50, 8, 0);
        // With 1 HP and a roll of 30 for the monster's attacks, its strike kills the player, who
        // comes back in town at half of maxHp.
        onGame(() -> Phone.set(mg(), "hp", (short) 1));
        rolls(30);
        Phone.waitFor("the revival in town", () -> num("scene") == 2, 6000);
        assertEquals((Integer) call("maxHp") / 2, num("hp"));
    }

    @Test
    public void gameMenuStatusSkillEquipItemAndSystem() {
        field();
        Phone.key('#');
        is("subState", 1);
        // FIRE in the status column spends a point on strength: 2 strength and 23 points left.
        Phone.key(Phone.FIRE);
        assertEquals(2, num("strength"));
        assertEquals(23, num("statPoints"));
        Phone.save("ragmag-game-menu");
        Phone.key(Phone.RIGHT);
        is("menuColumn", 1);
        Phone.set(mg(), "skillPoints", (byte) 1);
        Phone.key(Phone.FIRE);
        assertEquals(1, at("skillLevels", 0));
        Phone.key('*');
        assertEquals(1, at("selectedSkill", 0));
        Phone.key(Phone.RIGHT);
        put("itemCounts", 10, 1);
        Phone.key(Phone.FIRE);
        // equippedSlots holds item index plus one, so 11 means item 10.
        assertEquals(11, at("equippedSlots", 0));
        Phone.key(Phone.RIGHT);
        Phone.set(mg(), "hp", (short) 10);
        Phone.key(Phone.FIRE);
        assertEquals(2, at("itemCounts", 0));
        // Using item 0 raises HP from 10 to 40, a heal of 30, and leaves 2 of it.
        assertEquals(40, num("hp"));
        Phone.key(Phone.RIGHT);
        is("menuColumn", 4);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        // In the system column the third entry flips fast speed; FIRE twice turns it off and then
        // on again.
        Phone.key(Phone.FIRE);
        assertTrue(!flag("fastSpeed"));
        Phone.key(Phone.FIRE);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        // The first system entry opens a message, which is closed before the menu.
        Phone.key(Phone.FIRE);
        closeMessage();
        is("subState", 1);
        Phone.key('0');
        is("subState", 0);
        assertTrue(flag("fastSpeed"));
    }

    @Test
    public void questChainAndTheEndingThatClosesTheMidlet() {
        field();
        // chapter 0: catch a Poring, then the reward teaches Fire Ball
        Phone.set(mg(), "questStep", 1);
        // Monster id 5 is placed in reach of the player, with HP 0 so one blow kills it.
        monster(0, 5, 30, 96, 0);
        put("monsterHp", 0, 0);
        rolls(50);
        Phone.key(Phone.FIRE);
        is("killCount", 1);
        closeMessage();
        Phone.key(Phone.LEFT);
        Phone.waitFor("the town", () -> num("scene") == 2, 3000);
        assertEquals(2, num("questStep"));
        assertEquals(0, at("skillLevels", 1));
        // Pages the chapter text, at most 20 keys; reading it moves questStep from 2 to 3.
        for (int k = 0; k < 20 && num("subState") == 0; k++) {
            keyText(Phone.FIRE);
        }
        assertEquals(3, num("questStep"));
        // level 10 opens chapter 1 on the next visit to town
        Phone.set(mg(), "level", (short) 10);
        Phone.key(Phone.FIRE);
        is("scene", 3);
        Phone.key(Phone.LEFT);
        Phone.waitFor("the town", () -> num("scene") == 2, 3000);
        assertEquals(1, num("questChapter"));
        assertEquals(0, num("questStep"));
        // chapter 3: the 20th Baphomet, the reward, then the ending
        onGame(() -> {
            // Chapter 3 at step 1 with 19 kills, so the next Baphomet kill is the 20th.
            Phone.set(mg(), "questChapter", 3);
            Phone.set(mg(), "questStep", 1);
            Phone.set(mg(), "killCount", 19);
            Phone.set(mg(), "subState", 1);
        });
        Phone.key(Phone.FIRE);
        is("scene", 3);
        closeMessage();
        monster(0, 10, 30, 96, 0);
        put("monsterHp", 0, 0);
        Phone.key(Phone.FIRE);
        is("killCount", 20);
        closeMessage();
        Phone.key(Phone.LEFT);
        Phone.waitFor("the town", () -> num("scene") == 2, 3000);
        // Pages the reward text until the scene leaves the town, into scene 4, the ending.
        for (int k = 0; k < 20 && num("scene") == 2; k++) {
            keyText(Phone.FIRE);
        }
        is("scene", 4);
        Phone.save("ragmag-ending");
        // Jumps the scroll near its end, so the MIDlet closes within the wait.
        Phone.set(mg(), "slideOffset", -380);
        Phone.waitFor("the MIDlet closed", RagMagTest::destroyed, 8000);
    }

    @Test
    public void saveAndLoadOneRecordOf41Ints() throws Exception {
        newGame();
        onGame(() -> {
            Phone.set(mg(), "zeny", 1234);
            Phone.set(mg(), "level", (short) 7);
            Phone.set(mg(), "questStep", 1);
            Phone.set(mg(), "subState", 1);
        });
        for (int k = 0; k < 3; k++) {
            Phone.key(Phone.LEFT);
        }
        // The first Kafra entry saves, then shows its text, subState 0.
        Phone.key(Phone.FIRE);
        is("shopIndex", 3);
        Phone.key(Phone.FIRE);
        is("subState", 0);
        RecordStore store = RecordStore.openRecordStore("RagMag", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // 41 ints of 4 bytes each make 164 bytes; the second int is zeny and the third is level.
        assertEquals(164, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        // The first int of the record is not checked.
        in.readInt();
        assertEquals(1234, in.readInt());
        assertEquals(7, in.readInt());
        // Kafra LOAD, with its confirmation
        keyText(Phone.FIRE);
        is("subState", 1);
        // Zeny is changed so the load can be seen to restore the saved 1234.
        Phone.set(mg(), "zeny", 5);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // DOWN and FIRE choose LOAD, which first asks for confirmation (optionIndex 5); key 1
        // confirms it.
        is("optionIndex", 5);
        Phone.key('1');
        is("zeny", 1234);
        // LOAD GAME from the main menu of a fresh start
        toMenu();
        // Key 2 on the main menu loads the record into a new game in the town.
        Phone.key('2');
        is("scene", 2);
        assertEquals(1234, num("zeny"));
        assertEquals(7, num("level"));
    }

    // ---- pacing and the loop ----

    @Test
    public void fastSpeedSleepsAFixedShortFrameAndSlowALongerOne() {
        toMenu();
        int fast = ticksIn(2000);
        // 22 to 42 ticks in 2 s, which is about 11 to 21 frames a second at fast speed.
        assertTrue("fast frames in 2 s: " + fast, fast >= 22 && fast <= 42);
        Phone.set(mg(), "fastSpeed", false);
        int slow = ticksIn(2000);
        Phone.set(mg(), "fastSpeed", true);
        // Slow speed must stay within 21 ticks in 2 s and below the fast count.
        assertTrue("slow frames in 2 s: " + slow, slow <= 21 && slow < fast);
    }

    @Test
    public void resumeKeepsOneFrameLoop() throws Exception {
        newGame();
        onGame(() -> {
            Phone.call(game(), "startEnding");
            // A huge offset keeps the ending scrolling without reaching its end during the
            // measurement.
            Phone.set(mg(), "slideOffset", 100000);
        });
        // About one ending paint per tick before the pause.
        assertTrue(paintsPerTick() > 0.8);
        // Pausing and starting the MIDlet goes through the emulator's lifecycle calls.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Phone.sleep(200);
        double after = paintsPerTick();
        assertTrue("paints per tick after a resume: " + after, after > 0.8);
        // After the resume the tick rate stays within the one-loop bound of 21 a second, with
        // about one paint per tick.
        assertTrue(ticksIn(1000) <= 21);
    }

    // ---- slips ----

    @Test
    public void shopKeysKeepGearThatIsOwnedAndDropGearThatIsSold() {
        newGame();
        onGame(() -> {
            Phone.set(mg(), "subState", 1);
            // Items 10 and 15 are owned and worn in slots 0 and 1.
            put("itemCounts", 10, 1);
            put("equippedSlots", 0, 11);
            put("itemCounts", 15, 1);
            put("equippedSlots", 1, 16);
        });
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        is("shopIndex", 1);
        Phone.key(Phone.FIRE);
        // Buying item 0 leaves both worn items on.
        assertEquals(2, at("itemCounts", 0));
        assertEquals(11, at("equippedSlots", 0));
        assertEquals(16, at("equippedSlots", 1));
        for (int k = 0; k < 10; k++) {
            // Ten DOWNs move to item 10, and FIRE sells it, which clears slot 0 while slot 1 keeps
            // item 15.
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        assertEquals(0, at("itemCounts", 10));
        assertEquals(0, at("equippedSlots", 0));
        assertEquals(16, at("equippedSlots", 1));
    }

    @Test
    public void orcHeadDropIsWeighedAsAHead() {
        field();
        onGame(() -> {
            Phone.set(mg(), "questChapter", 2);
            Phone.set(mg(), "questStep", 1);
            // 10 weight of room is left, enough for the head.
            Phone.set(mg(), "totalWeight", (short) ((Integer) Phone.call(game(), "maxWeight") - 10));
        });
        // Every roll is 1, so randomInt(b) gives 1 for any b above 1.
        rolls(1);
        call("onMonsterKilled", 9);
        assertEquals(1, at("itemCounts", 9));
    }

    @Test
    public void chapterTwoRewardTakesTheHeadsWeightAway() {
        field();
        onGame(() -> {
            Phone.set(mg(), "questChapter", 2);
            Phone.set(mg(), "questStep", 1);
            put("itemCounts", 9, 30);
            Phone.call(game(), "recalcWeight");
        });
        // 350 with 30 heads, and 50 once they are taken away, so each head weighs 10.
        assertEquals(350, num("totalWeight"));
        Phone.key(Phone.LEFT);
        Phone.waitFor("the town", () -> num("scene") == 2, 3000);
        assertEquals(0, at("itemCounts", 9));
        assertEquals(50, num("totalWeight"));
    }

    @Test
    public void expCarriesThePlayerPastLevel42AndThroughASave() {
        newGame();
        Phone.set(mg(), "level", (short) 42);
        // 40000 exp from level 42 reaches level 43.
        call("gainExp", 20000);
        call("gainExp", 20000);
        assertEquals(43, num("level"));
        call("gainExp", 35000);
        // The screenshot makes a frame draw the HUD with this exp.
        assertTrue(Phone.screenshot() != null);
        call("saveGame");
        Phone.set(mg(), "exp", 0);
        call("loadGame");
        // The exp goes through the save record and is read back as 35000.
        assertEquals(35000, num("exp"));
    }

    @Test
    public void skillBelowLevelOneCanBeNeitherSetNorCast() {
        field();
        // Skill 1 is left unlearned.
        put("skillLevels", 1, 0);
        Phone.key('#');
        Phone.key(Phone.RIGHT);
        // In the skill column DOWN points at skill 1, and * tries to put it in slot 0, which stays
        // empty.
        Phone.key(Phone.DOWN);
        Phone.key('*');
        assertEquals(0, at("selectedSkill", 0));
        Phone.key('0');
        // as a save made before this mend could hold it
        put("selectedSkill", 0, 2);
        monster(0, 0, 60, 96, 0);
        Phone.key('*');
        Phone.sleep(200);
        // No cast begins: playerState stays below 10, SP is untouched and attackMode stays 0.
        assertTrue(num("playerState") < 10);
        assertEquals(10, num("sp"));
        assertEquals(0, Phone.getInt(game(), "attackMode"));
    }

    @Test
    public void idleMonsterIsDrawnFacingItsOwnWay() {
        field();
        // A 27×11 sheet whose left 9 columns are red and whose other 18 are green.
        Image sheet = Image.createImage(27, 11);
        Graphics g = sheet.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 9, 11);
        g.setColor(0x00ff00);
        g.fillRect(9, 0, 18, 11);
        // Slot 0 walks and faces 1; slot 1 idles with facing 0, drawn from the test sheet.
        monster(0, 0, 40, 40, 1);
        monster(1, 0, 100, 40, 0);
        onGame(() -> {
            put("monsterFacing", 0, 1);
            ((Image[]) Phone.get(mg(), "monsterImages"))[1] = sheet;
        });
        Phone.sleep(200);
        // Red at this point means slot 1 was drawn from the sheet's leftmost columns.
        assertEquals(0xff0000, pixel(124, 58));
    }

    @Test
    public void endingScrollsUntilItsTextHasLeftTheScreen() {
        newGame();
        ((javax.microedition.lcdui.Canvas) game()).setFullScreenMode(true);
        Phone.set(mg(), "firstFrame", true);
        onGame(() -> {
            Phone.call(game(), "startEnding");
            Phone.set(mg(), "slideOffset", -380);
        });
        Phone.waitFor("the fade", () -> num("endPhase") == 1, 4000);
        assertEquals(110, num("centerY"));
        int lines = ((String[][]) Phone.get(mg(), "storyTexts"))[4].length;
        // Lines are 10 px apart and start 64 px above centerY. For example, with 20 lines and an
        // offset of -380 the last line sits at 110 − 64 − 380 + 190 = −144.
        int lastLineY = num("centerY") - 64 + num("slideOffset") + (lines - 1) * 10;
        // The 9 px of the last line must be above the top edge before the fade begins.
        assertTrue("last line at " + lastLineY, lastLineY + 9 < 0);
    }

    @Test
    public void spellWhoseTargetDiesByMeleeEndsThereAndTheNextSpellRuns() {
        field();
        short[] table = (short[]) Phone.get(mg(), "monsterTable");
        onGame(() -> {
            Phone.set(mg(), "playerX", 40);
            Phone.set(mg(), "playerY", 40);
            Phone.set(mg(), "sp", (short) 100);
            put("skillLevels", 1, 1);
            put("skillLevels", 3, 1);
            // Slot 0 holds skill 1, Fire Ball.
            put("selectedSkill", 0, 2);
        });
        rolls(50);
        // a whole Fire Ball on a monster out of reach
        monster(0, 0, 100, 100, 0);
        Phone.key('*');
        // The monster is out of melee reach, so only the spell lowers its HP below the table
        // value.
        Phone.waitFor("the Fire Ball", () -> at("monsterHp", 0) < table[1], 3000);
        Phone.waitFor("its end", () -> Phone.getInt(game(), "attackMode") == 0, 2000);
        // Frost Diver on a monster that a blow kills while the spell still runs: one pay, and it stays dead
        put("selectedSkill", 0, 4);
        monster(1, 0, 50, 40, 0);
        // A monster with HP 0 in melee reach, so a blow kills it while the spell runs.
        put("monsterHp", 1, 0);
        Phone.key('*');
        Phone.waitFor("the Frost Diver", () -> Phone.getInt(game(), "attackMode") == 4, 3000);
        int zeny = num("zeny");
        Phone.key(Phone.FIRE);
        Phone.waitFor("the kill", () -> at("monsterStates", 1) == -1, 2000);
        closeMessage();
        Phone.sleep(1200);
        // The kill pays three times column 0 of monster 0's table row, once only.
        assertEquals(zeny + table[0] * 3, num("zeny"));
        // Still empty after the spell has had time to end, so the kill is not undone.
        assertEquals(-1, at("monsterStates", 1));
        // the next Fire Ball lands and ends
        put("selectedSkill", 0, 2);
        int hp = at("monsterHp", 0);
        Phone.key('*');
        Phone.waitFor("the next Fire Ball", () -> at("monsterHp", 0) < hp, 3000);
        Phone.waitFor("its end", () -> Phone.getInt(game(), "attackMode") == 0, 2000);
    }

    @Test
    public void musicPlaysAgainAfterATrackThatFailsToStart() {
        toMenu();
        Object music = Phone.get(Phone.type("MusicPlayer"), "instance");
        Object[] players = (Object[]) Phone.get(music, "players");
        onGame(() -> {
            Phone.set(mg(), "soundOn", true);
            // the title music ends, then a track whose player failed to load is asked for
            Phone.call(music, "playerUpdate", players[0], "stopped", null);
            // A null player stands for a track that failed to load.
            players[1] = null;
            Phone.call(music, "playTrack", 1);
            Phone.call(music, "playTrack", 0);
        });
        // Track 0 plays after the request for the null track.
        assertEquals(0, Phone.getInt(music, "currentTrack"));
    }
}
