package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import KGame.GameView;
import battle.CharacterData;
import battle.EquipInventory;
import battle.PageCache;

/** Job 11: the shopkeeper's menu opens the shop; equipment and items are bought and sold for gold. */
public class ShopTest {

    @Test
    public void buyAndSellEquipmentAndItems() throws Exception {
        Town.newGame();
        Town.visit(Town.SHOP);
        Play.frames(30);
        // 买装备: the first goods row (木剑, 40G), to the first member.
        Town.keys("FFFFW");
        assertEquals(10, CharacterData.getGold());
        assertEquals(5, EquipInventory.getItems(0).length);
        assertEquals(1, EquipInventory.getItems(0)[4].getId());
        Town.keys("RR");
        assertEquals(GameWorld.MIDLET_STATE_MAP, GameView.state);
        // 卖装备: the member, the fifth row (木剑), 确定 -> 20G back.
        Town.walk("U");
        Play.frames(30);
        Town.keys("UFFDDDDFDFW");
        assertEquals(30, CharacterData.getGold());
        assertEquals(4, EquipInventory.getItems(0).length);
        Town.keys("RR");
        // 买道具: 小还丹 (10G); then 卖道具 it (5G).
        Town.walk("U");
        Play.frames(30);
        Town.keys("UUFFFFW");
        assertEquals(20, CharacterData.getGold());
        assertEquals(1, PageCache.getProps(0).length);
        Town.keys("RR");
        Town.walk("U");
        Play.frames(30);
        Town.keys("UUUFFFDFW");
        assertEquals(0, PageCache.getProps(0).length);
    }
}
