/*
 * Runs a shop screen whose purchases are carried out by a script that GameWorld.runScript starts
 * with the service code. startRequest launches a named script event, and the script calls back
 * into handleCommand with named commands that read arguments from, or write replies to, the shared
 * MessageStream. The integer state field chooses what update, updateInput, render and renderMenu
 * do: 0 is the main item list, 1 the note text, 2 sending or the golden-set picker, 3 to 6 timed
 * result screens, 7 saving and returning to the map, and 9 a failure message. Timed screens
 * advance HudPainter.waitTicker once per paint until it reaches its target. The static
 * purchaseType records the item being bought and steers the reward text and the next script event,
 * while checkPending runs first in update and updateInput to settle any outstanding request.
 */
package app.game;

import KGame.GameView;
import app.script.MessageStream;
import app.script.Screen;
import app.menu.Listener;
import app.menu.MenuItem;
import app.menu.OverlayPainter;
import app.ui.ItemListScreen;
import battle.BattleScene;
import battle.CharacterData;
import battle.HudPainter;
import battle.Progress;
import java.util.Vector;
import javax.microedition.lcdui.Font;

public final class PurchaseScreen implements Screen, Listener {
    /**
     * Item being bought. Values 1 to 8 come from the constants below, and 9, 10, 12 and 13 are
     * used as literals. init and leaving state 1 reset it to 0, and getNoteContent reports it to
     * the script.
     */
    public static int purchaseType;
    /**
     * Number of slot frames drawn by drawItems, counted from y 50 in steps of 25.
     */
    public static int itemCount;
    public static long startTime;
    /**
     * Returned to the script by the getNoteModle command.
     */
    public static int noteModel;
    private static final int PURCHASE_GOLD = 1;
    private static final int PURCHASE_EXP = 2;
    private static final int PURCHASE_MONEY2X = 3;
    private static final int PURCHASE_EXP2X = 4;
    private static final int PURCHASE_PROP = 5;
    private static final int PURCHASE_GOLDEN_SET = 7;
    private static final int PURCHASE_RUBY = 8;

    /**
     * Selects which branch applyChoices takes. update sets MODE_DEFEAT, and the revive success
     * path in render sets MODE_WIN.
     */
    private static final int MODE_DEFEAT = 2;
    private static final int MODE_WIN = 1;


    private GameWorld game;
    private ItemListScreen mainMenu;
    private ItemListScreen dialogMenu;

    /**
     * Note text set by setNoteString and drawn in state 1 by drawText, where "/n" splits lines.
     */
    private String text;
    public int state;

    /**
     * Copy of the message read by sendSMS. checkPending compares it with pendingRequest.tag to
     * decide whether the purchase succeeded.
     */
    private String pendingAnswer;

    private int screenHeight;
    private int wrapWidth;
    private int lineHeight;
    /**
     * Guards loadResources so the battle view is created at most once per purchase. It is cleared
     * when the state 6 timer ends.
     */
    private boolean initialized;
    /**
     * Cursor over the golden-set grid: the column is 0 or 1 and the row is 0 to 2, matching two
     * columns of three frames.
     */
    private int cursorColumn;
    private int cursorRow;
    /**
     * Labels picked in the golden-set dialog. onMenuSelect adds at most two, and selectedItems is
     * rebuilt as an array copy after each change so renderMenu and state 4 can index it.
     */
    private Vector selectedList;
    /**
     * Set and read by the script. When true, confirming a golden-set purchase skips the picker
     * dialog and sends at once.
     */
    private boolean sendNoteCount;
    private String[] selectedItems;
    /**
     * Purchase result reported to the script by isSendTrue. It is written by the send and filed
     * commands and by checkPending.
     */
    private boolean sent;
    /**
     * Read from the script by isAlive. It chooses between the revive success path and quitting in
     * render state 3.
     */
    private boolean alive;
    public int mode;
    private String message;
    /**
     * Failure text stored by the filed command and shown by drawResult.
     */
    private String resultText;
    private String serviceCode;
    private String phoneNumber;

    /**
     * Only one request is outstanding at a time. sendSMS creates it only when none exists, and
     * checkPending clears it.
     */
    private PendingRequest pendingRequest;

    /**
     * Stream of the current script exchange. setActive(false) is called when the script hands it
     * over, and setActive(true) once this screen has finished its part.
     */
    MessageStream channel;

    public PurchaseScreen(GameWorld game, String serviceCode) {
        this.game = game;
        this.serviceCode = serviceCode;
    }

    /**
     * Dispatches one command from the script. Each branch reads its arguments or writes its reply
     * in the order the script expects, and unknown commands do nothing.
     */
    public final void handleCommand(MessageStream buffer, String cmd) {
        // When GameCanvas.verify19 returns true, the command is dropped without touching the
        // buffer.
        if (GameCanvas.verify19()) {
            return;
        }

        if (cmd.equals("sendSMS")) {
            // The buffer becomes the active channel and is marked not done. Later steps call
            // setActive(true) on it to end the exchange, so this assignment has to come before them.
            channel = buffer;
            channel.setActive(false);

            // Arguments come in order: the phone number string, then the message string.
            phoneNumber = buffer.readString();

            message = buffer.readString();
            pendingAnswer = message;
            // A second sendSMS while a request is outstanding keeps the first PendingRequest and
            // only replaces pendingAnswer, which checkPending compares against.
            if (pendingRequest == null) {
                pendingRequest = new PendingRequest(phoneNumber, message);
            }
            return;
        } else if (cmd.equals("getNoteModle")) {
            buffer.writeInt(noteModel);
            return;
        } else if (cmd.equals("addNoteButton")) {
            String note = buffer.readString();
            // Fixes where the main list is drawn. Each new button goes one row below the last:
            // with two buttons already present, the third sits at y 52 + 2 * 25 = 102.
            mainMenu.drawX = 90;
            mainMenu.drawY = 52;
            mainMenu.rowSpacing = 25;

            ItemListScreen menu = mainMenu;
            int offset = menu.items.size();
            MenuItem item;
            item = new MenuItem();
            item.setMenu(menu);
            item.label = note;
            item.setPosition(menu.drawX, menu.drawY + offset * menu.rowSpacing);
            menu.addItem(item);
            // Refreshing and relinking after the add lets cursor navigation reach the new item.
            menu.refreshSelection();
            menu.relinkItems();
            return;
        } else if (cmd.equals("getNoteContent")) {
            buffer.writeInt(purchaseType);
            return;
        } else if (cmd.equals("setNoteString")) {
            // Two ints precede the string. They are read and discarded so the string read that
            // follows lines up.
            buffer.readInt();
            buffer.readInt();
            text = buffer.readString();
            return;
        } else if (cmd.equals("setNoteState")) {
            // The script can move the screen to any state directly, for example 1 to show the note
            // text it has just set.
            int value = buffer.readInt();
            state = value;
            return;
        } else if (cmd.equals("isSendTrue")) {
            buffer.writeBoolean(sent);
            return;
        } else if (cmd.equals("experice")) {
            int amount = buffer.readInt();
            // Every actor in GameWorld.actors receives the same amount.
            for (int i = 0; i < GameWorld.actors.size(); i++) {
                ((CharacterData) GameWorld.actors.elementAt(i)).addExperience(amount);
            }
            return;
        } else if (cmd.equals("isDoubleMoney")) {
            boolean v = buffer.readBoolean();
            BattleScene.doubleGold = v;
            return;
        } else if (cmd.equals("isDoubleExperice")) {
            boolean v = buffer.readBoolean();
            BattleScene.doubleExp = v;
            return;
        } else if (cmd.equals("isCanFly")) {
            boolean v = buffer.readBoolean();
            Button.canFly = v;
            return;
        } else if (cmd.equals("isAlive")) {
            alive = buffer.readBoolean();
            return;
        } else if (cmd.equals("levelT")) {
            CharacterData.setLevel20Unlocked(buffer.readBoolean());
            return;
        } else if (cmd.equals("levelF")) {
            CharacterData.setLevel40Unlocked(buffer.readBoolean());
            return;
        } else if (cmd.equals("setSendNoteCount")) {
            boolean v = buffer.readBoolean();
            sendNoteCount = v;
            return;
        } else if (cmd.equals("getSendNoteCount")) {
            buffer.writeBoolean(sendNoteCount);
            return;
        } else if (cmd.equals("filed")) {
            // Switches to the failure screen: drawResult shows resultText for a short time, then
            // returns to state 1 or 0.
            state = 9;
            sent = false;
            resultText = buffer.readString();
            return;
        } else if (cmd.equals("send")) {
            // Like sendSMS, this makes the buffer the active channel before the result flag is
            // read.
            channel = buffer;
            channel.setActive(false);

            sent = buffer.readBoolean();
            return;
        } else {
            return;
        }
    }

    /**
     * Drops both menus so they are built again on next use, and clears the HUD face caches.
     * applyChoices, leaving state 0 and state 7 all call it.
     */
    private void reset() {
        mainMenu = null;
        dialogMenu = null;
        HudPainter.clearFaceCaches();
    }

    /**
     * Draws text word-wrapped in white from x 10 and y 20. Each character's width is added up, and
     * a line is drawn once the total reaches wrapWidth or a "/n" marker appears. On a
     * 240-pixel-wide screen, wrapWidth is 240 - 20 = 220.
     */
    private void drawText(KGame.Graphics2 g) {
        if (text != null) {
            Font font = Font.getFont(0, 0, 8);
            wrapWidth = KGame.GameView.getWidth() - 10 * 2;
            lineHeight = font.getHeight() + 1;
            int len = text.length();
            int lineWidth = 0;
            int start = 0;
            int y = 0;
            screenHeight = KGame.GameView.getHeight();
            // The fill uses whatever colour is current, before the switch to white (-1) for the
            // text.
            g.fillRect(0, 20, KGame.GameView.getWidth(), screenHeight);
            g.setColor(-1);
            for (int i = 0; i < len; i++) {
                // "/n" in the note text marks a line break
                if (i < len - 2 && text.substring(i, i + 2).equals("/n")) {
                    // Draws from start up to the marker, then skips the two marker characters, so
                    // the next line starts just after them.
                    g.drawString(text, start, i - start, 10, 20 + y, 0);
                    i += 2;
                    start = i;
                    y += lineHeight;
                    lineWidth = 0;
                }
                lineWidth += font.stringWidth(text.substring(i, i + 1));
                if (lineWidth >= wrapWidth) {
                    // The character that overflowed is not drawn on this line. It starts the next
                    // line, and its width seeds the new total.
                    g.drawString(text, start, i - start, 10, 20 + y, 0);
                    start = i;
                    y += lineHeight;
                    lineWidth = font.stringWidth(text.substring(i, i + 1));
                }
                if (i == len - 1) {
                    // The count i - start + 1 includes the final character, which the break
                    // branches above leave out.
                    g.drawString(text, start, i - start + 1, 10, 20 + y, 0);
                }
            }
            return;
        }
    }

    /**
     * Prepares a fresh purchase session: it clears the shared list scroll, the result flag and the
     * item type, then builds the main list with state 60 so selections reach case 60 of
     * onMenuSelect. The script's "init" event can then add buttons through addNoteButton.
     */
    public final void init() {
        ItemListScreen.scrollOffset = 0;
        ItemListScreen.panelRow = 0;
        sent = false;
        purchaseType = 0;
        selectedList = new Vector();
        mainMenu = new ItemListScreen();
        mainMenu.state = 60;
        mainMenu.setListener(this);
        startRequest("init", false);
    }

    /**
     * Creates the battle view and gives it the party so that applyLevelUps in renderMenu has a
     * scene to work on.
     */
    private void loadResources() {
        if (!initialized) {
            GameWorld.createBattle();
            GameWorld.battleView.init();
            GameWorld.battleView.setActors(GameWorld.actors);
            initialized = true;
        }
    }

    /**
     * Only state 1 reacts here. Key 262144 starts the "send" event, and key 524288 is handled as a
     * defeat.
     */
    public final void update() {
        checkPending();
        switch (state) {
            case 1:
                if (KGame.GameView.isKeyPressed(262144)) {
                    state = 100;
                    startRequest("send", false);
                    return;
                }
                if (KGame.GameView.isKeyPressed(524288)) {
                    // The defeat path restores every unit through applyChoices, shows the result
                    // screen with purchaseType 10, and halves gold with integer division, so 15
                    // gold becomes 7.
                    mode = MODE_DEFEAT;
                    applyChoices();
                    state = 6;
                    KGame.GameView.setState(GameWorld.MIDLET_STATE_RESULT);
                    purchaseType = 10;
                    CharacterData.setGold(CharacterData.getGold() / 2);
                }
        }
    }

    /**
     * Draws the screens used while this object is the active view: note text, a sending message,
     * the revive result and the failure message.
     */
    public final void render(KGame.Graphics2 g) {
        HudPainter.drawFooter(g, KGame.GameView.getWidth(), KGame.GameView.getHeight() - 66);
        switch (state) {
            case 1:
                drawText(g);
                return;
            case 2:
                HudPainter.drawTextDefault(g, "\u53d1\u9001\u4e2d......");
                return;
            case 3:
                // The revive message stays up until the ticker reaches 4. After that, a successful
                // revive restores the party through applyChoices, rebuilds the battle menu and
                // returns to battle, while a failure quits the game.
                HudPainter.waitTicker.advance();
                HudPainter.waitTicker.setTarget(4);
                if (!HudPainter.waitTicker.isComplete()) {
                    if (alive) {
                        HudPainter.drawTextBox(g, "\u6210\u529f\u590d\u6d3b", 130, 30, 30);
                        HudPainter.drawTextBox(g, "\u6bcf\u4e2a\u4eba\u7269\u5347\u4e00\u7ea7,\u5e76\u4e14\u6bcf\u4eba\u83b7\u5f971\u4e2a\u96ea\u83b2\u971c", 136, 30, 50);
                    } else {
                        HudPainter.drawTextBox(g, "\u590d\u6d3b\u5931\u8d25", 130, 30, 30);
                    }
                } else if (alive) {
                    mode = MODE_WIN;
                    applyChoices();
                    GameWorld.battleView.menu.buildMenu();
                    GameWorld.battleView.menu.setState(0);
                    Progress.phase = 2;
                    KGame.GameView.setState(GameWorld.MIDLET_STATE_BATTLE);
                    // Activating the channel tells the script the revive has been applied.
                    channel.setActive(true);
                } else {
                    game.quitGame();
                }
                return;
            case 9:
                drawResult(g);
        }
    }

    /**
     * Restores every unit after a battle. With MODE_WIN each unit is reassigned and gets item 26,
     * which goes to the depot when props are full. With MODE_DEFEAT HP and MP are
     * refilled. Both modes then clear state, faintShown, poison and curse and start a new round.
     */
    private void applyChoices() {
        // When GameCanvas.verify14 returns true, no unit is touched and the round is not advanced.
        if (GameCanvas.verify14()) {
            return;
        }

        for (int i = 0; i < GameWorld.actors.size(); i++) {
            if (mode == MODE_WIN) {
                GameWorld.battleView.scene.levelUp(i, 0, 0);
                // Fullness is checked anew for each unit, so early units can get the item directly
                // and later units have it placed in the depot.
                if (!GameWorld.isPropFull()) {
                    GameWorld.props.addPageToMember(i, 26);
                } else {
                    GameWorld.ensureDepot();
                    GameWorld.depot.addId(1, 26);
                }
            } else if (mode == MODE_DEFEAT) {
                ((CharacterData) GameWorld.battleView.actors.elementAt(i)).setHp(((CharacterData) GameWorld.battleView.actors.elementAt(i)).getMaxHp());
                ((CharacterData) GameWorld.battleView.actors.elementAt(i)).setMp(((CharacterData) GameWorld.battleView.actors.elementAt(i)).getMaxMp());
                // Set on each pass of the loop, so one defeat with any units clears it.
                GameWorld.escapeFlag = 0;
            }
            ((CharacterData) GameWorld.battleView.actors.elementAt(i)).setState(1);
            ((CharacterData) GameWorld.battleView.actors.elementAt(i)).setFaintShown(false);
            // Clearing buffs and the poison and curse counters runs in both modes.
            GameWorld.battleView.scene.clearBuffs(i);
            ((CharacterData) GameWorld.actors.elementAt(i)).setPoison(0);
            ((CharacterData) GameWorld.actors.elementAt(i)).setCurse(0);
        }
        // Runs once after the loop: a new round starts from round index 0 and step 0, and then the
        // menus are dropped.
        GameWorld.battleView.scene.advanceRound();
        BattleScene.roundIndex = 0;
        GameWorld.battleView.scene.step = 0;
        reset();
    }

    /**
     * Shows resultText until the ticker reaches 4, clearing the screen first on each frame.
     * Afterwards, purchaseType 6 or 9 goes back to the note text (state 1) and any other type to
     * the main list (state 0).
     */
    private void drawResult(KGame.Graphics2 g) {
        HudPainter.waitTicker.advance();
        HudPainter.waitTicker.setTarget(4);
        if (!HudPainter.waitTicker.isComplete()) {
            g.clear();
            if (resultText != null) {
                HudPainter.drawTextDefault(g, resultText);
            }
            return;
        } else if (purchaseType == 6 || purchaseType == 9) {
            state = 1;
        } else {
            state = 0;
        }
    }

    /**
     * Handles keys for the list, note and picker states, after checkPending has settled any
     * outstanding request.
     */
    public final void updateInput() {
        checkPending();
        switch (state) {
            case 0:
                if (mainMenu != null) {
                    mainMenu.activateFocus();
                }

                // Key 524288 leaves the shop for the map and activates the channel so the script
                // can continue.
                if (KGame.GameView.isKeyPressed(524288)) {
                    reset();
                    channel.setActive(true);
                    KGame.GameView.setState(GameWorld.MIDLET_STATE_MAP);
                }
                return;
            case 1:
                if (KGame.GameView.isKeyPressed(524288)) {
                    // Leaving the note: if rewardOfferShown is set, the game goes to the map.
                    // Otherwise purchaseType 9 returns to battle and any other type to the main
                    // list. purchaseType is cleared on every path.
                    if (!GameWorld.rewardOfferShown) {
                        if (purchaseType != 9) {
                            state = 0;
                        } else {
                            KGame.GameView.setState(GameWorld.MIDLET_STATE_BATTLE);
                        }
                    } else {
                        KGame.GameView.setState(GameWorld.MIDLET_STATE_MAP);
                    }
                    purchaseType = 0;
                    return;
                }
                if (KGame.GameView.isKeyPressed(262144)) {
                    // A golden-set purchase opens a picker of six sets unless the script has set
                    // sendNoteCount. Every other purchase starts "send" directly.
                    if (purchaseType == PURCHASE_GOLDEN_SET && !sendNoteCount) {
                        cursorColumn = 0;
                        cursorRow = 0;
                        dialogMenu = new ItemListScreen();
                        ItemListScreen menu = dialogMenu;
                        // The new list's button image falls back to HudPainter.actorWorkImage when
                        // it has none.
                        if (menu.buttonImage == null) {
                            menu.buttonImage = HudPainter.actorWorkImage;
                        }

                        // One painter supplies both the shadow and the highlight image for all six
                        // items.
                        OverlayPainter painter = new OverlayPainter();
                        painter.setShadowImage(menu.buttonImage);
                        painter.setHighlightImage(menu.buttonImage);

                        // Each item pairs a highlight frame with a shadow frame and an item id.
                        // Their positions form two columns at x 55 and 150 and three rows at y 35,
                        // 60 and 85.
                        MenuItem knightItem = new MenuItem();
                        knightItem.setShadowSize(47, 11);
                        knightItem.setShadow(painter);
                        knightItem.setMenu(menu);
                        knightItem.label = "\u4fa0\u5ba2";
                        knightItem.setHighlightFrame(6);
                        knightItem.shadowFrame = 0;
                        knightItem.itemId = 193;
                        knightItem.setPosition(55, 35);
                        menu.addItem(knightItem);

                        MenuItem spiritItem = new MenuItem();
                        spiritItem.setShadowSize(47, 11);
                        spiritItem.setShadow(painter);
                        spiritItem.setMenu(menu);
                        spiritItem.label = "\u7075\u58eb";
                        spiritItem.setHighlightFrame(9);
                        spiritItem.shadowFrame = 3;
                        spiritItem.itemId = 196;
                        spiritItem.setPosition(150, 35);
                        menu.addItem(spiritItem);

                        MenuItem wizardItem = new MenuItem();
                        wizardItem.setShadowSize(47, 11);
                        wizardItem.setShadow(painter);
                        wizardItem.setMenu(menu);
                        wizardItem.label = "\u5deb\u5e08";
                        wizardItem.setHighlightFrame(8);
                        wizardItem.shadowFrame = 2;
                        wizardItem.itemId = 194;
                        wizardItem.setPosition(55, 60);
                        menu.addItem(wizardItem);

                        MenuItem warriorItem = new MenuItem();
                        warriorItem.setShadowSize(47, 11);
                        warriorItem.setShadow(painter);
                        warriorItem.setMenu(menu);
                        warriorItem.label = "\u6b66\u58eb";
                        warriorItem.setHighlightFrame(7);
                        warriorItem.shadowFrame = 1;
                        warriorItem.itemId = 200;
                        warriorItem.setPosition(150, 60);
                        menu.addItem(warriorItem);

                        MenuItem archerItem = new MenuItem();
                        archerItem.setShadowSize(47, 11);
                        archerItem.setShadow(painter);
                        archerItem.setMenu(menu);
                        archerItem.label = "\u5f13\u624b";
                        archerItem.setHighlightFrame(10);
                        archerItem.shadowFrame = 4;
                        archerItem.itemId = 208;
                        archerItem.setPosition(55, 85);
                        menu.addItem(archerItem);

                        MenuItem thiefItem = new MenuItem();
                        thiefItem.setShadowSize(47, 11);
                        thiefItem.setShadow(painter);
                        thiefItem.setMenu(menu);
                        thiefItem.label = "\u76d7\u5723";
                        thiefItem.setHighlightFrame(11);
                        thiefItem.shadowFrame = 5;
                        thiefItem.itemId = 224;
                        thiefItem.setPosition(150, 85);
                        menu.addItem(thiefItem);

                        // The first two arguments are the other items in the same column, row
                        // above then row below, wrapping around. The last two are both the
                        // same-row item in the other column. For example, the top-left item links
                        // to the bottom-left item, the middle-left item and, twice, the top-right
                        // item.
                        knightItem.setNeighbors(archerItem, wizardItem, spiritItem, spiritItem);
                        spiritItem.setNeighbors(thiefItem, warriorItem, knightItem, knightItem);
                        wizardItem.setNeighbors(knightItem, archerItem, warriorItem, warriorItem);
                        warriorItem.setNeighbors(spiritItem, thiefItem, wizardItem, wizardItem);
                        archerItem.setNeighbors(wizardItem, knightItem, thiefItem, thiefItem);
                        thiefItem.setNeighbors(warriorItem, spiritItem, archerItem, archerItem);

                        menu.refreshSelection();
                        // State 62 routes picks from this dialog to case 62 of onMenuSelect.
                        dialogMenu.state = 62;
                        dialogMenu.setListener(this);
                        state = 2;
                    } else {
                        startRequest("send", false);
                    }
                }
                return;
            case 2:
                // Only the golden-set picker takes input in state 2. Any other purchase just waits
                // for the script.
                if (purchaseType == PURCHASE_GOLDEN_SET) {
                    dialogMenu.activateFocus();

                    if (KGame.GameView.isKeyPressed(8192) || KGame.GameView.isKeyPressed(8)) {
                        // The row cycles through 0 to 2 and the column through 0 to 1, wrapping at
                        // both ends. This matches the 2 x 3 grid drawn in renderMenu.
                        if (--cursorRow < 0) {
                            cursorRow = 2;
                        }
                    } else if (KGame.GameView.isKeyPressed(16384) || KGame.GameView.isKeyPressed(512)) {

                        if (++cursorRow > 2) {
                            cursorRow = 0;
                        }
                    }

                    if (KGame.GameView.isKeyPressed(32768) || KGame.GameView.isKeyPressed(32)) {
                        if (--cursorColumn < 0) {
                            cursorColumn = 1;
                        }
                    }
                    // The back key (524288) is checked only when no right key is pressed in the
                    // same frame. It removes the last pick, and with nothing picked it returns to
                    // the main list.
                    if (KGame.GameView.isKeyPressed(65536) || KGame.GameView.isKeyPressed(128)) {
                        if (++cursorColumn > 1) {
                            cursorColumn = 0;
                        }
                    } else if (KGame.GameView.isKeyPressed(524288)) {
                        if (selectedList.size() != 0) {
                            selectedList.removeElement(selectedList.elementAt(selectedList.size() - 1));
                            // The array copy is rebuilt so renderMenu shows the shortened
                            // selection.
                            selectedItems = new String[selectedList.size()];
                            selectedList.copyInto(selectedItems);
                        } else {
                            state = 0;
                        }
                    }
                }
        }
    }

    /**
     * Draws the shop menu states. States 6, 7 and 8 skip the full background so the result panel
     * drawn in state 6 stays visible.
     */
    public final void renderMenu(KGame.Graphics2 g) {
        if (state == 0) {
            HudPainter.drawFooter(g, GameWorld.screenWidth, GameWorld.screenHeight - 71);
        } else if (state != 6 && state != 8 && state != 7) {
            HudPainter.fillBackground(g, 0, 0, GameWorld.screenWidth, GameWorld.screenHeight);
            HudPainter.drawRimFace(g, 0, 0, GameWorld.screenWidth, GameWorld.screenHeight);
        }
        switch (state) {
            case 0:
                HudPainter.drawTextDefault(g, "\u53d1\u9001\u77ed\u4fe1\u8d2d\u4e70\u8d85\u503c\u4eab\u53d7");
                drawItems(g);
                return;
            case 1:
                drawText(g);
                return;
            case 2:
                if (purchaseType != PURCHASE_GOLDEN_SET) {
                    HudPainter.drawTextDefault(g, "\u53d1\u9001\u4e2d......");
                } else {
                    if (selectedItems == null) {
                        // The same prompt is shown with no picks or one pick. A different prompt
                        // appears once exactly two sets are chosen.
                        HudPainter.drawTextDefault(g, "\u60a8\u53ef\u4ee5\u9009\u62e9\u4e24\u5957\u9ec4\u91d1\u88c5\u5907");
                    } else if (selectedItems.length != 2) {
                        HudPainter.drawTextDefault(g, "\u60a8\u53ef\u4ee5\u9009\u62e9\u4e24\u5957\u9ec4\u91d1\u88c5\u5907");
                    } else if (selectedItems.length == 2) {
                        HudPainter.drawTextDefault(g, "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u8d2d\u4e70\u8fd9\u4e24\u4ef6\u88c5\u5907");
                    }

                    int x = 0;
                    int y = 0;

                    // Draws six slot frames, filling each column top to bottom before moving
                    // right: (25,30), (25,55), (25,80), then (120,30) and so on.
                    for (int i = 0; i < 6; i++) {
                        HudPainter.drawFrame(g, x + 25, 30 + y * 25);
                        HudPainter.drawRimFace(g, x + 24, 29 + y * 25, 89, 22);
                        y++;

                        if (y > 2) {
                            x += 95;
                            y = 0;
                        }
                    }

                    // The highlight follows the cursor: column 1 and row 2 place it at (25 + 95,
                    // 30 + 50) = (120, 80).
                    HudPainter.drawGoodsRow(g, 1, 25 + cursorColumn * 95, 30 + cursorRow * 25);
                    HudPainter.drawTextBox(g, "\u5957\u88c5\u4e00:", 130, 15, 150);
                    HudPainter.drawTextBox(g, "\u5957\u88c5\u4e8c:", 130, 15, 175);
                    // Picked set names go beside the two fixed labels, at y 150 for the first pick
                    // and y 175 for the second.
                    if (selectedItems != null) {
                        for (int i = 0; i < selectedItems.length; i++) {
                            HudPainter.drawTextBox(g, selectedItems[i], 130, 85, 150 + i * 25);
                        }
                    }
                    dialogMenu.paint(g);
                }
                return;
            case 3:
                // For ordinary purchases, a success message shows for a short time before the
                // result screen, state 6. For PURCHASE_EXP, the battle view is created and
                // level-ups are applied on each frame while the message shows.
                if (purchaseType != PURCHASE_GOLDEN_SET) {
                    HudPainter.waitTicker.advance();
                    HudPainter.waitTicker.setTarget(4);
                    if (!HudPainter.waitTicker.isComplete()) {
                        if (purchaseType == PURCHASE_EXP) {
                            loadResources();
                            GameWorld.battleView.scene.applyLevelUps();
                        }

                        HudPainter.drawTextDefault(g, "\u53d1\u9001\u6210\u529f");
                        return;
                    } else {
                        ItemListScreen.scrollOffset = 0;
                        // Activating the channel before the result screen lets the script go on.
                        channel.setActive(true);
                        KGame.GameView.setState(GameWorld.MIDLET_STATE_RESULT);
                        state = 6;
                        return;
                    }
                } else {
                    HudPainter.drawTextDefault(g, "\u53d1\u9001\u4e2d......");
                }
                return;
            // Delivers the golden sets once the success message has finished. Each picked label
            // adds six ids to depot category 2, spaced 6 apart, so the first set adds 134, 140 and
            // so on up to 164.
            case 4:
                HudPainter.waitTicker.advance();
                HudPainter.waitTicker.setTarget(4);
                if (!HudPainter.waitTicker.isComplete()) {
                    HudPainter.drawTextDefault(g, "\u53d1\u9001\u6210\u529f");
                    return;
                } else {
                    GameWorld.ensureDepot();
                    for (int i = 0; i < selectedItems.length; i++) {
                        if (selectedItems[i].equals("\u4fa0\u5ba2")) {
                            GameWorld.depot.addId(2, 134);
                            GameWorld.depot.addId(2, 140);
                            GameWorld.depot.addId(2, 146);
                            GameWorld.depot.addId(2, 152);
                            GameWorld.depot.addId(2, 158);
                            GameWorld.depot.addId(2, 164);
                        } else if (selectedItems[i].equals("\u7075\u58eb")) {
                            GameWorld.depot.addId(2, 136);
                            GameWorld.depot.addId(2, 142);
                            GameWorld.depot.addId(2, 148);
                            GameWorld.depot.addId(2, 154);
                            GameWorld.depot.addId(2, 160);
                            GameWorld.depot.addId(2, 166);
                        } else if (selectedItems[i].equals("\u5deb\u5e08")) {
                            GameWorld.depot.addId(2, 137);
                            GameWorld.depot.addId(2, 143);
                            GameWorld.depot.addId(2, 149);
                            GameWorld.depot.addId(2, 155);
                            GameWorld.depot.addId(2, 161);
                            GameWorld.depot.addId(2, 167);
                        } else if (selectedItems[i].equals("\u6b66\u58eb")) {
                            GameWorld.depot.addId(2, 135);
                            GameWorld.depot.addId(2, 141);
                            GameWorld.depot.addId(2, 147);
                            GameWorld.depot.addId(2, 153);
                            GameWorld.depot.addId(2, 159);
                            GameWorld.depot.addId(2, 165);
                        } else if (selectedItems[i].equals("\u5f13\u624b")) {
                            GameWorld.depot.addId(2, 138);
                            GameWorld.depot.addId(2, 144);
                            GameWorld.depot.addId(2, 150);
                            GameWorld.depot.addId(2, 156);
                            GameWorld.depot.addId(2, 162);
                            GameWorld.depot.addId(2, 168);
                        } else if (selectedItems[i].equals("\u76d7\u5723")) {
                            GameWorld.depot.addId(2, 139);
                            GameWorld.depot.addId(2, 145);
                            GameWorld.depot.addId(2, 151);
                            GameWorld.depot.addId(2, 157);
                            GameWorld.depot.addId(2, 163);
                            GameWorld.depot.addId(2, 169);
                        }
                    }
                    // The selection is cleared so a later golden-set purchase starts empty.
                    selectedList.removeAllElements();
                    selectedItems = null;
                    channel.setActive(true);
                    ItemListScreen.scrollOffset = 0;
                    KGame.GameView.setState(GameWorld.MIDLET_STATE_RESULT);
                    state = 6;
                    return;
                }
            // Reached when double gold or double experience is already active: the list stays
            // visible under a notice, then the screen returns to state 0.
            case 5:
                drawItems(g);
                HudPainter.waitTicker.advance();
                HudPainter.waitTicker.setTarget(4);
                if (!HudPainter.waitTicker.isComplete()) {
                    switch (purchaseType) {
                        case PURCHASE_MONEY2X:
                            HudPainter.drawTextDefault(g, "\u60a8\u5df2\u5f00\u901a\u53cc\u500d\u91d1\u94b1");
                            break;
                        case PURCHASE_EXP2X:
                            HudPainter.drawTextDefault(g, "\u60a8\u5df2\u5f00\u901a\u53cc\u500d\u7ecf\u9a8c");
                            break;
                    }
                } else {
                    state = 0;
                }
                return;
            // Result panel with a longer wait (target 6). PURCHASE_EXP, 12 and 13 apply level-ups
            // on each frame while their message shows, and 12 and 13 first make sure the battle
            // view exists.
            case 6:
                HudPainter.drawPanel(g, 0, 249);
                HudPainter.waitTicker.advance();
                HudPainter.waitTicker.setTarget(6);
                if (!HudPainter.waitTicker.isComplete()) {
                    switch (purchaseType) {
                        case PURCHASE_GOLD:
                            HudPainter.drawTextDefault(g, "\u83b7\u5f97\u91d1\u94b110000");
                            break;
                        case PURCHASE_EXP:
                            GameWorld.battleView.scene.applyLevelUps();
                            HudPainter.drawTextDefault(g, "\u6bcf\u4eba\u83b7\u5f97\u7ecf\u9a8c10000");
                            break;
                        case PURCHASE_MONEY2X:
                            HudPainter.drawTextDefault(g, "\u6210\u529f\u5f00\u901a\u53cc\u500d\u91d1\u94b1");
                            break;
                        case PURCHASE_EXP2X:
                            HudPainter.drawTextDefault(g, "\u6210\u529f\u5f00\u901a\u53cc\u500d\u7ecf\u9a8c");
                            break;
                        case PURCHASE_PROP:
                            HudPainter.drawTextDefault(g, "\u6210\u529f\u8d2d\u4e70\u4e03\u5f69\u4e91");
                            break;
                        case PURCHASE_GOLDEN_SET:
                            HudPainter.drawTextDefault(g, "\u6210\u529f\u8d2d\u4e70\u9ec4\u91d1\u5957\u88c5\uff0c\u5e76\u653e\u5728\u60a8\u7684\u5f53\u94fa\u91cc");
                            break;
                        case PURCHASE_RUBY:
                            HudPainter.drawTextDefault(g, "\u83b7\u5f97\u7ea2\u5b9d\u77f3100\u4e2a");
                            break;
                        case 9:
                            HudPainter.drawTextDefault(g, "\u83b7\u5f97\u9a71\u9b42\u4e3860\u4e2a");
                            break;
                        case 10:
                            HudPainter.drawTextDefault(g, "\u6218\u6597\u5931\u8d25\uff0c\u635f\u5931\u4e00\u534a\u91d1\u94b1");
                            break;
                        case 12:
                            loadResources();
                            GameWorld.battleView.scene.applyLevelUps();
                            HudPainter.drawTextDefault(g, "\u5f00\u901a20-40\u7ea7\u5347\u7ea7\u529f\u80fd");
                            break;
                        case 13:
                            loadResources();
                            GameWorld.battleView.scene.applyLevelUps();
                            HudPainter.drawTextDefault(g, "\u5f00\u901a40\u7ea7\u4ee5\u4e0a\u5347\u7ea7\u529f\u80fd");
                            return;
                        default:
                            return;
                    }

                    return;
                } else {
                    // Clearing the flag makes the next purchase create the battle view again.
                    initialized = false;
                    if (GameWorld.mainMusicEnabled) {
                        GameWorld.setSoundVolume(0);
                        GameWorld.playMusic(GameWorld.currentMusic);
                    }

                    // After the timer: a defeat (type 10) sends "died" and type 9 returns to
                    // battle. Every other type moves to state 8 and sends "end".
                    if (purchaseType == 10) {
                        startRequest("died", false);
                        return;
                    } else if (purchaseType != 9) {
                        state = 8;
                        startRequest("end", false);
                        return;
                    } else {
                        KGame.GameView.setState(GameWorld.MIDLET_STATE_BATTLE);
                    }
                }
                return;
            // Saves and returns to the map. battleView is set to null only after the lists have
            // been synced and the slots saved, and this case then falls through to default and
            // returns.
            case 7:
                channel.setActive(true);
                game.syncLists();
                GameWorld.sceneManager.recordSlot(2);
                GameCanvas.saveSlots();
                GameWorld.saveToSlot("three");
                reset();
                GameWorld.battleView = null;
                KGame.GameView.setState(GameWorld.MIDLET_STATE_MAP);
                GameWorld.checkLevelRewards();
            default:
                return;
            // State 9 is still reached here even though this case is listed after default.
            case 9:
                drawResult(g);
        }
    }

    /**
     * Receives selections from the two lists, told apart by the state each list was given: 60 for
     * the main list and 62 for the golden-set picker.
     */
    public final void onMenuSelect(int menuState, String label) {
        switch (menuState) {
            case 60:
                if (label.equals("\u8d2d\u4e70\u91d1\u94b1")) {
                    purchaseType = PURCHASE_GOLD;
                    startRequest("main", false);
                    return;
                } else if (label.equals("\u8d2d\u4e70\u7ecf\u9a8c")) {
                    purchaseType = PURCHASE_EXP;
                    startRequest("main", false);
                    return;
                } else if (label.equals("\u53cc\u500d\u91d1\u94b1")) {
                    // When double gold is already active, no request is made and the notice state
                    // 5 shows instead. purchaseType is set after either branch, before the next
                    // paint reads it.
                    if (!BattleScene.doubleGold) {
                        startRequest("main", false);
                    } else {
                        state = 5;
                    }
                    purchaseType = PURCHASE_MONEY2X;
                    return;
                } else if (label.equals("\u53cc\u500d\u7ecf\u9a8c")) {
                    if (!BattleScene.doubleExp) {
                        startRequest("main", false);
                    } else {
                        state = 5;
                    }
                    purchaseType = PURCHASE_EXP2X;
                    return;
                } else if (label.equals("\u4e03\u5f69\u4e91")) {
                    purchaseType = PURCHASE_PROP;
                    startRequest("main", false);
                    return;
                } else if (label.equals("\u9ec4\u91d1\u5957\u88c5")) {
                    purchaseType = PURCHASE_GOLDEN_SET;
                    startRequest("main", false);
                    return;
                } else if (label.equals("\u7ea2\u5b9d\u77f3")) {
                    purchaseType = PURCHASE_RUBY;
                    startRequest("main", false);
                    return;
                } else {
                    return;
                }
            default:
                return;
            case 62:
                // The first two picks are appended and mirrored into selectedItems. A pick made
                // when two are already chosen confirms the purchase by starting "send".
                if (selectedList.size() < 2) {
                    selectedList.addElement(label);
                    selectedItems = new String[selectedList.size()];
                    selectedList.copyInto(selectedItems);
                    return;
                } else {
                    startRequest("send", false);
                    return;
                }
        }
    }

    /**
     * Gets a new channel from GameWorld.runScript for every call, replacing the previous one, and
     * starts it at the named event. When verify19 returns true, nothing is started and the old
     * channel stays.
     */
    public final void startRequest(String event, boolean flag) {
        if (GameCanvas.verify19()) {
            return;
        }

        channel = null;
        if (channel == null) {
            channel = GameWorld.runScript(serviceCode, this);
        }
        channel.start(event, false);
    }

    /**
     * Does nothing until the pending request has a tag. A tag equal to the stored answer marks the
     * purchase sent and clears the request. A different tag marks it not sent and clears the
     * request only once its done flag is set. The channel is activated in both cases.
     */
    private void checkPending() {
        if (GameCanvas.verify19()) {
            return;
        }

        if (pendingRequest != null && pendingRequest.tag != null) {
            if (pendingRequest.tag.equals(pendingAnswer)) {
                sent = true;
                channel.setActive(true);
                pendingRequest = null;
                pendingAnswer = null;
            } else {
                sent = false;
                channel.setActive(true);
                if (pendingRequest.done) {
                    pendingRequest = null;
                    pendingAnswer = null;
                }
            }
        }
    }

    /**
     * Clamps the shared scroll offset to the range 0 to size - 1. The upper clamp runs first, so
     * an empty list ends at 0 rather than -1.
     */
    private void drawItems(KGame.Graphics2 g) {
        if (mainMenu != null) {
            if (ItemListScreen.scrollOffset >= mainMenu.items.size() - 1) {
                ItemListScreen.scrollOffset = mainMenu.items.size() - 1;
            }
            if (ItemListScreen.scrollOffset <= 0) {
                ItemListScreen.scrollOffset = 0;
            }

            // Frames are drawn for itemCount rows at x 80, and the highlight sits on the scrolled
            // row: offset 2 puts it at y 50 + 50 = 100.
            for (int i = 0; i < itemCount; i++) {
                HudPainter.drawFrame(g, 80, 50 + i * 25);
                HudPainter.drawRimFace(g, 79, 49 + i * 25, 89, 22);
            }
            if (mainMenu.items.size() > 0) {
                HudPainter.drawGoodsRow(g, 1, 80, 50 + ItemListScreen.scrollOffset * 25);
            }
            mainMenu.paint(g);
        }
    }
}
