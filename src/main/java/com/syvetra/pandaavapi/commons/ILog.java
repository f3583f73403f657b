package com.syvetra.pandaavapi.commons;

/*
    Log output handed to the engine.
 */
public interface ILog {

    void i(String tag, String msg);

    void d(String tag, String msg);

    void e(String tag, String msg);

    void w(String tag, String msg);

    void v(String tag, String msg);

    void exception(Exception aExc);
}
