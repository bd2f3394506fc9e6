/*
 * Shows a notification's title and content taken from the fragment arguments, and records that
 * notification as opened in the database. onCreateView inflates the layout, looks up its widgets
 * once, and then reads the argument Bundle. Title and content fill the two text views, with
 * content falling back to a second key. When an id key is present, its value is parsed and passed
 * to MainDbDataSource. The close button tints itself while pressed and forwards each touch to a
 * GestureDetector; when the detector reports the gesture as handled, the host activity is
 * finished.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.R;

import java.util.Set;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.TapConsumingGestureListener;
import app.database.MainDbDataSource;

public class NotificationManagerFragment extends Fragment {

    private final String logTag = "NotificationManagerFragment";

    private LinearLayout containerLayout;

    private TextView titleView;

    private TextView contentView;

    private ImageButton closeButton;

    private MainDbDataSource notificationHelper;

    /**
     * Android recreates fragments through a public no-argument constructor, so this one has to
     * stay. Data arrives through getArguments rather than through constructor parameters.
     */
    public NotificationManagerFragment(){ }

    private GestureDetector gestureDetector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notification_manager, container, false);

        // Built before the touch listener is attached, because every touch on the close button is
        // fed to this detector.
        gestureDetector = new GestureDetector(getActivity(), new TapConsumingGestureListener());

        notificationHelper = new MainDbDataSource(getActivity());

        containerLayout = (LinearLayout) rootView.findViewById(R.id.containerLL);

        titleView = (TextView) rootView.findViewById(R.id.titleTV);

        contentView = (TextView) rootView.findViewById(R.id.contentTV);

        closeButton = (ImageButton) rootView.findViewById(R.id.closeButton);
        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        ((ImageButton) v).getBackground().setColorFilter(AppConstants.pressedButtonColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((ImageButton) v).getBackground().clearColorFilter();
                        ((ImageButton) v).invalidate();
                        break;
                }
                // This runs after the tint switch for every action, so the detector sees the whole
                // event stream. Only a gesture the detector reports as handled closes the host
                // activity.
                if (gestureDetector.onTouchEvent(event)) {
                    FileLogger.logDebug(logTag, "****************** INSIDE ******************");
                    getActivity().finish();
                }
                // Returning true for every event keeps later MOVE and UP events coming to this
                // listener and stops the button's own click handling.
                return true;
            }
        });


        Bundle extras = getArguments();
        if(extras != null) {
            Set<String> keys = extras.keySet();
            FileLogger.logDebug(logTag, "************** Logging extras...");
            for (String key : keys) {
                FileLogger.logDebug(logTag, "***********************  key : " + key + " , value = " +  extras.get(key));
            }
            FileLogger.logDebug(logTag, "************** End of extras logging");
            if(keys.contains(AppConstants.notificationTitleKey)) {
                // The stored value may be of any type; its toString form is what gets shown.
                String nTitle = extras.get(AppConstants.notificationTitleKey).toString();
                titleView.setText(extras.get(AppConstants.notificationTitleKey).toString());
                FileLogger.logDebug(logTag, "************** Notification title: " + nTitle);
            }
            else{
                FileLogger.logError(logTag, "************** Notification title not available in extras");
            }
            if(keys.contains(AppConstants.notificationContentKey)) {
                String nCont = extras.get(AppConstants.notificationContentKey).toString();
                contentView.setText(extras.get(AppConstants.notificationContentKey).toString());
                FileLogger.logDebug(logTag, "************** Notification content: " + nCont);
            }
            else if( keys.contains(AppConstants.extrasContentKey)){
                String nCont = extras.get(AppConstants.extrasContentKey).toString();
                contentView.setText(extras.get(AppConstants.extrasContentKey).toString());
                FileLogger.logDebug(logTag, "************** Extras content: " + nCont);
            }
            else{
                FileLogger.logError(logTag, "************** Notification content not available in extras");
            }

            if(keys.contains(AppConstants.notificationIdKey)) {
                // The id is read through its string form, so a Long 42 and a String "42" both give
                // 42. A non-numeric value makes Long.parseLong throw NumberFormatException out of
                // onCreateView.
                long nId = Long.parseLong( extras.get(AppConstants.notificationIdKey).toString() );
                // notificationHelper was created near the top of this method, so it is ready
                // before this update marks the row as opened.
                notificationHelper.updateNotificationOpened(nId, true);
            }

        }
        else{
            FileLogger.logDebug(logTag, "************** Extras is null");
        }

        return rootView;
    }

}
