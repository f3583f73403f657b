/*
 * Keeps a map from policy type code to the guid of the last applied policy, seeded with
 * placeholder defaults and overlaid with the values saved in policies.json. Each check sends the
 * whole map to the service broker, either as a regular check carrying an integration flag or as a
 * notification. The returned schedule records are indexed by guid, and each policy record is
 * dispatched by numeric type to a handler that parses the policy payload and applies it to
 * settings and feature managers. Only when a handler accepts a policy is its payload written to a
 * per-type file, its guid put in the map and the map saved, so a rejected policy keeps its old
 * guid in later requests.
 */
package com.syvetra.pcop;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.syvetra.antitheft.AntitheftManager;
import com.syvetra.antitheft.PhotoAlertManager;
import com.syvetra.corporatecommons.UpdateHandler;
import com.syvetra.engine.EngineScheduler;
import com.syvetra.engine.ResidentMalwareProtectionManager;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.commons.IExclusionsManager;
import com.syvetra.pandaavapi.commons.IExclusionsManagerEx;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.GeneralGroupPolicy.GeneralGroupConfig;
import com.syvetra.pcop.PolicyAntitheftConfigParser.PolicyAntitheftConfig;
import com.syvetra.pcop.PolicyAntivirusConfigParser.PolicyAntivirusConfig;
import com.syvetra.pcop.PolicyCheckMessage.PolicyEntry;
import com.syvetra.pcop.PolicyCheckMessage.PolicyInfo;
import com.syvetra.pcop.PolicyCheckMessage.RecordType;
import com.syvetra.pcop.PolicyCheckMessage.ScheduleEntry;
import com.syvetra.pcop.ProtectionCustomerPolicy.ProtectionCustomerConfig;
import com.syvetra.pcop.ScheduledTaskPolicy.ScheduledTask;
import com.syvetra.pcop.SupportTicketPolicy.SupportTicketParams;
import com.syvetra.support.SupportManager;
import com.syvetra.updater.UpdateManager;
import com.syvetra.utils.App;
import com.syvetra.utils.ExclusionsManager;
import com.syvetra.utils.ProductInfoUtils;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class PolicyManager implements UpdateHandler {
	public static final String TAG = "PCOPPolicyManager";
	private static final String POLICIES_FILE_NAME = "policies.json";
	private static final String PENDING_DIR = "pending";
	
	/**
	 * Type code (as a decimal string) to guid of the policy currently applied; every entry is sent
	 * with each check and the whole map is persisted after each accepted policy.
	 */
	private Map<String, String> policyMap = null;

	private static PolicyManager instance = null;
	
	/**
	 * The first call builds the instance, which seeds the defaults and reads policies.json.
	 */
	synchronized public static PolicyManager getInstance(Context context) {
		if (instance == null) {
			instance = new PolicyManager();
		}
		return instance;
	}
	
	/**
	 * Defaults go in before loading so saved values replace them for the same type, while types
	 * missing from the file still get an entry.
	 */
	private PolicyManager() {
		policyMap = new HashMap<String, String>();
		addDefaultPolicies(policyMap);
		loadPolicies(policyMap);
	}
	
	/**
	 * Seeds each of the eight type codes that dispatchPolicy handles with the same placeholder
	 * guid, so every handled type appears in the first request.
	 */
	private void addDefaultPolicies(Map<String, String> map) {
		map.put("3051", "{00000000-0000-0000-0000-000000000000}");
		map.put("101", "{00000000-0000-0000-0000-000000000000}");
		map.put("104", "{00000000-0000-0000-0000-000000000000}");
		map.put("3200", "{00000000-0000-0000-0000-000000000000}");
		map.put("3201", "{00000000-0000-0000-0000-000000000000}");
		map.put("3211", "{00000000-0000-0000-0000-000000000000}");
		map.put("3206", "{00000000-0000-0000-0000-000000000000}");
		map.put("300", "{00000000-0000-0000-0000-000000000000}");
	}
	
	/**
	 * Copies only string-valued members of the saved JSON object into the map and skips any other
	 * value types. A missing or malformed file is logged and the map keeps what it already holds;
	 * the method returns true in every case.
	 */
	private boolean loadPolicies(Map<String, String> map) {
		try {
			String jsonContent = FileUtils.readFileToString(new File(PcopUtils.getPcopFilePath(POLICIES_FILE_NAME)));
			if (jsonContent != null) {
				JSONObject jsonPolicies = new JSONObject(jsonContent);
				
				String key;
				Iterator<String> keys = jsonPolicies.keys();
				while( keys.hasNext() ) {
				    key = (String)keys.next();
				    if ( jsonPolicies.get(key) instanceof String ) {
				        map.put(key, (String)jsonPolicies.get(key));
				    }
				}
			}
		}
		catch( Exception e) {
			Log.exception(e);
		}
		return true;
	}
	
	/**
	 * Serialises the whole map as one JSON object and overwrites policies.json; returns false only
	 * when building or writing throws.
	 */
	private boolean savePolicies() {
		boolean result = false;
		try {
			JSONObject jsonPolicies = new JSONObject(policyMap);				
			FileUtils.write(new File(PcopUtils.getPcopFilePath(POLICIES_FILE_NAME)), jsonPolicies.toString());
			result = true;
		}
		catch( Exception e) {
			Log.exception(e);
		}
		return result;
	}
	
	/**
	 * Saves the policy payload in a file named by type followed by guid, after removing earlier
	 * files of the same type; an IOException is logged and reported as false.
	 */
	private boolean storePolicy(PolicyInfo policy) {
		boolean result = true;

		try {
			if(ensurePolicyDirectory()) {
				// Deletion runs before the write because the new file's name also starts with the
				// type and could be matched by the same filter.
				deleteOldPolicies(policy.type);
				// Writes policy file
				FileUtils.write(new File(PcopUtils.getPolicyFilePath(policy.type + policy.guid)), policy.date);
			}
			else {
				result = false;
			}
		} 
		catch (IOException e) {
			Log.exception(e);
			result = false;
		}
		return result;
	}
	
	/**
	 * Removes files whose names start with the type followed by "{", so type "30" matches
	 * "30{...}" but not "300{...}". Files that can't be deleted are only logged.
	 */
	private void deleteOldPolicies(final String type) {
		File path = new File(PcopUtils.getPoliciesDirectory());
		 
		File[] list = path.listFiles(new FilenameFilter() {

		    @Override
		    public boolean accept(File dir, String name) {
		        if (name.startsWith(type + "{")) {
		            return true;
		        }
		        return false;
		    }

		});
		
		for(File file : list){
		    if(! file.delete()){
		        Log.i(TAG, "deleteOldPolicies Can't remove " + file.getAbsolutePath());
		    } 
		}		
	}
	
	/**
	 * Scheduled updates always run a regular check with the integration flag off.
	 */
	@Override
	public UpdateResult update(boolean firstTime) {
		return checkPoliciesWithIntegration(false);
	}

	/**
	 * Checks policies through the service broker's notification request
	 */
	public UpdateResult checkPoliciesNow() {
		return checkPolicies(false, true);
	}
	
	/**
	 * Connects with the service to send a checkPolicy message
	 * @param integration integration flag passed to the check policy request
	 */
	public UpdateResult checkPoliciesWithIntegration( boolean integration) {
		return checkPolicies(integration, false);
	}
		
	/**
	 * Synchronized so two checks can't interleave map and file updates. Returns ERROR when sending
	 * fails or no item list comes back, UPTODATE for an empty list, and OK otherwise, even if some
	 * policies were rejected.
	 */
	synchronized private UpdateResult checkPolicies(boolean integration, boolean justNotification) {
		UpdateResult result = UpdateResult.OK;
		
		Log.d(TAG, "checkPolicies: checking policies. Integration flag: " + integration);
		// Prepares request
		PolicyCheckMessage pm = new PolicyCheckMessage();
		// Every known type goes in the request, including defaults never replaced, each with its
		// current guid.
		for (String type : policyMap.keySet() ) {
			pm.putPolicy( type, policyMap.get(type));
		}
		
		// Sends request
		ServiceBroker broker = ServiceBroker.getInstance(App.getAppContext());			
		boolean sentOk = true;

		if(justNotification) {
			sentOk = broker.sendCheckPolicyNotification(pm);
		}
		else {
			sentOk = broker.sendCheckPolicy(integration, pm);
		}
		
		if( sentOk != true ) {
			Log.e(TAG, "checkPolicies: Error at Integration step");
			result = UpdateResult.ERROR;
		}
		else {
			// The response entries are read back from the same message object that was handed to
			// the broker.
			ArrayList<PolicyEntry> items = pm.getItems(); 
			if (items != null) {
				if (items.size() != 0) {
					// Collects schedules by guid
					Map<String, ScheduleEntry> scheduleMap = new HashMap<String, ScheduleEntry>();
					// Schedules are collected in a first pass so a policy that refers to one finds
					// it even if the schedule comes later in the list.
					for (PolicyEntry policyEntry : items) {
						if (policyEntry.type == RecordType.ScheduleConfig) {
							// If two schedules share a guid, the later one wins.
							scheduleMap.put(policyEntry.schedule.guid, policyEntry.schedule);
						}
					}
						
					// Processes and stores each policy
					for (PolicyEntry policyEntry : items) {
						// Only Policy records are applied here; ScheduleConfig records serve
						// purely as lookups.
						if (policyEntry.type == RecordType.Policy) {
							// The map and file are updated only after the handler accepts the
							// policy and its payload is stored; otherwise the old guid stays and
							// is sent again next time.
							if (dispatchPolicy(policyEntry.policy, scheduleMap)) {
								if (storePolicy(policyEntry.policy)) {
									policyMap.put(policyEntry.policy.type,  policyEntry.policy.guid);
									savePolicies();
								}
							}
						}
					}
				} 
				else {
					result = UpdateResult.UPTODATE;
				}	
			}
			else {
				result = UpdateResult.ERROR;
			}
		}
	
		return result;
	}
	
	/**
	 * Returns false for a null policy, a non-numeric type (the parse exception is caught), a type
	 * code with no case, or a handler that throws, so such policies are never stored.
	 */
	private boolean dispatchPolicy(PolicyInfo policy, Map<String, ScheduleEntry> scheds) {
		boolean result = false;
		int policyType;
		
		if (policy == null) {
			return result;
		}

		try {
			policyType = Integer.parseInt(policy.type);
		
			switch(policyType) {
			case 3201:
				result = processAntivirusConfig(policy);
				break;
			case 3051:
				result =  processProtectionConfig(policy);
				break;
			case 101: 
				result = processAccountConfig(policy);
				break;
			case 104:
				result = processVisibilityConfig(policy); 
				break;
			case 3200:
				result = processGeneralConfig(policy);
				break;
			case 3211:
				result = processAntitheftConfig(policy);
				break;
			case 300:
				result = processSupportConfig(policy);
				break;
			case 3206:
				result = processAnalysisConfig(policy, scheds);
				break;
			default:
			}
		} catch (Exception e) {
			Log.exception(e);
		}
		

		return result;
	}
	
	private boolean processScheduleConfig(ScheduleEntry schedConfig) {
		return false;
	}
	
	/**
	 * Creates the policies directory and any missing parents.
	 */
	private boolean ensurePolicyDirectory() {
		File dir = new File(PcopUtils.getPoliciesDirectory());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return true;
	}
	
	/**
	 * When the payload parses, the result is whether the broker accepted the new method catalog,
	 * and only then are the catalog's label and description saved. An unparsable payload leaves
	 * the result true, so it is still stored as applied.
	 */
	public boolean processProtectionConfig(PolicyInfo policy) {
		boolean result = true;
		ItemRecordSet catalog = PolicyCommsConfigParser.parseCommsConfig(policy.date);
		if (catalog != null) {
			ServiceBroker broker = ServiceBroker.getInstance(App.getAppContext());
			
			result = broker.updateMethods(catalog.items);
			if (result) {
				// If the catalog is updated, then stores the fileUrl (label) and the catalogUrl (description)
				SettingsManager settings = new SettingsManager(App.getAppContext());
				settings.setConfigString(PreferenceKeys.pcopLastUpdateFileUrl, catalog.label);
				settings.setConfigString(PreferenceKeys.pcopCatalogUrl, catalog.description);
			}
		}
		return result;
	}
	
	/**
	 * Applies parsed credentials by storing the user as the license key and the password as the
	 * license token; returns true whether or not parsing succeeded.
	 */
	public boolean processAccountConfig(PolicyInfo policy) {
		boolean result = true;
		Credentials credentials = CustomerCredentialsPolicy.parseCredentials(policy.date);
		
		if (credentials != null) {
			PcopLicenseManager lm = PcopLicenseManager.getInstance(App.getAppContext());
					lm.setLicenseKey(credentials.user);
					lm.setLicenseToken(credentials.password);				
		}
		return result;
	}
	
	/**
	 * Switches resident protection, sets PUA detection and replaces the package exclusion list
	 * from the parsed config; an unparsable payload changes nothing and still returns true.
	 */
	public boolean processAntivirusConfig( PolicyInfo policy) {
		boolean result = true;
		
		PolicyAntivirusConfig antivirusConfig = PolicyAntivirusConfigParser.parseAntivirusConfig(policy.date);
			
		if (antivirusConfig != null) {	
			SettingsManager settings = new SettingsManager(App.getAppContext());
			
			Log.d(TAG, "parseAndProcessAntivirusConfigProtections. AV_PERMANENT_PROTECTION availability: "
					+ WhiteMarkHelper.getInstance().isAvailable(IdsWhiteMark.HAS_AV_PERMANENT_PROTECTION));
			
			ResidentMalwareProtectionManager.getInstance().setEnabled(antivirusConfig.active);
			settings.setConfigBool(PreferenceKeys.detectPua, antivirusConfig.pupEnabled);
			
			IExclusionsManagerEx mgr = ExclusionsManager.getInstance(App.getAppContext());
			// All package exclusions are cleared first, so any package left out of the new policy
			// is no longer excluded; a null list therefore leaves none.
			mgr.removeAllExclusions(IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_PACKAGE);
			if (antivirusConfig.exclusions != null) {
				for (String exc : antivirusConfig.exclusions) {
					mgr.addExclusion(IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_PACKAGE, exc);
				}
			}
			else {
				Log.e(TAG, "parseAndProcessAntivirusConfigProtections: Excluded list is null");
			}
		}

		return result;
	}
	
	/**
	 * Applies photo alerts, the privacy mode permission, the location permission and the photo
	 * recipients, then enables or disables antitheft as a whole.
	 */
	public boolean processAntitheftConfig(PolicyInfo policy) {
		boolean result = true;
		
		PolicyAntitheftConfig antitheftConfig = PolicyAntitheftConfigParser.parseAntitheftConfig(policy.date);
			
		if (antitheftConfig != null) {	
			SettingsManager settings = new SettingsManager(App.getAppContext());
			
			PhotoAlertManager.getInstance().setEnabled(antitheftConfig.photoActive);
			settings.setConfigBool(PreferenceKeys.antiTheftPrivacyModeAllowed, antitheftConfig.privacyMode);
			
			// Privacy mode is not allowed by the policy: turns it off if it was active
			if (antitheftConfig.privacyMode == false) {
				// The notification is shown only when privacy mode was actually on; the flag is
				// cleared either way.
				if (settings.getConfigBoolean(PreferenceKeys.antiTheftPmActive, false) == true) {
					PandaNotifications.showAntitheftConfigNotification(
							App.getAppContext(),
							PandaNotifications.NotificationId.antitheftConfigNotification_PrivateModeID.getId());
				}
				settings.setConfigBool(PreferenceKeys.antiTheftPmActive, false);
			}
			settings.setConfigBool(PreferenceKeys.antiTheftReportLocationAllowed, antitheftConfig.locationActive);
			
			// Joins the recipients with ";" and no trailing separator, e.g. ["a", "b", "c"] gives
			// "a;b;c"; a null list stores an empty string.
			String addresses = "";
			if (antitheftConfig.emails != null) {
				int totalElements = antitheftConfig.emails.size();
				int counter = 0;
				
				for (String email : antitheftConfig.emails) {
					addresses = addresses + email;
					if (counter < (totalElements - 1))
						addresses = addresses + ";";
					counter++;
				}
			}
			else {
				Log.e(TAG, "parseAndProcessAntitheftConfigProtections: Address list is null");
			}
			settings.setConfigString(PreferenceKeys.antiTheftPhotoRecipientAddresses, addresses);

			AntitheftManager.getInstance().setEnabled(antitheftConfig.active);
		}

		return result;
	}
	
	/**
	 * Acts only when the licensed-units value differs from the stored one, then compares the 128
	 * and 64 flags of the old and new values separately. The stored value defaults to 0, so the
	 * first non-zero value always counts as a change.
	 */
	public boolean processVisibilityConfig(PolicyInfo policy) {
		boolean result = true;

		ProtectionCustomerConfig customerConfig = ProtectionCustomerPolicy.parseProtectionCustomer(policy.date);
		
		if (customerConfig != null) { 			
			// Reads previous unit values
			SettingsManager settings = new SettingsManager(App.getAppContext());
			int previousUnits = settings.getConfigInt(PreferenceKeys.pcopLicensedUnits,0);
			if (previousUnits != customerConfig.activeUnits) {
				// Licensed units have changed, stores the new value
				settings.setConfigInt(PreferenceKeys.pcopLicensedUnits, customerConfig.activeUnits);
				
				// Antitheft is available?
				boolean previousAvailability = PcopUtils.hasFlag(previousUnits, 128);
				boolean newAvailability = PcopUtils.hasFlag(customerConfig.activeUnits, 128);	
				if (previousAvailability != newAvailability) {
					Log.i(TAG, "Antitheft unit availability status changed to " + newAvailability);
					
					// Saves previous visibility status
					boolean previousVisibility = AntitheftManager.getInstance().isVisible();

					// Now changes states
					AntitheftManager.getInstance().setVisible(newAvailability);
					
					if (previousVisibility != newAvailability) {
						// Visibility of the feature has changed....notifies changes
						Intent changesIntent = new Intent();
						changesIntent.setAction("com.syvetra.antitheft.ANTITHEFT_FEATURE_VISIBILITY_CHANGED_INTENT");
						// A local broadcast reaches only receivers registered in this app's
						// process.
						LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(App.getAppContext());
						broadcastManager.sendBroadcast(changesIntent);						
					}
				}
				
				// Advanced protection is available?
				previousAvailability = PcopUtils.hasFlag(previousUnits, 64);
				newAvailability = PcopUtils.hasFlag(customerConfig.activeUnits, 64);
				if (previousAvailability != newAvailability) {
					Log.i(TAG, "Advanced protection unit availability status changed to " + newAvailability);
					
					// "Migrates" configs
					ProductInfoUtils.migrateConfigStrings(newAvailability);	
				}
			}
		}

		return result;
	}
	
	/**
	 * Copies the check-policy, status and report periods and the scheduler interval into the PCOP
	 * scheduler, then applies the update settings; an unparsable payload changes nothing and
	 * returns true.
	 */
	public boolean processGeneralConfig(PolicyInfo policy) {
		boolean result = true;
		GeneralGroupConfig config = GeneralGroupPolicy.parseGeneralGroup( policy.date);
		
		if (config != null) { 
			PCOPScheduler scheduler = new PCOPScheduler();
			scheduler.setScheduleLastSent( "checkpolicy", config.checkPolicyPeriodicity);
			scheduler.setScheduleLastSent( "status", config.state);			
			scheduler.setScheduleLastSent( "report", config.reportPeriodicity);
			PCOPScheduler.setCheckInterval(config.schedulerPeriodicity);
			
			Log.d(TAG, "parseAndProcessGeneralGroupConfig. UPDATE availability: "
					+ WhiteMarkHelper.getInstance().isAvailable(IdsWhiteMark.HAS_AV_UPDATES));
			SettingsManager settings = new SettingsManager(App.getAppContext());
			UpdateManager.setAutoUpdateEnabled(config.updateActive);
			settings.setConfigBool(PreferenceKeys.updateOnlyWifi, config.updateOnlyWithWifi);
			// The update periodicity is multiplied by 60 in long arithmetic, e.g. 30 becomes 1800.
			UpdateManager.getInstance(App.getAppContext()).setCheckInterval( config.updatePeriodicity * 60L);				
		}

		return result;
	} 
	
	/**
	 * Each task is matched to a schedule by its task id as a string against the guid-keyed map
	 * built in checkPolicies. When a match exists, the schedule's fileName value is parsed as the
	 * antivirus config for that scan; otherwise the scan gets a null config.
	 */
	public boolean processAnalysisConfig(PolicyInfo policy, Map<String, ScheduleEntry> schedsMap) {
		boolean result = true;
		
		ArrayList<ScheduledTask> tasks = ScheduledTaskPolicy.parseScheduledTasks(policy.date);
		if (tasks != null && tasks.size() > 0) {
			PCOPAnalysisManager bkgScanMgr = new PCOPAnalysisManager();
			bkgScanMgr.hasActiveScans();
			for (ScheduledTask task : tasks) {
				ScheduleEntry schedule = schedsMap.get(String.valueOf(task.idTask));
				
				PolicyAntivirusConfig avConfig = null;
				if (schedule != null) {
					avConfig = PolicyAntivirusConfigParser.parseAntivirusConfig(schedule.fileName);
				}
				
				bkgScanMgr.scheduleScan(task, avConfig);
			}			
		}
		else {
			// No scheduled tasks, so removes all the current ones
			EngineScheduler.getInstance().removeAllScheduledScans();
		}
		return result;
	}
	
	/**
	 * Starts a support ticket for the policy's customer id, or the stored customer guid when none
	 * is given. Subject and destination are set only when the ticket starts; the result is true
	 * either way.
	 */
	public boolean processSupportConfig(PolicyInfo policy) {
		boolean result = true;
		
		SupportTicketParams config = SupportTicketPolicy.parseSupportTicket(policy.date);
			
		if (config != null) {
			SupportManager supportManager = new SupportManager();
			String id = config.customerId != null ? config.customerId : PcopUtils.getCustomerGuid();
			
			if( supportManager.startNewTicket(id, config.message)) {
				SupportManager.setDescription(config.subject);
				SupportManager.setEmail(config.destination);
			}
		}

		return result;
	}
}
