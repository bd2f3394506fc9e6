/*
 * Checks that UploadDiagnosticsAndErrorReportsToBackendService sends the stored, not-yet-uploaded
 * reports to a local test backend, each to the path of its report type, and removes them from the
 * database. The static fields AppConstants.pauseSendDiagnostics and uploadInProgress are reset
 * before each test, and the pause flag again afterwards, because the tests toggle them and static
 * fields outlive a single test.
 */
package com.calrerio.smart_analysis_lite.services;

import static com.calrerio.smart_analysis_lite.services.ServiceTestSupport.startAndWait;
import static com.calrerio.smart_analysis_lite.services.ServiceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

import app.analysis.AppConstants;
import app.database.MainDbDataSource;
import stubs.server.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class UploadDiagnosticsAndErrorReportsToBackendServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final MainDbDataSource db = new MainDbDataSource(context);
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        AppConstants.pauseSendDiagnostics = false;
        AppConstants.uploadInProgress = false;
    }

    @After
    public void tearDown() {
        AppConstants.pauseSendDiagnostics = false;
        backend.stop();
    }

    @Test
    public void storedReportsAreSentByTypeAndRemoved() throws Exception {
        // a report of a type no upload knows is dropped, and the ones after it still go
        db.insertReportNotUploaded("{\"old\":1}", "RETIRED_TYPE");
        db.insertReportNotUploaded("{\"clock\":\"2024-05-01T10:00:00Z\"}", AppConstants.utcReportType);
        db.insertReportNotUploaded("{\"event\":\"pdf_export\"}", AppConstants.eventReportType);

        // Returns once the service has stopped itself, waiting at most 30 s.
        startAndWait(UploadDiagnosticsAndErrorReportsToBackendService.class, 30).destroy();

        // The UTC report goes to /utc-clock and the event report to /r4, each with its stored body
        // unchanged.
        assertEquals(Collections.singletonList("{\"clock\":\"2024-05-01T10:00:00Z\"}"), backend.received("/utc-clock"));
        assertEquals(Collections.singletonList("{\"event\":\"pdf_export\"}"), backend.received("/r4"));
        // All three rows are gone, the one of unknown type included.
        assertEquals(0, db.countReportsNotUploaded());
    }

    @Test
    public void reportsAreKeptWhileSendingIsPausedAndSentWhenItResumes() throws Exception {
        db.insertReportNotUploaded("{\"event\":\"pdf_export\"}", AppConstants.eventReportType);
        // Paused before the service starts, so it finds a report it must not send yet.
        AppConstants.pauseSendDiagnostics = true;

        ServiceController<UploadDiagnosticsAndErrorReportsToBackendService> service =
                Robolectric.buildService(UploadDiagnosticsAndErrorReportsToBackendService.class).create().startCommand(0, 1);
        // After one second of pause, nothing has been sent and the row is still stored.
        Thread.sleep(1000);
        assertEquals(1, db.countReportsNotUploaded());
        assertTrue(backend.received("/r4").isEmpty());

        AppConstants.pauseSendDiagnostics = false;
        // After the pause is lifted, the service must send the report and stop within 30 s.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 30);
        assertEquals(1, backend.received("/r4").size());
        assertEquals(0, db.countReportsNotUploaded());
        // The service clears the in-progress flag when it finishes.
        assertFalse(AppConstants.uploadInProgress);
        service.destroy();
    }
}
