/*
 * Parcelable record of one named schedule: its interval in minutes and the time of its last send
 * in seconds, as PCOPScheduler compares them. It travels as an intent extra from the scheduler to
 * PCOPIntentService, which persists it after a successful send.
 */
package com.syvetra.pcop;

import android.os.Parcel;
import android.os.Parcelable;

public class ScheduleData implements Parcelable {
    public String name;
    public long intervalMinutes;
    public long lastSent;

    /**
     * Leaves name null and both numbers 0, and a lastSent of 0 makes the schedule count as due
     * immediately.
     */
    public ScheduleData(){};

    public ScheduleData(String name, long interval, long lastSent) {
        this.name = name;
        this.intervalMinutes = interval;
        this.lastSent = lastSent;
    }

    public ScheduleData(Parcel in){
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields must be read in the order writeToParcel writes them, a string and then two longs, or
     * the values shift into the wrong fields.
     */
    private void readFromParcel(Parcel in) {

        name = in.readString();
        intervalMinutes = in.readLong();
        lastSent = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(intervalMinutes);
        dest.writeLong(lastSent);
    }

    public static final Parcelable.Creator<ScheduleData> CREATOR = new Parcelable.Creator<ScheduleData>() {

        @Override
        public ScheduleData createFromParcel(Parcel in) {
            return new ScheduleData(in);
        }

        @Override
        public ScheduleData[] newArray(int size) {
            return new ScheduleData[size];
        }
    };
}
