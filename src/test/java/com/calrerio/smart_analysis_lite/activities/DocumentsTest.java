/*
 * Runs DocDownloadsActivity and PdfRenderActivityForDownloadedDocs under Robolectric against a
 * local FTP server started for each test. setUp empties the documents folder, stores a signed-in
 * user and session, and sets AesCrypto.flagSet; tearDown destroys any screen still open, stops the
 * server and clears the flag. Downloads finish off the main thread, so the tests poll with
 * waitFor, which idles the main looper between checks and fails after 15 seconds. Downloaded files
 * are compared byte for byte with what the server serves, and the record kept in shared
 * preferences is checked as well.
 */
package com.calrerio.smart_analysis_lite.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.model.Session;
import com.calrerio.smart_analysis_lite.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.database.MainDbDataSource;
import stubs.server.FtpStandIn;
import stubs.server.ShadowPdfRenderer;

/** The documents screen (list, download, offline) and the viewer of a downloaded document. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    private FtpStandIn ftp;
    private ActivityController<DocDownloadsActivity> controller;
    /**
     * Built from the app's own constants, so the test reads and clears exactly the folder the
     * activity writes to.
     */
    private final File docsDir = new File(AppConstants.STORAGE_ROOT_DIR, AppConstants.DOCS_DIR_NAME);

    @Before
    public void setUp() throws Exception {
        // the app's documents folder and the FileProvider's external root are one folder
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(AppConstants.STORAGE_ROOT_DIR));
        // Files left by an earlier test are deleted so a download check cannot pass on an old
        // copy; listFiles gives null while the folder does not exist yet, and the loop condition
        // allows for that.
        File[] old = docsDir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        MainDbDataSource db = new MainDbDataSource(RuntimeEnvironment.getApplication());
        // The documents screen is opened with a user and a session already in the database.
        long userId = db.insertUser(new User(0L, "Ada", "Rossi", "ada", "Lab", "ada@mail.example", "pw",
                "2024-05-01 10:00:00", "m1", "", "", "user", "3", "IT", "", "uuid-1", ""));
        db.insertSession(new Session(userId, "2024-05-01 10:00:00", "tok", 3600, "bearer", "read", "refresh"));
        // The offline test clears this flag when it stops the server and sets it again when the
        // server restarts, so the flag and the server are switched as a pair.
        AesCrypto.flagSet = true;
        ftp = FtpStandIn.start();
    }

    @After
    public void tearDown() {
        // Skips a controller that a test already destroyed; controller is null in the viewer
        // tests, which never call openDocuments.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        ftp.stop();
        AesCrypto.flagSet = false;
    }

    @Test
    public void listShowsTheServedDocumentsByCategory() {
        DocDownloadsActivity activity = openDocuments();

        TableLayout handbook = activity.findViewById(R.id.docTL);
        TableLayout tips = activity.findViewById(R.id.tipsTL);
        // Each table has a heading row plus one row per document, so 2 children means one
        // document; a category with no documents has no rows at all, not even the heading.
        assertEquals(2, handbook.getChildCount());
        assertEquals(getString(R.string.handbook_table_name), cell(handbook, 0).getText().toString());
        assertEquals("handbook_en.pdf", cell(handbook, 1).getText().toString());
        assertEquals(2, tips.getChildCount());
        assertEquals("tips_en.pdf", cell(tips, 1).getText().toString());
        assertEquals(0, ((TableLayout) activity.findViewById(R.id.guidelinesTL)).getChildCount());
        assertEquals(0, ((TableLayout) activity.findViewById(R.id.othersTL)).getChildCount());
        // The tips and guidelines checkboxes follow whether their category has documents, and the
        // offline pane stays hidden while the server answers.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tipsCheckbox).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.guidelinesCheckbox).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.offlineTVContainer).getVisibility());
    }

    @Test
    public void aServedFileWithoutMetadataIsListedUnderOthers() throws Exception {
        // The file is served without metadata, with the tips bytes as its content; it has to land
        // under others while tips keeps its own entry.
        ftp.serveUnlisted("notes.pdf", ftp.bytesOf("tips_en.pdf"));
        DocDownloadsActivity activity = openDocuments();

        assertEquals("notes.pdf", cell(activity.findViewById(R.id.othersTL), 1).getText().toString());
        assertEquals("tips_en.pdf", cell(activity.findViewById(R.id.tipsTL), 1).getText().toString());
    }

    @Test
    public void documentsDownloadAndATappedOneOpensInTheViewer() throws Exception {
        DocDownloadsActivity activity = openDocuments();
        // The list appears before the downloads end, so the test polls until both files have the
        // served length and a record.
        waitFor(() -> downloaded("handbook_en.pdf") && downloaded("tips_en.pdf"));

        assertArrayEquals(ftp.bytesOf("handbook_en.pdf"), Files.readAllBytes(new File(docsDir, "handbook_en.pdf").toPath()));
        assertArrayEquals(ftp.bytesOf("tips_en.pdf"), Files.readAllBytes(new File(docsDir, "tips_en.pdf").toPath()));
        String recorded = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), 0)
                .getString("downloaded_files_data", "");
        // The record is JSON stored under downloaded_files_data, and on failure the message prints
        // all of it.
        assertTrue(recorded, recorded.contains("\"file_name\":\"tips_en.pdf\"") && recorded.contains("\"version\":\"1\""));

        // a tap on a row fetches the document again and opens it
        new File(docsDir, "tips_en.pdf").delete();
        // Only an ACTION_UP is sent, at half the row's width and one pixel below its top; that
        // single event opens the row here.
        tap(cell(activity.findViewById(R.id.tipsTL), 1), 0.5f);
        Intent opened = waitForStartedActivity(activity);
        assertEquals(PdfRenderActivityForDownloadedDocs.class.getName(), opened.getComponent().getClassName());
        assertEquals("tips_en.pdf", opened.getStringExtra("fileName"));
        // Once the viewer has been started, the deleted file holds the served bytes again.
        assertArrayEquals(ftp.bytesOf("tips_en.pdf"), Files.readAllBytes(new File(docsDir, "tips_en.pdf").toPath()));
    }

    @Test
    public void offlineShowsTheOfflinePaneAndTheListComesBackOnline() throws Exception {
        openDocuments();
        // Also waits until the latest dialog is closed, so the screen is idle before it is
        // destroyed.
        waitFor(() -> downloaded("handbook_en.pdf") && downloaded("tips_en.pdf")
                && !ShadowDialog.getLatestDialog().isShowing());
        controller.pause().stop().destroy();
        // a closed documents screen stops its connectivity monitor
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getMethodName().equals("monitorConnectivity")));

        // With the server down and the flag cleared, the screen opened next has to show the
        // offline pane.
        ftp.stop();
        AesCrypto.flagSet = false;
        // openDocuments still returns, because the handbook table is filled from the files already
        // on the device.
        DocDownloadsActivity activity = openDocuments();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offlineTVContainer).getVisibility());
        // the downloaded documents stay listed from the device
        assertEquals("handbook_en.pdf", cell(activity.findViewById(R.id.docTL), 1).getText().toString());

        // back online: the connectivity monitor shows a fresh documents screen read from the server
        Fragment offline = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The restarted server replaces the old one in ftp, so tearDown stops the new one.
        ftp = FtpStandIn.start();
        AesCrypto.flagSet = true;
        // A new fragment alone is not enough; its tips table must also hold a document row before
        // the checks run.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != offline
                && ((TableLayout) activity.findViewById(R.id.tipsTL)).getChildCount() > 1);
        assertEquals(View.GONE, activity.findViewById(R.id.offlineTVContainer).getVisibility());
        assertEquals("tips_en.pdf", cell(activity.findViewById(R.id.tipsTL), 1).getText().toString());
    }

    @Test
    @Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
    public void viewerPagesThroughADocumentAndSharesItThroughTheFileProvider() throws Exception {
        // a downloaded two-page document, the second page in landscape
        String pdf = "%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
                + "2 0 obj <</Type /Pages /Kids [3 0 R 4 0 R] /Count 2>> endobj\n"
                + "3 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 612 792]>> endobj\n"
                + "4 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 792 612]>> endobj\n"
                + "trailer <</Root 1 0 R>>\n%%EOF\n";
        // setUp only deletes the folder's files and never creates the folder, so it is created
        // here if missing.
        docsDir.mkdirs();
        // ISO-8859-1 maps each char to one byte, so the file holds the string unchanged and can be
        // compared back as a string at the end.
        Files.write(new File(docsDir, "guide_en.pdf").toPath(), pdf.getBytes(StandardCharsets.ISO_8859_1));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfRenderActivityForDownloadedDocs.class);
        intent.putExtra("fileName", "guide_en.pdf");
        ActivityController<PdfRenderActivityForDownloadedDocs> viewer =
                Robolectric.buildActivity(PdfRenderActivityForDownloadedDocs.class, intent).setup();
        PdfRenderActivityForDownloadedDocs activity = viewer.get();
        ImageView page = activity.findViewById(R.id.pdf_image);
        View previous = activity.findViewById(R.id.buttonPreDoc);
        View next = activity.findViewById(R.id.buttonNextDoc);

        // With the PdfRenderer shadows set for this test, the drawable width follows each page's
        // MediaBox: 612 for the first page and 792 for the landscape second page.
        assertEquals(612, page.getDrawable().getIntrinsicWidth());
        // The paging buttons are disabled at the ends: previous on the first page and next on the
        // last.
        assertFalse(previous.isEnabled());
        next.performClick();
        assertEquals(792, page.getDrawable().getIntrinsicWidth());
        assertFalse(next.isEnabled());
        previous.performClick();
        assertEquals(612, page.getDrawable().getIntrinsicWidth());
        assertTrue(next.isEnabled());
        // two fingers spreading apart zoom the page in
        float fitted = scaleOf(page);
        // The fingers spread from 200 to 300 pixels apart, a span ratio of 1.5, and the page's
        // scale has to grow by more than 20 percent.
        pinch(page, 200, 300);
        assertTrue(scaleOf(page) > fitted * 1.2f);

        activity.findViewById(R.id.shareFile).performClick();
        // Sharing starts a chooser that wraps an ACTION_SEND intent; its stream is a content uri
        // under the app's FileProvider authority, and reading it gives back the original bytes.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calrerio.smart_analysis_lite.provider", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals(pdf, new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
        }
        viewer.pause().stop().destroy();
    }

    @Test
    public void viewerOfADocumentNoLongerOnTheDeviceOpensWithoutPagingAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfRenderActivityForDownloadedDocs.class);
        intent.putExtra("fileName", "gone_en.pdf");
        ActivityController<PdfRenderActivityForDownloadedDocs> viewer =
                Robolectric.buildActivity(PdfRenderActivityForDownloadedDocs.class, intent).setup();

        // With no file on the device the viewer still opens, and both paging buttons are disabled.
        assertFalse(viewer.get().findViewById(R.id.buttonNextDoc).isEnabled());
        assertFalse(viewer.get().findViewById(R.id.buttonPreDoc).isEnabled());
        viewer.pause().stop().destroy();
    }

    /**
     * Keeps the controller for tearDown and returns once the handbook table has a document row
     * below its heading.
     */
    private DocDownloadsActivity openDocuments() {
        // as the account screen's documents button starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocDownloadsActivity.class);
        controller = Robolectric.buildActivity(DocDownloadsActivity.class, intent).setup();
        DocDownloadsActivity activity = controller.get();
        waitFor(() -> ((TableLayout) activity.findViewById(R.id.docTL)).getChildCount() > 1);
        return activity;
    }

    private boolean downloaded(String name) {
        String recorded = RuntimeEnvironment.getApplication().getSharedPreferences(
                getString(R.string.preference_file_key), 0).getString("downloaded_files_data", "");
        // A missing file has length 0, so this stays false until the file is complete; a saved
        // file still counts only once its quoted name appears in the record.
        return new File(docsDir, name).length() == ftp.bytesOf(name).length && recorded.contains("\"" + name + "\"");
    }

    /**
     * Reads the first view of the given row as a TextView; row 0 is the category heading.
     */
    private static TextView cell(TableLayout table, int row) {
        return (TextView) ((TableRow) table.getChildAt(row)).getChildAt(0);
    }

    /**
     * The event's down time equals its event time, and where is the fraction of the view's width
     * at which the tap lands.
     */
    private static void tap(View view, float where) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                loc[0] + view.getWidth() * where, loc[1] + 1, 0));
    }

    private static float scaleOf(ImageView view) {
        float[] values = new float[9];
        // The x scale of the image matrix serves as the page's zoom level.
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Sends the first finger down, then the second finger down, then five moves that widen the
     * span in equal steps (200 to 300 gives 220, 240, 260, 280 and 300), then the second finger
     * up; no final ACTION_UP is sent.
     */
    private static void pinch(View view, float fromSpan, float toSpan) {
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - fromSpan / 2, cy, 0));
        // Pointer index 1 in the action's upper bits marks the second finger as the one going
        // down.
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, fromSpan));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(twoFingers(t + 10L * i, MotionEvent.ACTION_MOVE, cx, cy, fromSpan + (toSpan - fromSpan) * i / 5));
        }
        view.dispatchTouchEvent(twoFingers(t + 60, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, toSpan));
    }

    private static MotionEvent twoFingers(long time, int action, float cx, float cy, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Both fingers lie on a horizontal line through the centre, span apart: with cx 150
            // and span 200 they sit at 50 and 250.
            coords[i].x = cx + (i == 0 ? -span : span) / 2;
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // After the coordinates come meta state and button state 0, x and y precision 1, and
        // device id, edge flags, source and flags all 0.
        return MotionEvent.obtain(time - 60, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static Intent waitForStartedActivity(android.app.Activity activity) {
        // The one-element array lets the lambda keep the intent, because getNextStartedActivity
        // removes the intent from the queue when it is read.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Checks the condition every 50 ms while idling the main looper, fails with "timed out" after
     * 15 seconds of wall time, and idles once more after success so that work posted last also
     * runs.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
