/*
 * Plays the video whose URI arrives as the launching intent's data, and shows a progress container
 * while the video loads or buffers. onCreate hands the URI to a VideoView and registers this
 * activity as its completion, error and prepared listener. onPrepared then hides the progress,
 * adds the info listener for buffering events and starts playback. Audio focus is requested at
 * creation and abandoned in onStop. A permanent focus loss pauses and closes the activity, a
 * transient loss only pauses, and a regain resumes. Reaching the end closes the activity, while an
 * error only hides the progress and shows a toast.
 */
package com.talvetix.activity;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.talvetix.webactivity.R;

public class VideoPlayerActivity extends Activity implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener {

    // VARIABLES ===============================================================

    private static final String TAG = VideoPlayerActivity.class.getSimpleName();
    /**
     * Shared by the prepare, error and buffering callbacks: visible from onCreate until onPrepared
     * or onError hides it, and shown again between buffering start and buffering end.
     */
    private View _progressContainer;
    private VideoView _videoView;

    // ACTIVITY ================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        // make volume work like other media playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show progress until the video is prepared
        _progressContainer = findViewById(R.id.progressContainer);
        _progressContainer.setVisibility(View.VISIBLE);

        // configure and start video player
        _videoView = (VideoView) findViewById(R.id.videoView);
        // WebActivity sets this data to the clicked link when it opens a video URL. The listeners
        // registered below report on this source.
        _videoView.setVideoURI(getIntent().getData());
        _videoView.setMediaController(new MediaController(this));
        _videoView.setOnCompletionListener(this);
        _videoView.setOnErrorListener(this);
        // The info listener is attached later, in onPrepared, so buffering events only toggle the
        // progress once playback can begin.
        _videoView.setOnPreparedListener(this);

        // request audio focus (should this wait until prepared?)
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Focus is requested on the music stream, the same stream the volume keys control here.
        // Changes arrive in onAudioFocusChange until onStop abandons focus.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // stop video
        if (_videoView != null) {
            _videoView.stopPlayback();
        }

        // stop listening to audio focus changes
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
    }

    // AUDIO FOCUS =============================================================

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (_videoView != null) {
                    // Continues from the paused position after a transient loss. This also runs if
                    // focus is regained after a pause the user made.
                    _videoView.start();
                }
                break;
            // A permanent loss is not followed by a regain, so focus is given up here and the
            // activity closes instead of waiting.
            case AudioManager.AUDIOFOCUS_LOSS:
                if (_videoView != null) {
                    _videoView.pause();
                }
                ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
                finish();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Only a video that is actually playing is paused, so a later AUDIOFOCUS_GAIN
                // resumes it. A loss where ducking is allowed is treated the same as a full
                // transient loss.
                if (_videoView != null && _videoView.isPlaying()) {
                    _videoView.pause();
                }
                break;
            default:
                break;
        }
    }

    // MEDIA PLAYER ============================================================

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // done loading... get rid of progress
        _progressContainer.setVisibility(View.GONE);

        // show progress while buffering
        mediaPlayer.setOnInfoListener(this);

        // start video!!!
        try {
            // start can throw IllegalStateException if the player is not in a startable state. It
            // is caught so the failure shows a toast instead of ending the activity with an
            // uncaught exception.
            mediaPlayer.start();
        } catch (IllegalStateException ex) {
            Log.e(TAG, "IllegalStateException when starting media player: " + ex.getMessage(), ex);
            Toast.makeText(this, R.string.video_player_error_during_playback, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // done loading... get rid of progress
        _progressContainer.setVisibility(View.GONE);

        // show error
        Log.e(TAG, "onError: " + what + ", " + extra);
        Toast.makeText(this, R.string.video_player_error_during_playback, Toast.LENGTH_SHORT).show();
        // Returning true reports the error as handled, so the player's default error handling does
        // not run after this toast.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        boolean handled = true;
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                _progressContainer.setVisibility(View.VISIBLE);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                _progressContainer.setVisibility(View.GONE);
                break;
            default:
                // Any other info code is reported as unhandled, leaving it to the player's default
                // handling.
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When playback reaches the end, the activity finishes, returning to whatever started it.
        finish();
    }

}
