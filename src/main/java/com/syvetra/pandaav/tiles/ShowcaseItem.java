package com.syvetra.pandaav.tiles;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.syvetra.pcop.R;
import com.syvetra.utils.App;

/**
 * Showcase element
 */
public class ShowcaseItem {

    /**
     * Type of buttons shown for this showcase element
     *
     */
    public enum ButtonType {
        TYPE_NO_BUTTONS,
        TYPE_ONE_BUTTON,
        TYPE_TWO_BUTTONS
    }

    // Title
    private String title;
    private int titleColor;

    // Description
    private String description;
    private int descriptionColor;

    // Icon
    private int iconResId;
    private Drawable icon;

    // Priority
    private int priority;

    // Weight
    private int weight;

    // Buttons
    private ButtonType buttonType;
    private int buttonOneTextResId;
    private int buttonTwoTextResId;

    /**
     * Constructor for any showcase element with no button

     * @param title - element title
     * @param description - element text
     * @param iconResId - icon id in the pool of resources
     */
    public ShowcaseItem(String title, String description,
                          int iconResId) {
        // This variant has no buttons, so both button text ids keep their field default of 0, and
        // priority and weight stay at 0 as well.
        this.buttonType = ButtonType.TYPE_NO_BUTTONS;
        this.title = title;
        // Colors are read from the application context when the item is built. Subclasses that
        // want another color must call setTitleColor or setDescriptionColor after super().
        this.titleColor = App.getAppContext().getResources().getColor(R.color.font_normal);
        this.description = description;
        this.descriptionColor = App.getAppContext().getResources().getColor(R.color.font_normal);
        this.iconResId = iconResId;
    }

    /**
     * Constructor for any showcase element with one button

     * @param title - element title
     * @param description - element text
     * @param iconResId - icon id in the pool of resources
     * @param buttonOneResId - button control resource id for the button
     */
    public ShowcaseItem(String title, String description,
                          int iconResId, int buttonOneResId) {
        // The second button text id keeps its field default of 0 here, and weight stays at 0
        // unless setWeight is called.
        this.buttonType = ButtonType.TYPE_ONE_BUTTON;
        this.title = title;
        this.titleColor = App.getAppContext().getResources().getColor(R.color.font_normal);
        this.description = description;
        this.descriptionColor = App.getAppContext().getResources().getColor(R.color.font_normal);
        this.iconResId = iconResId;
        this.buttonOneTextResId = buttonOneResId;
        priority = 0;
    }

    /**
     * Constructor for any showcase element with two buttons

     * @param title - element title
     * @param description - element text
     * @param iconResId - icon id in the pool of resources
     * @param buttonOneResId - button control resource id for the first button
     * @param buttonTwoResId - button control resource id for the second button
     */
    public ShowcaseItem(String title, String description,
                          int iconResId, int buttonOneResId, int buttonTwoResId) {
        this.buttonType = ButtonType.TYPE_TWO_BUTTONS;
        this.title = title;
        this.titleColor = App.getAppContext().getResources().getColor(R.color.font_normal);
        this.description = description;
        this.descriptionColor = App.getAppContext().getResources().getColor(R.color.font_normal);
        this.iconResId = iconResId;
        this.buttonOneTextResId = buttonOneResId;
        this.buttonTwoTextResId = buttonTwoResId;
        priority = 0;
        weight = 0;
    }

    /**
     * The button type is fixed by the constructor that was used, and there is no setter for it.
     */
    public ButtonType getButtonType() {
        return buttonType;
    }

    public int getButtonOneTextResId() {
        return buttonOneTextResId;
    }

    public void setButtonOneTextResId(int buttonOneTextResId) {
        this.buttonOneTextResId = buttonOneTextResId;
    }

    public int getButtonTwoTextResId() {
        return buttonTwoTextResId;
    }

    public void setButtonTwoTextResId(int buttonTwoTextResId) {
        this.buttonTwoTextResId = buttonTwoTextResId;
    }

    public String getTitle() {
        return title;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionColor(int descriptionColor) {
        this.descriptionColor = descriptionColor;
    }

    public int getDescriptionColor() {
        return descriptionColor;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    /**
     * Loads the drawable from iconResId on first use and caches it. An iconResId of -1 means no
     * resource, so the result is whatever setIcon stored, possibly null. A later setIconResId does
     * not replace a cached icon.
     */
    public Drawable getIcon() {
        if ((icon == null) && (iconResId != -1)) {
            icon = ContextCompat.getDrawable(App.getAppContext(), iconResId);
        }
        return icon;
    }

    /**
     * An icon set here takes precedence over iconResId, because getIcon only loads from the
     * resource while icon is null.
     */
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }


    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
