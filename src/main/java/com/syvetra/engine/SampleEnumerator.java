package com.syvetra.engine;

import android.content.Context;

import com.syvetra.engine.datamodel.ILocator;
import com.syvetra.pandaavapi.datamodel.ISample;

/**
 * Walks the samples a locator describes. getSample restarts the walk and returns the first
 * sample, getNextSample returns the following ones and null at the end.
 */
public interface SampleEnumerator {

    public ISample getSample(Context context, ILocator locator);

    public ISample getNextSample(Context context, ILocator locator);

    public void reset();

    public long getSampleCount(Context context, ILocator locator);
}
