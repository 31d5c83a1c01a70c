// Stand-in for the integration server's PasswordManagerException: the password store could not be read or written.
package com.wm.passman;

public class PasswordManagerException extends Exception {
    public PasswordManagerException(String message) {
        super(message);
    }
}
