/*
 * Walks a unit around a closed loop of waypoints one tile at a time, using its own mode field.
 * Mode 3 asks stepRoute for the next tile, mode 1 slides toward it with RouteSprite's accumulator
 * movement, and mode 2 holds still. Each step goes only to tiles the listener reports free, so a
 * blocked unit stays in mode 3 and retries every tick.
 */
package app.sprite;

import app.game.Button;
import app.script.MessageStream;

public final class CycleRouteSprite extends RouteSprite {
    /**
     * Waypoints stored as {x, y} tile pairs; the index wraps to 0 after the last one.
     */
    public int[][] cycleRoute;
    public int cycleIndex;
    private Button listener;
    public int savedAction;
    public int mode;

    private void stepRoute() {
        if (this.cycleIndex > this.cycleRoute.length - 1) {
            this.cycleIndex = 0;
        }
        // X is closed before y, so each leg runs horizontally first; a step updates the grid
        // position at once and targets the tile's bottom centre.
        if (this.getMapX() < this.cycleRoute[this.cycleIndex][0]) {
            if (this.listener.isFree(this.getMapX() + 1, this.getMapY())) {
                this.setMapPosition(this.getMapX() + 1, this.getMapY());
                this.setTarget(tileWidth * this.getMapX()+8, tileHeight * this.getMapY()+16);
                this.setAction(7);
                this.mode = 1;
            }
        }
        else if (this.getMapX() > this.cycleRoute[this.cycleIndex][0]) {
            if (this.listener.isFree(this.getMapX() - 1, this.getMapY())) {
                this.setMapPosition(this.getMapX() - 1, this.getMapY());
                this.setTarget(tileWidth * this.getMapX()+8, tileHeight * this.getMapY()+16);
                this.setAction(5);
                this.mode = 1;
            }
        }
        else if (this.getMapY() < this.cycleRoute[this.cycleIndex][1]) {
            if (this.listener.isFree(this.getMapX(), this.getMapY() + 1)) {
                this.setMapPosition(this.getMapX(), this.getMapY() + 1);
                this.setTarget(tileWidth * this.getMapX()+8, tileHeight * this.getMapY()+16);
                this.setAction(4);
                this.mode = 1;
            }
        }
        else if (this.getMapY() > this.cycleRoute[this.cycleIndex][1]) {
            if (this.listener.isFree(this.getMapX(), this.getMapY() - 1)) {
                this.setMapPosition(this.getMapX(), this.getMapY() - 1);
                this.setTarget(tileWidth * this.getMapX()+8, tileHeight * this.getMapY()+16);
                this.setAction(6);
                this.mode = 1;
            }
        }
        else {
            // At the waypoint, advance to the next one and pick a step toward it in the same call.
            ++this.cycleIndex;
            this.stepRoute();
        }
    }
    
    public final void update() {
        if (!this.isActive()) {
            return;
        }
        // Needs a sprite while active. There is no super.update call, so the child chain and
        // string routes are not driven.
        this.sprite.update();
        switch (this.mode) {
            case 1: {
                if (this.isAtTarget()) {
                    // Mode 3 is set before stepRoute, so a blocked step leaves the unit waiting
                    // and retrying, while a successful step sets mode 1 again.
                    this.mode = 3;
                    this.resetAccumulators();
                    this.stepRoute();
                    break;
                }
                this.advance();
                this.moveTowardTarget();
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                this.stepRoute();
                break;
            }
        }
    }
    
    public final void setListener(final Button listener) {
        this.listener = listener;
    }
    
    public final void handleCommand(final MessageStream stream, final String command) {
        super.handleCommand(stream, command);
        if (command.equals("setCycleRoute")) {
            final int pointCount;
            if ((pointCount = stream.readInt()) < 2) {
                return;
            }
            this.cycleRoute = new int[pointCount][2];
            // Points are read from last to first, y before x: for 2 points with values 3, 4, 5, 6,
            // point 1 is (4, 3) and point 0 is (6, 5). A count below 2 keeps the old route.
            for (int i = pointCount - 1; i > -1; --i) {
                this.cycleRoute[i][1] = stream.readInt();
                this.cycleRoute[i][0] = stream.readInt();
            }
        }
        else if (command.equals("beginCycleRoute")) {
            this.cycleIndex = 0;
            this.mode = 3;
        }
        else if (command.equals("returnRoute")) {
            // Resumes walking toward the current target, using the action kept in savedAction.
            this.setAction(this.savedAction);
            this.mode = 1;
        }
    }
    
    public final void setMoveMode(final int mode) {
        this.mode = mode;
    }
}
