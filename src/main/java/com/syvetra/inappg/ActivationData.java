/*
 * Public-field holder for email, muid, language and country values.
 */
package com.syvetra.inappg;

public class ActivationData {

    public String email;
    public String muid;
    public String language;
    public String country;

}
