/*
 * Robolectric tests that drive HomeActivity the way a user would and check what it leaves behind:
 * toasts, started screens, dialogs, shared preferences, the local database and requests seen by a
 * BackendStandIn. Each test first clears leftover static state through HomeTestSupport, then seeds
 * a user, a session and a last-connected time, launches the activity and taps views or clicks
 * dialog buttons. Tests that need the network call online(), which starts the backend and sets
 * AesCrypto.flagSet; tearDown undoes both. After each interaction the main looper is idled so that
 * queued UI work has run before anything is asserted.
 */
package com.calrerio.smart_analysis_lite.activities;

import static com.calrerio.smart_analysis_lite.activities.HomeTestSupport.connectedAt;
import static com.calrerio.smart_analysis_lite.activities.HomeTestSupport.connectedRecently;
import static com.calrerio.smart_analysis_lite.activities.HomeTestSupport.idle;
import static com.calrerio.smart_analysis_lite.activities.HomeTestSupport.signIn;
import static com.calrerio.smart_analysis_lite.activities.HomeTestSupport.startedActivities;
import static com.calrerio.smart_analysis_lite.activities.HomeTestSupport.tap;
import static com.calrerio.smart_analysis_lite.activities.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis_lite.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hbb20.CountryCodePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.database.MainDbDataSource;
import stubs.server.BackendStandIn;

/** The home screen's jobs, driven from HomeActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * The Robolectric application context; the database helpers and the preferences file both
     * resolve against it, so the test and the activity see the same storage.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Stays null unless online() ran, which is why tearDown checks it before stopping.
     */
    private BackendStandIn backend;

    @Before
    public void setUp() {
        // Robolectric keeps static fields within a run, so flags such as conditionsAccepted or
        // lastPleaseConnectDialogTime from an earlier test would otherwise change which dialogs
        // this test gets.
        HomeTestSupport.resetAppState();
    }

    @After
    public void tearDown() {
        // Cleared even when no backend was started, so a test that went online cannot leave the
        // flag set for the next one.
        AesCrypto.flagSet = false;
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * Tests call this before launch() when the activity's start-up requests must reach the
     * backend; the flag stays set until tearDown.
     */
    private void online() throws Exception {
        backend = BackendStandIn.start();
        AesCrypto.flagSet = true;
    }

    private static HomeActivity launch() {
        // setup() takes the activity through create, start and resume, and idle() then runs what
        // those steps posted, so dialogs and drawer state are in place on return.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return activity;
    }

    private SharedPreferences preferences() {
        // The same file and key that HomeTestSupport.connectedAt writes to, so the tests read
        // exactly what the app stored.
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The cast holds only when the newest dialog is an AlertDialog; the custom dialogs
     * (please-connect, country picker, terms) are read through ShadowDialog directly.
     */
    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void drawerEntriesOpenSettingsAndInfo() {
        signIn(context, "anna", "Anna", "Rossi");
        connectedRecently(context);
        HomeActivity activity = launch();
        // Drains anything launch() may have started so that the later assertion sees only the two
        // taps.
        startedActivities(activity);

        tap(activity.findViewById(R.id.menuSettingsLayout));
        tap(activity.findViewById(R.id.menuInfoLayout));

        // The shadow hands back the most recent start first, so Info, tapped second, comes before
        // Settings.
        assertEquals(Arrays.asList(InfoActivity.class.getName(), SettingsActivity.class.getName()), startedActivities(activity));
    }

    @Test
    public void logoutAsksThenClearsTheSession() {
        signIn(context, "anna", "Anna", "Rossi");
        connectedRecently(context);
        // a paid user, offline: the stored Gold status shows the label
        preferences().edit().putBoolean(context.getString(R.string.is_gold_enabled_shared_pref), true).commit();
        HomeActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.goldStatusLabel).getVisibility());
        MainDbDataSource db = new MainDbDataSource(context);

        tap(activity.findViewById(R.id.menuLogoutLayout));
        // Cancelling the confirmation must leave the session in place, which the next assertion
        // checks.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(db.isSessionEmpty());

        tap(activity.findViewById(R.id.menuLogoutLayout));
        // A second tap opens a fresh alert, and latestAlert() now returns that one.
        assertEquals(activity.getString(R.string.confirm_logout), ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Confirming logout empties the session, shows the success toast, switches the drawer to
        // sign-up/sign-in, resets the welcome text and hides the Gold label.
        assertTrue(db.isSessionEmpty());
        assertEquals(activity.getString(R.string.correct_logout), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuSignUpSignInLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.menuLogoutLayout).getVisibility());
        assertEquals(activity.getString(R.string.not_logged_in), text(activity.getWindow().getDecorView(), R.id.welcomeTextView));
        assertEquals(View.GONE, activity.findViewById(R.id.goldStatusLabel).getVisibility());
        // Drained again so that only the sign-up tap is counted.
        startedActivities(activity);
        tap(activity.findViewById(R.id.menuSignUpSignInLayout));
        assertEquals(Arrays.asList(SignUpSignInActivity.class.getName()), startedActivities(activity));
    }

    @Test
    public void signInAfterALogoutShowsTheNewUser() {
        signIn(context, "anna", "Anna", "Rossi");
        connectedRecently(context);
        HomeActivity activity = launch();
        tap(activity.findViewById(R.id.menuLogoutLayout));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // what the sign-in screen does when it succeeds
        signIn(context, "bruno", "Bruno", "Bianchi");
        // The action string has to match the one the activity listens for; local broadcasts arrive
        // on the main looper, hence the idle.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new android.content.Intent("LOGIN_SUCCESSFUL_INTENT_FILTER"));
        idle();

        View home = activity.getWindow().getDecorView();
        // The drawer name is shown as "First Last\n(username)".
        assertEquals("Bruno Bianchi\n(bruno)", text(home, R.id.userNameTextView));
        assertEquals("Bruno Bianchi", text(home, R.id.welcomeTextView));
        assertEquals(View.VISIBLE, home.findViewById(R.id.menuLogoutLayout).getVisibility());
    }

    @Test
    public void tilesOpenTheirScreensOnlyWhenTheRulesAllow() {
        // No user is signed in here, so the store tile must be refused with login_required.
        connectedRecently(context);
        HomeActivity activity = launch();
        startedActivities(activity);

        tap(activity.findViewById(R.id.storeContainer));
        assertEquals(activity.getString(R.string.login_required), ShadowToast.getTextOfLatestToast());
        assertTrue(startedActivities(activity).isEmpty());

        // Signing in after launch is enough for the tiles' checks, but with no finished analysis
        // the archive tile shows history_empty instead of opening.
        long userId = signIn(context, "anna", "Anna", "Rossi");
        tap(activity.findViewById(R.id.archiveContainer));
        assertEquals(activity.getString(R.string.history_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(startedActivities(activity).isEmpty());

        android.content.ContentValues result = new android.content.ContentValues();
        result.put("user_id", userId);
        result.put("analysis_is_over", 1);
        // One experiments_results row for this user with analysis_is_over set to 1 is what lets
        // the archive tile open.
        app.database.DatabaseHelper.getInstance(context).getWritableDatabase().insert("experiments_results", null, result);
        for (int tile : new int[]{R.id.archiveContainer, R.id.storeContainer, R.id.accountContainer,
                R.id.communicationsContainer, R.id.suggestToAFriendContainer}) {
            tap(activity.findViewById(tile));
        }

        List<String> started = startedActivities(activity);
        // Sorting makes the check independent of the newest-first order in which the started
        // screens come back.
        java.util.Collections.sort(started);
        assertEquals(Arrays.asList(AccountActivity.class.getName(), CommunicationsActivity.class.getName(),
                HistoryActivity.class.getName(), OrdersActivity.class.getName(), SuggestToAFriendActivity.class.getName()), started);
    }

    @Test
    public void backAsksBeforeClosing() {
        connectedRecently(context);
        HomeActivity activity = launch();

        // Back shows a confirmation instead of closing at once.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.confirm_close_app), ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineTooLongAsksToConnectAtMostOnceADay() {
        signIn(context, "anna", "Anna", "Rossi");
        // Two days offline brings no please-connect dialog; ten days does, with the day count
        // formatted into period_offline.
        connectedAt(context, System.currentTimeMillis() - 2L * 24 * 3600 * 1000);
        launch();
        assertNull(ShadowDialog.getLatestDialog());

        connectedAt(context, System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.period_offline, 10L), text(dialog.getWindow().getDecorView(), R.id.titleTextView));
        // The time the dialog was shown is stored, and that is what keeps a later launch from
        // showing it again the same day.
        assertTrue(preferences().contains(context.getString(R.string.last_displayed_please_connect_request_dialog)));
        tap(dialog.findViewById(R.id.okButton));
        assertFalse(dialog.isShowing());

        launch();
        // A third launch within the same day opens no new dialog, so the latest one is still the
        // dismissed dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void welcomeStoresTheRefusedLicencesAndShowsGoldOnlyWhenPaid() throws Exception {
        // The backend marks only anna as Gold; bruno exercises the unpaid path.
        online();
        backend.setPaid("anna", BackendStandIn.GOLD);
        String missing = context.getString(R.string.missing_user_licenses_shared_pref);
        String gold = context.getString(R.string.is_gold_enabled_shared_pref);
        String smartRing = context.getString(R.string.smart_ring_enabled_shared_pref);
        MainDbDataSource db = new MainDbDataSource(context);

        for (String username : new String[]{"anna", "bruno"}) {
            // Session and preferences are wiped per user, so values written during the previous
            // iteration cannot satisfy the waitFor below.
            db.deleteSession();
            preferences().edit().clear().commit();
            signIn(context, username, username.toUpperCase(), "Rossi");
            HomeActivity activity = launch();
            // The welcome requests run on background threads; the wait ends only once the Gold
            // flag, the smart-ring flag and a non-empty missing-licences record have all been
            // written.
            waitFor(() -> preferences().contains(gold) && preferences().contains(smartRing) && !preferences().getString(missing, "").isEmpty());

            View home = activity.getWindow().getDecorView();
            assertEquals(activity.getString(R.string.welcome_user), text(home, R.id.welcomeTitleTextView));
            assertEquals(username.toUpperCase() + " Rossi", text(home, R.id.welcomeTextView));
            JsonObject missingLicences = JsonParser.parseString(preferences().getString(missing, "")).getAsJsonObject();
            // Stored as a JSON object whose "licenses" string lists the refused ones, for example
            // one containing TOTAL_SO2, while the available list is the empty string.
            assertTrue(missingLicences.get("licenses").getAsString().contains("TOTAL_SO2"));
            assertEquals("", JsonParser.parseString(preferences().getString(context.getString(R.string.available_user_licenses_shared_pref), ""))
                    .getAsJsonObject().get("licenses").getAsString());
            // The default is true, so this passes only when false was actually stored.
            assertFalse(preferences().getBoolean(smartRing, true));
            // the server had no copy of the accepted conditions (/gc), so the app sent its own (/utc)
            waitFor(() -> !backend.acceptedConditions(username).isEmpty());
            boolean paid = "anna".equals(username);
            // The default is the opposite of the expected value, so a missing key would fail the
            // check.
            assertEquals(paid, preferences().getBoolean(gold, !paid));
            waitFor(() -> home.findViewById(R.id.goldStatusLabel).getVisibility() == (paid ? View.VISIBLE : View.GONE));
        }

        // the next start reads the stored copy back from /gc, so nothing is sent again
        int checks = backend.received("/gc").size();
        int sent = backend.received("/utc").size();
        launch();
        waitFor(() -> backend.received("/gc").size() > checks);
        // Seeing a new /gc request only shows that the check happened; the pause gives a /utc
        // request, if any were sent, time to arrive before the count is compared.
        Thread.sleep(1000);
        idle();
        assertEquals(sent, backend.received("/utc").size());
    }

    @Test
    public void countryPickedOnFirstRunIsStoredAndSentOrKeptWhileOffline() throws Exception {
        connectedRecently(context);
        MainDbDataSource db = new MainDbDataSource(context);
        String kept = context.getString(R.string.country_updated_while_offline_shared_pref);

        for (String username : new String[]{"anna", "bruno"}) {
            // anna runs offline and bruno online; once online() has run, it stays in effect for
            // the rest of the test.
            boolean isOnline = "bruno".equals(username);
            if (isOnline) {
                online();
            }
            db.deleteSession();
            // An empty country opens the country picker, while the current conditions keep the
            // terms dialog from appearing.
            signIn(context, username, "Anna", "Rossi", "", String.format(HomeTestSupport.CURRENT_CONDITIONS, username));
            launch();
            Dialog picker = ShadowDialog.getLatestDialog();
            // The picker's default selection is taken, then confirmed with OK and the positive
            // button of the follow-up alert.
            String code = ((CountryCodePicker) picker.findViewById(R.id.ccp)).getSelectedCountryNameCode();

            tap(picker.findViewById(R.id.okButton));
            latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();

            assertFalse(picker.isShowing());
            assertEquals(code, db.getUser().getCountry());
            if (isOnline) {
                waitFor(() -> code.equals(backend.country(username)));
            } else {
                // Offline, the update waits in preferences as JSON with username and userCountry,
                // to be sent later.
                JsonObject request = JsonParser.parseString(preferences().getString(kept, "")).getAsJsonObject();
                assertEquals(username, request.get("username").getAsString());
                assertEquals(code, request.get("userCountry").getAsString());
            }
        }
    }

    @Test
    public void termsAreShownUntilAcceptedThenStoredAndSent() throws Exception {
        connectedRecently(context);
        MainDbDataSource db = new MainDbDataSource(context);
        String kept = context.getString(R.string.accepted_conditions_updated_while_offline_shared_pref);

        for (String username : new String[]{"anna", "bruno"}) {
            boolean isOnline = "bruno".equals(username);
            if (isOnline) {
                online();
            }
            db.deleteSession();
            // Neither "{}" nor version 0 matches the current conditions version, so the terms
            // dialog opens for both users.
            signIn(context, username, "Anna", "Rossi", "IT", isOnline ? "{\"version\": 0}" : "{}");
            HomeActivity activity = launch();
            Dialog terms = ShadowDialog.getLatestDialog();
            android.webkit.WebView page = terms.findViewById(R.id.termsAndConditionsWV1);
            assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("terms_and_conditions/General_Conditions_Smart_Analysis_EN.html"));
            terms.findViewById(R.id.button2).performClick();
            // button2 switches the web view from the general conditions to Annex A.
            assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("terms_and_conditions/Annex_A_EN.html"));

            terms.findViewById(R.id.acceptButton).performClick();
            // Accepting without ticking the checkbox only shows a toast, and the dialog stays
            // open.
            assertEquals(activity.getString(R.string.accepted_conditions_checkbox_not_checked), ShadowToast.getTextOfLatestToast());
            assertTrue(terms.isShowing());

            terms.findViewById(R.id.acceptedConditionsCheckbox).performClick();
            terms.findViewById(R.id.acceptButton).performClick();
            idle();

            assertFalse(terms.isShowing());
            // The stored acceptance carries the current conditions version and the username.
            JsonObject accepted = JsonParser.parseString(db.getUser().getAcceptedConditions()).getAsJsonObject();
            assertEquals(AppConstants.conditionsVersion, accepted.get("version").getAsInt());
            assertEquals(username, accepted.get("username").getAsString());
            // Both users are named "Anna", so the username is taken from inside the parentheses;
            // (?s) lets .* cross the newline, turning "Anna Rossi\n(bruno)" into "bruno".
            assertEquals(username, text(activity.getWindow().getDecorView(), R.id.userNameTextView).replaceAll("(?s).*\\((.*)\\)", "$1"));
            if (isOnline) {
                // The pending entry counts as sent only when it reads exactly "", which is why the
                // default is null rather than "".
                waitFor(() -> !backend.acceptedConditions(username).isEmpty() && "".equals(preferences().getString(kept, null)));
                assertEquals(AppConstants.conditionsVersion, backend.acceptedConditions(username).get(0).get("version").getAsInt());
            } else {
                // Offline, the pending request holds the acceptance as a JSON string under
                // acceptedConditions, and it must decode to the same object as the database copy.
                String pending = JsonParser.parseString(preferences().getString(kept, "")).getAsJsonObject().get("acceptedConditions").getAsString();
                assertEquals(accepted, JsonParser.parseString(pending));
            }
        }
    }

    @Test
    public void refusingTheTermsAsksThenClosesTheApp() {
        connectedRecently(context);
        signIn(context, "anna", "Anna", "Rossi", "IT", "{}");
        HomeActivity activity = launch();

        // Refusing opens conditions_not_accepted, and only its positive button closes the app.
        ShadowDialog.getLatestDialog().findViewById(R.id.refuseButton).performClick();
        idle();
        assertEquals(activity.getString(R.string.conditions_not_accepted), ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(activity.isFinishing());
    }

    /** Picks the entry of the profile picture's popup menu that shows this title. */
    private static void choose(String title) {
        // Each window root is walked down through single-child groups to the popup's ListView,
        // whose adapter items are MenuItems matched by title.
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            // ListView is itself a ViewGroup and may have just one child, so the descent stops as
            // soon as one is reached.
            while (root instanceof android.view.ViewGroup && !(root instanceof android.widget.ListView)
                    && ((android.view.ViewGroup) root).getChildCount() == 1) {
                root = ((android.view.ViewGroup) root).getChildAt(0);
            }
            if (root instanceof android.widget.ListView) {
                android.widget.ListView list = (android.widget.ListView) root;
                for (int position = 0; position < list.getAdapter().getCount(); position++) {
                    if (title.equals(String.valueOf(((android.view.MenuItem) list.getAdapter().getItem(position)).getTitle()))) {
                        // A null view is enough for the list's item-click path; the idle runs
                        // whatever the menu entry posts.
                        list.performItemClick(null, position, list.getItemIdAtPosition(position));
                        idle();
                        return;
                    }
                }
            }
        }
        // Reached when no window holds an entry with this title; the window count helps tell a
        // popup that never opened from a wrong title.
        throw new AssertionError("no menu entry " + title + " in " + windows.getViewRootNames().length + " windows");
    }

    @Test
    public void profilePictureIsChosenThenRemovedAfterConfirm() throws Exception {
        signIn(context, "anna", "Anna", "Rossi");
        connectedRecently(context);
        HomeActivity activity = launch();
        MainDbDataSource db = new MainDbDataSource(context);
        // The URI is registered with real PNG bytes, so the app can open and decode whatever it
        // reads from it.
        android.net.Uri picture = android.net.Uri.parse("content://media/external/images/media/7");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(context.getContentResolver()).registerInputStream(picture, new java.io.ByteArrayInputStream(png.toByteArray()));
        View profilePicture = activity.findViewById(R.id.profilePicture);

        profilePicture.performClick();
        choose(activity.getString(R.string.select_profile_picture));
        // Choosing the select entry starts a chooser for a result, and receiveResult sends the
        // registered URI back as the picked image.
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(picture).addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION));
        idle();
        // The stored profile image path is the URI string itself.
        assertEquals(picture.toString(), db.getProfileImagePath());

        profilePicture.performClick();
        choose(activity.getString(R.string.remove));
        // Cancelling the removal keeps the path; only the positive button in the later step clears
        // it to "".
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(picture.toString(), db.getProfileImagePath());

        profilePicture.performClick();
        choose(activity.getString(R.string.remove));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", db.getProfileImagePath());
    }
}
