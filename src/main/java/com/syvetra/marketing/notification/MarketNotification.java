package com.syvetra.marketing.notification;

import com.syvetra.pandaavapi.utils.Log;

import java.util.Map;

import org.json.JSONObject;

/**
 * Notification for Target.Market with Action.Open. It carries the URL to open in the market.
 */
public class MarketNotification extends BaseNotification
								implements MarketInfo {
	
	private String url = null;
	
	
	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.MarketInfo#getUrl()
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
				// Only a Market/Open pair is accepted. Any other combination returns false without
				// reading the params.
				if (isMarketTarget(target)
				    && isOpenAction(action)) {
		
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
	 * Checks if the target is the Market
	 *
	 * @param target Notification's target
	 * @return true if the target is the Market, false otherwise
	 */
	private boolean isMarketTarget(Target target) {
		return (target == Target.Market);
	}
	
	/**
	 * Checks if the action is to open a link in the market
	 *
	 * @param action Notification's action
	 * @return true if the action is to open a link in the market, false otherwise
	 */
	private boolean isOpenAction(Action action) {
		return (action == Action.Open);		
	}
}
