/*
 * Runs an NPC whose behaviour depends on pose: in pose 1 it steps an attached task script until
 * the script reports done, and in pose 0 it patrols and watches for the player. load reads the
 * patrol segment from level bytes. performAction then moves patrolState between waiting, walking
 * to the far end and turning, or stopping while the shared player sprite is in sight. update
 * applies the velocity set there, and paint draws a status marker above the sprite based on the
 * quest and sight flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * NPC that can walk back and forth along one axis, pause, and stop when the player comes within
 * sight range.
 */
public final class PatrolSprite extends MovingSprite implements Screen {
	public boolean questActive;
	public boolean questFinished;
	private boolean marked;
	private ScriptRunner task;
	private boolean hasPath;
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	/**
	 * 0 means waiting, 1 walking, and 2 stopped because the player is in sight.
	 */
	private int patrolState;
	private static int sightRange = 15;
	public boolean seesPlayer;

	public PatrolSprite(int type, SpriteSet set) {
		super(type, set);
	}

	public final void setTask(ScriptRunner runner) {
		task = runner;
	}

	public final ScriptRunner getTask() {
		return task;
	}

	public final void resetState() {
		pose = 1;
	}

	public final void load(byte[] data) {
		super.load(data);
		// Byte 7 marks a path, byte 8 is the speed in pixels, and byte 9 is the far endpoint in
		// cells along the axis set by byte 10 (0 for horizontal, any other value for vertical).
		// The multiply binds before the shift, so the endpoint is cells times cellWidth in fixed
		// point.
		hasPath = data[7] == 1;
		if (hasPath) {
			speedUnit = data[8] << 10;
			byte dir = data[10];
			int endpoint = data[9] * tileMap.cellWidth << 10;
			// min and max are ordered so that the first walk heads toward the far endpoint. Facing
			// 0 and Integer.MIN_VALUE mean +x and -x, and 2 and 1 mean +y and -y, as
			// setVelocityFor applies them.
			if (dir == 0) {
				if (endpoint >= startX) {
					minX = startX;
					maxX = endpoint;
					facing = 0;
				} else {
					minX = endpoint;
					maxX = startX;
					facing = Integer.MIN_VALUE;
				}
			} else if (endpoint >= startY) {
				minY = startY;
				maxY = endpoint;
				facing = 2;
			} else {
				minY = endpoint;
				maxY = startY;
				facing = 1;
			}
			velocityY = 0;
			velocityX = 0;
			countdown = 30;
			patrolState = 0;
		}
		clearFlags();
	}

	public final void setPatrolAnimation(int animation, int dir) {
		action = animation;
		facing = dir;
		// Actions 0 and 2 share one mapping, while action 1 uses offsets 1 to 3. Facing left
		// reuses the rightward action with the sign bit set.
		switch (action) {
			case 2:
				if (facing == Integer.MIN_VALUE) {
					setAction(baseAction | Integer.MIN_VALUE);
				} else if (facing == 0) {
					setAction(baseAction);
				} else if (facing == 1) {
					setAction(baseAction + 1);
				} else if (facing == 2) {
					setAction(baseAction);
				}
				break;
			case 0:
				if (facing == Integer.MIN_VALUE) {
					setAction(baseAction | Integer.MIN_VALUE);
				} else if (facing == 0) {
					setAction(baseAction);
				} else if (facing == 1) {
					setAction(baseAction + 1);
				} else if (facing == 2) {
					setAction(baseAction);
				}
				break;
			case 1:
				if (facing == Integer.MIN_VALUE) {
					setAction(baseAction + 1 | Integer.MIN_VALUE);
				} else if (facing == 0) {
					setAction(baseAction + 1);
				} else if (facing == 1) {
					setAction(baseAction + 3);
				} else if (facing == 2) {
					setAction(baseAction + 2);
				}
				break;
		}
	}

	private void setVelocityFor(int speed, int dir) {
		if (dir == 0) {
			velocityX = speed;
			velocityY = 0;
		} else if (dir == 1) {
			velocityX = 0;
			velocityY = -speed;
		} else if (dir == 2) {
			velocityX = 0;
			velocityY = speed;
		} else if (dir == Integer.MIN_VALUE) {
			velocityX = -speed;
			velocityY = 0;
		} else {
			velocityX = 0;
			velocityY = 0;
		}
	}

	public final void performAction() {
		switch (pose) {
			case 0:
				if (hasPath) {
					switch (patrolState) {
						case 0:
							// The test runs before the decrement, so a countdown of n fires on
							// call n+2.
							if (countdown-- < 0) {
								patrolState = 1;
								if (facing == 0) {
									// Walk length is the distance divided by speed, rounded up:
									// 100 pixels at 3 pixels per tick gives (102400-1)/3072+1 =
									// 34.
									countdown = (maxX - posX - 1) / speedUnit + 1;
								} else if (facing == Integer.MIN_VALUE) {
									countdown = (posX - minX - 1) / speedUnit + 1;
								} else if (facing == 2) {
									countdown = (maxY - posY - 1) / speedUnit + 1;
								} else if (facing == 1) {
									countdown = (posY - minY - 1) / speedUnit + 1;
								}
								setPatrolAnimation(1, facing);
								setVelocityFor(speedUnit, facing);
							}
							break;
						case 1:
							if (countdown-- < 0) {
								if (facing == Integer.MIN_VALUE) {
									facing = 0;
								} else if (facing == 0) {
									facing = Integer.MIN_VALUE;
								} else if (facing == 1) {
									facing = 2;
								} else if (facing == 2) {
									facing = 1;
								}
								setPatrolAnimation(0, facing);
								setVelocityFor(0, facing);
								countdown = 30;
								patrolState = 0;
							}
							break;
						case 2:
							// This is applied again on every tick while stopped. The out-of-sight
							// branch below sets patrolState back to 0 once the player leaves while
							// action is 2.
							setPatrolAnimation(2, facing);
							setVelocityFor(0, facing);
							break;
					}
				}
				if (Sprite.sharedInstance.isTransitioning()) {
					return;
				}
				sightRange = 15;
				if (inRange(Sprite.sharedInstance, sightRange, sightRange)) {
					if (hasPath) {
						patrolState = 2;
					}
					// meetPatrol runs only when sight is first gained. If world.pendingCheck is set,
					// sight is not taken and the check repeats on the next tick.
					if (!seesPlayer) {
						if (world.pendingCheck) {
							return;
						}
						seesPlayer = true;
						Sprite.sharedInstance.meetPatrol(this);
					}
				} else {
					if (hasPath && action == 2) {
						patrolState = 0;
					}
					seesPlayer = false;
					// leavePatrol is called on every tick the player is out of range, not only
					// when sight is lost.
					Sprite.sharedInstance.leavePatrol(this);
				}
				break;
			case 1:
				// Pose 1 runs the task script until step reports done, then switches to
				// patrolling.
				if (task != null && task.step(this)) {
					pose = 0;
					seesPlayer = false;
				}
				break;
		}
	}

	public final void update() {
		advanceFrame();
		moveDX = velocityX;
		moveDY = velocityY;
		posX += moveDX;
		posY += moveDY;
	}

	public final void paint(Graphics g, int ox, int oy) {
		super.paint(g, ox, oy);
		// The sprite is still drawn, but the marker is skipped while input is locked or the player
		// is transitioning.
		if (GameScene.inputLocked || Sprite.sharedInstance.isTransitioning()) {
			return;
		}
		SpriteSet image = SpriteSet.getSet(74);
		int x = (posX >> 10) - ox;
		int y = (posY >> 10) - oy;
		// Height of the indicator above the sprite, which depends on kind and action. The priority
		// is questActive, then marked, then seesPlayer.
		int height = 45;
		switch (kind) {
			case 72:
				if (actionIndex == 2 || actionIndex == 3 || actionIndex == 4) {
					height = 20;
				}
				break;
			case 21:
				height = 30;
				break;
		}
		if (questActive) {
			if (questFinished) {
				// Each marker animates by taking the global frame counter modulo its frame count.
				image.drawFrame(g, x, y - height, 7, GameScreen2.frameCounter % image.getFrameCount(7), 0);
			} else {
				image.drawFrame(g, x, y - height, 10, GameScreen2.frameCounter % image.getFrameCount(10), 0);
			}
		} else if (marked) {
			image.drawFrame(g, x, y - height, 8, GameScreen2.frameCounter % image.getFrameCount(8), 0);
		} else if (seesPlayer) {
			image.drawFrame(g, x, y - height, 9, GameScreen2.frameCounter % image.getFrameCount(9), 0);
		}
	}

	public final void clearFlags() {
		questActive = false;
		questFinished = false;
		marked = false;
	}

	/**
	 * Sets marked, not questFinished, so the marked indicator is drawn.
	 */
	public final void setMarked() {
		questActive = false;
		marked = true;
	}

	public final void setQuestActive() {
		marked = false;
		questActive = true;
		// Records the quest for this level and layer on the shared player sprite.
		Sprite.sharedInstance.markQuestGiven(GameScene.currentLevelId, layerIndex);
	}
}
