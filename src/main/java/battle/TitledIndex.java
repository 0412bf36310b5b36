package battle;

/**
 * Pairs a prop id with a display title; both are plain, unvalidated fields.
 */
public final class TitledIndex {
    private int propId;
    private String title;

    public final int getPropId() {
        return this.propId;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setPropId(int propId) {
        this.propId = propId;
    }

    public final void setTitle(String title) {
        this.title = title;
    }
}
