package unnamed;

import static org.junit.Assert.assertEquals;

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
		return get(GameCanvas.class, name, null);
	}

	static Object get(Class owner, String name, Object target) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	static void set(String name, Object value) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * A new game on level 0, reached as a player reaches it: the loading bar (the logos are
	 * skipped), the sound prompt, "new game" on the main menu, 0 to skip the intro, and a key
	 * once the level has loaded, then the opening scene paged through. Frames are painted here,
	 * one a key.
	 */
	static GameScreen newGame() throws Exception {
		// a new game starts from the main menu, where no dialog is open; an earlier test of the
		// same class may have ended inside one
		GameScene.menuOpen = false;
		GameScene.choiceOpen = false;
		TaskHandler.dialogOpen = false;
		GameScreen screen = soundPrompt();
		press(screen, -5);
		press(screen, -5);
		if (GameScreen2.state == 16) {
			press(screen, -7);
		}
		press(screen, '0');
		enterLevel(screen);
		// level 0 opens with a scene: its dialogs are paged with fire until the scene ends
		for (int i = 0; i < 40 && Sprite.sharedInstance.isSceneRunning(); i++) {
			if (GameScene.menuOpen) {
				press(screen, -5);
			} else {
				paint(screen);
			}
		}
		return screen;
	}

	/**
	 * The sound prompt after the loading bar (the logos are skipped). The first frame, the
	 * splash's, opens the save slots.
	 */
	static GameScreen soundPrompt() throws Exception {
		GameScreen screen = new GameScreen(start());
		paint(screen);
		GameScreen2.state = 1;
		GameScene.loadingStep = 0;
		for (int i = 0; i < 50 && GameScreen2.state == 1; i++) {
			paint(screen);
		}
		return screen;
	}

	/** The level loading screen (state 12) painted to its end, then a key to enter the level. */
	static void enterLevel(GameScreen screen) {
		for (int i = 0; i < 50 && GameScene.loadingStep < 5; i++) {
			paint(screen);
		}
		press(screen, -5);
	}

	/** The player steps next to the NPC in slot and presses fire, which starts its script. */
	static void talkTo(GameScreen screen, int slot) {
		Sprite npc = GameScene.actors[slot];
		Sprite.sharedInstance.posX = npc.posX + (10 << 10);
		Sprite.sharedInstance.posY = npc.posY;
		paint(screen);
		press(screen, -5);
		paint(screen);
	}

	/** Talks to the NPC in slot, pages its lines up to its choice and takes the first entry. */
	static void acceptChoice(GameScreen screen, int slot) {
		talkTo(screen, slot);
		for (int i = 0; i < 5 && !GameScene.choiceOpen; i++) {
			press(screen, -5);
			paint(screen);
		}
		press(screen, -5);
		paint(screen);
	}

	/** Moves the open choice's cursor right from the first entry, takes the entry and checks the state it opens. */
	static void choose(GameScreen screen, int choice, int state) {
		for (int i = 0; i < choice; i++) {
			press(screen, -4);
		}
		press(screen, -5);
		assertEquals(state, GameScreen2.state);
	}

	/** A key held over one frame, as the frame loop sees it. */
	static void press(GameScreen screen, int keyCode) {
		screen.keyPressed(keyCode);
		paint(screen);
		screen.keyReleased(keyCode);
	}

	/** Draws one game frame into an off-screen image, as the frame loop's repaint does. */
	static Graphics paint(GameScreen screen) {
		Graphics g = frame.getGraphics();
		screen.paint(g);
		return g;
	}
}
