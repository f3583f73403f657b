/*
 * Gson model of one named content value: Name, Value and ValueType strings plus an integer Type
 * code.
 */
package com.syvetra.aether.licensing;

public class ContentValue {
    @com.google.gson.annotations.SerializedName("Name")
    public String name;
    @com.google.gson.annotations.SerializedName("Value")
    public String value;
    @com.google.gson.annotations.SerializedName("ValueType")
    public String valueType;
    @com.google.gson.annotations.SerializedName("Type")
    public int type;
}
