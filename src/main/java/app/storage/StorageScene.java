/*
 * Runs a storage screen as a state machine in which mode 1 moves money between the carried gold
 * and the stored money, and mode 2 moves props and equipment between party members and stored id
 * lists. update reads keys for the current state, while render draws that state and, in the
 * confirmation states, waits on HudPainter.waitTicker and then applies the transfer. The menus are
 * built by enterMoneyMenu, enterItemMenu, enterStorageMenu and openItemList, each registering this
 * object as listener, and onMenuSelect receives their choice by menu state code and advances
 * state. Before the first update or render, mode must be set and either enterMoneyMenu or
 * enterItemMenu called, because state 0 uses menu. setMembers, setPropBag and setEquipBag must be
 * called before the item flow reaches the party or bag steps. The static selectMode and
 * ItemListScreen's static focus and scroll fields are shared with other code.
 */
package app.storage;

import KGame.GameView;
import KGame.Graphics2;
import KGame.Image2;
import KGame.ImageLoader;

import app.game.GameCanvas;
import app.game.GameWorld;

import app.menu.Listener;
import app.menu.MenuItem;
import app.menu.OverlayPainter;

import app.ui.ItemListScreen;

import battle.CharacterData;
import battle.EquipInventory;
import battle.EquipItem;
import battle.HudPainter;
import battle.PageCache;
import battle.TitledIndex;

import java.util.Vector;

public final class StorageScene implements Listener {
    /**
     * Members shown for choosing a giver or receiver; cursor indexes into it and its size bounds
     * the cursor clamp.
     */
    private Vector party;
    public Vector propIds;
    public int money;  //仓库的全部金钱
    /**
     * Stored ids as decimal strings. addId and openItemList both use this vector for target 1,
     * which is the 道具 category, so entries round-trip through that pairing.
     */
    public Vector equipIds;
    /**
     * Current step: 0 top menu, 1 second menu or number entry, 2 result or first pick, 3 second
     * pick, 4 confirmation and transfer (mode 2 only).
     */
    private int state;
    /**
     * 1 selects the money flow and 2 the item flow; it is set from outside and only read here.
     */
    public int mode;
    private EquipInventory equipBag;
    private EquipItem[] equipSlots;
    /**
     * Id of the list entry chosen in onMenuSelect type 38, read later by the transfer in render
     * state 4.
     */
    private int itemId;
    private int[] itemIds;
    /**
     * Row of the chosen entry, taken from ItemListScreen.focusIndex when the selection arrives.
     */
    private int cursorRow;
    /**
     * 1 for the 道具 category and 2 for 装备, set in chooseTarget; selects both the character's bag
     * and the stored vector.
     */
    private int target;
    /**
     * Money outcome set each frame while the message shows: 1 deposit accepted, 2 too little gold,
     * 3 withdrawal accepted, 4 too little stored money; only 1 and 3 move money.
     */
    private int result;
    private String category;
    private String action;
    private String subAction;
    private int amount;
    private Image2 pictureImage;
    /**
     * Item outcome in state 4: 1 store prop, 2 store equipment, 3 take prop, 4 take equipment, 5
     * receiver full; set back to 0 after the transfer runs.
     */
    private int pendingType;
    private PageCache propBag;
    private TitledIndex[] propSlots;
    /**
     * Index of the highlighted party member, used as the character index for every bag call.
     */
    private int cursor;
    //1为存放,2为取出
    public static int selectMode;
    /**
     * Digits typed for an amount; created by enterMoneyMenu and set to null by reset.
     */
    private StringBuffer input;
    private ItemListScreen menu;

    /**
     * Starts with empty stored lists, zero money and state 0; menu stays null until a builder
     * runs.
     */
    public StorageScene() {
        this.propIds = new Vector();
        this.equipIds = new Vector();
    }

    //list决定加至哪个列表,id为要加入的id
    public final void addId(final int list, final int id) {
        switch (list) {
            case 1: {
                equipIds.addElement(String.valueOf(id));
                break;
            }
            case 2: {
                propIds.addElement(String.valueOf(id));
                break;
            }
        }
    }

    /**
     * Draws the arrow 12 pixels left of the actor at cursor, which must be a valid index in
     * GameWorld.actors.
     */
    private void drawActorCursor(final Graphics2 graphics) {
        HudPainter.drawSelectArrow(graphics, ((CharacterData) GameWorld.actors.elementAt(this.cursor)).getPosX() - 12, ((CharacterData) GameWorld.actors.elementAt(this.cursor)).getPosY());
    }

    /**
     * Draws the two button frames at y 90 and 120, then the row highlight at the scroll offset;
     * with scrollOffset 1 the highlight sits at y 120 over the second button.
     */
    private static void drawFrame(final Graphics2 graphics) {
        for (int i = 0; i < 2; ++i) {
            HudPainter.drawFrame(graphics, 80, 90 + i * 30);
            HudPainter.drawRimFace(graphics, 79, 89 + i * 30, 89, 22);
        }
        HudPainter.drawGoodsRow(graphics, 1, 80, 90 + ItemListScreen.scrollOffset * 30);
    }

    /**
     * A negative delta withdraws; no bound is checked here, and callers check the amount first.
     */
    private void addMoney(final int delta) {
        this.money += delta;
    }

    /**
     * Drops the per-visit menu, input and picture and clears HudPainter's face caches; used when
     * the top menu is left for the map.
     */
    private void reset() {
        this.input = null;
        this.menu = null;
        this.pictureImage = null;
        HudPainter.clearFaceCaches();
    }

    //list决定从哪个列表删除,index为要删除的位置
    private void removeId(final int list, final int index) {
        switch (list) {
            case 1: {
                this.equipIds.removeElement(this.equipIds.elementAt(index));
                break;
            }
            case 2: {
                this.propIds.removeElement(this.propIds.elementAt(index));
                break;
            }
        }
    }

    /**
     * When GameCanvas.verify19() is true, the frame's input is skipped entirely.
     */
    public final void update() {
        if (GameCanvas.verify19()) {
            return;
        }
        switch (this.state) {
            case 0: {
                // Both modes behave alike here: the top menu takes focus, and key mask 524288
                // returns to the map, frees the screen's resources and reactivates the current
                // script.
                switch (this.mode) {
                    case 1: {
                        this.menu.activateFocus();
                        if (GameView.isKeyPressed(524288)) {
                            GameView.setState(GameWorld.MIDLET_STATE_MAP);
                            this.reset();
                            GameWorld.currentScript.setActive(true);
                            this.state = 0;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        this.menu.activateFocus();
                        if (GameView.isKeyPressed(524288)) {
                            GameView.setState(GameWorld.MIDLET_STATE_MAP);
                            this.reset();
                            GameWorld.currentScript.setActive(true);
                            this.state = 0;
                            break;
                        }
                        break;
                    }
                }
                return;
            }
            case 1: {
            Storage:
                switch (this.mode) {
                    // The money flow reads digits in this state; the chosen action comes from the
                    // money menu through onMenuSelect type 35.
                    case 1: {
                        if (this.action.equals("存钱")) {
                            this.handleNumberInput();
                            break Storage;
                        }
                        if (this.action.equals("取钱")) {
                            this.handleNumberInput();
                            break Storage;
                        }
                        // Leaves for the map without calling reset, so menu, input and picture
                        // stay set.
                        if (this.action.equals("取消")) {
                            GameView.setState(GameWorld.MIDLET_STATE_MAP);
                            GameWorld.currentScript.setActive(true);
                            this.state = 0;
                            break Storage;
                        }
                        break Storage;
                    }
                    case 2: {
                        // Item flow: the store/take-out menu takes focus; key mask 524288 goes
                        // back to the category menu built by enterItemMenu.
                        this.menu.activateFocus();
                        if (GameView.isKeyPressed(524288)) {
                            this.state = 0;
                            this.enterItemMenu();
                            break;
                        }
                        break;
                    }
                }
                return;
            }
            case 2: {
                switch (this.mode) {
                    case 2: {
                        // When depositing, this state picks the giving member; when taking out, it
                        // shows the stored list built in onMenuSelect.
                        if (this.subAction.equals("存放")) {
                            if (GameView.isKeyPressed(8200)) {
                                // The character cursor is clamped to 0 .. party.size()-1. If party
                                // is empty the upper clamp gives -1.
                                --this.cursor;
                                if (this.cursor < 0) {
                                    this.cursor = 0;
                                }
                            }
                            else if (GameView.isKeyPressed(16896)) {
                                ++this.cursor;
                                if (this.cursor > this.party.size() - 1) {
                                    this.cursor = this.party.size() - 1;
                                }
                            }
                            else if (GameView.isKeyPressed(131136)) {
                                // selectMode 1 makes openItemList read the chosen member's own
                                // bag, and chooseTarget moves on to state 3.
                                StorageScene.selectMode = 1;
                                this.chooseTarget();
                            }
                        }
                        else if (this.subAction.equals("取出")) {
                            this.menu.activateFocus();
                        }
                        // Backing out from either branch resets the member cursor and rebuilds the
                        // store/take-out menu in state 1.
                        if (GameView.isKeyPressed(524288)) {
                            this.state = 1;
                            this.cursor = 0;
                            this.enterStorageMenu();
                            break;
                        }
                        break;
                    }
                }
                return;
            }
            case 3: {
                switch (this.mode) {
                    case 2: {
                        // When depositing, state 3 is the member's item list; when taking out, it
                        // picks the receiving member with the same clamped cursor as state 2.
                        if (this.subAction.equals("存放")) {
                            this.menu.activateFocus();
                        }
                        else if (this.subAction.equals("取出")) {
                            if (GameView.isKeyPressed(8200)) {
                                --this.cursor;
                                if (this.cursor < 0) {
                                    this.cursor = 0;
                                }
                            }
                            else if (GameView.isKeyPressed(16896)) {
                                ++this.cursor;
                                if (this.cursor > this.party.size() - 1) {
                                    this.cursor = this.party.size() - 1;
                                }
                            }
                            else if (GameView.isKeyPressed(131136)) {
                                // Only moves to the confirmation; the actual transfer runs in
                                // render state 4.
                                this.state = 4;
                            }
                        }
                        // Backing out returns to state 2 without rebuilding menu, so the list or
                        // party view of that state is shown again.
                        if (GameView.isKeyPressed(524288)) {
                            this.state = 2;
                            break;
                        }
                        break;
                    }
                }
                return;
            }
        }
    }

    /**
     * The footer is drawn first in every state, with its top 71 pixels above the screen bottom.
     */
    public final void render(final Graphics2 graphics) {
        HudPainter.drawFooter(graphics, GameView.getWidth(), GameView.getHeight() - 71);
        switch (this.state) {
            case 0: {
                switch (this.mode) {
                    case 1: {
                        drawFrame(graphics);
                        HudPainter.drawTextDefault(graphics, "想要存钱还是取钱");
                        this.menu.paint(graphics);
                        break;
                    }
                    case 2: {
                        drawFrame(graphics);
                        HudPainter.drawTextDefault(graphics, "在这里你可以存取道具和装备");
                        this.menu.paint(graphics);
                        break;
                    }
                }
                return;
            }
            case 1: {
                switch (this.mode) {
                    case 2: {
                        drawFrame(graphics);
                        HudPainter.drawTextDefault(graphics, "选择存入还是取出物品");
                        this.menu.paint(graphics);
                        break;
                    }
                    case 1: {
                        this.drawMoneyPanel(graphics);
                        HudPainter.drawTextBox(graphics, "按方向键左删除", 150, 20, 150);
                        if (this.action.equals("存钱")) {
                            HudPainter.drawTextDefault(graphics, "输入你要存入的金钱数");
                        }
                        else if (this.action.equals("取钱")) {
                            HudPainter.drawTextDefault(graphics, "请输入你要取的金钱数");
                        }
                        this.drawInputValue(graphics);
                        break;
                    }
                }
                return;
            }
            case 2: {
                switch (this.mode) {
                    // Money result: while the ticker is running, the message and result code are
                    // recomputed each frame from current gold and stored money; once it completes,
                    // the recorded result is applied once.
                    case 1: {
                        this.drawMoneyPanel(graphics);
                        this.drawInputValue(graphics);
                        graphics.resetClip();
                        HudPainter.waitTicker.advance();
                        HudPainter.waitTicker.setTarget(2);
                        if (!HudPainter.waitTicker.isComplete()) {
                            if (this.action.equals("存钱")) {
                                // Example: carried gold 50 and amount 80 gives result 2, so the
                                // message says the gold is short and nothing moves.
                                if (CharacterData.getGold() >= this.amount) {
                                    HudPainter.drawTextDefault(graphics, "存入金钱:" + this.amount);
                                    this.result = 1;
                                }
                                else {
                                    HudPainter.drawTextDefault(graphics, "你没有那么的金钱存");
                                    this.result = 2;
                                }
                            }
                            else if (this.action.equals("取钱")) {
                                if (this.amount <= this.money) {
                                    HudPainter.drawTextDefault(graphics, "取出金钱：" + this.amount);
                                    this.result = 3;
                                }
                                else {
                                    HudPainter.drawTextDefault(graphics, "你没有那么多钱取");
                                    this.result = 4;
                                }
                            }
                            break;
                        }
                        // Results 2 and 4 fall through without changing any money.
                        switch (this.result) {
                            case 1: {
                                CharacterData.addGold(-this.amount);
                                this.addMoney(this.amount);
                                break;
                            }
                            case 3: {
                                CharacterData.addGold(this.amount);
                                this.addMoney(-this.amount);
                                break;
                            }
                        }
                        // After clearing the typed digits, state 1 with the unchanged action
                        // returns straight to number entry for the same operation.
                        this.input.delete(0, this.input.length());
                        this.state = 1;
                        this.enterMoneyMenu();
                        break;
                    }
                    case 2: {
                        if (this.subAction.equals("存放")) {
                            HudPainter.drawTextDefault(graphics, "请你选择要存放物品的人物");
                            this.drawParty(graphics);
                            this.drawActorCursor(graphics);
                        }
                        else if (this.subAction.equals("取出")) {
                            // An empty stored list gets a message instead of a prompt, and the
                            // empty frames are still drawn.
                            if (this.menu.items.size() == 0) {
                                HudPainter.drawTextDefault(graphics, "这里没有您存放的物品");
                            }
                            else {
                                HudPainter.drawTextDefault(graphics, "你要取走哪件物品");
                            }
                            this.drawItemList(graphics);
                            break;
                        }
                        break;
                    }
                }
                return;
            }
            case 3: {
                switch (this.mode) {
                    case 2: {
                        this.drawItemList(graphics);
                        if (this.subAction.equals("存放")) {
                            // The name comes from GameWorld.actors at cursor, the same source
                            // drawActorCursor uses.
                            if (this.menu.items.size() == 0) {
                                HudPainter.drawTextDefault(graphics, ((CharacterData) GameWorld.actors.elementAt(this.cursor)).getName() + "身上没有物品");
                            }
                            else {
                                HudPainter.drawTextDefault(graphics, "请选择要存放的物品");
                                return;
                            }
                        }
                        else if (this.subAction.equals("取出")) {
                            HudPainter.drawTextDefault(graphics, "取走物品要给谁");
                            this.drawParty(graphics);
                            this.drawActorCursor(graphics);
                            break;
                        }
                        break;
                    }
                }
                return;
            }
            case 4: {
                switch (this.mode) {
                    case 2: {
                        this.drawItemList(graphics);
                        // Copied into locals before the dialog runs, so the transfer below uses
                        // the row and id captured in onMenuSelect for the chosen entry.
                        final int cursorRow = this.cursorRow;
                        final int itemId = this.itemId;
                        HudPainter.waitTicker.advance();
                        HudPainter.waitTicker.setTarget(4);
                        // While the ticker runs, the outcome is decided each frame: depositing
                        // names the chosen entry from the slots captured in onMenuSelect, and
                        // taking out checks the receiver's room.
                        if (!HudPainter.waitTicker.isComplete()) {
                            if (this.subAction.equals("存放")) {
                                this.drawItemList(graphics);
                                if (this.category.equals("道具")) {
                                    final String title = this.propSlots[cursorRow].getTitle();
                                    HudPainter.drawTextDefault(graphics, "已存放道具" + title);
                                    this.pendingType = 1;
                                }
                                else if (this.category.equals("装备")) {
                                    final String name = this.equipSlots[cursorRow].getName();
                                    HudPainter.drawTextDefault(graphics, "已存放装备" + name);
                                    this.pendingType = 2;
                                }
                            }
                            else if (this.subAction.equals("取出")) {
                                this.drawParty(graphics);
                                this.drawActorCursor(graphics);
                                if (this.category.equals("道具")) {
                                    // A full receiver gives pendingType 5, which changes no lists
                                    // and only returns to the receiver choice in state 3.
                                    if (PageCache.hasRoom(this.cursor)) {
                                        HudPainter.drawTextDefault(graphics, "成功取出道具");
                                        this.pendingType = 3;
                                    }
                                    else {
                                        HudPainter.drawTextDefault(graphics, ((CharacterData) this.party.elementAt(this.cursor)).getName() + "道具栏已满");
                                        this.pendingType = 5;
                                    }
                                }
                                else if (this.category.equals("装备")) {
                                    if (EquipInventory.isSlotOpen(this.cursor)) {
                                        HudPainter.drawTextDefault(graphics, "成功取出装备");
                                        this.pendingType = 4;
                                    }
                                    else {
                                        HudPainter.drawTextDefault(graphics, ((CharacterData) this.party.elementAt(this.cursor)).getName() + "装备栏已满");
                                        this.pendingType = 5;
                                    }
                                }
                            }
                            break;
                        }
                        // Deposits remove the entry from the member's bag and append its id to the
                        // stored list for target, staying in state 3; take-outs remove the stored
                        // row and give the id to the member, returning to state 2.
                        switch (this.pendingType) {
                            case 2: {
                                EquipInventory.removeItem(this.cursor, cursorRow);
                                this.addId(this.target, itemId);
                                this.state = 3;
                                break;
                            }
                            case 1: {
                                PageCache.removePageAt(this.cursor, cursorRow);
                                this.addId(this.target, itemId);
                                this.state = 3;
                                break;
                            }
                            case 3: {
                                this.removeId(this.target, cursorRow);
                                this.propBag.addPageToMember(this.cursor, itemId);
                                this.state = 2;
                                break;
                            }
                            case 4: {
                                this.removeId(this.target, cursorRow);
                                this.equipBag.addEquip(this.cursor, itemId);
                                this.state = 2;
                                break;
                            }
                            case 5: {
                                this.state = 3;
                                break;
                            }
                        }
                        // Values 0 to 4 rebuild the list from the top so it shows the changed
                        // contents; 5 keeps the current list.
                        if (this.pendingType < 5) {
                            ItemListScreen.focusIndex = 0;
                            ItemListScreen.scrollOffset = 0;
                            this.openItemList();
                        }
                        this.pendingType = 0;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Digits are appended only while fewer than 6 are typed, so the largest amount is 999999 and
     * parseInt cannot overflow; zero is refused as a first digit. Example: keys for 1, 0, 0 give
     * "100" and amount 100.
     */
    private void handleNumberInput() {
        if (this.input.length() < 6) {
            if (GameView.isKeyPressed(2)) {
                if (this.input.length() != 0) {
                    this.input.append(0);
                }
            }
            else if (GameView.isKeyPressed(4)) {
                this.input.append(1);
            }
            else if (GameView.isKeyPressed(8)) {
                this.input.append(2);
            }
            else if (GameView.isKeyPressed(16)) {
                this.input.append(3);
            }
            else if (GameView.isKeyPressed(32)) {
                this.input.append(4);
            }
            else if (GameView.isKeyPressed(64)) {
                this.input.append(5);
            }
            else if (GameView.isKeyPressed(128)) {
                this.input.append(6);
            }
            else if (GameView.isKeyPressed(256)) {
                this.input.append(7);
            }
            else if (GameView.isKeyPressed(512)) {
                this.input.append(8);
            }
            else if (GameView.isKeyPressed(1024)) {
                this.input.append(9);
            }
        }
        // Deleting, confirming and backing out are read even when the 6-digit limit is reached;
        // confirming with no digits is ignored.
        if (GameView.isKeyPressed(32768)) {
            if (this.input.length() != 0) {
                this.input.deleteCharAt(this.input.length() - 1);
            }
        }
        else if (GameView.isKeyPressed(131072)) {
            if (this.input.length() != 0) {
                this.amount = Integer.parseInt(this.input.toString());
                this.state = 2;
            }
        }
        else if (GameView.isKeyPressed(524288)) {
            // Backing out returns to the money menu, and enterMoneyMenu replaces input with an
            // empty buffer.
            this.state = 0;
            this.enterMoneyMenu();
        }
    }

    /**
     * Clamps scrollOffset to 0..4 when there are more than 4 entries, otherwise to 0..size-1, and
     * to at least 0. Example: 3 entries with offset 5 give offset 2; 0 entries give -1, which the
     * final check lifts to 0.
     */
    private void drawItemList(final Graphics2 graphics) {
        if (this.menu.items.size() > 4) {
            if (ItemListScreen.scrollOffset >= 4) {
                ItemListScreen.scrollOffset = 4;
            }
        }
        else if (ItemListScreen.scrollOffset >= this.menu.items.size() - 1) {
            ItemListScreen.scrollOffset = this.menu.items.size() - 1;
        }
        if (ItemListScreen.scrollOffset <= 0) {
            ItemListScreen.scrollOffset = 0;
        }
        // Five frames are always drawn, at y 25 to 145 in steps of 30, whatever the number of
        // entries.
        for (int i = 0; i < 5; ++i) {
            HudPainter.drawFrame(graphics, 80, 25 + i * 30);
            HudPainter.drawRimFace(graphics, 79, 24 + i * 30, 89, 22);
        }
        if (this.menu.items.size() > 0) {
            HudPainter.drawGoodsRow(graphics, 1, 80, 25 + ItemListScreen.scrollOffset * 30);
        }
        // The bottom arrow needs the view at its last row with the cursor not yet on the final
        // entry; the routine is also called near the top, with last argument 1, when the view is
        // at row 0 and the cursor is past the first entry.
        if (ItemListScreen.scrollOffset >= 4 && this.menu.cursor >= 4 && this.menu.cursor < this.menu.items.size() - 1) {
            HudPainter.drawDownArrow(graphics, 158, 155, 0);
        }
        if (ItemListScreen.scrollOffset == 0 && this.menu.cursor > 0) {
            HudPainter.drawDownArrow(graphics, 158, 32, 1);
        }
        // The clip is cleared before menu.paint, so the list is not limited by any earlier clip.
        graphics.resetClip();
        if (this.menu.items.size() != 0) {
            this.menu.paint(graphics);
        }
        // The equipped-slot marks are drawn only while depositing equipment and only when the
        // character carries something.
        if (StorageScene.selectMode == 1 && this.mode == 2 && this.target == 2 && this.itemIds.length != 0) {
            GameCanvas.drawItemIcons(graphics, this.menu, this.cursor, this.itemIds.length, 0);
        }
    }

    /**
     * Sets the clip to the 65 by 100 panel and then places member i at x 110, y 80 + i*20, so the
     * third member is drawn at y 120; the positions are changed on the member objects themselves.
     */
    private void drawParty(final Graphics2 graphics) {
        graphics.setColor(Graphics2.PALETTE_3);
        graphics.setClip(90, 70, 65, 100);
        HudPainter.drawRimFace(graphics, 90, 70, 65, 100);
        for (int i = 0; i < this.party.size(); ++i) {
            ((CharacterData) this.party.elementAt(i)).setPosition(110, 80 + i * 20);
            ((CharacterData) this.party.elementAt(i)).draw(graphics);
        }
    }

    /**
     * Stored money is drawn near the top at (115, 42) and carried gold at (130, 205), both with
     * the same digit images and a 7 by 10 cell.
     */
    private void drawMoneyPanel(final Graphics2 graphics) {
        graphics.drawImage(this.pictureImage, 20, 40, 20);
        HudPainter.drawNumber(graphics, HudPainter.figureDigits, String.valueOf(this.money), 115, 42, 7, 10);
        HudPainter.drawNumber(graphics, HudPainter.figureDigits, String.valueOf(CharacterData.getGold()), 130, 205, 7, 10);
        HudPainter.drawRimFace(graphics, 125, 200, 85, 20);
        HudPainter.drawPurse(graphics, 185, 185);
        HudPainter.drawGroundRow(graphics, 7, 50, 90);
        HudPainter.rimFaceSet.paintWithBackground(graphics, 49, 89, 149, 36);
    }

    /**
     * An empty input is drawn as 0, so the box never appears blank.
     */
    private void drawInputValue(final Graphics2 graphics) {
        if (this.input.length() == 0) {
            HudPainter.drawNumber(graphics, HudPainter.figureDigits, String.valueOf(0), 90, 105, 7, 10);
        }
        else {
            HudPainter.drawNumber(graphics, HudPainter.figureDigits, this.input.toString(), 90, 105, 7, 10);
        }
    }

    //type为发出选择的菜单状态,choice为所选项的文字
    public final void onMenuSelect(final int type, final String choice) {
        // type is the menu state set by its builder: 35 money menu, 36 category menu, 37
        // store/take-out menu, 38 item list.
        switch (type) {
            case 35: {
                this.action = choice;
                // The picture is loaded when an action is picked and released again by reset.
                this.pictureImage = ImageLoader.loadImage("/picture/moneyPicture.png");
                this.state = 1;
                break;
            }
            case 36: {
                this.category = choice;
                this.enterStorageMenu();
                this.state = 1;
                break;
            }
            case 37: {
                this.subAction = choice;
                // For take-out the stored list is built at once; chooseTarget sets state 3, but
                // the assignment below overrides it to 2, where that list is shown.
                if (this.subAction.equals("取出")) {
                    StorageScene.selectMode = 2;
                    ItemListScreen.focusIndex = 0;
                    this.chooseTarget();
                }
                this.state = 2;
                break;
            }
            case 38: {
                // Depositing snapshots the member's prop and equipment slots so render state 4 can
                // name the chosen entry; taking out must still pick a receiver in state 3.
                if (this.subAction.equals("存放")) {
                    this.state = 4;
                    this.propSlots = PageCache.getProps(this.cursor);
                    this.equipSlots = EquipInventory.getItems(this.cursor);
                }
                else if (this.subAction.equals("取出")) {
                    this.state = 3;
                }
                this.cursorRow = ItemListScreen.focusIndex;
                this.itemId = ItemListScreen.lastItemId;
                break;
            }
        }
    }

    public final void setMembers(final Vector party) {
        this.party = party;
    }

    public final void setEquipBag(final EquipInventory equipBag) {
        this.equipBag = equipBag;
    }

    public final void setPropBag(final PageCache propBag) {
        this.propBag = propBag;
    }

    /**
     * Builds the deposit/take-out menu. Its result comes back to onMenuSelect as type 37.
     */
    private void enterStorageMenu() {
        // When GameCanvas.verify19() is true nothing is built and the previous menu stays active.
        if (GameCanvas.verify19()) {
            return;
        }
        ItemListScreen.scrollOffset = 0;
        this.menu = new ItemListScreen();
        if (this.menu.buttonImage == null) {
            this.menu.buttonImage = HudPainter.shopWordImage;
        }
        final OverlayPainter overlayPainter = new OverlayPainter();
        overlayPainter.setShadowImage(this.menu.buttonImage);
        overlayPainter.setHighlightImage(this.menu.buttonImage);
        final MenuItem storeItem = new MenuItem();
        storeItem.setShadowSize(25, 13);
        storeItem.setMenu(this.menu);
        storeItem.label = "存放";
        storeItem.setShadow(overlayPainter);
        storeItem.setHighlightFrame(11);
        storeItem.shadowFrame = 1;
        storeItem.setPosition(110, 94);
        this.menu.addItem(storeItem);
        final MenuItem takeItem = new MenuItem();
        takeItem.setShadowSize(25, 13);
        takeItem.setMenu(this.menu);
        takeItem.label = "取出";
        takeItem.setShadow(overlayPainter);
        takeItem.setHighlightFrame(12);
        takeItem.shadowFrame = 2;
        takeItem.setPosition(110, 124);
        this.menu.addItem(takeItem);
        // The two buttons are linked only to each other, so focus moves between them and nowhere
        // else.
        storeItem.setNeighbors(null, takeItem, null, null);
        takeItem.setNeighbors(storeItem, null, null, null);
        this.menu.refreshSelection();
        this.menu.state = 37;
        this.menu.setListener(this);
    }

    /**
     * Same layout as the store/take-out menu, with category labels; the choice returns as type 36
     * and becomes category.
     */
    public final void enterItemMenu() {
        ItemListScreen.scrollOffset = 0;
        this.menu = new ItemListScreen();
        if (this.menu.buttonImage == null) {
            this.menu.buttonImage = HudPainter.shopWordImage;
        }
        final OverlayPainter overlayPainter = new OverlayPainter();
        overlayPainter.setShadowImage(this.menu.buttonImage);
        overlayPainter.setHighlightImage(this.menu.buttonImage);
        final MenuItem propItem = new MenuItem();
        propItem.setShadowSize(25, 13);
        propItem.setMenu(this.menu);
        propItem.label = "道具";
        propItem.setShadow(overlayPainter);
        propItem.setHighlightFrame(21);
        propItem.shadowFrame = 23;
        propItem.setPosition(110, 94);
        this.menu.addItem(propItem);
        final MenuItem equipItem = new MenuItem();
        equipItem.setShadowSize(25, 13);
        equipItem.setMenu(this.menu);
        equipItem.label = "装备";
        equipItem.setShadow(overlayPainter);
        equipItem.setHighlightFrame(20);
        equipItem.shadowFrame = 22;
        equipItem.setPosition(110, 124);
        this.menu.addItem(equipItem);
        propItem.setNeighbors(null, equipItem, null, null);
        equipItem.setNeighbors(propItem, null, null, null);
        this.menu.refreshSelection();
        this.menu.state = 36;
        this.menu.setListener(this);
    }

    /**
     * A category other than 道具 or 装备 leaves target unchanged; state 3 is then shown when
     * depositing, while onMenuSelect replaces it with 2 when taking out.
     */
    private void chooseTarget() {
        if (GameCanvas.verify19()) {
            return;
        }
        if (this.category.equals("道具")) {
            this.target = 1;
        }
        else if (this.category.equals("装备")) {
            this.target = 2;
        }
        this.openItemList();
        this.state = 3;
    }

    private void openItemList() {
        ItemListScreen.scrollOffset = 0;
        // selectMode 1 reads the member's own ids, and selectMode 2 reads the stored string lists;
        // any other value keeps the previous itemIds.
        if (StorageScene.selectMode == 1) {
            switch (this.target) {
                case 1: {
                    // cursor is the index of the character picked in state 2, so it must still be
                    // valid in GameWorld.actors and party.
                    this.itemIds = PageCache.getPageIds(this.cursor);
                    break;
                }
                case 2: {
                    this.itemIds = EquipInventory.getItemValues(this.cursor);
                    break;
                }
            }
        }
        else if (StorageScene.selectMode == 2) {
            Vector storedIds = new Vector();
            switch (this.target) {
                case 1: {
                    // target 1 reads equipIds and target 2 reads propIds, the same pairing addId
                    // and removeId use.
                    storedIds = this.equipIds;
                    break;
                }
                case 2: {
                    storedIds = this.propIds;
                    break;
                }
            }
            // Parses each stored string back to an int; for example ["12", "7"] gives {12, 7}.
            final int[] ids = new int[storedIds.size()];
            final String[] idTexts = new String[ids.length];
            storedIds.copyInto(idTexts);
            for (int i = 0; i < idTexts.length; ++i) {
                ids[i] = Integer.parseInt(idTexts[i]);
            }
            this.itemIds = ids;
        }
        // A new list is built each time with state 38, so its selection arrives in onMenuSelect as
        // type 38.
        this.menu = new ItemListScreen();
        this.menu.loadPropItems(this.target, this.itemIds);
        this.menu.state = 38;
        this.menu.setListener(this);
    }

    /**
     * Replaces input with an empty buffer before building the two-button menu, whose choice
     * returns as type 35 and becomes action.
     */
    public final void enterMoneyMenu() {
        this.input = new StringBuffer();
        ItemListScreen.scrollOffset = 0;
        this.menu = new ItemListScreen();
        if (this.menu.buttonImage == null) {
            this.menu.buttonImage = HudPainter.shopWordImage;
        }
        final OverlayPainter overlayPainter = new OverlayPainter();
        overlayPainter.setShadowImage(this.menu.buttonImage);
        overlayPainter.setHighlightImage(this.menu.buttonImage);
        final MenuItem depositItem = new MenuItem();
        depositItem.setShadowSize(25, 13);
        depositItem.setMenu(this.menu);
        depositItem.label = "存钱";
        depositItem.setShadow(overlayPainter);
        depositItem.setHighlightFrame(15);
        depositItem.shadowFrame = 5;
        depositItem.setPosition(110, 94);
        this.menu.addItem(depositItem);
        final MenuItem withdrawItem = new MenuItem();
        withdrawItem.setShadowSize(25, 13);
        withdrawItem.setMenu(this.menu);
        withdrawItem.label = "取钱";
        withdrawItem.setShadow(overlayPainter);
        withdrawItem.setHighlightFrame(16);
        withdrawItem.shadowFrame = 6;
        withdrawItem.setPosition(110, 124);
        this.menu.addItem(withdrawItem);
        depositItem.setNeighbors(null, withdrawItem, null, null);
        withdrawItem.setNeighbors(depositItem, null, null, null);
        this.menu.refreshSelection();
        this.menu.state = 35;
        this.menu.setListener(this);
    }
}
