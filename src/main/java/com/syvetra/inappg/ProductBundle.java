/*
 * Describes a named bundle with a duration, product references and a set of feature code strings,
 * and answers feature questions by string membership in that set. The getters for the lists return
 * copies, while the constructor keeps the caller's lists as given.
 */
package com.syvetra.inappg;

import java.util.ArrayList;

public class ProductBundle {
    private String name;
    private long duration;
    private ArrayList<String> productRefs;
    private ArrayList<String> featureCodes;
    public enum Feature{
        ANTIVIRUS("ANTIVIRUS"),
        ANTITHEFT("ANTITHEFT"),
        ANTITHEFT_PHOTO("ANTITHEFT_PHOTO"),
        PREMIUM_SMS_PROT("PREMIUM_SMS_PROT"),
        DEVICE_LOCK("DEVICE_LOCK"),
        GEOFENCING("GEOFENCING"),
        APP_LOCK("APP_LOCK"),
        CALL_SMS_LOCK("CALL_SMS_LOCK"),
        ;

        private Feature(String code){
            this.code = code;
        }
        private String code;
        public String getCode(){
            return code;
        }
    };
    public ProductBundle (String name, long duration, ArrayList<String> productRefs, ArrayList<String> featureCodes){
        this.name = name;
        this.duration = duration;
        this.productRefs = productRefs;
        this.featureCodes = featureCodes;
    }
    public String getName(){
        return name;
    }

    public long getDuration() {
        return duration;
    }

    public ArrayList<String> getProductRefs() {
        return new ArrayList<String>(productRefs);
    }

    /**
     * Compares by the enum's code string, so featureCodes entries must be spelled exactly like the
     * codes.
     */
    public boolean hasFeature(Feature feature){
        String featureCode = feature.getCode();
        return featureCodes.contains(featureCode);
    }
    /**
     * A bundle with ANTIVIRUS and APP_LOCK covers one with only ANTIVIRUS, but not the reverse. A
     * bundle with no feature codes is covered by any bundle.
     */
    public boolean covers(ProductBundle bundle){
        return featureCodes.containsAll(bundle.featureCodes);
    }
    public ArrayList<String> getFeatureCodes(){
        return new ArrayList<String>(featureCodes);
    }
}
