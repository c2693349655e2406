package unnamed;

/**
 * Makes the sound manager for a pack of tracks. Type 1, the only one used, is MIDI.
 */
public final class SoundLoader {
	private SoundLoader() {
	}

	/**
	 * Never null: tracks are read when played, so missing data only means silence.
	 */
	public static SoundManager load(int type, String path, int count) {
		return new SoundManager(path, count);
	}
}
