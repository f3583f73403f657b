/*
 * Lock command data, filled by JsonHelper.parseLockCommand. The generic ReportCommand accessors
 * map onto lock fields: subject holds the password, body the message, recipient the phone number,
 * timestamp the timeout seconds and sent the sound flag.
 */
package com.syvetra.antitheft;

public class LockDeviceCommand extends AntitheftInfo implements ReportCommand {

    String password = null;
    String message = null;
    String phoneNumber = null;
    /**
     * Stays 0, and sound stays false, when the task omits TimeoutSeconds or Sound.
     */
    long timeoutSeconds = 0;
    boolean sound = false;

    public LockDeviceCommand() {
        super();
        setType(AntiTheftCommand.CommandType.COMMAND_LOCK_DEVICE);
    }
    // Password
    @Override
    public String getSubject() {
        return password;
    }
    @Override
    public void setSubject(String _password) {
        password = _password;
    }

    @Override
    // Message
    public String getBody() {
        return message;
    }
    @Override
    public void setBody(String _message) {
        message = _message;
    }

    @Override
    public String getRecipient() {
        return phoneNumber;
    }
    @Override
    public void setRecipient(String _phoneNumber) {
        phoneNumber = _phoneNumber;
    }

    @Override
    public long getTimestamp() {
        return timeoutSeconds;
    }
    @Override
    public void setTimestamp(long _timeoutSeconds) {
        timeoutSeconds = _timeoutSeconds;
    }

    @Override
    public boolean isSent() {
        return sound;
    }
    @Override
    public void setSent(boolean _sound) {
        sound = _sound;
    }
}
