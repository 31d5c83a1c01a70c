package com.wm.app.tn.resources;

import java.util.ListResourceBundle;

/**
 * This is an extension of java.util.ListResourceBundle which holds the
 * localizable content of the security messages.
 * @see java.util.ListResourceBundle
 */
public class SecurityMsgRes extends ListResourceBundle {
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
        { "1001", "No certificate data was given." },
        { "1002", "Error reading the certificate chain from the certificate data." },
        { "1035", "No certificate record data was given." },
        { "1036", "Error reading the certificate record data." },
        { "1037", "Error decoding the certificate chain." },
        { "1038", "The key is not a valid RSA private key." },
        { "1039", "Certificate usage {0} is not valid. It must be sign, decrypt or ssl." },
        { "1194", "Certificate owner {0} does not exist." },
        { "1195", "Certificate owner {0} has ID {1} in the import and ID {2} on this system. The ID is mapped." },
        { "1196", "The certificate of owner {0} is for partner {1}, but no partner named {2} exists." },
        { "1197", "The certificate of owner {0} is for partner {1}, which has ID {2} in the import and ID {3} on this system. The ID is mapped." },
        { "1201", "Partner {0} of the certificates does not exist." },
        { "1202", "Partner {0} of the certificates has ID {1} in the import and ID {2} on this system. The ID is mapped." },
    };
}
