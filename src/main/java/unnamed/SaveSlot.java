package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * One save archive, kept as record 1 of its own record store. The record starts with a valid flag
 * and the play time, then the level, the saved task tables of TaskHandler and the player's state.
 */
public final class SaveSlot {
	public int hours;
	public int minutes;
	private String name;
	private int size;
	private boolean valid;

	private SaveSlot(String name, int size) {
		this.name = name;
		this.size = size;
	}

	/**
	 * The slot of the record store called name; size is the buffer a save starts with.
	 */
	public static SaveSlot open(String name, int size) {
		SaveSlot slot = new SaveSlot(name, size);
		slot.refresh(0);
		return slot;
	}

	public final boolean hasData() {
		return valid;
	}

	/**
	 * 0 re-reads the valid flag and play time; 1 writes the game as it is now.
	 */
	public final void refresh(int mode) {
		try {
			if (mode == 1) {
				write();
				return;
			}
			byte[] data = read(1);
			valid = false;
			if (data != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				valid = in.readBoolean();
				hours = in.readInt();
				minutes = in.readInt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores level, play time, saved tasks and the player from record index + 1. The caller then
	 * starts the level.
	 */
	public final void load(int index) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(read(index + 1)));
			in.readBoolean();
			hours = in.readInt();
			minutes = in.readInt();
			GameScreen2.setPlayTime(hours, minutes);
			GameScreen2.level = in.readInt();
			TaskHandler.savedTasks.removeAllElements();
			for (int n = in.readShort(); n > 0; --n) {
				PairTable table = new PairTable();
				table.level = in.readInt();
				table.pairs = new int[in.readShort()][2];
				for (int i = 0; i < table.pairs.length; ++i) {
					table.pairs[i][0] = in.readInt();
					table.pairs[i][1] = in.readInt();
				}
				TaskHandler.savedTasks.addElement(table);
			}
			Sprite.sharedInstance.readState(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void write() throws Exception {
		GameScreen2.updatePlayTime();
		// the tasks of the level in play are saved like those of the levels left behind
		GameScene.taskManager.saveTasks(GameScreen2.level);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(size);
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBoolean(true);
		out.writeInt(GameScreen2.getPlayHours());
		out.writeInt(GameScreen2.getPlayMinutes());
		out.writeInt(GameScreen2.level);
		out.writeShort(TaskHandler.savedTasks.size());
		for (int n = 0; n < TaskHandler.savedTasks.size(); ++n) {
			PairTable table = (PairTable) TaskHandler.savedTasks.elementAt(n);
			out.writeInt(table.level);
			out.writeShort(table.pairs.length);
			for (int i = 0; i < table.pairs.length; ++i) {
				out.writeInt(table.pairs[i][0]);
				out.writeInt(table.pairs[i][1]);
			}
		}
		Sprite.sharedInstance.writeState(out);
		out.flush();
		byte[] data = bytes.toByteArray();
		RecordStore store = RecordStore.openRecordStore(name, true);
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
		store.closeRecordStore();
		valid = true;
		hours = GameScreen2.getPlayHours();
		minutes = GameScreen2.getPlayMinutes();
	}

	private byte[] read(int recordId) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		byte[] data = null;
		if (store.getNumRecords() >= recordId) {
			data = store.getRecord(recordId);
		}
		store.closeRecordStore();
		return data;
	}
}
