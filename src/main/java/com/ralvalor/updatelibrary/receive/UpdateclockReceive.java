/*
 * Broadcast receiver that reads a message type from the intent extra and forwards it to
 * UpdateAlarmUtils.sendPushData.
 */
package com.ralvalor.updatelibrary.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvalor.updatelibrary.utils.UpdateAlarmUtils;

public class UpdateclockReceive extends BroadcastReceiver {
/**
 * Intent extra key for the type. When the extra is absent, onReceive uses RECEIVER_ALARM_TYPE (2).
 */
public static final String RECEIVER_TYPE="receiver_type";
public static final int RECEIVER_INSTALL_TYPE=1;
public static final int RECEIVER_ALARM_TYPE=2;
    @Override
    public void onReceive(Context context, Intent intent) {
        /*推送安装包下载的提示栏*/
        int type=intent.getIntExtra(RECEIVER_TYPE,RECEIVER_ALARM_TYPE);
        UpdateAlarmUtils.sendPushData(type);
        Log.d("UpdateclockReceive", "闹钟通知");
    }
}
