/*
 * Stand-in for the Android support library's MenuItemCompat, under the shrunk names the app calls:
 * a collapses the item's action view, b expands it.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {
    private MenuItemCompat() {
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
