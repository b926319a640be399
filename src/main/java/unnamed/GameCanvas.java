package unnamed;

import QQForum.InfoListener;
import QQForum.QQForum_2;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen game canvas. Nearly all game state is static, so only one game can run at a time.
 */
final class GameCanvas extends FullCanvas implements Runnable, PlayerListener, InfoListener {

    private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static long frameTime;
    private static boolean initialized = true;
    private static boolean loaded = true;

    private static Graphics screenGraphics;
    static int screenWidth;
    static int screenHeight;
    private static int offsetX;
    private static int offsetY;
    private static boolean paused = false;
    private static boolean resumePending = false;

    private static Image[] images = new Image[14];
    private static Random random;
    private static int score;
    private static int hiScore;
    private static int gameState;
    private static int frameCounter;

    private static int level = 1;

    private static boolean bossAlive = false;

    private static int ammoLimit = 6;
    private static int lastKey = -1;
    private static int fireDelay = 5;
    private static boolean hasShield;
    private static int possFlag;
    static int animFrame;
    private static boolean canFire;
    private static boolean gameOver;
    private static int deathTimer;
    private static int bossStage;
    private static int lives = 1;
    static int stageIndex;
    private static int weaponMode;
    private static boolean fireHeld;
    private static int bonus;
    private static int playerX;
    private static int playerY;
    private static int playerState;
    private static int facing;
    private static int attackPhase;
    private static int bonusTimer;
    private static int effectTimer;
    private static int ammo;
    private static int lastEnemyType;
    private static int accelX;
    private static int delayTimer;
    private static int accelY;
    private static boolean active;
    private static int bombs;
    private static boolean hit;
    private static boolean actionPressed;
    private static boolean actionHeld;
    private static boolean firePressed;
    private static boolean actionPressed2;
    private static int scrollOffset = 0;
    private static int dirMask;
    private static int keysNow;

    static int levelCount;
    static int scrollX;

    private static byte[] levelData;
    private static byte[] spriteData;
    private static int enemyIndex;
    private static int[] enemyTable;
    // One effect slot of six shorts: active flag, x, y, type, direction/state, counter.
    private static short[] effects = new short[6];
    private static int cycleTick;

    private static int[] pixelBuffer = new int[480];
    private static int bufferIndex = 0;
    private static int bufferX;
    private static int bufferY;
    private static int bufferWidth;

    private static short[] sinTable = {0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98};
    private static int[] cosTable = {0, 16, 16, 16, 16, 16, 16, 16, 0, 8, 11, 12, 13, 13, 14, 14, 0, 4, 8, 10, 11, 12, 12, 13, 0, 3, 5, 8, 9, 10, 11, 11, 0, 2, 4, 6, 8, 9, 10, 10, 0, 2, 3, 5, 6, 8, 8, 9, 0, 1, 3, 4, 5, 7, 8, 8, 0, 1, 2, 4, 5, 6, 7, 8};

    private static int spawnTimer;
    private static int spawnCursor;

    private static Player music;
    private static int currentTrack;
    private static int pendingTrack;
    private static boolean soundEnabled = true;

    private static short[] levelSpeeds = {0x09, 0x0a, 0x09, 0x0a, 0x09, 0x0b};
    private static short[] levelPairTable = {0x0e, 0x0f, 0x0e, 0x0f, 0x0e, 0x10};
    private static int[] enemySpawnTable = {0x1408, 14, 0, 5160, 13, 1, 5208, 13, 1, 5216, 12, 41, 5272, 13, 1, 5304, 14, 0, 5352, 13, 1};

    static int cursorX;
    static int bestScore;
    static int[] levelIndex;
    static byte[][] entryCache;
    static byte[] archiveData;
    ListCursor cursorPlayer;
    HelpScreen dataPage;
    SoundPlayer infoPage;

    boolean[] purchaseFlags = {false, false, false, false, false, false, false};
    int[] purchaseTimeouts = {3000, 1000, 1000, 1000, 1000, 2000, 1000};
    int purchaseTimer = 0;
    boolean[] collected = {false, false, false, false};
    int idleTimer = 0;
    int fireTimer = 0;
    int dodgeCount = 0;
    int shotTimer = 0;
    int selectedItem = -1;
    boolean[] purchaseConfirmed = {false, false, false, false, false, false, false};
    int menuIndex = 0;
    int menuState = 2;
    int menuScroll = 0;
    boolean menuOpen = false;
    Image[] buttonImages;
    Image bgImage;
    int fontHeight = GameCanvas.font.getHeight();
    int charWidth = GameCanvas.font.stringWidth("\u6211");
    int textLines;
    int textScroll;
    byte continues = 0;
    boolean[] purchased = new boolean[]{false, false, false, false};
    int continueCount = 0;
    boolean confirmShown = false;
    /**
     * Copied once at construction, so later changes to screenWidth don't reach it.
     */
    int viewWidth = GameCanvas.screenWidth;
    boolean paymentPending = false;
    boolean paymentDone = false;
    boolean paymentFailed = false;
    String[][] smsOptions = {{"4", "1", "01", "01", "01", "1",
            "\u662f\u5426\u5f00\u542f\u6b63\u7248\u6fc0\u6d3b\uff0c\u8d2d\u4e70\u540e\u5c06\u5f00\u542f\u540e\u7eed\u6240\u6709\u5173\u5361\uff0c\u5e76\u989d\u5916\u8d60\u90011\u6761\u547d\uff01\uff01\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c4\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002"},
            {"2", "1", "02", "02", "02", "0",
            "\u4f60\u60f3\u7eed\u5173\u5417\uff1f\u7eed\u5173\u5373\u989d\u5916\u8d60\u90011\u6761\u547d\uff01\uff01\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002"},
            {"2", "1", "10", "03", "03", "0",
            "\u60f3\u8ba9\u4e3b\u89d2\u81ea\u52a8\u4f7f\u7528\u519b\u5200\u5417\uff1f\u8d2d\u4e70\u5373\u989d\u5916\u8d60\u90011\u6761\u547d\uff01\uff01\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002"},
            {"2", "1", "12", "03", "04", "0",
            "\u60f3\u5728\u83b7\u5f97\u6b66\u5668\u65f6\u62e5\u6709\u53cc\u500d\u5f39\u836f\u5417\uff1f\u8d2d\u4e70\u5373\u989d\u5916\u8d60\u90011\u6761\u547d\uff01\uff01\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002"},
            {"2", "1", "07", "03", "05", "0",
            "\u60f3\u5c06\u521d\u59cb\u547d\u6570\u8c03\u62109\u6761\u5417\uff1f\u8d2d\u4e70\u5373\u989d\u5916\u8d60\u90011\u6761\u547d\uff01\uff01\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002"},
            {"2", "1", "10", "03", "06", "0",
            "\u60f3\u5f00\u542f30\u79d2\u65e0\u654c\u5417\uff1f\u8d2d\u4e70\u5373\u989d\u5916\u8d60\u90011\u6761\u547d\uff01\uff01\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002"},
            {"2", "2", "01", "01", "01", "1",
            "\u662f\u5426\u5f00\u542f\u6b63\u7248\u6fc0\u6d3b\uff0c\u8d2d\u4e70\u540e\u5c06\u5f00\u542f\u540e\u7eed\u6240\u6709\u5173\u5361\uff0c\u5e76\u989d\u5916\u8d60\u90011\u6761\u547d\uff01\uff01\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u90012\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002"}};
    int smsIndex;
    Image shopImage;
    int shopIndex;
    String[] shopTitles = {"\u5546\u5e97", "(\u5df2\u8d2d\u4e70)"};
    String[] shopItems = {"\u81ea\u52a8\u4f7f\u7528\u519b\u5200", "\u53cc\u500d\u5f39\u836f", "\u521d\u59cb9\u6761\u547d",
            "\u5f00\u542f\u65e0\u654c30\u79d2"};
    QQForum_2 forum;
    ForumHandler forumHandler;
    static Image hudImage;
    byte[] dataBuffer;
    byte[] tempBuffer;
    byte[][] musicTracks = new byte[0x11][];
    static Image bgImage2;
    static Image levelBgImage;
    static long timerStart;
    static int elapsedFrames;
    static boolean loadingDone = false;
    Image bufferImage;
    Graphics bufferGraphics;
    Overlay overlay;
    int buyPending = 0;
    static int loadProgress;


    // Draws a number right-aligned with 7-pixel digits from image 11.
    private static void drawNumber(int digit, int x, int y, int maxLen) {
        int power = 0;
        int remaining = 0;

        try {
            // Entry n is 10^n for n of 1 and up. Entry 0 is never a divisor because place 0 uses
            // digit % 10.
            int[] tens = new int[]{0x0000, 0x000a, 0x0064, 0x03e8, 0x2710, 0x186a0, 0xf4240, 0x989680, 0x5f5e100};
            if (digit < 0) {
                digit = 0;
            }

            int i = 0;
            int firstDigit = 0;
            for (i = maxLen - 1; i >= 0; i--) {
                power = 0;
                if (i == 0) {
                    power = digit % 10;
                } else {
                    // Place i is (digit mod 10^(i+1)) / 10^i, so places above maxLen are dropped:
                    // 12345 with maxLen 4 shows 2345. Because tens[i + 1] is read, maxLen must be
                    // at most 8.
                    remaining = digit % tens[i + 1];
                    power = remaining / tens[i];
                }

                // Leading zeros are skipped unless maxLen is 2 or less, and once a digit is drawn
                // every lower place is drawn too. For example, 305 with maxLen 4 shows " 305", and
                // 7 with maxLen 2 shows "07".
                if (power == 0 && maxLen <= 2 || power != 0 || i == 0 || firstDigit == 1) {
                    firstDigit = 1;
                    // The clip is one 7x7 cell, and place i lands 7*(maxLen-1-i) px right of x.
                    screenGraphics.setClip(offsetX + x + 7 * (maxLen - 1) - 7 * i, offsetY + y, 7, 7);
                    // Image 11 holds digit glyphs 7 px apart. Shifting it left by 7*power lines
                    // glyph "power" up with the one-cell clip. Anchor 0x14 is TOP|LEFT.
                    screenGraphics.drawImage(images[11], offsetX + x + 7 * (maxLen - 1) - 7 * i - 7 * power, offsetY + y, 0x0014);
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Copies a w×h window whose sheet origin is (drawX, drawY) to screen position (srcX, srcY). In
     * states 9 and 7 the horizontal offset is cancelled, and unloaded images are skipped.
     */
    private static void drawSprite(int sprite, int srcX, int srcY, int w, int h, int drawX, int drawY) {
        int dx = 0;

        if (gameState == 9 || gameState == 7) {
            dx = -offsetX;
        }

        if (images[sprite] == null) {
            return;
        }

        screenGraphics.setClip(srcX + offsetX + dx, srcY + offsetY, w, h);
        screenGraphics.drawImage(images[sprite], srcX + offsetX - drawX + dx, srcY + offsetY - drawY, 20);
    }

    /**
     * Same as drawSprite but without the null check or the state-based shift, so images[sprite]
     * must already be loaded.
     */
    private static void drawSpriteUnclipped(int sprite, int srcX, int srcY, int w, int h, int drawX, int drawY) {
        screenGraphics.setClip(srcX + offsetX, srcY + offsetY, w, h);
        screenGraphics.drawImage(images[sprite], srcX + offsetX - drawX, srcY + offsetY - drawY, 20);
    }


    private static void fillRectAt(int color, int x, int y, int w, int h) {
        screenGraphics.setColor(color);
        // The clip is reset to the whole screen because the sprite helpers leave a small clip
        // behind.
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.fillRect(offsetX + x, offsetY + y, w, h);
    }

    private static void drawRectAt(int color, int x, int y, int w, int h) {
        screenGraphics.setColor(color);
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.drawRect(offsetX + x, offsetY + y, w, h);
    }

    private static void fillColorRect(int x, int y, int w, int h, int r, int g, int b) {
        screenGraphics.setColor(r, g, b);
        screenGraphics.setClip(x + offsetX, y + offsetY, w, h);
        screenGraphics.fillRect(x + offsetX, y + offsetY, w, h);
    }

    /**
     * This behaves exactly like fillColorRect; both clip to the rectangle itself.
     */
    private static void fillColorRectUnclipped(int x, int y, int w, int h, int r, int g, int b) {
        screenGraphics.setColor(r, g, b);
        screenGraphics.setClip(x + offsetX, y + offsetY, w, h);
        screenGraphics.fillRect(x + offsetX, y + offsetY, w, h);
    }


    // Reads or writes a little-endian integer of byteCount bytes at offset in a stored record.
    private int accessIntRecord(boolean isRead, String recordName, int val, int offset, int byteCount) {
        int result = val;
        try {
            if (isRead) {
                byte[] record = loadRecord(recordName);
                result = 0;
                if (record != null) {
                    for (int j = 0; j < byteCount; j++) {
                        // Little-endian: bytes 0x34, 0x12 with byteCount 2 give 0x1234. A missing
                        // record reads as 0.
                        result |= (record[offset + j] & 0xff) << j * 8;
                    }
                }
            } else {
                byte[] record = loadRecord(recordName);
                if (record == null) {
                    // A new record is 40 bytes, so on a first write offset + byteCount must stay
                    // within 40.
                    record = new byte[40];
                }
                for (int j = 0; j < byteCount; j++) {
                    record[offset + j] = (byte) (val >> j * 8 & 0xff);
                }
                saveRecord(recordName, record, record.length);
            }
        } catch (Exception e) {
        }
        // Exceptions are swallowed, so a failed write still returns val.
        return result;
    }


    /**
     * Slot 2 loads only while gameState is 4, and slots that are already loaded are kept. A failed
     * decode leaves the slot null, which drawSprite skips. The archive is released after each
     * attempt.
     */
    private void loadSprite(int imgIndex, int listIndex) {
        if (imgIndex != 2 || gameState == 4) {
            loadArchive("/pic.bin", false, dataBuffer);
            try {
                if (images[imgIndex] == null) {
                    byte[] imgData = readEntry(imgIndex + listIndex);
                    images[imgIndex] = Image.createImage(imgData, 0, imgData.length);
                }
            } catch (Exception e) {
            }
            releaseArchive();
        }
    }


    private static void loadTableData(int chapterIdx) {
        // Any Throwable, including OutOfMemoryError, is swallowed, and the table from before stays
        // in place.
        try {
            switch (chapterIdx) {
                case 0:
                    // Entries come in blocks of six per table kind, and stageIndex picks one
                    // within the block.
                    levelData = readEntry(stageIndex + 6 * chapterIdx);
                    // Each 15-byte column is 16 px wide, so this is the furthest scroll. For
                    // example, 300 bytes gives 20 columns and 320 px; minus screenWidth 176 and 1,
                    // that is 143. Integer division drops a partial column.
                    levelCount = levelData.length / 15 *  16 - screenWidth - 1;
                    break;
                case 1:
                    spriteData = readEntry(stageIndex + 6 * chapterIdx);
                    break;
                case 2:
                    byte[] lookupData = readEntry(stageIndex + 6 * chapterIdx);
                    enemyTable = new int[lookupData.length / 2];

                    for (int i = 0; i < lookupData.length / 2; i++) {
                        // Entries are little-endian 16-bit values. An odd trailing byte is
                        // ignored.
                        enemyTable[i] = ((lookupData[i * 2 + 1] & 0xff) << 8) + (lookupData[i * 2] & 0xff);
                    }
                    break;
            }

            System.gc();
        } catch (Throwable ex) {
        }
    }

    private void resetPlayer() {
        if (fireHeld) {
            // A held fire costs one bonus before the check below.
            bonus = bonus - 1;
        }

        if (bonus < 0) {
            // With bonus below zero, only track 3 is queued and the player fields keep their old
            // values.
            setPendingTrack(3);
        } else {
            playerX = 64;
            playerY = 224;
            facing = 0;
            attackPhase = 0;
            bonusTimer = 0;
            effectTimer = 0;
            ammo = 520;
            accelX = 180;
            hit = false;
            lastEnemyType = -1;
            bombs = 0;
            active = true;
            fireDelay = 6;
            continueCount = 0;
            accelY = 360;
        }
    }


    /**
     * Returns the tile code at a pixel position, or -1 for negative coordinates and for modes
     * whose condition fails.
     */
    private static int getTileAt(int x, int y, int mode) {
        if (x < 0 || y < 0) {
            return -1;
        }

        if (mode == 0) {
            // spriteData is column-major with 15 tiles of 16 px per column, so x=40, y=100 gives
            // 2*15+6 = 36. Mode 0 does no upper bound check.
            return spriteData[x / 16 * 15 + y / 16];
        }

        if (mode == 1) {
            // Mode 1 answers only when y lies exactly on a tile row boundary.
            if (y % 16 == 0) {
                return spriteData[x / 16 * 15 + y / 16];
            }
        } else if (mode == 2) {
            // Mode 2 reads the tile one row above.
            return spriteData[x / 16 * 15 + y / 16 - 1];
        } else if (mode == 3) {
            if (x / 16 * 15 + y / 16 + 1 < spriteData.length) {
                return spriteData[x / 16 * 15 + y / 16 + 1];
            }
        } else if (mode == 4) {
            // Mode 4 reports 0 only on a row boundary where the tile is 2 and the tile above it is
            // 0.
            if (y % 16 == 0 && spriteData[x / 16 * 15 + y / 16] == 2 && spriteData[x / 16 * 15 + y / 16 - 1] == 0) {
                return 0;
            }
        }
        return -1;
    }


    private void updateEnemies() {
        int idx = 0;

        // effects holds one slot, so only index 0 is visited, and only while cycleTick > 0. The
        // spawn below needs cycleTick < 1, so the two never both run in one call.
        while (idx < 1 && cycleTick > 0) {

            if (effects[idx * 6] == 1) {

                int screenX = effects[idx * 6 + 1] - scrollX;
                short screenY = effects[idx * 6 + 2];
                int removeIdx = -1;

                int progress = 0;

                switch (effects[idx * 6 + 3]) {

                    case 0:
                        drawSprite(7, screenX - 4, screenY - 4, 8, 8, 200 + effects[idx * 6 + 4] * 8, 120);
                        // 1 - 2*dir is +1 for direction 0 and -1 for direction 1, giving 6 px per
                        // frame right or left.
                        effects[idx * 6 + 1] += 6 * (1 - effects[idx * 6 + 4] * 2);

                        screenX = effects[idx * 6 + 1] - scrollX;
                        // The 4 px margin is half the 8 px sprite, so the effect is removed only
                        // once fully off screen.
                        if (screenX <= -4 || screenX >= screenWidth + 4) {
                            removeIdx = idx;
                        }
                        break;

                    case 1:
                        if (effects[idx * 6 + 4] == 2) {
                            // Direction 2 marks the burst phase. The counter runs for 20 frames
                            // and the slot is freed on the 21st.
                            progress = ++effects[idx * 6 + 5];
                            if (progress > 20) {
                                removeIdx = idx;
                                break;
                            }

                            if (progress % 4 == 1) {
                                // Every fourth frame (1, 5, 9, 13, 17) adds a type-5 sprite near
                                // the point, with x offsets -8, +8, -8, +8, -8 and y offsets -16,
                                // -8, 0, -16, -8.
                                addSprite(5,
                                        effects[idx * 6 + 1] + ((progress / 4 % 2) * 2 - 1) * 8,
                                        effects[idx * 6 + 2] + ((progress / 4 % 3) - 2) * 8,
                                        0, 0, 0);
                            }
                            break;
                        }

                        drawSprite(7, screenX - 4, screenY - 4, 8, 8, 296, 64 + ((animFrame / 2) % 2) * 8);
                        effects[idx * 6 + 1] += 6 * (1 - effects[idx * 6 + 4] * 2);
                        // effects[5] acts as vertical speed; adding 4 every other frame makes the
                        // fall speed up.
                        effects[idx * 6 + 2] += effects[idx * 6 + 5];

                        screenX = effects[idx * 6 + 1] - scrollX;
                        screenY = effects[idx * 6 + 2];

                        // The tile is read only inside the level width, because mode 0 does no
                        // bounds check.
                        if (effects[idx * 6 + 1] < levelCount + screenWidth) {
                            progress = getTileAt(scrollX - scrollX % 8 + screenX, screenY, 0);
                        } else {
                            progress = -1;
                        }

                        // The burst starts on reaching y 224, or on tile 1 only once falling
                        // faster than 8 px per frame.
                        if (screenY >= 224 || (progress == 1 && effects[idx * 6 + 5] > 8)) {
                            effects[idx * 6 + 4] = 2;
                            effects[idx * 6 + 5] = 0;
                        } else if (animFrame % 2 == 0) {
                            effects[idx * 6 + 5] += 4;
                        }

                        if (screenX > -4 && screenX < screenWidth + 4) {
                            break;
                        }
                        removeIdx = idx;
                        break;

                    case 2:
                        drawSprite(7, screenX - 4, screenY - 4, 8, 8, 216, 120);
                        // Moves 16 px per frame and is removed after 6 frames or when off screen.
                        effects[idx * 6 + 1] += 0x10 * (1 - effects[idx * 6 + 4] * 2);

                        progress = effects[idx * 6 + 1] - scrollX;
                        effects[idx * 6 + 5]++;
                        if (progress <= -4 || progress >= screenWidth + 4 || effects[idx * 6 + 5] > 5) {
                            removeIdx = idx;
                        }
                        break;

                    default:
                        break;
                }

                // Removal waits until after the switch so the slot stays readable while its case
                // runs.
                if (removeIdx != -1) {
                    removeEffect(removeIdx);
                }
            }
            idx++;
        }

        if (cycleTick < 1 && playerState < 4 && lastEnemyType > -1 && attackPhase >= 2  && effectTimer == 0) {
            int effectX = 0;
            int effectY = 0;
            int spawnType = lastEnemyType;

            // The launch point starts 11 px ahead of the player in the facing direction and 21 px
            // above, then is adjusted per type and posture.
            effectX = playerX + (1 - facing * 2) * 11;
            effectY = playerY - 21;

            if (lastEnemyType == 0) {
                if (playerState == 1) {
                    effectX = playerX + (1 - facing * 2) * 19;
                    effectY = playerY - 7;

                } else if (playerState == 2 || playerState == 3) {
                    effectY = playerY - 26;
                }
            } else if (lastEnemyType == 1) {
                if (playerState == 1) {
                    effectY = playerY - 7;
                } else {
                    effectX = playerX + (1 - facing * 2) * 4;
                }
            } else if (lastEnemyType == 2) {
                if (playerState == 1) {
                    effectX = playerX + (1 - facing * 2) * 22;
                    effectY = playerY - 4;
                } else {
                    effectX = playerX + (1 - facing * 2) * 14;
                }
            }

            // idx is reused here as the launch x in level coordinates.
            idx = effectX + scrollX;

            if (spawnType == 0) {
                addEffect(idx, effectY, facing, 0, 0);
                dodgeCount = 0;
                if(!collected[0]){
                    collected[0] = true;
                }
                // Types 0 and 1 use up bombs; when bombs reaches 0 the attack is cleared and the
                // method returns. Type 2 never spends one.
                bombs--;
                if(bombs == 0){
                    attackPhase = 0;
                    lastEnemyType = -1;
                    effectTimer = 0;
                    return;
                }
            } else if (spawnType == 1) {
                addEffect(idx, effectY, facing, -8, 1);
                fireTimer = 0;
                if(!collected[1]){
                    collected[1] = true;
                }
                bombs--;
                if(bombs == 0){
                    attackPhase = 0;
                    lastEnemyType = -1;
                    effectTimer = 0;
                    return;
                }
            } else if (spawnType == 2) {
                addEffect(idx, effectY, facing, 0, 2);
                if(!collected[2]){
                    collected[2] = true;
                }
            }
        }
    }


}
