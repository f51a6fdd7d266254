package org.branelor.yunasoft.keion.mio;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.a.h;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class DelegatePreferenceActivity extends PreferenceActivity {

    private h mDelegate;

    protected void onCreate(Bundle savedInstanceState) {
        getDelegate().j();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().c();
    }

    public MenuInflater getMenuInflater() {
        return getDelegate().b();
    }

    public void setContentView(int layoutResID) {
        getDelegate().b(layoutResID);
    }

    public void setContentView(View view) {
        getDelegate().a(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().b(view, params);
    }

    protected void onPostResume() {
        super.onPostResume();
        getDelegate().f();
    }

    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().a(newConfig);
    }

    protected void onStop() {
        super.onStop();
        getDelegate().e();
    }

    protected void onDestroy() {
        super.onDestroy();
        getDelegate().h();
    }

    public void invalidateOptionsMenu() {
        getDelegate().g();
    }

    final h getDelegate() {
        if(mDelegate == null) {
            mDelegate = h.a(this, null);
        }

        return mDelegate;
    }
}
