/*
 * Extends video feed items with a video id taken from each item's link, and that id also supplies
 * a thumbnail link when the feed gave none. The nested loader mirrors the video loader: it fetches
 * node names for the navigation item, builds a Tags set or falls back to defaults, and creates the
 * XML handler. It then reads five values per entry through the same _tags to construct
 * YouTubeFeedItem objects.
 */
package com.talvetix.datatype;

import android.content.Context;
import android.util.Log;

import com.talvetix.loader.CachedXmlLoader;
import com.talvetix.util.StringLoader;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A single YouTube feed item
 * 
 */
public class YouTubeFeedItem extends VideoFeedItem
{
	private static final String TAG = YouTubeFeedItem.class.getSimpleName();
	
	private static final String THUMBNAIL_LINK_FORMAT = "http://i.ytimg.com/vi/%s/default.jpg";

	private String _youTubeId;

	protected YouTubeFeedItem(String title, String rawDateString, String description, String thumbnailLink, String link)
	{
		super(title, rawDateString, description, thumbnailLink, link);
		_youTubeId = extractYouTubeIdFromLink(link);
		if (_youTubeId != null)
		{
			if (null == _thumbnailLink || _thumbnailLink.length() == 0)
			{
				_thumbnailLink = String.format(THUMBNAIL_LINK_FORMAT, _youTubeId);
			}
		}
	}

	public String getYouTubeId()
	{
		return _youTubeId;
	}
	
	private static String extractYouTubeIdFromLink(String link)
	{
		String youTubeId = null;
		try
		{
			// A link that is not a valid URL goes to the catch block, which logs it and returns
			// null.
			URL url = new URL(link);
			String query = url.getQuery();
			if (null != query)
			{
				// The first "v" parameter that has a value wins, so "a=1&v=xyz&v=2" gives "xyz". A
				// part such as "v=a=b" splits into three pieces and gives "a".
				final String[] queryElements = query.split("&");
				for (final String element : queryElements)
				{
					// A "v" parameter with no value leaves elementParts with one entry; it is
					// skipped like any other parameter.
					final String[] elementParts = element.split("=");
					final String name = elementParts[0];
					if ("v".equals(name) && elementParts.length > 1)
					{
						youTubeId = elementParts[1];
						break;
					}
				}
			}
			if (null == youTubeId)
			{
				// This is the fallback when the query has no usable id: path "/v/abc123" splits
				// into "" and "abc123". A path that holds "/v/" twice, or ends with it, gives
				// another count and no id.
				final String[] pathElements = url.getPath().split("/v/");
				if (pathElements.length == 2) {
					youTubeId = pathElements[1]; 
				}
			}
		}
		catch (MalformedURLException e)
		{
			Log.e(TAG, "MalformedURLException trying to extract YouTube ID: " + link, e);
		}
		return youTubeId;
	}

	/**
	 * Contains the XML tags needed to extract YouTube item data
	 * 
	 */
	public static class Tags extends VideoFeedItem.Tags
	{
		/**
		 * Adds nothing to the video tags; both constructors delegate, so the defaults and the
		 * five-identifier handler are inherited.
		 */
		public Tags()
		{
			super();		
		}

		public Tags(String itemTag, ValueIdentifier titleIdentifier, ValueIdentifier dateIdentifier, ValueIdentifier descriptionIdentifier,
			ValueIdentifier linkIdentifier)
		{
			super(itemTag, titleIdentifier, dateIdentifier, descriptionIdentifier, linkIdentifier);
		}

	}

	public static class YouTubeFeedItemLoader extends CachedXmlLoader<List<YouTubeFeedItem>>
	{
		// XML node data look-up
		private static final String XML_NODE_LOOKUP_LINK = "http://appdata.example/app/getnodes.php?table=video&nid=";
		private static final int EXPECTED_NUMBER_OF_NODE_NAMES = 7;
		private static final int NODE_NAME_ITEM = 1;
		private static final int NODE_NAME_TITLE = 2;
		private static final int NODE_NAME_DATE = 3;
		/**
		 * The link node comes before its attribute, the same field order as VideoFeedItemLoader's
		 * on this table.
		 */
		private static final int NODE_NAME_LINK = 4;
		private static final int NODE_NAME_DESCRIPTION = 5;
		private static final int ATTRIBUTE_NAME_LINK = 6;

		private Tags _tags;
		private final NavigationItem _navigationItem;

		public YouTubeFeedItemLoader(Context context, NavigationItem navigationItem)
		{
			// Uses "youtube" plus the navigation item's id as the second argument, unlike the
			// video loader's "video" string.
			super(context, "youtube" + navigationItem.getId(), 0L, navigationItem.getValue(), new ArrayList<>(0));
			_navigationItem = navigationItem;
		}

		@Override
		protected XmlItemHandler createXmlItemHandlerInBackground()
		{
			_tags = null;
			int nid = _navigationItem.getXmlNodeNamesId();
			if (nid != 0)
			{
				final String nodeNamesString = StringLoader.loadString(XML_NODE_LOOKUP_LINK + nid);
				if (null != nodeNamesString)
				{
					final String[] nodeNames = NODE_NAMES_SPLIT_PATTERN.split(nodeNamesString);
					// Exactly seven entries are required and entry 0 is unused; a zero id, a null
					// fetch or any other count leaves _tags null for the defaults below.
					if (nodeNames.length == EXPECTED_NUMBER_OF_NODE_NAMES)
					{
						final String linkName = nodeNames[NODE_NAME_LINK];
						// Unlike the video loader, a link node named "link" never takes an
						// attribute, even when entry 6 has text; any other name uses a non-empty
						// entry 6 as its attribute.
						final String linkAttribute = "link".equals(linkName) ? null : nodeNames[ATTRIBUTE_NAME_LINK];
						_tags = new Tags(nodeNames[NODE_NAME_ITEM], new ValueIdentifier(nodeNames[NODE_NAME_TITLE]), new ValueIdentifier(
							nodeNames[NODE_NAME_DATE]), new ValueIdentifier(nodeNames[NODE_NAME_DESCRIPTION]),
							(linkAttribute != null && linkAttribute.length() > 0) ? new ValueIdentifier(linkName, linkAttribute)
									: new ValueIdentifier(linkName));
					}
				}
			}
			if (null == _tags)
			{
				_tags = new Tags();
			}
			return _tags.createXmlItemHandler();
		}

		@Override
		protected List<YouTubeFeedItem> createFromXmlHandler(XmlItemHandler xmlItemHandler)
		{
			// Relies on _tags from createXmlItemHandlerInBackground; each YouTubeFeedItem built
			// here runs the id extraction and the thumbnail fallback.
			List<YouTubeFeedItem> list = new ArrayList<YouTubeFeedItem>(xmlItemHandler.size());
			for (int index = 0; index < xmlItemHandler.size(); index++)
			{
				list.add(new YouTubeFeedItem(xmlItemHandler.getValueForIndex(index, _tags.titleIdentifier), xmlItemHandler.getValueForIndex(index,
					_tags.dateIdentifier), xmlItemHandler.getValueForIndex(index, _tags.descriptionIdentifier), xmlItemHandler.getValueForIndex(index,
					_tags.thumbnailIdentifier), xmlItemHandler.getValueForIndex(index, _tags.linkIdentifier)));
			}
			return list;
		}
	}
}
