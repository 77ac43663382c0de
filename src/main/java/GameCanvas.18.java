import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Drawable, Updatable, Tickable, Runnable {

	static int scrollY;
	static int frameCounter;
	private static String statusText;
	private static Sprite2 cache;
	private static boolean[] completedFlags;
	private static boolean gameOver;
	private static boolean[] collisionB;
	private static boolean[] activeFlags;
	private static Unit focusItem;
	public static Graphics screenGraphics = null;
	private static Display display;
	private static MIDlet midlet;
	private static long codeValue;
	private static int chunkCount;
	private static int[][] effectParams;
	static boolean hasAlpha;
	static int levelWidth;
	static int levelHeight;
	private static int logoX;

	// ---
	// - エフェクトの初期値
	// ---
	private static void initEffect(int eN) {
		switch (eN) {
		case 0:
			break;
		case 1:
			break;
		case 7:
			break;
		case 8:
			// Band defaults: start 0, length 40, colour 0xFFFFFF, gradDir local to the image,
			// fastness 8. An alpha mode of -1 leaves the caller's flag unchanged in resolveAlpha.
			effectParams[8][1] = 0;
			effectParams[8][2] = 40;
			effectParams[8][3] = 16777215;
			effectParams[8][4] = 0;
			effectParams[8][5] = 8;
			effectParams[8][0] = -1;
			break;
		case 9:
			break;
		case 10:
			// Alpha defaults to 255. Scale defaults to 100 percent with ma -1, the no-op case in
			// applyEffect.
			effectParams[10][1] = 255;
			effectParams[10][0] = -1;
			break;
		case 11:
			effectParams[11][1] = 100;
			effectParams[11][2] = -1;
			effectParams[11][0] = -1;
			break;
		}
	}

	static final void enableFlag(int n) {
		enableFlagAndInit(n, false);
	}

	/**
	 * Only this path with doInit true resets the effect's parameters; enableFlag keeps the current
	 * ones.
	 */
	static void enableFlagAndInit(int n, boolean doInit) {
		chunkCount |= 1 << n;
		// 0x27f のいずれかを立てるとそのグループをまとめて落とす
		if ((1 << n & 639) != 0) {
			chunkCount &= -640;
		}
		// 下位 5 ビットは別マスクにも記録する
		if ((1 << n & 31) != 0) {
			logoX |= 1 << n;
		}
		if (doInit) {
			initEffect(n);
		}
	}

	static final void disableFlag(int n) {
		chunkCount &= ~(1 << n);
		// This keeps logoX in step with enableFlagAndInit, which mirrors bits 0..4 there.
		if ((1 << n & 31) != 0) {
			logoX &= ~(1 << n);
		}
	}

	static final boolean isFlagSet(int n) {
		boolean f = false;
		if ((chunkCount & 1 << n) != 0) {
			f = true;
		}
		return f;
	}

	static final int getEffectMask() {
		// 7648 covers bits 5, 6, 7, 8, 10, 11 and 12. clearEffectMask clears exactly these, since
		// -7649 is ~7648.
		return chunkCount & 7648;
	}

	static final void clearEffectMask() {
		chunkCount &= -7649;
	}

	static final void setEffectParam(int e, int n, int x) {
		effectParams[e][n] = x;
	}

	static final int getEffectParam(int e, int n) {
		return effectParams[e][1];
	}

	// 1 なら強制的に false、2 なら強制的に true、それ以外は引数のまま
	private static final boolean resolveAlpha(boolean hasA, int n) {
		if (n == 1) {
			hasA = false;
		} else if (n == 2) {
			hasA = true;
		}
		return hasA;
	}

	// ---
	// - 画像の RGB を取り出してエフェクトを適用
	// ---
	static final int[] filterImage(Graphics g, Image image, int x, int y, int w, int h, int ch, boolean hasA, boolean v) {
		int[] rgbData = Sprite.getSharedBuffer((int[]) null);
		getImageRgb(image, rgbData, 0, w, 0, 0, w, h);
		return applyEffect(g, rgbData, x, y, w, h, ch, hasA, v);
	}

	// ---
	// - 有効なエフェクトを RGB データに適用する
	// - 直接描画した場合・該当なしの場合は null を返す
	// ---
	static final int[] applyEffect(Graphics g, int[] rgbData, int x, int y, int w, int h, int ch, boolean hasA, boolean v) {
		// These statics tell the caller the output size and whether it has alpha. They are set
		// before any return, so they hold even when null comes back.
		hasAlpha = hasA;
		levelWidth = w;
		levelHeight = h;
		// ---
		// - 変形
		// ---
		if ((chunkCount & 7552) != 0) {
			if ((ch & 4) != 0) {
				// 幅と高さを入れ替える
				levelWidth = h;
				levelHeight = w;
				w = levelWidth;
				h = levelHeight;
			}
			rgbData = Sprite.transform(rgbData, w, h, ch);
		}

		// - 出力先バッファ
		int[] tempdata = Sprite.getWorkBuffer(rgbData, w, h);

		// ---
		// - 拡縮
		// ---
		if ((chunkCount & 2048) != 0) {
			boolean useAlpha = resolveAlpha(v, effectParams[11][0]);
			// Scale 100 with ma -1 changes nothing, so the buffer (transformed if a transform ran)
			// is handed back undrawn.
			if (effectParams[11][1] == 100 && effectParams[11][2] == -1) {
				return rgbData;
			}
			int mm = effectParams[11][1];
			int ma = effectParams[11][2];

			int tempdatalength = rgbData.length;
			int data_index_counter = 0;
			// Output size in percent plus one. For example, w 40 at mm 150 gives 61 columns.
			int tempwidth = w * mm / 100 + 1;
			int tempheight = h * mm / 100 + 1;
			if (tempwidth > 0) {
				// This is the number of output rows that fit the work buffer. Rows are drawn in
				// strips of this height whenever the buffer fills.
				int heightsize = tempdata.length / tempwidth;
				int heightsize2 = heightsize;
				int ystart = y;
				// The loops read these as source steps in 1/256 pixel units: rowmu >> 8 and
				// tmpheightm >> 8 give the source column and row.
				int tempwidth1 = divideFixed(w << 8, tempwidth << 8);
				int tempwidth2 = divideFixed(h << 8, tempheight << 8);
				if (ma < 0) {
					// 下の行から逆順に埋めて、バッファが埋まるごとに描画
					int tempcols = heightsize * tempwidth;
					int colindex_origin = (tempwidth - 1) * tempwidth1;
					int secondsection_heightsize = tempheight % heightsize;
					if (secondsection_heightsize == 0) {
						secondsection_heightsize = heightsize;
					}
					int firstsection_heightsize = secondsection_heightsize;
					int data_index = (secondsection_heightsize) * tempwidth;
					int tempy = y + tempheight - secondsection_heightsize;
					int tempheight_counter = tempheight;
					int tempheight_counter2 = tempheight_counter * tempwidth2;
					while (--tempheight_counter >= 0) {
						// The reverse branch fills strips from the bottom up, and the first strip
						// is the partial one (tempheight % heightsize). For example, tempheight 61
						// and heightsize 25 give 11 rows at y+50, then 25 rows at y+25, then 25
						// rows at y. This way every later strip is full.
						int colindex = (((tempheight_counter2 -= tempwidth2) >> 8) * w << 8) + colindex_origin;
						int tempwidth_counter = tempwidth;
						while (--tempwidth_counter >= 0) {
							tempdata[--data_index] = rgbData[colindex >> 8];
							colindex -= tempwidth1;
						}
						if (--secondsection_heightsize == 0) {
							drawRgbPart(g, tempdata, 0, tempwidth, x, tempy, tempwidth, firstsection_heightsize, hasA);
							secondsection_heightsize = firstsection_heightsize = heightsize2;
							tempy -= heightsize2;
							data_index = tempcols;
						}
					}
				} else if (!(useAlpha) && !(hasA)) { // 不透明
					// ma replaces every pixel's alpha, so it is expected in 0..255. Source reads
					// past the end become 0, which is fully transparent.
					int cg = ma << 24;

					for (int itmpheighty = 0, tmpheightm = 0; itmpheighty < tempheight; itmpheighty++, tmpheightm += tempwidth2) {
						int texCoordY = (tmpheightm >> 8) * w;
						for (int itmpwidthx = 0, rowmu = 0; itmpwidthx < tempwidth; itmpwidthx++, rowmu += tempwidth1) {
							int localTexCoordX;
							if ((localTexCoordX = texCoordY + (rowmu >> 8)) < tempdatalength) {
								tempdata[data_index_counter++] = cg | rgbData[localTexCoordX] & 16777215;
							} else {
								tempdata[data_index_counter++] = 0;
							}
						}
						if (--heightsize == 0) {
							drawRgbPart(g, tempdata, 0, tempwidth, x, ystart, tempwidth, heightsize2, true);
							ystart += heightsize2;
							heightsize = heightsize2;
							data_index_counter = 0;
						}
					}
				} else if (!(useAlpha) && hasA) { // 透過色（0xff00ff）
					int cg = ma << 24;

					for (int itmpheighty = 0, tmpheightm = 0; itmpheighty < tempheight; itmpheighty++, tmpheightm += tempwidth2) {
						int texCoordY = (tmpheightm >> 8) * w;
						for (int itmpwidthx = 0, rowmu = 0; itmpwidthx < tempwidth; itmpwidthx++, rowmu += tempwidth1) {
							int localTexCoordX;
							if ((localTexCoordX = texCoordY + (rowmu >> 8)) < tempdatalength) {
								int localTexColor = rgbData[localTexCoordX] & 16777215;
								// 0xFF00FF is the colour key. It becomes alpha 0 rather than being
								// scaled.
								if (localTexColor != 16711935) {
									tempdata[data_index_counter++] = cg | localTexColor;
								} else {
									tempdata[data_index_counter++] = 0;
								}
							} else {
								tempdata[data_index_counter++] = 0;
							}
						}
						if (--heightsize == 0) {
							drawRgbPart(g, tempdata, 0, tempwidth, x, ystart, tempwidth, heightsize2, true);
							ystart += heightsize2;
							heightsize = heightsize2;
							data_index_counter = 0;
						}
					}
				} else { // 半透明
					for (int itmpheighty = 0, tmpheightm = 0; itmpheighty < tempheight; itmpheighty++, tmpheightm += tempwidth2) {
						int texCoordY = (tmpheightm >> 8) * w;
						for (int itmpwidthx = 0, rowmu = 0; itmpwidthx < tempwidth; itmpwidthx++, rowmu += tempwidth1) {
							int localTexCoordX;
							if ((localTexCoordX = texCoordY + (rowmu >> 8)) < tempdatalength) {
								int localTexAlpha = rgbData[localTexCoordX] >>> 24;
								// Source alpha is scaled by ma/256. For example, alpha 255 with ma
								// 128 gives 127.
								int am = localTexAlpha * ma >> 8;
								int cg = (am & 255) << 24;
								tempdata[data_index_counter++] = cg | rgbData[localTexCoordX] & 16777215;
							} else {
								tempdata[data_index_counter++] = 0;
							}
						}
						if (--heightsize == 0) {
							drawRgbPart(g, tempdata, 0, tempwidth, x, ystart, tempwidth, heightsize2, true);
							ystart += heightsize2;
							heightsize = heightsize2;
							data_index_counter = 0;
						}
					}
				}
				// 残りの行を描画
				if (heightsize != heightsize2) {
					drawRgbPart(g, tempdata, 0, tempwidth, x, ystart, tempwidth, heightsize2 - heightsize, true);
				}
			}
			return null;
		}
		// ---
		// - アルファ
		// ---
		else if ((chunkCount & 1024) != 0) {
			boolean useAlpha = resolveAlpha(v, effectParams[10][0]);
			int DE = effectParams[10][1];
			int maxIndex = w * h;
			int[] exrgbdata = rgbData;
			// The alpha is clamped to 0..255. Multiplying by it and shifting >> 8 is not exact:
			// 255 * 255 >> 8 gives 254.
			DE = DE < 0 ? 0 : (DE > 255 ? 255 : DE);
			int ia = DE & 255;
			if (useAlpha) {
				while (maxIndex > 0) {
					--maxIndex;
					int srcA = exrgbdata[maxIndex] >>> 24;
					int dstA = srcA * ia >> 8;
					int a = (dstA & 255) << 24;
					tempdata[maxIndex] = exrgbdata[maxIndex] & 16777215 | a;
				}
			}
			else if (hasA) {
				ia <<= 24;
				while (maxIndex > 0) {
					--maxIndex;
					if ((exrgbdata[maxIndex] & 16777215) != 16711935) {
						tempdata[maxIndex] = exrgbdata[maxIndex] & 16777215 | ia;
					} else {
						tempdata[maxIndex] = 0;
					}
				}
			}
			else {
				ia <<= 24;
				while (maxIndex > 0) {
					--maxIndex;
					tempdata[maxIndex] = exrgbdata[maxIndex] & 16777215 | ia;
				}
			}
			// The returned tempdata always carries alpha here, whichever branch filled it.
			hasAlpha = true;
			return tempdata;
		}
		else if ((chunkCount & 128) != 0) {
			// 128 が立っているときは帯グラデーションを行わない
		}
		// ---
		// - 帯状グラデーション（元画像を描いた上に重ねる）
		// ---
		else if ((chunkCount & 256) != 0) {
			boolean useAlpha = resolveAlpha(v, effectParams[8][0]);

			int[] exrgbdata = rgbData;
			int gradDir = effectParams[8][1];
			int gradLength = effectParams[8][2];
			int gradColor = effectParams[8][3] & 16777215;
			int gradFastness = effectParams[8][5];
			int gradFastest = (1 << gradFastness) - 1;
			int data_index = 0;
			int tempwidth, tempheight;
			tempwidth = w;
			tempheight = h;
			// A nonzero [4] makes gradDir a screen x at the band centre. For example, gradDir 100,
			// x 30 and length 40 give local columns 51..89 centred on 70.
			if (effectParams[8][4] != 0) {
				gradDir -= x;
				gradDir -= gradLength >> 1;
			}

			// The source is drawn first, and the returned tempdata is the band overlay for the
			// caller to draw over it.
			drawRgbPart(g, rgbData, 0, tempwidth, x, y, tempwidth, tempheight, true);
			if (!useAlpha) {
				for (int row = 0; row < tempheight; row++) {
					for (int col = 0; col < tempwidth; col++) {
						int ia;
						ia = 0;
						// Only pixels with a nonzero source alpha get the band. gradLength must be
						// at least 2, because it divides by gradLength >> 1.
						if (col > gradDir && col < gradDir + gradLength && (exrgbdata[data_index] & 4278190080L) != 0) {
							// With fastness 8 the peak is 255 at the centre. Ten columns away,
							// (2560 - 1) / 20 = 127, which gives 128.
							ia = gradFastest - (((col - (gradDir + (gradLength >> 1)) < 0 ? -(col - (gradDir + (gradLength >> 1))) : col - (gradDir + (gradLength >> 1))) << gradFastness) - 1) / (gradLength >> 1);
						}
						tempdata[data_index] = (ia & 255) << 24 | gradColor;
						data_index++;
					}
				}
			} else {
				for (int row = 0; row < tempheight; row++) {
					for (int col = 0; col < tempwidth; col++) {
						int ia;
						ia = 0;
						if (col > gradDir && col < gradDir + gradLength && (exrgbdata[data_index] & 4278190080L) != 0) {
							ia = gradFastest - ((col - (gradDir + (gradLength >> 1)) < 0 ? -(col - (gradDir + (gradLength >> 1))) : col - (gradDir + (gradLength >> 1))) << gradFastness) / (gradLength >> 1);
						}
						int am = exrgbdata[data_index] >>> 24;
						tempdata[data_index] = ((am * ia >> 8) & 255) << 24 | gradColor;
						data_index++;
					}
				}
			}
			hasAlpha = true;
			return tempdata;
		}

		return null;
	}

	public static void fillGradient(int x, int y, int width, int height, int startColor, int endColor, int direction) {
		int sr = (startColor >> 16) & 0xFF;
		int sg = (startColor >> 8) & 0xFF;
		int sb = startColor & 0xFF;
		int er = (endColor >> 16) & 0xFF;
		int eg = (endColor >> 8) & 0xFF;
		int eb = endColor & 0xFF;
		int redDiff = er - sr;
		int greenDiff = eg - sg;
		int blueDiff = eb - sb;
		int ex = x + width - 1;
		int ey = y + height - 1;
		int redFixed = sr << 16;
		int greenFixed = sg << 16;
		int blueFixed = sb << 16;

		// Direction 4 runs right to left, 8 left to right, 16 bottom to top and 32 top to bottom,
		// with startColor on the first line drawn. Any other value draws nothing.
		if (direction == 4) {
			int distance = ex - x;
			// 16.16 step per line. For example, 0 to 255 over 256 columns gives 65536, one level
			// per column. A single column makes distance 0, so at least two lines are needed.
			int redInc = (redDiff << 16) / distance;
			int greenInc = (greenDiff << 16) / distance;
			int blueInc = (blueDiff << 16) / distance;
			for (int pos = ex; pos >= x; pos--) {
				setColorRgb(redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
				drawLineCurrent(pos, y, pos, ey);
				redFixed += redInc;
				greenFixed += greenInc;
				blueFixed += blueInc;
			}
		} else if (direction == 8) {
			int distance = ex - x;
			int redInc = (redDiff << 16) / distance;
			int greenInc = (greenDiff << 16) / distance;
			int blueInc = (blueDiff << 16) / distance;
			for (int pos = x; pos <= ex; pos++) {
				setColorRgb(redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
				drawLineCurrent(pos, y, pos, ey);
				redFixed += redInc;
				greenFixed += greenInc;
				blueFixed += blueInc;
			}
		} else if (direction == 16) {
			int distance = ey - y;
			int redInc = (redDiff << 16) / distance;
			int greenInc = (greenDiff << 16) / distance;
			int blueInc = (blueDiff << 16) / distance;
			for (int pos = ey; pos >= y; pos--) {
				setColorRgb(redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
				drawLineCurrent(x, pos, ex, pos);
				redFixed += redInc;
				greenFixed += greenInc;
				blueFixed += blueInc;
			}
		} else if (direction == 32) {
			int distance = ey - y;
			int redInc = (redDiff << 16) / distance;
			int greenInc = (greenDiff << 16) / distance;
			int blueInc = (blueDiff << 16) / distance;
			for (int pos = y; pos <= ey; pos++) {
				setColorRgb(redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
				drawLineCurrent(x, pos, ex, pos);
				redFixed += redInc;
				greenFixed += greenInc;
				blueFixed += blueInc;
			}
		}
	}

	// 幅 176・高さ 15 の縦グラデーション帯を fillEnd から fillStart へ描く
	private static void drawGradientBar(int posX, int posY, int barWidth, int barHeight, int fillStart, int fillEnd, int dashOffset) {
		int horizontalSpan = 176;
		int startFillColor = fillEnd;
		int endFillColor = fillStart;
		int currentFillColor = fillEnd;
		int[] gradientBuffer = Sprite.getSharedBuffer((int[]) null);
		int columnWidth = horizontalSpan;
		// The column width is capped so that all 15 rows fit the shared buffer.
		int maxColumnWidth = gradientBuffer.length / 15;
		if (columnWidth >= maxColumnWidth) {
			columnWidth = maxColumnWidth;
		}
		int startAlpha = startFillColor >>> 24;
		int startRed = (startFillColor >> 16) & 0xFF;
		int startGreen = (startFillColor >> 8) & 0xFF;
		int startBlue = startFillColor & 0xFF;
		int endAlpha = endFillColor >>> 24;
		int endRed = (endFillColor >> 16) & 0xFF;
		int endGreen = (endFillColor >> 8) & 0xFF;
		int endBlue = endFillColor & 0xFF;
		// Each row steps by 1/14 of the difference, so row 14 reaches the colour passed as
		// fillStart.
		int alphaFixed = (endAlpha - startAlpha << 16) / 14;
		int redFixed = (endRed - startRed << 16) / 14;
		int greenFixed = (endGreen - startGreen << 16) / 14;
		int blueFixed = (endBlue - startBlue << 16) / 14;
		int accAlpha = startAlpha << 16;
		int accRed = startRed << 16;
		int accGreen = startGreen << 16;
		int accBlue = startBlue << 16;
		int pos = 0;
		for (int gradientHeight = 0; gradientHeight < 15; gradientHeight++) {
			for (int gradientWidth = columnWidth; --gradientWidth >= 0;) {
				gradientBuffer[pos] = currentFillColor;
				pos++;
			}
			accAlpha += alphaFixed;
			accRed += redFixed;
			accGreen += greenFixed;
			accBlue += blueFixed;
			// The accumulators are 8.16, so each channel is shifted onto its ARGB byte. Alpha can
			// overflow into the sign bit, but the mask keeps only the top byte.
			int accAlphaInt = accAlpha << 8 & 0xFF000000;
			int accRedInt = accRed & 0xFF0000;
			int accGreenInt = accGreen >> 8 & 0xFF00;
			int accBlueInt = accBlue >> 16 & 0xFF;
			currentFillColor = accAlphaInt | accRedInt | accGreenInt | accBlueInt;
		}
		int drawWidth = 0;
		// The strip is repeated across 176 pixels and the last piece is clipped. For example, a
		// 66-column cap draws 66, 66 and 44.
		for (; horizontalSpan > 0; horizontalSpan -= columnWidth) {
			drawWidth = columnWidth;
			if (drawWidth >= horizontalSpan) {
				drawWidth = horizontalSpan;
			}
			drawRgb(screenGraphics, gradientBuffer, 0, columnWidth, posX, posY, drawWidth, 15, true);
			posX += columnWidth;
		}
	}

	// アンチエイリアス付きの線を、端点ごとのアルファを補間しながら描く
	private static void drawGradientLine(Graphics g, int x1, int y1, int x2, int y2, int color, int alpha1, int alpha2) {
		int xDiff = x2 - x1;
		int yDiff = y2 - y1;
		if ((xDiff < 0 ? -xDiff : xDiff) > (yDiff < 0 ? -yDiff : yDiff)) {
			// X軸主導
			int swapTmp;
			// The endpoints, along with their alphas, are swapped so the loop always runs forward
			// on the major axis while the fade stays tied to each end. Equal spans take the Y
			// branch.
			if (x2 < x1) {
				swapTmp = x1; x1 = x2; x2 = swapTmp;
				swapTmp = y1; y1 = y2; y2 = swapTmp;
				swapTmp = alpha1; alpha1 = alpha2; alpha2 = swapTmp;
			}
			xDiff = x2 - x1;
			yDiff = y2 - y1;
			int slope = 0;
			if (xDiff != 0) {
				slope = (yDiff << 16) / xDiff;
			}
			int y = (y1 << 16) + 0;
			int xStart = x1;
			int y16 = y + slope;
			int xEndLimit = x2;
			int aSlope = 0;
			if (xDiff != 0) {
				aSlope = (alpha2 - alpha1 << 16) / xDiff;
			}
			int[] psSrc = Sprite.getSharedBuffer((int[]) null);
			int a = alpha1 << 16;
			// x2 itself is excluded, so a zero-length line draws nothing.
			for (int x = xStart; x < xEndLimit; x++) {
				int yInt = y16 >> 16;
				int yFrac = y16 & 65535;
				int aInt0 = 65535 - yFrac;
				// Coverage is split between two neighbouring pixels by the fraction. At alpha 255
				// and fraction 0, 255 * (255 << 16) leaves 0xFE in the top byte even though the
				// product wraps negative.
				psSrc[0] = ((aInt0 >> 8) * a & ~0xffffff) | color;
				psSrc[1] = ((yFrac >> 8) * a & ~0xffffff) | color;
				drawRgb(g, psSrc, 0, 1, x, yInt, 1, 2, true);
				y16 += slope;
				a += aSlope;
			}
		} else {
			// Y軸主導
			int swapTmp;
			if (y2 < y1) {
				swapTmp = x1; x1 = x2; x2 = swapTmp;
				swapTmp = y1; y1 = y2; y2 = swapTmp;
				swapTmp = alpha1; alpha1 = alpha2; alpha2 = swapTmp;
			}
			xDiff = x2 - x1;
			yDiff = y2 - y1;
			int slope = 0;
			if (yDiff != 0) {
				slope = (xDiff << 16) / yDiff;
			}
			int x = (x1 << 16) + 0;
			int yStart = y1;
			int x16 = x + slope;
			int yEndLimit = y2;
			int aSlope = 0;
			if (yDiff != 0) {
				aSlope = (alpha2 - alpha1 << 16) / yDiff;
			}
			int a = alpha1 << 16;
			int[] psSrc = Sprite.getSharedBuffer((int[]) null);
			for (int y = yStart; y < yEndLimit; y++) {
				int xInt = x16 >> 16;
				int xFrac = x16 & 65535;
				int aInt0 = 65535 - xFrac;
				psSrc[0] = ((aInt0 >> 8) * a & ~0xffffff) | color;
				psSrc[1] = ((xFrac >> 8) * a & ~0xffffff) | color;
				drawRgb(g, psSrc, 0, 2, xInt, y, 2, 1, true);
				x16 += slope;
				a += aSlope;
			}
		}
	}
}
