package app.script;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A parsed script file (format: README, "Data formats"). code holds one Object[] per statement:
 * {CALL, resultVar, screen, command, operands}, {SET, var, a, op, b}, {GOTO, label},
 * {IF, a, op, b, label} or {END}. labels maps a function name to its first statement and
 * "function:label" to a jump target. Operands are Integer, Boolean, String (a literal) or
 * String[1] (a variable name).
 */
final class Program {
    static final String CALL = "call", SET = "set", GOTO = "goto", IF = "if", END = "end";

    Vector code = new Vector();
    Hashtable labels = new Hashtable();

    Program(byte[] data) {
        String text = "";
        if (data != null) {
            try {
                text = new String(data, "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                text = new String(data);
            }
        }
        String function = "";
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            Vector t = split(text.substring(start, end));
            start = end + 1;
            if (t.size() == 0 || !(t.elementAt(0) instanceof String)) {
                continue;
            }
            String word = (String) t.elementAt(0);
            int n = t.size();
            if (word.equals("function") && n > 1) {
                code.addElement(new Object[] { END });
                function = word(t, 1);
                labels.put(function, new Integer(code.size()));
            } else if (word.startsWith(":")) {
                labels.put(function + word, new Integer(code.size()));
            } else if (word.equals("goto") && n > 1) {
                code.addElement(new Object[] { GOTO, function + ":" + word(t, 1) });
            } else if (word.equals("if") && n == 4) {
                code.addElement(new Object[] { IF, operand(t, 1), null, null, function + ":" + word(t, 3) });
            } else if (word.equals("if") && n == 6) {
                code.addElement(new Object[] { IF, operand(t, 1), word(t, 2), operand(t, 3), function + ":" + word(t, 5) });
            } else if (word.equals("return")) {
                code.addElement(new Object[] { END });
            } else if (n > 2 && "=".equals(t.elementAt(1))) {
                Object value = t.elementAt(2);
                if (value instanceof String && operand(t, 2) instanceof String[] && ((String) value).indexOf('.') > 0) {
                    call(t, 2, word);
                } else {
                    code.addElement(new Object[] { SET, word, operand(t, 2), n > 4 ? word(t, 3) : null, n > 4 ? operand(t, 4) : null });
                }
            } else if (word.indexOf('.') > 0) {
                call(t, 0, null);
            }
        }
        code.addElement(new Object[] { END });
    }

    private void call(Vector t, int at, String result) {
        String name = (String) t.elementAt(at);
        int dot = name.indexOf('.');
        Object[] args = new Object[t.size() - at - 1];
        for (int i = 0; i < args.length; i++) {
            args[i] = operand(t, at + 1 + i);
        }
        code.addElement(new Object[] { CALL, result, name.substring(0, dot), name.substring(dot + 1), args });
    }

    private static String word(Vector t, int i) {
        return t.elementAt(i).toString();
    }

    /** A quoted token (StringBuffer) is a literal; a bare word is a number, true/false or a variable. */
    private static Object operand(Vector t, int i) {
        Object token = t.elementAt(i);
        if (token instanceof StringBuffer) {
            return token.toString();
        }
        String word = (String) token;
        if (word.equals("true") || word.equals("false")) {
            return new Boolean(word.equals("true"));
        }
        try {
            return new Integer(Integer.parseInt(word));
        } catch (NumberFormatException e) {
            return new String[] { word };
        }
    }

    /** Splits a line into words (String) and quoted literals (StringBuffer); # or // ends the line. */
    private static Vector split(String line) {
        Vector t = new Vector();
        int i = 0;
        int n = line.length();
        while (i < n) {
            char c = line.charAt(i);
            if (c <= ' ' || c == '\uFEFF') {
                i++;
            } else if (c == '#' || line.startsWith("//", i)) {
                break;
            } else if (c == '"') {
                StringBuffer s = new StringBuffer();
                for (i++; i < n && line.charAt(i) != '"'; i++) {
                    c = line.charAt(i);
                    if (c == '\\' && i + 1 < n) {
                        c = line.charAt(++i);
                        if (c == 'n') {
                            c = '\n';
                        } else if (c == 'u' && i + 4 < n) {
                            c = (char) Integer.parseInt(line.substring(i + 1, i + 5), 16);
                            i += 4;
                        }
                    }
                    s.append(c);
                }
                i++;
                t.addElement(s);
            } else {
                int start = i;
                while (i < n && line.charAt(i) > ' ' && line.charAt(i) != '"') {
                    i++;
                }
                t.addElement(line.substring(start, i));
            }
        }
        return t;
    }
}
