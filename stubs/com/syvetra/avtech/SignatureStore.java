/*
 * Part of the stand-in for the outside detection technology (see TechLoader): the signature list
 * read from the installed AV signature file.
 */
package com.syvetra.avtech;

import android.content.Context;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.SignatureFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

class SignatureStore {

    private static final String TAG = "AvTechSignatures";

    /** Internal id of the AV signature file in the updates folder. */
    static final String AV_SIGFILE_ID = "0x10000099";

    /** Sub-signature of the AV signature file holding the signature list. */
    static final int SIGNATURE_LIST_SUBSIG = 0x1D000200;

    static class Signature {
        String md5;
        int detectionId;
        String detectionName;
        int category;
        int type;
    }

    private HashMap<String, Signature> byMd5 = new HashMap<String, Signature>();
    private HashMap<Integer, Signature> byId = new HashMap<Integer, Signature>();
    private long loadedStamp = -1;

    synchronized Signature findByMd5(String md5) {
        reloadIfChanged();
        return (md5 != null) ? byMd5.get(md5.toLowerCase(Locale.US)) : null;
    }

    synchronized Signature findById(int detectionId) {
        reloadIfChanged();
        return byId.get(detectionId);
    }

    /**
     * Reads the list again whenever the signature file changes (or appears or disappears).
     */
    private void reloadIfChanged() {
        File sigfile = new File(CommonUtils.getUpdateFilePath(AV_SIGFILE_ID));
        long stamp = sigfile.exists() ? sigfile.lastModified() ^ sigfile.length() : 0;
        if (stamp == loadedStamp) {
            return;
        }
        loadedStamp = stamp;
        byMd5 = new HashMap<String, Signature>();
        byId = new HashMap<Integer, Signature>();

        if (!sigfile.exists()) {
            Log.i(TAG, "No signature file installed: every sample is clean");
            return;
        }

        Context context = App.getAppContext();
        File list = new File(context.getCacheDir(), "avtech_signatures.txt");
        SignatureFile sig = new SignatureFile();
        if (!sig.load(sigfile.getAbsolutePath()) ||
                !sig.extractSubSignature(SIGNATURE_LIST_SUBSIG, list.getAbsolutePath())) {
            Log.e(TAG, "The signature file holds no signature list");
            return;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(list), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                Signature signature = parse(line);
                if (signature != null) {
                    byMd5.put(signature.md5, signature);
                    byId.put(signature.detectionId, signature);
                }
            }
            Log.i(TAG, byMd5.size() + " signatures loaded");
        } catch (Exception e) {
            Log.exception(e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                Log.exception(e);
            }
            list.delete();
        }
    }

    private static Signature parse(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return null;
        }
        String[] fields = line.split(";");
        if (fields.length < 3) {
            return null;
        }
        try {
            Signature signature = new Signature();
            signature.md5 = fields[0].trim().toLowerCase(Locale.US);
            signature.detectionId = Integer.parseInt(fields[1].trim());
            signature.detectionName = fields[2].trim();
            signature.category = (fields.length > 3) ? Integer.parseInt(fields[3].trim()) : 0;
            signature.type = (fields.length > 4) ? Integer.parseInt(fields[4].trim()) : 0;
            return signature;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
