package com.syvetra.marketing.notification;

import com.syvetra.pandaavapi.utils.Log;

import java.util.Map;

import org.json.JSONObject;

/**
 * Notification for Target.Browser with Action.View. It carries the URL to open in the web browser.
 */
public class BrowserNotification extends BaseNotification
								 implements BrowserInfo {
	
	private String url = null;
	
	
	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.BrowserInfo#getUrl()
	 */
	@Override
	public String getUrl() {
		return url;
	}

	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.Notification#parse(java.util.Map)
	 */
	@Override
	public boolean parse(Map<String, String> notification) {
		boolean ret = false;
		
		try {
			if (super.parse(notification)) {
				// Only a Browser/View pair is accepted. Any other combination returns false
				// without reading the params.
				if (isBrowserTarget(target)
				    && isViewAction(action)) {
		
					JSONObject jsonObj = new JSONObject(notification.get(NotificationKeys.PARAMS_KEY));
					if (jsonObj != null) {
		
						// Url is required. getString throws when it is missing, so parse returns
						// false through the catch.
						url = jsonObj.getString(NotificationKeys.URL_KEY);
		
						ret = url != null ? true : false;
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
	 * Checks if the target is the Browser
	 *
	 * @param target Notification's target
	 * @return true if the target is the Browser, false otherwise
	 */
	private boolean isBrowserTarget(Target target) {
		return (target == Target.Browser);
	}
	
	/**
	 * Checks if the action is to view a page in the web browser
	 *
	 * @param action Notification's action
	 * @return true if the action is to view a page in the web browser, false otherwise
	 */
	private boolean isViewAction(Action action) {
		return (action == Action.View);		
	}
}
