/*
 * Collects key presses as digits in a six-slot buffer and compares them, read as one decimal
 * number, against a fixed code table. start clears the buffer and opens a 50-second window.
 * Outside that window pushKey returns false and matchCode returns -1. All state is static, so
 * there is one shared entry sequence.
 */
package unnamed;

public final class CheatCode {
    private static int[] keyBuffer = new int[6];
    private static long lastKeyTime;
    private static long startTime;
    private static int bufferPos;
    /**
     * A match returns the index into this array, not the code itself.
     */
    private static final int[] CODES = new int[]{191900, 282837, 373746, 464655, 513795, 646473, 737382, 828291};

    public static void start() {
        CheatCode.clearBuffer();
        startTime = System.currentTimeMillis();
    }

    private static boolean isWithinWindow() {
        if (System.currentTimeMillis() - startTime < 50000L) {
            return true;
        }
        return false;
    }

    private static void clearBuffer() {
        bufferPos = 0;
        int i = 0;
        while (i < keyBuffer.length) {
            CheatCode.keyBuffer[i] = 0;
            ++i;
        }
    }

    /**
     * Key values map to digits 0 to 4 and 6 to 9; an unmapped key stores nothing and returns
     * false.
     */
    public static boolean pushKey(int key) {
        int digit = -1;
        switch (key) {
            case 128: {
                digit = 0;
                break;
            }
            case 256: {
                digit = 1;
                break;
            }
            case 512: {
                digit = 2;
                break;
            }
            case 1024: {
                digit = 3;
                break;
            }
            case 2048: {
                digit = 4;
                break;
            }
            case 8192: {
                digit = 7;
                break;
            }
            case 16384: {
                digit = 8;
                break;
            }
            case 32768: {
                digit = 9;
                break;
            }
            case 4096: {
                digit = 6;
            }
        }
        if (!CheatCode.isWithinWindow()) {
            return false;
        }
        if (digit < 0) {
            return false;
        }
        // lastKeyTime starts at 0, so the first key ever pushed clears the buffer first; after
        // that, a pause of over ten seconds drops a half-typed sequence.
        if (System.currentTimeMillis() - lastKeyTime > 10000L) {
            CheatCode.clearBuffer();
        }
        keyBuffer[bufferPos] = digit;
        // The position wraps, so a seventh digit overwrites slot 0, while matchCode reads slots 0
        // to 5 in array order.
        bufferPos = (bufferPos + 1) % keyBuffer.length;
        lastKeyTime = System.currentTimeMillis();
        return true;
    }

    public static int matchCode() {
        if (CheatCode.isWithinWindow()) {
            int value = 0;
            int i = 0;
            // Digits are read as decimal, so buffer 1,2,3,4,0,0 gives 123400; the largest value,
            // 999999, fits in an int.
            while (i < keyBuffer.length) {
                value = value * 10 + keyBuffer[i];
                ++i;
            }
            i = 0;
            while (i < CODES.length) {
                if (value == CODES[i]) {
                    // Clearing stops the same digits from matching again on the next call.
                    CheatCode.clearBuffer();
                    return i;
                }
                ++i;
            }
            return -1;
        }
        return -1;
    }
}
