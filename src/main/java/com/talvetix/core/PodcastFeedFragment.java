/*
 * A podcast list screen built on FeedFragment that plays episodes through a bound MediaService and
 * mirrors its state in a status label, a seek bar, time counters and prev/play/next buttons.
 * _selectedItem is the adapter index every control acts on. List clicks, prev/next and feed loads
 * set it, then updateButtons and updateStatus refresh the controls before playSelectedItem asks
 * the service to stream that item. The binding is made in onStart and released in onStop; while
 * connected, the service's callbacks drive the UI, and _timeDisplayUpdater refreshes the position
 * once a second during playback. If the service is already on a podcast when it connects or when
 * the feed loads, matchPlayingPodcast selects the matching episode.
 */
package com.talvetix.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvetix.corelibrary.R;
import com.talvetix.datatype.NavigationItem;
import com.talvetix.datatype.PodcastFeedItem;
import com.talvetix.media.MediaService;
import com.talvetix.media.MediaServiceListener;
import com.talvetix.util.Formats;

import java.util.List;

public class PodcastFeedFragment extends FeedFragment<PodcastFeedItem> implements SeekBar.OnSeekBarChangeListener, MediaServiceListener {
    /**
     * -1 means nothing is selected; any other value is used as an index into _adapter.
     */
    private int _selectedItem = -1;
    private TextView _statusLabel, _playCounter, _remainingCounter;
    private ImageButton _playButton, _prevButton, _nextButton;
    private SeekBar _seekBar;
    /**
     * Runs _timeDisplayUpdater; every post is preceded by removeCallbacks, so at most one copy is
     * pending.
     */
    private Handler _handler = new Handler();
    private MediaService _mediaService;
    /**
     * Last duration written to the seek bar max; onPlaying compares against it so the max and the
     * counter change only when the duration does.
     */
    private int _duration = 0;
    private View _bufferingProgressContainer;
    /**
     * Set when a podcast is paused, and cleared when it resumes or a new item starts, so the play
     * button resumes instead of restarting the stream.
     */
    private boolean _isPaused = false;

    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast relies on the service returning its LocalBinder, as a service bound in the
            // same process does.
            _mediaService = ((MediaService.LocalBinder) service).getService();
            _mediaService.registerListener(PodcastFeedFragment.this);
            // The adapter may not exist yet if the connection arrives before the list is set up;
            // onLoadFinished repeats this match for the opposite order.
            if (null != _adapter && (_mediaService.isPlaying() || _mediaService.isPaused()) && _mediaService.getStreamType() == MediaService.StreamType.PODCAST) {
                matchPlayingPodcast();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _mediaService = null;
        }
    };

    private static class PodcastFeedAdapter extends FeedAdapter<PodcastFeedItem> {
        public PodcastFeedAdapter(Context context, View.OnClickListener shareClickListener) {
            super(context, R.layout.podcast_list_item, shareClickListener);
        }

        protected void mapValuesToView(View view, PodcastFeedItem item, View.OnClickListener shareClickListener) {
            ((TextView) view.findViewById(R.id.titleLabel)).setText(item.getTitle());
            ((TextView) view.findViewById(R.id.descriptionLabel)).setText(item.getDescription());
            ((TextView) view.findViewById(R.id.dateLabel)).setText(item.getDateString());
            View shareButton = view.findViewById(R.id.shareButton);
            if (null != shareClickListener) {
                shareButton.setTag(item);
                shareButton.setOnClickListener(shareClickListener);
                // A focusable child inside a list row would stop the row itself from receiving
                // clicks, so the button gives up focus.
                shareButton.setFocusable(false);
                shareButton.setFocusableInTouchMode(false);
            } else {
                // Without a share listener, the button is hidden rather than left inert.
                shareButton.setVisibility(View.GONE);
            }
        }
    }

    public static PodcastFeedFragment newInstance(NavigationItem feedNavigationItem) {
        PodcastFeedFragment fragment = new PodcastFeedFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("feedNavigationItem", feedNavigationItem);
        fragment.setArguments(args);
        return fragment;
    }

    public static PodcastFeedFragment newInstance(int feedId, String feedName, String feedUrl) {
        PodcastFeedFragment fragment = new PodcastFeedFragment();
        Bundle args = new Bundle(3);
        args.putInt("feedId", feedId);
        args.putString("feedName", feedName);
        args.putString("feedUrl", feedUrl);
        fragment.setArguments(args);
        return fragment;
    }

    public PodcastFeedFragment() {
        super(R.layout.podcast);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // While this screen is shown, the volume keys adjust the music stream that playback uses.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        _statusLabel = (TextView) view.findViewById(R.id.statusLabel);
        _statusLabel.setSelected(true); // Needed for marquee
        _playCounter = (TextView) view.findViewById(R.id.playCounter);
        _remainingCounter = (TextView) view.findViewById(R.id.remainingCounter);
        _seekBar = (SeekBar) view.findViewById(R.id.podcastSeekBar);
        _seekBar.setOnSeekBarChangeListener(this);
        _playButton = (ImageButton) view.findViewById(R.id.playButton);
        // All three buttons route to onClick below, which dispatches on the view id.
        _playButton.setOnClickListener(this);
        _prevButton = (ImageButton) view.findViewById(R.id.prevButton);
        _prevButton.setOnClickListener(this);
        _nextButton = (ImageButton) view.findViewById(R.id.nextButton);
        _nextButton.setOnClickListener(this);
        _bufferingProgressContainer = view.findViewById(R.id.bufferingProgressContainer);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinding on every start pairs with the unbind in onStop.
        bindToMediaService();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the once-a-second position updates while the screen is not visible.
        _handler.removeCallbacks(_timeDisplayUpdater);
        // onStart always binds, so the binding is released whether or not the connection has
        // arrived; only a connected service has this fragment as a listener.
        if (null != _mediaService) {
            _mediaService.unregisterListener(this);
        }
        getActivity().unbindService(_mediaServiceConnection);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A tap selects the row and starts playing it at once, instead of waiting for the play
        // button.
        _selectedItem = position;
        updateButtons();
        updateStatus();
        playSelectedItem();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.playButton) {
            doTogglePlay();
        } else if (id == R.id.prevButton) {
            doPrevious();
        } else if (id == R.id.nextButton) {
            doNext();
        } else if (id == R.id.shareButton) {
            shareItem((PodcastFeedItem) v.getTag());
        } else {
            super.onClick(v);
        }
    }

    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        // Only user drags seek; without a service the bar snaps back to 0. Reposting the updater
        // refreshes the counters immediately, and it reschedules itself only while a service is
        // present.
        if (fromUser) {
            if (null == _mediaService) {
                progress = 0;
            } else {
                _mediaService.seekTo(progress);
            }
            _seekBar.setProgress(progress);
            _handler.removeCallbacks(_timeDisplayUpdater);
            _handler.post(_timeDisplayUpdater);
        }
    }

    public void onStartTrackingTouch(SeekBar seekbar) {}

    public void onStopTrackingTouch(SeekBar seekbar) {}

    public void onLoadFinished(Loader<List<PodcastFeedItem>> loader, List<PodcastFeedItem> data) {
        super.onLoadFinished(loader, data);
        // While _isGettingPassword is set, the loaded list is treated as having no selection, just
        // as an empty or null result is.
        if (data == null || data.size() == 0 || _isGettingPassword) {
            _selectedItem = -1;
        } else {
            _selectedItem = 0;
        }
        updateButtons();
        updateStatus();
        // A match is tried only when items were loaded; it may move the selection from 0 to the
        // playing episode.
        if (_selectedItem == 0 && null != _mediaService && (_mediaService.isPlaying() || _mediaService.isPaused()) && _mediaService.getStreamType() == MediaService.StreamType.PODCAST) {
            matchPlayingPodcast();
        }
    }

    public void onLoaderReset(Loader<List<PodcastFeedItem>> loader) {
        super.onLoaderReset(loader);
        _selectedItem = -1;
        updateButtons();
        updateStatus();
    }

    @Override
    public void onBuffering() {
        // Buffering of a non-podcast stream shows this screen as stopped, so its controls never
        // claim that playback.
        if (_mediaService.getStreamType() == MediaService.StreamType.PODCAST) {
            showPlaying(true);
        } else {
            showStopped();
        }
    }

    @Override
    public void onBufferingUpdate(int percent) {
        if (_mediaService.getStreamType() == MediaService.StreamType.PODCAST) {
            int max = _seekBar.getMax();
            // The buffered fraction is scaled to the seek bar range with integer division, for
            // example max 200 and percent 50 give 100, and percent 33 gives 66.
            _seekBar.setSecondaryProgress((max * percent) / 100);
        }
    }

    @Override
    public void onPlaying(String metaData) {
        if (_mediaService.getStreamType() == MediaService.StreamType.PODCAST) {
            int duration = _mediaService.getDuration();
            if (duration != _duration) {
                _duration = duration;
                _seekBar.setMax(duration);
                // _remainingCounter is set to the total duration here and is not changed anywhere
                // else in this class.
                _remainingCounter.setText(Formats.formatTime(duration));
            }
            showPlaying(false);
        } else {
            showStopped();
        }
    }

    @Override
    public void onPaused() {
        if (_mediaService.getStreamType() == MediaService.StreamType.PODCAST) {
            // Only a podcast pause arms resume; the controls show stopped for any stream.
            _isPaused = true;
        }
        showStopped();
    }

    @Override
    public void onStopped() {
        showStopped();
    }

    @Override
    protected FeedAdapter<PodcastFeedItem> createAdapter(Context context, View.OnClickListener shareClickListener) {
        return new PodcastFeedAdapter(context, shareClickListener);
    }

    @Override
    protected Loader<List<PodcastFeedItem>> createLoader(Context context, NavigationItem feedNavigationItem) {
        return new PodcastFeedItem.PodcastFeedItemLoader(context, feedNavigationItem);
    }

    private void playSelectedItem() {
        // Do nothing without a service or a valid selection
        if(null != _mediaService && _selectedItem >= 0 && _selectedItem < _adapter.getCount()) {
            PodcastFeedItem item = _adapter.getItem(_selectedItem);
            // A new stream always starts from scratch, so the pause flag is cleared for the next
            // toggle.
            _mediaService.playStream(item.getMediaLink(), MediaService.StreamType.PODCAST, false);
            _isPaused = false;
        }
    }

    private void updateStatus() {
        // A selection of -1, or one past the end after the list shrinks, leaves the label empty.
        if (_selectedItem == -1 || _selectedItem >= _adapter.getCount()) {
            _statusLabel.setText("");
        } else {
            PodcastFeedItem item = _adapter.getItem(_selectedItem);
            _statusLabel.setText(item.getTitle());
            _statusLabel.setSelected(true); // Needed for marquee
        }
    }

    private void updateButtons() {
        int count = _adapter.getCount();
        // With 3 items: selection 0 disables prev and enables next, and selection 2 disables next.
        // Selection -1 still enables next, and doNext then moves to 0.
        _prevButton.setEnabled(count > 0 && _selectedItem > 0);
        _nextButton.setEnabled(count > 0 && _selectedItem < count - 1);
        _playButton.setEnabled(count > 0);
    }

    private void doPrevious() {
        // Clamped at 0, so from -1 the selection becomes 0 as well.
        _selectedItem--;
        if (_selectedItem < 0) {
            _selectedItem = 0;
        }
        updateButtons();
        updateStatus();
        playSelectedItem();
    }

    private void doNext() {
        _selectedItem++;
        // Clamped to the last index; with an empty adapter this sets -1, which playSelectedItem
        // and updateStatus treat as no selection.
        if (_selectedItem >= _adapter.getCount()) {
            _selectedItem = _adapter.getCount() - 1;
        }
        updateButtons();
        updateStatus();
        playSelectedItem();
    }

    private void doTogglePlay() {
        // A selected play button means playing or buffering, so it pauses; otherwise a paused
        // stream resumes, and failing both, the selected item starts.
        if (_playButton.isSelected()) {
            _mediaService.pause();
            _isPaused = true;
        } else if (_isPaused) {
            _mediaService.resume();
            _isPaused = false;
        } else {
            playSelectedItem();
        }
    }

    private void bindToMediaService() {
        Context context = getActivity();
        Intent serviceIntent = new Intent(context, MediaService.class);
        serviceIntent.putExtra("showNotification", true);
        // Starting the service as well as binding keeps it running after onStop unbinds, so
        // playback can outlast this screen.
        context.startService(serviceIntent);
        context.bindService(serviceIntent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
   }

    private void showPlaying(boolean buffering) {
        _playButton.setSelected(true);
        if (buffering) {
            _playCounter.setVisibility(View.INVISIBLE);
            _remainingCounter.setVisibility(View.INVISIBLE);
            _bufferingProgressContainer.setVisibility(View.VISIBLE);
            // The title is blanked while buffering and restored by updateStatus once playback
            // starts.
            _statusLabel.setText("");
            _handler.removeCallbacks(_timeDisplayUpdater);
        } else {
            _bufferingProgressContainer.setVisibility(View.GONE);
            _playCounter.setVisibility(View.VISIBLE);
            _remainingCounter.setVisibility(View.VISIBLE);
            updateStatus();
            // Cancel before posting, so repeated onPlaying calls never stack several updaters.
            _handler.removeCallbacks(_timeDisplayUpdater);
            _handler.post(_timeDisplayUpdater);
        }
    }

    private void showStopped() {
        _playButton.setSelected(false);
        _handler.removeCallbacks(_timeDisplayUpdater);
    }

    private void matchPlayingPodcast() {
        String playingStreamLink = _mediaService.getStreamUrl();
        // A null or empty stream URL leaves the selection unchanged. Otherwise the first item
        // whose media link equals the URL wins.
        if(null != playingStreamLink && playingStreamLink.length() != 0) {
            for(int itemIndex = 0; itemIndex < _adapter.getCount(); itemIndex++) {
                PodcastFeedItem item = _adapter.getItem(itemIndex);
                if (playingStreamLink.equals(item.getMediaLink())) {
                    _selectedItem = itemIndex;
                    updateButtons();
                    getListView().setSelection(itemIndex);
                    // Callers have already checked that the stream is a podcast, so this sets the
                    // duration and the playing look; a paused service then gets its current
                    // position and the stopped look.
                    onPlaying("");
                    if (_mediaService.isPaused()) {
                        updatePosition();
                        showStopped();
                        _isPaused = true;
                    }
                    break;
                }
            }
        }
    }

    private void updatePosition() {
        // The position is in the same units as getDuration, because the seek bar max is set from
        // that value.
        int position = _mediaService.getCurrentPosition();
        _seekBar.setProgress(position);
        _playCounter.setText(Formats.formatTime(position));
    }

    private Runnable _timeDisplayUpdater = new Runnable() {
        public void run() {
            // Cancelling any pending copy before reposting keeps a single one-second chain; the
            // chain ends once the service is gone.
            _handler.removeCallbacks(this);
            if (_mediaService != null) {
                updatePosition();
                _handler.postDelayed(this, 1000);
            }
        }
    };
}
