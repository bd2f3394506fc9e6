/*
 * Drives HistoryActivity under Robolectric against a database that is filled before each test with
 * one user, a session and fourteen analysis records. It checks paging, sorting by each header, the
 * intent a row tap starts, the exported-files dialogs, and the sync and row-delete broadcasts. The
 * @Before method stores the records through AnalysisHistoryManager and keeps their ids in
 * insertion order, so ids.get(0) is the oldest record. Each test reaches the screen through
 * startFromHomeTile, which sets the shared controller and activity fields that every list helper
 * reads. After that, tests act only through views, dialogs, toasts and local broadcasts, with idle
 * and tap running the main looper's posted work.
 */
package com.calrerio.smart_analysis_lite.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis_lite.model.Session;
import com.calrerio.smart_analysis_lite.model.User;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import app.analysis.AppConstants;
import app.analysis.HistoryListAdapter;
import app.analysis.SampleRecord;
import app.database.MainDbDataSource;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /**
     * Fourteen is more than one page of twelve, so a scroll to the end loads a second page of two
     * rows. It is also the modulus that spreads the location names.
     */
    private static final int RESULTS = 14;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Directory that the exported-files dialog lists. The export test creates, renames and deletes
     * real files here.
     */
    private final File exportFolder = new File(AppConstants.BASE_DIRECTORY_PATH + AppConstants.EXPORTED_FILES_DIRECTORY);
    /**
     * Filled in insertion order, so ids.get(i) belongs to result(userId, i), whose date is day i +
     * 1 of May 2024.
     */
    private final ArrayList<Long> ids = new ArrayList<>();
    private ActivityController<HistoryActivity> controller;
    private HistoryActivity activity;

    // Even results are numerical IPT analyses, odd ones colour analyses; locations run in another order than dates.
    private static AnalysisHistoryRecordDescriptor result(long userId, int i) {
        boolean numerical = i % 2 == 0;
        ArrayList<SampleRecord> steps = new ArrayList<>();
        steps.add(new SampleRecord("sample", "0.41;0.52", "Barolo", "b1", "READ_SAMPLE_BLOCK", "L7", "1;1", 10f, "1", "S1",
                1L, 2L, "20", "21", "22", "23", 3L, 4L, "90", "89"));
        // The date is day i + 1, so i = 0 gives 2024-05-01 and i = 13 gives 2024-05-14. The
        // location is Cellar (i * 5) % 14. Because 5 and 14 share no factor, each of Cellar 00 to
        // Cellar 13 appears once. Cellar 00 is i = 0, and Cellar 13 is i = 11, since 55 % 14 = 13.
        // Location order therefore differs from date order.
        return new AnalysisHistoryRecordDescriptor(String.format("2024-05-%02d 09:00:00", i + 1), userId, numerical ? 2 : 3, steps,
                numerical ? "Total polyphenol index" : "Wine colour", "{\"graph\":{}}", 5L,
                numerical ? "numerical:true|color:false|cielab:false|time:false" : "numerical:false|color:true|cielab:true|time:false",
                520f, numerical ? "IPT" : "WINE_COLOR", 9L, String.format("Cellar %02d", (i * 5) % RESULTS), 45.1, 7.6,
                numerical ? "IPT" : "WINE_COLOR", "B1", "R1", "X1", "2030-01-01", 2, "1;2", "mg/L", 0.5f, 9.5f, 1,
                "/files", "state", "run " + i, "{}", "QR", "", "", 60L, 600L, "P", "fmt", "tank", "steel", "100", "inox",
                "2024-01-01", "still", "red", "wine", "nebbiolo", "90", "2021", "vy", "dep", "farm", "wh", 3,
                new ArrayList<Object>(), "", 0, "");
    }

    @Before
    public void storeUserAndResults() throws Exception {
        // FileProvider resolves external-path against this directory, and keeps the roots it resolved in earlier tests
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(AppConstants.storageRoot));
        // The cache is a private static field, so it is reached by reflection. If the field is
        // absent, getDeclaredField throws NoSuchFieldException and setup fails for every test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        MainDbDataSource db = new MainDbDataSource(context);
        // insertUser returns the new row id, which every stored record carries. The username "ada"
        // is what the row-tap test expects in its extras.
        long userId = db.insertUser(new User(0L, "Ada", "Rossi", "ada", "Lab", "ada@mail.example", "pw", "2024-05-01 10:00:00",
                "m1", "", "cloud-42", "admin", "3", "IT", "", "uuid-1", ""));
        db.insertSession(new Session(userId, "2024-05-01 10:00:00", "tok", 3600, "bearer", "read", "refresh"));
        AnalysisHistoryManager manager = new AnalysisHistoryManager(context);
        for (int i = 0; i < RESULTS; i++) {
            // Each insert must succeed. The id is read from the static AppConstants.lastRecordId
            // straight after the insert, because the next insert would overwrite it.
            assertTrue(manager.addAnalysisHistoryRecord(result(userId, i)));
            ids.add(AppConstants.lastRecordId);
        }
    }

    private void startFromHomeTile() {
        // A plain explicit intent with no extras, as the home tile sends. setup() runs the
        // activity through create, start and resume.
        controller = Robolectric.buildActivity(HistoryActivity.class, new Intent(context, HistoryActivity.class)).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        // The main looper is paused under Robolectric. idleFor advances its clock by 200 ms and
        // runs every task due in that time, such as list loads and dialog shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A real down and up pair, 20 ms apart at point (1,1), reaches touch listeners and gesture
        // detectors that performClick would bypass.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 1, 1, 0));
        // a second tap this soon would be a double tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.analysisList);
    }

    private ArrayList<AnalysisHistoryRecordDescriptor> items() {
        // Reads the adapter's loaded items rather than the visible children, so rows that have not
        // been laid out still count.
        return ((HistoryListAdapter) list().getAdapter()).getItems();
    }

    /**
     * A null argument skips that check, so one helper serves the date, name and location sorts.
     */
    private void assertFirst(String created, String name, String location) {
        AnalysisHistoryRecordDescriptor first = items().get(0);
        if (created != null) assertEquals(created, first.getCreatedAt());
        if (name != null) assertEquals(name, first.getExperimentName());
        if (location != null) assertEquals(location, first.getLocationDescription());
    }

    @Test
    public void listShowsTwelveAPageLoadsMoreOnScrollAndSortsByEachHeader() {
        startFromHomeTile();
        // The first page holds twelve records, newest first. i = 13 has the latest date.
        assertEquals(12, items().size());
        assertFirst("2024-05-14 09:00:00", null, null);

        // A scroll far past the end reaches the bottom of the list, which makes it load the next
        // page; idle lets the load run.
        list().scrollBy(0, 100000);
        idle();
        assertEquals(RESULTS, items().size());
        assertFirst("2024-05-14 09:00:00", null, null);
        // The second page appends the two oldest records, so the oldest, i = 0, is last.
        assertEquals("2024-05-01 09:00:00", items().get(RESULTS - 1).getCreatedAt());

        // another header starts ascending, the same header toggles
        activity.findViewById(R.id.historyFilterParameterLinearLayout).performClick();
        // The first click sorts ascending, and "Total polyphenol index" sorts before "Wine
        // colour". The second click reverses this.
        assertFirst(null, "Total polyphenol index", null);
        activity.findViewById(R.id.historyFilterParameterLinearLayout).performClick();
        assertFirst(null, "Wine colour", null);
        assertEquals(R.drawable.ic_arrow_up_white,
                shadowOf(((ImageView) activity.findViewById(R.id.historyTopMenuAnalysisArrow)).getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.historyFilterLocationLinearLayout).performClick();
        // Ascending location puts Cellar 00 (i = 0) first. Descending puts Cellar 13 (i = 11)
        // first.
        assertFirst(null, null, "Cellar 00");
        activity.findViewById(R.id.historyFilterLocationLinearLayout).performClick();
        assertFirst(null, null, "Cellar 13");

        activity.findViewById(R.id.historyFilterDateLinearLayout).performClick();
        // Date starts ascending here even though the list opened newest first, because choosing a
        // different header resets the direction.
        assertFirst("2024-05-01 09:00:00", null, null);
        activity.findViewById(R.id.historyFilterDateLinearLayout).performClick();
        assertFirst("2024-05-14 09:00:00", null, null);

        activity.findViewById(R.id.historyFilterAllLinearLayout).performClick();
        // The All header orders by id. Ascending gives the first inserted id, and descending gives
        // the last.
        assertEquals((long) ids.get(0), items().get(0).getId());
        activity.findViewById(R.id.historyFilterAllLinearLayout).performClick();
        assertEquals((long) ids.get(RESULTS - 1), items().get(0).getId());
        // Re-sorting replaces the two loaded pages with a single page of twelve.
        assertEquals(12, items().size());

        // the next page follows the chosen order
        list().scrollBy(0, -100000);
        idle();
        // Scrolling back to the top and then to the end again reaches the bottom anew, so the
        // second page loads in the chosen id order.
        list().scrollBy(0, 100000);
        idle();
        assertEquals(RESULTS, items().size());
        // In descending id order the last of the fourteen rows is the first id inserted.
        assertEquals((long) ids.get(0), items().get(RESULTS - 1).getId());
    }

    @Test
    public void rowTapOpensTheResultScreenWithEveryStoredValue() {
        startFromHomeTile();
        // Position 0 is i = 13, an odd index and so a colour analysis dated 2024-05-14.
        list().findViewHolderForAdapterPosition(0).itemView.performClick();

        // getNextStartedActivity returns the intent passed to startActivity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.calrerio.smart_analysis_lite.activities.HistoryExperimentResultActivity", started.getComponent().getClassName());
        AnalysisHistoryRecordDescriptor record = items().get(0);
        // The extra count is exact, so adding or removing any extra in the activity breaks this
        // assertion.
        assertEquals(58, started.getExtras().size());
        // Both id extras carry the same database id.
        assertEquals(record.getId(), started.getLongExtra("analysisIdInTheDatabase", -1));
        assertEquals(record.getId(), started.getLongExtra("experimentResultId", -1));
        assertEquals("2024-05-14 09:00:00", started.getStringExtra("date"));
        assertEquals("ada", started.getStringExtra("username"));
        assertEquals("Wine colour", started.getStringExtra("experimentName"));
        assertEquals("WINE_COLOR", started.getStringExtra("kitType"));
        assertEquals("numerical:false|color:true|cielab:true|time:false", started.getStringExtra("currentAnalysisTypes"));
        assertEquals(3, started.getIntExtra("analysisType", -1));
        assertEquals(1, started.getIntExtra("analysisIsOver", -1));
        assertEquals(520f, started.getFloatExtra("lambda", 0f), 0f);
        assertEquals(45.1, started.getDoubleExtra("locationLat", 0), 0);
        assertEquals(600L, started.getLongExtra("kineticsAnalysisTotalDuration", 0));
        assertEquals("wh", started.getStringExtra("colWarehouse"));
        assertEquals("{}", started.getStringExtra("numericalAnalysisJson"));
        // The step list travels as a JSON string that Gson turns back into the single stored
        // SampleRecord.
        SampleRecord[] steps = new Gson().fromJson(started.getStringExtra("stepResultsArrayList"), SampleRecord[].class);
        assertEquals(1, steps.length);
        assertEquals("Barolo", steps[0].getSampleName());
        assertEquals("[]", started.getStringExtra("freeSo2UsResults"));
    }

    private File exported(String name) throws Exception {
        // mkdirs creates the folder if it is missing. createNewFile returns false for a file that
        // already exists, so the assertion accepts either case.
        exportFolder.mkdirs();
        File file = new File(exportFolder, name);
        assertTrue(file.createNewFile() || file.exists());
        return file;
    }

    private Dialog openExportedFiles() {
        // getLatestDialog returns the most recently shown dialog, which is the list dialog if the
        // tap opened one.
        tap(activity.findViewById(R.id.exportedSection));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Searches only the RecyclerView's attached children, so the row must already be laid out. A
     * missing name fails with its name in the message.
     */
    private View row(Dialog dialog, String name) {
        RecyclerView exportedList = dialog.findViewById(R.id.exportedList);
        for (int i = 0; i < exportedList.getChildCount(); i++) {
            View row = exportedList.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.titleTextView)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void exportedFilesAreListedRenamedDeletedAndShared() throws Exception {
        // Empties the folder so exactly the three files created below are listed.
        for (File f : exportFolder.exists() ? exportFolder.listFiles() : new File[0]) f.delete();
        File first = exported("run1.csv");
        File second = exported("run2.xls");
        File report = exported("report.pdf");
        startFromHomeTile();

        Dialog listDialog = openExportedFiles();
        assertEquals(3, ((RecyclerView) listDialog.findViewById(R.id.exportedList)).getAdapter().getItemCount());

        // nothing selected yet
        tap(listDialog.findViewById(R.id.deleteButton));
        assertEquals(context.getString(R.string.no_result_selected), ShadowToast.getTextOfLatestToast());
        tap(listDialog.findViewById(R.id.shareButton));
        assertEquals(context.getString(R.string.no_result_selected), ShadowToast.getTextOfLatestToast());

        // rename keeps the extension
        tap(row(listDialog, "run1.csv").findViewById(R.id.editExportName));
        Dialog renameDialog = ShadowDialog.getLatestDialog();
        ((EditText) renameDialog.findViewById(R.id.newNameEditText)).setText("");
        tap(renameDialog.findViewById(R.id.renameButton));
        assertEquals(context.getString(R.string.empty_sample_name_dataset), ShadowToast.getTextOfLatestToast());
        assertTrue(first.exists());
        assertTrue(renameDialog.isShowing());
        ((EditText) renameDialog.findViewById(R.id.newNameEditText)).setText("cellar");
        // The typed base name gets the old extension, so "cellar" becomes cellar.csv.
        tap(renameDialog.findViewById(R.id.renameButton));
        assertEquals(context.getString(R.string.file_renamed), ShadowToast.getTextOfLatestToast());
        assertFalse(first.exists());
        File renamed = new File(exportFolder, "cellar.csv");
        assertTrue(renamed.exists());
        assertFalse(renameDialog.isShowing());

        // share the selected files through the chooser
        ((CheckBox) row(listDialog, "cellar.csv").findViewById(R.id.exportedCheckBox)).setChecked(true);
        ((CheckBox) row(listDialog, "report.pdf").findViewById(R.id.exportedCheckBox)).setChecked(true);
        tap(listDialog.findViewById(R.id.shareButton));
        Dialog shareDialog = ShadowDialog.getLatestDialog();
        // This shareButton belongs to the share dialog, not to the list dialog queried before.
        tap(shareDialog.findViewById(R.id.shareButton));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // One URI for each checked file, served under the app's FileProvider authority.
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("com.calrerio.smart_analysis_lite.provider", uris.get(0).getAuthority());
        assertTrue(uris.get(0).getPath().endsWith("cellar.csv"));
        assertFalse(listDialog.isShowing());

        // or send them by e-mail to a checked address, which is remembered
        listDialog = openExportedFiles();
        // The checks from the previous dialog still apply, so the e-mail below also carries two
        // files.
        tap(listDialog.findViewById(R.id.shareButton));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.sendEmailButton));
        Dialog emailDialog = ShadowDialog.getLatestDialog();
        EditText address = emailDialog.findViewById(R.id.emailAddressEditText);
        // An address with no dot after the @ is refused with a toast, and the e-mail dialog stays
        // open.
        address.setText("ada@mail");
        tap(emailDialog.findViewById(R.id.sendEmailButton));
        assertEquals(context.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
        assertTrue(emailDialog.isShowing());
        address.setText("ada@mail.example");
        tap(emailDialog.findViewById(R.id.sendEmailButton));
        chooser = shadowOf(activity).getNextStartedActivity();
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ada@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // The accepted address is saved in shared preferences under keys taken from string
        // resources.
        assertEquals("ada@mail.example", context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.email_address_to_send_csv_file_shared_preferences), ""));
        assertFalse(listDialog.isShowing());

        // the selection outlives the dialog; delete the selected files after the confirmation
        listDialog = openExportedFiles();
        // cellar.csv is still checked from the earlier dialog. Unchecking it and checking run2.xls
        // leaves run2.xls and report.pdf selected.
        CheckBox cellarBox = row(listDialog, "cellar.csv").findViewById(R.id.exportedCheckBox);
        assertTrue(cellarBox.isChecked());
        cellarBox.setChecked(false);
        ((CheckBox) row(listDialog, "run2.xls").findViewById(R.id.exportedCheckBox)).setChecked(true);
        tap(listDialog.findViewById(R.id.deleteButton));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms, and idle lets the deletion run.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(second.exists());
        assertFalse(report.exists());
        assertTrue(renamed.exists());
        assertFalse(listDialog.isShowing());

        // an empty folder opens no dialog
        renamed.delete();
        // The latest dialog is recorded first, so the equality below proves that no new dialog
        // appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(activity.findViewById(R.id.exportedSection));
        assertEquals(context.getString(R.string.no_exported_file), ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager delivers through a main-thread handler, so idle is needed before
        // receivers have run.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        idle();
    }

    private static Intent syncStatus(boolean syncing, String text, String type) {
        // The text always goes under the MESSAGE_TYPE_ERROR key, whatever the message type.
        return new Intent("SYNCING_DB_WITH_MICROSERVICE").putExtra("is_syncing", syncing)
                .putExtra("MESSAGE_TYPE_ERROR", text).putExtra("MESSAGE_TYPE", type);
    }

    @Test
    public void syncBroadcastsShowTheStatusAndADeletedResultLeavesTheList() {
        startFromHomeTile();
        TextView status = activity.findViewById(R.id.syncStatusTextView);
        // The status line stays hidden until the first sync broadcast arrives.
        assertEquals(View.GONE, status.getVisibility());

        // the service's own message types
        broadcast(syncStatus(true, "", AppConstants.messageTypeNoError));
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(context.getString(R.string.please_wait), status.getText().toString());
        assertEquals(context.getColor(R.color.yellow_700), status.getCurrentTextColor());

        // after a rotation the new screen shows the next status
        controller.recreate();
        // recreate builds a new activity instance, so the activity and the status view must be
        // looked up again. The old references belong to the destroyed screen.
        activity = controller.get();
        idle();
        status = activity.findViewById(R.id.syncStatusTextView);
        broadcast(syncStatus(true, "", AppConstants.messageTypeNoError));
        assertEquals(context.getString(R.string.please_wait), status.getText().toString());

        broadcast(syncStatus(false, "Backup not available", AppConstants.messageTypeNotAvailable));
        // The not-available text is the broadcast message, then " (", the not-uploaded count
        // string with 14, then ")". All fourteen stored records count here.
        assertEquals("Backup not available (" + context.getString(R.string.cannot_sync_db_because_offline_not_uploaded_number, RESULTS) + ")",
                status.getText().toString());
        assertEquals(context.getColor(R.color.yellow_700), status.getCurrentTextColor());
        // Index 0 of getCompoundDrawables is the start-side drawable, which this status sets.
        assertNotNull(status.getCompoundDrawables()[0]);

        broadcast(syncStatus(false, "Sync error", AppConstants.messageTypeError));
        assertTrue(status.getText().toString().startsWith("Sync error ("));
        // An error turns the text red, while the other two types use yellow.
        assertEquals(context.getColor(R.color.red_500), status.getCurrentTextColor());

        // a result deleted on the result screen leaves the list, which is topped up from the next page
        long deleted = items().get(3).getId();
        new MainDbDataSource(context).deleteExperimentResult(deleted);
        broadcast(new Intent("UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET")
                .putExtra("UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET_EXPERIMENT_RESULT_ID", deleted));
        // Twelve loaded rows minus the deleted one leaves eleven. The next page adds the two
        // oldest, giving thirteen, which are all the records left.
        assertEquals(13, items().size());
        for (AnalysisHistoryRecordDescriptor r : items()) assertFalse(r.getId() == deleted);
        assertEquals("2024-05-01 09:00:00", items().get(12).getCreatedAt());

        // once the screen is closed its receivers are gone
        activity.finish();
        controller.pause().stop().destroy();
        // Nothing is asserted. The test only needs delivery to the destroyed screen to finish
        // without an exception.
        broadcast(syncStatus(true, "", AppConstants.messageTypeNoError));
    }
}
