/*
 * Callback that receives the message whose action button was pressed.
 */
package com.syvetra.inappg.shop;

public interface MessageActionListener 
{
	public void onMessageAction(ShopMessage message);
}
