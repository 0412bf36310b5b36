package KGame;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. startApp shows the splash and licence check (app.game.GameCanvas), which calls
 * initGame and startGame once it has passed.
 */
public class KApp extends MIDlet implements Runnable {

    static final int WIDTH = 240;
    static final int HEIGHT = 320;
    /**
     * 65 ms a frame is about 15 frames per second.
     */
    static final int FRAME_MILLIS = 65;

    private static KApp app;

    private app.game.GameCanvas splash;
    private EngineCanvas canvas;
    private GameView view;
    private Thread loop;
    private boolean destroyed;

    public KApp() {
        // getApp returns the last KApp constructed, or null before any.
        app = this;
    }

    public static KApp getApp() {
        return app;
    }

    protected void startApp() {
        // startApp runs again after a pause. The splash is built only once, and after initGame the
        // engine canvas is shown again.
        if (splash == null) {
            splash = new app.game.GameCanvas(this, 0);
            splash.startThread();
        } else if (canvas != null) {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        destroyed = true;
        // Ends the frame loop. destroyed keeps run from calling exit, and so notifyDestroyed,
        // after the platform has destroyed the app.
        GameView.quit = true;
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /** Builds the engine canvas and its back buffer, then the game's view, which reads them. */
    public void initGame() {
        canvas = new EngineCanvas(WIDTH, HEIGHT);
        GameView.width = WIDTH;
        GameView.height = HEIGHT;
        GameView.graphics = new Graphics2(canvas.buffer.getGraphics(), WIDTH, HEIGHT);
        view = new app.game.GameWorld();
        // Set last, so hide and show notifications reach the view only once it exists.
        canvas.view = view;
    }

    /** Shows the engine canvas and starts the frame loop. */
    public void startGame() {
        Display.getDisplay(this).setCurrent(canvas);
        // Started only once; a later startGame just shows the canvas.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void run() {
        while (!GameView.quit) {
            long start = System.currentTimeMillis();
            try {
                tick();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Sleeps what is left of 65 ms: a 40 ms frame sleeps 25. A frame that overruns still
            // sleeps 1 ms, so other threads get to run.
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
        // quitGame ends the loop without destroyApp, so exit tells the platform.
        if (!destroyed) {
            exit();
        }
    }

    /** One frame: latch the keys, hand on the raw key events, update and paint, show it, drop the frame's keys. */
    public void tick() {
        int[][] events = GameView.latchKeys();
        for (int i = 0; i < events.length; i++) {
            if (events[i][1] == 1) {
                view.rawKeyPressed(events[i][0]);
            } else {
                view.rawKeyReleased(events[i][0]);
            }
        }
        // Every frame starts with the whole screen as its clip and black as its colour, as a new frame's Graphics does.
        GameView.graphics.resetClip();
        GameView.graphics.setColor(0);
        view.updateFrame();
        canvas.flushGraphics();
        // A press counts for this frame's updateFrame only.
        GameView.pressed = 0;
    }
}
