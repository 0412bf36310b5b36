package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import battle.EquipInventory;

/** Job 10, equipment page of the party menu: take off, equip, details; a piece above the hero's level is refused. */
public class PartyEquipmentTest {

    @Test
    public void takeOffEquipAndDetails() throws Exception {
        Town.newGame();
        Town.gift();
        // 装备, the first piece (龙飞剑, weapon slot 1), 卸下.
        Town.keys("LDDFFDFW");
        // Slot 0 means not worn. 1 is the weapon slot it held before.
        assertEquals(0, EquipInventory.getItems(0)[0].getEquippedSlot());
        // 装备 it again.
        Town.keys("FFW");
        assertEquals(1, EquipInventory.getItems(0)[0].getEquippedSlot());
        // 铁剑 (fifth row) needs level 2: refused, the sword stays on.
        Town.keys("DDDDFFW");
        // The refused piece stays off, and the sword keeps its slot.
        assertEquals(0, EquipInventory.getItems(0)[4].getEquippedSlot());
        assertEquals(1, EquipInventory.getItems(0)[0].getEquippedSlot());
        // 查看详情.
        Town.keys("FDDDF");
        // sceneManager state 3 is the details view.
        assertEquals(3, GameWorld.sceneManager.state);
    }
}
