package com.syvetra.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.syvetra.engine.datamodel.ILocator;
import com.syvetra.engine.datamodel.LocatorPackage;
import com.syvetra.engine.datamodel.SamplePackage;
import com.syvetra.pandaavapi.commons.IExclusionsManager;
import com.syvetra.pandaavapi.datamodel.ISample;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.ExclusionsManager;
import com.syvetra.utils.PackageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Enumerates installed packages: every installed package that is not excluded for a device
 * locator, or the one package a package locator names. The sample descriptor is the APK path.
 */
public class PackageEnumerator implements SampleEnumerator {

    public static String LOG_TAG = "PackageEnumerator";

    private ArrayList<SamplePackage> samples = null;
    private int currentIndex = -1;

    @Override
    public ISample getSample(Context context, ILocator locator) {
        samples = buildSampleList(context, locator);
        currentIndex = -1;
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
        ArrayList<SamplePackage> list = buildSampleList(context, locator);
        long count = (list != null) ? list.size() : 0;
        Log.d(LOG_TAG, "Total number of samples: " + count);
        return count;
    }

    private ArrayList<SamplePackage> buildSampleList(Context context, ILocator locator) {
        ArrayList<SamplePackage> list = new ArrayList<SamplePackage>();

        try {
            if (locator.getType() == ILocator.LocatorType.LOCATOR_TYPE_PACKAGE) {
                String packageName = ((LocatorPackage) locator).getValue();
                PackageInfo info = PackageUtils.getPackageInfo(packageName, 0);
                if (info != null) {
                    list.add(toSample(info));
                } else {
                    Log.e(LOG_TAG, "Package not found: " + packageName);
                }
            } else if (locator.getType() == ILocator.LocatorType.LOCATOR_TYPE_DEVICE) {
                IExclusionsManager exclusions = ExclusionsManager.getInstance(context);
                List<PackageInfo> infos = PackageUtils.getInstalledPackageInfos(0);
                if (infos != null) {
                    for (PackageInfo info : infos) {
                        if ((exclusions != null) &&
                                exclusions.isExcluded(IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_PACKAGE, info.packageName)) {
                            Log.d(LOG_TAG, "Excluded package " + info.packageName);
                            continue;
                        }
                        list.add(toSample(info));
                    }
                }
            } else {
                Log.e(LOG_TAG, "Wrong locator type!!");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception while enumerating packages");
            Log.exception(e);
        }
        return list;
    }

    private SamplePackage toSample(PackageInfo info) {
        SamplePackage sample = new SamplePackage();
        sample.setPackageName(info.packageName);
        ApplicationInfo appInfo = info.applicationInfo;
        if (appInfo != null) {
            sample.setDescriptor(appInfo.sourceDir);
        }
        return sample;
    }
}
