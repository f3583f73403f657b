/*
 * Maps a WearAction to a new, empty message object of the matching class, which a caller can then
 * fill through fromDataMap. It is a single static method with no state, so every call returns a
 * fresh instance.
 */
package com.syvetra.wearapi.dataModel;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.wearapi.WearConstants;

public class WearMessageFactory {
    public static final String TAG = "WearMessageFactory";

    /**
     * Method to creates an instance of IWearMessage according to the paramater type
     *
     * @param type Action type message
     * @return IWearMessage for the requested type, null if the type doesn't correspond to any known type
     */
    public static IWearMessage createMessage(WearConstants.WearAction type) {
        // Stays null when none of the branches below match the action.
        WearMessage receivedMessage = null;

        // A null action is logged and returns null before any comparison runs.
        if (type == null) {
            Log.e(TAG, "createMessageObject: Error type null");
            return null;
        }
        Log.d(TAG, "createMessageObject: type: " + type.toString());

        // Each branch builds a new instance with its no-argument constructor. For
        // MessageResponseSupport, that constructor already sets the category to MESSAGE_RESPONSE
        // and the type to RESPONSE_SUPPORT.
        if (type == WearConstants.WearAction.REQUEST_SET_ALARM) {
            receivedMessage = new MessageRequestAlarm();
        } else if (type == WearConstants.WearAction.REQUEST_LOCATE_DEVICE) {
            receivedMessage = new MessageRequestLocate();
        } else if (type == WearConstants.WearAction.REQUEST_PHOTO) {
            receivedMessage = new MessageRequestPhoto();
        } else if (type == WearConstants.WearAction.REQUEST_LOCK) {
            receivedMessage = new MessageRequestLock();
        } else if (type == WearConstants.WearAction.REQUEST_ANCHOR_TO_WEARABLE) {
            receivedMessage = new MessageRequestAnchor();
        } else if (type == WearConstants.WearAction.REQUEST_SCAN) {
            receivedMessage = new MessageRequestScan();
        } else if (type == WearConstants.WearAction.RESPONSE_PHOTO) {
            receivedMessage = new MessageResponsePhoto();
        } else if (type == WearConstants.WearAction.RESPONSE_LOCATION) {
            receivedMessage = new MessageResponseLocation();
        } else if (type == WearConstants.WearAction.REQUEST_DIAGNOSIS) {
            receivedMessage = new MessageRequestDiagnosis();
        } else if (type == WearConstants.WearAction.RESPONSE_DIAGNOSIS) {
            receivedMessage = new MessageResponseDiagnosis();
        } else if (type == WearConstants.WearAction.RESPONSE_SCAN) {
            receivedMessage = new MessageResponseScan();
        } else if (type == WearConstants.WearAction.REQUEST_RELOAD) {
            receivedMessage = new MessageRequestReload();
        } else if (type == WearConstants.WearAction.REQUEST_SUPPORT) {
            receivedMessage = new MessageRequestSupport();
        } else if (type == WearConstants.WearAction.REQUEST_SHOW_SCREEN) {
            receivedMessage = new MessageRequestShowScreen();
        } else if (type == WearConstants.WearAction.RESPONSE_SUPPORT) {
            // Example: RESPONSE_SUPPORT reaches this last branch and returns a
            // MessageResponseSupport with no payload until fromDataMap fills it.
            receivedMessage = new MessageResponseSupport();
        }

        // Any action without a branch returns null, the same as null input, so callers must check
        // the result. A new message class needs its own branch here to be created.
        return receivedMessage;
    }
}
