/*
 * Runs the battle's skill effects one frame per call and keeps four static skill lists that are
 * addressed by the numbers 0 to 3. Single-target effects share one static Mover, current, which
 * initSprite builds from skillSprite. In phase 0 it travels to the target. On arrival, index
 * advances through scene.skillParams and startAnimation plays the next frame, which phase 1 runs
 * out through updateAll and resetTurn. updateSkill instead spawns waves of Movers into movers and
 * bursts, chosen by BattleScene.actionCode, then moves, draws and settles them each tick. When
 * none is active it sets scene.step to 4 and empties both lists. The static flags busy, phase,
 * index and initialized tie these steps together, and initSprite has to have run before any method
 * that reads current.
 */
package battle;

import KGame.Graphics2;
import KGame.ImageLoader;
import KGame.Sprite;
import app.game.GameCanvas;
import app.storage.DbLoader;
import app.ui.ItemListScreen;
import java.util.Vector;

final public class SkillController {

	/**
	 * These lists are static, so every instance shares them. The constructor replaces all four,
	 * which means building a second SkillController empties them. They are picked by the numbers 0
	 * to 3 in addSkill, clearSkillList, getSkillIds and getSkills; any other number matches no
	 * case in those switches.
	 */
	public static Vector member0Skills, member1Skills, member2Skills, member3Skills;

	/**
	 * Counts phase-1 ticks in attackTarget. Once it passes 6, current is forced inactive and the
	 * counter goes back to 0.
	 */
	private int counter;

	/**
	 * Holds the effect sprites that buildSprites creates for the current updateSkill waves. It is
	 * emptied only when allDone finds none of them active.
	 */
	public Vector movers= new Vector();

	/**
	 * Holds the secondary sprites from spawnBurst. They are ticked and drawn next to movers and
	 * cleared together with them.
	 */
	public Vector bursts;

	/**
	 * The one sprite used by every single-target effect. It stays null until initSprite runs, and
	 * it is rebuilt only after initialized is cleared.
	 */
	static Mover current;

	/**
	 * Is 0 while current travels and 1 (or 2 in chargeSkill's code-37 path) while it plays the hit
	 * animation. resetTurn puts it back to 0.
	 */
	public static int phase;

	/**
	 * While busy is false, the next call to an effect method runs its one-time setup. The setup
	 * then sets busy to true, so it runs only once per wave or step.
	 */
	public static boolean ready,busy;

	/**
	 * Acts as a template: initSprite, buildSprites and spawnBurst each copy it into a new Sprite,
	 * so every mover animates on its own copy.
	 */
	public static Sprite skillSprite;

	/**
	 * finished is set once updateSkill's respawn window closes and cleared when the wave ends.
	 * initialized records that initSprite has already built current.
	 */
	public boolean finished, initialized;

	/**
	 * These hold the Mover being configured inside the buildSprites and spawnBurst loops.
	 */
	Mover tempSprite, burstSprite;

	/**
	 * Indexes scene.skillParams for the frame of the current step. It advances at each phase
	 * change and goes back to 0 when a turn ends.
	 */
	public static int index;

	/**
	 * Tick counter for the respawn window in updateSkill. It runs from 0 up to 16 and is then
	 * reset to 0.
	 */
	int delay;

	/**
	 * Chosen once per wave for action code 27 and read by buildSprites and advanceVariant.
	 */
	private int variant;

	/**
	 * Besides creating bursts, the constructor replaces all four static skill lists with empty
	 * ones, discarding any skills already added.
	 */
	public SkillController() {
		bursts = new Vector();

		member0Skills = new Vector();
		member1Skills    = new Vector();
		member2Skills    = new Vector();
		member3Skills    = new Vector();

	}

	public final void addMover(Mover mover) {
		movers.addElement(mover);
	}

	public final void addBurst(Mover mover) {
		bursts.addElement(mover);
	}

	// Add to specific skill list (0=active, 1=used, 2=pending, 3=reserve)
	public final void addSkill(int skillSet, int id) {

		// The new skill takes its label, physical percent, magic percent and base MP cost from
		// fields 2, 15, 16 and 9 of the "/allSkill.db" row keyed by the id as text. parseInt
		// throws NumberFormatException if one of those fields is not numeric, and then nothing is
		// added. Level, next-level proficiency and MP cost start at 1, 20 and 20 whatever the base
		// cost is.
		StatBlock skill = new StatBlock();

		skill.setSkillId(id);

		skill.setLabel(DbLoader.lookup("/allSkill.db",String.valueOf(id),2));
		skill.setPhysicalPercent(Integer.parseInt(DbLoader.lookup("/allSkill.db",String.valueOf(id),15)));
		skill.setMagicPercent(Integer.parseInt(DbLoader.lookup("/allSkill.db",String.valueOf(id),16)));
		skill.setBaseMpCost(Integer.parseInt(DbLoader.lookup("/allSkill.db",String.valueOf(id),9)));
		skill.setLevel(1);
		skill.setNextLevelProficiency(20);
		skill.setMpCost(20);

		// The counter is bumped before a list is chosen, so it also counts a skill added with an
		// out-of-range skillSet.
		StatBlock.countNewSkill(1);

		// If skillSet is outside 0 to 3, no case matches. The skill then lands in this throwaway
		// local Vector and is lost.
		Vector list = new Vector();

		switch (skillSet) {
			case 0:  list = member0Skills; break;
			case 1:  list = member1Skills; break;
			case 2:  list = member2Skills; break;
			case 3:  list = member3Skills; break;
		}
		list.addElement(skill);
	}

	// --- Sprite Helpers ---
	private void tickBursts() {
		// Each call ticks every burst once. updateSkill sometimes calls this once per arrived
		// mover, so a burst can tick several times in a single frame.
		for (int i = 0; i < bursts.size(); i++) {
			((Mover)bursts.elementAt(i)).tickHold();
		}
	}

	/**
	 * updateSkill calls this inside its mover loops, so bursts are drawn once for each qualifying
	 * mover in that frame.
	 */
	private void drawBursts(Graphics2 g) {
		for (int i = 0; i < bursts.size(); i++) {
			((Mover)bursts.elementAt(i)).draw(g);
		}
	}

	/**
	 * Adds count Movers, each with its own copy of skillSprite, repeats set to 1 and animFrame as
	 * its action; how each one is placed and aimed depends on skillType. A skillType that matches
	 * no branch adds nothing, so allDone then ends the wave on the same tick.
	 */
	private void buildSprites(int skillType, int count, int animFrame) {

		for (int i = 0; i < count; i++) {

			// Category A: random target with an offset range

			if (skillType == 6 || skillType == 30 || skillType == 42 || skillType == 49) {

				// updateSkill later moves these with advanceLaunch until isAtTarget, then switches
				// them to skillParams[1].
				tempSprite = new Mover();

				Sprite sprite = new Sprite(skillSprite);

				tempSprite.sprite = sprite;

				int xc = ImageLoader.random(20, 220);
				int yc = ImageLoader.random(140, 200);

				int startOffset = ImageLoader.random(5, 25);
				int endOffset   = ImageLoader.random(25, 30);

				tempSprite.setTarget(xc, yc);

				tempSprite.initRangeAlt(startOffset, endOffset);

				tempSprite.acceleration = 20;
				tempSprite.setRepeats(1);
				tempSprite.setAction(animFrame);

				addMover(tempSprite);

			// Category B: snap to target
			} else if (skillType == 14 || skillType == 34 || skillType == 47) {

				// These start above their target and updateSkill drops them with advanceY until
				// isOnY.
				tempSprite = new Mover();

				Sprite sprite = new Sprite(skillSprite);

				tempSprite.sprite = sprite;

				int xc = ImageLoader.random(20, 230);
				int yc = ImageLoader.random(140, 200);

				tempSprite.acceleration = 15;

				tempSprite.setTarget(xc, yc);

				tempSprite.startAboveTarget();

				tempSprite.setRepeats(1);
				tempSprite.setAction(animFrame);

				addMover(tempSprite);

			// Category C: Stationary at random position

			} else if (skillType == 15 || skillType == 2 || skillType == 39) {

				// These are placed directly with no target. updateSkill only ticks them and swaps
				// in skillParams[1] once the first animation ends.
				tempSprite = new Mover();

				Sprite sprite = new Sprite(skillSprite);

				tempSprite.sprite = sprite;

				int xc = ImageLoader.random(20, 220);
				int yc = ImageLoader.random(170, 190);

				tempSprite.setPosition(xc, yc);
				tempSprite.setRepeats(1);
				tempSprite.setAction(animFrame);
				addMover(tempSprite);

			// Category D: random target with a wide offset range

			} else if (skillType == 18) {

				// updateSkill later steps these with moveAtSpeed and updateFollowY. The end offset
				// of 250 to 255 gives a much wider range than Category A.
				tempSprite = new Mover();

				Sprite sprite = new Sprite(skillSprite);

				tempSprite.sprite = sprite;

				int xc = ImageLoader.random(25, 220);
				int yc = ImageLoader.random(140, 200);

				int startOffset = ImageLoader.random(10, 20);
				int endOffset   = ImageLoader.random(250, 255);

				tempSprite.setTarget(xc, yc);

				tempSprite.initRange(startOffset, endOffset);

				tempSprite.acceleration = 15;

				tempSprite.setRepeats(1);
				tempSprite.setAction(animFrame);

				addMover(tempSprite);
			}  else if (skillType == 19 || skillType == 22 ) {

				// The target x is the random 10 to 100 value, while xc (220 to 240) goes to
				// initRangeLocked. updateFixedX later moves the sprite.
				tempSprite = new Mover();

				Sprite sprite = new Sprite(skillSprite);

				tempSprite.sprite = sprite;

				int xc = ImageLoader.random(220, 240);
				int yc = ImageLoader.random(140, 200);

				int startOffset = ImageLoader.random(10, 100);

				tempSprite.setTarget(startOffset, yc);

				tempSprite.initRangeLocked(xc, yc);

				tempSprite.setRepeats(1);
				tempSprite.setAction(animFrame);

				addMover(tempSprite);

			} else if (skillType == 27) {

				tempSprite = new Mover();

				Sprite sprite = new Sprite(skillSprite);

				tempSprite.sprite = sprite;

				// Variant 1 aims anywhere from x 20 to 230 with a start offset of 10 to 70.
				// Variant 2 aims from x 20 to 170 with a start offset of 230 to 240. Both are
				// later moved by advanceVariant(variant).
				if (variant == 1) {
					int xc = ImageLoader.random(20, 230);
					int yc = ImageLoader.random(140, 200);

					int startOffset = ImageLoader.random(10, 70);
					int endOffset = ImageLoader.random(40, 60);

					tempSprite.setTarget(xc, yc);

					tempSprite.initRangeAlt(startOffset, endOffset);

					tempSprite.acceleration = 15;
					tempSprite.setRepeats(1);
					tempSprite.setAction(animFrame);

					addMover(tempSprite);
				} else {
					int xc = ImageLoader.random(20, 170);
					int yc = ImageLoader.random(140, 200);

					int startOffset = ImageLoader.random(230, 240);
					int endOffset = ImageLoader.random(40, 60);

					tempSprite.setTarget(xc, yc);

					tempSprite.initRangeAlt(startOffset, endOffset);

					tempSprite.acceleration = 15;
					tempSprite.setRepeats(1);
					tempSprite.setAction(animFrame);

					addMover(tempSprite);
					}

			} else if (skillType == 38) {

				// The target x is 150 to 200 and the locked value xc is 30 to 80, with
				// acceleration 1. updateSkill calls advanceX on these every tick without checking
				// for arrival.
				tempSprite = new Mover();

				Sprite sprite = new Sprite(skillSprite);

				tempSprite.sprite = sprite;

				int xc = ImageLoader.random(30, 80);
				int yc = ImageLoader.random(140, 180);

				int startOffset = ImageLoader.random(150, 200);

				tempSprite.setTarget(startOffset, yc);

				tempSprite.acceleration = 1;

				tempSprite.initRangeLocked(xc, yc);

				tempSprite.setRepeats(1);
				tempSprite.setAction(animFrame);

				addMover(tempSprite);

			} else if (skillType == 43) {

				// xc of 0 to 20 goes to initRangeLocked and the target x is 25 to 200. advanceX
				// runs only until isOnX.
				tempSprite = new Mover();

				Sprite sprite = new Sprite(skillSprite);

				tempSprite.sprite = sprite;

				int xc = ImageLoader.random(0, 20);
				int yc = ImageLoader.random(140, 200);

				int startOffset = ImageLoader.random(25, 200);

				tempSprite.setTarget(startOffset, yc);

				tempSprite.acceleration = 5;

				tempSprite.initRangeLocked(xc, yc);

				tempSprite.setRepeats(1);
				tempSprite.setAction(animFrame);

				addMover(tempSprite);

			} else if (skillType == 11 || skillType == 35) {

				// Same start as Category B but with acceleration 10. On landing they switch to
				// skillParams[2] instead of skillParams[1].
				tempSprite = new Mover();

				Sprite sprite = new Sprite(skillSprite);

				tempSprite.sprite = sprite;

				int xc = ImageLoader.random(20, 230);
				int yc = ImageLoader.random(140, 200);

				tempSprite.acceleration = 10;

				tempSprite.setTarget(xc, yc);

				tempSprite.startAboveTarget();

				tempSprite.setRepeats(1);

				tempSprite.setAction(animFrame);

				addMover(tempSprite);
			}
		}


	}

	/**
	 * Assigns a new empty Vector, so an array taken earlier from getSkills keeps the old entries.
	 * A skillSet outside 0 to 3 changes nothing.
	 */
	public static void clearSkillList(int skillSet) {
		switch (skillSet) {
			case 0: member0Skills      = new Vector(); break;
			case 1: member1Skills      = new Vector(); break;
			case 2: member2Skills      = new Vector(); break;
			case 3: member3Skills      = new Vector(); break;
		}
	}

	/**
	 * Only skill 1 is handled. params must hold at least one entry, the animation frame, and input
	 * returns to state 1 once it ends.
	 */
	public final void performSkill(Graphics2 g,BattleTurn turn,int skill, int params[], int x, int y) {
		switch (skill) {

			case 1: initSprite();
				startAnimation(params[0], 1, x, y);
				updateAll(g);
				// Each call reapplies the frame and position through startAnimation. Only once the
				// animation has ended is effectDone set, and initialized is cleared so the next
				// skill builds a fresh current.
				if (!current.active) {
					initialized = false;
					busy = false;
					turn.effectDone = 1;
				}
				break;
		}
	}

	// Get skill IDs for a given list (0=active, 1=used, 2=pending, 3=reserve)
	public static int[] getSkillIds(int skillSet) {

		// For a skillSet outside 0 to 3 the local empty Vector is used and an empty array is
		// returned. Ids keep the list's order.
		Vector list = new Vector();

		switch (skillSet) {
			case 0: list = member0Skills; break;
			case 1: list = member1Skills; break;
			case 2: list = member2Skills; break;
			case 3: list = member3Skills; break;
		}

		int ids[] = new int[list.size()];

		for (int i = 0; i < list.size(); i++) {
			ids[i] = ((StatBlock)list.elementAt(i)).getSkillId();
		}

		return ids;
	}

	// Get StatBlocks for a given list (0=active, 1=used, 2=pending, 3=reserve)
	public static StatBlock[] getSkills(int skillSet) {
		Vector list = new Vector();

		switch (skillSet) {
			case 0: list = member0Skills; break;
			case 1: list = member1Skills; break;
			case 2: list = member2Skills; break;
			case 3: list = member3Skills; break;
		}

		// copyInto fills a new array, so later additions to the list do not change it, though the
		// StatBlock objects are the same ones.
		StatBlock skills[] = new StatBlock[list.size()];

		list.copyInto(skills);

		return skills;
	}

	private void spawnBurst(int count, int animFrame) {

		// Each burst is placed directly at a random x from 20 to 200 and y from 180 to 200, with
		// no target, and plays animFrame once.
		int xc = 0, yc = 0;

		for (int i = 0; i < count; i++) {
			burstSprite = new Mover();

			Sprite sprite = new Sprite(skillSprite);

			burstSprite.sprite = sprite;

			xc = ImageLoader.random(20, 200);
			yc = ImageLoader.random(180, 200);

			burstSprite.setPosition(xc, yc);

			burstSprite.setRepeats(1);

			burstSprite.setAction(animFrame);

			addBurst(burstSprite);
			}
	}

	public static void startAnimation(int animFrame, int repeats, int x, int y) {

		// Only the first call after busy is cleared resets repeats and sets busy. Later calls each
		// frame just reapply the action and position.
		if (busy != true) {

			current.setRepeats(1);

			busy = true;

		}

		current.setAction(animFrame);

		current.setPosition(x, y);
	}

	public static void updateAll(Graphics2 g) {

		// Advances current one tick and draws it. Callers check current.active right afterward to
		// find out whether the animation has finished.
		current.tickHold();

		current.draw(g);
	}

	public final void playSupportEffect(Graphics2 g, int inputState, BattleScene scene, int xTarget, int yTarget) {

		// Does nothing once initialized is true, so the same current carries across calls until
		// the effect ends below.
		initSprite();

		switch (inputState) {

			case 1: startAnimation(37, 1, xTarget, yTarget);

			updateAll(g);

			// Of the inputState values, only 1 has a case. Frame 37 plays at the target, and the
			// turn bookkeeping below runs only after it ends and only for the listed action codes.
			if (!current.active) {

				initialized = false;

				busy = false;

				// Only these action codes advance the turn here
				if (BattleScene.actionCode == 8 || BattleScene.actionCode == 10 || BattleScene.actionCode == 32 || BattleScene.actionCode == 34) {

					switch (scene.targetMode) {

						// With targetMode 0, only the unit selected by menu.selectedIndex is charged.
						// With targetMode 1, every unit whose state is not 3 is charged with its
						// own entry in healAmounts, so healAmounts needs one entry per unit.
						case 0: ((CharacterData) scene.units.elementAt(scene.menu.selectedIndex)).addHp(scene.healAmount);

						break;

						case 1: for (int i = 0; i < scene.units.size(); i++)
							if (((CharacterData) scene.units.elementAt(i)).getState() != 3)
								((CharacterData) scene.units.elementAt(i)).addHp(scene.healAmounts[i]);

							break;
					}

					// Marking the skill and taking costAmount MP both happen before activeMember
					// advances, so they apply to the member who acted.
					BattleScene.markSkillUsed(HudPainter.activeMember, ItemListScreen.panelRow);

					((CharacterData) scene.units.elementAt(HudPainter.activeMember)).addMp(-scene.costAmount);

					BattleScene.roundIndex++;

					HudPainter.activeMember++;

					// Wraps activeMember to the first unit. For example, with 3 units and
					// activeMember at 2, it becomes 3, which is greater than 2, so it goes back to
					// 0.
					if (HudPainter.activeMember > scene.units.size() - 1) {

					HudPainter.activeMember = 0;

					}

					// Clears the pending action and menu selection, rebuilds the menu and sets
					// Progress.phase to 2 so the next member can choose.
					scene.actionReady = 0;

					scene.menu.selectedIndex = 0;

					scene.skipAnim = false;

					scene.menu.buildMenu();

					Progress.phase = 2;

					scene.menu.setState(0);
				}
			}
			break;
		}

	}

	public final void resetTurn(BattleScene scene) {

		// Callers run this every phase-1 tick, but it does nothing until current's animation has
		// ended. Then it restores phase and index, forces initSprite to build a new current and
		// sets scene.step to 3.
		if (!current.active) {

			phase = 0;

			index = 0;

			initialized = false;

			busy = false;

			scene.step = 3;
		}
	}

	public final void finishTurn(BattleScene scene) {

		// Each finished animation moves index to the next skillParams entry. For example, with
		// three entries the turn ends on the third completion, when index reaches 3.
		if (!current.active) {

			busy = false;

			index++;

			if (index == scene.skillParams.length) {

				scene.step = 3;

				busy = false;

				SkillController.current.active = false;

				index = 0;

				initialized = false;
			}
		}
	}

	public final void abortTurn(BattleScene scene) {

		// Each time current goes inactive, index advances and current is set active again. The
		// third completion makes index 3, which is greater than 2, so the state resets and
		// scene.step becomes 3.
		if (!current.active) {

			index++;

			current.active = true;

			busy = false;

			if (index > 2) {

				index = 0;

				busy = false;

				scene.step = 3;

				initialized = false;
			}
		}
	}

	public final boolean allDone() {

		// Returns true for an empty list as well. This is how updateSkill ends the wave when no
		// movers were spawned.
		for (int i = 0; i < movers.size(); i++) {

			if (((Mover) movers.elementAt(i)).active) {

				return false;

			}
		}

		return true;
	}

	public final void attackTarget(Graphics2 g, BattleScene scene, int xTarget, int yTarget) {

		// When verify19 returns true, this frame does nothing at all.
		if (GameCanvas.verify19()) {

			return;

		}

		if (!busy) {

			// The target is aimed 30 pixels above yTarget. Setup runs once because busy stays true
			// until arrival.
			current.setTarget(xTarget, yTarget - 30);

			current.initHorizontal();

			current.active = true;

			busy = true;
		}

		if (phase == 0) {

			int frame = scene.skillParams[index];

			current.setAction(frame);

			current.setFacingBySide();

			current.sprite.nextFrame();

			current.elapsed++;

			current.updateFastX();

			current.draw(g);

			// Needs skillParams to hold at least two entries, since index moves to the hit frame
			// here.
			if (current.isOnX()) {

				current.elapsed = 0;

				index++;

				phase = 1;

				// busy is cleared just before startAnimation so that it resets repeats and sets
				// busy again. That also stops the setup block from running again.
				busy = false;

				current.setRepeats(1);

				startAnimation(scene.skillParams[index], 1, xTarget, yTarget);
			}

			} else if (phase == 1) {

				updateAll(g);

				current.setFacingBySide();

				resetTurn(scene);

				counter++;

				// The seventh phase-1 tick forces current inactive. Because resetTurn runs before
				// this check, the reset happens on the following tick.
				if (counter > 6) {

					current.active = false;

					counter = 0;
				}
			}

	}

	public final void playCurveEffect(Graphics2 g, BattleScene scene, int xTarget, int yTarget) {

		if (!busy) {

			current.active = true;

			// The target is aimed 10 pixels above yTarget. Code 4 starts from a top corner with
			// acceleration 25, and code 28 starts from the bottom side with acceleration 15.
			current.setTarget(xTarget, yTarget - 10);

			switch (BattleScene.actionCode) {

				case 4: current.acceleration = 25;
				current.initFromTopCorner();
				break;

				case 28: current.acceleration = 15;
				current.initFromBottomSide();
				break;
			}

			busy = true;
		}

		if (phase == 0) {

			int frame = scene.skillParams[index];

			int code = BattleScene.actionCode;

			current.setAction(frame);

			switch (code) {

				case 4: current.elapsed++; current.updateAccelX(); current.updateAccelY(); break;

				case 28: current.elapsed++; current.updateSpring(); current.updateVelocityY(); break;
			}

			current.draw(g);

			// While isBeforeLimit holds, the sprite is held on frame 1 after each draw.
			if (current.isBeforeLimit()) {

				current.sprite.setFrame(1);

			}

			if (current.isAtTarget()) {

				current.elapsed = 0;

				index++;

				phase = 1;

				current.setRepeats(1);

				startAnimation(scene.skillParams[index], 1, xTarget, yTarget);

			}

			} else if (phase == 1) {

				updateAll(g);

				resetTurn(scene);

				// Every phase-1 tick clears the blink flag and plays the scene's hit animation,
				// alongside current's own animation.
				BlinkOverlay.flashing = false;

				scene.playHitAnim(g);

			}

	}

	public final void updateSkill(Graphics2 g, BattleScene scene) {

		int skillType = BattleScene.actionCode;

		// A wave is spawned whenever busy is false. The entries of skillParams read here must
		// exist; for example, code 22 reads skillParams[3], so it needs four.
		if (!busy) {

			int count = 0,param = 0;

			if (skillType == 6 || skillType == 30 || skillType == 42 || skillType == 49) {

				count = ImageLoader.random(2, 4);
				buildSprites(skillType, count, scene.skillParams[0]);
				spawnBurst(ImageLoader.random(1, 1), scene.skillParams[2]);

			} else if (skillType == 18) {

				count = ImageLoader.random(3, 5);
				buildSprites(skillType, count, scene.skillParams[0]);
				spawnBurst(ImageLoader.random(1, 2), scene.skillParams[2]);

			} else if (skillType == 19 ) {

				count = ImageLoader.random(5, 10);
				// The index from random(0, 1) picks which of the first two frames every mover in
				// this wave uses.
				param = ImageLoader.random(0, 1);
				buildSprites(skillType, count, scene.skillParams[param]);
				spawnBurst(ImageLoader.random(1, 2), scene.skillParams[2]);

			}  else if (skillType == 22 ) {

				count = ImageLoader.random(4, 6);
				buildSprites(skillType, count, scene.skillParams[3]);
				int burstCount = ImageLoader.random(2, 3);
				int burstFrame = ImageLoader.random(0, 2);
				spawnBurst(burstCount, scene.skillParams[burstFrame]);

			} else if (skillType == 14 || skillType == 15 || skillType == 2 || skillType == 34 || skillType == 39 || skillType == 47) {

				count = ImageLoader.random(2, 5);
				buildSprites(skillType, count, scene.skillParams[0]);

			} else if (skillType == 27) {
				count = ImageLoader.random(6, 8);
				// The variant picked here is kept in a field because buildSprites and the
				// advanceVariant step of the movement pass both read it later in the same wave.
				variant = ImageLoader.random(1, 2);
				if (variant == 1) {
					buildSprites(skillType, count, scene.skillParams[2]);
				} else {
					buildSprites(skillType, count, scene.skillParams[0]);
				}

			} else if (skillType == 38) {
				count = ImageLoader.random(2, 5);
				buildSprites(skillType, count, scene.skillParams[0]);
				param = ImageLoader.random(1, 2);
				spawnBurst(param, scene.skillParams[1]);

			} else if (skillType == 43) {
				count = ImageLoader.random(4, 6);
				buildSprites(skillType, count, scene.skillParams[0]);
				param = ImageLoader.random(1, 2);
				spawnBurst(param, scene.skillParams[2]);

			} else if (skillType == 11 || skillType == 35) {
				count = ImageLoader.random(5, 8);
				buildSprites(skillType, count, scene.skillParams[0]);

				int burstCount = ImageLoader.random(3, 5);
				spawnBurst(burstCount, scene.skillParams[1]);
			}
			// Stops further spawning until the delay block below clears busy again.
			busy = true;
		}

		// Respawn every fifth tick until the spawn window closes
		if (!finished) {

			// Trace: a wave spawns on tick 1, and delay reaches 5, 10 and 15, clearing busy so
			// waves also spawn on ticks 6, 11 and 16. On tick 17 delay is 16, so the window closes
			// with up to four waves spawned.
			if (delay < 16) {
				delay++;

				if (delay % 5 == 0) {

					busy = false;
				}

				} else {

				delay = 0;
				finished = true;
		}
		}

		// Movement pass: each action code advances its movers, mostly only until they reach their
		// target or axis.
		int code = BattleScene.actionCode;

		if (code == 6 || code == 30 || code == 42 || code == 49) {

			for (int i = 0; i < movers.size(); i++) {

				if (!((Mover) movers.elementAt(i)).isAtTarget()) {

					((Mover) movers.elementAt(i)).advanceLaunch(code);
				}
			}
		} else if (code == 14 || code == 34 || code == 47) {

			for (int i = 0; i < movers.size(); i++) {

				if (!((Mover) movers.elementAt(i)).isOnY()) {

					((Mover) movers.elementAt(i)).advanceY();
				}
			}
		} else if (code == 15 || code == 2 || code == 39) {

			for (int i = 0; i < movers.size(); i++) {
				((Mover) movers.elementAt(i)).tickHold();
			}

		} else if (code == 18) {

			for (int i = 0; i < movers.size(); i++) {
				if (!((Mover) movers.elementAt(i)).isAtTarget()) {

					((Mover) movers.elementAt(i)).sprite.nextFrame();
					((Mover) movers.elementAt(i)).elapsed++;
					((Mover) movers.elementAt(i)).moveAtSpeed();
					((Mover) movers.elementAt(i)).updateFollowY();
				}
			}
		} else if (code == 19 || code == 22  ) {
			for (int i = 0; i < movers.size(); i++) {
				if (!((Mover) movers.elementAt(i)).isAtTarget()) {
					((Mover) movers.elementAt(i)).sprite.nextFrame();
					((Mover) movers.elementAt(i)).elapsed++;
					((Mover) movers.elementAt(i)).updateFixedX();
				}
			}
			tickBursts();
		} else if (code == 27) {
			for (int i = 0; i < movers.size(); i++) {
				if (!((Mover) movers.elementAt(i)).isAtTarget()) {
				((Mover) movers.elementAt(i)).advanceVariant(variant);
				}
			}
		} else if (code == 38) {
			for (int i = 0; i < movers.size(); i++) {
				((Mover) movers.elementAt(i)).advanceX();
				((Mover) movers.elementAt(i)).sprite.nextFrame();
			}
		} else if (code == 43) {
			for (int i = 0; i < movers.size(); i++) {
				if (!((Mover) movers.elementAt(i)).isOnX()) {
					((Mover) movers.elementAt(i)).advanceX();
				}
			}
		} else if (code == 35 || code == 11) {
			for (int i = 0; i < movers.size(); i++) {
				if (!((Mover) movers.elementAt(i)).isOnY()) {
					((Mover) movers.elementAt(i)).advanceY();
				}
			}
			tickBursts();
		}

		// Drawing pass. Where bursts are drawn inside a mover loop, they appear only once some
		// mover has arrived, and once for each arrived mover.
		code = BattleScene.actionCode;

		if (code == 6 || code == 18 || code == 30 || code == 42 || code == 49) {

			for (int i = 0; i < movers.size(); i++) {

				if (((Mover) movers.elementAt(i)).isAtTarget()) {

					drawBursts(g);

				}

				((Mover) movers.elementAt(i)).draw(g);
			}

		} else if (code == 14 || code == 34 || code == 47) {

			for (int i = 0; i < movers.size(); i++) {

				((Mover) movers.elementAt(i)).draw(g);

			}

		} else if (code == 15 || code == 2 || code == 39) {

			for (int i = 0; i < movers.size(); i++) {

				((Mover) movers.elementAt(i)).draw(g);

			}

		} else if (code == 19 || code == 22) {

			for (int i = 0; i < movers.size(); i++) {
				drawBursts(g);
				((Mover) movers.elementAt(i)).draw(g);

			}
		}else if (code == 27) {

			for (int i = 0; i < movers.size(); i++) {
				((Mover) movers.elementAt(i)).draw(g);
			}
		} else if (code == 38) {

			for (int i = 0; i < movers.size(); i++) {
				((Mover) movers.elementAt(i)).draw(g);
			}

		} else if (code == 43) {

			for (int i = 0; i < movers.size(); i++) {
				if (((Mover) movers.elementAt(i)).isOnX()) {
					drawBursts(g);
				}
				((Mover) movers.elementAt(i)).draw(g);

			}

		} else if (code == 11 || code == 35) {
			drawBursts(g);
			for (int i = 0; i < movers.size(); i++) {
				((Mover) movers.elementAt(i)).draw(g);

			}
		}

		// Settling pass: movers that have arrived switch to their impact frame and tick it out, so
		// they can become inactive.
		if (BattleScene.actionCode == 6 || BattleScene.actionCode == 42 || BattleScene.actionCode == 18 || BattleScene.actionCode == 30 || BattleScene.actionCode == 49) {

			for (int i = 0; i < movers.size(); i++) {

				if (((Mover) movers.elementAt(i)).isAtTarget()) {

					((Mover) movers.elementAt(i)).setAction(scene.skillParams[1]);

					((Mover) movers.elementAt(i)).tickHold();

					tickBursts();

				}
			}
		} else if (BattleScene.actionCode == 14 || BattleScene.actionCode == 34 || BattleScene.actionCode == 47) {

			for (int i = 0; i < movers.size(); i++) {

				if (((Mover) movers.elementAt(i)).isOnY()) {

					((Mover) movers.elementAt(i)).setAction(scene.skillParams[1]);

					((Mover) movers.elementAt(i)).tickHold();

				}
			}
		} else if (BattleScene.actionCode == 15 || BattleScene.actionCode == 2 || BattleScene.actionCode == 39) {

			// A stationary mover that is inactive but still shows skillParams[0] has finished its
			// first animation. It is switched to skillParams[1], so each one plays two animations
			// in turn.
			for (int i = 0; i < movers.size(); i++) {

				if (!((Mover) movers.elementAt(i)).active) {

					Mover mover = (Mover) movers.elementAt(i);

						if (mover.sprite.getAction() == scene.skillParams[0]) {

							((Mover) movers.elementAt(i)).setAction(scene.skillParams[1]);

							((Mover) movers.elementAt(i)).setRepeats(1);
					}
				}
			}
		} else if (BattleScene.actionCode == 19 || BattleScene.actionCode == 22 ) {

			for (int i = 0; i < movers.size(); i++) {

				if (((Mover) movers.elementAt(i)).isOnX()) {

					((Mover) movers.elementAt(i)).tickHold();

				}
			}
		} else if (BattleScene.actionCode == 27) {

			for (int i = 0; i < movers.size(); i++) {

				if (((Mover) movers.elementAt(i)).isAtTarget()) {

					((Mover) movers.elementAt(i)).setAction(scene.skillParams[1]);

					((Mover) movers.elementAt(i)).tickHold();

				}
			}

		} else if (BattleScene.actionCode == 38) {

			for (int i = 0; i < movers.size(); i++) {
					((Mover) movers.elementAt(i)).tickHold();
			}

		} else if (BattleScene.actionCode == 43) {

			for (int i = 0; i < movers.size(); i++) {

				if (((Mover) movers.elementAt(i)).isOnX()) {

					((Mover) movers.elementAt(i)).setAction(scene.skillParams[1]);

					((Mover) movers.elementAt(i)).tickHold();
					tickBursts();

				}
			}

		} else if (BattleScene.actionCode == 11 || BattleScene.actionCode == 35) {

			for (int i = 0; i < movers.size(); i++) {

					if (((Mover) movers.elementAt(i)).isOnY()) {

						((Mover) movers.elementAt(i)).setAction(scene.skillParams[2]);

						((Mover) movers.elementAt(i)).tickHold();

					}
				}
			}


		// The wave ends when no mover is active. targetMode is set to 1, and finished is cleared
		// so the next skill opens a new spawn window.
		if (allDone()) {

			scene.step = 4;

			busy = false;

			scene.targetMode = 1;

			finished = false;

			bursts.removeAllElements();

			movers.removeAllElements();
		}

	}

	public final void chargeSkill(Graphics2 g, BattleScene scene, int xTarget, int yTarget) {

		if (!busy) {

			// current starts above the target with acceleration 30 and drops with advanceY until
			// isOnY.
			current.setTarget(xTarget, yTarget);

			current.startAboveTarget();

			current.active = true;

			current.acceleration = 30;

			busy = true;
		}

		if (phase == 0) {

			int frame = scene.skillParams[index];

			current.setAction(frame);

			current.advanceY();

			current.draw(g);

			if (current.isOnY()) {

				current.elapsed = 0;

				index++;

				phase = 1;

				busy = false;

				current.setRepeats(1);

				startAnimation(scene.skillParams[index], 1, xTarget, yTarget);
			}

		} else if (phase == 1) {

			// Code 16 plays one hit animation and then ends. Code 37 waits for that animation to
			// end, then plays a third skillParams entry in phase 2, so it needs three entries.
			switch (BattleScene.actionCode ) {

				case 16: updateAll(g);

				resetTurn(scene);

				break;

				case 37: updateAll(g);

				if (!current.active) {

					index++;

					current.setRepeats(1);

					busy = false;

					current.elapsed = 0;

					startAnimation(scene.skillParams[index], 1, xTarget, yTarget);

					phase = 2;
				}

				break;
			}

		} else if (phase == 2) {

			updateAll(g);

			resetTurn(scene);
		}

	}

	public final void playSideFlightEffect(Graphics2 g, BattleScene scene, int xTarget, int yTarget) {

		if (!busy) {

			current.setTarget(xTarget, yTarget);

			current.active = true;

			// acceleration starts at 1 and each phase-0 tick adds 1, so on the nth tick of flight
			// it is n + 1.
			current.acceleration = 1;

			switch (BattleScene.actionCode ) {

				// Code 41 sets mode 1 before initFromSide. mode is set back to 0 on arrival so it
				// does not carry over to the next effect.
				case 41:
				current.mode = 1;
				break;
			}

			current.initFromSide();

			busy = true;
		}

		if (phase == 0) {

			current.acceleration++;

			int frame = scene.skillParams[index];

			int code = BattleScene.actionCode;

			current.setAction(frame);

			current.setFacing(code);

			current.elapsed++;

			current.updateX();

			current.updateY();

			current.draw(g);

			// Once isPastLimit holds, the sprite is held on frame 1 after drawing.
			if (current.isPastLimit()) {

				current.sprite.setFrame(1);
			}

			if (current.isAtTarget()) {

				current.elapsed = 0;

				index++;

				phase = 1;

				current.mode = 0;

				busy = false;

				current.setRepeats(1);

				startAnimation(scene.skillParams[index], 1, xTarget, yTarget);
			}

		} else if (phase == 1) {

			updateAll(g);

			resetTurn(scene);

		}

	}

	public final void initSprite() {

		// Builds current only the first time. It builds again only after resetTurn, finishTurn,
		// performSkill or playSupportEffect clears initialized.
		if (!initialized) {

			current = new Mover();

			Sprite sprite = new Sprite(skillSprite);

			current.sprite = sprite;

			initialized = true;

		}
	}

	/**
	 * The entries are copied into a new pending list, so member3Skills itself is left unchanged.
	 * Whatever member2Skills held before is dropped.
	 */
	public static void copyMember3SkillsTo2() {

		StatBlock skills[] = new StatBlock[member3Skills.size()];

		member3Skills.copyInto(skills);

		// A new Vector is assigned rather than clearing the old one, so any reference to the
		// previous member2Skills keeps its contents. The StatBlock objects are shared between both
		// lists.
		member2Skills = new Vector();

		for (int i = 0; i < skills.length; i++) {

			member2Skills.addElement(skills[i]);

		}

	}

	/**
	 * This replaces member1Skills with a copy of member2Skills; the old contents of member1Skills are
	 * lost.
	 */
	public static void copyMember2SkillsTo1() {

		StatBlock skills[] = new StatBlock[member2Skills.size()];

		member2Skills.copyInto(skills);

		// Assigns a new Vector as well, so a reference to the old member1Skills is not affected.
		// The StatBlocks stay shared with member2Skills.
		member1Skills = new Vector();

		for (int i = 0; i < skills.length; i++) {

			member1Skills.addElement(skills[i]);

		}

	}

}
