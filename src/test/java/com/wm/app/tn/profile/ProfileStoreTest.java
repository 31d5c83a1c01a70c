/*
 * Stores partner profiles the way an import does, then checks what the profile store and its
 * callers read back. start creates a contact type and a profile group named after this run and
 * refreshes the lookup cache so the new profiles can refer to them. install inserts each profile
 * with its user and group on one connection, releases it, and only then refreshes the summary
 * cache, which the cache lookups in the tests rely on. cleanUp deletes only the rows of this run's
 * two partners, contact type and group. The second test deletes a profile and reinstates it under
 * the same ID on one connection.
 */
package com.wm.app.tn.profile;

import com.wm.app.tn.TestHome;
import com.wm.app.tn.db.*;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.util.PasswordHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;

import static com.wm.app.tn.TestHome.query;
import static org.junit.jupiter.api.Assertions.*;

/** Profiles stored as the import stores them, read through the store and its callers; rows of this run only. */
public class ProfileStoreTest {
    /**
     * run is the eight characters at positions 11 to 18 of a counter value, used to make names
     * unique; a and b are the partner IDs of this run.
     */
    private final String run = Counter.next().substring(11, 19), a = Counter.next(), b = Counter.next();
    private int type;
    private String group;

    @BeforeEach
    void start() throws Exception {
        TestHome.start();
        // The lookup type ID comes back as an int and is stored on contacts as a short.
        type = Lookup.addLookupType(0, null, "Tech " + run);
        group = Lookup.addProfileGroup(null, "Gold " + run);
        // Without the refresh, the cached lookups would not hold the type and group just added.
        LookupStore.forceRefresh();
    }

    @AfterEach
    void cleanUp() throws Exception {
        for (String t : new String[] { "Partner", "PartnerUser", "PartnerProfileGroup" })
            query("DELETE FROM " + t + " WHERE PartnerID IN (?, ?)", a, b);
        query("DELETE FROM ContactType WHERE Description = ?", "Tech " + run);
        query("DELETE FROM ProfileGroup WHERE GroupID = ?", group);
    }

    /**
     * A profile with one contact of this run's type and one primary HTTP destination; password may
     * be null.
     */
    private Profile profile(String id, String corp, String unit, String email, String password) {
        Profile p = new Profile();
        Corporation c = new Corporation();
        c.setPartnerID(id);
        c.setCorporationName(corp + " " + run);
        c.setOrgUnitName(unit);
        Contact contact = new Contact();
        contact.setType((short) type);
        contact.setEmail(email);
        Destination d = new Destination();
        d.setProtocol("HTTP");
        d.setPassword(password);
        d.setPrimary(true);
        p.setCorporation(c);
        p.setContacts(new Contact[] { contact });
        p.setDestinations(new Destination[] { d });
        return p;
    }

    /** As installProfiles: insertProfile, the users, the groups, then the refreshes. */
    private void install(Profile... profiles) throws Exception {
        Connection c = Datastore.getConnection();
        try {
            for (Profile p : profiles) {
                String id = ProfileInsertOps.insertProfile(c, p);
                ProfileUserOps.insertUser(id, "user-" + id, true);
                ProfileStore.updateProfileGroups(id, new String[] { group });
            }
        } finally {
            Datastore.releaseConnection(c);
        }
        // Runs once after all inserts, so the summary cache holds every installed profile.
        ProfileStore.refreshSummaries();
    }

    @Test
    void profilesAndSummariesOfTwoPartners() throws Exception {
        // Partner b's org unit is a single space and its destination has no password.
        install(profile(a, "Acme", "Sales", "ops@acme.example", "s3cret"), profile(b, "Beta", " ", "it@beta.example", null));
        RoutingRule rule = new RoutingRule();
        rule.setSender(new String[] { a, b, Counter.next() });
        RROperations.populateNames(rule);
        // A display name is "corp - unit", a blank unit leaves only the corporation name, and an
        // unknown sender yields null.
        assertArrayEquals(new String[] { "Acme " + run + " - Sales", "Beta " + run, null }, rule.getSenderDisplayName());
        // The preferred protocol combines the primary flag with the protocol of the primary
        // destination.
        assertEquals("Primary HTTP", ProfileStore.getProfileSummaryFromCache(a).getPreferredProtocol());
        assertEquals(b, ProfileStore.getProfileSummaryByNameFromCache("Beta " + run).getProfileID());

        Profile p = ProfileStore.getProfile(a);
        // The destination password is read back in plain text.
        assertEquals("s3cret", ((Destination) p.getDestinations().nextElement()).getPassword());
        assertEquals("user-" + a, p.getUsers().nextElement());
        assertArrayEquals(new String[] { "Gold " + run }, p.getProfileGroupNames());
        assertEquals("it@beta.example", ((Contact) ProfileStore.getPartnerContacts(b, "Tech " + run).get(0)).getEmail());
        // An unknown contact type gives an empty list, not null.
        assertTrue(ProfileStore.getPartnerContacts(b, "Billing " + run).isEmpty());

        String unknown = Counter.next();
        // An unknown partner gives null for the profile and the summary but still an empty contact
        // list.
        assertNull(ProfileStore.getProfile(unknown));
        assertNull(ProfileStore.getProfileSummary(unknown));
        assertTrue(ProfileStore.getPartnerContacts(unknown, "Tech " + run).isEmpty());
    }

    @Test
    void deletedProfileIsReplacedInPlace() throws Exception {
        install(profile(a, "Acme", null, "old@acme.example", "old"));
        // The handle is built from a's stored destination ID, so it can show that the delete
        // removes the saved password.
        String handle = PasswordHelper.createProfileDestinationHandle(query("SELECT DestinationID FROM PartnerDestination WHERE PartnerID = ?", a));
        Connection c = Datastore.getConnection();
        try {
            // as Import.updateExistingProfile, committed step by step
            ProfileStore.deleteProfile(a, true, true, c);
            ProfileStore.refreshSummaries();
            // The deleted profile keeps its summary, now flagged as deleted, rather than
            // disappearing from the cache.
            assertTrue(ProfileStore.getProfileSummaryFromCache(a).isDeleted());
            assertTrue(ValidationWrapper.isDeletedProfile("Acme " + run));
            // While the profile is deleted, the corporation name counts as free; after it is
            // reinstated the check returns non-null.
            assertNull(ValidationWrapper.checkCorpNameUniqueness("Acme " + run));
            assertNull(PasswordHelper.retrievePassword(handle));
            // The partner's user outlives the delete and is reported as an orphan.
            assertArrayEquals(new String[] { "user-" + a }, ProfileUserOps.getOrphanUsersForPartner(a));
            // Reinstates the partner under the same ID with a new contact and no password.
            ProfileStore.updateDeletedProfile(profile(a, "Acme", null, "new@acme.example", null), c);
        } finally {
            Datastore.releaseConnection(c);
        }
        ProfileStore.refreshSummaries();
        assertFalse(ProfileStore.getProfileSummaryFromCache(a).isDeleted());
        assertNotNull(ValidationWrapper.checkCorpNameUniqueness("Acme " + run));
        assertEquals("new@acme.example", ((Contact) ProfileStore.getProfile(a).getContacts().nextElement()).getEmail());
    }
}
