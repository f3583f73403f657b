/*
 * Builds the list of running processes shown to the user. listProcesses first scans the numeric
 * directories under /proc through ProcessStatus and, only when that yields nothing, asks the
 * ActivityManager for running app processes and running services. Both paths clear the caller's
 * list and skip our own packages. When the stored hide-system flag is on, they also skip processes
 * judged system by uid. Entries are gathered in a HashSet so duplicates by name and pid collapse
 * before the list is refilled. The flag is read from settings on each call, so setHideSystem takes
 * effect at the next listing.
 */
package com.syvetra.processmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.PackageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * creates a list of running applications
 *  
 * */
public class ProcessLister {

	private static final String TAG = "ProcessMng";	
	
	private static final String HIDE_SYSTEM_KEY= "com.syvetra.apps.processmanager.hidesystem";


	
	public ProcessLister(){
	}

	
	/**
	 * fills the given list with the running processes
	 * 
	 * 
	 *  */
	public void listProcesses(ArrayList<ProcessEntry> entries){
		
		// The caller's list is the output and is cleared before filling, so earlier contents never
		// survive a call.
		collectFromProc(entries);
		
		if(entries.isEmpty()){
			// Fallback for when /proc gave no usable entries; this path clears and refills the
			// list again from the system service.
			collectRunningProcesses(entries);
		}
		
	}
	
	
	
	/**
	 * adds running services and processes to the returned list 
	 * 
	 * */
	private void collectRunningProcesses(ArrayList<ProcessEntry> entries){

		long startTime = System.currentTimeMillis();
		
		Log.i(TAG,"getTaskData procs " + entries.size());

		ActivityManager activityManager = (ActivityManager) App.getAppContext()
		.getSystemService(Context.ACTIVITY_SERVICE);

		SettingsManager settings = new SettingsManager(App.getAppContext());
		boolean hideSystems = settings.getConfigBoolean(HIDE_SYSTEM_KEY, false);
				
	
		//clean list of processes to start over		
		entries.clear();

		long startPs = System.currentTimeMillis();

		// One set serves both loops below; HashSet.add keeps the first entry, so a service with
		// the same name and pid as an app process already added is dropped and the entry stays
		// marked as not a service.
		Set<ProcessEntry> procsSet = new HashSet<ProcessEntry>();

		List<ActivityManager.RunningAppProcessInfo> procs = activityManager.getRunningAppProcesses();
		
		Log.i(TAG,"Time call system process list " + (System.currentTimeMillis()-startPs) + " ms");

		// When getRunningAppProcesses returns null, only the services below can fill the list.
		if (procs != null) 
		{
			long getAppNameTime = 0;

			PackageManager pm = PackageUtils.getPackageManager();
			
			for (ActivityManager.RunningAppProcessInfo info : procs) 
			{
				if(
						(hideSystems && isSystemProcess(info.processName, info.uid))
						|| isExcludedProcess(info.processName)){
					continue;
				}
					
				ProcessEntry entry = new ProcessEntry();
				
				entry.processName = info.processName;
				entry.pid = info.pid;
				entry.uid = info.uid;
				
				

				long startGetAppName = System.currentTimeMillis();

				if(pm!=null){
					// The label stays null when no PackageManager is available.
					entry.label = PackageUtils.getAppLabel(pm,info.processName);									
				}

				long endGetAppName = System.currentTimeMillis();

				getAppNameTime+= (endGetAppName-startGetAppName);

				// Computed even when hideSystems is off, so the flag is available for display
				// regardless of filtering.
				entry.isSystem = isSystemProcess(info.processName, info.uid);
				entry.isService = false;


				Log.v(TAG,"**************************************");
				Log.v(TAG,"process " + info.processName);
				Log.v(TAG,"label " + entry.label);
				Log.v(TAG,"pid " + info.pid);
				Log.v(TAG,"uid " + info.uid);
				Log.v(TAG,"importance " + info.importance);

				procsSet.add(entry);
			}

			Log.i(TAG,"Time Total getApplicationName " + getAppNameTime + " ms");
			

			Log.i(TAG,"getTaskData procs size " + procsSet.size());

		}else{
			Log.i(TAG,"no running processes");
		}

		Log.i(TAG,"Time process list " + 
				(System.currentTimeMillis()-startPs) + " ms");


		// At most 50 services are requested; any beyond that are not listed.
		final int MAX_SERVICES = 50;

		
		List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(MAX_SERVICES);
		
		Log.i(TAG,"Time call system services list " + 
				(System.currentTimeMillis()-startPs) + " ms");


		if(services!=null){
			
			PackageManager pm = PackageUtils.getPackageManager();
			
			long getAppNameTime = 0;

			for (ActivityManager.RunningServiceInfo info : services) 
			{
				// Services with pid 0 are skipped since there is no running process to attach them
				// to.
				if(	
						(info.pid == 0 ||
						(hideSystems && isSystemProcess(info.process, info.uid)))
						|| isExcludedProcess(info.process)						
				){
					continue;
				}

				ProcessEntry entry = new ProcessEntry();
				entry.processName = info.process;
				entry.pid = info.pid;
				entry.uid = info.uid;

				long startGetAppName = System.currentTimeMillis();

												
				if(pm!=null){
					entry.label = PackageUtils.getAppLabel(pm,info.process);
				}

				long endGetAppName = System.currentTimeMillis();

				getAppNameTime+= (endGetAppName-startGetAppName);
				
				entry.isSystem = isSystemProcess(info.process, info.uid);
				entry.isService = true;

				Log.i(TAG,"**************************************");
				Log.i(TAG,"service  " + info.process);
				Log.i(TAG,"label " + entry.label);
				Log.i(TAG,"pid " + info.pid);
				Log.i(TAG,"uid " + info.uid);
				Log.i(TAG,"flags " + info.flags);

				procsSet.add(entry);

			}

			Log.i(TAG,"Time Total getApplicationName " + getAppNameTime + " ms");

		}else{
			Log.i(TAG,"no running services");
		}
		
		
		Log.i(TAG,"Time services list " + 
				(System.currentTimeMillis()-startPs) + " ms");

		
		long startSet = System.currentTimeMillis();

		// Entries arrive in the set's iteration order; no sorting happens here.
		entries.addAll(procsSet);
		
		
		long totalTime = System.currentTimeMillis() - startTime;
		
		Log.i(TAG,"Total time " + 
				totalTime + " ms");
		
	}

	//The start of the range of user UIDs
	private final int MIN_USER_UID = 10000;

	/*
	 * checks if a process is a system process
	 */
	private boolean isSystemProcess(String process, int uid)
	{
		boolean result = false;

		// Only the uid decides the result: uid 1000 gives true, 10113 gives false, and -1 from a
		// failed uid read in ProcessStatus also counts as system.
		if(uid < MIN_USER_UID)
		{ // Check for a system uid
			Log.i(TAG,"System process with uid < 10000 "  + process);
			result = true;
		}

		if(process.startsWith("com.android") ||
				process.startsWith("android")||
				process.equals("system"))
		{
			// system names are only logged
			Log.i(TAG,"System process by name "  + process);
		}
		

		return result;
	}

	
	
	/**
	 * checks if a process is one that should be excluded from the list:
	 *   our process
	 * 
	 *  */
	private boolean isExcludedProcess(String processName){
		
		// Any process whose name starts with "com.syvetra" is excluded, whether or not the
		// package-name lookup succeeds.
		boolean result = false;
		boolean isUs = false;
		
		try{
			// contentEquals matches the whole process name only; if the lookup throws, the error
			// is logged and isUs stays false.
			isUs = App.getAppPackageName().contentEquals(processName);
		}
		catch(Exception e){
			Log.exception(e);
		}
		
		//if it is us or one of our own packages
		if(isUs || 
				processName.startsWith("com.syvetra")
				){
			result = true;
		}

		
		return result;
		
	}
	
	
	/**
	 * says if processes set as systems or services should be filtered out or not.
	 * 
	 *  */
	public boolean isHideSystem(){

		SettingsManager settings = new SettingsManager(App.getAppContext());		
		// Defaults to false, so system processes are shown until the flag is stored.
		return settings.getConfigBoolean(HIDE_SYSTEM_KEY,false);
		
	}
	
	
	/**
	 *  sets if processes set as systems or services should be filtered out or not.
	 * 
	 * */
	public void setHideSystem(boolean b){
		
		SettingsManager settings = new SettingsManager(App.getAppContext());
       	// Only stores the flag; the visible list changes on the next listProcesses call.
       	settings.setConfigBool(HIDE_SYSTEM_KEY, b);
        
	}
	

	
	
	
	
	/**
	 * fills the given list with the processes read from /proc
	 * 
	 * 
	 *  */
	private void collectFromProc(ArrayList<ProcessEntry> entries){
		
		long startTime = System.currentTimeMillis();
		
		long startPs = System.currentTimeMillis();
		
		List<ProcessStatus> procs = readProcDirectories();
		
		Log.i(TAG,"obtained " + procs.size() + " processes from PROC");
		
		
		SettingsManager settings = new SettingsManager(App.getAppContext());
		boolean hideSystems = settings.getConfigBoolean(HIDE_SYSTEM_KEY, false);
		
	
		//clean list of processes to start over		
		entries.clear();

		startPs = System.currentTimeMillis();

		Set<ProcessEntry> procsSet = new HashSet<ProcessEntry>();

					
		Log.i(TAG,"Time call system process list " + 
				(System.currentTimeMillis()-startPs) + " ms");
		

		startPs=System.currentTimeMillis();
		
		
		// An empty result leaves entries empty, which makes listProcesses fall back to the system
		// service.
		if(procs != null && !procs.isEmpty())
		{
			long getAppNameTime = 0;

			PackageManager pm = PackageUtils.getPackageManager();
			
			for (ProcessStatus info : procs) 
			{
				if(
						(hideSystems && isSystemProcess(info.getCmdline(), info.getUid()))
						|| isExcludedProcess(info.getCmdline())){
					continue;
				}
					
				ProcessEntry entry = new ProcessEntry();
				
				// The command line serves as the process name, so the label is looked up by it as
				// well.
				entry.processName = info.getCmdline();
				entry.pid = info.getPid();
				entry.uid = info.getUid();
				
				

				long startGetAppName = System.currentTimeMillis();

				if(pm!=null){
					entry.label = PackageUtils.getAppLabel(pm,info.getCmdline());									
				}

				long endGetAppName = System.currentTimeMillis();

				getAppNameTime+= (endGetAppName-startGetAppName);

				// The uid comes from /proc/<pid>/status and is -1 when it couldn't be read, which
				// isSystemProcess treats as system.
				entry.isSystem = isSystemProcess(info.getCmdline(), info.getUid());
				entry.isService = false;


				Log.v(TAG,"**************************************");
				Log.v(TAG,"process " + info.getCmdline());
				Log.v(TAG,"label " + entry.label);
				Log.v(TAG,"pid " + info.getPid());
				Log.v(TAG,"uid " + info.getUid());
				

				procsSet.add(entry);
			}

			Log.i(TAG,"Time Total getApplicationName " + getAppNameTime + " ms");
			

			Log.i(TAG,"getTaskData procs size " + procsSet.size());

		}else{
			Log.i(TAG,"no running processes");
		}

		
		entries.addAll(procsSet);
		
		
		long totalTime = System.currentTimeMillis() - startTime;
		
		Log.i(TAG,"Total time " + 
				totalTime + " ms");
		
	}
	
	
	/**
	 * returns all the process directories  
	 * 
	 *  */
	public static List<ProcessStatus> readProcDirectories() {
		
	    List<ProcessStatus> processes = new ArrayList<ProcessStatus>();
	    
	    // Each numeric subdirectory of /proc stands for one pid; names such as "self" fail
	    // parseInt and are skipped.
	    File dir = new File("/proc");
	    
	    File[] subDirs = dir.listFiles();
	    
	    for (File subDir : subDirs) {
	        if (subDir.isDirectory()) {
	            int id;
	            try {
	                id = Integer.parseInt(subDir.getName());
	            } catch (NumberFormatException ex) {
	                continue;
	            }
	            try {
            
	            	// The constructor logs its own read failures and gives a null command line or
	            	// uid -1 instead of throwing.
	            	ProcessStatus ps = new ProcessStatus(id);
	            	
	            	//skip entries without a usable command line
	            	if(ps.getCmdline()==null || ps.getCmdline().isEmpty() || ps.getCmdline().contains("/")){
	            		// Names containing a slash, such as a path like /system/bin/daemon, are
	            		// skipped, so only names without a path remain.
	            		continue;
	            	}
	            	
	                processes.add(new ProcessStatus(id));	              
	                
	            } catch (Exception ex) {
	            	Log.exception(ex);	                
	            	Log.i(TAG, "Error reading from /proc/" + id);
	            }
	        }
	    }

	    // The returned list may be empty, which listProcesses treats as the signal to fall back.
	    return processes;
	}
	

}
