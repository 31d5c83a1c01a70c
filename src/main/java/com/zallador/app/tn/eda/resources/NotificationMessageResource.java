package com.zallador.app.tn.eda.resources;

import java.util.ListResourceBundle;

/**
 * This is an extension of java.util.ListResourceBundle which holds the
 * localizable subjects and contents of the cloud event notifications, under the keys
 * "SUBJECT_" and "CONTENT_" followed by the event type's name.
 * @see java.util.ListResourceBundle
 */
public class NotificationMessageResource extends ListResourceBundle {
    /**
     * Get the contents of this localized text bundle
     * @return Object[][] contents
     */
     @Override
     public Object[][] getContents() {
        return contents;
     }

    /** The localized messages */
     static final Object contents[][] = {
    };
}
