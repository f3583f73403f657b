package com.syvetra.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.IntentsUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Receive events from the firebase instance ID service
 */
public class FirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FirebaseInstanceIDService";

    //region Callbacks


    /**
     * Firebase call this method when the instance ID is renewed
     */
    @Override
    public void onTokenRefresh()
    {
        Log.d(TAG,"onTokenRefresh -> New token from firebase callback");

        SettingsManager settingsManager = new SettingsManager(App.getAppContext());

        // Every per-id validity key that getRegistrationIdForId recorded is cleared, so the next
        // request for each id fetches a new token. The stored token strings stay but are ignored
        // until then.
        ArrayList<String> list = settingsManager.getConfigArrayListString(PreferenceKeys.gcmRegIdsList);

        for(String id : list)
        {
            Log.d(TAG,"onTokenRefresh -> Invalid id: "+id);
            settingsManager.setConfigBool(id, false);
        }

        // Set invalid the FCM id.

        settingsManager.setConfigBool(PreferenceKeys.gcmRegIdValid, false);

        // Notifying changes
        Log.d(TAG,"onTokenRefresh -> Notify changes");
        // The broadcast is sent only after all flags are cleared, so a listener that asks for a
        // token again gets a fresh one.
        IntentsUtils.sendLocalBroadcast("com.syvetra.fcm.MESSAGE_FCM_ID_CHANGED");
    }
    //endregion

    /**
     * This is the method to get the FCM token.
     *
     * @return The FCM token or null if is not available.
     */
    public static synchronized String getRegistrationId(){

        // This is static synchronized so that two concurrent callers cannot both fetch and store a
        // token.
        SettingsManager settingsManager = new SettingsManager(App.getAppContext());
        // Check if there is a stored valid reg id.

        boolean isValid = settingsManager.getConfigBoolean(PreferenceKeys.gcmRegIdValid,false);

        // The stored token is reused only when it is flagged valid and non-empty. If the fresh
        // fetch below yields null or "", nothing is stored, the flag stays false, and that null or
        // "" is returned.
        String returnValue = settingsManager.getConfigString(PreferenceKeys.gcmRegId,"");
        if (isValid && ( (returnValue != null) && !returnValue.isEmpty()) ){

            // Return the stored token


        }
        else {

            Log.d(TAG,"getRegistrationId: Token is invalid, get new. isValid: "+isValid+" returnValue: "+returnValue);


            // Get the Id
            returnValue =  FirebaseInstanceId.getInstance().getToken();

            // Check if we have an id.
            if ((returnValue != null) && !returnValue.isEmpty()) {
                // Save the token as valid.
                settingsManager.setConfigBool(PreferenceKeys.gcmRegIdValid, true);

                // Both the valid flag and the token are written only after a non-empty token was
                // obtained.
                settingsManager.setConfigString(PreferenceKeys.gcmRegId, returnValue);
            }
            else {
                Log.d(TAG,"getRegistrationId: No set valid because the token is not correct");
            }
        }

        Log.d(TAG,"getRegistrationId: Return "+returnValue);
        return returnValue;
    }

    /**
     * This is the method to get the FCM token.
     *
     * @return The FCM token or null if is not available.
     */
    public static synchronized String getRegistrationIdForId(String id){

        Log.d(TAG,"getRegistrationId: Enter with id: "+id);

        // A null or empty id returns "" without touching settings.
        String returnValue = "";

        if ((id != null) && !id.isEmpty()) {

            // Per-id keys append "_" plus the id. For example, id "123" uses gcmRegIdValid +
            // "_123" and gcmRegId + "_123".
            String suffix = "_"+id;

            SettingsManager settingsManager = new SettingsManager(App.getAppContext());
            // Check if there is a stored valid reg id.

            ArrayList<String>  list = settingsManager.getConfigArrayListString(PreferenceKeys.gcmRegIdsList);

            // The validity key is added to the list once, so that onTokenRefresh can later
            // invalidate it.
            if(!list.contains(PreferenceKeys.gcmRegIdValid+suffix)){
                list.add(PreferenceKeys.gcmRegIdValid+suffix);
                settingsManager.setConfigArrayString(PreferenceKeys.gcmRegIdsList, list);

            }

            boolean isValid = settingsManager.getConfigBoolean(PreferenceKeys.gcmRegIdValid+suffix, false);

            returnValue = settingsManager.getConfigString(PreferenceKeys.gcmRegId+suffix, "");

            if (isValid && ((returnValue != null) && !returnValue.isEmpty())) {

                // Return the stored token


            } else {

                Log.d(TAG,"getRegistrationId: Token is invalid, get new. Parameters, isValid: "+isValid+" returnValue: "+returnValue);

                try {
                    // An IOException is only printed and is not passed on to the caller.
                    returnValue = FirebaseInstanceId.getInstance().getToken(id, "FCM");
                } catch (IOException e) {
                    e.printStackTrace();
                    returnValue = null;
                }

                // Check if we have an id.
                if ((returnValue != null) && !returnValue.isEmpty()) {
                    // Save the token as valid.
                    settingsManager.setConfigBool(PreferenceKeys.gcmRegIdValid+suffix, true);

                    settingsManager.setConfigString(PreferenceKeys.gcmRegId + suffix, returnValue);
                } else {
                    Log.d(TAG, "getRegistrationId: No set valid because the token is not correct");

                }
            }

            Log.d(TAG,"getRegistrationId: Return "+returnValue);
        } else {
            Log.d(TAG,"getRegistrationId: Invalid id");
        }

        return returnValue;
    }

}
