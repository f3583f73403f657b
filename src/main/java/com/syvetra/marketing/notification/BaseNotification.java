/*
 * Holds the fields every marketing notification shares and fills them from a flat string map in
 * parse. Subclasses call super.parse first. They then read the package-private target and action
 * fields directly to decide whether the payload is theirs, and only then read the JSON text stored
 * under the Params key. The setters let code build a notification without a map.
 */
package com.syvetra.marketing.notification;

import com.syvetra.pandaavapi.utils.Log;

import java.util.Map;

public class BaseNotification implements Notification {
	
	private static final String TAG = "MarketingNotification";
	
	/**
	 * Unknown stays until parse or setTarget runs, and it matches none of the specific targets the
	 * subclasses check for.
	 */
	Target target = Target.Unknown;
	Action action = Action.Unknown;
	String message = null;
	String icon = null;
	String campaignId = null;
	
	/**
	 * Defaults to true, and parse replaces it only when the ShowNotification key is present.
	 */
	boolean showNotification = true;
	
	
	@Override
	public Target getTarget() {
		return target;
	}

	@Override
	public Action getAction() {
		return action;
	}

	@Override
	public void setTarget(Target target) {		
		this.target = target;
	}
	
	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.Notification#setScreen(com.syvetra.marketing.notification.Notification.Action)
	 */
	@Override
	public void setScreen(Action action) {
		this.action = action;
		
	}

	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.Notification#setMessage(java.lang.String)
	 */
	@Override
	public void setMessage(String message) {
		this.message = message;
	}

	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.Notification#getMessage()
	 */
	@Override
	public String getMessage() {
		return message;
	}
	
	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.Notification#setIcon(java.lang.String)
	 */
	@Override
	public void setIcon(String icon) {
		this.icon = icon;		
	}

	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.Notification#getIcon()
	 */
	@Override
	public String getIcon() {
		return icon;
	}

	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.Notification#parse(java.util.Map)
	 */
	@Override
	public boolean parse(Map<String, String> notification) {
		boolean ret = false;
		
		try {
			// A null map returns false without touching any field.
			if (notification != null) {
				// Enum.valueOf throws on a missing key (null) or on a name that is not a constant,
				// such as "browser" in lower case. The catch turns that into false, but target may
				// already hold its new value if only the action fails.
				target   = Target.valueOf(notification.get(NotificationKeys.TARGET_KEY));
				action   = Action.valueOf(notification.get(NotificationKeys.ACTION_KEY));
				message  = notification.get(NotificationKeys.MESSAGE_KEY);
				icon     = notification.get(NotificationKeys.ICON_KEY);
				campaignId = notification.get(NotificationKeys.CAMPAIGN_ID_KEY);
				
				if (notification.containsKey(NotificationKeys.SHOW_NOTIFICATION_KEY)) {
					// Boolean.valueOf gives true only for "true" in any letter case, so a value
					// like "yes" or "1" sets this to false.
					showNotification = Boolean.valueOf(notification.get(NotificationKeys.SHOW_NOTIFICATION_KEY));
				}
				
				// Message, icon and campaign ID may still be null here, since only target and
				// action must parse.
				ret = true;
			}
		}
		catch (Exception e) {
			Log.exception(e);
		}
		
		return ret;
	}


	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.Notification#setCampaignId(java.lang.String)
	 */
	@Override
	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;		
	}


	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.Notification#getCampaignId()
	 */
	@Override
	public String getCampaignId() {
		return campaignId;
	}


	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.Notification#isShowNotification()
	 */
	@Override
	public boolean isShowNotification() {
		return showNotification;
	}


	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.Notification#setShowNotification(boolean)
	 */
	@Override
	public void setShowNotification(boolean showNotification) {
		this.showNotification = showNotification;
	}
}
