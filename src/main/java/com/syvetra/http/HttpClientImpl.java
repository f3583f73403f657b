/*
 * Sends HTTP and HTTPS requests described by a parameter map and returns the status code, selected
 * response headers, cookies and body in a result map. Typed HTTPRequestIn and HTTPRequestOut calls
 * are converted to and from this map by toMap and toResponse. Asynchronous calls run the same
 * synchronous path on a new thread per request and then notify a listener. Before a request is
 * sent, loadCertificates builds a TLS context from two bundled raw certificate resources and
 * installs it as the process-wide default HTTPS socket factory, guarded by a static flag. The
 * static getters read typed values from the map with defaults, so entries of the wrong type fall
 * back silently.
 */
package com.syvetra.http;

import com.syvetra.pandaavapi.httpclient.Cookie;
import com.syvetra.pandaavapi.httpclient.HTTPRequestIn;
import com.syvetra.pandaavapi.httpclient.HTTPRequestOut;
import com.syvetra.pandaavapi.httpclient.IHTTPClient_v2;
import com.syvetra.pandaavapi.httpclient.IHTTPListener;
import com.syvetra.pandaavapi.httpclient.IHTTPListener_v2;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.KeyStoreTrustManager;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.InternetUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Request maps use the keys url, contentType (an ordinal of HTTPRequestIn.ContentType),
 * readTimeout, connectionTimeout, command, content, headers, cookies, returnCookies,
 * callerContext, resultDestinationPath and responseHeaders. Result maps use httpReponse,
 * contentType, contentString, contentByteArray, contentFilePath, cookies, headers and
 * callerContext.
 */
public class HttpClientImpl implements IHTTPClient_v2 {
    private static final String TAG="HTTPClient";
    /**
     * Static, so it is shared by every instance; it becomes true only after the certificate
     * resources were opened and handed to SslHelper without an exception reaching
     * loadCertificates.
     */
    private static boolean certsLoaded=false;
    public static final int HTTP_OK =200;

    /**
     * Pairs an unread certificate stream with the alias under which SslHelper.buildSslContext
     * stores it in the key store; SslHelper.loadCertificate closes the stream once it is parsed.
     */
    public class CertEntry {
        InputStream certStream;
        String alias;
    }

    /**
     * Runs at the start of every synchronous request. Returns true when the certificates are
     * already installed or were installed now. Returns false if opening a resource throws;
     * certsLoaded then stays false, so the next request tries again.
     */
    private synchronized boolean loadCertificates()
    {
        boolean bResult=true;
        {
            if(!certsLoaded) {
                try {
                    InputStream caInput1 = App.getAppContext().getResources().openRawResource(R.raw.pac_pre_cert);
                    InputStream caInput2 = App.getAppContext().getResources().openRawResource(R.raw.panda_arcdev_cert);

                    CertEntry entry1 = new CertEntry();
                    entry1.certStream = caInput1;
                    entry1.alias = "pandapre";
                    CertEntry entry2 = new CertEntry();
                    entry2.certStream = caInput2;
                    entry2.alias = "pandaarcdev";

                    ArrayList<CertEntry> certs = new ArrayList<>();
                    certs.add(entry1);
                    certs.add(entry2);

                    // Replaces the default socket factory for every HttpsURLConnection created
                    // afterwards in the process, not just for this client. Errors inside are
                    // logged by SslHelper and do not reach the catch below.
                    SslHelper.setDefaultSocketFactory(certs);


                    certsLoaded = true;
                } catch (Exception e) {
                    Log.exception(e);
                    bResult = false;
                }
            }
        }

        return bResult;
    }


    @Override
    public HTTPRequestOut makeRequestSync(HTTPRequestIn request) {
        HTTPRequestOut response=null;
        // The typed request goes through the map-based overload, so both entry points share one
        // implementation.
        Map<String, Object> tempResponse = makeRequestSync(toMap(request));
        if(tempResponse!=null)
        {
            // Only status, content type, content fields, cookies and callerContext are copied
            // back; response headers in the map have no slot in HTTPRequestOut.
            response = toResponse(tempResponse);
        }

        return response;
    }

    @Override
    public Map<String, Object> makeRequestSync(Map<String, Object> params){

        Map<String, Object> response = null;
        try {

            if(loadCertificates()) {
                String urlString = getString(params, "url", "");
                URL url = new URL(urlString);
                String urlProtocol = url.getProtocol();

                if (urlProtocol != null) {
                    if (urlProtocol.equalsIgnoreCase("http")) {
                        Log.d(TAG, "makeRequestSync: HTTP request to: " + url);
                        response = makeHttpRequest(params);
                    } else if (urlProtocol.equalsIgnoreCase("https")) {
                        Log.d(TAG, "makeRequestSync: HTTPS request to: " + url);
                        response = makeHttpsRequest(params);
                    } else {
                        Log.e(TAG, "makeRequestSync: Unknown protocol: " + urlProtocol);
                    }
                } else {
                    Log.e(TAG, "makeRequestSync: Error. Null protocol");
                }
            }
        }catch (IOException ex){
            Log.exception(ex);
            Log.e(TAG, "makeRequestSync: Exception!!");
        }

        return response;
    }

    /**
     * Catches only the IOException that doHttpRequest can throw from its finally block while
     * closing the stream, and turns it into a null result.
     */
    private Map<String, Object> makeHttpRequest(Map<String, Object> params){
        Map<String, Object> response = null;

        try {
            response = doHttpRequest(params);
        }catch (IOException ex){
            Log.exception(ex);
            Log.e(TAG, "makeRequestSync: Exception!!");
        }

        return response;
    }

    @Override
    public boolean makeRequestAsync(HTTPRequestIn request, IHTTPListener listener) {
        (new Thread(new RequestTask(request, listener))).start();
        return true;
    }

    @Override
    public boolean makeRequestAsync(Map<String, Object> request, IHTTPListener_v2 listener) {
        (new Thread(new RequestTask(request, listener))).start();
        return true;
    }

    /**
     * Plain HTTP path. It configures the connection, adds headers and cookies, connects, writes
     * the body, reads the status, then collects cookies, the requested headers and the body. The
     * result is null on any exception, and also when a FILE result is expected without a
     * destination path, because the whole block is skipped and response stays null.
     */
    private Map<String, Object> doHttpRequest(Map<String, Object> params) throws IOException {
        InputStream is = null; //Input stream
        HttpURLConnection urlConnection = null; //comunication object

        Map<String, Object> response = null; //Return to the user.
        HTTPRequestIn.ContentType expectedType = getContentType(params);

        String url = getString(params, "url", null);
        byte[] content = getBytes(params, "content", null);
        ArrayList<NameValuePair> headers =getHeaders(params);
        ArrayList<Cookie> cookies = getCookies(params);
        Boolean returnCookies = getBoolean(params, "returnCookies", false);
        String callerContext = getString(params, "callerContext", null);
        String resultDestinationPath = getString(params, "resultDestinationPath", null);
        ArrayList<String> resHeaders =getResponseHeaders(params);

        try{
            // A FILE result needs somewhere to be written, so without resultDestinationPath no
            // request is made.
            if (!((expectedType == HTTPRequestIn.ContentType.FILE) && (resultDestinationPath == null)) ) {

                //Create the URL connection
                URL myUrl = new URL(url);
                urlConnection = (HttpURLConnection) myUrl.openConnection();

                //Set timeouts
                urlConnection.setReadTimeout(getInteger(params, "readTimeout", new Integer(1000*120)));
                urlConnection.setConnectTimeout(getInteger(params, "connectionTimeout", new Integer(1000*120)));

                //Set command
                urlConnection.setRequestMethod(getString(params, "command", HTTPRequestIn.RequestCommand.GET.getValue()));

                //If we expect a result
                if(expectedType!= HTTPRequestIn.ContentType.NONE){
                    urlConnection.setDoInput(true); //allow reading
                }

                //If we have content to send
                if(content!=null){
                    urlConnection.setDoOutput(true); //allow writting
                }

                //Add http headers if any.
                if(headers != null) {
                    // setRequestProperty replaces any earlier value with the same name, so for
                    // duplicate header names the last one in the list wins.
                    for (NameValuePair header : headers) {
                        urlConnection.setRequestProperty(header.getName(), header.getValue());
                    }
                }

                //Add cookies if any.
                if(cookies != null) {
                    // Cookies are written as request properties, which must happen before connect
                    // because a connected URLConnection rejects new request properties.
                    CookieUtils.writeCookies(urlConnection, cookies);
                }

                //Open communication link (HTTP).
                urlConnection.connect();

                //If we have to send content
                if(content!=null){
                    // The body is written and the stream closed before getResponseCode, which then
                    // waits for the status line within the read timeout.
                    OutputStream oos = urlConnection.getOutputStream();
                    oos.write(content);
                    oos.flush();
                    oos.close();
                }

                //Read status if any.
                int httpStatusCode = urlConnection.getResponseCode();
                Log.d(TAG, "The response is: " + httpStatusCode);


                //Get cookies if any
                ArrayList<Cookie> resCookies = null;
                // Response cookies are parsed only on request, so "cookies" is absent from the
                // result unless returnCookies was true.
                if(returnCookies){
                    resCookies = CookieUtils.parseSetCookies(urlConnection);
                }

                //Create response
                response = new HashMap<String, Object>(); //Create
                // callerContext is echoed unchanged so an asynchronous listener can match the
                // result to its request.
                if(callerContext!=null) {
                    response.put("callerContext", callerContext);
                }
                if(resCookies!=null) {
                    response.put("cookies", resCookies);
                }
                response.put("httpReponse", new Integer(httpStatusCode));

                Log.i(TAG,"Http response is "+httpStatusCode);

                //Read headers if any.
                if(resHeaders!=null){
                    // Only the header names listed under responseHeaders are looked up; "headers"
                    // is omitted when none of them is present.
                    ArrayList<NameValuePair> responHeaders=getHeaderValues(urlConnection,resHeaders);
                    if(responHeaders!=null) {
                        response.put("headers", responHeaders);
                    }
                }

                //Read content
                if(expectedType!= HTTPRequestIn.ContentType.NONE) {//We expect a response
                    // For codes that InternetUtils.isSuccessCode rejects, any error body is stored
                    // as contentString and contentType is not set, so toResponse reports NONE for
                    // it.
                    if (!InternetUtils.isSuccessCode(httpStatusCode)) {
                        is = urlConnection.getErrorStream();
                        if(is!=null){
                            String strError = readString(is);
                            response.put("contentString", strError);
                            Log.i(TAG, "Error string " + strError);
                        }
                    } else {
                        // Fill the content that the remote system sent us.
                        is = urlConnection.getInputStream();

                        // Packetize the response and return it according to its type.
                        response.put("contentType", new Integer(expectedType.ordinal()));
                        if(is!=null) {
                            switch (expectedType) {
                                case STRING:
                                    response.put("contentString", readString(is));
                                    break;
                                case BYTEARRAY:
                                    response.put("contentByteArray", readAllBytes(is));
                                    break;
                                case FILE:
                                    // Holds the destination path when
                                    // CommonUtils.writeStreamToFile reports success, and null
                                    // otherwise.
                                    response.put("contentFilePath", validateResultPath(is, resultDestinationPath));
                                    break;
                            }
                        }
                    }
                }
            }
            // Returning inside the try still runs the finally block, so the stream is closed and
            // the connection disconnected first.
            return response;

        } catch (Exception e) {
            Log.exception(e);
            Log.e(TAG, "makeRequest: Exception!!");

            try {
                if(urlConnection!=null) {
                    //Get the last status
                    urlConnection.getResponseCode();
                    //Drain the error stream
                    InputStream errorStream = urlConnection.getErrorStream();
                    if(errorStream!=null){
                        int read;
                        byte[] bytes = new byte[1024];
                        while ((read = errorStream.read(bytes))> 0) {
                        }
                        errorStream.close();
                    }
                }
            }catch (IOException ex)
            {
                Log.exception(ex);
                Log.e(TAG, "makeRequest: Second exception!!");
            }catch (Exception ex)
            {
                Log.exception(ex);
            }
            // The finally block still runs after this return; if closing the stream throws there,
            // that IOException leaves the method in place of this null.
            return null;
        }

        finally {
            //Disconnect from server.
            if (is!= null) {
                // An IOException from close propagates to makeHttpRequest, which logs it and
                // returns null even if a response was built.
                is.close();
            }
            if(urlConnection!=null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1; an empty body gives an empty
     * array, not null.
     */
    private byte[] readAllBytes(InputStream is) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = is.read(buffer, 0, buffer.length)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        byteBuffer.flush();
        return byteBuffer.toByteArray();
    }

    /**
     * The stream is consumed by CommonUtils.writeStreamToFile; a failed write gives null rather
     * than an exception.
     */
    private String validateResultPath(InputStream is, String dstPath){
        String result = null;

        if(CommonUtils.writeStreamToFile(is, dstPath)){
            result = dstPath;
        }
        return result;
    }

    /**
     * The body is always decoded as UTF-8, whatever charset the response declares; an empty body
     * gives "".
     */
    private String readString(InputStream is) throws IOException {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is,"UTF-8"));
        char[] chunk = new char[1024];
        int len;
        StringBuilder resultBuffer = new StringBuilder();
        // The text is read in chunks, so line terminators are kept as sent.
        while ((len = rd.read(chunk)) != -1) {
            resultBuffer.append(chunk, 0, len);
        }

        return resultBuffer.toString();
    }

    /**
     * Returns null for a null request. Enum values are stored as ordinals and primitives as boxed
     * values; null fields are stored as null entries, which the getters treat like missing keys
     * and answer with their defaults.
     */
    private Map<String,Object> toMap(HTTPRequestIn request){
        Map<String,Object> result = null;

        if(request!=null) {
            result = new HashMap<String,Object>();
            result.put("url",request.URL);
            result.put("contentType", new Integer(request.resultContentType.ordinal()));
            result.put("readTimeout",new Integer(request.readTimeout));
            result.put("connectionTimeout",new Integer(request.connectionTimeout));
            result.put("command", request.command.getValue());
            result.put("params",request.params);
            result.put("cookies",request.cookies);
            result.put("content", request.content);
            result.put("returnCookies", new Boolean(request.returnCookies));
            result.put("callerContext",request.callerContext);
            result.put("headers",request.headers);
            result.put("resultDestinationPath", request.resultDestinationPath);

        }

        return result;
    }

    private HTTPRequestOut toResponse(Map<String,Object> map){
        HTTPRequestOut result = null;

        if(map!=null) {
            result = new HTTPRequestOut();
            // A map without an Integer under "httpReponse" reports status 0.
            result.HTTPresponse = getInteger(map,"httpReponse",new Integer(0));
            result.type = getContentType(map);
            result.contentString = getString(map,"contentString",(String)null);
            result.contentByteArray = getBytes(map,"contentByteArray",(byte[])null);
            result.contentFilePath = getString(map,"contentFilePath",(String)null);
            result.cookies = getCookies(map);
            result.callerContext = getString(map,"callerContext",(String)null);
        }

        return result;
    }

    /**
     * A missing or non-Integer entry gives the NONE ordinal and therefore NONE. An Integer 2
     * selects the third constant of the enum.
     */
    public static HTTPRequestIn.ContentType getContentType(Map<String,Object> map)
    {
        HTTPRequestIn.ContentType type=HTTPRequestIn.ContentType.NONE;
        Integer val = HttpClientImpl.getInteger(map,"contentType",new Integer(HTTPRequestIn.ContentType.NONE.ordinal()));
        if(val!=null){
            type= HTTPRequestIn.ContentType.values()[val.intValue()];
        }

        return type;
    }

    /**
     * Returns the stored value only if it has exactly the expected type. For example, a
     * readTimeout stored as the Long 5000L is ignored, and getInteger returns the 120000 ms
     * default.
     */
    public static String getString(Map<String,Object> map,String name, String defaultValue)
    {
        String res = defaultValue;
        Object val = map.get(name);
        if((val!=null)&&(val instanceof String))
            res = (String)val;

        return res;
    }

    public static Integer getInteger(Map<String,Object> map,String name, Integer defaultValue)
    {
        Integer res = defaultValue;
        Object val = map.get(name);
        if((val!=null)&&(val instanceof Integer))
            res = (Integer)val;

        return res;
    }

    public static Boolean getBoolean(Map<String,Object> map,String name, Boolean defaultValue)
    {
        Boolean res = defaultValue;
        Object val = map.get(name);
        if((val!=null)&&(val instanceof Boolean))
            res = (Boolean)val;

        return res;
    }

    public static byte[] getBytes(Map<String,Object> map,String name, byte[] defaultValue)
    {
        byte[] res = defaultValue;
        Object val = map.get(name);
        if((val!=null)&&(val instanceof byte[]))
            res = (byte[])val;

        return res;
    }

    /**
     * Only the raw list type is checked, not the element type; an element that is not a
     * NameValuePair fails with ClassCastException in the header loop, which the request methods
     * catch and answer with null.
     */
    public static ArrayList<NameValuePair> getHeaders(Map<String,Object> map)
    {
        ArrayList<NameValuePair> res = null;
        Object val = map.get("headers");
        if((val!=null)&&(val instanceof ArrayList))
            res = (ArrayList<NameValuePair>)val;

        return res;
    }


    public static ArrayList<Cookie> getCookies(Map<String,Object> map)
    {
        ArrayList<Cookie> res = null;
        Object val = map.get("cookies");
        if((val!=null)&&(val instanceof ArrayList))
            res = (ArrayList<Cookie>)val;

        return res;
    }

    /**
     * Names of response headers whose values the caller wants back under the "headers" result key.
     */
    public static ArrayList<String> getResponseHeaders(Map<String,Object> map)
    {
        ArrayList<String> res = null;
        Object val = map.get("responseHeaders");
        if((val!=null)&&(val instanceof ArrayList))
            res = (ArrayList<String>)val;

        return res;
    }

    /**
     * HTTPS path with the same steps as doHttpRequest. It returns null early for a FILE result
     * without a destination path or for a missing url. No per-connection socket factory is set, so
     * TLS uses the default one installed by loadCertificates.
     */
    private Map<String, Object> makeHttpsRequest(Map<String, Object> params) {
        Map<String, Object> response = null;
        InputStream is = null; //Input stream
        HttpsURLConnection urlConnection = null;

        HTTPRequestIn.ContentType expectedType = getContentType(params);

        String url = getString(params, "url", null);
        byte[] content = getBytes(params, "content", null);
        ArrayList<NameValuePair> headers =getHeaders(params);
        ArrayList<Cookie> cookies = getCookies(params);
        Boolean returnCookies = getBoolean(params, "returnCookies", false);
        String callerContext = getString(params, "callerContext", null);
        String resultDestinationPath = getString(params, "resultDestinationPath", null);
        ArrayList<String> resHeaders =getResponseHeaders(params);

        if ((expectedType == HTTPRequestIn.ContentType.FILE) && (resultDestinationPath == null)){
            return response;
        }

        if(url == null){
            return response;
        }

        try {
            try{
                // Create connection
                URL myUrl = new URL(url);
                // The cast holds because makeRequestSync routes only https URLs to this method.
                urlConnection = (HttpsURLConnection) myUrl.openConnection();

                //Set timeouts
                urlConnection.setReadTimeout(getInteger(params, "readTimeout", new Integer(1000*120)));
                urlConnection.setConnectTimeout(getInteger(params, "connectionTimeout", new Integer(1000*120)));

                //Set command
                urlConnection.setRequestMethod(getString(params, "command", HTTPRequestIn.RequestCommand.GET.getValue()));

                //If we expect a result
                if(expectedType!= HTTPRequestIn.ContentType.NONE){
                    urlConnection.setDoInput(true); //allow reading
                }

                //If we have content to send
                if(content!=null){
                    urlConnection.setDoOutput(true); //allow writting
                }

                //Add http headers if any.
                if(headers != null) {
                    for (NameValuePair header : headers) {
                        urlConnection.setRequestProperty(header.getName(), header.getValue());
                    }
                }

                //Add cookies if any.
                if(cookies != null) {
                    CookieUtils.writeCookies(urlConnection, cookies);
                }

                //Open communication link (HTTP).
                urlConnection.connect();

                //If we have to send content
                if(content!=null){
                    OutputStream oos = urlConnection.getOutputStream();
                    oos.write(content);
                    oos.flush();
                    oos.close();
                }

                //Read status if any.
                int httpStatusCode = urlConnection.getResponseCode();
                Log.d(TAG, "The response is: " + httpStatusCode);


                //Get cookies if any
                ArrayList<Cookie> resCookies = null;
                // Also checks for null before unboxing.
                if(returnCookies!=null && returnCookies){
                    resCookies = CookieUtils.parseSetCookies(urlConnection);
                }

                //Create response
                response = new HashMap<String, Object>(); //Create
                if(callerContext!=null) {
                    response.put("callerContext", callerContext);
                }
                if(resCookies!=null) {
                    response.put("cookies", resCookies);
                }
                response.put("httpReponse", new Integer(httpStatusCode));
                //Read headers if any.
                if(resHeaders!=null){
                    ArrayList<NameValuePair> responHeaders=getHeaderValues(urlConnection,resHeaders);
                    if(responHeaders!=null) {
                        response.put("headers", responHeaders);
                    }
                }

                Log.i(TAG,"Http response is "+httpStatusCode);

                //Read content
                if(expectedType!= HTTPRequestIn.ContentType.NONE) {//We expect a response
                    if (!InternetUtils.isSuccessCode(httpStatusCode)) {
                        is = urlConnection.getErrorStream();
                        if(is!=null){
                            String strError = readString(is);
                            response.put("contentString", strError);
                            Log.i(TAG, "Error string " + strError);
                        }
                    } else {
                        // Fill the content that the remote system sent us.
                        is = urlConnection.getInputStream();

                        // Packetize the response and return it according to its type.
                        response.put("contentType", new Integer(expectedType.ordinal()));
                        if(is!=null) {
                            switch (expectedType) {
                                case STRING:
                                    response.put("contentString", readString(is));
                                    break;
                                case BYTEARRAY:
                                    response.put("contentByteArray", readAllBytes(is));
                                    break;
                                case FILE:
                                    response.put("contentFilePath", validateResultPath(is, resultDestinationPath));
                                    break;
                            }
                        }
                    }
                }
                // The finally block closes the stream and disconnects before this value reaches
                // the caller.
                return response;

            } catch (Exception e) {
                Log.exception(e);
                Log.e(TAG, "makeRequest: Exception!!");

                try {
                    if(urlConnection!=null) {
                        //Get the last status
                        urlConnection.getResponseCode();
                        //Drain the error stream
                        InputStream errorStream = urlConnection.getErrorStream();
                        if(errorStream!=null){
                            int read;
                            byte[] bytes = new byte[1024]; //1k buffer. Hardcoded!!!
                            while ((read = errorStream.read(bytes))> 0) {
                            }
                            errorStream.close();
                        }
                    }
                }
                catch (Exception ex)
                {
                    Log.exception(ex);
                    Log.e(TAG, "makeRequest: Second exception!!");
                }
                // The finally block runs after this return too, so a failing close can still send
                // control to the outer catch.
                return null;
            }

            finally {
                //Close input stream if any
                if (is!= null) {
                    is.close();
                }
                //Disconnect if any
                if(urlConnection!=null) {
                    urlConnection.disconnect();
                }
            }
        } catch (IOException ex) {
            // A failed close skips the disconnect and returns whatever response was built
            Log.exception(ex);
            Log.e(TAG, "makeRequestSync: Exception!!");
        }

        // Reached only from the outer catch, so it returns whatever response was set before the
        // close failed.
        return response;
    }

    //Map: header/value
    ArrayList<NameValuePair> getHeaderValues(HttpURLConnection urlConnection,ArrayList<String> headerList){
        ArrayList<NameValuePair> headerValues=null;

        if((headerList!=null)&&(headerList.size()>0)){
            for(String header:headerList){
                String value = urlConnection.getHeaderField(header);
                if(value!=null){
                    if(headerValues==null){
                        headerValues=new ArrayList<NameValuePair>();
                    }

                    NameValuePair headerValue = new BasicNameValuePair(header, value);
                    headerValues.add(headerValue);
                }
            }
        }

        return headerValues;
    }

    /**
     * Carries either a typed request with a first-version listener or a map with a second-version
     * listener; the constructor used decides which listener field is set.
     */
    private class RequestTask implements Runnable {

        HTTPRequestIn request = null;
        IHTTPListener listener = null;
        IHTTPListener_v2 listener_v2 = null;
        Map<String,Object> mParams = null;

        public RequestTask(HTTPRequestIn request, IHTTPListener listener) {
            this.request = request;
            // The typed request is converted once here, and run sends only mParams; request is
            // kept so the listener can be given its URL.
            this.mParams = toMap(request);
            this.listener = listener;
        }

        public RequestTask(Map<String,Object> params, IHTTPListener_v2 listener) {
            this.mParams = params;
            this.listener_v2 = listener;
        }

        @Override
        public void run() {
            Map<String,Object> response = null;

            try {
                // Catching every exception guarantees the listener is still called, with a null
                // response, even when the request itself throws.
                response = makeRequestSync(mParams);
            }catch (Exception ex){
                Log.exception(ex);
                Log.e(TAG, "Unhandled exception");
            }

            // Map-based requests carry no HTTPRequestIn, so take the URL from the parameters
            String url = (request != null) ? request.URL : (mParams != null ? getString(mParams, "url", null) : null);

            // The second-version listener receives the raw result map. The first-version listener
            // gets it converted by toResponse, which turns a null map into a null HTTPRequestOut.
            if(listener_v2!=null) {
                listener_v2.onContentDownloaded(url, response);
            }else if(listener!=null) {
                HTTPRequestOut out = toResponse(response);
                listener.onContentDownloaded(url, out);
            }
        }
    }

    /**
     * Builds SSLContexts whose trust decisions come from a KeyStoreTrustManager over a key store
     * holding only the given certificates.
     */
    private static class SslHelper {
        public static void applySslSocketFactory(ArrayList<CertEntry> certs,
                                                 HttpsURLConnection connection) {
            try {
                SSLContext sslContext = buildSslContext(certs);
                connection.setSSLSocketFactory(sslContext.getSocketFactory());
            } catch (Exception e) {
                Log.exception(e);
            }
        }

        public static void setDefaultSocketFactory(ArrayList<CertEntry> certs) {
            try {
                SSLContext sslContext = buildSslContext(certs);
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            } catch (Exception e) {
                Log.exception(e);
            }
        }

        /**
         * A null or empty list yields a null context, which makes the caller's getSocketFactory
         * call throw into its logging catch and leaves the existing factory unchanged.
         */
        private static SSLContext buildSslContext(ArrayList<CertEntry> certs) throws IOException,
                KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
                CertificateException {
            SSLContext sslContext = null;
            if (certs != null && certs.size() > 0) {
                KeyStore keyStore = newKeyStore();
                for (CertEntry ca : certs) {
                    // Each stream is parsed and closed in turn; KeyStore.setCertificateEntry
                    // overwrites an earlier trusted certificate with the same alias, so for
                    // duplicate aliases the last one wins.
                    X509Certificate certificate = loadCertificate(ca.certStream);
                    keyStore.setCertificateEntry(ca.alias, certificate);
                }
                sslContext = createTrustContext(keyStore);
            }
            return sslContext;
        }

        /**
         * The stream is closed in the finally block whether parsing succeeds or throws.
         */
        private static X509Certificate loadCertificate(InputStream caUnputStream) throws IOException,
                CertificateException {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                return (X509Certificate) cf.generateCertificate(caUnputStream);
            } finally {
                caUnputStream.close();
            }
        }

        private static KeyStore newKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException,
                CertificateException {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store; without this call setCertificateEntry
            // throws KeyStoreException because the store is uninitialized.
            keyStore.load(null, null);
            return keyStore;
        }

        private static SSLContext createTrustContext(KeyStore keyStore) throws KeyManagementException,
                NoSuchAlgorithmException {
            SSLContext context = SSLContext.getInstance("TLS");
            X509TrustManager tm[] = new X509TrustManager[1];
            tm[0] = new KeyStoreTrustManager(keyStore);
            // No key managers are passed, so no client certificate is offered, and a null
            // SecureRandom makes the provider use its default.
            context.init(null, tm, null);
            return context;
        }
    }

    /**
     * FilterInputStream whose skip keeps going until n bytes are skipped or the stream ends,
     * instead of stopping at the first short skip.
     */
    static class SkippingInputStream extends FilterInputStream {
        public SkippingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long n) throws IOException {
            // When the underlying skip returns 0, one byte is read to tell a stall from end of
            // stream. For n=10, if in.skip returns 4 and then 0 and read returns a byte, m becomes
            // 5 and the loop continues; a result below n means the end of stream was reached.
            long m = 0L;
            while (m < n) {
                long _m = in.skip(n-m);
                if (_m == 0L) {
                    if (this.read() >= 0) {
                        _m = 1L;
                    } else {
                        break;
                    }
                }
                m += _m;
            }

            return m;
        }
    }
}
