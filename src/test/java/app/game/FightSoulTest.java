package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import KGame.GameView;
import battle.CharacterData;
import battle.Progress;

/** Job 9: the soul attack (魂, skill 49) spends a soul point, hits every enemy at once and its shared effect ends. */
public class FightSoulTest {

    @Test
    public void theSoulAttackHitsAllAndEnds() throws Exception {
        FightPlay.newGame();
        FightPlay.walkIntoFight();
        int coins = CharacterData.coins;
        int before = FightPlay.enemyHp();
        FightPlay.press("DFF");         // 魂, then confirm
        FightPlay.untilMenu();
        assertEquals(coins - 1, CharacterData.coins);
        assertTrue(FightPlay.enemyHp() < before);
        assertTrue(GameView.state == FightPlay.MAP || Progress.phase == 2);
    }
}
