/*
 * Downloads an RSS feed and turns each item element into an RssItem through SAX callbacks.
 * startElement opens a new item or records which known child element is being read. characters
 * appends text to a buffer only while such an element is current, and endElement stores the
 * trimmed buffer in the matching item field and clears it. The list, current item and buffer are
 * instance fields shared by these callbacks, so one parser must not run two fetches at once.
 * fetchItems returns its own list, which the next call clears.
 */
package com.syvetra.rss;

import android.webkit.MimeTypeMap;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.CommonUtils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RssXmlParser extends DefaultHandler {



    private static final String TAG = "RssXMLParser";
    /**
     * Returned as-is by fetchItems and cleared at the start of the next successful connection.
     */
    private ArrayList<RssItem> items = new ArrayList<RssItem>();
    /**
     * Non-null only between the opening and closing item tags, so text outside an item is never
     * stored.
     */
    private RssItem currentItem = null;

    enum ElementType
    {
        UNDEFINED,
        TITLE,
        DESCRIPTION,
        LINK,
        GUID,
        PUBDATE,
        CATEGORIES,
        IMAGE_URL
    }

    private ElementType currentElement = ElementType.UNDEFINED;
    /**
     * Collects text across characters calls until the element ends.
     */
    private String textBuffer = "";

    @Override
    public void startElement(String uri, String localName,String qName,
                             Attributes attributes) {
        if(qName.equalsIgnoreCase("item"))
        {
            // Se ha encontrado un nuevo item, creamos un objeto RssItem y lo añadimos a la lista
            currentItem = new RssItem();
            // Items are added when opened, so if parsing stops midway, the partly filled item is
            // still returned.
            items.add(currentItem);
        }
        else {
            // Se empieza a leer el contenido de las etiquetas
            if(currentItem == null)
            {
                // Fuera de <item>
                currentElement = ElementType.UNDEFINED;
            }
            else if(qName.equalsIgnoreCase("title") && currentItem != null )
            {
                currentElement = ElementType.TITLE;
            }
            else if(qName.equalsIgnoreCase("description") && currentItem != null)
            {
                currentElement = ElementType.DESCRIPTION;
            }
            else if(qName.equalsIgnoreCase("link") && currentItem != null)
            {
                currentElement = ElementType.LINK;
            }
            else if(qName.equalsIgnoreCase("guid") && currentItem != null)
            {
                currentElement = ElementType.GUID;
            }
            else if(qName.equalsIgnoreCase("pubDate") && currentItem != null)
            {
                currentElement = ElementType.PUBDATE;
            }
            else if(qName.equalsIgnoreCase("category") && currentItem != null)
            {
                currentElement = ElementType.CATEGORIES;
            }
            else if(qName.equalsIgnoreCase("thumbnail") && currentItem != null)
            {
                currentElement = ElementType.IMAGE_URL;
            }
            else
            {
                currentElement = ElementType.UNDEFINED;
            }
        }
    }

    @Override
    public void endElement(String uri, String localName,
                           String qName) {

        if(qName.equalsIgnoreCase("item")) {
            Log.i(TAG,"End new item: " +
                    new com.google.gson.Gson().toJson(currentItem).toString());
            if (currentItem != null) {
                // Clearing currentItem sends the channel-level elements that follow into the
                // outside-item branches.
                currentItem = null;
            }
        }
        else
        {
            if(currentItem == null)
            {
                // Fuera de <item>
                textBuffer = "";
            }
            else if(textBuffer.length() == 0)
            {
                // Los elementos que tengan cadena vacía '' los dejamos con el valor por defecto
                textBuffer = "";
            }
            else {
                // Guardamos el valor de buffer de texto en cada caso.
                if (qName.equalsIgnoreCase("title")) {
                    currentItem.setTitle(textBuffer.trim());
                } else if (qName.equalsIgnoreCase("link")) {
                    currentItem.setLink(textBuffer.trim());
                } else if (qName.equalsIgnoreCase("description")) {
                    currentItem.setDescription(textBuffer.trim());
                } else if (qName.equalsIgnoreCase("pubDate")) {
                    try {

                        // Expects RFC 822 dates with English day and month names, and Locale.US
                        // lets them parse whatever the device locale. A date that does not parse
                        // is logged, and the item keeps its existing pubDate.
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
                                Locale.US);
                        currentItem.getPubDate().setTime(sdf.parse(textBuffer.trim()));
                    } catch (ParseException e) {
                        Log.exception(e);
                    }
                } else if (qName.equalsIgnoreCase("category")) {
                    currentItem.addCategory(textBuffer.trim());
                } else if (qName.equalsIgnoreCase("guid")) {
                    currentItem.setGuid(textBuffer.trim());
                    // prepareImage runs after both guid and thumbnail, since either can arrive
                    // last and it acts only once both are non-empty.
                    prepareImage(currentItem);
                } else if (qName.equalsIgnoreCase("thumbnail")) {
                    currentItem.setImageUrl(textBuffer.trim());
                    prepareImage(currentItem);
                }
                currentElement = ElementType.UNDEFINED;
                // The buffer is cleared after each stored field so the next element starts empty.
                textBuffer = "";
            }
        }
    }

    /**
     * Names the image file as the MD5 hex of the guid plus the URL's extension, so the same guid
     * always maps to the same file. For example, a URL ending in .jpg gives the hash followed by
     * .jpg, while a URL without an extension gives a name ending in a dot. An exception is logged,
     * and any fields set before it stay set.
     */
    private void prepareImage(RssItem item)
    {
        // El nombre de la imagen es el md5 del guid más la extensión de su url
        if (!item.getGuid().isEmpty() && !item.getImageUrl().isEmpty()) {
            try {

                String extension = MimeTypeMap.getFileExtensionFromUrl(item.getImageUrl());
                Log.i(TAG,"Generate md5 " + computeHash(item.getGuid()) + " from guid:" + item.getGuid());
                String filename = computeHash(item.getGuid());

                filename = filename + "." + extension;
                item.setImageFilename(filename);
                String image_path = CommonUtils.getRssFilePath(filename);
                item.setImagePath(image_path);


            } catch (Exception ex) {
                Log.i(TAG,"Error getting image path: " + ex.toString());
            }
        }
    }

    private String computeHash(String text2hash)
    {
        return(CommonUtils.md5Hex(text2hash));

    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Extraer los caracteres dentro de las etiquetas
        if(length > 0 && currentElement != ElementType.UNDEFINED) {
            // SAX may deliver one element's text in several chunks, so the chunks are appended
            // rather than assigned.
            textBuffer += new String(ch, start, length);
        }
    }

    /**
     * Errors in connecting or parsing are logged, not thrown. The caller gets whatever items were
     * collected, or the previous call's list if the connection failed before the clear.
     */
    public ArrayList<RssItem> fetchItems(String RssUrl){

        InputStream is = null;

        try {
            URL url = new URL(RssUrl);
            URLConnection conn = url.openConnection();
            is = conn.getInputStream();

            items.clear();
            /**
             * Create a new instance of the SAX parser
             **/
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            SAXParser saxP = null;
            /**
             * The factory was created successfully
             **/
            if (saxPF != null)
            {
                // External entities are never needed for an rss feed
                try {
                    saxPF.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxPF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ex) {}

                saxP = saxPF.newSAXParser();
                saxP.parse(is, this);
            }

        } catch (Exception ex) {
            Log.exception(ex);
        } finally {
            // Closing errors are ignored, including when the stream was never opened.
            try {is.close();} catch (Exception ex) {}
        }

        // return list of items
        return items;

    }

    /**
     * Returns the first src="..." value in the tag, or an empty string if there is none. The lazy
     * match stops at the first closing quote, so the tag img src="a.png" alt="b" gives a.png.
     * Single-quoted src attributes are not matched.
     */
    public String extractImageUrl(String image_tag)
    {
        String url = "";
        String src_identifier = "src=\"";
        final Pattern pattern = Pattern.compile(src_identifier + "(.*?)\"");
        final Matcher matcher = pattern.matcher(image_tag);

        if (matcher.find()) {
            url = matcher.group(1);
        }

        return(url);
    }

    public RssXmlParser(){
    }

}
