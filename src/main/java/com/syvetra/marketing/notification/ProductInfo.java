package com.syvetra.marketing.notification;

import java.util.Date;

/**
 * Product offer data read from a notification's params. InAppProductNotification requires only the
 * SKU and the expiration date, and the other values keep their defaults when absent. Months and
 * devices are not part of this interface.
 */
public interface ProductInfo {
	
	/**
	 * Sets the SKU
	 *
	 * @param sku Product's SKU
	 */
	public void setSku(String sku);
	
	/**
	 * Gets the SKU
	 *
	 * @return The product's SKU
	 */
	public String getSku();	

	/**
	 * Sets the SKU to be replaced
	 * 
	 * @param sku The product's SKU to be replaced
	 */	
	public void setReplaceSku(String sku);

	/**
	 * Gets the SKU to be replaced
	 * 
	 * @return The product's SKU to be replaced
	 */
	public String getReplaceSku();
	
	/**
	 * Sets the discount applied to the product
	 * 
	 * @param discount Discount
	 */	
	public void setDiscount(long discount);
	
	/**
	 * Gets the discount applied to the product
	 * 
	 * @return The discount
	 */	
	public long getDiscount();
	
	/**
	 * Sets the expiration date of the promotion
	 * 
	 * @param date Expiration date
	 */	
	public void setExpirationDate(Date date);
	
	/**
	 * Gets the expiration date of the promotion
	 * 
	 * @return Expiration date
	 */
	public Date getExpirationDate();
	
	/**
	 * Gets the notification's order
	 *
	 * @return order
	 */	
	public long getOrder();
	
	/**
	 * Sets the notification's order
	 *
	 * @param order
	 */	
	public void setOrder(long order);
	
	/**
	 * Gets the product reference
	 *
	 * @return Product reference
	 */	
	public String getProductRef();
	
	/**
	 * Sets the product reference
	 * 
	 * @param productRef  Product reference
	 */	
	public void setProductRef(String productRef);
	
}
