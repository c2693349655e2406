/*
 * Base type for loaded sprites, plus a static cache of 80 of them indexed by sprite id, each with
 * a state code. loadSprite reads a sprite once; later calls only refresh its state. ageCache
 * lowers states and evictUnused releases entries whose state has reached 0, so the cycle is load
 * or touch, then age, then evict. setCacheState and ageCache never change state 1, which keeps
 * that sprite loaded.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite2 {
    private static Sprite2[] spriteCache = new Sprite2[80];
    private static int[] cacheState = new int[80];
    protected int frameCount;
    protected short regionCount;
    protected short[] regionX;
    protected short[] regionY;
    protected short[] regionWidth;
    protected short[] regionHeight;
    public boolean fromCache;

    protected Sprite2() {
    }

    public final int getRegionWidth(int index) {
        return this.regionWidth[index];
    }

    public final int getRegionHeight(int index) {
        return this.regionHeight[index];
    }

    /**
     * In FrameSprite's override the fourth argument is the packed transform word and the fifth the
     * frame. This draws the word transform from frame 0, so a bare region index is drawn unflipped,
     * unrotated and top-left anchored.
     */
    public final void drawSprite(Graphics g, int x, int y, int transform) {
        this.drawFrame(g, x, y, transform, 0, 0);
    }

    public void drawFrame(Graphics g, int destX, int destY, int transform, int frameIndex, int unused) {
    }

    public void release() {
    }

    public static final Sprite2 getCachedSprite(int index) {
        return spriteCache[index];
    }

    public static final void setCacheState(int index, int state) {
        if (cacheState[index] != 1) {
            Sprite2.cacheState[index] = state;
        }
    }

    public static final void ageCache() {
        for (int i = 0; i < cacheState.length; i++) {
            if (cacheState[i] == 1) continue;
            // State 3 survives one extra aging: 3 becomes 2, and 2 becomes 0 on the next call.
            if (cacheState[i] == 3) {
                cacheState[i] = 2;
                continue;
            }
            cacheState[i] = 0;
        }
    }

    public static final void evictUnused() {
        for (int i = 0; i < cacheState.length; i++) {
            // Eviction calls release before dropping the slot, so the sprite's arrays are cleared
            // even if other references remain.
            if (cacheState[i] != 0 || spriteCache[i] == null) continue;
            spriteCache[i].release();
            spriteCache[i] = null;
        }
    }

    public static Sprite2 loadSprite(int spriteId, int state) {
        if (spriteCache[spriteId] != null) {
            Sprite2.setCacheState(spriteId, state);
            return spriteCache[spriteId];
        }
        try {
            InputStream in;
            byte format;
            // Ids 24, 25, 57, 58, 59, 66 and 72 come from separate files. For example, 58 is block
            // 1 of spt1.bin and 72 is block 4. Every other id is its own block in spt.bin.
            if (spriteId == 24 || spriteId == 25) {
                in = ByteReader.open("/res/spt0.bin", spriteId - 24);
            } else if (spriteId == 57 || spriteId == 58 || spriteId == 59 || spriteId == 66 || spriteId == 72) {
                if (spriteId < 66) {
                    in = ByteReader.open("/res/spt1.bin", spriteId - 57);
                } else if (spriteId == 66) {
                    in = ByteReader.open("/res/spt1.bin", 3);
                } else {
                    in = ByteReader.open("/res/spt1.bin", 4);
                }
            } else {
                in = ByteReader.open("/res/spt.bin", spriteId);
            }
            // Only formats with bit value 4 clear are built as FrameSprite. Otherwise the slot
            // stays null and null is returned, though the state is still recorded.
            if (((format = ByteReader.readByte(in)) & 4) == 0) {
                spriteCache[spriteId] = FrameSprite.readSprite(in, spriteId);
                // A null from readSprite makes this line throw, which the handler below turns into
                // a null return.
                spriteCache[spriteId].fromCache = true;
            }
            Sprite2.cacheState[spriteId] = state;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return spriteCache[spriteId];
    }
}
