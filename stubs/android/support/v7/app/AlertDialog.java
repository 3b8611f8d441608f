/*
 * Stand-in for the Android support library's AlertDialog, with the Builder's shrunk method names the
 * app calls, on the framework's android.app.AlertDialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class AlertDialog {
    private AlertDialog() {
    }

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** No title. */
        public Builder a() {
            builder.setTitle(null);
            return this;
        }

        public Builder a(View view) {
            builder.setView(view);
            return this;
        }

        /** The positive (OK) button. */
        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative (Cancel) button. */
        public Builder b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public Builder b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** Creates the dialog. */
        public android.app.AlertDialog b() {
            return builder.create();
        }
    }
}
