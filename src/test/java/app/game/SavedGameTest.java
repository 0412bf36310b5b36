package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import KGame.GameView;
import battle.CharacterData;
import game.state.GameConfig;

/**
 * Job 18: a game saved to a slot comes back after a restart. The first run (main, a child JVM) plays a
 * new game, picks up the town's gift and saves to slot 1 through the party menu; the test's own run,
 * with the same record store folder, continues that slot from the title.
 */
public class SavedGameTest {

    /** The first run: new game, the gift tile (10,12), party menu, settings, save to slot 1. */
    public static void main(String[] args) throws Exception {
        Play.startWithFileRecords();
        MapPlay.newGame();
        MapPlay.walk(Play.UP, 4);
        MapPlay.walk(Play.RIGHT, 3);
        MapPlay.closeTalk();
        Play.key(Play.LSK, 5);                          // party menu
        for (int i = 0; i < 4; i++) {
            Play.key(Play.DOWN, 2);
        }
        Play.key(Play.FIRE, 5);                         // settings: save, slot 1
        Play.key(Play.FIRE, 5);
        for (int i = 0; i < 5 && !Play.untilState(GameWorld.MIDLET_STATE_MAP, 300); i++) {
            Play.key(Play.FIRE, 5);
        }
        System.out.println("SAVED " + MapPlay.at() + " " + CharacterData.getGold() + " " + GameCanvas.slotNames[0]);
        System.exit(GameView.state == GameWorld.MIDLET_STATE_MAP && GameCanvas.slotNames[0] != null ? 0 : 1);
    }

    @Test
    public void aSavedSlotLoadsAfterARestart() throws Exception {
        File home = new File("target/restart-home-" + System.nanoTime()).getAbsoluteFile();
        assertTrue(home.mkdirs());
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, SavedGameTest.class.getName())
                .redirectErrorStream(true).redirectOutput(new File(home, "first.log")).start();
        assertTrue(first.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, first.exitValue());

        System.setProperty("user.home", home.getPath());
        Play.startWithFileRecords();
        Play.untilState(GameWorld.MIDLET_STATE_TITLE, 200);
        Play.key(Play.RSK, 5);
        TitleMenuTest.pick(1);                          // continue: the slot list
        Play.key(Play.FIRE, 5);                         // slot 1
        assertTrue(Play.untilState(GameWorld.MIDLET_STATE_MAP, 600));
        assertEquals("/town.map 10,12", MapPlay.at());
        assertEquals("/zhujue1.png", MapPlay.get(MapPlay.player(), "pngName"));   // the hero's sprite (/person.db)
        assertEquals(1050, CharacterData.getGold());    // 50 to start, 1000 from the gift
        assertTrue(GameConfig.boxLabels[1]);            // the gift is taken
        assertNull(GameCanvas.slotNames[1]);            // slots 2 and 3 were never saved: the list reads them empty
        assertNull(GameCanvas.slotNames[2]);
        Play.frames(20);
        assertEquals(3, GameWorld.map.focusMode);
        MapPlay.walk(Play.LEFT, 1);                     // and the game goes on from there
        assertEquals("/town.map 9,12", MapPlay.at());
    }
}
