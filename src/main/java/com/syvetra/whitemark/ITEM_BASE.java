package com.syvetra.whitemark;

import com.google.gson.annotations.Expose;

/**
 * One white-mark entry: a key of IdsWhiteMark and its value. The value is kept as text ("true",
 * "3", "GOOGLE_INAPP"), so the helper's getters parse it themselves.
 */
public class ITEM_BASE {

    @Expose
    private String id;

    @Expose
    private String value;

    /**
     * @return The id
     */
    public String getId() {
        return id;
    }

    /**
     * @return The value
     */
    public String getValue() {
        return value;
    }
}
