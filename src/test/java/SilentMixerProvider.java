/*
 * Provides a soundless audio device: the provider offers one mixer description and hands out one
 * shared mixer, and that mixer creates a new silent clip for each clip request. A clip started
 * with start() or loop() sends START to its listeners, then a daemon timer thread sleeps for the
 * clip's length times the number of plays and sends STOP. Calling stop() or close() ends the timer
 * early and sends STOP at once. Either way, a guard on the current timer thread ensures that a run
 * sends STOP only once.
 */
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound device for machines that have none (tests, CI): a mixer whose clips play silently for
 * their real length and report START and STOP like a sound card's. Found by javax.sound through
 * META-INF/services, so MicroEmulator's MMAPI players can be made.
 */
public final class SilentMixerProvider extends MixerProvider {
	/**
	 * The body is empty because Mixer.Info's constructor is protected, so an anonymous subclass is
	 * needed to create one.
	 */
	private static final Mixer.Info INFO = new Mixer.Info("Silent", "test", "A mixer without a device", "1") {
	};
	/**
	 * isLineSupported compares only the line class, so this null format is never matched against a
	 * requested format.
	 */
	private static final Line.Info CLIP = new DataLine.Info(Clip.class, (AudioFormat) null);
	private static final Mixer MIXER = new SilentMixer();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		// A null argument asks for the default mixer; any description other than INFO is rejected.
		if (info != null && info != INFO) {
			throw new IllegalArgumentException();
		}
		return MIXER;
	}

	private static class SilentLine implements Line {
		private final List<LineListener> listeners = new ArrayList<LineListener>();
		boolean open;

		public Line.Info getLineInfo() {
			return CLIP;
		}

		public void open() {
			open = true;
		}

		public void close() {
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type type) {
			return false;
		}

		public Control getControl(Control.Type type) {
			throw new IllegalArgumentException();
		}

		public synchronized void addLineListener(LineListener l) {
			listeners.add(l);
		}

		public synchronized void removeLineListener(LineListener l) {
			listeners.remove(l);
		}

		/**
		 * Listeners are copied under the lock and called outside it, so a listener may add or
		 * remove listeners during update without disturbing the loop.
		 */
		void send(LineEvent.Type type, long frame) {
			List<LineListener> copy;
			synchronized (this) {
				copy = new ArrayList<LineListener>(listeners);
			}
			for (LineListener l : copy) {
				l.update(new LineEvent(this, type, frame));
			}
		}
	}

	private static final class SilentMixer extends SilentLine implements Mixer {
		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[] { CLIP };
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[0];
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			return info.getLineClass() == Clip.class;
		}

		public Line getLine(Line.Info info) {
			if (!isLineSupported(info)) {
				throw new IllegalArgumentException();
			}
			return new SilentClip();
		}

		public int getMaxLines(Line.Info info) {
			return AudioSystem.NOT_SPECIFIED;
		}

		public Line[] getSourceLines() {
			return new Line[0];
		}

		public Line[] getTargetLines() {
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
		}

		public void unsynchronize(Line[] lines) {
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}
	}

	/** Plays silence: running from start() until its frames have passed (times the loops) or stop(). */
	private static final class SilentClip extends SilentLine implements Clip {
		private AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
		private int frames, position, loops;
		private long startedAt;
		private Thread timer;

		public void open(AudioFormat format, byte[] data, int offset, int length) {
			this.format = format;
			// Math.max guards against a frame size of 0 or NOT_SPECIFIED (-1); for example 16000
			// bytes at 2 bytes per frame gives 8000 frames.
			frames = length / Math.max(1, format.getFrameSize());
			open();
		}

		public void open(AudioInputStream stream) {
			format = stream.getFormat();
			frames = (int) stream.getFrameLength();
			open();
		}

		public void close() {
			stop();
			super.close();
		}

		public int getFrameLength() {
			return frames;
		}

		public long getMicrosecondLength() {
			// For example, 8000 frames at 8000 frames per second gives 1,000,000 microseconds.
			return (long) (frames * 1000000L / format.getFrameRate());
		}

		public void setFramePosition(int frames) {
			position = frames;
		}

		public void setMicrosecondPosition(long microseconds) {
			// This is the inverse of getMicrosecondLength: 500,000 microseconds at 8000 frames per
			// second gives frame 4000.
			position = (int) (microseconds * format.getFrameRate() / 1000000L);
		}

		public void setLoopPoints(int start, int end) {
		}

		public void loop(int count) {
			loops = count;
			begin();
		}

		public void start() {
			loops = 0;
			begin();
		}

		private synchronized void begin() {
			// While a run is in progress its timer is kept, so a repeated start or loop sends no
			// second START.
			if (timer != null) {
				return;
			}
			startedAt = System.currentTimeMillis();
			// For example, a 1,000,000 microsecond clip with loops 2 waits 1000 ms × 3 = 3000 ms;
			// continuous looping waits until stop() ends it.
			final long millis = loops == LOOP_CONTINUOUSLY ? Long.MAX_VALUE
					: (getMicrosecondLength() / 1000) * (loops + 1);
			timer = new Thread() {
				public void run() {
					try {
						Thread.sleep(millis);
					} catch (InterruptedException e) {
						return;
					}
					end(this);
				}
			};
			timer.setDaemon(true);
			// START is sent before the timer thread starts, so listeners always see START before
			// that run's STOP.
			send(LineEvent.Type.START, position);
			timer.start();
		}

		private void end(Thread which) {
			synchronized (this) {
				// stop() and an expiring timer may both reach here; only the thread still recorded
				// as the timer clears it and sends STOP.
				if (timer != which) {
					return;
				}
				timer = null;
			}
			send(LineEvent.Type.STOP, position);
		}

		public void stop() {
			Thread t;
			synchronized (this) {
				t = timer;
			}
			if (t != null) {
				// The interrupted thread returns without calling end, and this call sends STOP on
				// the caller's thread instead.
				t.interrupt();
				end(t);
			}
		}

		public void drain() {
		}

		public void flush() {
		}

		public boolean isRunning() {
			return timer != null;
		}

		public boolean isActive() {
			return timer != null;
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			return frames * Math.max(1, format.getFrameSize());
		}

		public int available() {
			return 0;
		}

		public int getFramePosition() {
			return position;
		}

		public long getLongFramePosition() {
			return position;
		}

		public long getMicrosecondPosition() {
			// This reports wall-clock time since start, or 0 when stopped; the frame position is
			// never advanced.
			return timer == null ? 0 : (System.currentTimeMillis() - startedAt) * 1000;
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}
	}
}
