package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Animation sets: loaded and cached by sprite id, and stepped through by the actors that use them. */
public class SpriteSetTest {
	@BeforeClass
	public static void start() throws Exception {
		TestGame.start();
	}

	/** A chest slot as scene.bin holds it: kind 30 at (100, 50), action 3, facing 0, four item ids. */
	private static Sprite chest() {
		SpriteSet.preload(30, 2);
		Sprite chest = Sprite.create(30, SpriteSet.getSet(30));
		chest.load(new byte[] {30, 0, 100, 0, 50, 3, 0, 1, 6, 0, 0});
		return chest;
	}

	@Test
	public void anActorLoopsThroughItsActionsFrames() {
		Sprite chest = chest();
		assertEquals(6, chest.frameCount);
		for (int i = 1; i < 6; i++) {
			chest.advanceFrame();
			assertEquals(i, chest.frameIndex);
		}
		assertFalse(chest.isAnimationDone());
		chest.advanceFrame();
		assertEquals(0, chest.frameIndex);
		assertTrue(chest.isAnimationDone());
		chest.setAction(0);
		assertEquals(2, chest.frameCount);
		assertFalse(chest.isAnimationDone());
	}

	@Test
	public void theLastActionIsValidAndOnePastItIsIgnored() {
		Sprite chest = chest();
		chest.setAction(79);
		assertEquals(79, chest.actionIndex);
		chest.setAction(80);
		assertEquals(79, chest.actionIndex);
		assertEquals(2, chest.frameCount);
	}

	@Test
	public void aLevelChangeKeepsPinnedAndNeededSetsAndFreesTheRest() {
		SpriteSet.preload(13, 1);
		SpriteSet.preload(12, 2);
		SpriteSet.preload(14, 2);
		// as GameScene.loadStage: the new level's kinds are set to 3, then the cache ages
		SpriteSet.setCacheState(14, 3);
		SpriteSet.ageCache();
		SpriteSet.evictUnused();
		assertNull(SpriteSet.getSet(12));
		assertTrue(SpriteSet.isLoaded(14, 2));
		assertTrue(SpriteSet.isLoaded(13, 1));
		SpriteSet.preload(12, 2);
		assertNotNull(SpriteSet.getSet(12));
	}
}
