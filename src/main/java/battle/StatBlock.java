/*
 * Plain holder for one skill's proficiency, level, MP costs, physical and magic percentages, id,
 * label and announced flag. It adds increment methods for proficiency, level and base MP cost, and
 * two class-wide tallies of new and ready skills.
 */
package battle;

/**
 * Per-actor counters, except newSkillCount and readySkillCount which are static and shared by
 * every instance.
 */
public final class StatBlock {
	
	private int proficiency ;
	private int magicPercent ;
	private int level ;
	private static int newSkillCount; 
	private static int readySkillCount;
	private boolean announced;
	private int baseMpCost;
	private int nextLevelProficiency ;
	private int physicalPercent ;
	private int skillId ;
	private String label ;
	private int mpCost ;
	

	/**
	 * Arguments are ignored and each call adds one, with no cap. Nothing here compares proficiency
	 * with nextLevelProficiency or raises level when it is reached.
	 */
	public final void gainProficiency(int dummy) {proficiency+=1; }
	public final void raiseLevel(int dummy) {level+=1; }
	
	/**
	 * Adds pts as given, so a negative value lowers the cost and nothing keeps it at or above 0;
	 * mpCost is a separate field that this never updates.
	 */
	public final void addBaseMpCost(int pts) {baseMpCost+=pts; }
	/**
	 * index is ignored, and every instance adds to the same counter, which only resetNewSkillCount
	 * sets back to 0. countReadySkill and resetReadySkillCount work the same way on the other
	 * tally.
	 */
	public static  void countNewSkill(int index) {newSkillCount+=1; }
	public static  void countReadySkill(int index) {readySkillCount+=1; }

	
	public final int getProficiency() {return proficiency; }
	public final int getMagicPercent() {return magicPercent; }
	public final int getLevel() {return level; }
	
	public final int getBaseMpCost() {return baseMpCost; }
	public static  int getNewSkillCount() {return newSkillCount; }
	public static  int getReadySkillCount() {return readySkillCount; }
	public final int getNextLevelProficiency(){ return nextLevelProficiency; } 
	public final int getPhysicalPercent() { return physicalPercent; } 
	public final int getSkillId() { return skillId; } 
	public final String getLabel() { return label; } 
	public final boolean isAnnounced() { return announced; } 
	public final int getMpCost() { return mpCost; } 
	
	
	public final void setProficiency(int value) {proficiency=value; }
	public final void setMagicPercent(int percent) {magicPercent=percent; }
	public final void setLevel(int newLevel) {level=newLevel; }
	
	public final void setBaseMpCost(int pts) {baseMpCost=pts; }
	public static  void resetNewSkillCount(int index) {newSkillCount=0; }
	public static  void resetReadySkillCount(int index) {readySkillCount=0; }
	
	public final void setNextLevelProficiency(int threshold){ nextLevelProficiency = threshold; } 
	public final void setPhysicalPercent(int percent) { physicalPercent = percent; } 
	public final void setSkillId(int id) { skillId = id; } 
	public final void setLabel(String lab) { label = lab; } 
	public final void setAnnounced(boolean value) {announced=value;}
	public final void setMpCost(int mpCost) {this.mpCost=mpCost;}
	
}
