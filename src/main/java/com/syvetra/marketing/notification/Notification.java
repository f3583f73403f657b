package com.syvetra.marketing.notification;

import java.util.Map;

/**
 * Common contract for notifications built from a string map. parse fills the object and reports
 * whether it can be used.
 */
public interface Notification {
	/**
	 * Constant names must match the payload's Target value exactly, because it is looked up with
	 * valueOf. Unknown is the value before parsing.
	 */
	public enum Target {
		Unknown,
		Browser,
		Market,
		App
	};
	
	/**
	 * Looked up by exact name like Target. Each notification class accepts exactly one
	 * Target/Action pair.
	 */
	public enum Action {
		Unknown,
		View,
		Open,
		ShowScreen,
		Upgrade,
		InAppProduct,
		InAppPromo
	};
	
	/**
	 * Sets the action to be performed when accessing the notification
	 *
	 * @param screen Action to be performed
	 */
	public void setScreen(Action screen);
	
	/**
	 * Sets the target
	 *
	 * @param Target
	 */
	public void setTarget(Target target);
	
	/**
	 * Defaults to true, and is changed by parse only when the payload carries ShowNotification.
	 */
	public void setShowNotification(boolean showNotification);
	
	/**
	 * Parses the notification data and returns if the notification is valid
	 *
	 * @param notification Notification data
	 * @return true if the notification is valid, false otherwise
	 */
	public boolean parse(Map<String, String> notification);
	
	/**
	 * Sets the notification message
	 *
	 * @param Notification message
	 */
	public void setMessage(String message);

	/**
	 * Sets the notification icon
	 *
	 * @param Icon
	 */
	public void setIcon(String icon);
	
	/**
	 * Sets the campaign ID related to the notification
	 *
	 * @param Campaign ID
	 */
	public void setCampaignId(String campaignId);
	
	/**
	 * Gets the target
	 *
	 * @return Target
	 */
	public Target getTarget();
	
	/**
	 * Gets the action to be performed when accessing the notification
	 *
	 * @return Action to be performed
	 */
	public Action getAction();


	/**
	 * Gets the notification message
	 *
	 * @return Notification message
	 */
	public String getMessage();

	/**
	 * Gets the notification icon
	 *
	 * @return Notification icon
	 */
	public String getIcon();
	
	/**
	 * Gets the campaign ID related to the notification
	 *
	 * @return Campaign ID
	 */
	public String getCampaignId();
	
	public boolean isShowNotification();
}
