/*
 * Base of a widget tree. Each widget has a parent, children, bounds, and either a skin frame or a
 * plain filled background. renderTree paints a widget and then its children inside a translation
 * by its x and y, so child bounds are relative to the parent. Focus is one static reference shared
 * by all widgets, and the static dispatch methods forward key events only to it. Events leave
 * through notifyListener to the GameHandler of whichever widget receives that call.
 */
package app.ui;

import KGame.Component;
import KGame.Graphics2;
import KGame.GameHandler;

import battle.HudPainter;

import java.util.Vector;

public class Widget extends Component
{

    public Widget()
    {
        super(0, 0);
        children = new Vector(0);
    }

    /**
     * Appends this widget to the parent's children, so it paints after earlier siblings. It also
     * resets the text and background colours. It always returns true.
     */
    public final boolean attachTo(Widget parentWidget, int id, int x, int y, int width, int height)
    {
        parent = parentWidget;
        setBounds(0, y, width, height);
        parentWidget.children.addElement(this);
        textColor = Graphics2.TEXT_COLOR;
        bgColor = Graphics2.rgb(212, 208, 200);
        return true;
    }

    /**
     * renderTree calls this only when a skin is set, so skin is non-null here. Subclasses call it
     * first and draw over it.
     */
    public void paint(Graphics2 g)
    {
        g.save();
        if(focused == this) {
            g.drawImage(HudPainter.goodsColorImage, x, y, 20);
            skin.paintFrame(g, x, y, width, height);
        } else {
            g.drawImage(HudPainter.frameImage, x, y, 20);
            skin.paintFrame(g, x, y, width, height);
        }
        g.restore();
    }

    public final void renderTree(Graphics2 g)
    {
        if(hasSkin) {
            paint(g);
        } else {
            g.setColor(bgColor);
            g.fillRect(x, y, width, height);
            if(focused == this) {
                g.setStrokeStyle(1);
                g.setColor(0);
                g.drawRect(x, y, width - 1, height - 1);
            }
        }
        // Children render in insertion order with the origin at this widget's corner. Undoing the
        // translation afterwards keeps siblings at their own positions.
        g.translate(x, y);
        int count = children.size();
        for(int j = 0; j < count; j++)
        {
            Widget child = (Widget)children.elementAt(j);
            child.renderTree(g);
        }

        g.translate(-x, -y);
    }

    public void keyPressed(int keyCode)
    {
    }

    public void keyReleased(int keyCode)
    {
    }

    /**
     * Sends the receiver's own actionCode as the first argument. ButtonWidget calls this on its
     * parent, so the parent's listener and code are used. Nothing happens when no listener is set.
     */
    public final void notifyListener(Widget source, int type, int key, int code)
    {
        if(listener != null)
            listener.onEvent(actionCode, type, key, code);
    }

    /**
     * Focus moves without telling the widget that loses it. Painting reads focused on every frame.
     */
    public final boolean requestFocus()
    {
        focused = this;
        return true;
    }

    public final void setListener(GameHandler listener1)
    {
        listener = listener1;
    }

    public final void setActionCode(int code)
    {
        actionCode = code;
    }

    /**
     * A null frame switches renderTree to the plain background-and-outline path.
     */
    public final void setSkin(SkinFrame frame)
    {
        if(frame == null)
        {
            skin = null;
            hasSkin = false;
        } else
        {
            skin = frame;
            hasSkin = true;
        }
    }

    public final void setCaption(String caption1)
    {
        caption = caption1;
    }

    public final void setTextColor(int color)
    {
        textColor = color;
    }

    public final void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * With no root widget, key events are dropped even if a widget has focus.
     */
    public static final void dispatchKeyPressed(int keyCode)
    {
        if(rootWidget == null)
            return;
        int childCount = rootWidget.children.size();
        for(int i = 0; i < childCount; i++)
        {
            rootWidget.children.elementAt(i);
        }

        if(focused != null)
            focused.keyPressed(keyCode);
    }

    public static final void dispatchKeyReleased(int keyCode)
    {
        if(rootWidget == null)
            return;
        int childCount = rootWidget.children.size();
        for(int i = 0; i < childCount; i++)
        {
            rootWidget.children.elementAt(i);
        }

        if(focused != null)
            focused.keyReleased(keyCode);
    }

    public static Widget rootWidget;
    private Vector children;
    /**
     * Package-visible so ButtonWidget can compare itself with it while painting.
     */
    static Widget focused;
    protected Widget parent;
    private SkinFrame skin;
    private boolean hasSkin;
    protected int textColor;
    private int bgColor;
    protected String caption;
    protected int actionCode;
    private GameHandler listener;
}
