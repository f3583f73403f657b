/*
 * Command status values, each paired with a fixed integer code from 0 to 3.
 */
package com.syvetra.antitheft;

public enum CommandStatus {
	Unknown (0),
	NotRequested (1),
	Received (2),
	Executed (3);
	
	private int code;
	 
	private CommandStatus(int c) {
		code = c;
	}
 
	public int getCode() {
		return code;
	}
	
}
