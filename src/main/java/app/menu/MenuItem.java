/*
 * Concrete menu entry that draws its label at its stored position, in a colour chosen by the
 * owning menu's state. On activation it turns the pressed key into a showMessage call on that
 * menu. It also holds references to four neighbouring items, which callers can read or replace.
 */
package app.menu;

import KGame.GameView;
import KGame.Graphics2;

public final class MenuItem extends MenuItemBase
{
    private MenuItemBase leftItem;
    private MenuItemBase downItem;
    private MenuItemBase rightItem;
    private MenuItemBase upItem;

    public final MenuItemBase getLeftItem()
    {
        return leftItem;
    }

    public final int getItemId()
    {
        return itemId;
    }

    public final MenuItemBase getRightItem()
    {
        return rightItem;
    }

    public final MenuItemBase getUpItem()
    {
        return upItem;
    }

    public final MenuItemBase getDownItem()
    {
        return downItem;
    }

    public final void drawContent(Graphics2 g, int state)
    {
        // The listed states share one label colour and states 50 and 51 use another; any other
        // state draws nothing.
        switch (state)
        {
            case 2:
            case 3:
            case 4:
            case 15:
            case 16:
            case 20:
            case 21:
            case 22:
            case 24:
            case 25:
            case 38:
            case 52:
            case 53:
            case 60:
                g.setColor(-10354667);
                g.drawString(label, x, y, 20);
                return;
            case 50:
            case 51:
                g.setColor(-287232);
                g.drawString(label, x, y, 20);
        }
        return;
    }

    public final void drawHighlightContent(Graphics2 g, int state)
    {
        // Every listed state draws the label in the same colour, so highlighted rows look alike
        // across these layouts; any other state draws nothing.
        switch (state)
        {
            case 2:
            case 3:
            case 4:
            case 15:
            case 16:
            case 20:
            case 21:
            case 22:
            case 24:
            case 25:
            case 38:
            case 50:
            case 51:
            case 52:
            case 53:
            case 60:
                g.setColor(-1);
                g.drawString(label, x, y, 20);
        }
        return;
    }

    public final void activate()
    {
        // Keys are tested in a fixed order and only the first pressed one is reported, together
        // with the menu's state and itemHeight; if no key is pressed, nothing is sent.
        if (GameView.isKeyPressed(8200))
        {
            menu.showMessage(menu.state, menu.itemHeight, 8200, label);
        }
        else if (GameView.isKeyPressed(16896))
        {
            menu.showMessage(menu.state, menu.itemHeight, 16896, label);
        }
        else if (GameView.isKeyPressed(32800))
        {
            // This key code and the next one are reported without the label.
            menu.showMessage(menu.state, menu.itemHeight, 32800, null);
        }
        else if (GameView.isKeyPressed(65664))
        {
            menu.showMessage(menu.state, menu.itemHeight, 65664, null);
        }
        else if (GameView.isKeyPressed(131136) || GameView.isKeyPressed(262144))
        {
            // Either of the last two keys is reported under the single code 131136, with the
            // label.
            menu.showMessage(menu.state, menu.itemHeight, 131136, label);
        }
    }

    public final void setNeighbors(MenuItemBase lowerItem, MenuItemBase upperItem, MenuItemBase leftItem, MenuItemBase rightItem)
    {
        downItem = lowerItem;
        this.leftItem = upperItem;
        this.rightItem = leftItem;
        upItem = rightItem;
    }

    public final void setLeftItem(MenuItemBase leftItem)
    {
        this.leftItem = leftItem;
    }

    public final void setDownItem(MenuItemBase downItem)
    {
        this.downItem = downItem;
    }
}
