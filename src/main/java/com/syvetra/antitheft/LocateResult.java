/*
 * Holds a locate outcome, defaulting to Error with no location.
 */
package com.syvetra.antitheft;

import android.location.Location;

public class LocateResult {
    public  ResultCode result = ResultCode.Error;
    public  Location location = null;
}
