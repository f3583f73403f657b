package com.syvetra.pandaavapi.httpclient;

/*
    Called when an asynchronous HTTPRequestIn request ends; out is null when it failed.
 */
public interface IHTTPListener {

    void onContentDownloaded(String url, HTTPRequestOut out);
}
