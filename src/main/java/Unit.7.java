final class Unit {
   static Unit[] slots = new Unit[4];
   public static int[] boardCells = new int[4];
   static Unit headNode;
   static Unit selectedUnit;
   static Unit hoveredUnit;
   private Unit parent;
   static Unit captive;
   static Unit freeNode;
   static Unit[] pool;
   static int spawnCount;
   static boolean initialized;
   static int[] hitBoxes = new int[40];
   Unit target;
   Unit next;
   boolean blocked;
   boolean active2;
   public static Unit[] activeNodes;
   public static boolean allowAction;
   private boolean armed;
   private boolean hovered;
   private boolean isEnabled;
   private boolean charged;
   private boolean hidden;
   private boolean hasKey;
   private boolean active;
   static int[] counters = new int[5];
   private static int[] pieceTypes = new int[5];
   static boolean[] done2 = new boolean[5];
   static int[][] slotLayout;
   static int difficulty2;
   static boolean finishedFlag;
   static int boxIndex = 0;
   static int[][] boxPositions = {{-1, -1, -1, -1, -1, -1, -1, -1}};
   static int[][] routes2 = {{-1, -1, -1, -1, -1, -1, -1, -1}};
   static int[] boxUsed = new int[4];
   public static short[] colorCodes;
   public static boolean[] enabledSlots;
   int index;
   int count;
   static String label;
   private short[] bounds;
   private static byte[] encodedData;
   private int[] pathX;
   private int[] firstTouch;
   private int[] pathSteps;
   private int cycleState;
   private int boardX;
   private int boardY;
   private int boardW;
   private int boardH;
   private int frameIndex;
   private PathFinder pathFinder;
   private static int pathCount;
   private static int pathIndex;
   private static int[][] colorTable;
   private int cursorX;
   private int cursorY;
   private int dragX;
   private int dragY;
   private int scrollX;
   private int scrollY;
   private int targetY;
   private boolean autoFire;
   private int facing;
   private boolean attacked;
   private static int baseSpeed;
   private int fireRateDiv = 1;
   private int fireRateMul = 1;
   private int jumpHeight;
   private int fallCount = 0;
   private boolean isWinner;
   static int[] actorQueue;
   static int queueSize;
   int ammo;
   private boolean isBonus;
   boolean hasPath;
   private int[] currentRow;
   private int enemyCount;
   static int[][] mapTiles;
   static Unit[] activeNodes2;
   private static int currentIndex;
   static byte[] levelData;
   static int[] hitCounts;
   Unit nextUnit;
   int boxKind;
   int kind2;
   int posX;
   int posY;
   int damage;
   int armor;
   int slotIndex;
   private int attackPower;
   private int defensePower;
   private int cost;
   int behaviorCode;
   Sprite2 animator;
   int action;
   private int ownSlot = -1;
   int mode;
   boolean dead2;
   private boolean isOpen;
   private int routeSelector;
   private static int[] losses;

   private void handleTouch(int type) {
      switch(type) {
      case 0:
         // pathX is the cell being touched. firstTouch and pathSteps hold the two ends passed to
         // findPath.
         if (this.pathX[0] != this.pathSteps[0] || this.pathX[1] != this.pathSteps[1]) {
            // Touching the current start again advances the frame. Touching any other cell sets
            // cycleState to 3, and that cell becomes the new start.
            if (this.pathX[0] == this.firstTouch[0] && this.pathX[1] == this.firstTouch[1]) {
               this.advanceFrame();
            } else {
               this.cycleState = 3;
            }

            this.firstTouch[0] = this.pathX[0];
            this.firstTouch[1] = this.pathX[1];
         }
         break;
      case 1:
         if ((this.pathX[0] != this.firstTouch[0] || this.pathX[1] != this.firstTouch[1]) && (this.pathX[0] != this.pathSteps[0] || this.pathX[1] != this.pathSteps[1])) {
            this.pathSteps[0] = this.pathX[0];
            this.pathSteps[1] = this.pathX[1];
         } else if (this.pathX[0] == this.firstTouch[0] && this.pathX[1] == this.firstTouch[1]) {
            this.advanceFrame();
         }
         break;
      case 2:
         if ((this.pathX[0] != this.firstTouch[0] || this.pathX[1] != this.firstTouch[1]) && (this.pathX[0] != this.pathSteps[0] || this.pathX[1] != this.pathSteps[1])) {
            // toggle the cell in the 50-wide grid between open and blocked
            int cell = this.pathX[1] * 50 + this.pathX[0];
            // Cell (3, 2) maps to index 2 * 50 + 3 = 103.
            if (encodedData[cell] == -1) {
               encodedData[cell] = 0;
            } else {
               encodedData[cell] = -1;
            }
         } else if (this.pathX[0] == this.firstTouch[0] && this.pathX[1] == this.firstTouch[1]) {
            this.advanceFrame();
         }
         break;
      default:
         break;
      }

      // Every touch drops the stored path length, so atTarget treats path units as not arrived
      // until computePath runs again.
      if (this.frameIndex != -1) {
         this.frameIndex = -1;
      }

   }

   static void resetBoard() {
      // 1750 bytes is 50 × 35 cells, the size passed to pathFinder.init; every cell starts at 0.
      encodedData = new byte[1750];

      for(int i = 0; i < encodedData.length; ++i) {
         encodedData[i] = 0;
      }

   }

   private void clearTouch() {
      this.firstTouch[0] = -1;
      this.firstTouch[1] = -1;
      this.pathSteps[0] = -1;
      this.pathSteps[1] = -1;
      this.frameIndex = -1;
   }

   private void computePath() {
      this.hasPath = false;
      boolean ready = false;
      // -1 on any coordinate means that end has not been touched yet; clearTouch sets all four to
      // -1.
      if (this.firstTouch[0] != -1 && this.firstTouch[1] != -1 && this.pathSteps[0] != -1 && this.pathSteps[1] != -1) {
         ready = true;
      }

      if (ready) {
         this.pathFinder.init(50, 35, encodedData, this.boardX, this.boardY, this.boardW, this.boardH);
         this.pathFinder.findPath(this.firstTouch[0], this.firstTouch[1], this.cycleState, this.pathSteps[0], this.pathSteps[1]);
         this.frameIndex = this.pathFinder.pathLength();
         this.hasPath = true;
         if (this == headNode) {
            int remaining = this.frameIndex;
            int lastX = -1;
            int lastY = -1;
            int points = 0;
            pathCount = 0;

            // keep only the corner points of the path, walking it backwards
            while(remaining > 0) {
               --remaining;
               int pointX = this.pathFinder.pointX(remaining);
               int pointY = this.pathFinder.pointY(remaining);
               // A point is kept only when both of its coordinates differ from the last kept
               // corner. What gets stored is the previous point in the backward walk, at index
               // remaining + 1. Since lastX starts at -1, the first step always stores one.
               if (lastX != pointX && lastY != pointY) {
                  lastX = this.pathFinder.pointX(remaining + 1);
                  lastY = this.pathFinder.pointY(remaining + 1);
                  colorTable[points][0] = lastX;
                  colorTable[points][1] = lastY;
                  ++points;
               }
            }

            // Point 0 closes the list, so colorTable needs one row per corner plus one.
            colorTable[points][0] = this.pathFinder.pointX(0);
            colorTable[points][1] = this.pathFinder.pointY(0);
            pathCount = points + 1;
            // Entry 0 is never a target. advanceTarget starts reading at colorTable[1], and the
            // head arrives once pathIndex reaches pathCount.
            pathIndex = 1;
         }
      }

   }

   private void updateSpeed() {
      this.jumpHeight = baseSpeed;
      this.fireRateDiv = 1;
      this.fireRateMul = 1;
      if (this.kind2 == 3 || this.kind2 == 2 || this.kind2 == 22) {
         if (this.kind2 == 3) {
            // Kind 3 moves 5/4 as fast, so baseSpeed 8 becomes 10.
            this.jumpHeight = this.jumpHeight * 5 / 4;
         }

         if (this.index == 1) {
            if (difficulty2 == 3) {
               this.fireRateDiv = 3;
               this.fireRateMul = 1;
            } else {
               this.fireRateDiv = 14;
               this.fireRateMul = 10;
            }
         } else if (this.index == 2) {
            if (difficulty2 == 3) {
               this.fireRateDiv = 3;
               this.fireRateMul = 1;
            } else {
               this.fireRateDiv = 18;
               this.fireRateMul = 10;
            }
         } else if (difficulty2 == 3) {
            this.fireRateDiv = 3;
            this.fireRateMul = 1;
         }
      }

      // Integer math truncates here. baseSpeed 10 on kind 3 gives 12, then index 1 at normal
      // difficulty gives 12 * 14 / 10 = 16; difficulty 3 triples the speed instead.
      this.jumpHeight = this.jumpHeight * this.fireRateDiv / this.fireRateMul;
      // scrollX and dragY hold the target cell, and cursorY and cursorX hold the current one. An
      // axis that is already lined up keeps its previous velocity component.
      if (this.scrollX > this.cursorY) {
         this.facing = 3;
         this.defensePower = this.jumpHeight;
      }

      if (this.scrollX < this.cursorY) {
         this.facing = 0;
         this.defensePower = -this.jumpHeight;
      }

      int verticalFacing = this.facing;
      if (this.dragY > this.cursorX) {
         this.facing = 2;
         this.attackPower = this.jumpHeight;
      }

      if (this.dragY < this.cursorX) {
         this.facing = 1;
         this.attackPower = -this.jumpHeight;
      }

      int horizontalFacing = this.facing;
      // face along the axis with the larger distance
      if (Math.abs(this.dragY - this.cursorX) >= Math.abs(this.scrollX - this.cursorY)) {
         this.facing = horizontalFacing;
      } else {
         this.facing = verticalFacing;
      }

      // Ties favour the horizontal facing. Only the chosen axis is set to the larger of the two
      // speeds; the other component keeps the value set above.
      int chosenFacing = this.facing;
      int absX = this.attackPower < 0 ? -this.attackPower : this.attackPower;
      int absY = this.defensePower < 0 ? -this.defensePower : this.defensePower;
      int speed = absX > absY ? absX : absY;
      if (chosenFacing == 3) {
         this.defensePower = speed;
      } else if (chosenFacing == 0) {
         this.defensePower = -speed;
      } else if (chosenFacing == 2) {
         this.attackPower = speed;
      } else if (chosenFacing == 1) {
         this.attackPower = -speed;
      }

   }

   private void updateAnimation() {
      int current = this.animator.getAnimation();
      int animation = 0;
      if (this.kind2 == 2) {
         animation = 9;
         if (this.attacked) {
            animation = 0;
         }

         animation += this.facing;
      } else if (this.kind2 == 3) {
         animation = 4;
         switch(GameCanvas.computeAngle(this.dragY - this.cursorX, -(this.scrollX - this.cursorY))) {
         case 0:
            animation = 6;
            break;
         case 1:
            animation = 30;
            break;
         case 2:
            animation = 4;
            break;
         case 3:
            animation = 31;
            break;
         case 4:
            animation = 5;
            break;
         case 5:
            animation = 28;
            break;
         case 6:
            animation = 7;
            break;
         case 7:
            animation = 29;
            break;
         default:
            break;
         }
      } else if (this.kind2 == 22) {
         animation = 2;
         animation += this.facing;
      }

      // The animation restarts only on a change, so a looping animation is not reset every frame;
      // fallCount restarts with it.
      if (animation != current) {
         this.animator.setAnimation(animation, -1);
         this.fallCount = 0;
      }

   }

   final void setPosition(int posX, int posY) {
      this.posX = posX;
      this.posY = posY;
   }

   private void updateMovement() {
      if (!this.atTarget()) {
         // This 2-pixel lift is undone right after the move.
         if (this.kind2 == 2 && this.action == 2 && (GameCanvas.selectedSlot == 0 || GameCanvas.selectedSlot == 3 || GameCanvas.selectedSlot == 4)) {
            this.posY -= 2;
         }

         // Each velocity is scaled by frameDelta and shifted down 8 bits before conversion, so the
         // distance moved follows elapsed time rather than frame count.
         int stepX = GameCanvas.fromFixedPoint(this.attackPower * GameCanvas.frameDelta >> 8);
         int stepY = GameCanvas.fromFixedPoint(this.defensePower * GameCanvas.frameDelta >> 8);
         // Clamping to the target pixel prevents overshoot, which matters because without a path
         // atTarget tests exact equality.
         if (this.attackPower < 0) {
            this.posX = Math.max(this.posX + stepX, this.scrollY);
         } else {
            this.posX = Math.min(this.posX + stepX, this.scrollY);
         }

         if (this.defensePower < 0) {
            this.posY = Math.max(this.posY + stepY, this.targetY);
         } else {
            this.posY = Math.min(this.posY + stepY, this.targetY);
         }

         if (this.kind2 == 2 && this.action == 2 && (GameCanvas.selectedSlot == 0 || GameCanvas.selectedSlot == 3 || GameCanvas.selectedSlot == 4)) {
            this.posY += 2;
            // Undoing the lift can leave the unit exactly 2 pixels from targetY once x has
            // arrived, so it snaps there and atTarget can succeed.
            if (this.posX == this.scrollY && Math.abs(this.posY - this.targetY) == 2) {
               this.posY = this.targetY;
            }
         }

         if (pool[0] != null && this.behaviorCode != -22) {
            // The pool is scanned up to its first null entry. Each unit's bounds are x and y
            // offsets from its position, followed by width and height.
            for(int i = 0; i < pool.length && pool[i] != null; ++i) {
               int[] rect = new int[4];
               rect[0] = pool[i].posX + pool[i].bounds[0];
               rect[1] = pool[i].posY + pool[i].bounds[1];
               rect[2] = rect[0] + pool[i].bounds[2];
               rect[3] = rect[1] + pool[i].bounds[3];
               if (GameCanvas.inRect(this.posX, this.posY, rect)) {
                  // Only animations 0 and 2 switch to animation 1. The hit still sets damage and
                  // armor to 1 whatever is playing.
                  switch(pool[i].animator.getAnimation()) {
                  case 0:
                  case 2:
                     pool[i].animator.setAnimation(1, 1);
                     if (this.action == 2) {
                        GameCanvas.playSoundEffect(46);
                     }
                     break;
                  default:
                     break;
                  }

                  this.damage = 1;
                  this.armor = this.damage;
               }
            }
         }

         // Kind 3 picks from eight directions, so its animation is refreshed on every moving frame
         // rather than only when facing changes.
         if (this.kind2 == 3) {
            this.updateAnimation();
            return;
         }
      } else {
         boolean arrived;
         if (!this.hasPath) {
            // Without a path the unit follows a route row, which ends at a 65535 entry or once
            // enemyCount passes 5.
            arrived = 65535 == this.currentRow[this.enemyCount] || this.enemyCount > 5;
         } else if (this != headNode) {
            arrived = false;
            // A follower arrives only at path point 0 (dragX 0); it then snaps to the target pixel
            // and drops its path.
            if (this.atTarget() && this.dragX == 0) {
               arrived = true;
            }

            if (arrived) {
               this.posX = this.scrollY;
               this.posY = this.targetY;
               this.hasPath = false;
               this.pathFinder.clear(false);
            }
         } else {
            arrived = pathIndex >= pathCount;
         }

         if (arrived) {
            this.autoFire = false;
            if (this.kind2 == 3) {
               if (GameCanvas.mode == 1) {
                  GameCanvas.applyState(GameCanvas.screenId == 44 ? 2 : 3);
                  this.onAction(20);
                  GameCanvas.stageCount = 0;
                  GameCanvas.panelX = -130;
                  return;
               }

               this.onAction(15);
               if (this.target.kind2 == 12 && this.target.next != null) {
                  this.target.next.handleAction(8);
                  this.onAction(11);
                  this.target.isBonus = false;
                  this.target = null;
                  return;
               }

               if (this.target.next != null && !this.isWinner && this.target.blocked && this.target.next.mode == 2 && !GameCanvas.exitRequested && captive == null) {
                  this.next = this.target.next;
                  if (this.target.next.dead2) {
                     GameCanvas.enterStage(this.target.kind2);
                     this.target.active2 = true;
                     GameCanvas.dialogIndex = this.target.next.cost;
                  } else {
                     this.target.next.dispatch(3);
                  }

                  this.target.isBonus = false;
                  this.target = null;
                  this.onAction(12);
                  return;
               }
            } else if (this.kind2 == 2) {
               if (this.action == 2) {
                  this.onAction(3);
                  this.damage = 1;
                  this.armor = this.damage;
                  return;
               }

               if (this.action == 11) {
                  this.handleAction(7);
                  this.target = null;
                  // The first slot-0 unit to finish action 11 while freeNode has no link becomes
                  // that link.
                  if (freeNode.next == null && this.ownSlot == 0) {
                     freeNode.next = this;
                     return;
                  }
               } else if (this.action == 14) {
                  if (this.isOpen) {
                     this.currentRow = mapTiles[this.routeSelector];
                     this.enemyCount = 0;
                     this.action = 13;
                     this.isOpen = false;
                     return;
                  }
               } else if (this.action == 13 || this.action == 1) {
                  this.unlink();
                  if (GameCanvas.gameMode2 == 1) {
                     if (GameCanvas.collectCount > 0) {
                        GameCanvas.cameraUp = GameCanvas.cameraLag;
                        headNode.onAction(19);
                        return;
                     }

                     // levelData holds 30 bytes per chapter, and byte 1 is the jumpVelocity
                     // threshold. Chapter 2 uses bytes 60 to 89, so its threshold is byte 61.
                     if (GameCanvas.comboCount >= levelData[GameCanvas.chapterIndex * 30 + 1]) {
                        GameCanvas.cameraUp = 0;
                        GameCanvas.comboCount = 0;
                        ++GameCanvas.chapterIndex;
                        // Chapters run in groups of five. Stepping into the first chapter of the
                        // next group is undone and nothing is reloaded, so the unit stays on the
                        // last chapter of its group.
                        if (GameCanvas.chapterIndex % 5 == 0) {
                           --GameCanvas.chapterIndex;
                           return;
                        }

                        // load the next chapter's settings into every unit
                        for(Unit unit = slots[1]; unit != null; unit = unit.nextUnit) {
                           switch(unit.kind2) {
                           case 3:
                              // Level bytes are stored one-based; after subtracting one, a stored
                              // 0 becomes -1.
                              unit.index = levelData[GameCanvas.chapterIndex * 30 + 24] - 1;
                              break;
                           case 4:
                              unit.count = levelData[GameCanvas.chapterIndex * 30 + 14 + unit.slotIndex] - 1;
                              break;
                           case 5:
                              unit.count = levelData[GameCanvas.chapterIndex * 30 + 2 + unit.slotIndex] - 1;
                              if (unit.count >= 0) {
                                 flagRows(0);
                              }
                              break;
                           case 6:
                              unit.count = levelData[GameCanvas.chapterIndex * 30 + 4 + unit.slotIndex] - 1;
                              if (unit.count >= 0) {
                                 flagRows(1);
                              }
                              break;
                           case 7:
                              unit.count = levelData[GameCanvas.chapterIndex * 30 + 7 + unit.slotIndex] - 1;
                              if (unit.count >= 0) {
                                 flagRows(2);
                              }
                              break;
                           case 8:
                              unit.count = levelData[GameCanvas.chapterIndex * 30 + 9 + unit.slotIndex] - 1;
                              if (unit.count >= 0) {
                                 flagRows(3);
                              }
                              break;
                           case 9:
                              unit.count = levelData[GameCanvas.chapterIndex * 30 + 11 + unit.slotIndex] - 1;
                              if (unit.count >= 0) {
                                 flagRows(4);
                              }
                              break;
                           case 10:
                              unit.index = levelData[GameCanvas.chapterIndex * 30 + 18] - 1;
                              break;
                           case 11: {
                              // chapterIndex was already incremented, so the previous chapter's
                              // row exists. Boxes from previousBoxes up to boxIndex - 1 are new
                              // and get spawned; going from 1 to 3 spawns boxes 1 and 2.
                              byte previousBoxes = levelData[(GameCanvas.chapterIndex - 1) * 30 + 19];
                              boxIndex = levelData[GameCanvas.chapterIndex * 30 + 19];
                              unit.index = boxIndex - 1;
                              if (unit.index >= 0 && boxIndex > previousBoxes) {
                                 for(int box = previousBoxes; box < boxIndex; ++box) {
                                    spawnFromBox(box);
                                    boxUsed[box] = 0;
                                    // Each box owns two adjacent entries, x at box * 2 and y at
                                    // box * 2 + 1, so box 2 uses entries 4 and 5.
                                    routes2[0][box << 1] = boxPositions[0][box << 1];
                                    routes2[0][(box << 1) + 1] = boxPositions[0][(box << 1) + 1];
                                 }
                              }
                              break;
                           }
                           case 22:
                              switch(unit.boxKind) {
                              case 0:
                                 unit.index = levelData[GameCanvas.chapterIndex * 30 + 20] - 1;
                                 break;
                              case 1:
                                 unit.index = levelData[GameCanvas.chapterIndex * 30 + 21] - 1;
                                 break;
                              case 2:
                                 unit.index = levelData[GameCanvas.chapterIndex * 30 + 22] - 1;
                                 break;
                              case 3:
                                 unit.index = levelData[GameCanvas.chapterIndex * 30 + 23] - 1;
                                 break;
                              default:
                                 break;
                              }
                              break;
                           default:
                              break;
                           }

                           switch(unit.kind2) {
                           case 4:
                           case 5:
                           case 6:
                           case 7:
                           case 8:
                           case 9:
                              // Kinds 4 to 9 that have no index of their own fall back to the
                              // count just loaded.
                              if (unit.index == -1) {
                                 unit.index = unit.count;
                              }
                              break;
                           default:
                              break;
                           }

                           // Kinds 11, 22 and 3 keep their current animation; every other kind is
                           // rescaled from its new index.
                           if (unit.kind2 != 11 && unit.kind2 != 22 && unit.kind2 != 3) {
                              int current = unit.animator.getAnimation();
                              int animation = scaleByType(unit, unit.index, current);
                              unit.animator.setAnimation(animation, -1);
                           }
                        }

                        pieceTypes[0] = levelData[GameCanvas.chapterIndex * 30 + 28] - 1;
                        pieceTypes[1] = levelData[GameCanvas.chapterIndex * 30 + 25] - 1;
                        pieceTypes[2] = levelData[GameCanvas.chapterIndex * 30 + 26] - 1;
                        pieceTypes[3] = levelData[GameCanvas.chapterIndex * 30 + 29] - 1;
                        pieceTypes[4] = levelData[GameCanvas.chapterIndex * 30 + 27] - 1;

                        for(int i = 0; i < 5; ++i) {
                           // -1 marks an absent piece type; type 0 gets 2 and any other type gets
                           // 5.
                           counters[i] = pieceTypes[i] < 0 ? -1 : (pieceTypes[i] == 0 ? 2 : 5);
                        }

                        slotLayout = collectActiveSlots(false);
                        countRows();
                        GameCanvas.firstFrame = true;
                        return;
                     }
                  }
               }
            } else if (this.kind2 == 22) {
               if (this.action == 2) {
                  this.onAction(15);
                  this.damage = 1;
                  this.armor = this.damage;
                  return;
               }

               if (this.action == 14) {
                  this.onAction(12);
                  this.posY -= 10;
                  return;
               }
            }
         } else {
            this.advanceTarget();
            int previousFacing = this.facing;
            this.updateSpeed();
            if (this.facing != previousFacing) {
               this.updateAnimation();
            }
         }
      }
   }

   private boolean atTarget() {
      boolean reached = false;
      if (!this.hasPath) {
         if (this.posX == this.scrollY && this.posY == this.targetY) {
            reached = true;
         }
      } else if (this.frameIndex != -1 && this.dragX >= 0 && this.dragX <= this.frameIndex) {
         reached = false;
         if (this.cursorX == this.dragY && this.cursorY == this.scrollX) {
            reached = true;
         }
      } else {
         reached = false;
      }

      return reached;
   }

   private void advanceTarget() {
      if (!this.hasPath) {
         if (this.currentRow != null) {
            int[] point = findRoute(this.currentRow[this.enemyCount]);
            this.scrollY = point[0];
            this.targetY = point[1];
            // The route gives pixels; dividing by 8 gives the cell.
            this.dragY = this.scrollY / 8;
            this.scrollX = this.targetY / 8;
            ++this.enemyCount;
         }

      } else {
         if (this == headNode) {
            this.dragY = colorTable[pathIndex][0];
            this.scrollX = colorTable[pathIndex][1];
            // Cells are 8 pixels wide and the unit aims at the cell centre; cell 5 maps to pixel
            // 44.
            this.scrollY = (this.dragY << 3) + 4;
            this.targetY = (this.scrollX << 3) + 4;
            ++pathIndex;
         } else {
            // Followers walk the pathFinder points from the high index down to 0 and stay on point
            // 0 once there.
            if (this.dragX > 0) {
               --this.dragX;
            }

            this.dragY = this.pathFinder.pointX(this.dragX);
            this.scrollX = this.pathFinder.pointY(this.dragX);
            this.scrollY = (this.dragY << 3) + 4;
            this.targetY = (this.scrollX << 3) + 4;
         }

      }
   }

   private static void removeFromQueue(Unit unit) {
      if (unit.ammo != -1) {
         // ammo holds the unit's position in actorQueue. Later entries shift left, and the freed
         // last slot gets -1.
         for(int slot = unit.ammo; slot < actorQueue.length - 1; ++slot) {
            actorQueue[slot] = actorQueue[slot + 1];
         }

         actorQueue[actorQueue.length - 1] = -1;
         // Setting ammo to -1 marks the unit as not queued, so a second call does nothing.
         queueSize = Math.max(queueSize - 1, 0);
         unit.ammo = -1;
      }

   }

   static Unit findWaitingActor() {
      currentIndex = 0;

      for(int i = 0; i < 10; ++i) {
         // Only the first 10 entries are scanned, so activeNodes2 must be at least that long. When
         // none qualifies, currentIndex stays 0 and null is returned.
         if (activeNodes2[i] != null && activeNodes2[i].next == null && activeNodes2[i].index >= 0) {
            currentIndex = i;
            return activeNodes2[i];
         }
      }

      return null;
   }
}
