package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import KGame.GameView;
import battle.CharacterData;
import battle.EquipInventory;
import battle.SkillController;

/** Job 13: the innkeeper's recruit menu, the duel with the chosen hero, who then joins with her starting equipment. */
public class HireTest {

    @Test
    public void theChosenHeroDuelsAndJoins() throws Exception {
        Town.newGame();
        Town.visit(Town.RECRUIT);
        Play.frames(30);
        Town.keys("5FD");
        // The highlight and the description follow the cursor to her row.
        assertEquals("可欣", TeamScreen.getPartners()[app.ui.ItemListScreen.scrollOffset].label);
        Town.keys("FDF");
        // The duel against 可欣 (enemy 52) starts as a hire fight.
        Play.untilState(GameWorld.MIDLET_STATE_BATTLE, 400);
        // fightEndState 1 marks the fight as the hire duel.
        assertEquals(1, GameWorld.fightEndState);
        assertEquals("可欣", ((battle.Actor) GameWorld.battleView.scene.slots.elementAt(0)).getLabel());
        Town.winDuel();
        assertEquals(GameWorld.MIDLET_STATE_MAP, GameView.state);
        // Two actors: the hero at index 0 and 可欣 at 1.
        assertEquals(2, GameWorld.actors.size());
        CharacterData kexin = (CharacterData) GameWorld.actors.elementAt(1);
        assertEquals("可欣", kexin.getName());
        assertEquals(196, kexin.getJob());
        // Her starting staff (11), equipped, and her skills (回春术 is 9).
        assertEquals(1, EquipInventory.getItems(1).length);
        assertEquals(11, EquipInventory.getItems(1)[0].getId());
        assertEquals(9, SkillController.getSkills(1)[1].getSkillId());
        // Back at the recruiter: 分离队友, her row, 确定; the message closes by itself, and the dismiss list (2) shows again.
        Town.walk("U");
        Play.frames(30);
        Town.keys("5DFDFDF");
        Object team = Town.get(Play.world(), "shopScene");
        // The scene's state 2 is the dismiss list shown again after the message.
        assertEquals(2, ((Integer) Town.get(team, "state")).intValue());
        // Only the hero is left.
        assertEquals(1, GameWorld.actors.size());
        // Back, 招募队友, her row (now the last), 确定: beaten before, she rejoins from her record, with no duel.
        Town.keys("RFDDDDFDF");
        // She is back at index 1 straight after the keys, with no battle state waited for.
        assertEquals("可欣", ((CharacterData) GameWorld.actors.elementAt(1)).getName());
    }
}
