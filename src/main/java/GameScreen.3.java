import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Main game canvas. run() drives the per-state loop: drawing, input handling,
// object and effect updates, and screen transitions.
public final class GameScreen extends GameCanvas implements Runnable {

   private final String name;
   private final int variant;

   /**
    * Bit mask of pressed keys: 4 left, 8 right, 1 and 2 actions, 16 select or bonus, 32 menu. Most
    * handlers clear an action bit once used, so one press acts once. run() never clears 4 and 8,
    * so a held direction repeats a step each time the basket comes to rest.
    */
   private static byte keyState = 0;
   private static boolean loading = false;
   private static long lastKeyTime = 0L;
   private static byte[][] texts = null;
   private static byte language = 0;
   /**
    * The first five entries are the word for "language" in each language, and the next five are
    * the language names in the same order. Selection 0 to 4 indexes both, so selection 1 shows
    * "Language" and "English".
    */
   private static final String[] LANGUAGE_NAMES = new String[]{"Sprache", "Language", "Lingua", "Idioma", "Langue", "Deutsch", "English", "Italiano", "Espa\u00f1ol", "Fran\u00e7ais"};
   /**
    * -1 matches no case, so run() idles until a state is set. States: 0 collect, 1 sort, 2 swap, 3
    * catch, 4 scores, 16 language and sound pages, 32 loading, 64 splash.
    */
   protected static byte state = -1;
   private static boolean dialogShown = false;
   private static boolean menuShown = false;
   private static long frameStart;
   private static long frameCount = 0L;
   private static int tick;
   private static long frameTime;
   private static Graphics gfx = null;
   private static boolean dirty = false;
   private static Image uiImage = null;
   private static Image itemImage = null;
   private static Image backgroundImage = null;
   private static Image previousImage = null;
   private static Image spareImage = null;
   private static int menuIndex = 0;
   private static int selection = 0;
   private static int menuPage = 0;
   private static int[][] decorations = new int[0][0];
   private static int slotCount = 3;
   private static int[][] objects = new int[0][0];
   private static int[] slotTypes = new int[5];
   private static int bonusCount = 0;
   private static int currentType = -1;
   private static int collected = 0;
   private static int capacity = 6;
   private static int bonusTimer = 0;
   private static int dropState = 0;
   private static int score = 0;
   private static int bestScore = 0;
   private static int speedSetting = 2;
   private static int soundSetting = 2;
   private static int vibraSetting = 2;
   private static int lightSetting = 2;
   private static int difficulty = 4;
   private static int hitIndex = -1;
   private static int firstColumn = -1;
   private static int secondColumn = -1;
   private static boolean helperVisible = true;
   private static int helperX = 64;
   private static int helperY = 64;
   private static int helperDx = 0;
   private static int helperDy = 0;
   private static int helperTarget = -1;
   private static int helperSparkle = 0;
   private static int helperHomeY = 0;
   private static int helperHomeX = 0;
   private static int helperWait = -1;
   private static boolean helperReturning = false;
   private static int basketX = 64;
   private static int basketTargetX = 64;
   private static int basketMargin = 0;
   private static int markerPos = 0;
   private static int levelOffset = 0;
   private static int markerTarget = 0;
   private static int collapseState = 0;
   private static int cooldown = 0;
   private static int blinkTimer = 0;
   private static int walkFrame = 1;
   private static int direction = 0;
   private static int spawnDelay = 0;
   private static int energy = 1200;
   private static boolean gameOver = false;
   private static boolean levelDone = false;
   private static int level = 0;
   /**
    * Divided by objects' field 8 when drawing.
    */
   private static int fadeScale = 25;
   private static int timeMax = 1920;
   private static int timeLeft = 1920;
   private static int bonusTimerMax = 200;
   private static int[][] effects = new int[0][0];
   private static int moves = 0;
   private static int slideX = 0;
   private static int slideSpeed = 10;
   private static int slideTarget = 0;
   private static int menuTimer = 80;
   private static int waveFrame = 0;
   /**
    * Eight offsets indexed by waveFrame 0-7, used for a bobbing motion.
    */
   private static int[] waveOffsets = new int[]{-2, -1, 0, 1, 2, 1, 0, -1};
   private static int volume = 64;
   private static int collectBackground = -1;
   private static int sortBackground = -1;
   private static int swapBackground = -1;
   private static int catchBackground = -1;
   private static int speedOption = 2;
   private static int progressOption = 0;
   private static int modeOption = 0;
   private static int hintOption = 1;
   private static boolean stopped = true;
   private static boolean running = false;
   /**
    * Scratch values shared by run()'s drawing and update code; they hold nothing across frames.
    */
   private static int idx = 0;
   private static int tmpX = 0;
   private static int tmpY = 0;
   private static int tmpType = 0;
   private static int loadStep = -1;
   /**
    * One Runnable, wrapped in a new Thread each time loading starts.
    */
   private static final Runnable loader = new BackgroundTask();

   public final void run() {
      try {
         while(running) {
            // frameStart also stamps key repeats on the language page.
            frameStart = System.currentTimeMillis();
            ++frameCount;

            switch(state) {
               case 0:
                  if (dirty) {
                     dirty = false;
                     if (slideX == slideTarget) {
                        gfx.setClip(0, 0, 128, 128);
                        gfx.drawImage(backgroundImage, 0, 0, 20);
                     } else if (slideX > 0) {
                        gfx.setClip(0, 0, slideX, 128);
                        gfx.drawImage(previousImage, 0, 0, 20);
                        gfx.setClip(slideX, 0, 128 - slideX, 128);
                        gfx.drawImage(backgroundImage, slideX, 0, 20);
                     } else {
                        gfx.setClip(128 + slideX, 0, -slideX, 128);
                        gfx.drawImage(previousImage, 0, 0, 20);
                        gfx.setClip(0, 0, 128 + slideX, 128);
                        gfx.drawImage(backgroundImage, slideX, 0, 20);
                     }

                     drawBackdrop();

                     // Counting down from the last entry draws index 0 on top. An empty array
                     // starts at -1 and draws nothing.
                     for(idx = decorations.length - 1; idx != -1; --idx) {
                        gfx.setClip(decorations[idx][0], decorations[idx][1], 16, 12);
                        // Sprite-sheet cell: the clip is the 16x12 cell on screen, and the sheet
                        // is shifted so field 3 picks the column (times 16) and field 6 the row
                        // (times 12) below an 18-pixel top. Field 3 = 2 and field 6 = 1 shift the
                        // sheet by 32 and 30.
                        gfx.drawImage(uiImage, decorations[idx][0] - (decorations[idx][3] << 4), decorations[idx][1] - 18 - decorations[idx][6] * 12, 20);
                     }

                     for(idx = objects.length - 1; idx != -1; --idx) {
                        tmpX = objects[idx][2] - 12;
                        tmpY = objects[idx][3] - 12;
                        tmpType = objects[idx][0];
                        if (objects[idx][8] > 0) {
                           // With the default fadeScale of 25, the quotient is below 5 only when
                           // field 8 is 6 or more (25/6 = 4). Larger values draw the smaller
                           // 16-pixel cut-outs, and 1 to 5 draw the taller ones. The check above
                           // keeps the divisor above zero.
                           if (fadeScale / objects[idx][8] < 5) {
                              if (tmpType < 5) {
                                 gfx.setClip(objects[idx][2] - 8, objects[idx][3] - 8, 16, 16);
                                 gfx.drawImage(itemImage, objects[idx][2] - 8 - 48, objects[idx][3] - 8 - 50 - (tmpType << 4), 20);
                              } else {
                                 gfx.setClip(objects[idx][2] - 4, objects[idx][3] - 8, 9, 16);
                                 gfx.drawImage(itemImage, objects[idx][2] - 4 - 58, objects[idx][3] - 8 - 24, 20);
                              }
                           } else if (tmpType >= 5) {
                              gfx.setClip(objects[idx][2] - 7, objects[idx][3] - 12, 14, 24);
                              gfx.drawImage(itemImage, objects[idx][2] - 7 - 58, objects[idx][3] - 12, 20);
                           } else {
                              gfx.setClip(tmpX, tmpY, 24, 24);
                              // Types sit in a two-column grid of 24-pixel cells. Type 3 takes
                              // column 1, row 1, so the sheet is shifted by 24 on both axes.
                              gfx.drawImage(itemImage, tmpX - (tmpType & 1) * 24, tmpY - (tmpType >> 1) * 24, 20);
                           }
                        } else {
                           gfx.setClip(tmpX, tmpY, 24, 24);
                           // While the bonus timer runs, its bit 1 flips every two counts between
                           // the normal sprite and the column at x 72, making items flash. With
                           // the timer at 0 the bit is clear.
                           if (tmpType < 5 && (bonusTimer & 2) != 0) {
                              gfx.drawImage(itemImage, tmpX - 72, tmpY - tmpType * 24, 20);
                           } else {
                              gfx.drawImage(itemImage, tmpX - (tmpType & 1) * 24, tmpY - (tmpType >> 1) * 24, 20);
                           }
                        }
                     }

                     if (helperVisible) {
                        gfx.setClip(helperX - 12, helperY - 12, 24, 24);
                        gfx.drawImage(itemImage, helperX - 12 - 24, helperY - 12 - 168, 20);
                     }

                     drawGauge();

                     // Slots stack upward from y 83 in 13-pixel steps. tmpX is the full column
                     // height: 78 for the default capacity of 6.
                     tmpX = capacity * 13;
                     tmpY = 83;

                     // Collected slots, or the bonus bar while the bonus timer runs
                     if (bonusTimer == 0) {
                        // Empty slots are drawn from collected up to capacity, then filled slots,
                        // all shown as currentType.
                        for(idx = collected; idx < capacity; ++idx) {
                           gfx.setClip(114, tmpY + 3 - idx * 13, 9, 9);
                           gfx.drawImage(uiImage, 2, tmpY + 3 - idx * 13 - 16, 20);
                        }

                        for(idx = 0; idx < collected; ++idx) {
                           gfx.setClip(110, tmpY - idx * 13, 16, 16);
                           gfx.drawImage(itemImage, 62, tmpY - idx * 13 - 50 - (currentType << 4), 20);
                        }
                     } else {
                        // Bar length scales bonusTimer against the slot column height minus one
                        // slot, then subtracts 32 so the loop below can tile it in 32-pixel
                        // pieces. With capacity 6 (tmpX 78) and bonusTimerMax 200, a full timer
                        // gives 200*65/200-32 = 33 and a timer of 100 gives 0. Multiplying before
                        // dividing keeps small timers from rounding down to nothing.
                        idx = bonusTimer * (tmpX - 13) / bonusTimerMax - 32;
                        gfx.setClip(110, tmpY, 16, 16);
                        if ((bonusTimer & 2) != 0) {
                           gfx.drawImage(itemImage, 110 - (currentType << 4), tmpY - 192, 20);
                        } else {
                           gfx.drawImage(itemImage, 62, tmpY - 50 - (currentType << 4), 20);
                        }

                        tmpY -= 32;

                        while(idx >= 0) {
                           gfx.setClip(116, tmpY - idx, 5, 32);
                           gfx.drawImage(uiImage, -7, tmpY - idx, 20);
                           idx -= 32;
                        }

                        if ((idx & 31) != 0) {
                           gfx.setClip(116, tmpY - idx, 5, 32 + idx);
                           gfx.drawImage(uiImage, -7, tmpY - idx, 20);
                        }
                     }

                     // Bottom row of slots, 15 pixels apart. slotTypes holds 5 entries, so
                     // slotCount must stay at 5 or less.
                     for(idx = 0; idx < slotCount; ++idx) {
                        gfx.setClip(idx * 15, 108, 16, 16);
                        gfx.drawImage(itemImage, idx * 15 - 48, 58 - (slotTypes[idx] << 4), 20);
                        if (idx < bonusCount) {
                           gfx.drawImage(uiImage, idx * 15 - 96, 92, 20);
                        }
                     }

                     drawLevelLabel();

                     // An effect is drawn only once field 5 is 0. Field 0 picks the kind: 0 a
                     // number, 4 a text from texts, 3 a small image. Field 4, masked to 0-7, is
                     // passed on to the text drawing.
                     for(idx = effects.length - 1; idx != -1; --idx) {
                        if (effects[idx][5] == 0) {
                           if (effects[idx][0] == 0) {
                              drawText(new StringBuffer().append("").append(effects[idx][1]).toString(), effects[idx][2], effects[idx][3], false, effects[idx][4] & 7);
                           } else if (effects[idx][0] == 4) {
                              drawBytes(texts[effects[idx][1]], effects[idx][2], effects[idx][3], true, effects[idx][4] & 7);
                           } else if (effects[idx][0] == 3) {
                              gfx.setClip(effects[idx][2], effects[idx][3], 8, 8);
                              gfx.drawImage(uiImage, effects[idx][2] - 112, effects[idx][3] - 64, 20);
                           }
                        }
                     }

                     // Only one overlay is drawn: game over takes precedence over the menu, and
                     // the menu over the dialog.
                     if (gameOver) {
                        drawGameOver();
                     } else if (menuShown) {
                        drawMenu();
                     } else if (dialogShown) {
                        drawDialog();
                     }

                     this.flushGraphics();
                  }

                  // Every eighth frame, about every 200 ms, the blink countdown advances and a
                  // redraw is forced even when nothing else changed.
                  if ((frameCount & 7L) == 0L) {
                     if (blinkTimer == 0) {
                        blinkTimer = 1 + randomInt(15);
                     } else {
                        --blinkTimer;
                     }

                     dirty = true;
                  }

                  // The slide advances every second frame until it reaches slideTarget.
                  if (slideX != slideTarget && (frameCount & 1L) == 0L) {
                     updateSlide();
                  }

                  // An open menu or dialog freezes play; only its own update runs this frame.
                  if (menuShown) {
                     updateMenu();
                     break;
                  }

                  if (dialogShown) {
                     updateDialog();
                     break;
                  }

                  // After game over, objects and particles keep moving every second frame, but no
                  // input is taken.
                  if (gameOver) {
                     if ((++tick & 1) == 1) {
                        updateObjects();
                        updateParticles();
                        dirty = true;
                     }

                     updateGameOver();
                     break;
                  }

                  // Input is read only while the basket is at rest and no collapse or cooldown
                  // runs. Each press therefore moves one 8-pixel step, and a held key repeats only
                  // after the previous step ends.
                  if (basketTargetX == basketX && collapseState == 0 && cooldown == 0) {
                     if ((keyState & 4) != 0) {
                        // Passing the margin on the left snaps the target to 11; the right side
                        // snaps to 117.
                        if ((basketTargetX -= 8) < basketMargin) {
                           basketTargetX = 11;
                        }

                        direction = 2;
                        if (bonusTimer == 0) {
                           // Each step costs 5 energy and each action 10, except while the bonus
                           // timer runs. Energy never goes below 0, and at 0 the basket moves at
                           // half speed.
                           energy -= 5;
                        }

                        if (energy < 0) {
                           energy = 0;
                        }
                     } else if ((keyState & 8) != 0) {
                        if ((basketTargetX += 8) > 128 - basketMargin) {
                           basketTargetX = 117;
                        }

                        direction = 1;
                        if (bonusTimer == 0) {
                           energy -= 5;
                        }

                        if (energy < 0) {
                           energy = 0;
                        }
                     } else if (direction != 0) {
                        direction = 0;
                        // Picks a standing frame: a walk frame from 0 to 3 becomes 4, and any
                        // other becomes 0.
                        walkFrame = walkFrame < 4 ? 4 : 0;
                     }

                     if ((keyState & 2) != 0) {
                        if (bonusTimer == 0) {
                           energy -= 10;
                        }

                        if (energy < 0) {
                           energy = 0;
                        }

                        findHit(false);
                        if (hitIndex != -1 && objects[hitIndex][0] < 5) {
                           addPopup(objects[hitIndex][2], objects[hitIndex][3], 3, 12, objects[hitIndex][0]);
                        }

                        // Cleared so one press acts once.
                        keyState &= ~2;
                     } else if ((keyState & 1) != 0) {
                        if (bonusTimer == 0) {
                           energy -= 10;
                        }

                        if (energy < 0) {
                           energy = 0;
                        }

                        findHit(true);
                        if (hitIndex != -1) {
                           // Hitting the object the helper is heading for does not collect it.
                           // Field 9 becomes 2 so the helper will not pick it again. hitIndex is
                           // cleared so the helper code below does not react to it.
                           if (hitIndex == helperTarget) {
                              helperTarget = -1;
                              helperWait = -1;
                              helperSparkle = 5;
                              objects[hitIndex][9] = 2;
                              hitIndex = -1;
                           } else {
                              // Type and position are read for the slot and the popup before
                              // removeObject, after which hitIndex no longer refers to this
                              // object.
                              collectObject(objects[hitIndex][0], objects[hitIndex][2], objects[hitIndex][3], true);
                              addPopup(objects[hitIndex][2], objects[hitIndex][3] + 8, 3, 12, objects[hitIndex][0]);
                              removeObject(hitIndex);
                           }
                        }
                     }
                  }

                  // Opening the menu resets its timer and cursor. The bit is cleared so the menu
                  // key acts once.
                  if ((keyState & 32) != 0) {
                     menuShown = true;
                     menuTimer = 80;
                     menuIndex = 0;
                     dirty = true;
                     keyState &= ~32;
                  }

                  if (basketTargetX != basketX) {
                     if (basketTargetX < basketX) {
                        // Moves 4 pixels per frame, or 2 once energy is empty, so an 8-pixel step
                        // takes 2 or 4 frames. The check below stops the basket on the target when
                        // the remaining distance is not a multiple of the speed.
                        basketX -= energy == 0 ? 2 : 4;
                        if (basketTargetX > basketX) {
                           basketX = basketTargetX;
                        }
                     } else {
                        basketX += energy == 0 ? 2 : 4;
                        if (basketTargetX < basketX) {
                           basketX = basketTargetX;
                        }
                     }

                     if (++walkFrame > 7) {
                        walkFrame = 0;
                     }

                     dirty = true;
                  }

                  // Even ticks run timers, spawning and the helper; odd ticks move objects and
                  // particles. Each half therefore runs every second frame.
                  switch(++tick & 1) {
                     case 0:
                        if (bonusTimer > 0) {
                           // endBonus runs only on the tick the timer reaches 0.
                           if (--bonusTimer == 0) {
                              endBonus();
                           }

                           // During the bonus the screen is redrawn on every other count, which
                           // drives the flashing.
                           if ((bonusTimer & 1) == 0) {
                              dirty = true;
                           }
                        }

                        // The clock runs only while spawnDelay is 0, so a pending delay pauses it.
                        // This branch runs every second frame, so the default 1920 lasts at least
                        // 1920 * 2 * 25 ms = 96 s.
                        if (spawnDelay == 0) {
                           spawnObjects();
                           --timeLeft;
                        } else if (--spawnDelay < 0) {
                           spawnDelay = 0;
                        }

                        // The helper walks to an uncollected object, waits there, then returns home
                        if (helperVisible) {
                           if (helperSparkle > 0) {
                              --helperSparkle;
                              addEffect(3, 0, helperX, helperY, 0, 2, 10);
                           }

                           if (helperReturning) {
                              helperX += helperDx;
                              helperY += helperDy;
                              if (helperDx <= 0 && helperX <= helperHomeX || helperDx >= 0 && helperX >= helperHomeX) {
                                 helperX = helperHomeX;
                              }

                              if (helperDy <= 0 && helperY <= helperHomeY || helperDy >= 0 && helperY >= helperHomeY) {
                                 helperY = helperHomeY;
                              }

                              if (helperX == helperHomeX && helperY == helperHomeY) {
                                 helperReturning = false;
                              }
                              break;
                           }

                           if (helperTarget == -1) {
                              helperWait = -1;
                              if (objects.length > 0) {
                                 helperTarget = 0;
                                 // Takes the first object the helper has not marked yet (field 9
                                 // still 0) whose type is below 5. If there is none, the helper
                                 // walks back to (64, 64).
                                 while(helperTarget < objects.length && (objects[helperTarget][9] != 0 || objects[helperTarget][0] >= 5)) {
                                    ++helperTarget;
                                 }

                                 if (helperTarget < objects.length) {
                                    aimHelper(objects[helperTarget][2], objects[helperTarget][3]);
                                    // With no step the helper could never arrive, so the target is
                                    // dropped and chosen again on a later tick.
                                    if (helperDx == 0 && helperDy == 0) {
                                       helperTarget = -1;
                                    }
                                    break;
                                 }

                                 helperTarget = -1;
                                 helperReturning = true;
                                 helperHomeX = 64;
                                 helperHomeY = 64;
                                 aimHelper(helperHomeX, helperHomeY);
                              }
                              break;
                           }

                           // While waiting, the helper follows the object's position. After 40
                           // even ticks (about 2 s) it marks the object with 1 so it is never
                           // chosen again, and sparkles.
                           if (helperWait > -1) {
                              helperX = objects[helperTarget][2];
                              helperY = objects[helperTarget][3];
                              if (--helperWait == -1) {
                                 helperSparkle = 5;
                                 objects[helperTarget][9] = 1;
                                 helperTarget = -1;
                              }
                              break;
                           }

                           if (helperX == objects[helperTarget][2] && helperY == objects[helperTarget][3] || helperDx == 0 && helperDy == 0) {
                              break;
                           }

                           // The target can move, so the step is recomputed. This happens only
                           // while bit 1 of timeLeft is clear, which is two of every four clock
                           // values.
                           if ((timeLeft & 2) == 0) {
                              aimHelper(objects[helperTarget][2], objects[helperTarget][3]);
                           }

                           helperX += helperDx;
                           helperY += helperDy;
                           // Each axis snaps to the target once a step would pass it, because the
                           // step rarely divides the distance exactly.
                           if (helperDx <= 0 && helperX <= objects[helperTarget][2] || helperDx >= 0 && helperX >= objects[helperTarget][2]) {
                              helperX = objects[helperTarget][2];
                           }

                           if (helperDy <= 0 && helperY <= objects[helperTarget][3] || helperDy >= 0 && helperY >= objects[helperTarget][3]) {
                              helperY = objects[helperTarget][3];
                           }

                           // The player hit this object on this frame, so the helper gives it up.
                           if (helperTarget == hitIndex) {
                              helperTarget = -1;
                              break;
                           }

                           if (helperX == objects[helperTarget][2] && helperY == objects[helperTarget][3]) {
                              helperWait = 40;
                           }
                        }
                        break;
                     case 1:
                        updateObjects();
                        updateParticles();
                        // A running collapse holds the cooldown where it is.
                        if (collapseState != 0) {
                           updateCollapse();
                           dirty = true;
                           break;
                        }

                        if (cooldown > 0) {
                           --cooldown;
                        }
                        break;
                     default:
                        break;
                  }

                  if (timeLeft <= 0) {
                     gameOver = true;
                  }

                  if (levelDone) {
                     levelDone = false;
                     // Advances while another level exists, and the break skips setting gameOver.
                     // After the last level the game ends.
                     if (level + 1 < collectLevels.length) {
                        ++level;
                        addEffect(4, 26, 64, 64, 0, -1, 30);
                        if (collectBackground == -1) {
                           slideTarget = -20;
                           slideSpeed = 20;
                           slideX = 128;
                           previousImage = backgroundImage;
                           setBackground(collectBackground);
                        }

                        loadLevel();
                        break;
                     }

                     gameOver = true;
                  }
                  break;

               case 1:
                  if (dirty) {
                     dirty = false;
                     drawSortView();
                     if (gameOver) {
                        drawGameOver();
                     } else if (menuShown) {
                        drawMenu();
                     } else if (dialogShown) {
                        drawDialog();
                     }

                     this.flushGraphics();
                  }

                  if ((frameCount & 7L) == 0L) {
                     if (blinkTimer == 0) {
                        blinkTimer = 1 + randomInt(15);
                     } else {
                        --blinkTimer;
                     }

                     dirty = true;
                  }

                  if (menuShown) {
                     updateMenu();
                     break;
                  }

                  if (dialogShown) {
                     updateDialog();
                     break;
                  }

                  // In this mode game over waits until collapse and row drop have finished and
                  // energy is 0, so pending animations end first.
                  if (gameOver && collapseState == 0 && dropState == 0 && energy == 0) {
                     if ((++tick & 1) == 1) {
                        updateObjects();
                        updateParticles();
                        dirty = true;
                     }

                     updateGameOver();
                     break;
                  }

                  if (basketTargetX == basketX && collapseState == 0 && cooldown == 0) {
                     if ((keyState & 4) != 0) {
                        if ((basketTargetX -= 8) < basketMargin) {
                           basketTargetX = basketMargin;
                        }

                        direction = 2;
                     } else if ((keyState & 8) != 0) {
                        if ((basketTargetX += 8) > 128 - basketMargin) {
                           basketTargetX = 128 - basketMargin;
                        }

                        direction = 1;
                     } else if ((keyState & 2) != 0 && dropState == 0 && !levelDone) {
                        findHit(true);
                        if (hitIndex != -1) {
                           addPopup(objects[hitIndex][2], objects[hitIndex][3] + 8, 2, 12, objects[hitIndex][0]);
                           markerTarget = markerPos;
                        }

                        dirty = true;
                        keyState &= ~2;
                     } else if ((keyState & 1) != 0 && dropState == 0 && !levelDone) {
                        findHit(true);
                        if (hitIndex != -1) {
                           if (firstColumn == -1) {
                              // Objects sit in 8-pixel columns starting at basketMargin; with a
                              // margin of 16, an object at x 44 lies in column (44-16)/8 = 3. The
                              // first press records a column and the second swaps with it unless
                              // both are the same. Both are cleared afterwards.
                              firstColumn = (objects[hitIndex][2] - basketMargin) / 8;
                           } else {
                              secondColumn = (objects[hitIndex][2] - basketMargin) / 8;
                              if (firstColumn != secondColumn) {
                                 swapColumns(firstColumn, secondColumn);
                                 checkColumns();
                              }

                              secondColumn = -1;
                              firstColumn = -1;
                           }

                           markerTarget = markerPos;
                           hitIndex = -1;
                        }

                        dirty = true;
                        keyState &= ~1;
                     } else if ((keyState & 16) != 0 && dropState == 0) {
                        // Key 16 spends one stored bonus. With none left it does nothing, but the
                        // bit is still cleared.
                        if (bonusCount > 0) {
                           --bonusCount;
                           useBonus();
                        }

                        dirty = true;
                        keyState &= ~16;
                     } else if (direction != 0) {
                        direction = 0;
                        walkFrame = walkFrame < 4 ? 4 : 0;
                     }
                  }

                  if ((keyState & 32) != 0) {
                     menuShown = true;
                     menuTimer = 80;
                     menuIndex = 0;
                     dirty = true;
                     keyState &= ~32;
                  }

                  if (basketTargetX != basketX) {
                     if (basketTargetX < basketX) {
                        basketX -= 2;
                        if (basketTargetX > basketX) {
                           basketX = basketTargetX;
                        }
                     } else {
                        basketX += 2;
                        if (basketTargetX < basketX) {
                           basketX = basketTargetX;
                        }
                     }

                     if (++walkFrame > 7) {
                        walkFrame = 0;
                     }

                     dirty = true;
                  }

                  switch(++tick & 1) {
                     case 0:
                        if (--timeLeft <= 0) {
                           gameOver = true;
                        }

                        // A dropState of -1 asks for a row drop, which starts only when no
                        // collapse runs.
                        if (collapseState == 0 && dropState == -1) {
                           dropRow();
                        }

                        if (energy != 0) {
                           updateSortTimer();
                        }

                        dirty = true;
                        break;
                     case 1:
                        updateObjects();
                        updateParticles();
                        if (collapseState != 0) {
                           updateCollapse();
                           dirty = true;
                           break;
                        }

                        if (cooldown > 0) {
                           --cooldown;
                           dirty = true;
                        }
                        break;
                     default:
                        break;
                  }

                  if (levelDone && collapseState == 0 && dropState == 0 && energy == 0) {
                     gameOver = true;
                  }
                  break;

               case 2:
                  if (dirty) {
                     dirty = false;
                     drawSwapView();
                     if (gameOver) {
                        drawGameOver();
                     } else if (menuShown) {
                        drawMenu();
                     } else if (dialogShown) {
                        drawDialog();
                     }

                     this.flushGraphics();
                  }

                  if ((frameCount & 7L) == 0L) {
                     if (blinkTimer == 0) {
                        blinkTimer = 1 + randomInt(15);
                     } else {
                        --blinkTimer;
                     }

                     dirty = true;
                  }

                  if (menuShown) {
                     updateMenu();
                     break;
                  }

                  if (dialogShown) {
                     updateDialog();
                     break;
                  }

                  if (gameOver && collapseState == 0 && dropState == 0) {
                     if ((++tick & 1) == 1) {
                        updateObjects();
                        updateParticles();
                        dirty = true;
                     }

                     updateGameOver();
                     break;
                  }

                  if (basketTargetX == basketX && dropState == 0 && collapseState == 0 && cooldown == 0) {
                     if ((keyState & 4) != 0) {
                        if ((basketTargetX -= 8) < basketMargin) {
                           basketTargetX = basketMargin;
                        }

                        direction = 2;
                     } else if ((keyState & 8) != 0) {
                        if ((basketTargetX += 8) > 128 - basketMargin) {
                           basketTargetX = 128 - basketMargin;
                        }

                        direction = 1;
                     } else if ((keyState & 2) != 0) {
                        findHit(true);
                        if (hitIndex != -1) {
                           addPopup(objects[hitIndex][2], objects[hitIndex][3] + 8, 2, 12, objects[hitIndex][0]);
                           // Both a single action and a swap of two different columns count as
                           // moves. Selecting the same column twice does not.
                           ++moves;
                           countMove();
                           markerTarget = markerPos;
                        }

                        keyState &= ~2;
                     } else if ((keyState & 1) != 0) {
                        findHit(true);
                        if (hitIndex != -1) {
                           if (firstColumn == -1) {
                              firstColumn = (objects[hitIndex][2] - basketMargin) / 8;
                           } else {
                              secondColumn = (objects[hitIndex][2] - basketMargin) / 8;
                              if (firstColumn != secondColumn) {
                                 swapColumns(firstColumn, secondColumn);
                                 ++moves;
                                 countMove();
                                 checkColumns();
                              }

                              secondColumn = -1;
                              firstColumn = -1;
                           }

                           markerTarget = markerPos;
                           hitIndex = -1;
                        }

                        keyState &= ~1;
                     } else if (direction != 0) {
                        direction = 0;
                        walkFrame = walkFrame < 4 ? 4 : 0;
                     }
                  }

                  if ((keyState & 32) != 0) {
                     menuShown = true;
                     menuTimer = 80;
                     menuIndex = 0;
                     dirty = true;
                     keyState &= ~32;
                  }

                  if (basketTargetX != basketX) {
                     if (basketTargetX < basketX) {
                        basketX -= 4;
                        if (basketTargetX > basketX) {
                           basketX = basketTargetX;
                        }
                     } else {
                        basketX += 4;
                        if (basketTargetX < basketX) {
                           basketX = basketTargetX;
                        }
                     }

                     if (++walkFrame > 7) {
                        walkFrame = 0;
                     }

                     dirty = true;
                  }

                  switch(++tick & 1) {
                     case 0:
                        if (collapseState == 0 && dropState == -1) {
                           dropRow();
                        }

                        dirty = true;
                        break;
                     case 1:
                        updateObjects();
                        updateParticles();
                        if (collapseState != 0) {
                           updateCollapse();
                           dirty = true;
                           break;
                        }

                        if (cooldown > 0) {
                           --cooldown;
                           dirty = true;
                        }
                        break;
                     default:
                        break;
                  }

                  // This mode has one round, so finishing it ends the game.
                  if (levelDone) {
                     gameOver = true;
                  }
                  break;

               case 3:
                  if (dirty) {
                     dirty = false;
                     drawCatchView();
                     if (gameOver) {
                        drawGameOver();
                     } else if (menuShown) {
                        drawMenu();
                     } else if (dialogShown) {
                        drawDialog();
                     }

                     this.flushGraphics();
                  }

                  if (slideX != slideTarget && (frameCount & 1L) == 0L) {
                     updateSlide();
                  }

                  if (menuShown) {
                     updateMenu();
                     break;
                  }

                  if (dialogShown) {
                     updateDialog();
                     break;
                  }

                  if (gameOver) {
                     if ((++tick & 1) == 1) {
                        updateObjects();
                        updateParticles();
                        dirty = true;
                     }

                     updateGameOver();
                     break;
                  }

                  if (basketTargetX == basketX && collapseState == 0 && cooldown == 0) {
                     // Key 16 starts a bonus of 100 ticks, if one is stored. The bonus counts down
                     // on odd ticks.
                     if ((keyState & 16) != 0) {
                        if (bonusCount > 0) {
                           --bonusCount;
                           bonusTimer = 100;
                        }

                        keyState &= ~16;
                     }

                     if ((keyState & 4) != 0) {
                        // Steps here are 22 pixels, clamped to the margins.
                        if ((basketTargetX -= 22) < basketMargin) {
                           basketTargetX = basketMargin;
                        }

                        direction = 2;
                     } else if ((keyState & 8) != 0) {
                        if ((basketTargetX += 22) > 128 - basketMargin) {
                           basketTargetX = 128 - basketMargin;
                        }

                        direction = 1;
                     } else if (direction != 0) {
                        direction = 0;
                        walkFrame = walkFrame < 4 ? 4 : 0;
                     }

                     if ((keyState & 2) != 0) {
                        findHit(true);
                        if (hitIndex != -1) {
                           // Type 11 cannot be caught: the hit is dropped and the marker reset to
                           // 32.
                           if (objects[hitIndex][0] != 11) {
                              markerTarget = markerPos;
                              catchObject(objects[hitIndex][0], objects[hitIndex][2], objects[hitIndex][3]);
                              addPopup(objects[hitIndex][2], objects[hitIndex][3] + 8, 4, 12, objects[hitIndex][0]);
                           } else {
                              hitIndex = -1;
                              markerPos = 32;
                              markerTarget = 32;
                           }
                        }

                        keyState &= ~2;
                     }
                  }

                  if ((keyState & 32) != 0) {
                     menuShown = true;
                     menuTimer = 80;
                     menuIndex = 0;
                     dirty = true;
                     keyState &= ~32;
                  }

                  if (basketTargetX != basketX) {
                     if (basketTargetX < basketX) {
                        basketX -= 4;
                        if (basketTargetX > basketX) {
                           basketX = basketTargetX;
                        }
                     } else {
                        basketX += 4;
                        if (basketTargetX < basketX) {
                           basketX = basketTargetX;
                        }
                     }

                     if (++walkFrame > 7) {
                        walkFrame = 0;
                     }

                     dirty = true;
                  }

                  if ((frameCount & 7L) == 0L) {
                     if (blinkTimer == 0) {
                        blinkTimer = 1 + randomInt(15);
                     } else {
                        --blinkTimer;
                     }

                     dirty = true;
                  }

                  switch(++tick & 1) {
                     case 0:
                        spawnObjects();
                        dirty = true;
                        break;
                     case 1:
                        updateObjects();
                        updateParticles();
                        if (bonusTimer > 0) {
                           --bonusTimer;
                           dirty = true;
                        }

                        if (collapseState != 0) {
                           updateCollapse();
                           dirty = true;
                           break;
                        }

                        if (cooldown > 0) {
                           --cooldown;
                           dirty = true;
                        }
                        break;
                     default:
                        break;
                  }

                  if (levelDone) {
                     levelDone = false;
                     if (level + 1 < catchLevels.length) {
                        ++level;
                        addEffect(4, 26, 64, 64, 0, -1, 20);
                        if (catchBackground == -1) {
                           slideTarget = -20;
                           slideSpeed = 20;
                           slideX = 128;
                           previousImage = backgroundImage;
                           setBackground(catchBackground);
                        }

                        loadCatchLevel();
                        break;
                     }

                     gameOver = true;
                  }
                  break;

               case 4:
                  if (dirty) {
                     dirty = false;
                     drawScores();
                     this.flushGraphics();
                  }

                  updateScores();
                  break;

               case 16:
                  // Language selection (page 0) and sound selection (page 1)
                  if (dirty) {
                     dirty = false;
                     gfx.setClip(0, 0, 128, 128);
                     gfx.drawImage(backgroundImage, 0, 0, 20);
                     if (menuPage == 0) {
                        drawFrame(-6, 18, 140, 64);
                     } else {
                        drawFrame(9, 18, 110, 64);
                     }

                     if (menuPage == 0) {
                        drawText(LANGUAGE_NAMES[selection], 64, 18, true, waveFrame);
                     } else {
                        drawBytes(texts[43], 64, 18, true, waveFrame);
                     }

                     if (menuPage == 0) {
                        drawText(LANGUAGE_NAMES[5 + selection], 64, 42, true, -1);
                        drawCursor(4 + waveOffsets[waveFrame], 22, 3);
                        drawCursor(108 - waveOffsets[waveFrame], 22, 2);
                     } else {
                        gfx.setClip(40, 42 + (selection == 0 ? waveOffsets[waveFrame] : 0), 16, 16);
                        gfx.drawImage(uiImage, -56, 26 + (selection == 0 ? waveOffsets[waveFrame] : 0), 20);
                        gfx.setClip(72, 42 + (selection == 1 ? waveOffsets[waveFrame] : 0), 16, 16);
                        gfx.drawImage(uiImage, -8, 26 + (selection == 1 ? waveOffsets[waveFrame] : 0), 20);
                     }

                     gfx.setClip(0, 73, 128, 55);
                     gfx.drawImage(previousImage, 0, 73, 20);
                     this.flushGraphics();
                  }

                  if ((frameCount & 1L) == 0L) {
                     if (++waveFrame > 7) {
                        waveFrame = 0;
                     }

                     dirty = true;
                  }

                  // Direction and action keys repeat no faster than every 250 ms, timed against
                  // frameStart. Only left and right change the selection, wrapping over 0-4 on the
                  // language page and 0-1 on the sound page.
                  if ((keyState & 15) != 0 && frameStart - lastKeyTime > 250L) {
                     if ((keyState & 4) != 0) {
                        if (--selection < 0) {
                           selection = menuPage == 0 ? 4 : 1;
                        }

                        dirty = true;
                     } else if ((keyState & 8) != 0) {
                        ++selection;
                        if (menuPage == 1 && selection > 1 || selection > 4) {
                           selection = 0;
                        }
                     }

                     lastKeyTime = frameStart;
                     dirty = true;
                     break;
                  }

                  if ((keyState & 16) != 0) {
                     if (menuPage == 0) {
                        // Stores the chosen language, saves options and reloads texts, then moves
                        // to the sound page with selection 1 preselected.
                        language = (byte) selection;
                        menuPage = 1;
                        selection = 1;
                        saveOptions();
                        loadTexts();
                        applyLanguage();
                     } else {
                        menuPage = 0;
                        state = 32;
                        // The loading bar reads progress as timeLeft out of timeMax 55.
                        loadStep = 0;
                        timeMax = 55;
                        timeLeft = 0;
                        // Selection 1 on the sound page mutes by setting volume to 0, and this is
                        // saved before loading begins.
                        if (selection == 1) {
                           volume = 0;
                        }

                        saveOptions();
                        gfx.setClip(0, 0, 128, 128);
                        gfx.drawImage(backgroundImage, 0, 0, 20);
                        (new Thread(loader)).start();
                     }

                     dirty = true;
                     keyState &= ~16;
                  }
                  break;

               case 32:
                  // Loading progress bar
                  if (dirty) {
                     dirty = false;
                     gfx.setClip(32, 112, 16, 9);
                     gfx.drawImage(uiImage, -96, 96, 20);
                     gfx.setClip(48, 112, 16, 9);
                     gfx.drawImage(uiImage, -80, 96, 20);
                     gfx.setClip(64, 112, 16, 9);
                     gfx.drawImage(uiImage, -64, 96, 20);
                     gfx.setClip(80, 112, 16, 9);
                     gfx.drawImage(uiImage, -48, 96, 20);
                     gfx.setClip(30, 112, 2, 9);
                     gfx.drawImage(uiImage, -82, 96, 20);
                     gfx.setClip(96, 112, 2, 9);
                     gfx.drawImage(uiImage, -23, 96, 20);

                     // Maps progress onto a 64-pixel bar starting at x 32, shifted by -32 to match
                     // its two 32-pixel pieces. timeLeft 0 gives -32, and timeLeft equal to
                     // timeMax (55) gives 64*55/55-32 = 32.
                     idx = (timeLeft << 6) / timeMax - 32;
                     if (idx >= 0) {
                        gfx.setClip(32 + idx, 114, 32, 5);
                        gfx.drawImage(uiImage, 32 + idx - 112, 41, 20);
                        idx -= 32;
                     }

                     if ((idx & 31) != 0) {
                        gfx.setClip(32, 114, 32 + idx, 5);
                        gfx.drawImage(uiImage, -80, 41, 20);
                     }

                     this.flushGraphics();
                  }
                  break;

               case 64:
                  // Splash screens, then resource loading
                  if (dirty) {
                     dirty = false;
                     gfx.setColor(0);
                     gfx.setClip(0, 0, 128, 128);
                     gfx.fillRect(0, 0, 128, 128);
                     // Centres the splash. >> binds looser than -, so this is (128 - width) / 2.
                     gfx.drawImage(previousImage, 128 - previousImage.getWidth() >> 1, 128 - previousImage.getHeight() >> 1, 20);
                     this.flushGraphics();
                  }

                  // Here bonusTimer counts splash frames and selection tracks which splash is up.
                  // After the first, a second image is shown for 60 frames (about 1.5 s) before
                  // resources load.
                  if (--bonusTimer == 0) {
                     if (selection == 0) {
                        loadImage(6, "/l.png");
                        selection = 1;
                        bonusTimer = 60;
                        dirty = true;
                        break;
                     }

                     selection = 0;
                     loadImage(0, "/sys.png");
                     loadImage(3, "/f3.png");
                     loadImage(5, "/f2.png");
                     loadImage(1, "/flowers.png");
                     loadImage(4, "/gecko.png");
                     loadImage(6, "/u.png");
                     loadImage(2, "/t.png");
                     // On first run, creates the fpg_b record with eight bytes of 1.
                     if (!recordStoreExists("fpg_b")) {
                        byte[] record1 = new byte[]{1, 1, 1, 1, 1, 1, 1, 1};
                        writeRecord("fpg_b", record1, 0, -1, true, 1);
                     }

                     // With no saved options, the language page opens.
                     if (!recordStoreExists("fpg_o")) {
                        selection = 0;
                        state = 16;
                     } else {
                        // Options record layout: bytes 0-3 are the four mode backgrounds, 4-7 the
                        // speed, progress, mode and hint options, 8 the volume and 9 the language.
                        byte[] record2 = readRecord("fpg_o", 1);
                        collectBackground = record2[0];
                        sortBackground = record2[1];
                        swapBackground = record2[2];
                        catchBackground = record2[3];
                        speedOption = record2[4];
                        progressOption = record2[5];
                        modeOption = record2[6];
                        hintOption = record2[7];
                        // Read as unsigned so volumes up to 255 survive the byte.
                        volume = record2[8] & 255;
                        language = record2[9];
                        loadTexts();
                        applyLanguage();
                        // With sound on, the sound page is offered again; with volume 0, loading
                        // starts directly.
                        if (volume > 0) {
                           menuPage = 1;
                           selection = 1;
                           state = 16;
                        } else {
                           menuPage = 0;
                           state = 32;
                           loadStep = 0;
                           timeMax = 55;
                           timeLeft = 0;
                           gfx.setClip(0, 0, 128, 128);
                           gfx.drawImage(backgroundImage, 0, 0, 20);
                           (new Thread(loader)).start();
                        }
                     }

                     menuTimer = 80;
                     blinkTimer = 7;
                     loading = false;
                     dirty = true;
                  }
                  break;

               default:
                  break;
            }

            // Keep a frame time of about 25 ms
            if ((frameTime = System.currentTimeMillis() - frameStart) < 25L) {
               // Sleeps off the rest of the 25 ms budget; a frame that ran over only yields.
               Thread.sleep(25L - frameTime);
               continue;
            }

            Thread.yield();
         }
      } catch (Exception e) {
      }

      // Marks the loop as finished, whether it ended normally or through an exception.
      running = false;
      stopped = true;
   }
}
