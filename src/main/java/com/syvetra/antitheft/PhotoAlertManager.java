/*
 * Coordinates the photo alert feature: it opens the camera screen to capture a photo, arms a
 * delayed capture for the next screen touch, and uploads a captured photo before reporting the
 * alert. sendAlert does the upload in three steps. It fetches a request template through
 * PhotoAlertConfigClient, sends the file bytes with that template's verb, URL and headers, and on
 * success reports the location and alert source through ServiceBrokerClient. The class is a lazily
 * created singleton that hands its feature flags and change-broadcast action to ModulesBase.
 */
package com.syvetra.antitheft;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.syvetra.corporatecommons.ModulesBase;
import com.syvetra.http.HttpClientImpl;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.httpclient.HTTPRequestIn;
import com.syvetra.pandaavapi.httpclient.HTTPRequestOut;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CameraManagerActivity;
import com.syvetra.utils.GlobalTouchListenerService;
import com.syvetra.utils.InternetUtils;
import com.syvetra.whitemark.IdsWhiteMark;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the operations related to photo alert
 */
public class PhotoAlertManager extends ModulesBase {

    public static final String ALERT_VALUE = "alert";
    public static final String PHOTO_VALUE = "photo";
    public static final String TASK_ID_KEY = "taskId";
    public static final String ACTION_TYPE_KEY = "actionType";

    /**
     * Lets callers tell server-side and connectivity failures apart from other failures.
     */
    public enum  SendResult {
        OK,
        ERROR,
        ERROR_SERVER,
        ERROR_NO_CONNECTIVITY
    }

    /**
     * The numeric value goes into the report; sendAlert picks Task (2) when a task id is given and
     * Trigger (1) otherwise, so Undefined is never sent from there.
     */
    public enum AlertSourceType {
        Undefined(0),
        Trigger(1),
        Task(2);

        private int value;
        AlertSourceType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    public static final String TAG = "PhotoAlertManager";
    private static PhotoAlertManager instance = null;

    /**
     * Compared with <= in launchCameraTask.
     */
    private static final int MAX_PENDING_ALERTS = 10;

    /**
     * Passes the white-mark feature id, the activation preference, the license preference and the
     * broadcast action for item changes to the base class.
     */
    private PhotoAlertManager() {
        super(IdsWhiteMark.HAS_PHOTO_ALERT,
                PreferenceKeys.antiTheftPhotoActive,
                PreferenceKeys.licenseModulesPhotoAlert,
                "com.syvetra.photoalert.MESSAGE_PHOTO_ALERT_ITEMS_CHANGED");
    }

    public enum AlertKind {
        TheftAlert,
        OnDemmand,
        Wear
    };

    /**
     * Returns the singleton instance, creating and initializing it on first use
     * @return Singleton instance of the class
     */
    public synchronized static PhotoAlertManager getInstance() {
        // initialize runs exactly once, right after construction, and the method is synchronized
        // so two first callers cannot create two instances.
        if (null == instance) {
            instance = new PhotoAlertManager();
            instance.initialize();
        }
        return instance;
    }

    /**
     * Launches the process to take a photo of the thief
     * @param src Context bundle passed to the camera activity, may be null
     */
    public void launchCameraTask(Bundle src, AlertKind kind) {
        // The queue size comes from PendingPhotoAlertStore; with 10 pending the camera still
        // launches, and only 11 or more block it.
        boolean canQueueMore =
                PendingPhotoAlertStore.getInstance(App.getAppContext()).getPendingCount() <= MAX_PENDING_ALERTS;
        if (canQueueMore) {


            // The analytics event is sent only while marketing analytics is enabled and does not
            // affect the launch.
            if ( MarketingAnalyticsManager.getInstance().isEnabled() ) {
                Bundle params = new Bundle();
                params.putString(AnalyticsTracker.UserProperty.PROPERTY_ANTITHEFT_FEATURE.getLabel(),
                        "Theft Alert");

                MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_USED_FEATURE_ANTITHEFT, params);
            }

            Intent i = new Intent(App.getAppContext(), CameraManagerActivity.class);
            if (src != null) {
                // The caller's bundle travels as a single extra under this key; a null bundle adds
                // no extra.
                i.putExtra("com.syvetra.utils.CAMERA_TASK_CONTEXT", src);
            }
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an Activity; CLEAR_TASK also clears any existing task it would
            // join.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            App.getAppContext().startActivity(i);
        } else {
            Log.i(TAG, "Max number of photo alerts pending");
        }

    }

    public void takePhotoOnTouch() {
        Log.i(TAG, "take photo on touch");
        SettingsManager settings = new SettingsManager(App.getAppContext());
        // The delayed-photo flag is persisted before the touch listener service is started.
        settings.setConfigBool(PreferenceKeys.antiTheftDelayedPhotoNeeded, true);


        if ( MarketingAnalyticsManager.getInstance().isEnabled() ) {
            Bundle params = new Bundle();
            params.putString(AnalyticsTracker.UserProperty.PROPERTY_ANTITHEFT_FEATURE.getLabel(),
                    "On Demmand Photo Alert");

            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_USED_FEATURE_ANTITHEFT, params);
        }

        startTouchListener(App.getAppContext());
    }

    private void startTouchListener(Context ctx) {
        Intent i = new Intent(ctx, GlobalTouchListenerService.class);
        ctx.startService(i);
    }

    /**
     * Reads the file and returns a byte array with its contents
     * @param filePath Full file path
     * @return Byte array with the file contents or null if there is an error
     */
    private byte[] readFileBytes(String filePath) {
        boolean result = false;
        File f = null;
        byte[] res = null;
        BufferedInputStream s;

        f = new File(filePath);
        // new File never returns null, so only the length matters: a missing or empty file has
        // length 0, skips the read and yields null.
        if  ((f != null) && (f.length() > 0)) {
            // The buffer is sized from the length cast to int.
            res = new byte[(int) f.length()];

            // Read the file
            s = null;
            try {
                s = new BufferedInputStream(new FileInputStream(f));
                // One read call must fill the whole buffer; if fewer bytes come back, result stays
                // false and null is returned.
                if (s.read(res) != f.length()) {

                } else {
                    result = true;
                }
            } catch (FileNotFoundException ex) {
                Log.i("PhotoAlertManager", "File not found " + filePath);
                Log.exception(ex);
            } catch (IOException ex) {
                Log.i("PhotoAlertManager", "Exception reading " + filePath);
                Log.exception(ex);
            } finally {
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException e) {
                        Log.exception(e);
                    }
                }
            }
        }

        res = (result == true) ? res : null;

        return res;
    }

    /**
     * Sends the PhotoAlert obtained to the alert server
     * @param filePath Path of the file with the photo to upload
     * @param deviceId Device id
     * @param taskTimestampSC Id of the task that initiated the alert request,
     *                        or null if the alert was started by the trigger
     */
    public SendResult sendAlert(String filePath, String deviceId,
                              double longitude, double latitude, float accuracy, long time,
                              String taskTimestampSC) {

        SendResult res = SendResult.ERROR;
        HTTPRequestOut httpResult = null;

        // Obtain the request info from pac
        PhotoAlertConfigClient configClient = new PhotoAlertConfigClient();
        // Passing null starts with no server time; the config client handles the single 403 retry
        // itself.
        PhotoAlertConfigClient.ConfigResult configResult =
                configClient.fetchConfig(null);

        if (configResult.status == ResultCode.Ok) {
            PhotoAlertConfigClient.RequestTemplate config = configResult.config;
            // Got config info
            if (config != null) {
                HTTPRequestIn httpRequest = new HTTPRequestIn();
                // The verb text from the config is converted to a request command.
                httpRequest.command = HTTPRequestIn.RequestCommandFromString(config.verb);
                httpRequest.headers = config.headers;
                httpRequest.URL = config.url;
                httpRequest.content = readFileBytes(filePath);
                // We don't download anything on this request
                httpRequest.resultContentType = HTTPRequestIn.ContentType.NONE;

                // Upload the file contents
                if (httpRequest.content != null) {
                    HttpClientImpl httpClient = new HttpClientImpl();
                    httpResult = httpClient.makeRequestSync(httpRequest);

                    if (httpResult != null) {
                        if (InternetUtils.isSuccessCode(httpResult.HTTPresponse)) {
                            // Success
                            // Now send the alert to the alert server
                            AntitheftServer antiTheftManager = new ServiceBrokerClient();
                            Location alertLocation = new Location("Custom");
                            alertLocation.setLongitude(longitude);
                            alertLocation.setLatitude(latitude);
                            alertLocation.setAccuracy(accuracy);
                            alertLocation.setTime(time);
                            // The report uses the same URL that received the upload, with a
                            // location rebuilt from the stored values under the provider name
                            // "Custom".
                            boolean sendResult = antiTheftManager.sendReport(config.url,
                                                                             deviceId,
                                taskTimestampSC != null ? AlertSourceType.Task.getValue() : AlertSourceType.Trigger.getValue(),
                                                                             alertLocation,
                                                                             taskTimestampSC);
                            if (sendResult == true) {
                                // Alert sent
                                Log.i(TAG, "Alert Sent ok");
                                res = SendResult.OK;
                            } else {
                                Log.i(TAG, "Error. Alert not sent");
                                res = SendResult.ERROR;
                            }

                        } else if (InternetUtils.isServerErrorCode(httpResult.HTTPresponse)) {
                            // Codes InternetUtils classes as server errors become ERROR_SERVER;
                            // other non-success codes become ERROR.
                            res = SendResult.ERROR_SERVER;
                            Log.i(TAG, "Server error " + httpResult.HTTPresponse);
                        } else {
                            res = SendResult.ERROR;
                            Log.i(TAG, "Unrecoverable error " + httpResult.HTTPresponse);
                        }
                    } else {
                        Log.i(TAG, "Connectivity error");
                        // A null response from the HTTP client is treated as having no
                        // connectivity.
                        res = SendResult.ERROR_NO_CONNECTIVITY;
                    }
                } else {
                    // The file could not be read
                    Log.i(TAG, "no data to upload");
                    res = SendResult.ERROR;

                }
            } else {
                // Reached when the config response was a success but its body could not be parsed
                // into a template.
                Log.i(TAG, "Error obtaining token");
                res = SendResult.ERROR;
            }
        } else if (configResult.status == ResultCode.NotAvailable) {
            Log.i(TAG, "Timeout or server not available");
            res = SendResult.ERROR_NO_CONNECTIVITY;
        } else {
            // Covers both the Error status and the null status that fetchConfig leaves for
            // unexpected response codes.
            Log.i(TAG, "Unrecoverable error");
            res = SendResult.ERROR;
        }

        return res;
    }


}
