package unnamed;

import QQForum.InfoListener;
import QQForum.QQForum_2;

import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Game canvas: the paint routine drives the screen and game states; a few small static
// accessors follow.
final class GameCanvas extends FullCanvas implements Runnable, PlayerListener, InfoListener
{
    /**
     * Size 8 is SIZE_SMALL, style 0 is STYLE_PLAIN and face 32 is FACE_MONOSPACE.
     */
    private static Font font = Font.getFont(32, 0, 8);
    private static boolean initialized = true;
    private static boolean loaded = true;
    private static Graphics screenGraphics;
    static int screenWidth;
    static int screenHeight;
    private static int offsetX;
    private static int offsetY;
    private static boolean paused = false;
    private static boolean gameOver2 = false;
    private static Image[] images = new Image[14];
    private static Random random;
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
    private static boolean canFire;
    private static boolean gameOver;
    private static int deathTimer;
    private static int bossStage;
    private static int lives = 1;
    static int stageIndex;
    private static int clearCount;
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
    private static int enemyCount;
    private static int[] enemyTable;
    private static short[] effects = new short[6];
    private static int cycleTick;
    /**
     * Sprite pool storage: 60 slots of 8 ints each.
     */
    private static int[] pixelBuffer = new int[480];
    private static int bufferIndex = 0;
    private static int bufferX;
    private static int bufferY;
    private static int bufferWidth;
    private static int bulletX;
    private static int bulletY;
    private static Player music;
    private static int currentTrack;
    private static int musicPosition;
    private static boolean isActive = true;
    /**
     * Used as track numbers, not speeds: the track started when each stage 0 to 5 loads.
     * pairTableG holds the track resumed after a lost life.
     */
    private static short[] levelSpeeds = {
        9, 10, 9, 10, 9, 11
    };
    private static short[] pairTableG = {
        14, 15, 14, 15, 14, 16
    };
    /**
     * Stage 5 wave entries as triples of x, sprite type and parameter.
     */
    private static int[] enemySpawnTable = {
        5128, 14, 0, 5160, 13, 1, 5208, 13, 1, 5216,
        12, 41, 5272, 13, 1, 5304, 14, 0, 5352, 13,
        1
    };
    static int cursorX;
    static int bestScore;
    static int[] levelIndex;
    static byte[][] entryCache;
    static byte[] archiveData;

    ListCursor cursorPlayer;
    HelpScreen dataPage;
    SoundPlayer infoPage;
    boolean[] achieved = {
        false, false, false, false, false, false, false
    };
    /**
     * Points added to comboCount when the achievement at the same index is first announced.
     * achievedFlags marks which ones have been announced.
     */
    int[] achievementGoals = {
        3000, 1000, 1000, 1000, 1000, 2000, 1000
    };
    int comboCount = 0;
    boolean[] collected = {
        false, false, false, false
    };
    int bulletCount = 0;
    int fireTimer = 0;
    int dodgeCount = 0;
    int bombTimer = 0;
    int selectedItem = -1;
    boolean[] achievedFlags = {
        false, false, false, false, false, false, false
    };
    int dirty = 0;
    int lifeTimer = 2;
    int menuImages = 0;
    boolean menuOpen = false;
    Image[] buttonImages;
    Image backgroundImage;
    int charWidth = GameCanvas.font.stringWidth("\u6211");
    byte continues = 0;
    boolean[] purchased = {
        false, false, false, false
    };
    int continueCount = 0;
    boolean adShown = false;
    int hintX = GameCanvas.screenWidth;
    Image bgImage;
    QQForum_2 forum;
    Hud hud;
    static Image levelBgImage;
    byte[] dataBuffer;
    byte[] dataBin;
    byte musicTracks[][] = new byte[17][];
    static Image hudImage;
    static Image bgImage2;
    static int frameCounter3;
    static boolean inPaint = false;
    Image buffer;
    Graphics bufferGraphics;
    TileMapRenderer itemBox;
    int idleTicks = 0;
    static int elapsedSeconds;

    public final void paint(Graphics g)
    {
        // idleTicks keeps the state this frame started in. The soft keys, letterbox bars and
        // overlay hide calls further down are drawn only while it still equals gameState, so a
        // frame that changed state skips them.
        idleTicks = gameState;
        // Re-entry guard: a paint that arrives while another is running returns at once. Both the
        // normal tail and the negative-state exit clear inPaint, and the outer catch falls through
        // to that tail.
        if(inPaint)
        {
            return;
        }
        inPaint = true;
        g.setFont(font);
        try
        {
            if(initialized)
            {
                screenGraphics = g;
                initialized = false;
            }
            if(loaded)
            {
                reset();
                loaded = false;
            }
            if(musicPosition >= 0)
            {
                tickMusic();
                playTrack(musicPosition);
            }
            if(!paused)
            {
                // States 1, 50 and 51 are cleared to white and all others to black. While paused
                // nothing is cleared, so the previous frame stays under whatever the paused state
                // draws.
                int c = gameState != 1 && gameState != 50 && gameState != 51 ? 0 : 255;

                screenGraphics.setColor(c, c, c);
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                // offsetX + (0 - offsetX) is always 0, so the fill covers the whole screen
                // whatever the origin.
                screenGraphics.fillRect(offsetX + (0 - offsetX), offsetY + (0 - offsetY), screenWidth, screenHeight);
            }
            switch(gameState)
            {
            case 0: // '\0'
                try
                {
                    if(images[4] == null)
                        images[4] = Image.createImage("/ld0.png");
                    if(images[5] == null)
                        images[5] = Image.createImage("/ld1.png");
                    if(images[6] == null)
                        images[6] = Image.createImage("/ld2.png");
                    animFrame = (animFrame + 1) % 3;
                    screenGraphics.drawImage(images[4 + animFrame], offsetX + 120, offsetY + 201, 20);
                    if(frameCounter2 == 0)
                    {
                        try
                        {
                            // One 100000-byte scratch buffer serves every resource. Each copy is
                            // sized to the count that single read returned, so at most 100000
                            // bytes of a resource are kept.
                            byte buf[] = new byte[100000];
                            InputStream in = getClass().getResourceAsStream("/pic.bin");
                            int j = in.read(buf);
                            // A read at end of stream returns -1, which makes this array size
                            // throw. The empty catch then skips every load after it, and the stage
                            // still advances.
                            dataBuffer = new byte[j];
                            System.arraycopy(buf, 0, dataBuffer, 0, j);
                            in.close();
                            in = getClass().getResourceAsStream("/data.bin");
                            j = in.read(buf);
                            dataBin = new byte[j];
                            System.arraycopy(buf, 0, dataBin, 0, j);
                            in.close();
                            // Tracks /s0 to /s16 fill the 17 slots of musicTracks.
                            for(int i = 0; i < 17; i++)
                            {
                                in = getClass().getResourceAsStream((new StringBuffer()).append("/s").append(i).toString());
                                j = in.read(buf);
                                musicTracks[i] = new byte[j];
                                System.arraycopy(buf, 0, musicTracks[i], 0, j);
                                in.close();
                            }

                            System.gc();
                        }
                        catch(Exception e) { }
                        try
                        {
                            hudImage = Image.createImage("/p.png");
                            bgImage2 = Image.createImage("/boss.png");
                        }
                        catch(Exception e) { }
                        // Each loading step ends the frame with break, so the three-frame loading
                        // animation is repainted between the heavy steps.
                        frameCounter2++;
                        break;
                    }
                    if(frameCounter2 == 1)
                    {
                        try
                        {
                            InputStream in;
                            // The player is built from resource /s0 as MIDI. frameCounter2
                            // advances only when this succeeds, so a failing createPlayer repeats
                            // on every frame.
                            music = Manager.createPlayer(in = getClass().getResourceAsStream((new StringBuffer()).append("/s").append(0).toString()), "audio/midi");
                            try
                            {
                                music.deallocate();
                                music.addPlayerListener(this);
                            }
                            catch(Exception e) { }
                            currentTrack = 0;
                            in.close();
                            System.gc();
                            frameCounter2++;
                        }
                        catch(Exception e) { }
                        break;
                    }
                    if(frameCounter2 == 2)
                    {
                        // The high score is stored in hundreds. It is read back times 100 and
                        // never starts below 20000. Examples: stored 345 gives 34500, stored 50
                        // gives 20000.
                        hiScore = 0;
                        hiScore = accessIntRecord(true, "RUSH1", 0, 0, 4);
                        hiScore *= 100;
                        if(hiScore < 20000)
                            hiScore = 20000;
                        int t;
                        // The value read with arguments 4, 4 packs one byte each: lives (bits
                        // 0-7), level (8-15), ammoLimit (16-23) and bossAlive as 1 (24-31). The
                        // defaults would pack to 0x00060101. A stored 0 keeps the field defaults,
                        // so settings that are all zero cannot be restored.
                        if((t = accessIntRecord(true, "RUSH1", 0, 4, 4)) != 0)
                        {
                            // Each byte passes through a (byte) cast, so stored values 128 to 255
                            // come back negative.
                            lives = (byte)(t & 0xff);
                            level = (byte)(t >> 8 & 0xff);
                            ammoLimit = (byte)(t >> 16 & 0xff);
                            bossAlive = (t >> 24 & 0xff) == 1;
                        }
                        loadData();
                        gameState = 2;
                        // hasShield works as the enter-state flag. States 2, 3, 4, 5, 6 and 8 run
                        // their one-time setup only on the first frame after it is set, then clear
                        // it, so any new jump into one of those states must set it as well.
                        hasShield = true;
                        images[4] = null;
                        images[5] = null;
                        images[6] = null;
                        frameCounter2 = 0;
                    }
                }
                catch(Exception e) { }
                break;

            case 1: // '\001'
                try
                {
                    if(images[4] == null)
                        images[4] = Image.createImage("/l0.png");
                    if(images[5] == null)
                        images[5] = Image.createImage("/l1.png");
                    if(images[6] == null)
                        images[6] = Image.createImage("/l2.png");
                    if(images[7] == null)
                        images[7] = Image.createImage("/l3.png");
                    // Splash frames: image 4 on frameCounter2 2-3, 5 on 4-5, 6 on 6-7, 7 on 8-23.
                    // Nothing is drawn before frame 2, and frame 24 moves to state 0 with the
                    // images released.
                    if(frameCounter2 == 2)
                        animFrame = 4;
                    else
                    if(frameCounter2 == 4)
                        animFrame = 5;
                    else
                    if(frameCounter2 == 6)
                        animFrame = 6;
                    else
                    if(frameCounter2 == 8)
                        animFrame = 7;
                    screenGraphics.setColor(255, 255, 255);
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    if(frameCounter2 >= 2)
                        screenGraphics.drawImage(images[animFrame], offsetX + 36, offsetY + 103, 20);
                    frameCounter2++;
                    if(frameCounter2 == 24)
                    {
                        gameState = 0;
                        images[4] = null;
                        images[5] = null;
                        images[6] = null;
                        images[7] = null;
                        frameCounter2 = 0;
                        bgImage = null;
                        System.gc();
                        screenGraphics.setColor(0, 0, 0);
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                }
                catch(Exception e) { }
                break;

            case 2: // '\002'
            {
                if(hasShield)
                {
                    for(int i = 4; i < 14; i++)
                        images[i] = null;

                    System.gc();
                    for(int i = 1; i <= 3; i++)
                        loadSprite(i, 0);

                    try
                    {
                        if(images[0] == null)
                            images[0] = Image.createImage("/p00.png");
                    }
                    catch(Exception e)
                    {
                        System.out.println((new StringBuffer()).append("error in img[IMG_TITLE].....").append(e.toString()).toString());
                    }
                    try
                    {
                        if(backgroundImage == null)
                            backgroundImage = Image.createImage("/qqGameCenter.png");
                    }
                    catch(Exception e)
                    {
                        System.out.println((new StringBuffer()).append("error in qqTitle.....").append(e.toString()).toString());
                    }
                    buttonImages = new Image[7];
                    for(int i = 0; i < 7; i++)
                        try
                        {
                            if(buttonImages[i] == null)
                                buttonImages[i] = Image.createImage((new StringBuffer()).append("/ach").append(i + 1).append(".png").toString());
                        }
                        catch(Exception e)
                        {
                            System.out.println((new StringBuffer()).append("error in achx[iach].....").append(e.toString()).toString());
                        }
                    frameCounter = 0;
                    clearCount = 0;
                    stageIndex = 0;
                    bonus = ammoLimit;
                    fireHeld = true;
                    score = 0;
                    // Saving divides by 100, so the last two digits are dropped. 34567 is stored
                    // as 345 and reads back as 34500.
                    hiScore /= 100;
                    accessIntRecord(false, "RUSH1", hiScore, 0, 4);
                    hiScore *= 100;
                    animFrame = 0;
                    frameCounter2 = 0;
                    actionPressed = false;
                    hasShield = false;
                    itemBox = null;
                }
                screenGraphics.setClip(offsetX + 15, offsetY + 41 - 38, 215, 75);
                screenGraphics.drawImage(images[0], offsetX + 15, offsetY + 41 - 38, 20);
                int red;
                int green;
                int blue;
                if(animFrame % 3 == 0)
                {
                    red = 255;
                    green = 255;
                    blue = 255;
                } else
                if(animFrame % 3 == 1)
                {
                    red = 255;
                    green = 119;
                    blue = 99;
                } else
                {
                    red = 0;
                    green = 235;
                    blue = 219;
                }

                // The highlight bar follows the cursor at 19 px spacing: entry 2 sits at y 129.
                // Its colour cycles white, red and cyan with animFrame % 3.
                fillColorRectUnclipped(40, 91 + 19 * frameCounter, 29, 10, red, green, blue);
                drawSpriteUnclipped(1, 40, 91 + 19 * frameCounter, 29, 10, 0, 0);
                // the first entry blinks while it is being confirmed
                if(!actionPressed || frameCounter != 0 || animFrame / 3 % 2 == 0)
                    drawSpriteUnclipped(3, 104, 90, 32, 13, 0, 0);
                // backgroundImage is a strip of 13 px rows. Each entry clips a 13 px window and
                // shifts the image up 13 * k, so rows 0 to 3 land at y 109, 128, 147 and 166.
                screenGraphics.setClip(offsetX + 104 - 22, offsetY + 109, 95, 13);
                screenGraphics.drawImage(backgroundImage, offsetX + 104 - 0 - 22, offsetY + 109 - 0, 20);
                screenGraphics.setClip(offsetX + 104 - 15, offsetY + 128, 95, 13);
                screenGraphics.drawImage(backgroundImage, offsetX + 104 - 0 - 15, offsetY + 128 - 13, 20);
                screenGraphics.setClip(offsetX + 104 - 30, offsetY + 147, 95, 13);
                screenGraphics.drawImage(backgroundImage, offsetX + 104 - 0 - 30, offsetY + 147 - 26, 20);
                screenGraphics.setClip(offsetX + 104 - 22, offsetY + 166, 95, 13);
                screenGraphics.drawImage(backgroundImage, offsetX + 104 - 0 - 22, offsetY + 166 - 39, 20);
                drawSpriteUnclipped(3, 104, 185, 32, 13, 32, 0);
                drawSpriteUnclipped(3, 104, 204, 32, 13, 64, 0);
                drawSpriteUnclipped(3, 104, 223, 32, 13, 96, 0);
                // images[1] is kept here so that state 7 can restore it after the start entry
                // releases images 0 to 3.
                levelBgImage = images[1];
                if(actionPressed)
                {
                    if(frameCounter == 0)
                    {
                        if(frameCounter2 == 0)
                            setPendingTrack(0);
                        // Starting waits until isActive is set and more than 2 frames have passed,
                        // or 101 frames in any case. frameCounter2 counts only while actionPressed
                        // stays set, which only the start entry leaves set.
                        if(isActive && frameCounter2 > 2 || frameCounter2 > 100)
                        {
                            for(int i = 0; i <= 3; i++)
                                images[i] = null;

                            System.gc();
                            gameState = 5;
                            hasShield = true;
                            actionPressed = false;
                            bombTimer = 0;
                        }
                    } else
                    if(frameCounter == 1)
                    {
                        actionPressed = false;
                        try
                        {
                            forum.initForum();
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    } else
                    if(frameCounter == 2)
                    {
                        hud.open(gameState);
                        gameState = 104;
                        actionPressed = false;
                    } else
                    if(frameCounter == 3)
                    {
                        infoPage.open(0, gameState);
                        gameState = 106;
                        hasShield = true;
                        actionPressed = false;
                    } else
                    if(frameCounter == 4)
                    {
                        actionPressed = false;
                        cursorPlayer.select();
                    } else
                    if(frameCounter == 5)
                    {
                        gameState = 3;
                        hasShield = true;
                        actionPressed = false;
                    } else
                    if(frameCounter == 6)
                    {
                        gameState = 4;
                        hasShield = true;
                        actionPressed = false;
                    } else
                    if(frameCounter == 7)
                    {
                        gameState = 107;
                        actionPressed = false;
                        dataPage.open();
                    }
                    frameCounter2++;
                }
                // animFrame wraps at 48. 48 is divisible by 3 and 6, so the % 3 colour cycle and
                // the / 3 % 2 blink carry on without a jump at the wrap.
                animFrame = (animFrame + 1) % 48;
                break;
            }

            case 3: // '\003'
            {
                if(hasShield)
                {
                    frameCounter = 0;
                    hasShield = false;
                    loadSprite(11, 0);
                }
                int red;
                int green;
                int blue;
                if(animFrame % 3 == 0)
                {
                    red = 255;
                    green = 255;
                    blue = 255;
                } else
                if(animFrame % 3 == 1)
                {
                    red = 255;
                    green = 119;
                    blue = 99;
                } else
                {
                    red = 0;
                    green = 235;
                    blue = 219;
                }

                fillColorRectUnclipped(30, 96 + 16 * frameCounter, 29, 10, red, green, blue);
                drawSpriteUnclipped(1, 30, 96 + 16 * frameCounter, 29, 10, 0, 0);
                drawSpriteUnclipped(3, 105, 46, 32, 13, 80, 13);
                drawSpriteUnclipped(3, 62, 94, 32, 13, 16, 13);
                // lives toggles between 0 and 1 here. The source row is 13 * (1 - lives): row 0
                // when 1, row 13 when 0.
                drawSpriteUnclipped(3, 161, 94, 16, 13, 0, 13 * (1 - lives));
                drawSpriteUnclipped(3, 62, 110, 32, 13, 48, 13);
                if(actionPressed)
                {
                    if(frameCounter == 0)
                    {
                        lives = (lives + 1) % 2;
                        if(lives == 0)
                        {
                            tickMusic();
                            isActive = true;
                        }
                    } else
                    {
                        gameState = 2;
                        hasShield = true;
                        images[11] = null;
                        byte dat[];
                        // Saved layout as read back in state 0. Example: lives 0, level 1,
                        // ammoLimit 6, bossAlive true packs to 0x01060100. Each shifted byte is
                        // masked so sign extension of a negative byte cannot spill into higher
                        // bytes.
                        dat = new byte[4];
                        dat[0] = (byte)lives;
                        dat[1] = (byte)level;
                        dat[2] = (byte)ammoLimit;
                        dat[3] = (byte)(bossAlive ? 1 : 0);
                        // the four settings bytes are packed into one record value
                        accessIntRecord(false, "RUSH1", dat[0] & 0xff | dat[1] << 8 & 0xff00 | dat[2] << 16 & 0xff0000 | dat[3] << 24 & 0xff000000, 4, 4);
                    }
                    actionPressed = false;
                }
                animFrame = (animFrame + 1) % 48;
                break;
            }

            case 4: // '\004'
                if(hasShield)
                {
                    frameCounter2 = 0;
                    frameCounter = 0;
                    hasShield = false;
                }
                keysNow = scrollOffset;
                if(images[2] == null)
                    loadSprite(2, frameCounter == 0 ? 0 : 22);
                screenGraphics.drawImage(images[2], offsetX + 0, offsetY + frameCounter2, 20);
                // Holding both vertical keys does nothing. Down scrolls the page 2 px a frame
                // until its bottom meets the screen bottom; up scrolls back to offset 0.
                if((keysNow & 4096) == 0 && (keysNow & 4) == 0 || (keysNow & 32768) != 0 || (keysNow & 256) != 0)
                {
                    if(((keysNow & 32768) != 0 || (keysNow & 256) != 0) && (keysNow & 4096) == 0 && (keysNow & 4) == 0 && frameCounter2 > screenHeight - images[2].getHeight())
                        frameCounter2 -= 2;
                } else
                if(frameCounter2 < 0)
                    frameCounter2 += 2;
                // Page 0 switches on the keys that state 9 reads as right, page 1 on those it
                // reads as left. The page image is reloaded from the new frame index (0 or 22) and
                // the scroll returns to the top.
                if(frameCounter == 0 && ((keysNow & 16384) != 0 || (keysNow & 0x40) != 0) || frameCounter == 1 && ((keysNow & 8192) != 0 || (keysNow & 0x10) != 0))
                {
                    frameCounter = frameCounter != 0 ? 0 : 1;
                    images[2] = null;
                    System.gc();
                    frameCounter2 = 0;
                }
                if(actionPressed)
                {
                    gameState = 2;
                    hasShield = true;
                    actionPressed = false;
                    images[2] = null;
                    System.gc();
                }
                break;

            case 5: // '\005'
                if(hasShield)
                {
                    setPendingTrack(4);
                    for(int i = 4; i <= 7; i++)
                        loadSprite(i, 0);

                    // The sprite pool is 60 slots of 8 ints (480 in pixelBuffer). Every slot gets
                    // -1 in field 6, and bufferX, bufferY and bufferWidth are reset to 0, -1, -1
                    // together, the same as on stage load.
                    for(int i = 0; i < 60; i++)
                        pixelBuffer[i * 8 + 6] = -1;

                    bufferX = 0;
                    bufferY = -1;
                    bufferWidth = -1;
                    addSprite(0, 332, 24, 0, 0, 0);
                    scrollX = 0;
                    frameCounter2 = 0;
                    hasShield = false;
                }
                screenGraphics.drawImage(images[4], offsetX + 0, offsetY + 0, 20);
                // Intro text appears 15 px per frame in three lines. The widths run 15 to 75 over
                // frames 70-74, 15 to 150 over 75-84 and 15 to 60 over 85-88. Example: frame 72
                // shows 45 px.
                if(frameCounter2 >= 70 && frameCounter2 < 75)
                {
                    drawSpriteUnclipped(6, 36, 39, 15 + (frameCounter2 - 70) * 15, 15, 0, 0);
                } else
                if(frameCounter2 >= 75 && frameCounter2 < 85)
                {
                    drawSpriteUnclipped(6, 36, 39, 75, 15, 0, 0);
                    drawSpriteUnclipped(6, 66, 59, 15 + (frameCounter2 - 70 - 5) * 15, 15, 75, 0);
                } else
                if(frameCounter2 >= 85 && frameCounter2 < 89)
                {
                    drawSpriteUnclipped(6, 36, 39, 75, 15, 0, 0);
                    drawSpriteUnclipped(6, 66, 59, 150, 15, 75, 0);
                    drawSpriteUnclipped(6, 95, 132, 15 + (frameCounter2 - 70 - 15) * 15, 15, 225, 0);
                } else
                if(frameCounter2 >= 89)
                {
                    drawSpriteUnclipped(6, 36, 39, 75, 15, 0, 0);
                    drawSpriteUnclipped(6, 66, 59, 150, 15, 75, 0);
                    drawSpriteUnclipped(6, 95, 132, 60, 15, 225, 0);
                }
                updateEnemies();
                frameCounter2++;
                animFrame = (animFrame + 1) % 48;
                break;

            case 6: // '\006'
                if(hasShield)
                {
                    for(int i = 12; i <= 13; i++)
                        images[i] = null;

                    itemBox = null;
                    System.gc();
                    if(stageIndex == 5)
                    {
                        images[7] = null;
                        System.gc();
                        // Clearing stage 5 sets achievement 0, and achievement 5 as well when
                        // bombTimer is still 0. bombTimer is reset only when a new game starts
                        // from the title.
                        achieved[0] = true;
                        if(bombTimer == 0)
                            achieved[5] = true;
                        saveOwnedItems();
                        loadSprite(9, 0);
                        addSprite(4, 124, 160, 0, 0, 0);
                    } else
                    {
                        loadSprite(8, 0);
                        addSprite(2, -8, 232, 0, 0, 0);
                        setPendingTrack(2);
                    }
                    scrollX = 0;
                    animFrame = 0;
                    frameCounter2 = 0;
                    frameCounter = 0;
                    hasShield = false;
                }
                if(playerState == 6)
                {
                    if(bonus < 0)
                    {
                        drawSpriteUnclipped(10, 83, 113, 64, 13, 64, 0);
                        // With bonus below 0 the screen returns to the title once isActive is set,
                        // or after 150 frames.
                        if(isActive || frameCounter2 > 150)
                        {
                            gameState = 2;
                            hasShield = true;
                            itemBox = null;
                        }
                    } else
                    if(frameCounter2 > 10)
                    {
                        // scroll back up to 832 pixels and rewind the enemy table accordingly
                        for(int i = scrollX; scrollX > i - 832 && scrollX >= 0;)
                        {
                            for(; enemyCount > 0 && enemyTable[enemyCount * 4] >= scrollX + 320; enemyCount--);
                            scrollX -= 16;
                            if(scrollX < 0)
                            {
                                scrollX = 0;
                                break;
                            }
                        }

                        playerState = 0;
                        bossStage = -1;
                        frameCounter2 = 0;
                        frameCounter = 0;
                        canFire = true;
                        deathTimer = 0;
                        bulletX = 1;
                        // This increment balances the enemyCount-- done in state 9 just before the
                        // switch to state 6 on a lost life.
                        enemyCount++;
                        gameState = 9;
                        if(itemBox != null)
                            itemBox.needsRedraw = true;
                        setPendingTrack(pairTableG[stageIndex]);
                    }
                } else
                {
                    if(stageIndex == 5)
                    {
                        images[7] = null;
                        fillColorRect(0, 0, 240, 64, 219, 43, 0);
                        drawSprite(9, 0, 64, 240, 176, 16, 0);
                        if(frameCounter == 1)
                        {
                            if(frameCounter2 >= 5 && frameCounter2 < 16)
                            {
                                drawSpriteUnclipped(6, 44, 33, 15 + (frameCounter2 - 5) * 15, 15, 0, 30);
                            } else
                            if(frameCounter2 >= 16 && frameCounter2 < 26)
                            {
                                drawSpriteUnclipped(6, 44, 33, 165, 15, 0, 30);
                                drawSpriteUnclipped(6, 49, 52, 15 + (frameCounter2 - 5 - 11) * 15, 15, 165, 30);
                            } else
                            if(frameCounter2 >= 17)
                            {
                                drawSpriteUnclipped(6, 44, 33, 165, 15, 0, 30);
                                drawSpriteUnclipped(6, 49, 52, 150, 15, 165, 30);
                            }
                            if(frameCounter2 >= 41)
                            {
                                // After the last stage stageIndex wraps to 0 and clearCount grows,
                                // which shortens the bulletX cycle on the next round. bonus gains
                                // 1, capped at 99.
                                gameState = 8;
                                hasShield = true;
                                fireHeld = false;
                                bonus++;
                                if(bonus > 99)
                                    bonus = 99;
                                stageIndex = (stageIndex + 1) % 6;
                                clearCount++;
                                applySpriteEvent(0);
                            }
                        }
                    } else
                    {
                        drawSprite(8, 0, 96, 240, 144, 0, 16);
                        drawSprite(8, 48, 80, 16, 16, 16 + animFrame / 2 % 3 * 16, 0);
                        drawSpriteUnclipped(11, 22, 9, 7, 7, 119, 0);
                        drawSpriteUnclipped(11, 31, 9, 7, 7, 112, 0);
                        drawNumber(bonus, 40, 9, 2);
                        drawSpriteUnclipped(11, 181, 9, 21, 7, 84, 0);
                        drawSpriteUnclipped(11, 203, 9, 7, 7, 105, 0);
                        drawNumber(bombs, 211, 9, 1);
                        drawNumber(score, 9, 20, 8);
                        drawSpriteUnclipped(11, 160, 20, 14, 7, 70, 0);
                        drawNumber(hiScore, 178, 20, 8);
                        // Stage 4 shows a longer title: a 195 px second line and a third line of
                        // 105 px.
                        if(stageIndex == 4)
                        {
                            if(frameCounter2 >= 20 && frameCounter2 < 24)
                            {
                                drawSpriteUnclipped(6, 93, 33, 15 + (frameCounter2 - 20) * 15, 15, 0, 15);
                            } else
                            if(frameCounter2 >= 24 && frameCounter2 < 37)
                            {
                                drawSpriteUnclipped(6, 93, 33, 60, 15, 0, 15);
                                drawSpriteUnclipped(6, 37, 51, 15 + (frameCounter2 - 20 - 4) * 15, 15, 60, 15);
                                if(frameCounter2 >= 25)
                                    drawSpriteUnclipped(6, 52, 51, 15, 15, 285 + stageIndex * 15, 0);
                            } else
                            if(frameCounter2 >= 37 && frameCounter2 < 44)
                            {
                                drawSpriteUnclipped(6, 93, 33, 60, 15, 0, 15);
                                drawSpriteUnclipped(6, 37, 51, 195, 15, 60, 15);
                                drawSpriteUnclipped(6, 52, 51, 15, 15, 285 + stageIndex * 15, 0);
                                drawSpriteUnclipped(6, 77, 69, 15 + (frameCounter2 - 20 - 17) * 15, 15, 255, 15);
                            } else
                            if(frameCounter2 >= 44)
                            {
                                drawSpriteUnclipped(6, 93, 33, 60, 15, 0, 15);
                                drawSpriteUnclipped(6, 37, 51, 195, 15, 60, 15);
                                drawSpriteUnclipped(6, 52, 51, 15, 15, 285 + stageIndex * 15, 0);
                                drawSpriteUnclipped(6, 77, 69, 105, 15, 255, 15);
                            }
                        } else
                        if(frameCounter2 >= 20 && frameCounter2 < 24)
                        {
                            drawSpriteUnclipped(6, 93, 33, 15 + (frameCounter2 - 20) * 15, 15, 0, 15);
                        } else
                        if(frameCounter2 >= 24 && frameCounter2 < 32)
                        {
                            drawSpriteUnclipped(6, 93, 33, 60, 15, 0, 15);
                            drawSpriteUnclipped(6, 65, 51, 15 + (frameCounter2 - 20 - 4) * 15, 15, 60, 15);
                            if(frameCounter2 >= 25)
                                drawSpriteUnclipped(6, 80, 51, 15, 15, 285 + stageIndex * 15, 0);
                        } else
                        if(frameCounter2 >= 32)
                        {
                            drawSpriteUnclipped(6, 93, 33, 60, 15, 0, 15);
                            drawSpriteUnclipped(6, 65, 51, 120, 15, 60, 15);
                            drawSpriteUnclipped(6, 80, 51, 15, 15, 285 + stageIndex * 15, 0);
                        }
                    }
                    updateEnemies();
                    animFrame = (animFrame + 1) % 48;
                }
                frameCounter2++;
                break;

            case 7: // '\007'
            {
                if(images[1] == null)
                    images[1] = levelBgImage;
                int red;
                int green;
                int blue;
                if(++animFrame % 3 == 0)
                {
                    red = 255;
                    green = 255;
                    blue = 255;
                } else
                if(animFrame % 3 == 1)
                {
                    red = 255;
                    green = 119;
                    blue = 99;
                } else
                {
                    red = 0;
                    green = 235;
                    blue = 219;
                }

                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                // Pause entries sit 19 px apart from y 80, and the bar is drawn 1 px lower than
                // the text.
                fillColorRectUnclipped(47, 80 + 19 * frameCounter + 1, 29, 10, red, green, blue);
                drawSpriteUnclipped(1, 47, 80 + 19 * frameCounter + 1, 29, 10, 0, 0);
                drawShadowText("\u7ee7\u7eed\u6e38\u620f", 80, 80, 0);
                drawShadowText("QQ\u8054\u7f51\u793e\u533a", 80, 99, 0);
                drawShadowText("\u56de\u5230\u4e3b\u83dc\u5355", 80, 118, 0);
                drawShadowText("\u58f0\u97f3", 80, 137, 0);
                // The on/off word starts three one-character widths right of the entry text.
                drawShadowText(lives > 0 ? "\u5f00" : "\u5173", 80 + charWidth * 3, 137, 0);
                drawSoftKeys("\u786e\u5b9a", "\u8fd4\u56de");
                if(actionPressed2)
                {
                    // Resuming maps the boss tracks: 7 or 12 resumes as 12, 8 or 13 as 13. Any
                    // other track resumes the stage's pairTableG entry.
                    setPendingTrack(currentTrack != 7 && currentTrack != 12 ? currentTrack != 8 && currentTrack != 13 ? (int)pairTableG[stageIndex] : 13 : 12);
                    gameState = 9;
                    paused = false;
                    actionPressed2 = false;
                    scrollOffset = 0;
                    frameCounter = 0;
                }
                break;
            }

            case 8: // '\b'
                if(hasShield)
                {
                    try
                    {
                        for(int i = 0; i <= 5; i++)
                            images[i] = null;

                        for(int i = 8; i <= 9; i++)
                            images[i] = null;

                        levelData = null;
                        spriteData = null;
                        System.gc();
                        loadArchive("/data.bin", false, dataBin);
                        (new StringBuffer()).append("/bg").append(stageIndex + 1).toString();
                        loadTableData(0);
                        (new StringBuffer()).append("/pz").append(stageIndex + 1).toString();
                        loadTableData(1);
                        (new StringBuffer()).append("/be").append(stageIndex + 1).toString();
                        loadTableData(2);
                        releaseArchive();
                        for(int i = 6; i <= 7; i++)
                            loadSprite(i, 0);

                        for(int i = 10; i <= 11; i++)
                            loadSprite(i, 0);

                        for(int i = 12; i <= 13; i++)
                            loadSprite(i, stageIndex * 2);

                    }
                    catch(Exception e) { }
                    playerState = 0;
                    bossStage = -1;
                    frameCounter2 = 0;
                    frameCounter = 0;
                    canFire = true;
                    scrollX = 0;
                    enemyCount = 0;
                    resetPlayer();
                    cycleTick = 0;
                    for(int i = 0; i < 1; i++)
                        effects[0] = 0;

                    for(int i = 0; i < 60; i++)
                        pixelBuffer[i * 8 + 6] = -1;

                    bufferX = 0;
                    bufferY = -1;
                    bufferWidth = -1;
                    bulletX = 0;
                    // The cycle shortens by 8 for every two clears and bottoms out at 64.
                    // Examples: clearCount 0 or 1 gives 128, 3 gives 120, 8 gives 96, 16 or more
                    // gives 64.
                    bulletY = 128 - clearCount / 2 * 8;
                    if(bulletY < 64)
                        bulletY = 64;
                    gameOver = false;
                    deathTimer = 0;
                    setPendingTrack(levelSpeeds[stageIndex]);
                    animFrame = 0;
                    actionPressed = false;
                    actionHeld = false;
                    actionPressed2 = false;
                    paused = false;
                    hasShield = false;
                }
                // State 8 always hands over to state 9 in the same frame. Its setup runs only when
                // hasShield is set.
                gameState = 9;
                if(itemBox != null)
                    itemBox.needsRedraw = true;
                adShown = false;
                hintX = screenWidth;
                break;

            case 9: // '\t'
            {
                // canFire marks the first frame of play. It drops any input latched before the
                // stage started.
                if(canFire)
                {
                    scrollOffset = 0;
                    actionPressed2 = false;
                    firePressed = false;
                    actionHeld = false;
                    actionPressed = false;
                    hit = false;
                    canFire = false;
                }
                // fold the raw key bits into direction bits: 1 left, 2 up, 4 right, 8 down, 16 fire
                dirMask = 0;
                keysNow = scrollOffset;
                if((keysNow & 4) != 0 || (keysNow & 4096) != 0)
                    dirMask |= 2;
                if((keysNow & 0x10) != 0 || (keysNow & 8192) != 0)
                    dirMask |= 1;
                if((keysNow & 0x40) != 0 || (keysNow & 16384) != 0)
                    dirMask |= 4;
                if((keysNow & 256) != 0 || (keysNow & 32768) != 0)
                    dirMask |= 8;
                // Single keys that set two direction bits: 2 gives up+left, 8 gives up+right, 128
                // or 0x20000 gives down+left, 512 or 0x40000 gives down+right. The last four also
                // raise actionPressed or actionHeld below.
                if((keysNow & 2) != 0)
                {
                    dirMask |= 2;
                    dirMask |= 1;
                }
                if((keysNow & 8) != 0)
                {
                    dirMask |= 2;
                    dirMask |= 4;
                }
                if((keysNow & 128) != 0 || (keysNow & 0x20000) != 0)
                {
                    dirMask |= 8;
                    dirMask |= 1;
                }
                if((keysNow & 512) != 0 || (keysNow & 0x40000) != 0)
                {
                    dirMask |= 8;
                    dirMask |= 4;
                }
                if((keysNow & 32) != 0 || (keysNow & 0x10000) != 0)
                    dirMask |= 16;
                if((keysNow & 32) != 0 || (keysNow & 0x10000) != 0 || (keysNow & 0x20000) != 0 || (keysNow & 0x40000) != 0)
                    actionPressed = true;
                if((keysNow & 1) != 0 || (keysNow & 128) != 0 || (keysNow & 512) != 0)
                    actionHeld = true;
                // Opposite directions cancel. -3, -9, -2 and -5 are ~2, ~8, ~1 and ~4, so up with
                // down clears both, and left with right clears both.
                if((dirMask & 2) != 0 && (dirMask & 8) != 0)
                {
                    dirMask &= -3;
                    dirMask &= -9;
                }
                if((dirMask & 1) != 0 && (dirMask & 4) != 0)
                {
                    dirMask &= -2;
                    dirMask &= -5;
                }
                if(playerState == 2)
                {
                    int t;
                    // scrollX - scrollX % 8 + playerX is the player's level x, with the scroll
                    // rounded down to the 8 px tile grid. Example: scrollX 21 and playerX 100
                    // probe x 116.
                    if((t = getTileAt(scrollX - scrollX % 8 + playerX, playerY, 1)) == 1)
                        playerState = 0;
                    else
                    if(t == 2)
                        playerState = 4;
                    else
                    {
                        playerY += 8;
                        if(facing == 1)
                        {
                            if(playerX > 16)
                                playerX -= 4;
                        } else
                        if(playerX < screenWidth / 2)
                            playerX += 4;
                        else
                        if(scrollX < levelCount)
                        {
                            scrollX += 4;
                            if(scrollX > levelCount)
                                scrollX = levelCount;
                        } else
                        if(playerX < screenWidth - 16)
                            playerX += 4;
                    }
                } else
                if(playerState == 3)
                {
                    if(getTileAt(scrollX - scrollX % 8 + playerX, playerY, 1) == 2 && getTileAt(scrollX - scrollX % 8 + playerX, playerY, 4) != 0)
                        playerState = 4;
                    else
                    {
                        // Jump arc: bonusTimer starts at 1 and rises 4 px on ticks 1 to 6 (24 px
                        // in all), hovers on ticks 7 and 8, then drops 8 px a frame until the tile
                        // below stops it.
                        if(bonusTimer <= 8)
                        {
                            if(bonusTimer < 7)
                                playerY -= 4;
                            bonusTimer++;
                        } else
                        if(getTileAt(scrollX - scrollX % 8 + playerX, playerY, 1) != 1 && getTileAt(scrollX - scrollX % 8 + playerX, playerY, 4) != 0)
                            playerY += 8;
                        else
                            playerState = 0;
                        if(hit && playerState == 3)
                        {
                            if(facing == 1)
                            {
                                if(playerX > 16)
                                    playerX -= 4;
                            } else
                            if(playerX < screenWidth / 2)
                                playerX += 4;
                            else
                            if(scrollX < levelCount)
                            {
                                scrollX += 4;
                                if(scrollX > levelCount)
                                    scrollX = levelCount;
                            } else
                            if(playerX < screenWidth - 16)
                                playerX += 4;
                        }
                    }
                } else
                if(playerState == 5)
                {
                    if(hit)
                        if(facing == 1)
                        {
                            if(playerX > 16)
                                playerX -= 4;
                        } else
                        if(playerX < screenWidth / 2)
                            playerX += 4;
                        else
                        if(scrollX < levelCount)
                        {
                            scrollX += 4;
                            if(scrollX > levelCount)
                                scrollX = levelCount;
                        } else
                        if(playerX < screenWidth - 16)
                            playerX += 4;
                    if(bonusTimer == 1)
                    {
                        setPendingTrack(1);
                        actionPressed2 = false;
                    }
                    // Falling-off arc: up 8 px while bonusTimer is 1 or 2, then down 8 px a frame
                    // until y reaches 224, where playerState becomes 6 with bonusTimer reset to 1.
                    if(bonusTimer <= 4)
                    {
                        if(bonusTimer < 3)
                            playerY -= 8;
                        bonusTimer++;
                    } else
                    if(playerY >= 224)
                    {
                        playerState = 6;
                        bonusTimer = 1;
                    } else
                    {
                        playerY += 8;
                    }
                } else
                if(playerState == 6)
                {
                    bonusTimer++;
                    // A lost life waits more than 10 frames and for isActive. bonus 0 opens the
                    // cursorPlayer screen in mode 1 (state 101); any other value returns to state
                    // 6 with the player reset.
                    if(bonusTimer > 10 && isActive)
                    {
                        gameState = 6;
                        if(bonus == 0)
                        {
                            playerState = 0;
                            cursorPlayer.open(1);
                            gameState = 101;
                            break;
                        }
                        frameCounter2 = 0;
                        enemyCount--;
                        applySpriteEvent(0);
                        fireHeld = true;
                        resetPlayer();
                        break;
                    }
                }
                // hit carries sideways motion into the jump (3) and fall (5) states. Every other
                // state clears it each frame.
                if(playerState != 5 && playerState != 3)
                    hit = false;
                boolean bjumped = false;
                if(playerState < 5 && !gameOver)
                {
                    if(actionPressed && playerState < 4 && attackPhase % 4 == 0)
                    {
                        attackPhase = 1;
                        effectTimer = 4;
                    }
                    if(actionHeld && active && playerState < 4 && attackPhase == 0 && lastEnemyType > -1)
                    {
                        attackPhase = 2 + lastEnemyType;
                        active = false;
                    }
                    actionPressed = false;
                    actionHeld = false;
                    // Crouch (1) is dropped every frame and set again only while down is held.
                    if(playerState == 1)
                        playerState = 0;
                    if((dirMask & 1) != 0)
                    {
                        facing = 1;
                        // Walking needs a standing player, no timed attack (attackPhase % 4 == 0)
                        // and down not held. Stepping onto a spot where tile probe 0 returns 0
                        // starts a fall (state 2).
                        if(playerState == 0 && attackPhase % 4 == 0 && (dirMask & 8) == 0)
                        {
                            hit = true;
                            if(getTileAt(scrollX - scrollX % 8 + playerX, playerY, 0) == 0)
                                playerState = 2;
                            if(playerX > 16)
                                playerX -= 4;
                        }
                    } else
                    if((dirMask & 4) != 0)
                    {
                        facing = 0;
                        if(playerState == 0 && attackPhase % 4 == 0 && (dirMask & 8) == 0)
                        {
                            hit = true;
                            if(getTileAt(scrollX - scrollX % 8 + playerX, playerY, 0) == 0)
                                playerState = 2;
                            if(playerX < screenWidth / 2)
                                playerX += 4;
                            else
                            if(scrollX < levelCount)
                            {
                                scrollX += 4;
                                if(scrollX > levelCount)
                                    scrollX = levelCount;
                            } else
                            if(playerX < screenWidth - 16)
                                playerX += 4;
                        }
                    }
                    // Down over a tile where probe 3 returns 2 starts climbing (state 4);
                    // otherwise the player crouches. While climbing, down moves 4 px until probe 0
                    // returns 1.
                    if((dirMask & 8) != 0)
                    {
                        if(playerState == 0)
                        {
                            if(getTileAt(scrollX - scrollX % 8 + playerX, playerY, 3) == 2)
                            {
                                bjumped = true;
                                playerState = 4;
                            } else
                            {
                                playerState = 1;
                            }
                        } else
                        if(playerState == 4)
                        {
                            bjumped = true;
                            int t;
                            if((t = getTileAt(scrollX - scrollX % 8 + playerX, playerY, 0)) == 1)
                                playerState = 0;
                            else
                            if(t == 2)
                                playerY += 4;
                        }
                    } else
                    if((dirMask & 2) != 0)
                    {
                        if(playerState == 0)
                        {
                            if(getTileAt(scrollX - scrollX % 8 + playerX, playerY, 2) == 2)
                                playerState = 4;
                        } else
                        if(playerState == 4)
                        {
                            bjumped = true;
                            if(getTileAt(scrollX - scrollX % 8 + playerX, playerY, 4) == 0)
                                playerState = 0;
                            else
                                playerY -= 4;
                        }
                    }
                    // A jump needs a standing player and is refused where probe 0 returns 2 while
                    // probe 4 is non-zero.
                    if(firePressed && playerState == 0 && (getTileAt(scrollX - scrollX % 8 + playerX, playerY, 0) != 2 || getTileAt(scrollX - scrollX % 8 + playerX, playerY, 4) == 0))
                    {
                        playerState = 3;
                        bonusTimer = 1;
                    }
                    firePressed = false;
                }
                // 24 + stageIndex / 5 * 50 is 24 for stages 0 to 4 and 74 for stage 5, using
                // integer division. The same bound is used below for leaving the game-over
                // sequence and for drawing the player, so the three must change together.
                if(!gameOver || deathTimer <= 24 + stageIndex / 5 * 50)
                {
                    // The HUD rows shift up with the origin: offsetY 30 puts the first row at -11
                    // and the second at 10.
                    int scoreY = 9 - offsetY * 2 / 3;
                    int hiY = 20 - offsetY / 3;
                    drawSpriteUnclipped(11, 22, scoreY, 7, 7, 119, 0);
                    drawSpriteUnclipped(11, 31, scoreY, 7, 7, 112, 0);
                    drawNumber(bonus, 40, scoreY, 2);
                    drawSpriteUnclipped(11, 181, scoreY, 21, 7, 84, 0);
                    drawSpriteUnclipped(11, 203, scoreY, 7, 7, 105, 0);
                    drawNumber(bombs, 211, scoreY, 1);
                    drawNumber(score, 9, hiY, 8);
                    drawSpriteUnclipped(11, 160, hiY, 14, 7, 70, 0);
                    drawNumber(hiScore, 178, hiY, 8);
                    drawSpriteUnclipped(11, 70, scoreY, 7, 7, 70, 0);
                    drawSpriteUnclipped(11, 77, scoreY, 7, 7, 84, 0);
                    if(gameState == 9 || gameState == 7)
                    {
                        // The fill width is 70 * fireDelay / 6 over a 70 px frame (drawRect width
                        // 69). fireDelay 5 gives 58 px; 6 fills it.
                        fillRectAt(0xff0000, 86, scoreY - 1, (70 * fireDelay) / 6, 9);
                        drawRectAt(0xffffff, 86, scoreY - 1, 69, 8);
                    }
                    if(itemBox == null)
                    {
                        // The tile renderer is built lazily. Its row count is levelData.length /
                        // 15. States 2 and 6 set it to null so it is rebuilt against freshly
                        // loaded level data and images.
                        int mapH = levelData.length / 15;
                        itemBox = new TileMapRenderer(bufferGraphics, buffer, 12, images, mapH, 15, levelData);
                        itemBox.needsRedraw = true;
                    }
                    itemBox.scrollTo(scrollX, 32);
                    itemBox.paintWrapped(screenGraphics, 0, offsetY + 32);
                }
                if(gameOver)
                {
                    // Ending sequence: on deathTimer 0 stage 5 requests track 5. In stage 5,
                    // firework sprites of type 7 are then placed at fixed frames 4 to 42.
                    if(deathTimer == 0)
                    {
                        actionPressed2 = false;
                        if(stageIndex == 5)
                        {
                            setPendingTrack(5);
                            applySpriteEvent(0);
                        }
                    } else
                    if(deathTimer != 23 && (deathTimer >= 24 + stageIndex / 5 * 50 || isActive && stageIndex == 5) && playerState < 5)
                    {
                        gameState = 6;
                        hasShield = true;
                        applySpriteEvent(0);
                    }
                    if(stageIndex == 5)
                        if(deathTimer == 4)
                            addSprite(7, scrollX + 184, 200, -2, 0, 0);
                        else
                        if(deathTimer == 10)
                            addSprite(7, scrollX + 160, 188, -2, 0, 0);
                        else
                        if(deathTimer == 15)
                            addSprite(7, scrollX + 184, 152, -2, 0, 0);
                        else
                        if(deathTimer == 20)
                            addSprite(7, scrollX + 176, 140, -2, 0, 0);
                        else
                        if(deathTimer == 26)
                            addSprite(7, scrollX + 184, 124, -2, 0, 0);
                        else
                        if(deathTimer == 31)
                            addSprite(7, scrollX + 172, 108, -2, 0, 0);
                        else
                        if(deathTimer == 37)
                            addSprite(7, scrollX + 168, 92, -2, 0, 0);
                        else
                        if(deathTimer == 42)
                            addSprite(7, scrollX + 176, 76, -2, 0, 0);
                    deathTimer++;
                }
                processSprites();
                spawnDue();
                updateEnemies();
                spawnFromMap();
                // player frame: draw offset, cell size and source position in the sprite sheet
                int drawDx = 0;
                int drawDy = 0;
                int cellW = 16;
                int cellH = 32;
                int srcX = 16;
                int srcY = 0;
                if(playerState == 0)
                {
                    if(attackPhase == 0 && lastEnemyType == 0)
                    {
                        cellW = 32;
                        srcX = 48;
                        srcY = 64;
                        drawDx = -8;
                    } else
                    if(attackPhase == 1)
                    {
                        if(effectTimer < 5)
                        {
                            cellW = 32;
                            srcX = 184;
                            // Attack pose offset: facing 0 gives -3, facing 1 gives -13.
                            drawDx = -8 + (1 - facing * 2) * 5;
                        }
                    } else
                    if(attackPhase == 2)
                    {
                        cellW = 32;
                        srcY = 64;
                        drawDx = -8;
                    } else
                    if(attackPhase == 4 || attackPhase == 0 && lastEnemyType == 2)
                    {
                        cellW = 24;
                        srcX = 112;
                        drawDx = -4;
                    }
                    if(hit)
                        if(lastEnemyType == 0)
                            srcX += animFrame % 2 * cellW;
                        else
                        if(lastEnemyType == 2)
                            srcX += animFrame % 3 * cellW;
                        else
                            srcX += animFrame % 3 * cellW * 2;
                } else
                if(playerState == 1)
                {
                    cellW = 32;
                    cellH = 16;
                    srcX = 112;
                    srcY = 96;
                    drawDx = -8;
                    drawDy = 16;
                    if(attackPhase == 0 && lastEnemyType == 0)
                    {
                        srcX = 152;
                        srcY = 64;
                    } else
                    if(attackPhase == 1)
                    {
                        if(effectTimer < 5)
                        {
                            cellW = 40;
                            srcX = 184;
                            srcY = 64;
                            // Facing 0 gives -8 and facing 1 gives -16, keeping the 40 px pose
                            // centred on the body.
                            drawDx = -8 - facing * 8;
                        }
                    } else
                    if(attackPhase == 4 || attackPhase == 0 && lastEnemyType == 2)
                    {
                        cellW = 40;
                        srcY = 64;
                        drawDx = -8 - facing * 8;
                    }
                } else
                if(playerState == 2 || playerState == 3)
                {
                    if(attackPhase == 1)
                    {
                        if(effectTimer < 5)
                        {
                            cellW = 32;
                            srcX = 184;
                            drawDx = -8 + (1 - facing * 2) * 5;
                        }
                    } else
                    if(lastEnemyType == 0)
                    {
                        cellW = 32;
                        srcX = 48;
                        srcY = 64;
                        drawDx = -8;
                    } else
                    if(attackPhase == 4 || attackPhase == 0 && lastEnemyType == 2)
                    {
                        cellW = 24;
                        srcX = 112;
                        drawDx = -4;
                    }
                } else
                if(playerState == 4)
                {
                    srcX = 248;
                    if(bjumped)
                        srcY = animFrame / 2 % 2 * 32;
                } else
                if(playerState == 6)
                    if(bonusTimer <= 5)
                    {
                        cellH = 24;
                        srcX = 0;
                        srcY = 80;
                        drawDy = 16;
                    } else
                    {
                        cellW = 32;
                        cellH = 8;
                        srcX = 224;
                        srcY = 96;
                        drawDx = -8;
                        drawDy = 32;
                    }
                // Left-facing frames are the row below the right-facing ones. Climbing frames are
                // not mirrored.
                if(facing == 1 && !bjumped)
                    srcY += cellH;
                // While accelX is below 180 or accelY below 360, the frame source jumps every
                // other frame (1 - animFrame % 2), so the sprite alternates between two cells.
                // Both counters stop at their caps, and once both are capped purchased[3] is
                // cleared.
                if(accelX < 180 || accelY < 360)
                    if(lastEnemyType == 0 && attackPhase != 1)
                    {
                        if(playerState == 1)
                        {
                            srcX += (1 - animFrame % 2) * cellW * 3;
                            srcY += (1 - animFrame % 2) * cellH * 4;
                        } else
                        if(playerState != 4)
                            srcY += (1 - animFrame % 2) * cellH * 2;
                        else
                            srcX += (1 - animFrame % 2) * cellW;
                    } else
                    if(lastEnemyType == 2 && attackPhase != 1)
                    {
                        if(playerState == 1)
                        {
                            srcX += (1 - animFrame % 2) * cellW * 2;
                            srcY += (1 - animFrame % 2) * cellH * 4;
                        } else
                        if(playerState != 4)
                            srcY += (1 - animFrame % 2) * cellH * 4;
                        else
                            srcX += (1 - animFrame % 2) * cellW;
                    } else
                    {
                        srcX += (1 - animFrame % 2) * cellW;
                    }
                if(!gameOver || deathTimer <= 24 + stageIndex / 5 * 50)
                    drawSprite(7, playerX - 8 + drawDx, playerY - 31 + drawDy, cellW, cellH, srcX, srcY);
                // With lastEnemyType 2, ammo counts up one per frame while the player is alive. At
                // 260, or 520 when purchased[1] is set, the weapon is dropped: lastEnemyType
                // becomes -1 and attackPhase 0.
                if(lastEnemyType == 2 && playerState < 5)
                {
                    if(purchased[1])
                    {
                        if(ammo < 520)
                            ammo++;
                        else
                        {
                            attackPhase = 0;
                            lastEnemyType = -1;
                            ammo = 520;
                        }
                    } else
                    if(ammo < 260)
                        ammo++;
                    else
                    {
                        attackPhase = 0;
                        lastEnemyType = -1;
                        ammo = 260;
                    }
                }
                // Timed attack phases 1 to 3 end when effectTimer passes 5. A press sets phase 1
                // with effectTimer 4, so its pose (drawn only while effectTimer < 5) shows for
                // exactly one frame and the phase ends on the next. Phase 4 is left out here and
                // persists until the ammo check ends it.
                if(attackPhase > 0 && attackPhase < 4)
                    if(effectTimer < 5)
                        effectTimer++;
                    else
                    {
                        // With weapon type 2 the finished attack settles into phase 4 instead of
                        // 0. The idle checks use attackPhase % 4 == 0, so phase 4 still allows
                        // walking and new presses.
                        attackPhase = lastEnemyType != 2 ? 0 : 4;
                        effectTimer = 0;
                    }
                if(accelX >= 180 && accelY >= 360)
                {
                    if(purchased[3])
                        purchased[3] = false;
                } else
                {
                    if(accelX < 180)
                        accelX++;
                    if(accelY < 360)
                        accelY++;
                }
                if(delayTimer > 0)
                    delayTimer--;
                // The cap keeps the score within the 8 digits drawNumber shows.
                if(score > 99999900)
                    score = 99999900;
                if(score > hiScore)
                    hiScore = score;
                if(score >= 300000 && !achieved[6])
                {
                    achieved[6] = true;
                    saveOwnedItems();
                }
                // Reaching the scroll limit starts the boss phase exactly once (bossStage -1 to
                // 0): track 8 in stage 5, 7 otherwise. frameCounter2 is reset so the scripts below
                // can wait for it to reach 14, 6, 10 or 3.
                if(scrollX == levelCount && bossStage == -1 && playerState < 5)
                {
                    setPendingTrack(stageIndex == 5 ? 8 : 7);
                    bossStage = 0;
                    frameCounter2 = 0;
                    // drop the sprites that have already scrolled off the left edge
                    int node = bufferY;
                    int count = bufferX;
                    for(int i = 0; i < count; i++)
                    {
                        if(pixelBuffer[node * 8 + 1] - scrollX <= -16)
                            removeSprite(node);
                        if((node = pixelBuffer[8 * node + 7]) == -1)
                            node = bufferIndex;
                    }

                }
                // During the boss phase deathTimer is the script clock, advancing once per frame.
                // Every == step below matches on a single frame, and bossStage moves on so that no
                // step fires twice.
                if(bossStage >= 0 && !gameOver)
                    deathTimer++;
                // The cursorPlayer screen in mode 0 opens 41 frames into the boss phase, only
                // while continues is below 2 and continueCount is still 0. continueCount becomes 1
                // here.
                if(deathTimer > 40 && continues < 2 && continueCount == 0)
                {
                    continueCount++;
                    tickMusic();
                    paused = true;
                    frameCounter = 0;
                    actionPressed2 = false;
                    cursorPlayer.open(0);
                    gameState = 101;
                    break;
                }
                // Each stage script spawns on fixed deathTimer frames. It then waits for
                // frameCounter2 to reach a count, resets deathTimer, and 20 frames later (30 in
                // stage 2) sets gameOver with deathTimer back at 0 for the ending sequence.
                if(stageIndex == 0)
                {
                    if(bossStage == 0 && deathTimer == 40)
                    {
                        bossStage = 1;
                        addSprite(13, 2824, 224, 11, 0, 0);
                        addSprite(13, 2872, 224, 11, 0, 0);
                        addSprite(13, 2936, 224, 11, 0, 0);
                        addSprite(13, 2952, 224, 11, 0, 0);
                        addSprite(12, 2992, 224, 141, 0, 0);
                    } else
                    if(bossStage == 1 && deathTimer == 120)
                    {
                        bossStage = 2;
                        addSprite(13, 2824, 224, 11, 0, 0);
                        addSprite(13, 2856, 224, 11, 0, 0);
                        addSprite(13, 2880, 224, 11, 0, 0);
                        addSprite(12, 2896, 224, 141, 0, 0);
                    } else
                    if(bossStage == 2 && deathTimer == 200)
                    {
                        bossStage = 3;
                        addSprite(12, 2824, 224, 141, 0, 0);
                        addSprite(13, 2856, 224, 11, 0, 0);
                        addSprite(13, 2872, 224, 11, 0, 0);
                        addSprite(13, 2896, 224, 11, 0, 0);
                        addSprite(13, 2920, 224, 11, 0, 0);
                    } else
                    if(bossStage == 3 && frameCounter2 == 14)
                    {
                        bossStage = 4;
                        deathTimer = 0;
                    } else
                    if(bossStage == 4 && deathTimer >= 20)
                    {
                        bossStage = 5;
                        gameOver = true;
                        deathTimer = 0;
                    }
                } else
                if(stageIndex == 1)
                {
                    if(bossStage == 0 && deathTimer == 20)
                    {
                        bossStage = 1;
                        addSprite(17, 3840, 72, 1, 0, 0);
                    } else
                    if(bossStage == 1 && deathTimer == 40)
                    {
                        bossStage = 2;
                        addSprite(17, 3568, 72, 0, 0, 0);
                    } else
                    if(bossStage == 2 && deathTimer == 60)
                    {
                        bossStage = 3;
                        addSprite(17, 3840, 72, 1, 0, 0);
                        addSprite(12, 3576, 224, 140, 0, 0);
                    } else
                    if(bossStage == 3 && deathTimer == 80)
                    {
                        bossStage = 4;
                        addSprite(12, 3832, 224, 141, 0, 0);
                        addSprite(12, 3864, 224, 151, 0, 0);
                    } else
                    if(bossStage == 4 && frameCounter2 == 6)
                    {
                        bossStage = 5;
                        deathTimer = 0;
                    } else
                    if(bossStage == 5 && deathTimer >= 20)
                    {
                        bossStage = 6;
                        gameOver = true;
                        deathTimer = 0;
                    }
                } else
                if(stageIndex == 2)
                {
                    if(bossStage == 0 && deathTimer == 60)
                    {
                        bossStage = 1;
                        addSprite(18, 3504, 224, 1, 0, 0);
                    } else
                    if(bossStage == 1 && deathTimer == 80)
                    {
                        bossStage = 2;
                        addSprite(18, 3504, 224, 1, 0, 0);
                    } else
                    if(bossStage == 2 && deathTimer == 100)
                    {
                        bossStage = 3;
                        addSprite(18, 3504, 224, 1, 0, 0);
                    } else
                    if(bossStage == 3 && deathTimer == 120)
                    {
                        bossStage = 4;
                        addSprite(18, 3504, 224, 1, 0, 0);
                    } else
                    if(bossStage == 4 && deathTimer == 140)
                    {
                        bossStage = 5;
                        addSprite(18, 3504, 224, 1, 0, 0);
                    } else
                    if(bossStage == 5 && deathTimer == 160)
                    {
                        bossStage = 6;
                        addSprite(18, 3504, 224, 1, 0, 0);
                    } else
                    if(bossStage == 6 && deathTimer == 190)
                    {
                        bossStage = 7;
                        addSprite(18, 3232, 224, 0, 0, 0);
                    } else
                    if(bossStage == 7 && deathTimer == 210)
                    {
                        bossStage = 8;
                        addSprite(18, 3232, 224, 0, 0, 0);
                    } else
                    if(bossStage == 8 && deathTimer == 230)
                    {
                        bossStage = 9;
                        addSprite(18, 3232, 224, 0, 0, 0);
                    } else
                    if(bossStage == 9 && deathTimer == 250)
                    {
                        bossStage = 10;
                        addSprite(18, 3232, 224, 0, 0, 0);
                    } else
                    if(bossStage == 10 && deathTimer == 270)
                    {
                        bossStage = 11;
                        addSprite(18, 3232, 224, 0, 0, 0);
                    } else
                    if(bossStage == 11 && deathTimer == 290)
                    {
                        bossStage = 12;
                        addSprite(18, 3232, 224, 0, 0, 0);
                    } else
                    if(bossStage == 12 && deathTimer == 320)
                    {
                        bossStage = 13;
                        addSprite(18, 3504, 224, 1, 0, 0);
                    } else
                    if(bossStage == 13 && deathTimer == 340)
                    {
                        bossStage = 14;
                        addSprite(18, 3504, 224, 1, 0, 0);
                    } else
                    if(bossStage == 14 && deathTimer == 360)
                    {
                        bossStage = 15;
                        addSprite(18, 3504, 224, 1, 0, 0);
                    } else
                    if(bossStage == 15 && deathTimer == 380)
                    {
                        bossStage = 16;
                        addSprite(18, 3504, 224, 1, 0, 0);
                    } else
                    if(bossStage == 16 && deathTimer == 400)
                    {
                        bossStage = 17;
                        addSprite(18, 3504, 224, 1, 0, 0);
                    } else
                    if(bossStage == 17 && deathTimer == 420)
                    {
                        bossStage = 18;
                        addSprite(18, 3504, 224, 1, 0, 0);
                    } else
                    if(bossStage == 18 && deathTimer == 450)
                    {
                        bossStage = 19;
                        addSprite(18, 3232, 224, 0, 0, 0);
                    } else
                    if(bossStage == 19 && deathTimer == 470)
                    {
                        bossStage = 20;
                        addSprite(18, 3232, 224, 0, 0, 0);
                    } else
                    if(bossStage == 20 && deathTimer == 490)
                    {
                        bossStage = 21;
                        addSprite(18, 3232, 224, 0, 0, 0);
                    } else
                    if(bossStage == 21 && deathTimer == 510)
                    {
                        bossStage = 22;
                        addSprite(18, 3232, 224, 0, 0, 0);
                    } else
                    if(bossStage == 22 && deathTimer == 530)
                    {
                        bossStage = 23;
                        addSprite(18, 3232, 224, 0, 0, 0);
                    } else
                    if(bossStage == 23 && deathTimer == 550)
                    {
                        bossStage = 24;
                        addSprite(18, 3232, 224, 0, 0, 0);
                    } else
                    if(bossStage == 24 && deathTimer == 580)
                    {
                        bossStage = 25;
                        addSprite(18, 3504, 224, 1, 0, 0);
                    } else
                    if(bossStage == 25 && deathTimer == 600)
                    {
                        bossStage = 26;
                        addSprite(18, 3232, 224, 0, 0, 0);
                    } else
                    if(bossStage == 26 && deathTimer == 620)
                    {
                        bossStage = 27;
                        addSprite(18, 3504, 224, 1, 0, 0);
                    } else
                    if(bossStage == 27 && deathTimer == 640)
                    {
                        bossStage = 28;
                        addSprite(18, 3232, 224, 0, 0, 0);
                    } else
                    if(bossStage == 28 && deathTimer == 660)
                    {
                        bossStage = 29;
                        addSprite(18, 3504, 224, 1, 0, 0);
                    } else
                    if(bossStage == 29 && deathTimer == 680)
                    {
                        bossStage = 30;
                        addSprite(18, 3232, 224, 0, 0, 0);
                    } else
                    if(bossStage == 30)
                    {
                        bossStage = 31;
                        deathTimer = 0;
                    } else
                    if(bossStage == 31 && deathTimer >= 30)
                    {
                        bossStage = 32;
                        gameOver = true;
                        deathTimer = 0;
                    }
                } else
                if(stageIndex == 3)
                {
                    if(bossStage == 0 && deathTimer == 60)
                    {
                        bossStage = 1;
                        addSprite(22, 3860, 96, 1, 0, 0);
                    } else
                    if(bossStage == 1 && deathTimer == 100)
                    {
                        bossStage = 2;
                        addSprite(22, 3860, 96, 1, 0, 0);
                    } else
                    if(bossStage == 2 && deathTimer == 140)
                    {
                        bossStage = 3;
                        addSprite(22, 3860, 96, 1, 0, 0);
                        addSprite(12, 3848, 224, 141, 0, 0);
                    } else
                    if(bossStage == 3 && deathTimer == 180)
                    {
                        bossStage = 4;
                        addSprite(12, 3592, 224, 140, 0, 0);
                        addSprite(12, 3592, 224, 140, 0, 0);
                    } else
                    if(bossStage == 4 && deathTimer == 200)
                    {
                        bossStage = 5;
                        addSprite(12, 3592, 224, 150, 0, 0);
                    } else
                    if(bossStage == 5 && deathTimer == 220)
                    {
                        bossStage = 6;
                        addSprite(12, 3848, 224, 151, 0, 0);
                    } else
                    if(bossStage == 6 && deathTimer == 260)
                    {
                        bossStage = 7;
                        addSprite(12, 3848, 224, 151, 0, 0);
                    } else
                    if(bossStage == 7 && deathTimer == 280)
                    {
                        bossStage = 8;
                        addSprite(12, 3592, 224, 140, 0, 0);
                    } else
                    if(bossStage == 8 && frameCounter2 == 10)
                    {
                        bossStage = 9;
                        deathTimer = 0;
                    } else
                    if(bossStage == 9 && deathTimer >= 20)
                    {
                        bossStage = 10;
                        gameOver = true;
                        deathTimer = 0;
                    }
                } else
                if(stageIndex == 4)
                {
                    if(bossStage == 0 && deathTimer == 60)
                    {
                        bossStage = 1;
                        addSprite(21, 4504, 96, 1, -12, 10);
                    } else
                    if(bossStage == 1 && deathTimer == 80)
                    {
                        bossStage = 2;
                        addSprite(21, 4504, 96, 1, -12, 10);
                    } else
                    if(bossStage == 2 && deathTimer == 100)
                    {
                        bossStage = 3;
                        addSprite(21, 4504, 96, 1, -12, 10);
                    } else
                    if(bossStage == 3 && frameCounter2 == 3)
                    {
                        bossStage = 4;
                        deathTimer = 0;
                    } else
                    if(bossStage == 4 && deathTimer >= 20)
                    {
                        bossStage = 5;
                        gameOver = true;
                        deathTimer = 0;
                    }
                } else
                if(stageIndex == 5)
                {
                    if(bossStage == 0)
                    {
                        bossStage = 1;
                        addSprite(25, 5056, 224, 0, 0, 0);
                    } else
                    if(bossStage == 1 && !gameOver && deathTimer == 60)
                    {
                        bossStage = 2;
                        deathTimer = 0;
                        // enemySpawnTable holds triples (x, type, param). Each wave spawns 7 -
                        // frameCounter2 of them, and none once frameCounter2 reaches 7. The last
                        // argument is 40 for type 14 and 0 for types 12 and 13. Example: entry 0
                        // gives addSprite(14, 5128, 224, 0, 0, 40).
                        for(int i = 0; i < 7 - frameCounter2; i++)
                            addSprite(enemySpawnTable[3 * i + 1], enemySpawnTable[3 * i + 0], 224, enemySpawnTable[3 * i + 2], 0, (enemySpawnTable[3 * i + 1] / 14) * 40);

                    } else
                    if(bossStage == 2 && !gameOver && deathTimer % 120 == 0)
                    {
                        for(int i = 0; i < 7 - frameCounter2; i++)
                            addSprite(enemySpawnTable[3 * i + 1], enemySpawnTable[3 * i + 0], 224, enemySpawnTable[3 * i + 2], 0, (enemySpawnTable[3 * i + 1] / 14) * 40);

                    }
                    if(frameCounter == 2 && !gameOver)
                    {
                        applySpriteEvent(2);
                        frameCounter = 0;
                    }
                }
                // bulletX cycles 0 to bulletY - 1. bulletY is kept at 64 or more when the stage
                // loads, so the modulus is never zero.
                bulletX = (bulletX + 1) % bulletY;
                animFrame = (animFrame + 1) % 48;
                if(actionPressed2)
                {
                    tickMusic();
                    gameState = 7;
                    paused = true;
                    frameCounter = 0;
                    actionPressed2 = false;
                }
                boolean showBar = true;
                int height = hudImage.getHeight();
                // The progress bar fits only in the margin under the 240 px play field. offsetY
                // must be at least max(marker height, 18) plus the font height.
                if(offsetY < (height < 18 ? 18 : height) + font.getHeight())
                    showBar = false;
                if(gameState == 9)
                {
                    if(showBar)
                    {
                        // stage progress bar below the play field
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        // The bar width leaves 2 px on each side plus room for the end icon, which
                        // is drawn right-anchored (24 is TOP | RIGHT) at screenWidth - 2.
                        int barW = screenWidth - 2 - bgImage2.getWidth() - 2;
                        int barY = offsetY + 240 + height / 2 - 2;
                        screenGraphics.setColor(4868682);
                        screenGraphics.fillRect(2, barY, barW, 4);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(3, barY + 1, barW - 2, 2);
                        // The marker moves over the bar in proportion to scrollX / levelCount.
                        // Example: barW 220, marker width 12, halfway through gives 104.
                        // levelCount must be non-zero here, or the division throws and the outer
                        // catch ends the frame.
                        int markX = (barW - hudImage.getWidth()) * scrollX / levelCount;
                        screenGraphics.setColor(16316416);
                        screenGraphics.fillRect(3, barY + 1, markX - 2, 2);
                        screenGraphics.drawImage(hudImage, markX, barY - hudImage.getHeight() / 2 + 2, 0);
                        screenGraphics.drawImage(bgImage2, screenWidth - 2, barY - bgImage2.getHeight() / 2 + 2, 24);
                    }
                    if(idleTicks == gameState)
                        drawSoftKeys("\u83dc\u5355", "\u5546\u5e97");
                }
                break;
            }

            case 101: // 'e'
                cursorPlayer.show();
                break;

            case 102: // 'f'
                drawLogo(screenGraphics);
                break;

            case 103: // 'g'
                cursorPlayer.show();
                break;

            case 104: // 'h'
                hud.show();
                break;

            case 106: // 'j'
                infoPage.show();
                break;

            case 107: // 'k'
                dataPage.show();
                break;

            case 110: // 'n'
                drawMenu();
                break;

            default:
                break;
            }
            // A negative state ends painting here, so this path does its own collection and clears
            // inPaint.
            if(gameState < 0)
            {
                if((frameCounter3++ & 0xf) == 0)
                    System.gc();
                inPaint = false;
                System.out.println("exit");
                return;
            }
            screenGraphics.setColor(0, 0, 0);
            if(idleTicks == gameState)
            {
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                // Bars outside the centred 240 x 240 field are filled black, except in the listed
                // full-screen states. State 6 keeps its top and bottom margins.
                if(gameState != 9 && gameState != 7 && gameState != 50 && gameState != 51 && gameState != 1 && gameState != 102 && gameState != 106 && gameState != 104 && gameState != 107)
                {
                    screenGraphics.fillRect(offsetX + (0 - offsetX), offsetY + (0 - offsetY), offsetX, screenHeight + 1);
                    screenGraphics.fillRect(offsetX + 240, offsetY + (0 - offsetY), offsetX, screenHeight + 1);
                    if(gameState != 6)
                    {
                        screenGraphics.fillRect(offsetX + (0 - offsetX), offsetY + (0 - offsetY), screenWidth, offsetY);
                        screenGraphics.fillRect(offsetX + (0 - offsetX), offsetY + 240, screenWidth, offsetY + 1);
                    }
                }
            }
            if(idleTicks == gameState)
            {
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                switch(gameState)
                {
                case 2: // '\002'
                    drawSoftKeys("\u786e\u5b9a", " ");
                    break;

                case 101: // 'e'
                    cursorPlayer.hide();
                    break;

                case 104: // 'h'
                    hud.hide();
                    break;

                case 106: // 'j'
                    infoPage.hide();
                    break;

                case 107: // 'k'
                    dataPage.hide();
                    break;

                case 110: // 'n'
                    drawMenuKeys();
                    break;

                default:
                    break;
                }
            }
            // The shop hint is drawn for one frame per request, anchored bottom-left (36 is BOTTOM
            // | LEFT) at hintX.
            if(adShown)
            {
                adShown = false;
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenGraphics.setColor(255, 255, 255);
                screenGraphics.drawString("\u5546\u5e97\u4e2d\u53ef\u4ee5\u8d2d\u4e70\u201c\u81ea\u52a8\u4f7f\u7528\u519b\u5200\u201d\uff0c\u201c\u53cc\u500d\u5f39\u836f\u201d\uff0c\u201c\u521d\u59cb9\u6761\u547d\u201d\uff0c\u201c30\u79d2\u65e0\u654c\u201d\u3002", hintX, screenHeight - 2, 36);
            }
            if(gameState == 9)
            {
                if(!achieved[1] && collected[0] && collected[1] && collected[2] && collected[3])
                {
                    achieved[1] = true;
                    saveOwnedItems();
                }
                // One newly reached achievement is announced at a time. Its goal is added to
                // comboCount and both saves run before the banner opens.
                if(selectedItem == -1)
                {
                    for(int i = 0; i < 7; i++)
                        if(achieved[i] && !achievedFlags[i])
                        {
                            achievedFlags[i] = true;
                            selectedItem = i;
                            comboCount += achievementGoals[i];
                            saveAchievements();
                            saveProgress();
                            menuOpen = true;
                            break;
                        }

                } else
                {
                    // achievement banner: slides up, stays, slides back down
                    if(menuImages == 0)
                    {
                        lifeTimer = -3;
                        dirty = screenHeight + 3;
                    } else
                    if(menuImages > 0 && menuImages < 30)
                    {
                        lifeTimer = -3;
                        dirty += lifeTimer;
                        if(dirty <= screenHeight - 33)
                            dirty = screenHeight - 33;
                    } else
                    if(menuImages < 30 || menuImages >= 60)
                    {
                        if(menuImages >= 60 && menuImages < 90)
                        {
                            lifeTimer = 3;
                            dirty += lifeTimer;
                            if(dirty > screenHeight + 3)
                                dirty = screenHeight + 3;
                        } else
                        if(menuImages >= 90)
                        {
                            menuImages = -1;
                            lifeTimer = -3;
                            dirty = screenHeight + 3;
                            selectedItem = -1;
                        }
                    }
                    menuImages++;
                    if(menuImages > 0)
                    {
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        screenGraphics.drawImage(buttonImages[selectedItem], screenWidth - 150 >> 1, dirty, 20);
                    }
                }
            }
            // restart the track if the player has not been running for a while
            if(gameState == 9 && lives > 0 && currentTrack > 0 && music != null)
            {
                // 400 is Player.STARTED. Despite its name, elapsedSeconds counts paint frames
                // spent not playing, and the 16th such frame requests currentTrack again.
                elapsedSeconds = music.getState() != 400 ? elapsedSeconds + 1 : 0;
                if(elapsedSeconds > 15)
                    setPendingTrack(currentTrack);
            } else
            {
                elapsedSeconds = 0;
            }
        }
        catch(Exception e) { }
        // Garbage collection is requested on every 16th frame, when the low four bits of
        // frameCounter3 are zero.
        if((frameCounter3++ & 0xf) == 0)
            System.gc();
        inPaint = false;
    }

    static Graphics getGraphics()
    {
        return screenGraphics;
    }

    static Font getFont()
    {
        return font;
    }

    static int getOriginX()
    {
        return offsetX;
    }

    static int getOriginY()
    {
        return offsetY;
    }

    /**
     * The setters return their argument so a call can sit inside an expression.
     */
    static int setState(int i)
    {
        gameState = i;
        return i;
    }

    static boolean setSoundFlag(boolean b)
    {
        gameOver2 = b;
        return b;
    }

    static boolean setSettingFlag(boolean b)
    {
        bossAlive = b;
        return b;
    }

    static int setSettingD(int i)
    {
        ammoLimit = i;
        return i;
    }

    static boolean setActionPressed(boolean b)
    {
        actionPressed = b;
        return b;
    }

    static Random getRandom()
    {
        return random;
    }
}
