package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import KGame.GameView;
import battle.CharacterData;
import battle.PageCache;

/**
 * Issue 5: the option chosen in the dialogue box is what the script's main.getSelect reads, and the
 * row chosen in a list menu reaches that menu's Listener (here the shop's goods list).
 */
public class MenuChoiceTest {

    @Test
    public void dialogueChoiceAndListSelection() throws Exception {
        Town.newGame();
        Town.visit(Town.SHOP);
        Play.frames(30);
        // Down from the first option wraps to the last, 离开 (4): the script ends, no shop.
        Town.keys("DF");
        assertEquals(GameWorld.MIDLET_STATE_MAP, GameView.state);
        Town.walk("U");
        Play.frames(30);
        // 买道具 (2): the script opens the shop for items.
        Town.keys("UUF");
        assertEquals(GameWorld.MIDLET_STATE_SHOP, GameView.state);
        Object shop = Town.get(GameWorld.class, "tradeMenu");
        assertEquals(Integer.valueOf(2), Town.get(shop, "shopType"));
        // The second goods row (还丹, 30G) reaches ShopScreen.onMenuSelect, which asks for the buyer.
        Town.keys("DF");
        assertEquals(Integer.valueOf(1), Town.get(shop, "state"));
        Town.keys("FW");
        assertEquals(20, CharacterData.getGold());
        assertEquals(2, PageCache.getProps(0)[0].getIndex());
    }
}
