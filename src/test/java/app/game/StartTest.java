package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import KGame.GameView;
import KGame.KApp;

/** Job 1: the MIDlet's own start shows the protection splash and, without /_bb, stops there. */
public class StartTest {

    @Test
    public void theStartStopsAtTheCheckWithoutTheResource() throws Exception {
        assertNull(GameCanvas.class.getResourceAsStream("/_bb"));
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "KGame.KApp"});
        assertNotNull(KApp.getApp());
        Thread.sleep(1500);
        // initGame never ran: no back buffer, no game view, no title.
        assertNull(GameView.getGraphics());
        assertEquals(0, GameView.state);
    }
}
