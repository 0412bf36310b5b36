package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import battle.Actor;
import battle.Progress;

/**
 * Job 9, the enemies' turns: every roll at its highest (two 毒蛇); the first snake, below a tenth of
 * its HP, runs away, and the next one's turn still starts with its poison tick (a tenth of its max HP).
 */
public class FightRunawayTest {

    @Test
    public void theEnemyAfterARunawayTakesItsPoison() throws Exception {
        FightPlay.newGame();
        FightPlay.takeGift();
        FightPlay.hero().setHp(50);
        FightPlay.dice(1);
        FightPlay.walkIntoFight();
        Actor fleeing = (Actor) GameWorld.battleView.scene.slots.elementAt(0);
        Actor poisoned = (Actor) GameWorld.battleView.scene.slots.elementAt(1);
        // Sets HP to exactly 1 whatever it was (80 becomes 80 + (1 - 80) = 1), which is below a
        // tenth of any max HP of 10 or more, so this snake runs.
        fleeing.addHp(1 - fleeing.getHp());
        poisoned.setPoison(1);
        FightPlay.press("RFFF");        // 物, the item, the member: the hero's turn touches no enemy
        // Capped at 100 frames. If phase 2 never ends, the test goes on and the later assertions
        // fail.
        for (int i = 0; i < 100 && Progress.phase == 2; i++) {
            Play.frames(1);             // until the enemies' turns begin
        }
        FightPlay.untilMenu();
        assertEquals(5, fleeing.getState());
        assertEquals(1, GameWorld.battleView.scene.slots.size());
        // Integer division: a max HP of 55 loses 55 / 10 = 5 and leaves 50.
        assertEquals(poisoned.getMaxHp() - poisoned.getMaxHp() / 10, poisoned.getHp());
    }
}
