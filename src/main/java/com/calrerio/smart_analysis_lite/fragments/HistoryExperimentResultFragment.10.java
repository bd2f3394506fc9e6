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
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.activities.HistoryExperimentResultActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.GaugeSettings;
import app.analysis.SampleRecord;
import app.callbacks.ResultCallback;
import app.database.MainDbDataSource;

public class HistoryExperimentResultFragment extends Fragment implements ResultCallback {

    static String logTag = "HistoryExperimentResFrg";

    MainDbDataSource adapter;

    ImageButton backArrow;

    private RelativeLayout headerLayout2;
    private LinearLayout bottomLayout2;
    private RelativeLayout footerLayout2;

    Handler mainHandler = new Handler(Looper.getMainLooper());

    ArrayList<GaugeSettings> results;
    SharedPreferences preferences;
    private String emailAddress = "";//Default

    Gson gson;

    Context context;

    String currentAnalysisTypes = "";

    ArrayList<SampleRecord> samples = new ArrayList<>();
    ArrayList<String> lightnessValues = new ArrayList<>();

    GestureDetector gestureDetector;

    private TextView cielabAnalysisTitle;
    private String apiKey;
    private int currentPage = 1;
    private ArrayList<ArrayList<Float>> labValues = new ArrayList<>();

    private void saveFileAndShowDialog(final File file, String fileContent) {
        try {
            FileOutputStream fos = new FileOutputStream(file, true);
            OutputStreamWriter oSWriter = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            // The file is opened in append mode, so exporting to an existing file adds the content
            // after what is already there instead of replacing it.
            oSWriter.append(fileContent);
            oSWriter.close();
            fos.close();

            final Dialog dialog = new Dialog(s());
            dialog.setContentView(R.layout.pdf_created_dialog);
            // Not cancelable, so the dialog closes only through one of its three buttons.
            dialog.setCancelable(false);
            TextView titleTextView = dialog.findViewById(R.id.titleTextView);
            titleTextView.setText(getString(R.string.csv_created, AppConstants.exportFolderName));
            Button viewButton = dialog.findViewById(R.id.viewButton);
            viewButton.setText(R.string.send_email);
            Button shareButton = dialog.findViewById(R.id.shareButton);

            shareButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        Button v2 = (Button) v;
                        v2.getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button v2 = (Button) v;
                        v2.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                // Colour feedback runs for every touch event, but the action only fires when the
                // gesture detector reports a completed gesture, so a drag off the button does not
                // share.
                if (gestureDetector.onTouchEvent(event)) {
                    dialog.dismiss();

                    Uri fileUri;
                    // The authority string must match the FileProvider declared for the app,
                    // otherwise getUriForFile throws IllegalArgumentException.
                    fileUri = FileProvider.getUriForFile(context, "com.calrerio.smart_analysis_lite.provider", file);

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("application/txt");
                    share.putExtra(Intent.EXTRA_STREAM, fileUri);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(share, getString(R.string.share_pdf));

                    // On platforms that need explicit grants, every activity that can handle the
                    // chooser is given access to the file URI, since the flag on the intent alone
                    // is not enough there.
                    if (AppConstants.requiresUriPermissionGrant()) {
                        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            context.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }

                    // startActivity can fail when no app handles the intent; the failure is
                    // reported with a toast instead of crashing the touch handler.
                    try {
                        startActivity(chooser);
                    } catch (Exception ex) {
                        Toast.makeText(s(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
                    }
                }
                // Returning true consumes every event so the gesture detector receives the whole
                // sequence, including ACTION_UP.
                return true;
            }
            });

            viewButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            Button v2 = (Button) v;
                            v2.getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            Button v2 = (Button) v;
                            v2.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                        }
                    }

                    if (gestureDetector.onTouchEvent(event)) {
                        dialog.dismiss();

                        // The last address the user sent to is read back so it can be offered
                        // again.
                        emailAddress = preferences.getString(s().getString(R.string.email_address_to_send_csv_file_shared_preferences), "");

                        final Dialog linkDialog = new Dialog(s());
                        linkDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        linkDialog.setContentView(R.layout.send_files_via_email_dialog);

                        Button cancelButton = linkDialog.findViewById(R.id.cancelButton);
                        Button sendEmailButton = linkDialog.findViewById(R.id.sendEmailButton);
                        final EditText emailAddressEditText = linkDialog.findViewById(R.id.emailAddressEditText);

                        // A stored value is shown only if it is a well-formed address, so an empty
                        // or malformed preference leaves the field blank.
                        if (android.util.Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                            emailAddressEditText.setText(emailAddress);
                        }

                        cancelButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                    case MotionEvent.ACTION_DOWN: {
                                        Button v2 = (Button) v;
                                        v2.getBackground().setColorFilter(AppConstants.dialogButtonPressedColor, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;
                                    }
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL: {
                                        Button v2 = (Button) v;
                                        v2.getBackground().clearColorFilter();
                                        v.invalidate();
                                        break;
                                    }
                                }

                                if (gestureDetector.onTouchEvent(event)) {
                                    ((HistoryExperimentResultActivity) s()).hideSoftKeyboard(cancelButton);

                                    if (linkDialog.isShowing()) {
                                        try {
                                            linkDialog.dismiss();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            FileLogger.logError(logTag, "Error dismissing Dialog");
                                        }
                                    }
                                }

                                return true;
                            }
                        });

                        sendEmailButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                    case MotionEvent.ACTION_DOWN: {
                                        Button v2 = (Button) v;
                                        v2.getBackground().setColorFilter(AppConstants.dialogButtonPressedColor, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;
                                    }
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL: {
                                        Button v2 = (Button) v;
                                        v2.getBackground().clearColorFilter();
                                        v.invalidate();
                                        break;
                                    }
                                }

                                if (gestureDetector.onTouchEvent(event)) {
                                    emailAddress = emailAddressEditText.getText().toString();

                                    // Only a valid address is saved and used; anything else keeps
                                    // the dialog open and shows an error toast.
                                    if (android.util.Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putString(getString(R.string.email_address_to_send_csv_file_shared_preferences), emailAddress);
                                        editor.apply();

                                        ((HistoryExperimentResultActivity) s()).hideSoftKeyboard(sendEmailButton);

                                        // The send intent is built in a posted runnable, so it
                                        // runs after this touch event has been handled.
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Uri fileUri;

                                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                                sendIntent.setType("text/plain");
                                                // The recipient is read from the field again when
                                                // the runnable runs rather than reusing the value
                                                // checked above.
                                                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddressEditText.getText().toString()});
                                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.exported_files_title));

                                                fileUri = FileProvider.getUriForFile(context, "com.calrerio.smart_analysis_lite.provider", file);

                                                sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

                                                Intent chooser = Intent.createChooser(sendIntent, getString(R.string.pick_email_provider));

                                                if (AppConstants.requiresUriPermissionGrant()) {
                                                    List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
                                                    for (ResolveInfo resolveInfo : resInfoList) {
                                                        String packageName = resolveInfo.activityInfo.packageName;
                                                        context.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    }
                                                }

                                                try {
                                                    startActivity(chooser);
                                                } catch (Exception ex) {
                                                    Toast.makeText(s(), R.string.csv_open_fail, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });

                                        // The dialog is closed only if still showing, and a failed
                                        // dismiss is logged rather than thrown.
                                        if (linkDialog.isShowing()) {
                                            try {
                                                linkDialog.dismiss();
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                FileLogger.logError(logTag, "Error dismissing Dialog");
                                            }
                                        }
                                    } else {
                                        Toast.makeText(s(), T().getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                return true;
                            }
                        });

                        // Not cancelable, so the dialog closes only through its Cancel or Send
                        // buttons.
                        linkDialog.setCancelable(false);

                        // Showing can fail if the host window is gone; the error is logged instead
                        // of crashing.
                        try {
                            linkDialog.show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            FileLogger.logError(logTag, "Error showing AlertDialog.");
                        }
                    }

                    return true;
                }
            });

            Button closeButton = dialog.findViewById(R.id.closeButton);
            closeButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            Button v2 = (Button) v;
                            v2.getBackground().setColorFilter(AppConstants.buttonPressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            Button v2 = (Button) v;
                            v2.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                        }
                    }

                    if (gestureDetector.onTouchEvent(event)) {
                        dialog.dismiss();
                    }
                    return true;
                }
            });

            dialog.show();

            // The export event is recorded only after the dialog is shown, so a write failure
            // above skips both the dialog and the event.
            if (AppConstants.eventLoggingEnabled && !AppConstants.eventLoggingSuppressed) {
                String uuid = adapter.getUser().getUuid();
                String serial = preferences.getString(getString(R.string.product_sn_shared_pref), "");

                String analysisToExport;

                ArrayList<String> analysisList = new ArrayList<>();

                if (!"".equals(currentAnalysisTypes)) {
                    // currentAnalysisTypes is expected as "name:flag|name:flag", e.g.
                    // "color:true|ph:false" yields only "color"; an entry without a colon throws
                    // ArrayIndexOutOfBoundsException here, which the IOException catch does not
                    // handle.
                    String[] analysisSplit = currentAnalysisTypes.split("\\|");
                    for (int i = 0; i < analysisSplit.length; i++) {
                        if (Boolean.parseBoolean(analysisSplit[i].split(":")[1])) {
                            analysisList.add(analysisSplit[i].split(":")[0]);
                        }
                    }
                }

                // Colour analyses are tied to the reference spectrum, all others to the sample spectrum
                if (analysisList.contains("color") || analysisList.contains("cielab")) {
                    analysisToExport = AesCrypto.refSpectrumType;
                } else {
                    analysisToExport = AesCrypto.sampleSpectrumType;
                }

                SampleRecord referenceSampleRecord = null;

                long refAcquisitionTimestamp = -1;

                // The first record whose type matches is used; later matches are ignored and no
                // match leaves the reference null.
                for (SampleRecord sampleRecord : samples) {
                    if (analysisToExport.equals(sampleRecord.getX())) {
                        referenceSampleRecord = sampleRecord;
                        break;
                    }
                }

                if (referenceSampleRecord != null) {
                    refAcquisitionTimestamp = referenceSampleRecord.getRefAcquisitionTimestamp();
                }

                // Session id is serial, uuid and reference timestamp joined by underscores; an
                // empty serial becomes NOTAVAILABLE and no matching record leaves the timestamp at
                // -1, e.g. "NOTAVAILABLE_u1_-1".
                String session = ("".equals(serial) ? "NOTAVAILABLE" : serial) + "_" + uuid + "_" + refAcquisitionTimestamp;

                TimeZone tz = TimeZone.getDefault();

                long currentTimestamp = System.currentTimeMillis();

                // getDSTSavings is added whether or not daylight saving is in effect right now, so
                // in a zone that observes it this is an hour ahead outside the summer period; with
                // a +1h raw offset and 1h savings, a UTC time of 12:00 gives 14:00 all year.
                long time_local = currentTimestamp + tz.getRawOffset() + tz.getDSTSavings();
                long time_utc = currentTimestamp;

                JsonObject event = new JsonObject();

                event.addProperty("session_id", session);
                event.addProperty("serial", serial);
                event.addProperty("uuid", uuid);
                event.addProperty("time_utc", time_utc);
                event.addProperty("time_local", time_local);
                event.addProperty("kind", "WINE");
                event.addProperty("event_type", "EXPORTED_CSV");
                event.addProperty("event_data", "n.a.");

                JsonObject event_data = new JsonObject();
                event_data.add("event", event);

                String DB_content = gson.toJson(event_data);

                // Stored as not yet uploaded; the event is queued in the database rather than sent
                // from here.
                adapter.insertReportNotUploaded(DB_content, AppConstants.eventReportType);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

}
