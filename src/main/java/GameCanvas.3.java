import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Drawable, Updatable, Tickable, Runnable {
   public static Graphics screenGraphics = null;
   private static int screenHeight = 220;
   public static Sprite[] sprites;
   static int elapsedTime;
   static int frameCounter;
   static int frameDelta;
   public static int mode;
   static boolean soundEnabled;
   private static boolean restoreScreen;
   static boolean[] flags;
   static int scrollY;
   static int cursorY3;
   private static int pauseDelay;
   private static int bonusTimer2;
   private static int comboCount2;
   private static int pendingEffect;
   private static int nextState;
   private static int[] menuItemsD;
   private static int[] defaultRows;
   private static Image logoImage;
   private static int creditsSpeed;
   private static boolean dialogOpen;
   private static String statusText;
   private static boolean activeFlag;
   private static int cursorMin;
   private static int cursorMax;
   private static int cursorLimit;
   private static int bossPhase;
   private static int blinkTimer2;
   private static boolean hasMap;
   private static Sprite2 cursor;
   private static Sprite2 cursorSprite;
   private static Unit currentSprite;
   private static boolean[] boardFlags;
   private static int[] angleTable;
   private static int angle90 = degreesToAngle(90);
   private static int angle180 = degreesToAngle(180);
   private static int angle270 = degreesToAngle(270);
   private static int angle360 = degreesToAngle(360);

   private static void drawNameEntry() {
      cursorSprite.update(frameDelta);
      if (dialogOpen) {
         // Both sprite slots are loaded before their first use in this block.
         if (sprites[7] == null) {
            playSlotSound(7, 1, 0, 24);
         }

         if (sprites[6] == null) {
            playSlotSound(6, 1, 0, 24);
         }

         sprites[7].drawFrame(screenGraphics, 1, 11, 6, 0);
         int titleWidth = sprites[7].getFrameWidth(0);
         sprites[7].drawFrame(screenGraphics, 0, 88 - (titleWidth >> 1), 1, 0);
         sprites[7].getFrameHeight(0);
         sprites[162].drawString(screenGraphics, getTableString(35), 88, 9, 3);
         int keyHeight = sprites[7].getFrameHeight(7);
         int keyWidth = sprites[7].getFrameWidth(7);
         // Five keys are spread across 132 pixels starting at x 22, which leaves a 22 pixel margin
         // on each side of the 176 pixel screen.
         int keyStep = (132 - keyWidth) / 4;
         int x = 22;
         int y = 48;

         // letter grid A..Z, five keys per row
         for(int letterIndex = 0; letterIndex < 26; ++letterIndex) {
            String letter = String.valueOf((char)('A' + letterIndex));
            if (bossPhase - cursorMin == letterIndex && activeFlag) {
               // blinkTimer2 / 2 % 2 switches the highlight frame every two ticks.
               sprites[7].drawFrame(screenGraphics, blinkTimer2 / 2 % 2 == 0 ? 7 : 8, x, y, 0);
            } else {
               sprites[7].drawFrame(screenGraphics, 7, x, y, 0);
            }

            if (letter != null) {
               sprites[162].drawString(screenGraphics, letter, x + (keyWidth >> 1), y + (keyHeight >> 1), 3);
            }

            if (letterIndex + cursorMin == bossPhase) {
               cursorSprite.setPosition(x + 7, y + 8);
            }

            x += keyStep;
            if ((letterIndex + 1) % 5 == 0) {
               x = 22;
               y += 22;
            }
         }

         if (bossPhase == cursorMax && activeFlag) {
            sprites[7].drawFrame(screenGraphics, blinkTimer2 / 2 % 2 == 0 ? 10 : 11, x, y, 0);
         } else {
            sprites[7].drawFrame(screenGraphics, 10, x, y, 0);
         }

         if (26 + cursorMin == bossPhase) {
            cursorSprite.setPosition(x + 7, y + 8);
         }

         if (activeFlag && bossPhase == cursorLimit) {
            if (bossPhase == cursorLimit) {
               sprites[6].drawFrame(screenGraphics, (blinkTimer2 / 2 % 2 == 0 ? 14 : 15), 62, 177, 0);
            }
         } else if (statusText.length() <= 0 || hasMap) {
            sprites[6].drawFrame(screenGraphics, 15, 62, 177, 0);
         } else {
            sprites[6].drawFrame(screenGraphics, 14, 62, 177, 0);
         }

         if (27 + cursorMin == bossPhase) {
            cursorSprite.setPosition(85, 184);
         }
      }

      cursorSprite.draw();
      int boxHeight = sprites[7].getFrameHeight(7);
      int boxWidth = sprites[7].getFrameWidth(6);
      // Subtraction binds tighter than the shift, so this is (176 - boxWidth) / 2, centring the
      // box.
      sprites[7].drawFrame(screenGraphics, 6, 176 - boxWidth >> 1, 21, 0);
      sprites[162].drawString(screenGraphics, statusText, 88, (21 + (boxHeight >> 1)), 3);
      // blinking caret while the name is shorter than 8 characters
      if (statusText.length() < 8 && (System.currentTimeMillis() & 256L) != 0L) {
         sprites[162].measure(statusText);
         // Half of 176 plus the measured width gives the right edge of the centred text, so the
         // caret follows the last character.
         sprites[162].drawString(screenGraphics, "_", (176 + Sprite.getLastWidth()) / 2 + sprites[162].getCharSpacing(), (21 + (boxHeight >> 1)), 3);
      }
   }

   private static void fillScreen(int color) {
      screenGraphics.setColor(color);

      int x = 0;
      int y = 0;
      int w = 176;
      int h = 205;
      // clipRect intersects with the current clip, so it can only narrow it. The clip is left
      // narrowed after this method returns.
      screenGraphics.clipRect(x, y, w, h);
      fillScreen(0, 0, 176, 205);
   }

   public static final String getText(int key) {
      return getTableString(key);
   }

   static String formatMoney(int value) {
      String result;
      if (value >= 1000) {
         // thousands separator depends on the selected language
         String separator = "";
         // Languages 2, 4, 6 and 10 group with a space only from 10000 up, and 11 and 14 with a
         // dot only from 10000 up, so 1234 stays "$1234" for them. An unlisted language returns
         // the plain number.
         switch (creditsSpeed) {
            case 0:
            case 7:
            case 8:
            case 9:
               separator = ",";
               break;
            case 1:
            case 5:
               separator = ".";
               break;
            case 2:
            case 4:
            case 6:
            case 10:
               if (value >= 10000) {
                  separator = " ";
               }
               break;
            case 3:
            case 12:
            case 13:
               separator = " ";
               break;
            case 11:
            case 14:
               if (value >= 10000) {
                  separator = ".";
               }
               break;
            default:
               return "$" + value;
         }

         result = "";
         int groupValue = value % 1000;
         if (groupValue < 0) {
            groupValue = -groupValue;
         }

         int rest = value / 1000;
         // Groups are built right to left. For 1000005 with ",": "005", then ",005", then
         // "000,005", then "1,000,005". Inner groups keep their zero padding; the leading group is
         // added unpadded.
         while (0 != groupValue || 0 != rest) {
            if (groupValue < 10) {
               result = groupValue < 0 ? "00" + (-groupValue) + result : "00" + groupValue + result;
            } else if (groupValue < 100) {
               result = groupValue < 0 ? "0" + (-groupValue) + result : "0" + groupValue + result;
            } else {
               result = groupValue < 0 ? (-groupValue) + result : groupValue + result;
            }

            groupValue = rest % 1000;
            rest /= 1000;
            if (0 != rest) {
               result = separator + result;
               continue;
            }

            if (0 != groupValue) {
               result = groupValue + separator + result;
               groupValue = 0;
            }
         }
      } else {
         result = "" + value;
      }

      return "$" + result;
   }

   /**
    * Both ASCII and full-width forms are listed.
    */
   private static boolean isOpeningPunct(char ch) {
      return '\'' == ch || '"' == ch || '(' == ch || '（' == ch || '‘' == ch || '“' == ch || '…' == ch || '–' == ch || '—' == ch || '―' == ch;
   }

   private static boolean isClosingPunct(char ch) {
      return '’' == ch || '”' == ch || ')' == ch || '）' == ch || '。' == ch || '，' == ch || '？' == ch || '：' == ch || '；' == ch || '！' == ch || ',' == ch || '.' == ch || '?' == ch || ':' == ch || ';' == ch || '!' == ch;
   }

   // Returns the direction of the vector as one of 8 sectors.
   public static int computeAngle(int y, int wsin) {
      int sectorSize = angle90 / 2;
      int halfSector = sectorSize / 2;
      // The table is built on the first call. The index is the smaller component shifted left 8
      // and divided by the larger, so it is 0..256 and needs 257 entries.
      if (angleTable == null) {
         angleTable = new int[257];

         for(int i = 0; i < 257; ++i) {
            angleTable[i] = 256 > 0 ? (i > 0 ? binarySearchAngle(0, angle90, (i << 8) / 256) : (i == 0 ? 0 : binarySearchAngle(angle270, angle360, (i << 8) / 256))) : (256 == 0 ? (i > 0 ? angle90 : (i == 0 ? 0 : angle270)) : (i > 0 ? binarySearchAngle(angle90, angle180, (i << 8) / 256) : (i == 0 ? angle180 : binarySearchAngle(angle180, angle270, (i << 8) / 256))));
         }
      }

      int angle;
      // A zero y is handled first so no branch below divides by zero. Each branch divides by the
      // larger magnitude, keeping the index within the table.
      if (y == 0) {
         angle = wsin > 0 ? angle90 : (wsin == 0 ? 0 : angle270);
      } else if (y > 0) {
         if (wsin >= 0) {
            if (y >= wsin) {
               angle = angleTable[(wsin << 8) / y];
            } else {
               angle = angle90 - angleTable[(y << 8) / wsin];
            }
         } else {
            int negWsin = -wsin;
            if (y >= negWsin) {
               angle = angle360 - angleTable[(negWsin << 8) / y];
            } else {
               angle = angle270 + angleTable[(y << 8) / negWsin];
            }
         }
      } else {
         int negY = -y;
         if (wsin >= 0) {
            if (negY >= wsin) {
               angle = angle180 - angleTable[(wsin << 8) / negY];
            } else {
               angle = angle90 + angleTable[(negY << 8) / wsin];
            }
         } else {
            int negWsin = -wsin;
            if (negY >= negWsin) {
               angle = angle180 + angleTable[(negWsin << 8) / negY];
            } else {
               angle = angle270 - angleTable[(negY << 8) / negWsin];
            }
         }
      }

      // Adding half a sector centres each of the 8 sectors on its direction, so sector 0 spans
      // half a sector on either side of angle 0. The modulo folds angles near 360 back to 0.
      return ((angle + halfSector) % angle360) / sectorSize % 8;
   }

   private static void saveClip() {
      pauseDelay = screenGraphics.getClipX();
      bonusTimer2 = screenGraphics.getClipY();
      comboCount2 = screenGraphics.getClipWidth();
      pendingEffect = screenGraphics.getClipHeight();
   }

   private static void restoreClip() {
      // This must follow saveClip. Afterwards the saved fields read -1 until the next save.
      setClipRect(pauseDelay, bonusTimer2, comboCount2, pendingEffect);
      pauseDelay = -1;
      bonusTimer2 = -1;
      comboCount2 = -1;
      pendingEffect = -1;
   }

   static void enterState(int state) {
      // Key states and the current state are cleared before the next state is recorded.
      clearKeyStates();
      resetPointer();
      nextState = state;
      restoreScreen = true;
   }
}
