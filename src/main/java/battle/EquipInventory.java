/*
 * Keeps four static lists of equipment, one for each party member index 0 to 3, each holding at
 * most 10 items. addEquip and addToFreeSlot build an EquipItem by reading its columns from
 * /allEquip.db through DbLoader.lookup. They append it to the requested list, or to the first
 * member list with room. The other static methods pick a list with the same index switch and read,
 * copy or change its entries; an equippedSlot of 0 marks an item as not equipped. Creating an
 * instance replaces all four lists, which empties the inventory shared by every caller.
 */
package battle;

import app.game.GameWorld;
import app.storage.DbLoader;
import java.util.Vector;

public final class EquipInventory {

	
	public boolean full ;
	/**
	 * Static, so every instance and static method works on the same four lists. They are null
	 * until the first constructor call, and methods that read a list throw NullPointerException
	 * before then.
	 */
	public static Vector member0Items ;
	public static Vector member1Items ;
	public static Vector member2Items ;
	public static Vector member3Items ;
	
	/**
	 * Replaces all four lists, discarding every item already held, including items added through
	 * another instance.
	 */
	public EquipInventory() {
		member0Items = new Vector() ;
		member1Items = new Vector() ;
		member2Items = new Vector() ;
		member3Items = new Vector() ;
		
	}
	
	public final void addEquip(int slotNumber, int itemId) {
		Vector slot = new Vector() ;
		
		switch(slotNumber) {
		case 0 : slot = member0Items ; break ;
		case 1 : slot = member1Items ; break ;
		case 2 : slot = member2Items ; break ;
		case 3 : slot = member3Items ; break ;
		}
		
		//max items
		if ( slot.size() < 10 ) {
			EquipItem item = new EquipItem() ;
			item.setId(itemId) ;
			// Each apply call is a separate lookup of one column for itemId. A non-numeric column
			// makes Integer.parseInt throw, and then nothing is added.
			applyIdentity(item, itemId);
			applyName(item, itemId);
			applyAttack(item, itemId);
			applyDefense(item, itemId);
			applyDodge(item, itemId);
			applyLevel(item, itemId);
			applyMagicAttack(item, itemId);
			applyMagicDefense(item, itemId);
			applyMagicDodge(item, itemId);
			
			slot.addElement(item) ;
		}
		else {
			// A full list falls back to addToFreeSlot, which scans from member 0 again. The item
			// may end up in another member's list, or in none if every allowed list is full.
			addToFreeSlot(itemId) ;
		}
	}

	//puts the item into the first slot with room, only slots of existing actors count
	public final void addToFreeSlot(int itemId) {
		// Builds the item exactly as addEquip does before it looks for room, so the lookups run
		// even when no list accepts the item.
		EquipItem item = new EquipItem() ;
		item.setId(itemId) ;
		applyIdentity(item, itemId);
		applyName(item, itemId);
		applyAttack(item, itemId);
		applyDefense(item, itemId);
		applyDodge(item, itemId);
		applyLevel(item, itemId);
		applyMagicAttack(item, itemId);
		applyMagicDefense(item, itemId);
		applyMagicDodge(item, itemId);
		
		
		
		// Member 0 is always tried; lists 1 to 3 count only while GameWorld.actors has more
		// entries than the list index. Example: with 2 actors, list 0 at 10 items and list 1 at 4,
		// the item goes to list 1. If list 1 is also at 10 the item is dropped, because list 2 is
		// skipped.
		if ( member0Items.size() < 10 ) {
			member0Items.addElement(item) ;
			return ;
		}
		if ( GameWorld.actors.size() > 1 )
		if ( member1Items.size() < 10 ) {
			member1Items.addElement(item) ;
			return ;
		}
		if ( GameWorld.actors.size() > 2 )
		if ( member2Items.size() < 10 ) {
			member2Items.addElement(item) ;
			return ;
		}
		if ( GameWorld.actors.size() > 3 )
		if ( member3Items.size() < 10 ) {
			member3Items.addElement(item) ;
			return ;
		}
	}
	

	/**
	 * Columns used by these helpers: 1 name, 4 attack, 5 magic attack, 7 defense, 8 magic defense,
	 * 10 dodge and level, 11 magic dodge, 16 code. equipByCode reads column 2.
	 */
	private static void applyAttack(EquipItem item, int itemId) {
		String field = DbLoader.lookup(
				"/allEquip.db" 
				, String.valueOf(itemId) 
				, 4) ;
		item.setAttack(Integer.parseInt(field)) ;
		
	}
	
	/**
	 * Column 16 feeds the code; a freshly added item starts unequipped (equippedSlot 0).
	 */
	private static void applyIdentity(EquipItem item, int itemId) {
		String field = DbLoader.lookup(
				"/allEquip.db" 
				, String.valueOf(itemId) 
				, 16) ;
		item.setCode(Integer.parseInt(field)) ;
		item.setEquippedSlot(0) ;
		
	}

	private static void applyMagicAttack(EquipItem item, int itemId) {
		String field = DbLoader.lookup(
				"/allEquip.db" 
				, String.valueOf(itemId) 
				, 5) ;
		item.setMagicAttack(Integer.parseInt(field)) ;
		
	}

	private static void applyMagicDodge(EquipItem item, int itemId) {
		String field = DbLoader.lookup(
				"/allEquip.db" 
				, String.valueOf(itemId) 
				, 11) ;
		item.setMagicDodge(Integer.parseInt(field)) ;
		
	}

	private static void applyMagicDefense(EquipItem item, int itemId) {
		String field = DbLoader.lookup(
				"/allEquip.db" 
				, String.valueOf(itemId) 
				, 8) ;
		item.setMagicDefense(Integer.parseInt(field)) ;
		
	}


	private static void applyName(EquipItem item, int itemId) {
		String name = DbLoader.lookup(
				"/allEquip.db" 
				, String.valueOf(itemId) 
				, 1) ;
		item.setName(name) ;
		
	}

	private static void applyDodge(EquipItem item, int itemId) {
		String field = DbLoader.lookup(
				"/allEquip.db" 
				, String.valueOf(itemId) 
				, 10) ;
		item.setDodge(Integer.parseInt(field)) ;
		
	}
	
	private static void applyDefense(EquipItem item, int itemId) {
		String field = DbLoader.lookup(
				"/allEquip.db" 
				, String.valueOf(itemId) 
				, 7) ;
		item.setDefense(Integer.parseInt(field)) ;
		
	}
	
	/**
	 * Reads column 10, the same column applyCost uses, so level and dodge start equal.
	 */
	private static void applyLevel(EquipItem item, int itemId) {
		String field = DbLoader.lookup(
				"/allEquip.db" 
				, String.valueOf(itemId) 
				, 10) ;
		item.setLevel(Integer.parseInt(field)) ;
		
	}
	

	/**
	 * Installs a new empty list instead of clearing the old one, so arrays taken earlier from
	 * getItems keep their items; an index outside 0 to 3 changes nothing.
	 */
	public static void clearMember(int actIndex) {
		switch (actIndex) {
		case 0 : member0Items = new Vector(); break ;
		case 1 : member1Items = new Vector(); break  ;
		case 2 : member2Items = new Vector(); break  ;
		case 3 : member3Items = new Vector(); break  ;
		}
	}

	public static void removeItem(int actIndex, int position) {
		Vector slot = new Vector() ;
		switch(actIndex) {
		case 0 : slot = member0Items; break ;
		case 1 : slot = member1Items; break ;
		case 2 : slot = member2Items; break ;
		case 3 : slot = member3Items; break ;
		}
		// elementAt throws ArrayIndexOutOfBoundsException for a position outside the list; the
		// items after it move down one index.
		slot.removeElement(slot.elementAt(position)) ;
	}
	
	/**
	 * Removes every item whose equippedSlot is 0; the index steps back after each removal so the
	 * element shifted into place is also checked.
	 */
	public static void removeUnequipped(int actIndex) {
		Vector slot = new Vector() ;
		switch(actIndex) {
		case 0 : slot = member0Items; break ;
		case 1 : slot = member1Items; break ;
		case 2 : slot = member2Items; break ;
		case 3 : slot = member3Items; break ;
		}
		
		for (int i = 0; i< slot.size(); i++)
			if ( ((EquipItem)slot.elementAt(i)).getEquippedSlot() == 0 ) {
				slot.removeElement((EquipItem)slot.elementAt(i));
				// Example: equipped slots 0, 3, 0, 0 leave one item, the one with slot 3.
				i-- ;
			}
	}

	public static void setEquippedSlot(int slot, int index, int equippedSlot) {
		EquipItem item ;
		Vector slotList = new Vector() ;
		switch(slot) {
		case 0 : slotList = member0Items; break ;
		case 1 : slotList = member1Items; break ;
		case 2 : slotList = member2Items; break ;
		case 3 : slotList = member3Items; break ;
		}
		item = (EquipItem)slotList.elementAt(index) ;
		item.setEquippedSlot(equippedSlot) ;
		
	}
	
	/**
	 * Returns the code of the first item equipped in the given slot, or 0 when none matches or the list
	 * is empty, so 0 cannot tell "absent" from a real code 0.
	 */
	public static int findEquippedCode(int slotIndex, int equippedSlot) {
		int code = 0 ;
		EquipItem[] items = 
				getItems(slotIndex) ;
		for (int i= 0; i< items.length; i++){
			if (items[i].getEquippedSlot() == equippedSlot) {
				code = items[i].getCode() ;
				break;
			}
		}
		
		return code ;
	}
	
	public static int[] getItemValues(int slot) {
		Vector slotList = new Vector() ;
		switch(slot) {
		case 0 : slotList = member0Items; break ;
		case 1 : slotList = member1Items; break ;
		case 2 : slotList = member2Items; break ;
		case 3 : slotList = member3Items; break ;
		}
		int[] codes = new int[slotList.size()] ;
		
		for (int i= 0; i< slotList.size(); i++) {
			codes[i] = ((EquipItem)slotList.elementAt(i)).getCode() ;
		}
		
		return codes ;
	}
	
	public static EquipItem[] getItems(int slot) {
		Vector slotList = new Vector() ;
		switch(slot) {
		case 0 : slotList = member0Items; break ;
		case 1 : slotList = member1Items; break ;
		case 2 : slotList = member2Items; break ;
		case 3 : slotList = member3Items; break ;
		}
		EquipItem[] items = new EquipItem[slotList.size()] ;
		
		// copyInto copies references, so the array holds the stored items themselves. Changing an
		// item through it shows in the inventory, but changing the array does not change the list.
		slotList.copyInto(items) ;
		
		return items ;
	}
	
	public static String[] getItemNames(int slot) {
		Vector slotList = new Vector() ;
		switch(slot) {
		case 0 : slotList = member0Items; break ;
		case 1 : slotList = member1Items; break ;
		case 2 : slotList = member2Items; break ;
		case 3 : slotList = member3Items; break ;
		}
		String[] itemNames = new String[slotList.size()] ;
		for (int i= 0; i< slotList.size(); i++) {
			itemNames[i] = ((EquipItem)slotList.elementAt(i)).getName() ;
		}
		
		return itemNames ;
	}
	
	public static int[] getItemCodes(int slot) {
		Vector slotList = new Vector() ;
		switch(slot) {
		case 0 : slotList = member0Items; break ;
		case 1 : slotList = member1Items; break ;
		case 2 : slotList = member2Items; break ;
		case 3 : slotList = member3Items; break ;
		}
		int[] codes = new int[slotList.size()] ;
		for (int i = 0 ; i < codes.length; i++)  {
			codes[i] = ((EquipItem)slotList.elementAt(i)).getCode() ;
		}

		return codes ;
	}
	
	public static int[] getEquippedSlots(int slot) {
		Vector slotList = new Vector() ;
		switch(slot) {
		case 0 : slotList = member0Items; break ;
		case 1 : slotList = member1Items; break ;
		case 2 : slotList = member2Items; break ;
		case 3 : slotList = member3Items; break ;
		}
		// Indexes line up with getItems, getItemNames and getItemCodes for the same list while the
		// list is unchanged.
		int[] listTypes = new int[slotList.size()] ;
		for (int i= 0; i< slotList.size(); i++)
			listTypes[i] = ((EquipItem)slotList.elementAt(i)).getEquippedSlot() ;

		return listTypes ;
	}


	public static boolean isSlotOpen(int actIndex) {
		Vector slot = new Vector() ;
		switch(actIndex) {
		case 0 : slot = member0Items; break ;
		case 1 : slot = member1Items; break ;
		case 2 : slot = member2Items; break ;
		case 3 : slot = member3Items; break ;
		}
		if (slot.size() < 10 ) {
			return true ;
		}
		
		return false ;
	}
	
	
	//equips the first item with the given code in its slot type (column 2 of the database)
	public static void equipByCode(int slot, int code) {
		Vector slotList = new Vector() ;
		switch(slot) {
		case 0 : slotList = member0Items; break ;
		case 1 : slotList = member1Items; break ;
		case 2 : slotList = member2Items; break ;
		case 3 : slotList = member3Items; break ;
		}
		for (int i= 0; i< slotList.size() ; i++) {
			//item exists
			if ( ((EquipItem)(slotList.elementAt(i))).getCode() == code ) {
				// The slot type is looked up by code, not by item id as in the apply helpers. Only
				// the first item with that code changes, and when nothing matches every item stays
				// as it was.
				String field = DbLoader.lookup(
						"/allEquip.db" 
						, String.valueOf(code)   
						, 2) ;
					
				((EquipItem)(slotList.elementAt(i))).setEquippedSlot(
						Integer.parseInt(field)) ;
				break ;
			}
		}
	}
	
	public static void copyMember3ItemsTo2() {
		//copy 4 to 3
		EquipItem[] items = new EquipItem[member3Items.size()] ;
		
		member3Items.copyInto(items) ;
		
		// The old list 2 is dropped, and the same item objects now sit in both list 2 and list 3
		// until list 3 is cleared or replaced.
		member2Items = new Vector() ;
		
		for(int i = 0; i< items.length; i++)
			member2Items.addElement(items[i]) ; 
	}
	
	/**
	 * Copies list 2 into a new list 1; run copyMember3ItemsTo2 first to shift entries down one
	 * actor.
	 */
	public static void copyMember2ItemsTo1() {
		//copy 3 to 2
		EquipItem[] items = new EquipItem[member2Items.size()] ;
				
		member2Items.copyInto(items) ;
		
		// The previous list 1 is discarded, while list 2 keeps its items.
		member1Items = new Vector() ;
		
		for(int i = 0; i< items.length; i++)
			member1Items.addElement(items[i]) ; 
	}
	
	
}
