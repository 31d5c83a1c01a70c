package com.wm.app.tn.resources;

import java.util.ListResourceBundle;

/**
 * This is an extension of java.util.ListResourceBundle which holds the
 * localizable content of the EDI messages.
 * @see java.util.ListResourceBundle
 */
public class EDIResourceBundle extends ListResourceBundle {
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
