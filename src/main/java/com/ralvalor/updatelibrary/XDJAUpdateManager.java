/*
 * Stores the host app's update config, gives the context to UpdateManager and schedules the daily
 * check alarm. UpdateLoadingNotification reads that context, so init must run before any check
 * result arrives.
 */
package com.ralvalor.updatelibrary;

import android.content.Context;

import com.ralvalor.update.UpdateManager;
import com.ralvalor.updatelibrary.data.ServerPathBean;
import com.ralvalor.updatelibrary.utils.UpdateAlarmUtils;

/**
 * 升级初始化: the host app calls init once with its context and the update server.
 */
public class XDJAUpdateManager {
    private static UpdateConfig mConfig;

    public static void init(Context context, UpdateConfig config) {
        mConfig = config;
        UpdateManager.getInstance().init(context);
        // A second init registers an equal PendingIntent, so AlarmManager replaces the alarm
        // instead of adding another.
        UpdateAlarmUtils.startAlarm(context);
    }

    /**
     * Null until init runs.
     */
    public static UpdateConfig getConfig() {
        return mConfig;
    }

    public static class UpdateConfig {
        private ServerPathBean serverPathBean;

        public UpdateConfig(ServerPathBean serverPathBean) {
            this.serverPathBean = serverPathBean;
        }

        public ServerPathBean getServerPathBean() {
            return serverPathBean;
        }
    }
}
