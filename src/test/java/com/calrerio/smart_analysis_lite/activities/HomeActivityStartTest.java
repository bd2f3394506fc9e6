/*
 * Starts HomeActivity with the launcher's MAIN intent and checks the home tiles, the drawer
 * entries and the welcome text, first without and then with a stored sign-in. State shared across
 * tests is cleared by HomeTestSupport.resetAppState before each test. launch idles the main looper
 * so that posted work, including any activity start, has happened before the assertions run.
 */
package com.calrerio.smart_analysis_lite.activities;

import static com.calrerio.smart_analysis_lite.activities.HomeTestSupport.connectedRecently;
import static com.calrerio.smart_analysis_lite.activities.HomeTestSupport.idle;
import static com.calrerio.smart_analysis_lite.activities.HomeTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calrerio.smart_analysis_lite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.analysis.AppConstants;

/** The app's start: the launcher activity as Android opens it. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityStartTest {

    @Before
    public void setUp() {
        // Clears app-wide state, such as stored users and static flags, that would otherwise leak
        // between tests.
        HomeTestSupport.resetAppState();
    }

    private static HomeActivity launch() {
        // The MAIN action with the LAUNCHER category, as Android sends it when the app icon is
        // tapped.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        idle();
        return activity;
    }

    private static boolean shown(HomeActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void withoutSessionTheHomeScreenShowsAndTheSignInOpens() {
        HomeActivity activity = launch();

        for (int tile : new int[]{R.id.archiveContainer, R.id.storeContainer, R.id.accountContainer,
                R.id.communicationsContainer, R.id.suggestToAFriendContainer}) {
            assertTrue(shown(activity, tile));
        }
        assertEquals(activity.getString(R.string.version_label, AppConstants.appVersionName),
                ((TextView) activity.findViewById(R.id.appVersion)).getText().toString());
        assertTrue(shown(activity, R.id.menuSignUpSignInLayout));
        assertTrue(shown(activity, R.id.menuInfoLayout));
        assertEquals(activity.getString(R.string.not_logged_in), ((TextView) activity.findViewById(R.id.welcomeTextView)).getText().toString());

        // With no session, the home screen itself starts SignUpSignInActivity during launch.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignUpSignInActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withSessionTheDrawerShowsTheUserAndNoSignInOpens() {
        // Stores the signed-in user, and marks a recent connection, before the activity is built
        // so onCreate sees both.
        signIn(activityContext(), "anna", "Anna", "Rossi");
        connectedRecently(activityContext());

        HomeActivity activity = launch();

        // The drawer shows the full name and then the username in brackets on a second line.
        assertEquals("Anna Rossi\n(anna)", ((TextView) activity.findViewById(R.id.userNameTextView)).getText().toString());
        assertTrue(shown(activity, R.id.menuLogoutLayout));
        assertTrue(shown(activity, R.id.menuSettingsLayout));
        assertEquals(View.GONE, activity.findViewById(R.id.menuSignUpSignInLayout).getVisibility());
        assertEquals("Anna Rossi", ((TextView) activity.findViewById(R.id.welcomeTextView)).getText().toString());
        // Starting with a session sets the static conditionsAccepted flag.
        assertTrue(AppConstants.conditionsAccepted);
        // startedActivities drains every intent the activity started, so this checks all of them
        // and not only the first.
        assertFalse(HomeTestSupport.startedActivities(activity).contains(SignUpSignInActivity.class.getName()));
    }

    private static android.content.Context activityContext() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
