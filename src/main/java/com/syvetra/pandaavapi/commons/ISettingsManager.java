package com.syvetra.pandaavapi.commons;

import java.util.ArrayList;

/*
    Typed settings store handed to the engine.
 */
public interface ISettingsManager {

    boolean setConfigInt(String item, int value);

    boolean setConfigLong(String item, long value);

    boolean setConfigBool(String item, boolean value);

    boolean setConfigString(String item, String value);

    String getConfigValue(String item);

    boolean setConfigArrayString(String item, ArrayList<String> list);

    boolean getConfigBoolean(String item, boolean nDefaultValue);

    int getConfigInt(String item, int nDefaultValue);

    String getConfigString(String item, String nDefaultValue);

    long getConfigLong(String item, long nDefaultValue);

    ArrayList<String> getConfigArrayListString(String item);

    boolean removeItem(String itemName);

    boolean clearAll();

    String getAllSettings();
}
