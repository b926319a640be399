/*
 * Sets Connection.paid, a static that stays set for the rest of the JVM, so each offer here sends
 * its messages into Connection.sent. The tests then check what a paid purchase changes in the
 * fields and in store RUSH1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The one place where the SMS goes out: a test connection answers paid. */
public class PaidTest {

    @BeforeClass
    public static void title() throws Exception {
        Game.start();
        assertTrue(Game.waitFor("gameState", 2, 20000));
        Connection.paid = true;
    }

    /**
     * Waits until the offer screen can send, confirms with -6, and waits for state 2 after the
     * sender has finished. It checks status 1, meaning every message went out, then closes the
     * screen with -6.
     */
    static void pay() throws Exception {
        Object cursor = Game.get("cursorPlayer");
        MenuTest.waitInner(cursor, "isSending", Boolean.TRUE);
        Game.press(-6);
        MenuTest.waitInner(cursor, "state", new Integer(2));
        assertEquals(1, ((SmsSender) Game.inner(cursor, "sender")).status);
        Game.press(-6);
    }

    @Test
    public void paidShopItemIsOwnedAndSaved() throws Exception {
        Game.startStage(0);
        Game.press(-7);
        assertTrue(Game.waitFor("gameState", 110, 1000));
        Game.press(-5);
        assertTrue(Game.waitFor("gameState", 101, 1000));
        // Cleared first, so the count below covers only this purchase.
        Connection.sent.removeAllElements();
        pay();
        assertTrue(Game.waitFor("gameState", 110, 1000));
        assertTrue(((boolean[]) Game.get("purchased"))[0]);
        assertTrue(Game.get("autoKnife").equals(Boolean.TRUE));
        assertEquals(1, Connection.sent.size());
        assertTrue(((String) Connection.sent.elementAt(0)).startsWith("sms://10661234 QQ2 "));
        // Byte 0 of the word at offset 12 marks the shop's first item as owned.
        int word = ((Integer) Game.call("accessIntRecord", Boolean.TRUE, "RUSH1", 0, 12, 4)).intValue();
        assertEquals(1, word & 0xff);
        Game.press(-7);
        assertTrue(Game.waitFor("gameState", 9, 1000));
    }

    @Test
    public void paidActivationSendsTwoMessagesAndEndsTheOffers() throws Exception {
        Game.startStage(0);
        // Starting 8 short of scrollLimit, walking right reaches the stage end and its activation
        // offer (state 101).
        Game.set("scrollX", Game.i("scrollLimit") - 8);
        Connection.sent.removeAllElements();
        GreenBeret.canvas.keyPressed(-4);
        assertTrue(ProgressTest.playUntil(101, 10000));
        GreenBeret.canvas.keyReleased(-4);
        int lives = Game.i("livesLeft");
        pay();
        assertTrue(Game.waitFor("gameState", 9, 1000));
        // The paid activation sends two messages, leaves 2 continues, adds one life and stores 2
        // in the word at offset 8.
        assertEquals(2, Connection.sent.size());
        assertEquals(2, ((Number) Game.get("continues")).intValue());
        assertEquals(lives + 1, Game.i("livesLeft"));
        assertEquals(2, ((Integer) Game.call("accessIntRecord", Boolean.TRUE, "RUSH1", 0, 8, 4)).intValue());
    }
}
