/*
 * Sends SOAP requests for numbered message types and hands the decoded replies back to an
 * IntegrationItemSource. Each message code maps to a CommsMessageSetting held in methodMap. That
 * map is loaded from commdata.json when the singleton is built, or filled with two built-in
 * defaults, and updateMethods merges new settings and rewrites the file. A send goes through
 * sendMessage to sendRequest, which wraps the source's description, encoded by encodePayload, in a
 * SOAP envelope and posts it. On HTTP 200 it runs parseResponse and extractResult to undo the
 * Base64, encryption and zip steps that the setting names for the reply.
 */
package com.syvetra.pcop;

import android.content.Context;

import com.syvetra.http.HttpClientImpl;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.httpclient.HTTPRequestIn;
import com.syvetra.pandaavapi.httpclient.HTTPRequestOut;
import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.ZipUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceBroker
{
    private final static String TAG = "PCOPServiceBroker";

    /**
     * The header is left open: sendRequest appends soapBodyPrefix, which starts with the closing
     * header tag. The five placeholders are filled in order with the namespace, installation UUID,
     * customer GUID, Android ID and certificate, and the width of 1 in %1s pads nothing for
     * non-empty values.
     */
    static final String SOAP_ENVELOPE_TEMPLATE =
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:n=\"%1s\">" +
            "<soap:Header>" +
                "<n:AGENTID>%2s</n:AGENTID>" +
                "<n:CUSTOMERGUID>%3s</n:CUSTOMERGUID>" +
                "<n:UUID>%4s</n:UUID>" +
                "<n:Certificate>%5s</n:Certificate>" +
                "<n:OST>3</n:OST>";

    static final String CONTENT_TYPE_XML = "text/xml; charset=utf-8";

    final String soapHeaderPrefix = "<n:P>%1d</n:P>";
    /**
     * This prefix and soapBodySuffix are formatted with the same methodName, so the opening and
     * closing body elements match and wrap an info element that holds the encoded payload.
     */
    final String soapBodyPrefix = "</soap:Header><soap:Body><n:%1s><n:info>";
    final String soapBodySuffix = "</n:info></n:%1s></soap:Body> </soap:Envelope>";

    /**
     * Lives in the PcopUtils directory; it is read only when the singleton is constructed and is
     * rewritten by saveMethods.
     */
    private static final String METHODS_FILE_NAME = "commdata.json";
    /**
     * These keys are shared by serializeMethod and deserializeMethod. Renaming a required one
     * makes entries already on disk fail deserializeMethod's required reads.
     */
    private static final String JSON_METHODS = "Methods";
    private static final String JSON_METHOD_NAME = "MethodName";
    private static final String JSON_MSG_ID = "MsgId";
    private static final String JSON_URL_SERVER = "UrlServer";
    private static final String JSON_URL_NAMESPACE = "UrlNamespace";
    private static final String JSON_URL_METHOD = "UrlMethod";
    private static final String JSON_ENCRYPTED_UP = "EncryptedUp";
    private static final String JSON_COMPRESSED_UP = "CompressedUp";
    private static final String JSON_ENCRYPTED_DOWN = "EncryptedDown";
    private static final String JSON_COMPRESSED_DOWN = "CompressedDown";

    /**
     * Each code is the key into methodMap and the msgId of a CommsMessageSetting. In the default
     * settings the enum name becomes methodName, which in turn names the SOAP body element, the
     * SOAPAction suffix and the result tag searched for in the reply.
     */
    public static enum MessageType {
        CheckPolicy("1000"),
        SendStateInfo("1002"),
        ValidateUser("1004"),
        SendReportInfo("1006"),
        SendEventInfo("1010"),
        CheckPolicyInstall("1015"),
        StateInfoInstall("1016"),
        ValidateUserInstall("1017"),
        IntegrationMessageInstall("1018"),
        CheckPolicyNotification("1019")
        ;

        private String code;

        MessageType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Returned only by sendRequest; Ok means an HTTP 200 reply with a body that parseResponse
     * turned into a list.
     */
    public static enum ResultCode {
        Ok,
        Error
    }

    /**
     * Created lazily under the class lock in getInstance, so the method settings are loaded only
     * when the first instance is made.
     */
    private static ServiceBroker instance = null;

    /**
     * Keyed by message code, for example 1015 for CheckPolicyInstall. It is never null after
     * construction, because loadMethods falls back to a new map filled by createDefaultMethods.
     */
    private Map<String,CommsMessageSetting> methodMap = null;

    /**
     * One decoded part of a reply. A zipped reply gives one item per zip entry with the entry
     * name; any other reply gives a single item with a null fileName.
     */
    public class ResponseItem {
        public String fileName;
        public byte[] content;
    }

    /**
     * Private so that getInstance is the only way to build one; the method settings are read
     * before any send can happen.
     */
    private ServiceBroker() {
        loadMethods();
    }

    /**
     * Synchronized so that concurrent first calls still create only one broker.
     */
    public static synchronized ServiceBroker getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceBroker();
        }

        return instance;
    }

    /**
     * Merges by msgId: an incoming setting replaces the stored one with the same code, a later
     * duplicate in the list wins, and other codes are kept. A null or empty list returns false and
     * leaves both the map and the file untouched. Otherwise the whole map is written back through
     * saveMethods, and true is returned even if that write fails, since saveMethods only logs
     * errors.
     */
    public boolean updateMethods(ArrayList<CommsMessageSetting> methodData) {
        boolean rv = false;
        if (methodData != null && methodData.size() > 0) {
            for (CommsMessageSetting item : methodData) {
                methodMap.put(item.msgId, item);
            }

            saveMethods();
            rv = true;
        }

        return rv;
    }

    /**
     * A missing file, a read error, invalid JSON or an empty Methods array all leave methodMap
     * null, which triggers the two defaults. The defaults are not written to disk here.
     */
    private void loadMethods() {
        String filePath = PcopUtils.getPcopFilePath(METHODS_FILE_NAME);
        try {
            File methodsFile = new File(filePath);
            if (methodsFile.exists()) {
                String jsonString = FileUtils.readFileToString(methodsFile, "UTF-8");
                if (jsonString != null) {
                    methodMap = deserializeMethods(jsonString);
                }
            }
        }
        catch (Exception e) {
            com.syvetra.pandaavapi.utils.Log.exception(e);
        }

        if (methodMap == null) {
            methodMap = new HashMap<>();
            createDefaultMethods();
        }
    }

    /**
     * Replaces the entire map with two entries, 1018 and 1015, so any settings loaded from the
     * file or merged by updateMethods are dropped from memory. Their server URLs are read from the
     * current config and are null when a key is absent.
     */
    private void createDefaultMethods() {
        SettingsManager settingsManager = new SettingsManager(App.getAppContext());

        CommsMessageSetting item = null;
        item = new CommsMessageSetting();

        item.msgId = MessageType.IntegrationMessageInstall.getCode();
        item.methodName = MessageType.IntegrationMessageInstall.toString();
        // 1018 uses the fixed namespace and action base given below; its payload is encrypted and
        // its reply is expected plain.
        item.urlServer = settingsManager.getConfigString(PreferenceKeys.pcopSafeUrl, null);
        item.urlNamespace = "http://www.vendor.example/AdminIE/Services/Agents/Facade/SecureMessageDispatcher";
        item.urlMethod = "http://www.vendor.example/AdminIE/Services/Agents/Facade/SecureMessageDispatcher/ISecureMessages/";
        item.encryptedUp = true;
        item.compressedUp = false;
        item.encryptedDown = false;
        item.compressedDown = false;

        CommsMessageSetting item2 = new CommsMessageSetting();

        item2.msgId = MessageType.CheckPolicyInstall.getCode();
        item2.methodName = MessageType.CheckPolicyInstall.toString();
        // 1015 takes the other configured URL and the PcopConstants namespace and action base; its
        // reply is expected zipped but not encrypted.
        item2.urlServer = settingsManager.getConfigString(PreferenceKeys.pcopUnsafeUrl, null);
        item2.urlNamespace = PcopConstants.getDispatcherUrl();
        item2.urlMethod = PcopConstants.getMessagesUrl();
        item2.encryptedUp = true;
        item2.compressedUp = false;
        item2.encryptedDown = false;
        item2.compressedDown = true;

        if (methodMap != null) {
            methodMap.clear();
        }
        else {
            methodMap = new HashMap<>();
        }

        // Keys are the message codes, the same values sendRequest uses to look settings up.
        methodMap.put(MessageType.IntegrationMessageInstall.getCode(),item);
        methodMap.put(MessageType.CheckPolicyInstall.getCode(),item2);

    }

    /**
     * Returns Error without any request when methodMap has no setting for the code. With only the
     * defaults loaded, that holds for every type except 1018 and 1015. Any exception while
     * building, sending or decoding is logged and also yields Error.
     */
    private ResultCode sendRequest(Context context, MessageType requestType, String requestPayload, PolicyResult response) {

        ResultCode rv = ResultCode.Error;

        if (methodMap != null) {
            CommsMessageSetting method = methodMap.get(requestType.getCode());
            if (method != null) {
                // The envelope is built in four appends. First comes the header, which falls back
                // to the PcopConstants namespace when the setting has none. Then come the body
                // opening named by methodName, the payload from encodePayload, and the matching
                // closing tags.
                try {

                    // build the SOAP envelope header
                    String sPavSoapMessage = String.format(SOAP_ENVELOPE_TEMPLATE
                            , method.urlNamespace != null ? method.urlNamespace : PcopConstants.getDispatcherUrl()
                            , CommonUtils.getInstallationUuid(App.getAppContext())
                            , PcopUtils.getCustomerGuid()
                            , CommonUtils.getAndroidId(App.getAppContext())
                            , PcopUtils.getCertificate()
                    );

                    // soap msg content
                    sPavSoapMessage += String.format(soapBodyPrefix, method.methodName);

                    // create the body
                    sPavSoapMessage += encodePayload(requestPayload, method.compressedUp, method.encryptedUp);

                    // complete envelope
                    sPavSoapMessage += String.format(soapBodySuffix, method.methodName);

                    // the envelope carries the certificate, so only the method name is logged
                    Log.i(TAG, "SOAP request for " + method.methodName);

                    // A new client is created for each request, and the request is sent and its
                    // result read within this same call through makeRequestSync.
                    HttpClientImpl httpClient = new HttpClientImpl();
                    final HTTPRequestIn httpRequest = new HTTPRequestIn();
                    httpRequest.URL = method.urlServer;
                    // The reply is requested as text because extractResult searches it with a
                    // regex.
                    httpRequest.resultContentType = HTTPRequestIn.ContentType.STRING;
                    // Content-Length below is taken from this UTF-8 byte array rather than from
                    // the string length, so non-ASCII characters are counted by their encoded
                    // size.
                    httpRequest.content = sPavSoapMessage.getBytes("UTF-8");
                    httpRequest.command = HTTPRequestIn.RequestCommand.POST;

                    List<NameValuePair> requestHeaders = new ArrayList<>();
                    requestHeaders.add(new BasicNameValuePair("Content-Type", CONTENT_TYPE_XML));
                    requestHeaders.add(new BasicNameValuePair("Content-Length", String.valueOf(httpRequest.content.length)));
                    // SOAPAction is the quoted action base followed by methodName, for example the
                    // PcopConstants messages URL followed by CheckPolicyInstall for 1015. That
                    // same constant is used when urlMethod is null.
                    requestHeaders.add(new BasicNameValuePair("SOAPAction", "\"" + (method.urlMethod != null ? method.urlMethod : PcopConstants.getMessagesUrl()) + method.methodName + "\""));

                    httpRequest.headers = requestHeaders;

                    Log.i(TAG, "internalCommunication to " + httpRequest.URL);
                    HTTPRequestOut httpResponse = httpClient.makeRequestSync(httpRequest);
                    if (httpResponse != null) {
                        // Only status 200 is decoded; any other status leaves rv at Error.
                        if (httpResponse.HTTPresponse == 200) {

                            if (httpResponse.contentString != null) {
                                Log.i(TAG, "Response string: " + httpResponse.contentString);
                                // parseResponse never returns null, so any 200 reply with a body
                                // yields Ok, including one where no result tag was found and the
                                // list is empty.
                                ArrayList<ResponseItem> returnedItems = parseResponse(httpResponse.contentString, method);
                                if (returnedItems != null) {
                                    rv = ResultCode.Ok;
                                    // The decoded items reach the caller only through this
                                    // PolicyResult; sendMessage reads them back with
                                    // getPolicyItems.
                                    if (response != null) {
                                        response.setPolicyItems(returnedItems);
                                    }
                                }
                            } else {
                                Log.i(TAG, "Null response body");
                            }
                        } else {
                            Log.i(TAG, "Server error response " + httpResponse.HTTPresponse + "");
                        }

                    } else {
                        Log.i(TAG, "Request response is null");
                    }

                } catch (Exception ex) {
                    Log.exception(ex);
                }
            }
        }

        return rv;
    }

    /**
     * The steps run in a fixed order: UTF-8 bytes, an optional zip into a single entry named
     * content, optional AES through Crypto with PcopConstants.getEncryptedPayload(), then Base64.
     * The text marker is prepended after encryption, so it ends up inside the Base64 output. For
     * example, with compress false and encrypt true (both defaults): payload bytes become
     * ciphertext C, then marker plus C, then the Base64 of marker plus C. Any exception makes the
     * result null.
     */
    private String encodePayload(String message, boolean compress, boolean encrypt) {

        String rv = null;

        try {
            byte[] messageBuffer = message.getBytes("UTF-8");

            // zip if it is the case
            if (compress) {
                ByteArrayInputStream entryStream = new ByteArrayInputStream(messageBuffer);
                messageBuffer = ZipUtils.zipStreamEntry(entryStream, "content");
                entryStream.close();
            }

            // encrypt if it is the case
            if (encrypt) {
                messageBuffer = Crypto.encryptAESToByteArray(messageBuffer, PcopConstants.getEncryptedPayload());
                byte[] bufferAux = "**AES256**".getBytes();
                // The buffer is sized as marker length plus ciphertext length, and the two copies
                // place the marker first.
                byte[] encryptedMessage = new byte[messageBuffer.length + bufferAux.length];
                System.arraycopy(bufferAux, 0, encryptedMessage, 0, bufferAux.length);
                System.arraycopy(messageBuffer, 0, encryptedMessage, bufferAux.length, messageBuffer.length);
                messageBuffer = encryptedMessage;
            }

            // encode64
            rv = Crypto.encodeBase64(messageBuffer);
        }
        catch (Exception ex) {
            Log.exception(ex);
        }

        return rv;
    }

    /**
     * Reverses encodePayload's order: extract the text, Base64-decode, decrypt if encryptedDown,
     * then unzip if compressedDown. It always returns a list. The list is empty when no result
     * text was found, or when decoding or decryption gave null.
     */
    private ArrayList<ResponseItem> parseResponse(String response, CommsMessageSetting sendingMethod) {
        ArrayList<ResponseItem> rv = new ArrayList<>();

        String encodedResponse = extractResult(response, sendingMethod);

        if (encodedResponse != null && encodedResponse.length() > 0) {
            byte[] encodedBuffer = Crypto.decodeBase64(encodedResponse);
            if (encodedBuffer != null) {
                if (sendingMethod.encryptedDown) {
                    encodedBuffer = Crypto.decryptAESToByteArray(encodedBuffer, PcopConstants.getEncryptedPayload());
                }

                if (encodedBuffer != null) {

                    if (sendingMethod.compressedDown) {

                        // Each zip entry is read fully in 1024-byte chunks into its own item, so a
                        // multi-file reply becomes several items in archive order. An error part
                        // way through keeps the entries already added, and the stream is closed in
                        // finally.
                        ByteArrayInputStream entryStream = new ByteArrayInputStream(encodedBuffer);
                        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(entryStream));
                        try {
                            ZipEntry ze = zis.getNextEntry();
                            while (ze != null) {
                                ByteArrayOutputStream entryBuffer = new ByteArrayOutputStream();
                                byte[] readed = new byte[1024];
                                int len = 0;
                                while ((len = zis.read(readed)) != -1) {
                                    entryBuffer.write(readed, 0, len);
                                }

                                ResponseItem responseItem = new ResponseItem();
                                responseItem.content = entryBuffer.toByteArray();
                                responseItem.fileName = ze.getName();

                                rv.add(responseItem);

                                Log.i(TAG, "zip element filename " + responseItem.fileName );
                                if (responseItem.content != null) {
                                    Log.i(TAG, "zip element size " + responseItem.content.length);
                                }

                                ze = zis.getNextEntry();
                            }
                        }
                        catch(Exception ex){
                            Log.exception(ex);
                        }
                        finally {
                            try {
                                zis.close();
                            }
                            catch(IOException ex) {
                                Log.exception(ex);
                            }
                        }
                    }
                    else {
                        // A reply that is not zipped carries the decoded bytes directly and has no
                        // file name.
                        ResponseItem responseItem = new ResponseItem();
                        responseItem.content = encodedBuffer;
                        responseItem.fileName = null;

                        rv.add(responseItem);
                    }
                }
            }
        }

        return rv;
    }

    /**
     * Returns the text of the first element named methodName plus Result, for example
     * CheckPolicyInstallResult for 1015, or an empty string when none matches. The dot in the
     * pattern does not match line breaks, so a result that spans lines is not found. When
     * encryptedDown is set, the marker must begin the text and is removed as plain text before
     * Base64 decoding, unlike the upload side where it sits inside the Base64. Without the marker
     * the result is null, which parseResponse treats as an empty reply.
     */
    private String extractResult(String payload, CommsMessageSetting sendingMethod) {
        String rv = "";

        Pattern p = Pattern.compile("<" + sendingMethod.methodName + "Result>(.*?)</" + sendingMethod.methodName + "Result>");
        Log.i(TAG, "pattern: " + p);
        Matcher m = p.matcher(payload);
        if (m.find()) {
            rv = m.group(1);

            if (rv != null && sendingMethod.encryptedDown) {
                if (rv.startsWith("**AES256**")) {
                    rv = rv.replace("**AES256**", "");
                }
                else {
                    rv = null;
                    com.syvetra.pandaavapi.utils.Log.e(TAG, "Error. Response is encrypted but has no encryption header");;
                }
            }
        }

        return rv;
    }

    // Install message using 1018 webservice
   public boolean sendInstallIntegration(boolean first, IntegrationItemSource message) {
       // The defaults take the URLs of the integration file imported last, not those found when
       // this singleton was made (a report or status sent before integrating makes it early).
       createDefaultMethods();
       return sendMessage(first, message, MessageType.IntegrationMessageInstall);
   }

    // Discover check policy using 1000 webservice (1015 on install)
    public boolean sendCheckPolicy(boolean first, IntegrationItemSource message) {
        // When first is true this selects the install code 1015, which has a built-in default.
        // Otherwise it selects 1000, which works only once the file or updateMethods has supplied
        // a setting for it.
        return sendMessage(first, message, first? MessageType.CheckPolicyInstall: MessageType.CheckPolicy);
    }

    // check policy notification status using 1019 webservice
    public boolean sendCheckPolicyNotification(IntegrationItemSource message) {
        return sendMessage(false, message, MessageType.CheckPolicyNotification);
    }

    // validate user message using 1004 webservice (1017 on install)
    public boolean sendValidateUser(boolean first, IntegrationItemSource message) {
        return sendMessage(first, message, first? MessageType.ValidateUserInstall: MessageType.ValidateUser);
    }

    // Send Status State info using 1002 webservice (1016 on install)
    public boolean sendStateInfo(boolean first, IntegrationItemSource message) {
        return sendMessage(first, message, first? MessageType.StateInfoInstall: MessageType.SendStateInfo);
    }

    // Send event info using 1010 webservice
    public boolean sendEventInfo(IntegrationItemSource message) {
        return sendMessage(false, message, MessageType.SendEventInfo);
    }

    // Send status report message using 1006 webservice
    public boolean sendReportInfo(IntegrationItemSource message) {
        return sendMessage(false, message, MessageType.SendReportInfo);
    }

    /**
     * The source's description becomes the request body, and a null description returns false
     * without sending anything. After a successful send, the result comes from acceptItems, so the
     * source decides whether the returned items count as success.
     */
    public boolean sendMessage(boolean first, IntegrationItemSource message, MessageType type) {
        boolean rv = false;
        ResultCode errorCode = ResultCode.Error;

        String msgBody = message.getDescription();
        if (msgBody != null) {
            PolicyResult response = new PolicyResult();
            if (sendRequest(App.getAppContext(), type, msgBody, response) == ResultCode.Ok && response != null) {
                rv = message.acceptItems(response.getPolicyItems());
            }
        }

        return rv;
    }

    /**
     * Returns null when the JSON cannot be parsed, lacks a Methods array, or has an empty array,
     * which makes loadMethods use the defaults. Entries that deserializeMethod rejects are
     * skipped, and a later entry with the same MsgId replaces an earlier one.
     */
    private HashMap<String, CommsMessageSetting> deserializeMethods(String jsonString) {
        HashMap<String, CommsMessageSetting> data = null;

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject == null ) {
                return null;
            }

            JSONArray jsonArray = jsonObject.getJSONArray(JSON_METHODS);
            int totalItems = jsonArray.length();
            if (totalItems > 0) {
                data = new HashMap<>();

                for (int i = 0; i < totalItems; i++) {
                    JSONObject jsonMethos = jsonArray.getJSONObject(i);
                    CommsMessageSetting item = deserializeMethod(jsonMethos);
                    if (item != null) {
                        data.put(item.msgId, item);
                    }
                }
            }

        } catch (Exception ex) {
            // items read before the failure are kept
            Log.exception(ex);
        }

        return data;
    }

    /**
     * Writes the whole map as one Methods array and replaces the file. Nothing is written when the
     * map is empty, so the previous file stays. If the directory cannot be ensured, the write is
     * skipped without a log line; write errors are only logged.
     */
    private void saveMethods() {
        Log.i(TAG, "Write method data file");

        boolean bOk = false;

        if (methodMap != null) {
            JSONObject json = new JSONObject();
            if (methodMap.size() > 0) {
                JSONArray jsonTiles = new JSONArray();
                try {
                    Iterator it = methodMap.keySet().iterator();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        CommsMessageSetting item = methodMap.get(key);
                        JSONObject jsonItem = serializeMethod(item);
                        jsonTiles.put(jsonItem);
                    }
                    json.put(JSON_METHODS, jsonTiles);
                    bOk = true;
                } catch (JSONException e) {
                    bOk = false;
                    Log.i(TAG, "Exception creating json file " + e);
                    Log.exception(e);
                }
            }

            if (bOk) {
                Log.i(TAG, "Write method data json " + json);
                try {
                    if (CommonUtils.ensureDirectoryExists(PcopUtils.getPcopDirectory(), true)) {
                        FileUtils.write(new File(PcopUtils.getPcopFilePath(METHODS_FILE_NAME)), json.toString());
                    }

                } catch (Exception e) {
                    Log.e(TAG, "File write failed: " + e.toString());
                }
            }
        }
    }

    /**
     * JSONObject.put with a null value stores no key, so null namespace or action URLs are simply
     * absent, and deserializeMethod accepts that through has(). A null urlServer or methodName is
     * absent too, and deserializeMethod then rejects the entry because it reads those keys with
     * getString.
     */
    private JSONObject serializeMethod(CommsMessageSetting method) {
        JSONObject jsonMethod = new JSONObject();
        boolean bOk = true;
        try {
            jsonMethod.put (JSON_MSG_ID, method.msgId);
            jsonMethod.put (JSON_METHOD_NAME, method.methodName);
            jsonMethod.put (JSON_URL_SERVER, method.urlServer);
            jsonMethod.put (JSON_URL_NAMESPACE, method.urlNamespace);
            jsonMethod.put (JSON_URL_METHOD, method.urlMethod);
            jsonMethod.put (JSON_ENCRYPTED_UP, method.encryptedUp);
            jsonMethod.put (JSON_ENCRYPTED_DOWN, method.encryptedDown);
            jsonMethod.put (JSON_COMPRESSED_UP, method.compressedUp);
            jsonMethod.put (JSON_COMPRESSED_DOWN, method.compressedDown);

            bOk = true;

        } catch (JSONException e) {
            com.syvetra.pandaavapi.utils.Log.exception(e);
            bOk = false;
        }

        return bOk? jsonMethod : null;
    }

    /**
     * MsgId, MethodName, UrlServer and all four flags are required: a missing one throws
     * JSONException and the entry becomes null. The two URL keys are optional and stay null when
     * absent, in which case sendRequest uses the PcopConstants values.
     */
    private CommsMessageSetting deserializeMethod(JSONObject json) {
        CommsMessageSetting method = null;
        boolean bOK = true;

        if (json != null) {
            try {
                method = new CommsMessageSetting();

                Log.d(TAG, "deserializeMethodData: " + json);

                method.msgId = json.getString(JSON_MSG_ID);
                method.methodName = json.getString(JSON_METHOD_NAME);
                method.urlServer = json.getString(JSON_URL_SERVER);
                if (json.has(JSON_URL_NAMESPACE)) {
                    method.urlNamespace = json.getString(JSON_URL_NAMESPACE);
                }
                if (json.has(JSON_URL_METHOD)) {
                    method.urlMethod = json.getString(JSON_URL_METHOD);
                }
                method.encryptedUp = json.getBoolean(JSON_ENCRYPTED_UP);
                method.encryptedDown= json.getBoolean(JSON_ENCRYPTED_DOWN);
                method.compressedUp = json.getBoolean(JSON_COMPRESSED_UP);
                method.compressedDown = json.getBoolean(JSON_COMPRESSED_DOWN);

                bOK = true;

            } catch (JSONException e) {
                com.syvetra.pandaavapi.utils.Log.exception(e);
                bOK = false;
            }

            method = bOK ? method : null;
        }
        return method;
    }
}
