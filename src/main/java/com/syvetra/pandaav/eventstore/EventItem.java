package com.syvetra.pandaav.eventstore;

/**
 * One row of the event log. time is the event time in seconds; id is the event rowid once the
 * row has been read back. Items sort by rowid, the order they were stored in.
 */
public interface EventItem extends Comparable<EventItem> {

    public int getType();

    public void setType(int type);

    public long getTime();

    public void setTime(long time);

    public long getId();

    public void setId(long id);
}
