import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameScreen keeps nearly all game state in static fields, so every screen loop and helper shares
 * one copy. Each run*Loop method sets layoutMode to its own code and loops while that code holds,
 * so any code that changes layoutMode ends the current loop.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    public static int gameMode;
    public static int lastRangeIndex;
    public static int fadeLevel;
    public static int[][] tileGrid;
    public static int frameCounter;
    public static int[] tileRow;
    public static int[][] rangeTable;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean musicPlaying;
    public static boolean levelLoaded;
    public static int score;
    public static int lives;
    public static int[][] objectTable;
    public static int points;
    public static byte titleFontIndex;
    public static byte cursorBank;
    public static boolean demoMode;
    public static boolean firstRun;
    public static boolean showHints = true;
    public static boolean autoSave;
    public static boolean drawBackground = true;
    public static int elapsedTicks;
    public static final int[] encodedName;
    public static final int[] encodedKey;
    public static final int[] encodedEntry;
    public static final int[] logoPathHead;
    public static final int[] encodedLabel;
    public static final int[] encodedTag;
    public static final int[] logoPathTail;
    public static final int[] encodedResource;
    public static String statusMessage;
    public static int flagCount;
    public static int itemIndex;
    public static int itemHeight;
    public static int borderWidth;
    private static int anchorX;
    private static int anchorY;
    public static int speedLevel;
    public static int maxSpeed;
    public static int continues;
    public static int stageIndex;
    public static int stageCount;
    public static int gridSize;
    private static int tableOffset;
    public static boolean paused;
    public static int stepSize;
    public static int[] counters;
    public static Image[] tileImages;
    public static Image backgroundImage;
    public static int backgroundX;
    public static int backgroundY;
    /**
     * In runPauseLoop rowHeight is the cursor's column within a page (0 to columnCount2 - 1),
     * headerHeight its row (0 to rowCount - 1) and bonus the page (0 to pageCount - 1).
     */
    public static int rowHeight;
    public static int headerHeight;
    public static boolean[] achievementFlags;
    public static int statTotal;
    public static int statJumps;
    public static int statFalls;
    public static int statBonus;
    public static int[] bestTimes;
    public static int statWins;
    public static int statLosses;
    public static int statRuns;
    public static int statPlayTime;
    public static int columnCount2;
    public static int rowCount;
    public static int cursorColumn;
    public static int cursorRow;
    public static int selectedLevel;
    public static int unlockedLevel;
    public static int levelScore;
    public static int levelTime;
    public static int levelGoal;
    public static Image[] levelIcons;
    public static int iconWidth;
    public static int iconHeight;
    public static int iconGapX;
    public static int iconGapY;
    public static int gridLeft;
    public static int gridTop;
    public static int gridWidth;
    public static int gridHeight;
    public static int pageLeft;
    public static int pageTop;
    public static int arrowLeftX;
    public static int arrowRightX;
    public static int arrowY;
    public static int lockWidth;
    public static int lockHeight;
    public static int starWidth;
    public static int starHeight;
    public static int bonus;
    public static Image[] starImages;
    public static int pageCount;
    public static int levelsPerPage;
    public static int[] levelStars;
    public static int menuItemCount;
    public static int menuSelection;
    public static int menuTop;
    public static int menuLeft;
    public static String titleText;
    public static int titleX;
    public static int titleY;
    public static int titleWidth;
    public static String[] menuItems;
    public static int menuItemHeight;
    public static int[] scoreThresholds;
    public static String[] helpLines;
    public static String[][] helpPages;
    public static String[][] creditPages;
    public static String[] optionItems;
    public static int optionIndex;
    public static Image[] buttonImages;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int buttonCount;
    public static int[] buttonStates;
    public static int[][] levelRecords;
    public static int[] specialRanges;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean exitRequested;
    public static boolean keyFire;
    public static boolean keySoft1;
    public static boolean keySoft2;
    public static boolean keyPressed;
    public static boolean keyReleasedFlag;
    public static boolean touchActive;
    public static boolean touchMoved;
    public static boolean dragging;
    public static boolean hardMode;
    public static boolean alphaSupported;
    public static boolean fullScreen;
    public static boolean lowMemory;
    public static boolean imagesLoaded;
    public static boolean[] arrowPressed;
    public static boolean showFps;
    public static boolean gameStarted;
    public static boolean newRecord;
    public static boolean continueAvailable;
    public static int[] bonusValues;
    public static Image hudImage;
    public static int hudX;
    public static int hudHeight;
    public static int hudY;
    public static int hudWidth;
    public static int scoreX;
    public static int scoreY;
    public static int timeX;
    public static int timeY;
    public static int livesX;
    public static int livesY;
    public static int digitSpacing;
    public static int tickCounter;
    public static int blinkCounter;
    public static int shakeOffset;
    public static int shakeTicks;
    public static int[] digitWidths;
    public static int[] arrowOffsets;
    public static int scrollY;
    public static int scrollMax;
    public static int scrollStep;
    public static int lineHeight;
    public static Image[] digitImages;
    public static int[] frameXs;
    public static int[] frameYs;
    public static int maxParticles;
    public static int particleCount;
    public static int spawnTimer;
    public static int spawnDelay;
    public static int windForce;
    public static int gravity;
    public static int[] scoreGoals;
    public static int[] jumpGoals;
    public static int[] fallGoals;
    public static int[][] goalTable;
    public static int[] bonusGoals;
    public static int[] winGoals;
    public static int[] runGoals;
    public static int[] timeGoals;
    public static Image[][] circleImages;
    public static int[] circleImageCounts;
    public static Image coverImage;
    public static int coverY;
    public static int[] coverFrames;
    public static int coverFrame;
    public static int coverTicks;
    private static int[][] shortMenuTree;
    public static boolean menuOpen;
    public static int menuNode;
    public static int menuParent;
    public static int[] menuPath;
    public static Image[] menuIcons;
    public static int[] menuStack;
    public static int menuDepth;
    public static int menuScroll;
    public static int menuFirst;
    public static int menuVisibleRows;
    public static int padding;
    public static boolean menuChanged;
    public static Image[] fontImages;
    public static int charHeight;
    public static int charGap;
    public static BitmapFont[] fonts;
    public static Font defaultFont;
    public static long lastKeyTime;
    public Graphics graphicsBuffer;
    public static boolean repaintNeeded;
    public static int frameSkip;
    public static boolean slowDevice;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int centerX;
    public static int centerY;
    public static int bottomY;
    private static int screenHeight;
    private static int screenCenterX;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static long startTime;
    public static long[] bestTimeStamps;
    public static Image softKeyImage;
    public static int softKeyWidth;
    public static int softKeyHeight;
    public static int loadProgress;
    public static int loadTotal;
    public static boolean loading;
    /**
     * Input code read by the screen loops; most cases clear it to 0 once handled, so one press
     * acts only once.
     */
    public static int nextScreen;
    public static int[] keyCounters;
    public static boolean keyLocked;
    public static boolean inputEnabled;
    public static int fontSize;
    public static boolean vibrating;
    public static boolean lightOn;
    public static int lastKey;
    public static int keyRepeat;
    public static int keyDelay;
    public int[] instanceCode = {1818492928};
    public static Image[] bgImages;
    public static int bgWidth;
    public static int bgHeight;
    public Image offscreen;
    private static Image logoImage;
    private static int logoHeight;
    private static int logoWidth;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public static int carType;
    public static int[] carSizes;
    public static Image[] carImages;
    public static int carWidth;
    public static int carHeight;
    public static int difficultyCount;
    public static int startLives;
    public static int maxScore;
    public static boolean scoreSaved;
    public static int distance;
    public static int speed;
    public static int acceleration;
    public static Image[] wheelImages;
    public static int[] wheelX;
    public static int[] wheelY;
    private static int[][] fullMenuTree;
    public static boolean hintVisible;
    public static int hintTimer;
    public static int hintDuration;
    public static int hintIndex;
    public static int listFont;
    public static int lastTouchX;
    public static Image titleImage;
    public static Image[] arrowImages;
    public static boolean titleShown;
    public static Image introImage;
    public static Image[] introFrames;
    public static byte previousLayout;
    public static int layoutTimer;
    public static byte layoutMode;
    public static Image pauseImage;
    public static boolean pauseShown;
    public static boolean confirmShown;
    public static boolean exitShown;
    public static Image arrowImage;
    public static int arrowWidth;
    public static int arrowHeight;
    public static Image[] tyreImages;
    public static int tyreFrame;
    public static int tyreAngle;
    public static int tyreSpin;
    public static String[] resultLines;
    public static int resultScroll;
    public static String[] statLines;
    public static boolean statsShown;
    public String[] textLines;
    public Image cachedImage;
    public int cachedImageId;
    public static Image[] effectImages;
    public static int effectFrame;
    public static int effectStep;
    public static int effectDuration;
    public static int effectStartX;
    public static int effectX;
    public static int effectSpeed;
    public static int effectY;
    public static int jumpHeight;
    public static int jumpTime;
    public static int jumpPower;
    public static int fallSpeed;
    public static int playerX;
    public static int playerY;
    public static boolean onGround;
    private static int gridColumns;
    private static int recordBase;
    private static int recordSize;
    private static long frameDelay;
    public static int frameRate;
    public static Image[] playerImages;
    public static int[] playerFrameX;
    public static int[] playerFrameY;
    public static Image shadowImage;
    public static Image groundImage;
    public static int textAreaHeight;
    public static int textTop;
    public static int textBottom;
    public static int fontHeight;
    public static boolean choiceFlag;
    public static int choiceIndex;
    public static int choiceCount;
    public static boolean choiceMade;
    public static int[] obstacleX;
    public static int[] obstacleY;
    public static int[] obstacleType;
    public static int[] obstacleState;
    public static Image[] obstacleImages;
    public static int[] bonusX;
    public static int[] bonusY;
    public static int[] bonusType;
    public static long bonusInterval;
    public static long lastBonusTime;
    public boolean running;
    public static String[][] labels;
    public static long gameStartTime;
    public static long pauseStartTime;
    public static long pausedTime;
    public static long retryDelayMs;
    public static long[] lapTimes;
    public static long keyRepeatDelay;
    public static String[][] storyTexts;
    public static int[] storyPages;
    public boolean paintEnabled;
    public boolean soundAllowed;
    public static int[] soundIds;
    public static int soundIndex;
    public static int volume;
    public static Thread gameThread;
    public static long frameTime;
    private static long lastFrame;
    private static long frameDelta;
    private static long sleepTime;
    public static long totalTime;
    public static long levelStartTime;
    public static int[] timeMilestones;
    public static long bestTime;
    public static long lastTime;
    public static int[] comboMilestones;
    private static long memFree;
    private static long memTotal;
    private static long loadStart;
    private static long loadEnd;
    private static long tickStart;
    private static long tickEnd;
    public static long idleTime;
    public static Image frontImage;
    public int pendingKey;
    public static boolean keyWaiting;
    public static int pointerX;
    public static int pointerY;
    public int pressedKey = -1;
    public static int heldKey;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean fireHeld;
    public static int pressX;
    public static int pressY;
    private static int screenWidth;
    private static int screenCenterY;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragX;
    public static int dragY;
    public static int releaseX;
    public static int releaseY;
    public static int swipeX;
    public static int swipeY;

    static {
        autoSave = true;
        firstRun = true;
        frameDelay = 33L;
        padding = 10;
        alphaSupported = true;
        // Statements in this block run in order. flagCount must be set before achievementFlags and
        // recordSize, which both size from it.
        flagCount = 48;
        frameTime = 0L;
        totalTime = 0L;
        columnCount2 = 4;
        rowCount = 3;
        achievementFlags = new boolean[flagCount];
        menuDepth = 0;
        lastKey = -1;
        // difficultyCount sizes bestTimes and bestTimeStamps, so it must stay above both.
        difficultyCount = 3;
        speedLevel = 1;
        statJumps = 0;
        statWins = 0;
        statFalls = 0;
        statBonus = 0;
        statLosses = 0;
        statRuns = 0;
        statPlayTime = 0;
        statTotal = 0;
        bestTimes = new int[difficultyCount];
        // Milestones are in ascending order.
        timeMilestones = new int[]{3, 7, 10, 15, 20, 30, 45, 60, 90, 120, 180, 240};
        comboMilestones = new int[]{3, 5, 7, 10};
        // Each goal array holds four ascending tiers.
        scoreGoals = new int[]{100, 250, 500, 1000};
        bonusGoals = new int[]{10, 25, 50, 100};
        jumpGoals = new int[]{10, 25, 50, 100};
        fallGoals = new int[]{10, 25, 50, 100};
        winGoals = new int[]{10, 25, 50, 100};
        runGoals = new int[]{10, 25, 50, 100};
        timeGoals = new int[]{10, 25, 50, 100};
        bonusValues = new int[]{1000};
        scoreThresholds = new int[]{0, 500, 1000};
        retryDelayMs = 5000L;
        buttonCount = 3;
        levelLoaded = false;
        fullScreen = false;
        continueAvailable = false;
        frameSkip = 1;
        onGround = false;
        menuChanged = false;
        statusMessage = null;
        gameStarted = false;
        loading = false;
        nextScreen = 0;
        choiceCount = 0;
        hintVisible = false;
        shakeOffset = 0;
        lowMemory = false;
        keyCounters = new int[5];
        paused = false;
        titleShown = false;
        statsShown = false;
        confirmShown = false;
        exitShown = false;
        pauseShown = false;
        maxScore = 99999;
        effectSpeed = 20;
        effectStartX = -200;
        effectDuration = 60;
        effectStep = 1;
        digitSpacing = 2;
        // Each row is a pair whose first value never exceeds the second, and rows sharing a second
        // value sit next to each other. There are 37 rows, indexes 0 to 36.
        rangeTable = new int[][]{{0, 0}, {1, 41}, {11, 41}, {21, 41}, {31, 41}, {51, 81}, {61, 81}, {71, 81}, {91, 131},
                {101, 131}, {111, 131}, {121, 131}, {141, 191}, {151, 191}, {161, 191}, {171, 191}, {181, 191},
                {201, 221}, {211, 221}, {231, 261}, {241, 261}, {251, 261}, {271, 311}, {281, 311}, {291, 311},
                {301, 311}, {321, 331}, {341, 351}, {378, 388}, {415, 455}, {425, 455}, {435, 455}, {445, 455},
                {465, 475}, {485, 495}, {505, 515}, {525, 535}};
        // Every entry must be a valid rangeTable index; 36 is the last row, the same value
        // lastRangeIndex gets.
        specialRanges = new int[]{27, 28, 36};
        // Derived from the table length (37 - 1 = 36), so adding rows moves it too; it must follow
        // the rangeTable assignment.
        lastRangeIndex = rangeTable.length - 1;
        demoMode = false;
        gridSize = 8;
        carWidth = 20;
        itemHeight = 23;
        maxParticles = 50;
        carHeight = 16;
        counters = new int[]{0, 0};
        keyRepeatDelay = 200L;
        showFps = false;
        maxSpeed = 3;
        borderWidth = 2;
        // Starts at -2, below the -1 that marks the root row of both menu trees.
        menuParent = -2;
        hudHeight = 30;
        stepSize = 4;
        arrowOffsets = new int[2];
        arrowPressed = new boolean[2];
        menuVisibleRows = 5;
        keyFire = false;
        choiceMade = false;
        startLives = 5;
        menuFirst = 0;
        hintIndex = 0;
        hintDuration = 6;
        heldKey = -1;
        // Row layout by first value: type 1 rows hold three values and type 3 rows four. Type 0
        // rows carry, after four leading values, as many extra values as their third value says.
        // Type 2 rows carry as many as their second value says. Every type 0 extra here is a valid
        // row index (43 rows), and only row 0 has -1 as its second value.
        fullMenuTree = new int[][]{{0, -1, 6, 0, 34, 42, 5, 12, 13, 7}, {0, 6, 4, 0, 8, 33, 9, 4}, {0, 5, 1, 0, 4},
                {0, 16, 2, 0, 14, 4}, {3, 1, 0, 1}, {3, 6, 1, 1}, {3, 5, 2, 1}, {3, 2, 3, 1},
                {2, 11, 1, 1, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30}, {2, 2, 0, 1, 13, 14}, {3, 17, 17, 1},
                {3, 4, 40, 1}, {1, 7, 1}, {1, 8, 1}, {1, 16, 1}, {1, 33, 1}, {3, 18, 17, 1}, {0, 46, 2, 0, 34, 35},
                {3, 3, 19, 1}, {0, 3, 2, 0, 10, 16}, {1, 18, 1}, {2, 2, 0, 1, 17, 18}, {1, 52, 1},
                {0, 16, 2, 0, 22, 24}, {3, 1, 1, 1}, {3, 19, 23, 1}, {1, 35, 1}, {1, 39, 1}, {1, 40, 1}, {3, 15, 30, 1},
                {0, 15, 3, 0, 31, 39, 4}, {1, 15, 1}, {2, 2, 0, 1, 42, 42}, {2, 2, 0, 1, 44, 45}, {1, 3, 1}, {1, 49, 1},
                {1, 48, 1}, {2, 2, 0, 1, 50, 51}, {1, 34, 1}, {1, 32, 1}, {0, 3, 0, 0}, {1, 4, 1}, {1, 35, 1},
                {1, 41, 1}};
        // Same row layout as fullMenuTree. Type 0 extras are valid row indexes here too (21 rows).
        shortMenuTree = new int[][]{{0, -1, 5, 0, 2, 3, 12, 7, 9}, {2, 11, 1, 1, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20},
                {1, 0, 1}, {1, 5, 1}, {1, 8, 1}, {1, 8, 1}, {0, 6, 2, 0, 4, 10}, {3, 6, 6, 1}, {0, 7, 2, 0, 5, 10},
                {3, 7, 8, 1}, {3, 9, 0, 1}, {1, 21, 1}, {3, 22, 13, 1}, {0, 22, 3, 0, 1, 18, 10}, {1, 23, 1},
                {1, 24, 1}, {1, 25, 1}, {2, 2, 0, 1, 26, 27}, {2, 2, 0, 1, 29, 30}, {1, 27, 1}, {2, 2, 0, 1, 28, 28}};
        bonusInterval = 1000L;
        continues = 3;
        slowDevice = false;
        gridColumns = 7;
        vibrating = false;
        lightOn = false;
        tableOffset = 39;
        // Twelve empty records, equal to columnCount2 × rowCount (4 × 3) as set above.
        levelRecords = new int[][]{new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], new int[0], new int[0], new int[0]};
        // 38 + 48 = 86; changing flagCount changes this size.
        recordSize = 38 + flagCount;
        recordBase = 42;
        tyreSpin = 0;
        bestTimeStamps = new long[difficultyCount];
        fontSize = 13;
        cursorBank = 0;
        titleFontIndex = 1;
        (new int[1])[0] = 796160768;
        encodedKey = new int[]{795042560};
        (new int[1])[0] = 794914304;
        (new int[1])[0] = 1836409088;
        (new int[1])[0] = 2003398144;
        encodedName = new int[]{1660944384};
        (new int[1])[0] = 1650917376;
        (new int[1])[0] = 795672576;
        encodedEntry = new int[]{795046446, 1886283520};
        (new int[1])[0] = 795344896;
        (new int[1])[0] = 1751384064;
        int[] spareCode = {795356784, 1852243968};
        encodedResource = new int[]{796161070, 1886283520};
        (new int[1])[0] = 1668638208;
        (new int[1])[0] = 1735327744;
        (new int[1])[0] = 1936486144;
        encodedTag = new int[]{1869766502};
        (new int[1])[0] = 1795162112;
        encodedLabel = new int[]{1869742080};
        (new int[1])[0] = 1986134016;
        int[] backupCode = {796143662, 1886283520};
        // initLogo unpacks logoPathHead and logoPathTail and joins them to form the logo's
        // resource path.
        logoPathHead = new int[]{795638272};
        logoPathTail = new int[]{779120231};
        (new int[1])[0] = 1912602624;
        (new int[1])[0] = 778727527;
        (new int[1])[0] = 778922340;
        (new int[1])[0] = 778136946;
        int[] altCode = {794914350, 1886283520};
        int[] extraCode = {796225070, 1886283520};
        (new int[1])[0] = 1936684544;
        (new int[1])[0] = 1818588672;
        int[] leftoverCode = {1852142687, 1818851937, 1919156224};
        (new int[1])[0] = 1852571648;
    }

    /**
     * Each construction replaces the shared static gameThread with one bound to this instance; the
     * thread is not started here.
     */
    public GameScreen() {
        super();
        pendingKey = -1;
        running = true;
        cachedImageId = -1;
        cachedImage = null;
        graphicsBuffer = null;
        paintEnabled = true;
        soundAllowed = true;
        gameThread = new Thread(this);
        // Font.getFont(0, 0, 8) is system face, plain style, small size.
        defaultFont = Font.getFont(0, 0, 8);
    }

    /**
     * Level grid screen (layoutMode 18). It saves the current layoutMode and loads the level data.
     * It then moves a cursor until a confirm key is accepted or something else changes layoutMode.
     * Afterwards it unloads the level and restores the saved mode.
     */
    private final void runPauseLoop() {
        // This local shadows the static previousLayout field, so the field keeps its value.
        byte previousLayout = layoutMode;
        loadLevel();
        // Level grid: columns by rows, spread over pages.
        while (layoutMode == 18) {
            updateCooldowns();
            waitFrame();
            switch (nextScreen) {
                case 1:
                case 50:
                    // Vertical moves wrap within the page. With rowCount 3, stepping up from row 0
                    // lands on row 2.
                    headerHeight--;
                    if (headerHeight < 0) {
                        headerHeight = rowCount - 1;
                    }
                    nextScreen = 0;
                    break;
                case 2:
                case 52:
                    // Moving left past column 0 carries onto the previous page's last column. On
                    // page 0 the cursor pins to column 0 instead of wrapping.
                    rowHeight--;
                    if (rowHeight < 0) {
                        bonus--;
                        if (bonus < 0) {
                            bonus = 0;
                            rowHeight = 0;
                        } else {
                            rowHeight = columnCount2 - 1;
                        }
                        // adjustCursor runs only when the page changes, not on every step.
                        adjustCursor();
                    }
                    nextScreen = 0;
                    break;
                case 5:
                case 54:
                    // Moving past the last column goes to column 0 of the next page. On the last
                    // page the cursor stays on the last column.
                    rowHeight++;
                    if (rowHeight >= columnCount2) {
                        bonus++;
                        if (bonus >= pageCount) {
                            bonus = pageCount - 1;
                            rowHeight = columnCount2 - 1;
                        } else {
                            rowHeight = 0;
                        }
                        adjustCursor();
                    }
                    nextScreen = 0;
                    break;
                case 6:
                case 56:
                    headerHeight++;
                    if (headerHeight >= rowCount) {
                        headerHeight = 0;
                    }
                    nextScreen = 0;
                    break;
                case 20:
                case 21:
                case 22:
                case 53:
                    // A refused key is cleared and the screen stays open. Only an accepted one
                    // sets layoutMode to 0, which ends the loop.
                    if (!tryAcquireKey(nextScreen)) {
                        nextScreen = 0;
                        break;
                    }
                    layoutMode = 0;
                    nextScreen = 0;
                    break;
                default:
                    break;
            }
            // An interrupted sleep is ignored; the loop just rechecks layoutMode.
            try {
                Thread.sleep(50L);
            } catch (Exception e) {}
        }
        unloadLevel();
        layoutMode = previousLayout;
        // Of the restored modes, only mode 1 needs work afterwards; startLoading runs for it.
        switch (previousLayout) {
            case 1:
                startLoading();
                break;
            default:
                break;
        }
    }

    /**
     * Text screen (layoutMode 3) showing labels[0][12], wrapped to screenWidth - padding with the
     * font at index cursorBank.
     */
    private final void runIntroLoop() {
        // fadeLevel is reset only when introImage is null.
        if (introImage == null) {
            fadeLevel = 0;
        }
        layoutMode = 3;
        newRecord = true;
        loadSpriteGroup(3, true);
        startGameSession();
        listFont = cursorBank;
        String text = labels[0][12];
        GameUtil.wrappedLines = GameUtil.textLayout.wrap(text, fonts[listFont], screenWidth - padding, true);
        fontHeight = GameUtil.getLineHeight(textAreaHeight);
        resetRenderFlags();
        nextScreen = 0;
        while (layoutMode == 3) {
            // The try spans the whole iteration. An exception from waitFrame or setStateFlag skips
            // that iteration's sleep but leaves the loop running.
            try {
                waitFrame();
                updateCooldowns();
                // Keys in the first group call setStateFlag(true) and those in the second call
                // setStateFlag(false). On success nextScreen is left as it is, not cleared.
                switch (nextScreen) {
                    case 2:
                    case 20:
                    case 21:
                    case 52:
                    case 53:
                        if (!tryAcquireKey(nextScreen)) {
                            nextScreen = 0;
                            break;
                        }
                        setStateFlag(true);
                        break;
                    case 5:
                    case 22:
                    case 35:
                    case 54:
                        if (!tryAcquireKey(nextScreen)) {
                            nextScreen = 0;
                            break;
                        }
                        setStateFlag(false);
                        break;
                    default:
                        break;
                }
                Thread.sleep(50L);
            } catch (Exception e) {}
        }
    }

    /**
     * Shown only in hardMode. It loads arrow images obn0 and obn1, stays up for 2.5 s or until a
     * confirm key, then drops the images.
     */
    private final void runSplashScreen() {
        if (!hardMode) {
            return;
        }
        loadSpriteGroup(3, true);
        layoutMode = 16;
        arrowImages = new Image[2];
        for (int i = 0; i < arrowImages.length; i++) {
            try {
                // A load that runs out of memory leaves that slot null instead of aborting the
                // screen.
                arrowImages[i] = GameUtil.loadImage(new StringBuffer().append("obn").append(i).toString());
            } catch (OutOfMemoryError e) {}
        }
        resetRenderFlags();
        nextScreen = 0;
        long shownAt = System.currentTimeMillis();
        // Closes after 2.5 seconds or on a confirm key.
        while (layoutMode == 16) {
            waitFrame();
            if (shownAt + 2500L < System.currentTimeMillis()) {
                layoutMode = 0;
            }
            switch (nextScreen) {
                case 20:
                case 21:
                case 53:
                    layoutMode = 0;
                    break;
                default:
                    break;
            }
            try {
                Thread.sleep(50L);
            } catch (Exception e) {}
        }
        // Releasing the array lets the images be collected once the screen closes.
        arrowImages = null;
    }

    /**
     * Startup sequence. It probes alpha support and loads tables, difficulty and achievements. It
     * then shows the logo with a fade in and out before saving state 0.
     */
    private final void initLogo() {
        // Once alphaSupported is false it is never probed again; any exception from the probe
        // counts as no support.
        if (alphaSupported) {
            try {
                alphaSupported = checkAlphaSupport();
            } catch (Exception e) {
                alphaSupported = false;
            }
        }
        parseFrameTable();
        applyDifficulty();
        loadAchievements();
        // exitRequested is tested after the loads, so if it is set by then the logo is skipped.
        if (exitRequested) {
            return;
        }
        layoutMode = 15;
        try {
            logoImage = GameUtil.loadImage(new StringBuffer().append(GameUtil.unpackString(logoPathHead)).append(GameUtil.unpackString(logoPathTail)).toString());
            logoWidth = logoImage.getWidth();
            logoHeight = logoImage.getHeight();
            // Logo size is clamped to the screen. For example, a 300-pixel-wide logo on a
            // 240-pixel screen is treated as 240 wide.
            logoWidth = logoWidth > screenWidth ? screenWidth : logoWidth;
            logoHeight = logoHeight > screenHeight ? screenHeight : logoHeight;
            fadeScreen(10);
            playSplash();
            fadeScreen(-10);
            // Dropped right after the fade-out so the image can be collected.
            logoImage = null;
            saveState((byte) 0);
            return;
        } catch (Exception e) {
            // Any exception in this block sets exitRequested after the error handler runs,
            // including one from fading, playSplash or saveState.
            NET_Lizard.handleError();
            exitRequested = true;
            return;
        }
    }

    /**
     * Result text screen (layoutMode 8). It shows labels[0][10] in hardMode, otherwise
     * labels[0][9], wrapped with the font at index cursorBank, which is kept in lastTouchX.
     */
    private final void runResultLoop() {
        tickCounter = 0;
        layoutMode = 8;
        lastTouchX = cursorBank;
        startGameSession();
        loadSpriteGroup(8, true);
        String text = labels[0][hardMode ? 10 : 9];
        GameUtil.wrappedLines = GameUtil.textLayout.wrap(text, fonts[lastTouchX], screenWidth - padding, true);
        resetRenderFlags();
        nextScreen = 0;
        while (layoutMode == 8) {
            // Counts frames since entry, starting from 1 on the first pass.
            tickCounter++;
            waitFrame();
            switch (nextScreen) {
                case 20:
                case 21:
                case 53:
                    // On confirm tickCounter is set to -1 and one more frame is awaited before
                    // layoutMode changes, so that frame runs with the -1 value.
                    tickCounter = -1;
                    waitFrame();
                    layoutMode = 0;
                    nextScreen = 0;
                    break;
                default:
                    break;
            }
            try {
                Thread.sleep(50L);
            } catch (Exception e) {}
        }
    }
}
