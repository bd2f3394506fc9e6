/*
 * Tests AccountActivity, opened from the account tile with no extras, against a local backend,
 * with two users written straight into the local database. setUp gives the first user a picture
 * file, a country, accepted conditions and three analysis records, and signs that user in.
 * openAndLoad clears the shared preferences, opens the screen and waits until the Gold status, the
 * last answer of the status chain, has been stored and shown. Tests then check the profile
 * details, the service rows, the store and document buttons, the offline state, and the
 * delete-all-data request, both sent and failing. Helpers poll with a deadline while running the
 * main looper.
 */
package com.calrerio.smart_analysis_lite.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.activities.AccountActivity;
import com.calrerio.smart_analysis_lite.activities.DocDownloadsActivity;
import com.calrerio.smart_analysis_lite.activities.OrdersActivity;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis_lite.model.Session;
import com.calrerio.smart_analysis_lite.model.User;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.analysis.AesCrypto;
import app.analysis.SampleRecord;
import app.database.MainDbDataSource;
import stubs.server.BackendStandIn;
import stubs.server.BackendStore;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    /**
     * The same application context the activities use, so the database and preferences are shared
     * with them.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private MainDbDataSource db;
    private SharedPreferences prefs;
    private ActivityController<AccountActivity> controller;
    /**
     * Row IDs returned by insertUser; signIn(long) uses them to switch users.
     */
    private long adaId;
    private long bobId;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        AesCrypto.flagSet = true;
        db = new MainDbDataSource(context);
        // Opened with the same resource key the app uses, so the test reads and clears the
        // screen's own preferences.
        prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Ada: a profile picture, a country, newer accepted conditions and two finished colour analyses (one uploaded)
        File picture = new File(context.getCacheDir(), "ada.png");
        // A real 30×20 PNG is written, so the picture URI points at a file that can be loaded.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The first user: a picture, country IT and accepted conditions.
        adaId = db.insertUser(new User(0L, "Ada", "Rossi", "ada", "Lab", "ada@mail.example", "", "2024-05-01 10:00:00", "m1",
                Uri.fromFile(picture).toString(), "", "user", "{\"version\":3}", "IT", "", "uuid-ada", ""));
        // Bob: no picture, no country, conditions never accepted, no analyses
        bobId = db.insertUser(new User(0L, "Bob", "Verdi", "bob", "Lab", "bob@mail.example", "", "2024-06-01 10:00:00", "m2",
                "", "", "user", "{}", "", "", "uuid-bob", ""));
        AnalysisHistoryManager history = new AnalysisHistoryManager(context);
        // Only this record has a cloud ID, so it is the one "uploaded session".
        history.addAnalysisHistoryRecord(result(adaId, "2024-05-03 09:00:00", "c1", 1));
        history.addAnalysisHistoryRecord(result(adaId, "2024-05-02 09:00:00", "", 1));
        // The last argument is 0 here and 1 in the two records above; the screen shows "2
        // completed sessions".
        history.addAnalysisHistoryRecord(result(adaId, "2024-05-01 09:00:00", "", 0));
        // The first user is signed in by default; tests switch to the second user themselves.
        signIn(adaId);
    }

    @After
    public void tearDown() {
        // The screen is destroyed before the backend stops, so it makes no more requests.
        close();
        backend.stop();
        // Left set, the next test class would see the device as online.
        AesCrypto.flagSet = false;
    }

    /**
     * Builds a finished colour analysis with one sample step; only the owner, creation time, cloud
     * ID and over change between calls.
     */
    private static AnalysisHistoryRecordDescriptor result(long userId, String createdAt, String cloudId, int over) {
        ArrayList<SampleRecord> steps = new ArrayList<>();
        steps.add(new SampleRecord("sample", "0.41;0.52", "Barolo", "b1", "READ_SAMPLE_BLOCK", "L7", "1;1", 10f, "1", "S1",
                1L, 2L, "20", "21", "22", "23", 3L, 4L, "90", "89"));
        return new AnalysisHistoryRecordDescriptor(createdAt, userId, 2, steps, "Colour", "{}", 5L, "color:true", 520f,
                "color", 9L, "Cellar", 45.1, 7.6, "color", "B1", "R1", "X1", "2030-01-01", 2, "1;2", "mg/L", 0.5f, 9.5f, over,
                "/files", "state", "run", "{}", "QR", cloudId, "final", 60L, 600L, "exec", "fmt", "tank", "steel", "100", "inox",
                "2024-01-01", "still", "red", "wine", "nebbiolo", "90", "2021", "vy", "dep", "farm", "wh", 3,
                new ArrayList<Object>(), "", 0, "");
    }

    private void signIn(long userId) {
        // Deleting first leaves exactly one current session, for the given user.
        db.deleteSession();
        db.insertSession(new Session(userId, "2024-07-01 10:00:00", "token", 3600, "bearer", "read", "refresh"));
    }

    // The account tile of HomeFragment starts AccountActivity with no extras
    private AccountActivity open() {
        // No extras, as the account tile starts it.
        controller = Robolectric.buildActivity(AccountActivity.class, new Intent(context, AccountActivity.class)).setup();
        // Runs what setup posted before the caller reads the screen.
        idle();
        return controller.get();
    }

    private void close() {
        // A null check, so tearDown after a close() inside a test does nothing.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Waits for the background requests, running what they post to the main thread
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20 s deadline, checked before each 50 ms sleep.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" once the deadline is past.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            // Runs what the background requests posted, so the next check can see it.
            idle();
        }
    }

    private static void tap(View view) {
        // Down and up 10 ms apart at the same point form a single tap.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        // past the double-tap timeout, so that the next tap is a single tap again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(AccountActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean visible(AccountActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Bitmap picture(AccountActivity activity) {
        // Reads the bitmap behind the rounded image view, so tests can tell where it was created
        // from.
        return ((RoundedDrawable) ((RoundedImageView) activity.findViewById(R.id.profilePicture)).getDrawable()).getSourceBitmap();
    }

    // The whole status chain has run once Gold (its last request) is answered and stored
    private AccountActivity openAndLoad() throws InterruptedException {
        // Cleared so the Gold pref is missing until this load writes it, and the wait can't pass
        // on an older value.
        prefs.edit().clear().commit();
        AccountActivity activity = open();
        String gold = context.getString(R.string.is_gold_enabled_shared_pref);
        // the label is posted to the main thread just after the pref is written
        waitFor(() -> prefs.contains(gold) && visible(activity, R.id.goldStatusLabel) == prefs.getBoolean(gold, false));
        // One more idle for work posted after the label.
        idle();
        return activity;
    }

    // A service row of the services section: 0 cloud backup, 1 database backup, 2 smart ring
    private static View service(AccountActivity activity, int index) {
        // index + 1 skips the container's first child, so index 0 is the first service row.
        return ((LinearLayout) activity.findViewById(R.id.cloudExpirationLL)).getChildAt(index + 1);
    }

    @Test
    public void accountShowsTheSignedInUsersOwnDetailsAndCounts() throws Exception {
        // Signed in as the first user, with three records of which two count as completed and one
        // as uploaded.
        AccountActivity activity = openAndLoad();
        assertEquals("Ada Rossi", text(activity, R.id.welcomeTextView));
        assertEquals("User since: 02 May 2024", text(activity, R.id.userSinceTextView));
        assertEquals("2 completed sessions", text(activity, R.id.sessionsNumberTextView));
        assertEquals("2 analysed samples", text(activity, R.id.analyzedSamplesNumberTextView));
        assertEquals("1 uploaded session", text(activity, R.id.uploadsNumberTextView));
        // The three records are all colour analyses, but only the 2 completed ones are counted
        // here.
        assertEquals("• Colour analysis: 2", text(activity, R.id.eachKitSessionNumberContainer));
        // -1 means the bitmap wasn't made from a resource, so it came from the picture file.
        assertEquals(-1, shadowOf(picture(activity)).getCreatedFromResId());
        assertTrue(visible(activity, R.id.userCountryImageView));
        assertFalse(visible(activity, R.id.setCountryButton));
        // The country flag comes from a drawable resource, so its resource ID is not 0.
        assertNotEquals(0, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.userCountryImageView)).getDrawable())
                .getCreatedFromResId());

        // The details toggle hides and shows the statistics
        activity.findViewById(R.id.toggleDetailsTextView).performClick();
        assertFalse(visible(activity, R.id.sessionsNumberTextView));
        assertEquals("Show details", text(activity, R.id.toggleDetailsTextView));
        close();

        signIn(bobId);
        // The second user's screen is loaded in a new activity, with the prefs cleared again.
        activity = openAndLoad();
        assertEquals("Bob Verdi", text(activity, R.id.welcomeTextView));
        // A dash is shown instead of a date for this user.
        assertEquals("User since: -", text(activity, R.id.userSinceTextView));
        assertEquals("0 completed sessions", text(activity, R.id.sessionsNumberTextView));
        assertEquals("0 uploaded sessions", text(activity, R.id.uploadsNumberTextView));
        // With no picture URI the default account icon is shown.
        assertEquals(R.drawable.ic_account_circle, shadowOf(picture(activity)).getCreatedFromResId());
        // With no country stored the screen offers the set-country button instead of a flag.
        assertTrue(visible(activity, R.id.setCountryButton));
        assertFalse(visible(activity, R.id.userCountryImageView));
    }

    @Test
    public void serviceStatusesComeFromTheChainUnpaidUnlessPaid() throws Exception {
        AccountActivity activity = openAndLoad();
        // Each status request was made exactly once in one load.
        assertEquals(1, backend.received("/gb").size());
        assertEquals(1, backend.received("/gsr").size());
        assertEquals(1, backend.received("/lb").size());
        // The latest dialog has been dismissed by the end of the load.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Licences refused: none of the user's, the catalogue's licences are missing
        assertFalse(visible(activity, R.id.licensesTL));
        TableLayout missing = activity.findViewById(R.id.missingLicensesTL);
        // More than 2 children in the missing-licence table, so catalogue licences are listed as
        // missing.
        assertTrue(missing.getVisibility() == View.VISIBLE && missing.getChildCount() > 2);
        assertTrue(prefs.getString(context.getString(R.string.missing_user_licenses_shared_pref), "").contains("\"licenses\":\""));
        // The available-licences pref ends with an empty licenses string.
        assertTrue(prefs.getString(context.getString(R.string.available_user_licenses_shared_pref), "").endsWith("\"licenses\":\"\"}"));
        // Unpaid services
        assertEquals("Cloud backup (not active)", ((TextView) service(activity, 0).findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Database backup (not active)", ((TextView) service(activity, 1).findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Smart ring (not active)", ((TextView) service(activity, 2).findViewById(R.id.titleTextView)).getText().toString());
        // The smart ring switch is off while the service is not active.
        assertFalse(((SwitchCompat) service(activity, 2).findViewById(R.id.serviceSwitch)).isChecked());
        assertFalse(visible(activity, R.id.goldStatusLabel));
        // The default true is only returned if the key is missing, so false shows the load wrote
        // false.
        assertFalse(prefs.getBoolean(context.getString(R.string.backup_enabled_shared_pref), true));
        // The delete-all-data button is shown once online; the offline test checks it is hidden.
        assertTrue(visible(activity, R.id.requestDeleteAllData));
        close();

        // Bob's purchases are paid by the test; he has not accepted the new conditions
        backend.setPaid("bob", BackendStore.GOLD);
        backend.setPaid("bob", BackendStore.SMART_RING);
        backend.setPaid("bob", BackendStore.BACKUP);
        signIn(bobId);
        // The second user's load: paid services, with the new conditions not accepted.
        activity = openAndLoad();
        assertTrue(visible(activity, R.id.goldStatusLabel));
        assertEquals("Cloud backup", ((TextView) service(activity, 0).findViewById(R.id.titleTextView)).getText().toString());
        assertTrue(((SwitchCompat) service(activity, 0).findViewById(R.id.serviceSwitch)).isChecked());
        // Backup is paid, but its row says the conditions are not accepted yet, because this
        // user's conditions JSON is empty.
        assertEquals("Database backup: the new conditions have not been accepted yet",
                ((TextView) service(activity, 1).findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Smart ring", ((TextView) service(activity, 2).findViewById(R.id.titleTextView)).getText().toString());
        // The subtitle's date pattern is two digits, two digits, four digits.
        assertTrue(((TextView) service(activity, 2).findViewById(R.id.subTitleTextView)).getText().toString()
                .matches("Valid until \\d\\d-\\d\\d-\\d{4}"));
        assertTrue(prefs.getBoolean(context.getString(R.string.smart_ring_enabled_shared_pref), false));

        // An active service cannot be cancelled
        tap(service(activity, 2).findViewById(R.id.serviceSwitch));
        assertEquals("An active service cannot be cancelled",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void offlineShowsTheOfflineStateAndReloadsWhenOnline() throws Exception {
        // Cleared before opening, so the screen starts offline.
        AesCrypto.flagSet = false;
        // Stored before opening; the label below shows from this stored value and not from a
        // request.
        prefs.edit().putBoolean(context.getString(R.string.is_gold_enabled_shared_pref), true).commit();
        AccountActivity activity = open();
        // The offline warning, the unretrieved-licences note and the stored Gold label are shown,
        // and delete-all-data is hidden.
        assertTrue(visible(activity, R.id.offlineTVContainer));
        assertTrue(visible(activity, R.id.licensesNotRetrieved));
        assertFalse(visible(activity, R.id.requestDeleteAllData));
        assertTrue(visible(activity, R.id.goldStatusLabel));
        assertEquals("The device is not online", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No status request is made while offline.
        assertTrue(backend.received("/gb").isEmpty());

        // The connectivity monitor reloads the statuses once the device is online
        AesCrypto.flagSet = true;
        // Done once Gold has been asked again and the label hides, since the first user's Gold is
        // unpaid.
        waitFor(() -> !backend.received("/gvs").isEmpty() && !visible(activity, R.id.goldStatusLabel));
        assertFalse(visible(activity, R.id.offlineTVContainer));
        assertTrue(visible(activity, R.id.missingLicensesTL));
    }

    @Test
    public void storeAndDocumentButtonsOpenTheirScreens() throws Exception {
        AccountActivity activity = openAndLoad();
        // The tap starts the documents screen; getNextStartedActivity reads the intent the
        // activity started.
        tap(activity.findViewById(R.id.downloadsSectionButton));
        assertEquals(DocDownloadsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A service that is off offers the store
        tap(service(activity, 0).findViewById(R.id.serviceSwitch));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming opens the store screen.
        assertEquals(OrdersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private Dialog askToDeleteAllData(AccountActivity activity) {
        // performClick is enough here; the confirmation dialog is the latest dialog afterwards.
        activity.findViewById(R.id.requestDeleteAllData).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void deleteAllDataAsksAndSendsTheRequest() throws Exception {
        AccountActivity activity = openAndLoad();

        Dialog confirm = askToDeleteAllData(activity);
        // Cancel closes the dialog, sends nothing and leaves the local results.
        tap(confirm.findViewById(R.id.cancelButton));
        assertFalse(confirm.isShowing());
        // Index 1 of the step counts is 2 before any request, and the checks below expect it
        // unchanged.
        assertEquals(2, db.getStepCounts()[1]);
        assertTrue(backend.received("/dd").isEmpty());

        confirm = askToDeleteAllData(activity);
        tap(confirm.findViewById(R.id.okButton));
        // The answer shows an AlertDialog, which ends the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Your request to delete all your data has been sent.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The request body carries the signed-in user's username.
        assertTrue(backend.received("/dd").get(0).contains("\"username\":\"ada\""));
        // Sending the request does not remove local data; the count is still 2.
        assertEquals(2, db.getStepCounts()[1]);
    }

    @Test
    public void deleteAllDataThatCannotBeSentKeepsTheLocalResults() throws Exception {
        AccountActivity activity = openAndLoad();
        // The backend is stopped after the load, so the delete request cannot reach it.
        backend.stop();

        tap(askToDeleteAllData(activity).findViewById(R.id.okButton));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // A request that cannot be sent shows the try-again message.
        assertEquals("The request to delete all your data could not be sent. Please try again later.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The local results stay when the request fails.
        assertEquals(2, db.getStepCounts()[1]);
    }
}
