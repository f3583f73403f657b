package com.syvetra.pandaavapi.datamodel;

/**
 * Action the technology recommends for an analysed sample. Parcelled by name.
 */
public enum eResultAction {
    ACTION_IGNORE,
    ACTION_DELETE
}
