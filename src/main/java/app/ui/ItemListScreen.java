/*
 * Builds list menus of equipment, props, party skills or a pair of buttons on top of Menu, and
 * turns navigation events into focus moves plus updates to shared static counters. The list
 * loaders fill the menu with MenuItem rows whose labels come from DbLoader tables, the inventory,
 * the page cache or a party member's skill vector. They then call relinkItems to chain the rows
 * into a straight list and refreshSelection to focus the first row. buildButtons links its two
 * buttons by hand instead. showMessage reads the modifiers value to pick which link of the focused
 * row to follow, and the code value to pick which static fields move along (scrollOffset,
 * focusIndex, lastRowIndex, panelRow, and selected ids held in ShopScreen, BattleMenu and
 * GameCanvas). Those fields are static, so every instance reads and writes the same counters.
 */
package app.ui;

import app.game.GameCanvas;
import app.menu.Menu;
import app.menu.MenuItem;
import app.menu.OverlayPainter;
import app.storage.DbLoader;
import app.storage.ShopScreen;
import app.storage.StorageScene;
import battle.BattleMenu;
import battle.EquipInventory;
import battle.HudPainter;
import battle.PageCache;
import battle.SkillController;
import battle.StatBlock;

import java.util.Vector;

public final class ItemListScreen
extends Menu {
    /**
     * Layout read by loadCategory (all four values) and buildButtons (x and y only). This class
     * only reads them, so they must be set before those calls.
     */
    public static int layoutVisibleCount;
    public static int layoutRowSpacing;
    public static int layoutX;
    public static int layoutY;
    /**
     * Item id of the focused row, recorded by showMessage under modifiers 131136 or 262144 for
     * codes 41 and 43.
     */
    public static int lastAltId;
    private EquipInventory dataSource;
    /**
     * Mirror of the rows added by buildItemRows and loadItemTable. Only loadItemTable creates a
     * fresh Vector; buildItemRows appends to whatever is there.
     */
    public Vector loadedItems;
    /**
     * shadowFrame of the button that focus moved to under code 49. With buildButtons this is 8 for
     * the first button and 7 for the second.
     */
    public static int selectedItemId;
    /**
     * Image used for both the shadow and the highlight in buildButtons. When it is null there, the
     * HUD handle image is stored into it.
     */
    public KGame.Image2 buttonImage;
    public String[] itemNames;
    /**
     * Copy of the menu cursor, taken after the cursor moves under several showMessage codes.
     */
    public static int focusIndex;
    /**
     * Counter moved by many showMessage codes. Some cap it at items.size() - 1 or at 4, some floor
     * it at 0, and some leave it unbounded in either direction.
     */
    public static int scrollOffset;
    /**
     * Item id of the focused row, stored for the listed codes in the 131136/262144 branch of
     * showMessage.
     */
    public static int lastItemId;
    /**
     * For codes 3 and 4 this is the focused row's index on the grid, and code 51 steps it as a
     * capped index. Code 52 stores an item id in it instead.
     */
    public static int lastRowIndex;
    public static int pageSize;
    private PageCache itemTable;
    public static int hoverIndex;
    public static int rowCount;
    /**
     * Page counter, kept between 0 and items.size() - 1 by nextPage and prevPage.
     */
    public static int panelRow;

    /**
     * Fills a five-row list at (45, 42) with names looked up by id. Column 1 reads field 1 of the
     * equipment table, column 2 reads field 1 of the prop table, and any other column leaves the
     * labels null. Zero ids are skipped but still counted, so for ids {5, 0, 9} count is 3 while
     * only two rows are added.
     */
    public final void loadItemsFromDb(int column, int[] ids) {
        // When GameCanvas.verify14() is true, the menu is left untouched: no count, layout or rows
        // are set.
        if (GameCanvas.verify14()) {
            return;
        }
        this.count = ids.length;
        this.visibleCount = 5;
        this.drawX = 45;
        this.drawY = 42;
        this.rowSpacing = 30;
        int i = 0;
        while (i < ids.length) {
            if (ids[i] != 0) {
                MenuItem item = new MenuItem();
                // The field named height holds the item id. The handlers read it back through
                // getItemId as a selection id.
                item.itemId = ids[i];
                String name = null;
                switch (column) {
                    case 1: {
                        name = DbLoader.lookup("/allEquip.db", String.valueOf(ids[i]), 1);
                        break;
                    }
                    case 2: {
                        name = DbLoader.lookup("/allProp.db", String.valueOf(ids[i]), 1);
                    }
                }
                item.setMenu(this);
                item.label = name;
                this.addItem(item);
            }
            ++i;
        }
        // Focus goes to the first row before relinkItems chains the rows. If every id is zero, no
        // row exists and focus stays as it was.
        this.refreshSelection();
        this.relinkItems();
    }

    /**
     * Uses the same layout as loadItemsFromDb but at x 155, and labels each row with a per-id
     * value followed by G. Column 1 reads field 17 of the equipment table and column 2 reads field
     * 9 of the prop table. Rows get no itemId here, and verify14 is not checked.
     */
    public final void loadGroupedItems(int column, int[] ids) {
        this.count = ids.length;
        this.visibleCount = 5;
        this.drawX = 155;
        this.drawY = 42;
        this.rowSpacing = 30;
        int i = 0;
        while (i < ids.length) {
            if (ids[i] != 0) {
                MenuItem item = new MenuItem();
                String name = null;
                switch (column) {
                    case 1: {
                        name = DbLoader.lookup("/allEquip.db", String.valueOf(ids[i]), 17);
                        break;
                    }
                    case 2: {
                        name = DbLoader.lookup("/allProp.db", String.valueOf(ids[i]), 9);
                    }
                }
                item.setMenu(this);
                // StringBuffer.append of a null String writes the text null, so an unknown column
                // or a missing entry gives the label nullG.
                item.label = new StringBuffer().append(name).append("G").toString();
                this.addItem(item);
            }
            ++i;
        }
        this.refreshSelection();
        this.relinkItems();
    }

    /**
     * Lays items out in columns of five: x starts at 36 and grows by 110 for each column, and y is
     * 106 + 40 × row. For example, item 6 sits at (146, 146). Every item is also added to loadedItems,
     * so loadedItems must already be non-null, for example created by loadItemTable.
     */
    public final void buildItemRows(int inventoryType) {
        // count, visibleCount, drawX and drawY are not changed here, because each row gets its own
        // position from setPosition.
        this.itemNames = EquipInventory.getItemNames(inventoryType);
        int i = 0;
        int row = 0;
        int columnX = 0;
        while (i < this.itemNames.length) {
            MenuItem item = new MenuItem();
            item.setMenu(this);
            item.label = this.itemNames[i];
            // getItems is indexed with the same i as the names, so it must return at least as many
            // entries as getItemNames does for this type.
            item.itemId = EquipInventory.getItems(inventoryType)[i].getId();
            item.setPosition(columnX + 36, 106 + row * 40);
            this.loadedItems.addElement(item);
            this.addItem(item);
            ++row;
            // five rows per column, then move to the next column
            if (row > 4) {
                row = 0;
                columnX += 110;
            }
            ++i;
        }
        this.refreshSelection();
        this.relinkItems();
    }

    /**
     * Lists the skills of party member 0 to 3. Labels come from that member's StatBlock vector and
     * ids come from SkillController.getSkillIds, matched by position. Any other category keeps the
     * empty Vector and adds no rows.
     */
    public final void loadCategory(int category) {
        Vector src = new Vector();
        switch (category) {
            case 0: {
                src = SkillController.member0Skills;
                break;
            }
            case 1: {
                src = SkillController.member1Skills;
                break;
            }
            case 2: {
                src = SkillController.member2Skills;
                break;
            }
            case 3: {
                src = SkillController.member3Skills;
            }
        }
        String[] names = new String[src.size()];
        int i = 0;
        while (i < src.size()) {
            names[i] = ((StatBlock)src.elementAt(i)).getLabel();
            ++i;
        }
        // ids[j] is read for every name, so this array must be at least as long as the member's
        // skill vector.
        int[] ids = SkillController.getSkillIds(category);
        this.count = names.length;
        this.visibleCount = ItemListScreen.layoutVisibleCount;
        this.drawX = ItemListScreen.layoutX;
        this.drawY = ItemListScreen.layoutY;
        this.rowSpacing = ItemListScreen.layoutRowSpacing;
        int j = 0;
        while (j < names.length) {
            MenuItem item = new MenuItem();
            item.setMenu(this);
            item.label = names[j];
            item.itemId = ids[j];
            this.addItem(item);
            ++j;
        }
        // Links are set before focus here, the reverse of the other loaders. refreshSelection
        // still ends with row 0 focused.
        this.relinkItems();
        this.refreshSelection();
    }

    /**
     * Unlike the other loaders, zero ids are not skipped. Note that column 1 reads the prop table
     * and 2 reads the equipment table, the opposite of the column numbering in loadItemsFromDb.
     * The x offset shifts by 6 pixels when the storage select mode is 2.
     */
    public final void loadPropItems(int column, int[] itemIds) {
        // Every id yields a row, so count here equals the number of rows added.
        this.count = itemIds.length;
        this.visibleCount = 5;
        if (StorageScene.selectMode == 2) {
            this.drawX = 90;
        } else {
            this.drawX = 96;
        }
        this.drawY = 26;
        this.rowSpacing = 30;
        int i = 0;
        while (i < itemIds.length) {
            MenuItem item = new MenuItem();
            item.itemId = itemIds[i];
            String name = null;
            switch (column) {
                case 1: {
                    name = DbLoader.lookup("/allProp.db", String.valueOf(itemIds[i]), 1);
                    break;
                }
                case 2: {
                    name = DbLoader.lookup("/allEquip.db", String.valueOf(itemIds[i]), 1);
                }
            }
            item.setMenu(this);
            item.label = name;
            this.addItem(item);
            ++i;
        }
        this.relinkItems();
        this.refreshSelection();
    }

    /**
     * Resets loadedItems and fills it with the same items added to the menu, so loadedItems mirrors this
     * load only. Mode 1 reads the inventory and mode 2 reads the page cache. Any other mode leaves
     * itemNames as it was and ids null, which then fails on the first element.
     */
    public final void loadItemTable(int inventoryType, int mode) {
        this.loadedItems = new Vector();
        int[] ids = null;
        switch (mode) {
            case 1: {
                this.itemNames = EquipInventory.getItemNames(inventoryType);
                ids = EquipInventory.getItemValues(inventoryType);
                break;
            }
            case 2: {
                this.itemNames = PageCache.getPageNames(inventoryType);
                ids = PageCache.getPageIds(inventoryType);
            }
        }
        // itemNames must be non-null at this point. For modes other than 1 and 2 it comes from an
        // earlier load.
        this.count = this.itemNames.length;
        this.visibleCount = 5;
        this.drawX = 54;
        this.drawY = 42;
        this.rowSpacing = 30;
        int i = 0;
        new MenuItem();
        while (i < this.itemNames.length) {
            MenuItem item = new MenuItem();
            item.setMenu(this);
            // ids[i] is read once per name, so the id array must be at least as long as itemNames.
            item.itemId = ids[i];
            item.label = this.itemNames[i];
            this.loadedItems.addElement(item);
            this.addItem(item);
            ++i;
        }
        this.refreshSelection();
        this.relinkItems();
    }

    /**
     * Adds two buttons sharing one overlay: the first at (layoutX, layoutY) with shadowFrame 8,
     * the second 20 pixels lower with shadowFrame 7. They are linked only to each other, and the
     * handlers for code 49 copy shadowFrame into selectedItemId. The image falls back to the HUD
     * handle image if none was set.
     */
    public final void buildButtons() {
        if (this.buttonImage == null) {
            this.buttonImage = HudPainter.handleImage;
        }
        // One painter serves both buttons and uses the same image for shadow and highlight. Each
        // button picks its own highlight frame, 16 for the first and 15 for the second.
        OverlayPainter highlight = new OverlayPainter();
        highlight.setShadowImage(this.buttonImage);
        highlight.setHighlightImage(this.buttonImage);
        MenuItem cancel = new MenuItem();
        cancel.setShadowSize(47, 11);
        cancel.setMenu(this);
        cancel.label = "\u53d6\u6d88";
        cancel.setShadow(highlight);
        cancel.setHighlightFrame(16);
        cancel.shadowFrame = 8;
        cancel.setPosition(ItemListScreen.layoutX, ItemListScreen.layoutY);
        this.addItem(cancel);
        MenuItem confirm = new MenuItem();
        confirm.setShadowSize(47, 11);
        confirm.setMenu(this);
        confirm.label = "\u786e\u5b9a";
        confirm.setShadow(highlight);
        confirm.setHighlightFrame(15);
        confirm.shadowFrame = 7;
        confirm.setPosition(ItemListScreen.layoutX, ItemListScreen.layoutY + 20);
        this.addItem(confirm);
        // relinkItems is not called for the buttons. Each button's only link is the other button,
        // so navigation never wraps past either end.
        cancel.setNeighbors(null, confirm, null, null);
        confirm.setNeighbors(cancel, null, null, null);
        // Focus starts on the first button.
        this.refreshSelection();
    }

    /**
     * Activates the focused item if there is one. With no focus it does nothing.
     */
    public final void activateFocus() {
        if (this.focus != null) {
            this.focus.activate();
        }
    }

    /**
     * Chains the rows in list order. The first row gets only a forward left link to row 1, and the
     * last row gets only a backward down link to the row before it. Middle rows pass the previous
     * and next rows as the first two setNeighbors arguments and clear the last two. For three
     * rows: row 0 has left = row 1 and down = null, row 1 gets row 0 and row 2, and row 2 has down
     * = row 1 and left = null. This is why the grid codes in showMessage wrap by hand.
     */
    public final void relinkItems() {
        if (GameCanvas.verify14()) {
            return;
        }
        // For the end rows, only setDownItem and setLeftItem are called, so any right or up links
        // they already had are kept. Middle rows have those cleared.
        int i = 0;
        while (i < this.items.size()) {
            // A single row gets neither link, so both forward and backward events find null.
            if (this.items.size() == 1) {
                ((MenuItem)this.items.elementAt(0)).setDownItem(null);
                ((MenuItem)this.items.elementAt(0)).setLeftItem(null);
            } else if (i == this.items.size() - 1) {
                ((MenuItem)this.items.elementAt(this.items.size() - 1)).setDownItem((MenuItem)this.items.elementAt(this.items.size() - 2));
                ((MenuItem)this.items.elementAt(this.items.size() - 1)).setLeftItem(null);
            } else if (i == 0) {
                ((MenuItem)this.items.elementAt(0)).setDownItem(null);
                ((MenuItem)this.items.elementAt(0)).setLeftItem((MenuItem)this.items.elementAt(i + 1));
            } else {
                ((MenuItem)this.items.elementAt(i)).setNeighbors((MenuItem)this.items.elementAt(i - 1), (MenuItem)this.items.elementAt(i + 1), null, null);
            }
            ++i;
        }
    }

    /**
     * Dispatches one navigation event. The modifiers value picks the direction: 16896 follows the
     * left link (forward), 8200 the down link (backward), 32800 the right link and 65664 the up
     * link. 131136 and 262144 record the focused item's id and pass the event on to the listener. The
     * code value picks which shared counters move with the focus, so the same key can update
     * different screen state depending on the caller.
     */
    public final void showMessage(int code, int keyCode, int modifiers, String extra) {
        // active stays the row that was focused when the event arrived. After
        // setFocus(active.getLeftItem()), a later active.getLeftItem() still names that same row.
        // Most branches dereference active, so a focused row must exist before events are sent.
        MenuItem active = (MenuItem)this.focus;
        if (modifiers == 16896) {
            switch (code) {
                case 18: 
                case 23: 
                case 31: 
                case 42: 
                case 54: 
                case 61: {
                    if (active.getLeftItem() != null) {
                        this.setFocus(active.getLeftItem());
                    }
                    // The page advances whether or not a next row exists.
                    this.nextPage();
                    break;
                }
                case 16: 
                case 17: 
                case 62: {
                    if (active.getLeftItem() != null) {
                        this.setFocus(active.getLeftItem());
                    }
                    break;
                }
                case 15: 
                case 19: 
                case 60: {
                    if (active.getLeftItem() != null) {
                        this.setFocus(active.getLeftItem());
                    }
                    // No cap applies: this group only ever adds one.
                    ++ItemListScreen.scrollOffset;
                    break;
                }
                case 53: {
                    if (active.getLeftItem() != null) {
                        // moveCursorDown(0) moves through the menu cursor rather than setFocus,
                        // and focusIndex then copies the resulting cursor.
                        this.moveCursorDown(0);
                    }
                    ItemListScreen.focusIndex = this.cursor;
                    break;
                }
                case 43: {
                    if (active.getLeftItem() != null) {
                        this.moveCursorDown(0);
                    }
                    ItemListScreen.focusIndex = this.cursor;
                    // Capped at the last row index. With four rows the value stops at 3.
                    if (++ItemListScreen.scrollOffset >= this.items.size() - 1) {
                        ItemListScreen.scrollOffset = this.items.size() - 1;
                    }
                    break;
                }
                case 6: 
                case 7: 
                case 8: 
                case 9: {
                    // Here the page moves before focus, the opposite order to the codes 18 to 61
                    // group above.
                    this.nextPage();
                    if (active.getLeftItem() != null) {
                        this.setFocus(active.getLeftItem());
                    }
                    break;
                }
                case 50: {
                    if (active.getLeftItem() != null) {
                        this.moveCursorDown(0);
                    }
                    this.nextPage();
                    break;
                }
                case 51: {
                    if (active.getLeftItem() != null) {
                        this.moveCursorDown(0);
                        // Records the id of active's left link for BattleMenu. The value is left
                        // unchanged when there is no next row.
                        BattleMenu.selectedItemId = active.getLeftItem().getItemId();
                    }
                    // lastRowIndex grows and stops at items.size() - 1 even when no move happened.
                    if (++ItemListScreen.lastRowIndex >= this.items.size() - 1) {
                        ItemListScreen.lastRowIndex = this.items.size() - 1;
                    }
                    break;
                }
                case 24: 
                case 38: 
                case 22: {
                    // scrollOffset is raised before the move and regardless of it, with no cap.
                    ++ItemListScreen.scrollOffset;
                    if (active.getLeftItem() != null) {
                        this.moveCursorDown(0);
                        ItemListScreen.focusIndex = this.cursor;
                        ShopScreen.selectedGoodsId = active.getLeftItem().getItemId();
                    }
                    break;
                }
                case 25: 
                case 21: {
                    if (active.getLeftItem() != null) {
                        this.moveCursorDown(0);
                    }
                    break;
                }
                case 49: {
                    if (active.getLeftItem() != null) {
                        this.setFocus(active.getLeftItem());
                        // The shadowFrame of the newly focused button becomes the selection.
                        // Moving forward from the first button of buildButtons gives 7.
                        ItemListScreen.selectedItemId = active.getLeftItem().shadowFrame;
                    }
                    break;
                }
                case 20: {
                    ++ItemListScreen.scrollOffset;
                    if (active.getLeftItem() != null) {
                        this.moveCursorDown(0);
                        ShopScreen.selectedGoodsId = active.getLeftItem().getItemId();
                    }
                    break;
                }
                case 2: {
                    if (active.getLeftItem() != null) {
                        this.moveCursorDown(0);
                    }
                    // selectedSlot always advances and is then capped at the last row index. With
                    // three rows it stops at 2.
                    ++GameCanvas.selectedSlot;
                    ItemListScreen.focusIndex = this.cursor;
                    if (GameCanvas.selectedSlot > this.items.size() - 1) {
                        GameCanvas.selectedSlot = this.items.size() - 1;
                    }
                    break;
                }
                case 52: {
                    if (active.getLeftItem() != null) {
                        this.moveCursorDown(0);
                        // Stores the next row's item id, not its index.
                        ItemListScreen.lastRowIndex = active.getLeftItem().getItemId();
                    }
                    // The cap is a fixed 4, whatever the row count, so this counter spans 0 to 4
                    // once it is floored by the backward code 52.
                    if (++ItemListScreen.scrollOffset >= 4) {
                        ItemListScreen.scrollOffset = 4;
                    }
                    break;
                }
                case 30: 
                case 35: 
                case 36: 
                case 37: 
                case 40: 
                case 41: {
                    if (active.getLeftItem() != null) {
                        this.setFocus(active.getLeftItem());
                    }
                    // Same cap as code 43: at most items.size() - 1.
                    if (++ItemListScreen.scrollOffset >= this.items.size() - 1) {
                        ItemListScreen.scrollOffset = this.items.size() - 1;
                    }
                    break;
                }
                // Forward stepping on a two-column grid of five rows. For example, with 8 items,
                // lastRowIndex 4 becomes 5 here, which moves the cursor to column 1, row 0. Past the
                // last index everything resets to the first cell.
                case 3: 
                case 4: {
                    ++ItemListScreen.lastRowIndex;
                    ++GameCanvas.cursorRow;
                    // wrap back to the first item
                    if (ItemListScreen.lastRowIndex > this.items.size() - 1) {
                        ItemListScreen.lastRowIndex = 0;
                        GameCanvas.cursorColumn = 0;
                        GameCanvas.cursorRow = 0;
                    }
                    if (this.items.size() > 5 && GameCanvas.cursorColumn == 0 && ItemListScreen.lastRowIndex > 4) {
                        GameCanvas.cursorColumn = 1;
                        GameCanvas.cursorRow = 0;
                    }
                    if (active.getLeftItem() != null) {
                        this.setFocus(active.getLeftItem());
                    } else {
                        // When the last item has no left link, focus jumps back to item 0 so that
                        // it matches the lastRowIndex reset above.
                        this.setFocus((MenuItem)this.items.elementAt(0));
                    }
                    break;
                }
                default: {
                    if (active.getLeftItem() == null) break;
                    // Any other code acts only when a next row exists, advancing the frame before
                    // moving focus.
                    this.nextFrame();
                    this.setFocus(active.getLeftItem());
                }
            }
            return;
        }
        // Backward events mirror the forward ones, using the down link, moveCursorUp and
        // decrements.
        if (modifiers == 8200) {
            switch (code) {
                case 22: 
                case 24: 
                case 38: {
                    this.moveCursorUp();
                    ItemListScreen.focusIndex = this.cursor;
                    // Decremented without a floor, so repeated backward events can make it
                    // negative.
                    --ItemListScreen.scrollOffset;
                    if (active.getDownItem() != null) {
                        ShopScreen.selectedGoodsId = active.getDownItem().getItemId();
                    }
                    break;
                }
                case 20: {
                    this.moveCursorUp();
                    --ItemListScreen.scrollOffset;
                    if (active.getDownItem() != null) {
                        ShopScreen.selectedGoodsId = active.getDownItem().getItemId();
                    }
                    break;
                }
                case 51: {
                    this.moveCursorUp();
                    if (active.getDownItem() != null) {
                        BattleMenu.selectedItemId = active.getDownItem().getItemId();
                    }
                    // Floored at 0 after the decrement, mirroring the capped increment for code 51
                    // going forward.
                    if (--ItemListScreen.lastRowIndex <= 0) {
                        ItemListScreen.lastRowIndex = 0;
                    }
                    break;
                }
                case 52: {
                    this.moveCursorUp();
                    if (active.getDownItem() != null) {
                        // As when going forward, an item id is stored here rather than an index.
                        ItemListScreen.lastRowIndex = active.getDownItem().getItemId();
                    }
                    if (--ItemListScreen.scrollOffset <= 0) {
                        ItemListScreen.scrollOffset = 0;
                    }
                    break;
                }
                case 30: 
                case 35: 
                case 40: 
                case 41: {
                    if (active.getDownItem() != null) {
                        this.setFocus(active.getDownItem());
                    }
                    if (--ItemListScreen.scrollOffset <= 0) {
                        ItemListScreen.scrollOffset = 0;
                    }
                    break;
                }
                // Codes 36 and 37 behave the same as the 30, 35, 40, 41 group above.
                case 36: {
                    if (active.getDownItem() != null) {
                        this.setFocus(active.getDownItem());
                    }
                    if (--ItemListScreen.scrollOffset <= 0) {
                        ItemListScreen.scrollOffset = 0;
                    }
                    break;
                }
                case 37: {
                    if (active.getDownItem() != null) {
                        this.setFocus(active.getDownItem());
                    }
                    if (--ItemListScreen.scrollOffset <= 0) {
                        ItemListScreen.scrollOffset = 0;
                    }
                    break;
                }
                // Backward stepping on the same grid. Going below 0 wraps to the last item. For
                // example, with 8 items, lastRowIndex becomes 7, so column 1, row 7 - 6 = 1. With 3
                // items it becomes column 0, row 2.
                case 3: 
                case 4: {
                    --ItemListScreen.lastRowIndex;
                    --GameCanvas.cursorRow;
                    // wrap around to the last item
                    if (ItemListScreen.lastRowIndex < 0) {
                        ItemListScreen.lastRowIndex = this.items.size() - 1;
                        if (ItemListScreen.lastRowIndex < 5) {
                            GameCanvas.cursorRow = this.items.size() - 1;
                        } else {
                            GameCanvas.cursorColumn = 1;
                            GameCanvas.cursorRow = this.items.size() - 6;
                        }
                    }
                    // Stepping back from the first cell of column 1 returns to the last cell of
                    // column 0. With 8 rows, lastRowIndex 5 becomes 4, so the cursor moves to
                    // column 0, row 4.
                    if (this.items.size() > 5 && GameCanvas.cursorColumn == 1 && ItemListScreen.lastRowIndex < 5) {
                        GameCanvas.cursorColumn = 0;
                        GameCanvas.cursorRow = 4;
                    }
                    if (active.getDownItem() != null) {
                        this.setFocus(active.getDownItem());
                    } else {
                        // With no down link on the first item, focus wraps to the last item,
                        // matching the lastRowIndex wrap above.
                        this.setFocus((MenuItem)this.items.elementAt(this.items.size() - 1));
                    }
                    break;
                }
                case 50: {
                    this.moveCursorUp();
                    // prevPage is static, so it is called through the class.
                    ItemListScreen.prevPage();
                    break;
                }
                case 53: {
                    this.moveCursorUp();
                    ItemListScreen.focusIndex = this.cursor;
                    break;
                }
                case 43: {
                    this.moveCursorUp();
                    ItemListScreen.focusIndex = this.cursor;
                    if (--ItemListScreen.scrollOffset <= 0) {
                        ItemListScreen.scrollOffset = 0;
                    }
                    break;
                }
                case 2: {
                    this.moveCursorUp();
                    ItemListScreen.focusIndex = this.cursor;
                    // selectedSlot is floored at 0 after the decrement, mirroring its capped
                    // increment under code 2.
                    if (--GameCanvas.selectedSlot < 0) {
                        GameCanvas.selectedSlot = 0;
                    }
                    break;
                }
                case 15: 
                case 19: 
                case 60: {
                    if (active.getDownItem() != null) {
                        this.setFocus(active.getDownItem());
                    }
                    // Decremented without a floor, matching the uncapped increment for this group
                    // going forward.
                    --ItemListScreen.scrollOffset;
                    break;
                }
                case 21: 
                case 25: {
                    this.moveCursorUp();
                    ItemListScreen.focusIndex = this.cursor;
                    break;
                }
                case 49: {
                    if (active.getDownItem() != null) {
                        this.setFocus(active.getDownItem());
                        ItemListScreen.selectedItemId = active.getDownItem().shadowFrame;
                        break;
                    }
                    break;
                }
                case 6: 
                case 7: 
                case 8: 
                case 9: {
                    // Here the page steps back before focus moves, the same order as the forward
                    // codes 6 to 9.
                    ItemListScreen.prevPage();
                    if (active.getDownItem() != null) {
                        this.setFocus(active.getDownItem());
                    }
                    break;
                }
                case 18: 
                case 23: 
                case 31: 
                case 42: 
                case 54: 
                case 61: {
                    if (active.getDownItem() != null) {
                        this.setFocus(active.getDownItem());
                    }
                    ItemListScreen.prevPage();
                    break;
                }
                case 16: 
                case 17: 
                case 62: {
                    if (active.getDownItem() != null) {
                        this.setFocus(active.getDownItem());
                    }
                    break;
                }
                default: {
                    if (active.getDownItem() == null) break;
                    // Any other code acts only when a previous row exists, stepping the frame back
                    // before moving focus.
                    this.prevFrame();
                    this.setFocus(active.getDownItem());
                }
            }
            return;
        }
        // Right-link events react only to codes 49 and 62. Any other code returns with nothing
        // changed.
        if (modifiers == 32800) {
            switch (code) {
                case 49: {
                    if (active.getRightItem() != null) {
                        this.setFocus(active.getRightItem());
                        ItemListScreen.selectedItemId = active.getRightItem().shadowFrame;
                        break;
                    }
                    break;
                }
                case 62: {
                    if (active.getRightItem() != null) {
                        this.setFocus(active.getRightItem());
                        break;
                    }
                    break;
                }
            }
            return;
        }
        // Up-link events handle the same two codes through the up link.
        if (modifiers == 65664) {
            switch (code) {
                case 49: {
                    if (active.getUpItem() != null) {
                        this.setFocus(active.getUpItem());
                        ItemListScreen.selectedItemId = active.getUpItem().shadowFrame;
                        break;
                    }
                    break;
                }
                case 62: {
                    if (active.getUpItem() != null) {
                        this.setFocus(active.getUpItem());
                        break;
                    }
                    break;
                }
            }
            return;
        }
        // Only the item ids are stored here. Focus does not move, and the listener is called for
        // every code, including codes that record nothing.
        if (modifiers == 131136 || modifiers == 262144) {
            // Only these codes record the focused row's id. For any other code, lastItemId keeps
            // its old value.
            if (code == 20 || code == 22 || code == 24 || code == 38 || code == 2 || code == 3 || code == 4 || code == 51 || code == 60 || code == 50 || code == 52) {
                ItemListScreen.lastItemId = active.itemId;
            }
            if (code == 41 || code == 43) {
                ItemListScreen.lastAltId = active.itemId;
            }
            // The listener is optional. With none set, the ids are still recorded.
            if (this.listener != null) {
                this.listener.onMenuSelect(code, extra);
            }
        }
    }

    public final void setDataSource(EquipInventory inventory) {
        this.dataSource = inventory;
    }

    /**
     * Focuses the first row. On an empty list, or when GameCanvas.verify14() is true, focus stays
     * as it was.
     */
    public final void refreshSelection() {
        if (GameCanvas.verify14()) {
            return;
        }
        if (this.items.size() > 0) {
            this.setFocus((MenuItem)this.items.elementAt(0));
        }
    }

    public final void setItemTable(PageCache table) {
        this.itemTable = table;
    }

    /**
     * Advances panelRow, capped at the last item index. With no items the cap is -1.
     */
    private void nextPage() {
        ++ItemListScreen.panelRow;
        // For example, with 3 rows, panelRow 2 stays 2 after another advance.
        if (ItemListScreen.panelRow > this.items.size() - 1) {
            ItemListScreen.panelRow = this.items.size() - 1;
        }
    }

    /**
     * Steps panelRow back, never below 0. It is static because it reads no instance state.
     */
    private static void prevPage() {
        --ItemListScreen.panelRow;
        if (ItemListScreen.panelRow < 0) {
            ItemListScreen.panelRow = 0;
        }
    }
}
