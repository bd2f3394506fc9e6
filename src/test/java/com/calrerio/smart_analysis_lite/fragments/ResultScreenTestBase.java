/*
 * Test support for Robolectric tests of the history result screen. It saves analysis records
 * through AnalysisHistoryManager and reads each one back from the history list. It builds the
 * intent that tapping that record's row starts, then launches HistoryExperimentResultActivity with
 * that intent and idles the main looper until a chosen view reaches a chosen visibility. The
 * tablet flags in AppConstants are static, so they are shared state: tablet() sets them and every
 * test resets them afterwards, and the app's storage folder is emptied before each test. Further
 * helpers find table rows by text, send taps, build spectra, read line-chart points and call the
 * web chart's JavaScript bridge.
 */
package com.calrerio.smart_analysis_lite.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.activities.HistoryExperimentResultActivity;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis_lite.model.Session;
import com.calrerio.smart_analysis_lite.model.User;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.analysis.AppConstants;
import app.analysis.HistoryListAdapter;
import app.analysis.SampleRecord;
import app.analysis.SampleTag;
import app.database.MainDbDataSource;

/** Stores results as the app does and opens them from the history list, for the result screen tests. */
abstract class ResultScreenTestBase {
    /**
     * The Robolectric application context, used for the database, the history manager, the adapter
     * and the row-tap wrapper.
     */
    final Context context = RuntimeEnvironment.getApplication();

    // ---- storing a result as the app does, and opening it as the history list does ----

    long signIn() {
        MainDbDataSource db = new MainDbDataSource(context);
        // insertUser returns the new row id; the session below is stored under that id, and the id
        // is also the value signIn returns.
        long userId = db.insertUser(new User(0L, "Ada", "Rossi", "ada", "Lab", "ada@mail.example", "pw", "2024-05-01 10:00:00",
                "m1", "", "cloud-42", "admin", "3", "IT", "", "uuid-1", ""));
        db.insertSession(new Session(userId, "2024-05-01 10:00:00", "tok", 3600, "bearer", "read", "refresh"));
        return userId;
    }

    /**
     * Every SampleRecord field is fixed except these six arguments, so records differ only by
     * kind, readings, name, reference values, dilution and id.
     */
    static SampleRecord sample(String x, String readValues, String name, String refValues, String dilution, String id) {
        return new SampleRecord(x, readValues, name, "b1", "READ_SAMPLE_BLOCK", "L7", refValues, 1f, dilution, id,
                1L, 2L, "20", "21", "22", "23", 3L, 4L, "90", "89");
    }

    AnalysisHistoryRecordDescriptor stored(long userId, String name, String types, String kitType, String unit, float lower,
                                                  float upper, ArrayList<SampleRecord> steps, String finalResults, long interval) {
        // Short overload that uses an empty QR string and an empty numerical-analysis JSON object.
        return stored(userId, name, types, kitType, unit, lower, upper, steps, finalResults, interval, "", "{}");
    }

    AnalysisHistoryRecordDescriptor stored(long userId, String name, String types, String kitType, String unit, float lower,
                                                  float upper, ArrayList<SampleRecord> steps, String finalResults, long interval, String qr,
                                                  String numericalAnalysisJson) {
        // Metadata such as date, location, kit lot and wine details is fixed; only the parameters
        // of this method vary between records.
        AnalysisHistoryRecordDescriptor record = new AnalysisHistoryRecordDescriptor("2024-05-02 09:00:00", userId, 2, steps, name,
                "{}", 5L, types, 520f, "method-1", 9L, "Cellar", 45.1, 7.6, kitType, "B1", "R1", "X1", "2030-01-01", 1, "0.01_0",
                unit, lower, upper, 1, "/files", "state", "", numericalAnalysisJson, "", "", finalResults, interval, 600L, "P", "fmt", "tank",
                "steel", "100", "inox", "2024-01-01", "still", "red", "wine", "nebbiolo", "90", "2021", "vy", "dep", "farm", "wh", 3,
                new ArrayList<Object>(), "", 0, qr);
        // The test stops here if the manager reports that the insert failed.
        assertTrue(new AnalysisHistoryManager(context).addAnalysisHistoryRecord(record));
        // the newest row of the history list (the list shows the user's results newest first)
        AnalysisHistoryRecordDescriptor newest = null;
        // The code takes the highest id over the whole returned list rather than trusting list
        // order, and returns the re-read row so its id is the database one; if the list is empty
        // it returns null.
        for (AnalysisHistoryRecordDescriptor row : new AnalysisHistoryManager(context, 0, "ALL", "DESC").getAnalysisHistoryList()) {
            if (newest == null || row.getId() > newest.getId()) {
                newest = row;
            }
        }
        return newest;
    }

    /** Two numerical results, Barolo 42.456 mg/l (dilution 2, tag vat: 7) and Langhe 120 mg/l, thresholds 5..50. */
    AnalysisHistoryRecordDescriptor storedNumerical(long userId) {
        ArrayList<SampleRecord> steps = new ArrayList<>();
        // Barolo uses dilution 2 and carries one tag, which matches the tag in the results JSON
        // below.
        SampleRecord barolo = sample("sample", "1,2", "Barolo", "3,4", "2", "S1");
        barolo.addTag(new SampleTag("vat", "7"));
        steps.add(barolo);
        steps.add(sample("sample", "1,2", "Langhe", "3,4", "1", "S2"));
        // Results are matched to steps by name; 42.456 lies inside the 5..50 thresholds given
        // below, while 120 is above the upper one.
        String results = "[{\"name\": \"Barolo\", \"numerical\": {\"value\": \"42.456\", \"unit\": \"mg/l\", \"lambda\": \"520.0\"},"
                + " \"tags\": [{\"key\": \"vat\", \"value\": \"7\"}], \"date\": \"2024-05-02 09:00:00\"},"
                + " {\"name\": \"Langhe\", \"numerical\": {\"value\": \"120\", \"unit\": \"mg/l\", \"lambda\": \"520.0\"},"
                + " \"tags\": [], \"date\": \"2024-05-02 09:00:00\"}]";
        // The types field of the final results JSON holds the quoted type names, while the
        // record's own types string uses name:true pairs.
        return stored(userId, "Free SO2", "numerical:true", "FREE_SO2", "mg/l", 5f, 50f, steps,
                finalResults("\"numerical\"", results), 0L);
    }

    /** One colour/CIELAB result, Barolo (A420 0.5 ... tone 0.625; L 35.1, a 42.3, b 15.8). */
    AnalysisHistoryRecordDescriptor storedColour(long userId) {
        ArrayList<SampleRecord> steps = new ArrayList<>();
        steps.add(sample("sample", "1,2", "Barolo", "3,4", "1", "S1"));
        // The values agree with each other: intensity 1.5 is 0.5 + 0.8 + 0.2, and tone 0.625 is
        // A420 / A520 = 0.5 / 0.8.
        String colour = "[{\"name\": \"Barolo\", \"color\": {\"A420\": \"0.5\", \"A520\": \"0.8\", \"A620\": \"0.2\", \"intensity\": \"1.5\", \"tone\": \"0.625\"},"
                + " \"cielab\": {\"chroma\": \"45.2\", \"hue\": \"20.5\", \"L\": \"35.1\", \"a\": \"42.3\", \"b\": \"15.8\"}, \"tags\": [], \"date\": \"2024-05-02 09:00:00\"}]";
        // Two result types are joined with a bar here and listed as two quoted names in the final
        // results.
        return stored(userId, "Colour", "color:true|cielab:true", "COLOR", "", 0f, 0f, steps,
                finalResults("\"color\", \"cielab\"", colour), 0L);
    }

    /** The intent that a tap on the record's row of the history list (HistoryListAdapter) starts. */
    Intent historyRowIntent(AnalysisHistoryRecordDescriptor record) {
        // A one-element array lets the anonymous context below store the intent, because Java
        // lambdas and inner classes can only capture effectively final locals.
        Intent[] started = new Intent[1];
        // startActivity is overridden to capture the intent instead of launching anything, so the
        // activity can be started later under test control.
        Context tapContext = new ContextWrapper(context) {
            @Override
            public void startActivity(Intent intent) {
                started[0] = intent;
            }
        };
        ArrayList<AnalysisHistoryRecordDescriptor> rows = new ArrayList<>();
        rows.add(record);
        HistoryListAdapter adapter = new HistoryListAdapter(tapContext, rows);
        // The adapter inflates its row into a throwaway FrameLayout parent using view type 0.
        HistoryListAdapter.HistoryRecordHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        // The click runs whatever listener onBindViewHolder attached; if nothing calls
        // startActivity, this method returns null.
        holder.itemView.performClick();
        return started[0];
    }

    /** Opens the record and waits until the result views replaced the "please wait" text. */
    HistoryExperimentResultActivity open(AnalysisHistoryRecordDescriptor record) throws InterruptedException {
        // The result views are ready once pleaseWaitTV has become GONE.
        return open(record, R.id.pleaseWaitTV, View.GONE);
    }

    /** Opens the record and waits (bounded) until the view with the given id has the given visibility. */
    HistoryExperimentResultActivity open(AnalysisHistoryRecordDescriptor record, int id, int visibility) throws InterruptedException {
        // setup() drives the activity through create, start and resume.
        ActivityController<HistoryExperimentResultActivity> controller =
                Robolectric.buildActivity(HistoryExperimentResultActivity.class, historyRowIntent(record)).setup();
        HistoryExperimentResultActivity activity = controller.get();
        View wait = activity.findViewById(id);
        // The loop waits at most 200 rounds of idle plus 20 ms, about 4 seconds, so background
        // work can post back. It ends quietly if the visibility never matches, leaving the test's
        // own assertions to fail.
        for (int i = 0; i < 200 && wait.getVisibility() != visibility; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs anything posted during the final round.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * "results" is stored as a string property holding the escaped array text, not as a nested
     * array. For example, types "\"numerical\"" becomes
     * {"name":"Analysis","types":"\"numerical\"","results":"[...]"}.
     */
    static String finalResults(String types, String results) {
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("name", "Analysis");
        json.addProperty("types", types);
        json.addProperty("results", results);
        return json.toString();
    }

    static String text(View row, int id) {
        // A missing id gives a NullPointerException and a view that is not a TextView gives a
        // ClassCastException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The result screen's tablet layout (native tables with column modes and the web chart). */
    static void tablet(boolean on) {
        // All four static flags move together, and they persist for the whole process until
        // phoneAgain clears them.
        AppConstants.tabletMode = on;
        AppConstants.isLargeScreen = on;
        AppConstants.useWebViewCharts = on;
        AppConstants.showWebViewChart = on;
    }

    /**
     * The app keeps its storage root from the first start of AppConstants (one per process); the
     * file provider reads it again each time, so both are the same folder, emptied for each test.
     */
    @Before
    public void sameStorageRoot() {
        // Robolectric's external storage is pointed at the app's fixed root, then the app folder
        // is removed so each test starts empty.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get(AppConstants.storageRoot));
        delete(new java.io.File(AppConstants.appFolderPath));
    }

    private static void delete(java.io.File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        java.io.File[] children = file.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                // Children are deleted first because File.delete fails on a directory that is not
                // empty; failures are ignored.
                delete(child);
            }
        }
        file.delete();
    }

    @After
    public void phoneAgain() {
        // Tablet mode is reset after each test because the flags are static and would otherwise
        // leak into later tests.
        tablet(false);
    }



    /**
     * Only TableRow children are checked, and only their first cell; the first row whose cell
     * holds exactly the given text is returned, or null if none matches.
     */
    static TableRow row(TableLayout table, String name) {
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i) instanceof TableRow && contains(((TableRow) table.getChildAt(i)).getChildAt(0), name)) {
                return (TableRow) table.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The search is depth-first over the view tree with an exact, case-sensitive text match; any
     * other kind of view counts as no match.
     */
    static boolean contains(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A finger tap as the screen's gesture detector sees it. */
    static void tap(View view) {
        // a moment after any earlier tap, so the screen's one gesture detector does not see a double tap
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        // Both events share the same down time; the up event comes 50 ms later at the same point
        // (5, 5) in view coordinates, which makes it a short tap.
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5f, 5f, 0));
        // Idling runs the click or gesture callbacks that the touch events posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * For example, twelve(3) gives "3,3,3,3,3,3,3,3,3,3,3,3".
     */
    static String twelve(int value) {
        StringBuilder readings = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            readings.append(i == 0 ? "" : ",").append(value);
        }
        return readings.toString();
    }

    static SampleRecord spectrum(String type, String name, int reading, String refValues) {
        // Dilution is always "1", and the id is "ID-" plus the name, or empty when the name is
        // null.
        return sample(type, twelve(reading), name, refValues, "1", name == null ? "" : "ID-" + name);
    }

    static float y(LineChart chart, int set, float x) {
        // The chosen data set is cast and searched for the first entry whose j() equals x exactly,
        // as a float comparison, and that entry's c() is returned; if there is no such entry, an
        // AssertionError is thrown.
        for (v2.i_2 entry : ((v2.k_2) chart.getData().getDataSets().get(set)).getEntries()) {
            if (entry.j() == x) {
                return entry.c();
            }
        }
        throw new AssertionError("no point at " + x);
    }

    /** What the chart page does when it has drawn: Android.loadingEnded(). */
    static void bridgeLoadingEnded(android.webkit.WebView web) throws Exception {
        // ShadowWebView returns the object registered under the name "Android"; reflection calls
        // its public no-argument loadingEnded, then idling runs what that call posted.
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        bridge.getClass().getMethod("loadingEnded").invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
