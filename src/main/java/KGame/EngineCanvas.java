package KGame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The lcdui canvas the game is shown on: full screen, with a back buffer of the game's logical size
 * that the frame loop draws into and flushes. Keys go to GameView.
 */
final class EngineCanvas extends GameCanvas {

    final Image buffer;
    GameView view;

    EngineCanvas(int w, int h) {
        // false: keyPressed and keyReleased are still called for every key, game keys included.
        super(false);
        setFullScreenMode(true);
        buffer = Image.createImage(w, h);
    }

    public void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        GameView.keyEvent(keyCode, keyBit(keyCode), true);
    }

    protected void keyReleased(int keyCode) {
        GameView.keyEvent(keyCode, keyBit(keyCode), false);
    }

    protected void hideNotify() {
        // view stays null until KApp.initGame has built the game's view; notifications before that
        // are dropped.
        if (view != null) {
            view.hideNotify();
        }
    }

    protected void showNotify() {
        if (view != null) {
            view.showNotify();
        }
    }

    /** Digits, * and # and the soft keys by code; arrows and FIRE by game action; 0 for other keys. */
    int keyBit(int keyCode) {
        // Key codes are checked first because a digit may also map to a game action. Checking
        // actions first could turn a digit into an arrow. Only the first 12 codes (digits, * and
        // #) are matched here, and bit 0 is never produced.
        for (int i = 0; i < 12; i++) {
            if (GameView.KEY_CODES[i] == keyCode) {
                return 1 << (i + 1);
            }
        }
        if (keyCode == -6) {
            return 1 << 18;
        }
        if (keyCode == -7) {
            return 1 << 19;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // getGameAction throws for a code that is not a valid key code; such a key gives 0.
            return 0;
        }
        switch (action) {
        case UP:
            return 1 << 13;
        case DOWN:
            return 1 << 14;
        case LEFT:
            return 1 << 15;
        case RIGHT:
            return 1 << 16;
        case FIRE:
            return 1 << 17;
        }
        return 0;
    }
}
