/*
 * Activity that hosts the upgrade dialog. On creation it sets the update layout, cancels the
 * update loading notification, and asks the XDJAUpdateExecutor singleton to show the dialog. It
 * passes itself both as the context and as the DialogCancelInterface callback, so the dialog flow
 * can close it later.
 */
package com.ralvalor.updatelibrary.activtiy;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.ralvalor.updatelibrary.R;
import com.ralvalor.updatelibrary.XDJAUpdateExecutor;
import com.ralvalor.updatelibrary.data.DialogCancelInterface;
import com.ralvalor.updatelibrary.data.UpdateLoadingNotification;

public class UpgradeShowActivity extends Activity implements DialogCancelInterface  {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        UpdateLoadingNotification updateLoadingNotification=new UpdateLoadingNotification();
        updateLoadingNotification.cancelNotification();
        XDJAUpdateExecutor.getInstance().onClickNotificationShowDialog(this,this);
    }

    @Override
    public void onFinshActivity() {
        // The callback may arrive after the activity is already finishing or destroyed, and then
        // finish() is skipped.
        if (!isFinishing() && !isDestroyed()) {
            finish();
        }
    }
}
