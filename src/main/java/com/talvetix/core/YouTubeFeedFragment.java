/*
 * Lists a YouTube feed using VideoFeedAdapter rows and opens the tapped item's link in
 * WebActivity, titled with the feed's name, while pausing or stopping MediaService playback. As in
 * VideoFeedFragment, the service is started and bound in onStart and unbound in onStop.
 * _mediaService is usable only while the service is connected.
 */
package com.talvetix.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.talvetix.activity.WebActivity;
import com.talvetix.corelibrary.R;
import com.talvetix.datatype.NavigationItem;
import com.talvetix.datatype.YouTubeFeedItem;
import com.talvetix.media.MediaService;

import java.util.List;

public class YouTubeFeedFragment extends FeedFragment<YouTubeFeedItem> {
	public static YouTubeFeedFragment newInstance(NavigationItem youTubeFeedNavigationItem) {
		final YouTubeFeedFragment fragment = new YouTubeFeedFragment();
		final Bundle args = new Bundle(1);
		args.putParcelable("feedNavigationItem", youTubeFeedNavigationItem);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * The argument keys match those used by VideoFeedFragment's factories.
	 */
	public static YouTubeFeedFragment newInstance(int feedId, String feedName, String feedUrl) {
		final YouTubeFeedFragment fragment = new YouTubeFeedFragment();
		final Bundle args = new Bundle(3);
		args.putInt("feedId", feedId);
		args.putString("feedName", feedName);
		args.putString("feedUrl", feedUrl);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	private MediaService _mediaService;
	/**
	 * Set once bindService connects; clicks made before that leave playback untouched.
	 */
	private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			_mediaService = ((MediaService.LocalBinder)service).getService();
		}
		
		public void onServiceDisconnected(ComponentName className) {
			_mediaService = null;
		}
	};
	
	public YouTubeFeedFragment() {
		super(R.layout.feed);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		this.bindToMediaService();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// onStart always binds, so the binding is released whether or not the connection has
		// arrived.
		this.getActivity().unbindService(_mediaServiceConnection);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		YouTubeFeedItem item = _adapter.getItem(position);
		String link = item.getLink();
		if(link != null && link.length() > 0) {
			// WebActivity receives the link under the extra "link" and the navigation item's name
			// under "title".
			Intent browserIntent = new Intent(this.getActivity(), WebActivity.class);
			browserIntent.putExtra("link", item.getLink());
			browserIntent.putExtra("title", _feedNavigationItem.getName());
			this.startActivity(browserIntent);
			
			if(_mediaService != null && _mediaService.isPlaying()) {
				// After the web page is launched, a live stream is stopped and anything else is
				// paused.
				if(_mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM) {
					_mediaService.stop();
				}
				else {
					_mediaService.pause();
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.shareButton) {
			// The tag holds the row's item, set by VideoFeedAdapter.
			shareItem((YouTubeFeedItem)v.getTag());
		}
		else {
			super.onClick(v);
		}
	}
		
	@Override
	protected FeedAdapter<YouTubeFeedItem> createAdapter(Context context, View.OnClickListener shareClickListener) {
		// The image cache comes from the hosting activity, which must implement
		// IAppFeatureProvider or this cast fails.
		return new VideoFeedFragment.VideoFeedAdapter<YouTubeFeedItem>(
			context,
			((IAppFeatureProvider)this.getActivity()).getImageCacheManager(),
			shareClickListener
		);
	}
	
	@Override
	protected Loader<List<YouTubeFeedItem>> createLoader(Context context, NavigationItem feedNavigationItem) {
		return new YouTubeFeedItem.YouTubeFeedItemLoader(context, feedNavigationItem);
	}
	
	private void bindToMediaService() {
		Context context = this.getActivity();
		Intent serviceIntent = new Intent(context, MediaService.class);
		// The service is started as well as bound, so unbinding in onStop leaves it running.
		context.startService(serviceIntent);
		context.bindService(serviceIntent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
	}
}
