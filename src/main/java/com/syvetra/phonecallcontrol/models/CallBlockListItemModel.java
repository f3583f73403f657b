/*
 * Describes one block-list entry keyed by blockId, either a plain number or a contact, as an
 * observable binding model that Gson serializes under the @SerializedName keys. One constructor
 * takes a type, number and nickname, and the other fills the contact fields and fixes type to
 * CONTACT. getName and setName use contactId, getNumber and setNumber use name, getNickname and
 * setNickname use number, and getLabel and setLabel use imageUri. Setters notify bound views after
 * changing a field, and getImage resolves a drawable from imagePath, the cache or imageUri.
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

import java.util.UUID;

// notifyPropertyChanged receives the generated binding resource ids.
public class CallBlockListItemModel extends BaseObservable implements ContactData,
                                                                      ContactNickname {

    @SerializedName("ID")
    public String blockId = UUID.randomUUID().toString();
    @SerializedName("CONTACT_ID")
    public String contactId = "";
    @SerializedName("TYPE")
    public int type = PhoneCallControl.NumberKind.NUMBER.ordinal();
    @SerializedName("NUMBER")
    public String number = "";
    @SerializedName("NAME")
    public String name = "";
    @SerializedName("IMAGE_PATH")
    private String imagePath = "";
    @SerializedName("IMAGE_URI")
    private String imageUri = "";

    private transient Drawable imageCache = null;
    /**
     * Transient, so the selection is never saved with the entry, unlike selected in
     * BlockedContactModel.
     */
    private transient boolean selected = false;
    
    private final static int IMAGE_SIZE = 100;

    public CallBlockListItemModel() {

    }

    /**
     * Stores the nickname argument in name, the field that getNumber returns; contactId and
     * imageUri stay empty.
     */
    public CallBlockListItemModel(final int type,
                                  final String number,
                                  final String nickname)
    {
        this.type = type;
        this.number = number;
        this.name = nickname;
    }

    /**
     * Assigns the fields directly, so no notifications fire, and type is always CONTACT here.
     */
    public CallBlockListItemModel(final String contactId,
                                  final String number,
                                  final String name,
                                  final String imageUri) {

        type = PhoneCallControl.NumberKind.CONTACT.ordinal();
        this.number = number;
        this.name = name;
        this.contactId = contactId;
        this.imageUri = imageUri;
    }

    @Override
    @Bindable
    public String getName() {
        return contactId;
    }

    @Bindable
    public String getId() {
        return blockId;
    }

    @Bindable
    public int getType() {
        return type;
    }

    @Override
    @Bindable
    public String getNickname() {
        return number;
    }

    @Override
    @Bindable
    public String getNumber() {
        return name;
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
    public boolean isSelected() {
        return selected;
    }

    @Bindable
    public Drawable getImage() {

        Drawable image = null;
        // Same order as BlockedContactModel: a non-empty imagePath uses the cache or decodes the
        // file, without storing the result.
        if (null != imagePath && !imagePath.isEmpty()) {
            if (null == imageCache) {
                image = Drawable.createFromPath(imagePath);
            } else {
                image = imageCache;
            }
        }

        // Falls back to imageUri when imagePath is empty or could not be decoded, using IMAGE_SIZE
        // as both width and height.
        if (null == image) {
            image = ImageUtils.loadScaledDrawable(imageUri, IMAGE_SIZE, IMAGE_SIZE);
        }

        return image;
    }

    @Override
    public void setName(final String contactId) {
        // Compares references, so only the same String instance skips the notification.
        if (contactId != this.contactId) {
            this.contactId = contactId;
            notifyPropertyChanged(6);
        }
    }

    public void setId(final String blockId) {
        if (blockId != this.blockId) {
            this.blockId = blockId;
            // Sends the same id as setName.
            notifyPropertyChanged(6);
        }
    }

    public void setType(int type) {
        if (type != this.type) {
            this.type = type;
            notifyPropertyChanged(16);
        }
    }

    @Override
    public void setNickname(String nickname) {
        if (nickname != this.number) {
            this.number = nickname;
            notifyPropertyChanged(12);
        }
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

    public void setSelected(boolean selected) {

        if (selected == this.selected) {
            return;
        }

        this.selected = selected;
        notifyPropertyChanged(15);
    }

    public void setImagePath(String imagePath) {

        if (imagePath == this.imagePath) {
            return;
        }

        this.imagePath = imagePath;
        notifyPropertyChanged(8);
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
        // Prints every field, including the transient cache and selection that Gson leaves out.
        return "CallBlockUserBlocksListItemModel{" +
                "id='" + blockId + '\'' +
                ", contactId='" + contactId + '\'' +
                ", type=" + type +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", imagePath='" + imagePath + '\'' +
                ", imageUri='" + imageUri + '\'' +
                ", imageCache=" + imageCache +
                ", selected=" + selected +
                '}';
    }
}
