/*
 * Holds the shared state of a map unit: its animated Sprite, an optional Look drawn at an offset,
 * a screen position in pixels, a grid position in tiles and an active flag. Subclasses move the
 * unit by changing these fields. The static tile size links the two coordinate systems: the movers
 * anchor grid cell (x, y) at pixel (x*16+8, y*16+16). render draws only while the unit is active
 * and a sprite exists, and renderLook draws the Look on its own.
 */
package app.sprite;

import KGame.Sprite;
import KGame.Graphics2;

import app.ui.Look;

//单位基类
public class BaseSprite {

    /**
     * Kept in step with look: setLook sets both, clearLook clears both, and renderLook checks only
     * this flag.
     */
    protected boolean hasLook;
    protected Look look;
    protected int lookOffsetY;
    protected int lookOffsetX;
    private String pngName;
    private String spriteName;
    protected boolean active;
    //画面坐标
    protected int screenX;
    protected int screenY;
    //格子坐标
    private int gridX;
    private int gridY;

    protected int moveMode;
    /**
     * Shared by every sprite; the movers multiply grid coordinates by these values to get pixel
     * targets.
     */
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    //角色动画
    protected Sprite sprite;
    public String label;

    public final void clearSprite() {
        this.sprite = null;
    }

    public final void clearLook() {
        this.hasLook = false;
        this.look = null;
    }

    /**
     * Returns 0 when no sprite is loaded, so callers comparing against the walking actions 4 to 7
     * find no match.
     */
    public final int getSpriteState() {
        if (this.sprite == null) {
            return 0;
        }
        return this.sprite.getAction();
    }

    public final boolean isActive() {
        return this.active;
    }

    public int getDrawY() {
        return this.screenY;
    }

    public Sprite getSprite() {
        return this.sprite;
    }

    public int getMapX() {
        return this.gridX;
    }

    public int getMapY() {
        return this.gridY;
    }

    public final String getPngName() {
        return this.pngName;
    }

    public final int getScreenX() {
        return this.screenX;
    }

    public final int getScreenY() {
        return this.screenY;
    }

    public final String getSpriteName() {
        return this.spriteName;
    }

    public final Sprite getSpriteHandle() {
        return this.sprite;
    }

    public final void createSprite(final String spritePath, final String pngPath, final byte[] spriteData, final byte[] pngData) {
        this.sprite = new Sprite(spritePath, pngPath, spriteData, pngData);
        this.sprite.setActive(true);
        this.setNames(spritePath, pngPath);
    }

    /**
     * Requires a sprite; unlike render, there is no null check here.
     */
    public void update() {
        this.sprite.update();
    }

    public void render(final Graphics2 g, final int x, final int y)
    {
        if (this.active) {
          if (this.sprite!=null){
            this.sprite.paint(g, x, y);
          }
        }
    }

    public final void setNames(final String spriteName, final String pngName) {
        this.spriteName = spriteName;
        this.pngName = pngName;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public final void setLook(final Look look) {
        this.hasLook = true;
        this.look = look;
    }

    public final void setLookOffset(final int lookOffsetX, final int lookOffsetY) {
        this.lookOffsetX = lookOffsetX;
        this.lookOffsetY = lookOffsetY;
    }

    public final void setMapPosition(final int gridX, final int gridY) {
        this.gridX = gridX;
        this.gridY = gridY;
    }

    public final void setScreenPosition(final int screenX, final int screenY) {
        this.screenX = screenX;
        this.screenY = screenY;
    }

    public void setMoveMode(final int mode) {
        this.moveMode = mode;
    }

    /**
     * Does nothing without a sprite, and skips the call when the sprite already shows this action.
     */
    public final void setAction(final int action) {
        if (this.sprite == null) {
            return;
        }
        if (this.sprite.getAction() != action) {
            this.sprite.setAction(action);
        }
    }

    /**
     * The Look advances once per call, so its animation runs only while it is being rendered; its
     * offset is added to the given draw position.
     */
    public final void renderLook(final Graphics2 g, final int x, final int y) {
        if (this.hasLook) {
            this.look.update();
            this.look.render(g, x + this.lookOffsetX, y + this.lookOffsetY);
        }
    }

    static {
        tileHeight = 16;
    }
}
