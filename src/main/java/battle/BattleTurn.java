/*
 * Runs one enemy's turn against the player's units, one frame for each update call. update rolls
 * tier and critRoll, skips a paralysed enemy, applies a poison or weakness tick, then chooses a
 * plain attack or one of the three stored skills and hands control to runStateMachine.
 * runStateMachine walks nextState through the attack message (0), the target and dodge rolls (1),
 * the attack animation (2), the damage popup (3), applying the damage (4), naming downed units
 * (5), the status message (6) and the spent-equipment check (7). A confused enemy that rolls 1..3
 * instead runs subState 0..5 against the other enemy slots. Progress between frames lives in
 * fields such as nextState, subState, castPhase, hitIndex and the Loaded, Chosen and Rolled flags,
 * and each message stays up until HudPainter.waitTicker reports complete. reset ends the turn by
 * advancing activeIndex and clearing those flags, so the next update starts again in mainState 0
 * for the next enemy slot.
 */
package battle;

import KGame.ImageLoader;
import app.game.GameCanvas;
import app.game.GameWorld;
import app.storage.DbLoader;
import java.util.Vector;

public final class BattleTurn {
   /**
    * Holds the enemy slots (Actor objects in scene.slots) and the shared flags statusTick and
    * step. It also supplies clearBuffs, parseSkillParams, resolveTarget and damageEnemy.
    */
   BattleScene scene;
   /**
    * The player's party as CharacterData. A unit's index here is also the index passed to
    * EquipInventory.getItems and to the equipment lookups.
    */
   Vector units;
   /**
    * Index into units for single-target hits. pickTarget sets it once per turn, and
    * skipDownedTarget may move it forward.
    */
   private int targetUnit;
   /**
    * Set once showDamagePopup has computed this hit's damage. The damage step changes buff
    * counters on the target, so this flag keeps it from running again on later frames.
    */
   private boolean computed;
   /**
    * Unit cursor for checkSpentItems. It moves forward only after a spent-item message is
    * confirmed, and it wraps to 0 after the last unit.
    */
   private int turnIndex;
   /**
    * 1 after applyDamageToUnit rolls a status effect. nextState 6 then shows the message and
    * clears it.
    */
   private int statusRolled;
   /**
    * Damage for each enemy slot from a confused area skill, indexed like scene.slots. The acting
    * slot's own entry is left at 0.
    */
   private int[] spreadDamage;
   /**
    * Static flag for nextState 1. While it is 0, that state rolls chanceRoll, dodgeChance and
    * confusionRoll, then sets it to 1.
    */
   public static int initState;
   /**
    * Damage a confused single-target hit deals to slot targetIndex, worked out once when
    * targetChosen is set.
    */
   private int pendingDamage;
   /**
    * Guards the confused target roll so it happens once per attempt. It is cleared when the roll
    * lands on the actor itself, and in resetSkillState.
    */
   private boolean targetChosen;
   /**
    * Index into scene.slots of the enemy hit by a confused attack.
    */
   private int targetIndex;
   /**
    * Step counter shared by two paths: the confused attack (0..5 in runStateMachine) and the
    * status tick (0..2 in mainState 2). update clears it after the tick, so the two uses do not
    * overlap.
    */
   private int subState;
   private boolean itemsLoaded;
   /**
    * When true, the low-HP branch of a tier 1 turn is skipped and the enemy attacks.
    */
   public static boolean enemyEscapeBlocked;
   /**
    * Skill cast progress in attackUnits: 0 while the actor's wind-up sprite plays, 1 while the
    * effect renderer draws.
    */
   private int castPhase;
   /**
    * Tier 1 roll from 1..100. rollState makes it happen once per turn.
    */
   private int roll;
   /**
    * Step of runStateMachine (0..7). Most steps set it for the next frame; reset puts it back to
    * 0.
    */
   private int nextState;
   /**
    * True once mainState 0 has rolled this turn's tier and critRoll. reset clears it.
    */
   public boolean finished;
   /**
    * Rolled from 0..99 each turn. 5 or less doubles the attack power and picks message kind 19,
    * and below 5 the overlay also flashes.
    */
   private int critRoll;
   /**
    * 1 is a plain attack; 2, 3 and 4 try the skill in skillA, skillB or skillC. Failed skill
    * checks set it back to 1.
    */
   private int tier;
   /**
    * Threshold for chanceRoll, worked out in nextState 1. A roll at or below it sends attackUnits
    * down its first branch.
    */
   private int dodgeChance;
   /**
    * Animation parameters the scene parsed from the skill's column 19, passed to every
    * performSkill call.
    */
   private int[] frames;
   /**
    * 0 hits one target, 1 hits every living unit (or every other slot when confused). runSkill
    * loads it from skill column 4, and reset sets it back to 0.
    */
   private int targetMode;
   /**
    * Nonzero once the current effect has finished drawing. This class only reads it and clears it
    * back to 0.
    */
   public int effectDone;
   /**
    * Effect id from skill column 18, passed to performSkill.
    */
   private int effectId;
   /**
    * Skill name from column 2, shown in the skill message.
    */
   private String skillName;
   /**
    * Skill column 15. Divided by 100, it is the attack multiplier for confused area skills.
    */
   private int physicalPercent;
   /**
    * Set once runSkill has read the skill row for this turn. reset clears it.
    */
   private boolean skillLoaded;
   /**
    * Status type from skill column 7 (0 for none, 1..5). The same number is stored as the status
    * value.
    */
   private int skillEffect;
   /**
    * Skill column 3. 0 aims the effect at units; kind 1 is the self-restore.
    */
   private int skillKind;
   private int mainState;
   /**
    * Equipment list of unit turnIndex, cached while its spent-item messages show.
    */
   private EquipItem[] turnItems;
   /**
    * Vertical offsets for the damage, miss and popup numbers, subtracted from the y position.
    * hitIndex walks along this table, so the number rises and then drops back.
    */
   private int[] damageTable;
   /**
    * Position in damageTable. It moves up once per frame until it reaches the last index, 9.
    */
   private int hitIndex;
   /**
    * True once the actor's charge sprite has finished, so attackUnits draws the miss popup.
    */
   private boolean showingMiss;
   /**
    * Rolled from 1..10 in nextState 1. 1..3 turns a confused enemy against other slots.
    */
   private int confusionRoll;
   /**
    * True when poison or weakness sends the turn through the status tick in mainState 2.
    */
   private boolean hasStatus;
   /**
    * Index into scene.slots of the acting enemy. reset and the paralysis skip move it forward;
    * this class does not check it against the slot count.
    */
   public int activeIndex;
   /**
    * Freezes hitIndex at the last table entry while the closing wait runs. reset clears it.
    */
   private boolean damageDone;
   /**
    * Per-unit damage for area hits, indexed like units. Downed units keep 0.
    */
   private int[] damages;
   /**
    * Damage for a single-target hit on targetUnit.
    */
   private int damage;
   /**
    * Rolled from 1..100 in nextState 1 and compared with dodgeChance.
    */
   private int chanceRoll;
   /**
    * Set by pickTarget so the random target holds for the rest of the turn.
    */
   public boolean targetPicked;
   /**
    * 1 once roll has been rolled this turn.
    */
   private int rollState;
   /**
    * Rolled from 1..10 against the skillA or skillB chance.
    */
   private int rollValue;
   /**
    * Set once rollValue is rolled. reset clears it.
    */
   private boolean chanceRolled = false;
   /**
    * Set once skillKind has been read in the tier 4 check.
    */
   private boolean skillKindLoaded;
   /**
    * This class never assigns it. update dereferences it at the start of every turn, so it must be
    * set before the first update.
    */
   SkillController effectRenderer;
   /**
    * Set by showSkillMessage the first time it draws, so it moves nextState to 1 only once a turn.
    */
   private boolean messageShown;
   /**
    * Unit that received the status, named in the nextState 6 message.
    */
   private int statusTargetIndex;
   /**
    * A tenth of the actor's max HP, removed by the poison or weakness tick.
    */
   private int statusDamage;
   /**
    * Status type 1..5 that applyDamageToUnit actually applied. It stays 0 when the target already
    * had the status.
    */
   private int appliedStatus;

   /**
    * Moves targetUnit one place forward when that unit is down (state 3), wrapping from the last
    * unit to 0. For example, with four units and unit 3 down, the target becomes 0.
    */
   private void skipDownedTarget() {
      if(((CharacterData)this.units.elementAt(this.targetUnit)).getState() == 3) {
         ++this.targetUnit;
         if(this.targetUnit > this.units.size() - 1) {
            this.targetUnit = 0;
         }
      }

   }

   /**
    * If any unit is down and not yet faintShown, that unit's name is shown (up to three lines before
    * the message row wraps) until the menu confirms. Confirming marks every downed unit as faintShown
    * and resets the current loop's unit in the scene.
    */
   private void announceDownedUnits(KGame.Graphics2 g) {
      boolean anyDown = false;
      for(int i = 0; i < this.units.size(); ++i) {
         if(((CharacterData)this.units.elementAt(i)).getState() == 3) {
            anyDown = true;
            break;
         }
      }

      // With no downed unit, or every downed unit already announced, the turn goes straight on to
      // the status message (nextState 6).
      if(anyDown) {
         boolean anyActive = false;
         for(int i = 0; i < this.units.size(); ++i) {
            if(((CharacterData)this.units.elementAt(i)).getState() == 3 && !((CharacterData)this.units.elementAt(i)).isFaintShown()) {
               anyActive = true;
               break;
            }
         }

         if(anyActive) {
            int shown = 0;
            // Each frame starts the name list again at the default message row.
            HudPainter.messageY = HudPainter.defaultY;

            for(int i = 0; i < this.units.size(); ++i) {
               if(((CharacterData)this.units.elementAt(i)).getState() == 3 && !((CharacterData)this.units.elementAt(i)).isFaintShown()) {
                  HudPainter.messageKind = 27;
                  HudPainter.waitTicker.advance();
                  HudPainter.waitTicker.setTarget(4);
                  // Every unannounced downed unit advances the same ticker each frame. The first
                  // one found after it completes does the cleanup.
                  if(HudPainter.waitTicker.isComplete()) {
                     HudPainter.messageY = HudPainter.defaultY;

                     // All downed units are marked, including ones not named yet, so none of them
                     // is announced again in a later turn.
                     for(int j = 0; j < this.units.size(); ++j) {
                        if(((CharacterData)this.units.elementAt(j)).getState() == 3) {
                           ((CharacterData)this.units.elementAt(j)).setFaintShown(true);
                        }
                     }

                     // The cleanup applies to unit i only. The loop goes on, but every downed unit
                     // is now faintShown, so no later unit matches.
                     this.scene.clearBuffs(i);
                     ((CharacterData)this.units.elementAt(i)).resetConfusedHits(0);
                     ((CharacterData)this.units.elementAt(i)).setCurse(0);
                     this.nextState = 6;
                  } else {
                     HudPainter.drawBattleMessage(g, ((CharacterData)this.units.elementAt(i)).getName(), 0);
                     ++shown;
                     HudPainter.messageY += GameWorld.fontHeight;
                     // After three names the next name goes back to the top row.
                     if(shown > 2) {
                        HudPainter.messageY = HudPainter.defaultY;
                        shown = 0;
                     }
                  }
               }
            }
         } else {
            this.nextState = 6;
         }
      } else {
         this.nextState = 6;
      }

   }

   /**
    * End-of-turn pass: for each unit in turnIndex order, equipped items with no durability left
    * get a message until the menu confirms; once turnIndex passes the last unit the enemy turn
    * ends.
    */
   private void checkSpentItems(KGame.Graphics2 g) {
      int index = this.turnIndex;
      boolean hasSpentItem = false;
      // A downed unit counts as having no spent equipment, so the check for it ends the turn.
      if(((CharacterData)this.units.elementAt(index)).getState() != 3) {
         EquipItem[] items = EquipInventory.getItems(index);

         for(int i = 0; i < items.length; ++i) {
            if(items[i].getEquippedSlot() != 0 && items[i].getDurability() == 0) {
               hasSpentItem = true;
               break;
            }
         }
      }

      if(hasSpentItem) {
         if(!this.itemsLoaded) {
            // The list is fetched once per unit and reused on later frames until that unit's
            // message is confirmed.
            this.turnItems = EquipInventory.getItems(this.turnIndex);
            this.itemsLoaded = true;
         }

         // Each spent item (equipped, durability 0) draws the unit's name with durability 0. When
         // the ticker completes, the cache is dropped and turnIndex moves to the next unit.
         for(int i = 0; i < this.turnItems.length; ++i) {
            if(this.turnItems[i].getEquippedSlot() != 0 && this.turnItems[i].getDurability() == 0) {
               HudPainter.waitTicker.advance();
               HudPainter.waitTicker.setTarget(4);
               if(!HudPainter.waitTicker.isComplete()) {
                  HudPainter.drawBattleMessage(g, ((CharacterData)this.units.elementAt(this.turnIndex)).getName(), this.turnItems[i].getDurability());
               } else {
                  this.itemsLoaded = false;
                  ++this.turnIndex;
               }
            }
         }
      } else {
         // No spent item for this unit ends the enemy's turn, and turnIndex stays where it is.
         this.reset();
      }

      // After the last unit the cursor wraps to 0 and the turn ends.
      if(this.turnIndex == this.units.size()) {
         this.turnIndex = 0;
         this.itemsLoaded = false;
         this.reset();
      }

   }

   /**
    * Picks an equipped slot 1..6 at random and takes one durability from each of the unit's items
    * equipped in that slot, keeping it at 0 or above. Slot 6 and items without a match change nothing.
    */
   private static void wearRandomEquipment(int unitIndex) {
      // The slot is rolled from 1..6. Only items whose equipped slot equals it lose durability;
      // for example, a roll of 3 wears every item in slot 3 by one.
      int slot = ImageLoader.random(1, 6);
      EquipItem[] items = EquipInventory.getItems(unitIndex);

      for(int i = 0; i < items.length; ++i) {
         if(items[i].getEquippedSlot() == slot) {
            items[i].setDurability(items[i].getDurability() - 1);
            // Durability stops at 0, so an item already at 0 stays at 0.
            if(items[i].getDurability() <= 0) {
               items[i].setDurability(0);
            }
         }
      }

   }

   private boolean hasCurse(int unitIndex) {
      boolean cursed = false;
      if(((CharacterData)this.units.elementAt(unitIndex)).getCurse() != 0) {
         cursed = true;
      }

      return cursed;
   }

   /**
    * Uses the damage showDamagePopup worked out earlier. applyDamageToUnit sets nextState 5 for
    * each unit hit; any other targetMode leaves nextState at 4.
    */
   private void applyPendingDamage() {
      switch(this.targetMode) {
      case 0:
         this.applyDamageToUnit(this.targetUnit, this.damage);
         return;
      case 1:
         for(int i = 0; i < this.units.size(); ++i) {
            if(((CharacterData)this.units.elementAt(i)).getState() != 3) {
               this.applyDamageToUnit(i, this.damages[i]);
            }
         }
      }

   }

   /**
    * Damage is computed once, on the first frame; later frames only animate the popup. Tier 1 with
    * critRoll 5 or less doubles the attack, e.g. 12 becomes 24.
    */
   private void showDamagePopup(KGame.Graphics2 g) {
      if(!this.computed) {
         // A plain attack aims at targetUnit only. A skill uses the plain attack value but with
         // magic defense through computeHitDamage, since tier is 2 or more there.
         if(this.tier < 2) {
            int power = ((Actor)this.scene.slots.elementAt(this.activeIndex)).getAttack();
            if(this.critRoll <= 5) {
               power <<= 1;
            }

            this.damage = this.computeHitDamage(this.targetUnit, power);
         } else {
            int power = ((Actor)this.scene.slots.elementAt(this.activeIndex)).getAttack();
            switch(this.targetMode) {
            case 0:
               this.damage = this.computeHitDamage(this.targetUnit, power);
               break;
            case 1:
               // A fresh array for each hit. Downed units are skipped and keep 0, and
               // applyPendingDamage skips them too.
               this.damages = new int[this.units.size()];

               for(int i = 0; i < this.units.size(); ++i) {
                  if(((CharacterData)this.units.elementAt(i)).getState() != 3) {
                     this.damages[i] = this.computeHitDamage(i, power);
                  }
               }
            }
         }

         this.computed = true;
      }

      // Moves the popup one table entry per frame until damageDone freezes it at the last one.
      if(!this.damageDone) {
         ++this.hitIndex;
      }

      HudPainter.messageKind = 2;
      switch(this.targetMode) {
      case 0:
         ((CharacterData)this.units.elementAt(this.targetUnit)).setState(1);
         HudPainter.drawBattleMessage(g, ((CharacterData)this.units.elementAt(this.targetUnit)).getName(), this.damage);
         // The number rises by the table offset. For example, at hitIndex 4 it is drawn at posY +
         // 13 - 16, three pixels above posY.
         HudPainter.drawNumber(g, HudPainter.gbloodImage, "-" + String.valueOf(this.damage), ((CharacterData)this.units.elementAt(this.targetUnit)).getPosX() - 5, ((CharacterData)this.units.elementAt(this.targetUnit)).getPosY() + 13 - this.damageTable[this.hitIndex], 11, 14);
         break;
      case 1:
         int shown = 0;
         HudPainter.messageOffset = 0;

         for(int i = 0; i < this.units.size(); ++i) {
            if(((CharacterData)this.units.elementAt(i)).getState() != 3) {
               ((CharacterData)this.units.elementAt(i)).setState(1);
               // With more than three units the message list starts one font line higher.
               if(this.units.size() > 3) {
                  HudPainter.messageY = HudPainter.defaultY - GameWorld.fontHeight;
               }

               HudPainter.drawBattleMessage(g, ((CharacterData)this.units.elementAt(i)).getName(), this.damages[i]);
               HudPainter.drawNumber(g, HudPainter.gbloodImage, "-" + String.valueOf(this.damages[i]), ((CharacterData)this.units.elementAt(i)).getPosX(), ((CharacterData)this.units.elementAt(i)).getPosY() + 13 - this.damageTable[this.hitIndex], 11, 14);
               ++shown;
               HudPainter.messageOffset += GameWorld.fontHeight;
               // After four names the message offset goes back to the first line.
               if(shown > 3) {
                  HudPainter.messageOffset = 0;
                  shown = 0;
               }
            }
         }
      }

      // When hitIndex reaches 9, a one-count wait runs. Then the popup state is cleared so the
      // next hit recomputes, and nextState 4 applies the damage.
      if(this.hitIndex == this.damageTable.length - 1) {
         this.damageDone = true;
         HudPainter.waitTicker.advance();
         HudPainter.waitTicker.setTarget(1);
         if(HudPainter.waitTicker.isComplete()) {
            this.nextState = 4;
            HudPainter.messageOffset = 0;
            HudPainter.messageY = HudPainter.defaultY;
            this.hitIndex = 0;
            this.computed = false;
         }
      }

   }

   /**
    * The random target is chosen once per turn; targetPicked is cleared in reset.
    */
   private void pickTarget() {
      if(!this.targetPicked) {
         // The draw covers every index, downed units included. Callers follow it with
         // skipDownedTarget.
         this.targetUnit = ImageLoader.random(0, this.units.size() - 1);
         this.targetPicked = true;
      }

   }

   /**
    * Holds the actor in state 1 and the target or targets in the hit pose (state 2) until
    * CharacterData.animationDone is raised. It then clears that static flag and the overlay flags
    * and moves on to the popup.
    */
   private void setAttackingState() {
      ((Actor)this.scene.slots.elementAt(this.activeIndex)).setState(1);
      BlinkOverlay.animating = true;
      // Only critRoll values below 5 flash the overlay. The doubled damage in showDamagePopup also
      // covers exactly 5.
      if(this.critRoll < 5) {
         BlinkOverlay.flashing = true;
      }

      switch(this.targetMode) {
      case 0:
         ((CharacterData)this.units.elementAt(this.targetUnit)).setState(2);
         break;
      case 1:
         for(int i = 0; i < this.units.size(); ++i) {
            if(((CharacterData)this.units.elementAt(i)).getState() != 3) {
               ((CharacterData)this.units.elementAt(i)).setState(2);
            }
         }
      }

      if(CharacterData.animationDone) {
         this.nextState = 3;
         CharacterData.animationDone = false;
         BlinkOverlay.animating = false;
         BlinkOverlay.flashing = false;
      }

   }

   /**
    * Path taken when there is no slot-on-slot attack. A roll at or below dodgeChance against a live
    * unit plays the charge animation with message 3 and ends the turn with no damage. A failed
    * roll with a plain attack debuffs the target and goes to the attack animation. Skills go
    * through castPhase.
    */
   private void attackUnits(KGame.Graphics2 g) {
      // No work is done on frames where GameCanvas.verify14() returns true.
      if(GameCanvas.verify14()) {
         return;
      }

      if(this.chanceRoll <= this.dodgeChance) {
         // A downed target gets no miss. The turn instead moves the target on one unit and tries
         // again on the next frame.
         if(((CharacterData)this.units.elementAt(this.targetUnit)).getState() != 3) {
            // The miss number uses the same rising table as the damage popup, drawn 15 pixels
            // lower. When it ends, the turn closes through reset.
            if(this.showingMiss) {
               HudPainter.messageKind = 3;
               HudPainter.drawBattleMessage(g, ((CharacterData)this.units.elementAt(this.targetUnit)).getName(), 0);
               HudPainter.drawMiss(g, ((CharacterData)this.units.elementAt(this.targetUnit)).getPosX(), ((CharacterData)this.units.elementAt(this.targetUnit)).getPosY() + 13 + 15 - this.damageTable[this.hitIndex]);
               if(!this.damageDone) {
                  ++this.hitIndex;
               }

               if(this.hitIndex == this.damageTable.length - 1) {
                  this.damageDone = true;
                  HudPainter.waitTicker.advance();
                  HudPainter.waitTicker.setTarget(1);
                  if(HudPainter.waitTicker.isComplete()) {
                     ((Actor)this.scene.slots.elementAt(this.activeIndex)).setState(1);
                     this.reset();
                     this.hitIndex = 0;
                     this.showingMiss = false;
                     return;
                  }
               }

               return;
            }

            ((Actor)this.scene.slots.elementAt(this.activeIndex)).setState(4);
            if(((Actor)this.scene.slots.elementAt(this.activeIndex)).finished) {
               this.showingMiss = true;
               ((Actor)this.scene.slots.elementAt(this.activeIndex)).startSprite(0);
            }
         } else {
            this.pickTarget();
            this.skipDownedTarget();
         }

         return;
      }

      // Plain attack: once the charge sprite has finished, the target's equipment wears and
      // nextState 2 plays the hit animation. Until then the same frame repeats.
      if(this.tier < 2) {
         this.pickTarget();
         this.skipDownedTarget();
         ((Actor)this.scene.slots.elementAt(this.activeIndex)).setState(4);
         if(((Actor)this.scene.slots.elementAt(this.activeIndex)).finished) {
            ((Actor)this.scene.slots.elementAt(this.activeIndex)).startSprite(0);
            this.nextState = 2;
            wearRandomEquipment(this.targetUnit);
         }

         return;
      }

      // A finished wind-up moves the cast into its effect phase.
      if(((Actor)this.scene.slots.elementAt(this.activeIndex)).finished) {
         ((Actor)this.scene.slots.elementAt(this.activeIndex)).startSprite(0);
         this.castPhase = 1;
      }

      if(this.castPhase == 0) {
         ((Actor)this.scene.slots.elementAt(this.activeIndex)).setState(4);
         return;
      }

      if(this.castPhase == 1) {
         // effectDone stays 0 while the effect renderer is still drawing; once it becomes nonzero
         // the cast resolves.
         if(this.effectDone == 0) {
            // Kind 0 draws the effect on the target, or on each living unit for targetMode 1. Any
            // other kind draws it on the actor itself.
            if(this.skillKind == 0) {
               switch(this.targetMode) {
               case 0:
                  this.pickTarget();
                  this.skipDownedTarget();
                  int posX = ((CharacterData)this.units.elementAt(this.targetUnit)).getPosX();
                  int posY = ((CharacterData)this.units.elementAt(this.targetUnit)).getPosY();
                  this.effectRenderer.performSkill(g, this, this.effectId, this.frames, posX + 10, posY + 10);
                  break;
               case 1:
                  for(int i = 0; i < this.units.size(); ++i) {
                     if(((CharacterData)this.units.elementAt(i)).getState() != 3) {
                        // The area effect is placed at the unit position + 23 across and + 18
                        // down, while the single-target effect uses + 10 for both.
                        int x = ((CharacterData)this.units.elementAt(i)).getPosX() + 13;
                        int y = ((CharacterData)this.units.elementAt(i)).getPosY() + 13;
                        this.effectRenderer.performSkill(g, this, this.effectId, this.frames, x + 10, y + 5);
                     }
                  }

                  return;
               default:
                  return;
               }
            } else {
               int posX = ((Actor)this.scene.slots.elementAt(this.activeIndex)).getPosX();
               int posY = ((Actor)this.scene.slots.elementAt(this.activeIndex)).getPosY();
               this.effectRenderer.performSkill(g, this, this.effectId, this.frames, posX + 10, posY);
            }

            return;
         }

         // A finished kind 0 effect goes on to the hit animation like a plain attack, and the
         // target's equipment wears first.
         if(this.skillKind == 0) {
            this.nextState = 2;
            this.castPhase = 0;
            wearRandomEquipment(this.targetUnit);
            return;
         }

         // self-targeted skill: restore half of the maximum
         int half = ((Actor)this.scene.slots.elementAt(this.activeIndex)).getMaxHp() / 2;
         ((Actor)this.scene.slots.elementAt(this.activeIndex)).addHp(half);
         this.castPhase = 0;
         ((Actor)this.scene.slots.elementAt(this.activeIndex)).setState(1);
         this.reset();
      }

   }

   /**
    * Reads the equipped item's code for this slot. A code of 0 means an empty slot and counts as
    * 0. Otherwise the given column of /allEquip.db is parsed as an int, and Integer.parseInt
    * throws on text that is not a number.
    */
   public static int lookupEquipValue(int unitIndex, int slot, int column) {
      int equipId = EquipInventory.findEquippedCode(unitIndex, slot);
      if(equipId == 0) {
         return 0;
      } else {
         String value = DbLoader.lookup("/allEquip.db", String.valueOf(equipId), column);
         return Integer.parseInt(value);
      }
   }

   /**
    * Column 10 uses the unit's dodge and column 11 its magic dodge, each plus the same column
    * summed over equipment slots 2..6. When GameCanvas.verify18() is true the value is 0.
    */
   private int calculateDodgeValue(int unitIndex, int column) {
      if(GameCanvas.verify18()) {
         return 0;
      } else {
         int base;
         if(column == 10) {
            base = ((CharacterData)this.units.elementAt(unitIndex)).getDodge();
         } else {
            base = ((CharacterData)this.units.elementAt(unitIndex)).getMagicDodge();
         }

         return base + sumEquipStats(unitIndex, column);
      }
   }

   /**
    * Defense is the five equipment slots (column 7 physical, 8 for skills) plus the unit's defense
    * or magicDefense, halved while the unit has a curse. Result = attack - defense, clamped to 0;
    * e.g. 40 - (20+5) = 15, or 40 - 12 = 28 when halved.
    */
   private int computeHitDamage(int unitIndex, int attack) {
      int defense;
      if(this.tier < 2) {
         // Equipment slot 1 is not part of defense; only slots 2..6 are read.
         int slot2 = lookupEquipValue(unitIndex, 2, 7);
         int slot3 = lookupEquipValue(unitIndex, 3, 7);
         int slot4 = lookupEquipValue(unitIndex, 4, 7);
         int slot5 = lookupEquipValue(unitIndex, 5, 7);
         int slot6 = lookupEquipValue(unitIndex, 6, 7);
         int unitDefense = ((CharacterData)this.units.elementAt(unitIndex)).getDefense();
         // defenseBuffed and magicDefenseBuffed wear off on the second hit taken here, also taking
         // the stored defenseBuff back off defense or magicDefenseBuff off magicDefense. Calculating
         // damage therefore changes unit state, so it has to run only once per hit.
         if(((CharacterData)this.units.elementAt(unitIndex)).isDefenseBuffed()) {
            ((CharacterData)this.units.elementAt(unitIndex)).recordDefenseBuffHit(1);
            if(((CharacterData)this.units.elementAt(unitIndex)).getDefenseBuffHits() == 2) {
               ((CharacterData)this.units.elementAt(unitIndex)).resetDefenseBuffHits(0);
               ((CharacterData)this.units.elementAt(unitIndex)).setDefenseBuffed(false);
               int buff = ((CharacterData)this.units.elementAt(unitIndex)).getDefenseBuff();
               ((CharacterData)this.units.elementAt(unitIndex)).addDefense(-buff);
            }
         }

         defense = slot2 + slot3 + slot4 + slot5 + slot6 + unitDefense;
         if(this.hasCurse(unitIndex)) {
            // Integer halving, so an odd total loses its half point; for example, 25 becomes 12.
            defense /= 2;
         }
      } else {
         int slot2 = lookupEquipValue(unitIndex, 2, 8);
         int slot3 = lookupEquipValue(unitIndex, 3, 8);
         int slot4 = lookupEquipValue(unitIndex, 4, 8);
         int slot5 = lookupEquipValue(unitIndex, 5, 8);
         int slot6 = lookupEquipValue(unitIndex, 6, 8);
         int unitMagicDefense = ((CharacterData)this.units.elementAt(unitIndex)).getMagicDefense();
         if(((CharacterData)this.units.elementAt(unitIndex)).isMagicDefenseBuffed()) {
            ((CharacterData)this.units.elementAt(unitIndex)).recordMagicDefenseBuffHit(1);
            if(((CharacterData)this.units.elementAt(unitIndex)).getMagicDefenseBuffHits() == 2) {
               ((CharacterData)this.units.elementAt(unitIndex)).resetMagicDefenseBuffHits(0);
               ((CharacterData)this.units.elementAt(unitIndex)).setMagicDefenseBuffed(false);
               int buff = ((CharacterData)this.units.elementAt(unitIndex)).getMagicDefenseBuff();
               ((CharacterData)this.units.elementAt(unitIndex)).addMagicDefense(-buff);
            }
         }

         defense = slot2 + slot3 + slot4 + slot5 + slot6 + unitMagicDefense;
         if(this.hasCurse(unitIndex)) {
            defense /= 2;
         }
      }

      // Defense at or above the attack gives 0 damage, never a negative number.
      int result = attack - defense;
      if(result <= 0) {
         result = 0;
      }

      return result;
   }

   /**
    * Totals one equipment column over slots 2..6, the same slots computeHitDamage reads.
    */
   public static int sumEquipStats(int unitIndex, int column) {
      return lookupEquipValue(unitIndex, 2, column) + lookupEquipValue(unitIndex, 3, column) + lookupEquipValue(unitIndex, 4, column) + lookupEquipValue(unitIndex, 5, column) + lookupEquipValue(unitIndex, 6, column);
   }

   /**
    * Tier 2, 3 and 4 map to skillA, skillB and skillC. Tier 1 gives 0.
    */
   private int getSkillId() {
      int skillId = 0;
      switch(this.tier) {
      case 2:
         skillId = ((Actor)this.scene.slots.elementAt(this.activeIndex)).getSkillA();
         break;
      case 3:
         skillId = ((Actor)this.scene.slots.elementAt(this.activeIndex)).getSkillB();
         break;
      case 4:
         skillId = ((Actor)this.scene.slots.elementAt(this.activeIndex)).getSkillC();
      }

      return skillId;
   }

   /**
    * The skill only runs while hp is below maxHp / 10 * skillC; e.g. max 200 and
    * skillC 3 gives 60. Integer division happens first, so with max under 10 the limit is 0 and
    * the skill never runs. Otherwise the turn falls back to a plain attack.
    */
   private void trySkill(KGame.Graphics2 g) {
      int skillC = ((Actor)this.scene.slots.elementAt(this.activeIndex)).getSkillC();
      // The product is computed every frame, so a heal mid-turn can change the outcome.
      if(((Actor)this.scene.slots.elementAt(this.activeIndex)).getHp() < ((Actor)this.scene.slots.elementAt(this.activeIndex)).getMaxHp() / 10 * skillC) {
         this.runSkill(g);
         return;
      }

      // Falling back to tier 1 makes the next frame run the plain-attack branch of update.
      this.tier = 1;
   }

   private void runSkill(KGame.Graphics2 g) {
      // The skill row is read once per turn, so every later frame reuses the same targetMode,
      // effect and frames.
      if(!this.skillLoaded) {
         int skillId = this.getSkillId();
         // Every lookup uses the id from getSkillId. Columns: 3 kind, 18 effect id, 19 animation
         // code, 7 status type, 4 target mode, 2 name, 15 physical percent.
         this.skillKind = Integer.parseInt(DbLoader.lookup("/allSkill.db", String.valueOf(skillId), 3));
         this.effectId = Integer.parseInt(DbLoader.lookup("/allSkill.db", String.valueOf(skillId), 18));
         String code = DbLoader.lookup("/allSkill.db", String.valueOf(skillId), 19);
         this.skillEffect = Integer.parseInt(DbLoader.lookup("/allSkill.db", String.valueOf(skillId), 7));
         this.targetMode = Integer.parseInt(DbLoader.lookup("/allSkill.db", String.valueOf(skillId), 4));
         this.skillName = DbLoader.lookup("/allSkill.db", String.valueOf(skillId), 2);
         this.physicalPercent = Integer.parseInt(DbLoader.lookup("/allSkill.db", String.valueOf(skillId), 15));
         // The code string is parsed by the scene into skillParams, which become the animation
         // frames given to the effect renderer.
         this.scene.parseSkillParams(code);
         this.frames = this.scene.skillParams;
         this.skillLoaded = true;
      }

      // Each frame after loading continues the shared attack flow with these skill values.
      this.runStateMachine(g);
   }

   public final void update(KGame.Graphics2 g) {
      // The whole frame is skipped while GameCanvas.verify14() returns true.
      if(GameCanvas.verify14()) {
         return;
      }

      // mainState 0 sets up the turn, 1 runs the chosen action, and 2 applies the poison or
      // weakness tick.
      switch(this.mainState) {
      case 0:
         // A nonzero paralysis makes the enemy lose its turn: the message stays until the menu
         // confirms, then the paralysis is cleared and the next slot takes over.
         if(((Actor)this.scene.slots.elementAt(this.activeIndex)).getParalysis() == 0) {
            if(!this.finished) {
               // tier 1 is a plain attack, 2 to 4 try the skill stored in skillA, skillB or skillC.
               // critRoll 0..99 is used elsewhere: a value of 5 or less doubles attack power and
               // changes the message.
               this.tier = ImageLoader.random(1, 4);
               this.critRoll = ImageLoader.random(0, 99);
               // The effect renderer's instance and static fields are rewound so each turn's
               // effect starts from its first frame.
               this.effectRenderer.finished = false;
               SkillController.phase = 0;
               SkillController.index = 0;
               this.effectRenderer.initialized = false;
               SkillController.busy = false;
               this.effectRenderer.delay = 0;
               // Poison is checked before weakness, so when both are set only message
               // kind 24 is shown; either one sends the turn through the status tick in mainState
               // 2.
               if(((Actor)this.scene.slots.elementAt(this.activeIndex)).getPoison() != 0) {
                  HudPainter.messageKind = 24;
                  this.hasStatus = true;
               } else if(((Actor)this.scene.slots.elementAt(this.activeIndex)).getWeakness() != 0) {
                  HudPainter.messageKind = 25;
                  this.hasStatus = true;
               }

               // The status tick removes a tenth of max HP, e.g. 250 max gives 25 (integer
               // division).
               this.statusDamage = ((Actor)this.scene.slots.elementAt(this.activeIndex)).getMaxHp() / 10;
               this.finished = true;
            }

            // The state is chosen on the frame after setup too, since finished is then true and
            // the roll is skipped.
            if(this.hasStatus) {
               this.mainState = 2;
            } else {
               this.mainState = 1;
            }
            return;
         }

         HudPainter.waitTicker.advance();
         HudPainter.waitTicker.setTarget(4);
         if(!HudPainter.waitTicker.isComplete()) {
            HudPainter.messageKind = 65;
            HudPainter.drawBattleMessage(g, ((Actor)this.scene.slots.elementAt(this.activeIndex)).getLabel(), 0);
         } else {
            ((Actor)this.scene.slots.elementAt(this.activeIndex)).setParalysis(0);
            // The skip moves straight to the next slot without reset, so the turn flags set by a
            // normal turn are left as they are.
            ++this.activeIndex;
         }
         return;
      case 1:
         switch(this.tier) {
         case 1:
            if(this.rollState == 0) {
               // Rolled once per turn thanks to rollState; 5 or less (5 in 100) attacks even when
               // HP is low or escape is blocked.
               this.roll = ImageLoader.random(1, 100);
               this.rollState = 1;
            }

            // A roll of 1..5 attacks straight away, even when HP is low.
            if(this.roll <= 5) {
               this.runStateMachine(g);
               return;
            }

            if(!enemyEscapeBlocked) {
               // Below a tenth of max HP the enemy skips attacking, shows message 4 and is
               // put into state 5 instead.
               if(((Actor)this.scene.slots.elementAt(this.activeIndex)).getHp() < ((Actor)this.scene.slots.elementAt(this.activeIndex)).getMaxHp() / 10) {
                  HudPainter.messageKind = 4;
                  HudPainter.waitTicker.advance();
                  HudPainter.waitTicker.setTarget(4);
                  if(!HudPainter.waitTicker.isComplete()) {
                     HudPainter.drawBattleMessage(g, ((Actor)this.scene.slots.elementAt(this.activeIndex)).getLabel(), 0);
                     return;
                  }

                  ((Actor)this.scene.slots.elementAt(this.activeIndex)).setState(5);
                  this.rollState = 0;
                  this.hasStatus = false;
                  this.subState = 0;
                  this.finished = false;
                  this.mainState = 0;
                  return;
               }

               this.runStateMachine(g);
               return;
            }

            this.runStateMachine(g);
            return;
         case 2:
            if(((Actor)this.scene.slots.elementAt(this.activeIndex)).getSkillA() != 65535) {
               // The same skillA value serves as the 1..10 chance here and as the skill id in
               // getSkillId. For example, skillA 4 runs on rollValue 1..4, four times in ten;
               // 65535 means the slot has no skill.
               int chance = ((Actor)this.scene.slots.elementAt(this.activeIndex)).getSkillA();
               // chanceRolled is cleared in reset, so each turn rolls rollValue once.
               if(!this.chanceRolled) {
                  this.rollValue = ImageLoader.random(1, 10);
                  this.chanceRolled = true;
               }

               if(this.rollValue <= chance) {
                  this.runSkill(g);
                  return;
               }

               // A failed roll falls back to the plain attack on the next frame; the skill row is
               // never read.
               this.tier = 1;
               return;
            }

            this.tier = 1;
            return;
         case 3:
            if(((Actor)this.scene.slots.elementAt(this.activeIndex)).getSkillB() != 65535) {
               // Same rule as skillA: the value is both the chance and the skill id.
               int chance = ((Actor)this.scene.slots.elementAt(this.activeIndex)).getSkillB();
               if(!this.chanceRolled) {
                  this.rollValue = ImageLoader.random(1, 10);
                  this.chanceRolled = true;
               }

               if(this.rollValue <= chance) {
                  this.runSkill(g);
                  return;
               }

               this.tier = 1;
               return;
            }

            this.tier = 1;
            return;
         case 4:
            if(((Actor)this.scene.slots.elementAt(this.activeIndex)).getSkillC() != 65535) {
               // skillC is the id here, and the chance is the HP limit in trySkill.
               int skillId = this.getSkillId();
               // skillKindLoaded caches the kind lookup across frames; it is cleared in reset and when a
               // kind-1 skill falls back because the actor is ready.
               if(!this.skillKindLoaded) {
                  this.skillKind = Integer.parseInt(DbLoader.lookup("/allSkill.db", String.valueOf(skillId), 3));
                  this.skillKindLoaded = true;
               }

               // Kind 1 is the self-targeted restore: it is skipped when the actor already reports
               // ready and otherwise goes through the HP check in trySkill.
               if(this.skillKind == 1) {
                  if(((Actor)this.scene.slots.elementAt(this.activeIndex)).isReady()) {
                     this.skillKindLoaded = false;
                     this.tier = 1;
                     return;
                  }

                  this.trySkill(g);
                  return;
               }

               // Kind 0 needs the same HP limit. Other kinds take neither branch.
               if(this.skillKind == 0) {
                  this.trySkill(g);
               }
               return;
            }

            this.tier = 1;
            return;
         default:
            return;
         }
      case 2:
         // subState 0 waits for the menu to confirm before taking the HP off; statusTick 1
         // then tells processDefeatedSlots to come back to subState 2 rather than ending the turn.
         if(this.subState == 0) {
            // The tick is drawn with the amount until the ticker completes, and only then is the
            // HP taken off.
            int index = this.activeIndex;
            int amount = this.statusDamage;
            HudPainter.waitTicker.advance();
            HudPainter.waitTicker.setTarget(4);
            boolean applied;
            if(!HudPainter.waitTicker.isComplete()) {
               HudPainter.drawBattleMessage(g, ((Actor)this.scene.slots.elementAt(index)).getLabel(), amount);
               applied = false;
            } else {
               ((Actor)this.scene.slots.elementAt(index)).addHp(-amount);
               applied = true;
            }

            if(applied) {
               this.scene.statusTick = 1;
               // resolveTarget checks the actor after its HP drop, and subState 1 then handles a
               // slot that died from the tick.
               this.scene.resolveTarget(this.activeIndex);
               this.subState = 1;
            }
            return;
         }

         if(this.subState == 1) {
            this.processDefeatedSlots(g);
            return;
         }

         // After the tick the turn continues with the normal action, with hasStatus and statusTick
         // cleared.
         if(this.subState == 2) {
            this.hasStatus = false;
            this.mainState = 1;
            this.scene.statusTick = 0;
            this.subState = 0;
         }
      }
   }

   /**
    * Called every frame while the turn is in the attack flow. Each case does one frame of work
    * and, when its step ends, sets nextState, subState or calls reset.
    */
   private void runStateMachine(KGame.Graphics2 g) {
      switch(this.nextState) {
      case 0:
         // showSkillMessage moves nextState to 1 on its first draw.
         this.showSkillMessage(g);
         return;
      case 1:
         // The message keeps drawing during the rolls, and initState makes the rolls happen only
         // on the first of these frames.
         this.showSkillMessage(g);
         if(initState == 0) {
            ((Actor)this.scene.slots.elementAt(this.activeIndex)).startSprite(1);
            this.chanceRoll = ImageLoader.random(1, 100);
            this.pickTarget();
            this.skipDownedTarget();
            int hitValue;
            if(this.tier < 2) {
               // Column 10 is physical dodge for plain attacks, column 11 magic dodge for skills.
               hitValue = this.calculateDodgeValue(this.targetUnit, 10);
            } else {
               hitValue = this.calculateDodgeValue(this.targetUnit, 11);
            }

            // dodgeChance = the target's dodge (tier 1) or magicDodge (skills) plus the matching
            // equipment column, minus twice the actor's accuracy. E.g. 30 + 10 - 2*8 = 24, so a
            // chanceRoll of 24 or less out of 100 takes the branch in attackUnits that aims at
            // the unit.
            this.dodgeChance = hitValue - (((Actor)this.scene.slots.elementAt(this.activeIndex)).getAccuracy() << 1);
            this.confusionRoll = ImageLoader.random(1, 10);
            initState = 1;
         }

         // With confusion and at least one other slot, confusionRoll 1..3 (3 in 10) turns the
         // attack on another enemy slot instead of the units.
         if(((Actor)this.scene.slots.elementAt(this.activeIndex)).getConfusion() != 0 && this.scene.slots.size() > 1) {
            if(this.confusionRoll > 3) {
               this.attackUnits(g);
               return;
            }

            // Steps: 0 picks the slot and plays the wind-up or effect, 5 waits for the sprite, 1
            // plays the hit, 2 shows damage, 3 resolves the targets, 4 handles slots that died.
            switch(this.subState) {
            case 0:
               ((Actor)this.scene.slots.elementAt(this.activeIndex)).setState(4);
               if(this.tier < 2) {
                  if(!this.targetChosen) {
                     // The roll can land on the actor itself. That attempt is dropped, and the
                     // next frame rolls again.
                     this.targetIndex = ImageLoader.random(0, this.scene.slots.size() - 1);
                     int power = ((Actor)this.scene.slots.elementAt(this.activeIndex)).getAttack();
                     if(this.critRoll <= 5) {
                        power <<= 1;
                     }

                     // Damage against an enemy slot is attack minus its defense and is not clamped,
                     // so it can be negative.
                     this.pendingDamage = power - ((Actor)this.scene.slots.elementAt(this.targetIndex)).getDefense();
                     this.targetChosen = true;
                  }

                  // Landing on itself clears targetChosen, so the next frame rolls a new slot.
                  if(this.targetIndex == this.activeIndex) {
                     this.targetChosen = false;
                  } else {
                     this.subState = 5;
                  }
               } else {
                  switch(this.targetMode) {
                  case 0:
                     if(!this.targetChosen) {
                        this.targetIndex = ImageLoader.random(0, this.scene.slots.size() - 1);
                        // The confused single-target skill uses plain attack minus the slot's
                        // defense, without the doubling or the percent multiplier.
                        this.pendingDamage = ((Actor)this.scene.slots.elementAt(this.activeIndex)).getAttack() - ((Actor)this.scene.slots.elementAt(this.targetIndex)).getDefense();
                        this.targetChosen = true;
                     }

                     if(this.targetIndex != this.activeIndex) {
                        int posX = ((Actor)this.scene.slots.elementAt(this.targetIndex)).getPosX();
                        int posY = ((Actor)this.scene.slots.elementAt(this.targetIndex)).getPosY();
                        this.effectRenderer.performSkill(g, this, this.effectId, this.frames, posX + 20, posY);
                        // effectDone is set to 1 by the effect renderer when the effect finishes;
                        // clearing it here readies the next use.
                        if(this.effectDone == 1) {
                           this.subState = 5;
                           this.effectDone = 0;
                        }
                     } else {
                        this.targetChosen = false;
                     }
                     break;
                  case 1:
                     if(!this.targetChosen) {
                        this.spreadDamage = null;
                        // Worked out once per attempt. For example, attack 30 and percent 250 give
                        // 30 × 2 = 60, so a slot with 20 defense takes 40.
                        this.spreadDamage = new int[this.scene.slots.size()];

                        for(int i = 0; i < this.scene.slots.size(); ++i) {
                           if(i != this.activeIndex) {
                              int multiplier;
                              // physicalPercent / 100 is the multiplier with a floor of 1, e.g. 250
                              // gives 2 and 50 gives 1.
                              if((multiplier = this.physicalPercent / 100) == 0) {
                                 multiplier = 1;
                              }

                              this.spreadDamage[i] = ((Actor)this.scene.slots.elementAt(this.activeIndex)).getAttack() * multiplier - ((Actor)this.scene.slots.elementAt(i)).getDefense();
                           }
                        }

                        this.targetChosen = true;
                     }

                     // The effect is drawn on every other slot, including slots already down.
                     for(int i = 0; i < this.scene.slots.size(); ++i) {
                        if(i != this.activeIndex) {
                           int posX = ((Actor)this.scene.slots.elementAt(i)).getPosX();
                           int posY = ((Actor)this.scene.slots.elementAt(i)).getPosY();
                           this.effectRenderer.performSkill(g, this, this.effectId, this.frames, posX + 20, posY);
                        }
                     }

                     if(this.effectDone == 1) {
                        this.subState = 5;
                        this.effectDone = 0;
                     }
                  }
               }
               return;
            case 1:
               // critRoll below 5 also flashes here. The static Actor.cycleDone ends the hit pose
               // and is reset for the next use.
               BlinkOverlay.animating = true;
               if(this.critRoll < 5) {
                  BlinkOverlay.flashing = true;
               }

               switch(this.targetMode) {
               case 0:
                  ((Actor)this.scene.slots.elementAt(this.targetIndex)).setState(2);
                  break;
               case 1:
                  for(int i = 0; i < this.scene.slots.size(); ++i) {
                     if(i != this.activeIndex) {
                        ((Actor)this.scene.slots.elementAt(i)).setState(2);
                     }
                  }
               }

               if(Actor.cycleDone) {
                  this.subState = 2;
                  BlinkOverlay.animating = false;
                  BlinkOverlay.flashing = false;
                  Actor.cycleDone = false;
               }
               return;
            case 2:
               // Both single and area hits draw their numbers on the rising damageTable offsets
               // while hitIndex moves up.
               switch(this.targetMode) {
               case 0:
                  ((Actor)this.scene.slots.elementAt(this.targetIndex)).setState(1);
                  this.scene.damageEnemy(this.targetIndex, this.pendingDamage);
                  HudPainter.messageKind = 23;
                  HudPainter.drawBattleMessage(g, ((Actor)this.scene.slots.elementAt(this.activeIndex)).getLabel(), this.pendingDamage);
                  HudPainter.drawNumber(g, HudPainter.gbloodImage, "-" + String.valueOf(this.pendingDamage), ((Actor)this.scene.slots.elementAt(this.targetIndex)).getPosX(), ((Actor)this.scene.slots.elementAt(this.targetIndex)).getPosY() - this.damageTable[this.hitIndex], 11, 14);
                  break;
               case 1:
                  HudPainter.messageKind = 44;
                  HudPainter.drawBattleMessage(g, ((Actor)this.scene.slots.elementAt(this.activeIndex)).getLabel(), 0);

                  for(int i = 0; i < this.scene.slots.size(); ++i) {
                     if(i != this.activeIndex) {
                        ((Actor)this.scene.slots.elementAt(i)).setState(1);
                        this.scene.damageEnemy(i, this.spreadDamage[i]);
                        // Area numbers shift left by a quarter of the slot's sprite width.
                        HudPainter.drawNumber(g, HudPainter.gbloodImage, "-" + String.valueOf(this.spreadDamage[i]), ((Actor)this.scene.slots.elementAt(i)).getPosX() - ((Actor)this.scene.slots.elementAt(i)).getSpriteWidth() / 4, ((Actor)this.scene.slots.elementAt(i)).getPosY() - this.damageTable[this.hitIndex], 11, 14);
                     }
                  }
               }

               if(!this.damageDone) {
                  ++this.hitIndex;
               }

               // At the last table entry a one-count wait runs, then the targets are resolved.
               if(this.hitIndex == this.damageTable.length - 1) {
                  this.damageDone = true;
                  HudPainter.waitTicker.advance();
                  HudPainter.waitTicker.setTarget(1);
                  if(HudPainter.waitTicker.isComplete()) {
                     this.subState = 3;
                     this.hitIndex = 0;
                  }
               }
               return;
            case 3:
               this.endAttack();
               return;
            case 4:
               this.processDefeatedSlots(g);
               return;
            case 5:
               // Waits for the actor's wind-up sprite to end before the hit animation starts.
               if(((Actor)this.scene.slots.elementAt(this.activeIndex)).finished) {
                  ((Actor)this.scene.slots.elementAt(this.activeIndex)).startSprite(0);
                  ((Actor)this.scene.slots.elementAt(this.activeIndex)).setState(1);
                  this.subState = 1;
               }
               return;
            default:
               return;
            }
         } else {
            // Without confusion, or with only the actor's own slot left, the attack goes at the
            // player's units.
            this.attackUnits(g);
         }

         return;
      case 2:
         this.showSkillMessage(g);
         this.setAttackingState();
         return;
      case 3:
         // The skill message is skipped only with exactly four units and an area hit. In every
         // other case it is drawn above the damage lines.
         if(this.units.size() != 4 || this.targetMode != 1) {
            this.showSkillMessage(g);
         }

         this.showDamagePopup(g);
         return;
      case 4:
         this.applyPendingDamage();
         return;
      case 5:
         this.announceDownedUnits(g);
         return;
      case 6:
         // statusRolled 1 means a status was attempted in applyDamageToUnit. appliedStatus selects
         // message 31..35 by status type; it is 0 when the target already had the status, so the
         // message kind is unchanged.
         if(this.statusRolled == 1) {
            HudPainter.waitTicker.advance();
            HudPainter.waitTicker.setTarget(4);
            if(HudPainter.waitTicker.isComplete()) {
               this.appliedStatus = 0;
               this.statusRolled = 0;
               this.nextState = 7;
               return;
            }

            // appliedStatus 0 matches no case and keeps the previous message kind.
            switch(this.appliedStatus) {
            case 1:
               HudPainter.messageKind = 31;
               break;
            case 2:
               HudPainter.messageKind = 32;
               break;
            case 3:
               HudPainter.messageKind = 33;
               break;
            case 4:
               HudPainter.messageKind = 34;
               break;
            case 5:
               HudPainter.messageKind = 35;
            }

            // The message names statusTargetIndex, the last unit a status roll landed on.
            HudPainter.drawBattleMessage(g, ((CharacterData)this.units.elementAt(this.statusTargetIndex)).getName(), 0);
         } else {
            this.nextState = 7;
         }

         return;
      case 7:
         // Step 7 ends the turn once the spent-equipment pass finishes or finds nothing.
         this.checkSpentItems(g);
      }
   }

   /**
    * Waits for each dying slot (state 6) to be confirmed before setting it to state 3, then either
    * returns to the status tick (statusTick 1) or ends the turn.
    */
   private void processDefeatedSlots(KGame.Graphics2 g) {
      if(GameCanvas.verify14()) {
         return;
      }

      // Each dying slot shares the one ticker. On completion it goes to state 3, and the turn
      // either returns to the tick or ends.
      boolean anyDying = false;
      for(int i = 0; i < this.scene.slots.size(); ++i) {
         if(((Actor)this.scene.slots.elementAt(i)).getState() == 6) {
            anyDying = true;
            break;
         }
      }

      if(anyDying) {
         for(int i = 0; i < this.scene.slots.size(); ++i) {
            if(((Actor)this.scene.slots.elementAt(i)).getState() == 6) {
               HudPainter.messageY = HudPainter.defaultY;
               HudPainter.messageKind = 16;
               HudPainter.waitTicker.advance();
               HudPainter.waitTicker.setTarget(4);
               if(!HudPainter.waitTicker.isComplete()) {
                  HudPainter.drawBattleMessage(g, ((Actor)this.scene.slots.elementAt(i)).getLabel(), 0);
                  HudPainter.messageY += GameWorld.fontHeight;
               } else {
                  HudPainter.messageY = HudPainter.defaultY;
                  ((Actor)this.scene.slots.elementAt(i)).setState(3);
                  // statusTick 1 means the deaths came from a poison or weakness tick. The turn
                  // returns to subState 2 so the actor still acts.
                  if(this.scene.statusTick == 1) {
                     this.subState = 2;
                  } else {
                     this.resetSkillState();
                  }
               }
            }
         }

         return;
      }

      // With no dying slot, the tick path continues the turn and the attack path ends it.
      if(this.scene.statusTick == 1) {
         this.subState = 2;
         return;
      }

      this.resetSkillState();
   }

   /**
    * Lets the scene resolve each slot that took damage: the single target, or every slot other
    * than the actor. It then rewinds scene.step and goes to the defeat check.
    */
   private void endAttack() {
      switch(this.targetMode) {
      case 0:
         this.scene.resolveTarget(this.targetIndex);
         break;
      case 1:
         for(int i = 0; i < this.scene.slots.size(); ++i) {
            if(i != this.activeIndex) {
               this.scene.resolveTarget(i);
            }
         }
      }

      this.scene.step = 0;
      this.subState = 4;
   }

   /**
    * Ends the active enemy's turn: returns the current unit to idle unless it is down (state 3),
    * ages the confusion effect, advances activeIndex and clears the per-turn flags so the next
    * update starts again in mainState 0.
    */
   public final void reset() {
      // targetUnit is whatever the turn last aimed at. A downed unit keeps state 3 so it stays
      // shown as down.
      if(((CharacterData)this.units.elementAt(this.targetUnit)).getState() != 3) {
         ((CharacterData)this.units.elementAt(this.targetUnit)).setState(1);
      }

      this.targetPicked = false;
      // Confusion lasts two of this enemy's turns; on the second its counter and the confusion are
      // both cleared.
      if(((Actor)this.scene.slots.elementAt(this.activeIndex)).getConfusion() != 0) {
         ((Actor)this.scene.slots.elementAt(this.activeIndex)).recordConfusedHit(1);
         if(((Actor)this.scene.slots.elementAt(this.activeIndex)).getConfusedHits() == 2) {
            ((Actor)this.scene.slots.elementAt(this.activeIndex)).resetConfusedHits(0);
            ((Actor)this.scene.slots.elementAt(this.activeIndex)).setConfusion(0);
         }
      }

      // activeIndex moves on here without wrapping, and stepping between enemies depends on this.
      ++this.activeIndex;
      this.finished = false;
      this.nextState = 0;
      this.messageShown = false;
      this.damageDone = false;
      this.effectDone = 0;
      this.rollState = 0;
      this.chanceRolled = false;
      this.skillLoaded = false;
      this.skillKindLoaded = false;
      this.targetMode = 0;
      // initState is static, so clearing it here is what makes the next turn reroll chanceRoll,
      // dodgeChance and confusionRoll.
      initState = 0;
      this.subState = 0;
      this.mainState = 0;
   }

   private void showSkillMessage(KGame.Graphics2 g) {
      // A dying or dead actor shows nothing, and nextState does not move on from here.
      if(((Actor)this.scene.slots.elementAt(this.activeIndex)).getState() != 6 && ((Actor)this.scene.slots.elementAt(this.activeIndex)).getState() != 3) {
         if(this.tier < 2) {
            // critRoll 5 or less picks message kind 19 for the doubled attack; otherwise kind 1 is
            // used.
            if(this.critRoll <= 5) {
               HudPainter.messageKind = 19;
            } else {
               HudPainter.messageKind = 1;
            }

            HudPainter.drawBattleMessage(g, ((Actor)this.scene.slots.elementAt(this.activeIndex)).getLabel(), 0);
         } else {
            HudPainter.messageKind = 9;
            // A skill turn adds the loaded skill name after the actor's label.
            HudPainter.drawBattleMessage(g, ((Actor)this.scene.slots.elementAt(this.activeIndex)).getLabel() + "使用了" + this.skillName, 0);
         }

         // Only the first draw moves the flow on; later frames just redraw the message.
         if(!this.messageShown) {
            this.nextState = 1;
            this.messageShown = true;
         }
      }

   }

   /**
    * Clears the confused attack's target choice and effect flag, which reset leaves alone, then
    * ends the turn.
    */
   private void resetSkillState() {
      this.targetChosen = false;
      this.effectDone = 0;
      this.reset();
   }

   /**
    * Units at 0 or below go down (state 3). Survivors of a skill with a nonzero cost have a
    * 1-in-10 chance of getting the status type given by skillEffect (1..5), which also serves as the
    * duration. The status is not applied if it is already present, and confusion (case 1) and
    * paralysis (case 4) exclude each other.
    */
   private void applyDamageToUnit(int unitIndex, int amount) {
      ((CharacterData)this.units.elementAt(unitIndex)).addHp(-amount);
      // The unit goes down (state 3) once hasHp reports false.
      if(!((CharacterData)this.units.elementAt(unitIndex)).hasHp()) {
         ((CharacterData)this.units.elementAt(unitIndex)).setState(3);
      } else if(this.tier >= 2) {
         if(this.skillEffect != 0) {
            // one in ten chance to inflict the skill's status effect
            if(ImageLoader.random(1, 10) == 1) {
               this.statusRolled = 1;
               // skillEffect is the type and also the stored value; for example, type 2 sets
               // poison to 2.
               switch(this.skillEffect) {
               case 1:
                  if(((CharacterData)this.units.elementAt(unitIndex)).getConfusion() == 0 && ((CharacterData)this.units.elementAt(unitIndex)).getParalysis() == 0) {
                     ((CharacterData)this.units.elementAt(unitIndex)).setConfusion(this.skillEffect);
                     this.appliedStatus = 1;
                  }
                  break;
               case 2:
                  if(((CharacterData)this.units.elementAt(unitIndex)).getPoison() == 0) {
                     ((CharacterData)this.units.elementAt(unitIndex)).setPoison(this.skillEffect);
                     this.appliedStatus = 2;
                  }
                  break;
               case 3:
                  if(((CharacterData)this.units.elementAt(unitIndex)).getWeakness() == 0) {
                     ((CharacterData)this.units.elementAt(unitIndex)).setWeakness(this.skillEffect);
                     this.appliedStatus = 3;
                  }
                  break;
               case 4:
                  if(((CharacterData)this.units.elementAt(unitIndex)).getParalysis() == 0 && ((CharacterData)this.units.elementAt(unitIndex)).getConfusion() == 0) {
                     ((CharacterData)this.units.elementAt(unitIndex)).setParalysis(this.skillEffect);
                     this.appliedStatus = 4;
                  }
                  break;
               case 5:
                  if(((CharacterData)this.units.elementAt(unitIndex)).getCurse() == 0) {
                     ((CharacterData)this.units.elementAt(unitIndex)).setCurse(this.skillEffect);
                     this.appliedStatus = 5;
                  }
               }

               // statusTargetIndex is set on every successful roll, even when the status was
               // already present and appliedStatus stays 0.
               this.statusTargetIndex = unitIndex;
            }
         }
      }

      // Each call sets nextState 5, so after an area hit the turn goes on to the downed-unit check
      // once all units are handled.
      this.nextState = 5;
   }

   public BattleTurn() {
      this.finished = false;
      // Ten offsets; hitIndex is moved before drawing, so a popup starts at entry 1 (8) and stops
      // at entry 9 (5).
      this.damageTable = new int[]{5, 8, 11, 13, 16, 12, 7, 9, 5, 5};
      this.damageDone = false;
   }
}
