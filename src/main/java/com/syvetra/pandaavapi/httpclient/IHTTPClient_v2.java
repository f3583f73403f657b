package com.syvetra.pandaavapi.httpclient;

import java.util.Map;

/*
    HTTP client, second form: requests and responses as maps keyed as in IRequestParams.
 */
public interface IHTTPClient_v2 extends IHTTPClient {

    Map<String, Object> makeRequestSync(Map<String, Object> params);

    boolean makeRequestAsync(Map<String, Object> request, IHTTPListener_v2 listener);
}
