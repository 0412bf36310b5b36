package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import battle.CharacterData;

/** Job 14: the abbot revives (100), cures poison (50) and lifts a curse (50). */
public class HealerTest {

    /**
     * Moves the given number of rows down from where the cursor was left, then confirms. The long
     * final press and the 120 frames let the result message close before the next call.
     */
    private static void heal(int downs) throws Exception {
        for (int i = 0; i < downs; i++) {
            Play.key(Play.DOWN, 20);
        }
        Play.key(Play.FIRE, 20);
        Play.key(Play.FIRE, 20);
        Play.key(Play.DOWN, 20);
        Play.key(Play.FIRE, 120);
        Play.frames(120);
    }

    @Test
    public void reviveCurePoisonLiftCurse() throws Exception {
        Town.newGame();
        Town.gift();
        CharacterData hero = (CharacterData) GameWorld.actors.elementAt(0);
        hero.setHp(0);
        // HP 0 with state 3. The revive must bring the state back to 1 with full HP.
        hero.setState(3);
        hero.setPoison(3);
        hero.setCurse(3);
        Town.visit(Town.HEALER);
        Play.frames(30);
        heal(0);
        // Each call takes one price: 100, then 50 and 50.
        assertEquals(950, CharacterData.getGold());
        assertEquals(1, hero.getState());
        assertEquals(hero.getMaxHp(), hero.getHp());
        // One row down from the revive row is the cure. The next heal(1) moves on to the curse
        // row, so the cursor keeps its row between calls.
        heal(1);
        assertEquals(900, CharacterData.getGold());
        assertEquals(0, hero.getPoison());
        heal(1);
        assertEquals(850, CharacterData.getGold());
        assertEquals(0, hero.getCurse());
        Play.key(Play.RSK, 20);
        assertEquals(GameWorld.MIDLET_STATE_MAP, KGame.GameView.state);
    }
}
