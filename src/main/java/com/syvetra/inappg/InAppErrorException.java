/*
 * Checked exception carrying a BillingResult; each constructor ends in the (BillingResult,
 * Exception) one, which uses the result's message as the exception message.
 */
package com.syvetra.inappg;

public class InAppErrorException extends Exception
{
    BillingResult error;

    public InAppErrorException(BillingResult error)
    {
        this(error, null);
    }

    public InAppErrorException(int responseCode, String errorMessage)
    {
        this(new BillingResult(responseCode, errorMessage));
    }

    public InAppErrorException(BillingResult error, Exception exception)
    {
        // error must be non-null here, since its message is read before the field is set.
        super(error.getMessage(), exception);
        this.error = error;
    }

    public InAppErrorException(int resultCode, String errorMessage, Exception exception)
    {
        this(new BillingResult(resultCode, errorMessage), exception);
    }

    public BillingResult getError()
    {
        return this.error;
    }
}
