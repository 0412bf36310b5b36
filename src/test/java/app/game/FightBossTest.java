package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import KGame.GameView;
import battle.Actor;

/** Job 8: past the chasing bandit (escaped), the boss at the south of the field speaks and starts its fight. */
public class FightBossTest {

    @Test
    public void theBossStartsItsFight() throws Exception {
        FightPlay.newGame();
        FightPlay.walkIntoFight();
        FightPlay.press("LFF");         // escape from the bandit
        FightPlay.untilMenu();
        assertEquals(FightPlay.MAP, GameView.state);
        for (int i = 0; i < 20 && GameView.state != FightPlay.FIGHT; i++) {
            Play.key(Play.DOWN, 20);
            Play.key('5', 20);          // the boss's words
        }
        FightPlay.untilMenu();
        assertEquals(FightPlay.FIGHT, GameView.state);
        assertEquals("山大王", ((Actor) GameWorld.battleView.world.slots.elementAt(0)).getLabel());
    }
}
