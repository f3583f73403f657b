package com.syvetra.utils;

import com.syvetra.pandaavapi.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a list of files into one zip archive, each under its own name; folders are packed with
 * their contents.
 */
public class FileCompressor {

    private static final String TAG = "FileCompressor";

    private final File[] files;
    private final File output;

    public FileCompressor(File[] files, File output) {
        this.files = files;
        this.output = output;
    }

    // Writes the archive; true when every readable file went in
    public boolean compress() throws IOException {
        boolean result = true;
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(output));
        try {
            if (files != null) {
                for (File file : files) {
                    if (file != null) {
                        result &= add(zos, file, file.getName());
                    }
                }
            }
        } finally {
            zos.close();
        }
        Log.i(TAG, "compress: " + output.getAbsolutePath() + " written");
        return result;
    }

    private boolean add(ZipOutputStream zos, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            boolean result = true;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    result &= add(zos, child, entryName + "/" + child.getName());
                }
            }
            return result;
        }
        if (!file.canRead()) {
            Log.w(TAG, "compress: cannot read " + file.getAbsolutePath());
            return false;
        }
        InputStream is = new FileInputStream(file);
        try {
            zos.putNextEntry(new ZipEntry(entryName));
            ZipUtils.copy(is, zos);
            zos.closeEntry();
        } finally {
            is.close();
        }
        return true;
    }
}
