package com.syvetra.engine;

import android.content.Context;

import com.syvetra.engine.datamodel.ILocator;
import com.syvetra.engine.datamodel.LocatorRetry;
import com.syvetra.pandaavapi.datamodel.ISample;
import com.syvetra.pandaavapi.utils.Log;

import java.util.ArrayList;

/**
 * Yields again the samples a retry locator carries, packages first and files after.
 */
public class RetryEnumerator implements SampleEnumerator {

    public static String LOG_TAG = "RetryEnumerator";

    private ArrayList<ISample> samples = null;
    private int currentIndex = -1;

    @Override
    public ISample getSample(Context context, ILocator locator) {
        samples = null;
        currentIndex = -1;
        if (locator != null && locator.getType() == ILocator.LocatorType.LOCATOR_TYPE_RETRY) {
            samples = ((LocatorRetry) locator).getSamples();
        } else {
            Log.e(LOG_TAG, "Wrong locator type!!");
        }
        return getNextSample(context, locator);
    }

    @Override
    public ISample getNextSample(Context context, ILocator locator) {
        if (samples == null) {
            return null;
        }
        currentIndex++;
        if (currentIndex >= samples.size()) {
            return null;
        }
        return samples.get(currentIndex);
    }

    @Override
    public void reset() {
        samples = null;
        currentIndex = -1;
    }

    @Override
    public long getSampleCount(Context context, ILocator locator) {
        if (locator != null && locator.getType() == ILocator.LocatorType.LOCATOR_TYPE_RETRY) {
            return ((LocatorRetry) locator).getSamples().size();
        }
        return 0;
    }
}
