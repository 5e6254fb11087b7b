import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private final String label;
    private final int canvasHeight;

    private static final int[] patternTable = new int[]{1, 3, 1, 3, 1, 3, 1, 2, 1, 2, 2, 3, 1, 1, 4, 3, 3, 2, 2, 1, 5, 2, 3, 1, 4, 1, 4, 1, 6, 1};

    private static byte mode = 0;
    private static boolean paused2 = false;
    private static Graphics graphics = null;
    private static Image fontImage = null;
    private static Image cursorImage = null;
    private static int glyphIndex = 0;
    private static int[][] markers = new int[0][0];
    private static int comboCap = 3;
    private static int[][] itemTable = new int[0][0];
    private static int[][] gridMap = null;
    private static int[] buffer = new int[5];
    private static int combo3 = 0;
    private static int lastLevel = -1;
    private static int bombCount2 = 0;
    private static int counterLimit = 6;
    private static int pauseTimer = 0;
    private static int bonusLevel = 0;
    private static int bonusCount2 = 0;
    private static int bonusThreshold = 0;
    private static int animStep = 2;
    private static int moveTimer = 2;
    private static int altSpeedLevel = 2;
    private static int altTimer = 2;
    private static int choiceCount = 4;
    private static int dragIndex = -1;
    private static boolean cursorVisible = true;
    private static int centerX = 64;
    private static int centerY = 64;
    private static int counter = 0;
    private static int cursorDy = 0;
    private static int focusIndex = -1;
    private static int blinkTimer = 0;
    private static int bonusTimer = -1;
    private static int ammo = 0;
    private static int blinkTimer2 = 0;
    private static int cooldown = 0;
    private static int[] cellBuffer = new int[0];
    private static int score = 0;
    private static int energy = 1200;
    private static int levelIndex = 0;
    private static int displayLevel = 1;
    private static int boardHeight = 25;
    private static int mapLayer = 2;
    private static int cheatFlag = 0;
    private static int comboChance = 10;
    private static int animTarget = 1920;
    private static int progress = 1920;
    private static int healthA = 200;
    private static int healthB = 200;
    private static int delay = 200;
    private static int score2 = 0;
    private static int health = 100;

    private static int[] waveOffsets = new int[]{-2, -1, 0, 1, 2, 1, 0, -1};
    private static int nextEntry = 50;
    private static int charIndex = 0;
    private static int offsetX = 0;
    private static int loopIndex2 = 0;
    private static int doneCount = 0;

    // Glyph metrics: low nibble is the width, bits 4-7 the row in the font image, bits 8-15 the x offset.
    private static final void drawText(String text, int x, int y, boolean centered, int wave) {
        if (centered) {
            offsetX = 0;
            charIndex = text.length() - 1;
            while (charIndex != -1) {
                // Index 0 of the glyph string is the space. It advances 3 px and has no table
                // entry, so table index = string index - 1.
                if ((glyphIndex = " ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž".indexOf(text.substring(charIndex, charIndex + 1))) == 0) {
                    offsetX += 3;
                } else {
                    offsetX += (levelDeltas[glyphIndex - 1] & 0xf) + 1;
                }
                charIndex--;
            }
            // Halving the total width centers the text on x. For example, a width of 40 moves x
            // left by 20.
            x -= offsetX >> 1;
        }

        if (wave < 0) {
            charIndex = 0;
            while (charIndex < text.length()) {
                // A character missing from the string gives -1 - 1 = -2. It is treated like a
                // space and advances 3 px without drawing.
                if ((glyphIndex = " ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž".indexOf(text.substring(charIndex, charIndex + 1)) - 1) < 0) {
                    x += 3;
                } else {
                    // The clip is one glyph wide and 19 px tall. The image is shifted so that the
                    // glyph's row band (row * 19) and x offset fall inside the clip. Anchor 20 is
                    // TOP | LEFT.
                    graphics.setClip(x, y, levelDeltas[glyphIndex] & 0xf, 19);
                    graphics.drawImage(fontImage, x - (levelDeltas[glyphIndex] >> 8 & 0xff), y - ((levelDeltas[glyphIndex] & 0xf0) >> 4) * 19, 20);
                    x += (levelDeltas[glyphIndex] & 0xf) + 1;
                }
                charIndex++;
            }
            return;
        }

        charIndex = 0;
        while (charIndex < text.length()) {
            // waveOffsets has 8 entries, so the phase wraps per character and each successive
            // glyph bobs by -2..2 px. A negative wave draws the text flat.
            if (wave > 7) {
                wave = 0;
            }
            if ((glyphIndex = " ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž".indexOf(text.substring(charIndex, charIndex + 1)) - 1) < 0) {
                x += 3;
            } else {
                graphics.setClip(x, y + waveOffsets[wave], levelDeltas[glyphIndex] & 0xf, 19);
                graphics.drawImage(fontImage, x - (levelDeltas[glyphIndex] >> 8 & 0xff), y + waveOffsets[wave] - ((levelDeltas[glyphIndex] & 0xf0) >> 4) * 19, 20);
                x += (levelDeltas[glyphIndex] & 0xf) + 1;
            }
            charIndex++;
            wave++;
        }
    }

    private static final void drawSmallText(String text, int x, int y, boolean centered) {
        charIndex = 0;
        while (charIndex < text.length()) {
            if ((glyphIndex = " ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž".indexOf(text.substring(charIndex, charIndex + 1)) - 1) < 0) {
                x += 3;
            } else {
                // The small font uses 14 px rows from cursorImage and levelOffsets, whereas the
                // large font uses 19 px rows from fontImage and levelDeltas.
                graphics.setClip(x, y, levelOffsets[glyphIndex] & 0xf, 14);
                graphics.drawImage(cursorImage, x - (levelOffsets[glyphIndex] >> 8 & 0xff), y - ((levelOffsets[glyphIndex] & 0xf0) >> 4) * 14, 20);
                x += (levelOffsets[glyphIndex] & 0xf) + 1;
            }
            charIndex++;
        }
    }

    /**
     * Each byte is read as unsigned (0..255). Value 0 is a 3 px space and value n selects table
     * entry n-1.
     */
    private static final void drawSmallBytes(byte[] data, int x, int y, boolean centered) {
        if (centered) {
            // This relies on measureBytes leaving the total width in offsetX.
            measureBytes(data);
            x -= offsetX >> 1;
        }
        charIndex = 0;
        while (charIndex < data.length) {
            if ((glyphIndex = (data[charIndex] & 0xff) - 1) < 0) {
                x += 3;
            } else {
                graphics.setClip(x, y, levelOffsets[glyphIndex] & 0xf, 14);
                graphics.drawImage(cursorImage, x - (levelOffsets[glyphIndex] >> 8 & 0xff), y - ((levelOffsets[glyphIndex] & 0xf0) >> 4) * 14, 20);
                x += (levelOffsets[glyphIndex] & 0xf) + 1;
            }
            charIndex++;
        }
    }

    /**
     * The result is left in offsetX. Each glyph counts its width plus a 1 px gap.
     */
    private static final void measureText(String text) {
        offsetX = 0;
        charIndex = text.length() - 1;
        while (charIndex != -1) {
            if ((glyphIndex = " ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž".indexOf(text.substring(charIndex, charIndex + 1))) == 0) {
                offsetX += 3;
            } else {
                offsetX += (levelOffsets[glyphIndex - 1] & 0xf) + 1;
            }
            charIndex--;
        }
    }

    private static final void measureBytes(byte[] data) {
        offsetX = 0;
        charIndex = data.length - 1;
        while (charIndex != -1) {
            if ((glyphIndex = data[charIndex] & 0xff) == 0) {
                offsetX += 3;
            } else {
                offsetX += (levelOffsets[glyphIndex - 1] & 0xf) + 1;
            }
            charIndex--;
        }
    }

    private static final void drawBytesWave(byte[] data, int x, int y, boolean centered, int wave) {
        offsetX = 0;
        charIndex = data.length - 1;
        // This measure uses levelDeltas without the 1 px gap, matching the drawing loop below. The
        // text is therefore always centered on x.
        while (charIndex != -1) {
            if ((glyphIndex = data[charIndex] & 0xff) == 0) {
                offsetX += 3;
            } else {
                offsetX += levelDeltas[glyphIndex - 1] & 0xf;
            }
            charIndex--;
        }

        int px = x - (offsetX >> 1);
        if (wave < 0) {
            charIndex = 0;
            while (charIndex < data.length) {
                if ((glyphIndex = (data[charIndex] & 0xff) - 1) < 0) {
                    px += 3;
                } else {
                    graphics.setClip(px, y, levelDeltas[glyphIndex] & 0xf, 19);
                    graphics.drawImage(fontImage, px - (levelDeltas[glyphIndex] >> 8 & 0xff), y - ((levelDeltas[glyphIndex] & 0xf0) >> 4) * 19, 20);
                    px += levelDeltas[glyphIndex] & 0xf;
                }
                charIndex++;
            }
            return;
        }

        charIndex = 0;
        while (charIndex < data.length) {
            if (wave > 7) {
                wave = 0;
            }
            if ((glyphIndex = (data[charIndex] & 0xff) - 1) < 0) {
                px += 3;
            } else {
                graphics.setClip(px, y + waveOffsets[wave], levelDeltas[glyphIndex] & 0xf, 19);
                graphics.drawImage(fontImage, px - (levelDeltas[glyphIndex] >> 8 & 0xff), y + waveOffsets[wave] - ((levelDeltas[glyphIndex] & 0xf0) >> 4) * 19, 20);
                px += levelDeltas[glyphIndex] & 0xf;
            }
            charIndex++;
            wave++;
        }
    }

    private static final void computeDirection(int x, int y) {
        counter = x - centerX;
        cursorDy = y - centerY;
        // Only magnitudes are compared and weighted. The signs are taken back from x - centerX and
        // y - centerY after r is known.
        if (counter < 0) {
            counter = -counter;
        }
        if (cursorDy < 0) {
            cursorDy = -cursorDy;
        }

        if (counter < cursorDy) {
            int tmp = counter;
            counter = cursorDy;
            cursorDy = tmp;
        }

        // Approximate vector length: about 0.96 * max + 0.4 * min
        int r;
        // The expression weighs the larger component by 246/256 (about 0.96) and the smaller by
        // 102/256 (about 0.4). For offsets 30 and 40 this gives (40*246 + 30*102) >> 8 = 12900 >>
        // 8 = 50, which yields a direction of 8*30/50 = 4 and 8*40/50 = 6. The original signed
        // offsets are used, so the direction keeps its sign and has a length of about 8.
        if ((r = (counter << 8) + (counter << 3) - (counter << 4) - (counter << 1) + (cursorDy << 7) - (cursorDy << 5) + (cursorDy << 3) - (cursorDy << 1) >> 8) > 0) {
            counter = 8 * (x - centerX) / r;
            cursorDy = 8 * (y - centerY) / r;
        } else {
            counter = 0;
            cursorDy = 0;
        }
    }

    private static final void drawHudItem(int type, int x, int y) {
        if (type < 5) {
            score2 -= health;
            updateScoreText();
            addEffect(0, health, x, y, 0, -1, 10);
            return;
        }

        // Types 13, 14 and 15 are the codes 8, 9 and 10 after subtracting 5. Types 5..12 do
        // nothing here.
        if (type - 5 == 8) {
            if (bombCount2 < counterLimit) {
                bombCount2++;
            }
            addEffect(4, 30, x, y, 0, -1, 20);
        } else if (type - 5 == 9) {
            // combo3 stops at comboCap and bombCount2 stops at counterLimit.
            if (combo3 < comboCap) {
                combo3++;
            }
            addEffect(4, 29, x, y, 0, -1, 20);
        } else if (type - 5 == 10) {
            score += 10;
            addEffect(4, 27, x, y - 16, 0, -1, 20);
            addEffect(4, 28, x, y, 0, -1, 20);
        }
    }

    private static final void handleMenuAction(int type, int x, int y, boolean fromDrag) {
        // A drag triggers only type 12 (code 7). Every other type is ignored when fromDrag is set.
        if (fromDrag && type - 5 != 7) {
            return;
        }

        switch (type - 5) {
            case 0:
                cooldown = 60;
                addEffect(4, 14, x, y, 0, -1, 20);
                return;
            case 1:
                // This clamps lastLevel into 0..choiceCount-1 before it is used as an item kind.
                if (lastLevel < 0 || lastLevel >= choiceCount) {
                    lastLevel = 0;
                }
                // Because of the short-circuit, bombCount2 is incremented only while pauseTimer is
                // 0. Music starts once the count reaches counterLimit.
                if (pauseTimer == 0 && ++bombCount2 >= counterLimit) {
                    startGameMusic();
                    addEffect(4, 12, 64, 64, 0, -2, 20);
                }
                addEffect(4, 15, x, y, 0, -1, 20);
                addEffect(4, 16, x, y, 7, -1, 20);
                return;
            case 2:
                if ((progress += 400) > animTarget) {
                    progress = animTarget;
                }
                addEffect(4, 17, x, y, 0, -1, 20);
                return;
            case 3:
                if (lastLevel < 0 || lastLevel >= choiceCount) {
                    lastLevel = 0;
                }
                for (loopIndex2 = itemTable.length - 1; loopIndex2 != -1; loopIndex2--) {
                    // Only rows with a kind below 5 are retyped. Special items of kind 5 and above
                    // keep their type.
                    if (itemTable[loopIndex2][0] < 5) {
                        itemTable[loopIndex2][0] = lastLevel;
                    }
                }
                addEffect(4, 18, x, y, 0, -1, 20);
                return;
            case 4:
                score2 += 120;
                updateScoreText();
                addEffect(4, 19, x, y, 0, -1, 20);
                return;
            case 5:
                if ((score2 -= 40) < 0) {
                    score2 = 0;
                }
                updateScoreText();
                if (combo3 > 0) {
                    combo3--;
                }
                if (bombCount2 > 0) {
                    bombCount2--;
                }
                if (pauseTimer != 0) {
                    startMenuMusic();
                }
                addEffect(4, 20, x, y, 0, -1, 20);
                addEffect(4, 21, x, y, 7, -1, 20);
                addEffect(4, 22, x, y, 14, -1, 20);
                return;
            case 6:
                ammo = 30;
                if ((energy -= 50) < 0) {
                    energy = 0;
                }
                addEffect(4, 23, x, 64, 0, -1, 20);
                return;
            case 7:
                if (!fromDrag) {
                    combo3 = 0;
                    startMenuMusic();
                    if ((score2 -= 100) < 0) {
                        score2 = 0;
                    }
                    updateScoreText();
                    addEffect(4, 25, x, y, 0, -1, 20);
                    return;
                }

                // Split into three new entries around the given position
                score2 += 40;
                updateScoreText();
                int length = itemTable.length;
                // All three new entries share one randomly chosen kind.
                doneCount = randomInt(choiceCount);
                gridMap = new int[length + 3][10];
                System.arraycopy(itemTable, 0, gridMap, 0, length);
                itemTable = null;
                itemTable = gridMap;
                gridMap = null;

                itemTable[length][0] = doneCount;
                // The left child is clamped to x >= 12 and the right child, below, to x <= 116.
                // The lower child is not clamped. Column 2 starts equal to column 1.
                itemTable[length][1] = x - 10 < 12 ? 12 : x - 10;
                itemTable[length][2] = itemTable[length][1];
                itemTable[length][3] = y - 10;
                itemTable[length][4] = bonusLevel;
                if (bonusLevel >= bonusThreshold) {
                    // The jitter spans (threshold >> 1) minus 0..threshold-1. For example, a
                    // threshold of 10 adds between +5 and -4.
                    itemTable[length][4] += (bonusThreshold >> 1) - randomInt(bonusThreshold);
                }
                // Columns 4 and 5 are zeroed together unless both the jittered value and
                // bonusCount2 are positive.
                if (itemTable[length][4] > 0 && bonusCount2 > 0) {
                    itemTable[length][5] = bonusCount2;
                } else {
                    itemTable[length][4] = 0;
                    itemTable[length][5] = 0;
                }
                if (randomInt(2) == 0) {
                    itemTable[length][6] = 0;
                } else {
                    itemTable[length][6] = 1;
                }
                itemTable[length][7] = 96;
                itemTable[length][8] = 0;

                itemTable[length + 1][0] = doneCount;
                itemTable[length + 1][1] = x + 10 > 116 ? 116 : x + 10;
                itemTable[length + 1][2] = itemTable[length + 1][1];
                itemTable[length + 1][3] = y - 10;
                itemTable[length + 1][4] = bonusLevel;
                if (bonusLevel >= bonusThreshold) {
                    itemTable[length + 1][4] += (bonusThreshold >> 1) - randomInt(bonusThreshold);
                }
                if (itemTable[length + 1][4] > 0 && bonusCount2 > 0) {
                    itemTable[length + 1][5] = bonusCount2;
                } else {
                    itemTable[length + 1][4] = 0;
                    itemTable[length + 1][5] = 0;
                }
                if (randomInt(2) == 0) {
                    itemTable[length + 1][6] = 0;
                } else {
                    itemTable[length + 1][6] = 1;
                }
                itemTable[length + 1][7] = 96;
                itemTable[length + 1][8] = 0;

                itemTable[length + 2][0] = doneCount;
                itemTable[length + 2][1] = x;
                itemTable[length + 2][2] = itemTable[length + 2][1];
                itemTable[length + 2][3] = y + 15;
                itemTable[length + 2][4] = bonusLevel;
                if (bonusLevel >= bonusThreshold) {
                    itemTable[length + 2][4] += (bonusThreshold >> 1) - randomInt(bonusThreshold);
                }
                if (itemTable[length + 2][4] > 0 && bonusCount2 > 0) {
                    itemTable[length + 2][5] = bonusCount2;
                } else {
                    itemTable[length + 2][4] = 0;
                    itemTable[length + 2][5] = 0;
                }
                if (randomInt(2) == 0) {
                    itemTable[length + 2][6] = 0;
                } else {
                    itemTable[length + 2][6] = 1;
                }
                itemTable[length + 2][7] = 96;
                itemTable[length + 2][8] = 0;

                addEffect(4, 24, x, y, 0, -1, 20);
                return;
            case 8:
                startGameMusic();
                addEffect(4, 12, 64, 64, 0, -1, 20);
                return;
            default:
        }
    }

    private static final void loadLevel() {
        cheatFlag = 0;
        choiceCount = levelConfigs[levelIndex][1];
        comboCap = levelConfigs[levelIndex][2];
        // buffer has 5 slots and initSlots fills at most buffer[4], so comboCap must not exceed 5.
        if (comboCap > 5) {
            comboCap = 5;
        }
        animStep = levelConfigs[levelIndex][3];
        altSpeedLevel = levelConfigs[levelIndex][4];
        bonusLevel = levelConfigs[levelIndex][5];
        bonusThreshold = levelConfigs[levelIndex][6];
        bonusCount2 = levelConfigs[levelIndex][7];
        counterLimit = levelConfigs[levelIndex][8];
        boardHeight = levelConfigs[levelIndex][9];
        mapLayer = levelConfigs[levelIndex][10];
        healthA = levelConfigs[levelIndex][11];
        healthB = levelConfigs[levelIndex][12];
        // The center is re-centered to 64,64 only when the cursor goes from hidden to shown. A
        // cursor that is already visible keeps its position.
        if (!cursorVisible && levelConfigs[levelIndex][13] == 1) {
            centerY = 64;
            centerX = 64;
        }
        cursorVisible = levelConfigs[levelIndex][13] == 1;
        animTarget = levelConfigs[levelIndex][14];
        comboChance = levelConfigs[levelIndex][15];
        cellBuffer = null;
        // The row layout is: slot 0 is the next entry, slots 1..15 are the scalar settings read
        // above, and everything from slot 16 on is copied as cellBuffer. A row must be at least 16
        // long.
        cellBuffer = new int[levelConfigs[levelIndex].length - 16];
        System.arraycopy(levelConfigs[levelIndex], 16, cellBuffer, 0, cellBuffer.length);
        progress = animTarget;
        // patternTable holds pairs, and the odd slot of pair animStep is read. With 30 entries,
        // animStep and altSpeedLevel must stay in 0..14.
        moveTimer = patternTable[(animStep << 1) + 1];
        altTimer = patternTable[(altSpeedLevel << 1) + 1];
        // For example, counterLimit 6 gives a delay of 360.
        delay = 60 * counterLimit;
        initSlots();

        // displayLevel is raised to levelIndex + 1 and saved only when it is not already behind
        // this level.
        if (displayLevel >= levelIndex) {
            displayLevel = levelIndex + 1;
            saveSetting(0, -1);
        }

        // On the last row, nextEntry is -1, so there is no following level.
        if (levelIndex + 1 < levelConfigs.length) {
            nextEntry = levelConfigs[levelIndex][0];
        } else {
            nextEntry = -1;
        }
    }

    private static final void loadAltLevel() {
        choiceCount = 4;
        cheatFlag = 0;
        // The alternate mode starts with an empty item table. progress starts full at animTarget.
        itemTable = null;
        itemTable = new int[0][10];
        progress = itemConfigs[levelIndex][0];
        animTarget = itemConfigs[levelIndex][0];
        score2 = itemConfigs[levelIndex][1];
        updateScoreText();
        health = itemConfigs[levelIndex][2];
        boardHeight = itemConfigs[levelIndex][3];
        animStep = itemConfigs[levelIndex][4];
        bonusLevel = itemConfigs[levelIndex][5];
        bonusThreshold = itemConfigs[levelIndex][6];
        bonusCount2 = itemConfigs[levelIndex][7];
        healthB = itemConfigs[levelIndex][8];
        displayLevel = levelIndex + 1;
        saveSetting(3, -1);
    }

    private static final void initSlots() {
        combo3 = 0;
        // Slots at or beyond comboCap keep their previous values.
        buffer[0] = randomInt(choiceCount);
        buffer[1] = randomInt(choiceCount);
        if (comboCap > 2) {
            buffer[2] = randomInt(choiceCount);
        }
        if (comboCap > 3) {
            buffer[3] = randomInt(choiceCount);
        }
        if (comboCap > 4) {
            buffer[4] = randomInt(choiceCount);
        }
    }

    private static final void removeEntry(int index) {
        // These adjustments keep focusIndex and dragIndex pointing at the same entry after the
        // later rows shift down by one. If the removed row itself is focused, the focus and bonus
        // timer are cleared.
        if (focusIndex == index) {
            focusIndex = -1;
            bonusTimer = -1;
        } else if (focusIndex > index) {
            focusIndex--;
        }

        if (dragIndex == index) {
            dragIndex = -1;
        } else if (dragIndex > index) {
            dragIndex--;
        }

        gridMap = new int[itemTable.length - 1][10];
        // Only row references are copied, so the new table shares its int[10] rows with the old
        // one.
        System.arraycopy(itemTable, 0, gridMap, 0, index);
        // When the last row is removed, nothing follows it, so the second copy is skipped. The
        // index must lie within the table.
        if (index < gridMap.length) {
            System.arraycopy(itemTable, index + 1, gridMap, index, gridMap.length - index);
        }
        itemTable = null;
        itemTable = gridMap;
        gridMap = null;
    }

    private static final void spawnParticles(int x, int y, int count, int spread, int kind) {
        int base;
        // kind is capped at 4.
        if (kind > 4) {
            kind = 4;
        }
        // markers grows by count rows of 7 fields. Existing rows are kept in front, and new rows
        // fill from the end backwards.
        if (markers == null) {
            markers = new int[count][7];
            base = 0;
        } else {
            base = markers.length;
            gridMap = new int[base + count][7];
            System.arraycopy(markers, 0, gridMap, 0, base);
            markers = null;
            markers = gridMap;
            gridMap = null;
        }

        while (--count != -1) {
            // If randomInt(3) yields 0, 1 or 2, the point lands spread units to one side, on the
            // center, or spread units to the other side. x is also shifted 8 px left.
            markers[base + count][0] = x + spread - randomInt(3) * spread - 8;
            markers[base + count][1] = y + spread - randomInt(3) * spread;
            markers[base + count][2] = 30;
            markers[base + count][3] = randomInt(2) == 0 ? 3 : 2;
            // Column 4 follows column 3: a value of 3 pairs with +2 and a value of 2 pairs with
            // -2.
            markers[base + count][4] = markers[base + count][3] == 3 ? 2 : -2;
            markers[base + count][5] = 2;
            markers[base + count][6] = kind;
        }
    }
}
