/*
 * Stand-in for the support library's DrawerLayout under the shrunk member names the app calls.
 * Its first child is the content; the children after it are drawers, laid over the content and
 * shown only while open.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private DrawerListener listener;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(View.GONE);
        }
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    /** Opens the drawer. */
    public void e(View drawerView) {
        if (!g(drawerView)) {
            drawerView.setVisibility(View.VISIBLE);
            if (listener != null) {
                listener.onDrawerOpened(drawerView);
            }
        }
    }

    /** Closes the drawer. */
    public void f(View drawerView) {
        if (g(drawerView)) {
            drawerView.setVisibility(View.GONE);
            if (listener != null) {
                listener.onDrawerClosed(drawerView);
            }
        }
    }

    /** Whether the drawer is open. */
    public boolean g(View drawerView) {
        return drawerView.getVisibility() == View.VISIBLE;
    }
}
