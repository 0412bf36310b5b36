package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 10, settings page of the party menu: the volume. (Saving to a slot and loading it through the
 * same page: LoadSlotTest and SavedGameTest.)
 */
public class PartySettingsTest {

    @Test
    public void volumeSteps() throws Exception {
        Town.newGame();
        // 设置, volume (two right), one step down is clamped at 0, one step up gives 20.
        Town.keys("LDDDDF>>D");
        assertEquals(0, GameWorld.musicVolume);
        Town.keys("U");
        assertEquals(20, GameWorld.musicVolume);
    }
}
