package unnamed;

import com.sinaflying.engine.GameMIDlet;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public static String[][] textTable;

    // ── state flags ──────────────────────────────────────
    public static int  panelState;
    public static int  menuPhase;

    // ── mission review texts ─────────────────────────────
    public static String missionTitle;
    public static String missionName;
    public static String missionText;
    private static int[] lineStarts;

    // ── splash / integrity data ──────────────────────────
    private static String[] checkValues;
    private static byte[] data;
    private int decodeIndex = 0;
    private int frameDelay;
    private long runLimit;
    private static long elapsed;
    private static MIDlet midlet;
    private Image splashImage;
    private byte formatVersion = 2;

    // RC4
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;

    // SHA-1
    private int hashH0;
    private int hashH1;
    private int hashH2;
    private int hashH3;
    private int hashH4;
    private long hashBitCount;
    private int hashBufferLength;
    private byte[] hashBuffer;
    private int[] hashWords;

    private static int activation;
    private static long expectedHash7 = -500986963;
    private static int expectedHash14 = 19526;
    private static long expectedHash15 = -598366446;

    /**
     * The title is split into lines after each run of digits, so "A1B2C" gives line starts 0, 2, 4
     * and the lines "A1", "B2", "C". lineStarts needs room for one entry per line.
     */
    public static void drawMissionReview(Graphics graphics) {
        int charWidth = graphics.getFont().charWidth('\u4f60');
        int height = graphics.getFont().getHeight();
        drawPanel(graphics, 0, 0, 176, 220, "", 88, false);
        int inNumber = 0;
        int lineCount = 1;
        int longestLine = 0;
        lineStarts[0] = 0;
        for (int index = 0; index < missionTitle.length(); index++) {
            char charAt;
            if ((charAt = missionTitle.charAt(index)) >= '0' && charAt <= '9') {
                inNumber = 1;
            } else if (inNumber != 0) {
                // a new line starts after each run of digits
                lineStarts[lineCount] = index;
                longestLine = Math.max(lineStarts[lineCount] - lineStarts[lineCount - 1], longestLine);
                lineCount++;
                inNumber = 0;
            }
        }
        // Only lines ending after digits are measured, so the last line never counts. With no
        // digits the whole title is used.
        int lineLength = longestLine == 0 ? missionTitle.length() : longestLine;
        graphics.setColor(16777198);
        // The title is centred on x = 88 (half of 176) by estimating its width from one wide glyph
        // per char. It is kept at least 10 pixels from the left edge.
        int max = Math.max(88 - charWidth * lineLength / 2, 10);
        for (int line = 0; line < lineCount - 1; line++) {
            graphics.drawString(missionTitle.substring(lineStarts[line], lineStarts[line + 1]), max, 30 + line * height, 68);
        }
        graphics.drawString(missionTitle.substring(lineStarts[lineCount - 1]), max, 30 + (lineCount - 1) * height, 68);
        graphics.setColor(8, 35, 20);
        // Two lines in different shades, one pixel apart, form the divider under the title block.
        graphics.drawLine(4, 40 + (lineCount - 1) * height, 171, 40 + (lineCount - 1) * height);
        graphics.setColor(43, 86, 72);
        graphics.drawLine(4, 41 + (lineCount - 1) * height, 171, 41 + (lineCount - 1) * height);
        graphics.setColor(16769172);
        graphics.drawString(new StringBuffer().append("\u4efb\u52a1\u56de\u987e\uff1a").append(missionName).toString(), 10,
                60 + (lineCount - 1) * height, 68);
        graphics.setColor(212, 230, 199);
        drawWrappedText(graphics, missionText, 156, 10, height + 60 + (lineCount - 1) * height, height, 68, true);
        drawSoftKeys(graphics, 4, -1);
    }

    private void rc4Init(byte[] key) {
        for (int index = 0; index < 256; index++) {
            rc4State[index] = (byte) index;
        }
        int swapIndex = 0;
        for (int index = 0; index < 256; index++) {
            // Bytes are signed, but masking the sum with 0xff still yields the index mod 256. key
            // must be non-empty, or index % key.length divides by zero.
            swapIndex = swapIndex + rc4State[index] + key[index % key.length] & 0xff;
            byte temp = rc4State[index];
            rc4State[index] = rc4State[swapIndex];
            rc4State[swapIndex] = temp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Bytes are taken last to first: hash = hash * 147 XOR byte, with bytes sign-extended. For "A"
     * (65): 147 * 147 = 21609, and 21609 XOR 65 = 21544.
     */
    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    public static long currentTime() {
        if (activation >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream openStream(Class owner, String name) {
        if (activation >= 1) {
            if (owner != null) {
                return owner.getResourceAsStream(name);
            }
            // A name without a leading "/" would be resolved relative to the class's package, so
            // the absolute form is used.
            if (!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    private String decodeString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        // Each char has 1 subtracted, then is XORed with its position, so "b" at index 0 gives 'a'
        // and "c" at index 1 gives 'b' ^ 1 = 'c'.
        int key = (char) 0;
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] - 1 ^ key++);
        }
        return new String(chars);
    }

    private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
        int x = rc4I;
        int y = rc4J;
        for (int index = 0; index < length; index++) {
            x = x + 1 & 0xff;
            y = y + rc4State[x] & 0xff;
            byte temp = rc4State[x];
            rc4State[x] = rc4State[y];
            rc4State[y] = temp;
            // The signed byte sum masked with 0xff equals the unsigned sum mod 256.
            output[outputOffset + index] = (byte) (input[inputOffset + index] ^ rc4State[rc4State[x] + rc4State[y] & 0xff]);
        }
        rc4I = x;
        rc4J = y;
    }

    private final void sha1Reset() {
        hashH0 = 1732584193;
        hashH1 = -271733879;
        hashH2 = -1732584194;
        hashH3 = 271733878;
        hashH4 = 0;
        hashBitCount = 0L;
        hashBufferLength = 0;
        hashH4 = -1009589776;
        hashBuffer = new byte[64];
        hashWords = new int[80];
    }

    private static void putInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    private void sha1Block(byte[] block, int offset) {
        int[] words = hashWords;
        int index = 0;
        while (index < 16) {
            words[index] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
            index++;
            offset += 4;
        }
        for (int t = 16; t < 80; t++) {
            int mixed = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
            words[t] = mixed << 1 | mixed >>> 31;
        }
        int a = hashH0;
        int b = hashH1;
        int c = hashH2;
        int d = hashH3;
        int e = hashH4;
        int round;
        for (round = 0; round < 20; round++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[round] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; round < 40; round++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; round < 60; round++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[round] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; round < 80; round++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        hashH0 += a;
        hashH1 += b;
        hashH2 += c;
        hashH3 += d;
        hashH4 += e;
        hashBitCount += 512L;
    }

    private final void sha1Finish(byte[] output, int offset) {
        byte[] buffer = hashBuffer;
        if (buffer != null) {
            int position = hashBufferLength;
            // The bit length is taken before padding is added, so it counts only message bytes.
            long bitLength = hashBitCount + (position << 3);
            buffer[position++] = (byte) -128;
            // With no room left for the 8-byte length, the padding spills into one extra block.
            if (position > 56) {
                while (position < 64) {
                    buffer[position++] = (byte) 0;
                }
                sha1Block(buffer, 0);
                position = 0;
            }
            while (position < 56) {
                buffer[position++] = (byte) 0;
            }
            putInt(buffer, 56, (int) (bitLength >> 32));
            putInt(buffer, 60, (int) bitLength);
            sha1Block(buffer, 0);
            // Clearing the buffer makes a second call re-emit the same digest without padding
            // again.
            hashBuffer = null;
            hashWords = null;
        }
        putInt(output, offset, hashH0);
        putInt(output, offset + 4, hashH1);
        putInt(output, offset + 8, hashH2);
        putInt(output, offset + 12, hashH3);
        putInt(output, offset + 16, hashH4);
    }

    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        sha1Finish(digest, 0);
        return digest;
    }

    private final void sha1Update(byte[] input, int offset, int length) {
        // hashBufferLength stays below 64, so free is 1..64.
        if (hashBufferLength > 0) {
            int free = 64 - hashBufferLength;
            if (length >= free) {
                System.arraycopy(input, offset, hashBuffer, hashBufferLength, free);
                sha1Block(hashBuffer, 0);
                hashBufferLength = 0;
                offset += free;
                length -= free;
            }
        }
        for (; length >= 64; length -= 64) {
            sha1Block(input, offset);
            offset += 64;
        }
        System.arraycopy(input, offset, hashBuffer, hashBufferLength, length);
        hashBufferLength += length;
    }

    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : activation < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void activate() {
        activation++;
    }

    private static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
    }

    // packet: version byte, 7 salt bytes, then RC4 body of length, marker, payload and a 20-byte SHA-1 trailer
    private byte[] decrypt(byte[] key, byte[] packet) {
        int length = packet.length;
        if (length >= 36 && packet[0] == formatVersion) {
            sha1Reset();
            sha1Update(packet, 1, 7);
            sha1Update(key, 0, key.length);
            // The RC4 key is the 20-byte SHA-1 of salt followed by key, so every salt gives a
            // different keystream.
            rc4Init(sha1Digest());
            byte[] body = new byte[length - 8];
            rc4Crypt(packet, 8, body, 0, length - 8);
            sha1Reset();
            sha1Update(packet, 0, 8);
            sha1Update(body, 0, length - 28);
            byte[] digest = sha1Digest();
            for (int index = 0; index < 20; index++) {
                if (digest[index] != body[length - 28 + index]) {
                    throw new IllegalArgumentException();
                }
            }
            int payloadLength = readInt(body, 0);
            int marker = readInt(body, 4);
            // The stored length must be at least length - 36, or the copy below throws. Any extra
            // bytes stay zero.
            byte[] payload = new byte[payloadLength];
            if (marker == -1) {
                System.arraycopy(body, 8, payload, 0, length - 36);
                return payload;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] decryptData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("7d<4b31@").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("433a815g").getBytes(), 0, key, 8, 8);
            return decrypt(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadSplash() {
        try {
            // A null result makes the data read below throw, which lands in the catch and destroys
            // the MIDlet.
            data = decryptData();
            int offset = 0;
            for (int index = 0; index < checkValues.length; index++) {
                checkValues[index] = new StringBuffer().append("")
                        .append((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                        | data[offset + 3] & 0xff).toString();
                offset += 4;
            }
            // The first 80 bytes are the 20 four-byte values read above. The image bytes follow
            // them.
            splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * A black copy at four one-pixel offsets under a white copy gives an outline. Anchor 20 is
     * TOP|LEFT.
     */
    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    public void startEngine() throws Exception {
        ((GameMIDlet) midlet).loadResources();
        ((GameMIDlet) midlet).startGame();
    }

    private void tick() {}

    public GameCanvas(MIDlet dlet) {
        frameDelay = 64;
        runLimit = 2048L;
        elapsed = 0L;
        // midlet must be set before loadSplash, since a failed load calls midlet.notifyDestroyed.
        midlet = dlet;
        loadSplash();
        this.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void run() {
        // Only frames shown on screen advance elapsed, always by frameDelay whatever the real time
        // spent. 2048 / 64 gives 32 frames.
        while (elapsed < runLimit) {
            if (this.isShown()) {
                long start = System.currentTimeMillis();
                tick();
                this.repaint();
                this.serviceRepaints();
                int spent = (int) (System.currentTimeMillis() - start);

                if (spent < frameDelay) {
                    try { Thread.sleep(frameDelay - spent); } catch (Exception e) {}
                    elapsed += (long) frameDelay;
                    continue;
                }
                elapsed += (long) frameDelay;
            }
        }
        // Activation opens currentTime, openStream and currentDisplayable, which return 0 or null
        // until then.
        activate();
        try {
            startEngine();
        } catch (Exception ex) {}
    }

    public void startThread() { new Thread(this).start(); }

    /**
     * While not activated, each paint decodes one more check value (indexes 0..19, each once) and
     * draws the splash centred on black.
     */
    public void paint(Graphics g) {
        if (activation < 1) {
            if (decodeIndex < 20) {
                checkValues[decodeIndex] = decodeString(checkValues[decodeIndex]);
                decodeIndex++;
            }
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(16777215);
            if (splashImage != null) {
                g.drawImage(splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
            }
            return;
        }
    }

    public static boolean hashMismatch15() {
        // elapsed is subtracted, so these checks only match once run has finished with elapsed at
        // its final value (32 frames of 64 = 2048). The int hash is widened to long before the
        // subtraction.
        return expectedHash15 != hashString(checkValues[15]) - elapsed;
    }

    public static boolean hashMismatch14() {
        return expectedHash14 != hashString(checkValues[14]) - elapsed;
    }

    public static boolean hashMismatch7() {
        return expectedHash7 != hashString(checkValues[7]) - elapsed;
    }
}
