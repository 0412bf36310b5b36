package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import battle.CharacterData;

/** Job 9: the soul attack (魂, skill 49) spends a soul point and takes from every enemy the damage shown for it. */
public class FightSoulTest {

    @Test
    public void theSoulAttackHitsAll() throws Exception {
        FightPlay.newGame();
        FightPlay.walkIntoFight();
        // Read before the press, so exactly one soul point must be gone afterwards.
        int coins = CharacterData.souls;
        int[] before = FightPlay.enemyHps();
        FightPlay.press("DFF");         // 魂, then confirm
        // Capped at 200 frames. HPs are compared only once step 5 shows that the damage has been
        // applied.
        for (int i = 0; i < 200 && GameWorld.battleView.scene.step != 5; i++) {
            Play.frames(1);             // until the damage numbers are gone
        }
        assertEquals(coins - 1, CharacterData.souls);
        int[] shown = (int[]) FightPlay.shown("perSlotDamage");
        int[] after = FightPlay.enemyHps();
        for (int i = 0; i < before.length; i++) {
            assertEquals(before[i] - shown[i], after[i]);
        }
    }
}
