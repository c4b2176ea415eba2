/*
 * JUL handler that appends log records as XML-like entries to a daily file in the app's external
 * files directory. publish only buffers a record under a lock and starts a single writer thread if
 * none is running. That thread drains the buffer to the file, rolls over to a new file at local
 * midnight, and deletes files dated seven or more days back whenever it opens a file. flush and
 * close only make sure a writer is running; they do not wait for the write to finish.
 */
package com.talrania.android.utils.logging;

import android.os.Environment;
import android.util.Log;

import com.talrania.android.utils.BaseApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class FileLogHandler extends Handler implements Runnable {

    /**
     * Shared between callers and the writer thread; every access holds lock.
     */
    private final ArrayList<LogRecord> buffer = new ArrayList<>(20);
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Non-null while a writer thread owns the buffer. It is set and cleared only while lock is
     * held.
     */
    private Thread thread = null;
    private File logFile = null;
    /**
     * Millis of the next local midnight: -1 until the first file is opened, and Long.MAX_VALUE if
     * parsing fails, which disables rollover.
     */
    private long rolloverTime = -1;

    public FileLogHandler() {
        // Only warns. publish still buffers records, while the writer thread returns without
        // writing as long as storage is missing.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            android.util.Log.w("AFileLogH", "External storage not mounted");
        }
    }


    /**
     * A new instance on each call, so the writer thread and callers never share a
     * SimpleDateFormat, which is not thread-safe.
     */
    public static SimpleDateFormat getDayFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    private static void writeRecord(PrintWriter writer, LogRecord record) {
        writer.append("<Record><Seq>");
        writer.append(String.valueOf(record.getSequenceNumber())).append("</Seq><Date>");
        writer.append(getTimestampFormat().format(new java.util.Date(record.getMillis())));
        writer.append("</Date><Level>").append(record.getLevel().getName()).append("</Level><Logger>");
        writer.append(record.getLoggerName()).append("</Logger><Method>").append(record.getSourceMethodName()).append("</Method><Message>");
        if (record.getMessage() != null) {
            writer.append(record.getMessage());
        }
        if (record.getThrown() != null) {
            writer.append("\n");
            // The stack trace goes inside the Message element after a line break.
            record.getThrown().printStackTrace(writer);
        }
        writer.append("</Message></Record>\n");
    }

    private static SimpleDateFormat getTimestampFormat() {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
    }

    private void clearThread() {
        lock.lock();
        try {
            // Only the owning thread may clear the field, so a writer that exits late cannot drop
            // the reference to a newer writer. The lock is reentrant, so this also works when
            // called from hasRecordsElseClearThread.
            if (thread == Thread.currentThread()) {
                thread = null;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Checking for an empty buffer and clearing the thread in one locked step closes a gap.
     * Otherwise publish could add a record, see a live thread and not start one while that thread
     * is about to exit.
     */
    private boolean hasRecordsElseClearThread() {
        lock.lock();
        try {
            if (buffer.isEmpty()) {
                clearThread();
                return false;
            }
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Callers must hold lock; otherwise two threads could both see null and start two writers.
     */
    private void startThread() {
        if (thread == null) {
            thread = new Thread(this, "AndroidFileLogHandler");
            thread.setDaemon(false);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }

    private void deleteOldLogs() {
        File logDir = getConfig().getExternalFilesDir(null);
        File[] logFiles = logDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Matches the names openLogFile creates: "log" (3 characters) plus yyyy-MM-dd (10)
                // plus ".log" (4) makes 17.
                return filename.startsWith("log") && filename.length() == 17 && filename.endsWith(".log");
            }
        });
        if (logFiles != null) {
            long oldestTime;
            try {
                // 7 * 24 * 3600 * 1000 is 604,800,000, which still fits in int arithmetic.
                long beforeWeek = System.currentTimeMillis() - 7 * 24 * 3600 * 1000;
                // Formatting and parsing back truncates the time to local midnight of that day, so
                // whole days are compared.
                oldestTime = getDayFormat().parse(getDayFormat().format(new Date(beforeWeek))).getTime();
            } catch (ParseException e) {
                Log.e("AFileLogH", e.toString());
                return;
            }
            for (File file : logFiles) {
                try {
                    // Characters 3 to 13 are the yyyy-MM-dd part. A file dated exactly seven days
                    // before today is deleted; one dated six days before is kept. A name that
                    // fails to parse is logged and skipped.
                    final long time = getDayFormat().parse(file.getName().substring(3, 13)).getTime();
                    if (time <= oldestTime) {
                        android.util.Log.w("AFileLogH", "delete log file \"" + file.getName() + "\"");
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                } catch (Throwable t) {
                    Log.e("AFileLogH", t.toString());
                }
            }
        }
    }

    private File openLogFile() {
        deleteOldLogs();
        try {
            // Start of tomorrow in local time, found by adding 86,400,000 ms and truncating to the
            // day.
            rolloverTime = getDayFormat().parse(getDayFormat().format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000))).getTime();
        } catch (ParseException e) {
            Log.e("AFileLogH", e.toString());
            rolloverTime = Long.MAX_VALUE;
        }
        // The name combines "log", today's date as yyyy-MM-dd, and ".log".
        return new File(getConfig().getExternalFilesDir(null), "log" + getDayFormat().format(new Date()) + ".log");
    }

    public void applyLevel(Level2 logLevel) {
        setLevel(JulLoggerFactory.toJulLevel(logLevel));
    }

    public boolean isBufferEmpty() {
        lock.lock();
        try {
            return buffer.isEmpty();
        } finally {
            lock.unlock();
        }
    }

    public BaseApplication getConfig(){
        return BaseApplication.getInstance();
    }


    @Override
    public void close() {
        flush();
    }

    @Override
    public void flush() {
        // Writes nothing itself; it only restarts the writer when records are waiting.
        if (!isBufferEmpty()) {
            lock.lock();
            try {
                startThread();
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void publish(LogRecord record) {
        // Records from the logger named "AFileLogH" are dropped, as are those below the handler's
        // level.
        if (!"AFileLogH".equals(record.getLoggerName()) && isLoggable(record)) {
            lock.lock();
            try {
                buffer.add(record);
                startThread();
            } finally {
                lock.unlock();
            }
        }


    }

    @Override
    public void run() {
        try {
            // Returning here leaves buffered records in place; finally clears the thread so the
            // next publish starts a new attempt.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return; //we have nothing to do here ...
            }
            final File externalDir = getConfig().getExternalFilesDir(null);
            if (externalDir == null) {
                return; //no log directory available
            }
            if (logFile == null) {
                logFile = openLogFile();
            }
            FileWriter fileWriter = null;
            PrintWriter printWriter = null;
            while (hasRecordsElseClearThread()) {
                while (true) {
                    // Checked before each record, so records written after midnight go to the new
                    // day's file. The open writer is closed first because it still points at the
                    // old file.
                    if (rolloverTime <= System.currentTimeMillis()) {
                        if (printWriter != null) {
                            try {
                                printWriter.close();
                                fileWriter.close();
                            } catch (Throwable ignored) {
                            }
                            fileWriter = null;
                            printWriter = null;
                        }
                        logFile = openLogFile();
                    }
                    lock.lock();
                    try {
                        if (!buffer.isEmpty()) {
                            if (printWriter == null) {
                                // Opened in append mode, so earlier content of the day's file is
                                // kept.
                                fileWriter = new FileWriter(logFile, true);
                                printWriter = new PrintWriter(fileWriter);
                            }
                            // Records are written oldest first, one per lock hold, so a publisher
                            // waits for at most one record write.
                            writeRecord(printWriter, buffer.remove(0));
                        } else {
                            break; //we are done here, everything is written
                        }
                    } finally {
                        lock.unlock();
                    }
                }
                // Closing after each drained batch leaves no file open while the buffer is empty.
                if (printWriter != null) {
                    try {
                        printWriter.close();
                        fileWriter.close();
                    } catch (Throwable ignored) {
                    }
                    fileWriter = null;
                    printWriter = null;
                }
            }
        } catch (Throwable e) {
            android.util.Log.e("AFileLogH", e.toString());
        } finally {
            // Runs on every exit path, including exceptions, so a failed writer never blocks new
            // ones.
            clearThread();
        }
    }
}
