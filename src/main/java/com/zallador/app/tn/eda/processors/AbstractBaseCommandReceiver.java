package com.zallador.app.tn.eda.processors;

import com.wm.app.tn.data.TuplePair;
import com.wm.app.tn.err.SystemLog2;

import java.sql.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base class with helper implementations used when processing events.
 * 
 */
public abstract class AbstractBaseCommandReceiver {

  /**
   * Helper function to retrieve the values in a given node.
   * 
   * @param tagName
   * @param element
   * @return Node value
   */
  protected String getNodeValue(final String tagName, final Element element) {
    // Reads the text of the first matching element's first child. A missing tag or an element with
    // no children causes a NullPointerException.
    NodeList nodes = element.getElementsByTagName(tagName).item(0).getChildNodes();
    return nodes.item(0).getNodeValue();
  }

  /**
   * Converts the date time "2018-04-17 17:51:54" to java.sql.Date and B2B half hour status. Half hour B2B status is a
   * range of 0 to 47.
   * For example, if the UTC time is between 14:00 and 14:29, it gets half hour status as 28.
   * 
   * @param timestamp
   * @return Date - java sql Date, Integer half hour value
   */
  protected TuplePair<Date, Integer> getDateAndHalfhour(final String timestamp) {
    // The input must contain a space between the date and the time, otherwise dt[1] throws
    // ArrayIndexOutOfBoundsException. With no offset in the text, Joda reads it in the default
    // time zone before converting to UTC.
    String dt[] = timestamp.split(" ");
    DateTime datetime = new DateTime(dt[0] + "T" + dt[1]);
    // Convert into UTC time zone
    DateTime datetimeWithZone = datetime.withZone(DateTimeZone.forID("UTC"));
    // Take the date part of the UTC time
    Date date = Date.valueOf(datetimeWithZone.toLocalDate().toString());
    int halfhourZone = 0;
    // First half of the hour (minutes 0 to 29) gets hour * 2, second half gets hour * 2 + 1
    if (datetimeWithZone.getMinuteOfHour() < 30) {
      // For example, 14:10 UTC gives 28 and 14:45 gives 29, and 23:59 gives the maximum, 47.
      halfhourZone = datetimeWithZone.getHourOfDay() * 2;
    } else {
      halfhourZone = datetimeWithZone.getHourOfDay() * 2 + 1;
    }
    return new TuplePair<Date, Integer>(date, Integer.valueOf(halfhourZone));
  }

  /**
   * Reads the given system property as the maximum number of cache elements in memory.
   * 
   * @param cacheName
   * @return the property value, or 0 if it is missing or invalid
   */
  protected static int getMaxElementsInMemory(String cacheName) {
    int maxElementsInMemory = 0;
    try {
     // A missing property falls back to "0". A non-numeric value is logged and also yields 0.
     maxElementsInMemory = Integer.parseInt(System.getProperty(cacheName, "0"));
    }catch(Exception e) {
      SystemLog2.logWarning("Error while reading " + cacheName + " property. Setting it to default value 0. Error: " + e.getMessage());
    }
    return maxElementsInMemory;
  }

}
