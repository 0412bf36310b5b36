/*
 * Fetches GameWorld.getSaveTag on a background thread started by the constructor and stores the
 * value in result; the static fileName and saveTag are cleared when run ends.
 */
package app.game;

public final class SaveThread implements Runnable {
    String result;
    boolean finished;
    private static String fileName;
    static String saveTag;
    private Thread worker;

    public SaveThread(String name, String tag) {
        SaveThread.fileName = name;
        SaveThread.saveTag = tag;
        this.result = null;
        this.finished = false;
        this.worker = new Thread(this);
        this.worker.start();
    }

    public final void run() {
        this.result = GameWorld.getSaveTag();
        SaveThread.saveTag = null;
        SaveThread.fileName = null;
    }
}
