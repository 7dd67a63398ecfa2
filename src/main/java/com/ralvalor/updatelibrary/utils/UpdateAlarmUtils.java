/*
 * Schedules the recurring update check and forwards push data to UpdatePushOperation.
 */
package com.ralvalor.updatelibrary.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralvalor.updatelibrary.data.UpdatePushOperation;
import com.ralvalor.updatelibrary.receive.UpdateclockReceive;

public class UpdateAlarmUtils {
    /**
     * 每天一次的闹钟, broadcast to UpdateclockReceive without extra (RECEIVER_ALARM_TYPE).
     */
    public static void startAlarm(Context context) {
        // Request code 0 with the same plain intent matches any earlier one, so calling startAlarm
        // again replaces the alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, UpdateclockReceive.class), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake a sleeping device and inexact repeating lets the system batch it; the
        // first run comes one day after now.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public static void sendPushData(int type) {
        new UpdatePushOperation().onSendUpdateMessage(type);
    }
}
