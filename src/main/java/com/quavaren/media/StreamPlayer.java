/*
 * Streams audio from a URL and plays it through an AudioTrack, decoding it with MediaExtractor and
 * MediaCodec on an AsyncTask thread. play() starts a PlayerTask and a Timer that checks progress
 * once a second; pause, resume, seekTo and the position getters go to the current task. The decode
 * loop, the timer task and the caller's thread share _state, _doStop and the buffer counters.
 * Events reach the listener as messages through _handler, so callbacks run on the thread that
 * built the player. Call setDataSource before play(), and release() to stop the timer and free the
 * decoder.
 */
package com.quavaren.media;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class StreamPlayer {

	/**
	 * Each callback runs from _handler's callback, on the thread that built this player, not on
	 * the decoder or timer thread.
	 */
	public interface StreamPlayerListener {

		public void onPlaying(StreamPlayer player);
		
		public void onCompletion(StreamPlayer player);

		public void onBuffering(StreamPlayer player);
		
		public void onBufferingUpdate(StreamPlayer player, int percent);
		
		public void onError(StreamPlayer player);
	}

	// Variables
    private static final String TAG = StreamPlayer.class.getSimpleName();
    /**
     * Target length of audio the AudioTrack buffer holds, turned into bytes by
     * calculateAudioBufferSize.
     */
    private static final long AUDIO_TRACK_BUFFER_TIME_MS = 750; //.75s
    /**
     * Interval of the stall check: when the decoder makes no input request in one whole period
     * while PLAYING, the player reports buffering.
     */
    private static final long CHECK_PROGRESS_PERIOD = 1000; //1s
	
	private final Handler _handler;
	private PlayerTask _playerTask;
	
    private String _streamUrl;
    private StreamPlayerListener _listener;
    
    /**
     * Incremented by the decoder thread on each input buffer request and compared by the timer
     * task with _lastInputBufferIndex, its value at the previous tick.
     */
    private int _bufferIndexCheck;
    private Timer _timer;
    private CheckProgressTimerTask _timerTask;		
	
	/**
	 * Message codes sent by the timer and decoder threads and turned into listener calls by
	 * _handler.
	 */
	private static final int MESSAGE_BUFFERING = 1;
	private static final int MESSAGE_PLAYING = 2;
	private static final int MESSAGE_COMPLETION = 3;
	private static final int MESSAGE_ERROR = 4;
	private static final int MESSAGE_BUFFERING_UPDATE = 5;
	
	private int _inputBufferIndex;
	private int _lastInputBufferIndex;
	
	/**
	 * Volatile because stop() sets it on the caller's thread while the decode loop reads it each
	 * pass.
	 */
	private volatile boolean _doStop = false;
	
	/**
	 * Result of doInBackground: NORMAL posts completion, ERROR posts an error, BUFFER restarts
	 * play(), and CANCELLED leads to onCancelled instead.
	 */
	private static enum StreamStopCause {
		NORMAL, BUFFER, ERROR, CANCELLED
	}
	
	public static enum PlayerState {
		BUFFERING, STOPPED, PLAYING
	}
	
	private PlayerState _state = PlayerState.STOPPED;

	// Public Methods
	public StreamPlayer() {
		
		// Handler(Callback) binds to the calling thread's Looper, so the player must be built on a
		// thread that has one.
		this._handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_BUFFERING:
					if (_listener != null) {
						_listener.onBuffering(StreamPlayer.this);
					}
					break;
				case MESSAGE_BUFFERING_UPDATE:
					if (_listener != null) {
						_listener.onBufferingUpdate(StreamPlayer.this, ((Integer) msg.obj));
					}
					break;
				case MESSAGE_PLAYING:
					if (_listener != null) {
						_listener.onPlaying(StreamPlayer.this);
					}
					break;
				case MESSAGE_ERROR:
					if (_listener != null) {
						_listener.onError(StreamPlayer.this);
					}
					break;
				case MESSAGE_COMPLETION:
					if (_listener != null) {
						_listener.onCompletion(StreamPlayer.this);
					}
					break;
				// Returning false leaves codes not listed here to the Handler's default handling.
				default:
					return false;
				}
				return true;
			}
		});
	}
	
	public void setListener(StreamPlayerListener listener) {
		this._listener = listener;		
	}
	
	public void setDataSource(String streamUrl) {
		this._streamUrl = streamUrl;
	}
	
	/**
	 * Counters are reset before the timer starts; with _lastInputBufferIndex at -1 and
	 * _bufferIndexCheck at 0, the first tick cannot report a stall. Any running task is cancelled,
	 * and its onCancelled frees its own codec and track.
	 */
	public void play() {
		
		_state = PlayerState.BUFFERING;
		_doStop = false;
		_bufferIndexCheck = 0;
		_lastInputBufferIndex = -1;
		if (_playerTask != null) {
			_playerTask.cancel(true);
		}
		if (_timer == null) {
			_timer = new Timer();
		}
		if (_timerTask != null) {
			_timerTask.cancel();
		}
		_timerTask = new CheckProgressTimerTask();
		// First tick runs at once, then every CHECK_PROGRESS_PERIOD ms on the Timer's own thread.
		_timer.scheduleAtFixedRate(_timerTask, 0, CHECK_PROGRESS_PERIOD);
		_playerTask = new PlayerTask();
		_playerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
	}
	
	public void pause() {
		if (_playerTask != null) {
			_playerTask.pause();
		}
	}
	
	public void resume() {
		if (_playerTask != null) {
			_playerTask.resume();
		}
	}
	
	/**
	 * Does not cancel the task: the decode loop sees _doStop on its next pass, returns NORMAL, and
	 * onPostExecute frees resources and posts completion. The Timer is kept so play() can reuse
	 * it.
	 */
	public void stop() {
		_doStop = true;
		if (_timerTask != null) {
			_timerTask.cancel();
			_timerTask = null;
		}
	}
	
	/**
	 * Cancelling the task makes onCancelled free its resources once doInBackground returns; the
	 * Timer is nulled so the next play() creates a new one.
	 */
	public void release() {
		if (_playerTask != null) {
			_playerTask.cancel(true);
			_playerTask = null;
		}
		if (_timer != null) {
			_timerTask = null;
			_timer.cancel();
			_timer = null;
		}		
	}
	
	public boolean isPlaying() {
		return _state == PlayerState.PLAYING;
	}
	
	public int getCurrentPosition() {
		return (_playerTask != null) ? _playerTask.getCurrentPosition() : 0;
	}
	
	/**
	 * -1 when no task exists, while a task with unknown duration gives 0.
	 */
	public int getDuration() {
		return (_playerTask != null) ? _playerTask.getDuration() : -1;
	}
	
	public void seekTo(long millis) {
		if (_playerTask != null) {
			_playerTask.seekTo(millis);
		}
	}
	
	// Inner Classes
	private class CheckProgressTimerTask extends TimerTask {

		@Override
		public void run() {

			// An unchanged counter means the decoder asked for no input buffer since the last
			// tick. The check only runs in PLAYING, and the decode loop sets PLAYING again at its
			// next written chunk.
			if (_lastInputBufferIndex == _bufferIndexCheck && _state == PlayerState.PLAYING) {
				Log.d(TAG, "Check Progress - Buffering");
				_state = PlayerState.BUFFERING;
				_handler.sendEmptyMessage(MESSAGE_BUFFERING);
			}
			_lastInputBufferIndex = _bufferIndexCheck;
			// Wraps the counter after 9999; the next tick compares against the value stored just
			// above it.
			if (_bufferIndexCheck > 9999) {
				_bufferIndexCheck = 0;
			}
		}
	}

	
	/**
	 * Owns the extractor, codec and AudioTrack for one play() call; they are made in
	 * doInBackground and freed in releaseResources on the AsyncTask's result thread.
	 */
	class PlayerTask extends AsyncTask<Void, Void, StreamStopCause> {
    	
    	private MediaExtractor _extractor;
    	private MediaCodec _codec;
    	private AudioTrack _audioTrack;
    	private long _durationUs = -1;
    	/**
    	 * Starts at -1 so the first percent computed always differs and is sent.
    	 */
    	private int _bufferingPercent = -1;
    	private long _seekOffset = 0;
    	/** A seek target in microseconds that the decoder thread has yet to carry out, or -1. */
    	private final AtomicLong _seekToUs = new AtomicLong(-1);
    	
    	public void pause() {
    		if (_audioTrack != null && _audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
    			_audioTrack.pause();
    		}
    	}
    	
    	public void resume() {
    		if (_audioTrack != null && _audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
    			_audioTrack.play();
    		}
    	}
    	
    	/**
    	 * Integer division makes the position move in whole seconds: 66150 frames at 44100 Hz
    	 * gives 1 * 1000 = 1000 ms, plus _seekOffset.
    	 */
    	public int getCurrentPosition() {
    		return (_audioTrack != null) ? (int)_seekOffset + (_audioTrack.getPlaybackHeadPosition() / _audioTrack.getSampleRate() * 1000) : 0;
    	}
    	
    	public int getDuration() {
    		// Returns 0 while the duration is unknown, because _durationUs starts at -1 and -1 /
    		// 1000 truncates to 0.
    		return (int) (_durationUs / 1000);
    	}
    	
    	@SuppressWarnings("deprecation")
		public void seekTo(long millis) {
    		// The track exists only once doInBackground has set it up, so a seek made before that
    		// is dropped.
    		if (_extractor != null && _audioTrack != null) {
    			// The extractor takes microseconds, so millis times 1000. The decoder thread seeks
    			// at its next pass, as the extractor and codec may not be used from two threads.
    			_seekToUs.set(millis * 1000);
    		}
    	}
    	
    	@Override
		protected void onPreExecute() {
    		// Runs on the thread that called executeOnExecutor, before doInBackground starts.
    		if (!isCancelled()) {
	    		_state = PlayerState.BUFFERING;
	    		_handler.sendEmptyMessage(MESSAGE_BUFFERING);
    		}
		}

    	@SuppressWarnings("deprecation")
		@Override
    	protected StreamStopCause doInBackground(Void... params) {
    		
    		// Cancellation is checked before and after setDataSource, as opening a network URL can
    		// block for a while.
    		if (isCancelled()) {
    			return StreamStopCause.CANCELLED;
    		}
    		
			this._extractor = new MediaExtractor();
			
			
    		try {
    			this._extractor.setDataSource(_streamUrl);
    		} catch (IOException e) {
    			Log.e(TAG, "Failed to instantiate MediaExtractor: " + e.getMessage(), e);
    			return StreamStopCause.ERROR;
    		}
    		
    		if (isCancelled()) {
    			return StreamStopCause.CANCELLED;
    		}
    		
    		if (_doStop) {
    			return StreamStopCause.NORMAL;
    		}
    		
    		// Only track 0 is read; its format sets the decoder type, the duration and the first
    		// AudioTrack's rate and channels.
    		MediaFormat format = _extractor.getTrackFormat(0);
    		String mime = format.getString(MediaFormat.KEY_MIME);
    		
    		if(format.containsKey(MediaFormat.KEY_DURATION)) {
    			_durationUs = format.getLong(MediaFormat.KEY_DURATION);
    		}
    		
    		try {
    			_codec = MediaCodec.createDecoderByType(mime);
    		} catch (IOException e) {
    			return StreamStopCause.ERROR;
    		}
    		// No surface and no flags, as the output is raw audio that this loop copies into the
    		// AudioTrack itself.
    		_codec.configure(format, null, null, 0);
    		_codec.start();
    		
    		ByteBuffer[] codecInputBuffers = _codec.getInputBuffers();
    		ByteBuffer[] codecOutputBuffers = _codec.getOutputBuffers();
    		
    		// configure AudioTrack
    		int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    		// Any count above one is played as stereo; one channel is played as mono.
    		int channelConfig = (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) > 1) 
    				? AudioFormat.CHANNEL_OUT_STEREO 
    				: AudioFormat.CHANNEL_OUT_MONO;
    		
            int audioTrackBufferSize = calculateAudioBufferSize(format, AUDIO_TRACK_BUFFER_TIME_MS);
            Log.d(TAG, "Calculated Audio Track Buffer Size: " + audioTrackBufferSize +
            			" at " + sampleRate + "Hz " + ((channelConfig == AudioFormat.CHANNEL_OUT_STEREO) ? "stereo" : "mono") );
    		
			// The track is started before data arrives; in MODE_STREAM it plays what later write
			// calls give it.
			this._audioTrack = new AudioTrack(	AudioManager.STREAM_MUSIC,
												sampleRate, channelConfig,
												AudioFormat.ENCODING_PCM_16BIT,
												audioTrackBufferSize, AudioTrack.MODE_STREAM
											);
			this._audioTrack.play();

			_extractor.selectTrack(0);

            // start decode loop
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    		
    		// Each dequeue call below can wait up to 10 ms (10000 µs) for a buffer.
    		final long kTimeOutUs = 10000;
    		boolean sawInputEOS = false;
    		boolean sawOutputEOS = false;
    		int noOutputCounter = 0;
    		// Passes without non-empty output before the loop gives up with ERROR; paused passes
    		// are not counted.
    		int noOutputCounterLimit = 50;

    		// Exits on cancellation, output end of stream, 50 passes without output, or stop().
    		while (!isCancelled() && !sawOutputEOS && noOutputCounter < noOutputCounterLimit && !_doStop) {
    			
    			// getAndSet takes the seek request and clears it in one step, so of several seeks
    			// made between passes only the last is carried out.
    			long seekToUs = _seekToUs.getAndSet(-1);
    			if (seekToUs >= 0) {
    				// Track and codec are flushed so no audio from before the seek plays; a paused
    				// track stays paused.
    				boolean wasPlaying = _audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    				_audioTrack.pause();
    				_audioTrack.flush();
    				_codec.flush();
    				// The offset keeps getCurrentPosition relative to the seek target, because flush
    				// restarts the head position.
    				_seekOffset = seekToUs / 1000;
    				_extractor.seekTo(seekToUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    				sawInputEOS = false;
    				if (wasPlaying) {
    					_audioTrack.play();
    				}
    			}
    			// a paused track is not counted as missing output
    			if (_audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PAUSED) {
    				noOutputCounter++;
    			}
    			// read a buffer before feeding it to the decoder
    			if (!sawInputEOS) {
    				// The counter rises whether or not a buffer was free, so the timer sees a
    				// stall only when this call is not reached at all.
    				_inputBufferIndex = _codec.dequeueInputBuffer(kTimeOutUs);
    				_bufferIndexCheck++;
    				if (_inputBufferIndex >= 0) {
    					ByteBuffer dstBuf = codecInputBuffers[_inputBufferIndex];
    					int sampleSize = _extractor.readSampleData(dstBuf, 0 /* offset */);
    					long presentationTimeUs = 0;
    					// A negative size means the extractor has no more samples; an empty buffer
    					// flagged END_OF_STREAM is queued so the codec can flush its output.
    					if (sampleSize < 0) {
    						Log.d(TAG, "Got input EOS");
    						sawInputEOS = true;
    						sampleSize = 0;
    					} else {
    						presentationTimeUs = _extractor.getSampleTime();
    					}

    					_codec.queueInputBuffer( _inputBufferIndex, 0 /* offset */, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0 );

    					if (!isCancelled()) {
    						// update buffering percent
	    					int bufferingPercent = (int)(100f * ((_durationUs > 0) 
	    							? (((double) presentationTimeUs + _extractor.getCachedDuration())) / _durationUs
	    							: 0));
	    					// Example: sample at 30,000,000 µs plus 10,000,000 µs cached over a
	    					// 120,000,000 µs duration gives 33. A message is sent only when the
	    					// whole percent changes.
	    					if (_bufferingPercent != bufferingPercent) {
	    						_bufferingPercent = bufferingPercent;
	    						_handler.sendMessage(Message.obtain(_handler, MESSAGE_BUFFERING_UPDATE, Integer.valueOf(bufferingPercent)));
	    						Log.d(TAG, "Buffer Update: " + bufferingPercent + "%");
	    					}
    					}
    					
    					// We had a valid packet that was fed to the decoder successfully
    					if (!sawInputEOS) {
    						_extractor.advance();
    					}
    				} else {
    					Log.d(TAG, "No available input buffer.");
    				}
    			}
    			
    			if (isCancelled()) {
    				return StreamStopCause.CANCELLED;
    			}
    			
    			// check decoded data after attempting to decode
    			int res = _codec.dequeueOutputBuffer(info, kTimeOutUs);
    			// Non-negative values are output buffer indices; negative values are status codes
    			// handled below.
    			if (res >= 0) {
    				// valid data received from the decoder
    				if (info.size > 0) {
    					noOutputCounter = 0;
    				}
    				ByteBuffer buf = codecOutputBuffers[res];
    				// Copies exactly info.size bytes of PCM from the codec buffer, so the buffer
    				// can go back to the codec right after.
    				final byte[] chunk = new byte[info.size];
    				buf.get(chunk);
    				buf.clear();

    				if(chunk.length > 0){
    					_audioTrack.write(chunk, 0, chunk.length);
	    				// PLAYING is sent on the change into that state only, not for each chunk.
	    				if (!isCancelled() && _state != PlayerState.PLAYING) {
	    					_state = PlayerState.PLAYING;
	    					// simulate start event
	    					_handler.sendEmptyMessage(MESSAGE_PLAYING);
	    				}
    				}
    				_codec.releaseOutputBuffer(res, false);
    				// The end flag can come on the last buffer, so it is checked after that
    				// buffer's data is written.
    				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
    					Log.d(TAG, "Got output EOS");
    					sawOutputEOS = true;
    				}
    			} else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
    				Log.d(TAG, "Output buffers have changed.");
    				// The old array is stale after this status; indices from later dequeue calls
    				// refer to the new one.
    				codecOutputBuffers = _codec.getOutputBuffers();
    			}
    			else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
    				format = _codec.getOutputFormat();

    				Log.d(TAG, "Output format has changed to " + format);
    				int newSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    				int newChannelConfig = (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) > 1)
    		    				? AudioFormat.CHANNEL_OUT_STEREO 
    		    				: AudioFormat.CHANNEL_OUT_MONO;
    		    				
    		    	// The AudioTrack is rebuilt only when rate or channel layout differs; other
    		    	// format changes keep the current track.
    		    	if (newSampleRate != sampleRate || newChannelConfig != channelConfig) {	
    		    		sampleRate = newSampleRate;
    		    		channelConfig = newChannelConfig;
    		    		this._audioTrack.pause();
    		    		this._audioTrack.flush();
    		    		this._audioTrack.release();
                        audioTrackBufferSize = calculateAudioBufferSize(format, AUDIO_TRACK_BUFFER_TIME_MS);
                        Log.d(TAG, "Calculated Audio Track Buffer Size: " + audioTrackBufferSize +
                    			" at " + sampleRate + "Hz " + ((channelConfig == AudioFormat.CHANNEL_OUT_STEREO) ? "stereo" : "mono") );
    		    		this._audioTrack = new AudioTrack(	AudioManager.STREAM_MUSIC,
										                	sampleRate, channelConfig,
										                	AudioFormat.ENCODING_PCM_16BIT,
										                	audioTrackBufferSize, AudioTrack.MODE_STREAM
										            	);
    		    		this._audioTrack.play();
    		    	}    		    	

    			} else {
    				Log.d(TAG, "dqeueueOutputBuffer returned " + res);
    			}
    		}
    		
    		// A cancelled run ends here without touching _state, leaving it to the next play().
    		if (isCancelled()) {
    			return StreamStopCause.CANCELLED;
    		}
    		
    		_state = PlayerState.STOPPED;

			// Output ended before the extractor ran out of input, so BUFFER makes onPostExecute
			// call play() again.
			if(sawOutputEOS && ! sawInputEOS){
				return StreamStopCause.BUFFER;
			}
			else if (noOutputCounter >= noOutputCounterLimit) {
				return StreamStopCause.ERROR;
			}
    		return StreamStopCause.NORMAL;
		
    	}

		@Override
		protected void onCancelled(StreamStopCause result) {
			Log.d(TAG, "onCancelled");
			releaseResources();
		}

		@Override
		protected void onPostExecute(StreamStopCause result) {
			Log.d(TAG, "onPostExecute: " + result.name());
			releaseResources();
			switch(result) {
				// BUFFER has no message: the restarted play() sends BUFFERING from its new task's
				// onPreExecute.
				case NORMAL: _handler.sendEmptyMessage(MESSAGE_COMPLETION);
							 break;
				case ERROR: _handler.sendEmptyMessage(MESSAGE_ERROR);
							break;
				case BUFFER:
					Log.d(TAG, "Stopped because got output end of stream, attempting to reconnect.");
					play();
			}
		}
		
		/**
		 * Each object is nulled after release, so a later call skips it.
		 */
		private void releaseResources() {
			
			if (_audioTrack != null) {
				_audioTrack.pause();
				_audioTrack.flush();
				_audioTrack.release();
				_audioTrack = null;
			}
			
			if (_codec != null) {
				_codec.stop();
				_codec.release();
				_codec = null;
			}
			
			if (_extractor != null) {
	    		_extractor.release();
	    		_extractor = null;
			}
		}
    }	
	
    /**
     * Example: stereo at 44100 Hz gives frameSize 4 and 176400 bytes per second; 750 ms makes
     * 132300, already a multiple of 4, so the result is 132304.
     */
    private static int calculateAudioBufferSize(MediaFormat format, long millis) {
        int frameSize = 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int bytesPerSecond = frameSize * format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        // calculate buffer size as requested bytes rounded up to the nearest frameSize.
        int bufferSize = (int) (bytesPerSecond * millis / 1000);
        // Adds one frame minus the remainder, which gives a whole number of frames and adds a full
        // frame when the remainder is zero.
        return bufferSize + frameSize - (bufferSize % frameSize);
    }	
}
