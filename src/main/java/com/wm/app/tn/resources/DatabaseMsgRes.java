/*
 * Supplies the datastore message texts under numeric string keys, served through the standard
 * ResourceBundle lookup. ListResourceBundle calls getContents and indexes the key/value pairs it
 * returns, so asking the bundle for a key such as "2009" gives back the English pattern stored
 * beside it. Patterns carry numbered placeholders, {0}, {1} and so on, that the caller's arguments
 * fill by index. For example, "2096" with "D1" and "timeout" reads "Error saving document D1:
 * timeout". The class name has no locale suffix, so ResourceBundle.getBundle treats this class as
 * the base bundle it falls back to when no locale-specific class matches.
 */
package com.wm.app.tn.resources;

import java.util.ListResourceBundle;

/**
 * This is an extension of java.util.ListResourceBundle which holds the
 * localizable content of the database (datastore) messages.
 * @see java.util.ListResourceBundle
 */
public class DatabaseMsgRes extends ListResourceBundle {
    /**
     * Get the contents of this localized text bundle
     * @return Object[][] contents
     */
     @Override
     public Object[][] getContents() {
        // Hands back the static table itself rather than a copy, so every instance shares one
        // array, and writing into it would change the texts for all of them. Each row must be a
        // two-element pair of a String key and a value, and neither may be null, because
        // ListResourceBundle builds its lookup from these rows. A key absent here is not an error
        // at this point; ResourceBundle.getString throws MissingResourceException only when no
        // bundle in the chain has it. Some rows, such as "2225" to "2230", are bare labels with no
        // placeholders. The trailing comma is legal Java, so a row can be appended without editing
        // the one before it.
        return contents;
     }

    /** The localized messages */
     static final Object contents[][] = {
        { "2003", "Processing rules saved." },
        { "2005", "Unable to write an activity log entry to the database." },
        { "2009", "Error saving document {0}." },
        { "2010", "Saved the content of document {0}." },
        { "2013", "Reading document {0} of document type {1} ({2})." },
        { "2017", "Changing the user status of document {0} to {1}." },
        { "2019", "Changing the system status of document {0} to {1}." },
        { "2030", "Saving a content part of document {0}: {1} bytes." },
        { "2031", "The database has no version row." },
        { "2032", "Error writing an activity log entry for user {0}." },
        { "2043", "Checking whether document {0} exists." },
        { "2046", "Processing rule {0}: {1}" },
        { "2052", "Database version {0}.{1}." },
        { "2062", "Unknown database type: {0}" },
        { "2068", "Running a delivery {0} query." },
        { "2070", "Reading the database version." },
        { "2072", "Reading document {0}." },
        { "2073", "Inserting document {0}." },
        { "2075", "Full message of the failed activity log entry: {0}" },
        { "2076", "Decoding a processing rule of {0} bytes." },
        { "2083", "Document saved with {0} bytes of content." },
        { "2084", "Partner of the failed activity log entry: {0}" },
        { "2087", "{0} processing rules saved." },
        { "2089", "Unable to read the database version." },
        { "2090", "Document {0} has an unknown document type {1}." },
        { "2092", "Encoding processing rule {0}." },
        { "2096", "Error saving document {0}: {1}" },
        { "2097", "SQL: {0}" },
        { "2098", "Brief message of the failed activity log entry: {0}" },
        { "2101", "Document saved without its content." },
        { "2105", "Changing the status of document {0}." },
        { "2108", "Deleting activity log entries." },
        { "2109", "The activity log entry was not written." },
        { "2115", "Running a query." },
        { "2117", "Document saved." },
        { "2118", "Document of the failed activity log entry: {0}" },
        { "2131", "Unable to read document {0}: document type {1} does not exist." },
        { "2155", "A server home directory is required to start the datastore." },
        { "2161", "Deleting delivery records." },
        { "2172", "The database is already initialized." },
        { "2173", "Initializing the database with its initial data." },
        { "2174", "Error initializing the database: {0}" },
        { "2177", "Polled document {0} accepted by {1} (error: {2})." },
        { "2182", "Saving processing rule {0} at index {1}." },
        { "2183", "Updating processing rule {0}." },
        { "2196", "Incrementing the repeat count of document {0}." },
        { "2198", "Reading the list of statuses." },
        { "2213", "Scheduled archive service {0} has no schedule." },
        { "2214", "The schedule of scheduled archive service {0} has no type." },
        { "2220", "The schedule interval is required." },
        { "2221", "The schedule interval must be a number." },
        { "2222", "The schedule interval must be 1 or more." },
        { "2223", "{0} is not a valid date. Use the format YYYY/MM/DD." },
        { "2224", "{0} is not a valid time. Use the format HH:MM:SS." },
        { "2225", "Date" },
        { "2226", "Start date" },
        { "2227", "End date" },
        { "2228", "Time" },
        { "2229", "Start time" },
        { "2230", "End time" },
        { "2231", "The one-time schedule of scheduled archive service {0} is in the past." },
        { "2232", "An end time requires an end date." },
        { "2233", "The end date and time are in the past." },
        { "2234", "The end date and time are before the start date and time." },
        { "2235", "The date and time to compare with are not valid." },
        { "2236", "The schedule date and time are not valid." },
        { "2237", "Scheduled archive service {0} added." },
        { "2238", "Scheduled archive service {0} cancelled." },
        { "2239", "Scheduled archive service {0} suspended." },
        { "2240", "Scheduled archive service {0} resumed." },
        { "2241", "Scheduled archive service {0} updated." },
        { "2242", "Scheduled archive service {0} archived {1} documents." },
        { "2243", "Scheduled archive service {0} deleted {1} documents." },
        { "3001", "Error saving the document." },
        { "3002", "Error details: {0}" },
        { "3003", "Saved document {0} from sender {1}." },
        { "3007", "Duplicate document." },
        { "3008", "{0} documents with the same document ID already exist." },
        { "3017", "Error saving document {0} from sender {1}." },
        { "3018", "Duplicate check service not found." },
        { "3019", "The duplicate check service {0} does not exist." },
        { "3020", "The duplicate check service found this document to be a duplicate." },
        { "4011", "The {0} tables of the database have the wrong version: expected {1}, found {2}." },
        { "4100", "Error saving a payload to the payload store: {0}" },
        { "4101", "Error reading a payload from the payload store: {0}" },
        { "4102", "Error reading the content of document {0} from the payload store." },
        { "4103", "Storage call {0} failed: {1}" },
        { "4104", "Storage call {0} returned an unexpected result." },
        { "4105", "Storage call {0} failed. Retrying." },
        { "4106", "Storage call {0} failed after {1} retries." },
        { "4107", "Error saving the document content to the payload store." },
        { "4109", "Error connecting to the object storage: {0}" },
        { "4110", "The object storage settings STORAGE_ENDPOINT, STORAGE_ACCESS_KEY, STORAGE_SECRET_KEY and STORAGE_BUCKET are not all set." },
        { "4111", "Unable to read the document content from the payload store." },
    };
}
