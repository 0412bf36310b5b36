package app.storage;

import KGame.Guard;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's .db tables: UTF-8 text, one record a line, '|'-separated columns, column 0 the key;
 * blank lines and lines starting with '#' are skipped. Each table is read once and kept.
 */
public final class DbLoader {
    /**
     * Cached by path until release. Missing resources are not cached and are read again on each
     * request.
     */
    private static Hashtable tables = new Hashtable();
    private String path;
    private Hashtable rows = new Hashtable();

    //the table of the path, or null if the resource is missing
    public static DbLoader load(String path) {
        DbLoader table = (DbLoader) tables.get(path);
        if (table != null) {
            return table;
        }
        byte[][] data = Guard.loadFiles(new String[] {path});
        if (data == null || data[0] == null) {
            return null;
        }
        String text;
        try {
            text = new String(data[0], "UTF-8");
        } catch (Exception e) {
            text = new String(data[0]);
        }
        table = new DbLoader();
        table.path = path;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // trim drops '\r' and spaces at the line ends only: in "a | b" the key is "a ".
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            Vector fields = new Vector();
            int from = 0;
            int bar;
            while ((bar = line.indexOf('|', from)) >= 0) {
                fields.addElement(line.substring(from, bar));
                from = bar + 1;
            }
            fields.addElement(line.substring(from));
            String[] row = new String[fields.size()];
            fields.copyInto(row);
            // A later line with the same key replaces the earlier one.
            table.rows.put(row[0], row);
        }
        tables.put(path, table);
        return table;
    }

    //the columns after the key, or null
    public String[] readFields(String key) {
        String[] row = (String[]) rows.get(key);
        if (row == null) {
            return null;
        }
        // A row with only a key gives an empty array.
        String[] fields = new String[row.length - 1];
        System.arraycopy(row, 1, fields, 0, fields.length);
        return fields;
    }

    public void release() {
        tables.remove(path);
    }

    //column col of the record, or null
    public static String lookup(String path, String key, int col) {
        String[] fields = readFields(path, key, col, col);
        return fields == null ? null : fields[0];
    }

    //columns from..to (both included) of the record, or null
    public static String[] readFields(String path, String key, int from, int to) {
        // Column 0 here is the key, unlike readFields(key): lookup(path, key, 1) is the first
        // column after the key. from must not exceed to.
        DbLoader table = load(path);
        String[] row = table == null ? null : (String[]) table.rows.get(key);
        if (row == null || to >= row.length) {
            return null;
        }
        String[] fields = new String[to - from + 1];
        System.arraycopy(row, from, fields, 0, fields.length);
        return fields;
    }
}
