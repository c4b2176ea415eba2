/*
 * LoggerFactory backed by java.util.logging: each requested name gets a JulLogger wrapping the JUL
 * logger of that name. The Level2 scale is translated to JUL levels in both directions. A global
 * level set through setGlobalLevel is stored, pushed to every root handler and every logger
 * created so far, and applied to loggers created later. Handlers are installed on the root logger,
 * so records from any JUL logger that forwards to its parents reach them.
 */
package com.talrania.android.utils.logging;

import com.talrania.android.utils.common.WeakSet;

import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JulLoggerFactory implements LoggerFactory {

    /**
     * Global level; null until setGlobalLevel runs, after which new loggers inherit it.
     */
    private static Level2 level = null;

    /**
     * Loggers created by getLogger, kept so that a later global level change reaches them.
     */
    private static final WeakSet<JulLogger> loggers = new WeakSet<JulLogger>();

    private static final List<Handler> handlers = null;

    public static void setGlobalLevel(Level2 level) {
        JulLoggerFactory.level = level;
        // Root handlers receive records from every JUL logger that uses parent handlers, so
        // setting their level filters all of them.
        Logger rootLogger = Logger.getLogger("");
        java.util.logging.Level julLevel = toJulLevel(level);
        Handler[] handlers = rootLogger.getHandlers();
        for (Handler handler : handlers) {
            handler.setLevel(julLevel);
        }
        for (Log2 l : loggers) {
            if (l != null) {
                l.setLevel(level);
            }
        }
    }

    public static void addHandler2(Handler handler) {
        Logger.getLogger("").addHandler(handler);
    }

    public static void removeHandler2(Handler handler) {
        Logger.getLogger("").removeHandler(handler);
    }

    /**
     * Compares each root handler with equals; a null handler is never found.
     */
    public static boolean hasHandler(Handler handler) {
        if (handler != null) {
            final Handler[] handlers = Logger.getLogger("").getHandlers();
            if (handlers != null) {
                for (Handler installed : handlers) {
                    if (handler.equals(installed)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Translates the standard JUL integer values (ALL, FINEST 300, FINER 400, FINE 500, CONFIG
     * 700, INFO 800, WARNING 900, SEVERE 1000, OFF) into Level2. Any other value, or a null level,
     * gives null, which Log2 treats as enabling every level.
     */
    private static Level2 toLevel(java.util.logging.Level level){
        if(level != null) {
            switch (level.intValue()) {
                case Integer.MIN_VALUE:
                case 300:
                    return Level2.ALL2;
                case 400:
                    return Level2.DEBUG2;
                case 500:
                    return Level2.TRACE2;
                case 700:
                case 800:
                    return Level2.INFO2;
                case 900:
                    return Level2.CONFIG;
                case 1000:
                    return Level2.ERROR2;
                case Integer.MAX_VALUE:
                    return Level2.OFF2;
            }
        }
        return null;

    }

    /**
     * The cases are the Level2 constant values, and level must not be null. Example: INFO2 (20000)
     * gives Level.INFO, WARN2 and CONFIG both give WARNING, and an unknown value gives OFF.
     */
    public static Level toJulLevel(Level2 level) {
        Level julLevel;
        switch (level.getLevel()) {
            case Integer.MIN_VALUE:
                julLevel = Level.ALL;
                break;
            case 5000:
                julLevel = Level.FINEST;
                break;
            case 10000:
                // This depends on the global level at call time. A JUL level set earlier keeps the
                // old mapping until setLevel runs again.
                if (JulLoggerFactory.level == Level2.ALL2) {
                    /* with the global level at ALL, debug messages are raised to INFO */
                    julLevel = Level.INFO;
                } else {
                    julLevel = Level.FINER;
                }
                break;
            case 20000:
                julLevel = Level.INFO;
                break;
            case 30000:
                julLevel = Level.WARNING;
                break;
            case 40000:
                julLevel = Level.WARNING;
                break;
            case 50000:
                julLevel = Level.SEVERE;
                break;
            default:
                julLevel = Level.OFF;
        }
        return julLevel;
    }

    @Override
    public Log2 getLogger(Class<?> klass) {
        // Uses the simple class name, so classes with the same simple name in different packages
        // share one JUL logger.
        return getLogger(klass.getSimpleName());
    }

    @Override
    public Log2 getLogger(String name) {
        // A new wrapper is created on every call, even for a name seen before, and each wrapper is
        // added to the set.
        JulLogger logger = new JulLogger(Logger.getLogger(name));
        loggers.add(logger);
        // Without a global level, the wrapper keeps the level derived from the JUL logger. That
        // level is null for a JUL logger with no level of its own, which enables everything.
        if (level != null) {
            logger.setLevel(level);
        }
        if (handlers != null) {
            logger.julLogger.setUseParentHandlers(false);
            for (Handler handler : handlers) {
                logger.julLogger.addHandler(handler);
            }
        }
        return logger;
    }


    public static class JulLogger extends Log2 {

        private final Logger julLogger;


        public JulLogger(Logger logger) {
            // The JUL logger's own level, translated by toLevel, becomes the starting Level2
            // level.
            super(toLevel(logger.getLevel()), logger.getName());
            this.julLogger = logger;

        }

        @Override
        public void setLevel(Level2 level) {
            super.setLevel(level);
            // Keeps the JUL logger's level in step, so records that pass Log2's check are also
            // filtered by JUL at the matching level.
            julLogger.setLevel(toJulLevel(level));
        }

        @Override
        public void log(Level2 loglevel, Object message, Throwable e) {
            // Filtering against the Level2 level happens before the stack walk, so disabled
            // messages cost no stack trace.
            if (isEnabled(loglevel)) {
                StackTraceElement callerInfo = null;
                StackTraceElement[] callStack = Thread.currentThread().getStackTrace(); /* find the first caller outside the logging wrappers */
                // Starts at index 2 and takes the first frame not belonging to one of the listed
                // logging wrapper classes, so logp records the caller's class and method.
                for (int i = 2; i < callStack.length; i++) {
                    if (!callStack[i].getClassName().equals("com.talrania.log.Logger")
                            && !callStack[i].getClassName().equals(Log2.class.getName())
                            && !callStack[i].getClassName().equals("com.talrania.sipstack.impl.JavaLoggerFactory")
                            && !callStack[i].getClassName().equals("com.talrania.sipstack.impl.JavaLoggerFactory$LoggerImpl")) {
                        callerInfo = callStack[i];
                        break;
                    }
                }
                // A null message is logged as the text "null".
                String messageStr = message != null ? message.toString() : "null";
                if (callerInfo != null) {
                    String methodName = callerInfo.getMethodName();
                    String className = callerInfo.getClassName();
                    if (e != null) {
                        julLogger.logp(toJulLevel(loglevel), className, methodName, messageStr, e);
                    } else {
                        julLogger.logp(toJulLevel(loglevel), className, methodName, messageStr);
                    }
                } else {
                    // If every frame belonged to a wrapper, the record is logged without source
                    // class and method.
                    if (e != null) {
                        julLogger.log(toJulLevel(loglevel), messageStr, e);
                    } else {
                        julLogger.log(toJulLevel(loglevel), messageStr);
                    }
                }
            }
        }

    }
}
