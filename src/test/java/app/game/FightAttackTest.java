package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import KGame.GameView;
import battle.Progress;

/** Jobs 8 and 9: the chasing enemy on the field starts a fight; the attack command hurts it and the enemies take their turn. */
public class FightAttackTest {

    @Test
    public void theAttackHurtsTheEnemyAndTheTurnGoesOn() throws Exception {
        FightPlay.newGame();
        FightPlay.walkIntoFight();
        assertEquals(FightPlay.FIGHT, GameView.state);
        assertEquals(2, Progress.phase);
        int before = FightPlay.enemyHp();
        FightPlay.press("FF");          // 攻, then the target
        FightPlay.untilMenu();
        assertTrue(FightPlay.enemyHp() < before);
        // the enemies have had their turn and the menu is back, or the fight was won
        assertTrue(GameView.state == FightPlay.MAP || Progress.phase == 2);
    }
}
