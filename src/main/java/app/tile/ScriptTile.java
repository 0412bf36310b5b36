package app.tile;

import app.script.MessageStream;

/**
 * A tile added by the map command addScriptTile: landing on it runs "main" of its script.
 */
public final class ScriptTile {
    private String name;
    private int x;
    private int y;
    /**
     * The stream of its script; null until one is assigned.
     */
    public MessageStream script;

    public final String getName() {
        return this.name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    /**
     * Stored as given; no tile-to-pixel conversion happens here.
     */
    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
}
