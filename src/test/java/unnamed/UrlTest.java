/*
 * Waits for gameState 2, picks title entry 4, then expects gameOver2 to become 1 and the game
 * thread to end within two seconds.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlTest {

    @Test
    public void moreGamesEntryRequestsTheUrlThenTheGameEnds() throws Exception {
        Game.start();
        assertTrue(Game.waitFor("gameState", 2, 20000));
        Game.titleEntry(4);
        assertTrue(Game.waitFor("gameOver2", 1, 2000));
        GreenBeret.gameThread.join(2000);
        assertTrue(!GreenBeret.gameThread.isAlive());
    }
}
