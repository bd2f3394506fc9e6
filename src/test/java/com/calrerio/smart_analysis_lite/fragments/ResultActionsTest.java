/*
 * Robolectric tests that drive the result screen's actions on results opened the way a user opens
 * them: through the history list and a row tap. The actions are CSV and Excel export, saving the
 * chart as PNG, the PDF report, the printed web report, deleting and the cloud upload. Before each
 * test a fresh user and session are stored with one numerical and one colour result, and the
 * export folders and FileProvider's cached roots are cleared. After each test the static layout
 * and report flags and the default time zone are restored. The helpers tap with a pause, poll the
 * looper and real time until background work shows its dialog, and find each exported file by
 * matching the uri the share intent carries. Each export or PDF queues an event report, and the
 * tests count these.
 */
package com.calrerio.smart_analysis_lite.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.activities.HistoryActivity;
import com.calrerio.smart_analysis_lite.activities.HistoryExperimentResultActivity;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis_lite.model.Session;
import com.calrerio.smart_analysis_lite.model.User;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.ReportNotUploaded;
import app.analysis.SampleRecord;
import app.analysis.SampleTag;
import app.database.MainDbDataSource;
import stubs.server.BackendStandIn;

/** The actions of the result screen, on results opened from the history list. */
@RunWith(RobolectricTestRunner.class)
public class ResultActionsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Database of the test application. Tests read counts, queued reports and the user from it.
     */
    private MainDbDataSource db;
    /**
     * Id of the user inserted before each test; every stored record belongs to this user.
     */
    private long userId;
    /**
     * The history screen behind the last opened result. The delete test reads its list after the
     * result screen finishes.
     */
    private HistoryActivity history;

    // ---- stored results (newest first in the history list): a colour one and a numerical one ----

    private static SampleRecord sample(String name, String dilution, String id) {
        // The fields the exports print are the name, the dilution factor (as "Dilution factor")
        // and the id (as the ID column). The remaining values are fixed for every sample.
        return new SampleRecord("sample", "1,2", name, "b1", "READ_SAMPLE_BLOCK", "L7", "3,4", 1f, dilution, id,
                1L, 2L, "20", "21", "22", "23", 3L, 4L, "90", "89");
    }

    private static String finalResults(String types, String results) {
        // The results array is stored as a string property, so it is escaped inside this object
        // rather than nested.
        JsonObject json = new JsonObject();
        json.addProperty("name", "Analysis");
        json.addProperty("types", types);
        json.addProperty("results", results);
        return json.toString();
    }

    private static AnalysisHistoryRecordDescriptor record(long userId, String date, String name, String types, String kitType, String unit,
                                                          ArrayList<SampleRecord> steps, String finalResults, String cloudId, String backupId) {
        // The exports read only a few of these fixed values: "Cellar" as the location, "B1", "X1"
        // and the 2030 date as batch, box and best-before, and "P" as the analysis mode. The date,
        // name, types, kit type, unit, steps, final results, cloud id and backup id vary per
        // record.
        return new AnalysisHistoryRecordDescriptor(date, userId, 2, steps, name, "{}", 5L, types, 520f, "method-1", 9L, "Cellar", 45.1, 7.6,
                kitType, "B1", "R1", "X1", "2030-01-01 00:00:00", 1, "2_0.1", unit, 5f, 50f, 1, "/files", "state", "", "{}", "", cloudId, finalResults,
                0L, 600L, "P", "fmt", "tank", "steel", "100", "inox", "2024-01-01 00:00:00", "still", "red", "wine", "nebbiolo", "90", "2021",
                "vy", "dep", "farm", "wh", 3, new ArrayList<Object>(), backupId, 0, "");
    }

    @Before
    public void storeTwoResults() throws Exception {
        // FileProvider resolves external-path against this directory, and keeps the roots it resolved in earlier tests
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(AppConstants.storageRoot));
        // The FileProvider cache is a static map. It is cleared through reflection because it
        // would otherwise keep a root resolved against an earlier test's directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // the storage root stays the same for the whole run: no files of earlier tests
        deleteTree(new File(AppConstants.appFolderPath));
        db = new MainDbDataSource(context);
        // "uuid-1" reappears in the session id of every queued event.
        userId = db.insertUser(new User(0L, "Ada", "Rossi", "ada", "Lab", "ada@mail.example", "pw", "2024-05-01 10:00:00",
                "m1", "", "cloud-42", "admin", "3", "IT", "", "uuid-1", ""));
        db.insertSession(new Session(userId, "2024-05-01 10:00:00", "tok", 3600, "bearer", "read", "refresh"));

        ArrayList<SampleRecord> numericalSteps = new ArrayList<>();
        // Barolo carries a "vat" tag, so the numerical exports gain a tag column: the tag name in
        // CSV and the tag value in Excel.
        SampleRecord barolo = sample("Barolo", "2", "S1");
        barolo.addTag(new SampleTag("vat", "7"));
        numericalSteps.add(barolo);
        numericalSteps.add(sample("Langhe", "1", "S2"));
        String numerical = "[{\"name\": \"Barolo\", \"numerical\": {\"value\": \"42.456\", \"unit\": \"mg/l\", \"lambda\": \"520.0\"},"
                + " \"tags\": [{\"key\": \"vat\", \"value\": \"7\"}], \"date\": \"2024-05-02 09:00:00\"},"
                + " {\"name\": \"Langhe\", \"numerical\": {\"value\": \"120\", \"unit\": \"mg/l\", \"lambda\": \"520.0\"},"
                + " \"tags\": [], \"date\": \"2024-05-02 09:00:00\"}]";
        AnalysisHistoryManager manager = new AnalysisHistoryManager(context);
        assertTrue(manager.addAnalysisHistoryRecord(record(userId, "2024-05-02 09:00:00", "Free SO2", "numerical:true", "FREE_SO2", "mg/l",
                numericalSteps, finalResults("\"numerical\"", numerical), "", "bk-1")));

        // The colour result is dated a day later, so it is row 0 of the history list and the
        // numerical result is row 1.
        storeColourResult("2024-05-03 09:00:00", "Colour", "");
    }

    private static void deleteTree(File file) {
        // `listFiles` returns null for a plain file or a missing path. The null check stops the
        // recursion there, and `delete` then removes the file itself.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private void storeColourResult(String date, String name, String cloudId) {
        ArrayList<SampleRecord> colourSteps = new ArrayList<>();
        colourSteps.add(sample("Nebbiolo", "1", "S3"));
        colourSteps.add(sample("Arneis", "1", "S4"));
        String colour = "[{\"name\": \"Nebbiolo\", \"color\": {\"A420\": \"0.5\", \"A520\": \"0.8\", \"A620\": \"0.2\", \"intensity\": \"1.5\", \"tone\": \"0.625\"},"
                + " \"cielab\": {\"chroma\": \"45.2\", \"hue\": \"20.5\", \"L\": \"35.1\", \"a\": \"42.3\", \"b\": \"15.8\"}, \"tags\": [], \"date\": \"2024-05-03 09:00:00\"},"
                + " {\"name\": \"Arneis\", \"color\": {\"A420\": \"0.3\", \"A520\": \"0.2\", \"A620\": \"0.1\", \"intensity\": \"0.6\", \"tone\": \"1.5\"},"
                + " \"cielab\": {\"chroma\": \"10.0\", \"hue\": \"90.0\", \"L\": \"80.0\", \"a\": \"0.0\", \"b\": \"10.0\"}, \"tags\": [], \"date\": \"2024-05-03 09:00:00\"}]";
        // The backup id is "bk-" plus the name, so deleting this result records "bk-Colour". Any
        // later result stored with a newer date moves the others down a row.
        assertTrue(new AnalysisHistoryManager(context).addAnalysisHistoryRecord(record(userId, date, name, "color:true|cielab:true", "COLOR", "",
                colourSteps, finalResults("\"color\", \"cielab\"", colour), cloudId, "bk-" + name)));
    }

    // ---- opening a result as a user does: history list, row tap ----

    private static void idle() {
        // 200 ms of looper time, enough for posted work and short delays to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 1, 1, 0));
        // a second tap this soon would be a double tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The result screen's tablet layout (native tables and the web chart), as the colour result uses it here. */
    private static void tablet(boolean on) {
        // All four flags go together, so one call switches the whole result screen between the
        // phone and tablet builds.
        AppConstants.tabletMode = on;
        AppConstants.isLargeScreen = on;
        AppConstants.useWebViewCharts = on;
        AppConstants.showWebViewChart = on;
    }

    private static final TimeZone ZONE = TimeZone.getDefault();

    /** A zone that keeps daylight saving time but is outside it now (when the tz data has one). */
    private static void outsideDaylightSavingTime() {
        // The first zone with a DST saving that is not in DST today is used. Its raw offset then
        // equals the actual offset, which the CSV test's time_local check needs. If no zone
        // qualifies, the default zone stays.
        for (String id : TimeZone.getAvailableIDs()) {
            TimeZone zone = TimeZone.getTimeZone(id);
            if (zone.getDSTSavings() != 0 && !zone.inDaylightTime(new Date())) {
                TimeZone.setDefault(zone);
                return;
            }
        }
    }

    @After
    public void phoneAgain() {
        // These flags and the zone are static, so they would leak into later tests without this
        // reset.
        tablet(false);
        AppConstants.webReportMode = false;
        AppConstants.fullScreenWebViewMode = false;
        AppConstants.hideResultTables = false;
        TimeZone.setDefault(ZONE);
    }

    /** Row 0 is the colour result (opened in the tablet layout), row 1 the numerical one. */
    private HistoryExperimentResultActivity openFromHistory(int row) throws InterruptedException {
        // Row 0 opens in the tablet layout and every other row in the phone layout. This holds as
        // long as only the two results stored in setup exist.
        return openFromHistory(row, row == 0);
    }

    private HistoryExperimentResultActivity openFromHistory(int row, boolean tablet) throws InterruptedException {
        // The flags must be set before either screen is built, because the result screen reads
        // them as it builds.
        tablet(tablet);
        // Idling after setup lets the history list load its rows before a row is clicked.
        history = Robolectric.buildActivity(HistoryActivity.class, new Intent(context, HistoryActivity.class)).setup().get();
        idle();
        RecyclerView list = history.findViewById(R.id.analysisList);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The click only queues an intent. The result screen is built from that intent to follow
        // the path a user takes.
        Intent intent = shadowOf(history).getNextStartedActivity();
        HistoryExperimentResultActivity activity = Robolectric.buildActivity(HistoryExperimentResultActivity.class, intent).setup().get();
        View wait = activity.findViewById(R.id.pleaseWaitTV);
        // The loop waits at most 200 rounds of 200 ms looper time and 20 ms real sleep while the
        // wait text is visible. The real sleep lets background threads finish their loading.
        for (int i = 0; i < 200 && wait.getVisibility() == View.VISIBLE; i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        return activity;
    }

    /** Robolectric's WebView shows no page: give the chart view the size its page would have. */
    private static void chartPage(HistoryExperimentResultActivity activity) {
        View webView = activity.findViewById(R.id.cielabWebView);
        // These minimum sizes make the exported chart images 800 by 600, which the Excel and PNG
        // checks assert.
        webView.setMinimumWidth(800);
        webView.setMinimumHeight(600);
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The one file in the folder whose name ends so, which the FileProvider uri names. */
    private File shared(Uri uri, String folder, String ending) {
        File found = null;
        // The folder must exist: `listFiles` on a missing folder returns null and the loop would
        // throw.
        for (File file : new File(folder).listFiles()) {
            if (file.getName().endsWith(ending)) {
                // This fails when two files share the ending, so each check needs exactly one
                // matching file in the folder.
                assertNull(found);
                found = file;
            }
        }
        // The shared uri must be the one the app's FileProvider authority gives for the file
        // found.
        assertEquals(FileProvider.getUriForFile(context, "com.calrerio.smart_analysis_lite.provider", found), uri);
        return found;
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static JsonObject lastEvent(ArrayList<ReportNotUploaded> reports) {
        assertNotNull(reports);
        // The newest queued report must be an event report. Its JSON payload holds the event under
        // "event".
        ReportNotUploaded report = reports.get(reports.size() - 1);
        assertEquals(AppConstants.eventReportType, report.getType());
        return JsonParser.parseString(report.getPayload()).getAsJsonObject().getAsJsonObject("event");
    }

    // ---- jobs ----

    @Test
    public void exportCsvWritesTheRowsOffersShareAndEmailAndQueuesTheEvent() throws Exception {
        // The zone is switched before the screen opens, so the event times use it.
        outsideDaylightSavingTime();
        String folder = AppConstants.appFolderPath + AppConstants.csvExportFolder;

        HistoryExperimentResultActivity activity = openFromHistory(1);
        tap(activity.findViewById(R.id.exportButton));
        tap(latestDialog().findViewById(R.id.csvButton));
        Dialog created = latestDialog();
        // The dialog title names a path relative to the storage root.
        assertEquals("File saved in SmartAnalysis/Exported", ((TextView) created.findViewById(R.id.titleTextView)).getText().toString());
        tap(created.findViewById(R.id.shareButton));
        assertFalse(created.isShowing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // "_samples_2" appears in both the numerical and colour file names, each with two samples.
        File numerical = shared(share.getParcelableExtra(Intent.EXTRA_STREAM), folder, "Free_SO2_samples_2.csv");
        // mg/l results are rounded to the unit, a result above 50 x dilution is written as the threshold text, tag names follow
        assertEquals("Location,Experiment,Date,Parameter,ID,Sample,Result,Unit,Dilution factor,Analysis mode,Batch,Box,Best before\n"
                + "Cellar,-,02-05-2024,Free SO2,S1,Barolo,42.0,mg/l,2,Parallel,B1,X1,2030-01-01,vat\n"
                + "Cellar,-,02-05-2024,Free SO2,S2,Langhe,x > 50.0,mg/l,1,Parallel,B1,X1,2030-01-01\n", text(numerical));

        // Both exports write into the same folder under different endings, so `shared` still finds
        // exactly one match each time.
        activity = openFromHistory(0);
        tap(activity.findViewById(R.id.exportButton));
        tap(latestDialog().findViewById(R.id.csvButton));
        // The view button leads to the email dialog, whose send button starts the chooser checked
        // below.
        tap(latestDialog().findViewById(R.id.viewButton));
        Dialog email = latestDialog();
        ((TextView) email.findViewById(R.id.emailAddressEditText)).setText("lab@mail.example");
        tap(email.findViewById(R.id.sendEmailButton));
        assertFalse(email.isShowing());
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("lab@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        File colour = shared(send.getParcelableExtra(Intent.EXTRA_STREAM), folder, "Colour_samples_2.csv");
        assertEquals("Location,Experiment,Date,Parameter,ID,Sample,A420,A520,A620,Intensity,Tone,Chroma,Hue (\u00b0),L,a,b,Optical path\n"
                + "Cellar,-,03-05-2024,Colour,S3,Nebbiolo,0.5,0.8,0.2,1.5,0.625,45.2,20.5,35.1,42.3,15.8,1.0\n"
                + "Cellar,-,03-05-2024,Colour,S4,Arneis,0.3,0.2,0.1,0.6,1.5,10.0,90.0,80.0,0.0,10.0,1.0\n", text(colour));

        // one export event each, local time without daylight saving outside it
        assertEquals(2, db.countReportsNotUploaded());
        JsonObject event = lastEvent(db.getReportsNotUploaded());
        assertEquals("EXPORTED_CSV", event.get("event_type").getAsString());
        // The session id embeds the stored user's uuid.
        assertEquals("NOTAVAILABLE_uuid-1_-1", event.get("session_id").getAsString());
        long utc = event.get("time_utc").getAsLong();
        // Outside DST, local minus UTC equals the zone's raw offset.
        assertEquals(TimeZone.getDefault().getRawOffset(), event.get("time_local").getAsLong() - utc);
    }

    @Test
    public void exportExcelHoldsTheSameRowsAndTheChartPicture() throws Exception {
        // The Excel export goes to a different folder from the CSV export.
        String folder = AppConstants.storageRoot + AppConstants.exportFolder;
        HistoryExperimentResultActivity activity = openFromHistory(1);
        tap(activity.findViewById(R.id.exportButton));
        tap(latestDialog().findViewById(R.id.excelButton));
        tap(latestDialog().findViewById(R.id.shareButton));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(shared(share.getParcelableExtra(Intent.EXTRA_STREAM), folder, "Free_SO2_samples_2.xls")))) {
            Sheet sheet = wb.getSheet("Free SO2");
            // Every cell is written as text, so `cells` can read each one as a string.
            assertEquals("Location|Experiment|Date|Parameter|ID|Sample|Result|Unit|Dilution factor|Analysis mode|Batch|Box|Best before|", cells(sheet.getRow(0)));
            // the tag values follow the fixed columns
            assertEquals("Cellar|-|02-05-2024|Free SO2|S1|Barolo|42.0|mg/l|2|Parallel|B1|X1|2030-01-01|7|", cells(sheet.getRow(1)));
            assertEquals("Cellar|-|02-05-2024|Free SO2|S2|Langhe|x > 50.0|mg/l|1|Parallel|B1|X1|2030-01-01|", cells(sheet.getRow(2)));
            // Header plus two data rows; the numerical sheet has no chart row.
            assertEquals(2, sheet.getLastRowNum());
        }

        activity = openFromHistory(0);
        // The chart view is given its size before exporting so that the picture has known
        // dimensions.
        chartPage(activity);
        tap(activity.findViewById(R.id.exportButton));
        tap(latestDialog().findViewById(R.id.excelButton));
        tap(latestDialog().findViewById(R.id.shareButton));
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(shared(share.getParcelableExtra(Intent.EXTRA_STREAM), folder, "Colour_samples_2.xls")))) {
            Sheet sheet = wb.getSheet("Colour");
            assertEquals("Location|Experiment|Date|Parameter|ID|Sample|A420|A520|A620|Intensity|Tone|Chroma|Hue (\u00b0)|L|a|b|Optical path|", cells(sheet.getRow(0)));
            assertEquals("Cellar|-|03-05-2024|Colour|S3|Nebbiolo|0.5|0.8|0.2|1.5|0.625|45.2|20.5|35.1|42.3|15.8|1.0|", cells(sheet.getRow(1)));
            assertEquals("Cellar|-|03-05-2024|Colour|S4|Arneis|0.3|0.2|0.1|0.6|1.5|10.0|90.0|80.0|0.0|10.0|1.0|", cells(sheet.getRow(2)));
            // the chart, as a JPEG of the chart view, two rows below the data
            HSSFPicture picture = (HSSFPicture) ((HSSFPatriarch) sheet.getDrawingPatriarch()).getChildren().get(0);
            // The data ends at row 2, and the picture is anchored at row 4.
            assertEquals(4, picture.getClientAnchor().getRow1());
            assertEquals("image/jpeg", picture.getPictureData().getMimeType());
            BufferedImage chart = ImageIO.read(new ByteArrayInputStream(picture.getPictureData().getData()));
            assertEquals(800, chart.getWidth());
            assertEquals(600, chart.getHeight());
        }
        assertEquals("EXPORTED_EXCEL", lastEvent(db.getReportsNotUploaded()).get("event_type").getAsString());
        // Two events: one per Excel export.
        assertEquals(2, db.countReportsNotUploaded());
    }

    private static String cells(Row row) {
        StringBuilder text = new StringBuilder();
        for (Cell cell : row) {
            // `getStringCellValue` throws on a numeric cell, so this helper only reads sheets
            // written as text.
            text.append(cell.getStringCellValue()).append('|');
        }
        return text.toString();
    }

    @Test
    public void saveTheChartAsPngUnderANewName() throws Exception {
        // A third result dated 2024-05-04 takes row 0, so the first chart saved below belongs to
        // "Colour 2" and row 1 opens "Colour".
        storeColourResult("2024-05-04 09:00:00", "Colour 2", "");
        // `storeTwoResults` cleared the app folder, so this folder starts empty and ends with
        // exactly the two saved PNGs.
        File folder = new File(AppConstants.appFolderPath + File.separator + AppConstants.chartImagesFolder);

        Dialog dialog = pngDialog(openFromHistory(0, true));
        ((TextView) dialog.findViewById(R.id.fileName)).setText("cellar");
        // `performClick` is used on the dialog's OK button, so no tap pause follows.
        dialog.findViewById(R.id.okButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("File saved in " + folder.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        BufferedImage chart = ImageIO.read(new File(folder, "cellar.png"));
        assertEquals(800, chart.getWidth());
        assertEquals(600, chart.getHeight());

        // the other result's chart: the name is taken, another one is saved
        dialog = pngDialog(openFromHistory(1, true));
        ((TextView) dialog.findViewById(R.id.fileName)).setText("cellar");
        dialog.findViewById(R.id.okButton).performClick();
        // A taken name keeps the dialog open with a toast and writes nothing, as the count of two
        // files below confirms.
        assertTrue(dialog.isShowing());
        assertEquals("A file with this name already exists", ShadowToast.getTextOfLatestToast());
        ((TextView) dialog.findViewById(R.id.fileName)).setText("cellar 2");
        dialog.findViewById(R.id.okButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, folder.list().length);
        assertEquals(800, ImageIO.read(new File(folder, "cellar 2.png")).getWidth());
    }

    private Dialog pngDialog(HistoryExperimentResultActivity activity) {
        // The size is set before the tap, so the PNG is 800 by 600.
        chartPage(activity);
        tap(activity.findViewById(R.id.saveCielabChartAsPngButton));
        return latestDialog();
    }

    @Test
    public void pdfReportIsWrittenAndOpenedOrShared() throws Exception {
        HistoryExperimentResultActivity activity = openFromHistory(1);
        Dialog created = pdfDialog(activity);
        assertEquals("PDF saved in " + AppConstants.pdfDirectory, ((TextView) created.findViewById(R.id.titleTextView)).getText().toString());
        tap(created.findViewById(R.id.viewButton));
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // `shared` looks for any ".pdf" file in the folder, so this file is deleted afterwards to
        // leave a single match for the colour report.
        File numerical = shared(view.getData(), AppConstants.pdfDirectory, ".pdf");
        try (PDDocument document = PDDocument.load(numerical)) {
            assertEquals(1, document.getNumberOfPages());
            // The PDF text shows the stored values unscaled: 42.46 with two decimals and Langhe's
            // 120.0 rather than the threshold text used on screen and in the exports.
            assertEquals("Free SO2\nCellar - 2024-05-02 09:00:00\nAnalysis mode: P\n"
                    + "ID:S1\nSample:Barolo\nDilution factor:2\nResult: 42.46\n"
                    + "ID:S2\nSample:Langhe\nDilution factor:1\nResult: 120.0\n", new PDFTextStripper().getText(document));
        }
        assertTrue(numerical.delete());

        // a colour report waits for the web chart, then holds the tables' pictures and the chart on its own page
        activity = openFromHistory(0);
        chartPage(activity);
        tap(activity.findViewById(R.id.createPDFButton));
        // The first tap only shows this toast while the web chart has not loaded.
        assertEquals("Please wait: the chart is being drawn", ShadowToast.getTextOfLatestToast());
        WebView webView = activity.findViewById(R.id.cielabWebView);
        // Finishing the chart page by hand lets the second tap, made inside `pdfDialog`, produce
        // the report.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        created = pdfDialog(activity);
        tap(created.findViewById(R.id.shareButton));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File colour = shared(share.getParcelableExtra(Intent.EXTRA_STREAM), AppConstants.pdfDirectory, ".pdf");
        try (PDDocument document = PDDocument.load(colour)) {
            assertEquals(2, document.getNumberOfPages());
            assertTrue(new PDFTextStripper().getText(document).startsWith("Colour\nCellar - 2024-05-03 09:00:00\n"));
            // colour and CIELAB tables on the first page, the chart on the second
            assertEquals(2, images(document.getPage(0)));
            assertEquals(1, images(document.getPage(1)));
        }
        // Two events: one per PDF report.
        assertEquals(2, db.countReportsNotUploaded());
        assertEquals("EXPORTED_PDF", lastEvent(db.getReportsNotUploaded()).get("event_type").getAsString());
    }

    private static int images(PDPage page) throws Exception {
        int images = 0;
        // Only image XObjects are counted; form XObjects on the page are skipped.
        for (COSName name : page.getResources().getXObjectNames()) {
            if (page.getResources().isImageXObject(name)) {
                images++;
            }
        }
        return images;
    }

    private Dialog pdfDialog(HistoryExperimentResultActivity activity) throws InterruptedException {
        // The dialog shown before the tap is kept so that the loop can wait for a different one.
        Dialog before = latestDialog();
        tap(activity.findViewById(R.id.createPDFButton));
        // The loop waits up to 200 rounds for a new dialog, since the report is written off the
        // main thread.
        for (int i = 0; i < 200 && latestDialog() == before; i++) {
            idle();
            Thread.sleep(20);
        }
        return latestDialog();
    }

    /** Robolectric's WebView renders nothing and has no print adapter: this one prints the page as one A4-sized PDF page. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            return new PrintDocumentAdapter() {
                private PrintAttributes attributes;

                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel,
                                     LayoutResultCallback callback, Bundle extras) {
                    // The layout step stores the chosen attributes. The write step reads the media
                    // size from them, so a write before a layout would find them null.
                    attributes = newAttributes;
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).setPageCount(1).build(), true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel, WriteResultCallback callback) {
                    PrintAttributes.MediaSize size = attributes.getMediaSize();
                    try (PDDocument document = new PDDocument()) {
                        // Mils are thousandths of an inch and PDF points are 1/72 inch. A4 is 8270
                        // by 11690 mils, which gives 595.44 by 841.68 points.
                        document.addPage(new PDPage(new PDRectangle(size.getWidthMils() * 72f / 1000, size.getHeightMils() * 72f / 1000)));
                        document.save(new FileOutputStream(destination.getFileDescriptor()));
                        // The callback reports the requested ranges as written, which ends the
                        // print job.
                        callback.onWriteFinished(pages);
                    } catch (Exception e) {
                        callback.onWriteFailed(e.getMessage());
                    }
                }
            };
        }
    }

    @Test
    @Config(shadows = PrintingWebView.class)
    public void pdfOfTheWebReportIsPrintedOnA4() throws Exception {
        // These flags switch the screen to the full-screen web report without native tables.
        // `phoneAgain` resets them.
        AppConstants.webReportMode = true;
        AppConstants.fullScreenWebViewMode = true;
        AppConstants.hideResultTables = true;
        // A second colour result makes both rows 0 and 1 colour results, so the print runs once
        // for each.
        storeColourResult("2024-05-04 09:00:00", "Colour 2", "");
        for (int row = 0; row < 2; row++) {
            HistoryExperimentResultActivity activity = openFromHistory(row, true);
            WebView webView = activity.findViewById(R.id.cielabWebView);
            assertEquals("file:///android_asset/cielab_chart_v2/index.html", shadowOf(webView).getLastLoadedUrl());
            // the report page's PDF button
            ((HistoryExperimentResultFragment.JsBridge) shadowOf(webView).getJavascriptInterface("Android")).exportPdf();
            idle();
            // The page is told that export has finished through a javascript: load.
            assertEquals("javascript:finishedExportingToPdf()", shadowOf(webView).getLastLoadedUrl());
            assertFalse(latestDialog().isShowing());
            assertEquals("File saved in SmartAnalysis/Exported", ShadowToast.getTextOfLatestToast());
            File[] printed = new File(AppConstants.pdfDirectory).listFiles();
            // The printed file is deleted at the end of each pass, so each pass finds exactly one.
            assertEquals(1, printed.length);
            // The file name is "SmartAnalysis_" followed by digits, underscores and dashes.
            assertTrue(printed[0].getName().matches("SmartAnalysis_[0-9_-]+\\.pdf"));
            try (PDDocument document = PDDocument.load(printed[0])) {
                assertEquals(595.44f, document.getPage(0).getMediaBox().getWidth(), 0.01f);
                assertEquals(841.68f, document.getPage(0).getMediaBox().getHeight(), 0.01f);
            }
            assertTrue(printed[0].delete());
        }
    }

    @Test
    public void deleteResultAfterConfirmingTellsTheHistoryAndRemembersTheBackupId() throws Exception {
        // demo mode refuses
        HistoryExperimentResultActivity activity = openFromHistory(1);
        AppConstants.demoMode = true;
        // The flag is turned off right after the tap, since the refusal is decided on the tap
        // itself.
        tap(activity.findViewById(R.id.deleteResultButton));
        AppConstants.demoMode = false;
        assertEquals("Not available in demo mode", ShadowToast.getTextOfLatestToast());
        // Both results remain stored after the refusal.
        assertEquals(2, db.countCompletedResults());

        // a cancelled delete leaves the result
        tap(activity.findViewById(R.id.deleteResultButton));
        AlertDialog confirm = (AlertDialog) latestDialog();
        assertEquals("Delete this result?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, db.countCompletedResults());
        // Cancelling leaves the screen open.
        assertFalse(activity.isFinishing());

        // Row 1 (numerical) is deleted first, then row 0 (colour). Each time the remaining count
        // equals the row just deleted (1, then 0) in both the database and the history list.
        for (int row = 1; row >= 0; row--) {
            activity = openFromHistory(row);
            RecyclerView list = history.findViewById(R.id.analysisList);
            tap(activity.findViewById(R.id.deleteResultButton));
            ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // A confirmed delete finishes the result screen, and the history list shrinks with it.
            assertTrue(activity.isFinishing());
            assertEquals(row, db.countCompletedResults());
            assertEquals(row, list.getAdapter().getItemCount());
        }
        // the backup ids wait for the next sync, which deletes them on the backup server
        assertEquals("bk-1,bk-Colour", db.getUser().getDeletedResultsWhileOffline());
    }

    /** Taps upload, confirms, and waits for the dialog that answers. */
    private String upload(HistoryExperimentResultActivity activity) throws InterruptedException {
        tap(activity.findViewById(R.id.uploadToCloudButton));
        AlertDialog confirm = (AlertDialog) latestDialog();
        // Every upload here starts with this confirmation.
        assertEquals("Upload this result to the cloud?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The loop waits up to 300 rounds while the confirmation or a progress dialog is still the
        // latest dialog. The message of the next dialog is the answer.
        for (int i = 0; i < 300 && (latestDialog() == confirm || latestDialog() instanceof ProgressDialog); i++) {
            idle();
            Thread.sleep(20);
        }
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void cloudUploadIsRefusedWithoutTheKitsLicence() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        AesCrypto.flagSet = true;
        try {
            // the licence server has no licence for anyone; with the backup unpaid the expiry check answers first
            assertEquals("Your backup service has expired", upload(openFromHistory(1)));
            // Once the backup is paid, the expiry no longer answers and the missing licence does.
            backend.setPaid("ada", BackendStandIn.BACKUP);
            assertEquals("The licence for this analysis is missing", upload(openFromHistory(0)));
            // Both attempts posted to the licence path, each with the username.
            assertEquals(2, backend.received("/lb").size());
            assertEquals("ada", JsonParser.parseString(backend.received("/lb").get(0)).getAsJsonObject().get("username").getAsString());
            // nothing reached the token or GraphQL paths, and no cloud id was stored
            assertEquals(2, backend.requests().size());
            assertTrue(backend.cloudUploads("ada").isEmpty());
            // The newest history row keeps an empty cloud id.
            assertEquals("", db.getHistoryPage(0, "DATE", "DESC").get(0).getCloudResultId());
        } finally {
            AesCrypto.flagSet = false;
            backend.stop();
        }
    }

    @Test
    public void cloudUploadBranchesBeforeTheLicenceServer() throws Exception {
        // The third result has cloud id "cloud-7". Dated 2024-05-04, it is row 0, and tapping
        // upload answers at once without any confirmation.
        storeColourResult("2024-05-04 09:00:00", "Colour 2", "cloud-7");
        HistoryExperimentResultActivity activity = openFromHistory(0, true);
        tap(activity.findViewById(R.id.uploadToCloudButton));
        assertEquals("This result is already in the cloud", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());

        HistoryExperimentResultActivity second = openFromHistory(1, true);
        // Row 1 is the stored "Colour" result. Demo mode refuses it with a toast before any
        // dialog.
        AppConstants.demoMode = true;
        tap(second.findViewById(R.id.uploadToCloudButton));
        AppConstants.demoMode = false;
        assertEquals("Not available in demo mode", ShadowToast.getTextOfLatestToast());

        // offline: the licence cannot be checked
        ShadowToast.reset();
        tap(openFromHistory(2, false).findViewById(R.id.uploadToCloudButton));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals("The device is not online", ShadowToast.getTextOfLatestToast());
        // The confirmation is gone, and the offline answer comes as a toast, not a dialog.
        assertFalse(latestDialog().isShowing());
    }
}
