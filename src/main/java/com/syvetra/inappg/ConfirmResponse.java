package com.syvetra.inappg;

/**
 * The purchase server's answer to a confirmation: its result code (0 = OK) and, on success, the
 * activation code bought.
 */
public class ConfirmResponse
{
    public int resultCode;
    public String activationCode;

    public ConfirmResponse()
    {
        resultCode = -1;
        activationCode = null;
    }
}
