package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The cheat code entered on the sound prompt: key masks become digits, six digits make a code. */
public class CheatCodeTest {
	private static void push(int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			CheatCode.pushKey(keys[i]);
		}
	}

	@Test
	public void debugCodeMatchesOnceAndClears() {
		CheatCode.start();
		// '1' '9' '1' '9' '0' '0' is 191900, the code at position 0 (debug level select).
		push(new int[] {256, 32768, 256, 32768, 128, 128});
		assertEquals(0, CheatCode.matchCode());
		assertEquals(-1, CheatCode.matchCode());
	}

	@Test
	public void unmappedKeysAndWrongCodesDoNotMatch() {
		CheatCode.start();
		assertFalse(CheatCode.pushKey(16));
		assertFalse(CheatCode.pushKey(1));
		push(new int[] {256, 256, 256, 256, 256, 256});
		assertEquals(-1, CheatCode.matchCode());
	}
}
