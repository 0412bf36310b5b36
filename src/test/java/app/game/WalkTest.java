package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.map.TileMap;

/** Job 5: walking with the keypad and the arrows; walls stop the player; on a map larger than the screen the view follows. */
public class WalkTest {

    @Test
    public void theKeysWalkWallsStopAndTheViewFollows() throws Exception {
        Play.start();
        MapPlay.newGame();
        assertEquals("/town.map 7,16", MapPlay.at());
        MapPlay.walk('2', 1);                           // keypad 2, 4, 6, 8 and the arrows
        MapPlay.walk('4', 1);
        MapPlay.walk(Play.UP, 1);
        MapPlay.walk(Play.LEFT, 1);
        MapPlay.walk('6', 1);
        MapPlay.walk('8', 1);
        MapPlay.walk(Play.RIGHT, 1);
        MapPlay.walk(Play.DOWN, 1);
        assertEquals("/town.map 7,16", MapPlay.at());

        KeyInputTest.send("keyPressed", Play.LEFT);    // held: a tile every 4 frames, up to the wall (column 0)
        Play.frames(8);
        assertEquals("/town.map 5,16", MapPlay.at());
        Play.frames(40);
        assertEquals("/town.map 1,16", MapPlay.at());
        KeyInputTest.send("keyReleased", Play.LEFT);
        Play.frames(2);
        assertEquals(1, MapPlay.player().getSpriteState());   // standing, facing left

        MapPlay.walk(Play.RIGHT, 6);                    // through the town door to the field (20 x 30 tiles)
        MapPlay.walk(Play.DOWN, 3);
        Play.frames(30);
        assertEquals("/field.map 10,1", MapPlay.at());
        TileMap view = (TileMap) MapPlay.get(GameWorld.map, "tileMap");
        assertEquals(0, view.getOffsetY());
        MapPlay.walk(Play.LEFT, 1);                     // beside the cue tile (10,3)
        MapPlay.walk(Play.DOWN, 10);
        assertEquals("/field.map 9,11", MapPlay.at());
        int offset = view.getOffsetY();
        int onScreen = MapPlay.player().getScreenY() - offset;
        assertTrue(offset > 0);
        MapPlay.walk(Play.DOWN, 1);                     // one tile further down: the view moves with the player
        assertEquals(offset + 16, view.getOffsetY());
        assertEquals(onScreen, MapPlay.player().getScreenY() - view.getOffsetY());
    }
}
