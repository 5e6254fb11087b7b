import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The four rows of Options (main menu, column 1 row 1), each saved to fpg_o and read back at the next start. */
public class OptionsTest {
    /**
     * Presses a key (after the menu's slide) and holds it until the game has acted on it: a direction
     * sets lastInputTime, fire and back clear their key bit. A slow frame thus neither drops nor repeats it.
     */
    static void key(int code) throws Exception {
        if (Emulator.getInt("state") == 4) {
            Emulator.waitFor("slideOffset", 0, 5000);
        }
        Emulator.screen().keyPressed(code);
        final Object done = new Object();
        synchronized (done) { // the key event is queued: wait until MicroEmulator has delivered it
            javax.microedition.lcdui.Display.getDisplay(Emulator.midlet).callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            done.wait(3000);
        }
        int bit = code == Emulator.FIRE ? 0x10 : code == 51 ? 0x20 : 0;
        long end = System.currentTimeMillis() + 3000;
        while (bit == 0 ? Emulator.getInt("lastInputTime") == 0 : (Emulator.getInt("keyState") & bit) != 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("key " + code + " not taken in state " + Emulator.get("state"));
            }
            Thread.sleep(10);
        }
        Emulator.release(code);
    }

    /** First start, then main menu column 1 row 1. Menu fields left by an earlier test in this JVM are reset. */
    static void openOptions() throws Exception {
        Emulator.startToMenu();
        toMainMenu();
        key(Emulator.RIGHT);
        key(Emulator.FIRE);
        Emulator.waitFor("menuState", 256, 3000);
    }

    static void toMainMenu() throws Exception {
        Emulator.set("menuState", 0);
        Emulator.set("menuColumn", 0);
    }

    @After
    public void destroy() throws Exception {
        MIDletBridge.getMIDletAccess(Emulator.midlet).destroyApp(false);
        Emulator.waitFor("finished", true, 5000);
    }

    /** Sets fields to other values, then destroys and starts the MIDlet again; true if the sound page showed. */
    boolean restartWith(String[] names, Object[] values) throws Exception {
        for (int i = 0; i < names.length; i++) {
            Emulator.set(names[i], values[i]);
        }
        destroy();
        Emulator.start(false);
        Emulator.waitFor("state", (byte) 64, 5000);
        long end = System.currentTimeMillis() + 10000;
        while (Emulator.getInt("state") == 64 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        boolean soundPage = Emulator.getInt("state") == 16;
        if (soundPage) {
            key(Emulator.LEFT); // row 0 keeps the volume, row 1 would mute
            key(Emulator.FIRE);
        }
        Emulator.waitFor("state", (byte) 4, 10000);
        return soundPage;
    }

    /** From Options starts level 1 of mode 0: back, Play, mode 0, first cell (not after a restart:
     * releaseResources leaves effects null, and a game in the same JVM then stops on it). */
    void playMode0() throws Exception {
        key(51);
        key(Emulator.LEFT);
        key(Emulator.FIRE);
        key(Emulator.FIRE);
        key(Emulator.FIRE);
        Emulator.waitFor("state", (byte) 0, 3000);
    }

    static byte[] options(int from, int to) throws Exception {
        byte[] o = Emulator.record("fpg_o", 1);
        byte[] part = new byte[to - from];
        System.arraycopy(o, from, part, 0, part.length);
        return part;
    }

    static byte[] firstText(String resource) throws Exception {
        InputStream in = FPG.class.getResourceAsStream(resource);
        byte[] first = new byte[in.read()];
        in.read(first);
        return first;
    }

    @Test
    public void languagePickerSavesAndNextStartLoadsIt() throws Exception {
        openOptions();
        key(Emulator.FIRE);
        Emulator.waitFor("menuState", 32768, 3000);
        key(Emulator.RIGHT);
        key(Emulator.RIGHT);
        key(Emulator.FIRE);
        Emulator.waitFor("state", (byte) 4, 10000);
        assertArrayEquals(new byte[] {2}, options(9, 10));
        restartWith(new String[] {"language", "texts"}, new Object[] {(byte) 4, null});
        assertEquals(2, Emulator.getInt("language"));
        assertArrayEquals(firstText("/2.dat"), ((byte[][]) Emulator.get("texts"))[0]);
    }

    @Test
    public void languageReloadRunsLoaderBranchOneToOptions() throws Exception {
        openOptions();
        Object menuTune = Emulator.get("music");
        key(Emulator.FIRE);
        key(Emulator.LEFT);
        key(51); // back also applies the choice
        Emulator.waitFor("state", (byte) 4, 10000);
        assertEquals(1, Emulator.getInt("loadStep"));
        assertEquals(256, Emulator.getInt("menuState"));
        assertArrayEquals(firstText("/4.dat"), ((byte[][]) Emulator.get("texts"))[0]);
        byte[] help = firstText("/h4.dat");
        assertArrayEquals(help, Arrays.copyOfRange(Emulator.record("fpg_ht", 1), 1, 1 + help.length));
        assertEquals(2, Emulator.getInt("currentMusicId"));
        assertNotSame(menuTune, Emulator.get("music")); // stopped for loading, then 2.mid started again
    }

    @Test
    public void volumeSetLiveSavedAndDecidesSoundPage() throws Exception {
        openOptions();
        key(Emulator.DOWN);
        key(Emulator.FIRE);
        Emulator.waitFor("menuState", 16384, 3000);
        key(Emulator.LEFT);
        key(Emulator.RIGHT);
        key(Emulator.RIGHT);
        key(Emulator.LEFT);
        assertEquals(15, Emulator.getInt("volume"));
        Player music = (Player) Emulator.get("music");
        assertEquals(Player.STARTED, music.getState());
        key(51);
        assertArrayEquals(new byte[] {15}, options(8, 9));
        boolean soundPage = restartWith(new String[] {"volume"}, new Object[] {99});
        assertEquals(15, Emulator.getInt("volume"));
        assertTrue(soundPage);

        toMainMenu();
        key(Emulator.RIGHT);
        key(Emulator.FIRE);
        key(Emulator.DOWN);
        key(Emulator.FIRE);
        key(Emulator.LEFT);
        assertEquals(0, Emulator.getInt("volume"));
        assertFalse(((Player) Emulator.get("music")).getState() == Player.STARTED);
        Emulator.set("music", null); // as left when no MIDI player could be made
        Emulator.set("currentMusicId", -1);
        key(Emulator.RIGHT);
        key(Emulator.LEFT);
        key(Emulator.FIRE);
        assertNull(Emulator.get("music"));
        assertArrayEquals(new byte[] {0}, options(8, 9));
        assertFalse(restartWith(new String[] {"volume"}, new Object[] {99}));
        assertEquals(0, Emulator.getInt("volume"));
    }

    @Test
    public void musicPerModeSavedPreviewedAndPlayedInGame() throws Exception {
        openOptions();
        key(Emulator.DOWN);
        key(Emulator.DOWN);
        key(Emulator.FIRE);
        Emulator.waitFor("menuState", 8192, 3000);
        assertEquals(3, Emulator.getInt("menuRow")); // mode 0 defaults to tune 2
        key(Emulator.UP); // tune 1
        assertEquals(1, Emulator.getInt("levelMusic"));
        key(Emulator.LEFT); // mode 3, tune 1
        key(Emulator.UP);
        key(Emulator.UP); // random
        key(Emulator.LEFT); // mode 2, tune 0
        key(Emulator.DOWN); // tune 1
        assertEquals(1, Emulator.getInt("levelMusic"));
        key(51);
        Emulator.waitFor("menuState", 256, 3000);
        assertEquals(2, Emulator.getInt("levelMusic"));
        assertArrayEquals(new byte[] {1, 0, 1, -1}, options(4, 8));
        playMode0();
        assertEquals(1, Emulator.getInt("levelMusic"));
        assertEquals(1, Emulator.getInt("currentMusicId"));
        restartWith(new String[] {"collectMusic", "sortMusic", "swapMusic", "catchMusic"}, new Object[] {2, 2, 2, 2});
        assertArrayEquals(new int[] {1, 0, 1, -1}, new int[] {Emulator.getInt("collectMusic"),
            Emulator.getInt("sortMusic"), Emulator.getInt("swapMusic"), Emulator.getInt("catchMusic")});
    }

    @Test
    public void backgroundPerModeSavedPreviewedAndUsedInGame() throws Exception {
        openOptions();
        key(Emulator.UP);
        key(Emulator.FIRE);
        Emulator.waitFor("menuState", 4096, 3000);
        assertEquals(0, Emulator.getInt("menuRow")); // mode 0 defaults to random
        key(Emulator.DOWN);
        key(Emulator.DOWN);
        assertEquals(1, Emulator.getInt("backgroundIndex")); // c.png previewed
        key(Emulator.LEFT); // mode 3
        key(Emulator.UP);
        assertEquals(2, Emulator.getInt("backgroundIndex")); // e.png previewed
        key(51);
        Emulator.waitFor("menuState", 256, 3000);
        assertEquals(3, Emulator.getInt("backgroundIndex")); // t.png back
        assertArrayEquals(new byte[] {1, -1, -1, 2}, options(0, 4));
        playMode0();
        assertEquals(1, Emulator.getInt("backgroundIndex"));
        restartWith(new String[] {"collectBackground", "sortBackground", "swapBackground", "catchBackground"},
            new Object[] {0, 0, 0, 0});
        assertArrayEquals(new int[] {1, -1, -1, 2}, new int[] {Emulator.getInt("collectBackground"),
            Emulator.getInt("sortBackground"), Emulator.getInt("swapBackground"), Emulator.getInt("catchBackground")});
    }
}
