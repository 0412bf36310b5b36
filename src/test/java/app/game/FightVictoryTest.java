package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import KGame.GameView;
import battle.CharacterData;
import battle.PageCache;
import battle.SkillController;

/**
 * Job 9: winning gives the enemy's exp and gold and a loot roll; enough exp levels up (level 8
 * grants the second 龙飞 skill). Every roll is at its lowest: one 山贼 (10 exp, 8 gold), the loot roll wins a 小还丹.
 */
public class FightVictoryTest {

    @Test
    public void victoryGivesExpGoldLootLevelAndSkill() throws Exception {
        FightPlay.newGame();
        FightPlay.dice(0);
        FightPlay.hero().setLevel(7);
        // 140 + the 山贼's 10 = 150, which is 8 over the 142 needed, so level 8 is reached with 8
        // exp left.
        FightPlay.hero().setExperience(140);   // level 8 needs 142
        int gold = CharacterData.getGold();
        FightPlay.walkIntoFight();
        // At most 10 rounds of attacks, until the fight ends and the state leaves FIGHT.
        for (int i = 0; i < 10 && GameView.state == FightPlay.FIGHT; i++) {
            FightPlay.press("FF");
            FightPlay.untilMenu();
        }
        assertEquals(FightPlay.MAP, GameView.state);
        assertEquals(8, FightPlay.hero().getLevel());
        assertEquals(140 + 10 - 142, FightPlay.hero().getExperience());
        assertEquals(gold + 8, CharacterData.getGold());
        // Three skills once level 8 adds the second one.
        assertEquals(3, SkillController.getSkills(0).length);
        // The loot roll's 小还丹 is the one item in the bag.
        assertEquals(1, PageCache.member0Pages.size());
        // The level-up leaves HP full.
        assertEquals(FightPlay.hero().getMaxHp(), FightPlay.hero().getHp());
    }
}
