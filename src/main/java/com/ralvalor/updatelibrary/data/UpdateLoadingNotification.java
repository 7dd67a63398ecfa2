/*
 * Draws every update message in the notification bar under one channel and one id, so the
 * new-version notice, the download progress and its removal all act on a single entry, each notify
 * replacing the last. Instances keep only the context and the manager, so creating a new one per
 * callback is enough.
 */
package com.ralvalor.updatelibrary.data;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ralvalor.update.UpdateManager;
import com.ralvalor.updatelibrary.R;
import com.ralvalor.updatelibrary.activtiy.UpgradeShowActivity;
import com.ralvalor.updatelibrary.receive.UpdateclockReceive;

/**
 * 升级通知栏: the new-version notification and the download progress share one id.
 */
public class UpdateLoadingNotification {
    private static final String CHANNEL_ID = "update";
    private static final int NOTIFICATION_ID = 1;
    private Context mContext;
    private NotificationManager mNotificationManager;

    public UpdateLoadingNotification() {
        mContext = UpdateManager.getInstance().getContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8; creating one whose id already exists adds no second
        // channel, so repeating it on each construction leaves one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.update_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * 新版本提示: tapping it opens UpgradeShowActivity, its install action starts the download.
     */
    public void showUpdateNotification(UpdateInfo updateInfo) {
        // NEW_TASK is needed because the activity is started from a notification, outside any
        // activity task.
        Intent dialogIntent = new Intent(mContext, UpgradeShowActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent installIntent = new Intent(mContext, UpdateclockReceive.class)
                .putExtra(UpdateclockReceive.RECEIVER_TYPE, UpdateclockReceive.RECEIVER_INSTALL_TYPE);
        // Both PendingIntents state FLAG_IMMUTABLE, which Android 12 and later require;
        // auto-cancel removes the notice once it is tapped.
        onNotify(getBuilder()
                .setContentTitle(mContext.getString(R.string.update_new_version, updateInfo.getVersion()))
                .setContentText(updateInfo.getInfo())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, dialogIntent, PendingIntent.FLAG_IMMUTABLE))
                .addAction(android.R.drawable.stat_sys_download, mContext.getString(R.string.update_install),
                        PendingIntent.getBroadcast(mContext, 1, installIntent, PendingIntent.FLAG_IMMUTABLE)));
    }

    /**
     * 下载进度
     */
    public void showProgress(long totalSize, long currentSize) {
        // Ongoing keeps the user from swiping the progress away; only cancelNotification removes
        // it.
        onNotify(getBuilder().setContentTitle(mContext.getString(R.string.update_loading))
                .setOngoing(true)
                .setProgress((int) totalSize, (int) currentSize, false));
    }

    public void cancelNotification() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Every builder carries the channel id, without which Android 8 and later do not show the
     * notification.
     */
    private NotificationCompat.Builder getBuilder() {
        return new NotificationCompat.Builder(mContext, CHANNEL_ID).setSmallIcon(android.R.drawable.stat_sys_download);
    }

    private void onNotify(NotificationCompat.Builder builder) {
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
