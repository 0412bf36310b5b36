package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import KGame.GameView;

/** Job 16: flying bought through key 9, with the billing stand-in set paid by this test alone. */
public class PurchaseFlyingTest {

    /** Key 9 offers flying only until it is bought; then it flies. */
    @Test
    public void paidFlyingIsGrantedAndKey9ThenFlies() throws Exception {
        PurchaseTest.newGameOnTheMap();
        PendingRequest.paid = true;
        try {
            Play.key('9', 5);
            assertEquals(GameWorld.MIDLET_STATE_PURCHASE, GameView.state);
            Play.key(Play.FIRE, 5);
            assertEquals("flying offer", 5, PurchaseScreen.purchaseType);
            Play.key(Play.LSK, 1);
            assertTrue(Play.untilState(GameWorld.MIDLET_STATE_MAP, 100));
        } finally {
            PendingRequest.paid = false;
        }
        assertTrue(Button.canFly);
        Play.key('9', 5);
        assertEquals(GameWorld.MIDLET_STATE_MAP, GameView.state);
        assertEquals("took off", 1, Button.pressCount);
        Play.key('9', 5);
        assertEquals("landed", 0, Button.pressCount);
    }
}
