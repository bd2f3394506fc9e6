/*
 * Tests the store screen under Robolectric against a local backend started for each test, with the
 * user and session written straight into the local database. Each test opens the activity, waits
 * until the order button shows, then works the licence checkboxes, the kit add buttons and the
 * dialogs. It checks tables, toasts, dialog text and the requests the backend recorded. Static app
 * state (the online flag, the cart JSON and the kit box count) is set in setUp and reset in
 * tearDown, so no cart carries over between tests. Responses arrive asynchronously, so helpers
 * poll with a deadline while running the main looper.
 */
package com.calrerio.smart_analysis_lite.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.model.Session;
import com.calrerio.smart_analysis_lite.model.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.database.MainDbDataSource;
import stubs.server.BackendStandIn;

// The store screen as the home tile opens it, against the backend stand-in (licences refused, Gold unpaid)
@RunWith(RobolectricTestRunner.class)
public class OrdersActivityTest {

    /**
     * A new backend per test, so the request log each test asserts on starts empty.
     */
    private BackendStandIn backend;
    /**
     * Kept so close() can pause, stop and destroy the screen before a second user opens it, or at
     * teardown.
     */
    private ActivityController<OrdersActivity> controller;
    private OrdersActivity activity;

    @Before
    public void setUp() throws Exception {
        // Started before the session is written and before any screen is built, so the first
        // requests already reach it.
        backend = BackendStandIn.start();
        // With this flag set the screen treats the device as online; the offline test clears it
        // and gets the warning instead.
        AesCrypto.flagSet = true;
        // Each test starts with this user signed in; the order test later switches to a second
        // user with another country.
        signIn("ada", "IT");
    }

    @After
    public void tearDown() throws Exception {
        // The finally block runs even if closing or idling throws, so the static cart and the
        // backend are always reset.
        try {
            // Destroys the activity first so nothing new is posted once the flag below is cleared.
            close();
            // the last post of the screen's 1 s connection monitor lands before the online flag changes
            Thread.sleep(1100);
            // Runs the posts that arrived during the sleep while the backend is still up.
            idle();
        } finally {
            // Left set, the next test class would see the device as online.
            AesCrypto.flagSet = false;
            // The cart lives in a static field; clearing it lets the next test, and the next user,
            // start from an empty cart.
            AppConstants.cartJson = "";
            // Reset together with the cart, because the free-shipping line counts these boxes.
            AppConstants.kitBoxesInOrder = 0;
            // Stopped last, after the screen is gone, so no late request hits a closed port.
            backend.stop();
        }
    }

    @Test
    public void catalogueIsShownBySectionAfterTheGoldAndLicenceChecks() {
        open();

        List<String> paths = new ArrayList<>();
        backend.requests().forEach(request -> paths.add(request.getPath()));
        // The screen makes exactly three requests, in this order, and the catalogue request comes
        // only after the other two.
        assertEquals(List.of("/gvs", "/lb", "/c3"), paths);

        // Compared as a set because this test doesn't fix the order of the licence rows.
        assertEquals(Set.of("Total SO2 licence", "Free SO2 licence", "pH licence", "L-Malic acid licence", "Colour licence"),
                new HashSet<>(rowTexts(R.id.licensesTL)));
        assertEquals(List.of("Total SO2 kit (20 tests)", "Free SO2 kit (20 tests)", "pH kit (20 tests)", "L-Malic acid kit (20 tests)"),
                rowTexts(R.id.kitsTL));
        assertEquals(List.of("Centrifuge", "Pipette 100 ul"), rowTexts(R.id.accessoriesTL));
        assertEquals(List.of("Cuvettes 1 cm (100)"), rowTexts(R.id.consumablesTL));
        assertEquals(List.of("Gold package", "Smart ring test service (1 year)", "Backup service (1 year)", "Guarantee extension (1 year)"),
                rowTexts(R.id.servicesTL));
        // no licence is owned: every kit row is greyed out
        TableLayout kits = activity.findViewById(R.id.kitsTL);
        // Index 0 is the header row; each kit row carries the tag false while its licence is not
        // owned.
        for (int i = 1; i < kits.getChildCount(); i++) {
            assertEquals(false, kits.getChildAt(i).getTag());
        }
        // Offline this button stays gone, so its visibility also proves the screen went online.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.orderButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.freeShippingKits).getVisibility());
    }

    @Test
    public void aKitNeedsItsLicenceInTheCartAndTheSummaryAddsVat() {
        open();
        // The quantity text of a kit row is found by its kit id as tag.
        TextView quantity = activity.findViewById(R.id.kitsTL).findViewWithTag("TOTAL_SO2");

        // With no licence ticked, adding a kit is refused with a toast, and neither the quantity
        // nor the order button changes.
        addButton(quantity).performClick();
        idle();
        assertEquals(activity.getString(R.string.trying_to_buy_kit_no_license_available), ShadowToast.getTextOfLatestToast());
        assertEquals("0", quantity.getText().toString());
        assertEquals("(0)", orderButtonText());

        // The licence is ticked first; only then do the two adds take effect.
        licence("TOTAL_SO2").performClick();
        addButton(quantity).performClick();
        addButton(quantity).performClick();
        idle();
        assertEquals("2", quantity.getText().toString());
        assertEquals("(2)", orderButtonText());

        // The order button is tapped through touch dispatch, not performClick, and then the looper
        // is run.
        tap(activity.findViewById(R.id.orderButton));
        String summary = message(ShadowDialog.getLatestDialog());
        assertTrue(summary, summary.contains("Free shipping from 5 kits: your order has 2"));
        // Two kits make EUR 90.0, so one kit costs 45.0; 90.0 × 1.22 = 109.8. The licence is 150.0
        // × 1.22 = 183.0, and the total is 240.0 × 1.22 = 292.8.
        assertTrue(summary, summary.contains("Total SO2 kit (quantity: 2), EUR 90.0 (EUR 109.8 VAT included)"));
        assertTrue(summary, summary.contains("Total SO2 licence : EUR 150.0 (EUR 183.0 VAT included)"));
        assertTrue(summary, summary.contains("Total: EUR 240.0 (EUR 292.8 VAT included)"));
    }

    @Test
    public void unTickingALicenceTakesItsKitOutOfTheOrder() {
        open();
        TextView quantity = activity.findViewById(R.id.kitsTL).findViewWithTag("TOTAL_SO2");
        // Builds a cart with the licence and two kits, so unticking has a kit to take out.
        licence("TOTAL_SO2").performClick();
        addButton(quantity).performClick();
        addButton(quantity).performClick();

        // Unticking a licence whose kit is in the cart asks for confirmation before anything is
        // removed.
        licence("TOTAL_SO2").performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.removing_kit_and_license), message(confirm));
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming sets the kit quantity back to zero along with the licence.
        assertEquals("0", quantity.getText().toString());
        assertEquals("(0)", orderButtonText());

        // the kit boxes counted for the free shipping went out with the kit
        licence("TOTAL_SO2").performClick();
        // After one new add the summary counts 1 box, not 3, so the two earlier boxes were taken
        // out of the free-shipping count.
        addButton(quantity).performClick();
        tap(activity.findViewById(R.id.orderButton));
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("your order has 1"));
    }

    @Test
    public void anOrderNeedsBothRequiredFieldsIsStoredAndEmptiesTheCart() throws Exception {
        open();
        licence("TOTAL_SO2").performClick();
        addButton(activity.findViewById(R.id.kitsTL).findViewWithTag("TOTAL_SO2")).performClick();
        // A cart of one licence and one kit; openOrderForm confirms the summary and returns the
        // form dialog.
        Dialog form = openOrderForm();

        ((TextView) form.findViewById(R.id.farmName)).setText("Cantina Rossi");
        // With only the farm name filled in, OK shows the toast and sends nothing.
        tap(form.findViewById(R.id.okButton));
        assertEquals(activity.getString(R.string.fulfill_mandatory_fields), ShadowToast.getTextOfLatestToast());
        // The check is made right after the tap, with no wait, that no order request reached the
        // backend.
        assertTrue(backend.received("/o").isEmpty());

        ((TextView) form.findViewById(R.id.referentName)).setText("Ada Rossi");
        ((TextView) form.findViewById(R.id.notes)).setText("Gate 2");
        // Both required fields are now filled; the notes field is optional and ends up as
        // shipping_notes.
        tap(form.findViewById(R.id.okButton));
        // Waits both for the request and for the form to close; the thanks dialog is shown after
        // that.
        waitFor(() -> backend.received("/o").size() == 1 && !form.isShowing());
        assertEquals(activity.getString(R.string.thanks_for_ordering), message(ShadowDialog.getLatestDialog()));
        assertEquals("(0)", orderButtonText());

        // The first recorded /o body is the order just sent.
        JsonObject sent = JsonParser.parseString(backend.received("/o").get(0)).getAsJsonObject();
        assertEquals("ada", sent.get("username").getAsString());
        // The order field may come as a nested object or as JSON text; order() handles both.
        JsonObject order = order(sent);
        assertEquals("Cantina Rossi", order.get("farm_name").getAsString());
        assertEquals("Ada Rossi", order.get("referent_name").getAsString());
        assertEquals("Gate 2", order.get("shipping_notes").getAsString());
        // Filled from the signed-in user's email, which signIn builds from the username.
        assertEquals("ada@mail.example", order.get("alt_email").getAsString());
        // The licence at 150.0 plus one kit at 45.0 gives 195.0, and 195.0 × 1.22 = 237.9.
        assertEquals("EUR 195.0 (EUR 237.9 VAT included)", order.get("total_cost").getAsString());
        JsonArray content = order.getAsJsonArray("content");
        assertEquals(2, content.size());
        List<String> ids = List.of(content.get(0).getAsJsonObject().get("id").getAsString(), content.get(1).getAsJsonObject().get("id").getAsString());
        // The order of the content entries isn't asserted, only that both IDs are there.
        assertTrue(ids.toString(), ids.containsAll(List.of("LIC-TOTAL_SO2", "KIT-TOTAL_SO2")));
        // the screen reloads the catalogue once the order is through
        waitForReload(7);

        // a second user, signed in on the same device, starts from an empty cart and orders too
        close();
        // signIn deletes the current session first, so the second user is the only one signed in.
        signIn("bea", "FR");
        open();
        // The second user starts at "(0)", so the order emptied the shared cart.
        assertEquals("(0)", orderButtonText());
        // A licence by itself, with no kit, is enough to place an order.
        licence("PH").performClick();
        Dialog secondForm = openOrderForm();
        ((TextView) secondForm.findViewById(R.id.farmName)).setText("Domaine Blanc");
        ((TextView) secondForm.findViewById(R.id.referentName)).setText("Bea Blanc");
        tap(secondForm.findViewById(R.id.okButton));
        waitFor(() -> backend.received("/o").size() == 2 && !secondForm.isShowing());
        // 14 = the 7 above, plus 3 for this opening, 1 for the order and 3 for the reload.
        waitForReload(14);
        // Index 1 is the second order, sent for the second user.
        sent = JsonParser.parseString(backend.received("/o").get(1)).getAsJsonObject();
        assertEquals("bea", sent.get("username").getAsString());
        order = order(sent);
        assertEquals("Domaine Blanc", order.get("farm_name").getAsString());
        assertEquals(1, order.getAsJsonArray("content").size());
        assertEquals("LIC-PH", order.getAsJsonArray("content").get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void offlineTheStoreShowsTheWarningAndAsksNoServer() {
        // Cleared before the screen is built, so its first check already sees the device as
        // offline.
        AesCrypto.flagSet = false;
        // Built here and not through open(), because open() waits for the order button and that
        // button stays gone offline.
        controller = Robolectric.buildActivity(OrdersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrdersActivity.class)).setup();
        activity = controller.get();
        // Waits for the warning, which shows up through the looper and not during setup itself.
        waitFor(() -> activity.findViewById(R.id.offlineWarningTV).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, activity.findViewById(R.id.licensesTL).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.orderButton).getVisibility());
        assertEquals(activity.getString(R.string.device_not_online), ShadowToast.getTextOfLatestToast());
        // No request at all, not even the Gold check, goes out while offline.
        assertTrue(backend.requests().isEmpty());
    }

    // ---- helpers ----

    private void signIn(String username, String country) {
        // Works on the same database the activity opens, through the application context.
        MainDbDataSource db = new MainDbDataSource(RuntimeEnvironment.getApplication());
        // Only one session is current at a time; deleting it first makes the new user the one the
        // screen reads.
        db.deleteSession();
        // The email is built from the username; the order test expects it back as alt_email.
        long userId = db.insertUser(new User(0L, username, "Rossi", username, "Lab", username + "@mail.example", "pw",
                "2024-05-01 10:00:00", "", "", "", "user", "", country, "", "", ""));
        // The session is tied to the row ID that insertUser returns.
        db.insertSession(new Session(userId, "2024-05-01 10:00:00", "tok", 3600, "bearer", "read", "refresh"));
    }

    private void open() {
        // setup() moves the activity through create, start and resume.
        controller = Robolectric.buildActivity(OrdersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrdersActivity.class)).setup();
        activity = controller.get();
        // The order button shows once the screen has gone through its checks while online.
        waitFor(() -> activity.findViewById(R.id.orderButton).getVisibility() == View.VISIBLE);
    }

    private void close() {
        // A null check, so tearDown after an explicit close() does nothing.
        if (controller != null) {
            controller.pause().stop().destroy();
            // Cleared so a second close() does nothing.
            controller = null;
        }
    }

    /**
     * requests is the total the backend should have recorded by the end of the reload.
     */
    private void waitForReload(int requests) {
        // 5 children = the header plus the 4 kit rows, so the kit table has been filled again.
        waitFor(() -> backend.requests().size() == requests
                && ((TableLayout) activity.findViewById(R.id.kitsTL)).getChildCount() == 5);
    }

    private Dialog openOrderForm() {
        // The first dialog is the order summary; its positive button opens the order form.
        tap(activity.findViewById(R.id.orderButton));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After idling, the latest dialog is the form that the positive button opened.
        return ShadowDialog.getLatestDialog();
    }

    // the order as the request carries it (a JSON object or its text)
    private static JsonObject order(JsonObject sent) {
        // The order is read from the top-level field order of the request body.
        JsonElement order = sent.get("order");
        // Text is parsed again so callers always get a JsonObject.
        return order.isJsonObject() ? order.getAsJsonObject() : JsonParser.parseString(order.getAsString()).getAsJsonObject();
    }

    private CheckBox licence(String id) {
        // A licence checkbox is tagged with its kit ID plus _LICENSE.
        return activity.findViewById(R.id.licensesTL).findViewWithTag(id + "_LICENSE");
    }

    private static View addButton(View quantity) {
        // The add button sits right after the quantity text in the same cell, so this depends on
        // that layout order.
        ViewGroup cell = (ViewGroup) quantity.getParent();
        return cell.getChildAt(cell.indexOfChild(quantity) + 1);
    }

    private String orderButtonText() {
        return ((TextView) activity.findViewById(R.id.orderButton)).getText().toString();
    }

    // the first text of each row below the header
    private List<String> rowTexts(int tableId) {
        TableLayout table = activity.findViewById(tableId);
        List<String> texts = new ArrayList<>();
        // Starts at 1 to skip the header row.
        for (int i = 1; i < table.getChildCount(); i++) {
            // Each row's first child is read as its name text.
            texts.add(((TextView) ((TableRow) table.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return texts;
    }

    private static String message(Dialog dialog) {
        // Reads the standard message view, which AlertDialog messages use.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void tap(View view) {
        // Both events use the same coordinates, with the up event 50 ms after the down, so the
        // view sees a full tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs what the tap posted, such as a dialog being shown.
        idle();
    }

    private static void idle() {
        // Runs the main looper's tasks that are due now; posts delayed past the current time stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Everything waited for must happen within 15 s of wall-clock time.
        long end = System.currentTimeMillis() + 15000;
        // Idles once first, so a condition already met by queued work returns without sleeping.
        idle();
        while (!condition.getAsBoolean()) {
            // Fails the test with "timed out" once the deadline has passed.
            assertFalse("timed out", System.currentTimeMillis() > end);
            try {
                // The short sleep gives background threads time to answer before the looper is run
                // again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked so callers don't have to declare InterruptedException.
                throw new IllegalStateException(e);
            }
            // Posts from the background work run here, and the next check can see them.
            idle();
        }
    }
}
