import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartPagesLeadToMainMenuWithStoresWritten() throws Exception {
        Emulator.startToMenu();
        assertEquals(4, Emulator.getInt("state"));
        assertEquals(0, Emulator.getInt("menuState"));
        assertEquals(1, Emulator.getInt("menuRow"));
        byte[] options = Emulator.record("fpg_o", 1);
        assertEquals(10, options.length);
        assertEquals(0, options[8]);
        assertEquals(0, options[9]);
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 1, 1}, Emulator.record("fpg_b", 1));
        assertEquals(72, Emulator.record("fpg_h1", 1).length);
        assertEquals(18, Emulator.record("fpg_h2", 30).length);
        assertEquals(15, Emulator.record("fpg_h3", 15).length);
        assertTrue(Emulator.storeExists("fpg_ht_d"));
    }
}
