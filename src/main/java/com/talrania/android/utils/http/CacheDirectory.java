/*
 * Locates and creates the root folder of a file cache under the app's external files directory or
 * its private data directory, and hands it to FileCache through setCacheDir. resolveDirectory
 * builds every path from the current external flag plus the optional subDirectory, so the
 * constructor sets that flag before each resolve. Files are written through ParcelFileDescriptor
 * streams, and ensureDirectory creates folders on demand with an optional .nomedia marker.
 */
package com.talrania.android.utils.http;

import android.os.ParcelFileDescriptor;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.download.FileCache;
import com.talrania.android.utils.common.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CacheDirectory extends FileCache {

    private final String subDirectory;
    /**
     * Selects the base path in resolveDirectory; after construction it tells which storage was
     * tried last.
     */
    private boolean external;
    private boolean createNoMedia = true;

    public CacheDirectory(String cacheDirName, String subDirectory, boolean nomedia, int location) throws FileNotFoundException {
        super((File)null, nomedia);

        this.subDirectory = subDirectory;
        this.createNoMedia = nomedia;

        File cacheDir = null;
        //location 0 or 2: try the external storage
        if ( location == 0
             || location == 2) {
            external = true;
            final File externalDir = resolveDirectory(cacheDirName);
            if ( externalDir != null ) {
                try {
                    if ( externalDir.exists() || externalDir.mkdirs() ) {
                        setCacheDir(externalDir);
                    }
                    // Assigned even if mkdirs failed, so a folder that does not exist lets
                    // location 0 fall through to internal storage.
                    cacheDir = externalDir;
                }
                catch (RuntimeException ex) {
                }
            }
        }

        //location 0 or 1: use the internal storage if no external directory exists
        if ( (cacheDir == null || !cacheDir.exists())
             && (location == 0
                || location == 1)) {
            // Cleared before resolving so the path is built under dataDir.
            external = false;
            cacheDir = resolveDirectory(cacheDirName);
            if ( cacheDir != null ) {
                try {
                    if ( cacheDir.exists() || cacheDir.mkdirs() ) {
                        setCacheDir(cacheDir);
                    }
                }
                catch (RuntimeException ex) {
                }
            }
        }

        // Reached with no root for a location outside 0 to 2, or when no tried folder existed or
        // could be made, such as location 2 with no external storage.
        if ( getCacheDir() == null ) {
            throw new FileNotFoundException("Could not create cache directory [" + cacheDirName + "]");
        }
    }

    /**
     * Example: name images with subDirectory thumbs gives <external files dir>/images/thumbs/ or
     * <dataDir>/images/thumbs/; the result is null only when external storage has no files dir.
     */
    public File resolveDirectory(String cacheDirName) {
        File cacheDir = null;

        if ( !StringUtils.isNullOrEmpty(subDirectory) ) {
            cacheDirName += "/" + subDirectory;
        }

        if ( external ) {
            final File extDataPath = getApp().getExternalFilesDir(null);
            if ( extDataPath != null ) {
                cacheDir = new File(extDataPath, cacheDirName + "/");
            }
        }
        else {
            // Avoids a doubled slash when dataDir already ends in one.
            if ( getApp().getApplicationInfo().dataDir.endsWith("/") ) {
                cacheDir = new File(getApp().getApplicationInfo().dataDir + cacheDirName + "/");
            }
            else {
                cacheDir = new File(getApp().getApplicationInfo().dataDir + "/" + cacheDirName + "/");
            }
        }
        return cacheDir;
    }

    @Override
    public FileOutputStream openOutput(final File targetFile, final boolean append) {
        try {
            // Append keeps existing bytes, truncate empties the file; both create the file if it
            // is absent.
            int mode = (append ? ParcelFileDescriptor.MODE_APPEND : ParcelFileDescriptor.MODE_TRUNCATE)
                | ParcelFileDescriptor.MODE_CREATE
                | ParcelFileDescriptor.MODE_READ_WRITE;

            try {
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(targetFile, mode);
                return new ParcelFileDescriptor.AutoCloseOutputStream(fd);
            }
            catch (FileNotFoundException e) {
                //refine exception
                throw new FileNotFoundException((e.getMessage() == null ? e.toString() : e.getMessage()) + " [" + targetFile + "]");
            }
        }
        catch (Throwable e) {
            //rethrow unchanged, checked exceptions included
            throw rethrowUnchecked(e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site and the cast is erased, so the original
     * throwable, checked or not, is thrown as is; the return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * @return true in case the cache directory is stored external, else false
     */
    public boolean isExternal() {
        return external;
    }

    /**
     * Ensure the passed directory exists.
     * Creates a .nomedia file in it in case the .nomedia feature is enabled.
     *
     * @return true in case the directory exists.
     */
    public boolean ensureDirectory(final File directory) {
        if ( directory != null ) {
            if ( !directory.exists() ) {
                // The mkdirs result is ignored; the exists check below decides.
                directory.mkdirs();
            }
            if ( directory.exists() ) {
                if ( createNoMedia ) {
                    final File noMediaFile = new File(directory, ".nomedia");
                    if ( !noMediaFile.exists() ) {
                        try {
                            // A failure to create the marker is ignored; only the directory's
                            // existence sets the result.
                            noMediaFile.createNewFile();
                        }
                        catch (IOException e) {
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    public boolean hasSubDirectory() {
        return !StringUtils.isNullOrEmpty(subDirectory);
    }
    /**
     * Resolve and create a directory relative to the root.
     */
    public File createDirectory(String subDirectory) {
        // The field subDirectory is appended after this name, and the base follows the current
        // external flag.
        File directory = resolveDirectory(subDirectory);
        ensureDirectory(directory);
        return directory;
    }

    /**
     * Check and ensure the cache's root directory.
     * @return true in case the root directory exists
     */
    public boolean ensureRootDirectory() {
        // Re-creates the root if it was removed after construction.
        return ensureDirectory(getCacheDir());
    }

    /**
     * Overridable access to the application singleton that supplies storage paths.
     */
    public BaseApplication getApp() {
        return BaseApplication.getInstance();
    }
}
