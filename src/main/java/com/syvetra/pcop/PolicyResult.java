/*
 * Plain holder pairing an integer result code, 0 until set, with a list of response items, null
 * until set.
 */
package com.syvetra.pcop;

import com.syvetra.pcop.ServiceBroker.ResponseItem;

import java.util.ArrayList;

/**
 * 
 * Holds a result code and a list of response items.
 *
 */
public class PolicyResult {

	private int resultCode = 0;
	ArrayList<ResponseItem> policyItems = null;
	
	public ArrayList<ResponseItem> getPolicyItems() {
		return policyItems;
	}
	
	public void setPolicyItems(ArrayList<ResponseItem> policyItems) {
		this.policyItems = policyItems;
	}
	
	public int getResultCode() {
		return resultCode;
	}
	
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
}
