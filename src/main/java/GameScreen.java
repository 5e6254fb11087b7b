import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main 2D Game Screen. Responsible for all the game gfx.
 *
 * Full-screen game canvas that starts a thread on itself in showNotify and keeps all game state in
 * static fields, so the state outlives hiding and showing the canvas.
 *
 * Main game canvas. run() drives the per-state loop: drawing, input handling,
 * object and effect updates, and screen transitions.
 *
 * All state is static, so it is shared by every instance.
 *
 * A GameCanvas whose menu logic keeps all state in static fields. menuState holds one power-of-two
 * value per screen.
 *
 * All fields are static, so every instance shares one set of menu state and one Graphics.
 *
 * Canvas whose state and drawing helpers are all static, so every helper draws through the shared
 * graphics field onto a 128 by 128 screen. Each sprite is drawn by setting a clip to its target
 * rectangle and then placing the whole sheet at the target minus the piece's position on the
 * sheet. For example, a clip at cursorX with the image at cursorX - 144 shows sheet column 144.
 *
 * All game state lives in static fields shared by every instance. Several statics (loopIndex2,
 * scratchValue, scratchOffset) double as loop counters, so a helper that reuses one must not run inside
 * another's loop.
 *
 * The game canvas keeps all of its state in static fields. Every loader, record and music helper
 * works on those fields rather than on the instance.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private final String platform;
    private final int leftSoftKey;
    private final int rightSoftKey;
    /**
     * All game state from here on is static, so every GameScreen instance shares one board, one
     * set of timers and one score. Only platform, leftSoftKey and rightSoftKey belong to a single
     * instance.
     */
    
	// bit flags: 1 up, 2 down, 4 left, 8 right, 0x10 fire, 0x20 right soft key
	
   /**
    * Bit mask of pressed keys: 4 left, 8 right, 1 and 2 actions, 16 select or bonus, 32 menu. Most
    * handlers clear an action bit once used, so one press acts once. run() never clears 4 and 8,
    * so a held direction repeats a step each time the gecko comes to rest.
    */
   
    /**
     * Bit 1 moves the cursor up, bit 2 down, 0x10 confirms, 0x20 goes back.
     */
    
  // bits 0-3: directions, bit 4: fire, bit 5: back
  
    private static byte keyState = 0;
    private static boolean paused = false;
  /**
   * Time of the last accepted direction step, used by the 250 ms repeat limit.
   */
  
    private static long lastInputTime = 0L;
    /**
     * Holds 30 entries; index math on it must stay within 0-29.
     */
    
    /** Two entries per speed level: the step distance, then the frames between steps. */
    
    private static final int[] speedTable = {1, 3, 1, 3, 1, 3, 1, 2, 1, 2, 2, 3, 1, 1, 4, 3, 3, 2, 2, 1, 5, 2, 3, 1, 4, 1, 4,
            1, 6, 1};
    private static byte pendingAction = -1;
    private static byte[][] texts = null;
  /**
   * Record rows filled by loadRecordTable. Byte 0 of a slot carries a skip flag in bit 7.
   */
  
    private static byte[][] pageTexts = null;
    private static byte language = 0;
    // Menu entries: the word "language" in each supported language, then the language names
    
   /**
    * The first five entries are the word for "language" in each language, and the next five are
    * the language names in the same order. menuRow 0 to 4 indexes both, so menuRow 1 shows
    * "Language" and "English".
    */
   
    /**
     * The first five entries are the heading for the language choice, one per language. The last
     * five are the language names in the same order.
     */
    
    private static final String[] languageNames = {"Sprache", "Language", "Lingua", "Idioma", "Langue", "Deutsch", "English",
            "Italiano", "Espa\u00f1ol", "Fran\u00e7ais"};
    /**
     * This is the only protected field, so subclasses and classes in the same package can read and
     * set it directly. Its start value -1 is not one of the states listed.
     */
    
   /**
    * -1 matches no case, so run() idles until a state is set. States: 0 collect, 1 sort, 2 swap, 3
    * catch, 4 menus, 16 language and sound pages, 32 loading, 64 splash.
    */
   
    protected static byte state = -1;
    private static boolean helpVisible = false;
    private static boolean menuShown = false;
    private static long now;
    private static long frameCounter = 0L;
    private static int tickCounter;
    private static long frameElapsed;
    private static Graphics graphics = null;
    private static boolean needsRedraw = false;
    private static Image spriteSheet = null;
    private static Image itemImage = null;
    private static Image backgroundImage = null;
    private static Image bgAltImage = null;
    private static Image fontImage = null;
    private static Image smallFontImage = null;
    private static Image geckoImage = null;
    private static int glyphIndex = 0;
    private static final short[] smallGlyphs = {5, 1285, 2565, 3845, 5125, 6405, 7685, 8965, 10241, 10501, 11781, 13061, 14343,
            16134, 17669, 18949, 20230, 21765, 23045, 24325, 25605, 26885, 28169, 30469, 31749, -32507, -31227, -29947,
            -28667, -27387, -26107, -24827, -23547, -22267, -20988, -19963, -18683, -17407, -17150, 21, 1297, 1561,
            3861, 5141, 6421, 7701, 8980, 10005, 11284, 12309, 13589, 14871, 16661, 17941, 19221, 20501, 21781, 23061,
            24341, 25621, 26899, 27669, 28949, 30229, 31509, -32747, -31467, -30187, -28907, -27630, -27119, -26863,
            -26603, -25327, -25069, -24302, -23790, -23277, -22507, -21228, -20201, -18414, -17902, -17391, 37, 1317,
            2597, 3877, 5157, 6434, 6946, 7462, 8997, 10277, 11557, 12837, 14117, -29947, 15396, 16420, 17441, 17701,
            18981, 20261, 21541, 22821, 24098, 24610, 25123, 25891, 26661, 27941, 29221, 30501, 31269, -32475, -31192,
            -29143, -26843, -25563, -24283, -23003, -21723, -20445, -19677, -18907, -17627, 57, 2361, 4661, 5941, 7221,
            8501, 9782, 11318, 12853, 14133, 15413, 16693, 17973, 19253, 20533, 21813, 15412, 24116, 25138, 25652};
    private static final short[] largeGlyphs = {11, 2825, 5127, 6922, 9480, 11529, 13833, 16139, 18949, 20232, 22283, 25097,
            27407, 31242, -31735, -29431, -27126, -24566, -22005, -19189, -16375, -14071, -11761, -7927, -5624, -3574,
            -1013, 25, 2329, 4634, 7193, 9495, 11289, 13593, 15897, 18201, 20505, 22804, 23831, 25625, 27925, 29214,
            -32741, -29927, -27623, -25318, -22760, -20712, -18663, -16359, -14055, -11746, -8167, -5865, -4072, -2022,
            41, 2345, 4649, 6955, 9771, 12587, 15403, 18219, 21035, 23851, 26667, 29483, 32299, -30427, -29148, -28124,
            -27094, -24540, -23512, -21466, -19930, -18392, -16344, -14295, -11991, -18414, -17902, -17391, 37, -982,
            3639, 3877, -8407, 6434, 2357, 7462, -3797, 10277, -6103, 12837, 57, -29947, 15396, 16420, 17441, 17701,
            18981, 20261, 21541, 22821, 24098, -9691, 25123, 7736, 26661, 27941, 29221, 30501, 31269, -32475, -31192,
            -29143, -26843, 5433, -24283, -23003, -21723, -20445, -19677, -18907, 9785, 57, 2361, 4661, 5941, 7221,
            8501, 9782, 11318, 12853, 14133, 15413, 16693, 17973, 19253, 20533, 21813, 12087, 13879, 15668, 16695};
    /**
     * 0 and 1 are three-row pages, 2 a text page, 3 a 10-entry page with an icon.
     */
    
    private static int menuState = 0;
    private static int menuRow = 0;
    private static int menuColumn = 0;
    /**
     * This starts as an empty array rather than null, so loops over its length run zero times
     * without a null check. resizeBuffer, texts and goals, by contrast, start null and must
     * be assigned before any access.
     */
    
    /** Particle rows: [x, y, frames left, frame, vx, vy, ...] */
    
       /**
        * The array starts empty, so the particle loop draws nothing until entries are set.
        */
       
    /**
     * Rows are read with [0], [1] as position, [3] as a 16-pixel frame column and [6] as a
     * 12-pixel frame row.
     */
    
    private static int[][] particles = new int[0][0];
    private static int comboCap = 3;
    /**
     * Empty, not null, for the same reason as particles.
     */
    
    /**
     * Rows are read as [icon row, overlay flag, center x, center y, ..., ..., size stage]; an icon
     * row of -1 marks an empty slot that is skipped.
     */
    
    private static int[][] itemTable = new int[0][0];
    /** Scratch array for growing or shrinking effects, particles and itemTable. */
    
    private static int[][] resizeBuffer = null;
    /**
     * Fixed at 5 slots; writes beyond index 4 throw.
     */
    
    private static int[] slotTypes = new int[5];
    private static int storedBonus = 0;
    private static int chainType = -1;
    private static int chainCount = 0;
    private static int counterLimit = 6;
    private static int bonusTimer = 0;
    private static int dropState = 0;
    private static int driftSpeed = 0;
    private static int driftJitter = 0;
    private static int speedLevel = 2;
    private static int moveTimer = 2;
    private static int altSpeedLevel = 2;
    private static int altTimer = 2;
    private static int choiceCount = 4;
    private static int hitIndex = -1;
    private static int firstColumn = -1;
    private static int secondColumn = -1;
    private static boolean helperVisible = true;
    private static int helperX = 64;
    private static int helperY = 64;
    private static int helperDx = 0;
    private static int helperDy = 0;
    private static int helperTarget = -1;
    private static int helperSparkle = 0;
    private static int helperHomeY = 0;
    private static int helperHomeX = 0;
    private static int helperWait = -1;
    private static boolean helperReturning = false;
    private static int playerX = 64;
    private static int playerTargetX = 64;
    private static int boardX = 0;
    private static int tongueReach = 0;
    private static int scanItemX = 0;
    private static int tongueLength = 0;
    private static int scanPlayerX = 0;
    private static int tongueSpeed = 0;
    private static int cooldown = 0;
    private static int blinkTimer = 0;
    private static int walkFrame = 1;
    private static int direction = 0;
    private static int freezeTimer = 0;
    /**
     * Empty, not null, so its length is 0 until it is reassigned.
     */
    
    private static int[] specialCodes = new int[0];
    /**
     * The default 8 by 8 matches the largest size used in swapBoards.
     */
    
    private static int boardCols = 8;
    private static int boardRows = 8;
    private static int minRun = 3;
    private static int timeAtLastGoal = 0;
    /**
     * Rows are read as [icon row, total, used, done flag]; the side column shows total minus used.
     */
    
    private static int[][] goals = null;
    private static int elapsedTime = 0;
    private static int energy = 1200;
    private static boolean gameOver = false;
    private static boolean levelDone = false;
    private static int levelIndex = 0;
    private static int unlockedLevels = 1;
   /**
    * Divided by objects' field 8 when drawing.
    */
   
    private static int spawnInterval = 25;
    private static int batchSize = 2;
    private static int patternOrRank = 0;
    private static int spawnTimer = spawnInterval;
    private static int specialChance = 10;
    /**
     * timeMax and progress both start at 1920, the same value as column 0 of every
     * catchLevels row.
     */
    
    private static int timeMax = 1920;
    /**
     * Raised by the loaders and the default-record setup as each chunk completes. Each raise also
     * sets needsRedraw.
     */
    
    private static int progress = 1920;
    private static int comboTimeBonus = 200;
    private static int missPenalty = 200;
    private static int bonusTimerMax = 200;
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
    
    private static int[][] swapBoards = {{4, 4, 1, 2, 1, 1, 1, 1, 0, 0, 0, 0, 2, 2, 1, 2, 2, 2},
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
    
    private static int[][] sortLevels = {{8, 8, 3, 2000, 30, 30, 50}, {8, 8, 3, 1800, 40, 35, 60},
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
    
    private static int[][] catchLevels = {{1920, 1000, 100, 25, 8, 3, 3, 1, 500}, {1920, 1000, 100, 25, 10, 3, 3, 1, 500},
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
    
    private static final byte[][] catchPatterns = {{0, 0}, {0, 1}, {0, 2}, {0, 3}, {0, 4}, {1, 0}, {0, 0, 1, 1}, {0, 1, 1, 2},
            {0, 2, 1, 3}, {0, 3, 1, 0}, {0, 4, 1, 1}, {1, 0, 1, 4}, {2, 3}, {3, 2}, {0, 2, 0, 3}, {0, 3, 0, 4},
            {0, 0, 0, 4}, {0, 1, 0, 2}, {0, 0, 0, 3, 1, 4}, {0, 2, 0, 4}, {0, 0, 0, 4, 1, 1}, {0, 1, 0, 2, 1, 0},
            {0, 1, 0, 2, 0, 3}, {0, 1, 0, 3, 0, 4}, {0, 0, 0, 3, 0, 4}, {1, 1, 0, 2, 0, 3}, {0, 1, 0, 2, 0, 3},
            {0, 0, 0, 1, 0, 3}, {0, 0, 0, 2, 0, 4}, {0, 1, 0, 2, 0, 4}, {0, 0, 0, 1, 1, 2, 0, 3, 0, 4},
            {0, 1, 0, 2, 0, 3, 0, 4}, {0, 0, 0, 2, 0, 3, 0, 4}, {0, 0, 0, 1, 0, 3, 0, 4}, {0, 0, 0, 1, 0, 2, 0, 4},
            {0, 0, 0, 1, 0, 2, 0, 3}, {0, 0, 0, 1, 0, 2, 0, 3, 0, 4}, {0, 0, 0, 1, 0, 2, 0, 3, 1, 4},
            {0, 1, 0, 2, 1, 4}, {2, 0, 0, 1, 0, 2, 0, 3, 3, 4}};
	/**
	 * The rows differ in length, so each row must be indexed within its own length.
	 */
	
    private final static byte patternSequences[][] = { { (byte) 0, (byte) 1,
			(byte) 2, (byte) 3, (byte) 11, (byte) 5, (byte) 8, (byte) 4,
			(byte) 0, (byte) 2, (byte) 1, (byte) 12, (byte) 4, (byte) 11,
			(byte) 1, (byte) 3, (byte) 10, (byte) 4, (byte) 1, (byte) 7,
			(byte) 2, (byte) 3, (byte) 8, (byte) 9, (byte) 4, (byte) 2,
			(byte) 10, (byte) 1, (byte) 4, (byte) 3, (byte) 6, (byte) 4,
			(byte) 2, (byte) 10, (byte) 13, (byte) 3, (byte) 1, (byte) 9,
			(byte) 0 },
			{ (byte) 1, (byte) 2, (byte) 0, (byte) 7, (byte) 6, (byte) 1,
					(byte) 2, (byte) 3, (byte) 1, (byte) 3, (byte) 2,
					(byte) 0, (byte) 3, (byte) 12, (byte) 6, (byte) 8,
					(byte) 0, (byte) 1, (byte) 5, (byte) 4, (byte) 5,
					(byte) 1, (byte) 12, (byte) 10, (byte) 9, (byte) 8,
					(byte) 4, (byte) 5, (byte) 1, (byte) 2, (byte) 3,
					(byte) 0, (byte) 1, (byte) 3, (byte) 2, (byte) 2,
					(byte) 0, (byte) 13, (byte) 5, (byte) 6, (byte) 1,
					(byte) 4, (byte) 2, (byte) 3, (byte) 1, (byte) 9,
					(byte) 8 },
			{ (byte) 10, (byte) 2, (byte) 14, (byte) 6, (byte) 9, (byte) 8,
					(byte) 0, (byte) 1, (byte) 4, (byte) 2, (byte) 3,
					(byte) 9, (byte) 15, (byte) 3, (byte) 16, (byte) 12,
					(byte) 5, (byte) 7, (byte) 16, (byte) 14, (byte) 2,
					(byte) 9, (byte) 10, (byte) 13, (byte) 11, (byte) 5,
					(byte) 10, (byte) 14, (byte) 4, (byte) 5, (byte) 1,
					(byte) 3, (byte) 2, (byte) 2, (byte) 15, (byte) 0,
					(byte) 14, (byte) 16, (byte) 5, (byte) 3, (byte) 1,
					(byte) 2, (byte) 1, (byte) 5, (byte) 11 },
			{ (byte) 1, (byte) 2, (byte) 14, (byte) 15, (byte) 3, (byte) 0,
					(byte) 20, (byte) 2, (byte) 15, (byte) 9, (byte) 8,
					(byte) 19, (byte) 12, (byte) 7, (byte) 5, (byte) 19,
					(byte) 17, (byte) 8, (byte) 20, (byte) 11, (byte) 10,
					(byte) 3, (byte) 0, (byte) 20, (byte) 1, (byte) 17,
					(byte) 3, (byte) 5, (byte) 7, (byte) 5, (byte) 20,
					(byte) 15, (byte) 0, (byte) 13, (byte) 19, (byte) 17 },
			{ (byte) 15, (byte) 0, (byte) 14, (byte) 1, (byte) 20, (byte) 14,
					(byte) 15, (byte) 2, (byte) 15, (byte) 16, (byte) 7,
					(byte) 19, (byte) 20, (byte) 15, (byte) 14, (byte) 3,
					(byte) 16, (byte) 19, (byte) 18, (byte) 7, (byte) 13,
					(byte) 12, (byte) 11, (byte) 10, (byte) 3, (byte) 16,
					(byte) 7, (byte) 7, (byte) 9, (byte) 19, (byte) 16,
					(byte) 5, (byte) 1, (byte) 17, (byte) 16, (byte) 3,
					(byte) 20, (byte) 2, (byte) 0, (byte) 20, (byte) 19,
					(byte) 18, (byte) 20, (byte) 6, (byte) 10, (byte) 5,
					(byte) 17, (byte) 14, (byte) 15, (byte) 20, (byte) 16,
					(byte) 14, (byte) 15, (byte) 8, (byte) 9, (byte) 16,
					(byte) 20 },
			{ (byte) 2, (byte) 5, (byte) 8, (byte) 14, (byte) 22, (byte) 23,
					(byte) 16, (byte) 25, (byte) 11, (byte) 8, (byte) 24,
					(byte) 10, (byte) 7, (byte) 22, (byte) 21, (byte) 4,
					(byte) 1, (byte) 20, (byte) 21, (byte) 20, (byte) 12,
					(byte) 14, (byte) 15, (byte) 18, (byte) 19, (byte) 20,
					(byte) 21, (byte) 22, (byte) 23, (byte) 24, (byte) 25,
					(byte) 13, (byte) 15, (byte) 22, (byte) 21, (byte) 23,
					(byte) 7, (byte) 6, (byte) 11, (byte) 14 },
			{ (byte) 20, (byte) 21, (byte) 11, (byte) 28, (byte) 29, (byte) 10,
					(byte) 11, (byte) 29, (byte) 27, (byte) 21, (byte) 20,
					(byte) 19, (byte) 13, (byte) 10, (byte) 12, (byte) 10,
					(byte) 8, (byte) 27, (byte) 28, (byte) 29, (byte) 10,
					(byte) 21, (byte) 23, (byte) 20, (byte) 29, (byte) 24,
					(byte) 25, (byte) 6, (byte) 9, (byte) 29, (byte) 28,
					(byte) 25, (byte) 27, (byte) 4, (byte) 11, (byte) 12,
					(byte) 20, (byte) 27, (byte) 29, (byte) 28, (byte) 16,
					(byte) 17, (byte) 22 },
			{ (byte) 6, (byte) 8, (byte) 24, (byte) 1, (byte) 11, (byte) 22,
					(byte) 10, (byte) 5, (byte) 4, (byte) 8, (byte) 29,
					(byte) 9, (byte) 10, (byte) 9, (byte) 11, (byte) 6,
					(byte) 5, (byte) 7, (byte) 26, (byte) 14, (byte) 18,
					(byte) 9, (byte) 10, (byte) 9, (byte) 5, (byte) 11,
					(byte) 7, (byte) 6, (byte) 1, (byte) 0, (byte) 11,
					(byte) 20, (byte) 21, (byte) 3, (byte) 7, (byte) 8,
					(byte) 16, (byte) 20, (byte) 21, (byte) 5, (byte) 4,
					(byte) 12, (byte) 11, (byte) 10, (byte) 8, (byte) 26,
					(byte) 27, (byte) 13, (byte) 6, (byte) 14 },
			{ (byte) 14, (byte) 17, (byte) 19, (byte) 23, (byte) 20, (byte) 15,
					(byte) 16, (byte) 0, (byte) 15, (byte) 17, (byte) 19,
					(byte) 20, (byte) 21, (byte) 20, (byte) 11, (byte) 14,
					(byte) 15, (byte) 16, (byte) 10, (byte) 12, (byte) 0,
					(byte) 14, (byte) 19, (byte) 18, (byte) 17, (byte) 16,
					(byte) 15, (byte) 14, (byte) 20, (byte) 23, (byte) 0,
					(byte) 24, (byte) 15, (byte) 19, (byte) 20, (byte) 11,
					(byte) 10, (byte) 9, (byte) 16, (byte) 21, (byte) 0,
					(byte) 20, (byte) 17, (byte) 16, (byte) 15, (byte) 14,
					(byte) 18 },
			{ (byte) 20, (byte) 21, (byte) 22, (byte) 23, (byte) 24, (byte) 25,
					(byte) 26, (byte) 27, (byte) 28, (byte) 29, (byte) 12,
					(byte) 28, (byte) 27, (byte) 26, (byte) 25, (byte) 24,
					(byte) 23, (byte) 22, (byte) 21, (byte) 20, (byte) 19,
					(byte) 18, (byte) 19, (byte) 20, (byte) 21, (byte) 22,
					(byte) 23, (byte) 24, (byte) 25, (byte) 26, (byte) 27,
					(byte) 28, (byte) 13, (byte) 29, (byte) 30, (byte) 29,
					(byte) 30, (byte) 21, (byte) 22, (byte) 24, (byte) 21,
					(byte) 26, (byte) 27, (byte) 23, (byte) 28 },
			{ (byte) 20, (byte) 25, (byte) 30, (byte) 27, (byte) 25, (byte) 37,
					(byte) 24, (byte) 30, (byte) 26, (byte) 29, (byte) 32,
					(byte) 28, (byte) 27, (byte) 24, (byte) 31, (byte) 12,
					(byte) 29, (byte) 28, (byte) 27, (byte) 24, (byte) 21,
					(byte) 20, (byte) 23, (byte) 20, (byte) 30, (byte) 31,
					(byte) 29, (byte) 24, (byte) 26, (byte) 29, (byte) 30,
					(byte) 31, (byte) 22, (byte) 20, (byte) 32, (byte) 20,
					(byte) 37, (byte) 13, (byte) 26, (byte) 23, (byte) 22,
					(byte) 28, (byte) 30, (byte) 21, (byte) 32, (byte) 20,
					(byte) 19, (byte) 26, (byte) 33, (byte) 21, (byte) 27,
					(byte) 24, (byte) 26, (byte) 20, (byte) 25, (byte) 37,
					(byte) 28, (byte) 30 },
			{ (byte) 30, (byte) 31, (byte) 32, (byte) 30, (byte) 34, (byte) 35,
					(byte) 30, (byte) 32, (byte) 34, (byte) 35, (byte) 37,
					(byte) 32, (byte) 31, (byte) 34, (byte) 37, (byte) 31,
					(byte) 33, (byte) 35, (byte) 33, (byte) 31, (byte) 33,
					(byte) 37, (byte) 32, (byte) 31, (byte) 30, (byte) 31,
					(byte) 32, (byte) 33, (byte) 34, (byte) 35, (byte) 33,
					(byte) 30, (byte) 32, (byte) 34, (byte) 37, (byte) 34,
					(byte) 33, (byte) 30, (byte) 32, (byte) 31, (byte) 30,
					(byte) 32, (byte) 34, (byte) 37, (byte) 35, (byte) 34,
					(byte) 33, (byte) 32, (byte) 31, (byte) 30 },
			{ (byte) 14, (byte) 16, (byte) 22, (byte) 24, (byte) 17, (byte) 38,
					(byte) 16, (byte) 15, (byte) 12, (byte) 22, (byte) 21,
					(byte) 20, (byte) 21, (byte) 23, (byte) 25, (byte) 22,
					(byte) 14, (byte) 15, (byte) 16, (byte) 15, (byte) 20,
					(byte) 19, (byte) 18, (byte) 19, (byte) 13, (byte) 38,
					(byte) 17, (byte) 23, (byte) 21, (byte) 20, (byte) 25,
					(byte) 21, (byte) 16, (byte) 15, (byte) 16, (byte) 14,
					(byte) 20, (byte) 31, (byte) 26, (byte) 27, (byte) 28,
					(byte) 15, (byte) 14, (byte) 12, (byte) 16, (byte) 16,
					(byte) 17, (byte) 38, (byte) 20, (byte) 26, (byte) 24,
					(byte) 17, (byte) 16, (byte) 20 },
			{ (byte) 20, (byte) 24, (byte) 26, (byte) 32, (byte) 33, (byte) 12,
					(byte) 35, (byte) 21, (byte) 13, (byte) 36, (byte) 37,
					(byte) 32, (byte) 31, (byte) 28, (byte) 29, (byte) 13,
					(byte) 16, (byte) 22, (byte) 12, (byte) 25, (byte) 33,
					(byte) 31, (byte) 30, (byte) 20, (byte) 19, (byte) 12,
					(byte) 26, (byte) 28, (byte) 32, (byte) 34, (byte) 36,
					(byte) 37, (byte) 38, (byte) 32, (byte) 31, (byte) 38,
					(byte) 26, (byte) 25, (byte) 24, (byte) 31, (byte) 13,
					(byte) 23, (byte) 30, (byte) 20, (byte) 17, (byte) 33,
					(byte) 12, (byte) 37, (byte) 38, (byte) 26, (byte) 29,
					(byte) 37, (byte) 30, (byte) 24, (byte) 21, (byte) 26,
					(byte) 13, (byte) 30, (byte) 32, (byte) 31, (byte) 36 },
			{ (byte) 39, (byte) 30, (byte) 31, (byte) 32, (byte) 33, (byte) 39,
					(byte) 34, (byte) 33, (byte) 32, (byte) 33, (byte) 34,
					(byte) 35, (byte) 30, (byte) 31, (byte) 32, (byte) 30,
					(byte) 33, (byte) 34, (byte) 39, (byte) 36, (byte) 32,
					(byte) 37, (byte) 38, (byte) 31, (byte) 32, (byte) 34,
					(byte) 35, (byte) 33, (byte) 31, (byte) 33, (byte) 35,
					(byte) 34, (byte) 33, (byte) 32, (byte) 31, (byte) 30,
					(byte) 32, (byte) 34, (byte) 39, (byte) 36, (byte) 30,
					(byte) 31, (byte) 33, (byte) 35, (byte) 34, (byte) 32,
					(byte) 30, (byte) 31, (byte) 32, (byte) 34, (byte) 39,
					(byte) 36, (byte) 31, (byte) 30, (byte) 32, (byte) 33,
					(byte) 34, (byte) 35, (byte) 32, (byte) 31, (byte) 35,
					(byte) 31, (byte) 35, (byte) 31, (byte) 33 } };
    /**
     * Rows are read as [kind, value or texts index, x, y, lifetime, delay]; only rows whose
     * delay value is 0 are drawn.
     */
    
    private static int[][] effects = new int[0][0];
    /** The score as text, zero-padded to six digits. */
    
    private static String scoreText = "";
    private static int score = 0;
    private static int catchPoints = 100;
    private static int lastRandom = 0;
	/**
	 * Seeded from the clock, so the sequences differ between runs.
	 */
	
    private final static Random random = new Random(System.currentTimeMillis());
    private static int bgShift = 0;
    private static int bgShiftSpeed = 10;
    private static int bgShiftTarget = 0;
    /**
     * 80 means fully collapsed; setting it to 80 restarts the slide-in.
     */
    
       /**
        * Frames are drawn 100-slideOffset high, which is 20 px at this start value. Text appears
        * only once slideOffset reaches 0.
        */
       
    private static int slideOffset = 80;
    private static int animFrame = 0;
	/**
	 * One 8-step cycle swinging between -2 and +2.
	 */
	
   /**
    * Eight offsets indexed by animFrame 0-7, used for a bobbing motion.
    */
   
       /**
        * Eight steps swing from -2 to 2 and back, so animFrame must stay within 0..7. Cursors add
        * the step on the left and subtract it on the right, so the two move as mirror images.
        */
       
    private static int[] waveOffsets = { -2, -1, 0, 1, 2, 1, 0, -1 };
    /**
     * Entries are icon columns 32 pixels wide, so walkFrame must stay within 0..7.
     */
    
    private static int[] walkColumns = { +1, 0, 0, +1, +1, +2, +2, +1 };
    private static Player music = null;
    private static int currentMusicId = -1;
    /**
     * Passed to VolumeControl.setLevel, whose range is 0 to 100. Zero means the player is also
     * muted and stopped.
     */
    
    private static int volume = 64;
    private static int collectBackground = -1;
    private static int sortBackground = -1;
    private static int swapBackground = -1;
    private static int catchBackground = -1;
    private static int backgroundIndex = 0;
    private static int collectMusic = 2;
    private static int sortMusic = 0;
    private static int swapMusic = 0;
    private static int catchMusic = 1;
    private static int levelMusic = 2;
	/**
	 * Twelve thresholds in descending order, from 190000 down to 1000.
	 */
    // The 12 scores fall from best to worst, one per fpg_h1 slot. The 45 costs form 15 levels
    // of three rising values, one fpg_h3 record per level.
    private static final int[] scoreTable = { 190000, 170000, 150000, 125000,
			100000, 66000, 45000, 20000, 13000, 7000, 2500, 1000 };
    private static final int[] sortScoreTable = { 133000, 120000, 90000, 160000,
			130000, 100000, 260000, 230000, 190000, 290000, 250000, 210000,
			360000, 310000, 270000, 330000, 300000, 250000, 280000, 240000,
			200000, 190000, 170000, 130000, 190000, 160000, 120000, 220000,
			190000, 150000, 160000, 140000, 100000, 210000, 180000, 130000,
			135000, 110000, 80000, 300000, 270000, 220000, 280000, 250000,
			200000, 260000, 230000, 170000, 210000, 180000, 130000, 370000,
			330000, 250000, 280000, 250000, 200000, 270000, 240000, 180000,
			115000, 100000, 70000, 80000, 65000, 50000, 185000, 160000, 120000,
			195000, 170000, 130000, 200000, 170000, 130000, 170000, 150000,
			100000, 200000, 170000, 100000, 300000, 270000, 220000, 250000,
			220000, 180000, 290000, 260000, 220000 };
    private static final int[] swapMoveTable = { 15, 20, 30, 13, 25, 50, 25, 45,
			80, 28, 55, 80, 50, 90, 130, 17, 30, 50, 15, 35, 60, 28, 60, 120,
			30, 60, 120, 65, 130, 240, 10, 20, 40, 20, 40, 80, 30, 60, 120, 60,
			120, 240, 60, 120, 240 };
    private static byte[] nameLetters = new byte[3];
    private static byte nameSlot = 0;
    private static int pageIndex = 0;
    private static boolean pageEnded = false;
    private static boolean finished = true;
    private static boolean running = false;
    private static byte cheatStep = -1;
    private static int scanIndex = 0;
    private static int rowIndex = 0;
    private static int cursorX = 0;
    private static int cursorY = 0;
   /**
    * Scratch values shared by run()'s drawing and update code; they hold nothing across frames.
    */
   
    /**
     * Many loops share this counter, so a helper called inside a loop must not change it.
     */
    
    private static int loopIndex = 0;
    private static int nextEntry = 50;
    private static int charIndex = 0;
    private static int offsetX = 0;
    /**
     * Shared scratch counters. The map, sprite, page, record-table, threshold and default-record
     * methods all overwrite loopIndex2, scratchValue and scratchOffset, so none of them may run inside
     * another's loop.
     */
    
    private static int loopIndex2 = 0;
    private static int scratchValue = 0;
    private static int scratchOffset = 0;
    private static int wordEndX = 0;
    private static int wordStart = 0;
    private static int pageEnd = 0;
    private static int pageStart = 0;
    private static String codeText = "";
    private static String codeSuffix = "";
    private static int loadStep = -1;
   /**
    * One Runnable, wrapped in a new Thread each time loading starts.
    */
   
    private final static Runnable loader = new LoadTask();


	public GameScreen() {
		// false keeps key events flowing to keyPressed and keyReleased instead of suppressing
		// them.
		super(false);
		setFullScreenMode(true);
		// platform must be set before the two soft-key lookups, because both branch on it.
		platform = detectPlatform();
		leftSoftKey = findLeftSoftKey();
		rightSoftKey = findRightSoftKey();
		graphics = getGraphics();
		state = -1;
	}


	protected final static void showSplash() {
		loadImage(6, "/h.png");
		state = 64;
		menuRow = 0;
		bonusTimer = 60;
		needsRedraw = true;
	}


	// Guesses the handset vendor from the platform property and vendor-specific classes.
	private String detectPlatform() {
		String phoneLabel;
		try {
			// If the property is missing, getProperty returns null and indexOf throws. The catch
			// then lets the class probes run. The first probe that succeeds decides the result, so
			// their order matters.
			if ((phoneLabel = System.getProperty("microedition.platform"))
					.indexOf("Nokia") != -1) {
				return "nokia";
			} else if (phoneLabel.indexOf("SonyEricsson") != -1) {
				return "SE";
			}
		} catch (Throwable t) {
		}

		try {
			Class.forName("com.samsung.util.Vibration");
			return "samsung";
		} catch (Throwable t) {
		}
		try {
			Class.forName("com.motorola.multimedia.Vibrator");
			return "motorola";
		} catch (Throwable t) {
		}
		try {
			Class.forName("com.motorola.graphics.j3d.Effect3D");
			return "motorola";
		} catch (Throwable t) {
		}
		try {
			Class.forName("com.motorola.multimedia.Lighting");
			return "motorola";
		} catch (Throwable t) {
		}
		try {
			Class.forName("com.motorola.multimedia.FunLight");
			return "motorola";
		} catch (Throwable t) {
		}
		// the next key code is only tried when the previous one is rejected
		try {
			if (getKeyName(-21).toUpperCase().indexOf("SOFT") > -1) {
				return "motorola";
			}
		} catch (Throwable t) {
			try {
				if (getKeyName(+21).toUpperCase().indexOf("SOFT") > -1) {
					return "motorola";
				}
			} catch (Throwable t2) {
				try {
					if (getKeyName(-20).toUpperCase().indexOf("SOFT") > -1) {
						return "motorola";
					}
				} catch (Throwable t3) {
				}
			}
		}
		try {
			Class.forName("com.siemens.mp.io.File");
			return "siemens";
		} catch (Throwable t) {
		}
		try {
			Class.forName("mmpp.media.MediaPlayer");
			return "LG";
		} catch (Throwable t) {
		}
		try {
			Class.forName("mmpp.phone.Phone");
			return "LG";
		} catch (Throwable t) {
		}
		try {
			Class.forName("mmpp.lang.MathFP");
			return "LG";
		} catch (Throwable t) {
		}
		try {
			Class.forName("mmpp.media.BackLight");
			return "LG";
		} catch (Throwable t) {
		}
		return "NA";
	}


	/**
	 * Resolves the left soft key code for the detected vendor, with -6 as the fallback whenever
	 * nothing is found.
	 */
	private int findLeftSoftKey() {
		int leftKey = 0;
		try {
			if (platform.equals("motorola")) {
				String s1 = "";
				String s2 = "";
				String s3 = "";
				try {
					s1 = getKeyName(-21).toUpperCase();
				} catch (IllegalArgumentException e) {
				}
				try {
					s2 = getKeyName(+21).toUpperCase();
				} catch (IllegalArgumentException e) {
				}
				try {
					s3 = getKeyName(-20).toUpperCase();
				} catch (IllegalArgumentException e) {
				}
				// Names containing "1" win over names containing "LEFT" across all three codes. A
				// code whose lookup threw stays "" and matches nothing.
				if (s1.indexOf("SOFT") >= 0 && s1.indexOf("1") >= 0)
					return -21;
				if (s2.indexOf("SOFT") >= 0 && s2.indexOf("1") >= 0)
					return 21;
				if (s3.indexOf("SOFT") >= 0 && s3.indexOf("1") >= 0)
					return -20;
				if (s1.indexOf("SOFT") >= 0 && s1.indexOf("LEFT") >= 0)
					return -21;
				if (s2.indexOf("SOFT") >= 0 && s2.indexOf("LEFT") >= 0)
					return 21;
				if (s3.indexOf("SOFT") >= 0 && s3.indexOf("LEFT") >= 0)
					return -20;
			} else if (platform.equals("nokia")) {
				return -6;
			} else if (platform.equals("samsung")) {
				return -6;
			} else if (platform.equals("siemens")) {
				String s;
				// Only code -1 is examined. If its name lacks "SOFT", or lacks both "1" and
				// "LEFT", the method falls through to -6.
				if ((s = getKeyName(-1).toUpperCase()).indexOf("SOFT") >= 0) {
					if (s.indexOf("1") >= 0)
						return -1;
					else if (s.indexOf("LEFT") >= 0)
						return -1;
				}
			} else if (platform.equals("SE")) {
				return -6;
			} else if (platform.equals("NA")) {
				for (int i = -125; i <= 125; ++i) {
					// Zero is skipped by moving straight to 1, so the scan covers -125..-1 and
					// 1..125.
					if (i == 0)
						++i;
					String s;
					// getKeyName throws IllegalArgumentException for a code the device rejects.
					// The outer catch then ends the whole scan and returns -6, so only codes
					// before the first rejected one are examined.
					if ((s = getKeyName(i).toUpperCase()).indexOf("SOFT") >= 0) {
						if (s.indexOf("1") >= 0) {
							leftKey = i;
							break;
						} else if (s.indexOf("LEFT") >= 0) {
							leftKey = i;
							break;
						}
					}
				}
			}
			if (leftKey != 0)
				return leftKey;
			return -6;
		} catch (Throwable t) {
			return -6;
		}
	}


	private int findRightSoftKey() {
		try {
			if (platform.equals("motorola")) {
				String s1 = "";
				String s2 = "";
				String s3 = "";
				try {
					s1 = getKeyName(+21).toUpperCase();
				} catch (IllegalArgumentException e) {
				}
				try {
					s2 = getKeyName(-22).toUpperCase();
				} catch (IllegalArgumentException e) {
				}
				try {
					s3 = getKeyName(+22).toUpperCase();
				} catch (IllegalArgumentException e) {
				}
				// Names containing "2" are checked before names containing "RIGHT". A code whose
				// lookup threw stays "" and never matches.
				if (s2.indexOf("SOFT") >= 0 && s2.indexOf("2") >= 0)
					return -22;
				if (s1.indexOf("SOFT") >= 0 && s1.indexOf("2") >= 0)
					return -22;
				if (s3.indexOf("SOFT") >= 0 && s3.indexOf("2") >= 0)
					return +22;
				if (s2.indexOf("SOFT") >= 0 && s2.indexOf("RIGHT") >= 0)
					return -21;
				if (s1.indexOf("SOFT") >= 0 && s1.indexOf("RIGHT") >= 0)
					return +22;
				if (s3.indexOf("SOFT") >= 0 && s3.indexOf("RIGHT") >= 0)
					return -22;
			} else if (platform.equals("nokia")) {
				return -7;
			} else if (platform.equals("samsung")) {
				return -7;
			} else if (platform.equals("siemens")) {
				String s;
				// Only code -4 is examined; without a match the method returns 0.
				if ((s = getKeyName(-4).toUpperCase()).indexOf("SOFT") >= 0) {
					if (s.indexOf("4") >= 0)
						return -4;
					else if (s.indexOf("RIGHT") >= 0)
						return -4;
				}
			} else if (platform.equals("SE")) {
				return -7;
			} else if (platform.equals("NA")) {
				for (int i = -125; i <= 125; ++i) {
					if (i == 0)
						++i;
					String s;
					// As in the left-key scan, the first code rejected by getKeyName ends the scan
					// through the outer catch, which here returns -7.
					if ((s = getKeyName(i).toUpperCase()).indexOf("SOFT") >= 0) {
						if (s.indexOf("2") >= 0)
							return i;
						else if (s.indexOf("4") >= 0)
							return i;
						else if (s.indexOf("RIGHT") >= 0)
							return i;
					}
				}
			}
			// Returns 0 when no name matches, unlike findLeftSoftKey, which falls back to -6. Only
			// an exception yields -7 here.
			return 0;
		} catch (Throwable t) {
			return -7;
		}
	}


	protected final void showNotify() {
		running = true;
		if (finished) {
			// finished is cleared before start, so a second showNotify before the loop ends cannot
			// start another thread. Music resumes only when a new thread is started.
			final Thread thread = new Thread(this);
			finished = false;
			thread.start();
			if (music != null) {
				int musicId = currentMusicId;
				// currentMusicId is cleared first, so it no longer holds musicId when playMusic is
				// called with that id.
				currentMusicId = -1;
				playMusic(musicId);
			}
		}
		needsRedraw = true;
	}


	protected final void hideNotify() {
		// The player is stopped but kept, so showNotify can replay currentMusicId. A
		// MediaException from stop is ignored.
		running = false;
		if (music != null) {
			try {
				music.stop();
				return;
			} catch (MediaException e) {
				return;
			}
		}
	}


	/**
	 * Stops music and drops the images in slots 0 to 6.
	 */
	protected final static void releaseResources() {
		stopMusic();
		running = false;
		loadImage(0, null);
		loadImage(1, null);
		loadImage(2, null);
		loadImage(3, null);
		loadImage(5, null);
		loadImage(4, null);
		loadImage(6, null);
		// effects and particles are left null here, whereas resetLevel gives them empty arrays.
		effects = null;
		particles = null;
		bgShift = 0;
	}


	private final static void resetLevel() {
		gameOver = false;
		levelDone = false;
		// specialCodes and itemTable stay null after a reset, while effects and particles get empty
		// arrays.
		specialCodes = null;
		itemTable = null;
		menuShown = false;
		effects = null;
		effects = new int[0][0];
		particles = null;
		particles = new int[0][0];
		// energy is zeroed here, although the field starts at 1200.
		energy = 0;
		helperTarget = -1;
		cooldown = 0;
		bgShift = 0;
		tongueSpeed = 0;
		tongueLength = 0;
		tongueReach = 0;
	}


	private final static void endGame() {
		resetLevel();
		loadImage(6, "/u.png");
		loadImage(2, "/t.png");
		// In state 4, pressing the left soft key while menuState is 0 starts the cheat sequence
		// in keyPressed.
		state = 4;
		playMusic(2);
	}


	protected final void keyPressed(int keyCode) {
		// Any key press while an action is pending only dismisses it and requests a redraw; the
		// key itself is dropped.
		if (pendingAction != -1) {
			pendingAction = -1;
			needsRedraw = true;
			return;
		}

		// While a sequence is in progress every key press is routed here, so no keyState bit is
		// set by presses. A key that does not match the expected step is ignored and does not
		// reset the step.
		if (cheatStep != -1) {
			// cheat sequence after holding the left soft key: up, up, left, right
			final int gameAction = getGameAction(keyCode);

			if (cheatStep == 0 && gameAction == UP) {
				++cheatStep;
			} else if (cheatStep == 1 && gameAction == UP) {
				++cheatStep;
			} else if (cheatStep == 2 && gameAction == LEFT) {
				++cheatStep;
			} else if (cheatStep == 3 && gameAction == RIGHT) {
				// unlockedLevels is assigned again before every saveUnlocks call, so each call
				// starts with 20 whatever the previous call left in it. Pressing RIGHT again at
				// step 3 repeats all eight writes.
				unlockedLevels = 20;
				saveUnlocks(0, 0);
				unlockedLevels = 20;
				saveUnlocks(1, 0);
				unlockedLevels = 20;
				saveUnlocks(1, 1);
				unlockedLevels = 20;
				saveUnlocks(1, 2);
				unlockedLevels = 20;
				saveUnlocks(2, 0);
				unlockedLevels = 20;
				saveUnlocks(2, 1);
				unlockedLevels = 20;
				saveUnlocks(2, 2);
				unlockedLevels = 20;
				saveUnlocks(3, 0);
			}
		} else if (keyCode == rightSoftKey) {
			// The right soft key is tested before any state check, so it sets bit 0x20 in every
			// state.
			keyState |= 1 << 5;
		} else if (state == 4 && keyCode == leftSoftKey
				&& menuState == 0) {
			cheatStep = 0;
		} else if ((state == 1 || state == 3)
				&& keyCode == leftSoftKey) {
			keyState |= 1 << 4;
		} else {
			final int gameAction = getGameAction(keyCode);
			switch (gameAction) {
			case UP: {
				keyState |= 1 << 0;
				return;
			}
			case LEFT: {
				keyState |= 1 << 2;
				return;
			}
			case RIGHT: {
				keyState |= 1 << 3;
				return;
			}
			case DOWN: {
				keyState |= 1 << 1;
				return;
			}
			case FIRE:
			case 53:
				keyState |= 1 << 4;
				return;
			default: {
				// 51 is Canvas.KEY_NUM3, so the 3 key sets the same bit as the right soft key.
				if (keyCode == KEY_NUM3) {
					keyState |= 1 << 5;
				}
			}
			}
		}
	}


	protected final void keyReleased(int keyCode) {
		if (keyCode == rightSoftKey) {
			keyState &= ~(1 << 5);
		} else if (keyCode == leftSoftKey) {
			// Releasing the left soft key clears the fire bit and abandons any cheat sequence, so
			// the sequence must be entered while that key is held.
			keyState &= ~(1 << 4);
			cheatStep = -1;
		} else {
			final int gameAction = getGameAction(keyCode);
			switch (gameAction) {
			case UP: {
				keyState &= ~(1 << 0);
				break;
			}
			case LEFT: {
				keyState &= ~(1 << 2);
				break;
			}
			case RIGHT: {
				keyState &= ~(1 << 3);
				break;
			}
			case DOWN: {
				keyState &= ~(1 << 1);
				break;
			}
			case FIRE:
				keyState &= ~(1 << 4);
				break;
			default: {
				if (keyCode == KEY_NUM3) {
					keyState &= ~(1 << 5);
				}
			}
			}
		}
		// Any release resets lastInputTime, whichever key it was.
		lastInputTime = 0L;
	}


   public final void run() {
      try {
         while(running) {
            // now also stamps key repeats on the language page.
            now = System.currentTimeMillis();
            ++frameCounter;

            switch(state) {
               case 0:
                  if (needsRedraw) {
                     needsRedraw = false;
                     if (bgShift == bgShiftTarget) {
                        graphics.setClip(0, 0, 128, 128);
                        graphics.drawImage(backgroundImage, 0, 0, 20);
                     } else if (bgShift > 0) {
                        graphics.setClip(0, 0, bgShift, 128);
                        graphics.drawImage(bgAltImage, 0, 0, 20);
                        graphics.setClip(bgShift, 0, 128 - bgShift, 128);
                        graphics.drawImage(backgroundImage, bgShift, 0, 20);
                     } else {
                        graphics.setClip(128 + bgShift, 0, -bgShift, 128);
                        graphics.drawImage(bgAltImage, 0, 0, 20);
                        graphics.setClip(0, 0, 128 + bgShift, 128);
                        graphics.drawImage(backgroundImage, bgShift, 0, 20);
                     }

                     drawGecko();

                     // Counting down from the last entry draws index 0 on top. An empty array
                     // starts at -1 and draws nothing.
                     for(loopIndex = particles.length - 1; loopIndex != -1; --loopIndex) {
                        graphics.setClip(particles[loopIndex][0], particles[loopIndex][1], 16, 12);
                        // Sprite-sheet cell: the clip is the 16x12 cell on screen, and the sheet
                        // is shifted so field 3 picks the column (times 16) and field 6 the row
                        // (times 12) below an 18-pixel top. Field 3 = 2 and field 6 = 1 shift the
                        // sheet by 32 and 30.
                        graphics.drawImage(spriteSheet, particles[loopIndex][0] - (particles[loopIndex][3] << 4), particles[loopIndex][1] - 18 - particles[loopIndex][6] * 12, 20);
                     }

                     for(loopIndex = itemTable.length - 1; loopIndex != -1; --loopIndex) {
                        charIndex = itemTable[loopIndex][2] - 12;
                        offsetX = itemTable[loopIndex][3] - 12;
                        loopIndex2 = itemTable[loopIndex][0];
                        if (itemTable[loopIndex][8] > 0) {
                           // With the default spawnInterval of 25, the quotient is below 5 only when
                           // field 8 is 6 or more (25/6 = 4). Larger values draw the smaller
                           // 16-pixel cut-outs, and 1 to 5 draw the taller ones. The check above
                           // keeps the divisor above zero.
                           if (spawnInterval / itemTable[loopIndex][8] < 5) {
                              if (loopIndex2 < 5) {
                                 graphics.setClip(itemTable[loopIndex][2] - 8, itemTable[loopIndex][3] - 8, 16, 16);
                                 graphics.drawImage(itemImage, itemTable[loopIndex][2] - 8 - 48, itemTable[loopIndex][3] - 8 - 50 - (loopIndex2 << 4), 20);
                              } else {
                                 graphics.setClip(itemTable[loopIndex][2] - 4, itemTable[loopIndex][3] - 8, 9, 16);
                                 graphics.drawImage(itemImage, itemTable[loopIndex][2] - 4 - 58, itemTable[loopIndex][3] - 8 - 24, 20);
                              }
                           } else if (loopIndex2 >= 5) {
                              graphics.setClip(itemTable[loopIndex][2] - 7, itemTable[loopIndex][3] - 12, 14, 24);
                              graphics.drawImage(itemImage, itemTable[loopIndex][2] - 7 - 58, itemTable[loopIndex][3] - 12, 20);
                           } else {
                              graphics.setClip(charIndex, offsetX, 24, 24);
                              // Types sit in a two-column grid of 24-pixel cells. Type 3 takes
                              // column 1, row 1, so the sheet is shifted by 24 on both axes.
                              graphics.drawImage(itemImage, charIndex - (loopIndex2 & 1) * 24, offsetX - (loopIndex2 >> 1) * 24, 20);
                           }
                        } else {
                           graphics.setClip(charIndex, offsetX, 24, 24);
                           // While the bonus timer runs, its bit 1 flips every two counts between
                           // the normal sprite and the column at x 72, making items flash. With
                           // the timer at 0 the bit is clear.
                           if (loopIndex2 < 5 && (bonusTimer & 2) != 0) {
                              graphics.drawImage(itemImage, charIndex - 72, offsetX - loopIndex2 * 24, 20);
                           } else {
                              graphics.drawImage(itemImage, charIndex - (loopIndex2 & 1) * 24, offsetX - (loopIndex2 >> 1) * 24, 20);
                           }
                        }
                     }

                     if (helperVisible) {
                        graphics.setClip(helperX - 12, helperY - 12, 24, 24);
                        graphics.drawImage(itemImage, helperX - 12 - 24, helperY - 12 - 168, 20);
                     }

                     drawGauge();

                     // Slots stack upward from y 83 in 13-pixel steps. charIndex is the full column
                     // height: 78 for the default counterLimit of 6.
                     charIndex = counterLimit * 13;
                     offsetX = 83;

                     // Collected slots, or the bonus bar while the bonus timer runs
                     if (bonusTimer == 0) {
                        // Empty slots are drawn from chainCount up to counterLimit, then filled slots,
                        // all shown as chainType.
                        for(loopIndex = chainCount; loopIndex < counterLimit; ++loopIndex) {
                           graphics.setClip(114, offsetX + 3 - loopIndex * 13, 9, 9);
                           graphics.drawImage(spriteSheet, 2, offsetX + 3 - loopIndex * 13 - 16, 20);
                        }

                        for(loopIndex = 0; loopIndex < chainCount; ++loopIndex) {
                           graphics.setClip(110, offsetX - loopIndex * 13, 16, 16);
                           graphics.drawImage(itemImage, 62, offsetX - loopIndex * 13 - 50 - (chainType << 4), 20);
                        }
                     } else {
                        // Bar length scales bonusTimer against the slot column height minus one
                        // slot, then subtracts 32 so the loop below can tile it in 32-pixel
                        // pieces. With counterLimit 6 (charIndex 78) and bonusTimerMax 200, a full timer
                        // gives 200*65/200-32 = 33 and a timer of 100 gives 0. Multiplying before
                        // dividing keeps small timers from rounding down to nothing.
                        loopIndex = bonusTimer * (charIndex - 13) / bonusTimerMax - 32;
                        graphics.setClip(110, offsetX, 16, 16);
                        if ((bonusTimer & 2) != 0) {
                           graphics.drawImage(itemImage, 110 - (chainType << 4), offsetX - 192, 20);
                        } else {
                           graphics.drawImage(itemImage, 62, offsetX - 50 - (chainType << 4), 20);
                        }

                        offsetX -= 32;

                        while(loopIndex >= 0) {
                           graphics.setClip(116, offsetX - loopIndex, 5, 32);
                           graphics.drawImage(spriteSheet, -7, offsetX - loopIndex, 20);
                           loopIndex -= 32;
                        }

                        if ((loopIndex & 31) != 0) {
                           graphics.setClip(116, offsetX - loopIndex, 5, 32 + loopIndex);
                           graphics.drawImage(spriteSheet, -7, offsetX - loopIndex, 20);
                        }
                     }

                     // Bottom row of slots, 15 pixels apart. slotTypes holds 5 entries, so
                     // comboCap must stay at 5 or less.
                     for(loopIndex = 0; loopIndex < comboCap; ++loopIndex) {
                        graphics.setClip(loopIndex * 15, 108, 16, 16);
                        graphics.drawImage(itemImage, loopIndex * 15 - 48, 58 - (slotTypes[loopIndex] << 4), 20);
                        if (loopIndex < storedBonus) {
                           graphics.drawImage(spriteSheet, loopIndex * 15 - 96, 92, 20);
                        }
                     }

                     drawLevelLabel();

                     // An effect is drawn only once field 5 is 0. Field 0 picks the kind: 0 a
                     // number, 4 a text from texts, 3 a small image. Field 4, masked to 0-7, is
                     // passed on to the text drawing.
                     for(loopIndex = effects.length - 1; loopIndex != -1; --loopIndex) {
                        if (effects[loopIndex][5] == 0) {
                           if (effects[loopIndex][0] == 0) {
                              drawText(new StringBuffer().append("").append(effects[loopIndex][1]).toString(), effects[loopIndex][2], effects[loopIndex][3], false, effects[loopIndex][4] & 7);
                           } else if (effects[loopIndex][0] == 4) {
                              drawBytesWave(texts[effects[loopIndex][1]], effects[loopIndex][2], effects[loopIndex][3], true, effects[loopIndex][4] & 7);
                           } else if (effects[loopIndex][0] == 3) {
                              graphics.setClip(effects[loopIndex][2], effects[loopIndex][3], 8, 8);
                              graphics.drawImage(spriteSheet, effects[loopIndex][2] - 112, effects[loopIndex][3] - 64, 20);
                           }
                        }
                     }

                     // Only one overlay is drawn: game over takes precedence over the menu, and
                     // the menu over the dialog.
                     if (gameOver) {
                        drawGameOver();
                     } else if (menuShown) {
                        drawPauseMenu();
                     } else if (helpVisible) {
                        drawHelpBox();
                     }

                     this.flushGraphics();
                  }

                  // Every eighth frame, about every 200 ms, the blink countdown advances and a
                  // redraw is forced even when nothing else changed.
                  if ((frameCounter & 7L) == 0L) {
                     if (blinkTimer == 0) {
                        blinkTimer = 1 + randomInt(15);
                     } else {
                        --blinkTimer;
                     }

                     needsRedraw = true;
                  }

                  // The slide advances every second frame until it reaches bgShiftTarget.
                  if (bgShift != bgShiftTarget && (frameCounter & 1L) == 0L) {
                     updateBackgroundSlide();
                  }

                  // An open menu or dialog freezes play; only its own update runs this frame.
                  if (menuShown) {
                     updatePauseMenu();
                     break;
                  }

                  if (helpVisible) {
                     updateHelpBox();
                     break;
                  }

                  // After game over, objects and particles keep moving every second frame, but no
                  // input is taken.
                  if (gameOver) {
                     if ((++tickCounter & 1) == 1) {
                        updateEffects();
                        updateParticles();
                        needsRedraw = true;
                     }

                     updateGameOver();
                     break;
                  }

                  // Input is read only while the gecko is at rest and no tongue or cooldown
                  // runs. Each press therefore moves one 8-pixel step, and a held key repeats only
                  // after the previous step ends.
                  if (playerTargetX == playerX && tongueSpeed == 0 && cooldown == 0) {
                     if ((keyState & 4) != 0) {
                        // Passing the margin on the left snaps the target to 11; the right side
                        // snaps to 117.
                        if ((playerTargetX -= 8) < boardX) {
                           playerTargetX = 11;
                        }

                        direction = 2;
                        if (bonusTimer == 0) {
                           // Each step costs 5 energy and each action 10, except while the bonus
                           // timer runs. Energy never goes below 0, and at 0 the gecko moves at
                           // half speed.
                           energy -= 5;
                        }

                        if (energy < 0) {
                           energy = 0;
                        }
                     } else if ((keyState & 8) != 0) {
                        if ((playerTargetX += 8) > 128 - boardX) {
                           playerTargetX = 117;
                        }

                        direction = 1;
                        if (bonusTimer == 0) {
                           energy -= 5;
                        }

                        if (energy < 0) {
                           energy = 0;
                        }
                     } else if (direction != 0) {
                        direction = 0;
                        // Picks a standing frame: a walk frame from 0 to 3 becomes 4, and any
                        // other becomes 0.
                        walkFrame = walkFrame < 4 ? 4 : 0;
                     }

                     if ((keyState & 2) != 0) {
                        if (bonusTimer == 0) {
                           energy -= 10;
                        }

                        if (energy < 0) {
                           energy = 0;
                        }

                        findTarget(false);
                        if (hitIndex != -1 && itemTable[hitIndex][0] < 5) {
                           spawnParticles(itemTable[hitIndex][2], itemTable[hitIndex][3], 3, 12, itemTable[hitIndex][0]);
                        }

                        // Cleared so one press acts once.
                        keyState &= ~2;
                     } else if ((keyState & 1) != 0) {
                        if (bonusTimer == 0) {
                           energy -= 10;
                        }

                        if (energy < 0) {
                           energy = 0;
                        }

                        findTarget(true);
                        if (hitIndex != -1) {
                           // Hitting the object the helper is heading for does not collect it.
                           // Field 9 becomes 2 so the helper will not pick it again. hitIndex is
                           // cleared so the helper code below does not react to it.
                           if (hitIndex == helperTarget) {
                              helperTarget = -1;
                              helperWait = -1;
                              helperSparkle = 5;
                              itemTable[hitIndex][9] = 2;
                              hitIndex = -1;
                           } else {
                              // Type and position are read for the slot and the popup before
                              // removeObject, after which hitIndex no longer refers to this
                              // object.
                              collectObject(itemTable[hitIndex][0], itemTable[hitIndex][2], itemTable[hitIndex][3], true);
                              spawnParticles(itemTable[hitIndex][2], itemTable[hitIndex][3] + 8, 3, 12, itemTable[hitIndex][0]);
                              removeObject(hitIndex);
                           }
                        }
                     }
                  }

                  // Opening the menu resets its timer and cursor. The bit is cleared so the menu
                  // key acts once.
                  if ((keyState & 32) != 0) {
                     menuShown = true;
                     slideOffset = 80;
                     menuState = 0;
                     needsRedraw = true;
                     keyState &= ~32;
                  }

                  if (playerTargetX != playerX) {
                     if (playerTargetX < playerX) {
                        // Moves 4 pixels per frame, or 2 once energy is empty, so an 8-pixel step
                        // takes 2 or 4 frames. The check below stops the gecko on the target when
                        // the remaining distance is not a multiple of the speed.
                        playerX -= energy == 0 ? 2 : 4;
                        if (playerTargetX > playerX) {
                           playerX = playerTargetX;
                        }
                     } else {
                        playerX += energy == 0 ? 2 : 4;
                        if (playerTargetX < playerX) {
                           playerX = playerTargetX;
                        }
                     }

                     if (++walkFrame > 7) {
                        walkFrame = 0;
                     }

                     needsRedraw = true;
                  }

                  // Even ticks run timers, spawning and the helper; odd ticks move objects and
                  // particles. Each half therefore runs every second frame.
                  switch(++tickCounter & 1) {
                     case 0:
                        if (bonusTimer > 0) {
                           // endBonus runs only on the tick the timer reaches 0.
                           if (--bonusTimer == 0) {
                              endBonus();
                           }

                           // During the bonus the screen is redrawn on every other count, which
                           // drives the flashing.
                           if ((bonusTimer & 1) == 0) {
                              needsRedraw = true;
                           }
                        }

                        // The clock runs only while freezeTimer is 0, so a pending delay pauses it.
                        // This branch runs every second frame, so the default 1920 lasts at least
                        // 1920 * 2 * 25 ms = 96 s.
                        if (freezeTimer == 0) {
                           updateItems();
                           --progress;
                        } else if (--freezeTimer < 0) {
                           freezeTimer = 0;
                        }

                        // The helper walks to an uncollected object, waits there, then returns home
                        if (helperVisible) {
                           if (helperSparkle > 0) {
                              --helperSparkle;
                              addEffect(3, 0, helperX, helperY, 0, 2, 10);
                           }

                           if (helperReturning) {
                              helperX += helperDx;
                              helperY += helperDy;
                              if (helperDx <= 0 && helperX <= helperHomeX || helperDx >= 0 && helperX >= helperHomeX) {
                                 helperX = helperHomeX;
                              }

                              if (helperDy <= 0 && helperY <= helperHomeY || helperDy >= 0 && helperY >= helperHomeY) {
                                 helperY = helperHomeY;
                              }

                              if (helperX == helperHomeX && helperY == helperHomeY) {
                                 helperReturning = false;
                              }
                              break;
                           }

                           if (helperTarget == -1) {
                              helperWait = -1;
                              if (itemTable.length > 0) {
                                 helperTarget = 0;
                                 // Takes the first object the helper has not marked yet (field 9
                                 // still 0) whose type is below 5. If there is none, the helper
                                 // walks back to (64, 64).
                                 while(helperTarget < itemTable.length && (itemTable[helperTarget][9] != 0 || itemTable[helperTarget][0] >= 5)) {
                                    ++helperTarget;
                                 }

                                 if (helperTarget < itemTable.length) {
                                    aimHelper(itemTable[helperTarget][2], itemTable[helperTarget][3]);
                                    // With no step the helper could never arrive, so the target is
                                    // dropped and chosen again on a later tick.
                                    if (helperDx == 0 && helperDy == 0) {
                                       helperTarget = -1;
                                    }
                                    break;
                                 }

                                 helperTarget = -1;
                                 helperReturning = true;
                                 helperHomeX = 64;
                                 helperHomeY = 64;
                                 aimHelper(helperHomeX, helperHomeY);
                              }
                              break;
                           }

                           // While waiting, the helper follows the object's position. After 40
                           // even ticks (about 2 s) it marks the object with 1 so it is never
                           // chosen again, and sparkles.
                           if (helperWait > -1) {
                              helperX = itemTable[helperTarget][2];
                              helperY = itemTable[helperTarget][3];
                              if (--helperWait == -1) {
                                 helperSparkle = 5;
                                 itemTable[helperTarget][9] = 1;
                                 helperTarget = -1;
                              }
                              break;
                           }

                           if (helperX == itemTable[helperTarget][2] && helperY == itemTable[helperTarget][3] || helperDx == 0 && helperDy == 0) {
                              break;
                           }

                           // The target can move, so the step is recomputed. This happens only
                           // while bit 1 of progress is clear, which is two of every four clock
                           // values.
                           if ((progress & 2) == 0) {
                              aimHelper(itemTable[helperTarget][2], itemTable[helperTarget][3]);
                           }

                           helperX += helperDx;
                           helperY += helperDy;
                           // Each axis snaps to the target once a step would pass it, because the
                           // step rarely divides the distance exactly.
                           if (helperDx <= 0 && helperX <= itemTable[helperTarget][2] || helperDx >= 0 && helperX >= itemTable[helperTarget][2]) {
                              helperX = itemTable[helperTarget][2];
                           }

                           if (helperDy <= 0 && helperY <= itemTable[helperTarget][3] || helperDy >= 0 && helperY >= itemTable[helperTarget][3]) {
                              helperY = itemTable[helperTarget][3];
                           }

                           // The player hit this object on this frame, so the helper gives it up.
                           if (helperTarget == hitIndex) {
                              helperTarget = -1;
                              break;
                           }

                           if (helperX == itemTable[helperTarget][2] && helperY == itemTable[helperTarget][3]) {
                              helperWait = 40;
                           }
                        }
                        break;
                     case 1:
                        updateEffects();
                        updateParticles();
                        // A moving tongue holds the cooldown where it is.
                        if (tongueSpeed != 0) {
                           updateTongue();
                           needsRedraw = true;
                           break;
                        }

                        if (cooldown > 0) {
                           --cooldown;
                        }
                        break;
                     default:
                        break;
                  }

                  if (progress <= 0) {
                     gameOver = true;
                  }

                  if (levelDone) {
                     levelDone = false;
                     // Advances while another level exists, and the break skips setting gameOver.
                     // After the last level the game ends.
                     if (levelIndex + 1 < levelConfigs.length) {
                        ++levelIndex;
                        addEffect(4, 26, 64, 64, 0, -1, 30);
                        if (collectBackground == -1) {
                           bgShiftTarget = -20;
                           bgShiftSpeed = 20;
                           bgShift = 128;
                           bgAltImage = backgroundImage;
                           setBackground(collectBackground);
                        }

                        loadLevelConfig();
                        break;
                     }

                     gameOver = true;
                  }
                  break;

               case 1:
                  if (needsRedraw) {
                     needsRedraw = false;
                     drawSortView();
                     if (gameOver) {
                        drawGameOver();
                     } else if (menuShown) {
                        drawPauseMenu();
                     } else if (helpVisible) {
                        drawHelpBox();
                     }

                     this.flushGraphics();
                  }

                  if ((frameCounter & 7L) == 0L) {
                     if (blinkTimer == 0) {
                        blinkTimer = 1 + randomInt(15);
                     } else {
                        --blinkTimer;
                     }

                     needsRedraw = true;
                  }

                  if (menuShown) {
                     updatePauseMenu();
                     break;
                  }

                  if (helpVisible) {
                     updateHelpBox();
                     break;
                  }

                  // In this mode game over waits until tongue and row drop have finished and
                  // energy is 0, so pending animations end first.
                  if (gameOver && tongueSpeed == 0 && dropState == 0 && energy == 0) {
                     if ((++tickCounter & 1) == 1) {
                        updateEffects();
                        updateParticles();
                        needsRedraw = true;
                     }

                     updateGameOver();
                     break;
                  }

                  if (playerTargetX == playerX && tongueSpeed == 0 && cooldown == 0) {
                     if ((keyState & 4) != 0) {
                        if ((playerTargetX -= 8) < boardX) {
                           playerTargetX = boardX;
                        }

                        direction = 2;
                     } else if ((keyState & 8) != 0) {
                        if ((playerTargetX += 8) > 128 - boardX) {
                           playerTargetX = 128 - boardX;
                        }

                        direction = 1;
                     } else if ((keyState & 2) != 0 && dropState == 0 && !levelDone) {
                        findTarget(true);
                        if (hitIndex != -1) {
                           spawnParticles(itemTable[hitIndex][2], itemTable[hitIndex][3] + 8, 2, 12, itemTable[hitIndex][0]);
                           tongueLength = tongueReach;
                        }

                        needsRedraw = true;
                        keyState &= ~2;
                     } else if ((keyState & 1) != 0 && dropState == 0 && !levelDone) {
                        findTarget(true);
                        if (hitIndex != -1) {
                           if (firstColumn == -1) {
                              // Objects sit in 8-pixel columns starting at boardX; with a
                              // margin of 16, an object at x 44 lies in column (44-16)/8 = 3. The
                              // first press records a column and the second swaps with it unless
                              // both are the same. Both are cleared afterwards.
                              firstColumn = (itemTable[hitIndex][2] - boardX) / 8;
                           } else {
                              secondColumn = (itemTable[hitIndex][2] - boardX) / 8;
                              if (firstColumn != secondColumn) {
                                 swapColumns(firstColumn, secondColumn);
                                 markMatches();
                              }

                              secondColumn = -1;
                              firstColumn = -1;
                           }

                           tongueLength = tongueReach;
                           hitIndex = -1;
                        }

                        needsRedraw = true;
                        keyState &= ~1;
                     } else if ((keyState & 16) != 0 && dropState == 0) {
                        // Key 16 spends one stored bonus. With none left it does nothing, but the
                        // bit is still cleared.
                        if (storedBonus > 0) {
                           --storedBonus;
                           removeRandomType();
                        }

                        needsRedraw = true;
                        keyState &= ~16;
                     } else if (direction != 0) {
                        direction = 0;
                        walkFrame = walkFrame < 4 ? 4 : 0;
                     }
                  }

                  if ((keyState & 32) != 0) {
                     menuShown = true;
                     slideOffset = 80;
                     menuState = 0;
                     needsRedraw = true;
                     keyState &= ~32;
                  }

                  if (playerTargetX != playerX) {
                     if (playerTargetX < playerX) {
                        playerX -= 2;
                        if (playerTargetX > playerX) {
                           playerX = playerTargetX;
                        }
                     } else {
                        playerX += 2;
                        if (playerTargetX < playerX) {
                           playerX = playerTargetX;
                        }
                     }

                     if (++walkFrame > 7) {
                        walkFrame = 0;
                     }

                     needsRedraw = true;
                  }

                  switch(++tickCounter & 1) {
                     case 0:
                        if (--progress <= 0) {
                           gameOver = true;
                        }

                        // A dropState of -1 asks for a row drop, which starts only when no
                        // tongue runs.
                        if (tongueSpeed == 0 && dropState == -1) {
                           updateGrid();
                        }

                        if (energy != 0) {
                           drainFinishedGoals();
                        }

                        needsRedraw = true;
                        break;
                     case 1:
                        updateEffects();
                        updateParticles();
                        if (tongueSpeed != 0) {
                           updateTongue();
                           needsRedraw = true;
                           break;
                        }

                        if (cooldown > 0) {
                           --cooldown;
                           needsRedraw = true;
                        }
                        break;
                     default:
                        break;
                  }

                  if (levelDone && tongueSpeed == 0 && dropState == 0 && energy == 0) {
                     gameOver = true;
                  }
                  break;

               case 2:
                  if (needsRedraw) {
                     needsRedraw = false;
                     drawSwapView();
                     if (gameOver) {
                        drawGameOver();
                     } else if (menuShown) {
                        drawPauseMenu();
                     } else if (helpVisible) {
                        drawHelpBox();
                     }

                     this.flushGraphics();
                  }

                  if ((frameCounter & 7L) == 0L) {
                     if (blinkTimer == 0) {
                        blinkTimer = 1 + randomInt(15);
                     } else {
                        --blinkTimer;
                     }

                     needsRedraw = true;
                  }

                  if (menuShown) {
                     updatePauseMenu();
                     break;
                  }

                  if (helpVisible) {
                     updateHelpBox();
                     break;
                  }

                  if (gameOver && tongueSpeed == 0 && dropState == 0) {
                     if ((++tickCounter & 1) == 1) {
                        updateEffects();
                        updateParticles();
                        needsRedraw = true;
                     }

                     updateGameOver();
                     break;
                  }

                  if (playerTargetX == playerX && dropState == 0 && tongueSpeed == 0 && cooldown == 0) {
                     if ((keyState & 4) != 0) {
                        if ((playerTargetX -= 8) < boardX) {
                           playerTargetX = boardX;
                        }

                        direction = 2;
                     } else if ((keyState & 8) != 0) {
                        if ((playerTargetX += 8) > 128 - boardX) {
                           playerTargetX = 128 - boardX;
                        }

                        direction = 1;
                     } else if ((keyState & 2) != 0) {
                        findTarget(true);
                        if (hitIndex != -1) {
                           spawnParticles(itemTable[hitIndex][2], itemTable[hitIndex][3] + 8, 2, 12, itemTable[hitIndex][0]);
                           // Both a single action and a swap of two different columns count as
                           // moves. Selecting the same column twice does not.
                           ++score;
                           updateScoreText();
                           tongueLength = tongueReach;
                        }

                        keyState &= ~2;
                     } else if ((keyState & 1) != 0) {
                        findTarget(true);
                        if (hitIndex != -1) {
                           if (firstColumn == -1) {
                              firstColumn = (itemTable[hitIndex][2] - boardX) / 8;
                           } else {
                              secondColumn = (itemTable[hitIndex][2] - boardX) / 8;
                              if (firstColumn != secondColumn) {
                                 swapColumns(firstColumn, secondColumn);
                                 ++score;
                                 updateScoreText();
                                 markMatches();
                              }

                              secondColumn = -1;
                              firstColumn = -1;
                           }

                           tongueLength = tongueReach;
                           hitIndex = -1;
                        }

                        keyState &= ~1;
                     } else if (direction != 0) {
                        direction = 0;
                        walkFrame = walkFrame < 4 ? 4 : 0;
                     }
                  }

                  if ((keyState & 32) != 0) {
                     menuShown = true;
                     slideOffset = 80;
                     menuState = 0;
                     needsRedraw = true;
                     keyState &= ~32;
                  }

                  if (playerTargetX != playerX) {
                     if (playerTargetX < playerX) {
                        playerX -= 4;
                        if (playerTargetX > playerX) {
                           playerX = playerTargetX;
                        }
                     } else {
                        playerX += 4;
                        if (playerTargetX < playerX) {
                           playerX = playerTargetX;
                        }
                     }

                     if (++walkFrame > 7) {
                        walkFrame = 0;
                     }

                     needsRedraw = true;
                  }

                  switch(++tickCounter & 1) {
                     case 0:
                        if (tongueSpeed == 0 && dropState == -1) {
                           updateGrid();
                        }

                        needsRedraw = true;
                        break;
                     case 1:
                        updateEffects();
                        updateParticles();
                        if (tongueSpeed != 0) {
                           updateTongue();
                           needsRedraw = true;
                           break;
                        }

                        if (cooldown > 0) {
                           --cooldown;
                           needsRedraw = true;
                        }
                        break;
                     default:
                        break;
                  }

                  // This mode has one round, so finishing it ends the game.
                  if (levelDone) {
                     gameOver = true;
                  }
                  break;

               case 3:
                  if (needsRedraw) {
                     needsRedraw = false;
                     drawCatchView();
                     if (gameOver) {
                        drawGameOver();
                     } else if (menuShown) {
                        drawPauseMenu();
                     } else if (helpVisible) {
                        drawHelpBox();
                     }

                     this.flushGraphics();
                  }

                  if (bgShift != bgShiftTarget && (frameCounter & 1L) == 0L) {
                     updateBackgroundSlide();
                  }

                  if (menuShown) {
                     updatePauseMenu();
                     break;
                  }

                  if (helpVisible) {
                     updateHelpBox();
                     break;
                  }

                  if (gameOver) {
                     if ((++tickCounter & 1) == 1) {
                        updateEffects();
                        updateParticles();
                        needsRedraw = true;
                     }

                     updateGameOver();
                     break;
                  }

                  if (playerTargetX == playerX && tongueSpeed == 0 && cooldown == 0) {
                     // Key 16 starts a bonus of 100 ticks, if one is stored. The bonus counts down
                     // on odd ticks.
                     if ((keyState & 16) != 0) {
                        if (storedBonus > 0) {
                           --storedBonus;
                           bonusTimer = 100;
                        }

                        keyState &= ~16;
                     }

                     if ((keyState & 4) != 0) {
                        // Steps here are 22 pixels, clamped to the margins.
                        if ((playerTargetX -= 22) < boardX) {
                           playerTargetX = boardX;
                        }

                        direction = 2;
                     } else if ((keyState & 8) != 0) {
                        if ((playerTargetX += 22) > 128 - boardX) {
                           playerTargetX = 128 - boardX;
                        }

                        direction = 1;
                     } else if (direction != 0) {
                        direction = 0;
                        walkFrame = walkFrame < 4 ? 4 : 0;
                     }

                     if ((keyState & 2) != 0) {
                        findTarget(true);
                        if (hitIndex != -1) {
                           // Type 11 cannot be caught: the hit is dropped and the tongue reset to
                           // 32.
                           if (itemTable[hitIndex][0] != 11) {
                              tongueLength = tongueReach;
                              catchObject(itemTable[hitIndex][0], itemTable[hitIndex][2], itemTable[hitIndex][3]);
                              spawnParticles(itemTable[hitIndex][2], itemTable[hitIndex][3] + 8, 4, 12, itemTable[hitIndex][0]);
                           } else {
                              hitIndex = -1;
                              tongueReach = 32;
                              tongueLength = 32;
                           }
                        }

                        keyState &= ~2;
                     }
                  }

                  if ((keyState & 32) != 0) {
                     menuShown = true;
                     slideOffset = 80;
                     menuState = 0;
                     needsRedraw = true;
                     keyState &= ~32;
                  }

                  if (playerTargetX != playerX) {
                     if (playerTargetX < playerX) {
                        playerX -= 4;
                        if (playerTargetX > playerX) {
                           playerX = playerTargetX;
                        }
                     } else {
                        playerX += 4;
                        if (playerTargetX < playerX) {
                           playerX = playerTargetX;
                        }
                     }

                     if (++walkFrame > 7) {
                        walkFrame = 0;
                     }

                     needsRedraw = true;
                  }

                  if ((frameCounter & 7L) == 0L) {
                     if (blinkTimer == 0) {
                        blinkTimer = 1 + randomInt(15);
                     } else {
                        --blinkTimer;
                     }

                     needsRedraw = true;
                  }

                  switch(++tickCounter & 1) {
                     case 0:
                        updateItems();
                        needsRedraw = true;
                        break;
                     case 1:
                        updateEffects();
                        updateParticles();
                        if (bonusTimer > 0) {
                           --bonusTimer;
                           needsRedraw = true;
                        }

                        if (tongueSpeed != 0) {
                           updateTongue();
                           needsRedraw = true;
                           break;
                        }

                        if (cooldown > 0) {
                           --cooldown;
                           needsRedraw = true;
                        }
                        break;
                     default:
                        break;
                  }

                  if (levelDone) {
                     levelDone = false;
                     if (levelIndex + 1 < catchLevels.length) {
                        ++levelIndex;
                        addEffect(4, 26, 64, 64, 0, -1, 20);
                        if (catchBackground == -1) {
                           bgShiftTarget = -20;
                           bgShiftSpeed = 20;
                           bgShift = 128;
                           bgAltImage = backgroundImage;
                           setBackground(catchBackground);
                        }

                        loadCatchLevel();
                        break;
                     }

                     gameOver = true;
                  }
                  break;

               case 4:
                  if (needsRedraw) {
                     needsRedraw = false;
                     drawMainMenu();
                     this.flushGraphics();
                  }

                  updateMainMenu();
                  break;

               case 16:
                  // Language selection (page 0) and sound selection (page 1)
                  if (needsRedraw) {
                     needsRedraw = false;
                     graphics.setClip(0, 0, 128, 128);
                     graphics.drawImage(backgroundImage, 0, 0, 20);
                     if (menuColumn == 0) {
                        drawFrame(-6, 18, 140, 64);
                     } else {
                        drawFrame(9, 18, 110, 64);
                     }

                     if (menuColumn == 0) {
                        drawText(languageNames[menuRow], 64, 18, true, animFrame);
                     } else {
                        drawBytesWave(texts[43], 64, 18, true, animFrame);
                     }

                     if (menuColumn == 0) {
                        drawText(languageNames[5 + menuRow], 64, 42, true, -1);
                        drawCursor(4 + waveOffsets[animFrame], 22, 3);
                        drawCursor(108 - waveOffsets[animFrame], 22, 2);
                     } else {
                        graphics.setClip(40, 42 + (menuRow == 0 ? waveOffsets[animFrame] : 0), 16, 16);
                        graphics.drawImage(spriteSheet, -56, 26 + (menuRow == 0 ? waveOffsets[animFrame] : 0), 20);
                        graphics.setClip(72, 42 + (menuRow == 1 ? waveOffsets[animFrame] : 0), 16, 16);
                        graphics.drawImage(spriteSheet, -8, 26 + (menuRow == 1 ? waveOffsets[animFrame] : 0), 20);
                     }

                     graphics.setClip(0, 73, 128, 55);
                     graphics.drawImage(bgAltImage, 0, 73, 20);
                     this.flushGraphics();
                  }

                  if ((frameCounter & 1L) == 0L) {
                     if (++animFrame > 7) {
                        animFrame = 0;
                     }

                     needsRedraw = true;
                  }

                  // Direction and action keys repeat no faster than every 250 ms, timed against
                  // now. Only left and right change the selection, wrapping over 0-4 on the
                  // language page and 0-1 on the sound page.
                  if ((keyState & 15) != 0 && now - lastInputTime > 250L) {
                     if ((keyState & 4) != 0) {
                        if (--menuRow < 0) {
                           menuRow = menuColumn == 0 ? 4 : 1;
                        }

                        needsRedraw = true;
                     } else if ((keyState & 8) != 0) {
                        ++menuRow;
                        if (menuColumn == 1 && menuRow > 1 || menuRow > 4) {
                           menuRow = 0;
                        }
                     }

                     lastInputTime = now;
                     needsRedraw = true;
                     break;
                  }

                  if ((keyState & 16) != 0) {
                     if (menuColumn == 0) {
                        // Stores the chosen language, saves options and reloads texts, then moves
                        // to the sound page with selection 1 preselected.
                        language = (byte) menuRow;
                        menuColumn = 1;
                        menuRow = 1;
                        saveOptions();
                        loadTexts();
                        loadHelpTexts();
                     } else {
                        menuColumn = 0;
                        state = 32;
                        // The loading bar reads progress as progress out of timeMax 55.
                        loadStep = 0;
                        timeMax = 55;
                        progress = 0;
                        // Selection 1 on the sound page mutes by setting volume to 0, and this is
                        // saved before loading begins.
                        if (menuRow == 1) {
                           volume = 0;
                        }

                        saveOptions();
                        graphics.setClip(0, 0, 128, 128);
                        graphics.drawImage(backgroundImage, 0, 0, 20);
                        (new Thread(loader)).start();
                     }

                     needsRedraw = true;
                     keyState &= ~16;
                  }
                  break;

               case 32:
                  // Loading progress bar
                  if (needsRedraw) {
                     needsRedraw = false;
                     graphics.setClip(32, 112, 16, 9);
                     graphics.drawImage(spriteSheet, -96, 96, 20);
                     graphics.setClip(48, 112, 16, 9);
                     graphics.drawImage(spriteSheet, -80, 96, 20);
                     graphics.setClip(64, 112, 16, 9);
                     graphics.drawImage(spriteSheet, -64, 96, 20);
                     graphics.setClip(80, 112, 16, 9);
                     graphics.drawImage(spriteSheet, -48, 96, 20);
                     graphics.setClip(30, 112, 2, 9);
                     graphics.drawImage(spriteSheet, -82, 96, 20);
                     graphics.setClip(96, 112, 2, 9);
                     graphics.drawImage(spriteSheet, -23, 96, 20);

                     // Maps progress onto a 64-pixel bar starting at x 32, shifted by -32 to match
                     // its two 32-pixel pieces. progress 0 gives -32, and progress equal to
                     // timeMax (55) gives 64*55/55-32 = 32.
                     loopIndex = (progress << 6) / timeMax - 32;
                     if (loopIndex >= 0) {
                        graphics.setClip(32 + loopIndex, 114, 32, 5);
                        graphics.drawImage(spriteSheet, 32 + loopIndex - 112, 41, 20);
                        loopIndex -= 32;
                     }

                     if ((loopIndex & 31) != 0) {
                        graphics.setClip(32, 114, 32 + loopIndex, 5);
                        graphics.drawImage(spriteSheet, -80, 41, 20);
                     }

                     this.flushGraphics();
                  }
                  break;

               case 64:
                  // Splash screens, then resource loading
                  if (needsRedraw) {
                     needsRedraw = false;
                     graphics.setColor(0);
                     graphics.setClip(0, 0, 128, 128);
                     graphics.fillRect(0, 0, 128, 128);
                     // Centres the splash. >> binds looser than -, so this is (128 - width) / 2.
                     graphics.drawImage(bgAltImage, 128 - bgAltImage.getWidth() >> 1, 128 - bgAltImage.getHeight() >> 1, 20);
                     this.flushGraphics();
                  }

                  // Here bonusTimer counts splash frames and menuRow tracks which splash is up.
                  // After the first, a second image is shown for 60 frames (about 1.5 s) before
                  // resources load.
                  if (--bonusTimer == 0) {
                     if (menuRow == 0) {
                        loadImage(6, "/l.png");
                        menuRow = 1;
                        bonusTimer = 60;
                        needsRedraw = true;
                        break;
                     }

                     menuRow = 0;
                     loadImage(0, "/sys.png");
                     loadImage(3, "/f3.png");
                     loadImage(5, "/f2.png");
                     loadImage(1, "/flowers.png");
                     loadImage(4, "/gecko.png");
                     loadImage(6, "/u.png");
                     loadImage(2, "/t.png");
                     // On first run, creates the fpg_b record with eight bytes of 1.
                     if (!recordStoreExists("fpg_b")) {
                        byte[] unlocks = new byte[]{1, 1, 1, 1, 1, 1, 1, 1};
                        writeRecord("fpg_b", unlocks, 0, -1, true, 1);
                     }

                     // With no saved options, the language page opens.
                     if (!recordStoreExists("fpg_o")) {
                        menuRow = 0;
                        state = 16;
                     } else {
                        // Options record layout: bytes 0-3 are the four mode backgrounds, 4-7 the
                        // four mode tunes, 8 the volume and 9 the language.
                        byte[] settings = readRecord("fpg_o", 1);
                        collectBackground = settings[0];
                        sortBackground = settings[1];
                        swapBackground = settings[2];
                        catchBackground = settings[3];
                        collectMusic = settings[4];
                        sortMusic = settings[5];
                        swapMusic = settings[6];
                        catchMusic = settings[7];
                        // Read as unsigned so volumes up to 255 survive the byte.
                        volume = settings[8] & 255;
                        language = settings[9];
                        loadTexts();
                        loadHelpTexts();
                        // With sound on, the sound page is offered again; with volume 0, loading
                        // starts directly.
                        if (volume > 0) {
                           menuColumn = 1;
                           menuRow = 1;
                           state = 16;
                        } else {
                           menuColumn = 0;
                           state = 32;
                           loadStep = 0;
                           timeMax = 55;
                           progress = 0;
                           graphics.setClip(0, 0, 128, 128);
                           graphics.drawImage(backgroundImage, 0, 0, 20);
                           (new Thread(loader)).start();
                        }
                     }

                     slideOffset = 80;
                     blinkTimer = 7;
                     paused = false;
                     needsRedraw = true;
                  }
                  break;

               default:
                  break;
            }

            // Keep a frame time of about 25 ms
            if ((frameElapsed = System.currentTimeMillis() - now) < 25L) {
               // Sleeps off the rest of the 25 ms budget; a frame that ran over only yields.
               Thread.sleep(25L - frameElapsed);
               continue;
            }

            Thread.yield();
         }
      } catch (Exception e) {
      }

      // Marks the loop as finished, whether it ended normally or through an exception.
      running = false;
      finished = true;
   }


    /**
     * Slides bgShift toward bgShiftTarget, bouncing back at half the distance each time; once the
     * bounce ends, drops the old background.
     */
    private static final void updateBackgroundSlide()
    {
        if (bgShift > bgShiftTarget)
        {
            if ((bgShift -= bgShiftSpeed) <= bgShiftTarget)
            {
                // bgShift is not clamped to the target, so an overshoot carries into the next leg.
                if (bgShiftTarget != 0)
                {
                    if ((bgShiftSpeed >>= 1) == 0)
                    {
                        bgShiftSpeed = 1;
                    }
                    // Each time the target is reached it flips side at half the distance while the
                    // speed halves, never below 1. Target 16 at speed 8 runs 16, -8, 4, -2, 1, 0,
                    // and reaching 0 ends the shake.
                    bgShiftTarget = -(bgShiftTarget >> 1);
                }
                else
                {
                    bgShiftTarget = 0;
                    bgShift = 0;
                    bgAltImage = null;
                }
            }
        }
        else
        {
            if ((bgShift += bgShiftSpeed) >= bgShiftTarget)
            {
                if (bgShiftTarget != 0)
                {
                    if ((bgShiftSpeed >>= 1) == 0)
                    {
                        bgShiftSpeed = 1;
                    }
                    bgShiftTarget = -(bgShiftTarget >> 1);
                }
                else
                {
                    bgShiftTarget = 0;
                    bgShift = 0;
                    bgAltImage = null;
                }
            }
        }
        needsRedraw = true;
    }


    private static final void updateScoreText()
    {
        // Pads to six digits by counting leading digits: 4321 gives "004321". A million or more
        // prints in full.
        if ((score / 100000) > 0)
            scoreText = new StringBuffer().append("").append(score).toString();
        else if ((score / 10000) > 0)
            scoreText = new StringBuffer().append("0").append(score).toString();
        else if ((score / 1000) > 0)
            scoreText = new StringBuffer().append("00").append(score).toString();
        else if ((score / 100) > 0)
            scoreText = new StringBuffer().append("000").append(score).toString();
        else if ((score / 10) > 0)
            scoreText = new StringBuffer().append("0000").append(score).toString();
        else
            scoreText = new StringBuffer().append("00000").append(score).toString();
    }


    /**
     * Raises and lowers the tongue; when it lands, the item it holds is settled by state.
     */
    private static final void updateTongue()
    {
        // tongueSpeed is the vertical speed and tongueLength the height above the line at 94. tongueReach
        // is the limit: the distance up to the block while rising, 0 while falling.
        if (tongueSpeed != 0)
        {
            tongueLength += tongueSpeed;
            if (tongueSpeed > 0)
            {
                // While rising, the limit is the distance from the line up to the dragged block.
                // On reaching it, the block is pinned at x playerX and comes down with the tongue.
                if (hitIndex != -1)
                    tongueReach = 94 - itemTable[ hitIndex ][ 3 ];
                if (tongueLength > tongueReach)
                {
                    tongueLength = tongueReach;
                    tongueReach = 0;
                    // tongueReach is already 0, so the fall speed is half the height reached, at
                    // least 1: a height of 40 falls at 20 per step.
                    if ((tongueSpeed = -(tongueLength - tongueReach >> 1)) > -1)
                        tongueSpeed = -1;

                    if (hitIndex != -1)
                    {
                        itemTable[ hitIndex ][ 2 ] = playerX;
                        itemTable[ hitIndex ][ 3 ] = 94 - tongueLength;
                        itemTable[ hitIndex ][ 5 ] = 0;
                        itemTable[ hitIndex ][ 4 ] = 0;
                    }
                }
            }
            else
            {
                // The block follows the fall on every step.
                if (hitIndex != -1)
                    itemTable[ hitIndex ][ 3 ] = 94 - tongueLength;

                if (tongueLength < tongueReach)
                {
                    // Landing resets height and speed, then settles the block by state.
                    tongueLength = tongueReach;
                    tongueReach = 0;
                    tongueSpeed = 0;

                    if (hitIndex != -1)
                    {
                        switch (state)
                        {
                            default:
                                break;

                            case 0:
                                removeObject(hitIndex);
                                // Reaching column 0 of the next levelConfigs row ends the level.
                                // On the last level there is no such row.
                                if ((levelIndex + 1) < levelConfigs.length)
                                {
                                    if (score >= levelConfigs[ levelIndex + 1 ][ 0 ])
                                        levelDone = true;
                                }
                                break;

                            case 1:
                            case 2:
                                int heldIndex = hitIndex;
                                // The block snaps to the column under its x (8 px per column from
                                // boardX) and to the row of its own index (8 px per row from 18):
                                // index 19 with 8 columns gives y 34.
                                int column = (itemTable[ hitIndex ][ 2 ] - boardX) / 8;

                                if (heldIndex != -1)
                                {
                                    loopIndex2 = itemTable[ heldIndex ][ 0 ];
                                    itemTable[ heldIndex ][ 2 ] = (column << 3) + boardX;
                                    itemTable[ heldIndex ][ 4 ] = itemTable[ heldIndex ][ 2 ];
                                    itemTable[ heldIndex ][ 3 ] = ((heldIndex / boardCols) << 3) + 18;
                                    itemTable[ heldIndex ][ 5 ] = itemTable[ heldIndex ][ 3 ];

                                    // The column shifts down one cell; the returned block goes to the top
                                    int cell = column + boardCols * (boardRows - 2);
                                    do
                                    {
                                        if (cell >= 0)
                                            itemTable[ cell + boardCols ][ 0 ] = itemTable[ cell ][ 0 ];
                                        else
                                            break;
                                        cell -= boardCols;
                                    }
                                    while (true);

                                    // cell has stepped one row above the top, so cell + boardCols is
                                    // the column's top cell.
                                    itemTable[ cell + boardCols ][ 0 ] = loopIndex2;
                                }
                                markMatches();
                                break;

                            case 3:
                                removeObject(hitIndex);
                                if (score <= 0)
                                    levelDone = true;
                                break;
                        }
                        // Cleared for every state, including unknown ones.
                        hitIndex = -1;
                    }
                }
            }
        }
    }


    /**
     * Moves the floating effects and removes expired ones from the array.
     */
    private static final void updateEffects()
    {
        // Walking backwards lets an entry be removed without skipping one not yet visited.
        for (rowIndex = effects.length - 1; rowIndex != -1; rowIndex--)
        {
            // [5] is a start delay. After it, [3] moves by [6] per step and the entry lives while
            // [4] stays at 0 or more.
            if (effects[ rowIndex ][ 5 ] > 0)
            {
                effects[ rowIndex ][ 5 ]--;
            }
            else
            {
                effects[ rowIndex ][ 3 ] += effects[ rowIndex ][ 6 ];
                effects[ rowIndex ][ 4 ]--;

                if (effects[ rowIndex ][ 4 ] < 0)
                {
                    // The rows before and after the removed one are copied into a shorter array.
                    // The rows allocated here are replaced by the copied ones.
                    resizeBuffer = new int[effects.length - 1][7];
                    System.arraycopy(effects, 0, resizeBuffer, 0, rowIndex);

                    if (rowIndex < resizeBuffer.length)
                        System.arraycopy(effects, rowIndex + 1, resizeBuffer, rowIndex, resizeBuffer.length - rowIndex);

                    effects = null;
                    effects = resizeBuffer;
                    resizeBuffer = null;
                }
            }
        }

        needsRedraw = true;
    }


    private static final void updateParticles()
    {
        for (rowIndex = particles.length - 1; rowIndex != -1; rowIndex--)
        {
            particles[ rowIndex ][ 0 ] += particles[ rowIndex ][ 4 ];
            particles[ rowIndex ][ 1 ] += particles[ rowIndex ][ 5 ];
            particles[ rowIndex ][ 2 ]--;

            if (particles[ rowIndex ][ 2 ] < 0)
            {
                resizeBuffer = new int[particles.length - 1][7];
                System.arraycopy(particles, 0, resizeBuffer, 0, rowIndex);

                if (rowIndex < resizeBuffer.length)
                    System.arraycopy(particles, rowIndex + 1, resizeBuffer, rowIndex, resizeBuffer.length - rowIndex);

                particles = null;
                particles = resizeBuffer;
                resizeBuffer = null;
                // After removal the index points past the removed row, so the frame step below
                // must not run.
                continue;
            }

            // The frame advances only while bit 1 of the remaining count is clear, on 2 of every 4
            // steps.
            if ((particles[ rowIndex ][ 2 ] & 2) == 0)
            {
                if (particles[ rowIndex ][ 4 ] > 0)
                {
                    particles[ rowIndex ][ 3 ]++;
                    if (particles[ rowIndex ][ 3 ] >= 4)
                    {
                        particles[ rowIndex ][ 3 ] = 4;
                        // Frames run 0 to 4 and back. Reversing vx at each end also turns the
                        // particle's x direction. A particle with vx 0 stays at frame 0.
                        particles[ rowIndex ][ 4 ] = -particles[ rowIndex ][ 4 ];
                    }
                }
                else
                {
                    particles[ rowIndex ][ 3 ]--;
                    if (particles[ rowIndex ][ 3 ] <= 0)
                    {
                        particles[ rowIndex ][ 3 ] = 0;
                        particles[ rowIndex ][ 4 ] = -particles[ rowIndex ][ 4 ];
                    }
                }
            }
        }

        needsRedraw = true;
    }


    /**
     * Moves blocks toward their targets; once all have settled, scores the cleared blocks,
     * lets the blocks above fall and refills the top with new blocks.
     */
    private static final void updateGrid()
    {
    	if (--moveTimer <= 0)
    	{
    		dropState = 0;
    		// The odd slot of the speed pair gives the frames until the next step, and the even
    		// slot gives the step distance. speedLevel must stay within 0 to 14 for the 30-entry
    		// table.
    		moveTimer = speedTable[(speedLevel << 1) + 1];
    		needsRedraw = true;

    		for (rowIndex = itemTable.length - 1; rowIndex != -1; rowIndex--)
            {
                if (itemTable[ rowIndex ][ 6 ] != 0)
                {
                    itemTable[ rowIndex ][ 6 ]--;
                    dropState = -1;
                }
                if (itemTable[ rowIndex ][ 3 ] < itemTable[ rowIndex ][ 5 ])
                {
                    itemTable[ rowIndex ][ 3 ] += speedTable[ speedLevel << 1 ];
                    dropState = -1;

                    if (itemTable[ rowIndex ][ 3 ] > itemTable[ rowIndex ][ 5 ])
                        itemTable[ rowIndex ][ 3 ] = itemTable[ rowIndex ][ 5 ];
                }
                else if (itemTable[ rowIndex ][ 3 ] > itemTable[ rowIndex ][ 5 ])
                {
                    itemTable[ rowIndex ][ 3 ] -= speedTable[ speedLevel << 1 ];
                    dropState = -1;

                    if (itemTable[ rowIndex ][ 3 ] < itemTable[ rowIndex ][ 5 ])
                        itemTable[ rowIndex ][ 3 ] = itemTable[ rowIndex ][ 5 ];
                }

                if (itemTable[ rowIndex ][ 2 ] < itemTable[ rowIndex ][ 4 ])
                {
                    itemTable[ rowIndex ][ 2 ] += speedTable[ speedLevel << 1 ];
                    dropState = -1;
                    if (itemTable[ rowIndex ][ 2 ] > itemTable[ rowIndex ][ 4 ])
                        itemTable[ rowIndex ][ 2 ] = itemTable[ rowIndex ][ 4 ];
                }
                else if (itemTable[ rowIndex ][ 2 ] > itemTable[ rowIndex ][ 4 ])
                {
                    itemTable[ rowIndex ][ 2 ] -= speedTable[ speedLevel << 1 ];
                    dropState = -1;

                    if (itemTable[ rowIndex ][ 2 ] < itemTable[ rowIndex ][ 4 ])
                        itemTable[ rowIndex ][ 2 ] = itemTable[ rowIndex ][ 4 ];
                }
            }

    		// dropState stays 0 only on a step where no cell had a delay left or moved, so
    		// settling waits until the whole board is at rest.
    		if (dropState == 0)
            {
                scratchValue = -1;

                for (int column = boardCols - 1; column != -1; column--)
                {
                    scratchValue = -1;
                    for (loopIndex2 = boardRows - 1; loopIndex2 != -1; loopIndex2--)
                    {
                        // A nonzero [1] marks a cleared cell. scratchValue keeps the lowest cleared
                        // row in this column, where the next block above must fall.
                        if (itemTable[ loopIndex2 * boardCols + column ][ 1 ] != 0)
                        {
                            if (scratchValue == -1)
                                scratchValue = loopIndex2;
                            // [7] holds the points a cleared cell still pays out. It is zeroed
                            // after paying, so each cell counts once.
                            if (itemTable[ loopIndex2 * boardCols + column ][ 7 ] != 0)
                            {
                                int kind = itemTable[ loopIndex2 * boardCols + column ][ 0 ];
                                int points = itemTable[ loopIndex2 * boardCols + column ][ 7 ];

                                for (scratchOffset = goals.length - 1; scratchOffset != -1; scratchOffset--)
                                {
                                    if ((goals[ scratchOffset ][ 0 ] == kind) &&
                                            (goals[ scratchOffset ][ 3 ] == 0))
                                    {
                                        // Paid once per unfinished goal of this kind, 256 per
                                        // point: 3 points add 768. The text is rebuilt after every
                                        // change.
                                        score += points << 8;
                                        updateScoreText();

                                        goals[ scratchOffset ][ 2 ] += points;
                                        if (goals[ scratchOffset ][ 2 ] >= goals[ scratchOffset ][ 1 ])
                                        {
                                            timeAtLastGoal = progress;
                                            // Each finished goal fills an equal share of
                                            // timeMax, capped at it: 1920 with 4 goals adds
                                            // 480. timeAtLastGoal keeps the value before the gain.
                                            if ((progress += timeMax / goals.length) > timeMax)
                                                progress = timeMax;
                                            goals[ scratchOffset ][ 2 ] = goals[ scratchOffset ][ 1 ];
                                            goals[ scratchOffset ][ 3 ] = 1;

                                            // End the level once every goal is done
                                            int goal;
                                            // Stops at the first goal not yet done; reaching -1
                                            // means every goal is done.
                                            for (goal = goals.length - 1; goal != -1 && goals[ goal ][ 3 ] != 0; goal--)
                                            {
                                            }
                                            if (goal == -1)
                                            {
                                                levelDone = true;
                                            }

                                            if (++storedBonus > comboCap)
                                                storedBonus = comboCap;

                                            energy = -1;
                                        }
                                    }
                                }

                                addEffect(0, itemTable[ loopIndex2 * boardCols + column ][ 7 ], itemTable[ loopIndex2 * boardCols + column ][ 2 ],
                                    itemTable[ loopIndex2 * boardCols + column ][ 3 ] - 8, 0, -1, 10);
                                itemTable[ loopIndex2 * boardCols + column ][ 7 ] = 0;
                            }
                        }
                        else if (scratchValue != -1)
                        {
                            int cell = scratchValue * boardCols + column;
                            // XOR swap of the kinds in the gap and this block. The two indexes
                            // always differ, because scratchValue is set at a lower row before any
                            // block above it is reached; a shared index would zero the kind.
                            itemTable[ cell ][ 0 ] ^= itemTable[ loopIndex2 * boardCols + column ][ 0 ];
                            itemTable[ loopIndex2 * boardCols + column ][ 0 ] ^= itemTable[ cell ][ 0 ];
                            itemTable[ cell ][ 0 ] ^= itemTable[ loopIndex2 * boardCols + column ][ 0 ];
                            itemTable[ cell ][ 1 ] = 0;
                            // The filled gap starts at the moved block's resting height, so it
                            // falls from there instead of jumping.
                            itemTable[ cell ][ 3 ] = itemTable[ loopIndex2 * boardCols + column ][ 5 ];
                            itemTable[ loopIndex2 * boardCols + column ][ 1 ] = 1;
                            // Invariant: every row from the current one down to scratchValue is
                            // cleared, so the next gap is always the row directly above the one
                            // just filled.
                            scratchValue--;
                        }
                    }

                    if (scratchValue != -1)
                    {
                        // Keeps the lowest remaining gap so each new block's start height can be
                        // measured from it.
                        loopIndex2 = scratchValue;
                        while (scratchValue > -1)
                        {
                        	int cell = scratchValue * boardCols + column;
                            itemTable[ cell ][ 0 ] = randomInt(choiceCount);

                            // Avoid the colour of the block two to the right or two rows below
                            if ((column + 2 < boardCols) && (itemTable[ cell + 2 ][ 0 ] == itemTable[ cell ][ 0 ]))
                            {
                                // A clash with the cell two to the right or two rows down bumps
                                // the kind by one, wrapping at choiceCount.
                                itemTable[ cell ][ 0 ] = (itemTable[ cell ][ 0 ] + 1) % choiceCount;

                                if (cell + (boardCols << 1) < itemTable.length)
                                {
                                    if (itemTable[ cell + (boardCols << 1) ][ 0 ] == itemTable[ cell ][ 0 ])
                                        itemTable[ cell ][ 0 ] = (itemTable[ cell ][ 0 ] + 1) % choiceCount;
                                }
                            }
                            else if ((cell + (boardCols << 1) < itemTable.length) &&
                                    (itemTable[ cell + (boardCols << 1) ][ 0 ] == itemTable[ cell ][ 0 ]))
                            {
                                itemTable[ cell ][ 0 ] = (itemTable[ cell ][ 0 ] + 1) % choiceCount;

                                if ((column + 2 < boardCols) && (itemTable[ cell + 2 ][ 0 ] == itemTable[ cell ][ 0 ]))
                                    itemTable[ cell ][ 0 ] = (itemTable[ cell ][ 0 ] + 1) % choiceCount;
                            }

                            itemTable[ cell ][ 1 ] = 0;
                            // New blocks stack above the top edge 16 px apart: with three gaps,
                            // rows 2, 1 and 0 start at y 0, -16 and -32.
                            itemTable[ cell ][ 3 ] = 0 - (loopIndex2 - scratchValue << 4);
                            scratchValue--;
                        }

                        // A refill keeps the board moving, so matches are looked for only on a
                        // later step, once the new blocks have landed.
                        dropState = -1;
                    }

                }
                if (dropState == 0) {
                	markMatches();
                }
            }

    	}
    }


    /**
     * Counts down to the next spawn and moves falling items: drops those that leave the screen
     * and handles those that reach the gecko.
     */
    private static final void updateItems()
    {
        // Only the step that hits exactly 0 spawns a batch, so the spawn routine runs once.
        if (--spawnTimer == 0)
        {
            if (state == 3)
                addPatternPieces();
            else
                addRandomPieces();
        }
        // Both speed timers tick here and are reloaded after the loop, so every item on this step
        // sees the same expired state.
        moveTimer--;
        altTimer--;

        for (rowIndex = itemTable.length - 1; rowIndex != -1; rowIndex--)
        {
            if (itemTable[ rowIndex ][ 8 ] > 0)
            {
                itemTable[ rowIndex ][ 8 ]--;
            }
            else if (itemTable[ rowIndex ][ 0 ] == 9 ? (progress & 1) == 0
                    : itemTable[ rowIndex ][ 6 ] == 0 ? moveTimer <= 0
                    : itemTable[ rowIndex ][ 6 ] != 1 || altTimer <= 0)
            {
                if (itemTable[ rowIndex ][ 0 ] == 9)
                {
                    // Kind 9 travels left 8 px per move and swings in y by [5] within ±[4] of [1].
                    // It is dropped past x 12 unless it is being dragged.
                    itemTable[ rowIndex ][ 2 ] -= 8;
                    itemTable[ rowIndex ][ 3 ] += itemTable[ rowIndex ][ 5 ];

                    if (itemTable[ rowIndex ][ 5 ] > 0
                            && itemTable[ rowIndex ][ 3 ] - itemTable[ rowIndex ][ 1 ] >= itemTable[ rowIndex ][ 4 ])
                        itemTable[ rowIndex ][ 5 ] = -itemTable[ rowIndex ][ 5 ];
                    else if (itemTable[ rowIndex ][ 5 ] < 0
                            && itemTable[ rowIndex ][ 3 ] - itemTable[ rowIndex ][ 1 ] <= -itemTable[ rowIndex ][ 4 ])
                        itemTable[ rowIndex ][ 5 ] = -itemTable[ rowIndex ][ 5 ];

                    if (itemTable[ rowIndex ][ 2 ] - 12 < 0 && hitIndex != rowIndex)
                        removeObject(rowIndex);
                }
                else
                {
                    itemTable[ rowIndex ][ 2 ] += itemTable[ rowIndex ][ 5 ];
                    // Falling items drift in x by [5], bouncing inside 16 to 112 or ±[4] around
                    // [1], and fall by the step of their speed level.
                    itemTable[ rowIndex ][ 3 ] += speedTable[ (itemTable[ rowIndex ][ 6 ] == 0 ? speedLevel : altSpeedLevel) << 1 ];

                    if (itemTable[ rowIndex ][ 5 ] > 0
                            && (itemTable[ rowIndex ][ 2 ] + 16 >= 128
                                || itemTable[ rowIndex ][ 2 ] - itemTable[ rowIndex ][ 1 ] >= itemTable[ rowIndex ][ 4 ]))
                        itemTable[ rowIndex ][ 5 ] = -itemTable[ rowIndex ][ 5 ];
                    else if (itemTable[ rowIndex ][ 5 ] < 0
                            && (itemTable[ rowIndex ][ 2 ] - 16 <= 0
                                || itemTable[ rowIndex ][ 2 ] - itemTable[ rowIndex ][ 1 ] <= -itemTable[ rowIndex ][ 4 ]))
                        itemTable[ rowIndex ][ 5 ] = -itemTable[ rowIndex ][ 5 ];

                    // Passing [7] by more than 12 removes the item. Kinds below 4 cost missPenalty of
                    // progress while progress is above 0.
                    if (itemTable[ rowIndex ][ 3 ] - 12 > itemTable[ rowIndex ][ 7 ])
                    {
                        if (hitIndex != rowIndex)
                        {
                            if (itemTable[ rowIndex ][ 0 ] < 4 && progress > 0)
                                progress -= missPenalty;
                            removeObject(rowIndex);
                        }
                    }
                    else if (state == 3 && itemTable[ rowIndex ][ 3 ] + 8 > 94
                            && (bonusTimer == 0 || itemTable[ rowIndex ][ 0 ] != 11) && hitIndex != rowIndex
                            && itemTable[ rowIndex ][ 2 ] > playerX - 11 && itemTable[ rowIndex ][ 2 ] < playerX + 11)
                    {
                        // Kind 11 caught with cooldown at 0 costs one of chainCount and sets cooldown to
                        // 10. At 0 lives the round is over.
                        if (itemTable[ rowIndex ][ 0 ] == 11 && cooldown == 0)
                        {
                            addEffect(4, 23, playerX, itemTable[ rowIndex ][ 3 ], 0, -1, 20);
                            removeObject(rowIndex);
                            chainCount--;
                            cooldown = 10;
                            if (chainCount <= 0)
                            {
                                chainCount = 0;
                                gameOver = true;
                            }
                        }
                        else
                        {
                            catchObject(itemTable[ rowIndex ][ 0 ], itemTable[ rowIndex ][ 2 ], itemTable[ rowIndex ][ 3 ]);
                            removeObject(rowIndex);
                            if (score <= 0)
                                levelDone = true;
                        }
                    }
                }
            }
        }

        if (moveTimer <= 0)
        {
            moveTimer = speedTable[ (speedLevel << 1) + 1 ];
            needsRedraw = true;
        }
        if (altTimer <= 0)
        {
            altTimer = speedTable[ (altSpeedLevel << 1) + 1 ];
            needsRedraw = true;
        }
    }


    /**
     * Pause-menu keys: move the cursor up and down, confirm, and go back.
     */
    private static final void updatePauseMenu()
    {
        // animFrame cycles 0 to 7 every other frame, matching the 8 entries of waveOffsets.
        if ((frameCounter & 1L) == 0L)
        {
            if (++animFrame > 7)
                animFrame = 0;
            needsRedraw = true;
        }
        // Input waits while the panel slides in, 10 px per call from 80, so 8 calls.
        if (slideOffset > 0)
        {
            slideOffset -= 10;
            needsRedraw = true;
            return;
        }
        // Direction bits are not cleared, so a held key repeats every 250 ms.
        if ((keyState & 0xf) != 0 && now - lastInputTime > 250L)
        {
            if ((keyState & 2) != 0)
            {
                menuRow++;
                // Row 1 here is drawn only in state 0 and is skipped otherwise. The skip runs
                // before the wrap, so 0 and 2 still wrap to each other.
                if (menuState == 1 && menuRow == 1 && state != 0)
                    menuRow++;
                // Page 3 lists entries 0 to 9; the other pages have 3 rows.
                if (menuState == 3)
                {
                    if (menuRow > 9)
                        menuRow = 0;
                }
                else if (menuRow > 2)
                {
                    menuRow = 0;
                }
            }
            else if ((keyState & 1) != 0)
            {
                menuRow--;
                if (menuState == 1 && menuRow == 1 && state != 0)
                    menuRow--;
                if (menuState == 3)
                {
                    if (menuRow < 0)
                        menuRow = 9;
                }
                else if (menuRow < 0)
                {
                    menuRow = 2;
                }
            }
            lastInputTime = now;
            needsRedraw = true;
            return;
        }
        // Confirm (0x10) and back (0x20) are cleared once handled, so each press acts only once.
        if ((keyState & 0x10) != 0)
        {
            if (menuState == 0)
            {
                switch (menuRow)
                {
                    case 0:
                        menuShown = false;
                        menuColumn = 0;
                        menuRow = 0;
                        menuState = 0;
                        break;
                    case 1:
                        menuState = 1;
                        menuRow = 0;
                        slideOffset = 80;
                        break;
                    case 2:
                        menuColumn = 0;
                        menuRow = 0;
                        // Category 2 never ranks. A rank other than -1 starts name entry instead
                        // of ending the game.
                        if (state != 2)
                            patternOrRank = findHighScoreRank(state, levelIndex);
                        else
                            patternOrRank = -1;
                        if (patternOrRank != -1)
                        {
                            gameOver = true;
                            menuState = 1;
                            nameSlot = 0;
                            nameLetters[ 0 ] = 1;
                            nameLetters[ 1 ] = 78;
                            nameLetters[ 2 ] = 78;
                        }
                        else
                        {
                            menuState = 1;
                            slideOffset = 80;
                            endGame();
                        }
                        menuShown = false;
                        break;
                    default:
                        break;
                }
            }
            else if (menuState == 1)
            {
                switch (menuRow)
                {
                    case 0:
                        loadPageData(state, false);
                        menuState = 2;
                        slideOffset = 80;
                        break;
                    case 1:
                        loadPageData(state, false);
                        menuRow = 0;
                        menuState = 3;
                        slideOffset = 80;
                        break;
                    case 2:
                        loadPageData(state, true);
                        helpVisible = true;
                        menuShown = false;
                        menuRow = 0;
                        menuColumn = 0;
                        menuState = 0;
                        break;
                    default:
                        break;
                }
            }
            needsRedraw = true;
            keyState &= ~0x10;
            return;
        }
        if ((keyState & 0x20) != 0)
        {
            if (menuState == 0)
            {
                menuRow = 0;
                menuShown = false;
            }
            else if (menuState == 1)
            {
                menuRow = 1;
                slideOffset = 80;
                menuState = 0;
            }
            else if (menuState == 2)
            {
                pageTexts = null;
                menuRow = 0;
                slideOffset = 80;
                menuState = 1;
            }
            else if (menuState == 3)
            {
                pageTexts = null;
                menuRow = 1;
                slideOffset = 80;
                menuState = 1;
            }
            needsRedraw = true;
            keyState &= ~0x20;
        }
    }


    /**
     * Draws the pause menu and its sub-pages.
     */
    private static final void drawPauseMenu()
    {
        if (menuState == 0)
        {
            // The shift binds after the addition. The panel grows about (64, 64) as slideOffset
            // falls: at 80 it sits at x 49, y 54, size 30 by 20; at 0 it sits at x 9, y 14, size
            // 110 by 100.
            drawFrame(18 + slideOffset >> 1, 28 + slideOffset >> 1, 110 - slideOffset, 100 - slideOffset);
            if (slideOffset > 0)
                return;
            drawBytesWave(texts[ 6 ], 64, 32, true, menuRow == 0 ? animFrame : -1);
            drawBytesWave(texts[ 59 ], 64, 52, true, menuRow == 1 ? animFrame : -1);
            drawBytesWave(texts[ 1 ], 64, 72, true, menuRow == 2 ? animFrame : -1);
            return;
        }
        if (menuState == 1)
        {
            drawFrame(-2 + slideOffset >> 1, 28 + slideOffset >> 1, 130 - slideOffset, 100 - slideOffset);
            if (slideOffset > 0)
                return;
            drawBytesWave(texts[ 60 ], 64, 32, true, menuRow == 0 ? animFrame : -1);
            if (state == 0)
                drawBytesWave(texts[ 61 ], 64, 52, true, menuRow == 1 ? animFrame : -1);
            drawBytesWave(texts[ 62 ], 64, 72, true, menuRow == 2 ? animFrame : -1);
            return;
        }
        if (menuState == 2)
        {
            if (state != 1)
                drawFrame(-15, 8, 158, 95 - slideOffset);
            else
                drawFrame(-15, 8, 158, 110 - slideOffset);
            if (slideOffset > 0)
                return;
            drawSmallBytes(pageTexts[ 0 ], 2, 28, false);
            drawSmallBytes(pageTexts[ 1 ], 2, 42, false);
            drawSmallBytes(pageTexts[ 2 ], 2, 56, false);
            drawSmallBytes(pageTexts[ 3 ], 2, 70, false);
            if (state == 1)
                drawSmallBytes(pageTexts[ 4 ], 2, 84, false);
            // Right-aligned: the text width is first measured into offsetX
            if (state == 3)
            {
                // Each measure leaves the width in offsetX, so the text ends at x 126.
                measureBytes(texts[ 46 ]);
                drawSmallBytes(texts[ 46 ], 126 - offsetX, 28, false);
                measureBytes(texts[ 48 ]);
                drawSmallBytes(texts[ 48 ], 126 - offsetX, 42, false);
                measureBytes(texts[ 50 ]);
                drawSmallBytes(texts[ 50 ], 126 - offsetX, 56, false);
                measureBytes(texts[ 49 ]);
                drawSmallBytes(texts[ 49 ], 126 - offsetX, 70, false);
                return;
            }
            measureBytes(texts[ 46 ]);
            drawSmallBytes(texts[ 46 ], 126 - offsetX, 28, false);
            measureBytes(texts[ 47 ]);
            drawSmallBytes(texts[ 47 ], 126 - offsetX, 42, false);
            measureBytes(texts[ 48 ]);
            drawSmallBytes(texts[ 48 ], 126 - offsetX, 56, false);
            measureBytes(texts[ 50 ]);
            drawSmallBytes(texts[ 50 ], 126 - offsetX, 70, false);
            if (state == 1)
            {
                measureBytes(texts[ 49 ]);
                drawSmallBytes(texts[ 49 ], 126 - offsetX, 84, false);
                return;
            }
        }
        else if (menuState == 3)
        {
            drawFrame(-15, 8, 158, 120 - slideOffset);
            if (slideOffset > 0)
                return;
            drawSmallBytes(pageTexts[ 4 + menuRow * 3 ], 64, 28, true);
            drawSmallBytes(pageTexts[ 4 + menuRow * 3 + 1 ], 64, 76, true);
            drawSmallBytes(pageTexts[ 4 + menuRow * 3 + 2 ], 64, 90, true);
            if (menuRow < 8)
            {
                // The clip shows one 24x24 cell of a two-column sheet that starts 48 px down.
                // Entries 0 to 7 use cell menuRow + 1, e.g. entry 2 uses cell 3 (column 1, row
                // 1), drawn at (28, -24). Anchor 20 is TOP | LEFT.
                graphics.setClip(52, 48, 24, 24);
                graphics.drawImage(itemImage, 52 - (menuRow + 1 & 1) * 24, 48 - (menuRow + 1 >> 1) * 24 - 48, 20);
            }
            else
            {
                graphics.setClip(52, 48, 24, 24);
                graphics.drawImage(itemImage, 52 - (menuRow & 1) * 24, 48 - (menuRow >> 1) * 24 - 48, 20);
            }
            // The arrows bob by waveOffsets, up to 2 px each way.
            drawCursor(4, 18 + waveOffsets[ animFrame ] + 89, 1);
            drawCursor(108, 18 + waveOffsets[ animFrame ] + 89, 1);
        }
    }


	/**
	 * Passing -1 picks a random background. A pick equal to the current one moves on by one,
	 * wrapping within 0..2, so case 3 is only reached by passing 3.
	 */
	private static final void setBackground(int background) {
		if (background == -1) {
			background = randomInt(3);
			if (backgroundIndex == background) {
				background = (background + 1) % 3;
			}
		}
		switch (background) {
		case 0:
			loadImage(2, "/a.png");
			break;

		case 1:
			loadImage(2, "/c.png");
			break;

		case 2:
			loadImage(2, "/e.png");
			break;

		case 3:
			loadImage(2, "/t.png");
			break;
		}

		backgroundIndex = background;
	}


	private static final void setLevelMusic(int musicId) {
		if (musicId == -1) {
			musicId = randomInt(3);
			if (levelMusic == musicId) {
				musicId = (musicId + 1) % 3;
			}
		}

		playMusic(musicId);
		levelMusic = musicId;
	}


	/**
	 * Clips to one 16x16 cell and shifts the sheet so that cell lands at (x, y). Cells start at
	 * sheet x 48, so frame 2 draws from x - 80. Anchor 20 is TOP | LEFT.
	 */
	private static final void drawCursor(int x, int y, int frame) {
		graphics.setClip(x, y, 16, 16);
		graphics.drawImage(spriteSheet, x - 48 - (frame << 4), y, 20);
	}


	private static final void drawHelpBox() {
		drawFrame(-8, 60, 144, 76);
		drawTextBox(pageTexts[0], 12, 76, 104, 52);
	}


	private static final void updateHelpBox() {
		// animFrame runs 0..7 and advances every second tick.
		if ((frameCounter & 1L) == 0L) {
			if (++animFrame > 7) {
				animFrame = 0;
			}
			needsRedraw = true;
		}
		// Bit 16 is cleared after use, so one press advances the text only once.
		if ((keyState & 16) != 0) {
			if (pageEnd < pageTexts[0].length) {
				pageStart = pageEnd;
				if (pageEnded) {
					pageIndex++;
					pageEnded = false;
				}
			} else {
				pageEnded = false;
				pageStart = 0;
				pageIndex = 0;
				helpVisible = false;
				pageTexts = null;
			}
			needsRedraw = true;
			keyState = (byte) (keyState & -17);
		}
	}


	private static final void updateGameOver() {
		if ((frameCounter & 1L) == 0L) {
			if (++animFrame > 7) {
				animFrame = 0;
			}
			needsRedraw = true;
		}
		// While the panel slides in at 10 px per tick, all input is ignored.
		if (slideOffset > 0) {
			slideOffset -= 10;
			needsRedraw = true;
			return;
		}
		// Direction bits repeat at most once per 250 ms.
		if (((keyState & 15) != 0)
				&& (now - lastInputTime > 250L)) {
			if ((keyState & 2) != 0) {
				if (menuState == 1) {
					// The letter grid is 7 wide. Cell = menuRow * 7 + menuColumn: 0..25 are letters
					// and 26 is the delete cell. Row 3 has only six cells, so anything at 27 or
					// above wraps.
					if (++menuRow * 7 + menuColumn >= 27) {
						menuRow = 0;
					}
					if (menuRow * 7 + menuColumn < 26) {
						// Slots hold cell + 1, so 0 never appears as a letter.
						nameLetters[nameSlot] = ((byte) (menuRow * 7 + menuColumn + 1));
					}
				} else {
					if ((menuState == 3)) {
						if (++menuRow > 1) {
							menuRow = 0;
						}
					}
				}
			} else {
				if ((keyState & 1) != 0) {
					if (menuState == 1) {
						if (--menuRow < 0) {
							menuRow = 3;
							// Wrapping up into column 6 would land past cell 26, so the cursor
							// stops on row 2 instead.
							if (menuColumn > 5) {
								menuRow -= 1;
							}
						}
						if (menuRow * 7 + menuColumn < 26) {
							nameLetters[nameSlot] = ((byte) (menuRow * 7 + menuColumn + 1));
						}
					} else {
						if ((menuState == 3)) {
							if (--menuRow < 0) {
								menuRow = 1;
							}
						}
					}
				} else {
					if ((keyState & 8) != 0) {
						if ((menuState == 1)) {
							if (++menuColumn > 6
									|| menuRow * 7 + menuColumn >= 27) {
								menuColumn = 0;
							}
							if (menuRow * 7 + menuColumn < 26) {
								nameLetters[nameSlot] = ((byte) (menuRow * 7 + menuColumn + 1));
							}
						}
					} else {
						if (((keyState & 4) != 0) && (menuState == 1)) {
							if (--menuColumn < 0) {
								if (menuRow == 3) {
									// Row 3 ends at column 5, which is cell 26.
									menuColumn = 5;
								} else {
									menuColumn = 6;
								}
							}
							if (menuRow * 7 + menuColumn < 26) {
								nameLetters[nameSlot] = ((byte) (menuRow * 7 + menuColumn + 1));
							}
						}
					}
				}
			}
			lastInputTime = now;
			needsRedraw = true;
			return;
		}
		if ((keyState & 16) != 0) {
			if (menuState == 0) {
				menuColumn = 0;
				menuRow = 0;
				// patternOrRank -1 means no name entry; menuState 3 is entered directly.
				if ((state == 2) && (!levelDone)) {
					patternOrRank = -1;
				} else {
					patternOrRank = findHighScoreRank(state,
							levelIndex);
				}
				if (patternOrRank != -1) {
					menuState = 1;
					nameSlot = 0;
					// Starts with the first letter filled and the other two slots set to 78.
					nameLetters[0] = 1;
					nameLetters[1] = 78;
					nameLetters[2] = 78;
				} else {
					menuState = 3;
				}
			} else {
				if (menuState == 2) {
					menuState = 3;
					slideOffset = 60;
					menuColumn = 0;
					nameSlot = 0;
				} else {
					if (menuState == 1) {
						if (nameSlot < 3) {
							if (menuRow * 7 + menuColumn >= 26) {
								// On the delete cell, the current slot is reset to 78 and the
								// cursor moves back. Slot 0 cannot be deleted.
								if ((menuRow * 7 + menuColumn == 26)
										&& (nameSlot > 0)) {
									nameLetters[nameSlot] = 78;
									nameSlot = ((byte) (nameSlot - 1));
								}
							} else {
								if (nameSlot < 2) {
									nameSlot = ((byte) (nameSlot + 1));
									nameLetters[nameSlot] = ((byte) (menuRow * 7 + menuColumn + 1));
								} else {
									byte mode = state;
									final int level = levelIndex;
									byte[] records = null;

									// each entry holds three name bytes followed by the score
									switch (mode) {
									case 0:
										records = readRecord("fpg_h1", -1);
										for (loopIndex2 = 0; loopIndex2 < 12; loopIndex2++) {
											scratchOffset = loopIndex2 * 6;
											scratchValue = ((records[(scratchOffset + 3)] & 0x7F) << 16
													| (records[(scratchOffset + 4)] & 0xFF) << 8
													| records[(scratchOffset + 5)] & 0xFF);
											// The new score goes before the first lower entry. A
											// tie keeps the older entry ahead.
											if (scratchValue < score) {
												break;
											}
										}
										if (loopIndex2 < 12) {
											if (loopIndex2 < 11) {
												// Shifts the later entries down by one and drops the
												// last. The last slot needs no shift.
												System.arraycopy(
														records,
														loopIndex2 * 6,
														records,
														loopIndex2 * 6 + 6,
														records.length
														- loopIndex2 * 6 - 6);
											}
											records[(loopIndex2 * 6)] = nameLetters[0];
											records[(loopIndex2 * 6 + 1)] = nameLetters[1];
											records[(loopIndex2 * 6 + 2)] = nameLetters[2];
											records[(loopIndex2 * 6 + 3)] = ((byte) (score >> 16 & 0x7F));
											records[(loopIndex2 * 6 + 4)] = ((byte) (score >> 8));
											records[(loopIndex2 * 6 + 5)] = ((byte) score);
											writeRecord("fpg_h1", records, 0, -1,
													true, 1);
										}
										break;
									case 1:
										records = readRecord("fpg_h2",
												level + 1);
										for (loopIndex2 = 0; loopIndex2 < 3; loopIndex2++) {
											scratchOffset = loopIndex2 * 6;
											scratchValue = ((records[(scratchOffset + 3)] & 0x7F) << 16
													| (records[(scratchOffset + 4)] & 0xFF) << 8
													| records[(scratchOffset + 5)] & 0xFF);
											if (scratchValue < score) {
												break;
											}
										}
										if (loopIndex2 < 3) {
											if (loopIndex2 < 2) {
												System.arraycopy(
														records,
														loopIndex2 * 6,
														records,
														loopIndex2 * 6 + 6,
														records.length
														- loopIndex2 * 6 - 6);
											}
											records[(loopIndex2 * 6)] = nameLetters[0];
											records[(loopIndex2 * 6 + 1)] = nameLetters[1];
											records[(loopIndex2 * 6 + 2)] = nameLetters[2];
											records[(loopIndex2 * 6 + 3)] = ((byte) (score >> 16 & 0x7F));
											records[(loopIndex2 * 6 + 4)] = ((byte) (score >> 8));
											records[(loopIndex2 * 6 + 5)] = ((byte) score);
											writeRecord("fpg_h2", records, 0,
													-1, true, level + 1);
										}
										break;
									case 2:
										records = readRecord("fpg_h3",
												level + 1);
										// Table 3 uses 5-byte entries with a 15-bit score where
										// lower ranks higher. A stored 0 marks an empty slot.
										for (loopIndex2 = 0; loopIndex2 < 3; loopIndex2++) {
											scratchOffset = loopIndex2 * 5;
											scratchValue = ((records[(scratchOffset + 3)] & 0x7F) << 8
													| records[(scratchOffset + 4)] & 0xFF);
											if ((scratchValue > score)
													|| (scratchValue == 0)) {
												break;
											}
										}
										if (loopIndex2 < 3) {
											if (loopIndex2 < 2) {
												System.arraycopy(
														records,
														loopIndex2 * 5,
														records,
														loopIndex2 * 5 + 5,
														records.length
														- loopIndex2 * 5 - 5);
											}
											records[(loopIndex2 * 5)] = nameLetters[0];
											records[(loopIndex2 * 5 + 1)] = nameLetters[1];
											records[(loopIndex2 * 5 + 2)] = nameLetters[2];
											records[(loopIndex2 * 5 + 3)] = ((byte) (score >> 8 & 0x7F));
											records[(loopIndex2 * 5 + 4)] = ((byte) score);
											writeRecord("fpg_h3", records, 0,
													-1, true, level + 1);
										}
										break;
									}

									menuState = 2;
									menuColumn = 0;
									menuRow = 0;
								}
							}
						}
					} else {
						if (menuState == 3) {
							if (menuRow == 0) {
								if (levelDone) {
									resetLevel();
									// Moves on only if a next stage exists; otherwise the same
									// level is replayed.
									if (((state == 2) && (levelIndex + 1 < swapBoards.length))
											|| ((state == 1) && (levelIndex + 1 < sortLevels.length))) {
										levelIndex += 1;
										addEffect(4, 26, 64, 64,
												0, -1, 30);
										if (((state == 2) && (swapBackground == -1))
												|| ((state == 1) && (sortBackground == -1))) {
											setBackground(-1);
										}
									}
								} else {
									resetLevel();
								}
								loadLevel(false);
							} else {
								if (levelDone) {
									if ((state == 2) && (levelIndex + 1 < swapBoards.length)) {
										// Progress is saved in blocks of 5 levels. For example,
										// levelIndex 7 shows as level 3 and saves block 1.
										unlockedLevels = (++levelIndex % 5 + 1);
										saveUnlocks(2, levelIndex / 5);
									} else if ((state == 1) && (levelIndex + 1 < sortLevels.length)) {
										// State 1 uses blocks of 10.
										unlockedLevels = (++levelIndex % 10 + 1);
										saveUnlocks(1, levelIndex / 10);
									}
								}
								menuState = 1;
								endGame();
							}
							menuRow = 0;
						}
					}
				}
			}
			needsRedraw = true;
			keyState = (byte) (keyState & -17);
		}
	}


	private static final void drawGameOver() {
		int posY, posX;
		final int textIndex;
		if (menuState == 0) {
			if (levelDone) {
				textIndex = 26;
				posX = 64;
				posY = 32;
				drawBytesWave(texts[textIndex], posX, posY, true, animFrame);
			} else {
				textIndex = 52;
				posX = 64;
				posY = 32;
				drawBytesWave(texts[textIndex], posX, posY, true, animFrame);
			}
		} else {
			if (menuState == 2) {
				drawBytesWave(texts[53], 64, 32, true, animFrame);
				drawBytesWave(nameLetters, 64, 48, true, animFrame);
				drawBytesWave(texts[54], 64, 64, true, animFrame);
				drawText("" + patternOrRank, 64, 80, true, animFrame);
			} else {
				if (menuState == 1) {
					if (slideOffset > 0) {
						return;
					}
					drawFrame(-15, 4, 158, 120 - slideOffset);
					drawBytesWave(texts[5], 64, 4, true, animFrame);
					offsetX = 0;
					// the selected letter blinks
					for (loopIndex = 0; loopIndex < 3; loopIndex++) {
						// The selected slot is hidden for animFrame 4..7, so it blinks. Its width
						// is still added, so the letters after it do not shift.
						if ((nameSlot != loopIndex) || (animFrame <= 3)) {
							glyphIndex = (nameLetters[loopIndex] - 1);
							// largeGlyphs per glyph: the low nibble is the width, bits 4..7 the
							// font row at 19 px each, and bits 8..15 the x position. For example,
							// 0x2A35 is 5 wide, at y 57 and x 42.
							graphics.setClip(46 + offsetX, 26, largeGlyphs[glyphIndex] & 0xF, 19);
							graphics.drawImage(fontImage, 46 + offsetX - (largeGlyphs[glyphIndex] >> 8 & 0xFF), 26 - ((largeGlyphs[glyphIndex] & 0xF0) >> 4) * 19, 20);

							offsetX += (largeGlyphs[glyphIndex] & 0xF) + 1;
						} else {
							offsetX += (largeGlyphs[(nameLetters[loopIndex] - 1)] & 0xF) + 1;
						}
					}
					// Only three of the four grid rows fit. From row 2 on, the shown window starts
					// 7 cells later, and the highlight moves up one row to match.
					if (menuRow == 0) {
						loopIndex2 = 0;
					} else if (menuRow < 3) {
						loopIndex2 = (menuRow - 1) * 7;
					} else {
						loopIndex2 = 7;
					}
					graphics.setClip(6 + (menuColumn << 4), 47 + (menuRow - loopIndex2 / 4) * 20, 16, 16);
					graphics.drawImage(spriteSheet, 6 + (menuColumn << 4) - 80, 47 + (menuRow - loopIndex2 / 4) * 20 - 32, 20);

					for (loopIndex = 0; loopIndex < 7; loopIndex++) {
						// Character index is cell + 1, because position 0 of the string is a
						// space.
						drawText(" ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž".substring(loopIndex + loopIndex2 + 1, loopIndex + loopIndex2 + 2), 14 + (loopIndex << 4), 46, true, -1);
						drawText(" ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž".substring(loopIndex + loopIndex2 + 8, loopIndex + loopIndex2 + 9), 14 + (loopIndex << 4), 66, true, -1);
						if (loopIndex + loopIndex2 + 15 < 27) {
							drawText(" ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž".substring(loopIndex + loopIndex2 + 15, loopIndex + loopIndex2 + 16), 14 + (loopIndex << 4), 86, true, -1);
						} else if (loopIndex + loopIndex2 + 15 == 27) {
							graphics.setClip(6 + (loopIndex << 4), 86, 16, 16);
							graphics.drawImage(spriteSheet, 6 + (loopIndex << 4) - 96, 86, 20);
						}
					}
				} else if (menuState == 3) {
					drawFrame(9, 24, 110, 80 - slideOffset);
					if (slideOffset > 0) {
						return;
					}
					// Only the highlighted option animates; -1 draws it still.
					drawBytesWave(texts[6], 64, 42, true,
							menuRow == 0 ? animFrame : -1);
					drawBytesWave(texts[1], 64, 62, true,
							menuRow == 1 ? animFrame : -1);
				}
			}
		}
	}


  /**
   * Runs one menu frame: it advances animation, blocks input while a slide runs, then dispatches
   * on menuState. Each handled key sets needsRedraw and returns, so at most one action happens
   * per call.
   */
  private static final void updateMainMenu() {
    // animFrame cycles 0..7 and advances every second frame.
    if ((frameCounter & 1L) == 0L) {
      if (++animFrame > 7) {
        animFrame = 0;
      }
      needsRedraw = true;
    }
    // While a slide runs, the offset drops by 10 per call and no input is read. A start value of
    // 80 gives eight frames and 40 gives four.
    if (slideOffset > 0) {
      slideOffset -= 10;
      needsRedraw = true;
      return;
    }
    if (menuState == 0) {
      if ((frameCounter & 7L) == 0L) {
        if (blinkTimer == 0) {
          blinkTimer = 1 + randomInt(15);
        } else {
          blinkTimer--;
        }
        needsRedraw = true;
      }
      // Direction bits are never cleared here. Instead, repeats are limited to one step per 250 ms
      // via lastInputTime. Fire and back bits are cleared after use, so one press acts once.
      if ((keyState & 0xf) != 0 && now - lastInputTime > 250L) {
        if ((keyState & 4) != 0) {
          // With only two columns, left and right both toggle.
          menuColumn = menuColumn == 0 ? 1 : 0;
        } else if ((keyState & 8) != 0) {
          menuColumn = menuColumn == 0 ? 1 : 0;
        } else if ((keyState & 2) != 0) {
          if (++menuRow > 2) {
            menuRow = 0;
          }
        } else if ((keyState & 1) != 0 && --menuRow < 0) {
          menuRow = 2;
        }
        lastInputTime = now;
        needsRedraw = true;
        return;
      }
      if ((keyState & 0x10) != 0) {
        switch (menuRow) {
          case 0:
            if (menuColumn == 0) {
              menuState = 1024;
              helpVisible = true;
              pageEnded = false;
              pageStart = 0;
              pageIndex = 0;
              int scoreSum = 0;
              int checksum = 0;
              loadRecordTable(0, -1, true);
              // Only odd slots are scanned. The first slot whose byte 0 has bit 7 clear supplies a
              // 23-bit score from three bytes, and a set bit 7 skips the slot. For example, bytes
              // 0x01, 0x02, 0x03 give 66051. If no slot qualifies, scoreSum stays 0.
              for (int slot = 1; slot < 24; slot += 2) {
                if ((pageTexts[slot][0] & 0x80) == 0) {
                  scoreSum = 0 + ((pageTexts[slot][0] & 0x7f) << 16 | (pageTexts[slot][1] & 0xff) << 8 | pageTexts[slot][2] & 0xff);
                  break;
                }
              }
              for (int level = 0; level < 30; level++) {
                loadRecordTable(1, level, true);
                for (int slot = 1; slot < 6; slot += 2) {
                  if ((pageTexts[slot][0] & 0x80) == 0) {
                    scoreSum += (pageTexts[slot][0] & 0x7f) << 16 | (pageTexts[slot][1] & 0xff) << 8 | pageTexts[slot][2] & 0xff;
                    break;
                  }
                }
              }
              loadUnlocks(3, -1);
              int scoreTotal;
              // The score total adds 100000 for each unlock beyond the first, is masked to 28 bits
              // and lands in bits 22..49. For example, a score sum of 12345 with unlockedLevels 3
              // gives 212345. unlockedLevels here comes from loadUnlocks(3, -1) just above, so that
              // call must stay first.
              long code = (long) ((scoreTotal = scoreSum + (unlockedLevels - 1) * 100000) & 0xfffffff) << 22;
              int timeSum = 0;
              for (int stage = 0; stage < 15; stage++) {
                loadRecordTable(2, stage, true);
                int slot;
                for (slot = 1; slot < 6; slot += 2) {
                  if ((pageTexts[slot][0] & 0x80) == 0) {
                    // Times are 15-bit values built from two bytes of the first qualifying odd
                    // slot.
                    timeSum += (pageTexts[slot][0] & 0x7f) << 8 | pageTexts[slot][1] & 0xff;
                    break;
                  }
                }
                // When the loop ran out without a qualifying slot, the stage counts as 999.
                // Fifteen such stages give 14985, which fits the 14-bit field below (max 16383).
                // Larger sums lose their high bits to the mask.
                if (slot >= 6) {
                  timeSum += 999;
                }
              }
              // The time sum occupies bits 8..21.
              long codeWithTimes = code | (long) (timeSum & 0x3fff) << 8;
              // Every loadUnlocks call overwrites unlockedLevels, so each running total must be
              // read right after its own call. Reordering these pairs changes the code.
              loadUnlocks(0, 0);
              int sumNormal = unlockedLevels;
              loadUnlocks(1, 0);
              int sumSet10 = sumNormal + unlockedLevels;
              loadUnlocks(1, 1);
              int sumSet11 = sumSet10 + unlockedLevels;
              loadUnlocks(1, 2);
              int sumSet12 = sumSet11 + unlockedLevels;
              loadUnlocks(2, 0);
              int sumSet20 = sumSet12 + unlockedLevels;
              loadUnlocks(2, 1);
              int sumSet21 = sumSet20 + unlockedLevels;
              loadUnlocks(2, 2);
              int sumSet22 = sumSet21 + unlockedLevels;
              loadUnlocks(3, 0);
              // The addition binds before & 0xff, and the OR comes last. So the total unlock count
              // fills bits 0..7 and wraps above 255.
              long codeWithUnlocks = codeWithTimes | sumSet22 + unlockedLevels & 0xff;
              // The checksum adds the 13 low nibbles (bits 0..51) of the 50-bit value. The most it
              // can reach is 13 × 15 = 195, so the 10-bit mask on the next line never drops
              // anything.
              for (int shift = 0; shift < 52; shift += 4) {
                checksum = (int) (checksum + (codeWithUnlocks >> shift & 0xfL));
              }
              long check;
              // Final layout: checksum in bits 0..9 and payload in bits 10..59, 60 bits in total.
              long fullCode = (check = checksum & 0x3ff) | codeWithUnlocks << 10;
              // encode the 60-bit code as twelve 5-bit symbols
              codeText = "";
              // Shifts 55, 50, ..., 0 emit the symbols most significant first.
              for (int shift = 55; shift > -1; shift -= 5) {
                int symbol;
                // A 5-bit symbol is 0..31. Symbols 0..25 read table position symbol+1, and 26..31
                // read symbol+4, skipping three entries.
                if ((symbol = (int) (fullCode >> shift & 0x1fL)) > 54) {
                  codeText = new StringBuffer().append(codeText)
                    .append(" ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e"
                      .charAt(symbol + 7)).toString();
                } else if (symbol > 25) {
                  codeText = new StringBuffer().append(codeText)
                    .append(" ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e"
                      .charAt(symbol + 4)).toString();
                } else {
                  codeText = new StringBuffer().append(codeText)
                    .append(" ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e"
                      .charAt(symbol + 1)).toString();
                }
              }
              // The suffix must be cut before codeText is rebuilt. The first eight characters are
              // then shown as two groups of four joined by a hyphen.
              codeSuffix = codeText.substring(8, 12);
              codeText = new StringBuffer().append(codeText.substring(0, 4)).append("-").append(codeText.substring(4, 8))
                .toString();
              loadPageData(4, true);
            } else {
              menuState = 2048;
              loadRecordTable(0, -1, false);
            }
            menuColumn = 0;
            menuRow = 0;
            slideOffset = 80;
            break;
          case 1:
            if (menuColumn == 0) {
              menuState = 1;
              menuRow = 0;
            } else {
              menuState = 256;
              menuRow = 0;
            }
            menuColumn = 0;
            slideOffset = 80;
            break;
          case 2:
            if (menuColumn == 0) {
              // exitMIDlet is called first; the state updates after it still run.
              FPG.instance.exitMIDlet();
              state = -1;
              break;
            }
            menuState = 512;
            menuColumn = 0;
            menuRow = 0;
            // The demo starts without a slide, and its first bursts come after ten 8-frame ticks.
            slideOffset = 0;
            spawnInterval = 10;
            break;
          default:
            break;
        }
        needsRedraw = true;
        keyState &= ~0x10;
        return;
      }
    } else if (menuState == 1) {
      if ((frameCounter & 7L) == 0L) {
        if (blinkTimer == 0) {
          blinkTimer = 1 + randomInt(15);
        } else {
          blinkTimer--;
        }
        needsRedraw = true;
      }
      if ((keyState & 0xf) != 0 && now - lastInputTime > 250L) {
        if ((keyState & 2) != 0) {
          if (++menuRow > 2) {
            menuRow = 0;
          }
        } else if ((keyState & 1) != 0 && --menuRow < 0) {
          menuRow = 2;
        }
        lastInputTime = now;
        needsRedraw = true;
        return;
      }
      if ((keyState & 0x10) != 0) {
        switch (menuRow) {
          case 0:
            // unlockedLevels must be loaded before the grid opens, because it bounds the cursor.
            loadUnlocks(0, 0);
            menuColumn = 0;
            menuRow = 0;
            menuState = 2;
            break;
          case 1:
            menuColumn = 0;
            menuRow = 0;
            menuState = 4;
            break;
          case 2:
            loadUnlocks(3, 0);
            menuColumn = 0;
            menuRow = 0;
            menuState = 128;
            break;
          default:
            break;
        }
        slideOffset = 80;
        needsRedraw = true;
        keyState &= ~0x10;
        return;
      }
      if ((keyState & 0x20) != 0) {
        menuState = 0;
        menuColumn = 0;
        menuRow = 1;
        slideOffset = 80;
        needsRedraw = true;
        keyState &= ~0x20;
        return;
      }
    } else if (menuState == 2) {
      if ((keyState & 0xf) != 0 && now - lastInputTime > 250L) {
        if ((keyState & 2) != 0) {
          // Grids show four entries per row, and the entry index is row*4 + column, which must
          // stay below unlockedLevels. Moving down past the last filled entry wraps to row 0. For
          // example, with 6 unlocks, row 1 holds only columns 0 and 1.
          if ((++menuRow << 2) + menuColumn >= unlockedLevels) {
            menuRow = 0;
          }
        } else if ((keyState & 1) != 0) {
          if (--menuRow < 0) {
            // Wrapping up lands on the last row, or one row higher if that row has no entry in
            // this column. With 6 unlocks, column 3 goes to row 0. With 8, row 2 is empty, so
            // every column goes to row 1.
            menuRow = unlockedLevels >> 2;
            if (menuColumn >= unlockedLevels % 4) {
              menuRow--;
            }
          }
        } else if ((keyState & 8) != 0) {
          if (++menuColumn > 3 || (menuRow << 2) + menuColumn >= unlockedLevels) {
            menuColumn = 0;
          }
        } else if ((keyState & 4) != 0 && --menuColumn < 0) {
          if (menuRow == unlockedLevels >> 2) {
            // Moving left from column 0 on the partial last row jumps to its last entry, for
            // example column 1 with 6 unlocks.
            menuColumn = unlockedLevels % 4 - 1;
          } else {
            menuColumn = 3;
          }
        }
        lastInputTime = now;
        needsRedraw = true;
        return;
      }
      if ((keyState & 0x10) != 0) {
        state = 0;
        levelIndex = menuColumn + (menuRow << 2);
        loadLevel(true);
        menuColumn = 0;
        menuRow = 0;
        needsRedraw = true;
        keyState &= ~0x10;
        return;
      }
      if ((keyState & 0x20) != 0) {
        menuState = 1;
        menuColumn = 0;
        menuRow = 0;
        slideOffset = 80;
        needsRedraw = true;
        keyState &= ~0x20;
        return;
      }
    } else if (menuState == 4) {
      if ((keyState & 0xf) != 0 && now - lastInputTime > 250L) {
        if ((keyState & 2) != 0) {
          if (++menuRow > 1) {
            menuRow = 0;
          }
        } else if ((keyState & 1) != 0 && --menuRow < 0) {
          menuRow = 1;
        }
        lastInputTime = now;
        needsRedraw = true;
        return;
      }
      if ((keyState & 0x10) != 0) {
        switch (menuRow) {
          case 0:
            menuColumn = 0;
            menuRow = 0;
            menuState = 8;
            break;
          case 1:
            menuColumn = 0;
            menuRow = 0;
            menuState = 32;
            break;
          default:
            break;
        }
        slideOffset = 80;
        needsRedraw = true;
        keyState &= ~0x10;
        return;
      }
      if ((keyState & 0x20) != 0) {
        menuState = 1;
        menuColumn = 0;
        menuRow = 1;
        slideOffset = 80;
        needsRedraw = true;
        keyState &= ~0x20;
        return;
      }
    } else if ((menuState & 0x50) != 0) {
      if ((keyState & 0xf) != 0 && now - lastInputTime > 250L) {
        if ((keyState & 2) != 0) {
          if ((++menuRow << 2) + menuColumn >= unlockedLevels) {
            menuRow = 0;
          }
        } else if ((keyState & 1) != 0) {
          if (--menuRow < 0) {
            menuRow = unlockedLevels >> 2;
            if (menuColumn >= unlockedLevels % 4) {
              menuRow--;
            }
          }
        } else if ((keyState & 8) != 0) {
          if (++menuColumn > 3 || (menuRow << 2) + menuColumn >= unlockedLevels) {
            menuColumn = 0;
          }
        } else if ((keyState & 4) != 0 && --menuColumn < 0) {
          if (menuRow == unlockedLevels >> 2) {
            menuColumn = unlockedLevels % 4 - 1;
          } else {
            menuColumn = 3;
          }
        }
        lastInputTime = now;
        needsRedraw = true;
        return;
      }
      if ((keyState & 0x10) != 0) {
        if (menuState == 16) {
          state = 1;
          // Mode 1 sets hold ten levels and mode 2 sets five, so the set number scales the index.
          // Set 2, row 1, column 1 gives 25 in mode 1 and 15 in mode 2.
          levelIndex = choiceCount * 10 + menuColumn + (menuRow << 2);
          loadLevel(true);
        } else {
          state = 2;
          levelIndex = choiceCount * 5 + menuColumn + (menuRow << 2);
          loadLevel(true);
        }
        menuColumn = 0;
        menuRow = 0;
        needsRedraw = true;
        keyState &= ~0x10;
        return;
      }
      if ((keyState & 0x20) != 0) {
        menuState = menuState == 16 ? 8 : 32;
        menuColumn = 0;
        menuRow = 0;
        slideOffset = 80;
        needsRedraw = true;
        keyState &= ~0x20;
        return;
      }
    } else if (menuState != 8 && menuState != 32) {
      if (menuState == 128) {
        if ((keyState & 0xf) != 0 && now - lastInputTime > 250L) {
          if ((keyState & 2) != 0) {
            if ((++menuRow << 2) + menuColumn >= unlockedLevels) {
              menuRow = 0;
            }
          } else if ((keyState & 1) != 0) {
            if (--menuRow < 0) {
              menuRow = unlockedLevels >> 2;
              if (menuColumn >= unlockedLevels % 4) {
                menuRow--;
              }
            }
          } else if ((keyState & 8) != 0) {
            if (++menuColumn > 3 || (menuRow << 2) + menuColumn >= unlockedLevels) {
              menuColumn = 0;
            }
          } else if ((keyState & 4) != 0 && --menuColumn < 0) {
            if (menuRow == unlockedLevels >> 2) {
              menuColumn = unlockedLevels % 4 - 1;
            } else {
              menuColumn = 3;
            }
          }
          lastInputTime = now;
          needsRedraw = true;
          return;
        }
        if ((keyState & 0x10) != 0) {
          state = 3;
          levelIndex = (menuRow << 2) + menuColumn;
          loadLevel(true);
          menuColumn = 0;
          menuRow = 0;
          needsRedraw = true;
          keyState &= ~0x10;
          return;
        }
        if ((keyState & 0x20) != 0) {
          menuState = 1;
          menuColumn = 0;
          menuRow = 2;
          slideOffset = 80;
          needsRedraw = true;
          keyState &= ~0x20;
          return;
        }
      } else if (menuState == 512) {
        if ((frameCounter & 7L) == 0L) {
          // Every 8 frames spawnInterval counts down. At zero, which is every 80 frames, three bursts
          // appear at x 24, 64 and 104, and menuRow steps through 0..5.
          if (--spawnInterval <= 0) {
            spawnInterval = 10;
            spawnParticles(24, 64, 5, 10, randomInt(5));
            spawnParticles(64, 64, 5, 10, randomInt(5));
            spawnParticles(104, 64, 5, 10, randomInt(5));
            if (++menuRow >= 6) {
              menuRow = 0;
            }
            needsRedraw = true;
          }
          if (blinkTimer == 0) {
            blinkTimer = 1 + randomInt(15);
            needsRedraw = true;
          } else {
            blinkTimer--;
            needsRedraw = true;
          }
        }
        if ((frameCounter & 1L) == 0L) {
          updateParticles();
          needsRedraw = true;
        }
        // Any key, including a direction, leaves the demo. All bits are cleared so the same press
        // does not also act on the main menu.
        if (keyState != 0) {
          menuState = 0;
          menuColumn = 1;
          menuRow = 2;
          slideOffset = 80;
          needsRedraw = true;
          keyState = 0;
          return;
        }
      } else if (menuState == 1024) {
        if ((keyState & 0xf) != 0 && now - lastInputTime > 250L) {
          if ((keyState & 2) != 0) {
            if (++menuRow > 2) {
              menuRow = 0;
            }
          } else if ((keyState & 1) != 0 && --menuRow < 0) {
            menuRow = 2;
          }
          lastInputTime = now;
          needsRedraw = true;
          return;
        }
        if ((keyState & 0x10) != 0) {
          if (helpVisible) {
            // pageEnd is compared with the length of pageTexts[0]. Fire moves to the next page until
            // the end is reached; then paging stops and pageTexts are released. A further fire
            // returns to the main menu.
            if (pageEnd < pageTexts[0].length) {
              pageStart = pageEnd;
              // pageIndex advances only when pageEnded was set since the last page.
              if (pageEnded) {
                pageIndex++;
                pageEnded = false;
              }
            } else {
              pageEnded = false;
              pageStart = 0;
              pageIndex = 0;
              helpVisible = false;
              pageTexts = null;
            }
          } else {
            menuState = 0;
            menuColumn = 0;
            menuRow = 0;
            slideOffset = 80;
            pageEnded = false;
            pageStart = 0;
            pageIndex = 0;
            helpVisible = false;
            pageTexts = null;
          }
          needsRedraw = true;
          keyState &= ~0x10;
          return;
        }
        if ((keyState & 0x20) != 0) {
          menuState = 0;
          menuColumn = 0;
          menuRow = 0;
          slideOffset = 80;
          pageEnded = false;
          pageStart = 0;
          pageIndex = 0;
          helpVisible = false;
          pageTexts = null;
          needsRedraw = true;
          keyState &= ~0x20;
          return;
        }
      } else if (menuState == 2048) {
        if ((keyState & 0xf) != 0 && now - lastInputTime > 250L) {
          if ((keyState & 4) != 0) {
            menuColumn = menuColumn - 1 < 0 ? 2 : menuColumn - 1;
            menuRow = 0;
            loadRecordTable(menuColumn, menuRow, false);
          } else if ((keyState & 8) != 0) {
            menuColumn = menuColumn + 1 > 2 ? 0 : menuColumn + 1;
            menuRow = 0;
            loadRecordTable(menuColumn, menuRow, false);
          } else if ((keyState & 2) != 0) {
            menuRow++;
            // Row counts per column are 3, 30 and 15. Column 0 does not reload records on a row
            // change.
            if (menuColumn == 0 && menuRow > 2 || menuColumn == 1 && menuRow > 29 || menuColumn == 2 && menuRow > 14) {
              menuRow = 0;
            }
            if (menuColumn != 0) {
              loadRecordTable(menuColumn, menuRow, false);
            }
          } else if ((keyState & 1) != 0) {
            if (--menuRow < 0) {
              if (menuColumn == 0) {
                menuRow = 2;
              } else if (menuColumn == 1) {
                menuRow = 29;
              } else if (menuColumn == 2) {
                menuRow = 14;
              }
            }
            if (menuColumn != 0) {
              loadRecordTable(menuColumn, menuRow, false);
            }
          }
          lastInputTime = now;
          needsRedraw = true;
          return;
        }
        // Back acts only when fire is not held at the same time; fire alone does nothing on this
        // screen.
        if ((keyState & 0x10) == 0 && (keyState & 0x20) != 0) {
          menuState = 0;
          menuColumn = 1;
          menuRow = 0;
          slideOffset = 80;
          needsRedraw = true;
          keyState &= ~0x20;
          return;
        }
      } else if (menuState == 256) {
        if ((keyState & 0xf) != 0 && now - lastInputTime > 250L) {
          if ((keyState & 2) != 0) {
            if (++menuRow > 3) {
              menuRow = 0;
            }
          } else if ((keyState & 1) != 0 && --menuRow < 0) {
            menuRow = 3;
          }
          lastInputTime = now;
          needsRedraw = true;
          return;
        }
        if ((keyState & 0x10) != 0) {
          switch (menuRow) {
            case 0:
              menuState = 32768;
              menuRow = language;
              break;
            case 1:
              menuState = 16384;
              break;
            case 2:
              menuState = 8192;
              menuColumn = 0;
              // Settings are stored as -1..2 and shown as rows 0..3, so row = setting + 1. A
              // setting of -1 previews with the fallback value instead.
              menuRow = collectMusic + 1;
              if (collectMusic > -1) {
                setLevelMusic(collectMusic);
                break;
              }
              setLevelMusic(2);
              break;
            case 3:
              menuState = 4096;
              menuColumn = 0;
              menuRow = collectBackground + 1;
              if (collectBackground > -1) {
                setBackground(collectBackground);
                break;
              }
              setBackground(3);
              break;
            default:
              break;
          }
          slideOffset = 80;
          needsRedraw = true;
          keyState &= ~0x10;
          return;
        }
        if ((keyState & 0x20) != 0) {
          menuState = 0;
          menuColumn = 1;
          menuRow = 1;
          slideOffset = 80;
          needsRedraw = true;
          keyState &= ~0x20;
          return;
        }
      } else if (menuState == 16384) {
        if ((keyState & 0xf) != 0 && now - lastInputTime > 250L) {
          if ((keyState & 8) != 0) {
            // Volume moves in steps of 15 and is clamped to 0..180. From the start value 64,
            // raising it gives 79, ..., 169, then 180.
            if ((volume += 15) >= 180) {
              volume = 180;
            }
            updateMusicVolume();
          } else if ((keyState & 4) != 0) {
            if ((volume -= 15) < 0) {
              volume = 0;
            }
            updateMusicVolume();
          }
          lastInputTime = now;
          needsRedraw = true;
          return;
        }
        if ((keyState & 0x10) != 0) {
          saveOptions();
          menuState = 256;
          slideOffset = 80;
          needsRedraw = true;
          keyState &= ~0x10;
          return;
        }
        if ((keyState & 0x20) != 0) {
          saveOptions();
          menuState = 256;
          slideOffset = 80;
          needsRedraw = true;
          keyState &= ~0x20;
          return;
        }
      } else if (menuState == 4096) {
        if ((keyState & 0xf) != 0 && now - lastInputTime > 250L) {
          if ((keyState & 8) != 0) {
            switch (menuColumn) {
              case 0:
                // Left and right first store the current row into the current column's setting,
                // then load the next column's row. The four columns wrap around.
                collectBackground = menuRow - 1;
                menuRow = sortBackground + 1;
                menuColumn = 1;
                break;
              case 1:
                sortBackground = menuRow - 1;
                menuRow = swapBackground + 1;
                menuColumn = 2;
                break;
              case 2:
                swapBackground = menuRow - 1;
                menuRow = catchBackground + 1;
                menuColumn = 3;
                break;
              case 3:
                catchBackground = menuRow - 1;
                menuRow = collectBackground + 1;
                menuColumn = 0;
                break;
              default:
                break;
            }
            if (menuRow > 0) {
              setBackground(menuRow - 1);
            } else {
              setBackground(3);
            }
          } else if ((keyState & 4) != 0) {
            switch (menuColumn) {
              case 0:
                collectBackground = menuRow - 1;
                menuRow = catchBackground + 1;
                menuColumn = 3;
                break;
              case 1:
                sortBackground = menuRow - 1;
                menuRow = collectBackground + 1;
                menuColumn = 0;
                break;
              case 2:
                swapBackground = menuRow - 1;
                menuRow = sortBackground + 1;
                menuColumn = 1;
                break;
              case 3:
                catchBackground = menuRow - 1;
                menuRow = swapBackground + 1;
                menuColumn = 2;
                break;
              default:
                break;
            }
            if (menuRow > 0) {
              setBackground(menuRow - 1);
            } else {
              setBackground(3);
            }
          }
          // This check is not chained to left/right. An up or down bit held together with a
          // horizontal key also moves the row of the column just switched to.
          if ((keyState & 2) != 0) {
            if (++menuRow > 3) {
              menuRow = 0;
            }
            // The preview is applied before the setting is stored. Row 0 stores -1 and previews
            // with 3.
            if (menuRow > 0) {
              setBackground(menuRow - 1);
            } else {
              setBackground(3);
            }
            switch (menuColumn) {
              case 0:
                collectBackground = menuRow - 1;
                break;
              case 1:
                sortBackground = menuRow - 1;
                break;
              case 2:
                swapBackground = menuRow - 1;
                break;
              case 3:
                catchBackground = menuRow - 1;
                break;
              default:
                break;
            }
          } else if ((keyState & 1) != 0) {
            if (--menuRow < 0) {
              menuRow = 3;
            }
            if (menuRow > 0) {
              setBackground(menuRow - 1);
            } else {
              setBackground(3);
            }
            switch (menuColumn) {
              case 0:
                collectBackground = menuRow - 1;
                break;
              case 1:
                sortBackground = menuRow - 1;
                break;
              case 2:
                swapBackground = menuRow - 1;
                break;
              case 3:
                catchBackground = menuRow - 1;
                break;
              default:
                break;
            }
          }
          lastInputTime = now;
          needsRedraw = true;
          return;
        }
        if ((keyState & 0x10) != 0) {
          // Leaving saves the settings and reapplies preview value 3, whatever was selected.
          saveOptions();
          menuState = 256;
          menuRow = 3;
          slideOffset = 80;
          setBackground(3);
          needsRedraw = true;
          keyState &= ~0x10;
          return;
        }
        if ((keyState & 0x20) != 0) {
          saveOptions();
          menuState = 256;
          menuRow = 3;
          slideOffset = 80;
          setBackground(3);
          needsRedraw = true;
          keyState &= ~0x20;
          return;
        }
      } else if (menuState == 8192) {
        if ((keyState & 0xf) != 0 && now - lastInputTime > 250L) {
          if ((keyState & 8) != 0) {
            switch (menuColumn) {
              case 0:
                collectMusic = menuRow - 1;
                menuRow = sortMusic + 1;
                menuColumn = 1;
                break;
              case 1:
                sortMusic = menuRow - 1;
                menuRow = swapMusic + 1;
                menuColumn = 2;
                break;
              case 2:
                swapMusic = menuRow - 1;
                menuRow = catchMusic + 1;
                menuColumn = 3;
                break;
              case 3:
                catchMusic = menuRow - 1;
                menuRow = collectMusic + 1;
                menuColumn = 0;
                break;
              default:
                break;
            }
            if (menuRow > 0) {
              setLevelMusic(menuRow - 1);
            } else {
              setLevelMusic(2);
            }
          } else if ((keyState & 4) != 0) {
            switch (menuColumn) {
              case 0:
                collectMusic = menuRow - 1;
                menuRow = catchMusic + 1;
                menuColumn = 3;
                break;
              case 1:
                sortMusic = menuRow - 1;
                menuRow = collectMusic + 1;
                menuColumn = 0;
                break;
              case 2:
                swapMusic = menuRow - 1;
                menuRow = sortMusic + 1;
                menuColumn = 1;
                break;
              case 3:
                catchMusic = menuRow - 1;
                menuRow = swapMusic + 1;
                menuColumn = 2;
                break;
              default:
                break;
            }
            if (menuRow > 0) {
              setLevelMusic(menuRow - 1);
            } else {
              setLevelMusic(2);
            }
          }
          if ((keyState & 2) != 0) {
            if (++menuRow > 3) {
              menuRow = 0;
            }
            if (menuRow > 0) {
              setLevelMusic(menuRow - 1);
            } else {
              setLevelMusic(2);
            }
            switch (menuColumn) {
              case 0:
                collectMusic = menuRow - 1;
                break;
              case 1:
                sortMusic = menuRow - 1;
                break;
              case 2:
                swapMusic = menuRow - 1;
                break;
              case 3:
                catchMusic = menuRow - 1;
                break;
              default:
                break;
            }
          } else if ((keyState & 1) != 0) {
            if (--menuRow < 0) {
              menuRow = 3;
            }
            if (menuRow > 0) {
              setLevelMusic(menuRow - 1);
            } else {
              setLevelMusic(2);
            }
            switch (menuColumn) {
              case 0:
                collectMusic = menuRow - 1;
                break;
              case 1:
                sortMusic = menuRow - 1;
                break;
              case 2:
                swapMusic = menuRow - 1;
                break;
              case 3:
                catchMusic = menuRow - 1;
                break;
              default:
                break;
            }
          }
          lastInputTime = now;
          needsRedraw = true;
          return;
        }
        if ((keyState & 0x10) != 0) {
          // Leaving saves the settings and reapplies preview value 2, whatever was selected.
          saveOptions();
          menuState = 256;
          menuRow = 2;
          slideOffset = 80;
          setLevelMusic(2);
          needsRedraw = true;
          keyState &= ~0x10;
          return;
        }
        if ((keyState & 0x20) != 0) {
          saveOptions();
          menuState = 256;
          menuRow = 2;
          slideOffset = 80;
          setLevelMusic(2);
          needsRedraw = true;
          keyState &= ~0x20;
          return;
        }
      } else if (menuState == 32768) {
        if ((keyState & 0xf) != 0 && now - lastInputTime > 250L) {
          if ((keyState & 8) != 0) {
            if (++menuRow > 4) {
              menuRow = 0;
            }
          } else if ((keyState & 4) != 0 && --menuRow < 0) {
            menuRow = 4;
          }
          lastInputTime = now;
          needsRedraw = true;
          return;
        }
        if ((keyState & 0x10) != 0) {
          // Language rows are 0..4, and only a changed language triggers a reload. The new value
          // is saved before the loader thread starts. The loading image is drawn over the full
          // 128×128 clip at anchor 20 (TOP|LEFT) so it shows at once.
          if (language != menuRow) {
            language = (byte) menuRow;
            saveOptions();
            state = 32;
            loadStep = 1;
            timeMax = 30;
            progress = 0;
            stopMusic();
            graphics.setClip(0, 0, 128, 128);
            graphics.drawImage(backgroundImage, 0, 0, 20);
            new Thread(loader).start();
          }
          // Whether or not the language changed, the options menu reopens at row 0.
          menuState = 256;
          menuRow = 0;
          slideOffset = 80;
          needsRedraw = true;
          keyState &= ~0x10;
          return;
        }
        if ((keyState & 0x20) != 0) {
          if (language != menuRow) {
            language = (byte) menuRow;
            saveOptions();
            state = 32;
            loadStep = 1;
            timeMax = 30;
            progress = 0;
            stopMusic();
            graphics.setClip(0, 0, 128, 128);
            graphics.drawImage(backgroundImage, 0, 0, 20);
            new Thread(loader).start();
          }
          menuState = 256;
          menuRow = 0;
          slideOffset = 80;
          needsRedraw = true;
          keyState &= ~0x20;
        }
      }
    } else {
      if ((keyState & 0xf) != 0 && now - lastInputTime > 250L) {
        if ((keyState & 2) != 0) {
          if (++menuRow > 2) {
            menuRow = 0;
          }
        } else if ((keyState & 1) != 0 && --menuRow < 0) {
          menuRow = 2;
        }
        lastInputTime = now;
        needsRedraw = true;
        return;
      }
      if ((keyState & 0x10) != 0) {
        // menuRow 0..2 becomes the set index used by loadUnlocks and by levelIndex.
        choiceCount = menuRow;
        if (menuState == 8) {
          menuState = 16;
          loadUnlocks(1, choiceCount);
          slideOffset = 80;
        } else {
          menuState = 64;
          loadUnlocks(2, choiceCount);
          slideOffset = 40;
        }
        menuColumn = 0;
        menuRow = 0;
        needsRedraw = true;
        keyState &= ~0x10;
        return;
      }
      if ((keyState & 0x20) != 0) {
        menuColumn = 0;
        // Returns to the mode menu with the cursor on the entry that led here.
        menuRow = menuState == 32 ? 1 : 0;
        menuState = 4;
        slideOffset = 80;
        needsRedraw = true;
        keyState &= ~0x20;
        return;
      }
    }
  }

       
       
       /**
        * Draws one full frame for the current menuState onto the static graphics. Every image
        * and byte table used here must be loaded first. States are tested in this order. The STARS
        * branch uses a bit test, so it catches any value with bit 8 or 32 set that no earlier
        * branch matched. An unknown state draws only the background and the back symbol.
        */
       private static final void drawMainMenu() {
       		// Background
       		graphics.setClip(0, 0, 128, 128);
       		// graphics is static and keeps the last clip of the previous frame. The clip must be
       		// reset to the full 128x128 screen before the background, or the background would be
       		// cut to the last sprite cell.
       		graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	       	
			if (menuState == 0) {
				// Icon
       			graphics.setClip(21, 2, 32, 24);
       			graphics.drawImage(geckoImage, 21, 2, Graphics.TOP | Graphics.LEFT);
       			// States 0 and 1 both overdraw the same 21x7 cell at (86,18) of geckoImage while
       			// blinkTimer is 0; only the target x differs (21 or 74).
       			if(blinkTimer == 0) {
	       			graphics.setClip(21, 2, 21, 7);
	       			graphics.drawImage(geckoImage, -65, -16, Graphics.TOP | Graphics.LEFT);
       			}
       			// Frame
				drawFrame(0, 18, 128, 100-slideOffset);
				
				// Text
				if (slideOffset<=0) {
					// Entries
					drawBytesWave(texts[menuColumn*3+2], 64, 36, true, menuRow==0 ? animFrame : -1);
					drawBytesWave(texts[menuColumn*3], 64, 56, true, menuRow==1 ? animFrame : -1);
					drawBytesWave(texts[menuColumn*3+1], 64, 76, true, menuRow==2 ? animFrame : -1);
									
				}
				
				// Bottom-strip (drawn over the frame)
       			graphics.setClip(0, 73, 128, 55);
       			// This is drawn after the frame and text, so the lower 55 rows lie over anything
       			// drawn below y=73.
       			graphics.drawImage(bgAltImage, 0, 73, Graphics.TOP | Graphics.LEFT);
       			
       			// Cursor
				drawCursor(14+waveOffsets[animFrame], 22, 3);
				drawCursor(98-waveOffsets[animFrame], 22, 2);
			}
			
			else if (menuState == 1) {	
       			// Icon
       			graphics.setClip(74, 2, 32, 24);
       			graphics.drawImage(geckoImage, 74, 2, Graphics.TOP | Graphics.LEFT);
       			if(blinkTimer == 0) {
	       			graphics.setClip(74, 2, 21, 7);
	       			graphics.drawImage(geckoImage, -12, -16, Graphics.TOP | Graphics.LEFT);
       			}
				
       			// Frame
				drawFrame(9, 18, 110, 100-slideOffset);
				
				// Text
				if (slideOffset<=0) {
					// Entries
					drawBytesWave(texts[7], 64, 36, true, menuRow==0 ? animFrame : -1);
					drawBytesWave(texts[8], 64, 56, true, menuRow==1 ? animFrame : -1);
					drawBytesWave(texts[9], 64, 76, true, menuRow==2 ? animFrame : -1);
					
				}
				
				// Bottom-strip (drawn over the frame)
       			graphics.setClip(0, 73, 128, 55);
       			graphics.drawImage(bgAltImage, 0, 73, Graphics.TOP | Graphics.LEFT);
       			
			}
			
			/*
			 * LEVEL
			 */
			else if (menuState == 2) {
				// Frame (partly drawn over later)
				drawFrame(-6, 18, 140, 100-slideOffset);
					
				// Text
				if (slideOffset<=0) {
					// Info
					drawBytesWave(texts[32], 64, 18, true, animFrame);
					
					// Row-offset from cursor row
					if (menuRow == 0) loopIndex2 = 0;
					else if (menuRow < 4) loopIndex2 = (menuRow-1)<<2;
					else loopIndex2 = 8;
					
					// Visible rows start at the level offset loopIndex2 (0, 4 or 8), with four
					// levels per row. For example, menuRow 3 gives offset 8, so the rows show
					// 09-12, 13-16 and 17-20, and the cursor sits on screen row 3-8/4=1. A level
					// is drawn locked when its 0-based index is at least unlockedLevels.
					for(loopIndex=0; loopIndex<4; loopIndex++) {
						// Locked levels
						if (loopIndex+loopIndex2 >= unlockedLevels) {
							graphics.setClip(11+(loopIndex*27), 40, 24, 18);
							graphics.drawImage(spriteSheet, 11+(loopIndex*27), 40, Graphics.TOP | Graphics.LEFT);
						}
						if (loopIndex+loopIndex2+4 >= unlockedLevels) {
							graphics.setClip(11+(loopIndex*27), 61, 24, 18);
							graphics.drawImage(spriteSheet, 11+(loopIndex*27), 61, Graphics.TOP | Graphics.LEFT);
						}
						if (loopIndex+loopIndex2+8 >= unlockedLevels) {
							graphics.setClip(11+(loopIndex*27), 82, 24, 18);
							graphics.drawImage(spriteSheet, 11+(loopIndex*27), 82, Graphics.TOP | Graphics.LEFT);
						}
            			// Numbers below 10 get a leading zero; for example, 7 becomes "07".
            			drawText((loopIndex+loopIndex2+1)<10 ? "0"+(loopIndex+loopIndex2+1) : ""+(loopIndex+loopIndex2+1), 24+(loopIndex*27), 40, true, -1);
            			drawText((loopIndex+loopIndex2+5)<10 ? "0"+(loopIndex+loopIndex2+5) : ""+(loopIndex+loopIndex2+5), 24+(loopIndex*27), 61, true, -1);
            			drawText((loopIndex+loopIndex2+9)<10 ? "0"+(loopIndex+loopIndex2+9) : ""+(loopIndex+loopIndex2+9), 24+(loopIndex*27), 82, true, -1);
					}
					// Cursor
					graphics.setClip(11+(menuColumn*27), 40+((menuRow-(loopIndex2/4))*21), 24, 18);
					// The cursor is the sprite cell 24 px right of the lock cell, so the sheet is
					// drawn 24 px further left. Its screen row is menuRow minus the scrolled
					// rows, with rows 21 px apart from y=40.
					graphics.drawImage(spriteSheet, 11+(menuColumn*27)-24, 40+((menuRow-(loopIndex2/4))*21), Graphics.TOP | Graphics.LEFT);
				}
			}
			
			else if (menuState == 4) {
				// Frame
				drawFrame(9, 18, 110, 100-slideOffset);
				
				// Text
				if (slideOffset<=0) {
					// Entries
					drawBytesWave(texts[10], 64, 43, true, menuRow==0 ? animFrame : -1);
					drawBytesWave(texts[11], 64, 73, true, menuRow==1 ? animFrame : -1);
				}
				
				// Bottom-strip (drawn over the frame)
       			graphics.setClip(0, 73, 128, 55);
       			graphics.drawImage(bgAltImage, 0, 73, Graphics.TOP | Graphics.LEFT);
			}
			
			else if (menuState == 64) {
				// Frame (partly drawn over later)
				drawFrame(-6, 39, 140, 79-slideOffset);
				
				// Text
				if (slideOffset<=0) {
					// Info
					drawBytesWave(texts[32], 64, 39, true, animFrame);
					
					for(loopIndex=0; loopIndex<4; loopIndex++) {
						if (loopIndex >= unlockedLevels) {
							graphics.setClip(11+(loopIndex*27), 61, 24, 18);
							graphics.drawImage(spriteSheet, 11+(loopIndex*27), 61, Graphics.TOP | Graphics.LEFT);
						}
            			// The shown number is choiceCount*5 plus the position, five levels per page:
            			// four in the first row, one in the second. With the start value 4 the
            			// page shows 21-24 and 25. The lock test uses the position on the page,
            			// not the level number.
            			drawText((loopIndex+1+choiceCount*5)<10 ? "0"+(loopIndex+1+choiceCount*5) : ""+(loopIndex+1+choiceCount*5), 24+(loopIndex*27), 61, true, -1);
						// Second row holds only one level
						if (loopIndex < 1) {
							if (loopIndex+4 >= unlockedLevels) {
								graphics.setClip(11+(loopIndex*27), 82, 24, 18);
								graphics.drawImage(spriteSheet, 11+(loopIndex*27), 82, Graphics.TOP | Graphics.LEFT);
							}
            				drawText((loopIndex+5+choiceCount*5)<10 ? "0"+(loopIndex+5+choiceCount*5) : ""+(loopIndex+5+choiceCount*5), 24+(loopIndex*27), 82, true, -1);
						}
					}
					// Cursor
					graphics.setClip(11+(menuColumn*27), 61+(menuRow*21), 24, 18);
					graphics.drawImage(spriteSheet, 11+(menuColumn*27)-24, 61+(menuRow*21), Graphics.TOP | Graphics.LEFT);
				}
			}
			
			else if (menuState == 16) {
				// Frame (partly drawn over later)
				drawFrame(-6, 18, 140, 100-slideOffset);
				
				// Text
				if (slideOffset<=0) {
					// Info
					drawBytesWave(texts[32], 64, 18, true, animFrame);
					
					for(loopIndex=0; loopIndex<4; loopIndex++) {
						if (loopIndex >= unlockedLevels) {
							graphics.setClip(11+(loopIndex*27), 40, 24, 18);
							graphics.drawImage(spriteSheet, 11+(loopIndex*27), 40, Graphics.TOP | Graphics.LEFT);
						}
						if (loopIndex+4 >= unlockedLevels) {
							graphics.setClip(11+(loopIndex*27), 61, 24, 18);
							graphics.drawImage(spriteSheet, 11+(loopIndex*27), 61, Graphics.TOP | Graphics.LEFT);
						}
            			// This page holds ten levels in rows of 4, 4 and 2. For example, choiceCount
            			// 4 shows 41-50.
            			drawText((loopIndex+choiceCount*10+1)<10 ? "0"+(loopIndex+choiceCount*10+1) : ""+(loopIndex+choiceCount*10+1), 24+(loopIndex*27), 40, true, -1);
            			drawText((loopIndex+choiceCount*10+5)<10 ? "0"+(loopIndex+choiceCount*10+5) : ""+(loopIndex+choiceCount*10+5), 24+(loopIndex*27), 61, true, -1);
						// Third row holds only two levels
						if (loopIndex < 2) {
							if (loopIndex+8 >= unlockedLevels) {
								graphics.setClip(11+(loopIndex*27), 82, 24, 18);
								graphics.drawImage(spriteSheet, 11+(loopIndex*27), 82, Graphics.TOP | Graphics.LEFT);
							}
            				drawText((loopIndex+choiceCount*10+9)<10 ? "0"+(loopIndex+choiceCount*10+9) : ""+(loopIndex+choiceCount*10+9), 24+(loopIndex*27), 82, true, -1);
						}
					}
					// Cursor
					graphics.setClip(11+(menuColumn*27), 40+(menuRow*21), 24, 18);
					graphics.drawImage(spriteSheet, 11+(menuColumn*27)-24, 40+(menuRow*21), Graphics.TOP | Graphics.LEFT);
				}
			}
			
			/*
			 * STARS (menuState 8 or 32)
			 */
			else if ((menuState & 0x28)!=0) {
				// Frame (partly drawn over later)
				drawFrame(-6, 18, 140, 100-slideOffset);
					
				// Text
				if (slideOffset<=0) {
					// Info
					drawBytesWave(texts[31], 64, 18, true, animFrame);
					
					// Entries
					// STARS
					for(loopIndex2=0; loopIndex2<3; loopIndex2++) {
						if (menuRow==0) {
							// Star x is 36+20*i here, 26+20*i and 16+20*i below. The rows of
							// three, four and five 16-px stars are therefore each centered on
							// x=64; for example, the row of three spans 36..92. The selected row
							// takes its cells from a different area of itemImage.
							graphics.setClip(((72+40*loopIndex2)>>1), 40, 16, 16);
							graphics.drawImage(itemImage, (((72+40*loopIndex2)>>1))-(loopIndex2<<4), -152, Graphics.TOP | Graphics.LEFT);
						}
						else {
							graphics.setClip(((72+40*loopIndex2)>>1), 40, 16, 16);
							graphics.drawImage(itemImage, (((72+40*loopIndex2)>>1))-48, -10-(loopIndex2<<4), Graphics.TOP | Graphics.LEFT);
						}
					}
					for(loopIndex2=0; loopIndex2<4; loopIndex2++) {
						if (menuRow==1) {
							graphics.setClip(((52+40*loopIndex2)>>1), 61, 16, 16);
							graphics.drawImage(itemImage, (((52+40*loopIndex2)>>1))-(loopIndex2<<4), -131, Graphics.TOP | Graphics.LEFT);
						}
						else {
							graphics.setClip(((52+40*loopIndex2)>>1), 61, 16, 16);
							graphics.drawImage(itemImage, (((52+40*loopIndex2)>>1))-48, 11-(loopIndex2<<4), Graphics.TOP | Graphics.LEFT);	
						}
					}
					for(loopIndex2=0; loopIndex2<5; loopIndex2++) {
						if (menuRow==2) {
							graphics.setClip(((32+40*loopIndex2)>>1), 82, 16, 16);
							graphics.drawImage(itemImage, (((32+40*loopIndex2)>>1))-(loopIndex2<<4), -110, Graphics.TOP | Graphics.LEFT);
						}
						else {
							graphics.setClip(((32+40*loopIndex2)>>1), 82, 16, 16);
							graphics.drawImage(itemImage, (((32+40*loopIndex2)>>1))-48, 32-(loopIndex2<<4), Graphics.TOP | Graphics.LEFT);	
						}
					}
				}
			}
			
			/*
			 * LEVEL 01 - 16
			 */
			else if (menuState == 128){
				// Frame (partly drawn over later)
				drawFrame(-6, 18, 140, 100-slideOffset);
					
				// Text
				if (slideOffset<=0) {
					// Info
					drawBytesWave(texts[32], 64, 18, true, animFrame);
					
					// Entries
					/* example:
					 * menuRow -> offset of 0,4
					 * * * * *
					 * * * * *
					 * * * * *
					 */
					if (menuRow == 0) loopIndex2 = 0;
					else if (menuRow < 3) loopIndex2 = (menuRow-1)<<2;
					else loopIndex2 = 4;
					
					// This scrolls like state 2, but the offset stops at 4. menuRow 0 and 1 give
					// 0, and 2 or more give 4, so menuRow 3 lands on screen row 2.
					for(loopIndex=0; loopIndex<4; loopIndex++) {
						// Locked levels
						if (loopIndex+loopIndex2 >= unlockedLevels) {
							graphics.setClip(11+(loopIndex*27), 40, 24, 18);
							graphics.drawImage(spriteSheet, 11+(loopIndex*27), 40, Graphics.TOP | Graphics.LEFT);
						}
						if (loopIndex+loopIndex2+4 >= unlockedLevels) {
							graphics.setClip(11+(loopIndex*27), 61, 24, 18);
							graphics.drawImage(spriteSheet, 11+(loopIndex*27), 61, Graphics.TOP | Graphics.LEFT);
						}
						if (loopIndex+loopIndex2+8 >= unlockedLevels && loopIndex+loopIndex2+9 < 16) {
							graphics.setClip(11+(loopIndex*27), 82, 24, 18);
							graphics.drawImage(spriteSheet, 11+(loopIndex*27), 82, Graphics.TOP | Graphics.LEFT);
						}
            			drawText((loopIndex+loopIndex2+1)<10 ? "0"+(loopIndex+loopIndex2+1) : ""+(loopIndex+loopIndex2+1), 24+(loopIndex*27), 40, true, -1);
            			drawText((loopIndex+loopIndex2+5)<10 ? "0"+(loopIndex+loopIndex2+5) : ""+(loopIndex+loopIndex2+5), 24+(loopIndex*27), 61, true, -1);
						if (loopIndex+loopIndex2+9 < 16) {
            				drawText((loopIndex+loopIndex2+9)<10 ? "0"+(loopIndex+loopIndex2+9) : ""+(loopIndex+loopIndex2+9), 24+(loopIndex*27), 82, true, -1);
						}
					}
					// Cursor
					graphics.setClip(11+(menuColumn*27), 40+((menuRow-(loopIndex2/4))*21), 24, 18);
					graphics.drawImage(spriteSheet, 11+(menuColumn*27)-24, 40+((menuRow-(loopIndex2/4))*21), Graphics.TOP | Graphics.LEFT);
				}
			}

			
			else if (menuState == 512) {
				// Bottom-strip (drawn over the frame)
       			graphics.setClip(0, 73, 128, 55);
       			graphics.drawImage(bgAltImage, 0, 73, Graphics.TOP | Graphics.LEFT);
				
				// Text
				if (menuRow < 5) {
					// menuRow 0..4 shows text 33+2*menuRow and the one after it; for example,
					// row 2 shows 37 and 38. Any higher row shows the homepage text instead.
					drawBytesWave(texts[33+(menuRow<<1)], 64, 48, true, animFrame);
					drawBytesWave(texts[33+(menuRow<<1)+1], 64, 68, true, animFrame);
				}
				else {
					drawText("Homepage", 64, 48, true, animFrame);
					if(language<1) {
						drawText("gamestudio-de.example", 64, 68, true, animFrame);
					}
					else drawText("gamestudio.example", 64, 68, true, animFrame);
				}
				// Show particles
				for(loopIndex=(particles.length-1); loopIndex!=-1; loopIndex--) {
					// Particles are drawn from last to first, so particle 0 ends up on top. Each entry
					// needs at least seven values: indexes 0 and 1 give x and y, and indexes 3 and
					// 6 choose the 16x12 cell at (16*[3], 18+12*[6]) in spriteSheet.
					graphics.setClip(particles[loopIndex][0], particles[loopIndex][1], 16, 12);
					graphics.drawImage(spriteSheet, particles[loopIndex][0]-(particles[loopIndex][3]<<4), particles[loopIndex][1]-18-(particles[loopIndex][6]*12), Graphics.TOP | Graphics.LEFT);					
				}
			}
			
			
			/*
			 * INFO
			 */
			else if (menuState == 1024) {
				if (helpVisible) {
					// Frame (partly drawn over later)
					drawFrame(-8, 60, 144, 76);
						
					// Text
					drawTextBox(pageTexts[0], 12, 76, 104, 52);
				}
				else {
					// Frame (partly drawn over later)
					drawFrame(-15, 8, 158, 120-slideOffset);
						
					// Text
					if (slideOffset<=0) {
						// Info
						drawBytesWave(texts[2], 64, 8, true, animFrame);
						
						// Entries
						drawText(codeText, 64, 42, true, -1);
						drawText(codeSuffix, 64, 62, true, -1);
						if(language<1) {
							drawText("gamestudio-de.example", 64, 92, true, -1);
						}
						else drawText("gamestudio.example", 64, 92, true, -1);
					}
				}
			}
			
			
			/*
			 * STATISTIC
			 */			
			else if (menuState == 2048) {
				// Frame (partly drawn over later)
				drawFrame(-15, 8, 158, 120-slideOffset);
				
				// Text
				if (slideOffset<=0) {
					// menuColumn 0..2 selects the layout; any other value draws only the arrows below.
					switch(menuColumn) {
						case 0:
								// Values from 3 bytes
								loopIndex2 = ((pageTexts[(menuRow<<3)+1][0]&255)<<16)|((pageTexts[(menuRow<<3)+1][1]&255)<<8)|(pageTexts[(menuRow<<3)+1][2]&255);
								drawBytesWave(texts[5], 64, 1, true, animFrame);
								drawBytesWave(texts[7], 64, 15, true, animFrame);
								drawSmallText((menuRow<<2)+1 < 10 ? "0"+((menuRow<<2)+1) : ""+((menuRow<<2)+1), 2, 34, false);
								drawSmallText((menuRow<<2)+2 < 10 ? "0"+((menuRow<<2)+2) : ""+((menuRow<<2)+2), 2, 52, false);
								drawSmallText((menuRow<<2)+3 < 10 ? "0"+((menuRow<<2)+3) : ""+((menuRow<<2)+3), 2, 70, false);
								drawSmallText((menuRow<<2)+4 < 10 ? "0"+((menuRow<<2)+4) : ""+((menuRow<<2)+4), 2, 88, false);
								drawSmallBytes(pageTexts[menuRow<<3], 19, 34, false);
								drawSmallBytes(pageTexts[(menuRow<<3)+2], 19, 52, false);
								drawSmallBytes(pageTexts[(menuRow<<3)+4], 19, 70, false);
								drawSmallBytes(pageTexts[(menuRow<<3)+6], 19, 88, false);
								measureText(""+loopIndex2);
								// Right-aligns the number at x=126 using the width in offsetX.
								drawSmallText(""+loopIndex2, 126-offsetX, 34, false);
								loopIndex2 = ((pageTexts[(menuRow<<3)+3][0]&255)<<16)|((pageTexts[(menuRow<<3)+3][1]&255)<<8)|(pageTexts[(menuRow<<3)+3][2]&255);
								measureText(""+loopIndex2);
								drawSmallText(""+loopIndex2, 126-offsetX, 52, false);
								loopIndex2 = ((pageTexts[(menuRow<<3)+5][0]&255)<<16)|((pageTexts[(menuRow<<3)+5][1]&255)<<8)|(pageTexts[(menuRow<<3)+5][2]&255);
								measureText(""+loopIndex2);
								drawSmallText(""+loopIndex2, 126-offsetX, 70, false);
								loopIndex2 = ((pageTexts[(menuRow<<3)+7][0]&255)<<16)|((pageTexts[(menuRow<<3)+7][1]&255)<<8)|(pageTexts[(menuRow<<3)+7][2]&255);
								measureText(""+loopIndex2);
								drawSmallText(""+loopIndex2, 126-offsetX, 88, false);
							break;
						case 1:
								drawBytesWave(texts[5], 64, 1, true, animFrame);
								drawBytesWave(texts[10], 64, 15, true, animFrame);
						        // Heading with number
								measureBytes(texts[51]);
								// Take W as the width in offsetX. Adding 11 centers the heading
								// together with the number, and offsetX then becomes W+1 so the
								// number starts right of the heading. With W=40 the heading is
								// drawn at (128-51)>>1=38 and ends at 78, and the number starts at
								// (128+41)>>1=84.
								offsetX += 11;
								drawSmallBytes(texts[51], (128-offsetX)>>1, 34, false);
								offsetX -= 10;
								if ((menuRow+1) < 10) {
									drawSmallText("0"+(menuRow+1), (128+offsetX)>>1, 34, false);
								}
								else {
									drawSmallText(""+(menuRow+1), (128+offsetX)>>1, 34, false);
								}
								drawSmallText("01", 2, 52, false);
								drawSmallBytes(pageTexts[0], 19, 52, false);
								loopIndex2 = ((pageTexts[1][0]&255)<<16)|((pageTexts[1][1]&255)<<8)|(pageTexts[1][2]&255);
								measureText(""+loopIndex2);
								drawSmallText(""+loopIndex2, 126-offsetX, 52, false);
								drawSmallText("02", 2, 70, false);
								drawSmallBytes(pageTexts[2], 19, 70, false);
								loopIndex2 = ((pageTexts[3][0]&255)<<16)|((pageTexts[3][1]&255)<<8)|(pageTexts[3][2]&255);
								measureText(""+loopIndex2);
								drawSmallText(""+loopIndex2, 126-offsetX, 70, false);
								drawSmallText("03", 2, 88, false);
								drawSmallBytes(pageTexts[4], 19, 88, false);
								loopIndex2 = ((pageTexts[5][0]&255)<<16)|((pageTexts[5][1]&255)<<8)|(pageTexts[5][2]&255);
								measureText(""+loopIndex2);
								drawSmallText(""+loopIndex2, 126-offsetX, 88, false);
							break;
						case 2:
								drawBytesWave(texts[5], 64, 1, true, animFrame);
								drawBytesWave(texts[11], 64, 15, true, animFrame);
						        // Heading with number
								measureBytes(texts[51]);
								offsetX += 11;
								drawSmallBytes(texts[51], (128-offsetX)>>1, 34, false);
								offsetX -= 10;
								if ((menuRow+1) < 10) {
									drawSmallText("0"+(menuRow+1), (128+offsetX)>>1, 34, false);
								}
								else {
									drawSmallText(""+(menuRow+1), (128+offsetX)>>1, 34, false);
								}
								// Values from 2 bytes
								drawSmallText("01", 2, 52, false);
								drawSmallBytes(pageTexts[0], 19, 52, false);
								// This is the two-byte variant of the same big-endian read; for
								// example, 0x01,0x2C gives 300.
								loopIndex2 = ((pageTexts[1][0]&255)<<8)|(pageTexts[1][1]&255);
								measureText(""+loopIndex2);
								drawSmallText(""+loopIndex2, 126-offsetX, 52, false);
								drawSmallText("02", 2, 70, false);
								drawSmallBytes(pageTexts[2], 19, 70, false);
								loopIndex2 = ((pageTexts[3][0]&255)<<8)|(pageTexts[3][1]&255);
								measureText(""+loopIndex2);
								drawSmallText(""+loopIndex2, 126-offsetX, 70, false);
								drawSmallText("03", 2, 88, false);
								drawSmallBytes(pageTexts[4], 19, 88, false);
								loopIndex2 = ((pageTexts[5][0]&255)<<8)|(pageTexts[5][1]&255);
								measureText(""+loopIndex2);
								drawSmallText(""+loopIndex2, 126-offsetX, 88, false);
							break;
					}
					
					// Cursor
					graphics.setClip(4+waveOffsets[animFrame], 10, 16, 16);
					graphics.drawImage(spriteSheet, 4+waveOffsets[animFrame]-96, 10, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(108-waveOffsets[animFrame], 10, 16, 16);
					graphics.drawImage(spriteSheet, 108-waveOffsets[animFrame]-80, 10, Graphics.TOP | Graphics. LEFT);
					graphics.setClip(4, 18+waveOffsets[animFrame]+71+18, 16, 16);
					graphics.drawImage(spriteSheet, -60, 18+waveOffsets[animFrame]+71+18, Graphics.TOP | Graphics. LEFT);
					graphics.setClip(108, 18+waveOffsets[animFrame]+71+18, 16, 16);
					graphics.drawImage(spriteSheet, 44, 18+waveOffsets[animFrame]+71+18, Graphics.TOP | Graphics. LEFT);
				}
			}
			
			/*
			 * OPTIONS
			 */
			else if (menuState == 256) {
				// Frame (partly drawn over later)
				drawFrame(9, 18, 110, 100-slideOffset);
				
				// Text
				if (slideOffset<=0) {
					if (menuRow < 2) {
						// Entries
						drawText(languageNames[language], 64, 36, true, menuRow==0 ? animFrame : -1);
						drawBytesWave(texts[55], 64, 56, true, menuRow==1 ? animFrame : -1);
						drawBytesWave(texts[56], 64, 76, true, -1);						
					}
					else {
						// Entries
						drawBytesWave(texts[55], 64, 36, true, menuRow==1 ? animFrame : -1);
						drawBytesWave(texts[56], 64, 56, true, menuRow==2 ? animFrame : -1);
						drawBytesWave(texts[57], 64, 76, true, menuRow==3 ? animFrame : -1);
					}
				}
				
				// Bottom-strip (drawn over the frame)
       			graphics.setClip(0, 73, 128, 55);
       			graphics.drawImage(bgAltImage, 0, 73, Graphics.TOP | Graphics.LEFT);
			}
				
			
			/*
			 * VOLUME
			 */
			else if (menuState == 16384) {
				// Frame (partly drawn over later)
				drawFrame(-3, 18, 134, 64);
				
				// VolumeBar frame
				graphics.setClip(32, 45, 16, 9);
				// The bar frame is four 16-px pieces from x=32 to 96 plus 2-px caps at 30 and 96.
				// This leaves the 64 px that a full fill covers.
				graphics.drawImage(spriteSheet, 32-128, 29, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(48, 45, 16, 9);
				graphics.drawImage(spriteSheet, 48-128, 29, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(64, 45, 16, 9);
				graphics.drawImage(spriteSheet, 64-128, 29, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(80, 45, 16, 9);
				graphics.drawImage(spriteSheet, 80-128, 29, Graphics.TOP | Graphics.LEFT);
				// VolumeBar Offset x=-2
				graphics.setClip(30, 45, 2, 9);
				graphics.drawImage(spriteSheet, -82, 29, Graphics.TOP | Graphics.LEFT);
				// VolumeBar Offset x+2
				graphics.setClip(96, 45, 2, 9);
				graphics.drawImage(spriteSheet, -23, 29, Graphics.TOP | Graphics.LEFT);
								
				// Computes the filled width of VolumeBar
				loopIndex = (((volume<<6)/180)) - 32;
				
				// Full 32-px blocks are drawn from the right end back toward x=32. For example, a
				// width of 50 draws 50..82 first and leaves loopIndex at -14.
				while(loopIndex>=0) {
					graphics.setClip(32+loopIndex, 47, 32, 5);
					graphics.drawImage(spriteSheet, 32+loopIndex-160+48, -26, Graphics.TOP | Graphics.LEFT);
					loopIndex-=32;
				}
				// After the loop, loopIndex lies in -32..-1, and its low five bits equal the
				// remaining width. At -14 the piece is 18 px wide (32..50). At -32 the width was a
				// multiple of 32, so nothing more is drawn; volume 0 also ends here and draws no
				// fill.
				if ((loopIndex&31)!=0) {
					graphics.setClip(32, 47, 32+loopIndex, 5);
					graphics.drawImage(spriteSheet, 32-112, -26, Graphics.TOP | Graphics.LEFT);
				}
				
				// Draws plus and minus
				drawText("-", 20, 40, true, -1);
				drawText("+", 108, 40, true, -1);
				
				// Background
       			graphics.setClip(0, 73, 128, 55);
       			graphics.drawImage(bgAltImage, 0, 73, Graphics.TOP | Graphics.LEFT);
       			
			}
			
			
			else if (menuState == 4096) {	
				// Frame (partly drawn over later)
				drawFrame(9, 8, 110, 110-slideOffset);
				// Text
				if (slideOffset<=0) {
					drawBytesWave(texts[57], 64, 1, true, animFrame);
					switch(menuColumn) {
						case 0: drawBytesWave(texts[7], 64, 15, true, animFrame);
							break;
						case 1: drawBytesWave(texts[10], 64, 15, true, animFrame);
							break;
						case 2: drawBytesWave(texts[11], 64, 15, true, animFrame);
							break;	
						case 3: drawBytesWave(texts[9], 64, 15, true, animFrame);
							break;
					}
					// Entries
					loopIndex2 = menuRow;
					// First item
					if (menuRow > 1) {
						--loopIndex2;
						drawBytesWave(texts[57], 56, 36, true, loopIndex2==0 ? animFrame : -1);
					}
					else {
						drawBytesWave(texts[58], 64, 36, true, loopIndex2==0 ? animFrame : -1);
					}
					// Second item
					drawBytesWave(texts[57], 56, 56, true, loopIndex2==1 ? animFrame : -1);
					// Third item
					drawBytesWave(texts[57], 56, 76, true, loopIndex2==2 ? animFrame : -1);
					// Numbers of items
					loopIndex = 1;
					if (menuRow > 1) {
						// For menuRow above 1 the list scrolls up one row. texts[58] leaves,
						// item 1 takes the first row, and the highlight is on screen row
						// menuRow-1; for example, menuRow 3 highlights item 3 in the third
						// row.
						drawText(""+loopIndex, (128+offsetX)>>1, 36, false, loopIndex2==0 ? animFrame : -1);
						++loopIndex;
					}
					drawText(""+loopIndex, (128+offsetX)>>1, 56, false, loopIndex2==1 ? animFrame : -1);
					++loopIndex;
					drawText(""+loopIndex, (128+offsetX)>>1, 76, false, loopIndex2==2 ? animFrame : -1);
				}
				
				// Bottom-strip (drawn over the frame)
       			graphics.setClip(0, 73, 128, 55);
       			graphics.drawImage(bgAltImage, 0, 73, Graphics.TOP | Graphics.LEFT);
					
				// Cursor
				drawCursor(14+waveOffsets[animFrame], 10, 3);
				drawCursor(98-waveOffsets[animFrame], 10, 2);
			}
			

			else if (menuState == 8192) {
				// Frame (partly drawn over later)
				drawFrame(9, 8, 110, 110-slideOffset);
				// Text
				if (slideOffset<=0) {
					drawBytesWave(texts[56], 64, 1, true, animFrame);
					switch(menuColumn) {
						case 0: drawBytesWave(texts[7], 64, 15, true, animFrame);
							break;
						case 1: drawBytesWave(texts[10], 64, 15, true, animFrame);
							break;
						case 2: drawBytesWave(texts[11], 64, 15, true, animFrame);
							break;	
						case 3: drawBytesWave(texts[9], 64, 15, true, animFrame);
							break;
					}
					// Entries
					loopIndex2 = menuRow;
					// First item
					if (menuRow > 1) {
						--loopIndex2;
						drawBytesWave(texts[56], 56, 36, true, loopIndex2==0 ? animFrame : -1);
					}
					else {
						drawBytesWave(texts[58], 64, 36, true, loopIndex2==0 ? animFrame : -1);
					}
					// Second item
					drawBytesWave(texts[56], 56, 56, true, loopIndex2==1 ? animFrame : -1);
					// Third item
					drawBytesWave(texts[56], 56, 76, true, loopIndex2==2 ? animFrame : -1);
					// Numbers of items
					loopIndex = 1;
					if (menuRow > 1) {
						drawText(""+loopIndex, (128+offsetX)>>1, 36, false, loopIndex2==0 ? animFrame : -1);
						++loopIndex;
					}
					drawText(""+loopIndex, (128+offsetX)>>1, 56, false, loopIndex2==1 ? animFrame : -1);
					++loopIndex;
					drawText(""+loopIndex, (128+offsetX)>>1, 76, false, loopIndex2==2 ? animFrame : -1);
				}

				// Bottom-strip (drawn over the frame)
       			graphics.setClip(0, 73, 128, 55);
       			graphics.drawImage(bgAltImage, 0, 73, Graphics.TOP | Graphics.LEFT);
					
				// Cursor
				drawCursor(14+waveOffsets[animFrame], 10, 3);
				drawCursor(98-waveOffsets[animFrame], 10, 2);
			}
			

			/*
			 * LANGUAGE
			 */
			else if (menuState == 32768) {
				// Frame (partly drawn over later)
				drawFrame((-12+slideOffset)>>1, 18, 140-slideOffset, 64);
				
				// Text
				if (slideOffset<=0) {					
					// menuRow picks one of the first five names and the matching entry five
					// places later, so it must stay within 0..4.
					drawText(languageNames[menuRow], 64, 18, true, animFrame);
					drawText(languageNames[5+menuRow], 64, 42, true, -1);
					
					// Cursor
					drawCursor(4+waveOffsets[animFrame], 22, 3);
					drawCursor(108-waveOffsets[animFrame], 22, 2);
				}
				
				// Strip (drawn over the frame)
       			graphics.setClip(0, 73, 128, 55);
       			graphics.drawImage(bgAltImage, 0, 73, Graphics.TOP | Graphics.LEFT);
			}
			
			
			// Back-icon (not in main menu or info text)
			if (menuState != 0 && (menuState != 1024 || !helpVisible)) {
				graphics.setClip(101, 110, 27, 18);
				// The back symbol is the 27x18 sprite cell at (168,42), placed in the bottom right
				// corner.
				graphics.drawImage(spriteSheet, 101-168, 110-42, Graphics.TOP | Graphics.LEFT);
			}
       }


    // Draws a bordered box: tiled interior, edges, corners and outer trim, all cut from the sprite sheet.
    private static final void drawFrame(int frameX, int frameY, int frameW, int frameH) {
        // Writes the shared cursorX and cursorY fields and leaves the clip on the last piece, so
        // callers must set their own clip afterwards.
        cursorX = frameX + 8;
        while (cursorX < frameX + frameW - 8) {
            cursorY = frameY + 8;
            while (cursorY < frameY + frameH - 8) {
                // The interior width frameW - 16 has the same remainder mod 16 as frameW, so the
                // last tile is cut to frameW & 0xf. With frameW = 40, tiles start at +8 and +24,
                // and the second one is 8 pixels wide, ending at +32.
                graphics.setClip(cursorX, cursorY, cursorX + 16 <= frameX + frameW - 8 ? 16 : frameW & 0xf, cursorY + 16 <= frameY + frameH - 8 ? 16 : frameH & 0xf);
                graphics.drawImage(spriteSheet, cursorX - 144, cursorY - 16, Graphics.TOP | Graphics.LEFT);
                cursorY += 16;
            }
            cursorX += 16;
        }
    
        cursorY = frameY;
        // Full 16-pixel edge strips stop before the remainder, and the block below covers the
        // leftover rows.
        while (cursorY < frameY + frameH - (frameH & 0xf)) {
            graphics.setClip(frameX + 8, cursorY, 7, 16);
            graphics.drawImage(spriteSheet, frameX + 8 - 136, cursorY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(frameX - 8 + frameW - 7, cursorY, 7, 16);
            graphics.drawImage(spriteSheet, frameX - 8 + frameW - 7 - 136, cursorY, Graphics.TOP | Graphics.LEFT);
            cursorY += 16;
        }
        if ((frameH & 0xf) != 0) {
            graphics.setClip(frameX + 8, frameY + frameH - (frameH & 0xf), 7, frameH & 0xf);
            graphics.drawImage(spriteSheet, frameX + 8 - 136, frameY + frameH - (frameH & 0xf), Graphics.TOP | Graphics.LEFT);
            graphics.setClip(frameX - 8 + frameW - 7, frameY + frameH - (frameH & 0xf), 7, frameH & 0xf);
            graphics.drawImage(spriteSheet, frameX - 8 + frameW - 7 - 136, frameY + frameH - (frameH & 0xf), Graphics.TOP | Graphics.LEFT);
        }
        cursorX = frameX;
        while (cursorX < frameX + frameW - (frameW & 0xf)) {
            graphics.setClip(cursorX, frameY + 8, 16, 7);
            graphics.drawImage(spriteSheet, cursorX - 143, frameY + 8, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(cursorX, frameY + frameH - 8 - 7, 16, 7);
            graphics.drawImage(spriteSheet, cursorX - 143, frameY + frameH - 8 - 7, Graphics.TOP | Graphics.LEFT);
            cursorX += 16;
        }
        if ((frameW & 0xf) != 0) {
            graphics.setClip(frameX + frameW - (frameW & 0xf), frameY + 8, frameW & 0xf, 7);
            graphics.drawImage(spriteSheet, frameX + frameW - (frameW & 0xf) - 143, frameY + 8, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(frameX + frameW - (frameW & 0xf), frameY + frameH - 8 - 7, frameW & 0xf, 7);
            graphics.drawImage(spriteSheet, frameX + frameW - (frameW & 0xf) - 143, frameY + frameH - 8 - 7, Graphics.TOP | Graphics.LEFT);
        }
    
        // Four 9 by 12 corner pieces are taken from sheet column 171.
        graphics.setClip(frameX + 7, frameY + 5, 9, 12);
        graphics.drawImage(spriteSheet, frameX + 7 - 171, frameY + 5, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(frameX + frameW - 16, frameY + 5, 9, 12);
        graphics.drawImage(spriteSheet, frameX + frameW - 16 - 171, frameY + 5, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(frameX + 7, frameY + frameH - 12 - 5, 9, 12);
        graphics.drawImage(spriteSheet, frameX + 7 - 171, frameY + frameH - 12 - 5, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(frameX + frameW - 16, frameY + frameH - 12 - 5, 9, 12);
        graphics.drawImage(spriteSheet, frameX + frameW - 16 - 171, frameY + frameH - 12 - 5, Graphics.TOP | Graphics.LEFT);
    
        // Midpoint ornaments appear only on frames wider or taller than 32 pixels.
        if (frameW > 32) {
            graphics.setClip(frameX + (frameW >> 1), frameY + 8, 16, 9);
            graphics.drawImage(spriteSheet, frameX - 143 + (frameW >> 1), frameY + 8 - 7, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(frameX + (frameW >> 1), frameY + 5, 9, 12);
            graphics.drawImage(spriteSheet, frameX - 171 + (frameW >> 1), frameY + 5, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(frameX + (frameW >> 1) - 16, frameY + frameH - 8 - 7, 16, 9);
            graphics.drawImage(spriteSheet, frameX - 143 + (frameW >> 1) - 16, frameY + frameH - 8 - 7 - 7, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(frameX + (frameW >> 1) - 16, frameY + frameH - 10 - 7, 9, 12);
            graphics.drawImage(spriteSheet, frameX - 171 + (frameW >> 1) - 16, frameY + frameH - 10 - 7, Graphics.TOP | Graphics.LEFT);
        }
        if (frameH > 32) {
            graphics.setClip(frameX + 6, frameY + (frameH >> 1) - 16, 12, 16);
            graphics.drawImage(spriteSheet, frameX + 6 - 159, frameY + (frameH >> 1) - 16, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(frameX + frameW - 17, frameY + (frameH >> 1), 12, 16);
            graphics.drawImage(spriteSheet, frameX + frameW - 17 - 159, frameY + (frameH >> 1), Graphics.TOP | Graphics.LEFT);
        }
    
        // Outer trim pieces sit just outside the frame rectangle, from sheet columns 128 and 131.
        graphics.setClip(frameX - 3, frameY + 8, 3, 7);
        graphics.drawImage(spriteSheet, frameX - 3 - 128, frameY + 8 - 8, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(frameX + frameW, frameY + 8, 5, 8);
        graphics.drawImage(spriteSheet, frameX + frameW - 131, frameY + 8 - 8, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(frameX - 3, frameY + frameH - 8 - 7, 3, 7);
        graphics.drawImage(spriteSheet, frameX - 3 - 128, frameY + frameH - 8 - 7 - 8, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(frameX + frameW, frameY + frameH - 8 - 7, 5, 8);
        graphics.drawImage(spriteSheet, frameX + frameW - 131, frameY + frameH - 8 - 7 - 8, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(frameX + 8, frameY - 5, 8, 5);
        graphics.drawImage(spriteSheet, frameX + 8 - 128, frameY - 5, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(frameX + 8, frameY + frameH, 7, 3);
        graphics.drawImage(spriteSheet, frameX + 8 - 128, frameY + frameH - 5, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(frameX + frameW - 15, frameY - 5, 8, 5);
        graphics.drawImage(spriteSheet, frameX + frameW - 15 - 128, frameY - 5, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(frameX + frameW - 15, frameY + frameH, 7, 3);
        graphics.drawImage(spriteSheet, frameX + frameW - 15 - 128, frameY + frameH - 5, Graphics.TOP | Graphics.LEFT);
    }


    private static final void drawGecko() {
        if (cooldown != 0) {
            // Shaking: offset two pixels left or right on alternate values
            graphics.setClip(playerX - 11 + ((cooldown & 1) == 0 ? -2 : 2), 94, 22, 16);
            // The body icon column is direction * 32; the row below uses the walkColumns entry for
            // the same 32-pixel spacing.
            graphics.drawImage(geckoImage, playerX - 11 + ((cooldown & 1) == 0 ? -2 : 2) - (direction << 5), 94, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(playerX - 11 + ((cooldown & 1) == 0 ? -2 : 2), 110, 22, 18);
            graphics.drawImage(geckoImage, playerX - 11 + ((cooldown & 1) == 0 ? -2 : 2) - (walkColumns[walkFrame] << 5), 94, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(playerX - 11 + ((cooldown & 1) == 0 ? -2 : 2), 94, 21, 7);
            graphics.drawImage(geckoImage, playerX - 11 + ((cooldown & 1) == 0 ? -2 : 2) - 86, 76, Graphics.TOP | Graphics.LEFT);
            if (tongueSpeed != 0) {
                graphics.setClip(playerX - 11 + ((cooldown & 1) == 0 ? -2 : 2), 90, 22, 18);
                graphics.drawImage(geckoImage, playerX - 11 + ((cooldown & 1) == 0 ? -2 : 2) - 86, 90, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            graphics.setClip(playerX - 11, 94, 22, 16);
            graphics.drawImage(geckoImage, playerX - 11 - (direction << 5), 94, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(playerX - 11, 110, 22, 18);
            graphics.drawImage(geckoImage, playerX - 11 - (walkColumns[walkFrame] << 5), 94, Graphics.TOP | Graphics.LEFT);
            if (tongueSpeed != 0) {
                graphics.setClip(playerX - 11, 90, 22, 18);
                graphics.drawImage(geckoImage, playerX - 11 - 86, 90, Graphics.TOP | Graphics.LEFT);
            } else {
                if (blinkTimer == 0 && direction == 0) {
                    graphics.setClip(playerX - 11, 94, 21, 7);
                    graphics.drawImage(geckoImage, playerX - 11 - 86, 76, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (tongueSpeed != 0) {
            // Tip followed by a vertical strip tiled down to y = 94
            graphics.setClip(playerX - 11 + 12 - 3, 128 - tongueLength - 34, 6, 6);
            graphics.drawImage(itemImage, playerX - 11 + 12 - 3 - 66, 128 - tongueLength - 34 - 40, Graphics.TOP | Graphics.LEFT);
            // With tongueLength = 40, the tip sits at y 54, full tiles start at 60 and 72, and a
            // final 10-pixel piece fills 84..94. The bound of 82 keeps every full tile ending at
            // or above 94.
            loopIndex = 128 - tongueLength - 34 + 6;
            while (loopIndex <= 82) {
                graphics.setClip(playerX - 11 + 12 - 2, loopIndex, 4, 12);
                graphics.drawImage(itemImage, playerX - 11 + 12 - 2 - 67, loopIndex - 44, Graphics.TOP | Graphics.LEFT);
                loopIndex += 12;
            }
            graphics.setClip(playerX - 11 + 12 - 2, loopIndex, 4, 94 - loopIndex);
            graphics.drawImage(itemImage, playerX - 11 + 12 - 2 - 67, loopIndex - 44, Graphics.TOP | Graphics.LEFT);
        }
    }


    private static final void drawSwapView() {
        // Background; while bgShift differs from bgShiftTarget the alternate image slides in
        if (bgShift == bgShiftTarget) {
            graphics.setClip(0, 0, 128, 128);
            graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (bgShift > 0) {
            graphics.setClip(0, 0, bgShift, 128);
            graphics.drawImage(bgAltImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(bgShift, 0, 128 - bgShift, 128);
            graphics.drawImage(backgroundImage, bgShift, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setClip(128 + bgShift, 0, -bgShift, 128);
            graphics.drawImage(bgAltImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 128 + bgShift, 128);
            graphics.drawImage(backgroundImage, bgShift, 0, Graphics.TOP | Graphics.LEFT);
        }

        drawGecko();
        loopIndex = itemTable.length - 1;
        while (loopIndex != -1) {
            if (itemTable[loopIndex][0] != -1) {
                graphics.setClip(itemTable[loopIndex][2] - 4, itemTable[loopIndex][3] - 4, 8, 8);
                // Items in the selected column, 8 pixels per slot from boardX, use the icon row 40
                // pixels further down the sheet.
                if (firstColumn != -1 && itemTable[loopIndex][2] == (firstColumn << 3) + boardX) {
                    graphics.drawImage(itemImage, itemTable[loopIndex][2] - 4 - 64, itemTable[loopIndex][3] - 4 - 96 - (itemTable[loopIndex][0] << 3), Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(itemImage, itemTable[loopIndex][2] - 4 - 64, itemTable[loopIndex][3] - 4 - 56 - (itemTable[loopIndex][0] << 3), Graphics.TOP | Graphics.LEFT);
                }
                if (itemTable[loopIndex][1] != 0) {
                    // This reuses the item's 8 by 8 clip, so the overlay is cut to the icon.
                    graphics.drawImage(spriteSheet, itemTable[loopIndex][2] - 4 - 160, itemTable[loopIndex][3] - 4 - 40, Graphics.TOP | Graphics.LEFT);
                }
            }
            loopIndex--;
        }

        loopIndex = particles.length - 1;
        while (loopIndex != -1) {
            // Markers here sit 10 pixels higher than in the other views.
            graphics.setClip(particles[loopIndex][0], particles[loopIndex][1] - 10, 16, 12);
            graphics.drawImage(spriteSheet, particles[loopIndex][0] - (particles[loopIndex][3] << 4), particles[loopIndex][1] - 10 - 18 - particles[loopIndex][6] * 12, Graphics.TOP | Graphics.LEFT);
            loopIndex--;
        }

        drawLevelLabel();
        // Effects are drawn last so they appear on top of the particles and items.
        loopIndex = effects.length - 1;
        while (loopIndex != -1) {
            if (effects[loopIndex][5] == 0) {
                if (effects[loopIndex][0] == 0) {
                    drawText("" + effects[loopIndex][1], effects[loopIndex][2], effects[loopIndex][3], false, effects[loopIndex][4] & 7);
                } else if (effects[loopIndex][0] == 4) {
                    drawBytesWave(texts[effects[loopIndex][1]], effects[loopIndex][2], effects[loopIndex][3], true, effects[loopIndex][4] & 7);
                }
            }
            loopIndex--;
        }
    }


    private static final void drawSortView() {
        if (bgShift == bgShiftTarget) {
            graphics.setClip(0, 0, 128, 128);
            graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (bgShift > 0) {
            graphics.setClip(0, 0, bgShift, 128);
            graphics.drawImage(bgAltImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(bgShift, 0, 128 - bgShift, 128);
            graphics.drawImage(backgroundImage, bgShift, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setClip(128 + bgShift, 0, -bgShift, 128);
            graphics.drawImage(bgAltImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 128 + bgShift, 128);
            graphics.drawImage(backgroundImage, bgShift, 0, Graphics.TOP | Graphics.LEFT);
        }

        drawGecko();
        loopIndex = itemTable.length - 1;
        while (loopIndex != -1) {
            if (itemTable[loopIndex][0] != -1) {
                graphics.setClip(itemTable[loopIndex][2] - 4, itemTable[loopIndex][3] - 4, 8, 8);
                if (firstColumn != -1 && itemTable[loopIndex][2] == (firstColumn << 3) + boardX) {
                    graphics.drawImage(itemImage, itemTable[loopIndex][2] - 4 - 64, itemTable[loopIndex][3] - 4 - 96 - (itemTable[loopIndex][0] << 3), Graphics.TOP | Graphics.LEFT);
                } else if (itemTable[loopIndex][1] == 0) {
                    graphics.drawImage(itemImage, itemTable[loopIndex][2] - 4 - 64, itemTable[loopIndex][3] - 4 - 56 - (itemTable[loopIndex][0] << 3), Graphics.TOP | Graphics.LEFT);
                } else {
                    // Size stage above 5 gives an 8 pixel icon, 3..5 gives 10 pixels, and 2 or
                    // below gives 16 pixels.
                    if (itemTable[loopIndex][6] > 5) {
                        graphics.drawImage(itemImage, itemTable[loopIndex][2] - 4 - 64, itemTable[loopIndex][3] - 4 - 56 - (itemTable[loopIndex][0] << 3), Graphics.TOP | Graphics.LEFT);
                    } else if (itemTable[loopIndex][6] > 2) {
                        graphics.setClip(itemTable[loopIndex][2] - 5, itemTable[loopIndex][3] - 5, 10, 10);
                        graphics.drawImage(itemImage, itemTable[loopIndex][2] - 5 - 48, itemTable[loopIndex][3] - 5 - itemTable[loopIndex][0] * 10, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.setClip(itemTable[loopIndex][2] - 8, itemTable[loopIndex][3] - 8, 16, 16);
                        graphics.drawImage(itemImage, itemTable[loopIndex][2] - 8 - 48, itemTable[loopIndex][3] - 8 - 50 - (itemTable[loopIndex][0] << 4), Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            loopIndex--;
        }

        loopIndex = particles.length - 1;
        while (loopIndex != -1) {
            graphics.setClip(particles[loopIndex][0], particles[loopIndex][1], 16, 12);
            graphics.drawImage(spriteSheet, particles[loopIndex][0] - (particles[loopIndex][3] << 4), particles[loopIndex][1] - 18 - particles[loopIndex][6] * 12, Graphics.TOP | Graphics.LEFT);
            loopIndex--;
        }

        // Side column: an icon per entry, then either a mark or a three-digit number
        loopIndex = goals.length - 1;
        while (loopIndex != -1) {
            graphics.setClip(117, 18 + loopIndex * 18, 8, 8);
            graphics.drawImage(itemImage, 53, 18 + loopIndex * 18 - 56 - (goals[loopIndex][0] << 3), Graphics.TOP | Graphics.LEFT);
            if (goals[loopIndex][3] != 0) {
                graphics.setClip(113, 14 + loopIndex * 18, 16, 16);
                graphics.drawImage(spriteSheet, 17, 14 + loopIndex * 18 - 16, Graphics.TOP | Graphics.LEFT);
            } else {
                // Three 5-pixel digits from sheet column 80 assume a value of 0..999; 47 is drawn
                // as 0, 4, 7.
                loopIndex2 = goals[loopIndex][1] - goals[loopIndex][2];
                graphics.setClip(113, 26 + loopIndex * 18, 5, 9);
                graphics.drawImage(spriteSheet, 33 - loopIndex2 / 100 * 5, 26 + loopIndex * 18 - 48, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(118, 26 + loopIndex * 18, 5, 9);
                graphics.drawImage(spriteSheet, 38 - loopIndex2 / 10 % 10 * 5, 26 + loopIndex * 18 - 48, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(123, 26 + loopIndex * 18, 5, 9);
                graphics.drawImage(spriteSheet, 43 - loopIndex2 % 10 * 5, 26 + loopIndex * 18 - 48, Graphics.TOP | Graphics.LEFT);
            }
            loopIndex--;
        }

        if (storedBonus != 0) {
            graphics.setClip(4, 108, 16, 16);
            graphics.drawImage(itemImage, -44, -36, Graphics.TOP | Graphics.LEFT);
        }

        drawGauge();
        drawLevelLabel();
        loopIndex = effects.length - 1;
        while (loopIndex != -1) {
            if (effects[loopIndex][5] == 0) {
                if (effects[loopIndex][0] == 0) {
                    drawText("" + effects[loopIndex][1], effects[loopIndex][2], effects[loopIndex][3], false, effects[loopIndex][4] & 7);
                } else if (effects[loopIndex][0] == 4) {
                    drawBytesWave(texts[effects[loopIndex][1]], effects[loopIndex][2], effects[loopIndex][3], true, effects[loopIndex][4] & 7);
                }
            }
            loopIndex--;
        }
    }


    private static final void drawCatchView() {
        if (bgShift == bgShiftTarget) {
            graphics.setClip(0, 0, 128, 128);
            graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (bgShift > 0) {
            graphics.setClip(0, 0, bgShift, 128);
            graphics.drawImage(bgAltImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(bgShift, 0, 128 - bgShift, 128);
            graphics.drawImage(backgroundImage, bgShift, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setClip(128 + bgShift, 0, -bgShift, 128);
            graphics.drawImage(bgAltImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 128 + bgShift, 128);
            graphics.drawImage(backgroundImage, bgShift, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Gecko blinks: drawn only on even values
        if ((bonusTimer & 1) == 0) {
            drawGecko();
        }

        loopIndex = particles.length - 1;
        while (loopIndex != -1) {
            graphics.setClip(particles[loopIndex][0], particles[loopIndex][1], 16, 12);
            graphics.drawImage(spriteSheet, particles[loopIndex][0] - (particles[loopIndex][3] << 4), particles[loopIndex][1] - 18 - particles[loopIndex][6] * 12, Graphics.TOP | Graphics.LEFT);
            loopIndex--;
        }

        loopIndex = itemTable.length - 1;
        while (loopIndex != -1) {
            graphics.setClip(itemTable[loopIndex][2] - 12, itemTable[loopIndex][3] - 12, 24, 24);
            graphics.drawImage(itemImage, itemTable[loopIndex][2] - 12 - (itemTable[loopIndex][0] & 1) * 24, itemTable[loopIndex][3] - 12 - (itemTable[loopIndex][0] >> 1) * 24, Graphics.TOP | Graphics.LEFT);
            loopIndex--;
        }

        loopIndex = effects.length - 1;
        while (loopIndex != -1) {
            if (effects[loopIndex][5] == 0) {
                if (effects[loopIndex][0] == 0) {
                    drawText("" + effects[loopIndex][1], effects[loopIndex][2], effects[loopIndex][3], false, effects[loopIndex][4] & 7);
                } else if (effects[loopIndex][0] == 4) {
                    drawBytesWave(texts[effects[loopIndex][1]], effects[loopIndex][2], effects[loopIndex][3], true, effects[loopIndex][4] & 7);
                }
            }
            loopIndex--;
        }

        drawLevelLabel();
        // Icons run rightward from x 4 in 16-pixel steps; a count of 0 draws nothing, and the
        // count must not be negative.
        loopIndex = storedBonus - 1;
        while (loopIndex != -1) {
            graphics.setClip(4 + (loopIndex << 4), 108, 16, 16);
            graphics.drawImage(itemImage, 4 + (loopIndex << 4) - 48, -36, Graphics.TOP | Graphics.LEFT);
            loopIndex--;
        }
        // These icons run leftward from x 109.
        loopIndex = chainCount - 1;
        while (loopIndex != -1) {
            graphics.setClip(109 - (loopIndex << 4), 89, 16, 16);
            graphics.drawImage(itemImage, 109 - (loopIndex << 4) - 48, -71, Graphics.TOP | Graphics.LEFT);
            loopIndex--;
        }
    }


    private static final void drawGauge() {
        if (state == 0) {
            graphics.setClip(76, 99, 51, 9);
            graphics.drawImage(spriteSheet, -20, 67, Graphics.TOP | Graphics.LEFT);
            // The fill spans 0..47 pixels for energy 0..1200; 1200 gives 47 and 600 gives 23.
            loopIndex = (loopIndex = energy * 47 / 1200) - 32;
            // For fills of 32 or more, a 32-pixel piece ends at 78 + fill, and the rest, fill -
            // 32, starts at 78. For fills under 32, the single piece below is fill wide.
            if (loopIndex >= 0) {
                graphics.setClip(78 + loopIndex, 101, 32, 5);
                graphics.drawImage(spriteSheet, 78 + loopIndex - 112, 28, Graphics.TOP | Graphics.LEFT);
                loopIndex -= 32;
            }
            // This is 0 exactly when the remaining width is 0, for example at energy 0 or a fill
            // of exactly 32.
            if ((loopIndex & 0x1f) != 0) {
                graphics.setClip(78, 101, 32 + loopIndex, 5);
                graphics.drawImage(spriteSheet, -34, 28, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Vertical bar, filled up to 74 pixels in proportion to progress / timeMax
        graphics.setClip(3, 25, 9, 78);
        graphics.drawImage(spriteSheet, -192, 25, Graphics.TOP | Graphics.LEFT);
        // timeMax must not be 0. With progress 960 and timeMax 1920, the fill is 37 pixels,
        // rising from y 101 to 64.
        loopIndex = progress * 74 / timeMax;
        graphics.setClip(5, 101 - loopIndex, 9, loopIndex);
        graphics.drawImage(spriteSheet, -199, 101 - loopIndex, Graphics.TOP | Graphics.LEFT);
    }


    private static final void drawLevelLabel() {
        drawText(scoreText, 56, -2, false, -1);
        // Level number padded to two digits
        if ((levelIndex + 1) / 10 > 0) {
            // The displayed level is levelIndex + 1.
            drawText("L " + (levelIndex + 1), 4, -2, false, -1);
        } else {
            drawText("L 0" + (levelIndex + 1), 4, -2, false, -1);
        }
        graphics.setClip(76, 109, 51, 18);
        graphics.drawImage(spriteSheet, -68, 49, Graphics.TOP | Graphics.LEFT);
    }


    // Glyph metrics: low nibble is the width, bits 4-7 the row in the font image, bits 8-15 the x offset.
    private static final void drawText(String text, int x, int y, boolean centered, int wave) {
        if (centered) {
            offsetX = 0;
            charIndex = text.length() - 1;
            while (charIndex != -1) {
                // Index 0 of the glyph string is the space. It advances 3 px and has no table
                // entry, so table index = string index - 1.
                if ((glyphIndex = " ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž".indexOf(text.substring(charIndex, charIndex + 1))) == 0) {
                    offsetX += 3;
                } else {
                    offsetX += (largeGlyphs[glyphIndex - 1] & 0xf) + 1;
                }
                charIndex--;
            }
            // Halving the total width centers the text on x. For example, a width of 40 moves x
            // left by 20.
            x -= offsetX >> 1;
        }

        if (wave < 0) {
            charIndex = 0;
            while (charIndex < text.length()) {
                // A character missing from the string gives -1 - 1 = -2. It is treated like a
                // space and advances 3 px without drawing.
                if ((glyphIndex = " ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž".indexOf(text.substring(charIndex, charIndex + 1)) - 1) < 0) {
                    x += 3;
                } else {
                    // The clip is one glyph wide and 19 px tall. The image is shifted so that the
                    // glyph's row band (row * 19) and x offset fall inside the clip. Anchor 20 is
                    // TOP | LEFT.
                    graphics.setClip(x, y, largeGlyphs[glyphIndex] & 0xf, 19);
                    graphics.drawImage(fontImage, x - (largeGlyphs[glyphIndex] >> 8 & 0xff), y - ((largeGlyphs[glyphIndex] & 0xf0) >> 4) * 19, 20);
                    x += (largeGlyphs[glyphIndex] & 0xf) + 1;
                }
                charIndex++;
            }
            return;
        }

        charIndex = 0;
        while (charIndex < text.length()) {
            // waveOffsets has 8 entries, so the phase wraps per character and each successive
            // glyph bobs by -2..2 px. A negative wave draws the text flat.
            if (wave > 7) {
                wave = 0;
            }
            if ((glyphIndex = " ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž".indexOf(text.substring(charIndex, charIndex + 1)) - 1) < 0) {
                x += 3;
            } else {
                graphics.setClip(x, y + waveOffsets[wave], largeGlyphs[glyphIndex] & 0xf, 19);
                graphics.drawImage(fontImage, x - (largeGlyphs[glyphIndex] >> 8 & 0xff), y + waveOffsets[wave] - ((largeGlyphs[glyphIndex] & 0xf0) >> 4) * 19, 20);
                x += (largeGlyphs[glyphIndex] & 0xf) + 1;
            }
            charIndex++;
            wave++;
        }
    }


    private static final void drawSmallText(String text, int x, int y, boolean centered) {
        if (centered) {
            measureText(text);
            x -= offsetX >> 1;
        }
        charIndex = 0;
        while (charIndex < text.length()) {
            if ((glyphIndex = " ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž".indexOf(text.substring(charIndex, charIndex + 1)) - 1) < 0) {
                x += 3;
            } else {
                // The small font uses 14 px rows from smallFontImage and smallGlyphs, whereas the
                // large font uses 19 px rows from fontImage and largeGlyphs.
                graphics.setClip(x, y, smallGlyphs[glyphIndex] & 0xf, 14);
                graphics.drawImage(smallFontImage, x - (smallGlyphs[glyphIndex] >> 8 & 0xff), y - ((smallGlyphs[glyphIndex] & 0xf0) >> 4) * 14, 20);
                x += (smallGlyphs[glyphIndex] & 0xf) + 1;
            }
            charIndex++;
        }
    }


    /**
     * Each byte is read as unsigned (0..255). Value 0 is a 3 px space and value n selects table
     * entry n-1.
     */
    private static final void drawSmallBytes(byte[] data, int x, int y, boolean centered) {
        if (centered) {
            // This relies on measureBytes leaving the total width in offsetX.
            measureBytes(data);
            x -= offsetX >> 1;
        }
        charIndex = 0;
        while (charIndex < data.length) {
            if ((glyphIndex = (data[charIndex] & 0xff) - 1) < 0) {
                x += 3;
            } else {
                graphics.setClip(x, y, smallGlyphs[glyphIndex] & 0xf, 14);
                graphics.drawImage(smallFontImage, x - (smallGlyphs[glyphIndex] >> 8 & 0xff), y - ((smallGlyphs[glyphIndex] & 0xf0) >> 4) * 14, 20);
                x += (smallGlyphs[glyphIndex] & 0xf) + 1;
            }
            charIndex++;
        }
    }


    /**
     * The result is left in offsetX. Each glyph counts its width plus a 1 px gap.
     */
    private static final void measureText(String text) {
        offsetX = 0;
        charIndex = text.length() - 1;
        while (charIndex != -1) {
            if ((glyphIndex = " ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž".indexOf(text.substring(charIndex, charIndex + 1))) == 0) {
                offsetX += 3;
            } else {
                offsetX += (smallGlyphs[glyphIndex - 1] & 0xf) + 1;
            }
            charIndex--;
        }
    }


    private static final void measureBytes(byte[] data) {
        offsetX = 0;
        charIndex = data.length - 1;
        while (charIndex != -1) {
            if ((glyphIndex = data[charIndex] & 0xff) == 0) {
                offsetX += 3;
            } else {
                offsetX += (smallGlyphs[glyphIndex - 1] & 0xf) + 1;
            }
            charIndex--;
        }
    }


    private static final void drawBytesWave(byte[] data, int x, int y, boolean centered, int wave) {
        offsetX = 0;
        charIndex = data.length - 1;
        // This measure uses largeGlyphs without the 1 px gap, matching the drawing loop below. The
        // text is therefore always centered on x.
        while (charIndex != -1) {
            if ((glyphIndex = data[charIndex] & 0xff) == 0) {
                offsetX += 3;
            } else {
                offsetX += largeGlyphs[glyphIndex - 1] & 0xf;
            }
            charIndex--;
        }

        int px = x - (offsetX >> 1);
        if (wave < 0) {
            charIndex = 0;
            while (charIndex < data.length) {
                if ((glyphIndex = (data[charIndex] & 0xff) - 1) < 0) {
                    px += 3;
                } else {
                    graphics.setClip(px, y, largeGlyphs[glyphIndex] & 0xf, 19);
                    graphics.drawImage(fontImage, px - (largeGlyphs[glyphIndex] >> 8 & 0xff), y - ((largeGlyphs[glyphIndex] & 0xf0) >> 4) * 19, 20);
                    px += largeGlyphs[glyphIndex] & 0xf;
                }
                charIndex++;
            }
            return;
        }

        charIndex = 0;
        while (charIndex < data.length) {
            if (wave > 7) {
                wave = 0;
            }
            if ((glyphIndex = (data[charIndex] & 0xff) - 1) < 0) {
                px += 3;
            } else {
                graphics.setClip(px, y + waveOffsets[wave], largeGlyphs[glyphIndex] & 0xf, 19);
                graphics.drawImage(fontImage, px - (largeGlyphs[glyphIndex] >> 8 & 0xff), y + waveOffsets[wave] - ((largeGlyphs[glyphIndex] & 0xf0) >> 4) * 19, 20);
                px += largeGlyphs[glyphIndex] & 0xf;
            }
            charIndex++;
            wave++;
        }
    }


    private static final void aimHelper(int x, int y) {
        helperDx = x - helperX;
        helperDy = y - helperY;
        // Only magnitudes are compared and weighted. The signs are taken back from x - helperX and
        // y - helperY after r is known.
        if (helperDx < 0) {
            helperDx = -helperDx;
        }
        if (helperDy < 0) {
            helperDy = -helperDy;
        }

        if (helperDx < helperDy) {
            int tmp = helperDx;
            helperDx = helperDy;
            helperDy = tmp;
        }

        // Approximate vector length: about 0.96 * max + 0.4 * min
        int r;
        // The expression weighs the larger component by 246/256 (about 0.96) and the smaller by
        // 102/256 (about 0.4). For offsets 30 and 40 this gives (40*246 + 30*102) >> 8 = 12900 >>
        // 8 = 50, which yields a direction of 8*30/50 = 4 and 8*40/50 = 6. The original signed
        // offsets are used, so the direction keeps its sign and has a length of about 8.
        if ((r = (helperDx << 8) + (helperDx << 3) - (helperDx << 4) - (helperDx << 1) + (helperDy << 7) - (helperDy << 5) + (helperDy << 3) - (helperDy << 1) >> 8) > 0) {
            helperDx = 8 * (x - helperX) / r;
            helperDy = 8 * (y - helperY) / r;
        } else {
            helperDx = 0;
            helperDy = 0;
        }
    }


    private static final void catchObject(int type, int x, int y) {
        if (type < 5) {
            score -= catchPoints;
            updateScoreText();
            addEffect(0, catchPoints, x, y, 0, -1, 10);
            return;
        }

        // Types 13, 14 and 15 are the codes 8, 9 and 10 after subtracting 5. Types 5..12 do
        // nothing here.
        if (type - 5 == 8) {
            if (chainCount < counterLimit) {
                chainCount++;
            }
            addEffect(4, 30, x, y, 0, -1, 20);
        } else if (type - 5 == 9) {
            // storedBonus stops at comboCap and chainCount stops at counterLimit.
            if (storedBonus < comboCap) {
                storedBonus++;
            }
            addEffect(4, 29, x, y, 0, -1, 20);
        } else if (type - 5 == 10) {
            timeAtLastGoal += 10;
            addEffect(4, 27, x, y - 16, 0, -1, 20);
            addEffect(4, 28, x, y, 0, -1, 20);
        }
    }


    private static final void collectObject(int type, int x, int y, boolean fromDrag) {
        // A drag triggers only type 12 (code 7). Every other type is ignored when fromDrag is set.
        if (fromDrag && type - 5 != 7) {
            return;
        }

        switch (type - 5) {
            case 0:
                freezeTimer = 60;
                addEffect(4, 14, x, y, 0, -1, 20);
                return;
            case 1:
                // This clamps chainType into 0..choiceCount-1 before it is used as an item kind.
                if (chainType < 0 || chainType >= choiceCount) {
                    chainType = 0;
                }
                // Because of the short-circuit, chainCount is incremented only while bonusTimer is
                // 0. Music starts once the count reaches counterLimit.
                if (bonusTimer == 0 && ++chainCount >= counterLimit) {
                    startBonus();
                    addEffect(4, 12, 64, 64, 0, -2, 20);
                }
                addEffect(4, 15, x, y, 0, -1, 20);
                addEffect(4, 16, x, y, 7, -1, 20);
                return;
            case 2:
                if ((progress += 400) > timeMax) {
                    progress = timeMax;
                }
                addEffect(4, 17, x, y, 0, -1, 20);
                return;
            case 3:
                if (chainType < 0 || chainType >= choiceCount) {
                    chainType = 0;
                }
                for (loopIndex2 = itemTable.length - 1; loopIndex2 != -1; loopIndex2--) {
                    // Only rows with a kind below 5 are retyped. Special items of kind 5 and above
                    // keep their type.
                    if (itemTable[loopIndex2][0] < 5) {
                        itemTable[loopIndex2][0] = chainType;
                    }
                }
                addEffect(4, 18, x, y, 0, -1, 20);
                return;
            case 4:
                score += 120;
                updateScoreText();
                addEffect(4, 19, x, y, 0, -1, 20);
                return;
            case 5:
                if ((score -= 40) < 0) {
                    score = 0;
                }
                updateScoreText();
                if (storedBonus > 0) {
                    storedBonus--;
                }
                if (chainCount > 0) {
                    chainCount--;
                }
                if (bonusTimer != 0) {
                    endBonus();
                }
                addEffect(4, 20, x, y, 0, -1, 20);
                addEffect(4, 21, x, y, 7, -1, 20);
                addEffect(4, 22, x, y, 14, -1, 20);
                return;
            case 6:
                cooldown = 30;
                if ((energy -= 50) < 0) {
                    energy = 0;
                }
                addEffect(4, 23, x, 64, 0, -1, 20);
                return;
            case 7:
                if (!fromDrag) {
                    storedBonus = 0;
                    endBonus();
                    if ((score -= 100) < 0) {
                        score = 0;
                    }
                    updateScoreText();
                    addEffect(4, 25, x, y, 0, -1, 20);
                    return;
                }

                // Split into three new entries around the given position
                score += 40;
                updateScoreText();
                int length = itemTable.length;
                // All three new entries share one randomly chosen kind.
                scratchOffset = randomInt(choiceCount);
                resizeBuffer = new int[length + 3][10];
                System.arraycopy(itemTable, 0, resizeBuffer, 0, length);
                itemTable = null;
                itemTable = resizeBuffer;
                resizeBuffer = null;

                itemTable[length][0] = scratchOffset;
                // The left child is clamped to x >= 12 and the right child, below, to x <= 116.
                // The lower child is not clamped. Column 2 starts equal to column 1.
                itemTable[length][1] = x - 10 < 12 ? 12 : x - 10;
                itemTable[length][2] = itemTable[length][1];
                itemTable[length][3] = y - 10;
                itemTable[length][4] = dropState;
                if (dropState >= driftJitter) {
                    // The jitter spans (threshold >> 1) minus 0..threshold-1. For example, a
                    // threshold of 10 adds between +5 and -4.
                    itemTable[length][4] += (driftJitter >> 1) - randomInt(driftJitter);
                }
                // Columns 4 and 5 are zeroed together unless both the jittered value and
                // driftSpeed are positive.
                if (itemTable[length][4] > 0 && driftSpeed > 0) {
                    itemTable[length][5] = driftSpeed;
                } else {
                    itemTable[length][4] = 0;
                    itemTable[length][5] = 0;
                }
                if (randomInt(2) == 0) {
                    itemTable[length][6] = 0;
                } else {
                    itemTable[length][6] = 1;
                }
                itemTable[length][7] = 96;
                itemTable[length][8] = 0;

                itemTable[length + 1][0] = scratchOffset;
                itemTable[length + 1][1] = x + 10 > 116 ? 116 : x + 10;
                itemTable[length + 1][2] = itemTable[length + 1][1];
                itemTable[length + 1][3] = y - 10;
                itemTable[length + 1][4] = dropState;
                if (dropState >= driftJitter) {
                    itemTable[length + 1][4] += (driftJitter >> 1) - randomInt(driftJitter);
                }
                if (itemTable[length + 1][4] > 0 && driftSpeed > 0) {
                    itemTable[length + 1][5] = driftSpeed;
                } else {
                    itemTable[length + 1][4] = 0;
                    itemTable[length + 1][5] = 0;
                }
                if (randomInt(2) == 0) {
                    itemTable[length + 1][6] = 0;
                } else {
                    itemTable[length + 1][6] = 1;
                }
                itemTable[length + 1][7] = 96;
                itemTable[length + 1][8] = 0;

                itemTable[length + 2][0] = scratchOffset;
                itemTable[length + 2][1] = x;
                itemTable[length + 2][2] = itemTable[length + 2][1];
                itemTable[length + 2][3] = y + 15;
                itemTable[length + 2][4] = dropState;
                if (dropState >= driftJitter) {
                    itemTable[length + 2][4] += (driftJitter >> 1) - randomInt(driftJitter);
                }
                if (itemTable[length + 2][4] > 0 && driftSpeed > 0) {
                    itemTable[length + 2][5] = driftSpeed;
                } else {
                    itemTable[length + 2][4] = 0;
                    itemTable[length + 2][5] = 0;
                }
                if (randomInt(2) == 0) {
                    itemTable[length + 2][6] = 0;
                } else {
                    itemTable[length + 2][6] = 1;
                }
                itemTable[length + 2][7] = 96;
                itemTable[length + 2][8] = 0;

                addEffect(4, 24, x, y, 0, -1, 20);
                return;
            case 8:
                startBonus();
                addEffect(4, 12, 64, 64, 0, -1, 20);
                return;
            default:
        }
    }


    private static final void loadLevelConfig() {
        patternOrRank = 0;
        choiceCount = levelConfigs[levelIndex][1];
        comboCap = levelConfigs[levelIndex][2];
        // buffer has 5 slots and initSlots fills at most buffer[4], so comboCap must not exceed 5.
        if (comboCap > 5) {
            comboCap = 5;
        }
        speedLevel = levelConfigs[levelIndex][3];
        altSpeedLevel = levelConfigs[levelIndex][4];
        dropState = levelConfigs[levelIndex][5];
        driftJitter = levelConfigs[levelIndex][6];
        driftSpeed = levelConfigs[levelIndex][7];
        counterLimit = levelConfigs[levelIndex][8];
        spawnInterval = levelConfigs[levelIndex][9];
        batchSize = levelConfigs[levelIndex][10];
        comboTimeBonus = levelConfigs[levelIndex][11];
        missPenalty = levelConfigs[levelIndex][12];
        // The helper is re-centered to 64,64 only when the helper goes from hidden to shown. A
        // helper that is already visible keeps its position.
        if (!helperVisible && levelConfigs[levelIndex][13] == 1) {
            helperY = 64;
            helperX = 64;
        }
        helperVisible = levelConfigs[levelIndex][13] == 1;
        if (!helperVisible) {
            helperTarget = -1;
            helperWait = -1;
        }
        timeMax = levelConfigs[levelIndex][14];
        specialChance = levelConfigs[levelIndex][15];
        specialCodes = null;
        // The row layout is: slot 0 is the start score, slots 1..15 are the scalar settings read
        // above, and everything from slot 16 on is copied as specialCodes. A row must be at least 16
        // long.
        specialCodes = new int[levelConfigs[levelIndex].length - 16];
        System.arraycopy(levelConfigs[levelIndex], 16, specialCodes, 0, specialCodes.length);
        progress = timeMax;
        // speedTable holds pairs, and the odd slot of pair speedLevel is read. With 30 entries,
        // speedLevel and altSpeedLevel must stay in 0..14.
        moveTimer = speedTable[(speedLevel << 1) + 1];
        altTimer = speedTable[(altSpeedLevel << 1) + 1];
        // For example, counterLimit 6 gives a delay of 360.
        bonusTimerMax = 60 * counterLimit;
        initSlots();

        // unlockedLevels is raised to levelIndex + 1 and saved only when it is not already behind
        // this level.
        if (unlockedLevels >= levelIndex) {
            unlockedLevels = levelIndex + 1;
            saveUnlocks(0, -1);
        }

        // On the last row, nextEntry is -1, so there is no following level.
        if (levelIndex + 1 < levelConfigs.length) {
            nextEntry = levelConfigs[levelIndex][0];
        } else {
            nextEntry = -1;
        }
    }


    private static final void loadCatchLevel() {
        choiceCount = 4;
        patternOrRank = 0;
        // The alternate mode starts with an empty item table. progress starts full at timeMax.
        itemTable = null;
        itemTable = new int[0][10];
        progress = catchLevels[levelIndex][0];
        timeMax = catchLevels[levelIndex][0];
        score = catchLevels[levelIndex][1];
        updateScoreText();
        catchPoints = catchLevels[levelIndex][2];
        spawnInterval = catchLevels[levelIndex][3];
        speedLevel = catchLevels[levelIndex][4];
        dropState = catchLevels[levelIndex][5];
        driftJitter = catchLevels[levelIndex][6];
        driftSpeed = catchLevels[levelIndex][7];
        missPenalty = catchLevels[levelIndex][8];
        unlockedLevels = levelIndex + 1;
        saveUnlocks(3, -1);
    }


    private static final void initSlots() {
        storedBonus = 0;
        // Slots at or beyond comboCap keep their previous values.
        slotTypes[0] = randomInt(choiceCount);
        slotTypes[1] = randomInt(choiceCount);
        if (comboCap > 2) {
            slotTypes[2] = randomInt(choiceCount);
        }
        if (comboCap > 3) {
            slotTypes[3] = randomInt(choiceCount);
        }
        if (comboCap > 4) {
            slotTypes[4] = randomInt(choiceCount);
        }
    }


    private static final void removeObject(int index) {
        // These adjustments keep helperTarget and hitIndex pointing at the same entry after the
        // later rows shift down by one. If the removed row itself is targeted, the helper target and
        // wait are cleared.
        if (helperTarget == index) {
            helperTarget = -1;
            helperWait = -1;
        } else if (helperTarget > index) {
            helperTarget--;
        }

        if (hitIndex == index) {
            hitIndex = -1;
        } else if (hitIndex > index) {
            hitIndex--;
        }

        resizeBuffer = new int[itemTable.length - 1][10];
        // Only row references are copied, so the new table shares its int[10] rows with the old
        // one.
        System.arraycopy(itemTable, 0, resizeBuffer, 0, index);
        // When the last row is removed, nothing follows it, so the second copy is skipped. The
        // index must lie within the table.
        if (index < resizeBuffer.length) {
            System.arraycopy(itemTable, index + 1, resizeBuffer, index, resizeBuffer.length - index);
        }
        itemTable = null;
        itemTable = resizeBuffer;
        resizeBuffer = null;
    }


    private static final void spawnParticles(int x, int y, int count, int spread, int kind) {
        int base;
        // kind is capped at 4.
        if (kind > 4) {
            kind = 4;
        }
        // particles grows by count rows of 7 fields. Existing rows are kept in front, and new rows
        // fill from the end backwards.
        if (particles == null) {
            particles = new int[count][7];
            base = 0;
        } else {
            base = particles.length;
            resizeBuffer = new int[base + count][7];
            System.arraycopy(particles, 0, resizeBuffer, 0, base);
            particles = null;
            particles = resizeBuffer;
            resizeBuffer = null;
        }

        while (--count != -1) {
            // If randomInt(3) yields 0, 1 or 2, the point lands spread units to one side, on the
            // center, or spread units to the other side. x is also shifted 8 px left.
            particles[base + count][0] = x + spread - randomInt(3) * spread - 8;
            particles[base + count][1] = y + spread - randomInt(3) * spread;
            particles[base + count][2] = 30;
            particles[base + count][3] = randomInt(2) == 0 ? 3 : 2;
            // Column 4 follows column 3: a value of 3 pairs with +2 and a value of 2 pairs with
            // -2.
            particles[base + count][4] = particles[base + count][3] == 3 ? 2 : -2;
            particles[base + count][5] = 2;
            particles[base + count][6] = kind;
        }
    }


    /**
     * Appends batchSize rows of ten ints to itemTable. Each row holds [0] type, [1] and [2] x, [3]
     * y, [4] and [5] a drift pair, [6] 0 or 1 at random, [7] 96 and [8] half of spawnInterval.
     */
    private static final void addRandomPieces() {
        int usedMask = 0;

        spawnTimer = spawnInterval;
        int oldCount;
        if (itemTable == null) {
            itemTable = new int[batchSize][10];
            oldCount = 0;
        } else {
            oldCount = itemTable.length;
            // Arrays are grown by copying into a larger one. resizeBuffer is shared scratch and is null
            // again afterwards.
            resizeBuffer = new int[oldCount + batchSize][10];
            System.arraycopy(itemTable, 0, resizeBuffer, 0, oldCount);
            itemTable = null;
            itemTable = resizeBuffer;
            resizeBuffer = null;
        }

        for (loopIndex2 = oldCount; loopIndex2 < oldCount + batchSize; loopIndex2++) {
            // With specialCodes non-empty, specialChance percent of pieces (10 by default) take a
            // special type, 5 plus an entry of specialCodes.
            if (specialCodes.length > 0 && randomInt(100) < specialChance) {
                itemTable[loopIndex2][0] = 5 + specialCodes[randomInt(specialCodes.length)];
            } else {
                itemTable[loopIndex2][0] = randomInt(choiceCount);
            }
            // Type 9 has fixed placement and bonus values and takes no column.
            if (itemTable[loopIndex2][0] == 9) {
                itemTable[loopIndex2][1] = 64;
                itemTable[loopIndex2][2] = 140;
                itemTable[loopIndex2][3] = itemTable[loopIndex2][1];
                itemTable[loopIndex2][4] = 10;
                itemTable[loopIndex2][5] = 2;
            } else {
                // pick a column not yet used by this batch
                int column;
                // Probes forward from a random column among nine, wrapping at 9. Every row taking
                // this branch claims one bit, so a batch with more than nine such rows leaves no
                // free column and this loop never ends.
                for (column = randomInt(9); (usedMask & 1 << column) != 0; column = (column + 1) % 9) {

                }

                usedMask |= 1 << column;
                // Columns 0..8 map to x 12..108 in steps of 12; for example, column 4 gives 60.
                itemTable[loopIndex2][1] = column * 12 + 12;
                itemTable[loopIndex2][2] = itemTable[loopIndex2][1];
                itemTable[loopIndex2][3] = 8;
                itemTable[loopIndex2][4] = dropState;
                if (dropState >= driftJitter) {
                    // Adds a jitter of threshold / 2 - randomInt(threshold); a threshold of 10
                    // moves the value by anything from +5 down to -4.
                    itemTable[loopIndex2][4] = itemTable[loopIndex2][4] + (driftJitter >> 1) - randomInt(driftJitter);
                }

                // A range that ends up non-positive, or a zero driftSpeed, clears both fields.
                if (itemTable[loopIndex2][4] > 0 && driftSpeed > 0) {
                    itemTable[loopIndex2][5] = driftSpeed;
                } else {
                    itemTable[loopIndex2][4] = 0;
                    itemTable[loopIndex2][5] = 0;
                }
            }

            if (randomInt(2) == 0) {
                itemTable[loopIndex2][6] = 0;
            } else {
                itemTable[loopIndex2][6] = 1;
            }

            itemTable[loopIndex2][7] = 96;
            itemTable[loopIndex2][8] = spawnInterval >> 1;
        }

    }


    /**
     * Appends one row per (type, column) pair of the pattern patternSequences[levelIndex][patternOrRank],
     * then advances patternOrRank.
     */
    private static final void addPatternPieces() {
        spawnTimer = spawnInterval;
        batchSize = catchPatterns[patternSequences[levelIndex][patternOrRank]].length >> 1;
        int oldCount;
        if (itemTable == null) {
            itemTable = new int[batchSize][10];
            oldCount = 0;
        } else {
            oldCount = itemTable.length;
            resizeBuffer = new int[oldCount + batchSize][10];
            System.arraycopy(itemTable, 0, resizeBuffer, 0, oldCount);
            itemTable = null;
            itemTable = resizeBuffer;
            resizeBuffer = null;
        }

        // From here batchSize holds the new total row count rather than the batch size, while
        // addRandomPieces reads batchSize as a batch size.
        batchSize += oldCount;
        loopIndex2 = oldCount;

        // the pattern holds (type, column) pairs, read from the end
        for(int pairIndex = catchPatterns[patternSequences[levelIndex][patternOrRank]].length - 2; pairIndex != -2; pairIndex -= 2) {
            // Codes 0..4 map to types 11, random 0..3, 14, 13 and 15; any other code leaves [0] at
            // 0.
            switch(catchPatterns[patternSequences[levelIndex][patternOrRank]][pairIndex]) {
                case 0:
                    itemTable[loopIndex2][0] = 11;
                    break;
                case 1:
                    itemTable[loopIndex2][0] = randomInt(4);
                    break;
                case 2:
                    itemTable[loopIndex2][0] = 14;
                    break;
                case 3:
                    itemTable[loopIndex2][0] = 13;
                    break;
                case 4:
                    itemTable[loopIndex2][0] = 15;
            }

            // Pattern columns are 22 pixels apart from boardX, so column 2 at boardX 20 gives 64.
            itemTable[loopIndex2][1] = boardX + (catchPatterns[patternSequences[levelIndex][patternOrRank]][pairIndex + 1] * 22);
            itemTable[loopIndex2][2] = itemTable[loopIndex2][1];
            itemTable[loopIndex2][3] = 8;
            itemTable[loopIndex2][4] = dropState;
            if (dropState >= driftJitter) {
                itemTable[loopIndex2][4] = itemTable[loopIndex2][4] + (driftJitter >> 1) - randomInt(driftJitter);
            }

            if (itemTable[loopIndex2][4] > 0 && driftSpeed > 0) {
                itemTable[loopIndex2][5] = driftSpeed;
            } else {
                itemTable[loopIndex2][4] = 0;
                itemTable[loopIndex2][5] = 0;
            }

            itemTable[loopIndex2][6] = 0;
            itemTable[loopIndex2][7] = 96;
            itemTable[loopIndex2][8] = 0;
            ++loopIndex2;
        }

        // patternOrRank cycles through this level's patterns and wraps to 0.
        ++patternOrRank;
        if (patternOrRank >= patternSequences[levelIndex].length) {
            patternOrRank = 0;
        }

    }


    /**
     * Appends one row of seven ints: [0] type, [1] amount, [2] x, [3] y, [4] duration, [5] the
     * delay before moving, [6] dy. Type 0 with amount <= 0 appends nothing. Only types 0, 3
     * and 4 set x; other types keep [2] at 0.
     */
    private static final void addEffect(int type, int amount, int x, int y, int delay, int dy, int duration) {
        int oldCount = 0;
        if (type != 0 || amount > 0) {
            if (effects == null) {
                effects = new int[1][7];
                oldCount = 0;
            } else {
                oldCount = effects.length;
                resizeBuffer = new int[oldCount + 1][7];
                System.arraycopy(effects, 0, resizeBuffer, 0, oldCount);
                effects = null;
                effects = resizeBuffer;
                resizeBuffer = null;
            }

            effects[oldCount][0] = type;
            effects[oldCount][1] = amount;
            effects[oldCount][3] = y;
            effects[oldCount][4] = duration;
            effects[oldCount][5] = delay;
            effects[oldCount][6] = dy;
            // Shifts 12 pixels per extra digit, so 250 at x 64 is placed at 40.
            if (type == 0) {
                // shift wider numbers to the left
                if (amount > 999) {
                    effects[oldCount][2] = x - 36;
                    return;
                }

                if (amount > 99) {
                    effects[oldCount][2] = x - 24;
                    return;
                }

                if (amount > 9) {
                    effects[oldCount][2] = x - 12;
                    return;
                }

                effects[oldCount][2] = x;
                return;
            }

            if (type == 4) {
                effects[oldCount][2] = x;
                return;
            }

            if (type == 3) {
                effects[oldCount][2] = x - 4;
            }
        }

    }


    private static final void findTarget(boolean dryRun) {
        hitIndex = -1;

        // Scans from the last row down. With >=, a later match of equal [3] replaces the earlier
        // one, so ties go to the lowest index. In state 0, rows with a positive [8] are
        // skipped, and only rows with [3] <= 111 count.
        for(scanIndex = itemTable.length - 1; scanIndex != -1; --scanIndex) {
            if (state != 0 || itemTable[scanIndex][8] <= 0) {
                if (itemTable[scanIndex][3] <= 111) {
                    scanItemX = itemTable[scanIndex][2];
                    scanPlayerX = playerX;
                    if (scanItemX < scanPlayerX) {
                        // The horizontal tolerance from playerX is under 12 pixels, or under 4 in
                        // states 1 and 2.
                        if (scanPlayerX - scanItemX < (state != 1 && state != 2 ? 12 : 4)) {
                            if (hitIndex == -1) {
                                hitIndex = scanIndex;
                            } else if (itemTable[scanIndex][3] >= itemTable[hitIndex][3]) {
                                hitIndex = scanIndex;
                            }
                        }
                    } else if (scanItemX - scanPlayerX < (state != 1 && state != 2 ? 12 : 4) && (hitIndex == -1 || itemTable[scanIndex][3] >= itemTable[hitIndex][3])) {
                        hitIndex = scanIndex;
                    }
                }
            }
        }

        tongueSpeed = 1;
        if (hitIndex == -1) {
            tongueReach = 32;
            tongueLength = 32;
        } else {
            // For example, a target at [3] 60 gives 34; with no target both values are 32.
            tongueReach = 94 - itemTable[hitIndex][3];
            if (state == 0) {
                tongueLength = tongueReach;
            }

            // A dry run stops after the distances; nothing is scored or cleared.
            if (!dryRun) {
                itemTable[hitIndex][4] = 0;
                if (bonusTimer > 0) {
                    energy += 100;
                    if (energy > 1200) {
                        energy = 1200;
                    }
                }

                int kind = itemTable[hitIndex][0];
                int hitX = itemTable[hitIndex][2];
                int hitY = itemTable[hitIndex][3];
                int effectX = hitX;
                int effectKind = kind;
                // Types 0..4 build a chain of the same type while bonusTimer is 0; types 5 and up
                // go to collectObject.
                if (kind < 5) {
                    if (bonusTimer <= 0) {
                        if (chainType != effectKind) {
                            chainCount = 1;
                            chainType = effectKind;
                        } else {
                            ++chainCount;
                            // From counterLimit on, every further hit of the same type fires
                            // again, since the test is >=.
                            if (chainCount >= counterLimit) {
                                startBonus();
                                addEffect(4, 12, 64, 64, 0, -1, 20);
                            }
                        }
                    }

                    // Score grows by 10 per chain step, so the third same-type hit in a row gives
                    // 30. While bonusTimer is positive the chain is frozen but still scores.
                    score += 10 + (chainCount - 1) * 10;
                    updateScoreText();
                    addEffect(0, 10 + (chainCount - 1) * 10, effectX, hitY, 0, -1, 10);
                } else {
                    collectObject(effectKind, effectX, hitY, false);
                }

                int kind2 = itemTable[hitIndex][0];
                int x2 = itemTable[hitIndex][2];
                int y2 = itemTable[hitIndex][3];
                int effectX2 = x2;
                int effectKind2 = kind2;
                // Type 6 matches any slot and advances the combo; other special types leave it
                // alone.
                if (kind2 <= 4 || effectKind2 - 5 == 1) {
                    if (slotTypes[storedBonus] != effectKind2 && effectKind2 - 5 != 1) {
                        if (storedBonus > 0) {
                            initSlots();
                        }
                    } else {
                        ++storedBonus;
                        if (storedBonus >= comboCap) {
                            progress += comboTimeBonus;
                            if (progress > timeMax) {
                                progress = timeMax;
                            }

                            // Combo sizes 2..5 add 5, 15, 30 or 45; other sizes add nothing.
                            switch(comboCap) {
                                case 2:
                                    score += 5;
                                    break;
                                case 3:
                                    score += 15;
                                    break;
                                case 4:
                                    score += 30;
                                    break;
                                case 5:
                                    score += 45;
                            }

                            updateScoreText();
                            addEffect(4, 13, effectX2, y2, 8, -1, 20);
                            initSlots();
                        }
                    }
                }

                // Hitting helperTarget refreshes helperWait to 200 and costs 50 energy only while
                // helperWait is live and bonusTimer is 0; otherwise both reset to -1.
                if (hitIndex == helperTarget) {
                    if (helperWait > -1 && bonusTimer == 0) {
                        helperWait = 200;
                        cooldown = 20;
                        energy -= 50;
                        if (energy < 0) {
                            energy = 0;
                        }

                        addEffect(4, 23, playerX, 78, 0, -1, 20);
                    } else {
                        helperWait = -1;
                        helperTarget = -1;
                    }
                }

            }
        }
    }


    private static final int randomInt(int max) {
        // A non-positive max returns 0 without drawing a number.
        if (max <= 0) {
            return 0;
        } else {
            lastRandom = random.nextInt();
            // Folds negative draws so the remainder is not negative. lastRandom keeps the raw draw.
            return lastRandom < 0 ? -lastRandom % max : lastRandom % max;
        }
    }


    private static final void loadLevel(boolean withBackground) {
        score = 0;
        updateScoreText();
        particles = null;
        particles = new int[0][0];
        menuRow = 0;
        menuState = 0;
        direction = 0;
        walkFrame = 0;
        loadImage(1, "/flowers.png");
        switch(state) {
            case 0:
                if (withBackground) {
                    setBackground(collectBackground);
                }

                score = levelConfigs[levelIndex][0];
                updateScoreText();
                energy = 1200;
                chainType = -1;
                bonusTimer = 0;
                chainCount = 0;
                freezeTimer = 0;
                storedBonus = 0;
                loadLevelConfig();
                boardX = 11;
                playerX = 64;
                playerTargetX = 64;
                addRandomPieces();
                setLevelMusic(collectMusic);
                loadUnlocks(state, 0);
                if (unlockedLevels < 2) {
                    showModeHelp();
                }
                break;
            case 1:
                if (withBackground) {
                    setBackground(sortBackground);
                }

                minRun = 3;
                chainCount = 0;
                storedBonus = 0;
                counterLimit = 0;
                comboCap = 1;
                bonusTimer = 0;
                dropState = -1;
                energy = 0;
                speedLevel = 11;
                firstColumn = -1;
                storedBonus = 0;
                score = 0;
                updateScoreText();
                choiceCount = sortLevels[levelIndex][2];
                boardCols = sortLevels[levelIndex][0];
                boardRows = sortLevels[levelIndex][1];
                progress = timeMax = sortLevels[levelIndex][3];

                // One goals row per type: [0] is the type and [1] is sortLevels[levelIndex][4 +
                // type], so each config row needs 4 + choiceCount entries.
                for(loopIndex2 = (goals = new int[choiceCount][4]).length - 1; loopIndex2 != -1; --loopIndex2) {
                    goals[loopIndex2][0] = loopIndex2;
                    goals[loopIndex2][1] = sortLevels[levelIndex][4 + loopIndex2];
                    goals[loopIndex2][2] = 0;
                    goals[loopIndex2][3] = 0;
                }

                // The shift binds after the sums, giving (128 - boardCols * 8 + 8) / 2; for
                // example, 8 columns give 36.
                int startX = 128 - (boardCols << 3) + 8 >> 1;
                boardX = startX;
                playerX = startX;
                playerTargetX = startX;
                itemTable = new int[boardCols * boardRows][10];

                // fill randomly while avoiding ready-made runs of three
                for(loopIndex2 = 0; loopIndex2 < itemTable.length; ++loopIndex2) {
                    itemTable[loopIndex2][0] = randomInt(choiceCount);
                    // Each cell is compared with the cell two to the left and the one two rows up.
                    // A clash bumps the type by one modulo choiceCount, and the second bump is
                    // checked only against the other direction.
                    if (loopIndex2 - 2 >= 0 && itemTable[loopIndex2 - 2][0] == itemTable[loopIndex2][0]) {
                        itemTable[loopIndex2][0] = (itemTable[loopIndex2][0] + 1) % choiceCount;
                        if (loopIndex2 - 2 * boardCols > 0 && itemTable[loopIndex2 - 2 * boardCols][0] == itemTable[loopIndex2][0]) {
                            itemTable[loopIndex2][0] = (itemTable[loopIndex2][0] + 1) % choiceCount;
                        }
                    } else if (loopIndex2 - 2 * boardCols >= 0 && itemTable[loopIndex2 - 2 * boardCols][0] == itemTable[loopIndex2][0]) {
                        itemTable[loopIndex2][0] = (itemTable[loopIndex2][0] + 1) % choiceCount;
                        if (loopIndex2 - 2 > 0 && itemTable[loopIndex2 - 2][0] == itemTable[loopIndex2][0]) {
                            itemTable[loopIndex2][0] = (itemTable[loopIndex2][0] + 1) % choiceCount;
                        }
                    }

                    // [2] and [3] start every cell at the board centre, while [4] and [5] hold its
                    // grid slot, 8 pixels per cell from boardX and from y 18. With 8 columns at
                    // boardX 36, cell 10 (row 1, column 2) targets 52, 26.
                    itemTable[loopIndex2][2] = (boardCols >> 1 << 3) + boardX - 8;
                    itemTable[loopIndex2][4] = (loopIndex2 % boardCols << 3) + boardX;
                    itemTable[loopIndex2][3] = (boardRows >> 1 << 3) + 18 - 8;
                    itemTable[loopIndex2][5] = (loopIndex2 / boardCols << 3) + 18;
                }

                dropState = -1;
                // Ten levels per group here: levelIndex 23 gives group 2 and unlockedLevels 4.
                unlockedLevels = levelIndex % 10 + 1;
                saveUnlocks(1, levelIndex / 10);
                setLevelMusic(sortMusic);
                loadUnlocks(state, 0);
                // unlockedLevels is checked again after every loadUnlocks; showModeHelp runs only while
                // it stays below 2.
                if (unlockedLevels < 2) {
                    loadUnlocks(state, 1);
                    if (unlockedLevels < 2) {
                        loadUnlocks(state, 2);
                        if (unlockedLevels < 2) {
                            showModeHelp();
                        }
                    }
                }
                break;
            case 2:
                if (withBackground) {
                    setBackground(swapBackground);
                }

                minRun = 2;
                chainCount = 0;
                storedBonus = 0;
                counterLimit = 0;
                comboCap = 0;
                bonusTimer = 0;
                dropState = -1;
                speedLevel = 11;
                firstColumn = -1;
                boardCols = swapBoards[levelIndex][0];
                boardRows = swapBoards[levelIndex][1];

                // swapBoards rows hold columns, rows, then columns * rows cell types in
                // row-major order.
                for(loopIndex2 = (itemTable = new int[boardCols * boardRows][10]).length - 1; loopIndex2 != -1; --loopIndex2) {
                    itemTable[loopIndex2][0] = swapBoards[levelIndex][2 + loopIndex2];
                }

                // startX is declared in case 1; this case assigns it before reading it.
                startX = 128 - (boardCols << 3) + 8 >> 1;
                boardX = startX;
                playerX = startX;
                playerTargetX = startX;

                for(loopIndex2 = 0; loopIndex2 < itemTable.length; ++loopIndex2) {
                    itemTable[loopIndex2][2] = (boardCols >> 1 << 3) + boardX - 8;
                    itemTable[loopIndex2][4] = (loopIndex2 % boardCols << 3) + boardX;
                    itemTable[loopIndex2][3] = (boardRows >> 1 << 3) + 18 - 8;
                    itemTable[loopIndex2][5] = (loopIndex2 / boardCols << 3) + 18;
                }

                dropState = -1;
                // Five levels per group here: levelIndex 7 gives group 1 and unlockedLevels 3.
                unlockedLevels = levelIndex % 5 + 1;
                saveUnlocks(2, levelIndex / 5);
                setLevelMusic(swapMusic);
                loadUnlocks(state, 0);
                if (unlockedLevels < 2) {
                    loadUnlocks(state, 1);
                    if (unlockedLevels < 2) {
                        loadUnlocks(state, 2);
                        if (unlockedLevels < 2) {
                            showModeHelp();
                        }
                    }
                }
                break;
            case 3:
                if (withBackground) {
                    setBackground(catchBackground);
                }

                chainCount = 3;
                storedBonus = 1;
                counterLimit = 3;
                comboCap = 1;
                bonusTimer = 0;
                loadCatchLevel();
                boardX = 20;
                playerX = 20;
                playerTargetX = 20;
                addPatternPieces();
                setLevelMusic(catchMusic);
                loadUnlocks(state, 0);
                if (unlockedLevels < 2) {
                    showModeHelp();
                }
        }

        needsRedraw = true;
    }


    private static final void showModeHelp() {
        loadPageData(state, true);
        helpVisible = true;
        menuShown = false;
        menuRow = 0;
        menuColumn = 0;
        menuState = 0;
    }


    /**
     * Drains [2] of each active block ([3] != 0) by 5 per call, clamped at 0. Afterwards energy is
     * -1 if any block still has a positive [2], else 0, and scratchOffset holds the active blocks at
     * 0.
     */
    private static final void drainFinishedGoals() {
        scratchOffset = 0;
        energy = 0;
        loopIndex2 = goals.length - 1;
        while (loopIndex2 != -1) {
            if (goals[loopIndex2][3] != 0) {
                if (goals[loopIndex2][2] > 0) {
                    goals[loopIndex2][2] -= 5;
                    if (goals[loopIndex2][2] > 0) {
                        energy = -1;
                    } else {
                        goals[loopIndex2][2] = 0;
                    }

                    // Each step adds 5 * timeAtLastGoal * 1024 / timeMax; with timeAtLastGoal 3 and
                    // timeMax 1920 that is 8. timeMax must not be zero.
                    score += 5 * (timeAtLastGoal << 10) / timeMax;
                    updateScoreText();
                }

                if (goals[loopIndex2][2] == 0) {
                    ++scratchOffset;
                }
            }

            --loopIndex2;
        }

    }


    private static final void markMatches() {
        // State 2 clears all marks first so each call judges the whole board afresh; other
        // states keep marks from earlier calls.
        if (state == 2) {
            for(loopIndex2 = 0; loopIndex2 < itemTable.length; ++loopIndex2) {
                itemTable[loopIndex2][1] = 0;
            }
        }

        loopIndex2 = 0;
        while (loopIndex2 < itemTable.length - 2) {
            // horizontal run
            if (itemTable[loopIndex2][1] != 1) {
                // A cell already marked by a horizontal run (mark 1) is not rescanned as a run
                // start.
                scratchValue = loopIndex2 + 1;
                // Stops at the row edge, so horizontal runs never wrap onto the next row.
                while (scratchValue % boardCols != 0 && itemTable[loopIndex2][0] == itemTable[scratchValue][0]) {
                    ++scratchValue;
                }

                --scratchValue;
                // scratchValue - loopIndex2 is the run length minus one, so a run is marked only
                // when it spans at least minRun + 1 cells: four with minRun 3, three with minRun
                // 2.
                if (scratchValue - loopIndex2 > minRun - 1) {
                    if (state == 1) {
                        // A four-cell run adds 4 to [7] of its second cell; a five-cell run adds 7
                        // to its third.
                        if (scratchValue - loopIndex2 == 3) {
                            itemTable[loopIndex2 + 1][7] += 4;
                        } else if (scratchValue - loopIndex2 == 4) {
                            itemTable[loopIndex2 + 2][7] += 7;
                        } else if (scratchValue - loopIndex2 > 4) {
                            // Runs longer than five cells add twice the length to the middle cell:
                            // six cells add 12 at offset 2.
                            itemTable[loopIndex2 + (scratchValue - loopIndex2 >> 1)][7] += scratchValue - loopIndex2 + 1 << 1;
                        }

                        while (scratchValue != loopIndex2) {
                            itemTable[scratchValue][1] = 1;
                            // [6] records each cell's offset within the run, starting at 8.
                            itemTable[scratchValue][6] = 8 + scratchValue - loopIndex2;
                            --scratchValue;
                        }

                        itemTable[scratchValue][1] = 1;
                        itemTable[scratchValue][6] = 8 + scratchValue - loopIndex2;
                        dropState = -1;
                    } else {
                        while (scratchValue != loopIndex2) {
                            itemTable[scratchValue][1] = 1;
                            --scratchValue;
                        }

                        itemTable[scratchValue][1] = 1;
                    }
                }
            }

            // vertical run
            if (itemTable[loopIndex2][1] != 2) {
                // Vertical marks use 2 and overwrite an earlier horizontal mark of 1 on shared
                // cells.
                scratchValue = loopIndex2 + boardCols;

                while (scratchValue < boardRows * boardCols && itemTable[loopIndex2][0] == itemTable[scratchValue][0]) {
                    scratchValue += boardCols;
                }

                scratchValue -= boardCols;
                // Same length rule as the horizontal check, measured in whole rows: minRun 3 needs
                // four stacked cells.
                if (scratchValue - loopIndex2 >= boardCols * minRun) {
                    if (state == 1) {
                        if (scratchValue - loopIndex2 == boardCols * 3) {
                            itemTable[loopIndex2 + boardCols][7] += 4;
                        } else if (scratchValue - loopIndex2 == boardCols << 2) {
                            itemTable[loopIndex2 + 2 * boardCols][7] += 7;
                        } else if (scratchValue - loopIndex2 > boardCols << 2) {
                            // Vertical runs longer than five cells put the bonus on the third
                            // cell, adding twice the length: six stacked cells add 12.
                            itemTable[loopIndex2 + 2 * boardCols][7] += (scratchValue - loopIndex2) / boardCols + 1 << 1;
                        }

                        while (scratchValue != loopIndex2) {
                            itemTable[scratchValue][1] = 2;
                            itemTable[scratchValue][6] = 8 + (scratchValue - loopIndex2) / boardCols;
                            scratchValue -= boardCols;
                        }

                        itemTable[scratchValue][1] = 2;
                        itemTable[scratchValue][6] = 8 + (scratchValue - loopIndex2) / boardCols;
                        dropState = -1;
                    } else {
                        while (scratchValue != loopIndex2) {
                            itemTable[scratchValue][1] = 2;
                            scratchValue -= boardCols;
                        }

                        itemTable[scratchValue][1] = 2;
                    }
                }
            }

            ++loopIndex2;
        }

        if (state == 2) {
            // the board is cleared once every cell is marked
            for(loopIndex2 = itemTable.length - 1; loopIndex2 != -1; --loopIndex2) {
                if (itemTable[loopIndex2][1] == 0) {
                    break;
                }
            }

            // loopIndex2 only reaches -1 when no cell is left unmarked.
            if (loopIndex2 == -1) {
                levelDone = true;
            }
        }

    }


    /**
     * Swaps [0] of the two cells and of every cell below each, a row at a time, until fromIndex
     * leaves the board, so toIndex must not start lower than fromIndex. Uses loopIndex2 as the
     * temporary, so callers looping on loopIndex2 lose their counter.
     */
    private static final void swapColumns(int fromIndex, int toIndex) {
        while (fromIndex / boardCols < boardRows) {
            loopIndex2 = itemTable[fromIndex][0];
            itemTable[fromIndex][0] = itemTable[toIndex][0];
            itemTable[toIndex][0] = loopIndex2;
            fromIndex += boardCols;
            toIndex += boardCols;
        }

    }


    /**
     * Picks one finished goal ([3] != 0) uniformly and marks every cell of its type with [1] 1 and
     * [6] 5. With no finished goal nothing changes.
     */
    private static final void removeRandomType() {
        int count = 0;
        scratchValue = goals.length - 1;

        int pick;
        while(scratchValue != -1) {
            if (goals[scratchValue][3] != 0) {
                ++count;
            }

            --scratchValue;
        }

        if (count != 0) {
            pick = randomInt(count) + 1;
            scratchValue = goals.length - 1;

            while(scratchValue != -1) {
                if (goals[scratchValue][3] != 0) {
                    --pick;
                    if (pick == 0) {
                        // pick changes from a countdown to the chosen type here.
                        pick = goals[scratchValue][0];
                        break;
                    }
                }

                --scratchValue;
            }

            for(loopIndex2 = itemTable.length - 1; loopIndex2 != -1; --loopIndex2) {
                if (itemTable[loopIndex2][0] == pick) {
                    itemTable[loopIndex2][1] = 1;
                    itemTable[loopIndex2][6] = 5;
                    dropState = -1;
                }
            }

        }
    }


    private static void drawTextBox(byte[] text, int x, int y, int width, int height) {
        cursorX = 12;
        cursorY = 76;
        wordEndX = 12;
        wordStart = pageStart;
        pageEnd = pageStart;

        while (true) {
            // Bytes hold glyph index + 1, so letters are 1..191. Byte 0 (a space) and bytes
            // 192..255 end the current word; only 192 and 255 also end the text.
            if (pageEnd < text.length && (text[pageEnd] & 255) - 1 >= 0 && (text[pageEnd] & 192) != 192) {
                // measure the current word and wrap when the line is full
                wordEndX += 1 + (smallGlyphs[(text[pageEnd] & 255) - 1] & 15);
                // Past x 116 the word moves to a new line. It has not been drawn yet, so only the
                // pen resets.
                if (wordEndX > 116) {
                    cursorX = 12;
                    wordEndX = 12;
                    cursorY += 16;
                }

                // Lines start at y 76 and step 16, so at most three fit (76, 92, 108); a fourth at
                // 124 would end past 128.
                if (cursorY + 16 > 128) {
                    break;
                }
            } else {
                // draw the measured word glyph by glyph
                while (wordStart < pageEnd) {
                    glyphIndex = (text[wordStart] & 255) - 1;
                    if (glyphIndex < 0) {
                        cursorX += 3;
                    } else {
                        // Clipping to one glyph cell lets the whole sheet be drawn offset so only
                        // that glyph shows. The clip stays on the last glyph afterwards.
                        graphics.setClip(cursorX, cursorY, smallGlyphs[glyphIndex] & 15, 14);
                        // Anchor 20 is TOP | LEFT.
                        graphics.drawImage(smallFontImage, cursorX - (smallGlyphs[glyphIndex] >> 8 & 255), cursorY - 14 * ((smallGlyphs[glyphIndex] & 240) >> 4), 20);
                        cursorX += 1 + (smallGlyphs[glyphIndex] & 15);
                    }

                    ++wordStart;
                }

                wordStart = pageEnd + 1;
                if (pageEnd >= text.length) {
                    break;
                }

                switch (text[pageEnd] & 255) {
                    case 0:
                        cursorX += 3;
                        // Measuring restarts from the real pen position after a space.
                        wordEndX = cursorX;
                        break;
                    case 192:
                        cursorX = 12;
                        wordEndX = 12;
                        cursorY = 128;
                        pageEnded = true;
                        break;
                    case 255:
                        cursorY = 128;
                        pageEnded = true;
                        break;
                    default:
                        break;
                }
            }

            ++pageEnd;
        }

        // On overflow wordStart is the first byte of the word that did not fit, so pageEnd
        // marks where the next page resumes.
        pageEnd = wordStart;
    }


    /**
     * The slot's field is cleared before loading. An IOException therefore leaves it null, and a
     * null path only frees it. The finally block runs gc after every call, whether the load
     * succeeded or failed.
     */
    private static final void loadImage(int slot, String path) {
        try {
            switch (slot) {
                case 0:
                    spriteSheet = null;
                    if (path != null) {
                        spriteSheet = Image.createImage(path);
                    }
                    break;
                case 1:
                    itemImage = null;
                    if (path != null) {
                        itemImage = Image.createImage(path);
                    }
                    break;
                case 2:
                    backgroundImage = null;
                    if (path != null) {
                        backgroundImage = Image.createImage(path);
                    }
                    break;
                case 3:
                    fontImage = null;
                    if (path != null) {
                        fontImage = Image.createImage(path);
                    }
                    break;
                case 4:
                    geckoImage = null;
                    if (path != null) {
                        geckoImage = Image.createImage(path);
                    }
                    break;
                case 5:
                    smallFontImage = null;
                    if (path != null) {
                        smallFontImage = Image.createImage(path);
                    }
                    break;
                case 6:
                    bgAltImage = null;
                    if (path != null) {
                        bgAltImage = Image.createImage(path);
                    }
                    break;
            }
        } catch (IOException ex) {
        } finally {
            System.gc();
        }
    }


    private static final void loadTexts() {
        byte[] data = null;
        // Reads the whole resource with one read sized by available(). The entry count of 63 is
        // fixed, so the file must hold at least that many entries.
        DataInputStream din = new DataInputStream(FPG.instance.getClass().getResourceAsStream("/" + language + ".dat"));

        try {
            data = new byte[din.available()];
            din.read(data);
            din.close();
        } catch (IOException ex) {
        }

        texts = null;
        texts = new byte[63][0];
        loopIndex2 = 0;

        // each entry is a length byte followed by that many data bytes
        for (int n = 0; n < texts.length; ++n) {
            texts[n] = null;
            // Length bytes are signed, so each entry must be 0 to 127 bytes long. A larger value
            // gives a negative array size.
            texts[n] = new byte[data[loopIndex2++]];
            System.arraycopy(data, loopIndex2, texts[n], 0, texts[n].length);
            loopIndex2 += texts[n].length;
            // Progress rises on entries 0, 4, ... 60, which is sixteen steps over the 63 entries.
            if ((n & 3) == 0) {
                ++progress;
                needsRedraw = true;
            }
        }

    }


    private static final void loadHelpTexts() {
        byte[] data = null;
        DataInputStream dinHT = new DataInputStream(FPG.instance.getClass().getResourceAsStream("/h" + language + ".dat"));

        try {
            data = new byte[dinHT.available()];
            dinHT.read(data);
            dinHT.close();
        } catch (IOException ex) {
        }

        // four groups of length-prefixed entries, each followed by a block with a 16-bit length;
        // a fifth block closes the file
        int start = 0;
        int length = 0;
        scratchValue = 0;

        // Each entry adds its length plus one for its own length byte. At the end, length is the
        // byte span of the whole group, which becomes fpg_ht record 1. The group sizes 34, 5, 4
        // and 4 must match the counts loadPageData uses to split pages 0 to 3.
        for (loopIndex2 = 0; loopIndex2 < 34; ++loopIndex2) {
            length += data[scratchValue];
            scratchValue += data[scratchValue];
            ++length;
            // Progress rises on entries 0, 4, ... 32, which is nine steps for this group.
            if ((loopIndex2 & 3) == 0) {
                ++progress;
                needsRedraw = true;
            }
            ++scratchValue;
        }

        writeRecord("fpg_ht", data, start, length, true, 1);
        start += length + 2;
        // The block length is a big-endian unsigned 16-bit header, so bytes 0x01 0x2C give 300.
        // start skips only the two header bytes, while scratchValue skips both the header and the
        // block.
        length = (data[scratchValue] & 255) << 8 | data[scratchValue + 1] & 255;
        scratchValue += length + 2;
        writeRecord("fpg_ht_d", data, start, length, true, 1);
        start += length;
        length = 0;

        for (loopIndex2 = 0; loopIndex2 < 5; ++loopIndex2) {
            length += data[scratchValue];
            scratchValue += data[scratchValue];
            ++length;
            ++scratchValue;
        }

        ++progress;
        needsRedraw = true;
        writeRecord("fpg_ht", data, start, length, true, 2);
        start += length + 2;
        length = (data[scratchValue] & 255) << 8 | data[scratchValue + 1] & 255;
        scratchValue += length + 2;
        writeRecord("fpg_ht_d", data, start, length, true, 2);
        start += length;
        length = 0;

        for (loopIndex2 = 0; loopIndex2 < 4; ++loopIndex2) {
            length += data[scratchValue];
            scratchValue += data[scratchValue];
            ++length;
            ++scratchValue;
        }

        ++progress;
        needsRedraw = true;
        writeRecord("fpg_ht", data, start, length, true, 3);
        start += length + 2;
        length = (data[scratchValue] & 255) << 8 | data[scratchValue + 1] & 255;
        scratchValue += length + 2;
        writeRecord("fpg_ht_d", data, start, length, true, 3);
        start += length;
        length = 0;

        for (loopIndex2 = 0; loopIndex2 < 4; ++loopIndex2) {
            length += data[scratchValue];
            scratchValue += data[scratchValue];
            ++length;
            ++scratchValue;
        }

        ++progress;
        needsRedraw = true;
        writeRecord("fpg_ht", data, start, length, true, 4);
        start += length + 2;
        length = (data[scratchValue] & 255) << 8 | data[scratchValue + 1] & 255;
        scratchValue += length + 2;
        ++progress;
        needsRedraw = true;
        writeRecord("fpg_ht_d", data, start, length, true, 4);
        // The closing block goes to fpg_ht_d record 5. Its header sits where the previous step
        // left scratchValue.
        start += length + 2;
        length = (data[scratchValue] & 255) << 8 | data[scratchValue + 1] & 255;
        writeRecord("fpg_ht_d", data, start, length, true, 5);
    }


    /**
     * With single set, page n returns fpg_ht_d record n + 1 whole, and page 4 is the closing
     * block. Otherwise fpg_ht record n + 1 is split into 34, 5 or 4 length-prefixed entries.
     */
    private static final void loadPageData(int page, boolean single) {
        byte[] data = null;
        pageTexts = null;
        loopIndex2 = 0;
        int n;
        if (single) {
            data = readRecord("fpg_ht_d", page + 1);
            pageTexts = new byte[1][];
            n = 0;
            pageTexts[n] = new byte[data.length];
            System.arraycopy(data, loopIndex2, pageTexts[n], 0, pageTexts[n].length);
        } else {
            data = readRecord("fpg_ht", page + 1);
            if (page == 0) {
                pageTexts = new byte[34][0];
            } else if (page == 1) {
                pageTexts = new byte[5][0];
            } else {
                pageTexts = new byte[4][0];
            }

            for (n = 0; n < pageTexts.length; ++n) {
                pageTexts[n] = null;
                pageTexts[n] = new byte[data[loopIndex2++]];
                System.arraycopy(data, loopIndex2, pageTexts[n], 0, pageTexts[n].length);
                loopIndex2 += pageTexts[n].length;
            }
        }

    }


    private static final void saveOptions() {
        // Each value is cast to a byte and so must lie in -128..127. The -1 in an empty key buffer
        // is stored as 0xFF and reads back as -1.
        byte[] settings = new byte[10];
        settings[0] = (byte) collectBackground;
        settings[1] = (byte) sortBackground;
        settings[2] = (byte) swapBackground;
        settings[3] = (byte) catchBackground;
        settings[4] = (byte) collectMusic;
        settings[5] = (byte) sortMusic;
        settings[6] = (byte) swapMusic;
        settings[7] = (byte) catchMusic;
        settings[8] = (byte) volume;
        settings[9] = (byte) language;
        writeRecord("fpg_o", settings, 0, -1, true, 1);
    }


    /**
     * Asking for the tune already playing does nothing, so repeated calls never restart it. On
     * failure the id goes back to -1, so the same tune is tried again on the next call.
     */
    private static final synchronized void playMusic(int musicId) {
        if (musicId != currentMusicId) {
            stopMusic();
            currentMusicId = musicId;

            try {
                music = Manager.createPlayer(FPG.instance.getClass().getResourceAsStream(musicId + ".mid"), "audio/midi");
                music.realize();
                // Minus one loops the tune until it is stopped.
                music.setLoopCount(-1);
                ((VolumeControl) music.getControl("VolumeControl")).setMute(volume == 0);
                ((VolumeControl) music.getControl("VolumeControl")).setLevel(volume);
                music.prefetch();
                // The player is still prefetched when muted, so raising the volume later only
                // needs start().
                if (volume != 0) {
                    music.start();
                }
            } catch (Exception ex) {
                currentMusicId = -1;
            }

        }
    }


    /**
     * Mute state, level and start/stop all follow volume. A failure clears the id so the next
     * playMusic builds a new player.
     */
    private static final void updateMusicVolume() {
        if (music != null) {
            ((VolumeControl) music.getControl("VolumeControl")).setMute(volume == 0);
            ((VolumeControl) music.getControl("VolumeControl")).setLevel(volume);

            try {
                if (volume != 0) {
                    music.start();
                } else {
                    music.stop();
                }
            } catch (Exception ex) {
                currentMusicId = -1;
            }

        }
    }


    private static final void stopMusic() {
        if (music != null) {
            // A failed stop is ignored so deallocate and close still run.
            try {
                music.stop();
            } catch (MediaException ex) {
            }

            music.deallocate();
            music.close();
            music = null;
            System.gc();
        }

        // The id is cleared even when no player exists, so the next playMusic always loads.
        currentMusicId = -1;
    }


    private static final void endBonus() {
        playMusic(levelMusic);
        bonusTimer = 0;
        chainCount = 0;
    }


    private static final void startBonus() {
        bonusTimer = bonusTimerMax;
        playMusic(1);
        chainCount = counterLimit;
        // -1 means no kind was chained yet, so the bonus bar then shows kind 0.
        if (chainType < 0) {
            chainType = 0;
        }

    }


    /**
     * Returns the 1-based rank the current score would take, or -1 if it places nowhere. Types 0
     * and 1 look for the first stored value strictly below score, so ties do not place. With the
     * default table, 50000 first beats 45000 and gets rank 7.
     */
    private static final int findHighScoreRank(int type, int level) {
        int rank = -1;
        byte[] data = null;
        switch (type) {
            case 0:
                data = readRecord("fpg_h1", -1);

                for (loopIndex2 = 0; loopIndex2 < 12; ++loopIndex2) {
                    scratchOffset = loopIndex2 * 6;
                    // The high bit of byte 3 is a flag, so only 23 bits hold the value.
                    scratchValue = (data[scratchOffset + 3] & 127) << 16 | (data[scratchOffset + 4] & 255) << 8 | data[scratchOffset + 5] & 255;
                    if (scratchValue < score) {
                        rank = loopIndex2 + 1;
                        break;
                    }
                }
                break;
            case 1:
                data = readRecord("fpg_h2", level + 1);

                for (loopIndex2 = 0; loopIndex2 < 3; ++loopIndex2) {
                    scratchOffset = loopIndex2 * 6;
                    scratchValue = (data[scratchOffset + 3] & 127) << 16 | (data[scratchOffset + 4] & 255) << 8 | data[scratchOffset + 5] & 255;
                    if (scratchValue < score) {
                        rank = loopIndex2 + 1;
                        break;
                    }
                }
                break;
            case 2:
                data = readRecord("fpg_h3", level + 1);

                for (loopIndex2 = 0; loopIndex2 < 3; ++loopIndex2) {
                    scratchOffset = loopIndex2 * 5;
                    scratchValue = (data[scratchOffset + 3] & 127) << 8 | data[scratchOffset + 4] & 255;
                    // In this table lower is better, and a zero value marks an empty slot that any
                    // score takes. With the level 0 defaults 15, 20 and 30, a score of 18 gets
                    // rank 2.
                    if (scratchValue > score || scratchValue == 0) {
                        rank = loopIndex2 + 1;
                        break;
                    }
                }
        }

        return rank;
    }


    /**
     * Rows alternate between the three leading bytes of an entry and its value bytes. Without
     * keepFlagBit, the high bit is stripped from the value. Any type other than 0 or 1 reads fpg_h3.
     */
    private static final void loadRecordTable(int type, int level, boolean keepFlagBit) {
        byte[] data = null;
        pageTexts = null;
        switch (type) {
            case 0:
                data = readRecord("fpg_h1", -1);
                pageTexts = new byte[24][0];

                for (loopIndex2 = 0; loopIndex2 < 12; ++loopIndex2) {
                    scratchValue = loopIndex2 << 1;
                    scratchOffset = loopIndex2 * 6;
                    pageTexts[scratchValue] = null;
                    pageTexts[scratchValue] = new byte[3];
                    pageTexts[scratchValue][0] = data[scratchOffset];
                    pageTexts[scratchValue][1] = data[scratchOffset + 1];
                    pageTexts[scratchValue][2] = data[scratchOffset + 2];
                    ++scratchValue;
                    pageTexts[scratchValue] = null;
                    pageTexts[scratchValue] = new byte[3];
                    pageTexts[scratchValue][0] = keepFlagBit ? data[scratchOffset + 3] : (byte) (data[scratchOffset + 3] & 127);
                    pageTexts[scratchValue][1] = data[scratchOffset + 4];
                    pageTexts[scratchValue][2] = data[scratchOffset + 5];
                }
                break;
            case 1:
                data = readRecord("fpg_h2", level + 1);
                pageTexts = new byte[6][0];

                for (loopIndex2 = 0; loopIndex2 < 3; ++loopIndex2) {
                    scratchValue = loopIndex2 << 1;
                    scratchOffset = loopIndex2 * 6;
                    pageTexts[scratchValue] = null;
                    pageTexts[scratchValue] = new byte[3];
                    pageTexts[scratchValue][0] = data[scratchOffset];
                    pageTexts[scratchValue][1] = data[scratchOffset + 1];
                    pageTexts[scratchValue][2] = data[scratchOffset + 2];
                    ++scratchValue;
                    pageTexts[scratchValue] = null;
                    pageTexts[scratchValue] = new byte[3];
                    pageTexts[scratchValue][0] = keepFlagBit ? data[scratchOffset + 3] : (byte) (data[scratchOffset + 3] & 127);
                    pageTexts[scratchValue][1] = data[scratchOffset + 4];
                    pageTexts[scratchValue][2] = data[scratchOffset + 5];
                }
                break;
            default:
                data = readRecord("fpg_h3", level + 1);
                pageTexts = new byte[6][0];

                for (loopIndex2 = 0; loopIndex2 < 3; ++loopIndex2) {
                    scratchValue = loopIndex2 << 1;
                    scratchOffset = loopIndex2 * 5;
                    pageTexts[scratchValue] = null;
                    pageTexts[scratchValue] = new byte[3];
                    pageTexts[scratchValue][0] = data[scratchOffset];
                    pageTexts[scratchValue][1] = data[scratchOffset + 1];
                    pageTexts[scratchValue][2] = data[scratchOffset + 2];
                    ++scratchValue;
                    pageTexts[scratchValue] = null;
                    pageTexts[scratchValue] = new byte[2];
                    pageTexts[scratchValue][0] = !keepFlagBit ? (byte) (data[scratchOffset + 3] & 127) : data[scratchOffset + 3];
                    pageTexts[scratchValue][1] = data[scratchOffset + 4];
                }
        }

    }


    /**
     * First overwrites record index in an existing store. If the store or that record is missing,
     * it opens or creates the store and appends. The append only lands on id index when records
     * are written in order 1, 2, 3 into a fresh store. A len of zero or less is replaced by
     * data.length.
     */
    private static final synchronized void writeRecord(String name, byte[] data, int offset, int len, boolean dummy, int index) {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(name, false);
            rs.setRecord(index < 1 ? 1 : index, data, offset, len > 0 ? len : data.length);
        } catch (RecordStoreException ex) {
            try {
                if (rs == null) {
                    rs = RecordStore.openRecordStore(name, true);
                }
                rs.addRecord(data, offset, len > 0 ? len : data.length);
            } catch (RecordStoreException ex2) {
            }
        }

        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
        }

    }


    /**
     * An index below 1 reads record 1. The result is null when the store or the record is missing.
     */
    private static synchronized byte[] readRecord(String name, int index) {
        RecordStore rs = null;
        byte[] record = null;

        try {
            rs = RecordStore.openRecordStore(name, false);
            record = rs.getRecord(index < 1 ? 1 : index);
        } catch (RecordStoreException ex) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException ex) {
            }

        }

        return record;
    }


    private static final boolean recordStoreExists(String name) {
        // Returns null when the suite has no record stores, which the loop condition covers.
        String[] rmsList = RecordStore.listRecordStores();

        for (int i = 0; rmsList != null && i < rmsList.length; ++i) {
            if (rmsList[i].equals(name)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Layout of fpg_b record 1: byte 0 is type 0, bytes 1 to 3 are type 1, bytes 4 to 6 are type 2
     * and byte 7 is type 3. Keeping index within 0 to 2 keeps each type inside its bytes.
     */
    private static final void loadUnlocks(int type, int index) {
        byte[] data = null;
        data = readRecord("fpg_b", 1);
        switch (type) {
            case 0:
                unlockedLevels = data[0];
                break;
            case 1:
                unlockedLevels = data[index + 1];
                break;
            case 2:
                unlockedLevels = data[index + 4];
                break;
            case 3:
                unlockedLevels = data[7];
        }

    }


    /**
     * Keeps the best value per slot. A higher unlockedLevels is capped at 20, 10, 5 or 15 by type
     * and stored. Otherwise unlockedLevels takes the stored value. With 12 stored and 25 reached for
     * type 0, it stores 20 and unlockedLevels becomes 20.
     */
    private static final void saveUnlocks(int type, int index) {
        byte[] data = null;
        data = readRecord("fpg_b", 1);
        switch (type) {
            case 0:
                if (unlockedLevels > data[0]) {
                    unlockedLevels = unlockedLevels < 20 ? unlockedLevels : 20;
                    data[0] = (byte) unlockedLevels;
                } else {
                    unlockedLevels = data[0];
                }
                break;
            case 1:
                if (unlockedLevels > data[index + 1]) {
                    unlockedLevels = unlockedLevels < 10 ? unlockedLevels : 10;
                    data[index + 1] = (byte) unlockedLevels;
                } else {
                    unlockedLevels = data[index + 1];
                }
                break;
            case 2:
                if (unlockedLevels > data[index + 4]) {
                    unlockedLevels = unlockedLevels < 5 ? unlockedLevels : 5;
                    data[index + 4] = (byte) unlockedLevels;
                } else {
                    unlockedLevels = data[index + 4];
                }
                break;
            case 3:
                if (unlockedLevels > data[7]) {
                    unlockedLevels = unlockedLevels < 15 ? unlockedLevels : 15;
                    data[7] = (byte) unlockedLevels;
                } else {
                    unlockedLevels = data[7];
                }
        }

        // The record is rewritten even when nothing changed.
        writeRecord("fpg_b", data, 0, -1, true, 1);
    }


    static int getLoadStep() {
        return loadStep;
    }


    static int resetProgress(int dummy) {
        progress = 0;
        return progress;
    }


    /**
     * Defaults are written only when the store is absent, so existing entries are never reset.
     * Record ids 1 to 30 and 1 to 15 match the level + 1 used when reading.
     */
    static void initRecords(byte type) {
        byte[] data = null;
        // each default entry is three fixed bytes followed by the value, flagged with the high bit
        switch (type) {
            case 0:
                if (!recordStoreExists("fpg_h1")) {
                    data = new byte[72];

                    for (loopIndex2 = 0; loopIndex2 < 12; ++loopIndex2) {
                        scratchOffset = loopIndex2 * 6;
                        data[scratchOffset + 0] = 6;
                        data[scratchOffset + 1] = 16;
                        data[scratchOffset + 2] = 7;
                        // The value is stored as three big-endian bytes with the flag bit set. For
                        // example, 190000 is stored as 0x82 0xE6 0x30.
                        data[scratchOffset + 3] = (byte) (128 | scoreTable[loopIndex2] >> 16 & 127);
                        data[scratchOffset + 4] = (byte) (scoreTable[loopIndex2] >> 8);
                        data[scratchOffset + 5] = (byte) scoreTable[loopIndex2];
                        ++progress;
                        needsRedraw = true;
                    }

                    writeRecord("fpg_h1", data, 0, -1, true, 1);
                }
                break;
            case 1:
                if (!recordStoreExists("fpg_h2")) {
                    for (loopIndex2 = 0; loopIndex2 < 30; ++loopIndex2) {
                        data = new byte[18];
                        scratchOffset = 0;
                        data[scratchOffset + 0] = 6;
                        data[scratchOffset + 1] = 16;
                        data[scratchOffset + 2] = 7;
                        data[scratchOffset + 3] = (byte) (128 | sortScoreTable[loopIndex2 * 3] >> 16 & 127);
                        data[scratchOffset + 4] = (byte) (sortScoreTable[loopIndex2 * 3] >> 8);
                        data[scratchOffset + 5] = (byte) sortScoreTable[loopIndex2 * 3];
                        data[scratchOffset + 6] = 6;
                        data[scratchOffset + 7] = 16;
                        data[scratchOffset + 8] = 7;
                        data[scratchOffset + 9] = (byte) (128 | sortScoreTable[loopIndex2 * 3 + 1] >> 16 & 127);
                        data[scratchOffset + 10] = (byte) (sortScoreTable[loopIndex2 * 3 + 1] >> 8);
                        data[scratchOffset + 11] = (byte) sortScoreTable[loopIndex2 * 3 + 1];
                        data[scratchOffset + 12] = 6;
                        data[scratchOffset + 13] = 16;
                        data[scratchOffset + 14] = 7;
                        data[scratchOffset + 15] = (byte) (128 | sortScoreTable[loopIndex2 * 3 + 2] >> 16 & 127);
                        data[scratchOffset + 16] = (byte) (sortScoreTable[loopIndex2 * 3 + 2] >> 8);
                        data[scratchOffset + 17] = (byte) sortScoreTable[loopIndex2 * 3 + 2];
                        writeRecord("fpg_h2", data, 0, -1, true, loopIndex2 + 1);
                        ++progress;
                        needsRedraw = true;
                    }
                }
                break;
            case 2:
                if (!recordStoreExists("fpg_h3")) {
                    for (loopIndex2 = 0; loopIndex2 < 15; ++loopIndex2) {
                        data = new byte[15];
                        scratchOffset = 0;
                        data[scratchOffset + 0] = 6;
                        data[scratchOffset + 1] = 16;
                        data[scratchOffset + 2] = 7;
                        // The value is stored as two bytes with the flag bit set. For example, 15
                        // is stored as 0x80 0x0F.
                        data[scratchOffset + 3] = (byte) (128 | swapMoveTable[loopIndex2 * 3] >> 8 & 127);
                        data[scratchOffset + 4] = (byte) swapMoveTable[loopIndex2 * 3];
                        data[scratchOffset + 5] = 6;
                        data[scratchOffset + 6] = 16;
                        data[scratchOffset + 7] = 7;
                        data[scratchOffset + 8] = (byte) (128 | swapMoveTable[loopIndex2 * 3 + 1] >> 8 & 127);
                        data[scratchOffset + 9] = (byte) swapMoveTable[loopIndex2 * 3 + 1];
                        data[scratchOffset + 10] = 6;
                        data[scratchOffset + 11] = 16;
                        data[scratchOffset + 12] = 7;
                        data[scratchOffset + 13] = (byte) (128 | swapMoveTable[loopIndex2 * 3 + 2] >> 8 & 127);
                        data[scratchOffset + 14] = (byte) swapMoveTable[loopIndex2 * 3 + 2];
                        writeRecord("fpg_h3", data, 0, -1, true, loopIndex2 + 1);
                        ++progress;
                        needsRedraw = true;
                    }
                }
                break;
        }

    }


    static int getProgress() {
        return progress;
    }


    static int nextProgress() {
        // Returns the value before the increment.
        return progress++;
    }


    static boolean markDirty(boolean dummy) {
        needsRedraw = true;
        return true;
    }


    static int selectPlayRow(int dummy) {
        return menuRow = 1;
    }


    static void playMenuMusic(int dummy) {
        playMusic(2);
    }


    static void reloadTexts() {
        loadTexts();
    }


    static void reloadHelpTexts() {
        loadHelpTexts();
    }
}
