package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import KGame.GameView;
import app.sprite.ChaseSprite;

/**
 * Loading rebuilds a map from the save: the saved map and tile, its enemy restored and active,
 * its portals read again from the map file. An empty slot loads nothing: a notice, and the game goes on,
 * also before the first save, when there is no slot list yet.
 */
public class LoadSlotTest {

    @Test
    public void aLoadRebuildsTheSavedMapAndAnEmptySlotLoadsNothing() throws Exception {
        Play.start();
        MapPlay.newGame();
        settings();
        // The first load comes before any save, so there is no slot list yet. It must show the
        // notice instead of failing.
        Play.key(Play.RIGHT, 2);                        // load before any save: no slot list yet
        Play.key(Play.FIRE, 5);                         // slot 1
        assertEquals(2, GameWorld.sceneManager.state);  // the no-save notice
        Play.frames(60);
        // Leaves the notice for the map.
        Town.leave();                                   // back to the map
        assertEquals(GameWorld.MIDLET_STATE_MAP, GameView.state);
        MapPlay.walk(Play.DOWN, 3);                     // to the field, (9,5)
        Play.frames(30);
        MapPlay.walk(Play.LEFT, 1);
        MapPlay.walk(Play.DOWN, 4);
        settings();
        // Slot 1 now holds the field at (9,5) with its enemy.
        Play.key(Play.FIRE, 5);                         // save to slot 1
        assertTrue(Play.untilState(GameWorld.MIDLET_STATE_MAP, 300));
        MapPlay.walk(Play.UP, 4);                       // back to town
        MapPlay.walk(Play.RIGHT, 1);
        MapPlay.walk(Play.UP, 1);
        Play.frames(30);
        // Back in town before loading, so a later load has to move the player to show it worked.
        assertEquals("/town.map 7,18", MapPlay.at());

        settings();
        Play.key(Play.RIGHT, 2);                        // load
        // Slot 2 has never been written.
        Play.key(Play.DOWN, 2);                         // slot 2: never saved
        Play.key(Play.FIRE, 5);
        assertEquals(2, GameWorld.sceneManager.state);  // the no-save notice
        Play.frames(60);
        // An empty slot leaves the party menu open and the player where he stood.
        assertEquals(GameWorld.MIDLET_STATE_PARTY_MENU, GameView.state);
        assertEquals("/town.map 7,18", MapPlay.at());

        Play.key(Play.UP, 2);                           // slot 1
        Play.key(Play.FIRE, 5);
        assertTrue(Play.untilState(GameWorld.MIDLET_STATE_MAP, 300));
        assertEquals("/field.map 9,5", MapPlay.at());
        // The saved enemy is rebuilt as the only one and marked active.
        ChaseSprite wolf = (ChaseSprite) ((Vector) MapPlay.get(GameWorld.map, "enemies")).elementAt(0);
        assertEquals(1, ((Vector) MapPlay.get(GameWorld.map, "enemies")).size());
        assertTrue(wolf.isActive());
        // The portals are read again from the map file, so the same path back still reaches town.
        MapPlay.walk(Play.UP, 4);                       // and the gate still leads to town
        MapPlay.walk(Play.RIGHT, 1);
        MapPlay.walk(Play.UP, 1);
        Play.frames(30);
        assertEquals("/town.map 7,18", MapPlay.at());
    }

    /** Party menu, settings (the fifth item): the save page, slot 1. */
    static void settings() throws Exception {
        // Five frames for the menu to open, and two per move down the list.
        Play.key(Play.LSK, 5);
        for (int i = 0; i < 4; i++) {
            Play.key(Play.DOWN, 2);
        }
        Play.key(Play.FIRE, 5);
    }
}
