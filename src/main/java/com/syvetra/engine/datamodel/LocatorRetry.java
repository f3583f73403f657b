/*
 * Carries samples to be scanned again, sorting them by sample type into a package list and a file
 * list and dropping every other type. Both constructors and setSamples replace the contents of the
 * two lists, and getSamples joins them into a new list. The parcel holds the two typed lists,
 * packages first and then files, but not the type, which stays LOCATOR_TYPE_RETRY on the receiving
 * side.
 */
package com.syvetra.engine.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvetra.pandaavapi.datamodel.ISample;
import com.syvetra.pandaavapi.datamodel.eSampleType;

import java.util.ArrayList;

/**
 * Locator holding samples to be scanned again.
 * Only samples of these types are kept:
 *  - SAMPLE_TYPE_PACKAGE
 *  - SAMPLE_TYPE_SDFILE
 */

public class LocatorRetry implements ILocator {

    public static final Parcelable.Creator<LocatorRetry> CREATOR = new Parcelable.Creator<LocatorRetry>() {
        @Override
        public LocatorRetry createFromParcel(Parcel parcel) {
            return new LocatorRetry(parcel);
        }

        @Override
        public LocatorRetry[] newArray(int size) {
            return new LocatorRetry[size];
        }
    };

    //-------------------------------------------------
    // Class members
    //-------------------------------------------------
    private LocatorType type = LocatorType.LOCATOR_TYPE_RETRY;
    /**
     * Kept apart from fileSamples so that each list can be parcelled with its own CREATOR.
     */
    ArrayList<SamplePackage> packageSamples = new ArrayList<>();
    ArrayList<SampleFile> fileSamples = new ArrayList<>();

    public LocatorRetry(Parcel parcel) {
        readFromParcel(parcel);
    }

    public LocatorRetry(ArrayList<ISample> samples) {
        distributeSamples(samples);
    }

    //-------------------------------------------------
    // Private methods
    //-------------------------------------------------
    private void distributeSamples(ArrayList<ISample> samples) {
        packageSamples.clear();
        fileSamples.clear();
        if (samples != null) {
            for(ISample sample : samples) {
                // The reported sample type decides the cast, so a sample reporting
                // SAMPLE_TYPE_PACKAGE must really be a SamplePackage, or a ClassCastException
                // follows. A null list leaves both lists empty.
                if(sample.getType() == eSampleType.SAMPLE_TYPE_PACKAGE) {
                    packageSamples.add((SamplePackage)sample);
                } else if(sample.getType() == eSampleType.SAMPLE_TYPE_SDFILE) {
                    fileSamples.add((SampleFile)sample);
                }
            }
        }
    }
    //-------------------------------------------------
    // Public methods
    //-------------------------------------------------
    /**
     * Returns the locator type
     *
     * @return LocatorType
     */
    @Override
    public LocatorType getType() {
        return type;
    }

    public void setSamples(ArrayList<ISample> samples) {
        distributeSamples(samples);
    }

    public ArrayList<ISample> getSamples() {
        ArrayList<ISample> sampleList = new ArrayList<>();

        // Packages come before files whatever the input order: the input [file A, package B, file
        // C] comes back as [B, A, C].
        sampleList.addAll(packageSamples);
        sampleList.addAll(fileSamples);

        return sampleList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //-------------------------------------------------
    // Parcelable implementation
    //-------------------------------------------------
    private void readFromParcel(Parcel parcel) {
        packageSamples.clear();
        fileSamples.clear();

        // The read order must mirror writeToParcel, and each list is rebuilt with its own class's
        // CREATOR.
        parcel.readTypedList(packageSamples, SamplePackage.CREATOR);
        parcel.readTypedList(fileSamples, SampleFile.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        parcel.writeTypedList(packageSamples);
        parcel.writeTypedList(fileSamples);

    }
    @Override
    public String getDescriptor() {
        // The descriptor never includes sample details; it is only the type name.
        return type.name();
    }


}
