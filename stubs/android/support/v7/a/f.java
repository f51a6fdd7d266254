/*
 * Stand-in for the support library's base activity under the shrunk name the app calls: a
 * framework activity with its delegate.
 */
package android.support.v7.a;

import android.app.Activity;

public class f extends Activity {
    private h delegate;

    public h b() {
        if (delegate == null) {
            delegate = h.a(this, null);
        }
        return delegate;
    }
}
