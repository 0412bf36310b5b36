package battle;

import KGame.GameView;
import KGame.Graphics2;
import KGame.Memory;

import app.game.GameCanvas;
import app.game.GameWorld;
import app.game.PurchaseScreen;
import app.storage.DbLoader;

import java.util.Vector;

/**
 * Runs one battle. update and render both change phase: render drives phases 3 and 6. Phase 5
 * begins when no slots are left, and phase 6 when every actor is in state 3.
 */
public final class Progress {
    public Vector actors;
    public BattleTurn input;
    public BattleMenu renderer;
    public BattleScene world;
    public int chapter;
    private SkillController session;
    private BlinkOverlay callback;
    public static int sceneType;
    public static int phase;
    private Actor[] entities;

    /**
     * Acts only on subStep 1. The confirm keys start the step with mode n. The up and down keys
     * move selectedIndex without bounds, and only when targetMode is not 1.
     */
    private void handleMenuInput(int n) {
        if (this.world.subStep == 1) {
            if (GameView.isKeyPressed(131072) || GameView.isKeyPressed(64)) {
                this.world.subStep = 2;
                this.world.step = 1;
                this.world.mode = n;
                this.world.prepareAttack();
            }
            if (this.world.targetMode != 1) {
                if (GameView.isKeyPressed(32) || GameView.isKeyPressed(32768)) {
                    BattleScene battleScene = this.world;
                    --battleScene.selectedIndex;
                }
                if (GameView.isKeyPressed(128) || GameView.isKeyPressed(65536)) {
                    BattleScene battleScene = this.world;
                    ++battleScene.selectedIndex;
                }
            }
        }
    }

    /**
     * After this, world and input are null, so update and render must not run again.
     */
    public final void release() {
        this.callback.image = null;
        BattleScene.attackSprite = null;
        BattleScene.defendSprite = null;
        BattleScene.hitSprite = null;
        BattleScene.dodgeSprite = null;
        for (int n = 0; n < this.world.slots.size(); ++n) {
            ((Actor)this.world.slots.elementAt((int)n)).releaseSprite();
        }
        Memory.collect();
        this.session.tempSprite = null;
        this.session.burstSprite = null;
        SkillController.current = null;
        SkillController.context = null;
        Memory.collect();
        Memory.collect();
        HudPainter.messages = null;
        this.world = null;
        this.input = null;
        GameWorld.battleView = null;
    }

    public final void update() {
        BattleTurn playerState;
        int n;
        if (GameCanvas.verify18()) {
            return;
        }
        Progress progress = this;
        progress.callback.advanceAnimation();
        int n2 = 0;
        while (n2 < progress.world.slots.size()) {
            ((Actor)progress.world.slots.elementAt((int)n2)).update();
            ++n2;
        }
        n2 = 0;
        while (n2 < progress.actors.size()) {
            ((CharacterData)progress.actors.elementAt((int)n2)).advanceAnimation();
            ++n2;
        }
        progress = this;
        // In phases 2 and 3, an actor that cannot act still counts toward roundIndex. The turn
        // passes to the next actor, wrapping to 0.
        if ((phase == 3 || phase == 2) && !((CharacterData)progress.actors.elementAt((int)HudPainter.roundCounter)).hasCharge()) {
            int n3 = BattleScene.roundIndex;
            BattleScene.roundIndex = n3 + 1;
            if (++HudPainter.roundCounter > progress.actors.size() - 1) {
                HudPainter.roundCounter = 0;
            }
        }
        n = 1;
        n2 = 0;
        while (n2 < progress.actors.size()) {
            if (((CharacterData)progress.actors.elementAt((int)n2)).getState() != 3) {
                n = 0;
                break;
            }
            ++n2;
        }
        if (n == 1) {
            phase = 6;
        }
        progress = this;
        // After a removal the loop index still advances, so the element shifted into that slot is
        // checked on the next frame.
        for (n2 = 0; n2 < progress.world.slots.size(); ++n2) {
            if (((Actor)progress.world.slots.elementAt((int)n2)).getState() != 3 && ((Actor)progress.world.slots.elementAt((int)n2)).getState() != 5) continue;
            progress.world.slots.removeElement(progress.world.slots.elementAt(n2));
        }
        if (this.world.slots.size() == 0) {
            phase = 5;
        }
        progress = this;
        // When every actor has had a turn and slots remain, phase 4 starts once the ticker reaches
        // 2. With rate 2 that is one carry, and with step 250 that is four frames.
        if (BattleScene.roundIndex >= progress.actors.size() && progress.world.slots.size() != 0) {
            HudPainter.battleMenu.advance();
            HudPainter.battleMenu.setTarget(2);
            if (HudPainter.battleMenu.isComplete()) {
                HudPainter.randomPicked = false;
                BattleScene.roundIndex = 0;
                playerState = progress.input;
                playerState.activeIndex = 0;
                HudPainter.messageOffset = 0;
                phase = 4;
            }
        }
        // Once the turn index passes the slot count, play returns to the menu phase with the
        // movement and attack flags cleared.
        if (this.world.slots.size() != 0 && this.input.activeIndex >= this.world.slots.size()) {
            phase = 2;
            this.renderer.setState(0);
            this.renderer.buildMenu();
            this.input.activeIndex = 0;
            this.input.finished = false;
            this.input.turnDone = false;
            this.world.subStep = 0;
        }
        switch (phase) {
            // A target of 4 needs two carries at rate 2.
            case 1: {
                HudPainter.battleMenu.advance();
                HudPainter.battleMenu.setTarget(4);
                if (!HudPainter.battleMenu.isComplete()) break;
                phase = 2;
                break;
            }
            case 2: {
                HudPainter.initRandomIndex();
                if (this.world.slots.size() == 0) break;
                this.renderer.update();
                break;
            }
            case 3: {
                if (this.world.slots.size() == 0) break;
                progress = this;
                switch (progress.renderer.state) {
                    case 1: {
                        // Key 524288 cancels back to the menu. In chapter 49 the renderer goes to
                        // state 0 instead of 2.
                        if (GameView.isKeyPressed(524288)) {
                            this.world.subStep = 0;
                            this.renderer.setState(0);
                            phase = 2;
                        }
                        handleMenuInput(0);
                        break;
                    }
                    case 2: {
                        if (GameView.isKeyPressed(524288)) {
                            this.world.subStep = 0;
                            this.world.skipAnim = false;
                            if (this.chapter != 49) {
                                this.renderer.setState(2);
                            } else {
                                this.renderer.setState(0);
                            }
                            phase = 2;
                        }
                        handleMenuInput(1);
                    }
                }
                break;
            }
        }
    }

    public final void render(Graphics2 graphics2) {
        int n;
        Progress progress;
        this.callback.draw(graphics2);
        HudPainter.drawTileBase(graphics2, 0, 249);
        if (((CharacterData)this.actors.elementAt((int)HudPainter.roundCounter)).getStamina() >= this.world.costAmount) {
            if (BattleScene.actionCode == 16 && SkillController.phase == 1) {
                graphics2.setColor(-1);
                // The fill leaves the bottom 71 pixels, where the status panel is drawn.
                graphics2.fillRect(0, 0, GameWorld.screenWidth, GameWorld.screenHeight - 71);
            } else if (BattleScene.actionCode == 23 && this.world.subStep == 2) {
                graphics2.setColor(-16777216);
                graphics2.fillRect(0, 0, GameWorld.screenWidth, GameWorld.screenHeight - 71);
            }
        }
        progress = this;
        // The cursor is shown only for a picked actor that is not in state 3.
        if ((phase == 3 || phase == 2) && BattleScene.roundIndex < progress.actors.size() && ((CharacterData)progress.actors.elementAt((int)HudPainter.roundCounter)).getState() != 3 && HudPainter.randomPicked) {
            HudPainter.drawSelectArrow(graphics2, ((CharacterData)progress.actors.elementAt((int)HudPainter.roundCounter)).getPosX() - 6, ((CharacterData)progress.actors.elementAt((int)HudPainter.roundCounter)).getPosY() - 2);
        }
        for (int n3 = 0; n3 < progress.actors.size(); ++n3) {
            ((CharacterData)progress.actors.elementAt((int)n3)).draw(graphics2);
        }
        HudPainter.drawPartyStatus(graphics2);
        HudPainter.drawEnemyStatus(graphics2);
        if (this.world.slots.size() != 0) {
            int n2 = 0;
            while (n2 < progress.world.slots.size()) {
                ((Actor)progress.world.slots.elementAt((int)n2)).drawState(graphics2);
                if (((Actor)progress.world.slots.elementAt((int)n2)).getState() == 1 || ((Actor)progress.world.slots.elementAt((int)n2)).getState() == 2) {
                    ((Actor)progress.world.slots.elementAt((int)n2)).drawProgressBar(graphics2);
                    ((Actor)progress.world.slots.elementAt((int)n2)).drawIcons(graphics2);
                }
                ++n2;
            }
        }
        switch (phase) {
            case 1: {
                HudPainter.drawAppearedMessages(graphics2);
                break;
            }
            case 2: {
                progress = this;
                if (this.world.slots.size() == 0) break;
                if (BattleScene.roundIndex >= progress.actors.size()) break;
                progress.renderer.render(graphics2, HudPainter.roundCounter);
                break;
            }
            case 3: {
                progress = this;
                // The crit is read from actors and cleared through world.units. setActors makes
                // these the same Vector.
                n = ((CharacterData)progress.actors.elementAt((int)HudPainter.roundCounter)).getCrit();
                if (n != 0) {
                    HudPainter.battleMenu.advance();
                    HudPainter.battleMenu.setTarget(4);
                    if (!HudPainter.battleMenu.isComplete()) {
                        HudPainter.messageKind = 65;
                        HudPainter.drawBattleMessage(graphics2, ((CharacterData)progress.world.units.elementAt((int)HudPainter.roundCounter)).getName(), 0);
                        break;
                    }
                    ((CharacterData)progress.world.units.elementAt((int)HudPainter.roundCounter)).setCrit(0);
                    progress.world.advanceRound();
                    break;
                }
                switch (progress.renderer.state) {
                    case 1: {
                        progress.world.processStep(graphics2);
                        break;
                    }
                    case 2: {
                        n = this.chapter;
                        BattleScene.actionCode = n;
                        progress = this;
                        // skipAnim makes the skill lookup happen once per action. The cancel in
                        // update clears it again.
                        if (!progress.world.skipAnim) {
                            progress.world.skillName = DbLoader.lookup("/allSkill.db", String.valueOf(BattleScene.actionCode), 3);
                            progress.world.targetMode = Integer.parseInt(DbLoader.lookup("/allSkill.db", String.valueOf(BattleScene.actionCode), 4));
                            progress.world.skipAnim = true;
                        }
                        // parseInt throws if the database field is not a number.
                        if (Integer.parseInt(progress.world.skillName) != 1) {
                            progress.world.processStep(graphics2);
                            break;
                        }
                        progress = this;
                        switch (progress.world.targetMode) {
                            // Target mode 1 acts at once. Mode 0 goes back to the menu to choose a
                            // target, with renderer state 7 and choice 1.
                            case 1: {
                                progress.world.performAction(graphics2, BattleScene.actionCode);
                                break;
                            }
                            case 0: {
                                phase = 2;
                                progress.world.renderer.setState(7);
                                progress.world.renderer.choice = 1;
                            }
                        }
                        break;
                    }
                    case 4: {
                        progress.world.useGlobalItem(graphics2, progress.renderer.savedItem);
                        break;
                    }
                    case 6: {
                        progress.world.tryAttackSelectedAll(graphics2);
                        break;
                    }
                    case 7: {
                        switch (progress.renderer.choice) {
                            case 1: {
                                progress.world.performAction(graphics2, BattleScene.actionCode);
                                break;
                            }
                            case 2: {
                                progress.world.useItem(graphics2, progress.renderer.savedItem);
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
                this.input.update(graphics2);
                break;
            }
            case 5: {
                this.world.runVictory(graphics2);
                break;
            }
            case 6: {
                progress = this;
                HudPainter.battleMenu.advance();
                HudPainter.battleMenu.setTarget(4);
                if (!HudPainter.battleMenu.isComplete()) {
                    HudPainter.messageKind = 28;
                    HudPainter.drawBattleMessage(graphics2, null, 0);
                    break;
                }
                if (GameWorld.fightEndState == 1) {
                    GameWorld.playMusic(GameWorld.previousMusic);
                    GameView.setState(2);
                    GameWorld.fightEndState = 2;
                    GameWorld.escapeFlag = 0;
                    // Each unit gets state 1, charge 10 and stamina 10 before the script resumes.
                    for (n = 0; n < progress.world.units.size(); ++n) {
                        ((CharacterData)progress.world.units.elementAt((int)n)).setState(1);
                        ((CharacterData)progress.world.units.elementAt((int)n)).setCharge(10);
                        ((CharacterData)progress.world.units.elementAt((int)n)).setStamina(10);
                        progress.world.resetUnit(n);
                    }
                    progress.world.turnManager.release();
                    GameWorld.currentScript.setActive(true);
                    break;
                }
                if (GameWorld.fightEndState == 0) {
                    // Integer division: with 95 gold, 9 is taken and 86 remain.
                    CharacterData.addGold(-CharacterData.getGold() / 10);
                    PurchaseScreen.purchaseType = 6;
                    GameWorld.npcPanel.startRequest("main", false);
                    GameView.setState(9);
                    break;
                }
                if (GameWorld.fightEndState != 2) break;
                n = 0;
                while (n < progress.world.units.size()) {
                    GameWorld.resetActor(n);
                    ++n;
                }
                GameWorld.playMusic(GameWorld.previousMusic);
                BattleTurn.initState = 0;
                GameWorld.escapeFlag = 0;
                GameView.setState(2);
                GameWorld.fightEndState = 3;
                progress.world.turnManager.release();
                GameWorld.currentScript.setActive(true);
            }
        }
    }

    /**
     * Must run before the other setters, since they write into world and input.
     */
    public final void init() {
        this.renderer = new BattleMenu();
        this.renderer.setData(this);
        this.world = new BattleScene();
        this.input = new BattleTurn();
        this.world.renderer = this.renderer;
        this.input.field = this.world;
        this.world.turnManager = this;
    }

    public final void setActors(Vector vector) {
        int n;
        this.actors = vector;
        this.world.units = this.actors;
        this.input.units = vector;
        HudPainter.setParty(vector);
        int n2 = 0;
        while (n2 < vector.size()) {
            // Actors are placed at x = 20, 70, 120 and so on, at y = 2.
            n = 20 + n2 * 50;
            ((CharacterData)this.actors.elementAt((int)n2)).setPosition(n, 2);
            ++n2;
        }
    }

    public final void setCallback(BlinkOverlay notifier) {
        this.callback = notifier;
    }

    public final void setEntities(Actor[] actorArray) {
        this.entities = actorArray;
        this.world.slotArray = this.entities;
        int n = 0;
        while (n < this.entities.length) {
            this.entities[n].setState(1);
            // Slots are not cleared first, so a second call adds the entities again.
            this.world.slots.addElement(this.entities[n]);
            ++n;
        }
        HudPainter.setMessages(this.world.slots);
    }

    public final void setOverlay(PageCache pageCache) {
        this.world.itemList = pageCache;
    }

    public final void setSession(SkillController skillController) {
        // While suspended, the controller is ignored and not stored.
        if (GameCanvas.verify18()) {
            return;
        }
        this.session = skillController;
        this.world.effects = skillController;
        this.input.effectRenderer = skillController;
    }
}
