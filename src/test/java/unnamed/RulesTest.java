/*
 * Calls the canvas's private rules directly by reflection while the game idles at the title:
 * settings and hi-score storage, archive reading, tile probes, the sprite list, collisions and the
 * payment screen's ticks. The tests that change shared fields such as tileCodes, health or
 * purchased put them back, because the other test classes use the same canvas.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called as the game calls them while it waits on its title. */
public class RulesTest {

    @BeforeClass
    public static void title() throws Exception {
        Game.start();
        assertTrue(Game.waitFor("gameState", 2, 20000));
        Game.toTitle();
    }

    /**
     * Unwraps a reflected result to an int as Game.i does, with a Boolean as 0 or 1.
     */
    static int call(String name, Object... args) throws Exception {
        Object r = Game.call(name, args);
        return r instanceof Boolean ? (((Boolean) r).booleanValue() ? 1 : 0) : ((Number) r).intValue();
    }

    @Test
    public void settingsPackOneByteEachAndHiScoreKeepsHundreds() throws Exception {
        Game.set("soundOn", 1);
        Game.set("difficulty", 2);
        Game.set("startLives", 9);
        boolean[] purchased = (boolean[]) Game.get("purchased");
        purchased[0] = true;
        purchased[2] = false;
        Game.call("saveSettings");
        // Without item 2 bought the raised ammo limit is not kept.
        assertEquals(0x01060201, call("accessIntRecord", Boolean.TRUE, "RUSH1", 0, 4, 4));
        // Offset 12 holds the owned items; purchased[0] shows as byte 0 set to 1.
        assertEquals(0x00000001, call("accessIntRecord", Boolean.TRUE, "RUSH1", 0, 12, 4));
        purchased[2] = true;
        Game.call("saveSettings");
        assertEquals(0x01090201, call("accessIntRecord", Boolean.TRUE, "RUSH1", 0, 4, 4));
        purchased[0] = false;
        purchased[2] = false;
        Game.set("difficulty", 1);
        Game.set("startLives", 6);

        Game.set("hiScore", 34567);
        Game.toTitle();
        // 34567 is stored as 345, in hundreds, and read back as 34500.
        assertEquals(345, call("accessIntRecord", Boolean.TRUE, "RUSH1", 0, 0, 4));
        assertEquals(34500, Game.i("hiScore"));
        // A store that does not exist reads as 0.
        assertEquals(0, call("accessIntRecord", Boolean.TRUE, "NONE", 0, 0, 4));
    }

    @Test
    public void archiveEntriesAreReadForwardOrCopied() throws Exception {
        // Three offsets: entries 0 (2 bytes) and 1 (empty); the last offset marks the end.
        byte[] archive = {3, 0, 0, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 7, 9};
        // loadArchive returns 1 on success. In mode false each entry is read once and only
        // forward, so a second read of entry 0 gives null, as do the empty entry 1 and entry 2,
        // which lies past the end.
        assertEquals(1, call("loadArchive", "/x", Boolean.FALSE, archive));
        assertArrayEquals(new byte[] {7, 9}, (byte[]) Game.call("readEntry", 0));
        assertNull(Game.call("readEntry", 1));
        assertNull(Game.call("readEntry", 2));
        // Streaming does not go back.
        assertNull(Game.call("readEntry", 0));
        // In mode true the data is copied, so entry 0 can be read again until releaseArchive drops
        // it; a two-byte input makes loadArchive return 0.
        assertEquals(1, call("loadArchive", "/x", Boolean.TRUE, archive));
        assertArrayEquals(new byte[] {7, 9}, (byte[]) Game.call("readEntry", 0));
        assertArrayEquals(new byte[] {7, 9}, (byte[]) Game.call("readEntry", 0));
        Game.call("releaseArchive");
        assertNull(Game.call("readEntry", 0));
        assertEquals(0, call("loadArchive", "/x", Boolean.FALSE, new byte[] {5, 0}));
    }

    @Test
    public void tileProbesReadTheColumnRowsAsTheirModesSay() throws Exception {
        // tileCodes holds columns of 15 rows each, and x and y divide by 16 into column and row: x
        // 8, y 224 is column 0, row 14, index 14.
        byte[] tiles = new byte[30];
        tiles[14] = 1;              // column 0: floor on row 14
        for (int row = 10; row <= 13; row++) {
            tiles[15 + row] = 2;    // column 1: ladder rows 10 to 13, nothing above
        }
        Object saved = Game.get("tileCodes");
        Game.set("tileCodes", tiles);
        try {
            assertEquals(1, call("getTileAt", 8, 224, 0));
            assertEquals(-1, call("getTileAt", -1, 224, 0));
            assertEquals(1, call("getTileAt", 8, 224, 1));
            // y 220 falls in row 13, empty in column 0, so mode 1 gives -1 there, while y 224
            // finds the floor.
            assertEquals(-1, call("getTileAt", 8, 220, 1));
            // x 20 is column 1. Mode 2 finds the ladder at y 176 (row 11, index 26) and mode 3 at
            // y 192 (row 12), but row 14 is empty, so mode 3 gives -1.
            assertEquals(2, call("getTileAt", 20, 176, 2));
            assertEquals(2, call("getTileAt", 20, 192, 3));
            assertEquals(-1, call("getTileAt", 20, 224, 3));
            // Mode 4: a ladder tile with nothing above, on a row boundary.
            assertEquals(0, call("getTileAt", 20, 160, 4));
            // y 208 is ladder row 13, which has ladder above it, so mode 4 gives -1.
            assertEquals(-1, call("getTileAt", 20, 208, 4));
        } finally {
            Game.set("tileCodes", saved);
        }
    }

    @Test
    public void spriteListLinksSlotsAndReusesFreedOnes() throws Exception {
        int[] pool = (int[]) Game.get("spritePool");
        // The pool has 60 slots of 8 ints, where field 6 links to the previous slot and field 7 to
        // the next; the list starts from field 6 at -1 in every slot and a count of 0.
        for (int i = 0; i < 60; i++) {
            pool[i * 8 + 6] = -1;
        }
        Game.set("spriteCount", 0);
        int a = call("addSprite", 5, 10, 20, 0, 0, 0);
        int b = call("addSprite", 6, 30, 40, 0, 0, 0);
        int c = call("addSprite", 7, 50, 60, 0, 0, 0);
        assertEquals(3, Game.i("spriteCount"));
        assertEquals(a, Game.i("firstSprite"));
        assertEquals(c, Game.i("lastSprite"));
        assertEquals(b, pool[a * 8 + 7]);
        // Removing b links a and c to each other and records c as the slot after the removed one;
        // removing b a second time leaves the count at 2.
        Game.call("removeSprite", b);
        assertEquals(c, pool[a * 8 + 7]);
        assertEquals(a, pool[c * 8 + 6]);
        assertEquals(c, Game.i("nextAfterRemoved"));
        Game.call("removeSprite", b);
        assertEquals(2, Game.i("spriteCount"));
        // The freed slot is reused first. Once all 60 slots are in use the next add returns -1,
        // and event 0 empties the list.
        assertEquals(b, call("addSprite", 8, 0, 0, 0, 0, 0));
        for (int i = 3; i < 60; i++) {
            call("addSprite", 5, 0, 0, 0, 0, 0);
        }
        assertEquals(-1, call("addSprite", 5, 0, 0, 0, 0, 0));
        Game.call("applySpriteEvent", 0);
        assertEquals(0, Game.i("spriteCount"));
    }

    @Test
    public void collisionsHurtOnlyAtTheGatesAndBoxesFollowThePosture() throws Exception {
        assertTrue(call("rectsOverlap", 0, 0, 20, 20, 10, 10, 5, 5) == 1);
        assertFalse(call("rectsOverlap", 0, 0, 20, 20, 30, 10, 5, 5) == 1);
        // Not symmetric: the wider rectangle goes first.
        assertTrue(call("rectsOverlap", 0, 0, 40, 4, 10, -10, 5, 30) == 1);
        assertFalse(call("rectsOverlap", 10, -10, 5, 30, 0, 0, 40, 4) == 1);

        // The player stands at x 100 on the floor at y 224 with health 6; these timer values are
        // the ones at which the hits below do damage.
        Game.set("playerX", 100);
        Game.set("playerY", 224);
        Game.set("playerState", 0);
        Game.set("health", 6);
        Game.set("delayTimer", 0);
        Game.set("protectTimer", 180);
        Game.set("invincibleTimer", 360);
        // A shot at 98,210 hits the standing player: checkCollision returns 1 and health drops by
        // 2, from 6 to 4.
        assertEquals(1, call("checkCollision", 98, 210, 4, 4, Boolean.TRUE, Boolean.FALSE));
        assertEquals(4, Game.i("health"));
        // Crouching lowers the box under a shot at head height.
        Game.set("playerState", 1);
        assertEquals(0, call("checkCollision", 98, 206, 4, 4, Boolean.TRUE, Boolean.FALSE));
        // Invincible (invincibleTimer below its gate): touched, but no damage.
        Game.set("playerState", 0);
        Game.set("delayTimer", 0);
        Game.set("invincibleTimer", 0);
        assertEquals(1, call("checkCollision", 98, 210, 4, 4, Boolean.TRUE, Boolean.FALSE));
        assertEquals(4, Game.i("health"));
        Game.set("invincibleTimer", 360);
        Game.set("health", 2);
        // A hit at health 2 puts the player in playerState 5, after which the fields are put back.
        call("checkCollision", 98, 210, 4, 4, Boolean.TRUE, Boolean.FALSE);
        assertEquals(5, Game.i("playerState"));
        Game.set("playerState", 0);
        Game.set("health", 6);
    }

    @Test
    public void paymentScreenNeedsTheWholeTextBeforeSendingAndBackCancels() throws Exception {
        Object cursor = Game.get("cursorPlayer");
        java.lang.reflect.Method start = cursor.getClass().getDeclaredMethod("startPayment", int.class);
        java.lang.reflect.Method tick = cursor.getClass().getDeclaredMethod("tick");
        // startPayment and tick belong to the payment screen's object; tick returns 0 while the
        // screen stays up and 2 when back cancels it or a result is confirmed.
        start.invoke(cursor, 0);
        // Fee mode 0 sends the activation as item 6, its text naming the product codes.
        assertEquals(6, ((Integer) Game.inner(cursor, "lastPayIndex")).intValue());
        String content = (String) Game.inner(cursor, "smsContent");
        assertTrue(content, content.startsWith("QQ2 133 006 Z600 "));
        assertTrue(content, content.endsWith(" 01 01 Z600"));
        Game.set("confirmPressed", true);
        // While isSending is false, confirm is used up without sending and the screen stays in
        // state 0.
        assertEquals(0, ((Integer) tick.invoke(cursor)).intValue());
        assertEquals(0, ((Integer) Game.inner(cursor, "state")).intValue());
        assertFalse(((Boolean) Game.get("confirmPressed")).booleanValue());
        Game.set("backPressed", true);
        assertEquals(2, ((Integer) tick.invoke(cursor)).intValue());

        // Once sent, the screen waits for the sender and reports unpaid.
        start.invoke(cursor, 3);
        // With isSending true, confirm moves the screen to state 1 and starts the sender thread.
        Game.setInner(cursor, "isSending", Boolean.TRUE);
        Game.set("confirmPressed", true);
        tick.invoke(cursor);
        assertEquals(1, ((Integer) Game.inner(cursor, "state")).intValue());
        SmsSender sender = (SmsSender) Game.inner(cursor, "sender");
        long end = System.currentTimeMillis() + 3000;
        while (sender.status == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(SmsSender.busy);
        assertEquals(2, sender.status);
        // Connector.open fails while Connection.paid is false, so the send loop never runs: status
        // is 2, pendingCount is still 1, and busy is cleared before the status is set.
        assertEquals(1, sender.pendingCount);
        tick.invoke(cursor);
        // The first tick takes in the failed status; the screen then stays, returning 0, until
        // confirm closes it with 2 and nothing bought.
        assertEquals(0, ((Integer) tick.invoke(cursor)).intValue());
        Game.set("confirmPressed", true);
        assertEquals(2, ((Integer) tick.invoke(cursor)).intValue());
        assertFalse(((boolean[]) Game.get("purchased"))[1]);
    }
}
