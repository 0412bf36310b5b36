package KGame;

/** Orders objects for ImageLoader.sort; key picks the ordering, reverse turns it round. */
public interface Sorter {

    /**
     * Positive when a must come after b; 0 keeps a and b in their given order.
     */
    int compare(Object a, Object b, int key, boolean reverse);
}
