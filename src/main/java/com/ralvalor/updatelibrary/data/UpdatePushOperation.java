/*
 * Routes a message type to XDJAUpdateExecutor.
 */
package com.ralvalor.updatelibrary.data;

import com.ralvalor.updatelibrary.XDJAUpdateExecutor;
import com.ralvalor.updatelibrary.receive.UpdateclockReceive;

public class UpdatePushOperation implements UpOperationInterface {

    @Override
    public void onSendUpdateMessage(int type) {
        // Only RECEIVER_ALARM_TYPE runs the local check. Any other value, including
        // RECEIVER_INSTALL_TYPE, starts the download with argument 2.
        if (type == UpdateclockReceive.RECEIVER_ALARM_TYPE)
            XDJAUpdateExecutor.getInstance().onLocalAlarmCheckUpdate();
        else
            XDJAUpdateExecutor.getInstance().onDownloadUpdateFile(2);
    }
}
