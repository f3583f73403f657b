/*
 * Receives Android messages and routes each one by its what code to an overridable hook, passing
 * arg1, arg2 or obj as the hook's arguments. The base hooks do nothing, so a subclass overrides
 * only the events it needs.
 */
package com.syvetra.engine;

import android.os.Handler;
import android.os.Message;

import com.syvetra.engine.datamodel.IResult;
import com.syvetra.engine.datamodel.IScanStats;

/**
 * 
 * Class to extend event handler that wraps incoming messages 
 *
 */
public class EngineEventHandler extends Handler
{
	public EngineEventHandler() 
    {
        
    }
	
	@Override
	public void handleMessage(Message msg)
	{
		// Codes 4, 5, 6, 8, 11 and 13 are handled; obj is cast without a check, so senders must
		// put an IResult in code 5 and an IScanStats in code 6.
		switch (msg.what) 
		{    
			case 4:
			{
				onEvent(msg.arg1, msg.arg2);				
			}
			break;
			case 5:
				
				onResult((IResult)msg.obj);
			break;				
			
			case 6:
				
				// arg1 is passed on as the request id the stats belong to.
				onScanStats((IScanStats)msg.obj, msg.arg1);
			break;			
			
		    case 8:
		    	
		    	onScanFinished();
		         
		    break;				
		    
		    case 11:
		    	
		    	onStateChanged(msg.arg1);
		         
		    break;							
		    
		    case 13:
		    	
		    	onCodeReceived(msg.arg1);
		         
		    break;				
			
			default:
			{
				// Any other code falls through to the plain Handler behaviour.
				super.handleMessage(msg);
			}
		}			
	}
	
	protected void onEvent(int event, int data)
	{
		
	}
	
	protected void onScanStats(IScanStats scanStats, int reqId)
	{
		
	}	
	
	protected void onResult(IResult result)
	{
		
	}
	
    protected void onScanFinished()
    {
    	
    }
    
    protected void onStateChanged(int state)
    {
    	
    }
    
    protected void onCodeReceived(int code)
    {
    	
    }
}
