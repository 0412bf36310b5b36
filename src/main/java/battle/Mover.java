/*
 * A moving effect sprite that travels from a start point to a target on a field 176 pixels wide,
 * with 88 as the midpoint. The caller sets the target and acceleration, then calls one init
 * method, which picks a start position from the side of the target, records it as the origin and
 * usually stores the horizontal and vertical spans. On each step, elapsed is incremented, either
 * by an advance method or directly since it is public, and an update method recomputes posX and
 * posY from elapsed, clamped so they stop at the target. isAtTarget, isOnX and isOnY report
 * arrival, draw paints while active, and setRepeats with tickHold plays the animation a set number
 * of times before turning it off.
 */
package battle;

import app.game.GameCanvas;

public final class Mover {

    /**
     * Set only by initFromTopCorner: 1 means start at the left corner and move right, 2 means
     * start at the right corner and move left. updateAccelX and updateAccelY branch on it.
     */
    private int facingMode;
    public int acceleration;
    /**
     * 1 when the target is at x 88 or more, so the start is on the left edge; 2 otherwise, so the
     * start is on the right edge. It selects the direction in most update methods.
     */
    private int side;
    /**
     * Number of full animation passes left for tickHold; when it reaches 0, active turns false.
     */
    private int repeats;
    public int mode;
    /**
     * Vertical span from the start to the target, stored by the init methods; the curved paths
     * divide by it or use it to set their vertical rate.
     */
    private int extent;
    protected boolean active;
    private int frameCount;
    public KGame.Sprite sprite;
    /**
     * Copy of acceleration made at init, used as the per-step speed by updateSpring,
     * updateVelocityY and the accel updates.
     */
    private int initialVelocity;
    private int originX;
    private int originY;
    private int posX;
    private int posY;
    private int targetX;
    private int targetY;
    public int elapsed;
    /**
     * Set when the last frame is shown, and cleared when the animation wraps back to frame 0, so
     * each wrap counts as one repeat.
     */
    private boolean triggered;
    /**
     * Horizontal span from the start to the target. Several vertical updates divide by it, so it
     * must be non-zero there.
     */
    private int distance;

    /**
     * setTarget must be called first, because the spans are measured from the target to this start
     * point.
     */
    public final void initRange(int x, int y) {
        this.elapsed = 0;
        setPosition(x, y);
        setOrigin(x, y);
        this.extent = Math.abs(this.targetY - this.posY);
        this.distance = Math.abs(this.targetX - this.posX);
    }

    /**
     * Mode 0 starts near the top, at y 20; any other mode starts at y 144. The target's side picks
     * the left edge (x 0) or the right edge (x 176).
     */
    public final void initFromSide() {
        this.elapsed = 0;
        this.initialVelocity = this.acceleration;
        if (this.targetX >= 88) {
            this.side = 1;
        } else {
            this.side = 2;
        }
        if (this.mode == 0) {
            switch (this.side) {
                case 1:
                    setPosition(0, 20);
                    setOrigin(0, 20);
                    break;
                case 2:
                    setPosition(176, 20);
                    setOrigin(176, 20);
                    break;
            }
        } else {
            switch (this.side) {
                case 1:
                    setPosition(0, 144);
                    setOrigin(0, 144);
                    break;
                case 2:
                    setPosition(176, 144);
                    setOrigin(176, 144);
                    break;
            }
        }
        this.extent = Math.abs(this.targetY - this.posY);
        this.distance = Math.abs(this.targetX - this.posX);
    }

    public final void initRangeAlt(int x, int y) {
        this.elapsed = 0;
        setPosition(x, y);
        setOrigin(x, y);
        this.extent = Math.abs(this.targetY - y);
        this.distance = Math.abs(this.targetX - x);
    }

    /**
     * Unlike the other init methods, this one leaves extent and distance as they were, so the
     * curved updates keep using spans from an earlier init.
     */
    public final void initRangeLocked(int x, int y) {
        if (GameCanvas.verify14())
            ;
        else {
            this.elapsed = 0;
            this.initialVelocity = this.acceleration;
            setPosition(x, y);
            setOrigin(x, y);
        }
    }

    /**
     * Starts level with the target on the opposite edge, so only horizontal movement is needed;
     * the spans are not recomputed.
     */
    public final void initHorizontal() {
        this.elapsed = 0;
        if (this.targetX >= 88) {
            this.side = 1;
        } else {
            this.side = 2;
        }
        switch (this.side) {
            case 1:
                setPosition(0, this.targetY);
                setOrigin(0, this.targetY);
                break;
            case 2:
                setPosition(176, this.targetY);
                setOrigin(176, this.targetY);
                break;
        }
    }

    public final void initFromTopCorner() {
        this.elapsed = 0;
        int startSide;
        // This test uses 88 or less, while the other init methods use 88 or more, so a target at
        // exactly 88 starts from the right corner (165,15) here but from the left edge there.
        if (this.targetX <= 88) {
            startSide = 2;
        } else {
            startSide = 1;
        }
        switch (startSide) {
            case 1:
                setPosition(5, 15);
                this.initialVelocity = this.acceleration;
                this.facingMode = 1;
                setOrigin(5, 15);
                break;
            default:
                setPosition(165, 15);
                this.initialVelocity = this.acceleration;
                this.facingMode = 2;
                setOrigin(165, 15);
                break;
        }
        this.extent = Math.abs(this.targetY - this.posY);
        this.distance = Math.abs(this.targetX - this.posX);
    }

    /**
     * Same as initFromSide with a mode other than 0: the start is always at y 144 on the edge
     * chosen by the target's side.
     */
    public final void initFromBottomSide() {
        this.elapsed = 0;
        this.initialVelocity = this.acceleration;
        if (this.targetX >= 88) {
            this.side = 1;
        } else {
            this.side = 2;
        }
        switch (this.side) {
            case 1:
                setPosition(0, 144);
                setOrigin(0, 144);
                break;
            case 2:
                setPosition(176, 144);
                setOrigin(176, 144);
                break;
        }
        this.extent = Math.abs(this.targetY - this.posY);
        this.distance = Math.abs(this.targetX - this.posX);
    }

    /**
     * Drops straight down onto the target column from the top edge. The origin is not changed, and
     * advanceY then moves y down until it reaches targetY.
     */
    public final void startAboveTarget() {
        this.elapsed = 0;
        setPosition(this.targetX, 0);
    }

    /**
     * Used only in mode 0; every other mode, and any side other than 1 or 2, reports false. Side 1
     * reports true once x passes half of distance or y passes half of extent. Side 2 measures x
     * against targetX plus half of distance.
     */
    public final boolean isPastLimit() {
        if (this.mode == 0) {
            switch (this.side) {
                case 1:
                    if (this.posX <= this.distance / 2 && this.posY <= this.extent / 2)
                        ;
                    else
                        return true;
                    break;
                case 2:
                    if (this.posX >= this.targetX + this.distance / 2 && this.posY <= this.extent / 2)
                        ;
                    else
                        return true;
                    break;
            }
            return false;
        }
        return false;
    }

    /**
     * Horizontal halfway test. Example: side 2 starting at 176 with target 40 gives distance 136,
     * so the test is true while posX is below 40 + 68 = 108.
     */
    public final boolean isBeforeLimit() {
        switch (this.side) {
            case 1:
                if (this.posX > this.distance / 2)
                    return true;
                break;
            case 2:
                if (this.posX < this.targetX + this.distance / 2)
                    return true;
                break;
        }
        return false;
    }

    /**
     * Advances the animation while repeats remain. When the frame wraps back to 0 after the last
     * frame, one repeat is used up. Example: repeats 2 plays two full passes, then clears active,
     * which stops draw.
     */
    public final void tickHold() {
        if (this.repeats > 0) {
            this.sprite.nextFrame();
            if (this.sprite.getFrame() + 1 >= this.frameCount) {
                this.triggered = true;
            }
        }
        if (this.triggered && this.sprite.getFrame() == 0) {
            this.triggered = false;
            this.repeats--;
            if (this.repeats <= 0) {
                this.active = false;
            }
        }
    }

    /**
     * Also advances the sprite frame on every paint while active, on top of any advancing done by
     * tickHold or the advance methods.
     */
    public final void draw(KGame.Graphics2 g) {
        if (this.active) {
            g.resetClip();
            this.sprite.nextFrame();
            this.sprite.paint(g, this.posX, this.posY);
        }
    }

    public final boolean isAtTarget() {
        return this.posX == this.targetX && this.posY == this.targetY;
    }

    public final boolean isOnY() {
        return this.posY == this.targetY;
    }

    /**
     * In mode 0, actions 17 and 29 choose opposite transforms, and the choice flips with the side;
     * other action codes leave the transform unchanged. Other modes pick the transform from the
     * side alone.
     */
    public final void setFacing(int actionCode) {
        if (this.mode == 0) {
            switch (this.side) {
                case 1:
                    switch (actionCode) {
                        case 17:
                            this.sprite.setTransform(2);
                            break;
                        case 29:
                            this.sprite.setTransform(0);
                            break;
                    }
                    break;
                default:
                    switch (actionCode) {
                        case 17:
                            this.sprite.setTransform(0);
                            break;
                        case 29:
                            this.sprite.setTransform(2);
                            break;
                    }
                    break;
            }
        } else {
            switch (this.side) {
                case 1:
                    this.sprite.setTransform(0);
                    break;
                default:
                    this.sprite.setTransform(2);
                    break;
            }
        }
    }

    public final boolean isOnX() {
        return this.posX == this.targetX;
    }

    /**
     * Linear fall from y 0 with no origin offset. Example: acceleration 4 at step 5 gives y 20,
     * capped at targetY.
     */
    public final void advanceY() {
        this.elapsed++;
        this.posY = this.acceleration * this.elapsed;
        this.posY = Math.min(this.targetY, this.posY);
    }

    /**
     * Forces side 1 before moving, so the launch always uses the rightward and mode-based vertical
     * branches of updateX and updateY.
     */
    public final void advanceLaunch(int actionCode) {
        if (actionCode == 42)
            this.sprite.setTransform(2);
        this.side = 1;
        this.elapsed++;
        updateX();
        updateY();
    }

    public final void advanceX() {
        this.sprite.nextFrame();
        this.elapsed++;
        // Quadratic: acceleration 2 at step 3 gives 18, minus originX and capped at targetX.
        this.posX = this.acceleration * this.elapsed * this.elapsed;
        this.posX = Math.min(this.targetX, this.posX - this.originX);
    }

    public final void advanceVariant(int variant) {
        this.sprite.nextFrame();
        this.elapsed++;
        switch (variant) {
            case 1:
                this.side = 1;
                updateX();
                updateY();
                break;
            case 2:
                this.initialVelocity = this.acceleration;
                this.posX = -this.acceleration * this.elapsed;
                this.posX = Math.max(this.targetX, this.posX + this.originX);
                // span is taken before the zero check, and a zero distance is replaced with 10
                // only for the divide. Example: extent 100, distance 40 and acceleration 2 give a
                // span of 120, and 120*2/40 = 6 per step, so step 3 yields 18 before originY is
                // subtracted.
                int span = this.extent + this.distance / 2;
                if (this.distance == 0)
                    this.distance = 10;
                this.posY = span * this.acceleration / this.distance * this.elapsed;
                this.posY = Math.min(this.targetY, this.posY - this.originY);
                break;
        }
    }

    /**
     * Quadratic sweep: x reaches the full distance when initialVelocity times elapsed equals
     * extent, which is when the linear vertical move in updateVelocityY has covered the span.
     * Example: extent 100 and velocity 5 reach a quarter of distance at step 10 and all of it at
     * step 20. extent must be non-zero, and elapsed must be advanced by the caller.
     */
    public final void updateSpring() {
        switch (this.side) {
            case 1:
                this.posX = this.distance * this.initialVelocity * this.initialVelocity * this.elapsed * this.elapsed
                        / (this.extent * this.extent);
                this.posX = Math.min(this.targetX, this.originX + this.posX);
                break;
            case 2:
                this.posX = -(this.distance * this.initialVelocity * this.initialVelocity * this.elapsed
                        * this.elapsed) / (this.extent * this.extent);
                this.posX = Math.max(this.targetX, this.originX + this.posX);
                break;
        }
    }

    /**
     * Example: origin 144, velocity 6, step 10 gives 144 - 60 = 84, held at targetY once it is
     * reached.
     */
    public final void updateVelocityY() {
        switch (this.side) {
            case 1:
                this.posY = this.initialVelocity * this.elapsed;
                // Both sides move upward from originY and stop at targetY.
                this.posY = Math.max(this.targetY, this.originY - this.posY);
                break;
            case 2:
                this.posY = this.initialVelocity * this.elapsed;
                this.posY = Math.max(this.targetY, this.originY - this.posY);
                break;
        }
    }

    /**
     * Steady rightward move from originX; the caller advances elapsed.
     */
    public final void moveAtSpeed() {
        this.initialVelocity = this.acceleration;
        this.posX = this.acceleration * this.elapsed;
        this.posX = Math.min(this.targetX, this.posX + this.originX);
    }

    /**
     * The first clamp limits the step value to targetY, and the second keeps the upward position
     * from going above the target. distance must be non-zero.
     */
    public final void updateFollowY() {
        this.posY = (this.extent + this.distance / 2) * this.acceleration / this.distance * this.elapsed;
        if (this.posY >= this.targetY)
            this.posY = this.targetY;
        this.posY = Math.max(this.targetY, this.originY - this.posY);
    }

    /**
     * Side 1 moves right and subtracts originX, which is 0 for left-edge starts, so x equals
     * acceleration times elapsed. Side 2 counts down from originX and never goes left of targetX.
     */
    public final void updateX() {
        if (this.mode == 0) {
            switch (this.side) {
                case 1:
                    this.posX = this.acceleration * this.elapsed;
                    this.posX = Math.min(this.targetX, this.posX - this.originX);
                    break;
                case 2:
                    this.posX = -this.acceleration * this.elapsed;
                    this.posX = Math.max(this.targetX, this.posX + this.originX);
                    // Side 2 moves left from originX. The extra check snaps to the target once the
                    // unclamped position stops being right of it.
                    if (this.posX + this.originX > this.targetX)
                        ;
                    else
                        this.posX = this.targetX;
                    break;
            }
        } else {
            switch (this.side) {
                case 1:
                    this.posX = this.acceleration * this.elapsed;
                    this.posX = Math.min(this.targetX, this.posX - this.originX);
                    break;
                case 2:
                    this.posX = -this.acceleration * this.elapsed;
                    this.posX = Math.max(this.targetX, this.posX + this.originX);
                    if (this.posX > this.targetX)
                        ;
                    else
                        this.posX = this.targetX;
                    break;
            }
        }
    }

    public final void updateY() {
        if (GameCanvas.verify18())
            ;
        else {
            if (this.mode == 0) {
                switch (this.side) {
                    case 1:
                        int span = this.extent + this.distance / 2;
                        if (this.distance == 0)
                            this.distance = 1;
                        // Vertical rate per step is (extent + distance/2) * acceleration /
                        // distance, truncated before multiplying by elapsed. Mode 0 moves down
                        // from the origin, and other modes move up from originY; both stop at
                        // targetY. Only the mode-0 side-1 branch replaces a zero distance, with 1.
                        this.posY = span * this.acceleration / this.distance * this.elapsed;
                        this.posY = Math.min(this.targetY, this.posY - this.originY);
                        break;
                    case 2:
                        this.posY = (this.extent + this.distance / 2) * this.acceleration
                                / this.distance * this.elapsed;
                        this.posY = Math.min(this.targetY, this.posY - this.originY);
                        break;
                }
            } else {
                switch (this.side) {
                    case 1:
                        this.posY = (this.extent + this.distance / 2) * this.acceleration
                                / this.distance * this.elapsed;
                        this.posY = Math.max(this.targetY, this.originY - this.posY);
                        break;
                    case 2:
                        this.posY = (this.extent + this.distance / 2) * this.acceleration
                                / this.distance * this.elapsed;
                        this.posY = Math.max(this.targetY, this.originY - this.posY);
                        break;
                }
            }
        }
    }

    /**
     * Fixed quadratic speed that ignores acceleration. Example: step 4 gives 80 pixels from the
     * start edge, clamped at targetX.
     */
    public final void updateFastX() {
        switch (this.side) {
            case 1:
                this.posX = 5 * this.elapsed * this.elapsed;
                this.posX = Math.min(this.targetX, this.posX - this.originX);
                break;
            case 2:
                this.posX = -5 * this.elapsed * this.elapsed;
                this.posX = Math.max(this.targetX, this.posX + this.originX);
                break;
        }
    }

    /**
     * Always moves left from originX, whatever the side, and stops at targetX.
     */
    public final void updateFixedX() {
        this.posX = -5 * this.elapsed * this.elapsed;
        this.posX = Math.max(this.targetX, this.posX + this.originX);
    }

    public final void updateAccelX() {
        if (this.facingMode == 1 || this.facingMode == 2) {
            // A zero extent returns before dividing, leaving posX unchanged. A facingMode other
            // than 1 or 2 also leaves posX untouched.
            if (this.extent == 0)
                return;
            this.posX = this.distance * this.initialVelocity * this.initialVelocity * this.elapsed * this.elapsed
                    / (this.extent * this.extent);
        }
        switch (this.facingMode) {
            case 1:
                this.posX = Math.min(this.targetX, this.originX + this.posX);
                break;
            case 2:
                this.posX = Math.max(this.targetX, this.originX - this.posX);
                break;
        }
    }

    /**
     * Both corners start at y 15 and move down at initialVelocity per step until targetY.
     */
    public final void updateAccelY() {
        if (this.facingMode == 1 || this.facingMode == 2)
            this.posY = this.initialVelocity * this.elapsed;
        switch (this.facingMode) {
            case 1:
                this.posY = Math.min(this.targetY, this.originY + this.posY);
                break;
            case 2:
                this.posY = Math.min(this.targetY, this.originY + this.posY);
                break;
        }
    }

    public final void setFacingBySide() {
        if (this.side == 1)
            this.sprite.setTransform(0);
        else
            this.sprite.setTransform(2);
    }

    /**
     * The frame count saved here is what tickHold uses to detect the last frame.
     */
    public final void setAction(int index) {
        this.sprite.setAction(index);
        this.frameCount = this.sprite.getFrameCount();
    }

    /**
     * Setting repeats also activates drawing, so call it after the sprite and action are set.
     */
    public final void setRepeats(int repeats) {
        if (GameCanvas.verify18())
            ;
        else {
            this.repeats = repeats;
            this.active = true;
        }
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    private void setOrigin(int mx, int my) {
        this.originX = mx;
        this.originY = my;
    }

    /**
     * Must be set before any init method, because the side choice and span sizes are all derived
     * from the target.
     */
    public final void setTarget(int tx, int ty) {
        this.targetX = tx;
        this.targetY = ty;
    }
}
