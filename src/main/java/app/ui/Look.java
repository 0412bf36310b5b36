package app.ui;

import KGame.Graphics2;
import KGame.Sprite;

/**
 * Picture shown above a map sprite (BaseSprite.renderLook): one engine sprite.
 */
public class Look {
    /**
     * Null until load; every other method does nothing until then, so it is safe to call them
     * before a sprite is loaded.
     */
    private Sprite sprite;

    /**
     * Each call replaces the previous sprite.
     */
    public final void load(final String spriteName, final String pngName, final byte[] spriteData, final byte[] pngData) {
        this.sprite = new Sprite(spriteName, pngName, spriteData, pngData);
    }

    public final void setAction(final int action) {
        if (this.sprite != null) {
            this.sprite.setAction(action);
        }
    }

    public final void setFrame(final int frame) {
        if (this.sprite != null) {
            this.sprite.setFrame(frame);
        }
    }

    public void update() {
        if (this.sprite != null) {
            this.sprite.update();
        }
    }

    /**
     * Paints whatever action and frame were set last.
     */
    public final void render(final Graphics2 g, final int x, final int y) {
        if (this.sprite != null) {
            this.sprite.paint(g, x, y);
        }
    }
}
