package com.syvetra.marketing.notification;

/**
 * URL read from the params object of a Browser/View notification.
 */
public interface BrowserInfo {
	
	/**
	 * Gets the URL
	 *
	 * @return URL
	 */
	public String getUrl();
}
