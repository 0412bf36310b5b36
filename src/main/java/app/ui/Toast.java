/*
 * Shows a transient message in one of two modes, timed by the public static timer shared by every
 * Toast, which update lowers by one per call. In mode 0, while timer is positive, a caption is
 * drawn centred on a tiled band. Expiry releases the callback, and any key press releases it early
 * and zeroes the timer. In mode 1 the whole screen is filled black with an optional overlay sprite
 * until the timer runs out. A MessageStream passed to setCallback is deactivated until the toast
 * releases it.
 */
package app.ui;

import KGame.GameView;
import KGame.Graphics2;
import KGame.Sprite;

import battle.HudPainter;

import app.script.MessageStream;

public final class Toast
{

    /**
     * Height is fixed at 20 and areaHeight is not read. width is the span the caption is centred
     * in.
     */
    public Toast(int posX, int posY, int areaWidth, int areaHeight)
    {
        color = Graphics2.HINT_TEXT_COLOR;
        // x is the horizontal offset of the text area and is always 30, so posX is ignored.
        x = 30;
        y = posY;
        width = areaWidth;
        height = 20;
    }

    /**
     * Values of mode other than 0 and 1 make update do nothing.
     */
    public final void update()
    {
        switch(mode)
        {
        default:
            break;

        case 0: // '\0'
            if(Toast.timer > 0)
            {
                Toast.timer--;
            } else if(callback != null)
            {
                callback.setActive(true);
                Toast.timer = 0;
                callback = null;
            }
            // This runs even on a tick that counted down. With no callback pending, a key press
            // changes nothing and the timer keeps running.
            if(GameView.anyKeyPressed())
            {
                if(callback != null)
                {
                    callback.setActive(true);
                    Toast.timer = 0;
                    callback = null;
                }
                return;
            }
            break;

        case 1: // '\001'
            if(Toast.timer > 0)
            {
                Toast.timer--;
                return;
            }
            // The overlay is dropped only here, so it survives when no callback was pending.
            if(callback != null)
            {
                callback.setActive(true);
                callback = null;
                Toast.timer = 0;
                overlay = null;
            }
            break;
        }
    }

    public final void paint(Graphics2 g)
    {
        switch(mode)
        {
        default:
            break;

        case 0: // '\0'
            if(Toast.timer > 0)
            {
                // The text width is estimated as the first character's width times the length.
                // Example: charWidth 8 and 5 characters give textWidth 40, and a band 53 wide that
                // starts 29 pixels left of the centre.
                int charWidth = g.getFont().substringWidth(text, 0, 1);
                int length = text.length();
                int textWidth = charWidth * length;
                g.setClip(x + width / 2 - textWidth / 2 - charWidth / 2 - 5, y, textWidth + charWidth + 5, height + 2);
                // 12-pixel tiles cover the band, one extra for the remainder, with the clip
                // cutting off the excess. Example: 53/12+1 = 5 tiles, 60 pixels.
                for(int i = 0; i < (textWidth + charWidth + 5) / 12 + 1; i++)
                {
                    g.drawImage(HudPainter.tileImage2, x + width / 2 - textWidth / 2 - charWidth / 2 - 5 + i * 12, y, 0);
                }

                g.resetClip();
                // The end caps are drawn after resetClip so the band's clip does not cut them.
                // They sit 4 pixels above the band.
                g.drawImage(HudPainter.tileImage1, x + width / 2 - textWidth / 2 - charWidth / 2 - 5, y - 4, 20);
                g.drawImage(HudPainter.tileImage1, x + width / 2 - textWidth / 2 - charWidth / 2 + textWidth + charWidth, y - 4, 20);
                g.setColor(color);
                // The baseline centres the font height inside the 20-pixel band, one pixel lower.
                g.drawString(text, x + width / 2, y + (height - g.getFont().getHeight()) / 2 + g.getFont().getHeight() + 1, Graphics2.BASELINE | 1);
                return;
            }
            break;

        case 1: // '\001'
            if(Toast.timer > 0)
            {
                g.setColor(0xff000000);
                g.fillRect(0, 0, GameView.getWidth(), GameView.getHeight());
                if(overlay != null)
                {
                    overlay.update();
                    overlay.paint(g, 120, 150);
                }
            }
            break;
        }
    }

    /**
     * The stream must not be null. It stays inactive until update releases it.
     */
    public final void setCallback(MessageStream stream)
    {
        callback = stream;
        callback.setActive(false);
    }

    public final void setText(String message)
    {
        text = message;
    }

    /**
     * The overlay is painted at 120,150 only in mode 1 while timer is positive.
     */
    public Sprite overlay;
    public int mode;
    public static int timer ;
    private String text;
    private int color;
    private int width;
    private int x;
    private MessageStream callback;
    private int y;
    private int height;
}
