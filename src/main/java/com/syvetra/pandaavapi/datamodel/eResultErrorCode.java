package com.syvetra.pandaavapi.datamodel;

/**
 * Outcome of one analysis. Parcelled by name.
 */
public enum eResultErrorCode {
    ERRORCODE_OK,
    ERRORCODE_GENERIC_ERROR,
    ERRORCODE_SAMPLE_NOT_ACCESSIBLE
}
