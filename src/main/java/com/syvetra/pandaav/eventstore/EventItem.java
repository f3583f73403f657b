package com.syvetra.pandaav.eventstore;

/**
 * One row of the event log. uid is the event time in seconds; timestamp is the event rowid once
 * the row has been read back. Items sort by rowid, the order they were stored in.
 */
public interface EventItem extends Comparable<EventItem> {

    public int getType();

    public void setType(int type);

    public long getUid();

    public void setUid(long uid);

    public long getTimestamp();

    public void setTimestamp(long timestamp);
}
