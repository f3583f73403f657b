/*
 * Callback that receives the list position of a product chosen for purchase.
 */
package com.syvetra.inappg.shop;

public interface ShowcaseListener 
{
	public void onItemSelected(int position);
}
