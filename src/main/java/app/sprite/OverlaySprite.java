/*
 * Draws an extra sprite, built from fixed paths with null data, 32 pixels above the normal sprite
 * whenever visible is true. Updates come only from the base class, so this extra sprite is never
 * updated.
 */
package app.sprite;

import KGame.Sprite;
import KGame.Graphics2;

public final class OverlaySprite extends CommandSprite
{
    private Sprite overlaySprite;
    public boolean visible;
    
    public OverlaySprite() {
        this.overlaySprite = new Sprite("/d.sprite", "/d.png", null, null);
        this.overlaySprite.setActive(true);
    }
    
    @Override
    public final void update() {
        super.update();
    }
    
    @Override
    public final void render(final Graphics2 g, final int x, final int y) {
        super.render(g, x, y);
        if (this.visible) {
            this.overlaySprite.paint(g, x, y - 32);
        }
    }
}
