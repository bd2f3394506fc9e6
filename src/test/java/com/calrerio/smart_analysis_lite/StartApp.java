/*
 * Runs the launch as one Robolectric test. The backend server runs for the whole test and is
 * stopped in finally, even when a step throws. After each step the main looper is idled so that
 * posted work settles before anything is printed. printShown walks the view tree depth first,
 * skips views that are not visible, and labels each view by its resource entry name or hex id,
 * followed by its text.
 */
package com.calrerio.smart_analysis_lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.calrerio.smart_analysis_lite.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.BackendStandIn;

/**
 * The start command (README): starts the server stand-ins, launches the app's launcher activity
 * the way Android does (MAIN/LAUNCHER intent, create-start-resume) under Robolectric and prints
 * what the screen shows: each shown view's id and text, the drawer menu opened, any dialog on
 * top and the screen the app opened next.
 * Run: mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
            // Runs everything posted to the main looper during setup, so the printed tree shows
            // the screen after it has settled.
            shadowOf(Looper.getMainLooper()).idle();
            print("Screen: " + home.getClass().getSimpleName(), home.getWindow().getDecorView());
            // the drawer menu, as the toolbar's menu button opens it
            DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
            // Passing false opens the drawer without animation, so it is fully open straight away.
            drawer.openDrawer(GravityCompat.START, false);
            shadowOf(Looper.getMainLooper()).idle();
            // Child 1 is taken as the drawer panel, with child 0 as the main content, which is the
            // usual DrawerLayout layout.
            print("Drawer menu", drawer.getChildAt(1));
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // getShownDialogs also lists dialogs that were dismissed later, so only those
                // still showing are printed.
                if (dialog.isShowing()) {
                    print("Dialog on top", dialog.getWindow().getDecorView());
                }
            }
            // getNextStartedActivity takes the first intent the home screen started; only an
            // explicit intent names a class that can be built, so implicit intents are skipped.
            Intent next = shadowOf(home).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Activity opened = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                print("Opened next: " + opened.getClass().getSimpleName(), opened.getWindow().getDecorView());
            }
        } finally {
            backend.stop();
        }
    }

    private static void print(String title, View root) {
        System.out.println("==== " + title);
        printShown(root, "");
    }

    private static void printShown(View view, String indent) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent;
        if (view.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws for an id that is not found in the resources; such a
                // view is labelled with # and the id in hex.
                line += view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                line += "#" + Integer.toHexString(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces so each view stays on one output line, and the colon appears
            // only when an id comes before the text.
            line += (line.trim().isEmpty() ? "" : ": ") + "\"" + ((TextView) view).getText().toString().replace("\n", " ") + "\"";
        }
        // A view with neither an id nor text prints nothing and its children keep the parent's
        // indent, so bare containers add no depth.
        boolean printed = !line.trim().isEmpty();
        if (printed) {
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printShown(group.getChildAt(i), printed ? indent + "  " : indent);
            }
        }
    }
}
