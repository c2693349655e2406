/*
 * Base game actor that keeps a fixed-point position and velocity, an action with its frame
 * counter, and hit boxes copied from its SpriteSet. create picks the subclass by kind, load or
 * placeAt positions it, and bindToWorld links it to a GameScene whose view and tile map it then
 * uses, so world and tile methods need bindToWorld first. update advances the frame and applies
 * velocity, and the clipMove methods shorten moveDX or moveDY against solid tiles before the move
 * lands. Overlap tests compare hit boxes in whole pixels. Kind 30 also carries item slots and
 * gives the player an item when performAction finds the player can receive one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite {
	/**
	 * Set to true only by bindToWorld; the constructor starts it false.
	 */
	public boolean attached;
	/**
	 * Type code passed to create; it chooses the subclass and drives every is...Kind check and the
	 * kind-30 branch of performAction.
	 */
	protected int kind;
	/**
	 * While nonzero, paint counts it down and hides the sprite on some ticks; reset sets it to 0.
	 */
	private int blinkTimer;
	/**
	 * Raw action value: the low 16 bits index the SpriteSet action, bit 31 mirrors the box
	 * horizontally and bit 30 mirrors it vertically.
	 */
	protected int currentAction;
	/**
	 * Low 16 bits of the last action that setAction accepted; unlike currentAction it carries no
	 * flip bits.
	 */
	protected int actionIndex;
	public int countdown;
	public int startX;
	public int startY;
	/**
	 * True when any of the top four bits of currentAction are set, so a vertical-only flip also
	 * sets it; getCameraX reads it.
	 */
	private boolean flipped;
	/**
	 * Set by advanceFrame when the frame counter runs past frameCount, and cleared by setAction.
	 */
	protected boolean animFinished;
	/**
	 * When false, advanceFrame holds the last frame instead of wrapping to 0.
	 */
	private boolean looping;
	protected int frameIndex;
	protected short frameCount;
	/**
	 * Primary hit box as pixel offsets from the whole-pixel position; a box whose left equals
	 * right, or top equals bottom, takes part in no overlap.
	 */
	protected int hitLeft;
	protected int hitRight;
	protected int hitTop;
	protected int hitBottom;
	/**
	 * Second box, used only by collidesWith with boxType 1.
	 */
	protected int altHitLeft;
	protected int altHitRight;
	protected int altHitTop;
	protected int altHitBottom;
	/**
	 * Slot in the GameScene actor table, passed back to removeActor and releaseActor.
	 */
	public int layerIndex;
	// positions and speeds are fixed-point with 10 fractional bits
	public int posX;
	public int posY;
	/**
	 * Displacement for the current tick: update copies velocityX into it, and clipMoveLeft and
	 * clipMoveRight may shorten it before it is applied.
	 */
	public int moveDX;
	public int moveDY;
	public int velocityX;
	public int velocityY;
	public int facing;
	/**
	 * Action decoded from the spawn record by load, flip bits included.
	 */
	public int baseAction;
	/**
	 * reset gives -2 to kinds 62 and 78 and 0 to the rest; spawnEffect sets 1 on effects it
	 * creates.
	 */
	public int paintOrder;
	/**
	 * Signed byte 6 of the spawn record, handed to drawFrame.
	 */
	private int direction;
	/**
	 * The one PlayerSprite that create returns for type 0; the kind-30 logic sends items and
	 * messages to it.
	 */
	public static PlayerSprite sharedInstance;
	/**
	 * Count of leading nonzero slot ids from firstEmptySlot; performAction uses it to bound the
	 * slot roll.
	 */
	public int slotCount;
	/**
	 * Tile value most recently read by scanLine or scanForEmptyTile.
	 */
	public int lastTile;
	public int health;
	protected SpriteSet spriteSet;
	protected GameScreen2 camera;
	protected GameScene world;
	protected TileMap tileMap;
	/**
	 * Base item ids read from the spawn record, filled only for kind 30.
	 */
	public int[] slotIds;
	private static boolean useSmallScale = true;

	public Sprite(int kind, SpriteSet spriteSet) {
		this.kind = kind;
		this.spriteSet = spriteSet;
		this.attached = false;
	}

	/**
	 * Type 0 is cached, so every later call returns the same PlayerSprite and its spriteSet stays
	 * the one passed first; types with no case fall back to a plain Sprite.
	 */
	public static final Sprite create(int type, SpriteSet spriteSet) {
		switch(type) {
			case 0:
				if(sharedInstance == null) {
					sharedInstance = new PlayerSprite(type, spriteSet);
				}

				return sharedInstance;
			case 1:
			case 2:
			case 7:
			case 19:
			case 75:
				return new Hero(type, spriteSet);
			case 11:
			case 12:
			case 13:
			case 14:
			case 16:
			case 17:
			case 18:
			case 20:
			case 21:
			case 22:
			case 27:
			case 72:
				return new PatrolSprite(type, spriteSet);
			case 26:
			case 35:
			case 48:
			case 55:
			case 56:
			case 57:
				return new Monster(type, spriteSet);
			default:
				return new Sprite(type, spriteSet);
		}
	}

	/**
	 * Search starts at index 1, so a zero at index 0 still counts as filled. For example {5,9,0,0}
	 * gives 2 and {5,9,12,20} gives the length, 4.
	 */
	public final int firstEmptySlot() {
		int count = this.slotIds.length;

		for(int i = 1; i < this.slotIds.length; ++i) {
			if(this.slotIds[i] == 0) {
				count = i;
				break;
			}
		}

		return count;
	}

	/**
	 * reset must run first because it zeroes the position that the next two lines set. Bytes 1-2
	 * and 3-4 hold pixel x and y, shifted into fixed point; kind 30 reads four slot ids from bytes
	 * 7 to 10.
	 */
	public void load(byte[] data) {
		this.reset();
		this.posX = this.startX = ByteReader.readUnsigned(data, 1, 2) << 10;
		this.posY = this.startY = ByteReader.readUnsigned(data, 3, 2) << 10;
		int value;
		if(this.kind == 30) {
			this.slotIds = new int[4];

			for(value = 0; value < this.slotIds.length; ++value) {
				this.slotIds[value] = ByteReader.readUnsigned(data, value + 7, 1);
			}

			this.slotCount = this.firstEmptySlot();
		}

		this.direction = data[6];
		// Byte 5 packs the action: low 6 bits give index 0..63, bit 7 becomes the horizontal flip
		// bit 31 and bit 6 becomes the vertical flip bit 30. For example 0xC5 decodes to 5 with
		// both flip bits set.
		value = data[5] & 63;
		if((data[5] & 128) != 0) {
			value |= Integer.MIN_VALUE;
		}

		if((data[5] & 64) != 0) {
			value |= 1073741824;
		}

		this.baseAction = value;
		this.setAction(this.baseAction);
	}

	/**
	 * Clears motion and blinking but keeps startX, startY, slotIds, layerIndex and the world
	 * links; it ends in setAction(0), so any caller wanting another action must set it afterwards.
	 */
	public void reset() {
		this.posX = 0;
		this.posY = 0;
		this.direction = 0;
		this.paintOrder = 0;
		this.moveDY = 0;
		this.moveDX = 0;
		this.velocityY = 0;
		this.velocityX = 0;
		this.blinkTimer = 0;
		this.looping = true;
		// Kinds 62 and 78 start with paintOrder -2; all others start with 0.
		if(this.kind == 62 || this.kind == 78) {
			this.paintOrder = -2;
		} else {
			this.paintOrder = 0;
		}

		this.setAction(0);
	}

	/**
	 * Returns this, so a call can be chained onto construction; camera and tileMap are taken from
	 * the scene here and never refreshed afterwards.
	 */
	public final Sprite bindToWorld(GameScene scene, int index) {
		this.layerIndex = index;
		this.attached = true;
		this.world = scene;
		this.camera = scene.getView();
		this.tileMap = scene.getMapView();
		return this;
	}

	public void removeFromLayer() {
		this.world.removeActor(this.layerIndex);
	}

	public void releaseFromLayer() {
		this.world.releaseActor(this.layerIndex);
	}

	/**
	 * The masked index is never negative, so only the upper bound can reject it; a rejected action
	 * still replaces currentAction but leaves the boxes, frameCount and frameIndex from the
	 * previous action.
	 */
	public final void setAction(int action) {
		this.currentAction = action;
		int index;
		if((index = this.currentAction & 0xffff) >= 0 && index <= this.spriteSet.getLastAction()) {
			if((this.currentAction & Integer.MIN_VALUE) == 0) {
				this.hitLeft = this.spriteSet.leftOffsets[index];
				this.hitRight = this.spriteSet.rightOffsets[index];
				this.altHitLeft = this.spriteSet.altLeftOffsets[index];
				this.altHitRight = this.spriteSet.altRightOffsets[index];
			} else {
				// Mirroring swaps and negates the edges so left stays below right. For example
				// left -8 and right 12 become -12 and 8.
				this.hitLeft = -this.spriteSet.rightOffsets[index];
				this.hitRight = -this.spriteSet.leftOffsets[index];
				this.altHitLeft = -this.spriteSet.altRightOffsets[index];
				this.altHitRight = -this.spriteSet.altLeftOffsets[index];
			}

			if((this.currentAction & 1073741824) == 0) {
				this.hitTop = this.spriteSet.topOffsets[index];
				this.hitBottom = this.spriteSet.bottomOffsets[index];
				this.altHitTop = this.spriteSet.altTopOffsets[index];
				this.altHitBottom = this.spriteSet.altBottomOffsets[index];
			} else {
				this.hitTop = -this.spriteSet.bottomOffsets[index];
				this.hitBottom = -this.spriteSet.topOffsets[index];
				this.altHitTop = -this.spriteSet.altBottomOffsets[index];
				this.altHitBottom = -this.spriteSet.altTopOffsets[index];
			}

			this.frameCount = this.spriteSet.getFrameCount(index);
			this.frameIndex = 0;
			this.animFinished = false;
			this.actionIndex = index;
			this.flipped = (this.currentAction & -268435456) != 0;
		}
	}

	/**
	 * Looping actions wrap to frame 0; other actions stay on the last frame. Either way
	 * animFinished is set, so with frameCount 4 the step from frame 3 finishes the action.
	 */
	public final void advanceFrame() {
		++this.frameIndex;
		if(this.frameIndex >= this.frameCount) {
			if(this.looping) {
				this.frameIndex = 0;
			} else {
				--this.frameIndex;
			}

			this.animFinished = true;
		}

	}

	public final boolean isAnimationDone() {
		return this.animFinished;
	}

	/**
	 * The base sprite moves by its full velocity with no tile clipping; moveDX and moveDY record
	 * the step just taken.
	 */
	public void update() {
		if(GameCanvas.hashMismatch7()) {
			return;
		}

		this.advanceFrame();
		this.moveDX = this.velocityX;
		this.moveDY = this.velocityY;
		this.posX += this.moveDX;
		this.posY += this.moveDY;
	}

	public void performAction() {
		if(GameCanvas.hashMismatch14()) {
			return;
		}

		switch(this.kind) {
			case 30:
				switch(this.actionIndex) {
					case 0:
						// Kind 30 in action 0 moves to action 1 only when the player can receive
						// from it, so a refused check leaves it unopened to retry later.
						if(sharedInstance.canReceive(this)) {
							this.setAction(1);
							int itemId = 0;
							short slot = 0;
							byte itemType = 0;
							// Half the rolls give item type 3 with id 0 or 2; the rest use item
							// type 0 with an id built from a slot and a tier.
							if(RandomSource.nextInt(2) == 0) {
								itemType = 3;
								if(RandomSource.nextInt(2) == 0) {
									itemId = 0;
								} else {
									itemId = 2;
								}
							} else {
								int roll = RandomSource.nextInt(1000);
								// With three or fewer filled slots the slot is uniform over them;
								// with four, one roll in five picks slot 2 or 3 and the rest pick
								// slot 0 or 1.
								if(this.slotCount <= 3) {
									slot = (short)RandomSource.nextInt(this.slotCount);
								} else if(RandomSource.nextInt(5) == 0) {
									slot = (short)(RandomSource.nextInt(2) + 2);
								} else {
									slot = (short)RandomSource.nextInt(2);
								}

								int[] thresholds;
								// A roll in 0..999 is compared with the ascending thresholds in
								// dropTierTable[0] to pick a tier from 0 to 4, which is added to the
								// slot's base id. A roll equal to thresholds[1] still falls in
								// tier 1, and a roll past thresholds[4] gives item 91.
								if(roll < (thresholds = GameScene.dropTierTable[0])[0]) {
									itemId = this.slotIds[slot];
								} else if(roll >= thresholds[0] && roll <= thresholds[1]) {
									itemId = this.slotIds[slot] + 1;
								} else if(roll > thresholds[1] && roll < thresholds[2]) {
									itemId = this.slotIds[slot] + 2;
								} else if(roll >= thresholds[2] && roll < thresholds[3]) {
									itemId = this.slotIds[slot] + 3;
								} else if(roll >= thresholds[3] && roll < thresholds[4]) {
									itemId = this.slotIds[slot] + 4;
								} else {
									itemId = 91;
								}
							}

							// The effect is kind 26 in action 7 at the player's position, and is
							// spawned whether or not the item fits.
							this.spawnEffect(7, 26, sharedInstance.posX, sharedInstance.posY);
							// When the item fits it is added and a label with its name and count
							// is shown; otherwise a fixed message is shown and the item is lost.
							if(sharedInstance.canAddItem(itemType, itemId, 1)) {
								sharedInstance.addItem(itemType, itemId, 1);
								sharedInstance.showText((new StringBuffer()).append("获得【").append(GameCanvas.getLabel(itemType, itemId)).append("×").append(1).append("】").toString(), 10, GameCanvas.getQualityColor(itemType, itemId), false);
							} else {
								sharedInstance.showText("物品栏已满", 10, 13952711, false);
							}
						}

						return;
					case 1:
						if(this.animFinished) {
							// Holds the last frame of the opened pose before handing the layer
							// slot back through releaseFromLayer.
							this.frameIndex = this.spriteSet.getFrameCount(this.actionIndex) - 1;
							this.releaseFromLayer();
						}

						return;
					default:
						return;
				}
			default:
				break;
		}
	}

	/**
	 * Returns the first actor in table order whose box overlaps this sprite's primary box;
	 * anyMover widens the match from Hero actors to any MovingSprite.
	 */
	public final MovingSprite findTarget(boolean anyMover) {
		for(int i = 0; i < GameScene.actors.length; ++i) {
			if(GameScene.actors[i] != null) {
				if(anyMover) {
					if(GameScene.actors[i] instanceof MovingSprite && this.collidesWith(GameScene.actors[i], 0)) {
						return (MovingSprite)GameScene.actors[i];
					}
				} else if(GameScene.actors[i] instanceof Hero && this.collidesWith(GameScene.actors[i], 0)) {
					return (MovingSprite)GameScene.actors[i];
				}
			}
		}

		return null;
	}

	/**
	 * Returns null when the world has no free actor or the check at the top fails. The fixed-point
	 * position is shifted to pixels because placeAt shifts it back, so the low 10 bits are
	 * dropped: 5420 becomes 5 pixels and then 5120.
	 */
	public final Monster spawnEffect(int action, int type, int x, int y) {
		if(GameCanvas.hashMismatch7()) {
			return null;
		}

		Monster effect;
		if((effect = (Monster)this.world.spawnActor(type, -1)) != null) {
			x >>= 10;
			y >>= 10;
			effect.placeAt(action, x, y);
			effect.paintOrder = 1;
			effect.state = 0;
		}

		return effect;
	}

	/**
	 * reset runs before setAction because reset itself sets action 0; x and y are in whole pixels.
	 * The method returns true in every case.
	 */
	public final boolean placeAt(int action, int x, int y) {
		this.reset();
		this.setAction(action);
		x <<= 10;
		this.posX = x;
		this.startX = this.posX;
		y <<= 10;
		this.posY = y;
		this.startY = this.posY;
		this.moveDY = 0;
		this.moveDX = 0;
		this.velocityY = 0;
		this.velocityX = 0;
		return true;
	}

	public void paint(Graphics g, int viewX, int viewY) {
		// With blinkTimer at 5 the next five calls skip, draw, skip, draw and skip, and drawing
		// then resumes normally at 0.
		if(this.blinkTimer != 0) {
			--this.blinkTimer;
			// while blinking, only odd ticks are drawn
			if(this.blinkTimer <= 0 || (this.blinkTimer & 1) == 0) {
				return;
			}
		}

		// Culling uses the extents of the whole SpriteSet, not of the current frame, negated and
		// swapped under a flip as the hit box is.
		int screenX = (this.posX >> 10) - viewX;
		int screenY = (this.posY >> 10) - viewY;
		int flipX = this.currentAction & Integer.MIN_VALUE;
		int flipY = this.currentAction & 1073741824;
		int maxX;
		int minX;
		if(flipX != 0) {
			maxX = -this.spriteSet.extentLeft;
			minX = -this.spriteSet.extentRight;
		} else {
			maxX = this.spriteSet.extentRight;
			minX = this.spriteSet.extentLeft;
		}

		// The sprite is skipped only when it lies wholly outside the 176x220 screen, so a sprite
		// crossing an edge is still drawn.
		if(screenX + maxX < 0 || screenX + minX > 176) {
			return;
		}

		int maxY;
		int minY;
		if(flipY != 0) {
			maxY = -this.spriteSet.extentTop;
			minY = -this.spriteSet.extentBottom;
		} else {
			maxY = this.spriteSet.extentBottom;
			minY = this.spriteSet.extentTop;
		}

		if(screenY + maxY < 0 || screenY + minY > 220) {
			return;
		}

		// A failing frame is logged with kind, action and frame and the exception is swallowed, so
		// painting of other sprites carries on.
		try {
			this.spriteSet.drawFrame(g, screenX, screenY, this.currentAction, this.frameIndex, this.direction);
		} catch (Exception e) {
			System.out.println((new StringBuffer()).append("Type: ").append(this.kind).append("curAction: ").append(this.currentAction).append("curFrame: ").append(this.frameIndex).toString());
			e.printStackTrace();
		}
	}

	/**
	 * Edges count as inside, so boxes that only touch overlap: this sprite's box at 10..20 and
	 * another at 20..30 return true.
	 */
	public final boolean overlapsRect(int otherLeft, int otherTop, int otherRight, int otherBottom) {
		if(GameCanvas.hashMismatch7()) {
			return false;
		}

		if(this.hitLeft != this.hitRight && this.hitTop != this.hitBottom && otherLeft != otherRight && otherTop != otherBottom) {
			int left = (this.posX >> 10) + this.hitLeft;
			int right = (this.posX >> 10) + this.hitRight;
			int top = (this.posY >> 10) + this.hitTop;
			int bottom = (this.posY >> 10) + this.hitBottom;
			if(right >= otherLeft && left <= otherRight && bottom >= otherTop && top <= otherBottom) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A boxType other than 0 or 1 leaves all edges 0 and returns false; the box is moved to map
	 * pixels and tested by the other sprite's overlapsRect.
	 */
	protected final boolean collidesWith(Sprite other, int boxType) {
		int left = 0;
		int right = 0;
		int top = 0;
		int bottom = 0;
		if(boxType == 0) {
			left = this.hitLeft;
			right = this.hitRight;
			top = this.hitTop;
			bottom = this.hitBottom;
		} else if(boxType == 1) {
			left = this.altHitLeft;
			right = this.altHitRight;
			top = this.altHitTop;
			bottom = this.altHitBottom;
		}

		return left != right && top != bottom && other.overlapsRect(left + (this.posX >> 10), top + (this.posY >> 10), right + (this.posX >> 10), bottom + (this.posY >> 10));
	}

	public final boolean isSpawnedActor() {
		// Layer slots at or above slotCount belong to actors spawned at run time.
		return this.layerIndex >= GameScene.slotCount;
	}

	public final boolean isPlayerKind() {
		switch(this.kind) {
			case 0:
				return true;
			default:
				return false;
		}
	}

	public final boolean isBossKind() {
		switch(this.kind) {
			case 75:
				return true;
			default:
				return false;
		}
	}

	public final boolean usesPatrolAnimation() {
		return this.kind == 72 || this.kind == 27;
	}

	public final boolean isEnemyKind() {
		switch(this.kind) {
			case 1:
			case 2:
			case 7:
			case 19:
			case 75:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Same inclusive test as overlapsRect, but the top of this sprite's box is raised by 23 pixels
	 * and no GameCanvas check runs first.
	 */
	public final boolean overlapsBody(int otherLeft, int otherTop, int otherRight, int otherBottom) {
		if(this.hitLeft != this.hitRight && this.hitTop != this.hitBottom && otherLeft != otherRight && otherTop != otherBottom) {
			int left = (this.posX >> 10) + this.hitLeft;
			int right = (this.posX >> 10) + this.hitRight;
			int top = (this.posY >> 10) + this.hitTop - 23;
			int bottom = (this.posY >> 10) + this.hitBottom;
			return right >= otherLeft && left <= otherRight && bottom >= otherTop && top <= otherBottom;
		} else {
			return false;
		}
	}

	public final boolean isCombatantKind() {
		return this.isEnemyKind() || this.isPlayerKind();
	}

	/**
	 * x and y are stored as given, so they must already be fixed point, and startX and startY are
	 * left untouched. Each state picks a kind and action; for example state 20 spawns kind 26 in
	 * action 15 with countdown 35 and both targets, while an unlisted state spawns nothing.
	 */
	public final void spawnByType(int x, int y, int state, MovingSprite pursuitTarget, MovingSprite foundTarget) {
		Monster spawned;
		switch(state) {
			case 1:
				if((spawned = (Monster)this.world.spawnActor(26, -1)) != null) {
					spawned.reset();
					spawned.setAction(5);
					spawned.posX = x;
					spawned.posY = y;
					spawned.state = state;
					spawned.owner = pursuitTarget;
					return;
				}
				break;
			case 3:
				if((spawned = (Monster)this.world.spawnActor(26, -1)) != null) {
					spawned.reset();
					spawned.setAction(0);
					spawned.posX = x;
					spawned.posY = y;
					spawned.state = state;
					spawned.owner = pursuitTarget;
					return;
				}
				break;
			case 5:
				if((spawned = (Monster)this.world.spawnActor(26, -1)) != null) {
					spawned.reset();
					spawned.setAction(2);
					spawned.posX = x;
					spawned.posY = y;
					spawned.state = state;
					spawned.owner = pursuitTarget;
					return;
				}
				break;
			case 17:
				if((spawned = (Monster)this.world.spawnActor(26, -1)) != null) {
					spawned.reset();
					spawned.setAction(12);
					spawned.posX = x;
					spawned.posY = y;
					spawned.state = state;
					spawned.owner = pursuitTarget;
					spawned.foundTarget = foundTarget;
					spawned.countdown = 9;
					return;
				}
				break;
			case 18:
				if((spawned = (Monster)this.world.spawnActor(26, -1)) != null) {
					spawned.reset();
					spawned.setAction(13);
					spawned.posX = x;
					spawned.posY = y;
					spawned.countdown = 14;
					spawned.state = state;
					spawned.owner = pursuitTarget;
					return;
				}
				break;
			case 20:
				if((spawned = (Monster)this.world.spawnActor(26, -1)) != null) {
					spawned.reset();
					spawned.setAction(15);
					spawned.posX = x;
					spawned.posY = y;
					spawned.countdown = 35;
					spawned.state = state;
					spawned.owner = pursuitTarget;
					spawned.foundTarget = foundTarget;
					return;
				}
				break;
			case 25:
				if((spawned = (Monster)this.world.spawnActor(55, -1)) != null) {
					spawned.reset();
					spawned.setAction(3);
					spawned.posX = x;
					spawned.posY = y;
					spawned.countdown = 8;
					spawned.state = state;
					spawned.owner = pursuitTarget;
					return;
				}
				break;
			case 26:
				if((spawned = (Monster)this.world.spawnActor(56, -1)) != null) {
					spawned.reset();
					spawned.setAction(3);
					spawned.posX = x;
					spawned.posY = y;
					spawned.countdown = 8;
					spawned.state = state;
					spawned.owner = pursuitTarget;
				}
				break;
			case 27:
				if((spawned = (Monster)this.world.spawnActor(26, -1)) != null) {
					spawned.reset();
					spawned.setAction(31);
					spawned.posX = x;
					spawned.posY = y;
					spawned.countdown = 9;
					spawned.state = state;
					spawned.owner = pursuitTarget;
					spawned.foundTarget = foundTarget;
					return;
				}
		}

	}

	public final boolean isCommonEnemyKind() {
		switch(this.kind) {
			case 1:
			case 2:
			case 7:
			case 19:
				return true;
			default:
				return false;
		}
	}

	public final boolean isInteractive() {
		if(GameCanvas.hashMismatch14()) {
			return false;
		}

		switch(this.kind) {
			case 11:
			case 12:
			case 13:
			case 14:
			case 16:
			case 17:
			case 18:
			case 20:
			case 21:
			case 22:
			case 24:
			case 25:
			case 27:
			case 30:
			case 37:
			case 38:
			case 39:
			case 41:
			case 43:
			case 45:
			case 50:
			case 54:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 72:
			case 78:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Measures how far the nearest empty tile (value 0) lies from the box, using a cell-aligned
	 * box widened by one cell left and right and one pixel above and below. Sides MIN_VALUE and 0
	 * scan the left or right column vertically, sides 1 and 2 scan rows horizontally, and every
	 * scan steps by cellWidth for up to seven cells.
	 */
	public final int distanceToEdge(int side) {
		int cellWidth = this.tileMap.cellWidth;
		int cellHeight = this.tileMap.cellHeight;
		int left = ((this.posX >> 10) + this.hitLeft) / cellWidth * cellWidth - cellWidth;
		int right = ((this.posX >> 10) + this.hitRight) / cellWidth * cellWidth + cellWidth;
		int top = ((this.posY >> 10) + this.hitTop - 1) / cellHeight * cellHeight;
		int bottom = ((this.posY >> 10) + this.hitBottom + 1) / cellHeight * cellHeight;
		int[] found = new int[]{0};
		int nearGap = 0;
		int farGap;

		switch(side) {
			case Integer.MIN_VALUE:
				// An empty cell exactly at the start of the first scan returns the span from top
				// to that cell. For example top 32 and bottom 64 with the cell at 64 empty return
				// 32.
				if(this.scanForEmptyTile(left, bottom, left, bottom - cellWidth * 6, 0, -cellWidth, found) && (nearGap = bottom - found[0]) == 0) {
					return found[0] - top;
				}

				if(this.scanForEmptyTile(left, top, left, top + cellWidth * 6, 0, cellWidth, found)) {
					farGap = found[0] - top;
					if(farGap == 0) {
						return bottom - found[0];
					}

					// Otherwise the nearer hit wins, negative for the first scan. With bottom 64
					// and top 32, empty cells at 48 on both scans give nearGap 16 and farGap 16,
					// so 16 is returned; when only the first scan hits, the result is -nearGap,
					// and 0 when neither hits.
					return nearGap < farGap?-nearGap:farGap;
				}

				return -nearGap;
			case 0:
				if(this.scanForEmptyTile(right, bottom, right, bottom - cellWidth * 6, 0, -cellWidth, found) && (nearGap = bottom - found[0]) == 0) {
					return found[0] - top;
				}

				if(this.scanForEmptyTile(right, top, right, top + cellWidth * 6, 0, cellWidth, found)) {
					farGap = found[0] - top;
					if(farGap == 0) {
						return bottom - found[0];
					}

					return nearGap < farGap?-nearGap:farGap;
				}

				return -nearGap;
			case 1:
				if(this.scanForEmptyTile(right, top, right - cellWidth * 6, top, -cellWidth, 0, found) && (nearGap = right - found[0]) == 0) {
					return found[0] - left + 1;
				}

				if(this.scanForEmptyTile(left, bottom, left + cellWidth * 6, bottom, cellWidth, 0, found)) {
					farGap = found[0] - left;
					if(farGap == 0) {
						return -(right - found[0] + 1);
					}

					return nearGap < farGap?-nearGap:farGap;
				}

				return -nearGap;
			case 2:
				if(this.scanForEmptyTile(right, bottom, right - cellWidth * 6, bottom, -cellWidth, 0, found) && (nearGap = right - found[0]) == 0) {
					return found[0] - left + 1;
				}

				if(this.scanForEmptyTile(left, bottom, left + cellWidth * 6, bottom, cellWidth, 0, found)) {
					farGap = found[0] - left;
					if(farGap == 0) {
						return -(right - found[0] + 1);
					}

					if(nearGap < farGap) {
						return -nearGap;
					}

					if(farGap <= nearGap) {
						return farGap;
					}

					break;
				}

				return -nearGap;
			// An unknown side returns found[0], which is still 0.
			default:
				break;
		}

		return found[0];
	}

	// scans tiles along one axis until an empty tile (0) is found
	private boolean scanForEmptyTile(int x, int y, int endX, int endY, int stepX, int stepY, int[] hit) {
		int tile = 0;
		if(stepX != 0) {
			if(stepX < 0) {
				while(x >= endX) {
					tile = this.tileMap.getTile(x, y);
					this.lastTile = tile;
					if(tile == 0) {
						hit[0] = x;
						return true;
					}

					x += stepX;
				}

				return false;
			}

			while(x <= endX) {
				tile = this.tileMap.getTile(x, y);
				this.lastTile = tile;
				if(tile == 0) {
					hit[0] = x;
					return true;
				}

				x += stepX;
			}

			return false;
		}

		if(stepY < 0) {
			while(y >= endY) {
				tile = this.tileMap.getTile(x, y);
				this.lastTile = tile;
				if(tile == 0) {
					hit[0] = y;
					return true;
				}

				y += stepY;
			}

			return false;
		}

		while(y <= endY) {
			tile = this.tileMap.getTile(x, y);
			this.lastTile = tile;
			if(tile == 0) {
				hit[0] = y;
				return true;
			}

			y += stepY;
		}

		return false;
	}

	public int getCameraX(int offset) {
		// useSmallScale is set to true and never changed in this class, so the offset is halved.
		// For example, an offset of 300 gives posX - 150, and a flipped sprite on the other branch
		// would take two thirds.
		return !useSmallScale?(this.flipped?this.posX - (offset << 1) / 3:this.posX - offset / 3):this.posX - offset / 2;
	}

	public int getCameraY(int offset) {
		return !useSmallScale?this.posY - offset * 3 / 4:this.posY - offset * 3 / 5;
	}

	/**
	 * Empty hook for drawing on top of the scene.
	 */
	public void paintOverlay(Graphics g) {
		;
	}

	/**
	 * Scans every cell row under the box, trimmed by 2 pixels top and bottom, from the cell
	 * holding the left edge to the cell it would reach. On a solid cell the left edge is set to
	 * land on the cell's right side, and vertical motion is cancelled.
	 */
	protected boolean clipMoveLeft() {
		if(this.moveDX > 0) {
			return false;
		} else {
			int cellWidth = this.tileMap.cellWidth;
			int cellHeight = this.tileMap.cellHeight;
			int fromX = ((this.posX >> 10) + this.hitLeft) / cellWidth * cellWidth;
			int toX = ((this.posX + this.moveDX >> 10) + this.hitLeft) / cellWidth * cellWidth;
			int firstY = ((this.posY + this.moveDY >> 10) + this.hitTop + 2) / cellHeight * cellHeight;
			int lastY = ((this.posY + this.moveDY >> 10) + this.hitBottom - 2) / cellHeight * cellHeight;
			int[] hit = new int[]{0};

			for(int y = firstY; y <= lastY; y += cellHeight) {
				if(this.scanLine(fromX, y, toX, y, -cellWidth, 0, hit)) {
					this.velocityX = 0;
					this.moveDY = 0;
					// With cellWidth 16, posX 100 and hitLeft -8 the left edge is at 92; a solid
					// cell at 64 makes moveDX -12 pixels in fixed point, leaving the edge at 80.
					this.moveDX = (hit[0] + cellWidth << 10) - (this.posX + (this.hitLeft << 10));
					return true;
				}
			}

			return false;
		}
	}

	protected boolean clipMoveRight() {
		if(this.moveDX < 0) {
			return false;
		} else {
			int cellWidth = this.tileMap.cellWidth;
			int cellHeight = this.tileMap.cellHeight;
			int fromX = ((this.posX >> 10) + this.hitRight) / cellWidth * cellWidth;
			int toX = ((this.posX + this.moveDX >> 10) + this.hitRight) / cellWidth * cellWidth;
			int firstY = ((this.posY + this.moveDY >> 10) + this.hitTop + 2) / cellHeight * cellHeight;
			int lastY = ((this.posY + this.moveDY >> 10) + this.hitBottom - 2) / cellHeight * cellHeight;
			int[] hit = new int[]{0};

			for(int y = firstY; y <= lastY; y += cellHeight) {
				if(this.scanLine(fromX, y, toX, y, cellWidth, 0, hit)) {
					this.velocityX = 0;
					this.moveDY = 0;
					// The right edge lands one pixel before the solid cell: right edge 108 and a
					// solid cell at 112 give moveDX of 3 pixels.
					this.moveDX = (hit[0] - 1 << 10) - (this.posX + (this.hitRight << 10));
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Columns come from the post-move X trimmed by 2 pixels on each side, so clipping sideways
	 * first changes which columns are tested here; a hit also zeroes moveDX for this tick.
	 */
	protected boolean clipMoveDown() {
		if(this.moveDY < 0) {
			return false;
		} else {
			int cellWidth = this.tileMap.cellWidth;
			int cellHeight = this.tileMap.cellHeight;
			int firstX = ((this.posX + this.moveDX >> 10) + this.hitLeft + 2) / cellWidth * cellWidth;
			int lastX = ((this.posX + this.moveDX >> 10) + this.hitRight - 2) / cellWidth * cellWidth;
			int fromY = ((this.posY >> 10) + this.hitBottom) / cellHeight * cellHeight;
			int toY = ((this.posY + this.moveDY >> 10) + this.hitBottom) / cellHeight * cellHeight;
			int[] hit = new int[]{0};

			for(int x = firstX; x <= lastX; x += cellWidth) {
				if(this.scanLine(x, fromY, x, toY, 0, cellHeight, hit)) {
					this.velocityY = 0;
					this.moveDX = 0;
					// Leaves the bottom edge one pixel short of the solid cell.
					this.moveDY = (hit[0] - 1 << 10) - (this.posY + (this.hitBottom << 10));
					return true;
				}
			}

			return false;
		}
	}

	protected boolean clipMoveUp() {
		if(this.moveDY > 0) {
			return false;
		} else {
			int cellWidth = this.tileMap.cellWidth;
			int cellHeight = this.tileMap.cellHeight;
			int firstX = ((this.posX + this.moveDX >> 10) + this.hitLeft + 2) / cellWidth * cellWidth;
			int lastX = ((this.posX + this.moveDX >> 10) + this.hitRight - 2) / cellWidth * cellWidth;
			int fromY = ((this.posY >> 10) + this.hitTop) / cellHeight * cellHeight;
			int toY = ((this.posY + this.moveDY >> 10) + this.hitTop) / cellHeight * cellHeight;
			int[] hit = new int[]{0};

			for(int x = firstX; x <= lastX; x += cellWidth) {
				if(this.scanLine(x, fromY, x, toY, 0, -cellHeight, hit)) {
					this.velocityY = 0;
					this.moveDX = 0;
					// The top edge lands one pixel below the first free pixel under the solid
					// cell: hitTop -16, posY 100 and a solid cell at 64 with cellHeight 16 give
					// moveDY -3 pixels, leaving the top edge at 81.
					this.moveDY = (hit[0] + cellHeight + 1 << 10) - (this.posY + (this.hitTop << 10));
					return true;
				}
			}

			return false;
		}
	}

	// scans tiles along one axis until a solid tile is found
	protected final boolean scanLine(int x, int y, int endX, int endY, int stepX, int stepY, int[] hit) {
		int tile = 0;
		if(stepX != 0) {
			if(stepX < 0) {
				while(x >= endX) {
					tile = this.tileMap.getTile(x, y);
					this.lastTile = tile;
					if(this.isSolidTile(tile)) {
						hit[0] = x;
						return true;
					}

					x += stepX;
				}

				return false;
			}

			while(x <= endX) {
				tile = this.tileMap.getTile(x, y);
				this.lastTile = tile;
				if(this.isSolidTile(tile)) {
					hit[0] = x;
					return true;
				}

				x += stepX;
			}

			return false;
		}

		if(stepY < 0) {
			while(y >= endY) {
				tile = this.tileMap.getTile(x, y);
				this.lastTile = tile;
				if(this.isSolidTile(tile)) {
					hit[0] = y;
					return true;
				}

				y += stepY;
			}

			return false;
		}

		while(y <= endY) {
			tile = this.tileMap.getTile(x, y);
			this.lastTile = tile;
			if(this.isSolidTile(tile)) {
				hit[0] = y;
				return true;
			}

			y += stepY;
		}

		return false;
	}

	/**
	 * x and y are map pixels, not fixed point.
	 */
	protected final boolean isSolidAt(int x, int y) {
		return this.isSolidTile(this.tileMap.getTile(x, y));
	}

	protected final boolean isOutOfMapAt(int x, int y) {
		return this.tileMap.isOutOfMap(x, y);
	}

	/**
	 * Only tile values 1, 4 and 10 block movement; 0 is what distanceToEdge treats as empty, and 8
	 * is what isPitAt reports.
	 */
	private boolean isSolidTile(int tile) {
		return tile == 1 || tile == 10 || tile == 4;
	}

	public final boolean isPitAt(int x, int y) {
		return this.tileMap.getTile(x, y) == 8;
	}
}
