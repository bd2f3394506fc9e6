/*
 * Lists downloadable PDF documents in four category tables. When AesCrypto.flagSet is true it
 * reads a metadata JSON and a file listing over FTP; when it is false it shows only the files
 * recorded in shared preferences. Network and disk work runs on short-lived single-thread
 * executors, and a main-thread Handler builds rows, shows and dismisses one shared ProgressDialog,
 * and reacts to the results. The downloadedFiles JsonArray mirrors the preference entry and is
 * rewritten after each change. fetchMetadata fills the parallel ftpFileNames and ftpFileSizes
 * lists, which parseServerFiles then filters by language and type. A one-second polling loop
 * watches AesCrypto.flagSet and hands control back to the activity once it turns true again.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.activities.DocDownloadsActivity;
import com.calrerio.smart_analysis_lite.activities.PdfRenderActivityForDownloadedDocs;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.FileLogger;

/**
 * Keeps four TableLayouts inside documentsContainer, a RelativeLayout, chained vertically by BELOW
 * rules that the category header arrows can reorder. All view changes go through mainHandler
 * because the FTP and disk work runs on executor threads.
 */
public class DocDownloadsFragment extends Fragment {

    private View rootView;
    /**
     * Display density turns the 50 dp header height into pixels, for example 50 × 2.0 = 100 px on
     * a screen with density 2.0.
     */
    private float density;
    /**
     * Handler on the main looper that runs posts in the order they were made, so a dialog posted
     * before a task starts is shown before any dismiss that the task posts later.
     */
    private Handler mainHandler;

    private RelativeLayout documentsContainer;
    private TableLayout docTable;
    private TableLayout guidelinesTable;
    private TableLayout tipsTable;
    private TableLayout othersTable;

    private CheckBox handbookCheckBox;
    private CheckBox guidelinesCheckBox;
    private CheckBox tipsCheckBox;
    private CheckBox othersCheckBox;

    // Determine if specific tables have already been initialized
    private boolean hasHandbookRows = false;
    /**
     * Each of these flags turns true once createFileTable has been queued for its table, and
     * nothing resets it, so each header row is created at most once per fragment instance. The
     * checkbox listeners ignore toggles while their flag is false.
     */
    private boolean hasGuidelinesRows = false;
    private boolean hasTipsRows = false;
    private boolean hasOthersRows = false;

    private SharedPreferences prefs;
    /**
     * Preference key under which saveDownloadedFiles writes a JSON object holding the files array,
     * and which onCreateView reads back.
     */
    private String downloadedFilesKey = "downloaded_files_data";
    /**
     * In-memory copy of the download records, one JsonObject per file with name, version,
     * category, title, language, type, sort order and checksum. After any change,
     * saveDownloadedFiles must be called or the change is lost when the fragment goes away.
     */
    private JsonArray downloadedFiles;
    private Gson gson;
    /**
     * Holds "online" or "offline". monitorConnectivity compares against it so that
     * onConnectionRestored fires only on a change from offline to online.
     */
    String connectionState;
    ArrayList<TextView> fileTextViews = new ArrayList<>();
    /**
     * Parallel lists filled by fetchMetadata: index i of ftpFileSizes is the size of the name at
     * index i of ftpFileNames, so every removal must be made on both lists at the same index.
     */
    ArrayList<String> ftpFileNames = new ArrayList<>();
    ArrayList<Long> ftpFileSizes = new ArrayList<>();
    Typeface robotoLightTypeface;
    private RelativeLayout.LayoutParams wrapParams1, wrapParams2, wrapParams3, wrapParams4;
    ProgressDialog progressDialog;
    private ArrayList<TextView> pendingTextViews = new ArrayList<>();
    /**
     * Raw metadata JSON that fetchMetadata reads on a background thread and parseServerFiles
     * parses later on the main thread.
     */
    String metadataText = "";
    /**
     * Set by the FTP methods when an IOException escapes them. The matching dismiss method reads
     * it after the work ends to choose between the normal result and an error path.
     */
    boolean exceptionOccurred = false;
    /**
     * Set when the FTP listing has no metadata file, which makes dismissMetadataDialog fall back
     * to the local files with a toast.
     */
    private boolean metadataMissing = false;
    /**
     * Null until a metadata file has been parsed. parseServerFiles then replaces it with only the
     * entries that match the chosen language and a supported type, and that filtered array is what
     * queueMissingDownloads iterates.
     */
    JsonArray serverFiles = null;
    LinearLayout offlineContainer;
    private LinearLayout selectorsContainer;
    /**
     * Loop condition for monitorConnectivity. Setting it to false ends the polling thread at its
     * next check.
     */
    private boolean monitoringConnectivity = true;
    /**
     * Pixel width of one table column, computed in onCreateView from the screen width and
     * orientation.
     */
    int columnWidth;
    private int columnCount = 2;
    File downloadDir;
    /**
     * Guards queueMissingDownloads so the bulk download is queued only the first time server
     * metadata is parsed in this fragment instance.
     */
    boolean initialDownloadDone = false;
    TextView noFilesTextView;

    /**
     * Inflates the layout, loads the download records, wires the checkboxes and sizes the columns,
     * then branches once on AesCrypto.flagSet: true starts the FTP metadata fetch and false scans
     * the recorded local files. The connectivity monitor starts in both cases.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_doc_downloads, container, false);

        // Get the display pixel density
        density = getResources().getDisplayMetrics().density;

        // Retrieve the main handler
        mainHandler = new Handler(Looper.getMainLooper());

        prefs = getActivity().getSharedPreferences(
                getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Roboto Light is loaded once from the app assets and reused for every caption the tables
        // create.
        robotoLightTypeface = Typeface.createFromAsset(getActivity().getAssets(),  "fonts/Roboto-Light.ttf");
        
        gson = new Gson();

        // Documents live in a fixed directory below AppConstants.STORAGE_ROOT_DIR. It is created
        // here, and the download methods create it again before a transfer if it no longer exists.
        downloadDir = new File(AppConstants.STORAGE_ROOT_DIR + File.separator + AppConstants.DOCS_DIR_NAME);
        if(!downloadDir.exists()){
            downloadDir.mkdirs();
        }

        // With no stored entry, the default text parses to an object holding an empty files array.
        // As long as AppConstants.FILES_KEY names that same member, downloadedFiles starts as an
        // empty array rather than null.
        String jsonDownloadedFiles = prefs.getString(downloadedFilesKey, "{\"files\":[]}");
        // A stored value that is not a JSON object makes getAsJsonObject throw at this point.
        JsonObject jsonObjectDownloadedFiles = new JsonParser().parse(jsonDownloadedFiles).getAsJsonObject();
        downloadedFiles = jsonObjectDownloadedFiles.getAsJsonArray(AppConstants.FILES_KEY);
        // Initialise views
        documentsContainer = rootView.findViewById(R.id.documentsContainerRL);

        docTable = rootView.findViewById(R.id.docTL);
        guidelinesTable = rootView.findViewById(R.id.guidelinesTL);
        tipsTable = rootView.findViewById(R.id.tipsTL);
        othersTable = rootView.findViewById(R.id.othersTL);

        offlineContainer = rootView.findViewById(R.id.offlineTVContainer);
        selectorsContainer = rootView.findViewById(R.id.selectorsContainer);

        handbookCheckBox = rootView.findViewById(R.id.handbookCheckbox);
        guidelinesCheckBox = rootView.findViewById(R.id.guidelinesCheckbox);
        tipsCheckBox = rootView.findViewById(R.id.tipsCheckbox);
        othersCheckBox = rootView.findViewById(R.id.othersCheckbox);

        noFilesTextView = rootView.findViewById(R.id.noFilesAvailableTextView);

        wrapParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapParams3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapParams4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Each category checkbox shows or hides its table only after that table has a header row.
        // Before that, toggling it does not change visibility.
        handbookCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(hasHandbookRows){
                    if(isChecked){
                        docTable.setVisibility(View.VISIBLE);
                    } else {
                        docTable.setVisibility(View.GONE);
                    }
                }
            }
        });

        guidelinesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(hasGuidelinesRows){
                    if(isChecked){
                        guidelinesTable.setVisibility(View.VISIBLE);
                    } else {
                        guidelinesTable.setVisibility(View.GONE);
                    }
                }
            }
        });

        tipsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(hasTipsRows){
                    if(isChecked){
                        tipsTable.setVisibility(View.VISIBLE);
                    } else {
                        tipsTable.setVisibility(View.GONE);
                    }
                }
            }
        });

        othersCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(hasOthersRows){
                    if(isChecked){
                        othersTable.setVisibility(View.VISIBLE);
                    } else {
                        othersTable.setVisibility(View.GONE);
                    }
                }
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // A share of the screen width, less 40 px, is split across columnCount columns. On a 1080
        // px portrait screen, (1080 × 0.52 − 40) / 2 = 260.8, stored as 260. On a 1920 px
        // landscape screen, (1920 × 0.38 − 40) / 2 = 344.8, stored as 344.
        if(getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE){
            columnWidth = (int) ((metrics.widthPixels * 0.38 - 40)/columnCount);
        } else {
            columnWidth = (int) ((metrics.widthPixels * 0.52 - 40)/columnCount);
        }

        // Check device connectivity
        if (AesCrypto.flagSet) {
            // Online, rows come from the server listing after startMetadataFetch. Offline, rows
            // come only from files that are both recorded and present on disk.
            FileLogger.logError("DocDownloadsFragment", "The device is connected to the internet");
            connectionState = "online";
            offlineContainer.setVisibility(View.GONE);
            startMetadataFetch();
        } else {
            FileLogger.logError("DocDownloadsFragment", "The device is not connected to the internet");
            connectionState = "offline";
            offlineContainer.setVisibility(View.VISIBLE);
            loadLocalFiles();
        }

        // Set back to true here because onStop clears it. The monitor starts whatever the initial
        // state, so a later change of AesCrypto.flagSet is noticed.
        monitoringConnectivity = true;
        startConnectivityMonitor();

        return rootView;
    }

    // Utility class for storing file data
    class DocFileInfo implements Comparable {
        /**
         * The empty-string defaults matter: a listed server file with no metadata entry keeps
         * them, so it lands in the others table and sorts after every numbered entry.
         */
        String category = "";
        String title = "";
        String language = "";
        String type = "";
        String sortOrder = "";
        String version = "";
        /**
         * Version recorded in downloadedFiles for this name. parseServerFiles sets it only when
         * the file is on disk and has a record.
         */
        String downloadedVersion = "";
        String checksum = "";
        String fileName;
        long fileSize;
        /**
         * Three states. Null means no status was determined, as for a local scan or a file on disk
         * without a record. False means the recorded version is older than the server's. True
         * means the recorded version is current. openOrDownloadFile opens the file directly only
         * on true.
         */
        Boolean downloaded;

        /**
         * Orders by sortOrder with the highest number first and empty values last. For sort orders
         * "2", "" and "7", Collections.sort yields "7", "2", "". Boolean.compare places false
         * before true, so a non-empty value comes before an empty one, and two empty values
         * compare equal. Non-empty values must be decimal integers, or Integer.parseInt throws
         * NumberFormatException during the sort.
         */
        @Override
        public int compareTo(Object o) {
            String otherSortOrder = ((DocFileInfo) o).sortOrder;
            if (sortOrder.isEmpty() || otherSortOrder.isEmpty()) {
                return Boolean.compare(sortOrder.isEmpty(), otherSortOrder.isEmpty());
            }
            return Integer.parseInt(otherSortOrder) - Integer.parseInt(sortOrder);
        }
    }

    /* ********************************************************************************************
     * Core file management methods
     * ********************************************************************************************
     */

     // Adds a 1-row table with the corresponding category
     private void createFileTable(TableLayout table, String category, String tableCaption){

        // Posted to the main thread so it is queued ahead of the addFileRow posts made right after
        // it, which keeps the caption as the first row of the table. The category argument is used
        // only in the log line.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                FileLogger.logDebug("DocDownloadsFragment", "Initializing table " +
                        category + ", columnWidth = " + columnWidth + ", columnCount = " + columnCount);

                // Create the row for displaying the category header
                TableRow row = new TableRow(getActivity());

                // Create the clickable label for the category header
                final TextView tvCategoryCaption = new TextView(getActivity());
                // The caption spans every column, for example 2 × 260 = 520 px when a column is
                // 260 px wide.
                tvCategoryCaption.setWidth(columnWidth*columnCount);
                // Converts the 50 dp header height to pixels with the display density, for example
                // 100 px at density 2.0.
                tvCategoryCaption.setHeight((int) (50.0f*density));
                tvCategoryCaption.setGravity(Gravity.CENTER_VERTICAL);
                tvCategoryCaption.setCompoundDrawablePadding(10);
                tvCategoryCaption.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
                tvCategoryCaption.setTextColor(Color.parseColor("#6e8285"));
                tvCategoryCaption.setTextSize(16*2.0f); // scale pixels
                tvCategoryCaption.setText(tableCaption);
                tvCategoryCaption.setTypeface(robotoLightTypeface, Typeface.BOLD);
                tvCategoryCaption.setPadding(12, 0,10,0);
                // The up/down drawable sits in the right compound slot, so it is counted in
                // getTotalPaddingRight, which the touch listener uses to find the arrow zones.
                tvCategoryCaption.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getContext().getResources().getDrawable(R.drawable.ic_up_down), null);

                // Splits the caption's right padding into two hit zones measured from the right
                // edge in screen coordinates. A release in the outer half moves the table up, a
                // release in the inner half moves it down, and any other release is consumed with
                // no action. For a caption at x 0 with width 500 and total right padding 60, a
                // release at 480 is Up, 450 is Down, and 300 does nothing.
                tvCategoryCaption.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only ACTION_UP acts. The listener returns true for every event, so the
                        // touch is never passed on to the row.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Get the coordinates of the press event:
                            // The values for the press event and the view must match
                            int loc[]= { 0 , 0};
                            // getLocationOnScreen gives screen coordinates, the same frame as
                            // event.getRawX(), so the two can be compared directly.
                            tvCategoryCaption.getLocationOnScreen(loc);
                            // Ignore presses on the left padding
                            if(event.getRawX() <= loc[0] + tvCategoryCaption.getTotalPaddingLeft()){
                                return true;
                            }
                            // Up
                            if (event.getRawX() >= loc[0] + tvCategoryCaption.getWidth() - tvCategoryCaption.getTotalPaddingRight()*0.5) {
                                FileLogger.logDebug("DocDownloadsFragment", "Up pressed");
                                // A. Id and Position of the element pressed
                                RelativeLayout.LayoutParams currentTableLP = (RelativeLayout.LayoutParams) table.getLayoutParams();
                                // getRules()[BELOW] is 0 when A has no BELOW anchor, and that case
                                // is treated as A being the top table.
                                int currentTableLPRelAbove = currentTableLP.getRules()[RelativeLayout.BELOW];
                                int currentTableId = table.getId();
                                // getResourceEntryName is used only for the log lines and needs
                                // the table to carry a resource id.
                                String currentTableIdName = getResources().getResourceEntryName(table.getId());

                                if(currentTableLPRelAbove != 0){
                                    String currentTableLPRelAboveName = getResources().getResourceEntryName(currentTableLPRelAbove);
                                    FileLogger.logDebug("DocDownloadsFragment", "Clicked table R.id = " + currentTableId +
                                            " , its xml Id = " + currentTableIdName +
                                            " and is below R.id = " + currentTableLPRelAbove +
                                            " , xml id " + currentTableLPRelAboveName);

                                    // B. Table right above the pressed one
                                    TableLayout aboveTable = rootView.findViewById(currentTableLPRelAbove);
                                    RelativeLayout.LayoutParams aboveTableLP = (RelativeLayout.LayoutParams) aboveTable.getLayoutParams();
                                    // Read before B is re-anchored, because B's old anchor becomes
                                    // A's new one. If B was the top table this value is 0, and A
                                    // ends up with no BELOW anchor.
                                    int aboveTableLPRelAbove = aboveTableLP.getRules()[RelativeLayout.BELOW];

                                    // C. Child
                                    boolean child_found = false;
                                    TableLayout childTable = null;
                                    RelativeLayout.LayoutParams childTableLP = null;
                                    // Every child of documentsContainer is cast to TableLayout, so
                                    // the container must hold only TableLayouts. When nothing sits
                                    // below A, childTable still points at the last child examined,
                                    // which is why child_found gates its use.
                                    for(int i=0; i < documentsContainer.getChildCount(); i++){
                                        childTable = (TableLayout) documentsContainer.getChildAt(i);
                                        childTableLP = (RelativeLayout.LayoutParams) childTable.getLayoutParams();
                                        int childTableLPRelAbove = childTableLP.getRules()[RelativeLayout.BELOW];
                                        // Skip if it is not below the pressed table
                                        if(childTableLPRelAbove != currentTableId){
                                            continue;
                                        }
                                        child_found = true;
                                        break;
                                    }

                                    // Set B below A (currentTable)
                                    aboveTableLP.addRule(RelativeLayout.BELOW, currentTableId);
                                    aboveTable.setLayoutParams(aboveTableLP);

                                    // Change A (currentTable) to point below the table that was above B
                                    currentTableLP.addRule(RelativeLayout.BELOW, aboveTableLPRelAbove);
                                    table.setLayoutParams(currentTableLP);

                                    // Change C to point below B
                                    if(child_found) {
                                        // currentTableLPRelAbove still holds B's id from before
                                        // the change, so C now follows B and the chain stays
                                        // unbroken.
                                        childTableLP.addRule(RelativeLayout.BELOW, currentTableLPRelAbove);
                                        childTable.setLayoutParams(childTableLP);
                                    }

                                    FileLogger.logDebug("DocDownloadsFragment","Setting " +
                                            currentTableLPRelAboveName
                                            + " below " + currentTableIdName + " (" + currentTableId + ") and " +
                                            currentTableIdName + " below " +
                                            currentTableLPRelAboveName
                                            + " (" + aboveTableLPRelAbove +")");

                                    return true;
                                }

                                // A table with no BELOW anchor is the top one, so Up has nothing
                                // to swap with and only logs.
                                FileLogger.logDebug("DocDownloadsFragment", "Clicked table R.id = " + currentTableId +
                                        " , its xml Id = " + currentTableIdName + " is the top element");
                                return true;
                                }
                            // Down
                            if (event.getRawX() >= loc[0] + tvCategoryCaption.getWidth() - tvCategoryCaption.getTotalPaddingRight()) {
                                FileLogger.logDebug("DocDownloadsFragment", "Down pressed");
                                int currentTableId = table.getId();
                                String currentTableIdName = getResources().getResourceEntryName(table.getId());

                                // A. Element pressed
                                RelativeLayout.LayoutParams currentTableLP = (RelativeLayout.LayoutParams) table.getLayoutParams();
                                int currentTableLPRelAbove = currentTableLP.getRules()[RelativeLayout.BELOW];

                                // B. Child
                                boolean child_found = false;
                                TableLayout childTable = null;
                                RelativeLayout.LayoutParams childTableLP = null;
                                for(int i=0; i < documentsContainer.getChildCount(); i++){
                                    childTable = (TableLayout) documentsContainer.getChildAt(i);
                                    childTableLP = (RelativeLayout.LayoutParams) childTable.getLayoutParams();
                                    int childTableLPRelAbove = childTableLP.getRules()[RelativeLayout.BELOW];
                                    // Skip if it is not below the pressed table
                                    if(childTableLPRelAbove != currentTableId){
                                        continue;
                                    }
                                    child_found = true;
                                    break;
                                }
                                // Cleared so the null checks below tell whether a table below A
                                // exists, rather than reflecting the last child the loop examined.
                                if(!child_found){
                                    childTable = null;
                                    childTableLP = null;
                                }

                                // C. Two elements below
                                boolean two_elements_below_found = false;
                                TableLayout twoElementsBelowTL = null;
                                RelativeLayout.LayoutParams twoElementsBelowTL_lp = null;
                                // C is searched only when B exists. It is the table anchored below
                                // B and must move below A so that it stays under the swapped pair.
                                if(child_found){
                                    int searchTable = childTable.getId();
                                    for(int i=0; i < documentsContainer.getChildCount(); i++){
                                        twoElementsBelowTL = (TableLayout) documentsContainer.getChildAt(i);
                                        twoElementsBelowTL_lp = (RelativeLayout.LayoutParams) twoElementsBelowTL.getLayoutParams();
                                        int twoElementsBelowTL_lp_rel_above = twoElementsBelowTL_lp.getRules()[RelativeLayout.BELOW];

                                        // Skip if it is not below the child
                                        if(twoElementsBelowTL_lp_rel_above != searchTable){
                                            continue;
                                        }
                                        two_elements_below_found = true;
                                        break;
                                    }
                                } else {
                                    FileLogger.logDebug("DocDownloadsFragment", "Second table is null 1");
                                }
                                if(!two_elements_below_found){
                                    twoElementsBelowTL = null;
                                    twoElementsBelowTL_lp = null;
                                }


                                // A is re-anchored to B's id, so A now follows B.
                                if(childTable != null) {
                                    // Change A (currentTable) to point below B
                                    currentTableLP.addRule(RelativeLayout.BELOW, childTable.getId());
                                    table.setLayoutParams(currentTableLP);
                                } else {
                                    FileLogger.logDebug("DocDownloadsFragment", "Second table is null 2");
                                }

                                // Move B below the table that was above A
                                if(childTable != null && childTableLP != null) {
                                    // currentTableLPRelAbove was read before A changed, so B takes
                                    // A's old position, including having no anchor when A was the
                                    // top table.
                                    childTableLP.addRule(RelativeLayout.BELOW, currentTableLPRelAbove);
                                    childTable.setLayoutParams(childTableLP);
                                } else {
                                    FileLogger.logDebug("DocDownloadsFragment", "Second table is null 3");
                                }

                                // Move C below A
                                if(twoElementsBelowTL != null && twoElementsBelowTL_lp != null) {
                                    // C now follows A, which has become the lower table of the
                                    // swapped pair.
                                    twoElementsBelowTL_lp.addRule(RelativeLayout.BELOW, currentTableId);
                                    twoElementsBelowTL.setLayoutParams(twoElementsBelowTL_lp);
                                } else {
                                    FileLogger.logDebug("DocDownloadsFragment", "Third table is null");
                                }

                                return true;
                            }
                        }
                        return true;
                    }
                });

                row.addView(tvCategoryCaption);

                table.addView(row);

                // The table becomes visible as soon as its caption is added. showFileTables and
                // parseServerFiles check the matching checkbox at the same point.
                table.setVisibility(View.VISIBLE);
            }
        });
     }

     // Adds a row in the table for the file
     private void addFileRow(TableLayout containerTableLayout, DocFileInfo fileInfo){
        // Posted so the row is appended after the caption queued earlier by createFileTable, in
        // the order the caller iterates the sorted files.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Create the row for displaying the file name and the action button
                TableRow row = new TableRow(getActivity());
                row.setClickable(true);

                // Firstly, create the clickable label for the file name
                final TextView tvFileCaption = new TextView(getActivity());
                // File rows are wider than the header, for example 260 × 3 + 150 = 930 px with a
                // 260 px column. A long name is shortened in the middle, and the tooltip keeps the
                // full name.
                tvFileCaption.setWidth (columnWidth*3 + 150);
                tvFileCaption.setGravity(Gravity.CENTER_VERTICAL);
                tvFileCaption.setCompoundDrawablePadding(10);
                tvFileCaption.setTextColor(Color.parseColor("#6e8285"));
                tvFileCaption.setTextSize(10*2.0f); // scale pixels
                tvFileCaption.setText(fileInfo.fileName);
                tvFileCaption.setBackgroundResource(R.drawable.border_rectangle_doc_full_row);

                tvFileCaption.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                TooltipCompat.setTooltipText(tvFileCaption, fileInfo.fileName);
                tvFileCaption.setPadding(10, 10, 10, 10);
                tvFileCaption.setTypeface(robotoLightTypeface);


                fileTextViews.add(tvFileCaption);

                // The share icon is the right compound drawable, so getTotalPaddingRight below
                // covers the icon area used as the share zone.
                tvFileCaption.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getContext().getResources().getDrawable(R.drawable.ic_share), null);

                // Online, a release in the outer half of the right padding (the share icon) shares
                // the local copy, or downloads the file and then shares it. A release on the left
                // padding is ignored, and any other release opens or downloads the file. Offline,
                // every release opens the file, because openOrDownloadFile then only checks the
                // disk.
                tvFileCaption.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Get the coordinates of the press event:
                            // The values for the press event and the view must match
                            // The getLocationOnScreen method is used to properly determine the coordinates
                            // when the screen is rotated
                            int loc[]= { 0 , 0};
                            tvFileCaption.getLocationOnScreen(loc);
                            // The flag is read at release time, not when the row was built, so the
                            // same row changes behaviour when connectivity changes.
                            if (AesCrypto.flagSet) {
                                // Ignore presses on the left padding
                                if(event.getRawX() <= loc[0] + tvFileCaption.getTotalPaddingLeft()){
                                    return true;
                                }
                                // Share icon: share the file if it exists, download and share it otherwise
                                if (event.getRawX() >= loc[0] + tvFileCaption.getWidth() - tvFileCaption.getTotalPaddingRight()*0.5) {
                                    // Existence on disk decides here, not fileInfo.downloaded, so
                                    // an outdated local copy is shared as it is.
                                    File requestedFile = new File(downloadDir + File.separator + fileInfo.fileName);
                                    if(requestedFile.exists()){
                                        if (AesCrypto.flagSet) {
                                            shareFile(requestedFile);
                                        } else {
                                            Toast.makeText(getActivity(), R.string.device_not_online, Toast.LENGTH_LONG).show();
                                        }
                                    } else if (AesCrypto.flagSet) {
                                        // The flags false and true make the download end in a
                                        // share instead of opening the viewer.
                                        downloadFile(fileInfo, false, true);
                                    } else {
                                        Toast.makeText(getActivity(), R.string.file_not_found_but_offline, Toast.LENGTH_LONG).show();
                                    }
                                    return true;
                                }
                                // The value true is passed on as openItAfterDownloading, so a file
                                // fetched because of this tap is opened once it arrives.
                                openOrDownloadFile(fileInfo, true);
                            } else {
                                // Device is in offline mode
                                openOrDownloadFile(fileInfo, true);
                            }
                        }
                        return true;
                    }
                });

                row.addView(tvFileCaption);

                containerTableLayout.addView(row);
            }
        });
     }

     /**
      * Shows the loading dialog and scans the download records on a new single-thread executor.
      * shutdown only stops the executor from accepting new tasks, so the scan still runs and the
      * thread ends after it. The show is posted before the scan starts, so it is queued ahead of
      * the dismiss that scanLocalFiles posts.
      */
     final void loadLocalFiles(){
         ExecutorService executor = Executors.newSingleThreadExecutor();
         mainHandler.post(() -> showLoadingDialog());
         executor.execute(() -> scanLocalFiles());
         executor.shutdown();
     }

     /**
      * Builds the list of files to fetch from serverFiles, which must be non-null;
      * dismissMetadataDialog checks that before calling. A server entry is skipped only when its
      * file is in downloadDir and a record with the same name has a version not lower than the
      * server's. A file on disk without a record is fetched again. For a recorded version "3",
      * server version "4" is queued and server version "3" is skipped.
      */
     final void queueMissingDownloads(){
         // If the device is online, download the server files that do not exist on the device
         // or whose downloaded version is outdated

         if(AesCrypto.flagSet){
             ArrayList<DocFileInfo> filesToBeDownloaded = new ArrayList<>();

             // Iterate serverFiles
             for (int i = 0; i < serverFiles.size(); i++) {
                 JsonObject serverObject = serverFiles.get(i).getAsJsonObject();

                 boolean alreadyExistAndUpToDate = false;

                 // The record lookup runs only when the file exists, so a missing file is always
                 // queued whatever its record says.
                 File fileToBeAdded = new File(downloadDir + File.separator + serverObject.get(AppConstants.FILE_NAME_KEY).getAsString());
                 if(fileToBeAdded.exists()){
                     // Check if the file is associated to a downloaded file and if it is up to date => do not add it
                     for(int j=0; j < downloadedFiles.size(); j++){
                         JsonObject downloadedFileData = downloadedFiles.get(j).getAsJsonObject();

                         String localFileName = downloadedFileData.get(AppConstants.FILE_NAME_KEY).getAsString();

                         if(serverObject.get(AppConstants.FILE_NAME_KEY).getAsString().equals(localFileName)){
                             String localFileVersionAsString = downloadedFileData.get(AppConstants.VERSION_KEY).getAsString();

                             // Versions are compared as integers, so both the recorded and the
                             // server value must be decimal strings, or NumberFormatException ends
                             // the method.
                             if(Integer.parseInt(localFileVersionAsString) < Integer.parseInt(serverObject.get(AppConstants.VERSION_KEY).getAsString())){
                                 alreadyExistAndUpToDate = false;
                                 FileLogger.logDebug("DocDownloadsFragment", "File " + serverObject.get(AppConstants.FILE_NAME_KEY).getAsString() +
                                         " is outdated (downloaded v. is " + localFileVersionAsString +
                                         " available v. is " + serverObject.get(AppConstants.VERSION_KEY).getAsString() + ")");
                                 break;
                             }
                             alreadyExistAndUpToDate = true;
                             FileLogger.logDebug("DocDownloadsFragment", "File " + serverObject.get(AppConstants.FILE_NAME_KEY).getAsString() +
                                     " has already been downloaded and is is up to date");
                             break;
                         }
                     }
                 }

                 if(alreadyExistAndUpToDate==false){
                     DocFileInfo localObject = new DocFileInfo();
                     localObject.fileName = serverObject.get(AppConstants.FILE_NAME_KEY).getAsString();;
                     localObject.category = serverObject.get(AppConstants.CATEGORY_KEY).getAsString();
                     localObject.title = serverObject.get(AppConstants.TITLE_KEY).getAsString();
                     localObject.language = serverObject.get(AppConstants.LANGUAGE_KEY).getAsString();
                     localObject.type = serverObject.get(AppConstants.TYPE_KEY).getAsString();
                     localObject.sortOrder = serverObject.get(AppConstants.SORT_ORDER_KEY).getAsString();
                     localObject.version = serverObject.get(AppConstants.VERSION_KEY).getAsString();
                     localObject.checksum = serverObject.get(AppConstants.CHECKSUM_KEY).getAsString();
                     // Server metadata may use "en_us". It is recorded as "en", the same
                     // normalised form parseServerFiles compares against.
                     if("en_us".equals(localObject.language)){
                         localObject.language = "en";
                     }
                     filesToBeDownloaded.add(localObject);
                 }
             }

             // When every file is current, nothing starts and no download dialog appears.
             if(filesToBeDownloaded.size() > 0) {
                 downloadFiles(filesToBeDownloaded);
             }
         }
     }

     /**
      * Downloads one file on its own executor thread behind the fetch dialog, and only shows a
      * toast when offline. The two flags go to downloadSingleFile, where opening takes precedence
      * when both are true.
      */
     final void downloadFile(DocFileInfo fileInfo, boolean openItAfterDownloading, boolean shareItAfterDownloading){
         if (AesCrypto.flagSet) {
             FileLogger.logDebug("DocDownloadsFragment", "The file has not been downloaded yet. Retrieving it from server...");
             ExecutorService executor = Executors.newSingleThreadExecutor();
             mainHandler.post(() -> showFetchDialog());
             executor.execute(() -> downloadSingleFile(fileInfo, openItAfterDownloading, shareItAfterDownloading));
             executor.shutdown();
         } else {
             // Device is in offline mode
             Toast.makeText(getActivity(), R.string.device_not_online, Toast.LENGTH_LONG).show();
         }
     }

     /**
      * Runs the whole batch through downloadAllFiles on one background thread, so files are
      * fetched one after another, each over its own FTP connection.
      */
     private void downloadFiles(ArrayList<DocFileInfo> filesToBeDownloaded){
         FileLogger.logDebug("DocDownloadsFragment", "Retrieving files from server...");
         ExecutorService executor = Executors.newSingleThreadExecutor();
         mainHandler.post(() -> showDownloadDialog());
         executor.execute(() -> downloadAllFiles(filesToBeDownloaded));
         executor.shutdown();
     }

     /**
      * Same ordering as loadLocalFiles: the metadata dialog is queued on the main thread before
      * fetchMetadata can post its dismiss.
      */
     private void startMetadataFetch(){
         ExecutorService executor = Executors.newSingleThreadExecutor();
         mainHandler.post(()->showMetadataDialog());
         executor.execute(() -> fetchMetadata());
         executor.shutdown();
     }

    /**
     * Each show method builds a new ProgressDialog and stores it in the shared progressDialog
     * field, replacing any earlier reference. The next dismiss method to run therefore closes the
     * dialog shown most recently. Exceptions from show are caught and printed.
     */
    private void showLoadingDialog() {
        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        try {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            FileLogger.logDebug("DocDownloadsFragment", "Showing dialog 1");
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Like the other dismiss methods it touches the dialog, so it has to run on the main thread;
     * the background methods reach it through mainHandler.
     */
    private void dismissLoadingDialog() {
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            FileLogger.logDebug("DocDownloadsFragment", "Showing dialog 1 dismissed");
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    private void showFetchDialog() {
         progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
         progressDialog.setMessage(getString(R.string.please_wait));
         progressDialog.setIndeterminate(true);
         progressDialog.setCancelable(false);
         try {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            FileLogger.logDebug("DocDownloadsFragment", "Showing dialog 4");
         } catch(Exception e){
         e.printStackTrace();
       }
    }

     /**
      * After closing the dialog, shows an error alert if downloadSingleFile caught an IOException.
      * The alert's OK button only closes it.
      */
     private void dismissFetchDialog() {
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            FileLogger.logDebug("DocDownloadsFragment", "Showing dialog 4 dismissed");
        } catch(Exception e){
            e.printStackTrace();
        }
        if (exceptionOccurred) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getContext());
                    builder.setMessage(getString(R.string.doc_error))
                            .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    return;
                                }
                            });
                    builder.create().show();
                }
            });
        }
     }

     /**
      * Runs on an executor thread. exceptionOccurred is cleared first so dismissFetchDialog
      * reports only this download. The method connects, logs in, changes to the docs directory,
      * and transfers only on a positive completion reply. getReplyCode returns the reply to the
      * last command, which here is the directory change. If login fails or that reply is not
      * positive, nothing is written and no error is flagged, so the dialog just closes.
      */
     private void downloadSingleFile(DocFileInfo fileInfo, boolean openItAfterDownloading, boolean shareItAfterDownloading){
         exceptionOccurred = false;
         try {
             FTPClient ftpClient = new FTPClient();
             ftpClient.setConnectTimeout(AesCrypto.timeoutTen);
             ftpClient.setDataTimeout(AesCrypto.timeoutTenAlt);
             // The connect timeout is set before connect, which is when commons-net applies it.
             // The data timeout covers reads during the transfer.
             ftpClient.connect(InetAddress.getByName(AppConstants.FTP_HOST), AppConstants.FTP_PORT);

             // login to the server
             boolean login = ftpClient.login(AppConstants.FTP_USER, AppConstants.FTP_PASSWORD);
             ftpClient.changeWorkingDirectory(AppConstants.FTP_DOCS_DIR + File.separator);
             if (login) {
                 // check the reply code
                 int reply = ftpClient.getReplyCode();
                 if (FTPReply.isPositiveCompletion(reply)) {

                    // Create a subfolder if needed
                     if(!downloadDir.exists()){
                         downloadDir.mkdirs();
                     }

                     // The value 2 is the commons-net binary file type, which keeps the PDF bytes
                     // unchanged. Passive mode has the client open the data connection to the
                     // server.
                     ftpClient.setFileType(2);
                     ftpClient.enterLocalPassiveMode();
                     // Create an OutputStream for the file
                     File fileToBeDownloaded = resolveInDownloadDir(fileInfo.fileName);
                     FileOutputStream outputStream = new FileOutputStream(fileToBeDownloaded);

                     // Download the file
                     boolean retrieved = ftpClient.retrieveFile("./" + fileInfo.fileName, outputStream);

                     // The stream and connection are closed before the result is checked, so they
                     // are released whether or not the transfer succeeded.
                     outputStream.close();
                     ftpClient.logout();
                     ftpClient.disconnect();
                     // A failed transfer deletes the partial file and throws, so no record is
                     // written for it and the alert is shown.
                     if (!retrieved) {
                         fileToBeDownloaded.delete();
                         throw new IOException("Transfer failed: " + fileInfo.fileName);
                     }

                     // The record is written only after a complete transfer. Any record with the
                     // same name is removed first, so the list keeps one entry per file name.
                     fileInfo.downloaded = true;
                     JsonObject downloadedFile = new JsonObject();
                     downloadedFile.addProperty(AppConstants.FILE_NAME_KEY, fileInfo.fileName);
                     downloadedFile.addProperty(AppConstants.SORT_ORDER_KEY, fileInfo.sortOrder);
                     downloadedFile.addProperty(AppConstants.VERSION_KEY, fileInfo.version);
                     downloadedFile.addProperty(AppConstants.CATEGORY_KEY, fileInfo.category);
                     downloadedFile.addProperty(AppConstants.TITLE_KEY, fileInfo.title);
                     downloadedFile.addProperty(AppConstants.LANGUAGE_KEY, fileInfo.language);
                     downloadedFile.addProperty(AppConstants.TYPE_KEY, fileInfo.type);
                     downloadedFile.addProperty(AppConstants.CHECKSUM_KEY, fileInfo.checksum);

                     // Delete the entry from downloadedFiles, if it exists
                     for(int i = 0; i < downloadedFiles.size(); i++){
                         JsonObject file = downloadedFiles.get(i).getAsJsonObject();
                         String categoryItem = file.get(AppConstants.FILE_NAME_KEY).getAsString();

                         if(fileInfo.fileName.equals(categoryItem)){
                             downloadedFiles.remove(file);
                             saveDownloadedFiles();
                             break;
                         }
                     }
                     downloadedFiles.add(downloadedFile);
                     saveDownloadedFiles();

                     FileLogger.logDebug("DocDownloadsFragment",
                             "File downloaded");

                     // Opening takes precedence over sharing when both flags are true.
                     if(openItAfterDownloading){
                         openPdfFile(fileInfo.fileName);
                     } else if(shareItAfterDownloading){
                         shareFile(fileToBeDownloaded);
                     }
                 }
             }
         } catch (IOException e) {
             exceptionOccurred = true;
             e.printStackTrace();
         }
         // Posted after both success and IOException, so the fetch dialog closes either way.
         mainHandler.post(() -> dismissFetchDialog());
     }

     /**
      * Downloads the batch one file at a time, each over its own FTP connection. A failure on one
      * file is logged and the loop moves on to the next. exceptionOccurred then stays true, and
      * dismissDownloadDialog shows a toast and reloads the local file list.
      */
     private void downloadAllFiles(ArrayList<DocFileInfo> filesToBeDownloaded){
         int counter = 1;
         for (DocFileInfo fileInfo : filesToBeDownloaded) {
             // counter changes on every iteration, so its value is copied into a final local that
             // the Runnable can capture. The first file shows 1 of n, the second 2 of n, and so
             // on.
             final int current = counter++;
             mainHandler.post(new Runnable() {
                 @Override
                 public void run() {
                     progressDialog.setMessage(getString(R.string.please_wait_downloading, current, filesToBeDownloaded.size()));
                 }
             });
             try {
                 FTPClient ftpClient = new FTPClient();
                 // Same connection, reply check and binary passive transfer as downloadSingleFile,
                 // repeated for each file.
                 ftpClient.setConnectTimeout(AesCrypto.timeoutTen);
                 ftpClient.setDataTimeout(AesCrypto.timeoutTenAlt);
                 ftpClient.connect(InetAddress.getByName(AppConstants.FTP_HOST), AppConstants.FTP_PORT);

                 // login to the server
                 boolean login = ftpClient.login(AppConstants.FTP_USER, AppConstants.FTP_PASSWORD);
                 ftpClient.changeWorkingDirectory(AppConstants.FTP_DOCS_DIR + File.separator);
                 if (login) {
                     // check the reply code
                     int reply = ftpClient.getReplyCode();
                     if (FTPReply.isPositiveCompletion(reply)) {

                         // Create a subfolder if needed
                         if (!downloadDir.exists()) {
                             downloadDir.mkdirs();
                         }

                         ftpClient.setFileType(2);
                         ftpClient.enterLocalPassiveMode();
                         // Create an OutputStream for the file
                         File fileToBeDownloaded = resolveInDownloadDir(fileInfo.fileName);
                         FileOutputStream outputStream = new FileOutputStream(fileToBeDownloaded);

                         // Download the file
                         boolean retrieved = ftpClient.retrieveFile("./" + fileInfo.fileName, outputStream);

                         outputStream.close();
                         ftpClient.logout();
                         ftpClient.disconnect();
                         if (!retrieved) {
                             fileToBeDownloaded.delete();
                             throw new IOException("Transfer failed: " + fileInfo.fileName);
                         }

                         // Same record replacement as downloadSingleFile: the entry with this name
                         // is removed, the new one is appended, and the list is persisted.
                         fileInfo.downloaded = true;
                         JsonObject downloadedFile = new JsonObject();
                         downloadedFile.addProperty(AppConstants.FILE_NAME_KEY, fileInfo.fileName);
                         downloadedFile.addProperty(AppConstants.SORT_ORDER_KEY, fileInfo.sortOrder);
                         downloadedFile.addProperty(AppConstants.VERSION_KEY, fileInfo.version);
                         downloadedFile.addProperty(AppConstants.CATEGORY_KEY, fileInfo.category);
                         downloadedFile.addProperty(AppConstants.TITLE_KEY, fileInfo.title);
                         downloadedFile.addProperty(AppConstants.LANGUAGE_KEY, fileInfo.language);
                         downloadedFile.addProperty(AppConstants.TYPE_KEY, fileInfo.type);
                         downloadedFile.addProperty(AppConstants.CHECKSUM_KEY, fileInfo.checksum);

                         // Delete the entry from downloadedFiles, if it exists
                         for (int i = 0; i < downloadedFiles.size(); i++) {
                             JsonObject file = downloadedFiles.get(i).getAsJsonObject();
                             String categoryItem = file.get(AppConstants.FILE_NAME_KEY).getAsString();

                             if (fileInfo.fileName.equals(categoryItem)) {
                                 downloadedFiles.remove(file);
                                 saveDownloadedFiles();
                                 break;
                             }
                         }
                         downloadedFiles.add(downloadedFile);
                         saveDownloadedFiles();

                         FileLogger.logDebug("DocDownloadsFragment",
                                 "File " + fileInfo.fileName + " downloaded");
                     }
                 }
             } catch (IOException e) {
                 exceptionOccurred = true;
                 e.printStackTrace();
                 FileLogger.logError("DocDownloadsFragment",
                         "Error downloading file "+ fileInfo.fileName);
             }
         }
         // Posted once, after the whole batch, so the dialog stays up across all files.
         mainHandler.post(() -> dismissDownloadDialog());
     }

    /**
     * No message is set here. downloadAllFiles posts the per-file progress text right after this
     * show is queued.
     */
    private void showDownloadDialog() {
        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        try {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            FileLogger.logDebug("DocDownloadsFragment", "Showing dialog 3");
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * On success nothing else happens, since parseServerFiles built the rows before the batch
     * started. On error a toast appears and the list is rebuilt from the local records.
     */
    private void dismissDownloadDialog() {
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            FileLogger.logDebug("DocDownloadsFragment", "Showing dialog 3 dismissed");
        } catch(Exception e){
            e.printStackTrace();
        }
        if (exceptionOccurred) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.generic_connection_to_microservice_error, Toast.LENGTH_LONG).show();
                    loadLocalFiles();
                }
            });
        }
    }

     /**
      * Shown while fetchMetadata lists the FTP directory and reads the metadata file.
      */
     private void showMetadataDialog() {
         progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
         progressDialog.setMessage(getString(R.string.please_wait));
         progressDialog.setIndeterminate(true);
         progressDialog.setCancelable(false);
         try {
             if (!progressDialog.isShowing()) {
                 progressDialog.show();
             }
             FileLogger.logDebug("DocDownloadsFragment", "Showing dialog 2");
         } catch (Exception e) {
             e.printStackTrace();
         }
     }

     /**
      * Decides what the fragment shows after fetchMetadata. With no exception and a metadata file
      * present, the server rows are built, and on the first call only, missing or outdated files
      * are queued for download. A missing metadata file or a connection error falls back to the
      * recorded local files with a toast.
      */
     private void dismissMetadataDialog() {
         try {
             if (progressDialog.isShowing()) {
                 progressDialog.dismiss();
             }
             FileLogger.logDebug("DocDownloadsFragment", "Showing dialog 2 dismissed");
         } catch(Exception e){
             e.printStackTrace();
         }
        FileLogger.logDebug("DocDownloadsFragment", "exceptionOccurred = " + exceptionOccurred);

        if (!exceptionOccurred && !metadataMissing) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // parseServerFiles leaves serverFiles null when no metadata has ever been
                    // parsed, and then no download is queued.
                    parseServerFiles(ftpFileNames, ftpFileSizes, metadataText);
                    if(serverFiles != null) {
                        if (!initialDownloadDone) {
                            initialDownloadDone = true;
                            FileLogger.logDebug("DocDownloadsFragment", "Performing initial download...");
                            queueMissingDownloads();
                        } else {
                            FileLogger.logDebug("DocDownloadsFragment", "Initial download already performed");
                        }
                    }
                }
            });
        } else {
            // A missing metadata file is checked first, so it gets the generic server error toast
            // even if an exception was also flagged.
            if(metadataMissing) {
                Toast.makeText(getActivity(), R.string.generic_connection_to_microservice_error, Toast.LENGTH_LONG).show();
                loadLocalFiles();
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (exceptionOccurred) {
                            Toast.makeText(getActivity(), R.string.doc_connection_error, Toast.LENGTH_LONG).show();
                            loadLocalFiles();
                        } else {
                            getActivity().finish();
                            Toast.makeText(getActivity(), R.string.generic_connection_to_microservice_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

     /**
      * Runs on an executor thread and fills ftpFileNames, ftpFileSizes and metadataText for the
      * main thread to use in dismissMetadataDialog. Like the download methods, it checks the reply
      * to the directory change before listing. The dismiss is posted both after success and after
      * an IOException.
      */
     private void fetchMetadata(){
         try {
             FTPClient ftpClient = new FTPClient();
             ftpClient.setConnectTimeout(AesCrypto.timeoutTen);
             ftpClient.setDataTimeout(AesCrypto.timeoutTenAlt);
             ftpClient.connect(InetAddress.getByName(AppConstants.FTP_HOST), AppConstants.FTP_PORT);

             // login to the server
             boolean login = ftpClient.login(AppConstants.FTP_USER, AppConstants.FTP_PASSWORD);
             ftpClient.changeWorkingDirectory(AppConstants.FTP_DOCS_DIR + File.separator);
             if (login) {
                 // check the reply code
                 int reply = ftpClient.getReplyCode();
                 if (FTPReply.isPositiveCompletion(reply)) {

                     ftpClient.setFileType(2);
                     ftpClient.enterLocalPassiveMode();
                     // Retrieve file names and sizes
                     for (FTPFile file : ftpClient.listFiles()) {
                         ftpFileNames.add(file.getName());
                         ftpFileSizes.add(file.getSize());
                     }

                     // Remove the excluded entry from both lists
                     int gitkeepIndex = ftpFileNames.indexOf(AppConstants.EXCLUDED_FILE_NAME);
                     if (gitkeepIndex > -1) {
                         ftpFileNames.remove(gitkeepIndex);
                         ftpFileSizes.remove(gitkeepIndex);
                     }

                     // Remove the metadata file from both lists and read its content
                     int metadataIndex = ftpFileNames.indexOf(AppConstants.METADATA_FILE_NAME);
                     if(metadataIndex > -1){
                         ftpFileNames.remove(metadataIndex);
                         ftpFileSizes.remove(metadataIndex);

                         InputStream inputStream = ftpClient.retrieveFileStream(AppConstants.METADATA_FILE_NAME);

                         final Scanner scanner = new Scanner(inputStream);

                         // Reset first so a repeated fetch does not append to older content. Lines
                         // are then joined with no separator before parseServerFiles parses the
                         // text.
                         metadataText = "";

                         while (scanner.hasNextLine()) {
                             metadataText = metadataText + scanner.nextLine();
                         }

                         scanner.close();
                         inputStream.close();
                     } else {
                         FileLogger.logError("DocDownloadsFragment",
                                 "Metadata file does not exist on the FTP server");
                         metadataMissing = true;
                     }

                 }
             }

             ftpClient.logout();
             ftpClient.disconnect();
         } catch (IOException e) {
             exceptionOccurred = true;
             e.printStackTrace();
         }

         mainHandler.post(() -> dismissMetadataDialog());
     }

     /**
      * Runs on an executor thread and turns the records whose files still exist into rows, sorted
      * with DocFileInfo.compareTo. Records whose files are gone are collected during the loop and
      * removed afterwards, so the index-based loop is not disturbed, and the list is then saved
      * once. downloaded stays null on these objects, so openOrDownloadFile downloads them again
      * when online and opens the local copy when offline.
      */
     private void scanLocalFiles(){
         ArrayList<DocFileInfo> filesToBeRetrieved = new ArrayList<>();
         ArrayList<JsonObject> fileToBeRemoved = new ArrayList<>();

         // Iterate downloadedFiles
         for(int i=0; i < downloadedFiles.size(); i++){
             JsonObject localObject = downloadedFiles.get(i).getAsJsonObject();

             // Only recorded names are looked up, so a file on disk without a record is never
             // listed here.
             File toBeOpened = new File(downloadDir + File.separator + localObject.get(AppConstants.FILE_NAME_KEY).getAsString());
             if(!toBeOpened.exists()){
                 fileToBeRemoved.add(localObject);
             } else {
                 DocFileInfo fileInfo = new DocFileInfo();
                 fileInfo.fileName = localObject.get(AppConstants.FILE_NAME_KEY).getAsString();
                 fileInfo.category = localObject.get(AppConstants.CATEGORY_KEY).getAsString();
                 fileInfo.title = localObject.get(AppConstants.TITLE_KEY).getAsString();
                 fileInfo.language = localObject.get(AppConstants.LANGUAGE_KEY).getAsString();
                 fileInfo.type = localObject.get(AppConstants.TYPE_KEY).getAsString();
                 fileInfo.sortOrder = localObject.get(AppConstants.SORT_ORDER_KEY).getAsString();
                 fileInfo.version = localObject.get(AppConstants.VERSION_KEY).getAsString();
                 fileInfo.checksum = localObject.get(AppConstants.CHECKSUM_KEY).getAsString();
                 // The size comes from disk here, while parseServerFiles takes it from the FTP
                 // listing.
                 fileInfo.fileSize = new File(downloadDir + File.separator + fileInfo.fileName).length();
                 filesToBeRetrieved.add(fileInfo);
             }
         }

         if(fileToBeRemoved.size() > 0){
             for(JsonObject toBeRemoved : fileToBeRemoved){
                 FileLogger.logDebug("DocDownloadsFragment",
                         "File " + toBeRemoved.get(AppConstants.FILE_NAME_KEY).getAsString() +
                         "should be available but could not be found");
                 downloadedFiles.remove(toBeRemoved);
             }

             saveDownloadedFiles();
         }

         if(filesToBeRetrieved.size() > 0) {
             Collections.sort(filesToBeRetrieved);
             mainHandler.post(new Runnable() {
                 @Override
                 public void run() {
                     showFileTables(filesToBeRetrieved);
                 }
             });
         } else {
             // The no-files notice appears only when all four tables are empty, that is, when no
             // header has been created by an earlier listing.
             if(docTable.getChildCount() == 0 && guidelinesTable.getChildCount() == 0 &&
                     tipsTable.getChildCount() == 0 && othersTable.getChildCount() == 0){
                 mainHandler.post(new Runnable() {
                     @Override
                     public void run() {
                         noFilesTextView.setVisibility(View.VISIBLE);
                     }
                 });
             }
         }
         // Posted after showFileTables, so the dialog closes only after the rows have been queued.
         mainHandler.post(()->dismissLoadingDialog());
     }

    /**
     * Runs on the main thread. Each table keeps its first two children and loses the rest before
     * new rows are added. Files go to the table for their category, and anything unmatched goes to
     * othersTable. The first file of a category queues its header and checks and shows its
     * checkbox. Because createFileTable, addFileRow and highlightLastRows all post to mainHandler,
     * the header comes first, then the rows in sorted order, then the rounded border on the last
     * row.
     */
    final void showFileTables(ArrayList<DocFileInfo> filesToBeRetrieved){
        // Remove the file rows previously added to the tables
        if(docTable.getChildCount() > 2){
            docTable.removeViews(2, docTable.getChildCount()-2);
        }
        if(guidelinesTable.getChildCount() > 2){
            guidelinesTable.removeViews(2, guidelinesTable.getChildCount()-2);
        }
        if(tipsTable.getChildCount() > 2){
            tipsTable.removeViews(2, tipsTable.getChildCount()-2);
        }
        if(othersTable.getChildCount() > 2){
            othersTable.removeViews(2, othersTable.getChildCount()-2);
        }

        if(filesToBeRetrieved.size() > 0) {
            for (int i = 0; i < filesToBeRetrieved.size(); i++) {
                DocFileInfo fileData = filesToBeRetrieved.get(i);

                TableLayout fileTable;
                if (AppConstants.HANDBOOK_CATEGORY.equals(fileData.category)) {
                    fileTable = docTable;

                    // Initialize the table if this is the first row to be included
                    if (!hasHandbookRows) {
                        createFileTable(fileTable, fileData.category, getString(R.string.handbook_table_name));
                        // The flag is set before setChecked, so the checkbox listener, which runs
                        // when the state changes, already sees a header and shows the table.
                        hasHandbookRows = true;
                        handbookCheckBox.setChecked(true);
                        handbookCheckBox.setVisibility(View.VISIBLE);
                    }
                } else if (AppConstants.GUIDELINES_CATEGORY.equals(fileData.category)) {
                    fileTable = guidelinesTable;

                    // Initialize the table if this is the first row to be included
                    if (!hasGuidelinesRows) {
                        createFileTable(fileTable, fileData.category, getString(R.string.guidelines_table_name));
                        hasGuidelinesRows = true;
                        guidelinesCheckBox.setChecked(true);
                        guidelinesCheckBox.setVisibility(View.VISIBLE);
                    }
                } else if (AppConstants.TIPS_CATEGORY.equals(fileData.category)) {
                    fileTable = tipsTable;

                    // Initialize the table if this is the first row to be included
                    if (!hasTipsRows) {
                        createFileTable(fileTable, fileData.category, getString(R.string.tips_table_name));
                        hasTipsRows = true;
                        tipsCheckBox.setChecked(true);
                        tipsCheckBox.setVisibility(View.VISIBLE);
                    }
                } else {
                    fileTable = othersTable;

                    // Initialize the table if this is the first row to be included
                    if (!hasOthersRows) {
                        createFileTable(fileTable, AppConstants.OTHERS_CATEGORY, getString(R.string.others_table_name));
                        hasOthersRows = true;
                        othersCheckBox.setChecked(true);
                        othersCheckBox.setVisibility(View.VISIBLE);
                    }
                }

                addFileRow(fileTable, fileData);
            }

            // Add a rounded border to the last row of each file table in use
            highlightLastRows();
            selectorsContainer.setVisibility(View.VISIBLE);
        } else {
            noFilesTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the main thread with the lists and text that fetchMetadata produced. It parses the
     * metadata, picks a display language, drops files of other languages or unsupported types from
     * the FTP lists and from disk, then builds one row per remaining FTP file with its status
     * taken from downloadedFiles. When serverFiles is still null after parsing, the local file
     * list is shown instead.
     */
    final void parseServerFiles(ArrayList<String> ftpFileNames, ArrayList<Long> ftpFileSizes, String metadataFileText){
        // Remove the file rows previously added to the handbook and others tables
        if(docTable.getChildCount() > 2){
            // Only the handbook and others tables are trimmed here, keeping their first two
            // children.
            docTable.removeViews(2, docTable.getChildCount()-2);
        }
        if(othersTable.getChildCount() > 2){
            othersTable.removeViews(2, othersTable.getChildCount()-2);
        }

        // Empty text skips parsing. A parse failure shows a toast and leaves serverFiles as it
        // was.
        if(!"".equals(metadataFileText)) {
            try {
                JsonParser parser = new JsonParser();
                JsonObject fileObject = parser.parse(metadataFileText).getAsJsonObject();
                serverFiles = fileObject.getAsJsonArray(AppConstants.FILES_KEY);
            } catch (Exception e){
                Toast.makeText(getActivity(), R.string.generic_connection_to_microservice_error, Toast.LENGTH_LONG).show();
            }
        }

        if(serverFiles != null) {

            // Resources.getSystem() gives the device locale. If no server entry has that language,
            // English is used. For example, a device language "de" with entries only in "en_us"
            // and "fr" falls back to "en", which "en_us" matches after normalising.
            String currentLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
            FileLogger.logDebug("DocDownloadsFragment", "************************* currentLanguage " +
                    currentLanguage);

            // If no server file is in the current language: default to English
            boolean supportedLanguage = false;

            for (int i = 0; i < serverFiles.size(); i++) {
                JsonObject serverObject = serverFiles.get(i).getAsJsonObject();

                String localFileLanguage = serverObject.get(AppConstants.LANGUAGE_KEY).getAsString();
                if ("en_us".equals(localFileLanguage)) {
                    localFileLanguage = "en";
                }

                if(localFileLanguage.equals(currentLanguage)){
                    supportedLanguage = true;
                    break;
                }
            }

            if(!supportedLanguage){
                currentLanguage = "en";
            }

            // Update the ftpFileNames and ftpFileSizes accordingly: remove files that should not be downloaded
            JsonArray validServerFiles = new JsonArray();

            // Every entry that fails the language or type test is removed from both FTP lists at
            // the same index, and its local copy is deleted, so only files for this language and a
            // supported type stay listed or downloadable.
            for(int i=0; i < serverFiles.size(); i++){
                JsonObject serverObject = serverFiles.get(i).getAsJsonObject();

                String fileNameToBeProcessed = serverObject.get(AppConstants.FILE_NAME_KEY).getAsString();
                String localFileLanguage = serverObject.get(AppConstants.LANGUAGE_KEY).getAsString();
                String localFileType = serverObject.get(AppConstants.TYPE_KEY).getAsString();

                if("en_us".equals(localFileLanguage)){
                    localFileLanguage = "en";
                }

                // Proceed only if:
                // - The file is in the current application language
                // - The file type is one of the supported types
                // Otherwise, it will be ignored

                if (!localFileLanguage.equals(currentLanguage) ||
                        (!localFileType.equals(AppConstants.PRIMARY_DOC_TYPE) &&
                        !localFileType.equals(AppConstants.SECONDARY_DOC_TYPE))) {

                    // Find the file in the server file list
                    for (int j = 0; j < ftpFileNames.size(); j++) {
                        String ftpFileName = ftpFileNames.get(j);
                        if (ftpFileName.equals(fileNameToBeProcessed)) {
                            ftpFileNames.remove(j);
                            ftpFileSizes.remove(j);
                            FileLogger.logDebug("DocDownloadsFragment",
                                    "************************* Ignoring " + fileNameToBeProcessed + " file");

                            // If the files exists on the SD card, delete it
                            try {
                                // A name that resolves outside downloadDir throws IOException,
                                // which is only logged, and nothing is deleted for it.
                                File deleteThis = resolveInDownloadDir(fileNameToBeProcessed);
                                if(deleteThis.exists()){
                                    FileLogger.logDebug("DocDownloadsFragment",
                                            "************************* Also deleting " + fileNameToBeProcessed +
                                                    " file because it exists on the sd card");
                                    deleteThis.delete();
                                }
                            } catch (IOException e) {
                                FileLogger.logError("DocDownloadsFragment",
                                        "Invalid file name " + fileNameToBeProcessed);
                            }
                            break;
                        }
                    }
                }
            }

            // Keep only the valid server files
            for(JsonElement jsonElement : serverFiles){
                JsonObject serverObject = jsonElement.getAsJsonObject();

                String localFileLanguage = serverObject.get(AppConstants.LANGUAGE_KEY).getAsString();
                String localFileType = serverObject.get(AppConstants.TYPE_KEY).getAsString();

                if ("en_us".equals(localFileLanguage)) {
                    localFileLanguage = "en";
                }

                if (localFileLanguage.equals(currentLanguage) && (localFileType.equals(AppConstants.PRIMARY_DOC_TYPE) ||
                        localFileType.equals(AppConstants.SECONDARY_DOC_TYPE))) {
                        validServerFiles.add(jsonElement);
                }
            }

            serverFiles = validServerFiles;

            // Rows come from the FTP listing, not from the metadata: a listed file without a
            // metadata entry still gets a row, with empty fields, in the others table.
            if(ftpFileNames.size() > 0) {
                ArrayList<DocFileInfo> filesToBeRetrieved = new ArrayList<>();
                for (int j = 0; j < ftpFileNames.size(); j++) {
                    DocFileInfo fileInfo = new DocFileInfo();
                    fileInfo.fileName = ftpFileNames.get(j);
                    fileInfo.fileSize = ftpFileSizes.get(j);


                    // Fill in the fields from the server metadata
                    if (serverFiles != null) {
                    for (int k = 0; k < serverFiles.size(); k++) {
                        JsonObject serverObject = serverFiles.get(k).getAsJsonObject();

                        String localName = serverObject.get(AppConstants.FILE_NAME_KEY).getAsString();

                        // Fields are copied only from the metadata entry with the same file name,
                        // and the language is normalised from "en_us" to "en".
                        if (fileInfo.fileName.equals(localName)) {
                            fileInfo.category = serverObject.get(AppConstants.CATEGORY_KEY).getAsString();
                            fileInfo.title = serverObject.get(AppConstants.TITLE_KEY).getAsString();
                            fileInfo.language = serverObject.get(AppConstants.LANGUAGE_KEY).getAsString();
                            fileInfo.type = serverObject.get(AppConstants.TYPE_KEY).getAsString();
                            fileInfo.sortOrder = serverObject.get(AppConstants.SORT_ORDER_KEY).getAsString();
                            fileInfo.version = serverObject.get(AppConstants.VERSION_KEY).getAsString();
                            fileInfo.checksum = serverObject.get(AppConstants.CHECKSUM_KEY).getAsString();
                            if ("en_us".equals(fileInfo.language)) {
                                fileInfo.language = "en";
                            }

                            // Check if the file has already been retrieved
                            // and set fileInfo.downloaded accordingly

                            File toBeOpened = new File(downloadDir + File.separator + fileInfo.fileName);
                            // With the file on disk, its record decides the status. An older
                            // recorded version gives downloaded false with downloadedVersion set
                            // to the recorded value, and any other record gives true. With no
                            // record, downloaded stays null. For example, record "2" against
                            // server "3" gives false and downloadedVersion "2".
                            if (toBeOpened.exists()) {

                                // Iterate downloadedFiles
                                for(int m=0; m < downloadedFiles.size(); m++){
                                    JsonObject downloadedFileData = downloadedFiles.get(m).getAsJsonObject();

                                    String localFileName = downloadedFileData.get(AppConstants.FILE_NAME_KEY).getAsString();

                                    if(fileInfo.fileName.equals(localFileName)){
                                        String localFileVersionAsString = downloadedFileData.get(AppConstants.VERSION_KEY).getAsString();

                                        if(Integer.parseInt(localFileVersionAsString) < Integer.parseInt(fileInfo.version)){
                                            fileInfo.downloaded = false;
                                            fileInfo.downloadedVersion = localFileVersionAsString;
                                            FileLogger.logDebug("DocDownloadsFragment", "File " + fileInfo.fileName +
                                                    " is outdated (downloaded v. is " + localFileVersionAsString +
                                                    " available v. is " + fileInfo.version + ")");
                                            break;
                                        }
                                        fileInfo.downloaded = true;
                                        fileInfo.downloadedVersion = fileInfo.version;
                                        FileLogger.logDebug("DocDownloadsFragment", "File " + fileInfo.fileName +
                                                " has already been downloaded and is is up to date");
                                        break;
                                    }
                                }
                            } else{
                                // Iterate downloadedFiles
                                for(int m=0; m < downloadedFiles.size(); m++){
                                    // Remove the file
                                    JsonObject downloadedFileData = downloadedFiles.get(m).getAsJsonObject();

                                    String localFileName = downloadedFileData.get(AppConstants.FILE_NAME_KEY).getAsString();

                                    if(fileInfo.fileName.equals(localFileName)){
                                        // A record without its file is stale, so it is removed and
                                        // saved. Breaking right after the removal keeps the index
                                        // loop valid.
                                        downloadedFiles.remove(downloadedFileData);
                                        saveDownloadedFiles();
                                        break;
                                    }
                                }

                                FileLogger.logDebug("DocDownloadsFragment", "File " + fileInfo.fileName +
                                        " has not been downloaded yet");
                            }
                        }
                    }
                    }
                    filesToBeRetrieved.add(fileInfo);
                }
                // Sorted before rows are added, so each table lists its files by descending
                // sortOrder with unsorted files last.
                Collections.sort(filesToBeRetrieved);
                if(filesToBeRetrieved.size() > 0) {
                    for (int j = 0; j < filesToBeRetrieved.size(); j++) {
                        DocFileInfo fileData = filesToBeRetrieved.get(j);

                        TableLayout fileTable;
                        if(AppConstants.HANDBOOK_CATEGORY.equals(fileData.category)) {
                            fileTable = docTable;

                            // Initialize the table if this is the first row to be included
                            if(!hasHandbookRows){
                                createFileTable(fileTable, fileData.category, getString(R.string.handbook_table_name));
                                hasHandbookRows = true;
                                handbookCheckBox.setChecked(true);
                                handbookCheckBox.setVisibility(View.VISIBLE);
                            }
                        } else if(AppConstants.GUIDELINES_CATEGORY.equals(fileData.category)){
                            fileTable = guidelinesTable;

                            // Initialize the table if this is the first row to be included
                            if(!hasGuidelinesRows){
                                createFileTable(fileTable, fileData.category, getString(R.string.guidelines_table_name));
                                hasGuidelinesRows = true;
                                guidelinesCheckBox.setChecked(true);
                                guidelinesCheckBox.setVisibility(View.VISIBLE);
                            }
                        } else if(AppConstants.TIPS_CATEGORY.equals(fileData.category)){
                            fileTable = tipsTable;

                            // Initialize the table if this is the first row to be included
                            if(!hasTipsRows){
                                createFileTable(fileTable, fileData.category, getString(R.string.tips_table_name));
                                hasTipsRows = true;
                                tipsCheckBox.setChecked(true);
                                tipsCheckBox.setVisibility(View.VISIBLE);
                            }
                        } else {
                            fileTable = othersTable;

                            // Initialize the table if this is the first row to be included
                            if(!hasOthersRows){
                                createFileTable(fileTable, AppConstants.OTHERS_CATEGORY, getString(R.string.others_table_name));
                                hasOthersRows = true;
                                othersCheckBox.setChecked(true);
                                othersCheckBox.setVisibility(View.VISIBLE);
                            }
                        }

                        // Each row keeps a reference to its own DocFileInfo, and the touch handler
                        // uses that object's downloaded state.
                        addFileRow(fileTable, fileData);
                    }
                }

                // Add a rounded border to the last row of each file table in use
                highlightLastRows();
                selectorsContainer.setVisibility(View.VISIBLE);
            } else {
                noFilesTextView.setVisibility(View.VISIBLE);
            }
        } else {
            // No server metadata could be parsed: show the local files
            loadLocalFiles();
        }
    }

    /* ********************************************************************************************
     * Other specific methods
     * ********************************************************************************************
     */

     private static void logMonitorStopped() {
         // Runs on the main thread after monitorConnectivity leaves its loop.
         FileLogger.logDebug("DocDownloadsFragment",
                 "Internet monitoring ended");
     }

     /**
      * Posted so it runs after the row posts queued before it, when each table's last child is its
      * final file row. If a table holds only its header, the header caption gets the rounded
      * border instead. Each table's children must be TableRows with the caption at index 0.
      */
     private void highlightLastRows() {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(hasHandbookRows) {
                    TableRow lastRow = (TableRow) docTable.getChildAt(docTable.getChildCount() - 1);
                    lastRow.getChildAt(0).setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }

                if(hasGuidelinesRows) {
                    TableRow lastRow = (TableRow) guidelinesTable.getChildAt(guidelinesTable.getChildCount() - 1);
                    lastRow.getChildAt(0).setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }

                if(hasTipsRows) {
                    TableRow lastRow = (TableRow) tipsTable.getChildAt(tipsTable.getChildCount() - 1);
                    lastRow.getChildAt(0).setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }

                if(hasOthersRows) {
                    TableRow lastRow = (TableRow) othersTable.getChildAt(othersTable.getChildCount() - 1);
                    lastRow.getChildAt(0).setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }
            }
        });
    }

    /**
     * Polls AesCrypto.flagSet about once a second on its own thread and posts the result to the
     * main thread, which toggles the offline notice. Only a change from offline to online calls
     * onConnectionRestored, which also stops the loop. Going offline just records the new state.
     * The flag is checked before each sleep, so one more tick may run after it is cleared.
     */
    private void monitorConnectivity() {
        while(monitoringConnectivity){
            try {
                // An interrupt is only printed, and the loop continues until
                // monitoringConnectivity is false.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A Runnable is posted on every tick whether or not the state changed, so the offline
            // notice is set again each second.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(AesCrypto.flagSet){
                        offlineContainer.setVisibility(View.GONE);
                        // connectionState is read and written only on the main thread, inside this
                        // Runnable and in onCreateView.
                        if(!connectionState.equals("online")){
                            connectionState = "online";
                            onConnectionRestored();
                        }
                    }else{
                        offlineContainer.setVisibility(View.VISIBLE);
                        if(!connectionState.equals("offline")){
                            connectionState = "offline";
                        }
                    }
                }
            });
        }

        mainHandler.post(() -> logMonitorStopped());
     }

    private void startConnectivityMonitor() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> monitorConnectivity());
        executor.shutdown();
    }

     /**
      * Stops the polling loop and asks the hosting DocDownloadsActivity to show the downloads
      * fragment again. A failed cast, or a null activity when the fragment is detached, ends in
      * the printed exception.
      */
     final void onConnectionRestored() {
        monitoringConnectivity = false;
        try {
            ((DocDownloadsActivity) getActivity()).showDocDownloadsFragment();
        } catch (Exception e) {
            e.printStackTrace();
        }
     }

     /**
      * Wraps the array in an object under the literal "files" key. onCreateView reads it back with
      * AppConstants.FILES_KEY, so the two have to name the same member. apply() writes to disk
      * asynchronously but updates the in-memory preferences at once, which is why the log line
      * already shows the new value.
      */
     private void saveDownloadedFiles(){
         String newKeyData = "{\"files\":" + gson.toJson(downloadedFiles) + "}";

         // Save the new object in shared preferences
         SharedPreferences.Editor editor = prefs.edit();
         editor.putString(downloadedFilesKey, newKeyData);
         editor.apply();
         FileLogger.logDebug("DocDownloadsFragment",
                 "Updated downloaded files in shared pref: " + prefs.getString(downloadedFilesKey, "{\"files\":[]}"));
     }

    /**
     * Builds the file inside downloadDir and compares canonical paths, so names whose ".."
     * segments or symbolic links lead outside the directory are rejected with IOException. The
     * base gets a trailing separator so that a sibling directory whose name only starts with the
     * same characters does not count as inside. For example, "a.pdf" passes and "../a.pdf" throws.
     */
    private File resolveInDownloadDir(String fileName) throws IOException {
        File file = new File(downloadDir, fileName);
        String basePath = downloadDir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return file;
    }

    /**
     * Passes only the bare file name under the "fileName" extra, with no directory path.
     */
    private void openPdfFile(String fileName){
        Intent intent = new Intent(getActivity(), PdfRenderActivityForDownloadedDocs.class);
        intent.putExtra("fileName", fileName);
        startActivity(intent);
    }

    /**
     * A record marked true opens the local copy. If that file has gone, the record is dropped and
     * the file is downloaded again when online, or a toast explains it when offline. Null or false
     * means the file is not known to be current: online it is downloaded, and offline whatever
     * copy is on disk is opened. redirectToFileAfterDownload is passed on as
     * openItAfterDownloading.
     */
    final void openOrDownloadFile(DocFileInfo fileInfo, boolean redirectToFileAfterDownload){
        // If the file has already been downloaded and this version is still available, open it
        // Otherwise, and if the device is online, download it. If this was not posible, notify the user
        if(fileInfo.downloaded !=null && fileInfo.downloaded==true) {
            if (fileInfo.downloaded == true) {
                File toBeOpened = new File(downloadDir + File.separator + fileInfo.fileName);
                if (toBeOpened.exists()) {
                    FileLogger.logDebug("DocDownloadsFragment", "The file has already been downloaded. Opening the existing version...");
                    openPdfFile(fileInfo.fileName);
                } else {
                    // The file is marked as downloaded but it does not exist anymore
                    FileLogger.logDebug("DocDownloadsFragment",
                            "The file should exist but has not been found. Downloading it...");
                    if (AesCrypto.flagSet) {
                        Toast.makeText(getActivity(), R.string.file_not_found_downloading_it, Toast.LENGTH_LONG).show();
                        // Remove the stale entry from the downloaded files list
                        for(int i = 0; i < downloadedFiles.size(); i++){
                            JsonObject file = downloadedFiles.get(i).getAsJsonObject();
                            String categoryItem = file.get(AppConstants.FILE_NAME_KEY).getAsString();

                            if(fileInfo.fileName.equals(categoryItem)){
                                downloadedFiles.remove(file);
                                saveDownloadedFiles();
                                break;
                            }
                        }

                        downloadFile(fileInfo, redirectToFileAfterDownload, false);
                    } else {
                        // Device is in offline mode
                        Toast.makeText(getActivity(), R.string.file_not_found_but_offline, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            // Otherwise, download it if online
            if (AesCrypto.flagSet) {
                // A null or outdated status always downloads when online, even if an older copy is
                // on disk; the download overwrites it.
                downloadFile(fileInfo, redirectToFileAfterDownload, false);
            } else{
                // Device is in offline mode
                File toBeOpened = new File(downloadDir + File.separator + fileInfo.fileName);
                if (toBeOpened.exists()) {
                    FileLogger.logDebug("DocDownloadsFragment", "The file has already been downloaded. Opening the existing version...");
                    openPdfFile(fileInfo.fileName);
                } else {
                    FileLogger.logDebug("DocDownloadsFragment", "The file should exist but has not been found.");
                    Toast.makeText(getActivity(), R.string.file_not_found_but_offline, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Stops the polling thread at its next check while the fragment is not visible. onCreateView
     * sets the flag back before starting a new monitor.
     */
    @Override
    public void onStop() {
        super.onStop();
        monitoringConnectivity = false;
    }

    /**
     * Shows an error dialog and closes the activity when storing files is not allowed
     */
    public void showStorageError() {
        // Posted so it can be called from any thread. The dialog cannot be cancelled, so its OK
        // button, which finishes the activity, is the only way to leave it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getContext());
                 builder.setMessage(getString(R.string.storage_use_not_allowed))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.dialog_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                getActivity().finish();
                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * Turns the file into a content URI through FileProvider, whose authority has to match the
     * provider the app declares, and which throws IllegalArgumentException for a file outside the
     * provider's configured paths. The URI is sent with ACTION_SEND through a chooser. When
     * AppConstants.shouldGrantUriPermissions() is true, read and write access is also granted to
     * every activity that resolves the chooser intent.
     */
    final void shareFile(File fileToBeShared) {

        // Create a content URI so the file can be shared via the share intent
        Uri pdfFileToShare = FileProvider.getUriForFile(getActivity(), "com.calrerio.smart_analysis_lite.provider",
                fileToBeShared);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        shareIntent.putExtra(Intent.EXTRA_STREAM, pdfFileToShare);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent newIntent = Intent.createChooser(shareIntent, getString(R.string.share_pdf));
        if (AppConstants.shouldGrantUriPermissions()) {
            List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(newIntent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                // Each resolved package gets both read and write grants on the URI, in addition to
                // the read flag already set on the intent.
                getActivity().grantUriPermission(packageName, pdfFileToShare, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        try {
            startActivity(newIntent);
        } catch (Exception e) {
            // Any failure to start the chooser is reported with a short toast instead of being
            // rethrown.
            Toast.makeText(getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
