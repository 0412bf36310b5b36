package KGame;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Reads game files as bytes from the class resources under a root ("/" = the top). */
public class Guard {

    /**
     * The root loadFiles reads from.
     */
    public static String key = "/";

    private final String root;

    private Guard(String root) {
        this.root = root;
    }

    public static Guard open(String root) {
        return new Guard(root);
    }

    /** The files in the order asked; a missing file gives a null entry. */
    public byte[][] load(String[] names) {
        byte[][] data = new byte[names.length][];
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                // A name with a leading '/' is absolute; any other name is appended to root as is.
                // So with root "/data/", "a.ini" is read from "/data/a.ini".
                data[i] = read(names[i].startsWith("/") ? names[i] : root + names[i]);
            }
        }
        return data;
    }

    public void close() {
    }

    public static byte[][] loadFiles(String[] names) {
        return open(key).load(names);
    }

    /** The resource at an absolute path, or null. */
    static byte[] read(String path) {
        InputStream in = Guard.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Any failure while reading gives null, never a partial file.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }
}
