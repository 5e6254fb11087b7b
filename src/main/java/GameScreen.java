import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main 2D Game Screen. Responsible for all the game gfx.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private final String title;
    private final int bufferSize;
    private final int bufferHeight;
    /**
     * All game state from here on is static, so every GameScreen instance shares one board, one
     * set of timers and one score. Only title, bufferSize and bufferHeight belong to a single
     * instance.
     */
    private static byte depthBackup = 0;
    private static boolean paused = false;
    private static long lastInputTime = 0L;
    /**
     * Holds 30 entries; index math on it must stay within 0-29.
     */
    private static final int[] patternTable = {1, 3, 1, 3, 1, 3, 1, 2, 1, 2, 2, 3, 1, 1, 4, 3, 3, 2, 2, 1, 5, 2, 3, 1, 4, 1, 4,
            1, 6, 1};
    private static byte pendingAction = -1;
    private static byte[][] boardCells = null;
    private static byte[][] boardCellsBackup = null;
    private static byte menuIndex = 0;
    // Menu entries: the word "language" in each supported language, then the language names
    private static final String[] languageNames = {"Sprache", "Language", "Lingua", "Idioma", "Langue", "Deutsch", "English",
            "Italiano", "Espa\u00f1ol", "Fran\u00e7ais"};
    /**
     * This is the only protected field, so subclasses and classes in the same package can read and
     * set it directly. Its start value -1 is not a valid index into languageNames.
     */
    protected static byte selectedLanguage = -1;
    private static boolean needsRedraw = false;
    private static boolean running = false;
    private static long now;
    private static long frameCounter = 0L;
    private static int frameDelay;
    private static long frameElapsed;
    private static Graphics graphics = null;
    private static boolean imagesLoaded = false;
    private static Image spriteSheet = null;
    private static Image backgroundImage = null;
    private static Image backgroundImage2 = null;
    private static Image bgAltImage = null;
    private static Image fontImage = null;
    private static Image cursorImage = null;
    private static Image iconImage = null;
    private static int screenState = 0;
    private static final short[] spriteFramesA = {5, 1285, 2565, 3845, 5125, 6405, 7685, 8965, 10241, 10501, 11781, 13061, 14343,
            16134, 17669, 18949, 20230, 21765, 23045, 24325, 25605, 26885, 28169, 30469, 31749, -32507, -31227, -29947,
            -28667, -27387, -26107, -24827, -23547, -22267, -20988, -19963, -18683, -17407, -17150, 21, 1297, 1561,
            3861, 5141, 6421, 7701, 8980, 10005, 11284, 12309, 13589, 14871, 16661, 17941, 19221, 20501, 21781, 23061,
            24341, 25621, 26899, 27669, 28949, 30229, 31509, -32747, -31467, -30187, -28907, -27630, -27119, -26863,
            -26603, -25327, -25069, -24302, -23790, -23277, -22507, -21228, -20201, -18414, -17902, -17391, 37, 1317,
            2597, 3877, 5157, 6434, 6946, 7462, 8997, 10277, 11557, 12837, 14117, -29947, 15396, 16420, 17441, 17701,
            18981, 20261, 21541, 22821, 24098, 24610, 25123, 25891, 26661, 27941, 29221, 30501, 31269, -32475, -31192,
            -29143, -26843, -25563, -24283, -23003, -21723, -20445, -19677, -18907, -17627, 57, 2361, 4661, 5941, 7221,
            8501, 9782, 11318, 12853, 14133, 15413, 16693, 17973, 19253, 20533, 21813, 15412, 24116, 25138, 25652};
    private static final short[] spriteFramesB = {11, 2825, 5127, 6922, 9480, 11529, 13833, 16139, 18949, 20232, 22283, 25097,
            27407, 31242, -31735, -29431, -27126, -24566, -22005, -19189, -16375, -14071, -11761, -7927, -5624, -3574,
            -1013, 25, 2329, 4634, 7193, 9495, 11289, 13593, 15897, 18201, 20505, 22804, 23831, 25625, 27925, 29214,
            -32741, -29927, -27623, -25318, -22760, -20712, -18663, -16359, -14055, -11746, -8167, -5865, -4072, -2022,
            41, 2345, 4649, 6955, 9771, 12587, 15403, 18219, 21035, 23851, 26667, 29483, 32299, -30427, -29148, -28124,
            -27094, -24540, -23512, -21466, -19930, -18392, -16344, -14295, -11991, -18414, -17902, -17391, 37, -982,
            3639, 3877, -8407, 6434, 2357, 7462, -3797, 10277, -6103, 12837, 57, -29947, 15396, 16420, 17441, 17701,
            18981, 20261, 21541, 22821, 24098, -9691, 25123, 7736, 26661, 27941, 29221, 30501, 31269, -32475, -31192,
            -29143, -26843, 5433, -24283, -23003, -21723, -20445, -19677, -18907, 9785, 57, 2361, 4661, 5941, 7221,
            8501, 9782, 11318, 12853, 14133, 15413, 16693, 17973, 19253, 20533, 21813, 12087, 13879, 15668, 16695};
    private static int cursorRow = 0;
    private static int coins = 0;
    private static int cursorColumn = 0;
    /**
     * This starts as an empty array rather than null, so loops over its length run zero times
     * without a null check. gridMap, boardCells and layoutGrid, by contrast, start null and must
     * be assigned before any access.
     */
    private static int[][] markers = new int[0][0];
    private static int comboCap = 3;
    /**
     * Empty, not null, for the same reason as markers.
     */
    private static int[][] itemTable = new int[0][0];
    private static int[][] gridMap = null;
    /**
     * Fixed at 5 slots; writes beyond index 4 throw.
     */
    private static int[] buffer = new int[5];
    private static int combo3 = 0;
    private static int lastLevel = -1;
    private static int bombCount2 = 0;
    private static int counterLimit = 6;
    private static int pauseTimer = 0;
    private static int bonusLevel = 0;
    private static int bonusCount2 = 0;
    private static int bonusThreshold = 0;
    private static int animStep = 2;
    private static int moveTimer = 2;
    private static int altSpeedLevel = 2;
    private static int altTimer = 2;
    private static int choiceCount = 4;
    private static int dragIndex = -1;
    private static int firstSlot = -1;
    private static int keyState2 = -1;
    private static boolean cursorVisible = true;
    private static int centerX = 64;
    private static int centerY = 64;
    private static int counter = 0;
    private static int cursorDy = 0;
    private static int focusIndex = -1;
    private static int blinkTimer = 0;
    private static int dragX = 0;
    private static int dragY = 0;
    private static int selectedTarget = -1;
    private static boolean dragging = false;
    private static int laneY = 64;
    private static int laneHeight = 64;
    private static int bombCount = 0;
    private static int combo2 = 0;
    private static int ammo = 0;
    private static int blinkTimer2 = 0;
    private static int chainLength = 0;
    private static int chainTimer = 0;
    private static int hintTimer = 0;
    private static int shakeTimer = 0;
    private static int stage = 1;
    private static int scrollX = 0;
    private static int scrollY = 0;
    /**
     * Empty, not null, so its length is 0 until it is reassigned.
     */
    private static int[] cellBuffer = new int[0];
    /**
     * The default 8 by 8 matches the largest size used in stageScripts.
     */
    private static int boardCols = 8;
    private static int boardRows = 8;
    private static int minRun = 3;
    private static int runCount = 0;
    private static int[][] layoutGrid = null;
    private static int elapsedTime = 0;
    private static int timeLimit = 1200;
    private static boolean musicOn = false;
    private static boolean soundOn = false;
    private static int levelIndex = 0;
    private static int displayLevel = 1;
    private static int boardHeight = 25;
    private static int mapLayer = 2;
    private static int cheatFlag = 0;
    /**
     * This reads the static field boardHeight through a null reference. Java resolves static
     * access by the declared type, so no NullPointerException occurs and the value is 25. It
     * depends on declaration order: static initializers run top to bottom, so this must stay below
     * boardHeight, or it would read the default 0.
     */
    private static int defaultFrameRate = ((GameScreen) null).boardHeight;
    private static int comboChance = 10;
    /**
     * levelTime and levelTimeLeft both start at 1920, the same value as column 0 of every
     * itemConfigs row.
     */
    private static int levelTime = 1920;
    private static int levelTimeLeft = 1920;
    private static int healthA = 200;
    private static int healthB = 200;
    private static int healthC = 200;
    /**
     * Rows are ragged: every row has at least 16 entries, but some run up to 25. Code reading past
     * index 15 must check the row length first. The first column rises strictly from 0 to 156000
     * across the 20 rows.
     */
    private static int[][] levelConfigs = {{0, 2, 2, 0, 0, 0, 0, 0, 3, 26, 1, 480, 32, 0, 1920, 0},
            {400, 2, 2, 1, 1, 0, 0, 0, 3, 26, 1, 480, 48, 0, 1920, 0},
            {800, 2, 3, 2, 2, 2, 1, 1, 3, 26, 1, 480, 64, 0, 1920, 0},
            {2000, 3, 3, 2, 2, 10, 5, 2, 3, 22, 1, 480, 64, 0, 1920, 10, 4, 2},
            {3000, 3, 3, 2, 3, 5, 2, 1, 4, 40, 2, 480, 64, 0, 1700, 8, 0, 1},
            {6000, 3, 3, 2, 3, 2, 2, 1, 4, 25, 1, 480, 64, 1, 1700, 8, 0, 1, 2, 5},
            {10000, 4, 3, 3, 3, 4, 2, 2, 4, 20, 1, 480, 60, 0, 1500, 10, 1, 2, 3},
            {15000, 4, 3, 3, 3, 3, 3, 1, 4, 45, 3, 400, 60, 0, 1500, 25, 1, 3, 4},
            {22000, 4, 3, 3, 4, 4, 4, 2, 4, 40, 3, 400, 60, 0, 1400, 20, 4, 2, 5},
            {30000, 4, 3, 3, 4, 10, 5, 2, 4, 40, 2, 600, 40, 1, 1500, 20, 6, 4, 2},
            {38000, 4, 3, 3, 4, 50, 10, 3, 4, 15, 1, 600, 40, 0, 1500, 15, 4, 0, 6},
            {46000, 4, 3, 3, 5, 40, 20, 5, 4, 30, 2, 800, 40, 0, 1500, 12, 4, 1, 7, 5},
            {55000, 4, 3, 4, 5, 2, 0, 1, 5, 50, 5, 700, 40, 0, 1600, 10, 4, 7, 8, 6, 5, 1},
            {70000, 5, 4, 4, 5, 5, 2, 3, 5, 35, 3, 700, 40, 0, 1700, 10, 4, 7, 0, 2, 6},
            {87000, 5, 4, 4, 6, 10, 5, 2, 5, 18, 1, 850, 40, 1, 1700, 5, 7, 3, 8, 5},
            {95000, 5, 4, 3, 3, 5, 5, 2, 6, 46, 4, 800, 40, 0, 1700, 6, 4, 3, 0, 7, 1, 2},
            {113000, 5, 4, 5, 6, 100, 20, 3, 6, 11, 1, 800, 40, 0, 1700, 15, 3, 6},
            {127000, 5, 4, 5, 6, 50, 20, 6, 6, 30, 2, 1300, 45, 1, 1800, 10, 3, 8, 4, 7, 5, 6},
            {140000, 5, 5, 6, 7, 2, 0, 1, 6, 18, 2, 900, 40, 0, 1800, 12, 7, 0, 5},
            {156000, 5, 5, 7, 7, 100, 25, 7, 6, 25, 3, 1300, 40, 0, 1800, 10, 3, 0, 8, 1, 4, 2, 7, 5, 6}};
    /**
     * Each row holds two equal sizes n, n followed by n*n cell values. For example, {4, 4, ...}
     * carries 16 more entries and {8, 8, ...} carries 64. The sizes cycle 4 to 8 three times. Cell
     * values stay within 0-2 in the first five rows, 0-3 in the next five and 0-4 in the last
     * five.
     */
    private static int[][] stageScripts = {{4, 4, 1, 2, 1, 1, 1, 1, 0, 0, 0, 0, 2, 2, 1, 2, 2, 2},
            {5, 5, 0, 1, 0, 0, 2, 2, 1, 2, 2, 0, 2, 0, 0, 2, 2, 0, 1, 0, 0, 0, 2, 1, 0, 2, 2},
            {6, 6, 1, 2, 0, 2, 2, 1, 0, 0, 0, 1, 1, 2, 0, 1, 0, 0, 0, 1, 0, 2, 1, 1, 2, 2, 1, 1, 2, 1, 0, 2, 1, 2, 2, 1,
            1, 0},
            {7, 7, 2, 1, 0, 1, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 2, 1, 0, 1, 2, 2, 0, 2, 2, 2, 1, 1, 1, 2, 0, 2, 1, 2, 1,
            0, 1, 0, 1, 0, 2, 1, 0, 0, 0, 0, 2, 1, 2, 2},
            {8, 8, 1, 0, 0, 1, 2, 2, 0, 0, 1, 0, 1, 2, 2, 2, 0, 2, 1, 2, 0, 2, 2, 0, 2, 2, 1, 2, 1, 0, 2, 1, 2, 2, 0, 2,
            2, 1, 1, 0, 2, 2, 0, 2, 1, 0, 0, 1, 1, 1, 0, 2, 2, 1, 0, 2, 1, 0, 2, 2, 2, 1, 0, 1, 1, 0},
            {4, 4, 0, 1, 2, 2, 0, 2, 3, 3, 0, 1, 1, 1, 3, 1, 0, 0},
            {5, 5, 3, 1, 3, 0, 2, 3, 2, 1, 2, 2, 3, 2, 2, 0, 2, 2, 0, 2, 0, 3, 0, 3, 0, 0, 1},
            {6, 6, 3, 2, 2, 1, 2, 2, 2, 0, 3, 0, 3, 0, 2, 1, 3, 0, 3, 1, 2, 1, 3, 0, 1, 1, 2, 1, 3, 1, 1, 1, 3, 0, 3, 1,
            1, 0},
            {7, 7, 0, 1, 1, 0, 1, 0, 1, 0, 1, 0, 3, 0, 0, 3, 0, 1, 3, 1, 3, 1, 3, 1, 3, 1, 3, 1, 1, 3, 2, 2, 3, 2, 3, 1,
            1, 3, 0, 2, 2, 2, 3, 1, 2, 0, 2, 1, 2, 2, 1},
            {8, 8, 1, 0, 3, 1, 2, 1, 2, 2, 1, 2, 2, 2, 2, 1, 1, 0, 2, 0, 2, 2, 2, 0, 1, 2, 0, 0, 1, 2, 3, 3, 1, 2, 1, 0,
            1, 3, 3, 3, 1, 2, 1, 0, 1, 0, 3, 3, 3, 2, 1, 0, 3, 2, 0, 1, 0, 3, 1, 3, 3, 2, 0, 1, 2, 0},
            {4, 4, 3, 2, 4, 1, 4, 2, 0, 3, 0, 2, 1, 4, 1, 3, 3, 0},
            {5, 5, 3, 2, 1, 0, 0, 0, 2, 1, 0, 0, 0, 2, 4, 1, 4, 1, 2, 1, 4, 3, 4, 4, 1, 3, 0},
            {6, 6, 0, 1, 4, 0, 0, 4, 2, 3, 3, 0, 2, 3, 4, 3, 1, 2, 2, 4, 1, 3, 1, 4, 2, 3, 4, 1, 1, 1, 1, 0, 0, 1, 3, 4,
            4, 1},
            {7, 7, 2, 2, 4, 3, 2, 3, 1, 2, 4, 4, 2, 4, 1, 0, 2, 0, 1, 2, 4, 0, 0, 3, 0, 2, 2, 4, 2, 2, 1, 0, 4, 3, 4, 2,
            2, 0, 4, 4, 3, 4, 2, 1, 0, 1, 4, 3, 1, 2, 1},
            {8, 8, 2, 3, 3, 1, 1, 0, 1, 2, 4, 1, 4, 4, 1, 0, 4, 3, 4, 4, 4, 2, 1, 0, 2, 4, 2, 4, 4, 0, 4, 0, 0, 1, 4, 4,
            2, 3, 4, 1, 3, 1, 3, 4, 0, 2, 2, 2, 2, 1, 1, 2, 0, 3, 4, 4, 3, 0, 1, 4, 0, 4, 3, 4, 4, 3}};
    /**
     * The third entry gives how many values follow the fourth. {8, 8, 3, 2000, 30, 30, 50} has 3
     * trailing values, and {8, 8, 5, 1800, 30, 20, 20, 10, 30} has 5. So row length is always 4 +
     * row[2], and that entry must change together with the row. The first two entries fall from 8,
     * 8 to 6, 6 within each group of ten rows.
     */
    private static int[][] enemyConfigs = {{8, 8, 3, 2000, 30, 30, 50}, {8, 8, 3, 1800, 40, 35, 60},
            {8, 7, 3, 3000, 70, 60, 100}, {8, 7, 3, 3000, 90, 110, 80}, {7, 7, 3, 3000, 140, 140, 100},
            {7, 7, 3, 3000, 140, 180, 180}, {7, 6, 3, 2500, 120, 160, 180}, {7, 6, 3, 2400, 190, 170, 100},
            {6, 6, 3, 2400, 200, 190, 110}, {6, 6, 3, 2000, 70, 120, 165}, {8, 8, 4, 2000, 50, 50, 30, 30},
            {8, 8, 4, 2000, 70, 70, 70, 40}, {8, 7, 4, 1600, 50, 50, 70, 60}, {8, 7, 4, 3200, 50, 90, 90, 120},
            {7, 7, 4, 3200, 120, 100, 80, 90}, {7, 7, 4, 3000, 50, 140, 130, 90}, {7, 6, 4, 2500, 50, 50, 50, 140},
            {7, 6, 4, 4000, 120, 120, 120, 120}, {6, 6, 4, 4500, 170, 130, 120, 190},
            {6, 6, 4, 5000, 210, 100, 160, 250}, {8, 8, 5, 1800, 30, 20, 20, 10, 30},
            {8, 8, 5, 1800, 30, 40, 40, 30, 20}, {8, 7, 5, 2400, 80, 50, 50, 70, 30},
            {8, 7, 5, 2900, 40, 110, 60, 40, 70}, {7, 7, 5, 3200, 100, 80, 60, 70, 40},
            {7, 7, 5, 3700, 30, 30, 30, 140, 30}, {7, 6, 5, 3800, 100, 75, 100, 70, 110},
            {7, 6, 5, 4800, 50, 100, 100, 80, 160}, {6, 6, 5, 4500, 90, 70, 80, 140, 50},
            {6, 6, 5, 5500, 100, 100, 150, 150, 150}};
    /**
     * All 15 rows have exactly 9 entries. Columns 0, 2, 5, 6, 7 and 8 hold the same values in
     * every row.
     */
    private static int[][] itemConfigs = {{1920, 1000, 100, 25, 8, 3, 3, 1, 500}, {1920, 1000, 100, 25, 10, 3, 3, 1, 500},
            {1920, 2500, 100, 20, 12, 3, 3, 1, 500}, {1920, 3500, 100, 18, 11, 3, 3, 1, 500},
            {1920, 3500, 100, 16, 12, 3, 3, 1, 500}, {1920, 4500, 100, 23, 10, 3, 3, 1, 500},
            {1920, 5000, 100, 20, 12, 3, 3, 1, 500}, {1920, 5000, 100, 14, 13, 3, 3, 1, 500},
            {1920, 5000, 100, 16, 12, 3, 3, 1, 500}, {1920, 5000, 100, 18, 12, 3, 3, 1, 500},
            {1920, 3000, 100, 20, 13, 3, 3, 1, 500}, {1920, 2000, 100, 26, 12, 3, 3, 1, 500},
            {1920, 2000, 100, 15, 14, 3, 3, 1, 500}, {1920, 3000, 100, 20, 13, 3, 3, 1, 500},
            {1920, 3000, 100, 18, 13, 3, 3, 1, 500}};
    /**
     * Every row has an even length and is read as pairs. The second member of each pair is always
     * 0-4, and the first is always 0-3.
     */
    private static final byte[][] moveCodes = {{0, 0}, {0, 1}, {0, 2}, {0, 3}, {0, 4}, {1, 0}, {0, 0, 1, 1}, {0, 1, 1, 2},
            {0, 2, 1, 3}, {0, 3, 1, 0}, {0, 4, 1, 1}, {1, 0, 1, 4}, {2, 3}, {3, 2}, {0, 2, 0, 3}, {0, 3, 0, 4},
            {0, 0, 0, 4}, {0, 1, 0, 2}, {0, 0, 0, 3, 1, 4}, {0, 2, 0, 4}, {0, 0, 0, 4, 1, 1}, {0, 1, 0, 2, 1, 0},
            {0, 1, 0, 2, 0, 3}, {0, 1, 0, 3, 0, 4}, {0, 0, 0, 3, 0, 4}, {1, 1, 0, 2, 0, 3}, {0, 1, 0, 2, 0, 3},
            {0, 0, 0, 1, 0, 3}, {0, 0, 0, 2, 0, 4}, {0, 1, 0, 2, 0, 4}, {0, 0, 0, 1, 1, 2, 0, 3, 0, 4},
            {0, 1, 0, 2, 0, 3, 0, 4}, {0, 0, 0, 2, 0, 3, 0, 4}, {0, 0, 0, 1, 0, 3, 0, 4}, {0, 0, 0, 1, 0, 2, 0, 4},
            {0, 0, 0, 1, 0, 2, 0, 3}, {0, 0, 0, 1, 0, 2, 0, 3, 0, 4}, {0, 0, 0, 1, 0, 2, 0, 3, 1, 4},
            {0, 1, 0, 2, 1, 4}, {2, 0, 0, 1, 0, 2, 0, 3, 3, 4}};

}
