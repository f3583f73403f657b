package com.syvetra.wearapi.dataModel;

/**
 * Interface which contains the callback used
 * to notify received messages
 */

public interface WearMessageListener {
    /**
     * Callback method, called when a new message is received
     *
     * @param receivedMessage Object with the message information  decoded
     */
    void onMessage(IWearMessage receivedMessage);
}
