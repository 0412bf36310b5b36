package app.game;

import java.lang.reflect.Field;

import KGame.GameView;
import app.sprite.BaseSprite;

/** Test scope: a new game up to the first free step on the town map, and a look at the map screen's own fields. */
final class MapPlay {

    /** Title, music no, new game, intro text skipped, the opening words closed: the player stands free at (7,16). */
    static void newGame() throws Exception {
        Play.untilState(GameWorld.MIDLET_STATE_TITLE, 200);
        Play.key(Play.RSK, 5);
        Play.key(Play.FIRE, 30);
        // At most 10 presses of 20 frames each, enough to skip the intro text and reach the map.
        for (int i = 0; i < 10 && GameView.state != GameWorld.MIDLET_STATE_MAP; i++) {
            Play.key('5', 20);
        }
        Play.untilState(GameWorld.MIDLET_STATE_MAP, 300);
        // The opening words hold focusMode 1 until they are closed.
        closeTalk();
    }

    /** Confirms until the map has control again (focusMode 3). */
    static void closeTalk() throws Exception {
        for (int i = 0; i < 10 && GameWorld.map.focusMode != 3; i++) {
            Play.key(Play.FIRE, 20);
        }
    }

    /** Presses a key once per step: one press walks one tile (4 frames) and the player stops. */
    static void walk(int keyCode, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            // 6 frames leave a margin past the 4-frame step, so each press ends standing on a
            // tile.
            Play.key(keyCode, 6);
        }
    }

    static BaseSprite player() throws Exception {
        return (BaseSprite) get(GameWorld.map, "player");
    }

    static String at() throws Exception {
        // For example "/town.map 7,18": the map resource, then column and row.
        return GameWorld.mapName + " " + player().getMapX() + "," + player().getMapY();
    }

    static Object get(Object o, String name) throws Exception {
        // No loop condition. It ends by returning the first matching field up the superclass
        // chain, or by throwing.
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // The topmost class has no superclass either, so the NoSuchFieldException is
                // rethrown when no class declares the field.
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}
