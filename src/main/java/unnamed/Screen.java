package unnamed;

/**
 * An actor that owns a script task; TaskHandler hands each task to its owner and scripts query
 * and move it through here.
 */
public interface Screen {
	ScriptRunner getTask();

	void setTask(ScriptRunner task);
}
