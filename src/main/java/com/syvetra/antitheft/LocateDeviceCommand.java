/*
 * Holds locate command data. JsonHelper.parseLocateCommand creates it and stores the PrivateHash
 * parameter through setAddress. The Location set on it is what buildExecutionResult writes for
 * COMMAND_GET_LOCATION.
 */
package com.syvetra.antitheft;

import android.location.Location;

public class LocateDeviceCommand extends AntitheftInfo implements LocationCommand {
    boolean enabled;
    String mac = null;
    Location location = null;

    public LocateDeviceCommand() {
        super();
        // Confirmed starts true, unlike InfoCommand, which the parser sets unconfirmed.
        enabled = true;
        setType(AntiTheftCommand.CommandType.COMMAND_GET_LOCATION);
    }

    @Override
    public void setLocation(Location _location) {
        this.location = _location;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void setAddress(String _address) {
        mac = _address;
    }

    @Override
    public String getAddress() {
        return mac;
    }

    @Override
    public void setConfirmed(boolean _confirmed) {
        enabled = _confirmed;
    }

    @Override
    public boolean isConfirmed() {
        return enabled;
    }

}
