/*
 * Builds a TaskState from license XML read by a SAX parser. startDocument creates a new TaskState
 * and an empty text buffer. characters collects element text into the buffer. endElement picks a
 * TaskState setter by the element's qualified name, converts the buffered text for that setter,
 * then clears the buffer. getLicense is meant to be read after parsing ends.
 */
package com.syvetra.license;

import com.syvetra.utils.CommonUtils;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds a TaskState from a license XML document.
 */
public class LicenseXmlHandler extends DefaultHandler {
    /**
     * Replaced by a new TaskState at each startDocument, so reusing the handler for another
     * document does not change an object returned earlier.
     */
    private TaskState license;
    private StringBuilder text = new StringBuilder();

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // A single newline or space on its own is ignored
        boolean whitespace = length == 1 && (ch[0] == '\n' || ch[0] == ' ');
        // A parser may deliver one element's text in several chunks, so chunks are appended rather
        // than replacing the buffer.
        if(length > 1 || (length == 1 && !whitespace)) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if(qName.equals("Version")) {
            license.setLabel(text.toString());
        } else if(qName.equals("InternetDateTime")) {
            if(text.length() > 0) {
                try {
                    Long timestamp = CommonUtils.parseTimestamp(text.toString(), "yyyy-MM-dd'T'hh:mm:ss");
                    // Empty text skips this setter, and any exception from parsing is caught, so
                    // this element then leaves the timestamp unset.
                    license.setTimestamp(timestamp.longValue());
                } catch (Exception e) {
                }
            }
        } else if(qName.equals("Registered")) {
            // parseBoolean gives true only for "true" in any letter case; empty or other text
            // gives false.
            boolean enabled = Boolean.parseBoolean(text.toString());
            license.setEnabled(enabled);
        } else if(qName.equals("Autobilling")) {
            boolean pending = Boolean.parseBoolean(text.toString());
            license.setPending(pending);
        } else if(qName.equals("ClientID")) {
            license.setDescription(text.toString());
        } else if(qName.equals("ProductID")) {
            // parseInt throws NumberFormatException on empty or non-numeric text, which leaves
            // endElement and ends the parse.
            int retryCount = Integer.parseInt(text.toString());
            license.setRetryCount(retryCount);
        } else if(qName.equals("VersionType")) {
            int priority = Integer.parseInt(text.toString());
            license.setPriority(priority);
        } else if(qName.equals("ExpirationDate")) {
            if(text.length() > 0) {
                try {
                    Long deadline = CommonUtils.parseTimestamp(text.toString(),
                            "yyyy-MM-dd");
                    license.setDeadline(deadline.longValue());
                } catch (Exception e) {
                }
            }
        } else if(qName.equals("Expired")) {
            boolean silent = Boolean.parseBoolean(text.toString());
            license.setSilent(silent);
        } else if(qName.equals("ErrorCode")) {
            long duration = Long.parseLong(text.toString());
            license.setDuration(duration);
        }
        // Runs for every element, matched or not, so one element's text never carries into the
        // next.
        text.setLength(0);
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        license = new TaskState();
        text = new StringBuilder();
    }

    /**
     * Null until startDocument has run.
     */
    public TaskState getLicense() {
        return license;
    }
}
