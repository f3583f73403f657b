/*
 * Reports the outcome of an integration run as one enum value: success, no connection, a generic
 * error, or the particular step that failed.
 */
package com.syvetra.corporatecommons;

public interface IntegrationStatus {
    public static enum IntegrationError {
        eIntegrationErrors_success,
        eIntegrationErrors_no_connection,
        eIntegrationErrors_generic_error,
        eIntegrationErrors_step_integration_failed,
        eIntegrationErrors_step_checkpolicy_failed,
        eIntegrationErrors_step_validation_failed,
        eIntegrationErrors_step_status_failed,
        eIntegrationErrors_step_dmp_failed,
        eIntegrationErrors_step_fcm,
        eIntegrationErrors_step_bind
    }

    IntegrationError getError();
}
