package com.syvetra.inappg.shop;

/**
 * Position indexes the list after ShopShowcaseFragment sorts it by order.
 */
public interface PurchaseListener 
{
	/**
	 * Indicates the purchase of an item.
	 * @param position: position of the product in the list of products
	 */
	public void onPurchaseRequested(int position);
}
