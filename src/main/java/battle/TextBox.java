package battle;

import KGame.Graphics2;

import app.game.GameWorld;

public final class TextBox {
    /**
     * Wraps at maxWidth by character, not by word, and moves each line down by the font height.
     */
    public static void drawWrappedText(Graphics2 g, String text, int maxWidth, int x, int y) {
        g.setColor(-1);
        while (true) {
            int index = 0;
            int lineWidth = 0;
            // index where the next line starts, or 0 when the rest is drawn as one line
            int nextLineStart;
            while (true) {
                if (index >= text.length()) {
                    nextLineStart = 0;
                    break;
                }
                char c = text.charAt(index);
                if (c == '\n') {
                    nextLineStart = index + 1;
                    break;
                }
                if ((lineWidth += GameWorld.font.charWidth(c)) > maxWidth) {
                    // The character that overflows begins the next line. If the very first
                    // character is wider than maxWidth, this gives 0 and the rest is drawn unwrapped.
                    nextLineStart = index;
                    break;
                }
                ++index;
            }
            if (nextLineStart == 0) {
                g.drawString(text, x, y, 0);
                return;
            }
            // The newline itself is not drawn.
            String line = text.charAt(nextLineStart - 1) == '\n' ? text.substring(0, nextLineStart - 1) : text.substring(0, nextLineStart);
            g.drawString(line, x, y, 0);
            text = text.substring(nextLineStart, text.length());
            y += GameWorld.font.getHeight();
        }
    }
}
