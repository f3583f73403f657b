package com.syvetra.license;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SDUtils;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * Class to manage preinstalled files and the info about the preinstaller
 */

public class PreinstalledInfoUtils {
    public static final String TAG = "PreinstalledInfoUtils";

    public static final String LICENSE_FILE_NAME = "pms_license.dat";
    /**
     * One cache shared by getLicenseCode and getCustomId. It holds whichever file, internal or
     * external, was read last.
     */
    private static PreinstalledInfo cachedLicense = null;

    /**
     * Fields map to the activation_code and custom_id JSON keys.
     */
    public class PreinstalledInfo {
        @SerializedName("activation_code")
        public String activationCode;
        @SerializedName("custom_id")
        public String customId;
    }

    /**
     * @brief Check if the preinstalled file is present
     * @param isExternal Check in the external folder
     * @return true if present, false otherwise
     */
    public static boolean isLicenseFilePresent(boolean isExternal) {
        boolean present = false;
        String filename = getLicenseFilePath(isExternal);
        File f = new File(filename);
        if (f != null && f.exists()) {
            present = true;
        }

        Log.d(TAG, "isFilePresent: " + (isExternal?"external" : "") + " file at " + filename + (present? " exists " : " does NOT exist"));

        return present;
    }

    /**
     * @brief Check if we are in preinstalled mode
     * @return true if we are in preinstalled mode, false otherwise
     */
    public static boolean isPreinstalledModeActive() {
        SettingsManager mySettings = new SettingsManager(App.getAppContext());
        boolean active = mySettings.getConfigBoolean(PreferenceKeys.preinstalledModeActive, false);

        Log.d(TAG, "isPreinstalledModeActive: Preinstalled mode active is " + active);

        return active;
    }

    /**
     * @brief Enables or disables the preinstalled mode
     * @param active Can be true or false
     */
    public static void setPreinstalledMode(boolean active)
    {
        SettingsManager mySettings = new SettingsManager(App.getAppContext());
        mySettings.setConfigBool(PreferenceKeys.preinstalledModeActive, active);

        Log.d(TAG, "setPreinstalledMode: New value is " + active);
    }

    /**
     * @brief Returns the license code
     * @return The license code, empty if not found
     */
    public static String getLicenseCode() {
        return getLicenseCode(false);
    }

    /**
     * The internal file is checked first, reusing the cache unless forceFileReading is set. Then
     * the external file is checked, and it is always reread. Returns "" when neither yields a
     * code. An external read replaces the cache, even when it returns null.
     */
    public static String getLicenseCode(boolean forceFileReading) {
        String retValue = "";
        if (isLicenseFilePresent(false)) {
            // First check the internal folder
            if (cachedLicense == null || forceFileReading) {
                cachedLicense = readLicenseFile(false);
            }
            if (cachedLicense != null && cachedLicense.activationCode != null) {
                Log.d(TAG, "getLicenseCode: Activation code found");
                return cachedLicense.activationCode;
            }
        }
        if (isLicenseFilePresent(true)) {
            // Then check the external folder
            cachedLicense = readLicenseFile(true);
            if (cachedLicense != null && cachedLicense.activationCode != null) {
                Log.d(TAG, "getLicenseCode: Activation code read from external file" );
                retValue = cachedLicense.activationCode;
            }
        }

        return retValue;
    }

    /**
     * @brief Returns the custom id
     * @return The custom id, empty if not found
     */
    public static String getCustomId() {
        return getCustomId(false);
    }

    /**
     * Same lookup order and cache as getLicenseCode, so a call here can replace the entry that
     * getLicenseCode later reuses.
     */
    public static String getCustomId(boolean forceFileReading) {
        String retValue = "";

        if (isLicenseFilePresent(false)) {
            // First check the internal folder
            if (cachedLicense == null || forceFileReading) {
                cachedLicense = readLicenseFile(false);
            }
            if (cachedLicense != null && cachedLicense.customId != null) {
                Log.d(TAG, "getCustomId: Custom id found");
                return cachedLicense.customId;
            }
        }
        if (isLicenseFilePresent(true)) {
            // Then check the external folder
            cachedLicense = readLicenseFile(true);
            if (cachedLicense != null && cachedLicense.customId != null) {
                Log.d(TAG, "getCustomId: Custom id read from the external directory");
                retValue = cachedLicense.customId;
            }
        }

        return retValue;
    }

    /**
     * Lines are joined without separators, so line breaks are dropped before decryption. Any
     * failure in reading, decrypting or parsing returns null after logging.
     */
    private static PreinstalledInfo readLicenseFile(boolean isExternal) {
        PreinstalledInfo preinstalled = null;
        try {
            Log.d(TAG, "readLicenseFile: Reading content of preinstalled file");
            InputStreamReader is = new InputStreamReader(new FileInputStream(getLicenseFilePath(isExternal)));
            BufferedReader reader = new BufferedReader(is);
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
            reader.close();
            is.close();

            String plain = out.toString();
            preinstalled = parseLicenseFile(decryptLicense(plain, isExternal));
        } catch (Exception e) {
            Log.exception(e);
        }

        return preinstalled;
    }

    /**
     * Returns the configuration file path
     * @param isExternal if true returns the external file, the file in the other storage if false
     */
    private static String getLicenseFilePath(boolean isExternal) {
        // Both paths lie under external storage. The internal path adds no separator between root
        // and file name, so it relies on the root ending in one. The external path uses the app's
        // external files directory.
        String dir;


        if (isExternal) {
            dir = SDUtils.getExternalFilesDir(App.getAppContext()) + File.separator + LICENSE_FILE_NAME;
        } else {
            dir = CommonUtils.getExternalStorageRoot() + LICENSE_FILE_NAME;
        }

        return dir;
    }

    /**
     * The internal file gets one AES-128 layer with the file key. The external file gets two: the
     * outer one uses the MD5 of the file key plus the Android id, the inner one the file key. So
     * an external copy decrypts only on the device that wrote it. This undoes what
     * copyLicenseFileToExternal adds.
     */
    private static String decryptLicense(String plain, boolean isExternal) {

        String licensePlain;
        SettingsManager s = new SettingsManager(App.getAppContext());
        String fileKey = s.getConfigString(PreferenceKeys.preinstalledFileKey, "");
        if (fileKey == null) {
            Log.e(TAG, "decypher: file key not available");
            licensePlain = "";
        } else {
            // External file:
            // 1. Decrypt using the MD5 of the file key + the Android id
            // 2. Decrypt using the file key
            if(isExternal){
                String encryptionKey = fileKey + CommonUtils.getAndroidId(App.getAppContext());
                licensePlain = Crypto.decryptAES128(plain, Crypto.CreateMD5String(encryptionKey));
                licensePlain = Crypto.decryptAES128(licensePlain, fileKey);
            } else {
                licensePlain = Crypto.decryptAES128(plain, fileKey);
            }

        }

        return licensePlain;
    }

    /**
     * @brief Removes the preinstalled file from the filesystem
     * @param isExternal Removes the file in the external folder if true, the internal one otherwise
     * @return True is file has been deleted, false otherwise
     */
    public static boolean removeLicenseFile(boolean isExternal) {
        boolean deleted = false;
        String filename = getLicenseFilePath(isExternal);
        File f = new File(filename);
        if (f != null && f.exists()) {
            deleted = f.delete();
        }

        Log.d(TAG, "removeFile: " + "License file " + filename + (deleted? " deleted ":" didn't exist"));
        return deleted;
    }

    /**
     * Keep the Preinstalled mode active only if the server status is
     * VALUE_CONNECTION or VALUE_SERVER_ERROR
     */
    public static void updatePreinstalledMode(StatusRecord.Status serverStatus)
    {
        // Only ever turns the mode off, never on. It stays active only for VALUE_CONNECTION or
        // VALUE_SERVER_ERROR.
        if (PreinstalledInfoUtils.isPreinstalledModeActive()) {
            boolean mode = (serverStatus == StatusRecord.Status.VALUE_CONNECTION ||
                    serverStatus == StatusRecord.Status.VALUE_SERVER_ERROR);
            PreinstalledInfoUtils.setPreinstalledMode(mode);
        }
    }

    private static PreinstalledInfo parseLicenseFile(String data) {
        PreinstalledInfo obj = null;
        try {
            obj = new Gson().fromJson(data, PreinstalledInfo.class);
            // An object with both fields null counts as unparsed and becomes null, so callers only
            // test for null.
            if (obj != null && (obj.activationCode == null && obj.customId == null)) {
                // We have a null object, just return a null object so that we can avoid a field-to-field comparison
                Log.w(TAG, "parsePreinstalledFile: gson return non-null object but with null content");
                obj = null;
            }
        } catch (Exception e) {
            Log.exception(e);
        }
        return obj;
    }

    /**
     * Check the information if the preinstalled hit has been already sent. This method is available
     * even when the preinstalled mode is off
     */
    public static boolean isPreinstalledAnalyticsHitSent() {
        // Read regardless of whether preinstalled mode is active.
        SettingsManager mySettings = new SettingsManager(App.getAppContext());
        boolean sent = mySettings.getConfigBoolean(PreferenceKeys.preinstalledGaeHitSent, false);

        Log.d(TAG, "isPreinstalledAnalyticsHitSent: Preinstalled hit already sent: " + sent);

        return sent;
    }

    /**
     * Memorize if the preinstalled has been already sent, regardless of the server result
     */
    public static void setPreinstalledAnalyticsHitSent(boolean sent) {
        SettingsManager mySettings = new SettingsManager(App.getAppContext());
        mySettings.setConfigBool(PreferenceKeys.preinstalledGaeHitSent, sent);
        Log.d(TAG, "setPreinstalledAnalyticsHitSent: Preinstalled hit set to: " + sent);
    }

    /**
     * Copy the internal file to the external folder
     */
    public static void copyLicenseFileToExternal(boolean deleteFileAfterCopy) {
        // Any existing external file is deleted first. The internal content is copied still
        // encrypted with the file key and wrapped in the device-bound layer. The internal file is
        // removed only after the write succeeded. If reading, encrypting or writing fails, the
        // exception is logged and the internal file is kept.
        File externalFile = new File(getLicenseFilePath(true));
        if (externalFile.exists()) {
            Log.d(TAG, "copyLicenseFileToExternal: License file already exists in the external folder. Delete and recreate it.");
            externalFile.delete();
        }
        try {
            Log.d(TAG, "copyLicenseFileToExternal: Reading content of the internal file");
            InputStreamReader is = new InputStreamReader(new FileInputStream(new File(getLicenseFilePath(false))));
            BufferedReader reader = new BufferedReader(is);
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
            reader.close();
            is.close();

            String plain = out.toString();
            // Returns null for empty input. getBytes then throws, the exception is caught, and
            // nothing is written.
            plain = encryptLicense(plain);

            FileOutputStream fos = new FileOutputStream(externalFile);
            // getBytes uses the platform default charset.
            fos.write(plain.getBytes());
            fos.flush();
            fos.close();

            Log.d(TAG, "copyLicenseFileToExternal: External file written at " + externalFile.getAbsolutePath());

            if(deleteFileAfterCopy){
                Log.d(TAG, "copyLicenseFileToExternal: deleteFileAfterCopy set. Deleting internal file.");
                removeLicenseFile(false);
            }
        } catch (Exception e) {
            Log.exception(e);
        }
    }

    private static String encryptLicense(String data){
        // null or empty input returns null without touching settings.
        String cipheredData = null;

        if(data == null || data.isEmpty()){
            Log.e(TAG, "applyDeviceCipher: Parameter is null");
            return cipheredData;
        }

        SettingsManager mySettings = new SettingsManager(App.getAppContext());
        String fileKey = mySettings.getConfigString(PreferenceKeys.preinstalledFileKey, "");
        String psk = fileKey + CommonUtils.getAndroidId(App.getAppContext());
        cipheredData = Crypto.encryptAES128(data, Crypto.CreateMD5String(psk));

        return cipheredData;
    }

    public static void clearCachedLicense() {
        // The next getLicenseCode or getCustomId call rereads the internal file.
        cachedLicense = null;
    }
}
