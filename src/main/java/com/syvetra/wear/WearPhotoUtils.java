/*
 * Keeps one most-recent photo in the app's external files directory as a staging copy.
 * saveLastPhoto overwrites that copy and deleteLastPhoto discards it. exportLastPhoto copies it
 * into a product-named folder under the public Pictures directory, registers it with the media
 * scanner, removes the staged copy and returns the new path. shareLastPhoto exports the photo and
 * opens it in a viewer.
 */
package com.syvetra.wear;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class WearPhotoUtils {

    private final static String LAST_PHOTO_FILE_NAME = "lastphoto.jpg";

    public static void saveLastPhoto(String photoPath) {
        File lastPhotoSaved = new File(App.getAppContext().getExternalFilesDir(null), LAST_PHOTO_FILE_NAME);

        // Delete previous if exists
        if (lastPhotoSaved.exists()) {
            // Any earlier staged photo is discarded even if the copy below fails.
            lastPhotoSaved.delete();
        }

        File imageSrcFile = new File(photoPath);

        // Copy original picture to external files location
        try {
            FileUtils.copyFile(imageSrcFile, lastPhotoSaved);
        } catch (IOException ex) {
            // Copy failures are only logged; the caller is not told.
            Log.exception(ex);
        }

    }

    public static String exportLastPhoto() {
        File lastPhotoSaved = new File(App.getAppContext().getExternalFilesDir(null), LAST_PHOTO_FILE_NAME);
        String outputPhotoPath = null;

        if (lastPhotoSaved.exists()) {
            // New filename
            File externalPictureDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    App.getAppContext().getString(R.string.app_product_short_name));

            // The current time comes in seconds and is multiplied by 1000 because Date takes
            // milliseconds.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                    .format(new Date(CommonUtils.getCurrentTimeSeconds() * 1000L));

            File exportPicture = new File(externalPictureDir, "IMG_" + timeStamp + ".jpg");

            try {
                // Commons IO copyFile creates missing parent directories of the destination.
                FileUtils.copyFile(lastPhotoSaved, exportPicture);

                scanMediaFile(exportPicture);
                outputPhotoPath = exportPicture.getAbsolutePath();
                // The staged copy is deleted only after the copy succeeds. If the copy fails, it
                // stays and the method returns null.
                lastPhotoSaved.delete();
            } catch (IOException ex) {
                Log.exception(ex);
            }
        }

        return outputPhotoPath;
    }

    public static void deleteLastPhoto() {
        File lastPhotoSaved = new File(App.getAppContext().getExternalFilesDir(null), LAST_PHOTO_FILE_NAME);

        if (lastPhotoSaved.exists()) {
            lastPhotoSaved.delete();
        }
    }

    public static void shareLastPhoto()
    {
        String picturePath = exportLastPhoto();

        if (picturePath != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NEW_TASK is required because the application context, not an activity, starts the
            // viewer.
            intent.setDataAndType(Uri.fromFile(new File(picturePath)), "image/*");

            App.getAppContext().startActivity(intent);
        }
    }

    private static void scanMediaFile(File photo) {
        // Tells the media scanner about the exported file so it shows up in gallery apps.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photo);
        mediaScanIntent.setData(contentUri);
        App.getAppContext().sendBroadcast(mediaScanIntent);
    }
}
