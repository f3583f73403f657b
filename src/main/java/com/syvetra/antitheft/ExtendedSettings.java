/*
 * Extends the location command contract with get/set pairs for alert sensitivity, message, enabled
 * and locked flags, and three device identifier strings.
 */
package com.syvetra.antitheft;

public interface ExtendedSettings extends LocationCommand
{
    void setSensitivity(int value);
    int getSensitivity();

    void setMessage(String value);
    String getMessage();

    void setEnabled(boolean value);
    boolean isEnabled();

    void setLocked(boolean value);
    boolean isLocked();

    void setDeviceId(String value);
    String getDeviceId();

    void setAndroidId(String value);
    String getAndroidId();

    void setSimSerial(String value);
    String getSimSerial();
}
