package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

/** A save archive written from level 0 and read back through a freshly opened slot. */
public class SaveSlotTest {
	private static final String NAME = "SaveSlotTest";

	/** Level 0 in play with an empty record store for the archive. */
	private static PlayerSprite playLevel0() throws Exception {
		PlayerTest.play();
		try {
			RecordStore.deleteRecordStore(NAME);
		} catch (RecordStoreException e) {
		}
		return Sprite.sharedInstance;
	}

	@Test
	public void savedGameLoadsBackFromAFreshSlot() throws Exception {
		PlayerSprite player = playLevel0();
		SaveSlot slot = SaveSlot.open(NAME, 3072);
		assertFalse(slot.hasData());
		// the elder's quest, handed out as the script's opcode 5 does
		GameScene.taskManager.sendTaskEvent(3, 0, 1, 1, 0, 0, 0, 0, 0, "消灭一只山妖。", "除妖", null,
				(PatrolSprite) GameScene.actors[3]);
		player.money[0] = 123;
		player.addItem(3, 0, 2);
		GameScreen2.setPlayTime(2, 30);
		slot.refresh(1);

		player.resetState();
		GameScreen2.level = 5;
		GameScreen2.setPlayTime(0, 0);
		SaveSlot fresh = SaveSlot.open(NAME, 3072);
		assertTrue(fresh.hasData());
		assertEquals(2, fresh.hours);
		assertEquals(30, fresh.minutes);
		fresh.load(0);
		assertEquals(0, GameScreen2.level);
		assertEquals(2, GameScreen2.getPlayHours());
		assertEquals(123, player.money[0]);
		assertEquals(2, player.countItem(3, 0));
		assertTrue(player.quests[0].isCounter());
		assertEquals("除妖", player.quests[0].title);
	}

	/** 90 s of play, a save, 30 s more and a save again: the second save holds 2 minutes. */
	@Test
	public void playTimeKeepsTheSecondsPastTheLastWholeMinute() throws Exception {
		playLevel0();
		SaveSlot slot = SaveSlot.open(NAME, 3072);
		GameScreen2.setPlayTime(0, 0);
		Field lastCheck = GameScreen2.class.getDeclaredField("lastTimeCheck");
		lastCheck.setAccessible(true);
		lastCheck.setLong(null, lastCheck.getLong(null) - 90000);
		slot.refresh(1);
		assertEquals(1, slot.minutes);
		lastCheck.setLong(null, lastCheck.getLong(null) - 30000);
		slot.refresh(1);
		assertEquals(2, slot.minutes);
	}

	@Test
	public void finishedQuestsLoadBackWithTheirGiversMarked() throws Exception {
		PlayerSprite player = playLevel0();
		PatrolSprite elder = (PatrolSprite) GameScene.actors[3];
		PatrolSprite villager = (PatrolSprite) GameScene.actors[9];
		// the elder's quest is done once given (kind 4); the villager's two potions are in the bag
		player.addItem(3, 0, 2);
		GameScene.taskManager.sendTaskEvent(4, 0, 0, 0, 0, 0, 0, 0, 0, "去见村民。", "传话", null, elder);
		GameScene.taskManager.sendTaskEvent(0, 3, 0, 2, 29, 0, 0, 0, 0, "找来两颗回血丹。", "寻药", null, villager);
		SaveSlot.open(NAME, 3072).refresh(1);
		elder.clearFlags();
		villager.clearFlags();
		SaveSlot.open(NAME, 3072).load(0);
		assertTrue(player.quests[1].finished);
		assertTrue(elder.questFinished);
		assertTrue(villager.questFinished);
	}

	@Test
	public void savingAgainOverwritesTheArchive() throws Exception {
		PlayerSprite player = playLevel0();
		SaveSlot slot = SaveSlot.open(NAME, 3072);
		player.money[0] = 10;
		slot.refresh(1);
		player.money[0] = 20;
		slot.refresh(1);
		player.money[0] = 0;
		SaveSlot.open(NAME, 3072).load(0);
		assertEquals(20, player.money[0]);
	}
}
