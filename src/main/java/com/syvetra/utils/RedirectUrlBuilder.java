package com.syvetra.utils;

import android.content.Context;
import android.os.Bundle;

import com.syvetra.firebase.FirebaseCrashReporter;
import com.syvetra.license.LicenseUtils;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds redirector purchase URLs and launches the matching store page. Language and product come
 * from the app-wide context, not from the caller.
 */
public class RedirectUrlBuilder {

    private static final String TAG = "Redirector";
    private static final String URL_BASE = "https://www.vendor.example/redirector/?";
    private static final String CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER";

    /**
     * Keys are upper case because the lookup upper-cases Locale.toString(). For example, pt_BR
     * becomes PT_BR and maps to "por-BR".
     */
    private static final Map<String, String> CULTURE_TO_LANG = new HashMap<String, String>();
    static {
        CULTURE_TO_LANG.put("PT_PT", "por");
        CULTURE_TO_LANG.put("PT_BR", "por-BR");
        CULTURE_TO_LANG.put("ZH_CN", "chi");
        CULTURE_TO_LANG.put("ZH_TW", "chi-TW");
    }

    /**
     * This map is consulted only when the full culture has no entry. Keys are upper-cased
     * three-letter codes, so fr_FR gives "fra", then "FRA", then "fre".
     */
    private static final Map<String, String> ISO3_TO_LANG = new HashMap<String, String>();
    static {
        // Maps ISO3 language codes to the language codes used by the redirector
        ISO3_TO_LANG.put("FRA", "fre");
        ISO3_TO_LANG.put("DEU", "ger");
        ISO3_TO_LANG.put("NLD", "dut");
    }

    /**
     * @fn String buildUrl(Context context, String app, String utmContent, String params)
     * @brief Builds the redirector url to launch the purchase page
     * <p>Function description</p>
     * @param context
     * 	Current Context
     * @param app
     * 	Redirector application name
     * @param utmContent
     * 	Optional utm_content value
     * @param params
     * 	Optional extra parameters to append
     */
    public static String buildUrl(Context context, String app, String utmContent, String params) {
        // Every piece appended to returnString starts with '&', because it follows the fixed prod,
        // app, lang and custom parameters.
        String returnString = "";

        // Add utmContent information to Url
        if (utmContent != null && utmContent.length() > 0) {
            returnString += "";
            returnString += "&utm_content=";
            returnString += utmContent;
        }

        // Only these three app names get the encoded Data parameter and a purchase event. Any
        // other value goes into the URL unchanged.
        if ( "Renewals".compareTo(app)==0 || "RenewalsPromo".compareTo(app)==0 || "Shop".compareTo(app)==0  ) {

            String clientId = LicenseUtils.getInstance().getClientId(context);
            String password = LicenseUtils.getInstance().getPassword(context);

            // Without a usable account (empty id, empty password, or id "99999") the request falls
            // back to Shop. This must happen before trackPurchase and URL assembly so both report
            // Shop.
            if (clientId.length() > 0 &&
                clientId.compareTo("99999")!=0 && 
                password.length() > 0) {

                // Id and password are joined as "id:password" before encoding, for example
                // "123:abc".
                returnString+="&Data="+Crypto.CCryptoEnconded(context, CRYPTO_KEY, clientId+":"+password);
            } else {
                app = "Shop";
            }

            trackPurchase(app);
        }
        // Add extra params
        if (params != null && params.length() > 0) {
            // Keeps exactly one separator: "a=1" and "&a=1" both append "&a=1".
            if (params.charAt(0) == '&') {
                returnString += params;
            } else {
                returnString += "&" + params;
            }
        }


        String lang = getRedirectLangCode();

        // This is logging only. The language code is computed a second time here and not reused.
        Log.d(TAG, "Culture:" + App.getAppContext().getResources().getConfiguration().locale.toString()
                + "   Iso639:"+getIso639Language(App.getAppContext().getResources().getConfiguration().locale)
                + "   RedirectLangCode:" + getRedirectLangCode());


        // URL_BASE already ends in '?', so the first parameter has no '&'. Example:
        // ...?prod=P&app=Shop&lang=fre&custom=C&utm_content=X.
        String url = URL_BASE +
                "prod=" + ProductInfoUtils.getStoredProductId(context) +
                "&app=" + app +
                "&lang=" + lang+
                "&custom=" + ProductInfoUtils.getCustomId();

        url += returnString;

        return url;
    }

    /**
     * @fn void trackPurchase(String app)
     * @brief Send purchase type information to analytics system
     * <p>Function description</p>
     * @param app
     * 	Redirector application name
     */
    private static void trackPurchase(String app) {
        String event = null;

        // Unknown app names leave event null, and nothing is sent.
        if (app.equals("Shop")) {
            event = "New Purchase";
        } else if(app.equals("Renewals")) {
            if (LicenseUtils.getInstance().getActivationState(App.getAppContext())==LicenseUtils.LicenseStatus.EXPIRED) {
                event = "Renew Expired";
            } else {
                event = "Renew Not Expired";
            }
        } else if (app.equals("RenewalsPromo")) {
            if (LicenseUtils.getInstance().getActivationState(App.getAppContext())==LicenseUtils.LicenseStatus.EXPIRED) {
                event = "Renew Promo Expired";
            } else {
                event = "Renew Promo Not Expired";
            }

        }
        
        if (event != null) {
            // Exceptions from analytics are logged and swallowed, so buildUrl is not interrupted
            // by tracking. The label is the product id plus the event, for example "P Renew
            // Expired".
            try {
                Analytics.sendTrackerEvent(Analytics.TrackerType.LICENSE_EVENTS_TRACKER,
                        "Vendor Store",
                        "User Type",
                        ProductInfoUtils.getStoredProductId(App.getAppContext()) + " " + event);

                Analytics.sendEvent("License",
                        "Purchase_License_Type",
                        ProductInfoUtils.getStoredProductId(App.getAppContext()) + " " + event);

            } catch (Exception e) {
                Log.exception(e);
            }
        }
    }

    /**
     * @fn void launchPurchase(Context context, String caller)
     * @brief Launches the purchase page
     * <p>Function description</p>
     * @param context
     * 	Current Context
     * @param caller
     * 	Which feature is calling this method
     */
    public static void launchPurchase(Context context, String caller) {

        // The marketing event needs both an enabled manager and a non-empty caller. The two
        // Analytics events below are sent in every case, even with a null caller.
        if (MarketingAnalyticsManager.getInstance().isEnabled()) {
            // Sanity check
            if (caller != null && caller.length() > 0) {
                Bundle params = new Bundle();
                params.putString(AnalyticsTracker.UserProperty.PROPERTY_BUY_SOURCE.getLabel(), caller);
                MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_USED_FEATURE_BUY, params);
            }
        }

        Analytics.sendEvent("License",
                "Purchase_License",
                caller);

        Analytics.sendTrackerEvent(Analytics.TrackerType.LICENSE_EVENTS_TRACKER,
                "Vendor Store",
                "Purchase Launched",
                caller);

        // Not activated goes to Shop. Activated and promotional goes to RenewalsPromo. Anything
        // else goes to Renewals.
        if (!LicenseUtils.getInstance().isActivated(context)) {
            CommonUtils.launchUrl(context, "Shop", null, null);
        } else {
            // Check if we are using a promotional version, in that case the redirection
            // will be different
            if (LicenseUtils.getInstance().isPromotionalVersion(context)) {
                CommonUtils.launchUrl(context, "RenewalsPromo", null, null);
            } else {
                CommonUtils.launchUrl(context, "Renewals", null, null);
            }

        }
    }

    /**
     * Lookup order is the full culture first (zh_TW gives "chi-TW"), then the three-letter
     * language (de gives "deu", then "ger"). Otherwise the three-letter code itself is returned,
     * for example "spa".
     */
    private static String getRedirectLangCode() {
        String culture = App.getAppContext().getResources().getConfiguration().locale.toString();
        String language = getIso639Language(App.getAppContext().getResources().getConfiguration().locale);

        String redirectLangCode = CULTURE_TO_LANG.get(culture.toUpperCase());

        if (redirectLangCode == null) {
            redirectLangCode = ISO3_TO_LANG.get(language.toUpperCase());

            if (redirectLangCode == null) {
                redirectLangCode = language;
            }
        }

        return redirectLangCode;
    }

    /**
    * @fn String getIso639Language(Locale locale)
    * @brief Allows to get the language code 3 letter string
    * <p> When using the Locale.getISO3Language function an
    *  exception can be thrown by the OS. In that case english
    * is returned</p>
    * @param locale
    *       Locale to get the 3 letter string for
    * @return 3 character language code
    */
     private static String getIso639Language(Locale locale) {
        String threeLetterCode = null;

        try {
            // getISO3Language throws MissingResourceException when the locale has no three-letter
            // code. That exception lands in the catch and leaves the value null.
            threeLetterCode = locale.getISO3Language();
        } catch (Exception e) {
            Log.exception(e);
        }

        // Both branches return "eng", so callers always get a non-null code. gb_GB only skips the
        // crash report.
        if (threeLetterCode == null) {

            // The OS generated an exception, probably there's a problem with the locale format.
            if (locale.toString().equals("gb_GB")) {
                threeLetterCode = "eng";
            } else {
                // Let's return english just in case and log this case to do a later investigation
                FirebaseCrashReporter.logProductException("Invalid locale "+locale.toString());

                threeLetterCode = "eng";
            }
        }

        return threeLetterCode;
    }
}
