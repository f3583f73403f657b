package com.syvetra.pandaav.eventstore;

/**
 * Plain event with no detail row (update, welcome), and the base of the other records.
 */
public class EventRecord implements EventItem {

    private int type;
    private long uid;
    private long timestamp;

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public long getUid() {
        return uid;
    }

    @Override
    public void setUid(long uid) {
        this.uid = uid;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int compareTo(EventItem other) {
        return Long.compare(getTimestamp(), other.getTimestamp());
    }
}
