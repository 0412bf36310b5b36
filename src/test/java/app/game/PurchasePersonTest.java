package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import KGame.GameView;

/** Job 16: the purchase panel as a person opens it; the billing stand-in answers unpaid. */
public class PurchasePersonTest {

    /** A person (seller.s) opens the panel with the golden sets: two are picked, then sent; nothing reaches the depot. */
    @Test
    public void personOffersGoldenSetsThroughThePicker() throws Exception {
        PurchaseTest.newGameOnTheMap();
        Button map = Play.world().map;
        for (int i = 0; i < 20 && map.getPlayerY() > 8; i++) {
            Play.key('2', 10);
        }
        for (int i = 0; i < 20 && map.getPlayerX() < 11; i++) {
            Play.key('6', 10);
        }
        assertEquals("beside the seller", 11 * 100 + 8, map.getPlayerX() * 100 + map.getPlayerY());
        String before = PurchaseTest.holdings();
        Play.key('2', 20);
        for (int i = 0; i < 6 && GameView.state != GameWorld.MIDLET_STATE_PURCHASE; i++) {
            Play.key(Play.FIRE, 10);
        }
        assertEquals(GameWorld.MIDLET_STATE_PURCHASE, GameView.state);
        Play.key(Play.FIRE, 5);
        assertEquals("golden set offer", 7, PurchaseScreen.purchaseType);
        Play.key(Play.LSK, 5);
        assertEquals("set picker", 2, GameWorld.purchasePanel.state);
        Play.key(Play.FIRE, 3);
        Play.key(Play.RIGHT, 3);
        Play.key(Play.FIRE, 3);
        PurchaseTest.sendUnpaidAndGoBack(Play.FIRE);
        assertEquals(before, PurchaseTest.holdings());
    }
}
