package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import KGame.GameView;

/** Job 3: the title menu's items (new game, continue, more games, help, about, exit) as a player picks them. */
public class TitleMenuTest {

    @Test
    public void eachMenuItemOpensItsScreen() throws Exception {
        final StringBuffer shown = new StringBuffer();
        final CountDownLatch requested = new CountDownLatch(1);
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                shown.append(text);
                requested.countDown();
            }
        });
        Play.start();
        assertTrue(Play.untilState(GameWorld.MIDLET_STATE_TITLE, 200));
        Play.key(Play.RSK, 2);                          // music: no
        assertEquals(1, MainScreen.state);
        assertNull(MidiPlayer.getInstance().player);    // declined: no tune is started

        pick(3);                                        // help
        assertEquals(5, MainScreen.state);
        Play.key(Play.RSK, 2);
        assertEquals(1, MainScreen.state);
        pick(1);                                        // about
        assertEquals(6, MainScreen.state);
        Play.key(Play.RSK, 2);
        pick(-3);                                       // continue: the slot list
        assertEquals(3, MainScreen.state);
        Play.key(Play.FIRE, 2);                         // slot 1 is empty: "no save" notice, then the list again
        assertEquals(8, MainScreen.state);
        Play.frames(60);
        assertEquals(3, MainScreen.state);
        assertEquals(GameWorld.MIDLET_STATE_TITLE, GameView.state);
        Play.key(Play.RSK, 2);
        assertEquals(1, MainScreen.state);

        assertFalse(quit());
        pick(1);                                        // more games: the platform opens the link, the game ends
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(shown.toString(), shown.toString().indexOf("http://www.example.com/") >= 0);
        assertTrue(quit());
        setQuit(false);
        pick(3);                                        // exit
        assertTrue(quit());
    }

    /** Moves the menu bar by steps (down > 0, up < 0) and confirms. */
    static void pick(int steps) throws Exception {
        for (int i = 0; i < Math.abs(steps); i++) {
            Play.key(steps > 0 ? Play.DOWN : Play.UP, 1);
        }
        Play.key(Play.FIRE, 5);
    }

    static boolean quit() throws Exception {
        Field f = GameView.class.getDeclaredField("quit");
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    static void setQuit(boolean b) throws Exception {
        Field f = GameView.class.getDeclaredField("quit");
        f.setAccessible(true);
        f.setBoolean(null, b);
    }
}
