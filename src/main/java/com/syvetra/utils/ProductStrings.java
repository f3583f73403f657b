/*
 * Replaces brace-delimited tokens in text with product and company names read from the app's
 * string resources, either in a resource looked up by id or in a string the caller supplies. A
 * lazily created singleton holds the token list, which is built once when that instance is
 * constructed. Both public methods run every token over the text in list order with literal
 * replacement.
 */
package com.syvetra.utils;

import com.syvetra.pcop.R;

import java.util.Arrays;
import java.util.List;

public class ProductStrings {
    /**
     * Pairs one literal token with the text that replaces it.
     */
    private class Placeholder {
        public String key;
        public String value;

        public Placeholder(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Values are read from resources when the singleton is constructed, so the app context must
     * already exist at the first getInstance call. The closing brace keeps "{PRODUCT_LONG_NAME}"
     * from matching inside "{PRODUCT_LONG_NAME_PRO}". A replacement value that itself contains a
     * later key would be replaced again by that later entry.
     */
    private List<Placeholder> placeholders = Arrays.asList(
            new Placeholder("{PRODUCT_SHORT_NAME}", App.getAppContext().getString(R.string.app_product_short_name)),
            new Placeholder("{PRODUCT_MEDIUM_NAME}", App.getAppContext().getString(R.string.app_product_medium_name)),
            new Placeholder("{PRODUCT_LONG_NAME}", App.getAppContext().getString(R.string.app_product_long_name)),
            new Placeholder("{PRODUCT_LONG_NAME_PRO}", App.getAppContext().getString(R.string.app_product_long_name_pro)),
            new Placeholder("{COMPANY_SHORT_NAME}", App.getAppContext().getString(R.string.app_company_short_name)),
            new Placeholder("{COMPANY_MEDIUM_NAME}", App.getAppContext().getString(R.string.app_company_medium_name)),
            new Placeholder("{COMPANY_LICENSE_NAME}", App.getAppContext().getString(R.string.app_company_license_name))
    );

    private static ProductStrings instance;

    protected ProductStrings() {
        // empty constructor
    }

    /**
     * Synchronized so that two threads making the first call concurrently still share one
     * instance.
     */
    public static synchronized ProductStrings getInstance(){
        if (null == instance){
            instance=new ProductStrings();
        }
        return instance;
    }

    /**
     * Get the string by id checking if params exist.
     * @param id the string id
     * @return the correct string
     */
    public String getString(int id){
        String str = App.getAppContext().getResources().getString(id);
        for(Placeholder placeholder : placeholders) {
            // String.replace swaps every occurrence, so "{PRODUCT_SHORT_NAME} by
            // {COMPANY_SHORT_NAME}" gets both tokens filled in; text without tokens comes back
            // unchanged.
            str = str.replace(placeholder.key, placeholder.value);
        }
        return str;
    }

    /**
     * Replaces the placeholders found in the given string.
     * @param from the string with placeholders
     * @return the modified string
     */
    public String replacePlaceholders(String from){
        // A null argument throws NullPointerException at the first replace.
        String str = from;
        for(Placeholder placeholder : placeholders) {
            str = str.replace(placeholder.key, placeholder.value);
        }
        return str;
    }
}
