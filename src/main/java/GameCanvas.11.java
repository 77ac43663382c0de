import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main canvas: menu, credits, name-entry and save-slot screens.
public final class GameCanvas extends Canvas implements Drawable, Updatable, Tickable, Runnable {
	static int globalState;
	static int globalMode;
	private static Sprite2 cursorSprite;
	static int keyState;
	private static Unit[] actors;
	private static int[][] levelData;
	static int lastKey;
	private static int keyLeft;
	private static int keyDown;
	private static int actionKeyOk;
	private static int actionKeyNext;
	public static int keyFire;
	private static boolean running;
	static boolean suspended;
	public static int activeCount;
	private static boolean canvasShown;
	private static int[] layoutItems;
	private static int[] menuItems;
	private static int[] pauseItems;
	private static int[] optionItems;
	private static int[] defaultSlots;
	private static int[] extraItems;
	private static int[] activeLayout;
	private static int nextScreen;
	private static boolean screenReady;
	private static String creditsText;
	private static short[] creditsWrap;
	private static int[] columnMeta;
	private static int[] colWidths;
	private static int[] cursorPositions;
	private static int[] cursorHistory;
	private static int[] hitboxes;
	private static int selectedItem;
	private static int pendingAction;
	private static String[] labels;
	private static boolean isMenuReady;
	private static boolean ending;
	private static int difficulty;
	private static int choice;
	private static boolean hasInput;
	public static int currentLevel2;
	public static int[][] bestScores2;
	private static Image logoImage;
	static boolean firstFrame;
	private static String[] labels2;
	private static String statusText;
	private static int gameMode4;
	private static boolean gameOver;
	private static int[] colOffsets;
	private static int[] priceTable;
	private static int confirmIndex;
	private static int mapSeed;
	private static int pendingChoice;
	private static boolean inputLocked;
	private static boolean activeFlag;
	private static int blinkTimer2;
	private static boolean hazardOn;
	private static int lineSpacing;
	private static int scrollY2;
	private static int moveSpeed;
	private static int jumpHeight;
	private static int fallSpeed;
	private static int bossPhase;
	private static boolean hasMap;
	private static int cursorMin;
	private static int cursorMax;
	private static int cursorLimit;
	private static boolean[] hintShown;
	private static boolean isPlayerHit;
	private static int baseY;
	private static Unit currentSprite;
	private static int battleTick;
	static int selectedSlot;
	static int currentLevel;
	private static int reserveCounter;
	private static boolean introShowing;
	private static int frameLimit;
	private static int alphaLevel;
	public static boolean paused2;
	public static Sprite[] sprites;
	private static int cursorColumn2;
	private static int cursorRow2;
	private static boolean dialogOpen;
	private static boolean dialogClosed;
	static int gameMode2;
	static int cameraUp;
	private static boolean cameraLocked;
	private static boolean cameraShake;
	private static boolean cameraPaused;
	private static boolean cameraReset;
	private static boolean alternateHint;
	public static Graphics screenGraphics = null;
	private static int lastScreen;
	private static boolean backPressed;
	private static MIDlet midlet;
	private static long elapsedMillis;

	/**
	 * Screen handler driven by phase: 0 sets up the menu, 1 runs per-frame input, 2 paints, and 3
	 * stores the selected item in cursorHistory[0].
	 */
	private void updateMainMenu(int phase) {
		if (phase == 0) {
			playSound(0, 0, false);
			hasInput = false;
			pendingChoice = -1;
			inputLocked = false;
			int savedMenu = 0;
			// The 389 flag in slot 0 is set after the first committed name, so after that the
			// longer colWidths list is always used.
			if (!(isCurrentSelectable()) && bestScores2[0][389] != 1) {
				savedMenu = 0;
			} else {
				savedMenu = 1;
			}
			blinkTimer2 = 15;
			activeFlag = false;
			setSelection(0, -1, false);
			if (savedMenu != 0) {
				setItemList(0, colWidths, 3);
			} else {
				setItemList(0, columnMeta, 3);
			}
			cursorColumn2 = 1;
			cursorRow2 = 0;
			gameMode2 = -1;
			cameraUp = -1;
			currentLevel = 0;
			statusText = "";
			firstFrame = true;
			paused2 = false;
			dialogOpen = true;
			if (!isCurrentSelectable()) {
				removeItem(23, true);
			}
			switch (Platform.getLinkState()) {
				case -1:
					removeItem(25, true);
					break;
				case 0:
					replaceItem(25, 1610612761);
					break;
				case 1:
					replaceItem(25, 1610612817);
					break;
				case 2:
					replaceItem(25, 1610612816);
					break;
				default:
					break;
			}
			if (!Platform.hasExtraLink()) {
				removeItem(82, true);
			} else {
				replaceItem(82, 536870994);
			}
		}
		if (phase == 3) {
			cursorHistory[0] = selectedItem;
		}
		if (phase == 1) {
			if (ending) {
				ending = false;
				cursorRow2 = 0;
				cursorColumn2 = 1;
				if (difficulty == 17 && choice == 1) {
					stopSound(0);
					lastScreen = -1;
					return;
				}
			} else {
				// Two key sequences; completing either one sets pendingAction to 2.
				sequenceCheck: {
					int sequenceKey;
					// A key that breaks a sequence resets its progress to 0 and is not counted as
					// that sequence's first key. A -1 (nothing pressed) keeps the progress.
					// Finishing the first sequence skips the second check for that frame.
					if ((sequenceKey = findFirstPressed()) == colOffsets[confirmIndex]) {
						if (++confirmIndex == colOffsets.length) {
							confirmIndex = 0;
							pendingAction = 2;
							break sequenceCheck;
						}
					} else if (sequenceKey != -1) {
						confirmIndex = 0;
					}
					if (sequenceKey == priceTable[mapSeed]) {
						if (++mapSeed == priceTable.length) {
							mapSeed = 0;
							pendingAction = 2;
						}
					} else if (sequenceKey != -1) {
						mapSeed = 0;
					}
				}
				moveCursor();
				int pressed = findFirstPressed();
				if (pressed == 18 || pressed == 5 || pressed == 11) {
					activeFlag = true;
					playSound(0, 9, false);
				}
				if (activeFlag) {
					--blinkTimer2;
				}

				if (activeFlag && blinkTimer2 <= 0) {
					// Only the low 28 bits (mask 0x0FFFFFFF) hold the item id compared here, so
					// the top four bits never change which branch runs.
					if ((hitboxes[selectedItem] & 268435455) == 22) {
						cameraLocked = false;
						cameraShake = false;
						cameraPaused = false;
						cameraReset = false;
						alternateHint = false;
						currentLevel2 = 0;
						int usedSlots = 0;
						// The last labels2 entry is not a save slot and is never counted. When
						// every slot is named, state 47 is entered instead of name entry. If no
						// slot has flag 390 clear, currentLevel2 stays 0.
						for (int i = 0; i < labels2.length - 1; ++i) {
							if (labels2[i].length() > 0) {
								++usedSlots;
							}
						}

						if (usedSlots < labels2.length - 1) {
							for (int i = 0; i < labels2.length - 1; ++i) {
								if (bestScores2[i][390] == 0) {
									currentLevel2 = i;
									break;
								}
							}
							gameMode4 = 6;
							enterState(35);
						} else {
							enterState(47);
						}
					} else if ((hitboxes[selectedItem] & 268435455) == 25
							|| (hitboxes[selectedItem] & 268435455) == 80 || (hitboxes[selectedItem] & 268435455) == 81) {
						// The hazard setting is cleared and persisted before the link opens.
						if (hazardOn) {
							hazardOn = false;
							saveSettings();
						}

						gameMode4 = 6;
						int linkTextId = 14;
						Platform.openUrl(getTableString(14), 0);
						enterState(49);
						stopSound(0);
					} else if ((hitboxes[selectedItem] & 268435455) == 82) {
						if (Platform.hasExtraLink()) {
							gameMode4 = 6;
							Platform.openExtraLink();
							enterState(49);
							stopSound(0);
						}
					} else if ((hitboxes[selectedItem] & 268435455) == 27) {
						pendingAction = 4;
						nextScreen = 8;
						cursorHistory[2] = 0;
					} else if ((hitboxes[selectedItem] & 268435455) == 37) {
						gameMode4 = 6;
						enterState(37);
					} else if ((hitboxes[selectedItem] & 268435455) == 26) {
						gameMode4 = 6;
						enterState(34);
					} else if ((hitboxes[selectedItem] & 268435455) == 86) {
						pendingAction = 4;
						nextScreen = 14;
					} else if ((hitboxes[selectedItem] & 268435455) == 28) {
						pendingAction = 2;
						startMenu(17, 0, true);
						blinkTimer2 = 15;
					} else if ((hitboxes[selectedItem] & 268435455) == 21) {
						cameraLocked = false;
						cameraShake = false;
						cameraPaused = false;
						cameraReset = false;
						alternateHint = false;
						currentLevel2 = 0;
						gameMode2 = 2;
						selectedSlot = 0;
						currentLevel = 0;
						loadPlayerRecord();
						alphaLevel = 48;
						statusText = "SALLY";
						nextScreen = 44;
						// The slot is marked used and saved before play starts.
						bestScores2[currentLevel2][390] = 1;
						saveSlot(currentLevel2);
						activeLayout = defaultSlots;
						enterState(4);
					} else if ((hitboxes[selectedItem] & 268435455) == 23) {
						gameMode4 = 6;
						enterState(36);
					}
				}
			}
			updateFade(true);
		}
		if (phase == 2) {
			// A closed dialog forces one full repaint.
			if (dialogClosed) {
				dialogOpen = true;
				dialogClosed = false;
			}

			if (dialogOpen || backPressed) {
				paintPanels(screenGraphics);
				if (!isMenuReady) {
					drawMenuItems(135, (String[]) null);
					setClipRect(0, 0, 176, 205);
				}
			}
		}
	}

	private static void updateCredits(int phase) {
		if (phase == 0) {
			creditsText = "";

			// Table strings 191 to 249 inclusive give 59 lines. A null string becomes an empty
			// line.
			for (int i = 191; i <= 249; ++i) {
				int textId = i;
				String line = getTableString(i);
				creditsText = new StringBuffer().append(creditsText).append(line != null ? line : "").append("\n").toString();
			}

			String template = creditsText;
			String version = midlet.getAppProperty("MIDlet-Version");
			// The MIDlet-Version property is substituted into the credits template.
			creditsText = formatString(template, new String[]{version});
			short[] wrapped;
			// Element 0 of the wrapped array is read below as the number of wrapped lines. It
			// drives both the end-of-credits check and the last partial page.
			creditsWrap = new short[(wrapped = sprites[163].wrapText(creditsText, 156, 0)).length];

			for (int i = 0; i < wrapped.length; ++i) {
				creditsWrap[i] = wrapped[i];
			}

			jumpHeight = 0;
			setSelection(-1, 1, false);
			// fallSpeed is one text line's height. The text starts lineSpacing lines below the top
			// edge at 21. For example, a height of 10, a gap of 2 and 12 lines give a start of 21
			// + 144 = 165.
			fallSpeed = sprites[163].getFontHeight() + sprites[163].getLineSpacing();
			scrollY2 = 21 + fallSpeed * lineSpacing;
		}

		if (phase == 1) {
			moveSpeed = 1;
			// Holding key 14 or 2 doubles the scroll speed. Back is only checked while neither is
			// held.
			if (!isKeyHeld2(14) && !isKeyHeld2(2)) {
				if (isKeyPressed(19)) {
					playSound(0, 10, false);
					enterState(8);
				}
			} else {
				moveSpeed = 2;
			}

			// Once the text has moved up a full line past y 21, the first drawn line advances and
			// the offset returns to 21, so only lineSpacing lines are ever drawn.
			if ((scrollY2 -= moveSpeed) <= 21 - fallSpeed) {
				++jumpHeight;
				scrollY2 = 21;
			}

			// After the last line the credits restart from the bottom.
			if (jumpHeight >= creditsWrap[0]) {
				jumpHeight = 0;
				scrollY2 = 21 + fallSpeed * lineSpacing;
			}
		}

		if (phase == 2) {
			screenGraphics.setColor(0);
			fillRect(screenGraphics, 0, 0, 176, 205);
			setClip(screenGraphics, 0, 21, 176, 163);
			// Near the end only the remaining lines are drawn, so the range never passes the line
			// count.
			if (jumpHeight + lineSpacing < creditsWrap[0]) {
				sprites[163].drawWrapped(screenGraphics, creditsText, creditsWrap, 88, scrollY2, jumpHeight, jumpHeight + lineSpacing, 17);
			} else {
				sprites[163].drawWrapped(screenGraphics, creditsText, creditsWrap, 88, scrollY2, jumpHeight, creditsWrap[0] - jumpHeight, 17);
			}

			setClip(screenGraphics, 0, 0, 176, 205);
			// The opaque black (0xFF000000) bars fade the top and bottom 15 pixels of the scroll
			// area.
			drawGradientBar(0, 21, 176, 15, 0, -16777216, 16);
			drawGradientBar(0, 169, 176, 15, -16777216, 0, 16);
			Sprite titleFont = sprites[162];
			Graphics graphics = screenGraphics;
			int titleId = 86;
			titleFont.drawString(graphics, getTableString(86), 88, 10, 3);
			sprites[168].drawFrame(screenGraphics, 4, 88, 184, 0);
		}

	}

	private void updateNameEntry(int phase) {
		if (phase == 0) {
			setSelection(-1, 1, false);
			statusText = "";
			activeFlag = false;
			// bossPhase is the letter-grid cursor. cursorMin..cursorMax-1 are letters, cursorMax
			// deletes and cursorLimit confirms. A row holds 5 cells, so up and down step by 5.
			bossPhase = cursorMin;
			dialogOpen = true;
		}

		if (phase == 1) {
			// hasMap becomes true only if the typed name equals an existing slot name. Every
			// non-matching slot resets it to false before the break.
			for (int i = 0; i < labels2.length - 1; ++i) {
				if (statusText.length() > 0 && statusText.equals(labels2[i])) {
					hasMap = true;
					break;
				}

				hasMap = false;
			}

			if (findFirstPressed() == 5 || findFirstPressed() == 11) {
				cursorSprite.setAnimation(3, -1);
			}

			// Up from the confirm cell moves back one cell, not a whole row.
			if (isKeyPressed(actionKeyOk) && bossPhase >= cursorMin + 5) {
				playSound(0, 11, false);
				if (bossPhase < cursorLimit) {
					bossPhase -= 5;
				} else {
					--bossPhase;
				}

				dialogOpen = true;
			} else if (isKeyPressed(actionKeyNext)) {
				playSound(0, 11, false);
				// Down from the last row jumps straight to the confirm cell.
				if (bossPhase <= cursorMax - 5) {
					bossPhase += 5;
				} else {
					bossPhase = cursorLimit;
				}

				dialogOpen = true;
			} else if (isKeyPressed(keyLeft) && bossPhase > cursorMin) {
				playSound(0, 11, false);
				--bossPhase;
				dialogOpen = true;
			} else if (isKeyPressed(keyDown) && bossPhase < cursorLimit) {
				playSound(0, 11, false);
				++bossPhase;
				dialogOpen = true;
			} else if (isKeyPressed(keyFire)) {
				activeFlag = true;
				// The press is refused, with no sound and no blink, for a letter when the name
				// already has 8 chars, for confirm with an empty name, and for any duplicate name.
				// The letter or delete edit below still runs within the 8-char limit.
				if (statusText.length() >= 8 && bossPhase < cursorMax || bossPhase == cursorLimit && statusText.length() <= 0 || hasMap) {
					activeFlag = false;
				}

				if (activeFlag) {
					playSound(0, 9, false);
				}

				blinkTimer2 = 15;
				if (bossPhase >= cursorMin && bossPhase < cursorMax) {
					if (statusText.length() < 8) {
						statusText = statusText.substring(0, statusText.length());
						// The cell offset picks the letter. For example, bossPhase = cursorMin + 2
						// appends 'C'.
						statusText = new StringBuffer().append(statusText).append(String.valueOf((char) ('A' + (bossPhase - cursorMin)))).toString();
					}
				} else if (bossPhase == cursorMax && statusText.length() > 0) {
					statusText = statusText.substring(0, statusText.length() - 1);
				}

				cursorSprite.setAnimation(0, -1);
				dialogOpen = true;
			}

			// On a letter the blink lasts 8 frames (15 down by 2). On confirm it counts down by 1
			// for 15 frames and then commits the slot.
			if (activeFlag) {
				if (bossPhase != cursorLimit) {
					blinkTimer2 -= 2;
					if (blinkTimer2 < 0) {
						blinkTimer2 = 0;
						activeFlag = false;
					}
				} else if (statusText.length() <= 0 && labels2[currentLevel2].length() <= 0 || hasMap) {
					blinkTimer2 = -99;
					activeFlag = false;
				} else if (--blinkTimer2 <= 0) {
					introShowing = true;
					reserveCounter = 0;
					frameLimit = 0;
					currentLevel = 0;
					selectedSlot = 0;
					alphaLevel = 48;
					bestScores2[currentLevel2][390] = 1;
					saveSlot(currentLevel2);
					nextScreen = 13;
					activeLayout = menuItems;
					battleTick = 0;
					loadPlayerRecord();
					enterState(4);
					// The slot-0 flag 389 is written and saved only once, and only when gameMode2
					// is neither 0 nor 1.
					if (gameMode2 != 1 && gameMode2 != 0 && bestScores2[0][389] == 0) {
						bestScores2[0][389] = 1;
						saveSlot(0);
					}
				}
			} else if (isKeyHeld(19)) {
				currentLevel2 = -1;
				statusText = "";
				playSound(0, 10, false);
				playSound(0, 0, false);
				enterState(gameMode4);
			}
		}

		if (phase == 2) {
			if (dialogOpen) {
				paintPanels(screenGraphics);
			}

			drawNameEntry();
			// The duplicate-name message uses palette 2, and palette 0 is restored for later text.
			if (hasMap) {
				sprites[163].setPalette(2);
				Sprite font = sprites[163];
				Graphics graphics = screenGraphics;
				int messageId = 38;
				font.drawString(graphics, getTableString(38), 118, 168, 3);
				sprites[163].setPalette(0);
			}
		}

	}

	private void updateSlotSelect(int phase) {
		if (phase == 0) {
			blinkTimer2 = 15;
			activeFlag = false;
			setItemList(4, cursorPositions, 3);
			labels = new String[cursorPositions.length];

			buildMenuLabels(cursorPositions, labels);

			int slot;
			// Names of slots 0..3 replace the built labels, so labels and labels2 need at least 4
			// entries.
			for (slot = 0; slot < 4; ++slot) {
				if (labels2[slot].length() > 0) {
					labels[slot] = labels2[slot];
				}
			}

			setSelection(0, 1, false);
			cursorColumn2 = 1;
			cursorRow2 = 0;
			dialogOpen = true;
			// The highlight follows currentLevel2 if that slot is named. Otherwise it moves to the
			// first named slot of 0..2. If none is named, every mark is cleared and currentLevel2
			// is left as it was.
			if (currentLevel2 != -1) {
				if (labels2[currentLevel2].length() <= 0) {
					for (slot = 0; slot < 3; ++slot) {
						hintShown[slot] = false;
					}

					for (slot = 0; slot < 3; ++slot) {
						if (labels2[slot].length() > 0) {
							currentLevel2 = slot;
							hintShown[slot] = true;
							break;
						}
					}
				} else {
					hintShown[currentLevel2] = true;
					for (slot = 0; slot < 3; ++slot) {
						if (slot != currentLevel2) {
							hintShown[slot] = false;
						}
					}
				}
			} else if (currentLevel2 == -1) {
				for (slot = 0; slot < 3; ++slot) {
					hintShown[slot] = false;
				}

				for (slot = 0; slot < 3; ++slot) {
					if (labels2[slot].length() > 0) {
						currentLevel2 = slot;
						hintShown[slot] = true;
						break;
					}
				}
			}

			// Name entry returns to gameMode4, which is 36 while it was entered from this screen.
			// The value is reset to 6 here so that later backs leave to 6.
			if (gameMode4 == 36) {
				gameMode4 = 6;
			}
		}

		if (phase == 1) {
			if (ending) {
				ending = false;
				// Answer 1 to dialog 177 reinitialises and saves the slot, then reopens this
				// screen.
				if (difficulty == 177) {
					if (choice == 1) {
						statusText = "";
						selectSlot(currentLevel2);
						enterState(36);
					} else {
						setSelection(0, 1, false);
					}
				}
			}

			moveCursor();
			int pressed;
			if ((pressed = findFirstPressed()) == 18 || pressed == 5 || pressed == 11) {
				activeFlag = true;
				playSound(0, 9, false);
			}

			// Key 16 on a named slot arms the dialog 177 path through isPlayerHit instead of
			// starting play.
			if (pressed == 16) {
				currentLevel2 = selectedItem;
				if (labels2[currentLevel2].length() > 0) {
					playSound(0, 11, false);
					isPlayerHit = true;
					activeFlag = true;
				}
			} else if (pressed == 19) {
				playSound(0, 10, false);
				pendingAction = 4;
				nextScreen = 6;
			}

			if (activeFlag) {
				dialogOpen = true;
				// After the 15-frame blink the choice resolves: the dialog, name entry for an
				// empty slot, or play in the named slot.
				if (--blinkTimer2 <= 0) {
					currentLevel2 = selectedItem;
					if (isPlayerHit) {
						if (labels2[currentLevel2].length() > 0) {
							startMenu(177, 0, false);
							isMenuReady = true;
							activeFlag = false;
						}

						isPlayerHit = false;
					} else {
						if (labels2[selectedItem].length() <= 0) {
							gameMode4 = 36;
							enterState(35);
						} else {
							nextScreen = 13;
							activeLayout = menuItems;
							battleTick = 0;
							loadPlayerRecord();
							enterState(4);
							gameMode4 = -1;
						}

						activeFlag = false;
					}

					dialogOpen = true;
				}
			}

			updateFade(true);
		}

		if (phase == 2) {
			if (isMenuReady) {
				paintPanels(screenGraphics);
			} else {
				paintPanels(screenGraphics);
				drawMenuItems(137, labels);
				Sprite titleFont = sprites[162];
				Graphics graphics = screenGraphics;
				int titleId = 31;
				titleFont.drawString(graphics, getTableString(31).toUpperCase(), 88, 76, 3);
				setClipRect(0, 0, 176, 205);
				dialogOpen = false;
				if (labels2[selectedItem].length() > 0) {
					saveClip();
					setClipRect(18, 189, 140, 15);
					Sprite font = sprites[163];
					Graphics tickerGraphics = screenGraphics;
					int tickerId = 250;
					// The ticker scrolls left one pixel per frame. Past its drawn width it
					// restarts at baseY = -140, which is x 176, just off the right edge of the
					// clip.
					font.drawString(tickerGraphics, getTableString(250), 36 - baseY, 189, 0);
					++baseY;
					if (baseY >= Sprite.getLastWidth()) {
						baseY = -140;
					}

					restoreClip();
				}
			}
		}

	}

	/**
	 * After the reset, currentLevel2 is the first named slot of 0..2, or -1 if none is named.
	 * hintShown entries after that slot keep their old values.
	 */
	private static void selectSlot(int slot) {
		initTileTable(slot);
		saveSlot(slot);
		loadSlot(slot);
		currentLevel2 = -1;

		for (int i = 0; i < 3; ++i) {
			hintShown[i] = false;
			if (labels2[i].length() > 0) {
				currentLevel2 = i;
				hintShown[i] = true;
				return;
			}
		}
	}

	private void updateSlotConfirm(int phase) {
		if (phase == 0) {
			sprites[163].setPalette(0);
			blinkTimer2 = 15;
			activeFlag = false;
			setItemList(4, cursorPositions, 3);
			labels = new String[cursorPositions.length];
			buildMenuLabels(cursorPositions, labels);

			int slot;
			for (slot = 0; slot < 4; ++slot) {
				if (labels2[slot].length() > 0) {
					labels[slot] = labels2[slot];
				}
			}

			setSelection(0, 1, false);
			// -1 means no slot has been chosen yet, and only the first confirm picks one.
			currentLevel2 = -1;
		}

		if (phase == 1) {
			moveCursor();
			int pressed;
			if ((pressed = findFirstPressed()) == 18 || pressed == 5 || pressed == 11 || pressed == 16) {
				if (currentLevel2 == -1) {
					currentLevel2 = selectedItem;
					if (labels2[selectedItem].length() <= 0) {
						gameMode4 = 36;
						enterState(35);
					} else {
						startMenu(177, 0, false);
						isMenuReady = true;
					}
				}
			} else if (pressed == 19) {
				// Back with nothing chosen leaves to screen 6. Otherwise it goes to state 46.
				if (currentLevel2 == -1) {
					pendingAction = 4;
					nextScreen = 6;
				} else {
					enterState(46);
				}
			}

			if (ending) {
				ending = false;
				if (difficulty == 177) {
					if (choice == 1) {
						if (currentLevel2 == -1) {
							currentLevel2 = selectedItem;
							nextScreen = 13;
							activeLayout = menuItems;
							battleTick = 0;
							enterState(4);
						} else {
							statusText = "";
							selectSlot(currentLevel2);
							enterState(46);
						}
					} else {
						enterState(46);
					}
				}
			}

			updateFade(true);
		}

		if (phase == 2) {
			if (dialogOpen || backPressed) {
				paintPanels(screenGraphics);
				drawMenuItems(135, labels);
			}

			int messageId = 177;
			Unit.label = getTableString(177);
			Unit.infoGlyphs = sprites[163].wrapText(Unit.label, 146, 999999);
			int lineGap = sprites[163].getLineSpacing();
			sprites[163].setLineSpacing(10);
			sprites[163].setLineSpacing(lineGap);
			if (currentLevel2 >= 0) {
				sprites[162].drawString(screenGraphics, labels2[currentLevel2], 88, 168, 3);
			}

			if (isMenuReady) {
				paintPanels(screenGraphics);
			}
		}

		// The font palette is restored on leaving the screen.
		if (phase == 3) {
			sprites[163].setPalette(0);
		}

	}

}
