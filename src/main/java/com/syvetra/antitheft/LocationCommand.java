package com.syvetra.antitheft;

import android.location.Location;

/**
 * A command whose result is bound to a Location. The address is kept apart from the Location as
 * plain text.
 */
public interface LocationCommand extends AntiTheftCommand
{
    /**
     * Sets the location where the command was executed.
     */
    void setLocation(Location value);
    
    /**
     * Returns the location where the command was executed.
     */
    Location getLocation();

    /**
     * Sets the hall flag.
     * @param value true if there is a hall.
     */
    void setConfirmed(boolean value);

    /**
     * Returns the hall flag.
     * @return True if there is a hall.
     */
    boolean isConfirmed();

    /**
     * Sets the address to the command.
     * @param value The address of the command's location.
     */
    void setAddress(String value);

    /**
     * Returns the address of the command's location.
     */
    String getAddress();
}
