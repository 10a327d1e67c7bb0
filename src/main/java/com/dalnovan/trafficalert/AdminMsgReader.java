/*
 * Turns an XML alert feed into a list of Alert objects through SAX callbacks. startDocument resets
 * the list and working fields, startElement and endElement switch a flag on and off for each known
 * element, and characters reads text according to which flag is set. Text of date is kept as udid
 * and text of icon as device; text of info becomes the road of a new type 0 Alert built from those
 * held values. Because the values are read when info arrives, date and icon must come before info
 * within an item. getParsedData returns the list once parsing ends.
 */
package com.dalnovan.trafficalert;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AdminMsgReader extends DefaultHandler {

	/**
	 * Set by startElement and cleared by endElement, so characters knows which element's text it
	 * is receiving.
	 */
	private boolean in_news = false;
    private boolean in_type = false;
    private boolean in_sno = false;
    private boolean in_icon = false;
    private boolean in_date = false;
    private boolean in_info = false;
    
    ArrayList<Alert> alertList;
    Alert anAlert;
    int type;
    int device;
    int positive;
    int negative;
    String road;
    String towards;
    String at;
    String udid;
    long datetime;
    double lat;
    double lon;
    
    public ArrayList<Alert> getParsedData() {
        return this.alertList;
        }

        @Override
        public void startDocument() throws SAXException {
        	
        // A new list per parse, so getParsedData returns only the alerts from the most recent
        // document.
        alertList = new ArrayList<Alert>();
        anAlert = new Alert();
        type=0;
        device=0;
        positive=0;
        negative=0;
        road="";
        towards="";
        at="";
        udid="";
        datetime=0L;
        lat=0.0;
        lon=0.0;
        }

        @Override  
        public void endDocument() throws SAXException {
        // Nothing to do
        }

        /** Gets be called on opening tags like:
        * <tag> 
        * Can provide attribute(s), when xml was like:
        * <tag attribute="attributeValue">*/
        @Override
        public void startElement(String namespaceURI, String localName, String qName, 
                        Attributes atts) throws SAXException {
			
	            if (localName.equals("news")) {
	            	in_news = true;
	            } else if (localName.equals("sno")) {
	            	in_sno = true;
	            } else if (localName.equals("icon")) {
	            	in_icon = true;
	            } else if (localName.equals("date")) {
	            	in_date = true;
	            } else if (localName.equals("info")) {
	            	in_info = true; }
        }
    
        /** Gets be called on closing tags like:
        * </tag> */
        @Override
        public void endElement(String namespaceURI, String localName, String qName) 
            throws SAXException {
            if (localName.equals("news")) {
            	in_news = false;
            } else if (localName.equals("sno")) {
            	in_sno = false;
            } else if (localName.equals("icon")) {
            	in_icon = false;
            } else if (localName.equals("date")) {
            	in_date = false;
            } else if (localName.equals("info")) {
            	in_info = false; }
        }
    
        /** Gets be called on the following structure:
        * <tag>characters</tag> */
        @Override
        public void characters(char ch[], int start, int length) {
            
        	String xmlElementValue =  new String(ch, start, length);
        	
            if(in_date) {
            	// The date element's text is stored as the udid that the next alert is built with.
            	udid = xmlElementValue;
            } else if(in_icon) {
            	// Throws NumberFormatException when icon text is not a plain integer, which stops
            	// the parse.
            	device = Integer.parseInt(xmlElementValue);
            } else if(in_info) {
            	road = xmlElementValue;
                // An item is skipped only when device is 1966 and the text is empty; device 5 with
                // empty text is still added.
                if(device!=1966 || !road.equals("")) {
                	alertList.add(new Alert(0, udid, road, towards, at, datetime, lat, lon, device, positive, negative)); } 
                // road and udid are cleared after every info element, but device keeps its value
                // into the next item.
                road = "";
                udid = ""; }
        }

	}
