package com.syvetra.aether;

import com.google.gson.annotations.SerializedName;

public class EventInfo {

    /**
     * Gson model; Datetime is kept as an unparsed string.
     */
    @SerializedName("Type")
    public int type ;

    @SerializedName("Subtype")
    public int subtype ;

    @SerializedName("Datetime")
    public String datetime ;
}
