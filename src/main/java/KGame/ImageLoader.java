package KGame;

import java.util.Random;

public class ImageLoader {

    private static final Random random = new Random();

    /** The PNG resource at path (cached), or null. */
    public static Image2 loadImage(String path) {
        return PngImage.load(path, null);
    }

    /** A random number from lo to hi, both included. */
    public static int random(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        // The mask keeps nextInt nonnegative, so random(1, 6) is 1 plus one of 0..5.
        return lo + (random.nextInt() & 0x7FFFFFFF) % (hi - lo + 1);
    }

    /** Stable insertion sort of a[lo..hi] (hi included) by cmp.compare(x, y, key, reverse). */
    public static void sort(Object[] a, int lo, int hi, boolean reverse, int key, Sorter cmp) {
        for (int i = lo + 1; i <= hi; i++) {
            Object o = a[i];
            int j = i - 1;
            // Only a strict > 0 moves an element, so equal items keep their order.
            while (j >= lo && cmp.compare(a[j], o, key, reverse) > 0) {
                a[j + 1] = a[j];
                j--;
            }
            a[j + 1] = o;
        }
    }
}
