import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Mode 2 (state 2): fixed boards from swapBoards, moves counted, fewest moves rank in fpg_h3. */
public class SwapModeTest {
    @Test
    public void firstLevelOfSetZeroSolvedThroughTheMenuStoresMoveCountAndNextLevelOpens() throws Exception {
        start();
        openFirstLevel();
        // swapBoards' first row, solved in 7 moves: rotate columns 0, 1, 2, 2, 3, swap 3 and 2,
        // rotate 2.
        rotate();
        walk(Emulator.RIGHT);
        rotate();
        walk(Emulator.RIGHT);
        rotate();
        rotate();
        walk(Emulator.RIGHT);
        rotate();
        mark();
        assertEquals(3, Emulator.getInt("firstColumn"));
        walk(Emulator.LEFT);
        mark();
        assertEquals(6, Emulator.getInt("score"));
        assertFalse((Boolean) Emulator.get("levelDone"));
        rotate();
        Emulator.waitFor("gameOver", true, 5000);
        assertTrue((Boolean) Emulator.get("levelDone"));

        // End page, then 3-letter name entry (fire takes letter A three times): 7 beats 15, 20, 30.
        act(Emulator.FIRE, "menuState", 1);
        act(Emulator.FIRE, "nameSlot", (byte) 1);
        act(Emulator.FIRE, "nameSlot", (byte) 2);
        act(Emulator.FIRE, "menuState", 2);
        assertArrayEquals(new byte[] {1, 1, 1, 0, 7, 6, 16, 7, -128, 15, 6, 16, 7, -128, 20},
                Emulator.record("fpg_h3", 1));
        act(Emulator.FIRE, "menuState", 3);
        // Continue: level 2 of set 0 (swapBoards' second row, 5 x 5) starts and is saved as reached.
        act(Emulator.FIRE, "levelIndex", 1);
        Emulator.waitFor("boardCols", 5, 5000);
        Emulator.waitFor("dropState", 0, 5000);
        assertEquals(2, Emulator.getInt("state"));
        assertFalse((Boolean) Emulator.get("gameOver"));
        assertEquals(0, Emulator.getInt("score"));
        assertEquals(2, Emulator.record("fpg_b", 1)[4]);
    }

    @Test
    public void quittingFromThePauseMenuBeforeSolvingStoresNothingAndDropsTheMark() throws Exception {
        start();
        byte[] scores = Emulator.record("fpg_h3", 1);
        openFirstLevel();
        rotate();
        mark();
        assertEquals(0, Emulator.getInt("firstColumn"));
        // Pause (right soft key), row 2 is quit.
        act(Emulator.RIGHT_SOFT, "menuShown", true);
        act(Emulator.DOWN, "menuRow", 1);
        act(Emulator.DOWN, "menuRow", 2);
        act(Emulator.FIRE, "state", (byte) 4);
        assertArrayEquals(scores, Emulator.record("fpg_h3", 1));
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 1, 1}, Emulator.record("fpg_b", 1));

        // The quit lands on the Play page; the same level starts again with no column marked.
        assertEquals(1, Emulator.getInt("menuState"));
        enterLevel();
        assertEquals(-1, Emulator.getInt("firstColumn"));
        assertEquals(0, Emulator.getInt("score"));
    }

    @Test
    public void boardIsSolvedOnlyWhenEveryCellStandsInARunOfThree() throws Exception {
        stopLoop();
        Emulator.set("state", (byte) 2);
        Emulator.set("minRun", 2);
        Emulator.set("boardCols", 3);
        Emulator.set("boardRows", 3);
        assertTrue(solved(new int[] {0, 0, 0, 1, 1, 1, 2, 2, 2}, 0));
        assertTrue(solved(new int[] {0, 1, 2, 0, 1, 2, 0, 1, 2}, 0));
        // The bottom-right cell breaks both its row and its column.
        assertFalse(solved(new int[] {0, 0, 0, 1, 1, 1, 2, 2, 1}, 0));
        // Marks left from an earlier check do not count: the board is judged afresh.
        assertFalse(solved(new int[] {0, 1, 0, 1, 0, 1, 0, 1, 0}, 1));
    }

    @Test
    public void fewerMovesRankHigherAndAnEmptySlotTakesAnyCount() throws Exception {
        start();
        stopLoop();
        // Level 1's defaults are 15, 20 and 30 moves.
        assertEquals(1, rank(14, 0));
        assertEquals(2, rank(15, 0));
        assertEquals(3, rank(29, 0));
        assertEquals(-1, rank(30, 0));
        byte[] level2 = Emulator.record("fpg_h3", 2);
        level2[13] = 0;
        level2[14] = 0;
        Method write = GameScreen.class.getDeclaredMethod("writeRecord",
                String.class, byte[].class, int.class, int.class, boolean.class, int.class);
        write.setAccessible(true);
        write.invoke(null, "fpg_h3", level2, 0, -1, true, 2);
        assertEquals(3, rank(999, 1));
    }

    /**
     * Starts FPG fresh to the main menu. An earlier test's exit ran releaseResources, which leaves
     * effects null; on a phone the next start loads the class anew, so its start value is restored.
     */
    private static void start() throws Exception {
        Emulator.startToMenu();
        Emulator.set("effects", new int[0][0]);
    }

    /** Main menu (cursor on Play) to the first level of set 0 of mode 2, past its tutorial. */
    private static void openFirstLevel() throws Exception {
        act(Emulator.FIRE, "menuState", 1);
        enterLevel();
    }

    /** From the Play page: second row, second entry, set 0, level 1. */
    private static void enterLevel() throws Exception {
        act(Emulator.DOWN, "menuRow", 1);
        act(Emulator.FIRE, "menuState", 4);
        act(Emulator.DOWN, "menuRow", 1);
        act(Emulator.FIRE, "menuState", 32);
        act(Emulator.FIRE, "menuState", 64);
        act(Emulator.FIRE, "state", (byte) 2);
        if (Emulator.record("fpg_b", 1)[4] < 2) {
            Emulator.waitFor("helpVisible", true, 5000);
            for (int i = 0; i < 30 && (Boolean) Emulator.get("helpVisible"); i++) {
                Emulator.press(Emulator.FIRE);
            }
        }
        Emulator.waitFor("helpVisible", false, 5000);
        Emulator.waitFor("dropState", 0, 5000);
        assertEquals(4, Emulator.getInt("boardCols"));
    }

    /** Holds a key until a GameScreen static shows its effect (slides and frames may delay it). */
    private static void act(int key, String field, Object value) throws Exception {
        Emulator.screen().keyPressed(key);
        Emulator.waitFor(field, value, 5000);
        Emulator.screen().keyReleased(key);
    }

    /** Down under the current column: one rotation, one move. */
    private static void rotate() throws Exception {
        int moves = Emulator.getInt("score");
        Emulator.screen().keyPressed(Emulator.DOWN);
        Emulator.waitFor("score", moves + 1, 3000);
        Emulator.screen().keyReleased(Emulator.DOWN);
        Emulator.waitFor("tongueSpeed", 0, 3000);
    }

    /** Up under the current column: marks it, or swaps it with the marked one. */
    private static void mark() throws Exception {
        int first = Emulator.getInt("firstColumn");
        Emulator.screen().keyPressed(Emulator.UP);
        Emulator.waitFor("firstColumn", first == -1 ? (Object) ((Emulator.getInt("playerX") - Emulator.getInt("boardX")) / 8) : (Object) (-1), 3000);
        Emulator.screen().keyReleased(Emulator.UP);
        Emulator.waitFor("tongueSpeed", 0, 3000);
    }

    /** One column left or right: the key is released as soon as the move starts. */
    private static void walk(int key) throws Exception {
        int x = Emulator.getInt("playerTargetX");
        Emulator.screen().keyPressed(key);
        long end = System.currentTimeMillis() + 3000;
        while (Emulator.getInt("playerTargetX") == x && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        Emulator.screen().keyReleased(key);
        Emulator.waitFor("playerX", Emulator.get("playerTargetX"), 3000);
    }

    /** Pauses the game loop (if FPG runs) so GameScreen's statics can be driven directly. */
    private static void stopLoop() throws Exception {
        if (Emulator.midlet != null) {
            MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
            Emulator.waitFor("finished", true, 5000);
        }
    }

    private static boolean solved(int[] kinds, int staleMark) throws Exception {
        int[][] table = new int[kinds.length][10];
        for (int i = 0; i < kinds.length; i++) {
            table[i][0] = kinds[i];
            table[i][1] = staleMark;
        }
        Emulator.set("itemTable", table);
        Emulator.set("levelDone", false);
        call("markMatches", new Class<?>[0]);
        return (Boolean) Emulator.get("levelDone");
    }

    private static int rank(int moves, int level) throws Exception {
        Emulator.set("score", moves);
        return (Integer) call("findHighScoreRank", new Class<?>[] {int.class, int.class}, 2, level);
    }

    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }
}
