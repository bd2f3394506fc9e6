/*
 * Exercises InternetConnectionMonitorService under Robolectric against a local test backend, with
 * connectivity driven by hand through the network callbacks registered on the shadow
 * ConnectivityManager. Each test starts from a signed-in user, an offline device and two
 * preferences kept while offline. It then fires onAvailable, and in one test onLost, and checks
 * the status broadcasts, AesCrypto.flagSet, the preferences and what the backend recorded. The
 * second test points the connectivity probe at a freed port, so an available network must still be
 * reported as offline.
 */
package com.calrerio.smart_analysis_lite.services;

import static com.calrerio.smart_analysis_lite.services.ServiceTestSupport.capture;
import static com.calrerio.smart_analysis_lite.services.ServiceTestSupport.signIn;
import static com.calrerio.smart_analysis_lite.services.ServiceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.calrerio.smart_analysis_lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import stubs.server.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class InternetConnectionMonitorServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The app's preference file; setUp seeds it, and the tests read their results from it.
     */
    private final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    private final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    private BackendStandIn backend;
    private ServiceController<InternetConnectionMonitorService> monitor;
    /**
     * Every INTERNET_CONNECTION_STATUS_UPDATE local broadcast in arrival order: index 0 is the
     * status sent at start-up, and the last entry is the current one.
     */
    private List<Intent> status;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        signIn(context, "ada", "ada@mail.example", "uuid-ada");
        // Registered before the service is built, so the first status broadcast is not missed.
        status = capture(context, "INTERNET_CONNECTION_STATUS_UPDATE");
        // the device starts offline
        shadowOf(cm).setActiveNetworkInfo(null);
        monitor = Robolectric.buildService(InternetConnectionMonitorService.class).create().startCommand(0, 1);
        // goOnline has nothing to call until the service has registered a callback, so both that
        // and the first status must exist before the asserts; gives up after 10 s.
        waitFor(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty() && !status.isEmpty(), 10);
        assertFalse(AesCrypto.flagSet);
        // With a default of true, a status that lacks the online extra fails this check.
        assertFalse(status.get(0).getBooleanExtra("online", true));

        // kept while offline, as the home screen and the conditions dialog store them
        prefs.edit()
                .putString(context.getString(R.string.country_updated_while_offline_shared_pref), "{\"username\":\"ada\",\"userCountry\":\"FR\"}")
                .putString(context.getString(R.string.accepted_conditions_updated_while_offline_shared_pref),
                        "{\"acceptedConditions\":\"{\\\"date\\\":1,\\\"username\\\":\\\"ada\\\",\\\"kind\\\":\\\"WINE\\\",\\\"version\\\":3,\\\"notes\\\":[]}\"}")
                .commit();
    }

    @After
    public void tearDown() {
        monitor.destroy();
        backend.stop();
    }

    /**
     * Iterates over a copy so that callbacks which register or unregister callbacks while running
     * cannot break the loop.
     */
    private void goOnline() {
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /**
     * An absent key reads as "", so isEmpty() covers both a removed value and a blanked one.
     */
    private String pref(int key) {
        return prefs.getString(context.getString(key), "");
    }

    @Test
    public void goingOnlineRefreshesTheAccountAndSendsWhatWasKeptOffline() throws Exception {
        goOnline();
        // Polls for up to 30 s until both offline-kept values are cleared and the backup flag has
        // been written, which marks the end of the online work.
        waitFor(() -> pref(R.string.country_updated_while_offline_shared_pref).isEmpty()
                && pref(R.string.accepted_conditions_updated_while_offline_shared_pref).isEmpty()
                && prefs.contains(context.getString(R.string.backup_enabled_shared_pref)), 30);

        assertTrue(AesCrypto.flagSet);
        assertTrue(status.get(status.size() - 1).getBooleanExtra("online", false));
        assertNotEquals("", pref(R.string.last_connected_date_time));
        // The country and the single accepted-conditions entry kept offline must have reached the
        // backend.
        assertEquals("FR", backend.country("ada"));
        assertEquals(1, backend.acceptedConditions("ada").size());
        // licences refused, purchases unpaid
        assertTrue(pref(R.string.available_user_licenses_shared_pref).contains("\"licenses\":\"\""));
        // The default of true means the assert passes only if false was actually stored, not when
        // the key is missing.
        assertFalse(prefs.getBoolean(context.getString(R.string.smart_ring_enabled_shared_pref), true));
        assertFalse(prefs.getBoolean(context.getString(R.string.backup_enabled_shared_pref), true));
        // the backup sync is started for the user
        Intent started;
        boolean syncStarted = false;
        // Drains every service started on the application; the sync service only has to be among
        // them.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            syncStarted |= SyncDbBackupWithMicroserviceService2.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(syncStarted);

        // Simulates losing the network on every registered callback, copying the list for the same
        // reason as goOnline.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        waitFor(() -> !status.get(status.size() - 1).getBooleanExtra("online", true), 5);
        assertFalse(AesCrypto.flagSet);
    }

    @Test
    public void aNetworkWhoseProbeFailsCountsAsOfflineAndKeepsTheUpdates() throws Exception {
        // Port 0 binds a free port, and closing the socket when the try ends leaves the probe
        // aimed at a port where nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            AppConstants.connectivityProbeHost = "127.0.0.1";
            AppConstants.connectivityProbePort = closed.getLocalPort();
        }
        goOnline();
        // Index 0 is the start-up status, so a second entry means the new network has been judged.
        waitFor(() -> status.size() == 2, 15);

        assertFalse(AesCrypto.flagSet);
        assertFalse(status.get(1).getBooleanExtra("online", true));
        // The date is never written, so pref() falls back to "".
        assertEquals("", pref(R.string.last_connected_date_time));
        assertNotEquals("", pref(R.string.country_updated_while_offline_shared_pref));
        // Not a single request reached the backend.
        assertTrue(backend.requests().isEmpty());
    }
}
