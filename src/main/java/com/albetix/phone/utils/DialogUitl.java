/*
 * Creates a bare progress dialog without showing it.
 */
package com.albetix.phone.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class DialogUitl {

    /**
     * A dialog that shows only a spinning progress indicator.
     */
    public static Dialog loadingDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(new ProgressBar(context));
        // Back presses and outside taps cannot dismiss it, so the caller must call dismiss.
        dialog.setCancelable(false);
        return dialog;
    }
}
