package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import battle.CharacterData;

/** Job 15: the job master opens the advanced change to 武侠 on the first visit; the hero takes it once. */
public class JobChangeTest {

    @Test
    public void theHeroBecomesWuxia() throws Exception {
        Town.newGame();
        CharacterData hero = (CharacterData) GameWorld.actors.elementAt(0);
        // Checked first, so the change is seen to happen during this visit.
        assertFalse(hero.isAdvancedJob());
        Town.visit(Town.JOB);
        Play.frames(30);
        // 高级转职, 武侠, the hero, 确定.
        Town.keys("DFFFDFWW");
        assertTrue(hero.isAdvancedJob());
        // The name stays 龙飞 through the change.
        assertEquals("龙飞", hero.getName());
        // 武侠's record in /allRoleZH.db: HP 240, MP 80, physical attack 24.
        assertEquals(240, hero.getMaxHp());
        assertEquals(80, hero.getMaxMp());
        assertEquals(24, hero.getAttack());
    }
}
