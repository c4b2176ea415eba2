/*
 * Asks for a user name and password for an HTTP authentication request. The name is prefilled from
 * credentials the web view stored for the host and realm, or else from a cookie named login for
 * the session's login URL. Login passes host, realm and the entered values to the owning login
 * fragment and closes the dialog. Cancel reloads the original URL in the web view when it matches
 * the host, then sends a message to the owner's handler. The owner and web view are transient and
 * reattach finds them again from the ids saved at construction; the delayed-open and failure
 * callbacks close the dialog.
 */
package com.evnetia.android.cmis.client.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.Cookie;

import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.evnetia.android.cmis.client.ResourceIds.LayoutResources;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.android.cmis.client.ResourceIds.ViewIdResources;
import com.evnetia.android.cmis.client.adapter.StatusWebViewClient;
import com.evnetia.android.cmis.client.cache.JobListener;
import com.evnetia.android.cmis.client.cache.Session;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.evnetia.android.cmis.client.fragments.AbstractLoginFragment;
import com.evnetia.android.cmis.client.sync.CloudServices.CloudService;
import com.evnetia.android.cmis.client.sync.CookieStore;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;

public class LoginDialog extends BaseDialog implements JobListener {

    private String url;
    private String host;
    private String realm;
    private boolean focusError;
    private final int ownerId;
    private final int webViewId;
    private transient AbstractLoginFragment owner;
    private transient WebView webView;

    /**
     * The owner and web view must not be null, since their ids are read here for later use in
     * reattach.
     */
    public LoginDialog(AbstractLoginFragment owner, WebView webView, String url, final String host, final String realm, boolean focusError) {
        super();
        this.url = null;
        this.host = null;
        this.realm = null;
        this.focusError = false;
        this.owner = owner;
        this.ownerId = this.owner.getFragmentId();
        this.webView = webView;
        this.webViewId = this.webView.getId();
        this.url = url;
        this.host = host;
        this.realm = realm;
        this.focusError = focusError;
    }

    @Override
    public void onOpened(Session session, CmisStorage storage) {

    }

    @Override
    public void onOpenedDelayed(Session session, CmisStorage storage, long delayMillis) {
        this.close();
    }

    @Override
    public void onSaved(Session session, CmisStorage storage, String path, long delayMillis) {

    }

    @Override
    public void onClosed(Session session, CmisStorage storage, boolean writePending, boolean hadChanges, long delayBeforeClose) {

    }

    @Override
    public void onMailed(Session session, CloudService cloud, long delayMillis) {

    }

    @Override
    public void onStarted(Session session, boolean isRetry) {

    }

    @SuppressLint("InflateParams")
    @Override
    protected Dialog buildDialog(Context context) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View view = layoutInflater.inflate(LayoutResources.dialog_basic_login, null, false);
        final EditText nameEdit = (EditText) view.findViewById(ViewIdResources.et_name);
        final EditText passwordEdit = (EditText) view.findViewById(ViewIdResources.et_password);
        final TextView errorView = (TextView) view.findViewById(ViewIdResources.tv_error);
        final TextView messageView = (TextView) view.findViewById(ViewIdResources.tv_message);
        // The fields are read when Login is pressed, not when the dialog is built; without an
        // owner nothing is sent, but the dialog still closes.
        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String userName = ViewUtils.getTextOrNull(nameEdit);
                final String password = ViewUtils.getTextOrNull(passwordEdit);
                if (owner != null) {
                    owner.performLogin(host, realm, userName, password);
                }
                LoginDialog.this.close();
            }
        };
        // Cancel goes through onCancel, so the button and other cancels share the same
        // reload-and-notify path.
        final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoginDialog.this.onCancel(dialog);
            }
        };
        if (messageView != null) {
            // The host fills the single placeholder in the localized prompt.
            final String message = MessageFormat.format(context.getString(StringResources.StrUsernamePasswordRequiredFor), this.host);
            messageView.setText(message);
        }
        // focusError both shows the error text and, further down, sends focus to it instead of an
        // input field.
        final boolean isError = this.focusError;
        if (errorView != null) {
            ViewUtils.setVisibleOrGone(errorView, isError);
        }
        if (nameEdit != null) {
            String userName = null;
            if (this.webView != null) {
                // The web view's saved pair is used only when it has exactly two entries, with the
                // name first.
                final String[] usernamePassword = this.webView.getHttpAuthUsernamePassword(this.host, this.realm);
                if ((usernamePassword != null) && (usernamePassword.length == 2)) {
                    userName = usernamePassword[0];
                }
            }
            // Set when a stored name was found, so focus goes straight to the password field.
            boolean hadPassword = false;
            if (!StringUtils.isNullOrEmpty(userName)) {
                nameEdit.setText(userName);
                hadPassword = true;
            } else {
                // Fall back to the user name stored in the "login" cookie of the login URL
                try {
                    // A malformed login URL is caught below and leaves the name field empty.
                    final URL host = new URL(this.getApp().getSession().getLoginUrl());
                    final CookieStore cookieStore = CookieStore.getInstance(this.getApp());
                    if (cookieStore != null) {
                        try {
                            final List<Cookie> coookieList = cookieStore.getCookies(host, false, false);
                            if (coookieList != null) {
                                for (final Cookie cookie : coookieList) {
                                    if (cookie.name().equals("login") && (cookie.value() != null)) {
                                        final String login = cookie.value();
                                        // Only the part before the first @ is used, so a cookie
                                        // value of abc@xyz fills in abc.
                                        nameEdit.setText(login.split("@")[0]);
                                        break;
                                    }
                                }
                            }
                        } finally {
                            // The store is closed in finally, and only while it reports a
                            // connection, so a failing read still releases it.
                            if (cookieStore.isConnected()) {
                                cookieStore.close();
                            }
                        }
                    }
                } catch (MalformedURLException mue) {
                }
            }
            // Focus goes to the error when there is one, otherwise to the password after a stored
            // name, otherwise to the name field.
            if (isError) {
                errorView.requestFocus();
            } else if (hadPassword) {
                ViewUtils.simulateTap(passwordEdit);
            } else {
                ViewUtils.simulateTap(nameEdit);
            }
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setTitle(StringResources.StrAuthentication);
        builder.setNegativeButton(StringResources.StrCancel, negativeListener);
        builder.setPositiveButton(StringResources.StrLogin, positiveListener);
        final AlertDialog dialog = builder.create();
        // The dialog is shown here because AlertDialog.getButton returns the button only once the
        // dialog exists; that positive button is then handed to BackButtonEnterListener for the
        // password field's editor action.
        dialog.show();
        if (passwordEdit != null) {
            final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            passwordEdit.setOnEditorActionListener(new BackButtonEnterListener(positiveButton));
        }
        return dialog;
    }

    @Override
    public void reattach(DialogManager handler) {
        super.reattach(handler);
        // The owner is found by its saved fragment id, and the web view by its saved view id
        // inside the owner's view.
        this.owner = (AbstractLoginFragment) ((FragmentActivity) handler.getActivity())
                .getSupportFragmentManager().findFragmentById(this.ownerId);
        if (this.owner != null) {
            this.webView = (WebView) this.owner.getView().findViewById(this.webViewId);
        }
    }

    @Override
    public void onFailed(Session session, CmisStorage storage) {
        this.close();
    }

    @Override
    public void onSent(Session session, CloudService cloud, long delayMillis) {

    }

    @Override
    public void onCancelled(Session session, boolean hasWrite) {

    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public boolean isRetainable() {
        return false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reload and notify happen only when the stored URL matches the host; a
        // NullPointerException from loadUrl is caught so the cancel still completes.
        if ((this.webView != null) && (StatusWebViewClient.urlMatchesHost(this.url, this.host))) {
            try {
                this.webView.loadUrl(this.url);
            } catch (NullPointerException ex) {
            }
            if (this.owner != null) {
                // The owner is told through its handler with a fixed message code.
                this.owner.getHandler3().sendEmptyMessage(1006);
            }
        }
        super.onCancel(dialog);
    }

    /**
     * Key whose equals is true for any LoginDialog instance.
     */
    public static class LoginDialogKey {
        @Override
        public boolean equals(Object o) {
            return o instanceof LoginDialog;
        }
    }

}
