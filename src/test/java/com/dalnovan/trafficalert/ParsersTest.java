/*
 * Plain JUnit tests of the SAX handlers and of Alert's text. XML built by small helpers is fed
 * through parse, and read flattens the parsed alerts to type:text strings for a single comparison.
 */
package com.dalnovan.trafficalert;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ParsersTest {

    /** Parses as readAlerts does, with a namespace-aware parser. */
    private static <H extends DefaultHandler> H parse(H handler, String xml) throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        XMLReader xr = spf.newSAXParser().getXMLReader();
        xr.setContentHandler(handler);
        xr.parse(new InputSource(new StringReader(xml)));
        // Returning the handler lets a test call getParsedData on the same expression.
        return handler;
    }

    /** Each alert's type and text. */
    private static List<String> read(List<Alert> alerts) {
        List<String> read = new ArrayList<String>();
        for (Alert alert : alerts) read.add(alert.getType() + ":" + alert);
        return read;
    }

    /**
     * Builds one alert record with datetime 0, a positive count of 1 and device 2. towards is raw
     * XML, or empty to leave the element out.
     */
    private static String loc(int type, String road, String towards) {
        return "<loc><type>" + type + "</type><UDID>u</UDID><road>" + road + "</road>" + towards
                + "<datetime>0</datetime><positive>1</positive><device>2</device></loc>";
    }

    private static String on(long datetime) {
        // datetime is in seconds, so 60 becomes 60 000 ms. It is formatted in the JVM's default
        // locale and time zone, so expectations hold on any machine.
        return " on " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(datetime * 1000)) + ".";
    }

    @Test
    public void theJamHeaderComesBeforeTheFirstJamOrLastAndFieldsResetBetweenRecords() throws Exception {
        // With jam records present, a single empty type 5 item goes before the first of them. C
        // shows no towards although A had one, so fields are cleared per record.
        assertEquals(List.of("1:POLICE along A towards B" + on(0), "5:", "2:JAM along C" + on(0), "2:JAM along D" + on(0)),
                read(parse(new XMLHandler(), "<APNS>" + loc(1, "A", "<towards>B</towards>") + loc(2, "C", "") + loc(2, "D", "") + "</APNS>").getParsedData()));
        // With no jam records, the type 5 item goes last.
        assertEquals(List.of("1:POLICE along A" + on(0), "5:"), read(parse(new XMLHandler(), "<APNS>" + loc(1, "A", "") + "</APNS>").getParsedData()));
    }

    private static String news(String icon, String info) {
        return "<news><sno>1</sno><icon>" + icon + "</icon><date>1 Dec</date><info>" + info + "</info></news>";
    }

    @Test
    public void ltaNewsSkipsIcon1966AndOneLetterItemsWhileAdminNewsKeepsThem() throws Exception {
        String xml = "<newslist>" + news("0", "Jam on PIE") + news("1966", "Hidden") + news("0", "x") + "</newslist>";
        // LTAReader keeps only the first item, dropping icon 1966 and the one-letter info, and
        // reads it as info on date with type 3. AdminMsgReader keeps all three as type 0 with the
        // bare info.
        assertEquals(List.of("3:Jam on PIE on 1 Dec"), read(parse(new LTAReader(), xml).getParsedData()));
        assertEquals(List.of("0:Jam on PIE", "0:Hidden", "0:x"), read(parse(new AdminMsgReader(), xml).getParsedData()));
    }

    @Test
    public void anAlertReadsByItsType() {
        assertEquals("POLICE along PIE towards Changi at Exit 5" + on(60),
                new Alert(1, "u", "PIE", "Changi", "Exit 5", 60, 0, 0, 2, 0, 0).toString());
        // An empty towards is left out of the text.
        assertEquals("JAM along CTE at Exit 2" + on(60), new Alert(2, "u", "CTE", "", "Exit 2", 60, 0, 0, 2, 0, 0).toString());
        // For type 3, the second argument is printed as the date after on.
        assertEquals("Closure on 1 Dec", new Alert(3, "1 Dec", "Closure", "", "", 0, 0, 0, 0, 0, 0).toString());
        assertEquals("Welcome", new Alert(0, "", "Welcome", "", "", 0, 0, 0, 0, 0, 0).toString());
    }
}
