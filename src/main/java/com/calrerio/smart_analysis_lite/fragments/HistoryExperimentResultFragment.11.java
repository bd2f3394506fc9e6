package com.calrerio.smart_analysis_lite.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.activities.HistoryExperimentResultActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import app.analysis.AesCrypto;
import analysis.AnalysisResult;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.SampleRecord;
import app.database.MainDbDataSource;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import callbacks.ResultCallback;

import excel.ExcelWriter;

/**
 * This fragment controls the "Results" view.
 */
public class HistoryExperimentResultFragment extends Fragment implements ResultCallback
{
    static String logTag = "HistoryExperimentResFrg";
    Context context;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    SharedPreferences preferences;
    private String emailAddress = "",
        analysisDate = "";
    String experimentName2 = "";
    String currentAnalysisTypes = "";

    MainDbDataSource adapter;
    ImageButton backArrow;
    GestureDetector gestureDetector;
    int columnWidth = 200;
    ArrayList<SampleRecord> samples = new ArrayList<>();
    private String apiKey;
    ArrayList<String> lightnessValues = new ArrayList<>();
    TableLayout bottomTable;
    private TableLayout colorTable;
    ArrayList<AnalysisResult> results;

    private RelativeLayout headerLayout2, footerLayout2;
    private LinearLayout bottomLayout2;

    private float density;
    private int screenWidth;
    /**
     * Column header text view for the CIE Lab analysis.
     */
    private TextView cielabAnalysisTitle;

    /**
     * Gson library for java to json conversion.
     */
    Gson gson;


    /**
     * Current page displayed, starts with 1 when first page is displayed.
     */
    private int currentPage = 1;

    /**
     * Holds the lab values.
     */
    private ArrayList<ArrayList<Float>> labValues = new ArrayList<>();


    /**
     * @param samplesExport Suffix appended to the file name, "-" for none.
     */
    private void exportSamplesToExcel(File directory, ExcelWriter ew, String samplesExport)
    {
        // Writes the workbook, then shows a dialog offering share, email or close, and finally
        // queues a usage report when reporting is on. Only an IOException from opening the output
        // is caught, so if the open fails, neither the dialog nor the report happens.
        try
        {
            // Get timestamp to name experiment.
            String fileNameWithoutExt = analysisDate.replace(":", "-") + "_" + experimentName2.replace("+", "_") + "_" + getString(R.string.samples_export) + "_" + results.size();
            // A suffix of "-" adds nothing. Any other value is appended after an underscore. For
            // example, "blank" turns "..._12" into "..._12_blank", where 12 is results.size().
            fileNameWithoutExt += "-".equals(samplesExport) ? "" : "_" + samplesExport;
            // Remove any characters that are not numeric, alphabetic, dot, underscore or dash
            fileNameWithoutExt = fileNameWithoutExt.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");

            File file = new File(directory + File.separator + fileNameWithoutExt + ".xls");
            // The old file is removed first so the writer starts from an empty file rather than a
            // leftover one with the same name.
            if (file.exists())
            {
                file.delete();
            }

            // The stream is handed to the writer. From here on the writer, not this method, is
            // responsible for it.
            ew.open(new FileOutputStream(directory + File.separator + fileNameWithoutExt + ".xls"));

            // This must be the same path that was just written, because both the share and email
            // actions hand this File to FileProvider.
            final File excelFile = new File(directory + File.separator + fileNameWithoutExt + ".xls");

            final Dialog dialog = new Dialog(s());
            dialog.setContentView(R.layout.pdf_created_dialog);
            dialog.setCancelable(false);

            TextView message = (TextView) dialog.findViewById(R.id.titleTextView);
            message.setText(getString(R.string.csv_created, AppConstants.exportFolderName));
            final Button viewButton = (Button) dialog.findViewById(R.id.viewButton);
            viewButton.setText(R.string.send_email);
            final Button shareButton = (Button) dialog.findViewById(R.id.shareButton);
            shareButton.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            Button btn_down = (Button) v;
                            // The pressed look is applied on every touch, whether or not it turns
                            // out to be a tap. UP and CANCEL always clear it, so the button cannot
                            // stay tinted.
                            btn_down.getBackground().setColorFilter(AppConstants.pressedButtonColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            Button btn_up = (Button) v;
                            btn_up.getBackground().clearColorFilter();
                            btn_up.invalidate();
                            break;
                        default:
                            break;
                    }

                    // The gesture detector decides whether the touch counts as a tap. Returning
                    // true for every event consumes the whole stream, so no click listener on this
                    // button would ever fire.
                    if (gestureDetector.onTouchEvent(event))
                    {
                        dialog.dismiss();
                        // The authority string must match the FileProvider declared for the app,
                        // or getUriForFile throws IllegalArgumentException.
                        Uri csvUri = FileProvider.getUriForFile(context,"com.calrerio.smart_analysis_lite.provider", excelFile);
                        Intent intentShareFile = new Intent(Intent.ACTION_SEND);

                        intentShareFile.setType("application/vnd.ms-excel");
                        intentShareFile.putExtra(Intent.EXTRA_STREAM, csvUri);
                        // The read flag on the inner intent lets the chosen app open the attached
                        // file.
                        intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent shareIntent = Intent.createChooser(intentShareFile, getString(R.string.share_pdf));
                        // When AppConstants requires it, read and write access to the URI is
                        // granted to every activity that can handle the chooser. This covers
                        // targets that would not receive the flag from the intent.
                        if (AppConstants.needsUriPermissionGrant())
                        {
                            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo resolveInfo : resInfoList)
                            {
                                String packageName = resolveInfo.activityInfo.packageName;
                                context.grantUriPermission(packageName, csvUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }
                        }

                        // The catch covers cases where no activity can handle the chooser, so the
                        // failure shows a toast instead of crashing the fragment.
                        try
                        {
                            startActivity(shareIntent);

                        } catch (Exception e)
                        {
                            Toast.makeText(s(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                    return true;
                }
            });
            viewButton.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            Button btn_down = (Button) v;
                            btn_down.getBackground().setColorFilter(AppConstants.pressedButtonColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            Button btn_up = (Button) v;
                            btn_up.getBackground().clearColorFilter();
                            btn_up.invalidate();
                            break;
                        default:
                            break;
                    }

                    if (gestureDetector.onTouchEvent(event))
                    {
                        dialog.dismiss();
                        // The last address used is loaded from preferences. It is shown in the
                        // field only if it matches the email pattern, so an empty or malformed
                        // stored value leaves the field blank.
                        String address = preferences.getString(s().getString(R.string.email_address_to_send_csv_file_shared_preferences), "");
                        emailAddress = address;
                        final Dialog alertDialog = new Dialog(s());
                        alertDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        alertDialog.setContentView(R.layout.send_files_via_email_dialog);

                        final Button cancelButton = (Button) alertDialog.findViewById(R.id.cancelButton);
                        final Button sendFileButton = (Button) alertDialog.findViewById(R.id.sendEmailButton);
                        final EditText emailEdit = (EditText) alertDialog.findViewById(R.id.emailAddressEditText);
                        if (Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches())
                        {
                            emailEdit.setText(emailAddress);
                        }

                        // One listener serves both dialog buttons. Which action runs is chosen by
                        // comparing v against the two buttons.
                        View.OnTouchListener onTouchListener = new View.OnTouchListener()
                        {
                            @Override
                            public boolean onTouch(View v, MotionEvent event)
                            {
                                switch (event.getAction())
                                {
                                    case MotionEvent.ACTION_DOWN:
                                        Button btn_down = (Button) v;
                                        btn_down.getBackground().setColorFilter(AppConstants.pressedDialogButtonColor, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        Button btn_up = (Button) v;
                                        btn_up.getBackground().clearColorFilter();
                                        btn_up.invalidate();
                                        break;
                                    default:
                                        break;
                                }

                                if (gestureDetector.onTouchEvent(event))
                                {
                                    if (v == sendFileButton)
                                    {
                                        emailAddress = emailEdit.getText().toString();
                                        // The address is stored in preferences only after it
                                        // passes validation, so the next export never pre-fills an
                                        // invalid value.
                                        if (Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches())
                                        {
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putString(getString(R.string.email_address_to_send_csv_file_shared_preferences), emailAddress);
                                            editor.apply();
                                            ((HistoryExperimentResultActivity) s()).hideSoftKeyboard(sendFileButton);
                                            // The email intent is posted to run after the current
                                            // touch event finishes. By the time it runs, the
                                            // dialog below has already been dismissed.
                                            mainHandler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                                    emailIntent.setType("text/plain");
                                                    // The recipient is read from the field again. At
                                                    // this point it holds the same text as emailAddress,
                                                    // which was validated above.
                                                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailEdit.getText().toString()});
                                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.exported_files_title));
                                                    Uri csvUri = FileProvider.getUriForFile(context,"com.calrerio.smart_analysis_lite.provider", excelFile);
                                                    emailIntent.putExtra(Intent.EXTRA_STREAM, csvUri);

                                                    Intent shareIntent = Intent.createChooser(emailIntent, getString(R.string.pick_email_provider));

                                                    if (AppConstants.needsUriPermissionGrant())
                                                    {
                                                        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                                        for (ResolveInfo resolveInfo : resInfoList)
                                                        {
                                                            String packageName = resolveInfo.activityInfo.packageName;
                                                            context.grantUriPermission(packageName, csvUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                                        }
                                                    }

                                                    try
                                                    {
                                                        startActivity(shareIntent);
                                                    } catch (Exception e)
                                                    {
                                                        Toast.makeText(s(), R.string.csv_open_fail, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });

                                            // The dismiss is guarded and wrapped in a catch so
                                            // that a dialog whose window is already gone only logs
                                            // the problem instead of crashing.
                                            if (alertDialog.isShowing())
                                            {
                                                try
                                                {
                                                    alertDialog.dismiss();
                                                } catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                    FileLogger.logError(logTag, "Error dismissing Dialog");
                                                }
                                            }
                                        } else
                                        {
                                            // An invalid address keeps the dialog open so the user
                                            // can correct it.
                                            Toast.makeText(s(), T().getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
                                        }
                                    } else if (v == cancelButton)
                                    {
                                        ((HistoryExperimentResultActivity) s()).hideSoftKeyboard(cancelButton);
                                        if (alertDialog.isShowing())
                                        {
                                            try
                                            {
                                                alertDialog.dismiss();
                                            } catch (Exception e)
                                            {
                                                e.printStackTrace();
                                                FileLogger.logError(logTag, "Error dismissing Dialog");
                                            }
                                        }
                                    }
                                }
                                return true;
                            }
                        };

                        sendFileButton.setOnTouchListener(onTouchListener);
                        cancelButton.setOnTouchListener(onTouchListener);

                        // The dialog cannot be dismissed by tapping outside or pressing back. Only
                        // the two buttons close it.
                        alertDialog.setCancelable(false);
                        try
                        {
                            alertDialog.show();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            FileLogger.logError(logTag, "Error showing AlertDialog.");
                        }
                    }
                    return true;
                }
            });
            Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
            closeButton.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            Button btn_down = (Button) v;
                            btn_down.getBackground().setColorFilter(AppConstants.pressedButtonColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            Button btn_up = (Button) v;
                            btn_up.getBackground().clearColorFilter();
                            btn_up.invalidate();
                            break;
                        default:
                            break;
                    }

                    if (gestureDetector.onTouchEvent(event))
                    {
                        // Close only dismisses the dialog. The exported file stays in the folder.
                        dialog.dismiss();
                    }
                    return true;
                }
            });

            dialog.show();

            // The usage report is built only when reports are enabled and test mode is off. It is
            // stored locally and is not sent from here.
            if (AppConstants.usageReportsEnabled && !AppConstants.testMode)
            {
                String uuid = adapter.getUser().getUuid();
                String productSn = preferences.getString(getString(R.string.product_sn_shared_pref), "");
                ArrayList<String> currentAnalysisTypeArray = new ArrayList<>();
                if (!"".equals(currentAnalysisTypes))
                {
                    // currentAnalysisTypes is expected as "name:bool" entries separated by "|",
                    // for example "color:true|ph:false". Every entry needs a ":" or indexing [1]
                    // throws. Only names whose flag parses as true are kept.
                    for (int i = 0; i < currentAnalysisTypes.split("\\|").length; i++)
                    {
                        if (Boolean.parseBoolean(currentAnalysisTypes.split("\\|")[i].split(":")[1]))
                        {
                            currentAnalysisTypeArray.add(currentAnalysisTypes.split("\\|")[i].split(":")[0]);
                        }
                    }
                }
                // For colour or CIE Lab analyses, the session is keyed on the reference spectrum
                // record. Otherwise it is keyed on the sample spectrum record. The first matching
                // record wins.
                boolean isColor = currentAnalysisTypeArray.contains("color") || currentAnalysisTypeArray.contains("cielab");
                SampleRecord sample = null;
                for (SampleRecord sampleRecord : samples)
                {
                    if (isColor)
                    {
                        if (AesCrypto.refSpectrumType.equals(sampleRecord.getX()))
                        {
                            sample = sampleRecord;
                            break;
                        }
                    } else
                    {
                        if (AesCrypto.sampleSpectrumType.equals(sampleRecord.getX()))
                        {
                            sample = sampleRecord;
                            break;
                        }
                    }
                }

                // If no record matches, the timestamp is -1, so the session id still has three
                // parts.
                long timestamp = sample != null ? sample.getRefAcquisitionTimestamp() : -1;

                // For example, serial "SN1", uuid "u" and timestamp 5 give "SN1_u_5". An empty
                // serial gives "NOTAVAILABLE_u_5".
                String sessionId = (productSn.equals("") ? "NOTAVAILABLE" : productSn) + "_" + uuid + "_" + timestamp;
                long timeUtc = System.currentTimeMillis();
                // The local time adds the raw zone offset plus the zone's DST savings amount, both
                // in milliseconds.
                long timeLocal = timeUtc + TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings();

                JsonObject event = new JsonObject();
                event.addProperty("session_id", sessionId);
                event.addProperty("serial", productSn);
                event.addProperty("uuid", uuid);
                event.addProperty("time_utc", timeUtc);
                event.addProperty("time_local", timeLocal);
                event.addProperty("kind", "WINE");
                event.addProperty("event_type", "EXPORTED_EXCEL");
                event.addProperty("event_data", "n.a.");

                JsonObject outerEvent = new JsonObject();
                outerEvent.add("event", event);

                String json = gson.toJson(outerEvent);
                // The report is queued in the database as not yet uploaded, tagged with the usage
                // report type.
                adapter.insertReportNotUploaded(json, AppConstants.usageReportType);

            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Method that lays out the top table based on the user selected analysis types.
     *
     * @param numberOfAnalyses Number of analysis types (i.e. number of columns) this experiments
     *                         needs to hold.
     */
    final void layoutTopTable(int numberOfAnalyses)
    {
        switch (numberOfAnalyses)
        {
            case 1:
                {
                    // With a single analysis, three fixed columns share the width, and the first
                    // column gets twice the remainder half. For example, with screenWidth 1080 and
                    // columnWidth 200: (1080 - 56 - 600) / 2 = 212, so the width is 424.
                    int lastTableWidth = (screenWidth - 56 - columnWidth * 3) / 2;
                    // Iterate throw all of the rows.
                    for (int row = 0; row < colorTable.getChildCount(); row++)
                    {
                        TableRow tableRow = (TableRow) colorTable.getChildAt(row);

                        // If we're dealing with the headers and sub-headers row.
                        if (row == 0)
                        {
                            // First header column.
                            View headerLayout = tableRow.getChildAt(0);
                            // Get width and the copy it to the sub-header columns.
                            ViewGroup.LayoutParams headerParams = headerLayout.getLayoutParams();
                            // Row 0 is the header row. Its first child is sized directly.
                            headerParams.width = lastTableWidth * 2;
                            headerLayout.setLayoutParams(headerParams);
                        }
                        // Else we're dealing with all of the other content rows.
                        else
                        {
                            // Get the first column view.
                            View firstView = ((LinearLayout) tableRow.getChildAt(0)).getChildAt(0);
                            // Get the second column with the scrollable data.
                            View secondView = ((LinearLayout) tableRow.getChildAt(0)).getChildAt(1);

                            // Get width and the copy it to the sub-header columns.
                            ViewGroup.LayoutParams headerParams = firstView.getLayoutParams();
                            headerParams.width = lastTableWidth * 2;
                            firstView.setLayoutParams(headerParams);
                            // Both views receive the same LayoutParams object, so they always end
                            // up with the same width.
                            secondView.setLayoutParams(headerParams);
                        }
                        // Show the first set of sub-columns, hide the second.
                        tableRow.getChildAt(1).setVisibility(View.VISIBLE);
                        tableRow.getChildAt(2).setVisibility(View.VISIBLE);
                        tableRow.getChildAt(3).setVisibility(View.VISIBLE);
                        // Every row must have at least six children, because children 1 to 5 are
                        // toggled by index.
                        tableRow.getChildAt(4).setVisibility(View.GONE);
                        tableRow.getChildAt(5).setVisibility(View.GONE);
                    }
                }
                break;
            case 2:
                // Only layout with two analyses.
                {
                    // With two analyses, two fixed columns are subtracted. For example, (1080 - 56
                    // - 400) / 2 = 312, so the width is 624.
                    int lastTableWidth = (screenWidth - 56 - columnWidth * 2) / 2;
                    // Iterate throw all of the rows.
                    for (int row = 0; row < colorTable.getChildCount(); row++)
                    {
                        TableRow tableRow = (TableRow) colorTable.getChildAt(row);

                        // If we're dealing with the headers and sub-headers row.
                        if (row == 0)
                        {
                            // First header column.
                            View headerLayout = tableRow.getChildAt(0);
                            // Get width and the copy it to the sub-header columns.
                            ViewGroup.LayoutParams headerParams = headerLayout.getLayoutParams();
                            headerParams.width = lastTableWidth * 2;
                            headerLayout.setLayoutParams(headerParams);
                        }
                        // Else we're dealing with all of the other content rows.
                        else
                        {
                            // Get the first column view.
                            // Get the second column with the scrollable data.
                            View firstView = ((LinearLayout) tableRow.getChildAt(0)).getChildAt(0);
                            View secondView = ((LinearLayout) tableRow.getChildAt(0)).getChildAt(1);

                            // Get width and the copy it to the sub-header columns.
                            ViewGroup.LayoutParams headerParams = firstView.getLayoutParams();
                            headerParams.width = lastTableWidth * 2;
                            firstView.setLayoutParams(headerParams);
                            secondView.setLayoutParams(headerParams);
                        }

                        // Hide the first set of sub-columns, show the second.
                        tableRow.getChildAt(1).setVisibility(View.GONE);
                        tableRow.getChildAt(2).setVisibility(View.GONE);
                        tableRow.getChildAt(3).setVisibility(View.GONE);
                        tableRow.getChildAt(4).setVisibility(View.VISIBLE);
                        tableRow.getChildAt(5).setVisibility(View.VISIBLE);
                    }
                }
                // Any count other than 1 or 2 leaves the table as it is.
                break;
        }
    }

    /**
     * Method that lays out the bottom table based on the user selected analysis types.
     *
     * @param numGauges Number of analyses types (i.e. number of columns) this experiments needs to hold.
     */
    final void layoutBottomTable(int numGauges)
    {
        switch (numGauges)
        {
            case 2:
                // Calculate the bottom table column dimension.
                int lastTableWidth = (screenWidth - 56 - columnWidth * 4) / 2;

                // Iterate throw all of the rows.
                for (int row = 0; row < bottomTable.getChildCount(); row++)
                {
                    TableRow tableRow = (TableRow) bottomTable.getChildAt(row);

                    // If we're dealing with the headers and sub-headers row.
                    if (row == 0)
                    {
                        // First header column.
                        View headerLayout = tableRow.getChildAt(0);
                        // Get width and the copy it to the sub-header columns.
                        ViewGroup.LayoutParams headerParams = headerLayout.getLayoutParams();
                        headerParams.width = lastTableWidth * 2;
                        headerLayout.setLayoutParams(headerParams);

                    }
                    // Else we're dealing with all of the other content rows.
                    else
                    {
                        // Get the first column view.
                        View firstView = ((LinearLayout) ((LinearLayout) tableRow.getChildAt(0)).getChildAt(0)).getChildAt(1);
                        // Get the second column with the scrollable data.
                        View secondView = ((LinearLayout) tableRow.getChildAt(0)).getChildAt(1);

                        ViewGroup.LayoutParams params = firstView.getLayoutParams();
                        // The first view is narrowed by 40 dp converted to pixels. For example,
                        // with density 2.75: 224 - 110 = 114.
                        params.width = (int) (lastTableWidth * 2 - 40 * density);
                        firstView.setLayoutParams(params);

                        ViewGroup.LayoutParams secondParams = secondView.getLayoutParams();
                        secondParams.width = lastTableWidth * 2;
                        secondView.setLayoutParams(secondParams);
                    }
                    // For two gauges, children 1, 2, 5 and 6 are shown and children 3 and 4 are
                    // hidden. Each row needs at least seven children.
                    tableRow.getChildAt(1).setVisibility(View.VISIBLE);
                    tableRow.getChildAt(2).setVisibility(View.VISIBLE);
                    tableRow.getChildAt(3).setVisibility(View.GONE);
                    tableRow.getChildAt(4).setVisibility(View.GONE);
                    tableRow.getChildAt(5).setVisibility(View.VISIBLE);
                    tableRow.getChildAt(6).setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                // Calculate the bottom table column dimension.
                lastTableWidth = (screenWidth - 56 - columnWidth * 4) / 2;

                // Iterate throw all of the rows.
                for (int row = 0; row < bottomTable.getChildCount(); row++)
                {
                    TableRow tableRow = (TableRow) bottomTable.getChildAt(row);

                    // If we're dealing with the headers and sub-headers row.
                    if (row == 0)
                    {
                        // First header column.
                        View headerLayout = tableRow.getChildAt(0);
                        // Get width and the copy it to the sub-header columns.
                        ViewGroup.LayoutParams headerParams = headerLayout.getLayoutParams();
                        headerParams.width = lastTableWidth * 2;
                        headerLayout.setLayoutParams(headerParams);

                    }
                    // Else we're dealing with all of the other content rows.
                    else
                    {
                        // Get the first column view.
                        View firstView = ((LinearLayout) ((LinearLayout) tableRow.getChildAt(0)).getChildAt(0)).getChildAt(1);
                        // Get the second column with the scrollable data.
                        View secondView = ((LinearLayout) tableRow.getChildAt(0)).getChildAt(1);

                        ViewGroup.LayoutParams params = firstView.getLayoutParams();
                        params.width = (int) (lastTableWidth * 2 - 40 * density);
                        firstView.setLayoutParams(params);

                        ViewGroup.LayoutParams secondParams = secondView.getLayoutParams();
                        secondParams.width = lastTableWidth * 2;
                        secondView.setLayoutParams(secondParams);
                    }

                    // For one gauge, children 1 to 4 are shown and children 5 and 6 are hidden.
                    tableRow.getChildAt(1).setVisibility(View.VISIBLE);
                    tableRow.getChildAt(2).setVisibility(View.VISIBLE);
                    tableRow.getChildAt(3).setVisibility(View.VISIBLE);
                    tableRow.getChildAt(4).setVisibility(View.VISIBLE);
                    tableRow.getChildAt(5).setVisibility(View.GONE);
                    tableRow.getChildAt(6).setVisibility(View.GONE);
                }
                break;
        }
    }
}
