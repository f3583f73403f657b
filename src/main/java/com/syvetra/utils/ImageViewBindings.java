/*
 * Data binding adapters for the android:src attribute, one per value type, so a layout can bind a
 * path string, Uri, Drawable, Bitmap, resource id or mixed object; data binding picks the adapter
 * from the bound expression's type and the view class.
 */
package com.syvetra.utils;

import android.databinding.BindingAdapter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.widget.ImageView;

public class ImageViewBindings {

    @BindingAdapter("android:src")
    public static void setSrcFromString(ImageView view, String path) {
        // A null path clears the image; any other text is parsed as a Uri.
        if(path == null) {
            view.setImageURI(null);
        } else {
            view.setImageURI(Uri.parse(path));
        }
    }

    @BindingAdapter("android:src")
    public static void setSrcFromUri(ImageView view, Uri uri) {
        view.setImageURI(uri);
    }

    @BindingAdapter("android:src")
    public static void setSrcFromDrawable(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
    }

    @BindingAdapter("android:src")
    public static void setSrcFromBitmap(ImageView view, Bitmap bitmap) {
        // Wrapping the bitmap with the app's resources lets the drawable scale it for screen
        // density.
        view.setImageDrawable(new BitmapDrawable(App.getAppContext().getResources(), bitmap));
    }

    @BindingAdapter("android:src")
    public static void setSrcFromResId(ImageView view, int resId) {
        view.setImageResource(resId);
    }

    @BindingAdapter("android:src")
    public static void setSrcFromObject(AppCompatImageView view, Object res) {
        // Only Drawable and Integer values are applied; any other object, null included, leaves
        // the image unchanged.
        if(res instanceof Drawable)
        {
            view.setImageDrawable((Drawable) res);
        }
        else if(res instanceof Integer)
        {
            setSrcFromCompatResId(view, (int) res);
        }
    }

    @BindingAdapter("android:src")
    public static void setSrcFromCompatResId(AppCompatImageView view, int resId) {
        view.setImageResource(resId);
    }
}
