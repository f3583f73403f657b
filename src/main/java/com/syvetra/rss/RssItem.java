package com.syvetra.rss;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Represents an RSS item. The annotated fields are serialized.
 */
public class RssItem {
    // The title we read from parsing the XML
    @SerializedName("TITLE")
    private String title = "title";
    // The description we read from parsing the XML
    @SerializedName("DESCRIPTION")
    private String description = "";
    // The link we read from parsing the XML.
    @SerializedName("LINK")
    private String link = "";
    // The name of the file representing the image saved in the local storage
    @SerializedName("IMAGE_FILENAME")
    private String imageFilename = "";
    // The path of the stored image file, can be used to obtain a thumbnail
    @SerializedName("IMAGE_PATH")
    private String imagePath = "";
    // The url of the original image file.
    @SerializedName("IMAGE_URL")
    private String imageUrl = "";
    // Guid that identifies the item
    @SerializedName("GUID")
    private String guid = "";
    // Date of the item
    @SerializedName("PUB_DATE")
    private Calendar pubDate = Calendar.getInstance();
    // Indicates if the item is read
    @SerializedName("READ")
    private boolean read = false;
    // Indicates if the item is critical
    @SerializedName("CRITICAL")
    private boolean critical = false;
    // Indicates if a notification for the item was displayed
    @SerializedName("NOTIF_SHOWED")
    private boolean notifShowed = false;

    // List of categories the item belongs to
    @SerializedName("CATEGORIES")
    private ArrayList<String> categories = new ArrayList<String>();

    // Cached thumbnail to avoid reading from disk each time we read it
    private transient Bitmap thumbnail = null;

    /**
     * Constructor
     */
    public RssItem() {
    }

    /**
     * Returns the title the item.
     *
     * @return Title of the item
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title of the item
     *
     * @param title Title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the link to the source
     *
     * @return Item link
     */
    public String getLink() {
        return link;
    }

    /**
     * Sets the link to the source
     *
     * @param link Link to set
     */
    public void setLink(String link) {
        this.link = link;
    }

    /**
     * Returns the description of the item
     *
     * @return Item's description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns null when imagePath is empty. Otherwise it decodes the file once and caches a 100 by
     * 100 thumbnail. If that result is null, the decode is tried again on the next call.
     */
    public Bitmap getThumbnail() {
        if (!imagePath.isEmpty()) {
            if (thumbnail == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap ThumbImage = BitmapFactory.decodeFile(imagePath, options);
                thumbnail = ThumbnailUtils.extractThumbnail(ThumbImage, 100, 100);
            }
            return thumbnail;
        }
        return null;
    }

    /**
     * Sets the description of the item
     *
     * @param description Item's description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the image file path
     *
     * @return Image file path
     */
    public String getImagePath() {
        return imagePath;
    }

    /**
     * Sets the image file path
     *
     * @param imagePath Image file path to set
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Returns the guid
     *
     * @return Item's guid
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Sets the guid
     *
     * @param guid Item's guid to set
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Returns the publication date
     *
     * @return Publication date
     */
    public Calendar getPubDate() {
        // Defaults to the time the item object was created if never set.
        return pubDate;
    }

    /**
     * Sets the publication date
     *
     * @param pubDate Date of publication to set
     */
    public void setPubDate(Calendar pubDate) {
        this.pubDate = pubDate;
    }

    /**
     * Returns all the categories the item belongs to
     *
     * @return List of categories
     */
    public ArrayList<String> getCategories() {
        return categories;
    }

    /**
     * Sets the list of categories of the item
     *
     * @param categories Categories to set
     */
    public void setCategories(ArrayList<String> categories) {
        // If the list contains "urgent" category, mark the item
        // as critical as well
        for (String cat : categories) {
            // Matches "urgent" exactly and case-sensitively, unlike addCategory. A list without it
            // leaves the critical flag as it was, and a null element throws here.
            if (cat.contentEquals("urgent")) {
                setCritical(true);
                break;
            }
        }

        // Keeps the caller's list itself, so later changes to that list show up in the item.
        this.categories = categories;
    }

    /**
     * Adds a category to the item's list
     *
     * @param category Category to add
     */
    public void addCategory(String category) {
        // If the category is "urgent" mark the item
        // as critical as well
        if ((category != null) &&
                (category.equalsIgnoreCase("urgent"))) {
            // Case is ignored here, so "URGENT" also marks the item critical.
            setCritical(true);
        }
        // A null category is still added; only the urgent check skips it.
        categories.add(category);
    }

    /**
     * Returns the image url
     *
     * @return Image url
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Sets the image url
     *
     * @param imageUrl Image url to set
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Returns the image file name
     *
     * @return Image file name
     */
    public String getImageFilename() {
        return imageFilename;
    }

    /**
     * Sets the image file name
     *
     * @param imageFilename Image file name to set
     */
    public void setImageFilename(String imageFilename) {
        this.imageFilename = imageFilename;
    }

    /**
     * Returns the read flag
     *
     * @return flag indicating if the item was already read
     */
    public boolean isRead() {
        return read;
    }

    /**
     * Sets the read flag
     *
     * @param read Flag indicating if the item was already read
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Returns the critical flag
     *
     * @return flag indicating if the item is critical
     */
    public boolean isCritical() {
        return critical;
    }

    /**
     * Sets the critical flag
     *
     * @param critical Flag to set
     */
    public void setCritical(boolean critical) {
        // setCategories and addCategory only ever set this to true. Nothing in this class sets it
        // back to false except a direct call here.
        this.critical = critical;
    }

    public boolean isNotifShowed() {
        return notifShowed;
    }

    public void setNotifShowed(boolean notifShowed) {
        this.notifShowed = notifShowed;
    }
}
