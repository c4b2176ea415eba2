package com.talrania.android.utils.download;

import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * A cached download whose metadata lives beside it in "<name>.cache". Dates are ms since the
 * epoch, and -1 or any value <= 0 means unknown.
 */
public class CacheFile extends File implements Serializable
{
	private boolean partial;

	private long modifiedDate;

	private long contentLength;

	private String eTag = null;

	private String contentType = null;

	private String contentEncoding = null;

	private boolean encrypted;

	private boolean decrypted;

	private long readLength;

	private long expiresDate;

	private long finishedDate = 0;

	/**
	 * Starts from the -1 "unknown" defaults, then overlays whatever the metadata file holds.
	 */
	public CacheFile(File cacheFile, String name)
	{
		this(cacheFile, name, -1, -1, null, null, -1);
		loadMetadata();
	}

	/**
	 * @param cacheFile		The parent directory.
	 * @param name			The local file name.
	 * @param modifiedDate	Last modified date of the file in millisecond since the epoch.
	 * @param expiresDate	Expiration date of the file in millisecond since the epoch.
	 * @param eTag			ETag of the file.
	 * @param contentType	Mimetype of the file.
	 * @param contentLength	Total content length of the file.
	 */
	public CacheFile(File cacheFile, String name,
						long modifiedDate,
						long expiresDate,
						String eTag,
						String contentType,
						long contentLength)
	{
		super(cacheFile, name);
		this.modifiedDate = modifiedDate;
		this.eTag = eTag;
		this.contentType = contentType;
		this.expiresDate = expiresDate;
		this.contentLength = contentLength;
		// Not partial, which also resets readLength to 0.
		this.setPartial(false);
		readLength = 0;
	}

	/**
	 * Return the meta data file for this cached content.
	 */
	public File getCacheFile()
	{
		// A sibling of the data file: "a/b.bin" keeps its metadata in "a/b.bin.cache".
		return new File(getParent(), getName() + ".cache");
	}

	/**
	 * Store the read length of this cache file.
	 *
	 * @param readLength The read length of this file
	 */
	public void setReadLength(long readLength)
	{
		this.readLength = readLength;
	}

	/**
	 * Store file metadata to a file with the name of this file plus the extension ".cache", in the parent directory.
	 */
	public void saveMetadata(CacheStore cacheController) throws IOException
	{
		Properties metaData = new Properties();
		// Only known values are written. Unset dates and lengths (<= 0) and null strings are left
		// out, so loading keeps its defaults.
		if (modifiedDate > 0)
		{
			metaData.put("modifiedDate", String.valueOf(modifiedDate));
		}

		if (this.expiresDate > 0)
		{
			metaData.put("expiresDate", String.valueOf(this.expiresDate));
		}

		if (this.finishedDate > 0)
		{
			metaData.put("finishedDate", String.valueOf(this.finishedDate));
		}

		if (eTag != null)
		{
			metaData.put("eTag", eTag);
		}

		if (contentType != null)
		{
			metaData.put("contentType", contentType);
		}

		if (getContentEncoding() != null)
		{
			metaData.put("contentEncoding", getContentEncoding());
		}

		// The total length goes under the key "partial" and is written only for partial files.
		// loadMetadata reads it back as contentLength.
		if (isPartial())
		{
			if (contentLength > 0)
			{
				metaData.put("partial", String.valueOf(contentLength));
			}

			if (readLength > 0)
			{
				metaData.put("read", String.valueOf(readLength));
			}
		}

		if (isEncrypted())
		{
			metaData.put("encrypted", String.valueOf(isEncrypted()));
		}

		if (isDecrypted())
		{
			metaData.put("decrypted", String.valueOf(isDecrypted()));
		}

		File metaDataFile = getCacheFile();
		// openOutput is called with append false, so an existing metadata file is replaced rather
		// than extended.
		if (metaData.size() > 0)
		{
			OutputStream out = cacheController.openOutput(metaDataFile, false);
			try
			{
				metaData.store(out, null);
			}
			finally
			{
				out.close();
			}
		}
		else
		{
			// Delete empty meta data file
			metaDataFile.delete();
		}
	}

	/**
	 * Set the etag of this file.
	 *
	 * @param eTag The etag of this file
	 */
	public void setETag(String eTag)
	{
		this.eTag = eTag;
	}

	/**
	 * Set the partial state of this file
	 *
	 * @param partial Whether this file is a partial downlaod
	 */
	protected void setPartial(boolean partial)
	{
		this.partial = partial;
		// Leaving the partial state drops the read length.
		if (!isPartial())
		{
			readLength = 0;
		}
	}

	/**
	 * @return Whether the download response matches this cache file.
	 */
	protected boolean matchesResponse(DownloadResponse response)
	{
		// A stored value that is unknown (modifiedDate <= 0, contentLength < 0) matches any
		// response value. In HttpResponse, getDownloadedBytes returns the modified date,
		// getEndTime the read length, getMimeType the ETag header and getErrorMessage the MIME
		// type.
		return ((this.modifiedDate <= 0 || this.modifiedDate == response.getDownloadedBytes())
				&& (this.contentLength < 0 || this.contentLength == response.getEndTime())
				&& StringUtils.equalsNullSafe(eTag, response.getMimeType())
				&& StringUtils.equalsNullSafe(contentType, response.getErrorMessage()));
	}

	protected void setFinishedDate(long finishedDate)
	{
		this.finishedDate = finishedDate;
	}

	protected void updateFromResponse(DownloadResponse response)
	{
		// Uses the same getter mapping as matchesResponse. An "identity" encoding is stored as
		// null.
		eTag = response.getMimeType();
		modifiedDate = response.getDownloadedBytes();
		contentType = response.getErrorMessage();
		contentLength = response.getEndTime();
		contentEncoding = response.getBody().get("Content-Encoding");
		if (contentEncoding != null && contentEncoding.equalsIgnoreCase("identity"))
		{
			contentEncoding = null;
		}
        List<String> fields = response.getHeaderValues();

		// A Cache-Control containing "no-cache" leaves the previous expiresDate in place.
		if (fields == null || !fields.contains("no-cache"))
		{
			expiresDate = response.getTotalBytes();
		}
	}

	/**
	 * Set the encrypted state of this file
	 *
	 * @param encrypted Whether this file is encrypted
	 */
	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	/**
	 * Load meta data of the file if stored in the parent folder as a properties file.
	 * @see CacheFile#saveMetadata(CacheStore)
	 */
	public boolean loadMetadata()
	{
		boolean result = false;
		File metaDataFile = getCacheFile();
		// Returns false when there is no metadata file or it cannot be read. A value that fails to
		// parse is skipped, and the rest still load.
		if (metaDataFile.isFile() && metaDataFile.exists())
		{
			Properties metaData = new Properties();
			try
			{
				FileInputStream in = new FileInputStream(metaDataFile);
				try
				{
					metaData.load(in);
				}
				finally
				{
					in.close();
				}
				result = true;

				String modifiedDate = metaData.getProperty("modifiedDate");
				if (modifiedDate != null)
				{
					try
					{
						this.modifiedDate = Long.parseLong(modifiedDate);

					}
					catch (NumberFormatException e)
					{
						// cannot set modifiedData
					}
				}

				String expiredDate = metaData.getProperty("expiresDate");
				if (expiredDate != null)
				{
					try
					{
						this.expiresDate = Long.parseLong(expiredDate);

					}
					catch (NumberFormatException e)
					{
						// cannot set expiredDate
					}
				}

				String finishedDate = metaData.getProperty("finishedDate");
				if (finishedDate != null)
				{
					try
					{
						this.finishedDate = Long.parseLong(finishedDate);

					}
					catch (NumberFormatException e)
					{
						// cannot set finishedDate
					}
				}

				String eTag = metaData.getProperty("eTag");
				if (eTag != null)
				{
					this.eTag = eTag;
				}

				String contentType = metaData.getProperty("contentType");
				if (contentType != null)
				{
					this.contentType = contentType;
				}

				String contentEncoding = metaData.getProperty("contentEncoding");
				if (contentEncoding != null)
				{
					this.contentEncoding = contentEncoding;
				}

				String contentLength = metaData.getProperty("partial");
				if (contentLength != null)
				{
					try
					{
						this.contentLength = Long.parseLong(contentLength);
						// "partial" holds the total length. The file is partial while it exists
						// and is shorter than that, e.g. 1000 stored against 400 on disk.
						this.partial = this.exists() && (this.contentLength > length());

						String readLength = metaData.getProperty("read");
						if (readLength != null)
						{
							this.readLength = Long.parseLong(readLength);
						}
					}
					catch (NumberFormatException e)
					{
						// cannot set partial size
					}
				}

				// "read" is parsed here whether or not "partial" was present.
				String readLength = metaData.getProperty("read");
				if (readLength != null)
				{
					try
					{
						this.readLength = Long.parseLong(readLength);
					}
					catch (NumberFormatException e)
					{
						// cannot set read size
					}
				}

				// This replaces the flag set above. A file is also partial when the total is
				// unknown (< 0) but some bytes were read. A missing data file is never partial.
				this.partial = this.exists() && ((this.contentLength > length()) || (this.contentLength < 0 && this.readLength > 0));

				String encrypted = metaData.getProperty("encrypted");
				if (encrypted != null)
				{
					setEncrypted(Boolean.parseBoolean(encrypted));
				}

				String decrypted = metaData.getProperty("decrypted");
				if (decrypted != null)
				{
					setDecrypted(Boolean.parseBoolean(decrypted));
				}
			}
			catch (IOException e)
			{
				result = false;
			}
		}

		return result;
	}

	/**
	 * Set the decrypted state of this file
	 *
	 * @param decrypted Whether this file is decrypted
	 */
	public void setDecrypted(boolean decrypted)
	{
		this.decrypted = decrypted;
	}

	/**
	 * @return The partial state of this file
	 */
	public boolean isPartial()
	{
		return partial;
	}

	public boolean updateModifiedDate(long modifiedDate)
	{
		boolean success = false;
		// Returns true only when the date actually changed.
		if (this.modifiedDate != modifiedDate)
		{
			this.modifiedDate = modifiedDate;
			success = true;
		}
		return success;
	}

	/**
	 * @return The total content length of this file, may be longer than the stored file size
	 */
	public long getContentLength()
	{
		return contentLength;
	}

	/**
	 * Store the expires date of this file
	 *
	 * @param expiresDate The expires date
	 */
	public void setExpiresDate(long expiresDate)
	{
		this.expiresDate = expiresDate;
	}

	/**
	 * Delete the file and its meta data file, if present.
	 */
	@Override
	public boolean delete()
	{
		// The metadata is removed first and its result is ignored, so only the data file's
		// deletion is reported.
		getCacheFile().delete();
		return super.delete();
	}

    /**
     * Return the last downloaded content size.
     * @return Last read downloaded size.
     */
	public long getReadLength()
	{
		return readLength;
	}

	/**
	 * @return Size of the stored file.
	 */
	protected long getFileLength()
	{
		return length();
	}

	/**
	 * @return Whether the file is encrypted
	 */
	public boolean isEncrypted()
	{
		return encrypted;
	}

	/**
	 * @return Whether the file is decrypted
	 */
	public boolean isDecrypted()
	{
		return decrypted;
	}

    /**
     * Content type of the file.
     * @return The MIME-Type
     */
	public String getContentType()
	{
		return contentType;
	}

    /**
     * Content encoding of the file.
     *
     * @return The content encoding
     */
    public String getContentEncoding()
    {
        return contentEncoding;
    }

    /**
     * Modified date of the file.
     * @return Modified date in ms since epoch.
     */
	public long getModifiedDate()
	{
		return this.modifiedDate;
	}

    /**
     * The eTag of the file.
     * @return Opaque eTag text.
     */
	public String getETag()
	{
		return eTag;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.File#lastModified()
	 */
	@Override
	public long lastModified()
	{
		// Prefers the stored server date. The filesystem time is used only when that date is
		// unknown (<= 0).
		return modifiedDate > 0 ? modifiedDate : super.lastModified();
	}

	/**
	 * @return The date of the files expiration in ms since epoch.
	 */
	public long getExpiresDate()
	{
		return expiresDate;
	}

	/**
	 * @return Whether the file is expired
	 */
	public boolean isExpired()
	{
		// An unknown expiry (<= 0) counts as expired.
		return expiresDate <= 0 || expiresDate < System.currentTimeMillis();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.File#renameTo(java.io.File)
	 */
	@Override
	public boolean renameTo(File newFile)
	{
		// The metadata moves to "<newName>.cache" first. Only the data file's rename result is
		// returned.
		getCacheFile().renameTo(new File(newFile.getParent(), newFile.getName() + ".cache"));
		return super.renameTo(newFile);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.File#setLastModified(long)
	 */
	@Override
	public boolean setLastModified(long time)
	{
		// The stored date is updated even when the filesystem refuses the change.
		this.modifiedDate = time;
		return super.setLastModified(time);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(500);
		sb.append(super.toString()).append('\n');

		if (isPartial())
		{
			sb.append("PARTIAL\n");
		}

		if (eTag != null)
		{
			sb.append("eTag: \"").append(eTag).append("\"\n");
		}

		if (modifiedDate > 0)
		{
			sb.append("modified: ").append(new Date(modifiedDate)).append(" (").append(modifiedDate).append(")\n");
		}

		if (contentType != null)
		{
			sb.append("content type: ").append(contentType).append('\n');
		}

        if (contentEncoding != null)
        {
            sb.append("content encoding: ").append(contentEncoding).append('\n');
        }

		if (contentLength > 0)
		{
			sb.append("content length: ").append(FileUtils.formatSize(contentLength, 2)).append(" (").append(
					contentLength).append(" bytes)\n");
		}

		if (readLength > 0)
		{
			sb.append("read length: ").append(FileUtils.formatSize(readLength, 2)).append(" (").append(readLength)
					.append(" bytes)\n");
		}

		if (expiresDate > 0)
		{
			sb.append("expires: ").append(new Date(expiresDate)).append(" (").append(expiresDate).append(")\n");
		}

		if (isEncrypted())
		{
			sb.append("ENCRYPTED\n");
		}

		if (isDecrypted())
		{
			sb.append("DECRYPTED\n");
		}

		// Drops the final newline. There is always one, since the first line ends with '\n'.
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}
}
