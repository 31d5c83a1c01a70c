// Stand-in for the integration server's DynamicVariablesException: a dynamic variables source failed.
package com.zallador.is.dynamicvariables;

public class DynamicVariablesException extends Exception {
    public DynamicVariablesException(String message) {
        super(message);
    }

    public DynamicVariablesException(String message, Throwable cause) {
        super(message, cause);
    }
}
