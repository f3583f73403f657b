/*
 * Key names for passing each HTTPRequestIn setting as named values. They cover the URL, params,
 * body, method, caller context, cookies, timeouts, result type and destination, and request and
 * response headers. As interface fields, they are implicitly public static final.
 */
package com.syvetra.pandaavapi.httpclient;

public interface IRequestParams {

    public static final String URL = "url";
    public static final String PARAMS = "params";
    public static final String CONTENT = "content";
    public static final String COMMAND = "command";
    public static final String CALLER_CONTEXT = "callerContext";
    public static final String COOKIES = "cookies";
    public static final String RETURN_COOKIES = "returnCookies";
    public static final String READ_TIMEOUT = "readTimeout";
    public static final String CONNECTION_TIMEOUT = "connectionTimeout";
    /**
     * Note that the key string is "contentType" although it carries the result content type.
     */
    public static final String RESULT_CONTENT_TYPE = "contentType";
    public static final String RESULT_DESTINATION_PATH = "resultDestinationPath";
    public static final String HEADERS = "headers";
    public static final String RESPONSE_HEADERS = "responseHeaders";
}
