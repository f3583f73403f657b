/*
 * Result values, each mapped to a fixed integer code from 0 to 3.
 */
package com.syvetra.antitheft;

public enum ResultCode
{
	Unknown (0),
	Ok (1),
	Error (2),
	NotAvailable (3);

	private int code;

	private ResultCode(int c)
	{
		code = c;
	}

	public int getCode()
	{
		return code;
	}
}
