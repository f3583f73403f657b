/*
 * Sends two marketing pings as plain GET requests built from stored settings: a one-time install
 * event and an active event sent at most once a day. Each public entry point first checks the
 * white-mark feature gate and reads its bookkeeping value from SettingsManager. If an event is
 * due, it starts a background thread that calls sendEventRequest, which takes its base URL from
 * getBaseUrl, its query from buildEventUrl and a User-Agent header from getUserAgent. The
 * bookkeeping value is written back only after an HTTP 200, so a failed attempt is retried on a
 * later call.
 */
package com.syvetra.marketing;

import com.syvetra.http.HttpClientImpl;
import com.syvetra.license.LicenseUtils;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.httpclient.HTTPRequestIn;
import com.syvetra.pandaavapi.httpclient.HTTPRequestOut;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.ProductInfoUtils;
import com.syvetra.utils.TimeConstants;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EventTrackingHelper
{
    private static final String LOG_TAG = "EventTrackingHelper";

    /**
     * Event type strings; each is both the _et query value and the key getBaseUrl uses to pick
     * which stored URL to call.
     */
    private static String INSTALL_EVENT = "install";
    private static String ACTIVE_EVENT = "active";

    public static void sendInstallEvent()
    {
        if(isEventTrackingAvailable())
        {
            SettingsManager settings = new SettingsManager( App.getAppContext() );
            // Once this flag is true the method does nothing more, whether the event was delivered
            // or the one-day window expired.
            if( settings.getConfigBoolean( PreferenceKeys.eventTrackInstallEventSent, false ) == false )
            {
                long currentTimeInSecs = CommonUtils.getCurrentTimeSeconds();
                // With the default of -1 for a missing install date, the window ends at
                // ONE_DAY_SECONDS - 1, so any current time past that takes the else branch and the
                // flag is set without a request.
                long appInstallDateInSecs = settings.getConfigLong( PreferenceKeys.appInstallDate, -1 );
                // The installation event is only sent while the app was installed
                // less than ONE_DAY_SECONDS ago.
                if( currentTimeInSecs < (appInstallDateInSecs + TimeConstants.ONE_DAY_SECONDS) )
                {
                    // makeRequestSync blocks, so the request runs on its own thread and the caller
                    // does not wait on the network.
                    new Thread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if( sendEventRequest( INSTALL_EVENT ) )
                            {
                                // The flag is set only after a 200 response, so a failed send
                                // leaves it false and a later call within the window tries again.
                                SettingsManager settings = new SettingsManager( App.getAppContext() );
                                settings.setConfigBool( PreferenceKeys.eventTrackInstallEventSent, true );

                                Log.i( LOG_TAG, "Installation event sent" );
                            }
                        }
                    } ).start();
                }
                else
                {
                    // Too late to send it, so it is never sent
                    settings.setConfigBool( PreferenceKeys.eventTrackInstallEventSent, true );
                }
            }
        }
    }

    public static void sendActiveEvent()
    {
        if( isEventTrackingAvailable() )
        {
            SettingsManager settings = new SettingsManager( App.getAppContext() );

            long currentTimeInSecs = CommonUtils.getCurrentTimeSeconds();
            // A default of 0 means the first call always passes the check below. Example: if the
            // event was last sent at T, a call at T + ONE_DAY_SECONDS does not send, and a call
            // one second later does.
            long lastActiveEventSent = settings.getConfigLong( PreferenceKeys.eventTrackActiveLastSent, 0 );
            // The active event is sent at most once every ONE_DAY_SECONDS
            if( currentTimeInSecs > (lastActiveEventSent + TimeConstants.ONE_DAY_SECONDS) )
            {
                new Thread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if( sendEventRequest( ACTIVE_EVENT ) )
                        {
                            SettingsManager settings = new SettingsManager( App.getAppContext() );
                            // Stores the time read before the thread started, not the time the
                            // response arrived.
                            settings.setConfigLong( PreferenceKeys.eventTrackActiveLastSent, currentTimeInSecs );

                            Log.i( LOG_TAG, "Active user event sent" );
                        }
                    }
                } ).start();
            }
        }
    }

    /**
     * Returns true only for a non-null response whose status is exactly 200; any other status,
     * including other 2xx codes, counts as failure, and the caller then leaves its stored state
     * unchanged.
     */
    private static boolean sendEventRequest( String eventType )
    {
        boolean retVal = false;

        HttpClientImpl httpClient = new HttpClientImpl();
        HTTPRequestIn inParam = new HTTPRequestIn();
        // Passing false keeps the user agent string out of the query; it is still sent as the
        // header below.
        inParam.URL = buildEventUrl( eventType, false );
        inParam.resultContentType = HTTPRequestIn.ContentType.STRING;
        inParam.command = HTTPRequestIn.RequestCommand.GET;
        List<NameValuePair> headers = new ArrayList<>();
        headers.add( new BasicNameValuePair( "User-Agent", getUserAgent() ) );
        inParam.headers = headers;

        // Send event request
        HTTPRequestOut out = httpClient.makeRequestSync( inParam );
        if( out != null )
        {
            if( out.HTTPresponse == 200 )
            {
                retVal = true;
            }
        }

        return retVal;
    }

    private static String getUserAgent()
    {
        // Builds "key:value" pairs joined by ";"; the license version is sent as its enum ordinal
        // rather than its name.
        String msg = "spid:" + ProductInfoUtils.getStoredProductId(App.getAppContext())
                   + ";V:" + CommonUtils.getAppVersionName(App.getAppContext())
                   + ";SVTID:" + LicenseUtils.getInstance().getLicenseVersion(App.getAppContext()).ordinal()
                   + ";CID:" + ProductInfoUtils.getCustomId()
                   + ";MUID:" + CommonUtils.getAndroidId(App.getAppContext());

        Log.i(LOG_TAG, "getUserAgent "  + msg);

        return msg;
    }

    private static String buildEventUrl( String eventType, boolean isUrlActive )
    {
        String retVal = getBaseUrl( eventType );

        // _ei gets a new UUID on every call, so each request carries a distinct event id while
        // InstUID stays the same for the installation.
        retVal +="?" + "InstUID="+ CommonUtils.getInstallationUuid(App.getAppContext()) +
                 "&" + "_ei=" + CommonUtils.generateUuid() +
                 "&" + "_et=" + eventType;

        if (isUrlActive)
        {
            retVal += "&"   + "_pi=" + getUserAgent();
        }

        Log.i(LOG_TAG, "getURLResource retVal= "  + retVal);
        return retVal;
    }

    private static String getBaseUrl(String eventType)
    {
        String retVal = null;

        SettingsManager settings = new SettingsManager ( App.getAppContext() );
        // Only the two event constants map to a stored URL; any other type returns null.
        if(eventType.equals(INSTALL_EVENT))
        {
            retVal = settings.getConfigString( PreferenceKeys.eventTrackInstallUrl, "" );
        }
        else if(eventType.equals(ACTIVE_EVENT))
        {
            retVal = settings.getConfigString( PreferenceKeys.eventTrackDeviceUrl, "" );
        }

        return retVal;
    }

    private static boolean isEventTrackingAvailable()
    {
        // Both public entry points check this first, so when the feature is not available no
        // settings are read or written.
        return WhiteMarkHelper.getInstance().isAvailable(IdsWhiteMark.HAS_EVENT_TRACK);
    }
}
