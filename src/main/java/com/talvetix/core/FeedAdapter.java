package com.talvetix.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.talvetix.datatype.FeedItem;

import java.util.List;

/**
 * List adapter for feed items: inflates one row layout per item and lets the subclass fill it in.
 * The share click listener is handed to every row.
 */
public abstract class FeedAdapter<T extends FeedItem> extends ArrayAdapter<T> {
    private final LayoutInflater _inflater;
    private final int _itemLayoutId;
    private final View.OnClickListener _shareClickListener;

    public FeedAdapter(Context context, int itemLayoutId, View.OnClickListener shareClickListener) {
        // The layout id given to super is not used for rows, because getView is overridden.
        super(context, itemLayoutId);
        _inflater = LayoutInflater.from(context);
        _itemLayoutId = itemLayoutId;
        _shareClickListener = shareClickListener;
    }

    /**
     * Replaces the items with the loaded list; null leaves the adapter empty.
     */
    public void setData(List<T> data) {
        // With notifyOnChange on (the default), clear and each add notify the list.
        clear();
        if (data != null) {
            for (T item : data) {
                add(item);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows come back as they are, so mapValuesToView must set every field it touches.
        View view = (convertView != null) ? convertView : _inflater.inflate(_itemLayoutId, parent, false);
        mapValuesToView(view, getItem(position), _shareClickListener);
        return view;
    }

    protected abstract void mapValuesToView(View view, T item, View.OnClickListener shareClickListener);
}
