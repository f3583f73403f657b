/*
 * Holds one contact together with all of its numbers, for data binding and Gson, keyed by
 * contactId. getName and setName use contactId, getNumber and setNumber use name, and getLabel and
 * setLabel use imageUri, while the full number list has its own accessors. getImage builds a
 * scaled drawable from imageUri on every call.
 */
package com.syvetra.phonecallcontrol.models;

import android.databinding.BaseObservable;
import android.databinding.Bindable;
import android.graphics.drawable.Drawable;

import com.google.gson.annotations.SerializedName;
import com.syvetra.phonecallcontrol.ContactData;
import com.syvetra.utils.ImageUtils;

import java.util.ArrayList;

// notifyPropertyChanged receives the generated binding resource ids.
public class ContactBlockItemModel extends BaseObservable implements ContactData {

    @SerializedName("CONTACT_ID")
    public String contactId = "";
    @SerializedName("NUMBER")
    public ArrayList<String> numbers = null;
    @SerializedName("NAME")
    public String name = "";
    @SerializedName("IMAGE_URI")
    private String imageUri = "";

    private transient Drawable imageCache = null;

    private final static int IMAGE_SIZE = 100;

    public ContactBlockItemModel() {
    }

    /**
     * Keeps the caller's list reference and assigns the fields directly, so no change
     * notifications fire.
     */
    public ContactBlockItemModel(final String contactId,
                                  final ArrayList<String> numbers,
                                  final String name,
                                  final String imageUri) {

        this.numbers = numbers;
        this.name =  name;
        this.contactId = contactId;
        this.imageUri = imageUri;
    }

    @Override
    @Bindable
    public String getName() {
        return contactId;
    }

    @Bindable
    public ArrayList<String> getNumbers() {
        return numbers;
    }

    @Override
    @Bindable
    public String getNumber() {
        return name;
    }

    @Override
    @Bindable
    public String getLabel() {
        return imageUri;
    }

    @Bindable
    public Drawable getImage() {

        // Each call loads the drawable from imageUri, with IMAGE_SIZE as both width and height.
        Drawable image = null;
        if (null == image) {
            image = ImageUtils.loadScaledDrawable(imageUri, IMAGE_SIZE, IMAGE_SIZE);
        }

        return image;
    }

    @Override
    public void setName(final String contactId) {
        if (contactId != this.contactId) {
            this.contactId = contactId;
            notifyPropertyChanged(6);
        }
    }


    /**
     * No equality check, so every call stores the given list and notifies, even when it is the
     * same list.
     */
    public void setNumbers(ArrayList<String> numbers) {
        this.numbers = numbers;
        notifyPropertyChanged(12);
    }

    @Override
    public void setNumber(final String number) {
        // Compares references, so only the identical String instance returns early.
        if (number == this.name) {
            return;
        }

        this.name = number;
        notifyPropertyChanged(11);
    }

    @Override
    public void setLabel(String label) {

        if (label == this.imageUri) {
            return;
        }

        this.imageUri = label;
        notifyPropertyChanged(9);
        // Also sends the id that setImageCache sends.
        notifyPropertyChanged(7);

    }

    public void setImageCache(Drawable drawable) {
        if (drawable == imageCache) {
            return;
        }

        imageCache = drawable;
        notifyPropertyChanged(7);
    }

    @Override
    public String toString() {
        return "CallBlockUserBlocksListItemModel{" +
                ", contactId='" + contactId + '\'' +
                ", numbers='" + numbers + '\'' +
                ", name='" + name + '\'' +
                ", imageUri='" + imageUri + '\'' +
                ", imageCache=" + imageCache +
                '}';
    }
}
