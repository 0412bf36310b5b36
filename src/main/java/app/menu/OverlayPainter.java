package app.menu;

import KGame.Graphics2;
import KGame.Image2;

public final class OverlayPainter
{
    private Image2 shadowImage;
    private Image2 highlightImage;

    /**
     * The image is a vertical strip of frames; clipping to w by h and shifting up by h times
     * frame shows a single frame, e.g. h 15 and frame 2 draws from dstY minus 30.
     */
    public final void drawShadow(Graphics2 g, int dstX, int dstY, int w, int h, int frame)
    {
        if (shadowImage != null)
        {
            // 20 combines the top and left anchors.
            int blit = 20;
            g.setClip(dstX, dstY, w, h);
            g.drawImage(shadowImage, dstX, dstY - h * frame, blit);
            g.resetClip();
        }
    }

    public final void drawHighlight(Graphics2 g, int dstX, int dstY, int w, int h, int frame)
    {
        if (highlightImage != null)
        {
            int blit = 20;
            g.setClip(dstX, dstY, w, h);
            g.drawImage(highlightImage, dstX, dstY - h * frame, blit);
            g.resetClip();
        }
    }

    public final void setShadowImage(Image2 shadowImage)
    {
        this.shadowImage = shadowImage;
    }

    public final void setHighlightImage(Image2 highlightImage)
    {
        this.highlightImage = highlightImage;
    }
}
