package com.zalvevik.gba.list;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import gba.emulator.R;

/**
 * Base list activity
 */
public abstract class BaseListActivity extends FragmentActivity {
    private Handler handler = new Handler();
    private boolean listShown = false;
    protected ListAdapter adapter;
    protected ListView list;

    /**
     * Runnable to focus the list.
     */
    private Runnable focusListRunnable = new Runnable() {
        @Override
        public void run() {
            list.focusableViewAvailable(list);
        }
    };

    /**
     * Click listener that delegate the call to handleItemClick
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            handleItemClick((ListView) parent, view, position, id);
        }
    };

    @Override protected void onDestroy() {
        // Drop the pending focus post so it cannot run against the list after the activity is
        // destroyed.
        handler.removeCallbacks(focusListRunnable);
        super.onDestroy();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        View emptyView = findViewById(android.R.id.empty);
        // This runs after every setContentView, so each layout used here must contain a ListView
        // with id android.R.id.list; otherwise the listener call below fails on null.
        list = (ListView) findViewById(android.R.id.list);
        if (emptyView != null) {
            list.setEmptyView(emptyView);
        }
        list.setOnItemClickListener(itemClickListener);
        // Re-attach the adapter after the content view has been replaced.
        if (listShown) {
            // The list is already assigned above, so applyAdapter does not inflate the default
            // layout again and cannot recurse back here.
            applyAdapter(adapter);
        }

        // Focus is posted rather than done inline so it runs after the current content change has
        // finished.
        handler.post(focusListRunnable);
        listShown = true;
    }

    /**
     * Sets the adapter of the list, inflating the default list layout if needed.
     */
    public void applyAdapter(ListAdapter adapter) {
        synchronized (this) {
            ensureListInflated();
            this.adapter = adapter;
            list.setAdapter(adapter);
        }
    }

    /**
     * Gets the list view owned by this activity.
     */
    public ListView getList() {
        // May replace the content view with the default layout if none has been set yet.
        ensureListInflated();
        return list;
    }

    // ------------------------------------------------------------------------
    // Private methods

    /**
     * Ensures the default list view is ready to display
     */
    private void ensureListInflated() {
        if (list == null) {
            // setContentView triggers onContentChanged, which assigns list before this returns.
            setContentView(R.layout.list_content_simple);
        }
    }

    // ------------------------------------------------------------------------
    // Protected extension points

    /**
     * Callback called when an item is clicked in the list.
     * Classes inheriting from BaseListActivity class can override this callback.
     */
    protected void handleItemClick(ListView listView, View view, int position, long id) {
    }
}
