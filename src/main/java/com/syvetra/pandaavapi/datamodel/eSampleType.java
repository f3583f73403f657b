package com.syvetra.pandaavapi.datamodel;

/**
 * Kind of sample handed to the technology. Parcelled by name.
 */
public enum eSampleType {
    SAMPLE_TYPE_UNKNOWN,
    SAMPLE_TYPE_PACKAGE,
    SAMPLE_TYPE_SDFILE,
    SAMPLE_TYPE_CONTENT
}
