/*
 * Tests the asset import with whole exports built in code. export(tag) makes two assets of each
 * kind named with the tag, file() writes them as IData XML, and main() or install() run the file
 * through the command line or Import.installData. The command-line test imports into a new schema
 * through a copied server home, then starts the datastore on the shared home again and drops the
 * schema. The other tests work on the shared database. Every name carries RUN so that cleanUp can
 * find the rows with LIKE, and the hub is deleted only when start() created it.
 */
package com.wm.app.tn.data;

import com.webmethods.deployer.common.acdl.*;
import com.wm.app.b2b.server.*;
import com.wm.app.tn.TestHome;
import com.wm.app.tn.archive.ScheduledArchivalService;
import com.wm.app.tn.db.*;
import com.wm.app.tn.doc.*;
import com.wm.app.tn.profile.*;
import com.wm.app.tn.route.*;
import com.wm.app.tn.security.CertData;
import com.wm.app.tn.tpa.*;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.app.tn.util.qm.*;
import com.wm.data.*;
import com.wm.util.coder.*;
import com.zallador.app.tn.scheduler.deliverysuspend.DeliverySuspendData;
import com.zallador.app.tn.scheduler.persist.deliverysuspend.DeliverySuspendPersistFactory;
import org.junit.jupiter.api.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;
import java.util.zip.*;

import static com.wm.app.tn.TestHome.query;
import static org.junit.jupiter.api.Assertions.*;

/** The asset import: tnimport into an empty schema, the rest on the shared database (names carry RUN; a hub is made
 *  when there is none): installData of every kind of asset (dry run, force, rule-list options, ACDL states). */
public class ImportTest {
    /**
     * RUN is eight characters cut from a counter value; NOW is a JDBC timestamp string used as the
     * Created and LastModified values of TPAs.
     */
    static final String RUN = Counter.next().substring(11, 19), HOME = TestHome.HOME.getPath(),
            NOW = new java.sql.Timestamp(System.currentTimeMillis()).toString();
    /**
     * hub is the own partner's ID, either the existing one or one inserted by start().
     */
    static String hub;
    /**
     * True only when start() inserted the hub, and cleanUp then deletes the whole partner rather
     * than one binary row.
     */
    static boolean ownHub;

    @BeforeAll
    static void start() throws Exception {
        TestHome.start();
        HostServicesCluster.register();
        ImportServices.register();
        // The assignments sit inside the condition: hub takes the current own ID, and ownHub is
        // true when that ID is null. In that case a partner with IsSelf is inserted and the
        // summaries are refreshed so that the profile store finds it.
        if (ownHub = (hub = ProfileStore.getMyID()) == null) {
            query("INSERT INTO Partner (PartnerID, CorporationName, Status, IsSelf) VALUES (?, ?, 'Active', TRUE)", hub = Counter.next(), "Hub " + RUN);
            ProfileStore.refreshSummaries();
        }
    }

    /** Starts the datastore on this server home and reads the profile caches again. */
    static void start(String home) throws Exception {
        // After init each profile and lookup cache is loaded again, so that pid() and the store
        // checks read the database of this home.
        Embedded.init(home);
        ProfileStore.refreshSummaries();
        ProfileStore.refreshIDMap();
        ProfileCacheOps.clearProfiles();
        LookupStore.forceRefresh();
        ProfileDictionary.init();
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // Partner-owned tables have no name column, so their rows are chosen through the owning
        // partner's corporation name.
        String mine = " IN (SELECT PartnerID FROM Partner WHERE CorporationName LIKE ?)";
        // Each entry is a table followed by a column. replaceFirst puts WHERE after the table, and
        // entries with no subquery get LIKE ?. For example, TPA AgreementID becomes DELETE FROM
        // TPA WHERE AgreementID LIKE ? bound to %RUN%. Subquery entries bind the same pattern
        // inside their IN clause.
        for (String s : ("PartnerCertificate PartnerID" + mine + ",PartnerProfileGroup PartnerID" + mine + ",Partner CorporationName,"
                + "PartnerUser UserName,BizDocAttribute AttributeName,BizDocType TypeName,IDType Description,ContactType Description,"
                + "BinaryType Description,FieldGroup GroupName,ProfileGroup GroupName,ProfileField FieldName,DeliveryQueue QueueName,"
                + "DeliverySuspendSchedule ScheduleID,TPA AgreementID,DLSRule RuleName,FunctionalPermission RoleName,"
                + "ScheduledArchivalService ServiceName,ActivityLog FullMessage").split(","))
            query("DELETE FROM " + s.replaceFirst(" ", " WHERE ") + (s.contains("(") ? "" : " LIKE ?"), "%" + RUN + "%");
        // A borrowed hub keeps its partner row and loses only its PartnerBinary row with
        // BinaryType 8.
        query(ownHub ? "DELETE FROM Partner WHERE PartnerID = ?" : "DELETE FROM PartnerBinary WHERE PartnerID = ? AND BinaryType = 8", hub);
        for (int attempt = 0; attempt < 5; attempt++) // the rule list closes its index gaps; others change it meanwhile
            try {
                // Collects the IDs of this run's routing rules; String.valueOf turns a null name
                // into a string before the contains test.
                String[] ids = Arrays.stream(RROperations.loadAll().list()).filter(r -> String.valueOf(r.getName()).contains(RUN))
                        .map(RoutingRule::getID).toArray(String[]::new);
                // The delete carries the last change ID, so a list changed in between throws
                // StaleRuleListException and the loop tries again, five times at most.
                if (ids.length > 0)
                    RROperations.delete(ids, RROperations.getLastChangeId());
                break;
            } catch (StaleRuleListException e) {
            }
        // The rule and profile caches are reloaded so they stop holding the rows deleted above.
        RoutingRuleStore.load();
        ProfileStore.refreshSummaries();
    }

    /** o with fields from key/value pairs: through setIData, or put into o itself (TPA, RoutingRule, IData). */
    static <T> T fill(T o, Object... kv) {
        // For a codable object the pairs go into a new IData handed to setIData; any other object
        // must itself be an IData, and the pairs are put into it directly.
        IData d = o instanceof IDataCodable ? IDataFactory.create() : (IData) o;
        for (int i = 0; i < kv.length; i += 2)
            ValuesEmulator.put(d, (String) kv[i], kv[i + 1]);
        if (o instanceof IDataCodable)
            ((IDataCodable) o).setIData(d);
        return o;
    }

    public static IData doc(Object... kv) {
        return fill(IDataFactory.create(), kv);
    }

    static void add(IData d, String section, String key, Object value) {
        // Creates the section on first use, so add(d, "attribs", id, x) leaves x under d's attribs
        // IData at key id.
        if (ValuesEmulator.get(d, section) == null)
            ValuesEmulator.put(d, section, doc());
        ValuesEmulator.put((IData) ValuesEmulator.get(d, section), key, value);
    }

    /** An export holding two assets of each kind, named K-A&lt;tag&gt; and K-B&lt;tag&gt;. */
    public static IData export(String tag) throws Exception {
        IData d = doc();
        // Partner and document type IDs are fixed before the loop, so each TPA and rule can point
        // at the other asset's IDs.
        String[] pid = { Counter.next(), Counter.next() }, dt = { Counter.next(), Counter.next() };
        Vector<Object> fd = new Vector<>(), pr = new Vector<>(), ef = new Vector<>(), ds = new Vector<>(), tp = new Vector<>(), as = new Vector<>();
        RoutingRuleList rl = new RoutingRuleList();
        IData[] dls = new IData[2], fp = new IData[2];
        TNQuery[] qs = new TNQuery[2];
        for (int i = 0; i < 2; i++) {
            // n is the letter A or B followed by the tag; g is a profile group ID and p the
            // partner name P-n.
            String n = (char) ('A' + i) + tag, g = Counter.next(), id = Counter.next(), p = "P-" + n;
            // A random short from 1000 to 30999 serves as the key of this pass's ID type, contact
            // type, binary type and field group, so the contact, external ID and field definition
            // can refer to them.
            Short k = (short) (1000 + new Random().nextInt(30000));
            // Each entry splits into a section and a name prefix; idTypes ID- puts ID-n under
            // idTypes.
            for (String s : new String[] { "idTypes ID-", "contactTypes CT-", "binaryTypes BT-" })
                add(d, s.split(" ")[0], s.split(" ")[1] + n, Integer.valueOf(k));
            add(d, "fldgrps", "FG-" + n, k);
            add(d, "profileGroups", "PG-" + n, g);
            add(d, "attribs", id, fill(new BizDocAttribute(), "AttributeID", id, "AttributeName", "AT-" + n, "AttributeType", "STRING"));
            add(d, "types", dt[i], fill(new BizDocType(), "TypeID", dt[i], "TypeName", "DT-" + n));
            add(d, "queues", "Q-" + n, doc("queueName", "Q-" + n, "queueType", "public", "state", "disabled"));
            // The field definition is also used as the metaData of this partner's extended field
            // further down.
            ProfileFieldMetaData f = fill(new ProfileFieldMetaData(), "fieldID", Counter.next(), "fieldName", "FD-" + n, "groupID", k, "groupName", "FG-" + n);
            fd.add(f);
            pr.add(fill(new Profile(), "corporation", fill(new Corporation(), "partnerID", pid[i], "corporationName", p, "status", "Active"),
                    "contacts", new Contact[] { fill(new Contact(), "type", k, "typeName", "CT-" + n) },
                    "externalIDs", new ID[] { fill(new ID(), "idKey", n, "idType", k, "idTypeName", "ID-" + n) },
                    "users", new String[] { "U-" + n }, "profileGroups", new String[] { g }, "profileGroupNames", new String[] { "PG-" + n }));
            ef.add(fill(new ExtendedProfileField(), "partnerID", pid[i], "partnerDisplayName", p, "metaData", f, "value", "v"));
            // Only the ID is given; setIData keeps the whole IData as the schedule's settings.
            ds.add(fill(new DeliverySuspendData(), "id", "DS-" + n));
            // Each TPA runs from this pass's partner to the other. For i = 0 the sender is pid[0]
            // and the receiver pid[1], named P-B plus the tag through 'B' - i. For i = 1 both are
            // reversed.
            tp.add(fill(new TPA(), "TPAID", Counter.next(), "AgreementID", "AG-" + n, "SenderID", pid[i], "ReceiverID", pid[1 - i], "SenderCorpName",
                    p, "ReceiverCorpName", "P-" + (char) ('B' - i) + tag, "Status", "agreed", "Created", NOW, "LastModified", NOW));
            CertData cd = fill(new CertData(), "ownerId", pid[i], "partnerId", pid[i], "usage", "sign");
            // Certificate data nests as usage, then key, then CertData, in Hashtables filed under
            // the partner ID.
            add(d, "securityData", pid[i], doc("data", new Hashtable<>(Map.of("sign", new Hashtable<>(Map.of("c", cd)))), "displayName", p));
            // The rule's Index is i, the position it takes in rl.
            rl.add(fill(new RoutingRule(), "ID", Counter.next(), "Name", "R-" + n, "Index", i, "Sender", new String[] { pid[i] },
                    "SenderDisplayName", new String[] { p }, "MessageType", new String[] { dt[i] }, "MessageTypeName", new String[] { "DT-" + n }));
            dls[i] = doc("RuleName", "DLS-" + n, "RoleInfo", new IData[] { doc("RoleName", "ROLE-" + n, "Permissions", new String[] { "View" }) });
            fp[i] = doc("Role", "ROLE-" + n, "Permission", i == 0 ? "ViewProfile" : "EditComment", "FunctionalPrivilageID", Counter.next());
            // The sender display name is stored Base64-encoded, while the document type name is
            // given in plain text.
            as.add(fill(new ScheduledArchivalService(), "name", "AS-" + n, "state", "suspended", "docTypeID", dt[i], "docTypeDisplayName", "DT-" + n,
                    "senderID", pid[i], "senderDisplayName", com.wm.util.Base64.encodeUTF8(p)));
            qs[i] = fill(new TNQuery(), "name", "QRY-" + n);
        }
        // The vectors, the rule list and the arrays are put into the export last, under the keys
        // that the import reads.
        return fill(d, "flddefs", fd, "profiles", pr, "extflds", ef, "deliverySuspendSchedules", ds, "tpas", tp, "rules", rl,
                "dls", dls, "fp", fp, "archSvcs", as, "exportedQueries", doc("transactionAnalysis", qs));
    }

    static File file(IData data) throws Exception {
        // A temporary file, because both Import.main and installData take the export from a file
        // here.
        File f = File.createTempFile("export", ".xml");
        try (OutputStream out = new FileOutputStream(f)) {
            new IDataXMLCoder().encode(out, data);
        }
        return f;
    }

    /** What Import.main printed. */
    static String main(String... args) {
        // Only standard error is captured, and the original stream is put back even when
        // Import.main throws.
        PrintStream err = System.err;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setErr(new PrintStream(b, true));
        try {
            Import.main(args);
        } finally {
            System.setErr(err);
        }
        return b.toString();
    }

    /** The messages of a run as "assetType name status". */
    static List<String> install(File f, boolean force, String rules, boolean sim, List<AcdlAsset> acdl) throws Exception {
        // install's force, rules, sim and acdl go to their installData positions; the other
        // arguments stay as shown.
        IData out = Import.installData(new IDataXMLCoder().readFromFile(f), true, force, rules, false, sim, null, acdl);
        // Each message becomes a string such as "archiveschedule AS-B<tag> updated", which the
        // tests match against.
        return ((List<ExtendedImportMessage>) ValuesEmulator.get(out, "importMessages")).stream()
                .map(x -> x.getAssetType() + " " + x.getName() + " " + x.getImportStatus()).collect(Collectors.toList());
    }

    static String pid(String name) {
        // Reads the partner ID from the summary cache by corporation name, so the cache must be
        // refreshed after partners change.
        return ProfileStore.getProfileSummaryByNameFromCache(name).getProfileID();
    }

    @Test
    void commandLineInstallsEveryKindIntoAnEmptyDatabaseAndThenFindsEachExisting() throws Exception {
        // A fresh schema and hub ID keep this command-line import apart from the shared data.
        String schema = "import_" + Counter.next(), hub = Counter.next();
        // sql() runs every statement on one connection, so SET search_path makes schema.sql create
        // its tables in the new schema.
        TestHome.sql("CREATE SCHEMA " + schema, "SET search_path TO " + schema, Files.readString(new File(HOME, "db/schema.sql").toPath()),
                "INSERT INTO Partner (PartnerID, CorporationName, Status, IsSelf) VALUES ('" + hub + "', 'Hub', 'Active', TRUE)");
        try {
            // The copied home's pool URL selects the schema through currentSchema, and no extra
            // properties are added.
            install(TestHome.copyHome(TestHome.URL + "?currentSchema=" + schema, "").getPath(), hub);
        } finally {
            // In finally, so the datastore is back on the shared home before the schema is
            // dropped, even when the import fails.
            start(HOME);
            TestHome.sql("DROP SCHEMA " + schema + " CASCADE");
        }
    }

    /** tnimport into the empty database of this home, holding only its hub. */
    void install(String home, String hub) throws Exception {
        // Starting on the copied home first points the datastore and every cache at the empty
        // schema.
        start(home);
        File f = file(export(RUN));
        // -db makes the run write; dryRunsWriteNothing runs the same file without it.
        String out = main(home, "-xml", f.getPath(), "-db");
        assertTrue(out.contains(" assets imported successfully."), out);
        // Every asset kind of export is checked for both names through its own store or cache.
        for (String n : new String[] { "A" + RUN, "B" + RUN }) {
            assertNotNull(LookupStore.getExternalIDTypes().get("ID-" + n));
            assertNotNull(LookupStore.getContactTypes().get("CT-" + n));
            assertNotNull(LookupStore.getBinaryTypes().get("BT-" + n));
            assertNotNull(LookupStore.getFieldGroups().get("FG-" + n));
            assertNotNull(LookupStore.getProfileGroups().get("PG-" + n));
            assertNotNull(BizDocAttributeStore.getByName("AT-" + n, false));
            assertNotNull(BizDocTypeStore.getByName("DT-" + n, false, false));
            assertNotNull(ProfileDictionary.getProfileDictionary().getExtendedFieldDefinitionByGrpName("FG-" + n, "FD-" + n));
            assertEquals("U-" + n, ProfileStore.getProfile(pid("P-" + n)).getUsers().nextElement());
            assertEquals("FD-" + n, ProfileFldOps.getExtFldsForPartner(pid("P-" + n)).get(0).getName());
            assertEquals("1", query("SELECT COUNT(*) FROM PartnerCertificate WHERE PartnerID = ?", pid("P-" + n)));
            assertNotNull(DeliverySuspendPersistFactory.getDefaultPersistStore().view("DS-" + n));
            assertEquals("disabled", QueueOperations.selectByName("Q-" + n).getState());
            assertNotNull(DLSOperations.getRuleID("DLS-" + n));
            assertNotNull(query("SELECT FunctionalPrivilegeID FROM FunctionalPermission WHERE RoleName = ?", "ROLE-" + n));
            assertNotNull(RoutingRuleStore.getRuleByName("R-" + n));
            assertNotNull(ScheduledArchivalOperations.selectByName("AS-" + n));
        }
        // The agreement is looked up from partner A to partner B, the direction export gave it.
        assertNotNull(TPAStore.current().getTPA(pid("P-A" + RUN), pid("P-B" + RUN), "AG-A" + RUN));
        TNQueryset qs = new TNQueryset(hub);
        // The stored queries come back as encoded bytes and are decoded into a queryset for the
        // hub.
        qs.setIData(IDataCodingUtil.binDecode(Lookup.getStoredQueries(8, hub)));
        assertTrue(qs.getXtnQueries().stream().anyMatch(q -> ((TNQuery) q).getName().equals("QRY-B" + RUN)));
        assertNotEquals("0", query("SELECT COUNT(*) FROM ActivityLog WHERE EntryClass = 'Asset Deployment' AND FullMessage LIKE ?", "%P-A" + RUN + "%"));

        // A second run of the same file finds every asset already present: it warns 32 times and
        // inserts nothing.
        out = main(home, "-xml", f.getPath(), "-db");
        // split gives one piece more than there are warnings, hence the - 1.
        assertEquals(32, out.split("Warning : \\[").length - 1, out);
        assertFalse(out.contains("Inserted"), out);
    }

    @Test
    void dryRunsWriteNothing() throws Exception {
        // The suffix d keeps this export's names apart from the other tests that use RUN.
        String t = RUN + "d";
        File f = file(export(t));
        // Without -db the command line only lists the assets, each with a leading dash.
        String out = main(HOME, "-xml", f.getPath());
        assertTrue(out.contains("- DLS-A" + t) && out.contains("- Q-B" + t), out);
        // The dry run through installData reports 30 assets as added, plus a processingrule
        // message whose name is null.
        List<String> m = install(f, false, "REPLACE_LIST", true, null);
        assertEquals(30, m.stream().filter(s -> s.endsWith(" added")).count(), m.toString());
        assertTrue(m.contains("processingrule  null"), m.toString());
        // Each entry becomes SELECT COUNT(*) FROM Table WHERE Column LIKE '%' + t, and every count
        // must be 0.
        for (String s : ("Partner CorporationName,BizDocAttribute AttributeName,ContactType Description,DeliverySuspendSchedule ScheduleID,"
                + "DeliveryQueue QueueName,DLSRule RuleName,ProcessingRule RuleName,ScheduledArchivalService ServiceName").split(","))
            assertEquals("0", query("SELECT COUNT(*) FROM " + s.replace(" ", " WHERE ") + " LIKE ?", "%" + t), s);
    }

    @Test
    void simultaneousDryRunsKeepTheirOwnCaches() throws Exception {
        // Four dry runs of one file on two threads, so runs overlap; each must still report 30
        // additions of its own.
        File f = file(export(RUN + "c"));
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(2);
        List<java.util.concurrent.Future<List<String>>> runs = new ArrayList<>();
        for (int i = 0; i < 4; i++)
            runs.add(pool.submit(() -> install(f, false, "REPLACE_LIST", true, null)));
        for (java.util.concurrent.Future<List<String>> r : runs)
            assertEquals(30, r.get().stream().filter(s -> s.endsWith(" added")).count(), r.get().toString());
        pool.shutdown();
    }

    /** A partner of the import stands for itself alone: a TPA, archive schedule or certificate naming another is not resolved
     *  by it; the deployer's secondary delivery setting goes to the secondary destination. */
    @Test
    void dryRunResolvesEachPartnerOnItsOwn() throws Exception {
        // a is the imported partner; x is an ID that is never imported, named by the certificate,
        // the TPA receiver and the archive receiver.
        String t = "S" + RUN, a = Counter.next(), x = Counter.next();
        Profile p = fill(new Profile(), "corporation", fill(new Corporation(), "partnerID", a, "corporationName", "P-" + t, "status", "Active"),
                "destinations", new Destination[] { fill(new Destination(), "protocol", "HTTP", "host", "h1", "primary", "true"),
                        fill(new Destination(), "protocol", "HTTP", "host", "h2", "primary", "false") });
        CertData cd = fill(new CertData(), "ownerId", a, "partnerId", x, "usage", "sign");
        // The certificate is filed under x, not under the imported partner.
        IData d = doc("profiles", new Vector<>(List.of(p)), "securityData", doc(x, doc("data", new Hashtable<>(Map.of("sign", new Hashtable<>(Map.of("c", cd)))))),
                "tpas", new Vector<>(List.of(fill(new TPA(), "TPAID", Counter.next(), "AgreementID", "AG-" + t, "SenderID", a, "ReceiverID", x,
                        "SenderCorpName", "P-" + t, "ReceiverCorpName", "P-X" + t, "Status", "agreed", "Created", NOW, "LastModified", NOW))),
                "archSvcs", new Vector<>(List.of(fill(new ScheduledArchivalService(), "name", "AS-" + t, "state", "suspended", "senderID", a,
                        "senderDisplayName", com.wm.util.Base64.encodeUTF8("P-" + t), "receiverID", x, "receiverDisplayName", "P-X" + t))));
        // A dry run with one deployer change: the partner's Secondary HTTP:Host becomes h3.
        IData out = Import.installData(d, true, false, null, false, true, null, List.of(acdl("partner", "P-" + t, "Secondary HTTP:Host", "h3")));
        List<String> m = ((List<ExtendedImportMessage>) ValuesEmulator.get(out, "importMessages")).stream()
                .map(e -> e.getAssetType() + " " + e.getName() + " " + e.getImportStatus()).collect(Collectors.toList());
        // With only a imported, every reference to x is reported as missing-dependency, and the
        // security entry as critical.
        assertTrue(m.containsAll(List.of("tpa AG-" + t + " - P-" + t + " - P-X" + t + " missing-dependency",
                "archiveschedule AS-" + t + " missing-dependency", "security null critical")), m.toString());
        // The dry run changes p itself: the secondary destination's host h2 becomes h3, while the
        // primary h1 stays.
        Destination[] dest = Collections.list((Enumeration<Destination>) p.getDestinations()).toArray(new Destination[0]);
        assertEquals(List.of("h1", "true", "h3", "false"), List.of(dest[0].getHost(), "" + dest[0].isPrimary(), dest[1].getHost(), "" + dest[1].isPrimary()));
    }

    static AcdlAsset acdl(String type, String name, String property, String value) {
        AcdlAsset a = new AcdlAsset();
        a.setImplementation(new AcdlImplementation());
        a.getImplementation().setType(type);
        a.setDisplayName(name);
        // The asset name is the type, then :1:, then the URL-safe Base64 of the display name; it
        // carries one property with one value.
        a.setName(type + ":1:" + Base64.getUrlEncoder().encodeToString(name.getBytes()));
        AcdlAssetProperty p = new AcdlAssetProperty();
        p.setName(property);
        p.setValues(List.of(value));
        a.setProperties(List.of(p));
        return a;
    }

    @Test
    void forceUpdatesAppendsRulesAndTakesTheDeployersStates() throws Exception {
        String t = RUN + "f";
        File f = file(export(t));
        // A first run adds all 32 assets, including a partner account for each user.
        assertEquals(32, install(f, false, null, false, null).stream().filter(s -> s.endsWith(" added")).count());
        assertNotNull(UserManager.getUser("U-A" + t), "partner account");
        // A forced run appends the rules and takes deployer states for several assets; the archive
        // schedule state running is not taken.
        List<String> m = install(f, true, "APPEND_TO_LIST", false, List.of(acdl("documentattribute", "AT-A" + t, "Document Attribute Status", "disabled"),
                acdl("tpa", "AG-A" + t, "TPA Status", "disabled"), acdl("partner", "P-A" + t, "Partner Profile Status", "inactive"),
                acdl("queue", "Q-A" + t, "Queue Status", "suspended"), acdl("queue", "Q-B" + t, "Queue Status", " disabled "), acdl("processingrule", "R-A" + t, "Processing Rule Status", "disabled"),
                acdl("archiveschedule", "AS-A" + t, "Archive Schedule Status", "running")));
        assertTrue(m.containsAll(List.of("documentattribute AT-A" + t + " updated", "partner P-A" + t + " updated",
                "archiveschedule AS-A" + t + " critical", "archiveschedule AS-B" + t + " updated")), m.toString());
        // The schedule with the refused state is reported as critical only, while AS-B is still
        // updated.
        assertFalse(m.contains("archiveschedule AS-A" + t + " updated"), m.toString());
        for (String n : new String[] { "A" + t, "B" + t })
            assertEquals("U-" + n, query("SELECT UserName FROM PartnerUser WHERE PartnerID = ?", pid("P-" + n)), "users kept");
        // The disabled attribute is found only when deleted attributes are included, and it reads
        // as deleted.
        assertTrue(BizDocAttributeStore.getByName("AT-A" + t, true).isDeleted());
        assertEquals("Inactive", ProfileStore.getProfile(pid("P-A" + t)).getCorporation().getStatus());
        assertEquals("disabled", TPAStore.current().getTPA(pid("P-A" + t), pid("P-B" + t), "AG-A" + t).getStatus());
        assertEquals("suspended", QueueOperations.selectByName("Q-A" + t).getState());
        assertEquals("disabled", QueueOperations.selectByName("Q-B" + t).getState());
        // APPEND_TO_LIST adds the rule a second time under a new ID, and that copy carries the
        // disabled state.
        List<RoutingRule> a = RoutingRuleStore.getList().stream().filter(r -> r.getName().equals("R-A" + t)).collect(Collectors.toList());
        assertEquals(2, a.size(), "appended under a new id");
        assertTrue(a.get(1).isDisabled());
    }

    @Test
    void systemAttributesAreFoundInAnyOrder() throws Exception {
        String[] id = { Counter.next(), Counter.next() };
        IData attribs = doc();
        for (int i = 1; i >= 0; i--) { // the store lists SA-A first
            // Inserted directly as system attributes, B first and then A.
            query("INSERT INTO BizDocAttribute (AttributeID, AttributeName, AttributeType, IsSystem) VALUES (?, ?, 'STRING', TRUE)", id[i], "SA-" + (char) ('A' + i) + RUN);
            ValuesEmulator.put(attribs, id[i], fill(new BizDocAttribute(), "AttributeID", id[i], "AttributeName", "SA-" + (char) ('A' + i) + RUN, "AttributeType", "STRING", "System", true));
        }
        // Reloads the attribute cache so the import finds the rows inserted directly.
        BizDocAttributeStore.fillCache(true);
        List<ExtendedImportMessage> r = new ArrayList<>();
        // Both imported attributes must conflict with the stored ones, whatever the order.
        Import.installAttributes(attribs, r, true, false, false, false);
        assertEquals(List.of("conflict", "conflict"), r.stream().map(ExtendedImportMessage::getImportStatus).collect(Collectors.toList()));
    }

    @Test
    void partnerAccountsAreMadeForTheirPartner() throws Exception {
        String id = Counter.next();
        Map<String, String> seen = new HashMap<>();
        // Replaces the account service with one that records each username and its partnerID; the
        // finally block registers the import services again.
        Service.register("wm.tn.access:createPartnerAccount", pipe -> {
            seen.put(ValuesEmulator.getString(pipe, "username"), ValuesEmulator.getString(pipe, "partnerID"));
            return pipe;
        });
        try {
            Import.installProfiles(new Vector<>(List.of(fill(new Profile(), "corporation", fill(new Corporation(), "partnerID", id, "corporationName", "P-U" + RUN,
                    "status", "Active"), "users", new String[] { "U-U" + RUN }))), new ArrayList<>(), true, false, false, false);
        } finally {
            ImportServices.register();
        }
        // One account was requested, for the user of this partner, with this partner's ID.
        assertEquals(Map.of("U-U" + RUN, id), seen);
    }

    @Test
    void optionsFileAndCommandLineErrors() throws Exception {
        String t = RUN + "o";
        IData data = export(t);
        // Takes one attribute ID from the export for the options file to select.
        String attr = ValuesEmulator.getKeys((IData) ValuesEmulator.get(data, "attribs"))[0];
        File opts = File.createTempFile("TNImport", ".xml");
        // The options file names the data file, xml type and database writes, then selects one
        // attribute by ID and all binary types.
        Files.writeString(opts.toPath(), "<TNImport><option name='importDataFileName'>" + file(data) + "</option><option name='importType'>xml"
                + "</option><option name='dbop'>true</option><asset type='documentattribute'><ids><value>" + attr + "</value></ids></asset>"
                + "<asset type='binarytype' all='true'/></TNImport>");
        // Only the selected assets are imported: the named attribute and the binary types, but no
        // document type.
        assertTrue(main(HOME, "-f", opts.getPath()).contains("imported successfully"));
        assertNotNull(BizDocAttributeStore.get(attr, false));
        assertNull(BizDocAttributeStore.getByName("AT-B" + t, true));
        assertNotNull(LookupStore.getBinaryTypes().get("BT-B" + t));
        assertNull(BizDocTypeStore.getByName("DT-A" + t, true, false));

        // An unknown flag prints the usage text.
        assertTrue(main(HOME, "-xml", "x.xml", "-dbx").contains("Usage: tnimport"));
        // A zip holding a single empty entry, export.txt.
        File zip = File.createTempFile("export", ".zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("export.txt"));
        }
        // A separate JVM on the same classpath lets the exit status be compared with
        // Import.STATUS_ERROR; output and errors are merged into one text.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                Import.class.getName(), HOME, "-zip", zip.getPath(), "-db").redirectErrorStream(true).start();
        String text = new String(p.getInputStream().readAllBytes());
        assertEquals(Import.STATUS_ERROR, p.waitFor(), text);
        assertTrue(text.contains("Not a valid file"), text);
    }
}
