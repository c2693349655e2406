package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one MIDI track at a time, track n being entry n of the sound pack. Any failure of the
 * media system is printed and the game goes on without sound.
 */
public final class SoundManager {
	private String path;
	private int count;
	private Player player;
	private int volume = 98;

	SoundManager(String path, int count) {
		this.path = path;
		this.count = count;
	}

	/**
	 * Stops the current track first. loops -1 repeats forever; a track outside the pack is not
	 * played.
	 */
	public final void play(int track, int loops) {
		this.stop();
		if (track < 0 || track >= this.count) {
			return;
		}
		try {
			InputStream in = ByteReader.open(this.path, track);
			this.player = Manager.createPlayer(in, "audio/midi");
			this.player.realize();
			if (loops != 0) {
				this.player.setLoopCount(loops);
			}
			this.setVolume(this.volume);
			this.player.start();
		} catch (Throwable t) {
			t.printStackTrace();
			this.player = null;
		}
	}

	public final void stop() {
		if (this.player != null) {
			try {
				this.player.stop();
				this.player.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			this.player = null;
		}
	}

	/**
	 * 0 to 98; kept for the tracks played later.
	 */
	public final void setVolume(int level) {
		this.volume = level;
		if (this.player != null) {
			try {
				VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
				if (control != null) {
					control.setLevel(level);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
