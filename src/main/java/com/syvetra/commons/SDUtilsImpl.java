/*
 * Forwards the ISDUtils storage queries to SDUtils unchanged, with one call per method. Only
 * getExternalCacheDir needs the app context, which it takes from App.
 */
package com.syvetra.commons;

import com.syvetra.pandaavapi.commons.ISDUtils;
import com.syvetra.pandaavapi.utils.SDUtils;
import com.syvetra.utils.App;

import java.io.File;
import java.util.Map;

public class SDUtilsImpl implements ISDUtils {
    @Override
    public boolean isExternalStorageRemovable() {
        return SDUtils.isExternalStorageRemovable();
    }

    @Override
    public File getExternalCacheDir() {
        return SDUtils.getExternalCacheDir(App.getAppContext());
    }


    @Override
    public boolean hasExternalCacheDir() {
        return SDUtils.hasExternalCacheDir();
    }

    @Override
    public boolean hasExternalDisk() {
        return SDUtils.hasExternalDisk();
    }

    @Override
    public boolean isWritable() {
        return SDUtils.isWritable();
    }

    @Override
    public Map<String, File> getAllStorageLocations() {
        // Returns whatever map SDUtils builds, keyed by String. This method adds no copying or
        // filtering.
        return SDUtils.getAllStorageLocations();
    }
}
