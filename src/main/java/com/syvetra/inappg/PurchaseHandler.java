package com.syvetra.inappg;

/**
 * Implementations turn a purchase and the server's confirm response into a PurchaseResult.
 */
public interface PurchaseHandler
{
    enum PurchaseResult
    {
        /**
         * RESULT_OK is the only success value. Callers such as RecoveryAlarmReceiver treat every
         * other value as a failure.
         */
        RESULT_OK,								// Returned when there is no error
        RESULT_ERROR,							// Used to indicate a generic error

        RESULT_ERROR_BILLING_NOT_SUPPORTED,		// Returned when billing is not supported
        RESULT_ERROR_INITIALIZING_STORE,		// Returned if an error occurs during store initialization
        RESULT_ERROR_GOOGLE_PURCHASE_FAILED,	// Returned if the google purchase procedure fails
        RESULT_ERROR_NO_PANDA_PRODUCTS,			// Returned when no Panda products are retrieved
        RESULT_ERROR_NO_INAPP_PRODUCTS,			// Returned with no InApp products retrieved

        RESULT_ERROR_PURCHASE_CANCELLED,
        RESULT_ERROR_PANDA_SERVER_DOWN,
        RESULT_ERROR_PANDA_SERVER_INVALID_RESPONSE,
        RESULT_ERROR_PANDA_INVALID_PURCHASE,
        RESULT_ERROR_ACTIVATION,
        RESULT_ERROR_ACTIVATION_UNRECOVERABLE,
        RESULT_ERROR_INVALID_PURCHASE,
        RESULT_ERROR_PENDING_PURCHASE_RECOVERY,
        RESULT_ERROR_MAX_RECOVERY_RETRIES_REACHED
    }
    
    public PurchaseResult processPurchase(PurchaseRequest purchase, ConfirmResponse result);
    
}
