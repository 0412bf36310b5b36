package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import KGame.GameView;
import battle.Progress;

/** Jobs 8 and 9: the chasing enemy on the field starts a fight; the attack takes from its target the damage shown. */
public class FightAttackTest {

    @Test
    public void theAttackTakesTheDamageShown() throws Exception {
        FightPlay.newGame();
        FightPlay.walkIntoFight();
        assertEquals(FightPlay.FIGHT, GameView.state);
        // Phase 2 is the same phase untilMenu waits for.
        assertEquals(2, Progress.phase);
        int[] before = FightPlay.enemyHps();
        FightPlay.press("FF");          // 攻, then the target
        FightPlay.untilMenu();
        int target = ((Integer) FightPlay.shown("selectedIndex")).intValue();
        int shown = ((Integer) FightPlay.shown("damageAmount")).intValue();
        // 18 follows from seed 1 set in FightPlay.newGame. Changing the seed or the order of rolls
        // changes it.
        assertEquals(18, shown);
        assertEquals(before[target] - shown, FightPlay.enemyHps()[target]);
    }
}
