// Stand-in for the maker's log-upload library (not served): an slf4j logger that keeps each line
// logged at INFO, WARN or ERROR in PPLogback's memory (TRACE and DEBUG are off).
package com.passport.pplogback;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class PPLogger extends MarkerIgnoringBase {

    PPLogger(String name) {
        this.name = name;
    }

    private void log(String level, String message, Throwable t) {
        StringBuilder line = new StringBuilder()
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()))
                .append(' ').append(level).append(" [").append(name).append("] ").append(message);
        if (t != null) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            line.append('\n').append(trace);
        }
        PPLogback.append(line.toString());
    }

    private void format(String level, FormattingTuple tuple) {
        log(level, tuple.getMessage(), tuple.getThrowable());
    }

    @Override public boolean isTraceEnabled() { return false; }
    @Override public void trace(String msg) {}
    @Override public void trace(String format, Object arg) {}
    @Override public void trace(String format, Object arg1, Object arg2) {}
    @Override public void trace(String format, Object... arguments) {}
    @Override public void trace(String msg, Throwable t) {}

    @Override public boolean isDebugEnabled() { return false; }
    @Override public void debug(String msg) {}
    @Override public void debug(String format, Object arg) {}
    @Override public void debug(String format, Object arg1, Object arg2) {}
    @Override public void debug(String format, Object... arguments) {}
    @Override public void debug(String msg, Throwable t) {}

    @Override public boolean isInfoEnabled() { return true; }
    @Override public void info(String msg) { log("INFO", msg, null); }
    @Override public void info(String format, Object arg) { format("INFO", MessageFormatter.format(format, arg)); }
    @Override public void info(String format, Object arg1, Object arg2) { format("INFO", MessageFormatter.format(format, arg1, arg2)); }
    @Override public void info(String format, Object... arguments) { format("INFO", MessageFormatter.arrayFormat(format, arguments)); }
    @Override public void info(String msg, Throwable t) { log("INFO", msg, t); }

    @Override public boolean isWarnEnabled() { return true; }
    @Override public void warn(String msg) { log("WARN", msg, null); }
    @Override public void warn(String format, Object arg) { format("WARN", MessageFormatter.format(format, arg)); }
    @Override public void warn(String format, Object arg1, Object arg2) { format("WARN", MessageFormatter.format(format, arg1, arg2)); }
    @Override public void warn(String format, Object... arguments) { format("WARN", MessageFormatter.arrayFormat(format, arguments)); }
    @Override public void warn(String msg, Throwable t) { log("WARN", msg, t); }

    @Override public boolean isErrorEnabled() { return true; }
    @Override public void error(String msg) { log("ERROR", msg, null); }
    @Override public void error(String format, Object arg) { format("ERROR", MessageFormatter.format(format, arg)); }
    @Override public void error(String format, Object arg1, Object arg2) { format("ERROR", MessageFormatter.format(format, arg1, arg2)); }
    @Override public void error(String format, Object... arguments) { format("ERROR", MessageFormatter.arrayFormat(format, arguments)); }
    @Override public void error(String msg, Throwable t) { log("ERROR", msg, t); }
}
