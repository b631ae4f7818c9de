package com.talvetix.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.quavaren.media.StreamPlayer;
import com.talvetix.medialibrary.R;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Service that plays audio streams and maintains state.
 */
public class MediaService extends Service
        implements MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnPreparedListener,
                   MediaPlayer.OnErrorListener,
                   MediaPlayer.OnSeekCompleteListener,
                   MediaPlayer.OnBufferingUpdateListener,
                   MediaPlayer.OnInfoListener,
                   AudioManager.OnAudioFocusChangeListener,
                   IMetadataListener,
                   StreamPlayer.StreamPlayerListener {
    private static final String TAG = MediaService.class.getSimpleName();

    /** Use the stream player on API 16 and up. */
    private final boolean _useStreamPlayer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    private final Handler _handler = new Handler();

    private boolean _forceStreamPlayer = false;

    private MediaPlayer _mediaPlayer;

    private StreamPlayer _streamPlayer;

    private MetadataStreamProxy _proxy;

    private String _lastMetadata = ""; //$NON-NLS-1$

    private Map<String, String> _fullMetadata;

    private final LocalBinder _binder = new LocalBinder();

    /** Keep track of what listeners have bound to 'listen' for output. */
    private ArrayList<MediaServiceListener> _listeners = new ArrayList<MediaServiceListener>(1);

    private String _lastStreamUrl;

    private StreamType _lastStreamType;

    private String _preRollUrl;

    private boolean _lastStreamUsesMetadata = false;

    /** Keep track of the current MediaPlayer state, in case a listener binds later. */
    private boolean _isPreparing = false;

    /** Used to determine if we should call 'onPaused' when prepared or not. */
    private boolean _pauseWhenPrepared = false;

    /** Used to determine if play has been paused. */
    private boolean _isPaused = false;

    /** Used to block calling 'onPlaying' when a prepared MP was cancelled before preparation. */
    private boolean _isCancelled = false;

    /** Used to determine if completion was forced by user action or naturally. */
    private boolean _wasCompleted = false;

    /** Set to true if currently playing a pre-roll. */
    private boolean _isInPreRoll = false;

    /** If true we use an ongoing notification, otherwise the notification is cancelable. */
    private boolean _useOngoingNotification = true;

    /** Flag indicating the current state of things with the phone. */
    private boolean _isActivePhoneState = false;

    /** Flag indicating we should resume playing once a phone call completes. */
    private boolean _wasPlayingBeforeCall = false;

    /** Flag indicating we should resume playing after an audio focus gain. */
    private boolean _wasPlayingBeforeDuck = false;

    /** Flag indicating we have been granted audio focus. */
    private boolean _hasAudioFocus = false;

    /** Notification shown while playing. */
    private Notification _notification;

    /** Listener to react to incoming phone calls. */
    private PhoneStateListener _phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(TAG, "CALL_STATE_RINGING|OFFHOOK"); //$NON-NLS-1$
                    _isActivePhoneState = true;
                    // Live streams are stopped rather than paused, because a paused live buffer
                    // would fall behind. They are restarted from the URL when the call ends.
                    if ((_mediaPlayer != null || _streamPlayer != null) && isPlaying()) {
                        _wasPlayingBeforeCall = true;
                        if (_lastStreamType == StreamType.LIVE_STREAM) {
                            stop();
                        } else {
                            pause();
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(TAG, "CALL_STATE_IDLE"); //$NON-NLS-1$
                    _isActivePhoneState = false;
                    if (_wasPlayingBeforeCall) {
                        _wasPlayingBeforeCall = false;
                        // The restart is posted to the handler so it runs on the service's main
                        // thread, after this callback has returned.
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (_lastStreamType == StreamType.LIVE_STREAM) {
                                    playStream(_lastStreamUrl, _lastStreamType, _lastStreamUsesMetadata);
                                } else {
                                    resume();
                                }
                            }
                        });
                    }
                    break;
                default:
                    // don't care
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // listen for call state changes
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // listen for headphone removal so we can stop play when the phone is taken off
        _noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
        // set up the listener for headphone removal
        registerReceiver(_noisyAudioStreamReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        // check if we should use a cancelable notification
        int cancelableResourceId = getResources().getIdentifier("settings_cancelable_notification", "string", getPackageName());
        if (cancelableResourceId != 0) {
            String cancelableNotification = getString(cancelableResourceId);
            if ("yes".equals(cancelableNotification)) {
                _useOngoingNotification = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(_noisyAudioStreamReceiver);

        // remove listeners
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // shut down media players
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        if (_streamPlayer != null) {
            _streamPlayer.release();
            _streamPlayer = null;
        }

        // shut down the proxy
        if (_proxy != null) {
            _proxy.stop();
            _proxy = null;
        }

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int audioRelease = am.abandonAudioFocus(this);
        if (audioRelease == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            _hasAudioFocus = false;
        }
    }

    public static final String EXTRA_STREAM_COMMAND = "streamCommand"; //$NON-NLS-1$
    public static final int STREAM_COMMAND_STOP = 1;
    public static final int STREAM_COMMAND_PLAY = 2;
    public static final int STREAM_COMMAND_STOP_ALARM = 3;

    public static final String EXTRA_PLAY_ALARM = "alarmMode"; //$NON-NLS-1$

    public static final String EXTRA_STREAM_TYPE = "streamType"; //$NON-NLS-1$

    public static final String EXTRA_CAPTURE_METADATA = "captureMeta"; //$NON-NLS-1$

    public static final String EXTRA_SHOW_NOTIFICATION = "showNotification"; //$NON-NLS-1$

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand"); //$NON-NLS-1$
        if (intent != null) {
            if (intent.hasExtra(EXTRA_STREAM_COMMAND)) {
                switch(intent.getIntExtra(EXTRA_STREAM_COMMAND, 0)) {
                    case STREAM_COMMAND_STOP:
                        // Stop is called only if a player exists. The service stops itself either
                        // way.
                        if (_mediaPlayer != null || _streamPlayer != null) {
                            stop();
                        }
                        stopSelf();
                        break;
                    case STREAM_COMMAND_PLAY:
                        String streamUrl = intent.getDataString();
                        if (streamUrl != null) {
                            StreamType streamType = StreamType.LIVE_STREAM;
                            try {
                                // A missing or unknown type makes valueOf throw (null gives a
                                // NullPointerException), and the stream then falls back to
                                // LIVE_STREAM.
                                streamType = StreamType.valueOf(intent.getStringExtra(EXTRA_STREAM_TYPE));
                            } catch (Exception e) { }
                            boolean captureMetaData = intent.getBooleanExtra(EXTRA_CAPTURE_METADATA, false);
                            playStream(streamUrl, streamType, captureMetaData);
                        }
                        break;
                    case STREAM_COMMAND_STOP_ALARM:
                        // only stop alarm mode
                        if (_mediaPlayer != null && _lastStreamType == StreamType.ALARM) {
                            stop();
                        }
                }
            }
            if (intent.hasExtra(EXTRA_PLAY_ALARM)) {
                int rawRes = intent.getIntExtra(EXTRA_PLAY_ALARM, 0);
                playAlarm(rawRes);
            }
            if (intent.getBooleanExtra(EXTRA_SHOW_NOTIFICATION, false)) {
                showNotification(true);
            }
        }
        // START_STICKY has the system restart the service after it is killed. In that case the
        // intent is null, which the check above handles.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent.getBooleanExtra(EXTRA_SHOW_NOTIFICATION, false)) {
            showNotification(true);
        }
        return _binder;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Any buffering or info activity means playback is running again, so the completion flag
        // is cleared.
        _wasCompleted = false;
        if (_lastStreamType != StreamType.ALARM) {
            sendBufferingUpdateToListeners(percent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onCompletion"); //$NON-NLS-1$
        if (_isInPreRoll) {
            // don't stop at the end of a pre-roll, play the remainder of the stream
            _isInPreRoll = false;
            sendBufferingToListeners();
            // The pre-roll has ended, so the same player is reused to play the main stream. The
            // proxy flag is the one saved by playStream, not the "no" that was used for the
            // pre-roll.
            new PlayMPTask(mediaPlayer, null).execute(_lastStreamUrl, _lastStreamUsesMetadata ? "yes" : "no");
        } else {
            _wasCompleted = true;
            sendStoppedToListeners();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true consumes the error, so MediaPlayer does not also call onCompletion.
        Log.e(TAG, "MediaPlayer error: " + what + ":" + extra);
        _isPreparing = false;
        _isPaused = false;
        _wasCompleted = false;
        sendStoppedToListeners();
        // return true to indicate we've handled this
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // MediaPlayer uses the return value to tell handled info codes from unhandled ones. Only
        // the two buffering codes are handled.
        boolean rc = true;
        _wasCompleted = false;
        Log.d(TAG, "MediaPlayer info: " + what + ":" + extra);
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                sendPlayingToListeners();
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                sendBufferingToListeners();
                break;
            default:
                rc = false;
                break;
        }
        return rc;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onSeekComplete"); //$NON-NLS-1$
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onPrepared"); //$NON-NLS-1$
        _isPreparing = false;
        _wasCompleted = false;
        _preRollUrl = null;
        try {
            // _isCancelled is only ever cleared in the shown code and never set to true. Each path
            // here still resets it, so a stale value cannot suppress playback.
            if (!_isCancelled) {
                // normal preparation
                if (_pauseWhenPrepared) {
                    _pauseWhenPrepared = false;
                    sendPausedToListeners();
                } else if (!_isActivePhoneState) {
                    _isPaused = false;
                    mediaPlayer.start();
                    sendPlayingToListeners();
                } else {
                    // A call arrived during preparation. Playback is not started, and the flag
                    // lets the idle-state handler restart it once the call ends.
                    _wasPlayingBeforeCall = true;
                }
            } else {
                _isPaused = false;
                _isInPreRoll = false;
                // user stopped the media player during preparation
                mediaPlayer.stop();
                sendStoppedToListeners();
                mediaPlayer.reset();
            }
        } catch (IllegalStateException e) {
            _isInPreRoll = false;
            Log.e(TAG, "IllegalStateException after on prepared.", e);
            sendStoppedToListeners();
        }
    }

    @Override
    public void onMetadataReceived(final String metadata, final Map<String, String> fullMetadata) {
        Log.v(TAG, "METADATA: " + fullMetadata.toString());
        // Metadata may arrive on the proxy's thread. Posting it keeps all state and listener calls
        // on the main thread.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _fullMetadata = fullMetadata;

                // The part before '~' is joined to the part after it with " - ". For example,
                // "Artist~Song~x" becomes "Artist - Song". Any parts after the second are dropped.
                String[] splitMeta = metadata.split(META_PARSE_CHAR);
                String tmpMetadata = metadata;
                if (splitMeta.length > 1) {
                    tmpMetadata = splitMeta[0] + " - " + splitMeta[1];
                }
                // Titles carrying these ad or break markers are blanked, and a blank title never
                // replaces the last metadata shown.
                if (tmpMetadata.contains(META_IGNORE_1) || tmpMetadata.contains(META_IGNORE_2) || tmpMetadata.contains(META_IGNORE_3)
                        || tmpMetadata.contains(META_IGNORE_4) || tmpMetadata.contains(META_IGNORE_5)) {
                    tmpMetadata = ""; //$NON-NLS-1$
                } else {
                    try {
                        // Titles may arrive URL-encoded. Decoding also turns '+' into a space.
                        tmpMetadata = URLDecoder.decode(tmpMetadata, "UTF-8"); //$NON-NLS-1$
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "UnsupportedEncodingException decoding metadata", e);
                        tmpMetadata = "";
                    } catch (IllegalArgumentException e) {
                        // A '%' that starts no escape, as in "100% Hits": the title is kept as sent.
                    }
                }

                if (!"".equals(tmpMetadata)) {
                    _lastMetadata = tmpMetadata;
                    // send the update
                    if (!_isPreparing && isPlaying()) {
                        sendPlayingToListeners();
                    }
                }
            }
        });
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "onAudioFocusChange " + ((_mediaPlayer != null || _streamPlayer != null) && isPlaying() ? "is playing" : "not playing"));
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "AUDIOFOCUS_GAIN");
                if (_wasPlayingBeforeDuck) {
                    Log.d(TAG, "audiofocus gain when was playing");
                    _wasPlayingBeforeDuck = false;
                    resume();
                }
                break;
            // pause on a transient loss, even when ducking would be allowed
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT " + (_isActivePhoneState ? "active phone state" : "not active phone state"));
                if ((_mediaPlayer != null || _streamPlayer != null) && isPlaying()) {
                    Log.d(TAG, "transient audiofocus loss while playing");
                    _wasPlayingBeforeDuck = true;
                    pause();
                } else {
                    _wasPlayingBeforeDuck = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "AUDIOFOCUS_LOSS");
                // On a permanent loss, the focus is also abandoned, so the next playStream asks
                // for it again.
                stop();
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int audioRelease = am.abandonAudioFocus(this);
                if (audioRelease == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    _hasAudioFocus = false;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBuffering(StreamPlayer streamPlayer) {
        Log.d(TAG, "onBuffering StreamPlayer");
        _wasCompleted = false;
        sendBufferingToListeners();
    }

    @Override
    public void onPlaying(StreamPlayer streamPlayer) {
        Log.d(TAG, "onPlaying StreamPlayer");
        _isPreparing = false;
        _wasCompleted = false;
        _preRollUrl = null;
        try {
            if (!_isCancelled) {
                // normal preparation
                if (_pauseWhenPrepared) {
                    _pauseWhenPrepared = false;
                    streamPlayer.pause();
                    sendPausedToListeners();
                } else if (!_isActivePhoneState) {
                    _isPaused = false;
                    sendPlayingToListeners();
                } else {
                    // As with MediaPlayer, a call that begins during buffering stops the stream.
                    // The idle handler replays it from the URL.
                    _wasPlayingBeforeCall = true;
                    streamPlayer.stop();
                }
            } else {
                _isPaused = false;
                _isInPreRoll = false;
                // user stopped the media player during preparation
                streamPlayer.stop();
                sendStoppedToListeners();
            }
        } catch (IllegalStateException e) {
            _isInPreRoll = false;
            Log.e(TAG, "IllegalStateException after on prepared.", e);
            sendStoppedToListeners();
        }
    }

    @Override
    public void onCompletion(StreamPlayer streamPlayer) {
        Log.d(TAG, "onCompletion StreamPlayer");
        if (_isInPreRoll) {
            // don't stop at the end of a pre-roll, play the remainder of the stream
            _isInPreRoll = false;
            sendBufferingToListeners();
            // The pre-roll has ended, so the same StreamPlayer goes on to the main stream with the
            // saved metadata setting.
            new PlayMPTask(null, streamPlayer).execute(_lastStreamUrl, _lastStreamUsesMetadata ? "yes" : "no");
        } else {
            _wasCompleted = true;
            sendStoppedToListeners();
        }
    }

    @Override
    public void onError(StreamPlayer streamPlayer) {
        Log.d(TAG, "onError StreamPlayer");
        _isPreparing = false;
        _isPaused = false;
        _wasCompleted = false;
        sendStoppedToListeners();
    }

    @Override
    public void onBufferingUpdate(StreamPlayer streamPlayer, int percent) {
        _wasCompleted = false;
        if (_lastStreamType != StreamType.ALARM) {
            sendBufferingUpdateToListeners(percent);
        }
    }

    private void sendBufferingToListeners() {
        for (MediaServiceListener listener : _listeners) {
            listener.onBuffering();
        }
    }

    private void sendBufferingUpdateToListeners(int progress) {
        for (MediaServiceListener listener : _listeners) {
            listener.onBufferingUpdate(progress);
        }
    }

    private void sendPlayingToListeners() {
        // The notification is posted each time the playing state is sent, and removed on pause or
        // stop, so it is visible only during playback.
        showNotification();
        for (MediaServiceListener listener : _listeners) {
            listener.onPlaying(_lastMetadata);
        }
    }

    private void sendPausedToListeners() {
        hideNotification();
        for (MediaServiceListener listener : _listeners) {
            listener.onPaused();
        }
    }

    private void sendStoppedToListeners() {
        hideNotification();
        for (MediaServiceListener listener : _listeners) {
            listener.onStopped();
        }
    }

    /**
     * Used to handle off thread initialization of media playback.
     */
    private class PlayMPTask extends AsyncTask<String, Void, Boolean> {
        private MediaPlayer _currentMediaPlayer;
        private StreamPlayer _currentStreamPlayer;

        public PlayMPTask(MediaPlayer currentMediaPlayer, StreamPlayer currentStreamPlayer) {
            _currentMediaPlayer = currentMediaPlayer;
            _currentStreamPlayer = currentStreamPlayer;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String streamUrl = params[0];
            boolean useProxy = "yes".equals(params[1]); //$NON-NLS-1$
            if (streamUrl.contains(PLS)) {
                streamUrl = MediaService.parsePls(streamUrl);
            } else if (streamUrl.contains(M3U)) {
                streamUrl = MediaService.parseM3u(streamUrl);
            }
            // nothing to play on, or playback was cancelled
            if (_useStreamPlayer && (_lastStreamType == StreamType.LIVE_STREAM || _forceStreamPlayer)) {
                if (_currentStreamPlayer == null || _isCancelled) {
                    return false;
                }
            } else {
                if (_currentMediaPlayer == null || _isCancelled) {
                    return false;
                }
            }
            boolean rc = true;
            try {
                if (useProxy) {
                    // _proxy is started by playStream before this task runs. If starting it
                    // failed, playStream passes "no" here so this branch is skipped.
                    streamUrl = String.format(Locale.US, "http://127.0.0.1:%d/%s", _proxy.getListeningPort(), streamUrl); //$NON-NLS-1$
                }
                if (_useStreamPlayer && (_lastStreamType == StreamType.LIVE_STREAM || _forceStreamPlayer)) {
                    _currentStreamPlayer.setDataSource(streamUrl);
                    _currentStreamPlayer.play();
                } else {
                    _currentMediaPlayer.reset();
                    _currentMediaPlayer.setDataSource(streamUrl);
                    _currentMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    _currentMediaPlayer.setLooping(false);
                    _currentMediaPlayer.prepareAsync();
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception while starting media player.", e);
                rc = false;
            }
            return rc;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                sendStoppedToListeners();
            }
        }
    }

    /**
     * Parses shoutcast m3u format to retrieve the real audio stream URL.
     * @param url The M3U file to parse.
     * @return The parsed value.
     */
    private static String parseM3u(String url) {
        StringBuffer sb = new StringBuffer();
        InputStream in = null;
        try {
            URL playURL = new URL(url);
            URLConnection conn = playURL.openConnection();
            conn.connect();
            in = conn.getInputStream();

            char ch = 0;
            boolean ignore = false;
            sb.delete(0, sb.length());
            // Bytes are cast straight to chars, so only single-byte text survives. A '#' switches
            // copying off until the next newline, which drops comment and directive lines. The
            // non-comment lines are joined together and only the ends are trimmed, so a playlist
            // with several entries yields them concatenated.
            for (int i = in.read(); i != -1; i = in.read()) {
                ch = (char) i;
                if (ch == '#') {
                    ignore = true;
                }
                if (!ignore) {
                    sb.append(ch);
                }
                if (ch == '\n') {
                    ignore = false;
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Exception parsing M3U.", e);
        }
        finally {
            closeQuietly(in);
        }

        // A failed fetch or an empty file returns "", which the caller then passes on as the data
        // source.
        if (sb == null || sb.length() <= 0) {
            return ""; //$NON-NLS-1$
        } else {
            return sb.toString().trim();
        }
    }

    /**
     * Parses shoutcast pls format to retrieve the real audio stream URL.
     * @param url The PLS file to parse.
     * @return The parsed value.
     */
    private static String parsePls(String url) {
        String rv = ""; //$NON-NLS-1$
        InputStream in = null;
        try {
            URL playURL = new URL(url);
            URLConnection conn = playURL.openConnection();
            conn.connect();
            in = conn.getInputStream();
            StringBuffer sb = new StringBuffer();
            for (int i = in.read(); i != -1; i = in.read()) {
                char ch = (char) i;
                sb.append(ch);
            }
            String contents = sb.toString();
            rv = contents.split("File1=")[1].split("\n")[0].trim(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } catch (Exception e) {
            Log.e(TAG, "Exception parsing PLS.", e);
        } finally {
            closeQuietly(in);
        }
        if (rv == null || rv.length() <= 0) {
            return ""; //$NON-NLS-1$
        } else {
            return rv;
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public class LocalBinder extends Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }

    public void registerListener(MediaServiceListener listener) {
        // A listener registered twice is stored once, so it gets each event only once.
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void unregisterListener(MediaServiceListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Creates the playback notification and shows it if currently playing; when false, hides and releases it.<br /><br />
     * Whether the notification is ongoing or cancelable is controlled by {@link #_useOngoingNotification}.
     */
    public void showNotification(boolean showNotification) {
        if (showNotification) {
            // The notification is built only once and then reused. If the app has no launch intent
            // it stays null, and the show and hide calls do nothing.
            if (_notification == null) {
                ApplicationInfo applicationInfo = getApplicationInfo();
                String appName = getString(applicationInfo.labelRes);
                PackageManager packageManager = getPackageManager();
                Intent appIntent = packageManager.getLaunchIntentForPackage(getPackageName());
                if (appIntent != null) {
                    // this only launches the app, it does not auto-play
                    appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Request code 0 and flags 0 mean an existing PendingIntent for the same
                    // intent is reused.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, appIntent, 0);
                    _notification = new NotificationCompat.Builder(this)
                            .setSmallIcon(applicationInfo.icon)
                            .setContentTitle(appName)
                            .setContentText(getString(R.string.mediaplayer_notification_click_to_return))
                            .setTicker(getString(R.string.mediaplayer_notification_format, appName))
                            .setOngoing(_useOngoingNotification)
                            .setContentIntent(contentIntent).build();
                }
            }
            if (isPlaying()) {
                showNotification();
            }
        } else {
            // hide and release
            hideNotification();
            _notification = null;
        }
    }

    /**
     * Plays a raw resource as a looping alarm.
     * Don't forget to add a uses-permission for WAKE_LOCK in the AndroidManifest.xml:
     * <uses-permission android:name="android.permission.WAKE_LOCK" />
     * @param rawResourceId The raw resource to play.
     */
    public void playAlarm(int rawResourceId) {
        // "raw:" plus the id is only a marker in _lastStreamUrl. It lets a later playStream with a
        // real URL see the source as different; it is not played as a URL.
        _lastStreamUrl = "raw:" + rawResourceId;
        _lastStreamUsesMetadata = false;
        _lastStreamType = StreamType.ALARM;
        _lastMetadata = ""; //$NON-NLS-1$

        _pauseWhenPrepared = false;
        _isPaused = false;
        _isPreparing = false;
        _isCancelled = false;

        // release any existing media player
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
        }

        _mediaPlayer = new MediaPlayer();
        _mediaPlayer.setOnBufferingUpdateListener(this);
        _mediaPlayer.setOnCompletionListener(this);
        _mediaPlayer.setOnErrorListener(this);
        _mediaPlayer.setOnInfoListener(this);
        _mediaPlayer.setOnPreparedListener(this);
        _mediaPlayer.setOnSeekCompleteListener(this);
        // The partial wake lock keeps the CPU awake while the alarm plays with the screen off, and
        // it needs the WAKE_LOCK permission.
        _mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);

        // load raw
        AssetFileDescriptor afd = getResources().openRawResourceFd(rawResourceId);
        if (afd != null) {
            try {
                _mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException getting alarm data source: " + e.getMessage(), e);
                // AssetFileDescriptor is Closeable only from API 19, so it is closed here directly.
                try {
                    afd.close();
                } catch (IOException ignored) {
                }
                _mediaPlayer.release();
                _mediaPlayer = null;
                return;
            }
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            _mediaPlayer.setLooping(true);
            try {
                // Preparation is synchronous here because a local resource prepares quickly. A
                // failure releases the player and plays nothing, without telling listeners.
                _mediaPlayer.prepare();
                _mediaPlayer.start();
            } catch (IllegalStateException e) {
                Log.e(TAG, "IllegalStateException while preparing to play alarm.", e);
                _mediaPlayer.release();
                _mediaPlayer = null;
            } catch (IOException e) {
                Log.e(TAG, "IOException while preparing to play alarm.");
                _mediaPlayer.release();
                _mediaPlayer = null;
            }
        } else {
            Log.e(TAG, "Failed to get file descriptor for alarm.");
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
    }

    public void playStream(String streamUrl, StreamType streamType, boolean captureMetadata) {
        playStream(streamUrl, null, streamType, captureMetadata);
    }

    /**
     * Plays the specified stream URL.
     * XXX streamtype needs fleshed out, in particular how does it impact prepareAsync vs prepare;
     * how does buffering work during a stream vs media; proxy vs no proxy.
     * @param streamUrl The URL of the audio stream to play.
     * @param preRollUrl The URL of a pre-roll to play first, or null for none.
     * @param streamType Determines whether this media (i.e. podcast) is being streamed or downloaded.
     * @param captureMetadata True if metadata should be captured from this stream.
     */
    public void playStream(String streamUrl, String preRollUrl, StreamType streamType, boolean captureMetadata) {
        _pauseWhenPrepared = false;
        _isPaused = false;

        // if this stream is already playing, then do nothing or re-send a notification
        // this can occur when we bind to the same stream repeatedly
        if ((_mediaPlayer != null || _streamPlayer != null) && _lastStreamUrl != null && _lastStreamUrl.equals(streamUrl)) {
            if (_isPreparing) {
                sendBufferingToListeners();
                return;
            }
            try {
                if ((_mediaPlayer != null && _mediaPlayer.isPlaying()) || (_streamPlayer != null && _streamPlayer.isPlaying())) {
                    sendPlayingToListeners();
                    return;
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "IllegalStateException while checking if stream should play.", e);
            }
        }

        // regardless we'll reset the metadata
        _lastMetadata = ""; //$NON-NLS-1$
        _preRollUrl = preRollUrl;

        // request audio focus, and give up on playing if it is not granted
        if (!_hasAudioFocus) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int audioRequest = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (audioRequest != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Toast.makeText(this, R.string.mediaplayer_audiofocus_request_failed, Toast.LENGTH_LONG).show();
                return;
            } else {
                _hasAudioFocus = true;
            }
        }

        // create a new media player or retrieve existing
        if (_isPreparing || (_useStreamPlayer && (streamType == StreamType.LIVE_STREAM || _forceStreamPlayer)
                    && _streamPlayer == null) || (!_useStreamPlayer && _mediaPlayer == null)
                || ((streamType != StreamType.LIVE_STREAM || !_forceStreamPlayer) && _mediaPlayer == null)) {
            initializeMediaPlayer(streamType);
        }

        _lastStreamUrl = streamUrl;
        _lastStreamType = streamType;
        _lastStreamUsesMetadata = captureMetadata;
        _isPreparing = true;
        _isCancelled = false;

        if (captureMetadata) {
            try {
                if (_proxy == null) {
                    _proxy = MetadataStreamProxy.newInstance(this);
                    _proxy.start();
                } else if (!_proxy.isAlive()) {
                    _proxy.stop();
                    _proxy.start();
                }
            } catch (IOException e) {
                Log.e(TAG, "Unable to start proxy: " + e.getMessage(), e);
                // If the proxy cannot start, the stream is played directly, without metadata.
                captureMetadata = false;
            }
        }

        if (_preRollUrl != null) {
            _isInPreRoll = true;
            // The pre-roll is always played without the proxy. Its completion handler then starts
            // _lastStreamUrl on the same player.
            new PlayMPTask(_mediaPlayer, _streamPlayer).execute(_preRollUrl, "no");
        } else {
            new PlayMPTask(_mediaPlayer, _streamPlayer).execute(_lastStreamUrl, (captureMetadata ? "yes" : "no")); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Listeners are told about buffering right away. The playing state follows from onPrepared
        // or onPlaying.
        sendBufferingToListeners();
    }

    /**
     * Stops playing the current stream and emits an 'isStopped' call to listeners.
     * @return True if stopped, false if stop execution failed.
     */
    public boolean stop() {
        boolean rc = true;
        hideNotification();
        _isPaused = false;
        // The condition picks the player that matches the current path: the StreamPlayer for live
        // or forced streams on API 16+, and otherwise the MediaPlayer.
        if (_useStreamPlayer && (_lastStreamType == StreamType.LIVE_STREAM || _forceStreamPlayer)
                ? _streamPlayer != null : _mediaPlayer != null) {
            // Stopping mid-prepare tears the player down and builds a fresh one instead of calling
            // stop(), because stop() is not valid while a MediaPlayer is preparing. The old player
            // is released, so its pending prepared callback never starts playback.
            if (_isPreparing) {
                // if MP was cancelled while preparing,
                // prevent play from occurring once prepared is finished
                initializeMediaPlayer(_lastStreamType);
                sendStoppedToListeners();
            } else {
                try {
                    if (_mediaPlayer != null) {
                        _mediaPlayer.stop();
                    }
                    if (_streamPlayer != null) {
                        _streamPlayer.stop();
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "IllegalStateException while stopping stream.", e);
                    rc = false;
                }
                if (_mediaPlayer != null) {
                    _mediaPlayer.reset();
                }
                _lastMetadata = ""; //$NON-NLS-1$
                sendStoppedToListeners();
            }
        }
        return rc;
    }

    /**
     * Pauses the current stream and emits an 'isPaused' call to listeners.
     * @return True if paused, false if pause failed.
     */
    public boolean pause() {
        boolean rc = false;
        if (_useStreamPlayer && (_lastStreamType == StreamType.LIVE_STREAM || _forceStreamPlayer)
                ? _streamPlayer != null : _mediaPlayer != null) {
            // A pause during preparation is only recorded. The prepared callback then reports
            // paused instead of starting playback.
            if (_isPreparing) {
                _pauseWhenPrepared = true;
                _isPaused = true;
                rc = true;
            } else {
                rc = true;
                try {
                    if (_mediaPlayer != null) {
                        _mediaPlayer.pause();
                    }
                    if (_streamPlayer != null) {
                        _streamPlayer.pause();
                    }
                    sendPausedToListeners();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "IllegalStateException while pausing stream.", e);
                    rc = false;
                }
                // _isPaused is set only when the pause call succeeded.
                _isPaused = rc;
            }
        }
        return rc;
    }

    /**
     * Resumes the current (paused) stream and emits an 'isPlaying' call to listeners.
     * @return True if 'play' was issued, false if play failed.
     */
    public boolean resume() {
        boolean rc = false;
        _pauseWhenPrepared = false;
        _isPaused = false;
        // A resume during preparation needs no call to the player. Clearing the pause flags above
        // is enough for the prepared callback to start playback.
        if (_isPreparing) {
            rc = true;
        } else if (_useStreamPlayer && (_lastStreamType == StreamType.LIVE_STREAM || _forceStreamPlayer)
                ? _streamPlayer != null : _mediaPlayer != null) {
            rc = true;
            try {
                if (_mediaPlayer != null) {
                    _mediaPlayer.start();
                }
                if (_streamPlayer != null) {
                    _streamPlayer.resume();
                }
                sendPlayingToListeners();
            } catch (IllegalStateException e) {
                Log.e(TAG, "IllegalStateException while resuming stream.", e);
                rc = false;
            }
        }
        return rc;
    }

    /**
     * Returns the URL of the currently playing stream.
     * @return The URL of the currently playing stream.
     */
    public String getStreamUrl() {
        return _lastStreamUrl;
    }

    /**
     * Returns the stream type of currently playing media.
     * @return The type of stream being played.
     */
    public StreamType getStreamType() {
        return _lastStreamType;
    }

    /**
     * Returns the last known metadata of the media stream.
     * @return Empty string if no metadata.
     */
    public String getMetadata() {
        return _lastMetadata;
    }

    /**
     * Returns the last known complete metadata set provided by the stream.
     * @return Null if no metadata.
     */
    public Map<String, String> getFullMetadata() {
        return _fullMetadata;
    }

    /**
     * If current stream is buffering since the user issued a 'play' or 'user pressed pause earlier'.
     * @return True if the stream is preparing to play, false if play has terminated.
     */
    public boolean isBuffering() {
        return !_pauseWhenPrepared && !_isPaused && (_streamPlayer != null || _mediaPlayer != null) && _isPreparing;
    }

    /**
     * If current stream is playing.
     * @return True if we are buffering, preparing to play, or playing.
     */
    public boolean isPlaying() {
        // A pending or actual pause counts as not playing, and preparation counts as playing, so a
        // stream that is buffering reports true.
        if (_pauseWhenPrepared || _isPaused || (_streamPlayer == null && _mediaPlayer == null)) {
            return false;
        } else if (_isPreparing) {
            return true;
        } else {
            try {
                // If both players exist, the MediaPlayer is the one asked.
                if (_mediaPlayer != null) {
                    return _mediaPlayer.isPlaying();
                } else if (_streamPlayer != null) {
                    return _streamPlayer.isPlaying();
                } else {
                    return false;
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "IllegalStateException while checking if playing.", e);
                return false;
            }
        }
    }

    public boolean isPaused() {
        return _isPaused;
    }

    /**
     * If true, the last termination of playback wasn't forced by pause/stop, but was the result of running to completion.
     * @return See description.
     */
    public boolean wasCompleted() {
        return _wasCompleted;
    }

    /**
     * Gets the current playback position.
     * @return The current media position, in milliseconds.
     */
    public int getCurrentPosition() {
        return _mediaPlayer != null
                ? _mediaPlayer.getCurrentPosition()
                : _streamPlayer != null
                    ? _streamPlayer.getCurrentPosition()
                    : 0;
    }

    /**
     * Gets the duration of the current stream.
     * @return The duration of the current stream, in milliseconds.
     */
    public int getDuration() {
        int duration = 0;
        if (_useStreamPlayer && (_lastStreamType == StreamType.LIVE_STREAM || _forceStreamPlayer)) {
            // Duration is not read during preparation, because the player cannot report it yet. In
            // that case the result is 0.
            if (!_isPreparing && _streamPlayer != null) {
                duration = _streamPlayer.getDuration();
            }
        } else if (!_isPreparing && _mediaPlayer != null) {
            duration = _mediaPlayer.getDuration();
        }
        return duration;
    }

    /**
     * Seeks to a specific position.
     * @param position The millisecond at which playback will be seeked.
     */
    public void seekTo(int position) {
        if (_useStreamPlayer && (_lastStreamType == StreamType.LIVE_STREAM || _forceStreamPlayer)) {
            if (_streamPlayer != null) {
                _streamPlayer.seekTo(position);
            }
        } else if (_mediaPlayer != null) {
            try {
                _mediaPlayer.seekTo(position);
            } catch (IllegalStateException e) {
                Log.e(TAG, "IllegalStateException while seeking to position.", e);
            }
        }
    }

    public void setForceStreamPlayer(boolean forceStreamPlayer) {
        _forceStreamPlayer = forceStreamPlayer;
    }

    private static final String META_IGNORE_1 = "BREAK -";
    private static final String META_IGNORE_2 = "TARGETED -";
    private static final String META_IGNORE_3 = "ENDBREAK -";
    private static final String META_IGNORE_4 = "TARGETSPOT -";
    private static final String META_IGNORE_5 = "NORMAL -";
    private static final String META_PARSE_CHAR = "~";
    private static final String M3U = ".m3u";
    private static final String PLS = ".pls";

    /**
     * Both players are released first, so at most one exists after this method. The state flags
     * are reset for the new player.
     */
    private void initializeMediaPlayer(StreamType streamType) {
        // release any existing players
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        if (_streamPlayer != null) {
            _streamPlayer.release();
            _streamPlayer = null;
        }

        // create a new media player
        if (_useStreamPlayer && (streamType == StreamType.LIVE_STREAM || _forceStreamPlayer)) {
            _streamPlayer = new StreamPlayer();
            _streamPlayer.setListener(this);
        } else {
            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setOnBufferingUpdateListener(this);
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnErrorListener(this);
            _mediaPlayer.setOnInfoListener(this);
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnSeekCompleteListener(this);
            _mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        }

        _isPaused = false;
        _isCancelled = false;
        _isPreparing = false;
        _isInPreRoll = false;
        _lastMetadata = ""; //$NON-NLS-1$
    }

    private void showNotification() {
        if (_notification != null) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(R.id.mediaservice_notification, _notification);
        }
    }

    private void hideNotification() {
        if (_notification != null) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(R.id.mediaservice_notification);
        }
    }

    /**
     * Listen for headphone disconnect event.
     */
    private NoisyAudioStreamReceiver _noisyAudioStreamReceiver;
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // When headphones are unplugged, live streams are stopped and on-demand media is
                // paused.
                if (_lastStreamType == StreamType.LIVE_STREAM) {
                    stop();
                } else {
                    pause();
                }
            }
        }
    }

    /**
     * The type decides which player is used, whether the phone or headphone handlers stop or
     * pause, and whether buffering percentages are forwarded to listeners.
     */
    public static enum StreamType {
        /** A live stream; played with the stream player where available. */
        LIVE_STREAM,
        /** On-demand media such as a podcast. */
        PODCAST,
        /** An alarm resource from the raw res folder. */
        ALARM
    }

}
