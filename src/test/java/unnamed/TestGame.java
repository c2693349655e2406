package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.sinaflying.engine.GameMIDlet;

/**
 * Test helper. Starts MicroEmulator headless once with this MIDlet, so that lcdui and rms work,
 * and puts GameCanvas into the state that a passed integrity check leaves: activation 1, elapsed
 * as after the splash, and check values that match their stored hashes. No key is made: the
 * values are a test string and the stored hashes are set to that string's hash.
 */
public class TestGame extends GameMIDlet {
	static TestGame midlet;
	static Image frame;

	protected void startApp() {
		midlet = this;
	}

	static synchronized TestGame start() throws Exception {
		if (midlet == null) {
			org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", TestGame.class.getName()});
			for (int i = 0; midlet == null && i < 200; i++) {
				Thread.sleep(20);
			}
			frame = Image.createImage(176, 220);
			passCheck();
		}
		return midlet;
	}

	static void passCheck() throws Exception {
		set("midlet", midlet);
		set("activation", new Integer(1));
		set("elapsed", new Long(2048));
		String[] values = (String[]) get("checkValues");
		for (int i = 0; i < values.length; i++) {
			values[i] = "test";
		}
		Method hash = GameCanvas.class.getDeclaredMethod("hashString", new Class[] {String.class});
		hash.setAccessible(true);
		long expected = ((Integer) hash.invoke(null, new Object[] {"test"})).intValue() - 2048L;
		set("expectedHash7", new Long(expected));
		set("expectedHash14", new Integer((int) expected));
		set("expectedHash15", new Long(expected));
	}

	static Object get(String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void set(String name, Object value) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Draws one game frame into an off-screen image, as the frame loop's repaint does. */
	static Graphics paint(GameScreen screen) {
		Graphics g = frame.getGraphics();
		screen.paint(g);
		return g;
	}
}
