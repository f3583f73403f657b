package com.syvetra.pandaavapi.httpclient;

/*
    HTTP client, first form: requests described by HTTPRequestIn.
 */
public interface IHTTPClient {

    HTTPRequestOut makeRequestSync(HTTPRequestIn request);

    boolean makeRequestAsync(HTTPRequestIn request, IHTTPListener listener);
}
