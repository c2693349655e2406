package unnamed;

import java.util.Vector;

/**
 * Script line type 14: runs its child lines side by side. Each call runs every child not yet
 * consumed and marks those that finish; once all are done the marks are cleared, so a repeated
 * block starts afresh, and the line is done.
 */
public final class ScriptBlock extends ScriptLine {
	public Vector items;

	ScriptBlock(int opcode, String params) {
		super.opcode = opcode;
		super.args = params;
		this.items = new Vector(10);
	}

	public final boolean execute(TaskHandler taskHandler, Screen screen) {
		boolean done = true;
		for (int i = 0; i < this.items.size(); i++) {
			ScriptLine line = (ScriptLine) this.items.elementAt(i);
			if (!line.consumed) {
				if (line.execute(taskHandler, screen)) {
					line.consumed = true;
				} else {
					done = false;
				}
			}
		}
		if (done) {
			for (int i = 0; i < this.items.size(); i++) {
				((ScriptLine) this.items.elementAt(i)).consumed = false;
			}
		}
		return done;
	}
}
