/*
 * Represents one call-log row for data binding (number, name, image URI, date and call type), with
 * a Gson key for each field. Setters return early on a repeated value, compared by reference for
 * strings and by value for primitives, and otherwise notify bound views. getImage loads a bitmap
 * from imageUri through MediaStore and keeps it until setImageUri replaces the URI. getElapsedTime
 * turns date into relative-time text through CommonUtils on every call.
 */
package com.syvetra.phonecallcontrol.models;

import android.databinding.BaseObservable;
import android.databinding.Bindable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.annotations.SerializedName;
import com.syvetra.phonecallcontrol.ContactNickname;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;

import java.io.IOException;

// notifyPropertyChanged receives the generated binding resource ids.
public class CallLogItemModel extends BaseObservable implements ContactNickname {

    @SerializedName("NUMBER")
    public String number = "";
    @SerializedName("NAME")
    public String name = "";
    @SerializedName("IMAGE_URI")
    private String imageUri = "";
    /**
     * getElapsedTime reads this as milliseconds; 0 means no date and gives an empty elapsed-time
     * string.
     */
    @SerializedName("DATE")
    private long date = 0;
    @SerializedName("ELAPSED_TIME_AS_STRING")
    private String elapsedTimeAsString = "";
    /**
     * Defaults to 0; setType notifies only when the value differs.
     */
    @SerializedName("TYPE")
    private int type = 0;

    private transient Drawable imageCache = null;

    @Bindable
    public String getName() {
        return name;
    }

    @Override
    @Bindable
    public String getNickname() {
        return number;
    }

    @Bindable
    public String getImageUri() {
        return imageUri;
    }

    @Bindable
    public Long getDate() {
        // Autoboxes the primitive field, so the result is never null.
        return date;
    }

    @Bindable
    public int getType() {
        return type;
    }


    @Bindable
    public String getElapsedTime() {

        String result = "";

        // Example: a date of 1500000000000 becomes 1500000000 seconds before the CommonUtils call;
        // a zero or negative date skips the call.
        if (date > 0) {
            final long unixEpochSeconds = date / 1000;
            result = CommonUtils.getRelativeTimeString(App.getAppContext(), unixEpochSeconds);
        }

        return result;
    }

    /**
     * The bitmap is loaded once and kept in imageCache. An IOException leaves the cache null, so
     * the next call retries. setImageUri clears the cache, so a new URI is loaded on the next
     * call.
     */
    @Bindable
    public Drawable getImage() {

        try {
            if (imageUri != null && !imageUri.isEmpty() && imageCache == null) {
                imageCache = new BitmapDrawable(App.getAppContext().getResources(),
                        MediaStore.Images.Media.getBitmap(App.getAppContext().getContentResolver(), Uri.parse(imageUri)));
            }
        } catch (IOException exception){
            exception.printStackTrace();
        }

        return imageCache;
    }

    public void setName(final String name) {
        if (this.name == name) {
            return;
        }

        this.name = name;
        notifyPropertyChanged(11);
    }

    @Override
    public void setNickname(String nickname) {
        if (this.number == nickname) {
            return;
        }

        this.number = nickname;
        notifyPropertyChanged(12);
    }

    public void setImageUri(String imageUri) {
        // A null URI is ignored rather than stored, so the current image stays.
        if (imageUri == null || imageUri == this.imageUri) {
            return;
        }

        this.imageUri = imageUri;
        // Clearing the cache makes the next getImage call load the new URI.
        imageCache = null;
        notifyPropertyChanged(9);
        notifyPropertyChanged(7);
    }

    public void setDate(long date) {
        if (this.date == date) {
            return;
        }

        this.date = date;
        notifyPropertyChanged(2);
        notifyPropertyChanged(3);
    }

    public void setType(int type) {
        if (this.type == type) {
            return;
        }

        this.type = type;
        notifyPropertyChanged(16);
    }

    @Override
    public String toString() {
        // Only number and name appear; date, type and the image are left out.
        return "CallLogsItemModel{" +
                "number='" + number + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
