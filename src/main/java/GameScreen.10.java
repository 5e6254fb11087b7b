import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All game state lives in static fields shared by every instance. Several statics (loopIndex2,
 * entryScore, hintTimer) double as loop counters, so a helper that reuses one must not run inside
 * another's loop.
 */
public final class GameScreen extends GameCanvas implements Runnable {
   private final String label;
   private final int canvasHeight;
   private static byte pendingAction = -1;
   private static byte mode = 0;
   protected static byte category = -1;
   private static boolean helpVisible = false;
   private static boolean paused2 = false;
   private static Graphics graphics = null;
   private static boolean needsRedraw = false;
   private static Image cursorImage = null;
   private static int glyphIndex = 0;
   private static int screenState = 0;
   private static int cursorRow = 0;
   private static int coins = 0;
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
   private static int choiceCount = 4;
   private static int dragIndex = -1;
   private static int firstSlot = -1;
   private static int cursorDy = 0;
   private static int focusIndex = -1;
   private static int blinkTimer = 0;
   private static int combo = 0;
   private static int damage = 0;
   private static int bonusTimer = -1;
   private static int laneY = 64;
   private static int laneHeight = 64;
   private static int boardX = 0;
   private static int killCount = 0;
   private static int bonus = 0;
   private static int depthBackup = 0;
   private static int bonusCount = 0;
   private static int combo2 = 0;
   private static int ammo = 0;
   private static int blinkTimer2 = 0;
   private static int stageFlag = 1;
   private static int clearCount = 0;
   private static int cooldown = 0;
   private static int[] cellBuffer = new int[0];
   private static int boardCols = 8;
   private static int boardRows = 8;
   private static int minRun = 3;
   private static int lastScore = 0;
   private static int[][] blocks = null;
   private static int energy = 1200;
   private static boolean gameOver3 = false;
   private static int levelIndex = 0;
   private static int displayLevel = 1;
   private static int boardHeight = 25;
   private static int mapLayer = 2;
   private static int cheatFlag = 0;
   /**
    * boardHeight is static, so the access through a null-typed expression resolves by type and
    * never dereferences anything. boardHeight is initialized on an earlier line, so this yields
    * 25.
    */
   private static int defaultFrameRate = ((GameScreen)null).boardHeight;
   private static int comboChance = 10;
   private static int animTarget = 1920;
   private static int progress = 1920;
   private static int healthA = 200;
   private static int[][] effects = new int[0][0];
   private static int score2 = 0;
   private static int coinCount = 0;
   private static final Random random = new Random(System.currentTimeMillis());
   private static int keyBufferA = -1;
   private static int keyBufferB = -1;
   private static int keyBufferC = -1;
   private static int keyBufferD = -1;
   private static int maxLevel = 2;
   private static int bombCount = 0;
   private static int savedG = 0;
   private static int playerCount = 1;
   private static boolean endOfText = false;
   private static int hintTimer = 0;
   private static int cursorX = 0;
   private static int cursorY = 0;
   private static int loopIndex2 = 0;
   private static int entryScore = 0;
   private static int doneCount = 0;
   private static int bestScore = 0;
   private static int highScore = 0;
   private static int dataPosition = 0;
   private static int dataIndex = 0;

    /**
     * Appends mapLayer rows of ten ints to itemTable. Each row holds [0] type, [1] and [2] x, [3]
     * y, [4] and [5] a bonus pair, [6] 0 or 1 at random, [7] 96 and [8] half of boardHeight.
     */
    private static final void addRandomPieces() {
        int usedMask = 0;

        defaultFrameRate = boardHeight;
        int oldCount;
        if (itemTable == null) {
            itemTable = new int[mapLayer][10];
            oldCount = 0;
        } else {
            oldCount = itemTable.length;
            // Arrays are grown by copying into a larger one. gridMap is shared scratch and is null
            // again afterwards.
            gridMap = new int[oldCount + mapLayer][10];
            System.arraycopy(itemTable, 0, gridMap, 0, oldCount);
            itemTable = null;
            itemTable = gridMap;
            gridMap = null;
        }

        for (loopIndex2 = oldCount; loopIndex2 < oldCount + mapLayer; loopIndex2++) {
            // With cellBuffer non-empty, comboChance percent of pieces (10 by default) take a
            // special type, 5 plus an entry of cellBuffer.
            if (cellBuffer.length > 0 && randomInt(100) < comboChance) {
                itemTable[loopIndex2][0] = 5 + cellBuffer[randomInt(cellBuffer.length)];
            } else {
                itemTable[loopIndex2][0] = randomInt(choiceCount);
            }
            // Type 9 has fixed placement and bonus values and takes no column.
            if (itemTable[loopIndex2][0] == 9) {
                itemTable[loopIndex2][1] = 64;
                itemTable[loopIndex2][2] = 140;
                itemTable[loopIndex2][3] = itemTable[loopIndex2][1];
                itemTable[loopIndex2][4] = 10;
                itemTable[loopIndex2][5] = 2;
            } else {
                // pick a column not yet used by this batch
                int column;
                // Probes forward from a random column among nine, wrapping at 9. Every row taking
                // this branch claims one bit, so a batch with more than nine such rows leaves no
                // free column and this loop never ends.
                for (column = randomInt(9); (usedMask & 1 << column) != 0; column = (column + 1) % 9) {

                }

                usedMask |= 1 << column;
                // Columns 0..8 map to x 12..108 in steps of 12; for example, column 4 gives 60.
                itemTable[loopIndex2][1] = column * 12 + 12;
                itemTable[loopIndex2][2] = itemTable[loopIndex2][1];
                itemTable[loopIndex2][3] = 8;
                itemTable[loopIndex2][4] = bonusLevel;
                if (bonusLevel >= bonusThreshold) {
                    // Adds a jitter of threshold / 2 - randomInt(threshold); a threshold of 10
                    // moves the value by anything from +5 down to -4.
                    itemTable[loopIndex2][4] = itemTable[loopIndex2][4] + (bonusThreshold >> 1) - randomInt(bonusThreshold);
                }

                // A bonus that ends up non-positive, or a zero bonusCount2, clears both fields.
                if (itemTable[loopIndex2][4] > 0 && bonusCount2 > 0) {
                    itemTable[loopIndex2][5] = bonusCount2;
                } else {
                    itemTable[loopIndex2][4] = 0;
                    itemTable[loopIndex2][5] = 0;
                }
            }

            if (randomInt(2) == 0) {
                itemTable[loopIndex2][6] = 0;
            } else {
                itemTable[loopIndex2][6] = 1;
            }

            itemTable[loopIndex2][7] = 96;
            itemTable[loopIndex2][8] = boardHeight >> 1;
        }

    }

    /**
     * Appends one row per (type, column) pair of the pattern tileTable[levelIndex][cheatFlag],
     * then advances cheatFlag.
     */
    private static final void addPatternPieces() {
        defaultFrameRate = boardHeight;
        mapLayer = moveCodes[tileTable[levelIndex][cheatFlag]].length >> 1;
        int oldCount;
        if (itemTable == null) {
            itemTable = new int[mapLayer][10];
            oldCount = 0;
        } else {
            oldCount = itemTable.length;
            gridMap = new int[oldCount + mapLayer][10];
            System.arraycopy(itemTable, 0, gridMap, 0, oldCount);
            itemTable = null;
            itemTable = gridMap;
            gridMap = null;
        }

        // From here mapLayer holds the new total row count rather than the batch size, while
        // addRandomPieces reads mapLayer as a batch size.
        mapLayer += oldCount;
        loopIndex2 = oldCount;

        // the pattern holds (type, column) pairs, read from the end
        for(int column = moveCodes[tileTable[levelIndex][cheatFlag]].length - 2; column != -2; column -= 2) {
            // Codes 0..4 map to types 11, random 0..3, 14, 13 and 15; any other code leaves [0] at
            // 0.
            switch(moveCodes[tileTable[levelIndex][cheatFlag]][column]) {
                case 0:
                    itemTable[loopIndex2][0] = 11;
                    break;
                case 1:
                    itemTable[loopIndex2][0] = randomInt(4);
                    break;
                case 2:
                    itemTable[loopIndex2][0] = 14;
                    break;
                case 3:
                    itemTable[loopIndex2][0] = 13;
                    break;
                case 4:
                    itemTable[loopIndex2][0] = 15;
            }

            // Pattern columns are 22 pixels apart from boardX, so column 2 at boardX 20 gives 64.
            itemTable[loopIndex2][1] = boardX + (moveCodes[tileTable[levelIndex][cheatFlag]][column + 1] * 22);
            itemTable[loopIndex2][2] = itemTable[loopIndex2][1];
            itemTable[loopIndex2][3] = 8;
            itemTable[loopIndex2][4] = bonusLevel;
            if (bonusLevel >= bonusThreshold) {
                itemTable[loopIndex2][4] = itemTable[loopIndex2][4] + (bonusThreshold >> 1) - randomInt(bonusThreshold);
            }

            if (itemTable[loopIndex2][4] > 0 && bonusCount2 > 0) {
                itemTable[loopIndex2][5] = bonusCount2;
            } else {
                itemTable[loopIndex2][4] = 0;
                itemTable[loopIndex2][5] = 0;
            }

            itemTable[loopIndex2][6] = 0;
            itemTable[loopIndex2][7] = 96;
            itemTable[loopIndex2][8] = 0;
            ++loopIndex2;
        }

        // cheatFlag cycles through this level's patterns and wraps to 0.
        ++cheatFlag;
        if (cheatFlag >= tileTable[levelIndex].length) {
            cheatFlag = 0;
        }

    }

    /**
     * Appends one row of seven ints: [0] type, [1] amount, [2] x, [3] y, [4] duration, [5] the
     * argument named unused, [6] bonus. Type 0 with amount <= 0 appends nothing. Only types 0, 3
     * and 4 set x; other types keep [2] at 0.
     */
    private static final void addEffect(int type, int amount, int x, int y, int unused, int bonus, int duration) {
        int oldCount = 0;
        if (type != 0 || amount > 0) {
            if (effects == null) {
                effects = new int[1][7];
                oldCount = 0;
            } else {
                oldCount = effects.length;
                gridMap = new int[oldCount + 1][7];
                System.arraycopy(effects, 0, gridMap, 0, oldCount);
                effects = null;
                effects = gridMap;
                gridMap = null;
            }

            effects[oldCount][0] = type;
            effects[oldCount][1] = amount;
            effects[oldCount][3] = y;
            effects[oldCount][4] = duration;
            effects[oldCount][5] = unused;
            effects[oldCount][6] = bonus;
            // Shifts 12 pixels per extra digit, so 250 at x 64 is placed at 40.
            if (type == 0) {
                // shift wider numbers to the left
                if (amount > 999) {
                    effects[oldCount][2] = x - 36;
                    return;
                }

                if (amount > 99) {
                    effects[oldCount][2] = x - 24;
                    return;
                }

                if (amount > 9) {
                    effects[oldCount][2] = x - 12;
                    return;
                }

                effects[oldCount][2] = x;
                return;
            }

            if (type == 4) {
                effects[oldCount][2] = x;
                return;
            }

            if (type == 3) {
                effects[oldCount][2] = x - 4;
            }
        }

    }

    private static final void findTarget(boolean dryRun) {
        dragIndex = -1;

        // Scans from the last row down. With >=, a later match of equal [3] replaces the earlier
        // one, so ties go to the lowest index. In category 0, rows with a positive [8] are
        // skipped, and only rows with [3] <= 111 count.
        for(hintTimer = itemTable.length - 1; hintTimer != -1; --hintTimer) {
            if (category != 0 || itemTable[hintTimer][8] <= 0) {
                if (itemTable[hintTimer][3] <= 111) {
                    bonus = itemTable[hintTimer][2];
                    bonusCount = laneY;
                    if (bonus < bonusCount) {
                        // The horizontal tolerance from laneY is under 12 pixels, or under 4 in
                        // categories 1 and 2.
                        if (bonusCount - bonus < (category != 1 && category != 2 ? 12 : 4)) {
                            if (dragIndex == -1) {
                                dragIndex = hintTimer;
                            } else if (itemTable[hintTimer][3] >= itemTable[dragIndex][3]) {
                                dragIndex = hintTimer;
                            }
                        }
                    } else if (bonus - bonusCount < (category != 1 && category != 2 ? 12 : 4) && (dragIndex == -1 || itemTable[hintTimer][3] >= itemTable[dragIndex][3])) {
                        dragIndex = hintTimer;
                    }
                }
            }
        }

        combo2 = 1;
        if (dragIndex == -1) {
            killCount = 32;
            depthBackup = 32;
        } else {
            // For example, a target at [3] 60 gives 34; with no target both values are 32.
            killCount = 94 - itemTable[dragIndex][3];
            if (category == 0) {
                depthBackup = killCount;
            }

            // A dry run stops after the distances; nothing is scored or cleared.
            if (!dryRun) {
                itemTable[dragIndex][4] = 0;
                if (pauseTimer > 0) {
                    energy += 100;
                    if (energy > 1200) {
                        energy = 1200;
                    }
                }

                int kind = itemTable[dragIndex][0];
                int hitX = itemTable[dragIndex][2];
                int hitY = itemTable[dragIndex][3];
                int effectX = hitX;
                int effectKind = kind;
                // Types 0..4 build a chain of the same type while pauseTimer is 0; types 5 and up
                // go to handleMenuAction.
                if (kind < 5) {
                    if (pauseTimer <= 0) {
                        if (lastLevel != effectKind) {
                            bombCount2 = 1;
                            lastLevel = effectKind;
                        } else {
                            ++bombCount2;
                            // From counterLimit on, every further hit of the same type fires
                            // again, since the test is >=.
                            if (bombCount2 >= counterLimit) {
                                startGameMusic();
                                addEffect(4, 12, 64, 64, 0, -1, 20);
                            }
                        }
                    }

                    // Score grows by 10 per chain step, so the third same-type hit in a row gives
                    // 30. While pauseTimer is positive the chain is frozen but still scores.
                    score2 += 10 + (bombCount2 - 1) * 10;
                    updateScoreText();
                    addEffect(0, 10 + (bombCount2 - 1) * 10, effectX, hitY, 0, -1, 10);
                } else {
                    handleMenuAction(effectKind, effectX, hitY, false);
                }

                int kind2 = itemTable[dragIndex][0];
                int x2 = itemTable[dragIndex][2];
                int y2 = itemTable[dragIndex][3];
                int effectX2 = x2;
                int effectKind2 = kind2;
                // Type 6 matches any slot and advances the combo; other special types leave it
                // alone.
                if (kind2 <= 4 || effectKind2 - 5 == 1) {
                    if (buffer[combo3] != effectKind2 && effectKind2 - 5 != 1) {
                        if (combo3 > 0) {
                            initSlots();
                        }
                    } else {
                        ++combo3;
                        if (combo3 >= comboCap) {
                            progress += healthA;
                            if (progress > animTarget) {
                                progress = animTarget;
                            }

                            // Combo sizes 2..5 add 5, 15, 30 or 45; other sizes add nothing.
                            switch(comboCap) {
                                case 2:
                                    score2 += 5;
                                    break;
                                case 3:
                                    score2 += 15;
                                    break;
                                case 4:
                                    score2 += 30;
                                    break;
                                case 5:
                                    score2 += 45;
                            }

                            updateScoreText();
                            addEffect(4, 13, effectX2, y2, 8, -1, 20);
                            initSlots();
                        }
                    }
                }

                // Hitting focusIndex refreshes bonusTimer to 200 and costs 50 energy only while
                // bonusTimer is live and pauseTimer is 0; otherwise both reset to -1.
                if (dragIndex == focusIndex) {
                    if (bonusTimer > -1 && pauseTimer == 0) {
                        bonusTimer = 200;
                        ammo = 20;
                        energy -= 50;
                        if (energy < 0) {
                            energy = 0;
                        }

                        addEffect(4, 23, laneY, 78, 0, -1, 20);
                    } else {
                        bonusTimer = -1;
                        focusIndex = -1;
                    }
                }

            }
        }
    }

    private static final int randomInt(int max) {
        // A non-positive max returns 0 without drawing a number.
        if (max <= 0) {
            return 0;
        } else {
            coinCount = random.nextInt();
            // Folds negative draws so the remainder is not negative. coinCount keeps the raw draw.
            return coinCount < 0 ? -coinCount % max : coinCount % max;
        }
    }

    private static final void loadLevel(boolean reload) {
        score2 = 0;
        updateScoreText();
        markers = null;
        markers = new int[0][0];
        cursorRow = 0;
        screenState = 0;
        clearCount = 0;
        stageFlag = 0;
        loadImage(1, "/flowers.png");
        switch(category) {
            case 0:
                if (reload) {
                    setBackground(keyBufferA);
                }

                score2 = levelConfigs[levelIndex][0];
                updateScoreText();
                energy = 1200;
                lastLevel = -1;
                pauseTimer = 0;
                bombCount2 = 0;
                cooldown = 0;
                combo3 = 0;
                loadBaseLevel();
                boardX = 11;
                laneY = 64;
                laneHeight = 64;
                addRandomPieces();
                setMenuIndex(maxLevel);
                readSetting(category, 0);
                if (displayLevel < 2) {
                    startPlay();
                }
                break;
            case 1:
                if (reload) {
                    setBackground(keyBufferB);
                }

                minRun = 3;
                bombCount2 = 0;
                combo3 = 0;
                counterLimit = 0;
                comboCap = 1;
                pauseTimer = 0;
                bonusLevel = -1;
                energy = 0;
                animStep = 11;
                firstSlot = -1;
                combo3 = 0;
                score2 = 0;
                updateScoreText();
                choiceCount = enemyConfigs[levelIndex][2];
                boardCols = enemyConfigs[levelIndex][0];
                boardRows = enemyConfigs[levelIndex][1];
                progress = animTarget = enemyConfigs[levelIndex][3];

                // One blocks row per type: [0] is the type and [1] is enemyConfigs[levelIndex][4 +
                // type], so each config row needs 4 + choiceCount entries.
                for(loopIndex2 = (blocks = new int[choiceCount][4]).length - 1; loopIndex2 != -1; --loopIndex2) {
                    blocks[loopIndex2][0] = loopIndex2;
                    blocks[loopIndex2][1] = enemyConfigs[levelIndex][4 + loopIndex2];
                    blocks[loopIndex2][2] = 0;
                    blocks[loopIndex2][3] = 0;
                }

                // The shift binds after the sums, giving (128 - boardCols * 8 + 8) / 2; for
                // example, 8 columns give 36.
                int startX = 128 - (boardCols << 3) + 8 >> 1;
                boardX = startX;
                laneY = startX;
                laneHeight = startX;
                itemTable = new int[boardCols * boardRows][10];

                // fill randomly while avoiding ready-made runs of three
                for(loopIndex2 = 0; loopIndex2 < itemTable.length; ++loopIndex2) {
                    itemTable[loopIndex2][0] = randomInt(choiceCount);
                    // Each cell is compared with the cell two to the left and the one two rows up.
                    // A clash bumps the type by one modulo choiceCount, and the second bump is
                    // checked only against the other direction.
                    if (loopIndex2 - 2 >= 0 && itemTable[loopIndex2 - 2][0] == itemTable[loopIndex2][0]) {
                        itemTable[loopIndex2][0] = (itemTable[loopIndex2][0] + 1) % choiceCount;
                        if (loopIndex2 - 2 * boardCols > 0 && itemTable[loopIndex2 - 2 * boardCols][0] == itemTable[loopIndex2][0]) {
                            itemTable[loopIndex2][0] = (itemTable[loopIndex2][0] + 1) % choiceCount;
                        }
                    } else if (loopIndex2 - 2 * boardCols >= 0 && itemTable[loopIndex2 - 2 * boardCols][0] == itemTable[loopIndex2][0]) {
                        itemTable[loopIndex2][0] = (itemTable[loopIndex2][0] + 1) % choiceCount;
                        if (loopIndex2 - 2 > 0 && itemTable[loopIndex2 - 2][0] == itemTable[loopIndex2][0]) {
                            itemTable[loopIndex2][0] = (itemTable[loopIndex2][0] + 1) % choiceCount;
                        }
                    }

                    // [2] and [3] start every cell at the board centre, while [4] and [5] hold its
                    // grid slot, 8 pixels per cell from boardX and from y 18. With 8 columns at
                    // boardX 36, cell 10 (row 1, column 2) targets 52, 26.
                    itemTable[loopIndex2][2] = (boardCols >> 1 << 3) + boardX - 8;
                    itemTable[loopIndex2][4] = (loopIndex2 % boardCols << 3) + boardX;
                    itemTable[loopIndex2][3] = (boardRows >> 1 << 3) + 18 - 8;
                    itemTable[loopIndex2][5] = (loopIndex2 / boardCols << 3) + 18;
                }

                bonusLevel = -1;
                // Ten levels per group here: levelIndex 23 gives group 2 and displayLevel 4.
                displayLevel = levelIndex % 10 + 1;
                saveSetting(1, levelIndex / 10);
                setMenuIndex(bombCount);
                readSetting(category, 0);
                // displayLevel is checked again after every readSetting; startPlay runs only while
                // it stays below 2.
                if (displayLevel < 2) {
                    readSetting(category, 1);
                    if (displayLevel < 2) {
                        readSetting(category, 2);
                        if (displayLevel < 2) {
                            startPlay();
                        }
                    }
                }
                break;
            case 2:
                if (reload) {
                    setBackground(keyBufferC);
                }

                minRun = 2;
                bombCount2 = 0;
                combo3 = 0;
                counterLimit = 0;
                comboCap = 0;
                pauseTimer = 0;
                bonusLevel = -1;
                animStep = 11;
                boardCols = stageScripts[levelIndex][0];
                boardRows = stageScripts[levelIndex][1];

                // stageScripts rows hold columns, rows, then columns * rows cell types in
                // row-major order.
                for(loopIndex2 = (itemTable = new int[boardCols * boardRows][10]).length - 1; loopIndex2 != -1; --loopIndex2) {
                    itemTable[loopIndex2][0] = stageScripts[levelIndex][2 + loopIndex2];
                }

                // startX is declared in case 1; this case assigns it before reading it.
                startX = 128 - (boardCols << 3) + 8 >> 1;
                boardX = startX;
                laneY = startX;
                laneHeight = startX;

                for(loopIndex2 = 0; loopIndex2 < itemTable.length; ++loopIndex2) {
                    itemTable[loopIndex2][2] = (boardCols >> 1 << 3) + boardX - 8;
                    itemTable[loopIndex2][4] = (loopIndex2 % boardCols << 3) + boardX;
                    itemTable[loopIndex2][3] = (boardRows >> 1 << 3) + 18 - 8;
                    itemTable[loopIndex2][5] = (loopIndex2 / boardCols << 3) + 18;
                }

                bonusLevel = -1;
                // Five levels per group here: levelIndex 7 gives group 1 and displayLevel 3.
                displayLevel = levelIndex % 5 + 1;
                saveSetting(2, levelIndex / 5);
                setMenuIndex(savedG);
                readSetting(category, 0);
                if (displayLevel < 2) {
                    readSetting(category, 1);
                    if (displayLevel < 2) {
                        readSetting(category, 2);
                        if (displayLevel < 2) {
                            startPlay();
                        }
                    }
                }
                break;
            case 3:
                if (reload) {
                    setBackground(keyBufferD);
                }

                bombCount2 = 3;
                combo3 = 1;
                counterLimit = 3;
                comboCap = 1;
                pauseTimer = 0;
                loadAltLevel();
                boardX = 20;
                laneY = 20;
                laneHeight = 20;
                addPatternPieces();
                setMenuIndex(playerCount);
                readSetting(category, 0);
                if (displayLevel < 2) {
                    startPlay();
                }
        }

        needsRedraw = true;
    }

    private static final void startPlay() {
        loadPageData(category, true);
        helpVisible = true;
        paused2 = false;
        cursorRow = 0;
        coins = 0;
        screenState = 0;
    }

    /**
     * Drains [2] of each active block ([3] != 0) by 5 per call, clamped at 0. Afterwards energy is
     * -1 if any block still has a positive [2], else 0, and doneCount holds the active blocks at
     * 0.
     */
    private static final void countSettledBlocks() {
        doneCount = 0;
        energy = 0;
        loopIndex2 = blocks.length - 1;
        while (loopIndex2 != -1) {
            if (blocks[loopIndex2][3] != 0) {
                if (blocks[loopIndex2][2] > 0) {
                    blocks[loopIndex2][2] -= 5;
                    if (blocks[loopIndex2][2] > 0) {
                        energy = -1;
                    } else {
                        blocks[loopIndex2][2] = 0;
                    }

                    // Each step adds 5 * lastScore * 1024 / animTarget; with lastScore 3 and
                    // animTarget 1920 that is 8. animTarget must not be zero.
                    score2 += 5 * (lastScore << 10) / animTarget;
                    updateScoreText();
                }

                if (blocks[loopIndex2][2] == 0) {
                    ++doneCount;
                }
            }

            --loopIndex2;
        }

    }

    private static final void markMatches() {
        // Category 2 clears all marks first so each call judges the whole board afresh; other
        // categories keep marks from earlier calls.
        if (category == 2) {
            for(loopIndex2 = 0; loopIndex2 < itemTable.length; ++loopIndex2) {
                itemTable[loopIndex2][1] = 0;
            }
        }

        loopIndex2 = 0;
        while (loopIndex2 < itemTable.length - 2) {
            // horizontal run
            if (itemTable[loopIndex2][1] != 1) {
                // A cell already marked by a horizontal run (mark 1) is not rescanned as a run
                // start.
                entryScore = loopIndex2 + 1;
                // Stops at the row edge, so horizontal runs never wrap onto the next row.
                while (entryScore % boardCols != 0 && itemTable[loopIndex2][0] == itemTable[entryScore][0]) {
                    ++entryScore;
                }

                --entryScore;
                // entryScore - loopIndex2 is the run length minus one, so a run is marked only
                // when it spans at least minRun + 1 cells: four with minRun 3, three with minRun
                // 2.
                if (entryScore - loopIndex2 > minRun - 1) {
                    if (category == 1) {
                        // A four-cell run adds 4 to [7] of its second cell; a five-cell run adds 7
                        // to its third.
                        if (entryScore - loopIndex2 == 3) {
                            itemTable[loopIndex2 + 1][7] += 4;
                        } else if (entryScore - loopIndex2 == 4) {
                            itemTable[loopIndex2 + 2][7] += 7;
                        } else if (entryScore - loopIndex2 > 4) {
                            // Runs longer than five cells add twice the length to the middle cell:
                            // six cells add 12 at offset 2.
                            itemTable[loopIndex2 + (entryScore - loopIndex2 >> 1)][7] += entryScore - loopIndex2 + 1 << 1;
                        }

                        while (entryScore != loopIndex2) {
                            itemTable[entryScore][1] = 1;
                            // [6] records each cell's offset within the run, starting at 8.
                            itemTable[entryScore][6] = 8 + entryScore - loopIndex2;
                            --entryScore;
                        }

                        itemTable[entryScore][1] = 1;
                        itemTable[entryScore][6] = 8 + entryScore - loopIndex2;
                        bonusLevel = -1;
                    } else {
                        while (entryScore != loopIndex2) {
                            itemTable[entryScore][1] = 1;
                            --entryScore;
                        }

                        itemTable[entryScore][1] = 1;
                    }
                }
            }

            // vertical run
            if (itemTable[loopIndex2][1] != 2) {
                // Vertical marks use 2 and overwrite an earlier horizontal mark of 1 on shared
                // cells.
                entryScore = loopIndex2 + boardCols;

                while (entryScore < boardRows * boardCols && itemTable[loopIndex2][0] == itemTable[entryScore][0]) {
                    entryScore += boardCols;
                }

                entryScore -= boardCols;
                // Same length rule as the horizontal check, measured in whole rows: minRun 3 needs
                // four stacked cells.
                if (entryScore - loopIndex2 >= boardCols * minRun) {
                    if (category == 1) {
                        if (entryScore - loopIndex2 == boardCols * 3) {
                            itemTable[loopIndex2 + boardCols][7] += 4;
                        } else if (entryScore - loopIndex2 == boardCols << 2) {
                            itemTable[loopIndex2 + 2 * boardCols][7] += 7;
                        } else if (entryScore - loopIndex2 > boardCols << 2) {
                            // Vertical runs longer than five cells put the bonus on the third
                            // cell, adding twice the length: six stacked cells add 12.
                            itemTable[loopIndex2 + 2 * boardCols][7] += (entryScore - loopIndex2) / boardCols + 1 << 1;
                        }

                        while (entryScore != loopIndex2) {
                            itemTable[entryScore][1] = 2;
                            itemTable[entryScore][6] = 8 + (entryScore - loopIndex2) / boardCols;
                            entryScore -= boardCols;
                        }

                        itemTable[entryScore][1] = 2;
                        itemTable[entryScore][6] = 8 + (entryScore - loopIndex2) / boardCols;
                        bonusLevel = -1;
                    } else {
                        while (entryScore != loopIndex2) {
                            itemTable[entryScore][1] = 2;
                            entryScore -= boardCols;
                        }

                        itemTable[entryScore][1] = 2;
                    }
                }
            }

            ++loopIndex2;
        }

        if (category == 2) {
            // the board is cleared once every cell is marked
            for(loopIndex2 = itemTable.length - 1; loopIndex2 != -1; --loopIndex2) {
                if (itemTable[loopIndex2][1] == 0) {
                    break;
                }
            }

            // loopIndex2 only reaches -1 when no cell is left unmarked.
            if (loopIndex2 == -1) {
                gameOver3 = true;
            }
        }

    }

    /**
     * Swaps [0] of the two cells and of every cell below each, a row at a time, until fromIndex
     * leaves the board, so toIndex must not start lower than fromIndex. Uses loopIndex2 as the
     * temporary, so callers looping on loopIndex2 lose their counter.
     */
    private static final void swapRows(int fromIndex, int toIndex) {
        while (fromIndex / boardCols < boardRows) {
            loopIndex2 = itemTable[fromIndex][0];
            itemTable[fromIndex][0] = itemTable[toIndex][0];
            itemTable[toIndex][0] = loopIndex2;
            fromIndex += boardCols;
            toIndex += boardCols;
        }

    }

    /**
     * Picks one active block ([3] != 0) uniformly and marks every cell of its type with [1] 1 and
     * [6] 5. With no active block nothing changes.
     */
    private static final void removeRandomType() {
        int count = 0;
        entryScore = blocks.length - 1;

        int pick;
        while(entryScore != -1) {
            if (blocks[entryScore][3] != 0) {
                ++count;
            }

            --entryScore;
        }

        if (count != 0) {
            pick = randomInt(count) + 1;
            entryScore = blocks.length - 1;

            while(entryScore != -1) {
                if (blocks[entryScore][3] != 0) {
                    --pick;
                    if (pick == 0) {
                        // pick changes from a countdown to the chosen type here.
                        pick = blocks[entryScore][0];
                        break;
                    }
                }

                --entryScore;
            }

            for(loopIndex2 = itemTable.length - 1; loopIndex2 != -1; --loopIndex2) {
                if (itemTable[loopIndex2][0] == pick) {
                    itemTable[loopIndex2][1] = 1;
                    itemTable[loopIndex2][6] = 5;
                    bonusLevel = -1;
                }
            }

        }
    }

    private static void drawText(byte[] text, int x, int y, int color, int align) {
        cursorX = 12;
        cursorY = 76;
        bestScore = 12;
        highScore = dataIndex;
        dataPosition = dataIndex;

        while (true) {
            // Bytes hold glyph index + 1, so letters are 1..191. Byte 0 (a space) and bytes
            // 192..255 end the current word; only 192 and 255 also end the text.
            if (dataPosition < text.length && (text[dataPosition] & 255) - 1 >= 0 && (text[dataPosition] & 192) != 192) {
                // measure the current word and wrap when the line is full
                bestScore += 1 + (levelOffsets[(text[dataPosition] & 255) - 1] & 15);
                // Past x 116 the word moves to a new line. It has not been drawn yet, so only the
                // pen resets.
                if (bestScore > 116) {
                    cursorX = 12;
                    bestScore = 12;
                    cursorY += 16;
                }

                // Lines start at y 76 and step 16, so at most three fit (76, 92, 108); a fourth at
                // 124 would end past 128.
                if (cursorY + 16 > 128) {
                    break;
                }
            } else {
                // draw the measured word glyph by glyph
                while (highScore < dataPosition) {
                    glyphIndex = (text[highScore] & 255) - 1;
                    if (glyphIndex < 0) {
                        cursorX += 3;
                    } else {
                        // Clipping to one glyph cell lets the whole sheet be drawn offset so only
                        // that glyph shows. The clip stays on the last glyph afterwards.
                        graphics.setClip(cursorX, cursorY, levelOffsets[glyphIndex] & 15, 14);
                        // Anchor 20 is TOP | LEFT.
                        graphics.drawImage(cursorImage, cursorX - (levelOffsets[glyphIndex] >> 8 & 255), cursorY - 14 * ((levelOffsets[glyphIndex] & 240) >> 4), 20);
                        cursorX += 1 + (levelOffsets[glyphIndex] & 15);
                    }

                    ++highScore;
                }

                highScore = dataPosition + 1;
                if (dataPosition >= text.length) {
                    break;
                }

                switch (text[dataPosition] & 255) {
                    case 0:
                        cursorX += 3;
                        // Measuring restarts from the real pen position after a space.
                        bestScore = cursorX;
                        break;
                    case 192:
                        cursorX = 12;
                        bestScore = 12;
                        cursorY = 128;
                        endOfText = true;
                        break;
                    case 255:
                        cursorY = 128;
                        endOfText = true;
                        break;
                    default:
                        break;
                }
            }

            ++dataPosition;
        }

        // On overflow highScore is the first byte of the word that did not fit, so dataPosition
        // marks where the next page resumes.
        dataPosition = highScore;
    }

}
