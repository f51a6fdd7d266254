/*
 * Stand-in for the support library's activity delegate under the shrunk name the app calls.
 * No served package holds this name; it hands each call on to the framework's own activity,
 * window and android.app.ActionBar.
 */
package android.support.v7.a;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class h {
    private final Activity activity;

    private h(Activity activity) {
        this.activity = activity;
    }

    /** Creates the delegate of an activity; the callback is not used. */
    public static h a(Activity activity, Object callback) {
        return new h(activity);
    }

    /** The activity's action bar, or null when its window has none. */
    public a a() {
        android.app.ActionBar actionBar = activity.getActionBar();
        return actionBar == null ? null : new a(actionBar);
    }

    /** Installs the toolbar as the activity's action bar. */
    public void a(android.support.v7.widget.Toolbar toolbar) {
        activity.setActionBar(toolbar);
    }

    public MenuInflater b() {
        return new MenuInflater(activity);
    }

    public void b(int layoutResID) {
        activity.getWindow().setContentView(layoutResID);
    }

    public void a(View view) {
        activity.getWindow().setContentView(view);
    }

    public void a(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().setContentView(view, params);
    }

    public void b(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().addContentView(view, params);
    }

    public void g() {
        activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }

    // The framework activity does these itself: view factory, create, post-create, post-resume,
    // title, configuration, stop and destroy.
    public void j() {
    }

    public void a(Bundle savedInstanceState) {
    }

    public void c() {
    }

    public void f() {
    }

    public void a(CharSequence title) {
    }

    public void a(Configuration newConfig) {
    }

    public void e() {
    }

    public void h() {
    }
}
