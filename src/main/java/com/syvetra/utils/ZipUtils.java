package com.syvetra.utils;

import com.syvetra.pandaavapi.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives of one entry: extracting it to a file or to memory, and building one.
 */
public class ZipUtils {

    private static final String TAG = "ZipUtils";

    private static final int BUFFER_SIZE = 8192;

    // Extracts the first file entry of the archive to destPath and returns destPath, or null on
    // error. destPath may be the archive itself: the entry replaces it once fully extracted.
    public static String extractFile(String zipPath, String destPath) {
        if (zipPath == null || destPath == null) {
            return null;
        }
        File dest = new File(destPath);
        File tmp = new File(destPath + ".unzip");
        ZipInputStream zis = null;
        OutputStream os = null;
        boolean extracted = false;
        try {
            zis = new ZipInputStream(new FileInputStream(zipPath));
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    os = new FileOutputStream(tmp);
                    copy(zis, os);
                    os.close();
                    os = null;
                    extracted = true;
                    break;
                }
            }
        } catch (IOException ex) {
            Log.exception(ex);
            extracted = false;
        } finally {
            close(os);
            close(zis);
        }
        if (!extracted) {
            Log.e(TAG, "extractFile: nothing extracted from " + zipPath);
            tmp.delete();
            return null;
        }
        if (dest.exists() && !dest.delete()) {
            Log.e(TAG, "extractFile: cannot replace " + destPath);
            tmp.delete();
            return null;
        }
        if (!tmp.renameTo(dest)) {
            Log.e(TAG, "extractFile: cannot rename to " + destPath);
            tmp.delete();
            return null;
        }
        return destPath;
    }

    // Contents of the first file entry of an archive held in memory, or null on error
    public static byte[] readZipBytes(byte[] zipData) {
        if (zipData == null) {
            return null;
        }
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new ByteArrayInputStream(zipData));
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    copy(zis, out);
                    return out.toByteArray();
                }
            }
        } catch (IOException ex) {
            Log.exception(ex);
        } finally {
            close(zis);
        }
        return null;
    }

    // An archive with one entry of the given name holding the whole stream; null on error.
    // The stream is not closed.
    public static byte[] zipStreamEntry(InputStream is, String entryName) {
        if (is == null || entryName == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(out);
            zos.putNextEntry(new ZipEntry(entryName));
            copy(is, zos);
            zos.closeEntry();
            zos.finish();
            zos.close();
            zos = null;
            return out.toByteArray();
        } catch (IOException ex) {
            Log.exception(ex);
        } finally {
            close(zos);
        }
        return null;
    }

    static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = is.read(buffer)) != -1) {
            os.write(buffer, 0, read);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ex) {
                Log.exception(ex);
            }
        }
    }
}
