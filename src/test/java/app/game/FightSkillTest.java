package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import battle.SkillController;

/** Job 9: a skill costs its MP, its effect plays to the end and its target loses the damage shown. */
public class FightSkillTest {

    @Test
    public void theSkillCostsMpAndHurtsItsTarget() throws Exception {
        FightPlay.newGame();
        FightPlay.walkIntoFight();
        int mp = FightPlay.hero().getMp();
        // The cost is read from the skill data before the fight action, so the expected MP does
        // not hard-code a price.
        int cost = SkillController.getSkills(0)[1].getMpCost();
        int[] before = FightPlay.enemyHps();
        FightPlay.press("LFDFF");       // 技, the list, down to 剑击, use it, the target
        FightPlay.untilMenu();
        assertEquals(mp - cost, FightPlay.hero().getMp());
        // The target is read back from the screen, since it is whichever enemy the cursor rested
        // on.
        int target = ((Integer) FightPlay.shown("selectedIndex")).intValue();
        int shown = ((Integer) FightPlay.shown("damageAmount")).intValue();
        assertEquals(20, shown);
        assertEquals(before[target] - shown, FightPlay.enemyHps()[target]);
    }
}
