/*
 * Runs the MIDlet under MicroEmulator and checks game fields and record stores after start-up. The
 * first test takes a first start to the main menu, then checks the default stores and the soft key
 * codes. The second test mutes on the sound page, destroys the MIDlet and starts it again. It then
 * checks that the saved options restore the language and that the sound page is skipped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void firstStartPagesLeadToMainMenuWithStoresWritten() throws Exception {
        Emulator.startToMenu();
        assertEquals(4, Emulator.getInt("state"));
        assertEquals(0, Emulator.getInt("menuState"));
        assertEquals(1, Emulator.getInt("menuRow"));
        // Per the options tests, bytes 8 and 9 hold the volume and the language, and both are 0
        // after a first start.
        byte[] options = Emulator.record("fpg_o", 1);
        assertEquals(10, options.length);
        assertEquals(0, options[8]);
        assertEquals(0, options[9]);
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 1, 1}, Emulator.record("fpg_b", 1));
        assertEquals(72, Emulator.record("fpg_h1", 1).length);
        assertEquals(18, Emulator.record("fpg_h2", 30).length);
        assertEquals(15, Emulator.record("fpg_h3", 15).length);
        assertTrue(Emulator.storeExists("fpg_ht_d"));
        // The soft keys are found by their names under MicroEmulator: SOFT1 is -6, SOFT2 is -7.
        GameScreen screen = Emulator.screen();
        assertEquals(-6, instanceField(screen, "leftSoftKey"));
        assertEquals(-7, instanceField(screen, "rightSoftKey"));
    }

    @Test
    public void laterStartReadsSavedOptionsAndSkipsTheFirstStartPages() throws Exception {
        Emulator.start(true);
        Emulator.waitFor("state", (byte) 16, 10000);
        // Right picks the muting row of the sound page (row 0 would keep the volume), so volume 0
        // is what gets saved.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("state", (byte) 4, 10000);
        MIDletBridge.getMIDletAccess(Emulator.midlet).destroyApp(false);
        // The language is changed only in memory after the destroy, so a language of 1 after the
        // restart must come from the store.
        Emulator.set("language", (byte) 3);

        Emulator.start(false);
        long end = System.currentTimeMillis() + 10000;
        while (Emulator.getInt("state") != 4 && System.currentTimeMillis() < end) {
            // Volume 0 was saved, so neither the language page nor the sound page comes back.
            assertTrue(Emulator.getInt("state") != 16);
            Thread.sleep(10);
        }
        assertEquals(4, Emulator.getInt("state"));
        assertEquals(1, Emulator.getInt("language"));
    }

    /**
     * Reads a private int declared on GameScreen itself; a missing name throws
     * NoSuchFieldException.
     */
    private static int instanceField(Object target, String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(target);
    }
}
