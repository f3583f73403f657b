/*
 * Runs one support ticket from start to upload. startNewTicket stores the customer info, turns
 * support mode on with a persistent log and arms an RTC alarm; later sendTicket packs diagnostic
 * files into an archive, writes a .dat ticket next to it and PUTs both to the configured server.
 * Ticket data, credentials and flags all live in SettingsManager keys, so the static getters, the
 * setters and every instance share the same state. When an upload fails, the paths of unsent files
 * are saved and support mode is switched off quietly; onReceive retries them when connectivity
 * comes back, runs sendTicket when the alarm fires and re-arms the alarm after boot. The static
 * uploading flag keeps these background tasks from overlapping.
 */
package com.syvetra.support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.ProductInfoUtils;
import com.syvetra.wear.WearHelper;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class SupportManager extends BroadcastReceiver {
    private static final String TAG = "SupportManager";
    /**
     * onReceive compares incoming actions against this exact string to recognise the auto-send
     * alarm.
     */
    public static final String SUPPORT_ALARM_ACTION = "com.syvetra.support.SUPPORT_ALARM";
    /**
     * Sent through LocalBroadcastManager by applySupportState when the support state flips.
     */
    public static final String SUPPORT_MODE_CHANGED_ACTION = "com.syvetra.support.SupportManager.SUPPORT_MODE_FEATURE_VISIBILITY_CHANGED_INTENT";
    /**
     * One fixed request code for every PendingIntent built in setAlarm, so the cancel path matches
     * the intent that scheduled the alarm.
     */
    private static final int ALARM_REQUEST_CODE = 6310000;

    /**
     * Static so every SupportManager instance sees the same value, and volatile so a reset made on
     * a worker thread is visible to onReceive.
     */
    private static volatile boolean uploading = false;

    /**
     * Each %N$s takes the Nth argument as it is, so an empty value stays empty.
     */
    private static final String TICKET_TEMPLATE="[Case]\r\n" +
            "NatOrg=%1$s\r\n" +
            "CustomerID=%2$s\r\n" +
            "ComputerID=%3$s\r\n" +
            "ComputerName=%4$s\r\n" +
            "Description=%5$s\r\n" +
            "SendAddress=%6$s\r\n" +
            "Language=%7$s\r\n" +
            "Product=%8$s\r\n";

    /**
     * OK means both files were uploaded, DELAYED means unsent files were saved for a retry, and
     * ERROR covers every other outcome.
     */
    public enum SendResult {
        OK,
        ERROR,
        DELAYED
    }

    // The list of files collected for the support package
    private ArrayList<File> pendingFiles = new ArrayList<>();

    /*
     * Start a new support ticket and save the customer info.
     * Returns false if the feature is not available, no client id is given
     * or there is a pending upload.
     * */

    synchronized public boolean startNewTicket(String globalCustomerId, String hostname) {
        // Synchronized like sendTicket, so a ticket cannot be opened while another thread is
        // packing and sending one.
        boolean ticketStarted = false;

        // Checked first, so when the feature is missing the call returns false without touching
        // any settings.
        if (!WhiteMarkHelper.getInstance().isAvailable(IdsWhiteMark.HAS_SUPPORT)) {
            Log.e(TAG,"startNewSupportTicket: Support feature is not available. Do nothing");
        } else {
            Log.i(TAG, "new support ticket cid: " + globalCustomerId + " host: " + hostname);
            ticketStarted = true;


            if (globalCustomerId == null) {
                Log.i(TAG, "Error, no client ID received");
                ticketStarted = false;
            } else {

                // Refuses while supportUploadPending is set; that flag is cleared only by a fully
                // successful retry in UploadPendingTask or by resetTicket removing the key.
                if (hasPendingUpload() == false) {
                    // New support mode activation. Save customer info
                    SettingsManager mgr = new SettingsManager(App.getAppContext());
                    if (globalCustomerId != null) {
                        mgr.setConfigString(PreferenceKeys.supportCustInfo, globalCustomerId);
                    }
                    // A null hostname leaves any previously stored hostname in place, and
                    // packFiles falls back to the "device_" prefix only when none is stored.
                    if (hostname != null) {
                        mgr.setConfigString(PreferenceKeys.supportHostname, hostname);
                    }

                    // Generate the persistent log
                    SupportUtils.setPersistentLog(true);

                    // Turns support mode on and shows its notification; this also forces
                    // doNotAnalyzeRom off and records its previous value.
                    applySupportState(true, true);

                    // Set the time before sending automatically
                    int minutes = getAlarmMinutes();
                    if (minutes > 0) {
                        // With the default of 1440 minutes this adds 1440 × 60 × 1000 = 86,400,000
                        // ms, so the alarm fires 24 hours from now; the time is stored so that a
                        // reboot can re-arm it.
                        long when = minutes * 60 * 1000 + Calendar.getInstance().getTimeInMillis();
                        mgr.setConfigLong(PreferenceKeys.supportAlarmWhen, when);
                        setAlarm(true, when);
                    }
                } else {
                    Log.i(TAG, "there's a pending upload. Do not open new ticket");
                    ticketStarted = false;
                }
            }
        }

        return ticketStarted;
    }

    /*
     * resetTicket()
     * Remove app settings used from support ticket
     * */
    public void resetTicket() {
        Log.i(TAG, "Reset support ticket");
        // Remove all the used ticket settings, filenames, etc
        SettingsManager mgr = new SettingsManager(App.getAppContext());

        // Every ticket key is removed, including the pending flag and the file list, so
        // hasPendingUpload reads false afterwards.
        mgr.removeItem(PreferenceKeys.supportDescription);
        mgr.removeItem(PreferenceKeys.supportEmail);
        mgr.removeItem(PreferenceKeys.supportCustInfo);
        mgr.removeItem(PreferenceKeys.supportHostname);
        mgr.removeItem(PreferenceKeys.supportGlobalCustomerId);
        mgr.removeItem(PreferenceKeys.supportNatOrg);
        mgr.removeItem(PreferenceKeys.supportAlarmWhen);
        mgr.removeItem(PreferenceKeys.supportUploadPendingFiles);
        mgr.removeItem(PreferenceKeys.supportUploadPending);

        // Switches support mode off, restores the saved doNotAnalyzeRom value and swaps the
        // notifications.
        applySupportState(false, true);

        // Remove persistent log
        SupportUtils.setPersistentLog(false);

        // Remove any alarm
        setAlarm(false, 0);
    }

    private void setAlarm(boolean set, long when) {
        // Set or cancel the alarm here.
        Log.i(TAG, "set alarm "+set+ " when "+when);
        AlarmManager alarmMgr = (AlarmManager)App.getAppContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(App.getAppContext(), SupportManager.class);
        intent.setAction(SUPPORT_ALARM_ACTION);
        // The same context, component, action and request code on both paths make this
        // PendingIntent match the one already scheduled; FLAG_UPDATE_CURRENT reuses it instead of
        // creating a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(App.getAppContext(), ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (set == true) {
            // With set true and a non-positive time nothing is scheduled and nothing is cancelled.
            if (when > 0) {
                // From API 19 AlarmManager.set may be deferred, so setExact keeps the chosen time;
                // RTC alarms do not wake a sleeping device and are delivered when it next wakes.
                if (Build.VERSION.SDK_INT >= 19) {
                    alarmMgr.setExact(AlarmManager.RTC, when, alarmIntent);
                } else {
                    alarmMgr.set(AlarmManager.RTC, when, alarmIntent);
                }
            }
        } else {
            alarmMgr.cancel(alarmIntent);
            // Cancels the alarm and then the PendingIntent itself, so a later getBroadcast creates
            // a new one.
            alarmIntent.cancel();
        }
    }

    /**
     * Uploads in a fixed order: the archive first, then the .dat file, deleting each one once its
     * PUT succeeds. Failures that leave files on disk to retry give DELAYED, and failures before
     * any file could be queued stay ERROR.
     */
    synchronized public SendResult sendTicket() {
        File f = null;
        File f2 = null;
        boolean error = false;

        SendResult sendResult = SendResult.ERROR;

        // Holds the files still on disk after a failed upload, in the order they must be sent
        // later.
        ArrayList<File> filesToBeReviewedLater = new ArrayList<>();

        if (hasPendingUpload() == false) {


            // Cancel any pending alarm
            if (getAlarmTime() > 0) {
                setAlarm(false, 0);
            }

            if ((f = packFiles(true)) != null) {
                String logPath = f.getAbsolutePath();
                // Replaces every ".7z" in the path, so ".../device_x.7z" becomes
                // ".../device_x.dat" in the same folder.
                String datPath = logPath.replace(".7z", ".dat");
                if ((f2 = writeDatFile(datPath)) != null) {
                    if (uploadFile(f) == true) {
                        // The archive is deleted as soon as it has been uploaded, so a later
                        // failure only has the .dat file left to queue.
                        boolean deleted = f.delete();
                        Log.i(TAG, "packed file deleted " + deleted);
                        if (uploadFile(f2) == true) {
                            Log.i(TAG, "support ticket sent ok");
                            deleted = f2.delete();
                            sendResult = SendResult.OK;
                            Log.i(TAG, "datfile deleted " + deleted);
                        } else {
                            Log.e(TAG, "Error uploading file " + f2.getAbsolutePath());
                            // Only the .dat file is queued, because the archive has already been
                            // uploaded and deleted.
                            filesToBeReviewedLater.add(f2);
                            error = true;
                        }
                    } else {
                        Log.e(TAG, "Error uploading file " + f.getAbsolutePath());
                        // Both files are queued with the archive first, so the retry sends them in
                        // the original order.
                        filesToBeReviewedLater.add(f);
                        filesToBeReviewedLater.add(f2);

                        error = true;
                    }
                } else {
                    Log.e(TAG, "Error generating dat file");
                    // Nothing is queued here, so the result stays ERROR and the ticket is reset
                    // below.
                    error = true;
                }
            } else {
                Log.e(TAG, "Error generating packedFile");
                error = true;
            }

            // A failure with nothing queued, such as a packing or .dat failure, skips this block
            // and ends as ERROR.
            if ((error == true) && (filesToBeReviewedLater.size() > 0)) {
                savePendingFiles(filesToBeReviewedLater);
                // A pending upload exists. Save it in the settings
                setPendingUpload(true);

                sendResult = SendResult.DELAYED;
            }
        } else {
            Log.i(TAG, "there's a pending upload. Do not open new ticket");
        }

        // OK and ERROR both reset the ticket; DELAYED keeps the ticket settings and the pending
        // flag for the retry and only turns support mode off, without notification changes.
        if ((sendResult == SendResult.OK) || (sendResult == SendResult.ERROR)) {
            // Reset the ticket
            resetTicket();
        } else if (sendResult == SendResult.DELAYED) {
            applySupportState(false, false);
        }

        return sendResult;
    }

    /**
     * Appends every collected file to this instance's pendingFiles and archives the whole list;
     * generateUniqueName chooses between a hostname-prefixed unique .7z and the contact-info zip.
     * An exception before the archive exists is logged, and null is returned.
     */
    public File packFiles(boolean generateUniqueName) {
        File outputFile = null;
        try {
            File systemInfoFile = SupportUtils.createSystemInfoFile();
            File logCatFile = SupportUtils.getLogCatFile();

            pendingFiles.add(systemInfoFile);
            pendingFiles.add(logCatFile);
            pendingFiles.addAll(SupportUtils.listAppFiles());

            // Save any diagnosis log
            final File diagnosisLog = WearHelper.getInstance().getWearSupportInfo();
            pendingFiles.addAll(SupportUtils.listLogFiles());

            pendingFiles.addAll(SupportUtils.listDataFiles());

            // Each optional group is gated by its own setting, and each of those settings defaults
            // to false.
            if (isIncludeLogs() == true) {
                List <File> files = SupportUtils.listPcopFiles();
                pendingFiles.addAll(files);
            }
            if (isIncludeReports() == true) {
                List<File> files = SupportUtils.listCustomFiles();
                pendingFiles.addAll(files);
            }
            File customerInfoFile = null;
            if (isIncludeCrashDump() == true) {
                customerInfoFile = SupportUtils.createCustomerInfoFile();
                pendingFiles.add(customerInfoFile);
            }

            String zipName = null;
            String hostname = getHostname();
            // A stored hostname "myhost" gives the prefix "myhost_"; with no stored hostname the
            // prefix is "device_".
            if (null==hostname) {
                zipName = "device_";
            } else {
                zipName = hostname+"_";
            }

            if (generateUniqueName == true) {
                // Generate the zip file with a unique name
                outputFile = SupportUtils.createZipWithUniqueName(pendingFiles, zipName, ".7z");
            } else  {
                outputFile = SupportUtils.createContactInfoZip(pendingFiles);
            }

            // The customer info, diagnosis and system info files are temporary, so they are
            // removed once they are in the archive.
            if (customerInfoFile != null) {
                customerInfoFile.delete();
            }

            if (diagnosisLog != null) {
                diagnosisLog.delete();
            }

            systemInfoFile.delete();
            // getLogCatFile gives null when logcat cannot be run.
            if (logCatFile != null) {
                logCatFile.delete();
            }
        } catch (Exception ex) {
            Log.exception(ex);
        }

        return outputFile;
    }

    /*
     * Create the dat file
     * */
    private File writeDatFile(String path) {

        // Every field is read from settings at write time, so values changed through the static
        // setters after startNewTicket are included.
        String description = getDescription();
        String email = getEmail();
        String hostname = getHostname();
        String globalCustomerId = getClientId();
        String natOrg = getNatOrg();
        String language = getLanguage();
        String companyId = "";   // empty string
        String computerId = "";   // empty string

        if (null == natOrg) {
            natOrg="";
        }
        // "{ABC}" becomes "ABC". A null client id is not defaulted, and String.format writes it as
        // the text null.
        if (null != globalCustomerId) {
            globalCustomerId = globalCustomerId.replace("{", "");
            globalCustomerId = globalCustomerId.replace("}", "");
        }
        if (null == hostname) {
            hostname="";
        }
        if (null == description) {
            description="";
        }
        if (null == email) {
            email="";
        }

        // computerId and companyId are always empty here; the other values come from settings.
        String contents = String.format(TICKET_TEMPLATE, natOrg, globalCustomerId,
                                                         computerId, hostname,
                                                         description, email,
                                                         companyId, language);

        File outputFile = new File(path);
        try {
            // Overwrites any existing file with UTF-8 text. On failure the error is logged and
            // reported with its path, and null is returned, so sendTicket ends with ERROR.
            FileUtils.writeStringToFile(outputFile, contents, Charset.forName("UTF-8"), false);
        } catch (IOException e) {
            Log.exception(e);
            Analytics.sendEvent(Analytics.TrackerType.BUG_TRACKING_TRACKER, "File_Write_Error", "SupportManagerException: "
                    + e.getClass().getName() + ": " + e.getMessage(), path);

            outputFile = null;
        }
        return outputFile;
    }

    /**
     * Returns true only for a 2xx status; any exception, such as a network failure or an
     * unreadable file, returns false. The connection manager is shut down on every path, so each
     * call works with a fresh client.
     */
    private boolean uploadFile(File fileToUpload) {
        boolean res = false;
        Log.d(TAG,"uploadFile: Start the uploading of file "+fileToUpload.getAbsolutePath());

        HttpClient httpClient = null;
        try {
            httpClient = CommonUtils.createHttpClient(true);

            // Sets a 10,000 ms connection timeout on the client's parameters.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

            // AuthScope(null, -1) matches any host and any port, so the stored user and password
            // are offered to whichever server answers.
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(getUsername(), getPassword());
            ((AbstractHttpClient) httpClient).getCredentialsProvider().setCredentials(new AuthScope(null, -1), credentials);

            Log.d(TAG,"uploadFile -> Do connection with server");
            // The file name is appended to the stored base URL with no separator added between
            // them.
            String url = getUploadUrl()+fileToUpload.getName();

            final HttpPut httpPut = new HttpPut(url);

            // The whole file is read into memory and sent as the request body.
            ByteArrayEntity entity = new ByteArrayEntity(CommonUtils.readFileBytes(fileToUpload.getAbsolutePath()));
            httpPut.setEntity(entity);

            final HttpResponse httpResponse = httpClient.execute(httpPut);

            if (httpResponse.getStatusLine() != null && httpResponse.getStatusLine().getStatusCode() >= 200 && httpResponse.getStatusLine().getStatusCode() <= 299)  {
                res = true;

                Log.d(TAG,"uploadFile -> The response is correct") ;
                // Reads the response body into the log on success.
                Log.d(TAG, "uploadFile -> response: " + EntityUtils.toString(httpResponse.getEntity()));
            }  else {
                Log.d(TAG,"uploadFile -> error in the response "+((httpResponse != null)?
                        httpResponse.getStatusLine().getStatusCode() : "null")) ;
                res = false;
            }

        } catch (Exception ex) {
            Log.exception(ex);
            res = false;
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return res;
    }

    /*
    * Get user to upload the files
    * */
    private String getUsername(){
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        String user = mgr.getConfigString(PreferenceKeys.supportUser, null);
        return user;
    }

    /*
* Get password to upload the files
* */
    private String getPassword(){
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        String passwd = mgr.getConfigString(PreferenceKeys.supportData, null);
        return passwd;
    }

    /*
 * Get the url to upload the files
 * */
    private String getUploadUrl(){
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        // The user, password and URL all default to null when they are not set.
        String url = mgr.getConfigString(PreferenceKeys.supportUrl, null);

        return url;
    }

    public static String getDescription() {
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        return mgr.getConfigString(PreferenceKeys.supportDescription, null);
    }

    public static String getEmail() {
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        return mgr.getConfigString(PreferenceKeys.supportEmail, null);
    }

    public static String getHostname() {
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        return mgr.getConfigString(PreferenceKeys.supportHostname, null);
    }

    public static String getClientId() {
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        return mgr.getConfigString(PreferenceKeys.supportCustInfo, null);
    }

    /**
     * Reads supportGlobalCustomerId, a separate key from the supportCustInfo value that
     * getClientId returns and that writeDatFile writes as CustomerID.
     */
    public static String getGlobalCustomerId() {
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        return mgr.getConfigString(PreferenceKeys.supportGlobalCustomerId, null);
    }

    public static String getNatOrg() {
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        return mgr.getConfigString(PreferenceKeys.supportNatOrg, null);
    }

    /**
     * Reads the supportProduct key with an empty-string default, unlike the other getters, which
     * default to null.
     */
    public static String getLanguage() {
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        return mgr.getConfigString(PreferenceKeys.supportProduct, "");
    }

    /**
     * The static setters write straight to settings and log the value; none of them checks whether
     * a ticket is active.
     */
    public static void setDescription(String description) {
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        mgr.setConfigString(PreferenceKeys.supportDescription, description);
        Log.i(TAG, "Description set to "+description);
    }

    public static void setEmail(String str) {
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        mgr.setConfigString(PreferenceKeys.supportEmail, str);
        Log.i(TAG, "Email set to "+str);
    }

    public static void setHostname(String str) {
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        mgr.setConfigString(PreferenceKeys.supportHostname, str);
        Log.i(TAG, "Hostname set to "+str);
    }

    public static void setClientId(String str) {
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        mgr.setConfigString(PreferenceKeys.supportCustInfo, str);
        Log.i(TAG, "ClientId set to "+str);
    }

    public static void setGlobalCustomerId(String str) {
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        mgr.setConfigString(PreferenceKeys.supportGlobalCustomerId, str);
        Log.i(TAG, "GlobalCustomerId set to "+str);
    }

    public static void setNatOrg(String str) {
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        mgr.setConfigString(PreferenceKeys.supportNatOrg, str);
        Log.i(TAG, "NatOrg set to "+str);
    }

    private int getAlarmMinutes() {
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        // Defaults to 1440 minutes when unset; a value of zero or below makes startNewTicket skip
        // the alarm.
        return mgr.getConfigInt(PreferenceKeys.supportAutoAlarmPeriodMinutes, 1440);
    }

    private long getAlarmTime() {
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        // Zero means no alarm time is stored, and both sendTicket and the boot path treat it that
        // way.
        return mgr.getConfigLong(PreferenceKeys.supportAlarmWhen, 0);
    }

    /*
     * Return true is the support mode is active
     * */
    public static boolean isSupportActive() {
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        return mgr.getConfigBoolean(PreferenceKeys.supportActive, false);
    }

    /*
     * Apply the support state and 3rd operations needed for apply it
     * */
    private void applySupportState(boolean enable, boolean applyNotifications) {
        // The old state is read before it is overwritten, so the UI broadcast below fires only on
        // a real change.
        SettingsManager mgr = new SettingsManager(App.getAppContext());

        boolean currentState = mgr.getConfigBoolean(PreferenceKeys.supportActive, false);
        mgr.setConfigBool(PreferenceKeys.supportActive, enable);
        if (enable == true) {
            // Save previous status of scanner "Do not analyze rom" flag
            boolean prevStatus = mgr.getConfigBoolean(PreferenceKeys.doNotAnalyzeRom, true);
            mgr.setConfigBool(PreferenceKeys.supportPreviousScannerDoNotAnalyzeRomStatus, prevStatus);
            mgr.setConfigBool(PreferenceKeys.doNotAnalyzeRom, false);
        } else {
            // Restores the saved value and drops the saved key; with nothing saved this sets
            // doNotAnalyzeRom to true.
            boolean prevStatus = mgr.getConfigBoolean(PreferenceKeys.supportPreviousScannerDoNotAnalyzeRomStatus, true);
            mgr.setConfigBool(PreferenceKeys.doNotAnalyzeRom, prevStatus);
            mgr.removeItem(PreferenceKeys.supportPreviousScannerDoNotAnalyzeRomStatus);
        }
        // Show the notification about active support mode
        if (applyNotifications == true) {
            if (enable == true) {
                int notificationId = ProductInfoUtils.getSupportNotificationId(true);
                // Display the support mode active notification
                if (notificationId != 0) {
                    PandaNotifications.showSupportModeNotification(App.getAppContext(), notificationId);
                }
            } else {
                // On disable, the notification for id false is shown and the one for id true is
                // cancelled; an id of 0 skips either step.
                int notificationId = ProductInfoUtils.getSupportNotificationId(true);
                int notificationToRemove = ProductInfoUtils.getSupportNotificationId(false);
                if (notificationToRemove != 0) {
                    PandaNotifications.showSupportModeNotification(App.getAppContext(), notificationToRemove);
                }
                if (notificationId != 0) {
                    PandaNotifications.cancelNotification(App.getAppContext(), notificationId);
                }
            }
        }

        // Refresh the UI if the state changed and visibility change notification is enabled
        if ( (currentState != enable) && (mgr.getConfigBoolean(PreferenceKeys.supportNotifyVisibilityChange, false) == true)) {
            // The state has changed.
            Log.d(TAG, "setSupportActive: State has changed. Now is " + enable + ". Sending intent to refresh UI");
            Intent in = new Intent();
            in.setAction(SUPPORT_MODE_CHANGED_ACTION);
            // A local broadcast, so only receivers inside this app get it.
            LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(in);
        }
    }

    /*
     * Set uploading failed status
     * */
    private void setPendingUpload(boolean pending) {
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        mgr.setConfigBool(PreferenceKeys.supportUploadPending, pending);
    }

    /*
     * Return uploading failed status
     * */
    public static boolean hasPendingUpload() {
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        // Defaults to false, which is also what a key removed by resetTicket reads as.
        boolean pending = mgr.getConfigBoolean(PreferenceKeys.supportUploadPending, false);

        return pending;
    }

    private boolean isIncludeLogs() {
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        return mgr.getConfigBoolean(PreferenceKeys.supportUploadPcopFiles, false);
    }

    private boolean isIncludeReports() {
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        return mgr.getConfigBoolean(PreferenceKeys.supportUploadAetherFiles, false);
    }

    private boolean isIncludeCrashDump() {
        SettingsManager mgr = new SettingsManager(App.getAppContext());
        return mgr.getConfigBoolean(PreferenceKeys.supportUploadCustomerInfo, false);
    }

    /**
     * Splits the saved ';'-joined paths back into Files in their saved order, and returns null
     * when nothing is saved, which UploadPendingTask treats as nothing to do.
     */
    private ArrayList<File> loadPendingFiles() {
        ArrayList<File> resultFiles = null;
        try {
            SettingsManager mgr = new SettingsManager(App.getAppContext());
            String files = mgr.getConfigString(PreferenceKeys.supportUploadPendingFiles, null);
            if (files != null) {
                resultFiles = new ArrayList<>();
                StringTokenizer token = new StringTokenizer(files, ";");
                while (token.hasMoreTokens()) {
                    String name = token.nextToken();

                    File f = new File(name);
                    resultFiles.add(f);
                }
            }
        } catch (Exception ex) {
            Log.exception(ex);
        }

        return resultFiles;
    }

    private void savePendingFiles(ArrayList<File> files) {
        if (files != null && files.size() > 0) {
            // Joins the absolute paths with ';', so the list [/a, /b] is saved as "/a;/b", with no
            // trailing separator.
            String result = "";
            for (int i=0; i<files.size(); i++) {
                File current = files.get(i);

                result+=current.getAbsolutePath();

                if (i<(files.size()-1)) {
                    result+=";";
                }
            }

            if (result.length() > 0) {
                SettingsManager mgr = new SettingsManager(App.getAppContext());
                mgr.setConfigString(PreferenceKeys.supportUploadPendingFiles, result);
            }
        } else {
            // A null or empty list removes the key; UploadPendingTask passes null after everything
            // has uploaded.
            SettingsManager mgr = new SettingsManager(App.getAppContext());
            mgr.removeItem(PreferenceKeys.supportUploadPendingFiles);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.compareTo(SUPPORT_ALARM_ACTION) == 0) {
            Log.i(TAG, "support alarm received");
            // uploading is set before the thread starts, so a second alarm that arrives while a
            // send is running is ignored.
            if (uploading == false) {
                Analytics.sendEvent("PCOP_SupportMode", "Report_sent_by_timeout", "");
                uploading = true;
                Thread th = new Thread(new SendTicketTask());
                th.start();
            }
        } else if (action.compareTo("android.intent.action.BOOT_COMPLETED") == 0) {
            // Scheduled alarms are lost on reboot, so the stored time is re-armed while support is
            // active; a time already in the past makes the RTC alarm fire immediately.
            if (isSupportActive() == true) {
                if (getAlarmTime() > 0) {
                    setAlarm(true, getAlarmTime());
                    Log.i(TAG, "Alarm set on boot");
                }
            }
        } else if (action.compareTo("com.syvetra.diagnosis.DiagnosisManager.CONNECTIVITY_RECOVERED") == 0) {
            Log.i(TAG, "connectivity recovered");
            // A retry starts only when files are queued and no other upload task is running.
            if (hasPendingUpload() == true) {
                if (uploading == false) {
                    uploadPendingFiles();
                }
            }
        } else {
            Log.i(TAG, "unknown intent " + action);
        }
    }

    private void uploadPendingFiles() {
        Log.i(TAG, "uploadPendingFiles");
        // Set on the calling thread before the worker starts, so onReceive sees it at once.
        uploading = true;
        ArrayList<File> files = loadPendingFiles();
        Thread th = new Thread(new UploadPendingTask(files));
        th.start();
    }

    /**
     * Retries the saved files in order on its own thread and stops at the first failure, so later
     * files wait for the next retry; it clears uploading when it finishes, even after an
     * exception.
     */
    private class UploadPendingTask implements Runnable {
        ArrayList<File> files = null;

        public UploadPendingTask(ArrayList<File> files) {
            this.files = files;
        }

        @Override
        public void run() {
            try {
                if (files != null) {
                    // Upload all the pending files
                    ArrayList <File> uploadedFiles = new ArrayList<>();
                    for (File current : files) {
                        if (uploadFile(current) == true) {
                            boolean deleted = current.delete();
                            Log.i(TAG, "file deleted " + deleted );
                            uploadedFiles.add(current);
                        } else {
                            Log.i(TAG, "error uploading file. Breaking the loop.");
                            break;
                        }
                    }

                    // With [archive, dat], if the archive uploads and the dat fails, [dat] is
                    // saved; an empty list has 0 of 0 uploaded and goes to the reset branch.
                    if (uploadedFiles.size() < files.size()) {
                        // at least one file hasn't been uploaded. Remove the uploaded files from
                        // the list
                        files.removeAll(uploadedFiles);
                        savePendingFiles(files);
                    } else {
                        Log.i(TAG, "all pending files uploaded ok. Reset ticket");
                        savePendingFiles((ArrayList<File>) null);
                        setPendingUpload(false);
                        // Clears the remaining ticket keys and turns support off along with its
                        // notifications.
                        resetTicket();
                    }
                }
            } catch (Exception ex) {
                Log.exception(ex);
            }
            // Runs after the catch, so the flag is cleared whether the uploads succeeded, failed
            // or threw.
            uploading = false;
        }
    }

    /**
     * Sends on a worker thread; because sendTicket is synchronized, it also waits for any
     * startNewTicket call in progress, and it clears uploading once the send returns.
     */
    private class SendTicketTask implements Runnable  {
        @Override
        public void run() {
            sendTicket();
            uploading = false;
        }
    }
}
