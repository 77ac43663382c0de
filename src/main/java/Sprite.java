import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Sprite data from the archives: frames, animations, palettes and the images built per palette.
 * The art is absent, so a frame is a rectangle of its size in the current palette colour, outlined
 * at half its brightness (flags mirror it as getFrameRect). The font sprites 162-166 draw and
 * measure text with the device Font, the palette choosing the colour; in text a backslash and
 * a digit switch the palette and '\n' breaks the line. Lines are font height + line spacing apart.
 * wrapText table: [0] line count, then per line i [3i+1] end index (the next line starts there, a
 * hard break's '\n' opening it), [3i+2] width in pixels, [3i+3] palette at the line start or -1.
 * Data, little-endian, from the load offset:
 *   u16 format: bit 0 font sprite, bit 0x400 frame rectangles are s16 (else s8)
 *   u8 palette count (at least 1 for a font), then per palette u16 RGB565 colour (the text colour)
 *   font sprite only: u8 Font style bits, u8 Font size
 *   u16 frame count, then per frame offsetX, offsetY, width, height (s8 or s16 each)
 *   u16 animation count, then per animation u16 step count and per step u16 frame, u16 ms
 */
public final class Sprite {
	static final int FONT = 1;
	static final int WIDE = 0x400;
	private static final int BUFFER_SIZE = 176 * 205;
	private static Vector built = new Vector();
	private static int[] sharedBuffer;
	private static int[] workBuffer;
	private static int lastWidth;
	private static int lastHeight;
	static int[] lineMetrics = new int[1];
	private static final int[] frameRect = new int[4];

	int format;
	byte[] rects;
	short[] wideRects;
	private short[][] animations;
	private int[] colors;
	private boolean[][] images = new boolean[16][];
	private boolean hasData;
	private boolean persistent;
	private Font font;
	private int palette;
	private int paletteMode = -1;
	private int lineSpacing;
	private int charSpacing;
	private boolean outline;

	private static int u16(byte[] d, int o) {
		return (d[o] & 0xFF) | (d[o + 1] & 0xFF) << 8;
	}

	void load(byte[] d, int o) {
		format = u16(d, o);
		short[] rgb565 = new short[d[o + 2] & 0xFF];
		o += 3;
		for (int i = 0; i < rgb565.length; i++, o += 2) {
			rgb565[i] = (short) u16(d, o);
		}
		setColors(rgb565);
		if ((format & FONT) != 0) {
			font = Font.getFont(Font.FACE_PROPORTIONAL, d[o] & 0xFF, d[o + 1] & 0xFF);
			o += 2;
		}
		int n = u16(d, o) * 4;
		o += 2;
		if ((format & WIDE) != 0) {
			wideRects = new short[n];
			for (int i = 0; i < n; i++, o += 2) {
				wideRects[i] = (short) u16(d, o);
			}
		} else {
			rects = new byte[n];
			System.arraycopy(d, o, rects, 0, n);
			o += n;
		}
		animations = new short[u16(d, o)][];
		o += 2;
		for (int a = 0; a < animations.length; a++) {
			animations[a] = new short[u16(d, o) * 2];
			o += 2;
			for (int i = 0; i < animations[a].length; i++, o += 2) {
				animations[a][i] = (short) u16(d, o);
			}
		}
		hasData = true;
	}

	void buildImage(int palette, int first, int last) {
		if (!hasData) {
			return;
		}
		if (images[palette] == null) {
			images[palette] = new boolean[getFrameCount()];
		}
		for (int f = first; f <= (last < 0 ? getFrameCount() - 1 : last); f++) {
			images[palette][f] = true;
		}
		if (!built.contains(this)) {
			built.addElement(this);
		}
	}

	boolean hasImage(int palette) {
		return images[palette] != null;
	}

	void freeImage(int palette, int frame) {
		if (frame < 0) {
			images[palette] = null;
		} else if (images[palette] != null) {
			images[palette][frame] = false;
		}
	}

	void releaseData() {
		hasData = false;
	}

	void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	void release() {
		images = new boolean[16][];
		hasData = false;
		built.removeElement(this);
	}

	static void releaseAll() {
		for (int i = built.size() - 1; i >= 0; i--) {
			Sprite s = (Sprite) built.elementAt(i);
			if (!s.persistent) {
				s.images = new boolean[16][];
				built.removeElementAt(i);
			}
		}
		sharedBuffer = null;
		workBuffer = null;
	}

	private int rect(int frame, int i) {
		return (format & WIDE) != 0 ? wideRects[(frame << 2) + i] : rects[(frame << 2) + i];
	}

	int getFrameCount() {
		return ((format & WIDE) != 0 ? wideRects.length : rects.length) >> 2;
	}

	int getOffsetX(int frame) {
		return rect(frame, 0);
	}

	int getOffsetY(int frame) {
		return rect(frame, 1);
	}

	int getFrameWidth(int frame) {
		return rect(frame, 2);
	}

	int getFrameHeight(int frame) {
		return rect(frame, 3);
	}

	void getFrameRect(int frame, int flags, int[] r, int i) {
		int x = rect(frame, 0), y = rect(frame, 1), w = rect(frame, 2), h = rect(frame, 3);
		if ((flags & 4) != 0) {
			int s = x;
			x = y;
			y = s;
			s = w;
			w = h;
			h = s;
		}
		if ((flags & ((flags & 4) != 0 ? 1 : 2)) != 0) {
			x = -x - w;
		}
		if ((flags & ((flags & 4) != 0 ? 2 : 1)) != 0) {
			y = -y - h;
		}
		r[i] = x;
		r[i + 1] = y;
		r[i + 2] = w;
		r[i + 3] = h;
	}

	void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		int[] r = frameRect;
		getFrameRect(frame, flags, r, 0);
		int c = colors[(paletteMode < 0 ? palette : paletteMode) % colors.length];
		g.setColor(c);
		g.fillRect(x + r[0], y + r[1], r[2], r[3]);
		g.setColor(c >> 1 & 0x7F7F7F);
		g.drawRect(x + r[0], y + r[1], r[2] - 1, r[3] - 1);
	}

	int getAnimationLength(int anim) {
		return animations[anim].length >> 1;
	}

	int getAnimationFrame(int anim, int step) {
		return animations[anim][step << 1];
	}

	int getStepDuration(int anim, int step) {
		return animations[anim][(step << 1) + 1];
	}

	void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int flags) {
		drawFrame(g, getAnimationFrame(anim, step), x, y, flags);
	}

	void setPalette(int palette) {
		this.palette = palette;
	}

	int getPalette() {
		return palette;
	}

	void setPaletteMode(int palette) {
		paletteMode = palette;
	}

	void setColors(short[] rgb565) {
		colors = new int[rgb565.length];
		for (int i = 0; i < colors.length; i++) {
			int c = rgb565[i] & 0xFFFF;
			colors[i] = (c >> 11) * 255 / 31 << 16 | (c >> 5 & 63) * 255 / 63 << 8 | (c & 31) * 255 / 31;
		}
	}

	int getFontHeight() {
		return font.getHeight();
	}

	int getLineSpacing() {
		return lineSpacing;
	}

	void setLineSpacing(int spacing) {
		lineSpacing = spacing;
	}

	int getCharSpacing() {
		return charSpacing;
	}

	void setCharSpacing(int spacing) {
		charSpacing = spacing;
	}

	int getTextHeight(int lines) {
		return lines * (font.getHeight() + lineSpacing) - lineSpacing;
	}

	static int getLastWidth() {
		return lastWidth;
	}

	static int getLastHeight() {
		return lastHeight;
	}

	private int run(Graphics g, String s, int begin, int end, int x, int y) {
		int x0 = x;
		if (g != null) {
			g.setFont(font);
		}
		for (int i = begin; i < end; i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < end && Character.isDigit(s.charAt(i + 1))) {
				palette = s.charAt(++i) - '0';
			} else if (c != '\n') {
				if (g != null) {
					g.setColor(outline ? 0 : colors[(paletteMode < 0 ? palette : paletteMode) % colors.length]);
					g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
				}
				x += font.charWidth(c) + charSpacing;
			}
		}
		return x - x0;
	}

	private static int left(int x, int width, int anchor) {
		return (anchor & Graphics.HCENTER) != 0 ? x - width / 2 : (anchor & Graphics.RIGHT) != 0 ? x - width : x;
	}

	private static int top(int y, int height, int anchor) {
		return (anchor & Graphics.VCENTER) != 0 ? y - height / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - height : y;
	}

	void measure(String s) {
		int saved = palette;
		int lines = 1;
		int width = 0;
		for (int start = 0, i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == '\n') {
				width = Math.max(width, run(null, s, start, i, 0, 0));
				lines += i < s.length() ? 1 : 0;
				start = i + 1;
			}
		}
		palette = saved;
		lastWidth = width;
		lastHeight = getTextHeight(lines);
	}

	void drawString(Graphics g, String s, int x, int y, int anchor) {
		measure(s);
		int top = top(y, lastHeight, anchor);
		for (int start = 0, i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == '\n') {
				int saved = palette;
				int width = run(null, s, start, i, 0, 0);
				palette = saved;
				run(g, s, start, i, left(x, width, anchor), top);
				top += font.getHeight() + lineSpacing;
				start = i + 1;
			}
		}
	}

	void drawOutlinedString(Graphics g, String s, int x, int y, int anchor) {
		int saved = palette;
		outline = true;
		for (int i = 0; i < 4; i++) {
			palette = saved;
			drawString(g, s, x + (i - 1) % 2, y + (i - 2) % 2, anchor);
		}
		outline = false;
		palette = saved;
		drawString(g, s, x, y, anchor);
	}

	short[] wrapText(String s, int width, int maxLines) {
		int saved = palette;
		palette = -1;
		short[] t = new short[1 + 3 * (s.length() + 1)];
		int n = 0;
		for (int start = 0; start < s.length() && (maxLines <= 0 || n < maxLines); n++) {
			int pos = s.charAt(start) == '\n' && n > 0 ? start + 1 : start;
			int end = s.length();
			int w = 0;
			int space = -1;
			for (int i = pos; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '\n') {
					end = i;
					break;
				}
				if (c == '\\' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
					i++;
					continue;
				}
				w += font.charWidth(c) + charSpacing;
				if (w > width && i > pos) {
					end = space > pos ? space : i;
					break;
				}
				if (c == ' ') {
					space = i + 1;
				}
			}
			if (end == start) {
				end++;
			}
			int trim = end;
			while (trim > pos && s.charAt(trim - 1) == ' ') {
				trim--;
			}
			t[3 * n + 3] = (short) palette;
			t[3 * n + 2] = (short) run(null, s, pos, trim, 0, 0);
			run(null, s, trim, end, 0, 0);
			t[3 * n + 1] = (short) end;
			start = end;
		}
		palette = saved;
		t[0] = (short) n;
		lineMetrics[0] = n;
		short[] table = new short[1 + 3 * n];
		System.arraycopy(t, 0, table, 0, table.length);
		return table;
	}

	String wrapText(String s, int width) {
		short[] t = wrapText(s, width, 0);
		StringBuffer b = new StringBuffer();
		for (int i = 0, start = 0; i < t[0]; start = t[3 * i + 1], i++) {
			if (i > 0) {
				b.append('\n');
			}
			b.append(s.substring(s.charAt(start) == '\n' ? start + 1 : start, t[3 * i + 1]));
		}
		return b.toString();
	}

	void drawWrapped(Graphics g, String s, short[] t, int x, int y, int first, int count, int anchor) {
		int last = Math.min(first + count, t[0]);
		int pitch = font.getHeight() + lineSpacing;
		int top = top(y, (last - first) * pitch - lineSpacing, anchor);
		if (first < last && t[3 * first + 3] >= 0) {
			palette = t[3 * first + 3];
		}
		for (int i = first; i < last; i++, top += pitch) {
			int start = i == 0 ? 0 : t[3 * i - 2];
			run(g, s, s.charAt(start) == '\n' ? start + 1 : start, t[3 * i + 1], left(x, t[3 * i + 2], anchor), top);
		}
	}

	static int[] getSharedBuffer(int[] buffer) {
		if (buffer != null) {
			return buffer;
		}
		if (sharedBuffer == null) {
			sharedBuffer = new int[BUFFER_SIZE];
		}
		return sharedBuffer;
	}

	static int[] getWorkBuffer(int[] data, int w, int h) {
		if (data == workBuffer && workBuffer != null) {
			if (sharedBuffer == null || sharedBuffer.length < w * h) {
				sharedBuffer = new int[Math.max(BUFFER_SIZE, w * h)];
			}
			return sharedBuffer;
		}
		if (workBuffer == null || workBuffer.length < w * h) {
			workBuffer = new int[Math.max(BUFFER_SIZE, w * h)];
		}
		return workBuffer;
	}

	static int[] transform(int[] src, int w, int h, int t) {
		if (t == 0) {
			return src;
		}
		int[] dst = getWorkBuffer(src, w, h);
		boolean swap = (t & 4) != 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int u = swap ? y : x;
				int v = swap ? x : y;
				if ((t & 2) != 0) {
					u = (swap ? h : w) - 1 - u;
				}
				if ((t & 1) != 0) {
					v = (swap ? w : h) - 1 - v;
				}
				dst[y * w + x] = src[v * (swap ? h : w) + u];
			}
		}
		return dst;
	}
}
