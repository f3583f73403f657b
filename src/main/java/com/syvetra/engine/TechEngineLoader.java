package com.syvetra.engine;

import android.annotation.SuppressLint;
import android.content.Context;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.ILoaderInterface;
import com.syvetra.pandaavapi.commons.IIEXMQuery;
import com.syvetra.pandaavapi.engine.IEventInterface;
import com.syvetra.pandaavapi.engine.ITechnologyInterface;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.updater.UpdateManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.SignatureFile;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Semaphore;

import org.apache.commons.io.FileUtils;

/**
 * This class loads the technology JAR file and obtains its interfaces through reflection
 *
 */
public class TechEngineLoader {

	/**
	 * TechEngineLoader loads the engine jar in its own class loader and reaches it only through
	 * reflection. All access to the loaded engine goes through the synchronized instance methods
	 * below.
	 */
	private static final String LOG_TAG = "TechLoader";
	
	Object          					techObject = null;
	Method								versionMethod = null;
	Method								interfaceMethod = null;
	public static final String 			JAR_NAME="pandaavtech.jar";
	
	private static TechEngineLoader 	instance = null;

    /**
     * References control
     */
    static final int MAX_PERMITS = 2147483647;
    /**
     * Starts with every permit free. A reader holds 1 permit and a writer holds all 2147483647, so
     * a writer excludes readers and other writers. A release without a matching acquire would push
     * the count past Integer.MAX_VALUE.
     */
    static Semaphore techUsageSemaphore = new Semaphore(MAX_PERMITS);
	
	
	/**
	 * Prevent instantiations
	 */
	private TechEngineLoader()
	{
		
	}
	
	/**
	 * getInstance method.
	 * Use this method to get the single instance. 
	 * @param context
	 * @return
	 */
	public static synchronized TechEngineLoader getInstance(Context context)
	{
		// The instance is only built once the engine file exists or has been copied from
		// resources. A failed initialize leaves it null, so the next call tries again.
		if((instance == null) && checkEngineExists())
		{
			instance = new TechEngineLoader();
			if(!instance.initialize(CommonUtils.getEngineFilePath(JAR_NAME),true,true))
			{
				instance = null;
			}

		}
	
		return instance;
	}
	
	/**
	 * Method that loads the classes from the JAR file and obtains the methods.
	 * @param jarFile
	 * @param restoreFactory
	 * @param update
	 * @return
	 */
	@SuppressLint("NewApi")
	private synchronized boolean initialize(String jarFile, boolean restoreFactory, boolean update) {
		boolean result = true;
		
		Log.i(LOG_TAG,"tech initializeEx " + jarFile);
		
		// Before loading, finish any update recorded as pending. update() stores the pending file
		// before extracting, so an update cut off part way is redone here.
		if(update == true)
		{
			String needCompleteUpdateFile = getNeedCompleteUpdate();
			
			if(needCompleteUpdateFile != null)
			{
				if(completeUpdate(needCompleteUpdateFile)==true)
				{
					// Update complete
					resetNeedCompleteUpdate();
				}
			}
		}

        // Internal storage where the DexClassLoader writes the optimized dex file to.
        File dex = App.getAppContext().getDir("outdex", 0);
		
        Log.i(LOG_TAG,"Calling DexClassLoader");
        techObject = null;
        versionMethod = null;
        interfaceMethod = null;
        // The app class loader is the parent, so the shared interface types resolve to the same
        // classes on both sides. The casts to ITechnologyInterface and the others depend on that.
        DexClassLoader cl = new DexClassLoader(jarFile, dex.getAbsolutePath(), null, 
        		App.getAppContext().getClassLoader());
        try {							
			Log.i(LOG_TAG, "Loading class");			
			Class<?> techClass = cl.loadClass("com.syvetra.avtech.TechLoader");
		
			Log.i(LOG_TAG, "Getting new instance");
			techObject = techClass.newInstance();
			
			Class[] 	getVersionParams = new Class[0];
			Log.i(LOG_TAG, "Getting method");
			
			versionMethod = techClass.getMethod("getVersion", getVersionParams);
			
			
			Class[] 	getInterfaceParams = {ILoaderInterface.eInterfaceIdentifiers.class, Object[].class};
			Log.i(LOG_TAG, "Getting method");
			interfaceMethod = techClass.getMethod("getInterface", getInterfaceParams);
			
		} catch (ClassNotFoundException e) {
			Log.exception(e);
		} catch (InstantiationException e) {
			Log.exception(e);
		} catch (IllegalAccessException e) {
			Log.exception(e);
		} catch (NoSuchMethodException e) {
			Log.exception(e);
		} catch (IllegalArgumentException e) {
			Log.exception(e);
		} finally
		{
			// Initialization counts as failed unless both methods were found, even when techObject
			// was created.
			if((versionMethod == null) || (interfaceMethod == null))
			{
				result = false;
			}
		}
			
        
		// Fallback: delete the installed jar and downloads, copy the bundled engine back, then
		// retry once. restoreFactory is false on the retry, so this recursion stops after one
		// level.
		if((result == false) && (restoreFactory == true))
		{
			// Delete pandaavtech.jar file
			Log.i(LOG_TAG, "tech initializeEx. Restoring factory technology");
			File techFile = new File(CommonUtils.getEngineFilePath(JAR_NAME));
			techFile.delete();
			UpdateManager.clearDownloadDir();
			// Check if engine exists
			result = checkEngineExists();
			if(result == true)
			{
				// Try to initialize again
				result = initialize(jarFile, false, false);
			}
		}
		
		Log.i(LOG_TAG, "tech initializeEx returned "+ result);
		return result;
	}
	
	
	/**
	 * Get the technology interface
	 * @return
	 */
	public synchronized ITechnologyInterface getTechInterface()
	{
		ITechnologyInterface result = null;
		try 
		{
			// getInterface takes (identifier, Object[]), so the arguments array is passed as one
			// element of the parameter list.
			Object[] arguments  = {1};
			Object[] parameters = {ILoaderInterface.eInterfaceIdentifiers.ITechnologyInterface, arguments};

			if((interfaceMethod != null) && (techObject != null))
			{
				result = (ITechnologyInterface)interfaceMethod.invoke(techObject, parameters);				
			}
		
		} catch (IllegalArgumentException e) {
			Log.exception(e);
		} catch (IllegalAccessException e) {
			Log.exception(e);
		} catch (InvocationTargetException e) {
			Log.exception(e);
		}

		Log.i(LOG_TAG, "getTechInterface returned " + result);
		
		return (ITechnologyInterface)result;
	}	
	
	
	/**
	 * Get IEXM Interface form tech.
	 * @return
	 */
	public synchronized IIEXMQuery getIexmInterface()
	{
		IIEXMQuery result = null;
		try 
		{
			Object[] arguments  = {null};
			Object[] parameters = {ILoaderInterface.eInterfaceIdentifiers.IIEXMQuery, arguments};

			if((interfaceMethod != null) && (techObject != null))
			{
				result = (IIEXMQuery)interfaceMethod.invoke(techObject, parameters);				
			}
		} catch (IllegalArgumentException e) {
			Log.exception(e);
		} catch (IllegalAccessException e) {
			Log.exception(e);
		} catch (InvocationTargetException e) {
			Log.exception(e);
		}

		Log.i(LOG_TAG, "getIexmInterface returned " + result);
		return (IIEXMQuery)result;
	}	
	
	/**
	 * Get the Event interface
	 * 
	 * @return
	 */
	
	public synchronized IEventInterface getEventInterface()
	{
		IEventInterface result = null;
		try 
		{
			Object[] arguments  = {null};
			Object[] parameters = {ILoaderInterface.eInterfaceIdentifiers.IEventInterface, arguments};

			if((interfaceMethod != null) && (techObject != null))
			{
				result = (IEventInterface)interfaceMethod.invoke(techObject, parameters);			
				if(result != null)
				{

					Class<?> eventInterfaceClass = result.getClass();
					if(eventInterfaceClass != null)
					{
						// Look for a declared "Query" method in the interface class
						Method[] methods = eventInterfaceClass.getDeclaredMethods();
						if(methods != null)
						{
							boolean methodFound = false;
							
							for(Method methodToSearch: methods)
							{
								if(methodToSearch.getName().compareTo("Query") == 0)
								{
									methodFound = true;
									break;
								}
							}
							
							// The interface is discarded when its class declares a "Query" method
							if(methodFound == true)
							{
								result = null;
							}
						}						
					}								
				}				
			}
		
		} catch (IllegalArgumentException e) {
			Log.exception(e);
		} catch (IllegalAccessException e) {
			Log.exception(e);
		} catch (InvocationTargetException e) {
			Log.exception(e);
		}

		Log.i(LOG_TAG, "getEventInterface returned " + result);
		return (IEventInterface)result;
	}
	
	/**
	 * Get the version of the tech interface
	 * @return
	 */
	public synchronized Integer getVersion()
	{
		// Stays -1 when no engine is loaded or the call fails.
		Integer result = -1;
		try {
			if((versionMethod != null) && (techObject != null))
			{
				result = (Integer)versionMethod.invoke(techObject, (Object[])null);				
			}

		} catch (IllegalArgumentException e) {
			Log.exception(e);
		} catch (IllegalAccessException e) {
			Log.exception(e);
		} catch (InvocationTargetException e) {
			Log.exception(e);
		}
		
		Log.i(LOG_TAG, "getVersion returned " + result);
		return result;
	}
	
	/**
	 * Update the jar file and reinitialize it
	 * @param newJarFile
	 * @return
	 */
	public boolean update(String newJarFile)
	{
		// Returns whether the new jar was applied.
		Log.i(LOG_TAG, "update " + newJarFile);
		
		// Let's set we need to do the update
		setNeedCompleteUpdate(newJarFile);
		
		boolean result = completeUpdate(newJarFile);
		if(result == true)
		{
			resetNeedCompleteUpdate();
			// Engine was updated
			result = initialize(CommonUtils.getEngineFilePath(JAR_NAME), false, false);
			if(result == false)
			initialize(CommonUtils.getEngineFilePath(JAR_NAME), true, false);			
		}
		
		return result;
	}
	
	/**
	 * Complete the update of the files
	 * @param newJarFile
	 * @return
	 */
	private boolean completeUpdate(String newJarFile)
	{
		// True only when extraction and removal of the optimized dex folder both succeed. Only
		// then is ENGINE_UPDATED set.
		boolean result = false;
		Log.i(LOG_TAG, "completeUpdate " + newJarFile);

		SignatureFile sig = new SignatureFile();
		if(sig.load(newJarFile) == true)
		{
			// Extract the jar
			if(sig.extractSubSignature(UpdateManager.SigfileType.eAvTechJarSubsig.getTypeId(), CommonUtils.getEngineFilePath(JAR_NAME)) == true)
			{
				// Remove the outdex folder 
				boolean bError = false;
				// Stale optimized output from the previous jar is deleted so the next
				// DexClassLoader rebuilds it from the new file.
				File dex = App.getAppContext().getDir("outdex", 0);
				try {
					FileUtils.deleteDirectory(dex);
				} catch (IOException e) {
					Log.exception(e);
					bError = true;
				}
				
				if(bError == false)
				{
					result = true;
				}
			}
			else
			{
				Log.i(LOG_TAG, "Error extracting subsig " + UpdateManager.SigfileType.eAvTechSigfile.getHexId());
			}
		}
		else
		{
			Log.i(LOG_TAG, "sigfile not correctly loaded");
		}
		
		if(result == true)
		{
			SettingsManager settings = new SettingsManager(App.getAppContext());
			
			settings.setConfigBool(PreferenceKeys.ENGINE_UPDATED, true);
		}
		
		Log.i(LOG_TAG, "completeUpdate returns " + result);
		return result;
	}
	
	
	/**
	 * This function returns a string with the file to update in case there is something pending
	 * @return
	 */
	private String getNeedCompleteUpdate()
	{
		// null means no update is pending. The same value is written back by
		// resetNeedCompleteUpdate.
		String needCompleteUpdate = null;
		SettingsManager settings = new SettingsManager(App.getAppContext());
		if(settings != null)
		{
			needCompleteUpdate = settings.getConfigString(PreferenceKeys.NEED_COMPLETE_UPDATE, null);
		}
		
		Log.i(LOG_TAG, "needCompleteUpdate returns " + needCompleteUpdate);
		return needCompleteUpdate;
	}
	
	
	/**
	 * This function stores the file whose complete update is pending
	 */
	private void setNeedCompleteUpdate(String newJarFile)
	{
		Log.i(LOG_TAG, "setNeedCompleteUpdate " + newJarFile);
		SettingsManager settings = new SettingsManager(App.getAppContext());
		if(settings != null)
		{
			settings.setConfigString(PreferenceKeys.NEED_COMPLETE_UPDATE, newJarFile);
		}
	}
	
	/**
	 * This function notifies that a complete update has been done
	 */
	private void resetNeedCompleteUpdate()
	{
		Log.i(LOG_TAG, "resetNeedCompleteUpdate");
		SettingsManager settings = new SettingsManager(App.getAppContext());
		if(settings != null)
		{
			settings.setConfigString(PreferenceKeys.NEED_COMPLETE_UPDATE, null);

		}		
	}
	
	
	
	/**
	 * Checks if the engine file exists. If it doesn't exist, we copy it
	 * from the resources.
	 * @return
	 */
	private static boolean checkEngineExists()
	{

		// Returns false only when the bundled copy fails. An existing file is accepted without
		// further checks.
		boolean result = true;
		File file = new File(CommonUtils.getEngineFilePath(JAR_NAME));
		if(file.exists() && !file.isDirectory()) {
			Log.i(LOG_TAG, "checkEngineExists engine exists");
		}
		else
		{
			Log.i(LOG_TAG, "checkEngineExists copy default engine");
			Context context = App.getAppContext();		
			
			// Make sure the parent directory exists
			new File(CommonUtils.getEngineFilePath(JAR_NAME)).getParentFile().mkdirs();
			
			context.getResources();
			InputStream inputStream = null;
			FileOutputStream fileOutputStream = null;
			
			try 
			{
			  inputStream = context.getResources().openRawResource(R.raw.pandaavtech);
			 
			  fileOutputStream = new FileOutputStream(CommonUtils.getEngineFilePath(JAR_NAME));
			 
			  // Copies in 1024-byte chunks until read returns -1 at end of stream.
			  byte buf[] = new byte[1024];
			  int len;
			  while((len = inputStream.read(buf)) != -1)
			  {
			    fileOutputStream.write(buf, 0, len);
			  }
			  
			} 
			catch (FileNotFoundException e) 
			{
				Log.exception(e);
				result = false;
			} 
			catch (IOException e) 
			{
				Log.exception(e);
				result = false;
			}
			finally
			{
				// Both streams are closed even after a failed copy. Close errors are only logged
				// and do not change the result.
				if(fileOutputStream != null)
				{
					try {
						fileOutputStream.close();
					} catch (IOException e) {
						Log.exception(e);
					}				
				}
				
				if(inputStream != null)
				{
					try {
						inputStream.close();
					} catch (IOException e) {
						Log.exception(e);
					}				
				}
			}
		}
		
		Log.i(LOG_TAG, "checkEngineExists returns " + result);
		
		return result;		
	}
	
	
	 /**
     * Inform reference has been acquired 
     */
	public static boolean startUsingTech(boolean write)
    {
		Log.i("References", "startUsingTech as " + (write?"writer":"reader"));
		// Returns false when interrupted. In that case Semaphore.acquire has taken no permits.
		boolean result = true;
        if (!write) 
        {
        	try {
				techUsageSemaphore.acquire(1);
			} catch (InterruptedException e) {
				Log.exception(e);
				result = false;
			}
        } else 
        {
            // A writer takes every permit, so it waits until all readers have released theirs
        	try {
				techUsageSemaphore.acquire(MAX_PERMITS);
			} catch (InterruptedException e) {
				result = false;
				Log.exception(e);
				
			}         	
        }
        
        Log.i("References", "Exit startUsingTech as " + (write?"writer ":"reader ") + result);
        return result;
    }
	
    /**
     * Release reference, must be done always, regardless the call is done inside a try/catch block
     * @param write
     */
	public static void stopUsingTech(boolean write)
    {
		Log.i("References", "stopUsingTech as " + (write?"writer":"reader"));
        // The write flag must match the one given to startUsingTech, so the same number of permits
        // is returned.
        if(!write) 
        {
        	techUsageSemaphore.release(1);
        }
        else
        {
            techUsageSemaphore.release(MAX_PERMITS);
        }        
        Log.i("References", "Exit stopUsingTech as " + (write?"writer":"reader"));
    }
}
