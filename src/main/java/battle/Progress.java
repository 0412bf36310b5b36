/*
 * Runs one battle as a state machine keyed on the static phase field. Phase 1 shows the appearance
 * messages, phase 2 runs the command menu and phase 3 carries out the chosen command. Phase 4 runs
 * the enemy turn, phase 5 is entered once no enemy slot remains, and phase 6 once every party
 * member has state 3. init must run before setActors, setEntities, setItemList and
 * setSkillController. update reads keys and moves between phases, while render both draws and
 * drives the actions. Much of the shared state sits in static fields of HudPainter, BattleScene
 * and GameWorld, and release drops it.
 */
package battle;

import KGame.GameView;
import KGame.Graphics2;
import KGame.Memory;

import app.game.GameCanvas;
import app.game.GameWorld;
import app.game.PurchaseScreen;
import app.storage.DbLoader;

import java.util.Vector;

public final class Progress {
    /**
     * The party, holding CharacterData elements. After setActors it is the same Vector as
     * scene.units and enemyTurn.units, so a change made through any one of them is seen by all
     * three.
     */
    public Vector actors;
    public BattleTurn enemyTurn;
    public BattleMenu menu;
    public BattleScene scene;
    /**
     * In menu state 2 of phase 3, render copies this into BattleScene.actionCode before the skill
     * row is looked up. The value 49 also changes where a cancel returns the menu to.
     */
    public int skillCode;
    private SkillController effects;
    private BlinkOverlay blinkOverlay;
    public static int itemUnusable;
    /**
     * Static, so its value outlives one Progress instance. update writes 2, 4, 5 and 6, and render
     * writes 2 when a skill needs a target chosen from the menu.
     */
    public static int phase;
    /**
     * Holds the array given to setEntities, which is also stored as scene.slotArray. scene.slots
     * starts out holding the same Actors, but update removes finished ones from slots.
     */
    private Actor[] entities;

    /**
     * Acts only on subStep 1. The confirm keys start the step with this mode. The up and down keys
     * move selectedIndex without bounds, and only when targetMode is not 1.
     */
    private void handleTargetInput(int mode) {
        if (this.scene.subStep == 1) {
            if (GameView.isKeyPressed(131072) || GameView.isKeyPressed(64)) {
                this.scene.subStep = 2;
                this.scene.step = 1;
                this.scene.mode = mode;
                this.scene.prepareAttack();
            }
            if (this.scene.targetMode != 1) {
                if (GameView.isKeyPressed(32) || GameView.isKeyPressed(32768)) {
                    --this.scene.selectedIndex;
                }
                if (GameView.isKeyPressed(128) || GameView.isKeyPressed(65536)) {
                    ++this.scene.selectedIndex;
                }
            }
        }
    }

    /**
     * After this, scene and enemyTurn are null, so update and render must not run again.
     */
    public final void release() {
        // Each sprite and image reference is set to null before Memory.collect runs, so the
        // collect calls come after every group of references has been dropped.
        this.blinkOverlay.image = null;
        BattleScene.arrowSprite = null;
        BattleScene.deathSprite = null;
        BattleScene.hitSprite = null;
        BattleScene.critSprite = null;
        for (int i = 0; i < this.scene.slots.size(); ++i) {
            ((Actor)this.scene.slots.elementAt(i)).releaseSprite();
        }
        Memory.collect();
        this.effects.tempSprite = null;
        this.effects.burstSprite = null;
        SkillController.current = null;
        SkillController.skillSprite = null;
        Memory.collect();
        Memory.collect();
        // Nulling scene and enemyTurn here is why update and render cannot run after release; both
        // dereference scene without a check.
        HudPainter.enemies = null;
        this.scene = null;
        this.enemyTurn = null;
        GameWorld.battleView = null;
    }

    public final void update() {
        int allDown;
        // When GameCanvas.verify18() returns true, the whole tick is skipped: no animation step,
        // no slot cleanup and no phase change happens.
        if (GameCanvas.verify18()) {
            return;
        }
        this.blinkOverlay.advanceAnimation();
        int i = 0;
        while (i < this.scene.slots.size()) {
            ((Actor)this.scene.slots.elementAt(i)).update();
            ++i;
        }
        i = 0;
        while (i < this.actors.size()) {
            ((CharacterData)this.actors.elementAt(i)).advanceAnimation();
            ++i;
        }
        // In phase 2 or 3, a member whose hasHp() is false uses up a turn and is skipped.
        // roundIndex counts the turn, and activeMember wraps to 0 past the last index. For
        // example, with 3 members and activeMember 2, it becomes 3, which is greater than 2, so it
        // resets to 0.
        if ((phase == 3 || phase == 2) && !((CharacterData)this.actors.elementAt(HudPainter.activeMember)).hasHp()) {
            BattleScene.roundIndex++;
            if (++HudPainter.activeMember > this.actors.size() - 1) {
                HudPainter.activeMember = 0;
            }
        }
        // allDown is an int flag that the loop clears at the first member not in state 3. An empty
        // party leaves it at 1, which sends the battle to phase 6.
        allDown = 1;
        i = 0;
        while (i < this.actors.size()) {
            if (((CharacterData)this.actors.elementAt(i)).getState() != 3) {
                allDown = 0;
                break;
            }
            ++i;
        }
        if (allDown == 1) {
            phase = 6;
        }
        // Slots whose Actor is in state 3 or 5 are taken out of scene.slots here. Because this
        // runs before render, those slots are not drawn in this frame.
        for (i = 0; i < this.scene.slots.size(); ++i) {
            if (((Actor)this.scene.slots.elementAt(i)).getState() != 3 && ((Actor)this.scene.slots.elementAt(i)).getState() != 5) continue;
            this.scene.slots.removeElement(this.scene.slots.elementAt(i));
        }
        // This runs after the phase 6 check, so if the party is down and no slots remain in the
        // same tick, phase ends as 5.
        if (this.scene.slots.size() == 0) {
            phase = 5;
        }
        // The party's round is over once roundIndex reaches the party size while enemies remain.
        // The wait ticker must then reach target 2. isComplete resets the ticker, and the code
        // starts phase 4 with the enemy index and the message offset at 0.
        if (BattleScene.roundIndex >= this.actors.size() && this.scene.slots.size() != 0) {
            HudPainter.waitTicker.advance();
            HudPainter.waitTicker.setTarget(2);
            if (HudPainter.waitTicker.isComplete()) {
                HudPainter.randomPicked = false;
                BattleScene.roundIndex = 0;
                this.enemyTurn.activeIndex = 0;
                HudPainter.messageOffset = 0;
                phase = 4;
            }
        }
        // The enemy turn ends when activeIndex has passed every slot. This cannot fire right after
        // the block above, since that block sets activeIndex to 0 and slots is not empty. The
        // enemy flags and subStep are cleared so the next menu round starts fresh.
        if (this.scene.slots.size() != 0 && this.enemyTurn.activeIndex >= this.scene.slots.size()) {
            phase = 2;
            this.menu.setState(0);
            this.menu.buildMenu();
            this.enemyTurn.activeIndex = 0;
            this.enemyTurn.finished = false;
            this.enemyTurn.targetPicked = false;
            this.scene.subStep = 0;
        }
        switch (phase) {
            case 1: {
                // Phase 1 lasts until the shared wait ticker reaches target 4. After that the menu
                // phase begins.
                HudPainter.waitTicker.advance();
                HudPainter.waitTicker.setTarget(4);
                if (!HudPainter.waitTicker.isComplete()) break;
                phase = 2;
                break;
            }
            case 2: {
                // initRandomIndex is called on every phase 2 tick, including ticks where no slots
                // remain and the menu is not updated.
                HudPainter.initRandomIndex();
                if (this.scene.slots.size() == 0) break;
                this.menu.update();
                break;
            }
            case 3: {
                if (this.scene.slots.size() == 0) break;
                // Menu state 1 targets with mode 0 and menu state 2 targets with mode 1. Any other
                // menu state takes no key input in phase 3. Cancel and confirm are both checked in
                // the same tick, with cancel first.
                switch (this.menu.state) {
                    case 1: {
                        // Key 524288 cancels back to the menu. In skillCode 49 the menu goes to
                        // state 0 instead of 2.
                        if (GameView.isKeyPressed(524288)) {
                            this.scene.subStep = 0;
                            this.menu.setState(0);
                            phase = 2;
                        }
                        handleTargetInput(0);
                        break;
                    }
                    case 2: {
                        if (GameView.isKeyPressed(524288)) {
                            this.scene.subStep = 0;
                            // skipAnim is cleared so that the next time state 2 is entered, render
                            // looks up the skill row again for the new choice.
                            this.scene.skipAnim = false;
                            if (this.skillCode != 49) {
                                this.menu.setState(2);
                            } else {
                                this.menu.setState(0);
                            }
                            phase = 2;
                        }
                        handleTargetInput(1);
                    }
                }
                break;
            }
        }
    }

    public final void render(Graphics2 g) {
        // The draw order is: overlay, tile base at y 249, the optional flash fill, then the party.
        // Later steps paint over earlier ones.
        this.blinkOverlay.draw(g);
        HudPainter.drawTileBase(g, 0, 249);
        // The flash covers the screen except the bottom 71 pixels, and only while the active
        // member has at least costAmount MP. Action 16 fills with -1 (0xFFFFFFFF) during
        // SkillController phase 1. Action 23 fills with -16777216 (0xFF000000) at subStep 2.
        if (((CharacterData)this.actors.elementAt(HudPainter.activeMember)).getMp() >= this.scene.costAmount) {
            if (BattleScene.actionCode == 16 && SkillController.phase == 1) {
                g.setColor(-1);
                g.fillRect(0, 0, GameWorld.screenWidth, GameWorld.screenHeight - 71);
            } else if (BattleScene.actionCode == 23 && this.scene.subStep == 2) {
                g.setColor(-16777216);
                g.fillRect(0, 0, GameWorld.screenWidth, GameWorld.screenHeight - 71);
            }
        }
        // The arrow is drawn 6 pixels left and 2 up from the active member. It appears only after
        // randomPicked is set, and update clears that flag when a party round ends.
        if ((phase == 3 || phase == 2) && BattleScene.roundIndex < this.actors.size() && ((CharacterData)this.actors.elementAt(HudPainter.activeMember)).getState() != 3 && HudPainter.randomPicked) {
            HudPainter.drawSelectArrow(g, ((CharacterData)this.actors.elementAt(HudPainter.activeMember)).getPosX() - 6, ((CharacterData)this.actors.elementAt(HudPainter.activeMember)).getPosY() - 2);
        }
        for (int i = 0; i < this.actors.size(); ++i) {
            ((CharacterData)this.actors.elementAt(i)).draw(g);
        }
        HudPainter.drawPartyStatus(g);
        HudPainter.drawEnemyStatus(g);
        // Every slot is drawn with drawState. Only slots in state 1 or 2 also get their HP bar and
        // icons.
        if (this.scene.slots.size() != 0) {
            int i = 0;
            while (i < this.scene.slots.size()) {
                ((Actor)this.scene.slots.elementAt(i)).drawState(g);
                if (((Actor)this.scene.slots.elementAt(i)).getState() == 1 || ((Actor)this.scene.slots.elementAt(i)).getState() == 2) {
                    ((Actor)this.scene.slots.elementAt(i)).drawHpBar(g);
                    ((Actor)this.scene.slots.elementAt(i)).drawIcons(g);
                }
                ++i;
            }
        }
        switch (phase) {
            case 1: {
                HudPainter.drawAppearedMessages(g);
                break;
            }
            case 2: {
                if (this.scene.slots.size() == 0) break;
                if (BattleScene.roundIndex >= this.actors.size()) break;
                this.menu.render(g, HudPainter.activeMember);
                break;
            }
            case 3: {
                // The paralysis is read from actors and cleared through scene.units. setActors makes
                // these the same Vector.
                int paralysis = ((CharacterData)this.actors.elementAt(HudPainter.activeMember)).getParalysis();
                // A paralysed member shows message kind 65 with its name until the wait ticker
                // reaches 4. The paralysis is then cleared and advanceRound passes the turn on, so
                // the menu is skipped for that member.
                if (paralysis != 0) {
                    HudPainter.waitTicker.advance();
                    HudPainter.waitTicker.setTarget(4);
                    if (!HudPainter.waitTicker.isComplete()) {
                        HudPainter.messageKind = 65;
                        HudPainter.drawBattleMessage(g, ((CharacterData)this.scene.units.elementAt(HudPainter.activeMember)).getName(), 0);
                        break;
                    }
                    ((CharacterData)this.scene.units.elementAt(HudPainter.activeMember)).setParalysis(0);
                    this.scene.advanceRound();
                    break;
                }
                switch (this.menu.state) {
                    case 1: {
                        this.scene.processStep(g);
                        break;
                    }
                    case 2: {
                        BattleScene.actionCode = this.skillCode;
                        if (!this.scene.skipAnim) {
                            // Column 3 of the /allSkill.db row gives the skill kind and column 4
                            // gives the target mode. skipAnim makes this lookup run once per
                            // selection instead of every frame. Integer.parseInt throws
                            // NumberFormatException if the value read is not a number.
                            this.scene.skillKind = DbLoader.lookup("/allSkill.db", String.valueOf(BattleScene.actionCode), 3);
                            this.scene.targetMode = Integer.parseInt(DbLoader.lookup("/allSkill.db", String.valueOf(BattleScene.actionCode), 4));
                            this.scene.skipAnim = true;
                        }
                        // Any kind other than 1 is carried out through processStep, the same path
                        // as menu state 1.
                        if (Integer.parseInt(this.scene.skillKind) != 1) {
                            this.scene.processStep(g);
                            break;
                        }
                        switch (this.scene.targetMode) {
                            // Target mode 1 acts at once. Mode 0 goes back to the menu to choose a
                            // target, with menu state 7 and choice 1.
                            case 1: {
                                this.scene.performSupportSkill(g, BattleScene.actionCode);
                                break;
                            }
                            case 0: {
                                phase = 2;
                                // Setting menu state 7 with choice 1 means that, once a target is
                                // picked, phase 3 reaches case 7 and calls performSupportSkill
                                // with the actionCode already stored.
                                this.scene.menu.setState(7);
                                this.scene.menu.choice = 1;
                            }
                        }
                        break;
                    }
                    case 4: {
                        this.scene.useGlobalItem(g, this.menu.savedItem);
                        break;
                    }
                    case 6: {
                        this.scene.tryEscape(g);
                        break;
                    }
                    case 7: {
                        // Choice 1 uses the skill in BattleScene.actionCode and choice 2 uses
                        // menu.savedItem. Control then falls into default, which only breaks.
                        switch (this.menu.choice) {
                            case 1: {
                                this.scene.performSupportSkill(g, BattleScene.actionCode);
                                break;
                            }
                            case 2: {
                                this.scene.useItem(g, this.menu.savedItem);
                            }
                        }
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 4: {
                // The enemy turn advances from render, so it moves one step per drawn frame.
                // update watches activeIndex to see when it has ended.
                this.enemyTurn.update(g);
                break;
            }
            case 5: {
                this.scene.runVictory(g);
                break;
            }
            case 6: {
                // Phase 6 shows message kind 28 until the wait ticker reaches 4, then acts on
                // GameWorld.fightEndState. State 1 moves to 2 here, and the break keeps the state
                // 2 branch from running in the same frame.
                HudPainter.waitTicker.advance();
                HudPainter.waitTicker.setTarget(4);
                if (!HudPainter.waitTicker.isComplete()) {
                    HudPainter.messageKind = 28;
                    HudPainter.drawBattleMessage(g, null, 0);
                    break;
                }
                if (GameWorld.fightEndState == 1) {
                    GameWorld.playMusic(GameWorld.previousMusic);
                    GameView.setState(GameWorld.MIDLET_STATE_MAP);
                    GameWorld.fightEndState = 2;
                    GameWorld.escapeFlag = 0;
                    // Each unit gets state 1, HP 10 and MP 10 before the script resumes.
                    for (int i = 0; i < this.scene.units.size(); ++i) {
                        ((CharacterData)this.scene.units.elementAt(i)).setState(1);
                        ((CharacterData)this.scene.units.elementAt(i)).setHp(10);
                        ((CharacterData)this.scene.units.elementAt(i)).setMp(10);
                        this.scene.clearBuffs(i);
                    }
                    this.scene.turnManager.release();
                    GameWorld.currentScript.setActive(true);
                    break;
                }
                if (GameWorld.fightEndState == 0) {
                    // The party loses a tenth of its gold, rounded down by integer division. For
                    // example, 95 gold loses 9, leaving 86.
                    CharacterData.addGold(-CharacterData.getGold() / 10);
                    PurchaseScreen.purchaseType = 6;
                    GameWorld.purchasePanel.startRequest("main", false);
                    GameView.setState(GameWorld.MIDLET_STATE_REVIVE);
                    break;
                }
                if (GameWorld.fightEndState != 2) break;
                int i = 0;
                while (i < this.scene.units.size()) {
                    GameWorld.resetActor(i);
                    ++i;
                }
                GameWorld.playMusic(GameWorld.previousMusic);
                // Only this branch resets BattleTurn.initState. It also sets fightEndState to 3,
                // so a later frame matches no branch and phase 6 does nothing more.
                BattleTurn.initState = 0;
                GameWorld.escapeFlag = 0;
                GameView.setState(GameWorld.MIDLET_STATE_MAP);
                GameWorld.fightEndState = 3;
                this.scene.turnManager.release();
                GameWorld.currentScript.setActive(true);
            }
        }
    }

    /**
     * Must run before the other setters, since they write into scene and enemyTurn.
     */
    public final void init() {
        this.menu = new BattleMenu();
        this.menu.setData(this);
        this.scene = new BattleScene();
        this.enemyTurn = new BattleTurn();
        // These links let the scene reach the menu and let the enemy turn reach the scene. The
        // scene also points back to this object, which is how phase 6 calls release through
        // scene.turnManager.
        this.scene.menu = this.menu;
        this.enemyTurn.scene = this.scene;
        this.scene.turnManager = this;
    }

    public final void setActors(Vector party) {
        this.actors = party;
        this.scene.units = this.actors;
        this.enemyTurn.units = party;
        HudPainter.setParty(party);
        int i = 0;
        while (i < party.size()) {
            ((CharacterData)this.actors.elementAt(i)).setPosition(20 + i * 50, 2);
            ++i;
        }
    }

    public final void setBlinkOverlay(BlinkOverlay overlay) {
        this.blinkOverlay = overlay;
    }

    public final void setEntities(Actor[] actorArray) {
        this.entities = actorArray;
        this.scene.slotArray = this.entities;
        int i = 0;
        while (i < this.entities.length) {
            // Each entity is set to state 1 and appended to scene.slots. slots is not cleared
            // first, so calling this twice adds the same Actors again.
            this.entities[i].setState(1);
            this.scene.slots.addElement(this.entities[i]);
            ++i;
        }
        HudPainter.setEnemies(this.scene.slots);
    }

    public final void setItemList(PageCache pageCache) {
        this.scene.itemList = pageCache;
    }

    public final void setSkillController(SkillController skillController) {
        // When verify18 returns true, none of the three effect fields are set and they keep their
        // previous values.
        if (GameCanvas.verify18()) {
            return;
        }
        this.effects = skillController;
        this.scene.effects = skillController;
        this.enemyTurn.effectRenderer = skillController;
    }
}
