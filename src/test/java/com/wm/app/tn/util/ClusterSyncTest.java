package com.wm.app.tn.util;

import com.wm.app.b2b.server.HostServicesCluster;
import com.wm.app.b2b.server.InvokeState;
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
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Cluster sync between two JGroups nodes on loopback in this JVM: this server's channel (JGroupClusterSync, opened
 * from the stack file as the package start opens it) and a peer channel on the same stack that stands for the
 * other server. Also the remote-invoke path and a custom listener.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClusterSyncTest {
    private static JChannel peer;
    /** What the peer receives. */
    private static final BlockingQueue<IData> received = new LinkedBlockingQueue<>();
    private final String id = UUID.randomUUID().toString().substring(0, 8);

    @BeforeAll
    static void start() throws Exception {
        TestHome.start();
        HostServicesCluster.register();
        ClusterSyncServices.register();
        for (String p : new String[] {"notifyCacheChange", "notifyPropertyChange", "notifyProfileAddUser", "useJGroups"}) {
            System.setProperty("tn.cluster." + p, "true");
        }
        String cluster = "tn-test-" + UUID.randomUUID();
        System.setProperty("tn.cluster.jGroups.clustername", cluster);
        JGroupClusterSync.getInstance().init(Config.getJGroupsConfigFile());
        peer = new JChannel(Config.getJGroupsConfigFile().getAbsolutePath());
        peer.setDiscardOwnMessages(true);
        peer.setReceiver(new ReceiverAdapter() {
            public void receive(Message msg) {
                received.add((IData) msg.getObject());
            }
        });
        peer.connect(cluster);
        await(() -> peer.getView().size() == 2);
    }

    @AfterAll
    static void stop() {
        peer.close();
        JGroupClusterSync.getInstance().shutdown();
        for (String p : new String[] {"notifyCacheChange", "notifyPropertyChange", "notifyProfileAddUser", "useJGroups"}) {
            System.clearProperty("tn.cluster." + p);
        }
    }

    @BeforeEach
    void user() {
        InvokeState.setCurrentUser(UserManager.addUser("cstester"));
        received.clear();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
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

    /** Adds a rule to the rule table only, as the other server does, and checks it is not in this cache yet. */
    private String addRuleElsewhere() throws Exception {
        RoutingRuleStore.load();
        RoutingRule r = new RoutingRule();
        r.setName("cs-" + id);
        r.setIndex(Integer.MAX_VALUE);
        RROperations.add(r, RROperations.getLastChangeId());
        assertNull(RoutingRuleStore.getRuleByName(r.getName()));
        return r.getID();
    }

    private static boolean loaded(String name) {
        try {
            return RoutingRuleStore.getRuleByName(name) != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void ruleAddedOnThePeerIsLoadedHere() throws Exception {
        String ruleId = addRuleElsewhere();
        try {
            peerSends(ClusterSyncUtil.RULE_CHANGE);
            await(() -> loaded("cs-" + id));
        } finally {
            RROperations.delete(new String[] {ruleId}, RROperations.getLastChangeId());
        }
    }

    @Test
    void changeSentHereReachesThePeerWithItsValues() throws Exception {
        IData status = IDataFactory.create();
        ValuesEmulator.put(status, "status", "RS-" + id);
        ClusterSyncUtil.notifyChange(ClusterSyncUtil.ROUTING_STATUS_CHANGE, status);
        IData got = received.poll(10, TimeUnit.SECONDS);
        assertEquals(ClusterSyncUtil.ROUTING_STATUS_CHANGE, ValuesEmulator.getInt(got, "change_type", 0));
        assertEquals("true", ValuesEmulator.getString(got, "$TNinternal"));
        // The peer applies it as this server's receiver does: the status itself is added.
        ClusterSyncUtil.processChangeReq(ClusterSyncUtil.ROUTING_STATUS_CHANGE, got);
        assertTrue(BizDocStore.getRoutingStatusList().contains("RS-" + id));

        IData user = IDataFactory.create();
        ValuesEmulator.put(user, "status", "US-" + id);
        ClusterSyncUtil.notifyChange(ClusterSyncUtil.USER_STATUS_CHANGE, user);
        assertEquals("US-" + id, ValuesEmulator.getString(received.poll(10, TimeUnit.SECONDS), "status"));
    }

    @Test
    void usersAndPropertiesChangedOnThePeerAreChangedHere() throws Exception {
        peerSends(ClusterSyncUtil.PROFILE_ADD_USER, "username", "u-" + id);
        peerSends(ClusterSyncUtil.PROPERTY_CHANGE, "tn.test." + id, "on");
        await(() -> UserManager.getUser("u-" + id) != null && "on".equals(System.getProperty("tn.test." + id)));
        peerSends(ClusterSyncUtil.PROFILE_DEL_USER, "username", "u-" + id);
        await(() -> UserManager.getUser("u-" + id) == null);
        System.clearProperty("tn.test." + id);
    }

    @Test
    void remoteInvokePathAppliesTheChangeAndRestoresTheUser() throws Exception {
        String ruleId = addRuleElsewhere();
        System.setProperty("tn.cluster.useJGroups", "false");
        System.setProperty("tn.cluster.remoteAliases", "peerA");
        HostServicesCluster.addRemoteServer("peerA", "Administrator");
        try {
            User me = InvokeState.getCurrentUser();
            ClusterSyncUtil.notifyChange(ClusterSyncUtil.RULE_CHANGE, null);
            assertSame(me, InvokeState.getCurrentUser());
            await(() -> loaded("cs-" + id));
        } finally {
            System.setProperty("tn.cluster.useJGroups", "true");
            System.clearProperty("tn.cluster.remoteAliases");
            RROperations.delete(new String[] {ruleId}, RROperations.getLastChangeId());
        }
    }

    @Test
    void customListenerGetsOnlyTheChangesNoCaseHandles() throws Exception {
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        ChangeListener listener = new ChangeListener() {
            public boolean accept(ChangeType type) {
                return true;
            }

            public void processChange(ChangeType type) {
                seen.add(type.getId() + " " + ValuesEmulator.getString(type.getObject(), "channel") + " "
                        + InvokeState.getCurrentUser().getName());
            }
        };
        ClusterSyncUtil.registerListener(listener);
        try {
            peerSends(ClusterSyncUtil.RULE_CHANGE);
            peerSends(ClusterSyncUtil.CHANNEL_CHANGE, "channel", "c-" + id);
            assertEquals("1001 c-" + id + " Administrator", seen.poll(10, TimeUnit.SECONDS));
            assertNull(seen.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            ClusterSyncUtil.unregisterListener(listener);
        }
    }

    @Test
    @Order(99)
    void changeSentWhileTheChannelIsDownIsDroppedQuietly() throws Exception {
        JGroupClusterSync.getInstance().shutdown();
        ClusterSyncUtil.notifyChange(ClusterSyncUtil.RULE_CHANGE, null);
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
    }
}
