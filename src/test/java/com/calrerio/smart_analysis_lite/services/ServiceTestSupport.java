/*
 * Gives the service tests a signed-in database state, a ready-made analysis record, a list that
 * fills with local broadcasts, and bounded polling. The polling keeps the paused Robolectric main
 * looper running, so posted work and broadcast delivery happen while a test waits. startAndWait
 * builds on that polling and treats a service that has stopped itself as finished.
 */
package com.calrerio.smart_analysis_lite.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis_lite.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis_lite.model.Session;
import com.calrerio.smart_analysis_lite.model.User;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.analysis.SampleRecord;
import app.database.MainDbDataSource;

/** Sign-in rows, results, broadcast capture and bounded waits shared by the service tests. */
final class ServiceTestSupport {

    private ServiceTestSupport() {
    }

    /** A signed-in user as the sign-in screen leaves it: a users row and a session row. */
    static long signIn(Context context, String username, String email, String uuid) {
        MainDbDataSource db = new MainDbDataSource(context);
        // The session row and the return value use the id that insertUser hands back, not the 0
        // passed inside the User.
        long userId = db.insertUser(new User(0L, "First", "Last", username, "Lab", email, "pw", "2024-05-01 10:00:00",
                "", "", "", "user", "{}", "IT", "", uuid, ""));
        db.insertSession(new Session(userId, "2024-05-01 10:00:00", "tok", 3600, "bearer", "read", "refresh"));
        return userId;
    }

    /** A completed analysis result of a user. */
    static AnalysisHistoryRecordDescriptor result(long userId, String createdAt, String name) {
        ArrayList<SampleRecord> steps = new ArrayList<>();
        steps.add(new SampleRecord("sample", "0.41;0.52", "Barolo", "b1", "READ_SAMPLE_BLOCK", "L7", "1;1", 10f, "1", "S1",
                1L, 2L, "20", "21", "22", "23", 3L, 4L, "90", "89"));
        // The name is used both as the experiment name and, prefixed with "run ", as the
        // user-given analysis name; the sync test checks both after a round trip, so "SO2" comes
        // back as "SO2" and "run SO2".
        return new AnalysisHistoryRecordDescriptor(createdAt, userId, 2, steps, name, "{\"graph\":1}", 5L, "numerical:true", 520f,
                "so2", 9L, "Cellar", 45.1, 7.6, "KIT-A", "B1", "R1", "X1", "2030-01-01", 2, "1;2", "mg/L", 0.5f, 9.5f, 1,
                "/files", "state", "run " + name, "{}", "QR", "", "final", 60L, 600L, "exec", "fmt", "tank", "steel", "100", "inox",
                "2024-01-01", "still", "red", "wine", "nebbiolo", "90", "2021", "vy", "dep", "farm", "wh", 3,
                new ArrayList<Object>(), "", 0, "RING");
    }

    /** Collects the local broadcasts of the given actions. */
    static List<Intent> capture(Context context, String... actions) {
        // LocalBroadcastManager delivers through the main looper, so entries appear only once that
        // looper runs, for example inside waitFor or after idle().
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Idles the main looper until the condition holds (at most the given seconds). */
    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The multiplication is done in long, so large second counts cannot overflow an int.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked first, so one that already holds costs no sleep.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Runs the tasks posted to the main looper, broadcast delivery among them, then sleeps
            // 50 ms to give the service's worker thread time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle lets the final posted tasks make the condition true before the assert; a
        // timeout fails with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Starts an IntentService as Android does and waits until its worker has handled the intent. */
    static <T extends Service> ServiceController<T> startAndWait(Class<T> service, int seconds) throws InterruptedException {
        ServiceController<T> controller = Robolectric.buildService(service).create().startCommand(0, 1);
        // An IntentService calls stopSelf after it has handled its last intent, so this marks the
        // worker as finished.
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf(), seconds);
        return controller;
    }
}
