package com.syvetra.firebase;

import com.google.firebase.crash.FirebaseCrash;

/**
 * Class to collect events.
 */
public class FirebaseCrashReporter {

    /**
     * PREFIX is public and not final, so a change anywhere affects every later report.
     */
    public static String PREFIX = "PRODUCT_EXCEPTION: ";

    /**
     * Log a message in firebase. A message is a normal text.
     * @param message The message.
     */
    public static void logMessage(String message){
        FirebaseCrash.log(message);
    }

    /**
     * Log a new exception in firebase. This method add to the message a prefix.
     * @param message The message to add prefix.
     */
    public static void logProductException(String message) {
        // The report carries the stack trace of this call site.
        Exception exception = new Exception(PREFIX+message);
        FirebaseCrash.report(exception);
    }

    /**
     * Log an exception in Firebase
     * @param message The message to add to the exception's description.
     * @param exception The exception to log.
     */
    public static void logException(String message, Exception exception) {
        // Only the class name and the message of the original exception are kept, not its stack
        // trace. For example: "PRODUCT_EXCEPTION: save failed java.io.IOException: disk full".
        Exception e = new Exception(PREFIX+message+" "+exception.getClass().getName()+": "+exception.getMessage());
        FirebaseCrash.report(e);
    }
}
