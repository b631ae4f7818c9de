/*
 * Specialises FeedFragment for blog entries by supplying the layout, an adapter that fills title,
 * author, date and share button, and a BlogFeedItem loader. Tapping a row with a link opens it in
 * WebActivity, titled with the feed's name. Share buttons send their row's item, stored in the
 * button tag, through onClick to shareItem.
 */
package com.talvetix.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetix.activity.WebActivity;
import com.talvetix.corelibrary.R;
import com.talvetix.datatype.BlogFeedItem;
import com.talvetix.datatype.NavigationItem;

import java.util.List;

/**
 * Fragment to handle displaying a blog feed as a list of items.
 *
 */
public class BlogFeedFragment extends FeedFragment<BlogFeedItem>
{
	/**
	 * Stores the whole navigation item as a parcelable under "feedNavigationItem".
	 */
	public static BlogFeedFragment newInstance(NavigationItem feedNavigationItem)
	{
		BlogFeedFragment fragment = new BlogFeedFragment();
		Bundle args = new Bundle(1);
		args.putParcelable("feedNavigationItem", feedNavigationItem);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Stores the feed's id, name and URL as separate values instead of a navigation item.
	 */
	public static BlogFeedFragment newInstance(int feedId, String feedName,
			String feedUrl)
	{
		BlogFeedFragment fragment = new BlogFeedFragment();
		Bundle args = new Bundle(3);
		args.putInt("feedId", feedId);
		args.putString("feedName", feedName);
		args.putString("feedUrl", feedUrl);
		fragment.setArguments(args);
		return fragment;
	}

	public BlogFeedFragment()
	{
		// Hands the feed layout to the base class.
		super(R.layout.feed);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Rows whose item has a null or empty link ignore the tap.
		BlogFeedItem item = _adapter.getItem(position);

		String link = item.getLink();
		if(link != null && link.length() > 0)
		{
			Intent browserIntent = new Intent(getActivity(),
					WebActivity.class);
			browserIntent.putExtra("link", item.getLink());
			// The title comes from _feedNavigationItem, so that field must be set by the time a
			// row is tapped.
			browserIntent.putExtra("title", _feedNavigationItem.getName());
			startActivity(browserIntent);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Only share buttons have their item in the tag, set in mapValuesToView. Any other view's
		// click goes to the base class.
		if(v.getId() == R.id.shareButton)
		{
			shareItem((BlogFeedItem) v.getTag());
		}
		else
		{
			super.onClick(v);
		}
	}

	@Override
	protected FeedAdapter<BlogFeedItem> createAdapter(Context context,
			View.OnClickListener shareClickListener)
	{
		return new BlogFeedAdapter(context, shareClickListener);
	}

	@Override
	protected Loader<List<BlogFeedItem>> createLoader(Context context,
			NavigationItem feedNavigationItem)
	{
		return new BlogFeedItem.BlogFeedItemLoader(context, feedNavigationItem);
	}

	private static class BlogFeedAdapter extends FeedAdapter<BlogFeedItem>
	{
		public BlogFeedAdapter(Context context,
				View.OnClickListener shareClickListener)
		{
			super(context, R.layout.blog_list_item, shareClickListener);
		}

		@Override
		protected void mapValuesToView(View view, BlogFeedItem item,
				View.OnClickListener shareClickListener)
		{
			((TextView)view.findViewById(R.id.titleLabel)).setText(item.getTitle());
			((TextView)view.findViewById(R.id.authorLabel)).setText(item.getAuthor());
			((TextView)view.findViewById(R.id.dateLabel)).setText(item.getDateString());
			String link = item.getLink();
			View shareButton = view.findViewById(R.id.shareButton);
			// The share button is hidden when there is no link or no listener, and shown again
			// when a recycled row gets an item with a link.
			if(shareClickListener != null && link != null && link.length() > 0)
			{
				shareButton.setVisibility(View.VISIBLE);
				shareButton.setTag(item);
				shareButton.setOnClickListener(shareClickListener);
				// A focusable child in a ListView row stops the row from receiving item clicks, so
				// the button is made unfocusable and both can be tapped.
				shareButton.setFocusable(false);
				shareButton.setFocusableInTouchMode(false);
			}
			else
			{
				shareButton.setVisibility(View.GONE);
			}
		}
	}
}
