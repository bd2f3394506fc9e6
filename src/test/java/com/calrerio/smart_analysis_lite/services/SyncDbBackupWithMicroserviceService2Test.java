/*
 * Runs SyncDbBackupWithMicroserviceService2 end to end against a local test backend, where the
 * backup paid for each user decides whether backup is offered. Each test signs users in, stores
 * analysis results locally, starts the service and waits for it to stop itself. It then compares
 * the local database, the status broadcasts and the requests the backend logged under paths such
 * as /pb, /eb and /gbn. The cases cover upload, edit and download into an emptied database, an
 * unpaid user, status requests, deletions made offline, a refused upload and a failed local write.
 */
package com.calrerio.smart_analysis_lite.services;

import static com.calrerio.smart_analysis_lite.services.ServiceTestSupport.capture;
import static com.calrerio.smart_analysis_lite.services.ServiceTestSupport.result;
import static com.calrerio.smart_analysis_lite.services.ServiceTestSupport.signIn;
import static com.calrerio.smart_analysis_lite.services.ServiceTestSupport.startAndWait;
import static com.calrerio.smart_analysis_lite.services.ServiceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryRecordDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.database.DatabaseHelper;
import app.database.MainDbDataSource;
import stubs.server.BackendStandIn;
import stubs.server.BackendStore;

@RunWith(RobolectricTestRunner.class)
public class SyncDbBackupWithMicroserviceService2Test {

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        // Forced to true for every test, the value that InternetConnectionMonitorServiceTest
        // expects once the device is online.
        AesCrypto.flagSet = true;
        // A static field, so it is cleared here in case an earlier test left it set.
        SyncDbBackupWithMicroserviceService2.syncing = false;
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private ArrayList<AnalysisHistoryRecordDescriptor> history() {
        // Sorted by DATE ascending, so index 0 is the earlier result; a null list becomes an empty
        // one so that callers can use size() and isEmpty().
        ArrayList<AnalysisHistoryRecordDescriptor> list = new AnalysisHistoryManager(context, 0, "DATE", "ASC").getAnalysisHistoryList();
        return list == null ? new ArrayList<>() : list;
    }

    private void sync() throws InterruptedException {
        // Destroying the service after every run means each call to sync() works on a fresh
        // instance.
        startAndWait(SyncDbBackupWithMicroserviceService2.class, 60).destroy();
    }

    @Test
    public void resultsAreUploadedEditedAndDownloadedIntoAFreshDatabase() throws Exception {
        backend.setPaid("ada", BackendStore.BACKUP);
        // Both users pay for backup, so the second user's empty history at the end comes from
        // separation between users, not from a refusal.
        backend.setPaid("bob", BackendStore.BACKUP);
        long ada = signIn(context, "ada", "ada@mail.example", "");
        MainDbDataSource db = new MainDbDataSource(context);
        db.insertExperimentResult(result(ada, "2024-05-02 09:00:00", "SO2"));
        db.insertExperimentResult(result(ada, "2024-05-03 09:00:00", "pH"));
        // Registered before the sync, so every progress broadcast is kept.
        List<Intent> progress = capture(context, "SYNCING_DB_WITH_MICROSERVICE_STATUS_UPDATE_UPLOAD");

        sync();

        assertEquals(2, backend.backupRecords("ada@mail.example").size());
        assertEquals(0, db.countResultsToBackup());
        // After two uploads, the stored last backup id is "2", the id of the second record.
        assertEquals("2", db.getLastBackupId());
        // The final progress broadcast reports 2 of 2.
        Intent last = progress.get(progress.size() - 1);
        assertEquals(2, last.getIntExtra("uploaded", -1));
        assertEquals(2, last.getIntExtra("total", -1));

        // an edit of a backed-up result is sent with /eb under its token
        AnalysisHistoryRecordDescriptor edited = history().get(1);
        edited.setAnalysisNameProvidedByTheUser("pH after racking");
        // Queues the edit for the next sync; one /eb request and a record count that stays at 2
        // show it was sent as an update, not as a new upload.
        AppConstants.syncUserRecord(db, db.getUser(), edited);
        sync();
        assertEquals(1, backend.received("/eb").size());
        assertEquals(2, backend.backupRecords("ada@mail.example").size());
        assertTrue(backend.backupRecords("ada@mail.example").get(1).contains("pH after racking"));
        assertEquals(0, db.countResultsToBackup());

        // a fresh database (another device) downloads both with the same values
        DatabaseHelper.getInstance(context).openDatabase().execSQL("DELETE FROM experiments_results");
        // Emptying results, session and users leaves the database as it would be on a new device;
        // the restored results must then carry the new user id.
        DatabaseHelper.getInstance(context).openDatabase().execSQL("DELETE FROM session");
        DatabaseHelper.getInstance(context).openDatabase().execSQL("DELETE FROM users");
        long adaAgain = signIn(context, "ada", "ada@mail.example", "");
        // There is nothing local to upload, so this sync only downloads.
        sync();
        ArrayList<AnalysisHistoryRecordDescriptor> restored = history();
        assertEquals(2, restored.size());
        assertEquals("SO2", restored.get(0).getExperimentName());
        assertEquals("run SO2", restored.get(0).getAnalysisNameProvidedByTheUser());
        assertEquals("pH after racking", restored.get(1).getAnalysisNameProvidedByTheUser());
        assertEquals("2024-05-03 09:00:00", restored.get(1).getCreatedAt());
        // The creation time comes from the backup, but the owner is the user id of this database.
        assertEquals(adaAgain, restored.get(1).getUserId());
        assertEquals("final", restored.get(1).getFinalResults());
        assertEquals("Cellar", restored.get(1).getLocationDescription());
        assertEquals("Barolo", restored.get(1).getStepResults().get(0).getSampleName());
        // The record keeps its backup id, so it is not queued for upload again and the count stays
        // at 0.
        assertEquals("2", restored.get(1).getIdInDatabaseBackupMicroservice());
        assertEquals(0, db.countResultsToBackup());

        // the other user gets none of them
        db.deleteSession();
        signIn(context, "bob", "bob@mail.example", "");
        sync();
        assertTrue(history().isEmpty());
        assertEquals(2, backend.backupRecords("ada@mail.example").size());
    }

    @Test
    public void withBackupUnpaidNothingIsSentAndTheStatusSaysSo() throws Exception {
        // No backup is paid for this user.
        long ada = signIn(context, "ada", "ada@mail.example", "");
        new MainDbDataSource(context).insertExperimentResult(result(ada, "2024-05-02 09:00:00", "SO2"));
        List<Intent> status = capture(context, "SYNCING_DB_WITH_MICROSERVICE");

        sync();

        assertTrue(backend.received("/pb").isEmpty());
        assertTrue(backend.received("/gbn").isEmpty());
        // The result stays pending because nothing was uploaded.
        assertEquals(1, new MainDbDataSource(context).countResultsToBackup());
        Intent last = status.get(status.size() - 1);
        // Default true, so only a broadcast that explicitly says false passes.
        assertFalse(last.getBooleanExtra("is_syncing", true));
        assertEquals(AppConstants.messageTypeNotAvailable, last.getStringExtra("MESSAGE_TYPE"));
        assertEquals(context.getString(R.string.db_backup_not_available_for_user), last.getStringExtra("MESSAGE_TYPE_ERROR"));
        // The service stored backup as disabled; the default of true makes a missing key fail.
        assertFalse(context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.backup_enabled_shared_pref), true));
    }

    @Test
    public void aStatusRequestIsAnsweredWithTheLastStatusUntilTheServiceEnds() throws Exception {
        signIn(context, "ada", "ada@mail.example", "");
        // The service runs to its end before capture, so the list holds only replies to the
        // requests below.
        ServiceController<SyncDbBackupWithMicroserviceService2> service = startAndWait(SyncDbBackupWithMicroserviceService2.class, 60);
        List<Intent> status = capture(context, "SYNCING_DB_WITH_MICROSERVICE");

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("GET_BACKUP_STATUS"));
        // Delivers the request and then the service's reply, both through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, status.size());
        // The reply repeats the last status, which is messageTypeNotAvailable for a user without
        // paid backup.
        assertEquals(AppConstants.messageTypeNotAvailable, status.get(0).getStringExtra("MESSAGE_TYPE"));

        service.destroy();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("GET_BACKUP_STATUS"));
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays at 1 because a destroyed service gives no reply.
        assertEquals(1, status.size());
    }

    @Test
    public void aSyncWaitsForResultsDeletedOfflineToBeRemovedOnTheServer() throws Exception {
        backend.setPaid("ada", BackendStore.BACKUP);
        long ada = signIn(context, "ada", "ada@mail.example", "");
        MainDbDataSource db = new MainDbDataSource(context);
        long id = db.insertExperimentResult(result(ada, "2024-05-02 09:00:00", "SO2"));
        sync();
        assertEquals(1, backend.backupRecords("ada@mail.example").size());

        // deleted while offline, as the result screen does it
        db.deleteExperimentResult(id);
        // Records the backup id of the single uploaded record as deleted while offline.
        db.updateDeletedResultsWhileOffline(ada, "1");
        ServiceController<SyncDbBackupWithMicroserviceService2> service =
                Robolectric.buildService(SyncDbBackupWithMicroserviceService2.class).create().startCommand(0, 1);
        Thread.sleep(1500);
        // The service is still running after 1.5 s because it is waiting on the pending deletion.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // back online the monitor sends the deletions; the waiting sync then goes on
        AppConstants.restoreDeletedResults(db, db.getUser());
        // Once the deletion has been sent, the waiting sync must finish within 60 s.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 60);
        service.destroy();
        assertTrue(backend.backupRecords("ada@mail.example").isEmpty());
        // The pending deletion list is cleared.
        assertEquals("", db.getUser().getDeletedResultsWhileOffline());
    }

    @Test
    public void aRefusedUploadEndsTheSyncWithAnErrorInsteadOfRetryingForever() throws Exception {
        backend.setPaid("ada", BackendStore.BACKUP);
        // a uuid the backup server does not know: it refuses the upload
        long ada = signIn(context, "ada", "ada@mail.example", "unknown-uuid");
        new MainDbDataSource(context).insertExperimentResult(result(ada, "2024-05-02 09:00:00", "SO2"));
        List<Intent> status = capture(context, "SYNCING_DB_WITH_MICROSERVICE");

        // startAndWait asserts within 60 s, so a sync that kept retrying would fail here instead
        // of hanging.
        sync();

        // Exactly one upload attempt is made, and the result stays pending.
        assertEquals(1, backend.received("/pb").size());
        assertEquals(1, new MainDbDataSource(context).countResultsToBackup());
        assertEquals(AppConstants.messageTypeError, status.get(status.size() - 1).getStringExtra("MESSAGE_TYPE"));
    }

    @Test
    public void downloadedRecordsThatCannotBeWrittenEndTheSyncWithAnError() throws Exception {
        backend.setPaid("ada", BackendStore.BACKUP);
        long ada = signIn(context, "ada", "ada@mail.example", "");
        new MainDbDataSource(context).insertExperimentResult(result(ada, "2024-05-02 09:00:00", "SO2"));
        sync();
        // With the local results emptied, the next sync has a record to download.
        DatabaseHelper.getInstance(context).openDatabase().execSQL("DELETE FROM experiments_results");
        List<Intent> status = capture(context, "SYNCING_DB_WITH_MICROSERVICE");

        // Makes the local writes of downloaded records fail; the finally block resets it even if
        // the sync times out, so later tests do not start locked.
        AppConstants.recordsLocked = true;
        try {
            sync();
        } finally {
            AppConstants.recordsLocked = false;
        }

        // Nothing was written locally, and the last status is an error.
        assertTrue(history().isEmpty());
        assertEquals(AppConstants.messageTypeError, status.get(status.size() - 1).getStringExtra("MESSAGE_TYPE"));
    }
}
