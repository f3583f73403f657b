/*
 * Keeps the app's license state in settings and talks to the license server to activate and to
 * recheck expiry. Getters and setters read and write the code, client id, dates, status and
 * version through a fresh SettingsManager on each call. Activation sends request XML by POST to a
 * begin URL and then fetches the result by GET from an end URL, using one UUID for both. The
 * result is parsed and saved, which recomputes the LicenseStatus. Expiration control runs at most
 * once per day-length interval unless forced; it does a credentialed GET and saves the reply, or
 * falls back to the device clock on failure. Both flows can run inline or on an AsyncTask, and
 * everything goes through the lazily created singleton returned by getInstance.
 */
package com.syvetra.license;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.syvetra.inappg.OfferManager;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.EventTrackingHelper;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.myaccount.MyAccountWs;
import com.syvetra.pandaav.PeriodicCheckManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.InternetUtils;
import com.syvetra.utils.ProductInfoUtils;
import com.syvetra.utils.TimeConstants;
import com.syvetra.wear.WearHelper;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Singleton that registers itself as a settings listener for four license keys when first created,
 * so getInstance must be used instead of constructing it.
 */
public class LicenseUtils implements SettingsManager.OnItemChange {
	private static String TAG = "LicenseUtils";
	/**
	 * Re-entry guard for runExpirationControl, shared by all callers because it is static. It is
	 * set before a check starts and cleared after it; in async mode it is cleared as soon as the
	 * task has been started.
	 */
	private static boolean expirationRunning = false;
	public static int magicCode = 3985342;
	private static final String expiredControlAction = "com.syvetra.license.LICENSE_CHECK_EXPIRED_CONTROL";
	private static LicenseUtils instance = null;
	/**
	 * Persisted by ordinal under licenseStatus and read back through values(), so the order of
	 * these constants must not change or stored states will map to the wrong value.
	 */
	public enum LicenseStatus {NO_ACTIVATED,VALID,EXPIRED};
	/**
	 * Persisted by ordinal under licenseVersionType and sent to the server as an ordinal string,
	 * for example VERSION_WEB as "2" and VERSION_PROMOTIONAL as "8", so reordering breaks both
	 * stored data and requests.
	 */
	@SuppressLint("UseSparseArrays")
	public enum LicenseVersion {VERSION_NORMAL,VERSION_SHAREWARE ,VERSION_WEB ,VERSION_OEM ,
								DV_VERSION_BETA ,VERSION_BETA_NO_SERVICES , VERSION_SUBSCRIPTION,
								VERSION_TRIAL, VERSION_PROMOTIONAL, VERSION_UNKNOW};
	/**
	 * VALUE_NOT_DONE means the daily check was neither due nor forced; ERROR_GENERIC comes only
	 * from a failed synchronous check.
	 */
	public static enum ExpirationResult {VALUE_OK, VALUE_NOT_DONE, ERROR_GENERIC};
	/**
	 * Result of getAutoActivationSource, telling where an automatic activation code would come
	 * from.
	 */
	public static enum ActivationSource {NONE, PREINSTALLED, EMBEDDED, FREE};
	
    private LicenseUtils() {	
    }
    
    /**
     * Synchronized lazy creation, so init and its listener registration run once per process even
     * when called from several threads.
     */
    public static synchronized LicenseUtils getInstance() {
    	if (instance == null) {
    		instance = new LicenseUtils();
    		instance.init();
    	}
    	return instance;
    }
    
    public void init() {
    	registerListeners();
    }
    

    
    
	/**
	 * Uses the application context so the registration does not hold a caller's activity context.
	 */
	private void registerListeners() {
		SettingsManager sm  = new SettingsManager(App.getAppContext());
		sm.addListener(PreferenceKeys.licenseActivationCode, this);
		sm.addListener(PreferenceKeys.licenseClientId, this);
		sm.addListener(PreferenceKeys.licenseFinalDate, this);
		sm.addListener(PreferenceKeys.licenseStatus, this);
	}
	
	public String getLicenseCode(Context context) {
		SettingsManager sm = new SettingsManager(context);
		return sm.getConfigString(PreferenceKeys.licenseActivationCode, "");
	}
	
	public String getClientId(Context context) {
		SettingsManager sm = new SettingsManager(context);
		return sm.getConfigString(PreferenceKeys.licenseClientId, "");
	}

	
	
	/**
	 * Rejects null, empty and the sentinel "99999", which saveActivationData stores for
	 * promotional licenses. For example, "12345" gives true, while "" and "99999" give false.
	 */
	public boolean isClientIdValid(String clientId) {

		boolean res = (clientId != null && clientId.length() > 0) && (clientId.compareTo("99999") != 0);

		Log.i(TAG, "Client id valid " + res);

		return res;
	}


	/**
	 * Reads licenseDuration, the value that saveActivationData fills from the parsed getType(); it
	 * is not the licenseLastCheckDate timestamp used by the daily expiration check.
	 */
	public long getLastCheckTime(Context context) {
		SettingsManager sm = new SettingsManager(context);
		return sm.getConfigLong(PreferenceKeys.licenseDuration, 0);
	}
	
	/**
	 * Measures whole day-lengths between the stored final date and getInternetDate, plus one, in
	 * either direction. If the expiry is 2.5 day-lengths ahead, integer division gives 2 and the
	 * result is 3. If it passed 2.5 day-lengths ago, the result is also 3. A zero final date
	 * returns 0.
	 */
	public long getRemainDays(Context context) {
		long remainDays = 0;
		SettingsManager sm = new SettingsManager(context);
		long expirationTime = sm.getConfigLong(PreferenceKeys.licenseFinalDate, 0);
		if (expirationTime!=0) {
			// getInternetDate is called again in each branch, and each call can write the device
			// time to settings when no server time is stored or the license is not activated.
			if (expirationTime>getInternetDate(context))
				remainDays = ((expirationTime) - getInternetDate(context)) / TimeConstants.ONE_DAY_SECONDS + 1;
			else
				remainDays = (getInternetDate(context) - (expirationTime)) / TimeConstants.ONE_DAY_SECONDS + 1;
		}
		Log.d(TAG, "getRemainDays -> Remain days:" + remainDays);
		return remainDays;
	}

	/**
	 * Indexes LicenseStatus.values() with the stored int, so a stored value outside 0..2 would
	 * throw; when the key is missing, the default makes the result NO_ACTIVATED.
	 */
	public LicenseStatus getActivationState(Context context) {
		SettingsManager sm  = new SettingsManager(context);
		return LicenseStatus.values()[sm.getConfigInt(PreferenceKeys.licenseStatus, LicenseStatus.NO_ACTIVATED.ordinal())];
	}
	

	
	public String getEmail(Context context) {
		SettingsManager sm = new SettingsManager(context);
		return sm.getConfigString(PreferenceKeys.licenseEmail, "");		
	}
    
    public void setEmail(String email) {
		SettingsManager sm  = new SettingsManager(App.getAppContext());
		sm.setConfigString(PreferenceKeys.licenseEmail, email);
    }	    
	
	/**
	 * Scales the stored final date by 1000 before formatting, which converts stored seconds into
	 * the milliseconds the formatter is given.
	 */
	public String getExpirationDateText(Context context) {
		SettingsManager sm = new SettingsManager(context);
		long date = sm.getConfigLong(PreferenceKeys.licenseFinalDate, 0)*1000L;
		return CommonUtils.formatDateWithPattern(date,"dd/MM/yyyy");
	}
	
	/**
	 * Unlike getExpirationDateText, the stored value is passed unscaled to the ISO formatter.
	 */
	public String getExpirationDateString(Context context) {
		SettingsManager sm = new SettingsManager(context);
		long date = sm.getConfigLong(PreferenceKeys.licenseFinalDate, 0);
		return CommonUtils.formatIsoDateTimeUtc(date);
	}
	
	public long getExpirationDate(Context context) {
		SettingsManager sm = new SettingsManager(context);
		long date = sm.getConfigLong(PreferenceKeys.licenseFinalDate, 0);
		return date;
	}
	
	/**
	 * Prefers the server time saved by the last activation or expiration reply. If none is stored,
	 * or the license is not activated, it takes the device clock and persists it, so later reads
	 * return that same value.
	 */
	public long getInternetDate(Context context) {
		SettingsManager sm = new SettingsManager(context);
		long serverDate = sm.getConfigLong(PreferenceKeys.licenseInternalDateTime, 0);
		if (serverDate == 0 || !isActivated(context)) {
			Log.d(TAG,"getInternetDate -> Date is incorrect o empty. InternetTime:" + serverDate + " isActivated:" + isActivated(context));
			serverDate = CommonUtils.getCurrentTimeSeconds();
			Log.d(TAG,"getInternetDate -> CurrentTime: " + serverDate);
			sm.setConfigLong(PreferenceKeys.licenseInternalDateTime, serverDate);
		}
		return serverDate;
	}	

	/**
	 * Choice order: nothing without the auto-activation white-mark flag; otherwise the
	 * preinstalled code when preinstalled mode is on; otherwise the stored embedded code; and if
	 * that is empty, the free code when the free option is on. Any branch may still yield "".
	 */
	public String getAutoActivationCode(Context context) {
		WhiteMarkHelper wm = WhiteMarkHelper.getInstance();
		String result = "";
		if (wm.getBooleanValue(IdsWhiteMark.HAS_AUTOACTIVATION)) {
			if (PreinstalledInfoUtils.isPreinstalledModeActive()) {
				//Auto activation with preinstalled code
				Log.i(TAG, "getAutoActivationCode: activating with preinstalled code");
				result = PreinstalledInfoUtils.getLicenseCode();
			} else {
				//Auto activation with embedded code
				Log.i(TAG, "getAutoActivationCode: activating with embedded code");
				String code = getInstance().getEmbeddedCode(context);
				if (code.isEmpty()) {
					//Free activation code
					if (wm.getBooleanValue(IdsWhiteMark.HAS_FREE_OPTION)) {
						Log.i(TAG, "getAutoActivationCode: use free activation code");
						code=getInstance().getFreeActivationCode(context);
					}
				}
				result = code;
			}
		}
		return result;
	}

	/**
	 * Follows the same branches as getAutoActivationCode but reports the source. EMBEDDED is
	 * returned even when the embedded code is empty and the free option is off.
	 */
	public ActivationSource getAutoActivationSource(Context context) {
		ActivationSource result = ActivationSource.NONE;
		WhiteMarkHelper wm = WhiteMarkHelper.getInstance();
		if (wm.getBooleanValue(IdsWhiteMark.HAS_AUTOACTIVATION)) {
			if (PreinstalledInfoUtils.isPreinstalledModeActive()) {
				//Auto activation with preinstalled code
				result = ActivationSource.PREINSTALLED;
			} else {
				//Auto activation with embedded code
				result = ActivationSource.EMBEDDED;
				String code = getInstance().getEmbeddedCode(context);
				if (code.isEmpty()) {
					//Free activation code
					if (wm.getBooleanValue(IdsWhiteMark.HAS_FREE_OPTION)) {
						result = ActivationSource.FREE;
					}
				}
			}
		}
		return result;
	}

	/**
	 * True only for a license that is not activated and whose auto source is PREINSTALLED or
	 * EMBEDDED; FREE and NONE never prompt.
	 */
	public boolean shouldPromptActivation(Context context) {
		return !getInstance().isActivated(context) && getAutoActivationSource(context)!=ActivationSource.FREE
				&& getAutoActivationSource(context)!=ActivationSource.NONE ;


	}

	public String getEmbeddedCode(Context context) {
		SettingsManager sm = new SettingsManager(context);
		return sm.getConfigString(PreferenceKeys.licenseMultipleActivationCode, "");
	}

	public String getFreeActivationCode(Context context) {
		SettingsManager sm = new SettingsManager(context);
		return sm.getConfigString(PreferenceKeys.freeActivationCode, "");
	}

	/**
	 * Defaults to 7 when no grace period has been stored.
	 */
	public long getExpirationWarningDays(Context context) {
		SettingsManager sm = new SettingsManager(context);
		return sm.getConfigLong(PreferenceKeys.licenseGracePeriodDays, 7);
	}

	public String getLicenseKey(Context context) {
		SettingsManager sm = new SettingsManager(context);
		return sm.getConfigString(PreferenceKeys.licenseIdMyAccount, "");
	}
	
	public String getPassword(Context context) {
		SettingsManager sm = new SettingsManager(context);
		return sm.getConfigString(PreferenceKeys.licensePass, "");
	}
	
	/**
	 * Defaults to 15 when nothing is stored under licensePreExpiredDays.
	 */
	public long getCheckInterval(Context context) {
		SettingsManager sm = new SettingsManager(context);
		return sm.getConfigLong(PreferenceKeys.licensePreExpiredDays, 15);
	}
	
	/**
	 * Defaults to 15 when nothing is stored under licensePostExpiredDays.
	 */
	public long getRetryInterval(Context context) {
		SettingsManager sm = new SettingsManager(context);
		return sm.getConfigLong(PreferenceKeys.licensePostExpiredDays, 15);
	}	
	
	public String getUserName(Context context) {
		SettingsManager sm = new SettingsManager(context);
		return sm.getConfigString(PreferenceKeys.licenseUser, "");
	}	
	
	public LicenseVersion getLicenseVersion(Context context) {
		SettingsManager sm = new SettingsManager(context);
		return LicenseVersion.values()[sm.getConfigInt(PreferenceKeys.licenseVersionType,LicenseVersion.VERSION_NORMAL.ordinal())];
	}	
	
	/**
	 * EXPIRED counts as activated; only NO_ACTIVATED gives false.
	 */
	public boolean isActivated(Context context) {
		return (getActivationState(context)==LicenseStatus.NO_ACTIVATED) ? false: true;
	}
	
	/**
	 * Checks the same licenseIdMyAccount key that getLicenseKey reads, and that saveActivationData
	 * writes from the token.
	 */
	public boolean hasLicenseKey(Context context) {
		SettingsManager sm = new SettingsManager(context);
		return (sm.getConfigString(PreferenceKeys.licenseIdMyAccount, "").length() > 0) ? true : false;
	}
	
	/**
	 * The previous value is read before writing so that marketing properties change only on a real
	 * transition. The registration-completed event fires only when the flag goes from false to
	 * true.
	 */
	public void setRegisteredUser(boolean registered) {
		SettingsManager sm = new SettingsManager(App.getAppContext());
		boolean previousRegisteredValue = sm.getConfigBoolean(PreferenceKeys.licenseMyAccountValidate, false);

		sm.setConfigBool(PreferenceKeys.licenseMyAccountValidate, registered);

		if (MarketingAnalyticsManager.getInstance().isEnabled() && previousRegisteredValue!=registered) {
			MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker
					.UserProperty.PROPERTY_REGISTERED_USER.getLabel(), registered);
			if (registered) {
				Bundle w = new Bundle();
				w.putString(AnalyticsTracker.UserProperty.PROPERTY_REGISTRATION_METHOD.getLabel(), "Email");
				MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker
						.AnalyticsEvent.EVENT_REGISTRATION_COMPLETED, w);
			}
		}

	}

	public boolean isPromotionalVersion(Context context) {
		return (getLicenseVersion(context) == LicenseVersion.VERSION_PROMOTIONAL) ? true: false;
	}

	/**
	 * The context argument is ignored; the answer comes only from the white-mark flag.
	 */
	public boolean hasMyAccount(Context context) {
		WhiteMarkHelper wm = WhiteMarkHelper.getInstance();
		return wm.getBooleanValue(IdsWhiteMark.HAS_MYACCOUNT) ? true : false;
	}
	
	public boolean isExpired(Context context) {
		return getActivationState(context) == LicenseStatus.EXPIRED ? true : false;
	}	
	

	public boolean isRegisteredUser(Context context) {
		SettingsManager sm = new SettingsManager(context);
		return sm.getConfigBoolean(PreferenceKeys.licenseMyAccountValidate, false);		
	}
	
	/**
	 * Fills a ProductInfo with the setters named as they stand: the entered code goes to owner
	 * name, the stored product id to region, the Android id to owner email, and the country code
	 * to install path. The version ordinal string goes to server URL and the product secret to
	 * token. The result comes from doActivation, so it is null in async mode.
	 */
	public StatusRecord doSimpleActivation(Context context, String code, boolean promotional, boolean async) {
		ProductInfo request = new ProductInfo();
		request.setOwnerName(code);
		request.setRegion(ProductInfoUtils.getStoredProductId(context));
		
		request.setOwnerEmail(CommonUtils.getAndroidId(context));
		
		request.setInstallPath(CommonUtils.getCountryCode(context));
		request.setEnabled(true);
		request.setLanguage("0");
		request.setTrial(false);
		request.setCustomerId("1");
		
		String clientId = getClientId(context);
		// Same test as isClientIdValid without the null check or log, so empty or "99999" client
		// ids are left out of the request.
		if (clientId.length() > 0 && clientId.compareTo("99999") != 0) { 
			request.setReference(clientId);
		}
		
		if (promotional) {  
			request.setServerUrl(Integer.toString(LicenseVersion.VERSION_PROMOTIONAL.ordinal()));
		} else {
			request.setServerUrl(Integer.toString(LicenseVersion.VERSION_WEB.ordinal()));
		}
		
		request.setToken(ProductInfoUtils.getStoredProductSecret(context));
		
		WhiteMarkHelper wm = WhiteMarkHelper.getInstance();
		
		// License extension applies only when the flag is on, a license is already active and the
		// new code differs from the stored one. In that case the old code and copies of four
		// request fields are attached as an ActivationInfo, and the request is marked monitored.
		if (wm.getBooleanValue(IdsWhiteMark.HAS_EXPAND_LICENSE)) {
			if (LicenseUtils.getInstance().isActivated(context) && 
					code.compareTo(LicenseUtils.getInstance().getLicenseCode(context)) != 0) {
				
				Log.d(TAG,"doSimpleActivation -> Enabled extend license");
				ActivationInfo pi = new ActivationInfo();
				pi.setPhone(LicenseUtils.getInstance().getLicenseCode(context));
				pi.setCountry(request.getOwnerEmail());
				pi.setCompany(request.getRegion());
				pi.setEmail(request.getToken());
				pi.setName(request.getServerUrl());
				
				request.setActivation(pi);
				
				request.setMonitored(true);
			
			}
		}
		
		return LicenseUtils.getInstance().doActivation(context, request, promotional, async);
	}
	
	/**
	 * Sync mode returns the record from internalDoActivation, or null if it throws. Async mode
	 * returns null at once; the task's result is then only logged, and no callback is attached
	 * here.
	 */
	private StatusRecord doActivation(Context context, ProductInfo request, boolean promotional, boolean async) {
		StatusRecord r = null;
		if (!async) {
			Log.d(TAG,"doActivation -> Do activation in sync mode");
			try {
				r =internalDoActivation(context, request, promotional);
			} catch (Exception e) {	
			}

		} else {
			Log.d(TAG,"doActivation -> Do activation in async mode");
			ActivationRequest ar = new ActivationRequest();
			ar.context = context;
			ar.request = request;
			ar.promotional = promotional;
			new ActivationTask().execute(ar);
		}
		return r;

	}
	
	/**
	 * Only the error action gets a composed sub-label. For example, action "Activation_Error_"
	 * with errorType 1 (Comms) and code "timeout" gives "Activation_Error_1_timeout". Analytics
	 * failures are logged and never propagate to the activation flow.
	 */
	private void trackActivationEvent(String action,String label,int errorType, String errorCode) {
		try {
			if (Analytics.isEnabled()) {
				String subLabel = action;
				if (action.equals("Activation_Error_")) {
					subLabel  = action + errorType + "_" + errorCode;
				}
				Analytics.sendEvent(Analytics.TrackerType.LICENSE_EVENTS_TRACKER, "License Info", subLabel, label);
			}
		} catch (Exception e) {
			Log.exception(e);
		}
	}
	
	/**
	 * Same labelling rule as trackActivationEvent, keyed on "Expiration_Error_", and it also
	 * swallows analytics failures.
	 */
	private void trackExpirationEvent(String action,String label,int errorType, String errorCode) {
		try {
			if (Analytics.isEnabled()) {
				String subLabel = action;
				if (action.equals("Expiration_Error_")) {
					subLabel  = action + errorType + "_" + errorCode;
				}
				Analytics.sendEvent(Analytics.TrackerType.LICENSE_EVENTS_TRACKER, "License Info", subLabel, label);
			}
		} catch (Exception e) {
			Log.exception(e);
		}
	}

	/**
	 * Ordinals of these values are sent in error labels, for example Comms 1, Exception 2, INDA 5
	 * and ResponseXML 7, so their order is part of the reported data.
	 */
	private enum ErrorType {
		Unknown, Comms, Exception, Reserved2, Reserved3, INDA, RequestXML, ResponseXML, Save, InvalidErrorCode
	}
	
	/**
	 * Runs the two-step server exchange and maps every outcome to a StatusRecord status.
	 * VALUE_CONNECTION means offline or an HTTP failure, VALUE_OK means data was saved, and
	 * VALUE_ACTIVATION_ERROR means the server returned an error code. VALUE_SERVER_ERROR means a
	 * reply that could not be parsed, and VALUE_ERROR_UNKNOWN means an exception. It blocks on
	 * network I/O, so it must be called off the main thread.
	 */
	private StatusRecord internalDoActivation(Context context, ProductInfo request, boolean promotional) {
		
		StatusRecord result = new StatusRecord(StatusRecord.Status.VALUE_ERROR_UNKNOWN);
		
		String xml = null;
		LicenseInfo pi = null;
		
		Log.d(TAG,"internalDoActivation -> ENTER");
		
		try {
			// Free auto-activations are detected by matching the request code against the free
			// code, so that the started and completed marketing events are not sent for them.
			boolean freeActivation = getAutoActivationSource(context) == ActivationSource.FREE &&
					getAutoActivationCode(context).equals(request.getOwnerName());

			//Track activation started
			if (!freeActivation && MarketingAnalyticsManager.getInstance().isEnabled()) {
				MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent
						.EVENT_ACTIVATION_STARTED, null);
			}
			//Check network connection
		if (false == InternetUtils.isNetworkConnected(context)) {
				Log.w(TAG, "internalDoActivation: Error, device not connected. Do nothing.");
				result.setStatus(StatusRecord.Status.VALUE_CONNECTION);

				return result;
			}

			//Send activation start event
			trackActivationEvent("Activation_Start", request.getOwnerName(), 0, null);

			//Convert to XML form
			xml = ActivationXml.toXml(request, context);
			
			//Do activation. First call
			String uid = CommonUtils.generateUuid();

			HttpClient httpClient =  CommonUtils.createHttpClient(true);
			// Expect-continue is disabled so the XML body is sent at once instead of waiting for
			// an interim server response; the connect timeout is 10000 ms.
			httpClient.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
			SettingsManager sm = new SettingsManager(context);
			// The begin URL comes from settings; with an empty setting the request URL is just the
			// "?ID=" query.
			HttpPost request0 = new HttpPost(sm.getConfigString(PreferenceKeys.urlActivationBegin, "") + "?ID=" + uid);
			StringEntity se = new StringEntity(xml, HTTP.UTF_8);
			se.setContentType("text/xml");		
			Log.d(TAG,"internalDoActivation -> Activation send");				
			request0.setEntity(se);
			
			Log.d(TAG,"internalDoActivation -> Execute post to client");		
		
			HttpResponse response = httpClient.execute(request0);
			if (response.getStatusLine() != null && response.getStatusLine().getStatusCode() == 200 )  {
				Log.d(TAG,"internalDoActivation -> Receive correct response");				
				//Do second step
				httpClient =  CommonUtils.createHttpClient(true);
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
				HttpGet request1 = new HttpGet(sm.getConfigString(PreferenceKeys.urlActivationEnd, "") + "?ID=" + uid);
				Log.d(TAG,"internalDoActivation -> Try second post to client");		
				HttpResponse response1 = httpClient.execute(request1);
				if (response1.getStatusLine() != null && response1.getStatusLine().getStatusCode() == 200)  {
					Log.d(TAG,"internalDoActivation -> Receive correctly second reponse");					
					//Transform to string
					String resultString = EntityUtils.toString(response1.getEntity());					
					Log.d(TAG,"internalDoActivation -> Activation reponse received");
					//Extract data
					String xmlRecords = extractXmlSection(resultString, "</ActivationReceivedData>","<ActivationReceivedData>");
					pi = ActivationXml.parseReceivedData(xmlRecords);
	
					// Success requires a parsed object with a non-empty version and a getEndTime()
					// of 0. A non-zero getEndTime() is handled below as the server's error code.
					if (pi != null && pi.getVersion().length()>0 && pi.getEndTime() == 0){
						Log.d(TAG,"internalDoActivation -> Save activation data to config");
				
						//******* Save to configuration
						String oldProductId = ProductInfoUtils.getStoredProductId(App.getAppContext());
						LicenseVersion oldLicenseVersion = LicenseUtils.getInstance().getLicenseVersion(App.getAppContext());
						String oldLicenseKey = LicenseUtils.getInstance().getLicenseKey(App.getAppContext());

						saveActivationData(pi, context);

						// A change of product id or license version triggers a wear reload and
						// clears cached offers; pending promos are cleared on every successful
						// activation.
						if (!oldProductId.equals(ProductInfoUtils.getStoredProductId(App.getAppContext())) ||
								oldLicenseVersion != LicenseUtils.getInstance().getLicenseVersion(App.getAppContext())) {

							WearHelper.getInstance().sendReloadRequest();
							//Clear offer
							OfferManager.getInstance().clearOffers();
						}
						//Remove pending promos
						PendingPromoManager.getInstance().clearPromo();

						if (MarketingAnalyticsManager.getInstance().isEnabled()) {
							//Set activation type
							MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty.PROPERTY_ACTIVATION_TYPE.getLabel(),
									ProductInfoUtils.getStoredProductId(App.getAppContext()));
							MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty.PROPERTY_LICENSE_VERSION_TYPE.getLabel(),
									LicenseUtils.getInstance().getLicenseVersion(App.getAppContext()).ordinal());
							MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty.PROPERTY_CUSTOM_ID.getLabel(),
									ProductInfoUtils.getCustomId());
							if (!freeActivation) {
								MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent
										.EVENT_ACTIVATION_COMPLETED, null);
							}
						}

						// getUsedDevices() is the same value saved as licenseVersionType, so this
						// branch covers every non-promotional activation. The shopLaunched flag is
						// removed after use so that "After_Shop" is reported once.
						if (pi.getUsedDevices() != LicenseVersion.VERSION_PROMOTIONAL.ordinal()) {	
							SettingsManager smLocal = new SettingsManager(App.getAppContext());
							if (smLocal.getConfigBoolean(PreferenceKeys.shopLaunched, false)) {
								Analytics.sendEvent("License" , "Pro_Activation" , "After_Shop" );
								smLocal.removeItem(PreferenceKeys.shopLaunched);
							} else {
								Analytics.sendEvent("License" , "Pro_Activation" , "Normal" );	
							}
							Analytics.sendEvent(Analytics.TrackerType.LICENSE_EVENTS_TRACKER,"License Info", "User Comercial Code Activation","");							
						}
						
						// Triggers a MyAccount refresh when the account feature is on and a key
						// exists, and either no email is stored or saving replaced the key.
						String regEmail = LicenseUtils.getInstance().getEmail(App.getAppContext());
						//If we have an account but we don't have the email, download it again
						if (hasMyAccount(App.getAppContext()) && hasLicenseKey(App.getAppContext()) && 
								(regEmail == null || regEmail.length()==0 || 
								!oldLicenseKey.equals(LicenseUtils.getInstance().getLicenseKey(App.getAppContext())))) {
							
							Log.d(TAG,"has my account but we don't have the email. Updating myAccount info");		
							MyAccountWs.doUpdateData(App.getAppContext(), true , false);	
							
						}

						EventTrackingHelper.sendActiveEvent();

						// The label pairs the entered code with the stored code after saving, for
						// example "PRE_A1_POST_B2" when the server returned a different code.
						trackActivationEvent("Activation_Ok", "PRE_" + request.getOwnerName() + "_POST_" + LicenseUtils.getInstance().getLicenseCode(App.getAppContext()), 0, null);
						result.setStatus(StatusRecord.Status.VALUE_OK);
						
					} else if(pi != null && pi.getVersion().length()>0){
						// Given the first test failed with a non-empty version, this is always
						// reached with a non-zero end time; its value is recorded as the timestamp
						// and reported as an INDA error.
						if (pi.getEndTime() != 0) {
							Log.d(TAG,"internalDoActivation -> Xml code is incorrect " + pi.getEndTime() + " . Save error data to config");
								
							result.setStatus(StatusRecord.Status.VALUE_ACTIVATION_ERROR);
							result.setTimestamp(pi.getEndTime());
							
							String error = "LicensePostActivationError_" + pi.getEndTime();
							Analytics.sendEvent(Analytics.TrackerType.BUG_TRACKING_TRACKER,"License_Activation_Error",error, xml);
							trackActivationEvent("Activation_Error_", request.getOwnerName(), ErrorType.INDA.ordinal(),String.valueOf(pi.getEndTime()));
						}
					} else {				
						Log.d(TAG,"internalDoActivation -> Xml code is incorrect. Save error data to config");
						result.setStatus(StatusRecord.Status.VALUE_SERVER_ERROR);
						if (pi != null) result.setTimestamp(pi.getEndTime());
						
						String error = "LicensePostActivationError_" + ((pi != null)?pi.getEndTime():"null");
						Analytics.sendEvent(Analytics.TrackerType.BUG_TRACKING_TRACKER,"License_Activation_Error",error, xml);
						trackActivationEvent("Activation_Error_", request.getOwnerName(), ErrorType.ResponseXML.ordinal(),String.valueOf((pi != null)?pi.getEndTime():"null"));	
					}
				} else {
					String error = "LicenseActivationError_" + ((response1.getStatusLine() != null)? response1.getStatusLine().getStatusCode() : "null");
					Analytics.sendEvent(Analytics.TrackerType.BUG_TRACKING_TRACKER,"License_Activation_Error",error, xml);
					int errorCode = (response1.getStatusLine() != null)? response1.getStatusLine().getStatusCode() : -1;
					trackActivationEvent("Activation_Error_", request.getOwnerName(), ErrorType.Comms.ordinal(),String.valueOf(errorCode));
				}
			} else {
				String error = "LicensePreActivationError_" + ((response.getStatusLine() != null)? response.getStatusLine().getStatusCode() : "null");
				Analytics.sendEvent(Analytics.TrackerType.BUG_TRACKING_TRACKER,"License_Activation_Error",error, xml);
				int errorCode = (response.getStatusLine() != null)? response.getStatusLine().getStatusCode() : -1;
				trackActivationEvent("Activation_Error_", request.getOwnerName(), ErrorType.Comms.ordinal(),String.valueOf(errorCode));

			}	
			
			// A null parse result here follows either a non-200 response, which becomes
			// VALUE_CONNECTION, or an unparsable body, where VALUE_SERVER_ERROR is kept.
			if (pi == null) {
				if (result.getStatus() != StatusRecord.Status.VALUE_SERVER_ERROR) {
					Log.d(TAG,"internalDoActivation -> Connection error");
					result.setStatus(StatusRecord.Status.VALUE_CONNECTION);
				}
			}

		} catch (Exception e) {
			// xml is still null if the exception came before toXml, and is then sent as such.
			String error = "LicenseActivationErrorException: " + e.getClass().getName() + ": "+ e.getMessage();
			Analytics.sendEvent(Analytics.TrackerType.BUG_TRACKING_TRACKER,"License_Activation_Error", error, xml);

			// Timeouts, refused connections and unknown hosts are reported as Comms; all other
			// exceptions are reported as Exception with code "0".
			if (e instanceof ConnectTimeoutException) {
				trackActivationEvent("Activation_Error_", request.getOwnerName(), ErrorType.Comms.ordinal(),"timeout");
			} else if (e instanceof HttpHostConnectException) {
				trackActivationEvent("Activation_Error_", request.getOwnerName(), ErrorType.Comms.ordinal(),"connection");
			} else if (e instanceof UnknownHostException) {
				trackActivationEvent("Activation_Error_", request.getOwnerName() + "_" + e.getClass().getName() + ": " + e.getMessage(), ErrorType.Comms.ordinal(),"unknown_host");
			} else {
				trackActivationEvent("Activation_Error_", request.getOwnerName() + "_" + e.getClass().getName() + ": " + e.getMessage(), ErrorType.Exception.ordinal(),"0");
			}
			
			
			result.setStatus(StatusRecord.Status.VALUE_ERROR_UNKNOWN);
		}
		
		Log.d(TAG,"internalDoActivation -> FALSE");
		return result;
	}
	
	/**
	 * Synchronous entry: the check runs on the caller's thread, so it must not be the main thread.
	 */
	public ExpirationResult doExpirationControl(Context context, boolean force) {
		return runExpirationControl(context, force, false, null);
	}

	/**
	 * Asynchronous entry: the callback is invoked from ExpirationTask after the background check.
	 */
	public ExpirationResult doAsyncExpirationControl(Context context, boolean force, ResultListener callback) {
		return runExpirationControl(context, force, true, callback);
	}

	/**
	 * Result mapping: not due and not forced gives VALUE_NOT_DONE; an already running check gives
	 * VALUE_OK; a failed sync check gives ERROR_GENERIC; async always gives VALUE_OK once started.
	 * Exceptions are swallowed and the running flag is still cleared.
	 */
	private ExpirationResult runExpirationControl(Context context, boolean force, boolean async, ResultListener listener) {
		Log.i("LicenseUtils:doExpirationControl","ENTER with Force:" + force + " Async:" + async);

		ExpirationResult result = ExpirationResult.VALUE_OK;

		// Asks PeriodicCheckManager whether one day-length has passed for licenseLastCheckDate,
		// which is the key markExpirationCheck writes.
		boolean expirationCalled = (!PeriodicCheckManager.isDue(PreferenceKeys.licenseLastCheckDate,TimeConstants.ONE_DAY_SECONDS)) ? false : true;

		if (expirationCalled || force) {
			if (!expirationRunning) {
				expirationRunning = true;
				// The check time is recorded before the network call, so a failed check is not
				// retried until the next day unless forced.
				markExpirationCheck(context);
				try {
					if (!async) {
						Log.d(TAG,"doExpirationControl -> Do expiration control in sync mode");
						if (!internalDoExpirationControl(context)) {
							result = ExpirationResult.ERROR_GENERIC;
						}
					} else {
						Log.d(TAG,"doExpirationControl -> Do expiration control in async mode");
						ExpirationRequest rq = new ExpirationRequest();
						rq.context = context;
						rq.callback = listener;
						new ExpirationTask().execute(rq);
					}

				} catch (Exception e) {
					Log.d(TAG,"doExpirationControl -> Exception do expiration control");
				}

				expirationRunning = false;
			} else {
				result = ExpirationResult.VALUE_OK;
			}
		} else {
			result = ExpirationResult.VALUE_NOT_DONE;
		}

		return result;
	}
	
	/**
	 * Fetches the current license state with stored user and password as credentials, for any host
	 * and port. It saves the reply when its getDuration() is 0, and otherwise reports the error.
	 * Every failed path, including exceptions, ends in saveExpirationDataError so that local
	 * expiry is still applied.
	 */
	private boolean internalDoExpirationControl(Context context) {
		boolean ret = false;
		TaskState ai = null;
		Log.d(TAG,"internalDoExpirationControl -> ENTER");
		try {
			
			HttpClient hc1 =  CommonUtils.createHttpClient(true);
			HttpConnectionParams.setConnectionTimeout(hc1.getParams(), 10000);
			UsernamePasswordCredentials  credentials = 
					new UsernamePasswordCredentials(getUserName(context), getPassword(context));
			((AbstractHttpClient)hc1).getCredentialsProvider().setCredentials(new AuthScope(null, -1), credentials);
		
			SettingsManager sm = new SettingsManager(context);
			
			Log.d(TAG,"internalDoExpirationControl -> Do connection with server");
			// The query carries the product id, app version, Android id and activation code; the
			// base URL comes from settings.
			String url = sm.getConfigString(PreferenceKeys.urlExpirationControl, "") + 
					"?idSolucion=" + ProductInfoUtils.getStoredProductId(context) + 
					"&Version=" + CommonUtils.getAppVersionName(App.getAppContext()) + 
					"&MUID="  + CommonUtils.getAndroidId(App.getAppContext()) +
					"&AC="	+  LicenseUtils.getInstance().getLicenseCode(App.getAppContext()) ;
			
			HttpGet request =  new HttpGet(url);
				
			HttpResponse response = hc1.execute(request);
			if (response.getStatusLine() != null && response.getStatusLine().getStatusCode() == 200 )  {
				Log.d(TAG,"internalDoExpirationControl -> The response is correct");
				//Transform to string
				String resultString = EntityUtils.toString(response.getEntity());
				Log.d(TAG,"internalDoExpirationControl -> Expired response: " + resultString);
				//Parse the result
				String xmlRecords = extractXmlSection(resultString, "</ExpirationReceivedData>","<ExpirationReceivedData>");
				ai = ActivationXml.parseActivationInfo(xmlRecords);
				
				// A non-zero getDuration() is treated as the server's error code and leaves the
				// stored data unchanged.
				if (ai != null && ai.getDuration() == 0){
					Log.d(TAG,"internalDoExpirationControl -> Save expiration data");
					
					// The old product id and version are captured so that a change after saving
					// can trigger a wear reload, marketing property updates and clearing of
					// offers.
					String oldProductId = ProductInfoUtils.getStoredProductId(App.getAppContext());
					LicenseVersion oldLicenseVersion = LicenseUtils.getInstance().getLicenseVersion(App.getAppContext());

					//******* Save to configuration
					saveExpirationData(ai, context);
					ret = true;

					if (!oldProductId.equals(ProductInfoUtils.getStoredProductId(App.getAppContext())) ||
							oldLicenseVersion != LicenseUtils.getInstance().getLicenseVersion(App.getAppContext())) {

						WearHelper.getInstance().sendReloadRequest();
						if (MarketingAnalyticsManager.getInstance().isEnabled()) {
							//Set activation type
							MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty.PROPERTY_ACTIVATION_TYPE.getLabel(),
									ProductInfoUtils.getStoredProductId(App.getAppContext()));
							MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty.PROPERTY_LICENSE_VERSION_TYPE.getLabel(),
									LicenseUtils.getInstance().getLicenseVersion(App.getAppContext()).ordinal());
							MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty.PROPERTY_CUSTOM_ID.getLabel(),
									ProductInfoUtils.getCustomId());
						}

						OfferManager.getInstance().clearOffers();
					}
					ret = true;
				} else { 
					if (ai == null) {
						Log.d(TAG,"internalDoExpiration -> ReceiveData is null");						
	
						// ai is always null in this branch, so the reported code is the string
						// "null".
						trackExpirationEvent("Expiration_Error_", LicenseUtils.getInstance().getLicenseCode(App.getAppContext()), ErrorType.ResponseXML.ordinal(),String.valueOf((ai != null)?ai.getDuration():"null"));
					} else if (ai.getDuration() != 0) {
						Log.d(TAG,"internalDoExpiration -> Error code " + ai.getDuration());
						
						trackExpirationEvent("Expiration_Error_", LicenseUtils.getInstance().getLicenseCode(App.getAppContext()), ErrorType.INDA.ordinal(),String.valueOf(ai.getDuration()));
	
					}
					ret = false;
				}
			}  else {
				int errorCode = (response.getStatusLine() != null)? response.getStatusLine().getStatusCode() : -1;
				trackExpirationEvent("Expiration_Error_", LicenseUtils.getInstance().getLicenseCode(App.getAppContext()), ErrorType.Comms.ordinal(),String.valueOf(errorCode));
				ret = false;
			} 
		} catch (Exception e) {
			Log.d(TAG,"internalDoExpirationControl -> Exception doing expiration control");
			Log.exception(e);
			if (e instanceof ConnectTimeoutException) {
				trackExpirationEvent("Expiration_Error_", LicenseUtils.getInstance().getLicenseCode(App.getAppContext()), ErrorType.Comms.ordinal(),"timeout");
			} else if (e instanceof HttpHostConnectException) {
				trackExpirationEvent("Expiration_Error_", LicenseUtils.getInstance().getLicenseCode(App.getAppContext()), ErrorType.Comms.ordinal(),"connection");
			} else if (e instanceof UnknownHostException) {
				trackExpirationEvent("Expiration_Error_", LicenseUtils.getInstance().getLicenseCode(App.getAppContext()) + "_" + e.getClass().getName() + ": " + e.getMessage(), ErrorType.Comms.ordinal(),"unknown_host");
			} else {
				trackExpirationEvent("Expiration_Error_", LicenseUtils.getInstance().getLicenseCode(App.getAppContext()) + "_" + e.getClass().getName() + ": " + e.getMessage(), ErrorType.Exception.ordinal(),"0");
			}
		}
		
		// Applies the device-clock fallback whenever the server data was not saved.
		if (!ret) {
			saveExpirationDataError(context);
		}
			
		Log.d(TAG,"internalDoExpirationControl -> EXIT");
		return ret;
	}



	/**
	 * Static task, so it holds no outer instance and reaches the singleton through getInstance.
	 */
	private static class ActivationTask extends AsyncTask<ActivationRequest, Integer, StatusRecord> {
		
		
		@Override
		protected StatusRecord doInBackground(ActivationRequest... arg0) {
			return runActivation(arg0);
		}
		
		@Override
		protected void onPostExecute(StatusRecord result) {
			// onPostExecute runs on the main thread; handleResult here only logs.
			handleResult(result);
		}
		
		protected void handleResult(StatusRecord result) {
			Log.i("LicenseUtils:onPostExecute","ENTER");
		}
		
		/**
		 * Only the first request is used. Any exception becomes VALUE_ERROR_UNKNOWN instead of
		 * failing the task.
		 */
		protected StatusRecord runActivation(ActivationRequest... arg0) {
			StatusRecord result = new StatusRecord();
			try {
				result = LicenseUtils.getInstance().internalDoActivation(arg0[0].context, arg0[0].request, arg0[0].promotional);
			} catch (Exception e) {
				result.setStatus(StatusRecord.Status.VALUE_ERROR_UNKNOWN);
			}
			return result;
		}
	}
	
	/**
	 * Parameters handed to ActivationTask; doActivation fills context, request and promotional.
	 */
	public static class ActivationRequest {
		public Context context;
		public ProductInfo request;
		public boolean promotional;
		public ResultListener callback;
	}

	 /**
	  * Inner task; it keeps the request in a field in doInBackground so that onPostExecute, which
	  * AsyncTask runs afterwards, can reach the callback.
	  */
	 private class ExpirationTask extends AsyncTask<ExpirationRequest, Integer, Boolean> {

		private ExpirationRequest request;

		@Override
		protected Boolean doInBackground(ExpirationRequest... arg0) {
			return runExpiration(arg0);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			handleResult(result);
		}
		
		/**
		 * Maps the Boolean result to RESULT_OK or RESULT_ERROR; a missing callback is skipped, and
		 * exceptions thrown by the callback are swallowed.
		 */
		protected void handleResult(Boolean result) {
			try {
				Log.i("LicenseUtils:onPostExecute", "ENTER");

				if (request.callback!=null) {
					request.callback.onResult(result?ResultListener.ResultCode.RESULT_OK:ResultListener.ResultCode.RESULT_ERROR);
				}

			} catch(Exception e) {

			}
		}

		/**
		 * Stores the first request before running the check, so handleResult can read it.
		 */
		protected Boolean runExpiration(ExpirationRequest... arg0) {
			try {
				this.request = arg0[0];
				LicenseUtils.getInstance().internalDoExpirationControl(request.context);
			} catch (Exception e) {

			}
			return true;
		}
	}

    /**
     * Parameters handed to ExpirationTask by runExpirationControl.
     */
    static class ExpirationRequest {
        public Context context;
        public ResultListener callback;
    }

	/**
	 * Writes the device time in seconds to licenseLastCheckDate, the key the daily due-check
	 * reads.
	 */
	private void markExpirationCheck(Context context) {
		//Save last check time to config
		long currentTime = CommonUtils.getCurrentTimeSeconds();
		SettingsManager sm = new SettingsManager(context);
		sm.setConfigLong(PreferenceKeys.licenseLastCheckDate, currentTime);
	}
	
	/**
	 * String fields are written only when non-empty, so an empty reply value keeps the stored one.
	 * The client id, the time fields, the version and the auto-billing flag are always
	 * overwritten, and then the status is recomputed.
	 */
	private void saveActivationData(LicenseInfo pi,Context context) {
		SettingsManager sm = new SettingsManager(context);
		//Save license code
		if (pi.getLicenseKey().length()>0) {
			sm.setConfigString(PreferenceKeys.licenseActivationCode, pi.getLicenseKey());
		}
		//Save client id
		String clientId = "";
		// Client id choice: getSerial() if non-empty; else "99999" for a promotional version; else
		// "", which clears the stored id.
		if (pi.getSerial().length() > 0) {
			clientId = pi.getSerial();
		} else if (pi.getUsedDevices() == LicenseVersion.VERSION_PROMOTIONAL.ordinal()) {
			clientId = "99999";
		}
		sm.setConfigString(PreferenceKeys.licenseClientId, clientId);
		//Save user name
		if (pi.getProductCode().length()>0) {
			sm.setConfigString(PreferenceKeys.licenseUser, pi.getProductCode());
		}
		//Save password
		if (pi.getSignature().length()>0) {
			sm.setConfigString(PreferenceKeys.licensePass, pi.getSignature());
		}
		//Save token. Only if we have my account
		if (pi.getToken().length()>0 && hasMyAccount(App.getAppContext())) {
			sm.setConfigString(PreferenceKeys.licenseIdMyAccount, pi.getToken());
			LicenseUtils.getInstance().setRegisteredUser(true);
		}
		//Save product license version
		if (pi.getUserEmail().length()>0) {
			sm.setConfigString(PreferenceKeys.productLicenseVersion, pi.getUserEmail());
		}			
		
		//Save internal time to config
		sm.setConfigLong(PreferenceKeys.licenseInternalDateTime, pi.getStartTime());
		//Save Final date to config
		sm.setConfigLong(PreferenceKeys.licenseFinalDate,pi.getExpirationDate());
		sm.setConfigLong(PreferenceKeys.licenseDuration, pi.getType());
		sm.setConfigLong(PreferenceKeys.productId, pi.getMaxDevices());
		//Set licence version normal or opem
		sm.setConfigInt(PreferenceKeys.licenseVersionType, pi.getUsedDevices());
		sm.setConfigBool(PreferenceKeys.licenseAutoBilling, pi.isTrial());
						
		//Update state
		boolean activated = !pi.getLicenseKey().isEmpty() && !clientId.isEmpty() && 
				pi.getExpirationDate() != 0;

		//Update license status
		updateLicenseStatus(App.getAppContext(), activated , pi.isExpired());

		if (MarketingAnalyticsManager.getInstance().isEnabled()) {
			//Update user properties
			MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty
							.PROPERTY_LICENSE_STATUS.getLabel(),
					LicenseUtils.getInstance().getActivationState(App.getAppContext()).name());
			MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty
							.PROPERTY_LICENSE_EXPIRATION_DATE.getLabel(),
					Long.valueOf(LicenseUtils.getInstance().getExpirationDate(App.getAppContext())));
			MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty
							.PROPERTY_LICENSE_REMAINING_DAYS.getLabel(),
					(int)LicenseUtils.getInstance().getRemainDays(App.getAppContext()));

			// A null default is used so the property is set only when a product license version
			// has been stored.
			String licenseVersion = sm.getConfigString(PreferenceKeys.productLicenseVersion, null);
			if (licenseVersion!=null) {
				MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty
								.PROPERTY_LICENSE_PRODUCT_LICENSE_VERSION.getLabel(),
						licenseVersion);
			}
		}
	}

	/**
	 * Applies an expiration reply: the server time, final date, product id, version and
	 * auto-billing flag are always overwritten, while the client id is protected as described
	 * below. The status is then recomputed from the stored values, with isSilent() as the expired
	 * flag.
	 */
	private void saveExpirationData(TaskState ai, Context context) {
		boolean activation = false;
		
		Log.d(TAG,"saveExpirationData -> ENTER");		
		
		SettingsManager sm = new SettingsManager(context);
		//Save internal time to config
		sm.setConfigLong(PreferenceKeys.licenseInternalDateTime, ai.getTimestamp());
		//Save Final date to config
		sm.setConfigLong(PreferenceKeys.licenseFinalDate,ai.getDeadline());
		//Save product id to config
		sm.setConfigLong(PreferenceKeys.productId, ai.getRetryCount());

		String recvClientId = ai.getDescription();

		//Keep a valid stored client id when the received one is not valid
		if (isClientIdValid(getClientId(App.getAppContext())) &&
				!isClientIdValid(recvClientId)) {
			Log.i(TAG, "invalid client id received " +recvClientId + " current "  +
					getClientId(App.getAppContext()));
		} else {
			sm.setConfigString(PreferenceKeys.licenseClientId, ai.getDescription());
		}

		sm.setConfigInt(PreferenceKeys.licenseVersionType, ai.getPriority());
		sm.setConfigBool(PreferenceKeys.licenseAutoBilling, ai.isPending());
		
		// Computed from settings after the writes above, so a code saved by an earlier activation
		// still counts.
		activation = sm.getConfigString(PreferenceKeys.licenseActivationCode, "").length()>0 && 
                sm.getConfigString(PreferenceKeys.licenseClientId, "").length()>0 && 
                sm.getConfigLong(PreferenceKeys.licenseFinalDate, 0) != 0;

		//Update license status
		updateLicenseStatus(App.getAppContext(), activation, ai.isSilent());

		if (MarketingAnalyticsManager.getInstance().isEnabled()) {
			//Update user properties
			MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty
							.PROPERTY_LICENSE_STATUS.getLabel(),
					LicenseUtils.getInstance().getActivationState(App.getAppContext()).name());
			MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty
							.PROPERTY_LICENSE_EXPIRATION_DATE.getLabel(),
					Long.valueOf(LicenseUtils.getInstance().getExpirationDate(App.getAppContext())));
			MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty
							.PROPERTY_LICENSE_REMAINING_DAYS.getLabel(),
					(int)LicenseUtils.getInstance().getRemainDays(App.getAppContext()));
		}

		Log.d(TAG,"saveExpirationData -> Expired: " + ai.isSilent() + " InternetDateTime: " + ai.getTimestamp() + 
				" Final Date: " + ai.getDeadline() + " Activation: " + activation);
		Log.d(TAG,"saveExpirationData -> EXIT");
	}
	
	/**
	 * Fallback after a failed check: the device time becomes the internet time, and the license is
	 * marked EXPIRED only if a final date exists and has passed. It never sets VALID or
	 * NO_ACTIVATED.
	 */
	private void saveExpirationDataError(Context context) {
		
		//Save internal time to config
		long currentTime = CommonUtils.getCurrentTimeSeconds();
		long expirationTime = getExpirationDate(context);
		SettingsManager sm = new SettingsManager(context);
		sm.setConfigLong(PreferenceKeys.licenseInternalDateTime, currentTime);
		
		// For example, a final date of 1000 with a current time of 1500 sets EXPIRED, while a
		// final date of 0 leaves the state unchanged.
		if (expirationTime != 0 && currentTime > (expirationTime)) {
			setActivationState(App.getAppContext(), LicenseStatus.EXPIRED);
		}		
		
		Log.d(TAG,"saveExpirationDataError -> Set expired: " + (currentTime > expirationTime));
		
	}
	
	/**
	 * Not activated always gives NO_ACTIVATED, whatever the expired flag; activated gives VALID or
	 * EXPIRED according to that flag.
	 */
	private void updateLicenseStatus(Context context, boolean activated , boolean expired) {
		SettingsManager sm = new SettingsManager(context);
		if (activated) {
			if (!expired) {
				setActivationState(App.getAppContext(), LicenseStatus.VALID);
			} else {
				setActivationState(App.getAppContext(), LicenseStatus.EXPIRED);
			}
		} else {
			setActivationState(App.getAppContext(), LicenseStatus.NO_ACTIVATED);
		}

	}
	
	/**
	 * Returns the text from the start tag through the end of the end tag. If the end tag is
	 * missing, it cuts before "<!DOCTYPE", or else runs to the end of the input. If the start tag
	 * is missing, it begins at the first newline, or else at 0. For example, with tags "<R>" and
	 * "</R>", "<?xml?>\n<R>x</R>" yields "<R>x</R>". A start found after the end makes substring
	 * throw, which both callers catch.
	 */
	private String extractXmlSection(String xmlRecords, String end, String init) {
		int endTag = xmlRecords.indexOf(end);
		
		if (endTag==-1) {
			//not found the end tag. Try <!DOCTYPE
			endTag = xmlRecords.indexOf("<!DOCTYPE");
		} else {
			// Moves past the end tag so that the tag itself is kept in the result.
			endTag+=end.length();
		}
		
		int startTag = xmlRecords.indexOf(init);
		
		if (startTag==-1) {
			//not found the init tag. Try first line break
			startTag = xmlRecords.indexOf("\n");
		}
		
		if (startTag==-1) startTag = 0;
		if (endTag==-1) endTag = xmlRecords.length();

		return xmlRecords.substring(startTag,endTag);
		
	}
	
	@Override
	public void onItemChangeCallback(String key, Object oldValue,Object newValue) {
	
	}

	/**
	 * Stores the flag read back by isPendingAutoActivation, under the licenseUserCodeEntered key.
	 */
	public void setPendingAutoActivation(boolean result) {

		SettingsManager sm = new SettingsManager(App.getAppContext());
		sm.setConfigBool(PreferenceKeys.licenseUserCodeEntered, result);

	}
	/**
	 * The previous state is read before writing so that a wear reload is sent only when the status
	 * actually changes; repeated writes of the same status send nothing.
	 */
	public void setActivationState(Context context, LicenseStatus result) {

		LicenseStatus prevStatus = getActivationState(App.getAppContext());

		SettingsManager sm  = new SettingsManager(context);
		sm.setConfigInt(PreferenceKeys.licenseStatus,result.ordinal());

		if (prevStatus!=result) {
			WearHelper.getInstance().sendReloadRequest();
		}

	}

	public boolean isPendingAutoActivation() {

		SettingsManager sm = new SettingsManager(App.getAppContext());
		return sm.getConfigBoolean(PreferenceKeys.licenseUserCodeEntered, false);

	}

	/**
	 * Returns the value saveActivationData stores from getUserEmail(), or "" if none was stored.
	 */
	public String getProductLicenseVersion() {
		SettingsManager sm = new SettingsManager(App.getAppContext());
		return sm.getConfigString(PreferenceKeys.productLicenseVersion, "");
	}

}
