package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import battle.CharacterData;
import battle.EquipInventory;

/** Job 12: the depot keeper takes money and equipment in and gives them back, also in a game started again from the title. */
public class DepotTest {

    @Test
    public void putInAndTakeOutMoneyAndEquipment() throws Exception {
        Town.newGame();
        // 设置, exit (three right), yes: back on the title (GameWorld.resetScene), then a new game again.
        Town.keys("LDDDDF>>>DF");
        assertEquals(GameWorld.MIDLET_STATE_TITLE, Town.state());
        Town.startFromTitle();
        Town.visit(Town.DEPOT);
        Play.frames(30);
        // 存取金钱 -> 存钱 20.
        Play.key(Play.FIRE, 20);
        Play.key(Play.FIRE, 20);
        Play.key('2', 5);
        Play.key('0', 5);
        Play.key(Play.FIRE, 80);
        // Gold started at 50: 50 - 20 leaves 30, and the depot now holds the 20.
        assertEquals(30, CharacterData.getGold());
        assertEquals(20, GameWorld.depot.money);
        // 取钱 10.
        Play.key(Play.FIRE, 20);
        Play.key(Play.RSK, 20);
        Play.key(Play.DOWN, 20);
        Play.key(Play.FIRE, 20);
        Play.key('1', 5);
        Play.key('0', 5);
        Play.key(Play.FIRE, 80);
        // Taking out 10 gives 30 + 10 = 40 gold and leaves 20 - 10 = 10 in the depot.
        assertEquals(40, CharacterData.getGold());
        assertEquals(10, GameWorld.depot.money);
        Play.key(Play.RSK, 20);
        Play.key(Play.RSK, 20);
        // 存取物品 -> 装备 -> 存放: the member's second piece (木布帽).
        Town.walk("U");
        Play.frames(30);
        Play.key(Play.UP, 20);
        Play.key(Play.FIRE, 20);
        Play.key(Play.DOWN, 20);
        Play.key(Play.FIRE, 20);
        Play.key(Play.FIRE, 20);
        Play.key(Play.FIRE, 20);
        Play.key(Play.DOWN, 20);
        Play.key(Play.FIRE, 80);
        // Storing the piece takes member 0 from four pieces to three.
        assertEquals(3, EquipInventory.getItems(0).length);
        // 取出 it again, to the first member.
        Play.key(Play.RSK, 20);
        Play.key(Play.RSK, 20);
        Play.key(Play.DOWN, 20);
        Play.key(Play.FIRE, 20);
        Play.key(Play.FIRE, 20);
        Play.key(Play.FIRE, 80);
        // Taking it out adds the piece back as the last entry, index 3, with id 31.
        assertEquals(4, EquipInventory.getItems(0).length);
        assertEquals(31, EquipInventory.getItems(0)[3].getId());
    }
}
