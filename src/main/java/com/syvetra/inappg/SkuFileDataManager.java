package com.syvetra.inappg;

import com.google.gson.Gson;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.ProductInfoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Class to work with the sku file.
 */
public class SkuFileDataManager {
    private static final String TAG = "SkuFileDataManager";

    private static final String SKU_FILE_NAME = "skusdata.json";

    private static SkuFileDataManager instance = null;
    /**
     * Null means nothing usable was loaded. getSkus then logs and returns an empty list.
     */
    private static SkuFile skuFile = null;

    /**
     * The first call creates the instance and loads the file. Later calls return it without
     * reloading, so only updateFromFile refreshes the data.
     */
    public static synchronized SkuFileDataManager getInstance() {
        if(null == instance) {
            instance = new SkuFileDataManager();
            instance.loadData();
        }
        return instance;
    }

    private SkuFileDataManager() {
    }

    /**
     * Get the skus whose product id matches the stored product id.
     *
     * @return a List of offer records, empty if none matches.
     */
    public synchronized List<OfferRecord> getSkus() {

        // Create array to be returned empty.
        List<OfferRecord> skusList = new ArrayList<OfferRecord>();

        try {
            if(null != skuFile) {
                for (SkuProduct pec : skuFile.getData()) {
                    if(null != pec.getProductId()) {
                        // The first product whose id equals the stored product id exactly wins. If
                        // the stored id is null, compareTo throws, and the catch below leaves the
                        // empty list.
                        if (pec.getProductId().compareTo(ProductInfoUtils.getStoredProductId(App.getAppContext())) == 0) {
                            // This is the product's own list, so callers that change it change the
                            // loaded data.
                            skusList = pec.getValues();
                            break;
                        }
                    } else {
                        Log.i(TAG,"Error, sku without product id");
                    }
                }
            } else {
                Log.i(TAG,"Error reading json file");
            }
        } catch (Exception e) {
            Log.exception(e);
        }
        return skusList;
    }

    /**
     * Replaces the sku file
     *
     * @param skufile
     *            the new sku file
     * @return true if the sku file was replaced
     */
    public synchronized boolean updateFromFile(File skufile) {
        boolean ret = true;

        Log.i(TAG,"updateFileFromUpdate " + skufile);
        // Data is reloaded only after the copy succeeds. On failure the previously loaded data
        // stays in memory.
        if (replaceSkuFile(skufile)) {
            // Reload sku file data
            loadData();
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Loads the sku file data.
     */
    private void loadData() {
        // Get file text
        String fileText = readSkuFileText();
        // Null or empty text clears skuFile, and so does a parse error.
        if (fileText != null && fileText.length() > 0) {
            try {
                Gson gson = new Gson();
                skuFile = gson.fromJson(fileText, SkuFile.class);

            } catch (Exception e) {
                Log.exception(e);
                skuFile = null;
            }
        } else {
            skuFile = null;
            Log.i(TAG, "sku file not exist or empty text");
        }
    }

    /**
     * Get the sku file content as String
     * @return the sku file content.
     */
    private synchronized String readSkuFileText() {
        String jsonTxtFile = null;
        boolean bOk = true;

        // When no local copy exists, the bundled asset is copied first, so later reads and
        // replacements work on the local file.
        if(!CommonUtils.isRegularFile(CommonUtils.getInAppFilePath(SKU_FILE_NAME))) {
            try {
                copyDefaultFile();
            } catch (IOException e) {
                Log.i(TAG,"Error updating sku file");
                Log.exception(e);
                bOk = false;
            }
        }

        // If that copy failed, the text is read straight from the bundled asset instead.
        if(bOk) {
            if(CommonUtils.isRegularFile(CommonUtils.getInAppFilePath(SKU_FILE_NAME))) {
                try {
                    jsonTxtFile = FileUtils.readFileToString(new File(CommonUtils.getInAppFilePath(SKU_FILE_NAME)), "UTF-8");
                } catch (Exception e) {
                    Log.i(TAG, "Error parsing sku file");
                    Log.exception(e);
                    // A read failure is reported with the exception and the path, and the method
                    // then returns null.
                    Analytics.sendActionEvent(Analytics.TrackerType.BUG_TRACKING_TRACKER, "File_Read_Error", "FileReadErrorException: " + e.getClass().getName() + ": " + e.getMessage(), CommonUtils.getInAppFilePath((SKU_FILE_NAME)));
                }
            }
        } else {
            try {
                jsonTxtFile = readStreamToString(App.getAppContext().getAssets().open(SKU_FILE_NAME));
            } catch (IOException e) {
                Log.i(TAG, "Error converting stream to string");
                Log.exception(e);
            }
        }
        return jsonTxtFile;
    }

    /**
     * Copies the default file from assets to local storage
     * @throws IOException File not copied
     */
    private synchronized void copyDefaultFile() throws IOException {
        Log.i(TAG, "Copy internal sku file to external");
        FileUtils.copyInputStreamToFile(App.getAppContext().getAssets().open(SKU_FILE_NAME), new File(CommonUtils.getInAppFilePath(SKU_FILE_NAME)));
    }

    /**
     * Overwrite the sku file in local storage
     * @param filedata: New sku file to overwrite the old one.
     * @return true for overwritten, false otherwise.
     */
    private synchronized boolean replaceSkuFile(File filedata) {
        boolean replaced = false;

        try {
            // Generate sku file path
            FileUtils.copyFile(filedata, new File(CommonUtils.getInAppFilePath(SKU_FILE_NAME)));
            replaced = true;
        } catch (Exception e) {
            Log.d(TAG, "Error on catalog copy");
            Log.exception(e);
        }

        return replaced;
    }

    private String readStreamToString(InputStream inputStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder result = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, ends with '\n', whatever line ending the asset
                // used.
                result.append(line).append('\n');
            }
        } catch (IOException e) {
            Log.exception(e);
        } finally {
            try {
                // The stream is closed whether or not reading failed. After a read error, the text
                // read so far is returned.
                inputStream.close();
            } catch (IOException e) {
                Log.exception(e);
            }
        }
        return result.toString();
    }
}
