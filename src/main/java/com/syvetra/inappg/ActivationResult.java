/*
 * Public-field holder pairing an integer result code with an activation code string.
 */
package com.syvetra.inappg;

public class ActivationResult {

    public int resultCode;
    public String activationCode;

}
