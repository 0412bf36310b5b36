package KGame;

/** Receives events (an id and three values) from screens, widgets and effects. */
public interface GameHandler {

    /**
     * Called with an event id and three values; nothing here fixes what the values mean.
     */
    void onEvent(int id, int a, int b, int c);
}
