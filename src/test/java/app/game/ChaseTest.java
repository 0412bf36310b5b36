package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import KGame.GameView;
import app.sprite.ChaseSprite;

/** Job 8: the field's enemy comes at the player once near and its touch starts a fight. */
public class ChaseTest {

    @Test
    public void theEnemyChasesAndStartsAFight() throws Exception {
        Play.start();
        MapPlay.newGame();
        MapPlay.walk(Play.DOWN, 3);                     // through the town door to the field
        Play.frames(30);
        assertEquals("/field.map 10,1", MapPlay.at());
        ChaseSprite wolf = (ChaseSprite) ((Vector) MapPlay.get(GameWorld.map, "enemies")).elementAt(0);
        MapPlay.walk(Play.LEFT, 1);                     // beside the cue tile (10,3), down to (9,11)
        MapPlay.walk(Play.DOWN, 10);
        // From row 11 the wolf stays at row 15 or below while the player stands still.
        Play.frames(100);                               // 4 rows off: it only wanders near home (10,16)
        assertTrue(wolf.tileY >= 15);
        int nearest = wolf.tileY;
        // Runs up to 300 frames and stops as soon as the touch leaves the map state. nearest
        // records the smallest row the wolf reached.
        for (int i = 0; i < 300 && GameView.state == GameWorld.MIDLET_STATE_MAP; i++) {
            // Only the first three passes step the player.
            if (i < 3) {
                MapPlay.walk(Play.DOWN, 1);             // up to (9,14): now it comes
            }
            Play.frames(1);
            nearest = Math.min(nearest, wolf.tileY);
        }
        assertTrue(nearest < 15);
        // The wolf ends on the player's tile, which shows that its touch, not a random encounter,
        // left the map.
        assertEquals(MapPlay.player().getMapX() + "," + MapPlay.player().getMapY(), wolf.tileX + "," + wolf.tileY);
        assertTrue(Play.untilState(GameWorld.MIDLET_STATE_BATTLE, 300));
    }
}
