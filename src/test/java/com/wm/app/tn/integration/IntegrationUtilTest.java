/*
 * Checks that createIntegrationRequest turns a document into JSON whose metadata holds the
 * document's internal id and type name and whose request content holds the part's bytes in Base64.
 * It also checks that getResponse reads a JSON reply back into its error, decoded content and
 * headers.
 */
package com.wm.app.tn.integration;

import com.wm.app.tn.TestHome;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataJSONCoder;
import org.junit.jupiter.api.Test;

import java.util.Base64;

import static java.nio.charset.StandardCharsets.*;
import static org.junit.jupiter.api.Assertions.*;

/** A document turned into an integration request, and an integration response read back. */
class IntegrationUtilTest {

    @Test
    void requestFromADocumentAndResponseFromJson() throws Exception {
        TestHome.start();
        BizDocType type = new BizDocType();
        type.setName("Order");
        BizDocEnvelope d = type.newEnvelope();
        d.setInternalId(Counter.next());
        // In ISO-8859-1 the "é" is a single byte, unlike in UTF-8, so getting "café" back after
        // decoding with ISO_8859_1 at the end shows the raw bytes were carried unchanged.
        d.addContentPart("xmldata", "text/xml; charset=ISO-8859-1", "<po>café</po>".getBytes(ISO_8859_1), 0);
        IData req = new IDataJSONCoder().decodeFromBytes(IntegrationUtil.createIntegrationRequest(d).getBytes(UTF_8));
        IData meta = (IData) ValuesEmulator.get(req, "metadata"), content = (IData) ValuesEmulator.get(req, "request");
        assertEquals(d.getInternalId(), ValuesEmulator.getString(meta, "documentId"));
        assertEquals("Order", ValuesEmulator.getString(meta, "documentType"));
        assertEquals("<po>café</po>", new String(Base64.getDecoder().decode(ValuesEmulator.getString(content, "content")), ISO_8859_1));

        // Response content is given Base64 encoded; the test expects getContent to return the
        // decoded text.
        String body = Base64.getEncoder().encodeToString("<ack/>".getBytes(UTF_8));
        IntegrationResponse rsp = IntegrationUtil.getResponse("{\"error\":{\"code\":\"E1\",\"message\":\"late\"},"
                + "\"response\":{\"content\":\"" + body + "\",\"headers\":{\"h\":\"v\"}}}");
        assertEquals("late", rsp.getError().getMessage());
        assertEquals("<ack/>", rsp.getResponse().getContent());
        assertEquals("v", ValuesEmulator.getString(rsp.getResponse().getHeaders(), "h"));
    }
}
