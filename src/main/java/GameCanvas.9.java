import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every instance shares one game.
 */
public final class GameCanvas extends Canvas implements Drawable, Updatable, Tickable, Runnable {
    static int scrollX;
    static int scrollY;
    private static Sprite2 mainSheet;
    private static Sprite2 extraSheet;
    static boolean soundEnabled;
    static int frameCounter;
    private static Unit[] actors;
    private static int[] indexTable;
    private static int[][] pointTable;
    static int mode;
    public static int keyFire;
    private static int[] starPosA;
    private static int[] starPosB;
    private static int[] badgePos;
    static int[] tileIds;
    static int[][] tileMap;
    static int[][] levelData;
    public static int screenId;
    private static int[] menuLayout;
    private static int[] mainMenuItems;
    private static int[] altMenuItems;
    private static int[] optionLayout;
    static int[] spawnTable;
    private static int[] activeLayout;
    private static int nextScreen;
    private static String messageText;
    private static int[] timings;
    private static int[] offsetsX;
    private static int[] offsetsY;
    private static int[] frameSteps;
    private static int pendingAction;
    public static int currentLevel2;
    public static int[][] bestScores2;
    private static byte[] saveData;
    private static Image backBuffer;
    static Graphics backGraphics;
    static boolean firstFrame;
    static int gravityX;
    static int enemyCount;
    static int rowWidth;
    static int bossCount;
    static int ballX;
    static int ballY;
    static int combo;
    static int collectCount;
    static int gravity;
    static boolean dirty3;
    private static int bestTime;
    private static int animTimer;
    private static int dashCooldown;
    private static int scoreY;
    private static int climbTimer;
    private static int introOffset;
    private static int airTime;
    private static long archiveSeed;
    private static int fallTimer;
    private static int landTimer;
    static boolean bossActive;
    static int bossHealth;
    static boolean bossDefeated;
    private static int actionTimer;
    private static int bossPhaseTimer;
    static int stageCount;
    static int panelX;
    private static int progress;
    private static int progressTarget;
    private static boolean actionCode;
    private static boolean exitRequested;
    private static int gameMode4;
    static int currentMode;
    private static boolean paused;
    private static int infoIndex;
    private static boolean flagH;
    public static boolean isBusy;
    private static boolean[] keyStates;
    private static boolean[] keyPressed;
    private static boolean[] flagsE;
    private static boolean alive;
    private static boolean creditsDone;
    private static Unit focusActor;
    public static boolean gameOver2;
    public static boolean debugMode2;
    static int selectedSlot;
    static int currentLevel;
    private static Unit selectedActor;
    private static int musicVolume;
    static boolean busy;
    private static int choiceCount;
    private static int choiceIndex;
    static boolean cutsceneDone2;
    private static boolean helpOn;
    private static boolean deadFlag;
    private static boolean[] buttonHeld2;
    private static int hintTimer;
    private static int animPhase;
    private static int hintCount2;
    static int hintLimit;
    private static int sequenceProgress;
    private static boolean countdownDone;
    private static int blinkCount2;
    private static boolean scoreOn;
    private static int bounceOffset;
    private static boolean hasMoved;
    private static int angleIndex;
    private static int[] angleBuffer;
    private static int baseTimer;
    private static int checkpoint;
    public static boolean paused2;
    public static Sprite[] sprites;
    static int gameMode2;
    static int cameraUp;
    public static Graphics screenGraphics = null;
    private static Display display;
    static int frameDelta;
    private static int animFrame;
    private static String languageCode = "FR";

    /**
     * Draws one frame to screenGraphics. It either renders the static layer once, or draws the
     * background, actors, the HUD for the current mode and then the hint overlay.
     */
    private void drawScreen() {
        setClipRect(0, 0, 176, 205);
        // On the first frame of screens 43 and 44 the static layer is drawn once into the back
        // buffer, and the method returns without drawing anything else that frame. Later frames
        // only blit that buffer.
        if (firstFrame && (screenId == 43 || screenId == 44)) {
            GameCanvas self = this;
            if (backBuffer == null) {
                // The buffer is created once and reused. At 292x220 it is larger than the 176x205
                // screen clip, which leaves room to scroll across it.
                backBuffer = Image.createImage(292, 220);
            }
            // Scroll is zeroed before and after the static render, so the layer is drawn at the
            // buffer origin and play starts unscrolled.
            resetScroll(0, 0);
            // backGraphics is non-null only while drawStatic runs. Resetting the target to null
            // and then to screenGraphics sends every later draw back to the screen.
            setCurrentGraphics(backGraphics = backBuffer.getGraphics());
            Unit.tickTimers();
            backGraphics = null;
            setCurrentGraphics((Graphics) null);
            setCurrentGraphics(screenGraphics);
            resetScroll(0, 0);
            firstFrame = false;
            // The selected slot's sprite and, except in gameMode2 1, sprites 108-111 and 116 are
            // released once the static layer holds their pixels.
            if (sprites[15 + selectedSlot] != null) {
                sprites[15 + selectedSlot].release();
                sprites[15 + selectedSlot] = null;
            }
            if (gameMode2 != 1) {
                if (sprites[108] != null) {
                    sprites[108].release();
                    sprites[108] = null;
                }
                if (sprites[109] != null) {
                    sprites[109].release();
                    sprites[109] = null;
                }
                if (sprites[110] != null) {
                    sprites[110].release();
                    sprites[110] = null;
                }
                if (sprites[111] != null) {
                    sprites[111].release();
                    sprites[111] = null;
                }
                if (sprites[116] != null) {
                    sprites[116].release();
                    sprites[116] = null;
                }
            }
            return;
        }
        if (screenId != 41 && screenId != 42) {
            if (currentMode != 41 && currentMode != 42) {
                Graphics screen = screenGraphics;
                Image logo = backBuffer;
                // The back buffer is drawn at the negated scroll offset. The value 20 matches
                // Graphics.TOP | LEFT (16 | 4).
                int offsetX = -scrollX;
                int offsetY = -scrollY;
                int width = 20;
                int y = offsetY;
                int x = offsetX;
                Image image = logo;
                Graphics graphics = screen;
                drawImageSafe(screen, image, x, y, 20, true);
            } else {
                sprites[24].drawFrame(screenGraphics, 0, 88, 102, 0);
            }
        } else {
            if (sprites[24] != null) {
                sprites[24].drawFrame(screenGraphics, 0, 88, 102, 0);
                sprites[24].drawFrame(screenGraphics, 3, 88, 102, 0);
            }
            sprites[23].drawFrame(screenGraphics, 50, 88, 102, 0);
        }
        // Actors are drawn with the clip widened to the back-buffer size. The screen clip is
        // restored before the HUD is drawn.
        setClipRect(0, 0, 292, 220);
        Unit.updateActors();
        setClipRect(0, 0, 176, 205);
        l1: {
            if (!isBusy && !paused2) {
                if (screenId == 43 || screenId == 44 || screenId == 10 || screenId == 11) {
                    drawBackground(screenGraphics);
                    if (gameMode2 != 1 && gameMode2 != 0 && sprites[48] != null) {
                        int spriteCount = sprites[48].getFrameCount();
                        int frame;
                        // The frame follows checkpoint in steps of baseTimer / spriteCount and is
                        // clamped to 0..spriteCount-1. For example, baseTimer 6000 with 6 frames
                        // gives a step of 1000, so checkpoint 3500 shows frame 3. Sound 16 plays
                        // only on the first frame that reaches the last image, because
                        // bossDefeated guards it.
                        if ((frame = Math.max(0, Math.min(checkpoint / (baseTimer / spriteCount), spriteCount - 1))) >= spriteCount - 1) {
                            if (!bossDefeated) {
                                playSoundEffect(16);
                            }
                            bossDefeated = true;
                        }
                        sprites[48].drawFrame(screenGraphics, frame, 176, 0, 0);
                    }
                }
                if (mode == 3 && !paused2) {
                    if (paused) {
                        if (!isBusy) {
                            initPalette(-2145246686);
                            fillPatternRect(screenGraphics, 0, 0, 176, 205);
                            sprites[22].getFrameWidth(0);
                            sprites[22].getFrameHeight(0);
                            sprites[22].drawFrame(screenGraphics, 0, 88, 103, 0);
                            if (infoIndex >= 17) {
                                sprites[44].drawFrame(screenGraphics, infoIndex - 17, 88, 102, 0);
                            } else {
                                sprites[32].drawFrame(screenGraphics, 0, 88, 102, 0);
                            }
                            int textWidth = sprites[22].getFrameWidth(20);
                            // Subtraction binds tighter than the shift, so this is (176 - width) /
                            // 2 and centres the frame. A width of 100 gives x = 38.
                            sprites[22].drawFrame(screenGraphics, 20, 176 - textWidth >> 1, 24, 0);
                            drawBlinkingText(88, 195);
                            if (infoIndex < 17) {
                                // Info entries 12 and 13 each show two sprites, so entries above
                                // 13 shift the slot by two. Entry 12 uses slots 12 and 13, entry
                                // 13 uses 14 and 15, and entry 14 uses slot 16.
                                int slot = infoIndex;
                                int spriteIndex = ItemTable.itemSprites[slot];
                                if (infoIndex != 12 && infoIndex != 13) {
                                    if (infoIndex > 13) {
                                        slot += 2;
                                        spriteIndex = ItemTable.itemSprites[slot];
                                    }
                                    int level = 0;
                                    // spawnTable holds four ints per entry: level, slot, palette
                                    // and a fourth value not read here. The last match wins, and
                                    // palette 0 is used when nothing matches.
                                    int count = spawnTable.length / 4;
                                    for (int idx = 0; idx < count; idx++) {
                                        int entryLevel = spawnTable[idx << 2];
                                        if (currentLevel == entryLevel && slot == spawnTable[(idx << 2) + 1]) {
                                            level = spawnTable[(idx << 2) + 2];
                                        }
                                    }
                                    sprites[spriteIndex].setPalette(level);
                                    sprites[spriteIndex].drawAnimFrame(screenGraphics, 14, 0, 88, 94, 0);
                                } else {
                                    if (infoIndex == 13) {
                                        slot++;
                                        spriteIndex = ItemTable.itemSprites[slot];
                                    }
                                    int secondSprite = ItemTable.itemSprites[slot + 1];
                                    sprites[spriteIndex].drawAnimFrame(screenGraphics, 14, 0, 74, 94, 0);
                                    sprites[secondSprite].drawAnimFrame(screenGraphics, 14, 0, 102, 94, 0);
                                }
                            }
                            // Entries below 17 have three texts each, starting at 144, so entry 5
                            // uses 159, 160 and 161. Entries from 17 on have two each, starting at
                            // 234, so entry 18 uses 236 and 237. The shift applies after the
                            // subtraction, which doubles (infoIndex - 17).
                            int textIdA = 144 + infoIndex * 3;
                            int textIdB = 145 + infoIndex * 3;
                            if (infoIndex >= 17) {
                                textIdA = 234 + (infoIndex - 17 << 1);
                                textIdB = 235 + (infoIndex - 17 << 1);
                            }
                            int textY = sprites[22].getFrameWidth(0) - 16;
                            Unit.label = getText(textIdA);
                            Unit.infoGlyphs = sprites[162].wrapText(Unit.label, textY, 999999);
                            int savedFont = sprites[162].getLineSpacing();
                            // The font sprite is shared, so its line spacing is saved, set to 10
                            // for this block and restored afterwards.
                            sprites[162].setLineSpacing(10);
                            sprites[162].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 32, 0, 9999, 3);
                            sprites[162].setLineSpacing(savedFont);
                            sprites[22].getFrameWidth(0);
                            Unit.label = getText(textIdB);
                            if (infoIndex < 17) {
                                int textIdC = 146 + infoIndex * 3;
                                // Entries below 17 get their third text joined after a line break,
                                // so both texts wrap as one block.
                                Unit.label = new StringBuffer().append(Unit.label).append("\n\\1 ").append(getText(textIdC)).toString();
                            }
                            sprites[163].setPalette(0);
                            Unit.infoGlyphs = sprites[163].wrapText(Unit.label, 144, 999999);
                            int savedFont2 = sprites[163].getLineSpacing();
                            sprites[163].setLineSpacing(10);
                            sprites[163].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 138, 0, 9999, 3);
                            sprites[163].setLineSpacing(savedFont2);
                        }
                    } else {
                        String label = new StringBuffer().append(getText(271)).append(": ").toString();
                        // This shows the next threshold: gravityX until ballY passes it, then
                        // enemyCount.
                        String value = formatMoney(ballY > gravityX ? enemyCount : gravityX);
                        String timeText = "";
                        if (gameMode2 == 0) {
                            // In gameMode2 0 the goal is gravity * rowWidth, and the time is
                            // baseTimer * 2 / 1000. A baseTimer of 30000 shows 60.
                            value = formatMoney(gravity * rowWidth);
                            timeText = new StringBuffer().append((baseTimer << 1) / 1000).append(getText(476)).toString();
                            // Thresholds are pushed to Integer.MAX_VALUE in gameMode2 0 and 1.
                            // Later tier tests against gravityX and enemyCount then fail for these
                            // modes.
                            gravityX = Integer.MAX_VALUE;
                            enemyCount = Integer.MAX_VALUE;
                        } else if (gameMode2 == 1) {
                            label = "";
                            value = "";
                            gravityX = Integer.MAX_VALUE;
                            enemyCount = Integer.MAX_VALUE;
                        }
                        String itemName = getText(Lookup.nameIds[selectedSlot]).toUpperCase();
                        // stageCount steps through the intro panel, one stage per frame until its
                        // exit test passes. Stage 6 tears the panel down.
                        switch (stageCount) {
                            case 0:
                                // The panel moves right by 14 per frame until it passes x 96.
                                sprites[Lookup.slotSprites[selectedSlot]].drawFrame(screenGraphics, 0, panelX, 102, 0);
                                sprites[162].drawString(screenGraphics, itemName, panelX, 110, 3);
                                if (!paused2) {
                                    panelX += 14;
                                }
                                if (panelX > 96) {
                                    stageCount++;
                                }
                                break;
                            case 1:
                                sprites[Lookup.slotSprites[selectedSlot]].drawFrame(screenGraphics, 0, panelX, 102, 0);
                                sprites[162].drawString(screenGraphics, itemName, panelX, 110, 3);
                                if (!paused2) {
                                    // The panel then moves back by 7 per frame and snaps to the
                                    // centre, 88. progress starts the fade from 255.
                                    panelX -= 7;
                                }
                                if (panelX < 88) {
                                    panelX = 88;
                                    progress = 255;
                                    stageCount++;
                                }
                                break;
                            case 2:
                                sprites[Lookup.slotSprites[selectedSlot]].drawFrame(screenGraphics, 0, panelX, 102, 0);
                                // Starting at 255 and losing 8 per frame, progress first goes
                                // negative on the 33rd frame (255 - 256 = -1). gameMode2 1 then
                                // jumps straight to stage 5.
                                if (progress < 0) {
                                    if (gameMode2 == 1) {
                                        actionTimer = 88;
                                        progress = 0;
                                        progressTarget = 80;
                                        actionCode = true;
                                        stageCount = 5;
                                    } else {
                                        progress = 0;
                                        actionTimer = 0;
                                        stageCount++;
                                    }
                                }
                                sprites[162].drawString(screenGraphics, itemName, panelX, 110, 3);
                                progress -= 8;
                                break;
                            case 3:
                                // On screens 10 and 11 the label is neither drawn nor advanced.
                                // Stage 3 ends only once actionTimer is above 88.
                                if (screenId != 10 && screenId != 11) {
                                    sprites[Lookup.slotSprites[selectedSlot]].drawFrame(screenGraphics, 0, panelX, 102, 0);
                                    sprites[162].drawString(screenGraphics, label, actionTimer, 95, 3);
                                    if (!paused2) {
                                        actionTimer += 6;
                                    }
                                }
                                if (actionTimer > 88) {
                                    actionTimer = 88;
                                    progress = 0;
                                    progressTarget = 80;
                                    actionCode = true;
                                    stageCount++;
                                }
                                break;
                            case 4:
                                {
                                    sprites[Lookup.slotSprites[selectedSlot]].drawFrame(screenGraphics, 0, panelX, 102, 0);
                                    sprites[162].drawString(screenGraphics, label, actionTimer, 95, 3);
                                    enableFlag(11);
                                    setEffectParam(11, 1, progressTarget);
                                    setEffectParam(11, 2, progress);
                                    if (gameMode2 != 1) {
                                        sprites[166].drawFrame(screenGraphics, 0, 88, 112, 0);
                                    }
                                    disableFlag(11);
                                    int pad = 0;
                                    if (!paused2) {
                                        // progress rises by 8 per frame and is clamped at 125,
                                        // then falls by 8 until it goes negative. progressTarget
                                        // moves by one each frame alongside it, starting from 80.
                                        if (actionCode) {
                                            progressTarget++;
                                            if ((progress += 8) > 125) {
                                                progress = 125;
                                                actionCode = false;
                                            }
                                        } else {
                                            progressTarget--;
                                            if ((progress -= 8) < 0) {
                                                progressTarget = 100;
                                                progress = 125;
                                                stageCount++;
                                            }
                                        }
                                    }
                                    sprites[165].drawString(screenGraphics, value, 88, 112, 3);
                                    sprites[162].drawString(screenGraphics, timeText, 88, 156, 3);
                                    break;
                                }
                            case 5:
                                enableFlagAndInit(11, true);
                                setEffectParam(11, 1, progressTarget);
                                setEffectParam(11, 2, progress);
                                sprites[Lookup.slotSprites[selectedSlot]].drawFrame(screenGraphics, 0, panelX, 102, 0);
                                sprites[162].drawString(screenGraphics, label, actionTimer, 95, 3);
                                sprites[165].drawString(screenGraphics, value, 88, 112, 3);
                                // From 125, progress falls by 25 per frame and reaches below zero
                                // on the sixth frame. It is then clamped to 0.
                                if (!paused2 && (progress -= 25) < 0) {
                                    progress = 0;
                                    stageCount++;
                                }
                                disableFlag(11);
                                sprites[162].drawString(screenGraphics, timeText, 88, 156, 3);
                                break;
                            case 6:
                                resetScroll(false, -1);
                                applyState(5);
                                resetPointer();
                                enableFlag(11);
                                setEffectParam(11, 2, 255);
                                disableFlag(11);
                                if (sprites[165] != null) {
                                    sprites[165].release();
                                    sprites[165] = null;
                                }
                                if (sprites[166] != null) {
                                    sprites[166].release();
                                    sprites[166] = null;
                                }
                                if (sprites[97 + selectedSlot] != null) {
                                    sprites[97 + selectedSlot].release();
                                    sprites[97 + selectedSlot] = null;
                                }
                                // Sprite 44 is kept when currentLevel is a multiple of 5. It is
                                // released on every other level.
                                if (sprites[44] != null && currentLevel % 5 != 0) {
                                    sprites[44].release();
                                    sprites[44] = null;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (mode != 5) {
                    if (mode == 6 && ballY >= gravityX) {}
                    if (mode != 7) {
                        if (mode == 6) {
                            scoreOn = true;
                            // elapsed is read before frameDelta is added, so each phase test uses
                            // the time at the start of this frame.
                            int elapsed = animTimer;
                            animTimer += frameDelta;
                            if (elapsed < 1200) {
                                // The two bars meet at the centre at 1000 ms (barY 102). By 1200
                                // ms they have crossed to 122.
                                int barY = elapsed * 102 / 1000;
                                sprites[46].drawFrame(screenGraphics, 1, 88, barY, 0);
                                sprites[46].drawFrame(screenGraphics, 1, 88, 205 - barY, 0);
                            } else if (elapsed < 2500) {
                                int radius;
                                // radius grows by 88 per second from 1000 ms, so at 2000 ms radius
                                // is 88 and rim is 66. Between 2500 and 3000 ms nothing extra is
                                // drawn.
                                int rim = (radius = (elapsed - 1000) * 88 / 1000) * 3 / 4;
                                // two rings of eight sparks, the inner one rotated by half a step
                                for (int step = 0; step < 8; step++) {
                                    // The product is shifted right by 8, which treats sine and
                                    // cosine as 256-scaled. x is scaled by 176/205 so the rings
                                    // stay round on the non-square screen.
                                    int x1 = (radius * sine(degreesToAngle(step * 45)) >> 8) * 176 / 205;
                                    int y1 = radius * cosine(degreesToAngle(step * 45)) >> 8;
                                    int x2 = (rim * sine(degreesToAngle(step * 45 + 23)) >> 8) * 176 / 205;
                                    int y2 = rim * cosine(degreesToAngle(step * 45 + 23)) >> 8;
                                    sprites[35].drawAnimFrame(screenGraphics, 2, 0, x1 + 88, y1 + 102, 0);
                                    sprites[35].drawAnimFrame(screenGraphics, 2, 0, x2 + 88, y2 + 102, 0);
                                }
                                sprites[46].drawFrame(screenGraphics, 1, 88, 102, 0);
                            } else if (elapsed >= 3000) {
                                // Once at least 3000 ms have passed, the outcome is settled once
                                // and the timers are reset. landTimer 1 starts the item reveal.
                                applyState(9);
                                landTimer = 1;
                                animTimer = 0;
                                int won = 0;
                                // gameMode2 0 wins when combo reaches gravity, and gameMode2 1
                                // wins only when cameraUp is 0. Other modes lose only when ballY
                                // is below both thresholds.
                                if (gameMode2 == 0) {
                                    if (combo >= gravity) {
                                        triggerSound(7);
                                        won = 1;
                                    }
                                } else if (gameMode2 == 1) {
                                    if (cameraUp == 0) {
                                        triggerSound(7);
                                        won = 1;
                                    } else {
                                        triggerSound(8);
                                    }
                                } else if (ballY < gravityX && ballY < enemyCount) {
                                    triggerSound(8);
                                } else {
                                    triggerSound(7);
                                    won = 1;
                                }
                                // Only modes other than 0 and 1 save. combo is added to
                                // musicVolume and stored at index 377 with ballX at index 7, then
                                // the slot is saved.
                                if ((won != 0 || debugMode2) && gameMode2 != 0 && gameMode2 != 1) {
                                    musicVolume += combo;
                                    bestScores2[currentLevel2][377] = musicVolume;
                                    bestScores2[currentLevel2][7] = ballX;
                                    saveSlot(currentLevel2);
                                }
                            }
                        } else if (mode == 9) {
                            sprites[25].drawFrame(screenGraphics, 0, 88, 102, 0);
                            // spent is combo * bossCount, and the target is 120% of gravity *
                            // bossCount. For example, gravity 50 and bossCount 4 give a target of
                            // 240.
                            int spent = combo * bossCount;
                            int remaining = ballY - spent;
                            int target = gravity * bossCount * 120 / 100;
                            sprites[163].drawString(screenGraphics, new StringBuffer().append(getText(266)).append(" ").toString(), 3, 45, 6);
                            sprites[163].drawString(screenGraphics, new StringBuffer().append(getText(267)).append(" ").toString(), 3, 58, 6);
                            sprites[163].drawString(screenGraphics, new StringBuffer().append(getText(268)).append(" ").toString(), 3, 71, 6);
                            sprites[163].setPalette(2);
                            sprites[163].drawString(screenGraphics, formatMoney(spent), 77, 45, 6);
                            sprites[163].drawString(screenGraphics, formatMoney(remaining), 77, 58, 6);
                            sprites[163].drawString(screenGraphics, formatMoney(ballY), 77, 71, 6);
                            sprites[163].setPalette(0);
                            sprites[35].drawFrame(screenGraphics, starPosA[0], starPosA[1] - 14, starPosA[2], 0);
                            sprites[35].drawFrame(screenGraphics, starPosB[0], starPosB[1] - 14, starPosB[2], 0);
                            sprites[163].setPalette(2);
                            sprites[163].drawString(screenGraphics, new StringBuffer().append(getText(269)).append(" ").toString(), 19, 87, 6);
                            sprites[163].drawString(screenGraphics, new StringBuffer().append("").append(collectCount).toString(), 105, 87, 6);
                            sprites[163].setPalette(1);
                            sprites[163].drawString(screenGraphics, new StringBuffer().append(getText(270)).append(" ").toString(), 19, 100, 6);
                            sprites[163].drawString(screenGraphics, new StringBuffer().append("").append(combo).toString(), 114, 100, 6);
                            sprites[163].setPalette(0);
                            // The rating badge appears once every collected item has been
                            // revealed. Frame 5 is the lowest tier, 4 the middle tier and 2
                            // reaching the target.
                            if (landTimer >= combo) {
                                // When the incremented value is 20 or less it is incremented a
                                // second time, so the timer rises by two per frame and is capped
                                // at 20.
                                bossPhaseTimer = ++bossPhaseTimer > 20 ? 20 : ++bossPhaseTimer;
                                if (gameMode2 == 0) {
                                    sprites[46].drawFrame(screenGraphics, 5, 110, 35, 0);
                                } else if (ballY >= gravityX && ballY < enemyCount) {
                                    sprites[46].drawFrame(screenGraphics, 5, 110, 35, 0);
                                } else if (ballY >= enemyCount && ballY < target) {
                                    sprites[46].drawFrame(screenGraphics, 4, 110, 35, 0);
                                } else if (ballY >= target) {
                                    sprites[46].drawFrame(screenGraphics, 2, 110, 35, 0);
                                }
                            }
                            sprites[22].drawFrame(screenGraphics, 1, badgePos[0], badgePos[1] - 2, 0);
                            sprites[162].drawString(screenGraphics, getText(265), 88, 10, 3);
                            if (combo <= 14) {
                                if (combo <= 7) {
                                    // Up to 7 items sit in one row, centred in 105 px of 15 px
                                    // cells. A combo of 3 starts at x = 10 + 30 = 40.
                                    int cardX = 10 + (105 - 15 * combo) / 2;
                                    int cardCount = 0;
                                    for (int slot = 0; slot < Unit.highScores.length / 2 && slot < landTimer; slot++) {
                                        // collectedItems holds pairs of (item id, palette). Ids
                                        // start at 201, so id - 201 indexes ItemTable.itemSprites,
                                        // and empty pairs are zero.
                                        if (Unit.highScores[slot << 1] > 0) {
                                            int spriteIdx = ItemTable.itemSprites[Unit.highScores[slot << 1] - 201];
                                            sprites[spriteIdx].setPalette(Unit.highScores[(slot << 1) + 1]);
                                            sprites[spriteIdx].drawAnimFrame(screenGraphics, 14, 0, cardX, 167, 0);
                                            int cardWidth = sprites[spriteIdx].getAnimationFrame(14, 0);
                                            cardX += sprites[spriteIdx].getFrameWidth(cardWidth);
                                            cardX += 2;
                                        }
                                    }
                                } else {
                                    int uniqueCount = 0;
                                    int cardCount = 0;
                                    int shownCount = 0;
                                    for (int idx = 0; idx < Unit.highScores.length / 2 && idx < landTimer; idx++) {
                                        if (Unit.highScores[idx << 1] > 0) {
                                            if (++shownCount > 14) {
                                                break;
                                            }
                                            int colShift = 0;
                                            int rowShift = 0;
                                            // Items 8-14 form a second row 15 px lower and shifted
                                            // 7 px right. The 9th item lands at x = 10 + 15 + 7 =
                                            // 32, y = 174.
                                            if (shownCount > 7) {
                                                colShift = 7;
                                                rowShift = 15;
                                            }
                                            int cellX = 10 + 15 * ((shownCount - 1) % 7) + colShift;
                                            int cellY = rowShift + 159;
                                            int spriteIdx = ItemTable.itemSprites[Unit.highScores[idx << 1] - 201];
                                            sprites[spriteIdx].setPalette(Unit.highScores[(idx << 1) + 1]);
                                            sprites[spriteIdx].drawAnimFrame(screenGraphics, 14, 0, cellX, cellY, 0);
                                        }
                                    }
                                }
                                // One more item is revealed every other frame.
                                if (animFrame % 2 == 0 && landTimer < Unit.highScores.length / 2) {
                                    landTimer++;
                                }
                            } else {
                                // up to five (sprite, palette, count) triples for grouped display
                                int[] tallies = {-1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0};
                                int distinct = 0;
                                for (int idx = 0; idx < Unit.highScores.length / 2; idx++) {
                                    if (Unit.highScores[idx << 1] > 0) {
                                        int sprite = ItemTable.itemSprites[Unit.highScores[idx << 1] - 201];
                                        int value2 = Unit.highScores[(idx << 1) + 1];
                                        int found = 0;
                                        for (int k3 = 0; k3 < tallies.length / 3; k3++) {
                                            if (sprite == tallies[k3 * 3] && value2 == tallies[k3 * 3 + 1]) {
                                                tallies[k3 * 3 + 2]++;
                                                found = 1;
                                                break;
                                            }
                                        }
                                        if (found == 0) {
                                            for (int k3 = 0; k3 < tallies.length / 3; k3++) {
                                                if (tallies[k3 * 3] == -1 && tallies[k3 * 3 + 1] == -1) {
                                                    tallies[k3 * 3] = sprite;
                                                    tallies[k3 * 3 + 1] = value2;
                                                    tallies[k3 * 3 + 2] = 1;
                                                    distinct++;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Groups are spaced evenly across 105 px. Three groups give a
                                // spacing of 26, at x 36, 62 and 88.
                                int spacing = 105 / (distinct + 1);
                                int cursorX = spacing + 10;
                                for (int t = 0; t < distinct; t++) {
                                    int sprite2 = tallies[t * 3];
                                    int value3 = tallies[t * 3 + 1];
                                    int count2 = tallies[t * 3 + 2];
                                    String countLabel = new StringBuffer().append("X ").append(count2).toString();
                                    sprites[sprite2].setPalette(value3);
                                    sprites[sprite2].drawAnimFrame(screenGraphics, 14, 0, cursorX, 175, 0);
                                    sprites[163].setPalette(1);
                                    sprites[163].drawString(screenGraphics, countLabel, cursorX - 6, 175, 6);
                                    sprites[163].setPalette(0);
                                    cursorX += spacing;
                                }
                                if (animFrame % 2 == 0 && landTimer < Unit.highScores.length / 2) {
                                    landTimer++;
                                }
                            }
                            sprites[28].drawFrame(screenGraphics, 0, 88, 102, 0);
                            drawBlinkingText(88, 195);
                            // Fire requests the exit, except on screens 10, 39, 40, 8 and 45.
                            if (screenId != 10 && screenId != 39 && screenId != 40 && screenId != 8 && screenId != 45 && isKeyPressed(keyFire)) {
                                flagsE[1] = true;
                            }
                            // exitRequested limits this to one score update per results screen.
                            // debugMode2 forces tier 2 and is then cleared.
                            if (!exitRequested && gameMode2 != 1 && gameMode2 != 0) {
                                if (ballY >= gravityX && ballY < enemyCount || debugMode2) {
                                    updateScore(2);
                                    if (debugMode2) {
                                        debugMode2 = false;
                                    }
                                } else if (ballY >= enemyCount && ballY < target) {
                                    updateScore(3);
                                } else if (ballY >= target) {
                                    updateScore(4);
                                }
                                exitRequested = true;
                            }
                            if (flagsE[1] && gameMode4 != 10) {
                                flagsE[1] = false;
                                bossPhaseTimer = 0;
                                if (gameMode2 == 2) {
                                    gameMode2 = -1;
                                }
                                activeLayout = mainMenuItems;
                                flagH = true;
                                nextScreen = 13;
                                gameMode4 = 43;
                                // In modes other than 0 and 1, levels from 29 on return to the
                                // alternate menu and screen 48 instead of screen 13.
                                if (gameMode2 != 1 && gameMode2 != 0 && currentLevel >= 29) {
                                    activeLayout = altMenuItems;
                                    nextScreen = 48;
                                }
                                pendingAction = 0;
                                enterState(4);
                                playSoundEffect(9);
                                // Leaving here skips the boss badge and the mode 8 overlay for
                                // this frame.
                                break l1;
                            }
                        }
                    }
                } else {
                    // The label switches from text 271 to text 272 once the first threshold has
                    // been reached.
                    String climbLabel = climbTimer > 0 ? getText(272) : getText(271);
                    // climbTimer runs in four steps. 0 waits for the first threshold, 1 shows
                    // badge frame 3 until the intro is done, 2 waits for enemyCount, and 3 shows
                    // badge frame 0. From 4 on nothing happens.
                    switch (climbTimer) {
                        case 0:
                            if (!paused2) {
                                updateScroll();
                            }
                            // In gameMode2 0 the first threshold is gravity * rowWidth rather than
                            // gravityX.
                            if (ballY >= gravityX && gameMode2 != 0 || ballY >= gravity * rowWidth && gameMode2 == 0) {
                                climbTimer = 1;
                                resetScroll(false, 0);
                                playSoundEffect(18);
                            }
                            break;
                        case 1:
                            {
                                if (!paused2) {
                                    updateScroll();
                                }
                                boolean z = false;
                                if (!paused2) {
                                    z = isIntroDone();
                                }
                                if (z) {
                                    fallTimer = 0;
                                    climbTimer = 2;
                                }
                                sprites[46].drawFrame(screenGraphics, 3, introOffset, 36, 0);
                                break;
                            }
                        case 2:
                            if (ballY >= enemyCount) {
                                climbTimer = 3;
                                introOffset = 0;
                                airTime = 0;
                                archiveSeed = 0L;
                                playSoundEffect(18);
                            }
                            break;
                        case 3:
                            {
                                boolean z = false;
                                if (!paused2) {
                                    z = isIntroDone();
                                }
                                if (z) {
                                    fallTimer = 0;
                                    climbTimer = 4;
                                }
                                sprites[46].drawFrame(screenGraphics, 0, introOffset, 36, 0);
                                break;
                            }
                        default:
                            break;
                    }
                    if (gameMode2 == 0) {
                        if (cameraUp == -1) {
                            sprites[163].setPalette(5);
                            sprites[163].drawString(screenGraphics, getText(273), 103, scoreY + 1, 3);
                            sprites[163].setPalette(1);
                            sprites[163].drawString(screenGraphics, formatMoney(ballY), 103, scoreY + 12, 3);
                            Sprite label = sprites[163];
                            Graphics screen = screenGraphics;
                            int bestMs;
                            String bestText;
                            // milliseconds shown as HH:MM:SS
                            if ((bestMs = bestTime) >= 0 && bestMs != Integer.MAX_VALUE) {
                                int hours = bestMs / 3600000;
                                int minutes = bestMs % 3600000 / 60000;
                                int seconds = bestMs % 60000 / 1000;
                                String hText = new StringBuffer().append(hours < 10 ? "0" : "").append(hours).toString();
                                String mText = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).toString();
                                String sText = new StringBuffer().append(seconds < 10 ? "0" : "").append(seconds).toString();
                                String joined;
                                bestText = joined = new StringBuffer().append(hText).append(":").append(mText).append(":").append(sText)
                                        .toString();
                            } else {
                                bestText = "";
                            }
                            label.drawString(screen, bestText, 41, dashCooldown + 1, 3);
                        }
                    } else {
                        sprites[163].setPalette(5);
                        sprites[163].drawString(screenGraphics, getText(273), 103, scoreY + 1, 3);
                        sprites[163].setPalette(1);
                        sprites[163].drawString(screenGraphics, formatMoney(ballY), 103, scoreY + 12, 3);
                        int best = ballY > gravityX ? enemyCount : gravityX;
                        if (gameMode2 == 1) {
                            String title = getText(274);
                            int bestValue = bestScores2[currentLevel2][182 + selectedSlot];
                            sprites[163].setPalette(5);
                            sprites[163].drawString(screenGraphics, title, 41, scoreY + 1, 3);
                            sprites[163].setPalette(1);
                            sprites[163].drawString(screenGraphics, formatMoney(bestValue), 41, dashCooldown + 12, 3);
                        } else {
                            sprites[163].setPalette(5);
                            sprites[163].drawString(screenGraphics, climbLabel, 41, scoreY + 1, 3);
                            sprites[163].setPalette(1);
                            sprites[163].drawString(screenGraphics, formatMoney(best), 41, scoreY + 12, 3);
                        }
                    }
                    sprites[163].setPalette(0);
                }
                if (bossActive) {
                    // The badge animation runs for 1000 ms of accumulated frameDelta, and
                    // bossActive clears when it ends.
                    bossHealth += frameDelta;
                    if (Unit.drawScaledSprite(sprites[35], 5, 289, scoreY + 1, 0, bossHealth, 1000)) {
                        bossActive = false;
                    }
                }
                if (mode == 8) {
                    initPalette(-2145246686);
                    fillPatternRect(screenGraphics, 0, 0, 176, 205);
                    Unit.frozen = true;
                    int logoWidth = sprites[22].getFrameWidth(1);
                    sprites[22].drawFrame(screenGraphics, 1, 176 - logoWidth >> 1, 10, 0);
                    sprites[162].drawString(screenGraphics, getText(463), 88, 19, 3);
                }
            } else {
                drawBackground(screenGraphics);
            }
        }
        if (cutsceneDone2) {
            // && binds tighter than ||, so gameMode4 10 skips the overlay only off screens 43 and
            // 44, while mode 8 and screen 10 always skip it.
            if (mode == 8 || screenId == 10 || gameMode4 == 10 && screenId != 43 && screenId != 44) {
                return;
            }
            int hintCode = 0;
            // Phase 0 waits for scoreOn, or for hintCount2 7 with button 0 held. The button flag
            // is consumed so one press starts only one sequence.
            if (animPhase == 0) {
                if (scoreOn || hintCount2 == 7 && buttonHeld2[0]) {
                    buttonHeld2[0] = false;
                    animPhase = 1;
                    hintTimer = 29;
                    sequenceProgress = 0;
                    if (Unit.headNode.next.kind == 0) {
                        hasMoved = true;
                        angleIndex = 0;
                        int[] bufA = angleBuffer;
                        int[] bufB = angleBuffer;
                        int[] bufC = angleBuffer;
                        // All eight angleBuffer entries are zeroed.
                        angleBuffer[3] = 0;
                        bufC[2] = 0;
                        bufB[1] = 0;
                        bufA[0] = 0;
                        int[] bufD = angleBuffer;
                        int[] bufE = angleBuffer;
                        int[] bufF = angleBuffer;
                        angleBuffer[7] = 0;
                        bufF[6] = 0;
                        bufE[5] = 0;
                        bufD[4] = 0;
                    }
                }
            } else if (hintTimer > 0) {
                hintTimer--;
            } else {
                // After the 29-frame countdown, phase 1 advances to 2, which ends the sequence.
                // There is a 30% chance of sound 41 or 43 by item category, then the target is
                // unlocked and set to state 3.
                hintTimer = 3;
                if (++animPhase > 1) {
                    int roll;
                    int hintType;
                    if (Unit.headNode.next.kind == 0 && (roll = randomRange(0, 100)) < 30 && (hintType = Unit.findItemIndex(Unit.headNode.next.boxKind)) != -1) {
                        playSoundEffect(hintType == 0 ? 41 : 43);
                    }
                    Unit.headNode.next.onAction(3);
                    Unit.headNode.next.target.active2 = false;
                    Unit.headNode.next.target.blocked = true;
                    cutsceneDone2 = false;
                    return;
                }
            }
            l7: switch (hintCount2) {
                case 6:
                    {
                        // isSame selects icon frame 0 against 2 and text 9 against 8.
                        int isSame = choiceIndex == choiceCount ? 1 : 0;
                        sprites[22].drawFrame(screenGraphics, 19, 23, 25, 0);
                        sprites[22].drawFrame(screenGraphics, 1, 25, 24, 0);
                        switch (animPhase) {
                            case 0:
                                if (Unit.headNode.next.lockState == 0) {
                                    if (!countdownDone && blinkCount2 < 40) {
                                        // For the first 40 frames the pair blinks, alternating
                                        // every 10 frames. blinkCount2 15 gives 15 % 20 = 15, so
                                        // frames 4 and 5 are shown.
                                        sprites[26].drawFrame(screenGraphics, blinkCount2 % 20 < 10 ? 2 : 4, 88, 102 - bounceOffset, 0);
                                        sprites[26].drawFrame(screenGraphics, blinkCount2 % 20 < 10 ? 3 : 5, 88, 102 - bounceOffset, 0);
                                        blinkCount2++;
                                    } else if (!alive) {
                                        sprites[26].drawFrame(screenGraphics, !helpOn ? 2 : 4, 88, 102 - bounceOffset, 0);
                                        sprites[26].drawFrame(screenGraphics, !deadFlag ? 3 : 5, 88, 102 - bounceOffset, 0);
                                    }
                                    if (!creditsDone) {
                                        drawBlinkingText(88, 168);
                                    }
                                    sprites[34].setPalette(1);
                                    sprites[34].drawFrame(screenGraphics, choiceCount, 88, 102, 0);
                                    sprites[34].setPalette(0);
                                    sprites[34].drawFrame(screenGraphics, choiceIndex, 88, 102, 0);
                                    int width;
                                    int labelX = (width = sprites[22].getFrameWidth(16)) - 15;
                                    Unit.label = getText(hintTimer >= 0 ? 2 + choiceIndex : 0);
                                    Unit.infoGlyphs = sprites[162].wrapText(Unit.label, labelX, 999999);
                                    int savedFont = sprites[162].getLineSpacing();
                                    sprites[162].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 33, 0, 9999, 3);
                                    sprites[162].setLineSpacing(savedFont);
                                    break l7;
                                }
                                break;
                            case 1:
                                if (Unit.headNode.next.lockState == 0) {
                                    // itemId is offset by 201 into Tables.spriteForType, the same base
                                    // as collectedItems.
                                    int spriteIdx = Tables.spriteForType[Unit.headNode.next.boxKind - 201];
                                    sprites[spriteIdx].setPalette(hintLimit);
                                    sprites[spriteIdx].drawFrame(screenGraphics, isSame != 0 ? 0 : 2, 88, 165, 0);
                                    sprites[22].drawFrame(screenGraphics, 4, 88, 102, 0);
                                    drawPuzzleResult(24);
                                    sprites[162].drawString(screenGraphics, getText(isSame != 0 ? 9 : 8), 88, 33, 3);
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                case 7:
                    switch (animPhase) {
                        case 0:
                            drawStageSlide(true);
                            break l7;
                        case 1:
                            drawStageSlide(false);
                            drawPuzzleResult(25);
                            break;
                        default:
                            break;
                    }
                    return;
                case 8:
                    switch (animPhase) {
                        case 0:
                            drawChoicePanel(true);
                            break l7;
                        case 1:
                            drawChoicePanel(false);
                            drawPuzzleResult(26);
                            break;
                        default:
                            break;
                    }
                    return;
                case 9:
                    switch (animPhase) {
                        case 0:
                            drawSequencePuzzle(true);
                            return;
                        case 1:
                            drawSequencePuzzle(false);
                            drawPuzzleResult(27);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
