package com.syvetra.aether;

import com.google.gson.annotations.SerializedName;

/**
 * JSON keys come from SerializedName; a missing int reads as 0 and a missing boolean as false.
 */
public class ProtectionStatus {

    @SerializedName("ProtectionUnit")
    public int protectionUnit ;

    @SerializedName("Installed")
    public boolean installed ;

    @SerializedName("Activated")
    public boolean activated ;

    @SerializedName("Running")
    public boolean running ;

    @SerializedName("Coherence")
    public boolean coherence ;


}
