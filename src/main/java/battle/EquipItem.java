package battle;

/**
 * One piece of equipment, filled from /allEquip.db by EquipInventory. type is the slot the item is
 * equipped in (0 = not equipped); value is its durability, which starts at maxValue.
 */
public final class EquipItem {
	
	private int id ;
	private int code ;
	private int equippedSlot ;
	private String name ;
	private int attack ;
	private int magicAttack ;
	private int defense ;
	private int dodge ;
	private int level ;
	private int magicDefense ;
	private int magicDodge ;
	private int maxDurability = 100 ;
	private int durability = maxDurability ;
	
	public final int getId() { return id; }
	public final int getCode() { return code; }
	public final int getEquippedSlot() { return equippedSlot; }
	public final String getName() { return name; }
	public final int getAttack() { return attack; }
	public final int getMagicAttack() { return magicAttack; }
	public final int getDefense() { return defense; }
	public final int getDodge() { return dodge; }
	public final int getLevel() { return level; }
	public final int getMagicDefense() { return magicDefense; }
	public final int getMagicDodge() { return magicDodge; }
	public final int getDurability() { return durability; }
	public final int getMaxDurability() { return maxDurability; }
	
	public final void setId(int id) { this.id = id; }
	public final void setCode(int code) { this.code = code; }
	public final void setEquippedSlot(int type) { this.equippedSlot = type; }
	public final void setName(String name) { this.name = name; }
	public final void setAttack(int tier) { this.attack = tier; }
	public final void setMagicAttack(int weight) { this.magicAttack = weight; }
	public final void setDefense(int req) { this.defense = req; }
	public final void setDodge(int cost) { this.dodge = cost; }
	public final void setLevel(int level) { this.level = level; }
	public final void setMagicDefense(int range) { this.magicDefense = range; }
	public final void setMagicDodge(int damage) { this.magicDodge = damage; }
	public final void setDurability(int value) { this.durability = value; }
}
