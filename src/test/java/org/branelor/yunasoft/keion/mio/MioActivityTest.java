/*
 * Drives MioActivity in Robolectric against a fresh CouponApiServer per test. It covers the
 * first-start sign-in prompt and its authorization intent, and the redirect's state check. It also
 * covers age-based caching of the page and both API replies, the refresh paths, the mapping of
 * HTTP statuses to messages, the menu and drawer, and the JavaScript bridge. start() builds and
 * resumes a new activity and waits until no progress dialog shows, so assertions see the finished
 * result. Tests that point mio.api at another server or a closed port set it back when later steps
 * need CouponApiServer.
 */
package org.branelor.yunasoft.keion.mio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import couponapi.CouponApiServer;

@RunWith(RobolectricTestRunner.class)
public class MioActivityTest {
    private CouponApiServer server;

    @Before
    public void startServer() throws Exception {
        server = CouponApiServer.start();
        System.setProperty("mio.api", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static ActivityController<MioActivity> start() throws Exception {
        ActivityController<MioActivity> controller = Robolectric.buildActivity(MioActivity.class).setup();
        AppTesting.waitForWork();
        return controller;
    }

    private static String message() {
        return AppTesting.text(android.R.id.message);
    }

    private static String page(MioActivity activity) {
        // Throws NullPointerException when the WebView has loaded nothing yet.
        return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
    }

    private static void clickDrawerItem(MioActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        // getView builds a fresh row for the click, and the id passed is the position itself.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Runs the drawer's slide to its end, as the phone's frames do by drawing. */
    private static void slide(DrawerLayout drawerLayout) {
        // Sixty 16 ms frames give about a second of looper time; computeScroll moves the drawer
        // one step each frame, as drawing would on a phone.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawerLayout.computeScroll();
        }
    }

    private static Intent pressOk(MioActivity activity) {
        AppTesting.press(AppTesting.shownDialog(), android.R.id.button1);
        // Returns the intent that OK started, or null when nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstStartShowsSignInDialogWhoseOkOpensAuthorization() throws Exception {
        MioActivity activity = start().get();

        // With no token, the first start shows the 403 message, which serves as the sign-in
        // prompt.
        assertEquals(activity.getString(R.string.error_message_403), message());
        Intent browser = pressOk(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri uri = browser.getData();
        assertEquals("api.iijmio.jp", uri.getHost());
        assertEquals("/mobile/d/v1/authorization/", uri.getPath());
        assertEquals("org.branelor.yunasoft.keion.mio://cb", uri.getQueryParameter("redirect_uri"));
        // A 32-character CSRF token is saved and sent as state; the redirect must return it
        // unchanged.
        assertEquals(32, Settings.getCsrfToken(activity).length());
        assertEquals(Settings.getCsrfToken(activity), uri.getQueryParameter("state"));
    }

    @Test
    public void signInRedirectKeepsTheTokenOnlyForTheSavedState() throws Exception {
        ActivityController<MioActivity> controller = start();
        MioActivity activity = controller.get();
        String redirect = AppTesting.browse(server, pressOk(activity).getDataString());

        // A redirect with the wrong state is ignored, so no token is stored.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect.replaceAll("state=.*", "state=0123"))));
        AppTesting.waitForWork();
        assertEquals("", Settings.getSessionId(activity));
        // A redirect with no state is also ignored, and the sign-in prompt shows again.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect.replaceAll("&state=.*", ""))));
        AppTesting.waitForWork();
        assertEquals("", Settings.getSessionId(activity));
        assertEquals(activity.getString(R.string.error_message_403), message());

        // The untouched redirect is accepted: the access token is stored and the saved CSRF token
        // is emptied.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        AppTesting.waitForWork();
        assertEquals(redirect.replaceAll(".*access_token=([^&]*).*", "$1"), Settings.getSessionId(activity));
        assertEquals("", Settings.getCsrfToken(activity));
        assertTrue(page(activity).contains("080-1111-2222 <span class=\"coupon-on\">"));
    }

    @Test
    public void usagePageIsFetchedCachedAndReusedWithinItsAge() throws Exception {
        // A valid token before the first start, so the first load fetches from the server.
        Settings.setSessionId(RuntimeEnvironment.getApplication(), AppTesting.token(server));
        MioActivity activity = start().get();

        String page = page(activity);
        assertTrue(page.contains("<table id=\"usage\">"));
        assertTrue(page.contains("090-3333-4444 <span class=\"coupon-off\">"));
        assertTrue(page.contains("<tr class=\"backlog\"><td>2026/12/08</td>"));
        assertTrue(page.contains("<td>総残量</td><td class=\"total\">4000MB"));
        InputStream file = activity.openFileInput("usage.html");
        assertEquals(page, new String(file.readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(Settings.getCouponCache(activity).contains("\"number\":\"08011112222\""));
        // Both API replies are cached as raw JSON in settings, next to the page file.
        assertTrue(Settings.getPacketCache(activity).contains("\"packetLog\""));

        // A server that refuses every connection: any request would end in the error dialog.
        System.setProperty("mio.api", "http://127.0.0.1:1");
        long now = System.currentTimeMillis();
        Settings.setCouponCacheTimeStamp(activity, now - 9 * 60 * 1000);
        // Coupons 9 minutes old and packets 59 minutes old are still reused: no dialog shows and
        // the page is unchanged.
        Settings.setPacketCacheTimeStamp(activity, now - 59 * 60 * 1000);
        MioActivity again = start().get();
        assertNull(AppTesting.shownDialog());
        assertEquals(page, page(again));

        // At 11 minutes the coupon cache is stale, so a request is made and fails with
        // error_message_0, the connection error.
        Settings.setCouponCacheTimeStamp(activity, now - 11 * 60 * 1000);
        start();
        assertEquals(activity.getString(R.string.error_message_0), message());

        // A line that the stored packet log lacks gets no usage block; the page still shows.
        System.setProperty("mio.api", server.url());
        // Renames one line's id in the still-fresh packet cache, so no packet log matches that
        // line, while the coupons come fresh from the server.
        Settings.setPacketCache(activity, Settings.getPacketCache(activity).replace("hdo22222222", "hdo99999999"));
        String lacking = page(start().get());
        // That line's row is written with colspan=2 instead of the colspan=3 it gets when usage
        // data exists.
        assertTrue(lacking.contains("<td colspan=2>090-3333-4444 <span class=\"coupon-off\">"));
        assertFalse(lacking.contains("<td colspan=3>090-3333-4444"));
    }

    @Test
    public void refreshAsksForSettingsWithoutTokenAndFetchesWithOne() throws Exception {
        MioActivity activity = start().get();
        // Without a token, refresh asks for settings instead of sending a request.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(activity.getString(R.string.require_settings_message), message());
        AppTesting.shownDialog().dismiss();
        clickDrawerItem(activity, 0);
        assertEquals(activity.getString(R.string.require_settings_message), message());

        Settings.setSessionId(activity, AppTesting.token(server));
        // A timestamp of 1 ms after the epoch makes the cache stale and forces a fetch.
        Settings.setCouponCacheTimeStamp(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        AppTesting.waitForWork();
        // The refresh stamped the coupon cache within the last minute.
        assertTrue(System.currentTimeMillis() - Settings.getCouponCacheTimeStamp(activity) < 60000);
        assertTrue(page(activity).contains("<table id=\"status\">"));

        Settings.setCouponCacheTimeStamp(activity, 1);
        // Drawer item 0 runs the same refresh as the menu item.
        clickDrawerItem(activity, 0);
        AppTesting.waitForWork();
        assertTrue(System.currentTimeMillis() - Settings.getCouponCacheTimeStamp(activity) < 60000);
    }

    @Test
    public void forbiddenDropsTheTokenAndAsksForSignIn() throws Exception {
        // The server never issued this token, so it answers 403; the stored token is cleared and
        // the sign-in prompt shows.
        Settings.setSessionId(RuntimeEnvironment.getApplication(), "not-issued");
        MioActivity activity = start().get();

        assertEquals("", Settings.getSessionId(activity));
        assertEquals(activity.getString(R.string.error_message_403), message());
        assertEquals(Intent.ACTION_VIEW, pressOk(activity).getAction());
    }

    @Test
    public void errorsShowTheirMessageOverTheCachedPage() throws Exception {
        Settings.setSessionId(RuntimeEnvironment.getApplication(), "token");
        // A page is cached beforehand, so the tests can show it stays on screen under the error
        // dialog; mode 0 is MODE_PRIVATE.
        FileOutputStream cached = RuntimeEnvironment.getApplication().openFileOutput("usage.html", 0);
        cached.write("<html>cached page</html>".getBytes(StandardCharsets.UTF_8));
        cached.close();
        // Each row holds a status, a body, the expected message id and a suffix: a 429 with the
        // too-many-requests returnCode maps to error_message_998 and any other 429 to
        // error_message_429. A 404 gets error_message_400 followed by "(404)".
        Object[][] cases = {
                {429, "{\"returnCode\":\"Your application sends too many requests\"}", R.string.error_message_998, ""},
                {429, "{\"returnCode\":\"Too Many\"}", R.string.error_message_429, ""},
                {500, "{}", R.string.error_message_500, ""},
                {503, "{}", R.string.error_message_503, ""},
                {404, "{}", R.string.error_message_400, "(404)"},
        };
        for (Object[] c : cases) {
            // answering points mio.api at its own server on each round.
            HttpServer own = AppTesting.answering((Integer) c[0], (String) c[1]);
            try {
                MioActivity activity = start().get();
                assertEquals(activity.getString((Integer) c[2]) + c[3], message());
                assertEquals("<html>cached page</html>", page(activity));
                assertEquals(activity.getString(R.string.error_dialog), AppTesting.text(R.id.alertTitle));
            } finally {
                own.stop(0);
            }
        }
        // A refused connection, rather than an HTTP error, gives error_message_0.
        System.setProperty("mio.api", "http://127.0.0.1:1");
        MioActivity activity = start().get();
        assertEquals(activity.getString(R.string.error_message_0), message());
    }

    @Test
    public void menuAndDrawerOpenTheirTargets() throws Exception {
        Settings.setSessionId(RuntimeEnvironment.getApplication(), AppTesting.token(server));
        MioActivity activity = start().get();

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share wraps a SEND intent in a chooser, and its text is the page HTML itself.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(page(activity), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.menu_charge);
        assertEquals("https://www.iijmio.jp/service/setup/hdd/charge/", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_preferences);
        // Preferences opens for a result with request code 64999; drawer item 1 also opens
        // Settings for a result.
        assertEquals(64999, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        clickDrawerItem(activity, 1);
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View drawer = activity.findViewById(R.id.drawerLinear);
        assertFalse(drawerLayout.isDrawerOpen(drawer));
        // Home starts MainActivity and opens the drawer, which counts as open only after slide
        // runs its animation.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        slide(drawerLayout);
        assertTrue(drawerLayout.isDrawerOpen(drawer));
        // A second press of Home closes the drawer again.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        slide(drawerLayout);
        assertFalse(drawerLayout.isDrawerOpen(drawer));

        // No activity answers these on this phone.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        int[][] missing = {{R.id.menu_radioinfo, R.string.error_start_intent}, {R.id.menu_servicemenu, R.string.error_start_intent},
                {R.id.menu_miopon, R.string.miopon_not_found}};
        for (int[] item : missing) {
            // Resets toasts so each check sees only this item's toast.
            ShadowToast.reset();
            shadowOf(activity).clickMenuItem(item[0]);
            assertEquals(activity.getString(item[1]), ShadowToast.getTextOfLatestToast());
        }

        shadowOf(activity).clickMenuItem(R.id.menu_close);
        assertTrue(activity.isFinishing());
        // Close finishes the activity; drawer item 2 is checked on a fresh one, since the first is
        // already finishing.
        MioActivity other = start().get();
        clickDrawerItem(other, 2);
        assertTrue(other.isFinishing());
    }

    @Test
    public void longPressOnThePageVibratesAndCallsThePageBack() throws Exception {
        MioActivity activity = start().get();
        // Each asset the page uses must open; AssetManager.open throws on a missing one.
        for (String asset : new String[] {"jquery.mobile.structure-1.4.0.min.css", "default.css", "jquery-1.9.1.min.js",
                "jquery.mobile-1.4.0.min.js", "mymio.js"}) {
            activity.getAssets().open(asset).close();
        }
        // mymio.js must define tapholdCallback, the function the bridge calls back.
        assertTrue(new String(activity.getAssets().open("mymio.js").readAllBytes(), StandardCharsets.UTF_8).contains("function tapholdCallback()"));

        WebView webView = (WebView) activity.findViewById(R.id.webView1);
        // The object registered on the WebView under the name "app" is the bridge the page's
        // JavaScript calls.
        Object bridge = shadowOf(webView).getJavascriptInterface("app");
        ((MioActivity.JsBridge) bridge).taphold();
        shadowOf(Looper.getMainLooper()).idle();
        // taphold vibrates for 50 ms and then loads javascript:tapholdCallback(); into the
        // WebView.
        assertEquals(50, shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.os.Vibrator.class)).getMilliseconds());
        assertEquals("javascript:tapholdCallback();", shadowOf(webView).getLastLoadedUrl());
    }
}
