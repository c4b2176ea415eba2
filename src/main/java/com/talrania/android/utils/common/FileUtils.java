/*
 * Static helpers for Android file handling and related network chores: turning content URIs into
 * named FileInfo objects, copying payloads into files with progress, sizing and cleaning file
 * names, parsing Cookie headers, checking host names, deriving keys and running work on threads.
 * Content access goes through the content resolver of the BaseApplication singleton, and fromUri
 * and copyToFile both use openUriStream to open URI data. The name helpers rest on
 * findExtensionIndex: getExtension and getBaseName split at the dot it finds, and fromUri passes
 * their results to sanitizeFileName. The only shared state is the logger and the table of
 * characters that the sanitizer keeps.
 */
package com.talrania.android.utils.common;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.google.common.base.Charsets;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.cache.job.FileDigestCalculator;
import com.talrania.android.utils.cache.job.UploadJob;
import com.talrania.android.utils.image.MimeType;
import com.talrania.android.utils.job.BaseJob;
import com.talrania.android.utils.job.Cancellable;
import com.talrania.android.utils.logging.Log2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public abstract class FileUtils {

    private static final Log2 LOG = Log2.getLogger(FileUtils.class);

    /**
     * Characters that sanitizeFileName copies through unchanged; any other character outside ASCII
     * letters, digits, dot, underscore, hyphen and space becomes an underscore.
     */
    private final static char[] INVALID_FILENAME_CHARS = {'^', '\u00b0', '!', '\u00a7', '$', '%', '(', ')', '=', '\u00b4', '`', '{', '[', ']', '}', '~', '+', '\'', '#', ',', ';', '@', '\u20ac', '\u00b5', '\u00df'};

    /**
     * Builds a FileInfo for a URI, filling a missing name or MIME type from the first row of a
     * content resolver query, or from the last path segment when the query gives no row. Returns
     * null only for a null URI; the cursor is closed in the finally block on every path.
     */
    public static FileInfo fromUri(Uri uri, String fileName, String mimeType) {
        Cursor cursor = null;
        try {
            if (uri == null) {
                return null;
            }
            // API 16 and later uses the query overload that takes a CancellationSignal, passed as
            // null here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                cursor = getAppContext().getContentResolver().query(uri, null,
                        null, null, null, null);
            } else {
                cursor = getAppContext().getContentResolver().query(uri, null,
                        null, null, null);
            }

            if (cursor != null && cursor.moveToFirst()) {
                // Caller-supplied values win; the cursor columns only fill gaps, and a missing
                // column or a cursor error leaves the value as it was.
                if (StringUtils.isNullOrEmpty(fileName)) {
                    try {
                        fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    } catch (Exception ex) {
                        // IGNORE
                    }
                }
                if (StringUtils.isNullOrEmpty(mimeType)) {
                    try {
                        mimeType = cursor.getString(cursor
                                .getColumnIndex("mime_type"));
                    } catch (Exception ex) {
                        // IGNORE
                    }
                }
            } else {
                // With no row, the name comes from the URI path and overwrites any name the caller
                // passed, while mimeType is kept.
                fileName = uri.getLastPathSegment();
            }

            // When the name has no extension, the MIME type supplies one: if MimeType reports
            // 'pdf' for it, the name 'scan' becomes 'scan.pdf' after sanitizing.
            String fileNameExtension = getExtension(fileName);
            if (StringUtils.isNullOrEmpty(fileNameExtension)) {
                MimeType type = MimeType.parse(mimeType);
                if (type != null) {
                    fileNameExtension = type.getExtension();
                }
            }
            String baseName = FileUtils.getBaseName(fileName);
            if (baseName == null) {
                baseName = "";
            }

            // Short base names are padded, so 'ab' becomes 'ab___', and a missing or empty name
            // becomes '___'.
            if (baseName.length() < 3) {
                baseName += "___";
            }
            // The sanitized name is built from the full name plus extension, not from the padded
            // baseName.
            String sanitizedName = FileUtils.sanitizeFileName(fileName, fileNameExtension);

            FileInfo fileInfo = null;
            // For hosts starting with 'com.google', a stream is opened right away and handed to
            // FileInfo. If the content can't be found, the code falls through to the URI-based
            // FileInfo below.
            if (uri.getHost() != null && uri.getHost().startsWith("com.google")) {

                try {
                    InputStream inputStream = openUriStream(uri, null);
                    fileInfo = new FileInfo(inputStream, baseName, sanitizedName, mimeType);
                } catch (FileNotFoundException fnf) {
                    fileInfo = null;
                }
            }
            if (fileInfo == null) {
                fileInfo = new FileInfo(uri, baseName, sanitizedName, mimeType);
            }

            return fileInfo;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns a subdirectory of the system temp directory, creating it if needed. The
     * java.io.tmpdir property is tried first. If that property is unset, missing on disk, or the
     * subdirectory can't be made there, the directory of a freshly created temp file is used
     * instead.
     */
    public static File createTempDirectory(String subdir) throws FileNotFoundException {

        FileNotFoundException ex;
        String osTmpDir = System.getProperty("java.io.tmpdir");
        if (osTmpDir != null) {
            File osTmpDirObj = new File(osTmpDir);
            if (!osTmpDirObj.exists()) {
                osTmpDir = null;
            }
        }
        if (osTmpDir != null) {
            try {
                return ensureDirectory(osTmpDir, subdir);
            } catch (FileNotFoundException ex2) {
                // IGNORE
            }
        }
        try {
            // The probe file only shows where the platform puts temp files; its path up to the
            // 'finddir' prefix is the temp directory, e.g. '/data/cache/finddir123.tmp' gives
            // '/data/cache/'. It is deleted before the directory is ensured.
            File tmp = File.createTempFile("finddir", ".tmp");
            if (tmp != null) {
                String absDir = tmp.getAbsolutePath();
                int finddirIdx = absDir.lastIndexOf("finddir");
                if (finddirIdx > 0) {
                    osTmpDir = absDir.substring(0, finddirIdx);
                }
                tmp.delete();
                return ensureDirectory(osTmpDir, subdir);
            }
        } catch (IOException iox) {
            // An I/O failure while probing is reported as FileNotFoundException with the original
            // exception as cause, so callers handle a single exception type.
            ex = new FileNotFoundException("Could not find temp directory");
            ex.initCause(iox);
            throw ex;
        }
        throw new FileNotFoundException("Could not find temp directory");

    }

    /**
     * Joins parent and the optional subdir with one separator between them and a trailing
     * separator, so ('/tmp', 'up') and ('/tmp/', 'up/') both resolve to /tmp/up. Missing
     * directories are created together with their parents.
     */
    public static File ensureDirectory(String parent, String subdir)
            throws FileNotFoundException {

        File directory;
        if (subdir == null) {
            if (parent.endsWith("" + File.separatorChar)) {
                directory = new File(parent);
            } else {
                directory = new File(parent + File.separatorChar);
            }
        } else {
            if (subdir.endsWith("" + File.separatorChar)) {
                if (parent.endsWith("" + File.separatorChar)) {
                    directory = new File(parent, subdir);
                } else {
                    directory = new File(parent + File.separatorChar, subdir);
                }
            } else {
                if (parent.endsWith("" + File.separatorChar)) {
                    directory = new File(parent, subdir + File.separatorChar);
                } else {
                    directory = new File(parent + File.separatorChar, subdir
                            + File.separatorChar);
                }
            }
        }

        // mkdirs returns false when creation fails; that becomes FileNotFoundException, so callers
        // never get back a path that doesn't exist.
        if (!directory.exists()) {
            boolean isDirectoryCreated = directory.mkdirs();
            if (!isDirectoryCreated) {
                throw new FileNotFoundException("Directory \"" + directory
                        + "\" could not be created");
            }
        }

        // Also catches a path that already exists as a regular file, which the block above skips
        // because exists() is true.
        if (!directory.exists() || !directory.isDirectory()) {
            throw new FileNotFoundException("Directory \"" + directory
                    + "\" does not exist");
        }

        return directory;
    }

    /**
     * Opens a stream for a URI. android.resource and file URIs, and all URIs below API 19, go
     * straight to openInputStream. On API 19 and later, URIs of the app's own provider authority
     * are opened through an asset file descriptor in 'rw' mode with the cancellation signal, and
     * any error there yields null instead of an exception. A signal that is already cancelled also
     * yields null.
     */
    private static InputStream openUriStream(Uri uri, CancellationSignal cancellationSignal)
            throws FileNotFoundException {
        ContentResolver contentResolver = getAppContext().getContentResolver();

        final String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            return contentResolver.openInputStream(uri);
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            return contentResolver.openInputStream(uri);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (uri.getAuthority().equals(getAppContext().getProviderAuthority())) {
                    try {
                        AssetFileDescriptor descriptor = contentResolver.openAssetFileDescriptor(uri, "rw", cancellationSignal);
                        return descriptor != null ? descriptor.createInputStream() : null;
                    } catch (Exception ex) {
                        return null;
                    }
                }
                if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                    return null;
                }
            }
            return contentResolver.openInputStream(uri);
        }
    }

    /**
     * Shorthand that keeps trailing zeros and appends the unit suffix.
     */
    public static String formatSize(long size, int decimals) {
        return formatSize(size, decimals, false, true);
    }

    /**
     * Divides by 1024 up to three times while the value stays above 1024, and picks Bytes, KB, MB
     * or GB. For example, 1536 with 1 decimal gives 1.5 KB, and 500 with 2 decimals gives 500
     * Bytes, because values below 1024 drop their decimals. A value of exactly 1024 enters neither
     * branch and stays in Bytes with the caller's decimals.
     */
    public static String formatSize(long size, int decimals,
                                    boolean trimTrailingZeros, boolean withSuffix) {
        float scaledSize = size;
        String suffix = "Bytes";
        if (scaledSize < 1024) {
            suffix = "Bytes";
            decimals = 0;
        } else if (scaledSize > 1024) {
            scaledSize = scaledSize / 1024;
            suffix = "KB";
            if (scaledSize > 1024) {
                scaledSize = scaledSize / 1024;
                suffix = "MB";
                if (scaledSize > 1024) {
                    scaledSize = scaledSize / 1024;
                    suffix = "GB";
                }
            }
        }

        if (!withSuffix) {
            suffix = "";
        } else {
            suffix = " " + suffix;
        }
        // With zero decimals the value is rounded to the nearest whole unit, e.g. 1638 bytes is
        // about 1.6 KB and prints as '2 KB'.
        if (decimals == 0) {
            return Math.round(scaledSize) + suffix;
        }
        return StringUtils.formatFloat(scaledSize, decimals, trimTrailingZeros)
                + suffix;
    }

    public static String getFileExtension(File file) {
        return getExtension(file.getName());
    }

    /**
     * Returns the first cookie whose name matches ignoring case, or null when none does.
     */
    public static HttpCookie findCookie(List<HttpCookie> cookies, String name) {
        HttpCookie result = null;
        for (HttpCookie cookie : cookies) {
            if (cookie.getName().equalsIgnoreCase(name)) {
                result = cookie;
                break;
            }
        }
        return result;
    }

    /**
     * Turns request Cookie headers into HttpCookie objects scoped to the host of the URL. Returns
     * null when headers are null or empty, and an empty list when there is no 'Cookie' key.
     */
    public static List<HttpCookie> parseCookies(URI url, boolean fixDomain,
                                                boolean ignoreHostname,
                                                Map<String, List<String>> headers) {
        List<HttpCookie> cookies = null;
        if (headers != null && headers.size() != 0) {

            List<String> cookieHeaders = headers.get("Cookie");

            int heapSize = 0;
            // A single header value holding several pairs, like 'a=1; b=2', is split on ';' into
            // one entry per pair. When there are several header values, each value is treated as
            // one pair.
            if (cookieHeaders != null && cookieHeaders.size() == 1) {
                String cookieHeader = cookieHeaders.get(0);
                if (!StringUtils.isNullOrEmpty(cookieHeader)) {
                    cookieHeaders = new ArrayList<String>();
                    Collections.addAll(cookieHeaders, cookieHeader.split(";"));
                }
                heapSize = cookieHeaders.size();
            }
            cookies = new ArrayList<HttpCookie>(heapSize);
            if (cookieHeaders != null) {
                for (String pair : cookieHeaders) {
                    HttpCookie cookie;
                    // Only the first '=' separates name and value, so 'tok=a=b' gives name 'tok'
                    // and value 'a=b'. Names are trimmed but values are not. A pair with no '=' or
                    // a leading '=' becomes a cookie whose name is the whole trimmed text and
                    // whose value is null.
                    int attrIdx = pair.indexOf('=');
                    if (attrIdx > 0) {
                        String key = pair.substring(0, attrIdx).trim();
                        String value = pair.substring(attrIdx + 1);
                        cookie = new HttpCookie(key, value);
                    } else {
                        String key = pair.trim();
                        cookie = new HttpCookie(key, null);
                    }
                    String domain = url.getHost();
                    if (domain != null) {
                        if (fixDomain) {
                            if (!ignoreHostname) {
                                int firstDotPos = domain.indexOf('.');
                                if (firstDotPos > 0) {

                                    domain = domain.substring(firstDotPos + 1);
                                }
                            }
                            cookie.setDomain(domain);
                        } else {
                            cookie.setDomain(domain);
                        }
                    }
                    // The URL path is attached only when fixDomain is off, so fixDomain cookies
                    // carry no path.
                    if (!fixDomain) {
                        cookie.setPath(url.getPath());
                    }
                    cookies.add(cookie);
                }
            }
        }
        return cookies;
    }

    /**
     * Derives a 512-bit key from the password and salt with 5000 iterations. The requested
     * algorithm is tried first, then PBKDF2WithHmacSHA512, then PBKDF2WithHmacSHA1, and the first
     * factory the platform provides is used. Returns null when no factory exists or the key spec
     * is rejected.
     */
    public static SecretKey deriveKey(String algorithm, String password,
                                      byte[] salt) {
        SecretKeyFactory factory = null;
        if (!StringUtils.isNullOrEmpty(algorithm)) {
            try {
                factory = SecretKeyFactory.getInstance(algorithm);
            } catch (NoSuchAlgorithmException ex) {
                // IGNORE
            }
        }
        if (factory == null) {
            try {
                factory = SecretKeyFactory
                        .getInstance("PBKDF2WithHmacSHA512");
            } catch (NoSuchAlgorithmException ex) {
                // IGNORE
            }
        }
        if (factory == null) {
            try {
                factory = SecretKeyFactory
                        .getInstance("PBKDF2WithHmacSHA1");
            } catch (NoSuchAlgorithmException ex) {
                // IGNORE
            }
        }
        SecretKey key = null;
        if (factory != null) {

            int keyLen = 512;
            int rounds = 5000;
            try {
                key = factory.generateSecret(new PBEKeySpec(password
                        .toCharArray(), salt, rounds, keyLen));
            } catch (InvalidKeySpecException ex) {
                // IGNORE
            }
        }
        return key;
    }

    /**
     * Posts the runnable to the main looper's queue and returns at once; it runs later even when
     * called from the main thread.
     */
    public static void runOnMainThread(Runnable r) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(r);
    }

    /**
     * Starts r on a new thread. With wait set, the caller blocks until the thread ends. An
     * interrupt while waiting is swallowed, and the method then returns before the thread has
     * finished.
     */
    public static void runInThread(Runnable r, boolean wait) {
        Thread t = new Thread(r);
        t.start();
        if (wait) {
            Stopwatch watch = new Stopwatch();
            watch.start();
            try {
                t.join();
            } catch (InterruptedException ex) {
                // IGNORE
            }
            watch.stop();

        }
    }

    /**
     * Compares the current thread with the thread that owns the main looper.
     */
    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * True only when every bit of flag is set in flags: flags 0b0110 with flag 0b0010 is true, and
     * with flag 0b1010 is false. A flag of 0 is always true.
     */
    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    /**
     * Reads into a buffer sized from the file length and decodes the bytes read as UTF-8. Returns
     * null for a null or missing file, an empty file, or any error while reading.
     */
    public static String readFileText(File file) {
        if (file != null && file.exists()) {
            FileInputStream f = null;
            try {
                byte[] buffer = new byte[(int) file.length()];
                f = new FileInputStream(file);
                int count = f.read(buffer);
                if (count > 0) {
                    return new String(buffer, 0, count, "UTF-8");
                }
                return null;
            } catch (Exception ex) {
                return null;
            } finally {
                if (f != null) {
                    try {
                        f.close();
                    } catch (IOException ign) {
                        // IGNORE
                    }
                }
            }
        }
        return null;
    }

    /**
     * Copies a File, a byte array, a String (as UTF-8), a content Uri or an InputStream to dest,
     * reporting progress and optionally a digest to an UploadJob. Returns false only when no input
     * stream could be obtained, which includes any other payload type. Otherwise it returns true
     * once the copy ends, even when it stopped because of cancellation. I/O errors during the copy
     * propagate after both streams are closed.
     */
    public static boolean copyToFile(File dest, Object payload,
                                     Cancellable cancellable, long jobId) throws IOException,
            NoSuchAlgorithmException {

        InputStream inputStream = null;
        long totalSize = 0;

        if (payload instanceof File) {
            inputStream = new FileInputStream((File) payload);
            totalSize = ((File) payload).length();
        } else if (payload instanceof byte[]) {
            byte[] data = (byte[]) payload;
            inputStream = new ByteArrayInputStream(data);
            totalSize = data.length;
        } else if (payload instanceof String) {
            byte[] data = ((String) payload).getBytes(Charsets.UTF_8);
            inputStream = new ByteArrayInputStream(data);
            totalSize = data.length;
        } else if (payload instanceof Uri) {

            // For a Uri, the total size comes from the SIZE column of a resolver query, which on
            // API 16 and later can be cancelled through the signal of a BaseJob. If the query is
            // refused or the column is unreadable, the size stays 0.
            Cursor cursor = null;
            CancellationSignal mCancellationSignal = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (cancellable instanceof BaseJob) {
                        mCancellationSignal = ((BaseJob) cancellable)
                                .getCancellationSignal();
                    }
                    cursor = getAppContext().getContentResolver().query(
                            (Uri) payload, null, null, null, null,
                            mCancellationSignal);
                } else {
                    cursor = getAppContext().getContentResolver().query(
                            (Uri) payload, null, null, null, null);
                }

                if (cursor != null && cursor.moveToFirst()) {
                    try {
                        totalSize = Long.parseLong(cursor.getString(cursor
                                .getColumnIndex(OpenableColumns.SIZE)));
                    } catch (Exception ex) {
                        // IGNORE
                        totalSize = 0;
                    }
                }
            } catch (UnsupportedOperationException uox) {
                totalSize = 0;
                if (cursor != null) {
                    cursor.close();
                }
            } catch (SecurityException ex) {
                totalSize = 0;
                if (cursor != null) {
                    cursor.close();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Failing to open the stream leaves inputStream null, so the method returns false
            // instead of throwing.
            try {
                inputStream = openUriStream((Uri) payload,
                        mCancellationSignal);

            } catch (FileNotFoundException fnf) {

            } catch (UnsupportedOperationException uox) {

            } catch (SecurityException ex) {

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (payload instanceof InputStream) {
            // A caller's stream has no known size, and this method closes it when the copy ends.
            inputStream = (InputStream) payload;
            totalSize = 0;
        }

        boolean ok = false;
        UploadJob job = null;
        // Progress and digest reporting need an UploadJob; other Cancellable types can only stop
        // the loop.
        if (cancellable instanceof UploadJob) {
            job = (UploadJob) cancellable;
        }
        if (inputStream != null) {
            long count = 0;
            int percent = 0;
            int lastPercent = -10;
            OutputStream output = null;
            try {

                // When the job's info is a FileDigestCalculator, output goes through a
                // TaggedOutputStream created with that calculator's algorithm; otherwise bytes go
                // straight to the file.
                if (job == null || job.getInfo() == null
                        || !(job.getInfo() instanceof FileDigestCalculator)) {
                    output = new FileOutputStream(dest);
                } else {
                    String algorithm = ((FileDigestCalculator) job.getInfo())
                            .getAlgorithm();
                    output = new TaggedOutputStream(
                            new FileOutputStream(dest), algorithm);
                }

                // read starts at the buffer length so the loop body runs at least once. The loop
                // ends at end of stream, or when the cancellable reports cancellation, which is
                // checked before each 32 KB read.
                byte[] bytes = new byte[32 * 1024];
                int read = bytes.length;

                while (read > 0
                        && ((cancellable == null || !cancellable.isCancelled()))) {

                    read = inputStream.read(bytes);
                    if (read > 0) {

                        output.write(bytes, 0, read);
                    }
                    // Status fires when the percentage has grown by at least 2 points and isn't
                    // 100. For a 1,000,000-byte source, the first 32,768-byte chunk gives 3%,
                    // which fires because lastPercent starts at -10, and the next chunk gives 6%,
                    // which fires again. With an unknown size, percent stays 0, so only the first
                    // chunk fires.
                    if (job != null) {
                        count += read;
                        if (totalSize > 0) {
                            percent = (int) (100 * count / totalSize);
                        }
                        if ((percent - lastPercent) >= 2 && percent != 100) {
                            ((UploadJob) cancellable).fireStatus(0, 0, 0, count,
                                    jobId);
                            lastPercent = percent;
                        }
                    }
                }
                if (totalSize > 0 && count == -1) {
                    if (job != null) {
                        job.cancel();
                    }
                }
                // The digest is stored as the job's payload only when the copy was not cancelled.
                if ((cancellable == null || !cancellable.isCancelled()) && job != null) {
                    if (output instanceof TaggedOutputStream) {
                        job.setPayload(((TaggedOutputStream) output)
                                .getDigest());
                    }
                }
                output.flush();
            } finally {
                // The file descriptor is synced to storage before closing. Failures in sync and
                // close are ignored, so the input stream still gets closed.
                if (output != null) {
                    try {
                        if (output instanceof TaggedOutputStream) {
                            ((TaggedOutputStream) output).getFileDescriptor().sync();
                        } else {
                            ((FileOutputStream) output).getFD().sync();
                        }
                    } catch (Throwable ignored) {
                    }
                    try {
                        output.close();
                    } catch (Throwable ignored) {
                    }
                }
                try {
                    inputStream.close();
                } catch (Throwable ignored) {
                }
            }
            ok = true;
        }
        return ok;
    }

    /**
     * True as soon as one regular file is found; empty subdirectories do not count. listFiles
     * returns null for an unreadable path, which counts as no files.
     */
    public static boolean hasFiles(File parentDirectory, boolean searchRecursive) {
        boolean hasFiles = false;
        File[] files = parentDirectory.listFiles();
        for (File f : files != null ? files : new File[0]) {
            if (f.isFile()) {
                hasFiles = true;
            } else if (f.isDirectory() && searchRecursive) {
                // The recursive result replaces the flag; because the loop breaks on the first
                // true, a false from a later subdirectory can't hide an earlier match.
                hasFiles = hasFiles(f, true);
            }
            if (hasFiles) {
                break;
            }
        }
        return hasFiles;
    }

    /**
     * Fire-and-forget form of runInThread; the caller does not wait.
     */
    public static void runInBackground(Runnable runnable) {
        runInThread(runnable, false);
    }

    /**
     * Splits a URL into a lower-cased host and a path without a query. Returns null when the host
     * or path is missing, or when the path doesn't start with '/'.
     */
    public static String[] splitHostAndPath(URI url) {
        if (url.getHost() != null && url.getPath() != null) {

            String[] result = new String[]{
                    StringUtils.toLower(url.getHost(), false), url.getPath()};

            int firstDotIndex = result[0].indexOf('.');
            if (firstDotIndex == -1) {

                if (url.getScheme().equalsIgnoreCase("file")) {
                    result[0] = "localhost";
                }
            } else {
                if (firstDotIndex == result[0].lastIndexOf('.')) {
                    result[0] = "." + result[0];
                }
            }
            if (result[1].startsWith("/")) {
                // Everything from the first '?' on is cut from the path, so '/a/b?x=1' becomes
                // '/a/b'.
                int queryIdx = result[1].indexOf('?');
                if (queryIdx != -1) {

                    result[1] = result[1].substring(0, queryIdx);
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Uses the system Resources, so no Context is needed.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * The larger of the two dimensions, whatever the orientation.
     */
    public static int getMaxScreenDimension() {
        return Math.max(getScreenHeight(), getScreenWidth());
    }

    /**
     * Any value outside 0 to 65535, such as -1 for an unset port, maps to 443.
     */
    public static int toHttpsPort(int p) {
        return p < 0 || p > 65535 ? 443 : p;
    }


    /**
     * Any value outside 0 to 65535, such as -1 for an unset port, maps to 80.
     */
    public static int toHttpPort(int p) {
        return p < 0 || p > 65535 ? 80 : p;
    }


    /**
     * Returns the index of the extension dot, or -1. The dot must not be the first or last
     * character, and no '/' or platform separator may follow it. For example, 'archive.tar.gz'
     * gives 11, while '.profile', 'name.' and 'dir.v2/file' give -1. With ignoreQueryString the
     * search ends at the first '?', so 'pic.jpg?v=1.2' gives 3.
     */
    private static int findExtensionIndex(String filename,
                                          boolean ignoreQueryString) {
        if (!StringUtils.isNullOrEmpty(filename)) {
            int qm;
            if (ignoreQueryString) {

                qm = filename.indexOf('?');
            } else {
                qm = -1;
            }
            int lastDotIndex;
            if (qm > 0) {
                lastDotIndex = filename.lastIndexOf('.', qm);
            } else {
                lastDotIndex = filename.lastIndexOf('.');
            }
            if (lastDotIndex > 0) {
                if (lastDotIndex >= 0 && lastDotIndex < filename.length() - 1) {
                    if (filename.lastIndexOf('/') > lastDotIndex) {
                        return -1;
                    }
                    if (filename.lastIndexOf(File.separatorChar) > lastDotIndex) {
                        return -1;
                    }
                    return lastDotIndex;
                }
            }
        }
        return -1;
    }

    /**
     * For names that may carry a query string, whose dots are then ignored.
     */
    public static int extensionDotIndex(String filename) {
        return findExtensionIndex(filename, true);
    }

    /**
     * Plain last-dot lookup that treats a query string as part of the name; getExtension and
     * getBaseName rely on it.
     */
    public static int lastDotIndex(String filename) {
        return findExtensionIndex(filename, false);
    }

    /**
     * Sums file lengths; subdirectories add their contents only when searchRecursive is set. Null,
     * non-directory or unreadable paths contribute 0.
     */
    public static long getDirectorySize(File parentDirectory,
                                        boolean searchRecursive) {
        long size = 0;
        if (parentDirectory != null && parentDirectory.isDirectory()) {
            File[] files = parentDirectory.listFiles();
            for (File f : files != null ? files : new File[0]) {
                if (f.isFile()) {
                    size += f.length();
                } else if (f.isDirectory() && searchRecursive) {
                    size += getDirectorySize(f, true);
                }
            }
        }
        return size;
    }

    /**
     * Appends the extension unless the name already ends with it (ignoring case), caps the result
     * at 255 characters and replaces disallowed characters. For example, ('My File?', 'txt') gives
     * 'My File_.txt'. Returns null for a null name.
     */
    public static String sanitizeFileName(String file, String extension) {
        if (file == null) {
            return null;
        }

        if (extension != null) {
            if (!extension.startsWith(".")) {
                extension = "." + extension;
            }
            if (!StringUtils.endsWithIgnoreCase(file, extension)) {
                file += extension;
            }
        }
        // Overlong names are cut while the extension from the last dot is kept, capped at 128
        // characters; a 300-character name ending in '.txt' keeps its first 251 characters plus
        // '.txt'. Without a dot, the first 255 characters are kept.
        if (file.length() > 255) {

            int lastDotIdx = file.lastIndexOf('.');
            if (lastDotIdx > 0) {
                String ext = file.substring(lastDotIdx);
                if (ext.length() >= 128) {
                    ext = ext.substring(0, 128);
                }
                file = file.substring(0, 255 - ext.length()) + ext;
            } else {
                file = file.substring(0, 255);
            }
        }

        StringBuilder strBuilder = new StringBuilder(file.length());
        for (int i = 0; i < file.length(); i++) {
            char c = file.charAt(i);
            boolean valid = false;
            if (c >= 'a' && c <= 'z') {
                valid = true;
            } else if (c >= 'A' && c <= 'Z') {
                valid = true;
            } else if (c >= '0' && c <= '9') {
                valid = true;
            } else if (c == '.') {
                valid = true;
            } else if (c == '_') {
                valid = true;
            } else if (c == '-') {
                valid = true;
            } else if (c == ' ') {
                valid = true;
            }
            // Only ASCII letters count here, so an accented letter such as 'é' becomes '_', while
            // characters listed in INVALID_FILENAME_CHARS are copied unchanged.
            if (valid) {
                strBuilder.append(c);
            } else {

                boolean replace = true;
                for (char invalidChar : FileUtils.INVALID_FILENAME_CHARS) {
                    if (invalidChar == c) {
                        replace = false;
                        strBuilder.append(c);
                        break;
                    }
                }
                if (replace) {
                    strBuilder.append('_');
                }
            }
        }
        return strBuilder.toString();
    }

    /**
     * The text after the extension dot: 'photo.jpeg' gives 'jpeg' and 'a.tar.gz' gives 'gz'.
     * Returns null when there is no extension.
     */
    public static String getExtension(String filename) {
        int dotIndex = lastDotIndex(filename);
        String extension = null;
        if (dotIndex > 0) {
            extension = filename.substring(dotIndex + 1);
        }
        return extension;
    }

    /**
     * All resolver access goes through the application singleton, so these helpers need no Context
     * argument.
     */
    private static BaseApplication getAppContext() {
        return BaseApplication.getInstance();
    }

    /**
     * The name without its last extension, so 'a.b.c' gives 'a.b'. A name without an extension,
     * including null, is returned unchanged.
     */
    public static String getBaseName(String filename) {
        int dotIndex = lastDotIndex(filename);
        if (dotIndex > 0) {
            return filename.substring(0, dotIndex);
        }
        return filename;
    }

    public static boolean isIpv4Address(String addr) {
        return Pattern
                .compile(
                        "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}"
                                + "([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$")
                .matcher(addr).matches();
    }

    /**
     * Accepts dot-separated labels of ASCII letters, digits and inner hyphens, so
     * 'my-host.example' matches and '-a.com' or 'a..b' do not. Label and total lengths are not
     * checked. Null or empty input gives false.
     */
    public static boolean isValidHostname(String host) {
        return !StringUtils.isNullOrEmpty(host)
                && Pattern
                .compile(
                        "^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*("
                                + "[A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$")
                .matcher(host).matches();
    }

    /**
     * Hashes the input's bytes in the platform default charset and appends each digest byte
     * through Integer.toHexString. Returns an empty string for null or empty input, or for an
     * algorithm the platform doesn't provide.
     */
    public static String digestHex(String input, String algorithm) {
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isNullOrEmpty(input)) {
            try {
                MessageDigest md = MessageDigest.getInstance(algorithm);
                md.update(input.getBytes());
                byte byteData[] = md.digest();
                for (int i = 0; i < byteData.length; i++) {
                    sb.append(Integer.toHexString(0xFF & byteData[i]));
                }
            } catch (Exception ex) {

            }
        }
        return sb.toString();
    }

    /**
     * SHA-512 form of digestHex.
     */
    public static String sha512Hex(String input) {
        return FileUtils
                .digestHex(input, "SHA-512");
    }

    public static String readUrlFromShortcut(String configuration) {
        int startIdx = 0;
        int searchStart = StringUtils.indexOfIgnoreCase(configuration,
                "[InternetShortcut]");
        if (searchStart >= 0) {
            startIdx = searchStart;
        }

        int urlStartIdx = StringUtils.indexOfIgnoreCase(configuration, "URL=",
                startIdx);
        if (urlStartIdx >= 0) {
            int urlEndIdx = configuration.indexOf('\n', urlStartIdx);
            String url;
            if (urlEndIdx > 0) {
                url = configuration.substring(urlStartIdx + "URL=".length(),
                        urlEndIdx);
            } else {
                url = configuration.substring(urlStartIdx + "URL=".length(),
                        configuration.length());
            }
            return url.trim();
        }
        return configuration;

    }

    /**
     * Builds an ACTION_VIEW intent for the shortcut's URL, or returns null for a null shortcut.
     */
    public static Intent createViewIntent(String shortcut) {
        Intent intent = null;
        if (shortcut != null) {
            String url = readUrlFromShortcut(shortcut);
            intent = new Intent(Intent.ACTION_VIEW);
            // URLs without a scheme are opened as http
            if (url.contains("://")) {
                intent.setData(Uri.parse(url));
            } else {
                intent.setData(Uri.parse("http://" + url));
            }
        }
        return intent;
    }

    // Removes the first label of a host name that has more than one dot.
    public static String stripFirstLabel(String host) {
        int startIdx = 0;
        int firstDotIdx = host.indexOf('.');
        if (firstDotIdx < host.lastIndexOf('.')) {
            startIdx = firstDotIdx + 1;
        }
        return startIdx > 0 ? host.substring(startIdx) : host;
    }

    // Keeps only the last two labels of a host name.
    public static String getSecondLevelDomain(String host) {
        // Each loop step moves startIdx past the next dot until the last dot is reached. For
        // 'a.b.example.com' it stops at 4 and returns 'example.com'. A host with one dot or none
        // is returned unchanged.
        int startIdx = 0;
        int dotIdx = host.indexOf('.');
        int lastDotIdx = host.lastIndexOf('.');
        for (; dotIdx < lastDotIdx; dotIdx = host.indexOf('.', startIdx)) {
            startIdx = dotIdx + 1;
        }
        return startIdx > 0 ? host.substring(startIdx) : host;
    }


}
