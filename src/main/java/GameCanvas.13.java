import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: the in-game tutorial scene, the options menu and the shared game state.
public final class GameCanvas extends Canvas implements Drawable, Updatable, Tickable, Runnable {

    /**
     * Runs one phase of the tutorial scene. 0 sets up, 1 updates, 2 draws, 3 tears down unless
     * paused, 4 unpauses and 5 pauses. Phase 0 must run again after any teardown, because
     * resetSession nulls currentMenuItem and the stage actors that phases 1 and 2 use.
     */
    private void updateScene(int update) {
        if (update == 0) {
            if (hasKey) {
                playSound(0, mapSoundId(selectedSlot), false);
                hasKey = false;
            }
            lastChoice = -1;
            drawingFlag = false;
            gameMode4 = 44;
            hasInput = true;
            paused2 = false;
            finished = false;
            // Scans actor list 1 for group 0 actors by type. If a type appears more than once, the
            // last one wins. A type that is absent keeps its previous value. The draw and update
            // cases for those stages dereference these actors.
            Unit actor = Unit.slots[1];
            if (stage > 1) {
                setSelection(2, 3, false);
            } else {
                setSelection(2, -1, false);
            }
            for (; actor != null; actor = actor.nextUnit) {
                if (actor.groupIndex == 0) {
                    if (actor.kind2 == 5) {
                        enemyActor = actor;
                    } else if (actor.kind2 == 6) {
                        bossActor = actor;
                    } else if (actor.kind2 == 7) {
                        doorSprite = actor;
                    } else if (actor.kind2 == 16) {
                        currentSprite = actor;
                    }
                }
            }

            currentMenuItem = new Unit();
            currentMenuItem.animator = new Sprite2(sprites[95], 0, 0);
            currentMenuItem.animator.setAnimation(0, -1);

            cellWidth2 = sprites[22].getFrameWidth(0xd);
            cellHeight2 = sprites[22].getFrameHeight(0xd);

            final int n = 0;
            sprites[163].setCharSpacing(n);
            // The value -1 matches no message id, so the first showMessage call always restarts
            // the text scroll.
            hudWidth = -1;
        }
        if (update == 2) {
            // Once the tutorial is finished or skipped, resetSession has nulled the actors.
            // Returning here keeps the draw cases from touching them.
            if (finished) {
                return;
            }
            drawScreen();
            final int savedFont = sprites[163].getLineSpacing();
            // Offset of the bouncing tutorial arrows
            int bounce;
            // The % is applied before the <<, so bounce is (animFrame % 10) * 2, from 0 to 18. The
            // direction flips each time it reaches 0. On the falling half bounce becomes 10 -
            // bounce, from 10 down to -8. Example: animFrame 13 gives 6, or 4 when blinkPhase is
            // false.
            if ((bounce = animFrame % 10 << 1) == 0) {
                blinkPhase = !blinkPhase;
            }
            if (!blinkPhase) {
                bounce = 10 - bounce;
            }
            switch (stage) {
                case 1: {
                    sprites[22].drawFrame(screenGraphics, 0, 88, 103, 0);
                    sprites[22].drawFrame(screenGraphics, 1, 25, 24, 0);
                    // Bit 0x200 of the clock changes every 512 ms, so the prompt is on for 512 ms
                    // and off for 512 ms.
                    if ((System.currentTimeMillis() & 0x200L) != 0x0L) {
                        sprites[162].drawString(screenGraphics, getTableString(306), 88, 195, 3);
                    }
                    sprites[162].drawString(screenGraphics, getTableString(304), 88, 33, 3);
                    sprites[22].getFrameWidth(0);
                    Unit.text = getTableString(305);
                    Unit.infoGlyphs = sprites[163].wrapText(Unit.text, 144, 999999);
                    sprites[163].setLineSpacing(12);
                    sprites[163].drawWrapped(screenGraphics, Unit.text, Unit.infoGlyphs, 88, 102, 0, 9999, 3);
                    break;
                }
                case 2: {
                    // heroActor is first set when stage 1 advances, so only stages 2 and up may
                    // dereference it.
                    if (heroActor.action == 3) {
                        if (Unit.captive == null) {
                            currentMenuItem.animator.setPosition(heroActor.posX - scrollX, heroActor.posY - 18 - scrollY);
                            currentMenuItem.animator.draw();
                            showMessage(307, 308);
                        } else {
                            showMessage(-1, 308);
                        }
                    }
                    if (heroActor.action != 2) {
                        drawIcon(8, enemyActor.posX - 26 + bounce, enemyActor.posY - 39 + bounce - scrollY);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (heroActor.mode == 2 && enemyActor.target != Unit.slots[0x0]) {
                        currentMenuItem.animator.setPosition(heroActor.posX - scrollX, heroActor.posY - 18 - scrollY);
                        currentMenuItem.animator.draw();
                        showMessage(310, 311);
                        break;
                    }
                    break;
                }
                case 4: {
                    if (Unit.captive == null) {
                        currentMenuItem.animator.setPosition(heroActor.posX - scrollX, heroActor.posY - 18 - scrollY);
                        currentMenuItem.animator.draw();
                        showMessage(312, 313);
                    } else {
                        showMessage(-1, 314);
                    }
                    drawIcon(8, bossActor.posX - 26 + bounce, bossActor.posY - 21 + bounce);
                    break;
                }
                case 5: {
                    if (bossActor.target != Unit.slots[0x0]) {
                        currentMenuItem.animator.setPosition(heroActor.posX - scrollX, heroActor.posY - 18 - scrollY);
                        currentMenuItem.animator.draw();
                        showMessage(315, 316);
                        break;
                    }
                    break;
                }
                case 6: {
                    if (!countdownDone) {
                        showMessage(-1, 318);
                    }
                    // This is the same condition whose negation sets creditsDone in the stage 6
                    // update.
                    if (choiceIndex == choiceCount && animPhase == 0 && !helpOn && !deadFlag) {
                        showMessage(319, 320);
                        alive = true;
                        break;
                    }
                    break;
                }
                case 7: {
                    if (heroActor.action == 11) {
                        showMessage(-1, 321);
                        break;
                    }
                    break;
                }
                case 8: {
                    if (Unit.headNode.target != Unit.slots[0x0] && !enemyAlerted) {
                        currentMenuItem.animator.setPosition(Unit.headNode.posX - scrollX, Unit.headNode.posY - 18 - scrollY);
                        currentMenuItem.animator.draw();
                        showMessage(342, 343);
                        break;
                    }
                    break;
                }
                case 9: {
                    if (heroActor.mode == 0x1) {
                        drawIcon(8, bossActor.posX - 26 + bounce, bossActor.posY - 39 + bounce - scrollY);
                        if (Unit.captive == null) {
                            currentMenuItem.animator.setPosition(heroActor.posX - scrollX, heroActor.posY - 18 - scrollY);
                            currentMenuItem.animator.draw();
                            showMessage(-1, 322);
                            break;
                        } else {
                            showMessage(-1, 323);
                            break;
                        }
                    } else {
                        break;
                    }
                }
                case 10: {
                    if (currentSprite.action != 0x10) {
                        currentMenuItem.animator.setPosition(currentSprite.posX - scrollX, currentSprite.posY - 18 - scrollY);
                        currentMenuItem.animator.draw();
                        showMessage(335, 336);
                        break;
                    } else {
                        currentMenuItem.animator.setPosition(currentSprite.posX - scrollX, currentSprite.posY - scrollY - 40);
                        currentMenuItem.animator.draw();
                        showMessage(337, 338);
                        break;
                    }
                }
                case 11: {
                    showMessage(339, 340);
                    break;
                }
                case 13: {
                    if (!countdownDone) {
                        showMessage(-1, 327);
                    }
                    if (choiceIndex == choiceCount && animPhase == 0) {
                        showMessage(328, 329);
                    }
                    break;
                }
                case 14: {
                    if (Unit.captive == null) {
                        currentMenuItem.animator.setPosition(heroActor.posX - scrollX, heroActor.posY - 18 - scrollY);
                        currentMenuItem.animator.draw();
                        showMessage(330, 331);
                    } else {
                        showMessage(-1, 332);
                    }
                    drawIcon(7, doorSprite.posX + bounce, doorSprite.posY - 21 - bounce);
                    break;
                }
                case 15: {
                    if (heroActor.mode == 2 && doorSprite.target != Unit.slots[0x0]) {
                        currentMenuItem.animator.setPosition(heroActor.posX - scrollX, heroActor.posY - 18 - scrollY);
                        currentMenuItem.animator.draw();
                        showMessage(333, 334);
                        break;
                    }
                    break;
                }
                case 16: {
                    if (Unit.headNode.target != Unit.slots[0x0] && !enemyAlerted) {
                        currentMenuItem.animator.setPosition(Unit.headNode.posX - scrollX, Unit.headNode.posY - 18 - scrollY);
                        currentMenuItem.animator.draw();
                        showMessage(342, 343);
                        break;
                    }
                    break;
                }
                case 17: {
                    sprites[22].drawFrame(screenGraphics, 0, 88, 103, 0);
                    sprites[22].drawFrame(screenGraphics, 1, 25, 24, 0);
                    sprites[162].drawString(screenGraphics, getTableString(344), 88, 33, 3);
                    final int textWidth = sprites[22].getFrameWidth(0x0) - 16;
                    Unit.text = getTableString(345);
                    Unit.infoGlyphs = sprites[163].wrapText(Unit.text, textWidth, 999999);
                    sprites[163].setLineSpacing(12);
                    drawBlinkingText(88, 180);
                    scrollX = 0;
                    final Sprite sprite = sprites[163];
                    final String source = Unit.text;
                    final int previousSpacing = sprites[163].getCharSpacing();
                    sprites[163].setCharSpacing(0);
                    final int previousFont = sprite.getLineSpacing();
                    sprite.setLineSpacing(10);
                    // Wrap the text again so that punctuation never starts or ends a line on its own
                    final short[] breaks = sprite.wrapText(source, 144, 999999);
                    String result = "";
                    String carry = "";
                    short start = 0;
                    // wrapText returns the line count in breaks[0] and then three shorts per line;
                    // breaks[line * 3 + 1] is the end index of that line in source, which also
                    // becomes the start of the next one.
                    for (int line = 0; line < breaks[0]; ++line) {
                        // No separator goes before the first line, and none where the source
                        // already has its own '\n' at the break, since that character starts the
                        // next substring.
                        if (start != 0 && (start >= source.length() || source.charAt(start) != '\n')) {
                            result = new StringBuffer().append(result).append("\n").toString();
                        }
                        final String part = new StringBuffer().append(carry).append(source.substring(start, breaks[line * 3 + 1])).toString();
                        carry = "";
                        // Each wrapped line must hold at least one character, counting any carried
                        // mark; charAt(0) throws on an empty part.
                        final char first = part.charAt(0);
                        if (result.length() > 0) {
                            // A line that is a single punctuation mark is pulled back onto the
                            // previous line. The separator just added is dropped, and a break goes
                            // after the mark instead.
                            if (part.length() == 1) {
                                if (!isOpeningPunct(first) && !isClosingPunct(first)) {
                                    result = new StringBuffer().append(result).append(part).toString();
                                }
                                else {
                                    final String head = result.substring(0, result.length() - 1);
                                    result = new StringBuffer().append(head).append(part).append("\n").toString();
                                }
                            }
                            else {
                                // Closing punctuation at the start of a line moves to the end of
                                // the previous line, and the rest of the line follows after a new
                                // break.
                                if (isClosingPunct(first)) {
                                    final String head = result.substring(0, result.length() - 1);
                                    final String mark = part.substring(0, 1);
                                    final String rest = part.substring(1, part.length());
                                    result = new StringBuffer().append(head).append(mark).append("\n").append(rest).toString();
                                }
                                else {
                                    result = new StringBuffer().append(result).append(part).toString();
                                }
                                // Opening punctuation left at the end of the joined text is cut
                                // off and carried to the front of the next line, so it never ends
                                // a line.
                                if (isOpeningPunct(result.charAt(result.length() - 1))) {
                                    carry = result.substring(result.length() - 1, result.length());
                                    result = result.substring(0, result.length() - 1);
                                }
                            }
                        }
                        else {
                            result = new StringBuffer().append(result).append(part).toString();
                        }
                        start = breaks[line * 3 + 1];
                    }
                    // The result is drawn with drawString and relies on the inserted '\n'
                    // characters, so font 10 and spacing 0 must stay set until here. Both are
                    // restored just below.
                    sprite.drawString(screenGraphics, result, 88, 102, 3);
                    sprites[163].setLineSpacing(previousFont);
                    sprites[163].setCharSpacing(previousSpacing);
                    break;
                }
                default: {
                    break;
                }
            }
            sprites[163].setLineSpacing(savedFont);
            if (stage > 1) {
                // Frame 18 replaces frame 17 while cutsceneDone is set. The drawn button lies
                // inside the drag rectangle tested in the update phase at 457,308 (133x44).
                sprites[22].drawFrame(screenGraphics, 17 + (cutsceneDone ? 1 : 0), 467, 313, 0);
                sprites[162].drawString(screenGraphics, getTableString(303), 523, 329, 3);
            }
            updatePanels();
            if (paused2) {
                // -2145246686 is 0x80222222 in hex. It fills the whole 176x205 screen while
                // paused.
                initPalette(-2145246686);
                fillRect(screenGraphics, 0, 0, 176, 205);
            }
        }
        if (update == 3 && !paused2) {
            resetSession();
        }
        if (update == 4) {
            paused2 = false;
        }
        if (update == 5) {
            paused2 = true;
        }
        // Update order matters: the world and game logic step first, then the stage checks, then
        // skip handling, and handleInput runs last. Each stage advances by at most one per frame,
        // and only when its condition holds.
        if (update == 1) {
            updateLevel();
            updateGame();
            currentMenuItem.animator.update(frameDelta);
            switch (stage) {
                case 0: {
                    if (Unit.headNode.action == 20) {
                        ++stage;
                        break;
                    }
                    break;
                }
                case 1: {
                    // buttonHeld2[0] only drives the pressed look of the button. Only
                    // buttonHeld2[1] advances the stage, and it is cleared in the same frame.
                    if (isKeyPressed(keyFire) && isIdleExpired()) {
                        buttonHeld2[0] = true;
                        setSelection(2, 3, false);
                    } else if (dragged) {
                        buttonHeld2[0] = isDraggedIn(149, 268, 286, 87);
                    }
                    if (isKeyHeld(keyFire) && isIdleExpired()) {
                        buttonHeld2[0x1] = true;
                        buttonHeld2[0x0] = false;
                        playSound(0, 9, false);
                    }
                    if (buttonHeld2[0x1]) {
                        buttonHeld2[0x1] = false;
                        ++stage;
                        heroActor = Unit.spawnNode(-11);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (heroActor.mode == 2) {
                        ++stage;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (heroActor.mode == 4) {
                        ++stage;
                        break;
                    }
                    break;
                }
                case 4: {
                    if (heroActor.mode == 2) {
                        ++stage;
                        break;
                    }
                    break;
                }
                case 5: {
                    if (cutsceneDone2) {
                        ++stage;
                        creditsDone = true;
                        break;
                    }
                    break;
                }
                case 6: {
                    if (!cutsceneDone2) {
                        ++stage;
                        alive = false;
                    }
                    // creditsDone is false only while choiceIndex equals choiceCount, animPhase is
                    // 0, and neither helpOn nor deadFlag is set.
                    creditsDone = (choiceIndex != choiceCount || animPhase != 0 || helpOn || deadFlag);
                    break;
                }
                case 7: {
                    // Entering stage 8 resets columnIndex, gives livesLeft 4 and clears
                    // enemyAlerted.
                    if (Unit.headNode.next != null) {
                        ++stage;
                        columnIndex = 0;
                        livesLeft = 4;
                        enemyAlerted = false;
                    }
                    break;
                }
                case 8: {
                    if (Unit.headNode.next == null && heroActor.action == 13) {
                        ++stage;
                        heroActor = Unit.spawnNode(-11);
                    }
                    // enemyAlerted latches once the selected actor reaches slots[0]. It stays set,
                    // hiding the stage 8 and 16 hint, until it is cleared on entering stage 8 or
                    // stage 16.
                    if (Unit.headNode.target == Unit.slots[0x0]) {
                        enemyAlerted = true;
                        break;
                    }
                    break;
                }
                case 9: {
                    if (heroActor.mode == 2) {
                        ++stage;
                        break;
                    }
                    break;
                }
                case 10: {
                    if (currentSprite.action == 17) {
                        ++stage;
                        break;
                    }
                    break;
                }
                case 11: {
                    if (isKeyPressed(keyFire)) {
                        buttonHeld2[0] = true;
                    } else if (dragged) {
                        buttonHeld2[0] = isDraggedIn(62, 121 + cellHeight2 - 14 - 5, 135, 44);
                    }
                    if (isKeyHeld(keyFire)) {
                        buttonHeld2[0x1] = true;
                        buttonHeld2[0x0] = false;
                        playSound(0, 9, false);
                    }
                    if (buttonHeld2[0x1]) {
                        ++stage;
                        buttonHeld2[0x1] = false;
                        break;
                    }
                    break;
                }
                case 12: {
                    if (cutsceneDone2) {
                        ++stage;
                        creditsDone = true;
                        break;
                    }
                    break;
                }
                case 13: {
                    if (!cutsceneDone2 && heroActor.mode != 3) {
                        ++stage;
                    }
                    if (countdownDone) {
                        creditsDone = false;
                        break;
                    }
                    break;
                }
                case 14: {
                    if (heroActor.mode == 2) {
                        ++stage;
                        break;
                    }
                    break;
                }
                case 15: {
                    if (heroActor.mode == 7) {
                        ++stage;
                        enemyAlerted = false;
                        break;
                    }
                    break;
                }
                case 16: {
                    if (Unit.headNode.next == null && heroActor.action == 13) {
                        ++stage;
                        // Completing the last step writes 1 at index 0x165 (357) and saves the
                        // slot. The skip path below writes the same value, so finishing and
                        // skipping persist the same way.
                        bestScores2[currentLevel2][0x165] = 1;
                        cameraLocked = true;
                        saveSlot(currentLevel2);
                    }
                    if (Unit.headNode.target == Unit.slots[0x0]) {
                        enemyAlerted = true;
                        break;
                    }
                    break;
                }
                case 17: {
                    if (isKeyPressed(keyFire) && isIdleExpired()) {
                        buttonHeld2[0x0] = true;
                    }
                    if (isKeyHeld(keyFire)) {
                        buttonHeld2[0x1] = true;
                        buttonHeld2[0x0] = false;
                        playSound(0, 9, false);
                    }
                    if (buttonHeld2[0x1]) {
                        finished = true;
                        buttonHeld2[0x1] = false;
                        ++stage;
                        Unit.headNode.dragX2 = -1;
                        Unit.headNode.dragY2 = -1;
                        Unit.headNode.dispatch(2);
                        enterState(43);
                        // Indices 37 to 41 of the level's slot are copied into Actor.items[0..4]
                        // before createItems builds the item actors.
                        for (int i = 0; i < 5; ++i) {
                            Unit.counters[i] = bestScores2[currentLevel2][i + 37];
                        }
                        Unit.routes = Unit.collectActiveSlots(false);
                        applyState(1);
                        break;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // Skipping is only offered after stage 1, matching the button drawn in phase 2.
            if (stage > 1) {
                if (isKeyPressed(19)) {
                    playSound(0, 9, false);
                    cutsceneDone = true;
                    setSelection(-1, -1, false);
                    stopSound(0);
                } else if (dragged) {
                    cutsceneDone = isDraggedIn(457, 308, 133, 44);
                }
                if (isKeyHeld(19)) {
                    completedFlags[3] = true;
                    cutsceneDone = false;
                    playSound(0, 9, false);
                }
                // completedFlags[3] is set by the held key and consumed in the same frame.
                // resetSession runs before the state change, and finished stops further drawing.
                if (completedFlags[3]) {
                    resetSession();
                    Unit.headNode.dragX2 = -1;
                    Unit.headNode.dragY2 = -1;
                    Unit.headNode.dispatch(2);
                    enterState(43);
                    applyState(1);
                    completedFlags[3] = false;
                    finished = true;
                    scrollY = (scrollX = 0);
                    bestScores2[currentLevel2][0x165] = 1;
                    cameraLocked = true;
                    saveSlot(currentLevel2);
                }
            }
            handleInput();
            if (!cutsceneDone2) {
                // Unless cutsceneDone2 is set, the pressed looks are cleared every frame, so they
                // last only as long as the input does.
                cutsceneDone = (buttonHeld2[0x0] = false);
            }
        }
    }
    
    private static void resetSession() {
        resetLevel();
        Unit.captive = null;
        heroActor = null;
        enemyActor = null;
        bossActor = null;
        doorSprite = null;
        currentSprite = null;
        currentMenuItem = null;
        alive = false;
        creditsDone = false;
        cutsceneDone2 = false;
    }
    
    /**
     * Shows message n2, with message n before it unless n is negative. Only n2 identifies the
     * message, so switching between (307, 308) and (-1, 308) keeps the scroll position.
     */
    private static void showMessage(final int n, final int n2) {
        sprites[163].setLineSpacing(10);
        if (n >= 0) {
            Unit.text = new StringBuffer().append(getTableString(n)).append(" ").append(getTableString(n2)).toString();
        }
        else {
            Unit.text = getTableString(n2);
        }
        if (hudWidth != n2) {
            cursorX2 = 0;
            cursorY2 = 0;
            hudWidth = n2;
        }
        // The wrap width is 166, which is the 176-wide screen less 10.
        Unit.infoGlyphs = sprites[163].wrapText(Unit.text, 88 + 88 - 10, 999999);
        // cursorY2 gathers frameDelta until it reaches 4000, and then the view moves two lines.
        // With 5 lines cursorX2 goes 0, 2, 4, then back to 0, because wrapping restarts once fewer
        // than two lines lie ahead.
        if (cursorY2 < 4000) {
            cursorY2 += frameDelta;
        }
        else {
            if (cursorX2 < Unit.infoGlyphs[0x0] - 2) {
                cursorX2 += 2;
            }
            else {
                cursorX2 = 0;
            }
            cursorY2 = 0;
        }
        sprites[31].drawFrame(screenGraphics, 5, 88, 0, 0);
        final int c = sprites[31].getFrameHeight(5);
        // Two lines are drawn starting at line cursorX2, placed vertically around the middle of
        // panel frame 5.
        sprites[163].drawWrapped(screenGraphics, Unit.text, Unit.infoGlyphs, 88, (c >> 1) - 6, cursorX2, 2, 3);
    }
    
    /**
     * Only x is shifted by scrollX. y is used as given, so callers that need vertical scrolling
     * subtract scrollY themselves.
     */
    private static void drawIcon(final int n, final int n2, final int n3) {
        sprites[44].drawFrame(screenGraphics, n, n2 - scrollX, n3, 0);
    }
    
    /**
     * Uses the same two-line paging as showMessage, keyed by string id n and wrapped to width 97.
     */
    private static void drawScrollingText(final int n) {
        final String getTableString = getTableString(n);
        final short[] a = sprites[163].wrapText(getTableString, 177 - 80, 9999);
        if (hudWidth != n) {
            cursorX2 = 0;
            cursorY2 = 0;
            hudWidth = n;
        }
        if (cursorY2 < 4000) {
            cursorY2 += frameDelta;
        }
        else {
            if (cursorX2 < a[0x0] - 2) {
                cursorX2 += 2;
            }
            else {
                cursorX2 = 0;
            }
            cursorY2 = 0;
        }
        sprites[163].drawWrapped(screenGraphics, getTableString, a, 67, 162, cursorX2, 2, 20);
    }
    
    private void updateMenu(final int n) {
        if (n == 0) {
            setItemList(2, alphas, 3);
            labels = new String[alphas.length];
            buildMenuLabels(alphas, labels);
            blinkTimer2 = 15;
            activeFlag = false;
            isMenuReady = true;
            setSelection(0, 1, false);
            cursorColumn2 = 1;
            cursorRow2 = 0;
            dialogOpen = true;
        }
        if (n == 3) {
            cursorHistory[2] = selectedItem;
            isMenuReady = false;
        }
        if (n == 1) {
            moveCursor();
            int pressed = findFirstPressed();
            // A value other than -1 in gestureKey overrides the key found this frame.
            if (gestureKey != -1) {
                pressed = gestureKey;
            }
            if (pressed == 18 || pressed == 5 || pressed == 11) {
                // Only the low 28 bits of a hitbox hold the item id compared here.
                if ((hitboxes[selectedItem] & 0xFFFFFFF) == 0x11B) {
                    soundOn = !soundOn;
                    playSound(0, 9, false);
                    buildMenuLabels(alphas, labels);
                }
                else if ((hitboxes[selectedItem] & 0xFFFFFFF) == 0x11C) {
                    isMusicOn = !isMusicOn;
                    if (isMusicOn) {
                        // Play the next music track even while sound is switched off
                        final boolean soundOn2 = soundOn;
                        final int lastTrack2 = lastTrack;
                        if (!soundOn2) {
                            soundOn = true;
                        }
                        playSound(0, cameraDrag, false);
                        // The preview track cycles 2, 3, 4, 5, 6, then wraps to 2. After track 6
                        // the counter reaches 7 and is reset.
                        if (++cameraDrag > 6) {
                            cameraDrag = 2;
                        }
                        cameraEnabled = true;
                        if (!soundOn2) {
                            soundOn = false;
                        }
                        lastTrack = lastTrack2;
                    }
                    else {
                        stopSound(0);
                        cameraEnabled = false;
                    }
                    buildMenuLabels(alphas, labels);
                }
                if ((hitboxes[selectedItem] & 0xFFFFFFF) == 0x11D) {
                    isHintOn = !isHintOn;
                    vibrateIfEnabled(500);
                    buildMenuLabels(alphas, labels);
                    // Of the three toggles, only this one calls saveSettings here.
                    saveSettings();
                }
                dialogOpen = true;
            }
            else if (pressed == 19) {
                playSound(0, 10, false);
                pendingScreen = 4;
                transitionTimer = 10;
            }
            updateFade(true);
        }
        // Drawing happens only when dialogOpen or backPressed is set. dialogOpen is cleared
        // afterwards, so the menu redraws only after setup or a change.
        if (n == 2 && (dialogOpen || backPressed)) {
            drawScreen();
            initPalette(-2145246686);
            fillRect(screenGraphics, 0, 0, 176, 205);
            final int c = sprites[7].getFrameHeight(0);
            final int b = sprites[7].getFrameWidth(0);
            final int c2 = sprites[167].getFrameHeight(7);
            // The minus is applied before the >>, so the title is centred on the 176-wide screen.
            // A frame 100 wide gives x = 38.
            sprites[7].drawFrame(screenGraphics, 0, 176 - b >> 1, 113 - c2 / 2 - c, 0);
            sprites[162].drawString(screenGraphics, getTableString(289).toUpperCase(), 88, 113 - c2 / 2 - c / 2, 3);
            drawMenuItems(105, labels);
            setClipRect(0, 0, 176, 205);
            dialogOpen = false;
        }
    }
    
    /**
     * Copies the 35 cell states at indices 322 to 356 of the level's slot, ending just before
     * index 0x165. Modes 0 and 1 switch to level 3 first.
     */
    private static void resetMenuState() {
        if (gameMode2 == 1 || gameMode2 == 0) {
            currentLevel2 = 3;
            for (int i = 0; i < 35; ++i) {
                cellStates[i] = bestScores2[currentLevel2][i + 322];
            }
        }
        else {
            for (int j = 0; j < 35; ++j) {
                cellStates[j] = bestScores2[currentLevel2][j + 322];
            }
        }
        for (int k = 0; k < 35; ++k) {
            cellStates[k] = bestScores2[currentLevel2][k + 322];
        }
    }
    
    static int scrollX;
    static int scrollY;
    static int difficulty;
    private static boolean running;
    private static Sprite2 cursorAnimation;
    private static Sprite2 pointerAnimation;
    static int gameState;
    static boolean gameOver;
    private static Unit[] actors;
    private static int columnIndex;
    private static int livesLeft;
    private static int[][] mapData;
    static int frameCount;
    public static int keyFire;
    static int[] settings;
    static int[][] levelData;
    static int[][] levelObjects;
    private static int[] keyStates;
    private static int[] itemX;
    private static int transitionTimer;
    private static boolean loading;
    private static int[] itemY;
    private static int[] itemWidths;
    private static int[] itemHeights;
    private static int[] menuValues;
    private static int[] menuTargets;
    private static int[] alphas;
    private static int[] menuStates;
    private static int[] cursorHistory;
    private static int[] hitboxes;
    private static int selectedItem;
    private static int pendingScreen;
    private static String[] labels;
    private static boolean touchActive;
    private static boolean hasInput;
    public static int currentLevel2;
    public static int[][] bestScores2;
    private static Image background;
    private static byte[] saveBuffer;
    private static boolean soundOn;
    private static boolean isMusicOn;
    private static boolean isHintOn;
    private static int lastTrack;
    static boolean levelComplete;
    private static boolean initialized;
    private static boolean resumed;
    static int gameMode4;
    private static boolean[] completedFlags;
    private static boolean redraw;
    private static boolean menuVisible;
    private static int lastChoice;
    private static boolean drawingFlag;
    private static boolean activeFlag;
    private static int blinkTimer2;
    public static boolean isMenuReady;
    private static boolean hasKey;
    /**
     * Tutorial step. Draw cases cover 1 to 17, and update cases cover 0 to 17.
     */
    static int stage;
    private static boolean blinkPhase;
    private static boolean cutsceneDone;
    private static boolean alive;
    private static boolean creditsDone;
    private static Unit heroActor;
    private static Unit enemyActor;
    private static Unit bossActor;
    private static Unit doorSprite;
    private static Unit currentSprite;
    private static Unit currentMenuItem;
    private static int cellWidth2;
    private static int cellHeight2;
    private static boolean finished;
    private static boolean enemyAlerted;
    private static Sprite2 highlightAnimation;
    private static int cursorX2;
    private static int cursorY2;
    /**
     * Holds the id of the message being scrolled, not a width. -1 forces a reset.
     */
    private static int hudWidth;
    private static int[] cellStates;
    static int selectedSlot;
    private static Unit focusActor;
    private static boolean dragged;
    private static int gestureKey = -1;
    private static int choiceCount;
    private static int choiceIndex;
    static boolean cutsceneDone2;
    private static boolean helpOn;
    private static boolean deadFlag;
    /**
     * Index 0 holds the pressed look of the current button and index 1 a confirm that is consumed
     * the same frame.
     */
    private static boolean[] buttonHeld2;
    private static int animPhase;
    private static boolean countdownDone;
    public static boolean paused2;
    public static Sprite[] sprites;
    private static int cursorColumn2;
    private static int cursorRow2;
    private static boolean dialogOpen;
    static int gameMode2;
    private static boolean cameraLocked;
    /**
     * Next music preview track, kept between 2 and 6.
     */
    private static int cameraDrag;
    private static boolean cameraEnabled;
    public static Graphics screenGraphics;
    private static boolean backPressed;
    static int frameDelta;
    private static int animFrame;
    private static String countryCode;
    
    static {
        GameCanvas.countryCode = "FR";
        GameCanvas.screenGraphics = null;
    }
}
