/*
 * Bridges the phone app and a paired wearable as a single shared instance. Incoming wearable
 * messages enter through onWearMessage, which dispatches by message type; most antitheft actions
 * must first pass isFeatureAllowed. Outgoing data (photos, location, diagnosis, scan events and
 * support requests) goes through the WearConnector held in commService. When commService is still
 * null, a photo, locate or diagnosis request is parked in pendingAction, connectCommService is
 * started, and onNodesConnected sends it later. Scan state in scanProgress and scanInitSent is
 * shared by onScanProgress, onScanEnd and handleScanMessage, and logSemaphore links the blocking
 * getWearSupportInfo to the SupportFileWriter thread that stores the returned log bytes.
 */
package com.syvetra.wear;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.syvetra.antitheft.AntitheftManager;
import com.syvetra.antitheft.DeviceLocationManager;
import com.syvetra.antitheft.DeviceLockManager;
import com.syvetra.antitheft.OnTopAlertService;
import com.syvetra.antitheft.PhotoAlertManager;
import com.syvetra.engine.IAvEngine;
import com.syvetra.engine.EngineScheduler;
import com.syvetra.engine.ScanListener;
import com.syvetra.engine.datamodel.IResult;
import com.syvetra.engine.datamodel.IScanStats;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.datamodel.IAnalysisResult;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.support.SupportUtils;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CameraTorch;
import com.syvetra.utils.PackageUtils;
import com.syvetra.utils.SoundPlayer;
import com.syvetra.wearapi.WearConnector;
import com.syvetra.wearapi.WearConstants;
import com.syvetra.wearapi.WearConstants.WearAction;
import com.syvetra.wearapi.WearImageUtils;
import com.syvetra.wearapi.WearListener;
import com.syvetra.wearapi.dataModel.IWearMessage;
import com.syvetra.wearapi.dataModel.MessageRequestAlarm;
import com.syvetra.wearapi.dataModel.MessageRequestAnchor;
import com.syvetra.wearapi.dataModel.MessageRequestLock;
import com.syvetra.wearapi.dataModel.MessageRequestPhoto;
import com.syvetra.wearapi.dataModel.MessageRequestReload;
import com.syvetra.wearapi.dataModel.MessageRequestScan;
import com.syvetra.wearapi.dataModel.MessageRequestShowScreen;
import com.syvetra.wearapi.dataModel.MessageRequestSupport;
import com.syvetra.wearapi.dataModel.MessageResponseDiagnosis;
import com.syvetra.wearapi.dataModel.MessageResponseLocation;
import com.syvetra.wearapi.dataModel.MessageResponsePhoto;
import com.syvetra.wearapi.dataModel.MessageResponseScan;
import com.syvetra.wearapi.dataModel.MessageResponseSupport;
import com.syvetra.wearapi.dataModel.WearFeatureInfo;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Implementing WearListener lets this instance be passed to connect and sendMessage, so the
 * connector reports back through onNodesConnected, onConnectionError and onMessageSent.
 */
public class WearHelper implements WearListener {
	public static final String TAG = "wearHelper";	
	
	/**
	 * Used as both width and height of the decoded photo until the wearable sends a request with
	 * two non-zero dimensions.
	 */
	private static final int DEFAULT_PHOTO_SIZE = 320;
	private static WearHelper instance = null;	
	private SoundPlayer utilsHelper=null;
	
	/**
	 * Changed only through setAlarmStatus. onConnectivityChanged reads it to avoid starting an
	 * alarm twice or stopping one that is not running, and sendDiagnosis reports it to the
	 * wearable.
	 */
	private boolean alarmActive=false;
	/**
	 * Null until connectCommService obtains the connector. While it is null, locate, diagnosis and
	 * photo requests are parked instead of sent, and sendGenericMessage drops its message.
	 */
	private WearConnector commService=null;
	
	/**
	 * There is only one pending slot. A second request made before onNodesConnected fires replaces the
	 * first, and photoPath and photoAlert hold only the latest photo.
	 */
	private WearConstants.WearAction pendingAction=null;
	private String photoPath;
	private boolean photoAlert;
	
	/**
	 * These persist across requests, so the last non-zero size sent by the wearable applies to
	 * every later photo, including alert photos.
	 */
	private int photoHeight=DEFAULT_PHOTO_SIZE;
	private int photoWidth=DEFAULT_PHOTO_SIZE;
	
	/**
	 * scanProgress is the highest progress already sent for the current scan. scanInitSent records
	 * whether SCAN_INIT has gone out. Both are reset at scan start and scan end.
	 */
	private int  scanProgress=0;
	private boolean scanInitSent = false;
	
	/**
	 * Set on ACTION_START and cleared in onScanEnd. ACTION_STOP acts only while it is non-null, so
	 * a stop request that arrives after the scan ended does nothing.
	 */
	private EngineScheduler  mCurrentEnginScheduler = null;
	/**
	 * Hands off between getWearSupportInfo, which waits for a permit, and SupportFileWriter, which
	 * releases one after the log file is written.
	 */
	private Semaphore logSemaphore = null;
	
	/**
	 * Singleton constructor
	 */
	private WearHelper()
	{	
		// Starts with one permit. getWearSupportInfo drains every permit before each request, so
		// neither this permit nor a release left over from an earlier transfer can end its wait
		// early.
		logSemaphore = new Semaphore(1);
	}
	
	/**
	 * Gets a singleton instance of the class
	 * @return
	 */
	public synchronized static WearHelper getInstance() {
		// The method is synchronized, so two threads that call it first at the same moment still
		// get the same instance.
		if (instance == null)
	      instance = new WearHelper();
	    return instance;	    
	}
	
	/**
	 * Drives the anchor alarm from the link state. Example: anchor enabled, link lost and
	 * alarmActive false starts playAnchorAlarm; when the link returns with alarmActive true,
	 * stopAnchorAlarm runs. Nothing happens unless the ANCHOR feature is allowed.
	 */
	public void onConnectivityChanged(boolean connected) {
		if (isFeatureAllowed(WearFeature.ANCHOR)) {
			SettingsManager config = new SettingsManager(App.getAppContext());
			boolean activated = AntitheftManager.isAnchorEnabled();
			if (activated) {
				if (connected) {
					com.syvetra.pandaavapi.utils.Log.i(TAG, "The device is now connected to the wearable. Stop alarm if playing.");
					if (alarmActive) {
						stopAnchorAlarm();
					}
				} else {					
					com.syvetra.pandaavapi.utils.Log.i(TAG, "The device's lost the connectivity to the wearable. Play alarm.");
					if (!alarmActive) {
						playAnchorAlarm();
					}
				}
			} else {
				com.syvetra.pandaavapi.utils.Log.i(TAG, "Anchor-to-wearable protection is not enabled.");
			}
		}		
		// Sent on every reconnect, whether or not the anchor feature is allowed or enabled.
		if (connected)
			WearNotificationUtils.sendUniqueWearConnectedHit();
	}
	
	/**
	 * A message whose feature check fails, or whose type is not listed, is dropped without a
	 * reply. Diagnosis, scan, show-screen and support-response messages are not checked by
	 * isFeatureAllowed. Each handler casts to the concrete message class, so the message type must
	 * match its class.
	 */
	public void  onWearMessage(IWearMessage message) {
		if (message == null) {
			Log.i(TAG, "invalid message");
		}
		else if (message.getMessageType() == WearAction.REQUEST_SET_ALARM && isFeatureAllowed(WearFeature.ALARM)) {
			handleAlarmMessage(message);
		}
		else if (message.getMessageType() == WearAction.REQUEST_PHOTO && isFeatureAllowed(WearFeature.TAKE_PHOTO)) {
			handlePhotoMessage(message);
		}
		else if (message.getMessageType() == WearAction.REQUEST_ANCHOR_TO_WEARABLE && isFeatureAllowed(WearFeature.ANCHOR)) {
			handleAnchorMessage(message);
		}
		else if (message.getMessageType() == WearAction.REQUEST_LOCATE_DEVICE && isFeatureAllowed(WearFeature.LOCATE)) {
			handleLocateMessage(message);			
		}
		else if (message.getMessageType() == WearAction.REQUEST_LOCK && isFeatureAllowed(WearFeature.LOCK)) {
			handleLockMessage(message);
		}
		else if (message.getMessageType() == WearAction.REQUEST_DIAGNOSIS) {
			handleDiagnosisMessage(message);			
		}		
		else if (message.getMessageType() == WearAction.REQUEST_SCAN) {
			handleScanMessage(message);			
		}
		else if (message.getMessageType() == WearAction.REQUEST_SHOW_SCREEN) {
			handleShowScreenMessage(message);	
		}
		else if (message.getMessageType() == WearAction.RESPONSE_SUPPORT) {
			handleSupportResponse(message);	
		}
	}
	
	public void  initConnection() {		
		if (isWearSupported()) {
			connectCommService();			
		}else {
			Log.i(TAG, "initWearConnection -> wear not supported");
		}
	}
	
	/**
	 * The photo is saved as the last photo even when sending is deferred until a connection
	 * exists.
	 */
	public void  sharePhoto(String photoPath, boolean saveToLastPhotos, boolean isOnTopAlert) {
		if (isWearSupported()) {
			sendPhoto(photoPath, isOnTopAlert);
			if (saveToLastPhotos) {
				WearPhotoUtils.saveLastPhoto(photoPath);
			}
		}		
	}
	
	/**
	 * Send reload request
	 */
	public void  sendReloadRequest() {
		Log.i(TAG, "Send reload to wearable");
		if (isWearSupported())
			sendGenericMessage(new MessageRequestReload(), "reload_request");
	}
	
	
	/**
	 * Send log activation request
	 */
	public void  sendLogActivation(boolean activate) {
		Log.i(TAG, "Send log activation "  + activate + " request to wearable");
		if (isWearSupported()) {
			MessageRequestSupport messageRequestSupport = new MessageRequestSupport();
			if (activate) {
				messageRequestSupport.setSupportEvent(MessageRequestSupport.SupportEvent.EVENT_LOG_ACTIVATE);
			} else {
				messageRequestSupport.setSupportEvent(MessageRequestSupport.SupportEvent.EVENT_LOG_DEACTIVATE);
			}
			sendGenericMessage(messageRequestSupport, "log_request");
		}
	}
	
	/**
	 * Send log transfer request
	 */
	public void  sendLogTransferRequest() {
		Log.i(TAG, "Send log transfer request to wearable");
		if (isWearSupported()) {
			MessageRequestSupport messageRequestSupport = new MessageRequestSupport();
			messageRequestSupport.setSupportEvent(MessageRequestSupport.SupportEvent.EVENT_LOG_TRANSFER);
			sendGenericMessage(messageRequestSupport, "log_request");
		}
	}
	
	/**
	 * Unlike sendPhoto and the locate and diagnosis paths, this does not park the message when
	 * commService is null; it logs and drops it. Any exception from sendMessage is logged and not
	 * passed on.
	 */
	private void sendGenericMessage(IWearMessage message, String wearPath) {
		com.syvetra.pandaavapi.utils.Log.d(TAG, "sendGenericMessageToWearableAsync");
		if (commService == null) {
			com.syvetra.pandaavapi.utils.Log.e(TAG, "sendGenericMessageToWearableAsync: WearCommSrv is null!!. Do nothing.");
		} else {
			try {
				commService.sendMessage(message, wearPath, this);
			} catch (Exception ex) {
				com.syvetra.pandaavapi.utils.Log.exception(ex);
			}			
		}
	}
	
	/**
	 * @param iResult the current result of a scan
	 */
	public void onScanProgress(IResult iResult) {				
		// isConnected asks the connector singleton directly, so it can be true while commService
		// is still null; in that case sendGenericMessage drops every event below.
		if (iResult != null && getInstance().isConnected() && isWearSupported()) {
			int progress = iResult.getProgress();
			
			// On the first result of a scan, SCAN_INIT is sent and then one notification, with
			// progress raised to at least 1. Example: first progress 0 gives scanProgress 1. The
			// check below cannot resend it, because scanProgress is never lower than progress at
			// that point.
			if (!scanInitSent) {
				Log.i(TAG, "send scan init event");
				MessageResponseScan msgResponseScan = new MessageResponseScan();
				msgResponseScan.setScanEvent(MessageResponseScan.ScanEvent.SCAN_INIT);
				sendGenericMessage(msgResponseScan, "scan_response");
				scanProgress = progress >1?progress:1;
				Log.i(TAG, "send first scan progress event " + scanProgress);
				MessageResponseScan	msgResponseScanProgress = new MessageResponseScan();
				msgResponseScanProgress.setScanEvent(MessageResponseScan.ScanEvent.SCAN_NOTIFICATION);
				msgResponseScanProgress.setDetectedCount(iResult.getTimestamp());
				msgResponseScanProgress.setProgress(scanProgress);
				sendGenericMessage(msgResponseScanProgress, "scan_response");
				scanInitSent = true;
			}
			
			// Only strictly rising progress is sent. Example: results with progress 1, 5, 5, 7
			// send notifications for 1, 5 and 7, and the repeated 5 is skipped.
			if (progress > scanProgress){
				scanProgress = progress;
				Log.i(TAG, "send scan progress event " + scanProgress);
				MessageResponseScan msgResponseScan = new MessageResponseScan();
				msgResponseScan.setScanEvent(MessageResponseScan.ScanEvent.SCAN_NOTIFICATION);
				msgResponseScan.setProgress(scanProgress);
				msgResponseScan.setDetectedCount(iResult.getTimestamp());
				sendGenericMessage(msgResponseScan, "scan_response");
			}
			// Sent for every result flagged as a detection, using the last sent progress rather
			// than this result's progress.
			IAnalysisResult analysisResult = iResult.getAnalysisResult(); 
			if (analysisResult != null && analysisResult.isDetection() ) {				 
				Log.i(TAG, "send threat detected event event on file " + iResult.getName());				
				MessageResponseScan msgResponseScan = new MessageResponseScan();
				msgResponseScan.setScanEvent(MessageResponseScan.ScanEvent.SCAN_NEW_THREAT);
				msgResponseScan.setSampleName(iResult.getName());
				msgResponseScan.setProgress(scanProgress);
				msgResponseScan.setDetectedCount(iResult.getTimestamp());
				sendGenericMessage(msgResponseScan, "scan_response");
			}
		}		
	}

	public void onScanEnd(IScanStats iScanStats, ScanListener.ScanStatus status) {
		// The reset happens only inside this branch. If the link is down when a scan ends,
		// scanInitSent stays set until the next ACTION_START resets it.
		if (isWearSupported() && getInstance().isConnected()) {
			Log.i(TAG, "send scan end event");		
			scanProgress = 0;
			scanInitSent = false;
			MessageResponseScan msgResponseScan = new MessageResponseScan();
			msgResponseScan.setScanEvent(MessageResponseScan.ScanEvent.SCAN_END);
			// With null stats the end event is still sent, without any counts.
			if (iScanStats != null) {
				msgResponseScan.setDetectedCount(iScanStats.getFilesDetected());
				msgResponseScan.setFilesCount(iScanStats.getFilesScanned());
				msgResponseScan.setPackagesCount(iScanStats.getBytesScanned());
				msgResponseScan.setFailedCount(iScanStats.getStartTime());
				msgResponseScan.setOfflineCount(iScanStats.getEndTime());
			}
			
			// The result is sent as the enum position, so reordering ScanStatus changes what the
			// wearable receives. status must be non-null here.
			msgResponseScan.setResult(status.ordinal());
			sendGenericMessage(msgResponseScan, "scan_response");
		}
		// Cleared even when no end event was sent, so later stop requests are ignored.
		mCurrentEnginScheduler = null;
	}
	
	private void  sendPhoto(String pPhotoPath, boolean isOnTopAlert) {
		this.photoPath = pPhotoPath;
		this.photoAlert = isOnTopAlert;
		if (commService == null) {
			// The path and alert flag are stored in fields above because onNodesConnected sends them
			// later, once the connection completes.
			pendingAction = WearConstants.WearAction.REQUEST_PHOTO;
			connectCommService();
		} else {
			sendPhotoToWear(pPhotoPath, isOnTopAlert);
		}	
	}
	
	public boolean isWearSupported() {
		// Wearable support depends only on the OS API level being 18 or higher. Each call also
		// writes a verbose log line.
		boolean isSupported = (android.os.Build.VERSION.SDK_INT >= 18);
		com.syvetra.pandaavapi.utils.Log.v(TAG, "wearableDeviceAvailable: API level " 
				+ android.os.Build.VERSION.SDK_INT + ". Wear Supported: " + isSupported);
		return isSupported;
	}
	
	/**
	 * Returns true only when connect reports success. None of the callers shown here use the
	 * result. If connect throws after getInstance succeeded, commService stays assigned, so later
	 * requests are sent directly instead of being parked.
	 */
	private boolean connectCommService()
	{
		boolean connected = false;
		if (WhiteMarkHelper.getInstance().isAvailable(IdsWhiteMark.HAS_WEAR))
		{
			try
			{
				// commService is assigned only when the HAS_WEAR white mark is available.
				// Otherwise it stays null, and any pendingAction stays set until a later
				// onNodesConnected.
				commService = PandaAVWearCommSrv.getInstance();
				connected = commService.connect(App.getAppContext(), this);
			}
			catch (Exception e)
			{
				Log.exception(e);			
			}
		}
		
		return connected;
	}
	
	/**
	 * Decodes the file down to the current photoWidth and photoHeight before sending, and sends it
	 * with an empty path. A null path sends nothing and logs nothing beyond the line above.
	 */
	private void sendPhotoToWear(String photoPath, boolean isOnTopAlert) {
		Log.d(TAG, "Sending photo. PhotoPath: " + photoPath);
		if (photoPath != null) {
			Bitmap photo = WearImageUtils.decodeSampledBitmap(photoPath, photoWidth, photoHeight);						
			MessageResponsePhoto messageResponsePhoto = new MessageResponsePhoto();
			messageResponsePhoto.setPhotoType(isOnTopAlert?MessageResponsePhoto.PhotoType.ALERT:MessageResponsePhoto.PhotoType.ONDEMMAND);
			messageResponsePhoto.setPhoto(photo);
			// commService is not checked here. Callers reach this only after commService was set,
			// either directly or from onNodesConnected.
			commService.sendMessage(messageResponsePhoto,"", this);
		}
	}
	
	/**
	 * Sends the last stored location rather than asking for a new fix. With no stored location
	 * only a log line is written. Any exception, including a failed send, is logged and not passed
	 * on.
	 */
	private void sendLocation() {
		try {
			com.syvetra.pandaavapi.utils.Log.d(TAG, "locateDevice: Locate the device and send position to wearable");
			DeviceLocationManager.StoredLocation o_StoredLocation = new DeviceLocationManager().getLastStoredLocation();
			if (o_StoredLocation != null)
			{
				com.syvetra.pandaavapi.utils.Log.d(TAG, "sendLocationToWearableAsync. Location: lat:" +
						o_StoredLocation.latitude + ", lon:" + o_StoredLocation.longitude);
				MessageResponseLocation msgReponseLocation = new MessageResponseLocation();
				msgReponseLocation.setLatitude(o_StoredLocation.latitude);
				msgReponseLocation.setLongitude(o_StoredLocation.longitude);				
				commService.sendMessage(msgReponseLocation,"locateDevice", this);
				
			} else {
				com.syvetra.pandaavapi.utils.Log.i(TAG, "locateDevice: Location returns null");
			}						
		}
		catch (Exception ex) {
			com.syvetra.pandaavapi.utils.Log.exception(ex);
		}
	}
	

	/**
	 * Runs at most one parked action and then always clears it, so an unknown action is logged
	 * once and discarded.
	 */
	@Override
	public void onNodesConnected() {		
		if (pendingAction == null) {
			com.syvetra.pandaavapi.utils.Log.d(TAG, "onConnectionOk: No action pending to execute");
		} else if (pendingAction == WearConstants.WearAction.REQUEST_PHOTO) {
			sendPhotoToWear(photoPath, photoAlert);			
		} else if (pendingAction == WearConstants.WearAction.REQUEST_LOCATE_DEVICE) {
			sendLocation();
		} else if (pendingAction == WearConstants.WearAction.REQUEST_DIAGNOSIS) {
			sendDiagnosis();
		} else {
			com.syvetra.pandaavapi.utils.Log.w(TAG, "onConnectionOk: Unknown pending action: " + pendingAction);				
		}
		pendingAction = null;		
	}

	/**
	 * Errors are ignored, so a parked pendingAction stays set until a later onNodesConnected.
	 */
	@Override
	public void onConnectionError(int errorCode) {
	}
	
	@Override
	public void onMessageSent(boolean success, WearAction event, String capabilityName) {
		com.syvetra.pandaavapi.utils.Log.d(
				TAG,
				"onMessageSent: Event: " + event.toString() + " raised by "
						+ capabilityName + " "
						+ (success ? "successfully" : "failed"));
	}
	
	/**
	 * A true alarm state starts the alarm and false stops it. The analytics label records which
	 * one was asked for.
	 */
	public void  handleAlarmMessage(IWearMessage message) {						
		MessageRequestAlarm pMsgAlarm = (MessageRequestAlarm)message;
		if (pMsgAlarm.getAlarmState()) {
			playAlarm();		
		} else {		
			stopAlarm();
		}			
		Analytics.sendEvent("Wear", "Alarm_from_wear", pMsgAlarm.getAlarmState()?"ON":"OFF");
	}
	
	
	/**
	 * The marketing event is tracked only when the marketing manager is enabled. The alarm itself
	 * is run by OnTopAlertService through a service intent.
	 */
	public void playAnchorAlarm() {
		com.syvetra.pandaavapi.utils.Log.d(TAG, "playAnchorAlarm: Starting alarm");
		if (MarketingAnalyticsManager.getInstance().isEnabled()) {
			Bundle params = new Bundle();
			params.putString(AnalyticsTracker.UserProperty.PROPERTY_ANTITHEFT_FEATURE.getLabel(), "Antitheft Anchor");
			MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_USED_FEATURE_ANTITHEFT, params);
		}				
		Intent intent = OnTopAlertService.connectivityAlarmIntent();
		App.getAppContext().startService(intent);
	}
	
	/**
	 * Uses the same stop intent as stopAlarm.
	 */
	public void stopAnchorAlarm() {
		com.syvetra.pandaavapi.utils.Log.d(TAG, "stopAnchorAlarm: Stopping alarm");
		Intent intent = OnTopAlertService.stopIntent();
		App.getAppContext().startService(intent);
	}
	
	public void playAlarm() {
		com.syvetra.pandaavapi.utils.Log.d(TAG, "playAlarm: Starting alarm");
		if (MarketingAnalyticsManager.getInstance().isEnabled()) {
			Bundle params = new Bundle();
			params.putString(AnalyticsTracker.UserProperty.PROPERTY_ANTITHEFT_FEATURE.getLabel(), "Wear Alarm");
			MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_USED_FEATURE_ANTITHEFT, params);
		}
		Intent intent = OnTopAlertService.alarmIntent(null, null, true, 0L, false);
		App.getAppContext().startService(intent);
	}
	
	public void stopAlarm() {
		com.syvetra.pandaavapi.utils.Log.d(TAG, "stopAlarm: Stopping alarm");
		Intent intent = OnTopAlertService.stopIntent();
		App.getAppContext().startService(intent);
	}
	
	/**
	 * The password sent by the wearable is handed to DeviceLockManager, which resets the device
	 * password and locks the device.
	 */
	private void handleLockMessage(IWearMessage message) {		
		MessageRequestLock msgRequestLock = (MessageRequestLock)message;
		String password = msgRequestLock.getPassword();
		new DeviceLockManager(password).resetPasswordAndLock();
		Analytics.sendEvent("Wear", "Lock", "");
	}
	
	/**
	 * Only the license and antitheft-activation screens are mapped. Any other screen starts no
	 * activity. The NEW_TASK flag is required because the activity is started from the application
	 * context, and CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on the stack.
	 */
	private void handleShowScreenMessage(IWearMessage message) {
		MessageRequestShowScreen.ScreenToShow screen = ((MessageRequestShowScreen)message).getScreenToShow();
		Intent intent = new Intent(App.getAppContext(), MainActivity.class);
		MainActivity.ShowType type= null;
		switch (screen) {
		case SCREEN_LICENSE:
			type = MainActivity.ShowType.LICENSE_ACTIVATION;
			Analytics.sendEvent("Wear", "PRO_license_needed", "");
			break;
		case SCREEN_ANTITHEFT_ACTIVATION:
			type = MainActivity.ShowType.ANTITHEFT;
			Analytics.sendEvent("Wear", "AT_disabled_warning", "");
			break;
		default:	
			break;
		}			
		if (type != null) {			
			intent.putExtra("SHOW_TYPE_EXTRA", type);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);		
			App.getAppContext().startActivity(intent);
		}
	}
		
	/**
	 * A start request never runs two scans at once. It replies with SCAN_ERROR code 0 when
	 * scheduling fails and code 1 when a scan is already running. The analytics event is sent for
	 * every start request, including rejected ones.
	 */
	private void handleScanMessage(IWearMessage message) {		
		MessageRequestScan msgRequestScan = (MessageRequestScan)message;
		Log.i(TAG, "scan Device");
		switch (msgRequestScan.getScanAction()) {
		case ACTION_START: {							
			mCurrentEnginScheduler = EngineScheduler.getInstance();
			Log.i(TAG, "ACTION_START mCurrentEnginScheduler " + mCurrentEnginScheduler);
			if (!mCurrentEnginScheduler.isEngineScanRunning()) {
				scanProgress = 0;
				scanInitSent = false;

				// The wearable's numeric scan id, turned into a string, is used as the scan type
				// of a one-off scheduled scan.
				String scanType = String.valueOf(msgRequestScan.getScanId());
				// start the scan
				if (!mCurrentEnginScheduler.createScheduledScan(scanType, null, IAvEngine.eScanPeriodicity.NONE, null))
				{
					// the scheduled scan has failed, send scan error to the wearable
					Log.i(TAG, "Error scheduling the scan");
					MessageResponseScan msgResponseScan = new MessageResponseScan();
					msgResponseScan.setScanEvent(MessageResponseScan.ScanEvent.SCAN_ERROR);
					msgResponseScan.setError(0);
					sendGenericMessage(msgResponseScan, "scan_response");
				}
				else
				{
					Log.i(TAG, "scan scheduled ok");
				}						
			} else {
				Log.i(TAG, "There's already a scan running, return error");
				MessageResponseScan msgResponseScan = new MessageResponseScan();
				msgResponseScan.setScanEvent(MessageResponseScan.ScanEvent.SCAN_ERROR);
				msgResponseScan.setError(1);
				sendGenericMessage(msgResponseScan, "scan_response");
			}
			Analytics.sendEvent("Wear", "Scan", "");
			break;
		}
		case ACTION_STOP: {
			Log.i(TAG, "stopping scan " + msgRequestScan.getScanId());
			Log.i(TAG, "ACTION_STOP mCurrentEnginScheduler " + mCurrentEnginScheduler);
			if (mCurrentEnginScheduler != null) {
				// stop the engine scheduler scan
				mCurrentEnginScheduler.stopScan(msgRequestScan.getScanId());				
			}			
			break;
		}		
		default:
			break;
		}		
	}
	
	
	/**
	 * The state is stored through AntitheftManager. Alarms then follow onConnectivityChanged as
	 * the link changes.
	 */
	private void handleAnchorMessage(IWearMessage message) {		
		com.syvetra.pandaavapi.utils.Log.d(TAG, "anchorHandheldToWearable: Anchor wearable to handheld");
		MessageRequestAnchor pMsgAnchorHandheld = (MessageRequestAnchor)message;		
		AntitheftManager.setAnchorEnabled(pMsgAnchorHandheld.getAnchorState());
		Analytics.sendEvent("Wear", "Anchor_from_wear", pMsgAnchorHandheld.getAnchorState()?"ON":"OFF");
	}
	
	/**
	 * The analytics event is recorded whether the location is sent now or parked until
	 * onNodesConnected.
	 */
	private void handleLocateMessage(IWearMessage message) {		
		com.syvetra.pandaavapi.utils.Log.d(TAG, "locateDevice: Locate the device and send position to wearable");
		if (commService == null) { 
			pendingAction = WearConstants.WearAction.REQUEST_LOCATE_DEVICE;
			connectCommService();
		} else {
			sendLocation();
		}
		Analytics.sendEvent("Wear", "Location_get", "");
	}
	
	private void handlePhotoMessage(IWearMessage message) {
		Log.i(TAG, "Wear.Take photo");						
		MessageRequestPhoto msgRequestPhoto = (MessageRequestPhoto)message;
		MessageRequestPhoto.PhotoAction action = msgRequestPhoto.getPhotoAction();
		switch (action) {
			case ACTION_TAKE_PHOTO: {
				// Both dimensions must be non-zero to replace the stored size. Example: height 0
				// with width 200 keeps the previous size.
				if (msgRequestPhoto.getHeight() != 0 && msgRequestPhoto.getWidth() != 0) {
					photoHeight = msgRequestPhoto.getHeight();
					photoWidth = msgRequestPhoto.getWidth();
					Log.i(TAG, "photo dimensions w " + photoWidth + " h " + photoHeight);
				}
				// This only launches the camera task. The photo is not sent from this method.
				Bundle args = new Bundle();
				args.putString("actionType", "photo");				
				PhotoAlertManager.getInstance().launchCameraTask(args, PhotoAlertManager.AlertKind.Wear);
				Analytics.sendEvent("Wear", "Photo_take", "");
				break;
			}
			case ACTION_SAVE_TO_GALLERY: {
				WearPhotoUtils.exportLastPhoto();
				Analytics.sendEvent("Wear", "Photo_save_gallery", "");
				break;
			}
			case ACTION_SHOW_IN_PHONE: {
				WearPhotoUtils.shareLastPhoto();
				Analytics.sendEvent("Wear", "Photo_show", "");			
				break;
			}
			case ACTION_DELETE_PHOTO:
				WearPhotoUtils.deleteLastPhoto();
				Analytics.sendEvent("Wear", "Photo_delete", "");			
				break;		
			default:
				break;
		}		
	}
	
	/**
	 * The file is written on a new thread each time, so the thread that delivered the message is
	 * not blocked by file I/O.
	 */
	private void handleSupportResponse(IWearMessage message) {
		if (message != null) {
			MessageResponseSupport messageResponse = (MessageResponseSupport)message;
			new Thread(new SupportFileWriter(messageResponse, logSemaphore)).start();
		}
	}
	
	/**
	 * Replaces the wear contact-info file with the bytes from the response. The permit is released
	 * only after a successful write; null bytes or an exception leave getWearSupportInfo waiting
	 * until its timeout.
	 */
	private class SupportFileWriter implements Runnable {		
		Semaphore semaphore;
		MessageResponseSupport supportResponse;
		public SupportFileWriter(MessageResponseSupport pSupportResponse, Semaphore pSemaphore) {
			semaphore = pSemaphore;
			supportResponse = pSupportResponse;
		}

		@Override
		public void run() {
			try {
				byte[] file =  supportResponse.getSupportInfo();
				if (file != null) {
					File logFile = SupportUtils.getWearContactInfoFile();
					if (logFile.exists()) {
						logFile.delete();
					}
					FileUtils.writeByteArrayToFile(logFile, file);
					if (semaphore != null) {
						semaphore.release();
					}
				}				
			} catch (Exception ex) {
				com.syvetra.pandaavapi.utils.Log.exception(ex);
			}			
		}		
	}
	
	/**
	 * Each loop pass takes about 600 ms: a 100 ms pause, a vibration, the torch on for 250 ms and
	 * off for 250 ms. The loop ends within one pass after alarmActive turns false, and any
	 * exception ends it early.
	 */
	private void startAlarmFlashing() {
		new Thread() {
			@Override 
			public void run() {
				try {					
					while(alarmActive) {
						sleep(100);						
						WearNotificationUtils.vibrate();
						CameraTorch.setTorch(true);						
						sleep(250);
						CameraTorch.setTorch(false);						
						sleep(250);
					}
				} catch (Exception ex) {com.syvetra.pandaavapi.utils.Log.exception(ex);}				
			}						
		}.start();	
	}
			
	/**
	 * Pairs each wearable feature with its white-mark id and with whether antitheft must be
	 * active. TAKE_PHOTO and ANALYSIS do not require antitheft.
	 */
	public enum WearFeature {
		LOCK(IdsWhiteMark.HAS_WEAR_LOCK, true),
		TAKE_PHOTO(IdsWhiteMark.HAS_WEAR_TAKE_PHOTO, false),
		ALARM(IdsWhiteMark.HAS_WEAR_ALARM, true),
		ANCHOR(IdsWhiteMark.HAS_WEAR_ANCHOR, true),
		ANALYSIS(IdsWhiteMark.HAS_WEAR_SCAN, false),
		LOCATE(IdsWhiteMark.HAS_WEAR_LOCATE, true),
		;
		private String idWhiteMark;
		private boolean needsAntitheft;
		private WearFeature (String pWhiteMark, boolean pNeedsAntitheft) {
			idWhiteMark = pWhiteMark;
			needsAntitheft = pNeedsAntitheft;
		}
		public boolean isWhiteMarkAvailable () {
			return WhiteMarkHelper.getInstance().isAvailable(idWhiteMark);
		}
		public boolean needsAntitheft () {
			return needsAntitheft;
		}
	}
		
	/**
	 * Both checks always run, so antitheft state is read even when the white mark is missing.
	 * Example: LOCK with its white mark available but antitheft inactive returns false; TAKE_PHOTO
	 * with its white mark returns true whatever the antitheft state.
	 */
	private boolean isFeatureAllowed(WearFeature feature)
	{
		boolean b_IsUseAllowed = true;
		//check if the feature is available
		if (!feature.isWhiteMarkAvailable()) {
			b_IsUseAllowed = false;
		}
		//check if Antitheft is needed and if it is active
		if(feature.needsAntitheft())
		{			
			if (!AntitheftManager.getInstance().isActive()) {
				b_IsUseAllowed = false;
			}
		}			
		com.syvetra.pandaavapi.utils.Log.i(TAG, "isUseAllowed " + feature.name() +  " " + b_IsUseAllowed);		
		return b_IsUseAllowed;		
	}
	
	
	/**
	 * Diagnosis section
	 */
	
	private void handleDiagnosisMessage(IWearMessage message) {		
		com.syvetra.pandaavapi.utils.Log.d(TAG, "runDiagnosis: Gathering info to send status to wearable");
		// Parked the same way as locate requests; sendDiagnosis runs from onNodesConnected once
		// connected.
		if (commService == null) {
			pendingAction = WearConstants.WearAction.REQUEST_DIAGNOSIS;
			connectCommService();
		} else {
			sendDiagnosis();
		}		
	}
	
	/**
	 * Builds a status snapshot: the pending threat count from preferences (0 when unset),
	 * antitheft and anchor state, the alarmActive flag and the feature list. Any exception while
	 * building or sending is logged and nothing is sent.
	 */
	private void sendDiagnosis() {
		com.syvetra.pandaavapi.utils.Log.d(TAG, "sendDiagnosisToWearableAsync: Gathering info to send status to wearable");
		if (commService == null) {
			com.syvetra.pandaavapi.utils.Log.e(TAG, "sendDiagnosisToWearableAsync: WearCommSrv is null!!. Do nothing.");
		} else {
			MessageResponseDiagnosis pMsgDiagnosisPhone = new MessageResponseDiagnosis();
			SettingsManager prefs = new SettingsManager(App.getAppContext());
			try {
				pMsgDiagnosisPhone.setPendingThreatsCount(prefs.getConfigInt(PreferenceKeys.diagnosisNumberThreats, 0));
				pMsgDiagnosisPhone.setAntitheftEnabled(AntitheftManager.getInstance().isActive());
				pMsgDiagnosisPhone.setAnchoringEnabled(AntitheftManager.isAnchorEnabled());
				pMsgDiagnosisPhone.setAlarmEnabled(alarmActive);
				// add the wear feature dependencies
				pMsgDiagnosisPhone.setFeaturesInfo(buildFeatureList());							
				com.syvetra.pandaavapi.utils.Log.d(TAG, "sendDiagnosisToWearableAsync: message:\n" + pMsgDiagnosisPhone.toSummaryString());
				commService.sendMessage(pMsgDiagnosisPhone, "diagnosis", this);
			} catch (Exception ex) {
				com.syvetra.pandaavapi.utils.Log.exception(ex);
			}
		}
	}				
	
	/**
	 * Checks if the android wear app is installed
	 * @return
	 */
	public boolean isWearAppInstalled() {	
		// Checks for the wearable companion package. Every positive check also sends a detected
		// hit. Any exception from the package lookup is treated as not installed.
		boolean isWearInstalled;
		try {
			if (PackageUtils.getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA) != null) {
				isWearInstalled = true;
				com.syvetra.pandaavapi.utils.Log.i(TAG, "The Android Wear App is installed");
				WearNotificationUtils.sendUniqueWearDetectedHit();
			}else {
				com.syvetra.pandaavapi.utils.Log.i(TAG, "The Android Wear App is NOT installed");
				isWearInstalled = false;
			}
		}
		catch (Exception e)	{
			com.syvetra.pandaavapi.utils.Log.exception(e);
			isWearInstalled = false;
		}
		
		com.syvetra.pandaavapi.utils.Log.i(TAG, "isWearableDeviceAvailable " + isWearInstalled);
		return isWearInstalled;
	}
	
	public void setAlarmStatus(boolean alarmStatus) {
		com.syvetra.pandaavapi.utils.Log.d(TAG, "setAlarmStatus: new alarm status: " + alarmStatus);
		alarmActive = alarmStatus;
	}
	
	public boolean isWearEnabledInSettings() {        	
    	// Defaults to true when the preference has never been set.
    	SettingsManager settings = new SettingsManager(App.getAppContext());
    	return settings.getConfigBoolean(PreferenceKeys.wearAtAllowCommands,true);
    }
	
	public String getDeviceName() {
		// Returns an empty string, never null, when no connected connector exists. It asks the
		// connector singleton directly, so it works even before connectCommService has run.
		String deviceName = "";
		WearConnector wearCommManager = PandaAVWearCommSrv.getInstance();      
		if(wearCommManager != null && wearCommManager.isConnected()) {
			deviceName = wearCommManager.getPeerName();
		} else {
			com.syvetra.pandaavapi.utils.Log.w(TAG, "getDeviceName: Can't get an instance of WearAVCommSrv");
		}		
		Log.i(TAG, "wear device name " + deviceName);
		return deviceName;
	}
	
	public boolean isConnected() {
		// Checks the connector singleton rather than commService, so true does not mean
		// commService has been assigned.
		boolean isConnected = false;
		WearConnector wearCommManager = PandaAVWearCommSrv.getInstance();   
		if (wearCommManager != null && wearCommManager.isConnected()) {
			isConnected = true;
		}
		Log.i(TAG, "isConnected " + isConnected);
		return isConnected;
	}
		
	public File  getWearSupportInfo() {
		Log.i(TAG, "getWearSupportInfoSync");
		// Blocks the calling thread for up to 300000 ms, five minutes, while waiting for the
		// wearable's log. Returns the written file only if SupportFileWriter released a permit in
		// time; otherwise it returns null. If commService is null, the request is dropped and the
		// full timeout passes.
		if (isWearSupported() && isConnected()) {
			Log.i(TAG, "getWearSupportInfoSync available permits " + logSemaphore.availablePermits());
			logSemaphore.drainPermits();
			Log.i(TAG, "getWearSupportInfoSync drained available permits " + logSemaphore.availablePermits());
			MessageRequestSupport messageRequestSupport = new MessageRequestSupport();
			messageRequestSupport.setSupportEvent(MessageRequestSupport.SupportEvent.EVENT_LOG_TRANSFER);
			sendGenericMessage(messageRequestSupport, "log_request");
			boolean timeout = false;
			boolean finished = false;
			while (!timeout && !finished) {
				try {
					if (logSemaphore.tryAcquire(300000, TimeUnit.MILLISECONDS)) {
						Log.i(TAG, "Log transfer wait finished ok");
						finished = true;
					} else {
						Log.i(TAG, "Log transfer wait timed out");
						timeout = true;
					}
				} catch (InterruptedException ex) {
					com.syvetra.pandaavapi.utils.Log.exception(ex);
				}
			}
			if (finished) {
				return SupportUtils.getWearContactInfoFile();
			}
		} else {
			Log.i(TAG, "getWearSupportInfoSync: no wear or not connected");	
		}
		return null;
	}
	
	/**
	 * Returns six entries in a fixed order: SCAN, ALARM, ANCHOR, TAKE_PHOTO, LOCATE, LOCK. The
	 * antitheft dependency of each is read from preferences with a default of false, separately
	 * from WearFeature.needsAntitheft. Availability, visibility and purchasability come from the
	 * matching white mark.
	 */
	private ArrayList<WearFeatureInfo> buildFeatureList() {
		ArrayList<WearFeatureInfo> wearFeatureList = new ArrayList<>();
		SettingsManager prefs = new SettingsManager(App.getAppContext());
		WhiteMarkHelper wmh = WhiteMarkHelper.getInstance();				
		// the scan
		WearFeatureInfo wearScanFeature = new WearFeatureInfo();
		wearScanFeature.setFeatureId(WearFeatureInfo.eWearFeatureId.SCAN);
		wearScanFeature.setAtDependant(prefs.getConfigBoolean(PreferenceKeys.wearFeatureScanAntiTheftDependency, false));
		wearScanFeature.setAvailable(wmh.isAvailable(IdsWhiteMark.HAS_WEAR_SCAN));
        wearScanFeature.setVisible(wmh.isVisible(IdsWhiteMark.HAS_WEAR_SCAN));
        wearScanFeature.setPurchasable(wmh.isPurchasable(IdsWhiteMark.HAS_WEAR_SCAN));
		wearFeatureList.add(wearScanFeature);
		// The alarm
		WearFeatureInfo wearAlarmFeature = new WearFeatureInfo();
		wearAlarmFeature.setFeatureId(WearFeatureInfo.eWearFeatureId.ALARM);
		wearAlarmFeature.setAtDependant(prefs.getConfigBoolean(PreferenceKeys.wearFeatureAlarmAntiTheftDependency, false));
		wearAlarmFeature.setAvailable(wmh.isAvailable(IdsWhiteMark.HAS_WEAR_ALARM));
        wearAlarmFeature.setVisible(wmh.isVisible(IdsWhiteMark.HAS_WEAR_ALARM));
        wearAlarmFeature.setPurchasable(wmh.isPurchasable(IdsWhiteMark.HAS_WEAR_ALARM));
		wearFeatureList.add(wearAlarmFeature);
		// The anchor
		WearFeatureInfo wearAnchorFeature = new WearFeatureInfo();
		wearAnchorFeature.setFeatureId(WearFeatureInfo.eWearFeatureId.ANCHOR);
		wearAnchorFeature.setAtDependant(prefs.getConfigBoolean(PreferenceKeys.wearFeatureAnchorAntiTheftDependency, false));
		wearAnchorFeature.setAvailable(wmh.isAvailable(IdsWhiteMark.HAS_WEAR_ANCHOR));
        wearAnchorFeature.setVisible(wmh.isVisible(IdsWhiteMark.HAS_WEAR_ANCHOR));
        wearAnchorFeature.setPurchasable(wmh.isPurchasable(IdsWhiteMark.HAS_WEAR_ANCHOR));
		wearFeatureList.add(wearAnchorFeature);
		// On demand photo
		WearFeatureInfo wearOnDemandPhotoFeature = new WearFeatureInfo();
		wearOnDemandPhotoFeature.setFeatureId(WearFeatureInfo.eWearFeatureId.TAKE_PHOTO);
		wearOnDemandPhotoFeature.setAtDependant(prefs.getConfigBoolean(PreferenceKeys.wearFeatureOnDemandPhotoAntiTheftDependency, false));
		wearOnDemandPhotoFeature.setAvailable(wmh.isAvailable(IdsWhiteMark.HAS_WEAR_TAKE_PHOTO));
        wearOnDemandPhotoFeature.setVisible(wmh.isVisible(IdsWhiteMark.HAS_WEAR_TAKE_PHOTO));
        wearOnDemandPhotoFeature.setPurchasable(wmh.isPurchasable(IdsWhiteMark.HAS_WEAR_TAKE_PHOTO));
		wearFeatureList.add(wearOnDemandPhotoFeature);
		// the locate feature
		WearFeatureInfo wearLocateFeature = new WearFeatureInfo();
		wearLocateFeature.setFeatureId(WearFeatureInfo.eWearFeatureId.LOCATE);
		wearLocateFeature.setAtDependant(prefs.getConfigBoolean(PreferenceKeys.wearFeatureLocateAntiTheftDependency, false));
		wearLocateFeature.setAvailable(wmh.isAvailable(IdsWhiteMark.HAS_WEAR_LOCATE));
        wearLocateFeature.setVisible(wmh.isVisible(IdsWhiteMark.HAS_WEAR_LOCATE));
        wearLocateFeature.setPurchasable(wmh.isPurchasable(IdsWhiteMark.HAS_WEAR_LOCATE));
		wearFeatureList.add(wearLocateFeature);
		// the lock feature
		WearFeatureInfo wearLockFeature = new WearFeatureInfo();
		wearLockFeature.setFeatureId(WearFeatureInfo.eWearFeatureId.LOCK);
		wearLockFeature.setAtDependant(prefs.getConfigBoolean(PreferenceKeys.wearFeatureLockAntiTheftDependency, false));
		wearLockFeature.setAvailable(wmh.isAvailable(IdsWhiteMark.HAS_WEAR_LOCK));
        wearLockFeature.setVisible(wmh.isVisible(IdsWhiteMark.HAS_WEAR_LOCK));
        wearLockFeature.setPurchasable(wmh.isPurchasable(IdsWhiteMark.HAS_WEAR_LOCK));
		wearFeatureList.add(wearLockFeature);
		return wearFeatureList;
	}
	
	
}
