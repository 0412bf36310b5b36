package KGame;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws on one lcdui Graphics (the back buffer or a mutable image) of a known size. Colours may be
 * given as ARGB; only the RGB part is used.
 */
public class Graphics2 {

    public static final int BASELINE = Graphics.BASELINE;
    public static final int TEXT_COLOR = 0x000000;
    public static final int HINT_TEXT_COLOR = 0xFFFFFF;
    public static final int FILL_COLOR = 0x000000;
    public static final int PALETTE_0 = 0xFFFFFFFF;
    public static final int PALETTE_1 = 0xFFFF0000;
    public static final int PALETTE_2 = 0xFF00FF00;
    public static final int PALETTE_3 = 0xFF426FC5;
    public static final int PALETTE_4 = 0xFFFFFF00;
    public static final int PALETTE_5 = -9291243;
    public static final int PALETTE_6 = 0xFFFB9E00;
    public static final int PALETTE_7 = 0xFF000000;

    final Graphics g;
    private final int width;
    private final int height;
    /** Saved states: int[]{color, clipX, clipY, clipW, clipH, translateX, translateY} and the Font after each. */
    private final Vector saved = new Vector();

    Graphics2(Graphics g, int width, int height) {
        this.g = g;
        this.width = width;
        this.height = height;
        // Font 0, 0, 8 is FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL; every new Graphics2 resets the
        // target's font to it.
        g.setFont(Font.getFont(0, 0, 8));
    }

    public static int rgb(int r, int g, int b) {
        // Each part keeps its low 8 bits: rgb(0x12, 0x34, 0x56) = 0x123456, and rgb(256, 0, 0) =
        // 0.
        return (r & 255) << 16 | (g & 255) << 8 | b & 255;
    }

    public void setColor(int rgb) {
        // Drops the alpha byte, so PALETTE_1 (0xFFFF0000) sets 0xFF0000.
        g.setColor(rgb & 0xFFFFFF);
    }

    public void setColor(int r, int gr, int b) {
        g.setColor(rgb(r, gr, b));
    }

    public int getColor() {
        // RGB only, 0..0xFFFFFF, so it never equals a PALETTE_ constant, since all of those are
        // negative.
        return g.getColor();
    }

    public Font getFont() {
        return g.getFont();
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void drawImage(Image2 img, int x, int y, int anchor) {
        // A null image draws nothing instead of throwing.
        if (img != null) {
            g.drawImage(img.image, x, y, anchor);
        }
    }

    public void drawRegion(Image2 img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        if (img != null) {
            g.drawRegion(img.image, sx, sy, w, h, transform, x, y, anchor);
        }
    }

    public void drawString(String s, int x, int y, int anchor) {
        g.drawString(s, x, y, anchor);
    }

    public void drawString(String s, int offset, int len, int x, int y, int anchor) {
        g.drawSubstring(s, offset, len, x, y, anchor);
    }

    public void drawChar(char c, int x, int y, int anchor) {
        g.drawChar(c, x, y, anchor);
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /** Clips to the whole target. */
    public void resetClip() {
        // The clip is in translated coordinates: after translate(10, 20) this sets (-10, -20,
        // width, height).
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), width, height);
    }

    public void translate(int dx, int dy) {
        g.translate(dx, dy);
    }

    public void setStrokeStyle(int style) {
        g.setStrokeStyle(style);
    }

    /** Pushes colour, clip, translation and font; restore pops them. */
    public void save() {
        // Each save adds two elements, which restore reads back as a pair; saves and restores must
        // be balanced.
        saved.addElement(new int[]{g.getColor(), g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), g.getTranslateX(), g.getTranslateY()});
        saved.addElement(g.getFont());
    }

    public void restore() {
        int n = saved.size();
        // A restore with no save left changes nothing.
        if (n == 0) {
            return;
        }
        Font font = (Font) saved.elementAt(n - 1);
        int[] state = (int[]) saved.elementAt(n - 2);
        saved.setSize(n - 2);
        // lcdui translate is relative, so this moves by the difference. The clip is set afterwards
        // because the saved clip is in the saved translation's coordinates.
        g.translate(state[5] - g.getTranslateX(), state[6] - g.getTranslateY());
        g.setClip(state[1], state[2], state[3], state[4]);
        g.setColor(state[0]);
        g.setFont(font);
    }

    /** Fills the whole target black; the current colour and clip stay. */
    public void clear() {
        int color = g.getColor();
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        resetClip();
        g.setColor(0);
        // Filled from the untranslated origin, so a translation leaves no part of the target
        // unfilled.
        g.fillRect(-g.getTranslateX(), -g.getTranslateY(), width, height);
        g.setColor(color);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Drawing goes straight to the target, and the frame loop shows the back buffer once the frame
     * is complete, so nothing is left to send here; showing a half-drawn frame would flicker.
     */
    public void flush() {
    }
}
