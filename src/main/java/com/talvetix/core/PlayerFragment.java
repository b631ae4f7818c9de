package com.talvetix.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.corelibrary.R;
import com.talvetix.datatype.Live365MetaData;
import com.talvetix.datatype.StreamInfo;
import com.talvetix.media.MediaService;
import com.talvetix.media.MediaServiceListener;

import java.util.List;
import java.util.Locale;

/**
* Main player fragment.
*
* Shows a play button, a spinner for stream selection, a volume slider, and a status/track
* info display field. If a non-zero color is passed to newInstance, it is used as the
* background color of the player.
*
* Playback is handled by the bound MediaService, which also provides metadata.
*/
public class PlayerFragment extends Fragment
		implements View.OnClickListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener,
			LoaderManager.LoaderCallbacks<List<StreamInfo>>, MediaServiceListener,
			PreRollManager.PreRollListener, SimplePreRollManager.SimplePreRollListener,
			PlayerAdFragment.PlayerAdFragmentListener {

    // Template and Medialibrary version metadata keys for Long Click Easter Egg
    public static final String TEMPLATE_VERSION = "com.quavaren.v3template.version";
    public static final String MEDIA_LIBRARY_VERSION = "com.quavaren.medialibrary.version";

    /**
     * Implemented by activity to receive important player events
     */
	public interface PlayerListener {
        /**
         * Show Now Playing display
         * @param metaData track info to display
         * @param streamIndex current stream index
         */
		public void onShowNowPlaying(String metaData, int streamIndex);

        /**
         * Show Now Playing Custom display
         * @param title custom title to display
         * @param artist custom artist to display
         * @param coverUrl custom image to display
         * @param streamIndex current stream index
         */
		public void onShowNowPlaying(String title, String artist, String coverUrl, int streamIndex);

        /**
         * Hide Now Playing display
         */
		public void onHideNowPlaying();

        /**
         * Notifies activity that the streams have been loaded from the server
         * Use to enable/disable controls based on whether streams are available
         * @param isSuccess true if at least one stream was loaded
         */
		public void onPlayerStreamsLoaded(boolean isSuccess);

        /**
         * Indicates that a stream has been selected
         * @param streamInfo the selected stream
         */
		public void onStreamSelected(StreamInfo streamInfo);

        /**
         * Used to forward Localytics tags
         * @param resId the resource id of the label for the tag
         */
        public void tagEvent(int resId);
	}

    /**
     * Extended interface for use with the LDR Player.
     */
    public interface LdrPlayerListener extends PlayerListener {

        /**
         * Indicates that the user pressed pause during hosted audio playback.
         */
        public void onHostedAudioUserPause();

        /**
         * Indicates that the user chose to resume hosted audio playback.
         */
        public void onHostedAudioUserResume();

        /**
         * Indicates that a hosted audio file has completed playing.
         */
        public void onHostedAudioComplete();
    }

	private PlayerListener _listener;
    private ImageButton _playButton;
    private ImageButton _chooseStreamButton;
    private TextView _statusText;
    private SeekBar _volumeSlider;
    private Spinner _streamSpinner;
    private AudioManager _audioManager;
    private ConnectivityManager _connectivityManager;
    private MediaService _mediaService;
    private List<StreamInfo> _streams;
    private boolean _shouldAutoStart = false;
    private boolean _firstLoad = true;
    private boolean _isInPreRoll = false;
    private PreRollManager _preRollManager;
    private SimplePreRollManager _simplePreRollManager;
    private String _confirmationLink;
    private PlayerAdFragment _adFragment;
    private boolean _temporaryWasPlaying;		// for LDR temporary stream playback
    private boolean _isLdrPlayer = false;		// LDR flag
	
	// args for newInstance
	private static final String ARG_APP_ID = "appId";
	private static final String ARG_AUTO_START = "autoStart";
    private static final String ARG_COLOR = "color";
    private static final String ARG_PREROLL_ID = "preRollId";
    private static final String ARG_PREROLL_SETTING = "preRollSetting";
    private static final String ARG_BOLD_SONG_NAME = "boldSongName";

    // custom meta data feed for live365 stations
    private String _customMetaFeedLink;

    // handler for UI updates and custom meta data polling
    private Handler _handler = new Handler();
	
	// user-set info from newInstance
    private int _appId;
    private int _color = 0;
    private boolean _boldSongName = false;

    // last meta data displayed. Used to ignore duplicate notifications
    // in the meta data monitor.
    private String _lastMetaData;

    // Index of the selected stream
    private int _currentStreamIndex = 0;

    // temporary stream name and url. If set, indicates that playback is of a
    // stream not in the stream list
    private String _temporaryStreamName;
    private String _temporaryStreamUrl;
    private boolean _temporaryStreamIsFile;

	// Main Activity must implement the PlayerListener interface
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			_listener = (PlayerListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					activity.toString() + " must implemenet PlayerFragment.PlayerListener.");
		}
		
		// get required system services
		_audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		_connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// get args
		Bundle args = getArguments();
		_appId = args.getInt(ARG_APP_ID);
        _color = args.getInt(ARG_COLOR);
        _boldSongName = args.getBoolean(ARG_BOLD_SONG_NAME);
		_shouldAutoStart = args.getBoolean(ARG_AUTO_START);

        // set up preroll
		String preRollId = args.getString(ARG_PREROLL_ID);
		if (!TextUtils.isEmpty(preRollId)) {
            // An id made only of digits selects the non-programmed pre-roll mode; any other
            // non-empty id counts as programmed.
            boolean isProgrammed = !TextUtils.isDigitsOnly(preRollId);
            _preRollManager = new PreRollManager(isProgrammed, preRollId, args.getInt(ARG_PREROLL_SETTING), this);
		}

        // LDR Support
        _isLdrPlayer = _listener instanceof LdrPlayerListener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_player, container, false);

        // Play button
        _playButton = (ImageButton) view.findViewById(R.id.playerPlayButton);
        _playButton.setOnClickListener(this);

        // Choose stream button
        _chooseStreamButton = (ImageButton) view.findViewById(R.id.playerChooseStreamButton);
        _chooseStreamButton.setOnClickListener(this);
        _chooseStreamButton.setVisibility(View.GONE);

        // Status text
        _statusText = (TextView) view.findViewById(R.id.playerStatus);
        _statusText.setSelected(true);

        // Stream select spinner
        _streamSpinner = (Spinner) view.findViewById(R.id.playerStreamSpinner);
        _streamSpinner.setOnItemSelectedListener(this);

        // Volume slider
        _volumeSlider = (SeekBar) view.findViewById(R.id.playerVolumeBar);
        // The slider range matches the device's music stream volume steps, so its progress maps
        // directly to setStreamVolume.
        _volumeSlider.setMax(_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        _volumeSlider.setOnSeekBarChangeListener(this);

        if (_color != 0) {
            // Show background color
            view.setBackgroundColor(_color);
        }
        // For Easter Egg version info
        int logoId = getResources().getIdentifier("playerLogo", "id", getActivity().getPackageName());
        // The logo view is optional. The id is looked up by name so layouts without "playerLogo"
        // still work.
        if (logoId != 0) {
            View logoView = view.findViewById(logoId);
            if (logoView != null) {
                logoView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
                            Bundle b = pInfo.applicationInfo.metaData;
                            int templateVersion = b.getInt(TEMPLATE_VERSION);
                            int mediaLibraryVersion = b.getInt(MEDIA_LIBRARY_VERSION);
                            // For example, version "2.1", code 40, template 3 and library 7 give
                            // "Version 2.1 (40/T03_M07)". A missing meta-data key reads as 0.
                            String message = String.format(Locale.US, "Version %s (%d/T%02d_M%02d)",
                                    pInfo.versionName, pInfo.versionCode,
                                    templateVersion, mediaLibraryVersion);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            return true;
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                        return false;
                    }
                });
            }
        }
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Context context = getActivity();
		Intent serviceIntent = new Intent(context, MediaService.class);
        // Starting and binding both keeps the service alive after unbinding in onStop, so playback
        // continues off-screen.
        serviceIntent.putExtra("showNotification", true);		// enable notification
		context.startService(serviceIntent);
		context.bindService(serviceIntent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);

        updateVolumeDisplay();

        if (_customMetaFeedLink != null) {
            // Restart handler
            _handler.removeCallbacks(_customMetaHandler);
            _handler.post(_customMetaHandler);
        }
	}
	
	@Override
	public void onStop() {
		super.onStop();
        // The custom feed link is cleared here, so the restart in onStart never fires after a
        // stop. Polling resumes only through checkMedia once the service reconnects.
        _customMetaFeedLink = null;
        _handler.removeCallbacks(_customMetaHandler);
		if (_mediaService != null) {
			_mediaService.unregisterListener(this);
            _mediaService = null;
            _playButton.setSelected(false);
		}
		// The binding from onStart is released even when its connection has not arrived yet. The
		// service was started with startService, so unbinding leaves it, and any playback, running
		// in the background.
		getActivity().unbindService(_mediaServiceConnection);
	}

    // Return handler for video player
    private static final int REQUEST_VIDEO = 15;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the video pre-roll returns, with any result code, it is confirmed and the main
        // stream starts without another pre-roll.
        if (requestCode == REQUEST_VIDEO) {
            if (_preRollManager != null) {
                _preRollManager.confirm(_confirmationLink);
            }
            _confirmationLink = null;
            playStream(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Spinner adapter that re-selects the status text (restarting its marquee)
     * when the dropdown loses focus.
     */
	private class ListenableArrayAdapter extends ArrayAdapter<String> {

		public ListenableArrayAdapter() {
			super(getActivity(), android.R.layout.simple_spinner_item);
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
		    parent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
			    public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						_statusText.setSelected(true);
					}
			    }
			});
		    return super.getDropDownView(position, convertView, parent);
		}
	}
	
	// Listen for button click
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.playerChooseStreamButton) {
			_statusText.setSelected(false);
			// The click is posted so the status marquee is deselected before the dropdown opens.
			_handler.post(new Runnable() {
				public void run() {
					_streamSpinner.performClick();
				}
			});
		} else {
			doTogglePlayButton();
		}
 	}

	// Listen for spinner selection. Auto-Start playback if a different stream is selected
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The spinner fires a selection when its adapter is first set. That first event only
		// selects and keeps the caller's auto start setting; every later one is a user choice and
		// forces playback.
		if (_firstLoad) {
			_firstLoad = false;
		} else {
			_shouldAutoStart = true;
		}
		selectStream(position);
	}

    // Not used, but part of interface
	@Override
	public void onNothingSelected(AdapterView<?> parent) { }
	
	// Listen for slider change
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

	// streams load and loader
	@Override
	public Loader<List<StreamInfo>> onCreateLoader(int id, Bundle args) {
		return new StreamInfo.StreamInfoLoader(getActivity(), _appId);
	}

	@Override
	public void onLoadFinished(Loader<List<StreamInfo>> loader, List<StreamInfo> data) {
		_streams = data;
        updateStreams();
        _listener.onPlayerStreamsLoaded(data != null && data.size() > 0);
	}

	@Override
	public void onLoaderReset(Loader<List<StreamInfo>> loader) {
		_streams = null;
        updateStreams();
	}

	// mediaServiceListener interface
	@Override
	public void onBuffering() {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				// An LDR player also treats a podcast (hosted file) as playing. For others, any
				// non-live type shows stopped.
				if (_mediaService != null && (_mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM
                        || (_isLdrPlayer && _mediaService.getStreamType() == MediaService.StreamType.PODCAST))) {
					showPlaying(true);
				} else {
					showStopped();
				}
			}
		});
	}

    // Not used
	@Override
	public void onBufferingUpdate(int percent) { }
	
	@Override
	public void onPlaying(final String metaData) {
        AlarmReceiver.AlarmWakeLock.releaseCpuLock();
		_handler.post(new Runnable() {
			@Override
			public void run() {
				if (_mediaService != null && (_mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM
                        || (_isLdrPlayer && _mediaService.getStreamType() == MediaService.StreamType.PODCAST))) {
					showPlaying(false);
					// Stream metadata is ignored while a custom feed is active, and also when it
					// is empty or the same as the last shown.
					if (_customMetaFeedLink == null && metaData != null && metaData.length() > 0 && !metaData.equals(_lastMetaData)) {
						updateMetaData(metaData);
					}
				} else {
					showStopped();
				}
			}
		});		
	}
	
	@Override
	public void onPaused() {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				showStopped();
			}
		});
	}

	@Override
	public void onStopped() {
        // This is read on the calling thread, before posting, so it assumes _mediaService is
        // connected. It is true only when a podcast (hosted file) ran to its end, not on a user
        // stop.
        final boolean wasCompleted = _mediaService.wasCompleted()
                && _mediaService.getStreamType() == MediaService.StreamType.PODCAST;
		_handler.post(new Runnable() {
			@Override
			public void run() {
				// While a pre-roll is playing, a stop (natural end, ad close, or play button)
				// confirms the pre-roll, dismisses the companion ad and goes on to the main stream
				// without another pre-roll.
				if (_isInPreRoll) {
					// Pre-Roll is playing. If it stopped, then continue to main stream
					_preRollManager.confirm(_confirmationLink);
					_confirmationLink = null;
					if (_adFragment != null) {
						_adFragment.dismiss();
						_adFragment = null;
					}
					playStream(false);
					showPlaying(true);
				} else {
					showStopped();
                    if (_isLdrPlayer && wasCompleted) {
                        // A podcast completed, notify and restart stream if needed
                        _temporaryStreamUrl = null;
                        _temporaryStreamName = null;
                        // Resumes the live stream only if it was streaming when the LDR file
                        // started, as recorded in playTemporaryStream.
                        if (_temporaryWasPlaying) {
                            playStream(false);
                        }
                        ((LdrPlayerListener)_listener).onHostedAudioComplete();
                    }
				}
			}
		});
	}
	
	// PreRollManager.PreRollListener
	@Override
	public void playNoPreRoll() {
        if (_mediaService != null && _streams != null && _streams.size() > _currentStreamIndex) {
            // This always uses the Wi-Fi URL variant. Pre-roll only runs on Wi-Fi or Ethernet, so
            // that is the active network.
            _mediaService.playStream(_streams.get(_currentStreamIndex).getUrl(true), MediaService.StreamType.LIVE_STREAM, true);
        }
	}

	@Override
	public void playAudioPreRoll(String mediaLink, String companionLink, String confirmationLink) {
		_isInPreRoll = true;
		_confirmationLink = confirmationLink;
        _mediaService.playStream(mediaLink, MediaService.StreamType.LIVE_STREAM, true);
        if (companionLink != null) {
            if (_adFragment != null) {
                _adFragment.dismiss();
            }
            _adFragment = PlayerAdFragment.newInstance(companionLink);
            _adFragment.setListener(this);
            _adFragment.show(getChildFragmentManager(), "ad");
        }
	}

	@Override
	public void playVideoPreRoll(String mediaLink, String confirmationLink) {
		_confirmationLink = confirmationLink;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaLink), getActivity(), VideoPlayerActivity.class);
		startActivityForResult(intent, REQUEST_VIDEO);
	}
	
	@Override
	public void onPreRollResult(String link) {
        if (_mediaService != null) {
            // Unlike playNoPreRoll, this does not check _streams or the index. It picks the Wi-Fi
            // or mobile URL from the current network.
            String streamLink = _streams.get(_currentStreamIndex).getUrl(isWiFiNetwork());
            if (link != null) {
                _mediaService.playStream(streamLink, link, MediaService.StreamType.LIVE_STREAM, true);
            } else {
                _mediaService.playStream(streamLink, MediaService.StreamType.LIVE_STREAM, true);
            }
            if (useCustomMetaHandler(streamLink)) {
                startCustomMetaHandler(streamLink);
            } else {
                _customMetaFeedLink = null;
            }
            _shouldAutoStart = false;
        }
	}

	@Override
	public void onPlayerAdClosed() {
		// Closing the ad is handled like the pre-roll stopping
		onStopped();
	}

	/**
	 * Tells the player to auto start or not after the streams are loaded.
	 * Plays the stream immediately if shouldAutoStart is true and the media
	 * service is already available.
	 *
	 * @param shouldAutoStart to set
	 */
	public void setAutoStart(boolean shouldAutoStart) {
		_shouldAutoStart = shouldAutoStart;
		if (_shouldAutoStart && _mediaService != null) {
			playStream();
		}
	}

	/**
	 * 
	 * @return the last track info displayed
	 */
	public String getLastMetaData() {
		return _lastMetaData;
	}

    /**
     *
     * @return the currently select stream or null
     */
    public StreamInfo getCurrentStream() {
        return _streams != null && _streams.size() > _currentStreamIndex ? _streams.get(_currentStreamIndex) : null;
    }

	/**
	 * Update the volume display in case of out of fragment change
	 */
	public void updateVolumeDisplay() {
		if (_volumeSlider != null && _audioManager != null) {
			_volumeSlider.setProgress(_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
	}

    /**
     * Stops playback, or cancels pending auto start if the media service is not connected.
     * Does not clear temporary stream settings.
     */
	public void stopPlayback() {
        if (_mediaService != null) {
		    _mediaService.stop();
        } else {
            _shouldAutoStart = false;
        }
	}

    /**
     * Starts playback
     * Does not clear temporary stream settings.
     */
    public void startPlayback() {
        setAutoStart(true);
    }

    /**
     * Switches to a temporary stream
     * @param streamUrl url of the temporary stream
     * @param streamName name of the temporary stream. For Meta Data display.
     * @param isFile if the stream is a file or a live stream
     */
    public void playTemporaryStream(String streamUrl, String streamName, boolean isFile) {
        _temporaryStreamUrl = streamUrl;
        _temporaryStreamName = streamName;
        _temporaryStreamIsFile = isFile;
        // The previous streaming state is saved only for LDR files, so the stream can be resumed
        // in onStopped when the file completes.
        if (isFile && _isLdrPlayer) {
            // Remember if we were streaming
            _temporaryWasPlaying = isStreaming();
        }
        playStream(false);
    }

    /**
     * Switches back to the normal stream.
     */
    public void playNormalStream() {
        _temporaryStreamUrl = null;
        _temporaryStreamName = null;
        playStream(true);
    }

    /**
     * @return true if a stream (not file) is playing.
     */
    public boolean isStreaming() {
        return _mediaService != null && _mediaService.isPlaying() && _mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM;
    }
	
	// Handle clicks on play button
	private void doTogglePlayButton() {
		if (_mediaService != null) {
			if (_playButton.isSelected()) {
				// Pressing stop during a pre-roll skips the rest of it and goes on to the main
				// stream, as if it had ended.
				if (_isInPreRoll) {
					onStopped();
				} else {
                    _listener.tagEvent(R.string.localytics_stop);
                    // LDR hosted files pause and resume so the position is kept. Everything else
                    // is fully stopped and restarted, with pre-roll.
                    if (_isLdrPlayer && _mediaService.getStreamType() == MediaService.StreamType.PODCAST) {
                        ((LdrPlayerListener)_listener).onHostedAudioUserPause();
                        _mediaService.pause();
                    } else {
                        _mediaService.stop();
                    }
					showStopped();
				}
			} else {
                _listener.tagEvent(R.string.localytics_play);
                if (_isLdrPlayer && _mediaService.getStreamType() == MediaService.StreamType.PODCAST) {
                    ((LdrPlayerListener)_listener).onHostedAudioUserResume();
                    _mediaService.resume();
                } else {
                    playStream();
                }
			}
		}
	}
	
	private void showPlaying(boolean isBuffering) {
        Log.d(PlayerFragment.class.getSimpleName(), "showPlaying " + (isBuffering ? "isBuffering" : "notIsBuffering"));
		_playButton.setSelected(true);
		if (isBuffering) {
			_statusText.setText(R.string.player_buffering);
			hideNowPlaying();
		} else if (_customMetaFeedLink != null) {
            // start custom meta handler
            _handler.removeCallbacks(_customMetaHandler);
            _handler.post(_customMetaHandler);
        } else if (_temporaryStreamName != null && isAdded()) {
            _statusText.setText(getString(R.string.player_playing_format, _temporaryStreamName));
        } else if (_streams != null && _streams.size() > _currentStreamIndex && isAdded()) {
            _statusText.setText(getString(R.string.player_playing_format, _streams.get(_currentStreamIndex).getName()));
        }
	}
	
	private void showStopped() {
		// The UI keeps its playing state during a pre-roll, so pause or stop events from the
		// pre-roll audio do not flip the button.
		if (!_isInPreRoll) {
			_playButton.setSelected(false);
			_statusText.setText(R.string.player_press_play_to_listen);

            // halt handler for custom meta data
            _customMetaFeedLink = null;
            _handler.removeCallbacks(_customMetaHandler);

			hideNowPlaying();
		}
	}
	
	// Populate the stream spinner or hide the select button
	private void updateStreams() {
        // A new stream list always resets the selection to the first stream. checkMedia may then
        // move it to a stream that is already playing.
        _currentStreamIndex = 0;
		if (_streams == null) {
			_chooseStreamButton.setVisibility(View.GONE);
		} else {
			if (_streams.size() > 1) {
				_chooseStreamButton.setVisibility(View.VISIBLE);
				ListenableArrayAdapter adapter = new ListenableArrayAdapter();
				for (StreamInfo stream: _streams) {
					adapter.add(stream.getName());
				}
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				_streamSpinner.setAdapter(adapter);
			} else {
				_chooseStreamButton.setVisibility(View.GONE);
			}

            // update the UI in case the media is already playing and doesn't
            // need to restart
            checkMedia();
		}
	}

    private void updateMetaData(String metaData) {

        _lastMetaData = metaData;
        if (_streams != null && _currentStreamIndex < _streams.size() && _streams.get(_currentStreamIndex).showAlbumArt()) {
            showNowPlaying();
        } else {
            if (_boldSongName && !TextUtils.isEmpty(metaData) && metaData.contains("-")) {
                SpannableString fancyMetaData = new SpannableString(metaData);
                // Bolds everything after the first "-". For example, "Artist - Song" bolds "
                // Song". A trailing "-" gives an empty span.
                fancyMetaData.setSpan(new StyleSpan(Typeface.BOLD), metaData.indexOf("-")+1, metaData.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                _statusText.setText(fancyMetaData);
            } else {
                _statusText.setText(metaData);
            }
        }
    }

	private void selectStream(int streamIndex) {
        // Clear preroll frequency data if the selected stream has changed
		if (streamIndex != _currentStreamIndex) {
			_simplePreRollManager = null;
		}
		_currentStreamIndex = streamIndex;
		_lastMetaData = null;
        _temporaryStreamName = null;
        _temporaryStreamUrl = null;
        // Plays again only on auto start or while the play button shows playing. A user-driven
        // switch while playing (auto start off) passes true and includes the main pre-roll; an
        // auto start skips it.
        if (_shouldAutoStart || _playButton.isSelected()) {
            playStream(!_shouldAutoStart);
        }
		// This assumes _streams is non-null and holds streamIndex. Both callers, the spinner and
		// checkMedia, select only after the streams are loaded.
		_listener.onStreamSelected(_streams.get(_currentStreamIndex));
	}

	private void playStream() {
		playStream(true);
	}

	private void playStream(boolean includePreRoll) {
		_isInPreRoll = false;

		// Media service must have been created
        if (_mediaService != null) {

            // if playing temporary stream, use that
            if (_temporaryStreamUrl != null) {
                if (_temporaryStreamIsFile) {
                    _mediaService.playStream(_temporaryStreamUrl, MediaService.StreamType.PODCAST, false);
                } else {
                    _mediaService.playStream(_temporaryStreamUrl, MediaService.StreamType.LIVE_STREAM, true);
                }
                if (useCustomMetaHandler(_temporaryStreamUrl)) {
                    startCustomMetaHandler(_temporaryStreamUrl);
                }
            } else {
                boolean wiFiNetwork = isWiFiNetwork();

                // Do preroll conditionally
                if (includePreRoll && wiFiNetwork && _preRollManager != null) {
                    _preRollManager.doPreRoll();
                } else if (_streams != null && _streams.size() > _currentStreamIndex) {
                    StreamInfo info = _streams.get(_currentStreamIndex);

                    // Stream-specific preroll, if the stream has one
                    if (!TextUtils.isEmpty(info.getPreRollUrl())) {
                        // Kept across plays of the same stream so the manager can apply its
                        // play-frequency setting. It is reset in selectStream when the stream
                        // changes.
                        if (_simplePreRollManager == null) {
                            _simplePreRollManager = new SimplePreRollManager(
                                    info.getPreRollUrl(), info.getPreRollSetting(), this);
                        }
                        _simplePreRollManager.doPreRoll();
                    } else {
                        String link = info.getUrl(wiFiNetwork);
                        _mediaService.playStream(link, MediaService.StreamType.LIVE_STREAM, true);
                        if (useCustomMetaHandler(link)) {
                            startCustomMetaHandler(link);
                        } else {
                            _customMetaFeedLink = null;
                        }
                    }
                }
            }
            // Any path that reached the service consumes the pending auto start, so
            // onServiceConnected/checkMedia will not start it a second time.
            _shouldAutoStart = false;
        } else {
            // Service not connected yet; show buffering and play once it connects
            showPlaying(true);
            // Remembers the request so checkMedia, via selectStream, starts playback once
            // onServiceConnected fires.
            _shouldAutoStart = true;
        }
	}
	
	private void showNowPlaying() {
		_listener.onShowNowPlaying(_lastMetaData, _currentStreamIndex);
	}
	
	private void hideNowPlaying() {
		_lastMetaData = null;
		_listener.onHideNowPlaying();
	}

    /**
     * Updates the play state, meta data and selected stream index when the
     * media service is already playing, e.g. after reconnecting to background
     * playback. Otherwise selects the current stream.
     */
	private void checkMedia() {
        if (_streams != null && _mediaService != null) {
            if (_mediaService.isPlaying()) {
                String url = _mediaService.getStreamUrl();
                // This assumes getStreamUrl() is non-null while playing. A match against the
                // temporary URL means a temporary stream is playing, and the stream index falls
                // back to 0.
                if (!url.equalsIgnoreCase(_temporaryStreamUrl)) {
                    // Not a temporary stream. Try to find stream with matching url.
                    for (int i = 0; i < _streams.size(); i++) {
                        StreamInfo info = _streams.get(i);
                        // The live stream can be either URL variant, since getUrl(true) is used on
                        // Wi-Fi and getUrl(false) otherwise, so both are compared.
                        if (url.equalsIgnoreCase(info.getUrl(true)) || url.equalsIgnoreCase(info.getUrl(false))){
                            showPlaying(_mediaService.isBuffering());
                            if (useCustomMetaHandler(url)) {
                                startCustomMetaHandler(url);
                            } else {
                                _customMetaFeedLink = null;
                                updateMetaData(_mediaService.getMetadata());
                            }
                            _currentStreamIndex = i;
                            _shouldAutoStart = false;
                            return;
                        }
                    }
                    // The service is playing a URL that is neither in the list nor temporary. The
                    // UI is left unchanged and no stream is selected, so nothing is restarted.
                    return;
                }
                // Playing the temporary stream
                showPlaying(_mediaService.isBuffering());
                if (useCustomMetaHandler(url)) {
                    startCustomMetaHandler(url);
                } else {
                    _customMetaFeedLink = null;
                    updateMetaData(_mediaService.getMetadata());
                }
                _currentStreamIndex = 0;
                _shouldAutoStart = false;
            } else if (_temporaryStreamUrl != null && _shouldAutoStart) {
                // A temporary stream asked for before the service connected plays now.
                playStream(false);
            } else if (_streams.size() > _currentStreamIndex){
                // Not playing: re-selecting the current stream starts playback when auto start is
                // pending, and it also notifies the listener of the selection.
                selectStream(_currentStreamIndex);
            } else {
                _currentStreamIndex = 0;
            }
        }
	}

    private static boolean useCustomMetaHandler(String url) {
        // Any URL containing "live365.com", in any case, takes its metadata from the polled feed
        // instead of the stream's own metadata.
        return url.toLowerCase(Locale.US).contains("live365.com");
    }
    private Runnable _customMetaHandler = new Runnable() {
        @Override
        public void run() {
            if (_customMetaFeedLink != null) {
                Log.d(PlayerFragment.class.getSimpleName(), "Getting Custom Meta from " + _customMetaFeedLink);
                new Live365MetaData.Live365MetaDataTask() {
                    @Override
                    protected void onPostExecute(Live365MetaData metaData) {
                        // The link is checked again because showStopped or onStop may have cleared
                        // it while the request was in flight. A late result is then dropped and
                        // not rescheduled.
                        if (metaData != null && _customMetaFeedLink != null) {
                            String metaDataString = metaData.getTitle() + " - " + metaData.getArtist();
                            Log.d(PlayerFragment.class.getSimpleName(), "Received Custom Meta: " + metaDataString);
                            if (!metaDataString.equals(_lastMetaData)) {
                                _lastMetaData = metaDataString;
                                if (!_streams.get(_currentStreamIndex).showAlbumArt()) {
                                    _statusText.setText(metaDataString);
                                } else {
                                    _listener.onShowNowPlaying(metaData.getTitle(), metaData.getArtist(), metaData.getAlbumArtLink(), _currentStreamIndex);
                                }
                            }
                            // Polls again after the feed's refresh interval, given in seconds. For
                            // example, a refresh of 30 posts it again after 30000 ms. Polling
                            // stops after a failed fetch (null result) or once _customMetaFeedLink
                            // is cleared.
                            _handler.postDelayed(_customMetaHandler, metaData.getRefresh() * 1000);
                        }
                    }}.execute(_customMetaFeedLink);
            }
        }
    };

    private void startCustomMetaHandler(String url) {
        _handler.removeCallbacks(_customMetaHandler);
        // The last path segment of the live365 URL is used as the feed id. A URL with no path
        // segments starts no polling.
        String id = Uri.parse(url).getLastPathSegment();
        if (id != null) {
            _customMetaFeedLink = getString(R.string.player_custom_meta_feed_format, id);
            _handler.post(_customMetaHandler);
        }
    }

	// Check if the device is on a Wi-Fi (or, from API 13, Ethernet) network
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2) 
	private boolean isWiFiNetwork() {
		NetworkInfo info = _connectivityManager.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			int type = info.getType();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
				if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
					return true;
				}
			} else if (type == ConnectivityManager.TYPE_WIFI) {
				return true;
			}
		}
		return false;
	}

    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _mediaService = ((MediaService.LocalBinder)service).getService();
            _mediaService.registerListener(PlayerFragment.this);

            checkMedia();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _mediaService = null;
        }
    };

    public static PlayerFragment newInstance(int appId, boolean shouldAutoStart) {
        return newInstance(appId, 0, shouldAutoStart, null, 0, false);
    }

    public static PlayerFragment newInstance(int appId, int color, boolean shouldAutoStart) {
		return newInstance(appId, color, shouldAutoStart, null, 0, false);
	}

    public static PlayerFragment newInstance(int appId, boolean shouldAutoStart, String preRollId, int preRollSetting) {
        return newInstance(appId, 0, shouldAutoStart, preRollId, preRollSetting, false);
    }

    public static PlayerFragment newInstance(int appId, int color, boolean shouldAutoStart, String preRollId, int preRollSetting) {
        return newInstance(appId, color, shouldAutoStart, preRollId, preRollSetting, false);
    }
    public static PlayerFragment newInstance(int appId, int color, boolean shouldAutoStart, String preRollId, int preRollSetting, boolean boldSongName) {
		PlayerFragment fragment = new PlayerFragment();
		// All six arguments are always stored. A null pre-roll id disables the main pre-roll, and
		// a color of 0 keeps the default background.
		Bundle args = new Bundle(6);
		args.putInt(ARG_APP_ID, appId);
        args.putInt(ARG_COLOR, color);
		args.putBoolean(ARG_AUTO_START, shouldAutoStart);
        args.putString(ARG_PREROLL_ID, preRollId);
        args.putInt(ARG_PREROLL_SETTING, preRollSetting);
        args.putBoolean(ARG_BOLD_SONG_NAME, boldSongName);
		fragment.setArguments(args);
		return fragment;
	}
}
