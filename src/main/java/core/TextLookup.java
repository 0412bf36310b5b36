package core;

/** Dialogue text comes straight from the script (escapes are decoded when the script is read). */
public final class TextLookup {
    /**
     * Returns the argument unchanged, so null stays null.
     */
    public static String lookup(String text) {
        return text;
    }
}
