/*
 * Shows the current show's image in a single clickable ImageView and opens that show's link in
 * WebActivity on tap. A loader fetches the Schedule from the feed link in the arguments. After
 * each load and on every resume, update picks the current show and reposts itself to run just
 * after that show ends. onPause removes the pending run, so refreshes happen only while resumed.
 */
package com.talvetix.entercomtemplate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvetix.activity.WebActivity;
import com.talvetix.cache.ImageCacheManager;
import com.talvetix.core.IAppFeatureProvider;
import com.talvetix.datatype.Schedule;
import com.talvetix.datatype.Show;

public class ScheduleFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Schedule>
{
	private static final String ARG_SCHEDULE_FEED = "feed";

	/**
	 * Created with the fragment, so posted runs go to the looper of the thread that constructs it.
	 */
	private Handler _handler = new Handler();
	private Runnable _updater = new Runnable()
	{
		@Override
		public void run()
		{
			update();
		}
	};

	private IAppFeatureProvider _provider;
	private ImageCacheManager _imageCacheManager;

	private Schedule _schedule;
	private Show _currentShow;

	private ImageView _view;

	public static ScheduleFragment newInstance(String scheduleFeedLink)
	{
		ScheduleFragment fragment = new ScheduleFragment();
		Bundle args = new Bundle(1);
		args.putString(ARG_SCHEDULE_FEED, scheduleFeedLink);
		fragment.setArguments(args);
		return fragment;
	}

	public ScheduleFragment()
	{
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			_provider = (IAppFeatureProvider) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement IAppFeatureProvider.");
		}
		
		// Obtained at attach time, before onResume or onLoadFinished can call update, which uses
		// it.
		_imageCacheManager = _provider.getImageCacheManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_view = new ImageView(getActivity());
		_view.setOnClickListener(this);
		return _view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Loader id 0; onCreateLoader builds it from the feed argument and onLoadFinished receives
		// the Schedule.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		update();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		_handler.removeCallbacks(_updater);
	}

	@Override
	public void onClick(View view)
	{
		if (_currentShow != null)
		{
			final String link = _currentShow.getLink();
			if (link != null && link.length() > 0)
			{
				Intent intent = new Intent(getActivity(), WebActivity.class);
				intent.putExtra("link", link);
				startActivity(intent);
			}
		}
	}

	@Override
	public Loader<Schedule> onCreateLoader(int id, Bundle args)
	{
		return new Schedule.ScheduleLoader(getActivity(), getArguments().getString(ARG_SCHEDULE_FEED));
	}

	@Override
	public void onLoadFinished(Loader<Schedule> loader, Schedule result)
	{
		_schedule = result;
		update();
	}

	@Override
	public void onLoaderReset(Loader<Schedule> loader)
	{
		// nothing to do
	}

	private void update()
	{
		// Both onResume and onLoadFinished call this, so any pending run is cleared first to keep
		// at most one re-check queued.
		_handler.removeCallbacks(_updater);

		if (null != _schedule)
		{
			final Show show = _schedule.getCurrentShow();
			if (null != show)
			{
				// Shows are compared by reference, so the image reloads only when getCurrentShow
				// returns a different object; with no current show, nothing changes and nothing is
				// queued.
				if (show != _currentShow)
				{
					_currentShow = show;
					final String link = show.getImageLink();
					if (link != null && link.length() > 0)
					{
						_imageCacheManager.loadImage(link, _view);
					}
					else
					{
						_view.setImageDrawable(null);
					}
				}

				final long timeRemaining = show.getTimeRemaining();
				if (timeRemaining > 0)
				{
					// The extra millisecond makes the re-check land after the show ends: 60000 ms
					// remaining posts at 60001 ms. Zero or negative time queues nothing.
					_handler.postDelayed(_updater, timeRemaining + 1);
				}
			}
		}
	}
}
