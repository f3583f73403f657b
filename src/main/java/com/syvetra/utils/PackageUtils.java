package com.syvetra.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.syvetra.pandaavapi.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

public class PackageUtils
{
    private static final String TAG = "PackageUtils";

    public static PackageManager getPackageManager()
    {
        PackageManager pm = null;
        try
        {
            pm = App.getAppContext().getPackageManager();
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
        return pm;
    }


    public static PackageManager getPackageManager( Context c )
    {
        PackageManager pm = null;
        try
        {
            pm = c.getPackageManager();
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
        return pm;
    }

    /**
     * getPackageInfo
     *
     * Get the appropriate PackageInfo data for the given package name.
     *
     * @param packageName Package name you want to get the data
     * @return PackageInfo PackageInfo data of the given package.
     */
    public static PackageInfo getPackageInfo(String packageName, int flags)
    {
        PackageInfo info = null;

        // Return null if packageName is null or empty
        if ( ( packageName != null ) && !packageName.isEmpty() ) {
            try {
                PackageManager pm = getPackageManager();
                if ( pm != null ) {
                    info = pm.getPackageInfo(packageName, flags);
                }
            } catch (Exception e) {
                Log.exception(e);
            }
        }

        return info;
    }

    /**
     * getArchivePackageInfo
     *
     * Get the package info from package path.
     *
     * @param packagePath from which you want to get the data
     * @return PackageInfo PackageInfo data of the given package path.
     */
    public static PackageInfo getArchivePackageInfo(String packagePath, int flags)
    {
        PackageInfo info = null;
        if(packagePath!=null && !packagePath.isEmpty()) {
            try {
                PackageManager pm = getPackageManager();
                if (pm != null) {
                    info = pm.getPackageArchiveInfo(packagePath,flags);
                }
            } catch (Exception e) {
                Log.exception(e);
            }
        }
        return info;
    }

    /**
     * getInstalledPackageInfos
     *
     * Get all installed packages on the platform.
     *
     * @param flags flags for filtering data in getInstalledPackages
     * @return List<PackageInfo> List of package data
     */
    public static List<PackageInfo> getInstalledPackageInfos(int flags) {
        List<PackageInfo> infos = null;
        try {
            PackageManager pm = getPackageManager();

            if (pm != null) {
                infos = pm.getInstalledPackages(flags);
            }

            // If getInstalledPackages() returns nothing, fall back to the shell
            if ((infos == null) || (infos.isEmpty())) {
                Log.d(TAG, "getPackageInfo: getPackageManager return empty or null. Try with shell");
                infos = getPackageInfosFromShell(flags);
            }
        } catch (Exception e) {
            Log.exception(e);
            infos = getPackageInfosFromShell(flags);
        }

        Log.d(TAG, "getPackageInfo: Package list size: " + ((infos == null) ? "null" : infos.size()));

        return infos;
    }

    /**
     * getPackageInfosFromShell
     *
     * Get the installed packages by running "pm list packages" and resolving each
     * listed package name through the package manager.
     *
     * @param flags Filtering list for getInstalledPackages
     * @return List<PackageInfo> List of PackageInfo objects
     */
    private static List<PackageInfo> getPackageInfosFromShell(int flags )
    {
        List<PackageInfo> packages = new ArrayList<>();
        BufferedReader br = null;

        try {
            PackageManager pm = getPackageManager();

            Process process = Runtime.getRuntime().exec("pm list packages");
            br = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String packageName;
            String line;
            while ((line = br.readLine()) != null) {
                packageName = line.substring(line.indexOf(':') + 1);

                if (pm != null) {
                    try {
                        packages.add(pm.getPackageInfo(packageName, flags));
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.exception(e);
                    }
                }
            }

            process.waitFor();
        } catch (Exception e) {
            Log.exception(e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.exception(e);
                }
            }
        }

        Log.d(TAG, "getPackageInfoFromShell: Package list size: " + ((packages == null) ? "null" : packages.size()));

        return packages;
    }

    /**
     * isPackageInstalled
     *
     * Get whether the given package is already installed on the
     * device or not.
     *
     * @param packageName Package name to check
     * @return True: package is installed, False otherwise.
     */
    public static boolean isPackageInstalled(String packageName)
    {
        PackageInfo info = getPackageInfo(packageName, 0);

        boolean installed = (info != null);
        Log.i(TAG, "package " + packageName + " is installed "+installed);
        return installed;
    }

    /**
     * getInstalledPackageCount
     *
     * Get the number of packages installed on the device.
     *
     * @param c Context
     * @return Number of installed packages.
     */
    public static int getInstalledPackageCount( Context c )
    {
        PackageManager pm = PackageUtils.getPackageManager();
        return ( ( pm != null )? pm.getInstalledPackages( 0 ).size() : 0 );
    }

    public static class PackageData {
        public String label="";
        public String packageName="";
        public String versionName="";
        public int versionCode=0;
        public Drawable icon;
    }

    public static String getAppLabel(PackageManager pm, String packageName){

        String name = packageName;
        try {

            if(pm!=null) {
                final ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

                // Check all string contained in android:label in the android manifest.
                // i.e.: <application android:allowBackup="true" android:label="@string/app_name" > <-- @string/app_name

                CharSequence foregroundAppName = pm.getApplicationLabel(ai);
                if(foregroundAppName!=null){
                    name = foregroundAppName.toString();
                }
            }
        } catch ( PackageManager.NameNotFoundException e){
            // do nothing. just return package name
        }

        return name;
    }

    public static String getAppLabelByName(String packageName){

        String name = packageName;
        PackageManager pm = getPackageManager();
        try {


                final ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

                // Check all string contained in android:label in the android manifest.
                // i.e.: <application android:allowBackup="true" android:label="@string/app_name" > <-- @string/app_name
                CharSequence foregroundAppName = pm.getApplicationLabel(ai);
                if(foregroundAppName!=null){
                    name = foregroundAppName.toString();
                }

        } catch ( Exception e){
            // do nothing. just return package name
        }

        return name;
    }
    public static PackageData getPackageData(Context c, String packageName) {

        PackageData packageData = null;
        PackageInfo info=null;
        try{

            Log.d(TAG, "getPackageData: Getting data for package " + packageName);

            info = PackageUtils.getPackageInfo(packageName, 0);
            if (info != null) {
                packageData = new PackageData();
                packageData.label = info.applicationInfo
                        .loadLabel(c.getPackageManager()).toString();
                packageData.packageName = info.packageName;
                packageData.versionName = info.versionName;
                packageData.versionCode = info.versionCode;
                packageData.icon = info.applicationInfo.loadIcon(c.getPackageManager());

                Log.d(TAG, "getPackageData: Data for package " + packageName +
                        ((packageData == null)? "not found": "found"));
            }

        }catch (Exception e){
            Log.e(TAG, "getPackageData: Exception when retrieving the list of installed packages");
            Log.exception(e);
            packageData = null;
        }

        return packageData;
    }

    /**
     * getSourceDir
     *
     * @param packageName
     * @return String with the source directory of the application, or null if not found
     */
    public static String getSourceDir(PackageManager pm, String packageName){

        String sourceDir = null;
        try {

            if(pm!=null) {
                final ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                sourceDir = ai.sourceDir;

            }
        } catch ( PackageManager.NameNotFoundException e){
            // do nothing. just return null
        }

        return sourceDir;
    }

    /**
     * getZipEntryCount
     *
     * @param packageName
     * @return Number of file inside the package
     */
    public static int getZipEntryCount(PackageManager pm, String packageName){
        ApplicationInfo ai;
        int numberOfEntries = -1;

        try{
            ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            ZipFile zf = new ZipFile(ai.sourceDir);

            if(zf!=null){
                numberOfEntries = zf.size();
                zf.close();
            }

        } catch (Exception e) {
            Log.exception(e);
            Log.e(TAG, "getNumberFilesInsidePackage: Exception when retrieving the number of zip files");
        }

        return numberOfEntries;
    }

    public static String getInstallerPackageName(PackageManager pm, String packageName){

        String installerPackageName = null;
        try {

            if(pm!=null) {
                installerPackageName= pm.getInstallerPackageName(packageName);
            }
        } catch ( Exception e){
            Log.exception(e);
        }

        return installerPackageName;
    }
    public static boolean isSystemApp(PackageManager pm, String packageName){
        boolean isSystemApp = false;
        try {

            if(pm!=null) {
                final ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                isSystemApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            }
        } catch ( Exception e){
            Log.exception(e);
        }
        return isSystemApp;
    }

    public static Drawable getAppIcon(String packageName){
        Drawable appDrawable=null;
        PackageManager pm= getPackageManager();
        try{
            final ApplicationInfo ai = pm.getApplicationInfo( packageName, PackageManager.GET_META_DATA);
            appDrawable=ai.loadIcon(pm);
        }catch ( Exception e){
            // no icon available, return null
        }
        return appDrawable;
    }

    /**
     * getCurrentVersionCode
     *
     * Get the version code from the current version of the app
     *
     * @return int with the current version of the app
     */
    public static int getCurrentVersionCode() {
        int iVersion = 0;

        if ( App.getAppContext() != null) {
            PackageInfo packageInfo = PackageUtils.getPackageInfo(App.getAppContext().getPackageName(), 0);
            if (packageInfo != null) {
                iVersion = packageInfo.versionCode;
            }
        }

        return iVersion;
    }
}
