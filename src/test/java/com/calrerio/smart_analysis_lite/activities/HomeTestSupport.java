package com.calrerio.smart_analysis_lite.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.model.Session;
import com.calrerio.smart_analysis_lite.model.User;

import java.util.concurrent.Callable;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.database.MainDbDataSource;

/** What the home area's tests share: a clean start, a signed-in user, a tap, a bounded wait. */
final class HomeTestSupport {

    /** Conditions the user accepted for the app's current version. */
    static final String CURRENT_CONDITIONS = "{\"date\": 1700000000000,\"username\": \"%s\",\"kind\": \"WINE\",\"version\": "
            + AppConstants.conditionsVersion + ",\"notes\": []}";

    private HomeTestSupport() {
    }

    /** The process-wide state a previous test may have left (Robolectric keeps statics within a run). */
    static void resetAppState() {
        // Each of these statics is process-wide, so without this reset a value set by one test
        // would carry into the next.
        AesCrypto.flagSet = false;
        AppConstants.demoMode = false;
        AppConstants.lastPleaseConnectDialogTime = -1;
        AppConstants.pendingNotificationMessage = "";
        AppConstants.conditionsAccepted = false;
    }

    /** Stores a user and a session for it, as the sign-in does; returns the user's row id. */
    static long signIn(Context context, String username, String firstName, String lastName, String country, String acceptedConditions) {
        MainDbDataSource db = new MainDbDataSource(context);
        // The id 0 is not used as the key; callers get the row id that insertUser returns. The
        // mail address is built from the username.
        long userId = db.insertUser(new User(0L, firstName, lastName, username, "Lab", username + "@mail.example", "pw",
                "2024-05-01 10:00:00", "", "", "", "user", acceptedConditions, country, "", "", ""));
        // The session belongs to the user row just inserted.
        db.insertSession(new Session(userId, "2024-05-01 10:00:00", "token", 3600, "bearer", "read", "refresh"));
        return userId;
    }

    /** A user who accepted the current conditions and picked a country. */
    static long signIn(Context context, String username, String firstName, String lastName) {
        // A country and the current conditions stop both the country picker and the terms dialog
        // from showing.
        return signIn(context, username, firstName, lastName, "IT", String.format(CURRENT_CONDITIONS, username));
    }

    /** Records the app as online a moment ago, so no please-connect dialog comes up. */
    static void connectedRecently(Context context) {
        connectedAt(context, System.currentTimeMillis());
    }

    static void connectedAt(Context context, long time) {
        // The time is stored as a string of epoch milliseconds.
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.last_connected_date_time), "" + time).commit();
    }

    /** A finger tap: down and up on the view, then the main looper runs what it queued. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 1, 1, 0);
        // Down and up hit the same point 40 ms apart, so the view takes them as a click rather
        // than a long press or a scroll.
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        // A view posts its click on ACTION_UP instead of running it, so the listener hasn't run
        // until the looper idles.
        idle();
    }

    /** The activities (class names) the given one started since the last call. */
    static java.util.List<String> startedActivities(android.app.Activity activity) {
        java.util.List<String> started = new java.util.ArrayList<>();
        android.content.Intent next;
        // Consumes the queue. A start without a component, such as a chooser, is listed by its
        // action.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            started.add(next.getComponent() != null ? next.getComponent().getClassName() : next.getAction());
        }
        return started;
    }

    /** The intent with which the activity started the given screen (those it started meanwhile are passed over). */
    static android.content.Intent started(android.app.Activity activity, Class<?> screen) {
        android.content.Intent next;
        // Starts that are passed over are consumed and are gone for later calls.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (at most 15 s) until the condition holds while background threads work, running the main looper meanwhile. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline of 15000 ms from now; after that the wait fails.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            // Between checks the main looper runs, so results that background threads post to it
            // get delivered.
            Thread.sleep(50);
            idle();
        }
        // Runs anything that was posted after the condition first held.
        idle();
    }
}
