/*
 * Carries a message, a numeric code and a status that starts as Error.
 */
package com.syvetra.antitheft;

public class AntitheftReport{
    String message;
    ResultCode status = ResultCode.Error;
    int code;
}
