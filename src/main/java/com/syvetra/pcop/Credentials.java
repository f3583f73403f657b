/*
 * Plain holder for a user name and password as public fields.
 */
package com.syvetra.pcop;

public class Credentials
{
    public String user;
    public String password;
}
