package battle;

import KGame.Graphics2;
import KGame.Image2;
import KGame.ImageLoader;
import app.game.GameCanvas;
import app.storage.DbLoader;

/**
 * Actor stats loaded from a database record. Several getters return 0 or false while GameCanvas is
 * suspended or locked, and matching setters ignore writes then.
 */
public final class CharacterData {
	public static boolean animationDone = false;
	
	private int state ;
	private String name;
	private int animOffset ;
	private int level ;
	private int exp ;

	private int maxHp;

	private int charge ;
	private int heal ;
	private int chargeMax ;
	private int stamina ;
	private int healCap ;
	private int staminaMax;

	private int tier ;
	private int element;
	private int cost;

	private int attack;
	private int magicAttack;
	private int maxEnergy;
	private int maxLife;
	private int regen;
	private int range;
	private int power;
	private int mana;
	private int speed;
	private int sharpness;
	private int attackCount ;
	private int weight ;
	private int resist;
	private int rank ;
	private int accuracy;


	private int shield ;
	private int crit ;
	private boolean frozen;
	private boolean stunned ;
	private boolean silenced ;
	private int bonus ;
	private boolean boosted ;
	private int block ;
	private int guard ;

	private int combo ;
	private int score ;
	private int kills;
	private int hitsTaken ;
	private int actionCount ;
	private boolean invincible ;
	private boolean alive ;

	public static int coins ;
	private static int gold = 50 ;
	private static boolean paused ;

    private int cooldown;

    //horizontal shake offsets, played once while the state is 2
    private int[] offsets = new int[] {3, -3, 2, -2, 0}  ;

    /**
     * animIndex and animationDone are static, so all instances share one shake sequence; after 5
     * frames the offset goes back to 0 and the shake won't replay until animationDone is cleared
     * elsewhere.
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
    
    public final void recordAttack(int dummy)  {attackCount+=1 ;}
    public static void addBonusTotal(int bonusTotal)  {CharacterData.bonusTotal+=bonusTotal; }
    
    
    public final void recordHit(int hit)  {hitsTaken+=1;}
    public final void addShield(int shield){this.shield+=shield ; if (this.shield<=0) this.shield=0; }
    /**
     * Clamped to the range 0 to chargeMax; a negative argument drains charge.
     */
    public final void addCharge(int charge){this.charge+=charge ; if (this.charge<=0) this.charge=0; 	if (this.charge>=chargeMax) this.charge=chargeMax; }
    public static void addCoins(int coins){CharacterData.coins+=coins; if (CharacterData.coins<=0)	CharacterData.coins=0; }
    private int energy ;
    /**
     * The argument is ignored; each call raises energy by one, up to 50.
     */
    public final void boostEnergy(int boostAmt) {
    	energy++;
    	if (energy >= 50)
    		energy = 50 ;
    }
    public final void addMana(int mana){this.mana+=mana; }
    public final void recordKill(int kill)  {
	     // Kills aren't counted while the canvas is locked.
	     if (GameCanvas.verify14()) return ;
	     kills+=1;
    }
    /**
     * Gold stays within 0 to 99999, e.g. 99990 plus 20 gives 99999.
     */
    public static void addGold(int amount)  {gold+=amount; if (gold<=0){	gold=0;} 
    if (gold>=99999)	gold=99999; }
    public final void addRegen(int regen)  {this.regen+=regen; }
    public final void recordAction(int action)  {actionCount+=1; }
    /**
     * Clamped to the range 0 to staminaMax.
     */
    public final void addStamina(int stamina)  {this.stamina+=stamina; if (this.stamina<=0){	this.stamina=0; }if (this.stamina>=staminaMax)	this.stamina=staminaMax;}		

	   
    public final void draw(Graphics2 g) {
    	// animOffset shifts the name horizontally during the shake.
    	this.drawActorName(g, this.posX+this.animOffset, this.posY, this.element);
	}
	   
    private int posX ;
    private int posY ;
	   
    public final int getAttack()	 {
    	if (GameCanvas.verify14()) return 0;
    	return attack;
    }
	   
    public final int getAttackCount()	 { return attackCount;}
    public final int getBonus()	 {
    	if (GameCanvas.verify18()) return 0;
    	return bonus;
    }
    public final boolean	 isBoosted()	 {
    	if (GameCanvas.verify18()) return false;
    	return boosted ; }
    public final int getBlock()	 { return block; }
    public final int getChargeMax()	 { return chargeMax ; }
    public final boolean	 isFrozen()	 { return frozen ; }
    public final int getCharge()	 { return charge ; }
    public static int getCoins()	 { return coins ; }
    public final int getRank()	 { return rank ; }
    public final int getCombo()	 { return combo ; }
    public final int getExp()	 { return exp ; }
    public final int getCooldown()	 { return cooldown ; }
    public final int getAccuracy()	 { return accuracy ; }
    public final int getGuard()	 {
    	if (GameCanvas.verify18()) return 0;
    	return guard ; }
    public final int getCost()	 { return cost ; }
    public final boolean	 isInvincible()	 { return invincible ; }
    public final int getWeight()	 { return weight ; }
    public final int getHitsTaken()	 { return hitsTaken ; }
    public final int getEnergy()	 { return energy ; }

    public final int getCrit()	{
    	if (GameCanvas.verify18()) return 0;
	    return crit ; }

    public final int getMana()	 { return mana ; }
    public final int getSpeed()	 { return speed ; }
    public final int getRange()	 { return range ; }
	    
	public static boolean isCheat()	  { return cheat ;}
	public final boolean isAlive()	{ return alive;}
	    
	public final int getSharpness()	 { return sharpness ; }
	public final int getResist()	 { return resist ; }
	public final int getMaxLife()	 { return maxLife ; }
    public final int getMaxHp()	 { return maxHp ; }
	    
    public static boolean isPaused()	 { return paused ; }
	public final int getMagicAttack()	 { return magicAttack ; }
	public final int getMaxEnergy()	 { return maxEnergy ; }
	    
	public final int getPending()	 { return pending ; }
	public final String getName()	 { return name ; }

	public static int getBonusTotal()  {return bonusTotal; }

	private int pending ;
	    
	public final int getState()	 { return state ; }
	public final boolean	 isSilenced()	 {return silenced ; }
	public final int getScore()	 { return score ; }
	public final int getHeal()	 { 
		if (GameCanvas.verify18()) return 0;
		return heal ; }

	public final int getStaminaMax()	 { return staminaMax ; }
	public final int getStamina()	 { return stamina ; }

	public final boolean hasCharge() {
		if ( charge > 0 )
			return true ;
		return false ;
	}

	public final int getShield()	 {
		if (GameCanvas.verify14()) return 0;
		return shield ; }
	public final int getHealCap()	 { return healCap ; }
	public final boolean	 isStunned()	 { return stunned ; }
	public final int getKills()	 { return kills ; }
	public final int getPower()	 { return power ; }
	public static int getGold()	 { return gold ; }
	public final int getActionCount()	 { return actionCount ; }
	public final int getPosX()	 { return posX ; }
	public final int getPosY()	 { return posY ; }
	public final int getLevel()	 {
		if (GameCanvas.verify18()) return 0;
		return level ; }

	public final int getTier()	 { return tier ; }
	public final void setPosition(int x, int y) {
		this.posX = x ;
		this.posY = y ;
	}
	    
	public final int getElement()	 { return element ;}
	    
	public final int getRegen()	 { return regen ; }
	    
	public static Image2 actorNameImage ;
	private static int animIndex ;
	private static boolean cheat;
	private static int bonusTotal ;
	
	public static void loadActorNameImage(){
		actorNameImage = ImageLoader.loadImage("/picture/actorName.png");
	}

	//the image is a vertical strip of 13 pixel high names, clip to the one of the given id
	public static void drawActorName(Graphics2 g, int x, int y, int id) {
		if (actorNameImage == null) return ;
		g.setClip(x, y, 37, 13);
		g.drawImage(actorNameImage,x, y-(id*13), 20) ;
	}
	        
	//reads columns 0 to 13 of the record and writes the fields directly
	public final void loadRecord(String path, int recordID) {
		String[] stats = DbLoader.readFields(
				path, String.valueOf(recordID),
				0
				, 13) ;
	        	
		this.level = Integer.parseInt(stats[0]);
		this.name = stats[1] ;
		this.charge = Integer.parseInt(stats[2]) ;
		this.heal = Integer.parseInt(stats[2]) ;
		this.chargeMax = Integer.parseInt(stats[2]) ;
		this.stamina = Integer.parseInt(stats[3]) ;
		this.healCap = Integer.parseInt(stats[3]) ;
		this.staminaMax = Integer.parseInt(stats[3]) ;
		this.tier = Integer.parseInt(stats[4]);
		this.element = Integer.parseInt(stats[5]) ;
		this.cost = Integer.parseInt(stats[6]) ;
		this.attack = Integer.parseInt(stats[7]) ;
		this.magicAttack = Integer.parseInt(stats[7]) ;
		this.maxEnergy = Integer.parseInt(stats[8]) ;
		this.maxLife = Integer.parseInt(stats[8]) ;
		this.regen = Integer.parseInt(stats[9]) ;
		this.range = Integer.parseInt(stats[9]) ;
		this.power = Integer.parseInt(stats[9]) ;
		this.mana = Integer.parseInt(stats[10]);
		this.speed = Integer.parseInt(stats[10]);
		this.sharpness = Integer.parseInt(stats[10]);
		this.attackCount = Integer.parseInt(stats[11]) ;
		this.weight = Integer.parseInt(stats[12]);
		this.resist = Integer.parseInt(stats[12]);
		this.rank = Integer.parseInt(stats[13]);
		this.accuracy = Integer.parseInt(stats[13]);

		this.energy = 1 ;
		this.maxHp = 10 ;
		this.state = 1 ;
	}

	/**
	 * Ignored while suspended.
	 */
	public final void setMaxHp(int maxHp) {	if (GameCanvas.verify18()) return;this.maxHp = maxHp; }
	public final void setAttackCount(int atkCount) { attackCount = atkCount;}
	public final void setMagicAttack(int matk) { this.magicAttack = matk; }
	public final void setSpeed(int spd) { this.speed = spd; }
	public final void setRange(int range) { this.range = range; }
	public final void setAlive(boolean alive) {this.alive = alive;}
	public final void setEnergy(int energy) { this.energy = energy; }
	public final void setMaxLife(int life) {
		if (GameCanvas.verify18()) return;this.maxLife = life; }
	public final void setChargeMax(int charge) { 
		if (GameCanvas.verify14()) return;this.chargeMax = charge; }
	public final void setName(String name) { this.name = name; }
	public final void setElement(int element) { this.element = element; }
	public final void setState(int state) { this.state = state; }
	public final void setLevel(int newLevel) { this.level = newLevel; }
	public final void setAttack(int attack) { this.attack = attack ; }
	public final void setWeight(int weight) {
		if (GameCanvas.verify18()) return;
		this.weight = weight ; }
	public final void setBonus(int bonus) { this.bonus = bonus ; }

	public final void setBoosted(boolean boosted) { this.boosted = boosted ; }
	/**
	 * The argument is ignored; the count is always zeroed.
	 */
	public final void resetHitsTaken(int  hitstaken) { hitsTaken = 0 ; }
	public final void setCooldown(int cooldown) { this.cooldown = cooldown ; }
	public final void setShield(int shield) { this.shield = shield ; }
	public final void setHeal(int heal) { this.heal = heal ; }
	public final void setHealCap(int cap) { this.healCap = cap ; }
	public final void setCharge(int charge) { this.charge = charge ; }
	public static void setCoins(int coins) { CharacterData.coins = coins ; }

	public final void setExp(int exp) {  this.exp = exp ; }
	public final void setCombo(int combo) { this.combo = combo ; }
	public final void setStunned(boolean stun) { this.stunned = stun ; }
	public final void setCrit(int crit) { this.crit = crit ; }
	public final void setSilenced(boolean sil) { 
		if (GameCanvas.verify14()) return;this.silenced = sil; }
	public final void setBlock(int block) { this.block = block ; }
	public final void setFrozen(boolean frozen) { this.frozen = frozen ; }
	public final void setInvincible(boolean inv) { this.invincible = inv ; }
	public static void setPaused(boolean paused) { CharacterData.paused = paused ; }
	public static void setCheat(boolean cheat) { CharacterData.cheat = cheat ; }
	public final void setMaxEnergy(int max) { this.maxEnergy = max ; }

	public final void setRank(int rank) { this.rank = rank ; }
	public final void setMana(int mana) { this.mana = mana ; }

	public final void resetKills(int kills) { this.kills = 0 ; }
	public final void setGuard(int guard) {this.guard = guard ;  }
	public final void setSharpness(int sharp) { this.sharpness = sharp ; }
	public final void setPower(int power) { this.power = power ; }
	public final void setResist(int resist) { this.resist = resist ; }
	public final void setAccuracy(int accuracy) { this.accuracy = accuracy ; }
	/**
	 * Stamina isn't clamped to the new maximum until the next addStamina call.
	 */
	public final void setStaminaMax(int max) {
		staminaMax = max ; }
	public static void setGold(int gold) { CharacterData.gold = gold ; }
	public final void setStamina(int stamina) { 
		if (GameCanvas.verify18()) return;
		this.stamina = stamina ; }
	public final void setRegen(int regen) { this.regen = regen ; }
	public final void resetActionCount(int actionCount) { this.actionCount = 0 ; }
	public final void setScore(int score) { this.score = score ; }
	public static void setBonusTotal(int bonusTotal) { CharacterData.bonusTotal = bonusTotal ; }
	public final void setTier(int tier) { this.tier = tier ; }
	public final void setCost(int cost) {
		if (GameCanvas.verify18()) return;
		this.cost = cost ; }

	public final void setPending(int pending) { this.pending = pending ; }
}
