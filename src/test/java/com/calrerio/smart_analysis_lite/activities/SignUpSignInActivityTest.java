/*
 * Tests sign-in and sign-up on SignUpSignInActivity against a local backend, with accounts added
 * to the backend by each test. A receiver registered in setUp collects every login-success local
 * broadcast, so each test can count successful sign-ins. signIn and fillSignUp fill in the forms,
 * press the buttons and run the main looper. waitFor then polls until the activity is finishing or
 * an AlertDialog shows. Tests check the local database, the field errors, the dialog messages and
 * the paths the backend received.
 */
package com.calrerio.smart_analysis_lite.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.MainDbDataSource;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class SignUpSignInActivityTest {

    /**
     * A new backend per test, so its users and request log start empty.
     */
    private BackendStandIn backend;
    /**
     * Each test gets a new list, so the counts of successful sign-ins start at zero.
     */
    private final List<Intent> loginBroadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        // Registered on the application context, so it hears broadcasts from every activity the
        // test builds.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loginBroadcasts.add(intent);
            }
        }, new IntentFilter("LOGIN_SUCCESSFUL_INTENT_FILTER"));
    }

    @After
    public void tearDown() {
        // The receiver is not unregistered here; only the backend is stopped.
        backend.stop();
    }

    /**
     * Polls until done or 30 s have passed, and does not fail on timeout; the caller's assertions
     * report it.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs the posts from the request threads before each check.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle, so the work posted with the final result has run.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * AlertDialog messages are shown in the standard android.R.id.message view.
     */
    private static String dialogMessage(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private SignUpSignInActivity signIn(String username, String password) throws InterruptedException {
        // A new activity for each attempt, so one attempt's fields and state don't carry into the
        // next.
        SignUpSignInActivity activity = Robolectric.buildActivity(SignUpSignInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.sign_in_username)).setText(username);
        ((EditText) activity.findViewById(R.id.sign_in_password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        // A successful sign-in finishes the activity; a failed one shows an AlertDialog instead.
        waitFor(() -> activity.isFinishing() || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return activity;
    }

    @Test
    public void twoUsersSignInOneAfterTheOtherAndAReturningUserAgain() throws Exception {
        // Both accounts exist only on the backend at first; the local rows are created by signing
        // in.
        backend.addUser("annarossi", "secret-a", "Anna", "Rossi", "anna@example.com");
        backend.addUser("marcobianchi", "secret-b", "Marco", "Bianchi", "marco@example.com");
        MainDbDataSource db = new MainDbDataSource(RuntimeEnvironment.getApplication());

        // Finishing means the sign-in went through; the user row and the session were then written
        // locally.
        assertTrue(signIn("annarossi", "secret-a").isFinishing());
        User anna = db.getUserByUsername("annarossi");
        assertEquals("Rossi", anna.getmLastName());
        assertEquals("anna@example.com", anna.getmEmail());
        // The current session points at the local row of the user who just signed in.
        assertEquals(anna.getmId(), db.getCurrentSession().getmUserId());
        // Each successful sign-in sends one broadcast, so the count runs 1, 2, 3 across the test.
        assertEquals(1, loginBroadcasts.size());

        // Each user's sign-in starts with no current session.
        db.deleteSession();
        assertTrue(signIn("marcobianchi", "secret-b").isFinishing());
        long marcoId = db.getUserByUsername("marcobianchi").getmId();
        assertEquals(marcoId, db.getCurrentSession().getmUserId());
        assertEquals(2, loginBroadcasts.size());

        // Anna is now known on this device: her row is reused and a new session is stored.
        db.deleteSession();
        assertTrue(signIn("annarossi", "secret-a").isFinishing());
        // Signing the first user in again reuses the existing local row and its ID, and no second
        // row is made.
        assertEquals(anna.getmId(), db.getUserByUsername("annarossi").getmId());
        assertEquals(anna.getmId(), db.getCurrentSession().getmUserId());
        // The token type is read from the newly stored session.
        assertEquals("Bearer", db.getCurrentSession().getTokenType());
        assertEquals(3, loginBroadcasts.size());
    }

    @Test
    public void wrongPasswordAndUnknownUserShowTheErrorDialog() throws Exception {
        backend.addUser("annarossi", "secret-a", "Anna", "Rossi", "anna@example.com");
        // A wrong password and an unknown user both show this same message.
        String expected = RuntimeEnvironment.getApplication().getString(R.string.login_wrong_username_password);

        // A wrong password leaves the activity open, with the error dialog shown.
        SignUpSignInActivity activity = signIn("annarossi", "wrong-password");
        assertFalse(activity.isFinishing());
        assertEquals(expected, dialogMessage(ShadowDialog.getLatestDialog()));

        // Without the reset, the earlier error dialog would still be the latest one and the next
        // wait would end at once.
        ShadowDialog.reset();
        activity = signIn("nobody", "whatever");
        assertFalse(activity.isFinishing());
        assertEquals(expected, dialogMessage(ShadowDialog.getLatestDialog()));
        // A failed sign-in stores no session and sends no broadcast.
        assertNull(new MainDbDataSource(activity).getCurrentSession());
        assertTrue(loginBroadcasts.isEmpty());
    }

    @Test
    public void anEmptyPasswordIsRefusedBeforeAnyRequest() throws Exception {
        // Built directly rather than through signIn, because no dialog or finish is expected to
        // end a wait.
        SignUpSignInActivity activity = Robolectric.buildActivity(SignUpSignInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.sign_in_username)).setText("annarossi");
        // The password field is left empty on purpose.
        activity.findViewById(R.id.sign_in_button).performClick();
        // Validation happens on the main thread, so one idle is enough.
        shadowOf(getMainLooper()).idle();

        assertEquals(activity.getString(R.string.error_field_required),
                ((EditText) activity.findViewById(R.id.sign_in_password)).getError().toString());
        // No dialog at all: the check stops the attempt before any request.
        assertNull(ShadowDialog.getLatestDialog());
        // No path starting with /oauth was requested.
        assertTrue(backend.requests().stream().noneMatch(r -> r.getPath().startsWith("/oauth")));
    }

    private SignUpSignInActivity fillSignUp(String username, String email) {
        SignUpSignInActivity activity = Robolectric.buildActivity(SignUpSignInActivity.class).setup().get();
        // Switches the activity to its sign-up form.
        activity.findViewById(R.id.go_to_sign_up_button).performClick();
        shadowOf(getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.sign_up_first_name)).setText("Lucia");
        ((EditText) activity.findViewById(R.id.sign_up_last_name)).setText("Verdi");
        ((EditText) activity.findViewById(R.id.sign_up_username)).setText(username);
        ((EditText) activity.findViewById(R.id.sign_up_email)).setText(email);
        // Pressing sign-up first shows the country confirmation, not the request.
        activity.findViewById(R.id.sign_up_button).performClick();
        shadowOf(getMainLooper()).idle();
        // the form asks to confirm the picked country first
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the country is what goes on to the field checks and the request.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    @Test
    public void signUpRegistersTheUserAndReportsTheServersRefusal() throws Exception {
        // Valid fields, so the backend registers the account.
        SignUpSignInActivity activity = fillSignUp("lucia.verdi", "lucia@example.com");
        // Skips dialogs whose negative button is visible, which leaves the result dialog as the
        // one that ends the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != android.view.View.VISIBLE);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.registration_on_cloud_successful), dialogMessage(done));
        // The backend stored a password and a country for the new username.
        assertNotNull(backend.passwordOf("lucia.verdi"));
        assertNotNull(backend.country("lucia.verdi"));
        // Confirming the success dialog finishes the activity.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // the same username again: the server refuses it and the form says so
        ShadowDialog.reset();
        // Same username with another email: the backend refuses it.
        activity = fillSignUp("lucia.verdi", "other@example.com");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != android.view.View.VISIBLE);
        // The refusal shows the registration error, and the form stays open.
        assertEquals(activity.getString(R.string.registration_error), dialogMessage(ShadowDialog.getLatestDialog()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signUpRefusesAnInvalidUsernameAndEmail() throws Exception {
        // The username is too short and the email is not valid, so both fields are refused.
        SignUpSignInActivity activity = fillSignUp("Ab", "not-an-email");

        assertEquals(activity.getString(R.string.username_invalid),
                ((EditText) activity.findViewById(R.id.sign_up_username)).getError().toString());
        assertEquals(activity.getString(R.string.error_invalid_email),
                ((EditText) activity.findViewById(R.id.sign_up_email)).getError().toString());
        // The toast text is compared as a literal, not through a resource.
        assertEquals("Please fill correctly all required fields!", ShadowToast.getTextOfLatestToast());
        // No path starting with /graphql was requested, so nothing was sent for the sign-up.
        assertTrue(backend.requests().stream().noneMatch(r -> r.getPath().startsWith("/graphql")));
    }
}
