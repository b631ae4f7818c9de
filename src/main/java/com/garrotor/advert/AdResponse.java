package com.garrotor.advert;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The ads in a server answer. The answer is XML; each ad element holds the creative's HTML in a
 * markup element (usually as CDATA), and the root element's name is not checked:
 * <pre>
 * &lt;ads&gt;&lt;ad&gt;&lt;markup&gt;&lt;![CDATA[&lt;a href="..."&gt;...&lt;/a&gt;]]&gt;&lt;/markup&gt;&lt;/ad&gt;&lt;/ads&gt;
 * </pre>
 */
public class AdResponse {

	private final List<Ad> ads = new ArrayList<Ad>();

	/**
	 * Reads the ads from the response body. Ads with no or empty markup are skipped.
	 */
	public void parse(HttpResponse response) throws IOException, XmlPullParserException {
		HttpEntity entity = response.getEntity();
		// With no body, the response stays empty.
		if (entity == null) return;
		InputStream in = entity.getContent();
		try {
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser take it from the XML declaration.
			parser.setInput(in, null);
			boolean inAd = false;
			String markup = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					if ("ad".equals(parser.getName())) {
						inAd = true;
						// Reset at each ad start so an ad without markup never inherits the
						// previous ad's markup.
						markup = null;
					} else if (inAd && "markup".equals(parser.getName())) {
						// Markup elements outside an ad are ignored. nextText takes text or CDATA
						// but throws on child elements, hence the CDATA. It leaves the parser on
						// the markup end tag, which next() then passes.
						markup = parser.nextText();
					}
				} else if (event == XmlPullParser.END_TAG && "ad".equals(parser.getName())) {
					// Whitespace-only markup counts as none.
					if (markup != null && markup.trim().length() > 0)
						ads.add(new Ad(markup));
					inAd = false;
				}
				event = parser.next();
			}
		} finally {
			in.close();
		}
	}

	public boolean isEmpty() {
		return ads.isEmpty();
	}

	public List<Ad> getAds() {
		// This is the live list, so a later parse adds to what callers already hold.
		return ads;
	}
}
