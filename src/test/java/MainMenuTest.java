/*
 * Exercises the main menu and each page it opens through held key presses on one MIDlet, started
 * fresh to the menu once and shared by all tests in name order. Tests read the cursor and the page
 * from the GameScreen statics menuRow, menuColumn and menuState. Several first write the unlock
 * record fpg_b or high-score records to fix what a page shows. The key helper holds a key until a
 * Done condition turns true and always releases it, goTo brings the cursor to a row and column of
 * the top page, and a9 ends the MIDlet, so it has to run after the others.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The main menu (state 4, menuState 0) and the pages it opens, driven by key presses through one
 * running MIDlet. Every test starts and ends on the menu's top page; exit runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    /**
     * Back is the right soft key; KEY3 is the character code of '3', which closes pages just as
     * back does.
     */
    private static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT,
            FIRE = Emulator.FIRE, BACK = Emulator.RIGHT_SOFT, KEY3 = 51;
    /**
     * Unlock record with one open level in each of the eight grids.
     */
    private static final byte[] ONES = {1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * Condition polled while a key is held.
     */
    interface Done {
        boolean now() throws Exception;
    }

    /** As Emulator.startToMenu (language 0, sound off), but each fire is held until taken. */
    @BeforeClass
    public static void startToMenu() throws Exception {
        Emulator.start(true);
        Emulator.waitFor("state", (byte) 16, 10000);
        // On the first-start pages the first fire is held until menuColumn reads 1, the second
        // until state leaves 16.
        key(FIRE, "menuColumn", 1);
        key(FIRE, () -> Emulator.getInt("state") != 16);
        Emulator.waitFor("state", (byte) 4, 10000);
    }

    @Test
    public void a1_menuMovesOverThreeRowsAndTwoColumnsOpensAndGoesBack() throws Exception {
        // Rows wrap both ways over 0 to 2 and columns are 0 and 1; fire on row 1 column 0 opens
        // menuState 1, and back returns with the cursor unchanged.
        assertPosition(1, 0);
        key(DOWN, "menuRow", 2);
        key(DOWN, "menuRow", 0);
        key(UP, "menuRow", 2);
        key(UP, "menuRow", 1);
        key(RIGHT, "menuColumn", 1);
        key(LEFT, "menuColumn", 0);
        key(FIRE, "menuState", 1);
        key(BACK, "menuState", 0);
        assertPosition(1, 0);
        // Row 1 column 1 opens menuState 256; key 3 closes it and the cursor stays there.
        key(RIGHT, "menuColumn", 1);
        key(FIRE, "menuState", 256);
        key(KEY3, "menuState", 0);
        assertPosition(1, 1);
        assertEquals(4, Emulator.getInt("state"));
    }

    @Test
    public void a2_infoPagesRecordFiveThenShowsCodeAndFireReturns() throws Exception {
        goTo(0, 0);
        // Row 0 column 0 opens the info pages (menuState 1024); their first text is record 5 of
        // fpg_ht_d.
        key(FIRE, "menuState", 1024);
        assertEquals(true, Emulator.get("helpVisible"));
        assertArrayEquals(Emulator.record("fpg_ht_d", 5), ((byte[][]) Emulator.get("pageTexts"))[0]);
        // Each fire shows the next page of the text, the one after the last page shows the code.
        int pages = 1;
        // Fires until help closes, at most 20 pages; each fire must move pageStart forward.
        while (Emulator.get("helpVisible").equals(true) && pages < 20) {
            final int last = Emulator.getInt("pageStart");
            key(FIRE, () -> Emulator.getInt("pageStart") != last || Emulator.get("helpVisible").equals(false));
            if (Emulator.get("helpVisible").equals(true)) {
                assertTrue("page after " + last, Emulator.getInt("pageStart") > last);
                pages++;
            }
        }
        assertTrue("text pages " + pages, pages > 1 && pages < 20);
        // Four letters, a dash, four letters, a space and four letters, each from A to Z or a to
        // f.
        assertTrue(code(), code().matches("[A-Za-f]{4}-[A-Za-f]{4} [A-Za-f]{4}"));
        key(FIRE, "menuState", 0);
        assertPosition(0, 0);
        // Leaving the pages drops their texts.
        assertNull(Emulator.get("pageTexts"));
    }

    @Test
    public void a3_scoreCodeCountsPlayerEntriesAndUnlocksOnly() throws Exception {
        write("fpg_b", 1, ONES);
        // Default entries only: score 0, moves 15 x 999, 8 unlocks.
        assertEquals("AAAA-ADVC IIBG", openInfoCode());

        // fpg_h1 entry 0 stays a flagged default (190000); entry 1 is the player's 12345.
        byte[] h1 = Emulator.record("fpg_h1", 1);
        // Bytes 6 to 11 are entry 1: name 1, 2, 3 and score 0x003039 = 12345.
        System.arraycopy(new byte[] {1, 2, 3, 0, 0x30, 0x39}, 0, h1, 6, 6);
        write("fpg_h1", 1, h1);
        byte[] h2 = Emulator.record("fpg_h2", 3);
        // Record 3 of fpg_h2, entry 1: score 0x0001f4 = 500.
        System.arraycopy(new byte[] {1, 2, 3, 0, 1, (byte) 0xf4}, 0, h2, 6, 6);
        write("fpg_h2", 3, h2);
        byte[] h3 = Emulator.record("fpg_h3", 1);
        // fpg_h3 entries are five bytes long; entry 0 gets 42 in its last byte.
        System.arraycopy(new byte[] {1, 2, 3, 0, 42}, 0, h3, 0, 5);
        write("fpg_h3", 1, h3);
        // Open levels add up to 5 + 2 + 3 + 4 + 2 + 3 + 4 + 7 = 30; the last count, 7, gives the
        // (7 - 1) x 100000 term.
        write("fpg_b", 1, new byte[] {5, 2, 3, 4, 2, 3, 4, 7});
        // Score 12345 + 500 + (7 - 1) x 100000, moves 42 + 14 x 999, 30 unlocks.
        assertEquals("ACKZ-dXNT AeCT", openInfoCode());

        // One more open level, 31, changes only the part after the space; the two parts before it
        // stay the same.
        write("fpg_b", 1, new byte[] {6, 2, 3, 4, 2, 3, 4, 7});
        assertEquals("ACKZ-dXNT AfCU", openInfoCode());
    }

    @Test
    public void a4_statisticsSwitchesTablesAndPagesLevels() throws Exception {
        goTo(0, 1);
        // Row 0 column 1 opens statistics (menuState 2048); menuColumn picks fpg_h1, fpg_h2 or
        // fpg_h3 and menuRow + 1 picks the record.
        key(FIRE, "menuState", 2048);
        assertTable("fpg_h1", 1, 6, 12);
        // fpg_h1 has three records, so Down wraps after row 2.
        key(DOWN, "menuRow", 1);
        key(DOWN, "menuRow", 2);
        key(DOWN, "menuRow", 0);
        key(RIGHT, "menuColumn", 1);
        assertTable("fpg_h2", 1, 6, 3);
        // Up from row 0 wraps to fpg_h2's last record, 30.
        key(UP, "menuRow", 29);
        assertTable("fpg_h2", 30, 6, 3);
        key(RIGHT, "menuColumn", 2);
        assertTable("fpg_h3", 1, 5, 3);
        // Switching tables resets the row to 0; fpg_h3 has 15 records.
        assertEquals(0, Emulator.getInt("menuRow"));
        key(UP, "menuRow", 14);
        assertTable("fpg_h3", 15, 5, 3);
        // Columns wrap both ways over the three tables.
        key(RIGHT, "menuColumn", 0);
        key(LEFT, "menuColumn", 2);
        key(KEY3, "menuState", 0);
        assertPosition(0, 1);
    }

    @Test
    public void a5_creditsShowPairsThenHomepageAndAnyKeyReturns() throws Exception {
        goTo(2, 1);
        // Row 2 column 1 opens credits (menuState 512), which step menuRow through 0 to 5 and back
        // to 0 on their own.
        key(FIRE, "menuState", 512);
        assertEquals(0, Emulator.getInt("menuRow"));
        // Rows 0..4 show the pairs 33/34 .. 41/42, row 5 the homepage; the 80-frame wait is cut short.
        for (int row : new int[] {1, 2, 3, 4, 5, 0}) {
            Emulator.set("spawnInterval", 1);
            Emulator.waitFor("menuRow", row, 2000);
        }
        // Any key leaves; Down is used here.
        key(DOWN, "menuState", 0);
        assertPosition(2, 1);
    }

    @Test
    public void a6_cheatOutOfOrderOrAfterReleaseHasNoEffect() throws Exception {
        write("fpg_b", 1, ONES);
        goTo(2, 1);
        // Neither sequence is the one a7 uses (Up, Up, Left, Right), so both must leave fpg_b
        // unchanged.
        cheat(UP, LEFT, UP, RIGHT);
        cheat(UP, UP, LEFT);
        // Released, the soft key's sequence is gone: Right moves the menu and completes nothing.
        key(RIGHT, "menuColumn", 0);
        assertEquals(2, Emulator.getInt("menuRow"));
        assertArrayEquals(ONES, Emulator.record("fpg_b", 1));
    }

    @Test
    public void a7_cheatUnlocksEveryLevelGrid() throws Exception {
        goTo(1, 0);
        cheat(UP, UP, LEFT, RIGHT);
        // The highest open-level count of each grid.
        byte[] max = {20, 10, 10, 10, 5, 5, 5, 15};
        // The write can land some frames later; polls up to about 2 s.
        for (int i = 0; i < 100 && !Arrays.equals(max, Emulator.record("fpg_b", 1)); i++) {
            Thread.sleep(20);
        }
        assertArrayEquals(max, Emulator.record("fpg_b", 1));
        // Keys pressed under the held soft key do not move the cursor: Up, Up from row 1 would
        // otherwise end on row 2.
        assertPosition(1, 0);

        key(FIRE, "menuState", 1);
        // Each key path from the mode page opens one grid and checks unlockedLevels: 20 in
        // menuState 2, 15 in 128, 10 in 16 and 5 in 64; the last two are reached through menuState
        // 4, where back returns.
        grid(2, 20, FIRE);
        grid(128, 15, UP, FIRE);
        grid(16, 10, UP, FIRE, FIRE, UP, FIRE);
        key(BACK, "menuState", 4);
        grid(64, 5, DOWN, FIRE, UP, FIRE);
        key(BACK, "menuState", 4);
        key(BACK, "menuState", 1);
        key(BACK, "menuState", 0);
    }

    @Test
    public void a9_exitReleasesImagesAndMusicAndEndsMidlet() throws Exception {
        goTo(2, 0);
        assertNotNull(Emulator.get("spriteSheet"));
        assertNotNull(Emulator.get("music"));
        // No release: the MIDlet is gone before it.
        Emulator.hold(FIRE);
        Emulator.waitFor("finished", true, 3000);
        // state -1 marks the ended game.
        assertEquals(-1, Emulator.getInt("state"));
        assertNull(FPG.instance);
        for (String field : new String[] {"spriteSheet", "itemImage", "backgroundImage", "bgAltImage", "fontImage",
                "smallFontImage", "geckoImage", "music"}) {
            assertNull(field, Emulator.get(field));
        }
        // MicroEmulator no longer holds a context for the MIDlet.
        assertNull(MIDletBridge.getMIDletContext(Emulator.midlet));
    }

    /** Holds a key until the game shows its effect, then releases it. */
    private static void key(int code, Done done) throws Exception {
        Emulator.hold(code);
        try {
            // 150 polls of 20 ms, about 3 s, before the key counts as having had no effect.
            for (int i = 0; !done.now(); i++) {
                if (i == 150) {
                    throw new AssertionError("key " + code + " had no effect");
                }
                Thread.sleep(20);
            }
        } finally {
            // Released even when the wait fails, so no key stays down for the next test.
            Emulator.release(code);
        }
    }

    private static void key(int code, String field, int value) throws Exception {
        key(code, () -> Emulator.getInt(field) == value);
    }

    private static void goTo(int row, int col) throws Exception {
        Emulator.waitFor("menuState", 0, 2000);
        // Two columns, so a single Right switches to the other one.
        if (Emulator.getInt("menuColumn") != col) {
            key(RIGHT, "menuColumn", col);
        }
        while (Emulator.getInt("menuRow") != row) {
            // Down wraps at 3, so any row is reached in at most two steps.
            key(DOWN, "menuRow", (Emulator.getInt("menuRow") + 1) % 3);
        }
    }

    private static void assertPosition(int row, int col) throws Exception {
        assertEquals("menu row", row, Emulator.getInt("menuRow"));
        assertEquals("menu column", col, Emulator.getInt("menuColumn"));
    }

    /** Holds the left soft key over the keys, then lets it go. */
    private static void cheat(int... codes) throws Exception {
        // The soft key stays down over the whole sequence; letting it go ends the sequence.
        Emulator.hold(Emulator.LEFT_SOFT);
        for (int code : codes) {
            Emulator.press(code);
        }
        Emulator.release(Emulator.LEFT_SOFT);
    }

    /** Opens Info from the top page, reads the code it computed and goes back. */
    private static String openInfoCode() throws Exception {
        goTo(0, 0);
        // Cleared first, so the wait below sees the code this visit computes and not the previous
        // one.
        Emulator.set("codeText", "");
        key(FIRE, () -> ((String) Emulator.get("codeText")).contains("-"));
        String code = code();
        key(BACK, "menuState", 0);
        return code;
    }

    private static String code() throws Exception {
        // Joins the two parts with a space, the form that a2 and a3 compare.
        return Emulator.get("codeText") + " " + Emulator.get("codeSuffix");
    }

    /** The statistics page holds a name row and a value row (flag bit cleared) per stored entry. */
    private static void assertTable(String store, int id, int size, int entries) throws Exception {
        byte[] record = Emulator.record(store, id);
        byte[][] expected = new byte[2 * entries][];
        for (int i = 0; i < entries; i++) {
            // The first three bytes of an entry are its name row and the rest its value row;
            // masking with 0x7f clears the top bit of the first value byte.
            expected[2 * i] = Arrays.copyOfRange(record, i * size, i * size + 3);
            expected[2 * i + 1] = Arrays.copyOfRange(record, i * size + 3, i * size + size);
            expected[2 * i + 1][0] &= 0x7f;
        }
        // The page fills in a little after the cursor moves; polls up to 1 s.
        for (int i = 0; i < 50 && !Arrays.deepEquals(expected, (byte[][]) Emulator.get("pageTexts")); i++) {
            Thread.sleep(20);
        }
        assertArrayEquals(store + " " + id, expected, (byte[][]) Emulator.get("pageTexts"));
    }

    /** From the mode menu, the keys lead to a level grid with all its levels unlocked; back leaves it. */
    private static void grid(int menuState, int unlocked, int... keys) throws Exception {
        // Every key but the last only has to change the row or the page; the last must open the
        // grid given by menuState.
        for (int i = 0; i < keys.length - 1; i++) {
            final int row = Emulator.getInt("menuRow"), state = Emulator.getInt("menuState");
            key(keys[i], () -> Emulator.getInt("menuRow") != row || Emulator.getInt("menuState") != state);
        }
        key(keys[keys.length - 1], "menuState", menuState);
        assertEquals(unlocked, Emulator.getInt("unlockedLevels"));
        // Back only has to leave the grid, wherever it leads.
        key(BACK, () -> Emulator.getInt("menuState") != menuState);
    }

    private static void write(String store, int id, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        // The store is closed even if setRecord fails.
        try {
            rs.setRecord(id, data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }
}
