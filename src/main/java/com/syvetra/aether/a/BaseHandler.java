/*
 * Default MessageHandler that holds its state in a field, which stays Unknown unless a constructor
 * or setState sets it. Its parse accepts any data, including null, so subclasses that call it
 * first always go on to their own parsing.
 */
package com.syvetra.aether.a;

import com.syvetra.aether.MessageHandler;

public class BaseHandler implements MessageHandler {

    private HandlerState state = HandlerState.Unknown;

    public BaseHandler() {

    }

    public BaseHandler(HandlerState state) {
        this.state = state;
    }

    @Override
    public HandlerState getState() {
        return state;
    }

    @Override
    public void setState(HandlerState state) {
        this.state = state;
    }

    @Override
    public boolean parse(String data) {
        return true;
    }
}
