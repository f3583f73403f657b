/*
 * Reads an in-app product offer: the common fields come from the base parse, and the product
 * details come from the JSON text under Params. The details are read only when the target is App
 * and the action is InAppProduct. The offer counts as valid only with a non-empty SKU and an
 * expiration date; every other detail is optional and keeps its current value when absent. Getters
 * and setters expose the same values to code that builds or reads offers.
 */
package com.syvetra.marketing.notification;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.TimeUtils;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class InAppProductNotification extends BaseNotification
		implements ProductInfo {

	/**
	 * Empty strings and zero mean not supplied. Parse leaves each field at its current value when
	 * its key is absent, so a reused object keeps the previous payload's values.
	 */
	private String sku = "";	
	private String replaceSku = "";
	private long discount = 0;
	/**
	 * Stays null unless parsed or set, and a null here makes parse return false.
	 */
	private Date expirationDate = null;
	private long order = 0;
	private String productRef = "";
	private int months = 0;
	private int devices = 0;
	
	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.Notification#parse(java.util.Map)
	 */
	@Override
	public boolean parse(Map<String, String> notification) {
		boolean ret = false;
		
		try {
			// A false base result, such as an unknown Target name, skips all product parsing.
			if (super.parse(notification)) {
				if (isAppTarget(target)
				    && isInAppProductAction(action)) {
		
					// A malformed Params value throws here and is caught below, returning false.
					JSONObject jsonObj = new JSONObject(notification.get(NotificationKeys.PARAMS_KEY));
					if (jsonObj != null) {
						// Stays empty when the key is absent, which skips the date parsing step
						// below.
						String expirationDateStr = "";
						
						if (jsonObj.has(NotificationKeys.SKU_ID_KEY)) {
							sku = jsonObj.getString(NotificationKeys.SKU_ID_KEY);					
						}
						
						if (jsonObj.has(NotificationKeys.REPLACE_SKU_ID_KEY)) {
							replaceSku = jsonObj.getString(NotificationKeys.REPLACE_SKU_ID_KEY);					
						}
						
						if (jsonObj.has(NotificationKeys.DISCOUNT_KEY)) {
							// getLong throws on a value that is not a number, such as "ten".
							// Fields read before that keep their new values while parse returns
							// false.
							discount = jsonObj.getLong(NotificationKeys.DISCOUNT_KEY);					
						}

						if (jsonObj.has(NotificationKeys.EXPIRATION_DATE_KEY)) {
							expirationDateStr = jsonObj.getString(NotificationKeys.EXPIRATION_DATE_KEY);
						}
						
						if (jsonObj.has(NotificationKeys.ORDER_KEY)) {
							order = jsonObj.getLong(NotificationKeys.ORDER_KEY);					
						}
						
						if (jsonObj.has(NotificationKeys.PRODUCT_REF_KEY)) {
							productRef = jsonObj.getString(NotificationKeys.PRODUCT_REF_KEY);					
						}
						
						if (jsonObj.has(NotificationKeys.MONTHS_KEY)) {
							months = jsonObj.getInt(NotificationKeys.MONTHS_KEY);					
						}
						
						if (jsonObj.has(NotificationKeys.DEVICES_KEY)) {
							devices = jsonObj.getInt(NotificationKeys.DEVICES_KEY);					
						}
						
						// Parsing waits until every key is read. If TimeUtils.parseIsoDate throws,
						// the catch logs it and parse returns false.
						if (!expirationDateStr.isEmpty()) {
							expirationDate =  TimeUtils.parseIsoDate(expirationDateStr);
						}
						
						// Example: Params with SkuID "pro" but no ExpirationDate leaves
						// expirationDate null on a fresh object, so the result is false even
						// though the SKU was stored.
						ret = sku.isEmpty() == false && expirationDate != null ? true : false;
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
	 * Checks if the action is to offer an in-app product
	 *
	 * @param action Notification's action
	 * @return true if the action is to offer an in-app product, false otherwise
	 */
	private boolean isInAppProductAction(Action action) {
		return (action == Action.InAppProduct);		
	}

	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.ProductInfo#setSku(java.lang.String)
	 */
	@Override
	public void setSku(String sku) {
		this.sku = sku;
	}

	/* (non-Javadoc)
	 * @see com.syvetra.marketing.notification.ProductInfo#getSku()
	 */
	@Override
	public String getSku() {
		return sku;
	}

	@Override
	public void setReplaceSku(String replaceSku) {
		this.replaceSku = replaceSku;		
	}

	@Override
	public String getReplaceSku() {
		return replaceSku;
	}

	@Override
	public void setDiscount(long discount) {
		this.discount = discount;
	}

	@Override
	public long getDiscount() {
		return discount;
	}

	@Override
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;			
	}

	@Override
	public Date getExpirationDate() {
		return expirationDate;
	}

	@Override
	public long getOrder() {
		return order;
	}

	@Override
	public void setOrder(long order) {
		this.order = order;		
	}

	@Override
	public String getProductRef() {
		return productRef;
	}

	@Override
	public void setProductRef(String productRef) {
		this.productRef = productRef;		
	}

	/**
	 * Months and devices are not part of ProductInfo, so callers need the concrete type to read
	 * them.
	 */
	public int getMonths() {
		return months;
	}

	public void setMonths(int months) {
		this.months = months;
	}

	public int getDevices() {
		return devices;
	}

	public void setDevices(int devices) {
		this.devices = devices;
	}		
}
