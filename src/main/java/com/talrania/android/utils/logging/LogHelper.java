/*
 * Static entry points that create the default JUL-backed factory, set the global level, and attach
 * or detach a FileLogHandler on the root logger.
 */
package com.talrania.android.utils.logging;

public abstract class LogHelper {

    public static void initialize() {
        // Does nothing if a factory is already in place, including one assigned directly.
        if (Log2.factory == null) {
            Log2.factory = new JulLoggerFactory();
        }
    }

    public static void setLevel(Level2 logLevel) {
        JulLoggerFactory.setGlobalLevel(logLevel);
    }

    public static boolean detachHandler(FileLogHandler handler) {
        // True when the handler was not attached, or is gone after removal.
        boolean ok = true;
        boolean hasHandler = JulLoggerFactory.hasHandler(handler);
        if (hasHandler) {
            JulLoggerFactory.removeHandler2(handler);
            ok = !JulLoggerFactory.hasHandler(handler);
        }
        return ok;
    }

    public static FileLogHandler createFileHandler() {
        FileLogHandler fileHandler = new FileLogHandler();
        JulLoggerFactory.addHandler2(fileHandler);
        return fileHandler;
    }
}
