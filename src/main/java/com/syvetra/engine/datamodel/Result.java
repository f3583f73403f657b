package com.syvetra.engine.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvetra.pandaavapi.datamodel.IAnalysisResult;
import com.syvetra.pandaavapi.datamodel.eSampleType;
import com.syvetra.pandaavapi.datamodel.eScanType;

/**
 * Parcelable implementation of IResult. writeToParcel and readFromParcel must keep the same field
 * order: scan type, completed, total, scale, analysis result, offset, name, sample type, flagged,
 * timestamp, scan stats.
 */
public class Result implements IResult {
    /**
     * Android finds this field by the name CREATOR when rebuilding a Result from a parcel.
     */
    public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
        @Override
        public Result createFromParcel(Parcel parcel) {
            return new Result(parcel);
        }

        @Override
        public Result[] newArray(int size) {
            return new Result[size];
        }
    };

    //-------------------------------------------------
    // Class members
    //-------------------------------------------------
    private long completed;
    private long total;
    private int scale;
    private eScanType scanType;
    private int offset;
    private IScanStats scanStats;
    private String name;
    private IAnalysisResult analysisResult;
    private eSampleType sampleType;
    private boolean flagged;
    private long timestamp;

    @Override
    public int describeContents() {
        return 0;
    }

    public Result() {
       reset();
    }

    /**
     * Defaults are SCAN_ON_POSTINSTALL, SAMPLE_TYPE_UNKNOWN and zero counters, with a null name,
     * analysis result and stats. Because total starts at 0, getProgress on a fresh result divides
     * by zero.
     */
    private void reset() {
        scanType = eScanType.SCAN_ON_POSTINSTALL;
        completed = 0;
        total = 0;
        scale = 0;
        offset = 0;
        name = null;
        analysisResult = null;
        sampleType = eSampleType.SAMPLE_TYPE_UNKNOWN;
        flagged = false;
        timestamp = 0;
        scanStats = null;
    }

    //-------------------------------------------------
    // Parcelable implementation
    //-------------------------------------------------
    public Result(Parcel parcel) {
        reset();
        readFromParcel(parcel);
    }

    private void readFromParcel(Parcel parcel) {
        // valueOf throws for a scan type name that is null or unknown.
        this.scanType = eScanType.valueOf(parcel.readString());
        this.completed = parcel.readLong();
        this.total = parcel.readLong();
        this.scale = parcel.readInt();
        // readParcelable reads the class name that writeParcelable stored and loads that class
        // with the interface's class loader. A null written here reads back as null.
        this.analysisResult = parcel.readParcelable(IAnalysisResult.class.getClassLoader());
        this.offset = parcel.readInt();
        this.name = parcel.readString();
        this.sampleType = eSampleType.valueOf(parcel.readString());
        // Any non-zero int reads back as true.
        this.flagged = parcel.readInt()==0?false:true;
        this.timestamp = parcel.readLong();
        this.scanStats = parcel.readParcelable(IScanStats.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // scanType and sampleType must be non-null, since name() on null throws
        // NullPointerException. The name may be null.
        parcel.writeString(this.scanType.name());
        parcel.writeLong(this.completed);
        parcel.writeLong(this.total);
        parcel.writeInt(this.scale);
        // A null analysis result or null scan stats is allowed here. writeParcelable stores it as
        // a null marker.
        parcel.writeParcelable(analysisResult, 0);
        parcel.writeInt(this.offset);
        parcel.writeString(this.name);
        parcel.writeString(this.sampleType.name());
        parcel.writeInt(this.flagged==true?1:0);
        parcel.writeLong(this.timestamp);
        parcel.writeParcelable(this.scanStats, 0);
    }

    //-------------------------------------------------
    // Public methods
    //-------------------------------------------------
    @Override
    public void setCompleted(long completed) {
        this.completed = completed;
    }

    /**
     * Returns the current completion
     *
     * @return long
     */
    @Override
    public long getCompleted() {
        return completed;
    }

    /**
     * Sets the current total size/items.
     *
     * @return void
     */
    @Override
    public void setTotal(long total) {
        this.total = total;
    }

    /**
     * Returns the current total size/items
     *
     * @return long
     */
    @Override
    public long getTotal() {
        return total;
    }

    /**
     * Sets the progress scale
     *
     * @return void
     */
    @Override
    public void setScale(int scale) {

        this.scale = scale;
    }

    /**
     * Returns the progress scale
     *
     * @return int
     */
    @Override
    public int getScale() {
        return scale;
    }

    /**
     * Sets the current scan statistics.
     *
     * @return void
     */
    @Override
    public void setScanStats(IScanStats scanStats) {
        this.scanStats = scanStats;
    }
    /**
     * Gets the current scan statistics.
     *
     * @return IScanStats
     */
    @Override
    public IScanStats getScanStats() {
        return this.scanStats;
    }

    /**
     * Returns the current progress: scale * completed / total, plus the offset
     *
     * @return int
     */
    @Override
    public int getProgress() {
            // scale * completed is a long product, converted to float before the division.
            // Example: scale 100, completed 25, total 200 and offset 10 give 2500 / 200 = 12.5,
            // plus 10 = 22.5, which truncates to 22. With total 0, a positive product gives
            // Infinity, which casts to Integer.MAX_VALUE. A zero product gives NaN, which casts to
            // 0. Products above 2^24 lose precision in the float.
            return (int) ((float) (this.scale * this.completed) / this.total + this.offset);
    }

    /**
     * Returns the current analysis result
     *
     * @return IAnalysisResult
     */
    @Override
    public IAnalysisResult getAnalysisResult() {
        return this.analysisResult;
    }

    /**
     * Sets the current analysis result
     *
     * @return void
     */
    @Override
    public void setAnalysisResult(IAnalysisResult analysisResult) {
        this.analysisResult = analysisResult;
    }

    /**
     * Returns the current scan type
     *
     * @return eScanType
     */
    @Override
    public eScanType getScanType() {
        return this.scanType;
    }

    /**
     * Sets the current scan type
     *
     * @return void
     */
    @Override
    public void setScanType(eScanType type) {
        this.scanType = type;
    }

    /**
     * Sets the current scan offset
     *
     * @return void
     */
    @Override
    public void setOffset(int offset) {

        this.offset = offset;
    }

    /**
     * Returns the current scan offset
     *
     * @return int
     */
    @Override
    public int getOffset() {
        return this.offset;
    }

    /**
     * Returns the current result name
     *
     * @return String
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Sets the current result name. This is a free text value.
     *
     * @return void
     */
    @Override
    public void setName(String name) {

        this.name = name;
    }

    /**
     * Returns the current sample type
     *
     * @return eSampleType
     */
    @Override
    public eSampleType getSampleType() {
        return this.sampleType;
    }

    /**
     * Sets the current sample type
     *
     * @return void
     */
    @Override
    public void setSampleType(eSampleType type) {

        this.sampleType = type;
    }

    /**
     * Returns the flagged status.
     *
     * @return boolean
     */
    @Override
    public boolean isFlagged() {
        return this.flagged;
    }

    /**
     * Sets the result as flagged.
     *
     * @return void
     */
    @Override
    public void setFlagged(boolean flagged) {

        this.flagged = flagged;
    }

    /**
     * Gets a timestamp associated to this result.
     *
     * @return long
     */
    @Override
    public long getTimestamp() {

        return this.timestamp;
    }

    /**
     * Sets a timestamp for this result.
     *
     * @return void
     */
    @Override
    public void setTimestamp(long timeStamp) {

        this.timestamp = timeStamp;
    }



}
