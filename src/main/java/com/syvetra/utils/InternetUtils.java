package com.syvetra.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class InternetUtils {

    private final static String TAG = "InternetUtils";

    public static void launchUrl( Activity context, String sUrl )
    {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( sUrl ) );

        if ( CommonUtils.hasActivityForIntent( App.getAppContext(), i) ) {
            context.startActivity(i);

        } else {
            Log.e(TAG, "launchUrlWithRedirector: No handler for the intent!");
        }
    }

    // Get the Last-Modified date of a remote URL, or 0 if it cannot be retrieved
    public static long getLastModified(String url)
    {
        HttpURLConnection conn = null;
        try
        {
            URL urlObj = new URL( url );
            conn = (HttpURLConnection) urlObj.openConnection();

            // send an empty user agent
            conn.setRequestProperty("User-Agent", "");

            conn.setRequestMethod("HEAD");
            conn.setDoInput( true );
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                return conn.getHeaderFieldDate("Last-Modified", 0);
            }
        }
        catch ( IOException ie )
        {
            Log.e(TAG, ie.toString());
        }
        finally
        {
            if ( conn != null )
            {
                conn.disconnect();
            }
        }

        return 0;
    }

    /**
     * isValidUrl
     *
     * Verifies if the given url is a valid one.
     *
     * @param url: Object to check.
     * @return: True: valid URL, False otherwise.
     */
    public static boolean isValidUrl( String url )
    {
        boolean success = true;
        try {
            new URL( url );
        } catch ( MalformedURLException e ) {
            success = false;
        }

        return success;
    }

    public static boolean isNetworkConnected( Context c )
    {
        boolean bRes = false;
        NetworkInfo networkinfo = ((ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        if ( networkinfo != null )
        {
            bRes = networkinfo.isConnected();
        }

        return bRes;
    }

    public static String getNetworkTypeName( Context c )
    {
        String sName = "UNKNOWN";

        NetworkInfo networkinfo = ((ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if ( networkinfo != null ) {
            sName = networkinfo.getTypeName();
        }

        return sName;
    }

    /**
     * isSuccessCode
     *
     * Verifies if the given response code should be assumed as a successful operation.
     *
     * @param err HTTP response code
     * @return boolean Success or fail condition.
     */
    public static boolean isSuccessCode( int err )
    {
        return ( ( err >= 200 ) && ( err < 300 ) );
    } // end of isSuccessCode

    /**
     * isServerErrorCode
     *
     * Verifies if the given response corresponds with a server error.
     *
     * @param err HTTP response code
     * @return boolean True if the code is a server error (5xx).
     */
    public static boolean isServerErrorCode( int err )
    {
        return ( ( err >= 500 ) && ( err < 600 ) );
    } // end of isServerErrorCode

    /**
     * getUserAgent
     *
     * @return String Current user agent
     */
    public static String getUserAgent()
    {
        return String.format(
                "SyveTra (PID=%s;V=%s;MUID=%s)",
                ProductInfoUtils.getStoredProductId( App.getAppContext() ),
                CommonUtils.getAppVersionName( App.getAppContext() ),
                CommonUtils.getAndroidId( App.getAppContext() ));
    } // end of getUserAgent

    public static boolean isNetworkFailover( Context c )
    {
        boolean bRes = false;
        NetworkInfo networkinfo = ((ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        if ( networkinfo != null )
        {
            bRes = networkinfo.isFailover();
        }

        return bRes;
    }

    /**
     * saveConnectedState
     *
     * Save current connection status
     */
    public static synchronized void saveConnectedState() {
        SettingsManager settingsManager = new SettingsManager(App.getAppContext());

        settingsManager.setConfigBool(PreferenceKeys.diagDeviceCurrentlyConnected,
                InternetUtils.isNetworkConnected(App.getAppContext()));
    }

    /**
     * loadConnectedState
     *
     * Load whether we are connected to the network or not.
     */
    public static synchronized boolean loadConnectedState() {
        return new SettingsManager(App.getAppContext()).
                getConfigBoolean(PreferenceKeys.diagDeviceCurrentlyConnected, false);
    }

}
