package com.syvetra.marketing.notification;

/**
 * URL read from the params object of a Market/Open notification.
 */
public interface MarketInfo {
	
	/**
	 * Gets the URL
	 *
	 * @return URL
	 */
	public String getUrl();
}
