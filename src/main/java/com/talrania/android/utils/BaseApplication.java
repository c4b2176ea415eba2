/*
 * Base Android application that keeps the app's shared state: a list of registered screens, a
 * bounded queue of pending alert messages guarded by stateLock, and listeners on screenshot
 * folders, the media store and the accelerometer. Screens register themselves and are later looked
 * up by class or by latest activation time; dialogs, toasts and error dialogs go to the top
 * screen, or fall back to the application context. onCreate must run first, because it builds the
 * observers and sensor objects that attachCallback registers and updateSensorRegistration tears
 * down. Intent helpers open files or compose mail, and a five-minute cache remembers which MIME
 * types some installed app can view.
 */
package com.talrania.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.DocumentsProvider;
import android.provider.MediaStore;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.common.ActivityCallback;
import com.talrania.android.utils.common.DocumentsUtils;
import com.talrania.android.utils.common.MediaObserver;
import com.talrania.android.utils.common.PathObserver;
import com.talrania.android.utils.common.RootDetector;
import com.talrania.android.utils.common.ShakeDetector;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.common.ThreadUtils;
import com.talrania.android.utils.common.WebViewCookieManager;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.image.MimeType;
import com.talrania.android.utils.logging.FileLogHandler;
import com.talrania.android.utils.logging.Level2;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.logging.LogHelper;
import com.talrania.android.utils.objects.ObjectUtils;
import com.talrania.android.utils.ui.Alert.ErrorKind;
import com.talrania.android.utils.ui.base.Alertable;
import com.talrania.android.utils.ui.base.ScreenBase;
import com.talrania.android.utils.ui.dialog.DialogBundle;
import com.talrania.android.utils.useragent.ExpiryPolicy;
import com.talrania.android.utils.useragent.UserAgent;
import com.talrania.android.utils.useragent.UserAgentSource;
import com.talrania.android.utils.webservice.KeyService;
import com.talrania.android.utils.webservice.userdata.NullRequest;

import iaik.security.provider.IAIK;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.security.PrivateKey;
import java.security.Security;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BaseApplication extends Application implements Iterable<ScreenBase> {

	/**
	 * Logger shared by this class and subclasses; warnings from failed activity starts are written
	 * here.
	 */
	protected static final Log2 LOG = Log2.getLogger(BaseApplication.class);

    /**
     * Set by the constructor, so getInstance returns null until Android has built the Application
     * object.
     */
    protected static BaseApplication instance = null;

    protected BaseApplication() {
        instance = this;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * Pool sizing follows the processor count: with 4 processors the core size is 5 and the
     * maximum is 9.
     */
    private static final int CPU_COUNT = Runtime.getRuntime()
            .availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = (2 * CPU_COUNT) + 1;

    public abstract boolean isDebuggable();

    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * Accelerometer listener; attachCallback hands it the callback and onActivityCount resets it.
     */
    private ShakeDetector sensorListener;

    private CookieManager cookieManager;

    /**
     * Names pool threads "MultiAsyncTask #1", "#2" and so on; the atomic counter keeps names
     * unique when threads are created concurrently.
     */
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {

        private final AtomicInteger counter = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "MultiAsyncTask #" + counter.getAndIncrement());
        }
    };

    /**
     * Bounded to 48 tasks; ThreadPoolExecutor adds threads beyond the core size only once this
     * queue is full.
     */
    private static final BlockingQueue<Runnable> POOL_QUEUE = new LinkedBlockingQueue<Runnable>(
            48);

    /**
     * Shared pool: idle threads above the core size end after one second, and once 48 tasks are
     * queued and the maximum thread count is busy, further submissions are rejected by the default
     * abort policy with RejectedExecutionException.
     */
    public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAX_POOL_SIZE, 1, TimeUnit.SECONDS, POOL_QUEUE,
            THREAD_FACTORY);

    /**
     * Carries a trailing slash so the directory names below can be appended directly.
     */
    private static final String storageRoot = Environment.getExternalStorageDirectory().toString() + "/";
    private static final List<String> screenshotDirectories = screenshotDirectories();

    /**
     * Builds the three watched folders under the external storage root: DCIM/Screenshots/,
     * Pictures/Screenshots/ and a top-level Screenshots/.
     */
    private static List<String> screenshotDirectories() {
        ArrayList<String> directories = new ArrayList<String>();
        directories.add(storageRoot + Environment.DIRECTORY_DCIM + "/Screenshots/");
        directories.add(storageRoot + Environment.DIRECTORY_PICTURES + "/Screenshots/");
        directories.add(storageRoot + "Screenshots/");
        return directories;
    }

    /**
     * File log handler; non-null only while file logging is on, see setupLogging.
     */
    protected FileLogHandler fileCache = null;

    /**
     * Synchronized wrapper so single add, remove and contains calls from several threads do not
     * corrupt the list.
     */
    protected final List<ScreenBase> activeComponents = Collections.synchronizedList(new ArrayList<ScreenBase>());

    /**
     * Guards pendingMessages; being reentrant, a holder can call removePendingMessages, which
     * locks again on the same thread.
     */
    protected final ReentrantLock stateLock = new ReentrantLock();

    /**
     * At most 10 entries, kept by addPendingMessage; readers take a copy under stateLock before
     * building text.
     */
    protected List<Alertable> pendingMessages = new ArrayList<Alertable>(10);

    /**
     * Both timestamps use SystemClock.elapsedRealtime and are only written while isInForeground is
     * false.
     */
    protected long lastWindowTime = 0l;
    protected long lastElapsedTime = 0l;

    private boolean debugMode = false;
    private final ArrayList<PathObserver> fileObservers = new ArrayList<PathObserver>();
    private final ArrayList<MediaObserver> mediaObservers = new ArrayList<MediaObserver>();

    private void initDebugFlag() {
        // Debug mode holds only for a non-debuggable build running on a device RootDetector
        // reports as rooted.
        debugMode = !isDebuggableApp() && new RootDetector().isRooted();
    }

    /**
     * On every release except Android 6.0 (API 23) the screenshot folders are watched directly;
     * setupMediaObservers covers exactly that release, so one of the two mechanisms is always set
     * up.
     */
    private void setupFileObservers() {
        if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.M)
            for(final String screenshotDirectory: screenshotDirectories) {
                fileObservers.add(new PathObserver(screenshotDirectory));
            }
    }

    private void setupMediaObservers() {
        // On Android 6.0 the internal and external image tables of the media store are watched
        // instead, each filtered by the screenshot folders.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.M) {
            mediaObservers.add(new MediaObserver(android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                    screenshotDirectories));
            mediaObservers.add(new MediaObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    screenshotDirectories));
        }
    }

    private void initSensors() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device without an accelerometer; attachCallback
        // checks sensor for null before registering.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorListener = new ShakeDetector();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LocaleProvider.init();

        // Registers the IAIK provider at the end of the JCA provider list, so it serves algorithms
        // the earlier providers lack or is chosen when named explicitly.
        Security.addProvider(new IAIK());

        // Logging is set up before the other steps so their log output reaches the file handler on
        // debuggable builds.
        setupLogging(false);
        initDebugFlag();
        setupFileObservers();
        setupMediaObservers();
        // Only creates the objects; nothing listens until attachCallback registers them.
        initSensors();

    }

    @Override
    public void onTerminate() {
        // Subclass cleanup runs before the platform's own teardown.
        onDestroyApp();
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {

        // Finishes and drops every screen not marked retained; the explicit iterator is needed so
        // remove can be called during the loop.
        for (Iterator<ScreenBase> iter = activeComponents.iterator(); iter
                .hasNext();) {
            ScreenBase component = iter.next();
            // Any failure, including a screen that is not an Activity, is swallowed so one bad
            // entry does not stop the loop; such an entry stays in the list.
            try {
                if (!component.isRetained()) {
                    Activity activity = (Activity) component;
                    activity.finish();
                    iter.remove();
                }
            } catch (Throwable e) {
            }
        }

        super.onLowMemory();
    }

    protected int defaultErrorMessageId() {
        return R.string.StrInternalError;
    }

    public String getDefaultErrorMessage() {
        return getString(defaultErrorMessageId());
    }

    /**
     * Read under stateLock so the answer is consistent with concurrent add and remove.
     */
    public boolean hasPendingMessages() {
        stateLock.lock();
        try {
            return !pendingMessages.isEmpty();
        }
        finally {
            stateLock.unlock();
        }
    }

    public abstract ExpiryPolicy getSettings();

    //-/// ABSTRACT ERROR REPORTING HOOKs (default implementation, override as necessary)

    public int mapCode(final int error) {
        return error;
    }

    /**
     * Identity default; subclasses can substitute another animation resource.
     */
    public int loadAnimation(final int animRes) {
        return animRes;
    }

    protected abstract Class<?> getDialogActivityClass();
    protected abstract Class<?> getErrorActivityClass();

    public String getFeedbackEmail() {
        return null;
    }

    public KeyService getErrorReporter() {
        return NullRequest.getInstance();
    }

    public UserAgentSource getCrashHandler() {
        return UserAgent.getInstance();
    }

    /**
     * Ignores the error and kind in this default and always returns the generic internal-error
     * string id.
     */
    public int errorMessageId(final Throwable error,
                              final ErrorKind kind) {
        return defaultErrorMessageId();
    }

    /**
     * Builds, but does not show, a dialog over a snapshot of the pending messages taken under
     * stateLock.
     */
    public AlertDialog.Builder createAlertDialog(
            final Context context) {
        AlertDialog.Builder builder = null;

        stateLock.lock();
        try {
            final List<Alertable> alerts = copyPendingMessages();

            builder = new AlertDialog.Builder(context);
            builder.setTitle(titleForMessages(alerts));

            builder.setCancelable(true);
            builder.setMessage(buildMessageText(alerts));

            // Pressing OK removes only the messages in the snapshot, so messages queued after the
            // dialog was built stay pending.
            builder.setPositiveButton(R.string.StrOK,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                                            final int id) {
                            removePendingMessages(alerts);
                            dialog.cancel();
                        }
                    });
        }
        finally {
            stateLock.unlock();
        }
        return builder;
    }


    //// PUBLIC FRAMEWORK HOOKS (default implementation, override as necessary)

    public void applyActivityTheme(final Activity activity) {
        if (null != activity) {

            // Sets the default theme on every activity, whatever the debug state.
            activity.setTheme(R.style.DefaultActivityTheme);

            // When isDebuggable is true, FLAG_SECURE is set, which blocks screenshots and
            // recording of the window.
            if (isDebuggable()) {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }

        }
    }

    /**
     * Once more than two activities are counted, processActivity runs with a null URI, and the
     * shake detector is reset when it reports true.
     */
    public void onActivityCount(final Activity activity, final int count) {
        if (count > 2) {
            if (processActivity(activity, null)) {
                getSensorListener().reset();
            }
        }
    }

    /**
     * Only windows without FLAG_SECURE are passed on, so windows protected by applyActivityTheme
     * are never processed.
     */
    public void handleActivityUri(final Activity activity, final Uri uri) {
        if (null != activity) {
            if (!((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE)
                    != 0)) {
                processActivity(activity, uri);
            }
        }
    }

    public abstract boolean processActivity(final Activity activity,
                                            final Uri uri);

    public void notifyUriChanged(final Uri uri) {
        if (null != uri) {
            try {
                // A NullPointerException raised here is ignored, so a failed notification never
                // reaches the caller.
                getContentResolver().notifyChange(uri, null, false);
            }
            catch (final NullPointerException ignore) {
            }
        }
    }

    /**
     * Opens the error activity with the given extras; FLAG_ACTIVITY_NEW_TASK is required because
     * it is started from the application context, not from an activity.
     */
    public void showFeedback(Bundle state) {
        Intent dialogIntent = new Intent(getApplicationContext(), getErrorActivityClass());
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.putExtras(state);

        try {
            getApplicationContext().startActivity(dialogIntent);
        } catch (Throwable e) {
            LOG.warn(LOG.getName() + "::showFeedback:: failed to startActivity: ", e);
        }
    }

    /**
     * Stores the WebView cookie manager and installs a WebViewCookieManager that accepts all
     * cookies as the process-wide default CookieHandler for java.net connections.
     */
    public void setCookieManager(final CookieManager manager) {
        this.cookieManager = manager;
        CookieHandler.setDefault(new WebViewCookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    //// COMPONENT LIFECYCLE FRAMEWORK HOOKS (default implementation, override as necessary)

    public void attachCallback(final ActivityCallback callback) {
        if (isSensorEnabled()) {
            if (getFileObservers() != null) {
                for (final PathObserver observer : getFileObservers()) {
                    observer.setListener(callback);
                    observer.register();
                }
            }
            if(getMediaObservers() != null) {
                for (final MediaObserver observer: getMediaObservers()) {
                    observer.setListener(callback);
                    observer.register();
                }
            }
        }

        if (isSensorRegistrationEnabled()) {
            // The accelerometer may be missing, so registration is skipped when sensor is null;
            // SENSOR_DELAY_UI gives a rate suited to user-interface updates.
            if (sensorManager != null && getSensorListener() != null && sensor != null) {
                getSensorListener().setListener(callback);
                sensorManager.registerListener(getSensorListener(), sensor,
                        SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    /**
     * Empty hook, called from onTerminate, for subclasses to release resources.
     */
    public void onDestroyApp() {
    }

    public void showDialog(final DialogBundle state) {
        openDialog(state, false);
    }

    /**
     * Queues a message unless an equal one is already pending, keeping at most 10.
     */
    public void addPendingMessage(final Alertable message) {
        stateLock.lock();
        try {
            if (!pendingMessages.contains(message)) {
                if (message.getCause() != null) {
                    LOG.isInfoEnabled();
                }
                // When full, the newest entry is dropped before adding: with 10 queued, the 10th
                // is replaced and the first nine stay.
                while (pendingMessages.size() >= 10) {
                    pendingMessages.remove(pendingMessages.size() - 1);
                }
                pendingMessages.add(message);
            }
        }
        finally {
            stateLock.unlock();
        }
    }

    /**
     * Ignores null and screens already registered, so repeated calls from lifecycle methods add
     * one entry.
     */
    public <T extends ScreenBase> void registerComponent(
            final T component) {
        if ((component != null) && !activeComponents.contains(component)) {
            activeComponents.add(component);
        }
    }

    /**
     * Prefers the top screen's own toast, but when touch exploration is on, or no screen is
     * active, falls back to an application-context toast.
     */
    public void showToast(final String message, final int id,
                          final int duration) {
        ScreenBase component = getTopActivity();
        if (component != null && !isAccessibilityActive()) {
            component.showToast(message, id, duration);
        } else {
            // the application context is good enough for displaying a Toast
            showToastSafely(message, id, duration);
        }
    }

    /**
     * True only when accessibility and touch exploration are both enabled.
     */
    private boolean isAccessibilityActive() {
        AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am != null) {
            boolean an = am.isEnabled();
            boolean at = am.isTouchExplorationEnabled();
            if (an && at) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts to the main thread, where a toast must be created; a non-empty message wins, otherwise
     * id is used as a string resource.
     */
    public void showToastSafely(final String message, final int id, final int duration) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!StringUtils.isNullOrEmpty(message)) {
                        Toast.makeText(BaseApplication.getInstance(), message,
                                duration).show();
                    } else {
                        Toast.makeText(BaseApplication.getInstance(), id,
                                duration).show();
                    }
                } catch (Throwable e) {
                    // A failure, for example an invalid resource id, is logged rather than thrown
                    // on the main thread.
                    LOG.warn(LOG.getName() + "::showToastInRunnable::fireToastRunnable:: failed to show toast for application context: ", e);
                }
            }
        });
    }

    /**
     * With active true and the matching switch enabled, the first branch does nothing and
     * registrations stay as they are; otherwise listeners are cleared and the observers
     * unregistered.
     */
    public void updateSensorRegistration(final boolean active) {
        if (isSensorEnabled() && active) {

        } else {
            if (getFileObservers() != null) {
                for (final PathObserver observer: getFileObservers()) {
                    observer.setListener(null);
                    observer.unregister();
                }
            }
            if(getMediaObservers() != null) {
                for (final MediaObserver observer: getMediaObservers()) {
                    observer.setListener(null);
                    observer.unregister();
                }
            }
        }

        // The shake detector is unregistered independently of the file and media observers, driven
        // by its own switch.
        if (isSensorRegistrationEnabled() && active) {

        } else {
            if (sensorManager != null && getSensorListener() != null) {
                sensorManager.unregisterListener(getSensorListener());
            }
        }
    }

//-// IMPLEMENTATION

    public boolean isDebuggableApp() {
        // Reads the debuggable flag set by the manifest or build type.
        return ((getApplicationInfo().flags &
                android.content.pm.ApplicationInfo
                        .FLAG_DEBUGGABLE) != 0);
    }

    /**
     * Starts a VIEW intent for the file, optionally through a chooser titled with the display name
     * or the file name; returns whether an activity was started.
     */
    public boolean openFile(final Context context, final File file,
                            final String displayName, final String mimeType,
                            final boolean display) {
        boolean result = false;

        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        // setDataAndType() internally calls setType() or setData() with null...
        if (null != mimeType) {
            intent.setDataAndType(Uri.fromFile(file), mimeType);
        }
        else {
            intent.setData(Uri.fromFile(file));
        }

        if (!StringUtils.isNullOrEmpty(displayName)) {
            intent.putExtra(Intent.EXTRA_TITLE, displayName);
        }

        try {
            final Intent chooser;
            if (display) {
                chooser = Intent.createChooser(
                        intent,
                        MessageFormat.format(getString(R.string.StrOpenFileWithApp),
                                ((null != displayName) ? displayName : file.getName())));
                // NEW_TASK is needed whenever the context is not an activity, and MULTIPLE_TASK
                // lets each opened file get its own task.
                chooser.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            else {
                chooser = intent;
                chooser.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // On Android 7.0 and later, LAUNCH_ADJACENT asks for the viewer to open beside the
            // current window in split-screen mode.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
            }

            context.startActivity(chooser);
            result = true;
        }
        catch (final android.content.ActivityNotFoundException ignore) {
            // With no app for the MIME type, the call is retried once with the type dropped, so
            // matching falls back to the file URI; that retry has a null type and cannot recurse
            // again.
            if (null != mimeType) {
                result = openFile(context, file, displayName, null, display);
            }
        }
        catch (final Throwable nonrecoverable) {
            LOG.warn(LOG.getName() + "::startActivityOpenFile: failed to startActivity: ", nonrecoverable);
        }

        return result;
    }

    /**
     * Composes an ACTION_SEND intent; empty recipient arrays and empty subjects are left out, and
     * the result says whether an activity was started.
     */
    public boolean sendMail(final Context context, final String[] to, final String[] cc, final String[] bcc,
                            final String subject,
                            final String body,
                            final String html,
                            final Object attachment, final String contentType, final boolean display) {
        boolean result = false;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        if (to != null && to.length > 0) {
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        }

        if (cc != null && cc.length > 0) {
            intent.putExtra(Intent.EXTRA_CC, cc);
        }

        if (bcc != null && bcc.length > 0) {
            intent.putExtra(Intent.EXTRA_BCC, bcc);
        }

        if (!StringUtils.isNullOrEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (body != null) {
            // The rfc822 type restricts matching to mail apps; an attachment content type set
            // below replaces it.
            intent.setType("message/rfc822");
            if (!StringUtils.isNullOrEmpty(html)) {
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    body);
                intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
            }
            else {
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    body);
            }
        }


        // Accepts a Uri, a File turned into a file URI, or a string parsed as a URI; any other
        // type throws IllegalArgumentException, outside the try block, so it reaches the caller.
        if (null != attachment) {
            if (null != contentType) {
                intent.setType(contentType);
            }
            if (attachment instanceof Uri) {
                intent.putExtra(Intent.EXTRA_STREAM, ((Uri) attachment));
            } else if (attachment instanceof File) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile((File) attachment));
            } else if (attachment instanceof String) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse((String) attachment));
            } else {
                throw new IllegalArgumentException("Attachment type not supported");
            }
        }

        try {
            final Intent chooser;
            if (display) {
                chooser = Intent.createChooser(
                    intent,
                    getString(R.string.StrSendMailWithApp));
                chooser.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            else {
                chooser = intent;
                chooser.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
            }

            context.startActivity(chooser);
            result = true;
        } catch (final android.content.ActivityNotFoundException ignore) {
        } catch (final Throwable nonrecoverable) {
            LOG.warn(LOG.getName() + "::startActivityOpenMail:: failed to startActivity: ", nonrecoverable);
        }

        return result;
    }

    /**
     * Key format is "mimeString___extension"; for example a PNG type gives "image/png___png",
     * which splitCacheKey turns back into two parts.
     */
    private String cacheKeyOf(final MimeType mimeType) {
        return mimeType.toMimeString() + "___" + mimeType.getExtension();
    }

    /**
     * Records the time only while the app is in the background, so a value taken in the foreground
     * never overwrites it.
     */
    private void setLastWindowTime(long lastWindowTime) {
        if (!isInForeground()) {
            this.lastWindowTime = lastWindowTime;
        }
    }

    // caches whether an activity can open a "type___extension" pair
    private final com.google.common.cache.LoadingCache<String, Boolean> resultCache = com.google.common.cache.CacheBuilder.newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .build(new com.google.common.cache.CacheLoader<String, Boolean>() {
                @Override
                public Boolean load(String key) {
                    final String[] parts = splitCacheKey(key);
                    return canOpenFileType(parts[0], parts[1]);
                }
            });

    private String[] splitCacheKey(final String key) {
        return key.split("___");
    }

    /**
     * Looks the type up in the cache; if the loader fails, asks the package manager directly
     * without caching the answer.
     */
    public boolean isOpenable(final MimeType mimeType) {
        boolean result = false;
        try {
            result = resultCache.get(cacheKeyOf(mimeType)).booleanValue();
        } catch (ExecutionException e) {
            LOG.warn("ExtendedApplication::isStartActivityOpenFile:: Unable to determine!");
            result = canOpenFileType(mimeType.toString(), mimeType.getExtension());
        }
        return result;
    }

    /**
     * Parses the string into a MimeType for the cache key; the fallback passes the raw string with
     * no extension.
     */
    public boolean isOpenableType(final String mimeType) {
        boolean result = false;
        try {
            result = resultCache.get(cacheKeyOf(MimeType.parse(mimeType))).booleanValue();
        } catch (ExecutionException e) {
            LOG.warn("ExtendedApplication::isStartActivityOpenFile:: Unable to determine!");
            result = canOpenFileType(mimeType, null);
        }
        return result;
    }

    /**
     * Asks whether any activity handles a VIEW intent built from the type and a dummy file
     * "test.extension"; with neither type nor extension it returns false without querying.
     */
    private boolean canOpenFileType(final String mimeType, final String extension) {
        boolean result = false;

        Intent testIntent = new Intent();
        testIntent.setAction(Intent.ACTION_VIEW);

        if (mimeType != null) {
            if (extension != null) {
                testIntent.setDataAndType(Uri.fromFile(new File("test." + extension)), mimeType);
            } else {
                testIntent.setType(mimeType);
            }
        } else if (extension != null) {
            testIntent.setData(Uri.fromFile(new File("test." + extension)));
        } else {
            return result;
        }

        testIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            final PackageManager packageManager = getPackageManager();

            // MATCH_DEFAULT_ONLY keeps only activities that accept implicit intents, the ones
            // openFile could reach.
            List list = packageManager.queryIntentActivities(testIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);

            if ( list.size() > 0 || list.size() > 0 ) {
                result = true;
            }
        }
        catch(ActivityNotFoundException ex) {
            // Falls back to trying the extension alone and then the type alone; each of those
            // calls has one null argument, so this branch is not reached again.
            if (mimeType != null && extension != null &&
                    (canOpenFileType(null, extension) ||
                    canOpenFileType(mimeType, null))) {
                result = true;
            }
        }
        catch (final Throwable nonrecoverable) {
            LOG.warn(LOG.getName() + "::isStartActivityOpenFile:: failed to queryIntentActivities: ", nonrecoverable);
        }

        return result;
    }

    /**
     * Shows the dialog on the top screen, or, unless autodiscard is set, starts the dialog
     * activity carrying the bundle under "DialogActivityId".
     */
    public boolean openDialog(final DialogBundle state,
                              final boolean autodiscard) {
        boolean result = false;
        ScreenBase component = getTopActivity();
        if (component != null) {
            component.showDialog(state);
            result = true;
        } else {
            if (!autodiscard) {
                Intent dialogIntent = new Intent(getApplicationContext(), getDialogActivityClass());
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogIntent.putExtra("DialogActivityId", state);

                try {
                    getApplicationContext().startActivity(dialogIntent);
                } catch (Throwable e) {
                    LOG.warn(LOG.getName() + "::openDialog:: failed to startActivity: ", e);
                }
                // Reports true once the start was attempted, even if startActivity failed and was
                // only logged.
                result = true;
            }
        }
        return result;
    }

    /**
     * Matches the exact runtime class; subclasses of cls do not count.
     */
    public boolean hasComponent(final Class<?> cls) {
        if (!activeComponents.isEmpty()) {
            for (final ScreenBase component : activeComponents) {
                if (component.getClass().equals(cls)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isAllowed(final String command) {
        return true;
    }

    /**
     * Among screens of exactly class cls, returns the one with the largest getActiveSince; on a
     * tie the earlier one in the list is kept, and null when none matches.
     */
    public ScreenBase findComponent(Class<?> cls) {
        ScreenBase active = null;
        if (!activeComponents.isEmpty()) {
            for (final ScreenBase component : activeComponents) {
                if (component.getClass().equals(cls)) {
                    if (active == null || active.getActiveSince() < component.getActiveSince()) {
                        active = component;
                    }
                }
            }
        }

        return active;
    }

    /**
     * Picks the screen with the latest activation time, or null when no screen has a positive one.
     */
    public ScreenBase getTopActivity() {
        ScreenBase active = null;
        if (!activeComponents.isEmpty()) {
            for (final ScreenBase component: activeComponents) {
                // components without an activation time are skipped
                if (component.getActiveSince() > 0l) {
                    if (active == null || active.getActiveSince() < component.getActiveSince()) {
                        active = component;
                    }
                }
            }
        }
        return active;
    }

    /**
     * Returns a detail of {@code error} to show in a message, or null.
     */
    public Object extractErrorInfo(final Throwable error, final ErrorKind kind) {
        Object result = null;

        // Every kind takes the default branch, so a RepositoryException always yields its type's
        // name.
        if (error instanceof RepositoryException) {
            switch(kind){
                default:
                    final RepositoryException rep = (RepositoryException) error;
                    result = rep.getType().getName();
                    break;
            }
        } else if (error instanceof HttpException ) {

            switch(kind){
                default:
                    // Takes the last path segment of the URL's file part without the query; for
                    // "/docs/report%20v2.pdf?x=1" the slash search starts from '?' and
                    // "report%20v2.pdf" goes to StringUtils.urlDecode.
                    if (((HttpException) error).getUrl() != null) {
                        String url = ((HttpException) error).getUrl().getFile();
                        // An empty file part returns the URL object itself instead of a string.
                        if (StringUtils.isNullOrEmpty(url)) {
                            result = ((HttpException) error).getUrl();
                            break;
                        }
                        int end = url.lastIndexOf('?');
                        int start = (end > 0) ? url.lastIndexOf('/', end) : url.lastIndexOf('/');
                        // start and end must be above zero; a slash at index 0, as in "/a?b",
                        // gives start 0, so the end branch returns "/a".
                        if (start > 0 && end > 0) {
                            result = StringUtils.urlDecode(url.substring(start + 1, end));
                            break;
                        }
                        if (start > 0) {
                            result = StringUtils.urlDecode(url.substring(start + 1));
                            break;
                        }
                        if (end > 0) {
                            result = StringUtils.urlDecode(url.substring(0, end));
                            break;
                        }
                        result = StringUtils.urlDecode(url);

                    }
                    break;
            }
        } else if (error instanceof FileNotFoundException) {

            result = error.getMessage();

        } else if(error instanceof MalformedURLException) {

            // Only the Login kind gets a detail, the app name; other kinds return null.
            switch (kind) {
                case Login:
                    result = getString(R.string.StrAppName);
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    protected abstract String formatMessage(final Alertable message);

    public String getAppName() {
        return getString(R.string.StrAppName);
    }

    /**
     * Finishes every registered activity and returns how many; entries are not removed here.
     */
    public int finishAllActivities() {
        int result = 0;

        if (!activeComponents.isEmpty()) {
            for (final ScreenBase component: activeComponents) {
                if (component instanceof Activity) {
                    ++result;
                    ((Activity)component).finish();
                }
            }
        }

        return result;
    }

    /**
     * Delegates to showErrorDialog(false): with a top screen its dialogs are refreshed, otherwise
     * the dialog activity is started in error mode.
     */
    public void dismissErrorDialogs() {
        showErrorDialog(false);
    }

    /**
     * Same fallback as openDialog, except the top screen only refreshes its dialogs and the
     * started activity receives the "ErrorDialog" flag.
     */
    public boolean showErrorDialog(final boolean autodiscard) {

        boolean result = false;
        ScreenBase component = getTopActivity();
        if (component != null) {
            component.refreshDialogs();
            result = true;
        } else {
            if (!autodiscard) {
                Intent dialogIntent = new Intent(getApplicationContext(), getDialogActivityClass());
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogIntent.putExtra("ErrorDialog", true);

                try {
                    getApplicationContext().startActivity(dialogIntent);
                } catch (Throwable e) {
                    LOG.warn(LOG.getName() + "::showErrorDialog:: failed to startActivity: ", e);
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Shows every pending message as one toast and removes exactly those shown; the -1 id is not
     * used because buildMessageText always yields text.
     */
    public void showPendingMessages(final int duration) {
        stateLock.lock();
        try {
            final List<Alertable> alerts = copyPendingMessages();
            showToast(buildMessageText(alerts).toString(), -1, duration);
            // Removing while still holding stateLock works because the lock is reentrant, and
            // means no message can be added between showing and removing.
            removePendingMessages(alerts);
        }
        finally {
             stateLock.unlock();
        }
    }

    public void markElapsedRealtime() {
        setLastWindowTime(SystemClock.elapsedRealtime());
    }

    public long getLastWindowTime() {
        return lastWindowTime;
    }

    private void setLastElapsedTime(long lastElapsedTime) {
        if (!isInForeground()) {
            this.lastElapsedTime = lastElapsedTime;
        }
    }

    protected void markLastElapsedTime() {
        setLastElapsedTime(SystemClock.elapsedRealtime());
    }

    public long getLastElapsedTime() {
        return lastElapsedTime;
    }

    /**
     * Removes every entry equal to component under ObjectUtils.areEqual, so duplicates do not
     * survive.
     */
    public <T extends ScreenBase> void removeComponent(final T component) {
        for (final Iterator<ScreenBase> iterator = activeComponents.iterator(); iterator.hasNext(); ) {
            final ScreenBase activeComponent = iterator.next();
            if (ObjectUtils.areEqual(activeComponent,component)) {
                iterator.remove();
            }
        }
    }

    /**
     * Does not open the URI; it only notifies content observers registered on it, and skips null
     * or empty strings.
     */
    public void openUri(final String uriString) {
        if (!StringUtils.isNullOrEmpty(uriString)) {
            notifyUriChanged(Uri.parse(uriString));
        }
    }

    /**
     * Turning file logging on is idempotent, since the handler is created once; turning it off
     * lowers the level to WARN2 and closes the handler only if detaching it worked.
     */
    public void setupLogging(final boolean debug) {
        if (debug || isDebuggableApp()) {
            if (fileCache == null) {
                fileCache = LogHelper.createFileHandler();
                fileCache.applyLevel(Level2.DEBUG2);
                LogHelper.setLevel(Level2.ALL2);
            }
        }
        else {
            if (fileCache != null) {
                LogHelper.setLevel(Level2.WARN2);
                // If detaching fails, the handler stays referenced and open, and the next call
                // with debug off tries again.
                if (LogHelper.detachHandler(fileCache)) {
                    fileCache.close();
                    fileCache = null;
                }
            }
        }
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    protected boolean isSensorRegistrationEnabled() {
        return true;
    }

    protected boolean isSensorEnabled() {
        return true;
    }

    /**
     * Tears down the screenshot observers and shake listener by forcing
     * updateSensorRegistration(false); no dialog is touched directly.
     */
    public void dismissAllDialogs() {
        updateSensorRegistration(false);
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }

    @Override
    public Iterator<ScreenBase> iterator() {
        return activeComponents.iterator();
    }

    public ServiceRegistry getStatsManager() {
        return ServiceRegistry.getInstance();
    }

    public abstract com.app.telemetry.Sender getHttpClient();

    public abstract boolean isInForeground();

    /**
     * KeyChain.getPrivateKey may block while binding to the system key store, so this must not be
     * called on the main thread.
     */
    public PrivateKey loadPrivateKey(String alias) throws KeyChainException, InterruptedException {
        final PrivateKey privateKey = KeyChain.getPrivateKey(this, alias);
        // On Android 4.1 (API 16) alone, the key is also added to the privateKeys list, which
        // keeps a reference to it for the life of the application.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN) {
            addPrivateKey(alias, privateKey);
        }
        return privateKey;
    }

    private boolean addPrivateKey(final String alias, final PrivateKey privateKey) {
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN) {
            return getPrivateKeys().add(privateKey);
        }
        return false;
    }

    /**
     * Creates the list lazily on API 16; on every other release it returns null, so callers check
     * the version first, as addPrivateKey does.
     */
    private ArrayList<PrivateKey> getPrivateKeys() {
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN) {
            if (privateKeys == null) {
                privateKeys = new ArrayList<>();
            }
        }
        return privateKeys;
    }

    private ArrayList<PrivateKey> privateKeys = null;

    public ArrayList<PathObserver> getFileObservers() {
        return fileObservers;
    }

    public ArrayList<MediaObserver> getMediaObservers() {
        return mediaObservers;
    }

    public ShakeDetector getSensorListener() {
        return sensorListener;
    }

    /**
     * Combines name and code, for example "2.3" and 41 give "2.3_b41"; if the package is not
     * found, an empty string is returned.
     */
    public String getVersionNameWithBuild() {
        String version = "";

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName + "_b" + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
        }
        return version;
    }

    /**
     * Returns 0 when package information cannot be read.
     */
    public int getVersionCode() {
        int version = 0;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
        }
        return version;
    }

    public String getVersionName() {
        String version = "";

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
        }
        return version;
    }

    /**
     * Derives the content authority from the provider class the subclass supplies.
     */
    public String getProviderAuthority() {
        return DocumentsUtils.documentsAuthority(getDocumentsProviderClass());
    }

    public abstract Class<? extends DocumentsProvider> getDocumentsProviderClass();

    /**
     * Caller must hold stateLock; the copy lets text be built, and messages removed later, without
     * touching the live list.
     */
    private List<Alertable> copyPendingMessages() {
        final List<Alertable> alerts = new ArrayList<Alertable>(pendingMessages.size());
        alerts.addAll(pendingMessages);
        return alerts;
    }

    /**
     * Joins message texts with newlines and trims the final one: "A" and "B" give "A\nB"; an empty
     * list gives the internal-error string.
     */
    private CharSequence buildMessageText(
            final List<Alertable> alerts) {
        final StringBuilder messageText = new StringBuilder(256);

        if (!alerts.isEmpty()) {
            for (final Alertable message : alerts) {
                messageText.append(message.getText(this)).append('\n');
            }
            messageText.setLength(messageText.length() - 1);
        } else {
            messageText.append(getString(R.string.StrInternalError));
        }
        return messageText;
    }

    private void removePendingMessages(
            final List<Alertable> alerts) {
        stateLock.lock();
        try {
            pendingMessages.removeAll(alerts);
        }
        finally {
            stateLock.unlock();
        }
    }

    /**
     * Returns the generic error title unless every message has the same key, compared with !=, in
     * which case the first message is formatted; keys k, k, j give the generic title.
     */
    private String titleForMessages(final List<Alertable> alerts) {
        Alertable message = null;

        if (!alerts.isEmpty()) {
            for (final Alertable mssg : alerts) {
                if (message == null) {
                    message = mssg;
                }
                else if (message.getKey() != mssg.getKey()) {
                    message = null;
                    break;
                }
            }
        }

        return ((message == null) ? getString(R.string.StrError)
                : formatMessage(message));
    }
}
