package com.syvetra.pandaav.eventstore;

/**
 * Plain event with no detail row (update, welcome), and the base of the other records.
 */
public class EventRecord implements EventItem {

    private int type;
    private long time;
    private long id;

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int compareTo(EventItem other) {
        return Long.compare(getId(), other.getId());
    }
}
