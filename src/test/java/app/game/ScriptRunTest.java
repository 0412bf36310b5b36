package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.script.MessageStream;
import game.state.GameConfig;

/**
 * Issue 4: a small script (src/test/resources/scriptCheck.s) runs through the game's script path against
 * its real screens: a result read back from GameConfig, jumps on it, an unknown screen and command skipped,
 * a wait on GameWorld's dialogue until the player closes it, and the function's end at the next one.
 */
public class ScriptRunTest {

    @Test
    public void aScriptReadsResultsJumpsAndWaits() throws Exception {
        Play.start();
        assertTrue(Play.untilState(GameWorld.MIDLET_STATE_TITLE, 200));
        Play.key(Play.RSK, 2);
        Play.key(Play.FIRE, 2);
        Play.key('5', 0);
        assertTrue(Play.untilState(GameWorld.MIDLET_STATE_MAP, 50));
        for (int i = 0; i < 5 && GameWorld.map.focusMode == 1; i++) {
            Play.key('5', 20);                          // close the arrival dialogue
        }

        MessageStream script = GameWorld.createScript("scriptCheck", null);
        script.start("main", false);
        assertEquals(0, GameConfig.mainLabels[51]);     // nothing runs before the next frame
        Play.frames(10);
        assertEquals(7, GameConfig.mainLabels[51]);     // took the == jump to its own :three, not the != one, and went past the unknowns
        assertEquals(0, GameConfig.mainLabels[52]);     // still waiting for the dialogue
        for (int i = 0; i < 5 && GameConfig.mainLabels[52] == 0; i++) {
            Play.key('5', 20);
        }
        assertEquals(1, GameConfig.mainLabels[52]);     // closing it resumed the script
        Play.frames(3);
        assertEquals(1, GameConfig.mainLabels[52]);     // `function other` is not fallen into
    }
}
