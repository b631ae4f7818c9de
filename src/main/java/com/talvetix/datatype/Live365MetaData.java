/*
 * Fetches a playlist XML document from a URL on a background thread and turns its first Playlist
 * element into now-playing metadata: refresh value, title, artist and album art link.
 * doInBackground opens and parses the stream with a generic item handler set up for the four
 * expected tags. createFromXmlHandler builds the result from item 0. Each failure along the way is
 * logged and gives null rather than an exception, so callers must handle a null result.
 */
package com.talvetix.datatype;

import android.os.AsyncTask;
import android.util.Log;

import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Live365MetaData {

    public static class Live365MetaDataTask extends AsyncTask<String, Void, Live365MetaData> {

        private static final String TAG = Live365MetaDataTask.class.getSimpleName();

        @Override
        protected Live365MetaData doInBackground(String... params) {
            // A fresh handler is made for each run, so values from an earlier fetch never mix in.
            final GenericXmlItemHandler xmlItemHandler = new GenericXmlItemHandler(XML_ITEM_TAG, EXPECTED_TAGS);

            InputStream is = null;
            try {
                is = new BufferedInputStream(new URL(params[0]).openStream());
                final SAXParserFactory spf = SAXParserFactory.newInstance();
                // the data comes from the network, so external entities are not resolved
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                final XMLReader xr = spf.newSAXParser().getXMLReader();
                xr.setContentHandler(xmlItemHandler);
                xr.parse(new InputSource(is));
                // Returns from inside the try, but the finally block below still closes the
                // stream.
                return createFromXmlHandler(xmlItemHandler);
            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException opening input stream: " + params[0], e);
            } catch (IOException e) {
                Log.e(TAG, "IOException reading input stream: " + e.getMessage(), e);
            } catch (SAXException e) {
                Log.e(TAG, "SAXException parsing data: " + e.getMessage(), e);
            } catch (ParserConfigurationException e) {
                Log.e(TAG, "ParserConfigurationException parsing data: " + e.getMessage(), e);
            } finally {
                // is stays null if opening the URL failed, and then there is nothing to close.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e(TAG, "IOException closing input stream.", e);
                    }
                }
            }

            // Reached only after one of the caught exceptions.
            return null;
        }

        private static Live365MetaData createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            // Only the first Playlist element is used; with none, the result is null.
            if (xmlItemHandler.size() > 0) {
                final String albumArtXml = xmlItemHandler.getValueForIndex(0, XML_ALBUM_ART);
                String albumArtLink = null;

                if (albumArtXml != null) {
                    // The album art link is the text after "img=", kept only if the split gives
                    // exactly two parts. "a?img=b" gives "b", while a value without "img=" or with
                    // it twice gives null. Since split drops trailing empty strings, a value
                    // ending in "img=" also gives null.
                    final String[] urlSplit = albumArtXml.split("img=");
                    if (urlSplit.length == 2) {
                        albumArtLink = urlSplit[1];
                    }
                }

                try {
                    // Integer.valueOf throws NumberFormatException for a missing or non-numeric
                    // Refresh value. Either case drops the whole result, not just the refresh
                    // field.
                    return new Live365MetaData(Integer.valueOf(xmlItemHandler.getValueForIndex(0, XML_REFRESH)),
                            xmlItemHandler.getValueForIndex(0, XML_TITLE),
                            xmlItemHandler.getValueForIndex(0, XML_ARTIST),
                            albumArtLink);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "NumberFormatException in data for refresh time: " + xmlItemHandler.getValueForIndex(0, XML_REFRESH));
                }
            }

            return null;
        }
    }

    private final int _refresh;
    private final String _title;
    private final String _artist;
    private final String _albumArtLink;

    private Live365MetaData(int refresh, String title, String artist, String albumArtLink) {
        _refresh = refresh;
        _title = title;
        _artist = artist;
        _albumArtLink = albumArtLink;
    }

    public int getRefresh() {
        return _refresh;
    }

    public String getTitle() {
        return _title;
    }

    public String getArtist() {
        return _artist;
    }

    public String getAlbumArtLink() {
        return _albumArtLink;
    }

    private static final String XML_ITEM_TAG = "Playlist";

    private static final ValueIdentifier XML_REFRESH = new ValueIdentifier("Refresh");
    private static final ValueIdentifier XML_TITLE = new ValueIdentifier("Title");
    private static final ValueIdentifier XML_ARTIST = new ValueIdentifier("Artist");
    /**
     * visualURL is the value that the album art link is cut from in createFromXmlHandler.
     */
    private static final ValueIdentifier XML_ALBUM_ART = new ValueIdentifier("visualURL");

    private static final List<ValueIdentifier> EXPECTED_TAGS = Arrays.asList(XML_REFRESH, XML_TITLE,
            XML_ARTIST, XML_ALBUM_ART);
}
