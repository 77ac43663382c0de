import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements GameConstants, GameSettings, GameTables, Runnable {
	static int scrollX;
	static int scrollY;
	static int cursorX3;
	static int cursorY3;
	static int anchorX;
	static int anchorY;
	private static int dataOffset;
	private static boolean paused3;
	private static Sprite mainSprite;
	private static Sprite2 cursorSprite;
	private static Sprite2 cursor;
	private static int previousSlot;
	static int menuState;
	static int homeX;
	static int fireCount;
	static boolean soundEnabled;
	private static int cameraX;
	private static int cameraY;
	private static int itemIndex;
	private static int selectedSlot2;
	private static int delayFrames;
	static int bulletCount;
	static int frameCounter;
	static boolean flagB3;
	static boolean[] flags;
	private static int slotIndex;
	private static Unit[] actors;
	private static int itemCursor;
	private static int[] itemCounts;
	private static int columnIndex;
	private static int livesLeft;
	private static int comboCount;
	private static int hitCount2;
	private static int[][] levelData;
	static int mode;
	private static int keyLeft;
	private static int keyDown;
	private static int actionKeyOk;
	private static int actionKeyNext;
	public static int keyFire;
	private static long startTime;
	private static int[] valueTable;
	static int[][] tileMap;
	static int[][] enemyData;
	public static int screenId;
	private static boolean toggled;
	private static int[] offsets;
	private static int[] indices;
	private static String[] texts;
	private static boolean ready;
	private static byte[] byteData;
	public static boolean visible;
	private static int[] slotValues;
	private static boolean[] optionFlags;
	private static String message;
	private static Sprite2 overlaySprite;
	private static boolean gameOver;
	private static boolean[] markers;
	public static boolean debugMode;
	private static boolean[] extraFlags;
	private static boolean[] stateFlags;
	private static boolean[] collisionB;
	private static boolean[] activeFlags;
	private static boolean[] collisionD;
	private static boolean[] collisionE;
	private static boolean[] switchFlags;
	private static Sprite2 effectSprite;
	private static int cellWidth;
	private static int cellHeight;
	private static int cellOffsetX;
	private static int cellOffsetY;
	private static String currentResource;
	static int stage;
	private static int levelCount;
	private static int[] levelSlots;
	private static int[] levelPositions;
	private static int mapHalfWidth;
	public static boolean pressedFlag;
	private static int comboTimer;
	private static int battleTick;
	static int selectedSlot;
	private static int mapOffsetX;
	private static boolean cursorMoving;
	private static Unit currentActor;
	private static boolean fullscreen;
	static boolean cutsceneDone2;
	static int gameMode;
	static int gameMode2;
	static int frameDelta;

	private void updateGame() {
		if (isInputBlocked()) {
			return;
		}
		switch (screenId) {
			case 13 :
				dataOffset = 8;
				switch (battleTick) {
					case 0 : {
						cursor.setPosition(cursorX3 - scrollX, cursorY3 - scrollY);
						cursor.setAnimation(4, -1);
						if (isKeyPressed(keyLeft) && !paused3) {
							// Stepping back from the first level wraps to the last.
							int level = selectedSlot-1 < 0 ? levelCount-1 : selectedSlot-1;
							// step back over skipped levels and empty slots
							for (int i = 0; i < Updatable.BONUS_AREAS.length && (level != Updatable.BONUS_AREAS[i] || --level >= 0); i++) {}
							// A level whose first slot is 0 is empty and is skipped.
							for (; level >= 0 && levelSlots[level*5] == 0; level--) {}
							if (level >= 0) {
								if (selectedSlot != level) {
									playSound(0, 11, false);
								}
								selectedSlot = level;
							}
						} else if (isKeyPressed(keyDown) && !paused3) {
							// Stepping forward from the last level wraps to 0.
							int level = selectedSlot+1 > levelCount-1 ? 0 : selectedSlot+1;
							int i = 0;
							while (i < Updatable.BONUS_AREAS.length) {
								if (level != Updatable.BONUS_AREAS[i]) {
									i++;
									continue;
								}
								level++;
								if (level > levelCount-1) {
									level = 0;
									break;
								}
								i++;
							}
							for (; level <= levelCount-1 && levelSlots[level*5] == 0; level++) {}
							if (level < levelCount-1) {
								playSound(0, 11, false);
								selectedSlot = level;
							} else {
								selectedSlot = 0;
							}
						}
						int targetX = levelPositions[selectedSlot<<1] + scrollX;
						int targetY = levelPositions[(selectedSlot<<1) + 1] + scrollY;
						easeCursorTo(targetX, targetY);
						scrollToward(targetX, targetY, mapHalfWidth<<1, 205);
						mapOffsetX = -scrollX;
						return;
					}
					case 1 : {
						cursor.setAnimation(0, -1);
						previousSlot = slotIndex;
						if (isKeyPressed(keyLeft)) {
							slotIndex = slotIndex-1<0 ? 0 : slotIndex-1;
							if (previousSlot != slotIndex) {
								playSound(0, 11, false);
							}
						} else if (isKeyPressed(keyDown) && levelSlots[selectedSlot*5 + slotIndex + 1] != 0) {
							slotIndex = slotIndex+1>4 ? 4 : slotIndex+1;
							if (previousSlot != slotIndex) {
								playSound(0, 11, false);
							}
						}
						previousSlot = slotIndex;
						int[] pos = itemPosition(slotIndex, 80, levelPositions[selectedSlot<<1], levelPositions[(selectedSlot<<1) + 1]);
						if (levelSlots[selectedSlot*5 + slotIndex] != 0) {
							easeCursorTo(pos[0]+scrollX, pos[1]+scrollY);
						}
						break;
					}
					default :
						break;
				}
				return;
			case 41 :
			case 42 :
				dataOffset = 4;
				// With the bridge down, only two fixed cursor positions are offered.
				if (Unit.disabled) {
					if (isKeyPressed(keyLeft)) {
						playSound(0, 11, false);
						cursorX3 = 83;
						cursorY3 = 182+scrollY;
					} else if (isKeyPressed(keyDown)) {
						playSound(0, 11, false);
						cursorX3 = 150;
						cursorY3 = 182+scrollY;
					}
					break;
				}
				// Animation 5 is started once by fire below. Its end confirms the current level:
				// the group row, then the item list, then a grid entry.
				if (cursor.getAnimation() == 5 && cursor.isFinished()) {
					// Confirming on the group row makes cameraX the chosen group and opens its
					// item list at entry 0.
					if (flagB3) {
						cameraY = cameraX;
						itemIndex = 0;
						selectedSlot2 = 0;
						bulletCount = -1;
						flagB3 = false;
						if (screenId == 42 && stage == 3) {
							frameCounter = 0;
						} else {
							frameCounter = countAvailable();
						}
						Unit.enabled[cameraY] = true;
						playSound(0, 9, false);
						// Only the chosen group of the four stays set in rawData.
						for (int i = 0; i < 4; i++) {
							if (i != cameraY) {
								Unit.enabled[i] = false;
							}
						}
						resetSelections();
						markSelected(0);
						resetPointer();
					} else if (bulletCount == -1) {
						selectedSlot2 = itemIndex;
						frameCounter = countAvailable();

						// Each case leaves exactly one entry of the chosen group selected and
						// marked.
						switch (cameraY) {
							case 0 :
								Unit.spellUnlocked[selectedSlot2] = true;
								Unit.doorFlags[selectedSlot2] = true;
								collisionB[selectedSlot2] = false;
								for (int i = 0; i < Unit.spellUnlocked.length; i++) {
									if (i != selectedSlot2) {
										Unit.spellUnlocked[i] = false;
										Unit.doorFlags[i] = false;
									}
								}
								break;
							case 1 :
								Unit.enemyFlags[selectedSlot2] = true;
								Unit.enabledSlots[selectedSlot2] = true;
								activeFlags[selectedSlot2] = false;
								for (int i = 0; i < Unit.enemyFlags.length; i++) {
									if (i != selectedSlot2) {
										Unit.enemyFlags[i] = false;
										Unit.enabledSlots[i] = false;
									}
								}
								break;
							case 2 :
								Unit.coinFlags[selectedSlot2] = true;
								Unit.enabledPairs[selectedSlot2] = true;
								collisionD[selectedSlot2] = false;
								for (int i = 0; i < Unit.coinFlags.length; i++) {
									if (i != selectedSlot2) {
										Unit.coinFlags[i] = false;
										Unit.enabledPairs[i] = false;
									}
								}
								break;
							case 3 :
								Unit.barracksUnlocked[selectedSlot2] = true;
								Unit.enabledGroups[selectedSlot2] = true;
								collisionE[selectedSlot2] = false;
								for (int i = 0; i < Unit.barracksUnlocked.length; i++) {
									if (i != selectedSlot2) {
										Unit.barracksUnlocked[i] = false;
										Unit.enabledGroups[i] = false;
									}
								}
								break;
						}
						resetPointer();
						playSound(0, 9, false);
					} else {
						pointerPressed(cursorX3, cursorY3-scrollY);
					}
					cursor.setAnimation(0, -1);
				}
				if (cursor.getAnimation() == 0) {
					if (isKeyPressed(keyLeft)) {
						playSound(0, 11, false);
						if (flagB3) {
							cameraX = cameraX-1<0 ? 0 : cameraX-1;
						} else {
							bulletCount = bulletCount-1<-1 ? -1 : bulletCount-1;
						}
					} else if (isKeyPressed(keyDown)) {
						playSound(0, 11, false);
						if (flagB3) {
							cameraX = cameraX+1>3 ? 3 : cameraX+1;
						} else {
							// With frameCounter 0 the clamp keeps bulletCount at -1, so the grid
							// cannot be entered when nothing is available.
							bulletCount = bulletCount+1>frameCounter-1 ? frameCounter-1 : bulletCount+1;
						}
					} else if (isKeyPressed(actionKeyOk)) {
						playSound(0, 11, false);
						if (bulletCount == -1) {
							itemIndex = itemIndex-1<-1 ? -1 : itemIndex-1;

							if (itemIndex == -1) {
								cameraX = cameraY;
								flagB3 = true;
							}
						} else if (frameCounter == 4) {
							// A grid of 4 entries is laid out in rows of 2, so moving up subtracts
							// 2. At the top row it returns to the group row.
							if (bulletCount > 1) {
								bulletCount -= 2;
							} else {
								cameraX = cameraY;
								flagB3 = true;
							}
						} else if (frameCounter == 5) {
							if (bulletCount > 2) {
								bulletCount -= 3;
							} else {
								cameraX = cameraY;
								flagB3 = true;
							}
						} else {
							cameraX = cameraY;
							flagB3 = true;
						}
					} else if (isKeyPressed(actionKeyNext)) {
						playSound(0, 11, false);
						if (flagB3) {
							flagB3 = false;
							itemIndex = 0;
						} else {
							if (bulletCount == -1) {
								itemIndex = itemIndex+1>delayFrames ? delayFrames : itemIndex+1;
							} else {
								if (frameCounter == 4) {
									if (bulletCount < 2) {
										bulletCount += bulletCount == 2 ? 2 : 2;
									}
								} else if (frameCounter == 5) {
									if (bulletCount < 3) {
										bulletCount += bulletCount == 2 ? 2 : 3;
									}
								}
							}
						}
					}
					int cursorX=0;
					int cursorY=0;
					if (flagB3) {
						// Group cells are cellWidth+6 apart, starting at 18. For example, with
						// cellWidth 20 and cameraX 2 the cursor goes to x 80.
						cursorX = 18+cellWidth/2 + cameraX*(cellWidth+6);
						cursorY = 13+cellHeight/2+scrollY;
					} else {
						if (bulletCount == -1) {
							cursorX = 8+cellOffsetX/2;
							cursorY = 48+cellOffsetY/2 + itemIndex*(cellOffsetY-1)+scrollY;
						} else {
							cursorX = tileMap[frameCounter-1][bulletCount];
							cursorY = enemyData[frameCounter-1][bulletCount]-5;
						}
					}
					easeCursorTo(cursorX, cursorY);
					if (isKeyPressed(keyFire) && !paused3) {
						// Confirmation is only allowed on screen 41, or on screen 42 in the listed
						// stage-specific positions.
						if (screenId == 41 || (screenId == 42 && (stage == 3 && cameraX == 3
								|| stage == 4 && itemIndex == 0
								|| stage == 6 && !flagB3 && cameraY == 3 && bulletCount == 0
								))) {
							cursor.setFrame(0);
							cursor.setPosition(cursorX3-scrollX, cursorY3-scrollY);
							cursor.setAnimation(5, 1);
							cursorSprite.setAnimation(3, 1);
						}
					}
				}
				break;
			case 43 :
			case 44 :
				dataOffset = 4;
				// soundEnabled marks the options row as active. menuState -1 means the cursor has
				// returned to the saved anchor.
				if (soundEnabled) {
					if (isKeyPressed(keyLeft)) {
						menuState = menuState-1<0 ? 0 : menuState-1;
					} else if (isKeyPressed(keyDown)) {
						menuState = menuState+1>Unit.routes.length-1 ? Unit.routes.length-1 : menuState+1;
					} else if (isKeyPressed(actionKeyOk)) {
						menuState = 0;
						cursorX3 = homeX;
						cursorY3 = fireCount;
					} else if (isKeyPressed(actionKeyNext)) {
						menuState = -1;
						cursorX3 = anchorX;
						cursorY3 = anchorY;
					} else if (isKeyPressed(keyFire)) {
						if (soundEnabled && menuState != -1) {
							pointerPressed(cursorX3-scrollX, cursorY3-scrollY);
							soundEnabled = false;
							cursorX3 = anchorX;
							cursorY3 = anchorY;
						}
						clearKeyStates();
					}
					if (menuState != -1) {
						// Options are 13 px apart, starting at homeX.
						cursorX3 = homeX+menuState*13;
						cursorY3 = fireCount;
					}
				} else {
					// Remembers the position before this move so moveSelection can restore it.
					comboCount = columnIndex;
					hitCount2 = livesLeft;

					if (isKeyPressed(keyLeft)) {
						moveSelection(0);
					} else if (isKeyPressed(keyDown)) {
						moveSelection(1);
					} else if (isKeyPressed(actionKeyOk)) {
						moveSelection(2);
					} else if (isKeyPressed(actionKeyNext)) {
						moveSelection(3);
					}
					Unit actor = actors[columnIndex*10+livesLeft];
					Sprite actorSprite = actor.animator.getSprite();
					if (actor.kind2 == 10 && Unit.freezeCount > 0) {
						int cursorX = Unit.itemCounts[(Unit.freezeCount-1)<<1];
						int cursorY = Unit.itemCounts[((Unit.freezeCount-1)<<1) + 1];
						easeCursorTo(cursorX, cursorY);
						scrollToward(cursorX, cursorY, 292, 220);
					} else if (actor.kind2 == 11 && Unit.boxIndex > 0) {
						int cursorX = 0;
						int cursorY = 0;
						for (int i = Unit.boxIndex-1; i >= 0; i--) {
							// Aims at the highest-index target whose state is 0. In mode 25, or
							// when no such target exists, it aims at the actor's centre.
							if (Unit.boxUsed[i] == 0 && mode != 25) {
								cursorX = Unit.routes2[0][i<<1] + 7;
								cursorY = Unit.routes2[0][(i<<1) + 1] + 7;
								break;
							} else {
								cursorX = actor.posX;
								cursorY = actor.posY + actorSprite.getOffsetY(0) + actorSprite.getFrameHeight(0)/2;
							}
						}
						easeCursorTo(cursorX, cursorY);
						scrollToward(cursorX, cursorY, 292, 220);
					} else {
						int cursorX = actor.posX;
						int cursorY = actor.posY + actorSprite.getOffsetY(0) + actorSprite.getFrameHeight(0)/2;
						easeCursorTo(cursorX, cursorY);
						scrollToward(cursorX, cursorY, 292, 220);
					}
					// While mode is not -1 the cursor drags, and fire releases it and ends the
					// drag.
					if (mode != -1) {
						cursorSprite.setAnimation(1, -1);
						pointerDragged(cursorX3, cursorY3);
						if (isKeyPressed(keyFire) && !paused3) {
							cursorSprite.setAnimation(2, 1);
							mode = -1;
							pointerReleased(cursorX3, cursorY3);
							clearKeyStates();
						}
					} else {
						if (isKeyPressed(keyFire) && !paused3) {
							cursorSprite.setAnimation(3, 1);
							pointerPressed(cursorX3, cursorY3);
						}
					}
				}
				break;
		}
	}

	private void updatePanels() {
		if (isInputBlocked()) {
			return;
		}
		if (mode != 23 && mode != 25) {
			cursorSprite.update(frameDelta);
			// Animation 0 is the resting cursor and is not advanced.
			if (cursor.getAnimation() != 0) {
				cursor.update(frameDelta);
				cursor.draw();
			}
			// After a one-shot animation ends, the looping animation 0 resumes.
			if (cursorSprite.isFinished()) {
				cursorSprite.setAnimation(0, -1);
			}
			cursorSprite.setPosition(cursorX3 - scrollX, cursorY3 - scrollY);
			cursorSprite.draw();
		}
	}

	/**
	 * Moves the cursor one step toward the target on each axis. The step is the remaining distance
	 * divided by dataOffset, but never less than 4, and it is clamped so it never overshoots. For
	 * example, with dataOffset 4, a 100 px gap gives a 25 px step and a 10 px gap gives 4. paused3
	 * stays true until both axes sit on the target, and callers ignore move and fire keys while it
	 * is true.
	 */
	private static void easeCursorTo(int targetX, int targetY) {

		int dx = Math.abs(cursorX3 - targetX) / dataOffset < 4 ? 4 : Math.abs(cursorX3 - targetX) / dataOffset;
		int dy = Math.abs(cursorY3 - targetY) / dataOffset < 4 ? 4 : Math.abs(cursorY3 - targetY) / dataOffset;
		paused3 = false;
		if (cursorX3 > targetX) {
			cursorX3 = cursorX3 - dx < targetX ? targetX : cursorX3 - dx;
			paused3 = true;
		} else if (cursorX3 < targetX) {
			cursorX3 = cursorX3 + dx > targetX ? targetX : cursorX3 + dx;
			paused3 = true;
		}
		if (cursorY3 > targetY) {
			cursorY3 = cursorY3 - dy < targetY ? targetY : cursorY3 - dy;
			paused3 = true;
		} else if (cursorY3 < targetY) {
			cursorY3 = cursorY3 + dy > targetY ? targetY : cursorY3 + dy;
			paused3 = true;
		}
	}

	/**
	 * Any true condition suppresses cursor input and panel updates for this frame.
	 */
	private static boolean isInputBlocked() {
		if (cutsceneDone2 || gameMode == 3 || gameMode == 1 || gameMode == 9
				|| (screenId == 44 && stage == 1) || (screenId == 43 && gameMode == 8) || (screenId == 43 && debugMode)
				|| cursorMoving || fullscreen || stage == 1 || (comboTimer > 0 && comboTimer < 10)
				|| (screenId == 44 && stage == 17)
				|| (screenId == 13 && battleTick == 1 && gameMode2 == 1)
				|| (screenId == 13 && battleTick == 2)
				|| (screenId == 41 && gameOver)
				|| gameMode == 6) {

			return true;
		}

		return false;
	}

	static void saveCursorAnchor() {
		// Records where the cursor returns to after leaving the options row.
		if (Unit.routes != null && Unit.difficulty2 == -1) {
			anchorX = cursorX3;
			anchorY = cursorY3;
			soundEnabled = true;
		}
	}

	private static void resetMenuState() {
		cameraX = 0;
		cameraY = 0;
		itemIndex = 0;
		selectedSlot2 = 0;
		delayFrames = 0;
		bulletCount = -1;
		// Must run after cameraY and selectedSlot2 are reset, because the count reads them through
		// currentSlotKind().
		frameCounter = countAvailable();
		flagB3 = true;
	}

	private static int currentSlotKind() {
		int kind = -1;
		if (cameraY == 0) {
			kind = selectedSlot2 + 5;
		} else if (cameraY == 1) {
			kind = 22;
		} else if (cameraY == 2) {
			if (selectedSlot2 == 0) {
				kind = 4;
			} else {
				kind = 10;
			}
		} else if (cameraY == 3) {
			if (selectedSlot2 == 0) {
				kind = 11;
			} else if (selectedSlot2 == 1) {
				kind = 3;
			} else if (selectedSlot2 == 2) {
				kind = 16;
			}
		}
		return kind;
	}

	static void setPendingText(int x, int y, String text) {
		// The first argument is passed on as the kind and the second as the grid index, with -1 as
		// the slot.
		setPendingTextIfMatch(x, y, -1, text);
	}

	static void setPendingTextIfMatch(int kind, int index, int slot, String text) {
		// Text is only taken when the cursor rests exactly on grid entry index, using the same
		// position formula as the grid cursor. frameCounter must be at least 1 here. A kind of -1
		// matches any slot kind. For kind 22, the slot must also equal selectedSlot2.
		if (cursorX3 == tileMap[frameCounter-1][index] && cursorY3 == enemyData[frameCounter-1][index]-5) {
			int current = currentSlotKind();
			if (kind != -1 && current == 22 && slot != selectedSlot2) {
				return;
			}
			if (kind != -1 && current != kind) {
				return;
			}
			currentResource = text;
		}
	}

	// Position of the entry among those not yet completed.
	static int availableIndex(int index) {
		int result = index;
		for (int i = 0; i < index; i++) {
			if (flags[i]) {
				result--;
			}
		}
		return result;
	}

	/**
	 * Clears flags, then counts entries of the current kind that are not yet complete, marking
	 * completed ones in flags by listIndex. For kinds 22 and 11, only the first matching actor
	 * decides, giving 0 when complete and 1 otherwise. Kind 16 comes from Actor.specialCount().
	 */
	static int countAvailable() {
		int kind = currentSlotKind();
		for (int i = 0; i < flags.length; i++) {
			flags[i] = false;
		}
		if (kind == 16) {
			return Unit.countBlockedSlots();
		} else {
			int count = 0;
			int done = 0;
			for (Unit actor = Unit.slots[1]; actor != null; actor = actor.nextUnit) {
				if (actor.kind2 == kind) {
					if (kind == 22) {
						if (actor.boxKind == selectedSlot2) {
							return actor.index >= actor.lastQueued ? 0 : 1;
						}
					} else {
						if (kind == 11) {
							return actor.index >= actor.lastQueued ? 0 : 1;
						}
						flags[actor.slotIndex] = actor.index >= actor.lastQueued;
						if (flags[actor.slotIndex]) {
							done++;
						}
						count++;
					}
				}
			}
			return count-done;
		}
	}

	/**
	 * Both arguments are ignored, and scroll always returns to the origin.
	 */
	private static void resetScroll(int unusedX, int unusedY) {
		scrollX = 0;
		scrollY = 0;
	}

	/**
	 * Scrolls only when the cursor leaves the window 58..117 horizontally or 68..136 vertically in
	 * screen space. The step is distance divided by dataOffset, but at least 8. Scroll is kept
	 * within 0..limitW-176 and 0..limitH-205, so a limitW of 292 allows scrollX up to 116, and a
	 * limitH of 205 never scrolls vertically.
	 */
	private static void scrollToward(int targetX, int targetY, int limitW, int limitH) {
		int dx = Math.abs(cursorX3 - targetX) / dataOffset < 8 ? 8 : Math.abs(cursorX3 - targetX) / dataOffset;
		int dy = Math.abs(cursorY3 - targetY) / dataOffset < 8 ? 8 : Math.abs(cursorY3 - targetY) / dataOffset;
		if (cursorX3 - scrollX < 58) {
			scrollX = scrollX - dx < 0 ? 0 : scrollX - dx;
		}
		if (cursorX3 - scrollX > 117) {
			scrollX = scrollX + dx > limitW - 176 ? limitW - 176 : scrollX + dx;
		}
		if (cursorY3 - scrollY < 68) {
			scrollY = scrollY - dy < 0 ? 0 : scrollY - dy;
		}
		if (cursorY3 - scrollY > 136) {
			scrollY = scrollY + dy > limitH - 205 ? limitH - 205 : scrollY + dy;
		}
	}

	private static void initItems() {
		actors = null;
		// 4 columns of 10 entries, indexed column*10+row.
		actors = new Unit[40];
		itemCounts = new int[4];
		itemCursor = 0;
		columnIndex = 0;
		livesLeft = 0;
	}

	/**
	 * levelData[selectedSlot] lists, in insertion order, the column of each accepted item. Other
	 * kinds are ignored and use no entry. Each column owns 10 array slots starting at column*10,
	 * and only 10 fit before the next column's range.
	 */
	private static void addItem(int kind, Unit actor) {
		switch (kind) {
			case 4 :
			case 5 :
			case 6 :
			case 7 :
			case 8 :
			case 9 :
			case 10 :
			case 11 :
			case 12 :
			case 16 :
				int column = levelData[selectedSlot][itemCursor++];
				int slot = column * 10;
				actors[slot + itemCounts[column]++] = actor;
				if (kind == 12) {
					columnIndex = column;
				}
				break;
		}
	}

	/**
	 * Orders entries by x, ascending. A pair with a null on either side is left alone, so entries
	 * never move past an empty slot. Afterwards the row is placed on the type 12 entry of the
	 * current column.
	 */
	private static void sortItemsByY() {
		Unit[] container = actors;
		int length = 40;
		Unit[] arr = container;
		int mod = 0;
		Unit actor = null;
		boolean flag = true;
		while (flag) {
			flag = false;
			mod++;
			for (int i = 0; i < length - mod; i++) {
				if (arr[i] == null || arr[i+1] == null) {
					continue;
				}
				if (arr[i].posX <= arr[i+1].posX) {
					continue;
				}
				actor = arr[i];
				arr[i] = arr[i+1];
				arr[i+1] = actor;
				flag = true;
			}
		}
		int start = columnIndex*10;
		int end = start+itemCounts[columnIndex];
		for (int i = start; i < end; i++) {
			actor = actors[i];
			if (actor == null) continue;
			if (actor.kind2 == 12) {
				livesLeft = i-start;
				break;
			}
		}
	}

	private static boolean isCurrentSelectable() {
		return isSelectable(columnIndex, livesLeft);
	}

	// True when the entry has to be skipped by the selection cursor.
	private static boolean isSelectable(int column, int row) {
		Unit actor = actors[column*10+row];
		if (actor == null || actor.groupIndex == -1 || actor.index < 0) {
			return true;
		} else {
			if (mode == 2 && actor.kind2 != 5 && actor.kind2 != 7 && actor.kind2 != 6
					&& actor.kind2 != 8 && actor.kind2 != 9) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Direction 0 and 1 move within the column, and 2 and 3 move to the previous or next column
	 * among 0..3. Entries for which isSelectable is true are skipped. If nothing usable is found,
	 * the position saved in comboCount and hitCount2 is restored.
	 */
	private static void moveSelection(int direction) {
		switch (direction) {
			case 0 :
				livesLeft = livesLeft-1<0 ? 0 : livesLeft-1;
				while (isCurrentSelectable()) {
					livesLeft--;
					if (livesLeft < 0) {
						livesLeft = hitCount2;
						break;
					}
				}
				break;
			case 1 :
				livesLeft = livesLeft+1>itemCounts[columnIndex]-1 ? itemCounts[columnIndex]-1 : livesLeft+1;
				while (isCurrentSelectable()) {
					livesLeft++;
					if (livesLeft > itemCounts[columnIndex]-1) {
						livesLeft = hitCount2;
						break;
					}
				}
				break;
			case 2 :
				columnIndex = columnIndex-1<0 ? 0 : columnIndex-1;
				while (isCurrentSelectable()) {
					livesLeft = findSelectableInRow(livesLeft);
					if (livesLeft < 0) {
						if (columnIndex > 0) {
							livesLeft = hitCount2;
							// Keeps moving left while a column has no usable entry.
							moveSelection(2);
						} else {
							columnIndex = comboCount;
							livesLeft = hitCount2;
							break;
						}
					}
				}
				break;
			case 3 :
				columnIndex = columnIndex+1>3 ? 3 : columnIndex+1;
				while (isCurrentSelectable()) {
					livesLeft = findSelectableInRow(livesLeft);
					if (livesLeft < 0) {
						if (columnIndex < 3) {
							livesLeft = hitCount2;
							moveSelection(3);
						} else {
							columnIndex = comboCount;
							livesLeft = hitCount2;
							break;
						}
					}
				}
				break;
		}
	}

	/**
	 * Looks for a usable row at or below start first, then above it. Returns -1 when the column
	 * has none.
	 */
	private static int findSelectableInRow(int start) {
		int start2 = start;
		while (start >= 0 && isSelectable(columnIndex, start)) {
			start--;
		}
		if (start != -1) {
			return start;
		} else {
			start = start2;
			while (start < itemCounts[columnIndex] && isSelectable(columnIndex, start)) {
				start++;
			}
			if (start < itemCounts[columnIndex]) {
				return start;
			} else {
				return -1;
			}
		}
	}

	/**
	 * On screens 41..44 this is true unless cutsceneDone2 is set and fewer than 1000 ms have
	 * passed since startTime.
	 */
	private static boolean isIdleExpired() {
		if (screenId >= 41 && screenId <= 44) {
			if (cutsceneDone2) {
				if (System.currentTimeMillis()-startTime > 1000) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * keys packs two key codes, the first in the low 16 bits and the second above them. The second
	 * is only checked when the shifted value is positive. For example, (5<<16)|3 is pressed when
	 * either 3 or 5 was pressed.
	 */
	public static boolean isKeyPressed(int keys) {
		int key1 = keys & 0xFFFF;
		int key2;
		if ((key2 = keys >> 16) > 0) {
			if (isKeyPressedOnce(key1) || isKeyPressedOnce(key2)) {
				return true;
			} else {
				return false;
			}
		} else {
			return isKeyPressedOnce(key1);
		}
	}

	public static boolean isKeyHeld(int keys) {
		int key1 = keys & 0xFFFF;
		int key2;
		if ((key2 = keys >> 16) > 0) {
			if (isKeyHeld2(key1) || isKeyHeld2(key2)) {
				return true;
			} else {
				return false;
			}
		} else {
			return isKeyHeld2(key1);
		}
	}

}
