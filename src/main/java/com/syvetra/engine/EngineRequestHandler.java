/*
 * Receives request messages and routes each one by its what code to an overridable hook. Each hook
 * gets msg.replyTo, so a subclass can answer through that Messenger. The base hooks are empty; a
 * subclass overrides the ones it serves.
 */
package com.syvetra.engine;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.syvetra.engine.datamodel.ScanRequest;

/**
 * 
 * Class to extend under it to redefine onXXX methods
 *
 */
public class EngineRequestHandler extends Handler {
	/**
	 * Default constructor to be extended
	 */
	public EngineRequestHandler(){
		
	}

	@Override
	public void handleMessage(Message msg)
	{
		// For every handled code except 3, arg1 is forwarded, and most hooks take it as a request
		// id.
		switch (msg.what) 
		{    
			case 1:
			{
				// obj must hold a ScanRequest here, as the cast is unchecked.
				onStartScan(msg.replyTo, msg.arg1, (ScanRequest)msg.obj);				
			}
			break;
			case 2:
				
				onCancelScan(msg.replyTo, msg.arg1);
			break;				
			
			case 3:
				
				// A status request carries no request id, only the reply Messenger.
				onStatusRequest(msg.replyTo);
			break;			
			
		    case 7:
		    	
		    	onPauseScan(msg.replyTo, msg.arg1);
		         
		    break;				
		    
		    case 9:
		    	
		    	
		    	// obj must hold the path String to scan.
		    	onPathScan(msg.replyTo, msg.arg1, (String)msg.obj);
		         
		    break;	
		    
		    case 10:
		    	
		    	onUpdateRequest(msg.replyTo, msg.arg1);
		         
		    break;	

		    case 12:
		    	
		    	onConfigRequest(msg.replyTo, msg.arg1);
		         
		    break;				
			
			default:
			{
				// Unknown codes fall back to the default Handler handling.
				super.handleMessage(msg);
			}
		}			
	}	
	
	/*
	 * Declaration of default messages
	 */
	
	protected void onStartScan(Messenger replyTo, int args, ScanRequest data)
	{
		
	}	
	protected void onCancelScan(Messenger replyTo, int reqId)
	{
		
	}	
	protected void onStatusRequest(Messenger replyTo)
	{
		
	}	
	protected void onPauseScan(Messenger replyTo, int reqId)
	{
		
	}	
	protected void onPathScan(Messenger replyTo, int reqId, String path)
	{
		
	}	
	protected void onUpdateRequest(Messenger replyTo, int reqId)
	{
		
	}
	protected void onConfigRequest(Messenger replyTo, int reqId)
	{
		
	}	
	
	

}
