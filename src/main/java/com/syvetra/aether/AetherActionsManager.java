/*
 * Turns a server JSON response into a list of message handlers. It reads the "Actions" object and
 * walks its keys. Each key that exactly matches a MessageHandler.HandlerState constant name gets a
 * new handler of the matching kind. The handler is kept only if it accepts the key's string value.
 * The class itself is a lazily created singleton with no state besides the instance.
 */
package com.syvetra.aether;

import com.syvetra.aether.a.CheckActionsHandler;
import com.syvetra.aether.a.CheckConfigHandler;
import com.syvetra.aether.a.CheckScheduledTasksHandler;
import com.syvetra.aether.a.SendDataHandler;
import com.syvetra.aether.a.StatusSendHandler;
import com.syvetra.pandaavapi.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AetherActionsManager
{
    private static final String TAG = "AetherActionsManager";
    /**
     * Created on the first getInstance call and never cleared afterwards.
     */
    private static AetherActionsManager instance = null;

    private AetherActionsManager ()
    {

    }

    /**
     * Synchronized so that two threads making the first call at the same time still end up sharing
     * one instance.
     */
    public static synchronized  AetherActionsManager getInstance()
    {

        if (instance==null)
        {
            instance=new AetherActionsManager();
        }

        return instance;

    }

    public void handleAction(Request.ActionsPayload pActions)
    {
    }




    /**
     * Never returns null. Null or empty content, a response without "Actions", or malformed JSON
     * all give an empty list. A JSONException raised partway through the loop is caught outside
     * it, so handlers added before the failure are still returned.
     */
    public static ArrayList<MessageHandler> parseActions(String pContent)
    {
        ArrayList<MessageHandler> mhList = new ArrayList<MessageHandler>();

        if (pContent != null && !pContent.isEmpty())
        {
            try
            {
                JSONObject jsonResponse = new JSONObject(pContent);
                if (jsonResponse.has("Actions"))
                {
                    // org.json throws JSONException when "Actions" is not an object, and the outer
                    // catch handles it.
                    JSONObject actions = jsonResponse.getJSONObject("Actions");
                    if (actions != null)
                    {
                        Iterator<String> keys = actions.keys();

                        while (keys.hasNext())
                        {
                            String key = keys.next();
                            String value = actions.getString(key);
                            // Empty values are skipped before any handler is created.
                            if (value != null && !value.isEmpty())
                            {
                                MessageHandler mh = null;
                                // Matching is exact and case-sensitive. "CheckConfig" yields a
                                // CheckConfigHandler, while "checkconfig" or any unknown key
                                // leaves mh null and is ignored.
                                if (key.equals(MessageHandler.HandlerState.StatusSend.name()))
                                {
                                    mh = new StatusSendHandler();
                                }
                                else if (key.equals(MessageHandler.HandlerState.CheckConfig.name()))
                                {
                                    mh = new CheckConfigHandler();
                                }
                                else if (key.equals(MessageHandler.HandlerState.SendData.name()))
                                {
                                    mh = new SendDataHandler();
                                }
                                else if (key.equals(MessageHandler.HandlerState.CheckScheduledTasks.name()))
                                {
                                    mh = new CheckScheduledTasksHandler();
                                }
                                else if (key.equals(MessageHandler.HandlerState.CheckActions.name()))
                                {
                                    mh = new CheckActionsHandler();
                                }

                                if (mh != null)
                                {
                                    // A handler whose parse returns false is dropped, so the list
                                    // holds only handlers that accepted their value. List order
                                    // follows the JSON object's key iteration.
                                    if (mh.parse(value))
                                    {
                                        mhList.add(mh);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (JSONException je)
            {
                Log.exception(je);
            }
        }

        return mhList;
    }
}
