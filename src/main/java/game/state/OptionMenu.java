package game.state;

import KGame.Graphics2;
import KGame.GameHandler;

import app.ui.ButtonWidget;
import app.ui.SkinFrame;
import app.ui.Widget;

import java.util.Vector;

public final class OptionMenu
implements GameHandler {
    private static int menuId = 3;
    private int selected;
    private int state;
    private int itemSpacing;
    private int itemWidth;
    private int originX;
    private int originY;
    private int textColor;
    private SkinFrame style;
    private Widget menu;
    private ButtonWidget[] items;
    private Vector labels = new Vector();

    public OptionMenu() {
        this.menu = new Widget();
        this.menu.setListener(this);
        this.menu.setActionCode(menuId);
    }

    private void addLabel(String label) {
        this.labels.addElement(label);
    }

    public final void reset() {
        this.labels.removeAllElements();
        this.menu = null;
        this.menu = new Widget();
    }

    public final void paint(Graphics2 graphics) {
        if (this.state == 1) {
            this.menu.renderTree(graphics);
        }
    }

    public final int getSelected() {
        return this.selected;
    }

    private void layout() {
        int labelCount = this.labels.size();
        this.menu.setBounds(this.originX, this.originY, 0, 0);
        this.menu.setActionCode(menuId);
        this.menu.setListener(this);
        this.state = 1;
        this.items = new ButtonWidget[labelCount];
        int i = 0;
        while (i < labelCount) {
            this.items[i] = new ButtonWidget();
            this.items[i].attachTo(this.menu, 0, 0, (0 - i) * this.itemSpacing, this.itemWidth, this.itemSpacing);
            this.items[i].setCaption((String)this.labels.elementAt(i));
            this.items[i].setTextColor(this.textColor);
            this.items[i].setSkin(this.style);
            this.items[i].setActionCode(i);
            ++i;
        }
        this.items[0].requestFocus();
    }

    public final void onEvent(int id, int type, int key, int index) {
        if (id == menuId) {
            if (type == 1) {
                if (key == 3) {
                    if (index >= this.items.length - 1) {
                        this.items[0].requestFocus();
                    } else {
                        this.items[index + 1].requestFocus();
                    }
                } else if (key == 2) {
                    if (index > 0) {
                        this.items[index - 1].requestFocus();
                    } else {
                        this.items[this.items.length - 1].requestFocus();
                    }
                }
            } else if (type == 2) {
                this.selected = index;
                this.state = 2;
            }
        }
    }

    public final void attachMenu() {
        Widget.rootWidget = this.menu;
    }

    public final void setItemSpacing(int spacing) {
        this.itemSpacing = spacing;
    }

    public final void setStyle(SkinFrame frame) {
        this.style = frame;
    }

    public final void setItemWidth(int width) {
        this.itemWidth = width;
    }

    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    // labels are separated by '\u0007'
    public final void setLabels(String text) {
        int start = 0;
        char[] chars = text.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            if (chars[i] == '\u0007') {
                if (i > start) {
                    this.addLabel(new String(chars, start, i - start));
                }
                start = i + 1;
            } else if (i == length - 1) {
                this.addLabel(new String(chars, start, chars.length - start));
            }
            ++i;
        }
        this.layout();
    }

    public final void setTextColor(int color) {
        this.textColor = color;
    }

    public final boolean isDone() {
        if (this.state == 2) {
            return true;
        }
        return false;
    }
}
