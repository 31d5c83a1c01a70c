/*
 * Tests that destination passwords stored and removed by cluster notices can be read back through
 * PasswordHelper. notice builds a DESTINATION_CHANGE request and applies it through
 * processChangeReq, as a receiving server would.
 */
package com.wm.app.tn.util;

import com.wm.app.tn.TestHome;
import com.wm.app.tn.db.Counter;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Destination password handles as a cluster peer's notices store and remove them. */
class PasswordHelperTest {

    private static void notice(String handle, String[] handles, String pw, int action) {
        IData d = IDataFactory.create();
        // When a handle list is given, the single handle and password are ignored; remove-all uses
        // the list.
        if (handles != null)
            ClusterSyncUtil.addPwHandleData(d, handles, action);
        else
            ClusterSyncUtil.addPwHandleData(d, handle, pw, action);
        ClusterSyncUtil.processChangeReq(ClusterSyncUtil.DESTINATION_CHANGE, d);
    }

    @Test
    void destinationPasswordsFollowClusterNotices() throws Exception {
        TestHome.start();
        String dest = Counter.next();
        // The second handle is built by appending -2; it need not come from
        // createProfileDestinationHandle to be stored.
        String h1 = PasswordHelper.createProfileDestinationHandle(dest), h2 = h1 + "-2";
        assertEquals(dest, PasswordHelper.extractProfileDestinationAlias(h1));
        // A delivery-service prefix with nothing after it yields no alias.
        assertNull(PasswordHelper.extractDeliveryServiceAlias("wm.tn.admin.deliverService."));
        notice(h1, null, "pw one", ClusterSyncUtil.ACTION_STORE);
        // An empty password is stored as empty, not treated as absent.
        notice(h2, null, "", ClusterSyncUtil.ACTION_STORE);
        assertEquals("pw one", PasswordHelper.retrievePassword(h1));
        assertEquals("", PasswordHelper.retrievePassword(h2));
        notice(h1, null, null, ClusterSyncUtil.ACTION_REMOVE);
        assertNull(PasswordHelper.retrievePassword(h1));
        // Removing a handle that is already gone returns false.
        assertFalse(PasswordHelper.removePassword(h1));
        notice(null, new String[] { h1, h2 }, null, ClusterSyncUtil.ACTION_REMOVE_ALL);
        assertNull(PasswordHelper.retrievePassword(h2));
        // A null handle is refused with false rather than an exception.
        assertFalse(PasswordHelper.storePassword(null, "x"));
    }
}
