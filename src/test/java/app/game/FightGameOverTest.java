package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import KGame.GameView;

/**
 * Job 9: a lost fight whose revive offer is sent but not paid (the billing stand-in answers
 * unpaid) fails to revive, and the game ends.
 */
public class FightGameOverTest {

    @Test
    public void anUnpaidReviveEndsTheGame() throws Exception {
        FightPlay.newGame();
        FightPlay.loseFight();
        assertEquals(GameWorld.MIDLET_STATE_REVIVE, GameView.state);
        Play.key(Play.LSK, 200);
        // quit is private and static, so it is read by reflection with a null instance.
        Field quit = GameView.class.getDeclaredField("quit");
        quit.setAccessible(true);
        assertTrue(quit.getBoolean(null));
        // The hero keeps the state it fell with, so no revive happened.
        assertEquals(3, FightPlay.hero().getState());
    }
}
