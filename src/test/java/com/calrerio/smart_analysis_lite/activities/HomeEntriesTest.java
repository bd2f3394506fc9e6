/*
 * Opens the settings, info, communications and suggest-to-a-friend screens the way a user does, by
 * tapping the home entry and building the activity from the intent it starts. It also feeds push
 * messages and a tray intent into the app and checks the stored notification rows and the viewer
 * screen. Each test starts from HomeTestSupport.resetAppState plus a recent connection. Every
 * controller built through open is kept, so tearDown can destroy those activities before the state
 * is reset again and the backend is stopped. Network-dependent panes are driven by the static
 * AesCrypto.flagSet and polled with waitFor.
 */
package com.calrerio.smart_analysis_lite.activities;

import static com.calrerio.smart_analysis_lite.activities.HomeTestSupport.connectedRecently;
import static com.calrerio.smart_analysis_lite.activities.HomeTestSupport.idle;
import static com.calrerio.smart_analysis_lite.activities.HomeTestSupport.signIn;
import static com.calrerio.smart_analysis_lite.activities.HomeTestSupport.tap;
import static com.calrerio.smart_analysis_lite.activities.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.services.FirebaseMessagingService;
import com.google.gson.JsonParser;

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

import java.util.ArrayList;
import java.util.List;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.database.DatabaseHelper;
import app.database.MainDbDataSource;
import stubs.server.BackendStandIn;

/** Settings, info, communications, suggest to a friend and notifications, reached as the user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class HomeEntriesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Controllers built by open, kept so tearDown can take each one through pause, stop and
     * destroy.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Set only by the test that needs a listening backend; otherwise it stays null and tearDown
     * skips stopping it.
     */
    private BackendStandIn backend;

    @Before
    public void setUp() {
        HomeTestSupport.resetAppState();
        connectedRecently(context);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            // The activities are destroyed before the shared state is reset, so none of them runs
            // against cleared state.
            controller.pause().stop().destroy();
        }
        HomeTestSupport.resetAppState();
        if (backend != null) {
            backend.stop();
        }
    }

    /** Signs anna in, starts the home screen, taps the entry and opens the screen it started. */
    private <T extends Activity> T openFromHome(int entry, Class<T> screen) {
        signIn(context, "anna", "Anna", "Rossi");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        // Drains the intents that home started on its own, so the next getNextStartedActivity
        // returns the one from the tap.
        HomeTestSupport.startedActivities(home);
        tap(home.findViewById(entry));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Builds the target screen from the exact intent that home started, extras included.
        return open(screen, started);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String settings() {
        // Reads the settings JSON from the stored user's row, which is where the settings screen
        // writes.
        return new MainDbDataSource(context).getUser().getSettings();
    }

    @Test
    public void totalAcidityUnitIsStoredInTheUsersSettingsAndShownAgain() {
        SettingsActivity settings = openFromHome(R.id.menuSettingsLayout, SettingsActivity.class);
        assertTrue(((RadioButton) settings.findViewById(R.id.totalAcidityRadioOption1)).isChecked());

        settings.findViewById(R.id.totalAcidityRadioOption2).performClick();
        // Choosing option 2 stores a measure_units array with one object whose key is the kit type
        // plus "_1" and whose value is "1".
        assertEquals("{\"measure_units\":[{\"" + AppConstants.totalAcidityKitType + "_1\":\"1\"}]}", settings());

        SettingsActivity reopened = open(SettingsActivity.class, new Intent(context, SettingsActivity.class));
        // Reopening reads the stored value back, so option 2 is checked and option 1 is not.
        assertTrue(((RadioButton) reopened.findViewById(R.id.totalAcidityRadioOption2)).isChecked());
        assertFalse(((RadioButton) reopened.findViewById(R.id.totalAcidityRadioOption1)).isChecked());

        reopened.findViewById(R.id.totalAcidityRadioOption1).performClick();
        // Switching back to option 1 stores "0" under that key.
        assertEquals("0", JsonParser.parseString(settings()).getAsJsonObject().getAsJsonArray("measure_units")
                .get(0).getAsJsonObject().get(AppConstants.totAcKitType + "_1").getAsString());
    }

    @Test
    public void infoScreenShows() {
        InfoActivity info = openFromHome(R.id.menuInfoLayout, InfoActivity.class);

        ArrayList<View> found = new ArrayList<>();
        // Collects every view in the window whose text contains the info string; the first must
        // actually be on screen.
        info.getWindow().getDecorView().findViewsWithText(found, info.getString(R.string.info_text), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).isShown());
    }

    @Test
    public void communicationsShowTheVideoTutorialsPage() {
        CommunicationsActivity communications = openFromHome(R.id.communicationsContainer, CommunicationsActivity.class);

        android.webkit.WebView page = communications.findViewById(R.id.videoTutorialsWebView);
        // getLastLoadData returns what was passed to loadData, so the page is the HTML constant
        // and not a URL.
        assertEquals(AppConstants.videoTutorialsHtml, shadowOf(page).getLastLoadData().data);
        assertTrue(page.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void suggestToAFriendPanesFollowTheConnection() throws Exception {
        SuggestToAFriendActivity suggest = openFromHome(R.id.suggestToAFriendContainer, SuggestToAFriendActivity.class);
        assertEquals(suggest.getString(R.string.device_not_online), ShadowToast.getTextOfLatestToast());
        // State is reset with AesCrypto.flagSet false, so the screen opens in its offline pane
        // with a toast.
        assertTrue(shown(suggest, R.id.offlineTVContainer) && shown(suggest, R.id.offlineWarningTV));
        assertFalse(shown(suggest, R.id.communicationsContainerRL));

        AesCrypto.flagSet = true;
        // The panes follow the flag without any further user action, so waitFor polls until the
        // screen notices the change.
        waitFor(() -> shown(suggest, R.id.communicationsContainerRL));
        assertFalse(shown(suggest, R.id.offlineTVContainer));

        AesCrypto.flagSet = false;
        waitFor(() -> shown(suggest, R.id.offlineTVContainer));
    }

    private Dialog shareDialog(SuggestToAFriendActivity suggest, String name, String email) {
        // Fills the dialog's name and e-mail fields and taps OK. The dialog is returned so callers
        // can check whether it stayed open.
        tap(suggest.findViewById(R.id.suggestToAFriendButton));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nameEditText)).setText(name);
        ((EditText) dialog.findViewById(R.id.emailEditText)).setText(email);
        tap(dialog.findViewById(R.id.okButton));
        return dialog;
    }

    @Test
    public void shareSendsTheFriendToTheServerThenThanks() throws Exception {
        backend = BackendStandIn.start();
        AesCrypto.flagSet = true;
        SuggestToAFriendActivity suggest = openFromHome(R.id.suggestToAFriendContainer, SuggestToAFriendActivity.class);

        Dialog wrong = shareDialog(suggest, "Bruno", "bruno@mail");
        // An address with no dot after the @ is refused. The toast comes from asynchronous work,
        // so it is polled for, and the dialog stays open.
        waitFor(() -> suggest.getString(R.string.sharing_invalid_data).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(wrong.isShowing());
        tap(wrong.findViewById(R.id.cancelButton));
        assertFalse(wrong.isShowing());

        Dialog dialog = shareDialog(suggest, "Bruno", "bruno@mail.example");
        waitFor(() -> suggest.getString(R.string.thanks_for_sharing).equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(dialog.isShowing());
        // received returns the bodies that arrived at that path. Exactly one share was sent, since
        // the invalid one never reached the server.
        List<String> shares = backend.received("/r");
        assertEquals(1, shares.size());
        assertEquals("bruno@mail.example", JsonParser.parseString(shares.get(0)).getAsJsonObject().get("friendEmail").getAsString());
        assertEquals("anna", JsonParser.parseString(shares.get(0)).getAsJsonObject().get("username").getAsString());
    }

    @Test
    public void shareIsRefusedOfflineAndInDemoMode() {
        SuggestToAFriendActivity suggest = openFromHome(R.id.suggestToAFriendContainer, SuggestToAFriendActivity.class);

        shareDialog(suggest, "Bruno", "bruno@mail.example");
        // With the flag left false, OK shows an alert with the offline message instead of sending.
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(suggest.getString(R.string.device_not_online), ((TextView) offline.findViewById(android.R.id.message)).getText().toString());

        AppConstants.demoMode = true;
        // button1 is the alert's positive button. Demo mode is set before the next attempt, which
        // is then refused with a toast while the dialog stays open.
        tap(offline.findViewById(android.R.id.button1));
        Dialog dialog = shareDialog(suggest, "Bruno", "bruno@mail.example");
        assertEquals(suggest.getString(R.string.not_available_in_demo_mode), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    private Cursor notifications() {
        return DatabaseHelper.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT title, content, data, opened FROM table_notifications ORDER BY id", null);
    }

    private void deliver(Intent message) {
        // Builds the service with the message intent and delivers it through onStartCommand, with
        // start id 1.
        Robolectric.buildService(FirebaseMessagingService.class, message).create().startCommand(0, 1);
        idle();
    }

    @Test
    public void pushDataMessageIsStoredAndOpenedInTheViewer() {
        signIn(context, "anna", "Anna", "Rossi");
        Intent message = new Intent(FirebaseMessagingService.ACTION_RECEIVE)
                .putExtra("from", "/topics/news")
                .putExtra("gcm.notification.title", "New kits")
                .putExtra("gcm.notification.body", "The SO2 kit is back in stock")
                .putExtra("kit", "SO2");

        deliver(message);
        // Without a message-type extra, no screen is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Adding the data type makes the service open NotificationManagerActivity. The row checked
        // below is the only one stored, so the first delivery stored nothing.
        deliver(message.putExtra(AppConstants.MESSAGE_TYPE_KEY, AppConstants.MESSAGE_TYPE_DATA));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationManagerActivity.class.getName(), started.getComponent().getClassName());
        try (Cursor stored = notifications()) {
            assertEquals(1, stored.getCount());
            stored.moveToFirst();
            assertEquals("New kits", stored.getString(0));
            assertEquals("The SO2 kit is back in stock", stored.getString(1));
            // Extras outside the notification keys, here "kit", are stored as JSON in the data
            // column.
            assertEquals("SO2", JsonParser.parseString(stored.getString(2)).getAsJsonObject().get("kit").getAsString());
            // opened stays 0 until the viewer shows the notification.
            assertEquals(0, stored.getInt(3));
        }

        NotificationManagerActivity viewer = open(NotificationManagerActivity.class, started);
        assertEquals("New kits", ((TextView) viewer.findViewById(R.id.titleTV)).getText().toString());
        assertEquals("The SO2 kit is back in stock", ((TextView) viewer.findViewById(R.id.contentTV)).getText().toString());
        try (Cursor stored = notifications()) {
            stored.moveToFirst();
            // Showing the notification in the viewer sets opened to 1.
            assertEquals(1, stored.getInt(3));
        }
        tap(viewer.findViewById(R.id.closeButton));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void trayNotificationReachingTheHomeScreenOpensTheViewer() {
        signIn(context, "anna", "Anna", "Rossi");
        Intent tray = new Intent(Intent.ACTION_MAIN)
                .putExtra(AppConstants.notificationSourceKey, AppConstants.notificationSourceValue)
                .putExtra(AppConstants.extrasContentKey, "Your order has shipped");

        // A MAIN intent carrying the notification-source extra, as a tray notification delivers it
        // to the home screen.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tray).setup().get();
        idle();

        // HomeTestSupport.started returns the intent that home started for the given screen.
        NotificationManagerActivity viewer = open(NotificationManagerActivity.class, HomeTestSupport.started(home, NotificationManagerActivity.class));
        assertEquals("Your order has shipped", ((TextView) viewer.findViewById(R.id.contentTV)).getText().toString());
        try (Cursor stored = notifications()) {
            stored.moveToFirst();
            // The content arrives only as an extra, and the stored data column holds it.
            assertTrue(stored.getString(2).contains("Your order has shipped"));
            assertEquals(1, stored.getInt(3));
        }
    }
}
