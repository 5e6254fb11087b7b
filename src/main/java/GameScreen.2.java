import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Full-screen game canvas that starts a thread on itself in showNotify and keeps all game state in
 * static fields, so the state outlives hiding and showing the canvas.
 */
public final class GameScreen extends GameCanvas implements Runnable {

	private final String label;

	private final int bufferSize;

	private final int canvasHeight;

	// bit flags: 1 up, 2 down, 4 left, 8 right, 0x10 fire, 0x20 right soft key
	private static byte keyState = 0;

	private static long lastInputTime = 0L;

	private static byte pendingAction = (byte) -1;

	private static byte mode = (byte) 0;

	protected static byte category = (byte) -1;

	private static boolean paused = false;

	private static Graphics graphics = null;

	private static boolean needsRedraw = false;

	private static Image fontImage = null;

	private static Image cursorImage = null;

	private static int menuWidth = 0;

	private static int menuHeight = 0;

	private static int[][] markers = new int[0][0];

	private static int[][] itemTable = new int[0][0];

	private static int pauseTimer = 0;

	private static int focusIndex = -1;

	private static int killCount = 0;

	private static int depthBackup = 0;

	private static int combo2 = 0;

	private static int ammo = 0;

	private static int[] cellBuffer = new int[0];

	private static int energy = 1200;

	private static boolean gameOver2 = false;
	private static boolean gameOver3 = false;

	private static int displayLevel = 1;

	/**
	 * The rows differ in length, so each row must be indexed within its own length.
	 */
	private final static byte tileTable[][] = { { (byte) 0, (byte) 1,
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

	private static int[][] effects = new int[0][0];

	private static String message = "";

	private static int score2 = 0;

	private static int health = 100;

	private static int coinCount = 0;

	/**
	 * Seeded from the clock, so the sequences differ between runs.
	 */
	private final static Random random = new Random(System.currentTimeMillis());

	private static int bgShift = 0;

	private static int bgShiftSpeed = 10;

	private static int bgShiftTarget = 0;

	private static int slideOffset = (80);

	private static int animFrame = 0;

	/**
	 * One 8-step cycle swinging between -2 and +2.
	 */
	private static int[] waveOffsets = { -2, -1, 0, 1, 2, 1, 0, -1 };

	private static int[] cellShapes = { +1, 0, 0, +1, +1, +2, +2, +1 };

	private static Player music = null;

	private static int currentMusicId = -1;

	private static int volume = 64;

	private static int keyBufferA = -1;

	private static int keyBufferB = -1;

	private static int keyBufferC = -1;

	private static int keyBufferD = -1;

	private static int backgroundIndex = 0;
	private static int maxLevel = 2;
	private static int bombCount = 0;

	private static int savedG = 0;

	private static int playerCount = 1;

	private static int menuIndex = 2;

	/**
	 * Twelve thresholds in descending order, from 190000 down to 1000.
	 */
	private static final int[] scoreTable = { 190000, 170000, 150000, 125000,
			100000, 66000, 45000, 20000, 13000, 7000, 2500, 1000 };

	private static final int[] priceTable = { 133000, 120000, 90000, 160000,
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

	private static final int[] costTable = { 15, 20, 30, 13, 25, 50, 25, 45,
			80, 28, 55, 80, 50, 90, 130, 17, 30, 50, 15, 35, 60, 28, 60, 120,
			30, 60, 120, 65, 130, 240, 10, 20, 40, 20, 40, 80, 30, 60, 120, 60,
			120, 240, 60, 120, 240 };

	private static byte[] cursorData = new byte[3];

	private static byte state3 = (byte) 0;

	private static int loadedCount = 0;

	private static boolean endOfText = false;

	private static boolean finished = true;

	private static boolean running = false;

	private static byte cheatStep = -1;

	private static int hintTimer = 0;

	private static int blinkTimer3 = 0;

	private static int cursorX = 0;

	private static int cursorY = 0;

	private static int loopIndex = 0;

	private static int nextEntry = 50;

	private static int charIndex = 0;

	private static int offsetX = 0;

	private static int loopIndex2 = 0;

	private static int entryScore = 0;

	private static int doneCount = 0;

	private static int bestScore = 0;

	private static int highScore = 0;

	private static int dataPosition = 0;

	private static int dataIndex = 0;

	private static String code = "";

	private static String hintText = "";

	private static int animMode = -1;

	private final static Runnable loader = new BackgroundTask();

	public GameScreen() {
		// false keeps key events flowing to keyPressed and keyReleased instead of suppressing
		// them.
		super(false);
		setFullScreenMode(true);
		// label must be set before the two soft-key lookups, because both branch on it.
		label = detectPlatform();
		bufferSize = findLeftSoftKey();
		canvasHeight = findRightSoftKey();
		graphics = getGraphics();
		category = (byte) -1;
	}

	protected final static void showSplash() {
		loadImage(6, "/h.png");
		category = (byte) 64;
		menuHeight = 0;
		pauseTimer = 60;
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
			if (label.equals("motorola")) {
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
			} else if (label.equals("nokia")) {
				return -6;
			} else if (label.equals("samsung")) {
				return -6;
			} else if (label.equals("siemens")) {
				String s;
				// Only code -1 is examined. If its name lacks "SOFT", or lacks both "1" and
				// "LEFT", the method falls through to -6.
				if ((s = getKeyName(-1).toUpperCase()).indexOf("SOFT") >= 0) {
					if (s.indexOf("1") >= 0)
						return -1;
					else if (s.indexOf("LEFT") >= 0)
						return -1;
				}
			} else if (label.equals("SE")) {
				return -6;
			} else if (label.equals("NA")) {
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
		int rightKey = 0;
		try {
			if (label.equals("motorola")) {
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
			} else if (label.equals("nokia")) {
				return -7;
			} else if (label.equals("samsung")) {
				return -7;
			} else if (label.equals("siemens")) {
				String s;
				// Only code -4 is examined; without a match the method returns 0.
				if ((s = getKeyName(-4).toUpperCase()).indexOf("SOFT") >= 0) {
					if (s.indexOf("4") >= 0)
						return -4;
					else if (s.indexOf("RIGHT") >= 0)
						return -4;
				}
			} else if (label.equals("SE")) {
				return -7;
			} else if (label.equals("NA")) {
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
			// Stays 0 when no name matches, unlike findLeftSoftKey, which falls back to -6. Only
			// an exception yields -7 here.
			return rightKey;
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
		// effects and markers are left null here, whereas resetLevel gives them empty arrays.
		effects = null;
		markers = null;
		bgShift = 0;
	}

	private final static void resetLevel() {
		gameOver2 = false;
		gameOver3 = false;
		// cellBuffer and itemTable stay null after a reset, while effects and markers get empty
		// arrays.
		cellBuffer = null;
		itemTable = null;
		paused = false;
		effects = null;
		effects = new int[0][0];
		markers = null;
		markers = new int[0][0];
		// energy is zeroed here, although the field starts at 1200.
		energy = 0;
		focusIndex = -1;
		ammo = 0;
		bgShift = 0;
		combo2 = 0;
		depthBackup = 0;
		killCount = 0;
	}

	private final static void beginLevel() {
		resetLevel();
		loadImage(6, "/u.png");
		loadImage(2, "/t.png");
		// In category 4, pressing the left soft key while menuWidth is 0 starts the cheat sequence
		// in keyPressed.
		category = (byte) 4;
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
				// displayLevel is assigned again before every saveSetting call, so each call
				// starts with 20 whatever the previous call left in it. Pressing RIGHT again at
				// step 3 repeats all eight writes.
				displayLevel = 20;
				saveSetting(0, 0);
				displayLevel = 20;
				saveSetting(1, 0);
				displayLevel = 20;
				saveSetting(1, 1);
				displayLevel = 20;
				saveSetting(1, 2);
				displayLevel = 20;
				saveSetting(2, 0);
				displayLevel = 20;
				saveSetting(2, 1);
				displayLevel = 20;
				saveSetting(2, 2);
				displayLevel = 20;
				saveSetting(3, 0);
			}
		} else if (keyCode == canvasHeight) {
			// The right soft key is tested before any category check, so it sets bit 0x20 in every
			// category.
			keyState |= 1 << 5;
		} else if (category == (byte) 4 && keyCode == bufferSize
				&& menuWidth == 0) {
			cheatStep = 0;
		} else if ((category == 1 || category == 3)
				&& keyCode == bufferSize) {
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
				if (keyCode == 51) {
					keyState |= 1 << 5;
				}
			}
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		if (keyCode == canvasHeight) {
			keyState &= ~(1 << 5);
		} else if (keyCode == bufferSize) {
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
				if (keyCode == 51) {
					keyState &= ~(1 << 5);
				}
			}
			}
		}
		// Any release resets lastInputTime, whichever key it was.
		lastInputTime = 0L;
	}

}
