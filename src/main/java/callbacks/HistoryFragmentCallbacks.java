package callbacks;

import java.util.ArrayList;

import app.analysis.HistoryListAdapter;

/**
 * What the history screen's fragment offers to its adapters and host: the exported files the
 * user has selected, the broadcast receivers to drop when the host finishes, the backup sync
 * start and the list adapter.
 */
public interface HistoryFragmentCallbacks {

    ArrayList<String> getSelectedFiles();

    /**
     * HistoryActivity calls this from onDestroy, only while the fragment still has a view.
     */
    void unregisterReceivers();

    void startSyncService();

    HistoryListAdapter getAdapter();
}
