/*
 * Callback contract that reports a click on an item by its list position.
 */
package com.syvetra.inappg.shop;

public interface ItemClickListener 
{
	public void onItemClick(int position);
}
