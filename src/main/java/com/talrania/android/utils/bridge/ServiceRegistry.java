/*
 * Keeps one telemetry EventLogger per application area in static fields and declares each logger's
 * event catalog. connect registers the telemetry backend for a server url, stores the url and
 * user, then runs initModules. initModules creates every logger and registers its events as
 * numbered entries with a name and a semicolon-separated list of field names. The getters only
 * read the static fields, so they return null until initModules has run, and all instances share
 * the same state. setServerUrl registers a backend without creating the loggers.
 */
package com.talrania.android.utils.bridge;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.logging.Log2;

public class ServiceRegistry {

	/** Log Facility to use */
	protected static final Log2 log = Log2.getLogger(ServiceRegistry.class);

	/** The current user */
	private static String currentUser = "";

	/** The service url */
	private static String serverUrl = null;

	/** The application name reported at registration */
	public static final String appVersion = BaseApplication.getInstance().getAppName();

	/** Singleton instance */
	private static ServiceRegistry instance = null;

	/** Feedback logger */
	private static EventLogger feedback;

	/** Http client logger */
	private static EventLogger httpClient;

	/** Web client logger */
	private static EventLogger webClient;

	/** Web service logger */
	private static EventLogger webService;

	/** Load logger */
	private static EventLogger load;

	/** Sec logger */
	private static EventLogger sec;

	/** Local logger */
	private static EventLogger local;

	/** Login logger */
	private static EventLogger login;

	/** Cmis Adapter logger */
	private static EventLogger cmisAdapter;

	/** List Adapter logger */
	private static EventLogger listAdapter;

	/** Notification Adapter logger */
	private static EventLogger notificationAdapter;

	/** Sync status provider logger */
	private static EventLogger syncStatusProvider;

	/** Remark provider logger */
	private static EventLogger remarkProvider;

	/** Cmis Browser logger */
	private static EventLogger cmisBrowser;

	/** Invitation logger */
	private static EventLogger invitation;

	/** Navigation logger */
	private static EventLogger navigation;

	/** File fragment logger */
	private static EventLogger fileFragment;

	/** Select directory fragment logger */
	private static EventLogger selectDirectoryFragment;

	/** Preview fragment logger */
	private static EventLogger previewFragment;

	/** Sync fragment logger */
	private static EventLogger syncFragment;

	/** Invitation fragment logger */
	private static EventLogger invitationsFragment;

	/** Activities fragment logger */
	private static EventLogger activitiesFragment;

	/** Input dialog fragment logger */
	private static EventLogger inputDialogFragment;

	/** Remark fragment logger */
	private static EventLogger remarkFragment;

	/** Function logger */
	private static EventLogger function;

	/** Storage provider logger */
	private static EventLogger storageProvider;

	/** Shared Service logger */
	private static EventLogger sharedService;

	/**
	 * Each init method assigns its static field before calling the getter, because the getter
	 * reads that field; swapping the two lines would call logTriple on null.
	 */
	private void initFeedback() {
		feedback = Telemetry.getLogger("Feedback");
		// Each logTriple call gives an event id, an event name and the field names that event
		// carries, separated by ";"; an empty string means no fields.
		getFeedback().logTriple(1000, "Send", "message");
	}

	private void initHttpClient() {
		httpClient = Telemetry.getLogger("HttpClient");
		getHttpClient().logTriple(1000, "Send", "");
	}

	private void initWebClient() {
		webClient = Telemetry.getLogger("WebClient");
		// Event ids restart at 1000 for each logger, so the same number appears in many loggers
		// for unrelated events.
		getWebClient().logTriple(1000, "StartLoading", "url");
		getWebClient().logTriple(1001, "Reload", "");
	}

	private void initWebService() {
		webService = Telemetry.getLogger("WebService");
        getWebService().logTriple(1000, "GetCurrentUser", "");
        getWebService().logTriple(1001, "IsCloudAppLicensed", "");
        getWebService().logTriple(1002, "Info", "");
        // "platform;type" declares two fields, platform and type, for this event.
        getWebService().logTriple(1003, "GetMobileAppConfiguration", "platform;type");
        getWebService().logTriple(1004, "FscCryptConfiguration", "");
        getWebService().logTriple(1005, "FscCertList", "obj");
        getWebService().logTriple(1006, "FscGetKey", "obj");
        getWebService().logTriple(1007, "FscPutKey", "obj");
        getWebService().logTriple(1008, "FscGetAuthZToken", "id");

		// The Sec group continues the numbering from 1009 to 1018, and 1019 is skipped before the
		// device binding events at 1020.
		getWebService().logTriple(1009, "SecPreAuthenticate", "keyServer");
		getWebService().logTriple(1010, "SecWrappedKey", "keyServer");
		getWebService().logTriple(1011, "SecExportWrappedKey", "keyServer");
		getWebService().logTriple(1012, "SecModifyWrappedKey", "keyServer");
		getWebService().logTriple(1013, "SecGenerateWrappedKey", "keyServer");
		getWebService().logTriple(1014, "SecGetCertLists", "");
		getWebService().logTriple(1015, "SecGetTrustStore", "keyServer");
		getWebService().logTriple(1016, "SecGetCertStore", "keyServer");
		getWebService().logTriple(1017, "SecSignRequest", "keyServer");
		getWebService().logTriple(1018, "SecGetSignCertificateAndKey", "keyServer");

        getWebService().logTriple(1020, "DeviceBindingSet", "id");
        getWebService().logTriple(1021, "DeviceBindingGet", "id");
        getWebService().logTriple(1022, "DeviceBindingUpdate", "id");
	}

	private void initLoad() {
		load = Telemetry.getLogger("Load");
		getLoad().logTriple(1000, "Image", "url");
		getLoad().logTriple(1001, "Entry", "id");
		// The Search event carries four fields: type, what, from and to.
		getLoad().logTriple(1002, "Search", "type;what;from;to");
	}

	private void initSec() {
		sec = Telemetry.getLogger("Sec");
		getSec().logTriple(1000, "Encrypt", "");
		getSec().logTriple(1001, "Decrypt", "");
		getSec().logTriple(1002, "EncryptEx", "");
		getSec().logTriple(1003, "DecryptEx", "");
		getSec().logTriple(1004, "AddSignature", "");
		getSec().logTriple(1005, "RemoveSignature", "");
		getSec().logTriple(1006, "CopyStream", "");
	}

	private void initLocal() {
		local = Telemetry.getLogger("Local");
		getLocal().logTriple(1000, "WritePreferences", "");
		getLocal().logTriple(1001, "TempFileModified", "");
		getLocal().logTriple(1002, "FileCreated", "");
		getLocal().logTriple(1003, "FileModified", "");
		getLocal().logTriple(1004, "FileClosed", "");
	}

	private void initLogin() {
		login = Telemetry.getLogger("Login");
		getLogin().logTriple(1000, "Basic", "");
		getLogin().logTriple(1001, "Saml", "");
		// Id 1002 is not used here, and 1007 to 1009 are skipped before the version check events
		// start at 1010.
		getLogin().logTriple(1003, "Done", "");
		getLogin().logTriple(1004, "UserChanged", "");
		getLogin().logTriple(1005, "LoadStartPage", "");
		getLogin().logTriple(1006, "LoadLogoutPage", "");
		getLogin().logTriple(1010, "StartCheckVersion", "versionCheckDone");
		getLogin().logTriple(1011, "CheckVersion", "currentversion;mandatoryversion");
		getLogin().logTriple(1012, "Reload", "");
		getLogin().logTriple(1013, "LoadUrl", "url");
		getLogin().logTriple(1014, "LoadData", "");
	}

	private void initCmisAdapter() {
		cmisAdapter = Telemetry.getLogger("CmisAdapter");
		getCmisAdapter().logTriple(1000, "Init", "");
		// This field list is the same as the one for the Function logger's Upload event.
		getCmisAdapter().logTriple(1001, "FileModified", "id;directoryId;filePath;totalSpace;usableSpace");
		getCmisAdapter().logTriple(1002, "InitImageParser", "");
		getCmisAdapter().logTriple(1003, "InitFromOffline", "");
		getCmisAdapter().logTriple(1004, "ClearCache", "");
		getCmisAdapter().logTriple(1005, "CheckConnection", "");
		getCmisAdapter().logTriple(1006, "Shutdown", "");
		getCmisAdapter().logTriple(1007, "Offline", "");
		getCmisAdapter().logTriple(1008, "ClearEncryptedDecryptedCache", "checkOnly");
        getCmisAdapter().logTriple(1009, "SetAdminConfig", "");
	}

	private void initListAdapter() {
		listAdapter = Telemetry.getLogger("ListAdapter");
		getListAdapter().logTriple(1000, "BindFile", "id");
		getListAdapter().logTriple(1001, "Icon", "");
	}

	private void initNotificationAdapter() {
		notificationAdapter = Telemetry.getLogger("NotificationAdapter");
		getNotificationAdapter().logTriple(1000, "Reload", "");
		getNotificationAdapter().logTriple(1001, "Received", "");
	}

	private void initSyncStatusProvider() {
		syncStatusProvider = Telemetry.getLogger("SyncStatusProvider");
		getSyncStatusProvider().logTriple(1000, "Load", "id");
		getSyncStatusProvider().logTriple(1001, "ReadSync", "fragment;entry");
	}

	private void initRemarkProvider() {
		remarkProvider = Telemetry.getLogger("RemarkProvider");
		getRemarkProvider().logTriple(1000, "Write", "id");
	}

	private void initCmisBrowser() {
		cmisBrowser = Telemetry.getLogger("CmisBrowser");
		getCmisBrowser().logTriple(1000, "Init", "baseUrl;initialized;loaded;loading;size");
		getCmisBrowser().logTriple(1001, "Back", "");
	}

	private void initInvitation() {
		invitation = Telemetry.getLogger("Invitation");
		getInvitation().logTriple(1000, "Send", "id;workspaceId;subject;message");
		// All three invitation events declare the same four fields.
		getInvitation().logTriple(1001, "GetAll", "id;workspaceId;subject;message");
		getInvitation().logTriple(1002, "Contacts", "id;workspaceId;subject;message");
	}

	private void initNavigation() {
		navigation = Telemetry.getLogger("Navigation");
		// Navigation starts at 1001 and has no event 1000.
		getNavigation().logTriple(1001, "Spinner", "id;workspaceId;subject;message");
		getNavigation().logTriple(1002, "Resume", "fragment");
		getNavigation().logTriple(1003, "Menu", "menu");
        getNavigation().logTriple(1004, "SwitchCloudService", "");
        getNavigation().logTriple(1005, "AddCloudService", "");
        getNavigation().logTriple(1006, "RemoveCloudService", "");
	}

	private void initFileFragment() {
		fileFragment = Telemetry.getLogger("FileFragment");
		getFileFragment().logTriple(1000, "Open", "id;trigger");
		getFileFragment().logTriple(1001, "Reload", "trigger");
		getFileFragment().logTriple(1002, "Search", "name;type");
		getFileFragment().logTriple(1003, "SearchMenu", "");
		getFileFragment().logTriple(1004, "LoadSearchEntry", "id;trigger");
		getFileFragment().logTriple(1005, "Locked", "");
		getFileFragment().logTriple(1006, "CheckEnterStorage", "");
	}

	private void initSelectDirectoryFragment() {
		selectDirectoryFragment = Telemetry.getLogger("SelectDirectoryFragment");
		getSelectDirectoryFragment().logTriple(1000, "Open", "id;trigger");
		getSelectDirectoryFragment().logTriple(1001, "Reload", "trigger");
		getSelectDirectoryFragment().logTriple(1002, "CheckEnterStorage", "");
	}

	private void initPreviewFragment() {
		previewFragment = Telemetry.getLogger("PreviewFragment");
		getPreviewFragment().logTriple(1000, "Load", "id;trigger");
		getPreviewFragment().logTriple(1001, "LoadImage", "id;trigger");
		getPreviewFragment().logTriple(1002, "LoadOverview", "id;trigger");
	}

	private void initSyncFragment() {
		syncFragment = Telemetry.getLogger("SyncFragment");
		getSyncFragment().logTriple(1000, "Init", "id;trigger");
		getSyncFragment().logTriple(1001, "Open", "id;trigger");
		getSyncFragment().logTriple(1002, "Refresh", "");
	}

	/**
	 * @return the instance
	 */
	public static ServiceRegistry getInstance() {
		// Created lazily on first call with no locking, so the returned instance is the same one
		// on later calls.
		if (ServiceRegistry.instance == null) {
			ServiceRegistry.instance = new ServiceRegistry();
		}
		return ServiceRegistry.instance;
	}

	private void initInvitationsFragment() {
		invitationsFragment = Telemetry.getLogger("InvitationsFragment");
		getInvitationsFragment().logTriple(1000, "Open", "id;trigger");
	}

	private void initActivitiesFragment() {
		activitiesFragment = Telemetry.getLogger("ActivitiesFragment");
		getActivitiesFragment().logTriple(1000, "Open", "id;trigger");
		getActivitiesFragment().logTriple(1001, "Icon", "");
	}

	private void initInputDialogFragment() {
		inputDialogFragment = Telemetry.getLogger("InputDialogFragment");
		getInputDialogFragment().logTriple(1000, "Rename", "id;name");
		getInputDialogFragment().logTriple(1001, "CreateFolder", "name");
		getInputDialogFragment().logTriple(1002, "CreateTeamroom", "name");
		getInputDialogFragment().logTriple(1003, "Icon", "");
	}

	private void initRemarkFragment() {
		remarkFragment = Telemetry.getLogger("RemarkFragment");
		getRemarkFragment().logTriple(1000, "Load", "trigger;id");
		getRemarkFragment().logTriple(1001, "Button", "text");
		getRemarkFragment().logTriple(1002, "ContextMenu", "text;storeId");
	}

	private void initFunction() {
		function = Telemetry.getLogger("Function");
		getFunction().logTriple(1000, "AcceptInvitation", "id");
		getFunction().logTriple(1001, "AddRemark", "id;remark");
		getFunction().logTriple(1002, "CacheDirectory", "id");
		getFunction().logTriple(1003, "CacheDirectoryRemove", "id");
		getFunction().logTriple(1004, "CacheDirectoryUpdate", "id");
		// Id 1005 is not used here, and the numbering jumps from 1023 to 1050 for the job and
		// event entries.
		getFunction().logTriple(1006, "CreateDirectory", "name");
		getFunction().logTriple(1007, "Delete", "id");
		getFunction().logTriple(1008, "Download", "id");
		getFunction().logTriple(1009, "Edit", "id");
		getFunction().logTriple(1010, "Upload", "id;directoryId;filePath;totalSpace;usableSpace");
		getFunction().logTriple(1011, "Open", "id");
		getFunction().logTriple(1012, "OpenOverview", "id");
		getFunction().logTriple(1013, "OpenPreview", "id");
		getFunction().logTriple(1014, "RefreshDirectory", "trigger");
		getFunction().logTriple(1015, "RefreshInvitations", "");
		getFunction().logTriple(1016, "RefuseInvitation", "id");
		getFunction().logTriple(1017, "Rename", "id");
		getFunction().logTriple(1018, "Send", "id");
		getFunction().logTriple(1019, "SendInvitation", "id");
		getFunction().logTriple(1020, "SendLink", "id");
		getFunction().logTriple(1021, "Unlock", "id");
		getFunction().logTriple(1022, "UnlockAll", "");
		getFunction().logTriple(1023, "CopyLink", "id");
		getFunction().logTriple(1050, "ExecuteJob", "action");
		getFunction().logTriple(1051, "ScheduleJob", "class;job");
		getFunction().logTriple(1052, "FireEvent", "");
		getFunction().logTriple(1053, "MediaScanner", "");
		getFunction().logTriple(1054, "FindLock", "id");
		getFunction().logTriple(1055, "ChangeSort", "orderByDefinition");
	}

	private void initStorageProvider() {
		storageProvider = Telemetry.getLogger("StorageProvider");
		getStorageProvider().logTriple(1000, "QueryRoots", "id");
		getStorageProvider().logTriple(1001, "QueryRecentDocuments", "id");
		getStorageProvider().logTriple(1002, "QuerySearchDocuments", "id");
		getStorageProvider().logTriple(1003, "QueryChildDocuments", "id");
		getStorageProvider().logTriple(1004, "QueryDocument", "id");
		getStorageProvider().logTriple(1005, "OpenDocument", "id");
		getStorageProvider().logTriple(1006, "OpenDocumentThumbnail", "id");
		getStorageProvider().logTriple(1007, "CreateDocument", "id");
		getStorageProvider().logTriple(1008, "DeleteDocument", "id");
	}

	private void initSharedService() {
		sharedService = Telemetry.getLogger("SharedService");
		getSharedService().logTriple(1000, "OnServiceConnected", "");
		getSharedService().logTriple(1001, "CheckSharedServiceVersion", "");
		getSharedService().logTriple(1002, "GetCookiesFromSharedService", "");
		getSharedService().logTriple(1003, "PushCookieValuesToSharedService", "");
		getSharedService().logTriple(1004, "PushBasicAuthenticationToSharedService", "");
		getSharedService().logTriple(1005, "GetCloudServicesFromSharedService", "");
		getSharedService().logTriple(1006, "AdjustActiveCloudServiceFromSharedService", "");
		getSharedService().logTriple(1007, "PushActiveCloudServiceToSharedService", "");
		getSharedService().logTriple(1008, "AddCloudServiceToSharedService", "");
		getSharedService().logTriple(1009, "RemoveCloudServiceFromSharedService", "");
		getSharedService().logTriple(1010, "GetAdminConfigFromSharedService", "");
		getSharedService().logTriple(1011, "PushAdminConfigToSharedService", "");
        getSharedService().logTriple(1012, "HasJobsRunning", "");
		getSharedService().logTriple(1013, "PerformLogout", "");
	}



	/**
	 * Logs one event naming this application and the Android platform; initModules runs it before
	 * any module logger is created.
	 */
	private void initAppRegistration() {
		Telemetry.logEvent(ServiceRegistry.appVersion, "", "Android", "");
	}

	/**
	 * @return the activitiesFragment
	 */
	public EventLogger getActivitiesFragment() {
		return ServiceRegistry.activitiesFragment;
	}

	/**
	 * @return the invitationsFragment
	 */
	public EventLogger getInvitationsFragment() {
		return ServiceRegistry.invitationsFragment;
	}

	/**
	 * @return the remarkFragment
	 */
	public EventLogger getRemarkFragment() {
		return ServiceRegistry.remarkFragment;
	}

	/**
	 * @return the function
	 */
	public EventLogger getFunction() {
		return ServiceRegistry.function;
	}

	/**
	 * @return the storageProvider
	 */
	public EventLogger getStorageProvider() {
		return ServiceRegistry.storageProvider;
	}

	public EventLogger getSharedService() {
		return ServiceRegistry.sharedService;
	}

	/**
	 * Registers the telemetry logger for the given url without initializing the modules
	 * and remembers the url if it is not empty.
	 *
	 * @param url
	 */
	public void setServerUrl(String url) {
		// If registration rejects the url, it is retried once with an empty url, and that retry
		// sits outside the try, so a second IllegalArgumentException reaches the caller.
		boolean loggerCreated;
		try {
			Telemetry.registerLogger(url, this.getConfig().getHttpClient ());
			loggerCreated = true;
		} catch (IllegalArgumentException e) {
			loggerCreated = false;
			// Blanking the url also keeps the earlier serverUrl, because an empty url is never
			// stored.
			url = "";
		}

        if (!loggerCreated) {
            Telemetry.registerLogger(url, this.getConfig().getHttpClient ());
        }

		// Only a non-empty url replaces serverUrl; for example, a rejected url leaves a previously
		// stored one in place and hasServerUrl still true.
		if (!StringUtils.isNullOrEmpty(url)) {
			ServiceRegistry.serverUrl = url;
		}
	}

	/**
	 * Uses the same retry-with-empty-url pattern as setServerUrl, but through registerLoggerFor
	 * with the application object, and then builds all module loggers.
	 */
	protected void connect(String url, final String user) {

		boolean loggerCreated;
		try {
			Telemetry.registerLoggerFor(this.getConfig(), url, this.getConfig().getHttpClient ());
			loggerCreated = true;
		} catch (IllegalArgumentException e) {
			loggerCreated = false;
			url = "";
		}

        if (!loggerCreated) {
            Telemetry.registerLoggerFor(this.getConfig(), url, this.getConfig().getHttpClient ());
        }
		
		// An empty or null user keeps the previous currentUser, which starts as an empty string.
		if (!StringUtils.isNullOrEmpty(user)) {
			ServiceRegistry.currentUser = user;
		}

		if (!StringUtils.isNullOrEmpty(url)) {
			ServiceRegistry.serverUrl = url;
		}

        // Runs on every call, so a second connect replaces each module logger with a new one from
        // Telemetry.getLogger and registers its events again.
        initModules();
	}

	/**
	 * @return the currentUser
	 */
	public String getCurrentUser() {
		return ServiceRegistry.currentUser;
	}

	/**
	 * Do we have a service url?
	 *
	 * @return
	 */
	public boolean hasServerUrl() {
		// serverUrl starts null and is only assigned non-empty values, so this is false until a
		// url has been accepted.
		return !StringUtils.isNullOrEmpty(ServiceRegistry.serverUrl);
	}

	/**
	 * Every registration call goes through this method; a subclass can override it to supply a
	 * different application object and HTTP client.
	 */
	protected BaseApplication getConfig() {
		return BaseApplication.getInstance();
	}

	/**
	 * Creates the module loggers and registers their events
	 */
	protected void initModules() {
		// The application registration event comes first, before any module logger is obtained or
		// registers its events.
		initAppRegistration();
		initFeedback();
		initHttpClient();
		initWebClient();
		initWebService();
		initLoad();
		initSec();
		initLocal();
		initLogin();
		initCmisAdapter();
		initListAdapter();
		initNotificationAdapter();
		initSyncStatusProvider();
		initRemarkProvider();
		initCmisBrowser();
		initInvitation();
		initNavigation();
		initFileFragment();
		initSelectDirectoryFragment();
		initPreviewFragment();
		initSyncFragment();
		initInvitationsFragment();
		initActivitiesFragment();
		initInputDialogFragment();
		initRemarkFragment();
		initFunction();
		initStorageProvider();
		initSharedService();
	}

	/**
	 * @return the feedback
	 */
	public EventLogger getFeedback() {
		return ServiceRegistry.feedback;
	}

	/**
	 * @return the httpClient
	 */
	public EventLogger getHttpClient() {
		return ServiceRegistry.httpClient;
	}

	/**
	 * @return the webClient
	 */
	public EventLogger getWebClient() {
		return ServiceRegistry.webClient;
	}

	/**
	 * @return the webService
	 */
	public EventLogger getWebService() {
		return ServiceRegistry.webService;
	}

	/**
	 * @return the load
	 */
	public EventLogger getLoad() {
		return ServiceRegistry.load;
	}

	/**
	 * @return the sec
	 */
	public EventLogger getSec() {
		return ServiceRegistry.sec;
	}

	/**
	 * @return the local
	 */
	public EventLogger getLocal() {
		return ServiceRegistry.local;
	}

	/**
	 * @return the login
	 */
	public EventLogger getLogin() {
		return ServiceRegistry.login;
	}

	/**
	 * @return the cmisAdapter
	 */
	public EventLogger getCmisAdapter() {
		return ServiceRegistry.cmisAdapter;
	}

	/**
	 * @return the listAdapter
	 */
	public EventLogger getListAdapter() {
		return ServiceRegistry.listAdapter;
	}

	/**
	 * @return the notificationAdapter
	 */
	public EventLogger getNotificationAdapter() {
		return ServiceRegistry.notificationAdapter;
	}

	/**
	 * @return the syncStatusProvider
	 */
	public EventLogger getSyncStatusProvider() {
		return ServiceRegistry.syncStatusProvider;
	}

	/**
	 * @return the remarkProvider
	 */
	public EventLogger getRemarkProvider() {
		return ServiceRegistry.remarkProvider;
	}

	/**
	 * @return the cmisBrowser
	 */
	public EventLogger getCmisBrowser() {
		return ServiceRegistry.cmisBrowser;
	}

	/**
	 * @return the invitation
	 */
	public EventLogger getInvitation() {
		return ServiceRegistry.invitation;
	}

	/**
	 * @return the navigation
	 */
	public EventLogger getNavigation() {
		return ServiceRegistry.navigation;
	}

	/**
	 * @return the fileFragment
	 */
	public EventLogger getFileFragment() {
		return ServiceRegistry.fileFragment;
	}

	/**
	 * @return the selectDirectoryFragment
	 */
	public EventLogger getSelectDirectoryFragment() {
		return ServiceRegistry.selectDirectoryFragment;
	}

	/**
	 * @return the previewFragment
	 */
	public EventLogger getPreviewFragment() {
		return ServiceRegistry.previewFragment;
	}

	/**
	 * @return the syncFragment
	 */
	public EventLogger getSyncFragment() {
		return ServiceRegistry.syncFragment;
	}

	/**
	 * @return the inputDialogFragment
	 */
	public EventLogger getInputDialogFragment() {
		return ServiceRegistry.inputDialogFragment;
	}

}
