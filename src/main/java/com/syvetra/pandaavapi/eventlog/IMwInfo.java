package com.syvetra.pandaavapi.eventlog;

/**
 * Malware name of one detection id, as the technology reports it. getError is 0 when the name
 * was found.
 */
public interface IMwInfo {

    public int getError();

    public String getMalwareName();

    public int getDetectionId();
}
