/*
 * Carries a RESPONSE_SCAN response describing one step of a scan: the scan id, a ScanEvent, an
 * error code, progress, the current sample name, five counters and a result code. toDataMap and
 * fromDataMap move these eleven values under "scan_*" keys. writeToParcel and readFromParcel move
 * them in a fixed order after the base fields. The event travels by ordinal.
 */
package com.syvetra.wearapi.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.wearapi.WearConstants;

public class MessageResponseScan extends WearMessage {

    public static final Parcelable.Creator<MessageResponseScan> CREATOR = new Parcelable.Creator<MessageResponseScan>() {
        @Override
        public MessageResponseScan createFromParcel(Parcel pIn) {
            return new MessageResponseScan(pIn);
        }

        @Override
        public MessageResponseScan[] newArray(int pSize) {
            return new MessageResponseScan[pSize];
        }
    };

    /**
     * Encoded by position, from SCAN_INIT as 0 to SCAN_ERROR as 4. A SCAN_NEW_THREAT event is sent
     * as 2 and decoded with values()[2], so reordering the constants breaks older peers.
     */
    public enum ScanEvent
    {
          SCAN_INIT
        , SCAN_NOTIFICATION
        , SCAN_NEW_THREAT
        , SCAN_END
        , SCAN_ERROR
    }


    public static final String LOG_TAG = "MessageRequestScan";

    /**
     * Values for the error field; both the field initializer and the default constructor start it
     * at SCAN_OK.
     */
    public final static int SCAN_OK     = 0;
    public final static int SCAN_FAILED = 1;

    private int scanId ;
    private ScanEvent scanEvent;
    private int error = SCAN_OK;
    private int progress;
    private String sampleName;
    private long detectedCount;
    private long filesCount;
    private long packagesCount;
    private long failedCount;
    private long offlineCount;
    /**
     * result has no initializer, so it is 0 until setResult is called.
     */
    private int result;

    public MessageResponseScan() {
        // A fresh message carries SCAN_ERROR until setScanEvent is called. sampleName starts empty
        // rather than null.
        scanEvent = ScanEvent.SCAN_ERROR;
        scanId = 0;
        progress = 0;
        sampleName = "";
        error = SCAN_OK;
        detectedCount = 0;
        filesCount = 0;
        packagesCount = 0;
        failedCount = 0;
        offlineCount = 0;

        setMessageCategory(WearConstants.WearMessageKind.MESSAGE_RESPONSE);
        setMessageType(WearConstants.WearAction.RESPONSE_SCAN);
    }

    /**
     * Skips the default constructor, so every field, including category and type, comes from the
     * parcel.
     */
    public MessageResponseScan(Parcel in) {
        readFromParcel(in);
    }

    public void setResult(int result)
    {
        this.result = result;
    }
    public int getResult()
    {
        return result;
    }

    public void setDetectedCount(long count)
    {
        detectedCount = count;
    }
    public long getDetectedCount()
    {
        return detectedCount;
    }

    public void setFilesCount(long count)
    {
        filesCount = count;
    }
    public long getFilesCount()
    {
        return filesCount;
    }

    public void setPackagesCount(long count)
    {
        packagesCount = count;
    }
    public long getPackagesCount()
    {
        return packagesCount;
    }

    public void setFailedCount(long count)
    {
        failedCount = count;
    }
    public long getFailedCount()
    {
        return failedCount;
    }

    public void setOfflineCount(long count)
    {
        offlineCount = count;
    }
    public long getOfflineCount()
    {
        return offlineCount;
    }

    public void setProgress(int progress)
    {
        this.progress = progress;
    }
    public int getProgress ()
    {
        return progress;
    }
    public void setSampleName(String sampleName)
    {
        // A null argument is ignored and the previous name is kept. fromDataMap and readFromParcel
        // assign sampleName directly and bypass this check.
        if(sampleName != null ) {
            this.sampleName = sampleName;
        }
    }
    public String getSampleName()
    {
        return sampleName;
    }
    public void setScanId(int id)
    {
        scanId = id;
    }

    public int getScanId ()
    {
        return scanId;
    }

    public void setScanEvent(ScanEvent event)
    {
        // The event must be non-null before toDataMap or writeToParcel, which call ordinal() on
        // it.
        scanEvent = event;
    }
    public ScanEvent getScanEvent()
    {
        return scanEvent;
    }

    public void setError(int error)
    {
        this.error = error;
    }
    public int getError()
    {
        return error;
    }


    @Override
    public DataMap toDataMap() {
        Log.d(LOG_TAG, "toDataMap");
        DataMap dataMap = new DataMap();

        dataMap.putInt("scan_id",scanId);
        // Counters use putLong, while the id, codes and progress use putInt; fromDataMap must read
        // each key with the matching type.
        dataMap.putInt("scan_event",scanEvent.ordinal());
        dataMap.putInt("scan_error",error);
        dataMap.putInt("scan_progress",progress);
        dataMap.putString("scan_sample_name",sampleName);
        dataMap.putLong("scan_detected_count",detectedCount);
        dataMap.putLong("scan_files_count",filesCount);
        dataMap.putLong("scan_packages_count",packagesCount);
        dataMap.putLong("scan_failed_count",failedCount);
        dataMap.putLong("scan_offline_count",offlineCount);
        dataMap.putInt("scan_result",result);

        return dataMap;
    }

    @Override
    public void fromDataMap(GoogleApiClient apiClient, DataMap dataMap) {
        Log.d(LOG_TAG, "fromDataMap");

        try {
            // Fields are assigned in order, and the exception is only logged. An out-of-range
            // event ordinal, for example, leaves scanId updated while scanEvent and all later
            // fields keep their old values.
            this.scanId = dataMap.getInt("scan_id");
            this.scanEvent = ScanEvent.values()[dataMap.getInt("scan_event")];
            this.error = dataMap.getInt("scan_error");
            this.progress = dataMap.getInt("scan_progress");
            this.sampleName = dataMap.getString("scan_sample_name");
            this.detectedCount = dataMap.getLong("scan_detected_count");
            this.filesCount = dataMap.getLong("scan_files_count");
            this.packagesCount = dataMap.getLong("scan_packages_count");
            this.failedCount = dataMap.getLong("scan_failed_count");
            this.offlineCount = dataMap.getLong("scan_offline_count");
            this.result = dataMap.getInt("scan_result");
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
    }

    /***********************************************************************************************
     *  PARCELABLE
     **********************************************************************************************/
    @Override
    public int describeContents() {
        return 0;
    }


    private void readFromParcel(Parcel pIn)
    {
        readBaseFromParcel(pIn);

        // This order is the wire format. It must match writeToParcel one for one, including int
        // and long widths, or every later field is read from the wrong bytes.
        scanId          = pIn.readInt();
        scanEvent       = ScanEvent.values()[pIn.readInt()];
        error           = pIn.readInt();
        progress        = pIn.readInt();
        sampleName      = pIn.readString();
        detectedCount   = pIn.readLong();
        filesCount      = pIn.readLong();
        packagesCount   = pIn.readLong();
        failedCount     = pIn.readLong();
        offlineCount    = pIn.readLong();
        result          = pIn.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Written in the same order readFromParcel consumes. Adding a field means adding it at the
        // same position in both methods.
        writeBaseToParcel(out, flags);
        out.writeInt(scanId);
        out.writeInt(scanEvent.ordinal());
        out.writeInt(error);
        out.writeInt(progress);
        out.writeString(sampleName);
        out.writeLong(detectedCount);
        out.writeLong(filesCount);
        out.writeLong(packagesCount);
        out.writeLong(failedCount);
        out.writeLong(offlineCount);
        out.writeInt(result);
    }
}
