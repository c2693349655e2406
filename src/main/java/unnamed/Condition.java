/*
 * Runs its child script lines only after a numeric test passes, and can resume across calls.
 * execute tests until the test passes. It then runs the children in order and saves its place in
 * index, so a child that returns false is run again on the next call. It returns true only once
 * every child has returned true.
 */
package unnamed;

import java.util.Vector;

public final class Condition extends ScriptLine {
    /**
     * Set once the test has passed, so later calls skip the test and go straight to the children.
     */
    public boolean started;
    public int index;
    public Vector children;

    Condition(int opcode, String params) {
        super.opcode = opcode;
        super.args = params;
        this.children = new Vector(10);
    }

    public final boolean execute(TaskHandler taskHandler, Screen screen) {
        String id = this.getArg(0);
        // When isKnownCommand accepts the id, a failing test returns true at once and the children
        // never run. For other ids the test fails below with false and is tried again on a later
        // call.
        if (!this.started && taskHandler.isKnownCommand(id)) {
            if (!this.test(taskHandler, screen)) {
                return true;
            }

            this.started = true;
        }

        if (!this.started && !this.test(taskHandler, screen)) {
            return false;
        } else {
            this.started = true;
            int count = this.children.size();

            int i;
            // i and index rise together, so index ends on the first child that returned false.
            for (i = this.index; i < count && ((ScriptLine) this.children.elementAt(i)).execute(taskHandler, screen); ++this.index) {
                ++i;
            }

            return this.index >= count;
        }
    }

    private boolean test(TaskHandler taskHandler, Screen screen) {
        String id = this.getArg(0);
        int comparison = Integer.parseInt(this.getArg(1));
        int target = Integer.parseInt(this.getArg(2));
        int value = taskHandler.queryValue(id, this.getArg(3), screen);
        // Codes 0 to 5 mean >, <, >=, <=, == and !=. With comparison 2, target 5 and value 5 the
        // result is true; any other code gives false.
        switch (comparison) {
            case 0:
                if (value > target) {
                    return true;
                }

                return false;
            case 1:
                if (value < target) {
                    return true;
                }

                return false;
            case 2:
                if (value >= target) {
                    return true;
                }

                return false;
            case 3:
                if (value <= target) {
                    return true;
                }

                return false;
            case 4:
                if (value == target) {
                    return true;
                }

                return false;
            case 5:
                if (value != target) {
                    return true;
                }

                return false;
            default:
                return false;
        }
    }
}
