/*
 * Turns a map of string fields into a notification object. createAction reads "Target" and
 * "Action" and converts them to Notification.Target and Notification.Action by enum name. It picks
 * a notification class from the target, and for the App target also from the action, and lets that
 * object read the rest of the map through parse. The object is returned only when parse returns
 * true; a null map, an unmatched case, a failed parse or any exception gives null.
 */
package com.syvetra.marketing;

import com.syvetra.marketing.notification.BaseNotification;
import com.syvetra.marketing.notification.BrowserNotification;
import com.syvetra.marketing.notification.InAppProductNotification;
import com.syvetra.marketing.notification.InAppPromoNotification;
import com.syvetra.marketing.notification.MarketNotification;
import com.syvetra.marketing.notification.Notification;
import com.syvetra.marketing.notification.ShowScreenNotification;
import com.syvetra.marketing.notification.UpgradeNotification;
import com.syvetra.pandaavapi.utils.Log;

import java.util.Map;

public class MarketingActionFactory
{

    // Este metodo es el encargado de instanciar el objeto que implemente el interface.
    public static Notification createAction(Map<String, String> actionData)
    {

        BaseNotification actionObj = null;
        try
        {
            if (actionData != null)
            {

                // valueOf needs the exact constant name. A missing key throws NullPointerException
                // and an unknown name throws IllegalArgumentException; both are caught below, so
                // the method returns null.
                Notification.Target target = Notification.Target.valueOf(actionData.get("Target"));
                // Action is converted before the target is examined, so a map for a Browser or
                // Market target still needs a valid "Action" value, or the whole call returns
                // null.
                Notification.Action action = Notification.Action.valueOf(actionData.get("Action"));


                if (target != null)
                {
                    switch (target)
                    {
                        // Browser and Market targets ignore the action value once it has been
                        // converted.
                        case Browser:
                        {
                            BrowserNotification obj = new BrowserNotification();
                            if (obj.parse(actionData))
                            {
                                actionObj = obj;
                            }
                        }
                        break;

                        case App:
                        {

                            // For the App target, the action chooses one of four notification
                            // classes.
                            switch (action)
                            {
                                case ShowScreen:
                                {
                                    ShowScreenNotification obj = new ShowScreenNotification();
                                    if (obj.parse(actionData))
                                    {
                                        actionObj = obj;
                                    }

                                }
                                break;

                                case Upgrade:
                                {
                                    UpgradeNotification obj = new UpgradeNotification();
                                    if (obj.parse(actionData))
                                    {
                                        actionObj = obj;
                                    }

                                }
                                break;

                                case InAppProduct:
                                {
                                    InAppProductNotification obj = new InAppProductNotification();
                                    if (obj.parse(actionData))
                                    {
                                        actionObj = obj;
                                    }

                                }
                                break;

                                case InAppPromo:
                                {
                                    InAppPromoNotification obj = new InAppPromoNotification();
                                    if (obj.parse(actionData))
                                    {
                                        actionObj = obj;
                                    }

                                }
                                break;

                                // Any other action for the App target leaves actionObj null.
                                default:
                                    break;
                            }
                        }
                        break;

                        case Market:
                        {
                            MarketNotification obj = new MarketNotification();
                            if (obj.parse(actionData))
                            {
                                actionObj = obj;
                            }

                        }
                        break;

                        // Any target without a case here leaves the result null.
                        default:
                            break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions from the enum conversion or from parse are logged here and not rethrown.
            Log.exception(e);
        }
        // Stays null unless a parse call returned true.
        return actionObj;
    }
}
