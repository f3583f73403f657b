package com.syvetra.antitheft;

/**
 * A message command with a recipient, subject, body, timestamp and sent flag.
 */
public interface ReportCommand extends AntiTheftCommand
{
    /**
     * Sets the message recipient.
     */
    void setRecipient(String value);

    /**
     * Returns the message recipient.
     */
    String getRecipient();

    /**
     * Sets the message content.
     * @param value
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
     * @param value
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
