package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * NPC task scripts: task.bin read by TaskHandler, blocks of lines read by ScriptReader and run by
 * ScriptRunner one step per frame. The rule tests build their scripts in task.bin's line format
 * and run them with level 0's handler; line 12 (7, v) sets the player's phase to v and is done at
 * once, line 22 (3, n) shakes the screen and is done on the n-th step after it starts.
 */
public class ScriptTest {
	private GameScreen screen;
	private Screen elder;

	@Before
	public void newGame() throws Exception {
		screen = TestGame.newGame();
		elder = (Screen) GameScene.actors[3];
	}

	private void press(int keyCode) {
		TestGame.press(screen, keyCode);
	}

	@Test
	public void theEldersTaskShowsHisLinesAndReplaysWhenDone() {
		TestGame.talkTo(screen, 3);
		assertTrue(GameScene.menuOpen);
		assertEquals("村长", RandomSource.title);
		assertEquals("最近山里的怪物常来村子捣乱。", RandomSource.text);
		// fire closes the line and the next one, a choice, opens
		press(-5);
		TestGame.paint(screen);
		assertEquals("你能帮我消灭一只怪物吗？", RandomSource.text);
		// declining ends the block; talking again replays it from the start
		press(-4);
		press(-5);
		TestGame.paint(screen);
		assertFalse(GameScene.choiceOpen);
		TestGame.talkTo(screen, 3);
		assertEquals("最近山里的怪物常来村子捣乱。", RandomSource.text);
	}

	@Test
	public void aWaitingLineHoldsTheBlockWhichThenStaysDoneUnlessRepeatable() throws Exception {
		ScriptRunner once = script(0, new byte[][] {phase(1), shake(2), phase(2)});
		assertFalse(once.step(elder));
		assertEquals(1, Sprite.sharedInstance.phase);
		Sprite.sharedInstance.phase = 0;
		assertFalse(once.step(elder));
		assertEquals(0, Sprite.sharedInstance.phase);
		assertTrue(once.step(elder));
		assertEquals(2, Sprite.sharedInstance.phase);
		Sprite.sharedInstance.phase = 0;
		assertTrue(once.step(elder));
		assertEquals(0, Sprite.sharedInstance.phase);
		ScriptRunner again = script(1, new byte[][] {phase(3)});
		assertTrue(again.step(elder));
		Sprite.sharedInstance.phase = 0;
		assertTrue(again.step(elder));
		assertEquals(3, Sprite.sharedInstance.phase);
	}

	@Test
	public void anEndMarkBeforeTheCountEndsTheBlock() throws Exception {
		// a block of 3 lines that ends after its first
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(new byte[] {0, 3, 1, 0, 3, 0});
		bytes.write(phase(4));
		bytes.write(116);
		ScriptRunner runner = new ScriptRunner(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), GameScene.taskManager);
		assertEquals(1, runner.blocks[0].entries.size());
		assertTrue(runner.step(elder));
		assertEquals(4, Sprite.sharedInstance.phase);
	}

	@Test
	public void aFailedQuestTestSkipsItsLinesAndAnyOtherTestWaits() throws Exception {
		// no quest 1 is finished: the test fails once, its lines are skipped and the block goes on
		assertTrue(script(0, new byte[][] {test("完成任务", 4, 1, 1, phase(5)), phase(6)}).step(elder));
		assertEquals(6, Sprite.sharedInstance.phase);
		// "x" is the player's x: the test is retried on every step until the player passes x + 1
		int x = Sprite.sharedInstance.posX >> 10;
		ScriptRunner waiting = script(0, new byte[][] {test("x", 0, x + 1, 0, phase(7))});
		assertFalse(waiting.step(elder));
		assertFalse(waiting.step(elder));
		Sprite.sharedInstance.posX = x + 2 << 10;
		assertTrue(waiting.step(elder));
		assertEquals(7, Sprite.sharedInstance.phase);
	}

	@Test
	public void testCodesCompareThePlayersXWithTheTarget() throws Exception {
		// {code, target - x, passes}: 0 >, 1 <, 2 >=, 3 <=, 4 ==, 5 !=, others never
		int[][] cases = {{0, -1, 1}, {0, 0, 0}, {1, 1, 1}, {1, 0, 0}, {2, 0, 1}, {2, 1, 0},
				{3, 0, 1}, {3, -1, 0}, {4, 0, 1}, {4, 1, 0}, {5, 1, 1}, {5, 0, 0}, {6, 0, 0}};
		int x = Sprite.sharedInstance.posX >> 10;
		for (int i = 0; i < cases.length; i++) {
			ScriptRunner runner = script(0, new byte[][] {test("x", cases[i][0], x + cases[i][1], 0, new byte[0])});
			assertEquals("case " + i, cases[i][2] == 1, runner.step(elder));
		}
	}

	@Test
	public void aGroupRunsItsLinesSideBySideUntilAllAreDone() throws Exception {
		ByteArrayOutputStream group = new ByteArrayOutputStream();
		group.write(14);
		group.write(shake(2));
		group.write(phase(8));
		group.write(15);
		ScriptRunner runner = script(1, new byte[][] {group.toByteArray()});
		assertFalse(runner.step(elder));
		assertEquals(8, Sprite.sharedInstance.phase);
		Sprite.sharedInstance.phase = 0;
		assertFalse(runner.step(elder));
		assertEquals(0, Sprite.sharedInstance.phase);
		assertTrue(runner.step(elder));
		assertFalse(runner.step(elder));
		assertEquals(8, Sprite.sharedInstance.phase);
	}

	@Test
	public void aCameraMoveToTheMapsCornerIsDoneWhereTheCameraStops() {
		// level 0 is 352 x 320 px: the camera stops at 175, 99, and the line is retried each frame
		boolean done = false;
		for (int i = 0; i < 20 && !done; i++) {
			TestGame.paint(screen);
			done = GameScene.taskManager.moveCameraTo(352, 320);
		}
		assertTrue(done);
		assertEquals(175, screen.cameraX >> 10);
		assertEquals(99, screen.cameraY >> 10);
	}

	@Test
	public void aMusicLineReadsItsTrackAndLoopCountAndTheNextLineRuns() throws Exception {
		// line 19 (track, loops) plays a track, -1 looping it for ever
		ScriptRunner runner = script(0, new byte[][] {line(19, new int[] {0, -1}, "bb"), phase(9)});
		assertEquals("-1", ((ScriptLine) runner.blocks[0].entries.elementAt(0)).getArg(1));
		assertTrue(runner.step(elder));
		assertEquals(9, Sprite.sharedInstance.phase);
	}

	/** One task of one block, as task.bin holds it: skipped byte, owner, block count, then the block. */
	private static ScriptRunner script(int repeatable, byte[][] lines) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] {0, 3, 1});
		out.writeShort(lines.length);
		out.write(repeatable);
		for (int i = 0; i < lines.length; i++) {
			out.write(lines[i]);
		}
		out.write(116);
		return new ScriptRunner(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), GameScene.taskManager);
	}

	private static byte[] phase(int value) throws Exception {
		return line(12, new int[] {7, value, 0, 0, 0}, "bhhhh");
	}

	private static byte[] shake(int steps) throws Exception {
		return line(22, new int[] {3, steps, 0, 0}, "hhhh");
	}

	/** Line 16: id, code, target, argument, the lines to run once it passes, and line 15 to end them. */
	private static byte[] test(String id, int code, int target, int argument, byte[] child) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(16);
		byte[] name = id.getBytes("UTF-8");
		out.write(name.length);
		out.write(name);
		out.write(code);
		out.writeShort(target);
		out.writeShort(argument);
		out.write(child);
		out.write(15);
		return bytes.toByteArray();
	}

	/** An opcode and its fields, b a byte and h a short. */
	private static byte[] line(int opcode, int[] fields, String types) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(opcode);
		for (int i = 0; i < fields.length; i++) {
			if (types.charAt(i) == 'b') {
				out.write(fields[i]);
			} else {
				out.writeShort(fields[i]);
			}
		}
		return bytes.toByteArray();
	}
}
