/*
 * Holds one running process or service for display and orders entries by a sort mode kept in
 * settings. The mode sits in one static field shared by every entry, so each constructor call and
 * each saveSortOrder call changes how all existing entries compare. Set identity is the process
 * name plus the pid.
 */
package com.syvetra.processmanager;

import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;

public class ProcessEntry implements Comparable {
	
	public static final int SORT_BY_NAME=1;
	public static final int SORT_BY_START_TIME=2;
	public static final int SORT_BY_MEMORY=3;
	
	private static final String ORDER_MODE_KEY="com.syvetra.apps.processmanager.ordermode";
	
	private static int sortOrder=0;

	String label;
	String processName;
	int pid;
	int uid;
	double cpuUsage;
	long startTime;
	long memorySize;
	
	boolean isSystem;
	boolean isService;
	
	public ProcessEntry()
	{
		// Re-reading the stored mode here makes a value saved through saveSortOrder apply to every
		// list built afterwards.
		sortOrder = loadSortOrder();
		
	}
	public int compareTo(Object another){
		
		ProcessEntry e = (ProcessEntry) another;
		
		return compareWith(e);
		
	}
	
	public int compareWith(ProcessEntry e){
		
		int result = 0;
		
		
		switch (sortOrder) {
		case SORT_BY_NAME:
			//by name
			result = label.compareTo(e.label);
			break;
		case SORT_BY_MEMORY:
			//by memory
			if(memorySize != e.memorySize){
				// Larger memory sorts first: comparing 100 against 200 gives 1, so the 200 entry
				// comes before it; equal sizes leave result at 0.
				result = (memorySize < e.memorySize)?1:-1;
			}
			break;
		case SORT_BY_START_TIME:
			//by start-time				
			if(startTime != e.startTime){
				// Later start times sort first, by the same sign rule as memory.
				result = (startTime < e.startTime)?1:-1;
			}
			break;
		default:
			result = label.compareTo(e.label);
			break;
		}		
		
		return result;
	}
	
	
	public boolean equals(Object o){

		ProcessEntry e = (ProcessEntry) o;
		
		return processName.equals(e.processName) && pid == e.pid; 
		
	}

	
	public int hashCode(){
		
		// Builds the hash from the same two fields equals uses; "app1" with pid 2 and "app" with
		// pid 12 share a hash, but equals still tells them apart.
		String key = processName + pid;
		
		return key.hashCode();
		
	}
	
	
	
	public static int loadSortOrder(){
		
		 SettingsManager settings = new SettingsManager(com.syvetra.utils.App.getAppContext());
		 
		 // Falls back to ordering by name when no mode has been stored yet.
		 return settings.getConfigInt(ORDER_MODE_KEY, SORT_BY_NAME);  
		 
		
	}
	
	public static void saveSortOrder(int order){
		
		 SettingsManager settings = new SettingsManager(com.syvetra.utils.App.getAppContext());
		 
		 settings.setConfigInt(ORDER_MODE_KEY, order);
		 
		 sortOrder = order;
		
	}
	
}
