package com.syvetra.marketing.notification;

/**
 * Promo code data. Unlike ProductInfo, the expiration date is kept as the raw string from the
 * payload, not as a Date.
 */
public interface PromoInfo {
	
	/**
	 * Sets the promo code
	 *
	 * @param code Promo code
	 */
	public void setCode(String code);
	
	/**
	 * Gets the promo code
	 *
	 * @return  The promo code
	 */
	public String getCode();

	/**
	 * Sets expiration date
	 *
	 * @param expirationDate expiration date
	 */
	public void setExpirationDate(String expirationDate);
	
	/**
	 * Gets expiration date
	 *
	 * @return expiration date
	 */
	public String getExpirationDate();

	/**
	 * Sets the days the promo will be active
	 *
	 * @param days Number of allowed days
	 */
	public void setDays(int days);

	/**
	 * Gets the days the promo will be active
	 *
	 * @return number of allowed days
	 */
	public int getDays();
}
