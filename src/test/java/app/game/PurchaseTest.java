package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import KGame.GameView;
import battle.BattleScene;
import battle.CharacterData;
import battle.PageCache;

/**
 * Job 16: the purchase panel as a player opens it on the map. The billing stand-in answers unpaid,
 * so a sent offer shows the failure page and grants nothing; only the paid test sets it paid.
 */
public class PurchaseTest {

    /** A new game of this test's own, the player on the map. */
    static void newGameOnTheMap() throws Exception {
        Play.start();
        assertTrue(Play.untilState(GameWorld.MIDLET_STATE_TITLE, 400));
        Play.key(Play.RSK, 5);
        Play.key(Play.FIRE, 30);
        for (int i = 0; i < 10 && GameView.state != GameWorld.MIDLET_STATE_MAP; i++) {
            Play.key('5', 20);
        }
        assertTrue(Play.untilState(GameWorld.MIDLET_STATE_MAP, 200));
        // the arrival text is read away before the player can act
        for (int i = 0; i < 5 && Play.world().map.focusMode == 1; i++) {
            Play.key(Play.FIRE, 10);
        }
    }

    /** Gold, experience and level of each member, items, depot and the bought switches. */
    static String holdings() throws Exception {
        StringBuffer s = new StringBuffer().append(CharacterData.getGold());
        for (int i = 0; i < GameWorld.actors.size(); i++) {
            CharacterData c = (CharacterData) GameWorld.actors.elementAt(i);
            s.append(' ').append(c.getExperience()).append('/').append(c.getLevel());
        }
        s.append(PageCache.member0Pages).append(PageCache.member1Pages).append(PageCache.member2Pages).append(PageCache.member3Pages);
        if (GameWorld.depot != null) {
            s.append(GameWorld.depot.money).append(GameWorld.depot.equipIds).append(GameWorld.depot.propIds);
        }
        return s.append(BattleScene.doubleGold).append(BattleScene.doubleExp).append(Button.canFly)
                .append(CharacterData.getRedStones()).append(CharacterData.getSouls()).toString();
    }

    /** Sends the chosen offer (the stand-in answers unpaid), checks the failure page, then goes back to the map. */
    static void sendUnpaidAndGoBack(int sendKey) throws Exception {
        PurchaseScreen panel = GameWorld.purchasePanel;
        Play.key(sendKey, 1);
        for (int i = 0; i < 10 && panel.state != 9; i++) {
            Play.frames(1);
        }
        assertEquals("failure page", 9, panel.state);
        Field result = PurchaseScreen.class.getDeclaredField("resultText");
        result.setAccessible(true);
        assertTrue((String) result.get(panel), ((String) result.get(panel)).indexOf("\u672a\u4ed8\u8d39") >= 0);
        for (int i = 0; i < 40 && panel.state != 0; i++) {
            Play.frames(1);
        }
        assertEquals("back on the offer list", 0, panel.state);
        Play.key(Play.RSK, 5);
        assertEquals(GameWorld.MIDLET_STATE_MAP, GameView.state);
    }

    @Test
    public void rightSoftKeyOfferIsSentUnpaidAndNothingIsGranted() throws Exception {
        newGameOnTheMap();
        String before = holdings();
        Play.key(Play.RSK, 5);
        assertEquals(GameWorld.MIDLET_STATE_PURCHASE, GameView.state);
        Play.key(Play.FIRE, 5);
        assertEquals("gold offer", 1, PurchaseScreen.purchaseType);
        assertEquals("offer page", 1, GameWorld.purchasePanel.state);
        sendUnpaidAndGoBack(Play.LSK);
        assertEquals(before, holdings());
    }
}
