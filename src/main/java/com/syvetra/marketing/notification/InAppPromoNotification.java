package com.syvetra.marketing.notification;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.TimeUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Notification for Target.App with Action.InAppPromo. It holds a promo code, the expiration date
 * as the raw payload string, and a number of days.
 */
public class InAppPromoNotification extends BaseNotification 
	                                implements PromoInfo {
	
	private String code = null;
	private String expirationDate = null;
	/**
	 * -1 marks days as not set. parse rejects any value of 0 or below.
	 */
	private int days = -1;
	
	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.Notification#parse(java.util.Map)
	 */
	@Override
	public boolean parse(Map<String, String> notification) {
		boolean ret = false;
		
		try {
			if (super.parse(notification)) {
				if (isAppTarget(target)
				    && isInAppPromoAction(action)) {
		
					JSONObject jsonObj = new JSONObject(notification.get(NotificationKeys.PARAMS_KEY));
					if (jsonObj != null) {
		
						if (jsonObj.has(NotificationKeys.CODE_KEY)) {
							code = jsonObj.getString(NotificationKeys.CODE_KEY);
						}

						if (jsonObj.has(NotificationKeys.EXPIRATION_DATE_KEY)) {
							expirationDate = jsonObj.getString(NotificationKeys.EXPIRATION_DATE_KEY);
							// The parsed result is not kept. The raw string is what gets stored
							// and returned by getExpirationDate.
							TimeUtils.parseIsoDate(expirationDate);
						}

						if (jsonObj.has(NotificationKeys.DAYS_KEY)) {
							days = jsonObj.getInt(NotificationKeys.DAYS_KEY);
						}

						// Valid only with a non-empty code, a non-empty expiration date and at
						// least 1 day.
						ret = code == null || code.isEmpty() || expirationDate == null || expirationDate.isEmpty() || days <= 0 ? false : true;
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
	 * Checks if the action is to offer an in-app promo
	 *
	 * @param action Notification's action
	 * @return true if the action is to offer an in-app promo, false otherwise
	 */
	private boolean isInAppPromoAction(Action action) {
		return (action == Action.InAppPromo);		
	}
	

	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.PromoInfo#setCode(java.lang.String)
	 */
	@Override
	public void setCode(String code) {
		this.code = code;
	}

	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.PromoInfo#getCode()
	 */
	@Override
	public String getCode() {
		return code;
	}

	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.PromoInfo#setExpirationDate(java.lang.String)
	 */
	@Override
	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
		
	}

	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.PromoInfo#getExpirationDate()
	 */
	@Override
	public String getExpirationDate() {
		return expirationDate;
	}

	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.PromoInfo#setDays(int)
	 */
	@Override
	public void setDays(int days) {
		this.days = days;		
	}

	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.PromoInfo#getDays()
	 */
	@Override
	public int getDays() {
		return days;
	}
}
