package com.syvetra.pandaavapi.datamodel;

/**
 * Classification of an analysed sample. Parcelled by name.
 */
public enum eResultClassification {
    CLASS_UNKNOWN,
    CLASS_GOODWARE,
    CLASS_MALWARE
}
