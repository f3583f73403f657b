package com.syvetra.engine;

import android.content.Context;

import com.syvetra.engine.datamodel.ILocator;
import com.syvetra.engine.datamodel.SampleFile;
import com.syvetra.pandaavapi.datamodel.ISample;
import com.syvetra.pandaavapi.utils.Log;

import java.io.File;

/**
 * Yields the single file a file locator names. The descriptor is the absolute path and the path
 * the file name, as StorageEnumerator sets them.
 */
public class FileEnumerator implements SampleEnumerator {

    public static String LOG_TAG = "FileEnumerator";

    @Override
    public ISample getSample(Context context, ILocator locator) {
        if (locator == null || locator.getType() != ILocator.LocatorType.LOCATOR_TYPE_FILE) {
            Log.e(LOG_TAG, "Wrong locator type!!");
            return null;
        }
        File file = new File(locator.getDescriptor());
        SampleFile sample = new SampleFile();
        sample.setPath(file.getName());
        sample.setDescriptor(file.getAbsolutePath());
        return sample;
    }

    /**
     * Always null: the only sample is the one returned by getSample.
     */
    @Override
    public ISample getNextSample(Context context, ILocator locator) {
        return null;
    }

    @Override
    public void reset() {
    }

    @Override
    public long getSampleCount(Context context, ILocator locator) {
        return 1;
    }
}
