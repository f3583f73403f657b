package com.syvetra.antitheft;

import android.location.Location;

import java.util.ArrayList;

public interface CommandRequest extends AntiTheftCommand
{
    /**
     * Each mode carries a string form; USER_ACTIVITY.getValue() returns "userActivity".
     */
    enum TriggerMode
    {
        IMMEDIATE("immediate"),
        USER_ACTIVITY("userActivity");

        private String value = null;
        private TriggerMode(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    };

    void setRecipients(ArrayList<String> recipients);
    ArrayList<String> getRecipients();

    /**
     * Sets the trigger mode.
     */
    void setType(TriggerMode value);
    /**
     * setType(TriggerMode) overloads setType(CommandType), but the getter is getTrigger, so
     * getType still returns the command type.
     */
    TriggerMode getTrigger();

    /**
     * Sets the message.
     */
    void setMessage(String value);
    /**
     * Returns the message.
     */
    String getMessage();

    /**
     * Sets the related location.
     */
    void setLocation(Location value);
    /**
     * Returns the related location.
     */
    Location getLocation();
}
