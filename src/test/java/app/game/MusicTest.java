package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 17: with music on, the title, new-game, map and fight tunes are started through MidiPlayer. */
public class MusicTest {

    @Test
    public void eachPlaceStartsItsTune() throws Exception {
        MidiPlayer midi = MidiPlayer.getInstance();
        Play.start();
        assertTrue(Play.untilState(GameWorld.MIDLET_STATE_TITLE, 200));
        Play.key(Play.LSK, 2);                          // music: yes
        assertEquals("/music/zhuti.mid", midi.resourceName);
        long end = System.currentTimeMillis() + 10000;  // the player is made on MidiPlayer's own thread
        while ((midi.player == null || midi.player.getState() != Player.STARTED) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(Player.STARTED, midi.player.getState());

        Play.key(Play.FIRE, 2);                         // new game
        assertEquals("/music/start.mid", midi.resourceName);
        Play.key('5', 0);
        assertTrue(Play.untilState(GameWorld.MIDLET_STATE_MAP, 50));
        Play.frames(2);
        assertEquals("/music/zhuti.mid", midi.resourceName);   // begin.s: main.music
        for (int i = 0; i < 5 && GameWorld.map.focusMode == 1; i++) {
            Play.key('5', 20);
        }

        GameWorld.createScript("wolf", null).start("touchScript", false);   // the field enemy's touch script
        assertTrue(Play.untilState(GameWorld.MIDLET_STATE_BATTLE, 200));
        assertEquals("/music/npcFight.mid", midi.resourceName);
        assertEquals("/music/zhuti.mid", GameWorld.previousMusic);       // kept for the way back
    }
}
