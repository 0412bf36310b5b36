package app.script;

import java.util.Hashtable;

/**
 * One running instance of a script file. start() and setActive(true) only set flags: the stream
 * runs at the next ScriptEngine.update(). A command suspends its stream with setActive(false);
 * the stream stops after that command and goes on when a screen calls setActive(true).
 */
public final class MessageStream {
    /**
     * Value of an unset variable and of a call that wrote no result.
     */
    private static final Integer ZERO = new Integer(0);

    /** Index in ScriptEngine.slotObjects; -1 when not started. */
    public int slot = -1;

    private final ScriptEngine engine;
    private final Program program;
    private final Screen self;
    private final Hashtable vars = new Hashtable();
    private int pc;
    private boolean active;
    private Object[] args = new Object[0];
    private int head;
    private int tail;
    private Object result;

    MessageStream(ScriptEngine engine, Program program, Screen self) {
        this.engine = engine;
        this.program = program;
        this.self = self;
    }

    /** Index in ScriptEngine.tempObjects, -1 if not there. */
    public final int getSlot() {
        for (int i = 0; i < ScriptEngine.tempObjects.length; i++) {
            if (ScriptEngine.tempObjects[i] == this) {
                return i;
            }
        }
        return -1;
    }

    /** Runs function from its first statement at the next update; an unknown function does nothing. */
    public final void start(String function, boolean forever) {
        // Variables are not cleared, so a restarted stream keeps its old values.
        Integer at = (Integer) program.labels.get(function);
        if (at == null) {
            return;
        }
        pc = at.intValue();
        active = true;
        ScriptEngine.register(this);
    }

    /** The run flag: true = go on, false = suspend after the current command. */
    public final void setActive(boolean go) {
        active = go;
    }

    public final int readInt() {
        // Missing arguments read as 0, "" or false.
        return head < tail ? toInt(args[head++]) : 0;
    }

    public final String readString() {
        return head < tail ? args[head++].toString() : "";
    }

    public final boolean readBoolean() {
        return head < tail && isTrue(args[head++]);
    }

    /** Takes the last argument not yet read. */
    public final int popInt() {
        // Reads from the end meet reads from the front. With args (1,2,3): readInt 1, popInt 3,
        // readInt 2, then 0.
        return head < tail ? toInt(args[--tail]) : 0;
    }

    public final boolean popBoolean() {
        return head < tail && isTrue(args[--tail]);
    }

    public final void writeInt(int value) {
        // The last write wins. It is stored into the call's result variable after handleCommand
        // returns.
        result = new Integer(value);
    }

    public final void writeBoolean(boolean value) {
        result = new Boolean(value);
    }

    public final void writeString(String value) {
        result = value;
    }

    final void run() {
        // At most 1000 statements per update, so a loop that never suspends goes on next frame.
        // Also stops once the stream loses its slot.
        for (int budget = 1000; active && budget > 0 && slot >= 0 && ScriptEngine.slotObjects[slot] == this; budget--) {
            // pc moves on before the statement runs, so a jump overrides it.
            Object[] statement = (Object[]) program.code.elementAt(pc++);
            if (statement[0] == Program.END) {
                active = false;
                ScriptEngine.release(this);
            } else if (statement[0] == Program.GOTO) {
                jump((String) statement[1]);
            } else if (statement[0] == Program.IF) {
                if (test(value(statement[1]), (String) statement[2], value(statement[3]))) {
                    jump((String) statement[4]);
                }
            } else if (statement[0] == Program.SET) {
                Object a = value(statement[2]);
                Object b = value(statement[4]);
                if ("+".equals(statement[3])) {
                    // '+' concatenates if either side is a string, else adds integers.
                    a = a instanceof String || b instanceof String ? (Object) (a.toString() + b) : new Integer(toInt(a) + toInt(b));
                } else if ("-".equals(statement[3])) {
                    a = new Integer(toInt(a) - toInt(b));
                }
                // Only + and - combine; with any other operator, or none, a is stored as is.
                vars.put(statement[1], a);
            } else {
                Object[] operands = (Object[]) statement[4];
                args = new Object[operands.length];
                for (int i = 0; i < args.length; i++) {
                    args[i] = value(operands[i]);
                }
                head = 0;
                tail = args.length;
                result = null;
                // An unknown screen skips the call, but the result variable is still set to 0.
                Screen screen = "self".equals(statement[2]) ? self : (Screen) engine.screens.get(statement[2]);
                if (screen != null) {
                    screen.handleCommand(this, (String) statement[3]);
                }
                if (statement[1] != null) {
                    vars.put(statement[1], result == null ? ZERO : result);
                }
            }
        }
    }

    private void jump(String label) {
        Integer at = (Integer) program.labels.get(label);
        // An unknown label falls through to the next statement.
        if (at != null) {
            pc = at.intValue();
        }
    }

    private Object value(Object operand) {
        if (operand instanceof String[]) {
            Object v = vars.get(((String[]) operand)[0]);
            return v == null ? ZERO : v;
        }
        return operand;
    }

    private static boolean test(Object a, String op, Object b) {
        if (op == null) {
            return isTrue(a);
        }
        int c;
        if (a instanceof String || b instanceof String) {
            // If either side is a string, both compare as text, so "10" < "9".
            c = a.toString().compareTo(b.toString());
        } else {
            c = toInt(a) < toInt(b) ? -1 : toInt(a) == toInt(b) ? 0 : 1;
        }
        // An unknown operator is false.
        return op.equals("==") ? c == 0 : op.equals("!=") ? c != 0 : op.equals("<") ? c < 0
                : op.equals(">") ? c > 0 : op.equals("<=") ? c <= 0 : op.equals(">=") && c >= 0;
    }

    private static int toInt(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).intValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? 1 : 0;
        }
        try {
            // Non-numeric text counts as 0.
            return Integer.parseInt(v.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isTrue(Object v) {
        if (v instanceof String) {
            // Any non-empty string but "false" is true, including "0".
            return ((String) v).length() > 0 && !v.equals("false");
        }
        return toInt(v) != 0;
    }
}
