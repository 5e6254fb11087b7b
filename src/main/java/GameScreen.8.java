import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas whose state and drawing helpers are all static, so every helper draws through the shared
 * graphics field onto a 128 by 128 screen. Each sprite is drawn by setting a clip to its target
 * rectangle and then placing the whole sheet at the target minus the piece's position on the
 * sheet. For example, a clip at cursorX with the image at cursorX - 144 shows sheet column 144.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private static int combo3 = 0;
    private static int bombCount2 = 0;
    private static int pauseTimer = 0;
    private static int dragIndex = -1;
    private static int firstSlot = -1;
    private static int keyState2 = -1;
    private static int centerX = 64;
    private static int centerY = 64;
    private static int counter = 0;
    private static int laneY = 64;
    private static int boardX = 0;
    private static int depthBackup = 0;
    private static int combo2 = 0;
    private static int ammo = 0;
    private static int blinkTimer2 = 0;
    private static int cellIndex = 1;
    private static int clearCount = 0;
    /**
     * Rows are read as [icon row, total, used, done flag]; the side column shows total minus used.
     */
    private static int[][] blocks = null;
    private static int energy = 1200;
    private static int levelIndex = 0;
    private static int animTarget = 1920;
    private static int progress = 1920;
    /**
     * Rows are read as [kind, value or frameData index, x, y, style, hidden]; only rows whose
     * hidden value is 0 are drawn.
     */
    private static int[][] effects = new int[0][0];
    private static String message = "";
    private static int bgShift = 0;
    private static int bgShiftTarget = 0;
    /**
     * Entries are icon columns 32 pixels wide, so cellIndex must stay within 0..7.
     */
    private static int[] cellShapes = {1, 0, 0, 1, 1, 2, 2, 1};
    private static int cursorX = 0;
    private static int cursorY = 0;
    /**
     * Every loop shares this counter, so a helper called inside a loop must not change it.
     */
    private static int loopIndex = 0;
    private static int loopIndex2 = 0;
  
    private final String label;
    private static byte[][] frameData = null;
    
    protected static byte category = -1;
    
    private static Graphics graphics = null;
    private static Image spriteSheet = null;
    private static Image backgroundImage = null;
    private static Image backgroundImage2 = null;
    private static Image bgAltImage = null;
    private static Image iconImage = null;

    /**
     * Rows are read with [0], [1] as position, [3] as a 16-pixel frame column and [6] as a
     * 12-pixel frame row.
     */
    private static int[][] markers = new int[0][0];
    /**
     * Rows are read as [icon row, overlay flag, center x, center y, ..., ..., size stage]; an icon
     * row of -1 marks an empty slot that is skipped.
     */
    private static int[][] itemTable = new int[0][0];

    // Draws a bordered box: tiled interior, edges, corners and outer trim, all cut from the sprite sheet.
    private static final void drawFrame(int frameX, int frameY, int frameW, int frameH) {
        // Writes the shared cursorX and cursorY fields and leaves the clip on the last piece, so
        // callers must set their own clip afterwards.
        cursorX = frameX + 8;
        while (cursorX < frameX + frameW - 8) {
            cursorY = frameY + 8;
            while (cursorY < frameY + frameH - 8) {
                // The interior width frameW - 16 has the same remainder mod 16 as frameW, so the
                // last tile is cut to frameW & 0xf. With frameW = 40, tiles start at +8 and +24,
                // and the second one is 8 pixels wide, ending at +32.
                graphics.setClip(cursorX, cursorY, cursorX + 16 <= frameX + frameW - 8 ? 16 : frameW & 0xf, cursorY + 16 <= frameY + frameH - 8 ? 16 : frameH & 0xf);
                graphics.drawImage(spriteSheet, cursorX - 144, cursorY - 16, Graphics.TOP | Graphics.LEFT);
                cursorY += 16;
            }
            cursorX += 16;
        }
    
        cursorY = frameY;
        // Full 16-pixel edge strips stop before the remainder, and the block below covers the
        // leftover rows.
        while (cursorY < frameY + frameH - (frameH & 0xf)) {
            graphics.setClip(frameX + 8, cursorY, 7, 16);
            graphics.drawImage(spriteSheet, frameX + 8 - 136, cursorY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(frameX - 8 + frameW - 7, cursorY, 7, 16);
            graphics.drawImage(spriteSheet, frameX - 8 + frameW - 7 - 136, cursorY, Graphics.TOP | Graphics.LEFT);
            cursorY += 16;
        }
        if ((frameH & 0xf) != 0) {
            graphics.setClip(frameX + 8, frameY + frameH - (frameH & 0xf), 7, frameH & 0xf);
            graphics.drawImage(spriteSheet, frameX + 8 - 136, frameY + frameH - (frameH & 0xf), Graphics.TOP | Graphics.LEFT);
            graphics.setClip(frameX - 8 + frameW - 7, frameY + frameH - (frameH & 0xf), 7, frameH & 0xf);
            graphics.drawImage(spriteSheet, frameX - 8 + frameW - 7 - 136, frameY + frameH - (frameH & 0xf), Graphics.TOP | Graphics.LEFT);
        }
        cursorX = frameX;
        while (cursorX < frameX + frameW - (frameW & 0xf)) {
            graphics.setClip(cursorX, frameY + 8, 16, 7);
            graphics.drawImage(spriteSheet, cursorX - 143, frameY + 8, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(cursorX, frameY + frameH - 8 - 7, 16, 7);
            graphics.drawImage(spriteSheet, cursorX - 143, frameY + frameH - 8 - 7, Graphics.TOP | Graphics.LEFT);
            cursorX += 16;
        }
        if ((frameW & 0xf) != 0) {
            graphics.setClip(frameX + frameW - (frameW & 0xf), frameY + 8, frameW & 0xf, 7);
            graphics.drawImage(spriteSheet, frameX + frameW - (frameW & 0xf) - 143, frameY + 8, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(frameX + frameW - (frameW & 0xf), frameY + frameH - 8 - 7, frameW & 0xf, 7);
            graphics.drawImage(spriteSheet, frameX + frameW - (frameW & 0xf) - 143, frameY + frameH - 8 - 7, Graphics.TOP | Graphics.LEFT);
        }
    
        // Four 9 by 12 corner pieces are taken from sheet column 171.
        graphics.setClip(frameX + 7, frameY + 5, 9, 12);
        graphics.drawImage(spriteSheet, frameX + 7 - 171, frameY + 5, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(frameX + frameW - 16, frameY + 5, 9, 12);
        graphics.drawImage(spriteSheet, frameX + frameW - 16 - 171, frameY + 5, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(frameX + 7, frameY + frameH - 12 - 5, 9, 12);
        graphics.drawImage(spriteSheet, frameX + 7 - 171, frameY + frameH - 12 - 5, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(frameX + frameW - 16, frameY + frameH - 12 - 5, 9, 12);
        graphics.drawImage(spriteSheet, frameX + frameW - 16 - 171, frameY + frameH - 12 - 5, Graphics.TOP | Graphics.LEFT);
    
        // Midpoint ornaments appear only on frames wider or taller than 32 pixels.
        if (frameW > 32) {
            graphics.setClip(frameX + (frameW >> 1), frameY + 8, 16, 9);
            graphics.drawImage(spriteSheet, frameX - 143 + (frameW >> 1), frameY + 8 - 7, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(frameX + (frameW >> 1), frameY + 5, 9, 12);
            graphics.drawImage(spriteSheet, frameX - 171 + (frameW >> 1), frameY + 5, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(frameX + (frameW >> 1) - 16, frameY + frameH - 8 - 7, 16, 9);
            graphics.drawImage(spriteSheet, frameX - 143 + (frameW >> 1) - 16, frameY + frameH - 8 - 7 - 7, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(frameX + (frameW >> 1) - 16, frameY + frameH - 10 - 7, 9, 12);
            graphics.drawImage(spriteSheet, frameX - 171 + (frameW >> 1) - 16, frameY + frameH - 10 - 7, Graphics.TOP | Graphics.LEFT);
        }
        if (frameH > 32) {
            graphics.setClip(frameX + 6, frameY + (frameH >> 1) - 16, 12, 16);
            graphics.drawImage(spriteSheet, frameX + 6 - 159, frameY + (frameH >> 1) - 16, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(frameX + frameW - 17, frameY + (frameH >> 1), 12, 16);
            graphics.drawImage(spriteSheet, frameX + frameW - 17 - 159, frameY + (frameH >> 1), Graphics.TOP | Graphics.LEFT);
        }
    
        // Outer trim pieces sit just outside the frame rectangle, from sheet columns 128 and 131.
        graphics.setClip(frameX - 3, frameY + 8, 3, 7);
        graphics.drawImage(spriteSheet, frameX - 3 - 128, frameY + 8 - 8, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(frameX + frameW, frameY + 8, 5, 8);
        graphics.drawImage(spriteSheet, frameX + frameW - 131, frameY + 8 - 8, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(frameX - 3, frameY + frameH - 8 - 7, 3, 7);
        graphics.drawImage(spriteSheet, frameX - 3 - 128, frameY + frameH - 8 - 7 - 8, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(frameX + frameW, frameY + frameH - 8 - 7, 5, 8);
        graphics.drawImage(spriteSheet, frameX + frameW - 131, frameY + frameH - 8 - 7 - 8, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(frameX + 8, frameY - 5, 8, 5);
        graphics.drawImage(spriteSheet, frameX + 8 - 128, frameY - 5, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(frameX + 8, frameY + frameH, 7, 3);
        graphics.drawImage(spriteSheet, frameX + 8 - 128, frameY + frameH - 5, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(frameX + frameW - 15, frameY - 5, 8, 5);
        graphics.drawImage(spriteSheet, frameX + frameW - 15 - 128, frameY - 5, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(frameX + frameW - 15, frameY + frameH, 7, 3);
        graphics.drawImage(spriteSheet, frameX + frameW - 15 - 128, frameY + frameH - 5, Graphics.TOP | Graphics.LEFT);
    }

    private static final void drawWeaponPanel() {
        if (ammo != 0) {
            // Shaking: offset two pixels left or right on alternate values
            graphics.setClip(laneY - 11 + ((ammo & 1) == 0 ? -2 : 2), 94, 22, 16);
            // The body icon column is clearCount * 32; the row below uses the cellShapes entry for
            // the same 32-pixel spacing.
            graphics.drawImage(iconImage, laneY - 11 + ((ammo & 1) == 0 ? -2 : 2) - (clearCount << 5), 94, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(laneY - 11 + ((ammo & 1) == 0 ? -2 : 2), 110, 22, 18);
            graphics.drawImage(iconImage, laneY - 11 + ((ammo & 1) == 0 ? -2 : 2) - (cellShapes[cellIndex] << 5), 94, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(laneY - 11 + ((ammo & 1) == 0 ? -2 : 2), 94, 21, 7);
            graphics.drawImage(iconImage, laneY - 11 + ((ammo & 1) == 0 ? -2 : 2) - 86, 76, Graphics.TOP | Graphics.LEFT);
            if (combo2 != 0) {
                graphics.setClip(laneY - 11 + ((ammo & 1) == 0 ? -2 : 2), 90, 22, 18);
                graphics.drawImage(iconImage, laneY - 11 + ((ammo & 1) == 0 ? -2 : 2) - 86, 90, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            graphics.setClip(laneY - 11, 94, 22, 16);
            graphics.drawImage(iconImage, laneY - 11 - (clearCount << 5), 94, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(laneY - 11, 110, 22, 18);
            graphics.drawImage(iconImage, laneY - 11 - (cellShapes[cellIndex] << 5), 94, Graphics.TOP | Graphics.LEFT);
            if (combo2 != 0) {
                graphics.setClip(laneY - 11, 90, 22, 18);
                graphics.drawImage(iconImage, laneY - 11 - 86, 90, Graphics.TOP | Graphics.LEFT);
            } else {
                if (blinkTimer2 == 0 && clearCount == 0) {
                    graphics.setClip(laneY - 11, 94, 21, 7);
                    graphics.drawImage(iconImage, laneY - 11 - 86, 76, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (combo2 != 0) {
            // Tip followed by a vertical strip tiled down to y = 94
            graphics.setClip(laneY - 11 + 12 - 3, 128 - depthBackup - 34, 6, 6);
            graphics.drawImage(backgroundImage, laneY - 11 + 12 - 3 - 66, 128 - depthBackup - 34 - 40, Graphics.TOP | Graphics.LEFT);
            // With depthBackup = 40, the tip sits at y 54, full tiles start at 60 and 72, and a
            // final 10-pixel piece fills 84..94. The bound of 82 keeps every full tile ending at
            // or above 94.
            loopIndex = 128 - depthBackup - 34 + 6;
            while (loopIndex <= 82) {
                graphics.setClip(laneY - 11 + 12 - 2, loopIndex, 4, 12);
                graphics.drawImage(backgroundImage, laneY - 11 + 12 - 2 - 67, loopIndex - 44, Graphics.TOP | Graphics.LEFT);
                loopIndex += 12;
            }
            graphics.setClip(laneY - 11 + 12 - 2, loopIndex, 4, 94 - loopIndex);
            graphics.drawImage(backgroundImage, laneY - 11 + 12 - 2 - 67, loopIndex - 44, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static final void drawScene() {
        // Background; while bgShift differs from bgShiftTarget the alternate image slides in
        if (bgShift == bgShiftTarget) {
            graphics.setClip(0, 0, 128, 128);
            graphics.drawImage(backgroundImage2, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (bgShift > 0) {
            graphics.setClip(0, 0, bgShift, 128);
            graphics.drawImage(bgAltImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(bgShift, 0, 128 - bgShift, 128);
            graphics.drawImage(backgroundImage2, bgShift, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setClip(128 + bgShift, 0, -bgShift, 128);
            graphics.drawImage(bgAltImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 128 + bgShift, 128);
            graphics.drawImage(backgroundImage2, bgShift, 0, Graphics.TOP | Graphics.LEFT);
        }

        drawWeaponPanel();
        loopIndex = itemTable.length - 1;
        while (loopIndex != -1) {
            if (itemTable[loopIndex][0] != -1) {
                graphics.setClip(itemTable[loopIndex][2] - 4, itemTable[loopIndex][3] - 4, 8, 8);
                // Items in the selected column, 8 pixels per slot from boardX, use the icon row 40
                // pixels further down the sheet.
                if (firstSlot != -1 && itemTable[loopIndex][2] == (firstSlot << 3) + boardX) {
                    graphics.drawImage(backgroundImage, itemTable[loopIndex][2] - 4 - 64, itemTable[loopIndex][3] - 4 - 96 - (itemTable[loopIndex][0] << 3), Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(backgroundImage, itemTable[loopIndex][2] - 4 - 64, itemTable[loopIndex][3] - 4 - 56 - (itemTable[loopIndex][0] << 3), Graphics.TOP | Graphics.LEFT);
                }
                if (itemTable[loopIndex][1] != 0) {
                    // This reuses the item's 8 by 8 clip, so the overlay is cut to the icon.
                    graphics.drawImage(spriteSheet, itemTable[loopIndex][2] - 4 - 160, itemTable[loopIndex][3] - 4 - 40, Graphics.TOP | Graphics.LEFT);
                }
            }
            loopIndex--;
        }

        loopIndex = markers.length - 1;
        while (loopIndex != -1) {
            // Markers here sit 10 pixels higher than in the other views.
            graphics.setClip(markers[loopIndex][0], markers[loopIndex][1] - 10, 16, 12);
            graphics.drawImage(spriteSheet, markers[loopIndex][0] - (markers[loopIndex][3] << 4), markers[loopIndex][1] - 10 - 18 - markers[loopIndex][6] * 12, Graphics.TOP | Graphics.LEFT);
            loopIndex--;
        }

        drawLevelLabel();
        // Effects are drawn last so they appear on top of the markers and items.
        loopIndex = effects.length - 1;
        while (loopIndex != -1) {
            if (effects[loopIndex][5] == 0) {
                if (effects[loopIndex][0] == 0) {
                    drawText("" + effects[loopIndex][1], effects[loopIndex][2], effects[loopIndex][3], false, effects[loopIndex][4] & 7);
                } else if (effects[loopIndex][0] == 4) {
                    drawBytesWave(frameData[effects[loopIndex][1]], effects[loopIndex][2], effects[loopIndex][3], true, effects[loopIndex][4] & 7);
                }
            }
            loopIndex--;
        }
    }

    private static final void drawBattleView() {
        if (bgShift == bgShiftTarget) {
            graphics.setClip(0, 0, 128, 128);
            graphics.drawImage(backgroundImage2, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (bgShift > 0) {
            graphics.setClip(0, 0, bgShift, 128);
            graphics.drawImage(bgAltImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(bgShift, 0, 128 - bgShift, 128);
            graphics.drawImage(backgroundImage2, bgShift, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setClip(128 + bgShift, 0, -bgShift, 128);
            graphics.drawImage(bgAltImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 128 + bgShift, 128);
            graphics.drawImage(backgroundImage2, bgShift, 0, Graphics.TOP | Graphics.LEFT);
        }

        drawWeaponPanel();
        loopIndex = itemTable.length - 1;
        while (loopIndex != -1) {
            if (itemTable[loopIndex][0] != -1) {
                graphics.setClip(itemTable[loopIndex][2] - 4, itemTable[loopIndex][3] - 4, 8, 8);
                if (firstSlot != -1 && itemTable[loopIndex][2] == (firstSlot << 3) + boardX) {
                    graphics.drawImage(backgroundImage, itemTable[loopIndex][2] - 4 - 64, itemTable[loopIndex][3] - 4 - 96 - (itemTable[loopIndex][0] << 3), Graphics.TOP | Graphics.LEFT);
                } else if (itemTable[loopIndex][1] == 0) {
                    graphics.drawImage(backgroundImage, itemTable[loopIndex][2] - 4 - 64, itemTable[loopIndex][3] - 4 - 56 - (itemTable[loopIndex][0] << 3), Graphics.TOP | Graphics.LEFT);
                } else {
                    // Size stage above 5 gives an 8 pixel icon, 3..5 gives 10 pixels, and 2 or
                    // below gives 16 pixels.
                    if (itemTable[loopIndex][6] > 5) {
                        graphics.drawImage(backgroundImage, itemTable[loopIndex][2] - 4 - 64, itemTable[loopIndex][3] - 4 - 56 - (itemTable[loopIndex][0] << 3), Graphics.TOP | Graphics.LEFT);
                    } else if (itemTable[loopIndex][6] > 2) {
                        graphics.setClip(itemTable[loopIndex][2] - 5, itemTable[loopIndex][3] - 5, 10, 10);
                        graphics.drawImage(backgroundImage, itemTable[loopIndex][2] - 5 - 48, itemTable[loopIndex][3] - 5 - itemTable[loopIndex][0] * 10, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.setClip(itemTable[loopIndex][2] - 8, itemTable[loopIndex][3] - 8, 16, 16);
                        graphics.drawImage(backgroundImage, itemTable[loopIndex][2] - 8 - 48, itemTable[loopIndex][3] - 8 - 50 - (itemTable[loopIndex][0] << 4), Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            loopIndex--;
        }

        loopIndex = markers.length - 1;
        while (loopIndex != -1) {
            graphics.setClip(markers[loopIndex][0], markers[loopIndex][1], 16, 12);
            graphics.drawImage(spriteSheet, markers[loopIndex][0] - (markers[loopIndex][3] << 4), markers[loopIndex][1] - 18 - markers[loopIndex][6] * 12, Graphics.TOP | Graphics.LEFT);
            loopIndex--;
        }

        // Side column: an icon per entry, then either a mark or a three-digit number
        loopIndex = blocks.length - 1;
        while (loopIndex != -1) {
            graphics.setClip(117, 18 + loopIndex * 18, 8, 8);
            graphics.drawImage(backgroundImage, 53, 18 + loopIndex * 18 - 56 - (blocks[loopIndex][0] << 3), Graphics.TOP | Graphics.LEFT);
            if (blocks[loopIndex][3] != 0) {
                graphics.setClip(113, 14 + loopIndex * 18, 16, 16);
                graphics.drawImage(spriteSheet, 17, 14 + loopIndex * 18 - 16, Graphics.TOP | Graphics.LEFT);
            } else {
                // Three 5-pixel digits from sheet column 80 assume a value of 0..999; 47 is drawn
                // as 0, 4, 7.
                loopIndex2 = blocks[loopIndex][1] - blocks[loopIndex][2];
                graphics.setClip(113, 26 + loopIndex * 18, 5, 9);
                graphics.drawImage(spriteSheet, 33 - loopIndex2 / 100 * 5, 26 + loopIndex * 18 - 48, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(118, 26 + loopIndex * 18, 5, 9);
                graphics.drawImage(spriteSheet, 38 - loopIndex2 / 10 % 10 * 5, 26 + loopIndex * 18 - 48, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(123, 26 + loopIndex * 18, 5, 9);
                graphics.drawImage(spriteSheet, 43 - loopIndex2 % 10 * 5, 26 + loopIndex * 18 - 48, Graphics.TOP | Graphics.LEFT);
            }
            loopIndex--;
        }

        if (combo3 != 0) {
            graphics.setClip(4, 108, 16, 16);
            graphics.drawImage(backgroundImage, -44, -36, Graphics.TOP | Graphics.LEFT);
        }

        drawGauge();
        drawLevelLabel();
        loopIndex = effects.length - 1;
        while (loopIndex != -1) {
            if (effects[loopIndex][5] == 0) {
                if (effects[loopIndex][0] == 0) {
                    drawText("" + effects[loopIndex][1], effects[loopIndex][2], effects[loopIndex][3], false, effects[loopIndex][4] & 7);
                } else if (effects[loopIndex][0] == 4) {
                    drawBytesWave(frameData[effects[loopIndex][1]], effects[loopIndex][2], effects[loopIndex][3], true, effects[loopIndex][4] & 7);
                }
            }
            loopIndex--;
        }
    }

    private static final void drawCompactView() {
        if (bgShift == bgShiftTarget) {
            graphics.setClip(0, 0, 128, 128);
            graphics.drawImage(backgroundImage2, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (bgShift > 0) {
            graphics.setClip(0, 0, bgShift, 128);
            graphics.drawImage(bgAltImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(bgShift, 0, 128 - bgShift, 128);
            graphics.drawImage(backgroundImage2, bgShift, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setClip(128 + bgShift, 0, -bgShift, 128);
            graphics.drawImage(bgAltImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 128 + bgShift, 128);
            graphics.drawImage(backgroundImage2, bgShift, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Panel blinks: drawn only on even values
        if ((pauseTimer & 1) == 0) {
            drawWeaponPanel();
        }

        loopIndex = markers.length - 1;
        while (loopIndex != -1) {
            graphics.setClip(markers[loopIndex][0], markers[loopIndex][1], 16, 12);
            graphics.drawImage(spriteSheet, markers[loopIndex][0] - (markers[loopIndex][3] << 4), markers[loopIndex][1] - 18 - markers[loopIndex][6] * 12, Graphics.TOP | Graphics.LEFT);
            loopIndex--;
        }

        loopIndex = itemTable.length - 1;
        while (loopIndex != -1) {
            graphics.setClip(itemTable[loopIndex][2] - 12, itemTable[loopIndex][3] - 12, 24, 24);
            graphics.drawImage(backgroundImage, itemTable[loopIndex][2] - 12 - (itemTable[loopIndex][0] & 1) * 24, itemTable[loopIndex][3] - 12 - (itemTable[loopIndex][0] >> 1) * 24, Graphics.TOP | Graphics.LEFT);
            loopIndex--;
        }

        loopIndex = effects.length - 1;
        while (loopIndex != -1) {
            if (effects[loopIndex][5] == 0) {
                if (effects[loopIndex][0] == 0) {
                    drawText("" + effects[loopIndex][1], effects[loopIndex][2], effects[loopIndex][3], false, effects[loopIndex][4] & 7);
                } else if (effects[loopIndex][0] == 4) {
                    drawBytesWave(frameData[effects[loopIndex][1]], effects[loopIndex][2], effects[loopIndex][3], true, effects[loopIndex][4] & 7);
                }
            }
            loopIndex--;
        }

        drawLevelLabel();
        // Icons run rightward from x 4 in 16-pixel steps; a count of 0 draws nothing, and the
        // count must not be negative.
        loopIndex = combo3 - 1;
        while (loopIndex != -1) {
            graphics.setClip(4 + (loopIndex << 4), 108, 16, 16);
            graphics.drawImage(backgroundImage, 4 + (loopIndex << 4) - 48, -36, Graphics.TOP | Graphics.LEFT);
            loopIndex--;
        }
        // These icons run leftward from x 109.
        loopIndex = bombCount2 - 1;
        while (loopIndex != -1) {
            graphics.setClip(109 - (loopIndex << 4), 89, 16, 16);
            graphics.drawImage(backgroundImage, 109 - (loopIndex << 4) - 48, -71, Graphics.TOP | Graphics.LEFT);
            loopIndex--;
        }
    }

    private static final void drawGauge() {
        if (category == 0) {
            graphics.setClip(76, 99, 51, 9);
            graphics.drawImage(spriteSheet, -20, 67, Graphics.TOP | Graphics.LEFT);
            // The fill spans 0..47 pixels for energy 0..1200; 1200 gives 47 and 600 gives 23.
            loopIndex = (loopIndex = energy * 47 / 1200) - 32;
            // For fills of 32 or more, a 32-pixel piece ends at 78 + fill, and the rest, fill -
            // 32, starts at 78. For fills under 32, the single piece below is fill wide.
            if (loopIndex >= 0) {
                graphics.setClip(78 + loopIndex, 101, 32, 5);
                graphics.drawImage(spriteSheet, 78 + loopIndex - 112, 28, Graphics.TOP | Graphics.LEFT);
                loopIndex -= 32;
            }
            // This is 0 exactly when the remaining width is 0, for example at energy 0 or a fill
            // of exactly 32.
            if ((loopIndex & 0x1f) != 0) {
                graphics.setClip(78, 101, 32 + loopIndex, 5);
                graphics.drawImage(spriteSheet, -34, 28, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Vertical bar, filled up to 74 pixels in proportion to progress / animTarget
        graphics.setClip(3, 25, 9, 78);
        graphics.drawImage(spriteSheet, -192, 25, Graphics.TOP | Graphics.LEFT);
        // animTarget must not be 0. With progress 960 and animTarget 1920, the fill is 37 pixels,
        // rising from y 101 to 64.
        loopIndex = progress * 74 / animTarget;
        graphics.setClip(5, 101 - loopIndex, 9, loopIndex);
        graphics.drawImage(spriteSheet, -199, 101 - loopIndex, Graphics.TOP | Graphics.LEFT);
    }

    private static final void drawLevelLabel() {
        drawText(message, 56, -2, false, -1);
        // Level number padded to two digits
        if ((levelIndex + 1) / 10 > 0) {
            // The displayed level is levelIndex + 1.
            drawText("L " + (levelIndex + 1), 4, -2, false, -1);
        } else {
            drawText("L 0" + (levelIndex + 1), 4, -2, false, -1);
        }
        graphics.setClip(76, 109, 51, 18);
        graphics.drawImage(spriteSheet, -68, 49, Graphics.TOP | Graphics.LEFT);
    }

}
