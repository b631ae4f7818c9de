/*
 * Decides whether a pre-roll ad is due and, when it is, fetches an XML ad feed in the background
 * and parses it with a SAX handler. It then tells a listener to play audio, play video or play
 * nothing. doPreRoll applies the frequency rule against _lastPlayed and starts a PreRollLoadTask.
 * That task builds the feed URL from the station id in one of two formats and fills a PreRollInfo,
 * and onPostExecute chooses the listener callback from the media file's extension. confirm
 * separately requests an impression link with the current time appended.
 */
package com.talvetix.core;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.talvetix.util.StringLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PreRollManager {

	private static final String TAG = PreRollManager.class.getSimpleName();

	private static final String RUNSPOT_URL_FORMAT =
			"http://runspot4.tritondigital.com/RunSpotV4.svc/GetVastAd?" +
					"&AdCategory=1" +
					"&RecordImpressionOnCall=False" +
					"&AdMaximumDuration=175" +
					"&AdMinimumDuration=0" +
					"&StationID=%1$s" +
					"&MediaFormat=3" +
					"&AdLevelPlacement=1" +
					"&DMA=10000";

	private static final String ABACAST_URL_FORMAT =
			"http://api.clarity.abacast.com/gateway/getmedia.php?sc=%1$s&f=xml";

	/**
	 * Formats the timestamp that confirm appends, using the device's default locale.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.getDefault());

	private final String _stationId;
	private final int _frequencySetting;
	private final PreRollListener _listener;
	private final boolean _isAbacastFormat;
	/**
	 * Zero means nothing has played yet. It is stamped when a fetch starts, so a failed or empty
	 * feed still restarts the frequency window.
	 */
	private long _lastPlayed = 0L;

	/**
	 * listener may be null, in which case every outcome is silently dropped.
	 */
	public PreRollManager(boolean isAbacastFormat, String stationId, int frequencySetting, PreRollListener listener) {
		_stationId = stationId;
		_frequencySetting = frequencySetting;
		_isAbacastFormat = isAbacastFormat;
		_listener = listener;
	}

	@Deprecated
	public PreRollManager(String stationId, int frequencySetting, PreRollListener listener) {
		// Passes false, so the feed is built from RUNSPOT_URL_FORMAT.
		this(false, stationId, frequencySetting, listener);
	}

	public void doPreRoll() {
		Log.d(TAG, "doPreRoll");
		// 0 plays every time, -1 only the first time, a positive value at most once per that many minutes
		if (_frequencySetting == 0 ||
				(_frequencySetting == -1 && _lastPlayed == 0L) ||
				(_frequencySetting > 0 && System.currentTimeMillis() - _lastPlayed > _frequencySetting * 60000L)) {
			// Example with a setting of 30: the interval is 1,800,000 ms and the comparison is
			// strict, so a call exactly 30 minutes after the last one still skips the pre-roll.
			_lastPlayed = System.currentTimeMillis();
			new PreRollLoadTask().execute();
		}
		else if (_listener != null) {
			// Here the listener is called at once on the caller's thread, while a fetched result
			// arrives later through onPostExecute.
			_listener.playNoPreRoll();
		}
	}

	/**
	 * The encoded timestamp is concatenated straight onto link, so link must end where that value
	 * belongs. A null link does nothing, and the response is only logged.
	 */
	public void confirm(String link) {
		if (link != null)
			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					String ret = StringLoader.loadString(params[0] + params[1]);
					Log.d(TAG, "Impression Confirmation Response: " + ret);
					return ret;
				}
			}.execute(link, Uri.encode(DATE_FORMAT.format(new Date())));
	}

	public interface PreRollListener {
		public void playNoPreRoll();
		public void playAudioPreRoll(String audioUrl, String clickToURL, String impressionURL);
		public void playVideoPreRoll(String videoUrl, String impressionURL);
	}

	/**
	 * Collects text from selected elements into _value, and _currentTag tells the next endElement
	 * which field receives it. The getters turn empty results into null.
	 */
	private static class PreRollInfo extends DefaultHandler {

		/**
		 * COMPANION means a matching Companion has opened and its IFrameResource child is awaited.
		 */
		private enum Tag {NONE,IMPRESSION,MEDIAFILE,COMPANION,COMPANIONCONTENT};

		private Tag _currentTag = Tag.NONE;
		private StringBuilder _value = new StringBuilder();
		private String _impressionConfirmationLink, _mediaFileLink, _companionLink;
		private final boolean _isAbacastFormat;

		public PreRollInfo(boolean isAbacastFormat) {
			_isAbacastFormat = isAbacastFormat;
		}

		public String getImpressionConfirmationLink() {
			return TextUtils.isEmpty(_impressionConfirmationLink) ? null : _impressionConfirmationLink;
		}

		public String getMediaFileLink() {
			return TextUtils.isEmpty(_mediaFileLink) ? null : _mediaFileLink;
		}

		public String getCompanionLink() {
			return TextUtils.isEmpty(_companionLink) ? null : _companionLink;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
								 Attributes attributes) throws SAXException {
			// In this format only mediaUrl and bannerHref are captured, and any other start tag
			// leaves _currentTag unchanged.
			if (_isAbacastFormat) {
				if ("mediaUrl".equals(localName)) {
					_currentTag = Tag.MEDIAFILE;
					_value.setLength(0);
				}
				else if ("bannerHref".equals(localName)) {
					_currentTag = Tag.COMPANIONCONTENT;
					_value.setLength(0);
				}
			}
			else {
				// Any unmatched start tag resets to NONE, so a captured element that has child
				// elements loses its capture.
				if ("Impression".equals(localName) && "ImpressionConfirmationURL".equals(attributes.getValue("id"))) {
					_currentTag = Tag.IMPRESSION;
					_value.setLength(0);
				} else if ("MediaFile".equals(localName) && "64".equals(attributes.getValue("bitrate"))) {
					_currentTag = Tag.MEDIAFILE;
					_value.setLength(0);
				} else if ("Companion".equals(localName)
						&& "300".equals(attributes.getValue("width"))
						&& "250".equals(attributes.getValue("height")))
					_currentTag = Tag.COMPANION;
				else if (_currentTag == Tag.COMPANION && "IFrameResource".equals(localName)) {
					_currentTag = Tag.COMPANIONCONTENT;
					_value.setLength(0);
				} else _currentTag = Tag.NONE;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Runs for every closing tag, so the first one after a captured start stores the text.
			// A later match of the same kind overwrites an earlier one.
			switch(_currentTag) {
				case IMPRESSION:
					_impressionConfirmationLink = _value.toString().trim();
					_currentTag = Tag.NONE;
					break;
				case MEDIAFILE:
					_mediaFileLink = _value.toString().trim();
					_currentTag = Tag.NONE;
					break;
				case COMPANION:
					_currentTag = Tag.NONE;
					break;
				case COMPANIONCONTENT:
					_companionLink = _value.toString().trim();
					// Returning to COMPANION lets the Companion's own closing tag reach the
					// COMPANION case and reset to NONE.
					_currentTag = (_isAbacastFormat ? Tag.NONE : Tag.COMPANION);
					break;
				case NONE:
				default:
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Text is appended everywhere, because the parser may split one text node across
			// several calls. Only the reset at a captured start tag keeps earlier text out.
			_value.append(ch, start, length);
		}
	}

	private class PreRollLoadTask extends AsyncTask<Void, Void, PreRollInfo> {

		@Override
		protected PreRollInfo doInBackground(Void... voids) {
			PreRollInfo ret = new PreRollInfo(_isAbacastFormat);
			String preRollFeedUrl = null;
			if (_isAbacastFormat) {
				// A station id starting with "http" is used as the complete feed URL.
				if(_stationId.startsWith("http")){
					preRollFeedUrl = _stationId;
				}
				else{
					preRollFeedUrl = String.format(Locale.US, ABACAST_URL_FORMAT, _stationId);
				}
			} else {
				preRollFeedUrl = String.format(Locale.US, RUNSPOT_URL_FORMAT, _stationId);
			}
			InputStream input = null;
			try {
				input = new URL(preRollFeedUrl).openStream();
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader reader = sp.getXMLReader();
				// the feed comes from the network, so external entities are never resolved
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setContentHandler(ret);
				InputSource is = new InputSource(input);
				// The handler fills ret during the parse. Any exception below yields null, which
				// onPostExecute treats as no pre-roll.
				reader.parse(is);
			} catch (MalformedURLException e) {
				Log.e(TAG, "MalformedURLException in preroll feed: " + preRollFeedUrl);
				return null;
			} catch (IOException e) {
				Log.e(TAG, "IOException loading preroll feed: " + e.getMessage(), e);
				return null;
			} catch (SAXException e) {
				Log.e(TAG, "SAXException while parsing preroll feed: " + e.getMessage(), e);
				return null;
			} catch (ParserConfigurationException e) {
				Log.e(TAG, "ParserConfigurationException parsing preroll feed: " + e.getMessage(), e);
				return null;
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						Log.e(TAG, "IOException closing input stream.", e);
					}
				}
			}
			// Returned even when nothing matched, in which case getMediaFileLink is null and the
			// fallback runs.
			return ret;
		}

		@Override
		protected void onPostExecute(PreRollInfo result) {
			if (result != null && _listener != null) {
				String mediaFile = result.getMediaFileLink();
				if (mediaFile != null) {
					Log.d(TAG, "Got preroll: " + mediaFile);
					// The match is case-insensitive but reads the end of the whole URL. "AD.MP3"
					// plays as audio, while "ad.mp3?x=1" falls through to video.
					if (mediaFile.toLowerCase(Locale.US).endsWith(".mp3"))
						_listener.playAudioPreRoll(mediaFile, result.getCompanionLink(), result.getImpressionConfirmationLink());
					else if (mediaFile.toLowerCase(Locale.US).endsWith(".flv"))
						_listener.playNoPreRoll();
					else
						_listener.playVideoPreRoll(mediaFile, result.getImpressionConfirmationLink());
					// Skips the no-pre-roll fallback once a callback has been made.
					return;
				}
			}
			Log.d(TAG, "No preroll");
			if (_listener != null)
				_listener.playNoPreRoll();
		}
	}
}
