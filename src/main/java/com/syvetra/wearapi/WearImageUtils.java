/*
 * Static helpers move images between Bitmap, Wear Asset bytes and files. toAsset PNG-encodes a
 * bitmap. loadBitmapFromAsset and readAssetBytes each connect the supplied client, fetch the
 * asset's stream, disconnect, then decode or copy it. decodeSampledBitmap decodes a file at the
 * power-of-two reduction chosen by computeSampleSize and passes the result to cropToSquare. The
 * public static fields are mutable, so changing TIMEOUT_MS affects every later connect.
 */
package com.syvetra.wearapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.Wearable;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.TimeConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class WearImageUtils {
    public static String LOG_TAG = "WearNotificationUtils";

    // Timeout for making a connection to GoogleApiClient (in ms).
    public static long TIMEOUT_MS = TimeConstants.ONE_MINUTE_MS;

    public static void showNotification(String text, Bundle extras, Bitmap profileImage) {
        // Intentionally left empty.
    }


    /**
     * Encodes losslessly as PNG, where the quality of 100 has no effect, so the asset keeps full
     * pixel data; bitmap must be non-null.
     */
    public static Asset toAsset(Bitmap bitmap) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        return Asset.createFromBytes(byteStream.toByteArray());
    }

    /**
     * Blocks the calling thread: up to TIMEOUT_MS to connect, then with no time limit for the
     * asset's descriptor. Returns null if the connection fails, no stream comes back, or decoding
     * fails.
     */
    public static Bitmap loadBitmapFromAsset(GoogleApiClient apiClient, Asset asset) {
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }
        ConnectionResult result =
                apiClient.blockingConnect(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        if (!result.isSuccess()) {
            return null;
        }
        // convert asset into a file descriptor and block until it's ready
        InputStream assetInputStream = ((DataApi.GetFdForAssetResult) Wearable.DataApi.getFdForAsset(
                apiClient, asset).await()).getInputStream();
        // Disconnects once the stream is obtained, before the null check, so both following paths
        // release the client; the failed-connect return above skips this.
        apiClient.disconnect();

        if (assetInputStream == null) {
            Log.w(LOG_TAG, "Requested an unknown Asset.");
            return null;
        }
        // decode the stream into a bitmap
        try {
            return BitmapFactory.decodeStream(assetInputStream);
        } finally {
            CommonUtils.closeQuietly(assetInputStream);
        }
    }

    /**
     * Same connect, fetch and disconnect steps as loadBitmapFromAsset, but returns raw bytes. Null
     * means connection failure, an unknown asset or a read error; an empty asset gives a
     * zero-length array.
     */
    public static byte[] readAssetBytes(GoogleApiClient apiClient, Asset asset) {
        byte[] result=null;

        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }
        ConnectionResult txresult =
                apiClient.blockingConnect(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        if (!txresult.isSuccess()) {
            Log.i(LOG_TAG,"non success result "+txresult);
            return result;
        }

        Log.i(LOG_TAG,"getting input stream");
        // convert asset into a file descriptor and block until it's ready
        InputStream assetInputStream = ((DataApi.GetFdForAssetResult) Wearable.DataApi.getFdForAsset(
                apiClient, asset).await()).getInputStream();
        apiClient.disconnect();

        if (assetInputStream == null) {
            Log.w(LOG_TAG, "Requested an unknown Asset.");
            return result;
        }
        Log.i(LOG_TAG,"assetInputStrem "+assetInputStream);
        ByteArrayOutputStream outputStream;
        outputStream = new ByteArrayOutputStream();
        // Copies at most 16384 bytes per read; a 40000-byte stream might arrive as 16384, 16384
        // and 7232, then -1 ends the loop.
        byte[] buffer = new byte[16384];
        int bytesRead = 0;
        try {
            while (true) {
                bytesRead = assetInputStream.read(buffer, 0, buffer.length);
                if (bytesRead == -1) {
                    break;
                }
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        }
        catch(IOException e) {
            Log.exception(e);
            // Partial data is dropped so that a failed read returns null rather than a truncated
            // array.
            outputStream=null;
        }
        finally {
            CommonUtils.closeQuietly(assetInputStream);
        }

        Log.i(LOG_TAG,"output length "+((outputStream!=null)?outputStream.size():-1));
        if (outputStream!=null) {
            result=outputStream.toByteArray();
        }

        return result;
    }

    /**
     * Decodes twice, first bounds only to choose a sample size, then pixels at that size. The
     * result always goes through cropToSquare with rotation, so the required sizes only steer
     * sampling; null if decoding fails.
     */
    public static Bitmap decodeSampledBitmap(String fileName,int requiredwidth,int requiredheight) {
        Bitmap result=null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        options.inSampleSize = computeSampleSize(options, requiredwidth, requiredheight);
        Log.i(LOG_TAG,"inSampleSize "+options.inSampleSize);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap decodedBitmap = BitmapFactory.decodeFile(fileName, options);

        if(decodedBitmap!=null) {
            result=cropToSquare(decodedBitmap,true);
        }else {
            Log.i(LOG_TAG,"Error decoding bitmap");
        }

        return result;
    }

    /**
     * Returns 1 unless the image exceeds the request in either dimension, then doubles while both
     * halves divided by the factor stay above it. For 4000 by 3000 with 200 by 200 requested,
     * halves 2000 and 1500 go through 1, 2, 4, 8; 1500 / 8 = 187 is not above 200, so 8 is
     * returned.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int requiredwidth, int requiredheight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > requiredheight || width > requiredwidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > requiredheight
                    && (halfWidth / inSampleSize) > requiredwidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * side is the shorter edge; a landscape image keeps its middle columns, while for portrait
     * cropW is 0 and the square comes from the top rows. For 500 by 375, side is 375 and cropW 62.
     * With rotate, the square also turns 90 degrees counterclockwise, filtered.
     */
    public static Bitmap cropToSquare(Bitmap bitmap,boolean rotate) {
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Square of the shorter edge, centred horizontally
        int side = Math.min(width, height);
        int cropW = Math.max(0, (width - height) / 2);

        Bitmap croppedBitmap = null;
        if (rotate) {
            Matrix m = new Matrix();
            m.postRotate(-90);
            croppedBitmap = Bitmap.createBitmap(bitmap, cropW, 0, side, side, m, true);
        }else {
            croppedBitmap = Bitmap.createBitmap(bitmap, cropW, 0, side, side);
        }
        if (croppedBitmap==null) {
            Log.i(LOG_TAG,"Error squaring bitmap");
        }

        return croppedBitmap;
    }


    /**
     * fileName is used as the full path. Returns null if the file is missing or decoding fails;
     * any exception is logged, not propagated.
     */
    public static Bitmap loadStoredImage(Context ctx,String fileName) {
        Bitmap result=null;
        ctx.getExternalFilesDir(null);
        String fullPath = fileName;
        try {
            File file = new File(fullPath);
            if (!file.exists()) {
                Log.d(LOG_TAG, "loadStoredImage: file not exists: " + fullPath);
            } else {
                result = BitmapFactory.decodeFile(fullPath);
            }
        }catch (Exception ex){
            Log.exception(ex);
        }
        return result;
    }




}
