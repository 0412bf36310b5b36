/*
 * Keeps an ordered list of menu items, a cursor into that list and a scrolling window of visible
 * rows, and paints the items in a layout picked by state. addItem ties each item to this menu so
 * the item's draw methods can read state. moveCursorUp and moveCursorDown move the cursor, give
 * focus to the item under it and slide firstVisible to keep that item on screen. paint draws the
 * unfocused items first and the focused one last, and items call showMessage when they are
 * activated.
 */
package app.menu;

import KGame.Graphics2;
import battle.HudPainter;

import java.util.Vector;

public abstract class Menu
{
    /**
     * Items in insertion order; cursor and firstVisible are indexes into this vector.
     */
    public Vector items;
    /**
     * Upper bound for cursor movement and list painting; addItem does not update it, so it is kept
     * apart from items.size().
     */
    public int count;
    protected Listener listener;
    public int drawY;
    public int state;
    public int itemHeight;
    public int firstVisible;
    public int rowSpacing;
    public int cursor;
    public int drawX;
    public int visibleCount;
    /**
     * Arrow animation frame, kept in the range 0 to 5 by nextFrame and prevFrame.
     */
    private int animFrame;
    /**
     * Item drawn last in paint so that it sits over the others; in the list states a null focus
     * means no row is drawn.
     */
    protected MenuItemBase focus;

    public Menu()
    {
        // Default gap of 15 pixels between rows in the scrolling list states.
        rowSpacing = 15;
        items = new Vector();
    }

    public final void addItem(MenuItemBase item)
    {
        item.setMenu(this);
        items.addElement(item);
    }

    public final void moveCursorUp()
    {
        if (cursor > 0)
        {
            --cursor;
            setFocus((MenuItemBase) items.elementAt(cursor));
            // Scrolls up only when the cursor leaves the top of the window, e.g. with firstVisible
            // 3, moving the cursor from 3 to 2 sets firstVisible to 2.
            if (cursor < firstVisible)
            {
                firstVisible = cursor;
            }
        }
    }

    public final void paint(Graphics2 g)
    {
        switch (state)
        {
            case 0:
            {
                int itemCount = items.size();
                // The arrow's y steps 20 pixels per animation frame, from 12 at frame 0 to 112 at
                // frame 5.
                g.drawImage(HudPainter.menuArrowImage, 35, 12 + animFrame * 20, 20);
                for (int i = 0; i < itemCount; i++)
                {
                    MenuItemBase item = null;
                    item = (MenuItemBase) items.elementAt(i);
                    if (item != focus)
                    {
                        item.drawHighlight(g);
                    }
                }
                if (focus != null)
                {
                    // Drawn after the loop so the focused item lands on top of the others, at its
                    // stored position.
                    focus.drawWithShadow(g);
                }
                g.flush();
                return;
            }
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 23:
            case 30:
            case 31:
            case 35:
            case 36:
            case 37:
            case 40:
            case 41:
            case 42:
            case 49:
            case 54:
            case 60:
            case 61:
            case 62:
            {
                int itemCount = items.size();
                for (int i = 0; i < itemCount; i++)
                {
                    MenuItemBase item = null;
                    item = (MenuItemBase) items.elementAt(i);
                    if (item != focus)
                    {
                        item.drawHighlight(g);
                    }
                }
                if (focus != null)
                {
                    focus.drawWithShadow(g);
                }
                g.flush();
                return;
            }
            case 2:
            case 20:
            case 21:
            case 22:
            case 24:
            case 25:
            case 38:
            case 43:
            case 50:
            case 51:
            case 52:
            case 53:
            {
                // Rows run from firstVisible for visibleCount rows and stop at count - 1; row i is
                // drawn at drawY + rowSpacing * (i - firstVisible), so with spacing 15 and
                // firstVisible 3, item 5 lands at drawY + 30.
                int listEnd = firstVisible + visibleCount;
                for (int i = firstVisible; i < listEnd && i <= count - 1; i++)
                {
                    MenuItemBase item = null;
                    item = (MenuItemBase) items.elementAt(i);
                    // Without a focused item, nothing is drawn in these states.
                    if (focus != null)
                    {
                        if (item != focus)
                        {
                            item.drawHighlightAt(g, drawX, drawY + rowSpacing * (i - firstVisible));
                        }
                        else
                        {
                            // The row's position is stored in the item here, so later
                            // drawWithShadow or drawHighlight calls redraw it at the same place.
                            item.drawAt(g, drawX, drawY + rowSpacing * (i - firstVisible));
                        }
                    }
                }
                // States not listed in this switch draw nothing, and unlike the other two layouts
                // this one does not flush.
                return;
            }
        }
    }

    /**
     * Called by MenuItem.activate with the menu's state, its itemHeight, the pressed key code and
     * either the item's label or null.
     */
    public abstract void showMessage(int code, int keyCode, int modifiers, String extra);

    public final void nextFrame()
    {
        ++animFrame;
        // Wraps forward, so the six frames cycle from 0 through 5.
        if (animFrame > 5)
        {
            animFrame = 0;
        }
    }

    public final void prevFrame()
    {
        --animFrame;
        if (animFrame < 0)
        {
            // Wraps backward from frame 0 to frame 5.
            animFrame = 5;
        }
    }

    public final void setFocus(MenuItemBase newFocus)
    {
        if (newFocus == null)
        {
            focus = null;
        }
        else
        {
            focus = newFocus;
        }
    }

    public final void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public final void moveCursorDown(int unused)
    {
        if (cursor < count)
        {
            ++cursor;
            setFocus((MenuItemBase) items.elementAt(cursor));
            // Scrolls by one row when the cursor passes the last visible row, e.g. with
            // firstVisible 0 and visibleCount 4, moving the cursor to 4 gives 4 - 0 > 3, so
            // firstVisible becomes 1.
            if (cursor - firstVisible > visibleCount - 1)
            {
                ++firstVisible;
            }
        }
    }
}
