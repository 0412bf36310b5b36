/*
 * A push button that paints its inherited frame plus a centred caption and turns key codes into
 * listener events sent through its parent. Two hold keys set pressed. Releasing either one clears
 * it and sends a type-2 event. Two other key pairs send type-1 events with keys 2 and 3, but only
 * while the button is not held.
 */
package app.ui;

import KGame.GameView;
import KGame.Graphics2;

public final class ButtonWidget extends Widget
{
    /**
     * 1 while a hold key is down and 0 otherwise. It drives both the caption offset and the
     * blocking of type-1 events.
     */
    private int pressed;

    @Override
    public final void paint(Graphics2 g)
    {
        super.paint(g);
        int x = this.x + this.width / 2;
        int y = this.y + 5;
        // The caption shifts one pixel right and down while the button is held.
        if(pressed == 1) {
            x++;
            y++;
        }
        // The caller's colour is saved here and put back after drawing, so the focus highlight
        // does not affect later painting.
        int savedColor = g.getColor();
        if(focused == this)
            g.setColor(-10354667);
        else
            g.setColor(textColor);

        g.drawString(caption, x, y - 4, 17);
        g.setColor(savedColor);
    }

    @Override
    public final void keyPressed(int keyCode)
    {
        if(GameView.getKeyCode(16) == keyCode || GameView.getKeyCode(5) == keyCode) {
            pressed = 1;
            return;
        }
        if(GameView.getKeyCode(13) == keyCode || GameView.getKeyCode(8) == keyCode) {
            if(pressed == 0)
                parent.notifyListener(this, 1, 2, actionCode);
            return;
        }
        if((GameView.getKeyCode(12) == keyCode || GameView.getKeyCode(2) == keyCode) && pressed == 0)
            parent.notifyListener(this, 1, 3, actionCode);
    }

    @Override
    public final void keyReleased(int keyCode)
    {
        if(GameView.getKeyCode(16) == keyCode && pressed != 0) {
            pressed = 0;
            parent.notifyListener(this, 2, 1, actionCode);
            return;
        }
        if(GameView.getKeyCode(5) == keyCode && pressed != 0) {
            pressed = 0;
            parent.notifyListener(this, 2, 1, actionCode);
        }
    }
}
