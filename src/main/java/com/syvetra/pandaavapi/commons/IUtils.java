package com.syvetra.pandaavapi.commons;

/*
    General helpers handed to the engine.
 */
public interface IUtils {

    String bytesToHex(byte[] aBytes);

    String getRandomUID();

    String getThisAppVersionName();

    String getUniqueID();

    String getEPOCHsecAsStringDateTime(long aEpochSeconds);

    long getCurrentTimeEPOCH();
}
