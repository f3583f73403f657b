package com.syvetra.pandaavapi.utils;

import android.content.Context;
import android.os.Debug;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
    Panda Log util class. 
    By calling the respective methods, it outputs logs to the Android Log.
 */

public class Log {

    // Folder name to store Persistent log
    public static final String LOG_FILE_FOLDER = "log";

    // Name prefix of Primary log file
    private static final String LOG_FILE_NAME_PRIMARY = "psmlog_1";
    // Name prefix of Secondary log file
    private static final String LOG_FILE_NAME_SECONDARY = "psmlog_2";
    // Extension of log file
    private static final String LOG_FILE_EXTENSION = ".dat";
    // File name of test log
    private static final String LOG_TEST_FILE_NAME = "_test";
    // Maximum test log file size: Maximum 1MB.
    private static final long LOG_TEST_MAX_SIZE_BY_FILE_BYTES = 1048576;

    // TAG used for AndroidLog heap messages.
    private static final String LOG_HEAP_NAME = "PandaAV Heap";

    // Log max size: by default total max size is 10MB. Primary and Secondary
    // files shares the same size.
    private static final long LOG_TOTAL_MAX_SIZE_BYTES = 10 * 1024 * 1024; // 10MB

    private static File mLogDir = null;

    // Indicator in runtime: TRUE if AndroidLog enabled
    private static boolean mLogToLogcatEnabled = false;
    // Indicator in runtime: TRUE if persistent Log enabled
    private static boolean mLogToFileEnabled = false;

    // Indicator in runtime: Primary log file
    private static File mLogPrimaryFile = null;
    // Indicator in runtime: Secondary log file
    private static File mLogSecondaryFile = null;
    // Indicator in runtime: Test log file
    private static File mTestLogFile = null;

    // Persistent log encryption key
    private static String ktelog = "";

    // Max size by total amount of log files. Primary and secondary files both
    // follow this limit.
    private static long mDiskLogTotalMaxSizeBytes = LOG_TOTAL_MAX_SIZE_BYTES;
    // Max size by concrete log file. Concrete file follows this limit.
    private static long mDiskLogMaxSizeByFileBytes = mDiskLogTotalMaxSizeBytes / 2;

    // LogLevel tags is available for both AndroidLog as well as Persistent
    // log as well.
    public enum LogLevelTag {
    	VERBOSE,
    	DEBUG,
    	INFORMATION,
    	WARNING,
    	ERROR
    }
    
    // Indicator in runtime: Log Level
    private static LogLevelTag currentLevel = LogLevelTag.VERBOSE;
    
    /** Enable or Disable logging to logcat
     *
     * @param logcatEnabled TRUE to enable
     */
    public static void setLogcatEnabled(boolean logcatEnabled) {
        mLogToLogcatEnabled = logcatEnabled;
    }
    
    /** Set current Log level
     *
     * @param loglevel Log level
     */
    public static void setLogcatLevel(LogLevelTag loglevel){
    	if(loglevel != null){
    		currentLevel = loglevel;
    	}
    }
    
    /** Get current Log status - enabled or not enabled
     *
     * @return TRUE if Log to AndroidLog enabled, otherwise - FALSE.
     */
    public static boolean getLogcatEnabled() {
        return mLogToLogcatEnabled;
    }

    /** Set total max size of log files
     *
     * @param logFileSizeBytes max size of log files. All log files follows
     * this maximum size.
     */
    public static void setDiskLogTotalMaxSizeBytes(long logFileSizeBytes) {
        mDiskLogTotalMaxSizeBytes = logFileSizeBytes;

        // Single log files follows this maximum limit.
        mDiskLogMaxSizeByFileBytes = mDiskLogTotalMaxSizeBytes / 2;
    }

    /** Write chunk-wise to AndroidLog. Android Log limits log message
     * length to 4000 characters so we devide single message to multiple
     * chunks of 4000 characters.
    *
     * @param TAG Log TAG
     * @param str String message to log
     */
    private static void largeLogI(String TAG, String str) {
        if (str.length() > 4000) {
            android.util.Log.i(TAG, str.substring(0, 4000));
            largeLogI(TAG, str.substring(4000));
        } else {
            android.util.Log.i(TAG, str);
        }
    }

    /** Write chunk-wise to AndroidLog. Android Log limits log message
     * length to 4000 characters so we devide single message to multiple
     * chunks of 4000 characters.
    *
     * @param TAG Log TAG
     * @param str String message to log
     */
    private static void largeLogD(String TAG, String str) {
        if (str.length() > 4000) {
            android.util.Log.d(TAG, str.substring(0, 4000));
            largeLogD(TAG, str.substring(4000));
        } else {
            android.util.Log.d(TAG, str);
        }
    }

    /** Write chunk-wise to AndroidLog. Android Log limits log message
     * length to 4000 characters so we devide single message to multiple
     * chunks of 4000 characters.
    *
     * @param TAG Log TAG
     * @param str String message to log
     */
    private static void largeLogE(String TAG, String str) {
        if (str.length() > 4000) {
            android.util.Log.e(TAG, str.substring(0, 4000));
            largeLogE(TAG, str.substring(4000));
        } else {
            android.util.Log.e(TAG, str);
        }
    }

    /** Write chunk-wise to AndroidLog. Android Log limits log message
     * length to 4000 characters so we devide single message to multiple
     * chunks of 4000 characters.
    *
     * @param TAG Log TAG
     * @param str String message to log
     */
    private static void largeLogV(String TAG, String str) {
        if (str.length() > 4000) {
            android.util.Log.v(TAG, str.substring(0, 4000));
            largeLogV(TAG, str.substring(4000));
        } else {
            android.util.Log.v(TAG, str);
        }
    }

    /** Write chunk-wise to AndroidLog. Android Log limits log message
     * length to 4000 characters so we devide single message to multiple
     * chunks of 4000 characters.
    *
     * @param TAG Log TAG
     * @param str String message to log
     */
    private static void largeLogW(String TAG, String str) {
        if (str.length() > 4000) {
            android.util.Log.w(TAG, str.substring(0, 4000));
            largeLogW(TAG, str.substring(4000));
        } else {
            android.util.Log.w(TAG, str);
        }
    }

    /** Log informational message
    *
     * @param tag TAG of the message
     * @param msg Message
     */
    public static void i(String tag, String msg) {
        if (mLogToLogcatEnabled && currentLevel.ordinal() <= LogLevelTag.INFORMATION.ordinal()) {
            largeLogI(tag, msg);
        }

        if (mLogToFileEnabled) {
            logToFile(LogLevelTag.INFORMATION, tag, msg);
        }
    }

    /** Log error message
    *
     * @param tag TAG of the message
     * @param msg Message
     */
    public static void e(String tag, String msg) {
        if (mLogToLogcatEnabled && currentLevel.ordinal() <= LogLevelTag.ERROR.ordinal()) {
            largeLogE(tag, msg);
        }

        if (mLogToFileEnabled) {
            logToFile(LogLevelTag.ERROR, tag, msg);
        }
    }

    /** Log debug message
    *
     * @param tag TAG of the message
     * @param msg Message
     */
    public static void d(String tag, String msg) {
        if (mLogToLogcatEnabled && currentLevel.ordinal() <= LogLevelTag.DEBUG.ordinal()) {
            largeLogD(tag, msg);
        }

        if (mLogToFileEnabled) {
            logToFile(LogLevelTag.DEBUG, tag, msg);
        }
    }

    /** Log verbose message
    *
     * @param tag TAG of the message
     * @param msg Message
     */
    public static void v(String tag, String msg) {
        if (mLogToLogcatEnabled && currentLevel.ordinal() <= LogLevelTag.VERBOSE.ordinal()) {
            largeLogV(tag, msg);
        }

        if (mLogToFileEnabled) {
            logToFile(LogLevelTag.VERBOSE, tag, msg);
        }
    }

    /** Log warning message
    *
     * @param tag TAG of the message
     * @param msg Message
     */
    public static void w(String tag, String msg) {
        if (mLogToLogcatEnabled && currentLevel.ordinal() <= LogLevelTag.WARNING.ordinal()) {
            largeLogW(tag, msg);
        }
        
        if (mLogToFileEnabled) {
            logToFile(LogLevelTag.WARNING, tag, msg);
        }
    }

    /** Test message (persistent only)
    *
     * @param msg Message
     */
    public static void test(String msg) {
        if (mLogToFileEnabled) {
            logToTestFile(msg);
        }
    }

    /** Exception messages
    *
     * @param aExc Exception to print
     */
    public static void exception(Exception aExc) {
        // Into Logcat
        if (mLogToLogcatEnabled && currentLevel.ordinal() <= LogLevelTag.ERROR.ordinal()) {
            aExc.printStackTrace();
        }

        // Into persistent log
        if (mLogToFileEnabled) {
            StringWriter sw = new StringWriter();
            PrintWriter writer = new PrintWriter(sw);
            aExc.printStackTrace(writer);
            writer.close();

            logToFile(LogLevelTag.ERROR, "", sw.toString());
        }
    }

    /** Log heap data to AndroidLog
    *
     * @param cls Appropriate class naming hint
     * @param msg Additional info
     */
    public static void logHeap(Class cls, String msg) {
        if (mLogToLogcatEnabled) {
            Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / new Double((1024 * 1024));
            Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
            Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;

            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);

            d(LOG_HEAP_NAME, "debug. ========= " + msg + " ========================");
            d(LOG_HEAP_NAME, "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB ("
                    + df.format(free) + "MB free) in [" + cls.getName().replaceAll("com.myapp.android.", "") + "]");
            d(LOG_HEAP_NAME, "debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576.0)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576.0)) + "MB ("
                    + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576.0)) + "MB free)");

            System.gc();
            System.gc();
        }
    }

    /** Provide bugreport equivalent to Android LogCat-formatted text file
     * representaion of system Logcat Log.
     *
     * @param context Context of the application. It is important to obtain
     * context of the App to access its file paths.
     *
     * @return File with exported LogCat, or NULL if appropriate process
     * failed
     */
    public static File getLogCatInfo(Context context) {

        File file = null;

        try {
            Process process = Runtime.getRuntime().exec("logcat -d -v threadtime");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            OutputStream outputStream = null;
            try {
                file = File.createTempFile("log", ".txt", context.getExternalFilesDir(null));
                outputStream = new FileOutputStream(file);

                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    outputStream.write(line.getBytes());
                    outputStream.write('\n');
                }
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
                bufferedReader.close();
                process.destroy();
            }

        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        }

        return file;
    }

    /** Log commonly message from all application sources: Activities, Services, etc.
     * Because it can print concurrently from different places (Main UI Thread, Service Thread, Other Activity, etc.),
     * all messages should be synchronized to avoid overlapping.
     *
     * @param aLevel Log message level
     * @param aTag TAG of the message
     * @param aMessage Message
     */
    private static synchronized void logToFile(LogLevelTag aLevel, String aTag, String aMessage) {
        try {
            if (mLogPrimaryFile == null) {
                return;
            }

            if (logSizeControl()) {
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(mLogPrimaryFile, true));
                try {
                    long ts = getCurrentTimeEPOCH();

                    String initialdata = getEPOCHsecAsStringTimeStamp(ts) + " :: " + android.os.Process.myPid() + "-" + android.os.Process.myTid() + " :: " + aLevel.toString() + " :: " + aTag + " :: " + aMessage;
                    bufferedWriter.append(Crypto.encryptData(ktelog, initialdata));
                    bufferedWriter.newLine();
                } finally {
                    bufferedWriter.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Return timestamp in seconds
     *
     * @param EPOCHsec Seconds from Unix EPOCH
     *
     * @return Timestamp string
     */
    private static String getEPOCHsecAsStringTimeStamp(long EPOCHsec) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = new Date();
        date.setTime(EPOCHsec * 1000);
        return formatter.format(date);
    }


    /** Return current time in Unix EPOCH
     *
     * @return Current tiem in Unix EPOCH.
     */
    private static long getCurrentTimeEPOCH() {
        long currentTime = System.currentTimeMillis();
        return currentTime / 1000;
    }

    /** Test logging messages. It doesn't generate error. Instread,
     * it just stops.
     *
     * @param aMessage Message to print
     */
    private static synchronized void logToTestFile(String aMessage) {
        try {
            if (mTestLogFile == null) {
                return;
            }

            if (testLogSizeControl()) {
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(mTestLogFile, true));
                try {
                    bufferedWriter.append(Crypto.encryptData(ktelog, aMessage));
                    bufferedWriter.newLine();
                } finally {
                    bufferedWriter.close();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Test log files are limited and don't have rotation.
     *
     * @return TRUE on success. If reached maximum - return FALSE
     */
    private static synchronized boolean testLogSizeControl() {
        return (mTestLogFile.length() <= LOG_TEST_MAX_SIZE_BY_FILE_BYTES);
    }

    /** Main log files limit. If reached muximum size - rotate log
     *
     * @return TRUE on success.
     */
    private static synchronized boolean logSizeControl() {
        if (mLogPrimaryFile.length() > mDiskLogMaxSizeByFileBytes) {
            // Switch files
            switchLogsFiles();
        }

        return true;
    }

    /** Swap primary and secondary files for storing logs
     */
    private static synchronized void switchLogsFiles() {
        File tmp = mLogPrimaryFile;
        mLogPrimaryFile = mLogSecondaryFile;
        mLogSecondaryFile = tmp;

        // New primary file is already at or above the maximum allowed size:
        // discard its content.
        if (mLogPrimaryFile.length() >= mDiskLogMaxSizeByFileBytes) {
            emptyFile(mLogPrimaryFile);
        }
    }

    /** Discard the content of a log file by deleting it.
     *
     * @param aFile File to empty
     *
     */
    private static void emptyFile(File aFile) {
        // Save path
        String fPath = aFile.getAbsolutePath();

        // Delete
        aFile.delete();

        // Replace
        aFile = new File(fPath);
    }

    /** Start or completely release persistent log.
     * The chosen state is also stored in the settings.
     *
     * @param context Context of the application.
     * @param enabled TRUE or FALSE
     */
    public static synchronized void setPersistentLog(Context context, boolean enabled) {

        if (enabled) {
            if (!mLogToFileEnabled) {
                // Enabling
                initPersistentLog(context);

                mLogToFileEnabled = enabled;
            }

        } else {
            if (mLogToFileEnabled) {
                // Disabling
                releasePersistentLog(context);

                mLogToFileEnabled = enabled;
            }

        }

        // Keep config state
        SettingsManager sm = new SettingsManager(context);
        sm.setConfigBool("com.syvetra.pandaav.logtofileenabled", enabled);
    }

    /** Get persistent Log ACTUAL CONFIG state as stored in the settings.
     * Can be different from the runtime STATUS.
     *
     * @param context App context
     *
     * @return TRUE if enabled
     */
    public static boolean getPersistentLogConfigState(Context context) {
        SettingsManager sm = new SettingsManager(context);

        return sm.getConfigBoolean("com.syvetra.pandaav.logtofileenabled", false);
    }

    /** Init persistent log obligatory steps: log folder and file creation.
     *
     * @param context App context
     */
    private static void initPersistentLog(Context context) {
        try {
            createFilesOnDevice(context, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Disable persistent log by dropping its file references
     *
     * @param context App context
     */
    public static void releasePersistentLog(Context context) {

        if (mLogPrimaryFile != null) {
            mLogPrimaryFile = null;
        }

        if (mLogSecondaryFile != null) {
            mLogSecondaryFile = null;
        }

        if (mTestLogFile != null) {
            mTestLogFile = null;
        }
    }

    /** Get folder for log files. This function is used by other
     * application components as well.
     *
     * @return full path of the log folder
     */
    public static File getLogFileFolder(Context context) {
        File absPubPath = SDUtils.getExternalCacheDir(context);

        // Log folder is located inside the cache folder
        return new File(absPubPath, LOG_FILE_FOLDER);
    }

    /** Create log files on the device. Prior to that, ensure that
     * log folder is available.
     *
     * @param context App context
     * @param create Unused.
     *
     * @throws IOException
     */
    private static void createFilesOnDevice(Context context, boolean create) throws IOException {
        mLogDir = getLogFileFolder(context);

        if (!mLogDir.exists()) {
            mLogDir.mkdirs();
        }

        if (mLogDir.canWrite()) {
            mLogPrimaryFile = new File(mLogDir, LOG_FILE_NAME_PRIMARY + LOG_FILE_EXTENSION);
            mLogSecondaryFile = new File(mLogDir, LOG_FILE_NAME_SECONDARY + LOG_FILE_EXTENSION);

            ktelog = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            //The test log has an exclusive filename
            mTestLogFile = new File(mLogDir, ktelog + LOG_TEST_FILE_NAME + LOG_FILE_EXTENSION);
            mTestLogFile.delete();
            mTestLogFile = new File(mLogDir, ktelog + LOG_TEST_FILE_NAME + LOG_FILE_EXTENSION);

            // The correct file is selected: primary file is not larger than maximum
            if (mLogPrimaryFile != null && mLogSecondaryFile != null) {
                if (mLogPrimaryFile.length() > mDiskLogMaxSizeByFileBytes) {
                    // Switch files for correct storing
                    switchLogsFiles();
                }
            }

        }
    }
}
