/*
 * A battle enemy whose stats and sprite come from one database record, plus its per-frame
 * animation and drawing. loadConfig fills the stats and sprite, layoutActors places up to three
 * actors, and each frame update advances the sprite for the current state and computes the shake
 * and bob offsets. drawState, drawHpBar and drawIcons then paint using those offsets. The static
 * fields are shared by every instance, so the shake index, pause flag and stage mode act on all
 * actors together. typeCode holds the value from whichever loadConfig call ran last, and
 * layoutActors and drawState both read it.
 */
package battle;

import app.game.Button;
import app.game.GameCanvas;
import app.storage.DbLoader;

public final class Actor {

    public static boolean paused;
    private int loopCount;
    private int tickCount;
    public static int stageMode;
    /**
     * Alternating horizontal jitter used in stage mode 1 while paused: each update steps to the
     * next value and wraps, so the sprite swings one pixel each way.
     */
    public static int[] jitterOffsets = {-1, 1};
    /**
     * Vertical lift sequence for action 38 in stage mode 1. After the last entry the index goes
     * back to 3, so the bob rises through 5, 10 and 20 once and then cycles 38, 39, 40, 39, 38.
     */
    private int[] bobOffsets;
    private int damageDrained;
    private int curse;
    private int hitCount;
    private int attack;
    private int level;
    private int skillA;
    private int accuracy;
    /**
     * Static, so each loadConfig call overwrites it for all actors; layoutActors and the type-47
     * shift in drawState read the last loaded value.
     */
    private static int typeCode;
    private boolean visible;
    private int value;
    private String label;
    private int defense;
    /**
     * One-shot shake for stage mode 0: update steps through 3, -3, 2, -2, 0 once and then sets
     * cycleDone, so the shake ends centred.
     */
    private int[] shakeOffsets = {3, -3, 2, -2, 0};
    /**
     * Read from the same record field as maxHp, so both start equal; addHp caps against maxHp, not
     * this copy.
     */
    private int maxHpCopy;
    private int skillB;
    private int skillC;
    private KGame.Sprite sprite;
    private int evasion;
    public int x;
    private int y;
    private int state;
    private int animIndex;
    public boolean finished;
    /**
     * Set once the shakeOffsets pass finishes; until something clears it, update leaves jitterX at
     * 0 for every actor.
     */
    public static boolean cycleDone;
    private int hp;
    private int confusedHits;
    private boolean missed;
    private int weakness;
    private int confusion;
    private int paralysis;
    private int poison;
    /**
     * Frame count of the current sprite action, captured by startSprite; update compares against
     * it to detect the last frame in states 4 and 6.
     */
    private int frameLimit;
    private int maxHp;
    private int exp;
    private int gold;
    /**
     * Shared index into either jitterOffsets or shakeOffsets, depending on stage mode. Several
     * actors updating in state 2 advance it together in one frame.
     */
    public static int jitterIndex;
    public static int shiftY;
    private boolean shifted;
    /**
     * Vertical lift in pixels, subtracted from the sprite, HP bar and icon positions. update sets
     * it from bobOffsets and resets it to 0 when not paused.
     */
    public int yOffset;
    private boolean ready;
    public static int jitterX;

    public Actor() {
        int[] thresholds = {35, 20, 10, 4, 0};
        bobOffsets = new int[]{5, 10, 20, 38, 39, 40, 39, 38};
    }

    public final void tick(int c) {
        this.tickCount++;
    }

    public final void addDamageDrained(int amount) {
        this.damageDrained += amount;
    }

    public final void registerHit(int s) {
        this.hitCount++;
    }

    /**
     * HP is capped at maxHp but never floored, so negative values can drive it below zero.
     */
    public final void addHp(int amount) {
        this.hp += amount;
        if (this.hp >= this.maxHp) {
            this.hp = this.maxHp;
        }
    }

    public final void recordConfusedHit(int s) {
        this.confusedHits++;
    }

    public final void releaseSprite() {
        this.sprite = null;
    }

    /**
     * Icons sit in a row whose left edge is 21 pixels left of the sprite centre, 22 pixels above
     * the sprite top and raised by yOffset. Confusion takes the slot 10 pixels in and paralysis
     * the slot 20 pixels in.
     */
    public final void drawIcons(KGame.Graphics2 g) {
        int cx = this.x + (this.sprite.getWidth() / 2);
        int ty = this.y - this.sprite.getHeight() - 22;
        int iconX = cx - 21;
        // The poison, weakness and curse icons all draw at the same slot, so later ones paint over
        // earlier ones.
        if (this.poison != 0) {
            HudPainter.drawTenIcon(g, iconX, ty - this.yOffset, 3);
        }
        if (this.confusion != 0) {
            HudPainter.drawTenIcon(g, iconX + 10, ty - this.yOffset, 1);
        }
        if (this.paralysis != 0) {
            HudPainter.drawTenIcon(g, iconX + 20, ty - this.yOffset, 0);
        }
        if (this.weakness != 0) {
            HudPainter.drawTenIcon(g, iconX, ty - this.yOffset, 5);
        }
        if (this.curse != 0) {
            HudPainter.drawTenIcon(g, iconX, ty - this.yOffset, 2);
        }
    }

    public final void drawState(KGame.Graphics2 g) {
        // Only states 1, 2, 4 and 6 paint anything; every other state leaves the actor undrawn.
        switch (this.state) {
            case 2:
                if (stageMode == 0) {
                    g.resetClip();
                    // Actions 13 and 26 lift the sprite by yOffset instead of shaking it sideways,
                    // matching the branch in update that skips the shake for those actions.
                    if (BattleScene.actionCode == 13 || BattleScene.actionCode == 26) {
                        this.sprite.paint(g, this.x, this.y - this.yOffset);
                    } else {
                        this.sprite.paint(g, this.x + jitterX, this.y);
                    }
                } else if (stageMode == 1) {
                    if (BattleScene.actionCode == 38) {
                        this.sprite.paint(g, this.x, this.y - this.yOffset);
                    } else {
                        this.sprite.paint(g, this.x + jitterX, this.y);
                    }
                }
                break;
            case 1:
            case 4:
                g.resetClip();
                // For type 47 the sprite is shifted once (18 left, 5 down); shifted stops the
                // shift from repeating every frame until another type clears it.
                if (typeCode == 47) {
                    if (!this.shifted) {
                        this.x -= 18;
                        this.y += 5;
                        shiftY = 6;
                        this.shifted = true;
                    }
                } else {
                    this.shifted = false;
                    shiftY = 0;
                }
                this.sprite.paint(g, this.x, this.y);
                break;
            // State 6 paints 15 pixels to the right of the stored position without changing x.
            case 6:
                g.resetClip();
                this.sprite.paint(g, this.x + 15, this.y);
                break;
        }
    }

    /**
     * Bar layout: a 42x5 black frame, a 40x3 red track and a yellow fill scaled to
     * hp/maxHp over 40 pixels.
     */
    public final void drawHpBar(KGame.Graphics2 g) {
        // The bar is centred on the sprite, and its top edge is 9 pixels above the sprite top: 5
        // from by plus 4 more.
        int cx = this.x + (this.sprite.getWidth() / 2);
        int by = this.y - 5;
        g.setColor(0, 0, 0);
        g.fillRect(cx - 21, by - this.sprite.getHeight() - 4 - this.yOffset, 42, 5);
        g.setColor(255, 0, 0);
        g.fillRect(cx - 20, by - this.sprite.getHeight() - 4 - this.yOffset, 40, 3);
        g.setColor(255, 255, 0);
        // Divides by maxHp, so maxHp must be non-zero. Example: hp 25 of 50
        // gives 20 pixels.
        int w = (this.hp * 40) / this.maxHp;
        // Small positive values would round to almost nothing, so any positive hp shows at
        // least 4 pixels.
        if (this.hp > 0 && w < 4) {
            w = 4;
        }
        g.fillRect(cx - 20, by - this.sprite.getHeight() - 4 - this.yOffset, w, 3);
    }

    /**
     * Fixed screen slots for one to three actors; any other count leaves positions unchanged.
     * Example: count 2 puts actors at (60,180) and (140,180). With one actor, the listed type
     * codes move it left to (60,190).
     */
    public static void layoutActors(Actor[] actors, int count) {
        switch (count) {
            case 3:
                actors[0].setPosition(25, 200);
                actors[1].setPosition(100, 175);
                actors[2].setPosition(170, 200);
                break;
            case 2:
                actors[0].setPosition(60, 180);
                actors[1].setPosition(140, 180);
                break;
            case 1:
                switch (typeCode) {
                    case 33:
                    case 37:
                    case 42:
                    case 43:
                    case 44:
                    case 46:
                    case 47:
                        actors[0].setPosition(60, 190);
                        break;
                    default:
                        actors[0].setPosition(100, 180);
                        break;
                }
                break;
        }
    }

    public final void update() {
        // Advances the sprite for the current state and updates the shared offsets that drawState
        // reads on the next paint.
        switch (this.state) {
            case 2:
                this.sprite.nextFrame();
                if (stageMode == 0) {
                    if (BattleScene.actionCode == 13 || BattleScene.actionCode == 26) {
                        break;
                    } else {
                        // The shake runs only once per cycleDone reset. The length check comes
                        // after the increment, so after five steps the index reaches 5 and both
                        // index and offset reset to 0.
                        if (!cycleDone) {
                            jitterX = this.shakeOffsets[jitterIndex];
                            jitterIndex++;
                        }
                        if (jitterIndex == this.shakeOffsets.length) {
                            jitterIndex = 0;
                            jitterX = 0;
                            cycleDone = true;
                        }
                        break;
                    }
                } else if (stageMode == 1) {
                    // Action 38 bobs vertically only while paused. Unpausing clears yOffset and
                    // restarts the sequence, so the next pause begins again from 5.
                    if (BattleScene.actionCode == 38) {
                        if (!paused) {
                            this.yOffset = 0;
                            this.animIndex = 0;
                        } else {
                            this.yOffset = this.bobOffsets[this.animIndex];
                            this.animIndex++;
                            if (this.animIndex > this.bobOffsets.length - 1) {
                                this.animIndex = 3;
                            }
                        }
                    } else if (paused) {
                        jitterX = jitterOffsets[jitterIndex];
                        jitterIndex++;
                        if (jitterIndex > jitterOffsets.length - 1) {
                            jitterIndex = 0;
                        }
                    } else {
                        jitterX = 0;
                        jitterIndex = 0;
                    }
                }
                break;
            case 1:
                this.sprite.nextFrame();
                break;
            case 4:
                this.sprite.nextFrame();
                // Example: with frameLimit 6, finished becomes true when the frame reaches index
                // 5. startSprite must have set frameLimit for this test to mean the current
                // action.
                if (this.sprite.getFrame() + 1 >= this.frameLimit) {
                    this.finished = true;
                    break;
                }
                break;
            case 6:
                this.sprite.nextFrame();
                // loopCount rises on each frame that is the last one. On the second such frame the
                // state changes to 3 and the count resets, so the state-6 animation plays its end
                // twice before leaving.
                if (this.sprite.getFrame() + 1 >= this.frameLimit) {
                    this.loopCount++;
                    if (this.loopCount > 1) {
                        this.state = 3;
                        this.loopCount = 0;
                    }
                }
                break;
        }
    }

    public final int getTickCount() {
        return this.tickCount;
    }

    public final int getAttack() {
        return this.attack;
    }

    public final int getDamageDrained() {
        return this.damageDrained;
    }

    public final int getCurse() {
        return this.curse;
    }

    public final int getHitCount() {
        return this.hitCount;
    }

    public final int getLevel() {
        return this.level;
    }

    public final int getSkillA() {
        return this.skillA;
    }

    public final int getAccuracy() {
        return this.accuracy;
    }

    public final int getSpriteHeight() {
        return this.sprite.getHeight();
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final int getValue() {
        return this.value;
    }

    public final String getLabel() {
        return this.label;
    }

    public final int getMaxHpCopy() {
        return this.maxHpCopy;
    }

    public final int getSkillB() {
        return this.skillB;
    }

    public final int getSkillC() {
        return this.skillC;
    }

    public final int getState() {
        return this.state;
    }

    public final int getEvasion() {
        return this.evasion;
    }

    public final int getSpriteWidth() {
        if (GameCanvas.verify14()) return 0;
        return this.sprite.getWidth();
    }

    public final int getPosX() {
        return this.x;
    }

    public final int getPosY() {
        return this.y;
    }

    public final int getHp() {
        return this.hp;
    }

    public final int getConfusedHits() {
        return this.confusedHits;
    }

    public final boolean isMissed() {
        return this.missed;
    }

    public final int getWeakness() {
        return this.weakness;
    }

    public final int getConfusion() {
        return this.confusion;
    }

    public final int getParalysis() {
        return this.paralysis;
    }

    public final int getPoison() {
        return this.poison;
    }

    public final int getExp() {
        return this.exp;
    }

    public final int getGold() {
        return this.gold;
    }

    public final int getMaxHp() {
        return this.maxHp;
    }

    public final int getDefense() {
        return this.defense;
    }

    public final boolean isReady() {
        if (GameCanvas.verify14()) return false;
        return this.ready;
    }

    /**
     * Because addHp has no floor, HP can be negative; this test treats zero and anything below it
     * alike.
     */
    public final boolean hasHp() {
        return this.hp > 0;
    }

    /**
     * Reads fields 0 to 20 of the record keyed by lineIndex. Every numeric field goes through
     * Integer.parseInt, which throws NumberFormatException on a non-numeric entry. The type code
     * goes into the shared static field.
     */
    public final void loadConfig(String path, int lineIndex) {
        String[] fields = DbLoader.readFields(path, String.valueOf(lineIndex), 0, 20);
        typeCode = Integer.parseInt(fields[0]);
        this.evasion = Integer.parseInt(fields[1]);
        this.accuracy = Integer.parseInt(fields[2]);
        this.label = fields[3];
        this.skillA = Integer.parseInt(fields[4]);
        this.value = Integer.parseInt(fields[5]);
        // HP starts at field 6 and is capped at field 15, the maximum; field 7 is not read.
        this.hp = Integer.parseInt(fields[6]);
        this.maxHp = Integer.parseInt(fields[15]);
        this.level = Integer.parseInt(fields[8]);
        this.attack = Integer.parseInt(fields[9]);
        this.defense = Integer.parseInt(fields[10]);
        // experience and gold given for this enemy
        this.exp = Integer.parseInt(fields[11]);
        this.gold = Integer.parseInt(fields[12]);
        // The sprite is loaded from fields 14 and 13, passed in that order.
        this.sprite = Button.loadFile(fields[14], fields[13]);
        this.maxHpCopy = Integer.parseInt(fields[15]);
        Integer.parseInt(fields[16]);
        this.skillB = Integer.parseInt(fields[17]);
        Integer.parseInt(fields[18]);
        this.skillC = Integer.parseInt(fields[19]);
        Integer.parseInt(fields[20]);
    }

    public final void resetTicks(int c) {
        this.tickCount = 0;
    }

    public final void resetDamageDrained(int d) {
        this.damageDrained = 0;
    }

    public final void setCurse(int curse) {
        this.curse = curse;
    }

    private void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Call this after the sprite is set. It resets finished and records the action's frame count,
     * and update's end-of-animation checks depend on both.
     */
    public final void startSprite(int action) {
        this.sprite.setAction(action);
        this.finished = false;
        this.frameLimit = this.sprite.getFrameCount();
    }

    public final void setVisible(boolean v) {
        this.visible = v;
    }

    public final void setSprite(KGame.Sprite sprite) {
        this.sprite = sprite;
    }

    public final void setState(int newState) {
        this.state = newState;
    }

    public final void resetConfusedHits(int h) {
        this.confusedHits = 0;
    }

    public final void setMissed(boolean missed) {
        this.missed = missed;
    }

    public final void setWeakness(int weakness) {
        this.weakness = weakness;
    }

    public final void setConfusion(int confusion) {
        this.confusion = confusion;
    }

    public final void setParalysis(int paralysis) {
        if (GameCanvas.verify18()) return;
        this.paralysis = paralysis;
    }

    public final void setPoison(int poison) {
        this.poison = poison;
    }

    public final void markReady(boolean r) {
        this.ready = true;
    }
}
