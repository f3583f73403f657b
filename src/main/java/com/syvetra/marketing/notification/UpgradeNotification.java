package com.syvetra.marketing.notification;

import com.syvetra.pandaavapi.utils.Log;

import java.util.Map;

import org.json.JSONObject;

/**
 * Notification for Target.App with Action.Upgrade. It carries the package name and version to
 * upgrade to.
 */
public class UpgradeNotification extends BaseNotification 
	                             implements UpgradeInfo {
	
	/**
	 * -1 marks the version as not parsed, so a payload version of exactly -1 is rejected.
	 */
	private long version = -1;
	private String packageName = null;
	
	
	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.Notification#parse(java.util.Map)
	 */
	@Override
	public boolean parse(Map<String, String> notification) {
			boolean ret = false;
		
			try {
				if (super.parse(notification)) {
					if (isAppTarget(target)
					    && isUpgradeAction(action)) {
			
						JSONObject jsonObj = new JSONObject(notification.get(NotificationKeys.PARAMS_KEY));
						if (jsonObj != null) {
			
							// Both keys are required. getLong and getString throw when a key is
							// absent or cannot be converted, and parse returns false. version may
							// already be overwritten when reading the package fails.
							version     = jsonObj.getLong(NotificationKeys.VERSION_KEY);
							packageName = jsonObj.getString(NotificationKeys.PACKAGE_KEY);
			
							ret = version != -1 && packageName != null ? true : false;
						}
					}
				}
			}
			catch (Exception e) {
				Log.exception(e);
			}
			
			return ret;
	}
	
	/**
	 * Checks if the target is the App
	 *
	 * @param target Notification's target
	 * @return true if the target is the App, false otherwise
	 */
	private boolean isAppTarget(Target target) {
		return (target == Target.App);
	}

	/**
	 * Checks if the action is to upgrade the app
	 *
	 * @param action Notification's action
	 * @return true if the action is to upgrade the app, false otherwise
	 */
	private boolean isUpgradeAction(Action action) {
		return (action == Action.Upgrade);		
	}	
	
	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.UpgradeInfo#setVersion(long)
	 */
	@Override
	public void setVersion(long version) {
		this.version = version;
	}

	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.UpgradeInfo#getVersion()
	 */
	@Override
	public long getVersion() {		
		return version;
	}

	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.UpgradeInfo#setPackageName(java.lang.String)
	 */
	@Override
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.UpgradeInfo#getPackageName()
	 */
	@Override
	public String getPackageName() {
		return packageName;
	}

}
