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
        Play.key(Play.FIRE, 20);
        Play.key(Play.FIRE, 20);
        Play.key(Play.FIRE, 20);
        Play.key(Play.FIRE, 60);
        assertEquals(10, CharacterData.getGold());
        assertEquals(5, EquipInventory.getItems(0).length);
        assertEquals(1, EquipInventory.getItems(0)[4].getId());
        Play.key(Play.RSK, 20);
        Play.key(Play.RSK, 20);
        assertEquals(GameWorld.MIDLET_STATE_MAP, GameView.state);
        // 卖装备: the member, the fifth row (木剑), 确定 -> 20G back.
        Town.walk("U");
        Play.frames(30);
        Play.key(Play.UP, 20);
        Play.key(Play.FIRE, 20);
        Play.key(Play.FIRE, 20);
        for (int i = 0; i < 4; i++) {
            Play.key(Play.DOWN, 20);
        }
        Play.key(Play.FIRE, 20);
        Play.key(Play.DOWN, 20);
        Play.key(Play.FIRE, 80);
        assertEquals(30, CharacterData.getGold());
        assertEquals(4, EquipInventory.getItems(0).length);
        Play.key(Play.RSK, 20);
        Play.key(Play.RSK, 20);
        // 买道具: 小还丹 (10G); then 卖道具 it (5G).
        Town.walk("U");
        Play.frames(30);
        Play.key(Play.UP, 20);
        Play.key(Play.UP, 20);
        Play.key(Play.FIRE, 20);
        Play.key(Play.FIRE, 20);
        Play.key(Play.FIRE, 20);
        Play.key(Play.FIRE, 60);
        assertEquals(20, CharacterData.getGold());
        assertEquals(1, PageCache.getProps(0).length);
        Play.key(Play.RSK, 20);
        Play.key(Play.RSK, 20);
        Town.walk("U");
        Play.frames(30);
        Play.key(Play.UP, 20);
        Play.key(Play.UP, 20);
        Play.key(Play.UP, 20);
        Play.key(Play.FIRE, 20);
        Play.key(Play.FIRE, 20);
        Play.key(Play.FIRE, 20);
        Play.key(Play.DOWN, 20);
        Play.key(Play.FIRE, 80);
        assertEquals(25, CharacterData.getGold());
        assertEquals(0, PageCache.getProps(0).length);
    }
}
