package battle;

/**
 * Per-actor counters, except kills and deaths which are static and shared by every instance.
 */
public final class StatBlock {
	
	private int turns ;
	private int level ;
	private int hits ;
	private static int kills; 
	private static int deaths;
	private boolean active;
	private int experience;
	private int attackBonus ;
	private int defense ;
	private int speed ;
	private String label ;
	private int maxMana ;
	

	/**
	 * The argument is ignored; each call adds exactly one.
	 */
	public final void recordTurn(int turn) {turns+=1; }
	public final void recordHit(int hit) {hits+=1; }
	
	public final void addExperience(int pts) {experience+=pts; }
	/**
	 * Index is ignored; the single shared total is changed whatever actor is passed.
	 */
	public static  void recordKill(int index) {kills+=1; }
	public static  void recordDeath(int index) {deaths+=1; }

	
	public final int getTurns() {return turns; }
	public final int getLevel() {return level; }
	public final int getHits() {return hits; }
	
	public final int getExperience() {return experience; }
	public static  int getKills() {return kills; }
	public static  int getDeaths() {return deaths; }
	public final int getAttackBonus(){ return attackBonus; } 
	public final int getDefense() { return defense; } 
	public final int getSpeed() { return speed; } 
	public final String getLabel() { return label; } 
	public final boolean isActive() { return active; } 
	public final int getMaxMana() { return maxMana; } 
	
	
	public final void setTurns(int turn) {turns=turn; }
	public final void setLevel(int lv) {level=lv; }
	public final void setHits(int hit) {hits=hit; }
	
	public final void setExperience(int pts) {experience=pts; }
	/**
	 * Both resets clear the shared totals for all instances.
	 */
	public static  void resetKills(int index) {kills=0; }
	public static  void resetDeaths(int index) {deaths=0; }
	
	public final void setAttackBonus(int bonus){ attackBonus = bonus; } 
	public final void setDefense(int def) { defense = def; } 
	public final void setSpeed(int spd) { speed = spd; } 
	public final void setLabel(String lab) { label = lab; } 
	public final void setActive(boolean isActiv) {active=isActiv;}
	public final void setMaxMana(int maxMana) {this.maxMana=maxMana;}
	
}
