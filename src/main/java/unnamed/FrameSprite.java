/*
 * Holds a sprite's rectangular regions and its decoded frame images, and draws one region of one
 * frame with flips, quarter turns and anchoring taken from a packed transform word. readSprite
 * builds an instance from a stream that Sprite2.loadSprite has opened and already read one format
 * byte from. The image bytes come from a separate block file, and frames after the first are made
 * by patching those same bytes. release drops every array.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSprite
extends Sprite2 {
    private short format;
    private Image[] frames;
    /**
     * Rows are chosen by rotation bits 12-13 of the transform word, and columns by flip index (x
     * flip adds 1, y flip adds 2). Entries are Graphics.drawRegion transform codes; codes 4 to 7
     * sit in the rows whose case swaps width and height.
     */
    private static int[][] transforms = new int[][]{{0, 2, 1, 3}, {5, 4, 7, 6}, {3, 1, 2, 0}, {6, 7, 4, 5}};

    private FrameSprite() {
    }

    public final void drawFrame(Graphics g, int destX, int destY, int transform, int frameIndex, int unused) {
        try {
            int flipIndex = 0;
            int drawTransform = 0;
            // A flip is the XOR of an anchor bit with its flip bit, so set bits 31 and 15 cancel:
            // transform 0x80008000 gives flipIndex 0 but still anchors right.
            if (((transform >> 31 & 1) ^ transform >> 15 & 1) != 0) {
                flipIndex = 1;
            }
            if (((transform >> 30 & 1) ^ transform >> 14 & 1) != 0) {
                flipIndex = flipIndex > 0 ? 3 : 2;
            }
            // The low 12 bits index the region arrays, allowing up to 4096 regions.
            int region = transform & 0xFFF;
            int rw = this.regionWidth[region];
            int rh = this.regionHeight[region];

            // Selectors 0x1000 and 0x3000 swap rw and rh because the drawn rectangle is turned a
            // quarter; these sizes are used only to shift the anchor.
            switch (transform & 0x3000) {
                case 4096: {
                    rw = this.regionHeight[region];
                    rh = this.regionWidth[region];
                    drawTransform = transforms[3][flipIndex];
                    break;
                }
                case 8192: {
                    drawTransform = transforms[2][flipIndex];
                    break;
                }
                case 12288: {
                    rw = this.regionHeight[region];
                    rh = this.regionWidth[region];
                    drawTransform = transforms[1][flipIndex];
                    break;
                }
                default: {
                    drawTransform = transforms[0][flipIndex];
                }
            }
            // Bits 31 and 30 move the anchor to the right or bottom edge by the drawn width or
            // height.
            if ((transform & Integer.MIN_VALUE) != 0) {
                destX -= rw;
            }
            if ((transform & 0x40000000) != 0) {
                destY -= rh;
            }

            int frameW = this.frames[0].getWidth();
            int frameH = this.frames[0].getHeight();

            // Clamping writes back into the region arrays, so a region overrunning frame 0 is
            // shortened for good: regionX 100, width 80 and frame width 160 give width 60.
            if (this.regionX[region] + this.regionWidth[region] > frameW) {
                this.regionWidth[region] = (short)(frameW - this.regionX[region]);
            }
            if (this.regionY[region] + this.regionHeight[region] > frameH) {
                this.regionHeight[region] = (short)(frameH - this.regionY[region]);
            }

            // Anchor 20 is Graphics.TOP|LEFT, so destX and destY name the top-left corner after
            // the shifts above.
            g.drawRegion(this.frames[frameIndex], this.regionX[region], this.regionY[region],
                         this.regionWidth[region], this.regionHeight[region], drawTransform,
                         destX, destY, 20);
            
            // Resets the clip to a 176 by 220 rectangle at the origin after every draw.
            g.setClip(0, 0, 176, 220);
        }
        catch (Exception e) {
            // On any failure, such as a region or frame index out of range, the format byte is
            // printed and nothing is drawn.
            System.out.println(this.format);
            e.printStackTrace();
        }
    }

    public final void release() {
        this.regionX = null;
        this.regionY = null;
        this.regionWidth = null;
        this.regionHeight = null;
        int idx = 0;
        while (idx < this.frames.length) {
            this.frames[idx] = null;
            ++idx;
        }
        this.frames = null;
    }

    protected static Sprite2 readSprite(InputStream stream, int spriteId) {
        FrameSprite sprite = new FrameSprite();

        try {
            // This is the second byte, after the one loadSprite already read and tested.
            sprite.format = ByteReader.readByte(stream);
            sprite.regionCount = ByteReader.readShort(stream);
            sprite.regionX = new short[sprite.regionCount];
            sprite.regionY = new short[sprite.regionCount];
            sprite.regionWidth = new short[sprite.regionCount];
            sprite.regionHeight = new short[sprite.regionCount];

            int i = 0;
            while (i < sprite.regionCount) {
                sprite.regionX[i] = ByteReader.readShort(stream);
                sprite.regionY[i] = ByteReader.readShort(stream);
                // Adding 256 to a negative value turns a signed byte into 0..255, so -56 becomes
                // 200.
                sprite.regionWidth[i] = ByteReader.readByte(stream);
                if (sprite.regionWidth[i] < 0) {
                    sprite.regionWidth[i] = (short)(sprite.regionWidth[i] + 256);
                }
                sprite.regionHeight[i] = ByteReader.readByte(stream);
                if (sprite.regionHeight[i] < 0) {
                    sprite.regionHeight[i] = (short)(sprite.regionHeight[i] + 256);
                }
                ++i;
            }

            sprite.frameCount = ByteReader.readByte(stream);
            int patchOffset = 0;
            int patchLength = 0;
            byte[] patchBuffer = null;
            sprite.frames = new Image[sprite.frameCount];
            // Only multi-frame sprites carry a patch offset and length.
            if (sprite.frameCount > 1) {
                patchOffset = ByteReader.readShort(stream);
                patchLength = ByteReader.readShort(stream);
            }
            // Ids below 4 use that block of sptpngX0.bin and ids 4 to 9 use block id-4 of
            // sptpngX1.bin. Every other id uses block id%10 of sptpng(id/10).bin, so id 37 reads
            // block 7 of /res/sptpng3.bin.
            byte[] imageData = spriteId < 4 ? ByteReader.readBlock("/res/sptpngX0.bin", spriteId) : (spriteId >= 4 && spriteId < 10 ? ByteReader.readBlock("/res/sptpngX1.bin", spriteId - 4) : ByteReader.readBlock(new StringBuffer("/res/sptpng").append(spriteId / 10).append(".bin").toString(), spriteId % 10));
            for (i = 0; i < sprite.frameCount; i++) {
                if (i > 0) {
                    if (patchBuffer == null) {
                        patchBuffer = new byte[patchLength];
                    }
                    // All patches share one offset and length, so each one replaces the previous:
                    // frame i is the base bytes with only patch i in place.
                    new DataInputStream(stream).readFully(patchBuffer);
                    System.arraycopy(patchBuffer, 0, imageData, patchOffset, patchLength);
                }
                sprite.frames[i] = Image.createImage(imageData, 0, imageData.length);
            }
            stream.close();
            // a sprite without a first frame fails here and yields null
            sprite.frames[0].getWidth();
            sprite.frames[0].getHeight();
            return sprite;
        }
        catch (Exception e) {
            // Any read or decode error returns null instead of a partly built sprite.
            e.printStackTrace();
            return null;
        }
    }
}
