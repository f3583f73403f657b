/*
 * Carries a diagnosis response: a pending-threat count, three on/off states and a list of
 * WearFeatureInfo, all held in the inner DiagnosisData that every getter and setter goes through.
 * The data leaves in three forms: a DataMap for the wearable link, with the feature list as a Gson
 * string; a Parcel; or JSON of DiagnosisData alone via toJson and fromJson. The DataMap keys and
 * the JSON names differ, so one form cannot be read back as another.
 */
package com.syvetra.wearapi.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.wearapi.WearConstants;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to store the diagnosis and params load and save the object to a parcel
 */
public class MessageResponseDiagnosis extends WearMessage {

    public static final Parcelable.Creator<MessageResponseDiagnosis> CREATOR = new Parcelable.Creator<MessageResponseDiagnosis>() {
        @Override
        public MessageResponseDiagnosis createFromParcel(Parcel pIn) {
            return new MessageResponseDiagnosis(pIn);
        }

        @Override
        public MessageResponseDiagnosis[] newArray(int pSize) {
            return new MessageResponseDiagnosis[pSize];
        }
    };


    public static final String LOG_TAG = "MessageResponseDiagnosis";

    /**
     * Kept non-null by both constructors and by the parcel methods, because every getter
     * dereferences it. fromJson returns null rather than a message whose diagnosis is null.
     */
    private DiagnosisData diagnosis;


    // Sets the message category and type and creates the diagnosis data
    public MessageResponseDiagnosis()
    {
        setMessageCategory(WearConstants.WearMessageKind.MESSAGE_RESPONSE);
        setMessageType(WearConstants.WearAction.RESPONSE_DIAGNOSIS);
        diagnosis = new DiagnosisData();
    }

    @Override
    public DataMap toDataMap() {
        Log.d(LOG_TAG, "toDataMap");
        DataMap dataMap = new DataMap();

        dataMap.putInt("pending_threats_count",diagnosis.pendingThreatsCount);
        dataMap.putBoolean("antitheft_enabled",diagnosis.antitheftEnabled);
        // DataMap keys differ from DiagnosisData's JSON names; for example, anchoringEnabled is
        // "anchor_state" here but "anchoring_enabled" in toJson output.
        dataMap.putBoolean("anchor_state",diagnosis.anchoringEnabled);
        dataMap.putBoolean("alarm_state",diagnosis.alarmEnabled);
        Gson gson = new GsonBuilder().create();
        // The list travels as one JSON string under "features_info". The matching TypeToken in
        // fromDataMap tells Gson to rebuild WearFeatureInfo elements.
        Type collectionType = new TypeToken<List<WearFeatureInfo>>(){}.getType();
        dataMap.putString("features_info", gson.toJson(this.getFeaturesInfo(), collectionType));

        return dataMap;
        }

    @Override
    public void fromDataMap(GoogleApiClient apiClient, DataMap dataMap) {
        Log.d(LOG_TAG, "fromDataMap");

        try {
            // Fields are assigned in order, and the exception is only logged. If a later read
            // throws, the earlier fields already hold new values and the rest keep their old ones.
            diagnosis.pendingThreatsCount = dataMap.getInt("pending_threats_count");
            diagnosis.antitheftEnabled = dataMap.getBoolean("antitheft_enabled");
            diagnosis.anchoringEnabled = dataMap.getBoolean("anchor_state");
            diagnosis.alarmEnabled  = dataMap.getBoolean("alarm_state");
            String jSon = dataMap.getString("features_info");
            Gson gson = new GsonBuilder().create();
            Type collectionType = new TypeToken<List<WearFeatureInfo>>(){}.getType();
            diagnosis.featuresInfo = gson.fromJson(jSon,collectionType);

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

    // After being instantiated, it gets the data from a parcel
    public MessageResponseDiagnosis (Parcel pIn)
    {
        readFromParcel(pIn);
    }

    private void readFromParcel(Parcel pIn)
    {
        readBaseFromParcel(pIn);

        // The Parcel constructor skips the default constructor, so diagnosis is still null here
        // and must be created before its fields are filled.
        if(diagnosis == null ) diagnosis = new DiagnosisData();

        diagnosis.pendingThreatsCount = pIn.readInt();
        // A boolean reads back as true only for exactly 1, which is what writeToParcel emits for
        // true.
        diagnosis.antitheftEnabled = pIn.readInt() == 1;
        diagnosis.anchoringEnabled = (pIn.readInt() == 1);
        diagnosis.alarmEnabled = (pIn.readInt() == 1);
        // A fresh list is created because readList appends into the list it is given.
        // WearFeatureInfo's class loader is used to rebuild the elements.
        diagnosis.featuresInfo = new ArrayList<WearFeatureInfo>();
        pIn.readList(diagnosis.featuresInfo,WearFeatureInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Write order must mirror readFromParcel exactly: base fields, threat count, antitheft,
        // anchoring, alarm, then the feature list.
        writeBaseToParcel(out, flags);

        if(diagnosis == null ) diagnosis = new DiagnosisData();
        out.writeInt(diagnosis.pendingThreatsCount);
        out.writeInt(diagnosis.antitheftEnabled?1:0);
        out.writeInt(diagnosis.anchoringEnabled?1:0);
        out.writeInt(diagnosis.alarmEnabled?1:0);
        out.writeList(diagnosis.featuresInfo);
    }

    /***********************************************************************************************
     *  Conversions
     **********************************************************************************************/
    public String toSummaryString()
    {
        // Builds human-readable text with one newline-prefixed line per value, then appends the
        // feature list as pretty-printed JSON.
        String jsonStr = "";
        jsonStr += "\nPending threats: " + this.getPendingThreatsCount();
        jsonStr += "\nAntitheft enabled: " + this.isAntitheftEnabled();
        jsonStr += "\nAnchoring enabled: " + this.isAnchoringEnabled();
        jsonStr += "\nAlarm enabled: " + this.isAlarmEnabled();

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        jsonStr += "\nFeatures info: " + gson.toJson(this.getFeaturesInfo());
        return  jsonStr;
    }

    public String toJson()
    {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // Only DiagnosisData is serialized, under its @SerializedName keys such as
        // "threats_count". Base message fields are not included.
        String jsonStr = gson.toJson(diagnosis);
        Log.d(LOG_TAG, "toJson ok ");
        return jsonStr;
    }

    public static MessageResponseDiagnosis fromJson(String jsonStr)
    {
        MessageResponseDiagnosis objectDeserialized = null;
        try {
            Gson gson = new Gson();
            // The message is built through the default constructor so category and type are set.
            // Its diagnosis is then replaced by the parsed data.
            objectDeserialized = new MessageResponseDiagnosis();
            objectDeserialized.diagnosis = gson.fromJson(jsonStr, DiagnosisData.class);
            // Gson yields null for empty input. Returning null here avoids handing out a message
            // whose getters would throw.
            if (objectDeserialized.diagnosis == null) return null;
            Log.d(LOG_TAG, "fromJson: deserialized ok");
        }
        catch(Exception e)
        {
            Log.e(LOG_TAG, "fromJson: Exception:");
            Log.exception(e);
            objectDeserialized = null;
        }
        return objectDeserialized;
    }


    /***********************************************************************************************
     *  Getters and setters
     **********************************************************************************************/
    public int getPendingThreatsCount()
    {
        return this.diagnosis.pendingThreatsCount;
    }
    public void setPendingThreatsCount(int pendingThreatsCount)
    {
        diagnosis.pendingThreatsCount = pendingThreatsCount;
    }
    public boolean isAntitheftEnabled()
    {
        return this.diagnosis.antitheftEnabled;
    }
    public void setAntitheftEnabled(boolean enabled)
    {
        this.diagnosis.antitheftEnabled = enabled;
    }

    public boolean isAnchoringEnabled()
    {
       return this.diagnosis.anchoringEnabled;
    }
    public void setAnchoringEnabled(boolean enabled)
    {
        this.diagnosis.anchoringEnabled = enabled;
    }
    public boolean isAlarmEnabled()
    {
        return this.diagnosis.alarmEnabled;
    }
    public void setAlarmEnabled(boolean enabled)
    {
        this.diagnosis.alarmEnabled = enabled;
    }
    public List<WearFeatureInfo> getFeaturesInfo()
    {
        return this.diagnosis.featuresInfo;
    }
    public void setFeaturesInfo(List<WearFeatureInfo> featuresInfo)
    {
        this.diagnosis.featuresInfo = featuresInfo;
    }

    private class DiagnosisData
    {
        @SerializedName("threats_count")
        public int pendingThreatsCount;
        @SerializedName("antitheft_enabled")
        public boolean antitheftEnabled;
        @SerializedName("anchoring_enabled")
        public boolean anchoringEnabled;
        @SerializedName("alarm_enabled")
        public boolean alarmEnabled;
        @SerializedName("features_info")
        public List<WearFeatureInfo> featuresInfo = new ArrayList<>();

        public DiagnosisData() {}
    }

}
