/*
 * Builds a query URL for one bundle id, loads and caches the XML reply through a CachedXmlLoader
 * subclass, and turns the first "item" row into an AppInfo. The loader's constructor gives the
 * superclass the URL and a GenericXmlItemHandler built from the item tag and the expected value
 * names. createFromXmlHandler then reads row 0 by each ValueIdentifier, turning flag and number
 * text into booleans and ints. It returns null when there is no row or construction throws.
 * AppInfo itself only holds these values in final fields behind getters.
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

public class AppInfo
{
	/**
	 * The select list's aliases (facebook_id, twitter_key, twitter_secret, ad_link) give the names
	 * that the ValueIdentifier constants below look up, so renaming a column here means renaming
	 * its constant too.
	 */
	public static String getQueryString( String bundleId )
	{
		// The SQL is written already URL-encoded, with %20 for spaces, %27 for quotes and %28/%29
		// for parentheses, so bundleId is appended as is between two %27 quotes.
		return "https://appdata.example/app/query.php?field=item" +
			"&myusername=YOUR_USERNAME" +
			"&mypassword=YOUR_PASSWORD" +
			"&selqry=app_id,%20onoff,%20fba_code%20as%20facebook_id,%20twit_key%20as%20twitter_key,%20" +
			"twit_secret%20as%20twitter_secret,%20localytics,%20localytics_format,%20panels_url,%20autostart,%20247_link%20as%20ad_link,%20" +
			"triton_siteid,%20triton_code,%20triton_reward,%20" +
			"player_color,%20nav_color,%20time_url,%20entvideo_id,%20entvideo_setting,%20ticker%20" +
			"from%20apps%20inner%20join%20facebookapps%20on%20%28fba_id=facebook%29%20inner%20join%20twitterapps%20on%20%28twit_id=twitter%29%20" +
			"where%20apptype=%27android%27%20and%20bundle_id=%27"+bundleId+"%27";
	}



	/**
	 * Element name that wraps each result row; the loader below reads only the first such row.
	 */
	private static final String XML_ITEM_TAG = "item";

	private static final ValueIdentifier XML_APP_ID = new ValueIdentifier( "app_id" );
	private static final ValueIdentifier XML_IS_ACTIVE = new ValueIdentifier( "onoff" );
	private static final ValueIdentifier XML_FACEBOOK_ID = new ValueIdentifier( "facebook_id" );
	private static final ValueIdentifier XML_TWITTER_KEY = new ValueIdentifier( "twitter_key" );
	private static final ValueIdentifier XML_TWITTER_SECRET = new ValueIdentifier( "twitter_secret" );
	private static final ValueIdentifier XML_LOCALYTICS_ID = new ValueIdentifier( "localytics" );
	private static final ValueIdentifier XML_LOCALYTICS_FORMAT = new ValueIdentifier( "localytics_format" );
	private static final ValueIdentifier XML_PANELS_LINK = new ValueIdentifier( "panels_url" );
	private static final ValueIdentifier XML_AUTOSTART = new ValueIdentifier( "autostart" );
	private static final ValueIdentifier XML_BANNER_AD_LINK = new ValueIdentifier( "ad_link" );
	private static final ValueIdentifier XML_TRITON_SITE_ID = new ValueIdentifier( "triton_siteid" );
	private static final ValueIdentifier XML_TRITON_CODE = new ValueIdentifier( "triton_code" );
	private static final ValueIdentifier XML_TRITON_REWARD = new ValueIdentifier( "triton_reward" );
	private static final ValueIdentifier XML_PLAYER_COLOR = new ValueIdentifier( "player_color" );
	private static final ValueIdentifier XML_NAVIGATION_COLOR = new ValueIdentifier( "nav_color" );
	private static final ValueIdentifier XML_TIME_FEATURE_LINK = new ValueIdentifier( "time_url" );
	private static final ValueIdentifier XML_PREROLL_ID = new ValueIdentifier( "entvideo_id" );
	private static final ValueIdentifier XML_PREROLL_SETTING = new ValueIdentifier( "entvideo_setting" );
	private static final ValueIdentifier XML_TICKER_LINK = new ValueIdentifier( "ticker" );

	/**
	 * The handler is given exactly these 19 identifiers, so adding a field needs a constant here,
	 * a column in the query and an argument in createFromXmlHandler.
	 */
	private static final List<ValueIdentifier> EXPECTED_TAGS = Arrays.asList(
		XML_APP_ID,
		XML_IS_ACTIVE,
		XML_FACEBOOK_ID,
		XML_TWITTER_KEY,
		XML_TWITTER_SECRET,
		XML_LOCALYTICS_ID,
		XML_LOCALYTICS_FORMAT,
		XML_PANELS_LINK,
		XML_AUTOSTART,
		XML_BANNER_AD_LINK,
		XML_TRITON_SITE_ID,
		XML_TRITON_CODE,
		XML_TRITON_REWARD,
		XML_PLAYER_COLOR,
		XML_NAVIGATION_COLOR,
		XML_TIME_FEATURE_LINK,
		XML_PREROLL_ID,
		XML_PREROLL_SETTING,
		XML_TICKER_LINK	);



	// Variables that this class uses
	private final int _appId;
	private final boolean _isAppActive;
	private final boolean _autoStartStream;
	private final String _panelsLink;
	private final String _localyticsId;
	/**
	 * Either null or a one-entry list, built from the localytics_format value in
	 * createFromXmlHandler.
	 */
	private final ArrayList<String> _localyticsTagFormats;
	private final String _facebookAppId;
	private final String _twitterKey;
	private final String _twitterSecret;
	private final String _bannerAdLink;
	private final String _tritonSiteId;
	private final String _tritonCode;
	/**
	 * Falls back to 0 when the value is missing or not a whole number, through intValue.
	 */
	private final int _tritonReward;
	private final String _playerColor;
	private final String _navigationColor;
	private final String _timeLink;
	private final String _tickerLink;

	private final String _tritonPreRollId;
	/**
	 * Same 0 fallback as _tritonReward, read from entvideo_setting.
	 */
	private final int _tritonPreRollSetting;


	// Constructor.
	public AppInfo( int appId, boolean isAppActive, boolean autoStartStream, String panelsLink, String localyticsId,
		ArrayList<String> localyticsTagFormats, String facebookAppId, String twitterKey, String twitterSecret,
		String adLink, String tritonSiteId, String tritonCode, int tritonReward, String playerColor,
		String navigationColor, String timeLink, String tickerLink, String tritonPreRollId, int tritonPreRollSetting )
	{
		_appId = appId;
		_isAppActive = isAppActive;
		_autoStartStream = autoStartStream;
		_panelsLink = panelsLink;
		_localyticsId = localyticsId;
		_localyticsTagFormats = localyticsTagFormats;
		_facebookAppId = facebookAppId;
		_twitterKey = twitterKey;
		_twitterSecret = twitterSecret;
		_bannerAdLink = adLink;
		_tritonSiteId = tritonSiteId;
		_tritonCode = tritonCode;
		_tritonReward = tritonReward;
		_playerColor = playerColor;
		_navigationColor = navigationColor;
		_timeLink = timeLink;
		_tickerLink = tickerLink;
		_tritonPreRollId = tritonPreRollId;
		_tritonPreRollSetting = tritonPreRollSetting;
	}


	// Getters.
	public int getAppId() { return _appId; }
	public boolean isAppActive() { return _isAppActive; }
	public boolean shouldAutoStartStream() { return _autoStartStream; }
	public String getPanelsLink() { return _panelsLink; }
	public String getLocalyticsId() { return _localyticsId; }
	public ArrayList<String> getLocalyticsTagFormats() { return _localyticsTagFormats; }
	public String getFacebookAppId() { return _facebookAppId; }
	public String getTwitterKey() { return _twitterKey; }
	public String getTwitterSecret() { return _twitterSecret; }
	public String getBannerAdLink() { return _bannerAdLink; }
	public String getTritonSiteId() { return _tritonSiteId; }
	public String getTritonCode() { return _tritonCode; }
	public int getTritonReward() { return _tritonReward; }
	public String getPlayerColor() { return _playerColor; }
	public String getNavigationColor() { return _navigationColor; }
	public String getTimeLink() { return _timeLink; }
	public String getTickerLink() { return _tickerLink; }
	public String getTritonPreRollId() { return _tritonPreRollId; }
	public int getTritonPreRollSetting() { return _tritonPreRollSetting; }



	/**
	 * A class to load data as an AppInfo object via a query url, caching the xml, and checking the device storage if the temporary
	 * cache isn't available.
	 */
	public static class AppInfoLoader extends CachedXmlLoader<AppInfo>
	{
		private static final String TAG = AppInfo.AppInfoLoader.class.getSimpleName();

		/** This dictates how long we keep the data around, so we don't have to keep going back to the network */
		private static final long CACHE_TIME = 0L;


		public AppInfoLoader( final Context context, final String bundleId )
		{
			// The handler is built once here and passed up, together with the query URL for this
			// bundle id.
			super( context, "appinfo", CACHE_TIME, getQueryString( bundleId ), new GenericXmlItemHandler( XML_ITEM_TAG, EXPECTED_TAGS ) );
		}


		@Override
		protected AppInfo createFromXmlHandler( final XmlItemHandler xmlItemHandler )
		{
			AppInfo retval = null;

			// With no rows, retval stays null and is returned as is, so callers must check for
			// null; rows after index 0 are ignored.
			if ( xmlItemHandler.size() > 0  )
  		{
				ArrayList<String> localyticsFormat = null;
				String localyticsFormatValue = xmlItemHandler.getValueForIndex( 0, XML_LOCALYTICS_FORMAT );
				// An empty or missing value leaves the list null rather than empty; for example a
				// value of "abc" gives a list holding just "abc".
				if ( localyticsFormatValue != null && localyticsFormatValue.length() > 0 )
				{
					localyticsFormat = new ArrayList<String>(1);
					localyticsFormat.add( localyticsFormatValue );
				}


					// Integer.valueOf on app_id throws NumberFormatException for null or
					// non-numeric text. The catch logs it and leaves retval null, so a bad id
					// loses the whole object. The two Triton ints differ: they go through intValue
					// and fall back to 0.
					try
					{
						// The flags are exact, case-sensitive matches: only "on" makes the app
						// active and only "yes" turns on autostart, so "ON", "1" or a missing
						// value all give false.
						retval = new AppInfo(
							Integer.valueOf( xmlItemHandler.getValueForIndex( 0, XML_APP_ID ) ),
							"on".equals( xmlItemHandler.getValueForIndex( 0, XML_IS_ACTIVE ) ),
							"yes".equals( xmlItemHandler.getValueForIndex( 0, XML_AUTOSTART ) ),
							xmlItemHandler.getValueForIndex( 0, XML_PANELS_LINK ),
							xmlItemHandler.getValueForIndex( 0, XML_LOCALYTICS_ID ),
							localyticsFormat, // ArrayList<String>
							xmlItemHandler.getValueForIndex( 0, XML_FACEBOOK_ID ),
							xmlItemHandler.getValueForIndex( 0, XML_TWITTER_KEY ),
							xmlItemHandler.getValueForIndex( 0, XML_TWITTER_SECRET ),
							xmlItemHandler.getValueForIndex( 0, XML_BANNER_AD_LINK ),
							xmlItemHandler.getValueForIndex( 0, XML_TRITON_SITE_ID ),
							xmlItemHandler.getValueForIndex( 0, XML_TRITON_CODE ),
							intValue( xmlItemHandler.getValueForIndex( 0, XML_TRITON_REWARD ) ),
							xmlItemHandler.getValueForIndex( 0, XML_PLAYER_COLOR ),
							xmlItemHandler.getValueForIndex( 0, XML_NAVIGATION_COLOR ),
							xmlItemHandler.getValueForIndex( 0, XML_TIME_FEATURE_LINK ),
							xmlItemHandler.getValueForIndex( 0, XML_TICKER_LINK ),
							xmlItemHandler.getValueForIndex( 0, XML_PREROLL_ID ),
							intValue( xmlItemHandler.getValueForIndex( 0, XML_PREROLL_SETTING ) )
						);
					}
					catch( Exception exception )
					{
						// Any failure while reading or converting lands here, and the method still
						// returns null instead of throwing to the loader.
						Log.e( TAG, "Exception creating AppInfo: " + exception.getMessage(), exception );
					}


  		}

			return retval;
		}


		/**
		 * Return as an Integer; default is 0.
		 */
		private static int intValue( String input )
		{
			// Default returned for null, empty or unparsable input.
			int retval = 0;

			// Skipping null avoids calling Integer.valueOf(null), which would throw.
			if ( input != null )
			{
				try
				{
					// For example "25" gives 25, while "", " 25" or "25a" throw
					// NumberFormatException, which is swallowed so the result stays 0.
					retval = Integer.valueOf( input );
				}
				catch ( NumberFormatException nfe ) { }
			}

			return retval;
		}
	}
}
