package com.syvetra.aether;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one installed product. Size is a long, so values beyond int range are kept.
 */
public class InstalledProduct {

    @SerializedName("PackageName")
    public String packageName;
    @SerializedName("Name")
    public String name;
    @SerializedName("Publisher")
    public String publisher;
    @SerializedName("InstallationDate")
    public String installationDate;
    @SerializedName("Size")
    public long size;
    @SerializedName("Version")
    public String version;


    @SerializedName("Status")
    public int status ;

}
