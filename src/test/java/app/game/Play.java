package app.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import KGame.GameView;
import KGame.KApp;

/**
 * Test scope only: plays the game frame by frame behind the protection check. start() launches
 * the MIDlet in MicroEmulator's headless host; the MIDlet (Behind) passes the check for this run
 * and calls KApp.initGame() as a passed check does; the test then runs the frame loop's own
 * tick() itself, so every step is repeatable. Keys go through the engine canvas as the phone's do.
 */
public final class Play {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    public static KApp app;

    /** The MIDlet that stands behind a passed check and builds the game without starting its loop. */
    public static class Behind extends KApp {
        private boolean started;

        protected void startApp() {
            if (!started) {
                started = true;
                try {
                    PassedCheck.pass(this);
                } catch (Exception e) {
                    throw new RuntimeException(e.toString());
                }
                initGame();
            }
        }
    }

    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", Behind.class.getName()});
        app = KApp.getApp();
    }

    /** As start(), with the record stores kept in files under user.home, so that they outlive this JVM. */
    public static void startWithFileRecords() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", Behind.class.getName()});
        app = KApp.getApp();
    }

    public static GameWorld world() throws Exception {
        Field f = KApp.class.getDeclaredField("view");
        f.setAccessible(true);
        return (GameWorld) f.get(app);
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            app.tick();
        }
    }

    /** Presses and releases a key (lcdui key code: '0'..'9', or the constants above), then runs frames. */
    public static void key(int keyCode, int framesAfter) throws Exception {
        Field f = KApp.class.getDeclaredField("canvas");
        f.setAccessible(true);
        Canvas canvas = (Canvas) f.get(app);
        Method press = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        Method release = Canvas.class.getDeclaredMethod("keyReleased", int.class);
        press.setAccessible(true);
        release.setAccessible(true);
        press.invoke(canvas, Integer.valueOf(keyCode));
        app.tick();
        release.invoke(canvas, Integer.valueOf(keyCode));
        frames(framesAfter);
    }

    /** Runs frames until the game is in the given GameWorld state; false if it never gets there. */
    public static boolean untilState(int state, int maxFrames) {
        for (int i = 0; i < maxFrames && GameView.state != state; i++) {
            app.tick();
        }
        return GameView.state == state;
    }
}
