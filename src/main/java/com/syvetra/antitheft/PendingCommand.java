package com.syvetra.antitheft;

/**
 * An alarm command carrying a message, a phone number (sound), a duration and an active (sound)
 * flag. AlarmCommand implements it.
 */
public interface PendingCommand extends AntiTheftCommand
{
    /**
     * Sets the alarm message.
     */
    void setMessage(String value);

    /**
     * Returns the alarm message.
     */
    String getMessage();

    /**
     * Sets the phone number shown with the alarm.
     * @param value
     */
    void setSound(String value);

    /**
     * Returns the phone number shown with the alarm.
     */
    String getSound();

    /**
     * Sets the alarm's duration.
     */
    void setDurationMillis(long value);

    /**
     * Returns the alarm's duration.
     */
    long getDurationMillis();

    /**
     * Sets whether the alarm plays a sound.
     * @param value
     */
    void setActive(boolean value);

    /**
     * Returns whether the alarm plays a sound.
     */
    boolean isActive();

}
