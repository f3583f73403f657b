package com.syvetra.engine.datamodel;

import android.os.Parcelable;

/**
 * Counters and start and end times for a scan. Result nests an instance in its own parcel with
 * writeParcelable and reads it back with this interface's class loader. An implementation must
 * therefore be loadable by that loader and must expose a public static CREATOR.
 */
public interface IScanStats extends Parcelable {

    /**
     * Returns the file scanned counter
     *
     * @return long
     */
    public long getFilesScanned();

    /**
     * Sets the file scanned counter
     *
     * @return void
     */
    public void setFilesScanned(long qty);

    /**
     * Returns the file detected counter
     *
     * @return long
     */
    public long getFilesDetected();

    /**
     * Sets the file detected counter
     *
     * @return void
     */
    public void setFilesDetected(long qty);

    /**
     * Returns the file skipped counter
     *
     * @return long
     */
    public long getFilesSkipped();

    /**
     * Sets the file skipped counter
     *
     * @return void
     */
    public void setFilesSkipped(long qty);

    /**
     * Returns the bytes scanned counter
     *
     * @return long
     */
    public long getBytesScanned();

    /**
     * Sets the bytes scanned counter
     *
     * @return void
     */
    public void setBytesScanned(long qty);

    /**
     * Returns the scan start time
     *
     * @return long
     */
    public long getStartTime();

    /**
     * Sets the scan start time.
     *
     * @return void
     */
    public void setStartTime(long startTime);

    /**
     * Returns the scan end time
     *
     * @return long
     */
    public long getEndTime();

    /**
     * Sets the scan end time.
     *
     * @return void
     */
    public void setEndTime(long endTime);

    /**
     * Sets the number of detections
     * @param qty
     */
    public void setDetections(long qty);

    /**
     * Sets the number of malware threats
     * @param qty
     */
    public void setMalwareCount(long qty);

    /**
     * Sets the number of scan errors
     * @param qty
     */
    public void setErrorCount(long qty);

    /**
     * Sets the total scan duration
     * @param duration
     */
    public void setDurationMs(long duration);
}
