package com.wm.app.tn.db;

import com.wm.app.tn.TestHome;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import org.junit.jupiter.api.Test;
import java.sql.Connection;
import static org.junit.jupiter.api.Assertions.*;

class BizdocScratchMonTest {
    @Test
    void monitored() throws Exception {
        TestHome.start();
        BizDocType type = new BizDocType();
        type.setId(Counter.next());
        type.setName("mon-" + type.getId().substring(11));
        type.setMonitored(true);
        IData m = IDataFactory.create();
        IData d = IDataFactory.create();
        ValuesEmulator.put(d, "OriginalAttributeName", "DocumentID");
        ValuesEmulator.put(m, "DocumentID", d);
        type.setBAMMonitoringAttributes(m);
        BizDocTypeStore.insert(type, null);
        BizDocEnvelope doc = type.newEnvelope();
        doc.setInternalId(Counter.next());
        doc.setDocumentId("MON1");
        doc.setSystemStatus("NEW");
        try {
            assertTrue(BizDocStore.insertDocument(doc, true));
            BizDocEnvelope back = BizDocStore.getDocument(doc.getInternalId(), false);
            assertTrue(back.isMonitoring());
            assertEquals("MON1", back.getMonitoringDataItems().get(0).get("DocumentID"));
        } finally {
            Connection c = Datastore.getConnection();
            c.createStatement().executeUpdate("DELETE FROM BizDoc WHERE DocID = '" + doc.getInternalId() + "'");
            c.createStatement().executeUpdate("DELETE FROM BizDocType WHERE TypeID = '" + type.getId() + "'");
            Datastore.releaseConnection(c);
        }
    }
}
