package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import KGame.GameView;

/** Issue 3: key presses go from the engine canvas through GameView into a screen's update (the title menu's). */
public class KeyInputTest {

    @Test
    public void aPressActsOnceInTheFrameAfterIt() throws Exception {
        Play.start();
        assertTrue(Play.untilState(GameWorld.MIDLET_STATE_TITLE, 200));
        Play.key(Play.RSK, 1);
        assertEquals(1, MainScreen.state);

        send("keyPressed", Play.DOWN);                  // held for 5 frames: the menu moves once (to continue)
        Play.frames(5);
        // Held stays set for all five frames while pressed has already cleared, so the menu moves
        // only once.
        assertTrue(GameView.isKeyHeld(16384));
        assertFalse(GameView.isKeyPressed(16384));
        send("keyReleased", Play.DOWN);
        Play.frames(1);
        assertFalse(GameView.isKeyHeld(16384));

        // Pressed and released with no frame between. The press must still be seen in the next
        // frame's update.
        send("keyPressed", '8');                        // pressed and released between two frames: still seen (more games)
        send("keyReleased", '8');
        Play.frames(1);
        Play.key('2', 1);                               // keypad 2 is up: back to continue

        Play.key(Play.FIRE, 2);                         // index 1 = continue: the slot list
        assertEquals(3, MainScreen.state);
    }

    /**
     * Calls Canvas's own keyPressed or keyReleased on the app's private canvas by reflection. It
     * sends one half of a key event, where Play.key sends both.
     */
    static void send(String method, int keyCode) throws Exception {
        Field f = KGame.KApp.class.getDeclaredField("canvas");
        f.setAccessible(true);
        Method m = Canvas.class.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(f.get(Play.app), Integer.valueOf(keyCode));
    }
}
