/*
 * Implements IUtils_v2 by forwarding each call to CommonUtils or App. Through the loader it also
 * answers for the older IUtils identifier.
 */
package com.syvetra.commons;

import android.content.Context;

import com.syvetra.pandaavapi.commons.IUtils_v2;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;

public class UtilsImpl implements IUtils_v2 {

    @Override
    public String bytesToHex(byte[] aBytes) {
        return CommonUtils.bytesToHex(aBytes);
    }

    @Override
    public String getRandomUID() {
        return CommonUtils.generateUuid();
    }

    @Override
    public String getThisAppVersionName() {
        return CommonUtils.getAppVersionName(App.getAppContext());

    }

    @Override
    public String getUniqueID() {
        // The unique ID is the Android ID, read through the app context.
        return CommonUtils.getAndroidId(App.getAppContext());
    }

    @Override
    public String getEPOCHsecAsStringDateTime(long aEpochSeconds) {
        // Input is in seconds since the epoch, not milliseconds, which matches
        // getCurrentTimeEPOCH. The formatted text leaves out seconds.
        return CommonUtils.formatDateTimeNoSeconds(aEpochSeconds);
    }

    @Override
    public long getCurrentTimeEPOCH() {
        return CommonUtils.getCurrentTimeSeconds();
    }

    @Override
    public Context getAppContext() {
        return App.getAppContext();
    }

}
