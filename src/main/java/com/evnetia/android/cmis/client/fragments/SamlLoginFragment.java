/*
 * Drives a web-based sign-in inside a WebView and turns what the pages and their cookies show into
 * session state. onCreateView builds the StatusWebViewClient and starts a login, and the client
 * reports back through onPageStateChanged, onErrorCode and onHttpAuthRequest. Those callbacks move
 * loginState from 0 to LOGINSTATE_REDIRECTREQUIRED to LOGINSTATE_LOGGEDIN, and that state is
 * guarded by the lock. Redirect results come in through handleResults and are replayed one at a
 * time by processNextRedirect. handleMessage receives numbered handler messages; several of them,
 * and every path through handleError, end in needsRelogin, which resets the flags and reloads the
 * page.
 */
package com.evnetia.android.cmis.client.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.evnetia.cookie.CacheProvider;
import com.evnetia.android.binding.DeviceBindingManager;
import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.adapter.StatusWebViewClient;
import com.evnetia.android.cmis.client.cache.ClearCacheJob;
import com.evnetia.android.cmis.client.cache.ClientJob;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.dialogs.ConnectionClosedDialog;
import com.evnetia.android.cmis.client.dialogs.LoginDialog;
import com.evnetia.android.cmis.client.sync.CloudServices;
import com.evnetia.android.cmis.client.sync.CookieStore;
import com.talrania.android.utils.WebViewProxy;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.net.AddressResolverListener;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.talrania.android.utils.ui.view.SaveWebView;

import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The fields below are shared between WebView callbacks, handler messages and lifecycle methods.
 * loginState is only changed while holding lock, and the redirect queue is only touched by
 * synchronized methods.
 */
public class SamlLoginFragment extends AbstractLoginFragment
    implements AddressResolverListener, StatusWebViewClient.StatusCallbacks, ClearCacheJob.ClearCacheListener {

  /**
   * Background job that hands the expiry of the "FSC" cookie from the cookie store to the session.
   * If that cookie is not there yet, it asks to run again after a 200 delay instead of failing.
   */
  private static class SessionCheckTask extends ClientJob {
    private final CookieStore cookieStore;

    /**
     * The bytes for traceId are read here, when the job is built, because checkSession ends that
     * trace in its finally block right after enqueueing the job, before execute runs.
     */
    protected SessionCheckTask(Context ctx, long traceId) {
      super(SessionCheckTask.class.getSimpleName());
      this.cookieStore = CookieStore.getInstance(ctx);
      Telemetry.ensureInitialized();
      this.sessionKey = Telemetry.readBytes(traceId);
    }

    protected final byte[] sessionKey;

    @Override
    public boolean execute() throws RepositoryException, InterruptedException {
      // Base-class setup runs first, so getSession() below sees the job's session.
      super.execute();
      Session session = getSession();
      // If the session, its storage or the cookie store is missing, or the store is not connected,
      // the job returns true without touching the store.
      if (session != null && session.getStorage() != null && cookieStore != null && cookieStore.isConnected()) {
        Telemetry.ensureInitialized();
        // A new telemetry id is opened from the captured key for this run. It is ended in finally
        // on every path, including the retry return.
        long sessionId = Telemetry.logBytes(0L, sessionKey);
        boolean retry = false;
        try {
          session.applyCookie(cookieStore.getExpiry("FSC"), sessionId);
        } catch (NoSuchElementException ex) {
          // cookie not yet available, retry later
          setDelay(200L);
          // The flag is set before returning so that the finally block leaves the store open for
          // the next run.
          retry = true;
          return false;
        } finally {
          // The store stays open for a retry and is closed once the job is done with it.
          if (!retry) {
            // This closes the store after a successful applyCookie and also when applyCookie
            // throws anything other than NoSuchElementException.
            cookieStore.close();
          }
          Telemetry.ensureInitialized();
          Telemetry.end(sessionId);
        }
      }
      return true;
    }
  }

  private ProgressBar progressBar;
  private StatusWebViewClient webClient;
  /**
   * Holds 0, LOGINSTATE_REDIRECTREQUIRED (1) or LOGINSTATE_LOGGEDIN (100). onPageStateChanged
   * moves it forward, and onErrorCode reads it to choose how to report an error.
   */
  private int loginState = 0;
  /**
   * Guards loginState across onErrorCode, onPageStateChanged, onError and needsRelogin, which can
   * arrive from different callbacks.
   */
  private final ReentrantLock lock = new ReentrantLock();

  /**
   * Opened in onCreateView and closed and nulled in onDestroyView. handleError uses it to delete
   * cookies for a failing host.
   */
  private CookieStore cookieStore = null;
  /**
   * Makes updateLoginState ask for a forced reload only once for an isFacebook session. onError
   * clears it.
   */
  private boolean facebookCookieSet = false;
  /**
   * The same list object that handleResults received, not a copy. processNextRedirect removes
   * entries from its front.
   */
  private List<HttpException> pendingRedirects = null;
  /**
   * Every redirect URL already dispatched. handleResults ignores a result set whose URLs are all
   * in here, so the same redirects are not replayed in a loop.
   */
  private List<URL> redirectUrls = null;
  private boolean redirectPending = false;
  /**
   * Non-null while a redirect is being handled. processNextRedirect starts nothing new until it is
   * null, and onPageStateChanged sets it to null when moving to LOGINSTATE_REDIRECTREQUIRED.
   */
  private HttpException currentRedirect = null;
  /**
   * True from dispatching a redirect until a page whose URL exactly matches that redirect's URL
   * reports in onPageStateChanged. Cookie checks are skipped until then.
   */
  private boolean redirecting = false;
  private boolean authRequired = false;
  /**
   * Set once loadLoginUrl has issued a login. It stops onPageStateChanged from issuing a second
   * one and is cleared by onCreateView and needsRelogin.
   */
  private boolean loginSent = false;
  /**
   * Set by message 1006. While it is true, an auth request on the current host with no stored
   * credentials opens no dialog.
   */
  protected boolean reloadPending = false;
  /**
   * Set by handleError. The next same-host auth request then clears the stored password and shows
   * the dialog instead of replaying rejected credentials.
   */
  protected boolean errorOccurred = false;

  @SuppressLint("SetJavaScriptEnabled")
  private void configureWebView(SaveWebView webView) {
    WebSettings settings = webView.getSettings();
    settings.setBuiltInZoomControls(true);
    settings.setJavaScriptEnabled(true);
    settings.setSavePassword(false);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    settings.setUseWideViewPort(true);
  }

  private void setWebClient(StatusWebViewClient webClient) {
    this.webClient = webClient;
  }

  /**
   * Does nothing when session is null. When the "service.cmis.base_url_format" property is set,
   * loginUrl is rendered through UrlTemplate first. The base URL is the session's base URL, else
   * its repository id, else loginUrl itself; for example, a null base URL with an empty repository
   * id falls back to loginUrl.
   */
  private void loadLoginUrl(String loginUrl, Session session) throws MalformedURLException {
    if (session != null) {
      String urlFormat = getClientApp().getProperties().getString("service.cmis.base_url_format", null);
      if (urlFormat != null) {
        String baseUrl = (session.getBaseUrl() != null) ? session.getBaseUrl().toString() : session.getRepositoryId();
        if (StringUtils.isNullOrEmpty(baseUrl)) {
          baseUrl = loginUrl;
        }
        CmisStorage storage = session.getStorage();
        try {
          if (storage == null) {
            storage = new CmisStorage(null, baseUrl, null, null);
          }
        } catch(MalformedURLException ignored) {
        }
        loginUrl = new UrlTemplate(0, loginUrl, urlFormat, false).renderEntry(0, storage, storage, new Object[] {
                new Object()
        }).toString();
      }
      // Marks the login as sent so onPageStateChanged does not call this again for the same page
      // flow.
      session.login(null, null, null, loginUrl);
      loginSent = true;
    }
  }

  /**
   * Resets everything the failed login may have left behind: the session login, the WebView
   * session cookies, and, when an HttpException with a URL is found in t, the stored cookies for
   * that host. It then sends message 2 after 200, which handleMessage turns into needsRelogin.
   */
  private void handleError(String what, Throwable t) {
    log.error("SamlLoginFragment::" + what + ":: ", t);
    Session session = getServiceHandle();
    if (session != null) {
      session.clearLogin();
    }
    removeSessionCookie2();
    // removeExpiredCookie is only called below API 21 (Lollipop).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieManager.getInstance().removeExpiredCookie();
    }
    errorOccurred = true;
    getHandler3().sendEmptyMessageDelayed(2, 200L);
    if (t != null) {
      HttpException ex = HttpException.findHttpException(t);
      // The alert is queued only while attached. An HTTP failure shows the pending messages in
      // place; any other failure returns to the start fragment.
      if (isAttached()) {
        getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Login, t));
        if (ex instanceof HttpException) {
          getClientApp().showPendingMessages(1);
        } else {
          getMainActivity().showStartFragment();
        }
      }
      // instanceof is false when findHttpException returns null, so only a real HttpException with
      // a URL clears the stored cookies.
      if (ex instanceof HttpException) {
        URL url = ex.getUrl();
        if (url != null) {
          cookieStore.deleteCookie(url.getHost(), false, false);
          // CookieSyncManager.sync() is used below API 21 and CookieManager.flush() from API 21
          // on, so the cookie deletion reaches persistent storage.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
          } else {
            CookieManager.getInstance().flush();
          }
        }
      }
    }
  }

  /**
   * Resolves the login URL and passes it to buildLogoutUrl, which stores the logout URL on the web
   * client as its pending URL. The returned string is not used. Called from onCreateView and for
   * message 4.
   */
  private void shouldCloseAfterLogin() {
    String redirectUrl = resolveLoginUrl();

    buildLogoutUrl(redirectUrl);
  }

  private void removeSessionCookie2() {
    CookieManager cookieManager = CookieManager.getInstance();
    // Session cookies are those without an expiry; persistent cookies stay in the WebView cookie
    // manager.
    cookieManager.removeSessionCookie();
  }

  /**
   * Returns the login URL rewritten by getLoginConfig() and records it as the client's current
   * URL. A rewrite that is not a valid URL is logged and shows the offline login page with an
   * internal alert, and the unrewritten URL is returned. A null or empty login URL is returned
   * unchanged and the timer is not paused.
   */
  private String resolveLoginUrl() {
    StatusWebViewClient webClient = refreshSession();

    String loginUrl = getClientApp().getSession().getLoginUrl();
    String result = loginUrl;
    if (!StringUtils.isNullOrEmpty(loginUrl)) {
      try {
        String resolved = getLoginConfig().rewriteUrl(loginUrl);
        // validates the resolved URL
        new URL(resolved);
        result = resolved;
        if (webClient != null) {
          webClient.setCurrentUrl(result);
        }
      } catch (MalformedURLException ex) {
        log.warn("SamlLoginFragment::setLoginUrl: Login URL malformed (property \"service.cmis.login_url\")", ex);
        invalidateMenu();
        if (webClient != null) {
          webClient.showOfflineLoginPage();
        }
        getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Internal));
      }
      getClientApp().pauseTimer();
    }
    return result;
  }

  private boolean isSessionActive() {
    Session session = getServiceHandle();
    return (session != null) && session.isConnected();
  }

  /**
   * Synchronized together with handleResults. While a redirect is current it does nothing.
   * Otherwise it either dispatches the next queued redirect or, when the queue is empty, starts
   * the login task.
   */
  private synchronized void processNextRedirect() {
    if (currentRedirect == null) {
      if (pendingRedirects != null && !pendingRedirects.isEmpty()) {
        currentRedirect = pendingRedirects.remove(0);
        if (redirectUrls == null) {
          redirectUrls = new ArrayList<>();
        }
        // Recording the URL before dispatching lets handleResults recognise this redirect if it is
        // reported again.
        redirectUrls.add(currentRedirect.getUrl());
        redirecting = true;
        String redirectUrl = currentRedirect.getUrl().toString();
        // Message 4000 carries the URL string. handleMessage passes it to the client and shows the
        // offline login page if the client does not handle it.
        getHandler3().sendMessage(Message.obtain(getHandler3(), 4000, redirectUrl));
      } else {
        EventLogger logger = getSettings().getLogin();
        long traceId = Telemetry.logText(0L, getSettings().getCurrentUser());
        try {
          logger.logWithArgs(traceId, 1001L, (byte) 50, (byte) 1);
          // redirectPending is passed and then cleared only if startLoginTask returns normally. A
          // Throwable skips the clearing and goes to handleError.
          startLoginTask(redirectPending, traceId);
          redirectPending = false;
        } catch (Throwable t) {
          handleError("handleLocationRedirect", t);
        } finally {
          logger.log(traceId, 1001L, (byte) 50, (byte) 2);
          Telemetry.end(traceId);
        }
      }
    }
  }

  private CacheProvider getLoginConfig() {
    // The object from getCrashHandler() is cast to CacheProvider. Any other type throws
    // ClassCastException here.
    return (CacheProvider) getClientApp().getCrashHandler();
  }

  /**
   * Enqueues a SessionCheckTask with 2000L and the trace id. If loginNow() then returns false, the
   * offline login page is shown, whether or not a session exists.
   */
  private void checkSession() {
    Session session = getServiceHandle();
    if (session != null) {
      EventLogger logger = getSettings().getLogin();
      long traceId = Telemetry.logText(0L, getSettings().getCurrentUser());
      try {
        logger.logWithArgs(traceId, 1003L, (byte) 50, (byte) 1);
        // The trace is ended in finally right after this call, which is why SessionCheckTask
        // copies the trace bytes in its constructor.
        session.enqueueJob(new SessionCheckTask(getActivity(), traceId), 2000L, traceId);
      } finally {
        logger.log(traceId, 1003L, (byte) 50, (byte) 2);
        Telemetry.end(traceId);
      }
    }
    if (!loginNow()) {
      StatusWebViewClient webClient = refreshSession();
      if (webClient != null) {
        webClient.showOfflineLoginPage();
      }
    }
  }

  private void updateLoginState() {
    StatusWebViewClient webClient = refreshSession();
    Session session = getServiceHandle();

    if (webClient != null) {
      // For an isFacebook session, the first call passes true to reloadOrRetry and later calls
      // pass false, until onError clears facebookCookieSet. sessionHandle is non-zero only while
      // onStart is running.
      if (session != null && session.isFacebook() && !facebookCookieSet) {
        facebookCookieSet = true;
        webClient.reloadOrRetry(true, sessionHandle);
      } else {
        webClient.reloadOrRetry(false, sessionHandle);
      }
    }
  }

  /**
   * Points the WebView at the configured proxy, or at none, and installs a process-wide java.net
   * Authenticator. Because Authenticator.setDefault is global, this affects every java.net
   * connection in the process, not only the WebView.
   */
  private void setupProxyAuth() {
    Session session = getServiceHandle();

    if (session != null) {
      StatusWebViewClient webClient = refreshSession();
      if (webClient != null) {
        SaveWebView webView = webClient.getWebView();
        String userName = null;
        String password = null;
        String proxyHost = null;
        int proxyPort = 0;
        PasswordAuthentication proxyAuth = null;
        if (session.isProxyConfigured()) {
          proxyHost = getClientApp().getSession().getProxyUrl();
          proxyPort = FileUtils.toHttpPort(getClientApp().getSession().getProxyPort());
          userName = getClientApp().getSession().getProxyUser();
          password = getClientApp().getSession().getProxyPassword(getClientApp());
          // With a proxy configured but an empty host, no proxy is set and the authenticator
          // answers with null.
          if (!StringUtils.isNullOrEmpty(proxyHost)) {
            WebViewProxy.setProxy(webView, proxyHost, proxyPort, getClientApp().getClass().getName());
            if (!StringUtils.isNullOrEmpty(userName)) {
              // A user name without a stored password is sent with an empty password rather than
              // null.
              if (password == null) {
                password = "";
              }
              proxyAuth = new PasswordAuthentication(userName, password.toCharArray());
              webClient.setPendingData(userName, password);
            }
          }
        } else {
          WebViewProxy.setProxy(webView, getClientApp().getClass().getName());
          webClient.setPendingData(null, null);
        }

        final PasswordAuthentication authentication = proxyAuth;

        Authenticator.setDefault(new Authenticator() {
          @Override
          public PasswordAuthentication getPasswordAuthentication() {
            // Only proxy challenges get the credentials; server challenges get null, so they are
            // handled elsewhere, for example through onHttpAuthRequest in the WebView.
            return (getRequestorType() == RequestorType.PROXY) ? authentication : null;
          }
        });
      }
    }
  }

  /**
   * Returns the "service.cmis.logout_url" property expanded with the login URL, or null when the
   * login URL is empty or the expansion is malformed. If the web client is null, the raw property
   * is returned unexpanded and no pending URL is set.
   */
  private String buildLogoutUrl(String loginUrl) {
    String result = null;
    if (!StringUtils.isNullOrEmpty(loginUrl)) {
      result = getClientApp().getProperties().getString("service.cmis.logout_url", null);
      StatusWebViewClient webClient = refreshSession();
      if (webClient != null && result != null && loginUrl != null) {
        result = UrlTemplate.expandUrl(loginUrl, result);
        try {
          // validates the expanded URL
          new URL(result);
          // MessageFormat puts the URL-encoded login URL in place of {0} in the template, and
          // single quotes in the template act as MessageFormat escapes. The returned value is the
          // expanded template, not this formatted one.
          webClient.setPendingUrl(MessageFormat.format(result, StringUtils.urlEncode(loginUrl)));
        } catch (MalformedURLException ex) {
          log.error("SamlLoginFragment::setLogoutUrl: Logout URL malformed (property \"service.cmis.logout_url\")");
          result = null;
        }
      }
    }

    return result;
  }

  /**
   * True when the page path contains "homelocation" in any case and its query equals the login
   * URL's query. For example, .../HomeLocation?a=1 against a login URL ending in ?a=1 gives true.
   * A malformed URL on either side gives false.
   */
  private boolean isHomeLocation(String currentUrl) {
    String loginUrl = getLoginConfig().rewriteUrl(getClientApp().getSession().getLoginUrl());
    try {
      URL url = new URL(currentUrl);
      URL parsedLoginUrl = new URL(loginUrl);
      return StringUtils.containsAnyIgnoreCase(url.getPath(), new String[] {"homelocation"}) && StringUtils
          .equalsNullSafe(url.getQuery(), parsedLoginUrl.getQuery());
    } catch (MalformedURLException e) {
      return false;
    }
  }

  private void setAuthRequired(boolean required) {
    authRequired = required;
  }

  @Override
  public void onHostRefresh() {
    if (getHandler3() != null) {
      // Pending 2 and 4 messages are dropped so that only one refresh, a single message 4, runs:
      // it rebuilds the logout URL and then relogins.
      getHandler3().removeMessages(2);
      getHandler3().removeMessages(4);
      getHandler3().sendEmptyMessage(4);
    }
  }

  @Override
  public void onStart() {
    // sessionHandle is a trace id that lives only for the duration of onStart. updateLoginState
    // reads it, and it is ended and reset to 0 in finally.
    this.sessionHandle = Telemetry.logText(0L, getSettings().getCurrentUser());
    EventLogger logger = getSettings().getNavigation();
    try {
      logger.logWithArgs(this.sessionHandle, 1002L, (byte) 50, (byte) 1, getClass().getSimpleName());

      logger.logWithArgs(this.sessionHandle, 1002L, (byte) 50, (byte) 5, getClass().getSimpleName());
      super.onStart();
      logger.logWithArgs(this.sessionHandle, 1002L, (byte) 50, (byte) 6, getClass().getSimpleName());
      // The proxy is set before updateLoginState triggers a reload, so that reload already goes
      // through the proxy.
      setupProxyAuth();
      updateLoginState();
      EventLogger loginLogger = getSettings().getLogin();
      try {
        loginLogger.logWithArgs(this.sessionHandle, 1011L, (byte) 50, (byte) 1);
        startSyncThread(this.sessionHandle);
      } finally {
        loginLogger.log(this.sessionHandle, 1011L, (byte) 50, (byte) 2);
      }
      onSyncRequested();
    } finally {
      logger.log(this.sessionHandle, 1002L, (byte) 50, (byte) 2);
      Telemetry.end(this.sessionHandle);
      this.sessionHandle = 0L;
    }
  }

  @Override
  @SuppressLint("SetJavaScriptEnabled")
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_login, container, false);
    Context ctx = getActivity();

    SaveWebView wv = (SaveWebView) v.findViewById(R.id.wv_login);
    ImageView ivi = (ImageView) v.findViewById(R.id.iv_errorpage);
    progressBar = (ProgressBar) v.findViewById(R.id.pb_loading);
    ViewUtils.setVisibleOrGone(progressBar,  false);
    CookieManager cookieManager = null;
    Session session = getServiceHandle();

    cookieManager = CookieManager.getInstance();
    // The store is opened on the application context so it does not hold the activity.
    // onDestroyView closes it.
    cookieStore = CookieStore.getInstance(ctx.getApplicationContext());

    // For an isFacebook session, the login cookies left in the local store are deleted before the
    // new login.
    if (cookieStore != null && session != null && session.isFacebook()) {
      // Delete all previous session cookies which are stored in local store
      cookieStore.deleteCookies(new String[] {"FSC", "c_user", "_idp_authn_lc_key", "FABASESSIONID"});
    }

    if (session != null && session.isFacebook()) {
      redirectUrls = null;
      // Setting c_user with an expiry already in the past makes the WebView cookie manager drop
      // any existing value of that cookie.
      cookieManager.setCookie(
          "http://www.facebook.com/",
          "c_user=000;domain=.facebook.com;path=/;expires=Thu, 01 Jan 1970 00:00:01 GMT");
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        cookieManager.removeExpiredCookie();
      }
    } else {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        cookieManager.removeExpiredCookie();
      }
    }

    // The client must be stored before shouldCloseAfterLogin, because buildLogoutUrl and
    // resolveLoginUrl reach it through refreshSession().
    StatusWebViewClient client = new StatusWebViewClient(wv, ivi, this);

    setWebClient(client);

    configureWebView(wv);
    wv.setWebChromeClient(new WebChromeClient());
    wv.setWebViewClient(client);

    shouldCloseAfterLogin();
    try {
      // Cleared so onPageStateChanged may call loadLoginUrl once for this view. The login below,
      // which uses the saved URL, does not set loginSent.
      loginSent = false;
      if (session != null) {
        session.login(null, null, null, getClientApp().getSession().getSavedLoginUrl());
      }
    } catch (MalformedURLException ex) {
      invalidateMenu();
      client.showOfflineLoginPage();
      getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Login, ex));
      // A malformed saved URL returns early, so ensureCacheReady is not called for this view.
      return v;
    }

    if (!ensureCacheReady()) {
      invalidateMenu();
      client.showOfflineLoginPage();
    }

    return v;
  }

  /**
   * Error 430 always returns to the start fragment with a network alert for the WebView's current
   * URL. Other codes are handled under the lock according to loginState: 0 shows an offline page,
   * LOGINSTATE_REDIRECTREQUIRED reports a login alert with status 503, and LOGINSTATE_LOGGEDIN
   * ignores the error.
   */
  @Override
  public void onErrorCode(int errorCode, String url) {
    StatusWebViewClient webClient = refreshSession();
    if (webClient != null) {
      webClient.stopLoadingQuietly();
      if (errorCode == 430) {
        URL failedUrl = null;
        try {
          failedUrl = new URL(webClient.getWebView().getUrl());
        } catch (MalformedURLException e) {
        }
        getClientApp().addPendingMessage(
            new Alert(Alert.ErrorKind.Network, new HttpException(errorCode, failedUrl)));
        getMainActivity().showStartFragment();
      } else {
        lock.lock();
        String msg = null;
        try {
          log.isTraceEnabled();

          switch (loginState) {
          case 0:
            if (webClient.getCurrentUrl() != null) {
              // 403 is reported as a login error and every other code as a network error; for
              // example, 404 gives Alert.ErrorKind.Network.
              Alert.ErrorKind kind =
                  (errorCode == 403) ? Alert.ErrorKind.Login : Alert.ErrorKind.Network;
              try {
                msg = new Alert(kind, new HttpException(errorCode, new URL(url)))
                    .getMessage(getClientApp());
              } catch (MalformedURLException me) {
              }
              // The connection checks run only when the alert text differs from the app's default
              // error message. With a live session that cannot reconnect, the
              // ConnectionClosedDialog is shown; without a connected session, a no-connection
              // toast is shown.
              if (!StringUtils.equalsNullSafe(msg, getClientApp().getDefaultErrorMessage())) {
                try {
                  if (isSessionActive()) {
                    if (!canReconnect()) {
                      getClientApp().showDialog(new ConnectionClosedDialog(this));
                    }
                  } else {
                    getClientApp().showToast(null, R.string.StrErrNoInternetConnection, Toast.LENGTH_LONG);
                    new HttpException(errorCode, new URL(webClient.getWebView().getUrl()));
                  }
                } catch (MalformedURLException me) {
                }
              }
            }
            // The offline page is not shown again when the failing URL is the client's own error
            // page, so an error page that fails does not reload itself.
            if ((url == null) || !webClient.isErrorPageUrl(url)) {
              webClient.showOfflinePage(msg);
            }
            break;
          case LOGINSTATE_REDIRECTREQUIRED:
            try {
              Alert alert =
                  new Alert(Alert.ErrorKind.Login, new HttpException(503, new URL(url)));
              getClientApp().addPendingMessage(alert);
              getMainActivity().showStartFragment();
            } catch (MalformedURLException e) {
            }
            break;
          default:
            break;
          }
        } finally {
          lock.unlock();
        }
      }
    }
  }

  /**
   * Chooses between a silent login with credentials the WebView already stores and the
   * LoginDialog. A challenge from a host other than the current URL's host always opens the
   * dialog.
   */
  @Override
  public void onHttpAuthRequest(WebView view, String url, String hostName, String realmName,
      boolean errorPage) {
    boolean login = true;

    if (!StatusWebViewClient.urlMatchesHost(refreshSession().getCurrentUrl(), hostName)) {
      // resource on a different server
      login = true;
    } else {
      String[] cred = view.getHttpAuthUsernamePassword(hostName, realmName);
      if ((cred != null) && (cred.length == 2) && !StringUtils.isNullOrEmpty(cred[0]) &&
          !StringUtils.isNullOrEmpty(cred[1])) {
        // After an error the stored password is set to null and the dialog opens, so credentials
        // that already failed are not sent again.
        if (errorOccurred) {
          login = true;
          view.setHttpAuthUsernamePassword(hostName, realmName, cred[0], null);
        } else {
          performLogin(hostName, realmName, cred[0], cred[1]);
          login = false;
        }
      } else if (reloadPending) {
        login = false;
      } else {
        login = true;
      }
    }

    if (login) {
      errorOccurred = false;
      // At most one LoginDialog is open at a time. errorOccurred is cleared whenever the dialog
      // path is taken.
      if (!DialogManager.containsDialog(new LoginDialog.LoginDialogKey())) {
        LoginDialog dlg = new LoginDialog(this, view, url, hostName, realmName, errorPage);
        Session session = getClientApp().getConfig();
        if (session != null) {
          session.registerDialog(dlg);
        }
        DialogManager.addDialog(dlg);
        getClientApp().openDialog(dlg, true);
      }
    }
  }

  /**
   * The main step of the login state machine, run under the lock on every page change. It only
   * advances when the session is logged in, auth is not required, no redirect is awaiting its
   * page, and the java.net cookie handler holds at least one cookie for the page URL.
   */
  @Override
  public void onPageStateChanged(WebView webView, String url, boolean isReady) {
    lock.lock();
    try {
      log.isTraceEnabled();

      Session session = getServiceHandle();
      AppSettings settings = getClientApp().getSession();
      StatusWebViewClient webClient = refreshSession();
      if (session != null && settings != null && webClient != null) {
        boolean isSessionLoggedIn = session.isLoggedIn();

        boolean isRedirectInProgress = (currentRedirect != null);

        // While the login is in progress and no redirect is current, page loads are stopped.
        if (isLoginInProgress() && !isRedirectInProgress) {
          webClient.stopLoadingQuietly();
        } else if (isSessionLoggedIn) {
          if (!isLoginRequired()) {
            try {
              // Reaching the home location page with no login sent yet issues the login with that
              // page's URL.
              if (!loginSent && isHomeLocation(url)) {
                loadLoginUrl(url, session);
              }
            } catch (MalformedURLException ex) {
            }
            if (redirecting && currentRedirect != null) {
              redirecting =
                  !StringUtils.equalsNullSafe(currentRedirect.getUrl().toString(), url);
            }
            if (!redirecting) {
              try {
                java.net.URI uri = new java.net.URI(url);
                // A default CookieHandler that is not a java.net.CookieManager throws
                // ClassCastException, which the catch below sends to handleError. A null handler
                // passes null to parseCookies.
                java.net.CookieManager httpCookieManager =
                    (java.net.CookieManager) CookieHandler.getDefault();
                List<HttpCookie> cookies =
                    FileUtils.parseCookies(uri, true, true,
                        (httpCookieManager != null) ? httpCookieManager.get(uri, null) : null);
                if ((cookies != null) && (cookies.size() > 0)) {
                  // a pending redirect restarts the state machine
                  int loginState = (isRedirectInProgress ? 0 : this.loginState);
                  switch (loginState) {
                  case 0:
                    HttpCookie cookie = FileUtils.findCookie(cookies, "FSC");

                    if (cookie != null) {
                      // A certificate counts as needed when the default service is active or the
                      // selected server has a KeyChain certificate. In that case the FSC cookie
                      // advances the state only after a login has been sent.
                      boolean brandedBuild = CloudServiceFragment.isDefaultServiceActive();
                      boolean certAvailable = ViewUtils.hasKeyChainCertificate(
                          CloudServices.findSelectedService().getServer());
                      boolean certNeeded = (brandedBuild || certAvailable);
                      if (!certNeeded || loginSent) {
                        if (isReady) {
                          webClient.stopLoadingQuietly();
                        } else {
                          // The login URL is loaded when there is no saved URL or no login has
                          // been sent. The saved URL is preferred over the page URL.
                          if (settings.getSavedLoginUrl() == null || !loginSent) {
                            loadLoginUrl(settings.getSavedLoginUrl() != null ? settings
                                .getSavedLoginUrl() : url, session);
                          }
                          // currentRedirect is cleared before processNextRedirect, because that
                          // method does nothing while a redirect is current.
                          this.loginState = LOGINSTATE_REDIRECTREQUIRED;
                          this.currentRedirect = null;
                          processNextRedirect();
                        }
                      }
                    }
                    break;

                  case LOGINSTATE_REDIRECTREQUIRED:
                    // The step to LOGINSTATE_LOGGEDIN waits for session storage and a page that is
                    // not yet ready. checkSession then applies the cookie expiry in the
                    // background.
                    if ((session.getStorage() != null) && (!isReady)) {
                      this.loginState = LOGINSTATE_LOGGEDIN;
                      webClient.stopLoadingQuietly();
                      checkSession();
                    }
                    break;

                  default:
                    break;
                  }
                }
              } catch (Throwable t) {
                handleError("handlePage", t);
              }
            }
          }
        } else {
          // When not logged in, the page-ready flag is cleared unless automatic offline mode is
          // on.
          if (!settings.isAutomaticOfflineMode()) {
            webClient.clearPageReady();
          }
        }
      }
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void onStarted(Session session, boolean redirect) {
    // Both onStarted and onAddressResolved post message 2, which handleMessage turns into
    // needsRelogin.
    onLoginSuccess();
  }

  @Override
  protected void onError(Throwable t) {
    lock.lock();
    try {
      // State and the one-time reload flag are reset under the lock before handleError schedules
      // the relogin.
      loginState = 0;
      facebookCookieSet = false;
      handleError("onError", t);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void onAddressResolved(InetAddress addr) {
    onLoginSuccess();
  }

  @Override
  public boolean isNavigationAllowed() {
    return true;
  }

  @Override
  public boolean setDrawerListener2(ClearCacheJob job) {
    return true;
  }

  /**
   * Stores the caller's list itself; processNextRedirect removes entries from it. If every URL has
   * already been dispatched, it returns false and starts nothing. An empty list returns false once
   * redirectUrls exists, but with redirectUrls null it sets redirectPending and goes straight to
   * startLoginTask.
   */
  @Override
  public synchronized boolean handleResults(List<HttpException> results) {
    pendingRedirects = results;
    boolean result;
    List<URL> urls = new ArrayList<>();
    for (HttpException r : results) {
      urls.add(r.getUrl());
    }
    if ((redirectUrls != null) && (redirectUrls.containsAll(urls))) {
      result = false;
    } else {
      redirectPending = true;
      processNextRedirect();
      result = true;
    }
    return result;
  }

  @Override
  public void onResolveFailed() {
  }

  @Override
  public void onLoginSuccess() {
    // Message 2 clears the page-ready flag and runs needsRelogin while the fragment is attached.
    getHandler3().sendEmptyMessage(2);
  }

  @Override
  protected void onSyncRequested() {
    setHomeEnabled(true);
    setDrawerIndicator(true);
    setActionBarNavigation(0, (SpinnerAdapter) null, (ActionBar.OnNavigationListener) null);

    if (CloudServiceFragment.isDefaultServiceActive()) {
      setTitleRes(R.string.StrAppName);
    } else {
      setTitle(getClientApp().getSession().getCloudServiceName());
    }
  }

  /**
   * Returns the current web client, which is null after onDestroyView. Callers check for null.
   */
  public StatusWebViewClient refreshSession() {
    return webClient;
  }

  @Override
  public void onFinished(ClearCacheJob job) {
    // Clearing authRequired lets onPageStateChanged advance again before the relogin that
    // onLoginSuccess posts.
    setAuthRequired(false);
    onLoginSuccess();
  }

  /**
   * When the challenge comes from the current page's host, the credentials are submitted directly
   * and the page is not reloaded; otherwise the page is reloaded. In both cases the WebView stores
   * the credentials, which onHttpAuthRequest can reuse later.
   */
  @Override
  public void performLogin(String hostName, String realmName, String userName, String password) {
    boolean reloadPage = true;
    StatusWebViewClient webClient = refreshSession();
    if (webClient != null && StatusWebViewClient.urlMatchesHost(webClient.getCurrentUrl(), hostName)) {
      reloadPage = false;
      submitCredentials(userName, password, null, LoginHelper.getClientId(getClientApp()));
    }

    StatusWebViewClient client = refreshSession();

    if (client != null) {
      WebView webView = client.getWebView();
      if (webView != null) {
        webView.setHttpAuthUsernamePassword(hostName, realmName, userName, password);
        if (reloadPage) {
          webView.reload();
        }
      }
    }
  }

  @Override
  public boolean isLoginRequired() {
    return authRequired;
  }

  /**
   * The initial state 0 has no constant. State 0 leads to LOGINSTATE_REDIRECTREQUIRED, which leads
   * to LOGINSTATE_LOGGEDIN. onError, needsRelogin and onDestroyView reset it to 0.
   */
  private static final int LOGINSTATE_LOGGEDIN = 100;
  private static final int LOGINSTATE_REDIRECTREQUIRED = 1;

  /**
   * Synchronized with the redirect methods because it clears the redirect queue and history. The
   * flags and the login are reset even offline. Only when online does it reset loginState, post
   * message 3 (reconnect) and reload the page with its history cleared. A malformed saved URL is
   * ignored here.
   */
  public synchronized void needsRelogin(long parentSession) {
    try {
      loginSent = false;
      reloadPending = false;
      Session session = getServiceHandle();
      if (session != null) {
        session.login(null, null, null, getClientApp().getSession().getSavedLoginUrl());
      }
    } catch (MalformedURLException ex) {
    }
    pendingRedirects = null;
    redirectUrls = null;
    if (CloudServiceFragment.isDefaultServiceActive()) {
      setTitleRes(R.string.StrAppName);
    } else {
      setTitle(getClientApp().getSession().getCloudServiceName());
    }
    if (online) {
      lock.lock();
      try {
        loginState = 0;
        getHandler3().sendEmptyMessage(3);
        StatusWebViewClient client = refreshSession();
        if (client != null) {
          client.reloadWithHistoryCleared(parentSession);
        }
      } finally {
        lock.unlock();
      }
    }
  }

  @Override
  public boolean isCancelable() {
    StatusWebViewClient webClient = refreshSession();
    // Returns true only if the WebView had history to go back through, so the back press is used
    // up for navigation.
    return (webClient != null) ? webClient.goBackIfPossible() : false;
  }

  /**
   * Does nothing when the client or session is missing. It returns true for every message, so none
   * is passed on after super.handleMessage.
   */
  @Override
  public boolean handleMessage(Message msg) {
    super.handleMessage(msg);
    StatusWebViewClient client = refreshSession();
    Session session = getServiceHandle();
    if (client != null && session != null) {
      switch (msg.what) {
      // Messages 2 and 4 break out of the switch into the relogin code after it; every other case
      // returns.
      case 2:
        break;

      case 3:
        session.reconnect(false, true, false);
        return true;

      case 4:
        shouldCloseAfterLogin();
        break;

      case 5:
        // Credentials arrive as {user, password, clientId}. They are submitted only when all three
        // are non-empty.
        if (msg.obj instanceof String[]) {
          String[] data = (String[]) msg.obj;
          if (data.length == 3) {
            String userName = data[0];
            String password = data[1];
            String clientId = data[2];
            if (!StringUtils.isNullOrEmpty(userName) && !StringUtils.isNullOrEmpty(password)) {
              if (!StringUtils.isNullOrEmpty(clientId)) {
                submitCredentials(userName, password, null, clientId);
              }
            }
          }
        }
        return true;

      case 1001:
        ViewUtils.setVisibleOrGone(progressBar, true);
        return true;

      case 1002:
        client.stopLoadingQuietly();

        // After successful login the current URL is stored for the next startup.
        getClientApp().getSession().setSavedLoginUrl(session.getRepositoryId());

        DeviceBindingManager bindingManager = session.getDeviceBinding();

        if (bindingManager != null) {

          final DeviceBindingManager deviceBinding = bindingManager;
          final CloudServices.CloudService cloudService =
              CloudServices.findSelectedService();

          // Device binding runs in the background so the handler thread does not wait on it.
          FileUtils.runInBackground(new Runnable() {

            @Override
            public void run() {
              deviceBinding.addBinding(session, cloudService);
            }

          });
        }

        ViewUtils.setVisibleOrGone(progressBar, false);
        return true;

      case 1003:
        if (notified) {
          client.stopLoadingQuietly();
        }
        ViewUtils.setVisibleOrGone(progressBar, false);
        return true;

      case 1004:
        // Offline, only the offline login page is shown and no relogin is attempted.
        if (!this.online) {
          invalidateMenu();
          client.showOfflineLoginPage();
          return true;
        }
        invalidateMenu();
        {
          EventLogger logger = getSettings().getLogin();
          long traceId = Telemetry.logText(0L, getSettings().getCurrentUser());
          try {
            logger.logWithArgs(traceId, 1012L, (byte) 50, (byte) 1);
            needsRelogin(traceId);
          } finally {
            logger.log(traceId, 1012L, (byte) 50, (byte) 2);
            Telemetry.end(traceId);
          }
        }
        return true;

      case 1005:
        try {
          String certificate = getClientApp().getSession().getSamlCertificate();
          // Logs in again with the stored SAML certificate. The session cookies are then removed
          // and needsRelogin runs, even if this login threw MalformedURLException.
          session.login(null, null, certificate, session.getRepositoryId());
        } catch (MalformedURLException ex) {
          invalidateMenu();
          client.showOfflineLoginPage();
          getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Login, ex));
        }
        {
          EventLogger eventLogger = getSettings().getLogin();
          long traceId = Telemetry.logText(0L, getSettings().getCurrentUser());
          try {
            eventLogger.logWithArgs(traceId, 1004L, (byte) 50, (byte) 1);

            removeSessionCookie2();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
              CookieManager.getInstance().removeExpiredCookie();
            }
            needsRelogin(traceId);
          } finally {
            eventLogger.log(traceId, 1004L, (byte) 50, (byte) 2);
            Telemetry.end(traceId);
          }
        }
        return true;

      case 1006:
        client.handleMessage(msg);
        // Marks a reload as pending so onHttpAuthRequest opens no dialog while it runs.
        reloadPending = true;
        return true;

      case 4000:
      case 4001:
      case 4002:
        boolean handled = client.handleMessage(msg);
        if (!handled) {
          client.showOfflineLoginPage();
        }
        return true;

      default:
        return true;
      }

      // messages 2 and 4 restart the login
      if (isAttached()) {

        if (refreshSession() != null) {
          // The page-ready flag is cleared before needsRelogin reloads the page.
          refreshSession().clearPageReady();
        }

        EventLogger logger = getSettings().getLogin();
        long traceId = Telemetry.logText(0L, getSettings().getCurrentUser());
        try {
          logger.logWithArgs(traceId, 1012L, (byte) 50, (byte) 1);
          needsRelogin(traceId);
        } finally {
          logger.log(traceId, 1012L, (byte) 50, (byte) 2);
          Telemetry.end(traceId);
        }
      }
    }
    return true;
  }

  @Override
  public android.support.v4.app.FragmentActivity getActivity() {
    return super.getActivity();
  }

  @Override
  public void onDetach() {
    // onDestroyView normally runs first and clears the client, so this releases it only if that
    // did not happen.
    super.onDetach();
    StatusWebViewClient webClient = refreshSession();
    if (webClient != null) {
      webClient.release();
    }
  }

  @Override
  public void onStop() {
    StatusWebViewClient client = refreshSession();
    if (client != null) {
      // Loading stops before super.onStop.
      client.stopLoading2();
    }
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    StatusWebViewClient client = refreshSession();
    if (client != null) {
      client.stopLoadingQuietly();
    }
    // The store is closed only while it is still connected, then dropped so handleError does not
    // use a closed store.
    if ((cookieStore != null) && cookieStore.isConnected()) {
      cookieStore.close();
      cookieStore = null;
    }

    if (client != null) {
      client.release();
      // Clearing the client makes refreshSession() return null, so callbacks that arrive late do
      // nothing.
      setWebClient(null);
    }
    // The next view starts the state machine again at 0.
    loginState = 0;
    progressBar = null;

    super.onDestroyView();
  }

  @Override
  public void w() {
    // The fragment is marked not ready and WebView timers are paused before the base class runs.
    setReady(false);
    StatusWebViewClient webClient = refreshSession();
    if (webClient != null) {
      webClient.pauseWebTimers();
    }
    super.w();
  }
}
