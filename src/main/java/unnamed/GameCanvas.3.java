package unnamed;

import QQForum.InfoListener;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.media.PlayerListener;

final class GameCanvas extends FullCanvas implements Runnable,PlayerListener, InfoListener{
	static int state;
	//周期动画用计时
	static int animFrame;
	//场景滚动数据
	static int scrollX;
	//每个对象占8个int：类型、x、y以及参数
	private static int[] mapdata = new int[480];
	static int stage;

	/**
	 * Draws object curZ from mapdata. curZ is the object index: its eight ints start at curZ*8, so
	 * the 480-int array holds objects 0 to 59.
	 */
	private void drawSprite(int curZ) {
		// Only x is shifted by scrollX. y is used as stored, so every band test on curY below is
		// in unscrolled map units.
		int curX = mapdata[1+curZ*8] - scrollX;
		int curY = mapdata[2+curZ*8];
		int type = mapdata[curZ*8];
		int u = 0;
		int v = 0;
		int width = 0;
		int height = 0;
		int ox = 0;
		int oy = 0;
		// shadow is never changed in this method, so every oy = shadow - n works out to just -n.
		int shadow = 0;
		int layer = 0;
		// Each case fills in the piece parameters for the single draw at the end. A case that
		// returns draws nothing more, though pieces it already drew stay drawn.
		switch(type) {
			case 0: {
				layer = 5;
				ox = -44;
				oy = shadow - 8;
				width = 56;
				height = 16;
				u = 0;
				v = 0;
				// Type 0 draws its first two pieces directly and leaves the third for the final
				// call. All three use the same curX and curY.
				drawSprite(layer ,curX+ox, curY+oy, width, height, u, v);

				layer = 5;
				ox = -44;
				oy = shadow - 16;
				width = 48;
				height = 8;
				u = 0;
				// animFrame % 4 * 8 cycles v through 16, 24, 32 and 40.
				v = 16 + animFrame % 4 * 8;
				drawSprite(layer ,curX+ox, curY+oy, width, height, u, v);

				layer = 5;
				ox = 12;
				oy = shadow - 16;
				width = 8;
				height = 16;
				u = 48;
				v = 16 + animFrame % 2 * 16;
				break;
			}
			case 1: {
				// The frame is picked by y band, with bands growing downward. Anything below 60
				// takes the first branch, including negative values. Only y above 224 returns.
				if(curY < 60) {
					layer = 5;
					ox = -4;
					oy = shadow - 8;
					width = 8;
					height = 8;
					u = 56;
					v = 40;
				} else if(curY >= 60 && curY < 92) {
					layer = 5;
					ox = -8;
					oy = shadow - 24;
					width = 16;
					height = 24;
					u = 48;
					v = 48;
				} else if(curY >= 92 && curY < 124) {
					layer = 5;
					ox = -8;
					oy = shadow - 32;
					width = 16;
					height = 32;
					u = 64;
					v = 40;
				} else if(curY >= 124 && curY < 148) {
					layer = 5;
					ox = -12;
					oy = shadow - 40;
					width = 24;
					height = 40;
					u = 56;
					v = 0;
				} else if(curY >= 148 && curY < 172) {
					layer = 5;
					ox = -16;
					oy = shadow - 56;
					width = 32;
					height = 56;
					u = 48;
					v = 72;
				} else if(curY >= 172 && curY < 224) {
					layer = 5;
					ox = -24;
					oy = shadow - 80;
					width = 48;
					height = 80;
					u = 0;
					v = 48;
				} else if(curY == 224) {
					layer = 7;
					ox = -8;
					oy = shadow - 31;
					width = 16;
					height = 32;
					u = 16 + mapdata[3+curZ*8] * 32;
					v = 0;
				} else {
					return ;
				}
				break;
			}
			case 2: {
				// These tests use the scrolled curX, so the chosen frame changes as the view
				// scrolls. Order matters, because the curX < 192 branch catches everything left of
				// 192 that the first test missed.
				if(curX < 168 && curY == 232) {
					layer = 7;
					ox = -8;
					oy = shadow - 31;
					width = 16;
					height = 32;
					u = 16 + mapdata[3+curZ*8] % 3 * 32;
					v = 0;
				} else if(curX < 192) {
					layer = 7;
					ox = -12;
					oy = shadow - 23;
					width = 24;
					height = 24;
					u = 200;
					v = 96;
				} else if(curY > 128 && curX == 192) {
					layer = 7;
					ox = -8;
					oy = shadow - 39;
					width = 16;
					height = 40;
					u = 0;
					v = 40 * (mapdata[3+curZ*8] % 2);
				} else if(curY == 128) {
					layer = 7;
					ox = -12;
					oy = shadow - 23;
					width = 24;
					height = 24;
					u = 200;
					v = 96;
				} else if(curY < 128 && curX < 216) {
					layer = 7;
					ox = -12;
					oy = shadow - 31;
					width = 24;
					height = 32;
					u = 176;
					v = 96;
				} else if(curX < 252) {
					layer = 7;
					ox = -12;
					oy = shadow - 23;
					width = 24;
					height = 24;
					u = 200;
					v = 96;
				} else {
					return ;
				}
				break;
			}
			case 3: {
				u = 0;
				v = 0;
				// A y below 168 reaches the final else and draws nothing.
				if(curY >= 168 && curY < 176) {
					layer = 9;
					ox = -4;
					oy = shadow - 6;
					width = 8;
					height = 8;
					// The param / 2 % 2 pattern switches frames every two counts. Counts 0 and 1
					// give u = 32, and counts 2 and 3 give u = 40.
					u = 32 + (mapdata[3+curZ*8] / 2 % 2 * 8);
					v = 0x100;
				} else if(curY >= 176 && curY < 188) {
					layer = 9;
					ox = -4;
					oy = shadow - 14;
					width = 8;
					height = 16;
					u = 32 + (mapdata[3+curZ*8] / 2 % 2 * 8);
					v = 0x100 + 8;
				} else if(curY >= 188 && curY < 200) {
					layer = 9;
					ox = -8;
					oy = shadow - 14;
					width = 16;
					height = 16;
					u = 192 + (mapdata[3+curZ*8] / 2 % 2 * 16);
					v = 216;
				} else if(curY >= 200 && curY < 208) {
					layer = 9;
					ox = -8;
					oy = shadow - 22;
					width = 16;
					height = 24;
					u = 0;
					v = mapdata[3+curZ*8] / 2 % 2 * 24;
				} else if(curY >= 208 && curY < 216) {
					layer = 9;
					ox = -8;
					oy = shadow - 30;
					width = 16;
					height = 32;
					u = 0;
					v = 48 + (mapdata[3+curZ*8] / 2 % 2 * 32);
				} else if(curY >= 216 && curY < 224) {
					layer = 9;
					ox = -8;
					oy = shadow - 30;
					width = 16;
					height = 32;
					u = 0;
					v = 112 + (mapdata[3+curZ*8] / 2 % 2 * 32);
				} else if(curY >= 224) {
					layer = 9;
					ox = -16;
					oy = shadow - 38;
					width = 32;
					height = 40;
					u = 192;
					v = 176;
				} else {
					return ;
				}
				break;
			}					
			case 4: {
				// These panels are drawn at fixed coordinates that ignore curX, curY and scrollX.
				// They are drawn before the count checks below, so they still show when the later
				// return skips the last piece.
				if(mapdata[3+curZ*8] < 141) {
					drawSprite(9, 40, 80, 192, 80, 0, 176);
				}

				if(mapdata[3+curZ*8] >= 69 && mapdata[3+curZ*8] < 87) {
					drawSprite(9, 96, 80, 64, 80, 256, 0);
				} else if(mapdata[3+curZ*8] >= 87 && mapdata[3+curZ*8] < 105) {
					drawSprite(9, 96, 80, 64, 80, 256, 80);
				} else if(mapdata[3+curZ*8] >= 105 && mapdata[3+curZ*8] < 123) {
					drawSprite(9, 96, 80, 64, 80, 320, 0);
				} else if(mapdata[3+curZ*8] >= 123 && mapdata[3+curZ*8] < 132) {
					drawSprite(9, 96, 80, 64, 80, 320, 80);
				} else if(mapdata[3+curZ*8] >= 132 && mapdata[3+curZ*8] < 141) {
					drawSprite(9, 32, 80, 128, 80, 256, 160);
				}

				// The final piece needs a count of at least 30. Below that only the fixed panels
				// above are drawn.
				if(mapdata[3+curZ*8] >= 30 && mapdata[3+curZ*8] < 33) {
					layer = 9;
					ox = -8;
					oy = shadow - 32;
					width = 16;
					height = 16;
					u = 32;
					v = 0x100 + 24;
				} else if(mapdata[3+curZ*8] >= 33 && mapdata[3+curZ*8] < 36) {
					layer = 9;
					ox = -16;
					oy = shadow - 32;
					width = 32;
					height = 24;
					u = 224;
					v = 216;
				} else if(mapdata[3+curZ*8] >= 36 && mapdata[3+curZ*8] < 39) {
					layer = 9;
					ox = -24;
					oy = shadow - 44;
					width = 48;
					height = 48;
					u = 96;
					v = 0x100;
				} else if(mapdata[3+curZ*8] >= 39 && mapdata[3+curZ*8] < 42) {
					layer = 9;
					ox = -24;
					oy = shadow - 44;
					width = 48;
					height = 48;
					u = 144;
					v = 0x100;
				} else if(mapdata[3+curZ*8] >= 42){
					layer = 9;
					ox = -32;
					oy = shadow - 60;
					width = 64;
					height = 64;
					// This loops three frames, each held for 3 counts. Counts 42 to 44 give u =
					// 192, 45 to 47 give 256, 48 to 50 give 320, and 51 gives 192 again.
					u = 192 + ((mapdata[3+curZ*8] - 30 - 12) / 3 % 3) * 64;
					v = 240;
				} else {
					return ;
				}
				break;
			}
			case 5: {
				layer = 7;
				ox = -8;
				oy = shadow - 8;
				width = 16;
				height = 16;
				u = 272;
				v = 96 + ((mapdata[3+curZ*8] / 2) % 2) * 16;
				break;
			}
			case 6: {
				layer = 7;
				// All five variants use the same 16x16 image and shift it by 8 px: centre, up,
				// left, down, then right. A negative count gives a negative Java remainder, which
				// falls through to the return.
				if(mapdata[3+curZ*8] % 5 == 0) {
					ox = -8;
					oy = shadow - 8;
					width = 16;
					height = 16;
					u = 272;
					v = 112;
				} else if(mapdata[3+curZ*8] % 5 == 1) {
					ox = -8;
					oy = shadow - 16;
					width = 16;
					height = 16;
					u = 272;
					v = 112;
				} else if(mapdata[3+curZ*8] % 5 == 2) {
					ox = -16;
					oy = shadow - 8;
					width = 16;
					height = 16;
					u = 272;
					v = 112;
				} else if(mapdata[3+curZ*8] % 5 == 3) {
					ox = -8;
					oy = shadow;
					width = 16;
					height = 16;
					u = 272;
					v = 112;
				} else if(mapdata[3+curZ*8] % 5 == 4) {
					ox = 0;
					oy = shadow - 8;
					width = 16;
					height = 16;
					u = 272;
					v = 112;
				} else {
					return ;
				}
				break;
			}
			case 7: {
				// A negative count pins the small frame. Otherwise the size switches every two
				// counts; for example, count 2 gives a 32x32 piece at ox -16, u 264, v 64.
				if(mapdata[3+curZ*8] < 0) {
					layer = 7;
					ox = -8;
					oy = shadow - 8;
					width = 16;
					height = 16;
					u = 272;
					v = 96;
				} else {
					layer = 7;
					ox = -8 - ((mapdata[3+curZ*8] / 2 % 2) * 8);
					oy = shadow - 8 - ((mapdata[3+curZ*8] / 2 % 2) * 8);
					width = 16 + ((mapdata[3+curZ*8] / 2 % 2) * 16);
					height = 16 + ((mapdata[3+curZ*8] / 2 % 2) * 16);
					u = 272 - ((mapdata[3+curZ*8] / 2 % 2) * 8);
					v = 112 - ((mapdata[3+curZ*8] / 2 % 2) * 48);
				}
				break;
			}
			case 8: {
				if(mapdata[3+curZ*8] == 0) {
					layer = 7;
					ox = -16;
					oy = shadow - 8;
					width = 32;
					height = 16;
					u = 224;
					v = 112;
				} else if(mapdata[3+curZ*8] == 1) {
					layer = 7;
					ox = -4;
					oy = shadow - 4;
					width = 8;
					height = 8;
					u = 296;
					v = 64;
				} else if(mapdata[3+curZ*8] == 2) {
					layer = 7;
					ox = -8;
					oy = shadow - 4;
					width = 16;
					height = 8;
					u = 256;
					v = 96;
				} else if(mapdata[3+curZ*8] == 3) {
					layer = 7;
					ox = -8;
					oy = shadow - 8;
					width = 16;
					height = 16;
					u = 288;
					v = 96 + (animFrame % 2) * 16;
				} else {
					return ;
				}
				break;
			}
			case 9: {
				layer = 7;
				ox = -4;
				oy = shadow - 4;
				width = 8;
				height = 8;
				u = 216;
				v = 120;
				break;
			}
			case 10: {
				layer = 7;
				ox = -4;
				oy = shadow - 4;
				width = 8;
				height = 8;
				u = 296;
				v = 64;
				break;
			}
			case 11: {
				layer = 7;
				ox = -8;
				oy = shadow - 4;
				width = 16;
				height = 8;
				u = 256;
				// This case reads slot 5, not slot 3, to choose the row.
				v = 104 + mapdata[5+curZ*8] * 8;
				break;
			}
			case 12: {
				if(mapdata[4+curZ*8] == 0) {
					layer = 13;
					ox = -8;
					oy = shadow - 31;
					width = 16;
					height = 32;
					u = mapdata[5+curZ*8] % 3 * 16;
					v = mapdata[3+curZ*8] % 10 * 32;
				} else if(mapdata[4+curZ*8] == 1) {
					layer = 13;
					ox = -8;
					oy = shadow - 31;
					width = 16;
					height = 32;
					u = 16;
					v = (mapdata[3+curZ*8] % 10) * 32;
				} else if(mapdata[4+curZ*8] == 2) {
					layer = 13;
					// The horizontal offset grows 8 px per row index, so row 2 sits at ox -24.
					ox = -8 - ((mapdata[3+curZ*8] % 10) * 8);
					oy = shadow - 31;
					width = 24;
					height = 32;
					u = 48;
					v = (mapdata[3+curZ*8] % 10) * 32;
				} else {
					return ;
				}
				break;
			}
			case 13: {
				if(mapdata[4+curZ*8] == 0) {
					layer = 13;
					ox = -8;
					oy = shadow - 31;
					width = 16;
					height = 32;
					u = 72 + mapdata[5+curZ*8] % 3 * 16;
					v = mapdata[3+curZ*8] % 10 * 32;
				} else if(mapdata[4+curZ*8] == 1) {
					layer = 13;
					ox = -8;
					oy = shadow - 31;
					width = 16;
					height = 32;
					u = 88;
					v = (mapdata[3+curZ*8] % 10) * 32;
				} else if(mapdata[4+curZ*8] == 2) {
					layer = 13;
					ox = -8 - ((mapdata[3+curZ*8] % 10) * 8);
					oy = shadow - 31;
					width = 24;
					height = 32;
					u = 120;
					v = (mapdata[3+curZ*8] % 10) * 32;
				} else if(mapdata[4+curZ*8] == 3) {
					layer = 13;
					ox = -8 - ((mapdata[3+curZ*8] % 10) * 16);
					oy = shadow - 31;
					width = 32;
					height = 32;
					u = 144;
					v = (mapdata[3+curZ*8] % 10) * 32;
				} else {
					return ;
				}
				break;
			}
			case 14: {
				// The three-way variants apply only when slot 5 is 40 or more. Below that a fixed
				// 32x16 piece is drawn whatever slot 4 holds.
				if (mapdata[5+curZ*8] >= 40) {
					if(mapdata[4+curZ*8] == 0) {
						layer = 7;
						ox = -8;
						oy = shadow - 31;
						width = 16;
						height = 32;
						u = 32 + mapdata[5+curZ*8] % 3 * 32;
						v = 32;
					} else if(mapdata[4+curZ*8] == 1) {
						layer = 7;
						ox = -8;
						oy = shadow - 31;
						width = 16;
						height = 32;
						u = 32;
						v = 32;
					} else if(mapdata[4+curZ*8] == 2) {
						layer = 7;
						ox = -16;
						oy = shadow - 31;
						width = 24;
						height = 32;
						u = 280;
						v = 32;
					} else {
						return ;
					}
				} else {
					layer = 7;
					ox = -16;
					oy = shadow - 16;
					width = 32;
					height = 16;
					u = 144;
					v = 112;
				}
				break;
			}
			case 15: {
				if(mapdata[4+curZ*8] == 0) {
					layer = 13;
					ox = -8;
					oy = shadow - 31;
					width = 16;
					height = 32;
					u = mapdata[5+curZ*8] % 3 * 16;
					v = 64 + (mapdata[3+curZ*8] % 10) * 32;
				} else if(mapdata[4+curZ*8] == 1) {
					layer = 13;
					ox = -8;
					oy = shadow - 31;
					width = 16;
					height = 32;
					u = 16;
					v = 64 + (mapdata[3+curZ*8] % 10) * 32;
				} else if(mapdata[4+curZ*8] == 2) {
					layer = 13;
					ox = -8 - (mapdata[3+curZ*8] % 10) * 8;
					oy = shadow - 31;
					width = 24;
					height = 32;
					u = 48;
					v = 64 + (mapdata[3+curZ*8] % 10) * 32;
				} else if(mapdata[4+curZ*8] == 3) {
					layer = 13;
					ox = -8;
					oy = shadow - 31;
					width = 16;
					height = 32;
					u = 96;
					v = 64 + (mapdata[5+curZ*8] % 2) * 32;
				} else if(mapdata[4+curZ*8] == 4) {
					layer = 13;
					ox = -12;
					oy = shadow - 31;
					width = 24;
					height = 32;
					u = 72;
					v = 64 + (mapdata[3+curZ*8] % 10) * 32;
				} else {
					return ;
				}
				break;
			}
			case 16: {
				layer = 12;
				ox = -8;
				oy = shadow - 16;
				width = 16;
				height = 16;
				u = 48 + mapdata[3+curZ*8] *16;
				v = 160;
				break;
			}
			case 17: {
				layer = 13;
				// A value of 0 gives ox -24 and v 64. A value of 1 gives ox -8 and v 96.
				ox = -8  - (1 - mapdata[3+curZ*8]) * 16;
				oy = shadow - 16;
				width = 32;
				height = 32;
				u = 112 + (mapdata[5+curZ*8] % 2) * 32;
				v = 64 + mapdata[3+curZ*8] * 32;
				break;
			}
			case 18: {
				if(mapdata[4+curZ*8] == 0) {
					layer = 13;
					ox = -16;
					oy = shadow - 16;
					width = 32;
					height = 16;
					// slot 5 % 3 walks a 2x2 grid: 0 gives (112, 64), 1 gives (144, 64), and 2
					// gives (112, 96). The row then moves down by 16 per slot-3 value.
					u = 112 + (mapdata[5+curZ*8] % 3 % 2) * 32;
					v = 64 + (mapdata[5+curZ*8] % 3 / 2) * 32 + mapdata[3+curZ*8] * 16;
				} else if(mapdata[4+curZ*8] == 1) {
					layer = 13;
					ox = -16;
					oy = shadow - 16;
					width = 32;
					height = 16;
					u = 144;
					v = 96 + mapdata[3+curZ*8] * 16;
				} else {
					return;
				}
				break;
			}
			case 19: {
				if(mapdata[4+curZ*8] == 0) {
					layer = 13;
					ox = -8;
					oy = shadow - 16;
					width = 16;
					height = 16;
					u = 160;
					v = 144 + mapdata[3+curZ*8] * 16;
				} else if(mapdata[4+curZ*8] == 1) {
					layer = 13;
					ox = -8 - (mapdata[3+curZ*8] * 8);
					oy = shadow - 31;
					width = 24;
					height = 32;
					u = 48;
					v = mapdata[3+curZ*8] * 32;
				} else {
					return;
				}
				break;
			}
			case 20: {
				layer = 13;
				ox = -4;
				oy = shadow - 4;
				width = 8;
				height = 8;
				u = 160;
				v = 128;
				break;
			}
			case 21: {
				if (mapdata[5+curZ*8] % 10 == 0) {
					// The extra piece is placed from curX and curY directly rather than through
					// ox/oy. It is drawn before the main piece.
					drawSprite(13, curX - 24, curY - 79, 48, 48, 112, 64);
					layer = 13;
					ox = -8;
					oy = shadow - 31;
					width = 16;
					height = 32;
					u = 160;
					v = (mapdata[3+curZ*8] * 32) + 64;
				} else if(mapdata[5+curZ*8] % 10 == 1) {
					layer = 13;
					ox = -8 - (mapdata[3+curZ*8] * 8);
					oy = shadow - 31;
					width = 24;
					height = 32;
					u = 48;
					v = mapdata[3+curZ*8] * 32 + 64;
				} else {
					return;
				}
				break;
			}
			case 22: {
				// slot 4 % 10 selects the variant. For variants 1 and 3, slot 4 / 10 above 3 swaps
				// their two layouts, so each mirrors the other.
				if (mapdata[4+curZ*8] % 10 == 0) {
					drawSprite(13, curX - 20, curY - 32, 48, 8, 64, 128 + mapdata[5+curZ*8] % 4 * 8);
					layer = 13;
					ox = -20;
					oy = shadow - 24;
					width = 40;
					height = 24;
					u = 0;
					v = 152;
				} else if (mapdata[4+curZ*8] % 10 == 1) {
					if (mapdata[4+curZ*8] / 10 <= 3) {
						drawSprite(13, curX - 17, curY - 32, 48, 8, 112, 144 + mapdata[5+curZ*8] % 4 * 8);
						layer = 13;
						ox = -12;
						oy = shadow - 24;
						width = 24;
						height = 24;
						u = 40;
						v = 152;
					} else {
						drawSprite(13, curX - 31, curY - 32, 48, 8, 112, 112 + mapdata[5+curZ*8] % 4 * 8);
						layer = 13;
						ox = -12;
						oy = shadow - 24;
						width = 24;
						height = 24;
						u = 40;
						v = 128;
					}
				} else if (mapdata[4+curZ*8] % 10 == 2) {
					drawSprite(13, curX - 30, curY - 32, 48, 8, 64, 128 + mapdata[5+curZ*8] % 4 * 8);
					layer = 13;
					ox = -20;
					oy = shadow - 24;
					width = 40;
					height = 24;
					u = 0;
					v = 128;
				} else if (mapdata[4+curZ*8] % 10 == 3) {
					if (mapdata[4+curZ*8] / 10 <= 3) {
						drawSprite(13, curX - 31, curY - 32, 48, 8, 112, 112 + mapdata[5+curZ*8] % 4 * 8);
						layer = 13;
						ox = -12;
						oy = shadow - 24;
						width = 24;
						height = 24;
						u = 40;
						v = 128;
					} else {
						drawSprite(13, curX - 17, curY - 32, 48, 8, 112, 144 + mapdata[5+curZ*8] % 4 * 8);
						layer = 13;
						ox = -12;
						oy = shadow - 24;
						width = 24;
						height = 24;
						u = 40;
						v = 152;
					}
				} else {
					return;
				}
				break;
			}
			case 23:{
				layer = 13;
				ox = -4;
				oy = shadow - 8;
				width = 8;
				height = 16;
				// Values start at 1, which maps to u = 112. A value of 0 would land 8 px to the
				// left, at 104.
				u = 112 + ((mapdata[3+curZ*8] - 1) * 8);
				v = 64;
				break;
			}
			case 24:{
				if (mapdata[4+curZ*8] == 0) {
					layer = 13;
					ox = -8;
					oy = shadow - 8;
					width = 16;
					height  = 16;
					u = 112;
					v = 80;
				} else if (mapdata[4+curZ*8] == 1) {
					layer = 13;
					ox = -8;
					oy = shadow - 8;
					width = 16;
					height = 16;
					u = 128;
					v = 80;
				} else {
					layer = 13;
					ox = -8;
					oy = shadow - 8;
					width = 16;
					height  = 16;
					u = 144;
					v = 80;
				}				
				break;
			}
			// Unknown types draw nothing.
			default:{
				return;
			}	
		}
		
		// All cases that reach this line draw here with the parameters set above. Type 0 draws its
		// third piece at this point.
		drawSprite(layer, curX + ox, curY + oy, width, height, u, v);
	}

}
