/*
 * Drains the local table of reports that were not uploaded, one batch at a time, on the
 * IntentService worker thread. Each pass reads the pending rows, deletes each row and then
 * dispatches its payload to the upload routine chosen by its type. It blocks until the shared
 * static flag uploadInProgress reads false before moving on, and a second static flag,
 * pauseSendDiagnostics, holds the loop while it is set. After each batch the table is read again,
 * and the run stops once a read returns an empty list or null.
 */
package com.calrerio.smart_analysis_lite.services;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;

import app.database.MainDbDataSource;

import app.analysis.AppConstants;
import app.analysis.ReportNotUploaded;
import app.analysis.FileLogger;

public class UploadDiagnosticsAndErrorReportsToBackendService extends IntentService
{
    private final String logTag = "UploadDiagnosticsAndErrorReportsToBackendService";

    /**
     * Opened fresh for every intent in onHandleIntent, and nothing else in the class uses it.
     */
    private MainDbDataSource database;

    /**
     * IntentService queues intents and runs onHandleIntent for them one at a time on a single
     * background thread, so the sleeps below never block the main thread.
     */
    public UploadDiagnosticsAndErrorReportsToBackendService()
    {
        // Used to name the worker thread, important only for debugging.
        super("UploadDiagnosticsAndErrorReportsToBackendService");
    }

    @Override
    public void onDestroy()
    {
        FileLogger.logDebug(logTag, "DIAGNOSTICS: Destroying UploadDiagnosticsAndErrorReportsToBackendService");

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent)
    {
        database = new MainDbDataSource(getApplicationContext());

        try
        {
            // The count is only logged, because the loop is driven by the list contents.
            int numberOfNotUploadedReports = database.countReportsNotUploaded();

            FileLogger.logDebug(logTag, "DIAGNOSTICS: Total number of reports: " + numberOfNotUploadedReports);

            ArrayList<ReportNotUploaded> listOfNotUploadedReports = database.getReportsNotUploaded();

            if (listOfNotUploadedReports != null)
            {
                int iteration = 1;

                FileLogger.logDebug(logTag, "DIAGNOSTICS: listOfNotUploadedReports contains " + listOfNotUploadedReports.size() + " elements");

                // Every listed row is deleted before its upload, so the next read returns only
                // rows added in the meantime, and the loop ends once no new reports arrive.
                while (listOfNotUploadedReports.size() > 0)
                {
                    FileLogger.logDebug(logTag, "DIAGNOSTICS: iteration " + iteration);

                    for (ReportNotUploaded report : listOfNotUploadedReports)
                    {
                        // Polled every 2 seconds and checked before each report, so a pause takes
                        // effect between uploads, never in the middle of one.
                        while (AppConstants.pauseSendDiagnostics)
                        {
                            FileLogger.logDebug(logTag, "DIAGNOSTICS: UploadDiagnosticsAndErrorReportsToBackendService is paused ...");
                            Thread.sleep(2000);
                        }

                        // reserve upload operation
                        AppConstants.uploadInProgress = true;

                        // delete report

                        database.deleteReportNotUploaded(report.getId());

                        // upload

                        if (AppConstants.REPORT_TYPE_1.equals(report.getType()))
                            AppConstants.uploadReportType1(getApplicationContext(), report.getPayload());
                        else if (AppConstants.REPORT_TYPE_2.equals(report.getType()))
                            AppConstants.uploadReportType2(getApplicationContext(), report.getPayload());
                        else if (AppConstants.REPORT_TYPE_3.equals(report.getType()))
                            AppConstants.uploadReportType3(getApplicationContext(), report.getPayload());
                        else if (AppConstants.REPORT_TYPE_4.equals(report.getType()))
                            AppConstants.uploadReportType4(getApplicationContext(), report.getPayload());
                        else if (AppConstants.REPORT_TYPE_5.equals(report.getType()))
                            AppConstants.uploadReportType5(getApplicationContext(), report.getPayload());
                        else if (AppConstants.REPORT_TYPE_6.equals(report.getType()))
                            AppConstants.uploadReportType6(getApplicationContext(), report.getPayload());
                        else if (AppConstants.REPORT_TYPE_7.equals(report.getType()))
                            AppConstants.uploadReportType7(getApplicationContext(), report.getPayload());
                        else if (AppConstants.REPORT_TYPE_8.equals(report.getType()))
                            AppConstants.uploadReportType8(getApplicationContext(), report.getPayload());
                        else
                            AppConstants.uploadInProgress = false;

                        // wait for the achieved result
                        while (AppConstants.uploadInProgress)
                        {

                            // The flag is raised before dispatch, and this wait ends only when it
                            // reads false again, polling every 300 ms with no timeout; for an
                            // unrecognized type the else branch has already cleared it, so the
                            // wait is skipped.
                            FileLogger.logDebug(logTag, "DIAGNOSTICS: UploadDiagnosticsAndErrorReportsToBackendService is waiting for current upload ...");
                            Thread.sleep(300);
                        }
                    }

                    // load next portion of records
                    listOfNotUploadedReports.clear();
                    // Re-read after every batch, and an InterruptedException from either sleep, or
                    // any other exception, lands in the catch below and ends this run, leaving
                    // rows not yet reached in the table.
                    listOfNotUploadedReports = database.getReportsNotUploaded();
                    if (listOfNotUploadedReports != null)
                    {
                        FileLogger.logDebug(logTag, "DIAGNOSTICS: reloaded listOfNotUploadedReports contains " + listOfNotUploadedReports.size() + " elements");
                        iteration += 1;
                    }
                    else
                    {
                        // A null read ends the drain just as an empty list does through the while
                        // condition.
                        break;
                    }
                }

                FileLogger.logDebug(logTag, "DIAGNOSTICS: listOfNotUploadedReports is empty - stopping the service");
            }
            else
            {
                FileLogger.logDebug(logTag, "DIAGNOSTICS: There are no old reports or errors to be uploaded to the diagnostics server");
            }
        }
        catch (Exception e)
        {
            // Errors are only printed, and the run does not retry.
            e.printStackTrace();
        }
    }
}
