import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Drawable, Updatable, Tickable, Runnable {

	static int gameMode;
	public static int menuIndex;
	public static int screenId;
	private static boolean stateFlag;
	private static int[] animA;
	private static int[] animB;
	private static int[] animC;
	private static int[] animD;
	private static int[] activeLayout;
	private static short[] shortTable;
	private static byte[] byteTable;
	private static int[] cursorIndexes;
	private static int[] indexOffsets;
	private static String[] texts;
	private static int difficulty;
	private static int choice;
	public static int currentLevel2;
	private static byte[][] dataRows;
	public static int[][] bestScores2;
	private static byte[] byteData;
	static boolean debugMode;
	public static boolean debugEnabled;
	private static int[] valueTable;
	private static long startTime;
	private static Sprite bannerSprite;
	private static boolean[] boardFlags;
	private static boolean[] completedFlags;
	private static boolean deadFlag;
	private static boolean helpOn;
	private static boolean pausedFlag;
	private static boolean firstFrame;
	private static boolean endFlag;
	private static boolean[] optionFlags;
	private static boolean[] levelFlags;
	private static boolean[] unlockFlags;
	private static boolean[] stageFlags;
	private static boolean[] itemFlags;
	private static Sprite backgroundSprite;
	private static String statusText;
	private static Unit currentMenuItem;
	private Sprite sprite;
	public static boolean optionEnabled;
	static boolean refreshNeeded;
	private static boolean axisHeld2;
	private static boolean hintShown2;
	private static boolean dialogOpen;
	private static int cameraSpeed2;
	private static int cameraAccel;
	public static Graphics screenGraphics = null;
	private static Graphics backGraphics2 = null;
	private static Graphics bufferGraphics = null;
	static boolean needsInit;
	private static int lastScreen;
	private static long currentTime;
	private static long lastPaintMillis;
	private static boolean backPressed;
	private static int screenWidth = 176;
	private static int screenHeight = 220;
	private static Display display;
	private static boolean inPaint;
	private static MIDlet midlet;
	private static int fontSize = 66;
	private long instanceStamp;
	private static int frameDelayOverride = -1;
	static int frameDelta;
	private static long lastTickMillis;
	static int accumulatedMillis;
	private static int animFrame;
	private static byte[] inflateBuffer;
	private static byte[] deflateBuffer;
	private static int maxY;
	private static Hashtable cacheTable;
	private static Hashtable keyMapAlt;
	private static int keyCount = 24;
	private static Random random;
	private static int[] sinTable;
	private static int angle90 = degreesToAngle(90);
	private static int angle180 = degreesToAngle(180);
	private static int angle270 = degreesToAngle(270);
	private static int angle360 = degreesToAngle(360);
	private static String archiveName;
	private static InputStream resourceStream;
	private static int archiveMode;
	private static byte[] archiveBytes;
	private static int archiveBytesPos;
	private static int archiveReadPos;
	private static short blockCount;
	private static int[] blockIndex;
	private static short segmentCount;
	private static short[] segmentOffsets;
	private static int currentSegment;
	static int flagByte;
	private static boolean compressedFlag;
	private static byte[] gzipBuffer;
	private static byte[][] byteRows;
	private static byte[] inputBuffer;
	private static int headerSize;
	private static long rangeRange;
	private static long codeValue;
	private static byte[] chunkBuffer;
	private static int inputPos;
	private static short[] probabilities;
	private static long savedTime;
	private static int bytesRead = 0;
	private static String countryCode = "FR";

	public final void pauseGame() {
		if (!needsInit) {
			needsInit = true;
			Sprite.releaseAll();
		}

		cameraSpeed2 = 2000;
		cameraAccel = 10000;
		handleMessage(5);
		if (screenId == 4 && activeLayout == animB) {
			try {
				runLoadStep(20);
			} catch (Exception e) {
			}
		}
		Thread.yield();
	}

	public final void resumeGame() {
		if (needsInit) {
			// Resetting the timestamps makes the first frame after a resume measure from now, not
			// from before the pause.
			currentTime = lastTickMillis = instanceStamp = System
					.currentTimeMillis();
			needsInit = false;
			enableFullScreen();
			backPressed = true;
			if (!inPaint) {
				repaint();
			}
			clearKeyStates();
		}
		axisHeld2 = false;
		hintShown2 = false;
		dialogOpen = true;
		if (difficulty == 464) {
			choice = 1;
		} else {
			choice = 0;
		}
		Thread.yield();
		handleMessage(4);
		if (screenId == 4 && activeLayout == animB) {
			openArchive("/8");
			closeArchive();
			resetList();
		}
		Thread.yield();
	}

	protected final void startGameLoop() {
		// A non-negative lastScreen means the loop thread is already running, so no second thread
		// starts.
		if (lastScreen >= 0) {
			return;
		}

		screenWidth = 176;
		screenHeight = 220;

		inflateBuffer = new byte[keyCount];
		deflateBuffer = new byte[keyCount];

		final long now = System.currentTimeMillis();

		if (random == null) {
			random = new Random(now);
		} else {
			random.setSeed(now);
		}

		// This must be set before the thread starts, since run loops only while lastScreen is
		// non-negative.
		lastScreen = 0;
		new Thread(this).start();
	}

	public final void hideNotify() {
		pauseGame();
	}

	public final void showNotify() {
		resumeGame();
	}

	public final void sizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	private void enableFullScreen() {
		setFullScreenMode(true);
		if (display != null && display.getCurrent() != this) {
			display.setCurrent(this);
		}
	}

	protected static final void stopGameLoop() {
		lastScreen = -1;
	}

	public final void run() {
		try {
			enableFullScreen();

			inPaint = false;
			while (lastScreen >= 0) {

				if (!needsInit) {
					repaint();
					serviceRepaints();
					backPressed = false;
					final long now = System.currentTimeMillis();

					// Taking the minimum keeps the elapsed time from going negative if the clock
					// moves back.
					instanceStamp = Math.min(instanceStamp, now);
					// A value of -1 means normal pacing and 0 only yields. A positive value sleeps
					// that many milliseconds whatever the frame took.
					if (frameDelayOverride >= 0) {
						if (frameDelayOverride == 0) {
							Thread.yield();
						} else {
							Thread.sleep(frameDelayOverride);
						}
					} else {
						// Frames are paced to 66 ms. A frame that took 20 ms sleeps 46 ms, and the
						// sleep is never shorter than 1 ms.
						Thread.sleep(Math.max(1L, fontSize - (now - instanceStamp)));
					}
					instanceStamp = System.currentTimeMillis();
					continue;
				}
				// While paused nothing is painted, and the loop just polls every millisecond.
				instanceStamp = Math.min(instanceStamp, System.currentTimeMillis());
				Thread.sleep(1L);
			}
		} catch (Exception e) {
			// Any exception ends the loop, and the MIDlet is then destroyed.
			lastScreen = -1;
		}

		inflateBuffer = null;
		deflateBuffer = null;
		byteRows = null;

		midlet.notifyDestroyed();
	}

	public final void paint(final Graphics g) {
		bufferGraphics = g;

		long elapsedMillis = System.currentTimeMillis() - lastPaintMillis;

		lastPaintMillis = System.currentTimeMillis();
		// A long gap between paints is handled as a pause and resume
		if (elapsedMillis > 5000L && lastPaintMillis != 0L) {
			pauseGame();
			resumeGame();
		}

		// inPaint stops a nested paint call from running a second frame update.
		if (!needsInit && !inPaint) {
			inPaint = true;

			// Each deflateBuffer slot is 0 when up, 1..126 for frames held, and negative once
			// released. inflateBuffer receives this frame's value before the live value advances.
			for (int i = 0; i < keyCount; i++) {

				inflateBuffer[i] = deflateBuffer[i];

				if (deflateBuffer[i] != 0) {
					if (deflateBuffer[i] < 0) {
						deflateBuffer[i] = 0;
					} else if (deflateBuffer[i] < 126) {
						deflateBuffer[i]++;

						// Slots 18 and up are negated at once, so they read as pressed for one
						// frame and as released on the next.
						if (i >= 18) {
							deflateBuffer[i] = (byte) -deflateBuffer[i];
						}
					}
				}
			}

			// While this countdown runs, key states are kept cleared
			if (maxY > 0) {
				// Integer.MAX_VALUE makes the countdown endless, so keys stay cleared until maxY
				// is changed.
				if (maxY != Integer.MAX_VALUE) {
					maxY -= frameDelta;
				}

				clearKeyStates();
			}

			currentTime = System.currentTimeMillis();
			frameDelta = (int) (currentTime - lastTickMillis);
			if (frameDelta < 0) {
				frameDelta = 0;
			}

			// Clamp the frame time to one second
			if (frameDelta > 1000) {
				frameDelta = 1000;
			}

			lastTickMillis = currentTime;
			accumulatedMillis += frameDelta;

			animFrame++;

			try {
				backGraphics2 = g;
				screenGraphics = g;

				handleInput2();
			} catch (Exception e) {
				lastScreen = -1;
			}

			inPaint = false;

			bufferGraphics = null;
		}
	}

	private static void setFrameDelay(final int waitTime) {
		frameDelayOverride = waitTime;
	}

	protected final void keyPressed(final int keyCode) {
		final byte keyIndex = lookupKeyCode(keyCode);

		if (deflateBuffer == null) {
			return;
		}

		// Repeat events for a key already down are ignored, so its held count is not reset.
		if (deflateBuffer[keyIndex] > 0) {
			return;
		}

		// A release not yet seen by a frame is dropped, so the new press starts at 1.
		if (deflateBuffer[keyIndex] < 0) {
			deflateBuffer[keyIndex] = 0;
		}

		if (deflateBuffer[keyIndex] < 126) {
			deflateBuffer[keyIndex]++;
		}
	}

	protected final void keyReleased(final int keyCode) {
		final byte keyIndex = lookupKeyCode(keyCode);

		if (deflateBuffer == null) {
			return;
		}

		// A negative state marks a released key
		if (deflateBuffer[keyIndex] > 0) {
			deflateBuffer[keyIndex] = (byte) -deflateBuffer[keyIndex];
		}
	}

	private static void putHashValue(final boolean flag, final int key, final int value) {
		Integer keyInt = new Integer(key);
		final Integer existing = (Integer) cacheTable.get(keyInt);
		if (existing != null) {
			cacheTable.remove(keyInt);
		}
		cacheTable.put(keyInt, new Integer(value));
	}

	/**
	 * Unmapped codes, and every code before cacheTable exists, land on slot 0. cacheTable is
	 * checked before keyMapAlt.
	 */
	private static byte lookupKeyCode(final int keyCode) {
		Integer keyInt = new Integer(keyCode);
		if (cacheTable == null) {
			return 0;
		}
		Integer mapped = (Integer) cacheTable.get(keyInt);
		if (mapped != null) {
			return mapped.byteValue();
		}
		Integer mappedAlt = (Integer) keyMapAlt.get(keyInt);
		if (mappedAlt != null) {
			return mappedAlt.byteValue();
		}
		return 0;
	}

	public static void clearKeyStates() {
		if (inflateBuffer == null || deflateBuffer == null) {
			return;
		}

		for (int i = 0; i < keyCount; i++) {
			inflateBuffer[i] = 0;
			deflateBuffer[i] = 0;
		}
	}

	private static boolean isKeyHeld2(final int keyId) {
		return inflateBuffer[keyId] > 0;
	}

	/**
	 * The scan runs from the highest slot down, so when several keys went down this frame the
	 * highest index wins. It returns -1 if none did.
	 */
	private static int findFirstPressed() {
		int i = keyCount;
		while (--i >= 0) {
			if (inflateBuffer[i] == 1) {
				return i;
			}
		}
		return -1;
	}

	static boolean isKeyPressedOnce(final int keyId) {
		return inflateBuffer[keyId] == 1;
	}

	static boolean isKeyReleasedRecently(final int keyId) {
		return inflateBuffer[keyId] < 0;
	}

	/**
	 * keys packs two key codes like isKeyPressed: the first in the low 16 bits, the second above
	 * them, checked only when positive.
	 */
	static boolean isKeyReleased(final int keys) {
		final int key1 = keys & 0xFFFF;
		final int key2 = keys >> 16;
		if (key2 > 0) {
			return isKeyReleasedRecently(key1) || isKeyReleasedRecently(key2);
		}
		return isKeyReleasedRecently(key1);
	}

	//-------------------------------------------------------------------------
	// Math
	//-------------------------------------------------------------------------

	private static void loadResource(String filename, int param2, int param3) {
		openArchive(filename);
		// Object 0 becomes the sine table. Object 1 is read but not kept.
		sinTable = (int[]) readObject(0);
		readObject(1);
		closeArchive();
	}

	static final int toFixedPoint(final int value) {
		return value << 8;
	}

	static final int fromFixedPoint(final int value) {
		// For example, 384 (1.5) becomes 2 and -384 becomes -1.
		return value + 128 >> 8; // Rounds the fixed point value
	}

	// Number between min and max, excluding max
	static int randomRange(final int min, final int max) {
		// Equal bounds return max directly, which avoids a modulo by zero.
		if (max == min) {
			return max;
		}

		int ran = random.nextInt();
		if (ran < 0) {
			ran = -ran;
		}

		return min + ran % (max - min);
	}

	private static int degreesToAngle(final int degrees) {
		// A full turn is 256 units: 90 gives 64, 180 gives 128 and 360 gives 256.
		return (degrees << 8) / 360;
	}

	private static int cosine(final int angle) {
		return sine(angle90 - angle);
	}

	private static int sine(int angle) {
		if (angle < 0) {
			angle = -angle;
		}

		// Masking with 255 wraps the angle into one turn, which relies on angle360 being a power
		// of two.
		int modifiedAngle = angle & angle360 - 1;

		// sinTable covers one quarter turn, indices 0..64, and the other quarters are mirrored and
		// negated from it.
		if (modifiedAngle <= angle90) {
			return sinTable[modifiedAngle];
		}
		if (modifiedAngle < angle180) {
			int index = angle180 - modifiedAngle;
			return -sinTable[index];
		}
		if (modifiedAngle <= angle270) {
			int index = modifiedAngle - angle180;
			return -sinTable[index];
		}
		int index = angle360 - modifiedAngle;
		return sinTable[index];
	}

	private static int tangent(int a) {
		int s = sine(a);

		if (s == 0) {
			return Integer.MAX_VALUE;
		}
		// This returns cosine over sine scaled by 256, or Integer.MAX_VALUE where the sine is
		// zero.
		return (cosine(a) << 8) / s;
	}

	// Finds the angle between low and high whose tangent is closest below value
	private static int binarySearchAngle(int low, int high, int value) {
		while (low + 1 < high) {
			int middle = low + high >> 1;
			if (value > tangent(middle)) {
				low = middle;
				continue;
			}

			high = middle;
		}

		if (value >= tangent(high)) {
			return high;
		}
		return low;
	}

	private static int divideFixed(final int dividend, final int divisor) {
		// Shifting one extra bit, adding 1 and halving rounds the quotient to nearest:
		// divideFixed(1, 3) is 171 >> 1 = 85. The long keeps the shifted dividend from
		// overflowing, and a zero divisor throws.
		return (int) (((long) dividend << 8 << 1) / divisor + 1L) >> 1;
	}

	static final int absValue(final int x) {
		return Math.abs(x);
	}

	// Compressed resources are LZMA streams: 5 property bytes, then the unpacked size
	private static byte[] decodeResource(final int fileIndex) {
		int fileSize = readSize(fileIndex);
		byte[] decodeByte = null;

		if (compressedFlag) {
			try {
				InputStream is = resourceStream;
				int cbLen = fileSize;
				byte[] inBuf = new byte[cbLen + 1];
				readFully(is, inBuf, 0, cbLen);

				int realLen = 0;
				// Only the low four bytes of the eight-byte size field are used, so the unpacked
				// size must fit in an int.
				for (int i = 0; i < 4; i++) {
					realLen += (inBuf[i + 5] & 0xff) << (i << 3);
				}

				// The property byte packs (pb * 5 + lp) * 9 + lc. For example, 93 gives pb 2, lp 0
				// and lc 3.
				int props = inBuf[0] & 0xff;
				int pb = props / 45;
				int rest = props % 45;
				int lp = rest / 9;
				int lc = rest % 9;
				// The table holds 1846 fixed probabilities plus 768 per literal context. With lc 3
				// and lp 0 that is 1846 + 6144 = 7990.
				int numProbs = 1846 + (768 << lc + lp);

				chunkBuffer = new byte[realLen];
				probabilities = new short[numProbs];

				int outSize = realLen;
				int state = 0;
				int prevWasMatch = 0;
				int prevByte = 0;
				int rep0 = 1;
				int rep1 = 1;
				int rep2 = 1;
				int rep3 = 1;
				int nowPos = 0;
				int posStateMask = (1 << pb) - 1;
				int literalPosMask = (1 << lp) - 1;

				if (probabilities.length >= numProbs) {
					for (int i = 0; i < numProbs; i++) {
						probabilities[i] = 1024;
					}

					inputBuffer = inBuf;
					headerSize = inBuf.length;
					// Range decoding starts after the 5 property bytes and 8 size bytes, and the
					// next five bytes prime codeValue.
					inputPos = 13;
					codeValue = 0L;
					rangeRange = 4294967295L;
					// The spare last byte is set to 0xFF, so a normalisation read one byte past
					// the packed data stays inside the array.
					inBuf[headerSize - 1] = -1;
					for (int i = 0; i < 5; i++) {
						codeValue = codeValue << 8 | inputBuffer[inputPos++] & 0xff;
					}

					while (nowPos < outSize) {
						int posState = nowPos & posStateMask;
						// The bases 0, 192, 204, 216, 228, 240, 432, 688, 802, 818, 1332 and 1846
						// follow the standard LZMA probability layout and must stay in step with
						// numProbs.
						if (decodeBit(0 + (state << 4) + posState) == 0) {
							// Literal byte
							int probsBase = 1846 + 768 * (((nowPos & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
							// After a literal the state falls back: states below 4 go to 0, states
							// 4 to 9 drop by 3, and 10 and 11 drop by 6.
							if (state < 4) {
								state = 0;
							} else if (state < 10) {
								state -= 3;
							} else {
								state -= 6;
							}
							if (prevWasMatch != 0) {
								// Right after a match, the literal is coded against the byte at
								// distance rep0. Once a bit differs, the rest of it is decoded as
								// a plain literal.
								byte matchByte = chunkBuffer[nowPos - rep0];
								int symbol = 1;
								do {
									int matchBit = matchByte >> 7 & 1;
									matchByte <<= 1;
									int bit = decodeBit(probsBase + (matchBit + 1 << 8) + symbol);
									symbol = symbol << 1 | bit;
									if (matchBit != bit) {
										while (symbol < 256) {
											symbol = symbol << 1 | decodeBit(probsBase + symbol);
										}
										break;
									}
								} while (symbol < 256);
								prevByte = symbol & 0xff;
								prevWasMatch = 0;
							} else {
								int symbol = 1;
								while ((symbol = symbol << 1 | decodeBit(probsBase + symbol)) < 256) {
								}
								prevByte = symbol & 0xff;
							}
							chunkBuffer[nowPos++] = (byte) prevByte;
							continue;
						}

						prevWasMatch = 1;
						int len;
						if (decodeBit(state + 192) == 1) {
							if (decodeBit(state + 204) == 0) {
								if (decodeBit(240 + (state << 4) + posState) == 0) {
									// Single byte repeated from rep0
									state = state < 7 ? 9 : 11;
									prevByte = chunkBuffer[nowPos - rep0] & 0xff;
									chunkBuffer[nowPos++] = (byte) prevByte;
									continue;
								}
							} else {
								int distance;
								if (decodeBit(state + 216) == 0) {
									distance = rep1;
								} else {
									if (decodeBit(state + 228) == 0) {
										distance = rep2;
									} else {
										distance = rep3;
										rep3 = rep2;
									}
									rep2 = rep1;
								}
								rep1 = rep0;
								rep0 = distance;
							}
							len = decodeLength(1332, posState);
							state = state < 7 ? 8 : 11;
						} else {
							rep3 = rep2;
							rep2 = rep1;
							rep1 = rep0;
							state = state < 7 ? 7 : 10;
							len = decodeLength(818, posState);
							int posSlot;
							if ((posSlot = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
								// For example, posSlot 6 gives 2 direct bits and base 8. That puts
								// rep0 in 8..11, and the increment below turns it into a distance
								// of 9..12.
								int numDirectBits = (posSlot >> 1) - 1;
								int base = (2 | posSlot & 1) << numDirectBits;
								if (posSlot < 14) {
									rep0 = base + decodeReverseBits(base + 688 - posSlot - 1, numDirectBits);
								} else {
									// Direct bits, decoded without probabilities
									int count = numDirectBits - 4;
									long range = rangeRange;
									long code = codeValue;
									int result = 0;
									for (int i = count; i > 0; i--) {
										range >>= 1;
										result <<= 1;
										if (code >= range) {
											code -= range;
											result |= 1;
										}
										// The range is renormalised when it falls below 2^24,
										// shifting in one more input byte.
										if (range < 16777216L) {
											range <<= 8;
											code = code << 8 | inputBuffer[inputPos++] & 0xff;
										}
									}
									rangeRange = range;
									codeValue = code;
									rep0 = base + (result << 4) + decodeReverseBits(802, 4);
								}
							} else {
								rep0 = posSlot;
							}
							rep0++;
						}

						// Matches are at least two bytes long. The copy also stops at outSize, so
						// a length cannot run past the buffer.
						len += 2;
						do {
							prevByte = chunkBuffer[nowPos - rep0] & 0xff;
							chunkBuffer[nowPos++] = (byte) prevByte;
						} while (--len > 0 && nowPos < outSize);
					}
				}

				// If any exception is thrown the method returns null, because decodeByte is set
				// only after a full decode.
				probabilities = null;
				inputBuffer = null;
				archiveReadPos += fileSize;
				decodeByte = chunkBuffer;
				chunkBuffer = null;
			} catch (Exception ex) {
			}
		} else {
			readFully(decodeByte = new byte[fileSize], 0, decodeByte.length);
		}
		return decodeByte;
	}

	private static void loadBlockIndex() {
		int blockAmount;
		if (currentSegment == segmentCount - 1) {
			blockAmount = blockCount - segmentOffsets[currentSegment];
		} else {
			blockAmount = segmentOffsets[currentSegment + 1]
					- segmentOffsets[currentSegment];
		}

		// Each entry is a little-endian 32-bit offset, and one extra entry closes the last block.
		// The last segment's count runs up to blockCount.
		blockIndex = new int[blockAmount + 1];
		for (int i = 0; i < blockAmount + 1; i++) {
			blockIndex[i] = readByte() & 0xff | (readByte() & 0xff) << 8
					| ((readByte() & 0xff) << 16
					| (readByte() & 0xff) << 24);
		}
	}

	static final void openArchive(String archive) {
		archiveMode = 1;

		// The archive is reopened only when the name differs. The same name keeps the open stream
		// and its read position.
		if (archiveName == null || archive == null
				|| archive.compareTo(archiveName) != 0) {
			closeArchive();
			archiveName = archive;
			archiveBytes = null;
			archiveBytesPos = 0;

			resourceStream = openResource(archiveName);
			// The header holds the block count, the segment count, then one 16-bit first-block id
			// per segment, all little-endian.
			blockCount = (short) readShort();

			segmentOffsets = new short[segmentCount = (short) readShort()];
			for (int i = 0; i < segmentCount; i++) {
				segmentOffsets[i] = (short) readShort();
			}
			currentSegment = 0;
			loadBlockIndex();
		}
	}

	private static InputStream openResource(String resourceName) {
		InputStream stream = null;
		if (archiveMode == 3) {
			stream = new ByteArrayInputStream(archiveBytes, archiveBytesPos, archiveBytes.length - archiveBytesPos);
		} else if (archiveMode != 2 && archiveMode == 1) {
			stream = "".getClass().getResourceAsStream(resourceName);
		}
		return stream;
	}

	private static void closeArchive() {
		closeStreamQuietly();
		if (archiveMode == 3) {
			archiveBytes = null;
		}
	}

	private static final void closeStreamQuietly() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception e) {
			}
			resourceStream = null;
		}
		// archiveReadPos must match the stream position, so it returns to 0 on every close.
		archiveReadPos = 0;
	}

	private static int readSize(int id) {
		int wantedSegment;
		int skipAmount;

		// This picks the last segment whose first block id is at most id. Segment 0 is the named
		// file, and later segments are name.1, name.2 and so on.
		for (wantedSegment = segmentCount - 1; wantedSegment >= 0; wantedSegment--) {
			if (segmentOffsets[wantedSegment] <= id) {
				break;
			}
		}

		if (currentSegment != wantedSegment) {
			currentSegment = wantedSegment;
			closeArchive();
			if (currentSegment == 0) {
				String name = archiveName;
				// to avoid recursion.
				archiveName = null;
				openArchive(name);
			} else {
				resourceStream = openResource(archiveName + "."
						+ currentSegment);
				loadBlockIndex();
			}
		} else if (resourceStream == null) {
			if (currentSegment == 0) {
				String name = archiveName;
				archiveName = null; // to avoid recursion.
				openArchive(name);
			} else {
				resourceStream = openResource(archiveName + "."
						+ currentSegment);
			}
		}
		// blockIndex holds blockAmount + 1 absolute offsets, so block id spans from entry id to
		// entry id + 1.
		id -= segmentOffsets[currentSegment];
		int skipFrom = blockIndex[id];
		int blockSize = blockIndex[id + 1] - blockIndex[id];

		skipAmount = skipFrom;
		if (archiveReadPos != skipAmount) {
			// The stream cannot seek backwards, so a block behind the current position forces a
			// reopen at offset 0. Blocks ahead are reached by skipping.
			if (archiveReadPos > skipAmount) {
				closeStreamQuietly();
				if (currentSegment == 0) {
					resourceStream = openResource(archiveName);
				} else {
					resourceStream = openResource(archiveName + "."
							+ currentSegment);
				}
			} else {
				skipAmount -= archiveReadPos;
			}
			skipBytes(skipAmount);
		}

		compressedFlag = false;
		// The first byte of a non-empty block is its flag, and it is not counted in the returned
		// size.
		if (blockSize > 0) {
			readFlag(readByte() & 0xff);
			blockSize--;
		}

		return blockSize;
	}

	// Values of 127 and above mark a compressed block
	private static void readFlag(final int flag) {
		// For example, flag 130 stores 3 and marks the block compressed, while 100 stays 100 and
		// uncompressed.
		flagByte = flag;
		if (flag >= 127) {
			flagByte -= 127;
			compressedFlag = true;
		}
	}

	static final byte[] loadBytes(final int fileIndex) {
		return decodeResource(fileIndex);
	}

	private static void skipBytes(int skipAmount) {
		if (skipAmount == 0) {
			return;
		}
		if (archiveMode == 3) {
			archiveReadPos += skipAmount;
			try {
				while (skipAmount > 0) {
					skipAmount = (int) (skipAmount - resourceStream.skip(skipAmount));
				}
				return;
			} catch (Exception e) {
				return;
			}
		}
		if (gzipBuffer == null) {
			gzipBuffer = new byte[256];
		}
		while (skipAmount > 256) {
			readFully(gzipBuffer, 0, 256);
			skipAmount -= 256;
		}
		if (skipAmount > 0) {
			readFully(gzipBuffer, 0, skipAmount);
		}
	}

	private static int readByte() {
		int b = 0;
		try {
			b = resourceStream.read();
		} catch (Exception e) {
		}
		// The position advances even when the read fails, keeping offsets in step with the index.
		archiveReadPos++;
		return b;
	}

	private static int readShort() {
		return readByte() & 0xff | (readByte() & 0xff) << 8;
	}

	private static int readFully(final byte[] buffer, final int offset, final int num) {
		int readPosition = offset;
		int toread = num;
		try {
			while (toread > 0) {
				int numRead = resourceStream.read(buffer, readPosition, toread);
				toread -= numRead;
				readPosition += numRead;
			}
		} catch (Exception e) {
		}

		archiveReadPos += num;
		return num;
	}

	private static Object readObject(int resourceIndex) {
		readSize(resourceIndex);
		// bytesRead is cleared first, and its value after an uncompressed read is added to
		// archiveReadPos.
		bytesRead = 0;
		Object resourceObject;
		if (compressedFlag) {
			byte[] tmpBuffer = decodeResource(resourceIndex);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(tmpBuffer);
			resourceObject = readObject(byteStream);
		} else {
			resourceObject = readObject(resourceStream);
			archiveReadPos += bytesRead;
		}
		return resourceObject;
	}
}
