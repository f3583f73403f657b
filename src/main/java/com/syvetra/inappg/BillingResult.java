package com.syvetra.inappg;

/**
 * Outcome of a billing operation: the store's response code (0 = OK, 3 = billing unavailable,
 * negative values are the helper's own errors such as -1005 = cancelled by the user) and a text.
 */
public class BillingResult
{
    public int response;
    public String message;

    public BillingResult(int response, String message)
    {
        this.response = response;
        if ((message == null) || (message.trim().length() == 0))
        {
            this.message = BillingHelper.getResponseDesc(response);
        }
        else
        {
            this.message = message + " (response: " + BillingHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponse()
    {
        return response;
    }

    public String getMessage()
    {
        return message;
    }

    public boolean isSuccess()
    {
        return response == BillingHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    @Override
    public String toString()
    {
        return "BillingResult: " + getMessage();
    }
}
