/*
 * Turns XDJAUpdate's check and download callbacks into what the user sees. A check result of "0"
 * posts the new-version notification, download start and progress redraw that same notification as
 * a progress bar, and success or error removes it. The dialog reads the version and text cached by
 * the last check, so a check must have run before it is shown.
 */
package com.ralvalor.updatelibrary;

import android.app.AlertDialog;
import android.content.Context;

import com.ralvalor.update.UpdateManager;
import com.ralvalor.updatelibrary.data.DialogCancelInterface;
import com.ralvalor.updatelibrary.data.ServerPathBean;
import com.ralvalor.updatelibrary.data.ServerPathInterface;
import com.ralvalor.updatelibrary.data.UpdateInfo;
import com.ralvalor.updatelibrary.data.UpdateLoadingNotification;
import com.ralvalor.updatelibrary.utils.UpdateSharePreferenceUtils;

/**
 * 升级执行类: the alarm check, the notification download and the update dialog, through XDJAUpdate.
 */
public class XDJAUpdateExecutor implements XDJAUpdate.UpdateInterface {

    private static XDJAUpdateExecutor mExecutor = null;

    private XDJAUpdateExecutor() {
    }

    /**
     * Created lazily once under the class lock; every caller shares the one executor that is
     * passed to XDJAUpdate as the callback.
     */
    public static XDJAUpdateExecutor getInstance() {
        if (mExecutor == null) {
            synchronized (XDJAUpdateExecutor.class) {
                if (mExecutor == null) {
                    mExecutor = new XDJAUpdateExecutor();
                }
            }
        }
        return mExecutor;
    }

    /**
     * 闹钟检测升级: the configured server, else the one XDJAUpdate has.
     */
    public void onLocalAlarmCheckUpdate() {
        // Null when XDJAUpdateManager.init has set no config, as the test shows; the server
        // XDJAUpdate already holds is then kept.
        ServerPathBean serverPathBean = ServerPathInterface.DEFAULT_SERVERPATH.getServerPath();
        if (serverPathBean != null) {
            XDJAUpdate.getInstance().setServerPathBean(serverPathBean);
        }
        XDJAUpdate.getInstance().onStartCheckUpdate(this);
    }

    /**
     * 下载新版本, 进度显示在通知栏
     */
    public void onDownloadUpdateFile(int type) {
        XDJAUpdate.getInstance().onDownLoadApkFile(this);
    }

    /**
     * 升级对话框, with the cached version and info. A forced update has no cancel button.
     */
    public void onClickNotificationShowDialog(Context context, final DialogCancelInterface dialogCancelInterface) {
        // Cached by the last check that found a new version; its version fills the title through a
        // format string.
        UpdateInfo updateInfo = UpdateSharePreferenceUtils.getUpdateMessage(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.update_new_version, updateInfo.getVersion()))
                .setMessage(updateInfo.getInfo())
                .setPositiveButton(R.string.update_confirm, (dialog, which) -> {
                    onDownloadUpdateFile(1);
                    dialogCancelInterface.onFinshActivity();
                })
                .setOnCancelListener(dialog -> dialogCancelInterface.onFinshActivity());
        if (!updateInfo.isForceUpdate()) {
            builder.setNegativeButton(R.string.update_cancel, (dialog, which) -> dialogCancelInterface.onFinshActivity());
        }
        builder.show();
    }

    @Override
    public void onUpdateCheckResult(String result, UpdateInfo updateInfo) {
        // Only a new version ("0") is announced; "1", "2" and "-1" leave the notification bar
        // untouched.
        if ("0".equals(result)) {
            new UpdateLoadingNotification().showUpdateNotification(updateInfo);
        }
    }

    @Override
    public void onUpdatedownloadStart() {
        // With a max of 0 and not indeterminate, Android draws no bar, so the start shows only the
        // loading title.
        new UpdateLoadingNotification().showProgress(0, 0);
    }

    @Override
    public void onUpdatedownloadProgress(long totalSize, long currentSize) {
        new UpdateLoadingNotification().showProgress(totalSize, currentSize);
    }

    @Override
    public void onUpdatedownloadSuccess() {
        new UpdateLoadingNotification().cancelNotification();
    }

    @Override
    public void onUpdatedownloadError() {
        new UpdateLoadingNotification().cancelNotification();
        // Uses the application context held by UpdateManager, since no activity is at hand in a
        // download callback.
        ModuleToast.showNoRepeat(UpdateManager.getInstance().getContext(), R.string.update_download_error);
    }
}
