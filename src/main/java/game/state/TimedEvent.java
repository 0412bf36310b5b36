/*
 * Wraps one Player built from the given sprite and image data. The constructor always sets type to
 * 2, so the entry can advance once the player stops being active. Type 1 waits on done, and any
 * other type can advance at once.
 */
package game.state;

final class TimedEvent {
    int type;
    Player player;
    long startTime;
    boolean done;

    public TimedEvent(EventPlayer eventPlayer, String spritePath, String pngPath, byte[] spriteData, byte[] pngData, int x, int y, int mode) {
        this.player = new Player();
        this.player.load(spritePath, pngPath, spriteData, pngData, x, y);
        this.player.setMode(mode);
        this.type = 2;
    }

    /**
     * Returns true for any type other than 1 or 2, so such an entry never holds the queue back.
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
