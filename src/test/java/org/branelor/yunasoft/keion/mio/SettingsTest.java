/*
 * Tests the Settings preference activity. It checks that every key exists and that the intent
 * password is stored encrypted, with summaries that say only set or not set. It checks that clear
 * actions confirm before removing keys and files, and that information items open dialogs or
 * pages. It covers shared phone identifiers, the launcher icon switch, the time picker and the
 * read timeout's fallback. click taps the preference's row and idles the looper, so dialogs and
 * started intents can be inspected right after.
 */
package org.branelor.yunasoft.keion.mio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static Settings open() {
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    /** Taps the preference's row in the list, as the user does. */
    private static void click(Settings settings, String key) {
        Preference preference = settings.getPreferenceScreen().findPreference(key);
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares by identity to find the row that holds this Preference object; with no such
            // row nothing is clicked, and only the following assertions fail.
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialogOf(Settings settings, String key) {
        // getDialog returns null until the preference has been clicked, and the cast expects an
        // AlertDialog.
        return (AlertDialog) ((DialogPreference) settings.getPreferenceScreen().findPreference(key)).getDialog();
    }

    private String summary(Settings settings, String key) {
        // String.valueOf turns a null summary into "null", so a missing summary fails the
        // comparison instead of throwing.
        return String.valueOf(settings.getPreferenceScreen().findPreference(key).getSummary());
    }

    @Test
    public void screenHasEveryPreferenceAndHomeClosesIt() {
        Settings settings = open();
        for (String key : new String[] {"IntentPassword", "GmailAccount", "GmailPassword", "Recipient", "ProducerName", "ClearGmail",
                "Clear", "ClearCache", "SetMioApn", "License", "Privacy", "OSSLicense", "Telno", "IccId", "Imsi", "Lac", "Cid",
                "Version", "UseMioIcon", "DisableAds", "DisableHardwareAcceleration", "UseIntent", "ReadTimeout",
                "UseNotification", "NotificationTime", "NotificationWakeup", "NotificationVibrate", "UseProtocolIPV4V6"}) {
            assertTrue(key, settings.getPreferenceScreen().findPreference(key) != null);
        }
        assertEquals("1.0", summary(settings, "Version"));
        // The support action bar shows home as up, and pressing home finishes the screen.
        assertTrue((settings.getDelegate().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void passwordIsStoredEncryptedAndSummariesSayOnlySetOrNotSet() {
        prefs.edit().putString("Recipient", "someone@example.com").commit();
        Settings settings = open();
        // Recipient holds an actual address, yet its summary only says it is set.
        assertEquals(app.getString(R.string.settings_set), summary(settings, "Recipient"));
        assertEquals(app.getString(R.string.settings_notset), summary(settings, "IntentPassword"));

        click(settings, "IntentPassword");
        EditTextPreference password = (EditTextPreference) settings.getPreferenceScreen().findPreference("IntentPassword");
        password.getEditText().setText("secret");
        AppTesting.press(dialogOf(settings, "IntentPassword"), android.R.id.button1);

        String stored = prefs.getString("IntentPassword", "");
        // The stored value starts with the prefix and lacks the clear text, while
        // getIntentPassword decrypts it back.
        assertTrue(stored.startsWith("tehepero"));
        assertFalse(stored.contains("secret"));
        assertEquals("secret", Settings.getIntentPassword(app));
        assertEquals(app.getString(R.string.settings_set), summary(settings, "IntentPassword"));
        click(settings, "IntentPassword");
        // Reopening the dialog fills the field with the decrypted password.
        assertEquals("secret", password.getEditText().getText().toString());
        password.getEditText().setText("other");
        // Cancel, button2, keeps the old password.
        AppTesting.press(dialogOf(settings, "IntentPassword"), android.R.id.button2);
        assertEquals("secret", Settings.getIntentPassword(app));
    }

    @Test
    public void clearActionsAskFirstAndEmptyTheirKeys() throws Exception {
        // Account and Password are not on the screen, yet the Clear action removes them as well.
        prefs.edit().putString("GmailAccount", "a").putString("GmailPassword", "b").putString("Recipient", "c")
                .putString("ProducerName", "d").putString("Account", "e").putString("Password", "f").commit();
        Settings.setSessionId(app, "token");
        Settings.setCouponCache(app, "{}");
        Settings.setPacketCache(app, "{}");
        Settings.setCouponCacheTimeStamp(app, 5);
        Settings.setPacketCacheTimeStamp(app, 5);
        new FileOutputStream(new File(app.getFilesDir(), "usage.html")).close();
        Settings settings = open();
        // Takes a copy, so the later edits cannot change what is compared.
        Map<String, ?> before = new HashMap<>(prefs.getAll());

        for (String key : new String[] {"ClearGmail", "Clear", "ClearCache"}) {
            click(settings, key);
            assertEquals(app.getString(R.string.confirm_message), AppTesting.text(android.R.id.message));
            AppTesting.press(AppTesting.shownDialog(), android.R.id.button2);
        }
        // Cancelling every confirmation leaves preferences, the page file and the result code
        // untouched.
        assertEquals(before, prefs.getAll());
        assertTrue(new File(app.getFilesDir(), "usage.html").exists());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());

        for (String key : new String[] {"ClearGmail", "Clear", "ClearCache"}) {
            click(settings, key);
            AppTesting.press(AppTesting.shownDialog(), android.R.id.button1);
        }
        for (String key : new String[] {"GmailAccount", "GmailPassword", "Recipient", "ProducerName", "Account", "Password",
                "SessionId", "CouponCache", "PacketCache"}) {
            assertFalse(key, prefs.contains(key));
        }
        assertEquals(app.getString(R.string.settings_notset), summary(settings, "GmailAccount"));
        // After clearing, the timestamps read 0, which makes both caches stale.
        assertEquals(0, Settings.getCouponCacheTimeStamp(app));
        assertEquals(0, Settings.getPacketCacheTimeStamp(app));
        assertFalse(new File(app.getFilesDir(), "usage.html").exists());
        // After clearing, the result code is RESULT_FIRST_USER, where cancelling left
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(settings).getResultCode());
    }

    @Test
    public void informationItemsShowTheirDialogOrPage() {
        Settings settings = open();
        String[][] dialogs = {{"SetMioApn", app.getString(R.string.app_ics_not_supported)}, {"License", app.getString(R.string.app_copyright)},
                {"OSSLicense", app.getString(R.string.oss_license_message)}};
        for (String[] item : dialogs) {
            click(settings, item[0]);
            assertEquals(item[1], AppTesting.text(android.R.id.message));
            // These message dialogs show no Cancel button.
            assertFalse(AppTesting.shownDialog().findViewById(android.R.id.button2).isShown());
            AppTesting.press(AppTesting.shownDialog(), android.R.id.button1);
        }
        click(settings, "Privacy");
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://developer.example/", privacy.getDataString());
    }

    @Test
    public void phoneInformationIsShownAndShared() {
        // Both permissions are granted before opening, so the identifiers can be read.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setLine1Number("08011112222");
        phone.setSimSerialNumber("8981100000000000001");
        phone.setSubscriberId("440100000000001");
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        GsmCellLocation location = new GsmCellLocation();
        // LAC and CID show as decimal followed by hex: 4660 gives "4660(0x1234)" and 17 gives
        // "17(0x11)".
        location.setLacAndCid(4660, 17);
        phone.setCellLocation(location);
        Settings settings = open();

        String[][] items = {{"Telno", "08011112222"}, {"IccId", "8981100000000000001"}, {"Imsi", "440100000000001"},
                {"Lac", "4660(0x1234)"}, {"Cid", "17(0x11)"}};
        for (String[] item : items) {
            assertEquals(item[1], summary(settings, item[0]));
            click(settings, item[0]);
            // Clicking an item shares its summary value through a chooser.
            Intent chooser = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(item[1], share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void mioIconSwitchesTheLauncherEntry() {
        Settings settings = open();
        PackageManager pm = app.getPackageManager();
        // The main activity and its MioIcon alias are the two launcher entries, and the switch
        // keeps exactly one of them enabled.
        ComponentName main = new ComponentName(app, "org.branelor.yunasoft.keion.mio.MioActivity");
        ComponentName alias = new ComponentName(app, "org.branelor.yunasoft.keion.mio.MioActivity-MioIcon");

        // The first click moves the launcher entry to the alias, and the second click moves it
        // back.
        click(settings, "UseMioIcon");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(main));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
        click(settings, "UseMioIcon");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(main));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
    }

    @Test
    public void timePickerOpensOnTheStoredTimeAndStoresTheNewOne() {
        // Stored as "HH:mm"; the picker opens at 6:45.
        prefs.edit().putString("NotificationTime", "06:45").commit();
        Settings settings = open();

        click(settings, "NotificationTime");
        TimePicker picker = (TimePicker) dialogOf(settings, "NotificationTime").findViewById(R.id.timePicker);
        assertEquals(6, (int) picker.getCurrentHour());
        assertEquals(45, (int) picker.getCurrentMinute());
        picker.setCurrentHour(21);
        picker.setCurrentMinute(5);
        AppTesting.press(dialogOf(settings, "NotificationTime"), android.R.id.button1);
        // The new time is saved zero-padded, as "21:05".
        assertEquals("21:05", Settings.getNotificationTime(app));
    }

    @Test
    public void readTimeoutIsSecondsAndFallsBackToThirty() throws Exception {
        // ReadTimeout is stored as seconds in a string, and starting MioActivity turns 5 into 5000
        // ms.
        prefs.edit().putString("ReadTimeout", "5").commit();
        Robolectric.buildActivity(MioActivity.class).setup();
        AppTesting.waitForWork();
        assertEquals(5000, MyApplication.getTimeoutMillis());

        // An empty or non-numeric value reads as 30 seconds.
        for (String value : new String[] {"", "abc"}) {
            prefs.edit().putString("ReadTimeout", value).commit();
            assertEquals(30, Settings.getReadTimeout(app));
        }
    }
}
