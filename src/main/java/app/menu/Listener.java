package app.menu;

/**
 * Receives a list menu's confirmed selection: the menu state and the focused item's label.
 */
public interface Listener
{
    /**
     * Called once per confirmed selection.
     */
    public void onMenuSelect(int state, String label);
}
