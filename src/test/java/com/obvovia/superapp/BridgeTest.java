/*
 * Robolectric tests of the page-message bridge. Each call posts a JSON message {id, m, a} through
 * StartLauncher.page and parses the reply, which echoes id and has ok with either r or e. The
 * tests cover app_info and the origin checks, handoff storing its secrets and opening sign-in, and
 * save_file and update_ui results.
 */
package com.obvovia.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    static final String SITE = "https://nova.example";
    static final String ASSETS = "https://appassets.androidplatform.net";

    static MainActivity start() {
        StartLauncher.setNetwork(true);
        return StartLauncher.launch(StartLauncher.intentFrom(null, null));
    }

    /**
     * Always uses id "x", so replies can be matched by that id; args must be a JSON literal, as it
     * is spliced in unquoted.
     */
    static JSONObject call(String origin, String op, String args) throws Throwable {
        return new JSONObject(StartLauncher.page(origin, "{\"id\":\"x\",\"m\":\"" + op + "\",\"a\":" + args + "}"));
    }

    @Test
    public void appInfoAndOriginRules() throws Throwable {
        start();
        JSONObject info = call(SITE, "app_info", "{}");
        assertTrue(info.getBoolean("ok"));
        // app_info answers ok with code 15 in r and echoes the message id.
        assertEquals(15, info.getJSONObject("r").getInt("code"));
        assertEquals("x", info.getString("id"));
        // From the asset origin these three methods are refused with e.code "forbidden", yet a
        // reply still comes back.
        for (String op : new String[] {"update_ui", "save_file", "handoff"}) {
            assertEquals("forbidden", call(ASSETS, op, "{}").getJSONObject("e").getString("code"));
        }
        // An origin outside the allowed set is not delivered at all, so no reply is produced.
        assertEquals("(not delivered: origin not allowed)", StartLauncher.page("https://evil.example", "{}"));
    }

    @Test
    public void handoffStoresVerifierAndOpensSignIn() throws Throwable {
        MainActivity activity = start();
        assertTrue(call(SITE, "handoff", "{}").getBoolean("ok"));
        // Running main-looper work first lets the tab launch and the preference writes happen
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        String selector = activity.getSharedPreferences("handoff", 0).getString("s", null);
        assertTrue(activity.getSharedPreferences("handoff", 0).getString("v", null) != null);
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        // The sign-in tab is a VIEW intent to the handoff URL with s set to the stored selector
        // and a c parameter; it carries the Custom Tabs session extra.
        assertTrue(tab.getDataString().startsWith("https://portal.example/pass/api/?r=sso/handoff&s=" + selector + "&c="));
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void saveFileWritesDownloadAndUpdateUiChecks() throws Throwable {
        MainActivity activity = start();
        // The data is a base64 data: URL; the name's slash becomes an underscore and the saved
        // name is returned in r.
        JSONObject saved = call(SITE, "save_file", "{\"name\":\"a/b.txt\",\"mime\":\"text/plain\",\"data\":\"data:text/plain;base64,aGk=\"}");
        assertEquals("a_b.txt", saved.getString("r"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\u00aba_b.txt\u00bb"));
        // Data that is not a data: URL fails with e.code "error".
        assertEquals("error", call(SITE, "save_file", "{\"data\":\"plain\"}").getJSONObject("e").getString("code"));
        // update_ui answers ok and, after idling, at least one more toast has been shown.
        assertTrue(call(SITE, "update_ui", "{}").getBoolean("ok"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.shownToastCount() >= 2);
        StartLauncher.settle(activity);
    }
}
