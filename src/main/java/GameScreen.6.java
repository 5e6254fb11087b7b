import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A GameCanvas whose menu logic keeps all state in static fields. menuState holds one power-of-two
 * value per screen.
 */
public final class GameScreen extends GameCanvas implements Runnable {

  private final String label;
  private final int bufferSize;
  private final int canvasHeight;

  // bits 0-3: directions, bit 4: fire, bit 5: back
  private static byte keyStates = 0;
  /**
   * Time of the last accepted direction step, used by the 250 ms repeat limit.
   */
  private static long lastKeyTime = 0L;
  private static byte pendingAction = -1;
  /**
   * Record rows filled by loadRecords. Byte 0 of a slot carries a skip flag in bit 7.
   */
  private static byte[][] records = null;
  private static byte language = 0;
  protected static byte gameMode = -1;
  private static boolean pagingRecords = false;
  private static boolean paused = false;
  private static long currentTime;
  private static long frameCount = 0L;
  private static Graphics bufferGraphics = null;
  private static boolean needsRepaint = false;
  private static Image loadingImage = null;
  private static int menuState = 0;
  private static int menuRow = 0;
  private static int menuColumn = 0;
  private static int tickCounter = 0;
  private static int stepSize = 2;
  private static int selectedSet = 4;
  private static int scrollX = 0;
  private static int scrollY = 0;
  private static int offsetValue = 0;
  private static int blinkTimer = 0;
  private static int selectedLevel = 0;
  private static int unlockedCount = 1;
  private static int demoTimer = 25;
  private static int loadingTotal = 1920;
  private static int loadingDone = 1920;
  private static int transitionOffset = 80;
  private static int animFrame = 0;
  private static int volume = 64;
  private static int controlSetting0 = -1;
  private static int controlSetting1 = -1;
  private static int controlSetting2 = -1;
  private static int controlSetting3 = -1;
  private static int displaySetting0 = 2;
  private static int displaySetting1 = 0;
  private static int displaySetting2 = 0;
  private static int displaySetting3 = 1;
  private static int pageIndex = 0;
  private static boolean pageBreak = false;
  private static int pageEnd = 0;
  private static int pageStart = 0;
  private static String codeText = "";
  private static String codeSuffix = "";
  private static int loadingStep = -1;
  private static final Runnable loaderTask = new BackgroundTask();

  /**
   * Runs one menu frame: it advances animation, blocks input while a slide runs, then dispatches
   * on menuState. Each handled key sets needsRepaint and returns, so at most one action happens
   * per call.
   */
  private static final void updateMenu() {
    // animFrame cycles 0..7 and advances every second frame.
    if ((frameCount & 1L) == 0L) {
      if (++animFrame > 7) {
        animFrame = 0;
      }
      needsRepaint = true;
    }
    // While a slide runs, the offset drops by 10 per call and no input is read. A start value of
    // 80 gives eight frames and 40 gives four.
    if (transitionOffset > 0) {
      transitionOffset -= 10;
      needsRepaint = true;
      return;
    }
    if (menuState == 0) {
      if ((frameCount & 7L) == 0L) {
        if (blinkTimer == 0) {
          blinkTimer = 1 + randomInt(15);
        } else {
          blinkTimer--;
        }
        needsRepaint = true;
      }
      // Direction bits are never cleared here. Instead, repeats are limited to one step per 250 ms
      // via lastKeyTime. Fire and back bits are cleared after use, so one press acts once.
      if ((keyStates & 0xf) != 0 && currentTime - lastKeyTime > 250L) {
        if ((keyStates & 4) != 0) {
          // With only two columns, left and right both toggle.
          menuColumn = menuColumn == 0 ? 1 : 0;
        } else if ((keyStates & 8) != 0) {
          menuColumn = menuColumn == 0 ? 1 : 0;
        } else if ((keyStates & 2) != 0) {
          if (++menuRow > 2) {
            menuRow = 0;
          }
        } else if ((keyStates & 1) != 0 && --menuRow < 0) {
          menuRow = 2;
        }
        lastKeyTime = currentTime;
        needsRepaint = true;
        return;
      }
      if ((keyStates & 0x10) != 0) {
        switch (menuRow) {
          case 0:
            if (menuColumn == 0) {
              menuState = 1024;
              pagingRecords = true;
              pageBreak = false;
              pageStart = 0;
              pageIndex = 0;
              int start = 0;
              int scoreSum = 0;
              long codeHigh = 0L;
              int checksum = 0;
              long codeLow = 0L;
              loadRecords(0, -1, true);
              // Only odd slots are scanned. The first slot whose byte 0 has bit 7 clear supplies a
              // 23-bit score from three bytes, and a set bit 7 skips the slot. For example, bytes
              // 0x01, 0x02, 0x03 give 66051. If no slot qualifies, scoreSum stays 0.
              for (int slot = 1; slot < 24; slot += 2) {
                if ((records[slot][0] & 0x80) == 0) {
                  scoreSum = 0 + ((records[slot][0] & 0x7f) << 16 | (records[slot][1] & 0xff) << 8 | records[slot][2] & 0xff);
                  break;
                }
              }
              for (int level = 0; level < 30; level++) {
                loadRecords(1, level, true);
                for (int slot = 1; slot < 6; slot += 2) {
                  if ((records[slot][0] & 0x80) == 0) {
                    scoreSum += (records[slot][0] & 0x7f) << 16 | (records[slot][1] & 0xff) << 8 | records[slot][2] & 0xff;
                    break;
                  }
                }
              }
              loadUnlocks(3, -1);
              int scoreTotal;
              // The score total adds 100000 for each unlock beyond the first, is masked to 28 bits
              // and lands in bits 22..49. For example, a score sum of 12345 with unlockedCount 3
              // gives 212345. unlockedCount here comes from loadUnlocks(3, -1) just above, so that
              // call must stay first.
              long code = (long) ((scoreTotal = scoreSum + (unlockedCount - 1) * 100000) & 0xfffffff) << 22;
              int timeSum = 0;
              for (int stage = 0; stage < 15; stage++) {
                loadRecords(2, stage, true);
                int slot;
                for (slot = 1; slot < 6; slot += 2) {
                  if ((records[slot][0] & 0x80) == 0) {
                    // Times are 15-bit values built from two bytes of the first qualifying odd
                    // slot.
                    timeSum += (records[slot][0] & 0x7f) << 8 | records[slot][1] & 0xff;
                    break;
                  }
                }
                // When the loop ran out without a qualifying slot, the stage counts as 999.
                // Fifteen such stages give 14985, which fits the 14-bit field below (max 16383).
                // Larger sums lose their high bits to the mask.
                if (slot >= 6) {
                  timeSum += 999;
                }
              }
              // The time sum occupies bits 8..21.
              long codeWithTimes = code | (long) (timeSum & 0x3fff) << 8;
              // Every loadUnlocks call overwrites unlockedCount, so each running total must be
              // read right after its own call. Reordering these pairs changes the code.
              loadUnlocks(0, 0);
              int sumNormal = unlockedCount;
              loadUnlocks(1, 0);
              int sumSet10 = sumNormal + unlockedCount;
              loadUnlocks(1, 1);
              int sumSet11 = sumSet10 + unlockedCount;
              loadUnlocks(1, 2);
              int sumSet12 = sumSet11 + unlockedCount;
              loadUnlocks(2, 0);
              int sumSet20 = sumSet12 + unlockedCount;
              loadUnlocks(2, 1);
              int sumSet21 = sumSet20 + unlockedCount;
              loadUnlocks(2, 2);
              int sumSet22 = sumSet21 + unlockedCount;
              loadUnlocks(3, 0);
              // The addition binds before & 0xff, and the OR comes last. So the total unlock count
              // fills bits 0..7 and wraps above 255.
              long codeWithUnlocks = codeWithTimes | sumSet22 + unlockedCount & 0xff;
              // The checksum adds the 13 low nibbles (bits 0..51) of the 50-bit value. The most it
              // can reach is 13 × 15 = 195, so the 10-bit mask on the next line never drops
              // anything.
              for (int shift = 0; shift < 52; shift += 4) {
                checksum = (int) (checksum + (codeWithUnlocks >> shift & 0xfL));
              }
              long check;
              // Final layout: checksum in bits 0..9 and payload in bits 10..59, 60 bits in total.
              long fullCode = (check = checksum & 0x3ff) | codeWithUnlocks << 10;
              // encode the 60-bit code as twelve 5-bit symbols
              codeText = "";
              // Shifts 55, 50, ..., 0 emit the symbols most significant first.
              for (int shift = 55; shift > -1; shift -= 5) {
                int symbol;
                // A 5-bit symbol is 0..31. Symbols 0..25 read table position symbol+1, and 26..31
                // read symbol+4, skipping three entries.
                if ((symbol = (int) (fullCode >> shift & 0x1fL)) > 54) {
                  codeText = new StringBuffer().append(codeText)
                    .append(" ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e"
                      .charAt(symbol + 7)).toString();
                } else if (symbol > 25) {
                  codeText = new StringBuffer().append(codeText)
                    .append(" ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e"
                      .charAt(symbol + 4)).toString();
                } else {
                  codeText = new StringBuffer().append(codeText)
                    .append(" ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e"
                      .charAt(symbol + 1)).toString();
                }
              }
              // The suffix must be cut before codeText is rebuilt. The first eight characters are
              // then shown as two groups of four joined by a hyphen.
              codeSuffix = codeText.substring(8, 12);
              codeText = new StringBuffer().append(codeText.substring(0, 4)).append("-").append(codeText.substring(4, 8))
                .toString();
              setScreen(4, true);
            } else {
              menuState = 2048;
              loadRecords(0, -1, false);
            }
            menuColumn = 0;
            menuRow = 0;
            transitionOffset = 80;
            break;
          case 1:
            if (menuColumn == 0) {
              menuState = 1;
              menuRow = 0;
            } else {
              menuState = 256;
              menuRow = 0;
            }
            menuColumn = 0;
            transitionOffset = 80;
            break;
          case 2:
            if (menuColumn == 0) {
              // exitMIDlet is called first; the state updates after it still run.
              FPG.midlet.exitMIDlet();
              gameMode = -1;
              break;
            }
            menuState = 512;
            menuColumn = 0;
            menuRow = 0;
            // The demo starts without a slide, and its first effects come after ten 8-frame ticks.
            transitionOffset = 0;
            demoTimer = 10;
            break;
          default:
            break;
        }
        needsRepaint = true;
        keyStates &= ~0x10;
        return;
      }
    } else if (menuState == 1) {
      if ((frameCount & 7L) == 0L) {
        if (blinkTimer == 0) {
          blinkTimer = 1 + randomInt(15);
        } else {
          blinkTimer--;
        }
        needsRepaint = true;
      }
      if ((keyStates & 0xf) != 0 && currentTime - lastKeyTime > 250L) {
        if ((keyStates & 2) != 0) {
          if (++menuRow > 2) {
            menuRow = 0;
          }
        } else if ((keyStates & 1) != 0 && --menuRow < 0) {
          menuRow = 2;
        }
        lastKeyTime = currentTime;
        needsRepaint = true;
        return;
      }
      if ((keyStates & 0x10) != 0) {
        switch (menuRow) {
          case 0:
            // unlockedCount must be loaded before the grid opens, because it bounds the cursor.
            loadUnlocks(0, 0);
            menuColumn = 0;
            menuRow = 0;
            menuState = 2;
            break;
          case 1:
            menuColumn = 0;
            menuRow = 0;
            menuState = 4;
            break;
          case 2:
            loadUnlocks(3, 0);
            menuColumn = 0;
            menuRow = 0;
            menuState = 128;
            break;
          default:
            break;
        }
        transitionOffset = 80;
        needsRepaint = true;
        keyStates &= ~0x10;
        return;
      }
      if ((keyStates & 0x20) != 0) {
        menuState = 0;
        menuColumn = 0;
        menuRow = 1;
        transitionOffset = 80;
        needsRepaint = true;
        keyStates &= ~0x20;
        return;
      }
    } else if (menuState == 2) {
      if ((keyStates & 0xf) != 0 && currentTime - lastKeyTime > 250L) {
        if ((keyStates & 2) != 0) {
          // Grids show four entries per row, and the entry index is row*4 + column, which must
          // stay below unlockedCount. Moving down past the last filled entry wraps to row 0. For
          // example, with 6 unlocks, row 1 holds only columns 0 and 1.
          if ((++menuRow << 2) + menuColumn >= unlockedCount) {
            menuRow = 0;
          }
        } else if ((keyStates & 1) != 0) {
          if (--menuRow < 0) {
            // Wrapping up lands on the last row, or one row higher if that row has no entry in
            // this column. With 6 unlocks, column 3 goes to row 0. With 8, row 2 is empty, so
            // every column goes to row 1.
            menuRow = unlockedCount >> 2;
            if (menuColumn >= unlockedCount % 4) {
              menuRow--;
            }
          }
        } else if ((keyStates & 8) != 0) {
          if (++menuColumn > 3 || (menuRow << 2) + menuColumn >= unlockedCount) {
            menuColumn = 0;
          }
        } else if ((keyStates & 4) != 0 && --menuColumn < 0) {
          if (menuRow == unlockedCount >> 2) {
            // Moving left from column 0 on the partial last row jumps to its last entry, for
            // example column 1 with 6 unlocks.
            menuColumn = unlockedCount % 4 - 1;
          } else {
            menuColumn = 3;
          }
        }
        lastKeyTime = currentTime;
        needsRepaint = true;
        return;
      }
      if ((keyStates & 0x10) != 0) {
        gameMode = 0;
        selectedLevel = menuColumn + (menuRow << 2);
        startGame(true);
        menuColumn = 0;
        menuRow = 0;
        needsRepaint = true;
        keyStates &= ~0x10;
        return;
      }
      if ((keyStates & 0x20) != 0) {
        menuState = 1;
        menuColumn = 0;
        menuRow = 0;
        transitionOffset = 80;
        needsRepaint = true;
        keyStates &= ~0x20;
        return;
      }
    } else if (menuState == 4) {
      if ((keyStates & 0xf) != 0 && currentTime - lastKeyTime > 250L) {
        if ((keyStates & 2) != 0) {
          if (++menuRow > 1) {
            menuRow = 0;
          }
        } else if ((keyStates & 1) != 0 && --menuRow < 0) {
          menuRow = 1;
        }
        lastKeyTime = currentTime;
        needsRepaint = true;
        return;
      }
      if ((keyStates & 0x10) != 0) {
        switch (menuRow) {
          case 0:
            menuColumn = 0;
            menuRow = 0;
            menuState = 8;
            break;
          case 1:
            menuColumn = 0;
            menuRow = 0;
            menuState = 32;
            break;
          default:
            break;
        }
        transitionOffset = 80;
        needsRepaint = true;
        keyStates &= ~0x10;
        return;
      }
      if ((keyStates & 0x20) != 0) {
        menuState = 1;
        menuColumn = 0;
        menuRow = 1;
        transitionOffset = 80;
        needsRepaint = true;
        keyStates &= ~0x20;
        return;
      }
    } else if ((menuState & 0x50) != 0) {
      if ((keyStates & 0xf) != 0 && currentTime - lastKeyTime > 250L) {
        if ((keyStates & 2) != 0) {
          if ((++menuRow << 2) + menuColumn >= unlockedCount) {
            menuRow = 0;
          }
        } else if ((keyStates & 1) != 0) {
          if (--menuRow < 0) {
            menuRow = unlockedCount >> 2;
            if (menuColumn >= unlockedCount % 4) {
              menuRow--;
            }
          }
        } else if ((keyStates & 8) != 0) {
          if (++menuColumn > 3 || (menuRow << 2) + menuColumn >= unlockedCount) {
            menuColumn = 0;
          }
        } else if ((keyStates & 4) != 0 && --menuColumn < 0) {
          if (menuRow == unlockedCount >> 2) {
            menuColumn = unlockedCount % 4 - 1;
          } else {
            menuColumn = 3;
          }
        }
        lastKeyTime = currentTime;
        needsRepaint = true;
        return;
      }
      if ((keyStates & 0x10) != 0) {
        if (menuState == 16) {
          gameMode = 1;
          // Mode 1 sets hold ten levels and mode 2 sets five, so the set number scales the index.
          // Set 2, row 1, column 1 gives 25 in mode 1 and 15 in mode 2.
          selectedLevel = selectedSet * 10 + menuColumn + (menuRow << 2);
          startGame(true);
        } else {
          gameMode = 2;
          selectedLevel = selectedSet * 5 + menuColumn + (menuRow << 2);
          startGame(true);
        }
        menuColumn = 0;
        menuRow = 0;
        needsRepaint = true;
        keyStates &= ~0x10;
        return;
      }
      if ((keyStates & 0x20) != 0) {
        menuState = menuState == 16 ? 8 : 32;
        menuColumn = 0;
        menuRow = 0;
        transitionOffset = 80;
        needsRepaint = true;
        keyStates &= ~0x20;
        return;
      }
    } else if (menuState != 8 && menuState != 32) {
      if (menuState == 128) {
        if ((keyStates & 0xf) != 0 && currentTime - lastKeyTime > 250L) {
          if ((keyStates & 2) != 0) {
            if ((++menuRow << 2) + menuColumn >= unlockedCount) {
              menuRow = 0;
            }
          } else if ((keyStates & 1) != 0) {
            if (--menuRow < 0) {
              menuRow = unlockedCount >> 2;
              if (menuColumn >= unlockedCount % 4) {
                menuRow--;
              }
            }
          } else if ((keyStates & 8) != 0) {
            if (++menuColumn > 3 || (menuRow << 2) + menuColumn >= unlockedCount) {
              menuColumn = 0;
            }
          } else if ((keyStates & 4) != 0 && --menuColumn < 0) {
            if (menuRow == unlockedCount >> 2) {
              menuColumn = unlockedCount % 4 - 1;
            } else {
              menuColumn = 3;
            }
          }
          lastKeyTime = currentTime;
          needsRepaint = true;
          return;
        }
        if ((keyStates & 0x10) != 0) {
          gameMode = 3;
          selectedLevel = (menuRow << 2) + menuColumn;
          startGame(true);
          menuColumn = 0;
          menuRow = 0;
          needsRepaint = true;
          keyStates &= ~0x10;
          return;
        }
        if ((keyStates & 0x20) != 0) {
          menuState = 1;
          menuColumn = 0;
          menuRow = 2;
          transitionOffset = 80;
          needsRepaint = true;
          keyStates &= ~0x20;
          return;
        }
      } else if (menuState == 512) {
        if ((frameCount & 7L) == 0L) {
          // Every 8 frames demoTimer counts down. At zero, which is every 80 frames, three effects
          // appear at x 24, 64 and 104, and menuRow steps through 0..5.
          if (--demoTimer <= 0) {
            demoTimer = 10;
            spawnEffect(24, 64, 5, 10, randomInt(5));
            spawnEffect(64, 64, 5, 10, randomInt(5));
            spawnEffect(104, 64, 5, 10, randomInt(5));
            if (++menuRow >= 6) {
              menuRow = 0;
            }
            needsRepaint = true;
          }
          if (blinkTimer == 0) {
            blinkTimer = 1 + randomInt(15);
            needsRepaint = true;
          } else {
            blinkTimer--;
            needsRepaint = true;
          }
        }
        if ((frameCount & 1L) == 0L) {
          updateDemo();
          needsRepaint = true;
        }
        // Any key, including a direction, leaves the demo. All bits are cleared so the same press
        // does not also act on the main menu.
        if (keyStates != 0) {
          menuState = 0;
          menuColumn = 1;
          menuRow = 2;
          transitionOffset = 80;
          needsRepaint = true;
          keyStates = 0;
          return;
        }
      } else if (menuState == 1024) {
        if ((keyStates & 0xf) != 0 && currentTime - lastKeyTime > 250L) {
          if ((keyStates & 2) != 0) {
            if (++menuRow > 2) {
              menuRow = 0;
            }
          } else if ((keyStates & 1) != 0 && --menuRow < 0) {
            menuRow = 2;
          }
          lastKeyTime = currentTime;
          needsRepaint = true;
          return;
        }
        if ((keyStates & 0x10) != 0) {
          if (pagingRecords) {
            // pageEnd is compared with the length of records[0]. Fire moves to the next page until
            // the end is reached; then paging stops and records are released. A further fire
            // returns to the main menu.
            if (pageEnd < records[0].length) {
              pageStart = pageEnd;
              // pageIndex advances only when pageBreak was set since the last page.
              if (pageBreak) {
                pageIndex++;
                pageBreak = false;
              }
            } else {
              pageBreak = false;
              pageStart = 0;
              pageIndex = 0;
              pagingRecords = false;
              records = null;
            }
          } else {
            menuState = 0;
            menuColumn = 0;
            menuRow = 0;
            transitionOffset = 80;
            pageBreak = false;
            pageStart = 0;
            pageIndex = 0;
            pagingRecords = false;
            records = null;
          }
          needsRepaint = true;
          keyStates &= ~0x10;
          return;
        }
        if ((keyStates & 0x20) != 0) {
          menuState = 0;
          menuColumn = 0;
          menuRow = 0;
          transitionOffset = 80;
          pageBreak = false;
          pageStart = 0;
          pageIndex = 0;
          pagingRecords = false;
          records = null;
          needsRepaint = true;
          keyStates &= ~0x20;
          return;
        }
      } else if (menuState == 2048) {
        if ((keyStates & 0xf) != 0 && currentTime - lastKeyTime > 250L) {
          if ((keyStates & 4) != 0) {
            menuColumn = menuColumn - 1 < 0 ? 2 : menuColumn - 1;
            menuRow = 0;
            loadRecords(menuColumn, menuRow, false);
          } else if ((keyStates & 8) != 0) {
            menuColumn = menuColumn + 1 > 2 ? 0 : menuColumn + 1;
            menuRow = 0;
            loadRecords(menuColumn, menuRow, false);
          } else if ((keyStates & 2) != 0) {
            menuRow++;
            // Row counts per column are 3, 30 and 15. Column 0 does not reload records on a row
            // change.
            if (menuColumn == 0 && menuRow > 2 || menuColumn == 1 && menuRow > 29 || menuColumn == 2 && menuRow > 14) {
              menuRow = 0;
            }
            if (menuColumn != 0) {
              loadRecords(menuColumn, menuRow, false);
            }
          } else if ((keyStates & 1) != 0) {
            if (--menuRow < 0) {
              if (menuColumn == 0) {
                menuRow = 2;
              } else if (menuColumn == 1) {
                menuRow = 29;
              } else if (menuColumn == 2) {
                menuRow = 14;
              }
            }
            if (menuColumn != 0) {
              loadRecords(menuColumn, menuRow, false);
            }
          }
          lastKeyTime = currentTime;
          needsRepaint = true;
          return;
        }
        // Back acts only when fire is not held at the same time; fire alone does nothing on this
        // screen.
        if ((keyStates & 0x10) == 0 && (keyStates & 0x20) != 0) {
          menuState = 0;
          menuColumn = 1;
          menuRow = 0;
          transitionOffset = 80;
          needsRepaint = true;
          keyStates &= ~0x20;
          return;
        }
      } else if (menuState == 256) {
        if ((keyStates & 0xf) != 0 && currentTime - lastKeyTime > 250L) {
          if ((keyStates & 2) != 0) {
            if (++menuRow > 3) {
              menuRow = 0;
            }
          } else if ((keyStates & 1) != 0 && --menuRow < 0) {
            menuRow = 3;
          }
          lastKeyTime = currentTime;
          needsRepaint = true;
          return;
        }
        if ((keyStates & 0x10) != 0) {
          switch (menuRow) {
            case 0:
              menuState = 32768;
              menuRow = language;
              break;
            case 1:
              menuState = 16384;
              break;
            case 2:
              menuState = 8192;
              menuColumn = 0;
              // Settings are stored as -1..2 and shown as rows 0..3, so row = setting + 1. A
              // setting of -1 previews with the fallback value instead.
              menuRow = displaySetting0 + 1;
              if (displaySetting0 > -1) {
                applyDisplaySetting(displaySetting0);
                break;
              }
              applyDisplaySetting(2);
              break;
            case 3:
              menuState = 4096;
              menuColumn = 0;
              menuRow = controlSetting0 + 1;
              if (controlSetting0 > -1) {
                applyControlSetting(controlSetting0);
                break;
              }
              applyControlSetting(3);
              break;
            default:
              break;
          }
          transitionOffset = 80;
          needsRepaint = true;
          keyStates &= ~0x10;
          return;
        }
        if ((keyStates & 0x20) != 0) {
          menuState = 0;
          menuColumn = 1;
          menuRow = 1;
          transitionOffset = 80;
          needsRepaint = true;
          keyStates &= ~0x20;
          return;
        }
      } else if (menuState == 16384) {
        if ((keyStates & 0xf) != 0 && currentTime - lastKeyTime > 250L) {
          if ((keyStates & 8) != 0) {
            // Volume moves in steps of 15 and is clamped to 0..180. From the start value 64,
            // raising it gives 79, ..., 169, then 180.
            if ((volume += 15) >= 180) {
              volume = 180;
            }
            applyVolume();
          } else if ((keyStates & 4) != 0) {
            if ((volume -= 15) < 0) {
              volume = 0;
            }
            applyVolume();
          }
          lastKeyTime = currentTime;
          needsRepaint = true;
          return;
        }
        if ((keyStates & 0x10) != 0) {
          saveSettings();
          menuState = 256;
          transitionOffset = 80;
          needsRepaint = true;
          keyStates &= ~0x10;
          return;
        }
        if ((keyStates & 0x20) != 0) {
          saveSettings();
          menuState = 256;
          transitionOffset = 80;
          needsRepaint = true;
          keyStates &= ~0x20;
          return;
        }
      } else if (menuState == 4096) {
        if ((keyStates & 0xf) != 0 && currentTime - lastKeyTime > 250L) {
          if ((keyStates & 8) != 0) {
            switch (menuColumn) {
              case 0:
                // Left and right first store the current row into the current column's setting,
                // then load the next column's row. The four columns wrap around.
                controlSetting0 = menuRow - 1;
                menuRow = controlSetting1 + 1;
                menuColumn = 1;
                break;
              case 1:
                controlSetting1 = menuRow - 1;
                menuRow = controlSetting2 + 1;
                menuColumn = 2;
                break;
              case 2:
                controlSetting2 = menuRow - 1;
                menuRow = controlSetting3 + 1;
                menuColumn = 3;
                break;
              case 3:
                controlSetting3 = menuRow - 1;
                menuRow = controlSetting0 + 1;
                menuColumn = 0;
                break;
              default:
                break;
            }
            if (menuRow > 0) {
              applyControlSetting(menuRow - 1);
            } else {
              applyControlSetting(3);
            }
          } else if ((keyStates & 4) != 0) {
            switch (menuColumn) {
              case 0:
                controlSetting0 = menuRow - 1;
                menuRow = controlSetting3 + 1;
                menuColumn = 3;
                break;
              case 1:
                controlSetting1 = menuRow - 1;
                menuRow = controlSetting0 + 1;
                menuColumn = 0;
                break;
              case 2:
                controlSetting2 = menuRow - 1;
                menuRow = controlSetting1 + 1;
                menuColumn = 1;
                break;
              case 3:
                controlSetting3 = menuRow - 1;
                menuRow = controlSetting2 + 1;
                menuColumn = 2;
                break;
              default:
                break;
            }
            if (menuRow > 0) {
              applyControlSetting(menuRow - 1);
            } else {
              applyControlSetting(3);
            }
          }
          // This check is not chained to left/right. An up or down bit held together with a
          // horizontal key also moves the row of the column just switched to.
          if ((keyStates & 2) != 0) {
            if (++menuRow > 3) {
              menuRow = 0;
            }
            // The preview is applied before the setting is stored. Row 0 stores -1 and previews
            // with 3.
            if (menuRow > 0) {
              applyControlSetting(menuRow - 1);
            } else {
              applyControlSetting(3);
            }
            switch (menuColumn) {
              case 0:
                controlSetting0 = menuRow - 1;
                break;
              case 1:
                controlSetting1 = menuRow - 1;
                break;
              case 2:
                controlSetting2 = menuRow - 1;
                break;
              case 3:
                controlSetting3 = menuRow - 1;
                break;
              default:
                break;
            }
          } else if ((keyStates & 1) != 0) {
            if (--menuRow < 0) {
              menuRow = 3;
            }
            if (menuRow > 0) {
              applyControlSetting(menuRow - 1);
            } else {
              applyControlSetting(3);
            }
            switch (menuColumn) {
              case 0:
                controlSetting0 = menuRow - 1;
                break;
              case 1:
                controlSetting1 = menuRow - 1;
                break;
              case 2:
                controlSetting2 = menuRow - 1;
                break;
              case 3:
                controlSetting3 = menuRow - 1;
                break;
              default:
                break;
            }
          }
          lastKeyTime = currentTime;
          needsRepaint = true;
          return;
        }
        if ((keyStates & 0x10) != 0) {
          // Leaving saves the settings and reapplies preview value 3, whatever was selected.
          saveSettings();
          menuState = 256;
          menuRow = 3;
          transitionOffset = 80;
          applyControlSetting(3);
          needsRepaint = true;
          keyStates &= ~0x10;
          return;
        }
        if ((keyStates & 0x20) != 0) {
          saveSettings();
          menuState = 256;
          menuRow = 3;
          transitionOffset = 80;
          applyControlSetting(3);
          needsRepaint = true;
          keyStates &= ~0x20;
          return;
        }
      } else if (menuState == 8192) {
        if ((keyStates & 0xf) != 0 && currentTime - lastKeyTime > 250L) {
          if ((keyStates & 8) != 0) {
            switch (menuColumn) {
              case 0:
                displaySetting0 = menuRow - 1;
                menuRow = displaySetting1 + 1;
                menuColumn = 1;
                break;
              case 1:
                displaySetting1 = menuRow - 1;
                menuRow = displaySetting2 + 1;
                menuColumn = 2;
                break;
              case 2:
                displaySetting2 = menuRow - 1;
                menuRow = displaySetting3 + 1;
                menuColumn = 3;
                break;
              case 3:
                displaySetting3 = menuRow - 1;
                menuRow = displaySetting0 + 1;
                menuColumn = 0;
                break;
              default:
                break;
            }
            if (menuRow > 0) {
              applyDisplaySetting(menuRow - 1);
            } else {
              applyDisplaySetting(2);
            }
          } else if ((keyStates & 4) != 0) {
            switch (menuColumn) {
              case 0:
                displaySetting0 = menuRow - 1;
                menuRow = displaySetting3 + 1;
                menuColumn = 3;
                break;
              case 1:
                displaySetting1 = menuRow - 1;
                menuRow = displaySetting0 + 1;
                menuColumn = 0;
                break;
              case 2:
                displaySetting2 = menuRow - 1;
                menuRow = displaySetting1 + 1;
                menuColumn = 1;
                break;
              case 3:
                displaySetting3 = menuRow - 1;
                menuRow = displaySetting2 + 1;
                menuColumn = 2;
                break;
              default:
                break;
            }
            if (menuRow > 0) {
              applyDisplaySetting(menuRow - 1);
            } else {
              applyDisplaySetting(2);
            }
          }
          if ((keyStates & 2) != 0) {
            if (++menuRow > 3) {
              menuRow = 0;
            }
            if (menuRow > 0) {
              applyDisplaySetting(menuRow - 1);
            } else {
              applyDisplaySetting(2);
            }
            switch (menuColumn) {
              case 0:
                displaySetting0 = menuRow - 1;
                break;
              case 1:
                displaySetting1 = menuRow - 1;
                break;
              case 2:
                displaySetting2 = menuRow - 1;
                break;
              case 3:
                displaySetting3 = menuRow - 1;
                break;
              default:
                break;
            }
          } else if ((keyStates & 1) != 0) {
            if (--menuRow < 0) {
              menuRow = 3;
            }
            if (menuRow > 0) {
              applyDisplaySetting(menuRow - 1);
            } else {
              applyDisplaySetting(2);
            }
            switch (menuColumn) {
              case 0:
                displaySetting0 = menuRow - 1;
                break;
              case 1:
                displaySetting1 = menuRow - 1;
                break;
              case 2:
                displaySetting2 = menuRow - 1;
                break;
              case 3:
                displaySetting3 = menuRow - 1;
                break;
              default:
                break;
            }
          }
          lastKeyTime = currentTime;
          needsRepaint = true;
          return;
        }
        if ((keyStates & 0x10) != 0) {
          // Leaving saves the settings and reapplies preview value 2, whatever was selected.
          saveSettings();
          menuState = 256;
          menuRow = 2;
          transitionOffset = 80;
          applyDisplaySetting(2);
          needsRepaint = true;
          keyStates &= ~0x10;
          return;
        }
        if ((keyStates & 0x20) != 0) {
          saveSettings();
          menuState = 256;
          menuRow = 2;
          transitionOffset = 80;
          applyDisplaySetting(2);
          needsRepaint = true;
          keyStates &= ~0x20;
          return;
        }
      } else if (menuState == 32768) {
        if ((keyStates & 0xf) != 0 && currentTime - lastKeyTime > 250L) {
          if ((keyStates & 8) != 0) {
            if (++menuRow > 4) {
              menuRow = 0;
            }
          } else if ((keyStates & 4) != 0 && --menuRow < 0) {
            menuRow = 4;
          }
          lastKeyTime = currentTime;
          needsRepaint = true;
          return;
        }
        if ((keyStates & 0x10) != 0) {
          // Language rows are 0..4, and only a changed language triggers a reload. The new value
          // is saved before the loader thread starts. The loading image is drawn over the full
          // 128×128 clip at anchor 20 (TOP|LEFT) so it shows at once.
          if (language != menuRow) {
            language = (byte) menuRow;
            saveSettings();
            gameMode = 32;
            loadingStep = 1;
            loadingTotal = 30;
            loadingDone = 0;
            prepareLoadingScreen();
            bufferGraphics.setClip(0, 0, 128, 128);
            bufferGraphics.drawImage(loadingImage, 0, 0, 20);
            new Thread(loaderTask).start();
          }
          // Whether or not the language changed, the options menu reopens at row 0.
          menuState = 256;
          menuRow = 0;
          transitionOffset = 80;
          needsRepaint = true;
          keyStates &= ~0x10;
          return;
        }
        if ((keyStates & 0x20) != 0) {
          if (language != menuRow) {
            language = (byte) menuRow;
            saveSettings();
            gameMode = 32;
            loadingStep = 1;
            loadingTotal = 30;
            loadingDone = 0;
            prepareLoadingScreen();
            bufferGraphics.setClip(0, 0, 128, 128);
            bufferGraphics.drawImage(loadingImage, 0, 0, 20);
            new Thread(loaderTask).start();
          }
          menuState = 256;
          menuRow = 0;
          transitionOffset = 80;
          needsRepaint = true;
          keyStates &= ~0x20;
        }
      }
    } else {
      if ((keyStates & 0xf) != 0 && currentTime - lastKeyTime > 250L) {
        if ((keyStates & 2) != 0) {
          if (++menuRow > 2) {
            menuRow = 0;
          }
        } else if ((keyStates & 1) != 0 && --menuRow < 0) {
          menuRow = 2;
        }
        lastKeyTime = currentTime;
        needsRepaint = true;
        return;
      }
      if ((keyStates & 0x10) != 0) {
        // menuRow 0..2 becomes the set index used by loadUnlocks and by selectedLevel.
        selectedSet = menuRow;
        if (menuState == 8) {
          menuState = 16;
          loadUnlocks(1, selectedSet);
          transitionOffset = 80;
        } else {
          menuState = 64;
          loadUnlocks(2, selectedSet);
          transitionOffset = 40;
        }
        menuColumn = 0;
        menuRow = 0;
        needsRepaint = true;
        keyStates &= ~0x10;
        return;
      }
      if ((keyStates & 0x20) != 0) {
        menuColumn = 0;
        // Returns to the mode menu with the cursor on the entry that led here.
        menuRow = menuState == 32 ? 1 : 0;
        menuState = 4;
        transitionOffset = 80;
        needsRepaint = true;
        keyStates &= ~0x20;
        return;
      }
    }
  }
}
