package com.syvetra.myaccount;

/**
 * What the My Account service answered to a request: the result code and the account data it
 * returned (null or false when absent).
 */
public class MyAccountResult {

    public MyAccountWs.ResultCode resultCode = MyAccountWs.ResultCode.ERROR_GENERIC;
    public String email = null;
    public String token = null;
    public boolean registered = false;
}
