/*
 * Declares the connection contract WearCommunicationService implements: connecting with a
 * WearListener for outcomes, closing, registering message listeners per WearAction, sending
 * synchronously or asynchronously with a status, and reading the recorded peer's id and name.
 */
package com.syvetra.wearapi;

import android.content.Context;

import com.syvetra.wearapi.WearConstants.WearAction;
import com.syvetra.wearapi.dataModel.IWearMessage;
import com.syvetra.wearapi.dataModel.WearMessageListener;

import java.util.List;

public interface WearConnector {
    enum SendStatus {
        OK,
        PENDING,
        ERROR_NO_COMMUNICATION,
        ERROR_INVALID_DATA,
        ERROR_GENERIC,
        ERROR_DEVICE_TYPE_UNDEFINED
    }

    boolean isConnected();
    boolean connect(Context context, WearListener listener);
    void close();

    boolean addListener(WearMessageListener listener, List<WearAction> events);
    boolean removeListener(WearMessageListener listener);

    void sendMessageAsync(IWearMessage message, String requestTag, WearListener coListener);
    SendStatus sendMessage(IWearMessage message, String requestTag, WearListener coListener);

    String getPeerId();
    String getPeerName();
}
