/*
 * Runs a turn-based battle one frame at a time. processStep moves the step field through target
 * selection, the attack announcement, effect playback in dispatchAction and dispatchSkill, damage
 * draining in showDamage and damageEnemy, target resolution, defeat notices and the status phase,
 * and advanceRound then passes the turn to the next party member. prepareAttack has to fill roll,
 * critRate, hit scores and damage before step 2 is drawn. Notices share the static
 * HudPainter.waitTicker, which each caller advances once per frame until it reports complete.
 * Separate entry points handle escape, item use, support skills and the victory sequence in
 * runVictory, which pays rewards, levels units and rolls drops.
 */
package battle;

import KGame.GameView;
import java.util.Vector;
import app.game.GameCanvas;
import app.game.GameWorld;
import app.storage.DbLoader;
import app.ui.ItemListScreen;

/**
 * Holds all per-battle state as instance fields, plus several statics shared with the menu and HUD
 * code. Its methods are called once per frame and keep their progress in fields such as step,
 * stateIndex, healPhase and battleStage, so each call does one frame of work and returns. units
 * holds the party as CharacterData and slots holds the attack targets as Actor, and the two are
 * indexed separately.
 */
public final class BattleScene {
    /**
     * Scratch remainders for damageEnemy. For 1234 they hold 234, 34 and 4, and only the smallest
     * remainder of each tier feeds the cut-off test. They carry nothing between calls.
     */
    private int tierValue;
    private int tierValue2;
    private int tierValue3;
    /**
     * Party members as CharacterData. HudPainter.activeMember indexes the acting unit,
     * menu.selectedIndex the item and support target, and confusionTarget the victim of a confused
     * hit. Its size bounds roundIndex and the activeMember wrap.
     */
    Vector units;
    /**
     * Evasion of each slot, captured by prepareAttack for all-target actions. showDamage compares
     * each hitScores entry against it, so an evasion change after the snapshot does not affect
     * this action.
     */
    private int[] evasionSnapshot;
    /**
     * Copied from the acting unit in prepareAttack. A roll at or below it takes the special
     * branch: computeDamage doubles attack, announceAttack picks notice 19 and pickCursorSprite
     * picks critSprite.
     */
    private int critRate;
    /**
     * 0 until tryEscape latches GameWorld.escapeFlag into escapeMode. It is set back to 0 when the
     * escape succeeds or is refused, so the next attempt latches again.
     */
    private int initFlag;
    private boolean statusDamagePending;
    /**
     * Evasion of the single selected slot, set in prepareAttack. playHitAnim lands the hit only
     * when hitScore is at least this value.
     */
    private int threshold;
    /**
     * Current phase of processStep, 0 to 8. resetAction returns it to 0, and announceAttack,
     * dispatchSkill, showDamage, showDefeated and runStatusPhase move it forward.
     */
    public int step;
    /**
     * Reward totals, summed in runVictory stage 1 and zeroed again by finishBattle.
     */
    private int totalExp;
    private int totalGold;
    private int skillPhysicalPercent;
    /**
     * 0 until step 0 has placed the cursor for a new action. It becomes 1 once the arrow sprite
     * and the starting selection are set, and resetAction, closeItemMenu and finishItemUse clear
     * it.
     */
    public int subStep;
    /**
     * 0 acts on slot selectedIndex and 1 acts on every slot. Most phases branch on it to choose
     * between single fields and per-slot arrays, such as damageAmount against perSlotDamage.
     */
    public int targetMode;
    /**
     * Set once the attack cursor animation has played, so later calls to announceAttack only
     * redraw the message.
     */
    private boolean attackDone;
    private int pendingDamage;
    private boolean targetChosen;
    private int confusionRoll;
    /**
     * Sub-state of step 1. 0 decides and aims a confused hit, 1 waits for its animation, 2 shows
     * the damage, 3 applies it, 4 reports downed units, and 5 hands over to the normal attack
     * announcement.
     */
    private int stateIndex;
    /**
     * MP cost of the current skill. During the action it is only compared against MP.
     * resetAfterAction subtracts it and zeroes it when the turn ends.
     */
    public int costAmount;
    /**
     * Random value from prepareAttack, compared with critRate. computeDamage sets it to 110 when
     * single-target attack damage falls to 0.
     */
    private int roll;
    private boolean finishedAnim;
    private int animStep;
    /**
     * Static reward switches read in runVictory stage 1. When one is set, each slot's gold or
     * experience is shifted left by one, so 15 becomes 30.
     */
    public static boolean doubleExp;
    public static boolean doubleGold;
    private String propAmount;
    private boolean propLoaded;
    private String propKind;
    /**
     * Targets paid out in runVictory stage 1. It is read as an array separate from the slots
     * Vector, and entries in state 5 give nothing.
     */
    Actor[] slotArray;
    private int[] perSlotDamage;
    private int damageAmount;
    /**
     * Current targets as Actor objects. Indices into it come from selectedIndex, loop counters and
     * SkillController.index, and tryEscape empties it.
     */
    public Vector slots;
    public static KGame.Sprite arrowSprite;
    public static KGame.Sprite deathSprite;
    /**
     * Stage of runVictory, 0 to 7. Each stage advances across frames, and finishBattle resets it
     * to 0.
     */
    private int battleStage;
    public static KGame.Sprite hitSprite;
    public static KGame.Sprite critSprite;
    /**
     * Ten vertical offsets for floating numbers and miss marks, indexed by popupStep and animStep.
     * Each frame reads the next entry, and both indices stop at length - 1, where the display
     * waits for the ticker.
     */
    private int[] popupOffsets = {5, 8, 11, 13, 16, 12, 7, 9, 5, 5};
    private boolean popupFinished = false;
    /**
     * Index into popupOffsets, shared by the confused-hit display and showDamage. Each of them
     * resets it to 0 and clears popupFinished when its display ends, so they must not run in the
     * same frame.
     */
    private int popupStep;
    public int[] skillParams;
    /**
     * Supplies skillCode to prepareAttack. It is released when the battle ends through
     * finishBattle, tryEscape or the fightEndState 2 path.
     */
    Progress turnManager;
    private int aimX;
    private int aimY;
    private int dropRoll;
    private boolean dropRolled;
    private String dropName;
    private int useFlag;
    /**
     * State of runStatusPhase. 0 checks weakness and poison, 1 applies the damage, 2 reports
     * downed units, and 3 resets and moves to step 8.
     */
    private int healPhase;
    /**
     * Gate for the level-up notices in runVictory stage 3. It is set by applyLevelUps once every
     * unit is flagged levelingDone.
     */
    private static boolean levelUpsDone;
    /**
     * When set, step 1 shows notice 62 with the acting unit and the selected slot. It then marks
     * that slot ready and ends the turn instead of attacking.
     */
    public static boolean confirming;
    private int skillMagicPercent;
    private Mover cursor;
    BattleMenu menu;
    /**
     * Number of party members that have acted this round. advanceRound and finishItemUse increase
     * it, and escape, the escape refusal and victory reset it to 0.
     */
    public static int roundIndex;
    private boolean hasNewSkills;
    private int healPercent;
    PageCache itemList;
    private int targetFull;
    private int confusionTarget;
    private int confusionDamage;
    public static int actionCode;
    private int effectId;
    private int readySkillCount;
    private int[] thresholds;
    private String[] labels;
    public boolean skipAnim;
    private int[] skillProgress;
    SkillController effects;
    private boolean eventFired;
    /**
     * 0 is a plain attack and 1 is a skill. Mode 1 turns on the MP check in announceAttack, the
     * skill percentages in computeDamage, the status effect in resolveTarget and the MP charge in
     * resetAfterAction.
     */
    public int mode;
    public int[] healAmounts;
    public int healAmount;
    /**
     * 0 until performSupportSkill has loaded cost, effect and heal amounts, then 1 so that later
     * frames only draw. showMessage clears it.
     */
    public int actionReady;
    private int pendingAmount;
    private int effectRoll;
    private int skillEffect;
    /**
     * Status effect code from the skill database. computeDamage sets it in mode 1, and
     * resolveTarget tries it on each slot that was hit.
     */
    private int pendingEffect;
    private int waitState;
    String skillKind;
    private int[] hitScores;
    private int hitScore;
    private int escapeMode;
    public int selectedIndex;
    /**
     * resolveTarget clears per-hit state, rolls status effects and moves to step 6 only while this
     * is 0.
     */
    public int statusTick;

    /**
     * Only the cursor and the slots Vector are created here. units, menu, effects, turnManager,
     * itemList and slotArray start null and have to be assigned before the frame methods use them.
     */
    public BattleScene() {
        this.propLoaded = false;
        this.cursor = new Mover();
        this.slots = new Vector();
    }

    /**
     * Runs the current action's effect on each frame of step 2. A plain attack (mode 0) has no
     * effect to play and goes to step 3. A single-target skill plays on selectedIndex. An
     * all-target skill plays once, anchored on slot 0, for the listed action codes, and once per
     * slot for all other codes.
     */
    private void dispatchAction(KGame.Graphics2 graphics) {
        switch (mode) {
            case 0:
                step = 3;
                return;
            case 1:
                switch (targetMode) {
                    case 0:
                        dispatchSkill(graphics, selectedIndex);
                        return;
                    case 1:
                        switch (actionCode) {
                            case 2:
                            case 6:
                            case 10:
                            case 11:
                            case 14:
                            case 15:
                            case 18:
                            case 19:
                            case 27:
                            case 30:
                            case 34:
                            case 35:
                            case 38:
                            case 39:
                            case 42:
                            case 43:
                            case 47:
                            case 49:
                                // These action codes play a single shared effect, so the actors
                                // are frozen in their hit state and the effect is anchored on
                                // slot 0 instead of being repeated per slot.
                                BlinkOverlay.animating = true;
                                Actor.stageMode = 1;
                                Actor.paused = true;
                                setAllHit();
                                // With exactly two slots, the next jitter offset is added to every
                                // slot's x on each frame this runs, and jitterIndex wraps to 0
                                // after the last entry. resetAction sets jitterIndex back to 0, so
                                // the next shared effect starts from the first offset.
                                if (slots.size() == 2) {
                                    Actor.jitterX = Actor.jitterOffsets[Actor.jitterIndex];
                                    Actor.jitterIndex++;
                                    if (Actor.jitterIndex > Actor.jitterOffsets.length - 1) {
                                        Actor.jitterIndex = 0;
                                    }
                                    for (int i = 0; i < slots.size(); i++) {
                                        ((Actor) slots.elementAt(i)).x += Actor.jitterX;
                                    }
                                    dispatchSkill(graphics, 0);
                                    return;
                                }
                                dispatchSkill(graphics, 0);
                                return;
                            default:
                                // Each slot gets its own dispatchSkill call in the same frame, so
                                // effects that spawn something per call, such as effect 9, create
                                // one mover pair per slot.
                                for (int i = 0; i < slots.size(); i++) {
                                    dispatchSkill(graphics, i);
                                }
                                return;
                        }
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Ends the current unit's turn. It charges the skill cost, clears per-action state and
     * advances HudPainter.activeMember, which wraps to 0 after the last unit. With 3 units,
     * counter 2 becomes 0.
     */
    public final void advanceRound() {
        roundIndex++;
        // The menu is rebuilt only while roundIndex is still inside the unit list. Once every unit
        // has acted, Progress.state is left for other code to move on.
        if (roundIndex < units.size()) {
            Progress.phase = 2;
            menu.setState(0);
            menu.buildMenu();
        }
        // resetAfterAction must run before resetAction, because it reads mode and actionCode to
        // decide whether to deduct MP, and resetAction zeroes both.
        resetAfterAction();
        resetAction();
        HudPainter.activeMember++;
        if (HudPainter.activeMember > units.size() - 1) {
            HudPainter.activeMember = 0;
        }
    }

    /**
     * Frame dispatcher for the turn. Step 0 is target selection, 1 is the attack sequence (a
     * confused unit may hit an ally), 2 plays the action, 3 waits for the hit animation, 4 shows
     * damage, 5 resolves targets, 6 reports defeated slots, 7 runs item and status effects, and 8
     * ends the round.
     */
    public final void processStep(KGame.Graphics2 graphics) {
        switch (step) {
            case 0:
                // The first frame of a new selection sets the arrow sprite and starts on the last
                // slot. Once every unit has acted (roundIndex reaches units.size()), this setup is
                // skipped and subStep stays 0, so nothing is drawn.
                if (subStep == 0 && roundIndex < units.size()) {
                    cursor.sprite = arrowSprite;
                    selectedIndex = slots.size() - 1;
                    subStep = 1;
                }
                if (subStep == 1) {
                    switch (targetMode) {
                        case 0:
                            // The selection is clamped to a valid slot on every frame, because
                            // input can move it past either end. With 2 slots, 5 becomes 1 and -1
                            // becomes 0. At least one slot is needed, since the clamped index is
                            // used directly.
                            if (selectedIndex > slots.size() - 1) {
                                selectedIndex = slots.size() - 1;
                            }
                            if (selectedIndex < 0) {
                                selectedIndex = 0;
                            }
                            // aimX is the sprite's horizontal center and aimY lies a third of the
                            // sprite height above posY; announceAttack keeps both for the attack
                            // cursor. The selection arrow sits a full sprite height plus 10 above.
                            // posX 100, width 40, posY 200 and height 60 give aimX 120, aimY 180
                            // and arrow y 130.
                            aimX = ((Actor) slots.elementAt(selectedIndex)).getPosX() + (((Actor) slots.elementAt(selectedIndex)).getSpriteWidth() / 2);
                            aimY = ((Actor) slots.elementAt(selectedIndex)).getPosY() - (((Actor) slots.elementAt(selectedIndex)).getSpriteHeight() / 3);
                            cursor.setPosition(aimX, (((Actor) slots.elementAt(selectedIndex)).getPosY() - ((Actor) slots.elementAt(selectedIndex)).getSpriteHeight()) - 10);
                            cursor.active = true;
                            cursor.draw(graphics);
                            drawLabel(graphics, 0, selectedIndex);
                            return;
                        case 1:
                            // Every slot gets an arrow and a label. Labels are listed in reverse,
                            // so with 3 slots rows 0, 1 and 2 show slots 2, 1 and 0. aimX is left
                            // at the last slot's value.
                            for (int i = 0; i < slots.size(); i++) {
                                aimX = ((Actor) slots.elementAt(i)).getPosX() + (((Actor) slots.elementAt(i)).getSpriteWidth() / 2);
                                cursor.setPosition(aimX, (((Actor) slots.elementAt(i)).getPosY() - ((Actor) slots.elementAt(i)).getSpriteHeight()) - 10);
                                cursor.active = true;
                                cursor.draw(graphics);
                                drawLabel(graphics, i, (slots.size() - 1) - i);
                            }
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 1:
                // A pending confirmation takes priority over the attack sequence. Once the menu
                // reports ready, the selected slot is marked ready and the turn moves on.
                if (confirming) {
                    // The shared waitTicker is advanced once per frame toward target 4. The notice
                    // is redrawn every frame until the ticker reports complete, and only then does
                    // the turn end.
                    HudPainter.waitTicker.advance();
                    HudPainter.waitTicker.setTarget(4);
                    if (HudPainter.waitTicker.isComplete()) {
                        ((Actor) slots.elementAt(selectedIndex)).markReady(true);
                        confirming = false;
                        advanceRound();
                        return;
                    }
                    HudPainter.messageKind = 62;
                    HudPainter.drawPairMessage(graphics, ((CharacterData) units.elementAt(HudPainter.activeMember)).getName(), ((Actor) slots.elementAt(selectedIndex)).getLabel(), 0);
                    return;
                }
                switch (stateIndex) {
                    case 0:
                        // A confused hit is attempted only when the acting unit has a nonzero confusion
                        // value, there is another unit to hit, and action 49 is not in play.
                        // Otherwise the flow goes straight to stateIndex 5, the normal attack.
                        if (((CharacterData) units.elementAt(HudPainter.activeMember)).getConfusion() != 0 && units.size() > 1 && actionCode != 49) {
                            if (!targetChosen) {
                                // Both rolls happen on one frame per turn, guarded by
                                // targetChosen. A confusionRoll of 1 to 3 lets the confused hit go
                                // ahead.
                                confusionRoll = KGame.ImageLoader.random(1, 10);
                                confusionTarget = KGame.ImageLoader.random(0, units.size() - 1);
                                // Avoids self-targeting by stepping to the next unit, wrapping to
                                // 0. With 3 units and activeMember 2, a roll of 2 becomes 0.
                                if (confusionTarget == HudPainter.activeMember) {
                                    confusionTarget++;
                                    if (confusionTarget > units.size() - 1) {
                                        confusionTarget = 0;
                                    }
                                }
                                // Confused-hit damage is the attacker's attack minus the target's defense,
                                // floored at 0. Attack 12 against defense 15 gives 0, not -3.
                                confusionDamage = ((CharacterData) units.elementAt(HudPainter.activeMember)).getAttack() - ((CharacterData) units.elementAt(confusionTarget)).getDefense();
                                if (confusionDamage <= 0) {
                                    confusionDamage = 0;
                                }
                                pickCursorSprite();
                                // targetChosen keeps the rolls to a single frame. resetAction
                                // clears it when the turn ends.
                                targetChosen = true;
                                return;
                            } else if (((CharacterData) units.elementAt(confusionTarget)).getState() == 3 || confusionRoll > 3) {
                                // A target that is already down (state 3) or a confusionRoll above
                                // 3 cancels the confused hit, and the unit attacks normally
                                // instead.
                                stateIndex = 5;
                                return;
                            } else if (roll > critRate) {
                                HudPainter.messageKind = 1;
                            } else {
                                HudPainter.messageKind = 19;
                            }
                            HudPainter.drawBattleMessage(graphics, ((CharacterData) units.elementAt(HudPainter.activeMember)).getName(), 0);
                            // The cursor animation plays over the target, offset by 13 on both
                            // axes. When it finishes, cursor.active drops and stateIndex 1 starts
                            // the target's hit animation.
                            cursor.tickHold();
                            cursor.setPosition(((CharacterData) units.elementAt(confusionTarget)).getPosX() + 13, ((CharacterData) units.elementAt(confusionTarget)).getPosY() + 13);
                            cursor.draw(graphics);
                            if (!cursor.active) {
                                stateIndex = 1;
                                return;
                            }
                            return;
                        }
                        stateIndex = 5;
                        return;
                    // The target is held in state 2 on every frame until
                    // CharacterData.animationDone is set, then put back to state 1. The hit is
                    // counted only after the animation has finished.
                    case 1:
                        ((CharacterData) units.elementAt(confusionTarget)).setState(2);
                        if (CharacterData.animationDone) {
                            ((CharacterData) units.elementAt(HudPainter.activeMember)).recordConfusedHit(1);
                            // On the second landed hit the attacker's confusion and its hit
                            // count are cleared.
                            if (((CharacterData) units.elementAt(HudPainter.activeMember)).getConfusedHits() == 2) {
                                ((CharacterData) units.elementAt(HudPainter.activeMember)).setConfusion(0);
                                ((CharacterData) units.elementAt(HudPainter.activeMember)).resetConfusedHits(0);
                            }
                            ((CharacterData) units.elementAt(confusionTarget)).setState(1);
                            stateIndex = 2;
                            return;
                        }
                        return;
                    case 2:
                        if (confusionDamage <= 0) {
                            confusionDamage = 0;
                        }
                        // The message is raised by one font height while the damage number shows,
                        // and it is restored to defaultY when the display ends.
                        HudPainter.messageY = HudPainter.defaultY - GameWorld.fontHeight;
                        HudPainter.messageKind = 23;
                        HudPainter.drawBattleMessage(graphics, ((CharacterData) units.elementAt(HudPainter.activeMember)).getName(), confusionDamage);
                        // The damage number floats upward by one popupOffsets entry per frame.
                        // popupStep must stay below popupOffsets.length, which the check that
                        // follows ensures by stopping at length - 1.
                        HudPainter.drawNumber(graphics, HudPainter.gbloodImage, "-" + String.valueOf(confusionDamage), ((CharacterData) units.elementAt(confusionTarget)).getPosX(), (((CharacterData) units.elementAt(confusionTarget)).getPosY() + 13) - this.popupOffsets[this.popupStep], 11, 14);
                        if (!this.popupFinished) {
                            this.popupStep++;
                        }
                        // At the last offset, the number holds until the menu counter reports
                        // ready. popupStep and popupFinished are then reset so the next damage
                        // display starts from the bottom again.
                        if (this.popupStep == this.popupOffsets.length - 1) {
                            this.popupFinished = true;
                            HudPainter.waitTicker.advance();
                            HudPainter.waitTicker.setTarget(2);
                            if (HudPainter.waitTicker.isComplete()) {
                                stateIndex = 3;
                                HudPainter.messageY = HudPainter.defaultY;
                                this.popupStep = 0;
                                this.popupFinished = false;
                                return;
                            }
                            return;
                        }
                        return;
                    case 3:
                        // animationDone is cleared before HP is applied so the next confused hit waits
                        // for a fresh animation.
                        CharacterData.animationDone = false;
                        if (confusionDamage <= 0) {
                            confusionDamage = 0;
                        }
                        // reduceHp puts the target into state 3 when it has no HP left, and
                        // stateIndex 4 then reports it.
                        reduceHp(confusionTarget, confusionDamage);
                        stateIndex = 4;
                        return;
                    case 4:
                        // When some unit is down (state 3) and not faintShown, a notice is shown for
                        // each such unit, and each confirmation marks that unit ready and ends the
                        // round.
                        if (hasUnitWaiting()) {
                            for (int i = 0; i < units.size(); i++) {
                                if (((CharacterData) units.elementAt(i)).getState() == 3 && !((CharacterData) units.elementAt(i)).isFaintShown()) {
                                    HudPainter.messageKind = 27;
                                    HudPainter.waitTicker.advance();
                                    HudPainter.waitTicker.setTarget(4);
                                    if (!HudPainter.waitTicker.isComplete()) {
                                        HudPainter.drawBattleMessage(graphics, ((CharacterData) units.elementAt(i)).getName(), 0);
                                    } else {
                                        ((CharacterData) units.elementAt(i)).setFaintShown(true);
                                        advanceRound();
                                    }
                                }
                            }
                            return;
                        }
                        advanceRound();
                        return;
                    case 5:
                        announceAttack(graphics);
                        return;
                    default:
                        return;
                }
            case 2:
                announceAttack(graphics);
                // announceAttack runs before dispatchAction so the attack or skill message stays on
                // screen while the effect plays.
                dispatchAction(graphics);
                return;
            case 3:
                // Step 3 keeps the message on screen while the targets react. A single target gets
                // the hit or miss animation through playHitAnim, and all targets are put into the
                // hit state. Actor.cycleDone, which dispatchSkill sets at the end of effects 1 and
                // 12, moves on to step 4 and clears SkillController.ready for the next effect.
                announceAttack(graphics);
                switch (targetMode) {
                    case 0:
                        playHitAnim(graphics);
                        break;
                    case 1:
                        setAllHit();
                        break;
                }
                if (Actor.cycleDone) {
                    step = 4;
                    SkillController.ready = false;
                    return;
                }
                return;
            case 4:
                // For an all-target action on three slots, the announcement is not drawn and
                // messageY moves up one font height, while showDamage offsets one line per slot.
                if (targetMode == 1 && slots.size() == 3) {
                    HudPainter.messageY = HudPainter.defaultY - GameWorld.fontHeight;
                } else {
                    announceAttack(graphics);
                }
                showDamage(graphics);
                return;
            case 5:
                runTargetAction();
                return;
            case 6:
                showDefeated(graphics);
                return;
            case 7:
                runStatusPhase(graphics);
                return;
            case 8:
                advanceRound();
                return;
            default:
                return;
        }
    }

    /**
     * Draws the attack or skill announcement. Mode 0 shows a hit or dodge notice depending on roll
     * against critRate and moves to step 2 once the cursor animation ends. Mode 1 checks MP
     * first.
     */
    private void announceAttack(KGame.Graphics2 graphics) {
        switch (mode) {
            case 0:
                // Both branches draw the same acting name. Only the notice kind differs: 1 when
                // the roll is above critRate, 19 otherwise.
                if (roll > critRate) {
                    HudPainter.messageKind = 1;
                    HudPainter.drawBattleMessage(graphics, ((CharacterData) units.elementAt(HudPainter.activeMember)).getName(), 0);
                } else {
                    HudPainter.messageKind = 19;
                    HudPainter.drawBattleMessage(graphics, ((CharacterData) units.elementAt(HudPainter.activeMember)).getName(), 0);
                }
                // announceAttack is called again in steps 2, 3 and 4. Once attackDone is set,
                // those calls only redraw the message and the cursor does not replay. resetAction
                // and the MP-failure path clear it.
                if (!attackDone) {
                    cursor.tickHold();
                    switch (targetMode) {
                        case 0:
                            cursor.setPosition(aimX, aimY);
                            cursor.draw(graphics);
                            break;
                        case 1:
                            // In all-target mode aimX and aimY are recomputed for each slot and
                            // end up holding the last slot's values.
                            for (int i = 0; i < slots.size(); i++) {
                                aimX = ((Actor) slots.elementAt(i)).getPosX() + (((Actor) slots.elementAt(i)).getSpriteWidth() / 2);
                                aimY = ((Actor) slots.elementAt(i)).getPosY() - (((Actor) slots.elementAt(i)).getSpriteHeight() / 3);
                                cursor.setPosition(aimX, aimY);
                                cursor.draw(graphics);
                            }
                            break;
                    }
                    if (!cursor.active) {
                        step = 2;
                        attackDone = true;
                    }
                }
                return;
            case 1:
                // With enough MP, the skill name is announced, and eventFired ensures step is
                // set to 2 only on the first frame. Action 49 uses a fixed name instead of
                // menu.selectedLabel.
                if (((CharacterData) units.elementAt(HudPainter.activeMember)).getMp() >= costAmount) {
                    HudPainter.messageKind = 9;
                    if (actionCode != 49) {
                        // The message is the acting unit's name, a fixed text and the menu's
                        // selected label, built with a StringBuffer and drawn with value 0.
                        HudPainter.drawBattleMessage(graphics, new StringBuffer().append(((CharacterData) units.elementAt(HudPainter.activeMember)).getName()).append("\u4f7f\u7528\u4e86").append(menu.selectedLabel).toString(), 0);
                    } else {
                        HudPainter.drawBattleMessage(graphics, new StringBuffer().append(((CharacterData) units.elementAt(HudPainter.activeMember)).getName()).append("\u4f7f\u7528\u4e86\u9a71\u9b42\u95ea").toString(), 0);
                    }
                    // announceAttack runs again in later steps. Without eventFired, each of those
                    // calls would put step back to 2 and the action would never reach damage.
                    // resetAction and the MP-failure path clear it.
                    if (!eventFired) {
                        step = 2;
                        eventFired = true;
                        return;
                    }
                    return;
                }
                // Without enough MP, a notice is shown and, once it is confirmed, the whole
                // action is cancelled back to the command menu without charging anything.
                HudPainter.messageKind = 10;
                HudPainter.waitTicker.advance();
                HudPainter.waitTicker.setTarget(4);
                if (!HudPainter.waitTicker.isComplete()) {
                    HudPainter.drawBattleMessage(graphics, ((CharacterData) units.elementAt(HudPainter.activeMember)).getName(), 0);
                    return;
                }
                // The same unit chooses again, because roundIndex and HudPainter.activeMember are
                // left unchanged. costAmount is cleared, so resetAfterAction has nothing to
                // charge.
                step = 0;
                eventFired = false;
                attackDone = false;
                subStep = 0;
                mode = 0;
                targetMode = 0;
                actionCode = 0;
                costAmount = 0;
                skipAnim = false;
                Progress.phase = 2;
                menu.setState(0);
                menu.buildMenu();
                return;
            default:
                return;
        }
    }

    /**
     * True when at least one unit is in state 3 and not faintShown.
     */
    private boolean hasUnitWaiting() {
        for (int i = 0; i < units.size(); i++) {
            if (((CharacterData) units.elementAt(i)).getState() == 3 && !((CharacterData) units.elementAt(i)).isFaintShown()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Escape handling. escapeChoice is latched into escapeMode once per attempt through initFlag,
     * so later changes to GameWorld.escapeChoice during the prompt are ignored.
     */
    public final void tryEscape(KGame.Graphics2 graphics) {
        if (initFlag == 0) {
            // An escapeFlag other than 0 or 1 leaves escapeMode at its previous value.
            if (GameWorld.escapeFlag == 0) {
                escapeMode = 0;
            } else if (GameWorld.escapeFlag == 1) {
                escapeMode = 1;
            }
            initFlag = 1;
        }
        if (escapeMode == 0) {
            // Escaping costs one tenth of the acting unit's base MP, using integer division. A
            // base MP of 95 costs 9, and a base MP below 10 costs nothing.
            int cost = ((CharacterData) units.elementAt(HudPainter.activeMember)).getBaseMp() / 10;
            if (((CharacterData) units.elementAt(HudPainter.activeMember)).getMp() >= cost) {
                HudPainter.messageKind = 13;
                HudPainter.waitTicker.advance();
                HudPainter.waitTicker.setTarget(4);
                // After the notice's 4 ticks the cost is paid and the battle is taken down.
                // Per-action state is reset, slots are emptied, roundIndex and initFlag are
                // cleared, fightEndState 1 moves to 2, the previous music is restored and the view
                // returns to the map.
                if (HudPainter.waitTicker.isComplete()) {
                    ((CharacterData) units.elementAt(HudPainter.activeMember)).addMp(-cost);
                    resetAction();
                    Progress.phase = 0;
                    slots.removeAllElements();
                    roundIndex = 0;
                    initFlag = 0;
                    if (GameWorld.fightEndState == 1) {
                        GameWorld.fightEndState = 2;
                    }
                    GameWorld.playMusic(GameWorld.previousMusic);
                    KGame.GameView.setState(GameWorld.MIDLET_STATE_MAP);
                    GameWorld.map.controllable = true;
                    turnManager.release();
                    // the script that started the fight (main.logo) waits for its end, as after a win
                    GameWorld.currentScript.setActive(true);
                    return;
                }
                HudPainter.drawBattleMessage(graphics, ((CharacterData) units.elementAt(HudPainter.activeMember)).getName(), 0);
            } else {
                HudPainter.messageKind = 10;
                HudPainter.waitTicker.advance();
                HudPainter.waitTicker.setTarget(4);
                if (!HudPainter.waitTicker.isComplete()) {
                    HudPainter.drawBattleMessage(graphics, ((CharacterData) units.elementAt(HudPainter.activeMember)).getName(), 0);
                    return;
                }
                // When MP is too low, the confirmed notice switches to escapeMode 1, and the
                // next frames take the unconditional path below.
                escapeMode = 1;
            }
            return;
        }
        // escapeMode 1 shows notice 14 for 4 ticks on the shared ticker before the refusal below
        // takes effect.
        HudPainter.waitTicker.advance();
        HudPainter.waitTicker.setTarget(4);
        if (!HudPainter.waitTicker.isComplete()) {
            HudPainter.messageKind = 14;
            HudPainter.drawBattleMessage(graphics, ((CharacterData) units.elementAt(HudPainter.activeMember)).getName(), 0);
            return;
        }
        // The escape is refused: the enemies take their turn (phase 4) and nothing is charged.
        resetAction();
        Progress.phase = 4;
        roundIndex = 0;
        initFlag = 0;
    }

    /**
     * Level-up pass. Units below the experience needed for their level are flagged levelingDone.
     * Units that reached it level up through levelUp, gated by tier: always below level 20, only
     * when the second tier is open for 20 to 39, and only when
     * CharacterData.isLevel40Unlocked() holds from 40.
     */
    public final void applyLevelUps() {
        for (int i = 0; i < units.size(); i++) {
            int exp = ((CharacterData) units.elementAt(i)).getExperience();
            // experience required for the next level
            int expNeeded = ((((CharacterData) units.elementAt(i)).getLevel() - 1) * (((CharacterData) units.elementAt(i)).getLevel() - 1)
                    + (5 * ((CharacterData) units.elementAt(i)).getLevel())) << 1;
            // Required experience is ((L - 1)^2 + 5L) shifted left by one. Level 1 needs (0 + 5) *
            // 2 = 10, and level 5 needs (16 + 25) * 2 = 82. The comparison uses total stored
            // experience, which levelUp reduces by the amount needed.
            if (exp < expNeeded) {
                ((CharacterData) units.elementAt(i)).setLevelingDone(true);
                boolean allLevelingDone = true;
                for (int j = 0; j < units.size(); j++) {
                    if (!((CharacterData) units.elementAt(j)).isLevelingDone()) {
                        allLevelingDone = false;
                        break;
                    }
                }
                // levelUpsDone becomes true only when every unit is levelingDone. It is static and
                // never cleared here, so once set it stays set for later battles.
                if (allLevelingDone) {
                    levelUpsDone = true;
                }
            } else if (((CharacterData) units.elementAt(i)).getState() != 3) {
                // This branch is reached only by units not in state 3. A downed unit with enough
                // experience is not flagged levelingDone, which keeps allLevelingDone false unless
                // an earlier pass flagged it. levelUp raises one level per call, so surplus
                // experience is handled by the next call on a later frame.
                if (((CharacterData) units.elementAt(i)).getLevel() < 20) {
                    levelUp(i, exp, expNeeded);
                } else if (((CharacterData) units.elementAt(i)).getLevel() >= 20 && ((CharacterData) units.elementAt(i)).getLevel() < 40) {
                    if (CharacterData.isLevel20Unlocked()) {
                        levelUp(i, exp, expNeeded);
                    }
                } else if (((CharacterData) units.elementAt(i)).getLevel() >= 40 && CharacterData.isLevel40Unlocked()) {
                    levelUp(i, exp, expNeeded);
                }
            }
        }
    }

    /**
     * Sums equipment values of types 2 to 6 for a party member in the given column. useItem
     * uses it with 7 and 8 for the defense and magic defense boosts.
     */
    private static int calcDefense(int partyIndex, int column) {
        return BattleTurn.lookupEquipValue(partyIndex, 2, column) + BattleTurn.lookupEquipValue(partyIndex, 3, column) + BattleTurn.lookupEquipValue(partyIndex, 4, column) + BattleTurn.lookupEquipValue(partyIndex, 5, column) + BattleTurn.lookupEquipValue(partyIndex, 6, column);
    }

    /**
     * Runs a support skill for the acting unit. The first frame (actionReady 0) loads cost, effect
     * and heal amounts and resets the effect controller. Every later frame checks MP and the
     * target's state and draws the effect and message. Failed cases go through showMessage, which
     * returns to the command menu without spending the turn.
     */
    public final void performSupportSkill(KGame.Graphics2 graphics, int index) {
        if (this.actionReady == 0) {
            // Cost and percent come from the skill at ItemListScreen.panelRow, while the effect is
            // loaded from the index argument.
            this.costAmount = getSkillCost(HudPainter.activeMember, ItemListScreen.panelRow);
            loadSkillEffect(index);
            this.healPercent = getSkillPercent(HudPainter.activeMember, ItemListScreen.panelRow);
            switch (targetMode) {
                case 0:
                    // A single-target heal is a percentage of the chosen member's max HP. Max
                    // HP 240 at 25 percent gives 60, using integer division.
                    this.healAmount = ((CharacterData) units.elementAt(menu.selectedIndex)).getMaxHp() * this.healPercent / 100;
                    break;
                case 1:
                    // Each party member gets an amount at the same percent. Max HP 300 and 120 at
                    // 25 percent give 75 and 30.
                    this.healAmounts = new int[units.size()];
                    for (int i = 0; i < this.healAmounts.length; i++) {
                        int maxHp = ((CharacterData) units.elementAt(i)).getMaxHp();
                        this.healAmounts[i] = (maxHp * this.healPercent) / 100;
                    }
                    break;
            }
            resetEffects();
            this.actionReady = 1;
        }
        // MP is checked on every frame but is not deducted here. The deduction happens in
        // resetAfterAction when the round advances.
        if (((CharacterData) units.elementAt(HudPainter.activeMember)).getMp() >= this.costAmount) {
            switch (targetMode) {
                case 0:
                    if (((CharacterData) units.elementAt(menu.selectedIndex)).getState() != 3) {
                        // A target already at full HP gets notice 11 instead of the effect,
                        // and a downed target gets notice 8.
                        if (((CharacterData) units.elementAt(menu.selectedIndex)).getHp() < ((CharacterData) units.elementAt(menu.selectedIndex)).getMaxHp()) {
                            HudPainter.messageKind = 30;
                            HudPainter.drawBattleMessage(graphics, ((CharacterData) units.elementAt(menu.selectedIndex)).getName(), this.healAmount);
                            this.effects.playSupportEffect(graphics, this.effectId, this, ((CharacterData) units.elementAt(menu.selectedIndex)).getPosX() + 13, ((CharacterData) units.elementAt(menu.selectedIndex)).getPosY() + 13);
                            return;
                        }
                        showMessage(graphics, 11, ((CharacterData) units.elementAt(menu.selectedIndex)).getName());
                        return;
                    }
                    showMessage(graphics, 8, ((CharacterData) units.elementAt(HudPainter.activeMember)).getName());
                    return;
                case 1:
                    // The party-wide effect plays only when GameCanvas.anyInjured() holds. It is
                    // drawn on every member not in state 3.
                    if (GameCanvas.anyInjured()) {
                        for (int i = 0; i < units.size(); i++) {
                            if (((CharacterData) units.elementAt(i)).getState() != 3) {
                                this.effects.playSupportEffect(graphics, 1, this, ((CharacterData) units.elementAt(i)).getPosX() + 13, ((CharacterData) units.elementAt(i)).getPosY() + 13);
                                HudPainter.messageKind = 48;
                                // The message carries the selected label and healPercent, not an
                                // HP amount, and it is redrawn once for each member not in state
                                // 3.
                                HudPainter.drawPairMessage(graphics, null, menu.selectedLabel, this.healPercent);
                            }
                        }
                        return;
                    }
                    showMessage(graphics, 11, "所有队友");
                    return;
                default:
                    return;
            }
        } else {
            // MP below costAmount gives notice 10 and, once confirmed, a return to the command
            // menu.
            showMessage(graphics, 10, ((CharacterData) units.elementAt(HudPainter.activeMember)).getName());
        }
    }

    /**
     * Clears confusion and the temporary defense and magic defense buffs. It does nothing once the
     * game is over.
     */
    public final void clearBuffs(int unitIndex) {
        if (GameCanvas.verify19()) {
            return;
        }
        ((CharacterData) units.elementAt(unitIndex)).setConfusion(0);
        ((CharacterData) units.elementAt(unitIndex)).setDefenseBuff(0);
        ((CharacterData) units.elementAt(unitIndex)).setMagicDefenseBuff(0);
    }

    /**
     * End-of-turn status phase for the acting unit. Weakness and poison each set a pending amount of 5
     * percent of max HP. Poison is checked second, so its notice wins when both are set. Max
     * HP 200 gives 10.
     */
    private void runStatusPhase(KGame.Graphics2 graphics) {
        switch (healPhase) {
            case 0:
                if (((CharacterData) units.elementAt(HudPainter.activeMember)).getWeakness() != 0) {
                    HudPainter.messageKind = 25;
                    this.pendingAmount = (((CharacterData) units.elementAt(HudPainter.activeMember)).getMaxHp() * 5) / 100;
                    this.statusDamagePending = true;
                }
                if (((CharacterData) units.elementAt(HudPainter.activeMember)).getPoison() != 0) {
                    HudPainter.messageKind = 24;
                    this.pendingAmount = (((CharacterData) units.elementAt(HudPainter.activeMember)).getMaxHp() * 5) / 100;
                    this.statusDamagePending = true;
                }
                // With weakness or poison set, the notice shows pendingAmount for 4 ticks before
                // phase 1 applies it. With neither, phase 3 ends the status phase at once.
                if (this.statusDamagePending) {
                    HudPainter.waitTicker.advance();
                    HudPainter.waitTicker.setTarget(4);
                    if (!HudPainter.waitTicker.isComplete()) {
                        HudPainter.drawBattleMessage(graphics, ((CharacterData) units.elementAt(HudPainter.activeMember)).getName(), this.pendingAmount);
                        return;
                    }
                    this.statusDamagePending = false;
                    this.healPhase = 1;
                    return;
                }
                this.healPhase = 3;
                return;
            case 1:
                reduceHp(HudPainter.activeMember, this.pendingAmount);
                this.healPhase = 2;
                return;
            case 2:
                // Phase 2 reports downed units with notice 27 and moves to phase 3 once the ticker
                // completes. With no unit waiting, it moves on directly.
                if (hasUnitWaiting()) {
                    for (int i = 0; i < units.size(); i++) {
                        if (((CharacterData) units.elementAt(i)).getState() == 3 && !HudPainter.waitTicker.isComplete()) {
                            HudPainter.messageKind = 27;
                            HudPainter.waitTicker.advance();
                            HudPainter.waitTicker.setTarget(4);
                            if (!HudPainter.waitTicker.isComplete()) {
                                HudPainter.drawBattleMessage(graphics, ((CharacterData) units.elementAt(i)).getName(), 0);
                            } else {
                                this.healPhase = 3;
                            }
                        }
                    }
                    return;
                }
                this.healPhase = 3;
                return;
            case 3:
                // Phase 3 clears the phase state for the next turn, and step 8 makes processStep
                // call advanceRound.
                this.healPhase = 0;
                this.statusDamagePending = false;
                step = 8;
                return;
            default:
                return;
        }
    }

    /**
     * Applies one level's worth of stat growth: it raises the level, records
     * experience, and rescales stats by (level - 1) tenths over their base. For example, base 50
     * at level 6 gives 50 + 50*5/10 = 75.
     */
    public final void levelUp(int unitIndex, int exp, int needed) {
        ((CharacterData) units.elementAt(unitIndex)).gainLevel(1);
        // Skills for the unit's job are granted at each level. Surplus experience carries over:
        // 100 experience against 82 needed leaves 18.
        GameWorld.grantSkills(unitIndex, ((CharacterData) units.elementAt(unitIndex)).getJob());
        ((CharacterData) units.elementAt(unitIndex)).setExperience(exp - needed);
        // Every tenth level also raises critRate.
        if (((CharacterData) units.elementAt(unitIndex)).getLevel() % 10 == 0) {
            ((CharacterData) units.elementAt(unitIndex)).raiseCritRate(1);
        }
        // Stats are recomputed from base values rather than raised from current values, so growth
        // depends only on the new level. At level 1 every growth term is 0.
        int levelsGained = ((CharacterData) units.elementAt(unitIndex)).getLevel() - 1;
        ((CharacterData) units.elementAt(unitIndex)).setAttack(((CharacterData) units.elementAt(unitIndex)).getBaseAttack() + ((((CharacterData) units.elementAt(unitIndex)).getBaseAttack() * levelsGained) / 10));
        ((CharacterData) units.elementAt(unitIndex)).setDodge(((CharacterData) units.elementAt(unitIndex)).getBaseDodge() + ((((CharacterData) units.elementAt(unitIndex)).getBaseDodge() * levelsGained) / 10));
        ((CharacterData) units.elementAt(unitIndex)).setMagicDodge(((CharacterData) units.elementAt(unitIndex)).getAccuracy() + ((((CharacterData) units.elementAt(unitIndex)).getAccuracy() * levelsGained) / 10));
        // HP and max HP are both set to base plus 30 per level gained, which also refills HP. Base
        // 100 at level 6 gives 250.
        int baseHp = ((CharacterData) units.elementAt(unitIndex)).getBaseHp();
        int baseMp = ((CharacterData) units.elementAt(unitIndex)).getBaseMp();
        ((CharacterData) units.elementAt(unitIndex)).setHp((30 * levelsGained) + baseHp);
        ((CharacterData) units.elementAt(unitIndex)).setMaxHp((30 * levelsGained) + baseHp);
        // Characters 194 and 196 gain 50 MP per level instead of 20 and also grow magic attack.
        // These are the same ids that use magic damage in computeDamage.
        if (((CharacterData) units.elementAt(unitIndex)).getJob() != 194 && ((CharacterData) units.elementAt(unitIndex)).getJob() != 196) {
            ((CharacterData) units.elementAt(unitIndex)).setMp((20 * levelsGained) + baseMp);
            ((CharacterData) units.elementAt(unitIndex)).setMaxMp((20 * levelsGained) + baseMp);
        } else {
            ((CharacterData) units.elementAt(unitIndex)).setMp((50 * levelsGained) + baseMp);
            ((CharacterData) units.elementAt(unitIndex)).setMaxMp((50 * levelsGained) + baseMp);
            ((CharacterData) units.elementAt(unitIndex)).setMagicAttack(((CharacterData) units.elementAt(unitIndex)).getBaseMagicAttack() + (((CharacterData) units.elementAt(unitIndex)).getBaseMagicAttack() * levelsGained) / 10);
        }
        // Defense and unbuffedDefense are both rebuilt from baseDefense, magicDefense and
        // unbuffedMagicDefense from baseMagicDefense.
        int baseDefense = ((CharacterData) units.elementAt(unitIndex)).getBaseDefense();
        int baseMagicDefense = ((CharacterData) units.elementAt(unitIndex)).getBaseMagicDefense();
        ((CharacterData) units.elementAt(unitIndex)).setDefense(baseDefense + ((baseDefense * levelsGained) / 10));
        ((CharacterData) units.elementAt(unitIndex)).setUnbuffedDefense(baseDefense + ((baseDefense * levelsGained) / 10));
        ((CharacterData) units.elementAt(unitIndex)).setMagicDefense(baseMagicDefense + ((baseMagicDefense * levelsGained) / 10));
        ((CharacterData) units.elementAt(unitIndex)).setUnbuffedMagicDefense(baseMagicDefense + ((baseMagicDefense * levelsGained) / 10));
    }

    /**
     * True only when every unit is at exactly level 50, and also true for an empty party.
     * runVictory uses it to skip the experience display and level-up handling.
     */
    private boolean allMaxLevel() {
        for (int i = 0; i < units.size(); i++) {
            if (((CharacterData) units.elementAt(i)).getLevel() != 50) {
                return false;
            }
        }
        return true;
    }

    /**
     * State 2 is the hit state used while effects play. showDamage sets state 1 again.
     */
    public final void setAllHit() {
        for (int i = 0; i < slots.size(); i++) {
            ((Actor) slots.elementAt(i)).setState(2);
        }
    }

    /**
     * Shows a notice for 4 ticks, then drops the action and reopens the command menu. step, mode
     * and roundIndex are left alone, so the same unit acts again.
     */
    private void showMessage(KGame.Graphics2 graphics, int noticeId, String unitName) {
        HudPainter.messageKind = noticeId;
        HudPainter.waitTicker.advance();
        HudPainter.waitTicker.setTarget(4);
        if (!HudPainter.waitTicker.isComplete()) {
            HudPainter.drawBattleMessage(graphics, unitName, 0);
            return;
        }
        menu.selectedIndex = 0;
        actionReady = 0;
        skipAnim = false;
        menu.buildMenu();
        Progress.phase = 2;
        menu.setState(0);
    }

    /**
     * Draws a miss for one slot: the notice (one line per slot in all-target mode), the miss mark
     * rising on popupOffsets, and the missed flag that stops damageEnemy from taking HP. animStep
     * stops at length - 1. In single-target mode the round ends after the ticker reaches 2; in
     * all-target mode showDamage ends the step.
     */
    private void showMiss(KGame.Graphics2 graphics, int slotIndex) {
        HudPainter.messageKind = 3;
        if (targetMode == 1) {
            HudPainter.messageOffset = slotIndex * GameWorld.fontHeight;
        }
        HudPainter.drawBattleMessage(graphics, ((Actor) slots.elementAt(slotIndex)).getLabel(), 0);
        if (animStep < popupOffsets.length) {
            HudPainter.drawMiss(graphics, ((Actor) slots.elementAt(slotIndex)).getPosX() + ((Actor) slots.elementAt(slotIndex)).getSpriteWidth() / 4,
                    ((Actor) slots.elementAt(slotIndex)).getPosY() - popupOffsets[animStep] - Actor.shiftY);
        }
        if (!finishedAnim) {
            animStep++;
        }
        ((Actor) slots.elementAt(slotIndex)).setMissed(true);
        if (animStep == popupOffsets.length - 1) {
            finishedAnim = true;
            HudPainter.waitTicker.advance();
            HudPainter.waitTicker.setTarget(2);
            if (HudPainter.waitTicker.isComplete() && targetMode == 0) {
                advanceRound();
            }
        }
    }

    /**
     * Clears per-action state after a turn, escape or cancel. costAmount is not cleared here;
     * resetAfterAction handles it and has to run first. The missed flag on every slot is cleared
     * so the next damage applies normally.
     */
    private void resetAction() {
        skipAnim = false;
        step = 0;
        eventFired = false;
        subStep = 0;
        attackDone = false;
        animStep = 0;
        finishedAnim = false;
        for (int i = 0; i < slots.size(); i++) {
            ((Actor) slots.elementAt(i)).setMissed(false);
        }
        mode = 0;
        targetMode = 0;
        actionCode = 0;
        turnManager.skillCode = 0;
        stateIndex = 0;
        targetChosen = false;
        Actor.jitterIndex = 0;
    }

    private void runTargetAction() {
        switch (targetMode) {
            case 0:
                resolveTarget(selectedIndex);
                return;
            case 1:
                for (int i = 0; i < slots.size(); i++) {
                    resolveTarget(i);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Step 6 draws one notice per slot in state 6 and returns without advancing while any such
     * slot remains. Once none is left, step 7 starts the status phase.
     */
    private void showDefeated(KGame.Graphics2 graphics) {
        boolean hasDefeated = false;
        for (int i = 0; i < slots.size(); i++) {
            if (((Actor) slots.elementAt(i)).getState() == 6) {
                hasDefeated = true;
                break;
            }
        }
        if (hasDefeated) {
            int shown = 0;
            HudPainter.messageY = HudPainter.defaultY;
            for (int i = 0; i < slots.size(); i++) {
                if (((Actor) slots.elementAt(i)).getState() == 6) {
                    HudPainter.messageKind = 16;
                    HudPainter.drawBattleMessage(graphics, ((Actor) slots.elementAt(i)).getLabel(), 0);
                    shown++;
                    // Each line moves down 15 pixels and the position wraps to defaultY after
                    // three lines, so a fourth defeated slot draws over the first.
                    HudPainter.messageY += 15;
                    if (shown > 2) {
                        HudPainter.messageY = HudPainter.defaultY;
                        shown = 0;
                    }
                }
            }
            return;
        }
        HudPainter.messageY = HudPainter.defaultY;
        step = 7;
    }

    /**
     * Dead slots switch to the defend sprite in stage 6. Live ones, only when statusTick is 0,
     * have per-hit flags cleared and may receive the skill's status effect.
     */
    public final void resolveTarget(int slotIndex) {
        // A slot without HP gets the death sprite and state 6, which showDefeated then reports.
        if (!((Actor) slots.elementAt(slotIndex)).hasHp()) {
            ((Actor) slots.elementAt(slotIndex)).setSprite(deathSprite);
            ((Actor) slots.elementAt(slotIndex)).startSprite(0);
            ((Actor) slots.elementAt(slotIndex)).setState(6);
        } else if (statusTick == 0) {
            ((Actor) slots.elementAt(slotIndex)).finished = false;
            ((Actor) slots.elementAt(slotIndex)).resetTicks(0);
            ((Actor) slots.elementAt(slotIndex)).resetDamageDrained(0);
            // a skill may leave a status effect on the target (1 in 10)
            if (mode == 1 && pendingEffect != 0) {
                effectRoll = KGame.ImageLoader.random(1, 10);
                // The effect applies only on an effect roll of 1 against a slot that was not
                // missed. Codes 1 and 4 need neither poison nor weakness present, code 2 needs no
                // paralysis or confusion, code 3 sets confusion unconditionally, and code 5 sets
                // curse only on a poisoned slot. Code 6 replaces pendingEffect with a new random
                // code for the following slots and applies nothing now.
                if (effectRoll == 1 && !((Actor) slots.elementAt(slotIndex)).isMissed()) {
                    switch (pendingEffect) {
                        case 1:
                            if (((Actor) slots.elementAt(slotIndex)).getPoison() == 0 && ((Actor) slots.elementAt(slotIndex)).getWeakness() == 0) {
                                ((Actor) slots.elementAt(slotIndex)).setPoison(pendingEffect);
                            }
                            break;
                        case 2:
                            if (((Actor) slots.elementAt(slotIndex)).getParalysis() == 0 && ((Actor) slots.elementAt(slotIndex)).getConfusion() == 0) {
                                ((Actor) slots.elementAt(slotIndex)).setParalysis(pendingEffect);
                            }
                            break;
                        case 3:
                            ((Actor) slots.elementAt(slotIndex)).setConfusion(pendingEffect);
                            break;
                        case 4:
                            if (((Actor) slots.elementAt(slotIndex)).getPoison() == 0 && ((Actor) slots.elementAt(slotIndex)).getWeakness() == 0) {
                                ((Actor) slots.elementAt(slotIndex)).setWeakness(pendingEffect);
                            }
                            break;
                        case 5:
                            if (((Actor) slots.elementAt(slotIndex)).getPoison() != 0) {
                                ((Actor) slots.elementAt(slotIndex)).setCurse(pendingEffect);
                            }
                            break;
                        case 6:
                            pendingEffect = KGame.ImageLoader.random(1, 4);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Step 6 is reached only when statusTick is 0. In all-target mode every call sets it,
        // which changes nothing after the first.
        if (statusTick == 0) {
            step = 6;
        }
    }

    /**
     * Applies one frame's share of damage, so large numbers drain over several frames. A fixed
     * chunk is taken per tier (100, 50, 80, 10 or 1) until the chunks taken reach the amount minus
     * its last digit; then the rest is taken once. The running total (reset by resolveTarget) stops
     * the drain at the amount. For 1234: twelve chunks of 100, then 34.
     */
    public final void damageEnemy(int slotIndex, int amount) {
        // Once the drained total reaches the amount, later frames take 0 HP, so calling this on
        // every frame of showDamage does no harm after the drain ends.
        if (((Actor) slots.elementAt(slotIndex)).getDamageDrained() >= amount) {
            pendingDamage = 0;
        } else if (amount >= 1000) {
            // 1000 and up drains 100 at a time. The final step's tick makes the tick count 1,
            // which marks the slot finished. resolveTarget resets the count and the total for the
            // next hit.
            tierValue = amount % 1000;
            tierValue2 = tierValue % 100;
            tierValue3 = tierValue2 % 10;
            if (((Actor) slots.elementAt(slotIndex)).getDamageDrained() > amount - tierValue3 - 100) {
                ((Actor) slots.elementAt(slotIndex)).tick(1);
                pendingDamage = amount - ((Actor) slots.elementAt(slotIndex)).getDamageDrained();
                ((Actor) slots.elementAt(slotIndex)).addDamageDrained(pendingDamage);
                if (((Actor) slots.elementAt(slotIndex)).getTickCount() == 1) {
                    ((Actor) slots.elementAt(slotIndex)).finished = true;
                }
            } else {
                ((Actor) slots.elementAt(slotIndex)).addDamageDrained(100);
                pendingDamage = 100;
            }
        } else if (amount >= 500 && amount < 1000) {
            // 500 to 999 drains 50 at a time. For 730 the cut-off is 730 - 0 - 50 = 680, so chunks
            // run until 700 is drained, then the final 30 is taken.
            tierValue = amount % 100;
            tierValue2 = tierValue % 10;
            if (((Actor) slots.elementAt(slotIndex)).getDamageDrained() > amount - tierValue2 - 50) {
                ((Actor) slots.elementAt(slotIndex)).tick(1);
                pendingDamage = amount - ((Actor) slots.elementAt(slotIndex)).getDamageDrained();
                ((Actor) slots.elementAt(slotIndex)).addDamageDrained(pendingDamage);
                if (((Actor) slots.elementAt(slotIndex)).getTickCount() == 1) {
                    ((Actor) slots.elementAt(slotIndex)).finished = true;
                }
            } else {
                pendingDamage = 50;
                ((Actor) slots.elementAt(slotIndex)).addDamageDrained(50);
            }
        } else if (amount >= 100 && amount < 500) {
            // 100 to 499 drains 80 at a time. For 250 the cut-off is 250 - 0 - 80 = 170, so 80, 80
            // and 80 reach 240, then the final 10 is taken.
            tierValue = amount % 100;
            tierValue2 = tierValue % 10;
            if (((Actor) slots.elementAt(slotIndex)).getDamageDrained() > amount - tierValue2 - 80) {
                ((Actor) slots.elementAt(slotIndex)).tick(1);
                pendingDamage = amount - ((Actor) slots.elementAt(slotIndex)).getDamageDrained();
                ((Actor) slots.elementAt(slotIndex)).addDamageDrained(pendingDamage);
                if (((Actor) slots.elementAt(slotIndex)).getTickCount() == 1) {
                    ((Actor) slots.elementAt(slotIndex)).finished = true;
                }
            } else {
                pendingDamage = 80;
                ((Actor) slots.elementAt(slotIndex)).addDamageDrained(80);
            }
        } else if (amount >= 10 && amount < 100) {
            // 10 to 99 drains 10 at a time and tests with >= rather than >. For 47, four chunks
            // reach 40 and the final step takes 7. For 40, the final step takes 0.
            tierValue = amount % 10;
            tierValue2 = tierValue;
            if (((Actor) slots.elementAt(slotIndex)).getDamageDrained() >= amount - tierValue2) {
                ((Actor) slots.elementAt(slotIndex)).tick(1);
                pendingDamage = tierValue2;
                ((Actor) slots.elementAt(slotIndex)).addDamageDrained(pendingDamage);
                if (((Actor) slots.elementAt(slotIndex)).getTickCount() == 1) {
                    ((Actor) slots.elementAt(slotIndex)).finished = true;
                }
            } else {
                ((Actor) slots.elementAt(slotIndex)).addDamageDrained(10);
                pendingDamage = 10;
            }
        } else if (amount < 10 && amount > 0) {
            // Below 10, one point drains per frame, so 3 takes three frames. finished is set when
            // the total equals the amount.
            tierValue = amount;
            ((Actor) slots.elementAt(slotIndex)).addDamageDrained(1);
            pendingDamage = 1;
            if (((Actor) slots.elementAt(slotIndex)).getDamageDrained() == tierValue) {
                ((Actor) slots.elementAt(slotIndex)).finished = true;
            }
        } else if (amount == 0) {
            pendingDamage = 0;
        }
        // Missed slots still run the tier bookkeeping but lose no HP.
        if (!((Actor) slots.elementAt(slotIndex)).isMissed()) {
            ((Actor) slots.elementAt(slotIndex)).addHp(-pendingDamage);
        }
    }

    /**
     * Runs one frame of step 4. It clears the freeze and offsets left by the effect, empties the
     * effect lists, drains this frame's damage and draws the rising number. damageEnemy runs on
     * every frame, so the HP drain and the number's rise happen together. At the last offset the
     * ticker runs to 1, then step 5 resolves targets.
     */
    private void showDamage(KGame.Graphics2 graphics) {
        BlinkOverlay.animating = false;
        Actor.stageMode = 0;
        Actor.paused = false;
        Actor.cycleDone = false;
        if (slots.size() != 0) {
            for (int i = 0; i < slots.size(); i++) {
                ((Actor) slots.elementAt(i)).yOffset = 0;
            }
        }
        for (int i = 0; i < effects.movers.size(); i++) {
            effects.movers.removeElement(effects.movers.elementAt(i));
        }
        for (int i = 0; i < effects.bursts.size(); i++) {
            effects.bursts.removeElement(effects.bursts.elementAt(i));
        }
        // popupStep advances before drawing, so the first frame of a display draws offset index 1.
        if (!popupFinished) {
            popupStep++;
        }
        HudPainter.messageKind = 2;
        switch (targetMode) {
            case 0:
                ((Actor) slots.elementAt(selectedIndex)).setState(1);
                damageEnemy(selectedIndex, damageAmount);
                HudPainter.drawNumber(graphics, HudPainter.gbloodImage, "-" + String.valueOf(damageAmount),
                        aimX - ((Actor) slots.elementAt(selectedIndex)).getSpriteWidth() / 2 + Actor.shiftY, aimY - popupOffsets[popupStep], 11, 14);
                HudPainter.drawBattleMessage(graphics, ((Actor) slots.elementAt(selectedIndex)).getLabel(), damageAmount);
                break;
            case 1:
                for (int i = 0; i < slots.size(); i++) {
                    ((Actor) slots.elementAt(i)).setState(1);
                    // A slot misses when its hit score is below its evasion snapshot. A score of 3
                    // against evasion 5 misses and shows no number.
                    if (hitScores[i] < evasionSnapshot[i]) {
                        showMiss(graphics, i);
                    } else {
                        damageEnemy(i, perSlotDamage[i]);
                        aimX = ((Actor) slots.elementAt(i)).getPosX();
                        aimY = ((Actor) slots.elementAt(i)).getPosY() - ((Actor) slots.elementAt(i)).getSpriteHeight() / 3;
                        HudPainter.drawNumber(graphics, HudPainter.gbloodImage, "-" + String.valueOf(perSlotDamage[i]), aimX + Actor.shiftY,
                                aimY - popupOffsets[popupStep], 11, 14);
                        HudPainter.drawBattleMessage(graphics, ((Actor) slots.elementAt(i)).getLabel(), perSlotDamage[i]);
                        HudPainter.messageOffset = i * GameWorld.fontHeight;
                    }
                }
                break;
            default:
                break;
        }
        if (popupStep == popupOffsets.length - 1) {
            popupFinished = true;
            HudPainter.waitTicker.advance();
            HudPainter.waitTicker.setTarget(1);
            if (HudPainter.waitTicker.isComplete()) {
                step = 5;
                popupStep = 0;
                popupFinished = false;
            }
        }
    }

    /**
     * Runs the victory and battle-exit sequence, once per frame, and returns at once while
     * GameCanvas.verify19() holds. With fightEndState 0 it walks battleStage 0 to 7: victory
     * notice, reward totals, gains display and payout, level-ups, skill level-ups, new-skill
     * notices, drop roll and finishBattle. With 1 it finishes at once, and with 2 it returns to
     * the map without rewards.
     */
    public final void runVictory(KGame.Graphics2 graphics) {
        if (GameCanvas.verify19()) {
            return;
        }
        actionCode = 0;
        if (GameWorld.fightEndState == 0) {
            switch (battleStage) {
                case 0:
                    // Stage 0 shows victory notice 38 for 4 ticks.
                    HudPainter.waitTicker.advance();
                    HudPainter.waitTicker.setTarget(4);
                    if (!HudPainter.waitTicker.isComplete()) {
                        HudPainter.messageKind = 38;
                        HudPainter.drawBattleMessage(graphics, null, 0);
                        break;
                    }
                    battleStage = 1;
                    return;
                case 1:
                    for (int i = 0; i < slotArray.length; i++) {
                        // Slots in stage 5 give nothing. doubleGold doubles gold and
                        // doubleExp doubles experience through the shift by one.
                        if (slotArray[i].getState() != 5) {
                            if (doubleGold) {
                                totalGold += slotArray[i].getGold() << 1;
                            } else {
                                totalGold += slotArray[i].getGold();
                            }
                            if (doubleExp) {
                                totalExp += slotArray[i].getExp() << 1;
                            } else {
                                totalExp += slotArray[i].getExp();
                            }
                        }
                    }
                    // countReadySkill(1) is called once for each skill whose proficiency has
                    // reached its next threshold. The count read back decides whether stage 4
                    // announces skill level-ups.
                    for (int i = 0; i < units.size(); i++) {
                        skillProgress = getSkillProgress(i);
                        thresholds = getSkillThresholds(i);
                        for (int j = 0; j < skillProgress.length; j++) {
                            if (skillProgress[j] >= thresholds[j]) {
                                StatBlock.countReadySkill(1);
                            }
                        }
                    }
                    readySkillCount = StatBlock.getReadySkillCount();
                    battleStage = 2;
                    return;
                case 2:
                    HudPainter.waitTicker.advance();
                    HudPainter.waitTicker.setTarget(4);
                    // While the ticker runs, gains are drawn with showGain once for each unit that
                    // passes its tier gate and once more after the loop, all skipped when every
                    // unit is level 50. Notice 61 shows the gold.
                    if (!HudPainter.waitTicker.isComplete()) {
                        if (!allMaxLevel()) {
                            for (int i = 0; i < units.size(); i++) {
                                if (((CharacterData) units.elementAt(i)).getLevel() < 20) {
                                    HudPainter.showGain(graphics, totalExp);
                                } else if (((CharacterData) units.elementAt(i)).getLevel() >= 20 && ((CharacterData) units.elementAt(i)).getLevel() < 40) {
                                    if (CharacterData.isLevel20Unlocked()) {
                                        HudPainter.showGain(graphics, totalExp);
                                    }
                                } else if (((CharacterData) units.elementAt(i)).getLevel() >= 40 && CharacterData.isLevel40Unlocked()) {
                                    HudPainter.showGain(graphics, totalExp);
                                }
                            }
                            HudPainter.showGain(graphics, totalExp);
                        }
                        HudPainter.messageKind = 61;
                        HudPainter.drawBattleMessage(graphics, null, totalGold);
                        break;
                    }
                    // Experience goes only to units that are not in state 3 and below level 50,
                    // using the same tier gates as applyLevelUps.
                    for (int i = 0; i < units.size(); i++) {
                        if (((CharacterData) units.elementAt(i)).getState() != 3 && ((CharacterData) units.elementAt(i)).getLevel() < 50) {
                            if (((CharacterData) units.elementAt(i)).getLevel() < 20) {
                                ((CharacterData) units.elementAt(i)).addExperience(totalExp);
                            } else if (((CharacterData) units.elementAt(i)).getLevel() >= 20 && ((CharacterData) units.elementAt(i)).getLevel() < 40) {
                                if (CharacterData.isLevel20Unlocked()) {
                                    ((CharacterData) units.elementAt(i)).addExperience(totalExp);
                                }
                            } else if (((CharacterData) units.elementAt(i)).getLevel() >= 40 && CharacterData.isLevel40Unlocked()) {
                                ((CharacterData) units.elementAt(i)).addExperience(totalExp);
                            }
                        }
                    }
                    // Gold is added once for the whole party; experience was added per unit above.
                    CharacterData.addGold(totalGold);
                    roundIndex = 0;
                    battleStage = 3;
                    return;
                case 3:
                    if (!allMaxLevel()) {
                        if (waitState == 0) {
                            for (int i = 0; i < units.size(); i++) {
                                // Same formula as applyLevelUps: ((L - 1)^2 + 5L) * 2.
                                if (((CharacterData) units.elementAt(i)).getExperience() >= (((CharacterData) units.elementAt(i)).getLevel() - 1)
                                        * (((CharacterData) units.elementAt(i)).getLevel() - 1) + 5 * ((CharacterData) units.elementAt(i)).getLevel()
                                        << 1) {
                                    ((CharacterData) units.elementAt(i)).setLeveledUp(true);
                                }
                            }
                            boolean pending = false;
                            for (int i = 0; i < units.size(); i++) {
                                if (((CharacterData) units.elementAt(i)).isLeveledUp()) {
                                    pending = true;
                                    break;
                                }
                            }
                            // waitState 1 skips this check on later frames, and applyLevelUps runs
                            // on each of those frames, raising each unit by one level per frame.
                            if (pending) {
                                waitState = 1;
                                break;
                            }
                            battleStage = 4;
                            return;
                        }
                        applyLevelUps();
                        // The level-up notice block runs only when levelUpsDone is set. Otherwise
                        // stage 3 waits here without advancing.
                        if (levelUpsDone) {
                            HudPainter.messageY = HudPainter.defaultY;
                            HudPainter.waitTicker.setTarget(4);
                            HudPainter.waitTicker.advance();
                            if (!HudPainter.waitTicker.isComplete()) {
                                int shown = 0;
                                for (int i = 0; i < units.size(); i++) {
                                    if (((CharacterData) units.elementAt(i)).isLeveledUp()) {
                                        HudPainter.messageKind = 20;
                                        HudPainter.drawBattleMessage(graphics, ((CharacterData) units.elementAt(i)).getName(), ((CharacterData) units.elementAt(i)).getLevel());
                                        shown++;
                                        HudPainter.messageY += GameWorld.fontHeight;
                                        if (shown > 3) {
                                            shown = 0;
                                            HudPainter.messageY = HudPainter.defaultY;
                                        }
                                    }
                                }
                                return;
                            }
                            // Both flags are cleared so that the next battle starts with no unit
                            // marked as levelled.
                            waitState = 0;
                            HudPainter.messageY = HudPainter.defaultY;
                            for (int i = 0; i < units.size(); i++) {
                                ((CharacterData) units.elementAt(i)).setLevelingDone(false);
                                ((CharacterData) units.elementAt(i)).setLeveledUp(false);
                            }
                            boolean found = false;
                            // The labelled break ends the search at the first unannounced skill of
                            // a member not in state 3. Stage 5 uses the result.
                            search:
                            for (int i = 0; i < units.size(); i++) {
                                if (((CharacterData) units.elementAt(i)).getState() != 3) {
                                    StatBlock[] skills = SkillController.getSkills(i);
                                    for (int j = 0; j < skills.length; j++) {
                                        if (!skills[j].isAnnounced()) {
                                            found = true;
                                            break search;
                                        }
                                    }
                                }
                            }
                            hasNewSkills = found;
                            battleStage = 4;
                        }
                        break;
                    }
                    battleStage = 4;
                    return;
                case 4:
                    // Each ready skill draws notice 22 with its label while the ticker runs toward
                    // 8. When the ticker completes, every ready skill of every unit has its
                    // proficiency cleared, its next threshold reloaded from column 10 and its
                    // level raised, in that order.
                    if (readySkillCount != 0) {
                        for (int i = 0; i < units.size(); i++) {
                            skillProgress = getSkillProgress(i);
                            thresholds = getSkillThresholds(i);
                            StatBlock[] skills = SkillController.getSkills(i);
                            String[] names = new String[skills.length];
                            for (int j = 0; j < skills.length; j++) {
                                names[j] = skills[j].getLabel();
                            }
                            labels = names;
                            for (int j = 0; j < skillProgress.length; j++) {
                                if (skillProgress[j] >= thresholds[j]) {
                                    int pending = StatBlock.getReadySkillCount();
                                    HudPainter.waitTicker.advance();
                                    HudPainter.waitTicker.setTarget(8);
                                    if (HudPainter.waitTicker.isComplete()) {
                                        for (int u = 0; u < units.size(); u++) {
                                            int[] progress = getSkillProgress(u);
                                            int[] limits = getSkillThresholds(u);
                                            for (int k = 0; k < progress.length; k++) {
                                                if (progress[k] >= limits[k]) {
                                                    clearSkillProgress(u, k);
                                                    resetNextLevelProficiency(u, k);
                                                    levelUpSkill(u, k);
                                                }
                                            }
                                        }
                                        readySkillCount = 0;
                                        StatBlock.resetReadySkillCount(0);
                                        battleStage = 5;
                                        continue;
                                    }
                                    HudPainter.messageKind = 22;
                                    HudPainter.drawBattleMessage(graphics, labels[j], 0);
                                    // messageY steps down one line per notice and wraps after
                                    // pending lines. With 3 ready skills the lines sit at defaultY
                                    // and at one and two font heights below it.
                                    if ((HudPainter.messageY += GameWorld.fontHeight) > HudPainter.defaultY + GameWorld.fontHeight * (pending - 1)) {
                                        HudPainter.messageY = HudPainter.defaultY;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    readySkillCount = 0;
                    battleStage = 5;
                    return;
                case 5:
                    // Stage 5 announces unannounced skills with notice 29 and the owner's name for
                    // newCount * 4 + 2 ticks, so 2 new skills give 10. Then every unannounced
                    // skill is marked announced and the count is reset.
                    if (hasNewSkills) {
                        for (int i = 0; i < units.size(); i++) {
                            StatBlock[] skills = SkillController.getSkills(i);
                            for (int j = 0; j < skills.length; j++) {
                                if (!skills[j].isAnnounced()) {
                                    String learnedName = skills[j].getLabel();
                                    int newCount = StatBlock.getNewSkillCount();
                                    HudPainter.waitTicker.advance();
                                    HudPainter.waitTicker.setTarget(newCount * 4 + 2);
                                    if (HudPainter.waitTicker.isComplete()) {
                                        for (int u = 0; u < units.size(); u++) {
                                            StatBlock[] list = SkillController.getSkills(u);
                                            for (int k = 0; k < list.length; k++) {
                                                if (!list[k].isAnnounced()) {
                                                    list[k].setAnnounced(true);
                                                }
                                            }
                                        }
                                        battleStage = 6;
                                        StatBlock.resetNewSkillCount(0);
                                        HudPainter.messageOffset = 0;
                                        continue;
                                    }
                                    HudPainter.messageKind = 29;
                                    HudPainter.drawPairMessage(graphics, ((CharacterData) units.elementAt(i)).getName(), learnedName, 0);
                                    if ((HudPainter.messageOffset += GameWorld.fontHeight) > GameWorld.fontHeight * (newCount - 1)) {
                                        HudPainter.messageOffset = 0;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    StatBlock.resetNewSkillCount(0);
                    battleStage = 6;
                    return;
                case 6:
                    // A drop is rolled only when gold was earned. A roll of 1 to 5 gives an item
                    // if the bag has room, and 96 to 100 grants two souls, so each has a 5 in 100
                    // chance.
                    if (totalGold != 0) {
                        if (!dropRolled) {
                            dropRoll = KGame.ImageLoader.random(1, 100);
                            if (dropRoll < 6) {
                                if (!GameWorld.isPropFull()) {
                                    int category = KGame.ImageLoader.random(1, 3);
                                    int propId = 0;
                                    // The drop depends on unit 0's level. Category 1 gives 1 up to
                                    // level 10, 2 up to 20, 3 up to 40 and 4 above that. Category
                                    // 2 gives 6 up to 10, 7 up to 40 and 9 above. Category 3 gives
                                    // 10. Level 25 in category 2 gives 7.
                                    int level = ((CharacterData) units.elementAt(0)).getLevel();
                                    switch (category) {
                                        case 1:
                                            if (level <= 10) {
                                                propId = 1;
                                                break;
                                            }
                                            if (level > 10 && level <= 20) {
                                                propId = 2;
                                                break;
                                            }
                                            if (level > 20 && level <= 40) {
                                                propId = 3;
                                                break;
                                            }
                                            if (level > 40) {
                                                propId = 4;
                                            }
                                            break;
                                        case 2:
                                            if (level <= 10) {
                                                propId = 6;
                                                break;
                                            }
                                            if (level > 10 && level <= 40) {
                                                propId = 7;
                                                break;
                                            }
                                            if (level > 40) {
                                                propId = 9;
                                            }
                                            break;
                                        case 3:
                                            propId = 10;
                                            break;
                                        default:
                                            break;
                                    }
                                    // The item is added and its name read on the first frame, and
                                    // dropRolled stops a second roll on later frames.
                                    itemList.addPage(propId);
                                    dropName = DbLoader.lookup("/allProp.db", String.valueOf(propId), 1);
                                    dropRolled = true;
                                    return;
                                }
                                battleStage = 7;
                                break;
                            }
                            // A roll above 95 grants two souls and sets dropRolled, so the notice
                            // branch runs on the next frame.
                            if (dropRoll > 95) {
                                CharacterData.addSouls(2);
                                dropRolled = true;
                                break;
                            }
                            battleStage = 7;
                            return;
                        }
                        // The drop notice shows for 4 ticks: 21 with the item name for a low roll,
                        // 49 for souls.
                        HudPainter.waitTicker.advance();
                        HudPainter.waitTicker.setTarget(4);
                        if (!HudPainter.waitTicker.isComplete()) {
                            if (dropRoll < 6) {
                                HudPainter.messageKind = 21;
                                HudPainter.drawBattleMessage(graphics, dropName, 0);
                                break;
                            }
                            if (dropRoll > 95) {
                                HudPainter.messageKind = 49;
                                HudPainter.drawBattleMessage(graphics, null, 0);
                            }
                            return;
                        }
                        battleStage = 7;
                        break;
                    }
                    battleStage = 7;
                    return;
                case 7:
                    finishBattle();
                    break;
                default:
                    break;
            }
            return;
        }
        // fightEndState 1 skips the rewards and goes straight to finishBattle.
        if (GameWorld.fightEndState == 1) {
            roundIndex = 0;
            finishBattle();
            return;
        }
        // The escape cleanup clears poison and curse on unit 0 only and buffs on every unit,
        // resets the escape flags and returns to the map.
        if (GameWorld.fightEndState == 2) {
            turnManager.release();
            ((CharacterData) units.elementAt(0)).setPoison(0);
            ((CharacterData) units.elementAt(0)).setCurse(0);
            for (int i = 0; i < units.size(); i++) {
                clearBuffs(i);
            }
            GameWorld.escapeFlag = 0;
            BattleTurn.enemyEscapeBlocked = false;
            roundIndex = 0;
            GameWorld.map.controllable = true;
            KGame.GameView.setState(GameWorld.MIDLET_STATE_MAP);
            GameWorld.playMusic(GameWorld.previousMusic);
        }
    }

    /**
     * Fills damageAmount and hitScore for one target, or perSlotDamage and hitScores for all. The
     * percent arguments apply only in skill mode. Characters 194 and 196 use magic and the magic
     * percent, and everyone else uses attack and the physical percent.
     */
    private void computeDamage(int physicalPercent, int magicPercent, int effect) {
        // weaponFactor is 10 when an item is equipped in slot 1 and 0 otherwise, so getEquipAttack
        // yields the weapon's column 4 value unchanged: 25 * 10 / 10 = 25.
        int weaponFactor = getWeaponFactor(HudPainter.activeMember, 1);
        int weaponBonus = getEquipAttack(HudPainter.activeMember, weaponFactor);
        int magicBonus = getEquipMagic(HudPainter.activeMember);
        switch (mode) {
            case 0:
                switch (targetMode) {
                    case 0: {
                        hitScore = calcHitScore(HudPainter.activeMember, selectedIndex);
                        int defense = getSlotDefense(selectedIndex);
                        int attack;
                        // A roll at or below critRate is the special branch: attack is doubled
                        // and the hit score is forced to 110. Attack 20 with weapon 5 against
                        // defense 10 gives 35 instead of 15.
                        if (roll > critRate) {
                            attack = ((CharacterData) units.elementAt(HudPainter.activeMember)).getAttack();
                        } else {
                            hitScore = 110;
                            attack = ((CharacterData) units.elementAt(HudPainter.activeMember)).getAttack() << 1;
                        }
                        damageAmount = attack + weaponBonus - defense;
                        // Zero damage sets roll to 110, which later roll comparisons read as the
                        // non-special case whenever critRate is below 110.
                        if (damageAmount <= 0) {
                            damageAmount = 0;
                            roll = 110;
                            return;
                        }
                        break;
                    }
                    case 1: {
                        // All-target plain attacks skip the roll, so there is no doubled attack
                        // and no forced hit score. Attack 20 with weapon 5 against defenses 10 and
                        // 30 gives 15 and 0.
                        int[] defenses = new int[slots.size()];
                        perSlotDamage = new int[slots.size()];
                        hitScores = new int[slots.size()];
                        for (int i = 0; i < slots.size(); i++) {
                            defenses[i] = getSlotDefense(i);
                            perSlotDamage[i] = ((CharacterData) units.elementAt(HudPainter.activeMember)).getAttack() + weaponBonus - defenses[i];
                            if (perSlotDamage[i] <= 0) {
                                perSlotDamage[i] = 0;
                            }
                            hitScores[i] = calcHitScore(HudPainter.activeMember, i);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 1: {
                int attack = ((CharacterData) units.elementAt(HudPainter.activeMember)).getAttack();
                int magic = ((CharacterData) units.elementAt(HudPainter.activeMember)).getMagicAttack();
                switch (targetMode) {
                    case 0: {
                        hitScore = calcHitScore(HudPainter.activeMember, selectedIndex);
                        int characterId = ((CharacterData) units.elementAt(HudPainter.activeMember)).getJob();
                        int defense = getSlotDefense(selectedIndex);
                        switch (characterId) {
                            case 194:
                            case 196:
                                // The percent is applied before defense, with integer division.
                                // Magic 40 plus bonus 10 at 150 percent gives 75, and defense 20
                                // leaves 55.
                                damageAmount = (magic + magicBonus) * magicPercent / 100 - defense;
                                break;
                            default:
                                damageAmount = (attack + weaponBonus) * physicalPercent / 100 - defense;
                                break;
                        }
                        if (damageAmount <= 0) {
                            damageAmount = 0;
                        }
                        break;
                    }
                    case 1: {
                        int[] defenses = new int[slots.size()];
                        int characterId = ((CharacterData) units.elementAt(HudPainter.activeMember)).getJob();
                        perSlotDamage = new int[slots.size()];
                        for (int i = 0; i < defenses.length; i++) {
                            defenses[i] = getSlotDefense(i);
                            switch (characterId) {
                                case 194:
                                case 196:
                                    perSlotDamage[i] = (magic + magicBonus) * magicPercent / 100 - defenses[i];
                                    break;
                                default:
                                    perSlotDamage[i] = (attack + weaponBonus) * physicalPercent / 100 - defenses[i];
                                    break;
                            }
                            if (perSlotDamage[i] <= 0) {
                                perSlotDamage[i] = 0;
                            }
                        }
                        hitScores = new int[slots.size()];
                        for (int i = 0; i < slots.size(); i++) {
                            hitScores[i] = calcHitScore(HudPainter.activeMember, i);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // pendingEffect is set only for skills, and resolveTarget tries it on each slot
                // that was hit.
                pendingEffect = effect;
                break;
            }
            default:
                break;
        }
    }

    /**
     * The hit score is the weapon's column 6 plus accuracy, divided by the slot's evasion with
     * integer division: 10 + 50 over evasion 20 gives 3. An evasion of 0 throws
     * ArithmeticException.
     */
    private int calcHitScore(int unitIndex, int slotIndex) {
        int equipId = EquipInventory.findEquippedCode(unitIndex, 1);
        return ((equipId == 0 ? 0 : Integer.parseInt(DbLoader.lookup("/allEquip.db", String.valueOf(equipId), 6)))
                + ((CharacterData) units.elementAt(unitIndex)).getAccuracy()) / ((Actor) slots.elementAt(slotIndex)).getEvasion();
    }

    public static int getEquipAttack(int unitIndex, int factor) {
        int equipId = EquipInventory.findEquippedCode(unitIndex, 1);
        if (equipId == 0) {
            return 0;
        }
        return Integer.parseInt(DbLoader.lookup("/allEquip.db", String.valueOf(equipId), 4)) * factor / 10;
    }

    /**
     * Labels are right-aligned to x 236 and stack upward from y 300 by row. A 4-character label
     * with charWidth 12 starts at 236 - 48 = 188.
     */
    private void drawLabel(KGame.Graphics2 graphics, int row, int slotIndex) {
        int width = ((Actor) slots.elementAt(slotIndex)).getLabel().length() * GameWorld.charWidth;
        graphics.setColor(255, 255, 255);
        graphics.drawString(((Actor) slots.elementAt(slotIndex)).getLabel(), 230 - width + 6, 300 - row * GameWorld.fontHeight, 0);
    }

    /**
     * A curse halves defense (21 becomes 10) and takes one off the curse count. A curse value of 3 is
     * cleared at the same time.
     */
    private int getSlotDefense(int slotIndex) {
        // Each call uses up one curse count, and a count that lands on 3 is cleared. A curse of 4
        // therefore halves defense once and is gone.
        int defense = ((Actor) slots.elementAt(slotIndex)).getDefense();
        if (((Actor) slots.elementAt(slotIndex)).getCurse() != 0) {
            defense /= 2;
            ((Actor) slots.elementAt(slotIndex)).setCurse(((Actor) slots.elementAt(slotIndex)).getCurse() - 1);
            if (((Actor) slots.elementAt(slotIndex)).getCurse() == 3) {
                ((Actor) slots.elementAt(slotIndex)).setCurse(0);
            }
        }
        return defense;
    }

    /**
     * Only whether some item is in equipped slot 1 matters. factorFor turns its code into 10, or 0
     * when no item is found.
     */
    public static int getWeaponFactor(int unitIndex, int slot) {
        EquipItem[] items = EquipInventory.getItems(unitIndex);
        int itemId = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i].getEquippedSlot() == 1) {
                itemId = items[i].getCode();
                break;
            }
        }
        EquipItem[] itemsAgain = EquipInventory.getItems(unitIndex);
        int refine = 0;
        for (int i = 0; i < itemsAgain.length; i++) {
            if (itemsAgain[i].getEquippedSlot() == 1) {
                refine = itemsAgain[i].getLevel();
                break;
            }
        }
        return factorFor(itemId);
    }

    /**
     * The first two characters are skipped, and each following pair becomes one parameter, so a
     * string of 4, 6, 8 or 10 characters gives 1 to 4 values: AB0512 gives 5 and 12. Any other
     * length leaves skillParams null, and a pair that is not digits throws NumberFormatException.
     */
    public final void parseSkillParams(String s) {
        s.substring(0, 2);
        skillParams = null;
        if (s.length() == 10) {
            skillParams = new int[4];
            skillParams[0] = Integer.parseInt(s.substring(2, 4));
            skillParams[1] = Integer.parseInt(s.substring(4, 6));
            skillParams[2] = Integer.parseInt(s.substring(6, 8));
            skillParams[3] = Integer.parseInt(s.substring(8, 10));
            return;
        }
        if (s.length() == 8) {
            skillParams = new int[3];
            skillParams[0] = Integer.parseInt(s.substring(2, 4));
            skillParams[1] = Integer.parseInt(s.substring(4, 6));
            skillParams[2] = Integer.parseInt(s.substring(6, 8));
            return;
        }
        if (s.length() == 6) {
            skillParams = new int[2];
            skillParams[0] = Integer.parseInt(s.substring(2, 4));
            skillParams[1] = Integer.parseInt(s.substring(4, 6));
            return;
        }
        if (s.length() == 4) {
            skillParams = new int[1];
            skillParams[0] = Integer.parseInt(s.substring(2, 4));
        }
    }

    /**
     * Unlike getEquipAttack, this returns the weapon's column 5 value without scaling.
     */
    public static int getEquipMagic(int unitIndex) {
        int equipId = EquipInventory.findEquippedCode(unitIndex, 1);
        if (equipId == 0) {
            return 0;
        }
        return Integer.parseInt(DbLoader.lookup("/allEquip.db", String.valueOf(equipId), 5));
    }

    public static int getSkillPercent(int unitIndex, int skillIndex) {
        return SkillController.getSkills(unitIndex)[skillIndex].getPhysicalPercent();
    }

    public static int getSkillCost(int unitIndex, int skillIndex) {
        return SkillController.getSkills(unitIndex)[skillIndex].getMpCost();
    }

    /**
     * Thresholds and progress come back as arrays parallel to SkillController.getSkills, so index
     * j refers to the same skill in both.
     */
    private static int[] getSkillThresholds(int unitIndex) {
        StatBlock[] skills = SkillController.getSkills(unitIndex);
        int[] result = new int[skills.length];
        for (int i = 0; i < skills.length; i++) {
            result[i] = skills[i].getNextLevelProficiency();
        }
        return result;
    }

    private static int[] getSkillProgress(int unitIndex) {
        StatBlock[] skills = SkillController.getSkills(unitIndex);
        int[] result = new int[skills.length];
        for (int i = 0; i < skills.length; i++) {
            result[i] = skills[i].getProficiency();
        }
        return result;
    }

    public static int factorFor(int itemId) {
        if (itemId == 0) {
            return 0;
        }
        return 10;
    }

    /**
     * Rolls from 1 to 100 against the unit's hit rate and snapshots evasion, then computes damage.
     * Skill 49 uses a fixed 200 percent and spends one soul, while other skills use
     * database values and count a use when affordable.
     */
    public final void prepareAttack() {
        critRate = ((CharacterData) units.elementAt(HudPainter.activeMember)).getCritRate();
        roll = KGame.ImageLoader.random(1, 100);
        // Single-target actions keep one evasion in threshold, and all-target actions snapshot one
        // per slot.
        switch (targetMode) {
            case 0:
                threshold = ((Actor) slots.elementAt(selectedIndex)).getEvasion();
                break;
            case 1:
                evasionSnapshot = new int[slots.size()];
                for (int i = 0; i < slots.size(); i++) {
                    evasionSnapshot[i] = ((Actor) slots.elementAt(i)).getEvasion();
                }
                break;
            default:
                break;
        }
        HudPainter.messageOffset = 0;
        HudPainter.messageY = HudPainter.defaultY;
        switch (mode) {
            case 0:
                pickCursorSprite();
                computeDamage(0, 0, 0);
                return;
            case 1: {
                // The effect and base value are looked up by turnManager.skillCode, while the
                // percentages and cost come from the skill at ItemListScreen.panelRow.
                int chosen = turnManager.skillCode;
                resetEffects();
                if (chosen != 49) {
                    String baseValue = DbLoader.lookup("/allSkill.db", String.valueOf(chosen), 7);
                    loadSkillEffect(chosen);
                    skillEffect = Integer.parseInt(baseValue);
                    skillPhysicalPercent = getSkillPercent(HudPainter.activeMember, ItemListScreen.panelRow);
                    skillMagicPercent = SkillController.getSkills(HudPainter.activeMember)[ItemListScreen.panelRow].getMagicPercent();
                    computeDamage(skillPhysicalPercent, skillMagicPercent, skillEffect);
                    costAmount = getSkillCost(HudPainter.activeMember, ItemListScreen.panelRow);
                    // Proficiency is counted only when the unit can pay. The MP itself is taken
                    // later, in resetAfterAction.
                    if (((CharacterData) units.elementAt(HudPainter.activeMember)).getMp() >= costAmount) {
                        markSkillUsed(HudPainter.activeMember, ItemListScreen.panelRow);
                    }
                    return;
                }
                loadSkillEffect(chosen);
                computeDamage(200, 200, 0);
                // Skill 49 spends one soul when any are left, and the soul count does not go below
                // 0.
                if (CharacterData.getSouls() > 0) {
                    CharacterData.addSouls(-1);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads the effect id from skill column 13 and the effect parameters from column 14.
     */
    private void loadSkillEffect(int skillIndex) {
        effectId = Integer.parseInt(DbLoader.lookup("/allSkill.db", String.valueOf(skillIndex), 13));
        parseSkillParams(DbLoader.lookup("/allSkill.db", String.valueOf(skillIndex), 14));
    }

    /**
     * Puts the effect controller back to its starting state, so the next dispatchSkill call begins
     * a fresh effect.
     */
    private void resetEffects() {
        effects.finished = false;
        SkillController.phase = 0;
        SkillController.index = 0;
        effects.initialized = false;
        SkillController.busy = false;
        effects.delay = 0;
    }

    /**
     * Charges the skill's MP when the turn ends, except for action 49 and plain attacks: MP 30
     * with cost 12 leaves 18. While GameCanvas.verify19() holds it returns early and costAmount
     * stays set.
     */
    private void resetAfterAction() {
        if (GameCanvas.verify19()) {
            return;
        }
        if (actionCode != 49 && mode == 1) {
            ((CharacterData) units.elementAt(HudPainter.activeMember)).addMp(-costAmount);
        }
        costAmount = 0;
    }

    /**
     * Party-wide item use. The prop row is cached by loadProp until use completes. Code 7 restores
     * HP and MP by the item's value to every unit not in state 3. A nonzero Progress.useMode
     * shows a refusal notice instead.
     */
    public final void useGlobalItem(KGame.Graphics2 graphics, int propId) {
        if (Progress.itemUnusable == 0) {
            loadProp(propId);
            HudPainter.waitTicker.advance();
            HudPainter.waitTicker.setTarget(4);
            if (!HudPainter.waitTicker.isComplete()) {
                // Only code 7 sets its own notice and moves the message up 5 pixels. Other codes
                // draw with whatever messageKind was last set.
                switch (Integer.parseInt(propKind)) {
                    case 7:
                        HudPainter.messageY = HudPainter.defaultY - 5;
                        HudPainter.messageKind = 63;
                        break;
                    default:
                        break;
                }
                String itemName;
                // Unless the use is confirmed, the name comes from the acting unit's pack row at
                // ItemListScreen.lastRowIndex. A confirmed use reads the name from the prop table.
                if (!menu.confirmed) {
                    itemName = PageCache.getProps(HudPainter.activeMember)[ItemListScreen.lastRowIndex].getTitle();
                } else {
                    itemName = DbLoader.lookup("/allProp.db", String.valueOf(propId), 1);
                }
                HudPainter.drawPairMessage(graphics, null, itemName, Integer.parseInt(propAmount));
            } else {
                propLoaded = false;
                // propLoaded is cleared so the next use reloads the row, and the effect is applied
                // on this one frame only.
                switch (Integer.parseInt(propKind)) {
                    case 7:
                        for (int i = 0; i < units.size(); i++) {
                            if (((CharacterData) units.elementAt(i)).getState() != 3) {
                                ((CharacterData) units.elementAt(i)).addHp(Integer.parseInt(propAmount));
                                ((CharacterData) units.elementAt(i)).addMp(Integer.parseInt(propAmount));
                            }
                        }
                        break;
                    default:
                        break;
                }
                // A confirmed use returns to the command menu without consuming a pack item or
                // spending the turn. Otherwise finishItemUse removes the item and ends the turn.
                if (menu.confirmed) {
                    HudPainter.messageY = HudPainter.defaultY;
                    closeItemMenu();
                    return;
                }
                finishItemUse(ItemListScreen.lastRowIndex);
            }
        } else {
            HudPainter.waitTicker.advance();
            HudPainter.waitTicker.setTarget(4);
            if (!HudPainter.waitTicker.isComplete()) {
                if (propId != 29) {
                    HudPainter.messageKind = 52;
                } else {
                    HudPainter.messageKind = 69;
                }
                HudPainter.drawBattleMessage(graphics, null, 0);
                return;
            }
            closeItemMenu();
        }
    }

    /**
     * Consumes the pack item and spends the turn, so activeMember wraps the same way as in
     * advanceRound.
     */
    private void finishItemUse(int itemIndex) {
        subStep = 0;
        // The item is removed from the acting unit's pack before activeMember advances.
        PageCache.removePageAt(HudPainter.activeMember, itemIndex);
        menu.selectedIndex = 0;
        ItemListScreen.lastRowIndex = 0;
        useFlag = 0;
        Progress.itemUnusable = 0;
        roundIndex++;
        if (++HudPainter.activeMember > units.size() - 1) {
            HudPainter.activeMember = 0;
        }
        menu.resetSelection();
        menu.buildMenu();
        Progress.phase = 2;
        menu.setState(0);
    }

    /**
     * Returns to the command menu without spending the turn, leaving roundIndex and activeMember
     * untouched.
     */
    private void closeItemMenu() {
        subStep = 0;
        targetFull = 0;
        menu.selectedIndex = 0;
        menu.resetSelection();
        menu.confirmed = false;
        useFlag = 0;
        Progress.phase = 2;
        menu.buildMenu();
        menu.setState(0);
    }

    /**
     * Single-target item use. Code 0 restores HP, 1 restores MP, 2 and 3 add a percentage
     * defense or magic defense boost, and 8 clears poison. Full HP or MP sets targetFull, and the use
     * is then abandoned without being consumed.
     */
    public final void useItem(KGame.Graphics2 graphics, int propId) {
        loadProp(propId);
        HudPainter.waitTicker.advance();
        HudPainter.waitTicker.setTarget(4);
        if (!HudPainter.waitTicker.isComplete()) {
            // A downed target gets notice 64 for 4 ticks and then the menu, with no effect and no
            // item consumed.
            if (((CharacterData) units.elementAt(menu.selectedIndex)).getState() != 3) {
                switch (Integer.parseInt(propKind)) {
                    case 0:
                        if (((CharacterData) units.elementAt(menu.selectedIndex)).getHp() < ((CharacterData) units.elementAt(menu.selectedIndex)).getMaxHp()) {
                            HudPainter.messageKind = 17;
                            break;
                        }
                        targetFull = 1;
                        HudPainter.messageKind = 11;
                        break;
                    case 1:
                        if (((CharacterData) units.elementAt(menu.selectedIndex)).getMp() < ((CharacterData) units.elementAt(menu.selectedIndex)).getMaxMp()) {
                            HudPainter.messageKind = 45;
                            break;
                        }
                        targetFull = 1;
                        HudPainter.messageKind = 12;
                        break;
                    case 2:
                        HudPainter.messageKind = 46;
                        break;
                    case 3:
                        HudPainter.messageKind = 47;
                        break;
                    case 8:
                        if (((CharacterData) units.elementAt(menu.selectedIndex)).getPoison() != 0) {
                            HudPainter.messageKind = 66;
                            useFlag = 0;
                            break;
                        }
                        HudPainter.messageKind = 67;
                        useFlag = 1;
                        break;
                    default:
                        break;
                }
                String itemName;
                if (!menu.confirmed) {
                    itemName = PageCache.getProps(HudPainter.activeMember)[ItemListScreen.lastRowIndex].getTitle();
                } else {
                    itemName = DbLoader.lookup("/allProp.db", String.valueOf(propId), 1);
                }
                if (targetFull == 1) {
                    HudPainter.drawBattleMessage(graphics, ((CharacterData) units.elementAt(menu.selectedIndex)).getName(), 0);
                    return;
                }
                HudPainter.drawPairMessage(graphics, ((CharacterData) units.elementAt(menu.selectedIndex)).getName(), itemName, Integer.parseInt(propAmount));
            } else {
                HudPainter.messageKind = 64;
                HudPainter.drawBattleMessage(graphics, ((CharacterData) units.elementAt(menu.selectedIndex)).getName(), 0);
            }
            return;
        }
        propLoaded = false;
        if (((CharacterData) units.elementAt(menu.selectedIndex)).getState() != 3) {
            if (targetFull != 1) {
                switch (Integer.parseInt(propKind)) {
                    case 0:
                        ((CharacterData) units.elementAt(menu.selectedIndex)).addHp(Integer.parseInt(propAmount));
                        break;
                    case 1:
                        ((CharacterData) units.elementAt(menu.selectedIndex)).addMp(Integer.parseInt(propAmount));
                        break;
                    case 2: {
                        // The boost is a percent of base defense plus equipment column 7. Base 40
                        // plus 20 at 25 percent gives 15, which is stored as the buff and added to
                        // defense.
                        int boost = (((CharacterData) units.elementAt(menu.selectedIndex)).getBaseDefense() + calcDefense(menu.selectedIndex, 7)) * Integer.parseInt(propAmount) / 100;
                        ((CharacterData) units.elementAt(menu.selectedIndex)).setDefenseBuff(boost);
                        ((CharacterData) units.elementAt(menu.selectedIndex)).addDefense(boost);
                        ((CharacterData) units.elementAt(menu.selectedIndex)).setDefenseBuffed(true);
                        break;
                    }
                    case 3: {
                        int boost = (((CharacterData) units.elementAt(menu.selectedIndex)).getBaseMagicDefense() + calcDefense(menu.selectedIndex, 8)) * Integer.parseInt(propAmount) / 100;
                        ((CharacterData) units.elementAt(menu.selectedIndex)).setMagicDefenseBuff(boost);
                        ((CharacterData) units.elementAt(menu.selectedIndex)).addMagicDefense(boost);
                        ((CharacterData) units.elementAt(menu.selectedIndex)).setMagicDefenseBuffed(true);
                        break;
                    }
                    case 8:
                        // useFlag was set while the notice showed, and it is 0 only when the
                        // target was poisoned, so poison is cleared here.
                        if (useFlag == 0) {
                            ((CharacterData) units.elementAt(menu.selectedIndex)).setPoison(0);
                        }
                        break;
                    default:
                        break;
                }
            }
            // A confirmed use resets the selection and returns to the menu. An unconfirmed use
            // consumes the item and ends the turn unless targetFull or useFlag is set.
            if (!menu.confirmed) {
                if (targetFull == 1) {
                    closeItemMenu();
                    return;
                }
                // Code 8 on a member with no poison sets useFlag 1, so the item is not consumed.
                if (useFlag == 0) {
                    finishItemUse(ItemListScreen.lastRowIndex);
                    return;
                }
                closeItemMenu();
            } else {
                menu.resetSelection();
                closeItemMenu();
            }
            return;
        }
        closeItemMenu();
    }

    /**
     * The prop row is read once and cached until propLoaded is cleared at the end of a use. Column
     * 4 is the amount and column 3 the kind, and both are kept as strings and parsed at each use.
     */
    private void loadProp(int propId) {
        if (!propLoaded) {
            propAmount = DbLoader.lookup("/allProp.db", String.valueOf(propId), 4);
            propKind = DbLoader.lookup("/allProp.db", String.valueOf(propId), 3);
            propLoaded = true;
        }
    }

    /**
     * Ends a won battle. It charges any pending skill cost, releases the turn manager and returns
     * to the map with the previous music. It also clears reward totals, the drop and the stage so
     * the next victory starts at stage 0.
     */
    private void finishBattle() {
        resetAfterAction();
        turnManager.release();
        GameWorld.playMusic(GameWorld.previousMusic);
        KGame.GameView.setState(GameWorld.MIDLET_STATE_MAP);
        totalGold = 0;
        totalExp = 0;
        dropRolled = false;
        battleStage = 0;
        BattleTurn.enemyEscapeBlocked = false;
        for (int i = 0; i < units.size(); i++) {
            clearBuffs(i);
        }
        GameWorld.onFightWon();
    }

    /**
     * The cursor shows the hit sprite when the roll is above critRate and the dodge sprite
     * otherwise.
     */
    private void pickCursorSprite() {
        if (roll > critRate) {
            this.cursor.sprite = hitSprite;
        } else {
            this.cursor.sprite = critSprite;
        }
        this.cursor.setAction(0);
        this.cursor.setRepeats(1);
    }

    /**
     * Reloads the skill's next proficiency threshold from column 10 of its database row.
     */
    public static void resetNextLevelProficiency(int unitIndex, int skillIndex) {
        StatBlock[] skills = SkillController.getSkills(unitIndex);
        String value = DbLoader.lookup("/allSkill.db", String.valueOf(skills[skillIndex].getSkillId()), 10);
        skills[skillIndex].setNextLevelProficiency(Integer.parseInt(value));
    }

    public static void clearSkillProgress(int unitIndex, int skillIndex) {
        SkillController.getSkills(unitIndex)[skillIndex].setProficiency(0);
    }

    /**
     * Skills with id 48, and skills already at level 5, are left unchanged.
     */
    public static void levelUpSkill(int unitIndex, int skillIndex) {
        StatBlock[] skills = SkillController.getSkills(unitIndex);
        if (skills[skillIndex].getSkillId() != 48 && skills[skillIndex].getLevel() < 5) {
            skills[skillIndex].raiseLevel(1);
            // MP cost grows by 10 per level over the base, so base 8 at level 3 costs 28. The
            // percent grows the same way, from column 16 for jobs 194 and 196 or column 15
            // otherwise, so 120 at level 4 gives 150. The job is read from GameWorld.actors, not
            // units.
            skills[skillIndex].setMpCost(skills[skillIndex].getBaseMpCost() + (skills[skillIndex].getLevel() - 1) * 10);
            int characterId = ((CharacterData) GameWorld.actors.elementAt(unitIndex)).getJob();
            int id = skills[skillIndex].getSkillId();
            int level = skills[skillIndex].getLevel();
            switch (characterId) {
                case 194:
                case 196: {
                    String value = DbLoader.lookup("/allSkill.db", String.valueOf(id), 16);
                    skills[skillIndex].setMagicPercent(Integer.parseInt(value) + (level - 1) * 10);
                    return;
                }
                default: {
                    String value = DbLoader.lookup("/allSkill.db", String.valueOf(id), 15);
                    skills[skillIndex].setPhysicalPercent(Integer.parseInt(value) + (level - 1) * 10);
                    break;
                }
            }
        }
    }

    /**
     * Each use adds one proficiency, except for skill id 48.
     */
    public static void markSkillUsed(int unitIndex, int skillIndex) {
        StatBlock[] skills = SkillController.getSkills(unitIndex);
        if (skills[skillIndex].getSkillId() != 48) {
            skills[skillIndex].gainProficiency(1);
        }
    }

    /**
     * A hit score at or above threshold puts the slot into the hit state, and a lower score shows
     * the miss. A score of 3 against evasion 5 misses.
     */
    public final void playHitAnim(KGame.Graphics2 graphics) {
        if (hitScore >= threshold) {
            ((Actor) slots.elementAt(selectedIndex)).setState(2);
            return;
        }
        showMiss(graphics, selectedIndex);
    }

    /**
     * Plays one frame of the skill effect chosen by effectId on the slot at index. Most ids pass
     * each frame to SkillController. Ids 1 and 12 also read the current sprite frame here, and id
     * 9 runs its falling effect inline.
     */
    private void dispatchSkill(KGame.Graphics2 graphics, int index) {
        SkillController currentEffect = this.effects;
        int effectId = this.effectId;
        // targetX is the slot's horizontal center, and targetY is its position raised by
        // Actor.shiftY.
        int targetX = ((Actor) slots.elementAt(index)).getPosX() + (((Actor) slots.elementAt(index)).getSpriteWidth() / 2);
        int targetY = ((Actor) slots.elementAt(index)).getPosY() - Actor.shiftY;
        if (effectId != 2 || effectId != 5 || effectId != 10 || effectId != 9) {
            currentEffect.initSprite();
        }
        switch (effectId) {
            case 1:
                SkillController.startAnimation(skillParams[0], 1, targetX, targetY);
                // For action 13 the selected slot is lifted by 35 on every frame. From frame 5 on,
                // cycleDone ends the hit wait in step 3.
                if (actionCode == 13) {
                    if (SkillController.current.sprite.getFrame() < 3) {
                        ((Actor) slots.elementAt(selectedIndex)).yOffset = 35;
                    } else if (SkillController.current.sprite.getFrame() >= 3 && SkillController.current.sprite.getFrame() < 4) {
                        ((Actor) slots.elementAt(selectedIndex)).yOffset = 35;
                    } else if (SkillController.current.sprite.getFrame() >= 4 && SkillController.current.sprite.getFrame() < 5) {
                        ((Actor) slots.elementAt(selectedIndex)).yOffset = 35;
                    } else {
                        ((Actor) slots.elementAt(selectedIndex)).yOffset = 35;
                        Actor.cycleDone = true;
                    }
                    playHitAnim(graphics);
                }
                SkillController.updateAll(graphics);
                currentEffect.resetTurn(this);
                return;
            case 2:
                currentEffect.updateSkill(graphics, this);
                return;
            case 3:
                SkillController.startAnimation(skillParams[SkillController.index], 1, targetX, targetY);
                SkillController.updateAll(graphics);
                currentEffect.finishTurn(this);
                return;
            case 4:
                currentEffect.attackTarget(graphics, this, targetX, targetY);
                return;
            case 5:
                currentEffect.updateSkill(graphics, this);
                return;
            case 6:
                currentEffect.chargeSkill(graphics, this, targetX, targetY);
                return;
            case 7:
                currentEffect.playCurveEffect(graphics, this, targetX, targetY);
                return;
            case 8:
                SkillController.startAnimation(skillParams[0], 1, targetX, targetY);
                SkillController.updateAll(graphics);
                currentEffect.abortTurn(this);
                return;
            case 9:
                // While not busy, each call spawns one mover falling toward this target and one
                // burst on it. SkillController.index counts them, and spawning stops when it
                // reaches slots.size().
                if (!SkillController.busy) {
                    currentEffect.tempSprite = new Mover();
                    currentEffect.tempSprite.sprite = new KGame.Sprite(SkillController.skillSprite);
                    currentEffect.tempSprite.setTarget(targetX, targetY);
                    currentEffect.tempSprite.acceleration = 15;
                    currentEffect.tempSprite.startAboveTarget();
                    currentEffect.tempSprite.setRepeats(1);
                    currentEffect.tempSprite.setAction(skillParams[0]);
                    currentEffect.addMover(currentEffect.tempSprite);
                    currentEffect.burstSprite = new Mover();
                    currentEffect.burstSprite.sprite = new KGame.Sprite(SkillController.skillSprite);
                    currentEffect.burstSprite.setPosition(targetX, targetY);
                    currentEffect.burstSprite.setRepeats(1);
                    currentEffect.burstSprite.setAction(skillParams[2]);
                    currentEffect.addBurst(currentEffect.burstSprite);
                    if (++SkillController.index == slots.size()) {
                        SkillController.busy = true;
                        SkillController.index = 0;
                    }
                }
                // Movers fall until they reach their target y, then switch to action
                // skillParams[1]. Effect 9 therefore needs at least three parameters.
                for (int i = 0; i < currentEffect.movers.size(); ++i) {
                    if (!((Mover) currentEffect.movers.elementAt(i)).isOnY()) {
                        ((Mover) currentEffect.movers.elementAt(i)).advanceY();
                    } else {
                        ((Mover) currentEffect.movers.elementAt(i)).setAction(skillParams[1]);
                        ((Mover) currentEffect.movers.elementAt(i)).tickHold();
                    }
                }
                for (int i = 0; i < currentEffect.movers.size(); ++i) {
                    ((Mover) currentEffect.movers.elementAt(i)).draw(graphics);
                }
                for (int i = 0; i < currentEffect.bursts.size(); ++i) {
                    ((Mover) currentEffect.bursts.elementAt(i)).tickHold();
                }
                for (int i = 0; i < currentEffect.bursts.size(); ++i) {
                    ((Mover) currentEffect.bursts.elementAt(i)).draw(graphics);
                }
                // Step 3 is reached on the third frame that reports every mover and burst done.
                if (currentEffect.allDone()) {
                    currentEffect.delay++;
                    if (currentEffect.delay == 3) {
                        step = 3;
                        currentEffect.delay = 0;
                        SkillController.busy = false;
                    }
                    SkillController.busy = false;
                }
                return;
            case 10:
                currentEffect.updateSkill(graphics, this);
                return;
            case 11:
                currentEffect.playSideFlightEffect(graphics, this, targetX, targetY);
                return;
            case 12:
                SkillController.updateAll(graphics);
                SkillController.startAnimation(skillParams[SkillController.index], 1, targetX, targetY);
                currentEffect.finishTurn(this);
                // While not ready, all slots are held in the hit state, lifted by 40 for frames 0
                // to 2 and by 10 after that. From frame 5 on, ready and cycleDone end this block
                // and release step 3.
                if (!SkillController.ready && SkillController.index == 0) {
                    setAllHit();
                    if (SkillController.current.sprite.getFrame() >= 0 && SkillController.current.sprite.getFrame() < 3) {
                        for (int i = 0; i < slots.size(); i++) {
                            ((Actor) slots.elementAt(i)).yOffset = 40;
                        }
                    }
                    if (SkillController.current.sprite.getFrame() >= 3 && SkillController.current.sprite.getFrame() < 4) {
                        for (int i = 0; i < slots.size(); i++) {
                            ((Actor) slots.elementAt(i)).yOffset = 10;
                        }
                    }
                    if (SkillController.current.sprite.getFrame() >= 4 && SkillController.current.sprite.getFrame() < 5) {
                        for (int i = 0; i < slots.size(); i++) {
                            ((Actor) slots.elementAt(i)).yOffset = 10;
                        }
                    }
                    if (SkillController.current.sprite.getFrame() >= 5) {
                        for (int i = 0; i < slots.size(); i++) {
                            ((Actor) slots.elementAt(i)).yOffset = 10;
                        }
                        SkillController.ready = true;
                        Actor.cycleDone = true;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Subtracts HP from a party member and sets state 3 when no HP is left.
     */
    private void reduceHp(int unitIndex, int amount) {
        ((CharacterData) units.elementAt(unitIndex)).addHp(-amount);
        if (!((CharacterData) units.elementAt(unitIndex)).hasHp()) {
            ((CharacterData) units.elementAt(unitIndex)).setState(3);
        }
    }
}
