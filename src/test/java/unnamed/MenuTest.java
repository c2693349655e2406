package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.After;
import org.junit.Test;

/**
 * The main menu's rows played with keys: continue (the archive list or the 'no saves' notice),
 * options (the volume), help and about (text pages); the cheat code on the sound prompt; and the
 * pause screen that hiding the game opens.
 */
public class MenuTest {
	private static final String[] SLOTS = {"KillGodA1.0", "KillGodB1.0", "KillGodC1.0"};

	/** The main menu on the given row, reached from the sound prompt. */
	private static GameScreen menu(int row) throws Exception {
		GameScreen screen = TestGame.soundPrompt();
		TestGame.press(screen, -5);
		assertEquals(2, GameScreen2.state);
		for (int i = 0; i < row; i++) {
			TestGame.press(screen, -2);
		}
		return screen;
	}

	/** No archive in any of the three record stores. */
	private static void deleteSaves() throws Exception {
		TestGame.start();
		for (int i = 0; i < SLOTS.length; i++) {
			try {
				RecordStore.deleteRecordStore(SLOTS[i]);
			} catch (RecordStoreException e) {
			}
		}
	}

	/** The cheat and the sound stay on for the JVM once turned on; later tests start without them. */
	@After
	public void cheatAndSoundOff() {
		GameScreen2.cheatEnabled = false;
		GameScreen2.soundOn = false;
	}

	@Test
	public void continueWithoutSavesShowsTheNotice() throws Exception {
		deleteSaves();
		GameScreen screen = menu(1);
		TestGame.press(screen, -5);
		assertEquals(15, GameScreen2.state);
		TestGame.press(screen, -7);
		assertEquals(2, GameScreen2.state);
	}

	@Test
	public void continueLoadsTheSavedArchive() throws Exception {
		deleteSaves();
		TestGame.newGame();
		Sprite.sharedInstance.money[0] = 123;
		SaveSlot.open(SLOTS[0], 3072).refresh(1);
		Sprite.sharedInstance.money[0] = 0;

		GameScreen screen = menu(1);
		TestGame.press(screen, -5);
		assertEquals(23, GameScreen2.state);
		// the first press arms the slot under the cursor, the second loads it
		TestGame.press(screen, -5);
		assertEquals(23, GameScreen2.state);
		TestGame.press(screen, -5);
		assertEquals(12, GameScreen2.state);
		TestGame.enterLevel(screen);
		assertEquals(8, GameScreen2.state);
		assertEquals(123, Sprite.sharedInstance.money[0]);
	}

	@Test
	public void optionsKeepTheNewVolumeOnFireAndTheOldOneOnBack() throws Exception {
		GameScreen screen = menu(2);
		int volume = GameCanvas.volume;
		TestGame.press(screen, -5);
		assertEquals(25, GameScreen2.state);
		TestGame.press(screen, -4);
		TestGame.press(screen, -5);
		assertEquals(2, GameScreen2.state);
		assertEquals(volume + 14, GameCanvas.volume);

		TestGame.press(screen, -5);
		TestGame.press(screen, -4);
		TestGame.press(screen, -4);
		assertEquals(volume + 42, GameCanvas.volume);
		TestGame.press(screen, -7);
		assertEquals(2, GameScreen2.state);
		assertEquals(volume + 14, GameCanvas.volume);
	}

	@Test
	public void helpTurnsItsTwoPagesAndAboutShows() throws Exception {
		GameScreen screen = menu(3);
		TestGame.press(screen, -5);
		assertEquals(5, GameScreen2.state);
		assertEquals(new Integer(1), TestGame.get(GameScreen2.class, "pageNumber", null));
		TestGame.press(screen, -4);
		TestGame.press(screen, -4);
		assertEquals(new Integer(2), TestGame.get(GameScreen2.class, "pageNumber", null));
		TestGame.press(screen, -7);
		assertEquals(2, GameScreen2.state);

		TestGame.press(screen, -2);
		TestGame.press(screen, -5);
		assertEquals(6, GameScreen2.state);
		// the about text fits one page
		TestGame.press(screen, -4);
		assertEquals(new Integer(1), TestGame.get(GameScreen2.class, "pageNumber", null));
	}

	@Test
	public void cheatCodeOnTheSoundPromptOpensTheLevelSelect() throws Exception {
		GameScreen screen = TestGame.soundPrompt();
		int[] code = {'1', '9', '1', '9', '0', '0'};
		for (int i = 0; i < code.length; i++) {
			TestGame.press(screen, code[i]);
		}
		assertEquals(11, GameScreen2.state);
		TestGame.press(screen, -4);
		TestGame.press(screen, -5);
		assertEquals(12, GameScreen2.state);
		TestGame.enterLevel(screen);
		assertEquals(8, GameScreen2.state);
		assertEquals(1, GameScene.currentLevelId);
	}

	@Test
	public void hidingTheGamePausesItUntilTheRightSoftKey() throws Exception {
		GameScreen screen = TestGame.newGame();
		assertEquals(8, GameScreen2.state);
		screen.hideNotify();
		TestGame.press(screen, -5);
		assertEquals(32, GameScreen2.state);
		// hidden again while paused, it still resumes into the level
		screen.hideNotify();
		TestGame.press(screen, -7);
		assertEquals(8, GameScreen2.state);
	}

	@Test
	public void resumingInTheMainMenuPlaysTheMenuTrack() throws Exception {
		// the volume raised on the sound prompt turns the sound on
		GameScreen screen = TestGame.soundPrompt();
		TestGame.press(screen, -4);
		TestGame.press(screen, -5);
		assertTrue(GameScreen2.soundOn);
		// a pack of the tracks 0 to 7 only: the level's track 4 plays, the menu's track 8 does not
		SoundManager sound = new SoundManager("/res/sound.bin", 8);
		GameScreen2.soundManager = sound;
		screen.hideNotify();
		TestGame.press(screen, -7);
		assertEquals(2, GameScreen2.state);
		assertNull(TestGame.get(SoundManager.class, "player", sound));
	}
}
