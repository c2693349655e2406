package unnamed;

import java.io.DataInputStream;

public final class ScriptRunner {
    int owner;
    int index;
    ScriptReader[] blocks;

    public ScriptRunner(DataInputStream in, TaskHandler handler) {
        this.readScript(in, handler);
    }

    /**
     * Runs lines of the current block from its saved position until one returns false. Returns
     * true when the block is finished; a repeatable block is then rewound so the next call replays
     * it. An index past the end is clamped to the last block; a script without blocks runs
     * nothing.
     */
    public final boolean step(Screen screen) {
        if (this.index >= this.blocks.length) {
            this.index = this.blocks.length - 1;
        }
        if (this.index >= 0 && this.blocks[this.index] != null) {
            boolean allDone = false;
            ScriptReader reader = this.blocks[this.index];
            int lineCount = reader.entries.size();
            int lineIndex = reader.position;
            while (lineIndex < lineCount && reader.position < lineCount) {
                // endAnyRequested and endRequested both end the block by marking every line done.
                // Each is cleared on use, so it affects only one step.
                if (ScriptReader.endAnyRequested) {
                    ScriptReader.endAnyRequested = false;
                    reader.position = lineCount;

                    allDone = true;
                    break;
                }
                if (reader.endRequested) {
                    reader.endRequested = false;
                    reader.position = lineCount;

                    allDone = true;
                    break;
                }
                ScriptLine line = (ScriptLine)reader.entries.elementAt(lineIndex);
                
                if (line.execute(reader.handler, screen)) {
                    ++lineIndex;
                    ++reader.position;
                    continue;
                }
                break;
            }

            allDone = reader.position >= lineCount;
            if (allDone) {
                Condition cond;
                int i;
                // Rewinding also resets every Condition so it starts afresh.
                if (this.blocks[this.index].repeatable) {
                    this.blocks[this.index].position = 0;
                    int entryCount = this.blocks[this.index].entries.size();
                    i = 0;
                    while (i < entryCount) {
                        ScriptLine line = (ScriptLine)this.blocks[this.index].entries.elementAt(i);
                        if (line instanceof Condition) {
                            cond = (Condition)line;
                            cond.started = false;
                            cond.index = 0;
                        }
                        ++i;
                    }
                } else {
                    return true;
                }
                return true;
            }

            return false;
        }
        return false;
    }

    /**
     * Layout: one skipped byte, an owner byte, a block count byte, then each block read by
     * ScriptReader from the same stream. Counts are signed bytes. Errors are printed and can leave
     * blocks partly filled or null.
     */
    private void readScript(DataInputStream in, TaskHandler handler) {
        try {
            in.readByte();
            this.owner = in.readByte();
            int blockCount = in.readByte();
            this.blocks = new ScriptReader[blockCount];
            int i = 0;
            while (i < blockCount) {
                this.blocks[i] = new ScriptReader(handler, in);
                ++i;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
