/*
 * Drives mode 0 of the game end to end through key presses on one running MIDlet, checking
 * GameScreen statics and the stored records. Between frames the tests stop the game loop with
 * freeze, overwrite statics such as itemTable, score or progress by reflection, and restart it
 * with resume, so each scenario starts from a known position. Every test begins after
 * backToMainMenu has closed any round and reset the menu, the unlock record fpg_b and the
 * high-score record fpg_h1. The helpers key and eat wait for a slide or the tongue to settle, so
 * presses that follow each other are not lost.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Mode 0 (state 0): level grid, tutorial, play, pause menu, end of round, high score, unlock. */
public class ArcadeModeTest {
    /**
     * Copy of fpg_h1 record 1 as a fresh start wrote it; it is read once and written back before
     * every test, so names entered by earlier tests do not shift the table.
     */
    private static byte[] defaultScores;

    @BeforeClass
    public static void startGame() throws Exception {
        // Starts with the record stores deleted, so the fpg_h1 read next holds only default
        // entries.
        Emulator.startToMenu();
        defaultScores = Emulator.record("fpg_h1", 1);
    }

    /** Every test starts on the main menu (cursor on Play) with only level 1 open and the default table. */
    @Before
    public void backToMainMenu() throws Exception {
        // The whole reset runs with the loop stopped, so no frame sees a half-reset menu or writes
        // a record between the two writes below.
        freeze();
        // endGame is private and static, so it is looked up by reflection, made accessible and
        // invoked with a null target to close any round an earlier test left open.
        Method endGame = GameScreen.class.getDeclaredMethod("endGame");
        endGame.setAccessible(true);
        endGame.invoke(null);
        Emulator.set("menuState", 0);
        Emulator.set("menuRow", 1);
        // Clears key bits left over from a press that the previous test never let the game handle.
        Emulator.set("keyState", (byte) 0);
        // One byte per mode grid; byte 0 is mode 0's count of open levels, the value
        // waitForLevelsOpen reads.
        write("fpg_b", new byte[] {1, 1, 1, 1, 1, 1, 1, 1});
        write("fpg_h1", defaultScores);
        resume();
    }

    @Test
    public void roundFromMenuToNameInHighScoreTable() throws Exception {
        key(Emulator.FIRE); // Play
        key(Emulator.FIRE); // mode 0
        // menuState 2 is mode 0's level grid.
        Emulator.waitFor("menuState", 2, 2000);
        key(Emulator.RIGHT); // level 2 is locked
        Emulator.waitFor("menuColumn", 0, 2000);
        key(Emulator.FIRE);
        Emulator.waitFor("state", (byte) 0, 2000);
        Emulator.waitFor("levelIndex", 0, 2000);
        // 1920 is the time-bar value a level starts with; the level-2 test waits for the same
        // value after advancing.
        Emulator.waitFor("progress", 1920, 2000);
        assertTrue("tutorial on the first game", (Boolean) Emulator.get("helpVisible"));
        pageThroughTutorial();

        int energy = Emulator.getInt("energy");
        // Left moves the gecko off the centre x 64 and costs energy at the same time.
        key(Emulator.LEFT);
        assertTrue(Emulator.getInt("playerX") < 64);
        assertTrue(Emulator.getInt("energy") < energy);
        key(Emulator.RIGHT);

        // Key '3' opens the pause menu; progress must then stay put over 300 ms.
        key('3');
        Emulator.waitFor("menuShown", true, 2000);
        int progress = Emulator.getInt("progress");
        Thread.sleep(300);
        assertEquals("play is frozen", progress, Emulator.getInt("progress"));
        key(Emulator.FIRE); // continue
        Emulator.waitFor("menuShown", false, 2000);

        // One kind-0 item straight above the centred gecko and a score 10 short of 2000, so a
        // single eat makes the level advance.
        freeze();
        Emulator.set("playerX", 64);
        Emulator.set("playerTargetX", 64);
        Emulator.set("itemTable", new int[][] {item(0, 64, 60)});
        Emulator.set("score", 1990);
        resume();
        eat();
        Emulator.waitFor("score", 2000, 2000);
        assertEquals("score 400 reached: level 2", 1, Emulator.getInt("levelIndex"));
        // The advance is also saved: fpg_b byte 0 goes from 1 to 2.
        waitForLevelsOpen(2);

        // A nearly empty time bar ends the round within the 3 s wait.
        Emulator.set("progress", 20);
        Emulator.waitFor("gameOver", true, 3000);
        key(Emulator.FIRE); // result page
        Emulator.waitFor("menuState", 1, 2000); // name entry
        key(Emulator.RIGHT); // B
        key(Emulator.FIRE);
        key(Emulator.DOWN); // I
        key(Emulator.FIRE);
        key(Emulator.FIRE);
        Emulator.waitFor("menuState", 2, 2000);
        // patternOrRank 12 means the last of the twelve places, so the new entry lands in slot 11.
        Emulator.waitFor("patternOrRank", 12, 2000);
        // Entry layout: three name bytes, then a big-endian three-byte score, here 0x0007d0 =
        // 2000.
        assertArrayEquals(new byte[] {2, 9, 9, 0, 0x07, (byte) 0xd0}, entry(record("fpg_h1"), 11));
        // Fire leaves the table, then Down and fire choose the menu rather than replay, which
        // lands on the page Play opens (menuState 1).
        key(Emulator.FIRE);
        key(Emulator.DOWN);
        key(Emulator.FIRE); // back to the menu
        Emulator.waitFor("state", (byte) 4, 2000);
        Emulator.waitFor("menuState", 1, 2000);
    }

    @Test
    public void sameColourChainStartsBonusTime() throws Exception {
        // All four items hang at x 64 over the gecko; the kind-0 item at y 70 is eaten first, as
        // the chain count after the second eat shows.
        startLevel1WithItems(item(1, 64, 40), item(1, 64, 50), item(1, 64, 60), item(0, 64, 70));
        Emulator.set("slotTypes", new int[] {4, 4, 4, 4, 4});
        eat();
        // Points are 10 times the chain length: 10 for the lone kind 0, then 10, 20 and 30 for
        // three kind 1 in a row, so the score reads 10, 20, 40 and 70.
        Emulator.waitFor("score", 10, 2000);
        eat();
        assertEquals("another colour starts a new chain", 1, Emulator.getInt("chainCount"));
        Emulator.waitFor("score", 20, 2000);
        eat();
        Emulator.waitFor("chainCount", 2, 2000);
        Emulator.waitFor("score", 40, 2000);
        Emulator.waitFor("bonusTimer", 0, 2000);
        eat();
        Emulator.waitFor("score", 70, 2000);
        assertTrue("chain of 3 starts bonus time", Emulator.getInt("bonusTimer") > 0);
        // Bonus time switches the tune to id 1.
        Emulator.waitFor("currentMusicId", 1, 2000);
    }

    @Test
    public void scoreOfNextLevelAdvancesAndOpensItInTheGrid() throws Exception {
        startLevel1WithItems(item(1, 64, 60), item(0, 64, 70));
        // Two eats of 10: 395 stays on level 1, 405 advances to level 2.
        Emulator.set("score", 385);
        Emulator.set("progress", 100);
        eat();
        Emulator.waitFor("score", 395, 2000);
        Emulator.waitFor("levelIndex", 0, 2000);
        eat();
        Emulator.waitFor("levelIndex", 1, 2000);
        Emulator.waitFor("progress", 1920, 2000);
        waitForLevelsOpen(2);

        // Pause menu, Up to its quit row, fire quits; 405 does not rank, so the round goes
        // straight back to the menu.
        key('3');
        key(Emulator.UP);
        key(Emulator.FIRE); // quit, 405 does not rank
        Emulator.waitFor("state", (byte) 4, 2000);
        // Play, then Right: level 2 is now open, so column 1 can be reached.
        key(Emulator.FIRE);
        key(Emulator.RIGHT);
        Emulator.waitFor("menuColumn", 1, 2000);
        key(Emulator.FIRE);
        Emulator.waitFor("state", (byte) 0, 2000);
        Emulator.waitFor("levelIndex", 1, 2000);
        Emulator.waitFor("score", 400, 2000);
        assertEquals("no tutorial once level 2 is open", false, Emulator.get("helpVisible"));
    }

    @Test
    public void emptyTimeBarEndsRoundAndReplayStartsOver() throws Exception {
        startLevel1WithItems();
        // Undoes the large freezeTimer that startLevel1WithItems sets.
        Emulator.set("freezeTimer", 0);
        Emulator.set("progress", 20);
        Emulator.waitFor("gameOver", true, 3000);
        key(Emulator.FIRE); // 0 points do not rank: straight to replay / menu
        // menuState 3 is the replay or menu choice after a round; fire on its first row replays.
        Emulator.waitFor("menuState", 3, 2000);
        key(Emulator.FIRE);
        Emulator.waitFor("gameOver", false, 2000);
        Emulator.waitFor("state", (byte) 0, 2000);
        Emulator.waitFor("score", 0, 2000);
        assertTrue(Emulator.getInt("progress") > 1900);
    }

    @Test
    public void quitWithRankingScoreInsertsBehindEqualScore() throws Exception {
        startLevel1WithItems();
        // This time the pause menu is opened with the right soft key.
        Emulator.set("score", 45000);
        key(Emulator.RIGHT_SOFT);
        key(Emulator.UP);
        key(Emulator.FIRE); // quit
        Emulator.waitFor("gameOver", true, 2000);
        Emulator.waitFor("menuState", 1, 2000);
        Emulator.waitFor("patternOrRank", 8, 2000);
        key(Emulator.FIRE);
        key(Emulator.FIRE);
        key(Emulator.FIRE);
        Emulator.waitFor("menuState", 2, 2000);
        byte[] table = record("fpg_h1");
        // Slots 0 to 6 are unchanged, the new entry takes slot 7 and the old slots 7 to 10 move
        // down one 6-byte entry; 0x00afc8 is 45000.
        assertArrayEquals(Arrays.copyOf(defaultScores, 42), Arrays.copyOf(table, 42));
        assertArrayEquals(new byte[] {1, 1, 1, 0, (byte) 0xaf, (byte) 0xc8}, entry(table, 7));
        assertArrayEquals(Arrays.copyOfRange(defaultScores, 42, 66), Arrays.copyOfRange(table, 48, 72));
    }

    @Test
    public void helperHiddenOnTheNextLevelNoLongerGuardsItsFlower() throws Exception {
        // A kind-1 item over the gecko to eat now, and a kind-0 item at x 100 where the helper is
        // told to wait.
        startLevel1WithItems(item(1, 64, 60), item(0, 100, 60));
        freeze();
        Emulator.set("levelIndex", 5); // level 6 has the helper, level 7 has none
        Emulator.set("helperVisible", true);
        Emulator.set("helperTarget", 1);
        Emulator.set("helperWait", 200); // guarding the flower at x 100
        // 9995 lets the next eat push the score over level index 6's threshold.
        Emulator.set("score", 9995);
        resume();
        eat();
        Emulator.waitFor("levelIndex", 6, 2000);
        assertEquals(false, Emulator.get("helperVisible"));
        freeze();
        Emulator.set("playerX", 100);
        Emulator.set("playerTargetX", 100);
        int energy = Emulator.getInt("energy");
        resume();
        eat();
        assertEquals("only the 10 of the tongue", energy - 10, Emulator.getInt("energy"));
    }

    private static void startLevel1WithItems(int[]... items) throws Exception {
        // Play, mode 0, level 1.
        key(Emulator.FIRE);
        key(Emulator.FIRE);
        key(Emulator.FIRE);
        pageThroughTutorial();
        freeze();
        Emulator.set("itemTable", items);
        // Very large freezeTimer; emptyTimeBarEndsRoundAndReplayStartsOver sets it back to 0
        // before letting the bar run out.
        Emulator.set("freezeTimer", 1000000);
        resume();
    }

    private static void pageThroughTutorial() throws Exception {
        // At most ten pages; the loop stops as soon as helpVisible turns false, so a level without
        // a tutorial costs no key.
        for (int i = 0; i < 10 && (Boolean) Emulator.get("helpVisible"); i++) {
            key(Emulator.FIRE);
        }
        Emulator.waitFor("helpVisible", false, 2000);
    }

    /** Presses Down and waits until the eaten item is scored and the tongue is back. */
    private static void eat() throws Exception {
        int score = Emulator.getInt("score");
        Emulator.press(Emulator.DOWN);
        // Polls up to 100 times 20 ms for the score to change; an eat that scores nothing just
        // runs the loop out.
        for (int i = 0; i < 100 && Emulator.getInt("score") == score; i++) {
            Thread.sleep(20);
        }
        Emulator.waitFor("tongueSpeed", 0, 2000);
        Thread.sleep(60);
    }

    /** Waits for any sliding panel to settle, presses the key and lets a few frames run. */
    private static void key(int code) throws Exception {
        // A press during a slide may be dropped or act on the wrong page, hence the waits for
        // slideOffset 0 before and after.
        Emulator.waitFor("slideOffset", 0, 2000);
        Emulator.press(code);
        Thread.sleep(100);
        Emulator.waitFor("slideOffset", 0, 2000);
    }

    private static int[] item(int kind, int x, int y) {
        // Ten ints per item row: x goes into slots 1 and 2, y into slot 3, slot 7 gets 96 and the
        // rest stay 0.
        int[] row = new int[10];
        row[0] = kind;
        row[1] = x;
        row[2] = x;
        row[3] = y;
        row[7] = 96;
        return row;
    }

    private static byte[] entry(byte[] table, int slot) {
        // Six bytes per slot, so slot 7 is bytes 42 to 47.
        return Arrays.copyOfRange(table, slot * 6, slot * 6 + 6);
    }

    /** Stops the game loop (as a phone call would), so statics can be set between frames. */
    private static void freeze() throws Exception {
        // Pauses as the phone would; finished turning true shows the loop has left its last frame.
        MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
        Emulator.waitFor("finished", true, 2000);
    }

    private static void resume() throws Exception {
        // running is awaited so the next step acts on live frames.
        MIDletBridge.getMIDletAccess(Emulator.midlet).startApp();
        Emulator.waitFor("running", true, 2000);
    }

    private static byte[] record(String store) throws Exception {
        return Emulator.record(store, 1);
    }

    private static void waitForLevelsOpen(int levels) throws Exception {
        // The game writes fpg_b on its own frame; polls up to about 2 s before the assert.
        for (int i = 0; i < 100 && record("fpg_b")[0] != levels; i++) {
            Thread.sleep(20);
        }
        assertEquals(levels, record("fpg_b")[0]);
    }

    private static void write(String store, byte[] data) throws Exception {
        // The store must already exist (create flag false); record 1 is overwritten in place.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }
}
