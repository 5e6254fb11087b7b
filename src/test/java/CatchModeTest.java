import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mode 3 (state 3): the gecko catches falling items in five lanes 22 px apart, from x 20 to 108. */
public class CatchModeTest {
    private static final int BOMB = 11, LIFE = 13, SHIELD = 14;

    @Test
    public void levelOneThroughTheMenuLosesALifeAndAdvances() throws Exception {
        openGrid();
        keyTaken(Emulator.RIGHT); // level 2 is locked: the cursor stays on level 1
        assertEquals(0, Emulator.getInt("menuColumn"));
        key(Emulator.FIRE, "state", (byte) 3);
        assertEquals(0, Emulator.getInt("levelIndex"));
        closeTutorial();
        assertEquals(3, Emulator.getInt("chainCount"));
        assertEquals(1000, Emulator.getInt("score"));

        place(row(BOMB, 1, 60));
        step(Emulator.RIGHT, 42);
        Emulator.waitFor("chainCount", 2, 3000);

        Emulator.waitFor("cooldown", 0, 3000);
        Emulator.set("score", 100);
        place(row(0, 1, 40));
        tap(Emulator.DOWN, 2);
        Emulator.waitFor("levelIndex", 1, 3000);
        Emulator.waitFor("score", 1000, 1000); // level 2's points counter
        assertFalse((Boolean) Emulator.get("gameOver"));
        long frame = (Long) Emulator.get("frameCounter"); // the frame that loads the level also saves it
        for (int i = 0; i < 100 && (Long) Emulator.get("frameCounter") < frame + 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(2, Emulator.record("fpg_b", 1)[7]);
    }

    @Test
    public void lanesClampAtTheEdgesAndTheTongueTakesOnlyItsOwnLaneAndNoBomb() throws Exception {
        startLevel();
        key(Emulator.LEFT, "direction", 2);
        assertEquals(20, Emulator.getInt("playerTargetX"));
        for (int x = 42; x <= 108; x += 22) {
            step(Emulator.RIGHT, x);
        }
        key(Emulator.RIGHT, "direction", 1);
        assertEquals(108, Emulator.getInt("playerTargetX"));
        step(Emulator.LEFT, 86);
        step(Emulator.LEFT, 64);

        // A flower in the next lane stays; one in the gecko's lane is caught for 100 points.
        place(row(0, 3, 40), row(1, 2, 30));
        tongue();
        assertEquals(900, Emulator.getInt("score"));
        int[][] items = (int[][]) Emulator.get("itemTable");
        assertEquals(1, items.length);
        assertEquals(86, items[0][2]);

        // A bomb is not caught by the tongue: nothing scores and it keeps falling.
        place(row(BOMB, 2, 30));
        tongue();
        assertEquals(900, Emulator.getInt("score"));
        assertEquals(BOMB, ((int[][]) Emulator.get("itemTable"))[0][0]);
        assertEquals(3, Emulator.getInt("chainCount"));
    }

    @Test
    public void livesStopAtThreeAndTheLastOneEndsTheRoundWithoutNameEntry() throws Exception {
        startLevel();
        place(row(LIFE, 0, 40));
        tongue();
        assertEquals(0, ((int[][]) Emulator.get("itemTable")).length);
        assertEquals(3, Emulator.getInt("chainCount"));
        Emulator.set("chainCount", 1);
        place(row(LIFE, 0, 40));
        tongue();
        assertEquals(2, Emulator.getInt("chainCount"));

        Emulator.set("chainCount", 1);
        place(row(BOMB, 0, 70));
        Emulator.waitFor("gameOver", true, 3000);
        assertEquals(0, Emulator.getInt("chainCount"));
        key(Emulator.FIRE, "menuState", 3); // mode 3 has no high-score table: no name entry
        key(Emulator.FIRE, "gameOver", false); // replay
        assertEquals(3, Emulator.getInt("state"));
        assertEquals(3, Emulator.getInt("chainCount"));
        assertEquals(1000, Emulator.getInt("score"));
        closeTutorial(); // level 1 is still the best reached, so the tutorial shows again

        // After level 15 the round ends instead of advancing; the second row goes back to the menu.
        Emulator.set("levelIndex", 14);
        Emulator.set("score", 100);
        place(row(1, 0, 40));
        tap(Emulator.DOWN, 2);
        Emulator.waitFor("gameOver", true, 3000);
        assertEquals(14, Emulator.getInt("levelIndex"));
        key(Emulator.FIRE, "menuState", 3);
        key(Emulator.DOWN, "menuRow", 1);
        key(Emulator.FIRE, "state", (byte) 4);
        assertEquals(1, Emulator.getInt("menuState"));
    }

    @Test
    public void theShieldUsesTheStoredOneAndLetsBombsPass() throws Exception {
        startLevel();
        assertEquals(1, Emulator.getInt("storedBonus"));
        tap(Emulator.FIRE, 16);
        assertEquals(0, Emulator.getInt("storedBonus"));
        assertTrue(Emulator.getInt("bonusTimer") > 80);
        place(row(BOMB, 0, 70));
        for (int i = 0; i < 250 && ((int[][]) Emulator.get("itemTable")).length > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, ((int[][]) Emulator.get("itemTable")).length);
        assertEquals(3, Emulator.getInt("chainCount"));

        // With none stored, the key does nothing; a caught shield item stores one (at most one).
        Emulator.waitFor("bonusTimer", 0, 5000);
        tap(Emulator.LEFT_SOFT, 16);
        assertEquals(0, Emulator.getInt("bonusTimer"));
        place(row(SHIELD, 0, 40), row(SHIELD, 0, 20));
        tongue();
        tongue();
        assertEquals(1, Emulator.getInt("storedBonus"));
        tap(Emulator.LEFT_SOFT, 16); // the left soft key starts it too
        assertEquals(0, Emulator.getInt("storedBonus"));
        assertTrue(Emulator.getInt("bonusTimer") > 80);
    }

    /** Main menu, Play, third row: mode 3's level grid. Each key is held until the game took it. */
    private static void openGrid() throws Exception {
        Emulator.start(true);
        Emulator.waitFor("state", (byte) 16, 10000);
        key(Emulator.FIRE, "menuColumn", 1);
        key(Emulator.FIRE, "state", (byte) 32);
        Emulator.waitFor("state", (byte) 4, 10000);
        // An earlier test in this JVM left these behind (releaseResources nulls the first two); a
        // phone starts a new VM after an exit.
        Emulator.set("effects", new int[0][0]);
        Emulator.set("particles", new int[0][0]);
        Emulator.set("menuState", 0);
        Emulator.waitFor("slideOffset", 0, 3000);
        key(Emulator.FIRE, "menuState", 1);
        Emulator.waitFor("slideOffset", 0, 3000);
        key(Emulator.UP, "menuRow", 2);
        key(Emulator.FIRE, "menuState", 128);
        Emulator.waitFor("slideOffset", 0, 3000);
    }

    private static void startLevel() throws Exception {
        openGrid();
        key(Emulator.FIRE, "state", (byte) 3);
        closeTutorial();
    }

    /** Pages through the first-play tutorial, then stops new items from spawning. */
    private static void closeTutorial() throws Exception {
        Emulator.waitFor("helpVisible", true, 3000);
        for (int i = 0; i < 100 && Boolean.TRUE.equals(Emulator.get("helpVisible")); i++) {
            tap(Emulator.FIRE, 16);
        }
        assertFalse((Boolean) Emulator.get("helpVisible"));
        Emulator.set("spawnTimer", 1000000);
    }

    /** Holds a key until a GameScreen static shows its effect and a fire bit is used up. */
    private static void key(int code, String field, Object value) throws Exception {
        Emulator.screen().keyPressed(code);
        int bit = code == Emulator.FIRE ? 16 : 0;
        for (int i = 0; i < 250 && (!value.equals(Emulator.get(field)) || (Emulator.getInt("keyState") & bit) != 0); i++) {
            Thread.sleep(20);
        }
        Emulator.screen().keyReleased(code);
        assertEquals(field, value, Emulator.get(field));
    }

    /** Holds a direction key until a menu has taken it, which stamps lastInputTime. */
    private static void keyTaken(int code) throws Exception {
        Emulator.screen().keyPressed(code);
        for (int i = 0; i < 250 && Emulator.get("lastInputTime").equals(0L); i++) {
            Thread.sleep(20);
        }
        boolean taken = !Emulator.get("lastInputTime").equals(0L);
        Emulator.screen().keyReleased(code);
        assertTrue("key " + code + " was not taken", taken);
    }

    /** Holds a key until the game has used and cleared its keyState bit. */
    private static void tap(int code, int bit) throws Exception {
        Emulator.screen().keyPressed(code);
        for (int i = 0; i < 250 && (Emulator.getInt("keyState") & bit) == 0; i++) {
            Thread.sleep(5);
        }
        for (int i = 0; i < 250 && (Emulator.getInt("keyState") & bit) != 0; i++) {
            Thread.sleep(20);
        }
        boolean used = (Emulator.getInt("keyState") & bit) == 0;
        Emulator.screen().keyReleased(code);
        assertTrue("key " + code + " was not used", used);
    }

    /** Steps one lane while play is running and waits until the gecko stands there. */
    private static void step(int code, int x) throws Exception {
        key(code, "playerTargetX", x);
        Emulator.waitFor("playerX", x, 3000);
    }

    /** Catches with the tongue and waits until the tongue is back. */
    private static void tongue() throws Exception {
        tap(Emulator.DOWN, 2);
        Emulator.waitFor("tongueSpeed", 0, 3000);
    }

    /** Replaces the falling items while the pause flag holds play, so no frame loop sees the swap. */
    private static void place(int[]... rows) throws Exception {
        Emulator.set("menuShown", true);
        Thread.sleep(60);
        Emulator.set("itemTable", rows);
        Emulator.set("menuShown", false);
    }

    /** An item of a kind falling straight down lane 0..4 at height y. */
    private static int[] row(int kind, int lane, int y) {
        return new int[] {kind, 20 + 22 * lane, 20 + 22 * lane, y, 0, 0, 0, 96, 0, 0};
    }
}
