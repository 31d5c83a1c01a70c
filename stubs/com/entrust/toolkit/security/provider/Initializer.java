// Stand-in for the Entrust toolkit's provider Initializer: installs the toolkit's security providers.
package com.entrust.toolkit.security.provider;

public class Initializer {
    private static final Initializer INSTANCE = new Initializer();

    public static Initializer getInstance() {
        return INSTANCE;
    }

    /** The JDK's own providers serve the stand-in, so there is nothing to install in any mode. */
    public void setProviders(int mode) {
    }
}
