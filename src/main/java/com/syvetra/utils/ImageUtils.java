package com.syvetra.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.syvetra.pandaavapi.utils.Log;

import java.io.InputStream;

public class ImageUtils {
    protected static String logTag = "ImageUtils";

    /**
     * Returns null for any drawable that is not a BitmapDrawable.
     */
    public static Bitmap toBitmap (Drawable drawable)
    {
        Bitmap bmp = null;

        if (drawable instanceof BitmapDrawable)
        {
            bmp = ((BitmapDrawable)drawable).getBitmap();
        }

        return bmp;
    }

    /**
     * Loads the drawable from the given URI
     * @return the drawable, or NULL if the URI is not set or cannot be loaded
     */
    public static Drawable loadDrawableFromUri (String strURI)
    {
        Drawable drawable = null;

        if ((strURI != null) && (!strURI.isEmpty()))
        {
            try
            {
                // Decodes at full resolution. Use loadScaledDrawable for large images.
                drawable = new BitmapDrawable(App.getAppContext().getResources(), MediaStore.Images.Media.getBitmap(App.getAppContext().getContentResolver(), Uri.parse(strURI)));
            }
            catch (Exception e)
            {
                Log.exception(e);
            }

        }

        return drawable;
    }

    /**
     * Loads a drawable scaled
     */
    public static Drawable loadScaledDrawable (String strURI, int destWidth, int destHeight)
    {
        Drawable drawable = null;

        if ((strURI != null) && (!strURI.isEmpty()))
        {
            try
            {
                Bitmap bmp = decodeScaledBitmap (Uri.parse(strURI), destWidth, destHeight);
                if (bmp != null)
                {
                    drawable = new BitmapDrawable(App.getAppContext().getResources(), bmp);
                }

            }
            catch (Exception e)
            {
                Log.exception(e);
            }

        }

        return drawable;
    }

    /**
     * Loads a bitmap - scaled
     */
    private static Bitmap decodeScaledBitmap (Uri selectedImage, int destWidth, int destHeight)
    {
        Bitmap bitmap = null;
        InputStream is;
        int sample_size;

        try
        {
            is = App.getAppContext().getContentResolver().openInputStream(selectedImage);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions into outWidth and outHeight, without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            options.inDither=true;//Enable Dithering mode
            // Bitmap.Config.ARGB_8888 - 32 bit
            // Bitmap.Config.RGB_565 - 16 bit image that only have colors. no transparency
            // Bitmap.Config.ALPHA_8 - only the alpha
            options.inPreferredConfig=Bitmap.Config.ARGB_8888;

            BitmapFactory.decodeStream(is, null, options);
            is.close();

            // The decoder sets -1 when it cannot read the image.
            if ((options.outWidth != -1) && (options.outHeight != -1))
            {
                sample_size = calculateSampleSize(options, destWidth, destHeight);

                // Fresh options ensure the bounds-only flag from the first pass does not carry
                // over.
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = sample_size;
                options.inDither=true;//Enable Dithering mode
                options.inPreferredConfig=Bitmap.Config.ARGB_8888;

                is = App.getAppContext().getContentResolver().openInputStream(selectedImage);
                bitmap = BitmapFactory.decodeStream(is, null, options);
                is.close();
            }
            else
            {
                bitmap = null;
            }

        }
        catch (Exception e)
        {
            Log.exception(e);
        }

        return bitmap;
    }

    /**
     * Calculates the sample size to subsample the image
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int dstWidth, int dstHeight)
    {
        // Returns 1 when the image already fits the requested size.
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;

        if (height > dstHeight || width > dstWidth)
        {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > dstHeight
                    && (halfWidth / inSampleSize) > dstWidth)
            {
                inSampleSize *= 2;
            }
        }

        return inSampleSize ;
    }

}
