package game.state;

import KGame.Graphics2;
import KGame.Sprite;

/**
 * Plays a sprite's frames once at (x, y), holds it a moment and then turns inactive. A sprite that
 * cannot be loaded ends at once, so the logo never blocks the title.
 */
final class Player {
    boolean active;
    private Sprite sprite;
    private int x;
    private int y;
    private int ticks;

    final void load(String spritePath, String pngPath, byte[] spriteData, byte[] pngData, int x, int y) {
        this.x = x;
        this.y = y;
        // Any failure while loading leaves sprite null, and the next update then ends the player.
        try {
            sprite = new Sprite(spritePath, pngPath, spriteData, pngData);
        } catch (Exception e) {
            sprite = null;
        }
        active = true;
    }

    // the only mode used is 1: play once
    final void setMode(int mode) {
    }

    final void update() {
        // ticks is not reset by load. With a 10-frame sprite, the 31st update ends it (31 > 10 +
        // 20).
        if (sprite == null || ++ticks > sprite.getFrameCount() + 20) {
            active = false;
            // the title draws over this frame without clearing it
            KGame.GameView.getGraphics().clear();
            return;
        }
        sprite.update();
    }

    final void draw(Graphics2 g) {
        g.clear();
        if (sprite != null) {
            sprite.paint(g, x, y);
        }
    }
}
