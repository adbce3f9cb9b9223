/*
 * A road-crossing delivery game for the MIDP platform: the player carries a pizza from the bottom
 * of a 96x100 field, across four lanes of traffic, to a door at the top, then returns for another.
 * startApp shows the title canvas and starts ImageLoader, which cuts up the scenery sheet and
 * loads the sprites; at its end it calls returnToTitle, which starts the title animation and adds
 * Play and Exit. Play runs startGame: a game thread repaints, calls updateWorld and may move the
 * door every frame, while a TimerThread counts timeLeft down once a second. Nearly all game state
 * is in static fields shared by both threads and by GameCanvas.paint, which also triggers
 * respawns, message expiry and the next level. High scores persist across runs in a record store.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet owns the display, the six commands, the game thread and the timer. The nested
 * canvases and the loader reach its static state directly, and reach its instance members through
 * an owner reference.
 */
public class
RoadPizza extends MIDlet implements CommandListener, Runnable
{

    private Display display;
    private Command exitCommand;
    private Command playCommand;
    private Command quitCommand;
    private Command againCommand;
    private Command pauseCommand;
    private Command backCommand;

    private GameCanvas gameCanvas;
    private TitleCanvas titleCanvas;
    private SpeedForm speedForm;

    /**
     * Size in pixels of the play field and of both canvases' off-screen buffers. All world
     * coordinates below are measured inside this rectangle.
     */
    private static final int FIELD_WIDTH = 96;
    private static final int FIELD_HEIGHT = 100;
    /**
     * Half of FIELD_WIDTH, the x at which strings are centred in the 96-pixel-wide buffers.
     */
    private static final int TEXT_CENTER_X = 48;
    /**
     * Width of the message box for short texts such as "BUSTED!"; other callers pass widths from
     * 70 to 94.
     */
    private static final int NARROW_MESSAGE_WIDTH = 50;

    /**
     * Vertical shift applied to the road image and to every lane. Lane baselines are laneOffset +
     * laneYs[i]: 43, 58, 75 and 90.
     */
    private final int laneOffset = 12;
    /**
     * Read once from gameCanvas in the constructor. Used for centring the field and the message
     * box, and for deciding whether the view must scroll.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static int screenCenterX;
    private static int screenCenterY;

    /**
     * Colours packed as red<<16 | green<<8 | blue, the form Graphics.setColor(int) takes.
     */
    private static final int RED = (255<<16);
    private static final int GREEN = (153<<8);
    private static final int BLUE = 255;
    private static final int ORANGE = (255<<16) + (153<<8);
    private static final int YELLOW = (255<<16) + (255<<8);
    private static final int WHITE = (255<<16) + (255<<8) + 255;
    private static final int BLACK = 0;

    private static final int GRAY = (204<<16) + (204<<8) + 204;

    private static ImageLoader sceneryLoader;
    /**
     * The vehicle arrays hold a right-facing image at index 0 and a left-facing one at index 1, so
     * a lane's direction value can index them directly.
     */
    private static Image[] truckImages = new Image[2];
    private static Image[] carImages = new Image[2];
    private static Image[] bikeImages = new Image[2];
    /**
     * Indexes 0-1 are up frames, 2-3 down, 4-5 right and 6-7 left. updateWorld toggles between the
     * two frames of the current direction.
     */
    private static Image[] playerImages = new Image[8];
    private static Image[] deadImages = new Image[2];
    /**
     * For bob, indexes 0-1 walk right and 2-3 walk left. gertyImages follows the same layout and
     * adds a standing frame at index 4.
     */
    private static Image[] bobImages = new Image[4];
    private static Image[] gertyImages = new Image[5];

    private static Image backgroundImage; // this is being used as title screen
    private static Image roadImage;
    private static Image doorImage;
    private static Image pizzaIcon;
    private static Image loadedImage;
    /**
     * Both fonts are resolved once when the class is loaded; the canvases set smallFont on their
     * buffers.
     */
    private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    
    /**
     * Width in pixels of the red bar on the title screen. ImageLoader adds progressStep to it for
     * each image it finishes; loading selects the bar instead of the prompt in TitleCanvas.paint.
     */
    private static int loadProgress;
    private static boolean loading;

    private boolean running;
    private Thread gameThread;
    private TimerThread timer;

    /**
     * Screen position of the field's top-left corner. When the screen is smaller than the field it
     * goes negative, and updateWorld moves it in 2-pixel steps to keep the player near the screen
     * centre.
     */
    private static int viewX;
    private static int viewY;
    private static int defaultViewX;
    private static int defaultViewY;
    /**
     * scrollX/scrollY turn a screen position into a buffer position, for drawing the message box
     * centred on the screen. hudX/hudY place the score bar at the top-left of whatever part of the
     * buffer is visible.
     */
    private static int scrollX;
    private static int scrollY;
    private static int hudX;
    private static int hudY;

    /**
     * Scroll limits. Index 0 is the largest viewY (0) and index 1 the smallest (screenHeight -
     * 100); indexes 2 and 3 are the same for viewX. On a screen larger than the field, index 1 or
     * 3 is positive, so the scroll conditions in updateWorld never hold and the view stays
     * centred.
     */
    private static int[] viewBounds = new int[4];

    /**
     * Number of vehicles in each of the four lanes, taken from trafficCounts for the level.
     */
    private static int laneCount;
    /**
     * Lanes 0 and 3 move at laneSpeed; lanes 1 and 2 move one pixel per frame faster.
     */
    private static int laneSpeed;
    private static int fastLaneSpeed;

    /**
     * Indexed [lane 0..3][vehicle 0..laneCount-1]. Vehicle positions are the bottom-left corners
     * of their images.
     */
    private static int[][] trafficX;
    private static int[][] trafficY;
    private static Image[][] trafficImages;
    private static int[][] trafficWidths;

    private Random random;
    /**
     * Lane baselines, relative to laneOffset, in top-to-bottom order. Player bottoms and vehicle
     * bottoms are compared against them for collisions and for draw order.
     */
    private static final int[] laneYs = {31, 46, 63, 78};

    /**
     * bob and gerty positions are bottom-left image anchors in field coordinates. bob walks at y
     * 65 between lanes 1 and 2; gerty walks at y 32, just below the delivery edge.
     */
    private static int bobX;
    private static int bobY;
    private static int gertyX;
    private static int gertyY;

    private static int bobFrame;
    private static int gertyFrame;

    private static boolean bobMovingLeft;
    private static boolean bobMovingRight;
    private static boolean gertyMovingLeft;
    private static boolean gertyMovingRight;
    private static boolean gertyIdle;

    /**
     * Scratch random roll for gerty's idle/walk decisions.
     */
    private static int dice;
    private static int bobStep;
    private static int gertyStep;

    private static int playerX;
    private static int playerY;
    /**
     * Position before this frame's move. checkCollisions restores it when a move leaves the
     * allowed area.
     */
    private static int lastPlayerX;
    private static int lastPlayerY;
    private static int playerFrame;
    private static int score;
    private static String scoreText;
    private static int lives;
    /**
     * Index of the player's entry in highScores after game over, or -1 when the score did not
     * place. The high-score table draws that row in red.
     */
    private static int highScoreRank;
    private static int deadFrame;

    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean playerDead;

    private static int spareCounter;
    /**
     * Deliveries still needed to finish the level; the HUD shows it.
     */
    private static int pizzasLeft;
    /**
     * Seconds left for the current trip. TimerThread decrements it, and each delivery, pickup,
     * respawn or level change refills it from pizzaTimes.
     */
    private static int timeLeft;
    private static boolean hasPizza;

    /**
     * Index 0..3 into pizzaDropXs choosing which door is open. GameCanvas.paint draws the door
     * there, and checkCollisions accepts deliveries only there.
     */
    private static int homeLane;
    private static int level;
    /**
     * Left x of each door. The door image is 13 px wide (sceneryRects[3]), which matches the 13 px
     * span checkCollisions accepts.
     */
    private static int[] pizzaDropXs = {8, 32, 56, 80};

    private static RecordStore recordStore;
    /**
     * Five scores in descending order, mirrored to records 1..5 of the "roadpizza" record store.
     */
    private static int[] highScores = new int[5];

    /**
     * messageVisible drives the centred message box in GameCanvas.paint. gameOver, levelComplete
     * and showHighScores switch what that paint does when the message runs out.
     */
    private static boolean messageVisible;
    private static boolean showHighScores;
    private static boolean gameOver;
    private static boolean levelComplete;
    /**
     * Per-paint flag that lets the player sprite be drawn once inside the lane loop and skipped
     * afterwards.
     */
    private static boolean playerDrawn;

    /**
     * messageTicks counts paints while a message is visible. The box appears once it passes
     * messageDelay and closes once it passes messageDuration.
     */
    private static int messageTicks;
    private static int deadTicks;
    private static int messageWidth;
    private static int messageDelay;
    private static int messageDuration;
    /**
     * Text for the message box. killPlayer, deliverPizza, collectPizza, completeLevel and paint's
     * game-over branch all overwrite it.
     */
    private static String messageText;

    /**
     * Scratch state used only by formatScore.
     */
    private static String paddingText;
    private static int paddingLength;

    /**
     * Sleep in milliseconds between frames of both the game loop and the title animation.
     * SpeedForm overwrites it with 100 - 10 * gauge value.
     */
    private static int frameDelay = 60;
    private static boolean paused;

    /**
     * Per-level tables read through pickByLevel. Index level - 1 is used, and any level past the
     * end reuses the last entry; for example pizzaTimes gives 20 seconds from level 3 on.
     */
    private static final int[] laneSpeeds = {1, 1, 2, 2, 3};
    private static final int[] bobSteps = {1, 1, 2};
    private static final int[] gertySteps = {1, 1, 2};
    private static final int[] trafficCounts = {1, 2, 2, 2, 3};
    private static final int[] pizzaTimes = {30, 25, 20};
    private static final int[] pizzaCounts = {3, 5, 7, 10, 15};

    /**
     * Written only by TimerThread to record its last state change; nothing in the shown code reads
     * it.
     */
    private String statusText = "";

    
    public
    RoadPizza()
    {
        // Seeded from the clock, so traffic, door choice and gerty differ between runs.
        random = new Random(System.currentTimeMillis());
        display = Display.getDisplay(this);
        // Creating TitleCanvas also starts its animation thread, which parks in wait() until
        // startAnimation.
        gameCanvas = new GameCanvas(this);
        titleCanvas = new TitleCanvas(this);
        speedForm = new SpeedForm(this, "");

        // Canvas size is available before the canvas is shown and is treated as the screen size.
        // All centring and scroll limits below derive from it.
        screenWidth = gameCanvas.getWidth();
        screenHeight = gameCanvas.getHeight();

        screenCenterX = screenWidth / 2;
        screenCenterY = screenHeight / 2;

        // Centred field origin. It is negative on each axis where the screen is smaller than the
        // field; for example a 96x80 screen gives defaultViewY = -10.
        defaultViewX = (screenWidth - FIELD_WIDTH) / 2;
        defaultViewY = (screenHeight - FIELD_HEIGHT) / 2;

        viewX = defaultViewX;
        viewY = defaultViewY;

        // See viewBounds: the view may scroll between 0 and screenHeight - 100 vertically and
        // between 0 and screenWidth - 96 horizontally.
        viewBounds[0] = 0;
        viewBounds[1] = screenHeight - FIELD_HEIGHT;
        viewBounds[2] = 0;
        viewBounds[3] = screenWidth - FIELD_WIDTH;

        exitCommand = new Command("Exit", Command.EXIT, 1);
        playCommand = new Command("Play", Command.SCREEN, 1);
        quitCommand = new Command("Quit", Command.SCREEN, 1);
        againCommand = new Command("Again", Command.SCREEN, 1);
        pauseCommand = new Command("Pause", Command.SCREEN, 1);
        backCommand = new Command("Back", Command.BACK, 1);

        // Source rectangles (x, y, width, height) inside scenery.png. ImageLoader cuts them in
        // order into the background, road, pizza icon and door images.
        int[][] sceneryRects = new int[4][4];

        sceneryRects[0][0] = 0;
        sceneryRects[0][1] = 0;
        sceneryRects[0][2] = FIELD_WIDTH;
        sceneryRects[0][3] = FIELD_HEIGHT;

        sceneryRects[1][0] = 96;
        sceneryRects[1][1] = 0;
        sceneryRects[1][2] = 96;
        sceneryRects[1][3] = 88;

        sceneryRects[2][0] = 96;
        sceneryRects[2][1] = 88;
        sceneryRects[2][2] = 8;
        sceneryRects[2][3] = 8;

        sceneryRects[3][0] = 105;
        sceneryRects[3][1] = 88;
        sceneryRects[3][2] = 13;
        sceneryRects[3][3] = 8;

        // The loader only reads the sheet here; the cutting and the sprite loads happen when
        // startApp starts the thread.
        sceneryLoader = new ImageLoader(this, "scenery", sceneryRects);

        // Loaded synchronously so the table is ready before the first game ends.
        highScores = loadHighScores();

        paused = false;

    }

    /**
     * Game loop. Each frame requests a repaint, which runs later on the UI thread. It then
     * advances traffic, the player, bob and gerty, may move the door, and sleeps frameDelay. While
     * paused it only yields, and an interrupt ends the loop.
     */
    public void
    run()
    {
        while(running) {
            if(!paused) {
                refreshScreen();
                updateWorld();
                shuffleHomeLane();

                try {
                    Thread.sleep(frameDelay);
                } catch(InterruptedException e) {
                    // Clearing running ends this thread. commandAction's Quit and Again handlers
                    // wait for it to finish before dropping gameThread.
                    logMessage("interrupted");
                    running = false;
                }
            }
            Thread.yield();
        }
    }

    public void
    startApp() throws MIDletStateChangeException
    {
        // Read once: the loader nulls sceneryLoader as it ends, in returnToTitle.
        ImageLoader loader = sceneryLoader;
        if(loader == null || loader.isAlive()) return;
        // First call only: the title screen appears with its loading bar. The game canvas gets
        // Pause/Quit and the speed form gets Back ahead of time, and the loader's ending adds
        // Play/Exit through returnToTitle.
        display.setCurrent(titleCanvas);
        applyPauseCommands(gameCanvas, false);
        applyBackCommands(speedForm, false);
        titleCanvas.repaint();
        loader.start();
    }

    public void pauseApp() {}

    public void
    destroyApp(boolean unconditional)
    {
    }

    private void
    refreshScreen()
    {
        gameCanvas.repaint();
    }

    /**
     * Runs on the loader thread once every image is loaded. Starting the animation now lets it
     * pick vehicle images that exist, and nulling sceneryLoader makes later startApp calls return
     * at once.
     */
    private void
    returnToTitle()
    {
        titleCanvas.startAnimation();
        loadedImage = null;
        sceneryLoader = null;
        System.gc();
        applyPlayCommands(titleCanvas, false);
    }

    /**
     * The game thread and the timer are created only when absent. Quit and Again null gameThread,
     * so each new game gets a fresh loop thread, while the one TimerThread lives for the whole run
     * and is only unpaused here.
     */
    private void
    startGame()
    {

        resetGame();
        if(gameThread == null) {
            gameThread = new Thread(this);
            running = true;
            gameThread.start();
        }
        if(timer == null) {
            timer = new TimerThread(this);
            timer.start();
        }
        timer.startTimer();
    }

    /**
     * Fresh game state for level 1; scoreText is preset because formatScore runs only when points
     * are scored.
     */
    private void
    resetGame()
    {
        lives = 3;
        score = 0;
        scoreText = "00000";
        highScoreRank = -1;
        level = 1;

        setupLevel();
    }

    /**
     * Builds a level from the tables; for level 1 that is speed 1/2, one vehicle per lane, 30
     * seconds and 3 pizzas. It is synchronized on the MIDlet, the lock updateWorld and the
     * TimerThread countdown also take. It runs from resetGame, and from GameCanvas.paint on the UI
     * thread when the level-complete message closes.
     */
    private synchronized void
    setupLevel()
    {
        laneSpeed = pickByLevel(laneSpeeds);
        fastLaneSpeed = laneSpeed + 1;
        bobStep = pickByLevel(bobSteps);
        gertyStep = pickByLevel(gertySteps);
        int lanes = pickByLevel(trafficCounts);
        timeLeft = pickByLevel(pizzaTimes);
        pizzasLeft = pickByLevel(pizzaCounts);

        // Where the field is taller or wider than the screen, the view starts at its most negative
        // value. That shows the bottom edge, where the player starts at y 97.
        viewX = defaultViewX;
        viewY = defaultViewY;

        viewX = (viewX < 0) ? screenWidth - FIELD_WIDTH: viewX;
        viewY = (viewY < 0) ? screenHeight - FIELD_HEIGHT: viewY;

        trafficX = new int[4][lanes];
        trafficY = new int[4][lanes];
        trafficImages = new Image[4][lanes];
        trafficWidths = new int[4][lanes];
        // The game thread loops over these arrays up to laneCount in updateWorld, which shares this
        // method's lock, so it never sees the new count with the old arrays.
        laneCount = lanes;

        // Vehicles in a lane start evenly spread: with 3 per lane, spacing is 32 and they start at
        // x 0, 32 and 64.
        int spacing = FIELD_WIDTH / laneCount;
        int vehicle;
        int direction;

        for(int i=0; i<4; i++) {
            for(int j=0; j<laneCount; j++) {
                trafficX[i][j] = j * spacing;
                trafficY[i][j] = laneOffset + laneYs[i];
                // The remainder of a negative int is negative, so Math.abs folds it into 0..2,
                // which selects truck, car or bike.
                vehicle = Math.abs(random.nextInt() % 3);
                // Lanes 0 and 1 get direction 0 (right-facing images) and lanes 2 and 3 get
                // direction 1, matching the way updateWorld moves them.
                direction = i / 2;
                trafficImages[i][j] = getVehicleImage(vehicle, direction);
                // Widths are cached once because checkCollisions tests every vehicle every frame.
                trafficWidths[i][j] = trafficImages[i][j].getWidth();
            }
        }

        // bob starts mid-field walking right. His y of 65 puts his 6-pixel hit band between the
        // second and third lanes.
        bobX = 48;
        bobY = 65;
        bobFrame = 0;
        bobMovingRight = true;
        bobMovingLeft = false;

        gertyX = (screenWidth - FIELD_WIDTH) / 2;
        gertyY = 32;
        gertyFrame = 2;
        gertyMovingLeft = true;
        gertyMovingRight = false;

        // Start point at the bottom centre; y is the sprite's bottom edge. checkCollisions lets y
        // grow no further than 100.
        playerX = 48;
        playerY = 97;
        leftPressed = false;
        rightPressed = false;
        upPressed = false;
        downPressed = false;
        playerDead = false;
        playerFrame = 0;
        deadFrame = 0;

        // The first open door is random; shuffleHomeLane may move it during play.
        homeLane = Math.abs(random.nextInt() % 4);
        hasPizza = true;
        showHighScores = false;
        messageVisible = false;
        gameOver = false;
        levelComplete = false;
        deadTicks = 0;
        messageTicks = 0;
        paused = false;
    }

    /**
     * One world step, called once per frame by the game loop. Traffic moves first, then the player
     * (unless dead or the level is done), then bob, then gerty. Holding the MIDlet lock keeps it
     * from overlapping setupLevel or a timer tick.
     */
    private synchronized void
    updateWorld()
    {
        // Each lane's vehicles wrap independently. Right-moving lanes jump from past x 96 back to
        // -15, and left-moving lanes jump from below -15 to 96, so a wrapped vehicle re-enters
        // from just off-screen.
        for(int i=0; i<laneCount; i++) {
            trafficX[0][i] = (trafficX[0][i] > FIELD_WIDTH) ?
                -15 : trafficX[0][i] + laneSpeed;
            trafficX[1][i] = (trafficX[1][i] > FIELD_WIDTH) ?
                -15 : trafficX[1][i] + fastLaneSpeed;
            trafficX[2][i] = (trafficX[2][i] < -15) ?
                FIELD_WIDTH : trafficX[2][i] - fastLaneSpeed;
            trafficX[3][i] = (trafficX[3][i] < -15) ?
                FIELD_WIDTH : trafficX[3][i] - laneSpeed;
        }

        // Movement is frozen while dead and during the level-complete message, but traffic, bob
        // and gerty keep going.
        if((!playerDead) && (!levelComplete)) {
            lastPlayerX = playerX;
            lastPlayerY = playerY;

            // Only one direction is applied per frame, in the order up, down, left, right, and
            // each step is 2 pixels.
            if(upPressed) {
                playerY -= 2;
                // Scrolls only if the player's screen row (viewY + playerY - 4) is above the
                // screen centre and the view has room left. On a 96x80 screen with viewY -20 and
                // playerY 60: -20 + 60 - 4 = 36 < 40 and -20 < 0, so viewY becomes -18.
                if((viewY + playerY - 4 < screenCenterY) && (viewY < viewBounds[0])) {
                    viewY += 2;
                }
                // Each step alternates between the two frames for the direction; for example
                // moving up toggles playerImages 0 and 1.
                playerFrame = (playerFrame == 1) ? 0 : 1;
            } else if(downPressed) {
                playerY += 2;
                // Mirror of the upward case: the view shifts up while the player is below the
                // screen centre and viewY is above its lower limit viewBounds[1].
                if((viewY + playerY - 4 > screenCenterY) && (viewY > viewBounds[1])) {
                    viewY -= 2;
                }
                playerFrame = (playerFrame == 3) ? 2 : 3;
            } else if(leftPressed) {
                playerX -= 2;
                // Horizontal scrolling uses the sprite's centre column (playerX + 3) against the
                // screen centre, limited by viewBounds[2] and viewBounds[3].
                if((viewX + playerX + 3 < screenCenterX ) && (viewX < viewBounds[2])) {
                    viewX += 2;
                }
                playerFrame = (playerFrame == 7) ? 6 : 7;
            } else if(rightPressed) {
                playerX += 2;
                if((viewX + playerX + 3 > screenCenterX ) && (viewX > viewBounds[3])) {
                    viewX -= 2;
                }
                playerFrame = (playerFrame == 5) ? 4 : 5;
            }

            // Runs after the move, so it can undo an out-of-bounds step or kill the player at the
            // new position.
            checkCollisions();
        }

        // bob alternates frames every tick and reverses at the field edges.
        if(bobMovingLeft) {
            bobFrame = (bobFrame == 3) ? 2 : 3;
            if(bobX < 0) {
                bobMovingLeft = false;
                bobMovingRight = true;
            } else {
                bobX -= bobStep;
            }
        } else if(bobMovingRight) {
            bobFrame = (bobFrame == 0) ? 1 : 0;
            // Bob reverses once bobX passes below 0 or above 87. The turning frame does not move
            // him.
            if(bobX > FIELD_WIDTH - 9) {
                bobMovingRight = false;
                bobMovingLeft = true;
            } else {
                bobX += bobStep;
            }
        }

        // While walking, gerty stops with a 1-in-50 chance per frame and shows the standing frame.
        // While idle, he resumes with a 1-in-20 chance per frame, in a direction chosen by a coin
        // flip. At 60 ms frames that averages about 3 s walking and 1.2 s standing.
        if(!gertyIdle) {
            dice = Math.abs(random.nextInt() % 50);
            if(dice == 0) {
                gertyMovingLeft = false;
                gertyMovingRight = false;
                gertyIdle = true;
                gertyFrame = 4;
            }
        } else {
            dice = Math.abs(random.nextInt() % 20);
            if(dice == 0) {
                gertyIdle = false;
                dice = Math.abs(random.nextInt() % 2);
                if(dice == 0)
                    gertyMovingLeft = true;
                else
                    gertyMovingRight = true;
            }
        }

        // Same edge bounce as bob's, over the same 0..87 range, using gertyStep.
        if(gertyMovingLeft) {
            gertyFrame = (gertyFrame == 3) ? 2 : 3;
            if(gertyX < 0) {
                gertyMovingLeft = false;
                gertyMovingRight = true;
            } else {
                gertyX -= gertyStep;
            }
        } else if(gertyMovingRight) {
            gertyFrame = (gertyFrame == 0) ? 1 : 0;
            if(gertyX > FIELD_WIDTH - 9) {
                gertyMovingRight = false;
                gertyMovingLeft = true;
            } else {
                gertyX += gertyStep;
            }
        }
    }

    /**
     * Keeps the player inside x 0..90 and y 29..100. An attempt to cross the top or bottom edge
     * also counts as a delivery or a pickup. It then tests the lanes, gerty and bob, and each hit
     * calls killPlayer.
     */
    private void
    checkCollisions()
    {

        // Any step outside the allowed box is reverted below. The attempt itself is what triggers
        // a delivery or pickup, so the player never actually stands past the edge.
        if((playerX < 0) || (playerX > FIELD_WIDTH - 6) || (playerY > FIELD_HEIGHT)
            || (playerY < 29)
        ) {
            // Delivery needs a pizza and a centre column (playerX + 3) within the open door's
            // 13-pixel span. With homeLane 2 the door is at 56, so playerX 53..66 qualifies.
            if((playerY < 29) &&
                (playerX + 3 >= pizzaDropXs[homeLane]) &&
                (playerX + 3 <= pizzaDropXs[homeLane] + 13) && hasPizza
            ) {
                deliverPizza();
            }
            // A new pizza is collected by pushing past the bottom edge empty-handed.
            if((playerY > FIELD_HEIGHT) && (!hasPizza)) {
                collectPizza();
            }
            // Restores the pre-move position after any edge attempt, whether or not it delivered
            // or collected.
            playerX = lastPlayerX;
            playerY = lastPlayerY;
        }

        // A vehicle hits the player when the player's bottom is within 4 px above that lane's
        // baseline and the chosen edge lies within the vehicle's span. The four bands (39-43,
        // 54-58, 71-75, 86-90) do not overlap, so for each vehicle index the else-if chain tests
        // at most one lane.
        for(int i=0; i<laneCount; i++) {

            // Right-moving lanes test the player's left edge playerX against the vehicle.
            if(playerY <= trafficY[0][i] && playerY >= trafficY[0][i] - 4) {
                if(playerX >= trafficX[0][i] && playerX <= (trafficX[0][i] + trafficWidths[0][i] )) {
                    killPlayer(randomDeathMessage(), 80, 10);
                }
            } else if(playerY <= trafficY[1][i] && playerY >= trafficY[1][i] - 4) {
                if(playerX >= trafficX[1][i] && playerX <= (trafficX[1][i] + trafficWidths[1][i] )) {
                    killPlayer(randomDeathMessage(), 80, 10);
                }
            } else if(playerY <= trafficY[2][i] && playerY >= trafficY[2][i] - 4) {
                // Left-moving lanes test the player's right side, playerX + 6.
                if(playerX + 6 >= trafficX[2][i] && playerX + 6 <= (trafficX[2][i] + trafficWidths[2][i] )) {
                    killPlayer(randomDeathMessage(), 80, 10);
                }
            } else if(playerY <= trafficY[3][i] && playerY >= trafficY[3][i] - 4) {
                if(playerX + 6 >= trafficX[3][i] && playerX + 6 <= (trafficX[3][i] + trafficWidths[3][i] )) {
                    killPlayer(randomDeathMessage(), 80, 10);
                }
            }

        }

        // gerty's band is 4 px either side of his y, and his 8-pixel span is tested against the
        // player's centre column.
        if(playerY <= gertyY + 4 && playerY >= gertyY - 4) {
            if(playerX + 3 >= gertyX && playerX + 3 <= gertyX + 8) {
                killPlayer("BUSTED!", NARROW_MESSAGE_WIDTH, 0);
            }
        }

        // bobY is Bob's vertical position (bottom edge, 6 px hit box) and bobX his horizontal one,
        // tested against the player's centre column playerX + 3.
        if(playerY <= bobY && playerY >= bobY - 6) {
            if(playerX + 3 >= bobX && playerX + 3 <= bobX + 8) {
                killPlayer("EATEN ALIVE!", 70, 10);
            }
        }
    }

    private void
    shuffleHomeLane()
    {
        // About 1 frame in 30 re-rolls the door, and the roll may land on the same one. At 60 ms
        // frames the door moves roughly every 1.8 s on average.
        if(Math.abs(random.nextInt() % 300) < 10) homeLane = Math.abs(random.nextInt() % 4);
    }

    /**
     * Left-pads a score with zeros to five digits: 420 becomes "00420". Scores of five or more
     * digits get no padding because the loop count is zero or negative.
     */
    private String
    formatScore(int score)
    {
        paddingLength = 5 - new StringBuffer().append(score).length();
        paddingText = "";

        for(int i=0; i<paddingLength; i++) {
            paddingText = new StringBuffer().append(paddingText).append("0").toString();
        }
        return new StringBuffer().append(paddingText).append(score).toString();
    }

    /**
     * vehicle 0..2 selects truck, car or bike, and direction indexes the right/left pair; any
     * other vehicle value returns null.
     */
    private Image
    getVehicleImage(int vehicle, int direction)
    {
        Image result = null;
        if(vehicle == 0) result = truckImages[direction];
        else if(vehicle == 1) result = carImages[direction];
        else if(vehicle == 2) result = bikeImages[direction];
        return result;
    }

    /**
     * A roll of 0..6 picks one of the named messages; 7 falls through to the last.
     */
    private String
    randomDeathMessage()
    {
        int message = Math.abs(random.nextInt() % 8);

        if(message == 0) return "SPLATO!";
        else if(message == 1) return "SQUISHED!";
        else if(message == 2) return "SQUASHED!";
        else if(message == 3) return "CHUTNEYED!";
        else if(message == 4) return "AAAAAARGH!";
        else if(message == 5) return "ROAD PIZZA!";
        else if(message == 6) return "OOPS!";

        return "EATIN' ASPHALT!";
    }

    /**
     * Level 1 reads index 0. The index is capped at the table's last entry, so level 4 with a
     * 3-entry table reads index 2; level only starts at 1 and grows.
     */
    private int
    pickByLevel(int[] items)
    {
        int item = level - 1;
        item = (item > items.length - 1) ? items.length - 1 : item;
        return items[item];
    }

    /**
     * Stops the countdown and takes a life, recording a high score when the last one goes. It
     * queues the message (width and delay in paint ticks) and marks the player dead.
     * GameCanvas.paint then counts deadTicks and calls respawnPlayer after 30 paints unless the
     * game is over.
     */
    private void
    killPlayer(String message, int width, int delay)
    {
        // Called from updateWorld under the MIDlet lock, and from TimerThread's countdown under
        // the same lock; pauseTimer takes that lock itself.
        timer.pauseTimer();
        lives--;

        // insertHighScore also sets gameOver, which stops the respawn in paint and turns the
        // closing message into "GAME OVER".
        if(lives == 0) {
            insertHighScore();
        }

        messageTicks = 0;
        messageText = message;
        messageWidth = width;
        messageDelay = delay;
        messageDuration = 30;
        messageVisible = true;

        playerDead = true;
        // Cleared so a key held at the moment of death does not move the player after respawn,
        // since keyPressed ignores keys while dead.
        downPressed = false;
        upPressed = false;
        rightPressed = false;
        leftPressed = false;
        deadTicks = 0;
        deadFrame = 0;
    }

    /**
     * Called from GameCanvas.paint on the UI thread once the death pause ends. It restores the
     * start view and position, refills the clock and restarts the timer before movement resumes.
     */
    private void
    respawnPlayer()
    {

        // The player always comes back carrying a pizza, even if the last one was already
        // delivered.
        hasPizza = true;
        viewX = (screenWidth - FIELD_WIDTH) / 2;
        viewY = (screenHeight - FIELD_HEIGHT) / 2;

        // Same view rule as setupLevel: on an axis where the field is larger than the screen, show
        // the bottom or right end where the player starts.
        viewX = (viewX < 0) ? screenWidth - FIELD_WIDTH : viewX;
        viewY = (viewY < 0) ? screenHeight - FIELD_HEIGHT : viewY;

        playerX = 48;
        playerY = 97;

        deadTicks = 0;
        timeLeft = pickByLevel(pizzaTimes);
        timer.startTimer();
        playerDead = false;
    }

    /**
     * Freezes the player and shows the completion message; GameCanvas.paint calls setupLevel when
     * that message closes. level is raised before the bonus, so finishing level 1 adds 500 * 2 =
     * 1000.
     */
    private void
    completeLevel()
    {
        levelComplete = true;
        messageText = new StringBuffer().append("LEVEL ").append(level).append(" COMPLETE").toString();
        messageWidth = 94;
        messageDelay = 10;
        messageDelay = 0;
        messageDuration = 30;
        messageTicks = 0;
        messageVisible = true;
        level++;
        timeLeft = pickByLevel(pizzaTimes);
        score += (500 * level);
        scoreText = formatScore(score);
    }

    /**
     * Scores the remaining seconds scaled by level: 18 s left at level 2 adds 18 * 2 * 10 = 360.
     * The last pizza of the level hands over to completeLevel instead of showing a message.
     */
    private void
    deliverPizza()
    {
        hasPizza = false;
        score += (timeLeft * level * 10);

        scoreText = formatScore(score);
        pizzasLeft--;

        if(pizzasLeft == 0) {
            completeLevel();
        } else {
            // The clock is refilled for the walk back to collect the next pizza.
            timeLeft = pickByLevel(pizzaTimes);
            messageText = "PIZZA DELIVERED!";
            messageWidth = 90;
            messageDelay = 0;
            messageDuration = 7;
            messageVisible = true;
        }
    }

    /**
     * Pickup at the bottom edge: the clock restarts from the level's full time and a short message
     * shows for 7 paints.
     */
    private void
    collectPizza()
    {
        hasPizza = true;
        timeLeft = pickByLevel(pizzaTimes);
        messageText = "GOT NEW PIZZA!";
        messageWidth = 90;
        messageDelay = 0;
        messageDuration = 7;
        messageVisible = true;
    }

    /**
     * Inserts the score at the first slot it equals or beats, shifting lower entries down and
     * dropping the last. With the defaults 5000..1000, a score of 3500 lands at index 2, giving
     * 5000, 4000, 3500, 3000, 2000. A tie goes above the existing equal score. The table is saved
     * even when the score does not place.
     */
    private void
    insertHighScore()
    {
        gameOver = true;
        for(int i=0; i<5; i++) {
            if(score >= highScores[i]) {
                for(int j=4; j>i; j--) {
                    highScores[j] = highScores[j-1];
                }

                highScores[i] = score;
                highScoreRank = i;
                break;
            }
        }
        saveHighScores();
    }

    /**
     * The timer is touched only during a live countdown. While dead it is already paused, and
     * respawnPlayer restarts it; after game over it stays paused.
     */
    public void
    pauseGame()
    {
        paused = true;
		if(timeLeft > 0 && playerDead == false && gameOver == false)
			timer.pauseTimer();
    }

    /**
     * Mirrors pauseGame, so resuming while dead does not restart the countdown early.
     */
    public void
    resumeGame()
    {
        paused = false;
		if(timeLeft > 0 && playerDead == false && gameOver == false)
			timer.startTimer();
    }

    /**
     * Each apply method adds its commands to the given displayable and routes them here. With
     * reset set, the six commands are first removed from the current displayable, which is the
     * same one when it is already on screen.
     */
    private void
    applyPlayCommands(Displayable displayable, boolean reset)
    {
        if(reset) clearCommands();
        displayable.addCommand(playCommand);
        displayable.addCommand(exitCommand);
        displayable.setCommandListener(this);
    }

    private void
    applyPauseCommands(Displayable displayable, boolean reset)
    {
        if(reset) clearCommands();
        displayable.addCommand(pauseCommand);
        displayable.addCommand(quitCommand);
        displayable.setCommandListener(this);
    }

    private void
    applyAgainCommands(Displayable displayable, boolean reset)
    {
        if(reset) clearCommands();
        displayable.addCommand(againCommand);
        displayable.addCommand(quitCommand);
        displayable.setCommandListener(this);
    }

    private void
    applyBackCommands(Displayable displayable, boolean reset)
    {
        if(reset) clearCommands();
        displayable.addCommand(backCommand);
        displayable.setCommandListener(this);
    }

    private void
    clearCommands()
    {
        // Works on whatever is on screen, not on a passed displayable. Removing a command that is
        // not attached is ignored by the platform, so all six can be removed blindly.
        Displayable current = display.getCurrent();

        current.removeCommand(pauseCommand);
        current.removeCommand(quitCommand);
        current.removeCommand(againCommand);
        current.removeCommand(playCommand);
        current.removeCommand(backCommand);
        current.removeCommand(exitCommand);
    }

    public void
    commandAction(Command command, Displayable displayable)
    {
        // Play hands over from the title animation to a fresh game on the game canvas.
        if(command == playCommand) {
            titleCanvas.pauseAnimation();
            System.gc();
            startGame();
            display.setCurrent(gameCanvas);
        }
        // Quit stops the game loop and the countdown, then waits for the loop thread to end. It
        // restores Pause/Quit on the game canvas (replacing Again after a game over) before going
        // back to the title.
        if(command == quitCommand) {
            running = false;
            timer.pauseTimer();
            while(gameThread.isAlive());
            gameThread = null;
            applyPauseCommands(gameCanvas, true);
            display.setCurrent(titleCanvas);
            System.gc();
            titleCanvas.startAnimation();
        }
        // Pause toggles; see pauseGame and resumeGame for when the timer follows.
        if(command == pauseCommand) {
            if(paused == false) pauseGame();
            else resumeGame();
        }
        // Again waits for the old loop thread to end, so startGame finds gameThread null and
        // starts a new one.
        if(command == againCommand) {
            running = false;
            while(gameThread.isAlive());
            gameThread = null;
            applyPauseCommands(gameCanvas, true);
            startGame();
            display.setCurrent(gameCanvas);
        }
        // Exit stops the title thread and waits for it before ending the MIDlet.
        if(command == exitCommand) {
            titleCanvas.stopAnimation();
            while(titleCanvas.titleThread.isAlive());
            titleCanvas.titleThread = null;
            destroyApp(false);
            notifyDestroyed();
        }
        // Back returns from the speed form to the title screen.
        if(command == backCommand) {
            display.setCurrent(titleCanvas);
            display.getCurrent().setCommandListener(this);
        }
    }

    /**
     * Returns five scores, defaulting to 5000 down to 1000. On first run it stores those defaults
     * as records 1..5; otherwise it reads records 1..5 back. Each record holds a score as decimal
     * digit bytes, rebuilt one character per byte and parsed. On a record store error the method
     * logs and returns the array as filled so far.
     */
    private int[]
    loadHighScores()
    {
        int[] tempScores = new int[5];

        tempScores[0] = 5000;
        tempScores[1] = 4000;
        tempScores[2] = 3000;
        tempScores[3] = 2000;
        tempScores[4] = 1000;

        byte[][] byteScores = new byte[5][6];
        String tempScore;

        try {

            // Opening with create set makes the store on first run, which the record count check
            // below detects.
            recordStore = RecordStore.openRecordStore("roadpizza", true);

            if(recordStore.getNumRecords() == 0) {
                for(int i=0; i<5; i++) {
                    byteScores[i] = Integer.toString(tempScores[i]).getBytes();
                    recordStore.addRecord(byteScores[i], 0, byteScores[i].length);
                }
            } else {
                for(int i=0; i<5; i++) {
                    // Records are read by ID 1..5 in rank order, the same IDs saveHighScores
                    // overwrites.
                    byteScores[i] = recordStore.getRecord(i+1);
                    tempScore = "";
                    for(int j=0; j<byteScores[i].length; j++) {
                        tempScore = new StringBuffer().append(tempScore).append((char)byteScores[i][j]).toString();
                    }
                    tempScores[i] = Integer.parseInt(tempScore);
                }
            }
            recordStore.closeRecordStore();
        } catch(RecordStoreException rse) {
            logMessage(new StringBuffer().append("problem with initialising highscore data\n").append(rse).toString());
        }

        return tempScores;
    }

    /**
     * Overwrites records 1..5 with the current table in the same digit-byte form loadHighScores
     * reads; a record store error is only logged.
     */
    private void
    saveHighScores()
    {
        byte[][] byteScores = new byte[5][6];

        try {

            recordStore = RecordStore.openRecordStore("roadpizza", true);

            for(int i=0; i<5; i++) {
                byteScores[i] = Integer.toString(highScores[i]).getBytes();
                recordStore.setRecord(i+1, byteScores[i], 0, byteScores[i].length);
            }
            recordStore.closeRecordStore();
        } catch(RecordStoreException rse) {
            logMessage(new StringBuffer().append("problem with setting highscore data\n").append(rse).toString());
        }
    }

    /**
     * Console output only.
     */
    public static void
    logMessage(String message)
    {
        System.out.println(message);
    }

    public static void
    logNumber(int number)
    {
        System.out.println(new StringBuffer().append(number).toString());
    }

    /**
     * Form with a 0..10 gauge that sets the shared frame delay for both the game loop and the
     * title animation.
     */
    static class SpeedForm extends Form implements ItemStateListener
    {

        Gauge speedGauge;
        private final RoadPizza owner;

        public
        SpeedForm(RoadPizza owner, String name)
        {
            super(name);
            this.owner = owner;
            // The gauge starts at 6, which would map to 40 ms, but frameDelay keeps its initial 60
            // until the user first moves the gauge.
            speedGauge = new Gauge("Speed Adjustment", true, 10, 6);
            setItemStateListener(this);
            append(speedGauge);
        }

        public void
        itemStateChanged(Item item)
        {
            // Value 0 gives 100 ms per frame and value 10 gives 0 ms.
            frameDelay = 100 - speedGauge.getValue() * 10;
        }

    }

    /**
     * Title screen. It composes the background, a banner, and either the scrollable instructions,
     * the loading bar, or two passing vehicles into a field-sized buffer drawn centred on screen.
     * Its own thread moves the vehicles and repaints while not paused.
     */
    static class TitleCanvas extends Canvas implements Runnable
    {

        private Image buffer;
        private Graphics bufferGraphics;
        /**
         * Public so the MIDlet's Exit handler can wait on and drop it.
         */
        public Thread titleThread;
        private boolean running;
        private int[] spriteX;
        private int[] spriteY;
        private int[] spriteSpeed;
        private Image[] spriteImages;
        /**
         * Starts true so the thread created below parks until startAnimation, by which time the
         * vehicle images are loaded.
         */
        private boolean paused;
        private boolean showInstructions;
        private String[] instructionLines;
        private int instructionScroll;
        private int roadTop;
        private final RoadPizza owner;

        public
        TitleCanvas(RoadPizza owner)
        {

            this.owner = owner;

            spriteX = new int[2];
            spriteY = new int[2];
            spriteSpeed = new int[2];
            spriteImages = new Image[2];
            instructionLines = new String[25];

            buffer = Image.createImage(FIELD_WIDTH, FIELD_HEIGHT);
            bufferGraphics = buffer.getGraphics();
            bufferGraphics.setFont(smallFont);

            // Sprite 0 drives left along y 43 and sprite 1 drives right along y 55; both start
            // just off their entry edge.
            spriteY[0] = 43;
            spriteY[1] = 55;

            spriteX[0] = FIELD_WIDTH;
            spriteX[1] = -15;

            spriteSpeed[0] = randomSpriteSpeed();
            spriteSpeed[1] = randomSpriteSpeed();

            paused = true;
            titleThread = new Thread(this);
            running = true;

            showInstructions = false;
            instructionLines[0] = "Help Stan the pizza";
            instructionLines[1] = "man deliver pizzas";
            instructionLines[2] = "to Mega-Corp by";
            instructionLines[3] = "crossing the busy";
            instructionLines[4] = "road and avoiding";
            instructionLines[5] = "traffic. Watch out";
            instructionLines[6] = "for Gerty the";
            instructionLines[7] = "security guard on";
            instructionLines[8] = "the far side and";
            instructionLines[9] = "Bob the hedgehog";
            instructionLines[10] = "on the central reser";
            instructionLines[11] = "-vation. You can only";
            instructionLines[12] = "deliver to an open";
            instructionLines[13] = "door. When you're";
            instructionLines[14] = "done, cross back";
            instructionLines[15] = "over the road to";
            instructionLines[16] = "collect another pizza.";
            instructionLines[17] = "You have limited time";
            instructionLines[18] = "to both deliver and";
            instructionLines[19] = "collect. Everthing";
            instructionLines[20] = "gets much trickier";
            instructionLines[21] = "as you progress!";
            instructionLines[22] = "Use the directional";
            instructionLines[23] = "controls to move.";
            instructionLines[24] = "GOOD LUCK!";
            instructionScroll = 0;

            // Starting the thread here is safe for drawing because paint skips the sprites until
            // startAnimation has set both images.
            titleThread.start();

        }

        /**
         * Each pass parks while paused, sleeps one frame, moves both sprites and wraps them with a
         * new random vehicle and speed, then repaints.
         */
        public void
        run()
        {
            while(running) {

                // wait() releases the monitor of titleThread, the same object startAnimation and
                // stopAnimation notify.
                if(paused) {
                    try {
                        synchronized(titleThread) {
                            titleThread.wait();
                        }
                    } catch(Exception e) {
                        logMessage(new StringBuffer().append("titlescreen thread failed\n").append(e).toString());
                    }
                }

                try {
                    Thread.sleep(frameDelay);
                } catch(InterruptedException e) {}

                spriteX[0] -= spriteSpeed[0];
                spriteX[1] += spriteSpeed[1];

                // Sprite 0 uses left-facing images (direction 1) because it moves toward smaller
                // x.
                if(spriteX[0] < -15) {
                    spriteX[0] = FIELD_WIDTH;
                    spriteImages[0] = randomSpriteImage(1);
                    spriteSpeed[0] = randomSpriteSpeed();
                }

                // Sprite 1 re-enters from -15 with a right-facing image.
                if(spriteX[1] > FIELD_WIDTH) {
                    spriteX[1] = -15;
                    spriteImages[1] = randomSpriteImage(0);
                    spriteSpeed[1] = randomSpriteSpeed();
                }

                repaint();
                Thread.yield();
            }
        }

        /**
         * Chooses both vehicles before unpausing, so the next paint has images, then wakes the
         * parked thread.
         */
        public void
        startAnimation()
        {
            spriteImages[0] = randomSpriteImage(1);
            spriteImages[1] = randomSpriteImage(0);

            paused = false;
            try {
                synchronized(titleThread) {
                    titleThread.notify();
                }
            } catch(IllegalMonitorStateException imse) {}
        }

        /**
         * Only sets the flag; the thread finishes its current frame and parks at the top of the
         * next loop.
         */
        public void
        pauseAnimation()
        {
            paused = true;
        }

        /**
         * Clears running and wakes a parked thread so run can return and the Exit handler's wait
         * can end.
         */
        public void
        stopAnimation()
        {
            running = false;
            if(paused) {
                paused = false;
                try {
                    synchronized(titleThread) {
                        titleThread.notify();
                    }
                } catch(IllegalMonitorStateException imse) {}
            }
        }

        private Image
        randomSpriteImage(int direction)
        {
            Image result = null;
            int vehicle = Math.abs(owner.random.nextInt() % 3);
            if(vehicle == 0) result = truckImages[direction];
            else if(vehicle == 1) result = carImages[direction];
            else if(vehicle == 2) result = bikeImages[direction];
            return result;
        }

        /**
         * A speed of 1..3 pixels per frame.
         */
        private int
        randomSpriteSpeed()
        {
            return Math.abs(owner.random.nextInt() % 3) + 1;
        }

        /**
         * The whole screen is cleared to white and clipped to the centred field, and the buffer is
         * rebuilt from scratch each paint.
         */
        public void
        paint(Graphics g)
        {
            g.setColor(WHITE);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.setClip(defaultViewX, defaultViewY, FIELD_WIDTH, FIELD_HEIGHT);

            bufferGraphics.setColor(GREEN);
            bufferGraphics.fillRect(0, 0, FIELD_WIDTH, FIELD_HEIGHT);

            if(backgroundImage != null) {
                bufferGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            // roadTop is 82 when the field fits vertically. Where the field is taller than the
            // screen it is raised by the overflow, for example to 77 with defaultViewY -5, so the
            // banner stays inside the visible part.
            roadTop = (defaultViewY > 0) ?
                (FIELD_HEIGHT - 18) : (FIELD_HEIGHT + defaultViewY - 18);

            bufferGraphics.setColor(GREEN);
            bufferGraphics.fillRect(0, roadTop - 11, FIELD_WIDTH, FIELD_HEIGHT - roadTop);

            bufferGraphics.setColor(WHITE);
            bufferGraphics.fillRoundRect(2, roadTop, FIELD_WIDTH - 4, 13, 8, 8);
            bufferGraphics.setColor(BLACK);
            bufferGraphics.drawRoundRect(2, roadTop, FIELD_WIDTH - 4, 13, 8, 8);
            bufferGraphics.setColor(RED);
            bufferGraphics.drawString("www.studio.example", TEXT_CENTER_X, roadTop + 1, Graphics.TOP | Graphics.HCENTER);

            // Three states share the area above the banner: instructions (toggled with FIRE), the
            // loading bar while ImageLoader runs, and otherwise the prompt and moving vehicles.
            if(showInstructions) {
                bufferGraphics.setColor(GREEN);
                bufferGraphics.fillRoundRect(1, 17, FIELD_WIDTH - 2, 67, 8, 8);
                bufferGraphics.setColor(BLACK);
                bufferGraphics.drawRoundRect(1, 17, FIELD_WIDTH - 2, 67, 8, 8);
                bufferGraphics.setColor(YELLOW);
                bufferGraphics.setFont(smallFont);
                // Five lines from instructionScroll, 11 px apart; keyPressed keeps the start index
                // at 20 or below so index 24 is the last read.
                for(int i=instructionScroll; i<instructionScroll + 5; i++) {
                    bufferGraphics.drawString(instructionLines[i], TEXT_CENTER_X, 21 + (i - instructionScroll) * 11,
                        Graphics.TOP | Graphics.HCENTER);
                }
                bufferGraphics.setColor(RED);
            } else if(loading) {
                bufferGraphics.setColor(BLACK);
                bufferGraphics.drawRect(4, roadTop - 10, FIELD_WIDTH - 10, 7);
                bufferGraphics.setColor(RED);
                // The bar fills from x 6 by loadProgress pixels; ImageLoader repaints after each
                // step.
                bufferGraphics.fillRect(6, roadTop - 8, loadProgress, 4);
            } else {
                bufferGraphics.setColor(WHITE);
                bufferGraphics.drawString("Fire for Instructions", TEXT_CENTER_X, roadTop - 11, Graphics.TOP | Graphics.HCENTER);

                // Both images are null until startAnimation runs after loading, so the sprites are
                // skipped until then.
                if(spriteImages[0] != null && spriteImages[1] != null) {
                    bufferGraphics.drawImage(spriteImages[0], spriteX[0], spriteY[0], Graphics.LEFT | Graphics.BOTTOM);
                    bufferGraphics.drawImage(spriteImages[1], spriteX[1], spriteY[1], Graphics.LEFT | Graphics.BOTTOM);
                }
            }

            g.drawImage(buffer, defaultViewX, defaultViewY, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * FIRE toggles the instructions, the 1 key opens the speed form, and UP/DOWN scroll the
         * instructions.
         */
        public void
        keyPressed(int keyCode)
        {
            int action = getGameAction(keyCode);

            if(action == Canvas.FIRE) showInstructions = !showInstructions;

            // The '1' key opens the speed form.
            if(keyCode == Canvas.KEY_NUM1) {
                owner.display.setCurrent(owner.speedForm);
            }

            // UP stops at the first line.
            if(action == Canvas.UP) instructionScroll = (instructionScroll <= 0) ? 0 : instructionScroll - 1;
            // DOWN stops once the start index reaches 20, which with five visible lines shows the
            // last of the 25.
            if(action == Canvas.DOWN) instructionScroll = (instructionScroll > instructionLines.length - 6) ? instructionScroll : ++instructionScroll;
        }
    }

    /**
     * Game screen. Its paint draws the world into a field-sized buffer and also advances
     * display-driven state: death pauses, respawn, message lifetimes, game over and level change.
     * Its key handlers set the direction flags updateWorld reads.
     */
    static class GameCanvas extends Canvas
    {

        /**
         * The buffer is never cleared; the road image is drawn at y 12 and fills the area below
         * it, and the HUD covers the top 12 rows.
         */
        private Image buffer;
        private Graphics bufferGraphics;
        private final RoadPizza owner;

        public
        GameCanvas(RoadPizza owner)
        {
            this.owner = owner;
            buffer = Image.createImage(FIELD_WIDTH, FIELD_HEIGHT);
            bufferGraphics = buffer.getGraphics();
            bufferGraphics.setFont(smallFont);
        }

        public void
        paint(Graphics g)
        {
            g.setColor(WHITE);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // The field is drawn at the current scroll position, which updateWorld moves with the
            // player.
            g.setClip(viewX, viewY, FIELD_WIDTH, FIELD_HEIGHT);

            bufferGraphics.drawImage(roadImage, 0, owner.laneOffset, Graphics.TOP | Graphics.LEFT);
            // The door marks the open delivery slot; its 13-pixel width matches the span
            // checkCollisions accepts.
            bufferGraphics.drawImage(doorImage, pizzaDropXs[homeLane], 20, Graphics.TOP | Graphics.LEFT);

            // Each paint while dead counts toward the 30-paint pause before respawnPlayer. The
            // pause is measured in paints, not game frames.
            if(playerDead) {
                bufferGraphics.drawImage(deadImages[deadFrame], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
                // Frame 0 shows for exactly one paint. Later paints keep frame 1 until killPlayer
                // resets it.
                if(deadFrame == 0) deadFrame = 1;
                // After game over the body stays on the road and no respawn follows.
                if(!gameOver) {
                    deadTicks++;
                    if(deadTicks > 30) {
                        owner.respawnPlayer();
                    }
                }
            }

            // The player is drawn just before the first lane whose baseline is below the player's
            // feet. Vehicles in that lane and lower ones then overlap the sprite, as nearer
            // objects should.
            playerDrawn = false;

            for(int i=0; i<4; i++) {
                if(!playerDead && !playerDrawn && playerY < owner.laneOffset + laneYs[i]) {
                    bufferGraphics.drawImage(playerImages[playerFrame], playerX, playerY, Graphics.BOTTOM | Graphics.LEFT);
                    playerDrawn = true;
                }
                for(int j=0; j<laneCount; j++) {
                    bufferGraphics.drawImage(trafficImages[i][j], trafficX[i][j], trafficY[i][j], Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            // A player below all four baselines (y 90 or more) is drawn after the traffic.
            if(!playerDead && !playerDrawn) {
                bufferGraphics.drawImage(playerImages[playerFrame], playerX, playerY, Graphics.BOTTOM | Graphics.LEFT);
            }

            // bob and gerty are always drawn last, over traffic and player.
            bufferGraphics.drawImage(bobImages[bobFrame], bobX, bobY, Graphics.BOTTOM | Graphics.LEFT);
            bufferGraphics.drawImage(gertyImages[gertyFrame], gertyX, gertyY, Graphics.BOTTOM | Graphics.LEFT);

            // scrollX/scrollY convert screen coordinates to buffer coordinates. hudX/hudY pick the
            // first visible buffer row and column, so with viewY -20 the HUD is drawn at buffer
            // row 20, which is screen row 0.
            scrollX = -1 * viewX;
            scrollY = -1 * viewY;
            hudX = (viewX > 0) ? 0 : Math.abs(viewX);
            hudY = (viewY > 0) ? 0 : Math.abs(viewY);

            bufferGraphics.setColor(BLACK);
            // HUD, left to right: lives, a player icon, pizzas left, seconds left, and score; a
            // pizza icon at x 32 shows whether one is carried.
            bufferGraphics.fillRect(hudX, hudY, FIELD_WIDTH, 12);
            bufferGraphics.setColor(WHITE);
            bufferGraphics.drawString(new StringBuffer().append(lives).toString(), hudX + 9, hudY + 1, Graphics.TOP | Graphics.RIGHT);
            bufferGraphics.drawImage(playerImages[2], hudX + 16, hudY + 1, Graphics.TOP | Graphics.RIGHT);
            bufferGraphics.drawString(new StringBuffer().append(pizzasLeft).toString(), hudX + 27, hudY + 1, Graphics.TOP | Graphics.RIGHT);
            bufferGraphics.drawString(new StringBuffer().append(timeLeft).toString(), hudX + 60, hudY + 1, Graphics.TOP | Graphics.RIGHT);
            bufferGraphics.drawString(scoreText, hudX + FIELD_WIDTH - 2, hudY + 1, Graphics.TOP | Graphics.RIGHT);
            if(!hasPizza) {
                bufferGraphics.setColor(BLACK);
                bufferGraphics.fillRect(hudX + 32, hudY + 2, 8, 8);
            } else {
                bufferGraphics.drawImage(pizzaIcon, hudX + 32, hudY + 2, Graphics.TOP | Graphics.LEFT);
            }

            // Messages count paint ticks. The box is drawn once past messageDelay and closed once
            // past messageDuration, so a 10-tick delay and a 30-tick duration show it for 20
            // paints.
            if(messageVisible) {

                messageTicks++;

                if(messageTicks > messageDelay) {
                    bufferGraphics.setColor(WHITE);
                    bufferGraphics.fillRoundRect(scrollX + (screenWidth - messageWidth) / 2,
                        scrollY + screenCenterY - 7, messageWidth, 14, 8, 8);
                    bufferGraphics.setColor(BLACK);
                    bufferGraphics.drawRoundRect(scrollX + (screenWidth - messageWidth) / 2,
                        scrollY + screenCenterY - 7, messageWidth, 14, 8, 8);
                    bufferGraphics.drawString(messageText, scrollX + screenCenterX, scrollY + screenCenterY - 5,
                        Graphics.TOP | Graphics.HCENTER);

                    // At game over the message is not closed. It becomes "GAME OVER" from tick 31,
                    // and after tick 45 it gives way to the high-score table and the Again/Quit
                    // commands.
                    if(messageTicks > messageDuration) {
                        if(!gameOver) {
                            messageVisible = false;
                            messageTicks = 0;
                        } else {
                            messageText = "GAME OVER";
                            messageWidth = 60;

                            if(messageTicks > 45) {
                                messageVisible = false;
                                showHighScores = true;
                                owner.applyAgainCommands(owner.gameCanvas, true);
                            }
                        }
                        // The next level is built only after the completion message has run its
                        // course, and meanwhile updateWorld keeps the player frozen.
                        if(levelComplete) {
                            owner.setupLevel();
                        }
                    }
                }
            }

            // The table stays up from game over until Again or Quit. Each row reads like "1 ....
            // 05000", and the new entry, if any, is drawn in red.
            if(showHighScores) {
                bufferGraphics.setColor(WHITE);
                bufferGraphics.fillRoundRect(scrollX + screenCenterX - 27, scrollY + screenCenterY - 26, 59, 64, 8, 8);
                bufferGraphics.setColor(BLACK);
                bufferGraphics.drawRoundRect(scrollX + screenCenterX - 27, scrollY + screenCenterY - 26, 59, 64, 8, 8);
                bufferGraphics.drawString("Hi-Scores", scrollX + screenCenterX, scrollY + screenCenterY - 25,
                    Graphics.TOP | Graphics.HCENTER);
                for(int i=0; i<5; i++) {
                    if(i == highScoreRank) {
                        bufferGraphics.setColor(RED);
                    } else {
                        bufferGraphics.setColor(BLACK);
                    }
                    bufferGraphics.drawString(new StringBuffer().append(i + 1).append(" .... ").append(owner.formatScore(highScores[i])).toString(),
                        scrollX + screenCenterX, scrollY + screenCenterY - 15 + (i * 10), Graphics.TOP | Graphics.HCENTER);
                }
            }
            // The buffer goes to the screen at the scroll position, under the clip set at the top.
            g.drawImage(buffer, viewX, viewY, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Keys are ignored while dead. Each press sets one flag, and updateWorld applies only the
         * highest-priority set flag per frame.
         */
        public void
        keyPressed(int keyCode)
        {
            int action;
            if(!playerDead) {
                action = getGameAction(keyCode);
                if(action == Canvas.UP) upPressed = true;
                else if(action == Canvas.DOWN) downPressed = true;
                else if(action == Canvas.LEFT) leftPressed = true;
                else if(action == Canvas.RIGHT) rightPressed = true;
            }
        }

        /**
         * Release clears its flag even while dead, so no flag is left set by a key released during
         * the death pause.
         */
        public void
        keyReleased(int keyCode)
        {
            int action = getGameAction(keyCode);
            if(action == Canvas.LEFT) leftPressed = false;
            if(action == Canvas.RIGHT) rightPressed = false;
            if(action == Canvas.UP) upPressed = false;
            if(action == Canvas.DOWN) downPressed = false;
        }

    }

    /**
     * Thread that cuts the scenery sheet into regions and loads every sprite file, advancing the
     * title screen's progress bar after each image. At its end it switches the title screen out of
     * loading mode.
     */
    static class ImageLoader extends Thread
    {

        private String imageName;
        private Image sheet;
        private Image[] frames;
        private int frameCount;
        private int[][] regions;
        private Graphics graphics;
        private int progressStep;
        private final RoadPizza owner;

        public
        ImageLoader(RoadPizza owner, String imageName, int[][] regions)
        {
            this.owner = owner;
            this.imageName = imageName;
            this.regions = regions;
            // One output image per source rectangle, in the same order.
            frameCount = regions.length;
            frames = new Image[frameCount];
            loadProgress = 0;
            // Integer division: with 4 regions the step is 3 px. The 29 progress steps (4 regions
            // and 25 sprites) add up to 87 px.
            progressStep = 73 / (frameCount + 20);
            loading = true;

            try {
                // Read synchronously in the constructor, which runs inside the MIDlet's
                // constructor; a failure is only logged.
                sheet = Image.createImage(new StringBuffer().append("/").append(this.imageName).append(".png").toString());
            } catch(IOException ioe) {
                logMessage("Failed to load main image");
            }
        }

        /**
         * Runs once, started by startApp. It slices the regions and publishes them to the MIDlet's
         * image fields, loads the sprite files, then clears loading and calls returnToTitle.
         */
        public synchronized void
        run()
        {
            owner.titleCanvas.repaint();
            int x, y, width, height;

            for(int i=0; i<frameCount; i++) {

                x = regions[i][0];
                y = regions[i][1];
                width = regions[i][2];
                height = regions[i][3];

                frames[i] = Image.createImage(width, height);
                graphics = frames[i].getGraphics();
                // Drawing the whole sheet offset by (-x, -y) into an image of the region's size
                // leaves exactly that rectangle in it.
                graphics.drawImage(sheet, 0 - x, 0 - y, Graphics.TOP | Graphics.LEFT);
                advanceProgress();
            }

            // The order follows sceneryRects: background, road, pizza icon, door.
            backgroundImage = frames[0];
            roadImage = frames[1];
            pizzaIcon = frames[2];
            doorImage = frames[3];

            // Files load one by one into the static arrays the game reads. An IOException skips
            // every later file, leaving those entries unset.
            try {

                truckImages[0] = Image.createImage("/truck_right.png");
                advanceProgress();
                truckImages[1] = Image.createImage("/truck_left.png");
                advanceProgress();
                carImages[0] = Image.createImage("/car_right.png");
                advanceProgress();
                carImages[1] = Image.createImage("/car_left.png");
                advanceProgress();
                bikeImages[0] = Image.createImage("/bike_right.png");
                advanceProgress();
                bikeImages[1] = Image.createImage("/bike_left.png");
                advanceProgress();

                bobImages[0] = Image.createImage("/bob_right_1.png");
                advanceProgress();
                bobImages[1] = Image.createImage("/bob_right_2.png");
                advanceProgress();
                bobImages[2] = Image.createImage("/bob_left_1.png");
                advanceProgress();
                bobImages[3] = Image.createImage("/bob_left_2.png");
                advanceProgress();

                gertyImages[0] = Image.createImage("/gerty_right_1.png");
                advanceProgress();
                gertyImages[1] = Image.createImage("/gerty_right_2.png");
                advanceProgress();
                gertyImages[2] = Image.createImage("/gerty_left_1.png");
                advanceProgress();
                gertyImages[3] = Image.createImage("/gerty_left_2.png");
                advanceProgress();
                gertyImages[4] = Image.createImage("/gerty_stand.png");
                advanceProgress();

                playerImages[0] = Image.createImage("/player_up_1.png");
                advanceProgress();
                playerImages[1] = Image.createImage("/player_up_2.png");
                advanceProgress();
                playerImages[2] = Image.createImage("/player_down_1.png");
                advanceProgress();
                playerImages[3] = Image.createImage("/player_down_2.png");
                advanceProgress();
                playerImages[4] = Image.createImage("/player_right_1.png");
                advanceProgress();
                playerImages[5] = Image.createImage("/player_right_2.png");
                advanceProgress();
                playerImages[6] = Image.createImage("/player_left_1.png");
                advanceProgress();
                playerImages[7] = Image.createImage("/player_left_2.png");
                advanceProgress();

                deadImages[0] = Image.createImage("/dead_1.png");
                advanceProgress();
                deadImages[1] = Image.createImage("/dead_2.png");
                advanceProgress();

            } catch(IOException ioe) {

            }

            // Releases the cut frames and their Graphics; the four images stay reachable through
            // the static fields.
            frames = null;
            graphics = null;
            loading = false;

            owner.titleCanvas.repaint();
            // Nulls sceneryLoader and starts the title animation, which now has vehicle images to
            // pick.
            owner.returnToTitle();
        }

        /**
         * Grows the red bar by one step and repaints the title screen.
         */
        private void
        advanceProgress()
        {
            loadProgress += progressStep;
            owner.titleCanvas.repaint();
        }
    }

    /**
     * Once-a-second countdown of timeLeft, kept as one thread for the whole run. It parks while
     * paused, and the game unpauses it after each respawn and at each new game.
     */
    static class TimerThread extends Thread
    {

        private boolean running;
        private boolean paused;
        private final RoadPizza owner;

        public
        TimerThread(RoadPizza owner)
        {
            this.owner = owner;
            // Starts parked; startGame's startTimer is the first wake-up.
            paused = true;
            running = true;
        }

        /**
         * run holds this object's lock at all times except inside wait(), so startTimer can only
         * take the lock once the thread has parked.
         */
        public synchronized void
        run()
        {
            while(running) {

                // wait() gives up this object's lock until startTimer or stopTimer calls notify().
                if(paused) {
                    owner.statusText = "waiting...";
                    try {
                        wait();
                    } catch(InterruptedException ie) {
                        logMessage(new StringBuffer().append("timer interrupted\n").append(ie).toString());
                    }
                }

                // The second is measured outside the MIDlet lock, so the game thread keeps running
                // during it.
                try {
                    Thread.sleep(1000);
                } catch(InterruptedException ie) {
                    owner.statusText = "inter main";
                }

                // pauseTimer only sets a flag, under the MIDlet's lock, which updateWorld holds while a
                // collision costs a life. The flag is checked and the second counted under the same
                // lock, so a second cut short by a pause or a death is not counted; the thread goes
                // back to the top and parks in wait().
                synchronized(owner) {
                    if(paused) continue;
                    timeLeft--;

                    // Only the exact step to 0 ends the turn. respawnPlayer, deliverPizza,
                    // completeLevel and collectPizza refill timeLeft before the countdown goes on.
                    if(timeLeft == 0) {
                        pauseTimer();
                        owner.killPlayer("OUT OF TIME!", 70, 0);
                    }
                }
            }
        }

        /**
         * Clears the pause flag and wakes the parked thread, whose next second then counts.
         */
        public synchronized void
        startTimer()
        {
            owner.statusText = "starting timer";
            paused = false;
            try {
                notify();
            } catch(IllegalMonitorStateException imse) {
                owner.statusText = "inter start";
            }
        }

        /**
         * Sets the flag only; run sees it at its next check, either before counting a second or at
         * the top of its loop.
         */
        public void
        pauseTimer()
        {
            owner.statusText = "stopped timer";
            // Not this thread's own lock: run() keeps that through its sleep.
            synchronized(owner) {
                paused = true;
            }
        }

        /**
         * Ends the loop and wakes a parked thread so run can return.
         */
        public synchronized void
        stopTimer()
        {
            owner.statusText = "destroying timer";
            running = false;
            if(paused) {
                paused = false;
                try {
                    notify();
                } catch(IllegalMonitorStateException imse) {
                    owner.statusText = "inter destroy";
                }
            }
        }
    }
}
