package app.script;

import java.util.Vector;

/** The "temp" screen. No script command is addressed to it. */
public final class ScriptPool implements Screen {
    public static Vector scripts = new Vector();

    /**
     * Ignores every command, so a call to it leaves its result variable 0.
     */
    public final void handleCommand(MessageStream stream, String command) {
    }
}
