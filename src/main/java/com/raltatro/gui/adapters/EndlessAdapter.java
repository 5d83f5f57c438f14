/*
 * The last position's getView starts loading, and isLoading prevents a second task while one is
 * running. A DataSetObserver forwards changes of the wrapped adapter, so appendCachedData can add
 * to it and this list redraws. keepOnAppending decides whether the pending row is counted at all.
 */
package com.raltatro.gui.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.raltatro.util.L;

/**
 * Wraps a list adapter and adds one pending row after its last row. When the pending row is shown,
 * cacheInBackground runs off the UI thread and appendCachedData then runs on it; the pending row
 * stays as long as cacheInBackground says there is more to load.
 */
public abstract class EndlessAdapter extends BaseAdapter {

    private final ListAdapter wrapped;
    private final LayoutInflater inflater;
    private final int pendingResource;
    /**
     * Starts true, so even an empty list shows one pending row and loads a first page.
     */
    private boolean keepOnAppending = true;
    /**
     * Read and written only on the UI thread, in getView and onPostExecute.
     */
    private boolean isLoading;

    public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
        this.wrapped = wrapped;
        this.pendingResource = pendingResource;
        inflater = LayoutInflater.from(context);
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /** Loads the next page; returns whether another page may follow. Runs off the UI thread. */
    protected abstract boolean cacheInBackground() throws Exception;

    /** Adds what cacheInBackground loaded. Runs on the UI thread. */
    protected abstract void appendCachedData();

    @Override
    public int getCount() {
        // Example: 20 wrapped rows with more to come gives 21; once cacheInBackground has returned
        // false it gives 20.
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < wrapped.getCount() ? wrapped.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position < wrapped.getCount() ? wrapped.getItemId(position) : -1;
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // IGNORE_ITEM_VIEW_TYPE keeps the list from recycling the pending row into a wrapped row.
        return position < wrapped.getCount() ? wrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < wrapped.getCount()) {
            return wrapped.getView(position, convertView, parent);
        }
        // If the pending row is bound again while a task is running, it is only inflated again.
        if (!isLoading) {
            isLoading = true;
            new AppendTask().execute();
        }
        // A new pending view is inflated on each call; convertView is never reused for it.
        return inflater.inflate(pendingResource, parent, false);
    }

    private class AppendTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return cacheInBackground();
            } catch (Exception e) {
                L.e(e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean more) {
            // Both flags are set before appendCachedData, so a redraw it triggers already sees the
            // final count and no running task.
            keepOnAppending = more;
            isLoading = false;
            appendCachedData();
            notifyDataSetChanged();
        }
    }
}
