/*
 * Saves analysis results to the app database and reads back pages of saved results. Each insert,
 * update or load opens a fresh MainDbDataSource; when AppConstants.skipDatabase is set, inserts
 * and updates are skipped and report success. An insert records its id in
 * AppConstants.lastRecordId, which updateAnalysisHistoryRecord then targets, so the insert must
 * come first.
 */
package com.calrerio.smart_analysis_lite.model;

import android.content.Context;

import java.util.ArrayList;

import app.database.MainDbDataSource;

import app.analysis.AppConstants;
import app.analysis.FileLogger;

public class AnalysisHistoryManager {
    public static String TAG = "AnalysisHistoryManager";
    private Context mContext;
    /**
     * Static, so a load in any manager replaces the list that every manager returns; it stays null
     * until some load runs.
     */
    private static ArrayList<AnalysisHistoryRecordDescriptor> analysisHistoryList;
    private int offset;
    private String filter;
    private String ordering;

    /**
     * Sets the default filter and ordering but loads nothing and leaves offset at 0; call
     * loadAnalysisHistoryRecordList before reading the list.
     */
    public AnalysisHistoryManager(Context context){
        filter = "ALL"; //tutti i record salvati
        ordering = "DESC";
        mContext = context;
    }

    /**
     * num_rec is used as the page offset, and the page is loaded at once.
     */
    public AnalysisHistoryManager(Context context, int num_rec, String filter, String ordering){
        mContext = context;
        offset = num_rec;
        this.filter = filter;
        this.ordering = ordering;
        loadAnalysisHistoryRecordList();
    }

    public boolean addAnalysisHistoryRecord(AnalysisHistoryRecordDescriptor descr){
        long id;
        boolean result = true;

        //inserisco il risultato dell'analisi nel database
        if(!AppConstants.skipDatabase){
            id = new MainDbDataSource(mContext).insertExperimentResult(descr);
            // -1 means the insert failed; only a successful insert updates the shared last-record
            // id.
            if(id!= -1){
                AppConstants.lastRecordId = id;
                FileLogger.logDebug(TAG, "Record inserted correctly in db");
            } else {
                result = false;
            }
        }
        return result;
    }

    public ArrayList<AnalysisHistoryRecordDescriptor> getAnalysisHistoryList() {
        return analysisHistoryList;
    }

    public String getFilter() {
        return filter;
    }

    public String getOrdering() {
        return ordering;
    }

    public void loadAnalysisHistoryRecordList(){
        ArrayList<AnalysisHistoryRecordDescriptor> records = new MainDbDataSource(mContext).
                getHistoryPage(offset, filter, ordering);

        // A null page becomes an empty list, so after a load the list can be iterated without a
        // null check.
        if(records == null)
            analysisHistoryList = new ArrayList<AnalysisHistoryRecordDescriptor>();
        else
            analysisHistoryList = records;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setOrdering(String ordering) {
        this.ordering = ordering;
    }

    public boolean updateAnalysisHistoryRecord(AnalysisHistoryRecordDescriptor descr){
        long res;
        boolean result = true;

        //aggiorno il risultato dell'analisi nel database
        if(!AppConstants.skipDatabase){
            res = new MainDbDataSource(mContext).updateExperimentResult(descr, AppConstants.lastRecordId);
            // Success needs at least one affected row; 0, for example when lastRecordId matches no
            // row, returns false.
            if(res > 0){
                FileLogger.logDebug(TAG, "Record updated correctly in db");
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Same as the previous update, but targets the id the caller passes instead of the last
     * inserted one.
     */
    public boolean updateAnalysisHistoryRecordAfterCloudUpload(AnalysisHistoryRecordDescriptor descr,
                                                               long id){
        long res;
        boolean result = true;

        //aggiorno il risultato dell'analisi nel database
        if(!AppConstants.skipDatabase){
            res = new MainDbDataSource(mContext).updateExperimentResult(descr, id);
            if(res > 0){
                FileLogger.logDebug(TAG, "Record updated correctly in db");
            } else {
                result = false;
            }
        }
        return result;
    }
}
