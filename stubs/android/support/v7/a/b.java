/*
 * Stand-in for the support library's drawer toggle under the shrunk name the app calls. It
 * shows, through the framework's android.app.ActionBar, the drawer indicator while it is on and
 * the theme's up indicator otherwise.
 */
package android.support.v7.a;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

public class b implements DrawerLayout.DrawerListener {
    private final Activity activity;
    private boolean indicatorEnabled = false;
    /** The up indicator shown while the drawer indicator is off. */
    public Drawable b;
    /** True when b was set by hand and is not to be reloaded from the theme. */
    public boolean d = false;

    public b(Activity activity, DrawerLayout drawerLayout) {
        this.activity = activity;
        this.b = c();
    }

    public void onDrawerOpened(View drawerView) {
    }

    public void onDrawerClosed(View drawerView) {
    }

    /** Syncs the action bar's indicator with the toggle. */
    public void a() {
        android.app.ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            if (indicatorEnabled) {
                actionBar.setHomeAsUpIndicator(android.R.drawable.ic_menu_sort_by_size);
            } else {
                actionBar.setHomeAsUpIndicator(b);
            }
        }
    }

    /** Turns the drawer indicator on. */
    public void b() {
        indicatorEnabled = true;
        a();
    }

    /** The theme's up indicator. */
    public Drawable c() {
        TypedArray array = activity.obtainStyledAttributes(new int[] {android.R.attr.homeAsUpIndicator});
        Drawable indicator = array.getDrawable(0);
        array.recycle();
        return indicator;
    }
}
