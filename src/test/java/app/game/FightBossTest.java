package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.Test;

import KGame.GameView;
import app.sprite.CommandSprite;
import battle.Actor;
import game.state.GameConfig;

/**
 * Job 8, the boss: its words start a fight that cannot be escaped, in which its 妖术 curses the hero;
 * when it is beaten it is gone and its script goes on.
 */
public class FightBossTest {

    @Test
    public void theBossFightCannotBeEscapedAndItsWinGoesOn() throws Exception {
        FightPlay.newGame();
        FightPlay.walkIntoFight();
        FightPlay.press("LFF");         // past the bandit
        FightPlay.untilMenu();
        // Repeats until the state leaves the map, at most 20 times.
        for (int i = 0; i < 20 && GameView.state == FightPlay.MAP; i++) {
            Play.key(Play.DOWN, 20);
            Play.key('5', 20);          // the boss's words
        }
        FightPlay.untilMenu();
        Actor boss = (Actor) GameWorld.battleView.scene.slots.elementAt(0);
        assertEquals("山大王", boss.getLabel());
        // Installed before the boss's turn, so its skill and the status it gives both land.
        FightPlay.statusDice();
        int mp = FightPlay.hero().getMp();
        FightPlay.press("LFF");         // 逃跑 is refused: nothing is charged, the boss takes its turn
        FightPlay.untilMenu();
        assertEquals(FightPlay.FIGHT, GameView.state);
        // An unchanged MP shows the refused escape charged nothing.
        assertEquals(mp, FightPlay.hero().getMp());
        assertEquals(5, FightPlay.hero().getCurse());
        // addHp(1 - hp) leaves 1 HP, so the next attack can finish the boss. For example, at 40 HP
        // this is addHp(-39).
        boss.addHp(1 - boss.getHp());
        FightPlay.press("FF");
        FightPlay.untilMenu();
        Play.untilState(FightPlay.MAP, 400);
        Play.frames(20);
        // Set once the won fight hands control back to the script.
        assertEquals(1, GameConfig.mainLabels[1]);
        assertEquals("山大王被打败了，野外太平了。", MapPlay.get(GameWorld.dialogueBox, "text"));
        Vector npcs = (Vector) MapPlay.get(GameWorld.map, "npcs");
        for (int i = 0; i < npcs.size(); i++) {
            if (npcs.elementAt(i) instanceof CommandSprite && "山大王".equals(((CommandSprite) npcs.elementAt(i)).getName())) {
                assertFalse(((CommandSprite) npcs.elementAt(i)).isActive());
            }
        }
    }
}
