/*
 * Holds one HTTP download result and exposes it through the DownloadResponse methods. It is built
 * either from an okhttp Response by create or from a CacheFile already on disk. The methods map
 * onto response data as follows: getDownloadedBytes gives the modified date, getEndTime the total
 * length, getMimeType the ETag, getErrorMessage the MIME type, getTotalBytes the expiry,
 * getHeaderValues the Cache-Control values and getBody the headers. CacheFile.updateFromResponse
 * and matchesResponse read them this way. Lengths and expiry are filled from headers on first call
 * and then kept in fields.
 */
package com.talrania.android.utils.download;

import okhttp3.Response;
import okhttp3.Headers;
import okhttp3.MediaType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class HttpResponse implements DownloadResponse, Serializable
{
	private Object body = null;

	private int statusCode = HttpURLConnection.HTTP_OK;

	private Headers headers = null;

	private String mimeType = null;

	private long contentLength;

	private long age = 0;

	private long readLength;

	private long expiresDate;

	private final URL url;

	private final String cacheKey;

	private final long modifiedDate;

	public HttpResponse(URL url, String cacheKey, int statusCode, long contentLength,
			long modifiedDate, long expiresDate, String mimeType, Headers headers)
	{
		this.statusCode = statusCode;
		this.url = url;
		this.cacheKey = cacheKey;
		this.headers = headers;
		this.contentLength = contentLength;
		// -1 marks the total length as unknown, so getEndTime derives it from Content-Range or
		// Content-Length on first call.
		this.readLength = -1;
		this.modifiedDate = modifiedDate;
		parseMimeType(mimeType);
		this.expiresDate = expiresDate;
	}

	public HttpResponse(URL url, String cacheKey, CacheFile cacheFile)
	{
		this.body = cacheFile;
		this.url = url;
		this.cacheKey = cacheKey;

		this.statusCode = HttpURLConnection.HTTP_OK;

		contentLength = cacheFile.getContentLength();
		// A complete cached file with no stored length reports its size on disk. A partial one
		// keeps the stored value, which may be 0 or negative.
		if (contentLength <= 0  && !cacheFile.isPartial())
		{
			contentLength = cacheFile.length();
		}
		// The whole cached content counts as read, so getEndTime returns this value directly when
		// it is positive.
		readLength = contentLength;
		modifiedDate = cacheFile.getModifiedDate();
		age = 0;
		expiresDate = cacheFile.getExpiresDate();
		parseMimeType(cacheFile.getContentType());
	}

	public static HttpResponse create(String id, URL url, int status, Response body)
	{
		long contentLength = body.body().contentLength();
		MediaType mediaType = body.body().contentType();
		String mimeType = null;
		if (mediaType != null)
		{
			mimeType = mediaType.toString();
		}
		// Long.parseLong throws NumberFormatException on null as well as on bad text, so a missing
		// value, or one that is neither numeric nor an HTTP date, leaves -1.
		long modifiedDate = -1;
		String lastModified = body.header("Last-Modified");
		try
		{
			modifiedDate = Long.parseLong(lastModified);
		}
		catch (NumberFormatException e)
		{
			if (lastModified != null)
			{
				try
				{
					modifiedDate = parseHttpDate(lastModified);
				}
				catch (ParseException pe)
				{
					// No readable modified date.
				}
			}
		}
		long expiresDate = -1;
		try
		{
			// Only a numeric Expires value is kept here and an HTTP date leaves -1. getTotalBytes
			// later parses the header as a date when the stored value is not positive.
			expiresDate = Long.parseLong(body.header("Expires"));
		}
		catch (NumberFormatException e)
		{
			// No readable expires date.
		}
		return new HttpResponse(url, id, status, contentLength, modifiedDate, expiresDate,
								mimeType, body.headers());
	}

	/** Parses an HTTP date: GMT, with US day and month names. */
	private static long parseHttpDate(String value) throws ParseException
	{
		// A new formatter is built on each call, so no SimpleDateFormat instance, which is not
		// thread-safe, is shared between callers.
		DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return formatter.parse(value).getTime();
	}

	@Override
	public long getContentLength()
	{
		// Returns the age set by setAge, 0 unless set. The content length itself comes from
		// getStartTime.
		return age;
	}

	/**
	 * @param headerName	The HTTP header name
	 * @return 			The header value
	 */
	public String getHeader(String headerName)
	{
		return headers == null ? null : headers.get(headerName);
	}

	@Override
	public void setPriority(int priority)
	{
		// Overwrites the status code, which also changes isCached, isSuccessful and toString.
		this.statusCode = priority;
	}

	public void setAge(long age)
	{
		this.age = age;
	}

	public void setBody(Object body)
	{
		this.body = body;
	}

	@Override
	public Headers getBody()
	{
		return headers;
	}

	protected void parseMimeType(String mimeType)
	{
		if (mimeType != null)
		{
			// Drops parameters after the first semicolon, e.g. text/html; charset=utf-8 gives
			// text/html. Without a semicolon, a comma cuts the list to its first entry. A
			// separator at index 0 is not treated as one.
			int parmPos = mimeType.indexOf(';');
			if (parmPos > 0)
			{
				this.mimeType = mimeType.substring(0, parmPos);
			}
			else
			{
				parmPos = mimeType.indexOf(',');
				if (parmPos > 0)
				{
					this.mimeType = mimeType.substring(0, parmPos);
				}
				else
				{
					this.mimeType = mimeType;
				}
			}
		}
	}

	@Override
	public String getMimeType()
	{
		// Returns the ETag header value, or null without headers.
		return getHeader("ETag");
	}

	@Override
	public Object getTag()
	{
		return body;
	}

	@Override
	public String getEncoding()
	{
		// Byte-backed bodies are decoded as UTF-8. Any other non-null body is turned into text
		// with toString.
		if (body instanceof byte[] || body instanceof File || body instanceof InputStream)
		{
			byte[] bytes = getBodyBytes();
			if (bytes == null)
			{
				return null;
			}
			try
			{
				return new String(bytes, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				return new String(bytes);
			}
		}
		return body.toString();
	}

	public byte[] getBodyBytes()
	{
		byte[] buffer = null;
		if (body instanceof byte[])
		{
			buffer = (byte[])body;
		}
		else if (body instanceof File)
		{
			InputStream stream = null;
			try
			{
				stream = new FileInputStream((File)body);
				// The array is sized from the file length and filled by one read, then trimmed
				// when fewer bytes arrive. Any exception yields null.
				buffer = new byte[(int)((File)body).length()];
				int len = stream.read(buffer);
				if (len != buffer.length)
				{
					byte[] tmp = new byte[len];
					System.arraycopy(buffer, 0, tmp, 0, len);
					buffer = tmp;
				}
			}
			catch (Exception e)
			{
				buffer = null;
			}
			finally
			{
				if (stream != null)
				{
					try
					{
						stream.close();
					}
					catch (IOException e)
					{
						// cannot close stream
					}
				}
			}
		}
		else if (body instanceof InputStream)
		{
			InputStream stream = (InputStream)body;
			try
			{
				// Reads the stream to its end. The reset afterwards lets a later reader start
				// again from its mark; a stream that cannot reset is left where it is.
				buffer = com.google.common.io.ByteStreams.toByteArray(stream);
			}
			catch (Exception e)
			{
				buffer = null;
			}
			finally
			{
				try
				{
					stream.reset();
				}
				catch (IOException e)
				{
					// could not reset the stream
				}
			}
		}
		return buffer;
	}

	@Override
	public InputStream getStream()
	{
		InputStream stream = null;
		// Each call opens a new stream, and the caller closes what is returned. An InputStream
		// body or any other type gives null.
		if (body instanceof byte[])
		{
			stream = new ByteArrayInputStream((byte[])body);
		}
		else if (body instanceof File)
		{
			try
			{
				stream = new FileInputStream((File)body);
			}
			catch (FileNotFoundException e)
			{
				// no stream present
			}
		}
		return stream;
	}

	@Override
	public int getStatusCode()
	{
		return statusCode;
	}

	@Override
	public long getStartTime()
	{
		// A non-positive length is filled once from Content-Length. An unreadable header keeps the
		// old value.
		if (contentLength <= 0)
		{
			String length = getHeader("Content-Length");
			if (length != null)
			{
				try
				{
					contentLength = Long.parseLong(length);
				}
				catch (NumberFormatException e)
				{
					// no valid length present.
				}
			}
		}
		return contentLength;
	}

	@Override
	public long getEndTime()
	{
		if (readLength <= 0)
		{
			String rangeString = getHeader("Content-Range");
			if (rangeString != null)
			{
				// Takes the total after the last slash, e.g. bytes 0-499/1234 gives 1234. An
				// unknown total such as * fails to parse and falls through to the Content-Length
				// value.
				int endPos = rangeString.lastIndexOf('/');
				if (endPos > 0 && endPos + 1 < rangeString.length())
				{
					try
					{
						readLength = Long.parseLong(rangeString.substring(endPos + 1));
						return readLength;
					}
					catch (NumberFormatException e)
					{
						// no readLength present, we read all.
					}
				}
			}
			readLength = getStartTime(); // no response range, we have read all
		}
		return readLength;
	}

	@Override
	public String getErrorMessage()
	{
		if (mimeType == null)
		{
			parseMimeType(getHeader("Content-Type"));
		}
		return mimeType;
	}

	@Override
	public List<String> getHeaderValues()
	{
		return headers == null ? null : headers.values("Cache-Control");
	}

	@Override
	public boolean isCached()
	{
		// Any 2xx status counts, e.g. 206 for a partial body.
		return statusCode / 100 == 2;
	}

	@Override
	public boolean isSuccessful()
	{
		// True only for 304.
		return statusCode == HttpURLConnection.HTTP_NOT_MODIFIED;
	}

	@Override
	public URL getUrl()
	{
		return url;
	}

	@Override
	public long getDownloadedBytes()
	{
		return modifiedDate;
	}

	@Override
	public long getTotalBytes()
	{
		if (expiresDate > 0)
		{
			return expiresDate;
		}

		List<String> fields = getHeaderValues();
		if (fields != null)
		{
			for (String field : fields)
			{
				// e.g. max-age=60 gives now plus 60000 ms. The first readable directive wins, and
				// the result is stored so later calls return the same instant.
				if (field.startsWith("max-age") || field.startsWith("s-maxage"))
				{
					int pos = field.indexOf('=');
					if (pos > 0 && pos + 1 < field.length())
					{
						try
						{
							expiresDate = System.currentTimeMillis()
									+ Integer.parseInt(field.substring(pos + 1)) * 1000L;
							return expiresDate;
						}
						catch (NumberFormatException e)
						{
							// no readable expiration date.
						}
					}
				}
			}
		}

		String expires = getHeader("Expires");
		// An Expires of 0 is skipped. An unreadable date keeps the stored non-positive value.
		if (expires != null && !expires.equals("0"))
		{
			try
			{
				expiresDate = parseHttpDate(expires);
			}
			catch (ParseException e)
			{
				// no readable expiration date
			}
		}
		return expiresDate;
	}

	@Override
	public String getFileName()
	{
		// Returns Content-Encoding, else Transfer-Encoding. identity maps to null, so only an
		// actual encoding is reported.
		String fileName = getHeader("Content-Encoding");
		if (fileName == null)
		{
			fileName = getHeader("Transfer-Encoding");
		}
		if (fileName != null && fileName.equalsIgnoreCase("identity"))
		{
			fileName = null;
		}
		return fileName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "Faba5HttpResponse " + statusCode + " " + cacheKey + " " + url + ":\n" + headers;
	}
}
