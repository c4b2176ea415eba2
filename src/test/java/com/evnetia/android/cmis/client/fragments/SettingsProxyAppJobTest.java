package com.evnetia.android.cmis.client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job: the proxy screen (the login drawer's "Proxy" entry) stores the proxy the session then uses,
 * the password only encrypted; a port that is no number counts as none.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsProxyAppJobTest {
    private ProxySettingsFragment proxy;

    @Before
    public void openProxyScreen() {
        MainActivity activity = AppJobScreens.start();
        activity.openFragment(ProxySettingsFragment.class, null, true, false);
        ShadowLooper.idleMainLooper();
        proxy = (ProxySettingsFragment) activity.getTopFragment();
    }

    private void type(String key, String value) {
        EditTextPreference preference = (EditTextPreference) proxy.findPreference(key);
        // what the preference's edit dialog does on OK
        if (preference.getOnPreferenceChangeListener() == null
                || preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            preference.setText(value);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void proxyEnteredOnTheScreenIsTheSessionsProxy() {
        ((CheckBoxPreference) proxy.findPreference("preference_cb_proxy_enabled")).setChecked(true);
        type("preference_str_proxy_url", "proxy.example");
        type("preference_str_proxy_port", "3128");
        type("preference_str_proxy_password_decrypted", "pw");

        AppSettings session = CmisClientApp.getInstance().getSession();
        assertEquals(3128, session.getProxyPort());
        assertEquals("proxy.example:3128", CmisClientApp.getInstance().getConfig().getProxy());
        assertEquals("pw", session.getProxyPassword(CmisClientApp.getInstance()));
        assertTrue(!"pw".equals(session.getString("preference_str_proxy_password", null, true)));
        assertEquals("3128", proxy.findPreference("preference_str_proxy_port").getSummary().toString());
        assertEquals("\u2022\u2022", proxy.findPreference("preference_str_proxy_password_decrypted").getSummary().toString());
    }

    @Test
    public void portThatIsNoNumberIsNoPort() {
        type("preference_str_proxy_port", "31a8");
        assertEquals(-1, CmisClientApp.getInstance().getSession().getProxyPort());
    }
}
