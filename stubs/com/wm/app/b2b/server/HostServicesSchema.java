// Stand-in for the integration server's schema service pub.schema:validate, which checks a document against
// a document type of the server's namespace. The stand-in's namespace of document types is filled through
// putDocumentType, as a package that defines them would.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HostServicesSchema {
    private static final Map<String, IData[]> documentTypes = new ConcurrentHashMap<>();

    private HostServicesSchema() {
    }

    /** Registers pub.schema:validate. */
    public static void register() {
        Service.register("pub.schema:validate", HostServicesSchema::validate);
    }

    /**
     * Defines, or replaces, the document type of that full name ("folder.sub:name"). Each field is an IData
     * with "name", "type" ("string", "document" or "object"), "dim" ("0" one value, "1" a list), "required"
     * ("false" for an optional field; required otherwise) and, for a document, its "fields".
     */
    public static void putDocumentType(String fullName, IData[] fields) {
        documentTypes.put(fullName, fields);
    }

    /**
     * In: "object" (the document), "conformsTo" (the document type's name). Out: "isValid" ("true" or
     * "false") and, when not valid, "errors" (IData[] of pathName, errorCode, errorMessage), one a
     * missing required field or a value of the wrong type. An unknown document type fails the service.
     */
    private static IData validate(IData pipeline) throws ServiceException {
        Object object = ValuesEmulator.get(pipeline, "object");
        String conformsTo = ValuesEmulator.getString(pipeline, "conformsTo");
        IData[] fields = conformsTo == null ? null : documentTypes.get(conformsTo);
        if (fields == null) {
            throw new ServiceException("Unknown document type: " + conformsTo);
        }
        List<IData> errors = new ArrayList<>();
        if (!(object instanceof IData)) {
            errors.add(error("/", "MISSING", "The object to validate is not a document"));
        } else {
            check((IData) object, fields, "", errors);
        }
        ValuesEmulator.put(pipeline, "isValid", errors.isEmpty() ? "true" : "false");
        if (!errors.isEmpty()) {
            ValuesEmulator.put(pipeline, "errors", errors.toArray(new IData[0]));
        }
        return pipeline;
    }

    private static void check(IData doc, IData[] fields, String path, List<IData> errors) {
        for (IData field : fields) {
            String name = ValuesEmulator.getString(field, "name");
            String type = ValuesEmulator.getString(field, "type");
            boolean list = "1".equals(ValuesEmulator.getString(field, "dim"));
            String at = path + "/" + name;
            Object value = ValuesEmulator.get(doc, name);
            if (value == null) {
                if (!"false".equals(ValuesEmulator.getString(field, "required"))) {
                    errors.add(error(at, "MISSING", "Required field " + name + " is missing"));
                }
                continue;
            }
            Object[] values = list ? (value instanceof Object[] ? (Object[]) value : null) : new Object[] {value};
            if (values == null) {
                errors.add(error(at, "TYPE", "Field " + name + " must be a list"));
                continue;
            }
            for (int i = 0; i < values.length; i++) {
                String itemAt = list ? at + "[" + i + "]" : at;
                Object v = values[i];
                if ("string".equals(type) && !(v instanceof String)) {
                    errors.add(error(itemAt, "TYPE", "Field " + name + " must be a string"));
                } else if ("document".equals(type)) {
                    if (v instanceof IData) {
                        IData[] inner = (IData[]) ValuesEmulator.get(field, "fields");
                        check((IData) v, inner == null ? new IData[0] : inner, itemAt, errors);
                    } else {
                        errors.add(error(itemAt, "TYPE", "Field " + name + " must be a document"));
                    }
                }
            }
        }
    }

    private static IData error(String pathName, String errorCode, String errorMessage) {
        IData e = IDataFactory.create();
        IDataCursor c = e.getCursor();
        c.insertAfter("pathName", pathName);
        c.insertAfter("errorCode", errorCode);
        c.insertAfter("errorMessage", errorMessage);
        c.destroy();
        return e;
    }
}
