/*
 * Keeps the client's settings on top of CachedPreferences: cloud service, proxy, idle lock,
 * certificates, device binding, offline mode and display flags. The constructor first prepares
 * cipher parameters for the login and proxy passwords: a transformation, a random pepper and a key
 * alias stored under the iv key. It migrates an older stored password the first time, then makes
 * sure an idle lock salt exists. Passwords are stored peppered and encrypted through
 * KeyStoreCipher with a seed plus the Android ID, and a failing transformation is replaced by its
 * saved fallback. The idle lock code is kept only as a derived key or iterated hash, beside its
 * salt and algorithm name, and verification repeats that derivation.
 */
package com.evnetia.android.cmis.client;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import com.talrania.android.utils.appconfig.MobileAppConfig;
import com.talrania.android.utils.common.Base64;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.prefs.CachedPreferences;
import com.talrania.android.utils.prefs.KeyStoreCipher;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.evnetia.android.cmis.client.dialogs.NewFeaturesDialog;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings extends CachedPreferences {
    /**
     * Key of the idle lock salt; it is listed in clearableKeys, so after reset getIdleLockSalt
     * creates a new salt on its next call.
     */
    private static final String KEY_PREF_IDLE_LOCK_SALT = "preference_idle_lock_salt";

    // fixed key of the legacy login password storage
    private static final String LEGACY_LOGIN_PASSWORD_KEY = "REPLACE_WITH_LEGACY_LOGIN_PASSWORD_KEY";

    /**
     * Keys removed by reset(): the clear-all flag, the selected cloud service, the idle lock state
     * with its salt, the saved login URL and every proxy field, including its cipher parameters,
     * so the next initProxyPassword call regenerates those.
     */
    public static final String[] clearableKeys = new String[] { "preference_cb_clearall",
            "preference_cloud_service_name", "preference_cloud_service_url",

            "preference_btn_idle_lock", "preference_idle_lock_code",
            "preference_idle_lock_code_algorithm", "preference_idle_lock_code_secure",
            KEY_PREF_IDLE_LOCK_SALT,

            "preference_str_login_url",

            "preference_str_proxy_url", "preference_cb_proxy_enabled", "preference_str_proxy_password",
            "preference_str_proxy_password_iv", "preference_str_proxy_password_pepper",
            "preference_str_proxy_password_seed", "preference_str_proxy_password_transformation",
            "preference_str_proxy_port",
            "preference_str_proxy_user",

    };

    /**
     * Deprecated keys; migrateDeprecatedPreferences drops them through removeWithSuffix once per
     * newer app version.
     */
    private static final String[] legacyKeys = new String[] {

            "preference_login_oldurl", "preference_login_defined_by_version",

            "preference_old_login_url",

            "preference_idp_url"

    };

    /**
     * Login and proxy parameters come first because their migrations encrypt with them; the idle
     * lock salt is created last so it exists before any code is set or verified.
     */
    public AppSettings(Context context) {
        super(context, null);

        // Initializes the login password fields
        initLoginPassword(context);

        // Initializes the proxy password fields
        initProxyPassword(context);

        // Ensure IDLE lock salt creation
        getIdleLockSalt();
    }

    // ---------- GENERAL CLOUD SERVICE ----------
    public String getPublicCloudServiceUrl() {
        // A stored URL wins; otherwise the app property
        // service.cmis.login_public_cloud_service_url is the default.
        return getString("preference_public_cloud_service_url",
                CmisClientApp.getInstance().getProperties().getProperty("service.cmis.login_public_cloud_service_url"), true);
    }

    public void setPublicCloudServiceUrl(String publicCloudServiceUrl) {
        putString("preference_public_cloud_service_url", publicCloudServiceUrl, true);
    }

    public String getCloudServiceName() {
        return getString("preference_cloud_service_name", null, true);
    }

    public void setCloudServiceName(String cloudServiceName) {
        putString("preference_cloud_service_name", cloudServiceName, true);
    }

    public String getPublicCloudServiceName() {
        return getString("preference_public_cloud_service_name",
                CmisClientApp.getInstance().getProperties().getProperty("service.cmis.login_public_cloud_service_name"), true);

    }

    public void setPublicCloudServiceName(String publicCloudServiceName) {
        putString("preference_public_cloud_service_name", publicCloudServiceName, true);
    }

    public String getCloudServiceUrl() {
        return getString("preference_cloud_service_url", null, true);
    }

    public void setCloudServiceUrl(String cloudServiceUrl) {
        putString("preference_cloud_service_url", cloudServiceUrl, true);
    }

    public void setAutoDecrypt(boolean value) {
        putBoolean("preference_cb_autodecrypt_value", value);
    }

    public boolean isAutoDecrypt() {
        // Defaults to true when never set, as do shake and screenshot support below.
        return getBoolean("preference_cb_autodecrypt_value", true);
    }

    public void setShakeSupport(boolean value) {
        putBoolean("preference_cb_support_shake_value", value, true);
    }

    public void setScreenshotSupport(boolean value) {
        putBoolean("preference_cb_support_screenshot_value", value, true);
    }

    public boolean isShakeSupported() {
        return getBoolean("preference_cb_support_shake_value", true, true);
    }

    public boolean isScreenshotSupported() {
        return getBoolean("preference_cb_support_screenshot_value", true, true);
    }

    /**
     * Nulls transformation, pepper and seed but keeps the alias under the iv key, so the next
     * initLoginPassword regenerates transformation and pepper without running the migration.
     */
    private void clearLoginPassword() {
        putString("preference_str_login_password_transformation", null);
        putString("preference_str_login_password_pepper", null);
        putString("preference_str_login_password_seed", null);
    }

    private String getLoginPasswordTransformation() {
        return getString("preference_str_login_password_transformation", null);
    }

    private String getLoginPasswordPepper() {
        // The empty default lets callers prepend the pepper even when none is stored yet.
        return getString("preference_str_login_password_pepper", "");
    }

    private String getLoginPasswordIv() {
        return getString("preference_str_login_password_iv", null);
    }

    /**
     * Same as clearLoginPassword for the proxy fields; setProxyPassword re-initializes them
     * through initProxyPassword before encrypting again.
     */
    private void clearProxyPassword() {
        putString("preference_str_proxy_password_transformation", null, true);
        putString("preference_str_proxy_password_pepper", null, true);
        putString("preference_str_proxy_password_seed", null, true);
    }

    private String getProxyPasswordTransformation() {
        return getString("preference_str_proxy_password_transformation", null, true);
    }

    private String getProxyPasswordPepper() {
        return getString("preference_str_proxy_password_pepper", "", true);
    }

    private String getProxyPasswordSeed() {
        return getString("preference_str_proxy_password_seed", null, true);
    }

    private String getProxyPasswordIv() {
        return getString("preference_str_proxy_password_iv", null, true);
    }

    private void clearIdleLockSalt() {
        putString(KEY_PREF_IDLE_LOCK_SALT, null, true);
    }

    /**
     * On first call creates 64 random bytes, Base64-encoded, and persists them; after
     * clearIdleLockSalt the next call yields a new salt, so a code stored with the old one no
     * longer verifies.
     */
    private String getIdleLockSalt() {
        String value = getString(KEY_PREF_IDLE_LOCK_SALT, null, true);
        if (value == null) {
            value = createRandomSalt();
            putString(KEY_PREF_IDLE_LOCK_SALT, value, true);
        }
        return value;
    }

    private String createRandomSalt() {
        return generateRandomHex(64);
    }

    /**
     * Encrypts the peppered vaultPassword with KeyStoreCipher.encrypt under the stored
     * transformation, using the iv value as key alias. On success the seed is saved so decryption
     * can rebuild the same salt. The loop ends when fallbackTransformation returns null or
     * cipherText is non-null. An empty result therefore also stops it, reaches the end with the
     * seed cleared, and is returned.
     */
    private String decryptLoginPassword(String vaultPassword, Context context) {
        final String transformation = getLoginPasswordTransformation();
        final String keyAlias = getLoginPasswordIv();
        String cipherText = null;
        String transformationCopy = transformation;
        // try the fallback transformations until one of them works
        while (transformationCopy != null && cipherText == null) {

            // A true result from generateKey gives a null seed, which saltWithDeviceId turns into
            // a null salt; otherwise this round uses a fresh random salt.
            String pbeSeed = createSaltIfMismatch(transformationCopy, keyAlias);
            try {
                cipherText = KeyStoreCipher.encrypt(transformationCopy, saltWithDeviceId(pbeSeed, context), keyAlias,
                        vaultPassword);
                if (!StringUtils.isNullOrEmpty(cipherText)) {
                    // store the seed that was used
                    putString("preference_str_login_password_seed", pbeSeed);
                    return cipherText;
                }
            }
            catch (Exception e) {
                // A throwing attempt deletes the key under the alias, so the next transformation
                // starts from a new key.
                KeyStoreCipher.deleteKey(keyAlias);
            }
            // use the next algorithm
            transformationCopy = KeyStoreCipher.fallbackTransformation(transformationCopy);
            // The fallback is saved before it is tried, so the stored transformation is the one
            // that produced the stored value; a null fallback is saved too and ends the loop.
            putString("preference_str_login_password_transformation", transformationCopy);
        }
        // failed: drop the seed
        putString("preference_str_login_password_seed", null);
        return cipherText;
    }

    /**
     * Null or empty salt gives null; otherwise the ANDROID_ID is appended, e.g. salt "ab" and id
     * "123" give "ab123". If reading the id throws, the salt alone is used.
     */
    private String saltWithDeviceId(String salt, Context context) {
        String result = null;
        if (!StringUtils.isNullOrEmpty(salt)) {
            result = salt;
            try {
                result = salt + getAndroidId(context);
            }
            catch (Exception e) {
                // keep the salt alone
            }
        }
        return result;
    }

    /**
     * Returns the Base64 encoding of the given number of SecureRandom bytes, not a hex string.
     */
    private String generateRandomHex(final int bytes) {
        final SecureRandom secureRandom = new SecureRandom();
        final byte[] result = new byte[bytes];
        secureRandom.nextBytes(result);
        return Base64.encode(result, false).toString();
    }

    /**
     * Reads the mac address from the current configuration.
     *
     * @param myContext
     * @return the mac address or null if the mac address cannot be determined
     */
    private String readMacAddress(Context myContext) {
        String result = null;
        final WifiManager wifiMan = (WifiManager) myContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiMan != null) {
            final WifiInfo wifiInf = wifiMan.getConnectionInfo();
            if (wifiInf != null && wifiInf.getMacAddress() != null) {
                // Colons become hyphens, e.g. "aa:bb" gives "aa-bb"; setMacReplacement compares
                // replacements against this form.
                result = wifiInf.getMacAddress().replace(':', '-');
            }
        }
        return result;
    }

    /**
     * Encrypts the given password, trying the fallback transformations until one of them works.
     */
    private String decryptProxyPassword(String pwd, Context context) {
        // Same retry loop as decryptLoginPassword, on the proxy transformation, alias and seed
        // keys with the third argument true; callers pass the pepper already prepended.
        final String transformation = getProxyPasswordTransformation();
        String cipherText = null;
        final String keyAlias = getProxyPasswordIv();
        String transformationCopy = transformation;
        // try the fallback transformations until one of them works
        while (transformationCopy != null && cipherText == null) {

            String pbeSeed = createSaltIfMismatch(transformationCopy, keyAlias);
            try {
                cipherText = KeyStoreCipher.encrypt(transformationCopy, saltWithDeviceId(pbeSeed, context), keyAlias,
                        pwd);
                if (!StringUtils.isNullOrEmpty(cipherText)) {
                    // store the seed that was used
                    putString("preference_str_proxy_password_seed", pbeSeed, true);
                    return cipherText;
                }
            }
            catch (Exception e) {
                KeyStoreCipher.deleteKey(keyAlias);
            }
            // use the next algorithm
            transformationCopy = KeyStoreCipher.fallbackTransformation(transformationCopy);
            putString("preference_str_proxy_password_transformation", transformationCopy, true);
        }
        // failed: drop the seed
        putString("preference_str_proxy_password_seed", null, true);
        return cipherText;
    }

    private String createSaltIfMismatch(String transformation, String keyAlias) {
        // Null seed when generateKey reports true for this transformation and alias, else a new
        // 64-byte random salt.
        return KeyStoreCipher.generateKey(transformation, keyAlias) ? null : createRandomSalt();
    }

    private String getAndroidId(Context context) {
        // The ANDROID_ID feeds both password salts and the device binding, which ties those values
        // to this device.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private void initLoginPassword(Context context) {
        String transformation = getString("preference_str_login_password_transformation", null);
        String pepper = getString("preference_str_login_password_pepper", null);
        String iv = getString("preference_str_login_password_iv", null);
        // Acts only when transformation and pepper are both absent, as on first start or after
        // clearLoginPassword. It stores the default transformation and a 66-byte random pepper. A
        // new 16-byte alias, and with it the legacy migration, comes only when the iv key is
        // missing too. The migration runs after the new values are stored because it encrypts with
        // them.
        if (pepper == null && transformation == null) {
            String newTransformation = KeyStoreCipher.defaultCipherTransformation();
            String newPepper = generateRandomHex(66);
            putString("preference_str_login_password_transformation", newTransformation);
            putString("preference_str_login_password_pepper", newPepper);
            if (iv == null) {
                putString("preference_str_login_password_iv", generateRandomHex(16));
                migrateLoginPassword(context);
            }
        }
    }

    private void initProxyPassword(Context context) {
        String transformation = getString("preference_str_proxy_password_transformation", null, true);
        String pepper = getString("preference_str_proxy_password_pepper", null, true);
        String iv = getString("preference_str_proxy_password_iv", null, true);
        // Mirrors initLoginPassword for the proxy keys; the migration here encrypts a proxy
        // password kept as plain text.
        if (pepper == null && transformation == null) {
            String newTransformation = KeyStoreCipher.defaultCipherTransformation();
            String newPepper = generateRandomHex(66);
            putString("preference_str_proxy_password_transformation", newTransformation, true);
            putString("preference_str_proxy_password_pepper", newPepper, true);
            if (iv == null) {
                putString("preference_str_proxy_password_iv", generateRandomHex(16), true);
                migrateProxyPassword(context);
            }
        }
    }

    // re-encrypts a login password stored with the legacy fixed key
    private void migrateLoginPassword(final Context context) {
        CachedPreferences.BaseTransformer migrator = new CachedPreferences.BaseTransformer() {
            @Override
            public Object transform(Object value) {
                String result = null;
                if (value != null) {
                    // The stored value is decrypted with AES/ECB and the fixed key, then the
                    // current pepper is put in front before encrypting again with the new
                    // parameters.
                    String plainText = KeyStoreCipher.decrypt("AES/ECB/PKCS7Padding",
                            LEGACY_LOGIN_PASSWORD_KEY, null, value.toString());
                    String pepperedPassword = AppSettings.this.getLoginPasswordPepper() + plainText;
                    result = AppSettings.this.decryptLoginPassword(pepperedPassword, context);
                }
                return result;
            }

            @Override
            public String transform(String key) {
                return key;
            }
        };
        // The key mapping returns each key unchanged, so the matched login password entry is
        // rewritten in place; a null value stays null.
        transformEntries(null, null, new String[] { withPrefix("preference_str_login_password") }, migrator);
    }

    // encrypts a plain stored proxy password
    private void migrateProxyPassword(final Context context) {
        CachedPreferences.BaseTransformer migrator = new CachedPreferences.BaseTransformer() {
            @Override
            public Object transform(Object value) {
                String result;
                if (value != null) {
                    // The existing value is treated as plain text: pepper followed by the value is
                    // encrypted.
                    String pepperedPassword = AppSettings.this.getProxyPasswordPepper() + value.toString();
                    result = AppSettings.this.decryptProxyPassword(pepperedPassword, context);
                }
                else {
                    result = null;
                }
                return result;
            }

            @Override
            public String transform(String key) {
                return key;
            }
        };
        // Unlike the login migration, the proxy key is passed without withPrefix.
        transformEntries(null, null, new String[] { "preference_str_proxy_password" }, migrator);
    }

    // vault password

    public void setLoginAuto(boolean value) {
        putBoolean("preference_login_auto", value);
    }

    // proxy

    public boolean isProxyEnabled() {
        return getBoolean("preference_cb_proxy_enabled", false, true);
    }

    public void setProxyEnabled(boolean value) {
        putBoolean("preference_cb_proxy_enabled", value, true);
    }

    public String getProxyUrl() {
        return getString("preference_str_proxy_url", null, true);
    }

    public void setProxyUrl(String url) {
        putString("preference_str_proxy_url", url, true);
    }

    public String getProxyUser() {
        return getString("preference_str_proxy_user", null, true);
    }

    public void setProxyUser(String user) {
        putString("preference_str_proxy_user", user, true);
    }

    public String getProxyPassword(Context context) {
        String plainText = null;
        try {
            // Reverses setProxyPassword: decrypts with the stored transformation, the seed plus
            // ANDROID_ID and the alias, then strips the pepper with replace, which removes every
            // occurrence of it. Returns null when nothing is stored, when decrypt returns null or
            // when it throws IllegalArgumentException; other exceptions propagate.
            String cipherText = getString("preference_str_proxy_password", null, true);
            if (StringUtils.isNullOrEmpty(cipherText)) {
                return plainText;
            }
            String text = KeyStoreCipher.decrypt(getProxyPasswordTransformation(),
                    saltWithDeviceId(getProxyPasswordSeed(), context), getProxyPasswordIv(), cipherText);
            if (text != null) {
                plainText = text.replace(getProxyPasswordPepper(), "");
            }
        }
        catch (IllegalArgumentException e) {
            // return null
        }
        return plainText;
    }

    public void setProxyPassword(String password, Context context) {
        String pwd = null;
        if (StringUtils.isNullOrEmpty(password)) {
            clearProxyPassword();
        }
        else {
            // Recreates transformation and pepper if clearProxyPassword removed them; the alias
            // stays, so no migration runs here.
            initProxyPassword(context);
            pwd = decryptProxyPassword(getProxyPasswordPepper() + password, context);
        }
        // Both an empty password and a failed encryption leave null stored.
        putString("preference_str_proxy_password", pwd, true);
    }

    public int getProxyPort() {
        final String proxyPort = getString("preference_str_proxy_port", null, true);
        // -1 when the value is missing or unparsable, e.g. "80a" gives -1; setProxyPort maps -1
        // back to null, so the two round-trip.
        int port = -1;
        if (proxyPort != null) {
            try {
                port = Integer.parseInt(proxyPort);
            }
            catch (final NumberFormatException nfe) {
                // ignore
            }
        }
        return port;
    }

    public void setProxyPort(int proxyPort) {
        putString("preference_str_proxy_port", proxyPort == -1 ? null : String.valueOf(proxyPort), true);
    }

    public void setProxyAllowedByCloudService(boolean proxyAllowedByCloudService) {
        putBoolean("preference_proxy_allowed_by_cloud_service", proxyAllowedByCloudService);
    }

    public boolean isProxyAllowedByCloudService() {
        return getBoolean("preference_proxy_allowed_by_cloud_service", false);
    }

    // idle lock

    public boolean isIdleLockEnabled() {
        return getBoolean("preference_btn_idle_lock", false, true);
    }

    public void setIdleLockEnabled(boolean enabled) {
        putBoolean("preference_btn_idle_lock", enabled, true);
    }

    public void disableIdleLock() {
        putBoolean("preference_btn_idle_lock", false, true);
    }

    public boolean verifyIdleLockCode(String code) {
        String codeEncrypted = null;

        // Codes written by setIdleLockCode are flagged secure; unflagged ones are compared as
        // plain SHA-256 hex of the code.
        boolean isSecureStorage = getBoolean("preference_idle_lock_code_secure", false, true);
        if (isSecureStorage) {
            String salt = getIdleLockSalt();
            String keyFactory = getString("preference_idle_lock_code_algorithm", null, true);
            // With no stored algorithm name codeEncrypted stays null.
            if (null != keyFactory) {
                // Must match setIdleLockCode's fallback exactly: salt followed by code, then 5000
                // rounds of SHA-512 hex, each round hashing the previous hex string.
                if (StringUtils.equalsNullSafe(keyFactory, "HASH_OWN")) {
                    // Special handling for own implementation
                    codeEncrypted = salt + code;
                    final int iterations = 5000;
                    for (int i = 0; i < iterations; i++) {
                        codeEncrypted = FileUtils.sha512Hex(codeEncrypted);
                    }
                }
                else {
                    // Re-derives with the algorithm saved at set time and the same UTF-8 salt
                    // bytes; the result is formatted through a signed BigInteger exactly as
                    // setIdleLockCode does, since the stored text is compared as a string.
                    final SecretKey key = FileUtils.deriveKey(keyFactory, code, salt.getBytes(StandardCharsets.UTF_8));
                    if (null != key) {
                        codeEncrypted = String.format("%x", new BigInteger(key.getEncoded()));
                    }
                }
            }
        }
        else {
            codeEncrypted = FileUtils.digestHex(code, "SHA-256");

        }

        final String codeStored = getString("preference_idle_lock_code", null, true);

        return StringUtils.equalsNullSafe(codeStored, codeEncrypted);
    }

    public void clearIdleLockCode() {
        // Removing the salt as well means the next setIdleLockCode hashes with a new salt.
        putString("preference_idle_lock_code", null, true);
        clearIdleLockSalt();
    }

    public void setIdleLockCode(String code) {

        String codeEncrypted;
        String salt = getIdleLockSalt();
        // Try the default key factory
        final SecretKey key = FileUtils.deriveKey(null, code, salt.getBytes(StandardCharsets.UTF_8));
        String keyFactory;
        if (null == key) {
            // Fallback with own implementation
            codeEncrypted = salt + code;
            final int iterations = 5000;
            for (int i = 0; i < iterations; i++) {
                codeEncrypted = FileUtils.sha512Hex(codeEncrypted);
            }
            keyFactory = "HASH_OWN";
        }
        else {
            codeEncrypted = String.format("%x", new BigInteger(key.getEncoded()));
            // The algorithm name is stored so verifyIdleLockCode derives with the same factory.
            keyFactory = key.getAlgorithm();
        }

        putString("preference_idle_lock_code", codeEncrypted, true);
        putString("preference_idle_lock_code_algorithm", keyFactory, true);
        // Marks the code secure so verification takes the salted path instead of plain SHA-256.
        putBoolean("preference_idle_lock_code_secure", true, true);
    }

    // device binding

    public String getLastUserForPrefix(String prefix) {
        // The prefix is prepended to the plain key, e.g. prefix "x_" reads
        // "x_preference_last_user"; the same holds for the other ForPrefix getters.
        return getString(prefix + "preference_last_user", null, true);
    }

    public String getSavedLoginUrlForPrefix(String prefix) {
        return getString(prefix + "preference_str_login_url", null, true);
    }

    public void setDeviceBinding(String binding) {
        putString("preference_device_binding", binding);
    }

    public void clearDeviceBinding() {
        putString("preference_device_binding", null);
    }

    public String getDeviceBindingForPrefix(String prefix) {
        return getString(prefix + "preference_device_binding", null, true);
    }

    public String computeDeviceBinding(Context context) {
        String binding = null;
        // Null without a context or last user; otherwise SHA-512 hex of ANDROID_ID followed by the
        // last user name, so changing either changes the binding.
        if (context != null && getLastUser() != null) {
            binding = FileUtils.digestHex(getAndroidId(context) + getLastUser(), "SHA-512");
        }
        return binding;
    }

    /**
     * @param context
     * @param asOnClientWide whether to fall back to the device MAC address if no replacement is stored
     * @return
     */
    public String getMacAddressOrReplacement(Context context, boolean asOnClientWide) {
        String savedMacReplacement = getString("preference_mac_replacement", null, true);
        // A stored replacement wins; without one the live MAC address is returned only when
        // asOnClientWide is true, else null.
        return savedMacReplacement == null && asOnClientWide ? readMacAddress(context) : savedMacReplacement;
    }

    /**
     * Sets the mac address replacement and stores it in the preferences. If the replacement is not client wide and
     * equals the actual mac address, or if it is empty, the replacement will be set to <code>null</code>.
     *
     * @param macReplacement
     * @param asOnClientWide
     * @param context
     */
    public void setMacReplacement(String macReplacement, boolean asOnClientWide, Context context) {
        if (!asOnClientWide && StringUtils.equalsNullSafe(macReplacement, readMacAddress(context))) {
            macReplacement = null;
        }
        // An empty replacement is stored as null, the same as a null one.
        putString("preference_mac_replacement",
                macReplacement != null && StringUtils.isNullOrEmpty(macReplacement) ? null : macReplacement, true);
    }

    public void setMacReplacementToAndroidId(Context context) {
        // Passes false, so an id equal to the current MAC address is stored as null.
        setMacReplacement(getAndroidId(context), false, context);
    }

    // misc

    public void setLastUser(String username) {
        // String.valueOf turns a null name into the text "null", which getLastUser returns and
        // computeDeviceBinding then hashes as a user.
        putString("preference_last_user", String.valueOf(username));
    }

    public String getLastUser() {
        return getString("preference_last_user", null);
    }

    public void setLoginUrl(String url) {
        putString("preference_login_url", url);
    }

    public String getLoginUrl() {
        return getString("preference_login_url", null);
    }

    public void setLastStorageId(String storage) {
        // As in setLastUser, a null id is stored as the text "null".
        putString("preference_last_storage_id", String.valueOf(storage));
    }

    public String getLastStorageId() {
        return getString("preference_last_storage_id", null);
    }

    public boolean writePreferences2() {
        // Reads the flag that scheduleSync sets and disableRepaintOnResume clears.
        return getBoolean("preference_repaint_on_resume", false, true);
    }

    public void disableRepaintOnResume() {
        putBoolean("preference_repaint_on_resume", false, true);
    }

    public void scheduleSync() {
        putBoolean("preference_repaint_on_resume", true, true);
    }

    public boolean isUseAspects() {
        return getBoolean("preference_use_aspects", false);
    }

    public void setUseAspects(boolean enabled) {
        putBoolean("preference_use_aspects", enabled);
    }

    public String getUseAspectsUrl() {
        return getString("preference_use_aspects_url", null);
    }

    public void setUseAspectsUrl(String url) {
        putString("preference_use_aspects_url", url);
    }

    public String getEncryptionCertificate() {
        return getString("preference_btn_security_choose_cert_encryption", null);
    }

    public void clearCertificateEncryption(CmisClientApp app) {
        setCertificateEncryption(null, app);
    }

    public void setCertificateEncryption(String item, CmisClientApp app) {
        // The sync provider is updated before the new value is stored, so it runs while the
        // previous certificate is still saved.
        app.updateSyncProvider();
        putString("preference_btn_security_choose_cert_encryption", item);
    }

    public String getChosenCertificate() {
        return getString("preference_btn_security_choose_cert", null);
    }

    public void removeKeyLocked(String key) {
        // Stores the given value as the chosen certificate; clearChosenCertificate passes null.
        putString("preference_btn_security_choose_cert", key);
    }

    public void clearChosenCertificate() {
        removeKeyLocked(null);
    }

    public String getSamlCertificate() {
        return getString("preference_btn_security_choose_cert_saml", null);
    }

    public void setSamlCertificate(String alias) {
        putString("preference_btn_security_choose_cert_saml", alias);
    }

    public void clearSamlCertificate() {
        setSamlCertificate(null);
    }

    public boolean isAutologinSaml() {
        return getBoolean("preference_btn_security_choose_cert_autologin_saml_value", false);
    }

    public void setAutologinSaml(boolean value) {
        putBoolean("preference_btn_security_choose_cert_autologin_saml_value", value);
    }

    public boolean hasAutologinSamlValue() {
        // contains and remove let callers tell an unset autologin choice from an explicit false.
        return contains("preference_btn_security_choose_cert_autologin_saml_value");
    }

    public void clearAutologinSaml() {
        remove("preference_btn_security_choose_cert_autologin_saml_value");
    }

    public String getCheckVersionUrl() {
        return getString("preference_check_version_url", null);
    }

    /**
     * Drops the clearable settings (service, idle lock, login URL, proxy).
     */
    public void reset() {
        removeKeys(clearableKeys);
    }

    public boolean isDefaultEnabled() {
        return true;
    }

    public void clearLoginCredentials() {
        // Drops the stored password with its transformation, pepper and seed; the alias under the
        // iv key stays.
        putString("preference_str_login_password", null);
        clearLoginPassword();
    }

    public void clearLoginUsername() {
        putString("preference_str_login_username", null);
    }

    public void setCheckVersionUrl(String url) {
        putString("preference_check_version_url", url);
    }

    public boolean isLoggerEnabled() {
        return getBoolean("preference_logger_enabled", false);
    }

    public void setLoggerEnabled(boolean enabled) {
        putBoolean("preference_logger_enabled", enabled);
    }

    public boolean isTrustServer() {
        return getBoolean("preference_trust_server", false);
    }

    public void setTrustServer(boolean enabled) {
        putBoolean("preference_trust_server", enabled);
    }

    public int getIdleTimeout() {
        // Seconds; the default comes from service.app.idleTimeout, or 300 when that property is
        // absent.
        return getInt("preference_idle_timeout",
                CmisClientApp.getInstance().getProperties().getInt("service.app.idleTimeout", 5 * 60));
    }

    public void setIdleTimeout(int seconds) {
        putInt("preference_idle_timeout", seconds);
    }

    public boolean isClearAllEnabled() {
        return getBoolean("preference_cb_clearall", false, true);
    }

    /** The "Open preview" setting (preference_cb_preview): a file opens in the preview first. */
    public boolean isPreviewEnabled() {
        return getBoolean("preference_cb_preview", true, true);
    }

    public boolean isOfflineEnabled() {
        return getBoolean("preference_offline_enabled", false);
    }

    public void setOfflineEnabled(boolean enabled) {
        putBoolean("preference_offline_enabled", enabled);
    }

    public void setAutomaticOfflineMode(boolean enabled) {
        putBoolean("preference_test_automatic_offline_mode", enabled, true);
    }

    public boolean isAutomaticOfflineMode() {
        return getBoolean("preference_test_automatic_offline_mode", false, true);

    }

    public String getSavedLoginUrl() {
        return getString("preference_str_login_url", null);
    }

    public void setSavedLoginUrl(String savedLoginUrl) {
        putString("preference_str_login_url", savedLoginUrl);
    }

    public void setShowFileIcon(boolean enabled) {
        putBoolean("preference_cb_showfileicon_value", enabled);
    }

    public boolean isShowFileIcon() {
        return getBoolean("preference_cb_showfileicon_value", false);
    }

    // combines the given flags with the show file icon flag from preferences
    public int applyShowFileIconFlag(int flags) {
        // Bit value 8 follows the setting, e.g. flags 5 becomes 13 when enabled, and 13 becomes 5
        // when disabled.
        if (isShowFileIcon()) {
            flags |= 8;
        }
        else if ((flags & 8) == 8) {
            // XOR only runs when the bit is set, so it clears it without ever setting it.
            flags ^= 8;
        }
        return flags;
    }

    public void setIconUrl(String id, String iconUrl) {
        // A null URL removes the key instead of storing null.
        if (iconUrl != null) {
            putString("preference_str_iconurl_" + id, iconUrl);
        }
        else {
            remove("preference_str_iconurl_" + id);
        }
    }

    public String getIconUrl(String id) {
        return getString("preference_str_iconurl_" + id, null);
    }

    public MobileAppConfig.OrderByCategory getMobileAppConfiguration() {
        MobileAppConfig.OrderByCategory result = null;
        String orderByJsonString = getString("preference_mobileappconfiguration_orderbydefinition", null);
        JSONObject orderByJson = null;

        // An empty stored string gives a null result without parsing.
        if (!StringUtils.isNullOrEmpty(orderByJsonString)) {
            try {
                orderByJson = new JSONObject(orderByJsonString);
            }
            catch (JSONException e) {
                // Malformed JSON still reaches parseOrderBy, with a null object.
                orderByJson = null;
            }
            result = MobileAppConfig.OrderByCategory.parseOrderBy(orderByJson);
        }
        return result;
    }

    public void setMobileAppConfiguration(MobileAppConfig.OrderByCategory orderBy) {
        JSONObject orderByJson = null;
        try {
            orderByJson = MobileAppConfig.OrderByCategory.toJson(orderBy);
        }
        catch (JSONException e) {
            // store null
        }
        // A serialization failure stores null.
        putString("preference_mobileappconfiguration_orderbydefinition",
                orderByJson != null ? orderByJson.toString() : null);
        // The active configuration also gets the new order so it applies without reloading.
        if (CmisClientApp.getInstance().getConfig() != null
                && CmisClientApp.getInstance().getConfig().getActiveConfig() != null) {
            CmisClientApp.getInstance().getConfig().getActiveConfig().setOrderBy(orderBy);
        }
    }

    public void saveMobileAppConfigEntry(MobileAppConfig config) {

        // Returns without storing when the config, its name or its raw JSON is missing.
        if (config == null) {
            return;
        }
        String configName = config.getConfigName();
        if (StringUtils.isNullOrEmpty(configName)) {
            return;
        }
        JSONObject configJson = config.getRawJson();
        if (configJson == null) {
            return;
        }

        // Three entries per config name: client version under the platform prefix key, mandatory
        // version under the type prefix key, and the raw JSON.
        putInt("preference_mobileappconfiguration_platform_prefix_" + configName, config.getClientVersion(),
                true);
        putInt("preference_mobileappconfiguration_type_prefix_" + configName,
                config.getClientMandatoryVersion(), true);
        putString("preference_mobileappconfiguration_json_prefix_" + configName, configJson.toString(), true);

    }

    /**
     * migrateDeprecatedPreferences removes deprecated preferences once for each newer app version
     */
    public void migrateDeprecatedPreferences(CmisClientApp app) {
        // 0 when the migration never ran.
        int versionCodeMigration = getInt("preference_deprecated_removed_for_version", 0, true);
        int actVersionCode = app.getVersionCode();

        // E.g. nothing stored and version 42: legacy keys go, 42 is stored and no dialog shows; a
        // later start on 42 does nothing, and an update to 43 repeats the removal and shows the
        // dialog.
        if (actVersionCode > versionCodeMigration) {
            removeWithSuffix(legacyKeys);
            putInt("preference_deprecated_removed_for_version", actVersionCode, true);
            // an update over a stored version (a fresh install stores none): the first screen shows it
            if (versionCodeMigration > 0) {
                DialogManager.addDialog(new NewFeaturesDialog());
            }
        }
    }
}
