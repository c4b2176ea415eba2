/*
 * Carries one error to show the user: an error kind, a string resource id, optional format
 * arguments and the Throwable behind it. Constructors that take a cause ask BaseApplication for
 * the resource id and format arguments, and every constructor chains to the four-argument one.
 * getMessage picks the text in this order: a detail sent by the server and found through the
 * cause, then the formatted resource, then the cause's own message, then the generic internal
 * error text. Alerts order and key by kind alone, while equality also needs matching code and
 * arguments, with the cause deciding only when no code is set.
 */
package com.talrania.android.utils.ui;

import android.content.Context;

import com.talrania.android.utils.ResourceIds;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cryptoservice.protocol.FscRequestException;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.webservice.messages.ApiErrorException;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.base.Alertable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.Date;

public class Alert implements Alertable
{
    private static final Log2 log = Log2.getLogger(Alert.class);

    /**
     * Category of the error; compareAlert orders alerts by the declaration order of these
     * constants.
     */
    public static enum ErrorKind
    {
        Network,
        File,
        File_Loading,
        File_Upload,
        File_Delete,
        Directory_Caching,
        Login,
        Invitation,
        Internal,
        Teamroom,
        Sec;
    }

    private final Throwable cause;

    private final ErrorKind kind;
    private final int code;
    private final Object formatArgs;

    @SuppressWarnings("unused")
    private final Date time;


    /**
     * With no cause, getMessage shows the generic internal error string that is stored here as the
     * code.
     */
    public Alert(final ErrorKind kind)
    {
        this(kind, ResourceIds.StringRes.StrInternalError, null, null);
    }


    public Alert(final ErrorKind kind, final int code)
    {
        this(kind, code, null, null);
    }


    @SuppressWarnings("hiding")
    public Alert(final ErrorKind kind, final int code, final Throwable cause)
    {
        // getConfig is static so it can be called inside the this(...) arguments, where Java
        // forbids instance calls.
        this(kind, code, cause, getConfig().extractErrorInfo(cause, kind));
    }


    public Alert(final ErrorKind kind, final int code, final Throwable cause, final Object args)
    {
        this.kind = kind;
        this.code = code;
        this.cause = cause;
        this.time = new Date();
        this.formatArgs = args;
    }


    public Alert(final ErrorKind kind,
        @SuppressWarnings("hiding") final Throwable cause)
    {
        this(kind, getConfig().errorMessageId(cause, kind), cause, getConfig().extractErrorInfo(cause, kind));
    }


    /**
     * Returns the header value URL-decoded as UTF-8, so "Quota%20full" gives "Quota full". It
     * returns null when the exception is absent, the header is empty, or the value holds malformed
     * percent escapes.
     */
    private static String readErrorHeader(HttpException httpEx, String key)
    {
        String result = null;
        if (httpEx != null)
        {
            String errorDetail = httpEx.getHeader(key);
            if (!StringUtils.isNullOrEmpty(errorDetail))
            {
                try
                {
                    result = URLDecoder.decode(errorDetail, "UTF-8");
                }
                catch (UnsupportedEncodingException ex)
                {
                }
                catch (IllegalArgumentException ex)
                {
                }
            }
        }
        return result;
    }


    public static String extractMessage(Throwable cause)
    {
        // An HTTP failure wins: its error-detail header is used even when missing, which leaves
        // null without falling back to the cause's message.
        HttpException httpEx = HttpException.findHttpException(cause);
        String result = null;
        if (httpEx != null && httpEx instanceof HttpException)
        {
            result = readErrorHeader(httpEx, "X-FSC-ERRORDETAIL");
        }
        else if (cause instanceof FscRequestException || cause instanceof ApiErrorException)
        {
            result = cause.getMessage();
        }

        return result;
    }


    protected static BaseApplication getConfig()
    {
        return BaseApplication.getInstance();
    }


    public int compareAlert(Alertable alertable)
    {
        // The argument must be an Alert, or the cast throws ClassCastException; two alerts of one
        // kind compare as 0 even when equals says they differ.
        final Alert _alert = (Alert) alertable;
        return this.kind.compareTo(_alert.kind);
    }


    public ErrorKind getKind()
    {
        return this.kind;
    }


    public String getMessage(Context ctx)
    {
        Throwable throwable = getCause();
        if (throwable instanceof RepositoryException
            && throwable.getCause() != null)
        {
            // give precedence to final, most specific cause
            throwable = throwable.getCause();
        }

        String message = extractMessage(throwable);
        // A code of 0 means none was set. The cause's localized message is then read from the
        // original cause, not from the unwrapped throwable used above.
        if (StringUtils.isNullOrEmpty(message))
        {
            if (this.code != 0)
            {
                if (this.formatArgs != null)
                {
                    // formatArgs has static type Object, so it is passed as a single argument and
                    // fills {0}: "report.pdf" with "Cannot open {0}" gives "Cannot open
                    // report.pdf".
                    message = MessageFormat.format(ctx.getString(this.code), this.formatArgs);
                }
                else
                {
                    message = ctx.getString(this.code);
                }
            }
            else if (getCause() != null)
            {
                message = getCause().getLocalizedMessage();
            }
            else
            {
                message = ctx.getString(ResourceIds.StringRes.StrInternalError);
            }
        }
        return message;
    }


    public int getCode()
    {
        return this.code;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public CharSequence getText(Context ctx)
    {
        return getMessage(ctx);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Throwable getCause()
    {
        return this.cause;
    }


    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder()
            .append("Alert ")
            .append(this.kind)
            .append(": ")
            .append(getCause() != null ? getCause().toString() : this.code);
        return result.toString();
    }


    @Override
    public int compareTo(Object another)
    {
        return compareAlert((Alertable) another);
    }


    @Override
    public Object getKey()
    {
        // Keyed by kind, so two alerts of the same kind share a key.
        return getKind();
    }


    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof Alert))
            return false;
        final Alert alert = (Alert) o;

        if (!this.kind.equals(alert.kind) || this.code != alert.code)
            return false;
        // If either alert has format arguments, both must have them and they must be equal. Cause
        // and code 0 play no further part.
        if (this.formatArgs != null || alert.formatArgs != null)
        {
            if (this.formatArgs == null || alert.formatArgs == null)
                return false;
            return this.formatArgs.equals(alert.formatArgs);
        }
        // When a code is set, the cause is ignored.
        if (this.code != 0)
            return this.kind.equals(alert.kind) && this.code == alert.code;
        // Causes decide only when there is no code and both alerts have a cause; otherwise the
        // kind alone decides.
        if (getCause() != null && alert.getCause() != null)
            return this.kind.equals(alert.kind) && getCause().equals(alert.getCause());
        return this.kind.equals(alert.kind);
    }


    @Override
    public int hashCode()
    {
        // Uses only kind and code, which equals always requires to match, so equal alerts hash
        // alike; code 5 adds 5 to 31 times the kind's hash.
        return 31 * this.kind.hashCode() + this.code;
    }
}
