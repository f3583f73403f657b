/*
 * Mutable holder for one HTTP request. It carries the URL, method, timeouts, parameters, cookies,
 * headers, body bytes, expected result type and an optional destination path. The listener is held
 * through a WeakReference. RequestCommandFromString maps a method name back to an enum value.
 */
package com.syvetra.pandaavapi.httpclient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class HTTPRequestIn {


    public static enum ContentType {STRING,BYTEARRAY,FILE,NONE};

    /**
     * Both timeouts default to 120000 ms, which is two minutes.
     */
    public int readTimeout = READ_TIMEOUT_MS;
    public int connectionTimeout = CONNECTION_TIMEOUT_MS;
    public String URL;
    public RequestCommand command = RequestCommand.GET;
    /**
     * A weak reference lets the listener be garbage-collected while a request is pending. Readers
     * must therefore handle get() returning null.
     */
    public WeakReference<IHTTPListener> listener;
    public ArrayList<HTTPParam> params = null;
    public ArrayList<Cookie> cookies = null;
    public byte[] content = null;
    public String callerContext;
    public boolean returnCookies = false;
    public ContentType resultContentType;
    public List<NameValuePair> headers = null;

    public String resultDestinationPath = null;

    public static final int READ_TIMEOUT_MS = 120000;
    public static final int CONNECTION_TIMEOUT_MS = 120000;


    public enum RequestCommand {
        GET("GET"),
        POST("POST"),
        PUT("PUT"),
        /**
         * POST_IMAGE sends the same "POST" verb on the wire. It only exists to tell callers apart.
         */
        POST_IMAGE("POST");



        // Individual constructors can be declared for each member and parameters
        // passed to that constructor
        private RequestCommand(String value) {
            value_ = value;
        }


        private String value_;

        public String getValue()
        {
            return this.value_;
        }
};
    /**
     * The match is exact and case-sensitive: "POST" gives POST, while "post" or "DELETE" gives
     * null. POST_IMAGE is never returned, because "POST" matches POST first. A null argument
     * throws NullPointerException from compareTo.
     */
    public static RequestCommand RequestCommandFromString(String value) {
        RequestCommand command = null;

        if(value.compareTo(RequestCommand.GET.getValue())==0) {
            command = RequestCommand.GET;
        }else if(value.compareTo(RequestCommand.POST.getValue())==0) {
            command = RequestCommand.POST;
        }else if(value.compareTo(RequestCommand.PUT.getValue())==0) {
            command = RequestCommand.PUT;
        }
        return command;
    }
};
