package com.syvetra.pandaavapi.commons;

import android.content.Context;

/*
    IUtils with the application context.
 */
public interface IUtils_v2 extends IUtils {

    Context getAppContext();
}
