/*
 * Base for menu entries: holds a label, a position, an id and an optional OverlayPainter. Each
 * draw method pairs an optional overlay frame with the subclass's content drawing for the owning
 * menu's state. setMenu must run before any draw call, since all four draw methods read
 * menu.state; Menu.addItem makes this call. The At variants store the given position first, so
 * later drawWithShadow and drawHighlight calls repeat it.
 */
package app.menu;

import KGame.Graphics2;

public abstract class MenuItemBase
{
    public String label;
    public int shadowFrame;
    public int y;
    public int x;
    public int itemId;
    private int shadowWidth;
    private int highlightFrame;
    private int shadowHeight;
    private OverlayPainter shadow;
    /**
     * Set only by setShadow; while it is false, the draw methods skip the overlay and draw the
     * content alone.
     */
    private boolean hasShadow;
    protected Menu menu;

    public int getItemId()
    {
        return itemId;
    }

    public final void drawAt(Graphics2 g, int dstX, int dstY)
    {
        if (hasShadow)
        {
            // The shadow frame is chosen by shadowFrame, while the highlight frame uses highlightFrame.
            shadow.drawShadow(g, dstX, dstY, shadowWidth, shadowHeight, shadowFrame);
        }
        // Stored before drawing the content, so drawContent reads the new x and y.
        x = dstX;
        y = dstY;
        drawContent(g, menu.state);
    }

    public final void drawWithShadow(Graphics2 g)
    {
        if (hasShadow)
        {
            shadow.drawShadow(g, x, y, shadowWidth, shadowHeight, shadowFrame);
        }
        drawContent(g, menu.state);
    }

    public abstract void drawContent(Graphics2 g, int state);

    public final void drawHighlightAt(Graphics2 g, int dstX, int dstY)
    {
        if (hasShadow)
        {
            shadow.drawHighlight(g, dstX, dstY, shadowWidth, shadowHeight, highlightFrame);
        }
        // Same ordering as drawAt: the position is stored first so drawHighlightContent draws at
        // it.
        x = dstX;
        y = dstY;
        drawHighlightContent(g, menu.state);
    }

    public final void drawHighlight(Graphics2 g)
    {
        if (hasShadow)
        {
            shadow.drawHighlight(g, x, y, shadowWidth, shadowHeight, highlightFrame);
        }
        drawHighlightContent(g, menu.state);
    }

    public abstract void drawHighlightContent(Graphics2 g, int state);

    public abstract void activate();

    public final void setMenu(Menu menu)
    {
        this.menu = menu;
    }

    public final void setHighlightFrame(int frame)
    {
        highlightFrame = frame;
    }

    public final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public final void setShadow(OverlayPainter shadow)
    {
        // Turns on overlay drawing for every draw method from now on; nothing in this class turns
        // it off.
        hasShadow = true;
        this.shadow = shadow;
    }

    public final void setShadowSize(int width, int height)
    {
        // The overlay is clipped to this width and height, and the height is also the step between
        // frames in the painter's image strip.
        shadowHeight = height;
        shadowWidth = width;
    }
}
