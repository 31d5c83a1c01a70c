/*
 * Tests TPAValidator on TPAs given a data schema name and data. One document type, tpa.test:edi,
 * is registered before the tests. doc builds IData from name/value pairs, and validate runs the
 * validator on a fresh TPA. Valid data gives null; each problem gives an IData error with location
 * and severity, or an errMsg.
 */
package com.wm.app.tn.tpa;

import com.wm.app.b2b.server.HostServicesSchema;
import com.wm.app.tn.TestHome;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * TPA validation: the basic checks, then pub.schema:validate of the data against the document type that the
 * TPA's data schema names.
 */
class TPAValidatorTest {

    @BeforeAll
    static void start() throws Exception {
        TestHome.start();
        HostServicesSchema.register();
        // qualifier has no required flag and is reported MISSING when absent; ids is a
        // one-dimensional string list marked optional; envelope nests a string field version.
        HostServicesSchema.putDocumentType("tpa.test:edi", new IData[] { doc("name", "qualifier", "type", "string"),
                doc("name", "ids", "type", "string", "dim", "1", "required", "false"),
                doc("name", "envelope", "type", "document", "fields", new IData[] { doc("name", "version", "type", "string") }) });
    }

    /**
     * Even positions are names and odd positions values; an odd count would fail on the last name
     * with an index out of bounds.
     */
    private static IData doc(Object... kv) {
        IData d = IDataFactory.create();
        for (int i = 0; i < kv.length; i += 2)
            ValuesEmulator.put(d, (String) kv[i], kv[i + 1]);
        return d;
    }

    private static IData[] validate(String schema, IData data) {
        TPA t = new TPA();
        t.setDataSchema(schema);
        t.setTPAData(data);
        return new TPAValidator(t).validate();
    }

    private static void assertError(String location, String severity, IData err) {
        assertEquals(location, ValuesEmulator.getString(err, "location"));
        assertEquals(severity, ValuesEmulator.getString(err, "severity"));
    }

    @Test
    void dataIsCheckedAgainstItsSchema() {
        assertNull(validate("tpa.test:edi", doc("qualifier", "ZZ", "ids", new String[] { "1" }, "envelope", doc("version", "4010"))));
        // ids may be left out, and version is checked for type only, so "5" passes like "4010".
        assertNull(validate("tpa.test:edi", doc("qualifier", "ZZ", "envelope", doc("version", "5"))));
        // Three errors in field order: no qualifier, a plain string where a string list is
        // expected, and an Integer where a string is expected.
        IData[] errs = validate("tpa.test:edi", doc("ids", "1", "envelope", doc("version", 4010)));
        assertEquals(3, errs.length);
        assertError("/qualifier", "MISSING", errs[0]);
        assertError("/ids", "TYPE", errs[1]);
        assertError("/envelope/version", "TYPE", errs[2]);
    }

    @Test
    void missingSchemaOrDataOrAnUnknownSchemaAreErrors() {
        // With neither schema nor data there are two errors: the missing schema, located at
        // TPA/dataSchema, then the missing data.
        IData[] errs = validate(null, null);
        assertEquals(2, errs.length);
        assertError("TPA/dataSchema", SystemLog2.clientFormat(3, 6004), errs[0]);
        assertEquals(SystemLog2.clientFormat(3, 6029), ValuesEmulator.getString(errs[1], "errMsg"));
        // A schema name with no registered document type gives an error message of its own.
        errs = validate("tpa.test:none", doc("qualifier", "ZZ"));
        assertEquals(SystemLog2.clientFormat(3, 6030), ValuesEmulator.getString(errs[0], "errMsg"));
    }
}
