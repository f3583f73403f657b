/*
 * Holds one blocked caller as an observable data-binding model that Gson reads and writes under
 * the @SerializedName keys. The ContactData and ContactNickname accessors map onto differently
 * named fields: getName and setName use contactId, getNumber and setNumber use name, getNickname
 * and setNickname use number, and getLabel and setLabel use imageUri. Each setter writes its field
 * and then calls notifyPropertyChanged so bound views re-read the value. getImage prefers a
 * drawable from imagePath, or the one handed to setImageCache, and falls back to a scaled load
 * from imageUri.
 */
package com.syvetra.phonecallcontrol.models;

import android.databinding.BaseObservable;
import android.databinding.Bindable;
import android.graphics.drawable.Drawable;

import com.google.gson.annotations.SerializedName;
import com.syvetra.phonecallcontrol.ContactData;
import com.syvetra.phonecallcontrol.ContactNickname;
import com.syvetra.phonecallcontrol.PhoneCallControl;
import com.syvetra.utils.ImageUtils;

import java.util.ArrayList;

// notifyPropertyChanged receives the generated binding resource ids.
public class BlockedContactModel extends BaseObservable implements ContactData,
                                                                   ContactNickname {

    @SerializedName("CONTACT_ID")
    public String contactId = "";
    @SerializedName("NUMBER")
    public String number = "";
    @SerializedName("NAME")
    public String name = "";
    @SerializedName("BLOCK_DATE")
    public ArrayList<Long> blockDates = new ArrayList<Long>();
    @SerializedName("IMAGE_PATH")
    private String imagePath = "";
    @SerializedName("IMAGE_URI")
    private String imageUri = "";
    /**
     * Not transient, so Gson saves the selection state along with the contact data, unlike the
     * transient cache below.
     */
    public boolean selected = false;
    /**
     * Stored as an enum ordinal, so reordering NumberKind changes what saved values mean.
     */
    @SerializedName("TYPE")
    public int type = PhoneCallControl.NumberKind.NUMBER.ordinal();

    /**
     * Transient, so Gson skips it; only setImageCache fills it, and getImage reads it only when
     * imagePath is non-empty.
     */
    private transient Drawable imageCache = null;
    private final static int IMAGE_SIZE = 100;

    @Override
    @Bindable
    public String getName() {
        return contactId;
    }

    @Override
    @Bindable
    public String getNumber() {
        return name;
    }

    @Override
    @Bindable
    public String getNickname() {
        return number;
    }

    @Bindable
    public synchronized ArrayList<Long> getBlockDates() {
        return blockDates;
    }

    @Bindable
    public int getType() {
        return type;
    }

    @Override
    public void setName(final String contactId) {
        // Compares references, so only passing the same String instance again skips the
        // notification.
        if (contactId != this.contactId) {
            this.contactId = contactId;
            notifyPropertyChanged(6);
        }
    }

    @Override
    public void setNumber(String number) {
        // No equality check here, so every call notifies, even with an unchanged value.
        this.name = number;
        notifyPropertyChanged(11);
    }

    @Override
    public void setNickname(String nickname) {
        this.number = nickname;
        notifyPropertyChanged(12);
    }

    public void setType(int type) {
        if (type != this.type) {
            this.type = type;
            notifyPropertyChanged(16);
        }
    }

    @Bindable
    public boolean isSelected() {
        return selected;
    }

    /**
     * Shares this object's lock with getBlockDates.
     */
    public synchronized void addBlockDate(final Long date) {
        blockDates.add(date);
        notifyPropertyChanged(10);
    }

    @Bindable
    public String getImagePath() {
        return imagePath;
    }

    @Override
    @Bindable
    public String getLabel() {
        return imageUri;
    }

    @Bindable
    public Drawable getImage() {

        Drawable image = null;
        // A non-empty imagePath wins: the cache is used if set, otherwise the file is decoded on
        // every call, because the result is not stored back.
        if (null != imagePath && !imagePath.isEmpty()) {
            if (null == imageCache) {
                image = Drawable.createFromPath(imagePath);
            } else {
                image = imageCache;
            }
        }

        // Reached when imagePath is empty or createFromPath returned null; imageUri is then loaded
        // with IMAGE_SIZE as both width and height.
        if (null == image) {
            image = ImageUtils.loadScaledDrawable(imageUri, IMAGE_SIZE, IMAGE_SIZE);
        }

        return image;
    }

    public void setImagePath(String imagePath) {

        if (imagePath != this.imagePath) {
            this.imagePath = imagePath;
            notifyPropertyChanged(8);
        }
    }

    @Override
    public void setLabel(String imageUri) {

        if (imageUri == this.imageUri) {
            return;
        }

        this.imageUri = imageUri;
        notifyPropertyChanged(9);
        // Sends a second id, the same one that setImageCache sends.
        notifyPropertyChanged(7);
    }

    public void setImageCache(Drawable image) {

        if (image == imageCache) {
            return;
        }

        imageCache = image;
        notifyPropertyChanged(7);
    }

    public void setSelected(boolean selected) {
        if (selected != this.selected) {
            this.selected = selected;
            notifyPropertyChanged(4);
        }
    }

}
