package KGame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A data stream kept as record 1 of an RMS record store. Mode 1 reads the record; mode 6 writes a
 * new one, which replaces the old on close.
 */
public class RecordFile {

    private String name;
    private DataInputStream in;
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;

    public RecordFile() {
    }

    /** False when the store cannot be read (mode 1: it does not exist). */
    public boolean open(String name, int mode) {
        this.name = name;
        // Every mode but 1 writes, and the store is not touched until close.
        if (mode != 1) {
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            return true;
        }
        javax.microedition.rms.RecordStore store = null;
        try {
            store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
            in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Read methods need a successful open in mode 1, and write methods an open in another mode;
     * otherwise in or out is null.
     */
    public int readInt() throws IOException {
        return in.readInt();
    }

    public String readString() throws IOException {
        return in.readUTF();
    }

    public boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    public void writeInt(int v) throws IOException {
        out.writeInt(v);
    }

    public void writeString(String s) throws IOException {
        // writeUTF stores a 2-byte length, so at most 65535 encoded bytes fit; a longer string
        // throws.
        out.writeUTF(s);
    }

    public void writeBoolean(boolean b) throws IOException {
        out.writeBoolean(b);
    }

    /** Ends reading, or stores what was written as record 1. */
    public void close() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
        // After a read, out is null, so nothing is stored.
        if (out == null) {
            return;
        }
        out.close();
        byte[] data = bytes.toByteArray();
        out = null;
        bytes = null;
        javax.microedition.rms.RecordStore store = null;
        try {
            store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
            // A store with no records gets the data as its first record. Otherwise record 1 is
            // overwritten.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            // The written bytes are already dropped, so a failed save loses them.
            throw new IOException(e.toString());
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void delete(String name) {
        try {
            // A missing store is ignored.
            javax.microedition.rms.RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }
}
