package KGame;

import java.util.Hashtable;

/** KEY=VALUE lines of UTF-8 text; '#' starts a comment line. No data gives every default. */
public class IniFile {

    private final Hashtable values = new Hashtable();

    public IniFile(String name, byte[] data) {
        if (data == null) {
            return;
        }
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            return;
        }
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // trim also removes '\r', so CRLF files read the same.
            String line = text.substring(start, end).trim();
            start = end + 1;
            int eq = line.indexOf('=');
            // eq > 0 skips lines without '=' and lines with an empty key. A repeated key keeps its
            // last value.
            if (eq > 0 && !line.startsWith("#")) {
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    /** Decimal (negatives too) or 0x hex; def when absent or not a number. */
    public int getInt(String key, int def) {
        String value = (String) values.get(key);
        if (value == null) {
            return def;
        }
        try {
            boolean neg = value.startsWith("-");
            String digits = neg ? value.substring(1) : value;
            int n;
            if (digits.startsWith("0x") || digits.startsWith("0X")) {
                // Parsed as long, then cut to int: "0xFFFFFFFF" gives -1, and "-0x10" gives -16. A
                // decimal outside the int range gives def.
                n = (int) Long.parseLong(digits.substring(2), 16);
            } else {
                n = Integer.parseInt(digits);
            }
            return neg ? -n : n;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String getString(String key, String def) {
        String value = (String) values.get(key);
        return value == null ? def : value;
    }
}
