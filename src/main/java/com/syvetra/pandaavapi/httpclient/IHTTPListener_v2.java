package com.syvetra.pandaavapi.httpclient;

import java.util.Map;

/*
    Called when an asynchronous map request ends; the map is keyed as in IRequestParams and is
    null when the request failed.
 */
public interface IHTTPListener_v2 {

    void onContentDownloaded(String url, Map<String, Object> response);
}
