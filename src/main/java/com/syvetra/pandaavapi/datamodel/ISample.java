package com.syvetra.pandaavapi.datamodel;

import android.os.Parcelable;

import java.util.Map;

/**
 * One element to analyse. getSampleAsMap is what reaches the technology: keys "SampleType"
 * (eSampleType), "SampleDescriptor" (path, package name or content URI) and, for packages,
 * "SamplePackageName".
 */
public interface ISample extends Parcelable {

    public eSampleType getType();

    public String getSampleDescriptor();

    public Map<String, Object> getSampleAsMap();
}
