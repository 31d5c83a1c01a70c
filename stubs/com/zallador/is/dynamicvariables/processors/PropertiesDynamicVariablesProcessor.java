// Stand-in for the integration server's PropertiesDynamicVariablesProcessor: dynamic variables read from a properties file.
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** A source of dynamic variables of one type; process fills the given properties with its variables. */
public abstract class PropertiesDynamicVariablesProcessor {
    public abstract String getType();

    public abstract void process(Properties properties) throws DynamicVariablesException;

    protected void checkIfFileExists(File file) throws DynamicVariablesException {
        if (!file.isFile()) {
            throw new DynamicVariablesException("The " + getType() + " variables file " + file + " does not exist");
        }
    }

    /** Puts every entry of the properties file into properties. */
    protected void processProperties(File file, Properties properties) throws DynamicVariablesException {
        Properties read = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            read.load(in);
        } catch (IOException e) {
            throw new DynamicVariablesException("Cannot read the " + getType() + " variables file " + file, e);
        }
        properties.putAll(read);
    }
}
