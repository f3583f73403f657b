/*
 * Reads the catalog XML with Android's pull parser in one forward pass. parseCatalogFile opens a
 * file and passes it to parseCatalogStream, which sets up the parser and runs parseCatalog. That
 * loop builds the Catalog and tracks the current Sigfile and PatchInfo, so each later tag fills
 * the entry opened most recently. Tags are matched by name only, not by nesting, and unknown tags
 * are skipped.
 */
package com.syvetra.updater;

import android.util.Xml;

import com.syvetra.pandaavapi.utils.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlCatalogParser implements CatalogParser{

    private static final String TAG = "SigfileCatalogParser";

    /**
     * Element names, compared exactly and case-sensitively against each start tag.
     */
    private static final String TAG_SOLUTION_ID = "SOLUTION_ID";
    private static final String TAG_SIGFILE = "SIGFILE";
    private static final String TAG_FILE_ID = "FILE_ID";
    private static final String TAG_SUBTYPE = "SUBTYPE";
    private static final String TAG_FILENAME = "FILENAME";
    private static final String TAG_URL = "URL";
    private static final String TAG_DATE = "DATE";
    private static final String TAG_HOUR = "HOUR";
    private static final String TAG_MD5 = "MD5";
    private static final String TAG_INTERNAL_ID = "INTERNAL_ID";
    private static final String TAG_PATCH = "PATCH";
    private static final String TAG_PATCH_NAME = "PATCH_NAME";
    private static final String TAG_PATCH_MD5 = "PATCH_MD5";
    private static final String TAG_PATCH_URL = "PATCH_URL";

    /**
     * Returns null if the file cannot be opened or parsing fails. Because every Exception is
     * caught here, a non-numeric id also ends in null rather than an exception. The stream is
     * closed in the finally block.
     */
    public Catalog parseCatalogFile(String filepath){
        Catalog catalog = null;

        try {
            FileInputStream fileInputSteam = new FileInputStream(filepath);
            try {
                catalog = parseCatalogStream(fileInputSteam);
            } finally {
                fileInputSteam.close();
            }
        } catch (Exception e) {
            Log.i(TAG, "Error IO parsing default config");
            Log.exception(e);
        }
        return catalog;
    }

    public Catalog parseCatalogStream(InputStream charsetinitial){
        Catalog catalog = null;

        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns the tag as written, prefix included.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            // A null encoding lets the parser detect it from the stream.
            parser.setInput(charsetinitial, null);
            catalog = parseCatalog(parser);

        } catch (XmlPullParserException e) {
            Log.i(TAG, "Error parsing default config");
            Log.exception(e);
        } catch (IOException e) {
            Log.i(TAG, "Error IO parsing default config");
            Log.exception(e);
        }

        return catalog;
    }

    private Catalog parseCatalog(XmlPullParser parser) throws IOException, XmlPullParserException{
        Catalog catalog = null;
        Sigfile currentSigFile = null;
        PatchInfo currentPatch = null;

        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // The Catalog and its list are created at START_DOCUMENT, the first event a
                    // freshly set parser reports, so later tags find them.
                    catalog = new Catalog();
                    catalog.sigfiles = new ArrayList<Sigfile>();
                    break;

                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();

                    if( tagName.compareTo(TAG_SOLUTION_ID)==0 ){
                        // nextText reads the element's text and stops on its end tag; the
                        // parser.next call at the loop's end then moves past it.
                        catalog.solutionId = Integer.parseInt( parser.nextText() );
                    } else if( tagName.compareTo(TAG_SIGFILE)==0 ){
                        // Each SIGFILE starts a new entry with an empty patch list and appends it
                        // at once, so the field tags that follow fill it in place.
                        currentSigFile = new Sigfile();
                        currentSigFile.patches = new ArrayList<PatchInfo>();
                        catalog.sigfiles.add( currentSigFile );
                    } else if( tagName.compareTo(TAG_FILE_ID)==0 ){
                        // Field tags seen before any SIGFILE are ignored.
                        if(currentSigFile!=null)
                            currentSigFile.fileId = Integer.parseInt( parser.nextText() );
                    } else if( tagName.compareTo(TAG_SUBTYPE)==0 ){
                        if(currentSigFile!=null)
                            currentSigFile.subtype = Integer.parseInt( parser.nextText() );
                    } else if( tagName.compareTo(TAG_URL)==0 ){
                        if(currentSigFile!=null)
                            currentSigFile.url = parser.nextText();
                    } else if( tagName.compareTo(TAG_FILENAME)==0 ){
                        if(currentSigFile!=null)
                            currentSigFile.fileName = parser.nextText();
                    } else if( tagName.compareTo(TAG_DATE)==0 ){
                        if(currentSigFile!=null)
                            currentSigFile.date = parser.nextText();
                    } else if( tagName.compareTo(TAG_HOUR)==0 ){
                        if(currentSigFile!=null)
                            currentSigFile.hour = parser.nextText();
                    } else if( tagName.compareTo(TAG_MD5)==0 ){
                        if(currentSigFile!=null)
                            currentSigFile.md5 = parser.nextText();
                    } else if( tagName.compareTo(TAG_INTERNAL_ID)==0 ){
                        if(currentSigFile!=null)
                            currentSigFile.internalId = parser.nextText();
                    } else if( tagName.compareTo(TAG_PATCH)==0 ){
                        if(currentSigFile!=null){
                            // A PATCH outside any SIGFILE is ignored, and PATCH_NAME, PATCH_MD5
                            // and PATCH_URL go to the latest patch.
                            currentPatch = new PatchInfo();
                            currentSigFile.patches.add(currentPatch);
                        }
                    } else if( tagName.compareTo(TAG_PATCH_NAME)==0 ){
                        if(currentPatch!=null)
                            currentPatch.name = parser.nextText();
                    } else if( tagName.compareTo(TAG_PATCH_MD5)==0 ){
                        if(currentPatch!=null)
                            currentPatch.md5 = parser.nextText();
                    } else if( tagName.compareTo(TAG_PATCH_URL)==0 ){
                        if(currentPatch!=null)
                            currentPatch.url = parser.nextText();
                    }

                    break;
            }
            // The loop ends at END_DOCUMENT; a document with no known tags yields a Catalog with
            // no sigfiles and solutionId 0.
            eventType = parser.next();
        }

        return catalog;
    }
}
