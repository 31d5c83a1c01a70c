/*
 * Supplies the document-processing message texts under numeric string keys, served by the standard
 * ResourceBundle lookup from the pairs that getContents returns. Keys form a namespace of their
 * own. Here "2098" is a monitoring message, while the datastore bundle uses the same key for an
 * SQL line, and the bundle the caller loads decides which text it gets. Placeholders are filled by
 * index, so "5002" with "X", "svc" and "12" reads "Document type X verified by service svc in 12
 * ms."
 */
package com.wm.app.tn.resources;

import java.util.ListResourceBundle;

/**
 * This is an extension of java.util.ListResourceBundle which holds the
 * localizable content of the document messages.
 * @see java.util.ListResourceBundle
 */
public class DocumentMsgRes extends ListResourceBundle {
    /**
     * Get the contents of this localized text bundle
     * @return Object[][] contents
     */
     @Override
     public Object[][] getContents() {
        // Returns the shared static table, not a copy, so all instances expose the same rows.
        // ListResourceBundle reads these pairs to build its key lookup, which needs every key to
        // be a String and no key or value to be null. A key missing here makes
        // ResourceBundle.getString throw MissingResourceException once the parent chain is
        // exhausted.
        return contents;
     }

    /** The localized messages */
     static final Object contents[][] = {
        { "1022", "Comments updated." },
        { "2098", "Monitoring the document with BAM event map {0} from sender {1}." },
        { "3307", "The certificate chain must hold certificates or certificate bytes." },
        { "3308", "Entry {0} of the certificate chain is not certificate bytes." },
        { "3323", "The certificate chain is required." },
        { "3324", "A signing key or a key alias is required." },
        { "5002", "Document type {0} verified by service {1} in {2} ms." },
        { "5003", "Verification succeeded." },
        { "5008", "Document type {0} has no verification service." },
        { "5009", "No verification service." },
        { "5010", "Document type {0} has no verification service. The document is not verified." },
        { "5024", "Verification service {0} failed: {1}" },
        { "5025", "Verification failed." },
        { "5029", "Verifying document type {0}, document {1}, with service {2}." },
        { "5036", "Verification service {0} stopped the processing: {1}" },
        { "5037", "Signing service {0} stopped the processing: {1}" },
        { "9051", "Document type {0} of the archive schedule has ID {1} in the import and ID {2} on this system. The ID is mapped." },
        { "9052", "Document type {0} of the archive schedule does not exist." },
        { "9071", "Channel ID {0} and channel name {1} added to the document." },
        { "9072", "Error adding the channel information to the document." },
        { "9074", "Error reading the channel of the current session." },
        { "9075", "Sender set to {0}, the partner of the partner-specific channel." },
        { "9076", "Receiver set to the enterprise profile {0}." },
        { "9077", "Error setting the sender from the partner-specific channel. The sender is set to Unknown. {0}" },
        { "9078", "Error setting the receiver from the partner-specific channel. The receiver is set to Unknown. {0}" },
        { "9086", "Partner-specific channel {0} ({1}) has no channel partner." },
        { "9087", "Error reading the channel partner of the current session." },
        { "9088", "Sender {0} is not the partner of partner-specific channel {1} ({2}). The sender is set to Unknown." },
    };
}
