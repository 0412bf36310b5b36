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
    private int margin;
    private int originX;
    private int originY;
    private int textOffset;
    private SkinFrame style;
    private Widget menu;
    private ButtonWidget[] items;
    private Vector labels = new Vector();

    public OptionMenu() {
        this.menu = new Widget();
        this.menu.setListener(this);
        this.menu.setActionCode(menuId);
    }

    private void addLabel(String string) {
        this.labels.addElement(string);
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
        int n = this.labels.size();
        this.menu.setBounds(this.originX, this.originY, 0, 0);
        this.menu.setActionCode(menuId);
        this.menu.setListener(this);
        this.state = 1;
        this.items = new ButtonWidget[n];
        int n2 = 0;
        while (n2 < n) {
            this.items[n2] = new ButtonWidget();
            this.items[n2].attachTo(this.menu, 0, 0, (0 - n2) * this.itemSpacing, this.margin, this.itemSpacing);
            this.items[n2].setCaption((String)this.labels.elementAt(n2));
            this.items[n2].setTextColor(this.textOffset);
            this.items[n2].setSkin(this.style);
            this.items[n2].setActionCode(n2);
            ++n2;
        }
        this.items[0].requestFocus();
    }

    public final void onEvent(int n, int n2, int n3, int n4) {
        if (n == menuId) {
            if (n2 == 1) {
                if (n3 == 3) {
                    if (n4 >= this.items.length - 1) {
                        this.items[0].requestFocus();
                    } else {
                        this.items[n4 + 1].requestFocus();
                    }
                } else if (n3 == 2) {
                    if (n4 > 0) {
                        this.items[n4 - 1].requestFocus();
                    } else {
                        this.items[this.items.length - 1].requestFocus();
                    }
                }
            } else if (n2 == 2) {
                this.selected = n4;
                this.state = 2;
            }
        }
    }

    public final void attachMenu() {
        Widget.rootWidget = this.menu;
    }

    public final void setItemSpacing(int n) {
        this.itemSpacing = n;
    }

    public final void setStyle(SkinFrame skinFrame) {
        this.style = skinFrame;
    }

    public final void setMargin(int n) {
        this.margin = n;
    }

    public final void setOrigin(int n, int n2) {
        this.originX = n;
        this.originY = n2;
    }

    // labels are separated by '\u0007'
    public final void setLabels(String string) {
        int n = 0;
        int n2 = 0;
        char[] cArray = string.toCharArray();
        int n3 = cArray.length;
        int n4 = 0;
        while (n4 < n3) {
            if (cArray[n4] == '\u0007') {
                int n5 = n4;
                if (n4 > n2) {
                    this.addLabel(new String(cArray, n2, n5 - n2));
                }
                n2 = n4 + 1;
            } else if (n4 == n3 - 1) {
                this.addLabel(new String(cArray, n2, cArray.length - n2));
            }
            ++n4;
        }
        this.layout();
    }

    public final void setTextOffset(int n) {
        this.textOffset = n;
    }

    public final boolean isDone() {
        if (this.state == 2) {
            return true;
        }
        return false;
    }
}
