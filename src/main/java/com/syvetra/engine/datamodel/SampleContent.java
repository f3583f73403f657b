/*
 * Describes a content sample by a free-form name and a descriptor string. Its type is
 * SAMPLE_TYPE_CONTENT unless a parcel carries another type name. It parcels the type name, the
 * name and the descriptor in that order, and exposes the descriptor through both getDescriptor and
 * getSampleDescriptor. getSampleAsMap returns a fresh map keyed by SampleType and
 * SampleDescriptor, without the name.
 */
package com.syvetra.engine.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvetra.pandaavapi.datamodel.ISample;
import com.syvetra.pandaavapi.datamodel.eSampleType;

import java.util.HashMap;
import java.util.Map;

public class SampleContent implements ISample {

    public static final Parcelable.Creator<SampleContent> CREATOR = new Parcelable.Creator<SampleContent>() {

        @Override
        public SampleContent createFromParcel(Parcel parcel) {
            return new SampleContent(parcel);
        }

        @Override
        public SampleContent[] newArray(int size) {
            return new SampleContent[size];
        }
    };

    //-------------------------------------------------
    // Class members
    //-------------------------------------------------
    private eSampleType type = eSampleType.SAMPLE_TYPE_CONTENT;
    private String name;
    private String descriptor;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Leaves the name and descriptor null until the setters run; the parcel writes and reads those
     * nulls unchanged.
     */
    public SampleContent() {

    }

    public SampleContent(Parcel parcel) {
        readFromParcel(parcel);
    }

    private void readFromParcel(Parcel parcel) {
        // valueOf throws if the parcelled type name is not an eSampleType constant.
        type = eSampleType.valueOf(parcel.readString());
        name = parcel.readString();
        descriptor = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(type.name());
        parcel.writeString(name);
        parcel.writeString(descriptor);
    }

    @Override
    public eSampleType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(String descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public String getSampleDescriptor() {
        return descriptor;
    }

    @Override
    public Map<String, Object> getSampleAsMap() {
        // Builds a new HashMap on each call, so a caller can change the map without touching this
        // sample.
        Map<String, Object> retMap = new HashMap<>();

        retMap.put("SampleType", type);
        retMap.put("SampleDescriptor", descriptor);

        return retMap;
    }
}
