package battle;

import KGame.Graphics2;

import app.game.GameWorld;

public final class TextBox {
    /**
     * Wraps at width n by character, not by word, and moves each line down by the font height.
     */
    public static void drawWrappedText(Graphics2 graphics2, String string, int n, int n2, int n3) {
        graphics2.setColor(-1);
        while (true) {
            int n4 = 0;
            int n5 = 0;
            // index where the next line starts, or 0 when the rest is drawn as one line
            int n6;
            while (true) {
                if (n4 >= string.length()) {
                    n6 = 0;
                    break;
                }
                char c = string.charAt(n4);
                if (c == '\n') {
                    n6 = n4 + 1;
                    break;
                }
                if ((n5 += GameWorld.font.charWidth(c)) > n) {
                    // The character that overflows begins the next line. If the very first
                    // character is wider than n, this gives 0 and the rest is drawn unwrapped.
                    n6 = n4;
                    break;
                }
                ++n4;
            }
            if (n6 == 0) {
                graphics2.drawString(string, n2, n3, 0);
                return;
            }
            // The newline itself is not drawn.
            String string2 = string.charAt(n6 - 1) == '\n' ? string.substring(0, n6 - 1) : string.substring(0, n6);
            graphics2.drawString(string2, n2, n3, 0);
            string = string.substring(n6, string.length());
            n3 += GameWorld.font.getHeight();
        }
    }
}
