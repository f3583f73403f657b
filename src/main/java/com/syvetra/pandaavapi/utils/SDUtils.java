/*
 * Finds external storage folders on Android: the app's external cache folder, the primary storage
 * root, a secondary SD card root, and a map of writable mount points read from /proc/mounts and
 * /system/etc/vold.fstab. getScannablePathList combines the primary root from
 * getExternalStorageFolder with the secondary root from getExternalSDCardFolder. Below API 19,
 * when no secondary card is found, it uses getAllStorageLocations instead. No state is kept
 * between calls, and exceptions are passed to Log.exception and turned into a null result.
 */
package com.syvetra.pandaavapi.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class SDUtils {
    private static final String LOG_TAG = "SDUtils";

    public static final String SD_CARD = "sdCard";
    public static final String EXTERNAL_SD_CARD = "externalSdCard";

    public static final int IO_BUFFER_SIZE = 8 * 1024;

    /**
     * Don't let anyone instantiate this class.
     */
    private SDUtils() {}

    /**
     * Below API 9 the platform check is not available, so the storage is reported as removable by
     * default.
     */
    @TargetApi(9)
    public static boolean isExternalStorageRemovable() {
        if (Build.VERSION.SDK_INT >= 9) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    /**
     * From API 8 this returns the context's own external cache folder; otherwise it builds the
     * path as the external storage root plus /Android/data/<package>/cache/. Any exception is
     * logged and gives null, and Log.getLogFileFolder passes that result on as the parent of the
     * log folder.
     */
    public static File getExternalCacheDir(Context context) {
        File externalCacheFolder = null;
        try {
            if (hasExternalCacheDir()) {
                externalCacheFolder = context.getExternalCacheDir();
            } else {
                final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
                externalCacheFolder = new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
            }
        } catch (Exception ex) {
            Log.exception(ex);
            externalCacheFolder = null;
        }

        return externalCacheFolder;
    }

    public static boolean hasExternalCacheDir() {
        return Build.VERSION.SDK_INT >= 8;
    }

    /**
     * Only MEDIA_MOUNTED counts, so a card mounted read-only is reported as no disk.
     */
    public static boolean hasExternalDisk() {
        final String state = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Gives the same answer as hasExternalDisk; the read-only branch is kept apart only to make
     * the two cases plain.
     */
    public static boolean isWritable() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            return true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            return false;
        } else {
            return false;
        }
    }

    /**
     * Keeps the mount points listed in both /proc/mounts and vold.fstab, then keeps only existing
     * writable directories. Two points that show the same folder content count once. Both lists
     * are seeded with /mnt/sdcard, so that path always survives the intersection step.
     */
    public static Map<String, File> getAllStorageLocations() {
        
        Map<String, File> map = new HashMap<String, File>(10);
        
        List<String> mountPathList = new ArrayList<String>(10);
        List<String> vfsPathList = new ArrayList<String>(10);
        
        // Hardcoded qualified as default
        mountPathList.add("/mnt/sdcard");
        vfsPathList.add("/mnt/sdcard");
        
        try {
            File physicalStorageFile = new File("/proc/mounts");
            if(physicalStorageFile.exists()) {
                Scanner sc = new Scanner(physicalStorageFile);
                try {
                while(sc.hasNext())
                {
                    String line = sc.nextLine();

                    if (line.startsWith("/dev/block/vold/")) { // /dev/block/vold/179:25
                        // The mount point is the second space-separated field:
                        // "/dev/block/vold/179:25 /mnt/media/SDCARD vfat ..." gives
                        // "/mnt/media/SDCARD". /mnt/sdcard is skipped because it was seeded
                        // already.
                        String sdCardSuspectPath = line.split(" ")[1]; // /mnt/media/SDCARD
                        if (!sdCardSuspectPath.equals("/mnt/sdcard")) {
                            
                            mountPathList.add(sdCardSuspectPath);
                        }
                        
                    }
                }
                } finally {
                    sc.close();
                }
            }
        } catch (Exception ex) {
            Log.exception(ex);
        }
        
        try {
        
            File physicalStorageFile = new File("/system/etc/vold.fstab");
            
            if(physicalStorageFile.exists()) {
                Scanner sc = new Scanner(physicalStorageFile);
                try {
                while(sc.hasNext())
                {
                    String line = sc.nextLine();
                    if (line.startsWith("dev_mount")) {
                        // The mount point is the third field. For "dev_mount sdcard
                        // /mnt/sdcard/external_sd:auto ..." the field is
                        // "/mnt/sdcard/external_sd:auto", and the colon strip below turns it into
                        // "/mnt/sdcard/external_sd".
                        String sdCardSuspectPath = line.split(" ")[2]; // /mnt/media/SDCARD
                        // Strip anything after a ':' from the mount point
                        if (sdCardSuspectPath.contains(":")) {
                            sdCardSuspectPath = sdCardSuspectPath.substring(0, sdCardSuspectPath.indexOf(":"));
                        }
                        if (!sdCardSuspectPath.equals("/mnt/sdcard")) {
                            
                            vfsPathList.add(sdCardSuspectPath);
                        }
                        
                    }
                    
                }
                } finally {
                    sc.close();
                }
            }
        } catch (Exception ex) {
            Log.exception(ex);
        }

        
        List<String> detectionsList = new ArrayList<String>(10);

        // Only paths that appear in both sources go on; the rest are dropped before any
        // file-system checks.
        for (int i = 0; i < mountPathList.size(); i++) {
            String mountPath = mountPathList.get(i);
            
            if (vfsPathList.contains(mountPath)) {
                detectionsList.add(mountPath);
            }
        }
        
        mountPathList.clear();
        mountPathList.addAll(detectionsList);

        vfsPathList.clear();
        
        List<String> existsList = new ArrayList<String>(10);
        
        for (String path : mountPathList) {
            boolean isExists = true;
            File dir = new File(path);
            if (dir != null && dir.exists() && dir.isDirectory() && dir.canWrite()) {
                
                // Fingerprint of the directory content, used to skip duplicated mount points
                String filesCrc = "[";
                // The fingerprint lists the name hash and length of each entry, for example
                // "[98765:0, 4321:2048, ]". An empty or unreadable folder gives "[]".
                File[] dirContent = dir.listFiles();
                if (dirContent != null) { // listFiles may return null even for writable folders
                    for(File f : dirContent) {
                        filesCrc += f.getName().hashCode()+":"+f.length()+", ";
                    }
                }
                filesCrc += "]";
                // A later mount point whose fingerprint matches an earlier one is treated as the
                // same storage and not added. Two distinct empty folders also match, so only the
                // first of them is kept.
                if (existsList.contains(filesCrc)) {
                    isExists = false;
                }
                
                // The name comes from the map size before insertion: the first kept folder is
                // sdCard, the second externalSdCard, and the third sdCard_2. A skipped duplicate
                // does not use up a name.
                String name = "sdCard_" + map.size();
                if (map.size() == 0) {
                    name = "sdCard";
                } else if (map.size() == 1) {
                    name = "externalSdCard";
                }
                
                if (isExists) {
                    existsList.add(filesCrc);
                    map.put(name, dir);
                }
            }            
        }

        mountPathList.clear();
        
        // If nothing qualifies, the map still returns the platform's external storage directory
        // under SD_CARD, so callers get at least one entry.
        if (map.isEmpty()) {
            map.put(SD_CARD, Environment.getExternalStorageDirectory());
        }
        
        return map;
    }


    /**
     * Gets the Secondary storage locations available on this device.
     */
    public static String getExternalSDCardFolder(Context context) {

        // Below API 19 it reads SECONDARY_STORAGE and takes the first colon-separated entry:
        // "/storage/extSdCard:/storage/usbdisk" gives "/storage/extSdCard/". From API 19 it looks
        // at the app's external files folders and returns the volume root of the first one not
        // under the primary root. If none is found, it returns null.
        String externalFolder = null;
        String extStorage;


        try {
            if (Build.VERSION.SDK_INT < 19) {

                String secondPath = System.getenv("SECONDARY_STORAGE");

                if (secondPath != null) {
                    String[] parts = secondPath.split(":");

                    externalFolder = parts[0] + "/";
                }
            }
            else {

                extStorage = getExternalStorageFolder();

                File files[] = context.getExternalFilesDirs(null);
                // A single entry means only primary storage is present, so no secondary folder is
                // looked for.
                if (files != null && files.length > 1) {
                    for (File file : files) {
                        // Entries can be null for volumes that are not available right now, so
                        // they are skipped.
                        if (file == null) {
                            continue;
                        }

                        // If the primary root is unknown, no entry can be compared against it, so
                        // the result stays null.
                        if (extStorage != null && !extStorage.isEmpty()) {
                            String filesPath = file.getAbsolutePath();
                            if (!filesPath.startsWith(extStorage)) {
                                int idx = filesPath.indexOf("/Android/data/");
                                if (idx >= 0 && idx <= filesPath.length()) {
                                    // The path is cut at /Android/data/:
                                    // "/storage/ABCD-1234/Android/data/pkg/files" gives
                                    // "/storage/ABCD-1234/". A trailing slash is then added if
                                    // missing, to match the format of getExternalStorageFolder.
                                    externalFolder = filesPath.substring(0, idx);

                                    if (!externalFolder.endsWith("/")) {
                                        externalFolder += "/";
                                    }
                                }
                            }

                        }
                        if (externalFolder != null) {
                            break;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Log.exception(ex);
        }

        return externalFolder;
    }

    /**
     * Gets the external storage paths to scan.
     */
    public static ArrayList<String> getScannablePathList(Context context) {

        // Returns null when an exception occurs, and on older APIs when the storage map is empty;
        // otherwise it returns a list, which may be empty.
        ArrayList<String> result = null;

        try {
            result = new ArrayList<String>();

            String mExternalPrimaryExtStorage = getExternalStorageFolder();
            String mExternalSecondaryExtStorage = getExternalSDCardFolder(context);


            if (android.os.Build.VERSION.SDK_INT < 19) {
                
                if (mExternalSecondaryExtStorage != null) {
                    // External sd card detected. System mount point is added
                    // intentionally
                    Log.d(LOG_TAG, "getExternalStoragePathsForScan: External sdcard detected");

                    result.add(mExternalPrimaryExtStorage);
                    result.add(mExternalSecondaryExtStorage);
                }
                else {
                    // No external sd card detected. Fall back to the detected
                    // storage locations
                    Log.d(LOG_TAG, "getExternalStoragePathsForScan: No external sdcard.");
                    
                    // The map is a HashMap, so the folders come out in no fixed order.
                    Map<String, File> ml = getAllStorageLocations();
                    if (ml != null && !ml.isEmpty()) {
                        
                        for (Map.Entry<String, File> entry : ml.entrySet()) {
    
                            result.add(entry.getValue().getAbsolutePath());
                            
                        }
                    }
                    else {
                        
                        Log.e(LOG_TAG, "getExternalStoragePathsForScan: Error. Can't get storage locations!");
                        result = null;
                    }
                    
                }

            }
            else {

                // On API 19 and above, each root is added only when it is known, so the list may
                // hold zero, one or two paths.
                if (mExternalPrimaryExtStorage != null) {
                    result.add(mExternalPrimaryExtStorage);
                }

                if (mExternalSecondaryExtStorage != null) {
                    result.add(mExternalSecondaryExtStorage);
                }

            }



        } catch (Exception ex) {
            Log.exception(ex);
            result = null;
        }

        return result;
    }

    public static File getExternalFilesDir(Context context) {
        
        return context.getExternalFilesDir(null);
    }

    /**
     * Returns the external storage root with a trailing slash when it is mounted, even read-only,
     * and null otherwise. getExternalSDCardFolder uses this value as a prefix with startsWith.
     */
    public static String getExternalStorageFolder() {
        String stoageFolder = null;
        
        String state = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

            stoageFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        }
        
        return stoageFolder;
        
    }
}
