/*
 * Checks a configured server for a newer signature catalog and keeps it as a single sigcat_ XML
 * file in the updates directory. checkForUpdate fetches a small XML describing the server catalog
 * and compares its ServerUUID with the UUID saved in settings. On a mismatch it downloads the
 * zipped catalog, unpacks and parses it, and checks its solution name. Only then does it replace
 * the stored files and save the new UUID. The remaining getters read that file back: its path,
 * plus a version and a UTC date decoded from its name. The saved UUID in settings is the state
 * that links one check to the next.
 */
package com.syvetra.pcop;

import android.util.Xml;

import com.syvetra.http.HttpClientImpl;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.httpclient.HTTPRequestIn;
import com.syvetra.pandaavapi.httpclient.HTTPRequestOut;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.updater.CatalogProvider;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

public class PcopCatalogManager implements CatalogProvider {

    private final static String LOG_TAG = "PCOPCatalogManager";

    private final static String SERVER_UUID_TAG = "ServerUUID";
    private final static String SERVER_DATE_TIME_TAG = "ServerDateTime";

    /**
     * Holds the two values read from the server info XML; parseCatalogInfo returns it only when
     * both are non-empty.
     */
    private class ServerCatalogInfo {
        public String serverUuid;
        public String serverDateTime;
    }

    @Override
    public UpdateCheckResult checkForUpdate() {
        // Status starts as ERROR, so every branch that neither reaches UPTODATE nor finishes the
        // save returns ERROR, including a failed second download, unzip or parse.
        UpdateCheckResult updateCheckResult = new UpdateCheckResult();

        updateCheckResult.status = UpdateStatus.ERROR;

        HTTPRequestIn request = new HTTPRequestIn();
        HttpClientImpl httpClientProvider = new HttpClientImpl();

        request.command = HTTPRequestIn.RequestCommand.GET;
        request.resultContentType = HTTPRequestIn.ContentType.STRING;
        // The info URL comes from settings and is null when none is stored, which is logged as a
        // connectivity problem without sending any request.
        request.URL = getCatalogUrl();

        if (request.URL == null) {
            Log.i(LOG_TAG, "Connectivity error");
        } else {
            HTTPRequestOut response = httpClientProvider.makeRequestSync(request);

            if (response == null) {
                Log.i(LOG_TAG, "Connectivity error");
            } else if (response.HTTPresponse == 200) {
                if (response.contentString != null) {
                    ServerCatalogInfo serverCatalogInfo = parseCatalogInfo(response.contentString);

                    if (serverCatalogInfo != null) {
                        // Settings default to an empty string, so on the first check the stored
                        // UUID never matches the non-empty server UUID and the download path is
                        // taken.
                        String storedCatalogUuid = getStoredGuid();

                        Log.i(LOG_TAG,
                                "current catalog guid " + storedCatalogUuid +
                                        " server catalog guid " + serverCatalogInfo.serverUuid);

                        // Any difference in UUID, not a newer date, is what leads to the download
                        // path.
                        if ((storedCatalogUuid.compareTo(serverCatalogInfo.serverUuid) != 0)) {
                            // The file name is derived only from ServerDateTime, so two catalogs
                            // with the same timestamp map to the same file.
                            String catalogFileName = buildCatalogFileName(serverCatalogInfo.serverDateTime);

                            if (catalogFileName == null) {
                                Log.i(LOG_TAG, "Error invalid catalog date");
                            } else if (!CommonUtils.isRegularFile(CommonUtils.getUpdateFilePath(catalogFileName))) {
                                byte byteArray[];

                                // The same request object is reused for the catalog download,
                                // switching the URL and asking for raw bytes instead of a string.
                                request.URL = getCatalogFileUrl();
                                request.resultContentType = HTTPRequestIn.ContentType.BYTEARRAY;

                                response = httpClientProvider.makeRequestSync(request);
                                if ((response != null) && (response.HTTPresponse == 200)) {
                                    byteArray = response.contentByteArray;

                                    if (byteArray != null) {
                                        // The payload is a zip archive; readZipBytes yields the
                                        // unpacked catalog bytes or null, and null ends this path
                                        // with ERROR.
                                        byte[] catalogBinary = ZipUtils.readZipBytes(byteArray);

                                        if (catalogBinary != null) {
                                            SigfileCatalogParser sigfileCatalogParser = new SigfileCatalogParser();

                                            updateCheckResult.catalog = sigfileCatalogParser.parseCatalogStream(new ByteArrayInputStream(catalogBinary));
                                            if (updateCheckResult.catalog != null) {
                                                // The parsed catalog must name the same UUID the
                                                // info XML announced; a mismatch keeps the existing
                                                // files and the stored UUID.
                                                if ((updateCheckResult.catalog.solutionName != null) &&
                                                        (updateCheckResult.catalog.solutionName.compareTo(serverCatalogInfo.serverUuid) == 0)) {
                                                    // Remove old catalog file/s

                                                    File catlogFiles[] = findCatalogFiles();
                                                    // All matching sigcat_ files are deleted before the
                                                    // new one is written, so a single catalog file is
                                                    // expected afterwards; listFiles returns null when
                                                    // the directory can't be listed.
                                                    if (catlogFiles != null) {
                                                        for (File catlogFile : catlogFiles) {
                                                            catlogFile.delete();
                                                        }
                                                    }

                                                    // The UUID is saved only after the file is written,
                                                    // so if writing fails the next check still sees a
                                                    // different UUID and tries again.
                                                    if (com.syvetra.utils.CommonUtils.writeBytesToFile(catalogBinary, CommonUtils.getUpdateFilePath(catalogFileName))) {

                                                        storeGuid(serverCatalogInfo.serverUuid);

                                                        updateCheckResult.status = UpdateStatus.OK;
                                                        Log.i(LOG_TAG, "Catalog downloaded OK " + serverCatalogInfo.serverUuid);
                                                    } else {
                                                        updateCheckResult.status = UpdateStatus.ERROR;
                                                        Log.i(LOG_TAG, "Error saving catalog");
                                                    }
                                                } else {
                                                    Log.i(LOG_TAG, "Error downloading catalog. Invalid uuid");
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                Log.i(LOG_TAG, "Catalog file already exists");
                                updateCheckResult.status = UpdateStatus.UPTODATE;
                            }
                        } else {
                            Log.i(LOG_TAG, "Catalog already up to date");
                            updateCheckResult.status = UpdateStatus.UPTODATE;
                        }
                    } else {
                        Log.i(LOG_TAG, "Error invalid catalog data");
                        updateCheckResult.status = UpdateStatus.ERROR;
                    }
                } else {
                    Log.i(LOG_TAG, "Error downloading catalog guid. No response content");
                    updateCheckResult.status = UpdateStatus.ERROR;
                }
            } else {
                Log.i(LOG_TAG, "Error downloading catalog guid with response " + response.HTTPresponse);
                updateCheckResult.status = UpdateStatus.ERROR;
            }
        }

        return updateCheckResult;
    }

    /**
     * Returns the absolute path of the first matching file, or null when none is found; listFiles
     * gives no ordering, so the choice is only definite while a single catalog file exists.
     */
    @Override
    public String getCatalogPath() {
        String catalogPath = null;
        File catlogFiles[] = findCatalogFiles();

        if ((catlogFiles != null) && (catlogFiles.length > 0)) {
            catalogPath = catlogFiles[0].getAbsolutePath();
        }

        return catalogPath;
    }

    /**
     * Decodes yyyyMMdd_HHmmss from the catalog file name and falls back to 00000000_000000 when no
     * file exists or the name doesn't split into four parts. For sigcat_20170301_120500.xml,
     * splitting on runs of underscores and dots gives sigcat, 20170301, 120500 and xml, so the
     * result is 20170301_120500.
     */
    @Override
    public String getCatalogVersion() {
        String version = null;
        String catalogFileName = findCatalogFileName();
        String date = "00000000";
        String time = "000000";

        if (catalogFileName != null) {
            // filename=sigcat_yyyyMMdd_HHmmss.xml

            String tokens[] = catalogFileName.split("[_.]+");
            if (tokens.length == 4) {
                date = tokens[1];
                time = tokens[2];
            }
        }

        version = date + "_" + time;

        return version;
    }

    @Override
    public Date getCatalogDate() {
        Date date = null;

        // version is yyyyMMdd_HHmmss

        String catalogVersion = getCatalogVersion();

        if ((catalogVersion != null) && (catalogVersion.compareTo("00000000_000000") != 0)) {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                date = inputFormat.parse(catalogVersion);
            } catch (ParseException e) {
                Log.exception(e);
            }
        }

        return date;
    }

    /**
     * Same lookup as getCatalogPath but returns only the file name, which getCatalogVersion splits
     * apart.
     */
    private String findCatalogFileName() {
        String catalogFileName = null;
        File catlogFiles[] = findCatalogFiles();

        if ((catlogFiles != null) && (catlogFiles.length > 0)) {
            catalogFileName = catlogFiles[0].getName();
        }

        return catalogFileName;
    }

    /**
     * Reads the URL of the server info XML from settings; null when unset.
     */
    private String getCatalogUrl() {
        SettingsManager settingsManager = new SettingsManager(App.getAppContext());

        return settingsManager.getConfigString(PreferenceKeys.pcopLastUpdateFileUrl, null);
    }

    /**
     * Reads the URL of the zipped catalog from settings; null when unset.
     */
    private String getCatalogFileUrl() {
        SettingsManager settingsManager = new SettingsManager(App.getAppContext());

        return settingsManager.getConfigString(PreferenceKeys.pcopCatalogUrl, null);
    }

    /**
     * Lists files in the updates directory whose names start with sigcat_ and end with .xml, the
     * shape buildCatalogFileName produces; returns null if the directory is missing or can't be
     * read.
     */
    private File[] findCatalogFiles() {
        File dir = new File(CommonUtils.getUpdatesDirPath());

        File catlogFiles[] = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().startsWith("sigcat_") && pathname.getName().endsWith(".xml");
            }
        });

        return catlogFiles;
    }

    /**
     * Pull-parses the info XML, taking the text of every ServerUUID and ServerDateTime element
     * wherever it appears; a later element of the same name overwrites an earlier one.
     */
    private ServerCatalogInfo parseCatalogInfo(String xmlResponse) {
        ServerCatalogInfo serverCatalogInfo = null;
        XmlPullParser parser;
        int event;

        try {
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xmlResponse));

            event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = null;

                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        // The object is created on the first event, so a parse error partway
                        // through still leaves a partly filled object for the check below.
                        serverCatalogInfo = new ServerCatalogInfo();
                        break;

                    case XmlPullParser.START_TAG:

                        name = parser.getName();
                        if (name.compareTo(SERVER_UUID_TAG) == 0) {
                            serverCatalogInfo.serverUuid = parser.nextText();
                        } else if (name.compareTo(SERVER_DATE_TIME_TAG) == 0) {
                            serverCatalogInfo.serverDateTime = parser.nextText();
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        break;
                }

                event = parser.next();
            }
        } catch (Exception e) {
            Log.exception(e);
        }

        // Either field missing or empty turns the whole result into null, which checkForUpdate
        // reports as invalid catalog data.
        if ((serverCatalogInfo != null) && ((serverCatalogInfo.serverUuid == null) ||
                (serverCatalogInfo.serverUuid.length() == 0) ||
                (serverCatalogInfo.serverDateTime == null) ||
                (serverCatalogInfo.serverDateTime.length() == 0))) {
            serverCatalogInfo = null;
        }

        return serverCatalogInfo;
    }

    /**
     * Returns the UUID of the last catalog saved, or an empty string when none has been saved yet.
     */
    private String getStoredGuid() {
        SettingsManager settingsManager = new SettingsManager(App.getAppContext());
        return settingsManager.getConfigString(PreferenceKeys.pcopLastCatalogUid, "");
    }

    private void storeGuid(String guid) {
        SettingsManager settingsManager = new SettingsManager(App.getAppContext());

        settingsManager.setConfigString(PreferenceKeys.pcopLastCatalogUid, guid);
    }

    /**
     * Turns a server timestamp into the catalog file name by splitting on hyphens, spaces and
     * colons, then joining the first three and last three tokens. Anything other than exactly six
     * tokens, such as a date with no time part (three tokens), gives null.
     */
    private String buildCatalogFileName(String serverDateTime) {
        String catalogFileName = null;

        // serverDateTime is yyyy-MM-dd HH:mm:ss

        StringTokenizer st = new StringTokenizer(serverDateTime, "- :");
        int c = st.countTokens();

        if (c == 6) {
            // Create sigcat_20161104_094344.xml

            catalogFileName = "sigcat_" +
                    st.nextToken() +
                    st.nextToken() +
                    st.nextToken() +
                    "_" +
                    st.nextToken() +
                    st.nextToken() +
                    st.nextToken() +
                    ".xml";

            Log.i(LOG_TAG, "catalog filename " + catalogFileName);
        } else {
            Log.i(LOG_TAG, "invalid number of tokens in date " + c);
        }

        return catalogFileName;
    }
}
