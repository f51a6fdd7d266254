/*
 * Stand-in for the support library's action bar under the shrunk name the app calls; it hands
 * each call on to the framework's android.app.ActionBar.
 */
package android.support.v7.a;

import android.app.ActionBar;

public class a {
    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Home as up. */
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Home button enabled. */
    public void b() {
        actionBar.setHomeButtonEnabled(true);
    }

    /** Show home. */
    public void a() {
        actionBar.setDisplayShowHomeEnabled(true);
    }
}
