package widget;

import game.state.GameConfig;

/**
 * Values behind the dialogue text's control codes: a palette colour and script int variables
 * printed as a number, a percentage or an amount of money.
 */
public class TextStyle
{
    public int getColor(int palette)
    {
        return GameConfig.getColor(palette);
    }

    public String formatInt(int n)
    {
        return String.valueOf(GameConfig.getIntInfo(n));
    }

    public String formatPercent(int n)
    {
        return GameConfig.getIntInfo(n) + "%";
    }

    public int getMoney(int n)
    {
        return GameConfig.getIntInfo(n);
    }
}
