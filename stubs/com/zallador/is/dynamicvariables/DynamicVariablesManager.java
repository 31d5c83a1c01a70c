// Stand-in for the integration server's dynamic variables framework: the processors known by type, and the
// value of a variable of a type, read through its processor at the time it is asked for.
package com.zallador.is.dynamicvariables;

import com.zallador.is.dynamicvariables.processors.PropertiesDynamicVariablesProcessor;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class DynamicVariablesManager {
    private static final Map<String, PropertiesDynamicVariablesProcessor> processors = new ConcurrentHashMap<>();

    private DynamicVariablesManager() {
    }

    /** Registers, or replaces, the processor of its type. */
    public static void register(PropertiesDynamicVariablesProcessor processor) {
        processors.put(processor.getType(), processor);
    }

    /**
     * The value of the variable name of the type, or null when the processor gives no such variable.
     *
     * @throws DynamicVariablesException when no processor has the type, or the processor fails
     */
    public static String getValue(String type, String name) throws DynamicVariablesException {
        PropertiesDynamicVariablesProcessor p = processors.get(type);
        if (p == null) {
            throw new DynamicVariablesException("No dynamic variables processor of type " + type);
        }
        Properties properties = new Properties();
        p.process(properties);
        return properties.getProperty(name);
    }
}
