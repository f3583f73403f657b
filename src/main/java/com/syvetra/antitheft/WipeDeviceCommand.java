/*
 * A command object whose type is set to COMMAND_WIPE_DEVICE on construction.
 */
package com.syvetra.antitheft;

public class WipeDeviceCommand extends AntitheftInfo
{
	public WipeDeviceCommand()
	{
		super();
		setType(AntiTheftCommand.CommandType.COMMAND_WIPE_DEVICE);
	}	
	
}
