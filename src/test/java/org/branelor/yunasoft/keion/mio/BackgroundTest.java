/*
 * Tests the app's entry points that work without the main screen in front: shortcut creation from
 * cached coupons, coupon on/off intents to MainActivity, the couponInfo refresh that writes
 * usage.html, and the daily notification alarm. Each test starts a fresh CouponApiServer and signs
 * in with a token it issued. It stores the encrypted intent password in preferences and hands the
 * same settings to MyApplication directly. Coupon state is checked by asking the server, so a
 * switch counts only once the server has recorded it.
 */
package org.branelor.yunasoft.keion.mio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import couponapi.CouponApiServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private CouponApiServer server;
    private Application app;
    private String token;

    @Before
    public void startServer() throws Exception {
        server = CouponApiServer.start();
        System.setProperty("mio.api", server.url());
        app = RuntimeEnvironment.getApplication();
        // A token the server issued, so the app's requests are authorized; MioActivityTest shows
        // that an unissued one gets 403.
        token = AppTesting.token(server);
        Settings.setSessionId(app, token);
        // The stored password is the prefix followed by PasswordPreference.desCrypt output, the
        // form SettingsTest finds after saving through the dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("UseIntent", true)
                .putString("IntentPassword", "tehepero" + PasswordPreference.desCrypt("pw", true)).commit();
        // As MioActivity.loadSettings hands them on: timeout, UseIntent and the intent password.
        MyApplication.setTimeoutMillis(30000);
        MyApplication.setUseIntent(true);
        MyApplication.setIntentPassword("pw");
        MyApplication.markInitialized();
    }

    @After
    public void stopServer() {
        // Stopped after every test, so each @Before starts its own server.
        server.stop();
    }

    /** The stand-in's coupon reply. */
    private String coupons() throws Exception {
        // Asks the server directly with the issued token; getInputStream throws IOException on an
        // error status instead of returning a body.
        HttpURLConnection con = (HttpURLConnection) new URL(server.url() + "/mobile/d/v2/coupon/").openConnection();
        con.setRequestProperty("X-IIJmio-Authorization", token);
        con.setRequestProperty("X-IIJmio-Developer", "test");
        return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Intent switchIntent(String couponUse, String password) {
        // couponUse has the form "number:true" or "number:false"; the password extra must match
        // the intent password or MainActivity ignores the request.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("couponUse", couponUse).putExtra("password", password);
    }

    @Test
    public void shortcutListsOnAndOffForEveryNumberAndReturnsItsIntent() throws Exception {
        // Fills the coupon cache from the server's live reply, so the shortcut list has lines to
        // offer.
        Settings.setCouponCache(app, coupons());
        ShortcutActivity activity = Robolectric.buildActivity(ShortcutActivity.class).setup().get();

        ShadowAlertDialog dialog = shadowOf((AlertDialog) AppTesting.shownDialog());
        // Two lines, each with ON and OFF, give four items; index 3 is the second line's OFF.
        assertEquals(4, dialog.getItems().length);
        assertEquals("08011112222をON", dialog.getItems()[0]);
        assertEquals("09033334444をOFF", dialog.getItems()[3]);
        dialog.clickOnItem(3);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("クーポンOFF", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(MainActivity.class.getName(), shortcut.getComponent().getClassName());
        // The shortcut carries the same extras switchIntent builds: the number with false, and the
        // decrypted password.
        assertEquals("09033334444:false", shortcut.getStringExtra("couponUse"));
        assertEquals("pw", shortcut.getStringExtra("password"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shortcutWithoutCachedDataSaysSoAndFinishes() {
        // No coupon cache is set here, so ShortcutActivity shows a message dialog instead of the
        // list.
        ShortcutActivity activity = Robolectric.buildActivity(ShortcutActivity.class).setup().get();

        assertEquals(activity.getString(R.string.appwidget_shortcut_datanotfound), AppTesting.text(android.R.id.message));
        AppTesting.press(AppTesting.shownDialog(), android.R.id.button1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shortcutSwitchesTheCouponAndReloadsTheShownPage() throws Exception {
        MioActivity mio = Robolectric.buildActivity(MioActivity.class).setup().get();
        AppTesting.waitForWork();

        // Starts MainActivity as the shortcut would; the switch runs in the background.
        Robolectric.buildActivity(MainActivity.class, switchIntent("09033334444:true", "pw")).setup();
        String done = app.getString(R.string.couponuse_on);
        // Waits for the completion toast; the earlier "switching" toast is checked afterwards with
        // showedToast.
        AppTesting.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(ShadowToast.showedToast(app.getString(R.string.couponuse_switching_on)));
        // [^}]* keeps the match inside one JSON object, so the true flag must belong to this
        // number's entry and not to a later one.
        assertTrue(coupons().matches(".*\"number\":\"09033334444\"[^}]*\"couponUse\":true.*"));
        assertTrue(Settings.getCouponCache(app).matches(".*\"number\":\"09033334444\"[^}]*\"couponUse\":true.*"));
        String html = new String(app.openFileInput("usage.html").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("090-3333-4444 <span class=\"coupon-on\">"));
        // The MioActivity already open was updated too: its WebView's last loaded HTML equals the
        // written file.
        assertEquals(html, shadowOf((WebView) mio.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void couponUseIsRefusedWithoutPermissionOrWithBadInput() throws Exception {
        // Refused cases: a wrong password, a number one digit short, and a flag that is neither
        // true nor false.
        String[][] refused = {{"09033334444:true", "other"}, {"0903333444:true", "pw"}, {"09033334444:maybe", "pw"}};
        for (String[] intent : refused) {
            Robolectric.buildActivity(MainActivity.class, switchIntent(intent[0], intent[1])).setup();
        }
        // With UseIntent off, even a valid intent is ignored.
        MyApplication.setUseIntent(false);
        Robolectric.buildActivity(MainActivity.class, switchIntent("09033334444:true", "pw")).setup();
        // Runs whatever those starts posted, so a toast would appear if any of them had been
        // accepted.
        shadowOf(Looper.getMainLooper()).idle();

        // No toast at all, not even the switching one, and the server still has the line's coupon
        // off.
        assertNull(ShadowToast.getLatestToast());
        assertTrue(coupons().matches(".*\"number\":\"09033334444\"[^}]*\"couponUse\":false.*"));
    }

    @Test
    public void couponInfoRefreshWritesThePage() throws Exception {
        // The couponInfo extra is the string "true", the same extra the alarm's intent carries in
        // the last test.
        Intent intent = new Intent(app, MainActivity.class).putExtra("couponInfo", "true");
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        File page = new File(app.getFilesDir(), "usage.html");
        // Polls for usage.html, because this path is checked by its output file rather than by a
        // dialog.
        AppTesting.waitFor(page::exists);

        String html = new String(app.openFileInput("usage.html").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("<td>総残量</td><td class=\"total\">4000MB"));
        // A timestamp above 0 shows the coupon cache was refreshed as well; SettingsTest shows a
        // cleared cache reads 0.
        assertTrue(Settings.getCouponCacheTimeStamp(app) > 0);
    }

    @Test
    public void notificationAlarmIsSetFiresTheRefreshAndIsCancelled() throws Exception {
        // Turns notifications on, with wake-up, at 07:30.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("UseNotification", true)
                .putBoolean("NotificationWakeup", true).putString("NotificationTime", "07:30").commit();
        // Starting MainActivity schedules the alarm from these preferences.
        Robolectric.buildActivity(MainActivity.class).setup();

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The first trigger is the next 07:30 in local time and never lies in the past.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        // Firing the alarm's PendingIntent starts MainActivity with couponInfo set to "true", the
        // refresh tested above.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("true", started.getStringExtra("couponInfo"));

        // With notifications turned off, the next MainActivity start cancels the alarm, so none is
        // left scheduled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("UseNotification", false).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(alarms.getNextScheduledAlarm());
    }
}
