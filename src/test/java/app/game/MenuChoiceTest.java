package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import KGame.GameView;

/** Job 6: in a choice dialogue the cursor wraps, and the script reads the option it wrapped to (shop.s). */
public class MenuChoiceTest {

    @Test
    public void theChoiceWrapsToTheLastOption() throws Exception {
        Town.newGame();
        Town.visit(Town.SHOP);
        Play.frames(30);
        // Down from the first option wraps to the last, 离开 (4): the script ends, no shop.
        Town.keys("DF");
        assertEquals(GameWorld.MIDLET_STATE_MAP, GameView.state);
    }
}
