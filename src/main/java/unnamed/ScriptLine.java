/*
 * Base for script lines, whose args hold fields separated by "%#%". For "3%#%5%#%abc", getArg(1)
 * gives "5", and an index past the end gives the last field, "abc".
 */
package unnamed;

public abstract class ScriptLine {
    public int opcode;
    public String args;
    public boolean consumed;

    public abstract boolean execute(TaskHandler handler, Screen screen);

    public final String getArg(int index) {
        int start = 0;
        int end = -1;
        while ((end = this.args.indexOf("%#%", start)) >= 0) {
            if (--index < 0) break;
            start = end + "%#%".length();
        }
        if (end < 0) {
            return this.args.substring(start, this.args.length());
        }
        return this.args.substring(start, end);
    }
}
