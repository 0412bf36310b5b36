/*
 * Holds a list of TimedEvent entries, with index pointing at the current one; update and draw both
 * act only on that entry. At least one event must be added before update or draw, since both call
 * elementAt(index). index never goes back to 0, so once the last event can advance, every later
 * update calls the listener again.
 */
package game.state;

import KGame.Graphics2;
import KGame.GameHandler;

import app.game.GameCanvas;

import java.util.Vector;

/**
 * Plays queued events one at a time. Index marks the current one, and once the last event can
 * advance the listener is told with onEvent(eventId, 2, 0, 0).
 */
public final class EventPlayer {
    private int eventId;
    private int index;
    private Vector events = new Vector();
    private GameHandler listener;

    public final void setListener(GameHandler listener) {
        this.listener = listener;
    }

    // the argument is ignored; the event id is always 1
    public final void setEventId(int unused) {
        eventId = 1;
    }

    public final void addEvent(String spritePath, String pngPath, byte[] spriteData, byte[] pngData, int x, int y, int playMode) {
        // The event is built from the two paths and the position alone. The byte arrays and
        // playMode given here are not passed on, and the mode is fixed at 1.
        TimedEvent timedEvent = new TimedEvent(this, spritePath, pngPath, null, null, x, y, 1);
        events.addElement(timedEvent);
    }

    public final void update() {
        TimedEvent timedEvent = (TimedEvent) events.elementAt(index);
        switch (timedEvent.type) {
            case 1: {
                if (timedEvent.done) break;
                // A type 1 event is marked done as soon as the clock has passed its startTime.
                if (!(GameCanvas.nowMillis() - timedEvent.startTime > 0L)) break;
                timedEvent.done = true;
                break;
            }
            case 2: {
                timedEvent.player.update();
            }
        }
        if (timedEvent.canAdvance()) {
            if (index < events.size() - 1) {
                TimedEvent nextEvent = (TimedEvent) events.elementAt(++index);
                // startTime is set when an event becomes current, not when it is added. The first
                // event never gets it set here.
                nextEvent.startTime = GameCanvas.nowMillis();
            } else {
                listener.onEvent(eventId, 2, 0, 0);
            }
        }
    }

    public final void draw(Graphics2 graphics) {
        TimedEvent timedEvent = (TimedEvent) events.elementAt(index);
        switch (timedEvent.type) {
            case 1: {
                graphics.clear();
                graphics.drawImage(null, 0, 0, 3);
                break;
            }
            case 2: {
                timedEvent.player.draw(graphics);
            }
        }
    }
}
