/*
 * Holds the shared names that both sides of the wearable link must agree on: data paths, DataMap
 * keys, and the action and message-kind enums. The paths come as four direction-and-role pairs (to
 * wear or to handheld, request or response), and a second set of four ends in Msg.
 * WearMessage.fromDataMap reads the type, timestamp, data, photo, latitude and longitude keys.
 * WearListenerRegistry keys its table by each WearAction's name, so changing any string here
 * breaks matching with a peer built against the old value.
 */
package com.syvetra.wearapi;

public class WearConstants {
    /**
     * Every path begins with a slash, and the toWear and toHandheld segments keep the four paths
     * of this set distinct from one another.
     */
    public static final String PATH_WEAR_REQUEST = "/com.syvetra.wearUtils.toWear.request";
    public static final String PATH_WEAR_RESPONSE = "/com.syvetra.wearUtils.toWear.response";
    public static final String PATH_HANDHELD_REQUEST = "/com.syvetra.wearUtils.toHandheld.request";
    public static final String PATH_HANDHELD_RESPONSE = "/com.syvetra.wearUtils.toHandheld.response";

    /**
     * The Msg set repeats the same four directions, and only the suffix separates it from the
     * paths above, so the two sets must stay distinct strings.
     */
    public static final String PATH_WEAR_REQUEST_MSG = "/com.syvetra.wearUtils.toWear.requestMsg";
    public static final String PATH_WEAR_RESPONSE_MSG = "/com.syvetra.wearUtils.toWear.responseMsg";
    public static final String PATH_HANDHELD_REQUEST_MSG = "/com.syvetra.wearUtils.toHandheld.requestMsg";
    public static final String PATH_HANDHELD_RESPONSE_MSG = "/com.syvetra.wearUtils.toHandheld.responseMsg";

    /**
     * WearMessage.fromDataMap reads these key names directly, so a sender must write entries under
     * the same strings or those fields are not filled.
     */
    public static final String KEY_TYPE = "type";
    public static final String KEY_DATA = "data";
    public static final String KEY_PHOTO = "photo";
    public static final String KEY_PHOTO_TYPE = "photo_type";
    public static final String KEY_PHOTO_ACTION = "photo_action";
    public static final String KEY_ALARM_STATE = "alarm_state";
    public static final String KEY_TIMESTAMP = "timestamp";

    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";

    public static final String KEY_PARAM_PASSWORD = "param_password";

    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";

    public static final String KEY_ANCHOR_STATE = "anchor_state";
    public static final String KEY_LAST_RECORDED_LOCATION = "last_recorded_location";

    //SCAN
    public static final String KEY_SCAN_ID                 = "scan_id";
    public static final String KEY_SCAN_EVENT              = "scan_event";
    public static final String KEY_SCAN_ACTION             = "scan_action";
    public static final String KEY_SCAN_ERROR              = "scan_error";
    public static final String KEY_SCAN_SAMPLE_NAME        = "scan_sample_name";
    public static final String KEY_SCAN_RESULT             = "scan_result";
    public static final String KEY_SCAN_PROGRESS           = "scan_progress";
    public static final String KEY_SCAN_FILES_COUNT        = "scan_files_count";
    public static final String KEY_SCAN_DETECTED_COUNT     = "scan_detected_count";
    public static final String KEY_SCAN_PACKAGES_COUNT     = "scan_packages_count";
    public static final String KEY_SCAN_FAILED_COUNT       = "scan_failed_count";
    public static final String KEY_SCAN_OFFLINE_COUNT      = "scan_offline_count";


    public static final String KEY_SUPPORT_EVENT = "support_event";
    public static final String KEY_SUPPORT_INFO = "support_info";
    public static final String KEY_SUPPORT_INFO_SIZE = "support_info_size";

    public static final String KEY_PENDING_THREATS_COUNT = "pending_threats_count";
    public static final String KEY_ANTITHEFT_ENABLED = "antitheft_enabled";
    public static final String KEY_DEVICES_CONNECTED = "devices_connected";
    public static final String KEY_FEATURES_INFO = "features_info";
    public static final String KEY_SCREEN_TO_SHOW = "screen_to_show";

    /**
     * The registry makes each constant its map key with toString(), which for this enum is the
     * constant's name, so renaming a constant changes the key while reordering does not.
     */
    public enum WearAction {
        REQUEST_SET_ALARM,
        REQUEST_PHOTO,
        REQUEST_ANCHOR_TO_WEARABLE,
        REQUEST_LOCATE_DEVICE,
        REQUEST_LOCK,
        REQUEST_DIAGNOSIS,
        REQUEST_SCAN,
        REQUEST_RELOAD,
        REQUEST_SUPPORT,
        REQUEST_SHOW_SCREEN,
        RESPONSE_PHOTO,
        RESPONSE_LOCATION,
        RESPONSE_DIAGNOSIS,
        RESPONSE_SCAN,
        RESPONSE_CONNECTIVITY_STATUS,
        RESPONSE_SUPPORT
    }

    public enum WearMessageKind {
        MESSAGE_REQUEST,
        MESSAGE_RESPONSE
    }
}
