package KGame;

import java.util.Vector;

/**
 * Static face of the engine (screen, back buffer, state, keys) and base of the game's view.
 * Key index i is bit 1 << (i + 1): 0..9 = NUM0..NUM9, 10 = *, 11 = #, 12 = UP, 13 = DOWN, 14 = LEFT,
 * 15 = RIGHT, 16 = FIRE, 17 = left soft key, 18 = right soft key.
 */
public abstract class GameView {

    public static int state;
    /** 1: walking into a person or a portal runs its touchScript (Button.autoMove). */
    public static int controlMode = 1;

    /**
     * The first 12 are lcdui's KEY_NUM0..KEY_NUM9, KEY_STAR and KEY_POUND; index i maps to bit 1
     * << (i + 1).
     */
    static final int[] KEY_CODES = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -1, -2, -3, -4, -5, -6, -7};

    static int width;
    static int height;
    static Graphics2 graphics;
    static boolean quit;

    /** Keys down now, keys pressed since the last frame, keys pressed this frame. */
    static int held;
    static int pending;
    static int pressed;
    /** Raw key events since the last frame: int[]{keyCode, 1 = press / 0 = release}. */
    static Vector events = new Vector();

    public static void setState(int s) {
        state = s;
        // The key that left a screen must not act again on the next one.
        pressed = 0;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    public static Graphics2 getGraphics() {
        return graphics;
    }

    public static boolean isKeyPressed(int mask) {
        return (pressed & mask) != 0;
    }

    /** Down now, or pressed this frame: a tap between two frames still counts as held for the frame that sees it. */
    public static boolean isKeyHeld(int mask) {
        return ((held | pressed) & mask) != 0;
    }

    public static boolean anyKeyPressed() {
        return pressed != 0;
    }

    public static boolean isConfirmPressed() {
        // 131136 = 1 << 17 | 1 << 6: FIRE or NUM5.
        return isKeyPressed(131136);
    }

    public static int getKeyCode(int index) {
        // index must be 0..18; anything else throws ArrayIndexOutOfBoundsException.
        return KEY_CODES[index];
    }

    /** MainScreen sets 2 when play begins; it must not reach controlMode, or nobody can be talked to. */
    public static void setKeyMode(int mode) {
    }

    /**
     * Runs on the lcdui event thread and is synchronized with latchKeys on the frame loop. A
     * release clears held but not pending, so a tap between two frames still counts as pressed on
     * the next one.
     */
    static synchronized void keyEvent(int keyCode, int bit, boolean down) {
        if (down) {
            held |= bit;
            pending |= bit;
        } else {
            held &= ~bit;
        }
        events.addElement(new int[]{keyCode, down ? 1 : 0});
    }

    /** Starts a frame: the keys pressed since the last one become this frame's, and their raw events are returned. */
    static synchronized int[][] latchKeys() {
        pressed = pending;
        // Each press is handed to one frame only.
        pending = 0;
        int[][] list = new int[events.size()][];
        events.copyInto(list);
        events.removeAllElements();
        return list;
    }

    static synchronized void clearKeys() {
        held = 0;
        pending = 0;
        pressed = 0;
        events.removeAllElements();
    }

    public abstract void updateFrame();

    public void hideNotify() {
        onHide();
    }

    public void showNotify() {
        onShow();
    }

    /** Raw key press (lcdui key code), called on the frame loop's thread. */
    public void rawKeyPressed(int keyCode) {
    }

    /** Raw key release (lcdui key code), called on the frame loop's thread. */
    public void rawKeyReleased(int keyCode) {
    }

    protected void onHide() {
        // A key released while the canvas is hidden may never send its release, which would leave
        // it held. Both notifications therefore start clean.
        clearKeys();
    }

    protected void onShow() {
        clearKeys();
    }

    /** Asks the frame loop to end the application after this frame. */
    public void quitGame() {
        quit = true;
    }
}
