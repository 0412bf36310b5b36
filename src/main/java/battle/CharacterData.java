/*
 * Holds one party member's stats, status counters and screen position, loaded from a database
 * record by loadRecord. It also holds static values shared by all members: gold, souls, red
 * stones, two level unlock flags, the name image and the shake counters. loadRecord fills the
 * current, base, max and unbuffed copies of a stat from the same column, and the add methods then
 * move the current values within fixed bounds. advanceAnimation must be called each frame while
 * state is 2 to produce the horizontal offset that draw applies to the name. Several getters and
 * setters stop early when GameCanvas.verify14 or verify18 returns true.
 */
package battle;

import KGame.Graphics2;
import KGame.Image2;
import KGame.ImageLoader;
import app.game.GameCanvas;
import app.storage.DbLoader;

public final class CharacterData {
	/**
	 * Shared by every instance. The first member to finish the shake sets it, and nothing in this
	 * class sets it back to false, so advanceAnimation plays no further shake for any member until
	 * other code clears it.
	 */
	public static boolean animationDone = false;
	
	/**
	 * loadRecord sets this to 1; only the value 2 makes advanceAnimation run the shake.
	 */
	private int state ;
	private String name;
	private int animOffset ;
	private int job ;
	private int exp ;

	private int unusedStat;

	private int hp ;
	private int baseHp ;
	private int maxHp ;
	private int mp ;
	private int baseMp ;
	private int maxMp;

	private int portraitIndex ;
	private int nameIndex;
	private int jobIcon;

	private int attack;
	private int baseAttack;
	private int magicAttack;
	private int baseMagicAttack;
	private int defense;
	private int baseDefense;
	/**
	 * loadRecord copies column 9 into defense, baseDefense and unbuffedDefense. After that each
	 * one changes only through its own setter, and addDefense moves only defense.
	 */
	private int unbuffedDefense;
	private int magicDefense;
	private int baseMagicDefense;
	private int unbuffedMagicDefense;
	private int critRate ;
	private int dodge ;
	private int baseDodge;
	private int magicDodge ;
	private int accuracy;


	private int experience ;
	private int paralysis ;
	private boolean defenseBuffed;
	private boolean faintShown ;
	private boolean magicDefenseBuffed ;
	private int weakness ;
	private boolean advancedJob ;
	private int poison ;
	private int magicDefenseBuff ;

	private int confusion ;
	private int defenseBuff ;
	private int magicDefenseBuffHits;
	private int confusedHits ;
	private int defenseBuffHits ;
	private boolean levelingDone ;
	private boolean leveledUp ;

	public static int souls ;
	/**
	 * Starts at 50 once per program run and is shared by all members; addGold clamps it to 0
	 * through 99999, while setGold stores any value.
	 */
	private static int gold = 50 ;
	private static boolean level20Unlocked ;

    private int curse;

    //horizontal shake offsets, played once while the state is 2
    private int[] offsets = new int[] {3, -3, 2, -2, 0}  ;

    /**
     * Trace for state 2 with animationDone false: five calls set animOffset to 3, -3, 2, -2 and 0.
     * The fifth call raises animIndex to 5, equal to the array length, so it marks the shake done
     * and rewinds animIndex. animIndex is static, so two members in state 2 advance one shared
     * counter and each sees only some of the steps.
     */
    public final void advanceAnimation() {
		switch (state) {
		case 2 : if (!animationDone) {
			animOffset = offsets[animIndex] ;
			animIndex++ ;
			if (animIndex == offsets.length)
				{animationDone = true; animIndex = 0; animOffset = 0;}
		} break ;
		}
	}
    
    /**
     * The argument is ignored; each call adds exactly one, with no upper bound.
     */
    public final void raiseCritRate(int dummy)  {critRate+=1 ;}
    /**
     * Unlike addSouls and addGold, this applies no floor or ceiling, so a negative amount can
     * leave the count below zero.
     */
    public static void addRedStones(int amount)  {CharacterData.redStones+=amount; }
    
    
    public final void recordConfusedHit(int hit)  {confusedHits+=1;}
    /**
     * Floored at 0 with no ceiling: experience 5 with amount -8 gives 0.
     */
    public final void addExperience(int amount){this.experience+=amount ; if (this.experience<=0) this.experience=0; }
    /**
     * Clamped to the range 0 to maxHp; a negative argument drains hp.
     */
    public final void addHp(int amount){this.hp+=amount ; if (this.hp<=0) this.hp=0; 	if (this.hp>=maxHp) this.hp=maxHp; }
    /**
     * Floored at 0 only; souls is public, so direct writes bypass this floor.
     */
    public static void addSouls(int amount){CharacterData.souls+=amount; if (CharacterData.souls<=0)	CharacterData.souls=0; }
    private int level ;
    /**
     * The argument is ignored; each call raises the level by one, up to 50.
     */
    public final void gainLevel(int dummy) {
    	level++;
    	if (level >= 50)
    		level = 50 ;
    }
    public final void addMagicDefense(int amount){this.magicDefense+=amount; }
    public final void recordMagicDefenseBuffHit(int dummy)  {
	     // Hits aren't counted while the canvas is locked.
	     if (GameCanvas.verify14()) return ;
	     magicDefenseBuffHits+=1;
    }
    /**
     * Clamped to 0 through 99999: gold 99990 plus 20 gives 99999, and gold 30 minus 50 gives 0.
     */
    public static void addGold(int amount)  {gold+=amount; if (gold<=0){	gold=0;} 
    if (gold>=99999)	gold=99999; }
    public final void addDefense(int amount)  {this.defense+=amount; }
    public final void recordDefenseBuffHit(int dummy)  {defenseBuffHits+=1; }
    /**
     * Clamped to the range 0 to maxMp.
     */
    public final void addMp(int amount)  {this.mp+=amount; if (this.mp<=0){	this.mp=0; }if (this.mp>=maxMp)	this.mp=maxMp;}		

	   
    /**
     * Shows only the name strip, shifted right or left by animOffset during the shake.
     * drawActorName leaves a 37 by 13 clip on g, so anything drawn next with the same g is cut to
     * that box until the clip is reset.
     */
    public final void draw(Graphics2 g) {
    	this.drawActorName(g, this.posX+this.animOffset, this.posY, this.nameIndex);
	}
	   
    private int posX ;
    private int posY ;
	   
    /**
     * Returns 0 instead of attack whenever GameCanvas.verify14() is true, and getExperience
     * follows the same rule. getWeakness, isAdvancedJob, getMagicDefenseBuff, getParalysis,
     * getBaseHp and getJob do the same with verify18, so a 0 or false from these may not be the
     * stored value.
     */
    public final int getAttack()	 {
    	if (GameCanvas.verify14()) return 0;
    	return attack;
    }
	   
    public final int getCritRate()	 { return critRate;}
    public final int getWeakness()	 {
    	if (GameCanvas.verify18()) return 0;
    	return weakness;
    }
    public final boolean	 isAdvancedJob()	 {
    	if (GameCanvas.verify18()) return false;
    	return advancedJob ; }
    public final int getPoison()	 { return poison; }
    public final int getMaxHp()	 { return maxHp ; }
    public final boolean	 isDefenseBuffed()	 { return defenseBuffed ; }
    public final int getHp()	 { return hp ; }
    public static int getSouls()	 { return souls ; }
    public final int getMagicDodge()	 { return magicDodge ; }
    public final int getConfusion()	 { return confusion ; }
    public final int getExp()	 { return exp ; }
    public final int getCurse()	 { return curse ; }
    public final int getAccuracy()	 { return accuracy ; }
    public final int getMagicDefenseBuff()	 {
    	if (GameCanvas.verify18()) return 0;
    	return magicDefenseBuff ; }
    public final int getJobIcon()	 { return jobIcon ; }
    public final boolean	 isLevelingDone()	 { return levelingDone ; }
    public final int getDodge()	 { return dodge ; }
    public final int getConfusedHits()	 { return confusedHits ; }
    public final int getLevel()	 { return level ; }

    public final int getParalysis()	{
    	if (GameCanvas.verify18()) return 0;
	    return paralysis ; }

    public final int getMagicDefense()	 { return magicDefense ; }
    public final int getBaseMagicDefense()	 { return baseMagicDefense ; }
    public final int getBaseDefense()	 { return baseDefense ; }
	    
	public static boolean isLevel40Unlocked()	  { return level40Unlocked ;}
	public final boolean isLeveledUp()	{ return leveledUp;}
	    
	public final int getUnbuffedMagicDefense()	 { return unbuffedMagicDefense ; }
	public final int getBaseDodge()	 { return baseDodge ; }
	public final int getBaseMagicAttack()	 { return baseMagicAttack ; }
    public final int getUnusedStat()	 { return unusedStat ; }
	    
    public static boolean isLevel20Unlocked()	 { return level20Unlocked ; }
	public final int getBaseAttack()	 { return baseAttack ; }
	public final int getMagicAttack()	 { return magicAttack ; }
	    
	public final int getPending()	 { return pending ; }
	public final String getName()	 { return name ; }

	public static int getRedStones()  {return redStones; }

	private int pending ;
	    
	public final int getState()	 { return state ; }
	public final boolean	 isMagicDefenseBuffed()	 {return magicDefenseBuffed ; }
	public final int getDefenseBuff()	 { return defenseBuff ; }
	public final int getBaseHp()	 { 
		if (GameCanvas.verify18()) return 0;
		return baseHp ; }

	public final int getMaxMp()	 { return maxMp ; }
	public final int getMp()	 { return mp ; }

	/**
	 * True only for hp strictly above 0; addHp floors at 0, so 0 is the lowest value it can reach.
	 */
	public final boolean hasHp() {
		if ( hp > 0 )
			return true ;
		return false ;
	}

	public final int getExperience()	 {
		if (GameCanvas.verify14()) return 0;
		return experience ; }
	public final int getBaseMp()	 { return baseMp ; }
	public final boolean	 isFaintShown()	 { return faintShown ; }
	public final int getMagicDefenseBuffHits()	 { return magicDefenseBuffHits ; }
	public final int getUnbuffedDefense()	 { return unbuffedDefense ; }
	public static int getGold()	 { return gold ; }
	public final int getDefenseBuffHits()	 { return defenseBuffHits ; }
	public final int getPosX()	 { return posX ; }
	public final int getPosY()	 { return posY ; }
	public final int getJob()	 {
		if (GameCanvas.verify18()) return 0;
		return job ; }

	public final int getPortraitIndex()	 { return portraitIndex ; }
	public final void setPosition(int x, int y) {
		this.posX = x ;
		this.posY = y ;
	}
	    
	public final int getNameIndex()	 { return nameIndex ;}
	    
	public final int getDefense()	 { return defense ; }
	    
	/**
	 * Null until loadActorNameImage runs; before then drawActorName returns without drawing, so
	 * draw shows nothing.
	 */
	public static Image2 actorNameImage ;
	/**
	 * Position in offsets, shared by all instances and rewound to 0 when a shake finishes.
	 */
	private static int animIndex ;
	private static boolean level40Unlocked;
	private static int redStones ;
	
	public static void loadActorNameImage(){
		actorNameImage = ImageLoader.loadImage("/picture/actorName.png");
	}

	//the image is a vertical strip of 13 pixel high names, clip to the one of the given id
	public static void drawActorName(Graphics2 g, int x, int y, int id) {
		if (actorNameImage == null) return ;
		g.setClip(x, y, 37, 13);
		// Drawing the strip id rows higher puts row id inside the clip box. For id 2 the image top
		// is drawn at y minus 26, so image rows 26 to 38 fall in y to y plus 12.
		g.drawImage(actorNameImage,x, y-(id*13), 20) ;
	}
	        
	//reads columns 0 to 13 of the record and writes the fields directly
	public final void loadRecord(String path, int recordID) {
		// The record is looked up by recordID as text and fields 0 to 13 are read.
		// Integer.parseInt throws NumberFormatException on a non-numeric field, and the fields
		// assigned before it stay changed.
		String[] stats = DbLoader.readFields(
				path, String.valueOf(recordID),
				0
				, 13) ;
	        	
		this.job = Integer.parseInt(stats[0]);
		this.name = stats[1] ;
		// hp, baseHp and maxHp all take column 2, so a loaded member starts at full hp; mp, baseMp
		// and maxMp do the same from column 3.
		this.hp = Integer.parseInt(stats[2]) ;
		this.baseHp = Integer.parseInt(stats[2]) ;
		this.maxHp = Integer.parseInt(stats[2]) ;
		this.mp = Integer.parseInt(stats[3]) ;
		this.baseMp = Integer.parseInt(stats[3]) ;
		this.maxMp = Integer.parseInt(stats[3]) ;
		this.portraitIndex = Integer.parseInt(stats[4]);
		this.nameIndex = Integer.parseInt(stats[5]) ;
		this.jobIcon = Integer.parseInt(stats[6]) ;
		this.attack = Integer.parseInt(stats[7]) ;
		this.baseAttack = Integer.parseInt(stats[7]) ;
		this.magicAttack = Integer.parseInt(stats[8]) ;
		this.baseMagicAttack = Integer.parseInt(stats[8]) ;
		this.defense = Integer.parseInt(stats[9]) ;
		this.baseDefense = Integer.parseInt(stats[9]) ;
		this.unbuffedDefense = Integer.parseInt(stats[9]) ;
		this.magicDefense = Integer.parseInt(stats[10]);
		this.baseMagicDefense = Integer.parseInt(stats[10]);
		this.unbuffedMagicDefense = Integer.parseInt(stats[10]);
		this.critRate = Integer.parseInt(stats[11]) ;
		this.dodge = Integer.parseInt(stats[12]);
		this.baseDodge = Integer.parseInt(stats[12]);
		// Column 13 feeds both magicDodge and accuracy, so they start equal.
		this.magicDodge = Integer.parseInt(stats[13]);
		this.accuracy = Integer.parseInt(stats[13]);

		// These three values are fixed whatever the record holds. Fields not assigned here, such
		// as exp, experience, statuses, buffs and position, keep what the instance held before, so
		// reusing an instance carries them over.
		this.level = 1 ;
		this.unusedStat = 10 ;
		this.state = 1 ;
	}

	/**
	 * This stores nothing while its check is true. setBaseMagicAttack, setDodge, setMp and
	 * setJobIcon work the same way with verify18, and setMaxHp and setMagicDefenseBuffed with
	 * verify14.
	 */
	public final void setUnusedStat(int unusedStat) {	if (GameCanvas.verify18()) return;this.unusedStat = unusedStat; }
	public final void setCritRate(int rate) { critRate = rate;}
	public final void setBaseAttack(int baseAttack) { this.baseAttack = baseAttack; }
	public final void setBaseMagicDefense(int baseMagicDefense) { this.baseMagicDefense = baseMagicDefense; }
	public final void setBaseDefense(int baseDefense) { this.baseDefense = baseDefense; }
	public final void setLeveledUp(boolean leveledUp) {this.leveledUp = leveledUp;}
	/**
	 * No cap here, unlike the limit of 50 in gainLevel.
	 */
	public final void setLevel(int level) { this.level = level; }
	public final void setBaseMagicAttack(int baseMagicAttack) {
		if (GameCanvas.verify18()) return;this.baseMagicAttack = baseMagicAttack; }
	/**
	 * hp is not lowered to a smaller maximum until the next addHp call clamps it.
	 */
	public final void setMaxHp(int maxHp) { 
		if (GameCanvas.verify14()) return;this.maxHp = maxHp; }
	public final void setName(String name) { this.name = name; }
	public final void setNameIndex(int nameIndex) { this.nameIndex = nameIndex; }
	public final void setState(int state) { this.state = state; }
	public final void setJob(int job) { this.job = job; }
	public final void setAttack(int attack) { this.attack = attack ; }
	public final void setDodge(int dodge) {
		if (GameCanvas.verify18()) return;
		this.dodge = dodge ; }
	public final void setWeakness(int weakness) { this.weakness = weakness ; }

	public final void setAdvancedJob(boolean advancedJob) { this.advancedJob = advancedJob ; }
	public final void resetConfusedHits(int  dummy) { confusedHits = 0 ; }
	public final void setCurse(int curse) { this.curse = curse ; }
	public final void setExperience(int experience) { this.experience = experience ; }
	public final void setBaseHp(int baseHp) { this.baseHp = baseHp ; }
	public final void setBaseMp(int baseMp) { this.baseMp = baseMp ; }
	/**
	 * Stores hp unclamped; only addHp keeps it between 0 and maxHp.
	 */
	public final void setHp(int hp) { this.hp = hp ; }
	public static void setSouls(int souls) { CharacterData.souls = souls ; }

	public final void setExp(int exp) {  this.exp = exp ; }
	public final void setConfusion(int confusion) { this.confusion = confusion ; }
	public final void setFaintShown(boolean faintShown) { this.faintShown = faintShown ; }
	public final void setParalysis(int paralysis) { this.paralysis = paralysis ; }
	public final void setMagicDefenseBuffed(boolean magicDefenseBuffed) { 
		if (GameCanvas.verify14()) return;this.magicDefenseBuffed = magicDefenseBuffed; }
	public final void setPoison(int poison) { this.poison = poison ; }
	public final void setDefenseBuffed(boolean defenseBuffed) { this.defenseBuffed = defenseBuffed ; }
	public final void setLevelingDone(boolean levelingDone) { this.levelingDone = levelingDone ; }
	public static void setLevel20Unlocked(boolean level20Unlocked) { CharacterData.level20Unlocked = level20Unlocked ; }
	public static void setLevel40Unlocked(boolean level40Unlocked) { CharacterData.level40Unlocked = level40Unlocked ; }
	public final void setMagicAttack(int magicAttack) { this.magicAttack = magicAttack ; }

	public final void setMagicDodge(int magicDodge) { this.magicDodge = magicDodge ; }
	public final void setMagicDefense(int magicDefense) { this.magicDefense = magicDefense ; }

	public final void resetMagicDefenseBuffHits(int dummy) { this.magicDefenseBuffHits = 0 ; }
	public final void setMagicDefenseBuff(int magicDefenseBuff) {this.magicDefenseBuff = magicDefenseBuff ;  }
	public final void setUnbuffedMagicDefense(int unbuffedMagicDefense) { this.unbuffedMagicDefense = unbuffedMagicDefense ; }
	public final void setUnbuffedDefense(int unbuffedDefense) { this.unbuffedDefense = unbuffedDefense ; }
	public final void setBaseDodge(int baseDodge) { this.baseDodge = baseDodge ; }
	public final void setAccuracy(int accuracy) { this.accuracy = accuracy ; }
	/**
	 * MP isn't clamped to the new maximum until the next addMp call.
	 */
	public final void setMaxMp(int max) {
		maxMp = max ; }
	/**
	 * Stores any value, including above 99999 or below 0; the next addGold call brings it back
	 * into range.
	 */
	public static void setGold(int gold) { CharacterData.gold = gold ; }
	public final void setMp(int mp) { 
		if (GameCanvas.verify18()) return;
		this.mp = mp ; }
	public final void setDefense(int defense) { this.defense = defense ; }
	public final void resetDefenseBuffHits(int dummy) { this.defenseBuffHits = 0 ; }
	public final void setDefenseBuff(int defenseBuff) { this.defenseBuff = defenseBuff ; }
	public static void setRedStones(int redStones) { CharacterData.redStones = redStones ; }
	public final void setPortraitIndex(int portraitIndex) { this.portraitIndex = portraitIndex ; }
	public final void setJobIcon(int jobIcon) {
		if (GameCanvas.verify18()) return;
		this.jobIcon = jobIcon ; }

	public final void setPending(int pending) { this.pending = pending ; }
}
