import java.io.ByteArrayInputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * MMAPI players for the 47 sound tracks read from an archive, played on channels. A player is made
 * for each play from the track's bytes: some MMAPI implementations (MicroEmulator's) close a player
 * when it stops, report no state and offer no VolumeControl, so a channel keeps its own playing flag
 * (cleared by the player's events) and its own volume control where the player has none.
 */
final class SoundPlayer {
	private static byte[][] tracks;
	private static final Player[] channels = new Player[4];
	private static final int[] channelTracks = new int[4];
	private static final int[] channelLoops = new int[4];
	private static final boolean[] playing = new boolean[4];
	private static final boolean[] paused = new boolean[4];
	private static final Channel[] controls = { new Channel(0), new Channel(1), new Channel(2), new Channel(3) };
	private static int volume = 100;

	static void allocate(int count) {
		tracks = new byte[count][];
	}

	static void load(String archive, int index) {
		try {
			GameCanvas.openArchive(archive);
			tracks[index] = GameCanvas.loadBytes(index);
		} catch (Exception e) {
		}
	}

	static void unload(int index) {
		tracks[index] = null;
		for (int c = 0; c < channels.length; c++) {
			if (channels[c] != null && channelTracks[c] == index) {
				stop(c);
			}
		}
	}

	static boolean isLoaded(int index) {
		return tracks[index] != null;
	}

	static boolean isPlaying(int channel) {
		return channels[channel] != null && playing[channel];
	}

	static void play(int channel, int index, int loops, int level, int start) {
		stop(channel);
		if (tracks[index] == null) {
			return;
		}
		try {
			final Player player = Manager.createPlayer(new ByteArrayInputStream(tracks[index]), "audio/x-wav");
			final int c = channel;
			player.addPlayerListener(new PlayerListener() {
				public void playerUpdate(Player p, String event, Object data) {
					if (p == channels[c] && (END_OF_MEDIA.equals(event) || STOPPED.equals(event)
							|| CLOSED.equals(event) || ERROR.equals(event))) {
						playing[c] = false;
					}
				}
			});
			player.realize();
			player.prefetch();
			channels[channel] = player;
			channelTracks[channel] = index;
			channelLoops[channel] = loops;
			controls[channel].level = level;
			applyVolume(channel);
			playing[channel] = true;
			paused[channel] = false;
			player.setLoopCount(loops);
			player.setMediaTime(start);
			player.start();
		} catch (Exception e) {
			channels[channel] = null;
			playing[channel] = false;
		}
	}

	static void stop(int channel) {
		Player player = channels[channel];
		channels[channel] = null;
		playing[channel] = false;
		paused[channel] = false;
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			player.close();
		}
	}

	static void pause(int channel) {
		if (channels[channel] != null) {
			paused[channel] = true;
			playing[channel] = false;
			try {
				channels[channel].stop();
			} catch (Exception e) {
			}
		}
	}

	/** Starts a paused channel again; a player that was closed when it stopped is made anew. */
	static void resume(int channel) {
		if (channels[channel] != null && paused[channel]) {
			Player player = channels[channel];
			paused[channel] = false;
			if (player.getState() == Player.CLOSED) {
				play(channel, channelTracks[channel], channelLoops[channel], controls[channel].level, 0);
				return;
			}
			try {
				playing[channel] = true;
				player.start();
			} catch (Exception e) {
				playing[channel] = false;
			}
		}
	}

	static void setVolume(byte level) {
		volume = level;
		for (int c = 0; c < channels.length; c++) {
			applyVolume(c);
		}
	}

	/** The channel's player as a Controllable whose VolumeControl is there whatever the player offers. */
	static Controllable getPlayer(int channel) {
		return channels[channel] != null ? controls[channel] : null;
	}

	/** Frees the channels whose player has ended; paused channels are kept for resume. */
	static void update() {
		for (int c = 0; c < channels.length; c++) {
			if (channels[c] != null && !playing[c] && !paused[c]) {
				stop(c);
			}
		}
	}

	private static void applyVolume(int channel) {
		if (channels[channel] != null) {
			VolumeControl control = (VolumeControl) channels[channel].getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume * controls[channel].level / 100);
			}
		}
	}

	/** A channel's controls: the player's own, or a plain VolumeControl holding the level. */
	private static final class Channel implements Controllable, VolumeControl {
		private final int channel;
		int level = 100;
		private boolean muted;

		Channel(int channel) {
			this.channel = channel;
		}

		public Control getControl(String type) {
			Player player = channels[channel];
			Control control = player != null ? player.getControl(type) : null;
			if (control == null && ("VolumeControl".equals(type) || "javax.microedition.media.control.VolumeControl".equals(type))) {
				return this;
			}
			return control;
		}

		public Control[] getControls() {
			return new Control[] { getControl("VolumeControl") };
		}

		public int getLevel() {
			return volume * level / 100;
		}

		public int setLevel(int newLevel) {
			volume = newLevel < 0 ? 0 : newLevel > 100 ? 100 : newLevel;
			level = 100;
			return volume;
		}

		public boolean isMuted() {
			return muted;
		}

		public void setMute(boolean mute) {
			muted = mute;
		}
	}
}
