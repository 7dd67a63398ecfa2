/*
 * Thin static helpers for short toasts. The plain variants call Toast.makeText directly, and the
 * no-repeat variants hand the message to NoRepeatToast.
 */
package com.ralvalor.updatelibrary;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

public class ModuleToast {
    public static void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, @StringRes int stringRes) {
        Toast.makeText(context, stringRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * Delegates to NoRepeatToast.showToast rather than building a Toast here, so any suppression
     * of repeats happens in that class.
     */
    public static void showNoRepeat(Context context,String msg){
        NoRepeatToast.showToast(context,msg);
    }
    public static void showNoRepeat(Context context, @StringRes int stringRes) {
        NoRepeatToast.showToast(context, stringRes);
    }
}
