package com.syvetra.wearapi;

import com.syvetra.wearapi.WearConstants.WearAction;

/**
 * Callback interface that allows to be notified of the
 * different messages between wear and host device
 */
public interface WearListener {
    /**
     * The handheld and wear devices have been successfully connected.
     */
    void onNodesConnected();
    /**
     * The handheld and wear devices have not been successfully connected
     * and therefore no communication can happen
     */
    void onConnectionError(int errorCode);
    /**
     * A message has been sent.
     *
     * @param status Operation status
     * @param action Action of the sent message
     * @param eventTag Optional identifier to track a specific request
     */

    void onMessageSent(boolean status, WearAction action, String eventTag);

}
