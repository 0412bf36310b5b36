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

    public String formatInt(int index)
    {
        return String.valueOf(GameConfig.getIntInfo(index));
    }

    public String formatPercent(int index)
    {
        // No scaling is applied: a value of 15 gives "15%".
        return GameConfig.getIntInfo(index) + "%";
    }

    public int getMoney(int index)
    {
        // Returned as the raw int, so the caller formats the amount.
        return GameConfig.getIntInfo(index);
    }
}
