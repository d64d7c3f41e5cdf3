// Stand-in for the shrunk support MenuItemCompat helper (android.support.v4.view.g): starts and
// stops the refresh spinner of a menu item through the platform action view.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

import com.PelnoNia.RINGTONETITANICORIGINALMP3.R;

public final class g {
    private g() {
    }

    /** Shows the indeterminate progress layout in place of the item. */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }

    /** Shows the item itself again. */
    public static void a(MenuItem item) {
        item.setActionView((View) null);
    }
}
