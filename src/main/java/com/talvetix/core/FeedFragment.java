package com.talvetix.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvetix.corelibrary.R;
import com.talvetix.datatype.FeedItem;
import com.talvetix.datatype.NavigationItem;

import java.util.List;

/**
 * A feed shown as a list, loaded by the subclass's loader into the subclass's adapter. The layout
 * must include list_with_progress; the progress shows until the loader delivers. The feed comes
 * from the "feedNavigationItem" argument, or from "feedId", "feedName" and "feedUrl". Sharing is
 * done by the host activity, which must implement ShareListener.
 */
public abstract class FeedFragment<T extends FeedItem> extends ListFragment
        implements LoaderManager.LoaderCallbacks<List<T>>, View.OnClickListener {

    private final int _layoutResId;

    protected FeedAdapter<T> _adapter;
    protected NavigationItem _feedNavigationItem;
    protected boolean _isGettingPassword;

    private View _progressContainer;
    private View _listContainer;

    protected FeedFragment(int layoutResId) {
        _layoutResId = layoutResId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Arguments must be set; either of the two forms below is enough.
        _feedNavigationItem = (NavigationItem) args.getParcelable("feedNavigationItem");
        if (_feedNavigationItem == null) {
            // Built from the separate keys; missing keys give null strings and feed id 0.
            _feedNavigationItem = new NavigationItem(0, 0, args.getString("feedName"), "", null,
                    args.getString("feedUrl"), false, args.getInt("feedId"), 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(_layoutResId, container, false);
        // Both views come from list_with_progress, and setListShown needs them non-null.
        _progressContainer = view.findViewById(R.id.listProgressContainer);
        _listContainer = view.findViewById(R.id.listContainer);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter and the hidden list come before initLoader, which may deliver cached data at
        // once.
        _adapter = createAdapter(getActivity(), this);
        setListAdapter(_adapter);
        setListShown(false);

        // Loader id 0 belongs only to this fragment's LoaderManager.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * The layout is our own, so ListFragment's progress handling does not apply: the containers of
     * list_with_progress are swapped instead.
     */
    @Override
    public void setListShown(boolean shown) {
        _progressContainer.setVisibility(shown ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the list's space in the layout while loading.
        _listContainer.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        // No animation is used either way.
        setListShown(shown);
    }

    /**
     * Subclasses handle their own buttons and pass the rest here.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Hands the item's title and link to the host activity to share.
     */
    protected void shareItem(T item) {
        ((ShareListener) getActivity()).share(item.getTitle(), item.getLink());
    }

    @Override
    public Loader<List<T>> onCreateLoader(int id, Bundle args) {
        // Every load uses the feed fixed in onCreate.
        return createLoader(getActivity(), _feedNavigationItem);
    }

    @Override
    public void onLoadFinished(Loader<List<T>> loader, List<T> data) {
        // A feed that could not be loaded gives null: the list is then empty and shows its empty text.
        _adapter.setData(data);
        // Shown for null data too; otherwise the progress would stay up forever.
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<List<T>> loader) {
        // Let go of the loader's list before it is released.
        _adapter.setData(null);
    }

    protected abstract FeedAdapter<T> createAdapter(Context context, View.OnClickListener shareClickListener);

    protected abstract Loader<List<T>> createLoader(Context context, NavigationItem feedNavigationItem);

    public interface ShareListener {
        void share(String title, String link);
    }
}
