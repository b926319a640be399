package unnamed;

import QQForum.InfoListener;
import QQForum.QQForum_2;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class GameCanvas extends FullCanvas implements Runnable, PlayerListener, InfoListener {
    private static Graphics screenGraphics;
    static int screenWidth;
    static int screenHeight;
    private static int offsetX;
    private static int offsetY;
    private static boolean paused = false;
    private static Image[] images = new Image[14];
    private static int gameState;
    private static int frameCounter;
    private static int lives = 1;
    static int stageIndex;
    static int animFrame;
    private static int level = 1;
    private static int ammoLimit = 6;
    private static boolean actionPressed;
    private static boolean actionPressed2;
    private static int scrollOffset = 0;
    private static int[] pixelBuffer = new int[480];
    private static int musicPosition;
    private static boolean isActive = true;
    static byte[][] resourceTables;
    static byte[] resourceBytes;

    ListCursor cursorPlayer;
    
    HelpScreen dataPage;
    
    boolean[] achieved = new boolean[]{false,
    		 false,
             false,
             false,
             false,
             false,
             false};
    int comboCount = 0;
    
    boolean[] collected = new boolean[]{false,
    									false,
                                        false,
                                        false};
    int bulletCount = 0;
    int fireTimer = 0;
    int dodgeCount = 0;
    int bombTimer = 0;
    int selectedItem = -1;
    boolean[] achievedFlags = new boolean[]{false,
    										false,
            								false,
            								false,
            								false,
            								false,
            								false};
    int fontHeight = font.getHeight();
    int charWidth = font.stringWidth("我");
    byte continues = 0;
    boolean[] purchased = new boolean[]{false,
    				  false,
                      false,
                      false};
    boolean buyPending = false;
    boolean cancelRequested = false;
    boolean confirmOpen = false;
    int logoFrame;
    Image bgImage;
    int optionCursor;
    String[] shopLabels = new String[]{"商店", "(已购买)"};

    SoundPlayer infoPage;

    String[] itemLabels = new String[]{"自动使用军刀",
            							"双倍弹药",
            							"初始9条命",
                                        "开启无敌30秒"};
    
    

    QQForum_2 forum;
	
	Hud hud;

    static Image levelBgImage;
    byte[][] musicTracks = new byte[17][];
    private static Player music;
    private static int currentTrack;
    
    /**
     * Indexed by stageIndex, so stageIndex must stay in 0 to 5. The entries are looping tracks.
     */
    private static short[] pairTableG = {14, 15, 14, 15, 14, 16};
    
  /**
   * Only records the request; playTrack starts it later and resets the value to -1.
   */
  private static void setPendingTrack(int track) {
        musicPosition = track;
    }

    public final void tickMusic() {
        if (currentTrack >= 0) {
            managePlayer();
        }
    }

    /**
     * Stops a player that is running (state 400) and prefetches one that is only realized (state
     * 200).
     */
    private static void managePlayer() {
        if (music == null) {
            return;
        }
        try {
            if (music.getState() == 400) {
                music.stop();
                return;
            }
            if (music.getState() == 200) {
                music.prefetch();
            }
        } catch (Exception e) {
        }
    }

    private void playTrack(int track) {
        try {
            // With no lives left the request is dropped and nothing plays.
            if (lives <= 0) {
                musicPosition = -1;
                return;
            }
            try {
                if (music != null) {
                    // A started player (state 400) is stopped and its resources freed before
                    // closing. Any other state is closed directly.
                    if (music.getState() == 400) {
                        music.stop();
                        music.deallocate();
                        music.close();
                        music = null;
                    } else {
                        music.close();
                        music = null;
                    }
                }
            } catch (Exception e) {
            }
            try {
                InputStream stream;
                music = Manager.createPlayer(stream = new ByteArrayInputStream(musicTracks[track]), "audio/midi");
                music.realize();
                stream.close();
                System.gc();
            } catch (Exception e) {
            }
            try {
                // Tracks 7 to 11 get a listener so they can chain, and tracks 12 to 16 loop
                // forever. Tracks 0 to 4 clear isActive until their end of media sets it back.
                if (track >= 7 && track <= 11) {
                    music.addPlayerListener(this);
                } else if (track >= 12 && track <= 16) {
                    music.setLoopCount(-1);
                } else if (track >= 0 && track <= 4) {
                    music.addPlayerListener(this);
                    isActive = false;
                }
            } catch (Exception e) {
            }
            try {
                if (music != null) {
                    music.prefetch();
                }
            } catch (Exception e) {
            }
            try {
                if (music != null) {
                    music.start();
                }
            } catch (Exception e) {
            }
            // The new current track is taken from the pending request, not from the argument, so
            // setPendingTrack must run before this call.
            currentTrack = musicPosition;
            musicPosition = -1;
        } catch (Exception e) {
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
        // Tracks 7 to 11 chain into a looping track on end of media, but only while playing (state
        // 9) and with no other track already pending. The chained track is requested here and
        // started elsewhere.
        if (player == music && event == "endOfMedia") {
            if (currentTrack >= 9 && currentTrack <= 11 && musicPosition == -1 && gameState == 9) {
                setPendingTrack(pairTableG[stageIndex]);
                return;
            }
            if (currentTrack == 7 && musicPosition == -1 && gameState == 9) {
                setPendingTrack(12);
                return;
            }
            if (currentTrack == 8 && musicPosition == -1 && gameState == 9) {
                setPendingTrack(13);
                return;
            }
            // Tracks 0 to 4 hold isActive false while they play.
            if (currentTrack >= 0 && currentTrack <= 4) {
                isActive = true;
            }
        }
    }
    
    private static int absValue(int value) {
        if (value < 0) {
            value = -value;
        }
        return value;
    }
    
    /**
     * Maps a magnitude of 6 to 1 and 7 to 2, and everything else to 0.
     */
    private int toItemIndex(int value) {
    	if (absValue(value) == 6)
        	return 1;
    	if (absValue(value) == 7)
        	return 2;
    	return 0;
    }

    public final void saveSettings() {
        byte[] buffer = new byte[4];
        buffer[0] = (byte) lives;
        buffer[1] = (byte) level;
        // A raised ammo limit is kept only if item 2 was bought; otherwise the default 6 is
        // stored.
        buffer[2] = (byte) (purchased[2] ? ammoLimit : 6);
        buffer[3] = (byte) (purchased[0]?1:0);
        // Each 4-byte word packs byte 0 lowest. For example, lives 3, level 2, ammo 6 and
        // purchased[0] true pack to 0x01060203.
        accessIntRecord(false, "RUSH1", buffer[0] & 0xFF | (buffer[1] << 8 & 0xFF00) | (buffer[2] << 16 & 0xFF0000) | (buffer[3] << 24 & 0xFF000000), 4, 4);
        buffer[0] = (byte) (purchased[0]?1:0);
        buffer[1] = (byte) (purchased[1]?1:0);
        buffer[2] = (byte) (purchased[2]?1:0);
        buffer[3] = (byte) (purchased[3]?1:0);
        accessIntRecord(false, "RUSH1", buffer[0] & 0xFF | (buffer[1] << 8 & 0xFF00) | (buffer[2] << 16 & 0xFF0000) | (buffer[3] << 24 & 0xFF000000), 12, 4);
    }

    public final void saveFlags() {
        byte[] buffer;
        (buffer = new byte[4])[0] = continues;
        buffer[1] = 0;
        buffer[2] = 0;
        buffer[3] = 0;
        accessIntRecord(false, "RUSH1", buffer[0] & 0xFF | (buffer[1] << 8 & 0xFF00) | (buffer[2] << 16 & 0xFF0000) | (buffer[3] << 24 & 0xFF000000), 8, 4);
    }
 /**
  * Sets buyPending before packing so the word at offset 24 records a purchase in progress.
  * saveOwnedTail clears it and rewrites only that word.
  */
 private void saveOwnedItems() {
        byte[] buffer = new byte[4];
        buyPending = true;
        buffer[0] = (byte) (achieved[0]?1:0);
        buffer[1] = (byte) (achieved[1]?1:0);
        buffer[2] = (byte) (achieved[2]?1:0);
        buffer[3] = (byte) (achieved[3]?1:0);
        accessIntRecord(false, "RUSH1", buffer[0] & 0xFF | (buffer[1] << 8 & 0xFF00) | (buffer[2] << 16 & 0xFF0000) | (buffer[3] << 24 & 0xFF000000), 20, 4);
        buffer[0] = (byte) (achieved[4]?1:0);
        buffer[1] = (byte) (achieved[5]?1:0);
        buffer[2] = (byte) (achieved[6]?1:0);
        buffer[3] = (byte) (buyPending?1:0);
        accessIntRecord(false, "RUSH1", buffer[0] & 0xFF | (buffer[1] << 8 & 0xFF00) | (buffer[2] << 16 & 0xFF0000) | (buffer[3] << 24 & 0xFF000000), 24, 4);
    }
 	public final void saveOwnedTail() {
        byte[] buffer = new byte[4];
        buyPending = false;
        buffer[0] = (byte) (achieved[4]?1:0);
        buffer[1] = (byte) (achieved[5]?1:0);
        buffer[2] = (byte) (achieved[6]?1:0);
        buffer[3] = (byte) (buyPending?1:0);
        accessIntRecord(false, "RUSH1", buffer[0] & 0xFF | (buffer[1] << 8 & 0xFF00) | (buffer[2] << 16 & 0xFF0000) | (buffer[3] << 24 & 0xFF000000), 24, 4);
    }
    private void saveAchievements() {
        byte[] buffer;
        (buffer = new byte[4])[0] = (byte) (achievedFlags[0]?1:0);
        buffer[1] = (byte) (achievedFlags[1]?1:0);
        buffer[2] = (byte) (achievedFlags[2]?1:0);
        buffer[3] = (byte) (achievedFlags[3]?1:0);
        accessIntRecord(false, "RUSH1", buffer[0] & 0xFF | (buffer[1] << 8 & 0xFF00) | (buffer[2] << 16 & 0xFF0000) | (buffer[3] << 24 & 0xFF000000), 28, 4);
        buffer[0] = (byte) (achievedFlags[4]?1:0);
        buffer[1] = (byte) (achievedFlags[5]?1:0);
        buffer[2] = (byte) (achievedFlags[6]?1:0);
        buffer[3] = 0;
        accessIntRecord(false, "RUSH1", buffer[0] & 0xFF | (buffer[1] << 8 & 0xFF00) | (buffer[2] << 16 & 0xFF0000) | (buffer[3] << 24 & 0xFF000000), 32, 4);
    }
    private void saveProgress() {
        accessIntRecord(false, "RUSH1", comboCount, 36, 4);
    }
    
 	/**
 	 * Offsets in "RUSH1" are 8 continues, 12 purchased, 16 collected, 20 and 24 achieved plus
 	 * buyPending in the top byte, 28 and 32 achievedFlags, and 36 comboCount. The writers must use
 	 * the same offsets and byte order.
 	 */
 	private void loadData() {
        continues = (byte) (accessIntRecord(true, "RUSH1", 0, 8, 4) & 0xFF);
        
        int flagWord1 = accessIntRecord(true, "RUSH1", 0, 12, 4);
        // A flag is true only when its byte is exactly 1.
        purchased[0] = (byte) (flagWord1 & 0xFF)==1;
        purchased[1] = (byte) (flagWord1 >> 8 & 0xFF)==1;
        purchased[2] = (byte) (flagWord1 >> 16 & 0xFF)==1;
        purchased[3] = (byte) (flagWord1 >> 24 & 0xFF)==1;
        int flagWord2 = accessIntRecord(true, "RUSH1", 0, 16, 4);
        collected[0] = (byte) (flagWord2 & 0xFF)==1;
        collected[1] = (byte) (flagWord2 >> 8 & 0xFF)==1;
        collected[2] = (byte) (flagWord2 >> 16 & 0xFF)==1;
        collected[3] = (byte) (flagWord2 >> 24 & 0xFF)==1;
        int flagWord3 = accessIntRecord(true, "RUSH1", 0, 20, 4);
        achieved[0] = (byte) (flagWord3 & 0xFF)==1;
        achieved[1] = (byte) (flagWord3 >> 8 & 0xFF)==1;
        achieved[2] = (byte) (flagWord3 >> 16 & 0xFF)==1;
        achieved[3] = (byte) (flagWord3 >> 24 & 0xFF)==1;
        int flagWord4 = accessIntRecord(true, "RUSH1", 0, 24, 4);
        achieved[4] = (byte) (flagWord4 & 0xFF)==1;
        achieved[5] = (byte) (flagWord4 >> 8 & 0xFF)==1;
        achieved[6] = (byte) (flagWord4 >> 16 & 0xFF)==1;
        buyPending = (byte) (flagWord4 >> 24 & 0xFF)==1;
        int flagWord5 = accessIntRecord(true, "RUSH1", 0, 28, 4);
        achievedFlags[0] = (byte) (flagWord5 & 0xFF)==1;
        achievedFlags[1] = (byte) (flagWord5 >> 8 & 0xFF)==1;
        achievedFlags[2] = (byte) (flagWord5 >> 16 & 0xFF)==1;
        achievedFlags[3] = (byte) (flagWord5 >> 24 & 0xFF)==1;
        int flagWord6 = accessIntRecord(true, "RUSH1", 0, 32, 4);
        achievedFlags[4] = (byte) (flagWord6 & 0xFF)==1;
        achievedFlags[5] = (byte) (flagWord6 >> 8 & 0xFF)==1;
        achievedFlags[6] = (byte) (flagWord6 >> 16 & 0xFF)==1;
        comboCount = accessIntRecord(true, "RUSH1", 0, 36, 4);
    }
    
    private void drawLogo(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(-28671);
        graphics.fillRect(0, 0, getWidth(), screenHeight);
        try {
            // The first call only loads the logo, so it appears from the second frame on.
            if (bgImage == null) {
                bgImage = Image.createImage("/qqGameLogo.png");
            } else {
                graphics.drawImage(bgImage, getWidth() / 2, screenHeight / 2, 3);
            }
        } catch (Exception e) {
        }
        // logoFrame counts up to 21, and the call after that moves on to state 1.
        if (logoFrame > 20) {
            gameState = 1;
        } else {
            logoFrame++;
        }
    }
    
    private void drawMenu() {
        if (images[1] == null) {
            images[1] = levelBgImage;
        }
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(offsetX, offsetY, screenWidth - 2 * offsetX, screenHeight - 2 * offsetY);

        // Confirm opens a purchase request for an unowned item, with the row offset by 2. Owned
        // items do nothing.
        if ((cancelRequested || actionPressed)) {
            actionPressed = false;
            confirmOpen = false;
            cancelRequested = false;
            if (!purchased[optionCursor]) {
                cursorPlayer.requestPurchase(optionCursor + 2);
                gameState=101;
            }        

        } else if (confirmOpen ) {
            confirmOpen = false;
            cancelRequested = false;
            // Resuming keeps the loop that belongs to an intro (7 to 12, 8 to 13) or the loop
            // already playing. Otherwise it uses the stage track.
            setPendingTrack(currentTrack == 7 || currentTrack == 12 ? 12 : (currentTrack == 8 || currentTrack == 13 ? 13 : pairTableG[stageIndex]));
            gameState = 9;
            paused = false;
            actionPressed2 = false;
            scrollOffset = 0;
            frameCounter = 0;
            animFrame = 0;
        }
        
        // Positions are centred on a fixed width of 240, not on screenWidth.
        drawShadowText(shopLabels[0], offsetX + (240 - charWidth * 2) / 2, offsetY + fontHeight + 10);
        int r, g, b;
        int i;
        for (i = 0; i < itemLabels.length; i++) {
            drawShadowText(purchased[i] ? new StringBuffer().append(itemLabels[i]).append(shopLabels[1]).toString() : itemLabels[i], offsetX + (240 - charWidth * 10 - 32) / 2 + 32, offsetY + (fontHeight + 1) * (i + 2) + 20);
        }
        // cursor colour cycles every frame
        if (animFrame % 3 == 0) {
        	//白
        	r = 255;g = 255;b = 255;
        } else if (animFrame % 3 == 1) {
        	//红
        	r = 255; g = 119; b = 99;
        } else {
        	r = 0;g = 235;b = 219;
        }
        fillColorRectUnclipped((240 - charWidth * 10 - 32) / 2, (fontHeight + 1) * (optionCursor + 2) + 5, 29, 10, r, g, b);
        drawSpriteUnclipped(1, (240 - charWidth * 10 - 32) / 2, (fontHeight + 1) * (optionCursor + 2) + 5, 29, 10, 0, 0);
        // animFrame wraps at 48, a multiple of 3, so the colour cycle continues evenly across the
        // wrap.
        animFrame = (animFrame + 1) % (6 * 8);

    }

    private void drawShopSoftKeys() {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        drawSoftKeys("确定", "返回");

    }

    private static void drawShadowText(String text, int x, int y) {
        screenGraphics.setColor(0, 0, 255);
        // The anchor 36 is BOTTOM|LEFT. A blue copy one pixel down and right is drawn under the
        // white text as a shadow.
        screenGraphics.drawString(text, x + 1, y + 1, 36);
        screenGraphics.setColor(255, 255, 255);
        screenGraphics.drawString(text, x, y, 36);
    }

    /**
     * Pay info goes to infoPage in state 106 and to hud in state 104. In any other state it is
     * ignored.
     */
    public final void notifyInfo(boolean infoReady) {
        if (infoReady) {
            if (gameState == 106) {
                infoPage.dataPage = forum.getPayInfo();
            } else if(gameState == 104) {
            	hud.payInfo = forum.getPayInfo();
            }
        }
    }

}
