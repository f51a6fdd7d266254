/*
 * Stand-in for the support library's AlertDialog under the shrunk member names the app calls;
 * its Builder hands each call on to the framework's android.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog {

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** Title. */
        public Builder a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** Icon. */
        public Builder b(int iconId) {
            builder.setIcon(iconId);
            return this;
        }

        /** Message. */
        public Builder a(String message) {
            builder.setMessage(message);
            return this;
        }

        /** Positive button. */
        public Builder a(String text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        /** Negative button. */
        public Builder b(String text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        /** The dialog. */
        public android.app.AlertDialog a() {
            return builder.create();
        }
    }
}
