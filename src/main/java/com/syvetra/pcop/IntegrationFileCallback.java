/*
 * Declares a callback that reports whether a file operation succeeded, along with a status naming
 * which kind of failure occurred.
 */
package com.syvetra.pcop;

public interface IntegrationFileCallback {
    enum IntegrationFileStatus {
        INTEGRATIONFILEMAN_OK,
        INTEGRATIONFILEMAN_ERROR_NO_CONNECTION,
        INTEGRATIONFILEMAN_ERROR_SERVER_ERROR,
        INTEGRATIONFILEMAN_ERROR_READING_FILE,
    };

    void onFileResult(boolean succcess, IntegrationFileStatus fileStatus);
}
