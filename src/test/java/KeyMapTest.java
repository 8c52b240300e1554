/*
 * Checks KeyMap.toGameKey without the emulator: arrow UP and digit 2 both give 1, FIRE and 5 give
 * 8, and 'a' gives 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyMapTest {
    @Test
    public void phoneKeysBecomeGameKeys() {
        assertEquals(1, KeyMap.toGameKey(-1));
        assertEquals(8, KeyMap.toGameKey(-5));
        assertEquals(KeyMap.SOFT_LEFT, KeyMap.toGameKey(-6));
        assertEquals(1, KeyMap.toGameKey('2'));
        assertEquals(8, KeyMap.toGameKey('5'));
        assertEquals(6, KeyMap.toGameKey('8'));
        assertEquals(51, KeyMap.toGameKey('3'));
        assertEquals(0, KeyMap.toGameKey('a'));
    }
}
