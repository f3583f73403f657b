package com.syvetra.marketing.notification;

/**
 * Upgrade data: the package name and the version number, read from the params object.
 */
public interface UpgradeInfo {
	
	/**
	 * Sets the package version
	 *
	 * @param version Version
	 */
	public void setVersion(long version);
	
	/**
	 * Gets the version
	 *
	 * @return Version
	 */
	public long getVersion();

	/**
	 * Sets the package name
	 *
	 * @param packageName Package name
	 */
	public void setPackageName(String packageName);
	
	/**
	 * Gets the package name
	 *
	 * @return Package name
	 */
	public String getPackageName();
}
