package com.ralvalor.updatelibrary;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

/**
 * Keeps one Toast: a new message replaces the text of the one showing instead of queuing.
 */
public class NoRepeatToast {
    private static Toast mToast;

    public static void showToast(Context context, String msg) {
        if (mToast == null) {
            mToast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msg);
        }
        mToast.show();
    }

    public static void showToast(Context context, @StringRes int stringRes) {
        showToast(context, context.getString(stringRes));
    }
}
