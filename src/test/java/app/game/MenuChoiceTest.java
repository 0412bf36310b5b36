package app.game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import KGame.GameView;
import KGame.KApp;

/**
 * Job 6: in a choice dialogue the cursor wraps, and the script reads the option it wrapped to (shop.s);
 * the focused button stays drawn while the confirm key is held.
 */
public class MenuChoiceTest {

    @Test
    public void theChoiceWrapsToTheLastOption() throws Exception {
        Town.newGame();
        Town.visit(Town.SHOP);
        Play.frames(30);
        // Down from the first option wraps to the last, 离开 (4): the top button, at (155,131) 70x20.
        Town.keys("D");
        // Sampled before the confirm key. The same color a frame later shows the focused button
        // still drawn.
        int shown = pixel(160, 140);                    // a point inside the focused button
        // Press only, with no release, so the button is held and not yet fired.
        canvasKey("keyPressed", Play.FIRE);             // FIRE held a frame: the button is armed, not fired
        Play.frames(1);
        // Compared as hex strings so a failure shows readable colors.
        assertEquals(Integer.toHexString(shown), Integer.toHexString(pixel(160, 140)));
        // The choice acts on the release. Choosing 离开 ends shop.s with no shop.
        canvasKey("keyReleased", Play.FIRE);            // released: 离开, the script ends, no shop
        Play.frames(20);
        assertEquals(GameWorld.MIDLET_STATE_MAP, GameView.state);
    }

    static Canvas canvas() throws Exception {
        // The canvas is a private field of KApp, so it is read by reflection.
        Field f = KApp.class.getDeclaredField("canvas");
        f.setAccessible(true);
        return (Canvas) f.get(Play.app);
    }

    /** One key event on the engine canvas, as Play.key sends it, without the other half. */
    static void canvasKey(String method, int keyCode) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas(), Integer.valueOf(keyCode));
    }

    /** A pixel of the back buffer the frames are drawn into. */
    static int pixel(int x, int y) throws Exception {
        // getDeclaredField searches only the canvas's own runtime class, not its superclasses.
        Field f = canvas().getClass().getDeclaredField("buffer");
        f.setAccessible(true);
        // A one-pixel region with scanlength 1 fills rgb[0] with that pixel's ARGB value.
        int[] rgb = new int[1];
        ((Image) f.get(canvas())).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
