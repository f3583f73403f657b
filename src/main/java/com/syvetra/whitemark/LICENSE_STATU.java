package com.syvetra.whitemark;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an id and four lists of ITEM_BASE entries. The lists start empty, so the getters return
 * non-null unless a setter was given null.
 */
public class LICENSE_STATU {

    @Expose
    private String id;

    @Expose
    private List<ITEM_BASE> GENERAL = new ArrayList<ITEM_BASE>();
    @Expose
    private List<ITEM_BASE> PURCHASABLE = new ArrayList<ITEM_BASE>();
    @Expose
    private List<ITEM_BASE> LICENSE = new ArrayList<ITEM_BASE>();
    @Expose
    private List<ITEM_BASE> USE_ALLOWED = new ArrayList<ITEM_BASE>();

    /**
     * @return The id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id The id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return The GENERAL
     */
    public List<ITEM_BASE> getGENERAL() {
        // Returns the stored list itself, so changes made by the caller change this object.
        return GENERAL;
    }

    /**
     * @param GENERAL The GENERAL
     */
    public void setGENERAL(List<ITEM_BASE> GENERAL) {
        // Keeps the caller's list rather than a copy, so later changes to that list show up here.
        this.GENERAL = GENERAL;
    }

    /**
     * @return The PURCHASABLE
     */
    public List<ITEM_BASE> getPURCHASABLE() {
        return PURCHASABLE;
    }

    /**
     * @param PURCHASABLE The PURCHASABLE
     */
    public void setPURCHASABLE(List<ITEM_BASE> PURCHASABLE) {
        this.PURCHASABLE = PURCHASABLE;
    }

    /**
     * @return The LICENSE
     */
    public List<ITEM_BASE> getLICENSE() {
        return LICENSE;
    }

    /**
     * @param LICENSE The LICENSE
     */
    public void setLICENSE(List<ITEM_BASE> LICENSE) {
        this.LICENSE = LICENSE;
    }

    /**
     * @return The USE_ALLOWED
     */
    public List<ITEM_BASE> getUSE_ALLOWED() {
        return USE_ALLOWED;
    }

    /**
     * @param USE_ALLOWED The USE_ALLOWED
     */
    public void setUSE_ALLOWED(List<ITEM_BASE> USE_ALLOWED) {
        this.USE_ALLOWED = USE_ALLOWED;
    }

}
