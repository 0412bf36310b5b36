package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import KGame.GameView;
import app.sprite.BaseSprite;

/** Job 4: new game shows the intro text, then the hero stands on the town map where /begin.s puts him. */
public class NewGameTest {

    @Test
    public void newGameEndsOnTheFirstMap() throws Exception {
        Play.start();
        assertTrue(Play.untilState(GameWorld.MIDLET_STATE_TITLE, 200));
        Play.key(Play.RSK, 2);
        // FIRE held 30 frames starts a new game. The intro text keeps the title state with
        // MainScreen.state 2.
        Play.key(Play.FIRE, 30);                        // new game: the intro text stays up
        assertEquals(2, MainScreen.state);
        assertEquals(GameWorld.MIDLET_STATE_TITLE, GameView.state);
        // Zero frames here: untilState runs the frames after the press.
        Play.key('5', 0);                               // 5 skips it
        assertTrue(Play.untilState(GameWorld.MIDLET_STATE_MAP, 50));
        Play.frames(5);
        assertEquals("/town.map", GameWorld.mapName);
        // begin.s gives the row first, so 16 is the Y coordinate and 7 the X coordinate.
        assertEquals(7, player().getMapX());            // begin.s: map.setFocusPlayerSite 16 7 (row, column)
        assertEquals(16, player().getMapY());
        assertEquals(1, GameWorld.map.focusMode);       // the arrival dialogue holds the script
        for (int i = 0; i < 5 && GameWorld.map.focusMode == 1; i++) {
            Play.key('5', 20);                          // its pages
        }
        assertEquals(3, GameWorld.map.focusMode);       // closed: begin.s ends by giving the player control
        assertEquals(GameWorld.MIDLET_STATE_MAP, GameView.state);
    }

    static BaseSprite player() throws Exception {
        // The field is looked up on Button, since getDeclaredField does not search superclasses.
        Field f = Button.class.getDeclaredField("player");
        f.setAccessible(true);
        return (BaseSprite) f.get(GameWorld.map);
    }
}
