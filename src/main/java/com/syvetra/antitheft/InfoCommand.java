/*
 * A get-info command that holds the extended settings as plain fields and inherits its location
 * behaviour from LocateDeviceCommand. The constructor tags the type as COMMAND_GET_INFO and fills
 * the three identifier fields from utility lookups, so they hold values before any setter runs.
 * Every accessor below only stores or returns its field.
 */
package com.syvetra.antitheft;

import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.ProductInfoUtils;

public class InfoCommand extends LocateDeviceCommand implements ExtendedSettings
{
    /**
     * Stored as given, with no range check.
     */
    int sensitivity;
    String message;
    /**
     * Backs setEnabled and isEnabled; starts false.
     */
    boolean enabled2;
    boolean locked;
    String deviceId;
    String androidId;
    String simSerial;

    public InfoCommand()
    {
        super();
        // Set after super() so this value replaces any type the parent constructor assigns.
        this.setType(AntiTheftCommand.CommandType.COMMAND_GET_INFO);
        enabled2 = false;
        locked =false;

        // These lookups use the application context from App, so it must be ready when an
        // InfoCommand is built.
        this.deviceId = ProductInfoUtils.getCustomId();
        this.androidId = ProductInfoUtils.getStoredProductId(App.getAppContext());
        this.simSerial = CommonUtils.getAppVersionName(App.getAppContext());
    }

    @Override
    public void setSensitivity(int value)
    {
        this.sensitivity = value;
    }

    @Override
    public int getSensitivity()
    {
        return this.sensitivity;
    }

    @Override
    public void setMessage(String value)
    {
        this.message = value;
    }

    @Override
    public String getMessage()
    {
        return this.message;
    }

    @Override
    public void setEnabled(boolean value)
    {
        this.enabled2 = value;
    }

    @Override
    public boolean isEnabled()
    {
        return this.enabled2;
    }

    @Override
    public void setLocked(boolean value)
    {
        this.locked = value;
    }

    @Override
    public boolean isLocked()
    {
        return this.locked;
    }

    @Override
    public void setDeviceId(String value)
    {
        this.deviceId = value;
    }

    @Override
    public String getDeviceId()
    {
        return this.deviceId;
    }

    @Override
    public void setAndroidId(String value)
    {
        this.androidId = value;
    }

    @Override
    public String getAndroidId()
    {
        return this.androidId;
    }

    @Override
    public void setSimSerial(String value)
    {
        this.simSerial = value;
    }

    @Override
    public String getSimSerial()
    {
        return this.simSerial;
    }
}
