package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An actor's animation set: actions made of frames, each frame a list of parts drawn from a
 * FrameSprite sheet, with per action hit boxes. The sets have their own 80-entry cache by sprite
 * id, whose states work like Sprite2's: 1 is pinned, ageCache turns 3 into 2 and any other
 * state into 0, and evictUnused frees the sets in state 0.
 */
public final class SpriteSet {
	private static SpriteSet[] cache = new SpriteSet[80];
	private static int[] cacheState = new int[80];
	private Sprite2 sheet;
	public int extentLeft;
	public int extentTop;
	public int extentRight;
	public int extentBottom;
	public int[] leftOffsets;
	public int[] topOffsets;
	public int[] rightOffsets;
	public int[] bottomOffsets;
	public int[] altLeftOffsets;
	public int[] altTopOffsets;
	public int[] altRightOffsets;
	public int[] altBottomOffsets;
	/**
	 * [action][frame] holds the frame's parts as {word, dx, dy} triples.
	 */
	private short[][][] frames;

	private SpriteSet() {
	}

	/**
	 * The cached set, or null when it was not preloaded.
	 */
	public static SpriteSet getSet(int id) {
		return cache[id];
	}

	/**
	 * A cached set only takes the new state, unless it is pinned.
	 */
	public static void preload(int id, int state) {
		if (cache[id] == null) {
			cache[id] = load(id);
			cacheState[id] = state;
		} else {
			setCacheState(id, state);
		}
	}

	public static void setCacheState(int id, int state) {
		if (cacheState[id] != 1) {
			cacheState[id] = state;
		}
	}

	public static boolean isLoaded(int id, int state) {
		return cache[id] != null && cacheState[id] == state;
	}

	public static void ageCache() {
		for (int i = 0; i < cacheState.length; i++) {
			if (cacheState[i] != 1) {
				cacheState[i] = cacheState[i] == 3 ? 2 : 0;
			}
		}
	}

	public static void evictUnused() {
		for (int i = 0; i < cache.length; i++) {
			if (cacheState[i] == 0) {
				release(i, 0);
			}
		}
	}

	/**
	 * Frees set id if it is held in the given state.
	 */
	public static void release(int id, int state) {
		if (cache[id] != null && cacheState[id] == state) {
			cache[id].sheet.release();
			cache[id] = null;
			cacheState[id] = 0;
		}
	}

	/**
	 * The entry is read from the same files and in the same way as Sprite2.loadSprite, whatever
	 * its flags; after the sheet come the extents and the actions. Returns null on any failure.
	 */
	private static SpriteSet load(int id) {
		try {
			InputStream in;
			if (id == 24 || id == 25) {
				in = ByteReader.open("/res/spt0.bin", id - 24);
			} else if (id >= 57 && id <= 59) {
				in = ByteReader.open("/res/spt1.bin", id - 57);
			} else if (id == 66) {
				in = ByteReader.open("/res/spt1.bin", 3);
			} else if (id == 72) {
				in = ByteReader.open("/res/spt1.bin", 4);
			} else {
				in = ByteReader.open("/res/spt.bin", id);
			}
			ByteReader.readByte(in);
			SpriteSet set = new SpriteSet();
			if ((set.sheet = FrameSprite.readSprite(in, id)) == null) {
				return null;
			}
			set.extentLeft = ByteReader.readShort(in);
			set.extentTop = ByteReader.readShort(in);
			set.extentRight = ByteReader.readShort(in);
			set.extentBottom = ByteReader.readShort(in);
			int actions = in.read();
			set.leftOffsets = new int[actions];
			set.topOffsets = new int[actions];
			set.rightOffsets = new int[actions];
			set.bottomOffsets = new int[actions];
			set.altLeftOffsets = new int[actions];
			set.altTopOffsets = new int[actions];
			set.altRightOffsets = new int[actions];
			set.altBottomOffsets = new int[actions];
			set.frames = new short[actions][][];
			for (int a = 0; a < actions; a++) {
				set.leftOffsets[a] = ByteReader.readShort(in);
				set.topOffsets[a] = ByteReader.readShort(in);
				set.rightOffsets[a] = ByteReader.readShort(in);
				set.bottomOffsets[a] = ByteReader.readShort(in);
				set.altLeftOffsets[a] = ByteReader.readShort(in);
				set.altTopOffsets[a] = ByteReader.readShort(in);
				set.altRightOffsets[a] = ByteReader.readShort(in);
				set.altBottomOffsets[a] = ByteReader.readShort(in);
				set.frames[a] = new short[in.read()][];
				for (int f = 0; f < set.frames[a].length; f++) {
					short[] parts = new short[in.read() * 3];
					for (int p = 0; p < parts.length; p++) {
						parts[p] = ByteReader.readShort(in);
					}
					set.frames[a][f] = parts;
				}
			}
			in.close();
			return set;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The last valid action index, one less than the number of actions.
	 */
	public final int getLastAction() {
		return this.frames.length - 1;
	}

	/**
	 * One frame lasts one tick, so this is also the action's length in ticks.
	 */
	public final short getFrameCount(int action) {
		return (short) this.frames[action].length;
	}

	/**
	 * The low 16 bits of word are the action, bit 31 mirrors it in x and bit 30 in y. A part's
	 * word (region and bits 12-15 as in FrameSprite) is drawn with its top left at (x + dx,
	 * y + dy); mirrored, it is drawn flipped with its right edge at x - dx. direction picks the
	 * sheet's image.
	 */
	public final void drawFrame(Graphics g, int x, int y, int word, int frame, int direction) {
		short[] parts = this.frames[word & 0xffff][frame];
		for (int p = 0; p < parts.length; p += 3) {
			int partWord = parts[p] & 0xffff;
			int partX = x + parts[p + 1];
			int partY = y + parts[p + 2];
			if ((word & 0x80000000) != 0) {
				partWord |= 0x80000000;
				partX = x - parts[p + 1];
			}
			if ((word & 0x40000000) != 0) {
				partWord |= 0x40000000;
				partY = y - parts[p + 2];
			}
			this.sheet.drawFrame(g, partX, partY, partWord, direction, 0);
		}
	}
}
