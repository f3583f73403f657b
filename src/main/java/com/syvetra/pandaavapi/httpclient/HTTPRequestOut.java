package com.syvetra.pandaavapi.httpclient;

import java.util.ArrayList;

/*
    Result of an HTTP request made from an HTTPRequestIn.
 */
public class HTTPRequestOut {

    public int HTTPresponse = 0;
    public HTTPRequestIn.ContentType type = HTTPRequestIn.ContentType.NONE;
    public String contentString = null;
    public byte[] contentByteArray = null;
    public String contentFilePath = null;
    public ArrayList<Cookie> cookies = null;
    public String callerContext = null;
}
