/*
 * Game.start launches the host only while GreenBeret.canvas is null, so norank.jad takes effect
 * only when no earlier test in this JVM has started the game. Title entry 2 is the ranking (state
 * 104) and entry 7 the exit pop-up (state 107).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Runs on a descriptor without the forum's ranking file; its last step ends the game. */
public class EndTest {

    @Test
    public void rankingWithoutItsFileFailsThenExitConfirmEndsTheGame() throws Exception {
        Game.start("src/test/resources/norank.jad");
        assertTrue(Game.waitFor("gameState", 2, 20000));
        Game.titleEntry(2);
        assertTrue(Game.waitFor("gameState", 104, 1000));
        Object hud = Game.get("rankingScreen");
        long end = System.currentTimeMillis() + 20000;
        // The ranking screen's state leaves 0 once loading ends; without the file it settles on 2,
        // with "-1" as the first content row.
        while (((Integer) Game.inner(hud, "state")).intValue() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(2, ((Integer) Game.inner(hud, "state")).intValue());
        assertEquals("-1", ((String[]) Game.inner(hud, "content"))[0]);
        Game.press(-7);
        assertTrue(Game.waitFor("gameState", 2, 1000));

        Game.titleEntry(7);
        assertTrue(Game.waitFor("gameState", 107, 1000));
        Game.press(-6);
        assertTrue(Game.waitFor("gameOver2", 1, 1000));
        GreenBeret.gameThread.join(2000);
        assertTrue(!GreenBeret.gameThread.isAlive());
    }
}
