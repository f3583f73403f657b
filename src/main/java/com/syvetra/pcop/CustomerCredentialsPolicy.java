/*
 * Pulls a user name and password out of an XML policy document with a streaming pull parser. A
 * single flag tracks whether the parser is currently inside an AuthInfo element, and User and
 * Password text is captured only while that flag is set. Any parse or read error is logged and
 * turns the whole result into null, so callers get either a filled object or nothing.
 */
package com.syvetra.pcop;

import android.util.Xml;

import com.syvetra.pandaavapi.utils.Log;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class CustomerCredentialsPolicy
{
    public final static String ROOT_TAG              = "PolicyCustomerCredentialsConfig";

    public final static String USER_TAG              = "User";
    public final static String PASSWORD_TAG          = "Password";
    public final static String AUTH_INFO_TAG         = "AuthInfo";

    public static Credentials parseCredentials(String xml)
    {
        // Set on an AuthInfo start tag and cleared on its end tag; User or Password elements
        // outside that block are ignored.
        boolean state_authInfo = false;
        Credentials result = null;
        try
        {
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlParser.setInput(new StringReader(xml));
            int event = xmlParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                switch (event)
                {
                    case XmlPullParser.START_DOCUMENT:
                        // A fresh parser reports START_DOCUMENT first, so the result exists before
                        // any tag is handled; fields never found stay null.
                        result = new Credentials();
                        break;
                    case XmlPullParser.START_TAG:
                        String name = xmlParser.getName();
                        if (0 == name.compareTo(USER_TAG)) {
                            if (true == state_authInfo) {
                                // nextText moves the parser to the element's end tag; a repeated
                                // User inside AuthInfo overwrites the earlier value.
                                result.user = xmlParser.nextText();
                            }
                        }
                        else if (0 == name.compareTo(PASSWORD_TAG)) {
                            if (true == state_authInfo) {
                                result.password = xmlParser.nextText();
                            }
                        }
                        else if (0 == name.compareTo(AUTH_INFO_TAG)) {
                            state_authInfo = true;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = xmlParser.getName();
                        if (0 == name.compareTo(AUTH_INFO_TAG)) {
                            state_authInfo = false;
                        }
                        break;
                }
                event = xmlParser.next();
            }
        }
        catch (Exception e)
        {
            Log.i(ROOT_TAG, "Error parsing customer config policy");
            Log.exception(e);
            result = null;
        }
        return result;
    }

}
