/*
 * Runs a shop dialog for buying, selling and repairing as a state machine that advances one frame
 * at a time. The owner sets the party, the two bags, the shop type and the action type, then calls
 * initMenu to build the lists. After that, updateInput reads keys each frame and render draws the
 * current state. The lists call back into onMenuSelect, which changes the state and records
 * prices, while render itself commits each result on the first frame after the waitTicker message
 * completes. Selection details pass through static fields of ItemListScreen (scrollOffset,
 * focusIndex, panelRow and lastItemId), so the lists and this screen read and write the same
 * values.
 */
package app.storage;

import KGame.GameView;
import KGame.Graphics2;

import app.game.Button;
import app.game.GameCanvas;
import app.game.GameWorld;

import battle.CharacterData;
import battle.EquipInventory;
import battle.HudPainter;
import battle.PageCache;

import app.menu.Listener;
import app.menu.MenuItem;
import app.menu.MenuItemBase;

import app.ui.ItemListScreen;

import java.util.Vector;

/**
 * Shop dialog for buying, selling and repairing. It is driven by the state field: 0 picks an item
 * or a party member, 1 picks from a list, 2 shows the confirm buttons, 3 shows the purchase result
 * and 4 shows the sale or repair result. Results in states 3 and 4 are shown while waitTicker is
 * open and applied on the first frame after it is cancelled.
 */
public final class ShopScreen implements Listener {
	/**
	 * Current dialog step, 0 to 4. It starts at 0, and key input, list callbacks and render all
	 * move it.
	 */
	private int state;
	/** 1 = buy, 2 = sell, 3 = repair */
	private int actionType;
	/** 1 = equipment, 2 = props */
	private int shopType;
	/**
	 * Catalogue row ids offered for sale, chosen in initMenu and passed to both buy lists.
	 */
	private int[] itemIndexes;
	/**
	 * When buying, the price parsed from the picked price label. When selling, the gold credited,
	 * recomputed as the sale is applied.
	 */
	private int money;
	/** Outcome of a purchase, applied once the message is closed */
	private int resultCode;
	/** Outcome of a sale or repair, applied once the message is closed */
	private int actionResult;
	
	/**
	 * Row values that drawInfo reads on each call. They only carry data from the lookups to the
	 * drawing within one frame.
	 */
	private String jobType;
	private String equipLevel;
	private String equipType;
	private String Patk;
	private String Matk;
	private String Pdef;
	private String Mdef;
	private String itemInfo;
	
	/**
	 * Set through the setters, and used without null checks by initMenu, updateInput and render,
	 * so they must be set first.
	 */
	private EquipInventory equipItems;
	private PageCache propItems;
	private Vector characters;
	
	/**
	 * goodslist holds the goods or carried items, selectlist the column beside it, and confirmList
	 * the confirm buttons built for state 2.
	 */
	private ItemListScreen goodslist;
	private ItemListScreen selectlist;
	private ItemListScreen confirmList;
	
	/**
	 * Top-left corner of the confirm dialog: createConfirmList places the buttons relative to it,
	 * and render draws the frame and handle there.
	 */
	private static int X = 94;
	private static int Y = 90;
	
	/** Index of the selected party member */
	private int cursor;
	
	/**
	 * Row id whose details drawInfo shows. initMenu sets it to the first item of a new buy or sell
	 * list, and leaves it unchanged for repair.
	 */
	public static int selectedGoodsId;

	/**
	 * Set to 24 by a pick from the repair list, which makes state 2 show the repair cost. It is
	 * reset to 0 when a repair ends or the repair list is left.
	 */
	private int confirmSource;
	
	/**
	 * drawChar must run first, because it sets each member's position and drawCursor reads the
	 * selected member's position back.
	 */
	private void drawCommon(Graphics2 g) {
		drawChar(g);
		drawCursor(g);
	}
	
	/**
	 * Buy grid: drawScroll draws the row frames and highlight, then the goods names and the price
	 * column are painted on top.
	 */
	private void drawGrid(Graphics2 g) {
		drawScroll(g, 2, 35, 40);
		goodslist.paint(g);
		selectlist.paint(g);
	}
	
	/**
	 * Type 1 reads the equipment row for id: column 3 is the job code, 12 the level and 13 the
	 * kind, which chooses the stat columns. Type 2 shows column 8 of the prop row as text when the
	 * lookup is not null. Any other type draws nothing.
	 */
	private void drawInfo(Graphics2 g, int type, int id) {
		switch (type) {
		case 1:
			jobType = DbLoader.lookup("/allEquip.db", String.valueOf(id), 3);	
			equipLevel = DbLoader
			.lookup("/allEquip.db", String.valueOf(id), 12);
			equipType = DbLoader
					.lookup("/allEquip.db", String.valueOf(id), 13);
			String jobName = null;
			// A job code with no case here leaves jobName null, and that null is still passed to
			// drawTextBox.
			switch (Integer.parseInt(jobType)) {
			case 193:
				jobName = "\u4fa0\u5ba2";
				break;
			case 194:
				jobName = "\u5deb\u5e08";
				break;
			case 196:
				jobName = "\u7075\u58eb";
				break;
			case 198:
				jobName = "\u5deb\u5e08\u3001\u7075\u58eb";
				break;
			case 200:
				jobName = "\u6b66\u58eb";
				break;
			case 201:
				jobName = "\u4fa0\u5ba2\u3001\u6b66\u58eb";
				break;
			case 208:
				jobName = "\u5f13\u624b";
				break;
			case 224:
				jobName = "\u76d7\u5723";
				break;
			case 240:
				jobName = "\u5f13\u624b\u3001\u76d7\u5723";
				break;
			}
			// Level and job share row 255, and the stats go one font height lower.
			HudPainter.drawTextBox(g, "\u7ea7\u522b:", 130, 30, 255);
			HudPainter.drawTextBox(g, equipLevel, 130, 67,
					255);
			HudPainter.drawTextBox(g, "\u804c\u4e1a:", 130, 100, 255);
			HudPainter.drawTextBox(g, jobName, 130, 137, 255);
			// Kind 0 reads columns 4 and 5, and kind 1 reads columns 7 and 8. Any other kind draws
			// no second row.
			switch (Integer.parseInt(equipType)) {
			case 0: // attack values
				Patk = DbLoader.lookup("/allEquip.db", String
						.valueOf(id), 4);
				Matk = DbLoader.lookup("/allEquip.db", String
						.valueOf(id), 5);
				HudPainter.drawTextBox(g, "\u7269\u653b:", 130, 30,
						255 + GameWorld.fontHeight);
				HudPainter.drawTextBox(g, Patk, 130, 67, 255
						+ GameWorld.fontHeight);
				HudPainter.drawTextBox(g, "\u6cd5\u653b:", 130, 100,
						255 + GameWorld.fontHeight);
				HudPainter.drawTextBox(g, Matk, 135, 142, 255
						+ GameWorld.fontHeight);
				break;
			case 1: // defence values
				Pdef = DbLoader.lookup("/allEquip.db", String
						.valueOf(id), 7);
				Mdef = DbLoader.lookup("/allEquip.db", String
						.valueOf(id), 8);
				HudPainter.drawTextBox(g, "\u7269\u9632:", 130, 30,
						255 + GameWorld.fontHeight);
				HudPainter.drawTextBox(g, Pdef, 130, 67, 255
						+ GameWorld.fontHeight);
				HudPainter.drawTextBox(g, "\u6cd5\u9632:", 130, 100,
						255 + GameWorld.fontHeight);
				HudPainter.drawTextBox(g, Mdef, 135, 142, 255
						+ GameWorld.fontHeight);
				break;
			}
			break;
		case 2:
			itemInfo = DbLoader.lookup("/allProp.db", String.valueOf(id), 8);			
			if (itemInfo != null) {
				HudPainter.drawTextDefault(g, itemInfo);
			}
			break;
		}
	}
	
	/**
	 * The first argument is passed to EquipInventory.getItems and the third picks the slot.
	 * Callers pass (cursor, lastItemId, focusIndex), so the first argument is the member
	 * index.
	 */
	private static int calcRepairCost(int memberIndex, int itemId, int slotIndex) {
		
		// The repair price is column 18 of the equipment row, and the bands use a third of the
		// maximum, rounded down. Example: price 100 and maximum 30 give a third of 10 and two
		// thirds of 20. Durability 30 then costs 0, 25 costs 10, 15 costs 30, 5 costs 60 and 0
		// costs 80.
		int repairPrice = 0;
		String goodsCost;
		
		int durability;
		int maxDurability;
		
		int cost = 0;
		goodsCost = DbLoader.lookup("/allEquip.db", String.valueOf(itemId),
				18);
		repairPrice = Integer.parseInt(goodsCost);

		// the less durability is left, the larger the share of the price
		durability = EquipInventory.getItems(memberIndex)[slotIndex].getDurability();
		maxDurability = EquipInventory.getItems(memberIndex)[slotIndex].getMaxDurability();
		if (durability == maxDurability) {
			cost =  0;
		} else if (durability > ((maxDurability / 3) << 1) && durability < maxDurability) {
			// Integer division rounds down, so a price of 95 gives 9 here.
			cost = repairPrice / 10;
		} else if(durability > maxDurability / 3 && durability <= ((maxDurability / 3) << 1)) {
			cost = repairPrice * 3 / 10;
		} else if(durability > 0 && durability <= maxDurability / 3) {
			cost = repairPrice * 6 / 10;
		} else {
			// Durability of zero or below, or above the maximum, lands here, because every earlier
			// band needs durability between 1 and the maximum.
			cost = repairPrice * 8 / 10;
		}
		
		return cost;
	}
	
	private void drawScroll(Graphics2 g, int type, int posX, int posY) {
		
		// Clamps the shared scrollOffset to the visible window: at most 4 when there are more than
		// four items, otherwise at most the last index, and never below 0. Example: seven items
		// and offset 6 give 4, three items and offset 5 give 2, and an empty list gives -1 and
		// then 0.
		if (goodslist.items.size() > 4) {
			if (ItemListScreen.scrollOffset >= 4) {
				ItemListScreen.scrollOffset = 4;
			}
		} else {
			if (ItemListScreen.scrollOffset >= goodslist.items.size() - 1) {
				ItemListScreen.scrollOffset = goodslist.items.size() - 1;
			}
		}
		if (ItemListScreen.scrollOffset <= 0) {
			ItemListScreen.scrollOffset = 0;
		}
		
		int i;
		// Five row frames spaced 30 pixels apart from y 40, in two columns at x 35 and x 122.
		for (i = 0; i < 5; i++) {
			HudPainter.drawFrame(g, 35, 40 + i * 30);
			HudPainter.drawFrame(g, 122, 40 + i * 30);
			HudPainter.drawRimFace(g, 34, 39 + i * 30, 176, 22);
		}
		
		// The highlight follows the clamped scrollOffset rather than the list cursor, so it always
		// falls on one of the five drawn rows.
		if (goodslist.items.size() != 0) {
			// highlight the selected row
			HudPainter.drawGoodsRow(g, 2, 35,
					40 + ItemListScreen.scrollOffset * 30);
		}
		
		// The arrow with flag 0 at y 168 shows when the window is at row 4 and the cursor is at 4
		// or more but not on the last item. The flag 1 arrow at y 48 shows when the window is at
		// row 0 and the cursor is past the first item.
		if (ItemListScreen.scrollOffset >= 4) {
			if (goodslist.cursor >= 4 && goodslist.cursor < goodslist.items.size() - 1) {
				HudPainter.drawDownArrow(g, 200, 168, 0);
			}
		}
		if (ItemListScreen.scrollOffset == 0) {
			if (goodslist.cursor > 0) {
				HudPainter.drawDownArrow(g, 200, 48, 1);
			}
		}
		
	}
	
	/**
	 * Builds the price column for the selected member's carried items. shopType must be 1 or 2,
	 * otherwise itemIds stays null and .length throws.
	 */
	private void createSelectlist() {
		
		// A new list replaces the one from initMenu. It reads from both bags and prices each item
		// carried by the member at cursor.
		selectlist = new ItemListScreen();
		
		selectlist.setItemTable(propItems);
		selectlist.setDataSource(equipItems);
		
		int[] itemIds = null;
		switch (shopType) {
		case 1:
			itemIds = EquipInventory.getItemValues(cursor);				
			break;
		case 2:
			itemIds = PageCache.getPageIds(cursor);	
			break;
		}
				
		// count is the number of carried items. Five rows show at once, starting at y 42 and
		// spaced 30 pixels apart.
		selectlist.count = itemIds.length;
		selectlist.visibleCount = 5;	
		selectlist.drawX = 155;
		selectlist.drawY = 42;
		selectlist.rowSpacing = 30;
		
		if (itemIds.length != 0) {		
			// one price entry per item the member carries
			for (int i = 0; i < itemIds.length; i++) {				
				MenuItemBase item = new MenuItem();
				String priceText = null;
				switch (shopType) {
				case 1:
					priceText = DbLoader.lookup("/allEquip.db", String.valueOf(itemIds[i]), 18);
					break;
				case 2:
					priceText = DbLoader.lookup("/allProp.db", String.valueOf(itemIds[i]), 10);
					break;
				}
				
				item.setMenu(selectlist);				
				// The trailing G is what onMenuSelect strips off before it parses the number.
				item.label = priceText + "G";
				
				selectlist.addItem(item);
			}
		}
		
		selectlist.relinkItems();
		selectlist.refreshSelection();
		
		// 25 is the type onMenuSelect receives from this list. It has no case there, so a pick
		// from this column leaves the screen unchanged.
		selectlist.state = 25;
		selectlist.setListener(this);
		// The shared focusIndex is reset to the first carried item. Selling and repairing later
		// read it as the bag slot index.
		ItemListScreen.focusIndex = 0;		
	}
	
	/**
	 * The confirm dialog sits at X,Y. render draws its frame there and moves the handle 20 pixels
	 * per panelRow.
	 */
	private void createConfirmList() {
		// Resets the shared button row so the handle that render draws starts on the first button.
		ItemListScreen.panelRow = 0;
		
		confirmList = new ItemListScreen();
				
		// layoutX and layoutY are static, so they are set just before buildButtons to place the
		// buttons 15 and 4 pixels inside the dialog at X,Y.
		ItemListScreen.layoutX = X + 15;
		ItemListScreen.layoutY = Y + 4;
		
		confirmList.buildButtons();
		
		// onMenuSelect handles type 23 as the confirm or cancel choice.
		confirmList.state = 23;
		confirmList.setListener(this);
	}
	
	/**
	 * Rebuilds the lists for the current action and resets the shared scrollOffset and focusIndex.
	 * Buying needs no member, but selling and repairing load the items of the member at cursor, so
	 * cursor must already point to a valid member.
	 */
	public final void initMenu() {
		
		switch (actionType) {
		case 1:			
			switch (shopType) {
			case 1:				
				// For equipment, Button.getPoisonCount picks one of eight id sets. Any other count
				// keeps the previous itemIndexes, which is null before the first build.
				switch (Button.getPoisonCount()) {			
				case 0:
					itemIndexes = new int[]{1, 6, 31, 46, 61, 76};
					break;
				case 1:
					itemIndexes = new int[]{1, 6, 11, 16, 21, 26, 31, 36, 41, 46, 51, 56, 61, 66, 71, 76, 81, 86, 91, 103, 108};
					break;
				case 2:
					itemIndexes = new int[]{2, 7, 12, 17, 22, 27, 32, 37, 42, 47, 52, 57, 62, 67, 72, 77, 82, 87, 92, 104, 109};
					break;
				case 3:
					itemIndexes = new int[]{7, 17, 3, 8, 32, 33, 52, 58, 72, 73, 77, 83};
					break;
				case 4:
					itemIndexes = new int[]{3, 8, 13, 18, 23, 28, 33, 38, 43, 48, 53, 58, 63, 68, 73, 78, 83, 88, 100, 105, 110};
					break;
				case 5:
					itemIndexes = new int[]{13, 28, 9, 24, 43, 39, 48, 49, 68, 74, 83, 84};
					break;	
				case 6:				
					itemIndexes = new int[]{4, 9, 14, 19, 24, 29, 34, 39, 44, 49, 54, 59, 64, 69, 74, 79, 84, 89, 101, 106, 111};
					break;
				case 7:
					itemIndexes = new int[]{5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 102, 107, 112};
					break;			
				}				
				break;
			case 2:
				// Props always use this single id set.
				itemIndexes = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 13, 14, 15, 16, 17, 10}; 
				break;
			}			
			
			ItemListScreen.scrollOffset = 0;		
			goodslist = new ItemListScreen();		
			
			goodslist.loadItemsFromDb(shopType, itemIndexes);
			
			// State 20 makes a goods pick move the dialog on to member choice through
			// onMenuSelect.
			goodslist.state = 20;
			// selectedGoodsId holds the first item's height value, which drawInfo uses as the item id
			// before the player moves the selection.
			if (goodslist.items.size() > 0) {
				MenuItem firstItem = ((MenuItem) goodslist.items.elementAt(0));
				selectedGoodsId = firstItem.itemId;
			}
			goodslist.setListener(this);
			
			selectlist = new ItemListScreen();		
			
			// Loaded from the same ids as goodslist, so the rows line up. State 21 makes
			// onMenuSelect parse each pick as a price.
			selectlist.loadGroupedItems(shopType, itemIndexes);
			
			selectlist.state = 21;
			selectlist.setListener(this);
			ItemListScreen.focusIndex = 0;
			break;
		case 2:
			
			ItemListScreen.scrollOffset = 0;
			goodslist = new ItemListScreen();
			
			// Sell list: the member's carried items for this shop type. State 22 makes a pick open
			// the confirm dialog.
			goodslist.setItemTable(propItems);
			goodslist.setDataSource(equipItems);	
			goodslist.loadItemTable(cursor, shopType);
			goodslist.state = 22;
			if (goodslist.items.size() > 0) {
				MenuItem firstItem = ((MenuItem) goodslist.items.elementAt(0));
				selectedGoodsId = firstItem.itemId;
			}
			goodslist.setListener(this);
			ItemListScreen.focusIndex = 0;
			break;
		case 3:
			ItemListScreen.scrollOffset = 0;
			goodslist = new ItemListScreen();
			
			// Repair list uses only the equipment source. State 24 makes a pick record
			// confirmSource and open the confirm dialog.
			goodslist.setDataSource(equipItems);		
			goodslist.loadItemTable(cursor, shopType);		
			goodslist.state = 24;
			goodslist.setListener(this);
			ItemListScreen.focusIndex = 0;
			break;
		}
	}

	/**
	 * Called by the lists when an entry is picked. type is the state number the list was given,
	 * and value is the picked label.
	 */
	public final void onMenuSelect(int type, String value) {
		switch (type) {
		case 20:
			state = 1;			
			break;
		case 21:
			// price label ends with "G"
			money = Integer.parseInt(value.substring(0, value.length() - 1));
			break;
		case 22:
			state = 2;
			createConfirmList();			
			break;
		case 23:
			// The state starts at 3 and is then overridden. One button label leads to state 4, the
			// other resets the button row and returns to state 1, and any other label leaves state
			// 3.
			state = 3;
			if (value.equals("\u786e\u5b9a")) {
				state = 4;
			} else if (value.equals("\u53d6\u6d88")) {
				ItemListScreen.panelRow = 0;
				state = 1;				
			}
			break;
		case 24:
			confirmSource = type;
			state = 2;
			createConfirmList();
			break;
		}
		
	}
	
	/**
	 * Clears a 65 by 100 panel and stacks the members 20 pixels apart from y 80. Each position is
	 * stored on the member for drawCursor to read.
	 */
	private void drawChar(Graphics2 g) {
		g.setColor(Graphics2.PALETTE_3);
		g.fillRect(90, 70, 65, 100);
		HudPainter.drawSelectFace(g, 90, 70, 65, 100);
		for (int i = 0; i < characters.size(); i++) {
			((CharacterData) characters.elementAt(i)).setPosition(110, 80 + 20 * i);
			((CharacterData) characters.elementAt(i)).draw(g);
		}
	}
	
	/**
	 * Shared by the sell, repair and confirm views. Item icons are drawn only for equipment lists
	 * with at least one name, and the right-hand column is skipped when repairing.
	 */
	private void drawEquipList(Graphics2 g) {

		drawScroll(g, 2, 35, 40);
		goodslist.paint(g);

		if (shopType == 1) {
			if (goodslist.itemNames.length != 0) {
				GameCanvas.drawItemIcons(g, goodslist, cursor, goodslist.itemNames.length, 0);
			}
		}
		
		if (actionType != 3) {
			selectlist.paint(g);
		}
	}
	
	private void drawCommon2(Graphics2 g) {
		drawChar(g);
		drawCursor(g);
	}
	
	/**
	 * Used only by the two repair views in render.
	 */
	private void drawBase(Graphics2 g) {
		if (GameCanvas.verify18()) return;
		drawEquipList(g);
		goodslist.paint(g);
	}
	
	/**
	 * Keeps the party only when GameCanvas.verify19 is false; in that case both this screen and
	 * HudPainter receive the vector.
	 */
	public final void setMembers(Vector party) {
		if (GameCanvas.verify19()) return;
		characters = party;
		HudPainter.setParty(characters);
	}
	
	public final void setBag(EquipInventory equipBox) {
		equipItems = equipBox;
	}
	
	public final void setPropBag(PageCache propBox) {
		propItems = propBox;
	}
	
	public final void setShopType(int shopType) {
		this.shopType = shopType;
	}
	
	public final void setActionType(int type) {
		actionType = type;
	}
	
	/**
	 * Processes input for the current state and action. State 3 and state 4 take no input here,
	 * because they are closed through waitTicker in render.
	 */
	public final void updateInput() {
		switch (state) {
		case 0:
			switch (actionType) {
			case 1:
				
				switch (shopType) {
				case 1:
				case 2:
					goodslist.activateFocus();
					selectlist.activateFocus();
					// This key leaves the shop: control returns to the map state and the current
					// script resumes.
					if (GameView.isKeyPressed(524288)) {
						GameView.setState(GameWorld.MIDLET_STATE_MAP);
						GameWorld.currentScript.setActive(true);
					}
					break;
				}
				break;
			case 2:
				// Sell member choice: the cursor is clamped to the party range. Confirming
				// rebuilds the sell list and its price column for that member before entering
				// state 1.
				if (GameView.isKeyPressed(8200)) {
					cursor--;
					if (cursor < 0) {
						cursor = 0;
					}
				} else if (GameView.isKeyPressed(16896)) {
					cursor++;
					if (cursor > characters.size() - 1) {
						cursor = characters.size() - 1;
					}
				} else if (GameView.isKeyPressed(131136)) {
					initMenu();
					createSelectlist();
					state = 1;
				} else if (GameView.isKeyPressed(524288)) {
					GameView.setState(GameWorld.MIDLET_STATE_MAP);
					GameWorld.currentScript.setActive(true);
				}
				break;
			case 3:
				if (GameView.isKeyPressed(8200)) {
					cursor--;
					if (cursor < 0) {
						cursor = 0;
					}
				} else if (GameView.isKeyPressed(16896)) {
					cursor++;
					if (cursor > characters.size() - 1) {
						cursor = characters.size() - 1;
					}
				} else if (GameView.isKeyPressed(131136)) {
					// Repair enters state 1 with only the equipment list, and no price column is
					// built.
					initMenu();
					state = 1;
				} else if (GameView.isKeyPressed(524288)) {
					GameView.setState(GameWorld.MIDLET_STATE_MAP);
					GameWorld.currentScript.setActive(true);
				}
				break;
			}
			break;
		case 1:
			switch (actionType) {
			case 1:
				switch (shopType) {
				case 1:
				case 2:
					// choose the member who receives the purchase
					if (GameView.isKeyPressed(8200)) {
						cursor--;
						if (cursor < 0) {
							cursor = 0;
						}
					} else if (GameView.isKeyPressed(16896)) {
						cursor++;
						if (cursor > characters.size() - 1) {
							cursor = characters.size() - 1;
						}
					} else if (GameView.isKeyPressed(131136)) {
						// Confirming a member goes straight to state 3, using the money value from
						// the last price pick.
						state = 3;
					} else if (GameView.isKeyPressed(524288)) {
						state = 0;
					}
					break;
				}
				break;
			case 2:
				// Both sell lists take focus, and their picks arrive through onMenuSelect, where
				// state 22 opens the confirm dialog.
				goodslist.activateFocus();
				selectlist.activateFocus();
				if (GameView.isKeyPressed(524288)) {
					state = 0;
				}
				break;
			case 3:
				goodslist.activateFocus();
				if (GameView.isKeyPressed(524288)) {
					// Clearing confirmSource makes the next confirm dialog show the plain question
					// unless another repair pick sets it again.
					state = 0;
					confirmSource = 0;
				}
				break;
			}
			break;
		case 2:
			switch (actionType) {
			case 1:
				break;
			case 2:
				confirmList.activateFocus();
				if (GameView.isKeyPressed(524288)) {
					state = 1;
				}
				break;
			case 3:
				confirmList.activateFocus();
				if (GameView.isKeyPressed(524288)) {
					// Backing out of the repair confirm rebuilds the list, which also resets
					// scrollOffset and focusIndex.
					state = 1;
					initMenu();
				}
				break;
			}
			break;
		default:
			break;
		}
	}
	
	/** Repair price shown in the confirmation and charged on repair */
	private int cost;
	
	/**
	 * Draws the current state each frame and also applies the results. A purchase, sale or repair
	 * happens here, on the first frame after waitTicker completes, not in updateInput.
	 */
	public final void render(Graphics2 g) {
		
		// Footer, purse and current gold are drawn on every call, before the state's own view.
		HudPainter.drawFooter(g, GameWorld.screenWidth, GameWorld.screenHeight - 71);
		
		HudPainter.rimFaceSet.paintWithBackground(g, 125, 215, 85, 20);
		HudPainter.drawPurse(g, 185, 195);
		HudPainter.drawNumber(g, HudPainter.figureDigits, String.valueOf(CharacterData.getGold()), 130, 220, 7, 10);
		
		switch (state) {
		case 0:
			switch (actionType) {			
			case 1:
				switch (shopType) {
				case 1:
				case 2:
					// Buying shows item details only in state 0, for selectedGoodsId.
					drawInfo(g, shopType, selectedGoodsId);
					drawGrid(g);
					break;
				}
				break;
			case 2:
				HudPainter.drawTextDefault(g, "\u4f60\u8981\u5356\u54ea\u4f4d\u4fa0\u58eb\u8eab\u4e0a\u7684\u7269\u54c1\uff1f");
				drawCommon(g);
				break;
			case 3:
				HudPainter.drawTextDefault(g, "\u4f60\u7ef4\u4fee\u54ea\u4f4d\u4fa0\u58eb\u8eab\u4e0a\u7684\u7269\u54c1\uff1f");
				drawCommon2(g);
				break;
			}
			break;
		case 1:
			switch (actionType) {	
			case 1:
				switch (shopType) {
				case 1:
				case 2:
					drawGrid(g);
					HudPainter.drawTextDefault(g, "\u8d2d\u4e70\u7269\u54c1\u7684\u7269\u54c1\u60f3\u8981\u7ed9\u8c01\uff1f");
					drawCommon(g);
					break;
				}
				break;
			case 2:
				// An empty sell list shows a message until waitTicker is cancelled, then returns
				// to member selection.
				if (goodslist.items.size() > 0) {
					drawInfo(g, shopType, selectedGoodsId);
					drawEquipList(g);
				} else {
					drawCommon2(g);
					// Each frame advances the shared ticker toward a target of 4. The message
					// stays on screen until the ticker completes, and then the dialog drops back
					// to member choice.
					HudPainter.waitTicker.advance();
					HudPainter.waitTicker.setTarget(4);
					if (!HudPainter.waitTicker.isComplete()) {
						HudPainter.drawTextDefault(g, ((CharacterData) characters.elementAt(cursor)).getName() + "\u8eab\u4e0a\u6ca1\u6709\u7269\u54c1\u8981\u5356");
						break;
					}
					state = 0;
				}
				break;
			case 3:
				if (goodslist.items.size() > 0) {
					HudPainter.drawTextDefault(g, "\u9009\u62e9\u8981\u7ef4\u4fee\u7684\u88c5\u5907");
					drawBase(g);
				} else {
					drawCommon2(g);
					HudPainter.waitTicker.advance();
					HudPainter.waitTicker.setTarget(4);
					if (!HudPainter.waitTicker.isComplete()) {
						HudPainter.drawTextDefault(g, ((CharacterData) characters.elementAt(cursor)).getName() + "\u8eab\u4e0a\u6ca1\u6709\u88c5\u5907\u53ef\u7ef4\u4fee");
						break;
					}
					state = 0;
				}
				
				break;
			}
			break;
		case 2:
			// confirmation dialog
			if (confirmSource == 24) {
				// Recomputed every frame from the focused slot and stored in cost. The repair step
				// in state 4 charges this stored value instead of computing it again. A cost of 0
				// shows a different line instead of the price.
				cost = calcRepairCost(cursor, ItemListScreen.lastItemId, ItemListScreen.focusIndex);
				if (cost != 0) {
					HudPainter.drawTextDefault(g, "\u9700\u8981\u786e\u5b9a\u4e48\uff1f");
					HudPainter.drawTextDefault(g, "\u9700\u8981\u91d1\u94b1" + cost);
				} else {
					HudPainter.drawTextDefault(g, "\u597d\u50cf\u6ca1\u4ec0\u4e48\u635f\u574f");
				}
			} else {
				HudPainter.drawTextDefault(g, "\u9700\u8981\u786e\u5b9a\u4e48\uff1f");
			}
			drawEquipList(g);
			
			g.setColor(Graphics2.PALETTE_3);
			// The dialog is filled after the list so it covers the list, and the handle moves 20
			// pixels down per panelRow.
			g.fillRect(X, Y, 55, 40);
			
			HudPainter.drawHandle(g, X, Y + 2 + ItemListScreen.panelRow * 20);
			HudPainter.drawSelectFace(g, X, Y, 55, 40);
			confirmList.paint(g);
			break;
		case 3:
			// buying: show the result, apply it once the message is closed
			drawGrid(g);
			drawCommon(g);
			HudPainter.waitTicker.advance();
			HudPainter.waitTicker.setTarget(4);
			if (!HudPainter.waitTicker.isComplete()) {
				// Gold is checked against money while the message shows and again when the result
				// is applied, so a shortfall only shows a message and changes nothing.
				if (CharacterData.getGold() < money) {
					HudPainter.drawTextDefault(g, "\u5bf9\u4e0d\u8d77\u4f60\u7684\u91d1\u94b1\u4e0d\u591f");
					break;
				} else {
					switch (actionType) {
					case 1:
						switch (shopType) {
						case 1:
							// resultCode 1 adds equipment and 3 adds a prop. Code 2, a full bag,
							// is shown but applies nothing.
							if (EquipInventory.isSlotOpen(cursor)) {
								String equipName = DbLoader.lookup("/allEquip.db", String.valueOf(ItemListScreen.lastItemId), 1);
								HudPainter.drawTextDefault(g, "\u5df2\u6210\u529f\u8d2d\u4e70\u88c5\u5907" + equipName);
								resultCode = 1;
							} else {
								HudPainter.drawTextDefault(g, ((CharacterData) characters.elementAt(cursor)).getName() + "\u88c5\u5907\u680f\u5df2\u6ee1");
								resultCode = 2;
							}
							break;
						case 2:
							if (PageCache.hasRoom(cursor)) {
								String propName = DbLoader.lookup("/allProp.db", String.valueOf(ItemListScreen.lastItemId), 1);
								HudPainter.drawTextDefault(g, "\u5df2\u6210\u529f\u8d2d\u4e70\u9053\u5177" + propName);
								resultCode = 3;					
							} else {
								HudPainter.drawTextDefault(g, ((CharacterData) characters.elementAt(cursor)).getName() + "\u9053\u5177\u680f\u5df2\u6ee1");
								resultCode = 2;
							}
							break;
						}
						break;
					}
				}
			} else {
				// Only codes 1 and 3 change the bags and take the price, and afterwards every code
				// returns the dialog to state 0.
				if (CharacterData.getGold() >= money) {
					switch (resultCode) {
					case 1:
						equipItems.addEquip(cursor, ItemListScreen.lastItemId);
						CharacterData.addGold(-money);
						break;
					case 3:
						propItems.addPageToMember(cursor, ItemListScreen.lastItemId);
						CharacterData.addGold(-money);
						break;
					}
				}
				state = 0;
			}
			break;
		case 4:
			switch (actionType) {		
			case 1:
				break;
			case 2:				
				// selling
				drawEquipList(g);
				HudPainter.waitTicker.advance();
				HudPainter.waitTicker.setTarget(4);
				if (!HudPainter.waitTicker.isComplete()) {					
					switch (shopType) {
					case 1:
						// story equipment cannot be sold
						if (ItemListScreen.lastItemId < 170) {
							actionResult = 3;					
							String equipName = DbLoader.lookup("/allEquip.db", String.valueOf(ItemListScreen.lastItemId), 1);
							HudPainter.drawTextDefault(g, "\u5df2\u6210\u529f\u5356\u6389" + equipName);
						} else {
							actionResult = 0;
							HudPainter.drawTextDefault(g, "\u5267\u60c5\u88c5\u5907\u4e0d\u53ef\u4ee5\u5356\u7684\uff01");
						}
						break;
					case 2:
						// story props cannot be sold
						if (ItemListScreen.lastItemId <= 28) {
							actionResult = 2;
							String propName = DbLoader.lookup("/allProp.db", String.valueOf(ItemListScreen.lastItemId), 1);
							HudPainter.drawTextDefault(g, "\u5df2\u6210\u529f\u5356\u6389" + propName);								
						} else	{
							actionResult = 4;
							HudPainter.drawTextDefault(g, "\u5267\u60c5\u9053\u5177\u4e0d\u53ef\u4ee5\u5356\u7684\uff01");	
						}
						break;
					}
					
				} else {
					// actionResult 2 sells a prop at its column 10 price, and 3 sells equipment.
					// The refused sales, 0 and 4, apply nothing but still rebuild the lists below.
					switch (actionResult) {
					case 2:
						money = Integer.parseInt(DbLoader.lookup("/allProp.db",
								String.valueOf(ItemListScreen.lastItemId), 10));
						PageCache.removePageAt(cursor, ItemListScreen.focusIndex);
						CharacterData.addGold(money);
						break;
					case 3:
						// sale price drops with the remaining durability
						String goodsCost = DbLoader.lookup("/allEquip.db",
								String.valueOf(ItemListScreen.lastItemId), 18);
						int price = Integer.parseInt(goodsCost);
						// Uses the same thirds as calcRepairCost, with shares of 100, 90, 60 and
						// 30 percent, and 1 gold below those bands. Example: price 200, maximum 30
						// and durability 12 give 200 * 6 / 10 = 120.
						int durability = EquipInventory.getItems(cursor)[ItemListScreen.focusIndex].getDurability();
						int maxDurability = EquipInventory.getItems(cursor)[ItemListScreen.focusIndex].getMaxDurability();
						if (durability == maxDurability) {
							money = price;
						} else if (durability > ((maxDurability / 3) << 1) && durability < maxDurability) {
							money = price * 9 / 10;
						} else if(durability > maxDurability / 3 && durability <= ((maxDurability / 3) << 1)) {
							money = price * 6 / 10;
						} else if(durability > 0 && durability <= maxDurability / 3) {
							money = price * 3 / 10;
						} else {
							money = 1;
						}
						// Durability is read before removeItem, while focusIndex still selects
						// this item.
						EquipInventory.removeItem(cursor, ItemListScreen.focusIndex);
						CharacterData.addGold(money);
						break;
					}
					// After a sale, the shared indexes are reset and both lists are rebuilt for
					// the same member, so the lists shown match the bag.
					ItemListScreen.panelRow = 0;					
					ItemListScreen.scrollOffset = 0;	
					state = 1;
					initMenu();
					createSelectlist();
				}
				break;
			case 3:
				// repairing
				drawBase(g);
				HudPainter.waitTicker.advance();
				// The repair message uses a target of 2, while the other messages use 4.
				HudPainter.waitTicker.setTarget(2);
				if (!HudPainter.waitTicker.isComplete()) {
					actionResult = 0;
					// The gold check uses a freshly computed cost, but closing the message charges
					// the cost field set during state 2.
					if (CharacterData.getGold() >= calcRepairCost(cursor, ItemListScreen.lastItemId, ItemListScreen.focusIndex)) {
						
						int repairCost = calcRepairCost(cursor, ItemListScreen.lastItemId, ItemListScreen.focusIndex);
						// A zero cost leaves actionResult 0, so closing the message repairs
						// nothing.
						if (repairCost <= 0) {
							HudPainter.drawTextDefault(g, "\u88c5\u5907\u5e76\u6ca1\u6709\u635f\u574f");
						} else {
							actionResult = 4;
							HudPainter.drawTextDefault(g, "\u5df2\u6210\u529f\u7ef4\u4fee");
						}
					} else {
						HudPainter.drawTextDefault(g, "\u5bf9\u4e0d\u8d77\u4f60\u7684\u91d1\u94b1\u4e0d\u591f\u6b64\u6b21\u7ef4\u4fee");
					}
				} else {
					switch (actionResult) {
					case 4:
						// restore full durability
						EquipInventory.getItems(cursor)[ItemListScreen.focusIndex].setDurability(
								EquipInventory.getItems(cursor)[ItemListScreen.focusIndex].getMaxDurability());
						CharacterData.addGold(-cost);
						break;
					}
					// After the repair, the shared indexes and confirmSource are reset before the
					// repair list is rebuilt in state 1.
					ItemListScreen.panelRow = 0;					
					ItemListScreen.scrollOffset = 0;	
					confirmSource = 0;
					state = 1;
					initMenu();
				}
				break;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads the positions set by drawChar, so it must follow drawChar in the same frame, and
	 * cursor must index an existing member.
	 */
	private void drawCursor(Graphics2 g) {
		HudPainter.drawSelectArrow(g, ((CharacterData) characters.elementAt(cursor)).getPosX() - 12, ((CharacterData) characters.elementAt(cursor)).getPosY());
	}
}
