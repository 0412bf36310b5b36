package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import battle.CharacterData;

/** Job 9, the enemies' turns: a snake's 毒牙 poisons the hero, and the poison takes 5% of his HP at each of his actions. */
public class FightStatusTest {

    @Test
    public void theSnakePoisonsAndThePoisonHurts() throws Exception {
        FightPlay.newGame();
        FightPlay.statusDice();
        FightPlay.walkIntoFight();
        assertEquals("毒蛇", ((battle.Actor) GameWorld.battleView.scene.slots.elementAt(0)).getLabel());
        CharacterData hero = FightPlay.hero();
        FightPlay.press("FF");
        FightPlay.untilMenu();
        assertEquals(2, hero.getPoison());
        int hp = hero.getHp();
        FightPlay.press("FF");
        // Capped at 300 frames. The HP is checked once healPhase reaches 2, the tick of the hero's
        // second action.
        for (int i = 0; i < 300 && ((Integer) FightPlay.shown("healPhase")).intValue() != 2; i++) {
            Play.frames(1);
        }
        // Multiplied before dividing: max HP 110 gives 550 / 100 = 5, and 100 also gives 5.
        assertEquals(hp - hero.getMaxHp() * 5 / 100, hero.getHp());
    }
}
