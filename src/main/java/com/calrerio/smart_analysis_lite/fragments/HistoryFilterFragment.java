/*
 * Drives the analysis history screen: a paged RecyclerView of completed results, four sort headers
 * that rebuild the list, a dialog for browsing, deleting and sharing exported files, and
 * local-broadcast receivers that react to record deletion and database sync. Paging state lives in
 * recordOffset, which advances by 12 per page and is clamped to countCompletedResults;
 * reloadRecords, the scroll listener, the filter handlers, decrementOffset and removeRecord all
 * share it. filterType and sortOrder travel with every page request, so later pages follow the
 * first page's order. onCreateView must run first, because it creates historyRepository, context
 * and the views that every other method and receiver uses.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.ExportedFilesAdapter;
import app.analysis.FileLogger;
import app.analysis.HistoryListAdapter;
import app.analysis.TapConsumingGestureListener;
import app.database.MainDbDataSource;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.activities.HistoryActivity;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis_lite.model.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import callbacks.HistoryFragmentCallbacks;

/**
 * The host activity is assumed to be HistoryActivity, because the sync receiver and the email
 * dialog cast getActivity() to it to set the sync status and hide the keyboard. Through
 * HistoryFragmentCallbacks the fragment exposes the selected exported files, the list adapter,
 * receiver cleanup and sync start to other code.
 */
public class HistoryFilterFragment extends Fragment implements HistoryFragmentCallbacks {

    // Log tag
    private static String logTag = "HistoryFilterFragment";

    /**
     * Bar holding the four sort headers; onCreateView sets it to GONE right after looking it up.
     */
    private ConstraintLayout filterBar;
    /**
     * Clickable sort headers. A tap selects that header's filterType, and each further tap on the
     * same header flips sortOrder between ASC and DESC.
     */
    private FrameLayout allFilterLayout;
    private FrameLayout parameterFilterLayout;
    private FrameLayout locationFilterLayout;
    private FrameLayout dateFilterLayout;

    /**
     * Arrow icons for the headers. Switching to a different filter resets all four to the down
     * arrow. A repeated tap on the same filter sets one arrow to up for DESC or down for ASC. The
     * date header flips userArrowView and the location header flips dateArrowView.
     */
    private ImageView productArrowView;
    private ImageView analysisArrowView;
    private ImageView userArrowView;
    private ImageView dateArrowView;

    /**
     * Created anew, starting at offset 0, by every reloadRecords call. The filter handlers reuse
     * this same instance to refetch the first page after they change the filter and order.
     */
    private AnalysisHistoryManager historyManager;

    /**
     * Filter and order sent with every page request. They start as DATE and DESC for the first
     * load, and the header handlers change them.
     */
    private String filterType = "DATE";
    private String sortOrder = "DESC";

    /**
     * analysisRecyclerView and layoutManager are built in onCreateView, and adapter is created by
     * reloadRecords. The scroll listener and the broadcast handlers use all three.
     */
    private RecyclerView analysisRecyclerView = null;
    private LinearLayoutManager layoutManager = null;
    private HistoryListAdapter adapter = null;

    /**
     * Handler bound to the main looper. The email path posts its chooser launch here so it runs
     * after the current touch event has finished.
     */
    private Handler mainHandler;

    /**
     * Count of completed results in the repository. It is re-read before each clamp of
     * recordOffset and is never trusted across calls.
     */
    int totalRecordCount;

    private MainDbDataSource historyRepository;

    private String emailAddress;
    private SharedPreferences preferences;

    /**
     * Scratch values written by the scroll listener. firstVisiblePosition receives the layout
     * manager's child count and visibleItemCount receives the first visible adapter position; only
     * their sum is compared.
     */
    int firstVisiblePosition;
    int visibleItemCount;
    int totalItemCount;
    /**
     * Number of records already requested, which is also the start of the next page. It grows by
     * 12 per page and is clamped to totalRecordCount. Example: with 30 results it goes 12, 24,
     * then 36 clamped to 30.
     */
    private int recordOffset;

    /**
     * Guard for the scroll listener; it is set and reset inside the same onScrolled call.
     */
    private boolean isLoadingMore;

    private View rootView;
    private GestureDetector gestureDetector;
    /**
     * Holds this fragment so anonymous listeners can pass it to ExportedFilesAdapter; inside a
     * listener, this would refer to the listener instead.
     */
    private HistoryFilterFragment selfFragment;
    /**
     * Activity context saved in onCreateView. Preferences, FileProvider URIs, permission grants
     * and every LocalBroadcastManager call use it.
     */
    private Context context;

    /**
     * Names of exported files picked in the exported list; delete and share act on exactly this
     * list. getSelectedFiles returns this same instance rather than a copy, so changes made by its
     * callers are seen here.
     */
    private ArrayList<String> selectedFileNames;
    private Button exportedSectionButton;

    /**
     * Handles a deletion notice that carries the id of the deleted result. When the extra is
     * missing, -1 is the default and the intent is ignored. decrementOffset runs before
     * removeRecord so the refill page starts one position earlier, where the record after the
     * deleted one now sits.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra key is the same string as the action this receiver is registered for in
            // onCreateView.
            long experimentResultId = intent.getLongExtra("UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET_EXPERIMENT_RESULT_ID",-1);
            FileLogger.logDebug(logTag,"Received UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET intent and experimentResultId = "+experimentResultId);
            if (experimentResultId!=-1){
                decrementOffset();
                removeRecord(experimentResultId);
            }
        }
    };
    /**
     * Redraws every row whenever backup activity status is broadcast. The null check skips the
     * redraw while no adapter exists.
     */
    private BroadcastReceiver backupActiveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(adapter!=null){
                adapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Turns sync broadcasts into the status shown through HistoryActivity.setSyncStatus. With an
     * empty error string and is_syncing true, a please-wait status is shown with icon -1. When
     * neither holds, nothing changes.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing is_syncing extra counts as not syncing.
            boolean isSyncing = intent.getBooleanExtra("is_syncing",false);
            String errorOccurred = intent.getStringExtra("MESSAGE_TYPE_ERROR");
            String messageType = intent.getStringExtra("MESSAGE_TYPE");
            FileLogger.logDebug(logTag,"TEST_DB_BACKUP_ON_MICROSERVICE: syncing is "+isSyncing+" ; errorOccurred = "+errorOccurred);
            // Any value other than the empty string takes the error branch, including a missing
            // extra, which getStringExtra returns as null. Before styling, the message gets the
            // number of results still waiting for backup appended, but only when that number is
            // above zero. Example: a count of 3 adds the formatted resource text for 3 in
            // parentheses.
            if(!"".equals(errorOccurred)) {
                int dbRowsToBeSyncedOfflineNumber = historyRepository.countResultsToBackup();
                if(dbRowsToBeSyncedOfflineNumber > 0){
                    errorOccurred = errorOccurred
                            + " ("
                            +getString(R.string.cannot_sync_db_because_offline_not_uploaded_number,dbRowsToBeSyncedOfflineNumber)
                            +")";
                }
                // Error and warning messages get red or yellow styling and a matching refresh
                // icon. Any other MESSAGE_TYPE leaves the status unchanged, even though the
                // message was built.
                if (AppConstants.SYNC_MESSAGE_TYPE_ERROR.equals(messageType)) {
                    ((HistoryActivity) getActivity()).setSyncStatus(errorOccurred, R.drawable.rounded_corners_button_red, getResources().getColor(R.color.red_500), R.drawable.ic_refresh_red);
                } else if (AppConstants.SYNC_MESSAGE_TYPE_WARNING.equals(messageType)) {
                    ((HistoryActivity) getActivity()).setSyncStatus(errorOccurred, R.drawable.rounded_corners_button_yellow, getResources().getColor(R.color.yellow_700), R.drawable.ic_refresh_yellow);
                }

            }else if(isSyncing){
                ((HistoryActivity) getActivity()).setSyncStatus(getString(R.string.please_wait), R.drawable.rounded_corners_button_yellow, getResources().getColor(R.color.yellow_700), -1);
            }
        }
    };
    /**
     * When a sync reports that the database changed, this shows a non-cancelable dialog whose only
     * button calls reloadRecords. The list is rebuilt from offset 0 only after the user
     * acknowledges, so the old rows stay visible until then.
     */
    private BroadcastReceiver dbModifiedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing db_modified extra reads as false, and no dialog is shown.
            boolean dbModified = intent.getBooleanExtra("db_modified",false);
            FileLogger.logDebug(logTag,"TEST_DB_BACKUP_ON_MICROSERVICE: dbModified is "+dbModified);
            if(dbModified){
                new AlertDialog.Builder(getActivity())
                        .setCancelable(false)
                        .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                        .setMessage(getActivity().getResources().getString(R.string.updating_history_filter_recycler_view_after_db_backup))
                        .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reloadRecords();
                            }
                        }).create().show();
            }
        }
    };
    /**
     * Upload progress is only logged; -1 marks a missing count.
     */
    private BroadcastReceiver uploadStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int uploadedValue = intent.getIntExtra("uploaded",-1);
            int totalValue = intent.getIntExtra("total",-1);
            FileLogger.logDebug(logTag,"TEST_DB_BACKUP_ON_MICROSERVICE: uploaded is "+uploadedValue+" and total = "+totalValue);
        }
    };
    /**
     * Download progress is only logged; -1 marks a missing count.
     */
    private BroadcastReceiver downloadStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int downloadedValue = intent.getIntExtra("downloaded",-1);
            int totalValue = intent.getIntExtra("total",-1);
            FileLogger.logDebug(logTag,"TEST_DB_BACKUP_ON_MICROSERVICE: downloaded is "+downloadedValue+" and total = "+totalValue);
        }
    };
    /**
     * Connectivity changes are only logged; a missing online extra reads as false.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = intent.getBooleanExtra("online",false);
            FileLogger.logDebug(logTag,"TEST_DB_BACKUP_ON_MICROSERVICE: online is "+connected);
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them. Only
     * plain defaults are set here, because the views, the repository and the preferences need the
     * activity and are created in onCreateView.
     */
    public HistoryFilterFragment() {
        // Required empty public constructor
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.emailAddress = "";
        this.recordOffset = 0;
        this.isLoadingMore = false;
    }

    /**
     * Rebuilds the list from scratch. A new AnalysisHistoryManager at offset 0 with the current
     * filter and order loads the first page, a new adapter wraps that list, and recordOffset moves
     * to 12. It needs historyRepository and analysisRecyclerView, so it must not run before
     * onCreateView has set them.
     */
    private void reloadRecords(){
        this.recordOffset = 0;
        this.historyManager = new AnalysisHistoryManager(getActivity(), this.recordOffset, this.filterType, this.sortOrder);
        // Load the first group of records
        this.historyManager.loadAnalysisHistoryRecordList();
        this.adapter = new HistoryListAdapter(getActivity(), this.historyManager.getAnalysisHistoryList());

        // Advances past the first page of 12. Example: with only 5 completed results the offset is
        // clamped to 5, and the scroll check 5 < 5 then fails, so no further page is requested.
        this.recordOffset += 12;
        totalRecordCount = historyRepository.countCompletedResults();
        if(this.recordOffset > totalRecordCount)
            this.recordOffset = totalRecordCount;
        // Setting the new adapter discards what the view showed before, including any pages
        // appended by scrolling.
        this.analysisRecyclerView.setAdapter(this.adapter);
    }

    /**
     * Builds the screen in order: repository and preferences, views, the exported-files button,
     * the four headers, then the list with its first page and scroll paging, and finally the
     * broadcast registrations. reloadRecords needs analysisRecyclerView and historyRepository
     * already set. Receivers are registered last, after the adapter exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FileLogger.logDebug(logTag,"onCreateView called");

        // Repository used for counts, page fetches and the user lookup throughout the fragment.
        historyRepository = new MainDbDataSource(getActivity());
        selectedFileNames = new ArrayList<>();
        selfFragment = this;
        // The activity is stored as the shared context used later by listeners and by
        // unregisterReceivers.
        context = getActivity();
        rootView =  inflater.inflate(R.layout.history_filter_fragment, container, false);
        // Private preferences file named by a string resource; the email dialog reads and writes
        // the last used address here.
        preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // One detector serves every touch listener in this fragment. A listener performs its
        // action only when gestureDetector.onTouchEvent returns true for the current event.
        gestureDetector = new GestureDetector(getActivity(),new TapConsumingGestureListener());
        this.filterBar= rootView.findViewById(R.id.filterBar);
        this.filterBar.setVisibility(View.GONE);
        this.allFilterLayout = rootView.findViewById(R.id.historyFilterAllLinearLayout);
        this.parameterFilterLayout = rootView.findViewById(R.id.historyFilterParameterLinearLayout);
        this.dateFilterLayout = rootView.findViewById(R.id.historyFilterDateLinearLayout);
        this.locationFilterLayout = rootView.findViewById(R.id.historyFilterLocationLinearLayout);


        this.productArrowView = rootView.findViewById(R.id.historyTopMenuProductArrow);
        this.analysisArrowView = rootView.findViewById(R.id.historyTopMenuAnalysisArrow);
        this.userArrowView = rootView.findViewById(R.id.historyTopMenuUserArrow);
        this.dateArrowView = rootView.findViewById(R.id.historyTopMenuDateArrow);

        exportedSectionButton = rootView.findViewById(R.id.exportedSection);
        // Every button in this fragment uses the same touch pattern. ACTION_DOWN tints the
        // background with a pressed colour, ACTION_UP or ACTION_CANCEL clears the tint, and the
        // action runs only when the gesture detector accepts the event. Returning true consumes
        // every event, so the view's own click handling never runs.
        exportedSectionButton.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        Button btn = (Button) v;
                        btn.getBackground().setColorFilter(AppConstants.PRESSED_BUTTON_COLOR, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    {
                        Button btn = (Button) v;
                        btn.getBackground().clearColorFilter();
                        btn.invalidate();
                        break;
                    }
                }
                // Opens the exported files directory when the gesture is accepted. A missing
                // directory, a null listing or an empty listing each end in the no-exported-file
                // toast.
                if(gestureDetector.onTouchEvent(event)) {
                    // The path is the base directory joined directly with the exported-files
                    // directory constant, with no separator added here.
                    File directory = new File(AppConstants.BASE_DIRECTORY_PATH + AppConstants.EXPORTED_FILES_DIRECTORY);
                    if (directory.exists()) {
                        // listFiles returns null on an I/O error or when the path is not a
                        // directory, so both checks below test for null.
                        File[] files = directory.listFiles();

                        if(files != null && files.length > 1) {
                            // Sorts newest first by comparing o2 with o1. Example: timestamps 100,
                            // 300, 200 become 300, 200, 100. A single file is left as it is.
                            Arrays.sort(files, new Comparator<File>() {
                                @Override
                                public int compare(File o1, File o2) {
                                    Long f1 = o1.lastModified();
                                    Long f2 = o2.lastModified();
                                    return f2.compareTo(f1);
                                }
                            });
                        }

                        // The empty-listing case leads to the else branch with the toast.
                        if (files != null && files.length > 0) {
                            // Names and modification times are copied in sorted order into
                            // parallel lists, so index i of each list describes the same file.
                            ArrayList<String> filenames = new ArrayList<String>();
                            ArrayList<Long> modifiedTimes = new ArrayList<Long>();
                            for (int i = 0; i < files.length; i++) {
                                filenames.add(files[i].getName());
                                modifiedTimes.add(files[i].lastModified());
                            }
                            // The adapter receives this fragment through selfFragment, because
                            // inside this listener this refers to the touch listener.
                            ExportedFilesAdapter exportedFilesAdapter = new ExportedFilesAdapter(selfFragment, context, filenames, modifiedTimes);

                            final Dialog exportedListDialog = new Dialog(getActivity());
                            exportedListDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                            exportedListDialog.setContentView(R.layout.exported_list_alert);
                            // The dialog is non-cancelable, so the close, delete and share actions
                            // are the only ways it closes.
                            exportedListDialog.setCancelable(false);

                            // The dialog is sized to 80 percent of the screen in both directions.
                            // Example: a 1080 x 1920 display gives 864 x 1536, and the int casts
                            // drop any fraction.
                            DisplayMetrics outMetrics = new DisplayMetrics();
                            getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                            int width  = outMetrics.widthPixels;
                            int height = outMetrics.heightPixels;

                            exportedListDialog.getWindow().setLayout((int)(width*.80),(int)(height*.80));

                            // The list and the three buttons are looked up in the dialog's own
                            // content view, set just above.
                            RecyclerView exportedFilesRecyclerView = (RecyclerView) exportedListDialog.findViewById(R.id.exportedList);
                            LinearLayoutManager linearLayoutManagerExportedFiles = new LinearLayoutManager(getActivity());
                            linearLayoutManagerExportedFiles.setOrientation(LinearLayoutManager.VERTICAL);
                            linearLayoutManagerExportedFiles.scrollToPosition(0);
                            exportedFilesRecyclerView.setLayoutManager(linearLayoutManagerExportedFiles);
                            // setHasFixedSize tells the RecyclerView that item changes do not
                            // change its own size, so it can skip relayout on updates.
                            exportedFilesRecyclerView.setHasFixedSize(true);
                            exportedFilesRecyclerView.setAdapter(exportedFilesAdapter);

                            // Close button: dismisses the exported list. As everywhere in this
                            // file, a dismiss failure is caught and only logged.
                            ImageButton buttonExportList = (ImageButton) exportedListDialog.findViewById(R.id.closeButton);
                            buttonExportList.setOnTouchListener(new View.OnTouchListener() {
                                @SuppressLint("ClickableViewAccessibility")
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    int action = event.getAction();
                                    switch (action) {
                                        case MotionEvent.ACTION_DOWN: {
                                            ImageButton btn = (ImageButton) v;
                                            btn.getBackground().setColorFilter(AppConstants.PRESSED_BUTTON_COLOR, PorterDuff.Mode.SRC_ATOP);
                                            v.invalidate();
                                            break;
                                        }
                                        case MotionEvent.ACTION_UP:
                                        case MotionEvent.ACTION_CANCEL:
                                        {
                                            ImageButton btn = (ImageButton) v;
                                            btn.getBackground().clearColorFilter();
                                            btn.invalidate();
                                            break;
                                        }
                                    }
                                    if(gestureDetector.onTouchEvent(event)) {
                                        try {
                                            exportedListDialog.dismiss();
                                        } catch(Exception e) {
                                            e.printStackTrace();
                                            FileLogger.logError(logTag,"Error dismissing Dialog");
                                        }
                                    }
                                    return true;
                                }
                            });

                            // Delete button: asks for confirmation before deleting the selected
                            // files. With nothing selected, it shows a toast only.
                            ImageButton buttonDeleteList = (ImageButton) exportedListDialog.findViewById(R.id.deleteButton);
                            buttonDeleteList.setOnTouchListener(new View.OnTouchListener() {
                                @SuppressLint("ClickableViewAccessibility")
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    int action = event.getAction();
                                    switch (action) {
                                        case MotionEvent.ACTION_DOWN: {
                                            ImageButton btn = (ImageButton) v;
                                            btn.getBackground().setColorFilter(AppConstants.PRESSED_BUTTON_COLOR, PorterDuff.Mode.SRC_ATOP);
                                            v.invalidate();
                                            break;
                                        }
                                        case MotionEvent.ACTION_UP:
                                        case MotionEvent.ACTION_CANCEL:
                                        {
                                            ImageButton btn = (ImageButton) v;
                                            btn.getBackground().clearColorFilter();
                                            btn.invalidate();
                                            break;
                                        }
                                    }
                                    if(gestureDetector.onTouchEvent(event)) {
                                        if (selectedFileNames.size() > 0) {
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                                    .setMessage(getActivity().getResources().getString(R.string.delete_selected_confirm))
                                                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes),
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                    // Each name is resolved inside the exported files
                                                                    // directory. Names whose file no longer exists are
                                                                    // skipped, and the result of delete is not checked.
                                                                    for (String filename : selectedFileNames) {
                                                                        FileLogger.logDebug(logTag, "Deleting file " + filename);
                                                                        File file = new File(AppConstants.BASE_DIRECTORY_PATH + AppConstants.EXPORTED_FILES_DIRECTORY + filename);
                                                                        if (file.exists()) {
                                                                            file.delete();
                                                                        }
                                                                    }
                                                                    // The selection is emptied so a later share or
                                                                    // delete does not act on removed names. The list
                                                                    // dialog then closes, and reopening it lists the
                                                                    // directory again.
                                                                    selectedFileNames.clear();
                                                                    try {
                                                                        exportedListDialog.dismiss();
                                                                    } catch(Exception e) {
                                                                        e.printStackTrace();
                                                                        FileLogger.logError(logTag,"Error dismissing Dialog");
                                                                    }
                                                                }
                                                            })
                                                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel),
                                                            null)
                                                    .create().show();
                                        } else {
                                            Toast.makeText(getActivity(), getResources().getString(R.string.no_result_selected), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    return true;
                                }
                            });

                            // Share button: opens a small dialog that offers either a system share
                            // or an email to a saved address, both acting on selectedFileNames.
                            // With nothing selected, only a toast appears.
                            ImageButton buttonShareList = (ImageButton) exportedListDialog.findViewById(R.id.shareButton);
                            buttonShareList.setOnTouchListener(new View.OnTouchListener() {
                                @SuppressLint("ClickableViewAccessibility")
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    int action = event.getAction();
                                    switch (action) {
                                        case MotionEvent.ACTION_DOWN: {
                                            ImageButton btn = (ImageButton) v;
                                            btn.getBackground().setColorFilter(AppConstants.PRESSED_BUTTON_COLOR, PorterDuff.Mode.SRC_ATOP);
                                            v.invalidate();
                                            break;
                                        }
                                        case MotionEvent.ACTION_UP:
                                        case MotionEvent.ACTION_CANCEL:
                                        {
                                            ImageButton btn = (ImageButton) v;
                                            btn.getBackground().clearColorFilter();
                                            btn.invalidate();
                                            break;
                                        }
                                    }
                                    if(gestureDetector.onTouchEvent(event)) {
                                        if (selectedFileNames.size() > 0) {
                                            // Logs the current selection before the choice dialog
                                            // opens.
                                            for (String filename : selectedFileNames) {
                                                FileLogger.logDebug(logTag, "Selected file " + filename);
                                            }
                                            // This choice dialog keeps Dialog's default cancel
                                            // behaviour, unlike the non-cancelable exported list.
                                            final Dialog shareExportedFilesDialog = new Dialog(getActivity());
                                            shareExportedFilesDialog.setContentView(R.layout.share_exported_files_dialog);
                                            Button sendEmailButton = shareExportedFilesDialog.findViewById(R.id.sendEmailButton);
                                            sendEmailButton.setText(R.string.send_email);
                                            Button shareButton = shareExportedFilesDialog.findViewById(R.id.shareButton);
                                            shareButton.setOnTouchListener(new View.OnTouchListener() {
                                                @SuppressLint("ClickableViewAccessibility")
                                                @Override
                                                public boolean onTouch(View v, MotionEvent event) {

                                                    int action = event.getAction();
                                                    switch (action) {
                                                        case MotionEvent.ACTION_DOWN: {
                                                            Button btn = (Button) v;
                                                            btn.getBackground().setColorFilter(AppConstants.PRESSED_DIALOG_BUTTON_COLOR, PorterDuff.Mode.SRC_ATOP);
                                                            v.invalidate();
                                                            break;
                                                        }
                                                        case MotionEvent.ACTION_UP:
                                                        case MotionEvent.ACTION_CANCEL:
                                                        {
                                                            Button btn = (Button) v;
                                                            btn.getBackground().clearColorFilter();
                                                            btn.invalidate();
                                                            break;
                                                        }
                                                    }
                                                    // Dismisses the choice dialog first, then builds an
                                                    // ACTION_SEND_MULTIPLE intent wrapped in a chooser.
                                                    if(gestureDetector.onTouchEvent(event)) {
                                                        try {
                                                            shareExportedFilesDialog.dismiss();
                                                        } catch(Exception e) {
                                                            e.printStackTrace();
                                                            FileLogger.logError(logTag,"Error dismissing Dialog");
                                                        }
                                                        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                                        sendIntent.setType("application/txt");
                                                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.exported_files_title));
                                                        Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_pdf));
                                                        // Only selected names that still exist on disk get a
                                                        // URI, so the list can be shorter than the
                                                        // selection, or empty.
                                                        ArrayList<Uri> uris = new ArrayList<>();
                                                        for (String filename : selectedFileNames) {
                                                            FileLogger.logDebug(logTag, "Selected file " + filename);
                                                            File file = new File(AppConstants.BASE_DIRECTORY_PATH + AppConstants.EXPORTED_FILES_DIRECTORY + filename);
                                                            if (file.exists()) {
                                                                // FileProvider turns the file into a content URI.
                                                                // The authority string must match a provider
                                                                // declared by the app, and getUriForFile throws if
                                                                // it does not or if the file lies outside that
                                                                // provider's configured paths.
                                                                Uri uri = FileProvider.getUriForFile(context,
                                                                        "com.calrerio.smart_analysis_lite.provider",
                                                                        file);
                                                                uris.add(uri);
                                                                // When AppConstants.shouldGrantUriPermissions
                                                                // returns true, read and write access to the URI is
                                                                // granted to each package that resolves the chooser
                                                                // intent with MATCH_DEFAULT_ONLY.
                                                                if(AppConstants.shouldGrantUriPermissions()){
                                                                    // Grant access to every app that can handle the chooser intent
                                                                    List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                                                    for (ResolveInfo resolveInfo : resInfoList) {
                                                                        String packageName = resolveInfo.activityInfo.packageName;
                                                                        context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // The URIs go out together as EXTRA_STREAM.
                                                        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving
                                                        // app read them.
                                                        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                        // If startActivity fails, for example with
                                                        // ActivityNotFoundException, a toast is shown
                                                        // instead of a crash. The exported list closes in
                                                        // either case.
                                                        try {
                                                            startActivity(shareIntent);
                                                        } catch (Exception e) {
                                                            Toast.makeText(getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
                                                        }
                                                        try {
                                                            exportedListDialog.dismiss();
                                                        } catch(Exception e) {
                                                            e.printStackTrace();
                                                            FileLogger.logError(logTag,"Error dismissing Dialog");
                                                        }
                                                    }
                                                    return true;
                                                }
                                            });
                                            // Email button: closes the choice dialog and opens an
                                            // email dialog. The field is prefilled with the last
                                            // saved address when that address matches the email
                                            // pattern.
                                            sendEmailButton.setOnTouchListener(new View.OnTouchListener() {
                                                @SuppressLint("ClickableViewAccessibility")
                                                @Override
                                                public boolean onTouch(View v, MotionEvent event) {

                                                    int action = event.getAction();
                                                    switch (action) {
                                                        case MotionEvent.ACTION_DOWN: {
                                                            Button btn = (Button) v;
                                                            btn.getBackground().setColorFilter(AppConstants.PRESSED_DIALOG_BUTTON_COLOR, PorterDuff.Mode.SRC_ATOP);
                                                            v.invalidate();
                                                            break;
                                                        }
                                                        case MotionEvent.ACTION_UP:
                                                        case MotionEvent.ACTION_CANCEL:
                                                        {
                                                            Button btn = (Button) v;
                                                            btn.getBackground().clearColorFilter();
                                                            btn.invalidate();
                                                            break;
                                                        }
                                                    }
                                                    if(gestureDetector.onTouchEvent(event)) {
                                                        try {
                                                            shareExportedFilesDialog.dismiss();
                                                        } catch(Exception e) {
                                                            e.printStackTrace();
                                                            FileLogger.logError(logTag,"Error dismissing Dialog");
                                                        }

                                                        // The saved address is read each time the dialog
                                                        // opens, so the last address that passed validation
                                                        // is offered again.
                                                        emailAddress = preferences.getString(getActivity().getString(R.string.email_address_to_send_csv_file_shared_preferences), "");

                                                        // Create a dialog asking the email address
                                                        final Dialog sendEmailDialog = new Dialog(getActivity());
                                                        sendEmailDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                                                        sendEmailDialog.setContentView(R.layout.send_files_via_email_dialog);

                                                        Button cancelButton = sendEmailDialog.findViewById(R.id.cancelButton);
                                                        Button sendEmailButton = sendEmailDialog.findViewById(R.id.sendEmailButton);
                                                        EditText emailAddressEditText = sendEmailDialog.findViewById(R.id.emailAddressEditText);

                                                        // Email validation
                                                        if (android.util.Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                                                            emailAddressEditText.setText(emailAddress);
                                                        }

                                                        // Cancel: hides the soft keyboard before dismissing,
                                                        // so it does not stay open over the exported list.
                                                        // Dismiss is tried only while the dialog is still
                                                        // showing.
                                                        cancelButton.setOnTouchListener(new View.OnTouchListener() {
                                                            @SuppressLint("ClickableViewAccessibility")
                                                            @Override
                                                            public boolean onTouch(View v, MotionEvent event) {

                                                                int action = event.getAction();
                                                                switch (action) {
                                                                    case MotionEvent.ACTION_DOWN: {
                                                                        Button btn = (Button) v;
                                                                        btn.getBackground().setColorFilter(AppConstants.PRESSED_BUTTON_COLOR, PorterDuff.Mode.SRC_ATOP);
                                                                        v.invalidate();
                                                                        break;
                                                                    }
                                                                    case MotionEvent.ACTION_UP:
                                                                    case MotionEvent.ACTION_CANCEL:
                                                                    {
                                                                        Button btn = (Button) v;
                                                                        btn.getBackground().clearColorFilter();
                                                                        btn.invalidate();
                                                                        break;
                                                                    }
                                                                }
                                                                if(gestureDetector.onTouchEvent(event)) {
                                                                    ((HistoryActivity)getActivity()).hideSoftKeyboard(cancelButton);
                                                                    if (sendEmailDialog.isShowing()) {
                                                                        try {
                                                                            sendEmailDialog.dismiss();
                                                                        } catch(Exception e) {
                                                                            e.printStackTrace();
                                                                            FileLogger.logError(logTag,"Error dismissing Dialog");
                                                                        }
                                                                    }
                                                                }
                                                                return true;
                                                            }
                                                        });
                                                        // Send: works only when the typed text matches
                                                        // Patterns.EMAIL_ADDRESS. It saves the address,
                                                        // hides the keyboard, posts the chooser launch and
                                                        // closes both dialogs. An invalid address shows a
                                                        // toast and leaves the dialog open for correction.
                                                        sendEmailButton.setOnTouchListener(new View.OnTouchListener() {
                                                            @SuppressLint("ClickableViewAccessibility")
                                                            @Override
                                                            public boolean onTouch(View v, MotionEvent event) {

                                                                int action = event.getAction();
                                                                switch (action) {
                                                                    case MotionEvent.ACTION_DOWN: {
                                                                        Button btn = (Button) v;
                                                                        btn.getBackground().setColorFilter(AppConstants.PRESSED_BUTTON_COLOR, PorterDuff.Mode.SRC_ATOP);
                                                                        v.invalidate();
                                                                        break;
                                                                    }
                                                                    case MotionEvent.ACTION_UP:
                                                                    case MotionEvent.ACTION_CANCEL:
                                                                    {
                                                                        Button btn = (Button) v;
                                                                        btn.getBackground().clearColorFilter();
                                                                        btn.invalidate();
                                                                        break;
                                                                    }
                                                                }
                                                                if(gestureDetector.onTouchEvent(event)) {
                                                                    emailAddress = emailAddressEditText.getText().toString();
                                                                    if (android.util.Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                                                                        SharedPreferences.Editor editor = preferences.edit();
                                                                        editor.putString(getString(R.string.email_address_to_send_csv_file_shared_preferences), emailAddress);
                                                                        // apply writes the preference asynchronously, so the
                                                                        // send is not delayed by disk I/O.
                                                                        editor.apply();
                                                                        ((HistoryActivity)getActivity()).hideSoftKeyboard(sendEmailButton);
                                                                        // The runnable reads the field text again when it
                                                                        // runs. It builds the same multi-file intent as the
                                                                        // share path, plus EXTRA_EMAIL holding that single
                                                                        // address and a chooser titled for picking an email
                                                                        // app.
                                                                        final Runnable r = new Runnable() {
                                                                            public void run() {
                                                                                Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                                                                sendIntent.setType("application/txt");
                                                                                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddressEditText.getText().toString()});
                                                                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.exported_files_title));
                                                                                Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.pick_email_provider));
                                                                                ArrayList<Uri> uris = new ArrayList<>();
                                                                                for (String filename : selectedFileNames) {
                                                                                    FileLogger.logDebug(logTag,"Selected file "+filename);
                                                                                    File file = new File(AppConstants.BASE_DIRECTORY_PATH + AppConstants.EXPORTED_FILES_DIRECTORY + filename);
                                                                                    if (file.exists()) {
                                                                                        Uri uri = FileProvider.getUriForFile(context,
                                                                                                "com.calrerio.smart_analysis_lite.provider",
                                                                                                file);
                                                                                        uris.add(uri);
                                                                                        if(AppConstants.shouldGrantUriPermissions()){
                                                                                            // Grant access to every app that can handle the chooser intent
                                                                                            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                                                                            for (ResolveInfo resolveInfo : resInfoList) {
                                                                                                String packageName = resolveInfo.activityInfo.packageName;
                                                                                                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                                // Files missing at this point are skipped, just as
                                                                                // in the share path.
                                                                                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                                                                try {
                                                                                    // A failed chooser launch shows the CSV failure
                                                                                    // toast.
                                                                                    startActivity(shareIntent);
                                                                                } catch (Exception e) {
                                                                                    Toast.makeText(getActivity(), R.string.csv_open_fail, Toast.LENGTH_SHORT).show();
                                                                                }
                                                                            }
                                                                        };
                                                                        // Posting defers the chooser until this touch
                                                                        // handler returns, after the two dialogs below are
                                                                        // dismissed.
                                                                        mainHandler.post(r);
                                                                        if (sendEmailDialog.isShowing()) {
                                                                            try {
                                                                                sendEmailDialog.dismiss();
                                                                                // The exported list is dismissed only when the email
                                                                                // dialog was still showing.
                                                                                exportedListDialog.dismiss();
                                                                            } catch(Exception e) {
                                                                                e.printStackTrace();
                                                                                FileLogger.logError(logTag,"Error dismissing Dialog");
                                                                            }
                                                                        }
                                                                    } else {
                                                                        Toast.makeText(getActivity(), getResources().getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
                                                                    }
                                                                }

                                                                return true;
                                                            }
                                                        });

                                                        // Non-cancelable, so Cancel and Send are the only
                                                        // ways out of the email dialog.
                                                        sendEmailDialog.setCancelable(false);

                                                        try {
                                                            sendEmailDialog.show();
                                                        } catch(Exception e){
                                                            e.printStackTrace();
                                                            FileLogger.logError(logTag,"Error showing AlertDialog.");
                                                        }
                                                    }
                                                    return true;
                                                }
                                            });
                                            // Cancel in the choice dialog dismisses only that
                                            // dialog and leaves the exported list open.
                                            Button closeButton = shareExportedFilesDialog.findViewById(R.id.closeButton);
                                            closeButton.setText(R.string.dialog_cancel);
                                            closeButton.setOnTouchListener(new View.OnTouchListener() {
                                                @SuppressLint("ClickableViewAccessibility")
                                                @Override
                                                public boolean onTouch(View v, MotionEvent event) {

                                                    int action = event.getAction();
                                                    switch (action) {
                                                        case MotionEvent.ACTION_DOWN: {
                                                            Button btn = (Button) v;
                                                            btn.getBackground().setColorFilter(AppConstants.PRESSED_DIALOG_BUTTON_COLOR, PorterDuff.Mode.SRC_ATOP);
                                                            v.invalidate();
                                                            break;
                                                        }
                                                        case MotionEvent.ACTION_UP:
                                                        case MotionEvent.ACTION_CANCEL:
                                                        {
                                                            Button btn = (Button) v;
                                                            btn.getBackground().clearColorFilter();
                                                            btn.invalidate();
                                                            break;
                                                        }
                                                    }
                                                    if(gestureDetector.onTouchEvent(event)) {
                                                        try {
                                                            shareExportedFilesDialog.dismiss();
                                                        } catch(Exception e) {
                                                            e.printStackTrace();
                                                            FileLogger.logError(logTag,"Error dismissing Dialog");
                                                        }
                                                    }
                                                    return true;
                                                }
                                            });
                                            shareExportedFilesDialog.show();
                                        } else {
                                            Toast.makeText(getActivity(), getResources().getString(R.string.no_result_selected), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    return true;
                                }
                            });
                            exportedListDialog.show();
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.no_exported_file), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.no_exported_file), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });

        // The first tap on a new filter sets ascending order and resets every arrow to down.
        // Another tap on the same filter toggles between ASC and DESC and points productArrowView
        // up for DESC. The manager then refetches with the new filter and order, the adapter's
        // items are replaced, and recordOffset returns to 12 so scrolling continues after the
        // first page. Example: from DATE/DESC, taps give ALL/ASC, then ALL/DESC, then ALL/ASC.
        this.allFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!"ALL".equals(filterType)) {
                    sortOrder = "ASC";
                    productArrowView.setImageResource(R.drawable.ic_arrow_down_white);
                    analysisArrowView.setImageResource(R.drawable.ic_arrow_down_white);
                    userArrowView.setImageResource(R.drawable.ic_arrow_down_white);
                    dateArrowView.setImageResource(R.drawable.ic_arrow_down_white);
                } else {
                    if(sortOrder.equals("ASC")){
                        sortOrder = "DESC";
                        productArrowView.setImageResource(R.drawable.ic_arrow_up_white);
                    } else {
                        sortOrder = "ASC";
                        productArrowView.setImageResource(R.drawable.ic_arrow_down_white);
                    }
                }
                filterType = "ALL";
                historyManager.setFilter(filterType);
                historyManager.setOrdering(sortOrder);
                historyManager.loadAnalysisHistoryRecordList();
                historyManager.loadAnalysisHistoryRecordList();
                // The existing adapter is reused, and setItems swaps its contents, so the
                // RecyclerView keeps the same adapter object.
                adapter.setItems( historyManager.getAnalysisHistoryList());
                recordOffset = 12;
                adapter.notifyDataSetChanged();
            }
        });

        // Same toggle as the all-filter header, keyed on PARAMETER and flipping analysisArrowView
        // on repeated taps.
        this.parameterFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!"PARAMETER".equals(filterType)) {
                    sortOrder = "ASC";
                    productArrowView.setImageResource(R.drawable.ic_arrow_down_white);
                    analysisArrowView.setImageResource(R.drawable.ic_arrow_down_white);
                    userArrowView.setImageResource(R.drawable.ic_arrow_down_white);
                    dateArrowView.setImageResource(R.drawable.ic_arrow_down_white);
                } else {
                    if(sortOrder.equals("ASC")){
                        sortOrder = "DESC";
                        analysisArrowView.setImageResource(R.drawable.ic_arrow_up_white);
                    } else {
                        sortOrder = "ASC";
                        analysisArrowView.setImageResource(R.drawable.ic_arrow_down_white);
                    }
                }
                filterType = "PARAMETER";
                historyManager.setFilter(filterType);
                historyManager.setOrdering(sortOrder);
                historyManager.loadAnalysisHistoryRecordList();
                adapter.setItems( historyManager.getAnalysisHistoryList());
                recordOffset = 12;
                adapter.notifyDataSetChanged();
            }
        });

        // Same toggle keyed on DATE; on repeated taps it flips userArrowView. Because filterType
        // starts as DATE with DESC, the first tap on this header takes the repeat branch and
        // switches to ASC.
        this.dateFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!"DATE".equals(filterType)) {
                    sortOrder = "ASC";
                    productArrowView.setImageResource(R.drawable.ic_arrow_down_white);
                    analysisArrowView.setImageResource(R.drawable.ic_arrow_down_white);
                    userArrowView.setImageResource(R.drawable.ic_arrow_down_white);
                    dateArrowView.setImageResource(R.drawable.ic_arrow_down_white);
                } else {
                    if(sortOrder.equals("ASC")){
                        sortOrder = "DESC";
                        userArrowView.setImageResource(R.drawable.ic_arrow_up_white);
                    } else {
                        sortOrder = "ASC";
                        userArrowView.setImageResource(R.drawable.ic_arrow_down_white);
                    }
                }
                filterType = "DATE";
                historyManager.setFilter(filterType);
                historyManager.setOrdering(sortOrder);
                historyManager.loadAnalysisHistoryRecordList();
                adapter.setItems( historyManager.getAnalysisHistoryList());
                recordOffset = 12;
                adapter.notifyDataSetChanged();
            }
        });

        // Same toggle keyed on LOCATION; on repeated taps it flips dateArrowView.
        this.locationFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!"LOCATION".equals(filterType)) {
                    sortOrder = "ASC";
                    productArrowView.setImageResource(R.drawable.ic_arrow_down_white);
                    analysisArrowView.setImageResource(R.drawable.ic_arrow_down_white);
                    userArrowView.setImageResource(R.drawable.ic_arrow_down_white);
                    dateArrowView.setImageResource(R.drawable.ic_arrow_down_white);
                } else {
                    if(sortOrder.equals("ASC")){
                        sortOrder = "DESC";
                        dateArrowView.setImageResource(R.drawable.ic_arrow_up_white);
                    } else {
                        sortOrder = "ASC";
                        dateArrowView.setImageResource(R.drawable.ic_arrow_down_white);
                    }
                }
                filterType = "LOCATION";
                historyManager.setFilter(filterType);
                historyManager.setOrdering(sortOrder);
                historyManager.loadAnalysisHistoryRecordList();
                adapter.setItems( historyManager.getAnalysisHistoryList());
                recordOffset = 12;
                adapter.notifyDataSetChanged();
            }
        });

        // Vertical list that starts scrolled to the top.
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        analysisRecyclerView = rootView.findViewById(R.id.analysisList);
        analysisRecyclerView.setLayoutManager(layoutManager);
        analysisRecyclerView.setHasFixedSize(true);
        // This item touch listener intercepts nothing and ignores every event, so all touches
        // reach the rows themselves.
        analysisRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return false;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent event) {

            }
        });

        // The first page loads before the scroll listener is attached and before any receiver is
        // registered.
        reloadRecords();
        // ADD SCROLL LISTENER TO RECYCLER VIEW
        analysisRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Appends the next page when a downward scroll reaches the end of the loaded items.
            // Upward or still callbacks (dy <= 0) do nothing beyond the count query.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The total is read from the repository on every scroll callback, so it reflects
                // deletions and sync changes.
                totalRecordCount = historyRepository.countCompletedResults();
                if (dy > 0) //check for scroll down
                {
                    firstVisiblePosition = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.findFirstVisibleItemPosition();

                    if (!isLoadingMore) {
                        // Loads when the child count plus the first visible position reaches the
                        // loaded item count, and fewer items are loaded than exist. Example: 12
                        // loaded and 30 total, first visible 5 with 7 children on screen, gives 12
                        // >= 12 and 12 < 30, so the page at offset 12 is appended and the offset
                        // becomes 24.
                        if ((firstVisiblePosition + visibleItemCount) >= totalItemCount && totalItemCount < totalRecordCount) {
                            isLoadingMore = true;  //set flag so we don't call load more multiple times
                            // The page uses the current filterType and sortOrder, so it continues
                            // the order of the rows already shown.
                            adapter.addItems(historyRepository.getHistoryPage(recordOffset, filterType, sortOrder));
                            recordOffset += 12;
                            if(recordOffset>totalRecordCount)
                                recordOffset = totalRecordCount;
                            // The refresh is posted because RecyclerView rejects adapter
                            // notifications made while it is computing a scroll or layout. The
                            // posted runnable runs after this callback returns.
                            analysisRecyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                adapter.notifyDataSetChanged();
                                }
                            });
                        }
                        // Runs whether or not a page was loaded, so the flag is always false when
                        // onScrolled returns.
                        isLoadingMore = false; //Reset loading flag
                    }
                }
            }
        });

        // Seven receivers are registered on the local broadcast manager with the saved activity
        // context. Each action string has to match what its sender broadcasts, and
        // unregisterReceivers removes the same seven.
        LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver, new IntentFilter("UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET"));
        LocalBroadcastManager.getInstance(context).registerReceiver(syncReceiver, new IntentFilter("SYNCING_DB_WITH_MICROSERVICE"));
        LocalBroadcastManager.getInstance(context).registerReceiver(uploadStatusReceiver, new IntentFilter("SYNCING_DB_WITH_MICROSERVICE_STATUS_UPDATE_UPLOAD"));
        LocalBroadcastManager.getInstance(context).registerReceiver(downloadStatusReceiver, new IntentFilter("SYNCING_DB_WITH_MICROSERVICE_STATUS_UPDATE_DOWNLOAD"));
        LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, new IntentFilter("INTERNET_CONNECTION_STATUS_UPDATE"));
        LocalBroadcastManager.getInstance(context).registerReceiver(dbModifiedReceiver, new IntentFilter("SYNCING_DB_WITH_MICROSERVICE_UPDATE_HISTORY"));
        LocalBroadcastManager.getInstance(context).registerReceiver(backupActiveReceiver, new IntentFilter("BACKUP_IS_ACTIVE_STATUS"));
        return rootView;
    }

    /**
     * On every resume, starts the sync service when AesCrypto.flagSet is true, before the
     * superclass call.
     */
    @Override
    public void onResume(){
        if(AesCrypto.flagSet) {
            startSyncService();
        }
        super.onResume();
    }

    /**
     * onCreateView registers the receivers, and in this class this method is the only place that
     * removes them. It belongs to HistoryFragmentCallbacks, so the host must call it, and it uses
     * the context saved in onCreateView.
     */
    @Override
    public void unregisterReceivers(){
        FileLogger.logDebug(logTag,"The activity is finishing so I unregister the broadcast receiver");
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(syncReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(uploadStatusReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadStatusReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(connectionReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(dbModifiedReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(backupActiveReceiver);
    }

    /**
     * Returns the live selection list, not a copy, so callers that add or remove names change what
     * delete and share act on.
     */
    @Override
    public ArrayList<String> getSelectedFiles(){
        return selectedFileNames;
    }

    /**
     * Called from onResume and reachable through HistoryFragmentCallbacks. The service is started
     * with the application context, not the activity.
     */
    @Override
    public void startSyncService() {
        User user = historyRepository.getUser();
        // When the repository returns no user, nothing is started and no message is logged.
        if(user != null){
            FileLogger.logDebug(logTag,"TEST_DB_BACKUP_ON_MICROSERVICE: HistoryFilterFragment is starting service SyncDbBackupWithMicroserviceService");
            // start sync service only if a user is available
            AppConstants.startDbSyncService(user, getActivity().getApplicationContext());
        }
    }

    /**
     * Returns the current list adapter. Every reloadRecords call replaces it, and it is null until
     * the first call.
     */
    @Override
    public HistoryListAdapter getAdapter() {
        return adapter;
    }


    // Removes the record with the given id from the dataset and loads the next page
    public void removeRecord(long experimentResultId) {
        // find the adapter position and remove it
        ArrayList<AnalysisHistoryRecordDescriptor> dataset = this.adapter.getItems();
        // Searches the adapter's live list linearly by id; an id that is not present changes
        // nothing. The loop breaks right after the removal, because continuing a for-each over an
        // ArrayList after a structural change throws ConcurrentModificationException.
        for(AnalysisHistoryRecordDescriptor r : dataset){
            if(r.getId() == experimentResultId) {
                dataset.remove(r);
                // The refill page starts at recordOffset, which the update receiver has already
                // lowered by one, so records past the deleted one are fetched. Example: 24 loaded
                // and one deleted gives offset 23. The page from 23 is appended, and the offset
                // becomes 35, or the fresh total if that is smaller.
                adapter.addItems(historyRepository.getHistoryPage(recordOffset, filterType, sortOrder));
                recordOffset += 12;
                // The count is re-read after the deletion, so the clamp uses the reduced total.
                totalRecordCount = historyRepository.countCompletedResults();
                if(recordOffset>totalRecordCount)
                    recordOffset = totalRecordCount;
                // One full refresh covers both the removed row and the appended page.
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Moves the offset back by one after a deletion so the next page does not skip the record that
     * slid forward. The clamp limits it only from above using the fresh count; an offset of 0
     * becomes -1.
     */
    public void decrementOffset() {
        totalRecordCount = historyRepository.countCompletedResults();
        --recordOffset;
        if(recordOffset>totalRecordCount)
            recordOffset = totalRecordCount;
    }
}
