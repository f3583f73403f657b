package com.syvetra.engine.datamodel;

import android.os.Parcelable;

import com.syvetra.pandaavapi.datamodel.IAnalysisResult;
import com.syvetra.pandaavapi.datamodel.eSampleType;
import com.syvetra.pandaavapi.datamodel.eScanType;

/**
 * Scan progress together with the current analysis result and scan statistics. In Result,
 * getProgress is worked out from scale, completed, total and offset, so setting any of those four
 * changes its value. The name is free text and may be null. The analysis result and stats are
 * nested parcelables. An implementation needs a public static CREATOR field so Android can rebuild
 * it from a parcel.
 */
public interface IResult extends Parcelable {
    /**
     * Returns the current completion
     *
     * @return long
     */
    public long getCompleted();

    /**
     * Sets the current completion
     *
     * @return void
     */
    public void setCompleted(long completed);

    /**
     * Returns the current total size/items
     *
     * @return long
     */
    public long getTotal();

    /**
     * Sets the current total size/items
     *
     * @return void
     */
    public void setTotal(long total);

    /**
     * Returns the progress scale
     *
     * @return int
     */
    public int getScale();

    /**
     * Sets the progress scale
     *
     * @return void
     */
    public void setScale(int scale);

    /**
     * Returns the current progress
     *
     * @return int
     */
    public int getProgress();

    /**
     * Returns the current scan type
     *
     * @return eScanType
     */
    public eScanType getScanType();

    /**
     * Sets the current scan type
     *
     * @return void
     */
    public void setScanType(eScanType type);

    /**
     * Returns the current scan offset
     *
     * @return int
     */
    public int getOffset();

    /**
     * Sets the current scan offset
     *
     * @return void
     */
    public void setOffset(int offset);

    /**
     * Gets the current scan statistics.
     *
     * @return IScanStats
     */
    public IScanStats getScanStats();

    /**
     * Sets the current scan statistics.
     *
     * @return void
     */
    public void setScanStats(IScanStats scanStats);

    /**
     * Returns the current result name
     *
     * @return String
     */
    public String getName();

    /**
     * Sets the current result name. This is a free text value.
     *
     * @return void
     */
    public void setName(String name);

    /**
     * Returns the current analysis result
     *
     * @return IAnalysisResult
     */
    public IAnalysisResult getAnalysisResult();

    /**
     * Sets the current analysis result
     *
     * @return void
     */
    public void setAnalysisResult(IAnalysisResult analysisResult);

    /**
     * Returns the current sample type
     *
     * @return eSampleType
     */
    public eSampleType getSampleType();

    /**
     * Sets the current sample type
     *
     * @return void
     */
    public void setSampleType(eSampleType type);

    /**
     * Returns the flagged status.
     *
     * @return boolean
     */
    public boolean isFlagged();

    /**
     * Sets the result as flagged.
     *
     * @return void
     */
    public void setFlagged(boolean flagged);

    /**
     * Gets a timestamp associated to this result.
     *
     * @return long
     */
    public long getTimestamp();

    /**
     * Sets a timestamp for this result.
     *
     * @return void
     */
    public void setTimestamp(long timeStamp);
}
