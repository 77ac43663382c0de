import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** MMAPI players for the 47 sound tracks read from an archive, played on channels. */
final class SoundPlayer {
	private static Player[] tracks;
	private static final Player[] channels = new Player[4];
	private static final int[] channelVolumes = new int[4];
	private static int volume = 100;

	static void allocate(int count) {
		tracks = new Player[count];
	}

	static void load(String archive, int index) {
		try {
			GameCanvas.openArchive(archive);
			byte[] data = GameCanvas.loadBytes(index);
			Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
			player.realize();
			player.prefetch();
			tracks[index] = player;
		} catch (Exception e) {
		}
	}

	static void unload(int index) {
		Player player = tracks[index];
		tracks[index] = null;
		if (player != null) {
			for (int c = 0; c < channels.length; c++) {
				if (channels[c] == player) {
					channels[c] = null;
				}
			}
			player.close();
		}
	}

	static boolean isLoaded(int index) {
		return tracks[index] != null;
	}

	static boolean isPlaying(int channel) {
		return channels[channel] != null && channels[channel].getState() == Player.STARTED;
	}

	static void play(int channel, int index, int loops, int level, int start) {
		stop(channel);
		Player player = tracks[index];
		if (player == null) {
			return;
		}
		try {
			player.setLoopCount(loops);
			player.setMediaTime(start);
			channels[channel] = player;
			channelVolumes[channel] = level;
			applyVolume(channel);
			player.start();
		} catch (Exception e) {
			channels[channel] = null;
		}
	}

	static void stop(int channel) {
		Player player = channels[channel];
		channels[channel] = null;
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	static void pause(int channel) {
		if (channels[channel] != null) {
			try {
				channels[channel].stop();
			} catch (Exception e) {
			}
		}
	}

	static void resume(int channel) {
		if (channels[channel] != null) {
			try {
				channels[channel].start();
			} catch (Exception e) {
			}
		}
	}

	static void setVolume(byte level) {
		volume = level;
		for (int c = 0; c < channels.length; c++) {
			applyVolume(c);
		}
	}

	static Controllable getPlayer(int channel) {
		return channels[channel];
	}

	static void update() {
		for (int c = 0; c < channels.length; c++) {
			if (channels[c] != null && channels[c].getState() != Player.STARTED) {
				channels[c] = null;
			}
		}
	}

	private static void applyVolume(int channel) {
		if (channels[channel] != null) {
			VolumeControl control = (VolumeControl) channels[channel].getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume * channelVolumes[channel] / 100);
			}
		}
	}
}
