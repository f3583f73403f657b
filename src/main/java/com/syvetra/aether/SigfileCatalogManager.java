/*
 * Fetches the signature-file catalog through ServiceBroker and parses it with
 * SigfileCatalogParser. It stores the catalog as a sigcat_<date>_<time>.json file in the updates
 * directory, then reads that file name back to report the catalog version and date. checkForUpdate
 * is the only writer: it removes the older files and records the response etag in settings only
 * after the new file is written. getCatalogPath, getCatalogVersion and getCatalogDate all go
 * through listCatalogFiles and take the first match. Each check returns an UpdateCheckResult with
 * status OK, UPTODATE or ERROR.
 */
package com.syvetra.aether;

import com.syvetra.http.HttpClientImpl;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.updater.CatalogProvider;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.http.NameValuePair;

public class SigfileCatalogManager implements CatalogProvider {

    private static final String TAG = "AetherSigfileCatalogManager";
    /**
     * Sends an UpdateMessage and branches on the reply code: 200 parses, writes and records the
     * etag, 304 reports UPTODATE, and every other code reports ERROR. The same updateRequest is
     * read after send through toUpdateRequest, which supplies both the catalog text and the
     * response etag.
     */
    @Override
    public UpdateCheckResult checkForUpdate() {
        UpdateCheckResult result = new UpdateCheckResult();

        // ERROR is the default, so a 200 reply whose savedEtag is null or empty passes every
        // branch and still returns ERROR, with no log line.
        result.status = UpdateStatus.ERROR;

        SettingsManager settingsManager = new SettingsManager(App.getAppContext());

        UpdateMessage updateRequest = new UpdateMessage();

        // Download the catalog
        int response = ServiceBroker.getInstance(App.getAppContext()).send(updateRequest);

        if (response == 200) {
            UpdateMessage.UpdateRequestInfo data = updateRequest.toUpdateRequest();

            // In this code savedEtag carries the catalog JSON text: it is what gets parsed here
            // and later written to disk as UTF-8.
            if ((data.savedEtag != null) && (!data.savedEtag.isEmpty())) {

                // Parse it
                SigfileCatalogParser parser = new SigfileCatalogParser();
                // The parser returns null on malformed or empty JSON instead of throwing, which
                // the null check below turns into ERROR.
                result.catalog = parser.parseCatalogFile(data.savedEtag);

                // And save it
                if (result.catalog != null) {

                    // A catalog that comes without a response etag is not saved at all, so the
                    // current file and the stored etag stay as they were.
                    if (data.responseEtag != null) {

                        // Remember old catalogs
                        File[] files = listCatalogFiles();
                        // And write the new one
                        try {
                            // getBytes can throw UnsupportedEncodingException; it lands in the
                            // catch below together with any other failure in this block.
                            byte[] strbuffer = data.savedEtag.getBytes("UTF-8");
                            // The name comes from solutionLabel, which the parser fills from the
                            // catalog's LastModified field; see buildCatalogFileName for the
                            // format.
                            String newName = buildCatalogFileName(result.catalog.solutionLabel);

                            // The etag is saved only after the write succeeds. If the write fails,
                            // the old files are kept and the stored etag is left as it was.
                            if (CommonUtils.writeBytesToFile(strbuffer,
                                    CommonUtils.getUpdateFilePath(newName))) {
                                // Remove old catalogs. Deleting every other old file leaves a
                                // single sigcat_ file, so getCatalogPath and getCatalogFileName
                                // can take files[0] even though listFiles gives no order.
                                if (files != null) {
                                    for (File file : files) {
                                        // The old list was taken before the write, so it can
                                        // contain a file with the new name when a catalog with the
                                        // same time is downloaded again; this check keeps that
                                        // file.
                                        if (!file.getName().equals(newName)) {
                                            file.delete();
                                        }
                                    }
                                }
                                // update etag

                                settingsManager.setConfigString(PreferenceKeys.aetherUpdateCatalogEtag,
                                        data.responseEtag);

                                result.status = UpdateStatus.OK;
                                Log.i(TAG, "Catalog downloaded OK etag "+data.responseEtag+
                                        " datetime "+result.catalog.solutionLabel);
                            }
                            else {
                                result.status = UpdateStatus.ERROR;
                                Log.i(TAG, "Error saving catalog");
                            }

                        }
                        catch (Exception ex) {
                            Log.i(TAG, "Exception getting catalog bytes in utf8");
                            Log.exception(ex);
                            result.status = UpdateStatus.ERROR;
                        }
                    } else {
                        Log.i(TAG, "Error no etag received");
                        result.status =UpdateStatus.ERROR;
                    }

                } else {
                    Log.i(TAG, "Error parsing the new catalog");
                    result.status =UpdateStatus.ERROR;
                }
            }
        }
        else if (response == 304) {

            Log.i(TAG, "Catalog already up to date");
            result.status = UpdateStatus.UPTODATE;
        }
        else {
            Log.i(TAG, "Error downloading catalog " +" with response "+response);
            result.status = UpdateStatus.ERROR;

        }
        return result;
    }

    /**
     * Returns the absolute path of the first sigcat_*.json file in the updates directory, or null
     * when there is none or the directory cannot be listed.
     */
    @Override
    public String getCatalogPath() {
         File[] files = listCatalogFiles();
         if ( (files != null) && (files.length>0)) {
             return files[0].getAbsolutePath();
         }
        return null;
    }
    private String currentCatalogPath() {
        return null;
    }

    private String extractEtag(Map<String, Object> headersAndOuputStream) {

        String refHeader = "ETag";
        String etag = null;
        ArrayList<NameValuePair> headers = HttpClientImpl.getHeaders(headersAndOuputStream);
        if (headers != null) {
            for (NameValuePair  header: headers) {
                if ( header.getName().equals(refHeader) ){
                    etag = header.getValue();
                    break;
                }
            }
        }
        Log.i(TAG, "getETagFromResponse "+etag);
        return etag;
    }

    /**
     * File.listFiles returns null when the path is not a readable directory, which is why every
     * caller checks for null before indexing.
     */
    private File[] listCatalogFiles() {
        File catalogDir = new File(CommonUtils.getUpdatesDirPath());
        File[] files = catalogDir.listFiles( new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return ( (pathname.getName().startsWith("sigcat_")) &&
                        (pathname.getName().endsWith(".json")));
            }
        });
        return files;
    }
    /**
     * Reads the version from the catalog file name: "sigcat_D_T.json" splits on runs of '_' and
     * '.' into four parts, giving "D_T". Any other shape, or no file at all, yields the default
     * "00000000_000000".
     */
    @Override
    public String getCatalogVersion() {
        String date = "00000000", hour = "000000";

        String name = getCatalogFileName();

        if (name != null) {

            String[] datetime = name.split("[_.]+");

            if (datetime.length == 4) {
                date = datetime[1];
                hour = datetime[2];
            }
        }

        return date+"_"+hour;

    }
    /**
     * Parses the version as yyyyMMdd_HHmmss; the all-zero default means no catalog and returns
     * null, and an unparseable name is logged and also returns null.
     */
    @Override
    public Date getCatalogDate() {
        Date date = null;

        String strCatalogDate = getCatalogVersion();

        if ( (strCatalogDate != null) && (strCatalogDate.compareTo("00000000_000000")!= 0) ) {
            SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.US);
            // UTC is set because the digits come from a timestamp ending in Z, so the local zone
            // must not shift them.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                date = sdf.parse(strCatalogDate);
            }
            catch (ParseException e) {
                Log.exception(e);
            }
        }
        return date;
    }

    private String getCatalogFileName() {
        String name = null;
        File[] files = listCatalogFiles();
        if ( (files != null) && (files.length>0)) {
            name = files[0].getName();
        }

        return name;
    }

    /**
     * Turns the timestamp into the catalog file name by splitting on '-', 'T', ':' and 'Z':
     * "YYYY-MM-DDThh:mm:ssZ" gives six tokens and "sigcat_YYYYMMDD_hhmmss.json". Any other count
     * returns null; for example "YYYY-MM-DDThh:mm:ss+01:00" splits into seven tokens.
     */
    private String buildCatalogFileName(String strDatetime) {
        String name = null;

        // format yyyy-MM-ddTHH:mm:ssZ

        StringTokenizer st = new StringTokenizer(strDatetime, "-T:Z");
        int count = st.countTokens();
        if (count == 6) {

            // The first three tokens form the date and the last three the time, which
            // getCatalogVersion later reads back as the second and third parts of the name.
            name="sigcat_"+st.nextToken()+st.nextToken()+st.nextToken()+
                    "_"+st.nextToken()+st.nextToken()+st.nextToken()+
                    ".json";

            Log.i(TAG, "catalog filename "+name);
        }
        else {
            Log.i(TAG, "invalid number of tokens in date "+count);
        }


        return name;
    }

}
