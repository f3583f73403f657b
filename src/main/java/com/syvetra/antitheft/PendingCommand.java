package com.syvetra.antitheft;

/**
 * A command carrying a message with subject, body, timestamp and sent flag. It has the same
 * message accessors as ReportCommand but no recipient.
 */
public interface PendingCommand extends AntiTheftCommand
{
    /**
     * Sets the message content.
     */
    void setBody(String value);

    /**
     * Returns the message content.
     */
    String getBody();

    /**
     * Sets the message's subject.
     * @param value
     */
    void setSubject(String value);

    /**
     * Returns the message's subject.
     */
    String getSubject();

    /**
     * Sets the command's timestamp.
     */
    void setTimestamp(long value);

    /**
     * Returns the command's timestamp.
     */
    long getTimestamp();

    /**
     * Sets the message SentFlag.
     * @param value
     */
    void setSent(boolean value);

    /**
     * Returns the message SentFlag.
     */
    boolean isSent();

}
