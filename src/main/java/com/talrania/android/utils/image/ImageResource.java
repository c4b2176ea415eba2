package com.talrania.android.utils.image;

import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.download.CacheFile;
import com.talrania.android.utils.download.DownloadResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;

/**
 * Holds a single image from some source that can be cached
 */
public class ImageResource implements ImageMarker, Serializable {

	protected URL url = null;
	protected byte[] data = null;
	protected CacheFile file = null;
	protected String name = null;
	protected MimeType objectInfo = null;
	protected String label = null;
	protected boolean cacheable = true;

	/**
	 * create image with either file cache or data and additional meta data
	 * 
	 * @param data
	 * @param url
	 * @param name
	 * @param label
	 *            string holdings the eTag, hash or md5
	 * @param objectInfo
	 */
	public ImageResource(byte[] data, String name, String label, MimeType objectInfo, URL url) {
		super();
		this.data = data;
		this.name = name;
		this.label = label;
		this.objectInfo = objectInfo;
		this.url = url;
	}

	/**
	 * create image from a download response holding either the data or a cache file
	 * 
	 * @param response
	 */
	public ImageResource(DownloadResponse response) {
		super();
		// The tag decides where the content lives: a byte array fills data, a CacheFile fills
		// file, and any other tag, null included, is rejected.
		if (response.getTag() instanceof byte[]) {
			this.data = (byte[]) response.getTag();
		} else if (response.getTag() instanceof CacheFile) {
			this.file = (CacheFile) response.getTag();
		} else {
			throw new IllegalArgumentException("No image content");
		}
		label = response.getMimeType();
		url = response.getUrl();
		// do not cache not cacheable files
		cacheable = !response.isSuccessful();
		if (url.getFile() != null) {
			// try to get an ObjectInfo from the file type
			String extension = FileUtils.getExtension(url.getFile());
			// The type from the URL's extension wins; the response is consulted below only while
			// objectInfo is still null.
			if (extension != null) {
				objectInfo = MimeType.fromExtension(extension);
			}
		}
		if (objectInfo == null) {
			// get an ObjectInfo from the mime type
			String mimeType = response.getErrorMessage();
			if (mimeType != null) {
				objectInfo = MimeType.parse(mimeType);
			}
		}
	}

	/**
	 * create image with a file cache and additional meta data
	 * 
	 * @param name
	 * @param file
	 * @param url
	 * @param cacheable
	 */
	public ImageResource(String name, CacheFile file, URL url, boolean cacheable) {
		super();
		this.name = name;
		this.file = file;
		this.url = url;
		this.cacheable = cacheable;
		// This constructor accepts a null url and then relies on the file's content type alone.
		if (url != null && url.getFile() != null) {
			// try to get an ObjectInfo from the file type
			String extension = FileUtils.getExtension(url.getFile());
			if (extension != null) {
				objectInfo = MimeType.fromExtension(extension);
			}
		}
		if (file != null) {
			if (objectInfo == null && file.getContentType() != null) {
				objectInfo = MimeType.parse(file.getContentType());
			}
			// get the label from the file's eTag
			label = file.getETag();
		}
	}

	/** @return the image url */
	public URL getUrl() {
		return url;
	}

	/**
	 * @return the file holding the image or null if the data is used
	 */
	public CacheFile getFile() {
		return file;
	}

	/** @return the image data or null */
	public byte[] getData() {
		if (data != null) {
			return data;
		} else if (file != null) {
			byte[] result = null;
			FileInputStream is = null;
			try {
				// Every call reads the whole file again, because nothing is kept in data; a read
				// failure gives null rather than an exception.
				result = new byte[(int) file.length()];
				is = new FileInputStream(file);
				is.read(result);
			} catch (IOException ignore) {
				result = null;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException ignore) {
					}
				}
			}
			return result;
		}
		return null;
	}

	/** @return the number of bytes in the image or -1 */
	public int getSize() {
		if (data != null) {
			return data.length;
		} else if (file != null) {
			// Reports -1 when the resource holds neither data nor a file.
			return (int) file.length();
		}
		return -1;
	}

	/**
	 * A label for this image e.g. a thumbnail, a size indication or an eTag
	 * 
	 * @return label for this image.
	 */
	public String getLabel() {
		return label;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof ImageResource) {
			ImageResource i = (ImageResource) obj;
			// Only the url is compared, so two resources with different content but the same url
			// are equal.
			return url == null ? i.url == null : url.equals(i.url);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return url != null ? url.hashCode() : 0;
	}

	@Override
	public String toString() {
		// getSize() here only asks for the length, so printing never reads the file.
		return new StringBuilder().append(this.getClass().getSimpleName()).append(" ").append(url)
				.append(label != null ? " [" + label + "] " : " ").append(objectInfo)
				.append(name != null ? " " + name : "").append(" (").append(getSize()).append(" bytes)").toString();
	}

}
