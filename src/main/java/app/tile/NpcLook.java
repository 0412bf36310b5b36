package app.tile;

import app.ui.Look;

/**
 * A fixed face frame: Button sets its action and frame after loading and does not animate it.
 */
public final class NpcLook extends Look {

    /**
     * n and n2 are ignored.
     */
    public final void loadSprite(final String spriteName, final String pngName, final byte[] spriteData, final byte[] pngData, final int n, final int n2) {
        this.load(spriteName, pngName, spriteData, pngData);
    }

    /**
     * Empty so the frame Button sets stays fixed.
     */
    public final void update() {
    }
}
