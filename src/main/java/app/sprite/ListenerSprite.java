/*
 * Runs the usual route movement each tick while active, then passes itself to the listener's
 * handleTrigger; the listener must be set first.
 */
package app.sprite;

import app.game.Button;

public final class ListenerSprite extends RouteSprite  {
    private Button listener;
    
    public final void update() {
        if (!this.active) {
            return;
        }
        super.update();
        this.listener.handleTrigger(this);
    }

    public final void setListener(Button listener) {
        this.listener = listener;
    }
}
