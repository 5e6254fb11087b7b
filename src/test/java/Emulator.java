import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts FPG in MicroEmulator without a window, presses its keys and reads GameScreen's state,
 * as a test needs it. Record stores live in MicroEmulator's file store under user.home.
 */
final class Emulator {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static FPG midlet;

    /** Starts the MIDlet; with fresh, its record stores are deleted first. */
    static FPG start(boolean fresh) throws Exception {
        if (MIDletBridge.getCurrentMIDlet() instanceof FPG) {
            MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(false);
        }
        if (fresh) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "FPG"});
        midlet = (FPG) MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 200 && !(Display.getDisplay(midlet).getCurrent() instanceof GameScreen); i++) {
            Thread.sleep(20);
        }
        return midlet;
    }

    /** Starts fresh and answers the first-start pages (language 0, sound off) up to the main menu. */
    static void startToMenu() throws Exception {
        start(true);
        waitFor("state", (byte) 16, 10000);
        press(FIRE);
        press(FIRE);
        waitFor("state", (byte) 4, 10000);
        Thread.sleep(300);
    }

    /**
     * Presses and releases a key, holding it for a few frames. The key methods are called on the
     * canvas directly, as MicroEmulator's event thread does, so a loaded machine cannot queue the
     * release right behind the press.
     */
    static void press(int code) throws InterruptedException {
        hold(code);
        release(code);
    }

    static void hold(int code) throws InterruptedException {
        screen().keyPressed(code);
        Thread.sleep(120);
    }

    static void release(int code) throws InterruptedException {
        screen().keyReleased(code);
        Thread.sleep(80);
    }

    static GameScreen screen() {
        return (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    /** Waits until a GameScreen static holds the value; fails with the last value seen. */
    static void waitFor(String name, Object value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!value.equals(get(name))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " stayed " + get(name) + ", expected " + value);
            }
            Thread.sleep(20);
        }
    }

    /** Reads a record under GameScreen's own record-store lock, so no game write is half done. */
    static byte[] record(String store, int id) throws Exception {
        synchronized (GameScreen.class) {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getRecord(id);
            } finally {
                rs.closeRecordStore();
            }
        }
    }

    static boolean storeExists(String store) {
        for (String name : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
            if (name.equals(store)) {
                return true;
            }
        }
        return false;
    }

    private static Field field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
