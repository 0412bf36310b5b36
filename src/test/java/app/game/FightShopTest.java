package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import battle.CharacterData;

/** Job 9: the fight's shop (商) refuses a purchase without the gold, and a later purchase in the same fight takes the price and gives the item. */
public class FightShopTest {

    @Test
    public void aRefusedPurchaseDoesNotBlockTheNext() throws Exception {
        FightPlay.newGame();
        FightPlay.hero().setHp(50);
        FightPlay.walkIntoFight();
        // Sets gold to exactly 5 whatever it was, below the 20 the first row costs, so the first
        // purchase must be refused.
        CharacterData.addGold(5 - CharacterData.getGold());
        FightPlay.press("UFFDF");       // 商, 金创散 (the first row: 20 gold, 50 HP), buy, 确定: not enough gold
        assertEquals(5, CharacterData.getGold());
        CharacterData.addGold(100);
        FightPlay.press("FDFF");        // buy, 确定, the member
        // 5 + 100 = 105 before the second purchase, less one price of 20. The refused attempt must
        // have taken nothing.
        assertEquals(105 - 20, CharacterData.getGold());
        assertEquals(100, FightPlay.hero().getHp());
    }
}
