/*
 * Stand-in for the Android support library's ViewCompat, under the shrunk name the app calls:
 * c posts an invalidate of the view on the next animation frame.
 */
package android.support.v4.view;

import android.view.View;

public final class r {
    private r() {
    }

    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
