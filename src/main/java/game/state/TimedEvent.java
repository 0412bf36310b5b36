package game.state;

/**
 * The constructor always sets type 2, so each event lasts as long as its player stays active.
 */
final class TimedEvent {
    int type;
    Player player;
    long startTime;
    boolean done;

    public TimedEvent(EventPlayer eventPlayer, String string, String string2, byte[] byArray, byte[] byArray2, int n, int n2, int n3) {
        this.player = new Player();
        this.player.load(string, string2, byArray, byArray2, n, n2);
        this.player.setMode(n3);
        this.type = 2;
    }

    /**
     * Types other than 1 and 2 advance at once.
     */
    final boolean canAdvance() {
        if (this.type == 1) {
            return this.done;
        }
        if (this.type == 2) {
            if (!this.player.active) {
                return true;
            }
            return false;
        }
        return true;
    }
}
