package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import battle.CharacterData;
import battle.EquipInventory;
import battle.PageCache;

/** Job 10 with two members: 可欣 heals the hero with 回春术 (skills), an item moves to her and she uses it on the hero, equipment moves, status pages, mission. */
public class PartyMembersTest {

    @Test
    public void healingSkillAndMoves() throws Exception {
        Town.newGame();
        Town.gift();
        Town.hireKexin();
        CharacterData hero = (CharacterData) GameWorld.actors.elementAt(0);
        CharacterData kexin = (CharacterData) GameWorld.actors.elementAt(1);
        hero.setHp(50);
        // 技能, 可欣's page, 回春术, 使用, on the hero: 30% of 120, for 20 MP.
        Town.keys("LDF<DFFFW");
        assertEquals(86, hero.getHp());
        assertEquals(50, kexin.getMp());
        Town.leave();
        // 道具, 小还丹, 转移, to 可欣.
        Town.keys("LDDDFFDFDFW");
        assertEquals(0, PageCache.getProps(0).length);
        assertEquals(1, PageCache.getProps(1).length);
        Town.leave();
        // 道具, 可欣's page, her 小还丹, 使用, Down Down: the arrow is back on the hero, and so is the item.
        hero.setHp(50);
        Town.keys("LDDDF<FFDDFW");
        assertEquals(80, hero.getHp());
        Town.leave();
        // 装备, 铁剑 (fifth row), 转移, to 可欣.
        Town.keys("LDDFDDDDFDDFDFW");
        assertEquals(4, EquipInventory.getItems(0).length);
        assertEquals(2, EquipInventory.getItems(1)[1].getId());
        Town.leave();
        // 状态: the right arrow turns to 可欣's page; 任务 (up from 状态) opens the mission page.
        Town.keys("LF>");
        assertEquals(Integer.valueOf(1), Town.get(GameWorld.sceneManager, "selectedActor"));
        Town.keys("RUF");
        assertEquals(Integer.valueOf(10), Town.get(GameWorld.sceneManager, "mode"));
        assertEquals(1, GameWorld.sceneManager.state);
        Town.leave();
        // 装备, 可欣's page, her 铁剑 (second row), 转移, Up wraps past her to the hero.
        Town.keys("LDDF<DFDDFUFW");
        assertEquals(5, EquipInventory.getItems(0).length);
        assertEquals(1, EquipInventory.getItems(1).length);
        Town.leave();
        // 道具, 可欣's page, a 小还丹 given to her, 转移, Up wraps past her to the hero.
        GameWorld.props.addPageToMember(1, 1);
        Town.keys("LDDDF<FDFUFW");
        assertEquals(1, PageCache.getProps(0).length);
        assertEquals(0, PageCache.getProps(1).length);
    }
}
