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

    /**
     * Null data gives a program holding only END.
     */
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
            Vector tokens = split(text.substring(start, end));
            start = end + 1;
            if (tokens.size() == 0 || !(tokens.elementAt(0) instanceof String)) {
                continue;
            }
            String word = (String) tokens.elementAt(0);
            int tokenCount = tokens.size();
            if (word.equals("function") && tokenCount > 1) {
                // Closes the previous function, so execution never falls into the next one.
                code.addElement(new Object[] { END });
                function = word(tokens, 1);
                labels.put(function, new Integer(code.size()));
            } else if (word.startsWith(":")) {
                // Keys include the function: ":loop" inside main becomes "main:loop". Jumps
                // therefore stay within their own function.
                labels.put(function + word, new Integer(code.size()));
            } else if (word.equals("goto") && tokenCount > 1) {
                code.addElement(new Object[] { GOTO, function + ":" + word(tokens, 1) });
            } else if (word.equals("if") && tokenCount == 4) {
                // "if a goto L": token 2 is not checked; the label is token 3.
                code.addElement(new Object[] { IF, operand(tokens, 1), null, null, function + ":" + word(tokens, 3) });
            } else if (word.equals("if") && tokenCount == 6) {
                // "if a op b goto L": the keyword at token 4 is not checked.
                code.addElement(new Object[] { IF, operand(tokens, 1), word(tokens, 2), operand(tokens, 3), function + ":" + word(tokens, 5) });
            } else if (word.equals("return")) {
                code.addElement(new Object[] { END });
            } else if (tokenCount > 2 && "=".equals(tokens.elementAt(1))) {
                Object value = tokens.elementAt(2);
                // A dotted word that is not a literal or number is a call: "hp = player.getHp 3"
                // stores the call's result in hp.
                if (value instanceof String && operand(tokens, 2) instanceof String[] && ((String) value).indexOf('.') > 0) {
                    call(tokens, 2, word);
                } else {
                    // With fewer than five tokens there is no operator, so a is copied.
                    code.addElement(new Object[] { SET, word, operand(tokens, 2), tokenCount > 4 ? word(tokens, 3) : null, tokenCount > 4 ? operand(tokens, 4) : null });
                }
            } else if (word.indexOf('.') > 0) {
                // A call statement with no result variable. Any other line is ignored.
                call(tokens, 0, null);
            }
        }
        // Stops the last function.
        code.addElement(new Object[] { END });
    }

    private void call(Vector tokens, int at, String result) {
        String name = (String) tokens.elementAt(at);
        // Splits at the first dot: "a.b.c" is command "b.c" on screen "a".
        int dot = name.indexOf('.');
        Object[] args = new Object[tokens.size() - at - 1];
        for (int i = 0; i < args.length; i++) {
            args[i] = operand(tokens, at + 1 + i);
        }
        code.addElement(new Object[] { CALL, result, name.substring(0, dot), name.substring(dot + 1), args });
    }

    private static String word(Vector tokens, int i) {
        return tokens.elementAt(i).toString();
    }

    /** A quoted token (StringBuffer) is a literal; a bare word is a number, true/false or a variable. */
    private static Object operand(Vector tokens, int i) {
        Object token = tokens.elementAt(i);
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
        Vector tokens = new Vector();
        int i = 0;
        int lineLength = line.length();
        while (i < lineLength) {
            char c = line.charAt(i);
            if (c <= ' ' || c == '\uFEFF') {
                i++;
            } else if (c == '#' || line.startsWith("//", i)) {
                break;
            } else if (c == '"') {
                StringBuffer literal = new StringBuffer();
                for (i++; i < lineLength && line.charAt(i) != '"'; i++) {
                    c = line.charAt(i);
                    if (c == '\\' && i + 1 < lineLength) {
                        c = line.charAt(++i);
                        if (c == 'n') {
                            c = '\n';
                        } else if (c == 'u' && i + 4 < lineLength) {
                            c = (char) Integer.parseInt(line.substring(i + 1, i + 5), 16);
                            i += 4;
                        }
                    }
                    literal.append(c);
                }
                // An unclosed quote runs to the end of the line.
                i++;
                tokens.addElement(literal);
            } else {
                int start = i;
                // A word ends at a quote: abc"d" gives the word abc, then the literal d.
                while (i < lineLength && line.charAt(i) > ' ' && line.charAt(i) != '"') {
                    i++;
                }
                tokens.addElement(line.substring(start, i));
            }
        }
        return tokens;
    }
}
