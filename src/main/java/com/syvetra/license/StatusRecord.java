/*
 * Pairs a status outcome with a timestamp. The no-argument constructor gives VALUE_OK and
 * timestamp 0, and the other constructor sets only the status.
 */
package com.syvetra.license;

public class StatusRecord {

    public enum Status {
        VALUE_OK,
        VALUE_ERROR_UNKNOWN,
        VALUE_INVALID_DATA,
        VALUE_CONNECTION,
        VALUE_SERVER_ERROR,
        VALUE_ACTIVATION_ERROR
    }

    private Status status = Status.VALUE_OK;
    /**
     * Not set by either constructor, so it stays 0 until setTimestamp is called; its unit is not
     * fixed here.
     */
    private long timestamp = 0;

    public StatusRecord () {

    }

    public StatusRecord (Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }


}
