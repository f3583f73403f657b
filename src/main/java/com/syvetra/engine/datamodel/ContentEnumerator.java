/*
 * Wraps the descriptor of a content-type locator as one SampleContent whose name and descriptor
 * are both that string. getSample does the wrapping, getNextSample always returns null and
 * getSampleCount always reports 1, so each locator yields at most one sample. A locator of any
 * other type, or an exception while building, is logged and gives null.
 */
package com.syvetra.engine.datamodel;

import android.content.Context;

import com.syvetra.engine.SampleEnumerator;
import com.syvetra.pandaavapi.datamodel.ISample;
import com.syvetra.pandaavapi.utils.Log;

public class ContentEnumerator implements SampleEnumerator {
    public static String TAG = "ContentEnumerator";

    @Override
    public ISample getSample(Context context, ILocator locator) {
        return enumerateSample(context, locator);
    }

    @Override
    public ISample getNextSample(Context context, ILocator locator) {
        // Always null: a content locator yields only the sample that getSample returns.
        return null;
    }

    @Override
    public void reset() {

    }

    private ISample enumerateSample(Context context, ILocator locator){
        ISample sample = null;
        SampleContent appSample = null;
        try{
            if (locator.getType() == ILocator.LocatorType.LOCATOR_TYPE_CONTENT){
                appSample = (SampleContent) createSample(locator.getDescriptor());
                sample = appSample;
            }
            else {
                Log.e(TAG,"Wrong locator type!!");
            }
        }catch (Exception e){
            Log.e(TAG, "Exception while enumerating file");
            com.syvetra.pandaavapi.utils.Log.exception(e);
        }

        return sample;
    }

    private ISample createSample(String content){
        SampleContent sc = new SampleContent();
        sc.setName(content);
        sc.setDescriptor(content);
        return sc;
    }

    @Override
    public long getSampleCount(Context context, ILocator locator) {
        long ret = 1;

        Log.d(TAG, "Total number of samples: " + ret);

        return ret;
    }


}
