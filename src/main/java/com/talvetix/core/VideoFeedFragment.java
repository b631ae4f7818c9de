/*
 * Lists a video feed and plays the tapped item's link in VideoPlayerActivity, pausing or stopping
 * MediaService playback. The fragment starts and binds the service in onStart and unbinds it in
 * onStop. _mediaService is non-null only between connection and disconnection. FeedFragment drives
 * loading and display through createLoader and createAdapter, and VideoFeedAdapter, which
 * YouTubeFeedFragment also uses, fills each row.
 */
package com.talvetix.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.cache.ImageCacheManager;
import com.talvetix.corelibrary.R;
import com.talvetix.datatype.NavigationItem;
import com.talvetix.datatype.VideoFeedItem;
import com.talvetix.media.MediaService;

import java.util.List;

public class VideoFeedFragment extends FeedFragment<VideoFeedItem> {
	/**
	 * Passes a whole navigation item under the key feedNavigationItem; the other factory passes
	 * the id, name and URL as separate arguments.
	 */
	public static VideoFeedFragment newInstance(NavigationItem videoFeedNavigationItem) {
		final VideoFeedFragment fragment = new VideoFeedFragment();
		final Bundle args = new Bundle(1);
		args.putParcelable("feedNavigationItem", videoFeedNavigationItem);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public static VideoFeedFragment newInstance(int feedId, String feedName, String feedUrl) {
		final VideoFeedFragment fragment = new VideoFeedFragment();
		final Bundle args = new Bundle(3);
		args.putInt("feedId", feedId);
		args.putString("feedName", feedName);
		args.putString("feedUrl", feedUrl);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	private MediaService _mediaService;
	/**
	 * These callbacks arrive asynchronously after bindService, so _mediaService can still be null
	 * early on, and each use checks it.
	 */
	private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			_mediaService = ((MediaService.LocalBinder)service).getService();
		}
		
		public void onServiceDisconnected(ComponentName className) {
			_mediaService = null;
		}
	};
	
	public VideoFeedFragment() {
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
		VideoFeedItem item = _adapter.getItem(position);
		String link = item.getLink();
		if(link != null && link.length() > 0) {
			// Uses an explicit component plus ACTION_VIEW, with the parsed link as data. Items
			// with an empty link do nothing when tapped.
			Intent videoIntent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse(link),
				this.getActivity(),
				VideoPlayerActivity.class
			);
			this.startActivity(videoIntent);
			
			// A live stream is stopped while any other stream is paused. Nothing happens if the
			// service is not connected or not playing.
			if(_mediaService != null && _mediaService.isPlaying()) {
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
			// The tag was set to the row's item in mapValuesToView.
			shareItem((VideoFeedItem)v.getTag());
		}
		else {
			super.onClick(v);
		}
	}
	
	@Override
	protected FeedAdapter<VideoFeedItem> createAdapter(Context context, View.OnClickListener shareClickListener) {
		return new VideoFeedAdapter<VideoFeedItem>(
			context,
			((IAppFeatureProvider)this.getActivity()).getImageCacheManager(),
			shareClickListener
		);
	}
		
	@Override
	protected Loader<List<VideoFeedItem>> createLoader(Context context, NavigationItem feedNavigationItem) {
		return new VideoFeedItem.VideoFeedItemLoader(context, feedNavigationItem);
	}
	
	private void bindToMediaService() {
		Context context = this.getActivity();
		Intent serviceIntent = new Intent(context, MediaService.class);
		// Starting the service as well as binding it keeps it running after onStop unbinds.
		context.startService(serviceIntent);
		context.bindService(serviceIntent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * The type parameter is bounded by VideoFeedItem so that YouTubeFeedFragment can reuse this
	 * adapter with YouTubeFeedItem.
	 */
	public static class VideoFeedAdapter<T extends VideoFeedItem> extends FeedAdapter<T> {
		private final ImageCacheManager _imageCacheManager;
		
		public VideoFeedAdapter(
			Context context,
			ImageCacheManager imageCacheManager,
			View.OnClickListener shareClickListener
		) {
			super(context, R.layout.video_list_item, shareClickListener);
			
			_imageCacheManager = imageCacheManager;
		}
		
		@Override
		protected void mapValuesToView(View view, T item, View.OnClickListener shareClickListener) {
			((TextView)view.findViewById(R.id.titleLabel)).setText(item.getTitle());
			((TextView)view.findViewById(R.id.descriptionLabel)).setText(item.getDescription());
			((TextView)view.findViewById(R.id.dateLabel)).setText(item.getDateString());
			
			String link = item.getLink();
			View shareButton = view.findViewById(R.id.shareButton);
			// The share button shows only when there is a listener and a non-empty link. Making
			// the button unfocusable keeps the row itself clickable in the ListView.
			if(shareClickListener != null && link != null && link.length() > 0) {
				shareButton.setVisibility(View.VISIBLE);
				shareButton.setTag(item);
				shareButton.setOnClickListener(shareClickListener);
				shareButton.setFocusable(false);
				shareButton.setFocusableInTouchMode(false);
			}
			else {
				shareButton.setVisibility(View.GONE);
			}
			
			link = item.getThumbnailLink();
			// No thumbnail request is made when the item has no thumbnail link.
			if(link != null && link.length() > 0) {
				_imageCacheManager.loadImage(
					link,
					(ImageView)view.findViewById(R.id.thumbnailImage)
				);
			}
		}
	}
}
