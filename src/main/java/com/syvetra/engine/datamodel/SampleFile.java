/*
 * Holds a file sample: a fixed type, a path and a descriptor, carried across Android Parcels.
 * writeToParcel writes the type's enum name, then the path, then the descriptor. The Parcel
 * constructor, reached through CREATOR, reads them back in that same order. getSampleDescriptor
 * and getSampleAsMap expose the descriptor; the path is reached only through its own getter.
 */
package com.syvetra.engine.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvetra.pandaavapi.datamodel.ISample;
import com.syvetra.pandaavapi.datamodel.eSampleType;

import java.util.HashMap;
import java.util.Map;

public class SampleFile implements ISample {

    private eSampleType type =  eSampleType.SAMPLE_TYPE_SDFILE;
    private String path;
    private String descriptor;

    public SampleFile(){
    }

    public SampleFile(Parcel in){
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The read order must match writeToParcel exactly; eSampleType.valueOf throws if the stored
     * name is not a constant of that enum.
     */
    private void readFromParcel(Parcel in) {
        type =eSampleType.valueOf(in.readString());
        path = in.readString();
        descriptor = in.readString();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeString(path);
        dest.writeString(descriptor);
    }

    public static final Parcelable.Creator<SampleFile> CREATOR = new Parcelable.Creator<SampleFile>() {
        public SampleFile createFromParcel(Parcel in) {
            return new SampleFile(in);
        }

        public SampleFile[] newArray(int size) {
            return new SampleFile[size];
        }
    };


    @Override
    public eSampleType getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(String descriptor) {
        this.descriptor = descriptor;
    }


    @Override
    public String getSampleDescriptor() {
        if (null!=descriptor)
            return descriptor;
        else
            return null;
    }


    @Override
    public Map<String, Object> getSampleAsMap() {
        // The map keys are SampleType and SampleDescriptor; the path is not included.
        HashMap<String, Object> sm = new HashMap<String,Object>();
        sm.put("SampleType",type);
        sm.put("SampleDescriptor",descriptor);
        return sm;

    }
}
