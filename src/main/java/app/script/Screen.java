package app.script;

/** A screen that scripts call by its registered name: "screen.command args". */
public interface Screen {
    /**
     * Reads its arguments from stream and writes its result there before returning.
     */
    void handleCommand(MessageStream stream, String command);
}
