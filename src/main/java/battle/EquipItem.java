package battle;

/**
 * One piece of equipment, filled from /allEquip.db by EquipInventory. equippedSlot is the slot the
 * item is equipped in (0 = not equipped); durability starts at maxDurability.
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
	/**
	 * Field initialisers run in order, so durability below reads this value: a new item starts at
	 * 100 of 100.
	 */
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
	/**
	 * Stores any value given; the class doc gives 0 as not equipped.
	 */
	public final void setEquippedSlot(int equippedSlot) { this.equippedSlot = equippedSlot; }
	public final void setName(String name) { this.name = name; }
	public final void setAttack(int attack) { this.attack = attack; }
	public final void setMagicAttack(int magicAttack) { this.magicAttack = magicAttack; }
	public final void setDefense(int defense) { this.defense = defense; }
	public final void setDodge(int dodge) { this.dodge = dodge; }
	public final void setLevel(int level) { this.level = level; }
	public final void setMagicDefense(int magicDefense) { this.magicDefense = magicDefense; }
	public final void setMagicDodge(int magicDodge) { this.magicDodge = magicDodge; }
	/**
	 * Stored as given, with no clamp to 0..maxDurability. maxDurability has no setter, so it stays
	 * 100.
	 */
	public final void setDurability(int durability) { this.durability = durability; }
}
