package com.syvetra.pandaavapi.commons;

/*
    IExclusionsManager with changes.
 */
public interface IExclusionsManagerEx extends IExclusionsManager {

    void addExclusion(eExclusionTypes eType, String sValue);

    void removeExclusion(eExclusionTypes eType, String value);

    void removeAllExclusions(eExclusionTypes eType);

    void removeAllExclusions();
}
