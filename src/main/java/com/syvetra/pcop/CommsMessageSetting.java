package com.syvetra.pcop;

/**
 * Plain holder of one message type's transport settings, read from policy 3051 and from
 * commdata.json. URL fields stay null when not given.
 */
public class CommsMessageSetting {
    public String msgId;
    public String methodName;
    public String urlServer;
    public String urlNamespace;
    public String urlMethod;
    public boolean encryptedUp;
    public boolean compressedUp;
    public boolean encryptedDown;
    public boolean compressedDown;
}
