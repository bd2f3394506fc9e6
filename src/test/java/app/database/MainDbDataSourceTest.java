/*
 * Tests MainDbDataSource and AnalysisHistoryManager against the Robolectric application's
 * database. The first test covers signing in, saving results, reading back a sorted history page,
 * counting results and tracking backups, and signing out. The second covers the queue of reports
 * not yet uploaded. Each test opens its own data source and first checks the empty state, so it
 * depends on Robolectric giving every test a fresh application.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calrerio.smart_analysis_lite.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis_lite.model.Session;
import com.calrerio.smart_analysis_lite.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.analysis.ReportNotUploaded;
import app.analysis.SampleRecord;

@RunWith(RobolectricTestRunner.class)
public class MainDbDataSourceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a result with one sample step and fixed values in every other column, so later
     * asserts can check that each column comes back unchanged; only the user, creation time, name,
     * kit type and over vary.
     */
    private static AnalysisHistoryRecordDescriptor result(long userId, String createdAt, String name, String kitType, int over) {
        ArrayList<SampleRecord> steps = new ArrayList<>();
        steps.add(new SampleRecord("sample", "0.41;0.52", "Barolo", "b1", "READ_SAMPLE_BLOCK", "L7", "1;1", 10f, "1", "S1",
                1L, 2L, "20", "21", "22", "23", 3L, 4L, "90", "89"));
        return new AnalysisHistoryRecordDescriptor(createdAt, userId, 2, steps, name, "{\"graph\":1}", 5L, "numerical:true", 520f,
                "so2", 9L, "Cellar", 45.1, 7.6, kitType, "B1", "R1", "X1", "2030-01-01", 2, "1;2", "mg/L", 0.5f, 9.5f, over,
                "/files", "state", "my run", "{}", "QR", "", "final", 60L, 600L, "exec", "fmt", "tank", "steel", "100", "inox",
                "2024-01-01", "still", "red", "wine", "nebbiolo", "90", "2021", "vy", "dep", "farm", "wh", 3,
                new ArrayList<Object>(), "", 0, "RING");
    }

    @Test
    public void signedInUserStoresAndReadsBackResults() {
        MainDbDataSource db = new MainDbDataSource(context);

        // Before anything is inserted, the session and the user read back as null, not as empty
        // objects.
        assertTrue(db.isSessionEmpty());
        assertNull(db.getCurrentSession());
        assertNull(db.getUser());

        long userId = db.insertUser(new User(0L, "Ada", "Rossi", "ada", "Lab", "ada@mail.example", "pw", "2024-05-01 10:00:00",
                "m1", "", "cloud-42", "admin", "3", "IT", "", "uuid-1", ""));
        // The session refers to the id that insertUser returned, and getCurrentSession must give
        // that id back as getmUserId.
        db.insertSession(new Session(userId, "2024-05-01 10:00:00", "tok", 3600, "bearer", "read", "refresh"));

        assertFalse(db.isSessionEmpty());
        assertEquals(userId, db.getCurrentSession().getmUserId());
        assertEquals("tok", db.getCurrentSession().getToken());
        User user = db.getUser();
        assertEquals("ada", user.getmUsername());
        assertEquals("admin", user.getmRole());
        assertEquals("cloud-42", user.getmCloudUserId());

        AnalysisHistoryManager manager = new AnalysisHistoryManager(context);
        assertTrue(manager.addAnalysisHistoryRecord(result(userId, "2024-05-02 09:00:00", "SO2", "KIT-A", 1)));
        assertTrue(manager.addAnalysisHistoryRecord(result(userId, "2024-05-03 09:00:00", "pH", "KIT-B", 1)));
        // This record has over set to 0; it is stored, but the checks below show it is left out of
        // the history page and of the counts.
        assertTrue(manager.addAnalysisHistoryRecord(result(userId, "2024-05-04 09:00:00", "Unfinished", "KIT-A", 0)));

        // Page 0 is sorted by DATE descending and holds only the two records with over 1, so the
        // newest entry is pH from 2024-05-03 and not the later unfinished run.
        ArrayList<AnalysisHistoryRecordDescriptor> page =
                new AnalysisHistoryManager(context, 0, "DATE", "DESC").getAnalysisHistoryList();
        assertEquals(2, page.size());
        AnalysisHistoryRecordDescriptor newest = page.get(0);
        assertEquals("pH", newest.getExperimentName());
        assertEquals("2024-05-03 09:00:00", newest.getCreatedAt());
        assertEquals(userId, newest.getUserId());
        assertEquals("{\"graph\":1}", newest.getComposerExperimentJson());
        assertEquals(5L, newest.getComposerExperimentId());
        assertEquals("Cellar", newest.getLocationDescription());
        assertEquals("KIT-B", newest.getKitType());
        assertEquals(600L, newest.getKineticsAnalysisTotalDuration());
        assertEquals("wh", newest.getColWarehouse());
        assertEquals(3, newest.getCalibrationFunctionVersion());
        assertEquals("RING", newest.getSmartRingTestQR());
        assertEquals("Barolo", newest.getStepResults().get(0).getSampleName());
        // Page 12 lies past the last record, and the call returns null rather than an empty list.
        assertNull(db.getHistoryPage(12, "DATE", "DESC"));

        // Two KIT-A records were added, but only one is counted because the record with over 0 is
        // excluded here too.
        assertEquals(1, db.countResultsByKitType("KIT-A"));
        // Two results wait for backup, again without the unfinished one, and "-1" is returned
        // while no backup id has been stored.
        assertEquals(2, db.countResultsToBackup());
        assertEquals("-1", db.getLastBackupId());
        // The backup is marked at the SO2 record's creation time, which leaves only the later pH
        // record to back up and makes it the first result not uploaded.
        db.updateBackupMicroserviceId("17", "2024-05-02 09:00:00");
        assertEquals(1, db.countResultsToBackup());
        assertEquals("17", db.getLastBackupId());
        assertEquals("pH", db.getFirstNotUploadedResult().getExperimentName());

        // The call's return value is checked against 0; after the call, both the session and the
        // user read back as empty.
        assertEquals(0, db.deleteSession());
        assertTrue(db.isSessionEmpty());
        assertNull(db.getUser());
    }

    @Test
    public void reportsNotUploadedQueueSkipsDuplicatesAndEmpties() {
        MainDbDataSource db = new MainDbDataSource(context);

        assertNull(db.getReportsNotUploaded());
        // The id returned by the first insert is compared further down with the id that the queue
        // reports.
        long first = db.insertReportNotUploaded("{\"e\":1}", "event");
        db.insertReportNotUploaded("{\"u\":2}", "usage");
        // A payload and type that are already queued are refused with -1 and no row is added, so
        // the count stays at 2.
        assertEquals(-1, db.insertReportNotUploaded("{\"e\":1}", "event"));
        assertEquals(2, db.countReportsNotUploaded());

        // The queue returns the reports in the order they were inserted.
        ArrayList<ReportNotUploaded> reports = db.getReportsNotUploaded();
        assertEquals(first, reports.get(0).getId());
        assertEquals("{\"e\":1}", reports.get(0).getPayload());
        assertEquals("usage", reports.get(1).getType());

        for (ReportNotUploaded report : reports) {
            // Each delete by id removes exactly one row; once the queue is empty,
            // getReportsNotUploaded returns null again.
            assertEquals(1, db.deleteReportNotUploaded(report.getId()));
        }
        assertEquals(0, db.countReportsNotUploaded());
        assertNull(db.getReportsNotUploaded());
    }
}
