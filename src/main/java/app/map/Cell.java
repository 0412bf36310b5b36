package app.map;

import app.script.MessageStream;

/**
 * A map tile that runs "main" of its script when the player lands on it.
 */
public final class Cell {
    /**
     * Tile coordinates; cellAt matches them exactly, without multiplying by 16.
     */
    int x;
    int y;
    String scriptName;
    public MessageStream script;

    public final String getScriptName() {
        return this.scriptName;
    }
}
