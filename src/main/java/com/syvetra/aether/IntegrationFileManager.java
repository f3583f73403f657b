/*
 * Imports integration settings either from a link, whose body is downloaded and decrypted, or from
 * a content URI, whose text is read as is. Both paths end in importAetherConfig, which parses the
 * JSON into IntegrationConfig, pushes the communications defaults to CommsManager and stores the
 * site credentials in settings. handleLink and handleUri store the caller's listener, start a
 * background task and return at once. Each task's onPostExecute turns its outcome into a boolean
 * and a status and passes both to notifyResult, which calls that listener.
 */
package com.syvetra.aether;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.syvetra.corporatecommons.LinkHandler;
import com.syvetra.http.HttpClientImpl;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.httpclient.HTTPRequestIn;
import com.syvetra.pandaavapi.httpclient.HTTPRequestOut;
import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.IntegrationFileCallback;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.BackgroundTask;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class IntegrationFileManager implements LinkHandler {
    private static final String LOG_TAG = "AetherIntegrationFileManager";

    /**
     * Set by handleLink and handleUri and read when a task finishes; a second import started
     * before the first ends replaces it, so both results go to the newer listener.
     */
    private IntegrationFileCallback listener = null;

    /**
     * Marks where the wrapped target URL starts in a link; the HTTPS form below also requires that
     * the wrapped target itself starts with https.
     */
    private static final String LINK_PREFIX = "/?link=";
    private static final String LINK_PREFIX_HTTPS = "/?link=https";

    /**
     * Returns true only if the text is non-null and non-empty, parses to a non-null
     * IntegrationConfig and every store below completes without throwing. JSON keys that are
     * missing leave their fields null, and those nulls are passed on unchanged.
     */
    private static boolean importAetherConfig(String deobfuscatedJson) {
        boolean result = false;

        if (deobfuscatedJson != null) {
            try {
                if (deobfuscatedJson.length() > 0) {
                    IntegrationConfig newConfig = new Gson().fromJson(deobfuscatedJson, IntegrationConfig.class);
                    if(newConfig != null) {
                        SettingsManager sManager = new SettingsManager(App.getAppContext());

                        // Three type-1 ContentValue entries carry scheme, hostname and path prefix
                        // under the Communications.Defaults names that CommsManager receives.
                        ArrayList<com.syvetra.aether.licensing.ContentValue> moduleSettings = new ArrayList<com.syvetra.aether.licensing.ContentValue>();
                        com.syvetra.aether.licensing.ContentValue comsScheme = new com.syvetra.aether.licensing.ContentValue();
                        comsScheme.type = 1;
                        comsScheme.name = "Communications.Defaults.Scheme";
                        comsScheme.value = newConfig.scheme;
                        moduleSettings.add(comsScheme);

                        com.syvetra.aether.licensing.ContentValue comsHostname = new com.syvetra.aether.licensing.ContentValue();
                        comsHostname.type = 1;
                        comsHostname.name = "Communications.Defaults.Hostname";
                        comsHostname.value = newConfig.communicationsHost;
                        moduleSettings.add(comsHostname);

                        com.syvetra.aether.licensing.ContentValue comsPathPrefixx = new com.syvetra.aether.licensing.ContentValue();
                        comsPathPrefixx.type = 1;
                        comsPathPrefixx.name = "Communications.Defaults.PathPrefix";
                        comsPathPrefixx.value = newConfig.pathPrefix;
                        moduleSettings.add(comsPathPrefixx);

                        // CommsManager is updated before the credentials are stored, so if a later
                        // step throws, the new communications defaults stay in place while the
                        // method returns false.
                        CommsManager.getInstance().updateSettings(moduleSettings);

                        // siteId goes to AetherUtils.setAuthKey instead of settings; the other
                        // three values go to their own preference keys.
                        AetherUtils.setAuthKey(newConfig.siteId);
                        sManager.setConfigString(PreferenceKeys.aetherGroupId, newConfig.groupId);
                        sManager.setConfigString(PreferenceKeys.aetherSiteInitData, newConfig.authorizationId);
                        sManager.setConfigString(PreferenceKeys.aetherSiteInitSec, newConfig.secret);

                        result = true;
                    }
                }
            } catch (Exception ex) {
                // Malformed JSON from Gson and failures in any of the stores end up here and leave
                // the result false.
                Log.exception(ex);
            }
        }


        return result;
    }

    /**
     * Passes the outcome to the current listener if one is set; without one the outcome is only
     * logged.
     */
    private boolean notifyResult(final boolean result, final IntegrationFileCallback.IntegrationFileStatus resultCode) {
        if (listener != null) {
            Log.d(LOG_TAG, "onIntegrationFileProcessed: File processing finished with result: " + result + ". Error code: " + resultCode.toString());
            listener.onFileResult(result, resultCode);
        } else {
            Log.e(LOG_TAG, "notifyResponseReceived: No listener");
        }

        return false;
    }



    @Override
    public EnumSet<LinkType> getSupportedTypes() {
        return EnumSet.of(LinkType.DYNAMIC_LINK, LinkType.ANDROID_FOR_WORK);
    }

    /**
     * True only when the link has the https scheme and contains the "/?link=https" marker, meaning
     * an https link that wraps another https link. Plain https links without the marker, other
     * schemes and unparsable input all give false.
     */
    @Override
    public boolean isAllowed(String link) {

        boolean result = false;
        try {
            Uri uri = Uri.parse(link);
            String scheme = uri.getScheme();
            if (scheme != null) {
                Log.d(LOG_TAG, "isValidCustomUri: The uri scheme: " + scheme);

                if(uri.getScheme().equals("https") && link.contains(LINK_PREFIX_HTTPS)) {
                    result = true;

                }

            } else {
                Log.e(LOG_TAG, "isValidCustomUri: The uri provided doesn't have any scheme!");
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "isValidCustomUri: Exception while verifying an uri!");
            Log.exception(ex);
        }

        Log.i(LOG_TAG, "isValidCustomUri returns " + result + " for uri " + link);
        return result;
    }

    /**
     * A wrapped https link yields its decoded target, a plain https link is returned unchanged,
     * and any other scheme yields null. A decoding failure also leaves null.
     */
    @Override
    public String resolveLink(String link) {
        String result = null;
        Uri uri = Uri.parse(link);
        String scheme =  uri.getScheme();

        if(scheme.equals("https") && link.contains(LINK_PREFIX_HTTPS)) {
            // extract link and decode it
            String urlEnc =  link.substring(link.indexOf(LINK_PREFIX) + LINK_PREFIX.length());
            try {
                result = URLDecoder.decode(urlEnc, "utf-8");
            } catch (Exception err) {
                Log.exception(err);
            }
        } else if(scheme.equals("https")) {
            result = link;

        } else {
            Log.i(LOG_TAG, "Error unknown schema " + scheme);
        }

        return result;

    }

    /**
     * Returns true as soon as the task starts; the real outcome reaches the listener later through
     * notifyResult.
     */
    @Override
    public boolean handleLink(final String urlLink, IntegrationFileCallback listener) {
        this.listener = listener;

        Log.d(LOG_TAG, "importDataFromUrlAsync: Importing data from " + urlLink);
        new UrlImportTask(App.getAppContext()).execute(urlLink);

        return true;
    }


    /**
     * Downloads and imports on a worker thread in doInBackground, then reports on the main thread
     * in onPostExecute.
     */
    private class UrlImportTask extends AsyncTask<String, Void, IntegrationFileCallback.IntegrationFileStatus> {
        public UrlImportTask(Context ctx) {

        }

        /**
         * The initial OK is always overwritten by downloadAndImport; only the first URL in params
         * is used.
         */
        protected IntegrationFileCallback.IntegrationFileStatus fetchFromUrl(String... params) {
            IntegrationFileCallback.IntegrationFileStatus result = IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_OK;

            result = downloadAndImport(params[0]);

            return result;
        }

        @Override
        protected IntegrationFileCallback.IntegrationFileStatus doInBackground(String... params) {
            return fetchFromUrl(params);
        }

        @Override
        protected void onPostExecute(IntegrationFileCallback.IntegrationFileStatus result) {
            notifyResult(result);
        }

        protected void notifyResult(final IntegrationFileCallback.IntegrationFileStatus result) {

            Log.d(LOG_TAG, "onPostExecute: ImportDataUrlTask OnPostExec Result:" + result.toString());
            // Success is true only for INTEGRATIONFILEMAN_OK; every other status is reported as a
            // failure together with its code.
            IntegrationFileManager.this.notifyResult((result == IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_OK)? true : false,
                    result);
        }
    }

    /**
     * Sends a GET that asks for the body as bytes and adds an x-panda-android header with an empty
     * value. No response or any reply other than a non-empty 200 gives SERVER_ERROR. A body that
     * fails to decrypt or import gives ERROR_READING_FILE and two analytics events, and only a
     * full import gives OK.
     */
    private IntegrationFileCallback.IntegrationFileStatus downloadAndImport(final String url) {

        IntegrationFileCallback.IntegrationFileStatus fileStatus;
        boolean importResult = false;
        HTTPRequestIn reuqest = new HTTPRequestIn();

        reuqest.command = HTTPRequestIn.RequestCommand.GET;
        reuqest.URL = url;
        reuqest.callerContext = url;
        reuqest.resultContentType = HTTPRequestIn.ContentType.BYTEARRAY;


        ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
        headers.add(new BasicNameValuePair("x-panda-android", ""));
        reuqest.headers = headers;

        // get here the http result, include the url in the context data
        HTTPRequestOut result = new HttpClientImpl().makeRequestSync(reuqest);
        // A null result means no HTTP response was obtained, so it is reported as a server error,
        // not as a bad file.
        if (result == null) {
            Log.e(LOG_TAG, "importDataFromUrl: Result is null probably because there's no connectivity");
            fileStatus = IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_ERROR_SERVER_ERROR;
        }else {
            // All three checks must hold; a 200 reply with an empty body is still treated as a
            // download failure.
            if ((result.HTTPresponse == 200) && (result.contentByteArray != null) && (result.contentByteArray.length > 0)) {
                // encrypted file!
                String decryptedFile = decryptContent(result.contentByteArray);
                Log.d(LOG_TAG, "importDataFromUrl: Content was encrypted. Decrypted file length: " + (decryptedFile != null ? decryptedFile.length() : 0));
                // If decryption produced null, importAetherConfig returns false and the file is
                // reported as unreadable.
                importResult = importAetherConfig(decryptedFile);
                if (!importResult) {
                    Log.d(LOG_TAG, "importDataFromUrl: Error processing the file. Sending diagnosis hit to analytics with the file content");
                    // The first event carries the response's string content and the second, tagged
                    // with an _URL suffix, carries the URL that was requested.
                    Analytics.sendEvent( "Error_Logs", IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_ERROR_READING_FILE.toString(), result.contentString);
                    Analytics.sendEvent( "Error_Logs", IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_ERROR_READING_FILE.toString() + "_URL", url);
                }
                fileStatus = importResult ? IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_OK : IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_ERROR_READING_FILE;
            } else {
                Log.e(LOG_TAG, "importDataFromUrl: Error downloading file. Returning to caller!");
                fileStatus = IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_ERROR_SERVER_ERROR;
            }
        }


        return fileStatus;
    }

    /**
     * Base64-decodes the text and compares the first ten bytes with the ASCII marker "**AES256**".
     * copyOfRange pads a shorter result with zeros, so short content gives false. Invalid Base64
     * throws, is logged and also gives false.
     */
    private boolean isFileContentEncrypted(final String fileContent) {
        boolean result = false;

        try {
            byte[] decodedBytes = Crypto.decodeBase64(fileContent);
            byte[] header = Arrays.copyOfRange(decodedBytes, 0, "**AES256**".length());
            result = Arrays.equals(header, "**AES256**".getBytes());
        }catch (Exception ex) {
            Log.e(LOG_TAG, "isFileContentEncrypted: exception while checking whether the file is encrypted");
            Log.exception(ex);
        }

        Log.d(LOG_TAG, "isFileContentEncrypted: encrypted = " + result);

        return result;
    }

    /**
     * Calls Crypto.decryptAESwithSalt with getStatusUrl as a char array, getEventUrl as bytes and
     * two fixed numbers, then reads the output as UTF-8. Files must have been encrypted with the
     * same inputs, so changing either AetherUtils value breaks decryption. A null from decryption
     * or a failed conversion returns null.
     */
    private String decryptContent(final byte[] content) {
        String decryptedFile = null;

        byte[] obfuscatedFile = Crypto.decryptAESwithSalt(content, AetherUtils.getStatusUrl().toCharArray(), AetherUtils.getEventUrl().getBytes(), 1000, 384);
        if (obfuscatedFile != null) {
            try {
                decryptedFile = new String(obfuscatedFile, "UTF-8");
            } catch (Exception ex) {
                Log.exception(ex);
            }
        }

        return decryptedFile;
    }


    /**
     * Works like handleLink but reads a local content URI; it returns true at once and reports
     * through the listener later.
     */
    @Override
    public boolean handleUri(Uri fileUri, IntegrationFileCallback listener) {
        this.listener = listener;

        Log.d(LOG_TAG, "importDataFromFileAsync: Importing data from " + fileUri.toString());
        new FileImportTask(App.getAppContext()).execute(fileUri);

        return true;
    }

    /**
     * Reads the stream line by line and appends "\n" after each line, so CRLF endings become LF
     * and the text always ends with a newline. A null stream returns false without an analytics
     * event. A missing file or read error is logged and also returns false.
     */
    private boolean importFileContents(final Uri fileUri) {

        boolean importResult = false;
        // open uri and read the file contents here
        try {
            Log.d(LOG_TAG, "importDataFromFile: reading content from file " + fileUri.toString());

            InputStream inputStream = App.getAppContext().getContentResolver().openInputStream(fileUri);
            if ( inputStream != null ) {

                StringBuffer configLines = new StringBuffer();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String currentLine = null;

                try {
                    if (inputStream != null) {

                        while ((currentLine = reader.readLine()) != null) {
                            configLines.append(currentLine + "\n");
                        }
                    }
                } finally {
                    // Closing in finally releases the stream even when readLine throws; that
                    // IOException then reaches the outer catch and the import is skipped.
                    inputStream.close();
                }

                Log.d(LOG_TAG, "importDataFromFile: processing " + configLines.length() + " characters");
                importResult = importAetherConfig(configLines.toString());

                if (!importResult) {
                    Log.d(LOG_TAG, "importDataFromFile: Error importing aether info from file");
                    // Only the character count is sent to analytics, not the file content.
                    Analytics.sendEvent( "Error_Logs", "Importing_aether_info_from_file", String.valueOf(configLines.length()));
                }
            }
        } catch (FileNotFoundException fileNotFoundEx) {
            Log.e(LOG_TAG, "importDataFromFile: No file found!!");
            Log.exception(fileNotFoundEx);
        } catch (IOException readEx) {
            Log.e(LOG_TAG, "importDataFromFile: exception while processing the file!");
            Log.exception(readEx);
        }


        return importResult;
    }

    /**
     * Runs importFileContents in the background and maps its boolean onto OK or
     * ERROR_READING_FILE, so every failure on this path, including a missing file, reports as a
     * reading error.
     */
    private class FileImportTask extends BackgroundTask<Uri, Integer, Boolean> {
        public FileImportTask(Context ctx) {
            super(ctx);
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            Boolean result = false;

            result = importFileContents(params[0]);

            return result;
        }


        @Override
        protected void onPostExecute(Boolean result) {

            Log.d(LOG_TAG, "onPostExecute: ImportDataFileTask OnPostExec Result:" + result);
            notifyResult(result, result ? IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_OK : IntegrationFileCallback.IntegrationFileStatus.INTEGRATIONFILEMAN_ERROR_READING_FILE);
        }
    }


}
