/*
 * Decides whether a pre-roll should play, based on a frequency in minutes and the time of the last
 * play. If it should, it downloads an XML feed off the UI thread and hands the text of the feed's
 * link element to a listener. doPreRoll is the entry point: it either reports null at once or
 * starts PreRollLoadTask. That task parses the feed with PreRollInfo as the SAX handler and
 * reports the result from onPostExecute.
 */
package com.talvetix.core;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SimplePreRollManager {
	private static final String TAG = SimplePreRollManager.class.getSimpleName();
	
	public interface SimplePreRollListener {
		public void onPreRollResult(String link);
	}
	
	/**
	 * Wall-clock time in milliseconds of the last play; 0 means nothing has played yet.
	 */
	private long _lastPlayed = 0;
	
	private final String _preRollFeed;
	/**
	 * A value of 0 plays every time, -1 plays only on the first call, and any other negative value
	 * never plays. A positive value is the minimum number of minutes between plays.
	 */
	private final int _frequencySetting;
	private final SimplePreRollListener _listener;
	
	public SimplePreRollManager(
		String preRollFeed,
		int frequencySetting,
		SimplePreRollListener listener
	) {
		_preRollFeed = preRollFeed;
		_frequencySetting = frequencySetting;
		_listener = listener;
	}
	
	public void doPreRoll() {
		// Skip check: with a setting of 5 and a last play 4 minutes ago, 240000 <= 300000, so null
		// is reported. On the first call _lastPlayed is 0, so the elapsed time is huge and a
		// positive setting plays.
		if(
			_frequencySetting != 0 &&
			(
				_frequencySetting != -1 ||
				_lastPlayed != 0
			) &&
			(
				_frequencySetting <= 0 ||
				System.currentTimeMillis() - _lastPlayed <= _frequencySetting * 60L * 1000L
			)
		) {
			// A skip is reported synchronously, before doPreRoll returns.
			if(_listener != null) {
				_listener.onPreRollResult(null);
			}
			return;
		}
		
		// The time is recorded before loading starts, so a feed that fails to load still counts as
		// a play.
		_lastPlayed = System.currentTimeMillis();
		(new PreRollLoadTask()).execute();
	}
	
	private class PreRollLoadTask extends AsyncTask<Void, Void, PreRollInfo> {
		
		@Override
		protected PreRollInfo doInBackground(Void... params) {
			PreRollInfo preRollInfo = new PreRollInfo();
			InputStream inputStream = null;
			
			try {
				URL url = new URL(_preRollFeed);
				inputStream = url.openStream();
				
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				SAXParser saxParser = saxParserFactory.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();
				xmlReader.setContentHandler(preRollInfo);
				
				InputSource inputSource = new InputSource(inputStream);
				xmlReader.parse(inputSource);
			}
			catch(MalformedURLException e) {
				Log.e(TAG, "MalformedURLException in preroll feed: " + _preRollFeed);
				// Every failure path returns null, which onPostExecute turns into a null link for
				// the listener.
				return null;
			}
			catch(IOException e) {
				Log.e(TAG, "IOException loading preroll feed: " + e.getMessage(), e);
				return null;
			}
			catch (SAXException e) {
				Log.e(TAG, "SAXException while parsing preroll feed: " + e.getMessage(), e);
				return null;
			}
			catch (ParserConfigurationException e) {
				Log.e(TAG, "ParserConfigurationException parsing preroll feed: " + e.getMessage(), e);
				return null;
			}
			finally {
				if(inputStream != null) {
					try {
						inputStream.close();
					}
					catch(IOException e) {
						Log.e(TAG, "IOException closing input stream.", e);
					}
				}
			}
			
			return preRollInfo;
		}
		
		@Override
		protected void onPostExecute(PreRollInfo result) {
			if(_listener != null) {
				_listener.onPreRollResult(result != null ? result.getLink() : null);
			}
		}
	}
	
	private static class PreRollInfo extends DefaultHandler {
		private final static String LINK_TAG = "link";
		
		private boolean _isInLinkTag = false;
		private StringBuilder _value = new StringBuilder();
		
		public String getLink() {
			// Only the text of the last link element survives, because each start tag clears the
			// buffer. Text made only of whitespace gives an empty string rather than null.
			return _value.length() > 0 ? _value.toString().trim() : null;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (LINK_TAG.equals(localName)) {
            	_isInLinkTag = true;
            	_value.setLength(0);
            }
        }
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
            if (LINK_TAG.equals(localName)) {
            	_isInLinkTag = false;
            }
        }
		
		@Override
		public void characters(char ch[], int start, int length) throws SAXException {
			if(_isInLinkTag) {
				// SAX may deliver one element's text in several chunks, so the chunks are appended
				// rather than assigned.
				_value.append(ch, start, length);
			}
		}
	}
}
