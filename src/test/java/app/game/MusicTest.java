package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Job 17: with music on, the title, new-game, map and fight tunes are started through MidiPlayer;
 * a new tune asked for while a loader is still making its player stops that player once it is made.
 */
public class MusicTest {

    @Test
    public void eachPlaceStartsItsTune() throws Exception {
        MidiPlayer midi = MidiPlayer.getInstance();
        Play.start();
        assertTrue(Play.untilState(GameWorld.MIDLET_STATE_TITLE, 200));
        Play.key(Play.LSK, 2);                          // music: yes
        assertEquals("/music/zhuti.mid", midi.resourceName);
        // The player is built on MidiPlayer's own thread, so this waits for it to start.
        assertEquals(Player.STARTED, started(midi).getState());

        Play.key(Play.FIRE, 2);                         // new game
        assertEquals("/music/start.mid", midi.resourceName);
        Play.key('5', 0);
        assertTrue(Play.untilState(GameWorld.MIDLET_STATE_MAP, 50));
        Play.frames(2);
        // The map's script switches the tune back to the main theme.
        assertEquals("/music/zhuti.mid", midi.resourceName);   // begin.s: main.music
        for (int i = 0; i < 5 && GameWorld.map.focusMode == 1; i++) {
            Play.key('5', 20);
        }

        // Runs the enemy's touch script directly, so the fight starts without walking into it.
        GameWorld.createScript("wolf", null).start("touchScript", false);   // the field enemy's touch script
        assertTrue(Play.untilState(GameWorld.MIDLET_STATE_BATTLE, 200));
        assertEquals("/music/npcFight.mid", midi.resourceName);
        // Stored when the fight tune starts, so the map's tune can be restored after the fight.
        assertEquals("/music/zhuti.mid", GameWorld.previousMusic);       // kept for the way back

        // The fight tune's loader, caught before it stores its player: play waits for it, then stops that player.
        Player left = started(midi);
        Field thread = MidiPlayer.class.getDeclaredField("thread");
        thread.setAccessible(true);
        // A null player and a non-null thread make play see a loader that is still building its
        // player.
        midi.player = null;                             // not stored yet
        // Never started: it only marks that a loader is running.
        thread.set(midi, new Thread());                 // the loader still runs
        Thread next = new Thread(() -> midi.play("/music/zhuti.mid", -1));
        next.start();
        // Polls up to 1000 times, 10 ms each, until play is sleeping in its wait. After about 10 s
        // the test goes on anyway.
        for (int i = 0; i < 1000 && next.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(10);                           // play sleeps in its wait for the loader
        }
        // The order matters: the player is stored before the thread is cleared, as a finishing
        // loader would.
        midi.player = left;                             // the loader stores its player and ends
        thread.set(midi, null);
        // Waits at most 10 s. The assertion still runs if play has not returned.
        next.join(10000);
        // The leftover player must end closed, not merely stopped.
        assertEquals(Player.CLOSED, left.getState());
    }

    /** The player is made on MidiPlayer's own thread: waits up to 10 s for it to be started. */
    static Player started(MidiPlayer midi) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // After 10 s this gives up and returns whatever is there, possibly null or not started.
        // The caller's check then fails.
        while ((midi.player == null || midi.player.getState() != Player.STARTED) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return midi.player;
    }
}
