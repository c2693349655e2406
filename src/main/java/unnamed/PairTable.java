package unnamed;

public final class PairTable {
    public int[][] pairs;
    int level;

    public PairTable(int level, ScriptRunner[] list) {
        this.level = level;
        this.setPairs(list);
    }

    public PairTable() {

    }

    /**
     * One (owner, index) row per runner, in list order.
     */
    public final void setPairs(ScriptRunner[] list) {
        this.pairs = new int[list.length][2];

        for (int i = 0; i < this.pairs.length; ++i) {
            this.pairs[i][0] = list[i].owner;
            this.pairs[i][1] = list[i].index;
        }

    }

    /**
     * Layout is a level byte, a count byte, then count pairs of signed bytes. Returns the offset
     * past them, so a count of 3 advances 8 bytes.
     */
    public final int readPairs(byte[] data, int offset) {
        this.level = data[offset++];
        this.pairs = new int[data[offset++]][2];

        for (int y = 0; y < this.pairs.length; ++y) {
            for (int x = 0; x < 2; ++x) {
                this.pairs[y][x] = data[offset + (y << 1) + x];
            }
        }

        offset += this.pairs.length << 1;

        return offset;
    }
}
