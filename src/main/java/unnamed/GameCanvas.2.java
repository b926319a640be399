package unnamed;

import QQForum.InfoListener;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.media.PlayerListener;

final class GameCanvas extends FullCanvas implements Runnable, PlayerListener, InfoListener {
    private static boolean redrawPending = true;
    static int viewWidth;
    static int viewHeight;
    private static int gameState;
    private static int effectHitMode;
    private static int difficulty = 1;
    private static boolean knockbackEnabled = false;
    /**
     * -1 means no queued facing.
     */
    private static int pendingFacing = -1;
    private static int playerHealth = 5;
    private static boolean stageCleared;
    static int level;
    private static int lives;
    private static int playerX;
    private static int playerY;
    private static int playerState;
    private static int playerFacing;
    private static int attackState;
    private static int deathState;
    private static int protectTimer;
    private static int damageCooldown;
    private static int invincibleTimer;
    private static boolean effectRemoved;
    private static boolean knockedBack;
    private static boolean interruptedInGame;
    private static int inputState = 0;
    static int scrollLimit;
    static int screenX;
    private static final int BACKGROUND_LAYER_TILE_WIDTH = 16;
    private static byte[] tileMap;
    private static int spawnIndex;
    private static int[] spawnList;
    // One effect slot of 6 shorts: active, x, y, type, param, param
    private static short[] effects = new short[6];
    private static int effectCount;
    // Sprite pool: 60 slots of 8 ints; [6] is the previous slot, [7] the next one, -1 marks a free slot
    private static int[] sprites = new int[480];
    private static int nextAfterRemoved = 0;
    private static int spriteCount;
    private static int firstSprite;
    private static int lastSprite;
    private static int spawnCounter;
    private static boolean needsFullRedraw = true;
    static int entryCount;
    static int nextEntry;
    static int[] entryOffsets;
    static byte[][] entries;
    static byte[] archiveData;
    HelpScreen helpScreen;
    SoundPlayer soundPlayer;
    boolean[] achieved = {false, false, false, false, false, false, false};
    int[] achievementGoals = {3000, 1000, 1000, 1000, 1000, 2000, 1000};
    boolean[] collected = {false, false, false, false};
    int bulletCount = 0;
    int dodgeCount = 0;
    int fireTimer = 0;

    /**
     * There is only one slot, so a new effect is dropped while one is active. The last argument is
     * stored as the type at index 3, and the third and fourth go to indices 4 and 5.
     */
    private static void addEffect(int i, int i2, int i3, int i4, int i5) {
        if (effectCount < 1) {
            for (int i6 = 0; i6 < 1; i6++) {
                if (effects[6 * i6 + 0] == 0) {
                    effects[6 * i6 + 0] = 1;
                    effects[6 * i6 + 1] = (short) i;
                    effects[6 * i6 + 2] = (short) i2;
                    effects[6 * i6 + 4] = (short) i3;
                    effects[6 * i6 + 5] = (short) i4;
                    effects[6 * i6 + 3] = (short) i5;
                    effectCount++;
                    return;
                }
            }
        }
    }

    /**
     * The caller must pass an active slot; the count is decremented unconditionally.
     */
    private static void removeEffect(int i) {
        effects[6 * i + 0] = 0;
        effectCount--;
        effectRemoved = true;
    }

    /**
     * spawnList holds groups of x, y, type, param. It must be sorted by x, because the loop stops
     * at the first entry beyond the right edge of the view. Levels above 5 spawn nothing.
     */
    private void spawnDue() {
        switch (level) {
            case 0:
                while (spawnIndex < spawnList.length / 4 && spawnList[spawnIndex * 4] <= screenX + viewWidth) {
                    addSprite(spawnList[(spawnIndex * 4) + 2], spawnList[spawnIndex * 4], spawnList[(spawnIndex * 4) + 1], spawnList[(spawnIndex * 4) + 3], 0, 0);
                    spawnIndex++;
                }
                return;
            case 1:
                while (spawnIndex < spawnList.length / 4 && spawnList[spawnIndex * 4] <= screenX + viewWidth) {
                    // Types 13 and 15 with param 0 are placed one view width further left.
                    if ((spawnList[(spawnIndex * 4) + 2] == 13 || spawnList[(spawnIndex * 4) + 2] == 15) && spawnList[(spawnIndex * 4) + 3] == 0) {
                        addSprite(spawnList[(spawnIndex * 4) + 2], spawnList[spawnIndex * 4] - viewWidth, spawnList[(spawnIndex * 4) + 1], spawnList[(spawnIndex * 4) + 3], 0, 0);
                    } else {
                        addSprite(spawnList[(spawnIndex * 4) + 2], spawnList[spawnIndex * 4], spawnList[(spawnIndex * 4) + 1], spawnList[(spawnIndex * 4) + 3], 0, 0);
                    }
                    spawnIndex++;
                }
                return;
            case 2:
                while (spawnIndex < spawnList.length / 4 && spawnList[spawnIndex * 4] <= screenX + viewWidth) {
                    if ((spawnList[(spawnIndex * 4) + 2] == 13 || spawnList[(spawnIndex * 4) + 2] == 15) && spawnList[(spawnIndex * 4) + 3] == 0) {
                        addSprite(spawnList[(spawnIndex * 4) + 2], spawnList[spawnIndex * 4] - viewWidth, spawnList[(spawnIndex * 4) + 1], spawnList[(spawnIndex * 4) + 3], 0, 0);
                    } else {
                        addSprite(spawnList[(spawnIndex * 4) + 2], spawnList[spawnIndex * 4], spawnList[(spawnIndex * 4) + 1], spawnList[(spawnIndex * 4) + 3], 0, 0);
                    }
                    spawnIndex++;
                }
                return;
            case 3:
                while (spawnIndex < spawnList.length / 4 && spawnList[spawnIndex * 4] <= screenX + viewWidth) {
                    if ((spawnList[(spawnIndex * 4) + 2] == 13 || spawnList[(spawnIndex * 4) + 2] == 15) && spawnList[(spawnIndex * 4) + 3] == 0) {
                        addSprite(spawnList[(spawnIndex * 4) + 2], spawnList[spawnIndex * 4] - viewWidth, spawnList[(spawnIndex * 4) + 1], spawnList[(spawnIndex * 4) + 3], 0, 0);
                    } else if (spawnList[(spawnIndex * 4) + 2] == 21) {
                        addSprite(spawnList[(spawnIndex * 4) + 2], spawnList[spawnIndex * 4], spawnList[(spawnIndex * 4) + 1], spawnList[(spawnIndex * 4) + 3], -8, 0);
                    } else {
                        addSprite(spawnList[(spawnIndex * 4) + 2], spawnList[spawnIndex * 4], spawnList[(spawnIndex * 4) + 1], spawnList[(spawnIndex * 4) + 3], 0, 0);
                    }
                    spawnIndex++;
                }
                return;
            case 4:
                while (spawnIndex < spawnList.length / 4 && spawnList[spawnIndex * 4] <= screenX + viewWidth) {
                    if ((spawnList[(spawnIndex * 4) + 2] == 13 || spawnList[(spawnIndex * 4) + 2] == 15) && spawnList[(spawnIndex * 4) + 3] == 0) {
                        addSprite(spawnList[(spawnIndex * 4) + 2], spawnList[spawnIndex * 4] - viewWidth, spawnList[(spawnIndex * 4) + 1], spawnList[(spawnIndex * 4) + 3], 0, 0);
                    } else {
                        addSprite(spawnList[(spawnIndex * 4) + 2], spawnList[spawnIndex * 4], spawnList[(spawnIndex * 4) + 1], spawnList[(spawnIndex * 4) + 3], 0, 0);
                    }
                    spawnIndex++;
                }
                return;
            case 5:
                while (spawnIndex < spawnList.length / 4 && spawnList[spawnIndex * 4] <= screenX + viewWidth) {
                    if ((spawnList[(spawnIndex * 4) + 2] == 13 || spawnList[(spawnIndex * 4) + 2] == 15) && spawnList[(spawnIndex * 4) + 3] == 0) {
                        addSprite(spawnList[(spawnIndex * 4) + 2], spawnList[spawnIndex * 4] - viewWidth, spawnList[(spawnIndex * 4) + 1], spawnList[(spawnIndex * 4) + 3], 0, 0);
                    } else {
                        addSprite(spawnList[(spawnIndex * 4) + 2], spawnList[spawnIndex * 4], spawnList[(spawnIndex * 4) + 1], spawnList[(spawnIndex * 4) + 3], 0, 0);
                    }
                    spawnIndex++;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Takes the first free slot and appends it at the tail of the list. Returns the slot index, or
     * -1 when all 60 slots are in use.
     */
    private static int addSprite(int i, int i2, int i3, int i4, int i5, int i6) {
        try {
            int i7 = 0;
            boolean z = false;
            for (int i8 = 0; i8 < 60; i8++) {
                if (sprites[(i8 * 8) + 6] == -1) {
                    i7 = i8;
                    z = true;
                    break;
                }
            }
            // At the scroll limit in states 9 and 7, a spawn near the left side is moved just off
            // screen. For example, with screenX 1000 and viewWidth 320, x values 985 to 1080
            // become 984.
            if (screenX == scrollLimit && (gameState == 9 || gameState == 7) && i2 > screenX - 16 && i2 <= (screenX + viewWidth) - 240) {
                i2 = screenX - 16;
            }
            if (z) {
                sprites[(i7 * 8) + 0] = i;
                sprites[(i7 * 8) + 1] = i2;
                sprites[(i7 * 8) + 2] = i3;
                sprites[(i7 * 8) + 3] = i4;
                sprites[(i7 * 8) + 4] = i5;
                sprites[(i7 * 8) + 5] = i6;
                if (spriteCount == 0) {
                    firstSprite = i7;
                    lastSprite = i7;
                    sprites[(i7 * 8) + 6] = -2;
                    sprites[(i7 * 8) + 7] = -2;
                } else {
                    sprites[(lastSprite * 8) + 7] = i7;
                    sprites[(i7 * 8) + 6] = lastSprite;
                    sprites[(i7 * 8) + 7] = -2;
                    lastSprite = i7;
                }
                spriteCount++;
                return i7;
            }
            return -1;
        } catch (Exception unused) {
            return -1;
        }
    }

    private static void removeSprite(int i) {
        try {
            // A free slot (-1) is ignored, so removing twice does not change the count.
            if (sprites[(i * 8) + 6] != -1) {
                if (firstSprite == i) {
                    firstSprite = sprites[(i * 8) + 7];
                }
                if (lastSprite == i) {
                    lastSprite = sprites[(i * 8) + 6];
                }
                // Neighbours are only relinked when the link is a real index; -2 marks either end
                // of the list. Removing the last sprite leaves firstSprite and lastSprite at -2.
                if (sprites[(i * 8) + 6] >= 0) {
                    sprites[(sprites[(i * 8) + 6] * 8) + 7] = sprites[(i * 8) + 7];
                }
                if (sprites[(i * 8) + 7] >= 0) {
                    sprites[(sprites[(i * 8) + 7] * 8) + 6] = sprites[(i * 8) + 6];
                }
                // Kept so a list walk that just removed this sprite can still step to its
                // successor; processSprites and applySpriteEvent rely on it.
                nextAfterRemoved = sprites[(i * 8) + 7];
                sprites[(i * 8) + 6] = -1;
                sprites[(i * 8) + 7] = -1;
                spriteCount--;
            }
        } catch (Exception unused) {
        }
    }

    /**
     * The loop runs for the sprite count taken at entry, so sprites added during the pass are not
     * visited in it. If updateSprite removed the current sprite, its next link is already -1, and
     * the walk resumes from nextAfterRemoved instead.
     */
    private void processSprites() {
        int i = firstSprite;
        int i2 = spriteCount;
        for (int i3 = 0; i3 < i2; i3++) {
            drawSprite(i);
            updateSprite(i);
            if ((i = sprites[(8 * i) + 7]) == -1) {
                i = nextAfterRemoved;
            }
        }
    }

    private int collideSprites(int i, int i2, int i3, int i4) {
        // Applies the facing queued by a knockback before the attack box is placed.
        if (pendingFacing != -1) {
            playerFacing = pendingFacing;
            pendingFacing = -1;
        }
        int i5 = 0;
        int i6 = 0;
        int i7 = 0;
        if (attackState == 1) {
            if (playerState == 1) {
                // The 16 by 16 attack box sits in front of the player. With playerX 100 in state
                // 1, it starts at 112 facing 0 and at 68 facing 1. Only targets on the faced side
                // count, so the result is 0 or 1.
                i6 = playerX + ((1 - (playerFacing * 2)) * 12) - (playerFacing * 20);
                i7 = playerY - 15;
            } else if (playerState < 4) {
                i6 = playerX + ((1 - (playerFacing * 2)) * 4) - (playerFacing * 20);
                i7 = playerY - 23;
            }
            if (((playerFacing == 0 && playerX < i) || (playerFacing == 1 && playerX > i)) && (i3 >= 16 ? rectsOverlap(i, i2, i3, i4, i6, i7, 16, 16) : rectsOverlap(i6, i7, 16, 16, i, i2, i3, i4))) {
                i5++;
            }
        }
        return i5;
    }

    private int checkEffectHits(int i, int i2, int i3, int i4, int i5) {
        int i6 = 0;
        for (int i7 = 0; i7 < 1; i7++) {
            if (effects[(6 * i7) + 0] == 1) {
                short s = effects[(6 * i7) + 1];
                short s2 = effects[(6 * i7) + 2];
                if (effects[(6 * i7) + 3] == 1) {
                    // Type 1 effects with param 2 hit through an 80 by 48 box centred on x, with
                    // its bottom edge at y.
                    if (effects[(6 * i7) + 4] == 2 && (i3 >= 80 ? rectsOverlap(i, i2, i3, i4, s - 40, s2 - 48, 80, 48) : rectsOverlap(s - 40, s2 - 48, 80, 48, i, i2, i3, i4))) {
                        i6++;
                        if (i5 == 0) {
                            this.dodgeCount++;
                            // Each achievement is set and saved only once, the first time its
                            // counter reaches the goal.
                            if (!this.achieved[3] && this.dodgeCount >= 3) {
                                this.achieved[3] = true;
                                saveOwnedItems();
                            }
                        }
                    }
                } else if (effects[(6 * i7) + 3] == 0) {
                    // Type 0 effects hit when their point lies inside the target rectangle. In
                    // mode 2 the effect is turned into a type 6 sprite and freed.
                    if (s >= i && s <= i + i3 && s2 >= i2 && s2 <= i2 + i4) {
                        if (i5 == 2) {
                            effectHitMode = 2;
                            addSprite(6, s, s2, 0, 0, 0);
                            removeEffect(i7);
                        }
                        i6++;
                        if (i5 == 1) {
                            this.fireTimer++;
                            if (!this.achieved[4] && this.fireTimer >= 3) {
                                this.achieved[4] = true;
                                saveOwnedItems();
                            }
                        }
                    }
                } else if (effects[(6 * i7) + 3] == 2 && i5 != 1) {
                    if (s >= i && s <= i + i3 && s2 >= i2 && s2 <= i2 + i4) {
                        removeEffect(i7);
                        i6++;
                        this.bulletCount++;
                        if (!this.achieved[2] && this.bulletCount >= 20) {
                            this.achieved[2] = true;
                            saveOwnedItems();
                        }
                    }
                }
            }
        }
        return i6;
    }

    /**
     * Never applies knockback or damage.
     */
    private boolean hitTest(int i, int i2, int i3, int i4) {
        return checkCollision(i, i2, i3, i4, false, false);
    }

    private boolean hitTestFlag(int i, int i2, int i3, int i4, boolean z) {
        return checkCollision(i, i2, i3, i4, z, true);
    }

    /**
     * The player box depends on playerState. State 1 gives a box 20 wide and 8 tall, starting 10
     * left of playerX. Other states give a box 8 wide and 20 tall, raised 4 more in state 4.
     * States 5 and above never collide.
     */
    private boolean checkCollision(int i, int i2, int i3, int i4, boolean z, boolean z2) {
        int i5 = 8;
        int i6;
        int i7 = playerX - 4;
        int i8;
        if (playerState == 1) {
            i5 = 20;
            i6 = 8;
            i7 = playerX - 10;
            i8 = 8;
        } else if (playerState == 4) {
            i6 = 20;
            i8 = 24;
        } else {
            i6 = 20;
            i8 = 20;
        }
        int i9 = playerY - i8;
        if (playerState < 5) {
            boolean z3 = i3 >= i5 ? rectsOverlap(i, i2, i3, i4, i7, i9, i5, i6) : rectsOverlap(i7, i9, i5, i6, i, i2, i3, i4);
            // Damage applies only while protectTimer is 180 and invincibleTimer is 360. It costs 3
            // on difficulty 2 and 2 otherwise, followed by a 5-step cooldown.
            if (z3 && z && protectTimer == 180 && invincibleTimer == 360) {
                if (damageCooldown == 0) {
                    playerHealth -= difficulty == 2 ? 3 : 2;
                    damageCooldown = 5;
                }
                if (playerHealth <= 0) {
                    playerState = 5;
                    deathState = 1;
                }
            }
            // Wider area around the player that triggers the knockback
            boolean z4 = i3 >= i5 + 50 ? rectsOverlap(i, i2, i3, i4, i7 - 25, i9 - 5, i5 + 50, i6 + 5) : rectsOverlap(i7 - 25, i9 - 5, i5 + 50, i6 + 5, i, i2, i3, i4);
            // Knockback needs both flags and the same timer values. Difficulty 0 pushes by side
            // alone, difficulty 1 also needs a matching facing, and other difficulties never push.
            // The new facing is applied at the next collideSprites call. Only the damage-box
            // result is returned.
            if (z4 && z2 && knockbackEnabled && protectTimer == 180 && invincibleTimer == 360) {
                if ((difficulty == 0 && i7 <= i) || (difficulty == 1 && i7 <= i && playerFacing == 0)) {
                    pendingFacing = 0;
                    knockedBack = true;
                } else if ((difficulty == 0 && i7 > i) || (difficulty == 1 && i7 >= i && playerFacing == 1)) {
                    pendingFacing = 1;
                    knockedBack = true;
                }
            }
            return z3;
        }
        return false;
    }

    /**
     * Checks whether an x edge of the second rectangle lies within the first's span, and a y edge
     * likewise. A second rectangle that fully spans the first vertically also counts. Edges are
     * inclusive. The test is not symmetric, so callers pass the wider rectangle first.
     */
    private static boolean rectsOverlap(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        if ((i5 >= i && i5 <= i + i3 || i5 + i7 >= i && i5 + i7 <= i + i3)
                && (i6 >= i2 && i6 <= i2 + i4 || i6 + i8 >= i2 && i6 + i8 <= i2 + i4)) {
            return true;
        }
        if ((i5 >= i && i5 <= i + i3 || i5 + i7 >= i && i5 + i7 <= i + i3) && i6 <= i2 && i6 + i8 >= i2 + i4) {
            return true;
        }
        return false;
    }

    private int aimAngle(int i, int i2) {
        // Aims 12 pixels above playerY rather than at playerY itself.
        return computeAngle(i, i2, playerX, playerY - 12);
    }

    /**
     * Both deltas are halved until they fit the 8 by 8 table, and the sign of each picks the
     * quadrant. For example, dx 40 and dy -20 become 10 and -5, then 5 and -2, since Java division
     * truncates. The index is 5 + 16 = 21, and the result is 32 - angleTable[21].
     */
    private static int computeAngle(int i, int i2, int i3, int i4) {
        int i5 = i3 - i;
        int i6 = i4 - i2;
        while (true) {
            int i7 = i6;
            if (i7 >= 8 || i7 <= -8) {
                i5 /= 2;
                i6 = i7 / 2;
            } else if (0 <= i5) {
                while (8 <= i5) {
                    i5 /= 2;
                    i7 /= 2;
                }
                if (0 <= i7) {
                    return angleTable[i5 + (i7 * 8)];
                }
                return 32 - angleTable[i5 - (i7 * 8)];
            } else {
                while (-8 >= i5) {
                    i5 /= 2;
                    i7 /= 2;
                }
                if (0 <= i7) {
                    return 64 - angleTable[(-i5) + (i7 * 8)];
                }
                return 32 + angleTable[(-i5) - (i7 * 8)];
            }
        }
    }

    /**
     * Event 2 only changes level 5 sprites of types 12 to 14 lying in the right half past the
     * scroll limit. Any other event removes every sprite except type 6.
     */
    private void applySpriteEvent(int i) {
        int i2 = firstSprite;
        int i3 = spriteCount;
        for (int i4 = 0; i4 < i3; i4++) {
            if (i == 2) {
                if (level == 5 && sprites[(i2 * 8) + 1] >= scrollLimit + (viewWidth / 2) + 8 && sprites[(i2 * 8) + 1] <= scrollLimit + viewWidth + 8) {
                    if (sprites[(i2 * 8) + 0] == 14) {
                        if (sprites[(i2 * 8) + 4] != 2) {
                            sprites[(i2 * 8) + 4] = 2;
                            sprites[(i2 * 8) + 5] = 40;
                        }
                    } else if (sprites[(i2 * 8) + 0] >= 12 && sprites[(i2 * 8) + 0] <= 13 && sprites[(i2 * 8) + 4] != 2) {
                        sprites[(i2 * 8) + 4] = 2;
                        sprites[(i2 * 8) + 5] = 0;
                    }
                }
            } else if (sprites[(i2 * 8) + 0] != 6) {
                removeSprite(i2);
            }
            if ((i2 = sprites[(8 * i2) + 7]) == -1) {
                i2 = nextAfterRemoved;
            }
        }
    }

    /**
     * tileMap stores 15 rows per 16-pixel column. A type 12 sprite appears at the first marked row
     * at or below the player's row. With screenX 100 and viewWidth 240, column 21 is scanned and
     * the sprite goes at x 344.
     */
    private void spawnFromMap() {
        int[] iArr = new int[15];
        int i = 0;
        if (screenX == scrollLimit) {
            return;
        }
        if (spawnCounter == 0) {
            for (int i2 = 0; i2 < 15; i2++) {
                if (tileMap[(((screenX + viewWidth) / BACKGROUND_LAYER_TILE_WIDTH) * 15) + i2] == 1) {
                    iArr[i++] = i2;
                }
            }
            for (int i4 = 0; i4 < i; i4++) {
                if (iArr[i4] >= playerY / BACKGROUND_LAYER_TILE_WIDTH) {
                    addSprite(12, (screenX - (screenX % BACKGROUND_LAYER_TILE_WIDTH)) + viewWidth + 8, iArr[i4] * BACKGROUND_LAYER_TILE_WIDTH, 31, 0, 0);
                    return;
                }
            }
            return;
        }
        if (spawnCounter == 15 || spawnCounter == 25) {
            for (int i5 = 0; i5 < 15; i5++) {
                if (tileMap[((screenX / BACKGROUND_LAYER_TILE_WIDTH) * 15) + i5] == 1) {
                    iArr[i++] = i5;
                }
            }
            for (int i7 = 0; i7 < i; i7++) {
                if (iArr[i7] >= playerY / BACKGROUND_LAYER_TILE_WIDTH) {
                    // The param is 40 when the counter is 15 and 50 when it is 25.
                    addSprite(12, (screenX - (screenX % BACKGROUND_LAYER_TILE_WIDTH)) - 8, iArr[i7] * BACKGROUND_LAYER_TILE_WIDTH, (4 + (spawnCounter / 25)) * 10, 0, 0);
                    return;
                }
            }
            return;
        }
    }

    /**
     * An interruption is recorded only in state 9 while the game can still go on. Input is cleared
     * and a full redraw forced.
     */
    public final void advance() {
        tickMusic();
        if (gameState != 0 && gameState == 9 && (lives > 0 || playerState < 5) && !stageCleared) {
            interruptedInGame = true;
        }
        needsFullRedraw = true;
        redrawPending = true;
        inputState = 0;
    }

    // Archive layout: 2-byte entry count, then 4-byte little-endian offsets, then the entry data
    private static boolean loadArchive(String str, boolean z, byte[] bArr) {
        releaseArchive();
        try {
            archiveData = bArr;
            int i = 0;
            entryCount = bArr[i++] & 255;
            entryCount += (bArr[i++] & 255) << 8;
            entryOffsets = new int[entryCount];
            for (int i3 = 0; i3 < entryCount; i3++) {
                entryOffsets[i3] = bArr[i++] & 255;
                entryOffsets[i3] += (bArr[i++] & 255) << 8;
                entryOffsets[i3] += (bArr[i++] & 255) << 16;
                entryOffsets[i3] += (bArr[i++] & 255) << 24;
            }
            if (z) {
                entries = new byte[entryCount][];
                // Copying walks the data in order, which matches readEntry's offsets only when
                // entries lie back to back from the first offset. Zero-length entries stay null.
                for (int i14 = 0; i14 < entryCount - 1; i14++) {
                    int i16 = entryOffsets[i14 + 1] - entryOffsets[i14];
                    if (i16 > 0) {
                        entries[i14] = new byte[i16];
                        System.arraycopy(bArr, i, entries[i14], 0, i16);
                        i += i16;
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
     * Valid indices are 0 to entryCount - 2, and zero-length entries give null.
     */
    private static byte[] readEntry(int i) {
        byte[] bArr = null;
        if (i >= 0 && i < entryCount - 1) {
            int i3 = entryOffsets[i + 1] - entryOffsets[i];
            if (i3 == 0) {
                return null;
            }
            if (entries == null) {
                // Entries are streamed from the raw archive, only forward
                try {
                    // Streaming cannot rewind; an index below nextEntry gives null.
                    if (i < nextEntry) {
                        return null;
                    }
                    // Data starts after the 2-byte count and 4 bytes per offset. With 3 entries,
                    // entry 1 starts at 14 + entryOffsets[1].
                    int i4 = entryCount * 4 + 2 + entryOffsets[i];
                    bArr = new byte[i3];
                    System.arraycopy(archiveData, i4, bArr, 0, i3);
                    nextEntry = i + 1;
                } catch (Exception unused) {
                }
                System.gc();
                return bArr;
            }
            bArr = entries[i];
            return bArr;
        }
        return null;
    }

}
