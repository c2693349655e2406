package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The player, kind 0, the one sprite held in Sprite.sharedInstance. It reads the held key from
 * GameScreen, walks, fights and casts, and keeps what the player owns: money, the bag, equipment,
 * attributes, skills and quests. Bag and equipment cells are longs packed field by field (see
 * getField); 0 is an empty cell.
 */
public final class PlayerSprite extends MovingSprite implements Screen {
	// key bits of GameScreen.keyPressed
	private static final int KEY_LEFT = 1, KEY_RIGHT = 2, KEY_UP = 4, KEY_DOWN = 8, KEY_FIRE = 16;
	private static final int KEY_STAR = 32, KEY_POUND = 64, KEY_0 = 128, KEY_1 = 256, KEY_3 = 1024;
	private static final int KEY_7 = 8192, KEY_9 = 32768;
	// cell fields: 0 id, 1 count, 2 kind, 3 quality, 4 spare, 5 sockets, 6..8 gems (id, 0 = none)
	private static final int[] FIELD_SHIFTS = {0, 8, 16, 20, 28, 32, 36, 44, 52};
	private static final int[] FIELD_BITS = {8, 8, 4, 8, 4, 4, 8, 8, 8};
	private static final int STACK_LIMIT = 99;
	// the skills shown on the skill bar, in the order GameScene draws them
	private static final int[] BAR_SKILLS = {8, 9, 10, 11, 12, 17, 18, 19, 20, 21, 26, 27, 28, 29, 30, 31, 32, 33};
	public static String[] attrNames = {"力量", "根骨", "身法"};

	public int[] money = new int[1];
	public long[] bagItems = new long[42];
	public long[] equipSlots = new long[5];
	/** [0..2] the three attributes, [3] the points not yet spent. */
	public int[] attributes = new int[4];
	public int[] pointAlloc = new int[3];
	/** Rows of the status page: max HP, max MP, attack, defense, crit, resist, luck. */
	public int[] stats = new int[7];
	public int[] bonuses = new int[7];
	public int playerLevel;
	public int mp;
	public int exp;
	public int expMax;
	public int luck;
	public boolean[] skills = new boolean[35];
	public int[] learnCounts = new int[35];
	public String[] skillNames;
	public String[] hints;
	/** Per skill: tab, base skill, times learnable, money, three attribute needs, MP cost. */
	private int[][] skillTable;
	/** Buff timers by skill: 8..12 run 240 frames, 17..21 run 480. */
	public int[] buffTimers = new int[35];
	public boolean[] slotHasGauge = new boolean[35];
	public int[] slotGauge = new int[35];
	public int selectedSlot = -1;
	public int hpPotionTimer;
	public int mpPotionTimer;
	public int[] barPixels = new int[22 * 22];
	public int cooldownTime;
	public GameEvent[] quests = new GameEvent[6];
	public boolean questAccepted;
	public boolean busy;
	public boolean moving;
	public boolean pendingSave;
	public boolean defeated;
	public boolean pitDeath;
	public boolean panelOpen;
	public boolean lightningRunning;
	public boolean lightningStruck;
	public int pendingActions;
	public int storyStep;
	public int killCount;
	public int killTotal;
	public int pickCount;
	public boolean cheatLocked;
	public int phase;
	public int musicId;
	public int reach;
	public int settling;

	private int comboStep;
	private boolean comboQueued;
	private boolean fireHeld;
	private int fireFrames;
	private boolean firePressed;
	private int lastKey;
	private int hideTimer;
	private boolean onSavePoint;
	private PatrolSprite nearPatrol;
	private Vector enemies = new Vector(4);
	private int sceneAction = -1;
	private Vector actionQueue = new Vector(4);
	/** Marks for quest givers, keyed level << 8 | layer: 1 quest finished, 2 quest handed out. */
	private Hashtable actorFlags = new Hashtable();
	/** Task indices set for levels not loaded yet: {level, layer, index}. */
	private Vector taskParams = new Vector(4);
	private ScriptRunner[] tasks;
	/** The level's scene script (a task owned by slot 0); it runs while a scene runs and ends it. */
	private ScriptRunner scene;
	private String[] messageTexts = new String[4];
	private int[] messageTimers = new int[4];
	private int[] messageColors = new int[4];
	private boolean[] messageRising = new boolean[4];

	public PlayerSprite(int type, SpriteSet set) {
		super(type, set);
		speedUnit = 3072;
		for (int i = 0; i < barPixels.length; ++i) {
			barPixels[i] = 0x80FFFFFF;
		}
	}

	// ---------------------------------------------------------------- new game, stage, scene

	/**
	 * Starts a new game: level 1, no belongings, full health.
	 */
	public final void resetState() {
		loadTables();
		playerLevel = 1;
		exp = 0;
		expMax = expToNext();
		money[0] = 0;
		for (int i = 0; i < bagItems.length; ++i) {
			bagItems[i] = 0L;
		}
		for (int i = 0; i < equipSlots.length; ++i) {
			equipSlots[i] = 0L;
		}
		attributes[0] = attributes[1] = attributes[2] = 5;
		attributes[3] = 0;
		for (int i = 0; i < 35; ++i) {
			skills[i] = false;
			learnCounts[i] = 0;
			buffTimers[i] = 0;
			slotGauge[i] = 0;
			slotHasGauge[i] = false;
		}
		for (int i = 0; i < quests.length; ++i) {
			quests[i] = null;
		}
		actorFlags.clear();
		taskParams.removeAllElements();
		selectedSlot = -1;
		cooldownTime = 0;
		lightningStruck = false;
		storyStep = 0;
		pendingSave = false;
		questAccepted = false;
		recalculate(true);
	}

	/**
	 * Puts the player back on its start point of the stage and applies the quest-giver marks
	 * recorded for this level.
	 */
	public final void loadStage(int level) {
		posX = startX;
		posY = startY;
		resetView();
		defeated = false;
		pitDeath = false;
		nearPatrol = null;
		enemies.removeAllElements();
		for (Enumeration e = actorFlags.keys(); e.hasMoreElements();) {
			Integer key = (Integer) e.nextElement();
			if (key.intValue() >> 8 == level) {
				Sprite actor = world.getActor(key.intValue() & 255);
				if (actor instanceof PatrolSprite) {
					int flag = ((Integer) actorFlags.get(key)).intValue();
					((PatrolSprite) actor).questFinished = flag == 1;
					((PatrolSprite) actor).questActive = flag == 2;
				}
			}
		}
	}

	public final void setFacing(int facing) {
		setAnimation(0, facing);
	}

	/**
	 * Stops the player where it stands, facing the same way; also as the screen fades for a stage
	 * reload.
	 */
	public final void resetView() {
		idle();
		setAnimation(0, facing);
	}

	/**
	 * Starts scene action n, or queues it while another runs. -1 ends the running one and starts
	 * the next queued.
	 */
	public final void dispatchAction(int action) {
		if (action < 0) {
			sceneAction = -1;
			if (actionQueue.size() > 0) {
				sceneAction = ((Integer) actionQueue.elementAt(0)).intValue();
				actionQueue.removeElementAt(0);
			}
			pendingActions = actionQueue.size();
			return;
		}
		if (sceneAction >= 0) {
			actionQueue.addElement(new Integer(action));
			pendingActions = actionQueue.size();
			return;
		}
		sceneAction = action;
		resetView();
	}

	public final void clearQueue() {
		actionQueue.removeAllElements();
		pendingActions = 0;
		sceneAction = -1;
	}

	public final boolean isSceneRunning() {
		return sceneAction >= 0;
	}

	public final ScriptRunner getTask() {
		return scene;
	}

	public final void setTask(ScriptRunner task) {
		scene = task;
	}

	/**
	 * Script command: 0 ends the running scene, any other value starts one.
	 */
	public final void setSceneMode(int mode) {
		dispatchAction(mode == 0 ? -1 : mode);
	}

	/**
	 * Script command: a value other than 0 starts the lightning strike that GameScene draws.
	 */
	public final void startLightning(int value) {
		if (value != 0) {
			GameScene.curtainFrame = 0;
			lightningRunning = true;
		}
	}

	public final void setSoundId(int track) {
		if (GameScreen2.soundOn && GameScreen2.soundManager != null) {
			GameScreen2.soundManager.play(track, -1);
		}
	}

	public final void pauseActors() {
		for (int i = 0; i < GameScene.actors.length; ++i) {
			if (GameScene.actors[i] instanceof Hero) {
				((Hero) GameScene.actors[i]).idle();
				GameScene.actors[i].velocityX = 0;
				GameScene.actors[i].velocityY = 0;
			}
		}
		resetView();
	}

	public final boolean isDialogOpen() {
		return GameScene.menuOpen;
	}

	public final boolean isMenuOpen() {
		return panelOpen;
	}

	public final boolean hasPendingDialog() {
		return isSceneRunning() || GameScene.menuOpen || GameScene.choiceOpen;
	}

	public final boolean isTransitioning() {
		return GameScene.fadeRequested || defeated;
	}

	/**
	 * "Fight" was chosen in a choice dialog: the dialog's id starts that scene action.
	 */
	public final void confirmAction(int dialogId) {
		dispatchAction(dialogId);
	}

	// ---------------------------------------------------------------- tasks and quest givers

	public final void setTasks(int level, ScriptRunner[] list) {
		tasks = list;
		scene = null;
		for (int i = taskParams.size() - 1; i >= 0; --i) {
			int[] p = (int[]) taskParams.elementAt(i);
			if (p[0] == level) {
				for (int j = 0; j < list.length; ++j) {
					if (list[j].owner == p[1]) {
						list[j].index = p[2];
					}
				}
				taskParams.removeElementAt(i);
			}
		}
	}

	/**
	 * Sets the task index of the actor on layer of another level: in its saved table when there is
	 * one, otherwise when that level's tasks are next restored.
	 */
	public final void setTaskParam(int level, int layer, int index) {
		for (int i = 0; i < TaskHandler.savedTasks.size(); ++i) {
			PairTable table = (PairTable) TaskHandler.savedTasks.elementAt(i);
			if (table.level == level) {
				for (int j = 0; j < table.pairs.length; ++j) {
					if (table.pairs[j][0] == layer) {
						table.pairs[j][1] = index;
					}
				}
				return;
			}
		}
		taskParams.addElement(new int[] {level, layer, index});
	}

	/**
	 * Marks the quest giver on layer of level: 0 clears, 1 quest finished, 2 quest handed out.
	 */
	public final void setTaskFlag(int level, int layer, int flag) {
		actorFlags.put(new Integer(level << 8 | layer), new Integer(flag));
	}

	public final void markQuestFinished(int level, int layer) {
		setTaskFlag(level, layer, 1);
	}

	public final void markQuestGiven(int level, int layer) {
		setTaskFlag(level, layer, 2);
	}

	public final void meetPatrol(PatrolSprite patrol) {
		nearPatrol = patrol;
		for (int i = 0; i < quests.length && quests[i] != null; ++i) {
			quests[i].update(patrol);
		}
	}

	public final void leavePatrol(PatrolSprite patrol) {
		if (nearPatrol == patrol) {
			nearPatrol = null;
		}
	}

	// ---------------------------------------------------------------- quests

	/**
	 * A quest from string table 6 (text index below 29) is the main quest and takes slot 0; the
	 * others take the first free slot from 1.
	 */
	public final void addEvent(GameEvent event) {
		if (event.textIndex < 29) {
			quests[0] = event;
			return;
		}
		for (int i = 1; i < quests.length; ++i) {
			if (quests[i] == null) {
				quests[i] = event;
				return;
			}
		}
	}

	public final boolean isQuestListFull() {
		return quests[quests.length - 1] != null;
	}

	public final boolean hasMainQuest() {
		return quests[0] != null;
	}

	/**
	 * Removes quest i; side quests after it move up one slot.
	 */
	public final void deleteEntry(int index) {
		if (index == 0) {
			quests[0] = null;
			return;
		}
		for (int i = index; i < quests.length - 1; ++i) {
			quests[i] = quests[i + 1];
		}
		quests[quests.length - 1] = null;
	}

	/**
	 * Abandoning a quest puts its giver back on the task step that handed it out.
	 */
	public final void dismiss(GameEvent event) {
		actorFlags.remove(new Integer(event.giverLevel << 8 | event.giverId));
		if (event.giverLevel == GameScene.currentLevelId) {
			PatrolSprite giver = (PatrolSprite) world.getActor(event.giverId);
			giver.getTask().index = event.giverTaskIndex;
			giver.clearFlags();
		} else {
			setTaskParam(event.giverLevel, event.giverId, event.giverTaskIndex);
		}
	}

	/**
	 * True, and the quest leaves the list, when the quest with this text index is finished. A
	 * collect quest takes the items.
	 */
	public final boolean completeTask(int textIndex, Screen screen) {
		for (int i = 0; i < quests.length && (i == 0 || quests[i] != null); ++i) {
			GameEvent quest = quests[i];
			if (quest != null && quest.textIndex == textIndex) {
				if (quest.isCollect()) {
					updateProgress(quest);
				}
				if (!quest.finished) {
					return false;
				}
				if (quest.isCollect()) {
					removeItem(quest.itemType, quest.itemId, quest.itemCount);
				}
				deleteEntry(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks the givers on this level whose quests are finished.
	 */
	public final void markFinishedGivers(int level) {
		for (int i = 0; i < quests.length; ++i) {
			if (quests[i] != null && quests[i].finished && quests[i].targetLevel == level) {
				((PatrolSprite) world.getActor(quests[i].targetId)).questFinished = true;
			}
		}
	}

	private void updateProgress(GameEvent quest) {
		int count = countItem(quest.itemType, quest.itemId);
		quest.finished = count >= quest.itemCount;
		quest.progress = Math.min(count, quest.itemCount);
	}

	// ---------------------------------------------------------------- keys, movement, combat

	public final void releaseFire() {
		// A press held 15 frames or more is a charged strike once skill 5 is learned.
		if (fireHeld && fireFrames >= 15 && !busy && skills[5] && health > 0) {
			startAttack(5);
		}
		fireHeld = false;
		fireFrames = 0;
	}

	public final void releaseMove() {
		if (!busy && (action == 1 || action == 9)) {
			velocityX = 0;
			velocityY = 0;
			setAnimation(0, facing);
		}
		moving = false;
	}

	public final void idle() {
		busy = false;
		moving = false;
		comboStep = 0;
		comboQueued = false;
		velocityX = 0;
		velocityY = 0;
	}

	public final boolean isGuarding() {
		return action == 9;
	}

	public final boolean isHidden() {
		return action == 26;
	}

	public final void update() {
		advanceFrame();
		tickTimers();
		int key = camera.getHost().getKeyState();
		boolean pressed = key != lastKey;
		lastKey = key;
		// a press counts for chests and save points until the player's next update
		firePressed = false;
		if (health <= 0) {
			// dying: the knock-back of animation 33 (or the fall) plays out, then the game ends
			if (countdown-- <= 0) {
				velocityX = 0;
				velocityY = 0;
			}
		} else if (action == 16 || action == 18) {
			if (countdown-- <= 0) {
				resetView();
			}
		} else if (busy) {
			if (isAnimationDone()) {
				if (comboQueued) {
					comboQueued = false;
					startAttack(nextCombo());
				} else {
					resetView();
				}
			} else if (pressed && key == KEY_FIRE && action >= 2 && action <= 4) {
				comboQueued = true;
			}
		} else if (hideTimer > 0) {
			if (--hideTimer == 0) {
				setAnimation(0, facing);
			}
		} else if (panelOpen) {
			// only fire reaches the player while the status panel is open, and it closes the panel
			if (pressed && key == KEY_FIRE) {
				panelOpen = false;
			}
		} else if (!isDialogOpen() && !GameScene.choiceOpen && !GameScene.pauseRequested) {
			handleKey(key, pressed);
		}
		move();
	}

	private void handleKey(int key, boolean pressed) {
		if (key == KEY_FIRE) {
			if (pressed) {
				fireHeld = true;
				fireFrames = 0;
				firePressed = true;
				if (nearPatrol != null && nearPatrol.pose == 0) {
					velocityX = 0;
					velocityY = 0;
					setAnimation(0, facing);
					nearPatrol.resetState();
				} else if (moving && skills[14]) {
					startAttack(7);
				} else {
					comboStep = 0;
					startAttack(2);
				}
			} else {
				++fireFrames;
			}
			return;
		}
		int dir = directionOf(key);
		if (dir != -1) {
			if (!moving || action != 1 || facing != dir) {
				setAnimation(1, dir);
			}
			setSpeedFrom(this, speedUnit);
			moving = true;
			return;
		}
		if (moving) {
			releaseMove();
		}
		if (key == KEY_9) {
			if (action != 9) {
				setAnimation(9, facing);
			}
			return;
		} else if (action == 9) {
			setAnimation(0, facing);
		}
		if (!pressed) {
			return;
		}
		switch (key) {
			case KEY_STAR:
				drinkPotion(0);
				break;
			case KEY_POUND:
				drinkPotion(1);
				break;
			case KEY_1:
			case KEY_3:
				int count = countAvailable();
				if (count > 0) {
					selectedSlot = (selectedSlot + (key == KEY_1 ? count - 1 : 1)) % count;
				}
				break;
			case KEY_7:
				if (selectedSlot >= 0) {
					castSkill(slotSkill(selectedSlot));
				}
				break;
			case KEY_0:
				panelOpen = true;
				break;
			default:
				break;
		}
	}

	private static int directionOf(int key) {
		switch (key) {
			case KEY_LEFT:
				return Integer.MIN_VALUE;
			case KEY_RIGHT:
				return 0;
			case KEY_UP:
				return 1;
			case KEY_DOWN:
				return 2;
			default:
				return -1;
		}
	}

	/**
	 * Moves by the velocity, stopped by enemies in the way and by walls, as Hero moves.
	 */
	private void move() {
		moveDX = velocityX;
		moveDY = velocityY;
		for (int i = 0; i < GameScene.actors.length; ++i) {
			Sprite other = GameScene.actors[i];
			if (other != null && other != this && other.attached && other.isEnemyKind() && other.health > 0) {
				switch (facing) {
					case Integer.MIN_VALUE:
						bumpLeft(other);
						break;
					case 0:
						bumpRight(other);
						break;
					case 1:
						bumpUp(other);
						break;
					case 2:
						bumpDown(other);
						break;
					default:
						break;
				}
			}
		}
		if (moveDX < 0) {
			clipMoveLeft();
		} else if (moveDX > 0) {
			clipMoveRight();
		} else if (moveDY < 0) {
			clipMoveUp();
		} else if (moveDY > 0) {
			clipMoveDown();
		}
		posX += moveDX;
		posY += moveDY;
	}

	private int nextCombo() {
		if (++comboStep == 1) {
			return 3;
		}
		if (comboStep == 2) {
			return 4;
		}
		// the fourth blow needs skill 22
		if (comboStep == 3 && skills[22]) {
			return 6;
		}
		comboStep = 0;
		return 2;
	}

	private void startAttack(int animation) {
		velocityX = 0;
		velocityY = 0;
		moving = false;
		busy = true;
		setAnimation(animation, facing);
		// the dash strike carries the player forward
		if (animation == 7) {
			setSpeedFrom(this, speedUnit * 2);
		}
	}

	/**
	 * Called each frame after update (and while a scene locks input): steps the scene script while a
	 * scene runs; a defeat that has played out ends the game.
	 */
	public final void performAction() {
		if (isSceneRunning() && scene != null) {
			scene.step(this);
		}
		if (defeated && !pendingSave && countdown < 0) {
			pendingSave = true;
			camera.showGameOver();
		}
	}

	public final void paint(Graphics g, int viewX, int viewY) {
		super.paint(g, viewX, viewY);
		paintEffect(g, (posX >> 10) - viewX, (posY >> 10) - viewY - 40);
	}

	public final void warpTo(int animation, int x, int y) {
		posX = x;
		posY = y;
		setAnimation(animation, facing);
	}

	/**
	 * A chest opens when the player pressed fire next to it this frame.
	 */
	public final boolean canReceive(Sprite chest) {
		if (firePressed && inRange(chest, 16, 16)) {
			firePressed = false;
			return true;
		}
		return false;
	}

	/**
	 * The player's blow landed on an enemy.
	 */
	public final void hitEnemy(Hero enemy) {
		strike(enemy);
	}

	/**
	 * Extra effect of the player's blow from skills 0, 1 and 2: 0 adds a fifth, 1 stuns, 2 adds 10;
	 * -1 is none. Magic gets none.
	 */
	public final int rollStrike(boolean magic) {
		if (!magic) {
			for (int i = 0; i <= 2; ++i) {
				if (skills[i] && RandomSource.nextInt(100) < 5 * learnCounts[i]) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * An enemy's special blow succeeds against the player's resist.
	 */
	public final boolean rollSkill(int level) {
		return RandomSource.nextInt(100) < level * 10 - stats[5] / 10;
	}

	public final void healHp(int amount) {
		health = Math.min(health + amount, stats[0]);
	}

	public final void healMp(int amount) {
		mp = Math.min(mp + amount, stats[1]);
	}

	public final void shakeScreen(int amount) {
		GameScene.startShake(10, amount);
	}

	public final void shakeLightly() {
		GameScene.startShake(4, 1);
	}

	/**
	 * An enemy died: count it, take its experience and count it for the quests.
	 */
	public final void registerKill(Hero enemy) {
		++killCount;
		addExperience(enemy.expReward);
		for (int i = 0; i < quests.length; ++i) {
			if (quests[i] != null) {
				quests[i].update(enemy);
			}
		}
	}

	public final void onEnemyDefeated(MovingSprite enemy) {
		++killTotal;
		GameScene.startShake(10, 2);
	}

	/**
	 * The dead enemy's drop can be picked up once, while its corpse lies (pose 15).
	 */
	public final void addEnemy(Hero enemy) {
		if (!enemies.contains(enemy)) {
			enemies.addElement(enemy);
		}
	}

	public final void removeEnemy(Hero enemy) {
		if (enemy.pose != 15) {
			enemies.removeElement(enemy);
		}
	}

	public final void claimDrop(Hero enemy) {
		if (enemies.contains(enemy)) {
			enemies.removeElement(enemy);
			++pickCount;
			enemy.pickUpItem();
		}
	}

	public final void addGold(int amount) {
		money[0] += amount;
	}

	/**
	 * The player stands on a save point: health comes back once, and fire opens the save list.
	 */
	public final void standOnSavePoint() {
		if (!onSavePoint) {
			onSavePoint = true;
			health = stats[0];
			mp = stats[1];
		}
		if (firePressed) {
			firePressed = false;
			resetView();
			GameScreen2.openSaveScreen();
		}
	}

	public final void leaveSavePoint() {
		onSavePoint = false;
	}

	private void addExperience(int amount) {
		exp += amount;
		while (exp >= expMax) {
			exp -= expMax;
			++playerLevel;
			attributes[3] += 3;
			expMax = expToNext();
			recalculate(true);
			showText("等级提升！", 20, 16762738, false);
		}
	}

	private int expToNext() {
		return 20 + playerLevel * playerLevel * 10;
	}

	private void tickTimers() {
		for (int i = 0; i < 35; ++i) {
			if (buffTimers[i] > 0 && --buffTimers[i] == 0 && i >= 8 && i <= 12) {
				recalculate(false);
			}
			if (slotGauge[i] > 0 && --slotGauge[i] == 0) {
				slotHasGauge[i] = false;
			}
		}
		if (cooldownTime > 0) {
			--cooldownTime;
		}
	}

	// ---------------------------------------------------------------- skill bar and potions

	/**
	 * Skill i is on the bar when it is the highest learned level of its skill.
	 */
	public final boolean hasSlot(int skill) {
		return skills[skill] && (skill + 1 >= 35 || skillTable[skill + 1][1] != skill || !skills[skill + 1]);
	}

	public final boolean isSlotActive(int skill) {
		return buffTimers[skill] > 0;
	}

	public final int countAvailable() {
		int count = 0;
		for (int i = 0; i < BAR_SKILLS.length; ++i) {
			if (hasSlot(BAR_SKILLS[i])) {
				++count;
			}
		}
		return count;
	}

	private int slotSkill(int slot) {
		for (int i = 0; i < BAR_SKILLS.length; ++i) {
			if (hasSlot(BAR_SKILLS[i]) && slot-- == 0) {
				return BAR_SKILLS[i];
			}
		}
		return -1;
	}

	/**
	 * 8..12 raise attack for 240 frames, 17..21 drain life for 480, 26..31 cast spells around the
	 * player, 32 hides the player, 33 calls the lightning.
	 */
	private void castSkill(int skill) {
		if (skill < 0 || slotHasGauge[skill] || busy || skill == 33 && cooldownTime > 0) {
			return;
		}
		int cost = skillTable[skill][7];
		if (mp < cost) {
			showText("内力不足", 10, 16731991, false);
			return;
		}
		mp -= cost;
		slotHasGauge[skill] = true;
		slotGauge[skill] = 15;
		if (skill <= 12) {
			buffTimers[skill] = 240;
			recalculate(false);
		} else if (skill <= 21) {
			buffTimers[skill] = 480;
		} else if (skill <= 30) {
			castMagic(15);
		} else if (skill == 31) {
			castMagic(16);
		} else if (skill == 32) {
			velocityX = 0;
			velocityY = 0;
			setAnimation(26, facing);
			hideTimer = 240;
		} else {
			cooldownTime = 1260;
			startLightning(1);
		}
	}

	private void drinkPotion(int id) {
		for (int i = 0; i < bagItems.length; ++i) {
			if (bagItems[i] != 0L && getField(2, bagItems[i]) == 3 && getField(0, bagItems[i]) == id) {
				useItem(i, id);
				return;
			}
		}
	}

	// ---------------------------------------------------------------- attributes and stats

	/**
	 * Works out the status rows from attributes, level and equipment, drops any pending
	 * allocation, and with heal fills health and MP.
	 */
	public final void recalculate(boolean heal) {
		computeStats(attributes, stats);
		attack = stats[2];
		for (int i = 12; i >= 8; --i) {
			if (buffTimers[i] > 0) {
				attack += attack * (i - 7) / 10;
				break;
			}
		}
		defense = stats[3];
		luck = stats[6];
		actorLevel = playerLevel;
		resetAllocation();
		if (heal) {
			health = stats[0];
			mp = stats[1];
		}
		refreshHud();
	}

	private void computeStats(int[] attrs, int[] out) {
		out[0] = 80 + playerLevel * 20 + attrs[1] * 10 + equipTotal(3);
		out[1] = 30 + playerLevel * 5 + attrs[0] * 2 + attrs[2] * 3;
		out[2] = 10 + playerLevel * 2 + attrs[0] * 2 + equipTotal(0);
		out[3] = 5 + playerLevel + attrs[1] + equipTotal(1);
		out[4] = attrs[2] / 2 + equipTotal(4);
		out[5] = attrs[1] / 2 + equipTotal(2);
		out[6] = 5 + attrs[2];
	}

	/**
	 * Sum of one equipment stat over the worn pieces. Every piece gives defense; the weapon
	 * (category 0) gives attack and crit, the other pieces life and resist.
	 */
	private int equipTotal(int stat) {
		int total = 0;
		for (int i = 0; i < equipSlots.length; ++i) {
			if (equipSlots[i] != 0L) {
				boolean weapon = GameCanvas.getEquipCategory(getField(0, equipSlots[i])) == 0;
				if (stat == 1 || (stat == 0 || stat == 4) == weapon) {
					total += getStat(stat, equipSlots[i]);
				}
			}
		}
		return total;
	}

	/**
	 * Shows in bonuses what the pending allocation would add to each row.
	 */
	public final void updateAllocation() {
		int[] attrs = new int[4];
		int[] rows = new int[7];
		for (int i = 0; i < 3; ++i) {
			attrs[i] = attributes[i] + pointAlloc[i];
		}
		computeStats(attrs, rows);
		for (int i = 0; i < rows.length; ++i) {
			bonuses[i] = rows[i] - stats[i];
		}
	}

	/**
	 * Shows in bonuses what wearing cell in equipment slot would change in each row (0 = taking it off).
	 */
	public final void previewEquip(int slot, long cell) {
		long worn = equipSlots[slot];
		equipSlots[slot] = cell;
		int[] rows = new int[7];
		computeStats(attributes, rows);
		equipSlots[slot] = worn;
		for (int i = 0; i < rows.length; ++i) {
			bonuses[i] = rows[i] - stats[i];
		}
	}

	public final void resetAllocation() {
		for (int i = 0; i < pointAlloc.length; ++i) {
			pointAlloc[i] = 0;
		}
		for (int i = 0; i < bonuses.length; ++i) {
			bonuses[i] = 0;
		}
	}

	/**
	 * Keeps the bars within their maxima and the collect quests' progress current.
	 */
	public final void refreshHud() {
		health = Math.min(health, stats[0]);
		mp = Math.min(mp, stats[1]);
		for (int i = 0; i < quests.length; ++i) {
			if (quests[i] != null && quests[i].isCollect()) {
				updateProgress(quests[i]);
			}
		}
	}

	// ---------------------------------------------------------------- text and HUD

	/**
	 * Health and MP bars at (x, y), then the messages of showText.
	 */
	public final void drawHud(Graphics g, int x, int y) {
		g.setColor(0x301010);
		g.fillRect(x, y, 50, 3);
		g.setColor(0xE03030);
		g.fillRect(x, y, 50 * Math.max(health, 0) / stats[0], 3);
		g.setColor(0x101030);
		g.fillRect(x, y + 5, 50, 3);
		g.setColor(0x3060F0);
		g.fillRect(x, y + 5, 50 * mp / stats[1], 3);
		int line = 0;
		for (int i = 0; i < messageTexts.length; ++i) {
			if (messageTimers[i] > 0) {
				if (messageRising[i]) {
					int sx = (posX - camera.host.cameraX >> 10);
					int sy = (posY - camera.host.cameraY >> 10) - 50 - (20 - messageTimers[i]) * 2;
					RandomSource.drawText(g, messageTexts[i], sx, sy, 17, 0, messageColors[i]);
				} else {
					RandomSource.drawText(g, messageTexts[i], 88, 60 + line++ * GameScreen.fontHeight, 17, 0, messageColors[i]);
				}
				--messageTimers[i];
			}
		}
	}

	/**
	 * Shows text over the player's head, rising for 20 frames, or in the middle of the screen for
	 * frames * 2. When all four are in use, the one with the least time left gives way.
	 */
	public final void showText(String text, int frames, int rgb, boolean rising) {
		int slot = 0;
		for (int i = 0; i < messageTexts.length; ++i) {
			if (messageTimers[i] <= 0) {
				slot = i;
				break;
			}
			if (messageTimers[i] < messageTimers[slot]) {
				slot = i;
			}
		}
		messageTexts[slot] = text;
		messageTimers[slot] = rising ? 20 : frames * 2;
		messageColors[slot] = rgb;
		messageRising[slot] = rising;
	}

	/**
	 * Draws text centred on the screen from y down, wrapped to width pixels.
	 */
	public final void drawMessage(Graphics g, String text, int width, int y, int rgb) {
		RandomSource.drawParagraph(g, text, 0, Integer.MAX_VALUE, 88, y, width, rgb, Graphics.TOP | Graphics.HCENTER);
	}

	// ---------------------------------------------------------------- skills

	private void loadTables() {
		if (skillTable != null) {
			return;
		}
		StringTable table = StringTable.getInstance();
		table.load("/res/skill.bin", 0);
		String[][] texts = StringTable.readStringTable();
		skillNames = texts[0];
		hints = texts[1];
		table.load("/res/skill.bin", 1);
		skillTable = StringTable.readIntTable();
	}

	public final boolean hasLearned(int skill) {
		return skills[skill];
	}

	public final boolean isMaxed(int skill) {
		return learnCounts[skill] >= skillTable[skill][2];
	}

	public final int getBaseIndex(int skill) {
		return skillTable[skill][1];
	}

	/**
	 * The skill needs its base skill learned to the top.
	 */
	public final boolean isAtTop(int skill) {
		return skillTable[skill][1] < 0 || isMaxed(skillTable[skill][1]);
	}

	/**
	 * Not learned yet, and its base skill is at the top.
	 */
	public final boolean isTopLevel(int skill) {
		return !skills[skill] && isAtTop(skill);
	}

	public final boolean isAvailable(int skill) {
		return skills[skill];
	}

	/**
	 * Skill id is on tab (0..2); tab -1 asks for the skills shown on every tab.
	 */
	public final boolean isListed(int tab, int skill) {
		return skillTable[skill][0] == tab;
	}

	public final boolean hasEnoughGold(int skill) {
		return money[0] >= skillTable[skill][3];
	}

	public final boolean hasEnoughPoints(int attr, int skill) {
		return attributes[attr] >= skillTable[skill][4 + attr];
	}

	/**
	 * The trainer can teach skill id now: its base is at the top, and money and attributes suffice.
	 */
	public final boolean canLearn(int skill) {
		return isAtTop(skill) && hasEnoughGold(skill) && hasEnoughPoints(0, skill) && hasEnoughPoints(1, skill)
				&& hasEnoughPoints(2, skill);
	}

	/**
	 * Learns skill id once more, paying its money.
	 */
	public final void learnSkill(int skill) {
		money[0] -= skillTable[skill][3];
		++learnCounts[skill];
		skills[skill] = true;
		recalculate(false);
	}

	// ---------------------------------------------------------------- items

	public final int getField(int field, long cell) {
		return (int) (cell >>> FIELD_SHIFTS[field]) & ((1 << FIELD_BITS[field]) - 1);
	}

	private static long setField(int field, long cell, int value) {
		long mask = (long) ((1 << FIELD_BITS[field]) - 1) << FIELD_SHIFTS[field];
		return cell & ~mask | (long) value << FIELD_SHIFTS[field] & mask;
	}

	private static long makeCell(int type, int id, int count) {
		return setField(2, setField(1, setField(0, 0L, id), count), type);
	}

	/**
	 * An equipment stat with its quality: 0 attack, 1 defense, 2 resist, 3 life, 4 crit. Each
	 * quality tier adds a fifth of the base.
	 */
	public final int getStat(int stat, long cell) {
		int id = getField(0, cell);
		int base;
		switch (stat) {
			case 0:
			case 3:
				base = GameCanvas.getMinLife(id);
				break;
			case 1:
				base = GameCanvas.getMinDefense(id);
				break;
			default:
				base = GameCanvas.getMinResistance(id);
				break;
		}
		return base + base * (getField(3, cell) >> 5) / 5;
	}

	/**
	 * How many of the item the bag holds.
	 */
	public final int countItem(int type, int id) {
		int count = 0;
		for (int i = 0; i < bagItems.length; ++i) {
			if (bagItems[i] != 0L && getField(2, bagItems[i]) == type && getField(0, bagItems[i]) == id) {
				count += getField(1, bagItems[i]);
			}
		}
		return count;
	}

	/**
	 * Equipment takes one cell each; other items stack up to 99 a cell.
	 */
	public final boolean canAddItem(int type, int id, int count) {
		int room = 0;
		for (int i = 0; i < bagItems.length; ++i) {
			if (bagItems[i] == 0L) {
				room += type == 1 ? 1 : STACK_LIMIT;
			} else if (type != 1 && getField(2, bagItems[i]) == type && getField(0, bagItems[i]) == id) {
				room += STACK_LIMIT - getField(1, bagItems[i]);
			}
		}
		return room >= count;
	}

	public final void addItem(int type, int id, int count) {
		for (int i = 0; i < bagItems.length && count > 0 && type != 1; ++i) {
			if (bagItems[i] != 0L && getField(2, bagItems[i]) == type && getField(0, bagItems[i]) == id) {
				int add = Math.min(count, STACK_LIMIT - getField(1, bagItems[i]));
				bagItems[i] = setField(1, bagItems[i], getField(1, bagItems[i]) + add);
				count -= add;
			}
		}
		for (int i = 0; i < bagItems.length && count > 0; ++i) {
			if (bagItems[i] == 0L) {
				int add = type == 1 ? 1 : Math.min(count, STACK_LIMIT);
				bagItems[i] = makeCell(type, id, add);
				count -= add;
			}
		}
	}

	/**
	 * A forged piece of equipment with its quality tier and socket count.
	 */
	public final void addForgedItem(int id, int tier, int sockets) {
		for (int i = 0; i < bagItems.length; ++i) {
			if (bagItems[i] == 0L) {
				bagItems[i] = setField(5, setField(3, makeCell(1, id, 1), tier << 5), sockets);
				return;
			}
		}
	}

	public final void removeItem(int type, int id, int count) {
		for (int i = bagItems.length - 1; i >= 0 && count > 0; --i) {
			if (bagItems[i] != 0L && getField(2, bagItems[i]) == type && getField(0, bagItems[i]) == id) {
				int have = getField(1, bagItems[i]);
				if (have > count) {
					bagItems[i] = setField(1, bagItems[i], have - count);
					count = 0;
				} else {
					bagItems[i] = 0L;
					count -= have;
				}
			}
		}
	}

	/**
	 * Takes count of item id, from bag cell first.
	 */
	public final void removeItems(int cell, int id, int count) {
		int type = getField(2, bagItems[cell]);
		int have = getField(1, bagItems[cell]);
		if (have > count) {
			bagItems[cell] = setField(1, bagItems[cell], have - count);
		} else {
			bagItems[cell] = 0L;
			removeItem(type, id, count - have);
		}
	}

	/**
	 * Supplies: 0 restores half the health, 1 half the MP, 2 both.
	 */
	public final void useItem(int cell, int id) {
		if (id != 1) {
			healHp(stats[0] / 2);
			hpPotionTimer = 15;
		}
		if (id != 0) {
			healMp(stats[1] / 2);
			mpPotionTimer = 15;
		}
		removeItems(cell, id, 1);
	}

	/**
	 * Wears the equipment of bag cell; what was worn in its place goes back to that cell.
	 */
	public final void equip(int cell) {
		int slot = GameCanvas.getEquipCategory(getField(0, bagItems[cell]));
		long worn = equipSlots[slot];
		equipSlots[slot] = bagItems[cell];
		bagItems[cell] = worn;
		recalculate(false);
	}

	public final void unequip(int slot) {
		for (int i = 0; i < bagItems.length; ++i) {
			if (bagItems[i] == 0L) {
				bagItems[i] = equipSlots[slot];
				equipSlots[slot] = 0L;
				break;
			}
		}
		recalculate(false);
	}

	/**
	 * Sets one gem of gemCell into socket of the equipment in equipCell.
	 */
	public final void applyInlay(int gemCell, int gemId, int equipCell, int socket) {
		bagItems[equipCell] = setField(6 + socket, bagItems[equipCell], gemId);
		removeItems(gemCell, gemId, 1);
	}

	/**
	 * The forge reports a forged piece here; nothing keeps or shows such a record, so nothing is done.
	 */
	public final void recordObtained(int type, int id) {
	}

	// ---------------------------------------------------------------- save data

	/**
	 * What a save holds of the player; readState reads it back in the same order.
	 */
	public final void writeState(DataOutputStream out) throws IOException {
		out.writeInt(playerLevel);
		out.writeInt(exp);
		out.writeInt(health);
		out.writeInt(mp);
		out.writeInt(money[0]);
		for (int i = 0; i < attributes.length; ++i) {
			out.writeInt(attributes[i]);
		}
		for (int i = 0; i < learnCounts.length; ++i) {
			out.writeByte(learnCounts[i]);
		}
		for (int i = 0; i < bagItems.length; ++i) {
			out.writeLong(bagItems[i]);
		}
		for (int i = 0; i < equipSlots.length; ++i) {
			out.writeLong(equipSlots[i]);
		}
		// quests in the 13-byte record of GameEvent.load; a counter keeps its count in params[0]
		for (int i = 0; i < quests.length; ++i) {
			GameEvent quest = quests[i];
			out.writeBoolean(quest != null);
			if (quest != null) {
				out.writeByte(quest.kind);
				out.writeByte(quest.giverLevel);
				out.writeByte(quest.giverId);
				out.writeByte(quest.giverTaskIndex);
				out.writeBoolean(quest.finished);
				for (int j = 0; j < 8; ++j) {
					out.writeByte(j == 0 && quest.isCounter() ? quest.counter : quest.params[j]);
				}
			}
		}
		out.writeShort(actorFlags.size());
		for (Enumeration e = actorFlags.keys(); e.hasMoreElements();) {
			Integer key = (Integer) e.nextElement();
			out.writeInt(key.intValue());
			out.writeByte(((Integer) actorFlags.get(key)).intValue());
		}
		out.writeShort(taskParams.size());
		for (int i = 0; i < taskParams.size(); ++i) {
			int[] p = (int[]) taskParams.elementAt(i);
			out.writeInt(p[0]);
			out.writeInt(p[1]);
			out.writeInt(p[2]);
		}
		out.writeBoolean(lightningStruck);
		out.writeInt(storyStep);
	}

	public final void readState(DataInputStream in) throws IOException {
		resetState();
		playerLevel = in.readInt();
		exp = in.readInt();
		expMax = expToNext();
		int savedHp = in.readInt();
		int savedMp = in.readInt();
		money[0] = in.readInt();
		for (int i = 0; i < attributes.length; ++i) {
			attributes[i] = in.readInt();
		}
		for (int i = 0; i < learnCounts.length; ++i) {
			learnCounts[i] = in.readByte();
			skills[i] = learnCounts[i] > 0;
		}
		for (int i = 0; i < bagItems.length; ++i) {
			bagItems[i] = in.readLong();
		}
		for (int i = 0; i < equipSlots.length; ++i) {
			equipSlots[i] = in.readLong();
		}
		byte[] record = new byte[13];
		for (int i = 0; i < quests.length; ++i) {
			if (in.readBoolean()) {
				in.readFully(record);
				quests[i] = new GameEvent();
				quests[i].load(record, 0);
			}
		}
		for (int n = in.readShort(); n > 0; --n) {
			int key = in.readInt();
			actorFlags.put(new Integer(key), new Integer(in.readByte()));
		}
		for (int n = in.readShort(); n > 0; --n) {
			taskParams.addElement(new int[] {in.readInt(), in.readInt(), in.readInt()});
		}
		lightningStruck = in.readBoolean();
		storyStep = in.readInt();
		recalculate(false);
		health = savedHp;
		mp = savedMp;
	}
}
