import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All fields are static, so every instance shares one set of menu state and one Graphics.
 */
public final class GameScreen extends GameCanvas implements Runnable {
       private final String title;
       private static byte[][] images = null;
       private static byte[][] loadedTexts = null;
       private static byte mode = 0;
       private static final String[] languageNames = {"Sprache", "Language", "Lingua", "Idioma", "Langue", "Deutsch", "English",
               "Italiano", "Espa\u00f1ol", "Fran\u00e7ais"};
       private static boolean infos = false;
       private static Graphics graphics = null;
       private static Image sprites = null;
       private static Image stars = null;
       private static Image backgroundImage2 = null;
       private static Image bgAltImage = null;
       private static Image iconImage = null;
       private static int screenState = 0;
       private static int cursorRow = 0;
       private static int coins2 = 0;
       /**
        * The array starts empty, so the marker loop draws nothing until entries are set.
        */
       private static int[][] markers = new int[0][0];
       private static int levelPage = 4;
       private static int blinkTimer2 = 0;
       private static int level2 = 1;
       /**
        * Frames are drawn 100-slideOffset high, which is 20 px at this start value. Text appears
        * only once slideOffset reaches 0.
        */
       private static int slideOffset = 80;
       private static int animFrame = 0;
       /**
        * Eight steps swing from -2 to 2 and back, so animFrame must stay within 0..7. Cursors add
        * the step on the left and subtract it on the right, so the two move as mirror images.
        */
       private static int[] ANIMOFFSET = {-2, -1, 0, 1, 2, 1, 0, -1};
       private static int volume = 64;
       private static int loopIndex = 0;
       private static int offsetX = 0;
       private static int loopIndex2 = 0;
       private static String vstring = "";
       private static String hstring = "";
       
       
       /**
        * Draws one full frame for the current screenState onto the static graphics. Every image
        * and byte table used here must be loaded first. States are tested in this order. The STARS
        * branch uses a bit test, so it catches any value with bit 8 or 32 set that no earlier
        * branch matched. An unknown state draws only the background and the back symbol.
        */
       private static final void drawScreen() {
       		// Hintergrund
       		graphics.setClip(0, 0, 128, 128);
       		// graphics is static and keeps the last clip of the previous frame. The clip must be
       		// reset to the full 128x128 screen before the background, or the background would be
       		// cut to the last sprite cell.
       		graphics.drawImage(backgroundImage2, 0, 0, Graphics.TOP | Graphics.LEFT);
	       	
			if (screenState == 0) {
				// Icon
       			graphics.setClip(21, 2, 32, 24);
       			graphics.drawImage(iconImage, 21, 2, Graphics.TOP | Graphics.LEFT);
       			// States 0 and 1 both overdraw the same 21x7 cell at (86,18) of iconImage while
       			// blinkTimer2 is 0; only the target x differs (21 or 74).
       			if(blinkTimer2 == 0) {
	       			graphics.setClip(21, 2, 21, 7);
	       			graphics.drawImage(iconImage, -65, -16, Graphics.TOP | Graphics.LEFT);
       			}
       			// Frame
				drawFrame(0, 18, 128, 100-slideOffset);
				
				// Text
				if (slideOffset<=0) {
					// Menutext
					drawBytesWave(images[coins2*3+2], 64, 36, true, cursorRow==0 ? animFrame : -1);
					drawBytesWave(images[coins2*3], 64, 56, true, cursorRow==1 ? animFrame : -1);
					drawBytesWave(images[coins2*3+1], 64, 76, true, cursorRow==2 ? animFrame : -1);
									
				}
				
				// Hintergrund-Frame (wird zum Teil ueberzeichnet)
       			graphics.setClip(0, 73, 128, 55);
       			// This is drawn after the frame and text, so the lower 55 rows lie over anything
       			// drawn below y=73.
       			graphics.drawImage(bgAltImage, 0, 73, Graphics.TOP | Graphics.LEFT);
       			
       			// Cursor
				drawCursor(14+ANIMOFFSET[animFrame], 22, 3);
				drawCursor(98-ANIMOFFSET[animFrame], 22, 2);
			}
			
			else if (screenState == 1) {	
       			// Icon
       			graphics.setClip(74, 2, 32, 24);
       			graphics.drawImage(iconImage, 74, 2, Graphics.TOP | Graphics.LEFT);
       			if(blinkTimer2 == 0) {
	       			graphics.setClip(74, 2, 21, 7);
	       			graphics.drawImage(iconImage, -12, -16, Graphics.TOP | Graphics.LEFT);
       			}
				
       			// Frame
				drawFrame(9, 18, 110, 100-slideOffset);
				
				// Text
				if (slideOffset<=0) {
					// Menutext
					drawBytesWave(images[7], 64, 36, true, cursorRow==0 ? animFrame : -1);
					drawBytesWave(images[8], 64, 56, true, cursorRow==1 ? animFrame : -1);
					drawBytesWave(images[9], 64, 76, true, cursorRow==2 ? animFrame : -1);
					
				}
				
				// Hintergrund-Frame (wird zum Teil ueberzeichnet)
       			graphics.setClip(0, 73, 128, 55);
       			graphics.drawImage(bgAltImage, 0, 73, Graphics.TOP | Graphics.LEFT);
       			
			}
			
			/*
			 * LEVEL
			 */
			else if (screenState == 2) {
				// Frame (wird zum Teil ueberzeichnet)
				drawFrame(-6, 18, 140, 100-slideOffset);
					
				// Text
				if (slideOffset<=0) {
					// Info
					drawBytesWave(images[32], 64, 18, true, animFrame);
					
					// Zeilen-Offset aus der Cursorzeile
					if (cursorRow == 0) loopIndex2 = 0;
					else if (cursorRow < 4) loopIndex2 = (cursorRow-1)<<2;
					else loopIndex2 = 8;
					
					// Visible rows start at the level offset loopIndex2 (0, 4 or 8), with four
					// levels per row. For example, cursorRow 3 gives offset 8, so the rows show
					// 09-12, 13-16 and 17-20, and the cursor sits on screen row 3-8/4=1. A level
					// is drawn locked when its 0-based index is at least level2.
					for(loopIndex=0; loopIndex<4; loopIndex++) {
						// Gesperrte Level
						if (loopIndex+loopIndex2 >= level2) {
							graphics.setClip(11+(loopIndex*27), 40, 24, 18);
							graphics.drawImage(sprites, 11+(loopIndex*27), 40, Graphics.TOP | Graphics.LEFT);
						}
						if (loopIndex+loopIndex2+4 >= level2) {
							graphics.setClip(11+(loopIndex*27), 61, 24, 18);
							graphics.drawImage(sprites, 11+(loopIndex*27), 61, Graphics.TOP | Graphics.LEFT);
						}
						if (loopIndex+loopIndex2+8 >= level2) {
							graphics.setClip(11+(loopIndex*27), 82, 24, 18);
							graphics.drawImage(sprites, 11+(loopIndex*27), 82, Graphics.TOP | Graphics.LEFT);
						}
            			// Numbers below 10 get a leading zero; for example, 7 becomes "07".
            			drawText((loopIndex+loopIndex2+1)<10 ? "0"+(loopIndex+loopIndex2+1) : ""+(loopIndex+loopIndex2+1), 24+(loopIndex*27), 40, true, -1);
            			drawText((loopIndex+loopIndex2+5)<10 ? "0"+(loopIndex+loopIndex2+5) : ""+(loopIndex+loopIndex2+5), 24+(loopIndex*27), 61, true, -1);
            			drawText((loopIndex+loopIndex2+9)<10 ? "0"+(loopIndex+loopIndex2+9) : ""+(loopIndex+loopIndex2+9), 24+(loopIndex*27), 82, true, -1);
					}
					// Cursor
					graphics.setClip(11+(coins2*27), 40+((cursorRow-(loopIndex2/4))*21), 24, 18);
					// The cursor is the sprite cell 24 px right of the lock cell, so the sheet is
					// drawn 24 px further left. Its screen row is cursorRow minus the scrolled
					// rows, with rows 21 px apart from y=40.
					graphics.drawImage(sprites, 11+(coins2*27)-24, 40+((cursorRow-(loopIndex2/4))*21), Graphics.TOP | Graphics.LEFT);
				}
			}
			
			else if (screenState == 4) {
				// Frame
				drawFrame(9, 18, 110, 100-slideOffset);
				
				// Text
				if (slideOffset<=0) {
					// Menutext
					drawBytesWave(images[10], 64, 43, true, cursorRow==0 ? animFrame : -1);
					drawBytesWave(images[11], 64, 73, true, cursorRow==1 ? animFrame : -1);
				}
				
				// Hintergrund-Frame (wird zum Teil ueberzeichnet)
       			graphics.setClip(0, 73, 128, 55);
       			graphics.drawImage(bgAltImage, 0, 73, Graphics.TOP | Graphics.LEFT);
			}
			
			else if (screenState == 64) {
				// Frame (wird zum Teil ueberzeichnet)
				drawFrame(-6, 39, 140, 79-slideOffset);
				
				// Text
				if (slideOffset<=0) {
					// Info
					drawBytesWave(images[32], 64, 39, true, animFrame);
					
					for(loopIndex=0; loopIndex<4; loopIndex++) {
						if (loopIndex >= level2) {
							graphics.setClip(11+(loopIndex*27), 61, 24, 18);
							graphics.drawImage(sprites, 11+(loopIndex*27), 61, Graphics.TOP | Graphics.LEFT);
						}
            			// The shown number is levelPage*5 plus the position, five levels per page:
            			// four in the first row, one in the second. With the start value 4 the
            			// page shows 21-24 and 25. The lock test uses the position on the page,
            			// not the level number.
            			drawText((loopIndex+1+levelPage*5)<10 ? "0"+(loopIndex+1+levelPage*5) : ""+(loopIndex+1+levelPage*5), 24+(loopIndex*27), 61, true, -1);
						// Zweite Zeile nur mit einem Level
						if (loopIndex < 1) {
							if (loopIndex+4 >= level2) {
								graphics.setClip(11+(loopIndex*27), 82, 24, 18);
								graphics.drawImage(sprites, 11+(loopIndex*27), 82, Graphics.TOP | Graphics.LEFT);
							}
            				drawText((loopIndex+5+levelPage*5)<10 ? "0"+(loopIndex+5+levelPage*5) : ""+(loopIndex+5+levelPage*5), 24+(loopIndex*27), 82, true, -1);
						}
					}
					// Cursor
					graphics.setClip(11+(coins2*27), 61+(cursorRow*21), 24, 18);
					graphics.drawImage(sprites, 11+(coins2*27)-24, 61+(cursorRow*21), Graphics.TOP | Graphics.LEFT);
				}
			}
			
			else if (screenState == 16) {
				// Frame (wird zum Teil ueberzeichnet)
				drawFrame(-6, 18, 140, 100-slideOffset);
				
				// Text
				if (slideOffset<=0) {
					// Info
					drawBytesWave(images[32], 64, 18, true, animFrame);
					
					for(loopIndex=0; loopIndex<4; loopIndex++) {
						if (loopIndex >= level2) {
							graphics.setClip(11+(loopIndex*27), 40, 24, 18);
							graphics.drawImage(sprites, 11+(loopIndex*27), 40, Graphics.TOP | Graphics.LEFT);
						}
						if (loopIndex+4 >= level2) {
							graphics.setClip(11+(loopIndex*27), 61, 24, 18);
							graphics.drawImage(sprites, 11+(loopIndex*27), 61, Graphics.TOP | Graphics.LEFT);
						}
            			// This page holds ten levels in rows of 4, 4 and 2. For example, levelPage
            			// 4 shows 41-50.
            			drawText((loopIndex+levelPage*10+1)<10 ? "0"+(loopIndex+levelPage*10+1) : ""+(loopIndex+levelPage*10+1), 24+(loopIndex*27), 40, true, -1);
            			drawText((loopIndex+levelPage*10+5)<10 ? "0"+(loopIndex+levelPage*10+5) : ""+(loopIndex+levelPage*10+5), 24+(loopIndex*27), 61, true, -1);
						// Dritte Zeile nur mit zwei Leveln
						if (loopIndex < 2) {
							if (loopIndex+8 >= level2) {
								graphics.setClip(11+(loopIndex*27), 82, 24, 18);
								graphics.drawImage(sprites, 11+(loopIndex*27), 82, Graphics.TOP | Graphics.LEFT);
							}
            				drawText((loopIndex+levelPage*10+9)<10 ? "0"+(loopIndex+levelPage*10+9) : ""+(loopIndex+levelPage*10+9), 24+(loopIndex*27), 82, true, -1);
						}
					}
					// Cursor
					graphics.setClip(11+(coins2*27), 40+(cursorRow*21), 24, 18);
					graphics.drawImage(sprites, 11+(coins2*27)-24, 40+(cursorRow*21), Graphics.TOP | Graphics.LEFT);
				}
			}
			
			/*
			 * STARS (Zustand 8 oder 32)
			 */
			else if ((screenState & 0x28)!=0) {
				// Frame (wird zum Teil ueberzeichnet)
				drawFrame(-6, 18, 140, 100-slideOffset);
					
				// Text
				if (slideOffset<=0) {
					// Info
					drawBytesWave(images[31], 64, 18, true, animFrame);
					
					// Menutext
					// STARS
					for(loopIndex2=0; loopIndex2<3; loopIndex2++) {
						if (cursorRow==0) {
							// Star x is 36+20*i here, 26+20*i and 16+20*i below. The rows of
							// three, four and five 16-px stars are therefore each centered on
							// x=64; for example, the row of three spans 36..92. The selected row
							// takes its cells from a different area of stars.
							graphics.setClip(((72+40*loopIndex2)>>1), 40, 16, 16);
							graphics.drawImage(stars, (((72+40*loopIndex2)>>1))-(loopIndex2<<4), -152, Graphics.TOP | Graphics.LEFT);
						}
						else {
							graphics.setClip(((72+40*loopIndex2)>>1), 40, 16, 16);
							graphics.drawImage(stars, (((72+40*loopIndex2)>>1))-48, -10-(loopIndex2<<4), Graphics.TOP | Graphics.LEFT);
						}
					}
					for(loopIndex2=0; loopIndex2<4; loopIndex2++) {
						if (cursorRow==1) {
							graphics.setClip(((52+40*loopIndex2)>>1), 61, 16, 16);
							graphics.drawImage(stars, (((52+40*loopIndex2)>>1))-(loopIndex2<<4), -131, Graphics.TOP | Graphics.LEFT);
						}
						else {
							graphics.setClip(((52+40*loopIndex2)>>1), 61, 16, 16);
							graphics.drawImage(stars, (((52+40*loopIndex2)>>1))-48, 11-(loopIndex2<<4), Graphics.TOP | Graphics.LEFT);	
						}
					}
					for(loopIndex2=0; loopIndex2<5; loopIndex2++) {
						if (cursorRow==2) {
							graphics.setClip(((32+40*loopIndex2)>>1), 82, 16, 16);
							graphics.drawImage(stars, (((32+40*loopIndex2)>>1))-(loopIndex2<<4), -110, Graphics.TOP | Graphics.LEFT);
						}
						else {
							graphics.setClip(((32+40*loopIndex2)>>1), 82, 16, 16);
							graphics.drawImage(stars, (((32+40*loopIndex2)>>1))-48, 32-(loopIndex2<<4), Graphics.TOP | Graphics.LEFT);	
						}
					}
				}
			}
			
			/*
			 * LEVEL 01 - 16
			 */
			else if (screenState == 128){
				// Frame (wird zum Teil ueberzeichnet)
				drawFrame(-6, 18, 140, 100-slideOffset);
					
				// Text
				if (slideOffset<=0) {
					// Info
					drawBytesWave(images[32], 64, 18, true, animFrame);
					
					// Menutext
					/* example:
					 * cursorRow -> offset von 0,4
					 * * * * *
					 * * * * *
					 * * * * *
					 */
					if (cursorRow == 0) loopIndex2 = 0;
					else if (cursorRow < 3) loopIndex2 = (cursorRow-1)<<2;
					else loopIndex2 = 4;
					
					// This scrolls like state 2, but the offset stops at 4. cursorRow 0 and 1 give
					// 0, and 2 or more give 4, so cursorRow 3 lands on screen row 2.
					for(loopIndex=0; loopIndex<4; loopIndex++) {
						// Gesperrte Level
						if (loopIndex+loopIndex2 >= level2) {
							graphics.setClip(11+(loopIndex*27), 40, 24, 18);
							graphics.drawImage(sprites, 11+(loopIndex*27), 40, Graphics.TOP | Graphics.LEFT);
						}
						if (loopIndex+loopIndex2+4 >= level2) {
							graphics.setClip(11+(loopIndex*27), 61, 24, 18);
							graphics.drawImage(sprites, 11+(loopIndex*27), 61, Graphics.TOP | Graphics.LEFT);
						}
						if (loopIndex+loopIndex2+8 >= level2 && loopIndex+loopIndex2+9 < 16) {
							graphics.setClip(11+(loopIndex*27), 82, 24, 18);
							graphics.drawImage(sprites, 11+(loopIndex*27), 82, Graphics.TOP | Graphics.LEFT);
						}
            			drawText((loopIndex+loopIndex2+1)<10 ? "0"+(loopIndex+loopIndex2+1) : ""+(loopIndex+loopIndex2+1), 24+(loopIndex*27), 40, true, -1);
            			drawText((loopIndex+loopIndex2+5)<10 ? "0"+(loopIndex+loopIndex2+5) : ""+(loopIndex+loopIndex2+5), 24+(loopIndex*27), 61, true, -1);
						if (loopIndex+loopIndex2+9 < 16) {
            				drawText((loopIndex+loopIndex2+9)<10 ? "0"+(loopIndex+loopIndex2+9) : ""+(loopIndex+loopIndex2+9), 24+(loopIndex*27), 82, true, -1);
						}
					}
					// Cursor
					graphics.setClip(11+(coins2*27), 40+((cursorRow-(loopIndex2/4))*21), 24, 18);
					graphics.drawImage(sprites, 11+(coins2*27)-24, 40+((cursorRow-(loopIndex2/4))*21), Graphics.TOP | Graphics.LEFT);
				}
			}

			
			else if (screenState == 512) {
				// Hintergrund-Frame (wird zum Teil ueberzeichnet)
       			graphics.setClip(0, 73, 128, 55);
       			graphics.drawImage(bgAltImage, 0, 73, Graphics.TOP | Graphics.LEFT);
				
				// Text
				if (cursorRow < 5) {
					// cursorRow 0..4 shows image 33+2*cursorRow and the one after it; for example,
					// row 2 shows 37 and 38. Any higher row shows the homepage text instead.
					drawBytesWave(images[33+(cursorRow<<1)], 64, 48, true, animFrame);
					drawBytesWave(images[33+(cursorRow<<1)+1], 64, 68, true, animFrame);
				}
				else {
					drawText("Homepage", 64, 48, true, animFrame);
					if(mode<1) {
						drawText("gamestudio-de.example", 64, 68, true, animFrame);
					}
					else drawText("gamestudio.example", 64, 68, true, animFrame);
				}
				// Markierungen anzeigen
				for(loopIndex=(markers.length-1); loopIndex!=-1; loopIndex--) {
					// Markers are drawn from last to first, so marker 0 ends up on top. Each entry
					// needs at least seven values: indexes 0 and 1 give x and y, and indexes 3 and
					// 6 choose the 16x12 cell at (16*[3], 18+12*[6]) in sprites.
					graphics.setClip(markers[loopIndex][0], markers[loopIndex][1], 16, 12);
					graphics.drawImage(sprites, markers[loopIndex][0]-(markers[loopIndex][3]<<4), markers[loopIndex][1]-18-(markers[loopIndex][6]*12), Graphics.TOP | Graphics.LEFT);					
				}
			}
			
			
			/*
			 * INFO
			 */
			else if (screenState == 1024) {
				if (infos) {
					// Frame (wird zum Teil ueberzeichnet)
					drawFrame(-8, 60, 144, 76);
						
					// Text
					drawTextBox(loadedTexts[0], 12, 76, 104, 52);
				}
				else {
					// Frame (wird zum Teil ueberzeichnet)
					drawFrame(-15, 8, 158, 120-slideOffset);
						
					// Text
					if (slideOffset<=0) {
						// Info
						drawBytesWave(images[2], 64, 8, true, animFrame);
						
						// Menutxt
						drawText(vstring, 64, 42, true, -1);
						drawText(hstring, 64, 62, true, -1);
						if(mode<1) {
							drawText("gamestudio-de.example", 64, 92, true, -1);
						}
						else drawText("gamestudio.example", 64, 92, true, -1);
					}
				}
			}
			
			
			/*
			 * STATISTIC
			 */			
			else if (screenState == 2048) {
				// Frame (wird zum Teil ueberzeichnet)
				drawFrame(-15, 8, 158, 120-slideOffset);
				
				// Text
				if (slideOffset<=0) {
					// coins2 0..2 selects the layout; any other value draws only the arrows below.
					switch(coins2) {
						case 0:
								// Werte aus 3 Bytes
								loopIndex2 = ((loadedTexts[(cursorRow<<3)+1][0]&255)<<16)|((loadedTexts[(cursorRow<<3)+1][1]&255)<<8)|(loadedTexts[(cursorRow<<3)+1][2]&255);
								drawBytesWave(images[5], 64, 1, true, animFrame);
								drawBytesWave(images[7], 64, 15, true, animFrame);
								drawSmallText((cursorRow<<2)+1 < 10 ? "0"+((cursorRow<<2)+1) : ""+((cursorRow<<2)+1), 2, 34, false);
								drawSmallText((cursorRow<<2)+2 < 10 ? "0"+((cursorRow<<2)+2) : ""+((cursorRow<<2)+2), 2, 52, false);
								drawSmallText((cursorRow<<2)+3 < 10 ? "0"+((cursorRow<<2)+3) : ""+((cursorRow<<2)+3), 2, 70, false);
								drawSmallText((cursorRow<<2)+4 < 10 ? "0"+((cursorRow<<2)+4) : ""+((cursorRow<<2)+4), 2, 88, false);
								drawSmallBytes(loadedTexts[cursorRow<<3], 19, 34, false);
								drawSmallBytes(loadedTexts[(cursorRow<<3)+2], 19, 52, false);
								drawSmallBytes(loadedTexts[(cursorRow<<3)+4], 19, 70, false);
								drawSmallBytes(loadedTexts[(cursorRow<<3)+6], 19, 88, false);
								measureText(""+loopIndex2);
								// Right-aligns the number at x=126 using the width in offsetX.
								drawSmallText(""+loopIndex2, 126-offsetX, 34, false);
								loopIndex2 = ((loadedTexts[(cursorRow<<3)+3][0]&255)<<16)|((loadedTexts[(cursorRow<<3)+3][1]&255)<<8)|(loadedTexts[(cursorRow<<3)+3][2]&255);
								measureText(""+loopIndex2);
								drawSmallText(""+loopIndex2, 126-offsetX, 52, false);
								loopIndex2 = ((loadedTexts[(cursorRow<<3)+5][0]&255)<<16)|((loadedTexts[(cursorRow<<3)+5][1]&255)<<8)|(loadedTexts[(cursorRow<<3)+5][2]&255);
								measureText(""+loopIndex2);
								drawSmallText(""+loopIndex2, 126-offsetX, 70, false);
								loopIndex2 = ((loadedTexts[(cursorRow<<3)+7][0]&255)<<16)|((loadedTexts[(cursorRow<<3)+7][1]&255)<<8)|(loadedTexts[(cursorRow<<3)+7][2]&255);
								measureText(""+loopIndex2);
								drawSmallText(""+loopIndex2, 126-offsetX, 88, false);
							break;
						case 1:
								drawBytesWave(images[5], 64, 1, true, animFrame);
								drawBytesWave(images[10], 64, 15, true, animFrame);
						        // Ueberschrift mit Nummer
								measureBytes(images[51]);
								// Take W as the width in offsetX. Adding 11 centers the heading
								// together with the number, and offsetX then becomes W+1 so the
								// number starts right of the heading. With W=40 the heading is
								// drawn at (128-51)>>1=38 and ends at 78, and the number starts at
								// (128+41)>>1=84.
								offsetX += 11;
								drawSmallBytes(images[51], (128-offsetX)>>1, 34, false);
								offsetX -= 10;
								if ((cursorRow+1) < 10) {
									drawSmallText("0"+(cursorRow+1), (128+offsetX)>>1, 34, false);
								}
								else {
									drawSmallText(""+(cursorRow+1), (128+offsetX)>>1, 34, false);
								}
								drawSmallText("01", 2, 52, false);
								drawSmallBytes(loadedTexts[0], 19, 52, false);
								loopIndex2 = ((loadedTexts[1][0]&255)<<16)|((loadedTexts[1][1]&255)<<8)|(loadedTexts[1][2]&255);
								measureText(""+loopIndex2);
								drawSmallText(""+loopIndex2, 126-offsetX, 52, false);
								drawSmallText("02", 2, 70, false);
								drawSmallBytes(loadedTexts[2], 19, 70, false);
								loopIndex2 = ((loadedTexts[3][0]&255)<<16)|((loadedTexts[3][1]&255)<<8)|(loadedTexts[3][2]&255);
								measureText(""+loopIndex2);
								drawSmallText(""+loopIndex2, 126-offsetX, 70, false);
								drawSmallText("03", 2, 88, false);
								drawSmallBytes(loadedTexts[4], 19, 88, false);
								loopIndex2 = ((loadedTexts[5][0]&255)<<16)|((loadedTexts[5][1]&255)<<8)|(loadedTexts[5][2]&255);
								measureText(""+loopIndex2);
								drawSmallText(""+loopIndex2, 126-offsetX, 88, false);
							break;
						case 2:
								drawBytesWave(images[5], 64, 1, true, animFrame);
								drawBytesWave(images[11], 64, 15, true, animFrame);
						        // Ueberschrift mit Nummer
								measureBytes(images[51]);
								offsetX += 11;
								drawSmallBytes(images[51], (128-offsetX)>>1, 34, false);
								offsetX -= 10;
								if ((cursorRow+1) < 10) {
									drawSmallText("0"+(cursorRow+1), (128+offsetX)>>1, 34, false);
								}
								else {
									drawSmallText(""+(cursorRow+1), (128+offsetX)>>1, 34, false);
								}
								// Werte aus 2 Bytes
								drawSmallText("01", 2, 52, false);
								drawSmallBytes(loadedTexts[0], 19, 52, false);
								// This is the two-byte variant of the same big-endian read; for
								// example, 0x01,0x2C gives 300.
								loopIndex2 = ((loadedTexts[1][0]&255)<<8)|(loadedTexts[1][1]&255);
								measureText(""+loopIndex2);
								drawSmallText(""+loopIndex2, 126-offsetX, 52, false);
								drawSmallText("02", 2, 70, false);
								drawSmallBytes(loadedTexts[2], 19, 70, false);
								loopIndex2 = ((loadedTexts[3][0]&255)<<8)|(loadedTexts[3][1]&255);
								measureText(""+loopIndex2);
								drawSmallText(""+loopIndex2, 126-offsetX, 70, false);
								drawSmallText("03", 2, 88, false);
								drawSmallBytes(loadedTexts[4], 19, 88, false);
								loopIndex2 = ((loadedTexts[5][0]&255)<<8)|(loadedTexts[5][1]&255);
								measureText(""+loopIndex2);
								drawSmallText(""+loopIndex2, 126-offsetX, 88, false);
							break;
					}
					
					// Cursor
					graphics.setClip(4+ANIMOFFSET[animFrame], 10, 16, 16);
					graphics.drawImage(sprites, 4+ANIMOFFSET[animFrame]-96, 10, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(108-ANIMOFFSET[animFrame], 10, 16, 16);
					graphics.drawImage(sprites, 108-ANIMOFFSET[animFrame]-80, 10, Graphics.TOP | Graphics. LEFT);
					graphics.setClip(4, 18+ANIMOFFSET[animFrame]+71+18, 16, 16);
					graphics.drawImage(sprites, -60, 18+ANIMOFFSET[animFrame]+71+18, Graphics.TOP | Graphics. LEFT);
					graphics.setClip(108, 18+ANIMOFFSET[animFrame]+71+18, 16, 16);
					graphics.drawImage(sprites, 44, 18+ANIMOFFSET[animFrame]+71+18, Graphics.TOP | Graphics. LEFT);
				}
			}
			
			/*
			 * LANGUAGES
			 */
			else if (screenState == 256) {
				// Frame (wird zum Teil ueberzeichnet)
				drawFrame(9, 18, 110, 100-slideOffset);
				
				// Text
				if (slideOffset<=0) {
					if (cursorRow < 2) {
						// Menutext
						drawText(languageNames[mode], 64, 36, true, cursorRow==0 ? animFrame : -1);
						drawBytesWave(images[55], 64, 56, true, cursorRow==1 ? animFrame : -1);
						drawBytesWave(images[56], 64, 76, true, -1);						
					}
					else {
						// Menutext
						drawBytesWave(images[55], 64, 36, true, cursorRow==1 ? animFrame : -1);
						drawBytesWave(images[56], 64, 56, true, cursorRow==2 ? animFrame : -1);
						drawBytesWave(images[57], 64, 76, true, cursorRow==3 ? animFrame : -1);
					}
				}
				
				// Hintergrund-Frame (wird zum Teil ueberzeichnet)
       			graphics.setClip(0, 73, 128, 55);
       			graphics.drawImage(bgAltImage, 0, 73, Graphics.TOP | Graphics.LEFT);
			}
				
			
			/*
			 * VOLUME
			 */
			else if (screenState == 16384) {
				// Frame (wird zum Teil ueberzeichnet)
				drawFrame(-3, 18, 134, 64);
				
				// VolumeBar Groesse
				graphics.setClip(32, 45, 16, 9);
				// The bar frame is four 16-px pieces from x=32 to 96 plus 2-px caps at 30 and 96.
				// This leaves the 64 px that a full fill covers.
				graphics.drawImage(sprites, 32-128, 29, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(48, 45, 16, 9);
				graphics.drawImage(sprites, 48-128, 29, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(64, 45, 16, 9);
				graphics.drawImage(sprites, 64-128, 29, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(80, 45, 16, 9);
				graphics.drawImage(sprites, 80-128, 29, Graphics.TOP | Graphics.LEFT);
				// VolumeBar Offset x=-2
				graphics.setClip(30, 45, 2, 9);
				graphics.drawImage(sprites, -82, 29, Graphics.TOP | Graphics.LEFT);
				// VolumeBar Offset x+2
				graphics.setClip(96, 45, 2, 9);
				graphics.drawImage(sprites, -23, 29, Graphics.TOP | Graphics.LEFT);
								
				// Rechnet gefuellte Breite von VolumeBar aus
				loopIndex = (((volume<<6)/180)) - 32;
				
				// Full 32-px blocks are drawn from the right end back toward x=32. For example, a
				// width of 50 draws 50..82 first and leaves loopIndex at -14.
				while(loopIndex>=0) {
					graphics.setClip(32+loopIndex, 47, 32, 5);
					graphics.drawImage(sprites, 32+loopIndex-160+48, -26, Graphics.TOP | Graphics.LEFT);
					loopIndex-=32;
				}
				// After the loop, loopIndex lies in -32..-1, and its low five bits equal the
				// remaining width. At -14 the piece is 18 px wide (32..50). At -32 the width was a
				// multiple of 32, so nothing more is drawn; volume 0 also ends here and draws no
				// fill.
				if ((loopIndex&31)!=0) {
					graphics.setClip(32, 47, 32+loopIndex, 5);
					graphics.drawImage(sprites, 32-112, -26, Graphics.TOP | Graphics.LEFT);
				}
				
				// Zeichnet Plus und Minus
				drawText("-", 20, 40, true, -1);
				drawText("+", 108, 40, true, -1);
				
				// Hintergrund
       			graphics.setClip(0, 73, 128, 55);
       			graphics.drawImage(bgAltImage, 0, 73, Graphics.TOP | Graphics.LEFT);
       			
			}
			
			
			else if (screenState == 4096) {	
				// Frame (wird zum Teil ueberzeichnet)
				drawFrame(9, 8, 110, 110-slideOffset);
				// Text
				if (slideOffset<=0) {
					drawBytesWave(images[57], 64, 1, true, animFrame);
					switch(coins2) {
						case 0: drawBytesWave(images[7], 64, 15, true, animFrame);
							break;
						case 1: drawBytesWave(images[10], 64, 15, true, animFrame);
							break;
						case 2: drawBytesWave(images[11], 64, 15, true, animFrame);
							break;	
						case 3: drawBytesWave(images[9], 64, 15, true, animFrame);
							break;
					}
					// Menutext
					loopIndex2 = cursorRow;
					// erstes Item
					if (cursorRow > 1) {
						--loopIndex2;
						drawBytesWave(images[57], 56, 36, true, loopIndex2==0 ? animFrame : -1);
					}
					else {
						drawBytesWave(images[58], 64, 36, true, loopIndex2==0 ? animFrame : -1);
					}
					// zweites Item
					drawBytesWave(images[57], 56, 56, true, loopIndex2==1 ? animFrame : -1);
					// drittes Item
					drawBytesWave(images[57], 56, 76, true, loopIndex2==2 ? animFrame : -1);
					// Nummern der Items
					loopIndex = 1;
					if (cursorRow > 1) {
						// For cursorRow above 1 the list scrolls up one row. images[58] leaves,
						// item 1 takes the first row, and the highlight is on screen row
						// cursorRow-1; for example, cursorRow 3 highlights item 3 in the third
						// row.
						drawText(""+loopIndex, (128+offsetX)>>1, 36, false, loopIndex2==0 ? animFrame : -1);
						++loopIndex;
					}
					drawText(""+loopIndex, (128+offsetX)>>1, 56, false, loopIndex2==1 ? animFrame : -1);
					++loopIndex;
					drawText(""+loopIndex, (128+offsetX)>>1, 76, false, loopIndex2==2 ? animFrame : -1);
				}
				
				// Hintergrund-Frame (wird zum Teil ueberzeichnet)
       			graphics.setClip(0, 73, 128, 55);
       			graphics.drawImage(bgAltImage, 0, 73, Graphics.TOP | Graphics.LEFT);
					
				// Cursor
				drawCursor(14+ANIMOFFSET[animFrame], 10, 3);
				drawCursor(98-ANIMOFFSET[animFrame], 10, 2);
			}
			

			else if (screenState == 8192) {
				// Frame (wird zum Teil ueberzeichnet)
				drawFrame(9, 8, 110, 110-slideOffset);
				// Text
				if (slideOffset<=0) {
					drawBytesWave(images[56], 64, 1, true, animFrame);
					switch(coins2) {
						case 0: drawBytesWave(images[7], 64, 15, true, animFrame);
							break;
						case 1: drawBytesWave(images[10], 64, 15, true, animFrame);
							break;
						case 2: drawBytesWave(images[11], 64, 15, true, animFrame);
							break;	
						case 3: drawBytesWave(images[9], 64, 15, true, animFrame);
							break;
					}
					// Menutext
					loopIndex2 = cursorRow;
					// erstes Item
					if (cursorRow > 1) {
						--loopIndex2;
						drawBytesWave(images[56], 56, 36, true, loopIndex2==0 ? animFrame : -1);
					}
					else {
						drawBytesWave(images[58], 64, 36, true, loopIndex2==0 ? animFrame : -1);
					}
					// zweites Item
					drawBytesWave(images[56], 56, 56, true, loopIndex2==1 ? animFrame : -1);
					// drittes Item
					drawBytesWave(images[56], 56, 76, true, loopIndex2==2 ? animFrame : -1);
					// Nummern der Items
					loopIndex = 1;
					if (cursorRow > 1) {
						drawText(""+loopIndex, (128+offsetX)>>1, 36, false, loopIndex2==0 ? animFrame : -1);
						++loopIndex;
					}
					drawText(""+loopIndex, (128+offsetX)>>1, 56, false, loopIndex2==1 ? animFrame : -1);
					++loopIndex;
					drawText(""+loopIndex, (128+offsetX)>>1, 76, false, loopIndex2==2 ? animFrame : -1);
				}

				// Hintergrund-Frame (wird zum Teil ueberzeichnet)
       			graphics.setClip(0, 73, 128, 55);
       			graphics.drawImage(bgAltImage, 0, 73, Graphics.TOP | Graphics.LEFT);
					
				// Cursor
				drawCursor(14+ANIMOFFSET[animFrame], 10, 3);
				drawCursor(98-ANIMOFFSET[animFrame], 10, 2);
			}
			

			/*
			 * SPRACHWAHL
			 */
			else if (screenState == 32768) {
				// Frame (wird zum Teil ueberzeichnet)
				drawFrame((-12+slideOffset)>>1, 18, 140-slideOffset, 64);
				
				// Text
				if (slideOffset<=0) {					
					// cursorRow picks one of the first five names and the matching entry five
					// places later, so it must stay within 0..4.
					drawText(languageNames[cursorRow], 64, 18, true, animFrame);
					drawText(languageNames[5+cursorRow], 64, 42, true, -1);
					
					// Cursor
					drawCursor(4+ANIMOFFSET[animFrame], 22, 3);
					drawCursor(108-ANIMOFFSET[animFrame], 22, 2);
				}
				
				// Hintergrund (wird zum Teil ueberzeichnet)
       			graphics.setClip(0, 73, 128, 55);
       			graphics.drawImage(bgAltImage, 0, 73, Graphics.TOP | Graphics.LEFT);
			}
			
			
			// Zurueck-Symbol (nicht im Hauptmenue und nicht beim Infotext)
			if (screenState != 0 && (screenState != 1024 || !infos)) {
				graphics.setClip(101, 110, 27, 18);
				// The back symbol is the 27x18 sprite cell at (168,42), placed in the bottom right
				// corner.
				graphics.drawImage(sprites, 101-168, 110-42, Graphics.TOP | Graphics.LEFT);
			}
       }
}
