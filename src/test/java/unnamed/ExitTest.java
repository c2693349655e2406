package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.microemu.MIDletBridge;

import org.junit.Test;

/**
 * Exit, the main menu's last row: the MIDlet is destroyed, so the emulator drops its context.
 * In a class of its own, as no test can run after it.
 */
public class ExitTest {
	@Test
	public void exitDestroysTheMidlet() throws Exception {
		GameScreen screen = TestGame.soundPrompt();
		TestGame.press(screen, -5);
		assertNotNull(MIDletBridge.getMIDletContext(TestGame.midlet));
		// up from the first row wraps to the last
		TestGame.press(screen, -1);
		TestGame.press(screen, -5);
		assertNull(MIDletBridge.getMIDletContext(TestGame.midlet));
	}
}
