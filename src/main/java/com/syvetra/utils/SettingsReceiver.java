/*
 * Takes settings broadcasts in two forms. A POST action carries an AES-encrypted JSON list of
 * typed setting items; it is decrypted, parsed with Gson and written item by item into
 * SettingsManager. A GET action names one request, and handleRequest starts the matching
 * background task. Each task does its work in doInBackground, then replies through
 * sendBroadcastMessage with a RESPONSE broadcast: true plus the encrypted result text when that
 * text is non-empty, otherwise false and no data. Decryption of incoming settings and encryption
 * of outgoing data use the same key, derived from a stored message key and the Android ID, so
 * neither direction works until that key is stored.
 */
package com.syvetra.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.syvetra.aether.HardwareInventoryManager;
import com.syvetra.aether.ScheduledTaskManager;
import com.syvetra.aether.SoftwareInventoryManager;
import com.syvetra.corporatecommons.AccountManagerFactory;
import com.syvetra.corporatecommons.IntegratorProvider;
import com.syvetra.corporatecommons.ItemManagerFactory;
import com.syvetra.diagnosis.DiagnosisManager;
import com.syvetra.engine.EventManager;
import com.syvetra.inappg.PandaPurchaseBroker;
import com.syvetra.inappg.PandaPurchaseManager;
import com.syvetra.inappg.PurchaseHandler;
import com.syvetra.inappg.PurchaseRequest;
import com.syvetra.inappg.SkuData;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.engine.IEventInterface;
import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.PcopLicenseManager;
import com.syvetra.updater.UpdateManager;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Holds no instance fields. Lasting state lives in SettingsManager, and each request builds its
 * own task object, so nothing carries over between broadcasts inside the receiver itself.
 */
public class SettingsReceiver extends BroadcastReceiver
{
    /**
     * The inner task classes read this tag from the enclosing class, so all their log lines share
     * one tag with the receiver.
     */
    private static final String TAG = "SettingsReceiver";


    // -----------------------------------------------------------------------
    // ---------- PUBLIC METHODS (BroadcastReceiver)  ------------------------
    // -----------------------------------------------------------------------

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // All three stay null unless the matching extra is found, and the null checks below use
        // that to skip work without sending any reply.
        String action = null;
        String jsonText = null;
        String requestWhat = null;

        Log.i(TAG, "onReceive");

        // The action alone chooses the branch. Extras are read only after the action matched, so
        // an unknown action never touches them.
        action = intent.getAction();

        // An intent with a missing or empty action is logged and dropped, and no response
        // broadcast is sent.
        if (action == null || action.length() == 0)
        {
            Log.i(TAG, "onReceive. Null or empty action received");
            /* Do nothing */
        }
        else
        {
            Log.i(TAG, "onReceive called action: " + action);

            // compareTo returning 0 is an exact, case-sensitive match, so an action that differs
            // only in letter case falls through to the unknown-intent branch.
            if (action.compareTo("com.syvetra.pandaav.settings.method.POST") == 0)
            {
                Log.i(TAG, "onReceive: Settings POST");

                // Get extras data
                Bundle extras = intent.getExtras();
                // getExtras returns null when the intent has no extras. jsonText then stays null
                // and the missing-content branch below handles it.
                if (extras != null)
                {
                    jsonText = extras.getString("com.syvetra.pandaav.settings.field.EXTRA");
                    // The text logged here is still ciphertext; the decrypted JSON itself is never
                    // logged.
                    Log.d(TAG, "onReceive: content: " + jsonText);
                }

                // Some error checkings
                if (jsonText == null)
                {
                    // A POST without the payload extra ends here, with no error reply to the
                    // sender.
                    Log.e(TAG, "onReceive: No content received. Do nothing!");
                    /* No content. Do nothing */
                }
                else
                {
                    // Decrypt settings
                    jsonText = decrypt(jsonText);

                    // decrypt yields null when no message key is stored. An empty result is
                    // rejected too, so a payload that decrypts to nothing never reaches Gson.
                    if (jsonText == null || jsonText.length() == 0)
                    {
                        Log.e(TAG, "onReceive: Can't decypher content. Do nothing!");
                        /* No content. Do nothing */
                    }
                    else
                    {
                        // Parse Json text
                        List<ISettingsReceiverDefs.SettingItem> settingsList = null;

                        // A default Gson instance with no custom adapters. The JSON field names
                        // must therefore match the SettingItem field names exactly.
                        Gson gson = new GsonBuilder().create();
                        // The anonymous TypeToken subclass keeps the generic element type at
                        // runtime, so Gson builds SettingItem objects rather than generic maps.
                        Type foundListType = new TypeToken<List<ISettingsReceiverDefs.SettingItem>>(){}.getType();
                        // Gson returns null for a null or empty document, so valid ciphertext
                        // around empty JSON ends in the null check below rather than an empty
                        // list.
                        settingsList = (List<ISettingsReceiverDefs.SettingItem>) gson.fromJson(jsonText, foundListType);

                        // An empty JSON array parses to an empty list, not null, so it passes this
                        // check and applySettings simply writes nothing.
                        if (settingsList == null)
                        {
                            Log.e(TAG, "onReceive: Can't parse settings list. Do nothing!");
                            /* Can't parse json settings list. Do nothing! */
                        }
                        else
                        {
                            // Apply settings
                            applySettings(settingsList);

                            /* Success. Do nothing */
                        }
                    }
                }
            }
            else if (action.compareTo("com.syvetra.pandaav.settings.method.GET") == 0)
            {
                // GET carries no encrypted payload, only the plain name of the request to run.
                Log.i(TAG, "onReceive: Settings GET");

                // Get extras data
                Bundle extras = intent.getExtras();
                // As with POST, a GET with no extras leaves requestWhat null and the request is
                // skipped.
                if (extras != null)
                {
                    // The same extra key is written back into every response by
                    // sendBroadcastMessage, so the listener can match a reply to its request.
                    requestWhat = extras.getString("com.syvetra.pandaav.settings.field.REQUEST_WHAT");
                    Log.d(TAG, "onReceive: what: " + requestWhat);
                }

                // A GET with no request name is ignored silently; unlike a failed task, it
                // produces no false response.
                if (requestWhat != null)
                {
                    // Handle request
                    handleRequest(requestWhat);
                }
            }
            else
            {
                // Unknown actions are only logged, and nothing is sent back.
                Log.i(TAG, "unknown intent " + action);
            }
        }
    }



    // -----------------------------------------------------------------------
    // ---------- PRIVATE METHODS  -------------------------------------------
    // -----------------------------------------------------------------------

    private String decrypt(String encryptedMessage)
    {
        // Returns null when no key is stored; otherwise it returns whatever Crypto.decryptAES
        // produces with the derived key.
        String message = null;
        String key = null;

        // The application context is used instead of the receiver's Context, so this helper needs
        // nothing from onReceive.
        SettingsManager sm = new SettingsManager(App.getAppContext());


        // First get key to use
        key = sm.getConfigString(PreferenceKeys.settingsReceiverMessageKey, null);


        // The null default passed to getConfigString makes a missing preference visible here
        // instead of silently using some fallback key.
        if (key == null)
        {
            Log.e(TAG, "key not available");
        }
        else
        {
            // Decrypt message
            String finalKey = Crypto.CreateMD5String(key + CommonUtils.getAndroidId(App.getAppContext()));
            // The AES key is the MD5 string of the stored key followed by this device's Android
            // ID. A payload built for a device with another ID will not decrypt here, and encrypt
            // must derive the key in exactly the same way.
            message = Crypto.decryptAES(encryptedMessage, finalKey);
        }

        return message;
    }

    /**
     * Static so that the static sendBroadcastMessage, called from every task, can use it. Its key
     * derivation mirrors decrypt, so any change must be made in both methods.
     */
    private static String encrypt(String plainMessage)
    {
        String response = null;
        String key = null;

        // Reads the same preference as decrypt. Replacing the stored key changes the key used in
        // both directions at once.
        SettingsManager sm = new SettingsManager(App.getAppContext());


        // First get key to use
        key = sm.getConfigString(PreferenceKeys.settingsReceiverMessageKey, null);


        // With no stored key the result is null, and sendBroadcastMessage then puts a null string
        // under the payload extra instead of ciphertext.
        if (key == null)
        {
            Log.e(TAG, "key not available");
        }
        else
        {
            // Encrypt message
            String finalKey = Crypto.CreateMD5String(key + CommonUtils.getAndroidId(App.getAppContext()));
            // The ciphertext comes back as a String, which is the form onReceive expects to read
            // from the payload extra on the POST path.
            response = Crypto.encryptAES(plainMessage, finalKey);
        }

        return response;
    }



    /**
     * Items are written in list order, so when two items share a settingId the later one wins.
     */
    private void applySettings(List<ISettingsReceiverDefs.SettingItem> settingsList)
    {
        // One SettingsManager serves the whole list rather than one per item.
        SettingsManager sm = new SettingsManager(App.getAppContext());

        // Each item's settingId is used directly as the preference key, with no check against
        // known keys, so any key can be created or overwritten.
        for(ISettingsReceiverDefs.SettingItem item : settingsList)
        {
            // The try covers one item at a time. One bad value, such as "abc" for an INT, where
            // Integer.parseInt throws NumberFormatException, is logged and skipped while the
            // remaining items are still applied.
            try
            {
                // Enum constants are compared by identity. Items whose settingType matches none of
                // the four branches, null included, pass through without being written or logged.
                if (item.settingType == ISettingsReceiverDefs.eItemType.BOOLEAN)
                {
                    Log.d(TAG, "applySettings: boolean " + item.settingId + " = " + item.settingValue);

                    // Boolean.parseBoolean never throws. "true" in any letter case gives true, and
                    // every other value, including null or "1", gives false, which is then stored.
                    sm.setConfigBool(item.settingId, Boolean.parseBoolean(item.settingValue));
                }
                else if (item.settingType == ISettingsReceiverDefs.eItemType.STRING)
                {
                    Log.d(TAG, "applySettings: String " + item.settingId + " = " + item.settingValue);

                    // The raw text is stored without trimming or any other change.
                    sm.setConfigString(item.settingId, item.settingValue);
                }
                else if (item.settingType == ISettingsReceiverDefs.eItemType.INT)
                {
                    Log.d(TAG, "applySettings: int " + item.settingId + " = " + item.settingValue);

                    // Integer.parseInt accepts an optional sign and decimal digits within int
                    // range. For example, "2147483648" is one past the maximum, throws, and lands
                    // in the catch.
                    sm.setConfigInt(item.settingId, Integer.parseInt(item.settingValue));
                }
                else if (item.settingType == ISettingsReceiverDefs.eItemType.LONG)
                {
                    Log.d(TAG, "applySettings: long " + item.settingId + " = " + item.settingValue);

                    // Long.parseLong rejects a trailing "L" and decimals such as "1.5", so those
                    // items are logged and skipped like other parse errors.
                    sm.setConfigLong(item.settingId, Long.parseLong(item.settingValue));
                }
            }
            catch(Exception e)
            {
                // Only the settingId is logged on failure, not the value that failed to parse.
                Log.e(TAG, "applySettings: exception processing item: " + item.settingId);
                Log.exception(e);
            }
        }
    }


    /**
     * Matches what exactly against each known request name and starts the matching task. A name
     * that matches none of them starts nothing and sends no response.
     */
    private void handleRequest(String what)
    {
        Log.d(TAG, "handleRequest: " + what);

        // Each branch passes its own request name into the task, so the reply echoes the exact
        // name that was asked for.
        if (what.compareTo("com.syvetra.pandaav.settings.field.REQUEST_ALL_SETTINGS") == 0)
        {
            Log.d(TAG, "handleRequest: Getting all settings in background");
            // execute gets a single null argument because no task's doInBackground reads its
            // parameters.
            new AllSettingsRequest(App.getAppContext(), "com.syvetra.pandaav.settings.field.REQUEST_ALL_SETTINGS").execute((String)null);
        }
        else if (what.compareTo("com.syvetra.pandaav.settings.field.REQUEST_DUMP") == 0)
        {
            Log.d(TAG, "handleRequest: Dump");
            // Copies the app's private data directory to external storage and replies with the
            // destination path.
            new DumpRequest(App.getAppContext(), "com.syvetra.pandaav.settings.field.REQUEST_DUMP").execute((String)null);
        }
        else if (what.compareTo("com.syvetra.pandaav.settings.field.REQUEST_UPDATE") == 0)
        {
            Log.d(TAG, "handleRequest: update");
            // Starts an update through UpdateManager. The reply confirms only that the start call
            // returned.
            new UpdateRequest(App.getAppContext(), "com.syvetra.pandaav.settings.field.REQUEST_UPDATE").execute((String)null);
        }
        else if (what.compareTo("com.syvetra.pandaav.settings.field.REQUEST_EXPIRATION") == 0)
        {
            Log.d(TAG, "handleRequest: checkexp");
            // Clears the stored last license check date, then asks DiagnosisManager for a license
            // check.
            new ExpirationRequest(App.getAppContext(), "com.syvetra.pandaav.settings.field.REQUEST_EXPIRATION").execute((String)null);
        }
        else if (what.compareTo("com.syvetra.pandaav.settings.field.REQUEST_RECOVER") == 0)
        {
            Log.d(TAG, "handleRequest: recover");
            // Creates a purchase client to recover a pending purchase. That client stays alive
            // until its finalize callback, or is disposed at once when recovery fails.
            new RecoverRequest(App.getAppContext(), "com.syvetra.pandaav.settings.field.REQUEST_RECOVER").execute((String)null);
        }
        else if (what.compareTo("com.syvetra.pandaav.settings.field.REQUEST_SENDSTATUS") == 0)
        {
            Log.d(TAG, "handleRequest: status");
            // Sends protection status through the account manager obtained from
            // AccountManagerFactory.
            new SendStatusRequest(App.getAppContext(), "com.syvetra.pandaav.settings.field.REQUEST_SENDSTATUS").execute((String)null);
        }
        else if (what.compareTo("com.syvetra.pandaav.settings.field.REQUEST_CHECKPOLICY") == 0)
        {
            Log.d(TAG, "handleRequest: policy");
            // Runs a policy check on the integrator returned by IntegratorProvider.
            new PolicyRequest(App.getAppContext(), "com.syvetra.pandaav.settings.field.REQUEST_CHECKPOLICY").execute((String) null);
        }
        else if (what.compareTo("com.syvetra.pandaav.settings.field.REQUEST_SENDREPORT") == 0)
        {
            Log.d(TAG, "handleRequest: report");
            // Triggers sendReport on the items manager obtained from ItemManagerFactory.
            new SendReportRequest(App.getAppContext(), "com.syvetra.pandaav.settings.field.REQUEST_SENDREPORT").execute((String)null);
        }
        else if (what.compareTo("com.syvetra.pandaav.settings.field.REQUEST_SENDVALIDATION") == 0)
        {
            Log.d(TAG, "handleRequest: validate");
            // This request runs PcopLicenseManager.checkLicense rather than the DiagnosisManager
            // check used by the expiration request, and it does not reset the stored check date
            // first.
            new ValidationRequest(App.getAppContext(), "com.syvetra.pandaav.settings.field.REQUEST_SENDVALIDATION").execute((String)null);
        }
        else if (what.compareTo("com.syvetra.pandaav.settings.field.REQUEST_DIAGNOSIS") == 0)
        {
            Log.d(TAG, "handleRequest: diagnosis");
            // Asks DiagnosisManager for a status check. The reply does not include the outcome.
            new DiagnosisRequest(App.getAppContext(), "com.syvetra.pandaav.settings.field.REQUEST_DIAGNOSIS").execute((String)null);
        }
        else if (what.compareTo("com.syvetra.pandaav.settings.field.REQUEST_SENDPAPSDATA") == 0)
        {
            Log.d(TAG, "handleRequest: send paps data");
            // Maps to the OneDayEvent identifier of the event service, not to a direct data send.
            new OneDayEventRequest(App.getAppContext(), "com.syvetra.pandaav.settings.field.REQUEST_SENDPAPSDATA").execute((String)null);
        }
        else if (what.compareTo("com.syvetra.pandaav.settings.field.REQUEST_PAPSAPPLIST") == 0)
        {
            Log.d(TAG, "handleRequest: paps app list");
            // Maps to the InstalledApps event identifier, handled by the same event-service path
            // as the branch above.
            new InstalledAppsRequest(App.getAppContext(), "com.syvetra.pandaav.settings.field.REQUEST_PAPSAPPLIST").execute((String)null);
        }
        else if (what.compareTo("com.syvetra.pandaav.settings.field.REQUEST_SOFTWARE_INVENTORY") == 0)
        {
            Log.d(TAG, "handleRequest: software inventory");
            // Asks the SoftwareInventoryManager singleton to send the software inventory.
            new SoftwareInventoryRequest(App.getAppContext(), "com.syvetra.pandaav.settings.field.REQUEST_SOFTWARE_INVENTORY").execute((String) null);
        }
        else if (what.compareTo("com.syvetra.pandaav.settings.field.REQUEST_HARDWARE_INVENTORY") == 0)
        {
            Log.d(TAG, "handleRequest: hardware inventory");
            // Asks the HardwareInventoryManager singleton to sync.
            new HardwareInventoryRequest(App.getAppContext(), "com.syvetra.pandaav.settings.field.REQUEST_HARDWARE_INVENTORY").execute((String) null);
        }
        else if (what.compareTo("com.syvetra.pandaav.settings.field.REQUEST_CHECK_TASKS") == 0)
        {
            Log.d(TAG, "handleRequest: tasks");
            // Runs ScheduledTaskManager.runTask on a new manager instance.
            new TasksCheckRequest(App.getAppContext(), "com.syvetra.pandaav.settings.field.REQUEST_CHECK_TASKS").execute((String) null);
        }
        else if (what.compareTo("com.syvetra.pandaav.settings.field.REQUEST_INFO") == 0)
        {
            Log.d(TAG, "handleRequest: info");
            // Despite its name, this request returns no information: it toggles logcat output and
            // replies with a bare success.
            new LogcatToggleRequest(App.getAppContext(), "com.syvetra.pandaav.settings.field.REQUEST_INFO").execute((String)null);
        }

    }


    /**
     * Adds each optional part only when it is present. The request name is added when non-empty,
     * the result flag when not null, and the data, encrypted, when non-empty. It returns true
     * whenever sendBroadcast returns normally.
     */
    public static boolean sendBroadcastMessage(String intentAction, Boolean success, String data, String requestWhat)
    {
        // The intent has an action but no component or package, so it reaches every registered
        // receiver for that action that also holds the permission passed to sendBroadcast below.
        Intent intent = new Intent();
        intent.setAction(intentAction);

        // An empty request name is treated like null and omitted, so receivers must handle a reply
        // without it.
        if (requestWhat != null && requestWhat.length() > 0)
        {
            intent.putExtra("com.syvetra.pandaav.settings.field.REQUEST_WHAT", requestWhat);
        }

        // Boolean rather than boolean lets a caller leave out the result flag with null. Every
        // task in this file passes true or false.
        if (success != null)
        {
            intent.putExtra("com.syvetra.pandaav.settings.field.RESULT", success);
        }

        // Every failure reply passes null data, so error responses carry no payload extra at all.
        if (data != null && data.length() > 0)
        {
            // The same payload extra key is used as for incoming POST content, and encrypt uses
            // the same key derivation as decrypt.
            String encryptedData = encrypt(data);
            intent.putExtra("com.syvetra.pandaav.settings.field.EXTRA", encryptedData);
        }

        // The second argument is a receiver permission built from the app's package name, so only
        // apps holding that permission receive the response.
        App.getAppContext().sendBroadcast(intent, App.getAppPackageName() + ".SETTINGS_MESSAGE");

        // The constant return value says nothing about delivery, since sendBroadcast does not
        // report whether any receiver got the intent.
        return true;
    }


    // -----------------------------------------------------------------------
    // ---------- PRIVATE CLASSES    -----------------------------------------
    // -----------------------------------------------------------------------

    private class AllSettingsRequest extends BackgroundTask<String, Void, String>
    {
        /**
         * The request name this task answers for, echoed into the response so the listener can
         * match it.
         */
        private String request = null;

        /**
         * handleRequest passes the application context here, not the receiver's short-lived
         * Context.
         */
        public AllSettingsRequest(Context context, String what)
        {
            // The context goes to BackgroundTask; this class itself reads only App.getAppContext.
            super(context);

            this.request = what;
        }

        /**
         * The content it is handed is the string doInBackground returned; that string decides
         * between the true and the false response.
         */
        @Override
        protected void onPostExecute(String content)
        {
            try
            {
                // Non-empty content is the only success signal. Null from a caught exception and
                // an empty string both produce a false response.
                if (content != null && content.length() > 0 )
                {
                    Log.d(TAG, "onPostExecute: Sending response with content");

                    // Send response with request settings
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", true, content, request);
                }
                else
                {
                    // The failure reply still carries the request name, so the listener learns
                    // which request failed.
                    Log.d(TAG, "onPostExecute: Request failed. Sending response error");

                    // Send an error response
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", false, null, request);
                }

            }
            catch(Exception e)
            {
                // An exception while building or sending the reply is only logged, and the
                // requester then receives no response at all.
                Log.exception(e);
            }

        }

        @Override
        protected String doInBackground(String... uselessParams)
        {
            // Stays null on failure, which onPostExecute turns into a false response.
            String allSettingsText = null;


            try
            {
                // The whole settings text becomes the response data, so it is encrypted by
                // sendBroadcastMessage before it leaves the process.
                allSettingsText = new SettingsManager(App.getAppContext()).getAllSettings();
                Log.d(TAG, "doInBackground: settings json obtained");
            }
            catch(Exception e)
            {
                Log.exception(e);
                // Resets the result so that a partial value can never be sent as success.
                allSettingsText = null;
            }

            return allSettingsText;
        }
    }


    private class DumpRequest extends BackgroundTask<String, Void, String>
    {
        /**
         * Request name echoed in the reply, as in the other tasks.
         */
        private String request = null;

        public DumpRequest(Context context, String what)
        {
            super(context);

            this.request = what;
        }

        @Override
        protected void onPostExecute(String content)
        {
            try
            {
                // On success, content is the absolute path of the dump folder.
                if (content != null && content.length() > 0 )
                {
                    Log.d(TAG, "onPostExecute: Sending response with content");

                    // Send response with content
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", true, content, request);
                }
                else
                {
                    Log.d(TAG, "onPostExecute: Request failed. Sending response error");

                    // Send an error response
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", false, null, request);
                }

            }
            catch(Exception e)
            {
                Log.exception(e);
            }

        }

        @Override
        protected String doInBackground(String... uselessParams)
        {
            // Reused below: it first holds the internal files dir, then the dump destination.
            File tmpFile = null;
            String extDir = null;
            String result = null;

            try
            {
                // Only the parent of the files dir is used, so the copy covers the whole private
                // data directory, not only its files subfolder.
                tmpFile = App.getAppContext().getFilesDir();
                // getParentFile can be null only for a root path; the files dir always has a
                // parent, so the copy source is the data directory itself.
                String internalDir = tmpFile.getParentFile().getPath();

                // Each dump goes into a new subfolder named by the current time in seconds. Dumps
                // taken in different seconds land in separate folders, while two taken in the same
                // second share one. If getExternalFilesDir returns null because storage is
                // unavailable, the exception is caught and a false response follows.
                extDir =  App.getAppContext().getExternalFilesDir(null).getAbsolutePath() + "/pandadump/" + CommonUtils.getCurrentTimeSeconds();
                // The destination does not need to exist beforehand; FileUtils.copyDirectory
                // creates it.
                tmpFile = new File(extDir);

                Log.i(TAG, "copy from internalDir " +  internalDir + " to externalDir " +  tmpFile.getAbsolutePath());

                // Apache Commons IO applies the filter at every level of the tree. Entries the
                // process cannot read are left out instead of aborting the whole copy.
                FileUtils.copyDirectory(new File(internalDir), tmpFile, new FileFilter()
                {

                    @Override
                    public boolean accept(File pathname)
                    {
                        // canRead checks only read permission, so unreadable entries and their
                        // subtrees are skipped while readable ones are copied.
                        return pathname.canRead();
                    }
                });


                // The reply carries the destination path, not the copied data.
                result = tmpFile.getAbsolutePath();

                Log.i(TAG, "copy Ok");
            }
            catch(Exception e)
            {
                // Any copy error, including one partway through, discards the path, although files
                // copied before the error stay on external storage.
                Log.exception(e);
                result = null;
                Log.i(TAG, "copy error");
            }

            return result;
        }
    }


    private class LogcatToggleRequest extends BackgroundTask<String, Void, String>
    {
        /**
         * Request name echoed in the reply.
         */
        private String request = null;

        public LogcatToggleRequest(Context context, String what)
        {
            super(context);

            this.request = what;
        }

        @Override
        protected void onPostExecute(String content)
        {
            try
            {
                if (content != null && content.length() > 0 )
                {
                    Log.d(TAG, "onPostExecute: Sending response with content");

                    // Send response with content
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", true, content, request);
                }
                else
                {
                    Log.d(TAG, "onPostExecute: Request failed. Sending response error");

                    // Send an error response
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", false, null, request);
                }

            }
            catch(Exception e)
            {
                Log.exception(e);
            }

        }

        @Override
        protected String doInBackground(String... uselessParams)
        {
            try
            {
                // Flips the current state, so two requests in a row restore the original setting.
                // The reply does not say which state is now in effect.
                Log.setLogcatEnabled(!Log.getLogcatEnabled());
                // This bare success string is what onPostExecute sends as the response data,
                // encrypted like any other content.
                return "ok";
            }
            catch(Exception e)
            {
                Log.exception(e);
                Log.i(TAG, "error");
            }

            // Reached only through the catch; null makes onPostExecute send a false response.
            return null;
        }
    }


    private class UpdateRequest extends BackgroundTask<String, Void, String>
    {
        /**
         * Request name echoed in the reply.
         */
        private String request = null;

        public UpdateRequest(Context context, String what)
        {
            super(context);

            this.request = what;
        }

        @Override
        protected void onPostExecute(String content)
        {
            try
            {
                if (content != null && content.length() > 0 )
                {
                    Log.d(TAG, "onPostExecute: Sending response with content");

                    // Send response with content
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", true, content, request);
                }
                else
                {
                    Log.d(TAG, "onPostExecute: Request failed. Sending response error");

                    // Send an error response
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", false, null, request);
                }

            }
            catch(Exception e)
            {
                Log.exception(e);
            }

        }

        @Override
        protected String doInBackground(String... uselessParams)
        {
            String result = null;

            try
            {
                // ok means only that startUpdate returned without throwing. Whether an update was
                // found or finished is not reported.
                UpdateManager.getInstance(App.getAppContext()).startUpdate();
                result = "ok";
            }
            catch(Exception e)
            {
                Log.exception(e);
                result = null;
            }

            return result;
        }
    }


    private class ExpirationRequest extends BackgroundTask<String, Void, String>
    {
        /**
         * Request name echoed in the reply.
         */
        private String request = null;

        public ExpirationRequest(Context context, String what)
        {
            super(context);

            this.request = what;
        }

        @Override
        protected void onPostExecute(String content)
        {
            try
            {
                if (content != null && content.length() > 0 )
                {
                    Log.d(TAG, "onPostExecute: Sending response with content");

                    // Send response with content
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", true, content, request);
                }
                else
                {
                    Log.d(TAG, "onPostExecute: Request failed. Sending response error");

                    // Send an error response
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", false, null, request);
                }

            }
            catch(Exception e)
            {
                Log.exception(e);
            }

        }

        @Override
        protected String doInBackground(String... uselessParams)
        {
            String result = null;

            try
            {
                // A fresh SettingsManager on the application context, used only to clear the check
                // date.
                SettingsManager sm = new SettingsManager(App.getAppContext());
                // Reset the last license check date before checking the license
                sm.setConfigLong(PreferenceKeys.licenseLastCheckDate, 0);

                // The stored check date was set to 0 just above, before this call. result becomes
                // ok as soon as checkLicenseAsync returns, so the reply does not carry the license
                // outcome.
                DiagnosisManager.getInstance(App.getAppContext()).checkLicenseAsync(null, null, true);
                // Any exception from the date reset or the check call skips this line and produces
                // a false response.
                result = "ok";
            }
            catch(Exception e)
            {
                Log.exception(e);
                result = null;
            }

            return result;
        }
    }


    private class RecoverRequest extends BackgroundTask<String, Void, String> implements com.syvetra.inappg.PandaPurchaseManager.Listener
    {
        private String request = null;
        /**
         * Kept in a field so notifyFinalize can dispose of it later. Null means there is nothing
         * left to dispose.
         */
        PandaPurchaseManager inAppClient = null;

        public RecoverRequest(Context context, String what)
        {
            super(context);

            this.request = what;
        }

        @Override
        protected void onPostExecute(String content)
        {
            try
            {
                if (content != null && content.length() > 0 )
                {
                    Log.d(TAG, "onPostExecute: Sending response with content");

                    // Send response with content
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", true, content, request);
                }
                else
                {
                    Log.d(TAG, "onPostExecute: Request failed. Sending response error");

                    // Send an error response
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", false, null, request);
                }

            }
            catch(Exception e)
            {
                Log.exception(e);
            }

        }

        @Override
        protected String doInBackground(String... uselessParams)
        {
            String result = null;

            try
            {
                // The task passes itself as the listener, so the purchase manager's callbacks
                // arrive at the methods of this class.
                inAppClient = new PandaPurchaseManager(this, new PandaPurchaseBroker(), "Unknown");

                // When recovery does not return RESULT_OK, the client is disposed at once.
                // Otherwise it stays alive until notifyFinalize releases it.
                if (inAppClient.recoverPendingPurchase() != PurchaseHandler.PurchaseResult.RESULT_OK)
                {
                    inAppClient.dispose();
                    inAppClient = null;
                }


                // ok is sent whether or not a pending purchase was actually recovered; only an
                // exception produces a false response.
                result = "ok";
            }
            catch(Exception e)
            {
                Log.exception(e);
                result = null;
            }

            return result;
        }

        @Override
        public void notifyPurchase(PurchaseHandler.PurchaseResult purchaseResult, PurchaseRequest request) {

        }

        @Override
        public void notifySkus(PurchaseHandler.PurchaseResult purchaseResult, List<SkuData> result) {

        }

        @Override
        public void notifyPending(PurchaseHandler.PurchaseResult purchaseResult, boolean pending) {

        }

        /**
         * The null check and the reset make disposal happen at most once, even if finalize follows
         * the early-dispose path or arrives twice.
         */
        @Override
        public void notifyFinalize(PurchaseHandler.PurchaseResult purchaseResult, String message) {
            // After the early dispose in doInBackground the field is already null, so a later
            // finalize does nothing.
            if (inAppClient != null)
            {
                inAppClient.dispose();
                inAppClient = null;
            }
        }

        @Override
        public void notifyResult(PurchaseHandler.PurchaseResult purchaseResult) {

        }
    }


    private class SendStatusRequest extends BackgroundTask<String, Void, String>
    {
        /**
         * Request name echoed in the reply.
         */
        private String request = null;

        public SendStatusRequest(Context context, String what)
        {
            super(context);

            this.request = what;
        }

        @Override
        protected void onPostExecute(String content)
        {
            try
            {
                if (content != null && content.length() > 0 )
                {
                    Log.d(TAG, "onPostExecute: Sending response with content");

                    // Send response with content
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", true, content, request);
                }
                else
                {
                    Log.d(TAG, "onPostExecute: Request failed. Sending response error");

                    // Send an error response
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", false, null, request);
                }

            }
            catch(Exception e)
            {
                Log.exception(e);
            }

        }

        @Override
        protected String doInBackground(String... uselessParams)
        {
            String result = null;

            try
            {
                // Both flags are passed as false. The reply confirms only that sendStatus returned
                // without throwing.
                AccountManagerFactory.getProtectionManager().sendStatus(false, false);
                result = "ok";
            }
            catch(Exception e)
            {
                Log.exception(e);
                result = null;
            }

            return result;
        }
    }


    private class PolicyRequest extends BackgroundTask<String, Void, String>
    {
        /**
         * Request name echoed in the reply.
         */
        private String request = null;

        public PolicyRequest(Context context, String what)
        {
            super(context);

            this.request = what;
        }

        @Override
        protected void onPostExecute(String content)
        {
            try
            {
                if (content != null && content.length() > 0 )
                {
                    Log.d(TAG, "onPostExecute: Sending response with content");

                    // Send response with content
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", true, content, request);
                }
                else
                {
                    Log.d(TAG, "onPostExecute: Request failed. Sending response error");

                    // Send an error response
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", false, null, request);
                }

            }
            catch(Exception e)
            {
                Log.exception(e);
            }

        }

        @Override
        protected String doInBackground(String... uselessParams)
        {
            String result = null;

            try
            {
                // checkPolicy is called with false on whatever integrator the provider returns at
                // that moment; a null integrator ends in the catch.
                IntegratorProvider.getIntegrator().checkPolicy(false);
                result = "ok";
            }
            catch(Exception e)
            {
                Log.exception(e);
                result = null;
            }

            return result;
        }
    }


    private class SendReportRequest extends BackgroundTask<String, Void, String>
    {
        /**
         * Request name echoed in the reply.
         */
        private String request = null;

        public SendReportRequest(Context context, String what)
        {
            super(context);

            this.request = what;
        }

        @Override
        protected void onPostExecute(String content)
        {
            try
            {
                if (content != null && content.length() > 0 )
                {
                    Log.d(TAG, "onPostExecute: Sending response with content");

                    // Send response with content
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", true, content, request);
                }
                else
                {
                    Log.d(TAG, "onPostExecute: Request failed. Sending response error");

                    // Send an error response
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", false, null, request);
                }

            }
            catch(Exception e)
            {
                Log.exception(e);
            }

        }

        @Override
        protected String doInBackground(String... uselessParams)
        {
            String result = null;

            try
            {
                // Success means sendReport returned; any outcome it reports internally is not
                // included in the reply.
                ItemManagerFactory.getItemsManager().sendReport();
                result = "ok";
            }
            catch(Exception e)
            {
                Log.exception(e);
                result = null;
            }

            return result;
        }
    }


    private class ValidationRequest extends BackgroundTask<String, Void, String>
    {
        /**
         * Request name echoed in the reply.
         */
        private String request = null;

        public ValidationRequest(Context context, String what)
        {
            super(context);

            this.request = what;
        }

        @Override
        protected void onPostExecute(String content)
        {
            try
            {
                if (content != null && content.length() > 0 )
                {
                    Log.d(TAG, "onPostExecute: Sending response with content");

                    // Send response with content
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", true, content, request);
                }
                else
                {
                    Log.d(TAG, "onPostExecute: Request failed. Sending response error");

                    // Send an error response
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", false, null, request);
                }

            }
            catch(Exception e)
            {
                Log.exception(e);
            }

        }

        @Override
        protected String doInBackground(String... uselessParams)
        {
            String result = null;

            try
            {
                // The stored check date is not reset first, unlike in ExpirationRequest, and
                // checkLicense is called with false.
                PcopLicenseManager.getInstance(App.getAppContext()).checkLicense(false);
                result = "ok";
            }
            catch(Exception e)
            {
                Log.exception(e);
                result = null;
            }

            return result;
        }
    }


    private class DiagnosisRequest extends BackgroundTask<String, Void, String>
    {
        /**
         * Request name echoed in the reply.
         */
        private String request = null;

        public DiagnosisRequest(Context context, String what)
        {
            super(context);

            this.request = what;
        }

        @Override
        protected void onPostExecute(String content)
        {
            try
            {
                if (content != null && content.length() > 0 )
                {
                    Log.d(TAG, "onPostExecute: Sending response with content");

                    // Send response with content
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", true, content, request);
                }
                else
                {
                    Log.d(TAG, "onPostExecute: Request failed. Sending response error");

                    // Send an error response
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", false, null, request);
                }

            }
            catch(Exception e)
            {
                Log.exception(e);
            }

        }

        @Override
        protected String doInBackground(String... uselessParams)
        {
            String result = null;

            try
            {
                // checkStatusAsync gets a null first argument and false. The reply is sent without
                // waiting for any status result.
                DiagnosisManager.getInstance(App.getAppContext()).checkStatusAsync(null, false);
                result = "ok";
            }
            catch(Exception e)
            {
                Log.exception(e);
                result = null;
            }

            return result;
        }
    }


    private class OneDayEventRequest extends BackgroundTask<String, Void, String>
    {
        /**
         * Request name echoed in the reply.
         */
        private String request = null;

        public OneDayEventRequest(Context context, String what)
        {
            super(context);

            this.request = what;
        }

        @Override
        protected void onPostExecute(String content)
        {
            try
            {
                if (content != null && content.length() > 0 )
                {
                    Log.d(TAG, "onPostExecute: Sending response with content");

                    // Send response with content
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", true, content, request);
                }
                else
                {
                    Log.d(TAG, "onPostExecute: Request failed. Sending response error");

                    // Send an error response
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", false, null, request);
                }

            }
            catch(Exception e)
            {
                Log.exception(e);
            }

        }

        @Override
        protected String doInBackground(String... uselessParams)
        {
            String result = null;

            try
            {
                // Builds an intent for the OneDayEvent identifier with no extra data and hands it
                // to the event service, which does the actual work.
                EventManager.startEventService(EventManager.createEventIntent(IEventInterface.eEventIdentifiers.OneDayEvent, null));

                result = "ok";
            }
            catch(Exception e)
            {
                Log.exception(e);
                result = null;
            }

            return result;
        }
    }


    private class InstalledAppsRequest extends BackgroundTask<String, Void, String>
    {
        /**
         * Request name echoed in the reply.
         */
        private String request = null;

        public InstalledAppsRequest(Context context, String what)
        {
            super(context);

            this.request = what;
        }

        @Override
        protected void onPostExecute(String content)
        {
            try
            {
                if (content != null && content.length() > 0 )
                {
                    Log.d(TAG, "onPostExecute: Sending response with content");

                    // Send response with content
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", true, content, request);
                }
                else
                {
                    Log.d(TAG, "onPostExecute: Request failed. Sending response error");

                    // Send an error response
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", false, null, request);
                }

            }
            catch(Exception e)
            {
                Log.exception(e);
            }

        }

        @Override
        protected String doInBackground(String... uselessParams)
        {
            String result = null;

            try
            {
                // Same path as OneDayEventRequest but with the InstalledApps identifier. Success
                // means only that the service start call returned.
                EventManager.startEventService(EventManager.createEventIntent(IEventInterface.eEventIdentifiers.InstalledApps, null));

                result = "ok";
            }
            catch(Exception e)
            {
                Log.exception(e);
                result = null;
            }

            return result;
        }
    }


    private class SoftwareInventoryRequest extends BackgroundTask<String, Void, String>
    {
        /**
         * Request name echoed in the reply.
         */
        private String request = null;

        public SoftwareInventoryRequest(Context context, String what)
        {
            super(context);

            this.request = what;
        }

        @Override
        protected void onPostExecute(String content)
        {
            try
            {
                if (content != null && content.length() > 0 )
                {
                    Log.d(TAG, "onPostExecute: Sending response with content");

                    // Send response with content
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", true, content, request);
                }
                else
                {
                    Log.d(TAG, "onPostExecute: Request failed. Sending response error");

                    // Send an error response
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", false, null, request);
                }

            }
            catch(Exception e)
            {
                Log.exception(e);
            }

        }

        @Override
        protected String doInBackground(String... uselessParams)
        {
            String result = null;

            try
            {
                // A failure inside sendSoftwareInventory reaches this task only if it throws, and
                // then produces a false response.
                SoftwareInventoryManager.getInstance().sendSoftwareInventory();
                result = "ok";
            }
            catch(Exception e)
            {
                Log.exception(e);
                result = null;
            }

            return result;
        }
    }


    private class HardwareInventoryRequest extends BackgroundTask<String, Void, String>
    {
        /**
         * Request name echoed in the reply.
         */
        private String request = null;

        public HardwareInventoryRequest(Context context, String what)
        {
            super(context);

            this.request = what;
        }

        @Override
        protected void onPostExecute(String content)
        {
            try
            {
                if (content != null && content.length() > 0 )
                {
                    Log.d(TAG, "onPostExecute: Sending response with content");

                    // Send response with content
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", true, content, request);
                }
                else
                {
                    Log.d(TAG, "onPostExecute: Request failed. Sending response error");

                    // Send an error response
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", false, null, request);
                }

            }
            catch(Exception e)
            {
                Log.exception(e);
            }

        }

        @Override
        protected String doInBackground(String... uselessParams)
        {
            String result = null;

            try
            {
                // The reply says ok once sync returns, without any sync details.
                HardwareInventoryManager.getInstance().sync();
                result = "ok";
            }
            catch(Exception e)
            {
                Log.exception(e);
                result = null;
            }

            return result;
        }
    }


    private class TasksCheckRequest extends BackgroundTask<String, Void, String>
    {
        /**
         * Request name echoed in the reply.
         */
        private String request = null;

        public TasksCheckRequest(Context context, String what)
        {
            super(context);

            this.request = what;
        }

        @Override
        protected void onPostExecute(String content)
        {
            try
            {
                if (content != null && content.length() > 0 )
                {
                    Log.d(TAG, "onPostExecute: Sending response with content");

                    // Send response with content
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", true, content, request);
                }
                else
                {
                    Log.d(TAG, "onPostExecute: Request failed. Sending response error");

                    // Send an error response
                    SettingsReceiver.sendBroadcastMessage("com.syvetra.pandaav.settings.method.RESPONSE", false, null, request);
                }

            }
            catch(Exception e)
            {
                Log.exception(e);
            }

        }

        @Override
        protected String doInBackground(String... uselessParams)
        {
            String result = null;

            try
            {
                // A new ScheduledTaskManager is built for each request, and runTask gets false.
                // Only an exception from it turns the reply into a false response.
                new ScheduledTaskManager().runTask(false);
                result = "ok";
            }
            catch(Exception e)
            {
                Log.exception(e);
                result = null;
            }

            return result;
        }
    }

}
