/*
 * Builds the activation request XML from a ProductInfo and reads activation responses back. toXml
 * streams tags through an XmlSerializer into a StringWriter in a fixed section order.
 * parseReceivedData registers android.sax text listeners on element paths, and these fill the
 * static receivedData object while Xml.parse runs. parseActivationInfo instead hands the text to a
 * plain SAX parser with a LicenseXmlHandler and returns that handler's TaskState.
 */
package com.syvetra.license;

import android.content.Context;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.syvetra.utils.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Converts activation data to and from XML.
 */
public class ActivationXml
{
	/**
	 * Take a ProductInfo object and convert its data to the
	 * activation request XML.
	 * @param product is the ProductInfo object that contains the
	 *        data that will be converted to XML.
	 * @param context is the application context.
	 * @return the ProductInfo object in XML form.
	 * @throws IOException if the XML cannot be written.
	 */
	public static String toXml( ProductInfo product, Context context) 
			throws IOException {

        // The serializer writes into sw, so the returned string is only complete once endDocument
        // has run.
        XmlSerializer xml = Xml.newSerializer();
        StringWriter sw = new StringWriter();
        xml.setOutput(sw);

        // Declares UTF-8 with standalone set to true. The indent feature then spreads the output
        // over indented lines.
        xml.startDocument("UTF-8", true);
        xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        // The root holds sections in a fixed order: ControlData, UserData, ActivationWizardData,
        // CurrentMaintenanceData, then OldMaintenanceData if there is one. The empty namespace
        // strings keep the tags free of prefixes.
        xml.startTag("", "ActivationSentData");
     
        xml.startTag("", "ControlData");
        xml.startTag("", "Version");
        xml.text(product.getVersion());
        xml.endTag("", "Version");
        xml.endTag("", "ControlData");

        // Each tag's text is whatever its ProductInfo getter returns, even where the names differ;
        // for example, EMail carries getEdition().
        xml.startTag("", "UserData");
        xml.startTag("", "EMail");
        xml.text(product.getEdition());
        xml.endTag("", "EMail");
        xml.startTag("", "AllowComercialEMails");
        // Boolean.toString writes the flag as the literal text "true" or "false".
        xml.text(Boolean.toString(product.isEnabled()));
        xml.endTag("", "AllowComercialEMails");
        xml.startTag("", "CountryID");
        xml.text(product.getInstallPath());
        xml.endTag("", "CountryID");
        xml.startTag("", "ClientID");
        xml.text(product.getReference());
        xml.endTag("", "ClientID");
        // ExpandMaintenance is written only when isMonitored() is true, so when present its text
        // is always "true". ExpandMaintenanceAsked is always written.
        if (product.isMonitored()) {
            xml.startTag("", "ExpandMaintenance");
            xml.text(Boolean.toString(product.isMonitored()));
            xml.endTag("", "ExpandMaintenance");
        }
        xml.endTag("", "UserData");
        
        xml.startTag("", "ActivationWizardData");
        xml.startTag("", "LaunchMode");
        xml.text(product.getLanguage());
        xml.endTag("", "LaunchMode");
        xml.startTag("", "LocalDataCorrupted");
        xml.text(Boolean.toString(product.isTrial()));
        xml.endTag("", "LocalDataCorrupted");
        xml.startTag("", "ActivationIDAsked");
        xml.text(Boolean.toString(product.isExpired()));
        xml.endTag("", "ActivationIDAsked");
        xml.startTag("", "EMailAsked");
        // EMailAsked and CountryIDAsked both come from isLicensed(), so the two values always
        // match.
        xml.text(Boolean.toString(product.isLicensed()));
        xml.endTag("", "EMailAsked");
        xml.startTag("", "CountryIDAsked");
        xml.text(Boolean.toString(product.isLicensed()));
        xml.endTag("", "CountryIDAsked");
        xml.startTag("", "PandaClientAsked");
        xml.text(Boolean.toString(product.isOffline()));
        xml.endTag("", "PandaClientAsked");
        xml.startTag("", "ExpandMaintenanceAsked");
        xml.text(Boolean.toString(product.isMonitored()));
        xml.endTag("", "ExpandMaintenanceAsked");;
        xml.endTag("", "ActivationWizardData");
        
        xml.startTag("", "CurrentMaintenanceData");
        xml.startTag("", "VersionType");
        xml.text(product.getServerUrl());
        xml.endTag("", "VersionType");
        xml.startTag("", "ProductVersion");
        xml.text(product.getToken());
        xml.endTag("", "ProductVersion");
        xml.startTag("", "ProductID");
        xml.text(product.getRegion());
        xml.endTag("", "ProductID");
        xml.startTag("", "ActivationCode");
        // Strips every space character from the owner name, so "AB 12 CD" becomes "AB12CD"; tabs
        // and other whitespace stay. getOwnerName() must not return null here, since replace is
        // called on it.
        xml.text(product.getOwnerName().replace(" ", ""));
        xml.endTag("", "ActivationCode");
        xml.startTag("", "ComputerID");
        xml.text(product.getOwnerEmail());
        xml.endTag("", "ComputerID");
        xml.startTag("", "ProductLanguage");
        xml.text(product.getCustomerId());
        xml.endTag("", "ProductLanguage");
        xml.endTag("", "CurrentMaintenanceData");

        // The OldMaintenanceData section, with its five children, appears only when the product
        // carries an ActivationInfo.
        ActivationInfo activation = product.getActivation();
        if (activation != null) {
            xml.startTag("", "OldMaintenanceData");
            xml.startTag("", "VersionType");
            xml.text(activation.getName());
            xml.endTag("", "VersionType");
            xml.startTag("", "ProductVersion");
            xml.text(activation.getEmail());
            xml.endTag("", "ProductVersion");
            xml.startTag("", "ProductID");
            xml.text(activation.getCompany());
            xml.endTag("", "ProductID");
            xml.startTag("", "ActivationCode");
            xml.text(activation.getPhone());
            xml.endTag("", "ActivationCode");
            xml.startTag("", "ComputerID");
            xml.text(activation.getCountry());
            xml.endTag("", "ComputerID");
            xml.endTag("", "OldMaintenanceData");	
        }
        
        // endDocument closes any tags still open and flushes the serializer into sw.
        xml.endDocument();

        return sw.toString();
	}
	
	/**
	 * The LicenseInfo being filled during parseReceivedData; the anonymous listeners reach it
	 * through this field. Each call replaces it with a new object.
	 */
	private static LicenseInfo receivedData;
	
	/**
	 * Parses the activation response XML into a LicenseInfo object.
	 * @param data is the received XML.
	 * @return the parsed license data.
	 * @throws IOException if the data cannot be read.
	 * @throws SAXException if the XML is malformed.
	 */
	public static LicenseInfo parseReceivedData(String data) throws IOException, SAXException {
		
    	// A new object per call keeps values from an earlier parse from carrying over. Fields
    	// whose elements are missing from the XML keep LicenseInfo's defaults.
    	receivedData = new LicenseInfo();
    	
    	// android.sax listeners fire only at the exact path built from these elements. For
    	// example, User is read only under
    	// ActivationReceivedData/ValidActivationData/ExpirationControl/ExpirationControlData/ProductData/ValidationData.
    	RootElement root = new RootElement("ActivationReceivedData");
    	
    	Element valid = root.getChild("ValidActivationData");
    	Element invalid = root.getChild("InvalidActivationData");
    	
    	Element expirationControl = valid.getChild("ExpirationControl");
    	
    	Element controlData = expirationControl.getChild("ControlData");
    	Element expirationControlData = expirationControl.getChild("ExpirationControlData");
    	Element clientData = expirationControlData.getChild("ClientData");
    	Element productData = expirationControlData.getChild("ProductData");
    	Element validationData = productData.getChild("ValidationData");
    	
    	// These listeners hang directly under ValidActivationData, so a ClientID nested deeper is
    	// not read here.
    	valid.getChild("ClientID").setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				receivedData.setSerial(body);
			}
		});
    	
    	valid.getChild("ActivationCode").setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				receivedData.setLicenseKey(body);
			}
		});
  
    	valid.getChild("LicenseVersion").setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				receivedData.setUserName(body);
			}
		});
    	
    	valid.getChild("ProductLicenseVersion").setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				receivedData.setUserEmail(body);
			}
		});
    	
    	// Integer.parseInt turns "365" into 365. Empty or non-numeric text throws
    	// NumberFormatException, which escapes Xml.parse unchecked.
    	valid.getChild("ProductLicenseDuration").setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				receivedData.setType(Integer.parseInt(body));
			}
		});
    	
    	valid.getChild("MyAccount").setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				receivedData.setToken(body);
			}
		});
    	
    	controlData.getChild("Version").setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				receivedData.setVersion(body);
			}
		});
    	
    	// An empty InternetDateTime is skipped, leaving the start time unset. Parse failures are
    	// wrapped in RuntimeException because end() cannot throw checked exceptions.
    	controlData.getChild("InternetDateTime").setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				if (body.length() > 0) {
					try {
						receivedData.setStartTime(CommonUtils.parseTimestamp(body, "yyyy-MM-dd'T'hh:mm:ss").longValue());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		});
    	
    	// ErrorCode sits under InvalidActivationData, a sibling of the valid branch. Its text must
    	// be a whole number for Long.parseLong.
    	invalid.getChild("ErrorCode").setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				receivedData.setEndTime(Long.parseLong(body));
			}
		});
    	
    	// Boolean.parseBoolean gives true only for "true" in any letter case; empty or other text
    	// gives false.
    	clientData.getChild("Registered").setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				receivedData.setActive(Boolean.parseBoolean(body));
			}
		});
    	
    	clientData.getChild("Autobilling").setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				receivedData.setTrial(Boolean.parseBoolean(body));
			}
		});
    	
    	// ProductID and VersionType, below, must be integer text; they fill max and used devices.
    	productData.getChild("ProductID").setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				receivedData.setMaxDevices(Integer.parseInt(body));
			}
		});
    	
    	productData.getChild("VersionType").setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				receivedData.setUsedDevices(Integer.parseInt(body));
			}
		});
    	
    	// Like InternetDateTime, an empty ExpirationDate leaves the date unset instead of failing.
    	productData.getChild("ExpirationDate").setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				if (body.length() > 0) {
					try {
						receivedData.setExpirationDate(CommonUtils.parseTimestamp(body, "yyyy-MM-dd'T'hh:mm:ss").longValue());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
    		}
		});
    	
    	productData.getChild("Expired").setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				receivedData.setExpired(Boolean.parseBoolean(body));
			}
		});
    	
    	validationData.getChild("User").setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				receivedData.setProductCode(body);
			}
		});
    	
    	validationData.getChild("Password").setEndTextElementListener(new EndTextElementListener() {
			
			@Override
			public void end(String body) {
				receivedData.setSignature(body);
			}
		});

		// The string is encoded to UTF-8 bytes and parsed as UTF-8, so the charsets agree. The
		// listeners run during this call, so receivedData is filled when it returns.
		Xml.parse(new ByteArrayInputStream(data.getBytes("UTF-8")), 
                  Xml.Encoding.UTF_8, 
                  root.getContentHandler());

    	// Returns the same object the static field points to, so the next call starts a new one
    	// and leaves this one alone.
    	return receivedData;
    }
	
	/**
	 * Parses the activation XML with a LicenseXmlHandler.
	 * @param data is the XML to parse.
	 * @return the state produced by the handler.
	 * @throws ParserConfigurationException 
	 * @throws SAXNotSupportedException 
	 * @throws SAXNotRecognizedException
	 */
	public static TaskState parseActivationInfo(String data) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
 
        // With namespace processing off, element names reach the handler exactly as written,
        // prefixes included.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setFeature("http://xml.org/sax/features/namespaces", false);
        spf.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
        
        try {
	    	// Every exception from creating the parser or parsing, including IOException and
	    	// SAXException, is rethrown wrapped in RuntimeException. Only the setFeature failures
	    	// above surface as the declared checked exceptions.
	    	SAXParser sp = spf.newSAXParser();
	    	LicenseXmlHandler handler = new LicenseXmlHandler();
	        sp.parse(new ByteArrayInputStream(data.getBytes("UTF-8")), handler);
	        // The result is whatever state the handler built up during the parse.
	        return handler.getLicense();
        } catch (Exception e) {
        	throw new RuntimeException(e);
        }
	}
	
}
