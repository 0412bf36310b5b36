package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import KGame.GameView;

/** Job 9: the escape skill (逃跑) costs a tenth of the base MP and leaves the fight for the map. */
public class FightEscapeTest {

    @Test
    public void escapingReturnsToTheMap() throws Exception {
        FightPlay.newGame();
        FightPlay.walkIntoFight();
        int mp = FightPlay.hero().getMp();
        FightPlay.press("LFF");         // 技, the list, 逃跑
        FightPlay.untilMenu();
        assertEquals(FightPlay.MAP, GameView.state);
        // Integer division: a base MP of 55 costs 5.
        assertEquals(mp - FightPlay.hero().getBaseMp() / 10, FightPlay.hero().getMp());
    }
}
