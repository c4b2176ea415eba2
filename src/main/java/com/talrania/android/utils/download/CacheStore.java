package com.talrania.android.utils.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Storage for cache entries and their files. CacheFile.saveMetadata writes its metadata through
 * openOutput with append false, which replaces the file's contents.
 */
public interface CacheStore
{
	/**
	 * Return a cache entry for the given URL
	 *
	 * @param downloadUrl The url to load
	 * @return The cache entry for the url
	 */
	public CacheFile getEntry(URL downloadUrl);

	/**
	 * Return a cache entry for the given id
	 *
	 * @param id Load cache entry by Id
	 * @return The cache entry for the id
	 * @throws IOException
	 */
	public CacheFile loadEntry(String id) throws IOException;

	public CacheFile getEntryIfPresent(String cacheKey);

	public CacheFile createEntry(URL downloadUrl, String fileName) throws IOException;

	/**
	 * Open an output stream for the given file.
	 *
	 * @param file file to open
	 * @param append true if the file should be appended to
	 */
	public FileOutputStream openOutput(File file, boolean append) throws FileNotFoundException;

	public long getMaxSize();

}
