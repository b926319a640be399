/*
 * Starts the game and polls gameState every 10 ms for up to 20 seconds until it reaches 2, then
 * checks that 102, 1 and 0 appeared in that order before 2 and that the archive and music track 16
 * were loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsLogoSplashLoadingThenTitle() throws Exception {
        Game.start();
        Vector seen = new Vector();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && Game.i("gameState") != 2) {
            Integer s = new Integer(Game.i("gameState"));
            // Only a change is recorded, so readings 102, 102, 1 yield [102, 1].
            if (seen.isEmpty() || !seen.lastElement().equals(s)) {
                seen.addElement(s);
            }
            Thread.sleep(10);
        }
        // The loop exits before recording the final state, so it is appended here.
        seen.addElement(new Integer(Game.i("gameState")));
        assertTrue(seen.toString(), seen.indexOf(new Integer(102)) >= 0);
        assertTrue(seen.toString(), seen.indexOf(new Integer(102)) < seen.indexOf(new Integer(1)));
        assertTrue(seen.toString(), seen.indexOf(new Integer(1)) < seen.lastIndexOf(new Integer(0)));
        assertEquals(seen.toString(), new Integer(2), seen.lastElement());
        // The loading screen read the archives and the music.
        assertTrue(((byte[]) Game.get("picBin")).length > 0);
        assertTrue(((byte[][]) Game.get("musicTracks"))[16].length > 0);
    }
}
