import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so it is shared by every instance.
 */
public final class GameScreen extends GameCanvas implements Runnable
{

    private final String label;

    private final int canvasHeight;

    /**
     * Bit 1 moves the cursor up, bit 2 down, 0x10 confirms, 0x20 goes back.
     */
    private static byte keyState   = 0;
    private static boolean paused  = false;
    private static long lastInputTime = 0L;
    /** 每个速度档两项：每步位移、步间帧数 */
    private static final int[] patternTable =
    {
        1, 3, 1, 3, 1, 3, 1, 2,
        1, 2, 2, 3,
        1, 1, 4, 3, 3, 2, 2, 1,
        5, 2, 3, 1, 4, 1, 4, 1,
        6, 1
    };

    private static byte[][] texts = null;
    private static byte[][] pageTexts = null;

    private static byte   mode     = 0;
    protected static byte category = -1;
    private static boolean helpVisible = false;

    private static boolean paused2     = false;
    private static long now;

    private static long frameCounter = 0L;

    private static Graphics graphics = null;
    private static boolean needsRedraw = false;
    private static Image backgroundImage = null;
    private static Image bgAltImage = null;
    private static Image cursorImage = null;
    private static Image iconImage = null;
    /**
     * 0 and 1 are three-row pages, 2 a text page, 3 a 10-entry page with an icon.
     */
    private static int screenState     = 0;
    private static int cursorRow       = 0;
    private static int coins           = 0;
    /** 粒子数组: [x, y, 剩余帧数, 帧号, vx, vy, ...] */
    private static int[][] markers     = new int[0][0];
    private static int comboCap        = 3;
    private static int[][] itemTable   = new int[0][0];
    /** 删除数组行时使用的临时缓冲 */
    private static int[][] gridMap     = null;
    private static int combo3        = 0;
    private static int lastLevel = -1;

    private static int bombCount2    = 0;

    private static int counterLimit  = 6;
    private static int pauseTimer    = 0;

    private static int bonusLevel       = 0;
    private static int bonusCount2       = 0;
    private static int animStep        = 2;
    private static int moveTimer     = 2;
    private static int altSpeedLevel        = 2;
    private static int altTimer      = 2;
    private static int choiceCount    = 4;

    private static int dragIndex     = -1;
    private static int combo           = 0;
    private static int damage        = 0;
    private static int laneY      = 64;
    private static int laneHeight = 64;
    private static int boardX          = 0;
    private static int killCount      = 0;
    private static int depthBackup          = 0;
    private static int combo2       = 0;
    private static int ammo          = 0;
    private static int boardCols       = 8;

    private static int boardRows   = 8;
    private static int lastScore       = 0;

    private static int[][] blocks = null;

    private static int energy  = 1200;
    private static boolean gameOver2 = false;
    private static boolean gameOver3 = false;
    private static int levelIndex            = 0;
    private static int cheatFlag              = 0;
    private static int defaultFrameRate            = GameScreen.timeLimit;

    private static int animTarget     = 1920;
    private static int progress     = 1920;

    private static int healthB      = 200;

    private static int[][] effects       = new int[0][0];

    /** 六位补零的分数文字 */
    private static String message    = "";

    private static int score2         = 0;

    private static int bgShift        = 0;
    private static int bgShiftSpeed    = 10;
    private static int bgShiftTarget = 0;

    /**
     * 80 means fully collapsed; setting it to 80 restarts the slide-in.
     */
    private static int slideOffset                = 80;

    private static int animFrame                   = 0;
    private static int[] waveOffsets = new int[]{ -2, -1, 0, 1, 2, 1, 0, -1 };
    private static byte[] cursorData = new byte[3];
    private static byte cursorState    = 0;
    private static int blinkTimer3               = 0;
    private static int offsetX          = 0;
    private static int loopIndex2                = 0;
    private static int entryScore                = 0;
    private static int doneCount                   = 0;

    /**
     * 背景偏移的回弹衰减，结束时释放备用背景图。
     */
    private static final void updateShake()
    {
        if (bgShift > bgShiftTarget)
        {
            if ((bgShift -= bgShiftSpeed) <= bgShiftTarget)
            {
                // bgShift is not clamped to the target, so an overshoot carries into the next leg.
                if (bgShiftTarget != 0)
                {
                    if ((bgShiftSpeed >>= 1) == 0)
                    {
                        bgShiftSpeed = 1;
                    }
                    // Each time the target is reached it flips side at half the distance while the
                    // speed halves, never below 1. Target 16 at speed 8 runs 16, -8, 4, -2, 1, 0,
                    // and reaching 0 ends the shake.
                    bgShiftTarget = -(bgShiftTarget >> 1);
                }
                else
                {
                    bgShiftTarget = 0;
                    bgShift = 0;
                    bgAltImage = null;
                }
            }
        }
        else
        {
            if ((bgShift += bgShiftSpeed) >= bgShiftTarget)
            {
                if (bgShiftTarget != 0)
                {
                    if ((bgShiftSpeed >>= 1) == 0)
                    {
                        bgShiftSpeed = 1;
                    }
                    bgShiftTarget = -(bgShiftTarget >> 1);
                }
                else
                {
                    bgShiftTarget = 0;
                    bgShift = 0;
                    bgAltImage = null;
                }
            }
        }
        needsRedraw = true;
    }

    private static final void updateScoreText()
    {
        // Pads to six digits by counting leading digits: 4321 gives "004321". A million or more
        // prints in full.
        if ((score2 / 100000) > 0)
            message = new StringBuffer().append("").append(score2).toString();
        else if ((score2 / 10000) > 0)
            message = new StringBuffer().append("0").append(score2).toString();
        else if ((score2 / 1000) > 0)
            message = new StringBuffer().append("00").append(score2).toString();
        else if ((score2 / 100) > 0)
            message = new StringBuffer().append("000").append(score2).toString();
        else if ((score2 / 10) > 0)
            message = new StringBuffer().append("0000").append(score2).toString();
        else
            message = new StringBuffer().append("00000").append(score2).toString();
    }

    /**
     * 被拖动方块的升起与回落，落回时按模式处理该方块。
     */
    private static final void updateSlide()
    {
        // combo2 is the vertical speed and depthBackup the height above the line at 94. killCount
        // is the limit: the distance up to the block while rising, 0 while falling.
        if (combo2 != 0)
        {
            depthBackup += combo2;
            if (combo2 > 0)
            {
                // While rising, the limit is the distance from the line up to the dragged block.
                // On reaching it, the block is pinned at x laneY and comes down with the lift.
                if (dragIndex != -1)
                    killCount = 94 - itemTable[ dragIndex ][ 3 ];
                if (depthBackup > killCount)
                {
                    depthBackup = killCount;
                    killCount = 0;
                    // killCount is already 0, so the fall speed is half the height reached, at
                    // least 1: a height of 40 falls at 20 per step.
                    if ((combo2 = -(depthBackup - killCount >> 1)) > -1)
                        combo2 = -1;

                    if (dragIndex != -1)
                    {
                        itemTable[ dragIndex ][ 2 ] = laneY;
                        itemTable[ dragIndex ][ 3 ] = 94 - depthBackup;
                        itemTable[ dragIndex ][ 5 ] = 0;
                        itemTable[ dragIndex ][ 4 ] = 0;
                    }
                }
            }
            else
            {
                // The block follows the fall on every step.
                if (dragIndex != -1)
                    itemTable[ dragIndex ][ 3 ] = 94 - depthBackup;

                if (depthBackup < killCount)
                {
                    // Landing resets height and speed, then settles the block by category.
                    depthBackup = killCount;
                    killCount = 0;
                    combo2 = 0;

                    if (dragIndex != -1)
                    {
                        switch (category)
                        {
                            default:
                                break;

                            case 0:
                                removeEntry(dragIndex);
                                // Reaching column 0 of the next levelConfigs row ends the round.
                                // On the last level there is no such row.
                                if ((levelIndex + 1) < levelConfigs.length)
                                {
                                    if (score2 >= levelConfigs[ levelIndex + 1 ][ 0 ])
                                        gameOver3 = true;
                                }
                                break;

                            case 1:
                            case 2:
                                int v1 = dragIndex;
                                // The block snaps to the column under its x (8 px per column from
                                // boardX) and to the row of its own index (8 px per row from 18):
                                // index 19 with 8 columns gives y 34.
                                int i1 = (itemTable[ dragIndex ][ 2 ] - boardX) / 8;
                                int i2 = i1;

                                if (v1 != -1)
                                {
                                    loopIndex2 = itemTable[ v1 ][ 0 ];
                                    itemTable[ v1 ][ 2 ] = (i2 << 3) + boardX;
                                    itemTable[ v1 ][ 4 ] = itemTable[ v1 ][ 2 ];
                                    itemTable[ v1 ][ 3 ] = ((v1 / boardCols) << 3) + 18;
                                    itemTable[ v1 ][ 5 ] = itemTable[ v1 ][ 3 ];

                                    // 该列整体下移一格，放回的方块补到顶端
                                    int i3 = i2 + boardCols * (boardRows - 2);
                                    do
                                    {
                                        if (i3 >= 0)
                                            itemTable[ i3 + boardCols ][ 0 ] = itemTable[ i3 ][ 0 ];
                                        else
                                            break;
                                        i3 -= boardCols;
                                    }
                                    while (true);

                                    // i3 has stepped one row above the top, so i3 + boardCols is
                                    // the column's top cell.
                                    itemTable[ i3 + boardCols ][ 0 ] = loopIndex2;
                                }
                                markMatches();
                                break;

                            case 3:
                                removeEntry(dragIndex);
                                if (score2 <= 0)
                                    gameOver3 = true;
                                break;
                        }
                        // Cleared for every category, including unknown ones.
                        dragIndex = -1;
                    }
                }
            }
        }
    }

    /**
     * 更新浮动效果，到期的从数组中移除。
     */
    private static final void updateEnemies()
    {
        // Walking backwards lets an entry be removed without skipping one not yet visited.
        for (blinkTimer3 = effects.length - 1; blinkTimer3 != -1; blinkTimer3--)
        {
            // [5] is a start delay. After it, [3] moves by [6] per step and the entry lives while
            // [4] stays at 0 or more.
            if (effects[ blinkTimer3 ][ 5 ] > 0)
            {
                effects[ blinkTimer3 ][ 5 ]--;
            }
            else
            {
                effects[ blinkTimer3 ][ 3 ] += effects[ blinkTimer3 ][ 6 ];
                effects[ blinkTimer3 ][ 4 ]--;

                if (effects[ blinkTimer3 ][ 4 ] < 0)
                {
                    int aX1 = blinkTimer3;
                    // The rows before and after the removed one are copied into a shorter array.
                    // The rows allocated here are replaced by the copied ones.
                    gridMap = new int[effects.length - 1][7];
                    System.arraycopy(effects, 0, gridMap, 0, aX1);

                    if (aX1 < gridMap.length)
                        System.arraycopy(effects, aX1 + 1, gridMap, aX1, gridMap.length - aX1);

                    effects = null;
                    effects = gridMap;
                    gridMap = null;
                }
            }
        }

        needsRedraw = true;
    }

    private static final void updateParticles()
    {
        for (blinkTimer3 = markers.length - 1; blinkTimer3 != -1; blinkTimer3--)
        {
            markers[ blinkTimer3 ][ 0 ] += markers[ blinkTimer3 ][ 4 ];
            markers[ blinkTimer3 ][ 1 ] += markers[ blinkTimer3 ][ 5 ];
            markers[ blinkTimer3 ][ 2 ]--;

            if (markers[ blinkTimer3 ][ 2 ] < 0)
            {
                int aX1 = blinkTimer3;
                gridMap = new int[markers.length - 1][7];
                System.arraycopy(markers, 0, gridMap, 0, aX1);

                if (aX1 < gridMap.length)
                    System.arraycopy(markers, aX1 + 1, gridMap, aX1, gridMap.length - aX1);

                markers = null;
                markers = gridMap;
                gridMap = null;
                // After removal the index points past the removed row, so the frame step below
                // must not run.
                continue;
            }

            // The frame advances only while bit 1 of the remaining count is clear, on 2 of every 4
            // steps.
            if ((markers[ blinkTimer3 ][ 2 ] & 2) == 0)
            {
                if (markers[ blinkTimer3 ][ 4 ] > 0)
                {
                    markers[ blinkTimer3 ][ 3 ]++;
                    if (markers[ blinkTimer3 ][ 3 ] >= 4)
                    {
                        markers[ blinkTimer3 ][ 3 ] = 4;
                        // Frames run 0 to 4 and back. Reversing vx at each end also turns the
                        // particle's x direction. A particle with vx 0 stays at frame 0.
                        markers[ blinkTimer3 ][ 4 ] = -markers[ blinkTimer3 ][ 4 ];
                    }
                }
                else
                {
                    markers[ blinkTimer3 ][ 3 ]--;
                    if (markers[ blinkTimer3 ][ 3 ] <= 0)
                    {
                        markers[ blinkTimer3 ][ 3 ] = 0;
                        markers[ blinkTimer3 ][ 4 ] = -markers[ blinkTimer3 ][ 4 ];
                    }
                }
            }
        }

        needsRedraw = true;
    }

    /**
     * 方块移向目标位置；全部停稳后结算已消除的方块、
     * 让上方方块下落并在顶端补充新方块。
     */
    private static final void updateGrid()
    {
    	if (--moveTimer <= 0)
    	{
    		bonusLevel = 0;
    		// The odd slot of the speed pair gives the frames until the next step, and the even
    		// slot gives the step distance. animStep must stay within 0 to 14 for the 30-entry
    		// table.
    		moveTimer = patternTable[(animStep << 1) + 1];
    		needsRedraw = true;

    		for (blinkTimer3 = itemTable.length - 1; blinkTimer3 != -1; blinkTimer3--)
            {
                if (itemTable[ blinkTimer3 ][ 6 ] != 0)
                {
                    itemTable[ blinkTimer3 ][ 6 ]--;
                    bonusLevel = -1;
                }
                if (itemTable[ blinkTimer3 ][ 3 ] < itemTable[ blinkTimer3 ][ 5 ])
                {
                    itemTable[ blinkTimer3 ][ 3 ] += patternTable[ animStep << 1 ];
                    bonusLevel = -1;

                    if (itemTable[ blinkTimer3 ][ 3 ] > itemTable[ blinkTimer3 ][ 5 ])
                        itemTable[ blinkTimer3 ][ 3 ] = itemTable[ blinkTimer3 ][ 5 ];
                }
                else if (itemTable[ blinkTimer3 ][ 3 ] > itemTable[ blinkTimer3 ][ 5 ])
                {
                    itemTable[ blinkTimer3 ][ 3 ] -= patternTable[ animStep << 1 ];
                    bonusLevel = -1;

                    if (itemTable[ blinkTimer3 ][ 3 ] < itemTable[ blinkTimer3 ][ 5 ])
                        itemTable[ blinkTimer3 ][ 3 ] = itemTable[ blinkTimer3 ][ 5 ];
                }

                if (itemTable[ blinkTimer3 ][ 2 ] < itemTable[ blinkTimer3 ][ 4 ])
                {
                    itemTable[ blinkTimer3 ][ 2 ] += patternTable[ animStep << 1 ];
                    bonusLevel = -1;
                    if (itemTable[ blinkTimer3 ][ 2 ] > itemTable[ blinkTimer3 ][ 4 ])
                        itemTable[ blinkTimer3 ][ 2 ] = itemTable[ blinkTimer3 ][ 4 ];
                }
                else if (itemTable[ blinkTimer3 ][ 2 ] > itemTable[ blinkTimer3 ][ 4 ])
                {
                    itemTable[ blinkTimer3 ][ 2 ] -= patternTable[ animStep << 1 ];
                    bonusLevel = -1;

                    if (itemTable[ blinkTimer3 ][ 2 ] < itemTable[ blinkTimer3 ][ 4 ])
                        itemTable[ blinkTimer3 ][ 2 ] = itemTable[ blinkTimer3 ][ 4 ];
                }
            }

    		// bonusLevel stays 0 only on a step where no cell had a delay left or moved, so
    		// settling waits until the whole board is at rest.
    		if (bonusLevel == 0)
            {
                entryScore = -1;

                for (int i2 = boardCols - 1; i2 != -1; i2--)
                {
                    entryScore = -1;
                    for (loopIndex2 = boardRows - 1; loopIndex2 != -1; loopIndex2--)
                    {
                        // A nonzero [1] marks a cleared cell. entryScore keeps the lowest cleared
                        // row in this column, where the next block above must fall.
                        if (itemTable[ loopIndex2 * boardCols + i2 ][ 1 ] != 0)
                        {
                            if (entryScore == -1)
                                entryScore = loopIndex2;
                            // [7] holds the points a cleared cell still pays out. It is zeroed
                            // after paying, so each cell counts once.
                            if (itemTable[ loopIndex2 * boardCols + i2 ][ 7 ] != 0)
                            {
                                int i4 = itemTable[ loopIndex2 * boardCols + i2 ][ 0 ];
                                int i5 = itemTable[ loopIndex2 * boardCols + i2 ][ 7 ];

                                for (doneCount = blocks.length - 1; doneCount != -1; doneCount--)
                                {
                                    if ((blocks[ doneCount ][ 0 ] == i4) &&
                                            (blocks[ doneCount ][ 3 ] == 0))
                                    {
                                        // Paid once per unfinished goal of this kind, 256 per
                                        // point: 3 points add 768. The text is rebuilt after every
                                        // change.
                                        score2 += i5 << 8;
                                        updateScoreText();

                                        blocks[ doneCount ][ 2 ] += i5;
                                        if (blocks[ doneCount ][ 2 ] >= blocks[ doneCount ][ 1 ])
                                        {
                                            lastScore = progress;
                                            // Each finished goal fills an equal share of
                                            // animTarget, capped at it: 1920 with 4 goals adds
                                            // 480. lastScore keeps the value before the gain.
                                            if ((progress += animTarget / blocks.length) > animTarget)
                                                progress = animTarget;
                                            blocks[ doneCount ][ 2 ] = blocks[ doneCount ][ 1 ];
                                            blocks[ doneCount ][ 3 ] = 1;

                                            // 所有目标都已完成时结束本关
                                            int i7;
                                            // Stops at the first goal not yet done; reaching -1
                                            // means every goal is done.
                                            for (i7 = blocks.length - 1; i7 != -1 && blocks[ i7 ][ 3 ] != 0; i7--)
                                            {
                                            }
                                            if (i7 == -1)
                                            {
                                                gameOver3 = true;
                                            }

                                            if (++combo3 > comboCap)
                                                combo3 = comboCap;

                                            energy = -1;
                                        }
                                    }
                                }

                                addEffect(0, itemTable[ loopIndex2 * boardCols + i2 ][ 7 ], itemTable[ loopIndex2 * boardCols + i2 ][ 2 ],
                                    itemTable[ loopIndex2 * boardCols + i2 ][ 3 ] - 8, 0, -1, 10);
                                itemTable[ loopIndex2 * boardCols + i2 ][ 7 ] = 0;
                            }
                        }
                        else if (entryScore != -1)
                        {
                            int i4 = entryScore * boardCols + i2;
                            // XOR swap of the kinds in the gap and this block. The two indexes
                            // always differ, because entryScore is set at a lower row before any
                            // block above it is reached; a shared index would zero the kind.
                            itemTable[ i4 ][ 0 ] ^= itemTable[ loopIndex2 * boardCols + i2 ][ 0 ];
                            itemTable[ loopIndex2 * boardCols + i2 ][ 0 ] ^= itemTable[ i4 ][ 0 ];
                            itemTable[ i4 ][ 0 ] ^= itemTable[ loopIndex2 * boardCols + i2 ][ 0 ];
                            itemTable[ i4 ][ 1 ] = 0;
                            // The filled gap starts at the moved block's resting height, so it
                            // falls from there instead of jumping.
                            itemTable[ i4 ][ 3 ] = itemTable[ loopIndex2 * boardCols + i2 ][ 5 ];
                            itemTable[ loopIndex2 * boardCols + i2 ][ 1 ] = 1;
                            // Invariant: every row from the current one down to entryScore is
                            // cleared, so the next gap is always the row directly above the one
                            // just filled.
                            entryScore--;
                        }
                    }

                    if (entryScore != -1)
                    {
                        // Keeps the lowest remaining gap so each new block's start height can be
                        // measured from it.
                        loopIndex2 = entryScore;
                        while (entryScore > -1)
                        {
                        	int i4 = entryScore * boardCols + i2;
                            itemTable[ i4 ][ 0 ] = randomInt(choiceCount);

                            // 避免与右侧或下方隔一格的方块同色
                            if ((i2 + 2 < boardCols) && (itemTable[ i4 + 2 ][ 0 ] == itemTable[ i4 ][ 0 ]))
                            {
                                // A clash with the cell two to the right or two rows down bumps
                                // the kind by one, wrapping at choiceCount.
                                itemTable[ i4 ][ 0 ] = (itemTable[ i4 ][ 0 ] + 1) % choiceCount;

                                if (i4 + (boardCols << 1) < itemTable.length)
                                {
                                    if (itemTable[ i4 + (boardCols << 1) ][ 0 ] == itemTable[ i4 ][ 0 ])
                                        itemTable[ i4 ][ 0 ] = (itemTable[ i4 ][ 0 ] + 1) % choiceCount;
                                }
                            }
                            else if ((i4 + (boardCols << 1) < itemTable.length) &&
                                    (itemTable[ i4 + (boardCols << 1) ][ 0 ] == itemTable[ i4 ][ 0 ]))
                            {
                                itemTable[ i4 ][ 0 ] = (itemTable[ i4 ][ 0 ] + 1) % choiceCount;

                                if ((i2 + 2 < boardCols) && (itemTable[ i4 + 2 ][ 0 ] == itemTable[ i4 ][ 0 ]))
                                    itemTable[ i4 ][ 0 ] = (itemTable[ i4 ][ 0 ] + 1) % choiceCount;
                            }

                            itemTable[ i4 ][ 1 ] = 0;
                            // New blocks stack above the top edge 16 px apart: with three gaps,
                            // rows 2, 1 and 0 start at y 0, -16 and -32.
                            itemTable[ i4 ][ 3 ] = 0 - (loopIndex2 - entryScore << 4);
                            entryScore--;
                        }

                        // A refill keeps the board moving, so matches are looked for only on a
                        // later step, once the new blocks have landed.
                        bonusLevel = -1;
                    }

                }
                if (bonusLevel == 0) {
                	markMatches();
                }
            }

    	}
    }

    /**
     * 倒计时与下落物体的移动、出界及与角色碰撞的处理。
     */
    private static final void updateItems()
    {
        // Only the step that hits exactly 0 ends the round, so the end routine runs once.
        if (--defaultFrameRate == 0)
        {
            if (category == 3)
                endBombRound();
            else
                endRound();
        }
        // Both speed timers tick here and are reloaded after the loop, so every item on this step
        // sees the same expired state.
        moveTimer--;
        altTimer--;

        for (blinkTimer3 = itemTable.length - 1; blinkTimer3 != -1; blinkTimer3--)
        {
            if (itemTable[ blinkTimer3 ][ 8 ] > 0)
            {
                itemTable[ blinkTimer3 ][ 8 ]--;
            }
            else if (itemTable[ blinkTimer3 ][ 0 ] == 9 ? (progress & 1) == 0
                    : itemTable[ blinkTimer3 ][ 6 ] == 0 ? moveTimer <= 0
                    : itemTable[ blinkTimer3 ][ 6 ] != 1 || altTimer <= 0)
            {
                if (itemTable[ blinkTimer3 ][ 0 ] == 9)
                {
                    // Kind 9 travels left 8 px per move and swings in y by [5] within ±[4] of [1].
                    // It is dropped past x 12 unless it is being dragged.
                    itemTable[ blinkTimer3 ][ 2 ] -= 8;
                    itemTable[ blinkTimer3 ][ 3 ] += itemTable[ blinkTimer3 ][ 5 ];

                    if (itemTable[ blinkTimer3 ][ 5 ] > 0
                            && itemTable[ blinkTimer3 ][ 3 ] - itemTable[ blinkTimer3 ][ 1 ] >= itemTable[ blinkTimer3 ][ 4 ])
                        itemTable[ blinkTimer3 ][ 5 ] = -itemTable[ blinkTimer3 ][ 5 ];
                    else if (itemTable[ blinkTimer3 ][ 5 ] < 0
                            && itemTable[ blinkTimer3 ][ 3 ] - itemTable[ blinkTimer3 ][ 1 ] <= -itemTable[ blinkTimer3 ][ 4 ])
                        itemTable[ blinkTimer3 ][ 5 ] = -itemTable[ blinkTimer3 ][ 5 ];

                    if (itemTable[ blinkTimer3 ][ 2 ] - 12 < 0 && dragIndex != blinkTimer3)
                        removeEntry(blinkTimer3);
                }
                else
                {
                    itemTable[ blinkTimer3 ][ 2 ] += itemTable[ blinkTimer3 ][ 5 ];
                    // Falling items drift in x by [5], bouncing inside 16 to 112 or ±[4] around
                    // [1], and fall by the step of their speed level.
                    itemTable[ blinkTimer3 ][ 3 ] += patternTable[ (itemTable[ blinkTimer3 ][ 6 ] == 0 ? animStep : altSpeedLevel) << 1 ];

                    if (itemTable[ blinkTimer3 ][ 5 ] > 0
                            && (itemTable[ blinkTimer3 ][ 2 ] + 16 >= 128
                                || itemTable[ blinkTimer3 ][ 2 ] - itemTable[ blinkTimer3 ][ 1 ] >= itemTable[ blinkTimer3 ][ 4 ]))
                        itemTable[ blinkTimer3 ][ 5 ] = -itemTable[ blinkTimer3 ][ 5 ];
                    else if (itemTable[ blinkTimer3 ][ 5 ] < 0
                            && (itemTable[ blinkTimer3 ][ 2 ] - 16 <= 0
                                || itemTable[ blinkTimer3 ][ 2 ] - itemTable[ blinkTimer3 ][ 1 ] <= -itemTable[ blinkTimer3 ][ 4 ]))
                        itemTable[ blinkTimer3 ][ 5 ] = -itemTable[ blinkTimer3 ][ 5 ];

                    // Passing [7] by more than 12 removes the item. Kinds below 4 cost healthB of
                    // progress while progress is above 0.
                    if (itemTable[ blinkTimer3 ][ 3 ] - 12 > itemTable[ blinkTimer3 ][ 7 ])
                    {
                        if (dragIndex != blinkTimer3)
                        {
                            if (itemTable[ blinkTimer3 ][ 0 ] < 4 && progress > 0)
                                progress -= healthB;
                            removeEntry(blinkTimer3);
                        }
                    }
                    else if (category == 3 && itemTable[ blinkTimer3 ][ 3 ] + 8 > 94
                            && (pauseTimer == 0 || itemTable[ blinkTimer3 ][ 0 ] != 11) && dragIndex != blinkTimer3
                            && itemTable[ blinkTimer3 ][ 2 ] > laneY - 11 && itemTable[ blinkTimer3 ][ 2 ] < laneY + 11)
                    {
                        // Kind 11 caught with ammo at 0 costs one of bombCount2 and sets ammo to
                        // 10. At 0 bombs the round is over.
                        if (itemTable[ blinkTimer3 ][ 0 ] == 11 && ammo == 0)
                        {
                            addEffect(4, 23, laneY, itemTable[ blinkTimer3 ][ 3 ], 0, -1, 20);
                            removeEntry(blinkTimer3);
                            bombCount2--;
                            ammo = 10;
                            if (bombCount2 <= 0)
                            {
                                bombCount2 = 0;
                                gameOver2 = true;
                            }
                        }
                        else
                        {
                            catchItem(itemTable[ blinkTimer3 ][ 0 ], itemTable[ blinkTimer3 ][ 2 ], itemTable[ blinkTimer3 ][ 3 ]);
                            removeEntry(blinkTimer3);
                            if (score2 <= 0)
                                gameOver3 = true;
                        }
                    }
                }
            }
        }

        if (moveTimer <= 0)
        {
            moveTimer = patternTable[ (animStep << 1) + 1 ];
            needsRedraw = true;
        }
        if (altTimer <= 0)
        {
            altTimer = patternTable[ (altSpeedLevel << 1) + 1 ];
            needsRedraw = true;
        }
    }

    /**
     * 暂停菜单的按键处理：上下移动光标、确认与返回。
     */
    private static final void handleMenuInput()
    {
        // animFrame cycles 0 to 7 every other frame, matching the 8 entries of waveOffsets.
        if ((frameCounter & 1L) == 0L)
        {
            if (++animFrame > 7)
                animFrame = 0;
            needsRedraw = true;
        }
        // Input waits while the panel slides in, 10 px per call from 80, so 8 calls.
        if (slideOffset > 0)
        {
            slideOffset -= 10;
            needsRedraw = true;
            return;
        }
        // Direction bits are not cleared, so a held key repeats every 250 ms.
        if ((keyState & 0xf) != 0 && now - lastInputTime > 250L)
        {
            if ((keyState & 2) != 0)
            {
                cursorRow++;
                // Row 1 here is drawn only in category 0 and is skipped otherwise. The skip runs
                // before the wrap, so 0 and 2 still wrap to each other.
                if (screenState == 1 && cursorRow == 1 && category != 0)
                    cursorRow++;
                // Page 3 lists entries 0 to 9; the other pages have 3 rows.
                if (screenState == 3)
                {
                    if (cursorRow > 9)
                        cursorRow = 0;
                }
                else if (cursorRow > 2)
                {
                    cursorRow = 0;
                }
            }
            else if ((keyState & 1) != 0)
            {
                cursorRow--;
                if (screenState == 1 && cursorRow == 1 && category != 0)
                    cursorRow--;
                if (screenState == 3)
                {
                    if (cursorRow < 0)
                        cursorRow = 9;
                }
                else if (cursorRow < 0)
                {
                    cursorRow = 2;
                }
            }
            lastInputTime = now;
            needsRedraw = true;
            return;
        }
        // Confirm (0x10) and back (0x20) are cleared once handled, so each press acts only once.
        if ((keyState & 0x10) != 0)
        {
            if (screenState == 0)
            {
                switch (cursorRow)
                {
                    case 0:
                        paused2 = false;
                        coins = 0;
                        cursorRow = 0;
                        screenState = 0;
                        break;
                    case 1:
                        screenState = 1;
                        cursorRow = 0;
                        slideOffset = 80;
                        break;
                    case 2:
                        coins = 0;
                        cursorRow = 0;
                        // Category 2 never ranks. A rank other than -1 starts name entry instead
                        // of ending the game.
                        if (category != 2)
                            cheatFlag = findHighScoreRank(category, levelIndex);
                        else
                            cheatFlag = -1;
                        if (cheatFlag != -1)
                        {
                            gameOver2 = true;
                            screenState = 1;
                            cursorState = 0;
                            cursorData[ 0 ] = 1;
                            cursorData[ 1 ] = 78;
                            cursorData[ 2 ] = 78;
                        }
                        else
                        {
                            screenState = 1;
                            slideOffset = 80;
                            endGame();
                        }
                        paused2 = false;
                        break;
                    default:
                        break;
                }
            }
            else if (screenState == 1)
            {
                switch (cursorRow)
                {
                    case 0:
                        loadModeTexts(category, false);
                        screenState = 2;
                        slideOffset = 80;
                        break;
                    case 1:
                        loadModeTexts(category, false);
                        cursorRow = 0;
                        screenState = 3;
                        slideOffset = 80;
                        break;
                    case 2:
                        loadModeTexts(category, true);
                        helpVisible = true;
                        paused2 = false;
                        cursorRow = 0;
                        coins = 0;
                        screenState = 0;
                        break;
                    default:
                        break;
                }
            }
            needsRedraw = true;
            keyState &= ~0x10;
            return;
        }
        if ((keyState & 0x20) != 0)
        {
            if (screenState == 0)
            {
                cursorRow = 0;
                paused2 = false;
            }
            else if (screenState == 1)
            {
                cursorRow = 1;
                slideOffset = 80;
                screenState = 0;
            }
            else if (screenState == 2)
            {
                pageTexts = null;
                cursorRow = 0;
                slideOffset = 80;
                screenState = 1;
            }
            else if (screenState == 3)
            {
                pageTexts = null;
                cursorRow = 1;
                slideOffset = 80;
                screenState = 1;
            }
            needsRedraw = true;
            keyState &= ~0x20;
        }
    }

    /**
     * 绘制暂停菜单及其子页面。
     */
    private static final void drawMenu()
    {
        if (screenState == 0)
        {
            // The shift binds after the addition. The panel grows about (64, 64) as slideOffset
            // falls: at 80 it sits at x 49, y 54, size 30 by 20; at 0 it sits at x 9, y 14, size
            // 110 by 100.
            drawPanel(18 + slideOffset >> 1, 28 + slideOffset >> 1, 110 - slideOffset, 100 - slideOffset);
            if (slideOffset > 0)
                return;
            drawText(texts[ 6 ], 64, 32, true, cursorRow == 0 ? animFrame : -1);
            drawText(texts[ 59 ], 64, 52, true, cursorRow == 1 ? animFrame : -1);
            drawText(texts[ 1 ], 64, 72, true, cursorRow == 2 ? animFrame : -1);
            return;
        }
        if (screenState == 1)
        {
            drawPanel(-2 + slideOffset >> 1, 28 + slideOffset >> 1, 130 - slideOffset, 100 - slideOffset);
            if (slideOffset > 0)
                return;
            drawText(texts[ 60 ], 64, 32, true, cursorRow == 0 ? animFrame : -1);
            if (category == 0)
                drawText(texts[ 61 ], 64, 52, true, cursorRow == 1 ? animFrame : -1);
            drawText(texts[ 62 ], 64, 72, true, cursorRow == 2 ? animFrame : -1);
            return;
        }
        if (screenState == 2)
        {
            if (category != 1)
                drawPanel(-15, 8, 158, 95 - slideOffset);
            else
                drawPanel(-15, 8, 158, 110 - slideOffset);
            if (slideOffset > 0)
                return;
            drawText(pageTexts[ 0 ], 2, 28, false);
            drawText(pageTexts[ 1 ], 2, 42, false);
            drawText(pageTexts[ 2 ], 2, 56, false);
            drawText(pageTexts[ 3 ], 2, 70, false);
            if (category == 1)
                drawText(pageTexts[ 4 ], 2, 84, false);
            // 右对齐：先量出文字宽度存入 offsetX
            if (category == 3)
            {
                // Each measure leaves the width in offsetX, so the text ends at x 126.
                measureText(texts[ 46 ]);
                drawText(texts[ 46 ], 126 - offsetX, 28, false);
                measureText(texts[ 48 ]);
                drawText(texts[ 48 ], 126 - offsetX, 42, false);
                measureText(texts[ 50 ]);
                drawText(texts[ 50 ], 126 - offsetX, 56, false);
                measureText(texts[ 49 ]);
                drawText(texts[ 49 ], 126 - offsetX, 70, false);
                return;
            }
            measureText(texts[ 46 ]);
            drawText(texts[ 46 ], 126 - offsetX, 28, false);
            measureText(texts[ 47 ]);
            drawText(texts[ 47 ], 126 - offsetX, 42, false);
            measureText(texts[ 48 ]);
            drawText(texts[ 48 ], 126 - offsetX, 56, false);
            measureText(texts[ 50 ]);
            drawText(texts[ 50 ], 126 - offsetX, 70, false);
            if (category == 1)
            {
                measureText(texts[ 49 ]);
                drawText(texts[ 49 ], 126 - offsetX, 84, false);
                return;
            }
        }
        else if (screenState == 3)
        {
            drawPanel(-15, 8, 158, 120 - slideOffset);
            if (slideOffset > 0)
                return;
            drawText(pageTexts[ 4 + cursorRow * 3 ], 64, 28, true);
            drawText(pageTexts[ 4 + cursorRow * 3 + 1 ], 64, 76, true);
            drawText(pageTexts[ 4 + cursorRow * 3 + 2 ], 64, 90, true);
            if (cursorRow < 8)
            {
                // The clip shows one 24x24 cell of a two-column sheet that starts 48 px down.
                // Entries 0 to 7 use cell cursorRow + 1, e.g. entry 2 uses cell 3 (column 1, row
                // 1), drawn at (28, -24). Anchor 20 is TOP | LEFT.
                graphics.setClip(52, 48, 24, 24);
                graphics.drawImage(backgroundImage, 52 - (cursorRow + 1 & 1) * 24, 48 - (cursorRow + 1 >> 1) * 24 - 48, 20);
            }
            else
            {
                graphics.setClip(52, 48, 24, 24);
                graphics.drawImage(backgroundImage, 52 - (cursorRow & 1) * 24, 48 - (cursorRow >> 1) * 24 - 48, 20);
            }
            // The arrows bob by waveOffsets, up to 2 px each way.
            drawArrow(4, 18 + waveOffsets[ animFrame ] + 89, 1);
            drawArrow(108, 18 + waveOffsets[ animFrame ] + 89, 1);
        }
    }
}
