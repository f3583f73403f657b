/*
 * Builds a map of countries from the bundled countlst raw XML resource using android.sax
 * listeners. The start listener of each country element creates a fresh CountryInfo in current,
 * the name, email and countryID text listeners fill it, and the end listener stores it in
 * countries. The listeners and the method share those two fields, so parseCountries is not meant
 * to run twice at once on one instance.
 */
package com.syvetra.support;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CountryListParser  {

    /**
     * Replaced at each country start; the text listeners write into whichever object is current at
     * that moment.
     */
    CountryInfo current = new CountryInfo();
    /**
     * A field rather than a local, so a second call to parseCountries adds into the same map and
     * returns it again.
     */
    HashMap<String, CountryInfo> countries = new HashMap<>();

    public HashMap<String, CountryInfo> parseCountries() {
        RootElement root = new RootElement("countryset");
        Element item = root.getChild("country");
        item.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Create a new empty CountryInfo and start parsing it
                current = new CountryInfo();
            }
        });

        item.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Insert the entry in the countries list
                if (current != null) {
                    // Keyed by countryId, so a later country with the same id replaces the earlier
                    // one, and a country without a countryID element keeps CountryInfo's default
                    // id.
                    countries.put(current.getCountryId(), current);
                }
            }
        });

        item.getChild("name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                current.setName(s);
            }
        });

        item.getChild("email").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                current.setEmail(s);
            }
        });

        item.getChild("countryID").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                current.setCountryId(s);
            }
        });

        // Opened from the app's raw resources and closed in the finally block on every path.
        InputStream is = App.getAppContext().getResources().openRawResource(R.raw.countlst);

        try {
            // A parse error stops parsing, but countries already stored stay in the map, so the
            // returned map can be partial.
            Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (IOException e) {
            Log.exception(e);
        } catch (SAXException e) {
            Log.exception(e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.exception(e);
            }
        }

        return countries;
    }


}
