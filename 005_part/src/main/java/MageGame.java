/*
 * Runs a complete handheld role-playing game on one MIDP Canvas: the static field scene picks
 * intro, title, town, field or ending, and paint and keyPressed hand off to per-scene methods that
 * switch further on subState and small cursor fields. run sleeps 50 or 100 ms, asks for a repaint
 * and queues itself again, bumping tick, which paces blinking, resting, cursor bobbing and sprite
 * alternation. Walking, monster AI, skill resolution and effect lifetimes all advance inside the
 * paint methods, once per drawn frame, while key handlers only change states and cursors. Player,
 * quest and monster data sit in static fields and fixed tables indexed by id, and saveGame,
 * loadGame and the option methods copy them to and from record stores as sequences of ints and
 * booleans.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * run is queued through callSerially, which runs it in series with paint and key events, so the
 * shared fields below are read and written without locks.
 */
public final class MageGame extends Canvas implements Runnable {

    /**
     * When true, newGame grants 100 stat points instead of 24, gainExp adds four times the
     * experience, and both gainExp and paintHud halve the experience a level needs.
     */
    boolean hardMode = false;
    // chooses which of the two sound players is used
    boolean useMusicPlayer = true;
    /**
     * Half the canvas width and height, set on the first paint. Layout is relative to them, and
     * the 128 by 128 playfield has its top-left corner at centerX - 64, centerY - 64, which is why
     * field drawing adds that offset to playerX, monsterX and effect coordinates.
     */
    static int centerX = 0;
    static int centerY = 0;
    /**
     * scene: 0 intro, 1 title, 2 town, 3 field, 4 ending. subState picks the screen inside a scene
     * and means something different in each: logo 0 or 1 in the intro, prompt 0 or menu 1 on the
     * title, dialogue 0 or menu 1 in town, play 0, game menu 1 or message 2 in the field.
     */
    static int scene = 0;
    static int subState = 0;
    /**
     * Slots 0 to 5 hold the cursor and font sheets every scene needs; 6 to 30 and 42 to 44 hold
     * scene art; 31 to 41 hold one sheet per monster id at 31 + id. loadSceneImages nulls every
     * slot, monster sheets included, so those are reloaded on demand by loadMonsterImage.
     */
    static Image[] images = new Image[45];
    static boolean firstFrame = true;
    /**
     * Two 48 by 48 layers of one byte per tile: the ground layer in the first 2304 entries and the
     * object layer in the next 2304. A value of 0 means no tile; otherwise value - 1 indexes the
     * tile sheet and tileFlags or tileBlockFlags. The field shows one 8 by 8 tile cell of this map
     * at a time.
     */
    static byte[] mapTiles;
    /**
     * One sheet path per monster id, in the same id order as monsterStats, monsterTable and
     * spawnTable; the two numbers in each name match that id's width and height in monsterStats.
     */
    static String[] imagePaths = { "/mush_9_11.png", "/grass_11_11.png", "/chon_18_14.png", "/poporing_22_21.png",
            "/pupa_12_17.png", "/poring_16_17.png", "/spoa_26_19.png", "/boa_23_25.png", "/will_31_24.png",
            "/ork_37_43.png", "/bapo_40_31.png" };
    /**
     * Half-width of the intro's reveal clip; paintIntro widens it by 10 each frame up to centerX,
     * and keyIntro resets it so each logo is revealed again from the middle.
     */
    static int curtainWidth = 0;
    static String pressKeyText = "PRESS ANY KEY";
    /**
     * lastBlinkTime, nowTime and blinkVisible let paintTitle flip the prompt at most once per 500
     * ms of wall time, whatever the frame delay is.
     */
    static long lastBlinkTime = 0L;
    static long nowTime = 0L;
    static boolean blinkVisible = false;
    /**
     * Title sub-screen that keyMainMenu and paintMainMenu handle: 0 main list, 1 new-game
     * confirmation, 3 help pages, 4 options, 5 about; keyMainMenu also handles 2 as a return to
     * the main list and 6 as exit.
     */
    static int menuMode = 0;

    /**
     * Row 0 is the main menu, 1 the options list, 2 the about text, 3 a single notice, rows 4 to
     * 23 the help pages that menuIndex 0 to 19 pages through, and row 24 the help footer. The
     * array reference is final, but updateOptionLabels rewrites the first two strings of row 1 in
     * place.
     */
    static final String[][] menuTexts = {
            { "1.NEW GAME", "2.LOAD GAME", "3.HELP", "4.OPTIONS", "5.ABOUT", "6.EXIT" },
            { "1.SOUND-ON", "2.SPEED-FAST", "3.CANCEL" },
            { "Ragnarok mage", "Published by", "Sample Media Ltd.", "Developed by", "EXAMPLE GAMES",
                    "Copyright(C)2005", "EXAMPLE GAMES.", "All rights reserved." },
            { "No saved data" }, { "Help your", "mage", "develop skills", "and experience", "by guiding" },
            { "her through", "various quests.", "", "", "" },
            { "CONTROLS", "Use the nav key", "or 2,4,6,8 to", "move the", "mage." },
            { "Press FIRE or 5", "to Attack,", "# for the", "Game Menu and", "* for Shortcut" },
            { "TOWN INFO", "Trade Shop-", "Sell items here", "for zeny.", "" },
            { "Store-", "Use zeny to", "buy items here.", "", "" },
            { "Kafra Service-", "Save, load,", "exit or change", "game settings", "here." },
            { "Field-", "Come here to", "fight monsters", "and find items", "for your quests." },
            { "SKILLS", "Each quest you", "complete will", "reward you with", "a skill." },
            { "Assign the skill", "of your choice", "to the Shortcut", "key (*) so you", "can use it easily" },
            { "in combat.", "", "", "", "" },
            { "1.Napalm Beat", "uses psychic force", "to damage the target", "and nearby enemies.", "" },
            { "2.Fire Ball", "hurl a ball of ", "flame that does", "splash damage", "to enemies." },
            { "3.Stone Curse", "encases the", "target in stone", "", "" },
            { "4.Frost Diver", "can freeze ", "an enemy", "in its tracks.", "" },
            { "5.Thunder Storm", "can hit all enemies", "in an area with", "multiple strikes", "of lightning" },
            { "ITEMS", "There are 4 kinds", "of items in", "the game-", "potions," },
            { "quest items,", "weapons and armor.", "To use an item,", "press FIRE", "or '5' to-" },
            { "-drink a potion", "-equip a weapon", "-equip armor", "", "" },
            { "Note-", "Quest items are", "special items", "that cannot be", "used or equipped." },
            { "*PREV 0CANCEL #NEXT" }
    };

    /**
     * The lines paintMainMenu or paintHelp draws; it always points at one row of menuTexts, so box
     * height and vertical centring follow that row's length.
     */
    static String[] menuLines = null;
    /**
     * Shared confirmation text: the title's new-game check (menuMode 1) and the service screen's
     * load check (optionIndex 5) both draw it with paintConfirm, and both treat key 1 as yes and
     * key 2 as no.
     */
    static String[] popupLines = { "Previous data", "will be deleted.", "Continue?", "(1.OK/2.CANCEL)" };
    /**
     * Help page shown, 0 to 19, mapping to menuTexts[4 + menuIndex]; it is zeroed again when the
     * help or confirmation modes are entered or left.
     */
    static int menuIndex = 0;
    /**
     * Indexed by cursorIndex; the same index becomes shopIndex when FIRE is pressed, so the order
     * here must match the cases of paintTownMenu and keyTownMenu.
     */
    static String[] areaNames = { "FIELD", "TRADE SHOP", "STORE", "KAFRA SERVICE" };
    /**
     * Ending scroll position: the text starts 128 px below its resting place and moves up 2 px per
     * frame.
     */
    static int slideOffset = 128;
    /**
     * 0 while the closing text scrolls, 1 once it has left the screen and the final message fades
     * in.
     */
    static int endPhase = 0;
    /**
     * Grey level of the final message, raised by 10 per frame; values above 255 draw white, and
     * the application ends once it passes 400.
     */
    static int fadeLevel = 0;
    /**
     * Open town screen: 0 the map with the location cursor, 1 and 2 the shop, 3 the service menu.
     * Returning to 0 goes through resetTownCursor.
     */
    static int shopIndex = 0;
    /**
     * Highlighted town location, 0 to 3, wrapping both ways. It stays set while a shop is open and
     * decides its mode: 1 sells from the full item list, 2 buys from itemIndexTable.
     */
    static int cursorIndex = 0;
    /**
     * Pairs of x and y offsets, one pair per location, measured from the 176 by 176 town picture's
     * top-left corner to where the bouncing cursor is drawn.
     */
    static short[] cursorOffsets = { 90, 132, 24, 128, 135, 85, 137, 125 };
    static String cancelLabel = "(0)CANCEL";
    /**
     * Service menu rows; entries 2 and 3 are rewritten by paintKafra before each draw to reflect
     * soundOn and fastSpeed, so their initial text is replaced before it is ever drawn.
     */
    static String[] optionLabels = { "SAVE", "LOAD", "SOUND-ON", "SPEED-FAST", "GAME EXIT" };
    /**
     * Cursor in the service menu, 0 to 4; the value 5 means the load confirmation is open, and
     * then paintKafra draws the popup instead of the list.
     */
    static int optionIndex = 0;
    /**
     * Item ids the store offers, in display order; buying maps a list row through this table while
     * selling indexes itemNames directly. Ids 5 to 9 are absent, so those items can be sold but
     * never bought. Example: buy row 5 is id 10.
     */
    static final byte[] itemIndexTable = { 0, 1, 2, 3, 4, 10, 11, 12, 13, 14, 15 };
    /**
     * First visible row of the shop list. The list shows four rows, so the selected entry is
     * listScroll + listCursor with listCursor kept between 0 and 3.
     */
    static int listScroll = 0;
    static int listCursor = 0;
    /**
     * Indices 6 to 10 label the selected item's effect by its itemTable type: 6 for type 0, 7 for
     * type 4, 8 for type 2, 9 for type 3 and 10 for type 1.
     */
    static final String[] shopLabels = { "SELL", "BUY", "(0)CANCEL", "ZENY", "WEIGHT       /", "QUANTITY", "HP + ",
            "SP + ", "ATK + ", "DEF + ", "QUEST ITEM" };
    /**
     * Fixed labels kept as char arrays so drawChars can draw them without copying; paintEquipTab
     * uses rows 5 and 6 for its attack and defense footer.
     */
    static final char[][] infoLabelChars = { { 'Z', 'e', 'n', 'y' },
            { 'W', 'e', 'i', 'g', 'h', 't', ' ', ' ', ' ', ' ', '/' }, { 'Q', 'u', 'a', 'n', 't', 'i', 't', 'y' },
            { 'I', 'n', 'f', 'o' }, { 'H', 'P', ' ', '+' }, { 'A', 'T', 'K', ' ', '+' }, { 'D', 'E', 'F', ' ', '+' },
            { 'N', 'o', ' ', 'E', 'f', 'f', 'e', 'c', 't' }, { 'S', 'P', ' ', '+' } };
    /**
     * One array per quest chapter 0 to 3, shown one entry per text box by advanceTownDialogue with
     * portraits from storyPortraits. The fifth array is the ending scroll, whose empty strings
     * leave a blank line between text lines.
     */
    static final String[][] storyTexts = {
            { "(Ba-boom!) Uh-oh.",
                    "By the records, this is your 846th case this year.",
                    "Sorry, it was just an accident!",
                    "That makes 432 explosions, 240 monster summons, 2 devil cases, 21 medical accidents, 97 fires... and 53 other... cases.",
                    "Um, well...",
                    "Are you aware that no other student has caused as much trouble as you in the entire history of magic school?",
                    "I'm sorry! This will not happen again, I promise!", "That's the 846th time you've said that.",
                    "I'm really sorry...",
                    "I'm afraid the time has come to eject you from the school.", "What? Mr. Schoolmaster...?",
                    "The Committee has made its decision. While I agree you have much talent, I'm afraid I can do no more.",
                    "Mr. Schoolmaster! Please forgive me one last time... (Crying)",
                    "The decision is final! Since I have no further thing to say, leave. Now. Go and pack your things. I am more afraid of you than the monsters around us. At least now I have one less headache. Good-bye!",
                    "I can't believe it-- dismissed from school. My ambition to be the greatest mage in Geffen can't end like this! What's that? Poring? No! That's my supper! (Sighing) Even the Poring adds to my misery..." },
            { "You caught a Mastering-- is it true?", "No. Who said that?",
                    "Catching a Poring is nothing. Did you feel like a hero?", "No... of course not.",
                    "A middle-level mage can catch a real monster. You-- you're just a novice.",
                    "I am better than you think! Believe me!",
                    "Anyway, a Mastering has appeared around town. This is not good.", "Maybe I can-",
                    "Work hard to improve your magic! Bye!",
                    "Hmm... maybe if I catch the Mastering, they will acknowledge me as a middle-level mage!" },
            { "Help! Orcs attacked us and stole all our cargo!",
                    "Since the Mastering appeared, more monsters have been coming in...",
                    "Will you help us? I will pay.", "Catching the Mastering was only luck...",
                    "I know something: If you carry the head of an Orc, you will be safe from their attacks.", "So?",
                    "If each of our guild members have a head of an Orc, we will be able to trade again. We have 30 members, so we need 30 Orc heads. Can you get those?",
                    "For you, I will try.", "Our thanks! We will reward you well!",
                    "(Orcs... I am afraid of them, but I will try..)" },
            { "Baphomet is alive!", "What? Where?",
                    "The Geffen mage division, on the way back from Prontera Grand Cathedral, had an encounter with Baphomet. Only the Schoolmaster survived, but he is gravely injured.",
                    "What? I have to go to Mr. Schoolmaster! (Leaving)",
                    "Schoolmaster: Uuuuh... You-- you came... I...", "What happened?",
                    "Baphomet has been resurrected! We... were not careful. He defeated us so easily. Ordinary magic attacks are useless against B-Baphomet. (Crying)",
                    "What can we do then?", "Take th-this... Lightning Bolt.", "Mr.Schoolmaster! Thank you!",
                    "Yes... This is the ultimate skill... only a powerful mage can wield.",
                    "Will I be able to use this?",
                    "You have such power in you. T-Trust yourself... stop Baphomet! Uuuuh...",
                    "I know what I have to do. Mr. Schoolmaster, I will do my best to defend Geffen." },
            { "Baphomet has", "", "been defeated...", "", "and yet, there is", "", "still something", "",
                    "ominous in the air.", "", "I sense...", "", "this is only", "", "the beginning.", "",
                    "I am now the most", "", "powerful mage", "", "in the Geffen!", "", "My path now is clear:", "",
                    "I will defend the city!", "", "Evil spirits,", "", "feel my power!", "", "Monsters,", "",
                    "you will no longer", "", "terrorize this ", "", "city again!" } };
    /**
     * One line per chapter, shown each time the town is entered while that chapter's quest is open
     * and its goal not yet met.
     */
    static final String[] speechTexts = { "Why are you here? Go! Don't be hanging around magic school anymore.",
            "You? Catch a Mastering? No way! Hahaha!",
            "Please help us! The orcs are stealing everything we have!", "Kill... Baphomet... Please..." };
    /**
     * Per chapter: the reward speech, then the closing line that advanceTownDialogue draws in a
     * small centred box without a portrait.
     */
    static final String[][] questTexts = {
            {
                    "Catching a low-level monster proves nothing! However, since you were my precious disciple, I will give you Fire Ball. Do you feel it?",
                    "I have learned Fire Ball!" },
            {
                    "I am surprised that you were able to catch the Mastering! Good job! The school would like to give you this-- Stone Curse.",
                    "I have learned Stone Curse!" },
            {
                    "Our guild is very much in your debt! Collecting all those Orc heads is a feat worthy of an upper-level mage! As a token of our gratitude, we give you something of ours.",
                    "I have learned Frost Diver!" },
            {
                    "Your name will forever be part of our history! You are the savior of Geffen! I know you had it in you! However, Baphomet may rise again. Train... and be ready",
                    "I now the top mage of Geffen!" } };
    /**
     * questChapter 0 to 3 selects story, quest and reward text. questStep: 0 story not yet told, 1
     * quest open, 2 reward being shown, 3 or more chapter finished and waiting for the level that
     * opens the next one.
     */
    static int questChapter = 0;
    static int questStep = 0;
    /**
     * textChars, textLines and textPos hold the whole text, the page on screen and the read
     * position, shared by town dialogue and field messages; openText resets them, fillTextPage
     * consumes characters and paintTextBox draws the page.
     */
    static char[] textChars = null;
    static char[][] textLines = null;
    static int textPos = 0;
    static int textPortrait = 0;
    static int textX;
    static int textY;
    static int textWidth;
    static int textHeight;
    /**
     * Frames left in the box's opening animation; while nonzero the text is hidden and
     * keyTownDialogue and keyMessage ignore keys.
     */
    static int textDelay;
    /**
     * Set when a box finishes opening and cleared when a message closes; keyMessage acts only when
     * it is nonzero and at least 500 ms old, so a key pressed while a message appears cannot
     * dismiss it.
     */
    static long lastMessageTime = 0L;
    // portrait shown for the quest speech of each chapter
    static byte[] questPortraits = { 0, 0, 0, 1, 0, 1, 0, 1, 0, 0 };
    // portrait shown for each line of a chapter's story
    static byte[][] storyPortraits = { { 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4 },
            { 0, 4, 0, 4, 0, 4, 0, 4, 0, 4 }, { 1, 4, 1, 4, 1, 4, 1, 4, 1, 4 },
            { 1, 4, 2, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4 } };
    /**
     * Array of lines being played through in town, or null for a one-box notice such as the town
     * name, in which case the next key returns straight to the town map.
     */
    static String[] questTextLines = null;
    static int textLineIndex = 0;
    /**
     * Quest counter: chapters 0 and 1 set it to 1 when the target monster is caught, chapter 3
     * counts kills of monster 10 up to 20. It is cleared when the reward is handed out and is
     * saved with the game.
     */
    static int killCount = 0;
    /**
     * Which 8 by 8 tile cell of the 48 by 48 map is on screen, each coordinate 0 to 5; row
     * mapCellY * 6 + mapCellX of spawnTable lists that cell's monsters.
     */
    static int mapCellX = 0;
    static int mapCellY = 0;
    /**
     * Set when the field opens on a mission title; while set, the message screen clears to black
     * first, and keyMessage clears it when the message closes.
     */
    static boolean missionFlag = false;
    /**
     * The field subState to return to when a message closes.
     */
    static int savedSubState = 0;
    static String[] missionTitles = { "CATCH PORING!!", "CATCH MASTERING!!", "GATHER 30 ORC'S HEADS!!",
            "CATCH 20 BAPHOMETS!!" };
    /**
     * Game menu tab titles, indexed by menuColumn 0 to 4.
     */
    char[][] tabLabels = { { 'S', 'T', 'A', 'T', 'U', 'S' }, { 'S', 'K', 'I', 'L', 'L' }, { 'E', 'Q', 'U', 'I', 'P' },
            { 'I', 'T', 'E', 'M' }, { 'S', 'Y', 'S', 'T', 'E', 'M' } };
    /**
     * Labels for the game menu; the embedded spaces leave room for numbers drawn over them. Rows 7
     * to 12 are the six stats in the order paintStatusTab and keyStatusTab use: STR, VIT, INT,
     * DEX, LUK, AGI.
     */
    static char[][] charLabels = { { 'H', 'P', ' ', ' ', ' ', ' ', '/' }, { 'S', 'P', ' ', ' ', ' ', ' ', '/' },
            { 'A', 'T', 'K' }, { 'D', 'E', 'F' }, { 'F', 'L', 'E', ' ', ' ', ' ', ' ', '%' },
            { 'C', 'R', 'I', ' ', ' ', ' ', ' ', '%' },
            { 'W', 'E', 'I', 'G', 'H', 'T', ' ', ' ', ' ', ' ', ' ', '/' }, { 'S', 'T', 'R' }, { 'V', 'I', 'T' },
            { 'I', 'N', 'T' }, { 'D', 'E', 'X' }, { 'L', 'U', 'K' }, { 'A', 'G', 'I' }, { 'P', 'O', 'I', 'N', 'T' },
            { '0', '-', 'C', 'L', 'O', 'S', 'E' } };
    /**
     * Hint for each stat row in that same order, matching the formulas: strength feeds attack and
     * maxWeight, vitality maxHp, intelligence maxSp and magicDamage, dexterity defense, luck
     * critical, agility evasion.
     */
    static String[] bonusNames = { "ATK,WEIGHT Inc.", "HP Inc.", "SP,MAGIC Inc.", "DEF Inc.", "CRITICAL Inc.",
            "EVASION Inc." };
    /**
     * Game menu cursors. Each list tab shows three rows: the page field is the index of the top
     * row and the row field, 0 to 2, the cursor within them, so the selected entry is page + row.
     */
    static int menuColumn = 0;
    static int statRow = 0;
    static int statPage = 0;
    static int skillRow = 0;
    static int skillPage = 0;
    static String setLabel = "SET(*) ";
    static int equipPage = 0;
    static int equipRow = 0;
    static int itemRow = 0;
    static int itemPage = 0;
    /**
     * Footer of the item tab: the first for items 0 to 4, which FIRE consumes, the second for
     * every other row.
     */
    String[] fireUseLabels = { "FIRE - USE", "QUEST ITEM" };
    /**
     * System tab rows 0 to 3; 4 and 5 are the off and slow variants, picked by adding 3 to rows 1
     * and 2.
     */
    static String[] optionNames = { "SAVE", "SOUND-ON", "SPEED-FAST", "GAME EXIT", "SOUND-OFF", "SPEED-SLOW" };
    static int optionCursor = 0;
    static String gameSavedText = "GAME SAVED";
    /**
     * HUD labels; the spaces in the level row leave room for the level and percentage drawn over
     * it.
     */
    static char[][] statusCharLabels = { { 'H', 'P', ' ', ' ', ' ', ' ' }, { 'S', 'P', ' ', ' ', ' ', ' ' },
            { 'L', 'v', '.', ' ', ' ', '(', ' ', ' ', '%', ')' }, { '*' }, { 'Z', 'e', 'n', 'y' },
            { 'S', '.', 'S', 'h', 'o', 't' }, { 'C', '.', 'R', 'e', 'v' }, { '#', 'M', 'E', 'N', 'U' } };
    /**
     * Facing 0 left, 1 right, 2 up, 3 down; it selects the walking direction, the sprite row and
     * the slash offsets.
     */
    static int playerDir = 0;
    static int playerState = 0;
    /**
     * Player feet position in playfield pixels, 0 to 128 on each axis; passing either end moves to
     * the neighbouring map cell in checkMapExit.
     */
    static int playerX = 0;
    static int playerY = 0;
    static int playerFrame = 0;
    /**
     * Per-direction offsets that place the slash sprite relative to the player on the third frame
     * of a melee swing.
     */
    static final byte[] playerOffsetX = { 5, 0, -3, 8 };
    static final byte[] playerOffsetY = { -15, -15, -20, -10 };
    /**
     * Time of the last resting regeneration step, so HP and SP rise at most once per 500 ms.
     */
    static long lastRegenTime = 0L;
    /**
     * Skill being animated on targetSlot as skill index + 1, 0 for none. It is set when the
     * casting pose ends and cleared by paintSkill once the skill has dealt its damage.
     */
    int attackMode = 0;
    int targetSlot = 0;
    /**
     * Frame counter of the running skill, restarted at 0 for each skill.
     */
    int animFrame = 0;
    /**
     * Fire ball bolts, up to five: x jitter around the target and height above it; a height of -1
     * marks a bolt not yet launched or already landed.
     */
    int[] effectXs = new int[5];
    int[] effectYs = new int[5];
    /**
     * Six parts of the stone curse or frost diver effect: x step, height above the target (or -1
     * once finished) and frame count.
     */
    int[] hitOffsetX = new int[6];
    int[] hitOffsetY = new int[6];
    int[] hitFrames = new int[6];
    /**
     * Extra lift per part, so the six parts form an arch over the target.
     */
    byte[] hitDeltas = { 0, 3, 6, 6, 3, 0 };
    /**
     * Monster slot the targeting marker sits on while casting; '*' cycles it and it becomes
     * targetSlot when the cast completes.
     */
    int currentTarget = 0;
    /**
     * Counter for the target marker's two-frame flicker.
     */
    int hitTick = 0;
    static String notEnoughSpText = "NOT ENOUGH SP!";
    // wall bits per tile: 0xf000 left, 0xf00 right, 0xf0 up, 0xf down
    static final int[] tileFlags = { 0x1010, 0x10, 0x110, 0, 0, 0x1000, 0, 0x100, 0, 0, 0xffff, 0xffff,
            0xffff, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Indexed by object-layer value - 1; canMove refuses to step onto any cell whose object has a
     * nonzero entry.
     */
    static final int[] tileBlockFlags = { 0, 0xffff, 0, 0, 0xffff, 0xffff, 0 };
    // per monster: width, height, walk frames, attack frames, flag
    static byte[] monsterStats = { 9, 11, 1, 0, 0, 11, 11, 1, 0, 0, 18, 14, 2, 2, 1, 22, 21, 2, 0, 1, 12, 17, 1,
            0, 0, 16, 17, 2, 0, 1, 26, 19, 2, 2, 1, 23, 25, 2, 2, 1, 31, 24, 2, 2, 1, 37, 43, 2, 2, 1, 40, 31, 2, 1,
            1 };
    // per monster: level, hp, min atk, max atk, def, magic def, evasion, critical, exp
    static final short[] monsterTable = { 1, 20, 0, 0, 50, 100, 25, 0, 0, 1, 15, 0, 0, 50, 100, 25, 0, 0, 3, 50, 7,
            10, 0, 5, 20, 5, 3, 25, 1500, 45, 45, 5, 5, 25, 15, 155, 2, 350, 0, 0, 0, 20, 25, 0, 0, 4, 150, 10, 15, 5,
            0, 20, 10, 10, 10, 330, 20, 29, 0, 5, 30, 20, 30, 15, 500, 40, 55, 0, 0, 25, 25, 72, 20, 700, 50, 70, 10,
            30, 15, 15, 125, 30, 1400, 95, 126, 10, 10, 20, 20, 261, 40, 4200, 165, 285, 15, 15, 25, 25, 390 };
    /**
     * One row per map cell, 36 rows, at mapCellY * 6 + mapCellX; each holds four candidate monster
     * ids, and spawnMonsters gives three consecutive columns to the three slots.
     */
    static final byte[][] spawnTable = { { 1, 5, 2, 6 }, { 0, 6, 2, 7 }, { 1, 6, 5, 8 }, { 0, 8, 5, 9 },
            { 4, 6, 5, 9 }, { 1, 8, 6, 9 }, { 0, 5, 2, 6 }, { 1, 5, 2, 6 }, { 0, 6, 5, 7 }, { 1, 6, 2, 8 },
            { 0, 7, 6, 9 }, { 4, 7, 6, 9 }, { 1, 2, 2, 5 }, { 0, 5, 2, 6 }, { 2, 6, 5, 7 }, { 2, 5, 4, 6 },
            { 0, 7, 6, 9 }, { 6, 8, 7, 9 }, { 0, 2, 2, 5 }, { 1, 2, 2, 6 }, { 2, 6, 5, 7 }, { 1, 6, 2, 7 },
            { 4, 8, 7, 9 }, { 6, 8, 7, 9 }, { 2, 5, 4, 6 }, { 1, 5, 2, 6 }, { 2, 6, 4, 8 }, { 4, 8, 7, 9 },
            { 0, 8, 7, 9 }, { 1, 8, 7, 9 }, { 0, 6, 5, 8 }, { 4, 7, 6, 8 }, { 0, 8, 5, 9 }, { 1, 7, 6, 8 },
            { 4, 8, 7, 9 }, { 0, 8, 7, 9 } };
    /**
     * Per monster id, subtracted from 3 to get pixels moved per frame: 3 stands still, 0 moves 3
     * px. Frost diver halves the result, so a speed of 1 becomes 0.
     */
    static final byte[] monsterSlowness = { 3, 3, 2, 0, 3, 1, 1, 1, 0, 1, 0 };
    /**
     * Three monster slots as parallel arrays indexed by slot. A state of -1 marks the slot empty
     * or dead, and loops over slots test that before using the rest.
     */
    static int[] monsterIds = new int[3];
    static int[] monsterStates = new int[3];
    static int[] monsterX = new int[3];
    static int[] monsterY = new int[3];
    static int[] monsterFacing = new int[3];
    static int[] monsterSpriteFacing = new int[3];
    static int[] monsterFrame = new int[3];
    static int[] monsterTimer = new int[3];
    /**
     * Set by stone curse; after each hit animation a cursed monster returns to the stoned state 4
     * instead of idle.
     */
    static boolean[] monsterCursed = new boolean[3];
    /**
     * Set by frost diver; halves speed while monsterTimer counts down, then clears.
     */
    static boolean[] monsterSlowed = new boolean[3];
    static int[] monsterHp = new int[3];
    /**
     * Set on spawn and after each hit; updateMonsterAi turns a hostile monster into a chaser.
     */
    static boolean[] monsterHostile = new boolean[3];
    /**
     * Frames before updateMonsterAi may pick a new random action.
     */
    static int[] monsterCooldown = new int[3];
    static Image[] monsterImages = new Image[3];
    /**
     * Effect pool of 20 entries used as a ring: effectCount is the next entry to write, wrapping
     * after 19, so the 21st effect overwrites the first. A type of -1 marks a free entry; type 0
     * is a floating number whose value is in effectValues.
     */
    static int[] effectTypes = new int[20];
    static int[] effectValues = new int[20];
    static int[] effectFrames = new int[20];
    static int[] effectX = new int[20];
    static int[] effectY = new int[20];
    /**
     * Nonzero draws the number from the second digit sheet; used for damage the player takes.
     */
    static int[] effectAltFont = new int[20];
    static int effectCount = 0;
    static Random random = new Random();
    /**
     * Frame counter, incremented by run and wrapped to 0 past 10,000,000; modulo tests on it pace
     * regeneration, cursor bobbing and sprite alternation.
     */
    static int tick = 0;
    /**
     * Scratch buffers reused by drawText and drawNumber so drawing does not allocate per call.
     */
    static char[] textBuffer = new char[100];
    static byte[] digitBuffer = new byte[20];
    /**
     * Unspent points; gainExp awards one of each per level.
     */
    static byte skillPoints = 0;
    static byte statPoints = 0;
    static byte strength = 0;
    static byte vitality = 0;
    static byte intelligence = 0;
    static byte agility = 0;
    static byte dexterity = 0;
    static byte luck = 0;
    /**
     * hp and sp are shorts; compound additions of int values narrow back to short, and callers
     * clamp them to maxHp and maxSp.
     */
    static short hp = 0;
    static short sp = 0;
    static short totalWeight = 0;
    static short level = 0;
    static int zeny = 0;
    static int exp = 0;
    /**
     * Per skill: -1 locked, 0 unlocked with no points, 1 to 10 trained. newGame unlocks only skill
     * 0, quest progress sets the others to 0, and skillValue returns 0 below level 1.
     */
    static byte[] skillLevels = new byte[5];
    /**
     * Entry 0 is the shortcut skill as skill index + 1, 0 for none.
     */
    static byte[] selectedSkill = new byte[2];
    /**
     * Entry 0 is the weapon, entry 1 the armour, each as item id + 1 with 0 meaning nothing
     * equipped; validateEquipment clears a slot whose item count drops to 0.
     */
    static byte[] equippedSlots = new byte[2];
    /**
     * Pairs per skill: long name at 2 * skill for the skill tab, short name at 2 * skill + 1 for
     * the HUD.
     */
    static final String[] skillNames = { "NAP. BEAT", "N.B.", "FIRE BALL", "F.B.", "ST. CURSE", "S.C.", "F. DRIVER",
            "F.D.", "T. STORM", "T.S." };
    // per skill and level: sp cost, power, extra value
    static final short[] skillTable = { 9, 7, 1, 9, 14, 1, 9, 21, 1, 9, 28, 1, 9, 35, 1, 9, 42, 1, 9, 49, 1, 9, 56, 1,
            9, 63, 1, 9, 70, 1, 11, 18, 1, 12, 18, 2, 13, 20, 3, 14, 20, 4, 15, 22, 5, 16, 22, 5, 17, 24, 5, 18, 24, 5,
            19, 26, 5, 20, 26, 5, 15, 25, 1, 15, 30, 2, 16, 35, 3, 16, 40, 4, 17, 45, 5, 17, 50, 6, 18, 55, 7, 18, 60,
            8, 19, 65, 9, 19, 70, 10, 20, 90, 2, 23, 110, 2, 26, 130, 4, 29, 150, 4, 32, 170, 6, 35, 190, 6, 38, 210, 8,
            41, 230, 8, 44, 250, 10, 47, 270, 10, 16, 300, 1, 24, 390, 1, 32, 480, 1, 40, 570, 1, 48, 660, 1, 56, 750,
            1, 64, 840, 1, 72, 930, 1, 80, 1020, 1, 88, 1110, 1 };
    /**
     * Item ids: 0 to 4 consumables, 5 to 9 loot, 10 to 12 weapons, 13 to 15 armour; the equip and
     * item tabs, the store table and the drop roll all rely on these ranges.
     */
    static final String[] itemNames = { "RED POTION", "YLLW POTION", "BLUE POTION", "WHITE POTION", "HONEY", "JELLOPY",
            "COCOON", "STEM", "SPORE", "ORC's HEAD", "KNIFE", "ROD", "SKULL WAND", "LTH JACKET", "SILK ROBE",
            "SILVER ROBE" };
    // per item: price, weight, type, value
    static final int[] itemTable = { 40, 10, 0, 45, 100, 20, 0, 75, 50, 20, 4, 70, 250, 30, 0, 150, 120, 10, 0, 80, 4,
            1, 1, 0, 8, 1, 1, 0, 10, 2, 1, 0, 16, 2, 1, 0, 150, 10, 1, 0, 800, 40, 2, 10, 2000, 50, 2, 30, 25000, 50,
            2, 70, 1200, 20, 3, 4, 11000, 50, 3, 10, 30000, 30, 3, 20 };
    /**
     * How many of each item the player holds, parallel to itemNames and itemTable.
     */
    static byte[] itemCounts = new byte[itemNames.length];
    /**
     * Both options are kept in their own store by saveOptions and read once by the constructor.
     */
    static boolean soundOn = true;
    static boolean fastSpeed = true;

    MageGame() {
        // Options are loaded before updateOptionLabels so the title's option rows show the stored
        // settings; only intro art is loaded now, later scenes load theirs on entry.
        loadSceneImages(0);
        loadOptions();
        updateOptionLabels();
    }

    protected final void paint(Graphics g) {
        // The canvas size is read on the first paint and then kept for all later layout.
        if (firstFrame) {
            centerX = getWidth() / 2;
            centerY = getHeight() / 2;
            firstFrame = false;
        }
        // Scene 4 only paints; keyPressed has no case for it, so the ending ignores keys.
        switch (scene) {
        case 0:
            paintIntro(g);
            return;
        case 1:
            paintTitle(g);
            return;
        case 2:
            paintTown(g);
            return;
        case 3:
            paintField(g);
            return;
        case 4:
            paintEnding(g);
            break;
        default:
            break;
        }
    }

    protected final void keyPressed(int keyCode) {
        switch (scene) {
        case 0:
            keyIntro(keyCode);
            return;
        case 1:
            keyTitle(keyCode);
            return;
        case 2:
            keyTown(keyCode);
            return;
        case 3:
            keyField(keyCode);
            break;
        default:
            break;
        }
    }

    public final void loadImage(int slot, String path) {
        // A resource that fails to load is ignored and leaves its slot null.
        try {
            images[slot] = Image.createImage(path);
        } catch (Exception e) {
        }
    }

    // Frees all images and loads the ones needed by a scene
    public final void loadSceneImages(int sceneId) {
        // Every slot is cleared and the collector invited to run before loading, so only one
        // scene's art is held at a time; slots 0 to 5 are reloaded each time because they are
        // cleared too.
        try {
            for (int i = 0; i < 45; i++) {
                images[i] = null;
            }
            System.gc();
            loadImage(0, "/cursor_7_7.png");
            loadImage(1, "/words_s.png");
            loadImage(2, "/number.png");
            loadImage(3, "/words.png");
            loadImage(4, "/etc.png");
            loadImage(5, "/number2.png");
            System.gc();
            // Each case loads only what its scene's paint code reads: intro logos in 6 and 7,
            // title art in 43 and 44, town art in 8 to 12, field art in 13 to 30 and 42 plus the
            // map.
            switch (sceneId) {
            case 0:
                loadImage(6, "/ci.png");
                loadImage(7, "/widerthan.png");
                break;
            case 1:
                loadImage(43, "/title.png");
                loadImage(44, "/title_176_176.png");
                break;
            case 2:
                loadImage(8, "/geffen.png");
                loadImage(9, "/npc_34_33.png");
                loadImage(10, "/villcursor_13_16.png");
                loadImage(11, "/shop.png");
                loadImage(12, "/ending.png");
                break;
            case 3: {
                loadImage(13, "/chr_21_28_23.png");
                loadImage(14, "/tiles_16_16.png");
                loadImage(15, "/objs.png");
                loadImage(16, "/eff-magic_44_32.png");
                loadImage(17, "/neipam_40_46.png");
                loadImage(18, "/efflvup_50_31.png");
                loadImage(19, "/item_14_14.png");
                loadImage(20, "/fireballeff_26_22.png");
                loadImage(21, "/critical_41_26.png");
                loadImage(22, "/stoneeff_21_28.png");
                loadImage(23, "/swdeff_34_25.png");
                loadImage(24, "/swdeff2_14_32.png");
                loadImage(25, "/eff-pd_15_20.png");
                loadImage(26, "/fireball_12_24.png");
                loadImage(27, "/magic_38_13.png");
                loadImage(28, "/effect_recover_13_12.png");
                loadImage(29, "/eff_9_9.png");
                loadImage(30, "/miss_23_7.png");
                loadImage(42, "/thunder_23_67.png");
                System.gc();
                // 4608 tiles are read: the 2304-entry ground layer followed by the 2304-entry
                // object layer, each in row-major order with 48 tiles per row.
                InputStream resourceAsStream = getClass().getResourceAsStream("/geffen.map");
                mapTiles = new byte[4608];
                // each tile is stored in two bytes, only the first is used
                for (int i = 0; i < 4608; i++) {
                    mapTiles[i] = (byte) resourceAsStream.read();
                    resourceAsStream.read();
                }
                resourceAsStream.close();
                System.gc();
                break;
            }
            default:
                break;
            }
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    final void loadMonsterImage(int index) {
        // Sheets are cached at 31 + index until the next loadSceneImages, so repeated spawns of
        // the same id load it once per field visit.
        try {
            if (images[31 + index] == null) {
                images[31 + index] = Image.createImage(imagePaths[index]);
            }
            System.gc();
        } catch (Exception ex) {
        }
    }

    public final void paintIntro(Graphics g) {
        // The clip uses the width from before this frame's growth, so the reveal starts at zero
        // width. Example with centerX 88: widths run 0, 10, ... 80, 90, after which the value is
        // held at 88 and the logo stays fully shown.
        g.setClip(centerX - curtainWidth, 0, curtainWidth << 1, getHeight());
        if (curtainWidth < centerX) {
            curtainWidth += 10;
        } else {
            curtainWidth = centerX;
        }
        switch (subState) {
        // subState 0 shows the first logo on white, 1 the second on black; keyIntro moves between
        // them.
        case 0:
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(images[7], centerX - images[7].getWidth() / 2, centerY - images[7].getHeight() / 2, 0);
            return;
        case 1:
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(images[6], centerX - images[6].getWidth() / 2, centerY - images[6].getHeight() / 2, 0);
            break;
        default:
            break;
        }
    }

    public final void keyIntro(int keyCode) {
        // Any key advances: the first switches logos and restarts the reveal, the second loads
        // title art and starts scene 1 with sound 0.
        switch (subState) {
        case 0:
            subState = 1;
            curtainWidth = 0;
            return;
        case 1:
            subState = 0;
            scene = 1;
            curtainWidth = 0;
            loadSceneImages(1);
            playSound(0);
            break;
        default:
            break;
        }
    }

    public final void paintTitle(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(images[44], centerX - images[44].getWidth() / 2, centerY - images[44].getHeight() / 2, 0);
        switch (subState) {
        case 0:
            // Prompt blink: visibility flips once more than 500 ms have passed since the last
            // flip.
            nowTime = System.currentTimeMillis();
            if (nowTime - lastBlinkTime > 500L) {
                blinkVisible = !blinkVisible;
                lastBlinkTime = nowTime;
            }
            if (blinkVisible) {
                // Centred with the bitmap font's 6 px glyph width; text placement throughout this
                // class uses the same 6 px rule.
                drawText(pressKeyText, centerX - pressKeyText.length() * 6 / 2, centerY + 50, g);
                return;
            }
            break;
        case 1:
            paintMainMenu(g);
            break;
        default:
            break;
        }
    }

    public final void keyTitle(int keyCode) {
        // The first key on the title only opens the main menu; later keys go to keyMainMenu.
        switch (subState) {
        case 0:
            subState = 1;
            menuLines = menuTexts[0];
            return;
        case 1:
            keyMainMenu(keyCode);
            break;
        default:
            break;
        }
    }

    public final void updateOptionLabels() {
        // Rewrites the option rows of menuTexts[1] so the options screen shows the current values;
        // called after loading options and after each toggle.
        if (soundOn) {
            menuTexts[1][0] = "1.SOUND-ON";
        } else {
            menuTexts[1][0] = "1.SOUND-OFF";
        }
        if (fastSpeed) {
            menuTexts[1][1] = "2.SPEED-FAST";
        } else {
            menuTexts[1][1] = "2.SPEED-SLOW";
        }
        System.gc();
    }

    public final void paintMainMenu(Graphics g) {
        // Modes 1 and 3 have their own painters; the others draw menuLines in a box of 15 px per
        // line plus 14, except the about text (mode 5), which fills the screen.
        if (menuMode == 1) {
            paintConfirm(g);
            return;
        }
        if (menuMode == 3) {
            paintHelp(g);
            return;
        }
        if (menuMode != 5) {
            drawBox(centerX - 52, centerY - (menuLines.length * 15 >> 1) - 7, 104, menuLines.length * 15 + 14, g);
        } else {
            drawBox(0, 0, getWidth(), getHeight(), g);
        }
        // Lines are centred vertically around centerY at 15 px spacing. Example: the six main menu
        // lines span 90 px, so the first starts 45 px above centre.
        int startY = centerY - (menuLines.length * 15 >> 1) - 5 + 5;
        for (int i = 0; i < menuLines.length; i++) {
            drawText(menuLines[i], centerX - menuLines[i].length() * 6 / 2, startY + i * 15 + 3, g);
        }
    }

    public final void paintConfirm(Graphics g) {
        // The box is sized from popupLines the same way as the main menu box, 15 px per line plus
        // 14.
        drawBox(centerX - 50 - 2, centerY - (popupLines.length * 15 >> 1) - 5 - 2, 104, popupLines.length * 15 + 14,
                g);
        for (int i = 0; i < popupLines.length; i++) {
            drawText(popupLines[i], centerX - popupLines[i].length() * 6 / 2,
                    centerY - (popupLines.length * 15 >> 1) + i * 15, g);
        }
    }

    public final void paintHelp(Graphics g) {
        // Help pages use a fixed box 128 px wide with the paging hint from menuTexts[24] at its
        // bottom.
        drawBox(centerX - 64 - 2, centerY - 54 - 2, 128, 115, g);
        drawText(menuTexts[24][0], centerX - menuTexts[24][0].length() * 6 / 2, centerY + 54 - 7, g);
        int startY = centerY - (menuLines.length * 15 >> 1) - 5 + 5;
        for (int i = 0; i < menuLines.length; i++) {
            drawText(menuLines[i], centerX - menuLines[i].length() * 6 / 2, startY + i * 15, g);
        }
    }

    public final void keyMainMenu(int keyCode) {
        switch (menuMode) {
        case 0:
            // Main menu: 1 asks for confirmation, 2 loads the saved game and goes to town, 3 opens
            // help at its first page, 4 options, 5 about, 6 stops sound and ends the application.
            switch (keyCode) {
            case Canvas.KEY_NUM1:
                menuLines = menuTexts[0];
                menuMode = 1;
                menuIndex = 0;
                break;
            case Canvas.KEY_NUM2:
                // loadGame sets up a new game when level is still 0 after reading, so loading also
                // works with no save; enterTown sets scene 2 itself, whatever the increment before
                // it left.
                menuMode = 1;
                menuIndex = 0;
                scene++;
                loadGame();
                enterTown();
                break;
            case Canvas.KEY_NUM3:
                menuMode = 3;
                menuLines = menuTexts[4];
                break;
            case Canvas.KEY_NUM4:
                menuLines = menuTexts[1];
                menuMode = 4;
                break;
            case Canvas.KEY_NUM5:
                menuLines = menuTexts[2];
                menuMode = 5;
                break;
            case Canvas.KEY_NUM6:
                stopSound();
                RagMag.instance.notifyDestroyed();
                break;
            default:
                break;
            }
            return;
        case 1:
            // 1 starts a fresh game in town; 2 just backs out to the main list.
            switch (keyCode) {
            case Canvas.KEY_NUM1:
                scene++;
                newGame();
                enterTown();
                // falls through to reset the menu
            case Canvas.KEY_NUM2:
                menuLines = menuTexts[0];
                menuMode = 0;
                menuIndex = 0;
                break;
            default:
                break;
            }
            return;
        case 2:
            menuMode = 0;
            menuLines = menuTexts[0];
            return;
        case 3:
            // Help paging: '*' goes back and '#' forward within pages 0 to 19, which are
            // menuTexts[4] to menuTexts[23]; 0 returns to the main menu. Keys past either end do
            // nothing.
            if (keyCode == Canvas.KEY_STAR) {
                if (menuIndex > 0) {
                    menuIndex--;
                    menuLines = menuTexts[4 + menuIndex];
                    return;
                }
            } else if (keyCode == Canvas.KEY_POUND) {
                if (menuIndex < 19) {
                    menuIndex++;
                    menuLines = menuTexts[4 + menuIndex];
                    return;
                }
            } else if (keyCode == Canvas.KEY_NUM0) {
                menuMode = 0;
                menuLines = menuTexts[0];
                menuIndex = 0;
                return;
            }
            break;
        case 4:
            // Each toggle rewrites the labels and stores the options at once, so the choice
            // survives a restart even if no game is saved.
            switch (keyCode) {
            case Canvas.KEY_NUM1:
                soundOn = !soundOn;
                updateOptionLabels();
                saveOptions();
                System.gc();
                break;
            case Canvas.KEY_NUM2:
                fastSpeed = !fastSpeed;
                updateOptionLabels();
                saveOptions();
                System.gc();
                break;
            case Canvas.KEY_NUM3:
                menuMode = 0;
                menuLines = menuTexts[0];
                break;
            default:
                break;
            }
            return;
        // Any key closes the about screen.
        case 5:
            menuLines = menuTexts[0];
            menuMode = 0;
            return;
        case 6:
            RagMag.instance.notifyDestroyed();
            break;
        default:
            return;
        }
    }

    final void enterTown() {
        // Effects and any running skill are cleared so nothing from the field carries over,
        // cursors reset, and startTownDialogue decides which text box opens before the town art is
        // loaded.
        clearEffects();
        clearSkill();
        cursorIndex = 0;
        shopIndex = 0;
        subState = 0;
        scene = 2;
        startTownDialogue();
        loadSceneImages(2);
        playSound(0);
    }

    final void paintTown(Graphics g) {
        // The town picture is drawn 12 px above centre, and the dialogue or menu is drawn over it.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(images[8], centerX - images[8].getWidth() / 2, centerY - images[8].getHeight() / 2 - 12, 0);
        switch (subState) {
        case 0:
            paintTownDialogue(g);
            return;
        case 1:
            paintTownMenu(g);
            break;
        default:
            break;
        }
    }

    final void keyTown(int keyCode) {
        switch (subState) {
        case 0:
            keyTownDialogue(keyCode);
            return;
        case 1:
            keyTownMenu(keyCode);
            break;
        default:
            break;
        }
    }

    final void startEnding() {
        // Resets the scroll and fade so paintEnding starts from its first phase.
        scene = 4;
        slideOffset = 128;
        endPhase = 0;
        fadeLevel = 0;
    }

    // Scrolls the closing text, then fades in a final message
    final void paintEnding(Graphics g) {
        g.setColor(0, 0, 0);
        if (endPhase == 0) {
            // Phase 0 draws the 176 by 176 picture under the scrolling text; phase 1 clears to
            // black for the final message.
            drawRegion(images[12], centerX - 88, centerY - 88, 0, 0, 176, 176, g);
        } else {
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (endPhase == 0) {
            // The text moves up 2 px per frame. With its 37 lines at 10 px and centerY 88, phase 1
            // begins once slideOffset drops below -394, about 262 frames after the start at 128.
            slideOffset -= 2;
            for (int i = 0; i < storyTexts[4].length; i++) {
                drawText(storyTexts[4][i], centerX - 64, centerY - 64 + slideOffset + i * 10, g);
            }
            if (centerY - 64 + slideOffset + storyTexts[4].length * 10 < 0) {
                endPhase = 1;
                return;
            }
        } else {
            // The message brightens by 10 per frame, is held at white above 255, and the
            // application ends when fadeLevel passes 400, 41 frames into this phase.
            if (fadeLevel > 255) {
                g.setColor(255, 255, 255);
            } else {
                g.setColor(fadeLevel, fadeLevel, fadeLevel);
            }
            g.drawString("Thank you", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
            fadeLevel += 10;
            if (fadeLevel > 400) {
                RagMag.instance.notifyDestroyed();
            }
        }
    }

    final void resetTownCursor() {
        // Puts the town back on its map view with the cursor on the first location.
        cursorIndex = 0;
        shopIndex = 0;
    }

    final void paintTownMap(Graphics g) {
        // The cursor sprite sits at the location's offset within the centred 176 by 176 picture
        // and bobs 0 to 2 px with tick % 3; the location name is shown in a box near the bottom
        // edge.
        drawRegion(images[10], centerX - 88 - 9 + cursorOffsets[cursorIndex * 2],
                centerY - 88 - 18 + cursorOffsets[cursorIndex * 2 + 1] + tick % 3, 0, 0, 13, images[10].getHeight(),
                g);
        drawBox(centerX - 55 - 2, getHeight() - 18 - 2 - 2 - 5, 114, 22, g);
        drawText(areaNames[cursorIndex], centerX - 50, getHeight() - 14 - 2 - 5, g);
    }

    final void paintTownMenu(Graphics g) {
        // Shops 1 and 2 share one painter, which uses cursorIndex to tell selling from buying.
        switch (shopIndex) {
        case 0:
            paintTownMap(g);
            return;
        case 1:
        case 2:
            paintShop(g);
            return;
        case 3:
            paintKafra(g);
            paintCancelLabel(g);
            break;
        default:
            break;
        }
    }

    final void paintCancelLabel(Graphics g) {
        // Label box centred below the panel, its width taken from the label's glyph count.
        drawBox(centerX - cancelLabel.length() * 6 / 2 - 4, centerY + 58 - 11 - 1, cancelLabel.length() * 6 + 8, 12,
                g);
        drawText(cancelLabel, centerX - cancelLabel.length() * 6 / 2, centerY + 58 - 10, g);
    }

    // Maps number keys to game actions; 48 (NUM_ZERO) is kept as the back key
    final int mapKey(int keyCode) {
        // Number keys are matched first, so 2, 4, 5, 6 and 8 always give the navigation and fire
        // actions; any other key falls back to getGameAction.
        int action = -1;
        switch (keyCode) {
        case Canvas.KEY_NUM0:
            action = Canvas.KEY_NUM0;
            break;
        case Canvas.KEY_NUM2:
            action = Canvas.UP;
            break;
        case Canvas.KEY_NUM4:
            action = Canvas.LEFT;
            break;
        case Canvas.KEY_NUM5:
            action = Canvas.FIRE;
            break;
        case Canvas.KEY_NUM6:
            action = Canvas.RIGHT;
            break;
        case Canvas.KEY_NUM8:
            action = Canvas.DOWN;
            break;
        default:
            break;
        }
        if (action == -1) {
            action = getGameAction(keyCode);
        }
        return action;
    }

    final void keyTownMenu(int keyCode) {
        int normalizedKey = mapKey(keyCode);
        switch (shopIndex) {
        case 0:
            // LEFT moves the cursor to the next location index and RIGHT to the previous one,
            // wrapping between 0 and 3.
            switch (normalizedKey) {
            case Canvas.LEFT:
                cursorIndex++;
                if (cursorIndex > 3) {
                    cursorIndex = 0;
                    return;
                }
                return;
            case Canvas.RIGHT:
                cursorIndex--;
                if (cursorIndex < 0) {
                    cursorIndex = 3;
                    return;
                }
                return;
            case Canvas.FIRE:
                // FIRE on the field location leaves town; for the others shopIndex becomes the
                // location, which opens selling (1), buying (2) or the service menu (3).
                if (cursorIndex == 0) {
                    enterField();
                }
                shopIndex = cursorIndex;
                return;
            default:
                return;
            }
        case 1:
        case 2:
            keyShop(keyCode);
            return;
        case 3:
            keyKafra(keyCode);
            break;
        default:
            return;
        }
    }

    final void paintKafra(Graphics g) {
        // While the load confirmation is open only the popup is drawn.
        if (optionIndex == 5) {
            paintConfirm(g);
            return;
        }
        // The option rows are rebuilt from the current flags on each frame, so toggles made in the
        // field menu or on the title show here too.
        if (!soundOn) {
            optionLabels[2] = "SOUND OFF";
            System.gc();
        } else {
            optionLabels[2] = "SOUND ON";
        }
        if (!fastSpeed) {
            optionLabels[3] = "SPEED SLOW";
        } else {
            optionLabels[3] = "SPEED FAST";
        }
        System.gc();
        drawBox(centerX - 50, centerY - 30, 100, 60, g);
        for (int i = 0; i < optionLabels.length; i++) {
            drawText(optionLabels[i], centerX - (optionLabels[i].length() * 6 >> 1), centerY - 25 + i * 10, g);
        }
        // The cursor sits to the left of the highlighted row, offset by half of that row's centred
        // text width.
        drawAnimatedCursor(0, centerX - (optionLabels[optionIndex].length() * 6 >> 1) - 7,
                centerY - 25 + optionIndex * 10, g);
    }

    final void keyKafra(int keyCode) {
        // In the confirmation state, 1 loads the saved game and re-enters town and 2 cancels back
        // to the map; the same key is then also handled by the list code below.
        if (optionIndex == 5) {
            switch (keyCode) {
            case Canvas.KEY_NUM1:
                optionIndex = 0;
                loadGame();
                enterTown();
                resetTownCursor();
                break;
            case Canvas.KEY_NUM2:
                shopIndex = 0;
                optionIndex = 0;
                resetTownCursor();
                break;
            default:
                break;
            }
        }
        int normalizedKey = mapKey(keyCode);
        switch (normalizedKey) {
        case Canvas.UP:
            if (optionIndex > 0) {
                optionIndex--;
            }
            break;
        case Canvas.DOWN:
            if (optionIndex < optionLabels.length - 1) {
                optionIndex++;
            }
            break;
        case Canvas.FIRE:
            // FIRE acts on the row: save shows a notice through the town dialogue box by switching
            // to subState 0, load opens the confirmation, the two toggles store options at once,
            // and exit stops sound and ends the application.
            switch (optionIndex) {
            case 0:
                saveGame();
                openText("GAME SAVED", -1, 5, centerX - 55, centerY - 10, 110, 15);
                fillTextPage();
                subState = 0;
                break;
            case 1:
                optionIndex = 5;
                break;
            case 2:
                soundOn = !soundOn;
                saveOptions();
                break;
            case 3:
                fastSpeed = !fastSpeed;
                saveOptions();
                break;
            case 4:
                stopSound();
                RagMag.instance.notifyDestroyed();
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        // Key 0 leaves the service menu for the town map from any row.
        if (keyCode == Canvas.KEY_NUM0) {
            shopIndex = 0;
            optionIndex = 0;
            resetTownCursor();
        }
    }

    final void paintShop(Graphics g) {
        // The shop panel is 120 by 128 px, centred; labels, totals and the selected item's details
        // sit at fixed offsets inside it.
        drawRegion(images[11], centerX - 60, centerY - 64, 0, 0, 120, 128, g);
        int panelX = centerX - 60;
        int panelY = centerY - 64;
        // The header reads SELL when cursorIndex is 1 and BUY otherwise.
        drawText(shopLabels[cursorIndex != 1 ? 1 : 0], panelX + 6, panelY + 4, g);
        drawText(shopLabels[2], panelX + 120 - shopLabels[2].length() * 6 - 6, panelY + 4, g);
        drawText(shopLabels[3], panelX + 6, panelY + 18, g);
        drawNumber(zeny, panelX + 120 - 6, panelY + 18, g, 1, false);
        drawText(shopLabels[4], panelX + 6, panelY + 31, g);
        drawNumber(maxWeight(), panelX + 120 - 6, panelY + 31, g, 1, false);
        // Weight shows as current / max: the maximum right-aligned at the panel edge, the current
        // value right-aligned against the slash in the label.
        drawNumber(totalWeight, panelX + shopLabels[4].length() * 6, panelY + 31, g, 1, false);
        drawText(shopLabels[5], panelX + 6, panelY + 95, g);
        int slot;
        // Same mapping as keyShop: the sell list indexes items directly, the buy list goes through
        // itemIndexTable.
        if (cursorIndex == 1) {
            slot = listScroll + listCursor;
        } else {
            slot = itemIndexTable[listScroll + listCursor];
        }
        drawNumber(itemCounts[slot], panelX + 120 - 6, panelY + 95, g, 1, false);
        // The detail line follows the item's type in itemTable: 0 and 4 show HP or SP restored, 2
        // attack, 3 defense, and 1 only a quest-item note.
        switch (itemTable[slot * 4 + 2]) {
        case 0:
        case 4:
            if (itemTable[slot * 4 + 2] == 0) {
                drawText(shopLabels[6], panelX + 6, panelY + 112, g);
            } else {
                drawText(shopLabels[7], panelX + 6, panelY + 112, g);
            }
            // HP + and SP + have the same length, so either label's width places the number.
            drawNumber(itemTable[slot * 4 + 3], panelX + 6 + shopLabels[7].length() * 6, panelY + 112, g, 0, false);
            break;
        case 1:
            drawText(shopLabels[10], panelX + 6, panelY + 112, g);
            break;
        case 2:
            drawText(shopLabels[8], panelX + 6, panelY + 112, g);
            drawNumber(itemTable[slot * 4 + 3], panelX + 6 + shopLabels[8].length() * 6, panelY + 112, g, 0, false);
            break;
        case 3:
            drawText(shopLabels[9], panelX + 6, panelY + 112, g);
            drawNumber(itemTable[slot * 4 + 3], panelX + 6 + shopLabels[9].length() * 6, panelY + 112, g, 0, false);
            break;
        default:
            break;
        }
        paintShopList(panelX + 6, panelY + 48, g);
    }

    final void paintShopList(int x, int y, Graphics g) {
        // Buying lists itemIndexTable entries at full price; selling lists items by id at half
        // price, the same halving keyShop pays out.
        int slot = cursorIndex != 2 ? listScroll + listCursor : itemIndexTable[listScroll + listCursor];
        if (cursorIndex == 2) {
            for (int i = listScroll; i < (itemIndexTable.length - listScroll >= 4 ? listScroll + 4
                    : itemIndexTable.length - listScroll); i++) {
                drawText(itemNames[itemIndexTable[i]], x, y + (i - listScroll) * 10, g);
                drawNumber(itemTable[itemIndexTable[i] * 4], x + 110, y + (i - listScroll) * 10, g, 1, false);
            }
        } else {
            for (int i = listScroll; i < (itemNames.length - listScroll >= 4 ? listScroll + 4
                    : itemIndexTable.length - listScroll); i++) {
                drawText(itemNames[i], x, y + (i - listScroll) * 10, g);
                drawNumber(itemTable[i * 4] >> 1, x + 110, y + (i - listScroll) * 10, g, 1, false);
            }
        }
        // The cursor is drawn just after the selected item's name, on row listCursor of the four
        // visible rows.
        drawAnimatedCursor(1, x + itemNames[slot].length() * 6 + 2, y + listCursor * 10 + 2, g);
    }

    final void keyShop(int keyCode) {
        int normalizedKey = mapKey(keyCode);
        // slot is taken before any scrolling below, so FIRE acts on the entry the cursor showed;
        // last is the final index of the active list.
        int slot = cursorIndex != 2 ? listScroll + listCursor : itemIndexTable[listScroll + listCursor];
        int last = cursorIndex != 2 ? itemNames.length - 1 : itemIndexTable.length - 1;
        switch (normalizedKey) {
        // UP on the top row scrolls the window and elsewhere moves the cursor; DOWN on row 3
        // scrolls and elsewhere moves, and nothing goes past last. Example with the 11-entry buy
        // list: at listScroll 7 and listCursor 3 the entry is 10, the last, so DOWN is ignored.
        case Canvas.UP:
            if (listCursor == 0) {
                if (listScroll != 0) {
                    listScroll--;
                    return;
                }
            } else {
                listCursor--;
            }
            return;
        case Canvas.DOWN:
            if (listScroll + listCursor != last) {
                if (listCursor == 3) {
                    listScroll++;
                    return;
                }
                listCursor++;
            }
            return;
        case Canvas.FIRE:
            if (cursorIndex == 2) {
                // Buying needs the full price in zeny and room for one more unit under maxWeight.
                // Example: a RED POTION costs 40 and weighs 10, so with a 435 maximum and 430
                // carried it is refused.
                if (zeny >= itemTable[slot * 4] && totalWeight + itemTable[slot * 4 + 1] <= maxWeight()) {
                    itemCounts[slot]++;
                    zeny -= itemTable[slot * 4];
                    recalcWeight();
                }
                break;
            }
            // Selling one unit pays half the price, rounded down; a 50-zeny item gives 25.
            if (itemCounts[slot] > 0) {
                itemCounts[slot]--;
                zeny += itemTable[slot * 4] / 2;
                recalcWeight();
            }
            break;
        default:
            break;
        }
        // Key 0 leaves the shop and resets its list position for the next visit.
        if (keyCode == Canvas.KEY_NUM0) {
            listCursor = 0;
            listScroll = 0;
            resetTownCursor();
        }
        // Runs after every shop key, so selling the last equipped weapon or armour also unequips
        // it.
        validateEquipment();
    }

    // Unequips items that are no longer owned
    final void validateEquipment() {
        // Slots store item id + 1, so the count checked is at index value - 1.
        for (int i = 0; i < 2; i++) {
            if (equippedSlots[i] != 0 && itemCounts[equippedSlots[i] - 1] <= 0) {
                equippedSlots[i] = 0;
            }
        }
    }

    final void openText(String text, int portrait, int delay, int x, int y, int width, int height) {
        // The whole string is copied once; fillTextPage then hands out one page at a time from
        // textPos.
        textChars = new char[text.length()];
        text.getChars(0, text.length(), textChars, 0);
        textPos = 0;
        textX = x;
        textY = y;
        textWidth = width;
        textHeight = height;
        textPortrait = portrait;
        textDelay = delay;
        // The page holds (height - 4) / 10 rows of (width - 10) / 6 characters. Example: a 110 by
        // 40 box gives 3 rows of 16, a 110 by 15 box 1 row of 16.
        textLines = new char[(height - 4) / 10][(width - 10) / 6];
    }

    final boolean hasMoreText() {
        // True while characters remain after the current page; keys then show the next page
        // instead of moving on.
        if (textPos < textChars.length) {
            return true;
        }
        return false;
    }

    // Draws the text box; it opens up while textDelay counts down
    final void paintTextBox(Graphics g) {
        int midY = textY + (textHeight >> 1);
        // The box height grows as textDelay falls: with height 40 and delay 5, the half-heights
        // drawn run 0, 1, 2, 5, 10 and finally 20.
        int half = textHeight >> 1 >> textDelay;
        drawBox(textX - 2, midY - half - 2, textWidth + 4, (half << 1) + 4, g);
        // Portrait 4 slides in from the left and any other portrait from the right, moved by 34 >>
        // textDelay px; -1 draws none.
        if (textPortrait == 4) {
            drawRegion(images[9], centerX - 92 + (34 >> textDelay), textY - 34, textPortrait * 34, 0, 34, 33, g);
        } else if (textPortrait != -1) {
            drawRegion(images[9], centerX + 60 - (34 >> textDelay), textY - 34, textPortrait * 34, 0, 34, 33, g);
        }
        if (textDelay == 0) {
            for (int i = 0; i < textLines.length; i++) {
                drawChars(textLines[i], textX + 5, textY + 2 + i * 10, textLines[i].length, g);
            }
        }
        // When the countdown ends the time is recorded, so keyMessage can apply its 500 ms guard.
        if (textDelay != 0) {
            textDelay--;
            if (textDelay == 0) {
                lastMessageTime = System.currentTimeMillis();
            }
        }
    }

    // Fills the box with the next page of text; ';' ends a line
    final void fillTextPage() {
        // Each row takes characters until it is full, a ';' ends it early, or the text runs out. A
        // '\n' is written where a row stops early, so drawChars stops there and leftovers from the
        // previous page stay hidden; rows after the end get '\n' in their first cell.
        for (int i = 0; i < textLines.length; i++) {
            for (int j = 0; j < textLines[0].length; j++) {
                if (textPos >= textChars.length) {
                    textLines[i][j] = '\n';
                    break;
                }
                char c = textChars[textPos];
                if (c == ';') {
                    textLines[i][j] = '\n';
                    textPos++;
                    break;
                }
                textLines[i][j] = c;
                textPos++;
            }
        }
    }

    final void startTownDialogue() {
        // Runs on each arrival in town. A finished chapter (questStep above 2) moves on only at
        // the level the next one needs: 10 after chapter 0, 23 after chapter 1 and 30 after
        // chapter 2, the last also unlocking skill 4. Otherwise only the town name is shown.
        if (questStep > 2) {
            switch (questChapter) {
            case 0:
                if (level >= 10) {
                    questChapter++;
                    questStep = 0;
                }
                break;
            case 1:
                if (level >= 23) {
                    questChapter++;
                    questStep = 0;
                }
                break;
            case 2:
                if (level >= 30) {
                    questChapter++;
                    questStep = 0;
                    skillLevels[4] = 0;
                }
                break;
            default:
                break;
            }
            // Still waiting for the level: a one-line notice with no portrait and no line list, so
            // the next key opens the town map.
            if (questStep != 0) {
                String title = "GEFFEN TOWN";
                int width = title.length() * 6 + 10;
                openText(title, -1, 5, centerX - (width >> 1), centerY - 8, width, 14);
                fillTextPage();
                questTextLines = null;
                subState = 0;
                return;
            }
        }
        // A new chapter starts with its story, from the first line.
        if (questStep == 0) {
            questTextLines = storyTexts[questChapter];
            openText(questTextLines[0], storyPortraits[questChapter][0], 5, centerX - 55, centerY + 50 - 40, 110,
                    40);
            fillTextPage();
            textLineIndex = 0;
            subState = 0;
            return;
        }
        // An open quest: if its goal is met the counter is cleared, chapters 0 to 2 unlock skills
        // 1 to 3 (chapter 2 also taking 30 of item 9), and the reward speech starts with questStep
        // 2; otherwise the chapter's reminder line is shown.
        if (questStep == 1) {
            boolean done = false;
            switch (questChapter) {
            case 0:
                if (killCount >= 1) {
                    killCount = 0;
                    skillLevels[1] = 0;
                    done = true;
                }
                break;
            case 1:
                if (killCount >= 1) {
                    killCount = 0;
                    skillLevels[2] = 0;
                    done = true;
                }
                break;
            case 2:
                if (itemCounts[9] >= 30) {
                    killCount = 0;
                    skillLevels[3] = 0;
                    itemCounts[9] -= 30;
                    recalcWeight();
                    done = true;
                }
                break;
            case 3:
                if (killCount >= 20) {
                    killCount = 0;
                    done = true;
                }
                break;
            default:
                break;
            }
            if (done) {
                questTextLines = questTexts[questChapter];
                openText(questTextLines[0], questPortraits[questChapter], 5, centerX - 55, centerY + 50 - 40, 110, 40);
                fillTextPage();
                textLineIndex = 0;
                questStep = 2;
                subState = 0;
                return;
            }
            // Reminder line: questStep stays 1, and advanceTownDialogue returns to the map after
            // this one box.
            openText(speechTexts[questChapter], questPortraits[questChapter], 5, centerX - 55, centerY + 50 - 40, 110,
                    40);
            fillTextPage();
            textLineIndex = 0;
            subState = 0;
            questStep = 1;
        }
    }

    final void advanceTownDialogue() {
        // After a reminder the map opens straight away.
        if (questStep == 1) {
            subState = 1;
            return;
        }
        textLineIndex++;
        if (questTextLines == null) {
            subState = 1;
            resetTownCursor();
            return;
        }
        if (textLineIndex < questTextLines.length) {
            byte portrait;
            // Lines alternate between the player (portrait 4) and the NPC. After a player line the
            // portrait comes from storyPortraits, and after any other line it is 4.
            if (textPortrait == 4) {
                portrait = storyPortraits[questChapter][textLineIndex];
            } else {
                portrait = 4;
            }
            // The last reward line is drawn in a small centred box with no portrait.
            if (questStep == 2 && textLineIndex == questTextLines.length - 1) {
                openText(questTextLines[textLineIndex], -1, 5, centerX - 55, centerY - 8, 110, 16);
            } else {
                openText(questTextLines[textLineIndex], portrait, 5, centerX - 55, centerY + 50 - 40, 110, 40);
            }
            fillTextPage();
            return;
        }
        // All lines done: questStep moves on (story 0 to quest 1, reward 2 to finished 3), and
        // finishing chapter 3's reward starts the ending instead of returning to the map.
        questStep++;
        subState = 1;
        if (questStep > 2 && questChapter == 3) {
            startEnding();
            return;
        }
        resetTownCursor();
    }

    final void paintTownDialogue(Graphics g) {
        paintTextBox(g);
    }

    final void keyTownDialogue(int keyCode) {
        // Keys are ignored until the box has opened; then each key shows the next page or moves to
        // the next line.
        if (textDelay != 0) {
            return;
        }
        if (hasMoreText()) {
            fillTextPage();
        } else {
            advanceTownDialogue();
        }
        System.gc();
    }

    final void enterField() {
        // subState is set to 0 before the mission title is shown, so closing the message returns
        // to play; the player always starts in cell (0, 2) at 16, 96, facing down.
        scene = 3;
        subState = 0;
        tick = 0;
        if (questStep == 1) {
            showMessage(missionTitles[questChapter], centerX - 50, centerY - 15, 100, 15, 5);
            missionFlag = true;
        }
        mapCellX = 0;
        mapCellY = 2;
        loadSceneImages(3);
        playerX = 16;
        playerY = 96;
        playerFrame = 0;
        playerState = 0;
        playerDir = 3;
        spawnMonsters();
        playSound(0);
    }

    final void paintField(Graphics g) {
        // Draw order sets the layering: map, target marker, monsters, player, effects, skill
        // animation and HUD. These painters also advance their part of the game, so the field only
        // moves on frames that are painted.
        switch (subState) {
        case 0:
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            paintMap(g);
            paintTargetMarker(g);
            paintMonsters(g);
            paintPlayer(g);
            paintEffects(g);
            paintSkill(g);
            paintHud(g);
            return;
        case 1:
            paintGameMenu(g);
            return;
        case 2:
            // A mission title is shown on black; other messages are drawn without clearing first.
            if (missionFlag) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            paintMessage(g);
            return;
        default:
            return;
        }
    }

    final void keyField(int keyCode) {
        int action = -1;
        // '#', '*' and 0 keep their key codes as actions so they stay apart from game actions; the
        // number pad otherwise maps like mapKey.
        switch (keyCode) {
        case Canvas.KEY_POUND:
            action = Canvas.KEY_POUND;
            break;
        case Canvas.KEY_STAR:
            action = Canvas.KEY_STAR;
            break;
        case Canvas.KEY_NUM0:
            action = Canvas.KEY_NUM0;
            break;
        case Canvas.KEY_NUM2:
            action = Canvas.UP;
            break;
        case Canvas.KEY_NUM4:
            action = Canvas.LEFT;
            break;
        case Canvas.KEY_NUM5:
            action = Canvas.FIRE;
            break;
        case Canvas.KEY_NUM6:
            action = Canvas.RIGHT;
            break;
        case Canvas.KEY_NUM8:
            action = Canvas.DOWN;
            break;
        default:
            break;
        }
        if (action == -1) {
            action = getGameAction(keyCode);
        }
        switch (subState) {
        case 0:
            // '#' opens the game menu; the action still reaches handleFieldAction, which has no
            // case for it.
            if (action == Canvas.KEY_POUND) {
                subState = 1;
            }
            handleFieldAction(action);
            return;
        case 1:
            keyGameMenu(action);
            return;
        case 2:
            keyMessage(action);
            return;
        default:
            return;
        }
    }

    // Draws the ground layer, then the object layer stored 2304 bytes later
    final void paintMap(Graphics g) {
        // Drawing starts at the playfield's top-left. baseOffset is the map index of the cell's
        // top-left tile: 384 per cell row (8 rows of 48 tiles) and 8 per cell column, so cell (0,
        // 2) starts at 768.
        int originX = centerX - 64;
        int originY = centerY - 64;
        int baseOffset = mapCellY * 48 * 8 + mapCellX * 8;
        // Twelve columns and rows, two beyond each side of the 8 by 8 cell, so neighbouring tiles
        // show at the screen edges. Past the map's outer edge a fixed ground tile 7 is drawn,
        // which also keeps the index inside the ground layer.
        for (int col = -2; col < 10; col++) {
            for (int row = -2; row < 10; row++) {
                byte cellValue;
                if (mapCellX == 0 && col < 0 || mapCellY == 0 && row < 0 || mapCellX == 5 && col > 7
                        || mapCellY == 5 && row > 7) {
                    cellValue = 7;
                } else {
                    cellValue = mapTiles[baseOffset + col + row * 48];
                }
                if (cellValue != 0) {
                    drawRegion(images[14], originX + col * 16, 0 + originY + row * 16, (cellValue - 1) * 16, 0, 16,
                            16, g);
                }
            }
        }
        // Objects use the same index 2304 entries later and are simply skipped past the map's
        // outer edge.
        int objectOffset = baseOffset + 2304;
        for (int col = -2; col < 10; col++) {
            for (int row = -2; row < 10; row++) {
                byte cellValue;
                if ((mapCellX != 0 || col >= 0) && (mapCellY != 0 || row >= 0) && (mapCellX != 5 || col <= 7)
                        && (mapCellY != 5 || row <= 7)
                        && (cellValue = mapTiles[objectOffset + col + row * 48]) != 0) {
                    drawRegion(images[15], originX + col * 16, originY + row * 16, (cellValue - 1) * 16, 0, 16, 16,
                            g);
                }
            }
        }
    }

    final void showMessage(String text, int x, int y, int width, int height, int delay) {
        openText(text, -1, delay, x, y, width, height);
        fillTextPage();
        // savedSubState is only taken when no message is showing, so a message shown over another
        // still returns to the screen beneath both.
        if (subState != 2) {
            savedSubState = subState;
        }
        subState = 2;
    }

    final void paintMessage(Graphics g) {
        paintTextBox(g);
    }

    final void keyMessage(int action) {
        if (textDelay != 0) {
            return;
        }
        // A key counts only once the box has been open 500 ms; lastMessageTime is zeroed on close,
        // so the next message needs its own opening before keys act.
        if (System.currentTimeMillis() - lastMessageTime >= 500L && lastMessageTime != 0L) {
            if (hasMoreText()) {
                fillTextPage();
            } else {
                lastMessageTime = 0L;
                subState = savedSubState;
                missionFlag = false;
            }
            System.gc();
        }
    }

    final void paintGameMenu(Graphics g) {
        // The menu is drawn 5 px higher by shifting centerY for the duration and restoring it,
        // since every helper measures from centerY.
        int savedY = centerY;
        centerY -= 5;
        paintStatusPanel(g);
        switch (menuColumn) {
        case 0:
            paintStatusTab(g);
            break;
        case 1:
            paintSkillTab(g);
            break;
        case 2:
            paintEquipTab(g);
            break;
        case 3:
            paintItemTab(g);
            break;
        case 4:
            paintSystemTab(g);
            break;
        default:
            break;
        }
        centerY = savedY;
    }

    final void keyGameMenu(int action) {
        // Key 0 closes the menu back to play and resets the tab to status; LEFT and RIGHT change
        // tab with wrap-around, and any other action goes to the open tab.
        if (action == Canvas.KEY_NUM0) {
            subState = 0;
            menuColumn = 0;
        }
        switch (action) {
        case Canvas.LEFT:
            menuColumn--;
            if (menuColumn < 0) {
                menuColumn = 4;
                return;
            }
            break;
        case Canvas.RIGHT:
            menuColumn++;
            if (menuColumn >= 5) {
                menuColumn = 0;
                return;
            }
            break;
        default:
            switch (menuColumn) {
            case 0:
                keyStatusTab(action);
                return;
            case 1:
                keySkillTab(action);
                return;
            case 2:
                keyEquipTab(action);
                return;
            case 3:
                keyItemTab(action);
                return;
            case 4:
                keySystemTab(action);
                return;
            default:
                return;
            }
        }
    }

    final void paintStatusPanel(Graphics g) {
        // Upper panel shared by all tabs: title and arrows, HP, SP and critical on the left,
        // attack, defense and evasion on the right, then weight. Current values are right-aligned
        // against the labels, maxima left-aligned after the slash.
        drawBox(centerX - 61 - 2, centerY - 51 - 2, 126, 106, g);
        int y = centerY - 50;
        int x = centerX - 60;
        drawChars(tabLabels[menuColumn], x + 60 - (tabLabels[menuColumn].length * 6 >> 1), y,
                tabLabels[menuColumn].length, g);
        g.setColor(107, 74, 82);
        g.drawLine(x, y + 10, x + 120, y + 10);
        drawCursor(1, x + 1, y + 1, g, false);
        drawCursor(0, x + 114, y + 1, g, false);
        y += 10;
        drawChars(charLabels[0], x + 5, y + 2, charLabels[0].length, g);
        drawNumber(hp, x + 5 + 35, y + 2, g, 1, false);
        drawNumber(maxHp(), x + 5 + 35 + 6, y + 2, g, 0, false);
        y += 10;
        drawChars(charLabels[1], x + 5, y + 2, charLabels[1].length, g);
        drawNumber(sp, x + 5 + 35, y + 2, g, 1, false);
        drawNumber(maxSp(), x + 5 + 35 + 6, y + 2, g, 0, false);
        y += 10;
        drawChars(charLabels[5], x + 5, y + 2, charLabels[5].length, g);
        drawNumber(critical(), x + 5 + 42 - 2, y + 2, g, 1, false);
        y += 10;
        // Back up three rows so the right-hand column starts beside the left one.
        y -= 30;
        drawChars(charLabels[2], x + 70, y + 2, charLabels[2].length, g);
        drawNumber(averageAttack(), x + 118, y + 2, g, 1, false);
        y += 10;
        drawChars(charLabels[3], x + 70, y + 2, charLabels[3].length, g);
        drawNumber(defense(), x + 118, y + 2, g, 1, false);
        y += 10;
        drawChars(charLabels[4], x + 70, y + 2, charLabels[4].length, g);
        drawNumber(evasion(), x + 70 + 42 - 2, y + 2, g, 1, false);
        y += 10;
        drawChars(charLabels[6], x + 5, y + 2, charLabels[6].length, g);
        drawNumber(totalWeight, x + 5 + 66, y + 2, g, 1, false);
        drawNumber(maxWeight(), x + 5 + 66 + 6, y + 2, g, 0, false);
        y += 10;
        g.drawLine(x, y + 2, x + 120, y + 2);
        // The cancel label is placed from the unshifted centre, so centerY is restored for that
        // call and shifted back after it.
        centerY += 5;
        paintCancelLabel(g);
        centerY -= 5;
    }

    final void paintStatusTab(Graphics g) {
        int y = centerY - 50;
        int x = centerX - 60;
        byte value = 0;
        // Rows show stats statPage to statPage + 2; the switch maps each index to its stat in the
        // same order as charLabels 7 to 12.
        for (int i = statPage; i < statPage + 3; i++) {
            drawChars(charLabels[7 + i], x + 10, y + 55 + (i - statPage) * 10, charLabels[7 + i].length, g);
            switch (i) {
            case 0:
                value = strength;
                break;
            case 1:
                value = vitality;
                break;
            case 2:
                value = intelligence;
                break;
            case 3:
                value = dexterity;
                break;
            case 4:
                value = luck;
                break;
            case 5:
                value = agility;
                break;
            default:
                break;
            }
            drawNumber(value, x + 10 + 24, y + 55 + (i - statPage) * 10, g, 0, false);
        }
        drawBox(x + 80, y + 54 - 2, 38, 24, g);
        drawChars(charLabels[13], x + 85, y + 55, charLabels[13].length, g);
        drawNumber(statPoints, x + 85 + charLabels[13].length * 6, y + 65, g, 1, false);
        drawAnimatedCursor(0, x + 2, y + 56 + statRow * 10, g);
        g.setColor(107, 74, 82);
        g.drawLine(x, y + 100 - 13, x + 120, y + 100 - 13);
        // The hint line describes the stat under the cursor.
        drawText(bonusNames[statPage + statRow], x + 5, y + 100 - 11, g);
    }

    final void keyStatusTab(int action) {
        // statPage runs 0 to 3 and statRow 0 to 2, covering stats 0 to 5; UP on the top row
        // scrolls back a row, DOWN on the bottom row scrolls on until index 5 is reached.
        switch (action) {
        case Canvas.UP:
            if (statRow > 0) {
                statRow--;
                return;
            }
            if (statPage > 0) {
                statPage--;
                statRow = 0;
                return;
            }
            break;
        case Canvas.DOWN:
            if (statRow < 2) {
                statRow++;
                return;
            }
            if (statPage + statRow < 5) {
                statPage++;
                statRow = 2;
            }
            break;
        case Canvas.FIRE:
            // FIRE spends one stat point on the selected stat; derived values such as maxHp are
            // computed from the stats when asked for, so nothing else needs updating.
            if (statPoints <= 0) {
                return;
            }
            switch (statPage + statRow) {
            case 0:
                strength++;
                break;
            case 1:
                vitality++;
                break;
            case 2:
                intelligence++;
                break;
            case 3:
                dexterity++;
                break;
            case 4:
                luck++;
                break;
            case 5:
                agility++;
                break;
            default:
                break;
            }
            statPoints--;
            return;
        default:
            return;
        }
    }

    final void paintSkillTab(Graphics g) {
        int y = centerY - 50;
        int x = centerX - 60;
        // Skill rows show the long name and level; skillPage runs 0 to 2 so five skills fit in
        // three rows.
        for (int i = skillPage; i < skillPage + 3; i++) {
            drawText(skillNames[i * 2], x + 10, y + 55 + (i - skillPage) * 10, g);
            drawNumber(skillLevels[i], x + 10 + 54 + 3, y + 55 + (i - skillPage) * 10, g, 0, false);
        }
        drawBox(x + 80, y + 54 - 2, 38, 24, g);
        drawChars(charLabels[13], x + 85, y + 55, charLabels[13].length, g);
        drawNumber(skillPoints, x + 85 + charLabels[13].length * 6, y + 65, g, 1, false);
        drawAnimatedCursor(0, x + 2, y + 56 + skillRow * 10, g);
        g.setColor(107, 74, 82);
        g.drawLine(x, y + 100 - 13, x + 120, y + 100 - 13);
        drawText(setLabel, x + 5, y + 100 - 11, g);
        // The footer names the shortcut skill when one is set.
        if (selectedSkill[0] != 0) {
            drawText(skillNames[(selectedSkill[0] - 1) * 2], x + 5 + bonusNames.length * 6, y + 100 - 11, g);
        }
    }

    final void keySkillTab(int action) {
        // '*' sets the shortcut to the skill under the cursor, stored as index plus one so 0 means
        // none. Skills below level 1 cannot be set.
        if (action == Canvas.KEY_STAR) {
            if (skillLevels[skillPage + skillRow] < 1) {
                return;
            }
            selectedSkill[0] = (byte) (skillPage + skillRow + 1);
            return;
        }
        switch (action) {
        case Canvas.UP:
            if (skillRow > 0) {
                skillRow--;
                return;
            }
            if (skillPage > 0) {
                skillPage--;
                skillRow = 0;
                return;
            }
            break;
        case Canvas.DOWN:
            if (skillRow < 2) {
                skillRow++;
                return;
            }
            // DOWN scrolls until the last skill, index 4, is on the bottom row.
            if (skillPage + skillRow < 4) {
                skillPage++;
                skillRow = 2;
            }
            break;
        case Canvas.FIRE:
            // FIRE trains the selected skill by one level only if it is unlocked, a skill point is
            // left and it is below the cap of 10.
            if (skillLevels[skillPage + skillRow] == -1) {
                return;
            }
            if (skillPoints <= 0) {
                return;
            }
            if (skillLevels[skillPage + skillRow] == 10) {
                return;
            }
            skillLevels[skillPage + skillRow]++;
            skillPoints--;
            return;
        default:
            return;
        }
    }

    final void paintEquipTab(Graphics g) {
        int y = centerY - 50;
        int x = centerX - 60;
        // Rows list items 10 to 15; an icon marks the equipped weapon (left half of the sheet) and
        // armour (right half).
        for (int i = equipPage; i < equipPage + 3; i++) {
            drawText(itemNames[10 + i], x + 15, y + 55 + (i - equipPage) * 10, g);
            drawNumber(itemCounts[10 + i], x + 120 - 5, y + 55 + (i - equipPage) * 10, g, 1, false);
            if (equippedSlots[0] - 1 == i + 10) {
                drawRegion(images[19], x + 2, y + 56 + (i - equipPage) * 10 - 2, 0, 0, 12, 12, g);
            } else if (equippedSlots[1] - 1 == i + 10) {
                drawRegion(images[19], x + 2, y + 56 + (i - equipPage) * 10 - 2, 12, 0, 12, 12, g);
            }
        }
        drawAnimatedCursor(0, x + 2, y + 56 + equipRow * 10, g);
        g.setColor(107, 74, 82);
        g.drawLine(x, y + 100 - 13, x + 120, y + 100 - 13);
        // The footer shows ATK for weapons (the first three rows) or DEF for armour, followed by
        // the item's value from itemTable.
        if (equipPage + equipRow < 3) {
            drawChars(infoLabelChars[5], x + 5, y + 100 - 11, infoLabelChars[5].length, g);
        } else {
            drawChars(infoLabelChars[6], x + 5, y + 100 - 11, infoLabelChars[6].length, g);
        }
        drawNumber(itemTable[(equipRow + equipPage + 10) * 4 + 3], x + 5 + infoLabelChars[6].length * 6,
                y + 100 - 11, g, 0, false);
    }

    final void keyEquipTab(int action) {
        switch (action) {
        case Canvas.UP:
            if (equipRow > 0) {
                equipRow--;
                return;
            }
            if (equipPage > 0) {
                equipPage--;
                equipRow = 0;
                return;
            }
            break;
        case Canvas.DOWN:
            if (equipRow < 2) {
                equipRow++;
                return;
            }
            // equipPage runs 0 to 3, covering the six equipment rows.
            if (equipPage + equipRow < 5) {
                equipPage++;
                equipRow = 2;
            }
            break;
        case Canvas.FIRE:
            // FIRE on an owned item equips it in its slot, replacing what was there; pressing it
            // on the item already equipped takes it off.
            if (itemCounts[equipPage + equipRow + 10] <= 0) {
                return;
            }
            // the first three are weapons, the rest armor
            if (equipPage + equipRow < 3) {
                if (equippedSlots[0] != (byte) (equipPage + equipRow + 10 + 1)) {
                    equippedSlots[0] = (byte) (equipPage + equipRow + 10 + 1);
                    return;
                }
                equippedSlots[0] = 0;
                return;
            }
            if (equippedSlots[1] != (byte) (equipPage + equipRow + 10 + 1)) {
                equippedSlots[1] = (byte) (equipPage + equipRow + 10 + 1);
                return;
            }
            equippedSlots[1] = 0;
            return;
        default:
            return;
        }
    }

    final void paintItemTab(Graphics g) {
        int y = centerY - 50;
        int x = centerX - 60;
        // Rows list items by id from 0; only consumables 0 to 4 can be used.
        for (int i = itemPage; i < itemPage + 3; i++) {
            drawText(itemNames[i], x + 10, y + 55 + (i - itemPage) * 10, g);
            drawNumber(itemCounts[i], x + 120 - 5, y + 55 + (i - itemPage) * 10, g, 1, false);
        }
        drawAnimatedCursor(0, x + 2, y + 56 + itemRow * 10, g);
        g.setColor(107, 74, 82);
        g.drawLine(x, y + 100 - 13, x + 120, y + 100 - 13);
        if (itemPage + itemRow < 5) {
            drawText(fireUseLabels[0], x + 5, y + 100 - 11, g);
            return;
        }
        drawText(fireUseLabels[1], x + 5, y + 100 - 11, g);
    }

    final void keyItemTab(int action) {
        switch (action) {
        case Canvas.UP:
            if (itemRow > 0) {
                itemRow--;
                return;
            }
            if (itemPage > 0) {
                itemPage--;
                itemRow = 0;
                return;
            }
            break;
        case Canvas.DOWN:
            if (itemRow < 2) {
                itemRow++;
                return;
            }
            // DOWN scrolls only until item 9, so equipment never appears in this tab.
            if (itemPage + itemRow < 9) {
                itemPage++;
                itemRow = 2;
            }
            break;
        case Canvas.FIRE:
            // Using a consumable removes one and adds its value from itemTable to HP, or to SP for
            // item 2, clamped to the maximum. Example: a RED POTION adds 45 HP, so 20 of 40
            // becomes 40 rather than 65.
            if (itemRow + itemPage < 5) {
                if (itemCounts[itemRow + itemPage] <= 0) {
                    return;
                }
                itemCounts[itemRow + itemPage]--;
                switch (itemRow + itemPage) {
                case 0:
                case 1:
                case 3:
                case 4:
                    hp += itemTable[(itemRow + itemPage) * 4 + 3];
                    if (hp > maxHp()) {
                        hp = (short) maxHp();
                    }
                    break;
                case 2:
                    sp += itemTable[(itemRow + itemPage) * 4 + 3];
                    if (sp > maxSp()) {
                        sp = (short) maxSp();
                    }
                    break;
                default:
                    break;
                }
                // Weight is recomputed after any count change.
                recalcWeight();
                return;
            }
            break;
        default:
            return;
        }
    }

    final void paintSystemTab(Graphics g) {
        int y = centerY - 50;
        int x = centerX - 60;
        for (int i = 0; i < 4; i++) {
            // Rows 1 and 2 switch to the off or slow label when that option is off.
            int label = i;
            if (i == 1 && !soundOn) {
                label += 3;
            }
            if (i == 2 && !fastSpeed) {
                label += 3;
            }
            drawText(optionNames[label], x + 15, y + 55 + i * 10, g);
        }
        drawAnimatedCursor(0, x + 2, y + 56 + optionCursor * 10, g);
    }

    final void keySystemTab(int action) {
        switch (action) {
        case Canvas.UP:
            if (optionCursor > 0) {
                optionCursor--;
                return;
            }
            break;
        case Canvas.DOWN:
            if (optionCursor < 3) {
                optionCursor++;
            }
            break;
        case Canvas.FIRE:
            // Save shows a notice through showMessage, which returns to this menu when closed;
            // toggles store options at once; exit stops sound and ends the application.
            switch (optionCursor) {
            case 0:
                saveGame();
                showMessage(gameSavedText, centerX - 50, centerY - 8, 100, 14, 3);
                break;
            case 1:
                soundOn = !soundOn;
                saveOptions();
                break;
            case 2:
                fastSpeed = !fastSpeed;
                saveOptions();
                break;
            case 3:
                stopSound();
                RagMag.instance.notifyDestroyed();
                break;
            default:
                break;
            }
            return;
        default:
            return;
        }
    }

    final void paintHud(Graphics g) {
        // The HUD sits in the bottom 20 px, or at y 156 on screens taller than 176 px.
        int x = centerX - 64;
        int y = getHeight() - 20;
        if (getHeight() > 176) {
            y = 156;
        }
        drawChars(statusCharLabels[0], x + 5, y, statusCharLabels[0].length, g);
        g.setColor(255, 255, 255);
        g.fillRect(x + 5 + 10 + 4, y, 20, 9);
        g.setColor(200, 0, 0);
        // Bars fill up to 18 px in proportion: HP 30 of 40 gives 75, then 75 * 18 / 100 = 13 px.
        g.fillRect(x + 5 + 10 + 4 + 1, y + 1, hp * 100 / maxHp() * 18 / 100, 7);
        drawChars(statusCharLabels[1], x + 5, y + 11, statusCharLabels[0].length, g);
        g.setColor(255, 255, 255);
        g.fillRect(x + 5 + 10 + 4, y + 11, 20, 9);
        g.setColor(0, 0, 255);
        g.fillRect(x + 5 + 10 + 4 + 1, y + 11 + 1, sp * 100 / maxSp() * 18 / 100, 7);
        drawChars(statusCharLabels[2], x + 128 - 60 + 2, y, statusCharLabels[2].length, g);
        drawNumber(level, x + 128 - 30 + 2, y, g, 1, false);
        // Experience needed for the next level, the same formula as gainExp: level^3 / 2 - 2 *
        // level^2 + level + 10, so 9 at level 1 and 320 at level 10. The shown percentage stops at
        // 99.
        int needed = level * level * level / 2 - 2 * (level * level) + level + 10;
        if (hardMode) {
            needed >>= 1;
        }
        int percent;
        if (exp == 0) {
            percent = 0;
        } else {
            percent = exp * 100 / needed;
        }
        if (percent >= 100) {
            percent = 99;
        }
        drawNumber(percent, x + 128 - 12 + 2, y, g, 1, false);
        // When a shortcut skill is set its short name is shown above the level.
        if (selectedSkill[0] != 0) {
            drawChars(statusCharLabels[3], x + 128 - 24, y - 10, statusCharLabels[3].length, g);
            drawText(skillNames[(selectedSkill[0] - 1) * 2 + 1], x + 128 - 24 + statusCharLabels[3].length * 6,
                    y - 10, g);
        }
        drawChars(statusCharLabels[4], x + 128 - 24, y + 11, statusCharLabels[4].length, g);
        drawNumber(zeny, x + 128 - 24 - 3, y + 11, g, 1, false);
        drawChars(statusCharLabels[7], 3, 3, statusCharLabels[7].length, g);
    }

    // Player states: 0 idle, 1 walking, 4 melee, 7 hit, 8 dying, 9 resting, 10+ casting
    final void paintPlayer(Graphics graphics) {
        Image image = images[13];
        // The labelled block handles the state logic; break movement skips the walking step, while
        // a plain break falls into it, which idle uses to reset its frame and walking uses to take
        // one 4 px step.
        movement: {
            switch (playerState) {
            case 0:
                // Idle checks every 30 ticks whether HP or SP is below maximum and, if so, sits
                // down to rest.
                if (maxHp() <= hp && maxSp() <= sp || tick % 30 != 0) {
                    break;
                }
                playerState = 9;
                addEffect(5, playerX - 16, playerY - 14);
                break movement;
            case 1:
                break;
            case 9:
                if (tick % 15 == 0) {
                    addEffect(5, playerX - 16, playerY - 14);
                }
                // Resting restores 1 HP and 1 + intelligence / 10 SP every 500 ms, clamped to the
                // maxima, and stands up once both are full.
                if (System.currentTimeMillis() - lastRegenTime >= 500L) {
                    if (maxHp() > hp) {
                        hp++;
                    }
                    if (maxSp() > sp) {
                        sp += 1 + intelligence / 10 / 1;
                    }
                    if (maxHp() < hp) {
                        hp = (short) maxHp();
                    }
                    if (maxSp() < sp) {
                        sp = (short) maxSp();
                    }
                    if (maxHp() == hp && maxSp() == sp) {
                        playerState = 0;
                    }
                    lastRegenTime = System.currentTimeMillis();
                }
                break movement;
            default:
                break movement;
            }
            if (playerState == 0) {
                playerFrame = 0;
            } else {
                switch (playerDir) {
                case 0:
                    // Walking moves 4 px in the facing direction when canMove allows; otherwise
                    // the player keeps walking in place.
                    if (canMove(playerX, playerY, -4, 0)) {
                        playerX -= 4;
                    }
                    break;
                case 1:
                    if (canMove(playerX, playerY, 4, 0)) {
                        playerX += 4;
                    }
                    break;
                case 2:
                    if (canMove(playerX, playerY, 0, -4)) {
                        playerY -= 4;
                    }
                    break;
                case 3:
                    if (canMove(playerX, playerY, 0, 4)) {
                        playerY += 4;
                    }
                    break;
                default:
                    break;
                }
            }
        }
        // States below 4 draw the walk strip: three 21 px frames per direction at 21 * (dir * 3 +
        // frame).
        if (playerState < 4) {
            drawRegion(image, centerX - 64 + playerX - 10, centerY - 64 + playerY - 28,
                    21 * (playerDir * 3 + playerFrame), 0, 21, 28, graphics);
            playerFrame++;
            if (playerFrame > 2) {
                playerFrame = 0;
            }
        } else if (playerState == 4) {
            // Melee uses two 20 px frames per direction starting at 252; the slash sprite is drawn
            // on the third frame, and meleeAttack applies the damage as the swing ends.
            drawRegion(image, centerX - 64 + playerX - 10, centerY - 64 + playerY - 28,
                    252 + 20 * (playerDir * 2 + (playerFrame >= 2 ? 1 : 0)), 0, 20, 28, graphics);
            if (playerFrame == 2) {
                switch (playerDir) {
                case 0:
                case 1:
                    drawRegion(images[23], centerX - 64 + playerX - playerOffsetX[playerDir] - 17,
                            centerY - 64 + playerY - 12 + playerOffsetY[playerDir], 34 * (playerDir != 0 ? 0 : 1), 0,
                            34, 25, graphics);
                    break;
                case 2:
                case 3:
                    drawRegion(images[24], centerX - 64 + playerX - playerOffsetX[playerDir] - 7,
                            centerY - 64 + playerY - 16 + playerOffsetY[playerDir], 14 * (playerDir - 2 != 0 ? 0 : 1),
                            0, 14, 32, graphics);
                    break;
                default:
                    break;
                }
            }
            playerFrame++;
            if (playerFrame > 2) {
                playerFrame = 0;
                playerState = 0;
                meleeAttack();
            }
        } else if (playerState == 7) {
            // Hit pose: one of two frames chosen by facing, held for two frames, then idle.
            int frame = 0;
            switch (playerDir) {
            case 1:
            case 2:
                frame = 1;
                break;
            default:
                break;
            }
            drawRegion(image, centerX - 64 + playerX - 10, centerY - 64 + playerY - 28, 412 + 23 * frame, 0, 23, 28,
                    graphics);
            playerFrame++;
            if (playerFrame > 1) {
                playerFrame = 0;
                playerState = 0;
            }
        } else if (playerState == 8) {
            // Dying plays three frames, then the player revives in town with half HP and SP and
            // loses a tenth of current experience, so 57 becomes 52.
            drawRegion(image, centerX - 64 + playerX - 10, centerY - 64 + playerY - 28, 412 + 23 * playerFrame, 0,
                    23, 28, graphics);
            playerFrame++;
            if (playerFrame > 2) {
                clearEffects();
                playerFrame = 0;
                playerState = 0;
                hp = (short) (maxHp() / 2);
                sp = (short) (maxSp() / 2);
                exp -= exp / 10;
                enterTown();
            }
        } else if (playerState == 9) {
            drawRegion(image, centerX - 64 + playerX - 10, centerY - 64 + playerY - 28, 485, 0, 21, 28, graphics);
        } else if (playerState >= 10) {
            // Casting lasts 13 frames: ten in the first pose and three in the second, both over
            // the casting effect. At the end the shortcut skill and the marked target go to
            // paintSkill through attackMode and targetSlot.
            if (playerFrame < 10) {
                drawRegion(images[16], centerX - 64 + playerX - 22, centerY - 64 + playerY - 21, 44 * (tick % 2), 0,
                        44, 32, graphics);
                drawRegion(image, centerX - 64 + playerX - 10, centerY - 64 + playerY - 28, 252 + 40 * playerDir, 0,
                        21, 28, graphics);
                playerFrame++;
            } else {
                drawRegion(images[16], centerX - 64 + playerX - 22, centerY - 64 + playerY - 21, 44 * (tick % 2), 0,
                        44, 32, graphics);
                drawRegion(image, centerX - 64 + playerX - 10, centerY - 64 + playerY - 28,
                        252 + 40 * playerDir + 20, 0, 21, 28, graphics);
                playerFrame++;
                if (playerFrame == 13) {
                    playerState = 0;
                    playerFrame = 0;
                    attackMode = selectedSkill[0];
                    targetSlot = currentTarget;
                }
            }
        }
        // Checked after every frame, including frames in which the player did not move.
        checkMapExit();
    }

    final void initHitEffect(int slot, int index) {
        // Parts are spaced 6 px apart; the height is 28 px for stone curse and 20 for frost diver,
        // less the arch lift.
        hitOffsetX[index] = index * 6;
        hitOffsetY[index] = (attackMode != 3 ? 20 : 28) - hitDeltas[index];
    }

    final void paintHitEffect(int index, Graphics graphics) {
        Image image = attackMode != 3 ? images[25] : images[22];
        // Each part shows the first sheet frame for six paints, then frames 0 to 3; on frame 3 it
        // is marked done with -1 and the target plays its hit animation.
        if (hitFrames[index] < 6) {
            drawRegion(image, centerX - 64 + monsterX[targetSlot] - (attackMode != 3 ? 45 : 25) + hitOffsetX[index],
                    centerY - 64 + monsterY[targetSlot] - hitOffsetY[index], 0, 0, attackMode != 3 ? 45 : 21,
                    attackMode != 3 ? 20 : 28, graphics);
        } else {
            drawRegion(image, centerX - 64 + monsterX[targetSlot] - 25 + hitOffsetX[index],
                    centerY - 64 + monsterY[targetSlot] - hitOffsetY[index],
                    (hitFrames[index] - 6) * (attackMode != 3 ? 45 : 21), 0, attackMode != 3 ? 45 : 21,
                    attackMode != 3 ? 20 : 28, graphics);
            if (hitFrames[index] - 6 == 3) {
                hitOffsetY[index] = -1;
                monsterStates[targetSlot] = 3;
                return;
            }
        }
        hitFrames[index]++;
    }

    final void clearSkill() {
        // Drops any running skill; used on scene changes, respawns and when the target dies to a
        // melee blow.
        attackMode = 0;
        animFrame = 0;
    }

    // Animates the active skill (1 napalm beat, 2 fire ball, 3 stone curse, 4 frost diver, 5 thunder storm)
    final void paintSkill(Graphics graphics) {
        if (attackMode != 0) {
            // attackMode - 1 is the skill index. Each case draws its animation and, when it
            // finishes, applies damage, sets attackMode back to 0 and handles a kill: zeny rises
            // by 3 per monster level, the slot is emptied, experience is gained and
            // onMonsterKilled runs.
            switch (attackMode - 1) {
            case 0: {
                drawRegion(images[17], centerX - 64 + monsterX[targetSlot] - 20,
                        centerY - 64 + monsterY[targetSlot] - monsterHeight(monsterIds[targetSlot]) / 2 - 23,
                        animFrame * 40, 0, 40, 46, graphics);
                // Napalm beat plays three frames, then hits once for magicDamage of the level's
                // power less magic defense, at least 1. Example at level 1 with intelligence 1:
                // power 7 gives 4 to 11 before defense.
                if (animFrame < 2) {
                    animFrame++;
                    return;
                }
                attackMode = 0;
                animFrame = 0;
                int damage;
                if ((damage = magicDamage(skillValue(0, 1)) - monsterMagicDefense(monsterIds[targetSlot])) < 1) {
                    damage = 1;
                }
                addDamageNumber(damage, monsterX[targetSlot] - 6, monsterY[targetSlot] - 5, 0);
                monsterHp[targetSlot] -= damage;
                monsterStates[targetSlot] = 3;
                addEffect(2, monsterX[targetSlot], monsterY[targetSlot] - 10);
                if (monsterHp[targetSlot] < 0) {
                    zeny += monsterLevel(monsterIds[targetSlot]) * 3;
                    monsterStates[targetSlot] = -1;
                    gainExp(monsterExp(monsterIds[targetSlot]));
                    onMonsterKilled(monsterIds[targetSlot]);
                    return;
                }
                playSound(1);
                return;
            }
            case 1:
                // Fire ball launches one bolt per frame for the first five frames, each at a
                // random x offset of -7 to 7 and 24 px above the target.
                if (animFrame == 0) {
                    for (int i = 0; i < 5; i++) {
                        effectYs[i] = -1;
                    }
                }
                if (animFrame < 5) {
                    effectXs[animFrame] = randomInt(15) - 7;
                    effectYs[animFrame] = 24;
                }
                for (int i = 0; i < 5; i++) {
                    if (effectYs[i] != -1 && effectYs[i] > -1) {
                        drawRegion(images[26], centerX - 64 + monsterX[targetSlot] - 6 + effectXs[i],
                                centerY - 64 + monsterY[targetSlot] - monsterHeight(monsterIds[targetSlot])
                                        - effectYs[i] - 10,
                                0, 0, 12, 24, graphics);
                        // Bolts fall 5 px per frame: 24, 19, 14, 9, 4, then -1, which both
                        // triggers the hit and marks the bolt finished, so each bolt hits once.
                        effectYs[i] -= 5;
                        if (effectYs[i] < 0) {
                            // A bolt landing after the target's HP went below zero deals nothing.
                            if (monsterHp[targetSlot] >= 0) {
                                int damage;
                                if ((damage = magicDamage(skillValue(1, 1))
                                        - monsterMagicDefense(monsterIds[targetSlot])) < 1) {
                                    damage = 1;
                                }
                                addDamageNumber(damage, monsterX[targetSlot] - 6 + effectXs[i],
                                        monsterY[targetSlot] - 5, 0);
                                monsterStates[targetSlot] = 3;
                                monsterHp[targetSlot] -= damage;
                                addEffect(2, monsterX[targetSlot], monsterY[targetSlot] - 10);
                                if (monsterHp[targetSlot] < 0) {
                                    zeny += monsterLevel(monsterIds[targetSlot]) * 3;
                                    monsterStates[targetSlot] = -1;
                                    gainExp(monsterExp(monsterIds[targetSlot]));
                                    onMonsterKilled(monsterIds[targetSlot]);
                                } else {
                                    playSound(1);
                                }
                            }
                            // The skill ends when the bolt numbered by the level's third value
                            // lands: one bolt at level 1, five from level 5 on.
                            if (i == skillValue(1, 2) - 1) {
                                attackMode = 0;
                                animFrame = 0;
                                return;
                            }
                        }
                    }
                }
                animFrame++;
                return;
            case 2:
            case 3: {
                // Stone curse and frost diver start one of six parts per frame and finish once
                // every part is done.
                if (animFrame == 0) {
                    for (int i = 0; i < 6; i++) {
                        hitOffsetY[i] = -1;
                        hitFrames[i] = 0;
                    }
                }
                if (animFrame < 6) {
                    initHitEffect(targetSlot, animFrame);
                }
                for (int i = 0; i < 6; i++) {
                    if (hitOffsetY[i] != -1) {
                        paintHitEffect(i, graphics);
                    }
                }
                animFrame++;
                // all six parts are finished once every offset is back to -1
                int sum = 0;
                for (int i = 0; i < 6; i++) {
                    sum += hitOffsetY[i];
                }
                if (sum != -6) {
                    return;
                }
                int skill = attackMode;
                attackMode = 0;
                animFrame = 0;
                int damage;
                // Stone curse stones the target for 30 frames per unit of the level's third value
                // (30 at level 1); frost diver slows it for 10 frames per unit (20 at level 1).
                // Damage is the level's power less magic defense, at least 1, with no random
                // spread.
                if (skill == 3) {
                    monsterStates[targetSlot] = 4;
                    monsterTimer[targetSlot] = skillValue(2, 2) * 30;
                    monsterCursed[targetSlot] = true;
                    damage = skillValue(2, 1) - monsterMagicDefense(monsterIds[targetSlot]);
                } else {
                    monsterTimer[targetSlot] = skillValue(3, 2) * 10;
                    monsterSlowed[targetSlot] = true;
                    damage = skillValue(3, 1) - monsterMagicDefense(monsterIds[targetSlot]);
                }
                if (damage <= 0) {
                    damage = 1;
                }
                addDamageNumber(damage, monsterX[targetSlot], monsterY[targetSlot], 0);
                monsterHp[targetSlot] -= damage;
                if (monsterHp[targetSlot] < 0) {
                    zeny += monsterLevel(monsterIds[targetSlot]) * 3;
                    monsterStates[targetSlot] = -1;
                    gainExp(monsterExp(monsterIds[targetSlot]));
                    onMonsterKilled(monsterIds[targetSlot]);
                    return;
                }
                playSound(1);
                return;
            }
            case 4: {
                // Thunder storm flashes for six frames while holding the target in its hit state,
                // then deals the level's power less magic defense in one hit, 300 before defense
                // at level 1.
                if (animFrame < 6) {
                    drawRegion(images[42], centerX - 64 + monsterX[targetSlot] - 11,
                            centerY - 64 + monsterY[targetSlot] - 67, 23 * (animFrame % 2), 0, 23, 67, graphics);
                    animFrame++;
                    monsterStates[targetSlot] = 3;
                    return;
                }
                int damage;
                if ((damage = skillValue(4, 1) - monsterMagicDefense(monsterIds[targetSlot])) <= 0) {
                    damage = 1;
                }
                addDamageNumber(damage, monsterX[targetSlot] - 12, monsterY[targetSlot], 0);
                addEffect(2, monsterX[targetSlot], monsterY[targetSlot] - 20);
                monsterHp[targetSlot] -= damage;
                if (monsterHp[targetSlot] < 0) {
                    zeny += monsterLevel(monsterIds[targetSlot]) * 3;
                    monsterStates[targetSlot] = -1;
                    gainExp(monsterExp(monsterIds[targetSlot]));
                    onMonsterKilled(monsterIds[targetSlot]);
                } else {
                    playSound(1);
                }
                animFrame = 0;
                attackMode = 0;
                break;
            }
            default:
                return;
            }
        }
    }

    final void meleeAttack() {
        // Every live monster within 20 px on both axes is hit, not only the nearest. A critical,
        // with critical() percent chance, deals maxAttack and skips defense; otherwise a value
        // from minAttack to maxAttack - 1 less defense, at least 1. Example with strength 1 and no
        // weapon: 7 or 8.
        for (int i = 0; i < 3; i++) {
            if (monsterStates[i] != -1 && Math.abs(playerX - monsterX[i]) < 20
                    && Math.abs(playerY - monsterY[i]) < 20) {
                int damage;
                if (randomInt(100) < critical()) {
                    damage = maxAttack();
                } else {
                    int roll = minAttack() + randomInt(maxAttack() - minAttack());
                    damage = roll - monsterDefense(monsterIds[i]);
                }
                if (damage <= 0) {
                    damage = 1;
                }
                // Evasion is rolled after damage is worked out; a miss only shows the miss effect.
                if (randomInt(100) < monsterEvasion(monsterIds[i])) {
                    playSound(6);
                    addEffect(4, monsterX[i], monsterY[i] - 20);
                } else {
                    playSound(1);
                    // Damage equal to maxAttack is shown with the critical picture instead of a
                    // number.
                    if (damage == maxAttack()) {
                        addEffect(1, monsterX[i], monsterY[i] - (monsterHeight(monsterIds[i]) >> 1));
                    } else {
                        addEffect(2, monsterX[i], monsterY[i] - 20);
                        addDamageNumber(damage, monsterX[i], monsterY[i] - (monsterHeight(monsterIds[i]) >> 1), 0);
                        monsterStates[i] = 3;
                    }
                    monsterHp[i] -= damage;
                    if (monsterHp[i] < 0) {
                        zeny += monsterLevel(monsterIds[i]) * 3;
                        monsterStates[i] = -1;
                        // A skill still running on this monster ends with it.
                        if (i == targetSlot) {
                            clearSkill();
                        }
                        gainExp(monsterExp(monsterIds[i]));
                        onMonsterKilled(monsterIds[i]);
                    } else if (monsterStates[i] != 3) {
                        monsterStates[i] = 0;
                    }
                }
            }
        }
    }

    final void checkMapExit() {
        // Walking left off the west side of the first cell returns to town. Otherwise, leaving the
        // 128 px playfield on any side moves to the neighbouring cell, puts the player on the
        // opposite edge and spawns that cell's monsters.
        if (mapCellX == 0 && playerX < 10 && playerDir == 0 && playerState == 1) {
            scene = 2;
            enterTown();
        }
        if (playerX < 0) {
            mapCellX--;
            playerX = 128;
            spawnMonsters();
        }
        if (playerX > 128) {
            mapCellX++;
            playerX = 0;
            spawnMonsters();
        }
        if (playerY < 0) {
            mapCellY--;
            playerY = 128;
            spawnMonsters();
        }
        if (playerY > 128) {
            mapCellY++;
            playerY = 0;
            spawnMonsters();
        }
    }

    final void paintTargetMarker(Graphics graphics) {
        // The marker under the current target alternates two frames while casting.
        if (playerState >= 10) {
            drawRegion(images[27], centerX - 64 + monsterX[currentTarget] - 19,
                    centerY - 64 + monsterY[currentTarget] - 5, 38 * (hitTick % 2), 0, 38, 13, graphics);
            hitTick++;
        }
    }

    final boolean pickTarget() {
        // With no live monster the cast is refused and the player goes idle; otherwise the
        // highest-numbered live slot is marked.
        if (monsterStates[0] == -1 && monsterStates[1] == -1 && monsterStates[2] == -1) {
            playerState = 0;
            return false;
        }
        for (int i = 0; i < 3; i++) {
            if (monsterStates[i] != -1) {
                currentTarget = i;
            }
        }
        return true;
    }

    final void nextTarget() {
        // Cycles to the next live slot after currentTarget, wrapping from 2 to 0; it needs at
        // least one live slot, which pickTarget checked when the cast began.
        int slot;
        if ((slot = currentTarget + 1) > 2) {
            slot = 0;
        }
        while (true) {
            if (monsterStates[slot] != -1) {
                currentTarget = slot;
                return;
            }
            if (++slot > 2) {
                slot = 0;
            }
        }
    }

    final void handleFieldAction(int action) {
        // While casting only '*' works, to change target; melee, hit and dying states ignore keys,
        // while idle, walking and resting accept them.
        if (playerState >= 10) {
            if (action == Canvas.KEY_STAR) {
                nextTarget();
            }
            return;
        }
        if (playerState > 1 && playerState < 9) {
            return;
        }
        switch (action) {
        case Canvas.UP:
            // Pressing the direction already being walked stops; any other direction starts
            // walking that way from frame 0.
            if (playerDir == 2 && playerState == 1) {
                playerState = 0;
                return;
            }
            playerState = 1;
            playerFrame = 0;
            playerDir = 2;
            break;
        case Canvas.LEFT:
            if (playerDir == 0 && playerState == 1) {
                playerState = 0;
                return;
            }
            playerState = 1;
            playerFrame = 0;
            playerDir = 0;
            break;
        case Canvas.RIGHT:
            if (playerDir == 1 && playerState == 1) {
                playerState = 0;
                return;
            }
            playerState = 1;
            playerFrame = 0;
            playerDir = 1;
            break;
        case Canvas.DOWN:
            if (playerDir == 3 && playerState == 1) {
                playerState = 0;
                return;
            }
            playerState = 1;
            playerFrame = 0;
            playerDir = 3;
            break;
        case Canvas.FIRE:
            // FIRE starts a swing unless one is already running.
            if (playerState != 4) {
                playerState = 4;
                playerFrame = 0;
            }
            break;
        default:
            break;
        }
        // '*' casts the shortcut skill if it is trained, no skill is running, SP covers its cost
        // and a target exists. SP is paid up front and the state becomes 10 + skill number; too
        // little SP shows a notice instead.
        if (action == Canvas.KEY_STAR && selectedSkill[0] != 0 && skillLevels[selectedSkill[0] - 1] > 0) {
            if (attackMode == 0 && sp >= skillValue(selectedSkill[0] - 1, 0) && pickTarget()) {
                playSound(2);
                sp -= skillValue(selectedSkill[0] - 1, 0);
                playerState = 10 + selectedSkill[0];
                playerFrame = 0;
                return;
            }
            if (sp < skillValue(selectedSkill[0] - 1, 0)) {
                showMessage(notEnoughSpText, centerX - 50, centerY - 10, 100, 15, 5);
            }
        }
    }

    final boolean canMove(int x, int y, int dx, int dy) {
        // The ground index of a pixel is cell base + x / 16 + (y / 16) * 48, so x 16, y 96 in cell
        // (0, 2) gives 768 + 1 + 288 = 1057; from is the current tile and to the destination, both
        // as tileFlags indices.
        if (x + dx < 0 && mapCellX == 0) {
            return false;
        }
        int from = mapTiles[mapCellY * 48 * 8 + mapCellX * 8 + (x / 16 + y / 16 * 48)] - 1;
        int to = mapTiles[mapCellY * 48 * 8 + mapCellX * 8 + (x + dx) / 16 + (y + dy) / 16 * 48] - 1;
        int object;
        // An object at the destination with a nonzero tileBlockFlags entry blocks the move
        // outright.
        if ((object = mapTiles[mapCellY * 48 * 8 + mapCellX * 8 + (x + dx) / 16 + (y + dy) / 16 * 48 + 2304]
                - 1) > -1 && tileBlockFlags[object] != 0) {
            return false;
        }
        // A move inside the same tile only checks the current tile's wall on that side: right uses
        // 0xf00, left 0xf000, down 0xf, up 0xf0.
        if (dx != 0 && x / 16 == (x + dx) / 16) {
            if (dx > 0) {
                if ((tileFlags[from] & 0xf00) == 0) {
                    return true;
                }
            } else if (dx < 0 && (tileFlags[from] & 0xf000) == 0) {
                return true;
            }
            return false;
        }
        if (dy != 0 && y / 16 == (y + dy) / 16) {
            if (dy > 0) {
                if ((tileFlags[from] & 0xf) == 0) {
                    return true;
                }
            } else if (dy < 0 && (tileFlags[from] & 0xf0) == 0) {
                return true;
            }
            return false;
        }
        // Crossing into another tile needs the side being left open on from and the opposite side
        // open on to; moving right needs from's right and to's left clear.
        if (dx > 0) {
            if ((tileFlags[from] & 0xf00) == 0 && (tileFlags[to] & 0xf000) == 0) {
                return true;
            }
        } else if (dx < 0 && (tileFlags[from] & 0xf000) == 0 && (tileFlags[to] & 0xf00) == 0) {
            return true;
        }
        if (dy > 0) {
            if ((tileFlags[from] & 0xf) == 0 && (tileFlags[to] & 0xf0) == 0) {
                return true;
            }
        } else if (dy < 0 && (tileFlags[from] & 0xf0) == 0 && (tileFlags[to] & 0xf) == 0) {
            return true;
        }
        // A zero move is allowed.
        if (dy == 0 && dx == 0) {
            return true;
        }
        return false;
    }

    final boolean canSpawnAt(int x, int y) {
        // As the tables stand, a position is accepted when its ground tile is nonzero and it has
        // no object; spawnMonsters keeps drawing random tile centres until one is accepted.
        int tile = mapTiles[mapCellY * 48 * 8 + mapCellX * 8 + (x / 16 + y / 16 * 48)] - 1;
        int object;
        if ((object = mapTiles[mapCellY * 48 * 8 + mapCellX * 8 + x / 16 + y / 16 * 48 + 2304] - 1) >= 0
                && tileBlockFlags[object] != 1111) {
            return false;
        }
        if (tile >= 0 && tileFlags[tile] != 4369) {
            return true;
        }
        return false;
    }

    static final int monsterWidth(int id) {
        // Width comes from monsterStats, but monsterHeight reads the loaded sheet, so images[31 +
        // id] must be loaded first.
        return monsterStats[id * 5];
    }

    static final int monsterHeight(int id) {
        return images[31 + id].getHeight();
    }

    static final int monsterWalkFrames(int id) {
        return monsterStats[id * 5 + 2];
    }

    static final int monsterAttackFrames(int id) {
        return monsterStats[id * 5 + 3];
    }

    // Handles quest progress and item drops after a kill
    final void onMonsterKilled(int id) {
        // The drop roll picks item 0 to 9; only monster 9 may drop item 9, and for any other
        // monster that roll drops nothing.
        int drop = randomInt(10);
        if (id != 9 && drop == 9) {
            drop = -1;
        }
        // While a quest is open, catching monster 5 in chapter 0 or monster 3 in chapter 1
        // completes it; such a catch gives no drop.
        if (questStep == 1) {
            switch (questChapter) {
            case 0:
                if (id == 5) {
                    killCount = 1;
                    showMessage("MISSION COMPLETE!", centerX - 50, centerY - 10, 100, 15, 5);
                    return;
                }
                break;
            case 1:
                if (id == 3) {
                    killCount = 1;
                    showMessage("MISSION COMPLETE!", centerX - 50, centerY - 10, 100, 15, 5);
                    return;
                }
                break;
            case 2:
                // Chapter 2: monster 9 gets an extra 50% chance to drop item 9 when its weight
                // fits, and the drop that makes 30 completes the quest.
                if (id == 9 && randomInt(100) < 50 && totalWeight + itemTable[37] <= maxWeight()) {
                    drop = 9;
                }
                if (itemCounts[9] >= 29 && drop == 9) {
                    itemCounts[9]++;
                    showMessage("MISSION COMPLETE!", centerX - 50, centerY - 10, 100, 15, 5);
                    recalcWeight();
                    return;
                }
                break;
            case 3:
                // Chapter 3 counts kills of monster 10, which give no drop; from the 20th on each
                // kill shows the completion message.
                if (id != 10) {
                    break;
                }
                killCount++;
                if (killCount >= 20) {
                    showMessage("MISSION COMPLETE!", centerX - 50, centerY - 10, 100, 15, 5);
                }
                return;
            default:
                break;
            }
        }
        // A drop is kept only if it fits under maxWeight; item 3 weighs 30, so at 420 of 435 it is
        // lost.
        if (drop != -1 && totalWeight + itemTable[drop * 4 + 1] <= maxWeight()) {
            showMessage("GOT " + itemNames[drop] + "!", centerX - 50, centerY - 10, 100, 15, 5);
            itemCounts[drop]++;
            recalcWeight();
        }
    }

    static final int monsterLevel(int id) {
        // monsterTable has a row of nine values per id; level is at offset 0 and HP at offset 1,
        // which spawnMonsters reads directly.
        return monsterTable[id * 9];
    }

    static final int monsterMinAttack(int id) {
        return monsterTable[id * 9 + 2];
    }

    static final int monsterMaxAttack(int id) {
        return monsterTable[id * 9 + 3];
    }

    static final int monsterDefense(int id) {
        return monsterTable[id * 9 + 4];
    }

    static final int monsterMagicDefense(int id) {
        return monsterTable[id * 9 + 5];
    }

    static final int monsterEvasion(int id) {
        return monsterTable[id * 9 + 6];
    }

    static final int monsterCritChance(int id) {
        return monsterTable[id * 9 + 7];
    }

    static final int monsterExp(int id) {
        return monsterTable[id * 9 + 8];
    }

    static final int monsterSlowness(int id) {
        return monsterSlowness[id];
    }

    final void spawnMonsters() {
        // pick starts at a random column and each slot takes the next one, wrapping after 3, so
        // the slots get three different columns of the cell's row; a start of 2 gives columns 3,
        // 0, 1.
        int pick = randomInt(4);
        for (int j = 0; j < 3; j++) {
            monsterStates[j] = -1;
            if (++pick > 3) {
                pick = 0;
            }
            monsterIds[j] = spawnTable[mapCellY * 6 + mapCellX][pick];
            // A monster more than 5 levels above the player leaves its slot empty, and in chapter
            // 0 monster 5 never comes from the table.
            if (level < monsterLevel(monsterIds[j]) - 5) {
                monsterStates[j] = -1;
            } else if (questChapter == 0 && monsterIds[j] == 5) {
                monsterStates[j] = -1;
            } else {
                // Slot 0 may become the quest target with a 20% chance: monster 5 in chapter 0
                // from level 6 and monster 3 in chapter 1 from level 15, both only until caught,
                // and monster 10 in chapter 3 from level 30.
                if (j == 0) {
                    switch (questChapter) {
                    case 0:
                        if (randomInt(100) < 20 && level >= 6 && killCount == 0) {
                            monsterIds[0] = 5;
                        }
                        break;
                    case 1:
                        if (randomInt(100) < 20 && level >= 15 && killCount == 0) {
                            monsterIds[0] = 3;
                        }
                        break;
                    case 3:
                        if (randomInt(100) < 20 && level >= 30) {
                            monsterIds[0] = 10;
                        }
                        break;
                    default:
                        break;
                    }
                    // A separate 20% roll from chapter 1 and level 15 on puts monster 3 in slot 0,
                    // overriding any choice above.
                    if (randomInt(100) < 20 && questChapter >= 1 && level >= 15) {
                        monsterIds[0] = 3;
                    }
                }
                // The sheet must be loaded before the slot uses it, since monsterHeight reads the
                // image.
                loadMonsterImage(monsterIds[j]);
                monsterStates[j] = 0;
                monsterFacing[j] = 0;
                monsterFrame[j] = 0;
                monsterTimer[j] = 0;
                monsterImages[j] = images[31 + monsterIds[j]];
                monsterHp[j] = monsterTable[monsterIds[j] * 9 + 1];
                monsterHostile[j] = true;
                monsterCooldown[j] = 0;
                monsterSpriteFacing[j] = randomInt(2);
                monsterCursed[j] = false;
                monsterSlowed[j] = false;
                int x;
                int y;
                // Positions are tile centres, 8 + 16 * n for n from 0 to 7.
                do {
                    x = randomInt(8) * 16 + 8;
                    y = randomInt(8) * 16 + 8;
                } while (!canSpawnAt(x, y));
                monsterX[j] = x;
                monsterY[j] = y;
            }
        }
        // Leftover effects and any skill aimed at the old monsters are dropped.
        clearEffects();
        clearSkill();
    }

    // Monster states: 0 idle, 1 walking, 2 attacking, 3 hit, 4 stoned, 5 chasing
    final void paintMonsters(Graphics g) {
        for (int i = 0; i < 3; i++) {
            int facing = monsterSpriteFacing[i];
            if (monsterIds[i] != -1 && monsterStates[i] != -1) {
                // Pixels per frame, 1 for monster 2 and 3 for monster 3; a slowed monster halves
                // it and counts down its slow timer.
                int speed = 3 - monsterSlowness(monsterIds[i]);
                if (monsterSlowed[i]) {
                    speed >>= 1;
                    monsterTimer[i]--;
                    if (monsterTimer[i] <= 0) {
                        monsterSlowed[i] = false;
                    }
                }
                // States share code by falling through: stoned (4) counts down and shows a still
                // frame, chasing (5) turns toward the player along the longer axis, chasing and
                // walking (1) take a step, and all of them then draw the walk frame as idle (0)
                // does.
                switch (monsterStates[i]) {
                case 4:
                    monsterTimer[i]--;
                    if (monsterTimer[i] <= 0) {
                        monsterTimer[i] = 0;
                        monsterStates[i] = 0;
                    }
                    monsterFrame[i] = 0;
                    // falls through
                case 5:
                    if (monsterStates[i] == 5) {
                        if (Math.abs(monsterX[i] - playerX) > Math.abs(monsterY[i] - playerY)) {
                            monsterFacing[i] = monsterX[i] - playerX <= 0 ? 1 : 0;
                        } else {
                            monsterFacing[i] = monsterY[i] - playerY <= 0 ? 3 : 2;
                        }
                    }
                    // falls through
                case 1:
                    if (monsterStates[i] == 1 || monsterStates[i] == 5) {
                        switch (monsterFacing[i]) {
                        case 0:
                            // A step that would end left of 5 or at 125 or beyond, or that canMove
                            // refuses, stops the monster instead.
                            if (monsterX[i] - speed >= 5 && canMove(monsterX[i], monsterY[i], -speed, 0)) {
                                monsterX[i] -= speed;
                            } else {
                                monsterStates[i] = 0;
                            }
                            monsterSpriteFacing[i] = 0;
                            facing = 0;
                            break;
                        case 1:
                            if (monsterX[i] + speed < 125 && canMove(monsterX[i], monsterY[i], speed, 0)) {
                                monsterX[i] += speed;
                            } else {
                                monsterStates[i] = 0;
                            }
                            monsterSpriteFacing[i] = 1;
                            facing = 1;
                            break;
                        case 2:
                            if (monsterY[i] - speed >= 5 && canMove(monsterX[i], monsterY[i], 0, -speed)) {
                                monsterY[i] -= speed;
                            } else {
                                monsterStates[i] = 0;
                            }
                            // Sheets hold only left and right frames, so vertical walking reuses
                            // the last horizontal facing, kept in monsterSpriteFacing.
                            facing = monsterSpriteFacing[i];
                            break;
                        case 3:
                            if (monsterY[i] + speed < 125 && canMove(monsterX[i], monsterY[i], 0, speed)) {
                                monsterY[i] += speed;
                            } else {
                                monsterStates[i] = 0;
                            }
                            facing = monsterSpriteFacing[i];
                            break;
                        default:
                            break;
                        }
                    }
                    // falls through
                case 0:
                    // Walk frames sit in two strips, left then right: source x = facing * width *
                    // walkFrames + width * frame. Example for monster 2, 18 px wide with 2 frames:
                    // facing 1, frame 1 gives 54.
                    drawRegion(monsterImages[i], centerX - 64 + monsterX[i] - (monsterWidth(monsterIds[i]) >> 1),
                            centerY - 64 + monsterY[i] - monsterHeight(monsterIds[i]),
                            facing * monsterWidth(monsterIds[i]) * monsterWalkFrames(monsterIds[i])
                                    + monsterWidth(monsterIds[i]) * monsterFrame[i],
                            0, monsterWidth(monsterIds[i]), monsterHeight(monsterIds[i]), g);
                    if (monsterFrame[i] < monsterWalkFrames(monsterIds[i]) - 1) {
                        monsterFrame[i]++;
                    } else {
                        monsterFrame[i] = 0;
                    }
                    break;
                case 2: {
                    if (playerX < monsterX[i]) {
                        facing = 0;
                    } else {
                        facing = 1;
                    }
                    // Attack frames follow both walk strips; a monster with no attack frames
                    // reuses its walk strip.
                    int frameX = 2 * (monsterWidth(monsterIds[i]) * monsterWalkFrames(monsterIds[i]))
                            + monsterWidth(monsterIds[i]) * monsterFrame[i]
                            + facing * monsterWidth(monsterIds[i]) * monsterAttackFrames(monsterIds[i]);
                    if (monsterAttackFrames(monsterIds[i]) == 0) {
                        frameX = monsterWidth(monsterIds[i]) * monsterFrame[i]
                                + facing * monsterWidth(monsterIds[i]) * monsterWalkFrames(monsterIds[i]);
                    }
                    drawRegion(monsterImages[i], centerX - 64 + monsterX[i] - (monsterWidth(monsterIds[i]) >> 1),
                            centerY - 64 + monsterY[i] - monsterHeight(monsterIds[i]), frameX, 0,
                            monsterWidth(monsterIds[i]), monsterHeight(monsterIds[i]), g);
                    if (monsterFrame[i] < monsterAttackFrames(monsterIds[i]) - 1) {
                        monsterFrame[i]++;
                        break;
                    }
                    // The blow lands as the last attack frame ends, unless the player is already
                    // hit or dying: evasion() percent misses, the monster's crit chance gives its
                    // maximum attack, otherwise the midpoint. Example: monster 2 with attack 7 to
                    // 10 deals 8 less the player's defense of 1, so 7.
                    if (playerState != 8 && playerState != 7) {
                        if (randomInt(100) < evasion()) {
                            addEffect(4, playerX, playerY - 30);
                        } else {
                            int attack;
                            if (randomInt(100) < monsterCritChance(monsterIds[i])) {
                                attack = monsterMaxAttack(monsterIds[i]);
                            } else {
                                attack = monsterMinAttack(monsterIds[i])
                                        + (monsterMaxAttack(monsterIds[i]) - monsterMinAttack(monsterIds[i])) / 2;
                            }
                            int damage;
                            if ((damage = attack - defense()) <= 0) {
                                damage = 1;
                            }
                            hp -= damage;
                            // HP reaching 0 starts the dying animation instead of the hit one.
                            if (hp <= 0) {
                                hp = 0;
                                playerState = 8;
                                playerFrame = 0;
                            } else {
                                addDamageNumber(damage, playerX, playerY - 30, 1);
                                playerState = 7;
                            }
                        }
                        monsterFrame[i] = 0;
                        monsterStates[i] = 0;
                    }
                    break;
                }
                case 3:
                    // Hit shakes the second walk frame 1 px either way for four frames, then the
                    // monster becomes hostile and goes idle, or back to stoned if cursed.
                    drawRegion(monsterImages[i],
                            centerX - 64 + monsterX[i] - (monsterWidth(monsterIds[i]) >> 1)
                                    - (monsterFrame[i] % 2 != 0 ? 1 : -1),
                            centerY - 64 + monsterY[i] - monsterHeight(monsterIds[i]),
                            facing * monsterWidth(monsterIds[i]) * monsterWalkFrames(monsterIds[i])
                                    + monsterWidth(monsterIds[i]),
                            0, monsterWidth(monsterIds[i]), monsterHeight(monsterIds[i]), g);
                    if (monsterFrame[i] < 3) {
                        monsterFrame[i]++;
                        break;
                    }
                    monsterFrame[i] = 0;
                    monsterHostile[i] = true;
                    if (monsterCursed[i]) {
                        monsterStates[i] = 4;
                        break;
                    }
                    monsterStates[i] = 0;
                    break;
                default:
                    break;
                }
                // Only idle monsters decide their next action.
                if (monsterStates[i] == 0) {
                    updateMonsterAi(i);
                }
            }
        }
    }

    final void updateMonsterAi(int slot) {
        // Monsters 0, 1 and 4 never act on their own. Others chase while hostile; within 20 px of
        // the player a chaser only changes facing on two of three rolls and otherwise starts an
        // attack.
        if (monsterIds[slot] != 0 && monsterIds[slot] != 1 && monsterIds[slot] != 4) {
            if (monsterHostile[slot]) {
                monsterStates[slot] = 5;
            }
            if ((monsterStates[slot] == 5 || monsterHostile[slot] && monsterStates[slot] != 4)
                    && Math.abs(playerX - monsterX[slot]) < 20 && Math.abs(playerY - monsterY[slot]) < 20) {
                if (randomInt(3) != 0 && (monsterStates[slot] != 5 || randomInt(0) <= 0)) {
                    monsterFacing[slot] = playerX - monsterX[slot] >= 0 ? 0 : 1;
                    return;
                }
                monsterFrame[slot] = 0;
                monsterStates[slot] = 2;
                monsterFacing[slot] = playerX - monsterX[slot] >= 0 ? 1 : 0;
            }
            // After the cooldown a random choice is made: 0 stands idle and 1 to 3 walk with
            // facing choice - 1, each for 5 frames; 4 keeps the current state, and a stoned
            // monster always takes 4.
            monsterCooldown[slot]--;
            if (monsterCooldown[slot] > 0) {
                return;
            }
            int choice = 4;
            if (monsterStates[slot] != 4) {
                choice = randomInt(5);
            }
            switch (choice) {
            case 0:
                monsterFrame[slot] = 0;
                monsterStates[slot] = 0;
                monsterCooldown[slot] = 5;
                return;
            case 1:
            case 2:
            case 3:
                monsterFacing[slot] = choice - 1;
                monsterFrame[slot] = 0;
                monsterStates[slot] = 1;
                monsterCooldown[slot] = 5;
                break;
            default:
                break;
            }
            return;
        }
    }

    final void clearEffects() {
        // Frees every effect entry.
        for (int i = 0; i < effectTypes.length; i++) {
            effectTypes[i] = -1;
        }
    }

    final void addEffect(int type, int x, int y) {
        // The effect type doubles as its value; damage numbers go through addDamageNumber instead.
        effectTypes[effectCount] = type;
        effectX[effectCount] = x;
        effectY[effectCount] = y;
        effectFrames[effectCount] = 0;
        effectValues[effectCount] = type;
        effectCount++;
        if (effectCount > 19) {
            effectCount = 0;
        }
    }

    final void addDamageNumber(int value, int x, int y, int alt) {
        effectTypes[effectCount] = 0;
        effectX[effectCount] = x;
        effectY[effectCount] = y;
        effectFrames[effectCount] = 0;
        effectValues[effectCount] = value;
        effectAltFont[effectCount] = alt;
        effectCount++;
        if (effectCount > 19) {
            effectCount = 0;
        }
    }

    final void paintEffects(Graphics g) {
        for (int i = 0; i < effectTypes.length; i++) {
            if (effectTypes[i] != -1) {
                switch (effectTypes[i]) {
                case 0:
                    // Damage numbers rise 1 px per frame and vanish after six frames.
                    drawNumber(effectValues[i], centerX - 64 + effectX[i],
                            centerY - 64 + effectY[i] - effectFrames[i]++, g, 0, effectAltFont[i] != 0);
                    if (effectFrames[i] > 5) {
                        effectTypes[i] = -1;
                    }
                    break;
                case 1:
                    g.drawImage(images[21], centerX - 64 + effectX[i] - images[21].getWidth() / 2,
                            centerY - 64 + effectY[i] - images[21].getHeight(), 0);
                    if (effectFrames[i] > 5) {
                        effectTypes[i] = -1;
                    } else {
                        effectFrames[i]++;
                    }
                    effectY[i]--;
                    break;
                case 2:
                    // The spark is three copies of a 9 px frame and plays frames 0 to 2.
                    drawRegion(images[29], centerX - 64 + effectX[i] - 4 - 5, centerY - 64 + effectY[i] + 5,
                            9 * effectFrames[i], 0, 9, 9, g);
                    drawRegion(images[29], centerX - 64 + effectX[i] - 4, centerY - 64 + effectY[i] - 4 + 5,
                            9 * effectFrames[i], 0, 9, 9, g);
                    drawRegion(images[29], centerX - 64 + effectX[i] - 4 + 5, centerY - 64 + effectY[i] + 5,
                            9 * effectFrames[i], 0, 9, 9, g);
                    if (effectFrames[i] > 1) {
                        effectTypes[i] = -1;
                        break;
                    }
                    effectFrames[i]++;
                    break;
                case 3:
                    // The level-up effect plays five 50 px frames while rising.
                    drawRegion(images[18], centerX - 64 + effectX[i] - 25, centerY - 64 + effectY[i] - 31,
                            effectFrames[i] * 50, 0, 50, 31, g);
                    if (effectFrames[i] > 3) {
                        effectTypes[i] = -1;
                    } else {
                        effectFrames[i]++;
                    }
                    effectY[i]--;
                    break;
                case 4:
                    // The miss text rises for five frames.
                    drawRegion(images[30], centerX - 64 + effectX[i] - 12, centerY - 64 + effectY[i] - 7, 0, 0, 23,
                            7, g);
                    if (effectFrames[i] > 3) {
                        effectTypes[i] = -1;
                    } else {
                        effectFrames[i]++;
                    }
                    effectY[i]--;
                    break;
                case 5:
                    // The recovery sparkle plays frames 0 to 3.
                    drawRegion(images[28], centerX - 64 + effectX[i] - 6, centerY - 64 + effectY[i] - 12,
                            effectFrames[i] * 13, 0, 13, 12, g);
                    if (effectFrames[i] > 2) {
                        effectTypes[i] = -1;
                        break;
                    }
                    effectFrames[i]++;
                    break;
                default:
                    break;
                }
            }
        }
    }

    final int randomInt(int bound) {
        // Returns 0 to bound - 1 by taking the remainder of nextInt and flipping its sign; -17
        // with bound 5 gives 2. A bound of 0 returns 0 instead of dividing by zero.
        int nextInt;
        if ((nextInt = random.nextInt()) != 0 && bound != 0) {
            int result;
            if ((result = nextInt % bound) < 0) {
                result *= -1;
            }
            return result;
        }
        return 0;
    }

    final void drawCursor(int type, int x, int y, Graphics graphics, boolean animated) {
        // Cursors are 7 px cells of one sheet; an animated cursor jiggles by tick % 3 px, type 0
        // to the left and the others to the right.
        if (animated) {
            drawRegion(images[0], x + tick % 3 * (type != 0 ? 1 : -1), y, type * 7, 0, 7, 7, graphics);
            return;
        }
        drawRegion(images[0], x, y, type * 7, 0, 7, 7, graphics);
    }

    final void drawAnimatedCursor(int type, int x, int y, Graphics graphics) {
        drawCursor(type, x, y, graphics, true);
    }

    @Override
    public final void hideNotify() {
        // When the canvas is hidden, sound is stopped only on the music player path.
        if (useMusicPlayer) {
            stopSound();
        }
    }

    @Override
    public final void run() {
        // Each frame repaints and queues itself again with callSerially, so frames run one after
        // another on the event thread. Each frame sleeps 50 ms at fast speed and 100 ms at slow.
        try {
            Thread.sleep(fastSpeed ? 50L : 100L);
        } catch (Exception ex) {
        }
        repaint();
        RagMag.display.callSerially(this);
        tick++;
        if (tick > 10000000) {
            tick = 0;
        }
    }

    public final void drawRegion(Image image, int x, int y, int srcX, int srcY, int width, int height,
            Graphics graphics) {
        // Draws a width by height piece of a sprite sheet: the clip limits drawing to the target
        // rectangle and the whole image is shifted so the piece at srcX, srcY lands there. The
        // clip is reset to the full canvas afterwards, which the rest of the drawing code expects.
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    // Draws characters from the bitmap fonts; '\n' stops the line
    final void drawChars(char[] chars, int x, int y, int count, Graphics graphics) {
        // Glyphs are 6 by 9 px: lowercase from images[1], uppercase from images[3], digits from
        // images[2] and punctuation from images[4], glyph k at x 6 * k. A space only advances, and
        // any other unlisted character draws symbol 0.
        for (int i = 0; i < count; i++) {
            if (chars[i] >= 'a' && chars[i] <= 'z') {
                graphics.setClip(x, y, 6, 9);
                graphics.drawImage(images[1], x - (chars[i] - 'a') * 6, y, 0);
            } else if (chars[i] >= 'A' && chars[i] <= 'Z') {
                graphics.setClip(x, y, 6, 9);
                graphics.drawImage(images[3], x - (chars[i] - 'A') * 6, y, 0);
            } else if (chars[i] >= '0' && chars[i] <= '9') {
                graphics.setClip(x, y, 6, 9);
                graphics.drawImage(images[2], x - (chars[i] - '0') * 6, y, 0);
            } else {
                if (chars[i] == '\n') {
                    graphics.setClip(0, 0, getWidth(), getHeight());
                    return;
                }
                if (chars[i] == ' ') {
                    x += 6;
                    continue;
                }
                int symbol = 0;
                switch (chars[i]) {
                case '!':
                    symbol = 1;
                    break;
                case '#':
                    symbol = 3;
                    break;
                case '$':
                    symbol = 4;
                    break;
                case '%':
                    symbol = 5;
                    break;
                case '&':
                    symbol = 7;
                    break;
                case '\'':
                    symbol = 15;
                    break;
                case '(':
                    symbol = 9;
                    break;
                case ')':
                    symbol = 10;
                    break;
                case '*':
                    symbol = 8;
                    break;
                case '+':
                    symbol = 12;
                    break;
                case ',':
                    symbol = 17;
                    break;
                case '-':
                    symbol = 11;
                    break;
                case '.':
                    symbol = 16;
                    break;
                case '/':
                    symbol = 14;
                    break;
                case '=':
                    symbol = 13;
                    break;
                case '?':
                    symbol = 18;
                    break;
                case '@':
                    symbol = 2;
                    break;
                case '^':
                    symbol = 6;
                    break;
                case '_':
                    symbol = 19;
                    break;
                case '~':
                    symbol = 0;
                    break;
                default:
                    break;
                }
                graphics.setClip(x, y, 6, 9);
                graphics.drawImage(images[4], x - symbol * 6, y, 0);
            }
            x += 6;
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    final void drawText(String text, int x, int y, Graphics graphics) {
        // Copies into the shared 100-char buffer, then draws text.length() glyphs.
        text.getChars(0, text.length(), textBuffer, 0);
        drawChars(textBuffer, x, y, text.length(), graphics);
    }

    // align 1 draws the number right-aligned at x
    final void drawNumber(int value, int x, int y, Graphics graphics, int align, boolean alt) {
        // Digits are stored from the end of digitBuffer, so they read left to right from start.
        // Example: 305 puts 3, 0, 5 at 17 to 19, and with align 1 x moves 18 px left. Zero draws a
        // single 0.
        int count = 0;
        int rest = value;
        if (rest != 0) {
            for (int i = 0; i < 20; i++) {
                digitBuffer[19 - i] = (byte) (rest % 10);
                rest /= 10;
                count++;
                if (rest == 0) {
                    break;
                }
            }
        } else {
            digitBuffer[19] = 0;
            count = 1;
        }
        int start = 20 - count;
        if (align == 1) {
            x -= 6 * count;
        }
        for (int i = 0; i < count; i++) {
            if (!alt) {
                drawRegion(images[2], x + i * 6, y, digitBuffer[start + i] * 6, 0, 6, 9, graphics);
            } else {
                drawRegion(images[5], x + i * 6, y, digitBuffer[start + i] * 6, 0, 6, 9, graphics);
            }
        }
    }

    final void drawBox(int x, int y, int width, int height, Graphics graphics) {
        // A black shadow offset 5 px down and right, a blue fill, and a black, white, black triple
        // border.
        graphics.setColor(0, 0, 0);
        graphics.fillRect(x + 5, y + 5, width, height);
        graphics.setColor(0, 0, 200);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(x, y, width, height);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
    }

    final void playSound(int soundIndex) {
        // useMusicPlayer picks which singleton receives the index. Indices used here: 0 on scene
        // entry, 1 on hits and ordinary experience gains, 2 when casting, 5 on level-up, 6 on a
        // miss.
        if (useMusicPlayer) {
            MusicPlayer.getInstance().playTrack(soundIndex);
            return;
        }
        SfxPlayer.getInstance().playSound(soundIndex);
    }

    final void stopSound() {
        if (useMusicPlayer) {
            MusicPlayer.getInstance().stopTrack();
            return;
        }
        SfxPlayer.getInstance().stopAll();
    }

    final int maxHp() {
        // Example: level 1 and vitality 1 give 40; level 10 and vitality 20 give 35 + 50 + 50 =
        // 135. Vitality counts in steps of 4.
        return 35 + level * 5 + 1 * (level * (vitality / 4));
    }

    final int maxSp() {
        // Intelligence counts in steps of 10, so below 10 it adds nothing and a level 1 character
        // has 10 SP.
        return 10 + 3 * (level * (intelligence / 10));
    }

    final int minAttack() {
        // The weapon's value from itemTable adds to 7 + 2 * strength; the minimum is 80% of that
        // and the maximum 110%. Example: KNIFE (10) with strength 5 gives 27, so 21 to 29.
        int weapon = 0;
        if (equippedSlots[0] != 0) {
            weapon = itemTable[(equippedSlots[0] - 1) * 4 + 3];
        }
        return (weapon + 7 + strength * 2) * 80 / 100;
    }

    final int maxAttack() {
        int weapon = 0;
        if (equippedSlots[0] != 0) {
            weapon = itemTable[(equippedSlots[0] - 1) * 4 + 3];
        }
        return (weapon + 7 + strength * 2) * 110 / 100;
    }

    final int averageAttack() {
        // Shown in the status panel as the midpoint of the two.
        return minAttack() + (maxAttack() - minAttack() >> 1);
    }

    final int defense() {
        // Armour value plus dexterity / 3 plus 1; 1 for a new character.
        int armor = 0;
        if (equippedSlots[1] != 0) {
            armor = itemTable[(equippedSlots[1] - 1) * 4 + 3];
        }
        return armor + dexterity / 3 + 1;
    }

    final int evasion() {
        // Percent chance to avoid a monster blow; 10 with agility 1.
        return 10 + agility * 50 / 100;
    }

    final int critical() {
        // Percent chance of a melee critical; 10 with luck 1.
        return 10 + luck * 70 / 100;
    }

    final void gainExp(int amount) {
        // Hard mode quadruples the gain.
        if (hardMode) {
            exp += amount << 2;
        } else {
            exp += amount;
        }
        // Level 1 needs more than 9 exp. Levelling resets exp to 0, so any excess over the
        // threshold is not carried over, and level stops at 50.
        int needed = level * level * level / 2 - 2 * (level * level) + level + 10;
        if (hardMode) {
            needed >>= 1;
        }
        if (exp > needed && level < 50) {
            addEffect(3, playerX, playerY - 30);
            exp = 0;
            level++;
            statPoints++;
            skillPoints++;
            hp = (short) maxHp();
            sp = (short) maxSp();
            playSound(5);
            return;
        }
        playSound(1);
    }

    // Random damage between 50% and 150% of power plus intelligence
    final int magicDamage(int power) {
        int low = (power + intelligence) * 50 / 100;
        return low + randomInt((power + intelligence) * 150 / 100 - low);
    }

    final int maxWeight() {
        // 400 plus 30 per strength and 5 per level; 435 for a new character.
        return 400 + strength * 30 + level * 5;
    }

    final int skillValue(int skill, int field) {
        // Reads skillTable at skill * 30 + (level - 1) * 3 + field; locked or untrained skills
        // give 0 for every field. Example: fire ball (1) at level 2, field 2 reads index 35, a
        // value of 2.
        if (skill != -1 && skillLevels[skill] > 0) {
            return skillTable[skill * 30 + (skillLevels[skill] - 1) * 3 + field];
        }
        return 0;
    }

    final void recalcWeight() {
        // Sum of count * weight over all items; a new game carries 3 * 10 + 20 = 50.
        totalWeight = 0;
        for (int i = 0; i < itemNames.length; i++) {
            if (itemCounts[i] != 0) {
                totalWeight += itemTable[i * 4 + 1] * itemCounts[i];
            }
        }
    }

    final void newGame() {
        // Resets every saved field: all stats 1 with 24 points to spend (100 in hard mode), only
        // skill 0 unlocked, three RED POTIONs and one YLLW POTION, 500 zeny, level 1 and full HP
        // and SP.
        skillPoints = 0;
        if (hardMode) {
            statPoints = 100;
        } else {
            statPoints = 24;
        }
        strength = 1;
        vitality = 1;
        intelligence = 1;
        agility = 1;
        dexterity = 1;
        luck = 1;
        exp = 0;
        for (int i = 0; i < skillLevels.length; i++) {
            skillLevels[i] = -1;
        }
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }
        skillLevels[0] = 0;
        itemCounts[0] = 3;
        itemCounts[1] = 1;
        selectedSkill[0] = 0;
        selectedSkill[1] = 0;
        equippedSlots[0] = 0;
        equippedSlots[1] = 0;
        questChapter = 0;
        questStep = 0;
        killCount = 0;
        level = 1;
        zeny = 500;
        hp = (short) maxHp();
        sp = (short) maxSp();
        recalcWeight();
    }

    final void saveGame() {
        try {
            // Layout: 14 ints of counters and stats, 5 skill levels, 16 item counts, then
            // shortcut, weapon, armour, chapter, step and kill count, 41 ints or 164 bytes in all.
            // loadGame reads them back in exactly this order.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(totalWeight);
            dataOutputStream.writeInt(zeny);
            dataOutputStream.writeInt(level);
            dataOutputStream.writeInt(exp);
            dataOutputStream.writeInt(hp);
            dataOutputStream.writeInt(sp);
            dataOutputStream.writeInt(statPoints);
            dataOutputStream.writeInt(skillPoints);
            dataOutputStream.writeInt(strength);
            dataOutputStream.writeInt(dexterity);
            dataOutputStream.writeInt(intelligence);
            dataOutputStream.writeInt(vitality);
            dataOutputStream.writeInt(agility);
            dataOutputStream.writeInt(luck);
            for (int i = 0; i < skillLevels.length; i++) {
                dataOutputStream.writeInt(skillLevels[i]);
            }
            for (int i = 0; i < itemCounts.length; i++) {
                dataOutputStream.writeInt(itemCounts[i]);
            }
            dataOutputStream.writeInt(selectedSkill[0]);
            dataOutputStream.writeInt(equippedSlots[0]);
            dataOutputStream.writeInt(equippedSlots[1]);
            dataOutputStream.writeInt(questChapter);
            dataOutputStream.writeInt(questStep);
            dataOutputStream.writeInt(killCount);
            dataOutputStream.close();
            byteArrayOutputStream.close();
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            RecordStore store;
            // The game lives in record 1: added when the store is empty, overwritten otherwise.
            // Any exception is swallowed.
            if ((store = RecordStore.openRecordStore("RagMag", true)).getNumRecords() == 0) {
                store.addRecord(byteArray, 0, byteArray.length);
            } else {
                store.setRecord(1, byteArray, 0, byteArray.length);
            }
            store.closeRecordStore();
            System.gc();
        } catch (Exception ex) {
        }
    }

    // Reads record 1 of the store, which is closed again also when the record is missing.
    static byte[] readFirstRecord(String storeName) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    final void loadGame() {
        try {
            // Fields are assigned as they are read, so an exception partway leaves the earlier
            // ones loaded and the later ones unchanged.
            byte[] data = readFirstRecord("RagMag");
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // Values are narrowed to the field types; totalWeight is then recomputed from the item
            // counts rather than trusted.
            totalWeight = (short) dataInputStream.readInt();
            zeny = dataInputStream.readInt();
            level = (short) dataInputStream.readInt();
            exp = dataInputStream.readInt();
            hp = (short) dataInputStream.readInt();
            sp = (short) dataInputStream.readInt();
            statPoints = (byte) dataInputStream.readInt();
            skillPoints = (byte) dataInputStream.readInt();
            strength = (byte) dataInputStream.readInt();
            dexterity = (byte) dataInputStream.readInt();
            intelligence = (byte) dataInputStream.readInt();
            vitality = (byte) dataInputStream.readInt();
            agility = (byte) dataInputStream.readInt();
            luck = (byte) dataInputStream.readInt();
            for (int i = 0; i < skillLevels.length; i++) {
                skillLevels[i] = (byte) dataInputStream.readInt();
            }
            for (int i = 0; i < itemCounts.length; i++) {
                itemCounts[i] = (byte) dataInputStream.readInt();
            }
            selectedSkill[0] = (byte) dataInputStream.readInt();
            equippedSlots[0] = (byte) dataInputStream.readInt();
            equippedSlots[1] = (byte) dataInputStream.readInt();
            questChapter = (byte) dataInputStream.readInt();
            questStep = (byte) dataInputStream.readInt();
            killCount = (byte) dataInputStream.readInt();
            dataInputStream.close();
            byteArrayInputStream.close();
            recalcWeight();
        } catch (Exception ex) {
        }
        // When level is still 0 after reading, as on a first launch with no save, a new game is
        // set up.
        if (level == 0) {
            newGame();
        }
    }

    final void saveOptions() {
        // Turning sound off stops what is playing before the options are stored.
        if (!soundOn) {
            stopSound();
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(soundOn);
            dataOutputStream.writeBoolean(fastSpeed);
            dataOutputStream.close();
            byteArrayOutputStream.close();
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            RecordStore store;
            // Same record-1 scheme as saveGame, in its own store holding two booleans.
            if ((store = RecordStore.openRecordStore("RagMagOption", true)).getNumRecords() == 0) {
                store.addRecord(byteArray, 0, byteArray.length);
            } else {
                store.setRecord(1, byteArray, 0, byteArray.length);
            }
            store.closeRecordStore();
            System.gc();
        } catch (Exception ex) {
        }
    }

    final void loadOptions() {
        try {
            // Without a stored record getRecord throws, and the defaults, both true, stay.
            byte[] data = readFirstRecord("RagMagOption");
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            soundOn = dataInputStream.readBoolean();
            fastSpeed = dataInputStream.readBoolean();
            dataInputStream.close();
            byteArrayInputStream.close();
            recalcWeight();
        } catch (Exception ex) {
        }
    }
}
