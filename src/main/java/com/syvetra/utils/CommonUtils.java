package com.syvetra.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Static helpers used across the app: ids, time, dates, the app's file locations, file and stream
 * operations, the environment and small UI tasks.
 * Times are Unix seconds unless a name or parameter says milliseconds.
 */
public class CommonUtils {

    private static final String TAG = "CommonUtils";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final String NULL_UUID = "00000000-0000-0000-0000-000000000000";

    // Folders under the app's files dir
    private static final String ENGINE_DIR = "engine";
    private static final String UPDATES_DIR = "updates";
    private static final String TEMP_DIR = "temp";
    private static final String INAPP_DIR = "inapp";
    private static final String APPLOCK_DIR = "applock";
    private static final String PHONECALLCONTROL_DIR = "phonecallcontrol";
    private static final String RSS_DIR = "rss";

    private static final int BUFFER_SIZE = 8192;

    private static final int DOWNLOAD_TIMEOUT_MS = 30000;

    private static final Random random = new Random();

    ///////////////////////////////////////////////////////////////////////////
    // Ids
    ///////////////////////////////////////////////////////////////////////////

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // A random UUID made on first use and kept in the settings
    public static synchronized String getInstallationUuid(Context context) {
        SettingsManager settings = new SettingsManager(context);
        String uuid = settings.getConfigString(PreferenceKeys.analyticsInstallationId, "");
        if (uuid == null || uuid.length() == 0) {
            uuid = generateUuid();
            settings.setConfigString(PreferenceKeys.analyticsInstallationId, uuid);
        }
        return uuid;
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static String getNullUuid() {
        return NULL_UUID;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Time
    ///////////////////////////////////////////////////////////////////////////

    public static long getCurrentTimeSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    // Whole days since the installation time, or -1 when it is unknown
    public static int getDaysUsingProduct() {
        SettingsManager settings = new SettingsManager(App.getAppContext());
        long installSeconds = settings.getConfigLong(PreferenceKeys.appInstallDate, -1);
        if (installSeconds <= 0) {
            return -1;
        }
        long elapsed = getCurrentTimeSeconds() - installSeconds;
        if (elapsed < 0) {
            return -1;
        }
        return (int) (elapsed / TimeConstants.ONE_DAY_SECONDS);
    }

    // Random number between lo and hi, both included
    public static int randomInt(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return lo + random.nextInt(hi - lo + 1);
    }

    // Parses a UTC date with the given pattern into seconds; null when it does not parse
    public static Long parseTimestamp(String text, String pattern) {
        if (text == null || pattern == null) {
            return null;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = sdf.parse(text.trim());
            return Long.valueOf(date.getTime() / 1000L);
        } catch (ParseException ex) {
            Log.e(TAG, "parseTimestamp: cannot parse " + text + " with " + pattern);
        }
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Date formatting
    ///////////////////////////////////////////////////////////////////////////

    // UTC date, yyyy-MM-dd
    public static String formatDate(long seconds) {
        return formatUtc(seconds * 1000L, "yyyy-MM-dd");
    }

    // Local date and time, in the device's medium style
    public static String formatDateTime(long seconds) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(seconds * 1000L));
    }

    // Local date and time without seconds, in the device's short style
    public static String formatDateTimeNoSeconds(long seconds) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(seconds * 1000L));
    }

    // UTC date and time, yyyy-MM-dd'T'HH:mm:ss
    public static String formatDateTimeUtc(long seconds) {
        return formatUtc(seconds * 1000L, "yyyy-MM-dd'T'HH:mm:ss");
    }

    // ISO 8601 UTC, yyyy-MM-dd'T'HH:mm:ss'Z'
    public static String formatIsoDateTimeUtc(long seconds) {
        return formatUtc(seconds * 1000L, "yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    // ISO 8601 UTC with milliseconds; the input is in milliseconds
    public static String formatIsoDateTimeMillisUtc(long millis) {
        return formatUtc(millis, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    // Local time with the given pattern; the input is in milliseconds
    public static String formatDateWithPattern(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    // "5 minutes ago", "Yesterday", ... for a time in seconds
    public static String getRelativeTimeString(Context context, long seconds) {
        return DateUtils.getRelativeTimeSpanString(seconds * 1000L, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    private static String formatUtc(long millis, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(millis));
    }

    ///////////////////////////////////////////////////////////////////////////
    // File paths (folders under the app's files dir, made on demand)
    ///////////////////////////////////////////////////////////////////////////

    public static String getEngineFilePath(String name) {
        return getAppDirPath(ENGINE_DIR) + File.separator + name;
    }

    public static String getUpdateFilePath(String name) {
        return getUpdatesDirPath() + File.separator + name;
    }

    public static String getUpdatesDirPath() {
        return getAppDirPath(UPDATES_DIR);
    }

    public static String getTempFilePath(String name) {
        return getAppDirPath(TEMP_DIR) + File.separator + name;
    }

    public static String getInAppDirPath() {
        return getAppDirPath(INAPP_DIR);
    }

    public static String getInAppFilePath(String name) {
        return getInAppDirPath() + File.separator + name;
    }

    public static String getAppLockFilePath(String name) {
        return getAppDirPath(APPLOCK_DIR) + File.separator + name;
    }

    public static String getPhoneCallControlFilePath(String name) {
        return getAppDirPath(PHONECALLCONTROL_DIR) + File.separator + name;
    }

    public static String getRssFilePath(String name) {
        return getAppDirPath(RSS_DIR) + File.separator + name;
    }

    public static String getSharedPrefsPath(Context context) {
        return context.getApplicationInfo().dataDir + File.separator + "shared_prefs";
    }

    // Root of the primary external storage, ending with a separator
    public static String getExternalStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }

    // Last segment of a path or URL, without any query
    public static String getFileNameFromPath(String path) {
        if (path == null) {
            return null;
        }
        String name = path;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    private static String getAppDirPath(String dirName) {
        String path = App.getAppContext().getFilesDir().getAbsolutePath() + File.separator + dirName;
        ensureDirectoryExists(path, true);
        return path;
    }

    ///////////////////////////////////////////////////////////////////////////
    // File operations
    ///////////////////////////////////////////////////////////////////////////

    public static boolean isRegularFile(String path) {
        return path != null && new File(path).isFile();
    }

    // Whether the directory exists; with create, a missing one is made first
    public static boolean ensureDirectoryExists(String path, boolean create) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        if (dir.isDirectory()) {
            return true;
        }
        return create && dir.mkdirs();
    }

    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.delete();
    }

    // Copies the stream to the file (parent folders made) and closes the stream
    public static boolean writeStreamToFile(InputStream is, String path) {
        if (is == null || path == null) {
            return false;
        }
        boolean result = false;
        OutputStream os = null;
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            os = new FileOutputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            os.flush();
            result = true;
        } catch (IOException ex) {
            Log.exception(ex);
        } finally {
            closeQuietly(os);
            closeQuietly(is);
        }
        return result;
    }

    public static boolean writeBytesToFile(byte[] data, String path) {
        if (data == null || path == null) {
            return false;
        }
        boolean result = false;
        OutputStream os = null;
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            os = new FileOutputStream(file);
            os.write(data);
            os.flush();
            result = true;
        } catch (IOException ex) {
            Log.exception(ex);
        } finally {
            closeQuietly(os);
        }
        return result;
    }

    // Whole file contents, or null when it cannot be read
    public static byte[] readFileBytes(String path) {
        InputStream is = null;
        try {
            is = new FileInputStream(path);
            return readAll(is);
        } catch (IOException ex) {
            Log.exception(ex);
        } finally {
            closeQuietly(is);
        }
        return null;
    }

    // The stream's UTF-8 text (what was read before an error); the stream is closed
    public static String readStreamToString(InputStream is) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException ex) {
            Log.exception(ex);
        } finally {
            closeQuietly(is);
        }
        return new String(out.toByteArray(), UTF8);
    }

    // Regular files under the path, counted through all sub folders
    public static int countFiles(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        if (file.isFile()) {
            return 1;
        }
        int count = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                count += child.isDirectory() ? countFiles(child.getAbsolutePath()) : (child.isFile() ? 1 : 0);
            }
        }
        return count;
    }

    // GET of the URL into the file; true when the whole body was stored
    public static boolean downloadFile(String url, String path) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(DOWNLOAD_TIMEOUT_MS);
            connection.setReadTimeout(DOWNLOAD_TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", InternetUtils.getUserAgent());
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "downloadFile: HTTP " + code + " for " + url);
                return false;
            }
            return writeStreamToFile(connection.getInputStream(), path);
        } catch (Exception ex) {
            Log.exception(ex);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = is.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ex) {
                Log.exception(ex);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Encoding
    ///////////////////////////////////////////////////////////////////////////

    // Lower-case hex
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    public static String md5Hex(String text) {
        return Crypto.CreateMD5String(text);
    }

    public static String decodeUtf8(byte[] data) {
        return data != null ? new String(data, UTF8) : null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Environment
    ///////////////////////////////////////////////////////////////////////////

    public static String getAppVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.exception(ex);
        }
        return "";
    }

    // First e-mail address among the device's accounts, or "" when there is none
    public static String getAccountEmail(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccounts();
            for (Account account : accounts) {
                if (account.name != null && Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    return account.name;
                }
            }
        } catch (SecurityException ex) {
            Log.exception(ex);
        }
        return "";
    }

    // Upper-case ISO 3166 country: SIM, then network, then locale
    public static String getCountryCode(Context context) {
        String country = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            country = tm.getSimCountryIso();
            if (country == null || country.length() == 0) {
                country = tm.getNetworkCountryIso();
            }
        }
        if (country == null || country.length() == 0) {
            country = getLocale(context).getCountry();
        }
        return country != null ? country.toUpperCase(Locale.US) : "";
    }

    // Locale of the app's resources, such as "en_US"
    public static String getLocaleString(Context context) {
        return getLocale(context).toString();
    }

    private static Locale getLocale(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.locale != null ? config.locale : Locale.getDefault();
    }

    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isNetworkConnected() {
        return InternetUtils.isNetworkConnected(App.getAppContext());
    }

    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean hasActivityForIntent(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    // True when the array is null or holds a null
    public static boolean isAnyNull(Object[] objects) {
        if (objects == null) {
            return true;
        }
        for (Object o : objects) {
            if (o == null) {
                return true;
            }
        }
        return false;
    }

    // args[0] is the caller (a Context, or the motion alarm's screen receiver); true when the device has a
    // secure lock (PIN, pattern, password)
    public static boolean isDeviceSecure(Object[] args) {
        if (isAnyNull(args) || args.length == 0) {
            return false;
        }
        Context context = args[0] instanceof Context ? (Context) args[0] : App.getAppContext();
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardSecure();
    }

    ///////////////////////////////////////////////////////////////////////////
    // UI
    ///////////////////////////////////////////////////////////////////////////

    public static void hideKeyboard(IBinder windowToken, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && windowToken != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    // Colours (and with bold, emboldens) the first occurrence of part inside full
    public static SpannableString highlightText(Context context, SpannableString spannable, String full, String part,
                                                int colorRes, boolean bold) {
        if (spannable == null || full == null || part == null) {
            return spannable;
        }
        int start = full.indexOf(part);
        if (start >= 0) {
            int end = start + part.length();
            spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorRes)), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (bold) {
                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    // Opens the redirector page with the given id (see WebPageIds) in the browser
    public static void launchUrl(Context context, String pageId, String utmContent, String params) {
        String url = RedirectUrlBuilder.buildUrl(context, pageId, utmContent, params);
        Log.i(TAG, "launchUrl: " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (hasActivityForIntent(context, intent)) {
            context.startActivity(intent);
        } else {
            Log.e(TAG, "launchUrl: No handler for the intent!");
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Legacy HTTP
    ///////////////////////////////////////////////////////////////////////////

    // Apache HTTP client for http and https. With the system trust store the https scheme uses
    // TrustAllSocketFactory, which checks server certificates against the system's CAs.
    public static HttpClient createHttpClient(boolean useSystemTrustStore) {
        HttpParams params = new BasicHttpParams();
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
        if (useSystemTrustStore) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
                sslFactory = new TrustAllSocketFactory(trustStore);
            } catch (Exception ex) {
                Log.exception(ex);
            }
        }
        registry.register(new Scheme("https", sslFactory, 443));
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(manager, params);
    }
}
