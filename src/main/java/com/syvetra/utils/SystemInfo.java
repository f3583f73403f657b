/*
 * Collects OS, device, display, app package, scan engine, storage and memory details into a
 * multi-line text report. It also offers standalone helpers for storage sizes, a language-country
 * tag, the build code name and a serial number. Every storage getter goes through getStorageBytes,
 * which yields 0 when the path is missing or StatFs fails. Building the report also asks the scan
 * engine to run its pending scans. Most failures are logged rather than thrown.
 */
package com.syvetra.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.syvetra.engine.EngineFactory;
import com.syvetra.engine.IAvEngine;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SDUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Provides helper methods to get phone data relatives to system, hardware
 * and installed software.
 *
 */
public class SystemInfo {

    public static final String TAG = "SystemInfo";

    /**
     * Primary shared storage size; the boolean passed to getStorageBytes picks total (false) or
     * free (true) bytes.
     */
    public static long getExternalStorageTotal() {
        String external_storage_folder = Environment.getExternalStorageDirectory().getPath();
        return getStorageBytes(external_storage_folder, false);
    }
    public static long getExternalStorageFree() {
        String external_storage_folder = Environment.getExternalStorageDirectory().getPath();
        return getStorageBytes(external_storage_folder, true);
    }

    /**
     * Same as the external pair, but measured on the data directory.
     */
    public static long getInternalStorageTotal() {
        String internal_storage_folder = Environment.getDataDirectory().getPath();
        return getStorageBytes(internal_storage_folder, false);
    }
    public static long getInternalStorageFree() {
        String internal_storage_folder = Environment.getDataDirectory().getPath();
        return getStorageBytes(internal_storage_folder, true);
    }

    /**
     * Provides a report including major information about the unit
     * @return A textual report
     */
    @SuppressLint("NewApi")
    public static String getSystemInfoReport() {
        // Sections are appended in order. An exception inside the try block below stops further
        // sections but keeps everything already appended.
        String report = "";
        DisplayMetrics dm = null;

        String osver=System.getProperty("os.version");
        // Appends the os.version system property followed by the build's incremental value in
        // parentheses.
        report +="System info:\n OS Version: "+osver + "(" + Build.VERSION.INCREMENTAL + ")";

        report += "\n OS API Level: " + Build.VERSION.RELEASE;

        report += "\n Unique ID: " + CommonUtils.getAndroidId(App.getAppContext());

        report += "\n ManuFacturer: " + Build.MANUFACTURER;
        report += "\n Brand: " + Build.BRAND;

        report +="\n Board: "+android.os.Build.BOARD;
        report +="\n Display: "+android.os.Build.DISPLAY;
        report +="\n Device: "+android.os.Build.DEVICE;

        // May call hidden system properties through reflection; see getSerialNumber.
        report += "\n Serial number: " + getSerialNumber();
        report += "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")"; // Model

        // This display block sits outside the try block, so an exception here is not caught by it.
        dm=new DisplayMetrics();
        if (dm!=null){
            WindowManager wm = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            // Fills dm with the default display's size in pixels, reported as width x height.
            wm.getDefaultDisplay().getMetrics(dm);
            report += "\n Resolution: " + Integer.toString(dm.widthPixels) + "x" + Integer.toString(dm.heightPixels);
        }

        // apk info
        try {
            PackageInfo packageinfo = PackageUtils.getPackageInfo(App.getAppContext().getPackageName(), 0);
            // Apk details are omitted when no package info comes back.
            if (packageinfo != null) {
                report += "\n\nApk info: ";
                report += "\n APK Version Code: " + Integer.toString(packageinfo.versionCode);
                report += "\n APK Version Name: " + packageinfo.versionName;
                // Install and update times are appended as raw millisecond counts.
                report += "\n First install time: " + packageinfo.firstInstallTime;
                report += "\n Last update time: " + packageinfo.lastUpdateTime;
            }

            // retrieve engine info and do some other scan stuff
            IAvEngine scanEngine = EngineFactory.createEngine(App.getAppContext());
            IAvEngine.ScanInfo ScanInfo = scanEngine.getEngineInfo();
            if (ScanInfo != null) {
                report += "\n\nEngine info: ";
                report += "\n Version: " + ScanInfo.engineVersion;
                report += "\n Definitions version: " + ScanInfo.definitionsVersion;
            }

            // attempt to execute pending scans
            scanEngine.runPendingScans();

            // retrieve storage info
            report += "\n\nStorage: ";
            // Formatter.formatFileSize turns the byte count into a localized size string with
            // units.
            report += "\n Internal: " + Formatter.formatFileSize(App.getAppContext(), getInternalStorageTotal());
            report += "\n Internal free: " + Formatter.formatFileSize(App.getAppContext(), getInternalStorageFree());
            // External lines appear only when SDUtils reports an external disk; the SD card lines
            // below depend separately on a folder being found.
            if(SDUtils.hasExternalDisk()) {
                report += "\n External: " + Formatter.formatFileSize(App.getAppContext(), getExternalStorageTotal());
                report += "\n External free: " + Formatter.formatFileSize(App.getAppContext(), getExternalStorageFree());
            }
            if (SDUtils.getExternalSDCardFolder(App.getAppContext())!= null) {
                report += "\n External SDCard: " + Formatter.formatFileSize(App.getAppContext(), getExternalSdCardTotal());
                report += "\n External SDCard free: " + Formatter.formatFileSize(App.getAppContext(), getExternalSdCardFree());
            }

            // totalMem is only available from JellyBean
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // ram max
                ActivityManager am = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
                // MemoryInfo.totalMem needs API 16, hence the version guard above.
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                report += "\n Memory ram: " + Formatter.formatFileSize(App.getAppContext(), mi.totalMem);
            }
        }
        catch(Exception ex) {
            // The broad catch keeps report building from failing outright.
            Log.e(TAG, "Generic exception retrieving system info");
            Log.exception(ex);
        }

        return report;
    }

    /**
     * Returns 0 when no SD card folder is found, the same value getStorageBytes gives on failure.
     */
    public static long getExternalSdCardTotal() {
        String external_storage_folder = SDUtils.getExternalSDCardFolder(App.getAppContext());
        if (external_storage_folder != null) {
            return getStorageBytes(external_storage_folder, false);
        } else {
            return 0;
        }
    }

    public static long getExternalSdCardFree() {
        String external_storage_folder = SDUtils.getExternalSDCardFolder(App.getAppContext());
        if (external_storage_folder != null) {
            return getStorageBytes(external_storage_folder, true);
        } else {
            return 0;
        }
    }

    /**
     * Retrieve the locale formatted in language-country format, for
     * example: es-ES
     * @return the formatted locale
     */
    public static String getLocaleTag(){
        String result = "";
        // An empty country leaves only the language, so Spanish in Spain gives "es-ES" and
        // language alone gives "es".
        Locale current = App.getAppContext().getResources().getConfiguration().locale;
        String lang=current.getLanguage();
        String country=current.getCountry();
        result = result + lang;
        if(country != null && country.length()!=0){
            result = result + "-" + country;
        }

        return result;
    }


    /**
     * Multiplies block count by block size. Both variables are long, so the int values from the
     * older API are widened before multiplying; for example, 4096-byte blocks times 1,000,000
     * blocks gives 4,096,000,000. Returns 0 if the path does not exist or anything throws.
     */
    private static long getStorageBytes(String path, boolean free) {
        long total_bytes = 0;
        try {

            File file = new File(path);
            if (file.exists()) {
                StatFs statFs = new StatFs(path);

                long block_size;
                long sector_count;
                // The long-returning StatFs methods exist only from API 18.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    block_size = statFs.getBlockSizeLong();
                    if(free) {
                        // Available blocks are those usable by apps, which can be fewer than all
                        // free blocks.
                        sector_count =  statFs.getAvailableBlocksLong();
                    } else {
                        sector_count =  statFs.getBlockCountLong();
                    }
                } else {
                    block_size = statFs.getBlockSize();
                    if(free) {
                        sector_count =  statFs.getAvailableBlocks();
                    } else {
                        sector_count =  statFs.getBlockCount();
                    }
                }
                total_bytes = sector_count * block_size;
            }
        } catch (Exception ex) {
            Log.exception(ex);
        }

        return total_bytes;
    }

    // Return the OS build version name.
    public static String getBuildVersionName()
    {
        String build_version_name = null;

        // Scans the public constants of Build.VERSION_CODES and returns the name of the first one
        // equal to the running SDK level, or null if none matches. When several constants share a
        // value, the winner depends on getFields order, which is unspecified.
        for (Field field : Build.VERSION_CODES.class.getFields())
        {
            String field_name = field.getName();
            // The -1 default means a field that fails to read never matches.
            int field_value = -1;

            try {
                // For static fields the object argument is ignored, so any instance works.
                field_value = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // If the value matches the fields API level, we have a match for the name.
            if (field_value == Build.VERSION.SDK_INT) {
                build_version_name = field_name;
                return  build_version_name;
            }
        }

        return build_version_name;
    }


    /** Get the phone's serial number.
     * <p/>
     * Tries the ril and sys serial number system properties and falls back
     * to Build.SERIAL when neither is available.
     *
     * @return The phone's serial number.
     */
    public static String getSerialNumber() {
        Log.i(TAG, "getManufacturerSerialNumber");
        String serial = null;

        try {
            Log.i(TAG, "try ril ");
            // SystemProperties is not public API, so it is reached by reflection. "get" is static,
            // so the receiver passed to invoke is ignored, and "unknown" comes back when the key
            // is absent.
            Class class_ril = Class.forName("android.os.SystemProperties");
            serial = (String) class_ril.getMethod("get", String.class, String.class).invoke(class_ril, "ril.serialnumber" , "unknown");
            Log.i(TAG, "ril returns " + serial);
        }
        catch (Exception exc) {
            Log.exception(exc);
        }

        // Falls through to the next source only when the previous one gave null or the "unknown"
        // default.
        if (serial == null || serial.equals("unknown")) {
            try {
                Log.i(TAG, "try sys ");
                Class class_sys = Class.forName("android.os.SystemProperties");
                serial = (String) class_sys.getMethod("get", String.class, String.class).invoke(class_sys, "sys.serialnumber" , "unknown");
                Log.i(TAG, "sys returns " + serial);
            }
            catch (Exception exc) {
                Log.exception(exc);
            }
        }

        if (serial == null || serial.equals("unknown")) {
            Log.i(TAG, "try build");
            // Last resort; whatever Build.SERIAL holds is returned as is.
            serial = Build.SERIAL;
            Log.i(TAG, "build returns " + serial);
        }

        return serial;
    }
}
