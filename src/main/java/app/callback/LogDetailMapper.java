/*
 * Turns an error entry into a string for logging. One shared instance yields the class name of the
 * entry's value, the other the full printed stack trace of its throwable, and invoke picks the
 * branch by kind.
 */
package app.callback;

import java.io.PrintWriter;
import java.io.StringWriter;

import app.errors.ErrorEntry;

import u4.l_2;

import v4.g;

/**
 * Maps an error entry either to the class name of its value (kind 0)
 * or to the printed stack trace of its throwable (kind 1).
 */
public final class LogDetailMapper extends g
implements l_2
{
    public static final LogDetailMapper classNameMapper = new LogDetailMapper(1, 0);
    public static final LogDetailMapper stackTraceMapper = new LogDetailMapper(1, 1);
    public final int kind;

    public LogDetailMapper(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    public Object invoke(Object input)
    {
        switch (kind)
        {
            // Any kind other than 0 prints the stack trace. The writer is flushed before it is
            // read so that the whole trace is in the buffer.
            default:
            {
                ErrorEntry entry = (ErrorEntry) input;
                Throwable throwable = entry.throwable;
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                throwable.printStackTrace(pw);
                pw.flush();
                String s = sw.toString();
                return s;
            }

            case 0:
            {
                ErrorEntry entry = (ErrorEntry) input;
                // This is the runtime class, so a subclass value reports its own name rather than
                // the declared type.
                String name = entry.value.getClass().getName();
                return name;
            }
        }
    }
}
