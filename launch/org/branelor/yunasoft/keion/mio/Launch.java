/*
 * Starts the app through its launcher entry in Robolectric against a local CouponApiServer, prints
 * what the screen shows and saves a picture of it. The server's URL goes into the mio.api system
 * property before any activity is built. If a dialog shows after the first start, the run presses
 * OK and fetches the authorization URL itself, in place of a browser. It then sends the redirect
 * back to the activity as a VIEW intent and prints the screen again. printScreen and savePicture
 * only read the activity's views and write to standard output and target/.
 */
package org.branelor.yunasoft.keion.mio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import couponapi.CouponApiServer;

/**
 * Starts the app as a phone's launcher does, against the coupon API stand-in, and plays the
 * phone's browser for the sign-in. Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        CouponApiServer server = CouponApiServer.start();
        System.setProperty("mio.api", server.url());
        try {
            // The launcher query is limited to this app's package, so get(0) on the next line is
            // this app's own launcher entry; it throws if the manifest declares none.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
            // An activity-alias resolves with targetActivity naming the real class, while name is
            // then the alias, which Class.forName cannot load.
            Class<? extends Activity> start = Class.forName(entry.activityInfo.targetActivity != null
                    ? entry.activityInfo.targetActivity : entry.activityInfo.name).asSubclass(Activity.class);
            System.out.println("== start: " + entry.activityInfo.name);
            // setup() runs create, start, post-create, resume and visible, so the window is laid
            // out and has a size for savePicture.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(start, launcher).setup();
            Activity activity = controller.get();
            // Lets the work started at launch finish, until no progress dialog shows, before the
            // screen is read.
            AppTesting.waitForWork();
            printScreen(activity);
            savePicture(activity);

            // A shown dialog is treated as the sign-in prompt; with none, the run ends after the
            // first screen.
            Dialog dialog = AppTesting.shownDialog();
            if (dialog != null) {
                System.out.println("== press OK");
                AppTesting.press(dialog, android.R.id.button1);
                // Pressing OK only records the started intent; getNextStartedActivity takes it
                // from the shadow's queue, and getData is its authorization URL.
                Intent browser = shadowOf(activity).getNextStartedActivity();
                System.out.println("browser opens: " + browser.getData());
                // The phone's browser: the authorization page of the stand-in, same path and query
                String redirect = AppTesting.browse(server, browser.getDataString());
                System.out.println("redirect: " + redirect);
                // Stopping and then restarting around the new intent mirrors the app going to the
                // background while the browser is in front and returning through the redirect URI.
                controller.pause().stop();
                controller.restart().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).resume();
                AppTesting.waitForWork();
                printScreen(activity);
            }
        } finally {
            // Runs even when a step above throws, so the server's port is always released.
            server.stop();
        }
    }

    /** Prints what the screen shows; the page's HTML goes to target/usage.html. */
    private static void printScreen(Activity activity) throws Exception {
        // The cast expects the layout's toolbar to be the support Toolbar; another widget type
        // throws ClassCastException.
        System.out.println("toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        StringBuilder items = new StringBuilder();
        // Joins the drawer items with " / " and no leading separator: items A, B and C print as "A
        // / B / C".
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            items.append(i == 0 ? "" : " / ").append(drawer.getAdapter().getItem(i));
        }
        System.out.println("drawer: " + items);
        if (AppTesting.shownDialog() != null) {
            System.out.println("dialog: " + AppTesting.text(R.id.alertTitle) + ": " + AppTesting.text(android.R.id.message));
        }
        // The page is set with loadDataWithBaseURL, so the shadow's last such call holds its HTML;
        // it is null while nothing has been loaded.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL();
        System.out.println("page:");
        if (page != null) {
            Files.write(Paths.get("target/usage.html"), page.data.getBytes(StandardCharsets.UTF_8));
            // Row and div ends become line breaks, cell ends two spaces, every other tag is
            // dropped, and leading whitespace is trimmed per line: "<tr><td>a</td><td>b</td></tr>"
            // prints as "a  b" on its own line.
            System.out.println(page.data.replaceAll("</tr>|</div>", "\n").replaceAll("</t[dh]>", "  ")
                    .replaceAll("<[^>]*>", "").replaceAll("(?m)^\\s+", ""));
        }
    }

    /** The activity's window, with the dialog's window over its middle, as target/launch.png. */
    private static void savePicture(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size; createBitmap throws on a zero width or height,
        // so this needs the window laid out by setup().
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // getLatestDialog can return a dialog that was already dismissed, hence the isShowing
        // check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Shifting by half the size difference centres the dialog: a 480x800 window and a
            // 400x300 dialog put it at (40, 250).
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // FileOutputStream does not create directories, so target/ must already exist.
        FileOutputStream out = new FileOutputStream("target/launch.png");
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("picture: target/launch.png");
    }
}
