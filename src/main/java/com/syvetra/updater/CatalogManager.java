/*
 * Keeps one signature catalog current in the updates directory and reports on it. checkForUpdate
 * sends the date and hour from the stored sigcat_ file name to the configured catalog URL. The
 * server answers with an error-code string or a zip URL; the zip is fetched, unpacked to XML bytes
 * and parsed, and when the result is valid it replaces every older sigcat_*.xml. The path, version
 * and date getters read whichever sigcat_*.xml listCatalogFiles returns first.
 */
package com.syvetra.updater;

import com.syvetra.http.HttpClientImpl;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.httpclient.HTTPRequestIn;
import com.syvetra.pandaavapi.httpclient.HTTPRequestOut;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.ProductInfoUtils;
import com.syvetra.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CatalogManager implements CatalogProvider {
    private static String TAG = "CatalogManager";

    /**
     * Check if a new catalog is available and download it.
     * The result holds the update status and, when downloaded, the parsed catalog.
     */
    public UpdateCheckResult checkForUpdate() {
        UpdateCheckResult result = new UpdateCheckResult();
        // Starting at ERROR means every path that sets nothing else reports ERROR: no response, a
        // non-200 status, or no bytes or no XML from the zip.
        result.status = UpdateStatus.ERROR;

        HTTPRequestIn request = new HTTPRequestIn();
        HTTPRequestOut response;
        HttpClientImpl httpClient = new HttpClientImpl();

        request.command = HTTPRequestIn.RequestCommand.GET;
        request.resultContentType = HTTPRequestIn.ContentType.STRING;
        request.URL = buildCatalogUrl();

        response = httpClient.makeRequestSync(request);

        if (response == null) {

            Log.i(TAG, "Connectivity error");

        } else if (response.HTTPresponse == 200) {

            // The "ErrorCode0000" check must come before the generic "ErrorCode" prefix, which
            // would otherwise take it.
            if (response.contentString.startsWith("ErrorCode0000")) {
                Log.i(TAG, "Catalog already up to date");
                result.status = UpdateStatus.UPTODATE;
            } else if (response.contentString.startsWith("ErrorCode")) {
                Log.i(TAG, "Error downloading new catalog " + response.contentString);
                result.status = UpdateStatus.ERROR;
            } else {
                String updateUrl = response.contentString;
                Log.i(TAG, "New catalog available " + response.contentString);

                // The catalog is saved under the zip's name with ".zip" replaced by ".xml".
                // listCatalogFiles finds it later only if that name starts with "sigcat_" and ends
                // with ".xml".
                String zipFileName = CommonUtils.getFileNameFromPath(updateUrl);

                // A catalog already saved under the zip's name (as .xml) counts as up to date,
                // and nothing is downloaded.
                if (CommonUtils.isRegularFile(CommonUtils.getUpdateFilePath(zipFileName.replace(".zip", ".xml")))) {
                    result.status = UpdateStatus.UPTODATE;
                } else {

                    // The same request is reused: the GET command stays, and only the URL and the
                    // result type change, now to bytes for the zip.
                    request.URL = updateUrl;
                    request.resultContentType = HTTPRequestIn.ContentType.BYTEARRAY;

                    response = httpClient.makeRequestSync(request);

                    if (response != null && response.HTTPresponse == 200) {
                        byte[] zipBuffer = response.contentByteArray;
                        if (zipBuffer != null) {
                            byte[] xmlBuffer = ZipUtils.readZipBytes(zipBuffer);
                            if (xmlBuffer != null) {
                                // result.catalog keeps the parsed catalog even when the save below
                                // fails, so a non-null catalog can come with ERROR status.
                                result.catalog = new XmlCatalogParser().parseCatalogStream(new ByteArrayInputStream(xmlBuffer));
                                if (result.catalog != null) {
                                    // Old files are removed before the new one is written, so a
                                    // failed write leaves no sigcat_ file. The next request then
                                    // goes out with zero date and hour.
                                    File[] oldCatalogFiles = listCatalogFiles();
                                    // Delete all old catalog files
                                    if (oldCatalogFiles != null) {
                                        for (File file : oldCatalogFiles) {
                                            file.delete();
                                        }
                                    }
                                    if (CommonUtils.writeBytesToFile(xmlBuffer, CommonUtils.getUpdateFilePath(zipFileName.replace(".zip", ".xml")))) {
                                        result.status = UpdateStatus.OK;
                                        Log.i(TAG, "Catalog downloaded OK");
                                    } else {
                                        result.status = UpdateStatus.ERROR;
                                        Log.i(TAG, "Error saving catalog");
                                    }
                                } else {
                                    result.status = UpdateStatus.ERROR;
                                    Log.i(TAG, "Error parsing catalog");
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    private String rewriteHost(String urlStr) {
        urlStr = urlStr.replace("acs.vendor.example", "192.168.1.59");
        return urlStr;
    }

    private String buildCatalogUrl() {
        // Version is always "1". Date and hour default to zeros, which are sent when there is no
        // stored catalog or its name does not split as expected.
        String solutionId = ProductInfoUtils.getStoredProductId(App.getAppContext());
        String version = "1";
        String date = "00000000";
        String hour = "000000";
        String latestCatalogFileName = getLatestCatalogFileName();

        if (latestCatalogFileName != null) {
            // sigcat_[SOLUTION_ID]_[YYYYMMDD]_[HHMMSS].xml
            String[] splitFilename = latestCatalogFileName.split("[_.]+");
            if (splitFilename.length == 5) {
                date = splitFilename[2];
                hour = splitFilename[3];
            }
        }

        // The base URL comes from the urlUpdateCatalog setting, with a built-in default, and the
        // four %s slots take the values in order.
        String url = String.format(new SettingsManager(App.getAppContext()).getConfigString(PreferenceKeys.urlUpdateCatalog, "https://updates.vendor.example/updates/sfmobile.phtml") + "?" +
                "idSolucion=%s" +
                "&Version=%s" +
                "&fecha=%s" +
                "&hora=%s",
                solutionId, version, date, hour);

        Log.i(TAG, "catalog URL " + url);
        return url;
    }

    /**
     * listFiles gives no order, so with several matches the name returned is whichever comes
     * first.
     */
    private String getLatestCatalogFileName() {
        File[] listFiles = listCatalogFiles();
        if (listFiles != null && listFiles.length > 0) {
            return listFiles[0].getName();
        } else {
            return null;
        }
    }

    private File[] listCatalogFiles() {
        File updateDir = new File(CommonUtils.getUpdatesDirPath());
        // Returns null when the updates directory does not exist or cannot be read.
        return (updateDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {

                if (pathname.getName().startsWith("sigcat_") &&
                        pathname.getName().endsWith(".xml")) {
                    return true;
                }
                return false;
            }
        }));
    }

    public String getCatalogPath() {
        File fileList[] = listCatalogFiles();
        if (fileList != null && fileList.length > 0) {
            File retFile = fileList[0];
            return retFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * Always returns a YYYYMMDD_HHMMSS string, or "00000000_000000" when no catalog name can be
     * read.
     */
    public String getCatalogVersion() {
        String date = "00000000";
        String hour = "000000";
        // sigcat_[SOLUTION_ID]_[YYYYMMDD]_[HHMMSS].xml
        String latestCatalogFileName = getLatestCatalogFileName();
        if (latestCatalogFileName != null) {
            String[] splitFilename = latestCatalogFileName.split("[_.]+");
            if (splitFilename.length == 5) {
                date = splitFilename[2];
                hour = splitFilename[3];
            }
        }

        // [YYYYMMDD]_[HHMMSS]
        return date + "_" + hour;
    }

    public java.util.Date getCatalogDate() {
        Date date = null;
        String version = getCatalogVersion();

        // The all-zero version means no catalog and gives null. Otherwise the string is parsed in
        // the device's default time zone, and a parse failure is logged and also gives null.
        if (version != null && version.compareTo("00000000_000000") != 0) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);

            try {
                date = formatter.parse(version);
            } catch (ParseException e) {
                Log.exception(e);
            }
        }
        return date;
    }

}
