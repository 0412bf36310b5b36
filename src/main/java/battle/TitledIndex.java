package battle;

/**
 * Pairs an integer index with a display title; both are plain, unvalidated fields.
 */
public final class TitledIndex {
    private int index;
    private String title;

    public final int getIndex() {
        return this.index;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setTitle(String title) {
        this.title = title;
    }
}
