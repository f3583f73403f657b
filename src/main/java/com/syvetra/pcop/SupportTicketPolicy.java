/*
 * Reads a support ticket request from a policy XML document: the text of the Command element is a
 * space-separated command line, and its -params: token carries Base64-encoded UTF-8 text with -c:,
 * -m:, -s: and -d: options. parseSupportTicket finds the command text, and parseCommandLine
 * decodes it and fills customer id, message, subject and destination. The result is null when
 * there is no Command element, no -params: token, the data does not decode, or parsing fails.
 */
package com.syvetra.pcop;

import android.util.Xml;

import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.Log;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class SupportTicketPolicy
{
    public final static String ROOT_TAG = "PolicySupportTicketConfig";

    public final static String COMMAND_TAG = "Command";

    public static class SupportTicketParams
    {
        public String customerId;
        public String message;
        public String destination;
        public String subject;
    }

    public static SupportTicketParams parseSupportTicket(String xml)
    {
        SupportTicketParams result = null;
        try
        {
            String commandLine = null;
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlParser.setInput(new StringReader(xml));
            int event = xmlParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                switch (event)
                {
                    case XmlPullParser.START_TAG:
                        String name = xmlParser.getName();
                        if (0 == name.compareTo(COMMAND_TAG))
                        {
                            // If several Command elements occur, the last one wins.
                            commandLine = xmlParser.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                event = xmlParser.next();
            }
            if (commandLine != null)
            {
                result = parseCommandLine(commandLine);
            }
        }
        catch (Exception e)
        {
            Log.i(ROOT_TAG, "Error parsing support ticket config policy");
            Log.exception(e);
        }
        return result;
    }

    private static SupportTicketParams parseCommandLine(String commandLine)
    {
        SupportTicketParams result = null;
        Log.i(ROOT_TAG, "Command line " + commandLine);
        // Tokens are split on single spaces only; the Base64 payload has no spaces, so it arrives
        // as one token.
        StringTokenizer params = new StringTokenizer(commandLine, " ");
        while (params.hasMoreTokens())
        {
            String currentParam = params.nextToken();
            if (true == currentParam.startsWith("-params:"))
            {
                // replaceFirst removes the first occurrence, which here is the prefix, leaving
                // only the Base64 text.
                String base64Data = currentParam.replaceFirst("-params:", "");
                if (base64Data != null)
                {
                    byte[] decoded = Crypto.decodeBase64(base64Data);
                    String utf8Result;

                    if (decoded != null)
                    {
                        try
                        {
                            utf8Result = new String(decoded, "UTF-8");
                            // Two forms of option match: -X: followed by an unquoted value that
                            // runs lazily up to and including the next whitespace character, or
                            // -X: followed by a quoted value that runs greedily to the last double
                            // quote on the line. An unquoted option needs whitespace after it to
                            // match at all.
                            Pattern pattern = Pattern.compile("-[a-zA-Z]:[^\"].+?\\s|-[a-zA-Z]:\".+\"");
                            Matcher matcher = pattern.matcher(utf8Result);
                            String foundParam = null;

                            // Created once per -params: token, so a later token replaces options
                            // found in an earlier one; options not present stay null.
                            result = new SupportTicketParams();
                            while ((matcher.find()))
                            {
                                foundParam = matcher.group(0);
                                // Remove the closing whitespace if any
                                foundParam = foundParam.replaceFirst("\\s?$", "");
                                if (true == foundParam.startsWith("-c:"))
                                {
                                    // Example: decoded text -c:42 -s:"Hi there" gives customerId
                                    // 42 and subject "Hi there" with its quotes kept, since quoted
                                    // values are stored as matched.
                                    result.customerId = foundParam.replaceFirst("-c:", "");
                                }
                                else if (true == foundParam.startsWith("-m:"))
                                {
                                    result.message = foundParam.replaceFirst("-m:", "");
                                }
                                else if (true == foundParam.startsWith("-s:"))
                                {
                                    result.subject = foundParam.replaceFirst("-s:", "");
                                }
                                else if (true == foundParam.startsWith("-d:"))
                                {
                                    result.destination = foundParam.replaceFirst("-d:", "");
                                }
                            }
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            Log.exception(e);
                        }
                    }
                }
            }
        }
        return result;
    }
}
