/*
 * Carries an HTTP status code, request URL, elapsed time, optional DownloadResponse and optional
 * ResourceBundle as an unchecked exception. The constructors funnel into two base constructors:
 * one takes a cause and falls back to the cause's toString for the message, and the other takes a
 * response. getMessage builds a technical text from elapsed time, status and cause. When a bundle
 * is set, getLocalizedMessage replaces that with a bundle text chosen by status group.
 * findHttpException digs an instance out of a wrapped cause chain, and the is... predicates
 * classify the status code.
 */
package com.talrania.android.utils.download;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class HttpException extends RuntimeException
{
	private final int statusCode;

	private URL url = null;

	private long elapsedMs = 0;

	private ResourceBundle resourceBundle = null;

    private DownloadResponse response = null;

	public HttpException(int statusCode, URL url)
	{
		this(statusCode, url, null, 0, (ResourceBundle)null);
	}

	public HttpException(int statusCode, URL url, String message)
	{
		this(statusCode, url, message, 0, (ResourceBundle)null);
	}

	public HttpException(int statusCode, URL url, String message, long elapsedMs, Throwable e,
			ResourceBundle resourceBundle)
	{
		// Without a message, the cause's toString becomes the message. With neither, the message
		// stays null and getMessage shows only timing and status.
		super((message != null) ? message : (e != null) ? e.toString() : null, e);
		this.statusCode = statusCode;
		this.url = url;
		this.elapsedMs = elapsedMs;
		this.resourceBundle = resourceBundle;
	}

	public HttpException(int statusCode, URL url, String message, long elapsedMs)
	{
		this(statusCode, url, message, elapsedMs, (ResourceBundle)null);
	}

	public HttpException(int statusCode, URL url, String message, long elapsedMs, ResourceBundle resourceBundle)
	{
		// Passing null here resolves to the constructor taking a DownloadResponse, so no cause is
		// recorded on this path.
		this(statusCode, url, null, message, elapsedMs, resourceBundle);
	}

	public HttpException(int statusCode, URL url, DownloadResponse response, String message,
						 long elapsedMs, ResourceBundle resourceBundle)
	{
		super(message);
		this.statusCode = statusCode;
		this.url = url;
		this.elapsedMs = elapsedMs;
		this.resourceBundle = resourceBundle;
		this.response = response;
	}

	public HttpException(int statusCode, URL url, DownloadResponse response, ResourceBundle resourceBundle)
	{
		// Delegates through the message constructors with a null message. The response is set
		// afterwards because that chain leaves it null.
		this(statusCode, url, null, 0, resourceBundle);
		this.response = response;
	}

	public HttpException(int statusCode, URL url, Throwable e)
	{
		this(statusCode, url, null, 0, e, null);
	}

	public HttpException(int statusCode, URL url, ResourceBundle resourceBundle)
	{
		this(statusCode, url, null, 0, resourceBundle);
	}

	public HttpException(String message, Throwable e, ResourceBundle resourceBundle)
	{
		// Status defaults to 500 and the URL to null, so getLocalizedMessage uses the word Server
		// as host.
		this(500, null, message, 0, e, resourceBundle);
	}

	public static HttpException findHttpException(Throwable throwable)
	{
		HttpException ex = null;
		Throwable current = throwable;
		// Walks getCause links outward from the given throwable and stops at the first
		// HttpException. A chain with none, or a null argument, yields null.
		while (current != null)
		{
			if (current instanceof HttpException)
			{
				ex = (HttpException)current;
				break;
			}
			current = current.getCause();
		}
		return ex;
	}

    public DownloadResponse getResponse()
    {
        return response;
    }

    public String getHeader(String header)
    {
        // Returns null when there is no response, no headers, no such header or an empty value, so
        // callers only ever see non-empty text.
        return getResponse() == null || getResponse().getBody() == null|| getResponse().getBody().get(header) == null || getResponse().getBody().get(header).isEmpty() ? null : getResponse().getBody().get(header);
    }

	public URL getUrl()
	{
		return url;
	}

	public long getElapsedMs()
	{
		return elapsedMs;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public boolean isRequestTimeout()
	{
		return statusCode == 408;
	}

	public boolean isNotFound()
	{
		return statusCode == 404;
	}

	public boolean isBadRequest()
	{
		return statusCode == 400;
	}

    public boolean isForbidden()
    {
        return statusCode == 403;
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Throwable#getLocalizedMessage()
	 */
	@Override
	public String getLocalizedMessage()
	{
		String msg = null;
		// Without a bundle, the technical getMessage text is returned. With one, the status code
		// picks a bundle key, and most patterns get the host as argument {0}.
		if (resourceBundle == null)
		{
			msg = getMessage();
		}
		else
		{
			// The URL's host fills the pattern. A null URL uses the word Server instead.
			String host = getUrl() != null ? getUrl().getHost() : "Server";
			switch (getStatusCode())
			{
				case HttpURLConnection.HTTP_BAD_REQUEST:
				case HttpURLConnection.HTTP_BAD_METHOD:
				case HttpURLConnection.HTTP_CONFLICT:
					msg = resourceBundle.getString("faba5.net.servlets.exception.server_conflict");
					if (msg != null)
					{
						msg = MessageFormat.format(msg, host);
					}
					else
					{
						msg = host + " could not process the client"
								+ "request";
					}
					break;

				case HttpURLConnection.HTTP_NOT_FOUND:
				case HttpURLConnection.HTTP_UNAVAILABLE:
					msg = resourceBundle.getString("faba5.net.servlets.exception.server_not_found");
					if (msg != null)
					{
						msg = MessageFormat.format(msg, host);
					}
					else
					{
						msg = host + " was not found";
					}
					break;

				// Credential failures 401, 403 and 407 share one text and, unlike the other
				// groups, are not formatted with the host.
				case HttpURLConnection.HTTP_UNAUTHORIZED:
				case HttpURLConnection.HTTP_FORBIDDEN:
				case HttpURLConnection.HTTP_PROXY_AUTH:
					msg = resourceBundle.getString("faba5.net.servlets.exception.username_password_wrong");
					if (msg == null)
					{
						msg = "Username / Password invalid";
					}
					break;

				case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
					msg = resourceBundle.getString("faba5.net.servlets.exception.server_timeout");
					if (msg != null)
					{
						msg = MessageFormat.format(msg, host);
					}
					else
					{
						msg = host + " did not answer in time";
					}
					break;

				// Every status not listed above gets the generic connection text. This includes
				// 5xx codes other than 503, and codes 1001 and 1003.
				default:
					msg = resourceBundle.getString("faba5.net.servlets.exception.server_connection_faild");
					if (msg != null)
					{
						msg = MessageFormat.format(msg, host);
					}
					else
					{
						msg = "Could not connect to " + host;
					}
					break;
			}
		}
		return msg;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage()
	{
		StringBuilder s = new StringBuilder(300);
		// Example: 120 ms, status 404 and message gone give [120ms] 404 gone. A cause adds a
		// second line with its class name and message.
		s.append('[').append(elapsedMs).append("ms] ").append(statusCode);
		String msg = super.getMessage();
		if (msg != null && msg.length() > 0)
		{
			s.append(' ').append(msg);
		}
		if (getCause() != null)
		{
			s.append('\n').append(getCause().getClass().getCanonicalName()).append(": ").append(
					getCause().getMessage());
		}
		return s.toString();
	}

	public boolean isStatus430()
	{
		return statusCode == 430;
	}

	public boolean isNotAcceptable()
	{
		return statusCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE;
	}

	public boolean isRedirect()
	{
		// Matches 301, 302, 303 and 307. Other 3xx codes such as 304 are not redirects here.
		return statusCode == HttpURLConnection.HTTP_MOVED_PERM
				|| statusCode == HttpURLConnection.HTTP_MOVED_TEMP
				|| statusCode == HttpURLConnection.HTTP_SEE_OTHER
				|| statusCode == 307;
	}

	public String getRedirectLocation()
	{
		// Only redirect statuses look up the Location header, so any other status returns null
		// even when that header exists.
		return isRedirect() ? getHeader("Location") : null;
	}

	public boolean isUnauthorized()
	{
		return statusCode == HttpURLConnection.HTTP_UNAUTHORIZED;
	}

	public boolean isProxyAuthRequired()
	{
		return statusCode == HttpURLConnection.HTTP_PROXY_AUTH;
	}

	public boolean isServiceUnavailable()
	{
		return statusCode == HttpURLConnection.HTTP_UNAVAILABLE;
	}

	public boolean isServerError()
	{
		return statusCode >= 500 && statusCode < 600;
	}

	public boolean isUnsupportedMediaType()
	{
		return statusCode == 415;
	}

	public boolean isPreconditionFailed()
	{
		return statusCode == 412;
	}

	public boolean isNotModifiedStatus()
	{
		return statusCode == 304;
	}

	public boolean isOfflineError()
	{
		return statusCode == 1001;
	}

	public boolean isNetworkError()
	{
		// Also true for any status whose cause is an IOException.
		return statusCode == 1003 || (getCause() != null && getCause() instanceof IOException);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + ": " + getMessage();
	}
}
