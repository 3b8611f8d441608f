/*
 * Stand-in for the Android support library's ViewCompat: postInvalidateOnAnimation posts an invalidate
 * of the view on the next animation frame.
 */
package android.support.v4.view;

import android.view.View;

public final class ViewCompat {
    private ViewCompat() {
    }

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
