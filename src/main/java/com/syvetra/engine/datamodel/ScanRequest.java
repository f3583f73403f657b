/*
 * Carries a scan type and a locator between Android components as a Parcel. The default
 * constructor starts with an on-demand scan type and no locator. The Parcel constructor restores
 * both in the order writeToParcel writes them.
 */
package com.syvetra.engine.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvetra.pandaavapi.datamodel.eScanType;

public class ScanRequest implements android.os.Parcelable {

    private eScanType scanType;
    private ILocator locator;


    public ScanRequest(){
        scanType = eScanType.SCAN_ON_DEMAND;
    }

    public ScanRequest(Parcel in){
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in) {
        scanType =eScanType.valueOf(in.readString());
        // The locator is read through ILocator's class loader; a null locator written by
        // writeParcelable comes back as null.
        locator = (ILocator) in.readParcelable(ILocator.class.getClassLoader());
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // scanType must be set before writing, since name() is called on it.
        dest.writeString(scanType.name());
        dest.writeParcelable(locator,0);
    }

    public static final Parcelable.Creator<ScanRequest> CREATOR = new Parcelable.Creator<ScanRequest>() {

        public ScanRequest createFromParcel(Parcel in) {
            return new ScanRequest(in);
        }

        public ScanRequest[] newArray(int size) {
            return new ScanRequest[size];
        }
    };

    public eScanType getScanType() {
        return scanType;
    }

    public void setScanType(eScanType scanType) {
        this.scanType = scanType;
    }


    public ILocator getLocator() {
        return locator;
    }

    public void setLocator(ILocator locator) {
        this.locator = locator;
    }

}
