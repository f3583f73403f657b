/*
 * Gson-serialised wrapper whose offer list is written under the DATA key and wrapped by
 * Collections.synchronizedList in the constructor.
 */
package com.syvetra.inappg;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OfferStore {
	
	@SerializedName("DATA")
	private List<InAppProductInfo> data;
	
	public OfferStore() {
		data=Collections.synchronizedList(new ArrayList<InAppProductInfo>());
	}
	
	public List<InAppProductInfo> getData() {
		return data;
	}
}
