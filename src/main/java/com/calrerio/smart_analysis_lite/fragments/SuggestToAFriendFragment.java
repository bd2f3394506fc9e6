/*
 * Hosts the suggest-to-a-friend screen. onCreateView inflates the layout, wires the share button
 * to a ShareButtonTouchListener and picks the online or offline container from AesCrypto.flagSet.
 * Outside demo mode, it also starts a background loop that posts a ConnectivityRefreshRunnable to
 * the main handler about every second, until onDestroyView clears monitoringActive. The
 * package-private fields are shared state used by this package's touch listeners and runnables:
 * views, handler, gestureDetector, preferences, userProvider, progressDialog and connectionStatus.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.calrerio.smart_analysis_lite.R;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.TapConsumingGestureListener;
import app.database.MainDbDataSource;

/**
 * This class represents a fragment that enables user to suggest the platform to friends by sharing the SN of the product.
 */
public class SuggestToAFriendFragment extends Fragment {

    /**
     * Supplies the current user for the share request. It is created in onCreateView from the
     * application context.
     */
    MainDbDataSource userProvider;

    /**
     * Preferences file named by preference_file_key, read for the product serial when a share is
     * sent.
     */
    SharedPreferences preferences;

    TextView offlineWarningView;
    RelativeLayout communicationsContainer;
    LinearLayout offlineContainer;

    private LinearLayout userNotUsersContainer;
    private Button shareButton;
    private TextView userNotUsersTitle;
    private Typeface typeface;

    /**
     * Shared by the share and submit listeners. It is created in onCreateView, after the share
     * button's listener is set but before the view is returned.
     */
    GestureDetector gestureDetector;

    /**
     * Keeps the monitor loop running. onDestroyView sets it to false to end the loop.
     */
    private boolean monitoringActive = true;

    /**
     * Main-looper handler that this fragment and its helpers use to run UI work posted from
     * background threads.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Either "online" or "offline". It is set in onCreateView only outside demo mode, and
     * ConnectivityRefreshRunnable compares it to detect a change.
     */
    String connectionStatus;

    private int buttonWidth;

    /**
     * Assigned by ShareSubmitTouchListener.showProgressDialog, so it is null until the first
     * submit.
     */
    ProgressDialog progressDialog;

    /**
     * Invoked when the device switches back online.
     */
    final void syncOnlineState() {
        String sandboxType = AesCrypto.darkSandboxType;
    }

    /**
     * Runs on the executor thread. Each pass sleeps about one second and then posts a refresh, so
     * the layout follows AesCrypto.flagSet with up to about a second of delay. An interrupt only
     * cuts the current sleep short. Once the flag is cleared, the loop exits after its current
     * pass and posts one debug log line.
     */
    private void monitorConnection() {
        while(monitoringActive) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.post(new ConnectivityRefreshRunnable(this));
        }
        handler.post(
                new Runnable() {
                    public void run() {
                        logMonitoringEnded();
                    }
                }
        );
    }

    private static void logMonitoringEnded() {
        FileLogger.logDebug("SuggestToAFriendFragment","Internet monitoring ended");
    }

    /**
     * A single-thread executor runs the loop. shutdown accepts no new work but lets the loop keep
     * running until monitoringActive is false.
     */
    private void startMonitoring() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();

        executorService.execute(
                new Runnable() {
                    public void run() {
                        monitorConnection();
                    }
                }
        );

        executorService.shutdown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_suggest_to_a_friend, container, false);

        // Initialization.
        userProvider = new MainDbDataSource(getActivity().getApplicationContext());
        preferences = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        offlineWarningView = (TextView)v.findViewById(R.id.offlineWarningTV);
        communicationsContainer = (RelativeLayout)v.findViewById(R.id.communicationsContainerRL);
        offlineContainer = (LinearLayout)v.findViewById(R.id.offlineTVContainer);
        userNotUsersContainer = (LinearLayout)v.findViewById(R.id.userNotUsersContainer);
        shareButton = (Button)v.findViewById(R.id.suggestToAFriendButton);
        userNotUsersTitle = (TextView)v.findViewById(R.id.userNotUsersTitle);
        // Set fonts.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        userNotUsersTitle.setTypeface(typeface, Typeface.BOLD);

        shareButton.setOnTouchListener(new ShareButtonTouchListener(this));

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        buttonWidth = displayMetrics.widthPixels - 700;

        gestureDetector = new GestureDetector(getActivity(), new TapConsumingGestureListener());

        // Decide which layout to use according to the status of the connection.
        if(!AppConstants.demoMode) {
            // Outside demo mode, the first layout comes from AesCrypto.flagSet. connectionStatus
            // is set here before monitoring starts, because ConnectivityRefreshRunnable compares
            // against it.
            if(AesCrypto.flagSet) {
                FileLogger.logError("SuggestToAFriendFragment", "The device is connected to the internet");
                connectionStatus = "online";
                offlineContainer.setVisibility(View.GONE);
                offlineWarningView.setVisibility(View.GONE);
                communicationsContainer.setVisibility(View.VISIBLE);
            } else {
                FileLogger.logError("SuggestToAFriendFragment", "The device is not connected to the internet");
                connectionStatus = "offline";
                // In the offline case, the visibility changes and the toast are posted, so they
                // run on the main thread after onCreateView returns.
                handler.post(new Runnable() {
                    public void run() {
                        communicationsContainer.setVisibility(View.GONE);
                        offlineContainer.setVisibility(View.VISIBLE);
                        offlineWarningView.setVisibility(View.VISIBLE);
                        Toast.makeText(getActivity(), R.string.device_not_online, Toast.LENGTH_LONG).show();
                    }
                });
            }
            monitoringActive = true;
            startMonitoring();
        } else {
            // In demo mode, the online containers are shown, connectionStatus stays null and no
            // monitoring loop is started.
            offlineContainer.setVisibility(View.GONE);
            offlineWarningView.setVisibility(View.GONE);
            communicationsContainer.setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only sets the flag. The loop itself is started only from onCreateView.
        monitoringActive = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The monitor loop exits after its current pass, so one more refresh may still be posted
        // after this call.
        monitoringActive = false;
    }
}
