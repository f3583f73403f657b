package com.syvetra.pandaavapi.httpclient;

/*
    A request parameter: a name and its value.
 */
public class HTTPParam {

    public String name;
    public String value;

    public HTTPParam() {
    }

    public HTTPParam(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
