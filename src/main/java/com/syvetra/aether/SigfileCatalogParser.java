/*
 * Turns the signature catalog JSON into the updater's Catalog model in two steps. First Gson fills
 * the private response classes, whose @SerializedName keys match the JSON field names. Then
 * toCatalog copies them into Catalog, Sigfile and PatchInfo objects. Both entry points, one for a
 * string and one for a stream, catch every exception and return null, so a failure in either step
 * gives no catalog rather than a partial one.
 */
package com.syvetra.aether;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.updater.Catalog;
import com.syvetra.updater.CatalogParser;
import com.syvetra.updater.PatchInfo;
import com.syvetra.updater.Sigfile;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class SigfileCatalogParser implements CatalogParser {
    private static final String TAG = "AetherSigfileCatalogParser";

    /**
     * Gson returns null for empty input, which also ends in a null result here.
     */
    @Override
    public Catalog parseCatalogFile(String catalogJson) {
        Catalog catalog = null;

        try {
            Gson gson = new Gson();
            CatalogResponse response = gson.fromJson(catalogJson, CatalogResponse.class);
            if (response != null) {
                catalog=toCatalog(response);
            }
        }
        catch (Exception e) {
            Log.i(TAG, "Error IO parsing default config");
            Log.exception(e);
        }
        return catalog;
    }

    @Override
    public Catalog parseCatalogStream(InputStream catalogContent) {
        Catalog catalog = null;

        try {
            Gson gson = new Gson();

            // InputStreamReader uses the platform default charset here; this method does not close
            // the stream, so the caller still owns it.
            BufferedReader jsonReader = new BufferedReader(new InputStreamReader(catalogContent));

            CatalogResponse response = gson.fromJson(jsonReader, CatalogResponse.class);

            if (response != null) {
                catalog = toCatalog(response);
            }
        }
        catch (Exception e) {
            Log.i(TAG, "Error parsing sigfile catalog");
            Log.exception(e);
        }

        return catalog;
    }
    /**
     * Copies fields one to one, except that LastModified becomes solutionLabel, the text
     * SigfileCatalogManager turns into the catalog file name. A null or empty SigFiles list leaves
     * sigfiles unassigned.
     */
    private Catalog toCatalog(CatalogResponse catalogResponse) {
        Catalog result = new Catalog();

        result.solutionName = catalogResponse.uuid;
        result.solutionId = catalogResponse.solutionId;
        result.solutionLabel = catalogResponse.lastModified;


        if ( (catalogResponse.sigFiles!= null) && (catalogResponse.sigFiles.size() > 0)) {

            result.sigfiles = new ArrayList<>();

            for (SigFileResponse sigFileResponse : catalogResponse.sigFiles) {
                Sigfile sigfile = new Sigfile();
                sigfile.internalId = sigFileResponse.internalId;
                sigfile.fileId = sigFileResponse.fileId;
                sigfile.subtype = sigFileResponse.subType;

                // Splits the URL at its last '/': "a/b/c.dat" gives fileName "c.dat" and url
                // "a/b". A URL with no '/' makes substring(0, -1) throw, and a null URL throws
                // too; either one drops the whole catalog through the caller's catch.
                sigfile.fileName = sigFileResponse.url.substring(
                        sigFileResponse.url.lastIndexOf("/") + 1);
                sigfile.url = sigFileResponse.url.substring(0,sigFileResponse.url.lastIndexOf(
                        "/"));

                sigfile.md5 = sigFileResponse.md5;

                // split date and time

                // format yyyy-MM-ddTHH:mm:ssZ

                StringTokenizer st = new StringTokenizer(sigFileResponse.dateTime, "-T:Z");
                // A DateTime of "YYYY-MM-DDThh:mm:ssZ" splits into six tokens, joined as date
                // "YYYYMMDD" and hour "hhmmss". Any other count leaves both unset, but the sigfile
                // is still added. A null DateTime throws in the tokenizer and drops the whole
                // catalog.
                int count = st.countTokens();
                if (count == 6) {


                    sigfile.date = st.nextToken() + st.nextToken() + st.nextToken();

                    sigfile.hour = st.nextToken() + st.nextToken() + st.nextToken();
                }
                else {
                     Log.i(TAG, "invalid number of tokens in date "+count);
                }

                // Patches
                if ( (sigFileResponse.patches != null) && (sigFileResponse.patches.size()>0)) {

                    sigfile.patches = new ArrayList<>();

                    for (PatchResponse patchResponse : sigFileResponse.patches) {

                        PatchInfo patchInfo = new PatchInfo();

                        // Uses the same last-'/' split as the sigfile URL, so a patch URL with no
                        // '/' also aborts parsing.
                        patchInfo.fileName = patchResponse.url.substring(
                                patchResponse.url.lastIndexOf("/") + 1);
                        patchInfo.url = patchResponse.url.substring(0, patchResponse.url.lastIndexOf(
                                "/"));
                        patchInfo.md5 = patchResponse.md5;

                        sigfile.patches.add(patchInfo);
                    }

                }


                result.sigfiles.add(sigfile);

            }
        }

        return result;
    }

    /**
     * Gson binding of the top-level JSON object; numeric keys that are absent stay 0 and absent
     * string or list keys stay null.
     */
    private class CatalogResponse {
        @SerializedName("UUID")
        String uuid;
        @SerializedName("SolutionID")
        int solutionId;
        @SerializedName("LastModified")
        String lastModified;
        @SerializedName("SigFiles")
        ArrayList<SigFileResponse> sigFiles;
    }
    /**
     * One entry of SigFiles; URL holds both the download directory and the file name, which
     * toCatalog separates.
     */
    private class SigFileResponse {
        @SerializedName("InternalID")
        String internalId;
        @SerializedName("FileID")
        int fileId;
        @SerializedName("SubType")
        int subType;
        @SerializedName("URL")
        String url;
        @SerializedName("MD5")
        String md5;
        @SerializedName("DateTime")
        String dateTime;
        @SerializedName("Patches")
        ArrayList<PatchResponse> patches;
    }
    private class PatchResponse {
        @SerializedName("MD5")
        String md5;
        @SerializedName("URL")
        String url;
        @SerializedName("DateTime")
        String dateTime;

    }
}
