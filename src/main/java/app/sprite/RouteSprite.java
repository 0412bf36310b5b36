/*
 * Moves a unit along a scripted route string leg by leg, and can drag a chain of follower sprites
 * through child. Speeds are in thousandths of a pixel per tick: advance adds them to accumulators,
 * and moveTowardTarget turns whole thousands into pixels, clamped at the target. update steps
 * through the legs and, when the route ends, resumes a script stream that asked to wait. Most
 * movement calls recurse into child, so one call moves the whole chain.
 */
package app.sprite;

import KGame.Sprite;
import KGame.Graphics2;
import KGame.Guard;
import KGame.Log;

import app.script.MessageStream;

public class RouteSprite extends CommandSprite {
    public boolean moving;
    /**
     * The next sprite in a follower chain; advance, resetAccumulators, moveTowardTarget,
     * updateDirection and update all recurse into it.
     */
    public RouteSprite child;
    private int speedX;
    private int speedY;
    private int targetX;
    private int targetY;
    private int accumX;
    private int accumY;
    private char[] route;
    private int routeIndex;
    private boolean callbackPending;
    private MessageStream callback;
    
    public RouteSprite() {
        // 4000 thousandths, that is 4 pixels per tick.
        this.speedX = 4000;
        this.speedY = 4000;
    }

    public void handleCommand(final MessageStream stream, final String command) {
        // Handled here before the base handlers, with an early return, so CommandSprite's version
        // of this command is never reached for route sprites.
        if (command.equals("initSprite")) {
            this.pngPath = stream.readString();
            this.spritePath = stream.readString();
            setNames(this.spritePath, this.pngPath);
            byte[] pngData = null;
            byte[] spriteData = null;
            String[] names = new String[] {this.pngPath,this.spritePath};
            try {
                final Guard guard = Guard.open(Guard.key);
                byte[][] data = new byte[2][0];
                if (guard != null) {
                    final byte[][] loaded;
                    if ((loaded = guard.load(names)) != null) {
                        data = loaded;
                    }
                    pngData = data[0];
                    spriteData = data[1];
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            this.sprite = new Sprite(this.spritePath, this.pngPath, spriteData, pngData);
            this.sprite.setActive(true);
            return;
        }
        super.handleCommand(stream, command);
        if (command.equals("setMoveSpeed")) {
            // The y speed is read first, then the x speed.
            final int newSpeedY = stream.readInt();
            setSpeed(stream.readInt(), newSpeedY);
            return;
        }
        if (command.equals("setRoute")) {
            // With waitForEnd, the stream is paused and kept as the callback; update resumes it
            // once the last leg is finished.
            final boolean waitForEnd = stream.readBoolean();
            setRoute(stream.readString());
            this.setCallbackPending(waitForEnd);
            if (waitForEnd) {
                this.setCallback(stream);
                stream.setActive(false);
            }
        }
    }

    public final int getSpeedX() {
        return this.speedX;
    }

    public final int getSpeedY() {
        return this.speedY;
    }

    public final int getTargetX() {
        return this.targetX;
    }

    public final int getTargetY() {
        return this.targetY;
    }

    public void update() {
        super.update();
        // At each arrival the next leg is taken and its first movement happens in the same tick,
        // so the unit does not pause at corners.
        if (this.moving) {
            if (this.isAtTarget()) {
                // After the last leg, the sprite switches from the walking action to the matching
                // standing one.
                if (this.routeIndex > this.route.length - 1) {
                    this.moving = false;
                    this.updateDirection();
                    if (this.callbackPending) {
                        this.callback.setActive(true);
                        this.callbackPending = false;
                    }
                }
                else {
                    this.stepRoute();
                    this.advance();
                    this.moveTowardTarget();
                }
            }
            else {
                this.advance();
                this.moveTowardTarget();
            }
        }
        if (this.child != null) {
            this.child.update();
        }
    }


    @Override
    public void render(final Graphics2 g, final int x, final int y) {
        super.render(g, x, y);
    }

    public final boolean isAtTarget() {
        return this.getScreenX() == this.targetX && this.getScreenY() == this.targetY;
    }

    public final void advance() {
        this.accumX += this.speedX;
        this.accumY += this.speedY;
        if (this.child != null) {
            this.child.advance();
        }
    }

    public final void resetAccumulators() {
        this.accumY = 0;
        this.accumX = 0;
        if (this.child != null) {
            this.child.resetAccumulators();
        }
    }

    public final void syncChild() {
        if (this.child != null) {
            this.child.setMapPosition(this.getMapX(), this.getMapY());
            this.child.setScreenPosition(this.getScreenX(), this.getScreenY());
            this.child.setTarget(this.getScreenX(), this.getScreenY());
            this.child.syncChild();
        }
    }

    public final void moveChild(final int x, final int y) {
        // Each follower moves to the tile its leader left: the child first passes its own old
        // position down the chain, then takes (x, y).
        if (this.child != null) {
            this.child.moveChild(this.child.getMapX(), this.child.getMapY());
            this.child.setMapPosition(x, y);
        }
    }

    public void faceTarget(final int targetX, final int targetY) {
        if (this.child != null) {
            // The recursion runs from the tail up, so each follower is aimed at its leader's
            // screen position before the leader is re-aimed; actions are chosen with x before y.
            this.child.faceTarget(this.child.getScreenX(), this.child.getScreenY());
            if (targetX < this.child.getScreenX()) {
                this.child.setAction(5);
            }
            else if (targetX > this.child.getScreenX()) {
                this.child.setAction(7);
            }
            else if (targetY < this.child.getScreenY()) {
                this.child.setAction(6);
            }
            else if (targetY > this.child.getScreenY()) {
                this.child.setAction(4);
            }
            this.child.resetAccumulators();
            // The child's grid position becomes this sprite's grid position at once, while its
            // screen position still has to slide there.
            this.child.setTarget(targetX, targetY);
            this.child.setMapPosition(this.getMapX(), this.getMapY());
        }
    }

    public final void setCallbackPending(final boolean callbackPending) {
        this.callbackPending = callbackPending;
    }

    public final void setCallback(final MessageStream callback) {
        this.callback = callback;
    }

    public final void setSpeed(final int speedX, final int speedY) {
        this.speedX = speedX;
        this.speedY = speedY;
    }

    public final void setRoute(final String routeText) {
        // The first leg is set up immediately. The string must have even length, because stepRoute
        // reads the character after each letter.
        this.route = routeText.toCharArray();
        this.routeIndex = 0;
        this.moving = true;
        this.stepRoute();
    }

    public final void setTarget(final int targetX, final int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
    }

    public final void moveTowardTarget() {
        // Moves only once more than 1000 has built up. At speed 1000 the first tick moves nothing
        // and the second moves 2 pixels; at 1500 the ticks move 1 pixel, then 2. The remainder is
        // kept and the result is clamped to the target.
        if (this.getScreenX() != this.targetX && this.accumX > 1000) {
            if (this.getScreenX() > this.targetX) {
                this.screenX -= this.accumX / 1000;
                this.accumX %= 1000;
                this.screenX = Math.max(this.targetX, this.screenX);
            }
            else {
                this.screenX += this.accumX / 1000;
                this.accumX %= 1000;
                this.screenX = Math.min(this.targetX, this.screenX);
            }
        }
        if (this.getScreenY() != this.targetY && this.accumY > 1000) {
            if (this.getScreenY() > this.targetY) {
                this.screenY -= this.accumY / 1000;
                this.accumY %= 1000;
                this.screenY = Math.max(this.targetY, this.screenY);
            }
            else {
                this.screenY += this.accumY / 1000;
                this.accumY %= 1000;
                this.screenY = Math.min(this.targetY, this.screenY);
            }
        }
        if (this.child != null) {
            this.child.moveTowardTarget();
        }
    }

    // the route is a sequence of pairs: direction letter, then a digit with the number of tiles
    private void stepRoute() {
        // The character code minus 48 gives the count, so '3' gives 3 tiles and each pair can
        // express only 0 to 9.
        final int tiles = this.route[this.routeIndex + 1] - 48;
        switch (this.route[this.routeIndex]) {
            case 'D': {
                this.setAction(4);
                // The screen position is first snapped to the bottom centre of the current tile,
                // then the grid jumps to the end tile. From (2, 5), "R3" snaps to (40, 96), sets
                // the grid to (5, 5) and targets (88, 96).
                this.setScreenPosition(tileWidth * this.getMapX()+tileWidth/2, tileHeight * this.getMapY()+tileHeight);
                this.setMapPosition(this.getMapX(), this.getMapY() + tiles);
                this.setTarget(this.getScreenX(), this.getScreenY() + tiles * tileHeight);
                break;
            }
            case 'R': {
                this.setAction(7);
                this.setScreenPosition(tileWidth * this.getMapX()+tileWidth/2, tileHeight * this.getMapY()+tileHeight);
                this.setMapPosition(this.getMapX() + tiles, this.getMapY());
                this.setTarget(this.getScreenX() + tiles * tileWidth, this.getScreenY());
                break;
            }
            case 'U': {
                this.setAction(6);
                this.setScreenPosition(tileWidth * this.getMapX()+tileWidth/2, tileHeight * this.getMapY()+tileHeight);
                this.setMapPosition(this.getMapX(), this.getMapY() - tiles);
                this.setTarget(this.getScreenX(), this.getScreenY() - tiles * tileHeight);
                break;
            }
            case 'L': {
                this.setAction(5);
                this.setScreenPosition(tileWidth * this.getMapX()+tileWidth/2, tileHeight * this.getMapY()+tileHeight);
                this.setMapPosition(this.getMapX() - tiles, this.getMapY());
                this.setTarget(this.getScreenX() - tiles * tileWidth, this.getScreenY());
                break;
            }
            default: {
                // An unknown letter only writes to the log; the index still advances by 2 and the
                // old target stays.
                Log.print("toSetTarget() 出现了 无法解释的 方向 " + this.route[this.routeIndex]);
                break;
            }
        }
        this.routeIndex += 2;
        this.resetAccumulators();
    }

    /**
     * Walking actions 4, 6, 5 and 7 become standing actions 0, 2, 1 and 3; other states are left
     * as they are.
     */
    public final void updateDirection() {
        if (this.getSpriteState() == 4) {
            this.setAction(0);
        }
        else if (this.getSpriteState() == 6) {
            this.setAction(2);
        }
        if (this.getSpriteState() == 5) {
            this.setAction(1);
        }
        if (this.getSpriteState() == 7) {
            this.setAction(3);
        }
        if (this.child != null) {
            this.child.updateDirection();
        }
    }
}
