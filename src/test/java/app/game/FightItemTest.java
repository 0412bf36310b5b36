package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import battle.PageCache;

/** Job 9: an item from the bag (小还丹 from the town's gift tile) heals 30 HP and is used up. */
public class FightItemTest {

    @Test
    public void theItemHealsAndLeavesTheBag() throws Exception {
        FightPlay.newGame();
        FightPlay.takeGift();
        assertEquals(1, PageCache.member0Pages.size());
        // Set before the fight so the whole 30 HP heal shows.
        FightPlay.hero().setHp(50);
        FightPlay.walkIntoFight();
        FightPlay.press("RFFF");        // 物, the item, the member
        // 50 + 30 = 80.
        assertEquals(80, FightPlay.hero().getHp());
        // The bag held one item, and using it empties the bag.
        assertEquals(0, PageCache.member0Pages.size());
    }
}
