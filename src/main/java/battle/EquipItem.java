package battle;

/**
 * One piece of equipment, filled from /allEquip.db by EquipInventory. type is the slot the item is
 * equipped in (0 = not equipped); value is its durability, which starts at maxValue.
 */
public final class EquipItem {
	
	private int id ;
	private int code ;
	private int type ;
	private String name ;
	private int tier ;
	private int weight ;
	private int requirement ;
	private int cost ;
	private int level ;
	private int range ;
	private int damage ;
	private int maxValue = 100 ;
	private int value = maxValue ;
	
	public final int getId() { return id; }
	public final int getCode() { return code; }
	public final int getType() { return type; }
	public final String getName() { return name; }
	public final int getTier() { return tier; }
	public final int getWeight() { return weight; }
	public final int getRequirement() { return requirement; }
	public final int getCost() { return cost; }
	public final int getLevel() { return level; }
	public final int getRange() { return range; }
	public final int getDamage() { return damage; }
	public final int getValue() { return value; }
	public final int getMaxValue() { return maxValue; }
	
	public final void setId(int id) { this.id = id; }
	public final void setCode(int code) { this.code = code; }
	public final void setType(int type) { this.type = type; }
	public final void setName(String name) { this.name = name; }
	public final void setTier(int tier) { this.tier = tier; }
	public final void setWeight(int weight) { this.weight = weight; }
	public final void setRequirement(int req) { this.requirement = req; }
	public final void setCost(int cost) { this.cost = cost; }
	public final void setLevel(int level) { this.level = level; }
	public final void setRange(int range) { this.range = range; }
	public final void setDamage(int damage) { this.damage = damage; }
	public final void setValue(int value) { this.value = value; }
}
