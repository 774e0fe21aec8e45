/*
 * Exercises the vault's bridge operations by sending JSON calls through BridgeTest.call, either
 * from the site origin or from the assets origin. Replies carry ok, then r for a result or e for
 * an error with code and message. The stub licence server refuses everything, so the tests cover
 * status, refused registration, the no-licence branches, name and origin checks, clock rollback,
 * and TypedValue.
 */
package com.obvovia.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.OfflineVault;
import unnamed.TypedValue;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    static final String SITE = BridgeTest.SITE;
    static final String ASSETS = BridgeTest.ASSETS;

    /**
     * Fails with the whole reply as the message if the call succeeded; otherwise returns only the
     * error code for comparison.
     */
    static String error(String origin, String op, String args) throws Throwable {
        JSONObject reply = BridgeTest.call(origin, op, args);
        assertFalse(reply.toString(), reply.getBoolean("ok"));
        return reply.getJSONObject("e").getString("code");
    }

    @Test
    public void statusReportsThisDevice() throws Throwable {
        BridgeTest.start();
        JSONObject status = BridgeTest.call(SITE, "status", "{}").getJSONObject("r");
        // device_id equals the vault fingerprint and is 64 lowercase hex characters. With nothing
        // registered, apps is empty.
        assertEquals(OfflineVault.instance.getDeviceFingerprint(), status.getString("device_id"));
        assertTrue(status.getString("device_id").matches("[0-9a-f]{64}"));
        assertTrue(status.getBoolean("clock_ok"));
        assertEquals(0, status.getJSONObject("apps").length());
    }

    @Test
    public void registerIsRefusedByTheLicenceServer() throws Throwable {
        BridgeTest.start();
        // The stub server answers 403 with error license_refused, which register reports as its
        // code. Nothing is stored for demo afterwards.
        assertEquals("license_refused", error(SITE, "register", "{\"app\":\"demo\",\"ticket\":\"t\"}"));
        assertEquals(null, OfflineVault.instance.loadLicense("demo"));
        assertEquals(0, OfflineVault.instance.loadAppList().length());
    }

    @Test
    public void licenceBoundOpsRefuseWithoutLicence() throws Throwable {
        BridgeTest.start();
        // Each licence-bound op must report no_license for an app without a licence. license then
        // returns a null r, and logout still succeeds.
        for (String op : new String[] {"refresh", "sync", "devices", "revoke", "download"}) {
            assertEquals(op, "no_license", error(SITE, op, "{\"app\":\"demo\",\"pack\":\"p1\",\"device_id\":\"d\"}"));
        }
        assertTrue(BridgeTest.call(SITE, "license", "{\"app\":\"demo\"}").isNull("r"));
        assertTrue(BridgeTest.call(SITE, "logout", "{\"app\":\"demo\"}").getBoolean("ok"));
    }

    @Test
    public void readRulesNamesAndOrigin() throws Throwable {
        BridgeTest.start();
        // read is refused from the site origin but reaches the pack lookup from the assets origin.
        // An app name with / and .., or a pack named .., gets the message bad name.
        assertEquals("forbidden", error(SITE, "read", "{\"app\":\"demo\",\"pack\":\"p1\",\"index\":0}"));
        assertEquals("not_downloaded", error(ASSETS, "read", "{\"app\":\"demo\",\"pack\":\"p1\",\"index\":0}"));
        assertEquals("not_downloaded", error(ASSETS, "manifest", "{\"app\":\"demo\",\"pack\":\"p1\"}"));
        JSONObject badName = BridgeTest.call(SITE, "remove", "{\"app\":\"Demo/../x\",\"pack\":\"p1\"}");
        assertEquals("bad name", badName.getJSONObject("e").getString("message"));
        assertEquals("bad name", BridgeTest.call(ASSETS, "read", "{\"app\":\"demo\",\"pack\":\"..\",\"index\":0}")
                .getJSONObject("e").getString("message"));
        assertEquals("unknown", error(SITE, "nope", "{}"));
    }

    @Test
    public void clockSetBackIsCaught() throws Throwable {
        BridgeTest.start();
        // Stores a high-water mark one hour (3600_000 ms) ahead of now, so the current time is
        // earlier than a time already seen. status then reports clock_ok false, and checkAccess
        // returns clock.
        OfflineVault.instance.writeSecurePref("clock_hwm", Long.toString(System.currentTimeMillis() + 3600_000L));
        assertEquals(Long.toString(System.currentTimeMillis() + 3600_000L).length(),
                OfflineVault.instance.readSecurePref("clock_hwm").length());
        assertFalse(BridgeTest.call(SITE, "status", "{}").getJSONObject("r").getBoolean("clock_ok"));
        assertEquals("clock", OfflineVault.instance.checkAccess("demo"));
    }

    @Test
    public void byteValueKeepsItsBytes() {
        byte[] bytes = {1, 2, 3};
        // The byte constructor keeps the very same array (assertSame, so not a copy) and sets type
        // 1.
        TypedValue value = new TypedValue(bytes);
        assertSame(bytes, value.value);
        assertEquals(1, value.type);
    }
}
