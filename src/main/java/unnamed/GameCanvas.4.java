package unnamed;

import QQForum.InfoListener;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.media.PlayerListener;

final class GameCanvas extends FullCanvas implements Runnable, PlayerListener, InfoListener {
	static int groundY;
	static int titleSpin;
	private static Random random;
	private static int score;
	private static int gameState;
	private static int titleState;
	private static boolean soundEnabled;
	private static int killCount;
	static int frameTimer;
	private static boolean clearedAll;
	private static int demoReturn;
	private static int bossCountdown;
	static int stageIndex;
	private static int clearAnim;
	private static boolean inputLocked;
	private static int itemStock;
	private static int playerX;
	private static int playerY;
	private static int playerState;
	private static int specialCooldown;
	private static int missileFlag;
	private static int starBombs;
	private static int accelX;
	private static int accelY;
	private static int bombStock;
	static int screenWidth;
	static int scrollX;

	// Sprite pool: 8 ints per slot (type, x, y, then per-type state values)
	private static int[] sprites = new int[480];

	/**
	 * One full turn in 16 steps, with 256 standing for 1. Callers multiply first and divide by 256
	 * last so the fraction is not lost.
	 */
	private static short[] sinTable = {
		0, 98, 181, 237, 256, 237, 181, 98, 0, -98,
		-181, -237, -256, -237, -181, -98
	};

	private static boolean firstIntro = true;
	static int[] mapData;
	static byte[][] entryCache;
	MusicCursor musicCursor;
	boolean[] itemFlags = {false, false, false, false};
	int laserChargePrev = 0;
	int charWidth = font.stringWidth("\u6211");
	byte infoMode = 0;
	boolean[] isLocked = {false, false, false, false};
	int comboCount = 0;
	boolean adShown = false;
	int hintX = groundY;

	private void updateSprite(int idx) {
		// bx is the screen x (world x minus scrollX). wx and wy hold the world position read
		// before this frame's move, so most tests below use the previous position.
		int bx = sprites[idx * 8 + 1] - scrollX;
		int by = sprites[idx * 8 + 2];
		int wx = sprites[idx * 8 + 1];
		int wy = sprites[idx * 8 + 2];
		// Field 0 selects the type; unlisted types are left untouched.
		switch (sprites[idx * 8 + 0]) {
			default:
				break;

			case 4:
				sprites[idx * 8 + 3]++;
				// Timeline: at frame 30 track 6 is queued, and at 36 a type-3 sprite appears at
				// (144, 168). From 141 on, the intro ends if firstIntro is set.
				if (sprites[idx * 8 + 3] == 30) {
					setPendingTrack(6);
				} else if (sprites[idx * 8 + 3] == 36) {
					addSprite(3, 144, 168, 0, 0, 0);
				} else if (sprites[idx * 8 + 3] >= 141 && firstIntro) {
					titleState = 1;
					killCount = 0;
					removeSprite(idx);
				}
				break;

			case 5:
				sprites[idx * 8 + 3]++;
				if (sprites[idx * 8 + 3] == 6) {
					removeSprite(idx);
				}
				break;

			case 6:
				sprites[idx * 8 + 3]++;
				if (sprites[idx * 8 + 3] == 10) {
					removeSprite(idx);
				}
				break;

			case 25:
				// Field 5 counts frames with a hit. The twelfth such frame awards 10000, sets
				// clearedAll and frees the slot.
				int hit = checkEffectHits(wx - 8, wy - 136, 16, 136, 2);
				if (hit > 0) {
					sprites[idx * 8 + 5]++;
					if (sprites[idx * 8 + 5] >= 12) {
						score += 10000;
						clearedAll = true;
						demoReturn = 0;
						removeSprite(idx);
					}
				}
				break;

			case 24:
				// Field 5 cycles 0..9, so a shot is aimed at most once every 10 frames.
				sprites[idx * 8 + 5] = (sprites[idx * 8 + 5] + 1) % 10;
				// This gate recurs in every shooting type. Shots spawn only while playerState is
				// below 5 and accelX and accelY equal 180 and 360.
				if (playerState < 5
				 && accelX == 180
				 && accelY == 360
				 && sprites[idx * 8 + 5] == 2) {
					// Horizontal distance picks the type-23 direction. Within 16 px it is 3
					// (straight down), 17–48 px gives 2 or 4, and 49–80 px gives 1 or 5. Beyond 80
					// px there is no shot.
					if (Math.abs(bx - playerX) <= 16) {
						sprites[idx * 8 + 3] = 3;
					} else if (Math.abs(bx - playerX) > 16 && Math.abs(bx - playerX) <= 48) {
						if (bx > playerX) {
							sprites[idx * 8 + 3] = 2;
						} else if (bx < playerX) {
							sprites[idx * 8 + 3] = 4;
						}
					} else if (Math.abs(bx - playerX) > 48 && Math.abs(bx - playerX) <= 80) {
						if (bx > playerX) {
							sprites[idx * 8 + 3] = 1;
						} else if (bx < playerX) {
							sprites[idx * 8 + 3] = 5;
						}
					}
				}
				if (sprites[idx * 8 + 3] > 0) {
					// Field 4 times the burst: the shot spawns on its second frame and the cycle
					// resets on the eighth.
					sprites[idx * 8 + 4]++;
					if (sprites[idx * 8 + 4] == 2) {
						addSprite(23, wx, wy, sprites[idx * 8 + 3], 0, 0);
					}
					if (sprites[idx * 8 + 4] == 8) {
						sprites[idx * 8 + 3] = 0;
						sprites[idx * 8 + 4] = 0;
					}
				}
				if (bx <= -8) {
					removeSprite(idx);
				}
				break;

			case 23:
				// Field 3 minus 3 gives -2..2. ±2 moves 6 px sideways per frame and ±1 moves 4 px,
				// while 0 only falls at 16 px.
				int idx2 = Math.abs(sprites[idx * 8 + 3] - 3);
				if (idx2 == 2) {
					sprites[idx * 8 + 1] += 3 * (sprites[idx * 8 + 3] - 3);
				} else if (idx2 == 1) {
					sprites[idx * 8 + 1] += 4 * (sprites[idx * 8 + 3] - 3);
				}
				sprites[idx * 8 + 2] += 16;
				if (bx > -4 && bx < groundY + 4) {
					if (wy >= 224 || checkCollision(bx - 4, by - 8, 8, 16, true, false)) {
						addSprite(5, wx, wy, 0, 0, 0);
						removeSprite(idx);
					}
				} else {
					removeSprite(idx);
				}
				break;

			case 20:
				// Field 4 is vertical speed. Starting from -20 at launch it gains 4 every second
				// frame, up to 32, so the arc rises for about ten frames.
				sprites[idx * 8 + 1] += 4 * (1 - sprites[idx * 8 + 3] * 2);
				sprites[idx * 8 + 2] += sprites[idx * 8 + 4];
				if (sprites[idx * 8 + 4] > 0) {
					if (wy >= 224 || checkCollision(bx - 4, by - 4, 8, 8, true, false)) {
						addSprite(5, wx, wy, 0, 0, 0);
						removeSprite(idx);
					}
				}
				if (sprites[idx * 8 + 5] % 2 == 1) {
					sprites[idx * 8 + 4] += 4;
					if (sprites[idx * 8 + 4] > 32) {
						sprites[idx * 8 + 4] = 32;
					}
				}
				sprites[idx * 8 + 5]++;
				if (bx > -4 && bx < groundY + 4) {
				} else {
					removeSprite(idx);
				}
				break;

			case 11:
				int hit2 = checkEffectHits(wx - 6, wy - 10, 12, 14, 1);
				boolean hitPlayer = checkCollision(bx - 3, by - 10, 6, 14, true, false);
				// At the gate values a touch pops this shot with no score. Below them, or on an
				// effect hit, it pays 500.
				if (hitPlayer && accelX == 180 && accelY == 360) {
					addSprite(5, wx, wy, 0, 0, 0);
					removeSprite(idx);
				} else if (hit2 > 0 || (hitPlayer && (accelX < 180 || accelY < 360))) {
					score += 500;
					addSprite(5, wx, wy, 0, 0, 0);
					removeSprite(idx);
				}
				sprites[idx * 8 + 5] = (sprites[idx * 8 + 5] + 1) % 3;
				if (bx <= -8) {
					removeSprite(idx);
				}
				break;

			case 7:
				sprites[idx * 8 + 3]++;
				break;

			case 8:
				// Field 4 is direction (0 right, 1 left) until the item lands. Once it lands, 2
				// freezes it in place.
				if (sprites[idx * 8 + 4] != 2) {
					if (stageIndex == 5 && bossCountdown >= 1) {
						sprites[idx * 8 + 1] += (1 - sprites[idx * 8 + 4] * 2) * 8;
					} else {
						sprites[idx * 8 + 1] += (1 - sprites[idx * 8 + 4] * 2) * 4;
					}
					sprites[idx * 8 + 2] += sprites[idx * 8 + 5];
					if (sprites[idx * 8 + 3] == 0 && bx >= groundY - 16) {
						sprites[idx * 8 + 4] = 1;
					}
					int idx6;
					if (sprites[idx * 8 + 5] > 0) {
						idx6 = getTileAt(wx, wy + 16, 1);
						if (idx6 == 1 || by >= 208) {
							sprites[idx * 8 + 4] = 2;
						}
					}
					// Fall speed grows by 4 every third frame, up to 8.
					if (frameTimer % 3 == 0) {
						sprites[idx * 8 + 5] += 4;
						if (sprites[idx * 8 + 5] > 8) {
							sprites[idx * 8 + 5] = 8;
						}
					}
				}
				if (hitTest(bx - 4, by - 4, 8, 8)) {
					score += 100;
					if (sprites[idx * 8 + 3] == 3) {
						accelX = 0;
					} else {
						// Field 3 is the item kind. Kind 3 clears accelX and kind 2 resets the
						// special counters. Any other kind sets bombStock to 3, or to 6 when
						// isLocked[1] is set.
						starBombs = sprites[idx * 8 + 3];
						if (sprites[idx * 8 + 3] == 2) {
							missileFlag = 0;
							bombStock = 0;
							specialCooldown = 4;
							laserChargePrev = 0;
							if (!itemFlags[3]) {
								itemFlags[3] = true;
							}
						} else {
							bombStock = isLocked[1] ? 6 : 3;
						}
					}
					// In stage 5 with bossCountdown at 1 or more, pickups lower killCount (not
					// below 0). The type-14 drop raises it (not above 7).
					if (stageIndex == 5 && bossCountdown >= 1) {
						killCount--;
						if (killCount <= 0) {
							killCount = 0;
						}
					}
					removeSprite(idx);
				} else if (bx <= -16) {
					removeSprite(idx);
				}
				break;

			case 10:
				// Moves 2 px sideways per frame. Field 5 is vertical speed, +8 per frame capped at
				// 16. Floor, ground and player are tested only while it is moving down.
				sprites[idx * 8 + 1] += 2 * (1 - sprites[idx * 8 + 4] * 2);
				sprites[idx * 8 + 2] += sprites[idx * 8 + 5];
				int idx7;
				if (sprites[idx * 8 + 5] > 0) {
					idx7 = getTileAt(wx, wy, 1);
					if (idx7 == 1 || wy >= 224 || checkCollision(bx - 4, by - 4, 8, 8, true, false)) {
						addSprite(5, wx, wy, 0, 0, 0);
						removeSprite(idx);
					}
				}
				sprites[idx * 8 + 5] += 8;
				if (sprites[idx * 8 + 5] > 16) {
					sprites[idx * 8 + 5] = 16;
				}
				if (bx < 0 || bx > groundY) {
					removeSprite(idx);
				}
				break;

			case 18:
				if (sprites[idx * 8 + 4] == 0) {
					sprites[idx * 8 + 1] += 10 * (1 - sprites[idx * 8 + 3] * 2);
				} else if (sprites[idx * 8 + 4] == 1) {
					// Death hop: counter 0–1 rises 8 px a frame, 2–3 holds, and 4–7 falls. Past 7
					// the slot is freed. Other types repeat this pattern.
					if (sprites[idx * 8 + 5] <= 3) {
						if (sprites[idx * 8 + 5] < 2) {
							sprites[idx * 8 + 2] -= 8;
						}
					} else {
						sprites[idx * 8 + 2] += 8;
						if (sprites[idx * 8 + 5] > 7) {
							removeSprite(idx);
							// Return so nothing below touches the freed slot.
							return;
						}
					}
				}
				sprites[idx * 8 + 5]++;
				// Player contact destroys an enemy only while accelX or accelY is below its gate
				// value. At the gate values it does not, and the same test recurs below.
				if (sprites[idx * 8 + 4] == 0
				 && (checkEffectHits(wx - 12, wy - 16, 24, 16, 0) + collideSprites(bx - 12, by - 16, 24, 16) > 0
				  || hitTestFlag(bx - 4, by - 16, 8, 16, true) && (accelX < 180 || accelY < 360))) {
					score += 1000;
					killCount++;
					sprites[idx * 8 + 4] = 1;
					sprites[idx * 8 + 5] = 0;
				}
				// Removed only after passing the edge it moves toward: facing 0 at groundY + 16,
				// facing 1 at -16.
				if ((bx < groundY + 16 || sprites[idx * 8 + 3] != 0) && (bx > -16 || sprites[idx * 8 + 3] != 1)) {
				} else {
					removeSprite(idx);
				}
				break;

			case 9:
				// Direction d in field 3 indexes the 16-step table. x reads a quarter turn ahead
				// (4 + d) and y a half turn ahead (8 + d). d = 0 moves (+8, 0) and d = 4 moves (0,
				// -8). d = 1 moves (+7, -3), since 8·237/256 and 8·-98/256 truncate toward zero.
				sprites[idx * 8 + 1] += 8 * sinTable[(4 + sprites[idx * 8 + 3]) % sinTable.length] / 256;
				sprites[idx * 8 + 2] += 8 * sinTable[(8 + sprites[idx * 8 + 3]) % sinTable.length] / 256;
				if (bx > 0 && bx < groundY && by > 0 && by < 232) {
					if (checkCollision(bx - 3, by - 2, 6, 4, true, false)) {
						removeSprite(idx);
					}
				} else {
					removeSprite(idx);
				}
				break;

			case 1:
				// Falls 4 px a frame to y 224, then slides right 4 px a frame to 248. There
				// gameState becomes 8 while firstIntro is set.
				sprites[idx * 8 + 2] += 4;
				if (sprites[idx * 8 + 2] >= 224) {
					sprites[idx * 8 + 2] = 224;
				}
				if (sprites[idx * 8 + 2] == 224) {
					sprites[idx * 8 + 1] += 4;
					if (sprites[idx * 8 + 1] >= 248) {
						sprites[idx * 8 + 1] = 248;
					}
				}
				sprites[idx * 8 + 3] = (sprites[idx * 8 + 3] + 1) % 3;
				if (bx >= 248 && firstIntro) {
					gameState = 8;
					soundEnabled = true;
					removeSprite(idx);
				}
				break;

			case 0:
				sprites[idx * 8 + 1] -= 3;
				// Field 3 latches, so the type-1 sprite is spawned only once, when this one
				// reaches screen x 120.
				if (bx <= 120) {
					if (sprites[idx * 8 + 3] == 0) {
						sprites[idx * 8 + 3] = 1;
						addSprite(1, bx, by + 8, 0, 0, 0);
					}
				}
				if (bx <= -20) {
					removeSprite(idx);
				}
				break;

			case 2:
				// The path goes along y 232 to x 168, diagonally up to x 192, straight up to y
				// 128, and diagonally to x 216. It then runs right with a fall speed in field 4
				// growing by 2, until x 252.
				if (sprites[idx * 8 + 1] < 168 && sprites[idx * 8 + 2] == 232) {
					sprites[idx * 8 + 1] += 4;
				} else if (sprites[idx * 8 + 1] < 192) {
					sprites[idx * 8 + 1] += 4;
					sprites[idx * 8 + 2] -= 4;
				} else if (sprites[idx * 8 + 2] > 128 && sprites[idx * 8 + 1] == 192) {
					sprites[idx * 8 + 2] -= 4;
				} else if (sprites[idx * 8 + 1] < 216) {
					sprites[idx * 8 + 1] += 4;
					sprites[idx * 8 + 2] -= 4;
				} else if (sprites[idx * 8 + 1] < 252) {
					sprites[idx * 8 + 1] += 4;
					sprites[idx * 8 + 4] += 2;
					sprites[idx * 8 + 2] += sprites[idx * 8 + 4];
				}
				sprites[idx * 8 + 3] = (sprites[idx * 8 + 3] + 1) % 48;
				if (bx >= 252 && firstIntro) {
					gameState = 8;
					soundEnabled = true;
					inputLocked = false;
					itemStock++;
					if (itemStock > 99) {
						itemStock = 99;
					}
					// stageIndex wraps to 0 after 5.
					stageIndex = (stageIndex + 1) % 6;
					clearAnim++;
					removeSprite(idx);
					if (infoMode < 2 && comboCount == 1) {
						comboCount++;
						musicCursor.setMode(0);
						gameState = 101;
					}
					isLocked[3] = false;
					accelY = 360;
					saveSettings();
				}
				adShown = true;
				// hintX steps left by an amount tied to groundY and glyph width. Example: groundY
				// 240 and charWidth 12 give (240 + 480) / 230 + 4 = 7 px.
				hintX -= (groundY + charWidth * 40) / 230 + 4;
				break;

			case 3:
				if (sprites[idx * 8 + 3] % 4 == 1) {
					sprites[idx * 8 + 2] += 4;
					if (sprites[idx * 8 + 2] >= 224) {
						sprites[idx * 8 + 2] = 224;
					}
				}
				sprites[idx * 8 + 3]++;
				break;

			case 12:
				if (sprites[idx * 8 + 4] == 0) {
					// Field 3 packs digits. The ones digit is facing, and 1 - 2·facing gives +1 or
					// -1. The tens digit is walk speed, and a hundreds digit of 1 adds to
					// killCount when the sprite leaves. Example: 131 walks left at 3 px a frame
					// and is counted on removal.
					sprites[idx * 8 + 1] += (1 - sprites[idx * 8 + 3] % 10 * 2) * (sprites[idx * 8 + 3] % 100 / 10);
					if (bx < groundY) {
						int idx8 = getTileAt(wx, wy, 0);
						if (idx8 == 0) {
							sprites[idx * 8 + 4] = 1;
						}
					}
					sprites[idx * 8 + 5]++;
				} else if (sprites[idx * 8 + 4] == 1) {
					sprites[idx * 8 + 1] += (1 - sprites[idx * 8 + 3] % 10 * 2) * 4;
					int idx9 = getTileAt(wx, wy, 1);
					if (idx9 == 1) {
						sprites[idx * 8 + 4] = 0;
						sprites[idx * 8 + 5] = 0;
					} else {
						sprites[idx * 8 + 2] += 8;
					}
				} else if (sprites[idx * 8 + 4] == 2) {
					if (sprites[idx * 8 + 5] <= 3) {
						if (sprites[idx * 8 + 5] < 2) {
							sprites[idx * 8 + 2] -= 8;
						}
					} else {
						sprites[idx * 8 + 2] += 8;
						if (sprites[idx * 8 + 5] > 7) {
							if (sprites[idx * 8 + 3] / 100 == 1) {
								killCount++;
							}
							removeSprite(idx);
							return;
						}
					}
					sprites[idx * 8 + 5]++;
				}
				if (sprites[idx * 8 + 4] != 2) {
					int hit4 = checkEffectHits(wx - 8, wy - 24, 16, 24, 0) + collideSprites(bx - 8, by - 24, 16, 24);
					if (hit4 > 0 || hitTestFlag(bx - 4, by - 18, 8, 16, true) && (accelX < 180 || accelY < 360)) {
						score += 200;
						sprites[idx * 8 + 4] = 2;
						sprites[idx * 8 + 5] = 0;
					}
				}
				if (bx >= groundY + 8 && sprites[idx * 8 + 3] % 10 == 0 || bx <= -8 && sprites[idx * 8 + 3] % 10 == 1) {
					if (sprites[idx * 8 + 3] / 100 == 1) {
						killCount++;
					}
					removeSprite(idx);
				}
				break;

			case 13:
				if (sprites[idx * 8 + 4] == 0) {
					sprites[idx * 8 + 1] += (1 - sprites[idx * 8 + 3] % 10 * 2) * 4;
					if (playerY <= wy
					 && playerY >= wy - 24
					 && (sprites[idx * 8 + 3] % 10 == 0 && playerX - bx <= 52 && playerX > bx
					  || sprites[idx * 8 + 3] % 10 == 1 && bx - playerX <= 52 && bx > playerX)) {
						// Jumps when the player is ahead within 52 px and no more than 24 px above
						// its feet. The jump rises 8 px a frame for three frames, then falls until
						// a floor tile is found.
						sprites[idx * 8 + 4] = 3;
						sprites[idx * 8 + 5] = 0;
						sprites[idx * 8 + 2] -= 8;
						break;
					} else {
						if (bx < groundY) {
							int idx10 = getTileAt(wx, wy, 0);
							if (idx10 == 0) {
								sprites[idx * 8 + 4] = 1;
							}
						}
						sprites[idx * 8 + 5]++;
					}
				} else if (sprites[idx * 8 + 4] == 1) {
					sprites[idx * 8 + 1] += (1 - sprites[idx * 8 + 3] % 10 * 2) * 4;
					int idx11 = getTileAt(wx, wy, 1);
					if (idx11 == 1) {
						sprites[idx * 8 + 4] = 0;
						sprites[idx * 8 + 5] = 0;
					} else {
						sprites[idx * 8 + 2] += 8;
					}
				} else if (sprites[idx * 8 + 4] == 2) {
					if (sprites[idx * 8 + 5] <= 3) {
						if (sprites[idx * 8 + 5] < 2) {
							sprites[idx * 8 + 2] -= 8;
						}
					} else {
						sprites[idx * 8 + 2] += 8;
						if (sprites[idx * 8 + 5] > 7) {
							if (sprites[idx * 8 + 3] / 10 == 1) {
								killCount++;
							}
							removeSprite(idx);
							return;
						}
					}
					sprites[idx * 8 + 5]++;
				} else if (sprites[idx * 8 + 4] == 3) {
					sprites[idx * 8 + 1] += (1 - sprites[idx * 8 + 3] % 10 * 2) * 4;
					if (sprites[idx * 8 + 5] <= 4) {
						if (sprites[idx * 8 + 5] < 3) {
							sprites[idx * 8 + 2] -= 8;
						}
						sprites[idx * 8 + 5]++;
					} else {
						if (bx < groundY) {
							int idx12 = getTileAt(wx, wy, 1);
							if (idx12 == 1) {
								sprites[idx * 8 + 4] = 0;
								sprites[idx * 8 + 5] = 0;
							} else {
								sprites[idx * 8 + 2] += 8;
							}
						} else {
							sprites[idx * 8 + 2] += 8;
						}
					}
				}
				if (sprites[idx * 8 + 4] != 2) {
					if (sprites[idx * 8 + 4] == 3 && sprites[idx * 8 + 5] > 4) {
						// During the jump the box shifts by facing: facing 0 spans wx - 8 to wx +
						// 16, facing 1 spans wx - 16 to wx + 8.
						int idx13 = checkEffectHits(wx - 8 - sprites[idx * 8 + 3] % 10 * 8, wy - 32, 24, 32, 0);
						int idx14 = collideSprites(bx - 8 - sprites[idx * 8 + 3] % 10 * 8, by - 28, 24, 24);
						if (idx13 + idx14 > 0 || hitTestFlag(bx - 4, by - 24, 8, 16, true) && (accelX < 180 || accelY < 360)) {
							score += 1000;
							sprites[idx * 8 + 4] = 2;
							sprites[idx * 8 + 5] = 0;
						}
					} else {
						int hit3 = checkEffectHits(wx - 8, wy - 24, 16, 24, 0) + collideSprites(bx - 8, by - 24, 16, 24);
						if (hit3 > 0 || hitTestFlag(bx - 4, by - 18, 8, 16, true) && (accelX < 180 || accelY < 360)) {
							score += 1000;
							sprites[idx * 8 + 4] = 2;
							sprites[idx * 8 + 5] = 0;
						}
					}
				}
				if (bx >= groundY + 8 && sprites[idx * 8 + 3] % 10 == 0 || bx <= -8 && sprites[idx * 8 + 3] % 10 == 1) {
					// Here the kill flag is the tens digit, not the hundreds digit used by types
					// 12 and 15.
					if (sprites[idx * 8 + 3] / 10 == 1) {
						killCount++;
					}
					removeSprite(idx);
				}
				break;

			case 16:
				if (playerX <= bx) {
					sprites[idx * 8 + 3] = 1;
				} else {
					sprites[idx * 8 + 3] = 0;
				}
				if (bx > 0 && bx < groundY) {
					sprites[idx * 8 + 5] = (sprites[idx * 8 + 5] + 1) % 30;
					if (playerState < 5
					 && accelX == 180
					 && accelY == 360
					 && sprites[idx * 8 + 5] == 5) {
						// Only six of the 16 bands fire here; angles 0..33, 46..50 and 63 give no
						// shot.
						int idx15 = (aimAngle(bx, by) + 48) % 64;
						if (idx15 >= 34 && idx15 < 38) {
							addSprite(9, wx - 5, wy, 9, 0, 0);
						} else if (idx15 >= 38 && idx15 < 42) {
							addSprite(9, wx - 5, wy, 10, 0, 0);
						} else if (idx15 >= 42 && idx15 < 46) {
							addSprite(9, wx - 5, wy, 11, 0, 0);
						} else if (idx15 > 50 && idx15 <= 54) {
							addSprite(9, wx + 5, wy, 13, 0, 0);
						} else if (idx15 > 54 && idx15 <= 58) {
							addSprite(9, wx + 5, wy, 14, 0, 0);
						} else if (idx15 > 58 && idx15 <= 62) {
							addSprite(9, wx + 5, wy, 15, 0, 0);
						}
					}
				}
				if (bx <= -8) {
					removeSprite(idx);
				}
				break;

			case 19:
				if (sprites[idx * 8 + 4] == 0) {
					if (playerX <= bx) {
						sprites[idx * 8 + 3] = 1;
					} else {
						sprites[idx * 8 + 3] = 0;
					}
					if (Math.abs(bx - playerX) > 32) {
						sprites[idx * 8 + 5] = (sprites[idx * 8 + 5] + 1) % 30;
						if (playerState < 5
						 && accelX == 180
						 && accelY == 360
						 && sprites[idx * 8 + 5] == 5) {
							addSprite(20, wx + (1 - sprites[idx * 8 + 3] * 2) * 7, wy - 11, sprites[idx * 8 + 3], -20, 0);
						}
					}
				} else if (sprites[idx * 8 + 4] == 1) {
					if (sprites[idx * 8 + 5] <= 3) {
						if (sprites[idx * 8 + 5] < 2) {
							sprites[idx * 8 + 2] -= 8;
						}
					} else {
						sprites[idx * 8 + 2] += 8;
						if (sprites[idx * 8 + 5] > 7) {
							removeSprite(idx);
							return;
						}
					}
					sprites[idx * 8 + 5]++;
				}
				if (sprites[idx * 8 + 4] == 0
				 && (checkEffectHits(wx - 8, wy - 16, 16, 32, 0) + collideSprites(bx - 8, by - 16, 16, 16) > 0
				  || hitTestFlag(bx - 8, by - 8, 16, 8, true) && (accelX < 180 || accelY < 360))) {
					score += 200;
					sprites[idx * 8 + 4] = 1;
					sprites[idx * 8 + 5] = 0;
				}
				if (bx <= -8) {
					removeSprite(idx);
				}
				break;

			case 14:
				// Field 5 below 40 is a wait before walking, and a smaller, lower box is tested
				// during it. The death hop reuses 40..47 so it stays past the wait.
				if (sprites[idx * 8 + 5] >= 40) {
					if (sprites[idx * 8 + 4] == 0) {
						sprites[idx * 8 + 1] -= 3;
						if (bx < groundY) {
							int idx16 = getTileAt(wx, wy, 0);
							if (idx16 == 0) {
								sprites[idx * 8 + 4] = 1;
							}
						}
					} else if (sprites[idx * 8 + 4] == 1) {
						sprites[idx * 8 + 1] -= 4;
						int idx17 = getTileAt(wx, wy, 1);
						if (idx17 == 1) {
							sprites[idx * 8 + 4] = 0;
							sprites[idx * 8 + 5] = 40;
						} else {
							sprites[idx * 8 + 2] += 8;
						}
					} else if (sprites[idx * 8 + 4] == 2) {
						if (sprites[idx * 8 + 5] <= 43) {
							if (sprites[idx * 8 + 5] < 42) {
								sprites[idx * 8 + 2] -= 8;
							}
						} else {
							sprites[idx * 8 + 2] += 8;
							if (sprites[idx * 8 + 5] > 47) {
								removeSprite(idx);
								return;
							}
						}
					}
				}
				sprites[idx * 8 + 5]++;
				if (sprites[idx * 8 + 4] != 2) {
					if (sprites[idx * 8 + 5] >= 40) {
						// Touching the player in either box only skips the remaining tests for
						// this frame.
						if (hitTestFlag(bx - 4, by - 18, 8, 16, true)) {
							break;
						}
						int idx18 = collideSprites(bx - 8, by - 24, 16, 24);
						if (idx18 > 0) {
							score += 100;
							// When collideSprites hits it, it leaves a type-8 item of kind field 3
							// and skips the death hop.
							addSprite(8, wx, wy - 8, sprites[idx * 8 + 3], 0, -8);
							if (stageIndex == 5 && bossCountdown >= 1) {
								killCount++;
								if (killCount >= 7) {
									killCount = 7;
								}
							}
							removeSprite(idx);
							return;
						}
					} else {
						if (hitTestFlag(bx - 8, by - 10, 16, 8, true)) {
							break;
						}
						int idx19 = collideSprites(bx - 16, by - 12, 32, 12);
						if (idx19 > 0) {
							score += 100;
							addSprite(8, wx, wy - 8, sprites[idx * 8 + 3], 0, -8);
							if (stageIndex == 5 && bossCountdown >= 1) {
								killCount++;
								if (killCount >= 7) {
									killCount = 7;
								}
							}
							removeSprite(idx);
							return;
						}
					}
					int idx20 = checkEffectHits(wx - 8, wy - 24, 16, 24, 0);
					if (idx20 > 0) {
						score += 100;
						sprites[idx * 8 + 4] = 2;
						sprites[idx * 8 + 5] = 40;
					}
				}
				if (bx <= -8) {
					removeSprite(idx);
				}
				break;

			case 15:
				if (sprites[idx * 8 + 4] == 0) {
					sprites[idx * 8 + 1] += (1 - sprites[idx * 8 + 3] % 10 * 2) * 4;
					wx = sprites[idx * 8 + 1];
					if (playerY <= wy
					 && playerY >= wy - 24
					 && Math.abs(random.nextInt()) % 30 == 13) {
						sprites[idx * 8 + 4] = 4;
						sprites[idx * 8 + 5] = 0;
						break;
					} else {
						if (bx < groundY) {
							if (playerY > wy) {
								int idx21 = getTileAt(wx, wy, 3);
								if (idx21 == 2) {
									sprites[idx * 8 + 4] = 3;
									// Tens digit 1 marks climbing down and 2 climbing up. It is
									// cleared again when the climb ends.
									sprites[idx * 8 + 3] += 10;
									break;
								} else {
									int idx22 = getTileAt(wx, wy, 0);
									if (idx22 == 0) {
										sprites[idx * 8 + 4] = 1;
									}
								}
							} else if (playerY < wy - 24) {
								int idx23 = getTileAt(wx, wy, 2);
								if (idx23 == 2) {
									sprites[idx * 8 + 4] = 3;
									sprites[idx * 8 + 3] += 20;
									break;
								} else {
									int idx24 = getTileAt(wx, wy, 0);
									if (idx24 == 0) {
										sprites[idx * 8 + 4] = 1;
									}
								}
							} else {
								int idx25 = getTileAt(wx, wy, 0);
								if (idx25 == 0) {
									sprites[idx * 8 + 4] = 1;
								}
							}
						}
						sprites[idx * 8 + 5]++;
					}
				} else if (sprites[idx * 8 + 4] == 1) {
					sprites[idx * 8 + 1] += (1 - sprites[idx * 8 + 3] % 10 * 2) * 4;
					wx = sprites[idx * 8 + 1];
					int idx26 = getTileAt(wx, wy, 1);
					if (idx26 == 1) {
						sprites[idx * 8 + 4] = 0;
						sprites[idx * 8 + 5] = 0;
					} else {
						sprites[idx * 8 + 2] += 8;
					}
				} else if (sprites[idx * 8 + 4] == 2) {
					if (sprites[idx * 8 + 5] <= 3) {
						if (sprites[idx * 8 + 5] < 2) {
							sprites[idx * 8 + 2] -= 8;
						}
					} else {
						sprites[idx * 8 + 2] += 8;
						if (sprites[idx * 8 + 5] > 7) {
							if (sprites[idx * 8 + 3] / 100 == 1) {
								killCount++;
							}
							removeSprite(idx);
							return;
						}
					}
					sprites[idx * 8 + 5]++;
				} else if (sprites[idx * 8 + 4] == 3) {
					if (sprites[idx * 8 + 3] % 100 / 10 == 1) {
						int idx27 = getTileAt(wx, wy, 0);
						if (idx27 == 1) {
							sprites[idx * 8 + 4] = 0;
							sprites[idx * 8 + 5] = 0;
							// Rebuilds field 3 keeping the hundreds digit, dropping the climb
							// digit and facing the player again.
							sprites[idx * 8 + 3] = sprites[idx * 8 + 3] / 100 * 100 + (bx <= playerX ? 0 : 1);
						} else if (idx27 == 2) {
							sprites[idx * 8 + 2] += 4;
						}
					} else if (sprites[idx * 8 + 3] % 100 / 10 == 2) {
						int idx28 = getTileAt(wx, wy, 4);
						if (idx28 == 0) {
							sprites[idx * 8 + 4] = 0;
							sprites[idx * 8 + 5] = 0;
							sprites[idx * 8 + 3] = sprites[idx * 8 + 3] / 100 * 100 + (bx <= playerX ? 0 : 1);
						} else {
							sprites[idx * 8 + 2] -= 4;
						}
					}
					sprites[idx * 8 + 5]++;
				} else if (sprites[idx * 8 + 4] == 4) {
					if (sprites[idx * 8 + 5] == 2) {
						// Shoots on the third frame of the pause, in direction 0 or 8 from facing,
						// and walks on after frame 6.
						addSprite(9, wx + (1 - sprites[idx * 8 + 3] % 10 * 2) * 14, wy - 20, sprites[idx * 8 + 3] % 10 * 8, 0, 0);
					} else if (sprites[idx * 8 + 5] == 6) {
						sprites[idx * 8 + 4] = 0;
						sprites[idx * 8 + 5] = 0;
					}
					sprites[idx * 8 + 5]++;
				}
				if (sprites[idx * 8 + 4] == 4) {
					int hit5 = checkEffectHits(wx - 12, wy - 24, 24, 24, 0) + collideSprites(bx - 12, by - 24, 24, 24);
					if (hit5 > 0 || hitTestFlag(bx - 4, by - 18, 8, 16, true) && (accelX < 180 || accelY < 360)) {
						score += 500;
						sprites[idx * 8 + 4] = 2;
						sprites[idx * 8 + 5] = 0;
					}
				} else {
					int hit6 = checkEffectHits(wx - 8, wy - 24, 16, 24, 0) + collideSprites(bx - 8, by - 24, 16, 24);
					if (sprites[idx * 8 + 4] != 2
					 && (hit6 > 0 || hitTestFlag(bx - 4, by - 18, 8, 16, true) && (accelX < 180 || accelY < 360))) {
						score += 500;
						sprites[idx * 8 + 4] = 2;
						sprites[idx * 8 + 5] = 0;
					}
				}
				if (bx >= groundY - 8 && sprites[idx * 8 + 3] % 10 == 0 || bx <= 8 && sprites[idx * 8 + 3] % 10 == 1) {
					// turn around, keeping the tens digit
					int idx29 = sprites[idx * 8 + 3] / 10;
					sprites[idx * 8 + 3] %= 10;
					sprites[idx * 8 + 3] = (sprites[idx * 8 + 3] + 1) % 2;
					sprites[idx * 8 + 3] += idx29 * 10;
				}
				break;

			case 17:
				// Turns at screen x 24 and 216. While patrolling it moves 5 px a frame and drops a
				// bomb when field 5 mod 60 is 13.
				if (bx <= 24) {
					sprites[idx * 8 + 3] = 0;
				} else if (bx >= 216) {
					sprites[idx * 8 + 3] = 1;
				}
				if (sprites[idx * 8 + 4] == 0) {
					sprites[idx * 8 + 1] += (1 - sprites[idx * 8 + 3] * 2) * 5;
					// About a 1-in-40 chance per frame to dive. It falls 16 px a frame to y 184
					// while drifting back 4 px, waits 20 frames, then rises to 72.
					if (Math.abs(random.nextInt()) % 40 == 23) {
						sprites[idx * 8 + 4] = 1;
					}
					if (sprites[idx * 8 + 5] % 60 == 13) {
						addSprite(10, wx, wy, 0, sprites[idx * 8 + 3], -16);
					}
				} else if (sprites[idx * 8 + 4] == 1) {
					sprites[idx * 8 + 1] += (sprites[idx * 8 + 3] * 2 - 1) * 4;
					sprites[idx * 8 + 2] += 16;
					if (sprites[idx * 8 + 2] >= 184) {
						sprites[idx * 8 + 2] = 184;
						sprites[idx * 8 + 4] = 2;
						sprites[idx * 8 + 5] = 0;
					}
				} else if (sprites[idx * 8 + 4] == 2) {
					if (sprites[idx * 8 + 5] >= 20) {
						sprites[idx * 8 + 4] = 3;
					}
				} else if (sprites[idx * 8 + 4] == 3) {
					sprites[idx * 8 + 2] -= 16;
					if (sprites[idx * 8 + 2] <= 72) {
						sprites[idx * 8 + 2] = 72;
						sprites[idx * 8 + 4] = 0;
					}
				}
				sprites[idx * 8 + 5]++;
				int idx30 = checkEffectHits(wx - 8, wy - 16, 16, 40, 0);
				int idx31 = collideSprites(bx - 8, by - 8, 16, 16);
				if (idx30 + idx31 > 0 || hitTestFlag(bx - 4, by - 8, 8, 16, true) && (accelX < 180 || accelY < 360)) {
					score += 2000;
					killCount++;
					addSprite(5, wx, wy, 0, 0, 0);
					removeSprite(idx);
				}
				break;

			case 22:
				// The ones digit of field 4 is the phase: 0 walks left to screen x 20, 1 drops, 2
				// walks right to 220, 3 drops. The tens digit counts drop frames, six frames of 4
				// px for 24 px per drop. After that the phase moves on and field 3 flips the bomb
				// direction.
				if (sprites[idx * 8 + 4] % 10 == 0) {
					sprites[idx * 8 + 1] -= 4;
					// bx is recomputed after the move so the clamp uses this frame's position.
					bx = sprites[idx * 8 + 1] - scrollX;
					if (bx <= 20) {
						sprites[idx * 8 + 1] = 20 + scrollX;
						sprites[idx * 8 + 4] = 1;
					}
				} else if (sprites[idx * 8 + 4] % 10 == 1) {
					sprites[idx * 8 + 2] += 4;
					sprites[idx * 8 + 4] += 10;
					if (sprites[idx * 8 + 4] / 10 == 6) {
						sprites[idx * 8 + 4] = 2;
						sprites[idx * 8 + 3] = 0;
					}
				} else if (sprites[idx * 8 + 4] % 10 == 2) {
					sprites[idx * 8 + 1] += 4;
					bx = sprites[idx * 8 + 1] - scrollX;
					if (bx >= 220) {
						sprites[idx * 8 + 1] = 220 + scrollX;
						sprites[idx * 8 + 4] = 3;
					}
				} else if (sprites[idx * 8 + 4] % 10 == 3) {
					sprites[idx * 8 + 2] += 4;
					sprites[idx * 8 + 4] += 10;
					if (sprites[idx * 8 + 4] / 10 == 6) {
						sprites[idx * 8 + 4] = 0;
						sprites[idx * 8 + 3] = 1;
					}
				}
				// Drops a type-10 bomb once every 40 frames, thrown in field 3's direction with
				// vertical speed -16.
				if (sprites[idx * 8 + 5] % 40 == 13) {
					addSprite(10, wx, wy - 20, 0, sprites[idx * 8 + 3], -16);
				}
				sprites[idx * 8 + 5]++;
				int idx32 = checkEffectHits(wx - 20, wy - 24, 40, 32, 0);
				int idx33 = collideSprites(bx - 20, by - 24, 40, 24);
				if (idx32 + idx33 > 0 || hitTestFlag(bx - 16, by - 24, 32, 24, true) && (accelX < 180 || accelY < 360)) {
					score += 4000;
					killCount++;
					addSprite(5, wx, wy - 16, 0, 0, 0);
					removeSprite(idx);
				}
				break;

			case 21:
				// Field 5 packs three values. The ones digit is the phase (0 active, 1 dying). The
				// tens digit marks a counted kill and also lengthens the hop period. Hundreds and
				// up count frames, at +100 per frame. Field 4 is the step added to x while active
				// and the hop counter while dying.
				if (sprites[idx * 8 + 5] % 10 == 0) {
					if (playerX <= bx) {
						sprites[idx * 8 + 3] = 1;
					} else {
						sprites[idx * 8 + 3] = 0;
					}
					sprites[idx * 8 + 1] += sprites[idx * 8 + 4];
					sprites[idx * 8 + 2] += 4;
					if (sprites[idx * 8 + 4] > 0) {
						// Past screenWidth + groundY the tile lookup is skipped, and -1 counts as
						// no floor.
						int idx34 = wx >= screenWidth + groundY ? -1 : getTileAt(wx, wy, 1);
						if (idx34 > 0 || wy >= 224) {
							// Landing turns it into a type-15 walker with hundreds digit 1, so
							// that walker adds to killCount when it dies.
							addSprite(15, wx, wy, 100 + sprites[idx * 8 + 3], 0, 0);
							removeSprite(idx);
							return;
						}
					}
					if (playerState < 5
					 && accelX == 180
					 && accelY == 360
					 && sprites[idx * 8 + 5] / 100 % 15 == 0) {
						// aimAngle plus 48, mod 64, picks one of 16 type-9 directions. Each band
						// is 4 steps wide and centred on a multiple of 4; 63, 0, 1 and 2 map to
						// direction 0.
						int idx35 = (aimAngle(bx, by - 16) + 48) % 64;
						if (idx35 > 2 && idx35 <= 6) {
							addSprite(9, wx + (1 - sprites[idx * 8 + 3] * 2) * 8, wy - 13, 1, 0, 0);
						} else if (idx35 > 6 && idx35 <= 10) {
							addSprite(9, wx + (1 - sprites[idx * 8 + 3] * 2) * 8, wy - 13, 2, 0, 0);
						} else if (idx35 > 10 && idx35 <= 14) {
							addSprite(9, wx + (1 - sprites[idx * 8 + 3] * 2) * 8, wy - 13, 3, 0, 0);
						} else if (idx35 > 14 && idx35 <= 18) {
							addSprite(9, wx + (1 - sprites[idx * 8 + 3] * 2) * 8, wy - 13, 4, 0, 0);
						} else if (idx35 > 18 && idx35 <= 22) {
							addSprite(9, wx + (1 - sprites[idx * 8 + 3] * 2) * 8, wy - 13, 5, 0, 0);
						} else if (idx35 > 22 && idx35 <= 26) {
							addSprite(9, wx + (1 - sprites[idx * 8 + 3] * 2) * 8, wy - 13, 6, 0, 0);
						} else if (idx35 > 26 && idx35 <= 30) {
							addSprite(9, wx + (1 - sprites[idx * 8 + 3] * 2) * 8, wy - 13, 7, 0, 0);
						} else if (idx35 > 30 && idx35 <= 34) {
							addSprite(9, wx + (1 - sprites[idx * 8 + 3] * 2) * 8, wy - 13, 8, 0, 0);
						} else if (idx35 > 34 && idx35 <= 38) {
							addSprite(9, wx + (1 - sprites[idx * 8 + 3] * 2) * 8, wy - 13, 9, 0, 0);
						} else if (idx35 > 38 && idx35 <= 42) {
							addSprite(9, wx + (1 - sprites[idx * 8 + 3] * 2) * 8, wy - 13, 10, 0, 0);
						} else if (idx35 > 42 && idx35 <= 46) {
							addSprite(9, wx + (1 - sprites[idx * 8 + 3] * 2) * 8, wy - 13, 11, 0, 0);
						} else if (idx35 > 46 && idx35 <= 50) {
							addSprite(9, wx + (1 - sprites[idx * 8 + 3] * 2) * 8, wy - 13, 12, 0, 0);
						} else if (idx35 > 50 && idx35 <= 54) {
							addSprite(9, wx + (1 - sprites[idx * 8 + 3] * 2) * 8, wy - 13, 13, 0, 0);
						} else if (idx35 > 54 && idx35 <= 58) {
							addSprite(9, wx + (1 - sprites[idx * 8 + 3] * 2) * 8, wy - 13, 14, 0, 0);
						} else if (idx35 > 58 && idx35 <= 62) {
							addSprite(9, wx + (1 - sprites[idx * 8 + 3] * 2) * 8, wy - 13, 15, 0, 0);
						} else if (idx35 > 62 || idx35 <= 2) {
							addSprite(9, wx + (1 - sprites[idx * 8 + 3] * 2) * 8, wy - 13, 0, 0, 0);
						}
					}
					// With tens digit 1 the period is 5, so field 4 grows by 4 (capped at 8)
					// whenever the frame count mod 5 is 3.
					if (sprites[idx * 8 + 5] / 100 % (4 + sprites[idx * 8 + 5] % 100 / 10) == 3) {
						sprites[idx * 8 + 4] += 4;
						if (sprites[idx * 8 + 4] > 8) {
							sprites[idx * 8 + 4] = 8;
						}
					}
					sprites[idx * 8 + 5] += 100;
				} else if (sprites[idx * 8 + 5] % 10 == 1) {
					if (sprites[idx * 8 + 4] <= 3) {
						if (sprites[idx * 8 + 4] < 2) {
							sprites[idx * 8 + 2] -= 8;
						}
					} else {
						sprites[idx * 8 + 2] += 8;
						if (sprites[idx * 8 + 4] > 7) {
							removeSprite(idx);
							return;
						}
					}
					sprites[idx * 8 + 4]++;
				}
				if (sprites[idx * 8 + 5] % 10 == 0) {
					int hit7 = checkEffectHits(wx - 8, wy - 31, 16, 32, 0) + collideSprites(bx - 8, by - 24, 16, 24);
					if (hit7 > 0 || hitTestFlag(bx - 4, by - 18, 8, 16, true) && (accelX < 180 || accelY < 360)) {
						score += 3000;
						sprites[idx * 8 + 4] = 0;
						if (sprites[idx * 8 + 5] % 100 / 10 == 1) {
							killCount++;
						}
						// Setting 1 switches to the dying phase (ones digit 1) and clears both the
						// frame count and the tens digit. The tens check above has to run first.
						// Field 4 was just zeroed so it can count the death hop.
						sprites[idx * 8 + 5] = 1;
					}
				}
				break;
		}
	}
}
