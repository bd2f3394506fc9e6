package com.calrerio.smart_analysis_lite.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.fragments.HistoryFilterFragment;

import callbacks.HistoryFragmentCallbacks;

// Hosts the history screen (started by HomeFragment's history tile), with the backup sync status above the list
public class HistoryActivity extends FragmentHostActivity {

    private TextView syncStatusView;

    @Override
    protected Fragment createFragment() {
        return new HistoryFilterFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView has to follow super.onCreate, which sets the shared host layout; done
        // before, it would be replaced.
        super.onCreate(savedInstanceState);
        // the fragment is added to fragment_container when the activity starts, so this layout receives it
        setContentView(R.layout.activity_history);
        // activity_history needs both this view and a fragment_container view.
        syncStatusView = findViewById(R.id.syncStatusTextView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the backup sync service answers with the last status it broadcast
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("GET_BACKUP_STATUS"));
    }

    @Override
    protected void onDestroy() {
        // Looked up before super.onDestroy, while the fragment manager still holds the fragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof HistoryFragmentCallbacks && fragment.getView() != null) {
            ((HistoryFragmentCallbacks) fragment).unregisterReceivers();
        }
        super.onDestroy();
    }

    // iconDrawable -1 shows the text without an icon
    public void setSyncStatus(String text, int backgroundDrawable, int textColor, int iconDrawable) {
        syncStatusView.setText(text);
        syncStatusView.setBackgroundResource(backgroundDrawable);
        syncStatusView.setTextColor(textColor);
        // 0 removes the left drawable.
        syncStatusView.setCompoundDrawablesWithIntrinsicBounds(iconDrawable != -1 ? iconDrawable : 0, 0, 0, 0);
        syncStatusView.setVisibility(View.VISIBLE);
    }
}
