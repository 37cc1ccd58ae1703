/*
 * Collects the text of KML coordinates elements through SAX callbacks and turns it into a flight
 * plan of moveTo elements. startElement opens a fresh buffer for each coordinates element and sets
 * the flag that lets characters append text, and endElement clears that flag. getParsedFlightPlan
 * reads the buffer afterwards, so only the last coordinates element parsed is used.
 */
package com.meltetor.hott.plan.data;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A simple KML handler for a SAX parser
 *
 */
public class KmlSaxHandler extends DefaultHandler {

    private static final String CLASS = "KmlSaxHandler";

    private boolean in_kmltag = false;
    private boolean in_placemarktag = false;
    private boolean in_nametag = false;
    private boolean in_descriptiontag = false;
    private boolean in_geometrycollectiontag = false;
    private boolean in_linestringtag = false;
    private boolean in_pointtag = false;
    private boolean in_coordinatestag = false;

    /**
     * Created only when a coordinates element starts, so getParsedFlightPlan needs at least one to
     * have been parsed first.
     */
    private StringBuffer buffer;

    public KmlSaxHandler() {
    }

    public FlightPlan getParsedFlightPlan() {
        final FlightPlan fp = new FlightPlan();
        // Each tuple must be on its own line, and more than three lines are required; text that
        // splits into three or fewer lines gives an empty plan.
        if (buffer.toString().split("\n").length > 3) {
            for (final String coordinatesText : buffer.toString().split("\n")) {
                Log.d(CLASS, coordinatesText);
                // Blank or malformed lines fail this count and are skipped with a log entry.
                // Double.valueOf accepts surrounding whitespace, so indented lines still parse.
                if (coordinatesText.split(",").length == 3) {
                    try {
                        // KML coordinates are given as lon,lat,alt
                        final double lon = Double.valueOf(coordinatesText.split(",")[0]);
                        final double lat = Double.valueOf(coordinatesText.split(",")[1]);
                        // altitude in meters
                        final int alt = Double.valueOf(coordinatesText.split(",")[2]).intValue();
                        // Every imported point gets this same fixed velocity.
                        final int velocity = 5;
                        fp.add(new MoveToElement(lat, lon, alt, velocity));

                    } catch (NumberFormatException nfe) {
                        Log.e(CLASS, "======>>>> invalid input: '" + coordinatesText + "'");
                    }
                } else {
                    Log.e(CLASS, "=====>>> coordinatesText invalid length");
                }
            }
        }
        return fp;
    }

    /**
     * Matches on localName, which SAX fills in when the parser runs namespace aware.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        if (localName.equals("kml")) {
            in_kmltag = true;

        } else if (localName.equals("coordinates")) {
            buffer = new StringBuffer();
            in_coordinatestag = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("kml")) {
            in_kmltag = false;

        } else if (localName.equals("coordinates")) {
            in_coordinatestag = false;
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        // SAX may deliver one text node in several chunks, so each chunk is appended instead of
        // replacing the earlier text.
        if (in_coordinatestag) {
            buffer.append(new String(ch, start, length));
        }
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startDocument() throws SAXException {
    }

}
