/*
 * Tests that PartnerSpecificChannelInfo copies the session's ChannelData entry into a document and
 * fills in its sender and receiver from it. Before each test, start() inserts two active partners
 * and, if ProfileStore reports no own id, a self partner as hub. It then puts the ChannelData map
 * into a new InvokeState session. stamp() builds a fresh envelope with the given parties and
 * returns them as populateSenderReceiverDetails leaves them. cleanUp() clears the invoke state and
 * deletes the partners, then refreshes the summaries so later tests see none of them.
 */
package com.wm.app.tn.doc.channel;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.tn.TestHome;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.util.CloudUtils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.wm.app.tn.TestHome.query;
import static org.junit.jupiter.api.Assertions.*;

/** Channel info and parties stamped from the session's channel data; two partners, and a hub when there is none. */
class PartnerSpecificChannelInfoTest {
    private static final String UNKNOWN = "000000000000000000000000";
    /**
     * JUnit creates a new instance for each test, so every test gets its own pair of unused
     * partner ids.
     */
    private final String a = Counter.next(), b = Counter.next();
    /**
     * Stays null when a self partner already existed; the delete in cleanUp then binds null as its
     * third id, which matches no row.
     */
    private String hub;
    private final IData channel = IDataFactory.create();

    @BeforeEach
    void start() throws Exception {
        TestHome.start();
        query("INSERT INTO Partner (PartnerID, CorporationName, Status) VALUES (?, ?, 'Active'), (?, ?, 'Active')", a, "A " + a, b, "B " + b);
        // The summaries must be reloaded before getMyID is checked, or the rows just inserted are
        // not seen.
        ProfileStore.refreshSummaries();
        if (ProfileStore.getMyID() == null) {
            hub = Counter.next();
            query("INSERT INTO Partner (PartnerID, CorporationName, Status, IsSelf) VALUES (?, ?, 'Active', TRUE)", hub, "Hub " + hub);
            ProfileStore.refreshSummaries();
        }
        IData partner = IDataFactory.create();
        ValuesEmulator.put(partner, "id", a);
        ValuesEmulator.put(channel, "id", "ch-1");
        ValuesEmulator.put(channel, "name", "Orders");
        // A string flag; otherSendersAreReset switches it to "false" on the same map to turn the
        // partner-specific filling off.
        ValuesEmulator.put(channel, "partnerSpecific", "true");
        // The nested partner record whose id is the one an UNKNOWN sender is replaced with.
        ValuesEmulator.put(channel, "ChannelPartner", partner);
        // A fresh invoke state must exist before ChannelData can be put into its session; the map
        // is put by reference, so later changes to channel reach the code under test.
        InvokeState.setCurrentState(InvokeState.create());
        InvokeState.getCurrentSession().put("ChannelData", channel);
    }

    @AfterEach
    void cleanUp() throws Exception {
        InvokeState.setCurrentState(null);
        query("DELETE FROM Partner WHERE PartnerID IN (?, ?, ?)", a, b, hub);
        ProfileStore.refreshSummaries();
    }

    /** The parties of a new document after populateSenderReceiverDetails. */
    private static String[] stamp(String sender, String receiver) {
        BizDocEnvelope doc = new BizDocType().newEnvelope();
        doc.setSenderId(sender);
        doc.setReceiverId(receiver);
        new PartnerSpecificChannelInfo().populateSenderReceiverDetails(null, doc);
        return new String[] { doc.getSenderId(), doc.getReceiverId() };
    }

    @Test
    void unknownPartiesBecomeChannelPartnerAndEnterprise() {
        BizDocEnvelope doc = new BizDocType().newEnvelope();
        new PartnerSpecificChannelInfo().populateChannelInfoInBizdoc(null, doc);
        assertEquals("ch-1", doc.getStringValue("Channel ID"));
        assertEquals("Orders", doc.getStringValue("Channel Name"));
        assertEquals("Orders", CloudUtils.getChannelNameFromID("ch-1"));
        assertNull(CloudUtils.getChannelNameFromID("ch-2"));
        // Traced: both parties start as UNKNOWN, the sender becomes the channel partner a and the
        // receiver becomes the own id.
        assertArrayEquals(new String[] { a, ProfileStore.getMyID() }, stamp(UNKNOWN, UNKNOWN));
        assertNotNull(ProfileStore.getMyID());
    }

    @Test
    void otherSendersAreReset() {
        // b is a known partner but not the channel partner, so the sender is reset to UNKNOWN
        // while the receiver b is kept.
        assertArrayEquals(new String[] { UNKNOWN, b }, stamp(b, b));
        // an unknown partner id has no summary: the sender is reset as well
        assertArrayEquals(new String[] { UNKNOWN, b }, stamp(Counter.next(), b));
        ValuesEmulator.put(channel, "partnerSpecific", "false");
        // With partnerSpecific set to "false", UNKNOWN parties are left as they are.
        assertArrayEquals(new String[] { UNKNOWN, UNKNOWN }, stamp(UNKNOWN, UNKNOWN));
    }
}
