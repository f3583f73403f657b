/*
 * Reads an XML update catalog into a Catalog that holds one Sigfile per File element, each with
 * its own list of PatchInfo. parseCatalogFile opens the file and hands the stream to
 * parseCatalogStream. That method configures a pull parser with namespace processing off and lets
 * parseCatalog walk the events; XML and I/O errors are logged and give null. parseCatalog keeps
 * the current Sigfile and PatchInfo in locals, so child tags fill whichever File and Patch were
 * opened last.
 */
package com.syvetra.pcop;

import android.util.Xml;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.updater.Catalog;
import com.syvetra.updater.CatalogParser;
import com.syvetra.updater.PatchInfo;
import com.syvetra.updater.Sigfile;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SigfileCatalogParser implements CatalogParser {

    private final static String TAG="SigfileCatalogParser";

    private final static String XML_SOLUTION_ID = "SolutionID";
    private final static String XML_FILE = "File";
    private final static String XML_TYPE = "Type";
    private final static String XML_SUB_TYPE = "SubType";
    private final static String XML_FILE_NAME = "FileName";
    private final static String XML_URL = "URL";
    private final static String XML_DATE_TIME = "DateTime";
    private final static String XML_MD5 = "MD5";
    private final static String XML_PATCH = "Patch";
    private final static String XML_NAME = "Name";
    private final static String XML_PATCH_MD5 = "PatchMD5";
    private final static String XML_UUID = "UUID";

    public SigfileCatalogParser() {
    }

    /**
     * A missing or unreadable file is logged and gives null. The stream is closed in finally
     * whether or not parsing succeeded.
     */
    @Override
    public Catalog parseCatalogFile(String fileName) {

        Catalog rv = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(fileName);
            rv = parseCatalogStream(fileInputStream);
        }
        catch(IOException e) {
            Log.i(TAG, "Error IO parsing default config");
            Log.exception(e);
        }
        finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    Log.exception(e);
                }
            }
        }

        return rv;

    }

    @Override
    public Catalog parseCatalogStream(InputStream is) {

        Catalog rv = null;

        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, getName returns the raw tag including any prefix, so tags must
            // match the constants exactly, case included.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the document itself.
            parser.setInput(is, null);
            rv = parseCatalog(parser);

        } catch (XmlPullParserException e) {
            Log.i(TAG, "Error parsing default config");
            Log.exception(e);
        } catch (IOException e) {
            Log.i(TAG, "Error IO parsing default config");
            Log.exception(e);
        }

        return rv;
    }

    //-------    get catalog      --------//

    private Catalog parseCatalog(XmlPullParser parser) throws IOException, XmlPullParserException {

        // The parser starts at START_DOCUMENT, so the catalog and its list exist before any tag is
        // handled, and the result is non-null whenever parsing reaches END_DOCUMENT.
        // Integer.parseInt throws NumberFormatException on a non-numeric SolutionID, Type or
        // SubType, and neither parseCatalogStream nor parseCatalogFile catches it.
        Catalog catalog = null;
        Sigfile sigfile = null;
        PatchInfo patch = null;
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = null;
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    catalog = new Catalog();
                    catalog.sigfiles = new ArrayList<>();
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();

                    // Checked by its own if, outside the else-if chain below; the chain then
                    // matches nothing for this tag.
                    if (name.compareTo(XML_SOLUTION_ID) == 0) {
                        catalog.solutionId = Integer.parseInt(parser.nextText());
                    }

                    // The UUID text is stored as solutionName.
                    if (name.compareTo(XML_UUID) == 0) {
                        catalog.solutionName = parser.nextText();
                    } else if (name.compareTo(XML_FILE) == 0) {
                        // sigfile is not cleared at the closing File tag, so tags that come after
                        // it but before the next File still write to this one.
                        sigfile = new Sigfile();
                        sigfile.patches = new ArrayList<>();
                        catalog.sigfiles.add(sigfile);
                    } else if (name.compareTo(XML_TYPE) == 0) {
                        if (sigfile != null) {
                            sigfile.fileId = Integer.parseInt(parser.nextText());
                        }
                    } else if (name.compareTo(XML_SUB_TYPE) == 0) {
                        if (sigfile != null) {
                            sigfile.subtype = Integer.parseInt(parser.nextText());
                        }
                    } else if (name.compareTo(XML_URL) == 0) {
                        if (sigfile != null) {
                            sigfile.url = parser.nextText();
                        }
                    } else if (name.compareTo(XML_FILE_NAME) == 0) {
                        if (sigfile != null) {
                            sigfile.fileName = parser.nextText();
                        }
                    } else if (name.compareTo(XML_DATE_TIME) == 0) {
                        if (sigfile != null) {
                            // expected format: yyyy-MM-dd HH:mm:ss
                            String sInstallDate = parser.nextText();
                            // Splitting on dash, space and colon gives six tokens for the expected
                            // format, so yyyy-MM-dd HH:mm:ss yields date yyyyMMdd and hour HHmmss.
                            // Any other token count leaves both fields unset.
                            StringTokenizer st = new StringTokenizer(sInstallDate, "- :");
                            int nTokens = st.countTokens();

                            if (nTokens == 6) {
                                sigfile.date = st.nextToken() + st.nextToken() + st.nextToken();
                                sigfile.hour = st.nextToken() + st.nextToken() + st.nextToken();
                            } else {
                                Log.i(TAG, "invalid number of tokens in date " + nTokens);
                            }
                        }
                    } else if (name.compareTo(XML_MD5) == 0) {
                        if (sigfile != null) {
                            sigfile.md5 = parser.nextText();
                        }
                    } else if (name.compareTo(XML_PATCH) == 0) {
                        if (sigfile != null) {
                            // The URL is copied when the Patch opens, so a URL tag later in the
                            // same File does not reach patches opened before it.
                            patch = new PatchInfo();
                            patch.url = sigfile.url;    // put the primary file url in the patch
                            sigfile.patches.add(patch);
                        }
                    } else if (name.compareTo(XML_NAME) == 0) {
                        // patch is not reset when a new File opens, so a Name or PatchMD5 that
                        // comes before that File's first Patch lands on the previous file's last
                        // patch.
                        if (patch != null) {
                            patch.name = parser.nextText();
                        }
                    } else if (name.compareTo(XML_PATCH_MD5) == 0) {
                        if (patch != null) {
                            patch.md5 = parser.nextText();
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.compareTo(XML_FILE) == 0){
                        // At a closing File, a Type of 0x20000 with SubType 0 or 1 gets one of two
                        // fixed internal ids. Other combinations leave internalId at whatever the
                        // Sigfile already holds.
                        if (sigfile != null) {

                            // add hardcoded internal id for sigfiles
                            if (sigfile.fileId == 0x20000 && sigfile.subtype == 0) {
                                sigfile.internalId = "0x10000099";
                            }
                            else if (sigfile.fileId == 0x20000 && sigfile.subtype == 1) {
                                sigfile.internalId = "0x10000097";
                            }
                        }
                    }
                    break;
            }
            eventType = parser.next();
        }
        return catalog;
    }

}
