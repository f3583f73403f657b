/*
 * Extracts the active unit count from a protection customer policy XML document, returning null if
 * the document cannot be parsed or the count is not a number.
 */
package com.syvetra.pcop;

import android.util.Xml;

import com.syvetra.pandaavapi.utils.Log;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class ProtectionCustomerPolicy
{
    public final static String ROOT_TAG = "PolicyProtectionCustomerConfig";

    public final static String ACTIVE_UNITS_TAG = "ActiveUnits";

    /**
     * activeUnits stays 0 when the document has no ActiveUnits element.
     */
    public static class ProtectionCustomerConfig
    {
        public int activeUnits;
    }

    public static ProtectionCustomerConfig parseProtectionCustomer(String xml)
    {
        ProtectionCustomerConfig result = null;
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
                        // The first event of a new parser, so the result exists before any tag is
                        // read.
                        result = new ProtectionCustomerConfig();
                        break;
                    case XmlPullParser.START_TAG:
                        String name = xmlParser.getName();
                        if (0 == name.compareTo(ACTIVE_UNITS_TAG))
                        {
                                // The Integer result is unboxed into the int field; text such as
                                // 12 gives 12, while non-numeric text throws and the catch below
                                // returns null. A later ActiveUnits element overwrites an earlier
                                // one.
                                result.activeUnits = Integer.valueOf(xmlParser.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                event = xmlParser.next();
            }
        }
        catch (Exception e)
        {
            Log.i(ROOT_TAG, "Error parsing protection customer config policy");
            Log.exception(e);
            result = null;
        }
        return result;
    }
}
