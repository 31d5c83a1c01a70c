// Stand-in for the integration server's InvalidDatatypeException: a value a coder cannot write.
package com.wm.util.coder;

import java.io.IOException;

public class InvalidDatatypeException extends IOException {
    public InvalidDatatypeException(String message) {
        super(message);
    }
}
