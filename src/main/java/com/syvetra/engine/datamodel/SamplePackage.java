/*
 * Holds a package sample: a fixed type, a package name and a descriptor, carried across Android
 * Parcels in the order type name, package name, descriptor. getSampleDescriptor returns the
 * package name, while the map's SampleDescriptor entry holds the descriptor field, so the two can
 * differ for the same sample.
 */
package com.syvetra.engine.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvetra.pandaavapi.datamodel.ISample;
import com.syvetra.pandaavapi.datamodel.eSampleType;

import java.util.HashMap;
import java.util.Map;

public class SamplePackage implements ISample {

    private eSampleType type = eSampleType.SAMPLE_TYPE_PACKAGE;
    private String packageName;
    private String descriptor;

    public SamplePackage(){

    }

    public SamplePackage(Parcel in){
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Reads in the same order writeToParcel writes; valueOf throws if the stored type name is not
     * a constant of the enum.
     */
    private void readFromParcel(Parcel in) {
        type =eSampleType.valueOf(in.readString());
        packageName = in.readString();
        descriptor = in.readString();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeString(packageName);
        dest.writeString(descriptor);
    }

    public static final Parcelable.Creator<SamplePackage> CREATOR = new Parcelable.Creator<SamplePackage>() {
        public SamplePackage createFromParcel(Parcel in) {
            return new SamplePackage(in);
        }

        public SamplePackage[] newArray(int size) {
            return new SamplePackage[size];
        }
    };



    @Override
    public eSampleType getType() {
        return type;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(String descriptor) {
        this.descriptor = descriptor;
    }


    @Override
    public String getSampleDescriptor() {
        // Returns the package name, so a sample with a null package name has no sample descriptor
        // even when descriptor is set.
        if (null!=packageName)
           return packageName;
        else
            return null;
    }

    @Override
    public Map<String, Object> getSampleAsMap() {
        // Carries all three values; SampleDescriptor here is the descriptor field, not the package
        // name.
        HashMap<String, Object> sm = new HashMap<String,Object>();
        sm.put("SampleType",type);
        sm.put("SampleDescriptor",descriptor);
        sm.put("SamplePackageName",packageName);
        return sm;

    }
}
