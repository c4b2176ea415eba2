/*
 * Builds the app configuration from a server JSON reply and supplies fallbacks when parts are
 * missing. parse reads the reply, unwrapping an optional "result" object, into login methods,
 * allowed classes, versions, search and order-by categories and an auto-sync interval.
 * createDefault builds one from static defaults and the app's version name when no reply is
 * usable. Static fields hold process-wide defaults set through the static setters and read by the
 * constructor, createDefault and parse, so they take effect only for objects built after they are
 * set. Nested category classes describe selectable entries, and OrderByCategory also turns a sort
 * choice into a query fragment, a display label and a compact JSON form.
 */
package com.talrania.android.utils.appconfig;

import com.talrania.android.utils.ResourceIds.StringRes;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileAppConfig {
    protected static final Log2 logger = Log2
            .getLogger(MobileAppConfig.class);

    /**
     * Shared by every instance; the constructor copies defaultVersion and defaultMandatoryVersion
     * into each new object, so a later setter call does not change configurations already built.
     */
    private static int defaultVersion = 0, defaultMandatoryVersion = 0;
    private static int[] defaultLoginMethods, defaultAllowedClasses;
    /**
     * Used by parse when the server interval is missing or below the minimum refresh timeout, and
     * by createDefault.
     */
    private static int defaultAutoSyncTime = 180;// seconds

    // configuration properties
    private String configName;

    /**
     * The client versions are the static defaults at construction time, while currentVersion and
     * mandatoryVersion come from the server reply or from the app version name.
     */
    private int clientVersion, clientMandatoryVersion;
    private int[] loginMethods;
    private int[] allowedClasses;
    private int currentVersion, mandatoryVersion;
    private ArrayList<SearchCategory> searchCategories;
    /**
     * True only when the server reply itself listed categories; the stored lists may still hold
     * defaults when these are false.
     */
    private boolean hasSearchCategories = false, hasOrderByCategories = false;
    private ArrayList<OrderByCategory> orderByCategories;

    private int autoSyncTime;

    // internal;
    private JSONObject rawJson;

    public MobileAppConfig(String configName, int[] loginMethods,
            int[] allowedClassesDef, int currentVersion, int mandatoryVersion,
            ArrayList<SearchCategory> searchCategories,
            ArrayList<OrderByCategory> orderByCategories, int autoSyncTime) {
        super();
        this.setConfigName(configName);
        this.setClientVersion(MobileAppConfig.getDefaultVersion());
        this.setClientMandatoryVersion(MobileAppConfig
                .getDefaultMandatoryVersion());
        this.setLoginMethods(loginMethods);
        this.setAllowedClasses(allowedClassesDef);
        this.setCurrentVersion(currentVersion);
        this.setMandatoryVersion(mandatoryVersion);
        this.setSearchCategories(searchCategories);
        this.setOrderByCategories(orderByCategories);
        this.setAutoSyncTime(autoSyncTime);
    }

    public static int getDefaultVersion() {
        return defaultVersion;
    }

    /**
     * Parses the whole version-name string as an int, so any non-numeric form, such as one
     * containing a dot, throws NumberFormatException, leaves 0 and makes both current and
     * mandatory version 0. Login methods and allowed classes fall back to a one-element array
     * holding 0 when no defaults were set.
     */
    public static MobileAppConfig createDefault(String configName) {
        String tmpVersion = getSettings().getVersionNameWithBuild();
        int tmpVersionInt = 0;

        try {
            tmpVersionInt = Integer.parseInt(tmpVersion);
        } catch (NumberFormatException nfe) {

        }

        return new MobileAppConfig(configName, loginMethodsOrDefault(),
                allowedClassesOrDefault(), tmpVersionInt, tmpVersionInt,
                defaultSearchCategories(), defaultOrderByCategories(),
                defaultAutoSyncTime);
    }

    /**
     * obj must not be null, as opt is called on it. A reply shaped as {"result":{...}} is read
     * from the inner object, while one without a "result" object, or whose "result" is not an
     * object, is read as it stands.
     */
    public static MobileAppConfig parse(String configName, JSONObject obj) {

        String key = "result";
        JSONObject realEntry = obj;
        JSONObject configuration = (JSONObject) (obj.opt(key) != null
                && obj.opt(key) instanceof JSONObject ? obj.opt(key) : realEntry);

        // These stay null or 0 when their key is missing, and null login methods or allowed
        // classes are passed on unchanged, unlike createDefault which substitutes defaults.
        int[] tmpLoginMethods = null;
        int[] allowedClassesDef = null;
        int currentVersion = 0, mandatoryVersion = 0;
        int autoSync = MobileAppConfig.defaultAutoSyncTime;
        ArrayList<SearchCategory> searchCategories = null;
        ArrayList<OrderByCategory> orderByCategories = null;

        if (configuration != null) {
            JSONArray tmpArr = configuration.optJSONArray("macloginmethods");

            if (tmpArr != null) {
                // Non-numeric entries become 0 through optInt, so the array length always matches
                // the JSON array.
                tmpLoginMethods = new int[tmpArr.length()];
                for (int i = 0; i < tmpLoginMethods.length; ++i) {
                    tmpLoginMethods[i] = tmpArr.optInt(i);
                }
            }

            tmpArr = configuration.optJSONArray("macallowedclassesdef");

            if (tmpArr != null) {
                allowedClassesDef = new int[tmpArr.length()];
                for (int i = 0; i < allowedClassesDef.length; ++i) {
                    allowedClassesDef[i] = tmpArr.optInt(i);
                }
            }

            // macversions must be a JSON object; any other value leaves both versions at 0, as do
            // missing mavCurrentVersion or mavMandatoryVersion keys.
            JSONObject tmpMav = (JSONObject) ((configuration.opt("macversions") != null && configuration
                    .opt("macversions") instanceof JSONObject) ? configuration
                    .opt("macversions") : null);

            if (tmpMav != null) {
                currentVersion = tmpMav.optInt("mavCurrentVersion", 0);
                mandatoryVersion = tmpMav.optInt("mavMandatoryVersion", 0);
            }

            tmpArr = configuration.optJSONArray("macsearchcategories");

            if (tmpArr != null) {
                searchCategories = new ArrayList<SearchCategory>();
                for (int i = 0; i < tmpArr.length(); ++i) {
                    JSONObject tmpObj = tmpArr.optJSONObject(i);
                    if (tmpObj != null) {
                        String mascReference = tmpObj.optString(
                                "mascreference", "");
                        String mascName = tmpObj.optString("mascname", "");

                        // Position is the index in the JSON array, counted before non-object
                        // entries are skipped, so positions can have gaps. The reference doubles
                        // as the value and nameResId is 0, so the display name comes from mascname
                        // or else from the reference.
                        searchCategories.add(new SearchCategory(mascName,
                                mascReference, 0, i, mascReference));
                    }
                }
            }

            tmpArr = configuration.optJSONArray("macorderbycategories");
            if (tmpArr != null) {
                orderByCategories = new ArrayList<OrderByCategory>();
                for (int i = 0; i < tmpArr.length(); ++i) {
                    JSONObject tmpObj = tmpArr.optJSONObject(i);
                    if (tmpObj != null) {
                        String maobcReference = tmpObj.optString(
                                "maobcreference", "");
                        String maobcName = tmpObj.optString("maobcname", "");
                        // A missing maobcdefaultsortmode gives SORT_DEFAULT; other numbers are
                        // kept as given even when they match none of the three modes.
                        int maobcDefSortMode = tmpObj.optInt(
                                "maobcdefaultsortmode",
                                OrderByCategory.SORT_DEFAULT);

                        orderByCategories.add(new OrderByCategory(maobcName,
                                maobcReference, 0, i, maobcReference,
                                maobcDefSortMode));
                    }
                }
            }
            // optInt gives 0 when the key is missing, and the minimum refresh timeout is in
            // milliseconds, so it is converted to seconds before comparing. For example, were the
            // minimum 60000 ms, a value of 30 would be replaced by 180 while 300 would be kept.
            autoSync = configuration.optInt("macautosynctime");
            if (autoSync < TimeUnit.MILLISECONDS
                    .toSeconds(ViewUtils.minRefreshTimeout)) {
                autoSync = MobileAppConfig.defaultAutoSyncTime;
            }
        }

        // The flags are computed before defaults are substituted, so they record whether the
        // server supplied categories, while the stored lists end up non-empty in every case.
        boolean doesHaveSearchCategories = (searchCategories != null && searchCategories
                .size() > 0);

        if (searchCategories == null || searchCategories.size() <= 0)
            searchCategories = MobileAppConfig.defaultSearchCategories();

        boolean doesHaveOrderByCategories = (orderByCategories != null && orderByCategories
                .size() > 0);

        if(!doesHaveOrderByCategories)
            orderByCategories = MobileAppConfig.defaultOrderByCategories();

        MobileAppConfig result = new MobileAppConfig(configName, tmpLoginMethods,
                allowedClassesDef, currentVersion, mandatoryVersion,
                searchCategories, orderByCategories, autoSync);

        // The stored raw JSON is the object actually read, which is the inner "result" object when
        // one was present.
        result.setRawJson(configuration);
        result.setHasSearchCategories(doesHaveSearchCategories);
        result.setHasOrderByCategories(doesHaveOrderByCategories);

        return result;
    }

    public static void setDefaultVersion(int defaultVersion) {
        MobileAppConfig.defaultVersion = defaultVersion;
    }

    /**
     * @param searchCategories
     *            the searchCategories to set
     */
    private void setSearchCategories(ArrayList<SearchCategory> searchCategories) {
        this.searchCategories = searchCategories;
    }

    private void setRawJson(JSONObject configuration) {
        this.rawJson = configuration;
    }

    private void setHasSearchCategories(boolean hasCats) {
        this.hasSearchCategories = hasCats;
    }

    /**
     * @param arrayLoginMethodsDef
     *            the defaultLoginMethods to set
     */
    public static void setDefaultLoginMethods(int[] arrayLoginMethodsDef) {
        MobileAppConfig.defaultLoginMethods = arrayLoginMethodsDef;
    }

    /**
     * @return the defaultMandatoryVersion
     */
    public static int getDefaultMandatoryVersion() {
        return defaultMandatoryVersion;
    }

    /**
     * @param def
     *            the defaultMandatoryVersion to set
     */
    public static void setDefaultMandatoryVersion(int def) {
        MobileAppConfig.defaultMandatoryVersion = def;
    }

    private void setOrderByCategories(
            ArrayList<OrderByCategory> orderByCategories) {
        this.orderByCategories = orderByCategories;
    }

    private void setHasOrderByCategories(boolean cob) {
        this.hasOrderByCategories = cob;
    }

    /**
     * @param defaultAllowedClasses
     *            the defaultAllowedClasses to set
     */
    public static void setDefaultAllowedClasses(int[] defaultAllowedClasses) {
        MobileAppConfig.defaultAllowedClasses = defaultAllowedClasses;
    }

    private void setConfigName(String configName) {
        this.configName = configName;

    }

    private void setLoginMethods(int[] loginMethods) {
        this.loginMethods = loginMethods;

    }

    private void setAllowedClasses(int[] allowedClassesDef) {
        this.allowedClasses = allowedClassesDef;

    }

    private void setClientVersion(int tmpVersionInt) {
        this.clientVersion = tmpVersionInt;

    }

    private void setClientMandatoryVersion(int tmpVersionInt) {
        this.clientMandatoryVersion = tmpVersionInt;

    }

    private void setAutoSyncTime(int autoSync) {
        this.autoSyncTime = autoSync;
    }

    protected static BaseApplication getSettings() {
        return BaseApplication.getInstance();
    }

    /**
     * Builds a new list on each call, so callers may change it freely. Entries carry only a string
     * resource and a value, and "all" is listed last although its position is 0.
     */
    public static ArrayList<SearchCategory> defaultSearchCategories() {
        ArrayList<SearchCategory> res = new ArrayList<MobileAppConfig.SearchCategory>();
        res.add(new SearchCategory(null, null, StringRes.StrTeamroom, 1,
                "teamroom"));
        res.add(new SearchCategory(null, null, StringRes.StrFolder, 2,
                "folder"));
        res.add(new SearchCategory(null, null, StringRes.StrDocument, 3,
                "document"));
        res.add(new SearchCategory(null, null, StringRes.StrAll, 0, "all"));
        return res;
    }

    /**
     * Each call returns new objects. The "noOrder" entry uses SORT_DEFAULT, which getOrderByQuery
     * turns into an empty fragment.
     */
    public static ArrayList<OrderByCategory> defaultOrderByCategories() {
        ArrayList<OrderByCategory> res = new ArrayList<MobileAppConfig.OrderByCategory>();
        res.add(new OrderByCategory(null, null, StringRes.StrName, 1,
                "cmis:name", OrderByCategory.SORT_ASC));
        res.add(new OrderByCategory(null, null, StringRes.StrLastChangeOnAt, 2,
                "cmis:lastModificationDate",
                OrderByCategory.SORT_DESC));
        res.add(new OrderByCategory(null, null, StringRes.StrNotSorted, 3,
                "noOrder", OrderByCategory.SORT_DEFAULT));
        return res;
    }

    /**
     * Falls back to {0} when no default was set; otherwise the shared default array itself is
     * returned, so changes made through one configuration reach the shared default.
     */
    private static int[] loginMethodsOrDefault() {
        return MobileAppConfig.defaultLoginMethods == null ? new int[]{0}
                : MobileAppConfig.defaultLoginMethods;
    }

    private static int[] allowedClassesOrDefault() {
        return MobileAppConfig.defaultAllowedClasses == null ? new int[]{0}
                : MobileAppConfig.defaultAllowedClasses;
    }

    /**
     * Matches against getSearchCategories, so defaults count when none were configured; for
     * example hasSearchCategory("folder") is true for a parsed reply that listed no categories.
     * After the first match, the short-circuit || skips the remaining comparisons.
     */
    public boolean hasSearchCategory(String value) {
        boolean res = false;

        for (SearchCategory cat : this.getSearchCategories()) {
            res = res || StringUtils.equalsNullSafe(cat.getValue(), value);
        }
        return res;
    }

    /**
     * @return the configName
     */
    public String getConfigName() {
        return configName;
    }

    /**
     * @param currentVersion
     *            the currentVersion to set
     */
    public void setCurrentVersion(int currentVersion) {
        this.currentVersion = currentVersion;
    }

    /**
     * @return the clientVersion
     */
    public int getClientVersion() {
        return clientVersion;
    }

    /**
     * @param mandatoryVersion
     *            the mandatoryVersion to set
     */
    public void setMandatoryVersion(int mandatoryVersion) {
        this.mandatoryVersion = mandatoryVersion;
    }

    /**
     * @return the clientMandatoryVersion
     */
    public int getClientMandatoryVersion() {
        return clientMandatoryVersion;
    }

    /**
     * @return the loginMethods
     */
    public int[] getLoginMethods() {
        return loginMethods;
    }

    /**
     * @return the allowedClassesDef
     */
    public int[] getAllowedClasses() {
        return allowedClasses;
    }

    /**
     * True when any entry is 1 or 2, and once set res stays true. A null array, as parse leaves
     * when macallowedclassesdef is missing, gives false.
     */
    public boolean allowsFolders() {
        boolean res = false;

        if (allowedClasses != null) {
            for (int i : allowedClasses) {
                if (!res) {
                    res = i == 1 || i == 2;
                }
            }
        }
        return res;
    }

    /**
     * Same scan as allowsFolders, matching 1 or 3.
     */
    public boolean allowsDocuments() {
        boolean res = false;

        if (allowedClasses != null) {
            for (int i : allowedClasses) {
                if (!res) {
                    res = i == 1 || i == 3;
                }
            }
        }
        return res;
    }

    /**
     * Same scan as allowsFolders, matching 1 or 4.
     */
    public boolean allowsSpecialCategory() {
        boolean res = false;

        if (allowedClasses != null) {
            for (int i : allowedClasses) {
                if (!res)
                    res = i == 1 || i == 4;
            }
        }
        return res;
    }

    /**
     * @return the currentVersion
     */
    /**
     * The server's trash mode (1: deleting moves to the wastebasket), read from the kept
     * configuration object; 0 when it is absent.
     */
    public int getTrashMode() {
        return rawJson != null ? rawJson.optInt("mactrashmode", 0) : 0;
    }

    public int getCurrentVersion() {
        return currentVersion;
    }

    /**
     * @return the mandatoryVersion
     */
    public int getMandatoryVersion() {
        return mandatoryVersion;
    }

    /**
     * @return the hasSearchCategories
     */
    public boolean hasSearchCategories() {
        return hasSearchCategories;
    }

    /**
     * @return the configuration
     */
    public JSONObject getRawJson() {
        return rawJson;
    }

    /**
     * Returns the stored list itself when it has entries, otherwise a new default list. Since
     * parse and createDefault store non-empty lists, the fallback matters for objects built
     * through the constructor with a null or empty list.
     */
    public List<SearchCategory> getSearchCategories() {
        List<SearchCategory> res = searchCategories;
        res = res == null || res.size() == 0 ? MobileAppConfig
                .defaultSearchCategories() : res;
        return res;
    }


    /**
     * Ignores the configured categories and returns a new two-entry list with the same document
     * and all entries as the defaults.
     */
    public List<SearchCategory> documentAndAllCategories() {

        ArrayList<SearchCategory> res = new ArrayList<MobileAppConfig.SearchCategory>();
        res.add(new SearchCategory(null, null, StringRes.StrDocument, 3,
                "document"));
        res.add(new SearchCategory(null, null, StringRes.StrAll, 0, "all"));

        return res;
    }

    /**
     * Immutable description of one selectable entry: an optional server name and reference, an
     * optional string resource, the position it was listed at and the value used when matching or
     * querying.
     */
    abstract static class CategoryBase implements Serializable {
        private final String name;
        private final String reference;
        private final int nameResId;
        private final int position;
        private final String value;

        public CategoryBase(String name, String reference, int nameResId,
                int position, final String value) {
            super();
            this.name = name;
            this.reference = reference;
            this.nameResId = nameResId;
            this.position = position;
            this.value = value;
        }

        /**
         * @return the value
         */
        public String getValue() {
            return value;
        }

        /**
         * @return the position
         */
        public int getPosition() {
            return position;
        }

        /**
         * Prefers a non-empty name; otherwise it uses the reference, replaced by the resource
         * string when nameResId is not 0. A failed resource lookup is swallowed and the reference
         * is kept. For example, the default folder entry has null name and reference, so it shows
         * the StrFolder string.
         */
        public String getDisplayName() {
            String result = name != null ? name : null;
            if (StringUtils.isNullOrEmpty(result)) {
                result = reference;
                if (nameResId != 0)
                    try {
                        result = getSettings().getString(nameResId);
                    } catch (Exception e) {

                    }
            }
            return result;
        }

        public int getNameResId() {
            return nameResId;
        }

        public String getReference() {
            return reference;
        }

        public String getName() {
            return name;
        }
    }

    public static class SearchCategory extends CategoryBase {
        public SearchCategory(String name, String reference, int nameResId,
                int position, final String value) {
            super(name, reference, nameResId, position, value);
        }
    }

    /**
     * Returns the stored list when it has entries, otherwise a new default list, with the same
     * rule as getSearchCategories.
     */
    public ArrayList<OrderByCategory> getOrderByCategories() {
        ArrayList<OrderByCategory> res = orderByCategories;
        res = (res == null || res.size() == 0) ? MobileAppConfig.defaultOrderByCategories()
                : res;
        return res;
    }

    /**
     * Adds a sort mode to a category. Equality and hashCode use only the value and sort mode, so
     * entries with different names but the same value and mode are equal.
     */
    public static class OrderByCategory extends CategoryBase {

        public final static int SORT_DEFAULT = 0;
        public final static int SORT_ASC = 1;
        public final static int SORT_DESC = 2;

        private int sortMode;

        /**
         * Reads the same keys that toJson writes. Returns null for null input, for a missing
         * value, or when name, reference and resource id are all absent, since such an entry would
         * have no display name.
         */
        public static OrderByCategory parseOrderBy(JSONObject in) {
            OrderByCategory out = null;

            if (in != null) {
                String name = in.optString("501", null);
                String reference = in.optString("502", null);
                int nameResId = in.optInt("503", 0);
                int position = in.optInt("504", 0);
                String value = in.optString("505", null);
                int sortMode = in.optInt("506", 0);

                boolean isOK = name != null || reference != null
                        || nameResId != 0;

                if (isOK && value != null) {
                    out = new OrderByCategory(name, reference, nameResId,
                            position, value, sortMode);
                }
            }

            return out;
        }

        /**
         * org.json removes a key whose value is put as null, so a null name or reference is simply
         * absent, and parseOrderBy reads it back as null.
         */
        public static JSONObject toJson(OrderByCategory obc)
                throws JSONException {
            JSONObject res = null;

            if (obc != null) {
                res = new JSONObject();

                res.put("501", obc.getName());
                res.put("502", obc.getReference());
                res.put("503", obc.getNameResId());
                res.put("504", obc.getPosition());
                res.put("505", obc.getValue());
                res.put("506", obc.getSortMode());
            }
            return res;
        }

        public OrderByCategory(OrderByCategory other) {
            super(other.getName(), other.getReference(),
                    other.getNameResId(), other.getPosition(), other.getValue());

            this.sortMode = other.getSortMode();
        }

        public OrderByCategory(String name, String reference, int nameResId,
                int position, String value, int sortMode) {
            super(name, reference, nameResId, position, value);

            this.sortMode = sortMode;
        }

        /**
         * Works on a copy so the passed object keeps its mode. Ascending becomes descending and
         * back, while SORT_DEFAULT or an unknown mode is copied unchanged.
         */
        public static OrderByCategory copyAndCycleSort(OrderByCategory obc) {
            OrderByCategory res = new OrderByCategory(obc);
            res.cycleSortMode();
            return res;
        }

        /**
         * Returns false when nothing changed, that is for SORT_DEFAULT or an unknown mode;
         * copyAndCycleSort ignores the result.
         */
        private boolean cycleSortMode() {
            boolean success = true;
            if (!isDefaultSort()) {
                if (isAscending()) {
                    sortMode = SORT_DESC;

                } else if (isDescending()) {
                    sortMode = SORT_ASC;

                } else {
                    success = false;
                }
            } else {
                success = false;
            }
            return success;
        }

        /**
         * Appends a fixed symbol chosen by sort mode after the display name, separated by a space;
         * an unknown mode gets no symbol.
         */
        public String getDisplayLabel() {
            String sortLabel = null;
            if (isAscending()) {
                sortLabel = Character.toString((char) 0x2191);
            } else if (isDescending()) {
                sortLabel = Character.toString((char) 0x2193);
            } else {

                if (isDefaultSort()) {
                    sortLabel = Character.toString((char) 0x2713);
                }
            }
            return StringUtils.join(
                    Arrays.asList(getDisplayName(), sortLabel), " ").toString();
        }

        /**
         * Compares the values, not the reference fields; a null other gives false.
         */
        public boolean hasSameReference(OrderByCategory other) {
            return other != null ? StringUtils.equalsNullSafe(
                    this.getValue(), other.getValue()) : false;
        }

        /**
         * Builds a URL query fragment: the default name entry sorted ascending gives
         * "&orderBy=cmis:name%20ASC", where %20 is an encoded space. SORT_DEFAULT gives an empty
         * string, and an unknown mode gives the orderBy part with no direction.
         */
        public String getOrderByQuery() {
            StringBuilder res = new StringBuilder();
            if (!isDefaultSort()) {
                res.append("&orderBy=").append(getValue());

                if (isAscending()) {
                    res.append("%20ASC");

                } else if (isDescending()) {
                    res.append("%20DESC");
                }
            }
            return res.toString();
        }

        /**
         * @return the sortMode
         */
        public int getSortMode() {
            return sortMode;
        }

        public boolean isDefaultSort() {
            return sortMode == SORT_DEFAULT;
        }

        public boolean isAscending() {
            return sortMode == SORT_ASC;
        }

        public boolean isDescending() {
            return sortMode == SORT_DESC;
        }

        /**
         * For any other type this falls back to identity. It stays consistent with hashCode, which
         * hashes the same two fields.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof OrderByCategory ? this
                    .hasSameReference((OrderByCategory) o)
                    && sortMode == ((OrderByCategory) o).sortMode
                    : super.equals(o);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[]{getValue(), sortMode});
        }

        /**
         * Joins the display name and a localized direction word with a comma; default and unknown
         * modes get no word.
         */
        @Override
        public String toString() {
            String sortMode = null;
            if (isAscending()) {
                sortMode = getSettings().getString(StringRes.StrAscending);
            } else if (isDescending())
                sortMode = getSettings().getString(StringRes.StrDescending);
            return StringUtils.join(Arrays.asList(getDisplayName(), sortMode),
                    ", ").toString();
        }
    }

}
