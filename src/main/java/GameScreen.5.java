import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private final String title;
	private final int variant;
	private static byte keyState = 0x00;
	private static boolean paused = false;
	private static long lastInputTime = 0L;
	private static byte pendingAction = -1;
	private static byte[][] frameData = null;
	private static byte[][] tileData = null;
	private static byte mode = 0;
	protected static byte category = -1;
	private static boolean helpVisible = false;
	private static boolean paused2 = false;
	private static long now;
	private static long frameCounter = 0;
	private static Graphics graphics = null;
	private static boolean needsRedraw = false;
	private static Image spriteSheet = null;
	private static Image fontImage = null;
	private static Image cursorImage = null;
	private static int glyphIndex = 0;
	private static int levelIndex = 0;
	private static int displayLevel = 1;
	private static int cheatFlag = 0;
	private static int score2 = 0;
	private static int screenState = 0;
	private static int cursorRow = 0;
	private static int coins = 0;
	private static int bonusThreshold = 0;
	private static int animStep = 2;
	private static int moveTimer = 2;
	private static int altSpeedLevel = 2;
	private static boolean gameOver3 = false;
	private static int slideOffset = 80;
	private static int animFrame = 0;
	private static int keyBufferB = -1;
	private static int keyBufferC = -1;
	private static int backgroundIndex = 0;
	private static int menuIndex = 2;
	private static byte[] cursorData = new byte[3];
	private static byte cursorState = 0;
	private static int loadedCount = 0;
	private static boolean endOfText = false;
	private static int loopIndex = 0;
	private static int offsetX = 0;
	private static int loopIndex2 = 0;
	private static int entryScore = 0;
	private static int doneCount = 0;
	private static int dataPosition = 0;
	private static int dataIndex = 0;

	/**
	 * Passing -1 picks a random background. A pick equal to the current one moves on by one,
	 * wrapping within 0..2, so case 3 is only reached by passing 3.
	 */
	private static final void setBackground(int g) {
		if (g == -1) {
			g = randomInt(3);
			if (backgroundIndex == g) {
				g = (g + 1) % 3;
			}
		}
		switch (g) {
		case 0:
			loadImage(2, "/a.png");
			break;

		case 1:
			loadImage(2, "/c.png");
			break;

		case 2:
			loadImage(2, "/e.png");
			break;

		case 3:
			loadImage(2, "/t.png");
			break;
		}

		backgroundIndex = g;
	}

	private static final void setMenuIndex(int i) {
		if (i == -1) {
			i = randomInt(3);
			if (backgroundIndex == i) {
				i = (i + 1) % 3;
			}
		}

		playMusic(i);
		menuIndex = i;
	}

	/**
	 * Clips to one 16x16 cell and shifts the sheet so that cell lands at (x, y). Cells start at
	 * sheet x 48, so frame 2 draws from x - 80. Anchor 20 is TOP | LEFT.
	 */
	private static final void drawCursor(int x, int y, int frame) {
		graphics.setClip(x, y, 16, 16);
		graphics.drawImage(spriteSheet, x - 48 - (frame << 4), y, 20);
	}

	private static final void drawTitle() {
		drawFrame(-8, 60, 144, 76);
		drawTextBox(tileData[0], 12, 76, 104, 52);
	}

	private static final void updateScroll() {
		// animFrame runs 0..7 and advances every second tick.
		if ((frameCounter & 1L) == 0L) {
			if (++animFrame > 7) {
				animFrame = 0;
			}
			needsRedraw = true;
		}
		// Bit 16 is cleared after use, so one press advances the text only once.
		if ((keyState & 16) != 0) {
			if (dataPosition < tileData[0].length) {
				dataIndex = dataPosition;
				if (endOfText) {
					loadedCount++;
					endOfText = false;
				}
			} else {
				endOfText = false;
				dataIndex = 0;
				loadedCount = 0;
				helpVisible = false;
				tileData = null;
			}
			needsRedraw = true;
			keyState = (byte) (keyState & -17);
		}
	}

	private static final void updateInput() {
		if ((frameCounter & 1L) == 0L) {
			if (++animFrame > 7) {
				animFrame = 0;
			}
			needsRedraw = true;
		}
		// While the panel slides in at 10 px per tick, all input is ignored.
		if (slideOffset > 0) {
			slideOffset -= 10;
			needsRedraw = true;
			return;
		}
		// Direction bits repeat at most once per 250 ms.
		if (((keyState & 15) != 0)
				&& (now - lastInputTime > 250L)) {
			if ((keyState & 2) != 0) {
				if (screenState == 1) {
					// The letter grid is 7 wide. Cell = cursorRow * 7 + coins: 0..25 are letters
					// and 26 is the delete cell. Row 3 has only six cells, so anything at 27 or
					// above wraps.
					if (++cursorRow * 7 + coins >= 27) {
						cursorRow = 0;
					}
					if (cursorRow * 7 + coins < 26) {
						// Slots hold cell + 1, so 0 never appears as a letter.
						cursorData[cursorState] = ((byte) (cursorRow * 7 + coins + 1));
					}
				} else {
					if ((screenState == 3)) {
						if (++cursorRow > 1) {
							cursorRow = 0;
						}
					}
				}
			} else {
				if ((keyState & 1) != 0) {
					if (screenState == 1) {
						if (--cursorRow < 0) {
							cursorRow = 3;
							// Wrapping up into column 6 would land past cell 26, so the cursor
							// stops on row 2 instead.
							if (coins > 5) {
								cursorRow -= 1;
							}
						}
						if (cursorRow * 7 + coins < 26) {
							cursorData[cursorState] = ((byte) (cursorRow * 7 + coins + 1));
						}
					} else {
						if ((screenState == 3)) {
							if (--cursorRow < 0) {
								cursorRow = 1;
							}
						}
					}
				} else {
					if ((keyState & 8) != 0) {
						if ((screenState == 1)) {
							if (++coins > 6
									|| cursorRow * 7 + coins >= 27) {
								coins = 0;
							}
							if (cursorRow * 7 + coins < 26) {
								cursorData[cursorState] = ((byte) (cursorRow * 7 + coins + 1));
							}
						}
					} else {
						if (((keyState & 4) != 0) && (screenState == 1)) {
							if (--coins < 0) {
								if (cursorRow == 3) {
									// Row 3 ends at column 5, which is cell 26.
									coins = 5;
								} else {
									coins = 6;
								}
							}
							if (cursorRow * 7 + coins < 26) {
								cursorData[cursorState] = ((byte) (cursorRow * 7 + coins + 1));
							}
						}
					}
				}
			}
			lastInputTime = now;
			needsRedraw = true;
			return;
		}
		if ((keyState & 16) != 0) {
			if (screenState == 0) {
				coins = 0;
				cursorRow = 0;
				// cheatFlag -1 means no name entry; screenState 3 is entered directly.
				if ((category == 2) && (!gameOver3)) {
					cheatFlag = -1;
				} else {
					cheatFlag = findThresholdIndex(category,
							levelIndex);
				}
				if (cheatFlag != -1) {
					screenState = 1;
					cursorState = 0;
					// Starts with the first letter filled and the other two slots set to 78.
					cursorData[0] = 1;
					cursorData[1] = 78;
					cursorData[2] = 78;
				} else {
					screenState = 3;
				}
			} else {
				if (screenState == 2) {
					screenState = 3;
					slideOffset = 60;
					coins = 0;
					cursorState = 0;
				} else {
					if (screenState == 1) {
						if (cursorState < 3) {
							if (cursorRow * 7 + coins >= 26) {
								// On the delete cell, the current slot is reset to 78 and the
								// cursor moves back. Slot 0 cannot be deleted.
								if ((cursorRow * 7 + coins == 26)
										&& (cursorState > 0)) {
									cursorData[cursorState] = 78;
									cursorState = ((byte) (cursorState - 1));
								}
							} else {
								if (cursorState < 2) {
									cursorState = ((byte) (cursorState + 1));
									cursorData[cursorState] = ((byte) (cursorRow * 7 + coins + 1));
								} else {
									byte categoryNew = category;
									final int numbersLevel = levelIndex;
									byte[] records = null;

									// each entry holds three name bytes followed by the score
									switch (categoryNew) {
									case 0:
										records = readRecord("fpg_h1", -1);
										for (loopIndex2 = 0; loopIndex2 < 12; loopIndex2++) {
											doneCount = loopIndex2 * 6;
											entryScore = ((records[(doneCount + 3)] & 0x7F) << 16
													| (records[(doneCount + 4)] & 0xFF) << 8
													| records[(doneCount + 5)] & 0xFF);
											// The new score goes before the first lower entry. A
											// tie keeps the older entry ahead.
											if (entryScore < score2) {
												break;
											}
										}
										if (loopIndex2 < 12) {
											if (loopIndex2 < 11) {
												// Shifts the later entries down by one and drops the
												// last. The last slot needs no shift.
												System.arraycopy(
														records,
														loopIndex2 * 6,
														records,
														loopIndex2 * 6 + 6,
														records.length
														- loopIndex2 * 6 - 6);
											}
											records[(loopIndex2 * 6)] = cursorData[0];
											records[(loopIndex2 * 6 + 1)] = cursorData[1];
											records[(loopIndex2 * 6 + 2)] = cursorData[2];
											records[(loopIndex2 * 6 + 3)] = ((byte) (score2 >> 16 & 0x7F));
											records[(loopIndex2 * 6 + 4)] = ((byte) (score2 >> 8));
											records[(loopIndex2 * 6 + 5)] = ((byte) score2);
											writeRecord("fpg_h1", records, 0, -1,
													true, 1);
										}
										break;
									case 1:
										records = readRecord("fpg_h2",
												numbersLevel + 1);
										for (loopIndex2 = 0; loopIndex2 < 3; loopIndex2++) {
											doneCount = loopIndex2 * 6;
											entryScore = ((records[(doneCount + 3)] & 0x7F) << 16
													| (records[(doneCount + 4)] & 0xFF) << 8
													| records[(doneCount + 5)] & 0xFF);
											if (entryScore < score2) {
												break;
											}
										}
										if (loopIndex2 < 3) {
											if (loopIndex2 < 2) {
												System.arraycopy(
														records,
														loopIndex2 * 6,
														records,
														loopIndex2 * 6 + 6,
														records.length
														- loopIndex2 * 6 - 6);
											}
											records[(loopIndex2 * 6)] = cursorData[0];
											records[(loopIndex2 * 6 + 1)] = cursorData[1];
											records[(loopIndex2 * 6 + 2)] = cursorData[2];
											records[(loopIndex2 * 6 + 3)] = ((byte) (score2 >> 16 & 0x7F));
											records[(loopIndex2 * 6 + 4)] = ((byte) (score2 >> 8));
											records[(loopIndex2 * 6 + 5)] = ((byte) score2);
											writeRecord("fpg_h2", records, 0,
													-1, true, numbersLevel + 1);
										}
										break;
									case 2:
										records = readRecord("fpg_h3",
												numbersLevel + 1);
										// Table 3 uses 5-byte entries with a 15-bit score where
										// lower ranks higher. A stored 0 marks an empty slot.
										for (loopIndex2 = 0; loopIndex2 < 3; loopIndex2++) {
											doneCount = loopIndex2 * 5;
											entryScore = ((records[(doneCount + 3)] & 0x7F) << 8
													| records[(doneCount + 4)] & 0xFF);
											if ((entryScore > score2)
													|| (entryScore == 0)) {
												break;
											}
										}
										if (loopIndex2 < 3) {
											if (loopIndex2 < 2) {
												System.arraycopy(
														records,
														loopIndex2 * 5,
														records,
														loopIndex2 * 5 + 5,
														records.length
														- loopIndex2 * 5 - 5);
											}
											records[(loopIndex2 * 5)] = cursorData[0];
											records[(loopIndex2 * 5 + 1)] = cursorData[1];
											records[(loopIndex2 * 5 + 2)] = cursorData[2];
											records[(loopIndex2 * 5 + 3)] = ((byte) (score2 >> 8 & 0x7F));
											records[(loopIndex2 * 5 + 4)] = ((byte) score2);
											writeRecord("fpg_h3", records, 0,
													-1, true, numbersLevel + 1);
										}
										break;
									}

									screenState = 2;
									coins = 0;
									cursorRow = 0;
								}
							}
						}
					} else {
						if (screenState == 3) {
							if (cursorRow == 0) {
								if (gameOver3) {
									resetLevel();
									// Moves on only if a next stage exists; otherwise the same
									// level is replayed.
									if (((category == 2) && (levelIndex + 1 < stageScripts.length))
											|| ((category == 1) && (levelIndex + 1 < enemyConfigs.length))) {
										levelIndex += 1;
										addEffect(4, 26, 64, 64,
												0, -1, 30);
										if (((category == 2) && (keyBufferC == -1))
												|| ((category == 1) && (keyBufferB == -1))) {
											setBackground(-1);
										}
									}
								} else {
									resetLevel();
								}
								loadLevel(false);
							} else {
								if (gameOver3) {
									if ((category == 2) && (levelIndex + 1 < stageScripts.length)) {
										// Progress is saved in blocks of 5 levels. For example,
										// levelIndex 7 shows as level 3 and saves block 1.
										displayLevel = (++levelIndex % 5 + 1);
										saveSetting(2, levelIndex / 5);
									} else if ((category == 1) && (levelIndex + 1 < enemyConfigs.length)) {
										// Category 1 uses blocks of 10.
										displayLevel = (++levelIndex % 10 + 1);
										saveSetting(1, levelIndex / 10);
									}
								}
								screenState = 1;
								beginLevel();
							}
							cursorRow = 0;
						}
					}
				}
			}
			needsRedraw = true;
			keyState = (byte) (keyState & -17);
		}
	}

	private static final void paintScreen() {
		int posY, posX;
		final int characterIndex;
		if (screenState == 0) {
			if (gameOver3) {
				characterIndex = 26;
				posX = 64;
				posY = 32;
				drawBytesWave(frameData[characterIndex], posX, posY, true, animFrame);
			} else {
				characterIndex = 52;
				posX = 64;
				posY = 32;
				drawBytesWave(frameData[characterIndex], posX, posY, true, animFrame);
			}
		} else {
			if (screenState == 2) {
				drawBytesWave(frameData[53], 64, 32, true, animFrame);
				drawBytesWave(cursorData, 64, 48, true, animFrame);
				drawBytesWave(frameData[54], 64, 64, true, animFrame);
				drawText("" + cheatFlag, 64, 80, true, animFrame);
			} else {
				if (screenState == 1) {
					if (slideOffset > 0) {
						return;
					}
					drawFrame(-15, 4, 158, 120 - slideOffset);
					drawBytesWave(frameData[5], 64, 4, true, animFrame);
					offsetX = 0;
					// the selected letter blinks
					for (loopIndex = 0; loopIndex < 3; loopIndex++) {
						// The selected slot is hidden for animFrame 4..7, so it blinks. Its width
						// is still added, so the letters after it do not shift.
						if ((cursorState != loopIndex) || (animFrame <= 3)) {
							glyphIndex = (cursorData[loopIndex] - 1);
							// levelDeltas per glyph: the low nibble is the width, bits 4..7 the
							// font row at 19 px each, and bits 8..15 the x position. For example,
							// 0x2A35 is 5 wide, at y 57 and x 42.
							graphics.setClip(46 + offsetX, 26, levelDeltas[glyphIndex] & 0xF, 19);
							graphics.drawImage(fontImage, 46 + offsetX - (levelDeltas[glyphIndex] >> 8 & 0xFF), 26 - ((levelDeltas[glyphIndex] & 0xF0) >> 4) * 19, 20);

							offsetX += (levelDeltas[glyphIndex] & 0xF) + 1;
						} else {
							offsetX += (levelDeltas[(cursorData[loopIndex] - 1)] & 0xF) + 1;
						}
					}
					// Only three of the four grid rows fit. From row 2 on, the shown window starts
					// 7 cells later, and the highlight moves up one row to match.
					if (cursorRow == 0) {
						loopIndex2 = 0;
					} else if (cursorRow < 3) {
						loopIndex2 = (cursorRow - 1) * 7;
					} else {
						loopIndex2 = 7;
					}
					graphics.setClip(6 + (coins << 4), 47 + (cursorRow - loopIndex2 / 4) * 20, 16, 16);
					graphics.drawImage(spriteSheet, 6 + (coins << 4) - 80, 47 + (cursorRow - loopIndex2 / 4) * 20 - 32, 20);

					for (loopIndex = 0; loopIndex < 7; loopIndex++) {
						// Character index is cell + 1, because position 0 of the string is a
						// space.
						drawText(" ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž".substring(loopIndex + loopIndex2 + 1, loopIndex + loopIndex2 + 2), 14 + (loopIndex << 4), 46, true, -1);
						drawText(" ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž".substring(loopIndex + loopIndex2 + 8, loopIndex + loopIndex2 + 9), 14 + (loopIndex << 4), 66, true, -1);
						if (loopIndex + loopIndex2 + 15 < 27) {
							drawText(" ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž".substring(loopIndex + loopIndex2 + 15, loopIndex + loopIndex2 + 16), 14 + (loopIndex << 4), 86, true, -1);
						} else if (loopIndex + loopIndex2 + 15 == 27) {
							graphics.setClip(6 + (loopIndex << 4), 86, 16, 16);
							graphics.drawImage(spriteSheet, 6 + (loopIndex << 4) - 96, 86, 20);
						}
					}
				} else if (screenState == 3) {
					drawFrame(9, 24, 110, 80 - slideOffset);
					if (slideOffset > 0) {
						return;
					}
					// Only the highlighted option animates; -1 draws it still.
					drawBytesWave(frameData[6], 64, 42, true,
							cursorRow == 0 ? animFrame : -1);
					drawBytesWave(frameData[1], 64, 62, true,
							cursorRow == 1 ? animFrame : -1);
				}
			}
		}
	}
}
