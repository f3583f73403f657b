package com.syvetra.pandaavapi.commons;

import java.util.ArrayList;

/*
    Exclusions read by the engine. The constants are persisted by name and by position.
 */
public interface IExclusionsManager {

    enum eExclusionTypes {
        EXCLUSION_TYPE_PACKAGE,
        EXCLUSION_TYPE_FILE,
        EXCLUSION_TYPE_FOLDER,
        EXCLUSION_TYPE_SMSPREMIUM
    }

    ArrayList<String> getPackageExclusions(boolean bForceRefresh);

    ArrayList<String> getFileExclusions(boolean bForceRefresh);

    ArrayList<String> getFolderExclusions(boolean bForceRefresh);

    ArrayList<String> getSMSPremiumExclusions(boolean bForceRefresh);

    boolean isExcluded(eExclusionTypes eType, String sValue);
}
