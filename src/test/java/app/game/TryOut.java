package app.game;

import KGame.KApp;

/**
 * Test scope only: the try-out MIDlet (README). It begins behind the protection check, where a passed
 * check hands on to KApp.initGame() and startGame(); the MIDlet's own start stays at the check.
 */
public class TryOut extends KApp {

    private boolean started;

    protected void startApp() {
        if (started) {
            return;
        }
        started = true;
        try {
            PassedCheck.pass(this);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        initGame();
        startGame();
    }
}
