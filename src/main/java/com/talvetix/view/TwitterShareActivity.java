package com.talvetix.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetix.twittershare.R;
import com.talvetix.util.SharedPreferencesEditorWrapper;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter sharing activity. Built to help non-twitter apps post to Twitter.
 * This will allow user to authorize your app -- with oAuth -- to post tweets on
 * their behalf. That information is stored in shared preferences, so that you
 * can always post as them if you wish.
 * 
 * <p>
 * <strong>Input data (intent extras):</strong>
 * <ul>
 * <li>Consumer key (string, <i>required</i>)</li>
 * <li>Consumer secret (string, <i>required</i>)</li>
 * <li>Callback URL (string, <i>required</i>)</li>
 * <li>Friendly message (string)</li>
 * <li>Login-only mode (boolean)</li>
 * </ul>
 * </p>
 * 
 * <p>
 * <strong>Output data (returned intent extras):</strong>
 * <ul>
 * <li>Logged-in (boolean) status</li>
 * </ul>
 * </p>
 * 
 * <p>
 * <strong>Result codes:</strong>
 * <ul>
 * <li>Activity.RESULT_OK - login or tweet attempt was successful</li>
 * <li>Activity.RESULT_CANCELED - activity was cancelled or interrupted by
 * network connectivity issue</li>
 * </ul>
 * </p>
 * 
 * 
 */
public class TwitterShareActivity extends Activity implements OnClickListener {

	/**
	 * Extra keys; the "_consumerKey" and "_consumerSecret" values must match the keys callers put
	 * into the intent.
	 */
	public final static String EXTRA_CONSUMER_KEY = "_consumerKey",
			EXTRA_CONSUMER_SECRET = "_consumerSecret",
			EXTRA_CALLBACK_URL = "callbackUrl", EXTRA_MESSAGE = "message",
			EXTRA_MEDIA_URI = "mediaUri", // Uri
			EXTRA_POSSIBLY_SENSITIVE = "possiblySensitive", // boolean
			EXTRA_LOGIN_ONLY = "loginOnly", // boolean. If true, we simply login
											// to twitter and then return.
											// Otherwise, post tweet.
			EXTRA_IN_REPLY_TO_STATUS_ID = "inReplyToStatusId", // long
			EXTRA_IN_REPLY_TO_SCREEN_NAME = "inReplyToScreenName",
			EXTRA_IS_LOGGED_IN = "isLoggedIn"; // Result extra, status of login

	private static final String TAG = TwitterShareActivity.class
			.getSimpleName();
	private static final String OAUTH_VERIFIER = "oauth_verifier";
	private static final String PREFS_NAME = "twitter_share_settings";
	private static final String PREFS_TOKEN = "token";
	private static final String PREFS_SECRET = "secret";

	// Data
	private Twitter _twitter;
	private String _consumerKey;
	private String _consumerSecret;
	private String _callbackUrl;
	private String _message;
	private boolean _isLoginOnly;
	private SharedPreferences _preferences;

	// Post parameters
	private String _inReplyToScreenName;
	private long _inReplyToStatusId;
	private boolean _isPossiblySensitive = false;
	private File _mediaFile;

	// Results to return to calling activity
	private Intent _resultIntent;

	// UI elements
	private WebView _authWeb;
	private EditText _msgBody;
	private TextView _postingAs;
	private ProgressBar _webProgress;
	private View _webLayout;

	@SuppressLint({ "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_share);

		Intent intent = getIntent();
		// The result is a copy of the incoming intent, so callers get their extras back alongside
		// the login status.
		_resultIntent = new Intent(intent);

		// Input data
		_consumerKey = intent.getStringExtra(EXTRA_CONSUMER_KEY);
		_consumerSecret = intent.getStringExtra(EXTRA_CONSUMER_SECRET);
		_callbackUrl = intent.getStringExtra(EXTRA_CALLBACK_URL);

		// Input data, optional
		Uri mediaUri = intent.getParcelableExtra(EXTRA_MEDIA_URI);
		if (mediaUri != null) {
			// Only the URI path is used, so the media must be a file reachable by path; other URI
			// schemes won't give a usable file.
			_mediaFile = new File(mediaUri.getPath());
		}

		// Should we set 'possibly sensitive' flag?
		_isPossiblySensitive = intent.getBooleanExtra(
				EXTRA_POSSIBLY_SENSITIVE, false);

		// A status id of 0 means "not a reply" and is never sent.
		_inReplyToStatusId = intent.getLongExtra(EXTRA_IN_REPLY_TO_STATUS_ID,
				0);

		_inReplyToScreenName = intent
				.getStringExtra(EXTRA_IN_REPLY_TO_SCREEN_NAME);

		_isLoginOnly = intent.getBooleanExtra(EXTRA_LOGIN_ONLY, false);

		if (_isLoginOnly) {
			setTitle(R.string.share_twitter_login_title);
		}

		_preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		String tempToken = _preferences.getString(PREFS_TOKEN, "");
		String tempTokenSecret = _preferences.getString(PREFS_SECRET, "");

		// Counts as logged in only when both token and secret are non-empty; a partly saved pair
		// forces a new OAuth flow.
		if (tempToken.length() > 0 && tempTokenSecret.length() > 0) {
			// We have these pref credentials, so we are logged in
			_resultIntent.putExtra(EXTRA_IS_LOGGED_IN, true);

			// Special case - if login-only mode is on, we're done!
			if (_isLoginOnly) {
				// In login-only mode with stored credentials, returns at once without inflating
				// any UI listeners or web view setup.
				setResult(RESULT_OK, _resultIntent);
				finish();
				return;
			}
			// Get Twitter for these credentials
			_twitter = new TwitterFactory().getInstance();
			_twitter.setOAuthConsumer(_consumerKey, _consumerSecret);
			_twitter.setOAuthAccessToken(new AccessToken(tempToken,
					tempTokenSecret));
		} else {
			_resultIntent.putExtra(EXTRA_IS_LOGGED_IN, false);
		}

		// UI elements
		_webLayout = findViewById(R.id.twitterWebLayout);
		_webLayout.setVisibility(View.INVISIBLE);
		_authWeb = (WebView) findViewById(R.id.twitterWeb);
		_webProgress = (ProgressBar) findViewById(R.id.tweetProgress);
		_msgBody = (EditText) findViewById(R.id.messageBody);
		_postingAs = (TextView) findViewById(R.id.userTwit);

		// Set message body text if given
		_message = intent.getStringExtra(EXTRA_MESSAGE);
		if (!TextUtils.isEmpty(_message)) {
			_msgBody.setText(_message);
			_msgBody.setSelection(_message.length());
		} else if (!TextUtils.isEmpty(_inReplyToScreenName)) {
			_msgBody.setText("@" + _inReplyToScreenName + " ");
			// Puts the cursor after "@" plus the name plus the trailing space, e.g. a name "bob"
			// gives "@bob " and position 5.
			_msgBody.setSelection(_inReplyToScreenName.length() + 2);
		}

		// Customize web view, init time
		_authWeb.getSettings().setJavaScriptEnabled(true);
		WebViewClient client = new WebViewClient() {

			/**
			 * Market URLs are left to the default handling; everything else
			 * loads in this web view.
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.toLowerCase().startsWith("market://")) {
					return false;
				} else {
					view.loadUrl(url);
					return true;
				}
			}

			/**
			 * Callback issued when starting to load a URL.
			 */
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				_webProgress.setVisibility(View.VISIBLE);
				Log.i("webview url", url);

				// Is this our callback?
				if (url.startsWith(_callbackUrl)) {
					// Don't load the callback URL itself
					view.stopLoading();
					// Let's get this token
					TwitterShareActivity.this.readyToTweet(url);
				}
			}

			/**
			 * Callback issued when done loading a URL.
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				_webProgress.setVisibility(View.INVISIBLE);
			}

		};
		_authWeb.setWebViewClient(client);
		if (_twitter != null) {
			// Already authorized, no need to go through OAuth
			_webLayout.setVisibility(View.INVISIBLE);
			setPostingAsInfo();
		} else {
			// Start authentication process
			doOauth();
		}
	}

	private void doOauth() {
		// A fresh Twitter instance is needed because the request token is tied to it, and the
		// later access-token call uses that same instance.
		_twitter = new TwitterFactory().getInstance();
		_twitter.setOAuthConsumer(_consumerKey, _consumerSecret);
		_webLayout.setVisibility(View.VISIBLE);
		_webProgress.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, RequestToken>() {
			@Override
			protected RequestToken doInBackground(Void... params) {
				try {
					return _twitter.getOAuthRequestToken(_callbackUrl);
				} catch (TwitterException e) {
					Log.e(TAG, "Exception while starting authentication: "
							+ e.getMessage());
				}
				return null;
			}

			@Override
			protected void onPostExecute(RequestToken result) {
				_webProgress.setVisibility(View.INVISIBLE);
				// A null token means the request failed (for example, with no network), so the
				// activity ends cancelled rather than showing an empty web view.
				if (result == null) {
					Toast.makeText(TwitterShareActivity.this,
							R.string.share_twitter_no_connection,
							Toast.LENGTH_LONG).show();

					setResult(RESULT_CANCELED, _resultIntent);
					finish();
				} else {
					_authWeb.loadUrl(result.getAuthenticationURL());
					_authWeb.requestFocus(View.FOCUS_DOWN);
				}
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.butCancel || id == R.id.twitterDone) {
			setResult(RESULT_CANCELED, _resultIntent);
			finish();
		} else if (id == R.id.butPost) {
			// Make sure the post is short enough to work
			if (_msgBody.getText().length() > 140) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.share_twitter_too_long);
				builder.setNeutralButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
				return;
			}

			_webProgress.setVisibility(View.VISIBLE);
			// The text is read here on the main thread, as the user tapped post.
			final String text = _msgBody.getText().toString();

			// Post to twitter, not on main thread, of course!
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						StatusUpdate su = new StatusUpdate(text);
						// Should we set "possibly sensitive" flag?
						su.possiblySensitive(_isPossiblySensitive);
						// Should we set the media to attach?
						if (_mediaFile != null) {
							su.setMedia(_mediaFile);
						}

						if (_inReplyToStatusId != 0) {
							su.setInReplyToStatusId(_inReplyToStatusId);
						}
						_twitter.updateStatus(su);
					} catch (TwitterException ex) {
						Log.e(TAG,
								"Twitter Exception while posting: "
										+ ex.getMessage());
						// A failed post keeps the activity open so the user can retry; only
						// success sets RESULT_OK and finishes.
						return false;
					}
					return true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					_webProgress.setVisibility(View.INVISIBLE);
					// Success?
					if (!result) {
						Toast.makeText(TwitterShareActivity.this,
								R.string.share_twitter_no_connection,
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(TwitterShareActivity.this,
								R.string.share_twitter_sent, Toast.LENGTH_SHORT)
								.show();
						setResult(RESULT_OK, _resultIntent);
						finish();
					}
				}
			}.execute();
		} else if (id == R.id.switchUser) {
			// Clear stored values
			new SharedPreferencesEditorWrapper(_preferences.edit()).clear()
					.apply();
			// Clearing the stored token means the next launch also restarts OAuth; the result
			// reports logged out until a new login completes.
			_resultIntent.putExtra(EXTRA_IS_LOGGED_IN, false);
			doOauth();
		}
	}

	/**
	 * Webview has detected the callback URL. Retrieve the data and get ready to
	 * tweet.
	 * 
	 * @param data
	 *            the callback URL
	 */
	private void readyToTweet(String data) {
		Uri uri = Uri.parse(data);
		// Checked again because the callback prefix match guards against a parsed URI that no
		// longer carries the callback.
		if (uri != null && uri.toString().startsWith(_callbackUrl)) {
			final String verifier = uri.getQueryParameter(OAUTH_VERIFIER);

			_webProgress.setVisibility(View.VISIBLE);

			new AsyncTask<String, Void, AccessToken>() {
				@Override
				protected AccessToken doInBackground(String... params) {
					try {
						// Exchanges the verifier for the access token using the request token held
						// by this same Twitter instance; a null verifier makes the exchange fail
						// and the activity ends cancelled.
						return _twitter.getOAuthAccessToken(params[0]);
					} catch (TwitterException e) {
						Log.e(TAG, "Exception while getting access token: "
								+ e.getMessage());
					}
					return null;
				}

				@Override
				protected void onPostExecute(AccessToken result) {
					_webProgress.setVisibility(View.INVISIBLE);
					if (result == null) {
						Toast.makeText(TwitterShareActivity.this,
								R.string.share_twitter_no_connection,
								Toast.LENGTH_LONG).show();

						setResult(RESULT_CANCELED, _resultIntent);
						finish();
					} else {
						readyToPost(result);
					}
				}
			}.execute(verifier);
		}
	}

	/**
	 * Store the access token and get UI ready for posting
	 */
	private void readyToPost(AccessToken accessToken) {
		// Saves both parts before reporting logged in, so a later launch can skip OAuth.
		SharedPreferencesEditorWrapper editor = new SharedPreferencesEditorWrapper(
				_preferences.edit());
		editor.putString(PREFS_TOKEN, accessToken.getToken());
		editor.putString(PREFS_SECRET, accessToken.getTokenSecret());
		editor.apply();
		_resultIntent.putExtra(EXTRA_IS_LOGGED_IN, true);

		// Special case - if login-only mode is on, we're done!
		if (_isLoginOnly) {
			setResult(RESULT_OK, _resultIntent);
			finish();
		} else {
			_webLayout.setVisibility(View.INVISIBLE);
			setPostingAsInfo();
		}
	}

	/**
	 * Set the "posting as..." information.
	 */
	private void setPostingAsInfo() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// Any exception here just hides the "posting as" label; posting still works.
					return _twitter.getScreenName();
				} catch (Exception ex) {
					Log.e(TAG, "Exception while getting screen name: "
							+ ex.getMessage());
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					_postingAs.setVisibility(View.INVISIBLE);
				} else {
					_postingAs.setText(new StringBuilder(
							getString(R.string.share_twitter_posting_as))
							.append(" ").append(result).toString());
				}

			}
		}.execute();
	}
}
