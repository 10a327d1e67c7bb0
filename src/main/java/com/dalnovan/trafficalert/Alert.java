/*
 * Holds one traffic alert as built by the XML readers and turns it into display text in toString.
 * The type field chooses the format: 1 gives a police line, 2 a jam line, 3 the road followed by
 * the udid, 0 the road alone, and any other value an empty string.
 */
package com.dalnovan.trafficalert;

import java.text.DateFormat;
import java.util.Date;

public class Alert {
	
	protected int type;
	protected String udid;
	protected String road;
	protected String towards;
	protected String at;
	protected long datetime;
	protected double latitude;
	protected double longitude;
	protected int device;

	private int positive;
	private int negative;

	private static final String TAG = "MyActivity";
	
	/**
	 * Starts every field at zero or an empty string, so a default alert's string getters never
	 * return null.
	 */
	protected Alert() {
		this.type=0;
		this.udid="";
		this.road="";
		this.towards="";
		this.at="";
		this.datetime=0L;
		this.latitude=0.0;
		this.longitude=0.0;
		this.device=0;
		this.positive=0;
		this.negative=0;
	}
	
	/**
	 * Stores the arguments as given; note that udid comes second and that lat and longitude come
	 * before device and the two vote counts.
	 */
	protected Alert(int type, String u, String road, String towards, String at, long dt, double lat, double longitude, int device, int positive, int negative) {
		this.udid=u;
		this.type = type;
		this.road = road;
		this.towards = towards;
		this.at = at;
		this.datetime = dt;
		this.latitude = lat;
		this.longitude = longitude;
		this.device = device;
		this.positive=positive;
		this.negative=negative;
	}
	
	public void setUDID(String u) {
		this.udid=u;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	public void setRoad(String road) {
		this.road = road;
	}
	public void setTowards(String towards) {
		this.towards = towards;
	}
	public void setAt(String at) {
		this.at = at;
	}
	public void setDatetime(long dt) {
		this.datetime = dt;
	}
	public void setLongitude(double l) {
		this.longitude = l;
	}
	public void setLatitude(double l) {
		this.latitude = l;
	}
	public void setDevice(int d) {
		this.device = d;
	}

	public void setPositive(int d) {
		this.positive = d;
	}
	public void setNegative(int d) {
		this.negative = d;
	}
	
	public int getDevice() {
		return this.device;
	}
	public int getPositive() {
		return this.positive;
	}
	public int getNegative() {
		return this.negative;
	}
	
	public int getType() {
		return this.type;
	}

	public String getUDID() {
		return this.udid;
	}
	
	public String getRoad() {
		return road;
	}
	public String getTowards() {
		return towards;
	}
	public String getAt() {
		return at;
	}
	public long getDatetime() {
		return datetime;
	}

	public String toString(){
		String str="";
		
		if(type==1) {
			str = "POLICE along " + road;
		} else if (type==2) {
			str = "JAM along " + road;
		} else if (type==3) {
			str = road + " on " + udid;
		} else if (type==0) str=road;
	
		// Only police and jam alerts get the optional towards and at clauses and the trailing time
		// stamp.
		if(type==1||type==2) {
		if(getTowards()!="") {
			str = str + " towards " + towards;
		}
		if(getAt()!="") {
			str = str + " at " + at; }

		// datetime holds seconds, so it is scaled to milliseconds; 60 becomes 60,000 ms. The text
		// uses the medium date and time style of the default locale.
		Date dt = new Date(datetime*1000);
	    DateFormat df1 = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		str += " on " + df1.format(dt) + ".";
		}
		return str;
	}
}
