/*
 * Robolectric tests of the key-set flow, each against a fresh SsoServer. They cover a login whose
 * btid is sent back on the next login, fallback from the name address to the IP address and the
 * failure when both are down, the no-network result, and the result codes for faulty or refused
 * key-set responses. Preferences and DexLoader statics carry over between steps within a test.
 */
package com.cmcc.sso.auth;

import static com.cmcc.sso.StandInHost.MSISDN;
import static com.cmcc.sso.StandInHost.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.cmcc.sso.StandInHost;
import com.cmcc.sso.dex.DexLoader;
import com.cmcc.sso.stub.SsoServer;
import com.cmcc.sso.util.PrefsUtil;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthRequestTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SsoServer server;

    @Before
    public void setUp() throws Exception {
        this.server = StandInHost.start();
    }

    @After
    public void tearDown() {
        this.server.stop();
    }

    @Test
    public void keySetLoginReportsTheUserAndItsBtidIsSentNextTime() throws Exception {
        final Bundle first = login(this.context, "HS", null);
        assertEquals(103000, first.getInt("resultCode"));
        assertEquals(MSISDN, first.getString("username"));
        assertEquals(StandInHost.SIP_PASSWORD, first.getString("password"));
        // ResultHandler resets the key "authnLock" + userName, here "authnLocknull"; getting ""
        // instead of the "held" default shows the key exists and was cleared.
        assertEquals("", PrefsUtil.getString(this.context, "authnLock" + null, "held"));
        // Looks up subId 0 with no passid check; the first request carried no btid because none
        // was stored yet.
        final String btid = SessionStore.getBtid(this.context, null, null, 0);
        assertNotNull(btid);
        assertNull(this.server.requests.get(0).get("btid"));

        assertEquals(103000, login(this.context, "HS", null).getInt("resultCode"));
        // The second login sends the stored btid back to the server.
        assertEquals(btid, this.server.requests.get(1).get("btid"));
        // WP identity fields come encrypted.
        assertEquals(MSISDN, login(this.context, "WP", null).getString("msisdn"));
    }

    @Test
    public void unreachableHostFallsBackToTheOtherAndBothFailingReports102102() throws Exception {
        // Binds and then closes a port, giving one that nothing listens on, so the name address
        // refuses connections.
        try (ServerSocket closed = new ServerSocket(0)) {
            DexLoader.domainAddress = "http://localhost:" + closed.getLocalPort();
        }
        // Succeeds through the IP address and leaves SP_USE_IP set for later requests.
        assertEquals(103000, login(this.context, "UP", "alice").getInt("resultCode"));
        assertTrue(PrefsUtil.getBoolean(this.context, "SP_USE_IP", false));

        this.server.stop();
        assertEquals(102102, login(this.context, "UP", "alice").getInt("resultCode"));
        // With both addresses down the result is 102102, and SP_USE_IP is cleared again.
        assertFalse(PrefsUtil.getBoolean(this.context, "SP_USE_IP", false));
    }

    @Test
    public void noNetworkReports102101() throws Exception {
        // With no active network, DeviceInfo.isNetworkConnected is false, and the request ends
        // before any HTTP exchange, as the empty request list shows.
        shadowOf((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(102101, login(this.context, "HS", null).getInt("resultCode"));
        assertTrue(this.server.requests.isEmpty());
    }

    @Test
    public void faultyKeySetResponsesAreReportedAndAFailedUpdateDropsTheKeySet() {
        final LinkedBlockingQueue<Bundle> results = new LinkedBlockingQueue<>();
        final KeySetRequest request = new KeySetRequest(this.context, "HS", null, null, "app1", "t");
        // Sets the callback directly and calls the handlers without sending, so each result can be
        // read back synchronously from the queue.
        request.mCallback = results::add;
        final Map response = new HashMap();
        response.put("resultCode", "103000");
        response.put("WWW-Authenticate", "HS BTID=\"b1\",sqn=\"1\",passid=\"p1\"");
        request.handleKsResponse(response);
        // A response with no mac header gives 103117.
        assertEquals(103117, results.poll().getInt("resultCode"));
        response.put("mac", "0123");
        request.handleKsResponse(response);
        // A mac that does not equal the HMAC of the WWW-Authenticate value also gives 103117.
        assertEquals(103117, results.poll().getInt("resultCode"));
        response.remove("WWW-Authenticate");
        request.handleKsResponse(response);
        // A mac with no WWW-Authenticate header gives 103117 as well.
        assertEquals(103117, results.poll().getInt("resultCode"));
        response.put("WWW-Authenticate", "HS BTID=\"b1\",sqn=\"1\",passid=\"p1\"");
        // None of the three rejected responses stored a key set.
        assertNull(SessionStore.getBtid(this.context, null, null, 0));
        response.put("resultCode", "103203");
        request.handleResponseCode(response);
        // Result code 103203 passed to handleResponseCode is reported as 103108.
        assertEquals(103108, results.poll().getInt("resultCode"));
        DexLoader.ipFallbackEnabled = false;
        response.remove("resultCode");
        request.handleKsResponse(response);
        // With IP fallback off, a response with no resultCode gives 102222.
        assertEquals(102222, results.poll().getInt("resultCode"));

        // Stores a key set under the unnamed slot so that the UPD_KS case has one to drop.
        SessionStore.saveKs(this.context, null, null, "b1", 1, 0);
        final KeySetRequest update = new KeySetRequest(this.context, "UPD_KS", null, null, "app1", "t");
        update.mCallback = results::add;
        response.put("resultCode", "103100");
        update.handleKsResponse(response);
        assertEquals(103100, results.poll().getInt("resultCode"));
        // A 103100 answer to UPD_KS is passed on unchanged and removes the stored btid.
        assertNull(SessionStore.getBtid(this.context, null, null, 0));
    }
}
