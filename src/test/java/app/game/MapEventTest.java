package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.ui.Toast;
import battle.CharacterData;
import battle.EquipInventory;
import battle.PageCache;

/** Job 7: a script tile that gives money, an item and equipment; the door portal to the field and back; a cue on the field. */
public class MapEventTest {

    @Test
    public void aGiftTileAPortalThereAndBackAndACue() throws Exception {
        Play.start();
        MapPlay.newGame();
        int gold = CharacterData.getGold();
        int items = PageCache.member0Pages.size();
        int equips = EquipInventory.member0Items.size();
        MapPlay.walk(Play.UP, 4);
        MapPlay.walk(Play.RIGHT, 3);                    // onto the gift tile (10,12)
        // focusMode 1 while a dialogue holds the script, 3 once the map has control again.
        assertEquals(1, GameWorld.map.focusMode);
        assertEquals("捡到了1000两银子、小还丹和铁剑。", MapPlay.get(GameWorld.dialogueBox, "text"));
        MapPlay.closeTalk();
        // The counts were taken before the walk, so each difference is the tile's gift alone.
        assertEquals(gold + 1000, CharacterData.getGold());
        assertEquals(items + 1, PageCache.member0Pages.size());
        assertEquals(equips + 1, EquipInventory.member0Items.size());

        MapPlay.walk(Play.LEFT, 3);
        MapPlay.walk(Play.DOWN, 6);                     // (7,18), then into the door (7,19)
        MapPlay.walk(Play.DOWN, 1);
        // The door starts a script instead of moving the player at once.
        assertEquals(1, GameWorld.map.focusMode);       // the portal's script runs: a curtain, the field, a curtain
        Play.frames(30);
        assertEquals("/field.map 10,1", MapPlay.at());
        // After the curtain the map has control again.
        assertEquals(3, GameWorld.map.focusMode);

        MapPlay.walk(Play.DOWN, 2);                     // onto the cue tile (10,3)
        Toast cue = (Toast) MapPlay.get(Play.world(), "cueDialog");
        assertEquals("前方有山贼出没，小心！", MapPlay.get(cue, "text"));
        // The toast's timer counts down. While it is above 0 the map keeps focusMode 1.
        assertTrue(Toast.timer > 0);
        assertEquals(1, GameWorld.map.focusMode);
        // 70 frames give the 60-frame toast a margin to close.
        Play.frames(70);                                // shown for 60 frames, then the map has control again
        assertEquals(3, GameWorld.map.focusMode);

        MapPlay.walk(Play.UP, 3);                       // back up into the field's top gate (10,0): the town door
        Play.frames(30);
        assertEquals("/town.map 7,18", MapPlay.at());
        MapPlay.walk(Play.UP, 6);                       // and the gift is not given twice
        MapPlay.walk(Play.RIGHT, 3);
        assertEquals("/town.map 10,12", MapPlay.at());
        // In case the tile opens a dialogue again. The unchanged gold shows that the gift was not
        // given twice.
        MapPlay.closeTalk();
        assertEquals(gold + 1000, CharacterData.getGold());
    }
}
