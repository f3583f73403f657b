package com.syvetra.engine;

import com.syvetra.pandaavapi.engine.ITechnologyInterface;
import com.syvetra.utils.App;

/**
 * This class is responsible for providing tech interface. Before any technology is returned
 * it is checked whether it exists or not.
 */
public class TechInterfaceProvider 
{
	/**
	 * Technology types 
	 */
	
	public static final int TECH_TYPE_AV  = 101;
	public static final int TECH_TYPE_ALT = 102;
	
	/**
	 * Flag to enable or disable debug
	 */
	private final static boolean DEBUG_ENABLED = false;
	
	
	/**
	 * Cached technology
	 */
	private static ITechnologyInterface cachedTechnology = null;
	
	
	/**
	 * Get technology
	 * @param techType
	 * @return
	 */
	public synchronized static ITechnologyInterface getTechnology(int techType)
	{
		// Only TECH_TYPE_AV is served. Any other type, TECH_TYPE_ALT included, yields null, as
		// does a loader that failed to initialize.
		ITechnologyInterface engine = null;
		
		switch(techType)
		{
		
		case TECH_TYPE_AV:

			// Engine type 
			TechEngineLoader engineLoader = TechEngineLoader.getInstance(App.getAppContext());			
			if(engineLoader != null)
			{
				engine = engineLoader.getTechInterface();				
			}
			break;
		}
		
		return engine;
	}
}
