/*
 * Records a short microphone clip, plays it back, and sends it either as an email attachment or,
 * in "ldr" mode, as an HTTP file upload with optional contact details. The factory methods put
 * their options in the arguments bundle. onCreate reads that bundle to pick the mode and the
 * output file path. Recording is capped by a countdown driven by a Handler. Playback of the clip
 * or of an example link goes through a MediaService that is bound in onStart and unbound in
 * onStop. In ldr mode, a live stream that was playing when recording or playback began is
 * remembered and resumed afterwards, and upload results arrive through the HttpPostFileTask
 * listener callbacks.
 */
package com.talvetix.core;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetix.corelibrary.R;
import com.talvetix.ldr.HttpPostFileTask;
import com.talvetix.ldr.LdrAlertDialogFragment;
import com.talvetix.media.MediaService;
import com.talvetix.media.MediaServiceListener;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ProgressDialogFragment;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordFragment extends Fragment implements View.OnClickListener, MediaServiceListener,
	LdrAlertDialogFragment.LdrAlertDialogListener, HttpPostFileTask.HttpPostFileTaskListener
{
	private static final String TAG = RecordFragment.class.getSimpleName();

	/**
	 * The countdown starts from this value. The updater shows 10, 9, ... 0 one second apart and
	 * stops recording on the tick that shows 0, about ten seconds after the start.
	 */
	private static final int RECORDING_TIME_LIMIT = 10; // seconds
	/**
	 * MIME type sent with the upload. It matches the MPEG_4/AAC settings used in ldr mode, which
	 * is the only mode that uploads.
	 */
	private static final String AUDIO_MIME_TYPE = "audio/mp4";
	/**
	 * Form field names for the upload. The file goes under POST_PARAMETER_FILE, and the other
	 * names key the parameter map built in the dialog's onComplete.
	 */
	private static final String POST_PARAMETER_FILE = "audio";
	private static final String POST_PARAMETER_SERVICE = "service";
	private static final String POST_PARAMETER_CONTACT = "contact";
	private static final String POST_PARAMETER_NAME = "name";
	private static final String POST_PARAMETER_SONG_ID = "song_id";

	private boolean _isLdr = false;
	private String _contentLink;
	private String _exampleLink;
	private String _postLink;
	private String _emailAddress;
	/**
	 * URL of a live stream that was playing when ldr recording or playback began, or null when
	 * there is nothing to resume. checkMainStreamStatus sets it and restartMainStream clears it.
	 */
	private String _restartLiveStream = null;
	
	private MediaService _mediaService;
	private MediaRecorder _mediaRecorder;
	private ImageButton _recordButton;
	private ImageButton _previewButton;
	private ImageButton _playExampleButton;
	private TextView _recordingStatus;
	private String _filePath;
	private boolean _isRecording = false;
	private boolean _isPlaying = false;
	/**
	 * Gates both preview and send. It becomes true only after a successful stop(), and false again
	 * after a failed stop() or an accepted upload.
	 */
	private boolean _hasRecorded = false;
	/**
	 * Progress dialog shown during an upload; it is null whenever no upload dialog is showing.
	 */
	private ProgressDialogFragment _progressFragment;
	private String _songId;
		
	/**
	 * Email-mode factory. emailAddress may hold several addresses separated by commas; they are
	 * split when the send intent is built.
	 */
	public static RecordFragment newInstance(String emailAddress)
	{
		RecordFragment fragment = new RecordFragment();

		Bundle args = new Bundle(1);
		args.putString("emailAddress", emailAddress);
		fragment.setArguments(args);

		return fragment;
	}
	
	public static RecordFragment newLdrInstance(String contentLink, String exampleLink, String postLink)
	{
		RecordFragment fragment = new RecordFragment();

		Bundle args = new Bundle(4);
		args.putBoolean("ldr", true);
		args.putString("contentLink", contentLink);
		args.putString("exampleLink", exampleLink);
		args.putString("postLink", postLink);
		fragment.setArguments(args);

		return fragment;
	}
	
	/**
	 * Ldr factory that also styles the screen. onCreateView applies the styling only when the
	 * "headerText" key exists, and a non-empty songId is added to the upload parameters.
	 */
	public static RecordFragment newLdrInstance(String contentLink, String exampleLink, String postLink, String headerText, int headerBackgroundColor, int textColor, int backgroundResource, String songId)
	{
		RecordFragment fragment = new RecordFragment();

		Bundle args = new Bundle(9);
		args.putBoolean("ldr", true);
		args.putString("contentLink", contentLink);
		args.putString("exampleLink", exampleLink);
		args.putString("postLink", postLink);
		args.putString("headerText", headerText);
		args.putInt("headerBackgroundColor", headerBackgroundColor);
		args.putInt("textColor", textColor);
		args.putInt("backgroundResource", backgroundResource);
		args.putString("songId", songId);
		fragment.setArguments(args);

		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null)
		{
			// getBoolean yields false for a missing key, so a bundle from newInstance selects
			// email mode.
			_isLdr = args.getBoolean("ldr");
			if (_isLdr)
			{
				_contentLink = args.getString("contentLink");
				_exampleLink = args.getString("exampleLink");
				_postLink = args.getString("postLink");
				_songId = args.getString("songId");
			}
			else
				_emailAddress = getArguments().getString("emailAddress");
		}
		
		// Each mode writes to one fixed file in the app's external files directory, so every new
		// recording overwrites the previous one.
		File path = new File(getActivity().getExternalFilesDir(null), getString(_isLdr ? R.string.record_ldr_filename : R.string.record_filename));
		_filePath = path.getPath();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The two modes use different layouts; only the ldr layout supplies the web view and the
		// example button used below.
		View view = inflater.inflate(_isLdr ? R.layout.fragment_record_ldr : R.layout.fragment_record, container, false);
		
		// Consume touches so they don't pass through to views underneath
		view.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		_recordButton = (ImageButton)view.findViewById(R.id.recordButton);
		_recordButton.setOnClickListener(this);
		_previewButton = (ImageButton)view.findViewById(R.id.previewButton);
		_previewButton.setOnClickListener(this);
		view.findViewById(R.id.sendButton).setOnClickListener(this);
		_recordingStatus = (TextView)view.findViewById(R.id.recordingStatus);
		
		// In email mode _playExampleButton stays null, which is why the stop and stopped paths
		// check it before use.
		if (_isLdr)
		{
			((WebView)view.findViewById(R.id.recordWebView)).loadUrl(_contentLink);
			
			_playExampleButton = (ImageButton)view.findViewById(R.id.playExampleButton);
			_playExampleButton.setOnClickListener(this);
			
			Bundle args = getArguments();
			if (args.containsKey("headerText"))
			{
				TextView header = (TextView)view.findViewById(R.id.recordHeader);
				header.setText(args.getString("headerText"));
				header.setBackgroundColor(args.getInt("headerBackgroundColor"));
				header.setVisibility(View.VISIBLE);
				((TextView)view.findViewById(R.id.disclaimer)).setTextColor(args.getInt("textColor"));
				view.setBackgroundResource(args.getInt("backgroundResource"));
			}
		}
		
		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// This binding is paired with the unbindService call in onStop.
		bindToMediaService();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Pausing ends any countdown, playback and recording and frees the recorder. The next
		// startRecording then creates a fresh MediaRecorder.
		_handler.removeCallbacks(_countdownUpdater);
		stopPlaying();
		stopRecording();
		if (_mediaRecorder != null)
		{
			_mediaRecorder.release();
			_mediaRecorder = null;
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// The service is null when no connection was made yet; onStart bound it all the same, so
		// the binding is always released.
		if (_mediaService != null)
			_mediaService.unregisterListener(this);
		getActivity().unbindService(_mediaServiceConnection);
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.recordButton)
			doToggleRecording();
		else if (id == R.id.previewButton)
			doTogglePreview();
		else if (id == R.id.sendButton)
			doSendRecording();
		else if (id == R.id.playExampleButton)
			doToggleExample();
	}
	
	//
	// Recording
	//
	
	private void doToggleRecording()
	{
		if (_isRecording)
			stopRecording();
		else
			startRecording();
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	private void startRecording()
	{
		// The AAC encoder used in ldr mode needs at least GINGERBREAD_MR1. Older devices get an
		// alert and nothing is recorded.
		if (_isLdr && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.record_ldr_not_supported_title, R.string.record_ldr_not_supported_message, false);
			alert.show(getChildFragmentManager(), "alert");
			return;
		}
		
		// Any service playback is stopped before recording. In ldr mode, the URL of a playing live
		// stream is saved first so that stopRecording can resume it.
		if (_mediaService != null)
		{
			if (_isLdr)
				checkMainStreamStatus();
			_mediaService.stop();
		}
		_isPlaying = false;
		
		// The recorder is reused across recordings and configured again each time. Source, format,
		// file and encoder are set in that order because prepare() requires it.
		if (_mediaRecorder == null)
			_mediaRecorder = new MediaRecorder();
		
		_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		_mediaRecorder.setOutputFormat(_isLdr ? MediaRecorder.OutputFormat.MPEG_4 : MediaRecorder.OutputFormat.THREE_GPP);
		_mediaRecorder.setOutputFile(_filePath);
		_mediaRecorder.setAudioEncoder(_isLdr ? MediaRecorder.AudioEncoder.AAC : MediaRecorder.AudioEncoder.AMR_NB);
		try
		{
			_mediaRecorder.prepare();
		}
		catch (Exception exception)
		{
			Log.e(TAG, "Exception while preparing MediaRecorder: " + exception.getMessage(), exception);
			_mediaRecorder.release();
			_mediaRecorder = null;
			AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.record_error, false);
			alert.show(getChildFragmentManager(), "alert");
			return;
		}
		_mediaRecorder.start();
		
		_isRecording = true;
		_recordButton.setSelected(true);
		
		// The countdown restarts from the limit for every recording, and the first tick runs at
		// once.
		_countdownTime = RECORDING_TIME_LIMIT;		
		_handler.post(_countdownUpdater);
	}
	
	private void stopRecording()
	{
		// This guard makes the method a no-op when nothing is recording, so onPause, preview,
		// example playback and send can all call it unconditionally.
		if (_isRecording)
		{
			_isRecording = false;
			_handler.removeCallbacks(_countdownUpdater);
			try
			{
				_mediaRecorder.stop();
				_hasRecorded = true;
			}
			catch (RuntimeException exception)
			{
				// stop() throws when no audio was captured yet, as on a stop right after the start.
				// The file then holds no clip, and the recorder is dropped like after a failed
				// prepare().
				_hasRecorded = false;
				_mediaRecorder.release();
				_mediaRecorder = null;
			}
			_recordingStatus.setText("");
			_recordButton.setSelected(false);
			
			// Resumes the live stream saved when recording started, if there was one.
			if (_isLdr)
				restartMainStream();
		}
	}
	
	/**
	 * Countdown state shared by startRecording, stopRecording and the updater. The Handler uses
	 * the looper of the thread that creates the fragment.
	 */
	private int _countdownTime = 0;
	private Handler _handler = new Handler();
	private Runnable _countdownUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Clearing pending copies first keeps at most one tick queued even if the runnable
			// gets posted twice.
			_handler.removeCallbacks(_countdownUpdater);
			
			_recordingStatus.setText(getString(R.string.record_status_format, _countdownTime));

			_countdownTime--;

			if (_countdownTime < 0)
				stopRecording();
			else
				_handler.postDelayed(_countdownUpdater, 1000);
		}
	};
	
	//
	// Preview
	//
	
	private void doTogglePreview()
	{
		if (_isPlaying)
			stopPlaying();
		else
			startPlaying();
	}
	
	private void startPlaying()
	{
		stopRecording();
		
		// Preview needs both a connected service and a finished clip. Otherwise the click only
		// ends a running recording.
		if (_mediaService != null && _hasRecorded)
		{
			if (_isLdr)
				checkMainStreamStatus();
			_mediaService.stop();
			_mediaService.playStream(_filePath, MediaService.StreamType.PODCAST, false);
			_isPlaying = true;
			_previewButton.setSelected(true);
		}
	}
	
	private void stopPlaying()
	{
		// _isPlaying is cleared here before the service reports the stop. As a result, the later
		// onStopped call does not resume the live stream a second time.
		if (_isPlaying && _mediaService != null)
		{
			_mediaService.stop();
			// The following is here to handle the case where the play button is hit
			// again before being notified of media stopping:
			_isPlaying = false;
			_previewButton.setSelected(false);
			if (_playExampleButton != null)
				_playExampleButton.setSelected(false);
			
			if (_isLdr)
				restartMainStream();
		}
	}
	
	private void doToggleExample()
	{
		if (_isPlaying)
			stopPlaying();
		else
			startPlayingExample();
	}
	
	/**
	 * Only reachable from the ldr layout's example button, so the live stream check runs here
	 * without testing the mode.
	 */
	private void startPlayingExample()
	{
		stopRecording();
		
		if (_mediaService != null)
		{
			checkMainStreamStatus();
			_mediaService.stop();
			_mediaService.playStream(_exampleLink, MediaService.StreamType.PODCAST, false);
			_isPlaying = true;
			_playExampleButton.setSelected(true);
		}
	}
	
	private void checkMainStreamStatus()
	{
		// Only a playing LIVE_STREAM is remembered. Another stream type, such as the podcast-type
		// preview, leaves any earlier saved URL as it was.
		if (_mediaService != null && _mediaService.isPlaying())
		{
			if (_mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM)
				_restartLiveStream = _mediaService.getStreamUrl();
		}			
	} 
	
	private void restartMainStream()
	{
		if (_mediaService != null)
		{
			// The field is cleared even when the service is gone, so a saved stream is resumed at
			// most once.
			if (_restartLiveStream != null)
				_mediaService.playStream(_restartLiveStream, MediaService.StreamType.LIVE_STREAM, true);
		}
		_restartLiveStream = null;
	}
	
	//
	// Sending
	//
	
	private void doSendRecording()
	{
		// Ends a running recording first so the file is complete. Nothing is sent unless a clip
		// exists.
		stopRecording();
		
		if (_hasRecorded)
		{
			if (_isLdr)
			{
				LdrAlertDialogFragment dialog = new LdrAlertDialogFragment();
				dialog.setListener(this);
				dialog.show(getChildFragmentManager(), "alertOptions");
			}
			else
			{
				// Email mode attaches the file by URI with a type matching the THREE_GPP format. A
				// comma-separated address string such as "x,y" becomes two recipients.
				Uri attachmentUri = Uri.fromFile(new File(_filePath));
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("audio/3gpp");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.record_email_subject_format, getString(R.string.app_name)));
				emailIntent.putExtra(Intent.EXTRA_EMAIL, _emailAddress.split(","));
				emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
				startActivity(Intent.createChooser(emailIntent, getString(R.string.share_choose_email)));
			}
		}
	}
	

	/**
	 * Called when the ldr contact dialog finishes. Any contact type other than NONE needs both
	 * contact info and a name. If either is empty, an alert appears whose positive button reopens
	 * the dialog filled with what was entered.
	 */
	@Override
	public void onComplete(LdrAlertDialogFragment dialog, final LdrAlertDialogFragment.ContactType contactType, final String contactInfo, final String name)
	{
		if (contactType != LdrAlertDialogFragment.ContactType.NONE && (contactInfo == null || contactInfo.length() == 0 ||
												name == null || name.length() == 0))
		{
			AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.record_ldr_incomplete, false);
			alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener()
			{				
				@Override
				public void onAlertDialogPositiveButton(AlertDialogFragment dialog)
				{
					LdrAlertDialogFragment dialogFragment = LdrAlertDialogFragment.newInstance(contactType, contactInfo, name);
					dialogFragment.setListener(RecordFragment.this);
					dialogFragment.show(getChildFragmentManager(), "alertOptions");
				}				
				@Override
				public void onAlertDialogNegativeButton(AlertDialogFragment dialog)
				{
				}
			});
			alert.show(getChildFragmentManager(), "alert");
		}
		else
		{
			// parameters stays null for NONE with no song id, so only the file is posted. For
			// example, EMAIL with a song id posts service=email, contact, name and song_id.
			HashMap<String, String> parameters = null;
			if (contactType != LdrAlertDialogFragment.ContactType.NONE)
			{
				parameters = new HashMap<String, String>(4);
				String service = null;
				// A contact type without a mapping here leaves service unset, so only contact,
				// name and any song id are sent.
				switch (contactType)
				{
				case EMAIL:
					service = "email";
					break;
				case TEXT:
					service = "sms";
					break;
				case TWITTER:
					service = "twitter";
					break;
				default:
					break;
				}
				if (service != null)
					parameters.put(POST_PARAMETER_SERVICE, service);
				parameters.put(POST_PARAMETER_CONTACT, contactInfo);
				parameters.put(POST_PARAMETER_NAME, name);
				if (!TextUtils.isEmpty(_songId))
					parameters.put(POST_PARAMETER_SONG_ID, _songId);
			}
			else if (!TextUtils.isEmpty(_songId))
			{
				parameters = new HashMap<String, String>(1);
				parameters.put(POST_PARAMETER_SONG_ID, _songId);
			}
			
			_progressFragment = ProgressDialogFragment.newInstance(R.string.record_ldr_sending);
			// The maximum of 100 matches the percentages that onProgress receives.
			_progressFragment.setMax(100);
			_progressFragment.show(getChildFragmentManager(), "progress");
			new HttpPostFileTask(_postLink, POST_PARAMETER_FILE, AUDIO_MIME_TYPE,
				_filePath, parameters, this).execute();
		}
	}

	@Override
	public void onError(HttpPostFileTask task)
	{
		dismissProgressFragment();
		AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.record_ldr_error_sending, false);
		alert.show(getChildFragmentManager(), "alert");
	}
	
	
	@Override
	public void onComplete(HttpPostFileTask task, String json)
	{
		dismissProgressFragment();
		
		String errorMessage = null;
		try
		{
			JSONObject data = new JSONObject(json);
			if (data.has("error"))
			{
				JSONObject error = data.getJSONObject("error");
				errorMessage = "Server reported error: " + error.getString("message");
			}
			else if (data.has("save_open_mic"))
			{
				JSONObject saveOpenMic = data.getJSONObject("save_open_mic");
				if (!saveOpenMic.getBoolean("success"))
					errorMessage = "Server reported success was false: " + json;
			}
			else
				errorMessage = "Unknown response format: " + json;
		}
		catch (JSONException exception)
		{
			errorMessage = "JSONException parsing response: " + json;
		}
		
		if (errorMessage != null)
		{
			Log.e(TAG, errorMessage);
			
			AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.record_ldr_error_sending, false);
			alert.show(getChildFragmentManager(), "alert");
		}
		else
		{
			_hasRecorded = false;
			Toast.makeText(getActivity(), R.string.record_ldr_sent, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onProgress(HttpPostFileTask task, int progress)
	{
		if (_progressFragment != null)
		{
			// At 100 the bar turns indeterminate and stays shown until onComplete or onError
			// dismisses it.
			if (progress == 100)
				_progressFragment.setIndeterminate(true);
			else
				_progressFragment.setProgress(progress);
		}
	}
	
	/**
	 * Nulling the field stops later progress callbacks from touching a dismissed dialog.
	 */
	private void dismissProgressFragment()
	{
		if (_progressFragment != null)
		{
			_progressFragment.dismiss();
			_progressFragment = null;
		}
	}
	
	//
	// Handling MediaService
	//

	@Override
	public void onBuffering()
	{
	}

	@Override
	public void onBufferingUpdate(int percent)
	{
	}

	@Override
	public void onPlaying(String metaData)
	{
	}

	@Override
	public void onPaused()
	{
	}

	@Override
	public void onStopped()
	{
		if (_isPlaying && _isLdr)
			restartMainStream();
		
		_isPlaying = false;
		_previewButton.setSelected(false);
		if (_playExampleButton != null)
			_playExampleButton.setSelected(false);
	}
	
	/**
	 * _mediaService stays null until onServiceConnected runs, which is why each record and
	 * playback path checks it. The listener registered here is unregistered in onStop.
	 */
	private ServiceConnection _mediaServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			_mediaService = ((MediaService.LocalBinder)service).getService();
			_mediaService.registerListener(RecordFragment.this);
		}
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			_mediaService = null;
		}		
	};

	private void bindToMediaService()
	{
		Context context = getActivity();
		Intent mediaServiceIntent = new Intent(context, MediaService.class);
		// The service is started as well as bound, so it keeps running after onStop unbinds.
		context.startService(mediaServiceIntent);
		context.bindService(mediaServiceIntent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
	}

}
