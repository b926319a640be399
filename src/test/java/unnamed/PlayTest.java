/*
 * Plays stage 0 with real key presses and checks walking, scrolling, the ladder, kills, a
 * picked-up weapon and an achievement banner. Tests that need a spot in the stage set scrollX and
 * playerX directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    @BeforeClass
    public static void title() throws Exception {
        Game.start();
        assertTrue(Game.waitFor("gameState", 2, 20000));
    }

    @Test
    public void titleEntryZeroPlaysTheIntroThenStageOne() throws Exception {
        Game.toTitle();
        Game.press(-5);
        assertTrue(Game.waitFor("gameState", 5, 15000));
        // Title entry 0 runs the intro (state 5) before play starts in state 9, allowing it up to
        // 30 seconds.
        assertTrue(Game.waitFor("gameState", 9, 30000));
        Thread.sleep(300);
        assertEquals(0, Game.i("stageIndex"));
        assertEquals(224, Game.i("playerY"));

        // Right walks to the middle of the screen, then scrolls the stage.
        assertTrue(Game.holdUntil(-4, "playerX", 120, 3000));
        // Once playerX is at 120, further right moves scroll the stage instead, so scrollX must
        // rise.
        Game.hold(-4, 500);
        assertTrue(Game.i("scrollX") > 0);

        // Down crouches, up jumps, fire swings the knife.
        GreenBeret.canvas.keyPressed(-2);
        assertTrue(Game.waitFor("playerState", 1, 1000));
        GreenBeret.canvas.keyReleased(-2);
        assertTrue(Game.waitFor("playerState", 0, 1000));
        // A jump shows as playerState 3 and must come back to 0 within 3 seconds.
        Game.press(-1);
        assertTrue(Game.waitFor("playerState", 3, 1000));
        assertTrue(Game.waitFor("playerState", 0, 3000));
        GreenBeret.canvas.keyPressed(-5);
        assertTrue(Game.waitFor("attackPhase", 1, 1000));
        GreenBeret.canvas.keyReleased(-5);
    }

    @Test
    public void ladderIsClimbedUpAndDown() throws Exception {
        Game.startStage(0);
        // The ladder of stage 0 stands in column 29 (x 464 to 479), from the upper floor at y 160.
        Game.set("scrollX", 344);
        // scrollX 344 plus playerX 128 gives x 472, inside the ladder column from 464 to 479, so
        // holding -1 climbs to y 160.
        Game.set("playerX", 128);
        GreenBeret.canvas.keyPressed(-1);
        assertTrue(Game.waitFor("playerY", 160, 4000));
        // The top of the ladder puts the player back on his feet.
        assertTrue(Game.waitFor("playerState", 0, 1000));
        GreenBeret.canvas.keyReleased(-1);
        // Holding -2 climbs back down to the floor at y 224.
        assertTrue(Game.holdUntil(-2, "playerY", 224, 4000));
    }

    @Test
    public void enemiesComeAndTheKnifeKillsThem() throws Exception {
        Game.startStage(0);
        Game.set("invincibleTimer", 0);  // invincible, as the shop's item makes the player
        int score = Game.i("score");
        long end = System.currentTimeMillis() + 20000;
        // Fire is pressed again and again until a kill raises the score, for up to 20 seconds.
        while (Game.i("score") == score && System.currentTimeMillis() < end) {
            Game.press(-5);
        }
        assertTrue(Game.i("score") > score);
    }

    @Test
    public void pickedUpWeaponFiresUntilItsBombsRunOut() throws Exception {
        Game.startStage(0);
        Game.set("invincibleTimer", 0);
        // The first item of stage 0, a kind 0 weapon, lies at x 700.
        Game.set("scrollX", 520);
        // From scrollX 520 the item at x 700 lies 180 ahead. Walking right picks it up, giving
        // weaponType 0 and 3 bombs.
        assertTrue(Game.holdUntil(-4, "weaponType", 0, 8000));
        assertEquals(3, Game.i("bombs"));
        // Key 48, the 0 key, fires while held; the last bomb clears the weapon to -1 and marks
        // item 0 collected.
        GreenBeret.canvas.keyPressed(48);
        long end = System.currentTimeMillis() + 10000;
        while (Game.i("bombs") > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        GreenBeret.canvas.keyReleased(48);
        assertEquals(0, Game.i("bombs"));
        assertEquals(-1, Game.i("weaponType"));
        assertTrue(((boolean[]) Game.get("collected"))[0]);
    }

    @Test
    public void reachedAchievementShowsItsBannerAndAddsItsPoints() throws Exception {
        Game.startStage(0);
        int points = Game.i("achievementPoints");
        ((boolean[]) Game.get("announced"))[6] = false;
        ((boolean[]) Game.get("achieved"))[6] = false;
        Game.set("score", 300000);
        // With both flags cleared, a score of 300000 reaches achievement 6 again. The banner adds
        // 1000 points, is on screen by frame 40 and is gone when bannerAchievement returns to -1.
        assertTrue(Game.waitFor("bannerAchievement", 6, 2000));
        assertEquals(points + 1000, Game.i("achievementPoints"));
        assertTrue(Game.waitFor("bannerFrame", 40, 5000));
        assertTrue(Game.i("bannerY") < Game.i("screenHeight"));
        assertTrue(Game.waitFor("bannerAchievement", -1, 10000));

        // Back at the title the achievement screen comes first, in its mode 1.
        Game.press(-6);
        // From the pause menu, two -1 presses select the entry that leaves to the title.
        Game.press(-1);
        Game.press(-1);
        Game.press(-5);
        assertTrue(Game.waitFor("gameState", 106, 2000));
        assertEquals(1, ((Integer) Game.inner(Game.get("achievementScreen"), "mode")).intValue());
        Game.press(-7);
        assertTrue(Game.waitFor("gameState", 2, 2000));
    }
}
