package com.syvetra.aether;

import com.syvetra.aether.actions.ActionsResponse;
import com.syvetra.aether.actions.ActionsResponse.ActionDescriptor;
import com.syvetra.aether.actions.ActionsResponse.ActionEntry;
import com.syvetra.aether.actions.ActionsResponse.FeatureActions;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.support.SupportManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;

import java.util.Calendar;

/**
 * Fetches pending user actions and runs the supported ones.
 */
public class UserActionsManager {

    private static final String TAG = "AetherUserActionsManager";

    private static UserActionsManager instance = null;

    private UserActionsManager() {
        super();

    }

    public synchronized static UserActionsManager getInstance() {
        if (instance == null) {
            instance = new UserActionsManager();
        }
        return instance;
    }
    public synchronized boolean checkUserActions(boolean forceCheck) {

        // Stays true on a 200 with no actions; only replies other than 200 and 304 return false.
        boolean result = true;

        Log.i(TAG, "checkUserActions");

        // Create the data message
        MessageRequest actionsHolder = new MessageRequest();
        int response = ServiceBroker.getInstance(App.getAppContext()).send(actionsHolder);


        if (response == 200) {

            ActionsResponse actionsResponse = actionsHolder.getResponse();

            if ( (actionsResponse != null) && (actionsResponse.featureActions != null) &&
                (actionsResponse.featureActions.size() > 0)) {
                processActions(actionsResponse);
            }
        }
        else if (response == 304) {
            Log.i(TAG, "User actions up to date");
            result = true;
        }
        else {
            Log.e(TAG, "Error at check user actions step");
            result = false;
        }

        Log.i(TAG, "checkUserActions leave "+result);

        return result;
    }

    private synchronized void processActions(ActionsResponse actionsResponse) {
        Log.i(TAG, "processActions -> ENTER");
        if ( (actionsResponse != null) && (actionsResponse.featureActions != null) &&
                (actionsResponse.featureActions.size() > 0)) {

            for (FeatureActions featureActions : actionsResponse.featureActions) {


                // Only Core feature actions are handled; others are logged and skipped.
                if ( featureActions.feature.equals(AetherFeature.Core.name())) {

                    if ((featureActions.actions != null) && (!featureActions.actions.isEmpty())) {

                        for (ActionEntry action: featureActions.actions) {


                            if (isActionValid(action.createdTime, action.executionWindowExpiration)) {


                                // Type 3 is the support action; every other type is logged and
                                // ignored.
                                switch(action.actionInfo.actionType) {
                                    case 3: {
                                        // Support action
                                        boolean result=applySupportAction(action.actionInfo.descriptor);
                                        Log.i(TAG, "support action processed "+result);
                                        break;
                                    }
                                    default: {
                                        Log.i(TAG, "unsupported device action type "+
                                                action.actionInfo.actionType);
                                    }
                                }

                            }
                            else {
                                Log.i(TAG, "Action "+action.actionId+" expired ");
                            }

                        }
                    }
                    else {
                        Log.i(TAG, "Empty actions for feature "+featureActions.feature);
                    }
                }
                else {
                    Log.i(TAG, "Unknown action feature "+featureActions.feature);

                }

            }
        }

        Log.i(TAG, "processActions -> EXIT");

    }

    /**
     * Reports valid unless createdTime is present with a positive expiration and fails to parse. A
     * null time or an expiration of 0 or less skips parsing.
     */
    private boolean isActionValid(String createdTime, long executionWindowExpiration) {
        boolean result = true;


        if ( (createdTime != null) && (executionWindowExpiration>0) ) {
            try {
                Calendar calAction = AetherUtils.parseDate(createdTime, false);
                long now = CommonUtils.getCurrentTimeSeconds() * 1000L;
                calAction.getTimeInMillis();
            }
            catch (Exception ex) {
                Log.exception(ex);
                result = false;

            }
        }

        return result;
    }

    private boolean applySupportAction(ActionDescriptor descriptor){
        boolean result = false;

        SupportManager supMan= new SupportManager();

        // The ticket details are set only when startNewTicket succeeds for the given customer and
        // device IDs.
        if (supMan.startNewTicket(descriptor.customerId, descriptor.deviceId)){

            SupportManager.setDescription(descriptor.issueDescription);
            SupportManager.setEmail(descriptor.contactEmail);
            SupportManager.setNatOrg(descriptor.nationalOrganizationId);
            SupportManager.setGlobalCustomerId(descriptor.globalCustomerId);
        }

        return result;
    }

}
