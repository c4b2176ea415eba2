/*
 * Logging facade: the static getLogger methods obtain loggers from a shared LoggerFactory,
 * creating the JUL-backed factory on first use. Each logger filters messages by its own Level2
 * before the subclass's log writes them, and a null level enables every message.
 */
package com.talrania.android.utils.logging;

import com.talrania.android.utils.BaseApplication;

public abstract class Log2 {

    /**
     * Set on first use through LogHelper.initialize. It is public and mutable, so assigning
     * another factory changes where later loggers come from.
     */
    public static LoggerFactory factory = null;

    private Level2 level;
    private String name;

    protected Log2(Level2 level,String name) {
        this.level = level;
        this.name = name;
    }

    public static Log2 getLogger(Class<?> klass) {
        if (factory == null) {
            LogHelper.initialize();
        }
        // Returns null only if the factory is still unset after initialization.
        if (factory == null) {
            return null;
        } else {
            return factory.getLogger(klass);
        }
    }

    public static Log2 getLogger(String name) {
        if (factory == null) {
            LogHelper.initialize();
        }
        if (factory == null) {
            return null;
        } else {
            return factory.getLogger(name);
        }
    }

    private void logMessage(Level2 loglevel, Object message) {
        log(loglevel, message, null);
    }

    public static boolean initConfig(BaseApplication application) {
        application.isDebuggableApp();
        // Returns false whatever isDebuggableApp reports.
        return false;
    }

    public void setLevel(Level2 level) {
        this.level = level;
    }


    public abstract void  log(Level2 logLevel, Object o, Throwable throwable);

    public void warn(Object o) {
        logMessage(Level2.WARN2, o);
    }

    public void warn(Object o, Throwable e) {
        log(Level2.WARN2, o, e);
    }

    public boolean isInfoEnabled() {
        // The info, debug, trace and verbose checks all compare a fixed level against the logger's
        // level with isGreaterOrEqual.
        return level == null || Level2.INFO2.isGreaterOrEqual(level);
    }

    public void error(Object o) {
        logMessage(Level2.ERROR2, o);
    }

    public void error(Object o, Throwable e) {
        log(Level2.ERROR2, o, e);
    }

    public boolean isDebugEnabled() {
        return level == null || Level2.DEBUG2.isGreaterOrEqual(level);
    }

    public boolean isTraceEnabled() {
        return level == null || Level2.TRACE2.isGreaterOrEqual(level);
    }

    public boolean isEnabled(Level2 loglevel) {
        // A null logger level short-circuits to true; otherwise the message level is compared
        // against the logger level.
        return level == null || loglevel.isGreaterOrEqual(level);
    }

    public boolean isVerboseEnabled() {
        return level == null || Level2.ALL2.isGreaterOrEqual(level);
    }

    public void debug(Object o) {
        logMessage(Level2.DEBUG2, o);
    }

    public String getName(){
        return name;
    }
}
