// Stand-in for an obfuscated name: android.support.v7.app.c.a_2 is the shrunk form of
// android.support.v7.app.AlertDialog.Builder, which no served support package contains under this
// name. Written from the app's call chains; it hands everything on to the real builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    public static class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** setCancelable(true). */
        public a_2 a() {
            builder.setCancelable(true);
            return this;
        }

        /** setMessage. */
        public a_2 b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** Positive button, labelled OK. */
        public a_2 a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Negative button, labelled Cancel. */
        public a_2 b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** setOnCancelListener. */
        public a_2 a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** setView. */
        public a_2 a(View view) {
            builder.setView(view);
            return this;
        }

        /** create. */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
