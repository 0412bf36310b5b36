package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.ui.DialogBox;

/** Job 6: walking into a person stops the player and runs their script: a choice dialogue whose answer the script reads. */
public class TalkTest {

    @Test
    public void walkingIntoAPersonTalksAndTheAnswerIsRead() throws Exception {
        Play.start();
        MapPlay.newGame();
        MapPlay.walk(Play.UP, 9);                       // up to the old man at (7,6)
        assertEquals("/town.map 7,7", MapPlay.at());
        MapPlay.walk(Play.UP, 1);                       // into him: no step, his touchScript runs
        assertEquals("/town.map 7,7", MapPlay.at());
        assertEquals(1, GameWorld.map.focusMode);
        DialogBox box = GameWorld.dialogueBox;
        assertEquals("年轻人，你是第一次来镇上吗？", MapPlay.get(box, "text"));
        Play.frames(100);                               // the question is written out, the answers show
        Play.key(Play.DOWN, 2);                         // the second answer: 不是
        Play.key(Play.FIRE, 5);
        assertEquals("老人:那你一定听说过山大王了，他就在野外的最南边。", MapPlay.get(box, "text"));
        MapPlay.closeTalk();
        assertEquals(3, GameWorld.map.focusMode);
        MapPlay.walk(Play.UP, 1);                       // he still stands in the way
        assertEquals("/town.map 7,7", MapPlay.at());
        assertTrue(GameWorld.map.focusMode == 1);
    }
}
