package com.syvetra.pandaavapi.commons;

import java.io.File;
import java.util.Map;

/*
    External storage services handed to the engine.
 */
public interface ISDUtils {

    boolean isExternalStorageRemovable();

    File getExternalCacheDir();

    boolean hasExternalCacheDir();

    boolean hasExternalDisk();

    boolean isWritable();

    Map<String, File> getAllStorageLocations();
}
