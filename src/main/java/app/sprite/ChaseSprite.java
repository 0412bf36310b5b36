/*
 * Drives a map unit that guards a home tile and chases the player, using moveMode as a small state
 * machine instead of RouteSprite's route following. In mode 0 it picks at most one tile step per
 * tick. It steps toward the player when the map is idle and the player is within three tiles on
 * both axes; otherwise it sometimes takes a random step that stays within one tile of home. A step
 * sets a pixel target and switches to mode 2, which slides there and returns to mode 0. startIdle
 * enters mode 3, which counts ticks and then respawns the unit at home.
 */
package app.sprite;

import KGame.ImageLoader;

import app.game.Button;
import app.script.MessageStream;

public final class ChaseSprite extends RouteSprite {
    public int spawnX;
    public int spawnY;
    /**
     * Used for passability tests and for the player's tile position; mode 0 does nothing until it
     * is set.
     */
    private Button map;
    public int tileX;
    public int tileY;
    public int homeX;
    public int homeY;
    public int moveSpeedX;
    public int ticksX;
    public int moveSpeedY;
    public int ticksY;
    private int idleTicks;
    /**
     * Pixels per tick while chasing; random wandering steps use 1 instead.
     */
    private int stepSize;
    private String text;
    /**
     * Ticks that mode 3 waits before respawning; the counter must exceed this value, so with 400
     * the respawn happens on the 401st tick.
     */
    private int idleLimit;
    /**
     * Compared against ImageLoader.random(0, 100) in mode 0: a wandering step is tried only when
     * the roll is at most this value.
     */
    private int aggression;
    
    public ChaseSprite() {
        this.stepSize = 4;
        this.moveSpeedX = 1;
        this.ticksX = 1;
        this.moveSpeedY = 1;
        this.ticksY = 1;
        this.idleLimit = 400;
        this.aggression = 10;
    }
    
    public final void handleCommand(final MessageStream stream, final String command) {
        // The base handlers run first, so every RouteSprite and CommandSprite command still works
        // here; the checks below add two more.
        super.handleCommand(stream, command);
        if (command.equals("setMoveRect")) {
            // The four integer arguments are read so the stream moves past them; none of them
            // changes this sprite.
            stream.readInt();
            stream.readInt();
            stream.readInt();
            stream.readInt();
        }
        else if (command.equals("toDead")) {
            // Mode 22 has no case in update, so afterwards only the animation keeps advancing and
            // the unit stops moving.
            this.setMoveMode(22);
        }
    }
    
    public final String getText() {
        return this.text;
    }
    
    private boolean canMoveTo(final int x, final int y) {
        return this.map.isPassable(x, y) ? true : false;
    }
    
    /**
     * Starts the respawn countdown of mode 3; the counter restarts from 0 on each call.
     */
    public final void startIdle() {
        this.setMoveMode(3);
        this.idleTicks = 0;
    }
    
    public final void setMap(final Button map) {
        this.map = map;
    }
    
    public final void setText(final String text) {
        this.text = text;
    }
    
    @Override
    public final void update() {
        if (this.getSpriteHandle() != null) {
            this.getSpriteHandle().update();
        }
        switch (this.moveMode) {
            case 0: {
                if (this.isActive() && this.map != null) {
                    // Chases only when the player stands inside the 7 by 7 tile square centred on
                    // this unit; for example, tile (5, 5) reacts to players from (2, 2) to (8, 8).
                    if (this.map.isIdle() && this.map.getPlayerX() >= this.tileX - 3 && this.map.getPlayerX() <= this.tileX + 3 && this.map.getPlayerY() >= this.tileY - 3 && this.map.getPlayerY() <= this.tileY + 3) {
                        // The x axis is closed first, and y is considered only once the player's
                        // column matches, so the unit never steps diagonally. A blocked x step
                        // ends the tick without trying y.
                        if (this.map.getPlayerX() > this.tileX) {
                            if (this.canMoveTo(this.tileX + 1, this.tileY)) {
                                this.setAction(7);
                                this.tileX++;
                                // The target is the bottom centre of the new tile: tile (6, 3)
                                // gives pixel (6*16+8, 3*16+16) = (104, 64). tileX is updated
                                // before the slide starts, so the grid position already names the
                                // destination.
                                this.setTarget(this.tileX * ChaseSprite.tileWidth + 8, this.tileY * ChaseSprite.tileHeight + 16);
                                this.setSpeed(this.stepSize, this.stepSize);
                                this.setMoveMode(2);
                            }
                        }
                        else if (this.map.getPlayerX() < this.tileX) {
                            if (this.canMoveTo(this.tileX - 1, this.tileY)) {
                                this.setAction(5);
                                this.tileX--;
                                this.setTarget(this.tileX * ChaseSprite.tileWidth + 8, this.tileY * ChaseSprite.tileHeight + 16);
                                this.setSpeed(this.stepSize, this.stepSize);
                                this.setMoveMode(2);
                            }
                        }
                        else if (this.map.getPlayerY() > this.tileY) {
                            if (this.canMoveTo(this.tileX, this.tileY + 1)) {
                                this.setAction(4);
                                this.tileY++;
                                this.setTarget(this.tileX * ChaseSprite.tileWidth + 8, this.tileY * ChaseSprite.tileHeight + 16);
                                this.setSpeed(this.stepSize, this.stepSize);
                                this.setMoveMode(2);
                            }
                        }
                        else if (this.map.getPlayerY() < this.tileY && this.canMoveTo(this.tileX, this.tileY - 1)) {
                            this.setAction(6);
                            this.tileY--;
                            this.setTarget(this.tileX * ChaseSprite.tileWidth + 8, this.tileY * ChaseSprite.tileHeight + 16);
                            this.setSpeed(this.stepSize, this.stepSize);
                            this.setMoveMode(2);
                        }
                    }
                    else if (this.tileX < this.homeX + 2 && this.tileX > this.homeX - 2 && this.tileY > this.homeY - 2 && this.tileY < this.homeY + 2) {
                        final int random = ImageLoader.random(0, 100);
                        if (random <= this.aggression) {
                            switch (ImageLoader.random(0, 3)) {
                                case 0: {
                                    if (this.canMoveTo(this.tileX, this.tileY + 1)) {
                                        // The unit turns to face the chosen direction even when
                                        // the home bound below refuses the step.
                                        this.setAction(4);
                                        // Keeps the step inside the home square; this bound and
                                        // the ones in the other cases match the test above.
                                        if (this.tileY + 1 < this.homeY + 2) {
                                            this.tileY++;
                                            this.setTarget(this.tileX * ChaseSprite.tileWidth + 8, this.tileY * ChaseSprite.tileHeight + 16);
                                            // Wandering moves one pixel per tick, so crossing a
                                            // 16-pixel tile takes 16 ticks of sliding in mode 2.
                                            this.setSpeed(1, 1);
                                            this.setMoveMode(2);
                                            break;
                                        }
                                        break;
                                    }
                                    else {
                                        break;
                                    }
                                }
                                case 1: {
                                    if (this.canMoveTo(this.tileX - 1, this.tileY)) {
                                        this.setAction(5);
                                        if (this.tileX - 1 > this.homeX - 2) {
                                            this.tileX--;
                                            this.setTarget(this.tileX * ChaseSprite.tileWidth + 8, this.tileY * ChaseSprite.tileHeight + 16);
                                            this.setSpeed(1, 1);
                                            this.setMoveMode(2);
                                            break;
                                        }
                                        break;
                                    }
                                    else {
                                        break;
                                    }
                                }
                                case 2: {
                                    if (this.canMoveTo(this.tileX, this.tileY - 1)) {
                                        this.setAction(6);
                                        if (this.tileY - 1 > this.homeY - 2) {
                                            this.tileY--;
                                            this.setTarget(this.tileX * ChaseSprite.tileWidth + 8, this.tileY * ChaseSprite.tileHeight + 16);
                                            this.setSpeed(1, 1);
                                            this.setMoveMode(2);
                                            break;
                                        }
                                        break;
                                    }
                                    else {
                                        break;
                                    }
                                }
                                case 3: {
                                    if (this.canMoveTo(this.tileX + 1, this.tileY)) {
                                        this.setAction(7);
                                        if (this.tileX + 1 < this.homeX + 2) {
                                            this.tileX++;
                                            this.setTarget(this.tileX * ChaseSprite.tileWidth + 8, this.tileY * ChaseSprite.tileHeight + 16);
                                            this.setSpeed(1, 1);
                                            this.setMoveMode(2);
                                            break;
                                        }
                                        break;
                                    }
                                    else {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                if (this.isActive()) {
                    // Arrival is checked before moving, so one extra tick passes at the target
                    // before mode 0 picks the next step.
                    if (this.getScreenX() == this.getTargetX() && this.getScreenY() == this.getTargetY()) {
                        this.setMoveMode(0);
                    }
                    else {
                        // Both axes can move in the same tick. Math.max and Math.min clamp at the
                        // target, so a step of 4 from x=102 toward 104 stops at 104 instead of
                        // overshooting.
                        if (this.getScreenX() > this.getTargetX()) {
                            this.setScreenPosition(Math.max(this.getScreenX() - this.getSpeedX(), this.getTargetX()), this.getScreenY());
                        }
                        else if (this.getScreenX() < this.getTargetX()) {
                            this.setScreenPosition(Math.min(this.getScreenX() + this.getSpeedX(), this.getTargetX()), this.getScreenY());
                        }
                        if (this.getScreenY() < this.getTargetY()) {
                            this.setScreenPosition(this.getScreenX(), Math.min(this.getScreenY() + this.getSpeedY(), this.getTargetY()));
                        }
                        else if (this.getScreenY() > this.getTargetY()) {
                            this.setScreenPosition(this.getScreenX(), Math.max(this.getScreenY() - this.getSpeedY(), this.getTargetY()));
                        }
                        break;
                    }
                }
                break;
            }
            // Counts even while the unit is inactive; this branch is what reactivates it.
            case 3: {
                ++this.idleTicks;
                if (this.idleTicks > this.idleLimit) {
                    this.setActive(true);
                    // The grid position resets to home while the screen position resets to the
                    // separate spawn pixel coordinates, so whoever fills these fields must set
                    // them consistently.
                    this.tileY = this.homeY;
                    this.tileX = this.homeX;
                    this.setScreenPosition(this.spawnX, this.spawnY);
                    this.setMoveMode(0);
                    break;
                }
                break;
            }
        }
    }
}
