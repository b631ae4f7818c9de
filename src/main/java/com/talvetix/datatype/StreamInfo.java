/*
 * Describes one audio stream of an app and loads the app's full stream list from a server query.
 * StreamInfoLoader passes the query link and a GenericXmlItemHandler for "stream" items to
 * CachedXmlLoader. Its createFromXmlHandler then turns each parsed item into a StreamInfo. Each
 * stream's 1-based position in that list, together with the app id, is later used by
 * getStreamImageLink to build the stream's image link. getUrl chooses between the low and high
 * stream URLs.
 */
package com.talvetix.datatype;

import android.content.Context;
import android.util.Log;

import com.talvetix.loader.CachedXmlLoader;
import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class StreamInfo {

	private static final String XML_ITEM_TAG = "stream";
	private static final ValueIdentifier XML_NAME = new ValueIdentifier("sName");
	private static final ValueIdentifier XML_IMAGE = new ValueIdentifier("sImage");
	private static final ValueIdentifier XML_LOW_URL = new ValueIdentifier("lowUrl");
	private static final ValueIdentifier XML_HIGH_URL = new ValueIdentifier("highUrl");
	private static final ValueIdentifier XML_ALBUM_ART = new ValueIdentifier("albumArt");
	private static final ValueIdentifier XML_PREROLL_URL = new ValueIdentifier("preroll");
  private static final ValueIdentifier XML_PREROLL_SETTING = new ValueIdentifier("preroll_setting");

	/**
	 * These are the only values the handler extracts for each stream item. A new field needs an
	 * identifier here and a read in createFromXmlHandler.
	 */
	private static final List<ValueIdentifier> EXPECTED_TAGS = Arrays.asList(
			XML_NAME, XML_IMAGE, XML_LOW_URL, XML_HIGH_URL, XML_ALBUM_ART, XML_PREROLL_URL, XML_PREROLL_SETTING);
	private static final String IMAGE_LOAD_VALUE_CHECK = "load";
	/**
	 * %1$d takes the app id and %2$d the stream index. For app 12 and stream 3 the link carries
	 * app=12&s=3; only the item parameter differs between the two formats.
	 */
	private static final String STREAM_IMAGE_HIGH_FORMAT = "http://appdata.example/app/grabstream.php?app=%1$d&s=%2$d&item=image_high";
	private static final String STREAM_IMAGE_NORMAL_FORMAT = "http://appdata.example/app/grabstream.php?app=%1$d&s=%2$d&item=image";
	
	private final int _appId;
	/**
	 * This is the 1-based position in the loaded list, not a server id, so it depends on the
	 * query's ordering.
	 */
	private final int _streamIndex;
	private final String _name;
	private final String _imageName;
	private final String _lowUrl;
	private final String _highUrl;
	private final boolean _showAlbumArt;
	private final String _preRollUrl;
	private final int _preRollSetting;
	

  // constructs the query link for the app's streams
	private static String getQueryString(final int appId) {
		// The select aliases stream_name and main_image to sName and sImage so they match XML_NAME
		// and XML_IMAGE. Ordering by stream_id fixes the list order that the stream indexes are
		// taken from.
		return "https://appdata.example/app/query.php?field=stream&myusername=YOUR_USERNAME&mypassword=YOUR_PASSWORD&selqry=" + 
    		"stream_name%20AS%20sName,%20main_image%20AS%20sImage,%20lowUrl,%20lowRead,%20highUrl,%20highRead,%20albumArt,%20preroll,%20preroll_setting" + 
    		"%20from%20" + "streams%20where%20app_id%20=%20" + appId + "%20order%20by%20stream_id";
	}
	
	// constructor
	private StreamInfo(final int appId, final int streamIndex, final String name, final String imageName, 
					final String lowUrl, final String highUrl, 
					final boolean showAlbumArt, final String preRollUrl, final int preRollSetting) {
		_appId = appId;
		_streamIndex = streamIndex;
		_name = name;
		_imageName = imageName;
		_lowUrl = lowUrl;
		_highUrl = highUrl;
		_showAlbumArt = showAlbumArt;
		_preRollUrl = preRollUrl;
		_preRollSetting = preRollSetting;
	}
	
	
	  // gets the name
	public String getName() { return _name; }
	
	// gets the stream url, the high one only when asked for and present
	public String getUrl(final boolean useHighStream) {
		// Falls back to the low URL when the high stream isn't wanted or its URL is an empty
		// string. For example, getUrl(true) with an empty high URL still returns the low one.
		if (!useHighStream || _highUrl.length() <= 0) {
			return _lowUrl;
		} else {
			return _highUrl;
		}
	}
	
	// whether or not to show album art
	public boolean showAlbumArt() { return _showAlbumArt;	}
	
	// gets the image name
	public String getImageName() { return _imageName; }
	
  // gets pre-roll url
	public String getPreRollUrl() { return _preRollUrl; }
	
  // gets pre-roll tag
	public int getPreRollSetting() { return _preRollSetting; }
	
	// the image is remote when its name is exactly "load"
	public boolean hasRemoteImage() { return IMAGE_LOAD_VALUE_CHECK.equals(_imageName); }
	
	// gets web server image link
	public String getStreamImageLink(final boolean isHighDensity) {
		// Locale.US keeps the numbers in plain ASCII digits whatever the device locale is.
		return String.format(Locale.US, 
      isHighDensity ? STREAM_IMAGE_HIGH_FORMAT : STREAM_IMAGE_NORMAL_FORMAT, 
      _appId, _streamIndex);
	}
	
	
	// this is the Cached Xml Loader for Stream Info
	public static class StreamInfoLoader extends CachedXmlLoader<List<StreamInfo>> {
	    
		private static final String TAG = StreamInfoLoader.class.getSimpleName();
		private static final long CACHE_TIME = 0L;
		
		private final int _appId;
		
		public StreamInfoLoader(final Context context, final int appId) {
			// The single item handler is built here, so every load parses the same "stream"
			// elements with EXPECTED_TAGS.
			super(context, "streams", CACHE_TIME, StreamInfo.getQueryString(appId), 
					new GenericXmlItemHandler(XML_ITEM_TAG, EXPECTED_TAGS));
			_appId = appId;
		}
		
		@Override
		protected List<StreamInfo> createFromXmlHandler(final XmlItemHandler itemHandler) {
			final ArrayList<StreamInfo> streams = new ArrayList<StreamInfo>(itemHandler.size());
			
			for (int i = 0; i < itemHandler.size(); ++i) {
         // Stays 0 when the setting is missing, empty or not an integer.
         int preRollSetting = 0;
			   String preRollSettingString = itemHandler.getValueForIndex(i, XML_PREROLL_SETTING);  // get xml preroll tag
			   if (preRollSettingString != null && preRollSettingString.length() > 0) {  // grab value in tags, if it pulled anything
			     try {
         	   preRollSetting = Integer.parseInt(preRollSettingString);
           } catch (NumberFormatException nfe) {  // junk in the xml
             // A bad value is only logged, so one malformed setting doesn't drop the whole stream
             // list.
             Log.e(TAG, "NumberFormatException reading preroll setting from stream info: " + preRollSettingString);
           }
         }
			   
				// Indexes start at 1, so the first stream gets s=1 in its image link. Album art is
				// on only when the value is exactly "1"; "true" or "yes" both read as false.
				streams.add(new StreamInfo(_appId, i + 1, itemHandler.getValueForIndex(i, XML_NAME), 
						itemHandler.getValueForIndex(i, XML_IMAGE), 
						itemHandler.getValueForIndex(i, XML_LOW_URL), 
						itemHandler.getValueForIndex(i, XML_HIGH_URL), 
						"1".equals(itemHandler.getValueForIndex(i, XML_ALBUM_ART)),
						itemHandler.getValueForIndex(i, XML_PREROLL_URL),
						preRollSetting));
			}
			return streams;
		}
	}
}
