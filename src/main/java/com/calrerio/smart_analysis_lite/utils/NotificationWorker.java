/*
 * Background WorkManager job that only writes a debug log line and reports success, so WorkManager
 * treats every run as finished and does not retry it.
 */
package com.calrerio.smart_analysis_lite.utils;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.analysis.FileLogger;

public class NotificationWorker extends Worker
{

    public NotificationWorker(final Context context, final WorkerParameters workerParams)
    {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork()
    {
        FileLogger.logDebug("NotificationWorker", "Performing long running task in scheduled job");

        return ListenableWorker.Result.success();
    }
}
