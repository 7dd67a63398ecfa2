/*
 * Receives an update message type, such as UpdateclockReceive's alarm or install constants.
 */
package com.ralvalor.updatelibrary.data;

public interface UpOperationInterface {
    public void onSendUpdateMessage(int type);
}
