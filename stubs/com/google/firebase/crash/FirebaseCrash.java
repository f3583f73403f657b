// Stand-in for Firebase Crash Reporting's FirebaseCrash (not served): there is no crash report
// server here, so logs and reports are dropped.
package com.google.firebase.crash;

public final class FirebaseCrash {
    private FirebaseCrash() {
    }

    public static void log(String message) {
    }

    public static void report(Throwable throwable) {
    }
}
