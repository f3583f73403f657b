/*
 * Imports integration settings (customer GUID, container name, safe and unsafe URLs, certificate)
 * from either a downloaded URL or a content URI, and stores them in SettingsManager under the pcop
 * preference keys. handleLink and handleUri save the caller's callback in the shared listener
 * field and start a background task. The URL task downloads the body with a synchronous GET,
 * Base64-decodes and decrypts it when it carries the marker prefix, then parses it. The file task
 * reads the URI's text and parses it. Both tasks report through notifyListener from onPostExecute,
 * while isAllowed and resolveLink vet and rewrite incoming links.
 */
package com.syvetra.pcop;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.syvetra.corporatecommons.LinkHandler;
import com.syvetra.http.HttpClientImpl;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.httpclient.HTTPRequestIn;
import com.syvetra.pandaavapi.httpclient.HTTPRequestOut;
import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.BackgroundTask;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

public class IntegrationFileManager implements LinkHandler {

    private final static String LOG_TAG = "PcopIntegrationFileManager";

    private final static String KEY_CUSTOMER_GUID = "CustomerGUID";
    private final static String KEY_CONTAINER_NAME = "ContainerName";
    private final static String KEY_SAFE_URL = "SafeURL";
    private final static String KEY_UNSAFE_URL = "UnsafeURL";
    private final static String KEY_CERTIFICATE = "Certificate";

    /**
     * Callback from the most recent handleLink or handleUri call, shared by both task types, so a
     * task that finishes later reports to whichever callback was stored last. While it is null,
     * notifyListener only logs.
     */
    private IntegrationFileCallback listener = null;

    /**
     * Loads the integration data from a json file
     * content and store content in settings
     *
     * @param content
     * @return
     */
    private boolean parseAndStoreIntegrationJson(String content) {

        // Stays false for null content or any JSON error. All five getString calls run before any
        // setting is written, so a body missing one key makes getString throw and leaves the
        // stored values untouched rather than half-updated.
        boolean result = false;

        if (content != null) {
            try {
                JSONObject jsonObj = new JSONObject(content);

                if (jsonObj != null) {
                    String customerGuid = jsonObj.getString(KEY_CUSTOMER_GUID);
                    String containerName = jsonObj.getString(KEY_CONTAINER_NAME);
                    String safeUrl = jsonObj.getString(KEY_SAFE_URL);
                    String unsafeUrl = jsonObj.getString(KEY_UNSAFE_URL);
                    String certificate = jsonObj.getString(KEY_CERTIFICATE);

                    Log.i(LOG_TAG, "integration json " + jsonObj);

                    SettingsManager settings = new SettingsManager(App.getAppContext());

                    // Each value overwrites the previous one for its key, and clearIntegrationData
                    // removes exactly these five keys.
                    settings.setConfigString(PreferenceKeys.pcopCustomerGuid, customerGuid);

                    settings.setConfigString(PreferenceKeys.pcopContainerName, containerName);

                    settings.setConfigString(PreferenceKeys.pcopSafeUrl, safeUrl);

                    settings.setConfigString(PreferenceKeys.pcopUnsafeUrl, unsafeUrl);

                    settings.setConfigString(PreferenceKeys.pcopCertificate, certificate);

                    Log.d(LOG_TAG, "storeIntegrationData: Content read and saved successfully");

                    result = true;

                } else {
                    Log.e(LOG_TAG, "integration json is null!!");
                }

            } catch (JSONException ex) {
                Log.e(LOG_TAG, "storeIntegrationData: Exception while parsing the json content!!");
                Log.exception(ex);
            }


        }

        return result;
    }

    /**
     * Clears all integration data from the settings
     */
    public void clearIntegrationData() {
        Log.d(LOG_TAG, "storeIntegrationData: Removing integration data from prefs store");


        SettingsManager settings = new SettingsManager(App.getAppContext());

        // These are the same five keys written by parseAndStoreIntegrationJson, so a newly stored
        // field needs its removal added here too.
        settings.removeItem(PreferenceKeys.pcopCustomerGuid);
        settings.removeItem(PreferenceKeys.pcopContainerName);
        settings.removeItem(PreferenceKeys.pcopSafeUrl);
        settings.removeItem(PreferenceKeys.pcopUnsafeUrl);
        settings.removeItem(PreferenceKeys.pcopCertificate);
    }

    /**
     * Trigger the async load of integration data from an url
     *
     * @param link
     * @param callback
     */
    @Override
    public boolean handleLink(String link, IntegrationFileCallback callback) {

        // Returns true as soon as the task is started, and the real outcome arrives later through
        // the callback. The callback is stored before execute so that onPostExecute, which runs on
        // the main thread, finds it.
        listener = callback;

        Log.d(LOG_TAG, "importDataFromUrlAsync: Importing data from " + link);

        ImportDataUrlTask importDataUrlTask = new ImportDataUrlTask(App.getAppContext());
        // The download runs in doInBackground, off the main thread, because
        // downloadIntegrationFile blocks on a synchronous request.
        importDataUrlTask.execute(link);

        return true;
    }

    /**
     * Checks if a custom uri is valid
     *
     * @param link
     * @return
     */
    @Override
    public boolean isAllowed(String link) {

        boolean allowed = false;

        try {
            Uri tmpUri = Uri.parse(link);

            String scheme = tmpUri.getScheme();
            if(scheme != null) {
                Log.d(LOG_TAG, "isValidCustomUri: The uri scheme: " + scheme);

                //Checks if the scheme is panda://
                if ("panda".compareTo(tmpUri.getScheme()) == 0) {
                    allowed = true;

                }
            }
            else{
                Log.e(LOG_TAG, "isValidCustomUri: The uri provided doesn't have any scheme!");
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "isValidCustomUri: Exception while verifying an uri!");
            Log.exception(ex);
        }

        return allowed;
    }

    /**
     * Decode the provided url
     *
     * @param url
     * @return
     */
    @Override
    public String resolveLink(String url) {

        // Stays null for any scheme other than panda or https, and when the panda payload fails to
        // decode.
        String decodedContent = null;

        Uri myUri = Uri.parse(url);
        String scheme = myUri.getScheme();

        if(scheme.equals("panda")) {
            String contentUrl = url.substring("panda://".length());

            Log.d(LOG_TAG, "importData: reading content url: " + contentUrl);

            try {
                decodedContent = URLDecoder.decode(contentUrl, "utf-8");
            } catch (Exception ex) {
                Log.exception(ex);
            }
        }
        else if (scheme.equals("https")){

            if(!url.contains("&AUTORUN=1")){
                //Adds a query string flag
                decodedContent = url + (myUri.getQuery() == null ? "?" : "&") + "AUTORUN=1";
            }
            else{
                //The autorun param was sent
                decodedContent = url;
            }

        }
        else{
            Log.e(LOG_TAG, "importData: Error importing. Unknown schema " + scheme);
        }

        return decodedContent;
    }

    @Override
    public EnumSet<LinkType> getSupportedTypes() {
        return EnumSet.of(LinkHandler.LinkType.INTENT_PARAM, LinkHandler.LinkType.ANDROID_FOR_WORK);
    }


    /**
     * Encapsulate downloadIntegrationFile method into a task
     */
    private class ImportDataUrlTask extends AsyncTask<String, Void, IntegrationFileCallback.IntegrationFileStatus> {

        public ImportDataUrlTask(Context context) {
            super();
        }

        @Override
        protected IntegrationFileCallback.IntegrationFileStatus doInBackground(String... params) {
            // The initial OK is overwritten by downloadIntegrationFile's status, and params[0] is
            // the link passed to execute.
            IntegrationFileCallback.IntegrationFileStatus result = IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_OK;

            result = downloadIntegrationFile(params[0]);

            return result;
        }

        @Override
        protected void onPostExecute(IntegrationFileCallback.IntegrationFileStatus result) {
            Log.d(LOG_TAG, "onPostExecute: ImportDataUrlTask OnPostExec Result:" + result.toString());

            // Success is derived from the status, so only INTEGRATIONFILEMAN_OK reports true. The
            // status is passed along either way so the callback can tell a server error from a bad
            // file.
            notifyListener(result == IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_OK,result);
        }
    }

    /**
     * Downloads the integration file and stores the integration data
     *
     * @param url
     */
    private IntegrationFileCallback.IntegrationFileStatus downloadIntegrationFile(final String url) {

        // Maps the outcome to one of three statuses. OK means a 200 response with a non-empty body
        // that parsed and was stored. ERROR_READING_FILE means such a body did not parse.
        // SERVER_ERROR covers a null response, any other code or an empty body. Each failure also
        // sends an Error_Logs analytics event.
        IntegrationFileCallback.IntegrationFileStatus res = IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_OK;

        HTTPRequestIn reqIn = new HTTPRequestIn();
        reqIn.command = HTTPRequestIn.RequestCommand.GET;
        reqIn.URL = url;
        // The URL doubles as the caller context that identifies this request.
        reqIn.callerContext = url;//Request id
        reqIn.resultContentType = HTTPRequestIn.ContentType.STRING;

        // Blocks until the request completes, which is why this method is called only from
        // ImportDataUrlTask.doInBackground.
        HTTPRequestOut out = new HttpClientImpl().makeRequestSync(reqIn);

        if (out != null) {

            if ((out.HTTPresponse == 200) && (out.contentString != null) && (out.contentString.length() > 0)) {

                Log.d(LOG_TAG, "importDataFromUrl: File downloaded. Content: " + out.contentString);
                String jsonContent = out.contentString;

                // Bodies are checked for the encrypted form first; a body that fails the check is
                // parsed as received.
                if(isContentEncrypted(out.contentString)){
                    //Remove Base64 encoding and decrypt string
                    jsonContent = decryptContent(out.contentString);
                    Log.d(LOG_TAG, "importDataFromUrl: Content was encrypted. Decrypted file: " + out.contentString);
                }

                boolean result = parseAndStoreIntegrationJson(jsonContent);

                if(result == false){
                    Log.d(LOG_TAG, "importDataFromUrl: Error processing the file. Sending diagnosis hit to analytics with the file content");
                    // The raw body as received and the URL go to analytics as two separate events.
                    Analytics.sendEvent("Error_Logs", IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_ERROR_READING_FILE.toString(), out.contentString);
                    Analytics.sendEvent("Error_Logs", IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_ERROR_READING_FILE.toString()+"_URL", url);
                    res = IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_ERROR_READING_FILE;
                }
                else{
                    res = IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_OK;
                }
            } else {
                Log.e(LOG_TAG, "importDataFromUrl: Error downloading file. Returning to caller!");
                // The label joins code and body: a 404 with body "Not found" sends "404_Not
                // found", an empty 200 sends "200_", and a null body sends "<code>_null".
                Analytics.sendEvent("Error_Logs", IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_ERROR_SERVER_ERROR.name(), ""+out.HTTPresponse+"_"+(out.contentString != null?out.contentString:"null"));
                res = IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_ERROR_SERVER_ERROR;
            }

        } else {
            Log.e(LOG_TAG, "importDataFromUrl: Result is null probably because there's no connectivity");
            Analytics.sendEvent("Error_Logs", IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_ERROR_SERVER_ERROR.name(), "possible connectivity error");
            res = IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_ERROR_SERVER_ERROR;
        }

        return res;
    }


    /**
     * Encapsulate importFromFile method into a task
     */
    private class ImportDataFileTask extends BackgroundTask<Uri, Integer, Boolean> {

        public ImportDataFileTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            Boolean result = false;
            result = importFromFile(params[0]);

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d(LOG_TAG, "onPostExecute: ImportDataFileTask OnPostExec Result:" + result);
            // importFromFile returns only a boolean, so every failure is reported as
            // ERROR_READING_FILE, whether it was a missing file, an I/O error or unparsable JSON.
            notifyListener(result, result ? IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_OK : IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_ERROR_READING_FILE);
        }
    }

    /**
     * Notify the caller about the state of the download
     *
     * @param result True if the operation was OK False in other case
     */
    private boolean notifyListener(boolean result, IntegrationFileCallback.IntegrationFileStatus errorcode) {
        // Called from both tasks' onPostExecute. Without a stored callback the result is only
        // logged.
        if (listener != null) {
            Log.d(LOG_TAG, "onIntegrationFileProcessed: File processing finished with result: " + result + ". Error code: " + errorcode.toString());

            listener.onFileResult(result, errorcode);
        } else {
            Log.e(LOG_TAG, "notifyResponseReceived: No listener");
        }
        return false;
    }

    /**
     * Trigger the load of integration data from a custom uri
     *
     * @param uri
     * @param callback
     */
    @Override
    public boolean handleUri(Uri uri, IntegrationFileCallback callback) {

        // Same pattern as handleLink: store the callback, start the task, and return true before
        // any work is done.
        listener = callback;

        Log.d(LOG_TAG, "importDataFromFileAsync: Importing data from " + uri.toString());

        ImportDataFileTask importDataFileTask = new ImportDataFileTask(App.getAppContext());
        importDataFileTask.execute(uri);

        return true;
    }

    /**
     * Imports the integration data from a file
     *
     * @param file
     */
    private boolean importFromFile(Uri file) {

        // Stays false when the resolver yields no stream, the file is missing, reading fails, or
        // the text is not valid integration JSON.
        boolean result = false;

        try {
            Log.d(LOG_TAG, "importDataFromFile: reading content from file " + file.toString());

            // Opened through the ContentResolver so the URI can be a content or file URI.
            InputStream inputStream = App.getAppContext().getContentResolver().openInputStream(file);

            if (inputStream != null) {

                StringBuffer strContent = new StringBuffer("");

                String receiveString = "";

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                try {
                    if (inputStream != null) {

                        while ((receiveString = bufferedReader.readLine()) != null) {
                            // readLine strips line endings, so each line is re-terminated with a
                            // newline; this is only whitespace to the JSON parser.
                            strContent.append(receiveString + "\n");
                        }
                    }
                } finally {
                    // Closing in finally releases the stream even when readLine throws; that
                    // IOException then reaches the outer catch and the result stays false.
                    inputStream.close();
                }

                Log.d(LOG_TAG, "importDataFromFile: processing: " + strContent.toString());

                result = parseAndStoreIntegrationJson(strContent.toString());

                if(result == false){
                    Log.d(LOG_TAG, "importDataFromFile: Error importing pcop info from file");
                    // Only the content length is reported here, whereas the URL path sends the
                    // body itself.
                    Analytics.sendEvent("Error_Logs", "Importing_pcop_info_from_file", String.valueOf(strContent.length()));
                }

            }
        } catch (FileNotFoundException ex) {
            Log.e(LOG_TAG, "importDataFromFile: No file found!!");
            Log.exception(ex);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "importDataFromFile: exception while processing the file!");
            Log.exception(ex);
        }

        return result;
    }

    /**
     * Checks if the content is encrypted
     *
     * @param content
     * @return
     */
    private boolean isContentEncrypted(String content){
        // Decodes the body as Base64 and compares its first 10 bytes with the bytes of
        // "**AES256**". Decoded data shorter than 10 bytes is zero-padded by copyOfRange and so
        // never matches. Any exception from decoding is logged and counts as not encrypted.
        boolean encrypted = false;

        try{
            byte [] contentData = Crypto.decodeBase64(content);
            byte [] preffixData = Arrays.copyOfRange(contentData, 0, "**AES256**".length());
            encrypted = Arrays.equals(preffixData, "**AES256**".getBytes());
        }
        catch(Exception ex){
            Log.e(LOG_TAG, "isFileContentEncrypted: exception while checking whether the file is encrypted");
            Log.exception(ex);
        }

        Log.d(LOG_TAG, "isFileContentEncrypted: encrypted = " + encrypted);

        return encrypted;
    }

    /**
     * Decrypt the content
     *
     * @param content
     * @return
     */
    private String decryptContent(String content){

        byte [] decodedPayload = Crypto.decodeBase64(content);
        // Drops the 10-byte marker and decrypts the rest with the value from
        // PcopConstants.getEncryptedPayload(), returning the resulting text as the JSON to parse.
        // Data shorter than the marker makes copyOfRange throw, so isContentEncrypted must have
        // returned true first.
        byte [] strippedData = Arrays.copyOfRange(decodedPayload, "**AES256**".length(), decodedPayload.length);

        return Crypto.decryptAES(strippedData, PcopConstants.getEncryptedPayload());
    }
}
