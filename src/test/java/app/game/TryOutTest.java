package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import KGame.GameView;

/** Job 2: behind the check, KApp.initGame() and startGame() play the intro logo and reach the title menu. */
public class TryOutTest {

    @Test
    public void theIntroEndsOnTheTitleMenu() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "app.game.TryOut"});
        long end = System.currentTimeMillis() + 20000;
        while (GameView.state != GameWorld.MIDLET_STATE_TITLE && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(GameWorld.MIDLET_STATE_TITLE, GameView.state);
    }
}
