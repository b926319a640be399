package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProgressTest {

    @BeforeClass
    public static void title() throws Exception {
        Game.start();
        assertTrue(Game.waitFor("gameState", 2, 20000));
    }

    /** Confirms the SMS offer on screen, sees it fail, and confirms the failure. */
    static void refuseOffer(int item) throws Exception {
        Object cursor = Game.get("cursorPlayer");
        assertEquals(item, ((Integer) Game.inner(cursor, "lastPayIndex")).intValue());
        MenuTest.waitInner(cursor, "isSending", Boolean.TRUE);
        Game.press(-6);
        MenuTest.waitInner(cursor, "state", new Integer(2));
        assertEquals(2, ((SmsSender) Game.inner(cursor, "sender")).status);
        Game.press(-6);
    }

    /** Waits for a state while keeping the player invincible, as the shop's item does. */
    static boolean playUntil(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (Game.i("gameState") != state && System.currentTimeMillis() < end) {
            Game.set("invincibleTimer", 0);
            Thread.sleep(50);
        }
        return Game.i("gameState") == state;
    }

    @Test
    public void bossPhaseStageClearAndTheActivationOfferTwiceRefused() throws Exception {
        Game.startStage(0);
        Game.set("scrollX", Game.i("scrollLimit") - 8);
        GreenBeret.canvas.keyPressed(-4);
        assertTrue(playUntil(101, 10000));
        GreenBeret.canvas.keyReleased(-4);
        assertTrue(Game.i("bossStage") >= 0);
        assertTrue(Game.i("currentTrack") == 7 || Game.i("currentTrack") == 12);
        refuseOffer(6);
        assertTrue(Game.waitFor("gameState", 9, 1000));

        // The boss script runs out, the stage is cleared, and the walk off the screen offers the
        // activation again; refused, the trial starts over at stage 1.
        assertTrue(playUntil(6, 60000));
        assertTrue(playUntil(101, 20000));
        assertEquals(1, Game.i("stageIndex"));
        refuseOffer(6);
        assertTrue(Game.waitFor("gameState", 9, 2000));
        assertEquals(0, Game.i("stageIndex"));
        assertEquals(0, Game.i("score"));
    }

    @Test
    public void losingTheLastLifeOffersAContinueAndUnpaidStartsANewGame() throws Exception {
        Game.startStage(0);
        Game.set("score", 5000);
        Game.set("livesLeft", 0);
        Game.set("health", 1);
        assertTrue(Game.waitFor("gameState", 101, 60000));
        refuseOffer(1);
        assertTrue(Game.waitFor("gameState", 9, 2000));
        assertEquals(0, Game.i("score"));
        assertEquals(Game.i("startLives") - 1, Game.i("livesLeft"));
    }
}
