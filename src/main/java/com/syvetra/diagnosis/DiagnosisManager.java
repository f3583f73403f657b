/*
 * Works out whether the device has issues from two sources: pending threat events in the event
 * store and the license status from a pluggable provider. The class is a lazily created singleton.
 * checkStatusAsync claims an in-progress flag and runs DiagnosisTask off the main thread. The task
 * drops pending entries whose package or file no longer exists, counts the distinct remaining
 * threats and syncs the license status into settings; on the main thread it then notifies the
 * listener, broadcasts if the stored count or license status changed, and clears the flag.
 * getDiagnosisResult reads the same two settings synchronously, and setLicenseChecker and
 * setLicenseActuator must be called before a diagnosis can check or sync the license.
 */
package com.syvetra.diagnosis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.syvetra.license.LicenseStatusListener;
import com.syvetra.license.LicenseStatusProvider;
import com.syvetra.license.LicenseStatusProvider.LicenseStatus;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.eventstore.EventDao;
import com.syvetra.pandaav.eventstore.EventItem;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.EventResultListener;
import com.syvetra.pandaav.eventstore.EventStoreHandler;
import com.syvetra.pandaav.eventstore.ScanEvent;
import com.syvetra.pandaav.eventstore.ScanEventRecord;
import com.syvetra.pandaav.eventstore.ThreatEventInfo;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.PackageUtils;
import com.syvetra.utils.RepeatingAlarmHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DiagnosisManager {
    /**
     * Created once by getInstance; the context passed on that first call is the one every later
     * settings and DAO lookup uses.
     */
    private static DiagnosisManager instance = null;
    private Context context;

    /**
     * Single listener shared by both update*Async queries, so their results are handled one at a
     * time through its synchronized callback.
     */
    private PendingThreatRemover pendingThreatRemover = new PendingThreatRemover();

    private static final String REGULAR_CHECKING_TAG = "regularchecking";
    private static final String UI_CHECKING_TAG = "UIchecking";

    //LogCat tag
    private static final String LOG_TAG = "DiagnosisManager";

    /**
     * Guarded only through the synchronized setDiagnosticInProgress; set by checkStatusAsync and
     * cleared after DiagnosisTask has notified its listener.
     */
    private boolean diagnosticInProgress = false;

    /**
     * Registered on the local broadcast manager by the constructor. Any module change starts a
     * forced diagnosis with no listener; if one is already running, that request is dropped rather
     * than queued.
     */
    public class GenericReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(LOG_TAG,"GenericReceiver onReceive");

            String action = intent.getAction();

            Log.i(LOG_TAG,"GenericReceiver action: "+action);

            // compareTo returning 0 means the action string equals the module-changed action
            // exactly.
            if(action.compareTo("com.syvetra.generic.MESSAGE_ANY_MODULE_CHANGED") == 0)
            {
                Log.i(LOG_TAG,"Any module changed");
                //Refresh diagnosis
                checkStatusAsync(null, true);
            }
            else
            {
                Log.i(LOG_TAG,"unknown intent "+action);
            }
        }
    }

    /**
     * Request id that identifies the repeating license alarm, so rescheduling replaces the same
     * alarm rather than adding another.
     */
    public static int LICENSE_CHECK_ALARM_ID = 666333999;

    /**
     * Sent both in-process and system-wide whenever a diagnosis finds the threat count or license
     * status changed.
     */
    public static final String ACTION_STATUS_UPDATED = "com.syvetra.diagnosis.Diagnosismanager.STATUS_UPDATED";
    public static final String DEVICE_STATUS_KEY = "DEVICE_STATUS";
    public static final String ASYNC_PENDING_THREATS_FOR_PACKAGE_KEY = "ASYNC_PENDING_THREATS_FOR_PACKAGE";

    /**
     * Holds one diagnosis outcome. From DiagnosisTask, licenseIssue is null when the license is
     * valid; from getDiagnosisResult it is an empty LicenseIssue instead, so callers should check
     * issueTypes rather than null-test licenseIssue.
     */
    public class DiagnosisResult{
        public DiagnosisStatus status;
        public boolean hasIssues;
        public Set<Integer> issueTypes = new HashSet<Integer>();

        public ThreatIssues threatIssues;
        public LicenseIssue licenseIssue = new LicenseIssue();
    }

    /**
     * threatCount equals threats.size() when built by getThreatIssues, but getDiagnosisResult
     * fills only the count from settings and leaves the list empty.
     */
    public class ThreatIssues {
        public int threatCount;
        public List<ThreatEventInfo> threats = new ArrayList<ThreatEventInfo>();
    }

    /**
     * type is LICENSE_EXPIRED_ISSUE_TYPE for an expired license and LICENSE_NOT_VALID_ISSUE_TYPE
     * for any other non-valid status.
     */
    public class LicenseIssue {
        public ScanEvent license;
        Integer type;
    }

    public static final String ACTION_LICENSE_CHECK_ALARM_CONTROL = "com.syvetra.diagnosis.DiagnosisManager.LICENSE_CHECK_ALARM_CONTROL";
    public static final String ACTION_CONNECTIVITY_RECOVERED = "com.syvetra.diagnosis.DiagnosisManager.CONNECTIVITY_RECOVERED";
    public static final String ACTION_CONNECTIVITY_LOST = "com.syvetra.diagnosis.DiagnosisManager.CONNECTIVITY_LOST";

    public enum DiagnosisStatus{
        SAFE,
        ISSUES,
        INTERNAL_DIAGNOSIS_ERROR
    }

    /**
     * Codes placed in DiagnosisResult.issueTypes; being a set, each code appears at most once per
     * result.
     */
    public static final Integer THREATS_ISSUE_TYPE = 1;
    public static final Integer LICENSE_INVALID_ISSUE_TYPE = 2;
    public static final Integer LICENSE_EXPIRED_ISSUE_TYPE = 3;
    public static final Integer LICENSE_NOT_VALID_ISSUE_TYPE = 4;

    /**
     * When null, DiagnosisTask reports INTERNAL_DIAGNOSIS_ERROR and checkLicenseAsyncForced only
     * logs.
     */
    private LicenseStatusProvider licenseChecker = null;
    /**
     * Called by syncLicenseStatus every time it stores a new status or is forced to notify.
     */
    private LicenseStatusListener licenseActuator = null;

    /**
     * One instance per queryPendingThreats call, held in pendingThreatQueries until its result
     * arrives. It then removes itself.
     */
    private class ThreatQueryCallback implements EventResultListener {
        DiagnosisListener listener;
        Object listenerArg;

        public ThreatQueryCallback(DiagnosisListener listener, Object listenerArg)
        {
            this.listener = listener;
            this.listenerArg = listenerArg;
        }

        @Override
        public void onEventsResult(List<EventItem> _events, Object arg, EventDao.DbStatus _result) {
            Log.i(LOG_TAG, "onGetEventsComplete "+arg);

            if(_result == EventDao.DbStatus.OK){
                // getThreatIssues prunes the list, schedules DB updates and rewrites the stored
                // threat count, so a pending-threat query has the same side effects as a
                // diagnosis.
                notifyThreatResult(getThreatIssues(_events));
            }else{
                Log.e(LOG_TAG,"onGetEventsComplete: getEvent operation error!!");
                // On any DB status other than OK the listener receives null rather than an empty
                // ThreatIssues.
                notifyThreatResult(null);
            }

            pendingThreatQueries.remove(this);
        }

        @Override
        public void onStatisticsResult(List<EventStoreHandler.DayStat> stats, Object arg, EventDao.DbStatus _result) {

        }

        /**
         * Threat results go to onProgress together with the caller's argument, not to onResult.
         */
        public void notifyThreatResult(ThreatIssues result){
            if(listener != null){
                listener.onProgress(result, listenerArg);
            }
        }
    }

    /**
     * Adapts the license provider's callback. The new status is synced into settings and the
     * actuator, then the listener's onStateChanged receives the resulting LicenseIssue, which is
     * null for a valid license.
     */
    private class LicenseCallback implements com.syvetra.license.LicenseCallback {
        DiagnosisListener listener;
        Object listenerArg;
        LicenseIssue licenseIssue;
        boolean forceCheck;

        public LicenseCallback(DiagnosisListener listener, Object objArg, boolean forceCheck)
        {
            this.listener = listener;
            this.listenerArg = objArg;
            this.forceCheck = forceCheck;
            this.licenseIssue = null;
        }

        @Override
        public void onLicenseResult(LicenseStatus status, Object objArg) {
            // forceCheck carries the forceNotify flag, so a forced request calls the actuator even
            // when the status is unchanged.
            licenseIssue = syncLicenseStatus(status, forceCheck);
            notifyLicenseResult(licenseIssue);
        }

        public void notifyLicenseResult(LicenseIssue licenseIssue){
            if(listener != null){
                listener.onStateChanged(licenseIssue, listenerArg);
            }
        }
    }

    /**
     * Test-and-set. Returns false only when asked to set true while already true. Example: flag
     * false, set true returns true; set true again returns false; set false returns true; set
     * false again still returns true.
     */
    private synchronized boolean setDiagnosticInProgress(boolean newStatus){
        boolean result = false;

        Log.i(LOG_TAG, "setDiagnosticInProgressFlag "+newStatus);

        if((diagnosticInProgress == true)&&(newStatus == true)) {
            result = false;
        }else if((diagnosticInProgress == true)&&(newStatus == false)){
            diagnosticInProgress = false;
            result = true;
        }else if((diagnosticInProgress == false)&&(newStatus == true)){
            diagnosticInProgress = true;
            result = true;
        }else{
            result = true;
        }
        return result;
    }

    private GenericReceiver genericReceiver = null;

    /**
     * Registering here means the first getInstance call already starts listening for module
     * changes.
     */
    private DiagnosisManager(Context _context) {
        this.context = _context;
        registerGenericReceiver();
    }

    /**
     * Synchronized so two threads cannot both create an instance; contexts passed after the first
     * call are ignored.
     */
    public static synchronized DiagnosisManager getInstance(Context context) {
        if (instance == null) {
            instance = new DiagnosisManager(context);
        }
        return instance;
    }

    /**
     * Unregisters the module-change receiver, after which module changes no longer trigger a
     * diagnosis. Only the constructor registers it again.
     */
    public void startMonitoring(){
        unregisterGenericReceiver();
    }

    public void setLicenseChecker(LicenseStatusProvider checker)
    {
        this.licenseChecker = checker;
    }

    public void setLicenseActuator(LicenseStatusListener actuator)
    {
        this.licenseActuator = actuator;
    }

    private void registerGenericReceiver()
    {
        // The null check keeps a second call from registering a second receiver.
        if(genericReceiver == null) {
            //Launch Generic Receiver
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.syvetra.generic.MESSAGE_ANY_MODULE_CHANGED");

            genericReceiver = new GenericReceiver();

            // Uses the application context's LocalBroadcastManager, so only in-process local
            // broadcasts reach this receiver.
            LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(genericReceiver, intentFilter);
            Log.i(LOG_TAG,"Receiver registered");
        }
    }

    private void unregisterGenericReceiver()
    {
        if(genericReceiver != null) {
            LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(genericReceiver);
            genericReceiver = null;
        }
    }

    /**
     * Synchronous and DB-free: it reads only the values a previous diagnosis stored. Example: a
     * stored count of 3 with status EXPIRED gives ISSUES, threatCount 3 and issueTypes {1, 3}. An
     * unknown stored status string makes valueOf throw IllegalArgumentException, and nothing here
     * catches it.
     */
    public synchronized DiagnosisResult getDiagnosisResult()
    {
        DiagnosisResult _result = new DiagnosisResult();
        _result.status = DiagnosisStatus.SAFE;
        _result.hasIssues = false;

        SettingsManager _settings = new SettingsManager(this.context);
        LicenseStatusProvider.LicenseStatus _licenseStatus =
                LicenseStatusProvider.LicenseStatus.valueOf(_settings.getConfigString(PreferenceKeys.licenseCurrentStatus, LicenseStatusProvider.LicenseStatus.LICENSE_STATUS_NOT_ACTIVATED.toString()));
        int _threatNum = _settings.getConfigInt(PreferenceKeys.diagnosisNumberThreats,0);
        if(_threatNum != 0){
            _result.status = DiagnosisStatus.ISSUES;
            _result.threatIssues = new ThreatIssues();
            _result.threatIssues.threatCount =  _threatNum;
            _result.issueTypes.add(THREATS_ISSUE_TYPE);
        }

        // Any status other than VALID counts as an issue, including NOT_ACTIVATED, which is also
        // the default when nothing is stored yet.
        if(_licenseStatus != LicenseStatusProvider.LicenseStatus.LICENSE_STATUS_VALID){
            _result.status = DiagnosisStatus.ISSUES;
            _result.licenseIssue.license =  createLicenseIssue(_licenseStatus);
            _result.licenseIssue.type = _licenseStatus == LicenseStatusProvider.LicenseStatus.LICENSE_STATUS_EXPIRED
                    ? LICENSE_EXPIRED_ISSUE_TYPE : LICENSE_NOT_VALID_ISSUE_TYPE;
            _result.issueTypes.add( _licenseStatus == LicenseStatusProvider.LicenseStatus.LICENSE_STATUS_EXPIRED
                    ? LICENSE_EXPIRED_ISSUE_TYPE : LICENSE_NOT_VALID_ISSUE_TYPE);
        }

        return _result;
    }

    /**
     * A diagnosis started by the module-change receiver passes a null listener, so this path only
     * logs.
     */
    private void notifyResultsToListener(DiagnosisListener listener, DiagnosisResult result){
        if(listener == null){
            Log.e(LOG_TAG, "notifyResultsToListener: No listener for notify status!!");
        }else if(result == null){
            Log.e(LOG_TAG, "notifyResultsToListener: null results!!");
        }else{
            Log.i(LOG_TAG, "notifyResultsToListener");
            listener.onResult(result);
        }
    }

    /**
     * The first alarm fires 10 s (10*1000 ms) from now and then repeats every 43,200,000 ms, which
     * is 12 hours. Each alarm reaches DiagnosisManagerReceiver with
     * ACTION_LICENSE_CHECK_ALARM_CONTROL.
     */
    public static void scheduleLicenseCheckAlarm(Context context)
    {
        Log.i(LOG_TAG, "setLicenseCheckAlarm");

        RepeatingAlarmHelper.setRepeatingAlarm(0,
                context,
                DiagnosisManagerReceiver.class,
                DiagnosisManager.ACTION_LICENSE_CHECK_ALARM_CONTROL,
                LICENSE_CHECK_ALARM_ID,
                System.currentTimeMillis() + 10*1000,
                43200000L,
                true);
    }

    /**
     * Builds an event record describing a license problem. Its scan count is 1 for EXPIRED and 2
     * for every other non-valid status, and its time is in seconds.
     */
    private ScanEvent createLicenseIssue(LicenseStatusProvider.LicenseStatus validationStatus){

        ScanEvent _licenseEventResult = new ScanEventRecord();
        _licenseEventResult.setType(5);
        _licenseEventResult.setScanCount(validationStatus == LicenseStatusProvider.LicenseStatus.LICENSE_STATUS_EXPIRED ? 1 : 2);
        _licenseEventResult.setScanResult(1);
        _licenseEventResult.setTime(CommonUtils.getCurrentTimeSeconds());

        return _licenseEventResult;
    }

    /**
     * Sent through LocalBroadcastManager and through the global sendBroadcast, so receivers
     * registered either way get it.
     */
    private synchronized void sendStatusChangedBroadcast()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_STATUS_UPDATED);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(broadcastIntent);
        App.getAppContext().sendBroadcast(broadcastIntent);

        Log.i(LOG_TAG,"Sent broadcast intent: Status Change");
    }

    /**
     * Returns on the first type-2 entry with status 1. Callers run it after pruning, so entries
     * pruned as gone are not counted.
     */
    private boolean hasPendingPackageThreats(List<EventItem> _events){
        if(!_events.isEmpty()){
            for (EventItem _event : _events) {
                if(_event.getType() == 2){
                    if(((ThreatEventInfo)_event).getStatus() == 1){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Mutates the caller's list. Matches are collected first and removed afterwards, because
     * removing from a list during a for-each loop over it throws ConcurrentModificationException.
     */
    private void clearRemovedPackages(List<EventItem> _events) {

        Log.i(LOG_TAG, "clearRemovedPackages -> ENTER");
        if (!_events.isEmpty()) {
            List<EventItem> _removedEvents = new ArrayList<EventItem>();
            for ( EventItem _event : _events) {
                if(_event.getType() == 2){
                    if((((ThreatEventInfo)_event).getStatus() == 1)&&
                            (((ThreatEventInfo)_event).getSeverity() == 1)){
                        // For severity-1 entries the threat name is treated as a package name and
                        // checked against the installed packages.
                        if (!PackageUtils.isPackageInstalled(((ThreatEventInfo)_event).getThreatName())) {
                            Log.i(LOG_TAG, "Remove unexist package from pending: " + ((ThreatEventInfo)_event).getThreatName());
                            _removedEvents.add(_event);
                        }
                    }
                }
            }

            if(_removedEvents.size() > 0)
                _events.removeAll(_removedEvents);

            //Async call for updating status instead of deleting from DB
            for (EventItem event : _removedEvents) {
                // The DB change is asynchronous, so the count computed from the pruned list can be
                // ahead of what the store holds for a while.
                updateThreatsPendingStatusForPackageAsync(((ThreatEventInfo)event).getThreatName());
            }
        }
        Log.i(LOG_TAG, "clearRemovedPackages -> EXIT");
    }

    /**
     * Same pruning as clearRemovedPackages, but for severity-2 entries, whose threat name is a
     * file path.
     */
    private void clearRemovedFiles(List<EventItem> _events) {
        Log.i(LOG_TAG, "clearRemovedFiles -> ENTER");
        if (!_events.isEmpty()) {
            List<EventItem> _removedEvents = new ArrayList<EventItem>();
            for ( EventItem _event : _events) {
                if(_event.getType() == 2){
                    if((((ThreatEventInfo)_event).getStatus() == 1)&&
                            (((ThreatEventInfo)_event).getSeverity() == 2)){
                        // The entry is dropped when nothing exists at that path.
                        File _file = new File(((ThreatEventInfo)_event).getThreatName());
                        if (!_file.exists()) {
                            Log.i(LOG_TAG, "Remove unexist file from pending: " + ((ThreatEventInfo)_event).getThreatName());
                            _removedEvents.add(_event);
                        }
                    }
                }
            }

            if(_removedEvents.size() > 0)
                _events.removeAll(_removedEvents);

            //Async call for updating status instead of deleting from DB
            for (EventItem event : _removedEvents) {
                updateThreatsPendingStatusForFileAsync(((ThreatEventInfo)event).getThreatName());
            }

        }
        Log.i(LOG_TAG, "clearRemovedFiles -> EXIT");

    }

    /**
     * Keeps the first pending entry for each threat name, in list order. Example: pending entries
     * A, A, B give threats [A, B], so the count becomes 2.
     */
    private void fillOutThreatList(List<EventItem> _events, ThreatIssues _threatIssue){

        Set<String> _registeredProducts = new HashSet<String>();
        for (EventItem _event : _events) {
            if(_event.getType() == 2){
                if(((ThreatEventInfo)_event).getStatus() == 1){
                        if(!_registeredProducts.contains(((ThreatEventInfo)_event).getThreatName())) {
                            _threatIssue.threats.add((ThreatEventInfo)_event);
                            _registeredProducts.add(((ThreatEventInfo)_event).getThreatName());
                        }else{
                            Log.d(LOG_TAG, "fillOutThreatList: Ruling out this threat because is duplicated: "+((ThreatEventInfo)_event).getThreatName());
                        }
                    }
            }
        }
    }

    /**
     * Never forces the actuator notification; force is passed through to the provider only.
     */
    public void checkLicenseAsync(DiagnosisListener listener, Object listenerArg, boolean force)
    {
        checkLicenseAsyncForced(listener, listenerArg, false, force);
    }

    /**
     * forceNotify controls the actuator call in syncLicenseStatus, and force is handed to the
     * provider's refresh. No callback is made when no checker is set.
     */
    public void checkLicenseAsyncForced(DiagnosisListener listener, Object listenerArg, boolean forceNotify, boolean force)
    {
        Log.i(LOG_TAG,"checkLicenseAsync force "+force);
        if (licenseChecker != null) {
            LicenseCallback licenseCallback = null;
            licenseCallback = new LicenseCallback(listener, listenerArg, forceNotify);
            licenseChecker.refreshLicenseStatusAsync(App.getAppContext(), licenseCallback, null, force);
        }
        else
        {
            Log.e(LOG_TAG,"Error, no license checker set");
        }
    }

    /**
     * Looks up pending (status 1) type-2 entries for the package. PendingThreatRemover then
     * changes only the first entry returned.
     */
    public void updateThreatsPendingStatusForPackageAsync(String _packageName){
        Log.i(LOG_TAG, "updateThreatsPendingStatusForPackageAsync");

        EventDao _eventDao = EventLogProvider.getInstance(this.context);
        Set<Integer> _typeFilter = new HashSet<Integer>();
        _typeFilter.add(2);
        Map<EventDao.FilterKey, Object> _detailFilter = new HashMap<EventDao.FilterKey, Object>();
        _detailFilter.put(EventDao.FilterKey.THREAT_PACKAGE_NAME, _packageName);
        _detailFilter.put(EventDao.FilterKey.THREAT_STATUS, 1);
        _eventDao.queryEvents(pendingThreatRemover, null,0,0,_typeFilter,_detailFilter,true);
    }

    /**
     * Same as the package variant, but matches entries by sample path.
     */
    public void updateThreatsPendingStatusForFileAsync(String _fileName){
        Log.i(LOG_TAG, "updateThreatsPendingStatusForFileAsync");

        EventDao _eventDao = EventLogProvider.getInstance(this.context);
        Set<Integer> _typeFilter = new HashSet<Integer>();
        _typeFilter.add(2);
        Map<EventDao.FilterKey, Object> _detailFilter = new HashMap<EventDao.FilterKey, Object>();
        _detailFilter.put(EventDao.FilterKey.THREAT_SAMPLE_PATH, _fileName);
        _detailFilter.put(EventDao.FilterKey.THREAT_STATUS, 1);
        _eventDao.queryEvents(pendingThreatRemover, null,0,0,_typeFilter,_detailFilter,true);
    }

    /**
     * Holds each in-flight ThreatQueryCallback until its result arrives.
     */
    private List<ThreatQueryCallback> pendingThreatQueries = new ArrayList<ThreatQueryCallback>();
    /**
     * Asynchronous. The listener gets the distinct pending threats through onProgress, or null on
     * a DB error.
     */
    public void queryPendingThreats(DiagnosisListener listener, Object listenerArg){
        EventDao _eventDao = EventLogProvider.getInstance(this.context);
        Set<Integer> _typeFilter = new HashSet<Integer>();
        _typeFilter.add(2);
        ThreatQueryCallback  _eventResultCallback = new ThreatQueryCallback(listener, listenerArg);
        pendingThreatQueries.add(_eventResultCallback);
        Map<EventDao.FilterKey, Object> _detailFilter = new HashMap<EventDao.FilterKey, Object>();
        _detailFilter.put(EventDao.FilterKey.THREAT_STATUS, 1);
        _eventDao.queryEvents(_eventResultCallback, null,0,0,_typeFilter,_detailFilter,true);
    }

    /**
     * Returns false when a diagnosis is already running; that call's listener is then never
     * notified. AsyncTask.execute must be called on the main thread.
     */
    public synchronized boolean checkStatusAsync(DiagnosisListener listener, boolean force)
    {
        Log.d(LOG_TAG,"checkStatusAsync: Product diagnosis begin.");

        boolean returnValue = false;
        if(!setDiagnosticInProgress(true)){
            Log.w(LOG_TAG,"checkStatusAsync: Cancelled. There's already an ongoing diagnosis");
        }else {
            // force becomes the task's forceNotify flag, and listenerArg is always null here.
            DiagnosisTask task = new DiagnosisTask(listener, null, force);
            task.execute(0);
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * doInBackground does the DB and license work on a worker thread. The result then reaches the
     * listener from onPostExecute on the main thread.
     */
    private class DiagnosisTask extends AsyncTask<Integer, Integer, Integer> {

        DiagnosisResult result = null;
        DiagnosisListener listener;
        Object listenerArg;
        boolean forceNotify;
        /**
         * Set when the threat count or stored license status differs from the snapshot taken at
         * the start of doInBackground.
         */
        boolean broadcastNeeded = false;

        public DiagnosisTask(DiagnosisListener listener, Object listenerArg, boolean forceNotify){
            this.listener = listener;
            this.listenerArg = listenerArg;
            this.forceNotify = forceNotify;
            this.result = new DiagnosisResult();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Integer... integers) {

            Log.i(LOG_TAG,"CompleteDiagnosisTask doInBackground");

            try {

                // The snapshot is taken before getThreatIssues and syncLicenseStatus overwrite
                // these settings; comparing against it is what detects a change.
                SettingsManager _settings = new SettingsManager(App.getAppContext());
                int initialNumberOfThreats;
                LicenseStatusProvider.LicenseStatus initialLicenseStatus;
                initialNumberOfThreats = _settings.getConfigInt(PreferenceKeys.diagnosisNumberThreats, 0);
                initialLicenseStatus = LicenseStatusProvider.LicenseStatus.valueOf(_settings.getConfigString(PreferenceKeys.licenseCurrentStatus,
                        LicenseStatusProvider.LicenseStatus.LICENSE_STATUS_NOT_ACTIVATED.toString()));

                Log.i(LOG_TAG,"Initial data numberOfThreats "+initialNumberOfThreats+" status "+initialLicenseStatus.name());

                //Check for threats in DB
                EventDao _eventDao = EventLogProvider.getInstance(context);
                Set<Integer> _typeFilter = new HashSet<Integer>();
                _typeFilter.add(2);

                // Synchronous read, fine here because it runs on the worker thread.
                List<EventItem> _event = _eventDao.getEventsSimple( 0, 0, _typeFilter,true );

                if(_event != null){
                    ThreatIssues threats = getThreatIssues(_event);
                    if(threats != null){
                        if (threats.threatCount > 0) {
                            Log.i(LOG_TAG, "threats pending " + threats.threatCount);

                            result.status = DiagnosisStatus.ISSUES;
                            result.issueTypes.add(THREATS_ISSUE_TYPE);
                            result.threatIssues = threats;

                        } else {
                            Log.i(LOG_TAG, "no threats pending");
                            result.status = DiagnosisStatus.SAFE;
                        }

                        // Example: stored count 2, now 1 pending threat, so the status-changed
                        // broadcast is sent.
                        if (threats.threatCount != initialNumberOfThreats) {
                            broadcastNeeded = true;
                            Log.i(LOG_TAG, "need send broadcast");
                        }

                        //License verification
                        if(licenseChecker != null) {
                            LicenseStatusProvider.LicenseStatus statusResponse = licenseChecker.getLicenseStatus(App.getAppContext(), false);
                            // Runs on the worker thread, so the actuator may be called off the
                            // main thread.
                            result.licenseIssue = syncLicenseStatus(statusResponse, forceNotify);

                            if (result.licenseIssue != null) {
                                Log.i(LOG_TAG, "License is invalid " + result.licenseIssue.type);
                                result.status = DiagnosisStatus.ISSUES;
                                result.issueTypes.add(result.licenseIssue.type);
                            } else {
                                Log.i(LOG_TAG, "License is valid");
                            }

                            LicenseStatusProvider.LicenseStatus currentLicenseStatus;
                            // Read again after the sync to see whether it stored a new status.
                            currentLicenseStatus = LicenseStatusProvider.LicenseStatus.valueOf(_settings.getConfigString(PreferenceKeys.licenseCurrentStatus,
                                    LicenseStatusProvider.LicenseStatus.LICENSE_STATUS_NOT_ACTIVATED.toString()));

                            if (currentLicenseStatus != initialLicenseStatus) {
                                broadcastNeeded = true;
                                Log.i(LOG_TAG, "need send broadcast");
                            }
                        }
                        else
                        {
                            Log.e(LOG_TAG,"Error, no license checker set");
                            // Any threat data already placed in result is kept, but the overall
                            // status becomes the error.
                            this.result.status = DiagnosisStatus.INTERNAL_DIAGNOSIS_ERROR;
                        }

                    }else{
                        Log.e(LOG_TAG, "Error getting detection issues");
                        this.result.status = DiagnosisStatus.INTERNAL_DIAGNOSIS_ERROR;
                    }
                }else{
                    Log.e(LOG_TAG, "Error getting detection events");
                    this.result.status = DiagnosisStatus.INTERNAL_DIAGNOSIS_ERROR;
                }
            }catch (Exception ex){
                // Any exception, including IllegalArgumentException from valueOf on an unknown
                // stored status, marks the result as an internal diagnosis error.
                // onPostExecute still runs and clears the in-progress flag.
                Log.exception(ex);
                this.result.status = DiagnosisStatus.INTERNAL_DIAGNOSIS_ERROR;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer _result){
            onDiagnosisComplete(_result);
        }

        /**
         * Notifies the listener and sends the broadcast before clearing the flag, so a
         * checkStatusAsync made from inside the listener's onResult returns false.
         */
        protected void onDiagnosisComplete(Integer _result){
            try {
                notifyResultsToListener(this.listener, this.result);

                if (broadcastNeeded == true) {
                    sendStatusChangedBroadcast();
                }
                endDiagnosis();
            }catch (Exception ex){
                Log.exception(ex);
            }
        }
    }

    /**
     * Releases the flag so the next checkStatusAsync can start.
     */
    private void endDiagnosis(){
        setDiagnosticInProgress(false);
    }

    /**
     * Returns null for a null list and then writes nothing. Otherwise it prunes the list,
     * schedules DB updates for the pruned entries and stores the resulting count, which is 0 when
     * nothing is pending.
     */
    private ThreatIssues getThreatIssues(List<EventItem> _eventList){

        ThreatIssues _return = null;

        Log.i(LOG_TAG, "getThreatIssues");

        if(_eventList != null){
            SettingsManager _settings = new SettingsManager(App.getAppContext());

            _return = new ThreatIssues();
            _return.threatCount = 0;

            clearRemovedPackages(_eventList);
            clearRemovedFiles(_eventList);

            //Threat list filling
            if(hasPendingPackageThreats(_eventList)){ // include packages and files
                fillOutThreatList(_eventList, _return);

                _return.threatCount = _return.threats.size();
            }

            // Stored for getDiagnosisResult and for the next diagnosis's change check.
            _settings.setConfigInt(PreferenceKeys.diagnosisNumberThreats, _return.threatCount);
        }

        return _return;
    }

    /**
     * Returns null for VALID and a LicenseIssue otherwise. Example: nothing stored (so
     * NOT_ACTIVATED) and new VALID returns null, stores VALID and calls the actuator with
     * (NOT_ACTIVATED, VALID); a second unforced VALID returns null and calls nothing.
     */
    private LicenseIssue syncLicenseStatus(LicenseStatusProvider.LicenseStatus statusNew, boolean forceNotify){
        LicenseIssue _return = null;

        SettingsManager _settings = new SettingsManager(this.context);
        LicenseStatusProvider.LicenseStatus statusOld =
                LicenseStatusProvider.LicenseStatus.valueOf(_settings.getConfigString(PreferenceKeys.licenseCurrentStatus,
                        LicenseStatusProvider.LicenseStatus.LICENSE_STATUS_NOT_ACTIVATED.toString()));

        if(statusNew != LicenseStatusProvider.LicenseStatus.LICENSE_STATUS_VALID){
            _return = new LicenseIssue();
            _return.license = createLicenseIssue(statusNew);
            _return.type = statusNew == LicenseStatusProvider.LicenseStatus.LICENSE_STATUS_EXPIRED
                    ? LICENSE_EXPIRED_ISSUE_TYPE : LICENSE_NOT_VALID_ISSUE_TYPE;
        }

        // The new status is stored before the actuator runs, so getDiagnosisResult called from the
        // actuator already sees it.
        if((statusOld != statusNew)||(forceNotify == true)){
            Log.i(LOG_TAG, "Calling license actuator for status " + statusNew.name());
            _settings.setConfigString(PreferenceKeys.licenseCurrentStatus, statusNew.toString());
            this.licenseActuator.onLicenseStatusChanged(statusOld, statusNew);
        }

        return _return;
    }

    /**
     * Handles the results of the update*Async queries and changes at most one event per result.
     */
    private class PendingThreatRemover implements EventResultListener {

        @Override
        public synchronized void onEventsResult(List<EventItem> _events, Object arg, EventDao.DbStatus _result) {
            Log.i(LOG_TAG, "onGetEventsComplete "+arg);

            if(_result == EventDao.DbStatus.OK){
                Log.i(LOG_TAG, "_result "+_result+" _events "+_events);
                if((_events!= null)&&(_events.size()>0)) {
                    // Only the first matching entry is changed; others for the same package or
                    // path stay as they are.
                    EventItem _target = _events.get(0);

                    if(_target.getType() == 2){

                        EventDao _eventDao = EventLogProvider.getInstance(App.getAppContext());

                        // Severity-1 (package) entries get status 2 and severity-2 (file) entries
                        // get status 4. Entries with any other severity keep their status.
                        if(((ThreatEventInfo)_target).getSeverity() == 1){
                            Log.i(LOG_TAG, "Removing pending threats for package " + ((ThreatEventInfo)_target).getThreatName());
                            ((ThreatEventInfo)_target).setStatus(2);
                        }else if(((ThreatEventInfo)_target).getSeverity() == 2){
                            Log.i(LOG_TAG, "Removing pending threats for file " + ((ThreatEventInfo)_target).getThreatName());
                            ((ThreatEventInfo)_target).setStatus(4);
                        }

                        // The status is set first so the object passed to deleteEvent carries the
                        // new value.
                        _eventDao.deleteEvent((ThreatEventInfo)_target );

                        //Update last malware removed date
                        if(MarketingAnalyticsManager.getInstance().isEnabled()) {
                            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_LAST_MALWARE_REMOVED_DATE, null);
                            MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty.PROPERTY_LAST_MALWARE_REMOVED_DATE.getLabel(),
                                    CommonUtils.getCurrentTimeSeconds());
                        }

                    }
                }
            }
            else
            {
                Log.i(LOG_TAG, "Error "+_result+" getting pending threats");
            }
        }

        @Override
        public void onStatisticsResult(List<EventStoreHandler.DayStat> stats, Object arg, EventDao.DbStatus _result) {

        }
    }

}
