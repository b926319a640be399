package unnamed;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host with the project's
 * descriptor, and reads or sets the canvas's fields as the tests need.
 */
final class Game {

    static GameCanvas start() throws Exception {
        return start("GreenBeret.jad");
    }

    static synchronized GameCanvas start(final String descriptor) throws Exception {
        if (GreenBeret.canvas == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--resizableDevice", "240", "320", "--propertiesjad", descriptor, "unnamed.GreenBeret"});
                }
            });
            host.setDaemon(true);
            host.start();
            long end = System.currentTimeMillis() + 20000;
            while (GreenBeret.canvas == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
        return GreenBeret.canvas;
    }

    static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(GreenBeret.canvas);
    }

    static int i(String name) throws Exception {
        Object v = get(name);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(GreenBeret.canvas, value);
    }

    /** Waits until the int field has the value; returns whether it did within the time. */
    static boolean waitFor(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (i(name) == value) {
                return true;
            }
            Thread.sleep(20);
        }
        return i(name) == value;
    }

    /** Calls a method of the canvas by name, whatever its access. */
    static Object call(String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(GreenBeret.canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A field of one of the canvas's inner objects (cursorPlayer, rankingScreen, achievementScreen...). */
    static Object inner(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void setInner(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** Picks a title entry with the keys and confirms it. */
    static void titleEntry(int entry) throws Exception {
        toTitle();
        for (int k = 0; k < entry; k++) {
            press(-2);
        }
        press(-5);
    }

    /** Back to the title as the game's own screens go there: state 2 with its enter flag. */
    static void toTitle() throws Exception {
        set("gameState", 2);
        set("enteringState", true);
        waitFor("enteringState", 0, 3000);
        Thread.sleep(200);
    }

    /** Loads a stage through state 8, as the intro and a stage clear do, and waits for play. */
    static void startStage(int stage) throws Exception {
        // The title keeps the menu image that the pause screen draws.
        toTitle();
        set("stageIndex", stage);
        set("takeLife", false);
        set("gameState", 8);
        set("enteringState", true);
        waitFor("gameState", 9, 5000);
        // The first frame of play drops the keys held before it.
        Thread.sleep(300);
    }

    /** A key press and release as the host delivers them, a frame apart. */
    static void press(int keyCode) throws Exception {
        GreenBeret.canvas.keyPressed(keyCode);
        Thread.sleep(100);
        GreenBeret.canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** Holds a key until the int field has the value; returns whether it did within the time. */
    static boolean holdUntil(int keyCode, String name, int value, long millis) throws Exception {
        GreenBeret.canvas.keyPressed(keyCode);
        boolean reached = waitFor(name, value, millis);
        GreenBeret.canvas.keyReleased(keyCode);
        return reached;
    }

    static void hold(int keyCode, long millis) throws Exception {
        GreenBeret.canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        GreenBeret.canvas.keyReleased(keyCode);
    }
}
