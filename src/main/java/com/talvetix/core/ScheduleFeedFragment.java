/*
 * Reuses the blog feed screen for a schedule feed. The factory methods put either a navigation
 * item or a feed id, name and URL into the arguments. createLoader supplies a loader that turns
 * schedule items into BlogFeedItem entries for the inherited list.
 */
package com.talvetix.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.talvetix.datatype.BlogFeedItem;
import com.talvetix.datatype.NavigationItem;
import com.talvetix.datatype.ScheduleFeedItem;

import java.util.List;

public class ScheduleFeedFragment extends BlogFeedFragment
{
	/**
	 * The newInstance variants keep the BlogFeedFragment return type but always build a
	 * ScheduleFeedFragment through the schedule factories.
	 */
	public static BlogFeedFragment newInstance(int feedId, String feedName, String feedUrl)
	{
		return newScheduleInstance(feedId, feedName, feedUrl);
	}

	public static BlogFeedFragment newInstance(NavigationItem feedNavigationItem)
	{
		return newScheduleInstance(feedNavigationItem);
	}

	public static ScheduleFeedFragment newScheduleInstance(NavigationItem feedNavigationItem)
	{
		ScheduleFeedFragment fragment = new ScheduleFeedFragment();

		Bundle args = new Bundle(1);
		args.putParcelable("feedNavigationItem", feedNavigationItem);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Alternate instantiation method, using existing parameters.
	 */
	public static ScheduleFeedFragment newScheduleInstance(int feedId, String feedName, String feedUrl)
	{
		ScheduleFeedFragment fragment = new ScheduleFeedFragment();

		Bundle args = new Bundle(3);
		args.putInt("feedId", feedId);
		args.putString("feedName", feedName);
		args.putString("feedUrl", feedUrl);
		fragment.setArguments(args);

		return fragment;
	}
	
	/**
	 * The one override in this class, swapping in the schedule loader for the given navigation
	 * item.
	 */
	@Override
	protected Loader<List<BlogFeedItem>> createLoader(Context context, NavigationItem feedNavigationItem)
	{
		return new ScheduleFeedItem.ScheduleAsBlogFeedItemLoader(context, feedNavigationItem);
	}
	
}
