/*
 * Tests change propagation between this server's channel, opened through JGroupClusterSync, and a
 * second JChannel that joins the same randomly named cluster. Changes are IData maps carrying
 * $TNinternal and change_type, sent as message objects. What this server sends lands in the
 * received queue. Most tests send from one side and wait for the effect on the other, and two
 * tests switch JGroups off to go through a remote alias instead. The order annotation pins only
 * the shutdown test last, because it closes the shared channel.
 */
package com.wm.app.tn.util;

import com.wm.app.b2b.server.HostServicesCluster;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.TestHome;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.RROperations;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.zallador.app.tn.cluster.ChangeListener;
import com.zallador.app.tn.cluster.ChangeType;
import com.zallador.app.tn.cluster.JGroupClusterSync;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.junit.jupiter.api.*;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.wm.app.tn.TestHome.await;
import static com.wm.app.tn.util.ClusterSyncUtil.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Two JGroups nodes on loopback in this JVM: this server's channel, opened from the stack file as the package
 * start opens it, and a peer channel on the same stack standing for the other server. Also the remote-invoke path.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClusterSyncTest {
    /**
     * Switched on for the whole class; the remote-invoke tests also turn useJGroups off and back
     * on.
     */
    private static final String[] SWITCHES = {"notifyCacheChange", "notifyPropertyChange", "notifyProfileAddUser", "useJGroups"};
    private static JChannel peer;
    /**
     * Static and shared by all tests; user() empties it before each test so a late message is not
     * read by the next test.
     */
    private static final BlockingQueue<IData> received = new LinkedBlockingQueue<>();
    private final String id = UUID.randomUUID().toString().substring(0, 8);

    @BeforeAll
    static void start() throws Exception {
        TestHome.start();
        HostServicesCluster.register();
        ClusterSyncServices.register();
        for (String s : SWITCHES) {
            System.setProperty("tn.cluster." + s, "true");
        }
        // A random cluster name keeps runs on the same host from joining each other's group.
        String cluster = "tn-test-" + UUID.randomUUID();
        System.setProperty("tn.cluster.jGroups.clustername", cluster);
        JGroupClusterSync.getInstance().init(Config.getJGroupsConfigFile());
        peer = new JChannel(Config.getJGroupsConfigFile().getAbsolutePath());
        // The peer drops its own messages, so received holds only what this server's channel
        // sends.
        peer.setDiscardOwnMessages(true);
        peer.setReceiver(new ReceiverAdapter() {
            public void receive(Message msg) {
                received.add((IData) msg.getObject());
            }
        });
        peer.connect(cluster);
        // Both members must be in the view before any test sends, or early messages could be lost.
        await(() -> peer.getView().size() == 2);
    }

    @AfterAll
    static void stop() {
        peer.close();
        JGroupClusterSync.getInstance().shutdown();
        for (String s : SWITCHES) {
            System.clearProperty("tn.cluster." + s);
        }
    }

    @BeforeEach
    void user() {
        // Each test runs as a known user, so tests can check that the current user is the same
        // after a change is processed.
        InvokeState.setCurrentUser(UserManager.addUser("cstester"));
        received.clear();
    }

    /** Sends a change from the peer as JGroupClusterSync.send does. */
    private static void peerSends(int type, String... pairs) throws Exception {
        IData change = IDataFactory.create();
        ValuesEmulator.put(change, "$TNinternal", "true");
        ValuesEmulator.put(change, "change_type", type);
        for (int i = 0; i < pairs.length; i += 2) {
            ValuesEmulator.put(change, pairs[i], pairs[i + 1]);
        }
        peer.send(new Message().setObject(change));
    }

    /** Adds a rule to the rule table only, as the other server does; it is not in this cache yet. */
    private String addRuleElsewhere() throws Exception {
        // Loads the store first so its cache reflects the table; the direct add that follows is
        // then provably not cached.
        RoutingRuleStore.load();
        RoutingRule r = new RoutingRule();
        r.setName("cs-" + id);
        r.setIndex(Integer.MAX_VALUE);
        RROperations.add(r, RROperations.getLastChangeId());
        assertFalse(ruleLoaded());
        return r.getID();
    }

    private boolean ruleLoaded() {
        return Arrays.stream(RoutingRuleStore.getList().list()).anyMatch(r -> ("cs-" + id).equals(r.getName()));
    }

    @Test
    void ruleAddedOnThePeerIsLoadedHere() throws Exception {
        String ruleId = addRuleElsewhere();
        try {
            // RULE_CHANGE carries no values; receiving it makes this server reload its rules,
            // which is how the directly added rule appears.
            peerSends(RULE_CHANGE);
            await(this::ruleLoaded);
        } finally {
            RROperations.delete(new String[] {ruleId}, RROperations.getLastChangeId());
        }
    }

    @Test
    void changeSentHereReachesThePeerWithItsValues() throws Exception {
        IData status = IDataFactory.create();
        ValuesEmulator.put(status, "status", "RS-" + id);
        // Sent over JGroups because useJGroups is on for the class.
        notifyChange(ROUTING_STATUS_CHANGE, status);
        IData got = received.poll(10, TimeUnit.SECONDS);
        assertEquals(ROUTING_STATUS_CHANGE, ValuesEmulator.getInt(got, "change_type", 0));
        // The peer applies it as this server's receiver does: the status itself is added.
        processChangeReq(ROUTING_STATUS_CHANGE, got);
        // The receiving side adds the status itself to the routing status list.
        assertTrue(BizDocStore.getRoutingStatusList().contains("RS-" + id));

        ValuesEmulator.put(status, "status", "US-" + id);
        notifyChange(USER_STATUS_CHANGE, status);
        // For a user status change only the status value is checked on arrival.
        assertEquals("US-" + id, ValuesEmulator.getString(received.poll(10, TimeUnit.SECONDS), "status"));
    }

    @Test
    void usersAndPropertiesChangedOnThePeerAreChangedHere() throws Exception {
        peerSends(PROFILE_ADD_USER, "username", "u-" + id);
        peerSends(PROPERTY_CHANGE, "tn.test." + id, "on");
        // The two changes may be applied in either order, so the wait checks both together.
        await(() -> UserManager.getUser("u-" + id) != null && "on".equals(System.getProperty("tn.test." + id)));
        peerSends(PROFILE_DEL_USER, "username", "u-" + id);
        await(() -> UserManager.getUser("u-" + id) == null);
        // Changes that came from the cluster are not echoed back to the peer, here within 300 ms.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS), "a change from the cluster is not sent back");
        System.clearProperty("tn.test." + id);
    }

    @Test
    void userThatCannotBeAddedLeavesTheCallersUser() {
        User me = InvokeState.getCurrentUser();
        IData noName = IDataFactory.create();
        ValuesEmulator.put(noName, "username", "");
        // An empty username makes the add fail; processChangeReq still leaves the caller's user
        // current.
        processChangeReq(PROFILE_ADD_USER, noName);
        assertSame(me, InvokeState.getCurrentUser());
    }

    @Test
    void propertySetHereIsSentToThePeer() throws Exception {
        IData props = IDataFactory.create();
        ValuesEmulator.put(props, "tn.test." + id, "set");
        // Setting a property through the admin setProperties service is what sends the
        // PROPERTY_CHANGE notice.
        Service.doInvoke("wm.tn.admin", "setProperties", props);
        IData got = received.poll(10, TimeUnit.SECONDS);
        assertEquals(PROPERTY_CHANGE, ValuesEmulator.getInt(got, "change_type", 0));
        assertEquals("set", ValuesEmulator.getString(got, "tn.test." + id));
        System.clearProperty("tn.test." + id);
    }

    @Test
    void remoteInvokePathAppliesTheChangeAndRestoresTheUser() throws Exception {
        String ruleId = addRuleElsewhere();
        // With JGroups off and one remote alias set, notifyChange goes the remote-invoke way; the
        // rule check below shows the change is applied in this JVM.
        System.setProperty("tn.cluster.useJGroups", "false");
        System.setProperty("tn.cluster.remoteAliases", "peerA");
        HostServicesCluster.addRemoteServer("peerA", "Administrator");
        try {
            User me = InvokeState.getCurrentUser();
            notifyChange(RULE_CHANGE, null);
            // notifyChange leaves the caller's user current when it returns.
            assertSame(me, InvokeState.getCurrentUser());
            await(this::ruleLoaded);
        } finally {
            System.setProperty("tn.cluster.useJGroups", "true");
            System.clearProperty("tn.cluster.remoteAliases");
            RROperations.delete(new String[] {ruleId}, RROperations.getLastChangeId());
        }
    }

    @Test
    void remoteInvokePathBeforeTheServerRunsWithoutASession() throws Exception {
        String ruleId = addRuleElsewhere();
        boolean running = Server.isRunning();
        System.setProperty("tn.cluster.useJGroups", "false");
        System.setProperty("tn.cluster.remoteAliases", "peerA");
        HostServicesCluster.addRemoteServer("peerA", "Administrator");
        // The server is marked not running and the invoke state is cleared, so notifyChange runs
        // with no session and no user.
        Server.setRunning(false);
        try {
            InvokeState.setCurrentState(null);
            notifyChange(RULE_CHANGE, null);
            // No user is left set on the way out either.
            assertNull(InvokeState.getCurrentUser());
            await(this::ruleLoaded);
        } finally {
            // The saved running flag is restored so later tests see the server as before.
            Server.setRunning(running);
            System.setProperty("tn.cluster.useJGroups", "true");
            System.clearProperty("tn.cluster.remoteAliases");
            RROperations.delete(new String[] {ruleId}, RROperations.getLastChangeId());
        }
    }

    @Test
    void customListenerGetsOnlyTheChangesNoCaseHandles() throws Exception {
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        ChangeListener listener = new ChangeListener() {
            // Accepting every type shows which changes the sync code keeps for itself instead of
            // passing them on.
            public boolean accept(ChangeType type) {
                return true;
            }

            public void processChange(ChangeType type) {
                // Records the type ID and the user that is current while the listener runs.
                seen.add(type.getId() + " " + InvokeState.getCurrentUser().getName());
            }
        };
        registerListener(listener);
        try {
            peerSends(RULE_CHANGE);
            peerSends(CHANNEL_CHANGE);
            // Of the two changes sent, exactly one reaches the listener, and it runs as
            // Administrator.
            assertEquals("1001 Administrator", seen.poll(10, TimeUnit.SECONDS));
            assertNull(seen.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            unregisterListener(listener);
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void changeSentWhileTheChannelIsDownIsDroppedQuietly() throws Exception {
        // Closes this server's channel; a later send must neither throw nor reach the peer, which
        // is why this test runs last.
        JGroupClusterSync.getInstance().shutdown();
        notifyChange(RULE_CHANGE, null);
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
    }
}
