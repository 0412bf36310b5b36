package core;

import KGame.GameHandler;

import app.script.MessageStream;
import app.script.Screen;

/**
 * The "event" screen (no script command is addressed to it) and the dialogue animator: DialogBox
 * posts onEvent(10, chosenIndex, 1, 0), which is passed on to the listener (GameWorld).
 */
public final class EventManager implements Screen, GameHandler {
    private GameHandler listener;

    public final void setListener(GameHandler listener) {
        this.listener = listener;
    }

    public final void onEvent(int id, int a, int b, int c) {
        // Events posted while no listener is set are dropped.
        if (listener != null) {
            listener.onEvent(id, a, b, c);
        }
    }

    public final void handleCommand(MessageStream stream, String command) {
    }

    /** No event state outlives a run. */
    public static void reset() {
    }

    /** The colour of the dimming overlay for a level 0..255: the level as the alpha byte. */
    public static int computeAlpha(int level) {
        // Only the low 8 bits are kept, as alpha over RGB 0. For example, 128 gives 0x80000000, a
        // negative int, and 256 gives 0.
        return (level & 0xff) << 24;
    }
}
