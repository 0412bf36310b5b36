package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import battle.CharacterData;
import battle.PageCache;

/** Job 10, items page of the party menu (left soft key): use an item, read its details, drop one; a battle-only charm is kept. */
public class PartyItemsTest {

    @Test
    public void useReadAndDropItems() throws Exception {
        Town.newGame();
        Town.gift();
        // Two more 小还丹 from the shop (买道具, first row, first member, twice).
        Town.visit(Town.SHOP);
        Play.frames(30);
        Town.keys("UUFFFWFFW");
        Town.leave();
        // One 小还丹 from the gift and two from the shop.
        assertEquals(3, PageCache.getProps(0).length);
        CharacterData hero = (CharacterData) GameWorld.actors.elementAt(0);
        // 50 + 30 = 80, so the whole 30 shows up in the HP.
        hero.setHp(50);
        // 道具, the first item, 使用, on the hero: 小还丹 heals 30.
        Town.keys("LDDDFFFFW");
        assertEquals(80, hero.getHp());
        // The used item is consumed: 3 become 2.
        assertEquals(2, PageCache.getProps(0).length);
        // 查看详情 shows the details (state 3) until the back key.
        Town.keys("FDDDF");
        assertEquals(3, GameWorld.sceneManager.state);
        // Back to the action list, 丢弃 (one up), 确定.
        Town.keys("RUFDFWW");
        // The dropped item is gone: 2 become 1.
        assertEquals(1, PageCache.getProps(0).length);
        Town.leave();
        // A 铁甲符 from the shop (买道具, eighth row, first member).
        Town.walk("U");
        Play.frames(30);
        Town.keys("UUFDDDDDDDFFW");
        Town.leave();
        // 道具, the 铁甲符 (second item), 使用: it is for fights only, so after the message it is still in the bag.
        Town.keys("LDDDFDFFW");
        // The remaining 小还丹 and the 铁甲符. The charm (id 8) is still in the bag after the refusal.
        assertEquals(2, PageCache.getProps(0).length);
        assertEquals(8, PageCache.getProps(0)[1].getPropId());
    }
}
