package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import KGame.GameView;
import battle.CharacterData;

/**
 * Job 9: when the party falls the fight is lost: a tenth of the gold goes, the revive offer
 * (purchase panel, state 9) opens; giving it up (right soft key) costs half the gold and puts the
 * revived party back on the map. Every roll is at its highest: two 毒蛇, whose blows always land.
 */
public class FightDefeatTest {

    @Test
    public void defeatEndsTheFight() throws Exception {
        FightPlay.newGame();
        FightPlay.loseFight();
        assertEquals(GameWorld.MIDLET_STATE_REVIVE, GameView.state);
        assertEquals(3, FightPlay.hero().getState());
        // Gold 50 loses a tenth on defeat: 50 - 5 = 45.
        assertEquals(45, CharacterData.getGold());
        Play.key(Play.RSK, 30);
        assertEquals(FightPlay.MAP, GameView.state);
        // 22 is 45 / 2, rounded down by integer division.
        assertEquals(22, CharacterData.getGold());
        assertEquals(FightPlay.hero().getMaxHp(), FightPlay.hero().getHp());
    }
}
