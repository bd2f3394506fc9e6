package com.calrerio.smart_analysis_lite.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.model.Session;
import com.calrerio.smart_analysis_lite.model.User;
import com.calrerio.smart_analysis_lite.utils.TouchyWebView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pdf.PdfPrinter;
import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.SampleRecord;
import app.database.MainDbDataSource;
import callbacks.ResultCallback;

public class HistoryExperimentResultFragment extends Fragment implements ResultCallback {
    static String logTag = "HistoryExperimentResFrg";
    Context context;

    private TouchyWebView webView;

    ImageButton backArrow;
    private RelativeLayout headerLayout2;
    private RelativeLayout footerLayout2;

    Handler mainHandler = new Handler(Looper.getMainLooper());
    private String contentText = "";

    private String kitType, contentColor, contentTime;

    boolean exportFinished;

    LinearLayout chartSection;
    private ImageButton chartToggleButton, secondActionButton, previousButton, fourthActionButton;
    private TextView chartLabel;

    ArrayList<SampleRecord> samples = new ArrayList<>();
    Gson gson;

    private TextView cielabAnalysisTitle;

    ArrayList<String> lightnessValues = new ArrayList<>();

    MainDbDataSource adapter;
    ProgressDialog progressDialog;

    /**
     * Lays the view out at the full display size and draws it onto a new ARGB bitmap over its
     * background, or over white when it has none, for use in the PDF.
     */
    final Bitmap createViewBitmap(View view) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        s().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The raw pixel sizes are passed as measure specs; a spec with no mode bits is
        // UNSPECIFIED, so the measured size can differ from the display size and the bitmap takes
        // the measured size.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Drawable backgroundDrawable = view.getBackground();
        if (backgroundDrawable != null) {
            backgroundDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        // A failure while drawing is only logged; the bitmap is still returned with whatever was
        // drawn, at least the background.
        try {
            view.draw(canvas);
        } catch (Exception e) {
            FileLogger.logError(logTag, "An error occurred in creating the bitmap of a view for the PDF.");
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns the batch of the first sample whose name equals the given one, or "" when none
     * matches; samples with a null name are skipped.
     */
    private String getBatchForSample(String sampleName) {
        for (int i = 0; i < samples.size(); i++) {
            SampleRecord sample = samples.get(i);
            if (sample.getSampleName() != null && sample.getSampleName().equals(sampleName)) {
                if (i < samples.size()) {
                    return sample.getBatch();
                }
                FileLogger.logError(logTag, "ERROR retrieving IPT color");
            }
        }
        return "";
    }

    /**
     * Hides the large-screen controls before the PDF is made so they do not appear in it, then
     * shows a non-cancelable wait dialog.
     */
    private void showProgress() {

        if (AppConstants.isLargeScreen) {
            // On large screens, hide the action buttons, the label and the footer border.
            chartToggleButton.setVisibility(View.GONE);
            secondActionButton.setVisibility(View.GONE);
            previousButton.setVisibility(View.GONE);
            fourthActionButton.setVisibility(View.GONE);
            chartLabel.setVisibility(View.GONE);
            footerLayout2.setBackgroundResource(0);
        } else {
            chartSection.setGravity(Gravity.START);
        }

        progressDialog = new ProgressDialog(s(), R.style.Theme_CustomProgressDialog);

        progressDialog.setMessage(s().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void onPdfFinished() {

        // The controls come back only on large screens in portrait; in landscape the branch below
        // runs, which only centres the chart section. secondActionButton is not made visible
        // again.
        if (AppConstants.isLargeScreen && !AppConstants.isLandscape) {
            chartToggleButton.setVisibility(View.VISIBLE);
            previousButton.setVisibility(View.VISIBLE);
            fourthActionButton.setVisibility(View.VISIBLE);
            chartLabel.setVisibility(View.VISIBLE);
            footerLayout2.setBackgroundResource(R.drawable.border_rectangle);
        } else {
            chartSection.setGravity(Gravity.CENTER);
        }

        // Dismiss can throw when the window is already gone; the failure is logged so the result
        // dialog can still be shown.
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            FileLogger.logError(logTag, "An error occurred in dismissing the dialog.");
        }

        // The created-file dialog only appears when the export set exportFinished; otherwise the
        // UI is restored without it.
        if (exportFinished) {
            final Dialog dialog = new Dialog(s());
            dialog.setContentView(R.layout.pdf_created_dialog);

            TextView titleTextView = dialog.findViewById(R.id.titleTextView);
            titleTextView.setText(getString(R.string.pdf_created_title, AppConstants.pdfDirectory));

            Button openPdfButton = dialog.findViewById(R.id.viewButton);
            OpenPdfTouchListener openListener = new OpenPdfTouchListener(this, dialog);
            openPdfButton.setOnTouchListener(openListener);

            Button sharePdfButton = dialog.findViewById(R.id.shareButton);
            SharePdfTouchListener shareListener = new SharePdfTouchListener(this, dialog);
            sharePdfButton.setOnTouchListener(shareListener);

            Button closeButton = dialog.findViewById(R.id.closeButton);
            DismissTouchListener closeListener = new DismissTouchListener(this, dialog);
            closeButton.setOnTouchListener(closeListener);

            dialog.show();
        }
    }

    private void refreshAfterPdf() {
        // Both runnables go to the main looper in order, so the export task always runs before
        // onPdfFinished restores the UI and shows the result dialog.
        mainHandler.post(new PdfExportTask(this));

        mainHandler.post(this::onPdfFinished);
    }

    private void startCloudUpload() {
        showFileNameDialog();
    }

    private void printToPdf() {

        // Every character but letters, digits, '.' and '-' becomes '_', so "Run 1/2" gives the
        // file name "Run_1_2.pdf".
        String sessionName = AppConstants.getSessionName().replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
        final String resultFileName = sessionName + ".pdf";

        String dest = AppConstants.pdfDirectory;
        File dir = new File(dest);

        if (!dir.exists()) {
            FileLogger.logDebug(logTag, "Creating the directory to store all documents");
            // mkdir creates only the last directory level and its result is not checked; if the
            // parent is missing, printing goes on into a directory that does not exist.
            dir.mkdir();
        }

        PrintAttributes attributes = new PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

        String title = getString(R.string.app_name) + " Document";
        PdfPrinter printer = new PdfPrinter(attributes, context, this);

        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(title);
        printer.print(printAdapter, dir, resultFileName);

    }

    private void fetchAccessToken(final ProgressDialog progressDialog) {

        URL url = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        final Session session 	= adapter.getCurrentSession();
        User user = adapter.getUser();
        gson = new Gson();

        JsonObject js = new JsonObject();
        js.addProperty("username", user.getmUsername());
        js.addProperty("password", user.getmPassword());
        js.addProperty("grant_type", "password");
        js.addProperty("client_id", "app");

        try {
            // The response code is read twice; HttpURLConnection sends the request on the first
            // call and returns the cached status on the second.
            url = new URL("https://auth.example/oauth");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(AesCrypto.timeoutFour);
            conn.setReadTimeout(AesCrypto.timeoutFourAlt);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");

            OutputStream os = conn.getOutputStream();
            os.write(js.toString().getBytes(StandardCharsets.UTF_8));
            os.close();

            FileLogger.logDebug(logTag, "conn.getResponseCode() = " + conn.getResponseCode());

            // Any 4xx or 5xx status is taken as rejected credentials: the connection is closed,
            // the dialog dismissed and the wrong-password dialog is posted to the main thread,
            // since this method runs on a worker thread.
            if (conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                FileLogger.logError(logTag, "ERROR: wrong data");
                conn.disconnect();
                progressDialog.dismiss();

                try {
                    mainHandler.post(new WrongPasswordDialogRunnable(this));
                } catch (Exception e) {
                    e.printStackTrace();
                    FileLogger.logError(logTag, "Error showing AlertDialog.");
                }
                return;
            }

            is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is joined with '\r' rather than the newline it ended with; the JSON
                // parser treats it as whitespace, so the parsed object is unchanged.
                sb.append(line).append('\r');
            }
            reader.close();
            conn.disconnect();

            String response = sb.toString();
            // An empty body returns here without dismissing the progress dialog, so it stays on
            // screen.
            if ("".equals(response)) {
                FileLogger.logError(logTag, "ERROR: empty response");
                return;
            }

            FileLogger.logDebug(logTag, "Token response received.");

            JsonParser parser = new JsonParser();

            JsonObject rootObj = parser.parse(response).getAsJsonObject();
            if (rootObj == null) {
                return;
            }

            try {
                String access_token = rootObj.get("access_token").getAsString();
                // expires_in is read as a string and parsed, so both 3600 and "3600" give 3600; a
                // missing field, a decimal value or non-digits throw and fall into the
                // upload-error dialog below.
                int expires_in = Integer.parseInt(rootObj.get("expires_in").getAsString());
                String token_type = rootObj.get("token_type").getAsString();
                // The literal text "null" is stored when the response has no scope, so the session
                // always gets a non-null scope value.
                String scope = "null";

                try {
                    scope = rootObj.get("scope").getAsString();
                } catch (Exception e) {
                    // The scope is optional.
                }

                String refresh_token = rootObj.get("refresh_token").getAsString();

                // The session row is updated before the upload starts, so the upload reads the new
                // token from the database.
                adapter.updateSession(session.getmId(), access_token, expires_in, token_type, scope, refresh_token);
                continueAfterLogin(progressDialog);
            } catch (Exception e) {
                e.printStackTrace();

                try {
                    progressDialog.dismiss();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Dialogs must be created on the main thread.
                mainHandler.post(() -> {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(s())
                                .setTitle(s().getResources().getString(R.string.analysis_back_title))
                                .setMessage(s().getResources().getString(R.string.updload_to_cloud_error))
                                .setPositiveButton(s().getResources().getString(R.string.dialog_ok),
                                        new IgnoreClickListener(this));
                        builder.create().show();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                });

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void continueAfterLogin(ProgressDialog progressDialog) {
        uploadResultsToCloud(progressDialog);
    }

    private void authenticateInBackground(final ProgressDialog progressDialog) {

        // The dialog is shown on the calling thread before the work is queued, so it is visible
        // while the request is made.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // A new single-thread executor is made on every call; shutdown() lets the queued task
        // finish and then frees the thread, so nothing is left running.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> fetchAccessToken(progressDialog));
        executor.shutdown();
    }


    /**
     * Shows the result of the license check from the cloud on the main thread:
     * the upload goes on when the current address is among the given ones and
     * the token has not expired, otherwise an error dialog is shown.
     *
     * @param notValidCloudAddresses addresses searched for the current one.
     * @param activeCloudAddresses   not used here.
     * @param tokenExpired           if the access token has expired or not.
     */
    final void showLicenseResult(final HashMap<String, String> notValidCloudAddresses, final HashMap<String, String> activeCloudAddresses,
                                 final boolean tokenExpired) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                boolean foundActiveAddress = false;

                // The current address is kitType, or contentText when kitType is empty, and it is
                // matched against the keys of notValidCloudAddresses.
                if (notValidCloudAddresses.size() > 0) {

                    String addr = kitType;
                    if ("".equals(addr))
                        addr = contentText;
                    for (Map.Entry<String, String> e : notValidCloudAddresses.entrySet()) {
                        if (e.getKey().equals(addr)) {
                            foundActiveAddress = true;
                            break;
                        }
                    }
                }

                // An expired token shows the expired message whether or not the address matched;
                // the upload only goes on with a valid token and a matching address.
                if (!tokenExpired) {
                    if (foundActiveAddress) {
                        uploadToCloud2();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(z());
                        builder.setMessage(getString(R.string.missing_license_to_upload))
                                .setPositiveButton(getString(R.string.dialog_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(z());
                    builder.setMessage(getString(R.string.updload_to_cloud_error_expired))
                            .setPositiveButton(getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }
}
