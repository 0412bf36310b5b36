package app.script;

import java.util.Hashtable;

/**
 * Loads script files, keeps the screens scripts address by name, and runs every started stream a
 * slice per frame. slotObjects holds the started streams (MessageStream.slot is the index).
 */
public final class ScriptEngine {
    /**
     * Static, so the tables are shared by every instance.
     */
    public static Object[] slotObjects = new Object[32];
    public static boolean[] slotUsed = new boolean[32];
    public static Object[] tempObjects = new Object[8];
    public static boolean[] tempUsed = new boolean[8];

    private static ScriptEngine instance;

    Hashtable screens = new Hashtable();
    private Hashtable programs = new Hashtable();
    private boolean paused;

    public static ScriptEngine getInstance() {
        if (instance == null) {
            instance = new ScriptEngine();
        }
        return instance;
    }

    /** Registers a screen, replacing one already registered under the same name. */
    public final void add(Screen screen, String name) {
        screens.put(name, screen);
    }

    /** Returns a new idle stream of the file; a missing file gives a stream without functions. */
    public final MessageStream load(String resource, Screen self) {
        // Programs are cached by name, so streams of one file share code but each has its own
        // variables.
        Program program = (Program) programs.get(resource);
        if (program == null) {
            byte[][] data = KGame.Guard.loadFiles(new String[] { resource });
            program = new Program(data == null ? null : data[0]);
            // A missing file is cached too, so later loads do not retry it.
            programs.put(resource, program);
        }
        return new MessageStream(this, program, self);
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }

    public final void update() {
        if (paused) {
            return;
        }
        // Slot order: a stream registered at a higher slot during this loop runs in this same
        // update.
        for (int i = 0; i < slotObjects.length; i++) {
            MessageStream stream = (MessageStream) slotObjects[i];
            if (stream != null && slotUsed[i]) {
                stream.run();
            }
        }
    }

    /** Puts a started stream into the slot table, growing it when full. */
    static void register(MessageStream stream) {
        // Restarting a registered stream keeps its slot.
        if (stream.slot >= 0 && stream.slot < slotObjects.length && slotObjects[stream.slot] == stream) {
            slotUsed[stream.slot] = true;
            return;
        }
        int i = 0;
        while (i < slotObjects.length && slotObjects[i] != null) {
            i++;
        }
        if (i == slotObjects.length) {
            // Doubles when full: 32 slots become 64, and the new stream gets slot 32.
            Object[] objects = new Object[i * 2];
            boolean[] used = new boolean[i * 2];
            System.arraycopy(slotObjects, 0, objects, 0, i);
            System.arraycopy(slotUsed, 0, used, 0, i);
            slotObjects = objects;
            slotUsed = used;
        }
        slotObjects[i] = stream;
        slotUsed[i] = true;
        stream.slot = i;
    }

    static void release(MessageStream stream) {
        // Clears the slot only while it still holds this stream; slot is always -1 after.
        if (stream.slot >= 0 && stream.slot < slotObjects.length && slotObjects[stream.slot] == stream) {
            slotObjects[stream.slot] = null;
            slotUsed[stream.slot] = false;
        }
        stream.slot = -1;
    }
}
