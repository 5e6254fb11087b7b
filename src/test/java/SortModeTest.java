import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play mode 1 (state 1): the goal board reached through Play, second row, first entry. */
public class SortModeTest {
    /** Board columns of level 0 of set 0 (sortLevels row 0: 8 x 8, 3 colours, goals 30/30/50). */
    private static final int COLS = 8;

    @Test
    public void goalReachedOnSetZeroRanksInFpgH2AndContinueOpensAndSavesTheNextLevel() throws Exception {
        startSetZeroLevel();
        // Goals 0 and 1 done, goal 2 four short; one swap of columns 3 and 5 makes a run of four 2s
        // in the bottom row.
        setBoard(new int[] {2, 2, 2, 0, 1, 2, 0, 1});
        int[][] goals = (int[][]) Emulator.get("goals");
        goals[0][3] = 1;
        goals[1][3] = 1;
        goals[2][2] = 46;
        Emulator.set("score", 100000);

        moveTo(3);
        tap(Emulator.UP, 1);
        assertEquals(3, Emulator.getInt("firstColumn"));
        moveTo(5);
        tap(Emulator.UP, 1);
        Emulator.waitFor("gameOver", true, 5000);
        assertTrue((Boolean) Emulator.get("levelDone"));
        assertEquals(1, goals[2][3]);
        assertEquals(0, goals[2][2]); // the time bonus drained the counter into the score
        int score = Emulator.getInt("score");
        assertTrue("score " + score, score > 100000 + (4 << 8) + 40000);

        Emulator.waitFor("slideOffset", 0, 2000);
        Emulator.press(Emulator.FIRE); // goal page: the score ranks first
        assertEquals(1, Emulator.getInt("patternOrRank"));
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.FIRE); // name "AAA"
        }
        byte[] table = Emulator.record("fpg_h2", 1);
        assertArrayEquals(new byte[] {1, 1, 1, (byte) (score >> 16), (byte) (score >> 8), (byte) score},
                java.util.Arrays.copyOf(table, 6));
        assertEquals((byte) (128 | 133000 >> 16), table[9]); // the old first is second now
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("slideOffset", 0, 2000);
        Emulator.press(Emulator.FIRE); // continue
        Emulator.waitFor("levelIndex", 1, 2000);
        assertEquals(1, Emulator.getInt("state"));
        assertFalse((Boolean) Emulator.get("gameOver"));
        assertEquals(1800, Emulator.getInt("timeMax"));
        assertEquals(2, Emulator.record("fpg_b", 1)[1]);
    }

    @Test
    public void onlyRunsOfFourOrMoreCountTowardTheirColoursGoal() throws Exception {
        startSetZeroLevel();
        int[][] goals = (int[][]) Emulator.get("goals");
        // Swapping columns 2 and 4 gives 2 2 2 in the bottom row: a run of three does nothing.
        setBoard(new int[] {2, 2, 0, 1, 2, 0, 1, 2});
        moveTo(2);
        tap(Emulator.UP, 1);
        moveTo(4);
        tap(Emulator.UP, 1);
        settle();
        int[][] cells = (int[][]) Emulator.get("itemTable");
        assertEquals(2, cells[7 * COLS + 2][0]);
        for (int[] cell : cells) {
            assertEquals(0, cell[1]);
        }
        assertEquals(0, goals[0][2] + goals[1][2] + goals[2][2]);

        // Column 0 reads 2 2 2 0 1 0 1 2 from the top; Down turns it to 2 2 2 2 0 1 0 1, a run of
        // four counting 4 toward colour 2.
        setBoard(new int[] {2, 1, 0, 1, 2, 0, 1, 2});
        int[] column = {2, 2, 2, 0, 1, 0, 1, 2};
        for (int row = 0; row < 8; row++) {
            cells[row * COLS][0] = column[row];
        }
        moveTo(0);
        tap(Emulator.DOWN, 2);
        settle();
        assertEquals(4, goals[2][2]);
        assertEquals(0, goals[0][2] + goals[1][2]);
        assertEquals(4 << 8, Emulator.getInt("score"));
        assertEquals(1, cells[7 * COLS][0]); // the rest of the column moved down one row
        assertEquals(0, cells[6 * COLS][0]);

        // Swapping columns 2 and 6 gives five 1s: a run of five counts 7.
        setBoard(new int[] {1, 1, 2, 1, 1, 0, 1, 2});
        moveTo(2);
        tap(Emulator.UP, 1);
        moveTo(6);
        tap(Emulator.UP, 1);
        settle();
        assertEquals(7, goals[1][2]);
        assertEquals(4, goals[2][2]);
        assertEquals(0, goals[1][3]);
    }

    @Test
    public void bonusClearsAFinishedColourAndTimeOutEndsWithoutGoalAndReplaysTheLevel() throws Exception {
        startSetZeroLevel();
        setBoard(new int[] {1, 2, 0, 1, 2, 0, 1, 2});
        int[][] cells = (int[][]) Emulator.get("itemTable");
        // No bonus stored: Fire does nothing.
        tap(Emulator.FIRE, 16);
        assertEquals(0, Emulator.getInt("dropState"));
        // A stored bonus marks every cell of a finished colour; the left soft key uses it too.
        ((int[][]) Emulator.get("goals"))[1][3] = 1;
        Emulator.set("storedBonus", 1);
        tap(Emulator.LEFT_SOFT, 16);
        assertEquals(0, Emulator.getInt("storedBonus"));
        for (int[] cell : cells) {
            assertEquals(cell[0] == 1 ? 1 : 0, cell[1]);
        }
        settle();

        byte[] table = Emulator.record("fpg_h2", 1);
        Emulator.set("progress", 2);
        Emulator.waitFor("gameOver", true, 3000);
        assertFalse((Boolean) Emulator.get("levelDone"));
        Emulator.waitFor("slideOffset", 0, 2000);
        Emulator.press(Emulator.FIRE); // no rank with score 0: straight to the last page
        assertEquals(3, Emulator.getInt("menuState"));
        Emulator.waitFor("slideOffset", 0, 2000);
        Emulator.press(Emulator.FIRE); // continue replays level 0
        Emulator.waitFor("gameOver", false, 2000);
        assertEquals(0, Emulator.getInt("levelIndex"));
        assertTrue(Emulator.getInt("progress") > 1900);
        assertArrayEquals(table, Emulator.record("fpg_h2", 1));
        assertEquals(1, Emulator.record("fpg_b", 1)[1]);
    }

    /** Main menu, Play, second row, first entry, set 0, level 1 (the only open one). */
    private static void startSetZeroLevel() throws Exception {
        Emulator.startToMenu();
        // A restart in this JVM keeps the statics of the last test (a phone loads the class afresh):
        // releaseResources left effects null, and a failed test may have left a round over.
        Emulator.set("effects", new int[0][0]);
        Emulator.set("gameOver", false);
        Emulator.set("levelDone", false);
        pressWhenStill(Emulator.FIRE);
        Emulator.waitFor("menuState", 1, 3000);
        pressWhenStill(Emulator.DOWN);
        pressWhenStill(Emulator.FIRE);
        Emulator.waitFor("menuState", 4, 3000);
        pressWhenStill(Emulator.FIRE);
        Emulator.waitFor("menuState", 8, 3000);
        pressWhenStill(Emulator.FIRE);
        Emulator.waitFor("menuState", 16, 3000);
        pressWhenStill(Emulator.FIRE);
        Emulator.waitFor("state", (byte) 1, 3000);
        assertEquals(0, Emulator.getInt("levelIndex"));
        // The first play shows the tutorial; fire pages through it.
        Emulator.waitFor("helpVisible", true, 3000);
        for (int i = 0; i < 20 && Boolean.TRUE.equals(Emulator.get("helpVisible")); i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertFalse((Boolean) Emulator.get("helpVisible"));
        settle();
    }

    private static void pressWhenStill(int key) throws Exception {
        Emulator.waitFor("slideOffset", 0, 3000);
        Emulator.press(key);
    }

    /** Sets the board of the base pattern (column + row) % 3, which has no two equal neighbours, with the bottom row given. */
    private static void setBoard(int[] bottom) throws Exception {
        int[][] cells = (int[][]) Emulator.get("itemTable");
        for (int i = 0; i < cells.length; i++) {
            cells[i][0] = i / COLS == 7 ? bottom[i % COLS] : (i % COLS + i / COLS) % 3;
            cells[i][1] = 0;
            cells[i][6] = 0;
            cells[i][7] = 0;
        }
    }

    /** Steps the gecko with Left/Right, one column per press, until it stands under the column. */
    private static void moveTo(int column) throws Exception {
        int target = Emulator.getInt("boardX") + column * 8;
        while (Emulator.getInt("playerX") != target) {
            int key = Emulator.getInt("playerX") < target ? Emulator.RIGHT : Emulator.LEFT;
            int from = Emulator.getInt("playerTargetX");
            Emulator.screen().keyPressed(key);
            until(() -> Emulator.getInt("playerTargetX") != from);
            Emulator.screen().keyReleased(key);
            until(() -> Emulator.getInt("playerX") == Emulator.getInt("playerTargetX"));
        }
    }

    /** Presses a key until the game has taken its keyState bit (it may do so between two looks), then releases it. */
    private static void tap(int key, int bit) throws Exception {
        Emulator.screen().keyPressed(key);
        long end = System.currentTimeMillis() + 300;
        while ((Emulator.getInt("keyState") & bit) == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        until(() -> (Emulator.getInt("keyState") & bit) == 0);
        Emulator.screen().keyReleased(key);
    }

    /** Waits until the tongue, the clearing and the drops have ended and no time bonus is counting. */
    private static void settle() throws Exception {
        long end = System.currentTimeMillis() + 8000;
        for (int still = 0; still < 3; Thread.sleep(30)) {
            still = Emulator.getInt("tongueSpeed") == 0 && Emulator.getInt("dropState") == 0
                    && Emulator.getInt("energy") == 0 ? still + 1 : 0;
            assertTrue("board never settled", System.currentTimeMillis() < end);
        }
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void until(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(3);
        }
    }
}
