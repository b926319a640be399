package unnamed;

import QQForum.InfoListener;
import QQForum.QQForum_2;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends FullCanvas implements Runnable, PlayerListener, InfoListener {

    private static Graphics screenGraphics;
    static int screenWidth;
    static int screenHeight;
    private static int offsetX;
    private static int offsetY;
    private static boolean paused = false;
    private static boolean gameOver2 = false;

    private static Image[] images = new Image[14];

    private static int score;
    private static int hiScore;
    private static int gameState;
    private static int frameCounter;

    private static int level = 1;
    private static boolean bossAlive = false;
    private static int ammoLimit = 6;
    private static int fireDelay = 5;

    private static boolean hasShield;
    private static int frameCounter2;
    static int animFrame;

    private static boolean gameOver;

    private static int lives = 1;
    static int stageIndex;

    private static int clearCount;

    private static boolean fireHeld;

    private static int bonus;

    private static int playerState;
    private static int bonusTimer;
    private static int ammo;

    private static int lastEnemyType;
    private static int accelY;
    private static int bombs;

    private static boolean actionPressed;
    private static boolean firePressed;
    private static boolean actionPressed2;

    private static int scrollOffset = 0;

    private static int[] pixelBuffer = new int[480];

    private static int currentTrack;

    private static short[] pairTableG = new short[] { 14, 15, 14, 15, 14, 16 };

    static byte[][] byteTables;
    ListCursor cursorPlayer;
    HelpScreen dataPage;
    SoundPlayer infoPage;
    int bombTimer = 0;
    int dirty = 0;
    boolean menuOpen = false;
    boolean[] purchased = new boolean[4];
    int continueCount = 0;
    boolean cancelRequested = false;
    boolean confirmOpen = false;
    int optionCursor;
    QQForum_2 forum;
    Hud hud;
    static long lastFrameTime;
    ItemBox itemBox;

    public final void run() {
        while (!gameOver2) {
            lastFrameTime = System.currentTimeMillis();

            repaint();

            if (gameState == 101) {
                int r;
                // The return values 1 and 2 handle the same event differently. Any other value
                // leaves gameState unchanged this frame.
                if ((r = cursorPlayer.advance()) == 1) {
                    switch (cursorPlayer.event) {
                        case 0:
                        case 6:
                            bonus++;
                            // Tracks 7 and 12 resume as 12, and tracks 8 and 13 resume as 13.
                            // Anything else is looked up in pairTableG, which has six entries, so
                            // stageIndex must stay within 0..5.
                            setPendingTrack(currentTrack == 7 || currentTrack == 12 ? 12
                                          : currentTrack == 8 || currentTrack == 13 ? 13 : pairTableG[stageIndex]);
                            gameState = 9;
                            paused = false;
                            actionPressed2 = false;
                            scrollOffset = 0;
                            frameCounter = 0;
                            animFrame = 0;
                            // The continue counter moves from 1 to 2 on one pass. Once it is 2,
                            // the game goes to state 8 instead of resuming.
                            if (continueCount == 2) {
                                gameState = 8;
                            } else if (continueCount == 1) {
                                continueCount = 2;
                            }
                            break;
                        case 1:
                            bonus = ammoLimit;
                            bonus++;
                            fireHeld = false;
                            playerState = 0;
                            fireDelay = 6;
                            bonusTimer = 0;
                            bombTimer++;
                            setPendingTrack(currentTrack == 7 || currentTrack == 12 ? 12
                                          : currentTrack == 8 || currentTrack == 13 ? 13 : pairTableG[stageIndex]);
                            gameState = 9;
                            paused = false;
                            actionPressed2 = false;
                            scrollOffset = 0;
                            frameCounter = 0;
                            animFrame = 0;
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            // Events 2-5 index purchased 0-3, which matches its four slots.
                            purchased[cursorPlayer.event - 2] = true;
                            if (cursorPlayer.event - 2 == 0) {
                                bonus++;
                                bossAlive = true;
                            } else if (cursorPlayer.event - 2 == 1) {
                                bonus++;
                                // Enemy types 0 and 1 both double bombs, and type 2 doubles ammo.
                                // Any other type changes neither, but bonus still rises.
                                boolean k = lastEnemyType == 0;
                                if (k) {
                                    bombs *= 2;
                                } else if (lastEnemyType == 1) {
                                    bombs *= 2;
                                } else if (lastEnemyType == 2) {
                                    ammo *= 2;
                                }
                            } else if (cursorPlayer.event - 2 == 2) {
                                bonus++;
                                ammoLimit = 9;
                            } else if (cursorPlayer.event - 2 == 3) {
                                bonus++;
                                accelY = 0;
                            }
                            gameState = 110;
                            break;
                    }
                } else if (r == 2) {
                    switch (cursorPlayer.event) {
                        case 0:
                        case 6:
                            gameState = 9;
                            if (continueCount == 2) {
                                continueCount = 0;
                                frameCounter = 0;
                                clearCount = 0;
                                stageIndex = 0;
                                bonus = ammoLimit;
                                fireHeld = true;
                                score = 0;
                                // The high score is stored in hundreds. 12345 is written as 123,
                                // and the in-memory hiScore comes back as 12300, so the last two
                                // digits are dropped here as well.
                                hiScore /= 100;
                                accessIntRecord(false, "RUSH1", hiScore, 0, 4);
                                hiScore *= 100;
                                animFrame = 0;
                                frameCounter2 = 0;
                                actionPressed = false;
                                hasShield = false;
                                itemBox = null;
                                gameState = 8;
                                hasShield = true;
                            } else {
                                setPendingTrack(currentTrack == 7 || currentTrack == 12 ? 12
                                              : currentTrack == 8 || currentTrack == 13 ? 13 : pairTableG[stageIndex]);
                                gameState = 9;
                                paused = false;
                                actionPressed2 = false;
                                scrollOffset = 0;
                                frameCounter = 0;
                                animFrame = 0;
                            }
                            break;
                        case 1:
                            continueCount = 0;
                            frameCounter = 0;
                            clearCount = 0;
                            stageIndex = 0;
                            bonus = ammoLimit;
                            fireHeld = true;
                            score = 0;
                            hiScore /= 100;
                            // The score is stored in hundreds here too, so the last two digits of
                            // hiScore are lost in memory.
                            accessIntRecord(false, "RUSH1", hiScore, 0, 4);
                            hiScore *= 100;
                            animFrame = 0;
                            frameCounter2 = 0;
                            actionPressed = false;
                            hasShield = false;
                            itemBox = null;
                            gameState = 8;
                            hasShield = true;
                            // Images 12 and 13 are dropped before System.gc so their memory can be
                            // reclaimed.
                            for (int i = 12; i <= 13; i++) {
                                images[i] = null;
                            }
                            System.gc();
                            if (menuOpen) {
                                infoPage.play(1, gameState);
                                gameState = 106;
                            }
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            gameState = 110;
                            break;
                    }
                }
            }

            long deltaTime;
            // Frames are paced to 80 ms, about 12 per second. A frame that already took longer
            // gets no sleep, and the next one starts at once.
            if ((deltaTime = System.currentTimeMillis() - lastFrameTime) < 80L) {
                try { Thread.sleep(80L - deltaTime); } catch (InterruptedException ie) {}
            }
            Thread.yield();
        }
        // Reached only once gameOver2 is set, and then the application is shut down.
        GreenBeret.midlet.destroyApp(true);
    }

    public final void hideNotify() { advance(); }

    protected final void keyPressed(int keyCode) {
        // Map QWERTY letter keys and unsigned soft key codes to keypad codes
        switch (Math.abs(keyCode)) {
            // Math.abs makes the positive and negative form of each code map the same way. Codes 6
            // and 7 become the negative soft key codes tested below.
            case 6: keyCode = -6; break;
            case 7: keyCode = -7; break;
            case 98: keyCode = 56; break;
            case 102: keyCode = 52; break;
            case 103: keyCode = 53; break;
            case 104: keyCode = 54; break;
            case 106: keyCode = 35; break;
            case 109: keyCode = 48; break;
            case 110: keyCode = 57; break;
            case 114: keyCode = 49; break;
            case 116: keyCode = 50; break;
            case 117: keyCode = 42; break;
            case 118: keyCode = 55; break;
            case 121: keyCode = 51; break;
            default: break;
        }
        // This loop runs at most once and only serves as a block that break or return can leave.
        while (true) {
            // In states 2 and 4 the item key is checked before anything else, soft keys included.
            if (gameState == 2 && !hasShield) {
                if (toItemIndex(keyCode) == 1) { actionPressed = true; return; }
            } else if (gameState == 4) {
                if (toItemIndex(keyCode) == 2) { actionPressed = true; return; }
            }
            if (gameState == 9 && !hasShield) {
                if (keyCode == -6) {
                    if (playerState < 5 && !gameOver) actionPressed2 = true;
                } else if (keyCode == -7) {
                    if (playerState < 5 && !gameOver) {
                        gameState = 110;
                        paused = false;
                        actionPressed = false;
                        tickMusic();
                        paused = true;
                        frameCounter = 0;
                        actionPressed2 = false;
                    }
                }
            } else if (gameState == 7 && !hasShield) {
                if (keyCode == -6) {
                    if (frameCounter == 0) {
                        actionPressed2 = true;
                        // Pack the settings into one int for the record store
                        byte[] v = new byte[4];
                        v[0] = (byte) lives;
                        v[1] = (byte) level;
                        v[2] = (byte) ammoLimit;
                        v[3] = (byte) (bossAlive ? 1 : 0);
                        // Packs four settings one byte each: lives in bits 0-7, level in bits
                        // 8-15, ammoLimit in bits 16-23 and the boss flag in bits 24-31. Each
                        // value is cut to its low byte. For example, lives 1, level 3, ammoLimit 6
                        // and the flag off give 0x00060301, which is 394497.
                        accessIntRecord(false, "RUSH1",
                               v[0] & 255 | v[1] << 8 & '\uff00' | v[2] << 16 & 16711680 | v[3] << 24 & ~0xFFFFFF, 4, 4);
                    } else if (frameCounter == 1) {
                        try { forum.initForum(); } catch (Exception e) { e.printStackTrace(); }
                    } else if (frameCounter == 2) {
                        returnToTitle();
                        byte[] v = new byte[4];
                        v[0] = (byte) lives;
                        v[1] = (byte) level;
                        v[2] = (byte) ammoLimit;
                        v[3] = (byte) (bossAlive ? 1 : 0);
                        // Same byte layout as the save on the first entry.
                        accessIntRecord(false, "RUSH1",
                               v[0] & 255 | v[1] << 8 & '\uff00' | v[2] << 16 & 16711680 | v[3] << 24 & ~0xFFFFFF, 4, 4);
                    } else if (frameCounter == 3) {
                        // This only toggles between 0 and 1. Any other value of lives stays as it
                        // is.
                        if (lives == 1) lives = 0;
                        else if (lives == 0) lives = 1;
                    }
                } else if (keyCode == -7) {
                    actionPressed2 = true;
                }
            } else if (gameState == 107) {
                if (keyCode == -6) cancelRequested = true;
                else if (keyCode == -7) confirmOpen = true;
            } else if (gameState == 101) {
                if (keyCode == -6) cancelRequested = true;
                else if (keyCode == -7) confirmOpen = true;
            } else if (gameState == 110) {
                if (keyCode == -6) cancelRequested = true;
                else if (keyCode == -7) confirmOpen = true;
            } else if (gameState == 104) {
                if (keyCode == -6) cancelRequested = true;
                else if (keyCode == -7) confirmOpen = true;
            } else if (gameState == 106) {
                if (keyCode == -6) cancelRequested = true;
                else if (keyCode == -7) confirmOpen = true;
            }
            // Soft keys stop here, so they never set a bit in scrollOffset and never reach the
            // navigation below.
            if (keyCode == -7 || keyCode == -6) break;
            int ga = 0;
            if (keyCode == 48) {
                scrollOffset |= 1;
            } else {
                scrollOffset |= keyMask(keyCode);
                ga = getGameAction(keyCode);
            }
            if (gameState == 9 && !hasShield) {
                if (ga == 1 || keyCode == 50 || keyCode == 49 || keyCode == 51) { firePressed = true; return; }
            } else if (gameState == 7 && !hasShield) {
                // In state 7, frameCounter is the cursor over four entries. Adding 3 modulo 4
                // steps up one with wraparound, so 0 becomes 3.
                if (ga == 1 || keyCode == 50) { frameCounter = (frameCounter + 3) % 4; return; }
                if (ga == 6 || keyCode == 56) { frameCounter = (frameCounter + 1) % 4; return; }
                if (ga == 8 || keyCode == 53) {
                    if (frameCounter == 0) { actionPressed2 = true; return; }
                    else if (frameCounter == 1) { try { forum.initForum(); } catch (Exception e) { e.printStackTrace(); } return; }
                    else if (frameCounter == 2) { returnToTitle(); return; }
                    else if (frameCounter == 3) { if (lives == 1) lives = 0; else if (lives == 0) lives = 1; return; }
                }
            } else if (gameState == 2 && !hasShield) {
                if (ga == 8 || keyCode == 53 || toItemIndex(keyCode) == 1) { actionPressed = true; return; }
                if (!actionPressed) {
                    // There are eight entries here. Adding 7 modulo 8 moves up one, so 0 wraps to
                    // 7.
                    if (keyCode == 50 || ga == 1) { frameCounter = (frameCounter + 7) % 8; return; }
                    if (keyCode == 56 || ga == 6) { frameCounter = (frameCounter + 1) % 8; return; }
                }
            } else if (gameState == 3 && !hasShield) {
                if (ga == 8 || keyCode == 53) { actionPressed = true; return; }
                // Both directions toggle between the two entries.
                if (keyCode == 50 || ga == 1) { frameCounter = (frameCounter + 1) % 2; return; }
                if (keyCode == 56 || ga == 6) { frameCounter = (frameCounter + 1) % 2; return; }
            } else if (gameState == 4) {
                if (ga == 8 || keyCode == 53 || toItemIndex(keyCode) == 2) { actionPressed = true; return; }
            } else if (gameState == 101) {
                // The cursor is clamped to 0..count-1 rather than wrapping.
                if (keyCode == 50 || ga == 1) { cursorPlayer.cursor = --cursorPlayer.cursor < 0 ? 0 : cursorPlayer.cursor; return; }
                if (keyCode == 56 || ga == 6) { cursorPlayer.cursor = ++cursorPlayer.cursor > cursorPlayer.count - 1 ? cursorPlayer.count - 1 : cursorPlayer.cursor; return; }
            } else if (gameState == 110) {
                if (ga == 8 || keyCode == 53) { actionPressed = true; return; }
                if (keyCode == 50 || ga == 1) { optionCursor = (optionCursor + 3) % 4; return; }
                if (keyCode == 56 || ga == 6) { optionCursor = (optionCursor + 1) % 4; return; }
            } else if (gameState == 106) {
                if (keyCode == 50 || ga == 1) {
                    // selected is clamped to 0..itemCount-1, while scrollPos moves the view.
                    // rowInView is the highlighted row inside the visible window. When it leaves
                    // 0..viewRows-1, the window firstRow..lastRow shifts by one row and rowInView
                    // is put back on the edge.
                    --infoPage.selected;
                    if (infoPage.selected <= 0) infoPage.selected = 0;
                    if (infoPage.scrollPos > 0) {
                        --infoPage.scrollPos;
                        --infoPage.rowInView;
                        if (infoPage.rowInView == -1) {
                            --infoPage.firstRow; --infoPage.lastRow; infoPage.rowInView = 0;
                        }
                    }
                } else if (keyCode == 56 || ga == 6) {
                    ++infoPage.selected;
                    if (infoPage.selected >= infoPage.itemCount - 1) infoPage.selected = infoPage.itemCount - 1;
                    if (infoPage.scrollPos < infoPage.scrollMax - 1) {
                        ++infoPage.scrollPos;
                        ++infoPage.rowInView;
                        if (infoPage.rowInView == infoPage.viewRows) {
                            ++infoPage.firstRow; ++infoPage.lastRow;
                            infoPage.rowInView = infoPage.viewRows - 1;
                        }
                    }
                }
            } else if (gameState == 104) {
                // The panel cursor is clamped to 0..count-1 in the same way.
                if (keyCode == 50 || ga == 1) { hud.panel.cursor = --hud.panel.cursor < 0 ? 0 : hud.panel.cursor; return; }
                if (keyCode == 56 || ga == 6) { hud.panel.cursor = ++hud.panel.cursor > hud.panel.count - 1 ? hud.panel.count - 1 : hud.panel.cursor; return; }
            }
            break;
        }
    }

    protected final void keyReleased(int keyCode) {
        while (true) {
            switch (Math.abs(keyCode)) {
                case 6: keyCode = -6; break;
                case 7: keyCode = -7; break;
                case 98: keyCode = 56; break;
                case 102: keyCode = 52; break;
                case 103: keyCode = 53; break;
                case 104: keyCode = 54; break;
                case 106: keyCode = 35; break;
                case 109: keyCode = 48; break;
                case 110: keyCode = 57; break;
                case 114: keyCode = 49; break;
                case 116: keyCode = 50; break;
                case 117: keyCode = 42; break;
                case 118: keyCode = 55; break;
                case 121: keyCode = 51; break;
                default: break;
            }
            break;
        }
        // Key releases are ignored in negative game states, so their bits stay set.
        if (gameState < 0) return;
        // Clears the same bit that was set on press. The 0 key is cleared by hand (-2 is ~1)
        // because keyPressed sets bit 0 for it without calling keyMask.
        if (keyCode == 48) scrollOffset &= -2;
        else scrollOffset &= ~keyMask(keyCode);
    }

    /**
     * Game actions are checked first, so a digit key that the device also maps to a game action
     * returns the action bit (4096 to 65536), not its digit bit. Digits 0-9 use bits 0-9, star
     * uses bit 17 and pound uses bit 18. A result of 0 means no bit.
     */
    private int keyMask(int keyCode) {
        int ga = getGameAction(keyCode);
        switch (ga) {
            case 1: return 4096;
            case 2: return 8192;
            case 5: return 16384;
            case 6: return 32768;
            case 8: return 65536;
        }
        if (keyCode < 0) keyCode = -keyCode;
        switch (keyCode) {
            case 48: return 1;
            case 49: return 2;
            case 50: return 4;
            case 51: return 8;
            case 52: return 16;
            case 53: return 32;
            case 54: return 64;
            case 55: return 128;
            case 56: return 256;
            case 57: return 512;
            case 42: return 131072;
            case 35: return 262144;
        }
        return 0;
    }

    private void returnToTitle() {
        gameState = 2;
        paused = false;
        hasShield = true;
        frameCounter = 0;
        itemBox = null;
        System.gc();
        // When menuOpen is set, the info page is shown first and the game waits in state 106.
        if (menuOpen) {
            infoPage.play(1, gameState);
            gameState = 106;
        }
    }

    private static void drawShadowText(String s, int x, int y, int anchor) {
        Graphics g = screenGraphics;
        g.setClip(0, 0, screenWidth, screenHeight);
        // A blue copy one pixel down and to the right of the white text acts as its shadow. The
        // clip is reset first so that an earlier, narrower clip cannot cut the text.
        g.setColor(0xFF);
        g.drawString(s, offsetX + x, offsetY + y, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(s, offsetX + x - 1, offsetY + y - 1, anchor);
    }

    final void drawSoftKeys(String left, String right) {
        // During play (state 9), the labels are hidden on screens 128 pixels tall or shorter.
        if (gameState != 9 || screenHeight > 128) {
            // drawShadowText adds offsetX again, so the left label lands at screen x 4.
            drawShadowText(left, 4 - offsetX, 236 + offsetY, Graphics.LEFT | Graphics.BOTTOM);
            drawShadowText(right, 236 + offsetX, 236 + offsetY, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    private static boolean saveRecord(String name, byte[] data, int len) {
        RecordStore rs = null;
        boolean success = false;
        try {
            RecordStore.listRecordStores();
            rs = RecordStore.openRecordStore(name, true);
            // A new store gets its first record, id 1, with exactly 40 bytes whatever len is, so
            // data must hold at least 40 bytes. Later calls overwrite record 1 with only len
            // bytes.
            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, 40);
            else rs.setRecord(1, data, 0, len);
            success = true;
        } catch (Exception e) {
            success = false;
        } finally {
            // A failure to close also returns false, even if the write itself went through.
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e3) { success = false; }
        }
        return success;
    }

    private static byte[] loadRecord(String name) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            // Opening with create true turns a missing store into an empty one. getRecord(1) then
            // throws and the method returns null, as it does on any other error.
            rs = RecordStore.openRecordStore(name, true);
            data = rs.getRecord(1);
        } catch (Exception e) {
            data = null;
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e2) {}
        }
        return data;
    }
}
