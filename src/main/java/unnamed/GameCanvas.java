/*
 * Runs a side-scrolling action game on a full-screen canvas: run() calls repaint about every 80
 * ms, and paint(Graphics) advances whichever screen gameState names, from loading, splash, title,
 * options and help to stage play, pause, shop, payment, ranking and achievements. In play, key
 * bits from keyPressed become direction bits, the player moves over tileCodes, and a 60-slot
 * linked sprite pool plus one weapon-effect slot are updated and drawn. Images, levels and music
 * come from in-memory archives. One Player plays the tracks queued in pendingTrack. Settings,
 * purchases and achievements are packed into 4-byte words of the RUSH1 record.
 */
package unnamed;

import QQForum.InfoListener;
import QQForum.QQForum_2;

import com.nokia.mid.ui.FullCanvas;
import com.qq.sms.QQSMS;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

// Game canvas: the paint routine drives the screen and game states; a few small static
// accessors follow.
final class GameCanvas extends FullCanvas implements Runnable, PlayerListener, InfoListener {
    /**
     * Small monospace font, set on the Graphics at every paint; fontHeight, charWidth and all text
     * layout derive from it.
     */
    private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static long frameTime;
    /**
     * When set, the next paint keeps its Graphics in screenGraphics; advance sets it again after
     * the canvas is hidden.
     */
    private static boolean graphicsPending = true;
    /**
     * Makes the first paint call reset(), which opens the logo state.
     */
    private static boolean resetPending = true;

    /**
     * Graphics of the current paint call. The static draw helpers and the inner classes draw
     * through it, so they work only inside paint.
     */
    private static Graphics screenGraphics;
    static int screenWidth;
    static int screenHeight;
    /**
     * Left edge of the 240 by 240 play area: (screenWidth - 240) / 2 on wide screens and 0
     * otherwise. offsetY does the same vertically.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * While set, paint skips its full-screen clear; the pause menu and the shop set it.
     */
    private static boolean paused = false;
    /**
     * Ends the run loop, which then destroys the midlet; the exit dialog, openUrl and the
     * constructor's descriptor check set it.
     */
    private static boolean gameOver2 = false;

    /**
     * Sprite sheets by number. loadSprite fills a slot from pic.bin, and the states null the slots
     * they no longer need.
     */
    private static Image[] images = new Image[14];
    /**
     * Created in the constructor; the type-15 and type-17 enemies draw their random choices from
     * it.
     */
    private static Random random;
    private static int score;
    /**
     * Kept in memory as full points, but stored in hundreds at offset 0 of RUSH1.
     */
    private static int hiScore;
    /**
     * Screen state dispatched by paint: 0 loading, 1 splash, 2 title, 3 options, 4 help, 5 intro,
     * 6 stage end or lost life, 7 pause, 8 stage load, 9 play, 101 payment, 102 logo, 104 ranking,
     * 106 achievements, 107 exit, 110 shop.
     */
    private static int gameState;
    /**
     * Multi-use counter: the cursor row in the title, options and pause menus, the page in help,
     * and in play a flag that a type-0 hit on the stage-5 target sets to 2.
     */
    private static int frameCounter;

    /**
     * Damage per hit is 3 at difficulty 2 and 2 otherwise; the autoKnife turn acts only at 0 and
     * 1.
     */
    private static int difficulty = 1;

    /**
     * Lets checkCollision turn the player toward a nearby enemy. Shop item 0 sets it, and it is
     * kept in the settings word.
     */
    private static boolean autoKnife = false;

    /**
     * Lives at the start of a game; 9 after shop item 2.
     */
    private static int startLives = 6;
    /**
     * Facing requested by checkCollision, or -1 when none; collideSprites applies it.
     */
    private static int pendingFacing = -1;
    /**
     * Full health is 6. The HUD bar is 70 * health / 6 px wide.
     */
    private static int health = 5;
    private static boolean enteringState;
    /**
     * Per-state frame counter. During boss phases it is also a kill count, raised by sprite
     * updates and read by the stage scripts.
     */
    private static int stateTimer;
	//周期动画用计时
	static int animFrame;
    private static boolean firstPlayFrame;
    /**
     * Set when a stage's boss script or the type-25 target finishes; it starts the end sequence in
     * play.
     */
    private static boolean stageCleared;
    /**
     * Frame counter of the boss phase and then of the stage-end sequence; the stage scripts reset
     * it between steps.
     */
    private static int deathTimer;
    /**
     * -1 until the view reaches scrollLimit, then the step reached in the stage's boss script.
     */
    private static int bossStage;
    /**
     * 1 plays music, 0 is silent.
     */
    private static int soundOn = 1;
    /**
     * Stage 0 to 5; it wraps to 0 after stage 5.
     */
    static int stageIndex;
    /**
     * Stages cleared this game; it shortens spawnPeriod at each stage load.
     */
    private static int clearCount;
    /**
     * When set, resetPlayer takes a life first. Stage advance clears it so the life count is kept.
     */
    private static boolean takeLife;
    /**
     * Lives left: 0 leads to the revive offer, below 0 is game over, and it is capped at 99.
     */
    private static int livesLeft;
    /**
     * Player x on screen; the world x is scrollX + playerX. playerY is the feet, 224 on the
     * ground.
     */
    private static int playerX;
    private static int playerY;
    /**
     * 0 standing, 1 crouching while down is held, 2 falling, 3 jumping, 4 climbing on code 2, 5
     * the knocked-out arc, 6 lying down before the life ends.
     */
    private static int playerState;
    /**
     * 0 right, 1 left; 1 - 2 * facing gives the sign of x movement.
     */
    private static int facing;
    /**
     * 0 idle, 1 knife, 2 to 4 weapon use (2 + weaponType when fired), and 4 is also the held pose
     * of weapon 2.
     */
    private static int attackPhase;
    /**
     * Step counter for the jump and knocked-out arcs and for the lying delay.
     */
    private static int playerTimer;
    /**
     * Frames into the current attack; a weapon effect is fired only while it is 0.
     */
    private static int effectTimer;
    /**
     * Frames spent holding weapon 2; the weapon is dropped at 260, or at 520 with item 1.
     */
    private static int weaponTimer;
    /**
     * -1 for none, otherwise the pickup kind 0 to 2 in hand.
     */
    private static int weaponType;
    /**
     * Counts up to 180, and below that the player is protected, as with invincibleTimer below 360.
     * A kind-3 pickup sets it to 0.
     */
    private static int protectTimer;
    /**
     * Frames until damage can land again.
     */
    private static int delayTimer;
    private static int invincibleTimer;
    /**
     * False while a weapon effect is in flight.
     */
    private static boolean weaponReady;
    /**
     * Shots left for weapons 0 and 1: 3, or 6 with item 1.
     */
    private static int bombs;
    /**
     * Horizontal movement this frame; kept through jumps and the knocked-out arc.
     */
    private static boolean walking;
    /**
     * Latched presses, cleared once play has read them.
     */
    private static boolean actionPressed;
    private static boolean weaponPressed;
    private static boolean jumpPressed;
    /**
     * Request to open or close the pause menu, read by states 9 and 7.
     */
    private static boolean pauseToggle;
    /**
     * Bits of the keys currently held, from keyMask.
     */
    private static int keysHeld = 0;
    private static int dirMask;
    private static int keysNow;

    /**
     * Largest scrollX, set by loadTableData from the map width.
     */
    static int scrollLimit;
	//场景滚动数据
	static int scrollX;

    /**
     * Map for the renderer, 15 bytes per 16-pixel column.
     */
    private static byte[] levelData;
    /**
     * Collision codes, 15 per column. As the movement code reads them, 0 is no floor, 1 is floor
     * and 2 is climbable.
     */
    private static byte[] tileCodes;
    /**
     * Next enemyTable group to spawn.
     */
    private static int spawnIndex;
    /**
     * Four values per enemy, x, y, type and parameter, sorted by x.
     */
    private static int[] enemyTable;
    // One effect slot of six shorts: active flag, x, y, type, direction/state, counter.
    private static short[] effects = new short[6];
    /**
     * Number of active effects, 0 or 1.
     */
    private static int effectCount;
    // Sprite pool: 60 slots of 8 ints; [6] is the previous slot, [7] the next one, -1 marks a free slot
    private static int[] spritePool = new int[480];
    private static int nextAfterRemoved = 0;
    /**
     * Live sprite count, plus the list head and tail; the ends hold -2 in their links.
     */
    private static int spriteCount;
    private static int firstSprite;
    private static int lastSprite;

	/**
	 * Sine of 16 equal steps of a turn, scaled by 256. Type-9 shots use entries (4 + d) and (8 +
	 * d) as x and y steps, so direction 0 moves right, 4 up, 8 left and 12 down.
	 */
	private static short[] sinTable = {
		0, 98, 181, 237, 256, 237, 181, 98, 0, -98,
		-181, -237, -256, -237, -181, -98
	};
    /**
     * Angle lookup indexed dx + dy * 8 for dx and dy from 0 to 7, in units of 1/64 turn measured
     * from +y toward +x. Example: dx 4, dy 4 is index 36, giving 8, an eighth of a turn. With dy 0
     * every dx but 0 gives 16.
     */
    private static int[] angleTable = {0, 16, 16, 16, 16, 16, 16, 16, 0, 8, 11, 12, 13, 13, 14, 14, 0, 4, 8, 10, 11, 12, 12, 13, 0, 3, 5, 8, 9, 10, 11, 11, 0, 2, 4, 6, 8, 9, 10, 10, 0, 2, 3, 5, 6, 8, 8, 9, 0, 1, 3, 4, 5, 7, 8, 8, 0, 1, 2, 4, 5, 6, 7, 8};

    /**
     * Counts 0 to spawnPeriod - 1; spawnFromMap spawns at 0, 15 and 25.
     */
    private static int spawnTimer;
    private static int spawnPeriod;

    /**
     * The one Player; each new track replaces it.
     */
    private static Player music;
    /**
     * Track started last, -1 before any.
     */
    private static int currentTrack;
    /**
     * Track to start on the next paint, -1 when none.
     */
    private static int pendingTrack;
    /**
     * False while a track 0 to 4 plays; the waits on jingles test it.
     */
    private static boolean jingleDone = true;
    /**
     * The track started when each stage 0 to 5 loads. stageLoopTracks holds the track resumed
     * after a lost life.
     */
    private static short[] stageTracks = {
        9, 10, 9, 10, 9, 11
    };
    
    private static short[] stageLoopTracks = {14, 15, 14, 15, 14, 16};
    /**
     * Seven stage-5 wave entries of x, type and parameter, read by the stage-5 script in play.
     */
    private static int[] enemySpawnTable = {
        5128, 14, 0, 5160, 13, 1, 5208, 13, 1, 5216,
        12, 41, 5272, 13, 1, 5304, 14, 0, 5352, 13,
        1
    };

    /**
     * Header of the open archive: the entry count, the offset table, and either the cached entries
     * or archiveData with nextEntry for forward streaming.
     */
    static int entryCount;
    static int nextEntry;
    static int[] entryOffsets;
    static byte[][] entries;
    static byte[] archiveData;
    /**
     * Payment screen helper; run() polls it while gameState is 101.
     */
    ListCursor cursorPlayer;
    ExitDialog exitDialog;
    AchievementScreen achievementScreen;

    /**
     * Set by: 0 finishing stage 5, 1 all four collected flags, 2 twenty type-2 hits, 3 three burst
     * hits since the last weapon-0 shot, 4 three hits on type-11 shots since the last weapon-1
     * shot, 5 finishing without a revive, 6 reaching 300000 points.
     */
    boolean[] achieved = {false, false, false, false, false, false, false};
    /**
     * Points added to achievementPoints when the achievement at the same index is first announced.
     * announced marks which ones have been announced.
     */
    int[] achievementRewards = {
        3000, 1000, 1000, 1000, 1000, 2000, 1000
    };
    /**
     * Sum of the rewards of announced achievements, saved at offset 36.
     */
    int achievementPoints = 0;
    /**
     * Weapons 0, 1 and 2 fired, and a kind-2 pickup taken.
     */
    boolean[] collected = {false, false, false, false};
    int bulletCount = 0;
    int fireTimer = 0;
    int dodgeCount = 0;
    /**
     * Revives bought this game; a value of 0 at the end of stage 5 grants achieved[5].
     */
    int bombTimer = 0;
    /**
     * Index of the achievement whose banner is showing, -1 when none.
     */
    int bannerAchievement = -1;
    boolean[] announced = {false, false, false, false, false, false, false};
    int bannerY = 0;
    int bannerStep = 2;
    int bannerFrame = 0;
    /**
     * Set when an achievement is announced. The next trip to the title, or a game-over reset,
     * opens the achievement page first.
     */
    boolean showAchievements = false;
    Image[] achievementImages;
    Image menuLabelImage;
    int fontHeight = GameCanvas.font.getHeight();
    /**
     * Width of one wide glyph, used to centre text.
     */
    int charWidth = GameCanvas.font.stringWidth("\u6211");
    /**
     * The same centring as offsetX and offsetY, kept per instance and clamped at 0.
     */
    int xOffset;
    int yOffset;
    /**
     * Continue SMS count recorded at RUSH1 offset 8; at 2 no more continue offers are made.
     */
    byte continues = 0;
    /**
     * Shop items bought; item i is paid as productTable row i + 2.
     */
    boolean[] purchased = new boolean[]{false, false, false, false};
    /**
     * 0 until the boss-phase continue offer is shown, then 1. A success, or the second offer at
     * the stage-end walk, makes it 2. resetPlayer sets it back to 0 for each life and stage.
     */
    int continueCount = 0;
    /**
     * Set each frame by the type-2 walker so paint draws the scrolling shop hint.
     */
    boolean adShown = false;
    /**
     * Shop hint x, starting at the right edge and stepping left while the walker runs.
     */
    int hintX = GameCanvas.screenWidth;
    /**
     * Saved in the top byte at offset 24. saveOwnedItems sets it, and saveOwnedTail clears it once
     * the achievement page has a forum reply.
     */
    boolean syncPending = false;
    /**
     * Soft-key presses latched by keyPressed for the helper screens, which read and clear them.
     */
    boolean confirmPressed = false;
    boolean backPressed = false;
    /**
     * Each row is handed whole to a PayItem in ListCursor. Column 4 is also appended to the SMS
     * text in fee mode 0, where row 6 takes the place of row 0.
     */
    String[][] productTable = {{"4", "1", "01", "01", "01", "1",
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
    /**
     * Frames the logo has been shown.
     */
    int logoFrame;
    Image logoImage;
    /**
     * Shop cursor row, 0 to 3.
     */
    int optionCursor;
    /**
     * Index 0 is the shop title and index 1 the suffix added to bought items.
     */
    String[] shopLabels = {"\u5546\u5e97", "(\u5df2\u8d2d\u4e70)"};
    String[] itemLabels = {"\u81ea\u52a8\u4f7f\u7528\u519b\u5200", "\u53cc\u500d\u5f39\u836f", "\u521d\u59cb9\u6761\u547d",
            "\u5f00\u542f\u65e0\u654c30\u79d2"};
    QQForum_2 forum;
    RankingScreen rankingScreen;
    /**
     * Progress marker, drawn on the bar at the scroll position; bossIcon marks the end of the bar.
     */
    static Image hudImage;
    /**
     * Raw pic.bin and data.bin, read once during loading and parsed by loadArchive when needed.
     */
    byte[] picBin;
    byte[] dataBin;
    /**
     * MIDI data for tracks /s0 to /s16.
     */
    byte[][] musicTracks = new byte[0x11][];
    static Image bossIcon;
    /**
     * Holds images[1] while the title frees its sheets, so the pause menu and shop can restore it.
     */
    static Image cursorImage;
    /**
     * Time at which the current loop pass began.
     */
    static long lastFrameTime;
    /**
     * Counts paint calls; every 16th requests a garbage collection.
     */
    static int paintCount;
    /**
     * Reentry guard for paint.
     */
    static boolean inPaint = false;
    /**
     * Off-screen map buffer handed to TileMapRenderer.
     */
    Image buffer;
    Graphics bufferGraphics;
    TileMapRenderer mapRenderer;
    int paintState = 0;
    static int silentFrames;
    private static final int BACKGROUND_LAYER_TILE_WIDTH = 16;


    // Draws a number right-aligned with 7-pixel digits from image 11.
    private static void drawNumber(int digit, int x, int y, int maxLen) {
        int power = 0;
        int remaining = 0;

        try {
            // tens[i] is 10 to the power i for i from 1 to 8. Index 0 is never read because the
            // ones digit takes the i == 0 branch.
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
                    // digit % 10^(i+1) / 10^i extracts decimal place i. Example: 4721 with i 2
                    // gives 4721 % 1000 = 721, then 721 / 100 = 7.
                    remaining = digit % tens[i + 1];
                    power = remaining / tens[i];
                }

                // A digit is drawn once a non-zero digit has appeared, for the ones place, or for
                // any zero when maxLen is 2 or less. So lives show as two digits while long
                // numbers drop leading zeros. Example: 305 with maxLen 8 draws 3, 0 and 5 in the
                // last three cells.
                if (power == 0 && maxLen <= 2 || power != 0 || i == 0 || firstDigit == 1) {
                    firstDigit = 1;
                    // The clip is the 7x7 cell for place i, counted from the right. Image 11 is
                    // shifted left 7 px per digit value so that glyph lands inside the clip, which
                    // needs digit d at x 7 * d in the strip.
                    screenGraphics.setClip(offsetX + x + 7 * (maxLen - 1) - 7 * i, offsetY + y, 7, 7);
                    screenGraphics.drawImage(images[11], offsetX + x + 7 * (maxLen - 1) - 7 * i - 7 * power, offsetY + y, 0x0014);
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Copies a w by h cell whose top-left in images[sprite] is (drawX, drawY) to the screen
     * position (srcX, srcY) inside the 240-wide area. It clips to the target rectangle and draws
     * the whole sheet shifted so that cell lands there.
     */
    private static void drawSprite(int sprite, int srcX, int srcY, int w, int h, int drawX, int drawY) {
        int dx = 0;

        // In states 9 and 7 the horizontal centring is cancelled so play-field sprites line up
        // with the map, which paint draws from screen x 0. The vertical offset still applies.
        if (gameState == 9 || gameState == 7) {
            dx = -offsetX;
        }

        // A sheet that failed to load or was freed is skipped instead of throwing.
        if (images[sprite] == null) {
            return;
        }

        screenGraphics.setClip(srcX + offsetX + dx, srcY + offsetY, w, h);
        screenGraphics.drawImage(images[sprite], srcX + offsetX - drawX + dx, srcY + offsetY - drawY, 20);
    }

    /**
     * The same cell copy as the seven-argument drawSprite, but always shifted by offsetX and
     * without the null check, so the image must be loaded. Menus and the HUD use it.
     */
    private static void drawSpriteUnclipped(int sprite, int srcX, int srcY, int w, int h, int drawX, int drawY) {
        screenGraphics.setClip(srcX + offsetX, srcY + offsetY, w, h);
        screenGraphics.drawImage(images[sprite], srcX + offsetX - drawX, srcY + offsetY - drawY, 20);
    }


    /**
     * Resets the clip to the full screen before filling, so an earlier cell clip from drawSprite
     * cannot cut the rectangle.
     */
    private static void fillRectAt(int color, int x, int y, int w, int h) {
        screenGraphics.setColor(color);
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.fillRect(offsetX + x, offsetY + y, w, h);
    }

    private static void drawRectAt(int color, int x, int y, int w, int h) {
        screenGraphics.setColor(color);
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.drawRect(offsetX + x, offsetY + y, w, h);
    }

    /**
     * Fills with an RGB colour, clipped to the rectangle itself; x and y are in the 240 area, and
     * offsetX and offsetY are added.
     */
    private static void fillColorRect(int x, int y, int w, int h, int r, int g, int b) {
        screenGraphics.setColor(r, g, b);
        screenGraphics.setClip(x + offsetX, y + offsetY, w, h);
        screenGraphics.fillRect(x + offsetX, y + offsetY, w, h);
    }

    private static void fillColorRectUnclipped(int x, int y, int w, int h, int r, int g, int b) {
        screenGraphics.setColor(r, g, b);
        screenGraphics.setClip(x + offsetX, y + offsetY, w, h);
        screenGraphics.fillRect(x + offsetX, y + offsetY, w, h);
    }


    // Reads or writes a little-endian integer of byteCount bytes at offset in a stored record.
    private int accessIntRecord(boolean isRead, String recordName, int val, int offset, int byteCount) {
        // result starts as val, so a write returns the value it stored, and a failure before the
        // read loop returns val unchanged.
        int result = val;
        try {
            if (isRead) {
                // A missing record reads as 0. Bytes combine low byte first: 0x34 then 0x12 with
                // byteCount 2 give 0x1234.
                byte[] record = loadRecord(recordName);
                result = 0;
                if (record != null) {
                    for (int j = 0; j < byteCount; j++) {
                        result |= (record[offset + j] & 0xff) << j * 8;
                    }
                }
            } else {
                byte[] record = loadRecord(recordName);
                // A new record is 40 bytes, enough for the highest word used (offset 36 plus 4);
                // the other bytes stay 0 until written.
                if (record == null) {
                    record = new byte[40];
                }
                for (int j = 0; j < byteCount; j++) {
                    record[offset + j] = (byte) (val >> j * 8 & 0xff);
                }
                // The whole record is rewritten, so each write keeps the other words it read just
                // before.
                saveRecord(recordName, record, record.length);
            }
        } catch (Exception e) {
        }
        return result;
    }


    private void loadSprite(int imgIndex, int listIndex) {
        // Image 2, the help sheet, is loaded only in state 4. pic.bin is reopened for every call
        // because readEntry streams forward only and loadArchive resets the stream to entry 0;
        // images already present are not reloaded.
        if (imgIndex != 2 || gameState == 4) {
            loadArchive("/pic.bin", false, picBin);
            try {
                if (images[imgIndex] == null) {
                    // The archive entry is imgIndex + listIndex, so listIndex selects variants:
                    // stage sheets pass stageIndex * 2 and the second help page passes 22.
                    byte[] imgData = readEntry(imgIndex + listIndex);
                    images[imgIndex] = Image.createImage(imgData, 0, imgData.length);
                }
            } catch (Exception e) {
            }
            // Releasing drops the offset table after each load; picBin itself stays in memory.
            releaseArchive();
        }
    }


    /**
     * Reads one stage table from the data.bin archive, which must already be open. Entry
     * stageIndex + 6 * chapterIdx makes entries 0-5 the level maps, 6-11 the tile codes and 12-17
     * the enemy tables. Since readEntry streams forward, the calls must come in order 0, 1, 2.
     */
    private static void loadTableData(int chapterIdx) {
        try {
            switch (chapterIdx) {
                case 0:
                    levelData = readEntry(stageIndex + 6 * chapterIdx);
                    // Levels are 15 tiles high, so length / 15 is the column count, and each
                    // column is 16 px. Example: 4500 bytes give 300 columns or 4800 px, and with
                    // screenWidth 240 a scrollLimit of 4559.
                    scrollLimit = levelData.length / 15 *  16 - screenWidth - 1;
                    break;
                case 1:
                    tileCodes = readEntry(stageIndex + 6 * chapterIdx);
                    break;
                case 2:
                    byte[] lookupData = readEntry(stageIndex + 6 * chapterIdx);
                    enemyTable = new int[lookupData.length / 2];

                    for (int i = 0; i < lookupData.length / 2; i++) {
                        // Each value is a little-endian 16-bit pair: bytes 0x08, 0x14 give 0x1408,
                        // which is 5128. spawnDue reads the values in groups of four.
                        enemyTable[i] = ((lookupData[i * 2 + 1] & 0xff) << 8) + (lookupData[i * 2] & 0xff);
                    }
                    break;
            }

            // Any exception, such as an empty entry returning null, ends the call silently.
            System.gc();
        } catch (Throwable ex) {
        }
    }

    /**
     * Puts the player back at the start of a life: screen x 64, ground y 224, facing right, no
     * weapon and health 6. protectTimer and invincibleTimer are set to their caps 180 and 360, so
     * neither protection is active. It runs on stage load and after each lost life.
     */
    private void resetPlayer() {
        if (takeLife) {
            // takeLife costs one life before the check below.
            livesLeft = livesLeft - 1;
        }

        if (livesLeft < 0) {
            // With livesLeft below zero, only track 3 is queued and the player fields keep their old
            // values.
            setPendingTrack(3);
        } else {
            playerX = 64;
            playerY = 224;
            facing = 0;
            attackPhase = 0;
            playerTimer = 0;
            effectTimer = 0;
            // weaponTimer starts at the higher cap, 520. It counts only while weaponType is 2, and
            // a kind-2 pickup sets it to 0.
            weaponTimer = 520;
            protectTimer = 180;
            walking = false;
            weaponType = -1;
            bombs = 0;
            weaponReady = true;
            health = 6;
            // Clearing continueCount allows the boss-phase continue offer again for this life.
            continueCount = 0;
            invincibleTimer = 360;
        }
    }


    /**
     * Looks up the tile code under a world point (x, y) in tileCodes, 15 codes per 16-pixel
     * column. Negative coordinates give -1. Modes other than 0 add conditions, and -1 means
     * nothing matched.
     */
    private static int getTileAt(int x, int y, int mode) {
        if (x < 0 || y < 0) {
            return -1;
        }

        if (mode == 0) {
            // tileCodes is column-major with 15 tiles of 16 px per column, so x=40, y=100 gives
            // 2*15+6 = 36. Mode 0 does no upper bound check.
            return tileCodes[x / 16 * 15 + y / 16];
        }

        if (mode == 1) {
            // Mode 1 answers only when y sits exactly on a tile boundary, so something moving 8 px
            // a frame is tested every other step; between boundaries it gives -1.
            if (y % 16 == 0) {
                return tileCodes[x / 16 * 15 + y / 16];
            }
        } else if (mode == 2) {
            // Mode 2 reads the tile above the one that holds y.
            return tileCodes[x / 16 * 15 + y / 16 - 1];
        } else if (mode == 3) {
            // Mode 3 reads the tile below, checked against the array end.
            if (x / 16 * 15 + y / 16 + 1 < tileCodes.length) {
                return tileCodes[x / 16 * 15 + y / 16 + 1];
            }
        } else if (mode == 4) {
            // Mode 4 returns 0 only at a tile boundary where the code is 2 and the tile above is
            // 0, that is, at the top end of a run of code-2 tiles. Callers use it to stop climbing
            // up.
            if (y % 16 == 0 && tileCodes[x / 16 * 15 + y / 16] == 2 && tileCodes[x / 16 * 15 + y / 16 - 1] == 0) {
                return 0;
            }
        }
        return -1;
    }


    /**
     * Moves and draws the single weapon effect held in effects, removing it when it leaves the
     * screen or ends. It then fires a new effect when the player has a weapon and a press has
     * raised attackPhase to 2 or more. Type 0 flies straight, type 1 arcs and then bursts, and
     * type 2 is a short dash.
     */
    private void updateEnemies() {
        int idx = 0;

        // effects holds one slot, so only index 0 is visited, and only while effectCount > 0. The
        // spawn below needs effectCount < 1, so the two never both run in one call.
        while (idx < 1 && effectCount > 0) {

            if (effects[idx * 6] == 1) {

                int screenX = effects[idx * 6 + 1] - scrollX;
                short screenY = effects[idx * 6 + 2];
                int removeIdx = -1;

                int progress = 0;

                switch (effects[idx * 6 + 3]) {

                    case 0:
                        // Type 0 moves 6 px a frame: 1 - 2 * direction gives +6 facing right (0)
                        // and -6 facing left (1). It is removed once its screen x is 4 px beyond
                        // either edge.
                        drawSprite(7, screenX - 4, screenY - 4, 8, 8, 200 + effects[idx * 6 + 4] * 8, 120);
                        effects[idx * 6 + 1] += 6 * (1 - effects[idx * 6 + 4] * 2);

                        screenX = effects[idx * 6 + 1] - scrollX;
                        if (screenX <= -4 || screenX >= screenWidth + 4) {
                            removeIdx = idx;
                        }
                        break;

                    // Type 1 uses field 5 as vertical speed, starting at -8 from the fire call.
                    // Field 4 set to 2 marks the burst phase, in which field 5 becomes a frame
                    // count.
                    case 1:
                        if (effects[idx * 6 + 4] == 2) {
                            progress = ++effects[idx * 6 + 5];
                            if (progress > 20) {
                                removeIdx = idx;
                                break;
                            }

                            if (progress % 4 == 1) {
                                // On every fourth burst frame a type-5 puff is added around the
                                // point, alternating 8 px left and right and stepping through
                                // three heights. Example: frame 1 gives (x - 8, y - 16), frame 5
                                // gives (x + 8, y - 8) and frame 9 gives (x - 8, y).
                                addSprite(5,
                                        effects[idx * 6 + 1] + ((progress / 4 % 2) * 2 - 1) * 8,
                                        effects[idx * 6 + 2] + ((progress / 4 % 3) - 2) * 8,
                                        0, 0, 0);
                            }
                            break;
                        }

                        drawSprite(7, screenX - 4, screenY - 4, 8, 8, 296, 64 + ((animFrame / 2) % 2) * 8);
                        effects[idx * 6 + 1] += 6 * (1 - effects[idx * 6 + 4] * 2);
                        effects[idx * 6 + 2] += effects[idx * 6 + 5];

                        screenX = effects[idx * 6 + 1] - scrollX;
                        screenY = effects[idx * 6 + 2];

                        // The tile lookup is skipped past the map's right end. scrollX - scrollX %
                        // 8 + screenX is the world x less scrollX % 8.
                        if (effects[idx * 6 + 1] < scrollLimit + screenWidth) {
                            progress = getTileAt(scrollX - scrollX % 8 + screenX, screenY, 0);
                        } else {
                            progress = -1;
                        }

                        // The throw bursts when it reaches ground height 224, or when it meets a
                        // code-1 tile while falling faster than 8 px a frame. Otherwise gravity
                        // adds 4 every second frame.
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
                        // Type 2 moves 16 px a frame and lasts at most 5 frames, so it reaches
                        // about 80 px ahead.
                        drawSprite(7, screenX - 4, screenY - 4, 8, 8, 216, 120);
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

                if (removeIdx != -1) {
                    removeEffect(removeIdx);
                }
            }
            idx++;
        }

        // effectCount < 1 keeps one effect at a time, playerState < 4 excludes climbing and dying,
        // and attackPhase >= 2 comes from a weapon press.
        if (effectCount < 1 && playerState < 4 && weaponType > -1 && attackPhase >= 2  && effectTimer == 0) {
            int effectX = 0;
            int effectY = 0;
            int spawnType = weaponType;

            // The default spawn point is 11 px ahead of the player and 21 px above the feet. The
            // per-weapon cases below adjust it for crouching (state 1) or the air (states 2 and
            // 3).
            effectX = playerX + (1 - facing * 2) * 11;
            effectY = playerY - 21;

            if (weaponType == 0) {
                if (playerState == 1) {
                    effectX = playerX + (1 - facing * 2) * 19;
                    effectY = playerY - 7;

                } else if (playerState == 2 || playerState == 3) {
                    effectY = playerY - 26;
                }
            } else if (weaponType == 1) {
                if (playerState == 1) {
                    effectY = playerY - 7;
                } else {
                    effectX = playerX + (1 - facing * 2) * 4;
                }
            } else if (weaponType == 2) {
                if (playerState == 1) {
                    effectX = playerX + (1 - facing * 2) * 22;
                    effectY = playerY - 4;
                } else {
                    effectX = playerX + (1 - facing * 2) * 14;
                }
            }

            // idx is reused as the effect's world x, because effects are stored in world
            // coordinates.
            idx = effectX + scrollX;

            if (spawnType == 0) {
                addEffect(idx, effectY, facing, 0, 0);
                dodgeCount = 0;
                if(!collected[0]){
                    collected[0] = true;
                }
                // Weapons 0 and 1 use one bomb per shot, and at 0 the weapon is dropped and the
                // attack cleared. Weapon 2 uses no bombs; its limit is weaponTimer, checked in
                // paint.
                bombs--;
                if(bombs == 0){
                    attackPhase = 0;
                    weaponType = -1;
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
                    weaponType = -1;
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

    /**
     * Fills slot 0 if it is empty; with an effect already active the call does nothing, so a
     * second shot is not queued. direction goes to field 4, counter to field 5 and type to field
     * 3.
     */
    private static void addEffect(int x, int y, int direction, int counter, int type) {
        if (effectCount < 1) {
            for (int slot = 0; slot < 1; slot++) {
                if (effects[6 * slot + 0] == 0) {
                    effects[6 * slot + 0] = 1;
                    effects[6 * slot + 1] = (short) x;
                    effects[6 * slot + 2] = (short) y;
                    effects[6 * slot + 4] = (short) direction;
                    effects[6 * slot + 5] = (short) counter;
                    effects[6 * slot + 3] = (short) type;
                    effectCount++;
                    return;
                }
            }
        }
    }

    /**
     * Freeing the slot also sets weaponReady, which play needs before it accepts the next weapon
     * press.
     */
    private static void removeEffect(int slot) {
        effects[6 * slot + 0] = 0;
        effectCount--;
        weaponReady = true;
    }

    /**
     * enemyTable holds groups of x, y, type, param. It must be sorted by x, because the loop stops
     * at the first entry beyond the right edge of the view. Levels above 5 spawn nothing.
     */
    private void spawnDue() {
        switch (stageIndex) {
            case 0:
                // Stage 0 spawns each entry at its own x as soon as that x comes within the right
                // edge of the view.
                while (spawnIndex < enemyTable.length / 4 && enemyTable[spawnIndex * 4] <= scrollX + screenWidth) {
                    addSprite(enemyTable[(spawnIndex * 4) + 2], enemyTable[spawnIndex * 4], enemyTable[(spawnIndex * 4) + 1], enemyTable[(spawnIndex * 4) + 3], 0, 0);
                    spawnIndex++;
                }
                return;
            case 1:
                while (spawnIndex < enemyTable.length / 4 && enemyTable[spawnIndex * 4] <= scrollX + screenWidth) {
                    // In stages 1-5, types 13 and 15 with parameter 0 spawn a screen width left of
                    // their table x, at or behind the left edge of the view, so they come from
                    // behind the player.
                    if ((enemyTable[(spawnIndex * 4) + 2] == 13 || enemyTable[(spawnIndex * 4) + 2] == 15) && enemyTable[(spawnIndex * 4) + 3] == 0) {
                        addSprite(enemyTable[(spawnIndex * 4) + 2], enemyTable[spawnIndex * 4] - screenWidth, enemyTable[(spawnIndex * 4) + 1], enemyTable[(spawnIndex * 4) + 3], 0, 0);
                    } else {
                        addSprite(enemyTable[(spawnIndex * 4) + 2], enemyTable[spawnIndex * 4], enemyTable[(spawnIndex * 4) + 1], enemyTable[(spawnIndex * 4) + 3], 0, 0);
                    }
                    spawnIndex++;
                }
                return;
            case 2:
                while (spawnIndex < enemyTable.length / 4 && enemyTable[spawnIndex * 4] <= scrollX + screenWidth) {
                    if ((enemyTable[(spawnIndex * 4) + 2] == 13 || enemyTable[(spawnIndex * 4) + 2] == 15) && enemyTable[(spawnIndex * 4) + 3] == 0) {
                        addSprite(enemyTable[(spawnIndex * 4) + 2], enemyTable[spawnIndex * 4] - screenWidth, enemyTable[(spawnIndex * 4) + 1], enemyTable[(spawnIndex * 4) + 3], 0, 0);
                    } else {
                        addSprite(enemyTable[(spawnIndex * 4) + 2], enemyTable[spawnIndex * 4], enemyTable[(spawnIndex * 4) + 1], enemyTable[(spawnIndex * 4) + 3], 0, 0);
                    }
                    spawnIndex++;
                }
                return;
            case 3:
                while (spawnIndex < enemyTable.length / 4 && enemyTable[spawnIndex * 4] <= scrollX + screenWidth) {
                    if ((enemyTable[(spawnIndex * 4) + 2] == 13 || enemyTable[(spawnIndex * 4) + 2] == 15) && enemyTable[(spawnIndex * 4) + 3] == 0) {
                        addSprite(enemyTable[(spawnIndex * 4) + 2], enemyTable[spawnIndex * 4] - screenWidth, enemyTable[(spawnIndex * 4) + 1], enemyTable[(spawnIndex * 4) + 3], 0, 0);
                    } else if (enemyTable[(spawnIndex * 4) + 2] == 21) {
                        addSprite(enemyTable[(spawnIndex * 4) + 2], enemyTable[spawnIndex * 4], enemyTable[(spawnIndex * 4) + 1], enemyTable[(spawnIndex * 4) + 3], -8, 0);
                    } else {
                        addSprite(enemyTable[(spawnIndex * 4) + 2], enemyTable[spawnIndex * 4], enemyTable[(spawnIndex * 4) + 1], enemyTable[(spawnIndex * 4) + 3], 0, 0);
                    }
                    spawnIndex++;
                }
                return;
            case 4:
                while (spawnIndex < enemyTable.length / 4 && enemyTable[spawnIndex * 4] <= scrollX + screenWidth) {
                    if ((enemyTable[(spawnIndex * 4) + 2] == 13 || enemyTable[(spawnIndex * 4) + 2] == 15) && enemyTable[(spawnIndex * 4) + 3] == 0) {
                        addSprite(enemyTable[(spawnIndex * 4) + 2], enemyTable[spawnIndex * 4] - screenWidth, enemyTable[(spawnIndex * 4) + 1], enemyTable[(spawnIndex * 4) + 3], 0, 0);
                    } else {
                        addSprite(enemyTable[(spawnIndex * 4) + 2], enemyTable[spawnIndex * 4], enemyTable[(spawnIndex * 4) + 1], enemyTable[(spawnIndex * 4) + 3], 0, 0);
                    }
                    spawnIndex++;
                }
                return;
            case 5:
                while (spawnIndex < enemyTable.length / 4 && enemyTable[spawnIndex * 4] <= scrollX + screenWidth) {
                    if ((enemyTable[(spawnIndex * 4) + 2] == 13 || enemyTable[(spawnIndex * 4) + 2] == 15) && enemyTable[(spawnIndex * 4) + 3] == 0) {
                        addSprite(enemyTable[(spawnIndex * 4) + 2], enemyTable[spawnIndex * 4] - screenWidth, enemyTable[(spawnIndex * 4) + 1], enemyTable[(spawnIndex * 4) + 3], 0, 0);
                    } else {
                        addSprite(enemyTable[(spawnIndex * 4) + 2], enemyTable[spawnIndex * 4], enemyTable[(spawnIndex * 4) + 1], enemyTable[(spawnIndex * 4) + 3], 0, 0);
                    }
                    spawnIndex++;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Takes the first free slot (field 6 == -1), stores the type, position and three parameters,
     * and appends the slot to the tail of the doubly linked list. -2 marks the ends so a live slot
     * never shows -1. Returns the slot, or -1 when all 60 are in use.
     */
    private static int addSprite(int type, int x, int y, int field3, int field4, int field5) {
        try {
            int slot = 0;
            boolean found = false;
            for (int n = 0; n < 60; n++) {
                if (spritePool[(n * 8) + 6] == -1) {
                    slot = n;
                    found = true;
                    break;
                }
            }
            // At the scroll limit in states 9 and 7, a spawn near the left side is moved just off
            // screen. For example, with scrollX 1000 and screenWidth 320, x values 985 to 1080
            // become 984.
            if (scrollX == scrollLimit && (gameState == 9 || gameState == 7) && x > scrollX - 16 && x <= (scrollX + screenWidth) - 240) {
                x = scrollX - 16;
            }
            if (found) {
                // Fields 0-5 are type, world x, y and three per-type parameters whose meaning
                // updateSprite and drawSprite define.
                spritePool[(slot * 8) + 0] = type;
                spritePool[(slot * 8) + 1] = x;
                spritePool[(slot * 8) + 2] = y;
                spritePool[(slot * 8) + 3] = field3;
                spritePool[(slot * 8) + 4] = field4;
                spritePool[(slot * 8) + 5] = field5;
                if (spriteCount == 0) {
                    firstSprite = slot;
                    lastSprite = slot;
                    spritePool[(slot * 8) + 6] = -2;
                    spritePool[(slot * 8) + 7] = -2;
                } else {
                    spritePool[(lastSprite * 8) + 7] = slot;
                    spritePool[(slot * 8) + 6] = lastSprite;
                    spritePool[(slot * 8) + 7] = -2;
                    lastSprite = slot;
                }
                spriteCount++;
                return slot;
            }
            return -1;
        } catch (Exception unused) {
            return -1;
        }
    }

    /**
     * Unlinks a live slot, moving firstSprite or lastSprite past it, and marks it free. Its old
     * successor is saved in nextAfterRemoved so a loop that removed the node it stood on can go
     * on. A slot that is already free is left alone.
     */
    private static void removeSprite(int slot) {
        try {
            if (spritePool[(slot * 8) + 6] != -1) {
                if (firstSprite == slot) {
                    firstSprite = spritePool[(slot * 8) + 7];
                }
                if (lastSprite == slot) {
                    lastSprite = spritePool[(slot * 8) + 6];
                }
                if (spritePool[(slot * 8) + 6] >= 0) {
                    spritePool[(spritePool[(slot * 8) + 6] * 8) + 7] = spritePool[(slot * 8) + 7];
                }
                if (spritePool[(slot * 8) + 7] >= 0) {
                    spritePool[(spritePool[(slot * 8) + 7] * 8) + 6] = spritePool[(slot * 8) + 6];
                }
                nextAfterRemoved = spritePool[(slot * 8) + 7];
                spritePool[(slot * 8) + 6] = -1;
                spritePool[(slot * 8) + 7] = -1;
                spriteCount--;
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Draws and then updates each live sprite in list order. The count is fixed at the start. When
     * an update removes its own slot, the next link reads -1 and the walk resumes from
     * nextAfterRemoved. Sprites added during the walk go to the tail.
     */
    private void processSprites() {
        int slot = firstSprite;
        int count = spriteCount;
        for (int n = 0; n < count; n++) {
            drawSprite(slot);
            updateSprite(slot);
            if ((slot = spritePool[(8 * slot) + 7]) == -1) {
                slot = nextAfterRemoved;
            }
        }
    }

    /**
     * Counts a knife hit on an enemy rectangle given in screen coordinates. Only attackPhase 1 has
     * a knife box, 16 by 16, set ahead of the player on the side faced, and the enemy must be on
     * that side. Example, standing and facing left: box x = playerX - 4 - 20 = playerX - 24, y =
     * playerY - 23.
     */
    private int collideSprites(int x, int y, int width, int height) {
        // A facing change requested by checkCollision during another sprite's update is applied
        // here, before the box is built.
        if (pendingFacing != -1) {
            facing = pendingFacing;
            pendingFacing = -1;
        }
        int hits = 0;
        int boxX = 0;
        int boxY = 0;
        if (attackPhase == 1) {
            if (playerState == 1) {
                boxX = playerX + ((1 - (facing * 2)) * 12) - (facing * 20);
                boxY = playerY - 15;
            } else if (playerState < 4) {
                boxX = playerX + ((1 - (facing * 2)) * 4) - (facing * 20);
                boxY = playerY - 23;
            }
            // The wider rectangle goes first because rectsOverlap only checks whether the edges of
            // the second fall within the first.
            if (((facing == 0 && playerX < x) || (facing == 1 && playerX > x)) && (width >= 16 ? rectsOverlap(x, y, width, height, boxX, boxY, 16, 16) : rectsOverlap(boxX, boxY, 16, 16, x, y, width, height))) {
                hits++;
            }
        }
        return hits;
    }

    /**
     * Tests the active effect, kept in world coordinates, against a world rectangle and returns 0
     * or 1. mode names the caller, 0 for enemies, 1 for type-11 shots and 2 for the type-25
     * target. It decides whether the effect is used up and which achievement counter rises.
     */
    private int checkEffectHits(int x, int y, int width, int height, int mode) {
        int hits = 0;
        for (int slot = 0; slot < 1; slot++) {
            if (effects[(6 * slot) + 0] == 1) {
                short effectX = effects[(6 * slot) + 1];
                short effectY = effects[(6 * slot) + 2];
                if (effects[(6 * slot) + 3] == 1) {
                    // A type-1 effect hits only in its burst phase (field 4 == 2), through an 80
                    // by 48 area centred on its x and ending at its y.
                    if (effects[(6 * slot) + 4] == 2 && (width >= 80 ? rectsOverlap(x, y, width, height, effectX - 40, effectY - 48, 80, 48) : rectsOverlap(effectX - 40, effectY - 48, 80, 48, x, y, width, height))) {
                        hits++;
                        if (mode == 0) {
                            this.dodgeCount++;
                            if (!this.achieved[3] && this.dodgeCount >= 3) {
                                this.achieved[3] = true;
                                saveOwnedItems();
                            }
                        }
                    }
                } else if (effects[(6 * slot) + 3] == 0) {
                    // A type-0 effect hits when its point lies inside the rectangle. In mode 2 it
                    // is used up, leaves a type-6 sprite and sets frameCounter to 2, which the
                    // stage-5 script reads after the sprite pass.
                    if (effectX >= x && effectX <= x + width && effectY >= y && effectY <= y + height) {
                        if (mode == 2) {
                            frameCounter = 2;
                            addSprite(6, effectX, effectY, 0, 0, 0);
                            removeEffect(slot);
                        }
                        hits++;
                        if (mode == 1) {
                            this.fireTimer++;
                            if (!this.achieved[4] && this.fireTimer >= 3) {
                                this.achieved[4] = true;
                                saveOwnedItems();
                            }
                        }
                    }
                } else if (effects[(6 * slot) + 3] == 2 && mode != 1) {
                    if (effectX >= x && effectX <= x + width && effectY >= y && effectY <= y + height) {
                        removeEffect(slot);
                        hits++;
                        this.bulletCount++;
                        if (!this.achieved[2] && this.bulletCount >= 20) {
                            this.achieved[2] = true;
                            saveOwnedItems();
                        }
                    }
                }
            }
        }
        return hits;
    }

    /**
     * Player contact test with no damage and no turn, used for pickups.
     */
    private boolean hitTest(int x, int y, int width, int height) {
        return checkCollision(x, y, width, height, false, false);
    }

    /**
     * Contact test that also enables the autoKnife turn check; damage is applied only when the
     * damage argument is true.
     */
    private boolean hitTestFlag(int x, int y, int width, int height, boolean damage) {
        return checkCollision(x, y, width, height, damage, true);
    }

    /**
     * Builds the player's box from playerState and tests it against a screen rectangle. On contact
     * with damage on and both timers at their caps, health drops by 2, or 3 at difficulty 2, at
     * most once per 5 frames, and at 0 the player enters state 5. Players in state 5 or above
     * never collide.
     */
    private boolean checkCollision(int x, int y, int width, int height, boolean damage, boolean knockback) {
        int boxWidth = 8;
        int boxHeight;
        int boxX = playerX - 4;
        int rise;
        // Box sizes: crouching (1) is 20 wide and 8 high, climbing (4) is 8 by 20 raised 24, and
        // any other state is 8 by 20 raised 20. Example, standing at (100, 224): box (96, 204, 8,
        // 20).
        if (playerState == 1) {
            boxWidth = 20;
            boxHeight = 8;
            boxX = playerX - 10;
            rise = 8;
        } else if (playerState == 4) {
            boxHeight = 20;
            rise = 24;
        } else {
            boxHeight = 20;
            rise = 20;
        }
        int boxY = playerY - rise;
        if (playerState < 5) {
            boolean touching = width >= boxWidth ? rectsOverlap(x, y, width, height, boxX, boxY, boxWidth, boxHeight) : rectsOverlap(boxX, boxY, boxWidth, boxHeight, x, y, width, height);
            if (touching && damage && protectTimer == 180 && invincibleTimer == 360) {
                if (delayTimer == 0) {
                    health -= difficulty == 2 ? 3 : 2;
                    delayTimer = 5;
                }
                if (health <= 0) {
                    playerState = 5;
                    playerTimer = 1;
                }
            }
            // Wider area around the player that triggers the knockback
            boolean near = width >= boxWidth + 50 ? rectsOverlap(x, y, width, height, boxX - 25, boxY - 5, boxWidth + 50, boxHeight + 5) : rectsOverlap(boxX - 25, boxY - 5, boxWidth + 50, boxHeight + 5, x, y, width, height);
            if (near && knockback && autoKnife && protectTimer == 180 && invincibleTimer == 360) {
                // At difficulty 0 the player turns toward the enemy's side; at difficulty 1 only
                // if already facing it; other difficulties do nothing here. The turn is applied in
                // the next collideSprites call.
                if ((difficulty == 0 && boxX <= x) || (difficulty == 1 && boxX <= x && facing == 0)) {
                    pendingFacing = 0;
                    walking = true;
                } else if ((difficulty == 0 && boxX > x) || (difficulty == 1 && boxX >= x && facing == 1)) {
                    pendingFacing = 1;
                    walking = true;
                }
            }
            return touching;
        }
        return false;
    }

    /**
     * Reports overlap when an x edge of rectangle 2 lies within rectangle 1's x range and either a
     * y edge of rectangle 2 lies within its y range or rectangle 2 spans it vertically. A
     * rectangle 2 that is wider than rectangle 1 on both sides is not seen: (0,0,10,10) against
     * (-5,-5,20,20) gives false, so callers put the wider box first.
     */
    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if ((x2 >= x1 && x2 <= x1 + w1 || x2 + w2 >= x1 && x2 + w2 <= x1 + w1)
                && (y2 >= y1 && y2 <= y1 + h1 || y2 + h2 >= y1 && y2 + h2 <= y1 + h1)) {
            return true;
        }
        if ((x2 >= x1 && x2 <= x1 + w1 || x2 + w2 >= x1 && x2 + w2 <= x1 + w1) && y2 <= y1 && y2 + h2 >= y1 + h1) {
            return true;
        }
        return false;
    }

    /**
     * Angle from (x, y) to a point 12 px above the player's feet, in the units computeAngle uses.
     */
    private int aimAngle(int x, int y) {
        return computeAngle(x, y, playerX, playerY - 12);
    }

    /**
     * Returns a direction between two points in 64 steps a turn: 0 along +y (down the screen), 16
     * along +x, 32 along -y and 48 along -x. Both offsets are halved until they fit in -7 to 7,
     * then the quadrant decides how angleTable is mirrored. Example: (-40, -40) halves to (-5,
     * -5), and 32 + angleTable[5 + 40] gives 40, between up and left.
     */
    private static int computeAngle(int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        while (true) {
            // Halving keeps the ratio roughly, so distance does not matter. Java division rounds
            // toward zero, and offsets of (0, 0) give 0.
            if (dy >= 8 || dy <= -8) {
                dx /= 2;
                dy /= 2;
            } else if (0 <= dx) {
                while (8 <= dx) {
                    dx /= 2;
                    dy /= 2;
                }
                if (0 <= dy) {
                    return angleTable[dx + (dy * 8)];
                }
                return 32 - angleTable[dx - (dy * 8)];
            } else {
                while (-8 >= dx) {
                    dx /= 2;
                    dy /= 2;
                }
                if (0 <= dy) {
                    return 64 - angleTable[(-dx) + (dy * 8)];
                }
                return 32 + angleTable[(-dx) - (dy * 8)];
            }
        }
    }

    /**
     * Event 2, used in stage 5, sends enemies of types 12, 13 and 14 standing between the middle
     * and the right end of the last screen into their knocked-down state (field 4 = 2). Type 14
     * also gets field 5 = 40, where its arc count starts. Any other event removes every sprite
     * except type-6 sparks.
     */
    private void applySpriteEvent(int event) {
        int slot = firstSprite;
        int count = spriteCount;
        for (int n = 0; n < count; n++) {
            if (event == 2) {
                if (stageIndex == 5 && spritePool[(slot * 8) + 1] >= scrollLimit + (screenWidth / 2) + 8 && spritePool[(slot * 8) + 1] <= scrollLimit + screenWidth + 8) {
                    if (spritePool[(slot * 8) + 0] == 14) {
                        if (spritePool[(slot * 8) + 4] != 2) {
                            spritePool[(slot * 8) + 4] = 2;
                            spritePool[(slot * 8) + 5] = 40;
                        }
                    } else if (spritePool[(slot * 8) + 0] >= 12 && spritePool[(slot * 8) + 0] <= 13 && spritePool[(slot * 8) + 4] != 2) {
                        spritePool[(slot * 8) + 4] = 2;
                        spritePool[(slot * 8) + 5] = 0;
                    }
                }
            } else if (spritePool[(slot * 8) + 0] != 6) {
                removeSprite(slot);
            }
            if ((slot = spritePool[(8 * slot) + 7]) == -1) {
                slot = nextAfterRemoved;
            }
        }
    }

    /**
     * tileCodes stores 15 rows per 16-pixel column. A type 12 sprite appears at the first marked row
     * at or below the player's row. With scrollX 100 and screenWidth 240, column 21 is scanned and
     * the sprite goes at x 344.
     */
    private void spawnFromMap() {
        int[] rows = new int[15];
        int rowCount = 0;
        // No map spawns happen once the view has reached the end.
        if (scrollX == scrollLimit) {
            return;
        }
        // At spawnTimer 0 the column just beyond the right edge is scanned. Parameter 31 means
        // facing left (ones digit 1) at 3 px a frame.
        if (spawnTimer == 0) {
            for (int row = 0; row < 15; row++) {
                if (tileCodes[(((scrollX + screenWidth) / BACKGROUND_LAYER_TILE_WIDTH) * 15) + row] == 1) {
                    rows[rowCount++] = row;
                }
            }
            for (int n = 0; n < rowCount; n++) {
                if (rows[n] >= playerY / BACKGROUND_LAYER_TILE_WIDTH) {
                    addSprite(12, (scrollX - (scrollX % BACKGROUND_LAYER_TILE_WIDTH)) + screenWidth + 8, rows[n] * BACKGROUND_LAYER_TILE_WIDTH, 31, 0, 0);
                    return;
                }
            }
            return;
        }
        // At 15 and 25 the column at the left edge is scanned, and the walker enters from 8 px
        // left of it, facing right. (4 + spawnTimer / 25) * 10 gives speed 4 at 15 and 5 at 25.
        if (spawnTimer == 15 || spawnTimer == 25) {
            for (int row = 0; row < 15; row++) {
                if (tileCodes[((scrollX / BACKGROUND_LAYER_TILE_WIDTH) * 15) + row] == 1) {
                    rows[rowCount++] = row;
                }
            }
            for (int n = 0; n < rowCount; n++) {
                if (rows[n] >= playerY / BACKGROUND_LAYER_TILE_WIDTH) {
                    addSprite(12, (scrollX - (scrollX % BACKGROUND_LAYER_TILE_WIDTH)) - 8, rows[n] * BACKGROUND_LAYER_TILE_WIDTH, (4 + (spawnTimer / 25)) * 10, 0, 0);
                    return;
                }
            }
            return;
        }
    }

    /**
     * Runs when the canvas is hidden: it stops the music and requests the pause menu if play is on
     * and the player is still in the game. jingleDone is forced true so waits on a jingle cannot
     * hang, the next paint takes a fresh Graphics, and held keys are dropped because their
     * releases may be lost.
     */
    public final void advance() {
        tickMusic();
        if (gameState != 0 && gameState == 9 && (livesLeft > 0 || playerState < 5) && !stageCleared) {
            pauseToggle = true;
        }
        jingleDone = true;
        graphicsPending = true;
        keysHeld = 0;
    }

    // Archive layout: 2-byte entry count, then 4-byte little-endian offsets, then the entry data
    private static boolean loadArchive(String name, boolean cache, byte[] data) {
        releaseArchive();
        try {
            archiveData = data;
            int pos = 0;
            // The count is a 2-byte little-endian number. The table then takes 4 bytes per entry,
            // so entry data starts at 2 + 4 * entryCount.
            entryCount = data[pos++] & 255;
            entryCount += (data[pos++] & 255) << 8;
            entryOffsets = new int[entryCount];
            // Entry n spans offsets[n] to offsets[n + 1], so the last offset only marks the end
            // and entryCount - 1 entries can be read.
            for (int n = 0; n < entryCount; n++) {
                entryOffsets[n] = data[pos++] & 255;
                entryOffsets[n] += (data[pos++] & 255) << 8;
                entryOffsets[n] += (data[pos++] & 255) << 16;
                entryOffsets[n] += (data[pos++] & 255) << 24;
            }
            // With cache set, every entry is copied out at once in offset order. Otherwise entries
            // are cut from archiveData on demand, and nextEntry restarts at 0.
            if (cache) {
                entries = new byte[entryCount][];
                for (int n = 0; n < entryCount - 1; n++) {
                    int size = entryOffsets[n + 1] - entryOffsets[n];
                    if (size > 0) {
                        entries[n] = new byte[size];
                        System.arraycopy(data, pos, entries[n], 0, size);
                        pos += size;
                    }
                }
                System.gc();
            } else {
                nextEntry = 0;
            }
        } catch (Exception unused) {
            return false;
        }
        System.gc();
        return true;
    }

    private static void releaseArchive() {
        entryOffsets = null;
        entries = null;
        entryCount = 0;
        System.gc();
    }

    /**
     * Returns entry index, or null when it is out of range, empty or already passed while
     * streaming. Example: with entryCount 3 the header is 2 + 12 = 14 bytes, so entry 1 starts at
     * byte 14 + offsets[1].
     */
    private static byte[] readEntry(int index) {
        byte[] entry = null;
        if (index >= 0 && index < entryCount - 1) {
            int size = entryOffsets[index + 1] - entryOffsets[index];
            if (size == 0) {
                return null;
            }
            if (entries == null) {
                // Entries are streamed from the raw archive, only forward
                try {
                    // Streaming remembers the next index, and asking for an earlier entry returns
                    // null, so loaders must read in ascending order or reopen the archive.
                    if (index < nextEntry) {
                        return null;
                    }
                    int start = entryCount * 4 + 2 + entryOffsets[index];
                    entry = new byte[size];
                    System.arraycopy(archiveData, start, entry, 0, size);
                    nextEntry = index + 1;
                } catch (Exception unused) {
                }
                System.gc();
                return entry;
            }
            return entries[index];
        }
        return null;
    }

	/**
	 * Draws object curZ from spritePool. curZ is the object index: its eight ints start at curZ*8, so
	 * the 480-int array holds objects 0 to 59.
	 */
	private void drawSprite(int curZ) {
		// curX is the screen x, world x minus scrollX; y is used as stored. Each case fills layer
		// (the image index), the source cell u, v, its size and the anchor offset ox, oy, and the
		// single call at the end draws it. Some cases draw extra parts first.
		int curX = spritePool[1+curZ*8] - scrollX;
		int curY = spritePool[2+curZ*8];
		int type = spritePool[curZ*8];
		int u = 0;
		int v = 0;
		int width = 0;
		int height = 0;
		int ox = 0;
		int oy = 0;
		int shadow = 0;
		int layer = 0;
		switch(type) {
			// Type 0 is drawn in three parts from image 5: a 56 by 16 body, a 48 by 8 strip
			// cycling over 4 frames and an 8 by 16 piece cycling over 2, all anchored left of x.
			case 0: {
				layer = 5;
				ox = -44;
				oy = shadow - 8;
				width = 56;
				height = 16;
				u = 0;
				v = 0;
				drawSprite(layer ,curX+ox, curY+oy, width, height, u, v);

				layer = 5;
				ox = -44;
				oy = shadow - 16;
				width = 48;
				height = 8;
				u = 0;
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
			// Type 1 uses a bigger cell the lower its y, from 8 by 8 above 60 to 48 by 80 below
			// 224. At exactly 224 it switches to image 7, with field 3 picking a 32 px frame;
			// other y values draw nothing.
			case 1: {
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
					u = 16 + spritePool[3+curZ*8] * 32;
					v = 0;
				} else {
					return ;
				}
				break;
			}
			// Type 2's frame follows the stretch of its path that updateSprite is on: walking at y
			// 232, the diagonals, the climb at x 192, the pose at y 128, and the final run to x
			// 252.
			case 2: {
				if(curX < 168 && curY == 232) {
					layer = 7;
					ox = -8;
					oy = shadow - 31;
					width = 16;
					height = 32;
					u = 16 + spritePool[3+curZ*8] % 3 * 32;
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
					v = 40 * (spritePool[3+curZ*8] % 2);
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
			// Type 3 grows in steps as it falls from y 168 to 224; field 3 / 2 % 2 swaps between
			// two frames every 2 counts.
			case 3: {
				u = 0;
				v = 0;
				if(curY >= 168 && curY < 176) {
					layer = 9;
					ox = -4;
					oy = shadow - 6;
					width = 8;
					height = 8;
					u = 32 + (spritePool[3+curZ*8] / 2 % 2 * 8);
					v = 0x100;
				} else if(curY >= 176 && curY < 188) {
					layer = 9;
					ox = -4;
					oy = shadow - 14;
					width = 8;
					height = 16;
					u = 32 + (spritePool[3+curZ*8] / 2 % 2 * 8);
					v = 0x100 + 8;
				} else if(curY >= 188 && curY < 200) {
					layer = 9;
					ox = -8;
					oy = shadow - 14;
					width = 16;
					height = 16;
					u = 192 + (spritePool[3+curZ*8] / 2 % 2 * 16);
					v = 216;
				} else if(curY >= 200 && curY < 208) {
					layer = 9;
					ox = -8;
					oy = shadow - 22;
					width = 16;
					height = 24;
					u = 0;
					v = spritePool[3+curZ*8] / 2 % 2 * 24;
				} else if(curY >= 208 && curY < 216) {
					layer = 9;
					ox = -8;
					oy = shadow - 30;
					width = 16;
					height = 32;
					u = 0;
					v = 48 + (spritePool[3+curZ*8] / 2 % 2 * 32);
				} else if(curY >= 216 && curY < 224) {
					layer = 9;
					ox = -8;
					oy = shadow - 30;
					width = 16;
					height = 32;
					u = 0;
					v = 112 + (spritePool[3+curZ*8] / 2 % 2 * 32);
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
			// Type 4's field 3 is a frame counter driving a fixed sequence: a 192 by 80 backdrop
			// until 141, panels swapped at 69, 87, 105, 123 and 132, and a growing figure from 30.
			// From 42 the 64 by 64 cell cycles every 3 counts: count 48 gives (48 - 42) / 3 % 3 =
			// 2, so u = 320.
			case 4: {
				if(spritePool[3+curZ*8] < 141) {
					drawSprite(9, 40, 80, 192, 80, 0, 176);
				}

				if(spritePool[3+curZ*8] >= 69 && spritePool[3+curZ*8] < 87) {
					drawSprite(9, 96, 80, 64, 80, 256, 0);
				} else if(spritePool[3+curZ*8] >= 87 && spritePool[3+curZ*8] < 105) {
					drawSprite(9, 96, 80, 64, 80, 256, 80);
				} else if(spritePool[3+curZ*8] >= 105 && spritePool[3+curZ*8] < 123) {
					drawSprite(9, 96, 80, 64, 80, 320, 0);
				} else if(spritePool[3+curZ*8] >= 123 && spritePool[3+curZ*8] < 132) {
					drawSprite(9, 96, 80, 64, 80, 320, 80);
				} else if(spritePool[3+curZ*8] >= 132 && spritePool[3+curZ*8] < 141) {
					drawSprite(9, 32, 80, 128, 80, 256, 160);
				}

				if(spritePool[3+curZ*8] >= 30 && spritePool[3+curZ*8] < 33) {
					layer = 9;
					ox = -8;
					oy = shadow - 32;
					width = 16;
					height = 16;
					u = 32;
					v = 0x100 + 24;
				} else if(spritePool[3+curZ*8] >= 33 && spritePool[3+curZ*8] < 36) {
					layer = 9;
					ox = -16;
					oy = shadow - 32;
					width = 32;
					height = 24;
					u = 224;
					v = 216;
				} else if(spritePool[3+curZ*8] >= 36 && spritePool[3+curZ*8] < 39) {
					layer = 9;
					ox = -24;
					oy = shadow - 44;
					width = 48;
					height = 48;
					u = 96;
					v = 0x100;
				} else if(spritePool[3+curZ*8] >= 39 && spritePool[3+curZ*8] < 42) {
					layer = 9;
					ox = -24;
					oy = shadow - 44;
					width = 48;
					height = 48;
					u = 144;
					v = 0x100;
				} else if(spritePool[3+curZ*8] >= 42){
					layer = 9;
					ox = -32;
					oy = shadow - 60;
					width = 64;
					height = 64;
					u = 192 + ((spritePool[3+curZ*8] - 30 - 12) / 3 % 3) * 64;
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
				v = 96 + ((spritePool[3+curZ*8] / 2) % 2) * 16;
				break;
			}
			// Type 6 jitters: field 3 % 5 picks one of five anchor offsets 8 px apart around the
			// point.
			case 6: {
				layer = 7;
				if(spritePool[3+curZ*8] % 5 == 0) {
					ox = -8;
					oy = shadow - 8;
					width = 16;
					height = 16;
					u = 272;
					v = 112;
				} else if(spritePool[3+curZ*8] % 5 == 1) {
					ox = -8;
					oy = shadow - 16;
					width = 16;
					height = 16;
					u = 272;
					v = 112;
				} else if(spritePool[3+curZ*8] % 5 == 2) {
					ox = -16;
					oy = shadow - 8;
					width = 16;
					height = 16;
					u = 272;
					v = 112;
				} else if(spritePool[3+curZ*8] % 5 == 3) {
					ox = -8;
					oy = shadow;
					width = 16;
					height = 16;
					u = 272;
					v = 112;
				} else if(spritePool[3+curZ*8] % 5 == 4) {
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
			// Type 7 shows the small cell while field 3 is negative (it starts at -2), then
			// alternates between a 16 and a 32 px cell every 2 counts.
			case 7: {
				if(spritePool[3+curZ*8] < 0) {
					layer = 7;
					ox = -8;
					oy = shadow - 8;
					width = 16;
					height = 16;
					u = 272;
					v = 96;
				} else {
					layer = 7;
					ox = -8 - ((spritePool[3+curZ*8] / 2 % 2) * 8);
					oy = shadow - 8 - ((spritePool[3+curZ*8] / 2 % 2) * 8);
					width = 16 + ((spritePool[3+curZ*8] / 2 % 2) * 16);
					height = 16 + ((spritePool[3+curZ*8] / 2 % 2) * 16);
					u = 272 - ((spritePool[3+curZ*8] / 2 % 2) * 8);
					v = 112 - ((spritePool[3+curZ*8] / 2 % 2) * 48);
				}
				break;
			}
			// Type 8 picks its icon by field 3, the item kind 0 to 3; any other kind is not drawn.
			case 8: {
				if(spritePool[3+curZ*8] == 0) {
					layer = 7;
					ox = -16;
					oy = shadow - 8;
					width = 32;
					height = 16;
					u = 224;
					v = 112;
				} else if(spritePool[3+curZ*8] == 1) {
					layer = 7;
					ox = -4;
					oy = shadow - 4;
					width = 8;
					height = 8;
					u = 296;
					v = 64;
				} else if(spritePool[3+curZ*8] == 2) {
					layer = 7;
					ox = -8;
					oy = shadow - 4;
					width = 16;
					height = 8;
					u = 256;
					v = 96;
				} else if(spritePool[3+curZ*8] == 3) {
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
				v = 104 + spritePool[5+curZ*8] * 8;
				break;
			}
			// Types 12, 13 and 15 use field 4 as state: 0 walking, with field 5 % 3 as the walk
			// frame, 1 falling, 2 knocked down, and 3 and 4 extra poses. field 3 % 10 is the
			// facing, which picks the 32 px row and, in the wider poses, moves the anchor left by
			// 8 or 16 px.
			case 12: {
				if(spritePool[4+curZ*8] == 0) {
					layer = 13;
					ox = -8;
					oy = shadow - 31;
					width = 16;
					height = 32;
					u = spritePool[5+curZ*8] % 3 * 16;
					v = spritePool[3+curZ*8] % 10 * 32;
				} else if(spritePool[4+curZ*8] == 1) {
					layer = 13;
					ox = -8;
					oy = shadow - 31;
					width = 16;
					height = 32;
					u = 16;
					v = (spritePool[3+curZ*8] % 10) * 32;
				} else if(spritePool[4+curZ*8] == 2) {
					layer = 13;
					ox = -8 - ((spritePool[3+curZ*8] % 10) * 8);
					oy = shadow - 31;
					width = 24;
					height = 32;
					u = 48;
					v = (spritePool[3+curZ*8] % 10) * 32;
				} else {
					return ;
				}
				break;
			}
			case 13: {
				if(spritePool[4+curZ*8] == 0) {
					layer = 13;
					ox = -8;
					oy = shadow - 31;
					width = 16;
					height = 32;
					u = 72 + spritePool[5+curZ*8] % 3 * 16;
					v = spritePool[3+curZ*8] % 10 * 32;
				} else if(spritePool[4+curZ*8] == 1) {
					layer = 13;
					ox = -8;
					oy = shadow - 31;
					width = 16;
					height = 32;
					u = 88;
					v = (spritePool[3+curZ*8] % 10) * 32;
				} else if(spritePool[4+curZ*8] == 2) {
					layer = 13;
					ox = -8 - ((spritePool[3+curZ*8] % 10) * 8);
					oy = shadow - 31;
					width = 24;
					height = 32;
					u = 120;
					v = (spritePool[3+curZ*8] % 10) * 32;
				} else if(spritePool[4+curZ*8] == 3) {
					layer = 13;
					ox = -8 - ((spritePool[3+curZ*8] % 10) * 16);
					oy = shadow - 31;
					width = 32;
					height = 32;
					u = 144;
					v = (spritePool[3+curZ*8] % 10) * 32;
				} else {
					return ;
				}
				break;
			}
			// Type 14 draws a 32 by 16 cell while field 5 is below 40; from 40 on it uses its
			// standing poses.
			case 14: {
				if (spritePool[5+curZ*8] >= 40) {
					if(spritePool[4+curZ*8] == 0) {
						layer = 7;
						ox = -8;
						oy = shadow - 31;
						width = 16;
						height = 32;
						u = 32 + spritePool[5+curZ*8] % 3 * 32;
						v = 32;
					} else if(spritePool[4+curZ*8] == 1) {
						layer = 7;
						ox = -8;
						oy = shadow - 31;
						width = 16;
						height = 32;
						u = 32;
						v = 32;
					} else if(spritePool[4+curZ*8] == 2) {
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
				if(spritePool[4+curZ*8] == 0) {
					layer = 13;
					ox = -8;
					oy = shadow - 31;
					width = 16;
					height = 32;
					u = spritePool[5+curZ*8] % 3 * 16;
					v = 64 + (spritePool[3+curZ*8] % 10) * 32;
				} else if(spritePool[4+curZ*8] == 1) {
					layer = 13;
					ox = -8;
					oy = shadow - 31;
					width = 16;
					height = 32;
					u = 16;
					v = 64 + (spritePool[3+curZ*8] % 10) * 32;
				} else if(spritePool[4+curZ*8] == 2) {
					layer = 13;
					ox = -8 - (spritePool[3+curZ*8] % 10) * 8;
					oy = shadow - 31;
					width = 24;
					height = 32;
					u = 48;
					v = 64 + (spritePool[3+curZ*8] % 10) * 32;
				} else if(spritePool[4+curZ*8] == 3) {
					layer = 13;
					ox = -8;
					oy = shadow - 31;
					width = 16;
					height = 32;
					u = 96;
					v = 64 + (spritePool[5+curZ*8] % 2) * 32;
				} else if(spritePool[4+curZ*8] == 4) {
					layer = 13;
					ox = -12;
					oy = shadow - 31;
					width = 24;
					height = 32;
					u = 72;
					v = 64 + (spritePool[3+curZ*8] % 10) * 32;
				} else {
					return ;
				}
				break;
			}
			// Type 16's field 3, set each update to face the player, picks one of two 16 px
			// frames.
			case 16: {
				layer = 12;
				ox = -8;
				oy = shadow - 16;
				width = 16;
				height = 16;
				u = 48 + spritePool[3+curZ*8] *16;
				v = 160;
				break;
			}
			// Type 17 flips by field 3 (0 right, 1 left), moving the anchor 16 px, and alternates
			// frames with field 5 % 2.
			case 17: {
				layer = 13;
				ox = -8  - (1 - spritePool[3+curZ*8]) * 16;
				oy = shadow - 16;
				width = 32;
				height = 32;
				u = 112 + (spritePool[5+curZ*8] % 2) * 32;
				v = 64 + spritePool[3+curZ*8] * 32;
				break;
			}
			case 18: {
				if(spritePool[4+curZ*8] == 0) {
					layer = 13;
					ox = -16;
					oy = shadow - 16;
					width = 32;
					height = 16;
					u = 112 + (spritePool[5+curZ*8] % 3 % 2) * 32;
					v = 64 + (spritePool[5+curZ*8] % 3 / 2) * 32 + spritePool[3+curZ*8] * 16;
				} else if(spritePool[4+curZ*8] == 1) {
					layer = 13;
					ox = -16;
					oy = shadow - 16;
					width = 32;
					height = 16;
					u = 144;
					v = 96 + spritePool[3+curZ*8] * 16;
				} else {
					return;
				}
				break;
			}
			case 19: {
				if(spritePool[4+curZ*8] == 0) {
					layer = 13;
					ox = -8;
					oy = shadow - 16;
					width = 16;
					height = 16;
					u = 160;
					v = 144 + spritePool[3+curZ*8] * 16;
				} else if(spritePool[4+curZ*8] == 1) {
					layer = 13;
					ox = -8 - (spritePool[3+curZ*8] * 8);
					oy = shadow - 31;
					width = 24;
					height = 32;
					u = 48;
					v = spritePool[3+curZ*8] * 32;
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
			// Type 21 in state 0 (field 5 % 10) also draws a 48 by 48 part above its body; state 1
			// is the knocked-down pose.
			case 21: {
				if (spritePool[5+curZ*8] % 10 == 0) {
					drawSprite(13, curX - 24, curY - 79, 48, 48, 112, 64);
					layer = 13;
					ox = -8;
					oy = shadow - 31;
					width = 16;
					height = 32;
					u = 160;
					v = (spritePool[3+curZ*8] * 32) + 64;
				} else if(spritePool[5+curZ*8] % 10 == 1) {
					layer = 13;
					ox = -8 - (spritePool[3+curZ*8] * 8);
					oy = shadow - 31;
					width = 24;
					height = 32;
					u = 48;
					v = spritePool[3+curZ*8] * 32 + 64;
				} else {
					return;
				}
				break;
			}
			// Type 22 uses field 4 % 10 as its phase (0 and 2 moving, 1 and 3 descending) and
			// field 4 / 10 as the step within a descent, which switches its top part after 3.
			// field 5 % 4 animates that part.
			case 22: {
				if (spritePool[4+curZ*8] % 10 == 0) {
					drawSprite(13, curX - 20, curY - 32, 48, 8, 64, 128 + spritePool[5+curZ*8] % 4 * 8);
					layer = 13;
					ox = -20;
					oy = shadow - 24;
					width = 40;
					height = 24;
					u = 0;
					v = 152;
				} else if (spritePool[4+curZ*8] % 10 == 1) {
					if (spritePool[4+curZ*8] / 10 <= 3) {
						drawSprite(13, curX - 17, curY - 32, 48, 8, 112, 144 + spritePool[5+curZ*8] % 4 * 8);
						layer = 13;
						ox = -12;
						oy = shadow - 24;
						width = 24;
						height = 24;
						u = 40;
						v = 152;
					} else {
						drawSprite(13, curX - 31, curY - 32, 48, 8, 112, 112 + spritePool[5+curZ*8] % 4 * 8);
						layer = 13;
						ox = -12;
						oy = shadow - 24;
						width = 24;
						height = 24;
						u = 40;
						v = 128;
					}
				} else if (spritePool[4+curZ*8] % 10 == 2) {
					drawSprite(13, curX - 30, curY - 32, 48, 8, 64, 128 + spritePool[5+curZ*8] % 4 * 8);
					layer = 13;
					ox = -20;
					oy = shadow - 24;
					width = 40;
					height = 24;
					u = 0;
					v = 128;
				} else if (spritePool[4+curZ*8] % 10 == 3) {
					if (spritePool[4+curZ*8] / 10 <= 3) {
						drawSprite(13, curX - 31, curY - 32, 48, 8, 112, 112 + spritePool[5+curZ*8] % 4 * 8);
						layer = 13;
						ox = -12;
						oy = shadow - 24;
						width = 24;
						height = 24;
						u = 40;
						v = 128;
					} else {
						drawSprite(13, curX - 17, curY - 32, 48, 8, 112, 144 + spritePool[5+curZ*8] % 4 * 8);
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
			// Type 23 uses field 3, a direction 1 to 5, to pick one of five 8 px frames.
			case 23:{
				layer = 13;
				ox = -4;
				oy = shadow - 8;
				width = 8;
				height = 16;
				u = 112 + ((spritePool[3+curZ*8] - 1) * 8);
				v = 64;
				break;
			}
			// Type 24 shows one of three 16 by 16 frames by field 4: 0, 1, or any larger value.
			case 24:{
				if (spritePool[4+curZ*8] == 0) {
					layer = 13;
					ox = -8;
					oy = shadow - 8;
					width = 16;
					height  = 16;
					u = 112;
					v = 80;
				} else if (spritePool[4+curZ*8] == 1) {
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
		
		drawSprite(layer, curX + ox, curY + oy, width, height, u, v);
	}

	/**
	 * Advances one sprite by a frame according to its type: movement, contact with the player and
	 * the weapon effect, scoring and removal. bx, by are the screen position and wx, wy the world
	 * position read before any move this frame. Cases that remove their slot and return skip the
	 * rest; others reach break with the slot already freed.
	 */
	private void updateSprite(int idx) {
		int bx = spritePool[idx * 8 + 1] - scrollX;
		int by = spritePool[idx * 8 + 2];
		int wx = spritePool[idx * 8 + 1];
		int wy = spritePool[idx * 8 + 2];
		switch (spritePool[idx * 8 + 0]) {
			default:
				break;

			case 4:
				spritePool[idx * 8 + 3]++;
				// Timeline: at frame 30 track 6 is queued, and at 36 a type-3 sprite appears at
				// (144, 168). From 141 on, the intro ends if jingleDone is set.
				if (spritePool[idx * 8 + 3] == 30) {
					setPendingTrack(6);
				} else if (spritePool[idx * 8 + 3] == 36) {
					addSprite(3, 144, 168, 0, 0, 0);
				} else if (spritePool[idx * 8 + 3] >= 141 && jingleDone) {
					frameCounter = 1;
					stateTimer = 0;
					removeSprite(idx);
				}
				break;

			// Type 5 is a puff that lasts 6 frames.
			case 5:
				spritePool[idx * 8 + 3]++;
				if (spritePool[idx * 8 + 3] == 6) {
					removeSprite(idx);
				}
				break;

			// Type 6 lasts 10 frames.
			case 6:
				spritePool[idx * 8 + 3]++;
				if (spritePool[idx * 8 + 3] == 10) {
					removeSprite(idx);
				}
				break;

			case 25:
				// Field 5 counts frames with a hit. The twelfth such frame awards 10000, sets
				// stageCleared and frees the slot.
				int hit = checkEffectHits(wx - 8, wy - 136, 16, 136, 2);
				if (hit > 0) {
					spritePool[idx * 8 + 5]++;
					if (spritePool[idx * 8 + 5] >= 12) {
						score += 10000;
						stageCleared = true;
						deathTimer = 0;
						removeSprite(idx);
					}
				}
				break;

			// Type 24 fires down at the player. field 5 counts 0 to 9, and the aim is taken when
			// it is 2. field 3 then picks a direction from the horizontal distance: within 16 px
			// gives 3 (straight down), 17-48 px gives 2 or 4, and 49-80 px gives 1 or 5. Example:
			// the player 30 px to the left gives 2.
			case 24:
				spritePool[idx * 8 + 5] = (spritePool[idx * 8 + 5] + 1) % 10;
				// This gate recurs in every shooting type. Shots spawn only while playerState is
				// below 5 and protectTimer and invincibleTimer equal 180 and 360.
				if (playerState < 5
				 && protectTimer == 180
				 && invincibleTimer == 360
				 && spritePool[idx * 8 + 5] == 2) {
					if (Math.abs(bx - playerX) <= 16) {
						spritePool[idx * 8 + 3] = 3;
					} else if (Math.abs(bx - playerX) > 16 && Math.abs(bx - playerX) <= 48) {
						if (bx > playerX) {
							spritePool[idx * 8 + 3] = 2;
						} else if (bx < playerX) {
							spritePool[idx * 8 + 3] = 4;
						}
					} else if (Math.abs(bx - playerX) > 48 && Math.abs(bx - playerX) <= 80) {
						if (bx > playerX) {
							spritePool[idx * 8 + 3] = 1;
						} else if (bx < playerX) {
							spritePool[idx * 8 + 3] = 5;
						}
					}
				}
				if (spritePool[idx * 8 + 3] > 0) {
					// While a direction is set, field 4 counts frames: on frame 2 a type-23 shell
					// is added, and on frame 8 both fields clear for the next aim.
					spritePool[idx * 8 + 4]++;
					if (spritePool[idx * 8 + 4] == 2) {
						addSprite(23, wx, wy, spritePool[idx * 8 + 3], 0, 0);
					}
					if (spritePool[idx * 8 + 4] == 8) {
						spritePool[idx * 8 + 3] = 0;
						spritePool[idx * 8 + 4] = 0;
					}
				}
				if (bx <= -8) {
					removeSprite(idx);
				}
				break;

			// Type 23 falls 16 px a frame and drifts sideways by direction: 1 and 5 move 6 px, 2
			// and 4 move 4 px, and 3 does not drift. It ends in a puff at y 224 or on touching the
			// player, and it is removed off screen.
			case 23:
				int step = Math.abs(spritePool[idx * 8 + 3] - 3);
				if (step == 2) {
					spritePool[idx * 8 + 1] += 3 * (spritePool[idx * 8 + 3] - 3);
				} else if (step == 1) {
					spritePool[idx * 8 + 1] += 4 * (spritePool[idx * 8 + 3] - 3);
				}
				spritePool[idx * 8 + 2] += 16;
				if (bx > -4 && bx < screenWidth + 4) {
					if (wy >= 224 || checkCollision(bx - 4, by - 8, 8, 16, true, false)) {
						addSprite(5, wx, wy, 0, 0, 0);
						removeSprite(idx);
					}
				} else {
					removeSprite(idx);
				}
				break;

			// Type 20 moves 4 px a frame by its facing (field 3) and uses field 4 as vertical
			// speed, from -20 gaining 4 every second frame up to 32. It can hit only while
			// falling.
			case 20:
				spritePool[idx * 8 + 1] += 4 * (1 - spritePool[idx * 8 + 3] * 2);
				spritePool[idx * 8 + 2] += spritePool[idx * 8 + 4];
				if (spritePool[idx * 8 + 4] > 0) {
					if (wy >= 224 || checkCollision(bx - 4, by - 4, 8, 8, true, false)) {
						addSprite(5, wx, wy, 0, 0, 0);
						removeSprite(idx);
					}
				}
				if (spritePool[idx * 8 + 5] % 2 == 1) {
					spritePool[idx * 8 + 4] += 4;
					if (spritePool[idx * 8 + 4] > 32) {
						spritePool[idx * 8 + 4] = 32;
					}
				}
				spritePool[idx * 8 + 5]++;
				if (bx > -4 && bx < screenWidth + 4) {
				} else {
					removeSprite(idx);
				}
				break;

			// Type 11 is a shot that the player's type-0 effect can destroy (mode 1). Touching an
			// unprotected player damages the player through checkCollision and removes the shot;
			// touching a protected player, or an effect hit, scores 500.
			case 11:
				int hit2 = checkEffectHits(wx - 6, wy - 10, 12, 14, 1);
				boolean hitPlayer = checkCollision(bx - 3, by - 10, 6, 14, true, false);
				if (hitPlayer && protectTimer == 180 && invincibleTimer == 360) {
					addSprite(5, wx, wy, 0, 0, 0);
					removeSprite(idx);
				} else if (hit2 > 0 || (hitPlayer && (protectTimer < 180 || invincibleTimer < 360))) {
					score += 500;
					addSprite(5, wx, wy, 0, 0, 0);
					removeSprite(idx);
				}
				spritePool[idx * 8 + 5] = (spritePool[idx * 8 + 5] + 1) % 3;
				if (bx <= -8) {
					removeSprite(idx);
				}
				break;

			case 7:
				spritePool[idx * 8 + 3]++;
				break;

			// Type 8 is a pickup. It drifts 4 px a frame in the direction in field 4 (8 px in
			// stage 5 once bossStage is 1), with field 5 as fall speed gaining 4 every third frame
			// up to 8. Kind 0 turns back near the right edge, and landing on code 1 or at y 208
			// sets field 4 to 2, which stops it.
			case 8:
				if (spritePool[idx * 8 + 4] != 2) {
					if (stageIndex == 5 && bossStage >= 1) {
						spritePool[idx * 8 + 1] += (1 - spritePool[idx * 8 + 4] * 2) * 8;
					} else {
						spritePool[idx * 8 + 1] += (1 - spritePool[idx * 8 + 4] * 2) * 4;
					}
					spritePool[idx * 8 + 2] += spritePool[idx * 8 + 5];
					if (spritePool[idx * 8 + 3] == 0 && bx >= screenWidth - 16) {
						spritePool[idx * 8 + 4] = 1;
					}
					if (spritePool[idx * 8 + 5] > 0) {
						if (getTileAt(wx, wy + 16, 1) == 1 || by >= 208) {
							spritePool[idx * 8 + 4] = 2;
						}
					}
					if (animFrame % 3 == 0) {
						spritePool[idx * 8 + 5] += 4;
						if (spritePool[idx * 8 + 5] > 8) {
							spritePool[idx * 8 + 5] = 8;
						}
					}
				}
				// Collecting scores 100; the kind decides the effect below.
				if (hitTest(bx - 4, by - 4, 8, 8)) {
					score += 100;
					if (spritePool[idx * 8 + 3] == 3) {
						protectTimer = 0;
					} else {
						// Field 3 is the item kind. Kind 3 clears protectTimer and kind 2 resets the
						// special counters. Any other kind sets bombs to 3, or to 6 when
						// purchased[1] is set.
						weaponType = spritePool[idx * 8 + 3];
						if (spritePool[idx * 8 + 3] == 2) {
							weaponTimer = 0;
							bombs = 0;
							attackPhase = 4;
							bulletCount = 0;
							if (!collected[3]) {
								collected[3] = true;
							}
						} else {
							bombs = purchased[1] ? 6 : 3;
						}
					}
					// In stage 5 with bossStage at 1 or more, pickups lower stateTimer (not
					// below 0). The type-14 drop raises it (not above 7).
					if (stageIndex == 5 && bossStage >= 1) {
						stateTimer--;
						if (stateTimer <= 0) {
							stateTimer = 0;
						}
					}
					removeSprite(idx);
				} else if (bx <= -16) {
					removeSprite(idx);
				}
				break;

			// Type 10 drops 2 px a frame sideways by field 4, with field 5 as fall speed gaining 8
			// a frame up to 16. It bursts on a floor tile, at y 224 or on the player.
			case 10:
				spritePool[idx * 8 + 1] += 2 * (1 - spritePool[idx * 8 + 4] * 2);
				spritePool[idx * 8 + 2] += spritePool[idx * 8 + 5];
				if (spritePool[idx * 8 + 5] > 0) {
					if (getTileAt(wx, wy, 1) == 1 || wy >= 224 || checkCollision(bx - 4, by - 4, 8, 8, true, false)) {
						addSprite(5, wx, wy, 0, 0, 0);
						removeSprite(idx);
					}
				}
				spritePool[idx * 8 + 5] += 8;
				if (spritePool[idx * 8 + 5] > 16) {
					spritePool[idx * 8 + 5] = 16;
				}
				if (bx < 0 || bx > screenWidth) {
					removeSprite(idx);
				}
				break;

			// Type 18 charges 10 px a frame in its facing. Once hit, field 4 = 1 plays the
			// knocked-down arc that several types share: up 8 px on counts 0 and 1, still on 2 and
			// 3, then down 8 px a frame until it is removed after count 7.
			case 18:
				if (spritePool[idx * 8 + 4] == 0) {
					spritePool[idx * 8 + 1] += 10 * (1 - spritePool[idx * 8 + 3] * 2);
				} else if (spritePool[idx * 8 + 4] == 1) {
					if (spritePool[idx * 8 + 5] <= 3) {
						if (spritePool[idx * 8 + 5] < 2) {
							spritePool[idx * 8 + 2] -= 8;
						}
					} else {
						spritePool[idx * 8 + 2] += 8;
						if (spritePool[idx * 8 + 5] > 7) {
							removeSprite(idx);
							return;
						}
					}
				}
				spritePool[idx * 8 + 5]++;
				// Player contact destroys an enemy only while protectTimer or invincibleTimer is below its gate
				// value. At the gate values it does not, and the same test recurs below.
				if (spritePool[idx * 8 + 4] == 0
				 && (checkEffectHits(wx - 12, wy - 16, 24, 16, 0) + collideSprites(bx - 12, by - 16, 24, 16) > 0
				  || hitTestFlag(bx - 4, by - 16, 8, 16, true) && (protectTimer < 180 || invincibleTimer < 360))) {
					// stateTimer counts the kills that the stage scripts in play wait for.
					score += 1000;
					stateTimer++;
					spritePool[idx * 8 + 4] = 1;
					spritePool[idx * 8 + 5] = 0;
				}
				// Removed only after passing the edge it moves toward: facing 0 at screenWidth + 16,
				// facing 1 at -16.
				if ((bx < screenWidth + 16 || spritePool[idx * 8 + 3] != 0) && (bx > -16 || spritePool[idx * 8 + 3] != 1)) {
				} else {
					removeSprite(idx);
				}
				break;

			// Type 9 is an aimed shot moving 8 px a frame in one of 16 directions from sinTable,
			// with field 3 as the direction. It is removed when it touches the player or leaves
			// the area x 0 to screenWidth, y 0 to 232.
			case 9:
				spritePool[idx * 8 + 1] += 8 * sinTable[(4 + spritePool[idx * 8 + 3]) % sinTable.length] / 256;
				spritePool[idx * 8 + 2] += 8 * sinTable[(8 + spritePool[idx * 8 + 3]) % sinTable.length] / 256;
				if (bx > 0 && bx < screenWidth && by > 0 && by < 232) {
					if (checkCollision(bx - 3, by - 2, 6, 4, true, false)) {
						removeSprite(idx);
					}
				} else {
					removeSprite(idx);
				}
				break;

			case 1:
				// Falls 4 px a frame to y 224, then slides right 4 px a frame to 248. There
				// gameState becomes 8 while jingleDone is set.
				spritePool[idx * 8 + 2] += 4;
				if (spritePool[idx * 8 + 2] >= 224) {
					spritePool[idx * 8 + 2] = 224;
				}
				if (spritePool[idx * 8 + 2] == 224) {
					spritePool[idx * 8 + 1] += 4;
					if (spritePool[idx * 8 + 1] >= 248) {
						spritePool[idx * 8 + 1] = 248;
					}
				}
				spritePool[idx * 8 + 3] = (spritePool[idx * 8 + 3] + 1) % 3;
				if (bx >= 248 && jingleDone) {
					gameState = 8;
					enteringState = true;
					removeSprite(idx);
				}
				break;

			// Type 0 moves left 3 px a frame. When its screen x reaches 120 it adds one type-1
			// sprite below itself, using field 3 so this happens once, and it is removed past x
			// -20.
			case 0:
				spritePool[idx * 8 + 1] -= 3;
				if (bx <= 120) {
					if (spritePool[idx * 8 + 3] == 0) {
						spritePool[idx * 8 + 3] = 1;
						addSprite(1, bx, by + 8, 0, 0, 0);
					}
				}
				if (bx <= -20) {
					removeSprite(idx);
				}
				break;

			// Type 2 walks the stage-end path: right along y 232 to x 168, up-right to 192, up to
			// y 128, up-right to 216, then right to 252 while field 4 grows its drop speed. At
			// 252, with jingleDone set, the next stage starts.
			case 2:
				if (spritePool[idx * 8 + 1] < 168 && spritePool[idx * 8 + 2] == 232) {
					spritePool[idx * 8 + 1] += 4;
				} else if (spritePool[idx * 8 + 1] < 192) {
					spritePool[idx * 8 + 1] += 4;
					spritePool[idx * 8 + 2] -= 4;
				} else if (spritePool[idx * 8 + 2] > 128 && spritePool[idx * 8 + 1] == 192) {
					spritePool[idx * 8 + 2] -= 4;
				} else if (spritePool[idx * 8 + 1] < 216) {
					spritePool[idx * 8 + 1] += 4;
					spritePool[idx * 8 + 2] -= 4;
				} else if (spritePool[idx * 8 + 1] < 252) {
					spritePool[idx * 8 + 1] += 4;
					spritePool[idx * 8 + 4] += 2;
					spritePool[idx * 8 + 2] += spritePool[idx * 8 + 4];
				}
				spritePool[idx * 8 + 3] = (spritePool[idx * 8 + 3] + 1) % 48;
				if (bx >= 252 && jingleDone) {
					gameState = 8;
					enteringState = true;
					takeLife = false;
					livesLeft++;
					if (livesLeft > 99) {
						livesLeft = 99;
					}
					stageIndex = (stageIndex + 1) % 6;
					clearCount++;
					removeSprite(idx);
					// If the boss-phase offer was shown and not taken (continueCount still 1) and
					// fewer than 2 continues are recorded, the walker opens the offer a second
					// time, making continueCount 2.
					if (continues < 2 && continueCount == 1) {
						continueCount++;
						cursorPlayer.startPayment(0);
						gameState = 101;
					}
					purchased[3] = false;
					invincibleTimer = 360;
					saveSettings();
				}
				adShown = true;
				// hintX steps left by an amount tied to screenWidth and glyph width. Example: screenWidth
				// 240 and charWidth 12 give (240 + 480) / 230 + 4 = 7 px.
				hintX -= (screenWidth + charWidth * 40) / 230 + 4;
				break;

			// Type 3 drops 4 px on every fourth count and stops at y 224.
			case 3:
				if (spritePool[idx * 8 + 3] % 4 == 1) {
					spritePool[idx * 8 + 2] += 4;
					if (spritePool[idx * 8 + 2] >= 224) {
						spritePool[idx * 8 + 2] = 224;
					}
				}
				spritePool[idx * 8 + 3]++;
				break;

			case 12:
				if (spritePool[idx * 8 + 4] == 0) {
					// Field 3 packs digits. The ones digit is facing, and 1 - 2·facing gives +1 or
					// -1. The tens digit is walk speed, and a hundreds digit of 1 adds to
					// stateTimer when the sprite leaves. Example: 131 walks left at 3 px a frame
					// and is counted on removal.
					spritePool[idx * 8 + 1] += (1 - spritePool[idx * 8 + 3] % 10 * 2) * (spritePool[idx * 8 + 3] % 100 / 10);
					if (bx < screenWidth) {
						// Walking onto a spot with no floor (code 0) switches to the falling
						// state.
						if (getTileAt(wx, wy, 0) == 0) {
							spritePool[idx * 8 + 4] = 1;
						}
					}
					spritePool[idx * 8 + 5]++;
				} else if (spritePool[idx * 8 + 4] == 1) {
					spritePool[idx * 8 + 1] += (1 - spritePool[idx * 8 + 3] % 10 * 2) * 4;
					// Falling moves 4 px sideways and 8 px down a frame, and lands only where mode
					// 1 finds code 1 at an exact tile boundary.
					if (getTileAt(wx, wy, 1) == 1) {
						spritePool[idx * 8 + 4] = 0;
						spritePool[idx * 8 + 5] = 0;
					} else {
						spritePool[idx * 8 + 2] += 8;
					}
				} else if (spritePool[idx * 8 + 4] == 2) {
					if (spritePool[idx * 8 + 5] <= 3) {
						if (spritePool[idx * 8 + 5] < 2) {
							spritePool[idx * 8 + 2] -= 8;
						}
					} else {
						spritePool[idx * 8 + 2] += 8;
						if (spritePool[idx * 8 + 5] > 7) {
							if (spritePool[idx * 8 + 3] / 100 == 1) {
								stateTimer++;
							}
							removeSprite(idx);
							return;
						}
					}
					spritePool[idx * 8 + 5]++;
				}
				if (spritePool[idx * 8 + 4] != 2) {
					// A knife or effect hit, or contact while the player is protected, knocks it
					// down for 200 points.
					int hit4 = checkEffectHits(wx - 8, wy - 24, 16, 24, 0) + collideSprites(bx - 8, by - 24, 16, 24);
					if (hit4 > 0 || hitTestFlag(bx - 4, by - 18, 8, 16, true) && (protectTimer < 180 || invincibleTimer < 360)) {
						score += 200;
						spritePool[idx * 8 + 4] = 2;
						spritePool[idx * 8 + 5] = 0;
					}
				}
				if (bx >= screenWidth + 8 && spritePool[idx * 8 + 3] % 10 == 0 || bx <= -8 && spritePool[idx * 8 + 3] % 10 == 1) {
					if (spritePool[idx * 8 + 3] / 100 == 1) {
						stateTimer++;
					}
					removeSprite(idx);
				}
				break;

			// Type 13 walks 4 px a frame and lunges (state 3) when the player is within 24 px
			// above its feet and up to 52 px ahead: it rises 8 px for 3 counts, then drops until
			// it lands. For this type the count toward stateTimer tests field 3 / 10 == 1, so the
			// value 11 used by the stage-0 script counts.
			case 13:
				if (spritePool[idx * 8 + 4] == 0) {
					spritePool[idx * 8 + 1] += (1 - spritePool[idx * 8 + 3] % 10 * 2) * 4;
					if (playerY <= wy
					 && playerY >= wy - 24
					 && (spritePool[idx * 8 + 3] % 10 == 0 && playerX - bx <= 52 && playerX > bx
					  || spritePool[idx * 8 + 3] % 10 == 1 && bx - playerX <= 52 && bx > playerX)) {
						spritePool[idx * 8 + 4] = 3;
						spritePool[idx * 8 + 5] = 0;
						spritePool[idx * 8 + 2] -= 8;
						break;
					} else {
						if (bx < screenWidth) {
							if (getTileAt(wx, wy, 0) == 0) {
								spritePool[idx * 8 + 4] = 1;
							}
						}
						spritePool[idx * 8 + 5]++;
					}
				} else if (spritePool[idx * 8 + 4] == 1) {
					spritePool[idx * 8 + 1] += (1 - spritePool[idx * 8 + 3] % 10 * 2) * 4;
					if (getTileAt(wx, wy, 1) == 1) {
						spritePool[idx * 8 + 4] = 0;
						spritePool[idx * 8 + 5] = 0;
					} else {
						spritePool[idx * 8 + 2] += 8;
					}
				} else if (spritePool[idx * 8 + 4] == 2) {
					if (spritePool[idx * 8 + 5] <= 3) {
						if (spritePool[idx * 8 + 5] < 2) {
							spritePool[idx * 8 + 2] -= 8;
						}
					} else {
						spritePool[idx * 8 + 2] += 8;
						if (spritePool[idx * 8 + 5] > 7) {
							if (spritePool[idx * 8 + 3] / 10 == 1) {
								stateTimer++;
							}
							removeSprite(idx);
							return;
						}
					}
					spritePool[idx * 8 + 5]++;
				} else if (spritePool[idx * 8 + 4] == 3) {
					spritePool[idx * 8 + 1] += (1 - spritePool[idx * 8 + 3] % 10 * 2) * 4;
					if (spritePool[idx * 8 + 5] <= 4) {
						if (spritePool[idx * 8 + 5] < 3) {
							spritePool[idx * 8 + 2] -= 8;
						}
						spritePool[idx * 8 + 5]++;
					} else {
						if (bx < screenWidth) {
							if (getTileAt(wx, wy, 1) == 1) {
								spritePool[idx * 8 + 4] = 0;
								spritePool[idx * 8 + 5] = 0;
							} else {
								spritePool[idx * 8 + 2] += 8;
							}
						} else {
							spritePool[idx * 8 + 2] += 8;
						}
					}
				}
				if (spritePool[idx * 8 + 4] != 2) {
					if (spritePool[idx * 8 + 4] == 3 && spritePool[idx * 8 + 5] > 4) {
						if (checkEffectHits(wx - 8 - spritePool[idx * 8 + 3] % 10 * 8, wy - 32, 24, 32, 0) + collideSprites(bx - 8 - spritePool[idx * 8 + 3] % 10 * 8, by - 28, 24, 24) > 0 || hitTestFlag(bx - 4, by - 24, 8, 16, true) && (protectTimer < 180 || invincibleTimer < 360)) {
							score += 1000;
							spritePool[idx * 8 + 4] = 2;
							spritePool[idx * 8 + 5] = 0;
						}
					} else {
						int hit3 = checkEffectHits(wx - 8, wy - 24, 16, 24, 0) + collideSprites(bx - 8, by - 24, 16, 24);
						if (hit3 > 0 || hitTestFlag(bx - 4, by - 18, 8, 16, true) && (protectTimer < 180 || invincibleTimer < 360)) {
							score += 1000;
							spritePool[idx * 8 + 4] = 2;
							spritePool[idx * 8 + 5] = 0;
						}
					}
				}
				if (bx >= screenWidth + 8 && spritePool[idx * 8 + 3] % 10 == 0 || bx <= -8 && spritePool[idx * 8 + 3] % 10 == 1) {
					if (spritePool[idx * 8 + 3] / 10 == 1) {
						stateTimer++;
					}
					removeSprite(idx);
				}
				break;

			// Type 16 turns to face the player and, while on screen, may fire every 30 frames. The
			// aim is turned into shot directions by adding 48 mod 64, and only directions 9 to 11
			// and 13 to 15 fire; other aims stay silent.
			case 16:
				if (playerX <= bx) {
					spritePool[idx * 8 + 3] = 1;
				} else {
					spritePool[idx * 8 + 3] = 0;
				}
				if (bx > 0 && bx < screenWidth) {
					spritePool[idx * 8 + 5] = (spritePool[idx * 8 + 5] + 1) % 30;
					if (playerState < 5
					 && protectTimer == 180
					 && invincibleTimer == 360
					 && spritePool[idx * 8 + 5] == 5) {
						int angle = (aimAngle(bx, by) + 48) % 64;
						if (angle >= 34 && angle < 38) {
							addSprite(9, wx - 5, wy, 9, 0, 0);
						} else if (angle >= 38 && angle < 42) {
							addSprite(9, wx - 5, wy, 10, 0, 0);
						} else if (angle >= 42 && angle < 46) {
							addSprite(9, wx - 5, wy, 11, 0, 0);
						} else if (angle > 50 && angle <= 54) {
							addSprite(9, wx + 5, wy, 13, 0, 0);
						} else if (angle > 54 && angle <= 58) {
							addSprite(9, wx + 5, wy, 14, 0, 0);
						} else if (angle > 58 && angle <= 62) {
							addSprite(9, wx + 5, wy, 15, 0, 0);
						}
					}
				}
				if (bx <= -8) {
					removeSprite(idx);
				}
				break;

			// Type 19 faces the player and, when more than 32 px away, throws a type-20 arc every
			// 30 frames from 7 px ahead and 11 px up, with a starting vertical speed of -20.
			case 19:
				if (spritePool[idx * 8 + 4] == 0) {
					if (playerX <= bx) {
						spritePool[idx * 8 + 3] = 1;
					} else {
						spritePool[idx * 8 + 3] = 0;
					}
					if (Math.abs(bx - playerX) > 32) {
						spritePool[idx * 8 + 5] = (spritePool[idx * 8 + 5] + 1) % 30;
						if (playerState < 5
						 && protectTimer == 180
						 && invincibleTimer == 360
						 && spritePool[idx * 8 + 5] == 5) {
							addSprite(20, wx + (1 - spritePool[idx * 8 + 3] * 2) * 7, wy - 11, spritePool[idx * 8 + 3], -20, 0);
						}
					}
				} else if (spritePool[idx * 8 + 4] == 1) {
					if (spritePool[idx * 8 + 5] <= 3) {
						if (spritePool[idx * 8 + 5] < 2) {
							spritePool[idx * 8 + 2] -= 8;
						}
					} else {
						spritePool[idx * 8 + 2] += 8;
						if (spritePool[idx * 8 + 5] > 7) {
							removeSprite(idx);
							return;
						}
					}
					spritePool[idx * 8 + 5]++;
				}
				if (spritePool[idx * 8 + 4] == 0
				 && (checkEffectHits(wx - 8, wy - 16, 16, 32, 0) + collideSprites(bx - 8, by - 16, 16, 16) > 0
				  || hitTestFlag(bx - 8, by - 8, 16, 8, true) && (protectTimer < 180 || invincibleTimer < 360))) {
					score += 200;
					spritePool[idx * 8 + 4] = 1;
					spritePool[idx * 8 + 5] = 0;
				}
				if (bx <= -8) {
					removeSprite(idx);
				}
				break;

			// Type 14 waits while field 5 counts to 40, then walks left 3 px a frame, falls where
			// there is no floor, and uses field 5 from 40 for its knocked-down arc. A knife hit
			// drops a type-8 pickup of kind field 3; touching the player ends its update for that
			// frame.
			case 14:
				if (spritePool[idx * 8 + 5] >= 40) {
					if (spritePool[idx * 8 + 4] == 0) {
						spritePool[idx * 8 + 1] -= 3;
						if (bx < screenWidth) {
							if (getTileAt(wx, wy, 0) == 0) {
								spritePool[idx * 8 + 4] = 1;
							}
						}
					} else if (spritePool[idx * 8 + 4] == 1) {
						spritePool[idx * 8 + 1] -= 4;
						if (getTileAt(wx, wy, 1) == 1) {
							spritePool[idx * 8 + 4] = 0;
							spritePool[idx * 8 + 5] = 40;
						} else {
							spritePool[idx * 8 + 2] += 8;
						}
					} else if (spritePool[idx * 8 + 4] == 2) {
						if (spritePool[idx * 8 + 5] <= 43) {
							if (spritePool[idx * 8 + 5] < 42) {
								spritePool[idx * 8 + 2] -= 8;
							}
						} else {
							spritePool[idx * 8 + 2] += 8;
							if (spritePool[idx * 8 + 5] > 47) {
								removeSprite(idx);
								return;
							}
						}
					}
				}
				spritePool[idx * 8 + 5]++;
				if (spritePool[idx * 8 + 4] != 2) {
					if (spritePool[idx * 8 + 5] >= 40) {
						if (hitTestFlag(bx - 4, by - 18, 8, 16, true)) {
							break;
						}
						if (collideSprites(bx - 8, by - 24, 16, 24) > 0) {
							score += 100;
							addSprite(8, wx, wy - 8, spritePool[idx * 8 + 3], 0, -8);
							if (stageIndex == 5 && bossStage >= 1) {
								stateTimer++;
								if (stateTimer >= 7) {
									stateTimer = 7;
								}
							}
							removeSprite(idx);
							return;
						}
					} else {
						if (hitTestFlag(bx - 8, by - 10, 16, 8, true)) {
							break;
						}
						if (collideSprites(bx - 16, by - 12, 32, 12) > 0) {
							score += 100;
							addSprite(8, wx, wy - 8, spritePool[idx * 8 + 3], 0, -8);
							if (stageIndex == 5 && bossStage >= 1) {
								stateTimer++;
								if (stateTimer >= 7) {
									stateTimer = 7;
								}
							}
							removeSprite(idx);
							return;
						}
					}
					if (checkEffectHits(wx - 8, wy - 24, 16, 24, 0) > 0) {
						score += 100;
						spritePool[idx * 8 + 4] = 2;
						spritePool[idx * 8 + 5] = 40;
					}
				}
				if (bx <= -8) {
					removeSprite(idx);
				}
				break;

			// Type 15 walks 4 px a frame. On a 1-in-30 chance each frame while the player is level
			// with it, it stops to shoot (state 4). If the player is lower and code 2 lies below,
			// or higher and code 2 lies above, it climbs (state 3) with tens digit 1 for down or 2
			// for up.
			case 15:
				if (spritePool[idx * 8 + 4] == 0) {
					spritePool[idx * 8 + 1] += (1 - spritePool[idx * 8 + 3] % 10 * 2) * 4;
					wx = spritePool[idx * 8 + 1];
					if (playerY <= wy
					 && playerY >= wy - 24
					 && Math.abs(random.nextInt()) % 30 == 13) {
						spritePool[idx * 8 + 4] = 4;
						spritePool[idx * 8 + 5] = 0;
						break;
					} else {
						if (bx < screenWidth) {
							if (playerY > wy) {
								if (getTileAt(wx, wy, 3) == 2) {
									spritePool[idx * 8 + 4] = 3;
									spritePool[idx * 8 + 3] += 10;
									break;
								} else {
									if (getTileAt(wx, wy, 0) == 0) {
										spritePool[idx * 8 + 4] = 1;
									}
								}
							} else if (playerY < wy - 24) {
								if (getTileAt(wx, wy, 2) == 2) {
									spritePool[idx * 8 + 4] = 3;
									spritePool[idx * 8 + 3] += 20;
									break;
								} else {
									if (getTileAt(wx, wy, 0) == 0) {
										spritePool[idx * 8 + 4] = 1;
									}
								}
							} else {
								if (getTileAt(wx, wy, 0) == 0) {
									spritePool[idx * 8 + 4] = 1;
								}
							}
						}
						spritePool[idx * 8 + 5]++;
					}
				} else if (spritePool[idx * 8 + 4] == 1) {
					spritePool[idx * 8 + 1] += (1 - spritePool[idx * 8 + 3] % 10 * 2) * 4;
					wx = spritePool[idx * 8 + 1];
					if (getTileAt(wx, wy, 1) == 1) {
						spritePool[idx * 8 + 4] = 0;
						spritePool[idx * 8 + 5] = 0;
					} else {
						spritePool[idx * 8 + 2] += 8;
					}
				} else if (spritePool[idx * 8 + 4] == 2) {
					if (spritePool[idx * 8 + 5] <= 3) {
						if (spritePool[idx * 8 + 5] < 2) {
							spritePool[idx * 8 + 2] -= 8;
						}
					} else {
						spritePool[idx * 8 + 2] += 8;
						if (spritePool[idx * 8 + 5] > 7) {
							if (spritePool[idx * 8 + 3] / 100 == 1) {
								stateTimer++;
							}
							removeSprite(idx);
							return;
						}
					}
					spritePool[idx * 8 + 5]++;
				} else if (spritePool[idx * 8 + 4] == 3) {
					// Climbing down ends on a code-1 tile, and climbing up ends where mode 4 finds
					// the top of the code-2 run. The hundreds digit is kept, and the ones digit is
					// set to face the player.
					if (spritePool[idx * 8 + 3] % 100 / 10 == 1) {
						int tile = getTileAt(wx, wy, 0);
						if (tile == 1) {
							spritePool[idx * 8 + 4] = 0;
							spritePool[idx * 8 + 5] = 0;
							spritePool[idx * 8 + 3] = spritePool[idx * 8 + 3] / 100 * 100 + (bx <= playerX ? 0 : 1);
						} else if (tile == 2) {
							spritePool[idx * 8 + 2] += 4;
						}
					} else if (spritePool[idx * 8 + 3] % 100 / 10 == 2) {
						if (getTileAt(wx, wy, 4) == 0) {
							spritePool[idx * 8 + 4] = 0;
							spritePool[idx * 8 + 5] = 0;
							spritePool[idx * 8 + 3] = spritePool[idx * 8 + 3] / 100 * 100 + (bx <= playerX ? 0 : 1);
						} else {
							spritePool[idx * 8 + 2] -= 4;
						}
					}
					spritePool[idx * 8 + 5]++;
				} else if (spritePool[idx * 8 + 4] == 4) {
					// Shooting: a type-9 shot leaves on count 2, with direction 0 when facing
					// right or 8 when facing left, and walking resumes on count 6.
					if (spritePool[idx * 8 + 5] == 2) {
						addSprite(9, wx + (1 - spritePool[idx * 8 + 3] % 10 * 2) * 14, wy - 20, spritePool[idx * 8 + 3] % 10 * 8, 0, 0);
					} else if (spritePool[idx * 8 + 5] == 6) {
						spritePool[idx * 8 + 4] = 0;
						spritePool[idx * 8 + 5] = 0;
					}
					spritePool[idx * 8 + 5]++;
				}
				if (spritePool[idx * 8 + 4] == 4) {
					int hit5 = checkEffectHits(wx - 12, wy - 24, 24, 24, 0) + collideSprites(bx - 12, by - 24, 24, 24);
					if (hit5 > 0 || hitTestFlag(bx - 4, by - 18, 8, 16, true) && (protectTimer < 180 || invincibleTimer < 360)) {
						score += 500;
						spritePool[idx * 8 + 4] = 2;
						spritePool[idx * 8 + 5] = 0;
					}
				} else {
					int hit6 = checkEffectHits(wx - 8, wy - 24, 16, 24, 0) + collideSprites(bx - 8, by - 24, 16, 24);
					if (spritePool[idx * 8 + 4] != 2
					 && (hit6 > 0 || hitTestFlag(bx - 4, by - 18, 8, 16, true) && (protectTimer < 180 || invincibleTimer < 360))) {
						score += 500;
						spritePool[idx * 8 + 4] = 2;
						spritePool[idx * 8 + 5] = 0;
					}
				}
				if (bx >= screenWidth - 8 && spritePool[idx * 8 + 3] % 10 == 0 || bx <= 8 && spritePool[idx * 8 + 3] % 10 == 1) {
					// turn around, keeping the tens digit
					int tens = spritePool[idx * 8 + 3] / 10;
					spritePool[idx * 8 + 3] %= 10;
					spritePool[idx * 8 + 3] = (spritePool[idx * 8 + 3] + 1) % 2;
					spritePool[idx * 8 + 3] += tens * 10;
				}
				break;

			// Type 17 patrols between screen x 24 and 216 at 5 px a frame and drops a type-10 bomb
			// when field 5 % 60 is 13. A 1-in-40 chance each frame starts a dive of 16 px a frame
			// to y 184, a 20-frame pause and a climb back to y 72. Any hit scores 2000.
			case 17:
				if (bx <= 24) {
					spritePool[idx * 8 + 3] = 0;
				} else if (bx >= 216) {
					spritePool[idx * 8 + 3] = 1;
				}
				if (spritePool[idx * 8 + 4] == 0) {
					spritePool[idx * 8 + 1] += (1 - spritePool[idx * 8 + 3] * 2) * 5;
					if (Math.abs(random.nextInt()) % 40 == 23) {
						spritePool[idx * 8 + 4] = 1;
					}
					if (spritePool[idx * 8 + 5] % 60 == 13) {
						addSprite(10, wx, wy, 0, spritePool[idx * 8 + 3], -16);
					}
				} else if (spritePool[idx * 8 + 4] == 1) {
					spritePool[idx * 8 + 1] += (spritePool[idx * 8 + 3] * 2 - 1) * 4;
					spritePool[idx * 8 + 2] += 16;
					if (spritePool[idx * 8 + 2] >= 184) {
						spritePool[idx * 8 + 2] = 184;
						spritePool[idx * 8 + 4] = 2;
						spritePool[idx * 8 + 5] = 0;
					}
				} else if (spritePool[idx * 8 + 4] == 2) {
					if (spritePool[idx * 8 + 5] >= 20) {
						spritePool[idx * 8 + 4] = 3;
					}
				} else if (spritePool[idx * 8 + 4] == 3) {
					spritePool[idx * 8 + 2] -= 16;
					if (spritePool[idx * 8 + 2] <= 72) {
						spritePool[idx * 8 + 2] = 72;
						spritePool[idx * 8 + 4] = 0;
					}
				}
				spritePool[idx * 8 + 5]++;
				if (checkEffectHits(wx - 8, wy - 16, 16, 40, 0) + collideSprites(bx - 8, by - 8, 16, 16) > 0 || hitTestFlag(bx - 4, by - 8, 8, 16, true) && (protectTimer < 180 || invincibleTimer < 360)) {
					score += 2000;
					stateTimer++;
					addSprite(5, wx, wy, 0, 0, 0);
					removeSprite(idx);
				}
				break;

			// Type 22 paces between screen x 20 and 220 at 4 px a frame. At each end it descends 4
			// px a frame for 6 frames, counted by the tens of field 4 from 1 to 6, then turns. It
			// drops a type-10 bomb when field 5 % 40 is 13, and any hit scores 4000.
			case 22:
				if (spritePool[idx * 8 + 4] % 10 == 0) {
					spritePool[idx * 8 + 1] -= 4;
					bx = spritePool[idx * 8 + 1] - scrollX;
					if (bx <= 20) {
						spritePool[idx * 8 + 1] = 20 + scrollX;
						spritePool[idx * 8 + 4] = 1;
					}
				} else if (spritePool[idx * 8 + 4] % 10 == 1) {
					spritePool[idx * 8 + 2] += 4;
					spritePool[idx * 8 + 4] += 10;
					if (spritePool[idx * 8 + 4] / 10 == 6) {
						spritePool[idx * 8 + 4] = 2;
						spritePool[idx * 8 + 3] = 0;
					}
				} else if (spritePool[idx * 8 + 4] % 10 == 2) {
					spritePool[idx * 8 + 1] += 4;
					bx = spritePool[idx * 8 + 1] - scrollX;
					if (bx >= 220) {
						spritePool[idx * 8 + 1] = 220 + scrollX;
						spritePool[idx * 8 + 4] = 3;
					}
				} else if (spritePool[idx * 8 + 4] % 10 == 3) {
					spritePool[idx * 8 + 2] += 4;
					spritePool[idx * 8 + 4] += 10;
					if (spritePool[idx * 8 + 4] / 10 == 6) {
						spritePool[idx * 8 + 4] = 0;
						spritePool[idx * 8 + 3] = 1;
					}
				}
				if (spritePool[idx * 8 + 5] % 40 == 13) {
					addSprite(10, wx, wy - 20, 0, spritePool[idx * 8 + 3], -16);
				}
				spritePool[idx * 8 + 5]++;
				if (checkEffectHits(wx - 20, wy - 24, 40, 32, 0) + collideSprites(bx - 20, by - 24, 40, 24) > 0 || hitTestFlag(bx - 16, by - 24, 32, 24, true) && (protectTimer < 180 || invincibleTimer < 360)) {
					score += 4000;
					stateTimer++;
					addSprite(5, wx, wy - 16, 0, 0, 0);
					removeSprite(idx);
				}
				break;

			// Type 21: field 5 packs the state in its ones digit (0 active, 1 knocked down), a
			// flag in its tens digit that counts the kill toward stateTimer, and a frame count in
			// its hundreds. field 4 is horizontal speed, gaining 4 up to 8 each time the hundreds
			// count modulo 4 + tens is 3, while the sprite falls 4 px a frame.
			case 21:
				if (spritePool[idx * 8 + 5] % 10 == 0) {
					if (playerX <= bx) {
						spritePool[idx * 8 + 3] = 1;
					} else {
						spritePool[idx * 8 + 3] = 0;
					}
					spritePool[idx * 8 + 1] += spritePool[idx * 8 + 4];
					spritePool[idx * 8 + 2] += 4;
					if (spritePool[idx * 8 + 4] > 0) {
						// Past scrollLimit + screenWidth the tile lookup is skipped, and -1 counts as
						// no floor.
						if ((wx >= scrollLimit + screenWidth ? -1 : getTileAt(wx, wy, 1)) > 0 || wy >= 224) {
							// Landing turns it into a type-15 walker with hundreds digit 1, so
							// that walker adds to stateTimer when it dies.
							addSprite(15, wx, wy, 100 + spritePool[idx * 8 + 3], 0, 0);
							removeSprite(idx);
							return;
						}
					}
					// An aimed shot is fired when the hundreds count is a multiple of 15. The aim
					// is turned into shot units by adding 48 mod 64 and mapped in 4-unit bands
					// onto the 16 directions.
					if (playerState < 5
					 && protectTimer == 180
					 && invincibleTimer == 360
					 && spritePool[idx * 8 + 5] / 100 % 15 == 0) {
						int angle = (aimAngle(bx, by - 16) + 48) % 64;
						if (angle > 2 && angle <= 6) {
							addSprite(9, wx + (1 - spritePool[idx * 8 + 3] * 2) * 8, wy - 13, 1, 0, 0);
						} else if (angle > 6 && angle <= 10) {
							addSprite(9, wx + (1 - spritePool[idx * 8 + 3] * 2) * 8, wy - 13, 2, 0, 0);
						} else if (angle > 10 && angle <= 14) {
							addSprite(9, wx + (1 - spritePool[idx * 8 + 3] * 2) * 8, wy - 13, 3, 0, 0);
						} else if (angle > 14 && angle <= 18) {
							addSprite(9, wx + (1 - spritePool[idx * 8 + 3] * 2) * 8, wy - 13, 4, 0, 0);
						} else if (angle > 18 && angle <= 22) {
							addSprite(9, wx + (1 - spritePool[idx * 8 + 3] * 2) * 8, wy - 13, 5, 0, 0);
						} else if (angle > 22 && angle <= 26) {
							addSprite(9, wx + (1 - spritePool[idx * 8 + 3] * 2) * 8, wy - 13, 6, 0, 0);
						} else if (angle > 26 && angle <= 30) {
							addSprite(9, wx + (1 - spritePool[idx * 8 + 3] * 2) * 8, wy - 13, 7, 0, 0);
						} else if (angle > 30 && angle <= 34) {
							addSprite(9, wx + (1 - spritePool[idx * 8 + 3] * 2) * 8, wy - 13, 8, 0, 0);
						} else if (angle > 34 && angle <= 38) {
							addSprite(9, wx + (1 - spritePool[idx * 8 + 3] * 2) * 8, wy - 13, 9, 0, 0);
						} else if (angle > 38 && angle <= 42) {
							addSprite(9, wx + (1 - spritePool[idx * 8 + 3] * 2) * 8, wy - 13, 10, 0, 0);
						} else if (angle > 42 && angle <= 46) {
							addSprite(9, wx + (1 - spritePool[idx * 8 + 3] * 2) * 8, wy - 13, 11, 0, 0);
						} else if (angle > 46 && angle <= 50) {
							addSprite(9, wx + (1 - spritePool[idx * 8 + 3] * 2) * 8, wy - 13, 12, 0, 0);
						} else if (angle > 50 && angle <= 54) {
							addSprite(9, wx + (1 - spritePool[idx * 8 + 3] * 2) * 8, wy - 13, 13, 0, 0);
						} else if (angle > 54 && angle <= 58) {
							addSprite(9, wx + (1 - spritePool[idx * 8 + 3] * 2) * 8, wy - 13, 14, 0, 0);
						} else if (angle > 58 && angle <= 62) {
							addSprite(9, wx + (1 - spritePool[idx * 8 + 3] * 2) * 8, wy - 13, 15, 0, 0);
						} else if (angle > 62 || angle <= 2) {
							addSprite(9, wx + (1 - spritePool[idx * 8 + 3] * 2) * 8, wy - 13, 0, 0, 0);
						}
					}
					if (spritePool[idx * 8 + 5] / 100 % (4 + spritePool[idx * 8 + 5] % 100 / 10) == 3) {
						spritePool[idx * 8 + 4] += 4;
						if (spritePool[idx * 8 + 4] > 8) {
							spritePool[idx * 8 + 4] = 8;
						}
					}
					spritePool[idx * 8 + 5] += 100;
				} else if (spritePool[idx * 8 + 5] % 10 == 1) {
					if (spritePool[idx * 8 + 4] <= 3) {
						if (spritePool[idx * 8 + 4] < 2) {
							spritePool[idx * 8 + 2] -= 8;
						}
					} else {
						spritePool[idx * 8 + 2] += 8;
						if (spritePool[idx * 8 + 4] > 7) {
							removeSprite(idx);
							return;
						}
					}
					spritePool[idx * 8 + 4]++;
				}
				if (spritePool[idx * 8 + 5] % 10 == 0) {
					int hit7 = checkEffectHits(wx - 8, wy - 31, 16, 32, 0) + collideSprites(bx - 8, by - 24, 16, 24);
					if (hit7 > 0 || hitTestFlag(bx - 4, by - 18, 8, 16, true) && (protectTimer < 180 || invincibleTimer < 360)) {
						score += 3000;
						spritePool[idx * 8 + 4] = 0;
						if (spritePool[idx * 8 + 5] % 100 / 10 == 1) {
							stateTimer++;
						}
						// field 5 = 1 switches to the knocked-down state, with field 4, reset to
						// 0, as its count.
						spritePool[idx * 8 + 5] = 1;
					}
				}
				break;
		}
	}
    
  /**
   * Queues a track; paint starts it at the top of the next frame.
   */
  private static void setPendingTrack(int track) {
        pendingTrack = track;
    }

    /**
     * Stops the current player if it is running; nothing happens before the first track is set
     * (currentTrack -1).
     */
    public final void tickMusic() {
        if (currentTrack >= 0) {
            managePlayer();
        }
    }

    /**
     * Stops a player that is running and prefetches one that is only realized.
     */
    private static void managePlayer() {
        if (music == null) {
            return;
        }
        try {
            if (music.getState() == Player.STARTED) {
                music.stop();
                return;
            }
            if (music.getState() == Player.REALIZED) {
                music.prefetch();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the player with one built from musicTracks[track] as MIDI and starts it. Each step
     * has its own catch, so a failure in one still lets the rest run. currentTrack is taken from
     * pendingTrack, so callers pass pendingTrack as the track.
     */
    private void playTrack(int track) {
        try {
            // With the sound off the request is dropped and nothing plays.
            if (soundOn <= 0) {
                pendingTrack = -1;
                return;
            }
            try {
                if (music != null) {
                    if (music.getState() == Player.STARTED) {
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
                // A missing or empty track makes createPlayer throw; music then stays null, and
                // the later steps are skipped by their null checks or caught.
                music = Manager.createPlayer(stream = new ByteArrayInputStream(musicTracks[track]), "audio/midi");
                music.realize();
                stream.close();
                System.gc();
            } catch (Exception e) {
            }
            try {
                // Tracks 7 to 11 get a listener so they can chain, and tracks 12 to 16 loop
                // forever. Tracks 0 to 4 clear jingleDone until their end of media sets it back.
                if (track >= 7 && track <= 11) {
                    music.addPlayerListener(this);
                } else if (track >= 12 && track <= 16) {
                    music.setLoopCount(-1);
                } else if (track >= 0 && track <= 4) {
                    music.addPlayerListener(this);
                    jingleDone = false;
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
            currentTrack = pendingTrack;
            pendingTrack = -1;
        } catch (Exception e) {
        }
    }

    /**
     * Chains tracks at their end while in play with nothing else queued: 9-11 lead into the
     * stage's loop track, 7 into 12 and 8 into 13. In other states, or with a request pending,
     * nothing follows.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if (player == music && event == "endOfMedia") {
            if (currentTrack >= 9 && currentTrack <= 11 && pendingTrack == -1 && gameState == 9) {
                setPendingTrack(stageLoopTracks[stageIndex]);
                return;
            }
            if (currentTrack == 7 && pendingTrack == -1 && gameState == 9) {
                setPendingTrack(12);
                return;
            }
            if (currentTrack == 8 && pendingTrack == -1 && gameState == 9) {
                setPendingTrack(13);
                return;
            }
            // Tracks 0 to 4 hold jingleDone false while they play.
            if (currentTrack >= 0 && currentTrack <= 4) {
                jingleDone = true;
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
     * Maps key codes with absolute value 6 or 7 to 1 or 2, and everything else to 0. keyPressed
     * uses it so the left soft key selects on the title (state 2) and the right one leaves the
     * help screen (state 4).
     */
    private int toItemIndex(int value) {
    	if (absValue(value) == 6)
        	return 1;
    	if (absValue(value) == 7)
        	return 2;
    	return 0;
    }

    /**
     * Writes the settings word at offset 4 and the purchase flags at offset 12 of the RUSH1
     * record, one byte per value, low byte first.
     */
    public final void saveSettings() {
        byte[] buffer = new byte[4];
        buffer[0] = (byte) soundOn;
        buffer[1] = (byte) difficulty;
        // A raised startLives is kept only if item 2 was bought; otherwise the default 6 is
        // stored.
        buffer[2] = (byte) (purchased[2] ? startLives : 6);
        // Here byte 3 is purchased[0]. The options and pause menus store autoKnife in the same
        // byte, and loading reads it back as autoKnife.
        buffer[3] = (byte) (purchased[0]?1:0);
        // Each 4-byte word packs byte 0 lowest. For example, soundOn 3, difficulty 2, startLives 6 and
        // purchased[0] true pack to 0x01060203.
        accessIntRecord(false, "RUSH1", buffer[0] & 0xFF | (buffer[1] << 8 & 0xFF00) | (buffer[2] << 16 & 0xFF0000) | (buffer[3] << 24 & 0xFF000000), 4, 4);
        buffer[0] = (byte) (purchased[0]?1:0);
        buffer[1] = (byte) (purchased[1]?1:0);
        buffer[2] = (byte) (purchased[2]?1:0);
        buffer[3] = (byte) (purchased[3]?1:0);
        accessIntRecord(false, "RUSH1", buffer[0] & 0xFF | (buffer[1] << 8 & 0xFF00) | (buffer[2] << 16 & 0xFF0000) | (buffer[3] << 24 & 0xFF000000), 12, 4);
    }

    /**
     * Stores continues in the low byte of the word at offset 8; the other three bytes are written
     * as 0.
     */
    public final void saveFlags() {
        byte[] buffer;
        (buffer = new byte[4])[0] = continues;
        buffer[1] = 0;
        buffer[2] = 0;
        buffer[3] = 0;
        accessIntRecord(false, "RUSH1", buffer[0] & 0xFF | (buffer[1] << 8 & 0xFF00) | (buffer[2] << 16 & 0xFF0000) | (buffer[3] << 24 & 0xFF000000), 8, 4);
    }
 /**
  * Sets syncPending before packing so the word at offset 24 records a purchase in progress.
  * saveOwnedTail clears it and rewrites only that word.
  */
 private void saveOwnedItems() {
        byte[] buffer = new byte[4];
        syncPending = true;
        buffer[0] = (byte) (achieved[0]?1:0);
        buffer[1] = (byte) (achieved[1]?1:0);
        buffer[2] = (byte) (achieved[2]?1:0);
        buffer[3] = (byte) (achieved[3]?1:0);
        // achieved[0..3] go to offset 20, one byte each; achieved[4..6] and the syncPending flag
        // go to offset 24.
        accessIntRecord(false, "RUSH1", buffer[0] & 0xFF | (buffer[1] << 8 & 0xFF00) | (buffer[2] << 16 & 0xFF0000) | (buffer[3] << 24 & 0xFF000000), 20, 4);
        buffer[0] = (byte) (achieved[4]?1:0);
        buffer[1] = (byte) (achieved[5]?1:0);
        buffer[2] = (byte) (achieved[6]?1:0);
        buffer[3] = (byte) (syncPending?1:0);
        accessIntRecord(false, "RUSH1", buffer[0] & 0xFF | (buffer[1] << 8 & 0xFF00) | (buffer[2] << 16 & 0xFF0000) | (buffer[3] << 24 & 0xFF000000), 24, 4);
    }
 	public final void saveOwnedTail() {
        byte[] buffer = new byte[4];
        syncPending = false;
        buffer[0] = (byte) (achieved[4]?1:0);
        buffer[1] = (byte) (achieved[5]?1:0);
        buffer[2] = (byte) (achieved[6]?1:0);
        buffer[3] = (byte) (syncPending?1:0);
        accessIntRecord(false, "RUSH1", buffer[0] & 0xFF | (buffer[1] << 8 & 0xFF00) | (buffer[2] << 16 & 0xFF0000) | (buffer[3] << 24 & 0xFF000000), 24, 4);
    }
    /**
     * Writes announced[0..3] to offset 28 and announced[4..6] to offset 32, one byte each.
     */
    private void saveAchievements() {
        byte[] buffer;
        (buffer = new byte[4])[0] = (byte) (announced[0]?1:0);
        buffer[1] = (byte) (announced[1]?1:0);
        buffer[2] = (byte) (announced[2]?1:0);
        buffer[3] = (byte) (announced[3]?1:0);
        accessIntRecord(false, "RUSH1", buffer[0] & 0xFF | (buffer[1] << 8 & 0xFF00) | (buffer[2] << 16 & 0xFF0000) | (buffer[3] << 24 & 0xFF000000), 28, 4);
        buffer[0] = (byte) (announced[4]?1:0);
        buffer[1] = (byte) (announced[5]?1:0);
        buffer[2] = (byte) (announced[6]?1:0);
        buffer[3] = 0;
        accessIntRecord(false, "RUSH1", buffer[0] & 0xFF | (buffer[1] << 8 & 0xFF00) | (buffer[2] << 16 & 0xFF0000) | (buffer[3] << 24 & 0xFF000000), 32, 4);
    }
    /**
     * achievementPoints is stored whole as the 4-byte word at offset 36.
     */
    private void saveProgress() {
        accessIntRecord(false, "RUSH1", achievementPoints, 36, 4);
    }
    
 	/**
 	 * Offsets in "RUSH1" are 8 continues, 12 purchased, 16 collected, 20 and 24 achieved plus
 	 * syncPending in the top byte, 28 and 32 announced, and 36 achievementPoints. The writers must use
 	 * the same offsets and byte order.
 	 */
 	private void loadData() {
        continues = (byte) (accessIntRecord(true, "RUSH1", 0, 8, 4) & 0xFF);
        
        int flagWord1 = accessIntRecord(true, "RUSH1", 0, 12, 4);
        // A stored byte counts as true only if it equals 1, so a fresh zeroed record reads as all
        // false.
        purchased[0] = (byte) (flagWord1 & 0xFF)==1;
        purchased[1] = (byte) (flagWord1 >> 8 & 0xFF)==1;
        purchased[2] = (byte) (flagWord1 >> 16 & 0xFF)==1;
        purchased[3] = (byte) (flagWord1 >> 24 & 0xFF)==1;
        int flagWord2 = accessIntRecord(true, "RUSH1", 0, 16, 4);
        collected[0] = (flagWord2 & 0xFF)==1;
        collected[1] = (flagWord2 >> 8 & 0xFF)==1;
        collected[2] = (flagWord2 >> 16 & 0xFF)==1;
        collected[3] = (flagWord2 >> 24 & 0xFF)==1;
        int flagWord3 = accessIntRecord(true, "RUSH1", 0, 20, 4);
        achieved[0] = (flagWord3 & 0xFF)==1;
        achieved[1] = (flagWord3 >> 8 & 0xFF)==1;
        achieved[2] = (flagWord3 >> 16 & 0xFF)==1;
        achieved[3] = (flagWord3 >> 24 & 0xFF)==1;
        int flagWord4 = accessIntRecord(true, "RUSH1", 0, 24, 4);
        achieved[4] = (flagWord4 & 0xFF)==1;
        achieved[5] = (flagWord4 >> 8 & 0xFF)==1;
        achieved[6] = (flagWord4 >> 16 & 0xFF)==1;
        syncPending = (flagWord4 >> 24 & 0xFF)==1;
        int flagWord5 = accessIntRecord(true, "RUSH1", 0, 28, 4);
        announced[0] = (flagWord5 & 0xFF)==1;
        announced[1] = (flagWord5 >> 8 & 0xFF)==1;
        announced[2] = (flagWord5 >> 16 & 0xFF)==1;
        announced[3] = (flagWord5 >> 24 & 0xFF)==1;
        int flagWord6 = accessIntRecord(true, "RUSH1", 0, 32, 4);
        announced[4] = (flagWord6 & 0xFF)==1;
        announced[5] = (flagWord6 >> 8 & 0xFF)==1;
        announced[6] = (flagWord6 >> 16 & 0xFF)==1;
        achievementPoints = accessIntRecord(true, "RUSH1", 0, 36, 4);
    }
    
    /**
     * The first call only loads the logo; from the next call on it is drawn centred. After 21
     * counted frames the splash (state 1) follows.
     */
    private void drawLogo(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(-28671);
        graphics.fillRect(0, 0, getWidth(), screenHeight);
        try {
            if (logoImage == null) {
                logoImage = Image.createImage("/qqGameLogo.png");
            } else {
                graphics.drawImage(logoImage, getWidth() / 2, screenHeight / 2, 3);
            }
        } catch (Exception e) {
        }
        if (logoFrame > 20) {
            gameState = 1;
        } else {
            logoFrame++;
        }
    }
    
    /**
     * Shop screen (state 110): lists the four items, marking bought ones, with a colour-cycling
     * cursor at optionCursor. Confirm on an item not yet bought opens the payment screen for row
     * optionCursor + 2. Back returns to play with the music mapped as in the pause menu.
     */
    private void drawMenu() {
        if (images[1] == null) {
            images[1] = cursorImage;
        }
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(offsetX, offsetY, screenWidth - 2 * offsetX, screenHeight - 2 * offsetY);

        if ((confirmPressed || actionPressed)) {
            actionPressed = false;
            backPressed = false;
            confirmPressed = false;
            if (!purchased[optionCursor]) {
                cursorPlayer.startPayment(optionCursor + 2);
                gameState=101;
            }        

        } else if (backPressed ) {
            backPressed = false;
            confirmPressed = false;
            setPendingTrack(currentTrack == 7 || currentTrack == 12 ? 12 : (currentTrack == 8 || currentTrack == 13 ? 13 : stageLoopTracks[stageIndex]));
            gameState = 9;
            paused = false;
            pauseToggle = false;
            keysHeld = 0;
            frameCounter = 0;
            animFrame = 0;
        }
        
        drawShadowText(shopLabels[0], offsetX + (240 - charWidth * 2) / 2, offsetY + fontHeight + 10);
        int r, g, b;
        int i;
        for (i = 0; i < itemLabels.length; i++) {
            // Rows start two lines down, one font height plus 1 apart, in a column centred for 10
            // glyphs plus the 32 px cursor.
            drawShadowText(purchased[i] ? itemLabels[i] + shopLabels[1] : itemLabels[i], offsetX + (240 - charWidth * 10 - 32) / 2 + 32, offsetY + (fontHeight + 1) * (i + 2) + 20);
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
        animFrame = (animFrame + 1) % (6 * 8);

    }

    private void drawShopSoftKeys() {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        drawSoftKeys("确定", "返回");

    }

    /**
     * Text with a blue copy 1 px down-right under the white one; anchor 36 is BOTTOM | LEFT.
     */
    private static void drawShadowText(String text, int x, int y) {
        screenGraphics.setColor(0, 0, 255);
        screenGraphics.drawString(text, x + 1, y + 1, 36);
        screenGraphics.setColor(255, 255, 255);
        screenGraphics.drawString(text, x, y, 36);
    }

    /**
     * Pay info goes to achievementScreen in state 106 and to rankingScreen in state 104. In any other state it is
     * ignored.
     */
    public final void notifyInfo(boolean infoReady) {
        if (infoReady) {
            if (gameState == 106) {
                achievementScreen.forumReply = forum.getPayInfo();
            } else if(gameState == 104) {
            	rankingScreen.content = forum.getPayInfo();
            }
        }
    }

    /**
     * Sizes the 240 by 240 play area against the real screen, creates the map buffer, the payment,
     * achievement and exit helpers, and the forum client.
     */
    public GameCanvas(GreenBeret owner) {
        this.fontHeight = font.getHeight();
        this.continues = 0;
        this.purchased = new boolean[]{false, false, false, false};
        this.confirmPressed = false;
        this.backPressed = false;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // offsetX centres the 240 px area: a 320 px wide screen gives 40, a narrower one 0.
        offsetX = screenWidth >= 240 ? (screenWidth - 240) / 2 : 0;
        offsetY = screenHeight >= 240 ? (screenHeight - 240) / 2 : 0;
        this.xOffset = (screenWidth - 240) / 2;
        this.yOffset = (screenHeight - 240) / 2;
        if (this.xOffset < 0) {
            this.xOffset = 0;
        }

        if (this.yOffset < 0) {
            this.yOffset = 0;
        }

        graphicsPending = true;
        resetPending = true;
        random = new Random(frameTime);
        // The map buffer is the screen width rounded up to 16 px plus one spare 16 px column, and
        // 224 px high; a 240 px width gives 256.
        this.buffer = Image.createImage((screenWidth + 16 - 1) / 16 * 16 + 16, 224);
        this.bufferGraphics = this.buffer.getGraphics();
        // Quit when the descriptor does not name the expected vendor.
        if (GreenBeret.midlet.getAppProperty("MIDlet-Vendor") == null || !GreenBeret.midlet.getAppProperty("MIDlet-Vendor").trim().equals("ExampleSoft".trim())) {
            gameOver2 = true;
        }

        if (gameOver2) {
            GreenBeret.midlet.destroyApp(true);
        }

        this.cursorPlayer = new ListCursor(owner);
        this.achievementScreen = new AchievementScreen();
        this.exitDialog = new ExitDialog(owner);

        // Forum setup failures are only logged so the canvas is still built, but rankingScreen stays null
        // if QQForum_2 or setAgent throws first.
        try {
            this.forum = new QQForum_2(owner, GreenBeret.display, this, -6, -7, screenWidth, screenHeight);
            int servicecode = Integer.parseInt("006");
            int channelid = Integer.parseInt("133");
            QQForum_2.setAgent(servicecode, channelid, "");
            this.rankingScreen = new RankingScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * First-paint setup: starts at the logo (state 102) with no track current or queued, and
     * resets the clip.
     */
    private static void reset() {
        System.currentTimeMillis();
        gameState = 102;
        stateTimer = 0;
        animFrame = 0;
        frameCounter = 0;
        currentTrack = -1;
        pendingTrack = -1;
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // SMS payment screen: shows the item text, sends the SMS and shows the outcome.
    class ListCursor {
        GreenBeret owner;
        QQSMS sms;
        SmsSender sender;
        /**
         * Fee mode from QQSMS: 0 builds the SMS from requestSMS plus the channel fields, and 1
         * asks getDoFeeCode for the whole text.
         */
        int feeType;
        String channelId;
        String serviceCode;
        String productId;
        String channelFirst;
        String channelSecond;
        String interChannel;
        String term;
        String qq;
        String qqGameUrl;
        /**
         * One PayItem per productTable row, at the same index.
         */
        PayItem[] payItems;
        /**
         * Row being paid for; in fee mode 0 a request for row 0 becomes row 6.
         */
        int lastPayIndex;
        String smsContent;
        String smsPort;
        /**
         * Set once the last page of the description has been shown; confirm is ignored until then.
         */
        boolean isSending;
        int pageIndex;
        int pageCount;
        /**
         * 0 shows the description, 1 waits for the send, 2 shows the outcome.
         */
        int state;
        /**
         * Polled by run(): 0 while busy, 1 after a success is confirmed, 2 after back or a
         * confirmed failure.
         */
        int result;

        ListCursor(GreenBeret owner) {
            this.isSending = false;
            this.owner = owner;
            this.sender = new SmsSender();
            this.sms = new QQSMS(this.owner);

            try {
                if (this.owner.getAppProperty("QQGameUrl") != null) {
                    this.qqGameUrl = this.owner.getAppProperty("QQGameUrl");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.feeType = this.sms.getFeeMode();
            this.channelId = "133";
            this.serviceCode = "006";
            this.productId = "Z600";
            this.channelFirst = this.sms.getChannelFirst();
            this.channelSecond = this.sms.getChannelSecond();
            this.interChannel = this.sms.getInterChannel();
            this.term = this.sms.getTerm();
            this.qq = this.sms.getQQ();
            String[][] product = GameCanvas.this.productTable;
            this.payItems = new PayItem[product.length];

            for (int pos = 0; pos < this.payItems.length; ++pos) {
                this.payItems[pos] = new PayItem(product[pos]);
            }

        }

        /**
         * Advances the current step and returns result; run() calls it each frame while gameState
         * is 101.
         */
        public final int tick() {
            switch (this.state) {
                case 0:
                    this.updateConfirm();
                    break;
                case 1:
                    this.updateSending();
                    break;
                case 2:
                    this.updateResult();
            }

            return this.result;
        }

        public final void paint() {
            String info;
            switch (this.state) {
                case 0:
                    getGraphics().setColor(0, 0, 0);
                    getGraphics().fillRect(0, 0, screenWidth, screenHeight);
                    // For row 6 with one continue SMS already recorded, a fixed note is appended
                    // to the text.
                    if (this.lastPayIndex == 6 && continues == 1) {
                        info = this.payItems[this.lastPayIndex].description + "已发送1条。";
                    } else {
                        info = this.payItems[this.lastPayIndex].description;
                    }

                    this.drawTextBox(info, 20, 20, 200, 190, 1);
                    getGraphics().setColor(255, 255, 255);
                    // Reaching the last page enables sending; pageCount comes from the drawTextBox
                    // call just above.
                    if (this.pageIndex == this.pageCount - 1 && !this.isSending) {
                        this.isSending = true;
                    }

                    return;
                case 1:
                    getGraphics().setColor(0, 0, 0);
                    getGraphics().fillRect(0, 0, screenWidth, screenHeight);
                    getGraphics().setColor(0, 0, 255);
                    getGraphics().drawString("请稍候...", (screenWidth - getFont().stringWidth("请稍候...")) / 2 + 1, (screenHeight + fontHeight) / 2 + 1, 36);
                    getGraphics().setColor(255, 255, 255);
                    getGraphics().drawString("请稍候...", (screenWidth - getFont().stringWidth("请稍候...")) / 2, (screenHeight + fontHeight) / 2, 36);
                    break;
                case 2:
                    String payResult = this.sender.status == 1 ? "发送成功" : "发送失败";
                    getGraphics().setColor(0, 0, 0);
                    getGraphics().fillRect(0, 0, screenWidth, screenHeight);
                    getGraphics().setColor(0, 0, 255);
                    getGraphics().drawString(payResult, (screenWidth - getFont().stringWidth(payResult)) / 2 + 1, (screenHeight + fontHeight) / 2 + 1, 36);
                    getGraphics().setColor(255, 255, 255);
                    getGraphics().drawString(payResult, (screenWidth - getFont().stringWidth(payResult)) / 2, (screenHeight + fontHeight) / 2, 36);
            }

        }

        public final void paintSoftKeys() {
            getGraphics().setColor(255, 255, 255);
            if (this.state == 0) {
                if (this.isSending) {
                    drawSoftKeys("确定", "返回");
                } else {
                    drawSoftKeys(" ", "返回");
                }
            } else if (this.state == 2) {
                drawSoftKeys("确定", " ");
            }

        }

        /**
         * Prepares a payment for a productTable row: asks QQSMS for the port and content, then
         * goes back to step 0 at page 0.
         */
        public final void startPayment(int index) {
            this.lastPayIndex = index;
            String[] reply = null;
            if (this.feeType == 0) {
                if (index == 0) {
                    this.lastPayIndex = 6;
                }
                reply = this.sms.requestSMS(this.payItems[this.lastPayIndex].requestKey);
            } else if (this.feeType == 1) {
                reply = this.sms.getDoFeeCode(Integer.parseInt(this.payItems[this.lastPayIndex].feeCode), Integer.parseInt(this.channelId));
            }

            // reply[0] is the content and reply[1] the port.
            this.smsPort = reply[1];
            if (this.feeType == 0) {
                // Fee mode 0 joins the reply with the fixed channel, service and product codes,
                // the QQSMS channel fields, the item's product code and column 4 of its row,
                // separated by spaces.
                this.smsContent = reply[0] + " " + this.channelId + " " + this.serviceCode + " " + this.productId + " " + this.channelFirst + " " + this.channelSecond + " " + this.interChannel + " " + this.term + " " + this.qq + " " + this.payItems[this.lastPayIndex].productCode + " " + GameCanvas.this.productTable[this.lastPayIndex][4] + " " + this.productId;
            } else if (this.feeType == 1) {
                this.smsContent = reply[0];
            }

            this.sender.status = 0;
            this.pageIndex = 0;
            this.state = 0;
            this.result = 0;
            this.isSending = false;
        }

        private void updateConfirm() {
            // Sending needs the whole text shown, a confirm press, and SmsSender not busy.
            if (this.isSending && confirmPressed && !SmsSender.busy) {
                confirmPressed = false;
                int count;
                // Row 6 sends its SMS count less the continues already recorded, unless continues
                // is 2. Example: smsCount 2 with continues 1 sends 1.
                if (this.lastPayIndex == 6 && continues != 2) {
                    count = this.payItems[this.lastPayIndex].smsCount - continues;
                } else {
                    count = this.payItems[this.lastPayIndex].smsCount;
                }
                this.sender.send(this.smsContent, count, this.smsPort);
                this.state++;
            } else {
                confirmPressed = false;
            }

            // Back gives result 2, which run() treats as a cancel.
            if (backPressed) {
                backPressed = false;
                this.result = 2;
            }
        }

        // Draws the text one page at a time inside a framed box, with arrows for more pages.
        private void drawTextBox(String text, int x, int y, int width, int height, int sf) {
            // A line holds width / charWidth glyphs and a page holds height / (fontHeight + sf)
            // lines. Example: width 200 and charWidth 12 give 16 per line, so 100 characters need
            // 7 lines; height 190 with fontHeight 14 and sf 1 gives 12 lines, so one page.
            int textLen = text.length();
            int perPageCount = width / charWidth;
            int xCharLen = height / (sf + fontHeight);
            int allLine = textLen / perPageCount;
            if (textLen % perPageCount > 0) {
                ++allLine;
            }

            this.pageCount = allLine / xCharLen;
            if (allLine % xCharLen > 0) {
                ++this.pageCount;
            }

            for (int i = 0; i < xCharLen; ++i) {
                // Lines before the text's last line are full; the last line runs to the end of the
                // text and ends the loop.
                if (xCharLen * this.pageIndex + i < allLine - 1) {
                    getGraphics().setColor(0, 0, 255);
                    getGraphics().drawString(text.substring((xCharLen * this.pageIndex + i) * perPageCount, (xCharLen * this.pageIndex + i + 1) * perPageCount), getOriginX() + (x + 1), getOriginY() + (y + (i + 1) * (fontHeight + sf) + 1), 36);
                    getGraphics().setColor(255, 255, 255);
                    getGraphics().drawString(text.substring((xCharLen * this.pageIndex + i) * perPageCount, (xCharLen * this.pageIndex + i + 1) * perPageCount), getOriginX() + x, getOriginY() + (y + (i + 1) * (fontHeight + sf)), 36);
                } else {
                    getGraphics().setColor(0, 0, 255);
                    getGraphics().drawString(text.substring((xCharLen * this.pageIndex + i) * perPageCount, textLen), getOriginX() + (x + 1), getOriginY() + (y + (i + 1) * (fontHeight + sf) + 1), 36);
                    getGraphics().setColor(255, 255, 255);
                    getGraphics().drawString(text.substring((xCharLen * this.pageIndex + i) * perPageCount, textLen), getOriginX() + x, getOriginY() + (y + (i + 1) * (fontHeight + sf)), 36);
                    break;
                }
            }

            // An up arrow of stacked bars is drawn above the box when earlier pages exist, and a
            // down arrow below when more pages follow.
            if (this.pageIndex > 0) {
                int x1 = x + (width - 9) / 2;
                int y1 = y - 9 - 7;
                getGraphics().setColor(25, 56, 230);
                getGraphics().drawLine(getOriginX() + x1 + 4, getOriginY() + y1, getOriginX() + x1 + 4, getOriginY() + y1);
                getGraphics().fillRect(getOriginX() + x1 + 3, getOriginY() + y1 + 1, 3, 2);
                getGraphics().setColor(32, 73, 241);
                getGraphics().fillRect(getOriginX() + x1 + 2, getOriginY() + y1 + 3, 5, 2);
                getGraphics().setColor(50, 105, 242);
                getGraphics().fillRect(getOriginX() + x1 + 1, getOriginY() + y1 + 5, 7, 2);
                getGraphics().setColor(76, 144, 241);
                getGraphics().fillRect(getOriginX() + x1, getOriginY() + y1 + 7, 9, 2);
            }

            if (this.pageIndex < this.pageCount - 1) {
                int x1 = x + (width - 9) / 2;
                int y1 = y + height + 4;
                getGraphics().setColor(76, 144, 241);
                getGraphics().fillRect(getOriginX() + x1, getOriginY() + y1, 9, 2);
                getGraphics().setColor(50, 105, 242);
                getGraphics().fillRect(getOriginX() + x1 + 1, getOriginY() + y1 + 2, 7, 2);
                getGraphics().setColor(32, 73, 241);
                getGraphics().fillRect(getOriginX() + x1 + 2, getOriginY() + y1 + 4, 5, 2);
                getGraphics().setColor(25, 56, 230);
                getGraphics().fillRect(getOriginX() + x1 + 3, getOriginY() + y1 + 6, 3, 2);
                getGraphics().drawLine(getOriginX() + x1 + 4, getOriginY() + y1 + 8, getOriginX() + x1 + 4, getOriginY() + y1 + 8);
            }

            // Three nested rectangles frame the box 4 px outside the text area.
            int boxX = x - 4;
            int boxY = y - 4;
            int boxW = width + 4;
            int boxH = height + 4;
            getGraphics().setColor(50, 105, 242);
            getGraphics().drawRect(getOriginX() + boxX - 1, getOriginY() + boxY - 1, boxW + 2, boxH + 2);
            getGraphics().setColor(25, 56, 230);
            getGraphics().drawRect(getOriginX() + boxX, getOriginY() + boxY, boxW, boxH);
            getGraphics().setColor(50, 105, 242);
            getGraphics().drawRect(getOriginX() + boxX + 1, getOriginY() + boxY + 1, boxW - 2, boxH - 2);
        }

        /**
         * Once the sender reports a status, the outcome screen follows. If SmsSender is no longer
         * busy, a success for shop rows 2-5 marks the item bought, sets autoKnife when item 0 is
         * owned or else startLives 9 when item 2 is owned, and saves settings except for row 5.
         * Rows 0 and 6 record continues as 2 minus the sender's pending count.
         */
        private void updateSending() {
            if (this.sender.status != 0) {
                this.state++;
                if (!SmsSender.busy) {
                    if (this.lastPayIndex != 0) {
                        if (this.lastPayIndex >= 2 && this.lastPayIndex <= 5) {
                            if (this.sender.status == 1) {
                                purchased[this.lastPayIndex - 2] = true;
                                if (purchased[0]) {
                                    setSettingFlag(true);
                                } else if (purchased[2]) {
                                    setSettingD(9);
                                }

                                if (this.lastPayIndex != 5) {
                                    saveSettings();
                                    return;
                                }
                            }
                            return;
                        }
                        if (this.lastPayIndex != 6) {
                            return;
                        }
                    }
                    continues = (byte) (2 - this.sender.pendingCount);
                    saveFlags();
                }
            }
        }

        /**
         * Confirm closes the outcome screen with result 1 for a sent SMS and 2 otherwise.
         */
        private void updateResult() {
            if (confirmPressed) {
                confirmPressed = false;
                if (this.sender.status == 1) {
                    this.result = 1;
                } else {
                    this.result = 2;
                }
            }

        }

        /**
         * Opens qqGameUrl through the platform and then sets the quit flag, whether or not the
         * request worked.
         */
        public final void openUrl() {
            try {
                this.owner.platformRequest(this.qqGameUrl);
            } catch (Exception e) {
                System.out.println("qq_URL: " + this.qqGameUrl + e.toString());
            }

            setQuitFlag(true);
        }
    }

    // Ranking screen shown through the QQ forum.
    class RankingScreen {
        int state;
        /**
         * State to return to when the screen closes.
         */
        int returnMode;
        long startTime;
        long timeout;
        Image background;
        ForumPage page;
        String[] content;

        RankingScreen() {
            this.timeout = 10000L;
            this.state = 0;
        }

        /**
         * Asks the forum for its top list and starts a 15 s wait. The reply arrives through
         * notifyInfo into content while gameState is 104.
         */
        public final void start(int mode) {
            this.returnMode = mode;
            this.state = 0;
            this.timeout = 15000L;

            try {
                this.content = null;
                int serviceId = Integer.parseInt("006");
                int channelId = Integer.parseInt("133");
                GameCanvas.this.forum.initTop(serviceId, channelId, GreenBeret.canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.startTime = System.currentTimeMillis();
        }

        /**
         * Drops the background and unloads the page before leaving.
         */
        private void release() {
            this.background = null;
            if (this.page != null) {
                this.page.unload();
                this.page = null;
            }

            System.gc();
        }

        public final void paint() {
            if (this.background != null) {
                getGraphics().drawImage(this.background, getOriginX() + 0, getOriginY() + 0, 20);
            }

            getGraphics().setColor(0, 0, 0);
            getGraphics().fillRect(getOriginX() + 0, getOriginY() + 0, screenWidth, screenHeight);
            switch (this.state) {
                case 0:
                    this.paintConnecting();
                    return;
                case 1:
                    this.paintRanking();
                    return;
                case 2:
                    this.paintFailed();
                    break;
                default:
                    break;
            }

        }

        /**
         * A reply whose first field is "0" switches to the ranking page built from the second
         * field; any other code but "-1" (pending) is a failure. The timeout check runs
         * afterwards, so a reply arriving after the timeout still ends in the failed state.
         */
        private void paintConnecting() {
            getGraphics().setColor(255, 255, 255);
            getGraphics().drawString("连接中...", getOriginX() + (240 - getFont().stringWidth("连接中...")) / 2, getOriginY() + 120, 36);
            if (this.content != null) {
                if (this.content[0].equals("0")) {
                    this.state = 1;
                    this.page = new ForumPage(this.content[1]);
                } else if (!this.content[0].equals("-1")) {
                    this.state = 2;
                }
            }

            if (System.currentTimeMillis() - this.startTime > this.timeout) {
                this.state = 2;
            }
        }

        /**
         * Shows the list; confirm opens the forum client, and back closes the screen and restores
         * returnMode.
         */
        private void paintRanking() {
            this.page.paint();
            if (confirmPressed) {
                backPressed = false;
                confirmPressed = false;
                setActionPressed(false);

                try {
                    GameCanvas.this.forum.initForum();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (backPressed) {
                backPressed = false;
                this.release();
                setState(this.returnMode);
            }

            getGraphics().setColor(255, 255, 255);
            getGraphics().drawString("排行榜", 240 - charWidth * 3 >> 1, fontHeight, 36);
        }

        /**
         * Same keys as the list screen, with a reconnect note.
         */
        private void paintFailed() {
            if (confirmPressed) {
                backPressed = false;
                confirmPressed = false;
                setActionPressed(false);

                try {
                    GameCanvas.this.forum.initForum();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (backPressed) {
                backPressed = false;
                this.release();
                setState(this.returnMode);
            }

            getGraphics().setColor(255, 255, 255);
            getGraphics().drawString("请返回重新连接", (240 - getFont().stringWidth("请返回重新连接")) / 2, 120, 36);
            getGraphics().drawString("排行榜", 240 - charWidth * 3 >> 1, fontHeight, 36);
        }

        /**
         * Soft keys appear only after the connecting step.
         */
        public final void paintSoftKeys() {
            if (this.state != 0) {
                getGraphics().setColor(255, 255, 255);
                drawSoftKeys("QQ联网社区", "返回");
            }

        }
    }

    /**
     * Game loop on its own thread: requests a repaint, handles a finished payment while in state
     * 101, then sleeps so each pass takes at least 80 ms. When gameOver2 is set the loop ends and
     * the midlet is destroyed.
     */
    public final void run() {
        while (!gameOver2) {
            lastFrameTime = System.currentTimeMillis();

            repaint();

            if (gameState == 101) {
                int r;
                // tick returns 1 for a confirmed success and 2 for a cancel or failure;
                // lastPayIndex tells which row was paid.
                if ((r = cursorPlayer.tick()) == 1) {
                    switch (cursorPlayer.lastPayIndex) {
                        // Rows 0 and 6 are continues: one extra life, and play resumes. After the
                        // second offer at the stage-end walk (continueCount 2) the next stage
                        // loads instead; a first success sets continueCount to 2 so no second
                        // offer comes.
                        case 0:
                        case 6:
                            livesLeft++;
                            // Tracks 7 and 12 resume as 12, and tracks 8 and 13 resume as 13.
                            // Anything else is looked up in stageLoopTracks, which has six entries, so
                            // stageIndex must stay within 0..5.
                            setPendingTrack(currentTrack == 7 || currentTrack == 12 ? 12
                                          : currentTrack == 8 || currentTrack == 13 ? 13 : stageLoopTracks[stageIndex]);
                            gameState = 9;
                            paused = false;
                            pauseToggle = false;
                            keysHeld = 0;
                            frameCounter = 0;
                            animFrame = 0;
                            if (continueCount == 2) {
                                gameState = 8;
                            } else if (continueCount == 1) {
                                continueCount = 2;
                            }
                            break;
                        // Row 1 revives after the last life: livesLeft becomes startLives + 1, the
                        // player stands up with full health, and bombTimer counts the revive,
                        // which rules out achieved[5].
                        case 1:
                            livesLeft = startLives;
                            livesLeft++;
                            takeLife = false;
                            playerState = 0;
                            health = 6;
                            playerTimer = 0;
                            bombTimer++;
                            setPendingTrack(currentTrack == 7 || currentTrack == 12 ? 12
                                          : currentTrack == 8 || currentTrack == 13 ? 13 : stageLoopTracks[stageIndex]);
                            gameState = 9;
                            paused = false;
                            pauseToggle = false;
                            keysHeld = 0;
                            frameCounter = 0;
                            animFrame = 0;
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            // Rows 2-5 are shop items 0-3, and each also adds a life. Item 0 turns
                            // on autoKnife, item 2 raises startLives to 9, and item 3 restarts
                            // invincibleTimer from 0, so 360 frames of protection follow.
                            purchased[cursorPlayer.lastPayIndex - 2] = true;
                            if (cursorPlayer.lastPayIndex - 2 == 0) {
                                livesLeft++;
                                autoKnife = true;
                            } else if (cursorPlayer.lastPayIndex - 2 == 1) {
                                livesLeft++;
                                // Enemy types 0 and 1 both double bombs, and type 2 doubles ammo.
                                // Any other type changes neither, but livesLeft still rises.
                                boolean k = weaponType == 0;
                                if (k) {
                                    bombs *= 2;
                                } else if (weaponType == 1) {
                                    bombs *= 2;
                                } else if (weaponType == 2) {
                                    weaponTimer *= 2;
                                }
                            } else if (cursorPlayer.lastPayIndex - 2 == 2) {
                                livesLeft++;
                                startLives = 9;
                            } else if (cursorPlayer.lastPayIndex - 2 == 3) {
                                livesLeft++;
                                invincibleTimer = 0;
                            }
                            gameState = 110;
                            break;
                    }
                } else if (r == 2) {
                    switch (cursorPlayer.lastPayIndex) {
                        case 0:
                        case 6:
                            gameState = 9;
                            if (continueCount == 2) {
                                continueCount = 0;
                                frameCounter = 0;
                                clearCount = 0;
                                stageIndex = 0;
                                livesLeft = startLives;
                                takeLife = true;
                                score = 0;
                                // The high score is stored in hundreds at offset 0: 123400 is
                                // written as 1234 and restored by multiplying by 100.
                                hiScore /= 100;
                                accessIntRecord(false, "RUSH1", hiScore, 0, 4);
                                hiScore *= 100;
                                animFrame = 0;
                                stateTimer = 0;
                                actionPressed = false;
                                enteringState = false;
                                mapRenderer = null;
                                gameState = 8;
                                enteringState = true;
                            } else {
                                setPendingTrack(currentTrack == 7 || currentTrack == 12 ? 12
                                              : currentTrack == 8 || currentTrack == 13 ? 13 : stageLoopTracks[stageIndex]);
                                gameState = 9;
                                paused = false;
                                pauseToggle = false;
                                keysHeld = 0;
                                frameCounter = 0;
                                animFrame = 0;
                            }
                            break;
                        // Declining the revive ends the game. Everything resets and stage 0 loads
                        // at once (state 8), or the achievement page opens first if one is
                        // waiting.
                        case 1:
                            continueCount = 0;
                            frameCounter = 0;
                            clearCount = 0;
                            stageIndex = 0;
                            livesLeft = startLives;
                            takeLife = true;
                            score = 0;
                            hiScore /= 100;
                            accessIntRecord(false, "RUSH1", hiScore, 0, 4);
                            hiScore *= 100;
                            animFrame = 0;
                            stateTimer = 0;
                            actionPressed = false;
                            enteringState = false;
                            mapRenderer = null;
                            gameState = 8;
                            enteringState = true;
                            for (int i = 12; i <= 13; i++) {
                                images[i] = null;
                            }
                            System.gc();
                            if (showAchievements) {
                                achievementScreen.open(1, gameState);
                                gameState = 106;
                            }
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            // Cancelled shop payments return to the shop.
                            gameState = 110;
                            break;
                    }
                }
            }

            long deltaTime;
            // Frame pacing: a pass that took 30 ms sleeps 50 ms, giving about 12 frames a second,
            // and slower passes do not sleep.
            if ((deltaTime = System.currentTimeMillis() - lastFrameTime) < 80L) {
                try { Thread.sleep(80L - deltaTime); } catch (InterruptedException ie) {}
            }
            Thread.yield();
        }
        GreenBeret.midlet.destroyApp(true);
    }

    /**
     * Hiding the canvas stops the music and pauses play through advance.
     */
    public final void hideNotify() { advance(); }

    protected final void keyPressed(int keyCode) {
        // Map QWERTY letter keys and unsigned soft key codes to keypad codes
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
        while (true) {
            // The soft-key shortcuts through toItemIndex come first, before the soft-key handling
            // below.
            if (gameState == 2 && !enteringState) {
                if (toItemIndex(keyCode) == 1) { actionPressed = true; return; }
            } else if (gameState == 4) {
                if (toItemIndex(keyCode) == 2) { actionPressed = true; return; }
            }
            if (gameState == 9 && !enteringState) {
                // In play the left soft key requests the pause menu and the right one opens the
                // shop with the music stopped; neither works while dying or at stage end.
                if (keyCode == -6) {
                    if (playerState < 5 && !stageCleared) pauseToggle = true;
                } else if (keyCode == -7) {
                    if (playerState < 5 && !stageCleared) {
                        gameState = 110;
                        paused = false;
                        actionPressed = false;
                        tickMusic();
                        paused = true;
                        frameCounter = 0;
                        pauseToggle = false;
                    }
                }
            } else if (gameState == 7 && !enteringState) {
                // In the pause menu the left soft key does what the highlighted row does: 0
                // resumes (saving settings), 1 opens the forum, 2 goes to the title (saving
                // settings), 3 toggles sound.
                if (keyCode == -6) {
                    if (frameCounter == 0) {
                        pauseToggle = true;
                        // Pack the settings into one int for the record store
                        byte[] v = new byte[4];
                        v[0] = (byte) soundOn;
                        v[1] = (byte) difficulty;
                        v[2] = (byte) startLives;
                        v[3] = (byte) (autoKnife ? 1 : 0);
                        // Packs four settings one byte each: soundOn in bits 0-7, difficulty in bits
                        // 8-15, startLives in bits 16-23 and the boss flag in bits 24-31. Each
                        // value is cut to its low byte. For example, soundOn 1, difficulty 3, startLives 6
                        // and the flag off give 0x00060301, which is 394497.
                        accessIntRecord(false, "RUSH1",
                               v[0] & 255 | v[1] << 8 & '\uff00' | v[2] << 16 & 16711680 | v[3] << 24 & ~0xFFFFFF, 4, 4);
                    } else if (frameCounter == 1) {
                        try { forum.initForum(); } catch (Exception e) { e.printStackTrace(); }
                    } else if (frameCounter == 2) {
                        returnToTitle();
                        byte[] v = new byte[4];
                        v[0] = (byte) soundOn;
                        v[1] = (byte) difficulty;
                        v[2] = (byte) startLives;
                        v[3] = (byte) (autoKnife ? 1 : 0);
                        accessIntRecord(false, "RUSH1",
                               v[0] & 255 | v[1] << 8 & '\uff00' | v[2] << 16 & 16711680 | v[3] << 24 & ~0xFFFFFF, 4, 4);
                    } else if (frameCounter == 3) {
                        // This only toggles between 0 and 1. Any other value of soundOn stays as it
                        // is.
                        if (soundOn == 1) soundOn = 0;
                        else if (soundOn == 0) soundOn = 1;
                    }
                } else if (keyCode == -7) {
                    // The right soft key resumes play.
                    pauseToggle = true;
                }
            } else if (gameState == 107) {
                // Screens drawn by the helper classes only latch the soft keys; the helpers read
                // and clear the flags during paint.
                if (keyCode == -6) confirmPressed = true;
                else if (keyCode == -7) backPressed = true;
            } else if (gameState == 101) {
                if (keyCode == -6) confirmPressed = true;
                else if (keyCode == -7) backPressed = true;
            } else if (gameState == 110) {
                if (keyCode == -6) confirmPressed = true;
                else if (keyCode == -7) backPressed = true;
            } else if (gameState == 104) {
                if (keyCode == -6) confirmPressed = true;
                else if (keyCode == -7) backPressed = true;
            } else if (gameState == 106) {
                if (keyCode == -6) confirmPressed = true;
                else if (keyCode == -7) backPressed = true;
            }
            // Soft keys stop here, so they never set a bit in keysHeld and never reach the
            // navigation below.
            if (keyCode == -7 || keyCode == -6) break;
            int ga = 0;
            // Key 0 sets bit 1 directly, without asking getGameAction.
            if (keyCode == 48) {
                keysHeld |= 1;
            } else {
                keysHeld |= keyMask(keyCode);
                ga = getGameAction(keyCode);
            }
            if (gameState == 9 && !enteringState) {
                // In play, up or keys 1, 2 and 3 request a jump; other keys stay as held bits that
                // state 9 reads each frame.
                if (ga == 1 || keyCode == 50 || keyCode == 49 || keyCode == 51) { jumpPressed = true; return; }
            } else if (gameState == 7 && !enteringState) {
                if (ga == 1 || keyCode == 50) { frameCounter = (frameCounter + 3) % 4; return; }
                if (ga == 6 || keyCode == 56) { frameCounter = (frameCounter + 1) % 4; return; }
                if (ga == 8 || keyCode == 53) {
                    if (frameCounter == 0) { pauseToggle = true; return; }
                    else if (frameCounter == 1) { try { forum.initForum(); } catch (Exception e) { e.printStackTrace(); } return; }
                    else if (frameCounter == 2) { returnToTitle(); return; }
                    else if (frameCounter == 3) { if (soundOn == 1) soundOn = 0; else if (soundOn == 0) soundOn = 1; return; }
                }
            } else if (gameState == 2 && !enteringState) {
                if (ga == 8 || keyCode == 53 || toItemIndex(keyCode) == 1) { actionPressed = true; return; }
                if (!actionPressed) {
                    // The title menu has 8 rows; adding 7 mod 8 moves up with wrap-around.
                    if (keyCode == 50 || ga == 1) { frameCounter = (frameCounter + 7) % 8; return; }
                    if (keyCode == 56 || ga == 6) { frameCounter = (frameCounter + 1) % 8; return; }
                }
            } else if (gameState == 3 && !enteringState) {
                if (ga == 8 || keyCode == 53) { actionPressed = true; return; }
                // The options screen has 2 rows, so up and down both toggle.
                if (keyCode == 50 || ga == 1) { frameCounter = (frameCounter + 1) % 2; return; }
                if (keyCode == 56 || ga == 6) { frameCounter = (frameCounter + 1) % 2; return; }
            } else if (gameState == 4) {
                if (ga == 8 || keyCode == 53 || toItemIndex(keyCode) == 2) { actionPressed = true; return; }
            } else if (gameState == 101) {
                // Payment text pages are clamped to 0 through pageCount - 1.
                if (keyCode == 50 || ga == 1) { cursorPlayer.pageIndex = --cursorPlayer.pageIndex < 0 ? 0 : cursorPlayer.pageIndex; return; }
                if (keyCode == 56 || ga == 6) { cursorPlayer.pageIndex = ++cursorPlayer.pageIndex > cursorPlayer.pageCount - 1 ? cursorPlayer.pageCount - 1 : cursorPlayer.pageIndex; return; }
            } else if (gameState == 110) {
                if (ga == 8 || keyCode == 53) { actionPressed = true; return; }
                if (keyCode == 50 || ga == 1) { optionCursor = (optionCursor + 3) % 4; return; }
                if (keyCode == 56 || ga == 6) { optionCursor = (optionCursor + 1) % 4; return; }
            } else if (gameState == 106) {
                // Achievement list: selected is clamped to the item range, scrollPos follows it,
                // and firstRow and lastRow shift when rowInView leaves the viewRows window.
                if (keyCode == 50 || ga == 1) {
                    --achievementScreen.selected;
                    if (achievementScreen.selected <= 0) achievementScreen.selected = 0;
                    if (achievementScreen.scrollPos > 0) {
                        --achievementScreen.scrollPos;
                        --achievementScreen.rowInView;
                        if (achievementScreen.rowInView == -1) {
                            --achievementScreen.firstRow; --achievementScreen.lastRow; achievementScreen.rowInView = 0;
                        }
                    }
                } else if (keyCode == 56 || ga == 6) {
                    ++achievementScreen.selected;
                    if (achievementScreen.selected >= achievementScreen.itemCount - 1) achievementScreen.selected = achievementScreen.itemCount - 1;
                    if (achievementScreen.scrollPos < achievementScreen.scrollMax - 1) {
                        ++achievementScreen.scrollPos;
                        ++achievementScreen.rowInView;
                        if (achievementScreen.rowInView == achievementScreen.viewRows) {
                            ++achievementScreen.firstRow; ++achievementScreen.lastRow;
                            achievementScreen.rowInView = achievementScreen.viewRows - 1;
                        }
                    }
                }
            } else if (gameState == 104) {
                // Ranking cursor, clamped to the rows on the page; ForumPage scrolls to follow it.
                if (keyCode == 50 || ga == 1) { rankingScreen.page.cursor = --rankingScreen.page.cursor < 0 ? 0 : rankingScreen.page.cursor; return; }
                if (keyCode == 56 || ga == 6) { rankingScreen.page.cursor = ++rankingScreen.page.cursor > rankingScreen.page.count - 1 ? rankingScreen.page.count - 1 : rankingScreen.page.cursor; return; }
            }
            break;
        }
    }

    /**
     * Clears the released key's bit, using the same mapping as keyPressed so press and release
     * match.
     */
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
        if (gameState < 0) return;
        if (keyCode == 48) keysHeld &= -2;
        else keysHeld &= ~keyMask(keyCode);
    }

    /**
     * Maps a key to its keysHeld bit. The game actions UP, LEFT, RIGHT, DOWN and FIRE take bits
     * 4096 to 65536 first; digits 0-9 take bits 1 to 512, and * and # take 131072 and 262144.
     * Because the game action wins, a keypad 2 reported as UP sets 4096 rather than 4, so callers
     * test both.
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

    /**
     * Goes back to the title, which re-runs its setup including the new-game reset, and drops the
     * map renderer.
     */
    private void returnToTitle() {
        gameState = 2;
        paused = false;
        enteringState = true;
        frameCounter = 0;
        mapRenderer = null;
        System.gc();
        // When showAchievements is set, the info page is shown first and the game waits in state 106.
        if (showAchievements) {
            achievementScreen.open(1, gameState);
            gameState = 106;
        }
    }

    /**
     * A blue copy at the position with the white text 1 px up-left over it, clipped to the whole
     * screen.
     */
    private static void drawShadowText(String s, int x, int y, int anchor) {
        Graphics g = screenGraphics;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFF);
        g.drawString(s, offsetX + x, offsetY + y, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(s, offsetX + x - 1, offsetY + y - 1, anchor);
    }

    /**
     * Left label at the bottom-left and right label at the bottom-right of the 240 area; in play
     * on screens 128 px high or less they are left out.
     */
    final void drawSoftKeys(String left, String right) {
        if (gameState != 9 || screenHeight > 128) {
            drawShadowText(left, 4 - offsetX, 236 + offsetY, Graphics.LEFT | Graphics.BOTTOM);
            drawShadowText(right, 236 + offsetX, 236 + offsetY, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Writes data as record 1 of the named store, creating the store if needed. A new store gets
     * exactly 40 bytes, and later writes replace record 1 with len bytes. Returns false on any
     * failure.
     */
    private static boolean saveRecord(String name, byte[] data, int len) {
        RecordStore rs = null;
        boolean success = false;
        try {
            RecordStore.listRecordStores();
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, 40);
            else rs.setRecord(1, data, 0, len);
            success = true;
        } catch (Exception e) {
            success = false;
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e3) { success = false; }
        }
        return success;
    }

    /**
     * Reads record 1, creating an empty store if none exists; an empty store or any error gives
     * null.
     */
    private static byte[] loadRecord(String name) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            data = rs.getRecord(1);
        } catch (Exception e) {
            data = null;
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e2) {}
        }
        return data;
    }

    /**
     * Per-frame driver called through repaint: takes the Graphics, starts queued music, clears the
     * screen, runs the current state's logic and drawing, then draws the letterbox, soft keys and
     * overlays. Any exception ends the frame early through the outer catch.
     */
    public final void paint(Graphics g)
    {
        // paintState keeps the state this frame started in. The soft keys, letterbox bars and
        // overlay hide calls further down are drawn only while it still equals gameState, so a
        // frame that changed state skips them.
        paintState = gameState;
        // A paint that arrives while another is running is dropped.
        if(inPaint)
        {
            return;
        }
        inPaint = true;
        g.setFont(font);
        try
        {
            if(graphicsPending)
            {
                screenGraphics = g;
                graphicsPending = false;
            }
            if(resetPending)
            {
                reset();
                resetPending = false;
            }
            // A queued track starts here, after the old one is stopped.
            if(pendingTrack >= 0)
            {
                tickMusic();
                playTrack(pendingTrack);
            }
            if(!paused)
            {
                // States 1, 50 and 51 clear to white and the rest to black; the pause menu and
                // shop keep the previous frame by setting paused.
                int c = gameState != 1 && gameState != 50 && gameState != 51 ? 0 : 255;

                screenGraphics.setColor(c, c, c);
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenGraphics.fillRect(offsetX + (0 - offsetX), offsetY + (0 - offsetY), screenWidth, screenHeight);
            }
            switch(gameState)
            {
            // Loading (state 0): a three-frame animation runs while stateTimer walks the steps.
            // Step 0 reads the resources, step 1 creates the first player, and step 2 loads saved
            // data and opens the title.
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
                    if(stateTimer == 0)
                    {
                        try
                        {
                            // One 100000-byte scratch buffer serves every resource. Each copy is
                            // sized to the count read until the end of the stream, so at most
                            // 100000 bytes of a resource are kept.
                            byte buf[] = new byte[100000];
                            InputStream in = getClass().getResourceAsStream("/pic.bin");
                            // A missing resource makes the read throw. The empty catch then
                            // skips every load after it, and the stage still advances.
                            int j = 0;
                            for(int n; (n = in.read(buf, j, buf.length - j)) > 0; j += n) { }
                            picBin = new byte[j];
                            System.arraycopy(buf, 0, picBin, 0, j);
                            in.close();
                            in = getClass().getResourceAsStream("/data.bin");
                            j = 0;
                            for(int n; (n = in.read(buf, j, buf.length - j)) > 0; j += n) { }
                            dataBin = new byte[j];
                            System.arraycopy(buf, 0, dataBin, 0, j);
                            in.close();
                            // Tracks /s0 to /s16 fill the 17 entries of musicTracks.
                            for(int i = 0; i < 17; i++)
                            {
                                in = getClass().getResourceAsStream("/s" + i);
                                j = 0;
                                for(int n; (n = in.read(buf, j, buf.length - j)) > 0; j += n) { }
                                musicTracks[i] = new byte[j];
                                System.arraycopy(buf, 0, musicTracks[i], 0, j);
                                in.close();
                            }

                            System.gc();
                        }
                        catch(Exception e) { }
                        try
                        {
                            // Progress-bar marker and end icon used in play.
                            hudImage = Image.createImage("/p.png");
                            bossIcon = Image.createImage("/boss.png");
                        }
                        catch(Exception e) { }
                        stateTimer++;
                        break;
                    }
                    if(stateTimer == 1)
                    {
                        InputStream in = null;
                        try
                        {
                            // The player is built from resource /s0 as MIDI. stateTimer
                            // advances only when this succeeds, so a failing createPlayer repeats
                            // on every frame, each time with a new stream.
                            music = Manager.createPlayer(in = getClass().getResourceAsStream("/s0"), "audio/midi");
                            try
                            {
                                music.deallocate();
                                music.addPlayerListener(this);
                            }
                            catch(Exception e) { }
                            currentTrack = 0;
                            in.close();
                            System.gc();
                            stateTimer++;
                        }
                        catch(Exception e)
                        {
                            // The stream that createPlayer failed on is closed here.
                            try { if (in != null) in.close(); } catch(Exception e1) { }
                        }
                        break;
                    }
                    if(stateTimer == 2)
                    {
                        hiScore = 0;
                        hiScore = accessIntRecord(true, "RUSH1", 0, 0, 4);
                        // Stored in hundreds and never below 20000: a stored 150 gives 15000,
                        // which is raised to 20000.
                        hiScore *= 100;
                        if(hiScore < 20000)
                            hiScore = 20000;
                        int t;
                        // The value read with arguments 4, 4 packs one byte each: soundOn (bits
                        // 0-7), difficulty (8-15), startLives (16-23) and autoKnife as 1 (24-31). The
                        // defaults would pack to 0x00060101. A stored 0 keeps the field defaults,
                        // so settings that are all zero cannot be restored.
                        if((t = accessIntRecord(true, "RUSH1", 0, 4, 4)) != 0)
                        {
                            soundOn = (byte)(t & 0xff);
                            difficulty = (byte)(t >> 8 & 0xff);
                            startLives = (byte)(t >> 16 & 0xff);
                            autoKnife = (t >> 24 & 0xff) == 1;
                        }
                        loadData();
                        gameState = 2;
                        // enteringState works as the enter-state flag. States 2, 3, 4, 5, 6 and 8 run
                        // their one-time setup only on the first frame after it is set, then clear
                        // it, so any new jump into one of those states must set it as well.
                        enteringState = true;
                        images[4] = null;
                        images[5] = null;
                        images[6] = null;
                        stateTimer = 0;
                    }
                }
                catch(Exception e) { }
                break;

            // Splash (state 1): draws frames from images 4-7 at (36, 103) over white.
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
                    // Splash frames: image 4 on stateTimer 2-3, 5 on 4-5, 6 on 6-7, 7 on 8-23.
                    // Nothing is drawn before frame 2, and frame 24 moves to state 0 with the
                    // images released.
                    if(stateTimer == 2)
                        animFrame = 4;
                    else
                    if(stateTimer == 4)
                        animFrame = 5;
                    else
                    if(stateTimer == 6)
                        animFrame = 6;
                    else
                    if(stateTimer == 8)
                        animFrame = 7;
                    screenGraphics.setColor(255, 255, 255);
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    if(stateTimer >= 2)
                        screenGraphics.drawImage(images[animFrame], offsetX + 36, offsetY + 103, 20);
                    stateTimer++;
                    if(stateTimer == 24)
                    {
                        gameState = 0;
                        images[4] = null;
                        images[5] = null;
                        images[6] = null;
                        images[7] = null;
                        stateTimer = 0;
                        logoImage = null;
                        System.gc();
                        screenGraphics.setColor(0, 0, 0);
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                }
                catch(Exception e) { }
                break;

            // Title (state 2). On entry it frees the stage images, loads sheets 1-3, the title and
            // label images and the seven achievement banners, and resets a new game: stage 0,
            // startLives lives and score 0, with the high score saved.
            case 2: // '\002'
            {
                if(enteringState)
                {
                    // Slots 4-13 are freed so the title images fit.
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
                        System.out.println("error in img[IMG_TITLE]....." + e);
                    }
                    try
                    {
                        if(menuLabelImage == null)
                            menuLabelImage = Image.createImage("/qqGameCenter.png");
                    }
                    catch(Exception e)
                    {
                        System.out.println("error in qqTitle....." + e);
                    }
                    achievementImages = new Image[7];
                    for(int i = 0; i < 7; i++)
                        try
                        {
                            if(achievementImages[i] == null)
                                achievementImages[i] = Image.createImage("/ach" + (i + 1) + ".png");
                        }
                        catch(Exception e)
                        {
                            System.out.println("error in achx[iach]....." + e);
                        }
                    frameCounter = 0;
                    clearCount = 0;
                    stageIndex = 0;
                    livesLeft = startLives;
                    takeLife = true;
                    score = 0;
                    hiScore /= 100;
                    accessIntRecord(false, "RUSH1", hiScore, 0, 4);
                    hiScore *= 100;
                    animFrame = 0;
                    stateTimer = 0;
                    actionPressed = false;
                    enteringState = false;
                    mapRenderer = null;
                }
                // The title picture is clipped to 215 by 75.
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

                // Cursor: a colour box under a 29 by 10 frame, 19 px per row from y 91; the colour
                // cycles through three values per frame.
                fillColorRectUnclipped(40, 91 + 19 * frameCounter, 29, 10, red, green, blue);
                drawSpriteUnclipped(1, 40, 91 + 19 * frameCounter, 29, 10, 0, 0);
                // the first entry blinks while it is being confirmed
                if(!actionPressed || frameCounter != 0 || animFrame / 3 % 2 == 0)
                    drawSpriteUnclipped(3, 104, 90, 32, 13, 0, 0);
                // menuLabelImage is a strip of 13 px rows. Each entry clips a 13 px window and
                // shifts the image up 13 * k, so rows 0 to 3 land at y 109, 128, 147 and 166.
                screenGraphics.setClip(offsetX + 104 - 22, offsetY + 109, 95, 13);
                screenGraphics.drawImage(menuLabelImage, offsetX + 104 - 0 - 22, offsetY + 109 - 0, 20);
                screenGraphics.setClip(offsetX + 104 - 15, offsetY + 128, 95, 13);
                screenGraphics.drawImage(menuLabelImage, offsetX + 104 - 0 - 15, offsetY + 128 - 13, 20);
                screenGraphics.setClip(offsetX + 104 - 30, offsetY + 147, 95, 13);
                screenGraphics.drawImage(menuLabelImage, offsetX + 104 - 0 - 30, offsetY + 147 - 26, 20);
                screenGraphics.setClip(offsetX + 104 - 22, offsetY + 166, 95, 13);
                screenGraphics.drawImage(menuLabelImage, offsetX + 104 - 0 - 22, offsetY + 166 - 39, 20);
                drawSpriteUnclipped(3, 104, 185, 32, 13, 32, 0);
                drawSpriteUnclipped(3, 104, 204, 32, 13, 64, 0);
                drawSpriteUnclipped(3, 104, 223, 32, 13, 96, 0);
                cursorImage = images[1];
                // A selection acts on frameCounter: 0 start, 1 forum, 2 ranking, 3 achievements, 4
                // web page, 5 options, 6 help, 7 exit dialog.
                if(actionPressed)
                {
                    if(frameCounter == 0)
                    {
                        if(stateTimer == 0)
                            setPendingTrack(0);
                        // Starting waits until jingleDone is set and more than 2 frames have passed,
                        // or 101 frames in any case. stateTimer counts only while actionPressed
                        // stays set, which only the start entry leaves set.
                        if(jingleDone && stateTimer > 2 || stateTimer > 100)
                        {
                            for(int i = 0; i <= 3; i++)
                                images[i] = null;

                            System.gc();
                            gameState = 5;
                            enteringState = true;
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
                        // The ranking screen returns to state 2 when closed.
                        rankingScreen.start(gameState);
                        gameState = 104;
                        actionPressed = false;
                    } else
                    if(frameCounter == 3)
                    {
                        achievementScreen.open(0, gameState);
                        gameState = 106;
                        enteringState = true;
                        actionPressed = false;
                    } else
                    if(frameCounter == 4)
                    {
                        actionPressed = false;
                        cursorPlayer.openUrl();
                    } else
                    if(frameCounter == 5)
                    {
                        gameState = 3;
                        enteringState = true;
                        actionPressed = false;
                    } else
                    if(frameCounter == 6)
                    {
                        gameState = 4;
                        enteringState = true;
                        actionPressed = false;
                    } else
                    if(frameCounter == 7)
                    {
                        gameState = 107;
                        actionPressed = false;
                        exitDialog.open();
                    }
                    stateTimer++;
                }
                animFrame = (animFrame + 1) % 48;
                break;
            }

            // Options (state 3): row 0 toggles sound and stops the music when it turns off; row 1
            // saves and returns to the title.
            case 3: // '\003'
            {
                if(enteringState)
                {
                    frameCounter = 0;
                    enteringState = false;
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
                // soundOn toggles between 0 and 1 here. The source row is 13 * (1 - soundOn): row 0
                // when 1, row 13 when 0.
                drawSpriteUnclipped(3, 161, 94, 16, 13, 0, 13 * (1 - soundOn));
                drawSpriteUnclipped(3, 62, 110, 32, 13, 48, 13);
                if(actionPressed)
                {
                    if(frameCounter == 0)
                    {
                        soundOn = (soundOn + 1) % 2;
                        if(soundOn == 0)
                        {
                            tickMusic();
                            jingleDone = true;
                        }
                    } else
                    {
                        gameState = 2;
                        enteringState = true;
                        images[11] = null;
                        byte dat[];
                        // Saved layout as read back in state 0. Example: soundOn 0, difficulty 1,
                        // startLives 6, autoKnife true packs to 0x01060100. Each shifted byte is
                        // masked so sign extension of a negative byte cannot spill into higher
                        // bytes.
                        dat = new byte[4];
                        dat[0] = (byte)soundOn;
                        dat[1] = (byte)difficulty;
                        dat[2] = (byte)startLives;
                        dat[3] = (byte)(autoKnife ? 1 : 0);
                        // the four settings bytes are packed into one record value
                        accessIntRecord(false, "RUSH1", dat[0] & 0xff | dat[1] << 8 & 0xff00 | dat[2] << 16 & 0xff0000 | dat[3] << 24 & 0xff000000, 4, 4);
                    }
                    actionPressed = false;
                }
                animFrame = (animFrame + 1) % 48;
                break;
            }

            // Help (state 4): image 2 is drawn at y stateTimer, which runs from 0 down to
            // screenHeight minus the image height in 2 px steps. Example: a 400 px image on a 320
            // px screen stops at -80.
            case 4: // '\004'
                if(enteringState)
                {
                    stateTimer = 0;
                    frameCounter = 0;
                    enteringState = false;
                }
                keysNow = keysHeld;
                if(images[2] == null)
                    loadSprite(2, frameCounter == 0 ? 0 : 22);
                screenGraphics.drawImage(images[2], offsetX + 0, offsetY + stateTimer, 20);
                // Down (DOWN or key 8) scrolls further only while up is not held; otherwise up
                // scrolls back toward 0.
                if((keysNow & 4096) == 0 && (keysNow & 4) == 0 || (keysNow & 32768) != 0 || (keysNow & 256) != 0)
                {
                    if(((keysNow & 32768) != 0 || (keysNow & 256) != 0) && (keysNow & 4096) == 0 && (keysNow & 4) == 0 && stateTimer > screenHeight - images[2].getHeight())
                        stateTimer -= 2;
                } else
                if(stateTimer < 0)
                    stateTimer += 2;
                // Right or 6 on page 0, or left or 4 on page 1, switches pages and frees image 2
                // so it reloads as entry 2 or 24.
                if(frameCounter == 0 && ((keysNow & 16384) != 0 || (keysNow & 0x40) != 0) || frameCounter == 1 && ((keysNow & 8192) != 0 || (keysNow & 0x10) != 0))
                {
                    frameCounter = frameCounter != 0 ? 0 : 1;
                    images[2] = null;
                    System.gc();
                    stateTimer = 0;
                }
                if(actionPressed)
                {
                    gameState = 2;
                    enteringState = true;
                    actionPressed = false;
                    images[2] = null;
                    System.gc();
                }
                break;

            // Intro (state 5): queues track 4, loads images 4-7 and spawns a type-0 sprite, whose
            // type-1 drop later sets state 8. Text lines appear by widening a clip 15 px a frame.
            case 5: // '\005'
                if(enteringState)
                {
                    setPendingTrack(4);
                    for(int i = 4; i <= 7; i++)
                        loadSprite(i, 0);

                    // The sprite pool is 60 slots of 8 ints (480 in spritePool). Every slot gets
                    // -1 in field 6, and spriteCount, firstSprite and lastSprite are reset to 0, -1, -1
                    // together, the same as on stage load.
                    for(int i = 0; i < 60; i++)
                        spritePool[i * 8 + 6] = -1;

                    spriteCount = 0;
                    firstSprite = -1;
                    lastSprite = -1;
                    addSprite(0, 332, 24, 0, 0, 0);
                    scrollX = 0;
                    stateTimer = 0;
                    enteringState = false;
                }
                screenGraphics.drawImage(images[4], offsetX + 0, offsetY + 0, 20);
                // From frame 70 the first line widens over 5 frames, the second from 75 and the
                // third from 85; from 89 all three are whole.
                if(stateTimer >= 70 && stateTimer < 75)
                {
                    drawSpriteUnclipped(6, 36, 39, 15 + (stateTimer - 70) * 15, 15, 0, 0);
                } else
                if(stateTimer >= 75 && stateTimer < 85)
                {
                    drawSpriteUnclipped(6, 36, 39, 75, 15, 0, 0);
                    drawSpriteUnclipped(6, 66, 59, 15 + (stateTimer - 70 - 5) * 15, 15, 75, 0);
                } else
                if(stateTimer >= 85 && stateTimer < 89)
                {
                    drawSpriteUnclipped(6, 36, 39, 75, 15, 0, 0);
                    drawSpriteUnclipped(6, 66, 59, 150, 15, 75, 0);
                    drawSpriteUnclipped(6, 95, 132, 15 + (stateTimer - 70 - 15) * 15, 15, 225, 0);
                } else
                if(stateTimer >= 89)
                {
                    drawSpriteUnclipped(6, 36, 39, 75, 15, 0, 0);
                    drawSpriteUnclipped(6, 66, 59, 150, 15, 75, 0);
                    drawSpriteUnclipped(6, 95, 132, 60, 15, 225, 0);
                }
                processSprites();
                stateTimer++;
                animFrame = (animFrame + 1) % 48;
                break;

            // State 6 covers both the stage-end screen, entered with enteringState, and a lost
            // life, entered from state 9 with playerState 6 and no setup.
            case 6: // '\006'
                if(enteringState)
                {
                    for(int i = 12; i <= 13; i++)
                        images[i] = null;

                    mapRenderer = null;
                    System.gc();
                    // After stage 5 the game gains achieved[0], and achieved[5] if no revive was
                    // bought (bombTimer 0), then plays the ending with a type-4 sprite. Other
                    // stages load image 8 and send a type-2 walker along the end path.
                    if(stageIndex == 5)
                    {
                        images[7] = null;
                        System.gc();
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
                    stateTimer = 0;
                    frameCounter = 0;
                    enteringState = false;
                }
                // The player died: with lives left the view winds back after 10 frames and play
                // resumes in the same stage; otherwise a game-over text is shown.
                if(playerState == 6)
                {
                    if(livesLeft < 0)
                    {
                        drawSpriteUnclipped(10, 83, 113, 64, 13, 64, 0);
                        // With livesLeft below 0 the screen returns to the title once jingleDone is set,
                        // or after 150 frames.
                        if(jingleDone || stateTimer > 150)
                        {
                            gameState = 2;
                            enteringState = true;
                            mapRenderer = null;
                        }
                    } else
                    if(stateTimer > 10)
                    {
                        // scroll back up to 832 pixels and rewind the enemy table accordingly
                        for(int i = scrollX; scrollX > i - 832 && scrollX >= 0;)
                        {
                            // Entries at or beyond scrollX + 320 are stepped back so they spawn
                            // again; 832 px is 52 columns of 16 px.
                            for(; spawnIndex > 0 && enemyTable[spawnIndex * 4] >= scrollX + 320; spawnIndex--);
                            scrollX -= 16;
                            if(scrollX < 0)
                            {
                                scrollX = 0;
                                break;
                            }
                        }

                        playerState = 0;
                        bossStage = -1;
                        stateTimer = 0;
                        frameCounter = 0;
                        firstPlayFrame = true;
                        deathTimer = 0;
                        spawnTimer = 1;
                        // This increment balances the spawnIndex-- done in state 9 just before the
                        // switch to state 6 on a lost life.
                        spawnIndex++;
                        gameState = 9;
                        if(mapRenderer != null)
                            mapRenderer.needsRedraw = true;
                        // The stage's loop track resumes, not its opening track.
                        setPendingTrack(stageLoopTracks[stageIndex]);
                    }
                } else
                {
                    if(stageIndex == 5)
                    {
                        images[7] = null;
                        // Stage 5 ending: a coloured band over image 9 while the type-4 sprite
                        // runs. Once it sets frameCounter to 1, two text lines are drawn in, and
                        // frame 41 moves on.
                        fillColorRect(0, 0, 240, 64, 219, 43, 0);
                        drawSprite(9, 0, 64, 240, 176, 16, 0);
                        if(frameCounter == 1)
                        {
                            if(stateTimer >= 5 && stateTimer < 16)
                            {
                                drawSpriteUnclipped(6, 44, 33, 15 + (stateTimer - 5) * 15, 15, 0, 30);
                            } else
                            if(stateTimer >= 16 && stateTimer < 26)
                            {
                                drawSpriteUnclipped(6, 44, 33, 165, 15, 0, 30);
                                drawSpriteUnclipped(6, 49, 52, 15 + (stateTimer - 5 - 11) * 15, 15, 165, 30);
                            } else
                            if(stateTimer >= 17)
                            {
                                drawSpriteUnclipped(6, 44, 33, 165, 15, 0, 30);
                                drawSpriteUnclipped(6, 49, 52, 150, 15, 165, 30);
                            }
                            if(stateTimer >= 41)
                            {
                                // After the last stage stageIndex wraps to 0 and clearCount grows,
                                // which shortens the spawnTimer cycle on the next round. livesLeft gains
                                // 1, capped at 99.
                                gameState = 8;
                                enteringState = true;
                                takeLife = false;
                                livesLeft++;
                                if(livesLeft > 99)
                                    livesLeft = 99;
                                stageIndex = (stageIndex + 1) % 6;
                                clearCount++;
                                applySpriteEvent(0);
                            }
                        }
                    } else
                    {
                        // Other stages: a result screen with lives, bombs, score and high score,
                        // and a title drawn in over frames 20 to 44 (20 to 32 for all but stage
                        // 4); the type-2 walker moves to state 8 when done.
                        drawSprite(8, 0, 96, 240, 144, 0, 16);
                        drawSprite(8, 48, 80, 16, 16, 16 + animFrame / 2 % 3 * 16, 0);
                        drawSpriteUnclipped(11, 22, 9, 7, 7, 119, 0);
                        drawSpriteUnclipped(11, 31, 9, 7, 7, 112, 0);
                        drawNumber(livesLeft, 40, 9, 2);
                        drawSpriteUnclipped(11, 181, 9, 21, 7, 84, 0);
                        drawSpriteUnclipped(11, 203, 9, 7, 7, 105, 0);
                        drawNumber(bombs, 211, 9, 1);
                        drawNumber(score, 9, 20, 8);
                        drawSpriteUnclipped(11, 160, 20, 14, 7, 70, 0);
                        drawNumber(hiScore, 178, 20, 8);
                        if(stageIndex == 4)
                        {
                            if(stateTimer >= 20 && stateTimer < 24)
                            {
                                drawSpriteUnclipped(6, 93, 33, 15 + (stateTimer - 20) * 15, 15, 0, 15);
                            } else
                            if(stateTimer >= 24 && stateTimer < 37)
                            {
                                drawSpriteUnclipped(6, 93, 33, 60, 15, 0, 15);
                                drawSpriteUnclipped(6, 37, 51, 15 + (stateTimer - 20 - 4) * 15, 15, 60, 15);
                                if(stateTimer >= 25)
                                    drawSpriteUnclipped(6, 52, 51, 15, 15, 285 + stageIndex * 15, 0);
                            } else
                            if(stateTimer >= 37 && stateTimer < 44)
                            {
                                drawSpriteUnclipped(6, 93, 33, 60, 15, 0, 15);
                                drawSpriteUnclipped(6, 37, 51, 195, 15, 60, 15);
                                drawSpriteUnclipped(6, 52, 51, 15, 15, 285 + stageIndex * 15, 0);
                                drawSpriteUnclipped(6, 77, 69, 15 + (stateTimer - 20 - 17) * 15, 15, 255, 15);
                            } else
                            if(stateTimer >= 44)
                            {
                                drawSpriteUnclipped(6, 93, 33, 60, 15, 0, 15);
                                drawSpriteUnclipped(6, 37, 51, 195, 15, 60, 15);
                                drawSpriteUnclipped(6, 52, 51, 15, 15, 285 + stageIndex * 15, 0);
                                drawSpriteUnclipped(6, 77, 69, 105, 15, 255, 15);
                            }
                        } else
                        if(stateTimer >= 20 && stateTimer < 24)
                        {
                            drawSpriteUnclipped(6, 93, 33, 15 + (stateTimer - 20) * 15, 15, 0, 15);
                        } else
                        if(stateTimer >= 24 && stateTimer < 32)
                        {
                            drawSpriteUnclipped(6, 93, 33, 60, 15, 0, 15);
                            drawSpriteUnclipped(6, 65, 51, 15 + (stateTimer - 20 - 4) * 15, 15, 60, 15);
                            if(stateTimer >= 25)
                                drawSpriteUnclipped(6, 80, 51, 15, 15, 285 + stageIndex * 15, 0);
                        } else
                        if(stateTimer >= 32)
                        {
                            drawSpriteUnclipped(6, 93, 33, 60, 15, 0, 15);
                            drawSpriteUnclipped(6, 65, 51, 120, 15, 60, 15);
                            drawSpriteUnclipped(6, 80, 51, 15, 15, 285 + stageIndex * 15, 0);
                        }
                    }
                    processSprites();
                    animFrame = (animFrame + 1) % 48;
                }
                stateTimer++;
                break;

            // Pause menu (state 7): four rows with the cursor colour advancing each frame;
            // keyPressed acts on the rows, and pauseToggle resumes.
            case 7: // '\007'
            {
                if(images[1] == null)
                    images[1] = cursorImage;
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
                fillColorRectUnclipped(47, 80 + 19 * frameCounter + 1, 29, 10, red, green, blue);
                drawSpriteUnclipped(1, 47, 80 + 19 * frameCounter + 1, 29, 10, 0, 0);
                drawShadowText("\u7ee7\u7eed\u6e38\u620f", 80, 80, 0);
                drawShadowText("QQ\u8054\u7f51\u793e\u533a", 80, 99, 0);
                drawShadowText("\u56de\u5230\u4e3b\u83dc\u5355", 80, 118, 0);
                drawShadowText("\u58f0\u97f3", 80, 137, 0);
                drawShadowText(soundOn > 0 ? "\u5f00" : "\u5173", 80 + charWidth * 3, 137, 0);
                drawSoftKeys("\u786e\u5b9a", "\u8fd4\u56de");
                if(pauseToggle)
                {
                    // Resuming maps the boss tracks: 7 or 12 resumes as 12, 8 or 13 as 13. Any
                    // other track resumes the stage's stageLoopTracks entry.
                    setPendingTrack(currentTrack != 7 && currentTrack != 12 ? currentTrack != 8 && currentTrack != 13 ? (int)stageLoopTracks[stageIndex] : 13 : 12);
                    gameState = 9;
                    paused = false;
                    pauseToggle = false;
                    keysHeld = 0;
                    frameCounter = 0;
                }
                break;
            }

            // Stage load (state 8). Setup frees images 0-5 and 8-9, reads the three stage tables
            // from data.bin in order, loads images 6, 7, 10, 11 and the stage pair 12-13, and
            // resets the player, effect, sprite pool and timers.
            case 8: // '\b'
                if(enteringState)
                {
                    try
                    {
                        for(int i = 0; i <= 5; i++)
                            images[i] = null;

                        for(int i = 8; i <= 9; i++)
                            images[i] = null;

                        levelData = null;
                        tileCodes = null;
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

                        // Images 12 and 13 come from entries 12 + 2 * stageIndex and 13 + 2 *
                        // stageIndex.
                        for(int i = 12; i <= 13; i++)
                            loadSprite(i, stageIndex * 2);

                    }
                    catch(Exception e) { }
                    playerState = 0;
                    bossStage = -1;
                    stateTimer = 0;
                    frameCounter = 0;
                    firstPlayFrame = true;
                    scrollX = 0;
                    spawnIndex = 0;
                    resetPlayer();
                    effectCount = 0;
                    for(int i = 0; i < 1; i++)
                        effects[0] = 0;

                    for(int i = 0; i < 60; i++)
                        spritePool[i * 8 + 6] = -1;

                    spriteCount = 0;
                    firstSprite = -1;
                    lastSprite = -1;
                    spawnTimer = 0;
                    // The spawn period shrinks by 8 for every two stages cleared, from 128 down to
                    // 64. Example: clearCount 5 gives 128 - 16 = 112.
                    spawnPeriod = 128 - clearCount / 2 * 8;
                    if(spawnPeriod < 64)
                        spawnPeriod = 64;
                    stageCleared = false;
                    deathTimer = 0;
                    setPendingTrack(stageTracks[stageIndex]);
                    animFrame = 0;
                    actionPressed = false;
                    weaponPressed = false;
                    pauseToggle = false;
                    paused = false;
                    enteringState = false;
                }
                // State 8 always hands over to state 9 in the same frame. Its setup runs only when
                // enteringState is set.
                gameState = 9;
                if(mapRenderer != null)
                    mapRenderer.needsRedraw = true;
                adShown = false;
                hintX = screenWidth;
                break;

            // Play (state 9): input, player movement, HUD and map, the stage-end and boss scripts,
            // sprites and spawns, player drawing, timers, then the progress bar.
            case 9: // '\t'
            {
                // firstPlayFrame marks the first frame of play. It drops any input latched before the
                // stage started.
                if(firstPlayFrame)
                {
                    keysHeld = 0;
                    pauseToggle = false;
                    jumpPressed = false;
                    weaponPressed = false;
                    actionPressed = false;
                    walking = false;
                    firstPlayFrame = false;
                }
                // fold the raw key bits into direction bits: 1 left, 2 up, 4 right, 8 down, 16 fire
                dirMask = 0;
                keysNow = keysHeld;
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
                // raise actionPressed or weaponPressed below.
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
                    weaponPressed = true;
                // Opposite directions cancel: up with down clears both, as does left with right.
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
                // Falling (state 2) lands on code 1 at a tile boundary and catches code 2
                // (climbing); otherwise it drops 8 px and drifts 4 px by facing.
                if(playerState == 2)
                {
                    int t;
                    if((t = getTileAt(scrollX - scrollX % 8 + playerX, playerY, 1)) == 1)
                        playerState = 0;
                    else
                    if(t == 2)
                        playerState = 4;
                    else
                    {
                        playerY += 8;
                        // Moving right, the player walks until the middle of the screen, then the
                        // view scrolls until scrollLimit, then the player walks on to 16 px from
                        // the right edge. Moving left only moves the player, down to x 16;
                        // movement never scrolls the view back.
                        if(facing == 1)
                        {
                            if(playerX > 16)
                                playerX -= 4;
                        } else
                        if(playerX < screenWidth / 2)
                            playerX += 4;
                        else
                        if(scrollX < scrollLimit)
                        {
                            scrollX += 4;
                            if(scrollX > scrollLimit)
                                scrollX = scrollLimit;
                        } else
                        if(playerX < screenWidth - 16)
                            playerX += 4;
                    }
                } else
                if(playerState == 3)
                {
                    // A jump grabs code 2 unless it is at the top of its run.
                    if(getTileAt(scrollX - scrollX % 8 + playerX, playerY, 1) == 2 && getTileAt(scrollX - scrollX % 8 + playerX, playerY, 4) != 0)
                        playerState = 4;
                    else
                    {
                        // Jump arc: playerTimer starts at 1 and rises 4 px on ticks 1 to 6 (24 px
                        // in all), hovers on ticks 7 and 8, then drops 8 px a frame until the tile
                        // below stops it.
                        if(playerTimer <= 8)
                        {
                            if(playerTimer < 7)
                                playerY -= 4;
                            playerTimer++;
                        } else
                        if(getTileAt(scrollX - scrollX % 8 + playerX, playerY, 1) != 1 && getTileAt(scrollX - scrollX % 8 + playerX, playerY, 4) != 0)
                            playerY += 8;
                        else
                            playerState = 0;
                        if(walking && playerState == 3)
                        {
                            if(facing == 1)
                            {
                                if(playerX > 16)
                                    playerX -= 4;
                            } else
                            if(playerX < screenWidth / 2)
                                playerX += 4;
                            else
                            if(scrollX < scrollLimit)
                            {
                                scrollX += 4;
                                if(scrollX > scrollLimit)
                                    scrollX = scrollLimit;
                            } else
                            if(playerX < screenWidth - 16)
                                playerX += 4;
                        }
                    }
                } else
                if(playerState == 5)
                {
                    // Knocked out (state 5), the player keeps drifting if walking was set, and
                    // playerTimer 1 queues track 1.
                    if(walking)
                        if(facing == 1)
                        {
                            if(playerX > 16)
                                playerX -= 4;
                        } else
                        if(playerX < screenWidth / 2)
                            playerX += 4;
                        else
                        if(scrollX < scrollLimit)
                        {
                            scrollX += 4;
                            if(scrollX > scrollLimit)
                                scrollX = scrollLimit;
                        } else
                        if(playerX < screenWidth - 16)
                            playerX += 4;
                    if(playerTimer == 1)
                    {
                        setPendingTrack(1);
                        pauseToggle = false;
                    }
                    // Falling-off arc: up 8 px while playerTimer is 1 or 2, then down 8 px a frame
                    // until y reaches 224, where playerState becomes 6 with playerTimer reset to 1.
                    if(playerTimer <= 4)
                    {
                        if(playerTimer < 3)
                            playerY -= 8;
                        playerTimer++;
                    } else
                    if(playerY >= 224)
                    {
                        playerState = 6;
                        playerTimer = 1;
                    } else
                    {
                        playerY += 8;
                    }
                } else
                if(playerState == 6)
                {
                    playerTimer++;
                    // A lost life waits more than 10 frames and for jingleDone. livesLeft 0 opens the
                    // cursorPlayer screen in mode 1 (state 101); any other value returns to state
                    // 6 with the player reset.
                    if(playerTimer > 10 && jingleDone)
                    {
                        gameState = 6;
                        if(livesLeft == 0)
                        {
                            playerState = 0;
                            cursorPlayer.startPayment(1);
                            gameState = 101;
                            break;
                        }
                        stateTimer = 0;
                        spawnIndex--;
                        applySpriteEvent(0);
                        takeLife = true;
                        resetPlayer();
                        break;
                    }
                }
                // walking carries sideways motion into the jump (3) and fall (5) states. Every other
                // state clears it each frame.
                if(playerState != 5 && playerState != 3)
                    walking = false;
                boolean bjumped = false;
                if(playerState < 5 && !stageCleared)
                {
                    // A knife press works standing, crouching or in the air when attackPhase is 0
                    // or 4; it sets phase 1 with effectTimer 4.
                    if(actionPressed && playerState < 4 && attackPhase % 4 == 0)
                    {
                        attackPhase = 1;
                        effectTimer = 4;
                    }
                    // A weapon press needs weaponReady (no effect in flight) and phase 0. The
                    // phase becomes 2 + weaponType, which updateEnemies reads to fire.
                    if(weaponPressed && weaponReady && playerState < 4 && attackPhase == 0 && weaponType > -1)
                    {
                        attackPhase = 2 + weaponType;
                        weaponReady = false;
                    }
                    actionPressed = false;
                    weaponPressed = false;
                    // Crouching lasts only while down is held; each frame starts standing again.
                    if(playerState == 1)
                        playerState = 0;
                    if((dirMask & 1) != 0)
                    {
                        facing = 1;
                        // Walking needs standing, no attack in progress and down not held;
                        // stepping onto no floor (code 0) starts a fall.
                        if(playerState == 0 && attackPhase % 4 == 0 && (dirMask & 8) == 0)
                        {
                            walking = true;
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
                            walking = true;
                            if(getTileAt(scrollX - scrollX % 8 + playerX, playerY, 0) == 0)
                                playerState = 2;
                            if(playerX < screenWidth / 2)
                                playerX += 4;
                            else
                            if(scrollX < scrollLimit)
                            {
                                scrollX += 4;
                                if(scrollX > scrollLimit)
                                    scrollX = scrollLimit;
                            } else
                            if(playerX < screenWidth - 16)
                                playerX += 4;
                        }
                    }
                    // Down while standing climbs down onto code 2 below (bjumped) or else
                    // crouches. While climbing, down steps 4 px until code 1 is reached.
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
                        // Up while standing starts climbing onto code 2 above; while climbing, up
                        // steps 4 px until mode 4 finds the top.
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
                    // A jump starts from standing unless on a code-2 tile other than the top of
                    // its run; playerTimer 1 begins the arc.
                    if(jumpPressed && playerState == 0 && (getTileAt(scrollX - scrollX % 8 + playerX, playerY, 0) != 2 || getTileAt(scrollX - scrollX % 8 + playerX, playerY, 4) == 0))
                    {
                        playerState = 3;
                        playerTimer = 1;
                    }
                    jumpPressed = false;
                }
                // The HUD and map stay drawn until the stage-end count passes 24, or 74 in stage
                // 5.
                if(!stageCleared || deathTimer <= 24 + stageIndex / 5 * 50)
                {
                    // HUD rows move into the top margin: with offsetY 30, scoreY is 9 - 20 = -11,
                    // so the row draws at screen y 19 instead of 39.
                    int scoreY = 9 - offsetY * 2 / 3;
                    int hiY = 20 - offsetY / 3;
                    drawSpriteUnclipped(11, 22, scoreY, 7, 7, 119, 0);
                    drawSpriteUnclipped(11, 31, scoreY, 7, 7, 112, 0);
                    drawNumber(livesLeft, 40, scoreY, 2);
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
                        // The fill width is 70 * health / 6 over a 70 px frame (drawRect width
                        // 69). health 5 gives 58 px; 6 fills it.
                        fillRectAt(0xff0000, 86, scoreY - 1, (70 * health) / 6, 9);
                        drawRectAt(0xffffff, 86, scoreY - 1, 69, 8);
                    }
                    if(mapRenderer == null)
                    {
                        // The renderer is built on the first play frame after a stage load, with
                        // levelData.length / 15 and 15 as its dimensions.
                        int mapH = levelData.length / 15;
                        mapRenderer = new TileMapRenderer(bufferGraphics, buffer, 12, images, mapH, 15, levelData);
                        mapRenderer.needsRedraw = true;
                    }
                    mapRenderer.scrollTo(scrollX, 32);
                    mapRenderer.paintWrapped(screenGraphics, 0, offsetY + 32);
                }
                if(stageCleared)
                {
                    // Stage end: the first frame drops any pause request and, in stage 5, queues
                    // track 5 and clears the sprites. Later frames move to state 6 once the count
                    // is reached, or jingleDone in stage 5, skipping count 23.
                    if(deathTimer == 0)
                    {
                        pauseToggle = false;
                        if(stageIndex == 5)
                        {
                            setPendingTrack(5);
                            applySpriteEvent(0);
                        }
                    } else
                    if(deathTimer != 23 && (deathTimer >= 24 + stageIndex / 5 * 50 || jingleDone && stageIndex == 5) && playerState < 5)
                    {
                        gameState = 6;
                        enteringState = true;
                        applySpriteEvent(0);
                    }
                    // In stage 5, type-7 bursts appear at set counts up the right side of the
                    // view.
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
                // Sprites move before new ones spawn; table spawns, the effect update and map
                // spawns follow in that order.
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
                    // Standing frames: carrying weapon 0 uses a 32 px cell, the knife (phase 1)
                    // shows its pose only while effectTimer is below 5, and weapon-2 poses use 24
                    // px cells. Walking steps through 2 or 3 frames.
                    if(attackPhase == 0 && weaponType == 0)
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
                            drawDx = -8 + (1 - facing * 2) * 5;
                        }
                    } else
                    if(attackPhase == 2)
                    {
                        cellW = 32;
                        srcY = 64;
                        drawDx = -8;
                    } else
                    if(attackPhase == 4 || attackPhase == 0 && weaponType == 2)
                    {
                        cellW = 24;
                        srcX = 112;
                        drawDx = -4;
                    }
                    if(walking)
                        if(weaponType == 0)
                            srcX += animFrame % 2 * cellW;
                        else
                        if(weaponType == 2)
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
                    if(attackPhase == 0 && weaponType == 0)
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
                            drawDx = -8 - facing * 8;
                        }
                    } else
                    if(attackPhase == 4 || attackPhase == 0 && weaponType == 2)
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
                    if(weaponType == 0)
                    {
                        cellW = 32;
                        srcX = 48;
                        srcY = 64;
                        drawDx = -8;
                    } else
                    if(attackPhase == 4 || attackPhase == 0 && weaponType == 2)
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
                    if(playerTimer <= 5)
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
                // Facing left takes the row below; climbing frames have no left row.
                if(facing == 1 && !bjumped)
                    srcY += cellH;
                // While protectTimer is below 180 or invincibleTimer below 360, the frame source jumps every
                // other frame (1 - animFrame % 2), so the sprite alternates between two cells.
                // Both counters stop at their caps, and once both are capped purchased[3] is
                // cleared.
                if(protectTimer < 180 || invincibleTimer < 360)
                    if(weaponType == 0 && attackPhase != 1)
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
                    if(weaponType == 2 && attackPhase != 1)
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
                if(!stageCleared || deathTimer <= 24 + stageIndex / 5 * 50)
                    drawSprite(7, playerX - 8 + drawDx, playerY - 31 + drawDy, cellW, cellH, srcX, srcY);
                // With weaponType 2, weaponTimer counts up one per frame while the player is alive. At
                // 260, or 520 when purchased[1] is set, the weapon is dropped: weaponType
                // becomes -1 and attackPhase 0.
                if(weaponType == 2 && playerState < 5)
                {
                    if(purchased[1])
                    {
                        if(weaponTimer < 520)
                            weaponTimer++;
                        else
                        {
                            attackPhase = 0;
                            weaponType = -1;
                            weaponTimer = 520;
                        }
                    } else
                    if(weaponTimer < 260)
                        weaponTimer++;
                    else
                    {
                        attackPhase = 0;
                        weaponType = -1;
                        weaponTimer = 260;
                    }
                }
                // Timed attack phases 1 to 3 end when effectTimer passes 5. A press sets phase 1
                // with effectTimer 4, so its pose (drawn only while effectTimer < 5) shows for
                // exactly one frame and the phase ends on the next. Phase 4 is left out here and
                // persists until the weaponTimer check ends it.
                if(attackPhase > 0 && attackPhase < 4)
                    if(effectTimer < 5)
                        effectTimer++;
                    else
                    {
                        attackPhase = weaponType != 2 ? 0 : 4;
                        effectTimer = 0;
                    }
                // Both timers count up to their caps, and below its cap each one keeps the player
                // protected.
                if(protectTimer >= 180 && invincibleTimer >= 360)
                {
                    if(purchased[3])
                        purchased[3] = false;
                } else
                {
                    if(protectTimer < 180)
                        protectTimer++;
                    if(invincibleTimer < 360)
                        invincibleTimer++;
                }
                if(delayTimer > 0)
                    delayTimer--;
                // Score is capped at 99999900, the largest multiple of 100 that fits 8 digits.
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
                // 0): track 8 in stage 5, 7 otherwise. stateTimer is reset so the scripts below
                // can wait for it to reach 14, 6, 10 or 3.
                if(scrollX == scrollLimit && bossStage == -1 && playerState < 5)
                {
                    setPendingTrack(stageIndex == 5 ? 8 : 7);
                    bossStage = 0;
                    stateTimer = 0;
                    // drop the sprites that have already scrolled off the left edge
                    int node = firstSprite;
                    int count = spriteCount;
                    for(int i = 0; i < count; i++)
                    {
                        if(spritePool[node * 8 + 1] - scrollX <= -16)
                            removeSprite(node);
                        if((node = spritePool[8 * node + 7]) == -1)
                            node = nextAfterRemoved;
                    }

                }
                // deathTimer counts the frames of the boss phase; the scripts below compare it
                // with fixed values.
                if(bossStage >= 0 && !stageCleared)
                    deathTimer++;
                // 40 frames into the boss phase, with fewer than 2 continues recorded and
                // continueCount 0, the continue offer (payment row 0) opens and play pauses.
                // resetPlayer restores continueCount 0 for each life and stage.
                if(deathTimer > 40 && continues < 2 && continueCount == 0)
                {
                    continueCount++;
                    tickMusic();
                    paused = true;
                    frameCounter = 0;
                    pauseToggle = false;
                    cursorPlayer.startPayment(0);
                    gameState = 101;
                    break;
                }
                // Each stage script spawns on fixed deathTimer frames. It then waits for
                // stateTimer to reach a count, resets deathTimer, and 20 frames later (30 in
                // stage 2) sets stageCleared with deathTimer back at 0 for the ending sequence.
                if(stageIndex == 0)
                {
                    // Stage 0: three waves at frames 40, 120 and 200, and the boss phase ends
                    // after 14 counted kills.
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
                    if(bossStage == 3 && stateTimer == 14)
                    {
                        bossStage = 4;
                        deathTimer = 0;
                    } else
                    if(bossStage == 4 && deathTimer >= 20)
                    {
                        bossStage = 5;
                        stageCleared = true;
                        deathTimer = 0;
                    }
                } else
                if(stageIndex == 1)
                {
                    // Stage 1: type-17 flyers and walkers at frames 20 to 80, ending after 6
                    // kills.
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
                    if(bossStage == 4 && stateTimer == 6)
                    {
                        bossStage = 5;
                        deathTimer = 0;
                    } else
                    if(bossStage == 5 && deathTimer >= 20)
                    {
                        bossStage = 6;
                        stageCleared = true;
                        deathTimer = 0;
                    }
                } else
                if(stageIndex == 2)
                {
                    // Stage 2: type-18 runners every 20 or 30 frames through frame 680, from 3504
                    // moving left (facing 1) or 3232 moving right (facing 0), then a 30-frame
                    // wait.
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
                        stageCleared = true;
                        deathTimer = 0;
                    }
                } else
                if(stageIndex == 3)
                {
                    // Stage 3: type-22 pacers at 60, 100 and 140 and walkers up to 280, ending
                    // after 10 kills.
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
                    if(bossStage == 8 && stateTimer == 10)
                    {
                        bossStage = 9;
                        deathTimer = 0;
                    } else
                    if(bossStage == 9 && deathTimer >= 20)
                    {
                        bossStage = 10;
                        stageCleared = true;
                        deathTimer = 0;
                    }
                } else
                if(stageIndex == 4)
                {
                    // Stage 4: three type-21 drops at 60, 80 and 100, ending after 3 kills.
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
                    if(bossStage == 3 && stateTimer == 3)
                    {
                        bossStage = 4;
                        deathTimer = 0;
                    } else
                    if(bossStage == 4 && deathTimer >= 20)
                    {
                        bossStage = 5;
                        stageCleared = true;
                        deathTimer = 0;
                    }
                } else
                if(stageIndex == 5)
                {
                    // Stage 5: the type-25 target appears at once; from frame 60, enemy waves come
                    // every 120 frames until it is destroyed.
                    if(bossStage == 0)
                    {
                        bossStage = 1;
                        addSprite(25, 5056, 224, 0, 0, 0);
                    } else
                    if(bossStage == 1 && !stageCleared && deathTimer == 60)
                    {
                        bossStage = 2;
                        deathTimer = 0;
                        // enemySpawnTable holds triples (x, type, param). Each wave spawns 7 -
                        // stateTimer of them, and none once stateTimer reaches 7. The last
                        // argument is 40 for type 14 and 0 for types 12 and 13. Example: entry 0
                        // gives addSprite(14, 5128, 224, 0, 0, 40).
                        for(int i = 0; i < 7 - stateTimer; i++)
                            addSprite(enemySpawnTable[3 * i + 1], enemySpawnTable[3 * i + 0], 224, enemySpawnTable[3 * i + 2], 0, (enemySpawnTable[3 * i + 1] / 14) * 40);

                    } else
                    if(bossStage == 2 && !stageCleared && deathTimer % 120 == 0)
                    {
                        for(int i = 0; i < 7 - stateTimer; i++)
                            addSprite(enemySpawnTable[3 * i + 1], enemySpawnTable[3 * i + 0], 224, enemySpawnTable[3 * i + 2], 0, (enemySpawnTable[3 * i + 1] / 14) * 40);

                    }
                    // frameCounter 2 comes from a type-0 effect hitting the target through
                    // checkEffectHits mode 2.
                    if(frameCounter == 2 && !stageCleared)
                    {
                        applySpriteEvent(2);
                        frameCounter = 0;
                    }
                }
                // spawnTimer cycles 0 to spawnPeriod - 1. spawnPeriod is kept at 64 or more when the stage
                // loads, so the modulus is never zero.
                spawnTimer = (spawnTimer + 1) % spawnPeriod;
                animFrame = (animFrame + 1) % 48;
                if(pauseToggle)
                {
                    tickMusic();
                    gameState = 7;
                    paused = true;
                    frameCounter = 0;
                    pauseToggle = false;
                }
                // The progress bar below the area is drawn only when the bottom margin has room
                // for the marker and a font line.
                boolean showBar = true;
                int height = hudImage.getHeight();
                if(offsetY < (height < 18 ? 18 : height) + font.getHeight())
                    showBar = false;
                if(gameState == 9)
                {
                    if(showBar)
                    {
                        // stage progress bar below the play field
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        int barW = screenWidth - 2 - bossIcon.getWidth() - 2;
                        int barY = offsetY + 240 + height / 2 - 2;
                        screenGraphics.setColor(4868682);
                        screenGraphics.fillRect(2, barY, barW, 4);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(3, barY + 1, barW - 2, 2);
                        // The marker moves over the bar in proportion to scrollX / scrollLimit.
                        // Example: barW 220, marker width 12, halfway through gives 104.
                        // scrollLimit must be non-zero here, or the division throws and the outer
                        // catch ends the frame.
                        int markX = (barW - hudImage.getWidth()) * scrollX / scrollLimit;
                        screenGraphics.setColor(16316416);
                        screenGraphics.fillRect(3, barY + 1, markX - 2, 2);
                        screenGraphics.drawImage(hudImage, markX, barY - hudImage.getHeight() / 2 + 2, 0);
                        screenGraphics.drawImage(bossIcon, screenWidth - 2, barY - bossIcon.getHeight() / 2 + 2, 24);
                    }
                    if(paintState == gameState)
                        drawSoftKeys("\u83dc\u5355", "\u5546\u5e97");
                }
                break;
            }

            case 101: // 'e'
                cursorPlayer.paint();
                break;

            case 102: // 'f'
                drawLogo(screenGraphics);
                break;

            case 103: // 'g'
                cursorPlayer.paint();
                break;

            case 104: // 'h'
                rankingScreen.paint();
                break;

            case 106: // 'j'
                achievementScreen.show();
                break;

            case 107: // 'k'
                exitDialog.show();
                break;

            case 110: // 'n'
                drawMenu();
                break;

            default:
                break;
            }
            // A negative state ends painting, and nothing else is drawn.
            if(gameState < 0)
            {
                if((paintCount++ & 0xf) == 0)
                    System.gc();
                inPaint = false;
                System.out.println("exit");
                return;
            }
            screenGraphics.setColor(0, 0, 0);
            if(paintState == gameState)
            {
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                // Letterbox bars outside the 240 area are painted except in the listed full-screen
                // states; state 6 keeps its top and bottom margins.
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
            if(paintState == gameState)
            {
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                switch(gameState)
                {
                // The title shows only the left soft key.
                case 2: // '\002'
                    drawSoftKeys("\u786e\u5b9a", " ");
                    break;

                case 101: // 'e'
                    cursorPlayer.paintSoftKeys();
                    break;

                case 104: // 'h'
                    rankingScreen.paintSoftKeys();
                    break;

                case 106: // 'j'
                    achievementScreen.hide();
                    break;

                case 107: // 'k'
                    exitDialog.hide();
                    break;

                case 110: // 'n'
                    drawShopSoftKeys();
                    break;

                default:
                    break;
                }
            }
            // The shop hint scrolls from the right while a type-2 walker sets adShown each frame.
            if(adShown)
            {
                adShown = false;
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenGraphics.setColor(255, 255, 255);
                screenGraphics.drawString("\u5546\u5e97\u4e2d\u53ef\u4ee5\u8d2d\u4e70\u201c\u81ea\u52a8\u4f7f\u7528\u519b\u5200\u201d\uff0c\u201c\u53cc\u500d\u5f39\u836f\u201d\uff0c\u201c\u521d\u59cb9\u6761\u547d\u201d\uff0c\u201c30\u79d2\u65e0\u654c\u201d\u3002", hintX, screenHeight - 2, 36);
            }
            if(gameState == 9)
            {
                // achieved[1] needs all four collected flags: weapons 0, 1 and 2 fired and a
                // kind-2 pickup taken.
                if(!achieved[1] && collected[0] && collected[1] && collected[2] && collected[3])
                {
                    achieved[1] = true;
                    saveOwnedItems();
                }
                // One newly reached achievement is announced at a time. Its goal is added to
                // achievementPoints and both saves run before the banner opens.
                if(bannerAchievement == -1)
                {
                    for(int i = 0; i < 7; i++)
                        if(achieved[i] && !announced[i])
                        {
                            announced[i] = true;
                            bannerAchievement = i;
                            achievementPoints += achievementRewards[i];
                            saveAchievements();
                            saveProgress();
                            showAchievements = true;
                            break;
                        }

                } else
                {
                    // achievement banner: slides up, stays, slides back down
                    if(bannerFrame == 0)
                    {
                        bannerStep = -3;
                        bannerY = screenHeight + 3;
                    } else
                    if(bannerFrame > 0 && bannerFrame < 30)
                    {
                        bannerStep = -3;
                        bannerY += bannerStep;
                        if(bannerY <= screenHeight - 33)
                            bannerY = screenHeight - 33;
                    } else
                    if(bannerFrame < 30 || bannerFrame >= 60)
                    {
                        if(bannerFrame >= 60 && bannerFrame < 90)
                        {
                            bannerStep = 3;
                            bannerY += bannerStep;
                            if(bannerY > screenHeight + 3)
                                bannerY = screenHeight + 3;
                        } else
                        if(bannerFrame >= 90)
                        {
                            bannerFrame = -1;
                            bannerStep = -3;
                            bannerY = screenHeight + 3;
                            bannerAchievement = -1;
                        }
                    }
                    bannerFrame++;
                    if(bannerFrame > 0)
                    {
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        screenGraphics.drawImage(achievementImages[bannerAchievement], screenWidth - 150 >> 1, bannerY, 20);
                    }
                }
            }
            // restart the track if the player has not been running for a while
            if(gameState == 9 && soundOn > 0 && currentTrack > 0 && music != null)
            {
                // silentFrames counts paint frames spent not playing, and the 16th such frame
                // requests currentTrack again.
                silentFrames = music.getState() != Player.STARTED ? silentFrames + 1 : 0;
                if(silentFrames > 15)
                    setPendingTrack(currentTrack);
            } else
            {
                silentFrames = 0;
            }
        }
        catch(Exception e) { }
        // Garbage collection is requested on every 16th frame, when the low four bits of
        // paintCount are zero.
        if((paintCount++ & 0xf) == 0)
            System.gc();
        inPaint = false;
    }

    /**
     * Graphics of the paint in progress, for the inner classes; valid only during paint.
     */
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
     * The inner classes change the state through these setters.
     */
    static int setState(int i)
    {
        gameState = i;
        return i;
    }

    static boolean setQuitFlag(boolean b)
    {
        gameOver2 = b;
        return b;
    }

    static boolean setSettingFlag(boolean b)
    {
        // Set when shop item 0 is owned.
        autoKnife = b;
        return b;
    }

    static int setSettingD(int i)
    {
        // Set to 9 when shop item 2 is owned.
        startLives = i;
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

    // One page of a forum reply: a row a line, the row at cursor highlighted.
    class ForumPage {
        String[] rows;
        int cursor;
        int count;
        int top;

        /**
         * Splits the text on newlines, trims each row and drops empty ones. Example: rows a, blank
         * and b give 2 rows.
         */
        ForumPage(String text) {
            int n = 0;
            // text.length() + 1 bounds the row count, since each row ends at a newline or the end.
            String[] all = new String[text.length() + 1];
            int start = 0;
            while (start <= text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String row = text.substring(start, end).trim();
                if (row.length() > 0) {
                    all[n++] = row;
                }
                start = end + 1;
            }
            this.rows = new String[n];
            System.arraycopy(all, 0, this.rows, 0, n);
            this.count = n;
        }

        // Rows that fit between the title and the soft keys of the 240x240 area.
        final int viewRows() {
            // Example: fontHeight 14 gives (240 - 28 - 12) / 16 = 12 rows.
            return (240 - 2 * fontHeight - 12) / (fontHeight + 2);
        }

        public final void paint() {
            // The window follows the cursor so the highlighted row stays in view.
            if (this.cursor < this.top) {
                // The window moves only when the cursor leaves it, by the least amount that brings
                // the cursor back in.
                this.top = this.cursor;
            } else if (this.cursor >= this.top + viewRows()) {
                this.top = this.cursor - viewRows() + 1;
            }
            for (int i = this.top; i < this.count && i < this.top + viewRows(); i++) {
                int y = fontHeight + 8 + (i - this.top) * (fontHeight + 2);
                if (i == this.cursor) {
                    getGraphics().setColor(0, 0, 255);
                    getGraphics().fillRect(getOriginX() + 4, getOriginY() + y, 232, fontHeight + 2);
                }
                getGraphics().setColor(255, 255, 255);
                getGraphics().drawString(this.rows[i], getOriginX() + 8, getOriginY() + y + fontHeight + 1, 36);
            }
        }

        public final void unload() {
            this.rows = null;
            this.count = 0;
        }
    }

    // Achievement screen (state 106): asks the forum as RankingScreen does and lists the rows of its reply.
    // Mode 1 follows a newly announced achievement and also shows the points earned.
    class AchievementScreen {
        int mode;
        int returnState;
        long startTime;
        String[] forumReply;
        ForumPage page;
        int selected;
        int scrollPos;
        int rowInView;
        int firstRow;
        int lastRow;
        int itemCount;
        int scrollMax;
        int viewRows;

        /**
         * Starts a forum request like RankingScreen.start. Mode 1 also clears showAchievements, so
         * the page opens once per announcement.
         */
        public final void open(int mode, int returnState) {
            this.mode = mode;
            this.returnState = returnState;
            this.forumReply = null;
            this.page = null;
            if (mode == 1) {
                showAchievements = false;
            }
            try {
                int serviceId = Integer.parseInt("006");
                int channelId = Integer.parseInt("133");
                GameCanvas.this.forum.initTop(serviceId, channelId, GreenBeret.canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.startTime = System.currentTimeMillis();
        }

        public final void show() {
            getGraphics().setColor(255, 255, 255);
            getGraphics().drawString("成就", getOriginX() + (240 - charWidth * 2) / 2, getOriginY() + fontHeight, 36);
            if (this.mode == 1) {
                getGraphics().drawString("成就点数 " + achievementPoints, getOriginX() + 8, getOriginY() + 236 - fontHeight, 36);
            }
            // A reply with code "0" builds the page once and resets the scroll fields.
            if (this.page == null && this.forumReply != null && this.forumReply[0].equals("0")) {
                // The forum has the achievements now, so the pending mark is cleared.
                saveOwnedTail();
                this.page = new ForumPage(this.forumReply[1]);
                this.itemCount = this.page.count;
                this.scrollMax = this.itemCount;
                this.viewRows = this.page.viewRows();
                this.selected = 0;
                this.scrollPos = 0;
                this.rowInView = 0;
                this.firstRow = 0;
                this.lastRow = this.viewRows - 1;
            }
            if (this.page != null) {
                this.page.cursor = this.selected;
                this.page.paint();
            } else if (failed()) {
                getGraphics().drawString("请返回重新连接", getOriginX() + (240 - getFont().stringWidth("请返回重新连接")) / 2, getOriginY() + 120, 36);
            } else {
                getGraphics().drawString("连接中...", getOriginX() + (240 - getFont().stringWidth("连接中...")) / 2, getOriginY() + 120, 36);
            }
            confirmPressed = false;
            if (backPressed) {
                backPressed = false;
                this.page = null;
                setState(this.returnState);
            }
        }

        /**
         * Counts as failed when any reply arrived without a page being built, or after 15 s.
         */
        private boolean failed() {
            return this.forumReply != null || System.currentTimeMillis() - this.startTime > 15000L;
        }

        /**
         * Back is shown once the list is up or the request has failed.
         */
        public final void hide() {
            if (this.page != null || failed()) {
                drawSoftKeys(" ", "返回");
            }
        }
    }

    // Exit pop-up (state 107), the last title entry: confirm ends the game, back returns to the
    // title.
    class ExitDialog {
        ExitDialog(GreenBeret owner) {
        }

        /**
         * Clears both flags so a key pressed before opening does not act.
         */
        public final void open() {
            confirmPressed = false;
            backPressed = false;
        }

        /**
         * Confirm quits the game, and back goes to the title.
         */
        public final void show() {
            getGraphics().setColor(255, 255, 255);
            getGraphics().drawRect(getOriginX() + 30, getOriginY() + 90, 180, 60);
            getGraphics().drawString("是否退出游戏？", getOriginX() + (240 - getFont().stringWidth("是否退出游戏？")) / 2, getOriginY() + 120 + fontHeight / 2, 36);
            if (confirmPressed) {
                confirmPressed = false;
                setQuitFlag(true);
            } else if (backPressed) {
                backPressed = false;
                setState(2);
            }
        }

        public final void hide() {
            drawSoftKeys("确定", "返回");
        }
    }
}
