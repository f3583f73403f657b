/*
 * Contract for handlers that parse a message's data text and carry one HandlerState naming the
 * step they stand for.
 */
package com.syvetra.aether;

public interface MessageHandler {

    enum HandlerState {
        Unknown,
        CheckConfig,
        StatusSend,
        SendData,
        CheckScheduledTasks,
        CheckActions
    }

    boolean parse(String data);

    MessageHandler.HandlerState getState();
    void setState(MessageHandler.HandlerState state);

}
