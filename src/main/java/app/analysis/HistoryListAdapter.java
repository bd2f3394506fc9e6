/*
 * Backs the history RecyclerView with a list of AnalysisHistoryRecordDescriptor objects that
 * callers set, page in with addItems or read back with getItems. Rows come from
 * history_list_element. Each bind writes kit type, experiment name, date and place into the row,
 * and shows the backup mark only when the record has a backup id. A tap builds an intent for
 * HistoryExperimentResultActivity from the record, the stored user name and two Gson-encoded
 * lists, then starts it with the adapter's context. None of the list methods notify the
 * RecyclerView, so the caller decides when rows are redrawn.
 */
package app.analysis;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.activities.HistoryExperimentResultActivity;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis_lite.model.User;
import com.google.gson.Gson;

import java.util.ArrayList;

import app.database.MainDbDataSource;

/**
 * Lists the stored results of the history screen, one row each. A tap on a row opens the result
 * screen with every stored value of that result as an intent extra.
 */
public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.HistoryRecordHolder> {

    /**
     * Held by reference, not copied: addItems grows the very list the caller passed in, and
     * getItems hands that same list back. It is never null, because the constructor and setItems
     * both swap null for an empty list.
     */
    private ArrayList<AnalysisHistoryRecordDescriptor> records;
    /**
     * Starts the result screen on each tap and is handed to MainDbDataSource to read the user.
     */
    private Context context;

    public HistoryListAdapter(Context context, ArrayList<AnalysisHistoryRecordDescriptor> records) {
        this.context = context;
        this.records = records != null ? records : new ArrayList<AnalysisHistoryRecordDescriptor>();
    }

    /**
     * Replaces the list without notifying the RecyclerView. The caller must call a notify method
     * afterwards, or getItemCount and the rows on screen disagree.
     */
    public void setItems(ArrayList<AnalysisHistoryRecordDescriptor> records) {
        this.records = records != null ? records : new ArrayList<AnalysisHistoryRecordDescriptor>();
    }

    // A page with no rows comes as null and adds nothing
    public void addItems(ArrayList<AnalysisHistoryRecordDescriptor> page) {
        if (page != null) {
            // Appends after the current rows, so a page of 20 added to 40 rows fills positions 40
            // to 59. Records already in the list are not filtered out, so duplicates are kept.
            this.records.addAll(page);
        }
    }

    public ArrayList<AnalysisHistoryRecordDescriptor> getItems() {
        return records;
    }

    @Override
    public HistoryRecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself. The parent is still
        // passed so the layout's own size parameters apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_list_element, parent, false);
        return new HistoryRecordHolder(view);
    }

    @Override
    public void onBindViewHolder(HistoryRecordHolder holder, int position) {
        holder.bind(records.get(position));
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    // holds the views of one result row
    public class HistoryRecordHolder extends RecyclerView.ViewHolder {

        public HistoryRecordHolder(View v) {
            super(v);
        }

        /**
         * Every view is looked up and set again on each bind, because a recycled holder still
         * shows the previous record's values.
         */
        public void bind(final AnalysisHistoryRecordDescriptor record) {
            ((TextView) itemView.findViewById(R.id.historyItemName)).setText(record.getKitType());
            ((TextView) itemView.findViewById(R.id.historyItemParameter)).setText(record.getExperimentName());
            ((TextView) itemView.findViewById(R.id.historyItemDate)).setText(record.getCreatedAt());
            ((TextView) itemView.findViewById(R.id.historyItemLocation)).setText(record.getLocationDescription());
            // results already stored on the backup service carry its id
            String backupId = record.getIdInDatabaseBackupMicroservice();
            // A null id and an empty id both hide the mark. GONE also frees the mark's space in
            // the row.
            itemView.findViewById(R.id.historyItemBackedUp).setVisibility(backupId == null || "".equals(backupId) ? View.GONE : View.VISIBLE);

            // A new listener is set on each bind and captures this record, so a recycled row opens
            // the record it now shows, not the one it showed first.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(resultIntent(record));
                }
            });
        }
    }

    // The extras that HistoryExperimentResultFragment reads from its arguments
    private Intent resultIntent(AnalysisHistoryRecordDescriptor record) {
        // Builds every extra from the record alone, except the user name, which is read from the
        // stored user at tap time. When no user is stored, an empty name is sent.
        Gson gson = new Gson();
        User user = new MainDbDataSource(context).getUser();
        Intent intent = new Intent(context, HistoryExperimentResultActivity.class);
        // The record id goes out under two keys, and some keys differ from their getter names,
        // such as analysisIdOnCloud for getCloudResultId. These keys are what the result fragment
        // reads, so renaming one breaks that screen.
        intent.putExtra("analysisIdInTheDatabase", record.getId());
        intent.putExtra("experimentResultId", record.getId());
        intent.putExtra("experimentName", record.getExperimentName());
        intent.putExtra("date", record.getCreatedAt());
        intent.putExtra("username", user != null ? user.getmUsername() : "");
        intent.putExtra("analysisType", record.getAnalysisType());
        intent.putExtra("composerExperimentId", record.getComposerExperimentId());
        intent.putExtra("composerExperimentJson", record.getComposerExperimentJson());
        intent.putExtra("currentAnalysisTypes", record.getCurrentAnalysisTypes());
        // Each putExtra overload follows the getter's return type. Bundle getters return their
        // default when read with another type, so the reading side must use the matching type.
        intent.putExtra("lambda", record.getLambda());
        intent.putExtra("experimentMethodId", record.getExperimentMethodId());
        intent.putExtra("diagnosticsId", record.getDiagnosticsId());
        intent.putExtra("locationDescription", record.getLocationDescription());
        intent.putExtra("locationLat", record.getLocationLat());
        intent.putExtra("locationLon", record.getLocationLon());
        intent.putExtra("kitType", record.getKitType());
        intent.putExtra("batch", record.getBatch());
        intent.putExtra("box", record.getBox());
        intent.putExtra("ref", record.getRef());
        intent.putExtra("bestBefore", record.getBestBefore());
        intent.putExtra("measureUnit", record.getMeasureUnit());
        intent.putExtra("lowerThreshold", record.getLowerThreshold());
        intent.putExtra("upperThreshold", record.getUpperThreshold());
        intent.putExtra("analysisIsOver", record.getAnalysisIsOver());
        intent.putExtra("filesFolder", record.getFilesFolder());
        intent.putExtra("analysisNameProvidedByTheUser", record.getAnalysisNameProvidedByTheUser());
        intent.putExtra("calibrationFunctionGrade", record.getCalibrationFunctionGrade());
        intent.putExtra("calibrationFunctionParameters", record.getCalibrationFunctionParameters());
        intent.putExtra("analysisStepsStateForBackup", record.getAnalysisStepsStateForBackup());
        intent.putExtra("numericalAnalysisJson", record.getNumericalAnalysisJson());
        intent.putExtra("qrCodeContent", record.getQrCodeContent());
        intent.putExtra("analysisIdOnCloud", record.getCloudResultId());
        intent.putExtra("smartRingTestQR", record.getSmartRingTestQR());
        intent.putExtra("finalResults", record.getFinalResults());
        intent.putExtra("kineticsAnalysisTimeInterval", record.getKineticsAnalysisTimeInterval());
        intent.putExtra("kineticsAnalysisTotalDuration", record.getKineticsAnalysisTotalDuration());
        intent.putExtra("colExecution", record.getColExecution());
        intent.putExtra("colFormat", record.getColFormat());
        intent.putExtra("colContainerName", record.getColContainerName());
        intent.putExtra("colContainerKind", record.getColContainerKind());
        intent.putExtra("colContainerVolume", record.getColContainerVolume());
        intent.putExtra("colContainerMaterial", record.getColContainerMaterial());
        intent.putExtra("colContainerFillingDate", record.getColContainerFillingDate());
        intent.putExtra("colContentState", record.getColContentState());
        intent.putExtra("colContentColor", record.getColContentColor());
        intent.putExtra("colContentKind", record.getColContentKind());
        intent.putExtra("colContentVariety", record.getColContentVariety());
        intent.putExtra("colContentQuantity", record.getColContentQuantity());
        intent.putExtra("colContentYear", record.getColContentYear());
        intent.putExtra("colVineyard", record.getColVineyard());
        intent.putExtra("colDepartment", record.getColDepartment());
        intent.putExtra("colFarm", record.getColFarm());
        intent.putExtra("colWarehouse", record.getColWarehouse());
        intent.putExtra("calibrationFunctionVersion", record.getCalibrationFunctionVersion());
        intent.putExtra("idInDatabaseBackupMicroservice", record.getIdInDatabaseBackupMicroservice());
        intent.putExtra("updateResultInDatabaseBackupMicroservice", record.getUpdateResultInDatabaseBackupMicroservice());
        // Both lists are sent as JSON text and must be parsed back with Gson on the other side. A
        // null list becomes the text null.
        intent.putExtra("stepResultsArrayList", gson.toJson(record.getStepResults()));
        intent.putExtra("freeSo2UsResults", gson.toJson(record.getFreeSo2UsResults()));
        return intent;
    }
}
