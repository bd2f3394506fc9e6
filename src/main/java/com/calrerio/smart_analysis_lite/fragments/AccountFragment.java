/*
 * Builds the account screen, which shows the user's name, profile picture, country flag, per-kit
 * session statistics, tables of owned and missing licenses, and a services section for cloud
 * backup, DB backup and smart ring. onCreateView reads the local database and a
 * predefined-experiments asset, wires the views, posts the loading dialog and an offline-mode
 * task, and starts a loop that posts an online-status check every second. Remote state is fetched
 * as a chain of background requests: backup status, then smart ring, then licenses, then gold
 * membership. Each request POSTs an AesCrypto-encrypted JSON body and hands view work back through
 * mainHandler. The status fields are written on worker threads and read later on the main thread
 * by buildServicesSection and showLicenses.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.TapConsumingGestureListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.database.MainDbDataSource;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.activities.DocDownloadsActivity;
import com.calrerio.smart_analysis_lite.activities.OrdersActivity;
import com.calrerio.smart_analysis_lite.model.Session;
import com.calrerio.smart_analysis_lite.model.User;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hbb20.CountryCodePicker;
import com.makeramen.roundedimageview.RoundedImageView;

import codec.Base64Codec;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment behind the account screen. Several fields are package-private, and named Runnable and
 * listener classes (OfflineModeTask, DeleteAllDataClickListener and the status runnables) are
 * built with this fragment passed in. Every view change is either made on the main thread or
 * posted through mainHandler.
 */
public class AccountFragment extends Fragment {

    //Variables
    private Typeface typeface;

    // Keeps the internet monitoring loop running
    private boolean monitoringInternet = true;
    /**
     * Indeterminate, non-cancelable dialog built in onCreateView with the same style and message
     * as loadingDialog. No method of this class shows or dismisses it directly.
     */
    ProgressDialog progressDialog;
    /**
     * Shown through showLoadingDialog, which onCreateView posts, and dismissed at the end of
     * showLicenses. Both places check isShowing first and swallow any exception from the window.
     */
    ProgressDialog loadingDialog; //Used to show loading dialog when opening the fragment for the first time
    /**
     * The "experiments" array read from the PredefinedExperiments.json asset. It stays null if the
     * asset can't be read or parsed, and getKitMethodName and updateSessionCounts then skip their
     * loops.
     */
    private JSONArray experiments = null;
    /**
     * Used to turn the JSON text nested inside the backup, vip and smart ring status replies into
     * JsonObject values.
     */
    private final Gson gson = new Gson();

    /**
     * Round image view that shows the stored profile picture or the default account icon. Its
     * click listener is set only for a non-empty session outside demo mode.
     */
    private RoundedImageView profilePicture;
    /**
     * Request code passed with the document picker intent and matched in onActivityResult to
     * recognise the picked image.
     */
    private int pickImageRequestCode = 1;
    /**
     * Loaded from dbSource.getUser() in onCreateView. Its username goes into every remote request,
     * and its accepted-conditions string decides how the DB backup row is shown.
     */
    User user;
    /**
     * Set by showLicenses: true when the filtered missing-license map is empty, false otherwise.
     */
    private boolean noMissingLicenses = false;
    /**
     * Pixel width given to every license row. In portrait it is the screen width minus 40 px, for
     * example 1080 becomes 1040. In landscape it is 380 dp, for example 380 × 2.75 gives 1045 px.
     */
    private int contentWidth;
    /**
     * Display density from onCreateView, used to turn dp sizes into pixels, for example a 40 dp
     * row at density 3 is 120 px.
     */
    private float density;

    // To run code on the main (UI) thread
    Handler mainHandler = new Handler(Looper.getMainLooper());
    // Used to build the services section
    boolean licensesLoaded = false;
    /**
     * Together with licensesLoaded and servicesLoaded this gates the call to buildServicesSection
     * inside showLicenses. The services section is rebuilt only when all three are true at that
     * moment.
     */
    boolean goldStatusLoaded = false;
    /**
     * Third of the three flags that must all be true before showLicenses rebuilds the services
     * section.
     */
    boolean servicesLoaded = false;
    /**
     * Written on the backup worker thread from the first WINE entry of the reply.
     * buildServicesSection reads it to set both the cloud backup row and the DB backup row.
     */
    private boolean backupEnabled = false;
    /**
     * Next renewal date in dd-MM-yyyy form, computed by fetchBackupStatus. Demo mode overwrites it
     * with a fixed date before the section is built.
     */
    private String backupValidity = "";
    /**
     * Written on the smart ring worker thread from the first WINE entry of that reply and read by
     * buildServicesSection.
     */
    private boolean smartRingEnabled = false;
    /**
     * Next smart ring renewal date in dd-MM-yyyy form. Demo mode replaces it with a fixed date.
     */
    private String smartRingValidity = "";
    private String lastKitName = "";
    private boolean pendingRefresh = false;
    /**
     * Makes addAvailableLicensesHeader run at most once per rebuild. refreshAccountState resets it
     * together with clearing licensesTable.
     */
    private boolean licensesHeaderAdded = false;
    /**
     * Same guard for the missing-licenses header, reset along with missingLicensesTable in
     * refreshAccountState.
     */
    private boolean missingHeaderAdded = false;

    // UI Objects
    TableLayout licensesTable;
    /**
     * Rows added here by addMissingLicenseRow carry a buy icon that opens the orders screen.
     */
    TableLayout missingLicensesTable;
    private TextView welcomeView;
    TextView userSinceView;
    TextView sessionsNumberView;
    TextView analyzedSamplesView;
    TextView uploadsNumberView;
    /**
     * Receives the per-kit session counts built by updateSessionCounts, one bulleted line per kit.
     */
    private TextView eachKitContainer;
    /**
     * Receives the per-kit analysed-sample counts from updateSessionCounts. The details toggle
     * shows and hides it.
     */
    private TextView eachSampleContainer;
    /**
     * Shown when refreshAccountState finds AesCrypto.flagSet false. Either header builder hides it
     * as soon as a license table gets a header.
     */
    TextView licensesNotRetrievedView;
    private ImageView userCountryImage;
    private ImageButton setCountryButton;
    private TextView countryView;
    private TextView termsAndConditionsView;
    /**
     * Label that flips five statistic views on each tap and switches its own text between show and
     * hide details.
     */
    private TextView toggleDetailsView;
    LinearLayout offlineContainer;
    /**
     * Container that buildServicesSection empties and refills with a header plus three service
     * rows each time it runs.
     */
    LinearLayout cloudExpirationLayout;
    LinearLayout backupEnabledLayout;
    TextView deleteAllDataView;
    TextView connectionErrorView;
    /**
     * Gold badge. onCreateView shows it in demo mode, and setGoldStatusVisible shows or hides it
     * from the fetched status.
     */
    private TextView goldStatusLabel;

    // Utils
    private int columnSpan = 2;
    private int columnWidth;
    /**
     * Built near the end of onCreateView with a TapConsumingGestureListener. The custom touch
     * listeners open screens or dismiss dialogs only when its onTouchEvent returns true. It is
     * read at touch time, so assigning it late in onCreateView is enough.
     */
    GestureDetector gestureDetector;
    /**
     * Local database access, created in onCreateView from the application context. It serves the
     * user, session, country, profile path and statistic counts.
     */
    MainDbDataSource dbSource;
    private String dateFormat = "dd MMM yyyy";
    private FloatingActionButton downloadsSectionButton;
    /**
     * Private preferences file named by preference_file_key. Worker threads write to it with
     * commit, which blocks until the write finishes.
     */
    SharedPreferences prefs;
    String connectionStatus = "";

    // Popup menu to pick or remove the profile picture
    private View.OnClickListener profilePictureMenuListener = new View.OnClickListener() {
        // Rebuilds the popup on every click. The menu is inflated, then the stored picture path
        // decides the items: an empty path hides Remove and retitles Edit as "select picture",
        // otherwise both items show with Edit titled as editing.
        @Override
        public void onClick(View view) {
            ContextThemeWrapper wrapper = new ContextThemeWrapper(requireActivity(), R.style.OverflowPopupMenu);
            PopupMenu popupMenu = new PopupMenu(wrapper, view);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Any item other than edit or remove is reported as handled and does nothing.
                    int itemId = menuItem.getItemId();
                    if (itemId != R.id.edit) {
                        if (itemId != R.id.remove) {
                            return true;
                        }
                        // Ask for confirmation before removing the picture
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.Theme_CustomProgressDialog);
                        builder.setMessage(R.string.confirm_remove_profile_picture)
                                .setPositiveButton(R.string.dialog_yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                // Clearing the stored path to an empty string makes
                                                // the next popup hide Remove. The next onCreateView
                                                // then shows the default icon instead of loading a
                                                // picture.
                                                dbSource.updateProfileImagePath("");
                                                profilePicture.setImageResource(R.drawable.ic_account_circle);
                                            }
                                        })
                                .setNegativeButton(R.string.dialog_no,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                            }
                                        });
                        Dialog dialog = builder.create();
                        // The dialog's window exists only after create, so the background is set
                        // between create and show.
                        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        dialog.show();
                        return true;
                    }

                    // Pick a new image from the documents
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    intent.setType("image/*");
                    // The pick result arrives in onActivityResult under pickImageRequestCode.
                    // There the read grant is made persistable so the stored URI can be reopened
                    // later.
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_profile_picture)), pickImageRequestCode);
                    return true;
                }
            });
            popupMenu.inflate(R.menu.profile_picture_popup_menu);
            MenuItem removeItem = popupMenu.getMenu().findItem(R.id.remove);
            MenuItem editItem = popupMenu.getMenu().findItem(R.id.edit);
            // An empty stored path means no picture has been chosen, and it drives both the
            // visibility of Remove and the title of Edit.
            if (dbSource.getProfileImagePath().equals("")) {
                removeItem.setVisible(false);
                editItem.setTitle(getString(R.string.select_profile_picture));
            } else {
                removeItem.setVisible(true);
                editItem.setTitle(getString(R.string.edit));
            }
            popupMenu.show();
        }
    };

    /**
     * Syncs a newly chosen country code with the server. When AesCrypto.flagSet is false it only
     * stores {"username","userCountry"} as JSON under a preference key, so a later change
     * overwrites an earlier unsent one. Otherwise it runs sendUserCountry on a fresh single-thread
     * executor; shutdown lets that one task finish and then frees the thread.
     */
    private void updateUserCountry(String countryCode) {
        // If the app is in offline mode, we save the new country and sync it once online
        if(!AesCrypto.flagSet) {
            JsonObject userObject = new JsonObject();
            userObject.addProperty("username", user.getmUsername());
            userObject.addProperty("userCountry", countryCode);
            String userJSON = userObject.toString();

            // Store in shared preferences the info so it can be sent to the server once online
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getString(R.string.country_updated_while_offline_shared_pref), userJSON);
            // commit writes synchronously, so the queued country is on disk before this method
            // returns.
            editor.commit();
        } else { // Otherwise send it to the server now
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> sendUserCountry(countryCode));
            executor.shutdown();
        }
    }

    /**
     * Appends one single-cell row to licensesTable. lastRow chooses the rounded-corner background
     * so the table's bottom edge is rounded. Long names are cut in the middle to one line, and the
     * tooltip keeps the full text. Height is 40 dp in pixels, and padding is in raw pixels.
     */
    private void addLicenseRow(String licenseName, boolean lastRow) {
        TableRow row = new TableRow(requireActivity());
        int rowBackground = (lastRow) ? R.drawable.border_rectangle_doc_full_row_rounded_corners : R.drawable.border_rectangle_doc_full_row;
        TextView licenseTV = new TextView(requireActivity());
        licenseTV.setWidth(contentWidth);
        licenseTV.setHeight((int)(40 * density));
        licenseTV.setGravity(Gravity.CENTER_VERTICAL);
        licenseTV.setTextColor(Color.parseColor("#6e8285"));
        licenseTV.setTextSize(20);
        licenseTV.setText(licenseName);
        licenseTV.setBackgroundResource(rowBackground);
        licenseTV.setMaxLines(1);
        licenseTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        licenseTV.setPadding(10, 0, 10, 0); // start, top, end, bottom
        TooltipCompat.setTooltipText(licenseTV, licenseName);
        licenseTV.setTypeface(typeface);
        row.addView(licenseTV);
        licensesTable.addView(row);
    }

    // Handling missing licenses so if the user tap on it, it will be redirected to the orders section
    private void addMissingLicenseRow(String licenseName, boolean lastRow) {
        TableRow row = new TableRow(requireActivity());
        int rowBackground = (lastRow) ? R.drawable.border_rectangle_doc_full_row_rounded_corners : R.drawable.border_rectangle_doc_full_row;
        TextView licenseTV = new TextView(requireActivity());
        licenseTV.setWidth(contentWidth);
        licenseTV.setHeight((int)(40 * density));
        licenseTV.setGravity(Gravity.CENTER_VERTICAL);
        licenseTV.setTextColor(Color.parseColor("#6e8285"));
        licenseTV.setTextSize(20);
        licenseTV.setText(licenseName);
        licenseTV.setBackgroundResource(rowBackground);
        licenseTV.setMaxLines(1);
        licenseTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        licenseTV.setPadding(10, 0, 10, 0); // start, top, end, bottom
        TooltipCompat.setTooltipText(licenseTV, licenseName);
        licenseTV.setTypeface(typeface);
        licenseTV.setCompoundDrawablesWithIntrinsicBounds(requireContext().getDrawable(R.drawable.ic_buy_grey), null, null, null);
        licenseTV.setCompoundDrawablePadding(10);

        licenseTV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Only the finger-up event is examined, so the orders screen opens once per tap
                // rather than for every move or down event.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    int[] location = new int[2];
                    licenseTV.getLocationOnScreen(location);
                    // Only a tap on the left drawable opens the orders section
                    if (motionEvent.getRawX() <= location[0] + licenseTV.getTotalPaddingLeft()) {
                        Intent intent = new Intent(requireActivity(), OrdersActivity.class);
                        startActivity(intent);
                    }
                }

                return true;
            }
        });

        row.addView(licenseTV);
        missingLicensesTable.addView(row);
    }

    // Builds the services section
    @SuppressLint("ClickableViewAccessibility")
    final void buildServicesSection() {
        // Demo mode fixes both validity dates. The branches below then show the DB backup and
        // smart ring rows as active regardless of the fetched flags.
        if(AppConstants.demoMode) {
            backupValidity = "14-04-2025";
            smartRingValidity = "14-04-2025";
        }

        // Removing the previous views first keeps repeated builds from stacking duplicate rows.
        cloudExpirationLayout.removeAllViews();

        int supportedPaddingEnd = 10;

        // Services section header
        final TextView serviceHeaderTV = new TextView(requireActivity());
        serviceHeaderTV.setHeight((int)(50 * density));
        serviceHeaderTV.setGravity(Gravity.CENTER_VERTICAL);
        serviceHeaderTV.setCompoundDrawablePadding(10);
        serviceHeaderTV.setTextColor(Color.parseColor("#6e8285"));
        serviceHeaderTV.setTextSize(32);
        serviceHeaderTV.setText(getString(R.string.services));
        serviceHeaderTV.setPadding(12, 0, supportedPaddingEnd, 0); // start, top, end, bottom
        serviceHeaderTV.setTypeface(typeface, Typeface.BOLD);
        serviceHeaderTV.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);

        //#######################
        //Cloud Backup Service
        //#######################
        View cloudBackupServiceItem = requireActivity().getLayoutInflater().inflate(R.layout.services_table_element, null);
        cloudBackupServiceItem.setBackgroundResource(R.drawable.border_rectangle_doc_full_row);
        cloudBackupServiceItem.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final TextView cloudBackupTitle = (TextView)  cloudBackupServiceItem.findViewById(R.id.titleTextView);
        cloudBackupTitle.setCompoundDrawablesWithIntrinsicBounds(requireContext().getDrawable(R.drawable.ic_cloud), null, null, null);
        cloudBackupTitle.setCompoundDrawablePadding(10);
        cloudBackupTitle.setTypeface(typeface);

        final TextView cloudBackupSubtitle = (TextView)  cloudBackupServiceItem.findViewById(R.id.subTitleTextView);
        cloudBackupSubtitle.setTypeface(typeface);
        final SwitchCompat cloudServiceActiveSwitch = (SwitchCompat) cloudBackupServiceItem.findViewById(R.id.serviceSwitch);

        // Returning true from onTouch swallows the event before SwitchCompat handles it, which is
        // what keeps the switch from toggling. The checked test below therefore reads the state
        // set from backupEnabled.
        cloudServiceActiveSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    // The user is already subscribed to the service
                    if(cloudServiceActiveSwitch.isChecked())  {
                        // Inform the user that the service cannot be cancelled
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setCancelable(false).setTitle(getResources().getString(R.string.analysis_back_title)).setMessage(getString(R.string.try_to_cancel_service))
                                .setPositiveButton(getResources().getString(R.string.dialog_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                    } else { // Otherwise, Display Dialog requesting to go to the orders section
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setCancelable(false).setTitle(getResources().getString(R.string.analysis_back_title)).setMessage(getString(R.string.try_to_buy_service, getString(R.string.orders_section_title)))
                                .setPositiveButton(getResources().getString(R.string.dialog_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Redirect to the orders section
                                                Intent intent = new Intent(requireActivity(), OrdersActivity.class);
                                                startActivity(intent);
                                            }
                                        })
                                .setNegativeButton(getResources().getString(R.string.dialog_cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                    }
                }

                return true;
            }
        });

        // The cloud row depends only on backupEnabled. Unlike the DB backup row, it ignores
        // accepted conditions and demo mode.
        if (backupEnabled) {
            cloudBackupSubtitle.setText(getString(R.string.service_validity, backupValidity));
            cloudBackupSubtitle.setVisibility(View.VISIBLE);
            cloudBackupTitle.setText(getString(R.string.cloud_validity_title));
            cloudServiceActiveSwitch.setChecked(true);
        } else {
            cloudBackupSubtitle.setVisibility(View.GONE);
            cloudBackupTitle.setText(getString(R.string.cloud_validity_title) + " " + getString(R.string.not_active));
            cloudServiceActiveSwitch.setChecked(false);
        }

        cloudExpirationLayout.addView(serviceHeaderTV);
        cloudExpirationLayout.addView(cloudBackupServiceItem);
        // End of cloud Backup Service

        //#######################
        // DB Backup Service
        //#######################
        View dbBackupServiceItem = requireActivity().getLayoutInflater().inflate(R.layout.services_table_element, null);
        dbBackupServiceItem.setBackgroundResource(R.drawable.border_rectangle_doc_full_row);
        dbBackupServiceItem.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final TextView dbBackupTitle = (TextView)  dbBackupServiceItem.findViewById(R.id.titleTextView);
        dbBackupTitle.setCompoundDrawablesWithIntrinsicBounds(requireContext().getDrawable(R.drawable.ic_settings_backup_restore_grey), null, null, null);
        dbBackupTitle.setCompoundDrawablePadding(10);
        dbBackupTitle.setTypeface(typeface);

        final TextView dbBackupSubtitle = (TextView)  dbBackupServiceItem.findViewById(R.id.subTitleTextView);
        dbBackupSubtitle.setTypeface(typeface);
        final SwitchCompat dbBackupServiceActiveSwitch = (SwitchCompat) dbBackupServiceItem.findViewById(R.id.serviceSwitch);
        dbBackupServiceActiveSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    // The user is already subscribed to the service
                    if(dbBackupServiceActiveSwitch.isChecked())  {
                        // Inform the user that the service cannot be cancelled
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setCancelable(false).setTitle(getResources().getString(R.string.analysis_back_title)).setMessage(getString(R.string.try_to_cancel_service))
                                .setPositiveButton(getResources().getString(R.string.dialog_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                    } else { // Otherwise, Display Dialog requesting to go to the orders section
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setCancelable(false).setTitle(getResources().getString(R.string.analysis_back_title)).setMessage(getString(R.string.try_to_buy_service, getString(R.string.orders_section_title)))
                                .setPositiveButton(getResources().getString(R.string.dialog_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Redirect to the orders section
                                                Intent intent = new Intent(requireActivity(), OrdersActivity.class);
                                                startActivity(intent);
                                            }
                                        })
                                .setNegativeButton(getResources().getString(R.string.dialog_cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                    }
                }

                return true;
            }
        });

        // The backup status is shown only once the new conditions have been accepted
        String newConditions = user.getAcceptedConditions();

        if(!AppConstants.demoMode) {
            // The stored conditions are compared as exact strings. "{}" and that one two-key form
            // count as not yet accepted, and any other text counts as accepted, including the same
            // keys written with different spacing. In the not-accepted branch only the title
            // changes, and the switch and subtitle keep their inflated defaults.
            if ("{}".equals(newConditions)
                    || "{\"personal_data_usage\":true, \"personal_data_profiling\":true}".equals(newConditions)) {
                FileLogger.logDebug("AccountFragment", "TEST_DB_BACKUP_ON_MICROSERVICE: New conditions not accepted yet");
                dbBackupTitle.setText(getString(R.string.new_conditions_not_accepted));
            } else {
                // So check if he bought the service
                if (backupEnabled) {
                    // service_validity is formatted with the dd-MM-yyyy date computed by
                    // fetchBackupStatus.
                    dbBackupSubtitle.setText(getString(R.string.service_validity, backupValidity));
                    dbBackupSubtitle.setVisibility(View.VISIBLE);
                    dbBackupTitle.setText(getString(R.string.db_backup));
                    dbBackupServiceActiveSwitch.setChecked(true);
                } else {
                    dbBackupSubtitle.setVisibility(View.GONE);
                    dbBackupTitle.setText(getString(R.string.db_backup) + " " + getString(R.string.not_active));
                    dbBackupServiceActiveSwitch.setChecked(false);
                }
            }
        } else {
            // Demo mode always shows the DB backup as active with the fixed demo date.
            dbBackupSubtitle.setText(getString(R.string.service_validity, backupValidity));
            dbBackupSubtitle.setVisibility(View.VISIBLE);
            dbBackupTitle.setText(getString(R.string.db_backup));
            dbBackupServiceActiveSwitch.setChecked(true);
        }

        cloudExpirationLayout.addView(dbBackupServiceItem);
        // End of DB Backup Service

        //#######################
        // Smart Ring Service
        //#######################

        View smartRingServiceItem = requireActivity().getLayoutInflater().inflate(R.layout.services_table_element, null);
        // The smart ring row is last, so it alone takes the rounded-corner background that closes
        // the section.
        smartRingServiceItem.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
        smartRingServiceItem.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final TextView smartRingTitle = (TextView)  smartRingServiceItem.findViewById(R.id.titleTextView);
        smartRingTitle.setCompoundDrawablesWithIntrinsicBounds(requireContext().getDrawable(R.drawable.ic_360), null, null, null);
        smartRingTitle.setCompoundDrawablePadding(10);
        smartRingTitle.setTypeface(typeface);

        final TextView smartRingSubtitle = (TextView)  smartRingServiceItem.findViewById(R.id.subTitleTextView);
        smartRingSubtitle.setTypeface(typeface);
        final SwitchCompat smartRingServiceActiveSwitch = (SwitchCompat) smartRingServiceItem.findViewById(R.id.serviceSwitch);
        smartRingServiceActiveSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    // The user is already subscribed to the service
                    if(smartRingServiceActiveSwitch.isChecked())  {
                        // Inform the user that the service cannot be cancelled
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setCancelable(false).setTitle(getResources().getString(R.string.analysis_back_title)).setMessage(getString(R.string.try_to_cancel_service))
                                .setPositiveButton(getResources().getString(R.string.dialog_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                    } else { // Otherwise, Display Dialog requesting to go to the orders section
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setCancelable(false).setTitle(getResources().getString(R.string.analysis_back_title)).setMessage(getString(R.string.try_to_buy_service, getString(R.string.orders_section_title)))
                                .setPositiveButton(getResources().getString(R.string.dialog_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Redirect to the orders section
                                                Intent intent = new Intent(requireActivity(), OrdersActivity.class);
                                                startActivity(intent);

                                            }
                                        })
                                .setNegativeButton(getResources().getString(R.string.dialog_cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                    }
                }

                return true;
            }
        });

        if(!AppConstants.demoMode) {
            // Outside demo mode the row follows smartRingEnabled and smartRingValidity set by
            // fetchSmartRingStatus. An inactive service hides the subtitle and adds the not-active
            // suffix to the title.
            if (smartRingEnabled) {
                smartRingSubtitle.setText(getString(R.string.service_validity, smartRingValidity));
                smartRingSubtitle.setVisibility(View.VISIBLE);
                smartRingTitle.setText(getString(R.string.smart_ring));
                smartRingServiceActiveSwitch.setChecked(true);
            } else {
                smartRingSubtitle.setVisibility(View.GONE);
                smartRingTitle.setText(getString(R.string.smart_ring) + " " + getString(R.string.not_active));
                smartRingServiceActiveSwitch.setChecked(false);
            }
        } else {
            smartRingSubtitle.setText(getString(R.string.service_validity, smartRingValidity));
            smartRingSubtitle.setVisibility(View.VISIBLE);
            smartRingTitle.setText(getString(R.string.smart_ring));
            smartRingServiceActiveSwitch.setChecked(true);
        }

        cloudExpirationLayout.addView(smartRingServiceItem);
        // The container is made visible only after all three rows are in place.
        cloudExpirationLayout.setVisibility(View.VISIBLE);
    }

    // Show Gold status badge if it's the case
    final void setGoldStatusVisible(boolean isGold) {
        // Posted to the main looper because fetchGoldStatus calls this from its worker thread, and
        // views may only be changed on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(isGold) {
                    goldStatusLabel.setVisibility(View.VISIBLE);
                } else {
                    goldStatusLabel.setVisibility(View.GONE);
                }
            }
        });
    }

    // Show terms and conditions dialog
    @SuppressLint("SetTextI18n")
    private void showTermsDialog() {
        // Read-only terms dialog. The outer container is sized to 90% of the screen width and the
        // WebView to 88% × 70% of the screen, in pixels. One of three bundled HTML documents is
        // loaded, and key events and link navigation are both overridden, so the page stays put.
        // The checkboxes and refuse button are hidden, so OK just dismisses.
        final Dialog dialog = new Dialog(requireActivity());
        Display display = requireActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        dialog.setContentView(R.layout.terms_and_conditions_dialog_2);
        dialog.setCancelable(false);

        // Making dialog container 90% of the screen width
        LinearLayout parent = (LinearLayout)  dialog.findViewById(R.id.termsAndConditionsRL);
        // The container sits directly in the dialog's frame, so its params are FrameLayout params
        // and width and margins can be set on them. Example: a 1080 px wide screen gives a 972 px
        // container.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) parent.getLayoutParams();
        params.width=(int) (width*.90);
        // int left,top, right, bottom
        params.setMargins(6,12,6,6);
        parent.setLayoutParams(params);

        final WebView webView = (WebView)  dialog.findViewById(R.id.termsAndConditionsWV1);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                // Returning true here keeps key events away from the page inside the WebView.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Block navigation away from the loaded page
                return true;
            }
        });

        String generalUrl;
        String annexAUrl;
        String annexBUrl;
        // Only a default locale whose language is exactly "it" gets the Italian documents. Every
        // other language falls back to English.
        if (!"it".equals(Locale.getDefault().getLanguage())) {
            generalUrl = "file:///android_asset/terms_and_conditions/General_Conditions_Smart_Analysis_EN.html";
            annexAUrl = "file:///android_asset/terms_and_conditions/Annex_A_EN.html";
            annexBUrl = "file:///android_asset/terms_and_conditions/Annex_B_EN.html";
        } else {
            generalUrl = "file:///android_asset/terms_and_conditions/Condizioni_generali_Smart_Analysis_IT.html";
            annexAUrl = "file:///android_asset/terms_and_conditions/Allegato_A_IT.html";
            annexBUrl = "file:///android_asset/terms_and_conditions/Allegato_B_IT.html";
        }
        final String generalFinal = generalUrl;
        final String annexAFinal = annexAUrl;
        final String annexBFinal = annexBUrl;
        webView.loadUrl(generalFinal);

        // Get the LinearLayout container of the webview and apply new layout parameters
        LinearLayout.LayoutParams webviewParams = (LinearLayout.LayoutParams) webView.getLayoutParams();
        // Example: a 1080 × 2340 px screen gives a 950 × 1638 px WebView, since the casts
        // truncate.
        webviewParams.width = (int) (width * 0.88);    // Set the width (in pixels)
        webviewParams.height = (int) (height * 0.7);   // Set the height (in pixels)
        webView.setLayoutParams(webviewParams);

        LinearLayout checkboxesLayout = dialog.findViewById(R.id.termsAndConditionsCheckboxesContainer);
        checkboxesLayout.setVisibility(View.GONE); // The checkboxes are not needed here

        final Button generalConditionsButton = dialog.findViewById(R.id.button1);
        final Button annexAButton = dialog.findViewById(R.id.button2);
        final Button annexBButton = dialog.findViewById(R.id.button3);
        generalConditionsButton.setText(getString(R.string.general_conditions));
        annexAButton.setText(getString(R.string.attachment) + " A");
        annexBButton.setText(getString(R.string.attachment) + " B");

        // Each of the three buttons loads its own document and gives itself the green background
        // while resetting the other two, so exactly one appears selected.
        generalConditionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.loadUrl(generalFinal);
                generalConditionsButton.setBackgroundResource(R.drawable.round_border_button_green_thin);
                annexAButton.setBackgroundResource(R.drawable.round_border_button_thin);
                annexBButton.setBackgroundResource(R.drawable.round_border_button_thin);
            }
        });

        annexAButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.loadUrl(annexAFinal);
                generalConditionsButton.setBackgroundResource(R.drawable.round_border_button_thin);
                annexAButton.setBackgroundResource(R.drawable.round_border_button_green_thin);
                annexBButton.setBackgroundResource(R.drawable.round_border_button_thin);
            }
        });

        annexBButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.loadUrl(annexBFinal);
                generalConditionsButton.setBackgroundResource(R.drawable.round_border_button_thin);
                annexAButton.setBackgroundResource(R.drawable.round_border_button_thin);
                annexBButton.setBackgroundResource(R.drawable.round_border_button_green_thin);
            }
        });

        Button acceptButton = (Button) dialog.findViewById(R.id.acceptButton);
        Button refuseButton = (Button) dialog.findViewById(R.id.refuseButton);

        // The dialog is closed just by tapping the okay button
        acceptButton.setText(R.string.dialog_ok);
        // No refuse button is provided
        refuseButton.setVisibility(View.GONE);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // Async task related to checking the presence of the backup service
    final void runBackupCheckAsync() {
        // First link of the remote chain. A new executor is made per call, and shutdown right
        // after execute lets the queued fetch run to the end before the thread is released.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> fetchBackupStatus());
        executor.shutdown();
    }

    // Async task related to checking whether the user has the gold membership
    final void runGoldCheckAsync() {
        // Last link of the chain, started by fetchLicenses after a 200 reply. It uses the same
        // one-task executor pattern.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> fetchGoldStatus());
        executor.shutdown();
    }

    // Async task related to retrieving the user licenses
    private void runLicensesCheckAsync() {
        // Started from continueAfterSmartRing on the main thread, so the network call runs off the
        // main thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> fetchLicenses());
        executor.shutdown();
    }

    // Retrieve the method name from the kit id
    private String getKitMethodName(String methodId) {
        // Linear scan of the predefined experiments for an entry whose "id" equals methodId,
        // returning its "methodName". The id itself comes back when experiments is null, when no
        // entry matches, or when a malformed entry throws midway. Example: an unknown id "K12" is
        // returned as "K12".
        String methodName = methodId;

        try {
            if (experiments != null) {
                for (int i = 0; i < experiments.length(); i++) {
                    JSONObject jsonObject = experiments.getJSONObject(i);
                    String name = jsonObject.getString("methodName");
                    String id = jsonObject.getString("id"); // This is the unique identifier

                    if (methodId.equals(id)) {
                        methodName = name;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return methodName;
    }

    // Async task related to checking the presence of the smart ring service
    private void runSmartRingCheckAsync() {
        // Started from continueAfterBackup once the backup fetch has finished, successfully or
        // not.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> fetchSmartRingStatus());
        executor.shutdown();
    }

    // Adds the header of the available licenses table
    private void addAvailableLicensesHeader() {
        // Hides the "licenses not retrieved" text, then adds a header row whose LinearLayout spans
        // columnSpan columns, followed by an empty separator row, and shows the table.
        // showLicenses calls it only once per refresh through licensesHeaderAdded.
        licensesNotRetrievedView.setVisibility(View.GONE);
        TableRow row;

        row = new TableRow(requireActivity());
        LinearLayout headersLL = new LinearLayout(requireActivity());
        TableRow.LayoutParams usersDetailsLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        usersDetailsLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        usersDetailsLayoutParams.span = columnSpan;
        headersLL.setPadding(0, 6, 0, 6); // Left, Top, Right, Bottom
        headersLL.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
        headersLL.setLayoutParams(usersDetailsLayoutParams);
        int supportedPaddingEnd = 10;

        final TextView headerLicensesTV = new TextView(requireActivity());
        headerLicensesTV.setGravity(Gravity.CENTER_VERTICAL);
        headerLicensesTV.setCompoundDrawablePadding(10);
        headerLicensesTV.setTextColor(Color.parseColor("#6e8285"));
        headerLicensesTV.setTextSize(32);
        headerLicensesTV.setText(getString(R.string.your_licenses));
        headerLicensesTV.setPadding(12, 0, supportedPaddingEnd, 0); // start, top, end, bottom
        headerLicensesTV.setTypeface(typeface, Typeface.BOLD);
        headerLicensesTV.setHeight((int)(50 * density));
        headersLL.addView(headerLicensesTV);
        row.addView(headersLL);
        TableRow rowSeparator = new TableRow(requireActivity());
        licensesTable.addView(row);
        licensesTable.addView(rowSeparator);
        licensesTable.setVisibility(View.VISIBLE);
    }

    // Adds the header of the missing licenses table
    private void addMissingLicensesHeader() {
        // Same layout as addAvailableLicensesHeader, with the missing-licenses title and added to
        // missingLicensesTable.
        licensesNotRetrievedView.setVisibility(View.GONE);
        TableRow row;

        row = new TableRow(requireActivity());
        LinearLayout headersLL = new LinearLayout(requireActivity());
        TableRow.LayoutParams usersDetailsLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        usersDetailsLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        usersDetailsLayoutParams.span = columnSpan;
        headersLL.setPadding(0, 6, 0, 6); // Left, Top, Right, Bottom
        headersLL.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
        headersLL.setLayoutParams(usersDetailsLayoutParams);
        int supportedPaddingEnd = 10;

        final TextView headerLicensesTV = new TextView(requireActivity());
        headerLicensesTV.setGravity(Gravity.CENTER_VERTICAL);
        headerLicensesTV.setCompoundDrawablePadding(10);
        headerLicensesTV.setTextColor(Color.parseColor("#6e8285"));
        headerLicensesTV.setTextSize(32);
        headerLicensesTV.setText(getString(R.string.missing_licenses));
        headerLicensesTV.setPadding(12, 0, supportedPaddingEnd, 0); // start, top, end, bottom
        headerLicensesTV.setTypeface(typeface, Typeface.BOLD);
        headerLicensesTV.setHeight((int)(50 * density));
        headersLL.addView(headerLicensesTV);
        row.addView(headersLL);
        TableRow rowSeparator = new TableRow(requireActivity());
        missingLicensesTable.addView(row);
        missingLicensesTable.addView(rowSeparator);
        missingLicensesTable.setVisibility(View.VISIBLE);
    }

    // Call next step
    private void continueAfterBackup() {
        // Runs on the main thread, because fetchBackupStatus posts it after its try block has
        // finished.
        runSmartRingCheckAsync();
    }

    // Retrieve the status of the backup service
    private void fetchBackupStatus() {
        // Runs on a worker thread. {"username":...} is encrypted and sent as {"u":cipher} in a
        // POST with basic auth. On 200 the decrypted reply is an array whose first object holds a
        // "backup_status" string of JSON with a "backup" list of {kind, active, date}. Non-200
        // replies, timeouts and other exceptions each post their own runnable. The chain goes on
        // to the smart ring check in every case.
        HttpURLConnection urlConnection;

        JsonObject smartringStatus = new JsonObject();
        smartringStatus.addProperty("username", user.getmUsername());
        String requestString = smartringStatus.toString();

        String plainText = requestString; // Convert request to String
        try {
            // Encrypt the request
            String cipherText = AesCrypto.encrypt(plainText);

            JsonObject smartringStatusEnc = new JsonObject();
            smartringStatusEnc.addProperty("u", cipherText);
            String oAuthToken = smartringStatusEnc.toString();

            // The JSON wrapper is sent as UTF-8 bytes, matching the application/json content type.
            byte[] postData = oAuthToken.getBytes(StandardCharsets.UTF_8);

            // Send request
            URL url = new URL("http://licenses.example:1343/gb");
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connect and read limits come from AesCrypto. Going past either throws
            // SocketTimeoutException, which lands in the first catch and posts
            // TimeoutErrorRunnable.
            urlConnection.setConnectTimeout(AesCrypto.connectTimeout);
            urlConnection.setReadTimeout(AesCrypto.readTimeout);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            String login = "<USERNAME>";
            String pwd = "<PASSWORD>";
            String authString = login + ":" + pwd;
            // HTTP basic auth: the header is "Basic " followed by the Base64 of "login:password".
            byte[] authEncBytes = Base64Codec.encode(authString.getBytes());
            String authStringEnc = new String(authEncBytes);
            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);

            // Send request
            urlConnection.getOutputStream().write(postData);

            // Check response status code and message
            String statusMessage = urlConnection.getResponseMessage();
            // A failed connection or write surfaces as an IOException from these calls and is
            // handled by the generic catch.
            int responseCode = urlConnection.getResponseCode();
            switch (responseCode) {
                case 200:
                    // Posted before the body is parsed, so HideLoadingViewRunnable runs even if
                    // parsing below then throws.
                    mainHandler.post(new HideLoadingViewRunnable(this));

                        // Read the encrypted response
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(urlConnection.getInputStream()));
                        String inputLine;
                        StringBuffer response = new StringBuffer();

                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();

                        String response_enc = response.toString();
                        String responseString = AesCrypto.decrypt(response_enc);
                        FileLogger.logDebug("AccountFragment", "TEST_DB_BACKUP_STATUS Backup status = " + responseString);
                        // A reply that isn't a JSON array, or an empty array, throws here. Control
                        // then goes to the generic catch, and backupEnabled and backupValidity
                        // keep their previous values.
                        JsonArray jsonArray = new JsonParser().parse(responseString).getAsJsonArray();
                        smartringStatus = jsonArray.get(0).getAsJsonObject();
                        // The value is JSON stored as a string, so Gson parses it a second time to
                        // reach the "backup" list.
                        String licenze = smartringStatus.get("backup_status").getAsString();
                        JsonObject storageItemJson = gson.fromJson(licenze, JsonObject.class);
                        JsonArray licenceList = storageItemJson.get("backup").getAsJsonArray();

                    boolean backupActive = false;
                    for (int i = 0; i < licenceList.size(); i++) {
                        JsonObject item = licenceList.get(i).getAsJsonObject();

                        // An item missing kind, active or date throws a NullPointerException,
                        // which also falls through to the generic catch before any field is
                        // assigned.
                        String kindStr = item.getAsJsonPrimitive("kind").getAsString();
                        String activeStr = item.getAsJsonPrimitive("active").getAsString();
                        long date = item.getAsJsonPrimitive("date").getAsLong();

                        FileLogger.logDebug("AccountFragment", "TEST_DB_BACKUP_STATUS kind = " + kindStr + " ; active = " + activeStr + " ; date = " + date);

                        // Only the first wine entry is taken into account
                        if(kindStr.equalsIgnoreCase("WINE")) {
                            // Boolean.parseBoolean gives true only for "true" in any letter case.
                            // Any other text, such as "1" or "yes", means inactive.
                            backupActive = Boolean.parseBoolean(activeStr);

                            if(backupActive) {
                                if(backupActive) {
                                    // The server date in milliseconds is formatted to dd-MM-yyyy
                                    // in the device's default time zone and parsed back, which
                                    // drops the time of day. Its year is set to the current one,
                                    // and if that day is already past a year is added. Example:
                                    // date 10-03-2021 viewed on 14-06-2024 becomes 10-03-2024,
                                    // which is past, so 10-03-2025. Today's own date counts as
                                    // past, since midnight precedes now.
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                                    String formattedLicenseDate = simpleDateFormat.format(date);
                                    // Move the validity date to the current year
                                    Calendar calendar = Calendar.getInstance();
                                    Date now = new Date();
                                    calendar.setTime(now);
                                    int currentYear = calendar.get(Calendar.YEAR);
                                    calendar.setTime(simpleDateFormat.parse(formattedLicenseDate));
                                    calendar.add(Calendar.YEAR, currentYear - calendar.get(Calendar.YEAR));
                                    // If the date is already past, the validity ends next year
                                    if (calendar.getTime().compareTo(now) < 0)
                                        calendar.add(Calendar.YEAR, 1);
                                    backupValidity = simpleDateFormat.format(calendar.getTime());
                                } else { // We save it empty by default
                                    backupValidity = "";
                                }
                            }
                            // The loop stops at the first WINE entry whether or not it is active.
                            // When that entry is inactive backupValidity is left unchanged, and
                            // buildServicesSection then hides the subtitle anyway.
                            break;
                        }
                    }
                    // Stays false when the list holds no WINE entry at all.
                    backupEnabled = backupActive;

                    FileLogger.logDebug("AccountFragment", "TEST_DB_BACKUP_ON_MICROSERVICE user db backup status. Backup service enabled (user bought the service): " + backupEnabled);
                    // Posted only after both backup fields are assigned, so main-thread code
                    // started by BackupLoadedRunnable reads the new values.
                    mainHandler.post(new BackupLoadedRunnable(this));

                    // Broadcast the backup status
                    Intent backupIntent = new Intent("BACKUP_IS_ACTIVE_STATUS");
                    // Other components listening for BACKUP_IS_ACTIVE_STATUS receive the same
                    // boolean under the BACKUP_IS_ACTIVE extra.
                    backupIntent.putExtra("BACKUP_IS_ACTIVE", backupEnabled);
                    // requireActivity throws IllegalStateException if the fragment has been
                    // detached while the request ran. The generic catch then posts
                    // DismissProgressShowLoadingRunnable.
                    LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).sendBroadcast(backupIntent);

                    SharedPreferences.Editor editor = prefs.edit();
                    // The flag is persisted so it remains available after this fragment is gone.
                    editor.putBoolean(getString(R.string.backup_enabled_shared_pref), backupEnabled);
                    editor.commit();

                    // Cache the user data
                    AppConstants.cacheUserData(user, requireActivity().getApplicationContext());
                    break;
                default:
                    // On any status other than 200 the code and message go to
                    // BackupStatusErrorRunnable, and the backup fields are not touched.
                    mainHandler.post(new BackupStatusErrorRunnable(this, responseCode, statusMessage));
                    break;
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            FileLogger.logError("AccountFragment", "TEST_LICENSES ERROR Socket timeout: " + e.getMessage());
            mainHandler.post(new TimeoutErrorRunnable(this));
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError("AccountFragment", "TEST_LICENSES ERROR retrieving the user db backup status: " + e.getMessage());
            mainHandler.post(new DismissProgressShowLoadingRunnable(this));
        }

        // Run smart ring check
        mainHandler.post(() -> continueAfterBackup());
    }

    // Check if user is gold
    private void fetchGoldStatus() {
        // Worker-thread fetch of gold membership and the final link of the chain. It sends
        // {"username"} encrypted as {"u":...} and reads a "vip_status" string whose JSON holds a
        // "vip" list. The first GOLD entry decides the result. Success broadcasts the status,
        // stores it and sets the badge. Timeouts and other exceptions are only logged, so the
        // badge keeps whatever visibility it had.
        HttpURLConnection urlConnection;

        JsonObject isGoldStatus = new JsonObject();
        isGoldStatus.addProperty("username", user.getmUsername());
        String requestString = isGoldStatus.toString();

        String plainText = requestString; // Convert request to String
        try {
            // Encrypt the request
            String cipherText = AesCrypto.encrypt(plainText);

            JsonObject isGoldStatusEnc = new JsonObject();
            isGoldStatusEnc.addProperty("u", cipherText);
            String oAuthToken = isGoldStatusEnc.toString();

            byte[] postData = oAuthToken.getBytes(StandardCharsets.UTF_8);

            // Send request
            URL url = new URL("http://licenses.example:1343/gvs");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(AesCrypto.connectTimeout);
            urlConnection.setReadTimeout(AesCrypto.readTimeout);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            String login = "<USERNAME>";
            String pwd = "<PASSWORD>";
            String authString = login + ":" + pwd;
            byte[] authEncBytes = Base64Codec.encode(authString.getBytes());
            String authStringEnc = new String(authEncBytes);
            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);

            // Send request
            urlConnection.getOutputStream().write(postData);

            // Check response status code and message
            String statusMessage = urlConnection.getResponseMessage();
            int responseCode = urlConnection.getResponseCode();
            switch (responseCode) {
                case 200:
                    // Read the encrypted response
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                    String response_enc = response.toString();
                    String responseString = AesCrypto.decrypt(response_enc);
                    FileLogger.logDebug("AccountFragment", "TEST_IS_GOLD Is Gold status = " + responseString);

                    // Parsing JSON Array response
                    JsonArray jsonArray = new JsonParser().parse(responseString).getAsJsonArray();
                    isGoldStatus = jsonArray.get(0).getAsJsonObject();
                    String licenze = isGoldStatus.get("vip_status").getAsString();
                    JsonObject storageItemJson = gson.fromJson(licenze, JsonObject.class);
                    JsonArray licenceList = storageItemJson.get("vip").getAsJsonArray();

                    // Stays false when no GOLD entry exists, which hides the badge below.
                    boolean isGoldActive = false;
                    for (int i = 0; i < licenceList.size(); i++) {
                        JsonObject item = licenceList.get(i).getAsJsonObject();

                        String kindStr = item.getAsJsonPrimitive("kind").getAsString();
                        String activeStr = item.getAsJsonPrimitive("active").getAsString();
                        long date = item.getAsJsonPrimitive("date").getAsLong();

                        FileLogger.logDebug("AccountFragment", "TEST_IS_GOLD kind = " + kindStr + " ; active = " + activeStr + " ; date = " + date);

                        // Only the first gold entry is taken into account
                        if(kindStr.equalsIgnoreCase("GOLD")) {
                            // Same parsing rule as the backup check: only "true" in any case
                            // counts as active.
                            isGoldActive = Boolean.parseBoolean(activeStr);

                            if(isGoldActive) {
                                if(isGoldActive) {
                                    long timeMillis = date;
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                                    String formattedGoldDate = simpleDateFormat.format(timeMillis);
                                    // Move the validity date to the current year
                                    Calendar calendar = Calendar.getInstance();
                                    Date now = new Date();
                                    calendar.setTime(now);
                                    int currentYear = calendar.get(Calendar.YEAR);
                                    calendar.setTime(simpleDateFormat.parse(formattedGoldDate));
                                    calendar.add(Calendar.YEAR, currentYear - calendar.get(Calendar.YEAR));
                                    // If the date is already past, the validity ends next year
                                    if (calendar.getTime().compareTo(now) < 0)
                                        calendar.add(Calendar.YEAR, 1);
                                    String formattedGoldEndDate = simpleDateFormat.format(calendar.getTime());
                                }
                            }

                            // The first GOLD entry ends the scan, active or not.
                            break; // Break anyway on the first match
                        }
                    }

                    FileLogger.logDebug("AccountFragment", "TEST_IS_GOLD Is Gold status: " + isGoldActive);

                    // Broadcast the gold status
                    Intent goldIntent = new Intent("IS_GOLD_IS_ACTIVE_STATUS");
                    // Listeners for IS_GOLD_IS_ACTIVE_STATUS get the boolean under the
                    // IS_GOLD_IS_ACTIVE extra.
                    goldIntent.putExtra("IS_GOLD_IS_ACTIVE", isGoldActive);
                    LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).sendBroadcast(goldIntent);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(getString(R.string.is_gold_enabled_shared_pref), isGoldActive);
                    editor.commit();


                    // setGoldStatusVisible posts to the main looper itself, so it can be called
                    // here on the worker thread.
                    if (isGoldActive) {
                        // Show the label in this case
                        setGoldStatusVisible(true);
                    } else {
                        setGoldStatusVisible(false);
                    }

                    break;
                default:
                    // A non-200 status reaches GoldStatusErrorRunnable with its code and message.
                    // Nothing is stored or broadcast in that case.
                    mainHandler.post(new GoldStatusErrorRunnable(this, responseCode, statusMessage));
                    break;
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            FileLogger.logError("AccountFragment", "TEST_IS_GOLD ERROR Socket timeout: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError("AccountFragment", "TEST_IS_GOLD ERROR retrieving the user is gold status: " + e.getMessage());
        }
    }

    // Retrieve the available and missing licenses of the user
    private void fetchLicenses() {
        // Worker-thread fetch of licenses. The body comes from AppConstants.buildLicensesRequest
        // and is sent encrypted as {"l":...}. The decrypted reply holds "availableLicenses" and
        // "missingLicenses" arrays of {license_id, license_name, license_kind}, and each is
        // filtered to kinds "all" or "wine". The filtered ids are stored as comma lists, the rows
        // are drawn through showLicenses, and only a 200 reply goes on to the gold check.
        HttpURLConnection urlConnection;

        String requestString = AppConstants.buildLicensesRequest(user.getmUsername());

        String plainText = requestString; // Convert request to String
        try {
            // Encrypt the request
            String cipherText = AesCrypto.encrypt(plainText);

            JsonObject userLicenses = new JsonObject();
            userLicenses.addProperty("l", cipherText);
            String oAuthToken = userLicenses.toString();

            byte[] postData = oAuthToken.getBytes(StandardCharsets.UTF_8);

            // Send request
            URL url = new URL("http://licenses.example:1343/lb");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(AesCrypto.connectTimeout);
            urlConnection.setReadTimeout(AesCrypto.readTimeout);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            String login = "<USERNAME>";
            String pwd = "<PASSWORD>";

            String authString = login + ":" + pwd;
            byte[] authEncBytes = Base64Codec.encode(authString.getBytes());
            String authStringEnc = new String(authEncBytes);
            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);

            // Send request
            urlConnection.getOutputStream().write(postData);

            // Check response status code and message
            String statusMessage = urlConnection.getResponseMessage();
            int responseCode = urlConnection.getResponseCode();
            switch (responseCode) {
                case 200:
                    // Posted before the body is read, so HideProgressRunnable runs even if parsing
                    // fails.
                    mainHandler.post(new HideProgressRunnable(this));

                    // Read the encrypted response
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                    String response_enc = response.toString();
                    String responseString = AesCrypto.decrypt(response_enc);
                    FileLogger.logDebug("AccountFragment", "TEST_LICENSES User licenses = " + responseString);

                    // Parsing JSON response
                    JsonObject licencesJsonObject = new JsonParser().parse(responseString).getAsJsonObject();
                    JsonArray licencesJsonArray = licencesJsonObject.get("availableLicenses").getAsJsonArray();
                    JsonArray missingLicencesJsonArray = licencesJsonObject.get("missingLicenses").getAsJsonArray();
                    // Despite their names, both maps are keyed by license id and hold the display
                    // name as value. A repeated id keeps the last name but appears twice in the
                    // comma list.
                    HashMap<String, String> nameToIdLicenses = new HashMap<>();
                    HashMap<String, String> nameToIdMissingLicenses = new HashMap<>();

                    String licenses = "";
                    for (int i = 0; i < licencesJsonArray.size(); i++) {
                        JsonObject licenceObj = licencesJsonArray.get(i).getAsJsonObject();
                        String licenseIdStr = licenceObj.getAsJsonPrimitive("license_id").getAsString();
                        String licenseNameStr = licenceObj.getAsJsonPrimitive("license_name").getAsString();
                        String licenseKindStr = licenceObj.getAsJsonPrimitive("license_kind").getAsString();

                        // Save in this container only the licenses related to the wine kit
                        // The option "all" fits this situation, too
                        if("all".equalsIgnoreCase(licenseKindStr) || "wine".equalsIgnoreCase(licenseKindStr)) {
                            licenses += licenseIdStr + ",";
                            nameToIdLicenses.put(licenseIdStr, licenseNameStr);
                        }
                    }

                    String missingLicenses = "";
                    for (int i = 0; i < missingLicencesJsonArray.size(); i++) {
                        JsonObject licenceObj = missingLicencesJsonArray.get(i).getAsJsonObject();
                        String licenseIdStr = licenceObj.getAsJsonPrimitive("license_id").getAsString();
                        String licenseNameStr = licenceObj.getAsJsonPrimitive("license_name").getAsString();
                        String licenseKindStr = licenceObj.getAsJsonPrimitive("license_kind").getAsString();

                        // Save in this container only the licenses related to the wine kit
                        // The option "all" fits this situation, too
                        if("all".equalsIgnoreCase(licenseKindStr) || "wine".equalsIgnoreCase(licenseKindStr)) {
                            missingLicenses += licenseIdStr + ",";
                            nameToIdMissingLicenses.put(licenseIdStr, licenseNameStr);
                        }
                    }

                    if(!"".equals(licenses)) {
                        // Removes the trailing comma the loop leaves behind. Example: ids A1 and
                        // B2 build "A1,B2," which becomes "A1,B2". An empty list stays "".
                        licenses = licenses.substring(0, licenses.length() - 1);
                    }

                    if(!"".equals(missingLicenses)) {
                        missingLicenses = missingLicenses.substring(0, missingLicenses.length() - 1);
                    }

                    FileLogger.logDebug("AccountFragment", "TEST_LICENSES User has licenses " + licenses);
                    FileLogger.logDebug("AccountFragment", "TEST_LICENSES User misses licenses " + missingLicenses);

                    // Update user licenses
                    SharedPreferences.Editor editor = prefs.edit();
                    // Stored as hand-built JSON text with the check time in milliseconds and the
                    // comma list. Each value calls currentTimeMillis separately, so the two
                    // timestamps may differ slightly.
                    editor.putString(getString(R.string.available_user_licenses_shared_pref), "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + licenses + "\"}");
                    editor.putString(getString(R.string.missing_user_licenses_shared_pref), "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + missingLicenses + "\"}");
                    editor.commit();

                    // Add licenses to the view
                    showLicenses(nameToIdLicenses, nameToIdMissingLicenses);

                    // Called from this worker thread, which is fine because it only starts another
                    // executor.
                    runGoldCheckAsync();
                    break;
                default:
                    mainHandler.post(new LicensesErrorRunnable(this, responseCode, statusMessage));

                    break;
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            FileLogger.logError("AccountFragment", "TEST_LICENSES ERROR Socket timeout: " + e.getMessage());
            // Timeouts post ConnectionTimeoutRunnable, and other failures post
            // DismissDialogRunnable. Neither path reaches the gold check.
            mainHandler.post(new ConnectionTimeoutRunnable(this));
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError("AccountFragment", "TEST_LICENSES ERROR retrieving the user licenses: " + e.getMessage());
            mainHandler.post(new DismissDialogRunnable(this));
        }
    }

    private void continueAfterSmartRing() {
        // Runs on the main thread, posted by fetchSmartRingStatus whether its request succeeded or
        // not.
        runLicensesCheckAsync();
    }

    // Retrieve the status of the smart ring service
    private void fetchSmartRingStatus() {
        // Worker-thread fetch of the smart ring service. It follows the backup check step for
        // step, reading "smart_ring_status" and its "smart_ring" list, with the first WINE entry
        // deciding and the date rolled forward the same way. The result is stored in
        // smartRingEnabled and smartRingValidity, broadcast, and persisted. Every outcome,
        // including failures, ends by posting continueAfterSmartRing, so the license fetch always
        // runs next.
        HttpURLConnection urlConnection;

        JsonObject smartringStatus = new JsonObject();
        smartringStatus.addProperty("username", user.getmUsername());
        String requestString = smartringStatus.toString();

        String plainText = requestString; // Convert request to String
        try {
            // Encrypt the request
            String cipherText = AesCrypto.encrypt(plainText);

            JsonObject smartringStatusEnc = new JsonObject();
            smartringStatusEnc.addProperty("u", cipherText);
            String oAuthToken = smartringStatusEnc.toString();

            byte[] postData = oAuthToken.getBytes(StandardCharsets.UTF_8);

            // Send request
            URL url = new URL("http://licenses.example:1343/gsr");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(AesCrypto.connectTimeout);
            urlConnection.setReadTimeout(AesCrypto.readTimeout);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            String login = "<USERNAME>";
            String pwd = "<PASSWORD>";
            String authString = login + ":" + pwd;
            byte[] authEncBytes = Base64Codec.encode(authString.getBytes());
            String authStringEnc = new String(authEncBytes);
            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);

            // Send request
            urlConnection.getOutputStream().write(postData);

            // Check response status code and message
            String statusMessage = urlConnection.getResponseMessage();
            int responseCode = urlConnection.getResponseCode();
            switch (responseCode) {
                case 200:
                    // Posted before reading the body, so HideLoadingOverlayRunnable runs even when
                    // parsing throws.
                    mainHandler.post(new HideLoadingOverlayRunnable(this));

                    // Read the encrypted response
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                    String response_enc = response.toString();
                    String responseString = AesCrypto.decrypt(response_enc);
                    FileLogger.logDebug("AccountFragment", "TEST_SMART_RING Smart ring service status = " + responseString);

                    // Parsing JSON Array response
                    JsonArray jsonArray = new JsonParser().parse(responseString).getAsJsonArray();
                    smartringStatus = jsonArray.get(0).getAsJsonObject();
                    String licenze = smartringStatus.get("smart_ring_status").getAsString();
                    JsonObject storageItemJson = gson.fromJson(licenze, JsonObject.class);
                    JsonArray licenceList = storageItemJson.get("smart_ring").getAsJsonArray();

                    boolean smartRingActive = false;
                    for (int i = 0; i < licenceList.size(); i++) {
                        JsonObject item = licenceList.get(i).getAsJsonObject();

                        String kindStr = item.getAsJsonPrimitive("kind").getAsString();
                        String activeStr = item.getAsJsonPrimitive("active").getAsString();
                        long date = item.getAsJsonPrimitive("date").getAsLong();

                        FileLogger.logDebug("AccountFragment", "TEST_SMART_RING kind = " + kindStr + " ; active = " + activeStr + " ; date = " + date);

                        // Only the first wine entry is taken into account
                        if(kindStr.equalsIgnoreCase("WINE")) {
                            smartRingActive = Boolean.parseBoolean(activeStr);

                            if(smartRingActive) {
                                // Date rollover example: an entry dated 01-12-2020, checked on
                                // 14-06-2024, becomes 01-12-2024, which is still ahead, so it is
                                // kept as the validity.
                                if(smartRingActive) {
                                    long timeMillis = date;
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                                    String formattedLicenseDate = simpleDateFormat.format(timeMillis);
                                    // Move the validity date to the current year
                                    Calendar calendar = Calendar.getInstance();
                                    Date now = new Date();
                                    calendar.setTime(now);
                                    int currentYear = calendar.get(Calendar.YEAR);
                                    calendar.setTime(simpleDateFormat.parse(formattedLicenseDate));
                                    calendar.add(Calendar.YEAR, currentYear - calendar.get(Calendar.YEAR));
                                    // If the date is already past, the validity ends next year
                                    if (calendar.getTime().compareTo(now) < 0)
                                        calendar.add(Calendar.YEAR, 1);
                                    smartRingValidity = simpleDateFormat.format(calendar.getTime());
                                } else { // We save it empty by default
                                    smartRingValidity = "";
                                }
                            }

                            // Only the first WINE entry counts. If it is inactive,
                            // smartRingValidity keeps its old value and the row hides the subtitle
                            // anyway.
                            break;
                        }
                    }
                    smartRingEnabled = smartRingActive;

                    FileLogger.logDebug("AccountFragment", "TEST_SMART_RING user smart ring test status. Smart ring service enabled (user bought the service): " + smartRingEnabled);
                    // Posted after both smart ring fields are set, so SmartRingLoadedRunnable sees
                    // the new values.
                    mainHandler.post(new SmartRingLoadedRunnable(this));

                    // Broadcast the smart ring status
                    Intent smartRingIntent = new Intent("SMART_RING_IS_ACTIVE_STATUS");
                    smartRingIntent.putExtra("SMART_RING_IS_ACTIVE", smartRingEnabled);
                    // Listeners receive SMART_RING_IS_ACTIVE_STATUS with the boolean under
                    // SMART_RING_IS_ACTIVE.
                    LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).sendBroadcast(smartRingIntent);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(getString(R.string.smart_ring_enabled_shared_pref), smartRingEnabled);
                    editor.commit();

                    break;
                default:
                    mainHandler.post(new SmartRingErrorRunnable(this, responseCode, statusMessage));
                    break;
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            FileLogger.logError("AccountFragment", "TEST_SMART_RING ERROR Socket timeout: " + e.getMessage());
            // Timeouts post SmartRingTimeoutRunnable, and other failures
            // DismissProgressRevealRunnable. Either way the smart ring fields stay as they were.
            mainHandler.post(new SmartRingTimeoutRunnable(this));
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError("AccountFragment", "TEST_SMART_RING ERROR retrieving the user smart ring service status: " + e.getMessage());
            mainHandler.post(new DismissProgressRevealRunnable(this));
        }

        // Continue on the main thread
        mainHandler.post(() -> continueAfterSmartRing());
    }

    private void monitorInternet() {
        // Runs on an executor thread and posts OnlineStatusRunnable to the main thread roughly
        // once a second until monitoringInternet turns false. It notices the flag only between
        // sleeps, so it stops within about one more cycle after onStop.
        while(monitoringInternet) {
            // Wait one second
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt is logged and the loop carries on, so only the flag can stop it.
                e.printStackTrace();
            }
            // Call code on the MAIN Thread
            mainHandler.post(new OnlineStatusRunnable(this));
        }
        FileLogger.logDebug("AccountFragment", "Internet monitoring ended");
    }

    // Show the non cancelable loading dialog if it is not shown yet
    private void showLoadingDialog() {
        // The isShowing check prevents a second show, and an exception from a window that is no
        // longer valid is swallowed.
        if (!loadingDialog.isShowing()) {
            try {
                loadingDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Run the offline mode check on the main thread
    private void postOfflineMode() {
        // Called on the executor started in onCreateView. It only queues OfflineModeTask on the
        // main thread, behind the loading dialog that was posted first.
        mainHandler.post(new OfflineModeTask(this));
    }

    // Send the user country to the server
    private void sendUserCountry(String countryCode) {
        // Worker-thread upload of the country. {"username","userCountry"} is encrypted and sent as
        // {"uc":...}. A 200 reply body is read as plain text and logged, and other codes are only
        // logged. Timeouts post TimeoutDialogRunnable and other failures DismissProgressRunnable.
        // Nothing here queues the country for a retry.
        HttpURLConnection urlConnection;

        JsonObject userObject = new JsonObject();
        userObject.addProperty("username", user.getmUsername());
        userObject.addProperty("userCountry", countryCode);
        String requestString = userObject.toString();

        String plainText = requestString; // Convert request to String
        try {
            // Encrypt the request
            String cipherText = AesCrypto.encrypt(plainText);

            JsonObject userLicenses = new JsonObject();
            userLicenses.addProperty("uc", cipherText);
            String oAuthToken = userLicenses.toString();

            byte[] postData = oAuthToken.getBytes(StandardCharsets.UTF_8);

            // Send request
            URL url = new URL("http://licenses.example:1343/uc");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(AesCrypto.connectTimeout);
            urlConnection.setReadTimeout(AesCrypto.readTimeout);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            String login = "<USERNAME>";
            String pwd = "<PASSWORD>";

            String authString = login + ":" + pwd;
            byte[] authEncBytes = Base64Codec.encode(authString.getBytes());
            String authStringEnc = new String(authEncBytes);
            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);

            // Send request
            urlConnection.getOutputStream().write(postData);

            // Check response status code and message
            String statusMessage = urlConnection.getResponseMessage();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));

                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                FileLogger.logDebug("AccountFragment", "TEST_LICENSES User country updated = " + response.toString());
            } else {
                FileLogger.logError("AccountFragment", "TEST_LICENSES ERROR updating user country = " + responseCode + " " + statusMessage);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            FileLogger.logError("AccountFragment", "TEST_LICENSES ERROR Socket timeout: " + e.getMessage());
            mainHandler.post(new TimeoutDialogRunnable(this));
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError("AccountFragment", "TEST_LICENSES ERROR retrieving the user licenses: " + e.getMessage());
            mainHandler.post(new DismissProgressRunnable(this));
        }
    }

    final void showLicenses(HashMap<String, String> nameToIdLicenses, HashMap<String, String> nameToIdMissingLicenses) {
        // Runs its work on the main thread, so fetchLicenses can call it from its worker. Missing
        // licenses are drawn before owned ones, and each gets its header once per refresh. The
        // tables are not cleared here, since refreshAccountState does that before the chain
        // starts.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Check what missing licenses are available to be acquired
                int missingSize = nameToIdMissingLicenses.size();
                int missingCounter = 0;
                if(missingSize > 0) {
                    noMissingLicenses = false;
                    // Add a header to the list of missing licenses
                    if(!missingHeaderAdded) {
                        addMissingLicensesHeader();
                        missingHeaderAdded = true;
                    }

                    // HashMap iteration order is unspecified, so rows may not follow the order of
                    // the server reply.
                    for (HashMap.Entry<String, String> entry : nameToIdMissingLicenses.entrySet()) {
                        String licenseName = "";
                        // Resolve the name to display for the license
                        licenseName = AppConstants.getLicenseDisplayName(requireActivity(), entry.getKey(), entry.getValue());

                        // Only the final entry gets the rounded background. Example: with 3
                        // entries, counters 0 and 1 pass false and counter 2 passes true.
                        if(missingCounter < (missingSize - 1)) {
                            addMissingLicenseRow(licenseName, false);
                        } else {
                            addMissingLicenseRow(licenseName, true); // Highlight last element in the list
                        }
                        missingCounter += 1;
                    }
                } else {
                    noMissingLicenses = true;
                }

                // Check available licenses to know if header should be added
                int size = nameToIdLicenses.size();
                int counter = 0;
                if(size > 0) {
                    // Add a header to the list of user licenses just whether he has at least 1 license
                    if(!licensesHeaderAdded) {
                        addAvailableLicensesHeader();
                        licensesHeaderAdded = true;
                    }

                    for (HashMap.Entry<String, String> entry : nameToIdLicenses.entrySet()) {
                        String licenseName = "";
                        // Resolve the name to display for the license
                        licenseName = AppConstants.getLicenseDisplayName(requireActivity(), entry.getKey(), entry.getValue());

                        if(counter < (size - 1)) {
                            addLicenseRow(licenseName, false);
                        } else {
                            addLicenseRow(licenseName, true); // Highlight last element in the list
                        }
                        counter += 1;
                    }
                }

                licensesLoaded = true;


                // licensesLoaded has just been set, so the section is rebuilt only if the other
                // two flags are already true.
                if(licensesLoaded && goldStatusLoaded && servicesLoaded) {
                    buildServicesSection();
                }

                // Once the license rows are drawn the first-load dialog is closed. The isShowing
                // check keeps this from failing when the dialog was never shown.
                if(loadingDialog.isShowing()) {
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The delete-all-data option appears only after a successful license load.
                deleteAllDataView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void runInternetMonitorAsync() {
        // The executor's single thread stays busy in the monitor loop until the flag drops.
        // shutdown doesn't interrupt it, it only stops new tasks.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> monitorInternet());
        executor.shutdown();
    }

    final void refreshAccountState() {
        // Must run on the main thread because it touches views. When AesCrypto.flagSet is true it
        // empties both license tables and their header flags, so the chain rebuilds them from
        // scratch, then starts with the backup check. Otherwise it hides every license, service
        // and delete view and shows the "licenses not retrieved" text.
        if(AesCrypto.flagSet) {
            licensesTable.removeAllViews();
            licensesHeaderAdded = false;
            missingLicensesTable.removeAllViews();
            missingHeaderAdded = false;
            runBackupCheckAsync();
        } else {
            deleteAllDataView.setVisibility(View.GONE);
            licensesTable.setVisibility(View.GONE);
            missingLicensesTable.setVisibility(View.GONE);
            cloudExpirationLayout.setVisibility(View.GONE);
            backupEnabledLayout.setVisibility(View.GONE);
            licensesNotRetrievedView.setVisibility(View.VISIBLE);
        }
    }

    // Test mode only: the statistics are fixed by OfflineModeTask, nothing else to prepare
    final void prepareTestData() {
    }

    /**
     * Builds two bulleted texts from the local database: sessions per kit and analysed samples per
     * kit. A kit is listed in both texts only when it has at least one session, and colour
     * analyses are added to each text on their own count. Texts are set through mainHandler, so
     * this can run off the main thread, and an empty text leaves its view unchanged. Example: kit
     * A with 3 sessions and 12 steps adds "A: 3" and "A: 12" via list_item.
     */
    final void updateSessionCounts() {
        String eachKitAvailableData = "";
        String eachKitMissingData = "";

        // Session counts
        try {
            if (experiments != null) {
                for (int i = 0; i < experiments.length(); i++) {
                    String methodId = experiments.getJSONObject(i).getString("id");
                    int successfulSessionsNumber = dbSource.countResultsByKitType(methodId);
                    int analyzedSamplesNumber = dbSource.countStepsByMethod(methodId);
                    if(successfulSessionsNumber > 0) {
                        String experimentName = getKitMethodName(methodId);

                        // A newline goes in only before the second and later items, so neither
                        // text starts or ends with a blank line.
                        if(!"".equals(eachKitAvailableData)) {
                            eachKitAvailableData += "\n";
                        }
                        eachKitAvailableData += getString(R.string.list_item, experimentName + ": " + successfulSessionsNumber);

                        if(!"".equals(eachKitMissingData)) {
                            eachKitMissingData += "\n";
                        }
                        eachKitMissingData += getString(R.string.list_item, experimentName + ": " + analyzedSamplesNumber);
                    }

                    // Logged for every predefined kit, including those with zero sessions that
                    // aren't listed.
                    FileLogger.logDebug("AccountFragment","Number of Sessions for kit " + methodId + " = " + successfulSessionsNumber);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Check colour analyses
        int colorSessionsNumber = dbSource.countColorResults();
        // Colour sessions and colour samples are checked separately, so one can be listed without
        // the other.
        if(colorSessionsNumber > 0) {
            if(!"".equals(eachKitAvailableData)) {
                eachKitAvailableData += "\n";
            }
            eachKitAvailableData += getString(R.string.list_item, getString(R.string.color_analysis_name) + ": " + colorSessionsNumber);
        }

        int colorSamples = dbSource.countColorSteps();
        if(colorSamples > 0) {
            if(!"".equals(eachKitMissingData)) {
                eachKitMissingData += "\n";
            }
            eachKitMissingData += getString(R.string.list_item, getString(R.string.color_analysis_name) + ": " + colorSamples);
        }

        // Add the list of kits along with their session numbers in a vertical list
        final String eachKitAvailableDataFinal = eachKitAvailableData;
        if(!"".equals(eachKitAvailableDataFinal)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    eachKitContainer.setText(eachKitAvailableDataFinal);
                }
            });
        }
        final String eachKitMissingDataFinal = eachKitMissingData;
        if(!"".equals(eachKitMissingDataFinal)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    eachSampleContainer.setText(eachKitMissingDataFinal);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_account, container, false);

        density = getResources().getDisplayMetrics().density; // Retrieve the window density for later use to fit UI elements to the screen dimensions

        // The preference file name comes from a string resource and is opened private to the app.
        prefs = requireActivity().getSharedPreferences(requireActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Init database instance
        dbSource = new MainDbDataSource(requireActivity().getApplicationContext());

        user = dbSource.getUser();

        // Any failure reading or parsing the asset is only logged and leaves experiments null,
        // which the statistic methods tolerate.
        String predefinedExperiments = AppConstants.readAssetFile(requireActivity(), "PredefinedExperiments.json");
        try {
            JSONObject predefinedExperimentsJSONObj = new JSONObject(predefinedExperiments);
            experiments = predefinedExperimentsJSONObj.getJSONArray("experiments");
        } catch (Exception e) {
            e.printStackTrace();
        }

        progressDialog = new ProgressDialog(requireActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        loadingDialog = new ProgressDialog(requireActivity(), R.style.Theme_CustomProgressDialog);
        loadingDialog.setMessage(getString(R.string.please_wait));
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(false);

        welcomeView = (TextView) v.findViewById(R.id.welcomeTextView);
        profilePicture = (RoundedImageView) v.findViewById(R.id.profilePicture);
        userSinceView = (TextView) v.findViewById(R.id.userSinceTextView);
        sessionsNumberView = (TextView) v.findViewById(R.id.sessionsNumberTextView);
        analyzedSamplesView = (TextView) v.findViewById(R.id.analyzedSamplesNumberTextView);
        uploadsNumberView = (TextView) v.findViewById(R.id.uploadsNumberTextView);
        eachKitContainer = (TextView) v.findViewById(R.id.eachKitSessionNumberContainer);
        eachSampleContainer = (TextView) v.findViewById(R.id.eachSampleSessionNumberContainer);
        licensesNotRetrievedView = (TextView) v.findViewById(R.id.licensesNotRetrieved);
        countryView = (TextView) v.findViewById(R.id.countryTV);
        termsAndConditionsView = (TextView) v.findViewById(R.id.termsAndConditionsTextView);
        deleteAllDataView = (TextView) v.findViewById(R.id.requestDeleteAllData);
        toggleDetailsView = (TextView) v.findViewById(R.id.toggleDetailsTextView);

        offlineContainer = (LinearLayout) v.findViewById(R.id.offlineTVContainer);
        userCountryImage = (ImageView) v.findViewById(R.id.userCountryImageView);
        setCountryButton = (ImageButton) v.findViewById(R.id.setCountryButton);
        downloadsSectionButton = v.findViewById(R.id.downloadsSectionButton);

        cloudExpirationLayout = (LinearLayout) v.findViewById(R.id.cloudExpirationLL);
        backupEnabledLayout = (LinearLayout) v.findViewById(R.id.backupEnabledLL);
        connectionErrorView = (TextView) v.findViewById(R.id.connectionToMicroserviceErrorTextView);
        goldStatusLabel = (TextView) v.findViewById(R.id.goldStatusLabel);

        // Demo mode always shows the gold badge, before any remote check.
        if(AppConstants.demoMode) {
            goldStatusLabel.setVisibility(View.VISIBLE);
        }

        termsAndConditionsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTermsDialog();
            }
        });

        // Delete handling lives in DeleteAllDataClickListener, which is given this fragment. The
        // view itself stays hidden until showLicenses reveals it.
        deleteAllDataView.setOnClickListener(new DeleteAllDataClickListener(this));

        if(AppConstants.demoMode) {
            profilePicture.setImageResource(R.drawable.logo_demo_mode);
            // Demo mode fills the name and logo here, and the non-demo block further down is
            // skipped.
            welcomeView.setText(dbSource.getUser().getmFirstName() + " " + dbSource.getUser().getmLastName());
        }

        // Each of the five statistic views is flipped on its own, so their visibilities stay in
        // step only if they started that way. The label text follows analyzedSamplesView alone.
        toggleDetailsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(analyzedSamplesView.getVisibility() == View.VISIBLE) {
                    toggleDetailsView.setText(R.string.show_details);
                    analyzedSamplesView.setVisibility(View.GONE);
                } else {
                    toggleDetailsView.setText(R.string.hide_details);
                    analyzedSamplesView.setVisibility(View.VISIBLE);
                }

                if(eachSampleContainer.getVisibility() == View.VISIBLE) {
                    eachSampleContainer.setVisibility(View.GONE);
                } else {
                    eachSampleContainer.setVisibility(View.VISIBLE);
                }

                if(sessionsNumberView.getVisibility() == View.VISIBLE) {
                    sessionsNumberView.setVisibility(View.GONE);
                } else {
                    sessionsNumberView.setVisibility(View.VISIBLE);
                }

                if(eachKitContainer.getVisibility() == View.VISIBLE) {
                    eachKitContainer.setVisibility(View.GONE);
                } else {
                    eachKitContainer.setVisibility(View.VISIBLE);
                }

                if(uploadsNumberView.getVisibility() == View.VISIBLE) {
                    uploadsNumberView.setVisibility(View.GONE);
                } else {
                    uploadsNumberView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Tints the button on finger-down and clears the tint on up or cancel. The downloads
        // screen opens only when the gesture detector reports a completed tap. Returning true
        // consumes every event, so the button's own click handling never runs.
        downloadsSectionButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Tint the button while pressed
                if (action == MotionEvent.ACTION_DOWN) {
                    FloatingActionButton button = (FloatingActionButton) v;
                    button.getBackground().setColorFilter(AppConstants.PRESSED_BUTTON_COLOR, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    FloatingActionButton button = (FloatingActionButton) v;
                    button.getBackground().clearColorFilter();
                    v.invalidate();
                }

                if(gestureDetector.onTouchEvent(event)) {
                    Intent intent = new Intent(requireActivity(), DocDownloadsActivity.class);
                    startActivity(intent);
                }
                return true;
            }
        });

        // The current session's user is read again on each tap, so the picker preselects the most
        // recently saved country.
        userCountryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pop dialog for country selection
                Session session = dbSource.getCurrentSession();
                User user = dbSource.getUserById(session.getmUserId());
                String userCountry = user.getCountry();

                showCountryPicker(userCountry);
            }
        });

        // Just in case the button is clicked directly (for users with unset country)
        setCountryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pop dialog for country selection
                Session session = dbSource.getCurrentSession();
                User user = dbSource.getUserById(session.getmUserId());
                String userCountry = user.getCountry();

                showCountryPicker(userCountry);
            }
        });

        // Check database to see if user country is set
        Session session = dbSource.getCurrentSession();
        // This local shadows the user field, and its country decides whether the flag or the
        // set-country button is shown.
        User user = dbSource.getUserById(session.getmUserId());
        String userCountry = user.getCountry();

        // A non-empty country shows its flag. If the flag lookup throws, the image view is still
        // shown with whatever image it already had.
        if(!"".equals(userCountry)) {
            setCountryButton.setVisibility(View.GONE);
            userCountryImage.setVisibility(View.VISIBLE);
            try {
                int countryCodeRId = AppConstants.getCountryFlagResId(userCountry);
                userCountryImage.setImageResource(countryCodeRId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            setCountryButton.setVisibility(View.VISIBLE);
            userCountryImage.setVisibility(View.GONE);
        }

        // The font is loaded before any row or header is built, since all of them take this
        // typeface.
        typeface = Typeface.createFromAsset(requireActivity().getAssets(), "fonts/Roboto-Light.ttf");

        if(!AppConstants.demoMode) {
            // With no logged-in session the default icon and a not-logged-in message are shown.
            // The click listener is removed, so the picture popup can't open.
            if (dbSource.isSessionEmpty()) {
                profilePicture.setImageResource(R.drawable.ic_account_circle);
                profilePicture.setOnClickListener(null);
                welcomeView.setText(getResources().getString(R.string.not_logged_in));
            } else {
                welcomeView.setText(dbSource.getUser().getmFirstName() + " " + dbSource.getUser().getmLastName());

                // Retrieve the saved image path and check if a picture exists
                String bitmapPath = dbSource.getProfileImagePath();
                // The stored path is a content URI string. The full bitmap is decoded, then
                // compressed to JPEG at quality 100 only to measure its size against
                // MAX_PROFILE_PICTURE_SIZE. A decoding error, such as a revoked URI grant, falls
                // back to the default icon.
                if (!"".equals(bitmapPath)) {
                    Uri uri = Uri.parse(bitmapPath);
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(requireActivity().getContentResolver(), uri);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        byte[] bArray = bos.toByteArray();
                        if (bArray.length < AppConstants.MAX_PROFILE_PICTURE_SIZE) {
                            profilePicture.setImageBitmap(bitmap);
                        } else {
                            profilePicture.setImageResource(R.drawable.ic_account_circle);
                            // The toast is posted, so it appears after onCreateView has finished.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(requireContext(), R.string.profile_picture_too_big, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Set a generic image, just to hide the empty placeholder
                        profilePicture.setImageResource(R.drawable.ic_account_circle);
                    }
                } else {
                    // Set a generic image, just to hide the empty placeholder
                    profilePicture.setImageResource(R.drawable.ic_account_circle);
                }

                // Enable popup menu once the profile picture has been set
                profilePicture.setOnClickListener(profilePictureMenuListener);
            }
        }

        // Detects the taps handled by the custom touch listeners
        gestureDetector = new GestureDetector(requireActivity(), new TapConsumingGestureListener());

        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Real screen metrics are read from the activity's window, and their width gives
        // columnWidth below.
        requireActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        columnWidth = (displaymetrics.widthPixels - 40) / columnSpan;
        licensesTable = (TableLayout) v.findViewById(R.id.licensesTL);
        missingLicensesTable = (TableLayout) v.findViewById(R.id.missingLicensesTL);

        // Show the loading dialog and run the offline mode check
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The dialog show is queued now on the main thread. The offline task is queued later from
        // the executor thread, so the dialog appears first.
        mainHandler.post(() -> showLoadingDialog());
        executor.execute(() -> postOfflineMode());
        executor.shutdown();

        // Start a monitoring service on internet conditions
        if(!AppConstants.demoMode) {
            // Demo mode never starts the monitor, which onStart also respects.
            monitoringInternet = true;
            runInternetMonitorAsync();
        }

        int orientation = getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            Display display = requireActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            contentWidth = width - 40;
            FileLogger.logDebug("AccountFragment", "screenWidth = " + width);

            // Narrow portrait screens under 380 dp get explicit widths for the container and both
            // tables. Example: at density 2 the threshold is 760 px, so a 720 px screen sets all
            // three to 680 px.
            if (width < 380 * density) {
                LinearLayout containerLL = (LinearLayout) v.findViewById(R.id.containerLL);
                ViewGroup.LayoutParams layoutParams = containerLL.getLayoutParams();
                layoutParams.width = contentWidth;
                containerLL.setLayoutParams(layoutParams);

                layoutParams = licensesTable.getLayoutParams();
                layoutParams.width = contentWidth;
                licensesTable.setLayoutParams(layoutParams);

                layoutParams = missingLicensesTable.getLayoutParams();
                layoutParams.width = contentWidth;
                missingLicensesTable.setLayoutParams(layoutParams);
            }
        } else {
            // Landscape uses a fixed 380 dp content width and keeps the layout's own widths.
            contentWidth = (int) (380 * density);
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restart the internet monitoring stopped in onStop
        if(!monitoringInternet && !AppConstants.demoMode) {
            monitoringInternet = true;
            runInternetMonitorAsync();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Lets the running monitor loop end after its current sleep.
        monitoringInternet = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode, resultCode, intentData);

        if (requestCode == pickImageRequestCode && resultCode == Activity.RESULT_OK && null != intentData && null != intentData.getData()) {
            // Uri of the picked image
            Uri uri = intentData.getData();

            try {
                // Take persistable Uri permissions
                // To resolve the error about permissions not set on the specific URI for the image
                int flag = (intentData.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
                requireActivity().getContentResolver().takePersistableUriPermission(uri, flag);

                // See the image
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(requireActivity().getContentResolver(), uri);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] bArray = bos.toByteArray();
                if (bArray.length < AppConstants.MAX_PROFILE_PICTURE_SIZE) {
                    profilePicture.setImageBitmap(bitmap);
                    String path = uri.toString();

                    // Save in db
                    dbSource.updateProfileImagePath(path);
                } else {
                    profilePicture.setImageResource(R.drawable.ic_account_circle);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(requireContext(), R.string.profile_picture_too_big, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing in demo mode. Otherwise it opens a non-cancelable picker, preselected with the
     * user's country when one is set. Cancel closes it after a recognised tap. OK opens a
     * confirmation whose Yes saves the country locally, syncs it only if saving succeeded, updates
     * the flag and closes the picker. No closes only the confirmation and leaves the picker open.
     */
    public void showCountryPicker(String userCountry) {
        if(!AppConstants.demoMode) {
            final Dialog dialog = new Dialog(requireActivity());
            dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            dialog.setContentView(R.layout.country_selector_dialog);
            dialog.setCancelable(false);
            final CountryCodePicker picker = (CountryCodePicker) dialog.findViewById(R.id.ccp);

            // Only if the user has a country set we display it
            if(!"".equals(userCountry)) {
                // Preselect the user's country
                picker.setDefaultCountryUsingNameCode(userCountry);
                // Setting the default country alone doesn't change the current selection, so the
                // reset makes the picker show it.
                picker.resetToDefaultCountry();
            }

            // The change listener only logs, and nothing is saved until OK is confirmed.
            picker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
                @Override
                public void onCountrySelected() {
                    FileLogger.logDebug("AccountFragment", "selectedCountryNameCode = " + picker.getSelectedCountryNameCode() + " ; selectedCountryName = " + picker.getSelectedCountryName() + " ; selectedCountryFlag = " + picker.getSelectedCountryFlagResourceId());
                }
            });

            Button lsb = (Button) dialog.findViewById(R.id.cancelButton);
            // Same tint-and-tap pattern as the downloads button. The picker closes only when the
            // gesture detector reports a tap, and failures from dismiss are logged.
            lsb.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Tint the button while pressed
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(AppConstants.PRESSED_BUTTON_COLOR, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        v.invalidate();
                    }

                    if(gestureDetector.onTouchEvent(event)) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.logError("AccountFragment", "Error dismissing Dialog");
                        }
                    }
                    return true;
                }
            });

            // Confirm country selection
            Button ok = (Button) dialog.findViewById(R.id.okButton);
            // A recognised tap opens a confirmation with the selected country name. The country is
            // taken from the picker again when Yes is pressed.
            ok.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Tint the button while pressed
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(AppConstants.PRESSED_BUTTON_COLOR, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        v.invalidate();
                    }

                    if(gestureDetector.onTouchEvent(event)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setTitle(requireActivity().getResources().getString(R.string.analysis_back_title))
                                .setMessage(getString(R.string.confirm_country, picker.getSelectedCountryName()))
                                .setPositiveButton(requireActivity().getResources().getString(R.string.dialog_yes),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                String countryCode = picker.getSelectedCountryNameCode();
                                                FileLogger.logDebug("AccountFragment", "selectedCountryNameCode = " + countryCode + " ; selectedCountryName = " + picker.getSelectedCountryName() + " ; selectedCountryFlag = " + picker.getSelectedCountryFlagResourceId());

                                                // Save country in database
                                                Session session = dbSource.getCurrentSession();
                                                User user = dbSource.getUserById(session.getmUserId());
                                                user.setCountry(countryCode);
                                                // A return of -1 from the update means the save
                                                // failed. The server sync is then skipped, but the
                                                // flag and the dialog still change below.
                                                long insertedRowIdD= dbSource.updateCountry(user, session.getmUserId());
                                                if(insertedRowIdD != -1) {
                                                    FileLogger.logDebug("AccountFragment", "User updated successfully.");

                                                    // Sync the new country with the server
                                                    updateUserCountry(countryCode);

                                                } else {
                                                    FileLogger.logError("AccountFragment", "An error occurred while updating user in db!");
                                                }

                                                try {
                                                    // The flag image changes even if the database update
                                                    // failed. A failed flag lookup is only logged.
                                                    userCountryImage.setImageResource(AppConstants.getCountryFlagResId(countryCode));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                try {
                                                    dialog.dismiss();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FileLogger.logError("AccountFragment", "Error dismissing Dialog");
                                                }
                                            }
                                        })
                                .setNegativeButton(requireActivity().getResources().getString(R.string.dialog_no),
                                        null).create().show();
                    }

                    return true;
                }
            });

            dialog.show();
        }
    }
}
