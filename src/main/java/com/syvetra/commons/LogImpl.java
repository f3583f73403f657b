package com.syvetra.commons;

import com.syvetra.pandaavapi.commons.ILog;
import com.syvetra.pandaavapi.utils.Log;

/**
 * Forwards each call to Log, so the engine's lines follow the app's log settings.
 */
public class LogImpl implements ILog {

    @Override
    public void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    @Override
    public void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    @Override
    public void exception(Exception aExc) {
        Log.exception(aExc);
    }
}
