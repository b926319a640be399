/*
 * Drives the title, pause, shop, settings, help, ranking, community, achievement and exit screens
 * with key presses, and checks saving and music through reflected fields. All of it runs on the
 * one canvas that Game.start shares, so a test that changes soundOn or startLives sets it back for
 * the tests that follow.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void title() throws Exception {
        Game.start();
        assertTrue(Game.waitFor("gameState", 2, 20000));
    }

    @Test
    public void pauseMenuResumesTogglesSoundAndLeavesToTitle() throws Exception {
        Game.startStage(0);
        // During play -6 opens the pause screen (state 7) and -7 returns to play (state 9).
        Game.press(-6);
        assertTrue(Game.waitFor("gameState", 7, 1000));
        Game.press(-7);
        assertTrue(Game.waitFor("gameState", 9, 1000));

        // The host hiding the canvas pauses too.
        GreenBeret.canvas.hideNotify();
        assertTrue(Game.waitFor("gameState", 7, 1000));
        // In the pause menu frameCounter holds the selection: one -1 press leaves it at 3, where
        // -5 toggles soundOn from 1 to 0 and back; one more -1 press selects the entry that leaves
        // to the title.
        Game.press(-1);
        assertEquals(3, Game.i("frameCounter"));
        Game.press(-5);
        assertEquals(0, Game.i("soundOn"));
        Game.press(-5);
        assertEquals(1, Game.i("soundOn"));
        Game.press(-1);
        Game.press(-5);
        assertTrue(Game.waitFor("gameState", 2, 1000));
    }

    @Test
    public void shopPurchaseAnswersUnpaidAndBackResumes() throws Exception {
        Game.startStage(0);
        // -7 in play opens the shop (state 110); -2 then -5 offers its second row, which the
        // payment screen sends as pay item 3 and which would set purchased[1].
        Game.press(-7);
        assertTrue(Game.waitFor("gameState", 110, 1000));
        Game.press(-2);
        Game.press(-5);
        assertTrue(Game.waitFor("gameState", 101, 1000));
        // The sms connection refuses while Connection.paid is false, so the offer fails and the
        // shop comes back with nothing bought.
        ProgressTest.refuseOffer(3);
        assertTrue(Game.waitFor("gameState", 110, 1000));
        assertFalse(((boolean[]) Game.get("purchased"))[1]);
        Game.press(-7);
        assertTrue(Game.waitFor("gameState", 9, 1000));
    }

    @Test
    public void settingsToggleSoundAndSaveIt() throws Exception {
        // Entry 5 is the settings screen (state 3); -5 toggles the sound row, and -2 then -5 leave
        // and save.
        Game.titleEntry(5);
        assertTrue(Game.waitFor("gameState", 3, 1000));
        Game.press(-5);
        assertEquals(0, Game.i("soundOn"));
        Game.press(-2);
        Game.press(-5);
        assertTrue(Game.waitFor("gameState", 2, 1000));
        // Byte 0 of the word at offset 4 of record 0 in store RUSH1 holds soundOn.
        assertEquals(0, ((Integer) Game.call("accessIntRecord", Boolean.TRUE, "RUSH1", 0, 4, 4)).intValue() & 0xff);
        Game.set("soundOn", 1);
    }

    @Test
    public void helpHasTwoPagesThatScroll() throws Exception {
        Game.titleEntry(6);
        assertTrue(Game.waitFor("gameState", 4, 1000));
        Thread.sleep(300);
        Game.hold(-2, 1500);
        // Holding -2 scrolls the page and drives stateTimer below 0; -4 turns to page 1
        // (frameCounter 1) and resets the scroll, and -3 goes back to page 0.
        assertTrue(Game.i("stateTimer") < 0);
        Game.press(-4);
        assertEquals(1, Game.i("frameCounter"));
        assertEquals(0, Game.i("stateTimer"));
        Game.press(-3);
        assertEquals(0, Game.i("frameCounter"));
        Game.press(-5);
        assertTrue(Game.waitFor("gameState", 2, 1000));
    }

    @Test
    public void rankingShowsTheForumRows() throws Exception {
        Game.titleEntry(2);
        assertTrue(Game.waitFor("gameState", 104, 1000));
        Object hud = Game.get("rankingScreen");
        // State 1 means the forum rows loaded, where EndTest sees 2 without the file; the page
        // then has 5 rows, and -2 moves its cursor to row 1.
        waitInner(hud, "state", new Integer(1));
        Object page = Game.inner(hud, "page");
        assertEquals(5, ((Integer) Game.inner(page, "count")).intValue());
        Game.press(-2);
        assertEquals(1, ((Integer) Game.inner(page, "cursor")).intValue());
        Game.press(-7);
        assertTrue(Game.waitFor("gameState", 2, 1000));
    }

    @Test
    public void communityScreenShowsAndGoesBack() throws Exception {
        Game.titleEntry(1);
        // Entry 1 swaps the canvas for a Form. The test fires that Form's first command through
        // its listener, both reached by reflection on the host's Displayable, and expects the
        // canvas back at the title.
        Thread.sleep(500);
        Displayable shown = GreenBeret.display.getCurrent();
        assertTrue(shown instanceof Form);
        java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        ((CommandListener) listener.invoke(shown)).commandAction((Command) ((Vector) commands.invoke(shown)).elementAt(0), shown);
        long end = System.currentTimeMillis() + 3000;
        while (GreenBeret.display.getCurrent() != GreenBeret.canvas && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertSame(GreenBeret.canvas, GreenBeret.display.getCurrent());
        assertEquals(2, Game.i("gameState"));
    }

    @Test
    public void achievementScreenListsTheForumRowsAndGoesBack() throws Exception {
        Game.titleEntry(3);
        assertTrue(Game.waitFor("gameState", 106, 1000));
        Object page = Game.get("achievementScreen");
        // Entry 3 is the achievement screen (state 106); once its 5 rows are in, two -2 presses
        // select row 2.
        waitInner(page, "itemCount", new Integer(5));
        Game.press(-2);
        Game.press(-2);
        assertEquals(2, ((Integer) Game.inner(page, "selected")).intValue());
        Game.press(-7);
        assertTrue(Game.waitFor("gameState", 2, 1000));
    }

    @Test
    public void exitPopUpBackReturnsToTitle() throws Exception {
        Game.titleEntry(7);
        assertTrue(Game.waitFor("gameState", 107, 1000));
        // -7 leaves the exit pop-up without ending the game: gameOver2 stays false, unlike after
        // the -6 press in EndTest.
        Game.press(-7);
        assertTrue(Game.waitFor("gameState", 2, 1000));
        assertFalse(((Boolean) Game.get("gameOver2")).booleanValue());
    }

    @Test
    public void savedDataComesBackFromTheRecordStore() throws Exception {
        Game.toTitle();
        // The second toTitle saves hiScore on the way in; only whole hundreds are kept, so it
        // comes back as 123400.
        Game.set("hiScore", 123456);
        Game.toTitle();
        boolean[] purchased = (boolean[]) Game.get("purchased");
        purchased[2] = true;
        Game.set("startLives", 9);
        Game.set("soundOn", 0);
        Game.call("saveSettings");
        ((boolean[]) Game.get("achieved"))[6] = true;
        Game.call("saveOwnedItems");
        ((boolean[]) Game.get("announced"))[6] = true;
        Game.call("saveAchievements");

        // Forget them, then let the loading screen read them back as it does at start.
        purchased[2] = false;
        ((boolean[]) Game.get("achieved"))[6] = false;
        ((boolean[]) Game.get("announced"))[6] = false;
        Game.set("startLives", 6);
        Game.set("soundOn", 1);
        Game.set("hiScore", 0);
        // State 0 with stateTimer 2 reruns the loading screen, which reads the saved values back
        // and moves on to the title.
        Game.set("stateTimer", 2);
        Game.set("gameState", 0);
        assertTrue(Game.waitFor("gameState", 2, 2000));
        assertEquals(123400, Game.i("hiScore"));
        assertEquals(0, Game.i("soundOn"));
        assertEquals(9, Game.i("startLives"));
        assertTrue(((boolean[]) Game.get("purchased"))[2]);
        assertTrue(((boolean[]) Game.get("achieved"))[6]);
        assertTrue(((boolean[]) Game.get("announced"))[6]);
        Game.set("soundOn", 1);
        Game.set("startLives", 6);
    }

    @Test
    public void musicFollowsTheStatesAndStaysOffWithoutSound() throws Exception {
        Game.startStage(1);
        Thread.sleep(300);
        // Each stage sets currentTrack to 10 or 15. With soundOn 0 the track is still chosen, but
        // pendingTrack stays -1.
        assertTrue(Game.i("currentTrack") == 10 || Game.i("currentTrack") == 15);
        Game.set("soundOn", 0);
        Game.startStage(0);
        Thread.sleep(300);
        assertTrue(Game.i("currentTrack") == 10 || Game.i("currentTrack") == 15);
        assertEquals(-1, Game.i("pendingTrack"));
        Game.set("soundOn", 1);
    }

    /**
     * Polls for up to 5 seconds with equals, so value must be boxed like the field, Integer or
     * Boolean; the final assertEquals reports the value actually reached.
     */
    static void waitInner(Object owner, String name, Object value) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!value.equals(Game.inner(owner, name)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(value, Game.inner(owner, name));
    }
}
