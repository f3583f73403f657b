/*
 * Part of the stand-in for the outside detection technology (see TechLoader): MD5 lookup of each
 * sample in the signature list.
 */
package com.syvetra.avtech;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.syvetra.pandaavapi.datamodel.eResultAction;
import com.syvetra.pandaavapi.datamodel.eResultClassification;
import com.syvetra.pandaavapi.datamodel.eResultErrorCode;
import com.syvetra.pandaavapi.datamodel.eSampleType;
import com.syvetra.pandaavapi.datamodel.eScanType;
import com.syvetra.pandaavapi.engine.ITechnologyInterface;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class TechnologyInterfaceImpl implements ITechnologyInterface {

    private static final String TAG = "AvTech";
    private static final String TECHNOLOGY_VERSION = "1.0.0";

    private final SignatureStore store;

    TechnologyInterfaceImpl(SignatureStore store) {
        this.store = store;
    }

    @Override
    public String getTechnologyVersion() {
        return TECHNOLOGY_VERSION;
    }

    @Override
    public Map<String, Object> analyzeSample(Map<String, Object> sample, eScanType scanType) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("ResultAction", eResultAction.ACTION_IGNORE);
        result.put("ResultClassification", eResultClassification.CLASS_UNKNOWN);
        result.put("ResultErrorCode", eResultErrorCode.ERRORCODE_GENERIC_ERROR);
        result.put("CommunicationError", Boolean.FALSE);
        result.put("AnalyzedByRemoteTech", Boolean.FALSE);

        if (sample == null) {
            return result;
        }

        byte[] md5 = null;
        InputStream in = null;
        try {
            in = open(sample);
            if (in != null) {
                md5 = md5Of(in);
            }
        } catch (Exception e) {
            Log.i(TAG, "Can't read sample " + sample.get("SampleDescriptor") + ": " + e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                Log.exception(e);
            }
        }

        if (md5 == null) {
            result.put("ResultErrorCode", eResultErrorCode.ERRORCODE_SAMPLE_NOT_ACCESSIBLE);
            return result;
        }

        result.put("ResultErrorCode", eResultErrorCode.ERRORCODE_OK);
        SignatureStore.Signature signature = store.findByMd5(toHex(md5));
        if (signature == null) {
            result.put("ResultClassification", eResultClassification.CLASS_GOODWARE);
        } else {
            Log.i(TAG, "Detected " + signature.detectionName + " in " + sample.get("SampleDescriptor"));
            result.put("ResultClassification", eResultClassification.CLASS_MALWARE);
            result.put("ResultAction", eResultAction.ACTION_DELETE);
            result.put("DetectionId", signature.detectionId);
            result.put("DetectedSignature", md5);
            result.put("MalwareCategory", signature.category);
            result.put("MalwareType", signature.type);
        }
        return result;
    }

    /**
     * A package is read from its APK (the descriptor, or the package's source dir), a storage file
     * from its path and content from its URI.
     */
    private InputStream open(Map<String, Object> sample) throws Exception {
        Object type = sample.get("SampleType");
        String descriptor = (String) sample.get("SampleDescriptor");
        Context context = App.getAppContext();

        if (type == eSampleType.SAMPLE_TYPE_PACKAGE) {
            String path = descriptor;
            if (path == null) {
                String packageName = (String) sample.get("SamplePackageName");
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
                path = info.sourceDir;
            }
            return (path != null) ? new FileInputStream(path) : null;
        } else if (type == eSampleType.SAMPLE_TYPE_SDFILE) {
            return (descriptor != null) ? new FileInputStream(descriptor) : null;
        } else if (type == eSampleType.SAMPLE_TYPE_CONTENT) {
            return (descriptor != null) ? context.getContentResolver().openInputStream(Uri.parse(descriptor)) : null;
        }
        return null;
    }

    private static byte[] md5Of(InputStream in) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        return digest.digest();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
