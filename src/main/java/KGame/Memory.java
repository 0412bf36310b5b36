package KGame;

public class Memory {

    public static void collect() {
        // Only a request: the VM may return without freeing anything.
        System.gc();
    }
}
