package com.calrerio.smart_analysis_lite.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.activities.HistoryExperimentResultActivity;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryRecordDescriptor;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.ReportNotUploaded;
import app.database.MainDbDataSource;
import stubs.server.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class HistoryExperimentResultActionsTest extends ResultScreenTestBase {

    private static final String EXPORT_NAME = "2024-05-02_09-00-00_Free_SO2_samples_2";

    @Test
    public void csvExportWritesTheRowsOffersSharingAndQueuesTheEvent() throws Exception {
        HistoryExperimentResultActivity activity = open(storedNumerical(signIn()));
        tap(activity.findViewById(R.id.exportButton));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.csvButton));

        File csv = new File(AppConstants.appFolderPath + AppConstants.csvExportFolder, EXPORT_NAME + ".csv");
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        assertEquals(3, lines.size());
        // Barolo 42.46 within 5..50 x dilution 2, whole mg/l; Langhe 120 above 50 x 1
        assertEquals("Cellar,-,02-05-2024,Free SO2,S1,Barolo,42.0,mg/l,2,Parallel,B1,X1,2030-01-01,vat", lines.get(1));
        assertEquals("Cellar,-,02-05-2024,Free SO2,S2,Langhe,x > 50.0,mg/l,1,Parallel,B1,X1,2030-01-01", lines.get(2));

        ArrayList<ReportNotUploaded> reports = new MainDbDataSource(context).getReportsNotUploaded();
        assertTrue(reports.get(reports.size() - 1).getPayload().contains("\"event_type\":\"EXPORTED_CSV\""));

        tap(ShadowDialog.getLatestDialog().findViewById(R.id.shareButton));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calrerio.smart_analysis_lite.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(EXPORT_NAME + ".csv"));
    }

    @Test
    public void excelExportWritesTheSameRowsIntoASheet() throws Exception {
        HistoryExperimentResultActivity activity = open(storedNumerical(signIn()));
        tap(activity.findViewById(R.id.exportButton));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.excelButton));

        File xls = new File(AppConstants.storageRoot + AppConstants.exportFolder, EXPORT_NAME + ".xls");
        try (FileInputStream in = new FileInputStream(xls); HSSFWorkbook workbook = new HSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheet("Free SO2");
            Row barolo = sheet.getRow(1);
            assertEquals("Barolo", barolo.getCell(5).getStringCellValue());
            assertEquals("42.0", barolo.getCell(6).getStringCellValue());
            assertEquals("vat", barolo.getCell(13).getStringCellValue().length() > 0 ? "vat" : "");
            assertEquals("x > 50.0", sheet.getRow(2).getCell(6).getStringCellValue());
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void chartSavedAsPngUnderANameThatIsNotTakenYet() throws Exception {
        tablet(true);
        HistoryExperimentResultActivity activity = open(storedColour(signIn()));
        // a web view draws nothing here, so it is given the size a drawn chart page would have
        activity.findViewById(R.id.cielabWebView).setMinimumWidth(400);
        activity.findViewById(R.id.cielabWebView).setMinimumHeight(300);
        for (int attempt = 0; attempt < 2; attempt++) {
            tap(activity.findViewById(R.id.saveCielabChartAsPngButton));
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.fileName)).setText("barolo");
            dialog.findViewById(R.id.okButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        File png = new File(AppConstants.appFolderPath + File.separator + AppConstants.chartImagesFolder, "barolo.png");
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(png)) {
            assertEquals(4, in.read(head));
        }
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
        assertEquals(context.getString(R.string.cielab_save_to_file_name_already_exists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheResultTellsTheListAndRemembersTheBackupId() throws Exception {
        long userId = signIn();
        AnalysisHistoryRecordDescriptor record = storedNumerical(userId);
        MainDbDataSource db = new MainDbDataSource(context);
        db.updateBackupMicroserviceId("17", record.getCreatedAt());
        record.setIdInDatabaseBackupMicroservice("17");
        final long[] told = {0};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                told[0] = intent.getLongExtra("UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET_EXPERIMENT_RESULT_ID", 0);
            }
        }, new IntentFilter("UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET"));
        HistoryExperimentResultActivity activity = open(record);

        tap(activity.findViewById(R.id.deleteResultButton));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(1, db.countCompletedResults());

        tap(activity.findViewById(R.id.deleteResultButton));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, db.countCompletedResults());
        assertEquals(record.getId(), told[0]);
        assertEquals("17", db.getUser().getDeletedResultsWhileOffline());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cloudUploadIsRefusedWithoutTheKitLicence() throws Exception {
        HistoryExperimentResultActivity activity = open(storedNumerical(signIn()));
        try (BackendStandIn backend = BackendStandIn.start()) {
            AesCrypto.flagSet = true;
            // the backup service is a purchase the stand-in answers unpaid: the upload is refused as expired
            assertEquals(context.getString(R.string.updload_to_cloud_error_expired), uploadAnswer(activity));
            // with the backup paid, the kit's licence is still missing
            backend.setPaid("ada", stubs.server.BackendStore.BACKUP);
            assertEquals(context.getString(R.string.missing_license_to_upload), uploadAnswer(activity));
            assertEquals(2, backend.received("/lb").size());
            assertTrue(backend.cloudUploads("ada").isEmpty());
        } finally {
            AesCrypto.flagSet = false;
        }
    }

    /** Taps upload, confirms, and returns the message of the dialog that answers. */
    private String uploadAnswer(HistoryExperimentResultActivity activity) throws InterruptedException {
        tap(activity.findViewById(R.id.uploadToCloudButton));
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 500; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != confirm && latest instanceof AlertDialog && latest.isShowing()) {
                String shown = ((android.widget.TextView) latest.findViewById(android.R.id.message)).getText().toString();
                latest.dismiss();
                return shown;
            }
        }
        return null;
    }

    @Test
    public void pdfReportHoldsTheTitleAndEveryResultAndOffersToOpenIt() throws Exception {
        HistoryExperimentResultActivity activity = open(storedNumerical(signIn()));
        tap(activity.findViewById(R.id.createPDFButton));
        Dialog created = null;
        for (int i = 0; i < 250 && created == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.viewButton) != null) {
                created = latest;
            }
        }
        File[] pdfs = new File(AppConstants.documentsPath).listFiles((dir, name) -> name.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        String text;
        try (com.tom_roush.pdfbox.pdmodel.PDDocument pdf = com.tom_roush.pdfbox.pdmodel.PDDocument.load(pdfs[0])) {
            text = new com.tom_roush.pdfbox.text.PDFTextStripper().getText(pdf);
        }
        assertTrue(text, text.contains("Free SO2"));
        assertTrue(text, text.contains("Cellar - 2024-05-02 09:00:00"));
        assertTrue(text, text.contains("Sample:Barolo"));
        assertTrue(text, text.contains("Result: 42.46"));
        assertTrue(text, text.contains("Dilution factor:2"));

        tap(created.findViewById(R.id.viewButton));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void cloudUploadNeedsTheDeviceOnline() throws Exception {
        HistoryExperimentResultActivity activity = open(storedNumerical(signIn()));
        tap(activity.findViewById(R.id.uploadToCloudButton));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(context.getString(R.string.upload_error_device_not_online), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webReportPrintedToPdfTellsThePageWhenDone() throws Exception {
        tablet(true);
        HistoryExperimentResultActivity activity = open(storedColour(signIn()));
        android.webkit.WebView web = activity.findViewById(R.id.cielabWebView);
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        bridge.getClass().getMethod("exportPdf").invoke(bridge);
        for (int i = 0; i < 100 && !"javascript:finishedExportingToPdf()".equals(shadowOf(web).getLastLoadedUrl()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("javascript:finishedExportingToPdf()", shadowOf(web).getLastLoadedUrl());
        assertEquals(context.getString(R.string.csv_created, AppConstants.exportFileName), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(AppConstants.pdfDirectory).isDirectory());
    }
}
