package app.map;

/**
 * One tile of one map layer.
 */
public final class Tile {
    int index;
    boolean passable;
    /**
     * 1 when the map token has an 'e' after its index digits, else 0.
     */
    int level;

    public final boolean isPassable() {
        return this.passable;
    }

    public final int getLevel() {
        return this.level;
    }
}
