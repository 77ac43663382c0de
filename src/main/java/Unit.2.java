/**
 * 单位类，按层以双向链表管理所有单位
 */
final class Unit {
	static Unit slots[] = new Unit[4];
	public static int scrollX2;
	public static int[] boardCells = new int[4];
	private boolean active3;
	private int labelOffsetY;

	private static int bufferCapacity;
	private static int bufferSize;
	static Unit headNode;
	static Unit first;
	static Unit current;
	static Unit headC;
	private Unit owner;

	static Unit captive;
	static Unit pool[];
	static int touchItemIndex;
	static boolean allowRoutes;
	static int scoreBuffer[] = new int[40];
	Unit next;
	boolean effectEnabled;

	private int attackDelay = 0;
	static int counters[] = new int[5];
	static boolean done2[] = new boolean[5];
	static int hotspots[][];
	public static boolean pickerOpen;
	private static int slotGrid[][] = new int[8][3];
	static int boxIndex = 0;
	public static boolean[] spellUnlocked;
	public static boolean[] enemyFlags;
	public static boolean[] coinFlags;
	public static boolean[] extraVisible;
	public static boolean[] barracksUnlocked;

	int index;
	int lastQueued;
	int count;
	static boolean fired;
	static String label;
	int rank;
	private boolean attacked;
	int ammo;
	Unit nextUnit;
	private Unit prev;
	private Unit partner;
	int boxKind;
	int groupIndex = -1;
	int kind2;

	int posX;
	int posY;	

	int damage;	
	int armor;
	private int sortKey;
	int behaviorCode;
	Sprite2 animator;
	private Sprite2 childA;
	private Sprite2 childB;
	private Sprite2 childC;
	// 成对存放：行为码、是否闪烁
	private static int activeKeys[];
	int action;
	int mode;

	private int action2;
	private int deathCount;
	boolean dead2;
	private static int costTable[][];
	
	static void updateActors() {
		bufferCapacity = 0;
		bufferSize = 0;
		
		for (int i = 0; i < 4; i++) {
			int layer = i;
			Unit u = slots[layer];
			
			if (GameCanvas.screenId != 41 && GameCanvas.screenId != 42) {
				if (GameCanvas.drawPass > 0) {
					for (; u != null; u = u.nextUnit) {
						if (GameCanvas.drawPass == 1) {
							switch (u.kind2) {
							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
							case 8:
							case 9:
							case 10:
							case 11:
							case 22:
								u.damage = u.armor;
								break;
							default:
								break;
							}
						}
						boolean flashed = false;
						if (activeKeys[0] != 0) {
							switch (u.kind2) {
							case 5:
							case 6:
							case 7:
							case 8:
							case 9:
								for (int j = 0; j < 2; j++) {
									// flashTargets holds two pairs here: entries 0 and 2 are
									// behavior codes, and entries 1 and 3 are flash flags. A
									// flashed unit is painted through effect 11 and skips its
									// normal render for this frame.
									if (u.behaviorCode == activeKeys[j << 1] && activeKeys[(j << 1) + 1] == 1 && u.index >= 0) {
										GameCanvas.enableFlag(11);
										GameCanvas.setEffectParam(11, 1, 120);
										GameCanvas.setEffectParam(11, 2, 1000);
										u.animator.setPosition(u.posX - GameCanvas.scrollX, u.posY - GameCanvas.scrollY);
										u.animator.draw();
										GameCanvas.disableFlag(11);
										flashed = true;
									}
								}
								break;
							default:
								break;
							}
						}
						// Only units with damage of at least 0 are drawn here. Units left at -1
						// are drawn by tickTimers instead.
						if (!flashed && u.damage >= 0 && (u.index >= 0 || u.kind2 == 11)) {
							u.render();
							u.update();
							if (u.kind2 == 9 && u.next != null) {
								u.next.update();
								if (u.ammo >= 0 && u.next.mode == 2) {
									GameCanvas.sprites[41].drawFrame(GameCanvas.screenGraphics, 2, u.posX - GameCanvas.scrollX, u.posY - GameCanvas.scrollY, 0);
									// Frame is ammo plus 3, so an ammo of 0 draws frame 3.
									GameCanvas.sprites[41].drawFrame(GameCanvas.screenGraphics, u.ammo + 3, u.posX - GameCanvas.scrollX, u.posY - GameCanvas.scrollY, 0);
								}
							}
						}
						switch (u.kind2) {
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
							// A deathAnimDelay of 1 plays the childC overlay each frame until it
							// finishes, then clears the delay.
							if (1 == u.attackDelay && captive == null && u.effectEnabled) {
								u.childC.setPosition(u.posX - GameCanvas.scrollX, u.posY - GameCanvas.scrollY);
								u.childC.draw();
								if (u.childC.isFinished()) {
									u.attackDelay = 0;
								}
							}
							break;
						default:
							break;
						}
					}
				}
			} else {
				for (; u != null; u = u.nextUnit) {
					switch (u.kind2) {
					case 3:
						if (barracksUnlocked[1])
							u.render();
						break;

					case 4:
						if (coinFlags[0])
							u.render();
						break;

					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
						if (spellUnlocked[u.kind2 - 5])
							u.render();
						break;

					case 10:
						if (coinFlags[1])
							u.render();
						break;

					case 11:
						if (barracksUnlocked[0]) {
							Unit u2 = u;
							int x = GameCanvas.tileMap[0][0];
							int y = GameCanvas.enemyData[0][0] - GameCanvas.scrollY;
							if (u2.index == -1) {
								GameCanvas.sprites[32].drawFrame(GameCanvas.screenGraphics, 3, x - 12, y - 20, 0);
							} else if (u2.index >= u2.lastQueued) {
								break;
							} else {
								// Centers boxIndex icons spaced 12 apart. For example, x=100 and
								// boxIndex=3 gives 76, so the icons are drawn at 76, 88 and 100.
								int startX = x - (boxIndex - 1) * 12 / 2 - 12;
								for (int i2 = 0; i2 < boxIndex; i2++) {
									GameCanvas.sprites[32].drawFrame(GameCanvas.screenGraphics, 0, startX + i2 * 12, y - 20, 0);
								}
							}
							// For example, index -1 gives 415 and index 0 gives 417. The bubble is
							// prepared with the next id.
							int bottombar2 = 415 + ((u2.index + 1) << 1);
							parseCode(bottombar2 + 1);
							u2.drawBubble(x, y, 3, bottombar2);
						}	
						break;

					case 16:
						if (barracksUnlocked[2]) {
							int cost = 0;
							int[][] hotspots = Unit.hotspots;
							for (int c = 0; c < hotspots.length; c++) {
								int price = 0;
								// Level column into costTable: counter 0 maps to 0, and counters 2
								// or 3 map to 1.
								int lv = -1;
								if (Unit.counters[hotspots[c][0]] == 0) {
									lv = 0;
								} else if (Unit.counters[hotspots[c][0]] == 3 || Unit.counters[hotspots[c][0]] == 2) {
									lv = 1;
								}
								// Kind 4 is maxed at counter 2, every other kind at 5. A maxed
								// hotspot has price 0.
								int maxLv = hotspots[c][0] == 4 ? 2 : 5;
								boolean maxed = Unit.counters[hotspots[c][0]] == maxLv;
								if (!maxed) {
									price = costTable[hotspots[c][0]][lv];
								}
								boolean have = hotspots[c][1] > 0;
								// Sprite frame is kind times 6 plus the flag. For example, kind 2
								// with flag 1 gives frame 13.
								int index = hotspots[c][0] * 6 + hotspots[c][1];
								boolean mark = Unit.counters[hotspots[c][0]] == 0 || Unit.counters[hotspots[c][0]] == 3 || (Unit.counters[hotspots[c][0]] == 2 && done2[hotspots[c][0]]);
								if (!GameCanvas.flags[c]) {
									int mapIndex = GameCanvas.availableIndex(c);
									final int x = GameCanvas.tileMap[GameCanvas.frameCounter - 1][mapIndex];
									final int y = GameCanvas.enemyData[GameCanvas.frameCounter - 1][mapIndex] - GameCanvas.scrollY;
									if (GameCanvas.bulletCount == mapIndex)
										cost = price;
									GameCanvas.sprites[29].drawFrame(GameCanvas.screenGraphics, index, x, y - 10, 0);
									if (!maxed && mark)
										GameCanvas.sprites[165].drawString(GameCanvas.screenGraphics, GameCanvas.formatMoney(price), x, y + 10, 3);
									// 闪烁提示可升级
									if (!maxed && mark && GameCanvas.ballX >= price && Unit.counters[hotspots[c][0]] != 0) {
										// Bit 1024 of the clock switches the frame about once a
										// second.
										if ((System.currentTimeMillis() & 1024) != 0) {
											GameCanvas.sprites[25].drawFrame(GameCanvas.screenGraphics, 53, x + 12, y - 24, 0);
										} else {
											GameCanvas.sprites[25].drawFrame(GameCanvas.screenGraphics, 54, x + 12, y - 24, 0);
										}
									}
									if (GameCanvas.ballX >= price) {
										int msgid2;
										// Kind 4 always uses 461. Otherwise the id is 445 + kind*4
										// + lv*2, for example kind 1 at lv 1 gives 451.
										msgid2 = hotspots[c][0] == 4 ? 461 : (445 + hotspots[c][0] * (hotspots[c][0] == 4 ? 0 : 4) + (lv << 1));

										String s2 = have ? GameCanvas.getText(139) : GameCanvas.getText(140);
										String msg2 = GameCanvas.getText(msgid2) + "\n" + s2;
										GameCanvas.setPendingText(-1, mapIndex, msg2);
									} else {
										GameCanvas.setPendingText(-1, mapIndex, GameCanvas.getText(477));
									}
								}
							}
							// A mapWidth of -1 means no hotspot is selected. The fired flag blocks
							// a repeat.
							if (GameCanvas.isKeyPressed(GameCanvas.keyFire) && GameCanvas.bulletCount != -1 && !GameCanvas.popupVisible && !fired && GameCanvas.ballX >= cost) {
								// Falls back to hotspot 0 when no unmarked hotspot matches the
								// selection.
								int select = 0;
								for (int i2 = 0; i2 < hotspots.length; i2++) {
									if (!GameCanvas.flags[i2]) {
										select = GameCanvas.availableIndex(i2);
										if (GameCanvas.bulletCount == select) {
											select = i2;
											break;
										}
									}
								}
								GameCanvas.playSoundEffect(20);
								beginSelection(null, true, hotspots[select][0]);
							}
						}
						break;

					case 22:
						if (enemyFlags[u.boxKind])
							u.render();
						break;

					default:
						break;
					}
				}
			}
			if (GameCanvas.drawPass > 0) {
				for (Unit v = slots[layer]; v != null; v = v.nextUnit) {
					// Hotspots are drawn after every unit in the layer. In states 41 and 42 they
					// are always drawn.
					if (v.kind2 == 16 && (pickerOpen && v.action == 16 || GameCanvas.screenId == 41 || GameCanvas.screenId == 42)) {
						drawSlotIcons(v.posX, v.posY, hotspots);
					}
				}
			}
		}
	}

	static void tickTimers() {
		if (GameCanvas.screenId != 41 && GameCanvas.screenId != 42 && GameCanvas.drawPass > 0) {
			// The background goes to bgGraphics before any unit is drawn.
			if (GameCanvas.sprites[17 + GameCanvas.selectedSlot] != null) {
				GameCanvas.sprites[17 + GameCanvas.selectedSlot].drawFrame(GameCanvas.backGraphics, 0, 0, 0, 0);
			}
			for (int i = 0; i < 4; i++) {
				for (Unit u = slots[i]; u != null; u = u.nextUnit) {
					switch (u.kind2) {
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
						u.damage = u.armor;
						break;
					default:
						break;
					}
					// Only units whose damage is still -1 are drawn here.
					if (u.damage == -1 && (u.index >= 0 || u.kind2 == 11)) {
						u.render();
					}
				}
			}
		}
	}

	static void clearAll() {
		for (int i = 0; i < 4; i++) {
			int layer = i;
			// Each unlink moves the layer head to the next unit, so this loop ends once the layer
			// is empty.
			while (slots[layer] != null) {
				slots[layer].unlink();
			}
		}
	}

	// 按排序键插入到指定层的链表
	private static void insert(Unit u, int idx) {
		// Keeps each layer list sorted by ascending sort key. A new unit goes before the first
		// unit whose key is greater or equal, so among equal keys the newest comes first.
		u.groupIndex = idx;
		u.sortKey = u.sortKey();
		Unit iPre = null;
		Unit v;
		for (v = slots[idx]; v != null && u.sortKey > v.sortKey(); v = v.nextUnit)
			iPre = v;

		u.prev = iPre;
		u.nextUnit = v;
		if (iPre == null)
			slots[idx] = u;
		else
			iPre.nextUnit = u;
		if (v != null)
			v.prev = u;
	}

	/**
	 * Call only while linked. A head unit is found through groupIndex, which is -1 after
	 * unlinking.
	 */
	final void unlink() {
		if (prev != null)
			prev.nextUnit = nextUnit;
		else
			slots[groupIndex] = nextUnit;
		if (nextUnit != null)
			nextUnit.prev = prev;

		groupIndex = -1;
		nextUnit = null;
		prev = null;
	}

	public static int getSpriteIndex(int type, int[] param) {
		int image = -1;
		switch (type) {

		case 1:
			image = Config.typeA[param[6]];
			break;

		case 2:
			// Type 2 needs param[3] of at least 201 to index typeB.
			image = ItemTable.itemSprites[param[3] - 201];
			break;

		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
			image = Config.costs[type];
			break;

		case 11:
			image = Config.typeC[param[6]];
			break;

		case 21:
			image = Config.typeD[param[6]];
			break;

		case 22:
			image = Config.typeE[param[6]];
			break;

		case 23:
			image = 31;
			break;

		case 24:
			image = Config.typeF[param[6]];
			break;

		case 25:
			image = 32;
			break;

		case 26:
			image = 161;
			break;

		// Unknown types return -1.
		default:
			break;
		}
		return image;
	}

	private void configureMoves() {

		int animA = -1, animB = -1;
		active3 = true;
		switch (action2) {
		case 5:
			animA = (mode == 2 ? 9 : 0);
			animB = 0;
			break;
		case 6:
			animA = (mode == 2 ? 10 : 1);
			animB = 2;
			break;
		case 7:
			if (mode == 2) {
				if (dead2)
					animA = 11;
				else
					animA = 15;
			} else
				animA = 2;
			animB = 1;
			break;
		case 8:
			if (mode == 2) {
				if (dead2)
					animA = 12;
				else
					animA = 16;
			} else
				animA = 3;
			animB = 3;
			break;
		case 9:
			animA = (mode == 2 ? 13 : 4);
			animB = 4;
			break;
		default:
			// Outside actions 5 to 9 both animations stay at -1.
			active3 = false;
			break;
		}
		if (action == 11) {
			animA = 14;
		} else if ((action == 13 || action == 14) && attacked)
			animA = 5;
		// A partner with a lower deathCount switches this unit to animation 7. With an equal
		// deathCount the partner is synced to the same animation.
		if (partner != null && deathCount >= 0 && !attacked) {
			if (deathCount > partner.deathCount)
				animA = 7;
			else if (deathCount == partner.deathCount) {
				if (action != 11)
					partner.childA.setAnimation(animA, -1);
			}
		}

		childA.setAnimation(animA, -1);
		childB.setAnimation(animB, -1);
		childC.setAnimation(9, -1);

		// Draw depth is -65, or -50 when the current frame appears in Config.frameIds. The first
		// match ends the method.
		labelOffsetY = -65;
		if (action != 11) {
			int currentFrame = animator.getFrame();
			for (int i = 0; i < Config.frameIds.length; i++) {
				if (Config.frameIds[i] == currentFrame) {
					labelOffsetY = -50;
					return;
				}
			}
		}
	}

	
}
