/*
 * Builds a list of Alert objects from an XML stream as a SAX content handler. startElement and
 * endElement switch one flag per known tag on and off, and characters uses whichever flag is set
 * to decide which pending field receives the tag's text. A device value completes a record: the
 * pending fields become a new Alert in the list and are then cleared for the next one. A single
 * sentinel Alert is also appended, either when a type value of 2 is read or when the APNS element
 * closes, whichever comes first.
 */
package com.dalnovan.trafficalert;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler {
	
    boolean in_loc = false;
    
    /**
     * Created fresh in startDocument, so getParsedData returns null if called before any parse has
     * started.
     */
    ArrayList <Alert> alertList;
    Alert anAlert;
    /**
     * Values for the record being read; each keeps its startDocument default of 0 or "" until its
     * tag's text arrives.
     */
    int type, device, positive, negative;
    String udid, road, towards, at;
    long datetime;
    double lat, lon;
    
    /**
     * Each flag is true only between its tag's opening and closing; characters checks them in a
     * fixed order and stores the text in the first field whose flag is set.
     */
    private boolean in_type = false;
    private boolean in_udid = false;
    private boolean in_road = false;
    private boolean in_towards = false;
    private boolean in_at = false;
    private boolean in_datetime = false;
    private boolean in_latitude = false;
    private boolean in_longitude = false;
    private boolean in_device = false;
    private boolean in_positive = false;
    private boolean in_negative = false;
    
    // dummy object at end of APNS
    boolean added = false;
            
    /**
     * Hands back the list this handler appends to, so it should be read after parsing ends.
     */
    public ArrayList <Alert> getParsedData() {
        
        return alertList;
    }
    
    @Override
    public void startDocument() throws SAXException {
    
    	// Starting a document replaces the list and the pending values, so records from an earlier
    	// parse are not carried into this one.
    	alertList = new ArrayList<Alert>();
    	anAlert = new Alert();
    	
    	type = 0;
    	device = 0;
	    positive = 0;
	    negative = 0;
	    road = "";
	    towards = "";
	    at = "";
	    udid = "";
	    datetime = 0;
	    lat = 0;
	    lon = 0;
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
    public void startElement(String namespaceURI, String localName,
              String qName, Attributes atts) throws SAXException {
    	
    	// Tags are matched on localName, which a SAX parser fills in when it is namespace-aware,
    	// as readAlerts makes them.
    	if (localName.equals("loc")) 
        {
    		in_loc = true;
        }
        else if (localName.equals("type")) 
        {
        	in_type = true;
        }
        else if (localName.equals("UDID")) 
        {
        	in_udid = true;
        }
        else if (localName.equals("road")) 
        {
        	in_road = true;
        }
        else if (localName.equals("towards")) 
        {
        	in_towards = true;        
        }
        else if (localName.equals("at")) 
        {
        	in_at = true;        
        }
        else if (localName.equals("datetime")) 
        {
        	in_datetime = true;
        }
        else if (localName.equals("lat")) 
        {
        	in_latitude = true;
        }
        else if (localName.equals("long")) 
        {
        	in_longitude = true;
        }    
        else if (localName.equals("device")) 
        {
        	in_device = true;
        }
        else if (localName.equals("positive")) 
        {
        	in_positive = true;
        }
        else if (localName.equals("negative")) 
        {
        	in_negative = true;        
        }        
    }

    /** Gets be called on closing tags like:
     * </tag> */
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
              throws SAXException {
    	
    	if (localName.equals("loc")) 
        {
    		in_loc = false;
        }
        else if (localName.equals("type")) 
        {
        	in_type = false;
        }
        else if (localName.equals("UDID")) 
        {
        	in_udid = false;
        }
        else if (localName.equals("road")) 
        {
        	in_road = false;
        }
        else if (localName.equals("towards")) 
        {
        	in_towards = false;        
        }
        else if (localName.equals("at")) 
        {
        	in_at = false;        
        }
        else if (localName.equals("datetime")) 
        {
        	in_datetime = false;
        }
        else if (localName.equals("lat")) 
        {
        	in_latitude = false;
        }
        else if (localName.equals("long")) 
        {
        	in_longitude = false;
        }    
        else if (localName.equals("device")) 
        {
        	in_device = false;
        }
        else if (localName.equals("positive")) 
        {
        	in_positive = false;
        }
        else if (localName.equals("negative")) 
        {
        	in_negative = false;
        }  
        else if (localName.equals("APNS")) 
        {
        	if (added == false)
        	{
        		// The sentinel has type 5, empty strings, zero time and coordinates, and device 2;
        		// it is skipped here when a type of 2 already produced it.
        		alertList.add(new Alert(5, "", "", "", "", 0, 0, 0, 2, 0, 0));   
        		added = true;
        	}
        }       
    }

    /** Gets be called on the following structure:
     * <tag>characters</tag> */
    @Override
    public void characters(char ch[], int start, int length) 
    {
    	String xmlElementValue = new String(ch, start, length);
    	
    	if (in_type)
    	{
    		
    		// Integer.parseInt throws NumberFormatException on non-numeric text, which ends the
    		// parse; the other numeric fields below behave the same with their parse methods.
    		type = Integer.parseInt(xmlElementValue);
    		// For example, reading <type>2</type> appends the sentinel right away, before that
    		// record's own Alert, which is only added when its device value arrives.
    		if (type == 2)
    		{
    			if (added == false)
    			{
	        		alertList.add(new Alert(5, "", "", "", "", 0, 0, 0, 2, 0, 0));   
	        		added = true;
    			}
    		}    			
    	}
    	else if (in_udid)
    	{
    		udid = xmlElementValue;		
    	}
    	else if (in_road)
    	{
    		road = xmlElementValue;		
    	}
    	else if (in_towards)
    	{
    		towards = xmlElementValue;		
    	}
    	else if (in_at)
    	{
    		at = xmlElementValue;		
    	}
    	else if (in_datetime)
    	{
    		datetime = Long.parseLong(xmlElementValue);
    	}
    	else if (in_latitude)
    	{
    		lat = Double.parseDouble(xmlElementValue);
    	}
    	else if (in_longitude)
    	{
    		lon = Double.parseDouble(xmlElementValue);
    	}
    	else if (in_positive)
    	{
    		positive = Integer.parseInt(xmlElementValue);
    	}
    	else if (in_negative)
    	{
    		negative = Integer.parseInt(xmlElementValue);
    	}
    	else if (in_device)
    	{
    		// Device is the trigger for building the Alert, so it must come after every other
    		// field of its record; a field that appears later would go to the next record.
    		device = Integer.parseInt(xmlElementValue);
        	alertList.add(new Alert(type, udid, road, towards, at, datetime, lat, lon, device, positive, negative));
    		
        	// Clearing here keeps a record that omits a tag from inheriting that value from the
        	// record before it.
        	type = 0;
        	device = 0;
    	    positive = 0;
    	    negative = 0;
    	    road = "";
    	    towards = "";
    	    at = "";
    	    udid = "";
    	    datetime = 0;
    	    lat = 0;
    	    lon = 0;
    	}
    }

}
