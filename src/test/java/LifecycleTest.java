/*
 * Checks how the game answers when the phone pauses, resumes and destroys the MIDlet, using
 * MIDletAccess calls on one MIDlet that the three tests share in name order. startWithSound starts
 * fresh with sound on and waits for the menu tune's player to run. Test a pauses and resumes on
 * the menu and test b inside a round; test c destroys the MIDlet, so it must run last. Helpers
 * count frames through frameCounter and count game-loop threads from live stack traces, which is
 * how the tests see that a resume never starts a second loop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/** Pause, resume and destroy by the phone; the methods run in name order on one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {
    /**
     * Set once the menu is up; every test calls pauseApp, startApp and destroyApp through it, as
     * the phone would.
     */
    static MIDletAccess access;

    /** Starts fresh with sound on (left on the sound page), so the tunes are really started. */
    @BeforeClass
    public static void startWithSound() throws Exception {
        Emulator.start(true);
        Emulator.waitFor("state", (byte) 16, 10000);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("state", (byte) 4, 10000);
        // The menu tune's player is built on the loader thread, which takes a while.
        for (int i = 0; i < 250 && (music() == null || music().getState() != Player.STARTED); i++) {
            Thread.sleep(20);
        }
        access = MIDletBridge.getMIDletAccess(Emulator.midlet);
    }

    @Test
    public void a_pauseInMenuAndResumeBringsMenuBack() throws Exception {
        Emulator.waitFor("slideOffset", 0, 2000);
        // Resumed (as startApp does, less its gc) before the old loop saw the pause: that loop
        // goes on and no second one starts (nor is the stopped tune replayed).
        access.pauseApp();
        FPG.instance.resumeMIDlet();
        // Five new frames show the old loop is still running.
        waitForFrames(5);
        assertEquals(1, loopThreads());

        Emulator.press(Emulator.DOWN);
        Emulator.waitFor("menuRow", 2, 2000);
        access.pauseApp();
        // This time the loop is allowed to stop before startApp.
        Emulator.waitFor("finished", true, 2000);
        access.startApp();
        waitForFrames(5);
        // Page, cursor and tune id all survive the pause, and the tune plays again.
        assertEquals(4, Emulator.getInt("state"));
        assertEquals(0, Emulator.getInt("menuState"));
        assertEquals(2, Emulator.getInt("menuRow"));
        assertEquals(0, Emulator.getInt("menuColumn"));
        assertEquals(2, Emulator.getInt("currentMusicId"));
        assertEquals(Player.STARTED, music().getState());
        assertEquals(1, loopThreads());
        // The menu still answers keys.
        Emulator.press(Emulator.UP);
        Emulator.waitFor("menuRow", 1, 2000);
    }

    @Test
    public void b_pauseInGameAndResumeGoesOnFromSameState() throws Exception {
        // Play, mode 0, level 1.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("menuState", 1, 2000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("menuState", 2, 2000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("state", (byte) 0, 5000);
        // Up to ten fires page through a first-play tutorial if one is shown.
        for (int i = 0; i < 10 && Boolean.TRUE.equals(Emulator.get("helpVisible")); i++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitFor("helpVisible", false, 2000);
        waitForFrames(20);
        int tune = Emulator.getInt("currentMusicId");
        Player before = music();
        assertEquals(Player.STARTED, before.getState());

        access.pauseApp();
        Emulator.waitFor("finished", true, 2000);
        // Snapshot of the round, taken only once the loop has stopped.
        int frame = Emulator.getInt("frameCounter");
        int level = Emulator.getInt("levelIndex");
        int score = Emulator.getInt("score");
        int time = Emulator.getInt("progress");
        int energy = Emulator.getInt("energy");
        // Deep copy: if the game changed the rows in place, comparing with the live array itself
        // would always pass.
        int[][] items = copy((int[][]) Emulator.get("itemTable"));
        // Pausing stops the tune's player, which falls back to PREFETCHED.
        assertEquals(Player.PREFETCHED, before.getState());
        // During 300 ms of pause no frame runs, the time bar does not drain and no item moves.
        Thread.sleep(300);
        assertEquals(frame, Emulator.getInt("frameCounter"));
        assertEquals(time, Emulator.getInt("progress"));
        assertArrayEquals(items, (int[][]) Emulator.get("itemTable"));

        access.startApp();
        Thread.sleep(20);
        // Nothing was reset: the first frames go on from the paused values.
        assertEquals(0, Emulator.getInt("state"));
        assertEquals(level, Emulator.getInt("levelIndex"));
        assertEquals(score, Emulator.getInt("score"));
        assertEquals(energy, Emulator.getInt("energy"));
        // Only 20 ms after the resume, so progress can at most have dropped.
        assertTrue(Emulator.getInt("progress") <= time);
        waitForFrames(20);
        assertTrue(Emulator.getInt("progress") < time);
        assertEquals(1, loopThreads());
        assertEquals(tune, Emulator.getInt("currentMusicId"));
        // The same tune id plays again, but through a new Player object.
        assertNotSame(before, music());
        assertEquals(Player.STARTED, music().getState());
    }

    @Test
    public void c_destroyFromOutsideEndsMidletOnce() throws Exception {
        final int[] destroyed = new int[1];
        // Counts notifyDestroyed log lines to show the destroy ends the MIDlet exactly once.
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                if ("notifyDestroyed".equals(event.getMessage())) {
                    destroyed[0]++;
                }
            }
        });
        access.destroyApp(false);
        Thread.sleep(300);
        assertEquals(1, destroyed[0]);
        // After the destroy the instance is gone, the loop has stopped and tune and images are
        // released.
        assertNull(FPG.instance);
        assertTrue(MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
        assertEquals(Boolean.FALSE, Emulator.get("running"));
        assertEquals(0, loopThreads());
        assertNull(Emulator.get("music"));
        assertEquals(-1, Emulator.getInt("currentMusicId"));
        for (String image : new String[] {"spriteSheet", "itemImage", "backgroundImage", "fontImage",
                "geckoImage", "smallFontImage", "bgAltImage"}) {
            assertNull(image, Emulator.get(image));
        }
    }

    static Player music() throws Exception {
        return (Player) Emulator.get("music");
    }

    static void waitForFrames(int n) throws Exception {
        int end = Emulator.getInt("frameCounter") + n;
        // Waits up to 4 s for n more frames and fails if the loop did not run.
        for (int i = 0; i < 200 && Emulator.getInt("frameCounter") < end; i++) {
            Thread.sleep(20);
        }
        assertTrue("game loop stands still", Emulator.getInt("frameCounter") >= end);
    }

    /** Live threads now inside GameScreen.run. */
    static int loopThreads() {
        int n = 0;
        // Each thread counts once, however often GameScreen.run appears in its stack, hence the
        // break.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("GameScreen") && e.getMethodName().equals("run")) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    static int[][] copy(int[][] a) {
        // Each row is cloned so later in-place changes to the source leave the copy alone.
        int[][] c = new int[a.length][];
        for (int i = 0; i < a.length; i++) {
            c[i] = a[i].clone();
        }
        return c;
    }
}
