package com.syvetra.pandaavapi.commons;

import com.syvetra.pandaavapi.eventlog.IMwInfo;

/**
 * Detection-id to malware-name query of the detection technology.
 */
public interface IIEXMQuery {

    public IMwInfo queryMalwareInfo(int detectionId, boolean remoteQuery);
}
