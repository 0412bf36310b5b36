package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import KGame.GameView;
import battle.Progress;
import battle.SkillController;

/** Job 9: a skill costs its MP, its effect plays to the end and the turn passes on. */
public class FightSkillTest {

    @Test
    public void theSkillCostsMpAndItsEffectEnds() throws Exception {
        FightPlay.newGame();
        FightPlay.walkIntoFight();
        int mp = FightPlay.hero().getStamina();
        int cost = SkillController.getSkills(0)[1].getMaxMana();
        FightPlay.press("LFDFF");       // 技, the list, down to 剑击, use it, the target
        FightPlay.untilMenu();
        assertEquals(mp - cost, FightPlay.hero().getStamina());
        assertTrue(GameView.state == FightPlay.MAP || Progress.phase == 2);
    }
}
