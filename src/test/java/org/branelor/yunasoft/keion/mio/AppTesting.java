/*
 * Static helpers shared by the tests. They run Robolectric's main looper until the app's work
 * ends, read and press the dialog that shows, and fetch authorization redirects from
 * CouponApiServer in place of a browser. They also start tiny HTTP servers that give a fixed
 * reply. answering overwrites the mio.api system property, so a test that calls it must set the
 * property back if it later needs CouponApiServer.
 */
package org.branelor.yunasoft.keion.mio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import couponapi.CouponApiServer;

/** Runs the app's background work in Robolectric, and plays the phone's browser. */
final class AppTesting {
    private AppTesting() {
    }

    /** Runs the main looper until the condition holds, for 30 seconds at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time; on timeout the loop returns without error, so the
        // caller's next assertion is what fails.
        long deadline = System.currentTimeMillis() + 30000;
        // Idles once before the first check, so tasks already posted run even when the condition
        // holds at once.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Sleeps between checks so work off the main looper can make progress.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until no progress dialog shows. */
    static void waitForWork() throws InterruptedException {
        // Holds when the latest dialog is not a showing ProgressDialog, which includes the case
        // where no dialog has been shown at all.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    /** The dialog that shows, or null. */
    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A text of the shown dialog: android.R.id.message, or R.id.alertTitle of the support library's dialog. */
    static String text(int id) {
        // Throws NullPointerException when no dialog shows or the dialog has no view with this id.
        return ((TextView) shownDialog().findViewById(id)).getText().toString();
    }

    /** Presses a dialog's button (android.R.id.button1 is OK, button2 Cancel), then runs the looper. */
    static void press(Dialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the app's authorization URL on the stand-in, as the browser does; returns the redirect. */
    static String browse(CouponApiServer server, String url) throws Exception {
        // Swaps the app's fixed API origin for the local server's URL and keeps the path and
        // query.
        HttpURLConnection con = (HttpURLConnection) new URL(url.replace("https://api.iijmio.jp", server.url())).openConnection();
        // Redirects are not followed, so the authorization reply's Location header can be read;
        // getHeaderField sends the request, and the result is null when the reply has no Location.
        con.setInstanceFollowRedirects(false);
        return con.getHeaderField("Location");
    }

    /** A token that the stand-in issued. */
    static String token(CouponApiServer server) throws Exception {
        String redirect = browse(server, server.url() + "/mobile/d/v1/authorization/?response_type=token&client_id=c&state=s&redirect_uri=x");
        // Keeps only the access_token value: "cb#access_token=abc&state=s" gives "abc"; a redirect
        // without access_token comes back whole.
        return redirect.replaceAll(".*access_token=([^&]*).*", "$1");
    }

    /** A small server of a test's own that answers every request with one status and body. */
    static HttpServer answering(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, bound to loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, which differs from String.length() for
            // non-ASCII bodies.
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream os = exchange.getResponseBody();
            os.write(bytes);
            os.close();
        });
        server.start();
        // Points the app at this server, replacing whatever mio.api held before.
        System.setProperty("mio.api", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }
}
