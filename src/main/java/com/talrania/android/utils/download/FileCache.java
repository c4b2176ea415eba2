/*
 * Maps URLs to files inside one cache directory. Each file is named by the URL's hash code plus,
 * when file names are enabled, an extension taken from the URL path or from a MIME type.
 * buildCacheFileName derives the name, loadEntry turns a name into a CacheFile, createEntry and
 * findCachedFile combine the two, and getEntry searches for an existing entry with several
 * fallbacks. The directory, useFileNames, ignoreQueryStrings and urlFilters settings shape every
 * one of these paths, so changing them after entries exist changes which names lookups produce.
 */
package com.talrania.android.utils.download;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.image.MimeType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FileCache implements CacheStore {

    private File cacheDir = null;
    private boolean ignoreQueryStrings = false;
    private boolean useFileNames;
    /**
     * Holds case-insensitive URL prefixes; a URL starting with any of them keeps its bare hash
     * name even when file names are on. The list stays null until the first addUrlFilter call.
     */
    private List<String> urlFilters = null;

    public FileCache() throws FileNotFoundException {
        this(false);
    }

    public FileCache(final File cacheDir, final boolean useFileNames) {
        this(cacheDir, useFileNames, false);
    }

    public FileCache(final File dir, final boolean useFileNames, final boolean ignoreQueryStrings) {
        this.setCacheDir(dir);
        this.setUseFileNames(useFileNames);
        this.setIgnoreQueryStrings(ignoreQueryStrings);
    }

    public FileCache(final String name, final boolean useFileNames) throws FileNotFoundException {
        this(name, useFileNames, false);
    }

    public FileCache(final String folder, final boolean useFileNames, final boolean ignoreQueryStrings) throws FileNotFoundException {
        this.setCacheDir(FileUtils.createTempDirectory(folder));
        this.setUseFileNames(useFileNames);
        this.setIgnoreQueryStrings(ignoreQueryStrings);
    }

    public FileCache(final boolean useFileNames) throws FileNotFoundException {
        this((String) null, useFileNames);
    }

    private BaseApplication getAppContext() {
        return BaseApplication.getInstance();
    }

    /**
     * Returns null when query strings are ignored and the URL has a query. Otherwise the name is
     * String.valueOf(url.hashCode()), plus an extension when file names are on and no filter
     * matches.
     */
    private String buildCacheFileName(final URL url, final String mimeType) {
        String fileName = null;
        if (!this.isIgnoreQueryStrings() || StringUtils.isNullOrEmpty(url.getQuery())) {
            fileName = String.valueOf(url.hashCode());
            if (this.isUseFileNames()) {
                boolean filter = false;
                if (this.urlFilters != null && !this.urlFilters.isEmpty()) {
                    final String urlString = url.toString();
                    for (final String filterString : this.urlFilters) {
                        if (StringUtils.startsWithIgnoreCase(urlString, filterString)) {
                            filter = true;
                            break;
                        }
                    }
                }
                if (!filter) {
                    final String file = url.getFile();
                    final int qIdx = file.indexOf('?');

                    // Both searches stop before the '?', so a dot in the query is never taken as
                    // an extension. Example: "/a/pic.png?x=1" has '?' at 10, its last dot at 6 and
                    // its last slash at 2, which gives ".png".
                    final int lastPoint = qIdx > 0 ? file.lastIndexOf('.', qIdx) : file.lastIndexOf('.');
                    final int lastSlash = qIdx > 0 ? file.lastIndexOf('/', qIdx) : file.lastIndexOf('/');
                    // The dot must follow the last slash and must not be the final character. So
                    // "/v1.2/data" (dot at 3, slash at 5) and "/file." fall back to the MIME type.
                    if ((lastPoint > 0) && (lastPoint < file.length() - 1) && (lastSlash < lastPoint)) {
                        // add the file extension of the url path
                        fileName += qIdx > 0 ? file.substring(lastPoint, qIdx) : file.substring(lastPoint);
                    } else if (mimeType != null) {
                        // compute file name from mime type
                        final MimeType mt = MimeType.parse(mimeType);
                        if (mt != null && mt.getExtension() != null) {
                            fileName += "." + mt.getExtension();
                        }
                    }
                }
            }
        }
        return fileName;
    }

    @Override
    public CacheFile getEntry(URL url) {
        try {
            // skip cache test if ignore query strings and a query part exists
            if (this.isIgnoreQueryStrings() && !StringUtils.isNullOrEmpty(url.getQuery())) {
                return null;
            }

            // removes the orderBy parameters from the url
            try {
                // Makes URLs that differ only in orderBy share one hash. "?a=1&orderBy=x" becomes
                // "?a=1", and "?a=1&orderBy=x&page=2" becomes "?a=1&page=2". An orderBy that
                // directly follows '?' is left in place.
                String uri = url.toString();
                if (!StringUtils.isNullOrEmpty(uri) && uri.contains("&orderBy=")) {
                    String beforePage = uri.replaceFirst("&orderBy=[^&]*$", "");
                    String beforeOrder = beforePage.contains("&orderBy=") ? beforePage.replaceFirst("&orderBy=[^&]*&", "&") : beforePage;
                    url = new URL(beforeOrder);
                }
            } catch (NullPointerException e) {
            }

            // Only an already existing file ends the lookup at this first, MIME-less name.
            CacheFile result = this.findCachedFile(url);
            if (result != null && result.exists()) {
                // file cache name matched
                return result;
            }
            // With file names off, this rebuilds the same hash ".tmp" entry and returns it whether
            // or not it exists.
            if (!this.isUseFileNames()) {
                // don't use filename based cache entries but only use file with hash code
                result = this.loadEntry(String.valueOf(url.hashCode()));
            } else {
                final String path = url.getFile();
                final int idx = FileUtils.extensionDotIndex(path);
                if (idx > 0) {
                    // there is a file name given
                    result = this.loadEntry(String.valueOf(url.hashCode()) + path.substring(idx));
                } else if (url.getPath().contains("/image/")) {
                    // check for known image types
                    result = loadEntry(String.valueOf(url.hashCode()) + ".jpg");
                    // Image paths probe .jpg, .png, .gif, the bare hash (which becomes .tmp) and
                    // .bmp, in that order. If none exists, the .bmp entry is returned.
                    if (result != null && result.exists()) {
                        return result;
                    }
                    result = loadEntry(String.valueOf(url.hashCode()) + ".png");
                    if (result != null && result.exists()) {
                        return result;
                    }
                    result = loadEntry(String.valueOf(url.hashCode()) + ".gif");
                    if (result != null && result.exists()) {
                        return result;
                    }
                    result = loadEntry(String.valueOf(url.hashCode()) + "");
                    if (result != null && result.exists()) {
                        return result;
                    }
                    result = loadEntry(String.valueOf(url.hashCode()) + ".bmp");
                    if (result != null && result.exists()) {
                        return result;
                    }
                } else {
                    if (url.getPath().contains("/overview/")) {
                        final String fileName = this.getAppContext().getFeedbackEmail();
                        if (fileName != null) {
                            return this.createEntry(url, fileName);
                        }
                    }
                    // return the first file whose name starts with the matching hash code
                    if (this.getCacheDir() == null) {
                        // no cache dir specified
                        return null;
                    }
                    // The prefix includes the dot, so the hash's .tmp file matches too. File.list
                    // guarantees no order, so with several matches any one may be returned.
                    final String prefix = String.valueOf(url.hashCode()) + ".";
                    final String[] files = this.getCacheDir().list(new FilenameFilter() {

                        @Override
                        public boolean accept(final File dir, final String filename) {
                            return filename.startsWith(prefix) && !filename.endsWith(".cache");
                        }
                    });
                    if (files != null && files.length > 0) {
                        return this.loadEntry(files[0]);
                    }
                    return null;
                }
            }
            return result;
        } catch (final IOException ignored) {
            // ignore
        }
        return null;
    }

    @Override
    public CacheFile createEntry(URL url, String mimeType) throws IOException {
        // Returns null for an ignored query URL and throws IOException when no directory is set.
        return loadEntry(buildCacheFileName(url, mimeType));
    }

    @Override
    public FileOutputStream openOutput(File file, boolean append) throws FileNotFoundException {
        // With append true, writing continues at the end of an existing file; with false, the file
        // is truncated.
        return new FileOutputStream(file, append);
    }

    public void setUseFileNames(boolean useFileNames) {
        this.useFileNames = useFileNames;
    }

    public CacheFile findCachedFile(final URL url) {
        return this.findCachedFile(url, null);
    }

    /**
     * Swallows the missing-directory IOException and returns null; it does not check whether the
     * file exists.
     */
    public CacheFile findCachedFile(URL url, String mimeType) {
        try {
            return loadEntry(buildCacheFileName(url, mimeType));
        } catch (final IOException ignored) {
            // ignore
        }
        return null;
    }

    protected void setCacheDir(final File dir) {
        this.cacheDir = dir;
    }

    public void setIgnoreQueryStrings(final boolean ignoreQueryStrings) {
        this.ignoreQueryStrings = ignoreQueryStrings;
    }

    @Override
    public CacheFile loadEntry(String relativePath) throws IOException {
        if (relativePath == null) {
            return null;
        } else if (this.getCacheDir() == null) {
            throw new IOException("No cache directory defined");
        }
        CacheFile result;
        if (!this.isUseFileNames()) {
            // use hash codes only
            result = new CacheFile(this.getCacheDir(), relativePath + ".tmp");
        } else if (FileUtils.lastDotIndex(relativePath) < 0) {
            // no file extension given, add the temporary one
            result = new CacheFile(this.getCacheDir(), relativePath + ".tmp");
        } else {
            // default case
            result = new CacheFile(this.getCacheDir(), relativePath);
        }
        return result;
    }

    @Override
    public CacheFile getEntryIfPresent(final String relativePath) {
        try {
            return this.loadEntry(relativePath);
        } catch (final IOException e) {
            return null;
        }
    }

    @Override
    public long getMaxSize() {
        // Throws NullPointerException when no cache directory is set.
        return ViewUtils.getAvailableBytes(this.getCacheDir().getAbsolutePath());
    }

    public boolean addUrlFilter(final String filterString) {
        if (this.urlFilters == null) {
            this.urlFilters = new ArrayList<>(20);
        }
        // Returns false for a prefix that is already present, so each prefix is stored only once.
        return !this.urlFilters.contains(filterString) && this.urlFilters.add(filterString);
    }

    public boolean isUseFileNames() {
        return this.useFileNames;
    }

    public boolean isIgnoreQueryStrings() {
        return this.ignoreQueryStrings;
    }

    public File getCacheDir() {
        return this.cacheDir;
    }

}
